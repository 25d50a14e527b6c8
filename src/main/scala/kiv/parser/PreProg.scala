/*
 * Defines the pre-syntax tree for programs that the parser builds before the program ASTs are
 * created: one case class per program construct, holding its subterms and the keyword tokens it
 * was read from. Every node answers three queries by recursing into its children: locations
 * gathers the source positions of its own tokens and of all subterms, labelTokens gathers label
 * definitions, references and constructs, and progTokens gathers keyword tokens. Leaf-like nodes
 * such as calls, assignments and metavariables answer the token queries with Nil. Abstract bases
 * (NullaryPreProg, UnaryPreProg, PreAnyIf, PreAnyWhile, PreAnyChoose, PreAnyLet) share these
 * definitions or common accessors between similar constructs.
 */
package kiv.parser

import kiv.prog._
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint._
import kiv.util.Primitive._
import kiv.util.StringFct._

//Sidecondition: no Sideconds
/*
   Switched to representation with ~val x:Int; val y: String~ rather than Listlist(("x","Int"),("y","String")).
   This more clearly states how to use the vars/strings in latex texts!
Description of home made matching process:
  - Def/Fundef infer BNF Ops LocOfs
  - lemmas by counting
  - axioms don't know ops yet - must be bound by unify
Tests:
  - Def/Fundef exactly one Symbol with Op
  - prog, fma, spec, ds, ass:
     + unification yields Op
     + count ops
  - final check: all ops unified, all Ass processed, all Ops+BNF -> Progs/...
*/


sealed abstract class PreProg extends PrePProgOrDiaOrPExpr with PreProgExtractFct {
  /**
   * A program node is itself the only program-or-diamond-or-expression part it offers at this
   * level, so callers walking the pre-tree stop here.
   */
  def subPPOPEs = this :: Nil
  /**
   * Returns just this node, not its nested programs; callers that need the subprograms must
   * descend through the node's own fields.
   */
  override def getAllPrePrograms : List[PreProg] = this :: Nil
}

/**
 * An annotated program: optional label, optional action, assertions and an optional program, plus
 * label tokens written alongside.
 */
case class PreAnnotated(optlabel: Option[StringAndLocation], optaction: Option[PreExpr], assertions: PreAssertions,
                        optProg : Option[PrePExpr], lblTokens : List[StringAndLocation]) extends PreProg {

  /**
   * Each label name given here becomes a label definition; lazy so the wrapper list is built once,
   * on first use.
   */
  lazy val labelDefs = optlabel.toList.map(PreLabelDef(_))
  lazy val labelToks = lblTokens.map(PreLabelConstruct(_))

  /**
   * Label positions enter both from optlabel directly and again through labelTokens, which wraps
   * the same optlabel as a definition.
   */
  override def locations = optlabel.toList.map(_.loc) ::: optaction.toList.flatMap(_.locations) ::: assertions.locations ::: optProg.toList.flatMap(_.locations) ::: labelTokens.map(_.token.loc)
  /**
   * Order is this node's own definitions, then its constructs, then the labels of the nested
   * program; an absent program adds nothing.
   */
  def labelTokens = labelDefs:::labelToks:::optProg.toList.flatMap(_.labelTokens)
  def progTokens = optProg.toList.flatMap(_.progTokens)
}

/**
 * Unlike PreAnnotated, the label is mandatory here and is always recorded as a definition, first
 * in labelTokens.
 */
case class PreLabeled(label: StringAndLocation, optaction: Option[PreExpr], substlist: PreSubstlist, optProg : Option[PrePExpr]) extends PreProg {
  override def locations = label.loc :: optaction.toList.flatMap(_.locations) ::: substlist.locations ::: optProg.toList.flatMap(_.locations)
  def labelTokens = PreLabelDef(label) :: optProg.toList.flatMap(_.labelTokens)
  def progTokens = optProg.toList.flatMap(_.progTokens)
}

/**
 * The optional label is a reference to an existing label, not a definition, so it becomes a
 * PreLabelRef.
 */
