/*
 * Small constructors for expressions: applications, existential closure, literals, equations,
 * negation, and the disjunction or conjunction of a list of formulas.
 */
package kiv.expr

import kiv.signature.GlobalSig

object ExprConstrs {
  def OpAp(op: Expr, args: List[Expr]): Expr = Ap(op, args)
  /**
   * An empty variable list returns fma itself, so no Ex without variables is ever built.
   */
  def mkex(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else Ex(vl, fma)
  def mknumint(n: BigInt, ty: Type): NumOp = Numint(n, ty)
  def mknumstring(s: String, ty: Type): NumOp = Numstring(s, ty)
}

object Exprfuns {
  def mkeq(e1: Expr, e2: Expr): Expr =
    // Equality is instantiated at e1's type for both arguments, so e2 must have that type; for two
    // nat terms this gives (nat, nat) -> bool.
    Ap(InstOp(GlobalSig.eq_op, Type.mkfuntype(List(e1.typ, e1.typ), GlobalSig.bool_type)), List(e1, e2))
  def mkneg(fma: Expr): Expr = Ap(GlobalSig.not_rop, List(fma))
}

object FormulaFct {
  /** The disjunction of the formulas (false for none). */
  def mkrawdisjunction(fmas: List[Expr]): Expr = if (fmas.isEmpty) GlobalSig.false_op else fmas.reduceRight(Disj(_, _))
  /** The conjunction of the formulas (true for none). */
  def mkrawconjunction(fmas: List[Expr]): Expr = if (fmas.isEmpty) GlobalSig.true_rop else fmas.reduceRight(Conj(_, _))
}
