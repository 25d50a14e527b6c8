/*
 * Represents an operation contract made of a precondition, guarantee, deadlock-freedom condition,
 * atomic guards, postcondition and exception specifications. The companion's apply builds it from
 * optional parts and fills each missing single condition with the true pre-operation.
 */
package kiv.parser

case class PreContract(pre : PreExpr, guar : PreExpr,
                       deadlockfreedom : PreExpr,
                       atomicguards : List[PreExpr],
                       post : PreExpr,
                       exceptions : List[PreOpExceptionSpecification],
                       keywordtokens : List[StringAndLocation]) extends ExtractPreExprs with SourceLocation {
  def locations = pre.locations ::: guar.locations ::: deadlockfreedom.locations :::
                   atomicguards.flatMap(_.locations) ::: post.locations ::: (exceptions flatMap (_.locations)) ::: (keywordtokens map (_.loc))
  /**
   * The order is pre, guar, deadlockfreedom, the atomic guards, post, then each exception's
   * expressions.
   */
  def getAllPreExprs = List(pre, guar, deadlockfreedom) ++ atomicguards ++ List(post) ++
                       (exceptions flatMap (_.getAllPreExprs))
}

object PreContract {
  def apply(pre : Option[PreExpr], guar : Option[PreExpr], deadlockfreedom : Option[PreExpr], atomicguards : List[PreExpr],
            post : Option[PreExpr], exceptions : List[PreOpExceptionSpecification],
            keywords : List[StringAndLocation]) : Option[PreContract] =
    // Keywords alone do not make a contract: with no conditions, guards or exceptions the result
    // is None. For example, giving only post yields a contract whose pre, guar and deadlockfreedom
    // are PreOp.true_preop.
    if (pre.isEmpty && guar.isEmpty && deadlockfreedom.isEmpty && atomicguards == Nil && post.isEmpty && exceptions == Nil) None
    else Some(new PreContract(pre getOrElse PreOp.true_preop,
                              guar getOrElse PreOp.true_preop,
                              deadlockfreedom getOrElse PreOp.true_preop,
                              atomicguards,
                              post getOrElse PreOp.true_preop,
                              exceptions, keywords))
}