case class PreReturnProg(returnToken : StringAndLocation, optlabel : Option[StringAndLocation], optexpr:Option[PrePExpr], lblTokens : List[StringAndLocation]) extends PreProg {
  lazy val labelRefs = optlabel.toList.map(PreLabelRef(_))
  /**
   * The return keyword's own position is not collected here, only the label, the returned
   * expression and the label tokens.
   */
  override def locations = optlabel.map(_.loc).toList ::: optexpr.toList.flatMap(_.locations) ::: labelTokens.map(_.token.loc)
  def labelTokens: List[PreLabelToken] = labelRefs:::lblTokens.map(PreLabelConstruct(_))
  /**
   * Only the return keyword counts as a program token; the returned expression contributes no
   * keywords.
   */
  def progTokens = List(returnToken)
}

//awk can be either awhile or arepeat - will be decided in processing.
case class PreAwhile(acondition: PreExpr, ainvariant: PreExpr, adecreasing: PreExpr, prog : PrePExpr, lblTokens : List[StringAndLocation], awhileToken : StringAndLocation, doToken : StringAndLocation, endToken : StringAndLocation) extends PreAnyWhile {
  /**
   * Exposes the condition under the name PreAnyWhile requires, so code handling any while loop
   * reads it uniformly.
   */
  def bxp = acondition
  lazy val labelToks = lblTokens.map(PreLabelConstruct)
  /**
   * Invariant and decreasing expressions contribute positions only; they add neither label nor
   * program tokens.
   */
  def locations = awhileToken.loc :: doToken.loc :: endToken.loc :: acondition.locations ::: ainvariant.locations ::: adecreasing.locations ::: prog.locations ::: labelToks.map(_.token.loc)
  def labelTokens = labelToks:::prog.labelTokens
  def progTokens = List(awhileToken, doToken, endToken):::prog.progTokens
}

/**
 * kind is the keyword token that opens the construct; it leads progTokens but comes last in
 * locations.
 */
case class PreCreatedapk(kind : StringAndLocation, objecttype: PreExpr, objectspeclist:List[PreExpr], prog:PreProg) extends PreProg {
  def locations = objecttype.locations ::: flatten1(objectspeclist.map(_.locations)) ::: prog.locations ::: kind.loc::Nil
  def labelTokens = prog.labelTokens
  def progTokens = kind::prog.progTokens
}

/**
 * Both separator tokens are kept so their positions can be reported; the branches are recorded in
 * order prog1 then prog2.
 */
case class PreInternalchoice(prog1: PreProg,prog2: PreProg, sep1: StringAndLocation, sep2: StringAndLocation) extends BinaryPreProg {
  def locations = sep1.loc::sep2.loc::prog1.locations:::prog2.locations
  def labelTokens = prog1.labelTokens:::prog2.labelTokens
  def progTokens = sep1::sep2::prog1.progTokens:::prog2.progTokens
}
/**
 * Same shape as PreInternalchoice but not a BinaryPreProg, so code matching on BinaryPreProg does
 * not see this choice.
 */
case class PreInfchoice(prog1: PreProg,prog2: PreProg, sep1: StringAndLocation, sep2: StringAndLocation) extends PreProg {
  def locations = sep1.loc::sep2.loc::prog1.locations:::prog2.locations
  def labelTokens = prog1.labelTokens:::prog2.labelTokens
  def progTokens = sep1::sep2::prog1.progTokens:::prog2.progTokens
}

case class PreSequentialcomposition(prog1 : PreProg, prog2 : PreProg, sep : StringAndLocation) extends BinaryPreProg {
  def locations = sep.loc::prog1.locations:::prog2.locations
  def labelTokens = prog1.labelTokens:::prog2.labelTokens
  def progTokens = sep::prog1.progTokens:::prog2.progTokens
}
/**
 * The matched variable contributes labels and keywords as well as positions, ahead of those of
 * every case in order.
 */
case class PreMatchProg(matchvar : PreAnyXov, matchcases : List[PreMatchCase],matchToken : StringAndLocation) extends PreProg {
  override def locations = matchToken.loc::matchvar.locations:::matchcases.flatMap(_.locations)
  def labelTokens = matchvar.labelTokens:::matchcases.flatMap(_.labelTokens)
  def progTokens = matchToken::matchvar.progTokens:::matchcases.flatMap(_.progTokens)
}
case class PreParacomposition(prog1: PreProg,prog2: PreProg, parToken1 : StringAndLocation, parToken2 : StringAndLocation) extends PreProg {
  def locations = parToken1.loc::parToken2.loc::prog1.locations:::prog2.locations
  def labelTokens = prog1.labelTokens:::prog2.labelTokens
  def progTokens = parToken1::parToken2::prog1.progTokens:::prog2.progTokens
}

