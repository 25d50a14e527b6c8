package kiv.parser

import kiv.expr.Xov
import kiv.prog.Proc
import kiv.util.KivType

/** The pre-expressions a text holds. */
trait ExtractPreExprs {
  def getAllPreExprs: List[PreExpr]
}

/** The tokens a text holds: program keywords, labels and other keywords. */
trait ExtractTokens {
  def progTokens: List[StringAndLocation]
  def labelTokens: List[PreLabelToken]
  def keywordTokens: List[StringAndLocation]
}

/** A pre-expression or a pre-program, as parsed and before types are inferred. */
abstract class PrePExpr extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  def preexprp: Boolean = false
  def keywordTokens: List[StringAndLocation] = List()
  def getAllPreAnyXov: List[PreAnyXov]
  def getAllPreXov: List[PreXov]
  def getAllPreTypes: List[PreType]
  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov]
  def getAllPreNumint: List[PreNumint]
  def getAllMetaVars: List[PreMetaVariable]
  def getAllPreNumstring: List[PreNumstring]
  def getAllPreAnnotations: List[PreAnnotated]
  def getAllPreReturns: List[PreReturnProg]
  def getAllPreOp: List[PreOp]
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc]
  override def toString: String = PrePrinter.pp(this)
}

/** Parts of rely-guarantee programs. */
trait PreCDE extends SourceLocation

/** A pre-program or pre-expression that may stand where programs stand. */
abstract class PrePProgOrDiaOrPExpr extends PrePExpr with PreCDE {
  def getAllPrePrograms: List[PreProg] = Nil
  def subCDEs: List[PreCDE] = Nil
}

/** The collectors of PreProgExtractFct for expressions: getAllPreExprs gives the expression itself, the
  * others search it and the programs it holds. */
/** The type of a pre-expression is that of the expression built from it. */
trait PreExprType { this: PreExpr =>
  def typ: kiv.expr.Type = resexpr.asInstanceOf[kiv.expr.Expr].typ
}

trait PreExprExtractFct { this: PreExpr =>
  /** The pre-expressions and pre-programs directly inside this one. */
  def subPExprs: List[PrePExpr] = this match {
    case p: Product => PreExprExtractFct.parts(p.productIterator.toList)
    case _ => Nil
  }
  def getAllPreExprs: List[PreExpr] = List(this)
  def getAllPreAnyXov: List[PreAnyXov] = (this match { case x: PreAnyXov => List(x) case _ => Nil }) ::: subPExprs.flatMap(_.getAllPreAnyXov)
  def getAllPreXov: List[PreXov] = getAllPreAnyXov.collect { case x: PreXov => x }
  def getAllPreTypes: List[PreType] = (this match {
    case PreXov(xov) if xov != null => List(xov.typ.typetopretype)
    case x: PrePolyXov if x.xov != null => List(x.xov.typ.typetopretype)
    case op: PreOp => op.defoplist.map(_.typ.typetopretype)
    case PreNumstring(_, ty) => List(ty.typetopretype)
    case _ => Nil
  }) ::: subPExprs.flatMap(_.getAllPreTypes)
  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov] = this match {
    case x@PreXov(xov) => if (boundXovs.contains(xov)) Nil else List(x)
    case PreBinder(_, vl, expr) => expr.getFreePreXovs(boundXovs ::: vl.xovs)
    case PreLambda(vl, expr) => expr.getFreePreXovs(boundXovs ::: vl.xovs)
    case _ => subPExprs.flatMap(_.getFreePreXovs(boundXovs))
  }
  def getAllPreNumint: List[PreNumint] = (this match { case n: PreNumint => List(n) case _ => Nil }) ::: subPExprs.flatMap(_.getAllPreNumint)
  def getAllMetaVars: List[PreMetaVariable] = (this match { case m: PreMetaVariable => List(m) case _ => Nil }) ::: subPExprs.flatMap(_.getAllMetaVars)
  def getAllPreNumstring: List[PreNumstring] = (this match { case n: PreNumstring => List(n) case _ => Nil }) ::: subPExprs.flatMap(_.getAllPreNumstring)
  def getAllPreAnnotations: List[PreAnnotated] = subPExprs.flatMap(_.getAllPreAnnotations)
  def getAllPreReturns: List[PreReturnProg] = subPExprs.flatMap(_.getAllPreReturns)
  def getAllPreOp: List[PreOp] = (this match { case op: PreOp => List(op) case _ => Nil }) ::: subPExprs.flatMap(_.getAllPreOp)
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = subPExprs.flatMap(_.getAllPreProc(knownProcs))
}

