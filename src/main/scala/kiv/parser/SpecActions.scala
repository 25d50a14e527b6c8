package kiv.parser

import kiv.expr.{Expr, ExprConstrs, NumOp, Op, TyAp, TyCo, Type, Xov}
import kiv.prog.{ExceptionSpecification, Proc, ProcType}
import kiv.spec.{Constructordef, Datasortdef, Morphism, Sortmap, Sortren, Spec, Symmap}
import kiv.signature.{GlobalSig, Sigentry, Signature}
import kiv.util.{Primitive, Signatureerror}
import kiv.util.ScalaExtensions._

/** Conversion of data sort definitions into signature definitions and data sorts. */
trait PreconstructordefParserActions { this: Parse =>
  /** The sort of d, applied to its type variables. */
  def datasortpretype(d: PreDatasortdef): PreType = PreTyAp(d.datatyco, d.typevarlist)
  private def constructorpretype(d: PreDatasortdef, c: PreConstructorDef): PreType =
    if (c.preselectorlist.isEmpty) datasortpretype(d) else PreFuntype(c.preselectorlist.map(_.pretype), datasortpretype(d))

  def predatasortdef_to_datasortdef(d: PreDatasortdef): Datasortdef = {
    val dty = pretypetotype(datasortpretype(d))
    Datasortdef(dty, d.preconstructordeflist.map { c =>
      val constr: NumOp = c.constructorsym match {
        case s: SymbolAndLocation => makeparsedop(s.sym, pretypetotype(constructorpretype(d, c)))
        case i: IntAndLocation => ExprConstrs.mknumint(i.int, dty)
        case s: StringAndLocation => ExprConstrs.mknumstring(s.str, dty)
      }
      Constructordef(constr, c.preselectorlist.map(preselectortoselector(_, dty)),
        c.constructorprd.map(p => makeparsedop(p._1.asInstanceOf[SymbolAndLocation].sym, Type.mkfuntype(List(dty), GlobalSig.bool_type))), c.comment.str)
    }, d.datatycocomment.str)
  }

  /** The constructors (a number constructor is a constant named by the number) and test predicates of d. */
  def allpredatatycodef_topdefs(d: PreDatasortdef): List[PreSigOp] = d.preconstructordeflist.flatMap { c =>
    val constr = c.constructorsym match {
      case s: SymbolAndLocation => List(s)
      case i: IntAndLocation => List(SymbolAndLocation(Symbol(i.int.toString), i.loc))
      case _: StringAndLocation => Nil
    }
    constr.map(PreSigOp(_, constructorpretype(d, c), 0, None, c.comment)) :::
      c.constructorprd.toList.map(p => PreSigOp(p._1.asInstanceOf[SymbolAndLocation], PreFuntype(List(datasortpretype(d)), GlobalSig.bool_type.typetopretype), p._2, None, c.comment))
  }

  /** The partial and the total selectors of d (with the setters of the .name selectors). */
  def allpredatasortdef_popdefs(d: PreDatasortdef, vars: List[Xov]): (List[PreSigOp], List[PreSigOp]) = {
    val sels = d.preconstructordeflist.flatMap(_.preselectorlist).foldLeft(List[PreSelector]())((l, s) => if (s.memberOf(l)) l else l :+ s)
    Primitive.list_tuple2_mapcan((s: PreSelector) =>
      preselectortopopdef(s, d.preconstructordeflist, pretypetotype(datasortpretype(d)), vars, s.selectorsym.name.startsWith(".")), sels)
  }
}

/** Conversion of parsed specifications and the signature work that it needs. */
trait SpecActions { this: Parse =>
  /** The specification named n (from specs), its signature (with its variables) added to the parser signature. */
  def usespec(n: SymbolAndLocation): SpecAndLocation = {
    val spec = specs.getOrElse(n.sym.name, throw new Signatureerror(List("Unknown specification " + n.sym.name + "."), Some(n.loc)))
    addparsersig(spec.specsignature, false, true)
    SpecAndLocation(spec, n.loc)
  }

