package kiv.spec

import kiv.expr.{Expr, NumOp, Op, TyCo, Type, Xov}
import kiv.prog.{Proc, Prog}
import kiv.proof.Seq
import kiv.signature.Signature

/** A named sequent (axiom or theorem) with a comment. */
case class Theorem(thname: String, seq: Seq, comment: String) {
  override def toString: String = thname + " : " + seq + ";" + (if (comment == "") "" else " \"" + comment + "\"")
}

/** A property of a declared procedure, given by its keyword. */
case class Property(name: String)

/** A procedure declaration: the procedure, its formal parameters and its program. */
case class Declaration(proc: Proc, fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov], prog: Prog,
                       properties: List[Property], comment: String)

/** A selector of a data sort constructor. */
case class Selector(selop: Op, comment: String)
/** A constructor with its selectors and test predicate. */
case class Constructordef(constr: NumOp, selectors: List[Selector], testprd: Option[Op], comment: String)
/** A data sort with its constructors. */
case class Datasortdef(sort: Type, constructordefs: List[Constructordef], comment: String)
/** The data part of a specification: data sorts, variables, size functions, order predicates and comment. */
case class GendataSpec5(datasortdefs: List[Datasortdef], vars: List[(Xov, String)], sizefcts: List[(Op, String)],
                        lessprds: List[(Op, String)], comment: String)

/** A specification: its kind (basic, enriched, union, data, generic data, renamed, actualized, instantiated),
  * signature, the specifications it is built on, its data sorts, axioms, theorems and declarations. */
case class Spec(specname: String, speckind: String, specsignature: Signature, usedspecs: List[Spec],
                paramspec: Option[Spec], datasortdefs: List[Datasortdef], axioms: List[Theorem],
                theorems: List[Theorem], decls: List[Declaration], speccomment: String) {
  def specsorts: List[TyCo] = specsignature.sorts
  def specops: List[Op] = specsignature.ops
  def specvars: List[Xov] = specsignature.xovs
  def specprocs: List[Proc] = specsignature.procs
  /** The theorems of this specification and the ones it is built on. */
  def alltheorems: List[Theorem] = axioms ::: theorems ::: (paramspec.toList ::: usedspecs).flatMap(_.alltheorems)
}
