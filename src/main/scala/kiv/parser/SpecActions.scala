package kiv.parser

import kiv.expr.{ExprConstrs, NumOp, Type, Xov}
import kiv.prog.ExceptionSpecification
import kiv.spec.{Constructordef, Datasortdef, Morphism, Sortmap, Spec, Symmap}
import kiv.signature.{GlobalSig, Signature}
import kiv.util.{Primitive, Signatureerror}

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
  }
  def makeExceptionSpecification(env: Environment, substs: List[Substitution], pre: List[PreExceptionSpecification]): List[ExceptionSpecification] =
    throw new UnsupportedOperationException("issue 5")
  def installPOpDefs(defs: List[PreSigOp]): (List[String], kiv.signature.Csignature) = install_presigdefs(Nil, defs, Nil, Nil)
  def setparserspecsig(spec: Spec, toplevel: Boolean = false, addvars: Boolean = true): Unit = throw new UnsupportedOperationException("issue 8")
  def setparserspeclistsig(specs: List[Spec], toplevel: Boolean): Unit = throw new UnsupportedOperationException("issue 8")
  def install_extpremorphism(sortmaps: List[Sortmap], maps: List[Symmap], premapping: PreMapping, premorphism: PreMorphism,
                             gsig: Signature, psig: Signature, asig: Signature): Unit = throw new UnsupportedOperationException("issue 8")
  def install_premorphism(premorphism: PreMorphism): Unit = throw new UnsupportedOperationException("issue 8")
  def premorphismtomorphism(premorphism: PreMorphism): Morphism = throw new UnsupportedOperationException("issue 8")
  def addRenamedPOpsToSignature(prens: List[PreSymren], morphism: Morphism, actvars: List[Xov]): Unit = throw new UnsupportedOperationException("issue 8")
  def extendMorphismWithPOps(morphism: Morphism, prens: List[PreSymren]): Morphism = throw new UnsupportedOperationException("issue 8")
}
