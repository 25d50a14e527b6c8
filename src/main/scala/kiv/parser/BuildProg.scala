package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.util.Parsererror

/** Completes the type inference of a parsed program and builds the program. */
trait BuildProg { this: Parse =>

  /** Infers the program (calls of the procedures precalls are checked against their types) and builds it. */
  def finishprog(pp: PreProg, precalls: Map[Symbol, Either[PreType, ProcType]] = Map()): Prog = {
    val (env, substs, _) = inferPExpr(Map(), List(Map()), pp, precalls)
    precallsOfBuild = precalls
    buildprog(pp, env, onesubst(List(pp), substs))
  }

  def makeExceptionSpecification(env: Environment, substs: List[Substitution], pre: List[PreExceptionSpecification]): List[ExceptionSpecification] =
    buildesl(pre, env, onesubst(pre.flatMap(_.getAllPreExprs), substs))

  def buildesl(pre: List[PreExceptionSpecification], env: Environment, subst: Substitution): List[ExceptionSpecification] = pre.map {
    case PreOpExceptionSpecification(op: PreOp, fma) => OpExceptionSpecification(buildexpr(op, env, subst), buildexpr(fma, env, subst))
    case spec => DefaultExceptionSpecification(buildexpr(spec.expr, env, subst))
  }

  /** The expressions with programs. */
  override def buildotherexpr(pe: PreExpr, env: Environment, subst: Substitution): Expr = {
    def b(e: PreExpr) = buildexpr(e, env, subst)
    def esl(l: PreEsl) = l match { case PreEsl1(specs) => buildesl(specs, env, subst) case _ => Nil }
    pe match {
      case w@PreWPFma(p, f, l) =>
        if (w.bracket.str == "[") Box(buildprog(p, env, subst), b(f), esl(l)) else Dia(buildprog(p, env, subst), b(f), esl(l))
      case PreRGFma(vl, r, g, i, run, p, f, l) =>
        RGFma(vl.xovlist.map(b(_).asInstanceOf[Xov]), b(r), b(g), b(i), run.map(b), buildprog(p, env, subst), b(f), esl(l))
      case PreVarprogexpr(vl, p) => Varprog(vl.xovlist.map(b(_).asInstanceOf[Xov]), buildprog(p, env, subst))
      case PreLastExc(op) => LastExc(op.collect { case o: PreOp => b(o) })
      case _ => throw Parsererror(List("Cannot build " + make_printable(pe)), pe.location)
    }
  }

  def buildprog(pp: PrePExpr, env: Environment, subst: Substitution): Prog = {
    def e(x: PrePExpr): Expr = x match {
      case pe: PreExpr => buildexpr(pe, env, subst)
      case _ => throw Parsererror(List(make_printable(x) + " is no expression"), x.location)
    }
    def p(x: PrePExpr): Prog = buildprog(x, env, subst)
    def xov(x: PrePExpr): Xov = e(x) match {
      case v: Xov => v
      case other => throw Parsererror(List(other + " is no variable"), x.location)
    }
    def apl(a: PreApl) = Apl(a.avalueparams.map(e), a.avarparams.map(e), a.aoutparams.map(e))
    pp match {
      case x: PreExpr => Value(e(x))
      case _: PreSkip => Skip()
      case _: PreAbort => Abort()
      case PreParasg1(asgs) => Parasg(asgs.map {
        case PreAsg(x, v: PreExpr) => Asg(xov(x), e(v))
        case PreAsg(x, v) => CallAsg(xov(x), p(v))
        case PreRasg(x) => Rasg(xov(x))
        case PreCasg(x, pred) => Casg(xov(x), e(pred))
      })
      case PreSequentialcomposition(p1, p2, _) => Comp(p(p1), p(p2))
      case PreInternalchoice(p1, p2, _, _) => Or(p(p1), p(p2))
      case PreInterleave(p1, l1, p2, l2, _) => Ipar(p(p1), e(l1), p(p2), e(l2))
      case i: PreAnyIf => If(e(i.bxp), p(i.prog1), i.prog2.map(p))
      case w: PreAnyWhile => While(e(w.bxp), p(w.prog))
      case PreLoop(body, n, _, _, _, _) => Loop(p(body), e(n))
      case l: PreAnyLet => Let(l.patvdl.vdecls.map {
        case PreVardecl(x, t) => Vardecl(xov(x), e(t))
        case PreRvardecl(x) => Rvardecl(xov(x))
      }, p(l.prog))
      case c: PreAnyChoose => Choose(c.patchoosevl.xovlist.map(xov), e(c.bxp), p(c.prog), c.prog2.map(p))
      case PreForall(_, vl, _, bxp, _, body, _) => Forall(vl.xovlist.map(xov), e(bxp), p(body))
      case PreCall(proc, a) => Call(proc.proc, apl(a))
      case PreBcall(proc, a, n) => Bcall(proc.proc, apl(a), e(n))
      case PrePrecall(sym, a) =>
        val built = apl(a)
        val proctype = precallsOfBuild.get(sym.sym) match {
          case Some(Right(pt)) => pt
          case Some(Left(res)) => ProcType(built.avalueparams.map(_.typ), built.avarparams.map(_.typ), built.aoutparams.map(_.typ), completetype(res, subst))
          case None => ProcType(built.avalueparams.map(_.typ), built.avarparams.map(_.typ), built.aoutparams.map(_.typ), kiv.signature.GlobalSig.unit_type)
        }
        Call(Proc(sym.sym, proctype), built)
      case PreAtomic(b, body, _, _, _) => Atomic(e(b), p(body))
      case PreAwait(b, _, _) => Await(e(b))
      case PreExprprog(f, _, _) => Exprprog(e(f))
      case PreThrow(op, _, _) => Throw(op match { case o: PreOp => e(o) case _ => throw Parsererror(List("Illegal exception"), op.location) })
      case PreTryCatch(body, ehl, _, _, _) => TryCatch(p(body), ehl match {
        case PreEhl1(hs) => hs.map {
          case PreOpHandler(op: PreOp, h) => OpHandler(e(op), p(h))
          case h => DefaultHandler(p(h.prog))
        }
        case _ => Nil
      })
      case PreMatchProg(x, cases, _) => Match(e(x), cases.map(c => (e(c.matchPat), p(c.prog))))
      case PreReturnProg(_, _, v, _) => Return(v.map(p))
      case PreReturnAsg(x, body) => ReturnAsg(x.map(e), p(body))
      case PrePstar(body) => Pstar(p(body))
      case PreWhen(guard, body) =>
        val (_, substs) = inferFormula(env, List(subst), guard)
        When(buildexpr(guard, env, onesubst(List(guard), substs)), p(body))
      case a: PreAnnotated => Annotated(a.optlabel.map(_.str), a.optaction.map(e), a.assertions.assertionlist.map(buildassertion(_, env, subst)), a.optProg.map(p))
      case other => buildotherprog(other, env, subst)
    }
  }

  /** The procedures known to the program being built, with their types. */
  var precallsOfBuild: Map[Symbol, Either[PreType, ProcType]] = Map()

  /** Programs with metavariables. */
  def buildotherprog(pp: PrePExpr, env: Environment, subst: Substitution): Prog =
    throw Parsererror(List("Cannot build " + make_printable(pp)), pp.location)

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