  /** The signature whose symbols renamings rename: that of the renamed or generic specification. */
  var renamesig: Signature = Signature.empty_signature
  /** The renamed or generic specification named n. */
  def sourcespec(n: SymbolAndLocation): SpecAndLocation = {
    val s = usespec(n)
    renamesig = s.spec.specsignature
    s
  }

  /** The renaming of the symbol n of renamesig (a sort with its arguments args) to the targets. */
  def presymren(n: SymbolAndLocation, args: List[PreType], targets: List[(TokenAndLocation, List[PreType])], c: StringAndLocation): PreSymren = {
    def err(msg: String) = throw new Signatureerror(List(msg), Some(n.loc))
    def sym(t: TokenAndLocation): SymbolAndLocation = t match {
      case s: SymbolAndLocation => s
      case _ => err("Only an operation can be renamed to a number or string.")
    }
    val entries = renamesig.entries.filter(_.entrysym == n.sym)
    entries.headOption match {
      case None => err("Unknown symbol " + n.sym.name + " renamed.")
      case Some(_: TyCo) => targets match {
        case List((t, targs)) => Presortren(pretypetotype(presort(n, args)), PreTyAp(PreTyCo(sym(t), targs.length), targs), c)
        case _ => err("A sort is renamed to one sort.")
      }
      case Some(op: Op) =>
        if (entries.length > 1) err("Overloaded operation " + n.sym.name + " renamed.")
        val preop = PreOp(n.sym, Nil, List(op), Nil, List(n.loc))
        preop.op = op
        if (targets.length == 1) Preopren(preop, targets.head._1, c)(renamesig.popdomains.exists(_._1 == op))
        else Preextopren(preop, targets.map(t => (t._1, t._1.loc)), c)
      case Some(x: Xov) =>
        val vars = targets.map(t => new PrePolyXov(sym(t._1).sym, null, t._1.loc))
        if (vars.length == 1) Prevarren(PreXov(x)(List(n.loc)), vars.head, c) else Preextvarren(PreXov(x)(List(n.loc)), vars, c)
      case Some(p: Proc) => targets match {
        case List((t, _)) => Preprocren(p, sym(t).sym, t.loc, c)
        case _ => err("A procedure is renamed to one procedure.")
      }
    }
  }

  /** The expression e, type checked. */
  def finishedexpr(e: PreExpr): Expr = finishexpr(e).resexpr.asInstanceOf[Expr]

  /** Installs the data sort n with its type variables, so that the rest of the text can use it. */
  def installdatasort(n: SymbolAndLocation, tyvars: List[PreType]): PreDatasortdef = {
    val d = PreDatasortdef(PreTyCo(n, tyvars.length), tyvars, StringAndLocation("", ZeroLocation), Nil)
    install_datasortdefs(List(d))
    d
  }

