/*
 * Holds a parsed automaton operation declaration with an optional label and action. Like the ASM
 * form, it exposes locations, tokens and pre-expressions, and it resolves its procedure by name
 * against a map of known procedures.
 */
package kiv.parser
import kiv.prog.Proc

case class PreAutomatonDeclaration(val declname: StringAndLocation,
                                  val optlabel: Option[StringAndLocation],
                                  val procsym: SymbolAndLocation,
                                  val fpl: PreFpl,
                                  val typ: PreAutomatonOperationType,
                                  val optaction: Option[PreExpr],
                                  val contract: Option[PreContract],
                                  val preprog: PrePExpr)
                             extends PreDeclaration {
  override val keywordTokens = typ.keywordTokens

  val declarationProcSym = procsym
  val declarationProg = preprog

  /**
   * The label's location, if present, comes after the parameter locations and before the
   * contract's.
   */
  def locations = declname.loc ::
                  procsym.loc ::
                  keywordlocations ::: fpl.locations ::: (optlabel map (_.loc) toList) :::
                  (contract map {_.locations} getOrElse Nil) :::
                  preprog.locations

  def progTokens = preprog.progTokens
  /**
   * A present label is wrapped as a PreLabelRef and placed ahead of the program's own label
   * tokens.
   */
  def labelTokens = (optlabel.toList map PreLabelRef) ::: preprog.labelTokens

  /**
   * Neither the operation type nor the optional action contributes expressions here, whereas the
   * ASM form adds the type's expressions.
   */
  def getAllPreExprs =
    fpl.getAllPreExprs ++ preprog.getAllPreExprs ++
    (contract map {_.getAllPreExprs} getOrElse List())

  def declarationPreProc(knownProcs : Map[String, Proc]) : Option[PreProc] = {
    val knownProc = knownProcs.get(procsym.sym.name)
    knownProc map (proc => PreProc(proc, procsym.loc))
  }
}
