/*
 * Groups automaton declarations with labeled invariants and the section's keyword tokens,
 * collecting expressions and label tokens from declarations first, then invariants.
 */
package kiv.parser

case class PreAutomatonDeclsWithAssertions (declsKeywords : List[StringAndLocation],
                                            preAutomatonDecls : List[PreAutomatonDeclaration],
                                            preLabInvariants : List[PreLabExpr]) extends ExtractPreExprs {
  override def getAllPreExprs : List[PreExpr] =
    preAutomatonDecls.flatMap(_.getAllPreExprs) ++ preLabInvariants.flatMap(_.getAllPreExprs)

  def getAllDeclarationProgs : List[PrePExpr] =
    preAutomatonDecls.map(_.declarationProg)

  def labelTokens: List[PreLabelToken] =
    preAutomatonDecls.flatMap(_.labelTokens) ::: preLabInvariants.flatMap(_.labelTokens)
}
