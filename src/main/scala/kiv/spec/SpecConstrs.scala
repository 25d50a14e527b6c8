package kiv.spec

import kiv.expr._
import kiv.module.{Isexpr, Isproc}
import kiv.parser.{PreMapping, PreMorphism, PreSymren, Presortren}
import kiv.proof.Seq
import kiv.prog.{Proc, ProcType}
import kiv.signature.{GlobalSig, Sigentry, Signature}
import kiv.util.Primitive

object DataspecFct {
  def mkselector(selop: Op, comment: String): Selector = Selector(selop, comment)
}

object DataspecConstrs {
  def mkgendataspec(name: String, paramspec: Spec, usedspecs: List[Spec], datasortdefs: List[Datasortdef], vars: List[(Xov, String)],
                    sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec =
    mkdataspec("generic data", name, Some(paramspec), usedspecs, datasortdefs, vars, sizefcts, lessprds, comment)
  def mkbasicdataspec(name: String, usedspecs: List[Spec], datasortdefs: List[Datasortdef], vars: List[(Xov, String)],
                      sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec =
    mkdataspec("data", name, None, usedspecs, datasortdefs, vars, sizefcts, lessprds, comment)

  /** The signature is that of the parameter and used specifications with the sorts, constructors, test
    * predicates and selectors of the data sorts, the size functions, order predicates and variables. */
  private def mkdataspec(kind: String, name: String, paramspec: Option[Spec], usedspecs: List[Spec], datasortdefs: List[Datasortdef],
                         vars: List[(Xov, String)], sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec = {
    val ops = datasortdefs.flatMap(_.constructordefs.flatMap(c => c.constr :: c.testprd.toList ::: c.selectors.map(_.selop))).collect { case op: Op => op }
    val own = new Signature(datasortdefs.map(_.sort.tyco), (ops ::: sizefcts.map(_._1) ::: lessprds.map(_._1)).distinct, vars.map(_._1), Nil, Nil)
    val sig = (paramspec.toList ::: usedspecs).foldRight(own)((s, sig) => s.specsignature.union(sig))
    Spec(name, kind, sig, usedspecs, paramspec, datasortdefs, Nil, Nil, Nil, comment)
  }
}

object EnrGenspecConstrs {
  def mkunionspec(name: String, specs: List[Spec], comment: String, paramp: Boolean): Spec =
    Spec(name, "union", specs.foldLeft(Signature.empty_signature)(_ union _.specsignature), specs, None, Nil, Nil, Nil, Nil, comment)
}

object CheckEnrGenDataspec {
  /** The restriction of a sort map must be a predicate and its equality a relation on the mapped types; a
    * renamed sort keeps its number of arguments. */
  def check_arities(sortmaps: List[Sortmap], symrens: List[PreSymren]): List[String] = {
    def pred(l: List[Type]) = Type.mkfuntype(l, GlobalSig.bool_type)
    sortmaps.flatMap(sm =>
      sm.restrexpr.toList.flatMap(r => Ext.check(r.typ == pred(sm.maptypelist), "The restriction " + r + " of sort " + sm.sort + " is no predicate of type " + pred(sm.maptypelist) + ".")) :::
        sm.eqexpr.toList.flatMap(e => Ext.check(e.typ == pred(sm.maptypelist ::: sm.maptypelist), "The equality " + e + " of sort " + sm.sort + " is no relation of type " + pred(sm.maptypelist ::: sm.maptypelist) + "."))) :::
      symrens.collect { case r: Presortren => r }.flatMap(r =>
        Ext.check(r.renpretype.pretypeargs.length == r.polysort.asInstanceOf[TyAp].typeargs.length, "Sort " + r.polysort + " is renamed to a sort with another number of arguments."))
  }
}

object CheckInstspec {
  /** Each mapped symbol must be a parameter symbol, mapped to expressions (procedures) of the mapped type, each
    * renamed one a symbol of the generic specification outside the parameter; a parameter sort, operation or
    * procedure that is not mapped must be in the actual specification. Extends the mapping by the identity. */
  def check_mapping_and_extend_domain(mapping: Mapping, pspec: Spec, gspec: Spec, aspec: Spec, premapping: Option[PreMapping]): (Mapping, List[String]) = {
    val (psig, asig, gsig) = (pspec.specsignature, aspec.specsignature, gspec.specsignature)
    val tr = new Translation(mapping.symmaps, mapping.symrenlist)
    val maperrs = mapping.symmaps.flatMap { m =>
      val src = Ext.source(m)
      Ext.check(psig.entries.contains(src), src + " is no parameter symbol and cannot be mapped.") ::: (m match {
        case Opmap(op, _, mapped, _) =>
          val tys = mapped.map { case Isexpr(e) => e.typ case Isproc(p) => if (p.proctype.mvalueparams.isEmpty) p.resulttype else Type.mkfuntype(p.proctype.mvalueparams, p.resulttype) }
          Ext.check(tys == op.typ.ap_mapping(tr.sortmaps), "Operation " + op + " of type " + op.typ + " is mapped to " + mapped.mkString(", ") + " of type " + tys.mkString(", ") + ".")
        case Varmap(x, ys, _) => Ext.check(ys.map(_.typ) == x.typ.ap_mapping(tr.sortmaps), "Variable " + x + " is mapped to variables of other types.")
        case Procmap(p, q, _) => Ext.check(q.proctype == tr.proctype(p), "Procedure " + p + " is mapped to " + q + " of another type.")
        case _ => Nil
      })
    }
    val renerrs = mapping.symrenlist.flatMap { r =>
      val src = Ext.source(r)
      Ext.check(gsig.entries.contains(src) && !psig.entries.contains(src), src + " is no symbol of the generic specification outside the parameter.")
    }
    val unmapped = psig.entries.filterNot(e => mapping.symmaps.exists(Ext.source(_) == e))
    val (ids, unmappederrs) = unmapped.map {
      case co: TyCo => (Sortmap(Ext.sorttype(co), None, List(Ext.sorttype(co)), None, None, ""), Ext.check(asig.sorts.contains(co), "Parameter sort " + co.tycosym.name + " is not mapped."))
      case op: Op => (Opmap(op, None, List(Isexpr(tr.expr(op))), ""), Ext.check(asig.ops.contains(tr.expr(op)), "Parameter operation " + op + " is not mapped."))
      case x: Xov => (Varmap(x, List(tr.xov(x)), ""), Nil)
      case p: Proc => (Procmap(p, p, ""), Ext.check(asig.procs.contains(p), "Parameter procedure " + p + " is not mapped."))
    }.unzip
    val extmapping = Mapping(mapping.symmaps ::: ids, mapping.symrenlist ::: Ext.identity(gsig, psig.entries ::: mapping.symrenlist.map(Ext.source), tr))
    (extmapping, maperrs ::: renerrs ::: unmappederrs.flatten)
  }
}

object InstspecConstr {
  def mkinstantiatedspec(name: String, paramspecs: List[Spec], gspec: Spec, actualspecs: List[Spec], mapping: Mapping,
                         comment: String, premapping: Option[PreMapping]): Spec =
    new Translation(mapping.symmaps, mapping.symrenlist).spec(name, "instantiated", gspec, actualspecs, comment)
}

object CheckRenActspec {
  /** Each renamed symbol must be in sig (a sort renamed to a type of its type variables, a variable or procedure
    * to one of the renamed type); extends symrens and the morphism by the identity on the rest of sig. A
    * variable of the actual specifications (actvars) must not get another type. */
  def check_morphism_and_extend_domain(morphism: Morphism, sig: Signature, symrens: List[Symren], actvars: List[Xov],
                                       premorphism: Option[PreMorphism]): (Morphism, List[String]) = {
    val rens = Primitive.detunion(symrens, morphism.symrenlist)
    val tr = new Translation(Nil, rens)
    val errs = morphism.symrenlist.flatMap { r =>
      val src = Ext.source(r)
      Ext.check(sig.entries.contains(src), "The renamed symbol " + src + " is not in the signature.") ::: (r match {
        case Sortren(s, t, _) => Ext.check(t.vars_of_type.toSet == s.vars_of_type.toSet, "Sort " + s + " is renamed to " + t + " with other type variables.")
        case Varren(x, y, _) => Ext.check(y.typ == tr.ty(x.typ), "Variable " + x + " is renamed to " + y + " of type " + y.typ + ".")
        case Procren(p, q, _) => Ext.check(q.proctype == tr.proctype(p), "Procedure " + p + " is renamed to " + q + " of another type.")
        case _ => Nil
      })
    }
    val ext = Ext.identity(sig, rens.map(Ext.source), tr)
    val clashes = ext.collect { case Varren(_, y, _) if actvars.exists(a => a.xovsym == y.xovsym && a.typ != y.typ) =>
      "Variable " + y + " of type " + y.typ + " clashes with a variable of the actual specifications." }
    (Morphism(rens ::: ext), errs ::: clashes)
  }
  def mkrenamedspec(name: String, spec: Spec, morphism: Morphism, comment: String, premorphism: Option[PreMorphism]): Spec =
    new Translation(Nil, morphism.symrenlist).spec(name, "renamed", spec, Nil, comment)
  def mkactualizedspec(name: String, spec: Spec, actualspecs: List[Spec], morphism: Morphism, comment: String, premorphism: Option[PreMorphism]): Spec =
    new Translation(Nil, morphism.symrenlist).spec(name, "actualized", spec, actualspecs, comment)
}

/** Helpers of the checks. */
private object Ext {
  def check(ok: Boolean, msg: => String): List[String] = if (ok) Nil else List(msg)
  /** The sort co applied to type variables. */
  def sorttype(co: TyCo): Type = Type.mktyap(co, (1 to co.arity).toList.map(i => TyOv(Symbol("'a" + i))))
  def source(r: Symren): Sigentry = r match {
    case Sortren(s, _, _) => s.tyco
    case Opren(op: Op, _, _) => op
    case Extopren(op: Op, _, _) => op
    case Varren(x, _, _) => x
    case Extvarren(x, _, _) => x
    case Procren(p, _, _) => p
    case other => throw new IllegalArgumentException("renaming of no symbol: " + other)
  }
  def source(m: Symmap): Sigentry = m match {
    case Sortmap(s, _, _, _, _, _) => s.tyco
    case Opmap(op, _, _, _) => op
    case Varmap(x, _, _) => x
    case Procmap(p, _, _) => p
  }
  /** The renamings of the entries of sig but done to themselves (with the types that tr gives). */
  def identity(sig: Signature, done: List[Sigentry], tr: Translation): List[Symren] = sig.entries.filterNot(done.contains).map {
    case co: TyCo => Sortren(sorttype(co), sorttype(co), "")
    case op: Op => Opren(op, tr.expr(op).asInstanceOf[NumOp], "")
    case x: Xov => Varren(x, tr.xov(x), "")
    case p: Proc => Procren(p, tr.proc(p), "")
  }
}

/** The translation of the parts of a specification by sort maps (and renamings) and maps of operations,
  * variables and procedures to single expressions, variables and procedures; the other symbols keep their
  * names and get the translated types. */
private class Translation(maps: List[Symmap], rens: List[Symren]) {
  val sortmaps: List[Sortmap] = maps.collect { case s: Sortmap => s } ::: rens.collect { case s: Sortren => s.sortrentosortmap }
  private val ops: Map[Expr, Expr] = (maps.collect { case Opmap(op, _, List(Isexpr(e)), _) => (op, e)
    case Opmap(op, _, mapped, _) if mapped.forall(_.isInstanceOf[Isexpr]) => (op, tuple(mapped.map(_.asInstanceOf[Isexpr].expr))) } :::
    rens.collect { case Opren(op, r, _) => (op, r) case Extopren(op, List(r), _) => (op, r) }).toMap
  private val vars: Map[Xov, Xov] = (maps.collect { case Varmap(x, List(y), _) => (x, y) } :::
    rens.collect { case Varren(x, y, _) => (x, y) case Extvarren(x, List(y), _) => (x, y) }).toMap
  private val procs: Map[Proc, Proc] = (maps.collect { case Procmap(p, q, _) => (p, q) } ::: rens.collect { case Procren(p, q, _) => (p, q) }).toMap

  /** A function type keeps its shape: its arguments mapped to several types give several arguments. */
  def ty(t: Type): Type =
    if (t.funtypep) Type.mkfuntype(t.typelist.flatMap(_.ap_mapping(sortmaps)), ty(t.typ)) else Type.mktuptype(t.ap_mapping(sortmaps))
  private def tuple(es: List[Expr]): Expr =
    Ap(InstOp(GlobalSig.mktupconstr(es.length), Type.mkfuntype(es.map(_.typ), Type.mktuptype(es.map(_.typ)))), es)
  def xov(x: Xov): Xov = vars.getOrElse(x, Xov(x.xovsym, ty(x.typ), x.flexiblep))
  def proctype(p: Proc): ProcType = {
    val pt = p.proctype
    ProcType(pt.mvalueparams.flatMap(_.ap_mapping(sortmaps)), pt.mvarparams.flatMap(_.ap_mapping(sortmaps)), pt.moutparams.flatMap(_.ap_mapping(sortmaps)), ty(pt.resulttype))
  }
  def proc(p: Proc): Proc = procs.getOrElse(p, Proc(p.procsym, proctype(p)))
  def expr(e: Expr): Expr = e match {
    case x: Xov => xov(x)
    case op: Op => ops.getOrElse(op, Op(op.opsym, ty(op.typ), op.prioint))
    case InstOp(op, t) => expr(op) match { case n: NumOp => if (n.typ == ty(t)) n else InstOp(n, ty(t)) case other => other }
    case Numint(n, t) => Numint(n, ty(t))
    case Numstring(s, t) => Numstring(s, ty(t))
    case Ap(f, args) => Ap(expr(f), args.map(expr))
    case Lambda(vl, b) => Lambda(vars(vl), expr(b))
    case All(vl, b) => All(vars(vl), expr(b))
    case Ex(vl, b) => Ex(vars(vl), expr(b))
    case Conj(a, b) => Conj(expr(a), expr(b))
    case Disj(a, b) => Disj(expr(a), expr(b))
    case Imp(a, b) => Imp(expr(a), expr(b))
    case Equiv(a, b) => Equiv(expr(a), expr(b))
    case Always(f) => Always(expr(f))
    case Eventually(f) => Eventually(expr(f))
    case Prime(x) => Prime(expr(x))
    case TupSel(n, t) => TupSel(n, ty(t))
    case TupUpd(n, t) => TupUpd(n, ty(t))
    case other => other
  }
  private def vars[A <: Expr](vl: List[A]): List[A] = vl.map(expr(_).asInstanceOf[A])
  private def op(o: Op): List[Op] = expr(o) match { case r: Op => List(r) case _ => Nil }
  /** The translated signature: a sort mapped to a tuple of types and an operation mapped to no operation drop out. */
  def sig(s: Signature): Signature = new Signature(
    s.sorts.flatMap(co => ty(Ext.sorttype(co)) match { case t: TyAp if !t.funtypep && !t.tuptypep => List(t.tyco) case _ => Nil }).distinct,
    s.ops.flatMap(op).distinct, s.xovs.map(xov).distinct, s.procs.map(proc).distinct,
    s.popdomains.flatMap(d => op(d._1).map((_, expr(d._2).asInstanceOf[Lambda]))))
  private def theorem(t: Theorem) = Theorem(t.thname, Seq(t.seq.ant.map(expr), t.seq.suc.map(expr)), t.comment)
  private def datasortdef(d: Datasortdef) = Datasortdef(ty(d.sort), d.constructordefs.map(c =>
    Constructordef(expr(c.constr).asInstanceOf[NumOp], c.selectors.map(sel => Selector(expr(sel.selop).asInstanceOf[Op], sel.comment)),
      c.testprd.map(expr(_).asInstanceOf[Op]), c.comment)), d.comment)
  /** The specification of kind that spec translates to, with the specifications extra. */
  def spec(name: String, kind: String, spec: Spec, extra: List[Spec], comment: String): Spec =
    Spec(name, kind, extra.foldRight(sig(spec.specsignature))(_.specsignature union _), spec :: extra, None,
      spec.datasortdefs.map(datasortdef), spec.axioms.map(theorem), spec.theorems.map(theorem), Nil, comment)
}
