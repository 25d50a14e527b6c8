package kiv.parser

import kiv.expr.{Expr, Op, Type}
import kiv.module.ExprOrProc
import kiv.prog.Proc

/** A mapping of an instantiation: symbol maps and renamings. */
case class PreMapping(presymmaplist: List[PreSymmap], presymrenlist: List[PreSymren])

/** A morphism of a renaming or actualization. */
class PreMorphism(val presymrenlist: List[PreSymren])

/** Symbol maps of mappings. */
abstract class PreSymmap
case class Presortmap(prepolysort: PreType, maptypelist: List[Type], restrexpr: Option[Expr], eqexpr: Option[Expr],
                      mapcomment: StringAndLocation) extends PreSymmap
case class Prevarmap(vari: PreXov, mapvarlist: List[PreXov], mapcomment: StringAndLocation) extends PreSymmap
case class Preopmap(op: Op, locoriginal: Location, optionalpretype: Option[PreType],
                    mapopvarproclist: List[(ExprOrProc, Location)], mapcomment: StringAndLocation) extends PreSymmap
case class Preopvarprocmap(opvarproc: TokenAndLocation, optionalpretype: Option[PreType],
                           mapopvarproclist: List[(ExprOrProc, Location)], mapcomment: StringAndLocation) extends PreSymmap

/** Symbol renamings. */
abstract class PreSymren {
  def presortrenp: Boolean = false
  def prepartialoprenp: Boolean = false
  def polysort: Type = throw new IllegalArgumentException("no sort renaming")
}
case class Presortren(override val polysort: Type, renpretype: PreType, rencomment: StringAndLocation) extends PreSymren {
  override def presortrenp: Boolean = true
}
/** Renaming of an operation; partialp marks a partial operation (renamed in a second pass). */
case class Preopren(preop: PreOp, renopsym: TokenAndLocation, rencomment: StringAndLocation)(val partialp: Boolean) extends PreSymren {
  override def prepartialoprenp: Boolean = partialp
}
case class Preprocren(proc: Proc, renprocsym: Symbol, locrenamed: Location, rencomment: StringAndLocation) extends PreSymren
case class Prevarren(prevari: PreXov, renvar: PrePolyXov, rencomment: StringAndLocation) extends PreSymren
case class Preextopren(preop: PreOp, renops: List[(TokenAndLocation, Location)], rencomment: StringAndLocation) extends PreSymren
case class Preextvarren(prevari: PreXov, renvars: List[PrePolyXov], rencomment: StringAndLocation) extends PreSymren

/** A generic specification actualized with actual specifications by a morphism. */
case class PreActualizedSpec(genspec: SpecAndLocation, actualspecs: List[SpecAndLocation], speccomment: StringAndLocation,
                             presymrenlist: List[PreSymren]) extends PreSpec {
  override def specifications: List[SpecAndLocation] = genspec :: actualspecs
}

/** A generic specification instantiated with actual specifications by a mapping. */
case class PreInstantiatedSpec(genspec: SpecAndLocation, actualspecs: List[SpecAndLocation], premapping: PreMapping,
                               speccomment: StringAndLocation) extends PreSpec {
  override def specifications: List[SpecAndLocation] = genspec :: actualspecs
}
