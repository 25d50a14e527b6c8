/*
 * Holds the parsed parts that programs are built from: variable lists, declarations, call
 * parameters, assignments, exception specifications and handlers, match cases, assertions and
 * choices among alternatives. Each part reports its source locations by joining those of its parts
 * in order. Most parts also gather the pre-expressions they hold with getAllPreExprs, so a caller
 * can walk every expression of a program. The metavariable forms PreVlmv, PreVdlmv, PreEslmv and
 * PreEhlmv stand for a whole list in a pattern. They hold only their own location and report no
 * expressions.
 */
package kiv.parser

import kiv.expr.Xov
import kiv.prog.Proc

/** Variable lists: PreVl3 has a variable-list metavariable between its two lists. */
abstract class PreVl extends SourceLocation {
  def xovlist: List[PreExpr]
  /**
   * Keeps only resolved variables: a PreXov or PrePolyXov whose xov is null is dropped, and so is
   * any other kind of expression, so xovs may be shorter than xovlist.
   */
  def xovs: List[Xov] = xovlist.collect { case PreXov(x) if x != null => x; case x: PrePolyXov if x.xov != null => x.xov }
  def locations: List[Location] = xovlist.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = xovlist
}
case class PreVl1(xovlist: List[PreExpr]) extends PreVl
/**
 * The metavariable is in a second parameter list, so it takes no part in equality, hashing,
 * pattern matching or productIterator, and xovlist and locations leave it out.
 */
case class PreVl3(l1: List[PreExpr], l2: List[PreExpr])(val vlmv: PreVlmv) extends PreVl {
  /**
   * Joins both sides, e.g. l1 = [x] and l2 = [y, z] give [x, y, z]; the metavariable between them
   * does not appear.
   */
  def xovlist: List[PreExpr] = l1 ::: l2
}
case class PreVlmv(vlmv: kiv.mvmatch.Vlmv, loc: Location) extends PreVl with PreMetaVariable {
  /**
   * Stands for a whole variable list, so it has no variables of its own; its only location is that
   * of the metavariable.
   */
  def xovlist: List[PreExpr] = Nil
  override def locations: List[Location] = List(loc)
}

/** Variable declarations: x = term, or x = ? (any value). */
abstract class PreVdecl extends SourceLocation { def getAllPreExprs: List[PreExpr] }
case class PreVardecl(xov: PrePExpr, patterm: PrePExpr) extends PreVdecl {
  def locations: List[Location] = xov.locations ::: patterm.locations
  /**
   * Lists the variable's expressions before those of the initial term.
   */
  def getAllPreExprs: List[PreExpr] = xov.getAllPreExprs ::: patterm.getAllPreExprs
}
/**
 * The any-value form has no term, so only the variable contributes locations and expressions.
 */
case class PreRvardecl(xov: PrePExpr) extends PreVdecl {
  def locations: List[Location] = xov.locations
  def getAllPreExprs: List[PreExpr] = xov.getAllPreExprs
}
/** Variable declaration lists: PreVdl3 has a metavariable between its two lists. */
abstract class PreVdl extends SourceLocation {
  def vdecls: List[PreVdecl]
  def locations: List[Location] = vdecls.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = vdecls.flatMap(_.getAllPreExprs)
  /**
   * Searches only the declared expressions; PreVdl3 appends its own metavariable to this result,
   * and PreVdlmv reports just itself.
   */
  def getAllMetaVars: List[PreMetaVariable] = getAllPreExprs.flatMap(_.getAllMetaVars)
}
case class PreVdl1(patvdecllist1: List[PreVdecl]) extends PreVdl { def vdecls: List[PreVdecl] = patvdecllist1 }
case class PreVdl3(patvdecllist1: List[PreVdecl], patvdecllist2: List[PreVdecl])(val vdlmv: PreVdlmv) extends PreVdl {
  def vdecls: List[PreVdecl] = patvdecllist1 ::: patvdecllist2
  /**
   * The metavariable comes last, after every metavariable found inside the declarations of both
   * lists.
   */
  override def getAllMetaVars: List[PreMetaVariable] = super.getAllMetaVars :+ vdlmv
}
case class PreVdlmv(vdlmv: kiv.mvmatch.Vdlmv, loc: Location) extends PreVdl with PreMetaVariable {
  def vdecls: List[PreVdecl] = Nil
  override def locations: List[Location] = List(loc)
  override def getAllMetaVars: List[PreMetaVariable] = List(this)
}

/** The actual parameters of a call: value, var and out parameters. */
case class PreApl(avalueparams: List[PrePExpr], avarparams: List[PrePExpr], aoutparams: List[PrePExpr]) extends SourceLocation {
  /**
   * Locations follow parameter order: value, then var, then out parameters.
   */
  def locations: List[Location] = (avalueparams ::: avarparams ::: aoutparams).flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = (avalueparams ::: avarparams ::: aoutparams).flatMap(_.getAllPreExprs)
}

