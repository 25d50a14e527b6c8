package kiv.parser

import kiv.expr._
import kiv.printer.Prettyprint.lformat
import kiv.util.{Basicfuns, Parsererror}

/** Completes the type inference of a parsed expression and builds the expression: exactly one
  * alternative must remain, which gives every operation, literal and inferred variable its type. */
trait BuildExpr { this: Parse =>

  /** Infers the expression (at the expected type of this parse, if any) and builds it into resexpr. */
  def finishexpr(pe: PreExpr): PreExpr = {
    val (env, substs) = inferPoly match {
      case Some(ty) => inferExprOfType(pe, ty)
      case None => val (env0, substs0, _) = inferExpr(pe); (env0, substs0)
    }
    buildexprs(List(pe), env, substs)
    pe
  }

  /** Infers the expressions, each at its type of expr_types if there are types, and builds them. */
  def finishexprs(pes: List[PreExpr]): List[PreExpr] = {
    val (env, substs) =
      if (expr_types == null) inferFormulasOrExprs(pes)
      else {
        val instsubst = inittysubst.getOrElse(Map())
        var fresh = Map[TyOv, PreType]()
        def pretype(ty: Type): PreType = ty match {
          case tv: TyOv if instsubst.contains(tv) => instsubst(tv).typetopretype
          case tv: TyOv => if (!fresh.contains(tv)) fresh += (tv -> PreSysTyOv.generateNextPreSysTyOv); fresh(tv)
          case TyAp(co, args) => PreTyAp(co.tycotopretyco, args.map(pretype))
        }
        inferExprsExp(Map(), List(Map()), pes, expr_types.map(pretype))
      }
    buildexprs(pes, env, substs)
    pes
  }

  /** Infers the formulas of the sequent together and builds the sequent into resseq. */
  def finishseq(ps: PreSeq): PreSeq = {
    val (env, substs) = inferFormulas(Map(), List(Map()), ps.ant ::: ps.suc)
    buildexprs(ps.ant ::: ps.suc, env, substs)
    ps.resseq = kiv.proof.Seq(ps.ant.map(_.resexpr.asInstanceOf[Expr]), ps.suc.map(_.resexpr.asInstanceOf[Expr]))
    ps
  }

  private def inferFormulasOrExprs(pes: List[PreExpr]): (Environment, List[Substitution]) = {
    val (env, substs, _) = inferExprs(Map(), List(Map()), pes)
    (env, substs)
  }

  /** Builds the expressions under the one remaining alternative of substs. */
  def buildexprs(pes: List[PreExpr], env: Environment, substs: List[Substitution]): Unit = {
    val subst = onesubst(pes, substs)
    pes.foreach(buildexpr(_, env, subst))
  }

  /** The one alternative among substs, or the error: none, or several that build different expressions. */
  def onesubst(pes: List[PrePExpr], substs: List[Substitution]): Substitution = substs.distinct match {
    case Nil => throw Parsererror(List("Type error: no typing of " + pes.map(make_printable).mkString(", ")), pes.flatMap(_.locations).headOption)
    case List(s) => s
    case s :: rest =>
      def stvsof(x: Any): List[(PrePExpr, PreSysTyOv)] = x match {
        case op: PreOp => List((op, op.stv))
        case n: PreNumint => List((n, n.stv))
        case l: Iterable[_] => l.toList.flatMap(stvsof)
        case p: Product => p.productIterator.toList.flatMap(stvsof)
        case _ => Nil
      }
      val stvs = stvsof(pes)
      def tyof(stv: PreSysTyOv, sub: Substitution) = ApplySubstitution.applySubstRecursive(stv, sub).pp_pretype
      stvs.find { case (_, stv) => rest.exists(sub => tyof(stv, sub) != tyof(stv, s)) } match {
        case Some((e, stv)) =>
          throw Parsererror(List(lformat("Ambiguous expression: ~A can have the types ~{~A~^, ~}", make_printable(e), (s :: rest).map(tyof(stv, _)).distinct)), e.location)
        case None => s
      }
  }

  /** The type that the substitution gives prety; fails if it is not fully determined. */
  def completetype(prety: PreType, subst: Substitution): Type = pretypetotype(ApplySubstitution.applySubstComplete(prety, subst))

  private def typeof(prety: PreType, subst: Substitution, what: PrePExpr): Type =
    Basicfuns.orl(completetype(prety, subst),
      throw Parsererror(List(lformat("The type of ~A cannot be inferred (it is ~A).", make_printable(what),
        ApplySubstitution.applySubstRecursive(prety, subst).pp_pretype)), what.location))

