/*
 * Attaches label ranges to a single pre-expression for the parser.
 */
package kiv.parser

case class PreLabExpr(labranges:List[PreLabelRange], preexpr:PreExpr) extends SourceLocation with ExtractPreExprs {
  /**
   * Range locations come first, then the expression's own.
   */
  override def locations : List[Location] = labranges.flatMap(_.locations) ++ preexpr.locations
  override def getAllPreExprs = List(preexpr)
  def labelTokens = labranges.flatMap(_.labelTokens)
}
