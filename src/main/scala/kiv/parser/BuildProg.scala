/*
 * Turns parsed programs, and formulas that contain programs, into program and expression values
 * once type inference has run. finishprog infers the whole program, stores the given procedure
 * table and builds under the single alternative that onesubst selects. buildprog, buildotherexpr,
 * buildesl and buildassertion call each other and buildexpr, all with the same environment and
 * substitution. Calls of procedures not yet declared are typed from precallsOfBuild, so that table
 * must be set before buildprog reaches them. Because buildotherexpr is overridden here, the
 * expression builder reaches box, diamond, rely-guarantee and vars formulas through this trait.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.util.Parsererror

/** Completes the type inference of a parsed program and builds the program. */
trait BuildProg { this: Parse =>

  /** Infers the program (calls of the procedures precalls are checked against their types) and builds it. */
  def finishprog(pp: PreProg, precalls: Map[Symbol, Either[PreType, ProcType]] = Map()): Prog = {
    // Only the environment and the surviving type alternatives are needed; the third result of
    // inference is dropped.
    val (env, substs, _) = inferPExpr(Map(), List(Map()), pp, precalls)
    // This must be set before buildprog, because the PrePrecall case reads it; the table stays in
    // place until the next call of finishprog replaces it.
    precallsOfBuild = precalls
    // onesubst fails when no typing is left, or when several remain that would give some operation
    // or literal different types.
    buildprog(pp, env, onesubst(List(pp), substs))
  }

  def makeExceptionSpecification(env: Environment, substs: List[Substitution], pre: List[PreExceptionSpecification]): List[ExceptionSpecification] =
    // Passing every expression of the specifications to onesubst lets a type error name them and
    // point to their location.
    buildesl(pre, env, onesubst(pre.flatMap(_.getAllPreExprs), substs))

  /** The operation or operation metavariable. */
  def buildop(op: PreOpOrOpmv, env: Environment, subst: Substitution): Expr = op match {
    // A PreOp goes through buildexpr, so its type is completed from subst and its resexpr is set.
    // An operation metavariable already carries its value.
    case o: PreOp => buildexpr(o, env, subst)
    case m: PreOpmv => m.opmv
  }

  def buildesl(pre: List[PreExceptionSpecification], env: Environment, subst: Substitution): List[ExceptionSpecification] = pre.map {
    case PreOpExceptionSpecification(op, fma) => OpExceptionSpecification(buildop(op, env, subst), buildexpr(fma, env, subst))
    // Any specification that is not tied to an operation becomes the default specification for its
    // expression.
    case spec => DefaultExceptionSpecification(buildexpr(spec.expr, env, subst))
  }

  /** The expressions with programs. */
  override def buildotherexpr(pe: PreExpr, env: Environment, subst: Substitution): Expr = {
    def b(e: PreExpr) = buildexpr(e, env, subst)
    // A specification-list metavariable stands for the whole list.
    def esl(l: PreEsl) = l match { case PreEsl1(specs) => buildesl(specs, env, subst) case m: PreEslmv => List(m.eslmv) }
    pe match {
      case w@PreWPFma(p, f, l) =>
        // The bracket token decides the kind: [ gives a box formula, and any other bracket gives a
        // diamond.
        if (w.bracket.str == "[") Box(buildprog(p, env, subst), b(f), esl(l)) else Dia(buildprog(p, env, subst), b(f), esl(l))
      case PreRGFma(vl, r, g, i, run, p, f, l) =>
        RGFma(buildvl(vl, env, subst), b(r), b(g), b(i), run.map(b), buildprog(p, env, subst), b(f), esl(l))
      case PreVarprogexpr(vl, p) => Varprog(buildvl(vl, env, subst), buildprog(p, env, subst))
      case PreLastExc(op) => LastExc(op.map(buildop(_, env, subst)))
      case _ => throw Parsererror(List("Cannot build " + make_printable(pe)), pe.location)
    }
  }

