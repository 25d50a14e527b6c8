package kiv.parser

import kiv.signature.GlobalSig

/** The state-based part of a specification: a state machine or an automaton. Its operations declare their
  * procedures (the types of their formal parameters, and the result type), which make its signature. */
case class PreStateSpec(asm: Option[PreASMDeclsWithAssertions], automaton: Option[PreAutomatonDeclsWithAssertions]) extends PreSpec {
  override def declarations: List[PreDeclaration] = asm.toList.flatMap(_.preASMDecls) ::: automaton.toList.flatMap(_.preAutomatonDecls)
  private def sigproc(s: SymbolAndLocation, f: PreFpl, res: PreType) = PreSigProc(s, PreProcType(f.fvalueparams.map(_.typ.typetopretype),
    f.fvarparams.map(_.typ.typetopretype), f.foutparams.map(_.typ.typetopretype), res), true, StringAndLocation("", ZeroLocation))
  override val optPresignature: Option[PreSignature] = Some(PreSignature(Nil, Nil, Nil, declarations.map {
    case a: PreASMDeclaration => sigproc(a.procsym, a.fpl, a.optionalreturntype)
    case a: PreAutomatonDeclaration => sigproc(a.procsym, a.fpl, GlobalSig.unit_type.typetopretype)
  }))
  /** The invariants of an automaton hold at their labels. */
  override def labassertions: List[PreLabAssertion] =
    asm.toList.flatMap(_.preLabAssertions) ::: automaton.toList.map(a => PreLabAssertion(a.preLabInvariants, Nil, None, Nil))
  override def specKeywords: List[StringAndLocation] = asm.toList.flatMap(_.keywords) ::: automaton.toList.flatMap(_.declsKeywords)
}
