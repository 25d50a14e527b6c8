/*
 * Groups a section's ASM declarations with its labeled assertions and keywords. It gathers
 * expressions and tokens by flattening each member's results, declarations first and then
 * assertions, in list order.
 */
package kiv.parser

case class PreASMDeclsWithAssertions (preASMDecls : List[PreASMDeclaration],
                                      preLabAssertions : List[PreLabAssertion],
                                      keywords : List[StringAndLocation]) extends
                                     ExtractPreExprs with ExtractTokens {
  override def getAllPreExprs : List[PreExpr] =
    preASMDecls.flatMap(_.getAllPreExprs) ++ preLabAssertions.flatMap(_.getAllPreExprs)

  def getAllDeclarationProgs : List[PrePExpr] =
    preASMDecls.map(_.declarationProg)

  override def progTokens: List[StringAndLocation] =
    (preASMDecls ::: preLabAssertions).flatMap(_.progTokens)

  override def labelTokens: List[PreLabelToken] =
    (preASMDecls ::: preLabAssertions).flatMap(_.labelTokens)

  /**
   * The section's own keywords come first, ahead of every declaration's and assertion's keyword
   * tokens.
   */
  override def keywordTokens: List[StringAndLocation] =
    keywords ::: (preASMDecls ::: preLabAssertions).flatMap(_.keywordTokens)
}