  /** Builds the expression of pe and of its parts into their resexpr. */
  def buildexpr(pe: PreExpr, env: Environment, subst: Substitution): Expr = {
    def b(e: PreExpr): Expr = buildexpr(e, env, subst)
    def vars(vl: PreVl): List[Expr] = buildvl(vl, env, subst)
    val res: Expr = pe match {
      case x@PreXov(xov) => if (xov != null) xov else throw Parsererror(List("Illegal variable"), x.location)
      case x: PrePolyXov =>
        if (x.xov != null) x.xov
        else Basicfuns.orl(Xov(x.polyxovsym, completetype(env(x.polyxovsym), subst)),
          throw Parsererror(List("Unknown symbol " + x.polyxovsym.name + " (it is not declared and its type cannot be inferred)."), x.location))
      case op: PreOp => buildop(op, typeof(op.stv, subst, op))
      case PreAp(f, args, _) => Ap(b(f), args.map(b))
      case PreLambda(vl, body) => Lambda(vars(vl), b(body))
      case PreBinder(tok, vl, body) => if (tok.str == "all") All(vars(vl), b(body)) else Ex(vars(vl), b(body))
      case PreConj(f1, f2, _) => Conj(b(f1), b(f2))
      case PreDisj(f1, f2, _) => Disj(b(f1), b(f2))
      case PreImp(f1, f2, _) => Imp(b(f1), b(f2))
      case PreEquiv(f1, f2, _) => Equiv(b(f1), b(f2))
      case PreLast(_) => Last()
      case PreAlways(_, f) => Always(b(f))
      case PreEventually(_, f) => Eventually(b(f))
      case PrimedXov(e) => Prime(b(e))
      case sel: PreTupSel => TupSel(sel.argno, typeof(sel.stv, subst, sel))
      case upd: PreTupUpd => TupUpd(upd.argno, typeof(upd.stv, subst, upd))
      case n: PreNumint => Numint(n.int, typeof(n.stv, subst, n))
      case PreNumstring(s, ty) => Numstring(s, ty)
      case PreNumexpr(ne) => b(ne)
      case mv: PreExprMetaVariable => mv.patexpr_constr
      case mv: PrePolyTermmv =>
        if (mv.termmv != null) mv.termmv
        else kiv.mvmatch.Termmv(mv.polytermmvsym, typeof(env(mv.polytermmvsym), subst, mv))
      case other => buildotherexpr(other, env, subst)
    }
    pe.resexpr = res
    res
  }

  /** The variables of a variable list; a metavariable stands between the variables of its two lists. */
  def buildvl(vl: PreVl, env: Environment, subst: Substitution): List[Expr] = vl match {
    case v: PreVl3 => v.l1.map(buildexpr(_, env, subst)) ::: v.vlmv.vlmv :: v.l2.map(buildexpr(_, env, subst))
    case v: PreVlmv => List(v.vlmv)
    case _ => vl.xovlist.map(buildexpr(_, env, subst))
  }

  /** The operation that the occurrence op of type ty stands for, or the abbreviated expression. */
  def buildop(op: PreOp, ty: Type): Expr = if (op.abbrevs.nonEmpty && op.suboplist.isEmpty) op.abbrevs.find(_.typ == ty).get else {
    val subops = op.suboplist.filter(o => Typematch.matches(o.typ, ty))
    subops.headOption.orElse(op.defoplist.find(_.typ == ty).map(_.op)) match {
      case Some(o: Op) =>
        op.op = o
        if (o.typ == ty) o else InstOp(o, ty)
      case Some(other) => op.op = other; InstOp(other, ty)
      case None => throw Parsererror(List(lformat("Operation ~A has no instance of type ~A.", op.opsym, ty.pp_type)), op.location)
    }
  }

  /** Expressions with programs and metavariables. */
  def buildotherexpr(pe: PreExpr, env: Environment, subst: Substitution): Expr =
    throw Parsererror(List("Cannot build " + make_printable(pe)), pe.location)
}

/** Matching of types: whether a type is an instance of another. */
object Typematch {
  def matches(general: Type, inst: Type): Boolean = matchsubst(general, inst, Map()).isDefined
  def matchsubst(general: Type, inst: Type, sub: Map[TyOv, Type]): Option[Map[TyOv, Type]] = (general, inst) match {
    case (tv: TyOv, _) => sub.get(tv) match {
      case Some(t) => if (t == inst) Some(sub) else None
      case None => Some(sub + (tv -> inst))
    }
    case (TyAp(c1, a1), TyAp(c2, a2)) if c1 == c2 && a1.length == a2.length =>
      a1.zip(a2).foldLeft(Option(sub))((s, p) => s.flatMap(matchsubst(p._1, p._2, _)))
    case _ => None
  }
}