/** Assignments: x := e, x := ? (any value), x :| p (a value for which the predicate p holds). */
abstract class PreAssign extends SourceLocation { def getAllPreExprs: List[PreExpr] }
case class PreAsg(expr1: PreExpr, expr2: PrePExpr) extends PreAssign {
  def locations: List[Location] = expr1.locations ::: expr2.locations
  /**
   * The target is listed as it stands, while the right side, which may be a program, contributes
   * every expression it holds.
   */
  def getAllPreExprs: List[PreExpr] = expr1 :: expr2.getAllPreExprs
}
case class PreRasg(expr: PreExpr) extends PreAssign {
  def locations: List[Location] = expr.locations
  def getAllPreExprs: List[PreExpr] = List(expr)
}
/**
 * Both the target and the predicate are listed as whole expressions, target first.
 */
case class PreCasg(expr1: PreExpr, expr2: PreExpr) extends PreAssign {
  def locations: List[Location] = expr1.locations ::: expr2.locations
  def getAllPreExprs: List[PreExpr] = List(expr1, expr2)
}

/** Exception specifications: op : fma (fma holds when op is thrown) and default : fma. */
abstract class PreExceptionSpecification extends SourceLocation with ExtractTokens {
  def expr: PreExpr
  /**
   * Only the guarding formula counts as an expression; the operation or the default token does
   * not.
   */
  def getAllPreExprs: List[PreExpr] = List(expr)
  /**
   * An exception specification carries no program, label or keyword tokens.
   */
  def progTokens: List[StringAndLocation] = Nil
  def labelTokens: List[PreLabelToken] = Nil
  def keywordTokens: List[StringAndLocation] = Nil
}
case class PreOpExceptionSpecification(oporopmv: PreOpOrOpmv, expr: PreExpr) extends PreExceptionSpecification {
  /**
   * The operation's locations come before those of the formula.
   */
  def locations: List[Location] = oporopmv.locations ::: expr.locations
}
/**
 * The token is kept out of equality and pattern matching, but its location leads the list.
 */
case class PreDefaultExceptionSpecification(expr: PreExpr)(val token: StringAndLocation) extends PreExceptionSpecification {
  def locations: List[Location] = token.loc :: expr.locations
}
/** Lists of exception specifications, or a metavariable for one. */
abstract class PreEsl extends SourceLocation {
  def getAllPreXov: List[PreXov]
  def getAllPreAnnotations: List[PreAnnotated]
  def getAllPreExprs: List[PreExpr]
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc]
}
case class PreEslmv(eslmv: kiv.mvmatch.Eslmv, loc: Location) extends PreEsl with PreMetaVariable {
  def locations: List[Location] = List(loc)
  def getAllPreXov: List[PreXov] = Nil
  def getAllPreAnnotations: List[PreAnnotated] = Nil
  def getAllPreExprs: List[PreExpr] = Nil
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = Nil
}