/**
 * The declared variables contribute positions only; labels and keywords come from the body alone.
 */
case class PreSomechoice(vdl : PreVdl, prog : PreProg, chooseToken : StringAndLocation) extends PreProg {
  def locations = chooseToken.loc::vdl.locations:::prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = chooseToken::prog.progTokens
}

/**
 * A test program built from a formula; the formula yields positions but no labels or keywords.
 */
case class PreExprprog(fma: PreExpr,progToken : StringAndLocation, testToken : StringAndLocation) extends PreProg {
  def locations = progToken.loc::testToken.loc::fma.locations
  def labelTokens = Nil
  def progTokens = List(progToken, testToken)
}

//if one of the rglunless is present(not only defined, remove duplicated guard code!) we have RGlunless, otherwise RGlif.
case class PreRGprog(rgprog : PreProg, rgguars : List[StringAndLocationAndTokenForm], guarantees : PreGuarantees, renames : PreRenames, rgpreTok : StringAndLocation, nextTok : StringAndLocation, renamesTok : StringAndLocation, rgpostposttok : StringAndLocation, theopt: Option[StringAndLocation],
                     ifToken : StringAndLocation, thenToken : StringAndLocation, elseToken : StringAndLocation, unlessToken : StringAndLocation, rgunlessToken : StringAndLocation, fitunlessToken : StringAndLocation, fiToken : StringAndLocation) extends PreProg {
  /**
   * Only the wrapped program, guarantees and renames are offered as children; guard tokens are
   * handled separately below.
   */
  override def subCDEs: List[PreCDE] = rgprog::guarantees::renames::Nil
  def locations = rgpreTok.loc::nextTok.loc::renamesTok.loc::rgpostposttok.loc::rgguars.flatMap(_.locations):::rgprog.locations ::: guarantees.locations ::: renames.locations:::ifToken.loc::thenToken.loc::
    elseToken.loc::fiToken.loc::unlessToken.loc::rgunlessToken.loc::fitunlessToken.loc::theopt.toList.map(_.loc)
  /**
   * Guard tokens whose token kind is LABELTOK are treated as label references; every other guard
   * token is a keyword instead, so each guard lands in exactly one of the two lists.
   */
  def labelTokens = rgprog.labelTokens:::rgguars.filter(_.token == LABELTOK).map(PreLabelRef)
  /**
   * The optional theopt token is appended last and only when present.
   */
  def progTokens = rgpreTok::nextTok::renamesTok::rgpostposttok::rgprog.progTokens:::rgguars.filter(_.token != LABELTOK):::ifToken::thenToken::elseToken::fiToken::unlessToken::rgunlessToken::fitunlessToken::theopt.toList
}

//optrgfair says whether the rg-fairness label is present
case class PreForall(forallToken : StringAndLocation, patforallvl : PreVl, withToken : Option[StringAndLocation], bxp : PreExpr, doToken : StringAndLocation, prog : PrePExpr, optrgfair:Option[Boolean]) extends PreProg {
  /**
   * The optional with token contributes a position only when present; the pattern variables and
   * condition contribute positions but no tokens.
   */
  override def locations = forallToken.loc::doToken.loc::withToken.toList.map(_.loc):::patforallvl.locations ++ bxp.locations ++ prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = forallToken::doToken::withToken.toList:::prog.progTokens
}

case class PreFixpoint(prog : PreProg, mufixToken : StringAndLocation, barToken : StringAndLocation, dotToken : StringAndLocation) extends PreProg {
  def locations = mufixToken.loc::barToken.loc::dotToken.loc::prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = mufixToken::barToken::dotToken::prog.progTokens
}

/**
 * Shares its fields and all three queries with PreChoose through PreAnyChoose; the two differ only
 * in their class.
 */
