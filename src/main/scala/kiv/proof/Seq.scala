package kiv.proof

import kiv.expr.Expr

/** A sequent: the conjunction of the antecedent implies the disjunction of the succedent. */
case class Seq(ant: List[Expr], suc: List[Expr]) {
  override def toString: String = (ant.mkString(", ") + " |- " + suc.mkString(", ")).trim
}