/** Exception handlers: op : prog handles op, default : prog any exception. */
abstract class PreExceptionHandler extends SourceLocation {
  def prog: PrePExpr
  def token: StringAndLocation
  /**
   * Searches only the handler program; PreOpHandler overrides this to put a PreOp before the
   * program's expressions, while an operation metavariable adds nothing.
   */
  def getAllPreExprs: List[PreExpr] = prog.getAllPreExprs
  def labelTokens: List[PreLabelToken] = prog.labelTokens
  /**
   * The handler's own keyword token comes before the program's tokens.
   */
  def progTokens: List[StringAndLocation] = token :: prog.progTokens
}
case class PreOpHandler(op: PreOpOrOpmv, prog: PrePExpr)(val token: StringAndLocation) extends PreExceptionHandler {
  def locations: List[Location] = token.loc :: op.locations ::: prog.locations
  override def getAllPreExprs: List[PreExpr] = (op match { case p: PreOp => List(p) case _ => Nil }) ::: prog.getAllPreExprs
}
case class PreDefaultHandler(prog: PrePExpr)(val token: StringAndLocation) extends PreExceptionHandler {
  def locations: List[Location] = token.loc :: prog.locations
}
/** Lists of exception handlers, or a metavariable for one. */
abstract class PreEhl extends SourceLocation {
  def getAllPreExprs: List[PreExpr]
  def labelTokens: List[PreLabelToken]
  def progTokens: List[StringAndLocation]
  def getAllMetaVars: List[PreMetaVariable]
  /**
   * Only PreEhl1 yields handler programs; any other list, such as PreEhlmv, yields none, so the
   * three collectors below return empty for it.
   */
  def handlerprogs: List[PrePExpr] = this match { case PreEhl1(handlers) => handlers.map(_.prog) case _ => Nil }
  def getAllPreAnnotations: List[PreAnnotated] = handlerprogs.flatMap(_.getAllPreAnnotations)
  def getAllPreReturns: List[PreReturnProg] = handlerprogs.flatMap(_.getAllPreReturns)
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = handlerprogs.flatMap(_.getAllPreProc(knownProcs))
}
case class PreEhlmv(ehlmv: kiv.mvmatch.Ehlmv, loc: Location) extends PreEhl with PreMetaVariable {
  def locations: List[Location] = List(loc)
  def getAllPreExprs: List[PreExpr] = Nil
  /**
   * A metavariable list reports itself as its only metavariable.
   */
  def getAllMetaVars: List[PreMetaVariable] = List(this)
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

/** A case of a match: a pattern and the program for it. */
case class PreMatchCase(matchPat: PrePExpr, prog: PrePExpr, token: StringAndLocation) extends SourceLocation {
  /**
   * Token location first, then the pattern, then the program.
   */
  def locations: List[Location] = token.loc :: matchPat.locations ::: prog.locations
  /**
   * Labels and program tokens come from the program and the case token; the pattern contributes
   * none.
   */
  def labelTokens: List[PreLabelToken] = prog.labelTokens
  def progTokens: List[StringAndLocation] = token :: prog.progTokens
}

/** Assertions of annotated programs. */
abstract class PreAssertion extends SourceLocation {
  def token: StringAndLocation
  def exprs: List[PreExpr]
  def getAllPreExprs: List[PreExpr] = exprs
  /**
   * The keyword token's location comes first, then those of each expression in the order exprs
   * gives.
   */
  def locations: List[Location] = token.loc :: exprs.flatMap(_.locations)
}
case class PreAssertions(assertionlist: List[PreAssertion]) extends SourceLocation {
  def locations: List[Location] = assertionlist.flatMap(_.locations)
}
/**
 * These call assertions carry no expressions, only their keyword token.
 */
case class PreSkipCallassert()(val token: StringAndLocation) extends PreAssertion { def exprs = Nil }
case class PreCallassert()(val token: StringAndLocation) extends PreAssertion { def exprs = Nil }
case class PreApplyContractassert(subst: PreSubstlist, followupAssert: Option[PreAssertion])(val token: StringAndLocation) extends PreAssertion {
  /**
   * The contract terms come first, then the expressions of the optional follow-up assertion, found
   * recursively, e.g. terms [a, b] followed by a cut on f give [a, b, f].
   */
  def exprs = subst.terms ::: followupAssert.toList.flatMap(_.exprs)
}
case class PreInvassert(invariant: PreExpr, exceptions: List[PreExceptionSpecification], wfbound: Option[PreExpr])(val token: StringAndLocation) extends PreAssertion {
  /**
   * Order is invariant, each exception formula, then the optional bound, e.g. invariant I, two
   * specifications e1 and e2 and bound b give [I, e1, e2, b].
   */
  def exprs = invariant :: exceptions.map(_.expr) ::: wfbound.toList
}
case class PreAssumeInvassert(invariant: PreExpr, exceptions: List[PreExceptionSpecification], wfbound: Option[PreExpr])(val token: StringAndLocation) extends PreAssertion {
  def exprs = invariant :: exceptions.map(_.expr) ::: wfbound.toList
}
case class PreWfassert(wfbound: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(wfbound) }
case class PreStructassert(structbound: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(structbound) }
case class PreCutassert(cutfma: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(cutfma) }
case class PreGenCutassert(cutfma: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(cutfma) }
case class PreEstablishassert(cutfma: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(cutfma) }
case class PreAssumeassert(cutfma: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(cutfma) }
case class PreWeakAssumeassert(cutfma: PreExpr)(val token: StringAndLocation) extends PreAssertion { def exprs = List(cutfma) }

/** A list of terms that a contract is applied to. */
case class PreSubstlist(terms: List[PreExpr]) extends SourceLocation {
  def locations: List[Location] = terms.flatMap(_.locations)
}

/** Parts of the program forms that are not parsed: rely-guarantee programs, instances, exceptions and
  * procedure calls chosen among alternatives. */
case class PreGuarantees(guarantees: List[PreExpr]) extends PreCDE {
  def locations: List[Location] = guarantees.flatMap(_.locations)
}
case class PreRenames(renames: List[(PreExpr, PreExpr)]) extends PreCDE {
  /**
   * Each pair adds the locations of its first expression, then those of its second.
   */
  def locations: List[Location] = renames.flatMap(p => p._1.locations ::: p._2.locations)
}
case class PreInst(xov: PreExpr, term: PreExpr) extends SourceLocation {
  def locations: List[Location] = xov.locations ::: term.locations
}
case class PreExprChoice(exprs: List[PreExpr]) extends SourceLocation {
  def locations: List[Location] = exprs.flatMap(_.locations)
}
case class PreEhlChoice(ehls: List[PreEhl]) extends SourceLocation {
  def locations: List[Location] = ehls.flatMap(_.locations)
}
case class PreProcChoice(procs: List[PreProc]) extends SourceLocation {
  def locations: List[Location] = procs.flatMap(_.locations)
}
