package kiv.parser

import kiv.expr.{Expr, Type, Xov}
import kiv.mvmatch.{Metavariable, Termmv}

/** Application of a function to arguments; errorlocation is where type errors of the application are shown. */
case class PreAp(expr: PreExpr, exprlist: List[PreExpr], errorlocation: Option[Location]) extends PreExpr with PreExprType {
  def locations: List[Location] = errorlocation.toList ::: expr.locations ::: exprlist.flatMap(_.locations)
}

case class PreLambda(vl: PreVl, fma: PreExpr) extends PreExpr with PreExprType {
  def locations: List[Location] = vl.locations ::: fma.locations
}

/** Formulas without subformulas, and with one or two. */
abstract class NullaryPreExpr extends PreExpr with PreExprType
abstract class UnaryPreExpr extends PreExpr with PreExprType { def fma: PreExpr }
abstract class BinaryPreExpr extends PreExpr with PreExprType { def fma1: PreExpr; def fma2: PreExpr }

/** "last": the interval ends now. */
case class PreLast(token: StringAndLocation) extends NullaryPreExpr {
  def locations: List[Location] = List(token.loc)
  override def keywordTokens: List[StringAndLocation] = List(token)
}
/** "always fma" and "eventually fma". */
case class PreAlways(token: StringAndLocation, fma: PreExpr) extends UnaryPreExpr {
  def locations: List[Location] = token.loc :: fma.locations
  override def keywordTokens: List[StringAndLocation] = List(token)
}
case class PreEventually(token: StringAndLocation, fma: PreExpr) extends UnaryPreExpr {
  def locations: List[Location] = token.loc :: fma.locations
  override def keywordTokens: List[StringAndLocation] = List(token)
}

/** The connectives "and", "or", "->" and "<->". */
case class PreConj(fma1: PreExpr, fma2: PreExpr, token: StringAndLocation) extends BinaryPreExpr {
  def locations: List[Location] = token.loc :: fma1.locations ::: fma2.locations
}
case class PreDisj(fma1: PreExpr, fma2: PreExpr, token: StringAndLocation) extends BinaryPreExpr {
  def locations: List[Location] = token.loc :: fma1.locations ::: fma2.locations
}
case class PreImp(fma1: PreExpr, fma2: PreExpr, token: StringAndLocation) extends BinaryPreExpr {
  def locations: List[Location] = token.loc :: fma1.locations ::: fma2.locations
}
case class PreEquiv(fma1: PreExpr, fma2: PreExpr, token: StringAndLocation) extends BinaryPreExpr {
  def locations: List[Location] = token.loc :: fma1.locations ::: fma2.locations
}

/** A quantifier ("all" or "ex", the binder token) over the variables vl. */
case class PreBinder(binder: StringAndLocation, vl: PreVl, expr: PreExpr) extends PreExpr with PreExprType {
  def locations: List[Location] = binder.loc :: vl.locations ::: expr.locations
  override def keywordTokens: List[StringAndLocation] = List(binder)
}

/** The primed variable x'. */
case class PrimedXov(fma: PreExpr) extends PreExpr with PreExprType {
  def locations: List[Location] = fma.locations
}

/** A metavariable standing for an expression: patexpr_constr is its node in the pattern. */
case class PreExprMetaVariable(patexpr_constr: Expr, exprmv: Metavariable)(val loc: Location) extends PreExpr with PreExprType with PreMetaVariable {
  def locations: List[Location] = List(loc)
}

/** [prog] expr (box) or <prog> expr (diamond), bracket being "[" or "<", with the exception specifications. */
case class PreWPFma(prog: PrePExpr, expr: PreExpr, exceptions: PreEsl)(val bracket: StringAndLocation) extends PreExpr with PreExprType {
  def locations: List[Location] = bracket.loc :: prog.locations ::: expr.locations ::: exceptions.locations
}

/** A rely-guarantee formula: the program, run by the variables vl under rely, guar and inv, establishes expr. */
case class PreRGFma(vl: PreVl, rely: PreExpr, guar: PreExpr, inv: PreExpr, optrun: Option[PreExpr], prog: PrePExpr,
                    expr: PreExpr, exceptions: PreEsl) extends PreExpr with PreExprType {
  def locations: List[Location] = vl.locations ::: rely.locations ::: guar.locations ::: inv.locations :::
    optrun.toList.flatMap(_.locations) ::: prog.locations ::: expr.locations ::: exceptions.locations
}

/** The program prog changes at most the variables vl. */
case class PreVarprogexpr(vl: PreVl, prog: PrePExpr) extends PreExpr with PreExprType {
  def locations: List[Location] = vl.locations ::: prog.locations
}

/** The last step threw an exception (the given one). */
case class PreLastExc(optpreop: Option[PreOpOrOpmv])(val token: StringAndLocation) extends PreExpr with PreExprType {
  def locations: List[Location] = token.loc :: optpreop.toList.flatMap(_.locations)
}

/** Variables: declared (PreXov), or typed by inference (PrePolyXov), and term metavariables. */
abstract class PreAnyXov extends PreExpr with PreExprType

case class PreXov(xov: Xov)(val locations: List[Location]) extends PreAnyXov

/** A variable whose type is inferred; xov is set where it is declared with its type. */
class PrePolyXov(val polyxovsym: Symbol, val xov: Xov, val _loc: Location) extends PreAnyXov {
  def locations: List[Location] = List(_loc)
}

/** A term metavariable whose type is inferred; termmv is set where its type is declared. */
class PrePolyTermmv(val polytermmvsym: Symbol, val termmv: Termmv, val _loc: Location) extends PreAnyXov with PreMetaVariable {
  def locations: List[Location] = List(_loc)
}

/** Selection of component argno of a tuple (the function "t .argno"), and its update. */
case class PreTupSel(argno: Int)(val loc: Location) extends PreExpr with PreExprType {
  val stv: PreSysTyOv = PreSysTyOv.generateNextPreSysTyOv
  def locations: List[Location] = List(loc)
}
case class PreTupUpd(argno: Int)(val loc: Location) extends PreExpr with PreExprType {
  val stv: PreSysTyOv = PreSysTyOv.generateNextPreSysTyOv
  def locations: List[Location] = List(loc)
}

/** A string literal of type ty. */
case class PreNumstring(s: String, ty: Type)(val loc: Location) extends PreExpr with PreExprType {
  def locations: List[Location] = List(loc)
}

/** A literal with its type given: (5 : int), ("a" : char). */
case class PreNumexpr(ne: PreExpr) extends PreExpr with PreExprType {
  def locations: List[Location] = ne.locations
}

/** A number literal, of one of the number types typelist. */
case class PreNumint(int: BigInt, typelist: List[Type])(val loc: Location) extends PreExpr with PreExprType {
  val stv: PreSysTyOv = PreSysTyOv.generateNextPreSysTyOv
  def locations: List[Location] = List(loc)
}