  def convertPreSpecToSpec(specName: String, prespec: PreSpec): Spec = prespec match {
    case p: PreGenDataspec =>
      // the entries installed beyond the data sort definitions: selector variables, setters, domains
      val spec = pregendataspec2gendataspec(specName, p)
      spec.copy(specsignature = spec.specsignature.union(csig.csigtosig))
    case p: PreRenamedSpec => makerenamedspec(specName, p.obj, new PreMorphism(p.list), p.speccomment.str)
    case p: PreActualizedSpec => makeactualizedspec(specName, p.genspec.spec, p.actualspecs.map(_.spec), new PreMorphism(p.presymrenlist), p.speccomment.str)
    case p: PreInstantiatedSpec =>
      makeinstantiatedspec(specName, p.genspec.spec, p.genspec.spec.paramspec.toList, p.actualspecs.map(_.spec), p.premapping, p.speccomment.str)
    case p: PreComplexSpec => complexspectospec(specName, p)
  }
  def installPOpDefs(defs: List[PreSigOp]): (List[String], kiv.signature.Csignature) = install_presigdefs(Nil, defs, Nil, Nil)
  def setparserspecsig(spec: Spec, toplevel: Boolean = false, addvars: Boolean = true): Unit = {
    reset_parsersignature()
    addparsersig(spec.specsignature, toplevel, addvars)
  }
  def setparserspeclistsig(specs: List[Spec], toplevel: Boolean): Unit = {
    reset_parsersignature()
    addparserspeclistsig(specs, toplevel, true)
  }
  def install_extpremorphism(sortmaps: List[Sortmap], maps: List[Symmap], premapping: PreMapping, premorphism: PreMorphism,
                             gsig: Signature, psig: Signature, asig: Signature): Unit = installrentargets(premorphism.presymrenlist, sortmaps)
  def install_premorphism(premorphism: PreMorphism): Unit = installrentargets(premorphism.presymrenlist, Nil)
  def premorphismtomorphism(premorphism: PreMorphism): Morphism =
    Morphism(premorphism.presymrenlist.map(presymren_symren(_, rensortmaps(premorphism.presymrenlist, Nil))))
  def addRenamedPOpsToSignature(prens: List[PreSymren], morphism: Morphism, actvars: List[Xov]): Unit = installrentargets(prens, morphismsortmaps(morphism))
  def extendMorphismWithPOps(morphism: Morphism, prens: List[PreSymren]): Morphism =
    Morphism(morphism.symrenlist ::: prens.map(presymren_symren(_, morphismsortmaps(morphism))))

  private def morphismsortmaps(morphism: Morphism): List[Sortmap] = morphism.symrenlist.filterType[Sortren].map(_.sortrentosortmap)
  /** The sort maps with those of the sort renamings among rens. */
  private def rensortmaps(rens: List[PreSymren], sortmaps: List[Sortmap]): List[Sortmap] =
    sortmaps ::: rens.filterType[Presortren].map(presortren_sortren(_).sortrentosortmap)
  /** Adds the symbols that rens rename to (with the types that the sort maps give) to the parser signature,
    * unless it has them; a renamed operation keeps its priority. */
  private def installrentargets(rens: List[PreSymren], sortmaps0: List[Sortmap]): Unit = {
    val sortmaps = rensortmaps(rens, sortmaps0)
    def tys(t: Type) = t.ap_mapping(sortmaps)
    def install(e: Sigentry, same: Sigentry => Boolean): Unit = if (!parser_sig_entries(e.entrysym).exists(same)) parser_sig.add(e, true)
    def op(t: TokenAndLocation, ty: Type, prio: Int): Unit = t match {
      case s: SymbolAndLocation => install(Op(s.sym, ty, prio), { case o: Op => o.typ == ty case _ => false })
      case _ =>
    }
    def xov(x: Xov, v: PrePolyXov, ty: Type): Unit = install(Xov(v.polyxovsym, ty, x.flexiblep), _.isInstanceOf[Xov])
    rens.foreach {
      case r: Presortren => pretypetotype(r.renpretype) match { case TyAp(co, _) => install(co, _ == co) case _ => }
      case r: Preopren => op(r.renopsym, tys(r.preop.op.typ).head, r.preop.op.asInstanceOf[Op].prioint)
      case r: Preextopren => r.renops.zip(tys(r.preop.op.typ)).foreach(t => op(t._1._1, t._2, r.preop.op.asInstanceOf[Op].prioint))
      case r: Prevarren => xov(r.prevari.xov, r.renvar, tys(r.prevari.xov.typ).head)
      case r: Preextvarren => r.renvars.zip(tys(r.prevari.xov.typ)).foreach(v => xov(r.prevari.xov, v._1, v._2))
      case r: Preprocren =>
        val pt = r.proc.proctype
        def ty(l: List[Type]) = l.flatMap(tys)
        install(Proc(r.renprocsym, ProcType(ty(pt.mvalueparams), ty(pt.mvarparams), ty(pt.moutparams), tys(pt.resulttype).head)), _.isInstanceOf[Proc])
    }
  }
}
