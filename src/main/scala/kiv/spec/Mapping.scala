/*
 * Holds the data of instantiation mappings and renaming morphisms. Symmap values map a parameter
 * sort to types, and an operation, variable or procedure to targets. Symren values rename a symbol
 * to one or several new ones. A Mapping pairs a list of maps with a list of renamings, while a
 * Morphism holds renamings only. The constructor objects wrap the case class constructors, and a
 * Sortren can stand in for a Sortmap with a single target type.
 */
package kiv.spec

import kiv.expr.{Expr, NumOp, Op, Type, Xov}
import kiv.module.ExprOrProc
import kiv.parser.Location
import kiv.prog.Proc

/** Symbol maps of a mapping: a sort to types (restricted and with an equality), an operation or variable to
  * expressions or procedures, a procedure to a procedure. */
abstract class Symmap
/**
 * maptypelist has one entry per target type, so a sort can be represented by several types;
 * restrexpr and eqexpr are optional and range over those types.
 */
case class Sortmap(sort: Type, loc: Option[Location], maptypelist: List[Type], restrexpr: Option[Expr], eqexpr: Option[Expr], comment: String) extends Symmap
/**
 * mapped can hold several entries; the Translation in SpecConstrs folds a list of expressions into
 * one tuple expression, and a single expression stays unwrapped.
 */
case class Opmap(op: Op, loc: Option[Location], mapped: List[ExprOrProc], comment: String) extends Symmap
case class Varmap(xov: Xov, mapped: List[Xov], comment: String) extends Symmap
case class Procmap(proc: Proc, mapped: Proc, comment: String) extends Symmap

/** Renamings of symbols. */
abstract class Symren
case class Sortren(polysort: Type, rentype: Type, comment: String) extends Symren {
  /**
   * Gives a map to exactly one type with no location, restriction or equality, e.g. Sortren(s, t,
   * c) becomes Sortmap(s, None, List(t), None, None, c).
   */
  def sortrentosortmap: Sortmap = Sortmap(polysort, None, List(rentype), None, None, comment)
}
case class Opren(op: NumOp, renop: NumOp, comment: String) extends Symren
case class Procren(proc: Proc, renproc: Proc, comment: String) extends Symren
case class Varren(xov: Xov, renxov: Xov, comment: String) extends Symren
/**
 * The Translation in SpecConstrs uses an Extopren as an operation renaming only when renops has
 * exactly one element.
 */
case class Extopren(op: NumOp, renops: List[NumOp], comment: String) extends Symren
case class Extvarren(xov: Xov, renxovs: List[Xov], comment: String) extends Symren

/** The mapping of an instantiation. */
case class Mapping(symmaps: List[Symmap], symrenlist: List[Symren])
object Mapping {
  def mkmapping(symmaps: List[Symmap], symrens: List[Symren]): Mapping = Mapping(symmaps, symrens)
}

/** The morphism of a renaming or actualization. */
case class Morphism(symrenlist: List[Symren])

object MappingConstrs {
  /**
   * The result is typed as Symmap, so callers can mix it with the other maps in one list.
   */
  def mksortmap(sort: Type, loc: Option[Location], maptypelist: List[Type], restrexpr: Option[Expr], eqexpr: Option[Expr], comment: String): Symmap =
    Sortmap(sort, loc, maptypelist, restrexpr, eqexpr, comment)
  def mkvarmap(xov: Xov, mapped: List[Xov], comment: String): Symmap = Varmap(xov, mapped, comment)
  def mkopmap(op: Op, loc: Option[Location], mapped: List[ExprOrProc], comment: String): Symmap = Opmap(op, loc, mapped, comment)
  def mkprocmap(proc: Proc, mapped: Proc, comment: String): Symmap = Procmap(proc, mapped, comment)
}

object MorphismConstrs {
  /**
   * Unlike the other constructors here, the result keeps the static type Sortren, so
   * sortrentosortmap can be called on it directly.
   */
  def mksortren(polysort: Type, rentype: Type, comment: String): Sortren = Sortren(polysort, rentype, comment)
  def mkopren(op: NumOp, renop: NumOp, comment: String): Symren = Opren(op, renop, comment)
  def mkprocren(proc: Proc, renproc: Proc, comment: String): Symren = Procren(proc, renproc, comment)
  def mkvarren(xov: Xov, renxov: Xov, comment: String): Symren = Varren(xov, renxov, comment)
  def mkextopren(op: NumOp, renops: List[NumOp], comment: String): Symren = Extopren(op, renops, comment)
  def mkextvarren(xov: Xov, renxovs: List[Xov], comment: String): Symren = Extvarren(xov, renxovs, comment)
}
