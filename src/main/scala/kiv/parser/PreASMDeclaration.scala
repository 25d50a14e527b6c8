/*
 * Holds a parsed ASM operation declaration and exposes its parts through the PreDeclaration
 * interface: source locations, program and label tokens, keyword tokens, and all embedded
 * pre-expressions. Its procedure is resolved by name only when declarationPreProc is given the map
 * of known procedures.
 */
package kiv.parser
import kiv.prog.Proc

case class PreASMDeclaration(val declname: StringAndLocation,
                             val procsym: SymbolAndLocation,
                             val fpl: PreFpl,
                             val typ: PreASMOperationType,
                             val contract: Option[PreContract],
                             val preprog: PrePExpr,
                             val finaltok: StringAndLocation,
                             val optionalreturntype : PreType)
                             extends PreDeclaration {
  /**
   * Keyword tokens come from the operation type, followed by the contract's tokens if one was
   * parsed; without a contract nothing is added.
   */
  override val keywordTokens = typ.keywordTokens ++
                      (contract map (_.keywordtokens) getOrElse List())

  val declarationProcSym = procsym
  val declarationProg = preprog

  def locations = declname.loc ::
                  procsym.loc ::
                  keywordlocations ::: fpl.locations :::
                  (contract map {_.locations} getOrElse Nil) :::
                  (preprog.locations :+ finaltok.loc)

  def progTokens = preprog.progTokens
  def labelTokens = preprog.labelTokens

  def getAllPreExprs =
    fpl.getAllPreExprs ++ preprog.getAllPreExprs ++ typ.getAllPreExprs ++
    (contract map {_.getAllPreExprs} getOrElse List())

  /**
   * An unknown procedure name yields None rather than an error, and a found procedure is paired
   * with the symbol's location.
   */
  def declarationPreProc(knownProcs : Map[String, Proc]) : Option[PreProc] = {
    val knownProc = knownProcs.get(procsym.sym.name)
    knownProc map (proc => PreProc(proc, procsym.loc))
  }
}