  def buildprog(pp: PrePExpr, env: Environment, subst: Substitution): Prog = {
    def e(x: PrePExpr): Expr = x match {
      case pe: PreExpr => buildexpr(pe, env, subst)
      case _ => throw Parsererror(List(make_printable(x) + " is no expression"), x.location)
    }
    def p(x: PrePExpr): Prog = buildprog(x, env, subst)
    // Assignment targets and declared variables must build to a variable or a variable
    // metavariable; any other expression is reported at its source location.
    def xov(x: PrePExpr): Expr = e(x) match {
      case v@(_: Xov | _: kiv.mvmatch.Xmv) => v
      case other => throw Parsererror(List(other + " is no variable"), x.location)
    }
    def apl(a: PreApl) = Apl(a.avalueparams.map(e), a.avarparams.map(e), a.aoutparams.map(e))
    pp match {
      // A bare expression in program position becomes a value program.
      case x: PreExpr => Value(e(x))
      case _: PreSkip => Skip()
      case _: PreAbort => Abort()
      case PreParasg1(asgs) => Parasg(asgs.map {
        case PreAsg(x, v: PreExpr) => Asg(xov(x), e(v))
        // A right-hand side that is a program rather than an expression makes a CallAsg of that
        // program.
        case PreAsg(x, v) => CallAsg(xov(x), p(v))
        case PreRasg(x) => Rasg(xov(x))
        case PreCasg(x, pred) => Casg(xov(x), e(pred))
      })
      case a@PreParasg3(l1, l2) =>
        // Each half is built as an ordinary assignment list through the PreParasg1 case, and the
        // assignment metavariable is placed between the two halves.
        def asgs(l: List[PreAssign]) = buildprog(PreParasg1(l), env, subst).asInstanceOf[Parasg].asgs
        Parasg(asgs(l1) ::: a.parasgmv.parasgmv :: asgs(l2))
      case m: PreParasgmv => Parasg(List(m.parasgmv))
      case m: PreProgmv => m.progmv
      case PreSequentialcomposition(p1, p2, _) => Comp(p(p1), p(p2))
      case PreInternalchoice(p1, p2, _, _) => Or(p(p1), p(p2))
      case PreInterleave(p1, l1, p2, l2, _) => Ipar(p(p1), e(l1), p(p2), e(l2))
      case i: PreAnyIf => If(e(i.bxp), p(i.prog1), i.prog2.map(p))
      case w: PreAnyWhile => While(e(w.bxp), p(w.prog))
      case PreLoop(body, n, _, _, _, _) => Loop(p(body), e(n))
      case l: PreAnyLet =>
        def vdecls(ds: List[PreVdecl]): List[Vdecl] = ds.map {
          // The cast requires a plain variable here, not a variable metavariable.
          case PreVardecl(x, t) => Vardecl(xov(x).asInstanceOf[Xov], e(t))
          case PreRvardecl(x) => Rvardecl(xov(x).asInstanceOf[Xov])
        }
        Let(l.patvdl match {
          // A declaration-list metavariable is kept between the declarations of its two lists.
          case v: PreVdl3 => vdecls(v.patvdecllist1) ::: v.vdlmv.vdlmv :: vdecls(v.patvdecllist2)
          case v: PreVdlmv => List(v.vdlmv)
          case v => vdecls(v.vdecls)
        }, p(l.prog))
      case c: PreAnyChoose => Choose(buildvl(c.patchoosevl, env, subst), e(c.bxp), p(c.prog), c.prog2.map(p))
      case PreForall(_, vl, _, bxp, _, body, _) => Forall(buildvl(vl, env, subst), e(bxp), p(body))
      case PreCall(proc, a) => Call(proc.proc, apl(a))
      case PreBcall(proc, a, n) => Bcall(proc.proc, apl(a), e(n))
      case PrePrecall(sym, a) =>
        val built = apl(a)
        // A known ProcType is used as it is. An entry with only a result pretype takes its
        // parameter types from the built arguments and completes the result from subst. A
        // procedure with no entry gets its argument types and a unit result. For example, a call
        // with one nat value argument and no entry gets value types List(nat), no var or out
        // types, and result unit.
        val proctype = precallsOfBuild.get(sym.sym) match {
          case Some(Right(pt)) => pt
          case Some(Left(res)) => ProcType(built.avalueparams.map(_.typ), built.avarparams.map(_.typ), built.aoutparams.map(_.typ), completetype(res, subst))
          case None => ProcType(built.avalueparams.map(_.typ), built.avarparams.map(_.typ), built.aoutparams.map(_.typ), kiv.signature.GlobalSig.unit_type)
        }
        Call(Proc(sym.sym, proctype), built)
      case PreAtomic(b, body, _, _, _) => Atomic(e(b), p(body))
      case PreAwait(b, _, _) => Await(e(b))
      case PreExprprog(f, _, _) => Exprprog(e(f))
      case PreThrow(op, _, _) => Throw(buildop(op, env, subst))
      case PreTryCatch(body, ehl, _, _, _) => TryCatch(p(body), ehl match {
        case PreEhl1(hs) => hs.map {
          case PreOpHandler(op, h) => OpHandler(buildop(op, env, subst), p(h))
          case h => DefaultHandler(p(h.prog))
        }
        case m: PreEhlmv => List(m.ehlmv)
      })
      case PreMatchProg(x, cases, _) => Match(e(x), cases.map(c => (e(c.matchPat), p(c.prog))))
      case PreReturnProg(_, _, v, _) => Return(v.map(p))
      case PreReturnAsg(x, body) => ReturnAsg(x.map(e), p(body))
      case PrePstar(body) => Pstar(p(body))
      case PreWhen(guard, body) =>
        // The guard is inferred again, with the current substitution as the only starting
        // alternative, and onesubst must select exactly one result for the guard alone.
        val (_, substs) = inferFormula(env, List(subst), guard)
        When(buildexpr(guard, env, onesubst(List(guard), substs)), p(body))
      case a: PreAnnotated => Annotated(a.optlabel.map(_.str), a.optaction.map(e), a.assertions.assertionlist.map(buildassertion(_, env, subst)), a.optProg.map(p))
      // Any other kind goes to buildotherprog, which as shown reports that the program cannot be
      // built.
      case other => buildotherprog(other, env, subst)
    }
  }