case class PreItlchoose(chooseToken : StringAndLocation, patchoosevl : PreVl, withToken : Option[StringAndLocation], bxp : PreExpr, inToken : StringAndLocation, prog: PrePExpr, ifnoneToken : Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreAnyChoose
case class PreChoose(chooseToken : StringAndLocation, patchoosevl : PreVl, withToken : Option[StringAndLocation], bxp : PreExpr, inToken : StringAndLocation, prog: PrePExpr, ifnoneToken : Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreAnyChoose

/**
 * The abstract vals are filled by the constructor parameters of PreItlchoose and PreChoose, so the
 * definitions below serve both.
 */
sealed abstract class PreAnyChoose extends PreProg{
  val patchoosevl : PreVl
  val bxp : PreExpr
  val prog: PrePExpr
  val prog2: Option[PrePExpr]
  val chooseToken : StringAndLocation
  val withToken : Option[StringAndLocation]
  val inToken : StringAndLocation
  val ifnoneToken : Option[StringAndLocation]
  /**
   * Optional with and ifnone tokens add positions only when present; prog2 is the branch used when
   * no value satisfies the condition.
   */
  override def locations =  chooseToken.loc::inToken.loc::withToken.toList.map(_.loc):::ifnoneToken.toList.map(_.loc):::patchoosevl.locations:::bxp.locations:::prog.locations:::prog2.toList.flatMap(_.locations)
  def labelTokens = prog.labelTokens:::prog2.toList.flatMap(_.labelTokens)
  /**
   * Keyword tokens of the main program come before those of the ifnone program.
   */
  def progTokens = chooseToken::inToken::withToken.toList:::ifnoneToken.toList:::prog.progTokens:::prog2.toList.flatMap(_.progTokens)
}

case class PreLet(letToken : StringAndLocation, patvdl : PreVdl, inToken : StringAndLocation, prog : PrePExpr) extends PreAnyLet
case class PreItllet(letToken : StringAndLocation, patvdl : PreVdl, inToken : StringAndLocation, prog : PrePExpr) extends PreAnyLet

// patinsts is only a list with 1 element - this should be fixed by a redesign of the parser and the ast classes.
case class PreSomeinst(vdl : PreVdl, prog : PreProg, patinsts :List[PreInst], chooseToken : StringAndLocation, instToken : StringAndLocation) extends PreProg {
  /**
   * The instance patterns contribute positions only; they are not searched for labels or keywords.
   */
  def locations = chooseToken.loc::instToken.loc::vdl.locations:::prog.locations:::flatten1(patinsts.map(_.locations))
  def labelTokens = prog.labelTokens
  def progTokens = chooseToken::instToken::prog.progTokens
}
case class PreLoop(prog : PreProg, cxp : PreExpr, loopToken : StringAndLocation, timesToken : StringAndLocation, doToken : StringAndLocation, endloopToken : StringAndLocation) extends PreProg {
  /**
   * Unlike most nodes, subterm positions come before the keyword positions here.
   */
  def locations = prog.locations:::cxp.locations:::loopToken.loc::timesToken.loc::doToken.loc::endloopToken.loc::Nil
  def labelTokens = prog.labelTokens
  /**
   * Keyword tokens keep source order: loop, times, do, then the body's keywords, then endloop.
   */
  def progTokens = loopToken::timesToken::doToken::prog.progTokens:::endloopToken::Nil
}
/**
 * Both bracket tokens are recorded so the box's extent in the source can be reported.
 */
case class PreBox(prog : PreProg, lsqbToken : StringAndLocation, rsqbToken : StringAndLocation) extends PreProg {
  def locations = prog.locations:::lsqbToken.loc::rsqbToken.loc::Nil
  def labelTokens = prog.labelTokens
  def progTokens = lsqbToken::prog.progTokens:::rsqbToken::Nil
}
case class PreDiamond(prog : PreProg, llangleToken : StringAndLocation, rrangleToken : StringAndLocation) extends PreProg {
  def locations = prog.locations:::llangleToken.loc::rrangleToken.loc::Nil
  def labelTokens = prog.labelTokens
  def progTokens = llangleToken::prog.progTokens:::rrangleToken::Nil
}
case class PreIte(bxp: PreExpr,prog1: PreProg,elseprog: PreProg, ifToken : StringAndLocation, thenToken : StringAndLocation, elseToken : StringAndLocation, fiToken : StringAndLocation) extends PreAnyIf {
  /**
   * Wraps the mandatory else branch so consumers of PreAnyIf see every conditional through the
   * same optional prog2.
   */
  def prog2 = Some(elseprog)
  def locations = ifToken.loc::thenToken.loc::elseToken.loc::fiToken.loc::bxp.locations:::prog1.locations:::elseprog.locations
  def labelTokens = prog1.labelTokens:::elseprog.labelTokens
  def progTokens = ifToken::thenToken::elseToken::fiToken::prog1.progTokens:::elseprog.progTokens
}

/**
 * Only the single keyword token is recorded; both expressions contribute positions but no tokens.
 */
case class PreExcv(expr1 : PreExpr, expr2 : PreExpr, vsToken: StringAndLocation) extends PreProg {
  def locations = expr1.locations :::expr2.locations:::vsToken.loc::Nil
  def labelTokens = Nil
  def progTokens = vsToken::Nil
}

/**
 * The exception and handler choices contribute positions only; labelTokens is Nil whatever they
 * contain.
 */
case class PreException(exprchoice : PreExprChoice, ehlchoice : PreEhlChoice, throwToken : StringAndLocation, withToken : StringAndLocation) extends PreProg {
  def locations = throwToken.loc::withToken.loc::exprchoice.locations ::: ehlchoice.locations
  def labelTokens = Nil
  def progTokens = throwToken::withToken::Nil
}

/**
 * The expression contributes positions only, while labels and keywords come from the handlers in
 * order.
 */
case class PreEch(expr : PreExpr, handlers : List[PreExceptionHandler], ehsToken : StringAndLocation, beginToken : StringAndLocation, endToken : StringAndLocation) extends PreProg {
  def locations = ehsToken.loc::beginToken.loc::endToken.loc::expr.locations:::handlers.flatMap(_.locations)
  def labelTokens = handlers.flatMap(_.labelTokens)
  def progTokens = ehsToken::beginToken::endToken::handlers.flatMap(_.progTokens)
}

case class PreProcedurecall(procchoice : PreProcChoice, act : PreApl) extends PreProg {
  // Construction fails with IllegalArgumentException when no actual parameter list is given.
  require(act !=null)
  def locations = procchoice.locations:::act.locations
  def labelTokens = Nil
  def progTokens = Nil
}

/**
 * The procedure symbol's position leads, followed by those of the actual parameters.
 */
case class PrePrecall(procsym : SymbolAndLocation, apl : PreApl) extends PreProg {
  override def locations = procsym.loc::apl.locations
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

/**
 * Wraps a handler list; every query is the concatenation of the handlers' results in list order,
 * empty for an empty list.
 */
case class PreEhl1(handlers : List[PreExceptionHandler]) extends PreEhl {
  override def locations: List[Location] = handlers.flatMap(_.locations)
  override def getAllPreExprs: List[PreExpr] = handlers.flatMap(_.getAllPreExprs)
  /**
   * Metavariables are found through the collected expressions, so any expression reached by
   * getAllPreExprs is searched.
   */
  def getAllMetaVars: List[PreMetaVariable] = getAllPreExprs.flatMap(_.getAllMetaVars)
  override def labelTokens: List[PreLabelToken] = handlers.flatMap(_.labelTokens)
  override def progTokens: List[StringAndLocation] = handlers.flatMap(_.progTokens)
}

case class PreEsl1(excspecs : List[PreExceptionSpecification]) extends PreEsl {
  override def locations: List[Location] = excspecs.flatMap(_.locations)
  /**
   * Variables, annotations and procedures are looked up in each specification's expression, while
   * expressions and tokens come from the specification itself.
   */
  override def getAllPreXov: List[PreXov] = excspecs.flatMap(_.expr.getAllPreXov)
  def getAllMetaVars: List[PreMetaVariable] = getAllPreExprs.flatMap(_.getAllMetaVars)
  override def getAllPreAnnotations: List[PreAnnotated] = excspecs.flatMap(_.expr.getAllPreAnnotations)
  override def getAllPreExprs: List[PreExpr] = excspecs.flatMap(_.getAllPreExprs)
  /**
   * knownProcs defaults to an empty map and is passed unchanged to every specification's
   * expression.
   */
  override def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = excspecs.flatMap(_.expr.getAllPreProc(knownProcs))
  def labelTokens: List[PreLabelToken] = excspecs.flatMap(_.labelTokens)
  def progTokens: List[StringAndLocation] = excspecs.flatMap(_.progTokens)
}

/** Programs without subprograms: skip and abort. */
abstract class NullaryPreProg extends PreProg {
  /**
   * The single keyword token is both the only program token and the only position.
   */
  def token: StringAndLocation
  def locations = List(token.loc)
  def labelTokens = Nil
  def progTokens = List(token)
}
case class PreSkip(token: StringAndLocation) extends NullaryPreProg
case class PreAbort(token: StringAndLocation) extends NullaryPreProg

/** Programs with one subprogram. */
abstract class UnaryPreProg extends PreProg {
  def prog: PrePExpr
  /**
   * Keyword tokens of the construct; their positions come before the subprogram's in locations,
   * and the tokens before its keywords.
   */
  def tokens: List[StringAndLocation]
  def locations = tokens.map(_.loc) ::: prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = tokens ::: prog.progTokens
}
/** {prog}*: prog any number of times. */
case class PrePstar(prog: PrePExpr)(val tokens: List[StringAndLocation]) extends UnaryPreProg
/** when guard do prog od: prog, started when guard holds. */
case class PreWhen(guard: PreExpr, prog: PrePExpr)(val tokens: List[StringAndLocation]) extends UnaryPreProg

/** Programs with two subprograms of the same type. */
abstract class BinaryPreProg extends PreProg {
  /**
   * Both subprograms have the same type; subclasses supply them as constructor fields.
   */
  def prog1: PrePExpr
  def prog2: PrePExpr
}

/** Interleaving of prog1 and prog2; label1 and label2 are the conditions under which each may run. */
abstract class Interleaving extends PreProg {
  def prog1: PrePExpr
  def prog2: PrePExpr
  def label1: PreExpr
  def label2: PreExpr
}
/**
 * The label expressions contribute positions but no label tokens; labels come only from the two
 * subprograms.
 */
case class PreInterleave(prog1: PrePExpr, label1: PreExpr, prog2: PrePExpr, label2: PreExpr, tokens: List[StringAndLocation]) extends Interleaving {
  def locations = tokens.map(_.loc) ::: prog1.locations ::: label1.locations ::: prog2.locations ::: label2.locations
  def labelTokens = prog1.labelTokens ::: prog2.labelTokens
  def progTokens = tokens ::: prog1.progTokens ::: prog2.progTokens
}

/** Conditionals: if bxp then prog1 (else prog2) fi. */
abstract class PreAnyIf extends PreProg {
  def bxp: PreExpr
  def prog1: PrePExpr
  def prog2: Option[PrePExpr]
}
/**
 * A conditional without else: prog2 is None, so only prog1 contributes labels and keywords.
 */
case class PreIf(bxp: PreExpr, prog1: PrePExpr, ifToken: StringAndLocation, thenToken: StringAndLocation, fiToken: StringAndLocation) extends PreAnyIf {
  def prog2 = None
  def locations = ifToken.loc :: thenToken.loc :: fiToken.loc :: bxp.locations ::: prog1.locations
  def labelTokens = prog1.labelTokens
  def progTokens = ifToken :: thenToken :: fiToken :: prog1.progTokens
}

/** Loops: while bxp do prog od. */
abstract class PreAnyWhile extends PreProg {
  def bxp: PreExpr
  def prog: PrePExpr
}
/**
 * The condition contributes positions but no tokens; keyword tokens come first, then the body's.
 */
case class PreWhile(bxp: PreExpr, prog: PrePExpr, whileToken: StringAndLocation, doToken: StringAndLocation, odToken: StringAndLocation) extends PreAnyWhile {
  def locations = whileToken.loc :: doToken.loc :: odToken.loc :: bxp.locations ::: prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = whileToken :: doToken :: odToken :: prog.progTokens
}

/** let patvdl in prog. */
sealed abstract class PreAnyLet extends PreProg {
  val letToken : StringAndLocation
  val patvdl : PreVdl
  val inToken : StringAndLocation
  val prog : PrePExpr
  def locations = letToken.loc :: inToken.loc :: patvdl.locations ::: prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = letToken :: inToken :: prog.progTokens
}

/** Program metavariables, of a whole program or of an assignment list. */
abstract class PreProgMetaVariable extends PreProg with PreMetaVariable {
  /**
   * A metavariable has one source position and no tokens of its own.
   */
  def loc: Location
  def locations = List(loc)
  def labelTokens = Nil
  def progTokens = Nil
}
/**
 * The two subclasses differ only in the kind of metavariable they wrap.
 */
case class PreProgmv(progmv: kiv.mvmatch.Progmv, loc: Location) extends PreProgMetaVariable
case class PreParasgmv(parasgmv: kiv.mvmatch.Parasgmv, loc: Location) extends PreProgMetaVariable

/** atomic expr do prog od: prog without interruption, started when expr holds. */
case class PreAtomic(expr: PreExpr, prog: PrePExpr, atomicToken: StringAndLocation, doToken: StringAndLocation, odToken: StringAndLocation) extends PreProg {
  def locations = atomicToken.loc :: doToken.loc :: odToken.loc :: expr.locations ::: prog.locations
  def labelTokens = prog.labelTokens
  def progTokens = atomicToken :: doToken :: odToken :: prog.progTokens
}
/** await expr: waits until expr holds. */
case class PreAwait(expr: PreExpr, awaitToken: StringAndLocation, lblTokens: List[StringAndLocation]) extends PreProg {
  def locations = awaitToken.loc :: expr.locations ::: lblTokens.map(_.loc)
  /**
   * Each written label token becomes a label construct; the awaited expression carries no labels.
   */
  def labelTokens = lblTokens.map(PreLabelConstruct)
  def progTokens = List(awaitToken)
}
/** try prog catch handlers end. */
case class PreTryCatch(prog: PrePExpr, ehl: PreEhl, tryToken: StringAndLocation, catchToken: StringAndLocation, endToken: StringAndLocation) extends PreProg {
  def locations = tryToken.loc :: catchToken.loc :: endToken.loc :: prog.locations ::: ehl.locations
  def labelTokens = prog.labelTokens ::: ehl.labelTokens
  def progTokens = tryToken :: catchToken :: endToken :: prog.progTokens ::: ehl.progTokens
}
/** throw op: throws the exception op; systyov is the type inference gave it. */
case class PreThrow(op: PreOpOrOpmv, throwToken: StringAndLocation, lblTokens: List[StringAndLocation]) extends PreProg {
  /**
   * Starts as null and stays so until type inference assigns it; code reading it must handle the
   * unset case.
   */
  var systyov: PreSysTyOv = null
  def locations = throwToken.loc :: op.locations ::: lblTokens.map(_.loc)
  def labelTokens = lblTokens.map(PreLabelConstruct)
  def progTokens = List(throwToken)
}
/** A call of a procedure with its actual parameters; PreBcall is bounded by the nat expression patcxp. */
case class PreCall(proc: PreProc, patapl: PreApl) extends PreProg {
  def locations = proc.locations ::: patapl.locations
  def labelTokens = Nil
  def progTokens = Nil
}
/**
 * The bound expression adds its positions after those of the procedure and parameters.
 */
case class PreBcall(proc: PreProc, patapl: PreApl, patcxp: PreExpr) extends PreProg {
  def locations = proc.locations ::: patapl.locations ::: patcxp.locations
  def labelTokens = Nil
  def progTokens = Nil
}
/** Parallel assignments; PreParasg3 has an assignment metavariable between its two lists. */
case class PreParasg1(patassignlist1: List[PreAssign]) extends PreProg {
  def locations = patassignlist1.flatMap(_.locations)
  def labelTokens = Nil
  def progTokens = Nil
}
/**
 * The metavariable is in a second parameter list, so it is excluded from equality and pattern
 * matching though its position is still reported between the two lists.
 */
case class PreParasg3(patassignlist1: List[PreAssign], patassignlist2: List[PreAssign])(val parasgmv: PreParasgmv) extends PreProg {
  def locations = patassignlist1.flatMap(_.locations) ::: parasgmv.locations ::: patassignlist2.flatMap(_.locations)
  def labelTokens = Nil
  def progTokens = Nil
}
/** run { body } into optXov: runs body and assigns its returned value to the variable, if there is one. */
case class PreReturnAsg(optXov: Option[PreExpr], body: PrePExpr)(val token: StringAndLocation) extends UnaryPreProg {
  /**
   * Maps body onto the prog accessor so the shared UnaryPreProg labelTokens and progTokens apply
   * unchanged.
   */
  def prog = body
  def tokens = List(token)
  /**
   * Overridden because the inherited locations would skip the optional target variable; its
   * positions sit between the token and the body's.
   */
  override def locations = token.loc :: optXov.toList.flatMap(_.locations) ::: body.locations
}
