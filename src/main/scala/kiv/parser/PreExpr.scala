/*
 * Defines parser-stage expression nodes that carry source locations and, once resolved, a result
 * expression. The PreOp helpers wrap a built-in GlobalSig symbol with one candidate operator and
 * empty abbreviation, instance and location lists.
 */
package kiv.parser
import kiv.expr._

import kiv.signature.GlobalSig

case object PreOp {
  def ite_preop = PreOp(GlobalSig.itesym,Nil,List(GlobalSig.ite_rop),Nil,Nil)
  def mkmodfun_preop(n:Int) = PreOp(GlobalSig.modfunsym,Nil,List(GlobalSig.mkmodfun_rop(n)),Nil,Nil)
  def bool_not_preop() = PreOp(GlobalSig.notsym,Nil,List(GlobalSig.not_rop),Nil,Nil)
  def mktupconstr_preop(n:Int) = PreOp(GlobalSig.tupconstrsym,Nil,List(GlobalSig.mktupconstr(n)),Nil,Nil)
  def true_preop = PreOp(GlobalSig.truesym,Nil,List(GlobalSig.true_rop),Nil,Nil)
}

abstract class PreExpr extends PrePExpr with PreExprExtractFct {
  override def preexprp = true
  var resexpr:ExprorPatExpr = null
  def typ:Type
  /**
   * Expressions contribute no program, label or keyword tokens.
   */
  override def progTokens : List[StringAndLocation] = List()
  override def labelTokens : List[PreLabelToken] = List()
  override def keywordTokens : List[StringAndLocation] = List()
}

case class PreOp(opsym:Symbol, abbrevs:List[Expr], suboplist:List[kiv.expr.Op],
                 defoplist:List[kiv.expr.InstOp], override val locations:List[Location]) extends PreExpr with PreOpOrOpmv {
  val stv = PreSysTyOv.generateNextPreSysTyOv
  var op:kiv.expr.NumOp = null
  /**
   * Reads op directly, so calling typ before op is assigned throws a NullPointerException.
   */
  override def typ = op.typ
}