  /** The procedures known to the program being built, with their types. */
  var precallsOfBuild: Map[Symbol, Either[PreType, ProcType]] = Map()

  /** Programs with metavariables. */
  def buildotherprog(pp: PrePExpr, env: Environment, subst: Substitution): Prog =
    throw Parsererror(List("Cannot build " + make_printable(pp)), pp.location)

  /**
   * Assertions are built with the program's environment and substitution, so their expressions
   * share the program's typing; each kind maps to its built counterpart.
   */
  def buildassertion(a: PreAssertion, env: Environment, subst: Substitution): Assertion = {
    def e(x: PreExpr) = buildexpr(x, env, subst)
    def esl(l: List[PreExceptionSpecification]) = buildesl(l, env, subst)
    a match {
      case _: PreSkipCallassert => SkipCallassert()
      case _: PreCallassert => Callassert()
      case PreApplyContractassert(s, f) => ApplyContractassert(s.terms.map(e), f.map(buildassertion(_, env, subst)))
      case PreInvassert(i, ex, wf) => Invassert(e(i), esl(ex), wf.map(e))
      case PreAssumeInvassert(i, ex, wf) => AssumeInvassert(e(i), esl(ex), wf.map(e))
      case PreWfassert(t) => Wfassert(e(t))
      case PreStructassert(t) => Structassert(e(t))
      case PreCutassert(f) => Cutassert(e(f))
      case PreGenCutassert(f) => GenCutassert(e(f))
      case PreEstablishassert(f) => Establishassert(e(f))
      case PreAssumeassert(f) => Assumeassert(e(f))
      case PreWeakAssumeassert(f) => WeakAssumeassert(e(f))
    }
  }
}
