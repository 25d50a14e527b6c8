package kiv.parser

import kiv.expr.{Lambda, Type}
import kiv.spec.{Spec, Theorem}
import kiv.util.Typeerror

/** A parsed specification, before it is converted into a Spec. */
abstract class PreSpec {
  val optPresignature: Option[PreSignature] = None
  def specifications: List[SpecAndLocation] = Nil
  def toplevelTypeDefs: List[PreSigTyCo] = Nil
  def toplevelExprs: List[PreExpr] = Nil
  def toplevelDeclaredVariables: List[PreXov] = Nil
  def declarations: List[PreDeclaration] = Nil
  def allPreTheorems: List[PreTheorem] = Nil
  def axioms: List[PreTheorem] = Nil
  def toplevelTypes: List[PreType] = Nil
  def toplevelOpdefs: List[PreSigOp] = Nil
  def labassertions: List[PreLabAssertion] = Nil
  def specassertions: List[PreLabExpr] = Nil
  def specranges: List[PreLabelRange] = Nil
  def specKeywords: List[StringAndLocation] = Nil
  /** The comments of the text. */
  def kivComments: List[StringAndLocation] = Nil
  /** The theorem named baseContractName (of the specification specnameOpt, if given) among extratheorems and
    * the theorems of the specifications this one is built on. */
  def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                       baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, Nil, extratheorems, specifications.map(_.spec), baseContractNameLocOpt)
  /** The same among the own pre-theorems too. */
  def findBaseContract(baseContractName: String, specnameOpt: Option[String], pretheorems: List[PreTheorem],
                       extratheorems: List[Theorem], specs: List[Spec], baseContractNameLocOpt: Option[Location]): Theorem = {
    val own = if (specnameOpt.isEmpty) pretheorems.collect { case t: PreSeqTheorem => t.toTheorem } ::: extratheorems else Nil
    val inspecs = specs.filter(sp => specnameOpt.forall(_ == sp.specname)).flatMap(_.alltheorems)
    (own ::: inspecs).find(_.thname == baseContractName).getOrElse(
      throw Typeerror(List("Contract " + baseContractName + specnameOpt.map(" of specification " + _).getOrElse("") + " not found."), baseContractNameLocOpt))
  }
}

/** Signature entries of a text: their symbol and comment. */
abstract class PreSigEntry extends SourceLocation {
  val symloc: SymbolAndLocation
  val comment: StringAndLocation
  def locations: List[Location] = List(symloc.loc)
  def getAllPreTypes: List[PreType] = Nil
}
/** A sort or type constructor of the given arity. */
case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int, comment: StringAndLocation) extends PreSigEntry
/** An operation with its type and priority; a partial operation has its domain. */
case class PreSigOp(symloc: SymbolAndLocation, pretype: PreType, prioint: Int, domain: Option[Lambda], comment: StringAndLocation) extends PreSigEntry {
  override def locations: List[Location] = symloc.loc :: pretype.pretycolocs
  override def getAllPreTypes: List[PreType] = List(pretype)
}
/** A variable; flexible variables may change in programs. */
case class PreSigVar(symloc: SymbolAndLocation, typ: Type, pretype: PreType, flexiblep: Boolean, comment: StringAndLocation) extends PreSigEntry {
  override def locations: List[Location] = symloc.loc :: pretype.pretycolocs
  override def getAllPreTypes: List[PreType] = List(pretype)
  def toPreXov: PreXov = PreXov(kiv.expr.Xov(symloc.sym, typ, flexiblep))(List(symloc.loc))
}

/** The signature part of a text. */
case class PreSignature(tycodeflist: List[PreSigTyCo], opdeflist: List[PreSigOp], vardeflist: List[PreSigVar],
                        procdeflist: List[PreSigProc]) {
  def union(other: PreSignature): PreSignature =
    PreSignature(tycodeflist ::: other.tycodeflist, opdeflist ::: other.opdeflist, vardeflist ::: other.vardeflist, procdeflist ::: other.procdeflist)
  def toplevelExprs: List[PreExpr] = vardeflist.map(_.toPreXov)
  def toplevelTypes: List[PreType] = opdeflist.map(_.pretype) ::: vardeflist.map(_.pretype) ::: procdeflist.flatMap(_.getAllPreTypes)
  def toplevelOpdefs: List[PreSigOp] = opdeflist
}