object PreExprExtractFct {
  /** The pre-expressions and pre-programs among the fields, in order. */
  def parts(fields: List[Any]): List[PrePExpr] = fields.flatMap {
    case p: PrePExpr => List(p)
    case l: Iterable[_] => parts(l.toList)
    case o: Option[_] => parts(o.toList)
    case vl: PreVl => vl.xovlist
    case PreEsl1(specs) => specs.flatMap(_.getAllPreExprs)
    case op: PreOp => List(op)
    case _ => Nil
  }
}

/** An operation or an operation metavariable. */
trait PreOpOrOpmv extends SourceLocation

/** An operation metavariable. */
case class PreOpmv(opmv: kiv.mvmatch.Opmv, loc: Location) extends PreOpOrOpmv with PreMetaVariable {
  def locations: List[Location] = List(loc)
}

/** A metavariable of a pattern. */
trait PreMetaVariable

/** Labels: a definition, a reference, or a construct that a label names. */
abstract class PreLabelToken { def token: StringAndLocation }
case class PreLabelDef(token: StringAndLocation) extends PreLabelToken
case class PreLabelRef(token: StringAndLocation) extends PreLabelToken
case class PreLabelConstruct(token: StringAndLocation) extends PreLabelToken

/** A range of labels from one label to another. */
case class PreLabelRange(from: StringAndLocation, to: Option[StringAndLocation]) extends SourceLocation {
  def locations: List[Location] = from.loc :: to.toList.map(_.loc)
  def labelTokens: List[PreLabelToken] = PreLabelRef(from) :: to.toList.map(PreLabelRef)
}

/** Function types: the constructor PreType.PreFunTyCo applied to the argument types and the result. */
object PreFuntype {
  def apply(args: List[PreType], res: PreType): PreType = PreTyAp(PreType.PreFunTyCo, args :+ res)
}

/** Application of a function to arguments of which some are programs (procedure calls with a result). */
case class PrePAp(pfct: PrePExpr, ptermlist: List[PrePExpr]) extends PrePProgOrDiaOrPExpr {
  private def parts: List[PrePExpr] = pfct :: ptermlist
  def locations: List[Location] = parts.flatMap(_.locations)
  def progTokens: List[StringAndLocation] = parts.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = parts.flatMap(_.labelTokens)
  def getAllPreExprs: List[PreExpr] = parts.flatMap(_.getAllPreExprs)
  def getAllPreAnyXov: List[PreAnyXov] = parts.flatMap(_.getAllPreAnyXov)
  def getAllPreXov: List[PreXov] = parts.flatMap(_.getAllPreXov)
  def getAllPreTypes: List[PreType] = parts.flatMap(_.getAllPreTypes)
  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov] = parts.flatMap(_.getFreePreXovs(boundXovs))
  def getAllPreNumint: List[PreNumint] = parts.flatMap(_.getAllPreNumint)
  def getAllMetaVars: List[PreMetaVariable] = parts.flatMap(_.getAllMetaVars)
  def getAllPreNumstring: List[PreNumstring] = parts.flatMap(_.getAllPreNumstring)
  def getAllPreAnnotations: List[PreAnnotated] = parts.flatMap(_.getAllPreAnnotations)
  def getAllPreReturns: List[PreReturnProg] = parts.flatMap(_.getAllPreReturns)
  def getAllPreOp: List[PreOp] = parts.flatMap(_.getAllPreOp)
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = parts.flatMap(_.getAllPreProc(knownProcs))
}
