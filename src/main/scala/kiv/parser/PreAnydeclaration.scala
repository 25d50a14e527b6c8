/*
 * Defines the two declaration forms whose procedure is already held in a PreProcdecl; the extended
 * form also carries a list of properties. Both pass locations, tokens and expressions on to that
 * PreProcdecl and its program.
 */
package kiv.parser

import kiv.prog.Proc

abstract sealed class PreAnydeclaration extends PreDeclaration {
  def declcomment : StringAndLocation
  /**
   * A comment located at ZeroLocation counts as absent, so the result is None.
   */
  override def declarationComment: Option[StringAndLocation] =
    if (declcomment.loc == ZeroLocation) None
    else Some(declcomment)
}

case class PreRegularDeclaration(val declname: StringAndLocation,
                                 val preprocdecl: PreProcdecl,
                                 val declcomment : StringAndLocation) extends PreAnydeclaration {
  def locations: List[Location] = declname.loc :: preprocdecl.locations

  def progTokens = preprocdecl.preprog.progTokens
  def labelTokens = preprocdecl.preprog.labelTokens

  def getAllPreExprs = preprocdecl.getAllPreExprs

  /**
   * The symbol comes from the resolved procedure and the location from the PreProc, not from
   * declname.
   */
  override def declarationProcSym: SymbolAndLocation =
    SymbolAndLocation(preprocdecl.preproc.proc.procsym, preprocdecl.preproc._loc)

  override def declarationProg: PrePExpr =
    preprocdecl.preprog

  /**
   * The map is ignored because the PreProcdecl already holds the procedure.
   */
  override def declarationPreProc(knownProcs : Map[String, Proc]): Option[PreProc] = Some(preprocdecl.preproc)
}

case class PreExtDeclaration(val declname: StringAndLocation,
                             val preprocdecl: PreProcdecl,
                             val properties : List[kiv.spec.Property],
                             val declcomment : StringAndLocation) extends PreAnydeclaration {
  def locations = declname.loc :: preprocdecl.locations

  def progTokens = preprocdecl.preprog.progTokens
  def labelTokens = preprocdecl.preprog.labelTokens

  def getAllPreExprs = preprocdecl.getAllPreExprs

  override def declarationProcSym =
    SymbolAndLocation(preprocdecl.preproc.proc.procsym, preprocdecl.preproc._loc)

  override def declarationProg = preprocdecl.preprog

  override def declarationPreProc(knownProcs : Map[String, Proc]): Option[PreProc] = Some(preprocdecl.preproc)
}
