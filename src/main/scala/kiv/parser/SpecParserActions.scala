/*
 * Turns parsed mapping and renaming descriptions into checked mappings and morphisms, and builds
 * instantiated, renamed and actualized specifications from them. Each builder first loads the
 * parser signature. Then it converts the parsed symbols against that signature with
 * presymmaptosymmap, presymren_symren or premorphismtomorphism. It checks the result with
 * CheckInstspec or CheckRenActspec and throws a Typeerror if any message comes back. The parser
 * signature is shared state, so it must be set before any symbol is resolved. The renamed and
 * actualized builders run a second pass for partial operation renamings, after the renamed partial
 * operations have been added to the signature.
 */
package kiv.parser

import kiv.expr.{ExprConstrs, NumOp, Op, Type, Xov}
import kiv.module.{Isexpr, Isproc}
import kiv.printer.Prettyprint.lformat
import kiv.prog.Proc
import kiv.signature.{GlobalSig, Signature}
import kiv.spec.{CheckEnrGenDataspec, CheckInstspec, CheckRenActspec, EnrGenspecConstrs, InstspecConstr}
import kiv.spec.{Mapping, MappingConstrs, MorphismConstrs, Sortmap, Sortren, Spec, Symmap, Symren}
import kiv.util.{Primitive, Signatureerror, Typeerror}
import kiv.util.ScalaExtensions._

/**
 * The self-type gives these actions access to the parser signature helpers and symbol constructors
 * of Parse.
 */
trait SpecParserActions {this: Parse =>

/**
 * Converts a parsed symbol mapping into a symbol mapping,
 * resolving mapped symbols in the current parser signature.
 */
def presymmaptosymmap(psymmap : PreSymmap) : Symmap = psymmap match {
  // A sort mapping must name a sort, possibly with type arguments, that exists in the current
  // parser signature with that many arguments.
  case presortmap : Presortmap =>
    val prepolysort = presortmap.prepolysort
    val maptypelist = presortmap.maptypelist
    val restrexpr = presortmap.restrexpr
    val eqexpr = presortmap.eqexpr
    val mapcomment = presortmap.mapcomment
    // Only a type application supplies a location, so a plain sort gives errors with no location
    // and mkparsedtyco gets ZeroLocation.
    val optsortloc = if (prepolysort.pretyapp) Some(prepolysort.pretyco.pretycoloc) else None
    if (!prepolysort.prepolysortp)
      throw new Signatureerror(List("Type " + prepolysort + " is not a (polymorphic) sort, cannot be not mapped."), optsortloc)
    val pretyco = prepolysort.pretyco
    val pretyovlist = prepolysort.pretypeargs
    val arity = pretyovlist.length
    val sortsym = pretyco.pretycosym
    // A mismatch only prints a warning; the lookup and the built type use the number of arguments
    // actually written, not the declared arity.
    if (arity != pretyco.pretycoarity)
      System.err.println("Warning: different arities in presymmaptosymmap")
    if (parsersortsymp(new PreTyCo(pretyco.pretycosymloc, arity)))
      MappingConstrs.mksortmap(Type.mktyap(mkparsedtyco(sortsym, arity, optsortloc.getOrElse(ZeroLocation)),
                                           pretyovlist.map(pt => pretypetotype(pt))),
                               optsortloc, maptypelist, restrexpr, eqexpr, mapcomment.str)
    else
      throw new Signatureerror(List("sort " + sortsym.name + " is not mapped."), optsortloc)
  // Variable mappings use the parsed variables as they are and do no signature lookup.
  case prevarmap : Prevarmap =>
    val prevar = prevarmap.vari
    val mappedprevars = prevarmap.mapvarlist
    val mapcomment = prevarmap.mapcomment
    MappingConstrs.mkvarmap(prevar.xov, mappedprevars.map(_.xov), mapcomment.str)
  case preopmap : Preopmap =>
    val op = preopmap.op
    val locoriginal = preopmap.locoriginal
    val optpretype = preopmap.optionalpretype
    val mappedexprorprocs = preopmap.mapopvarproclist
    val mapcomment = preopmap.mapcomment
    // Without an explicit type any type is accepted; with one, the operation's type is converted
    // to a pretype and compared structurally.
    val typeok = if (optpretype.isDefined) op.typ.typetopretype.pretype_equals(optpretype.get) else true
    if (typeok)
      MappingConstrs.mkopmap(op, Some(locoriginal), mappedexprorprocs.map(_._1), mapcomment.str)
    else
      throw new Signatureerror(List(lformat("Mapped operation ~A not available with type ~A.", op, optpretype.get.pp_pretype)),
                               Some(locoriginal))
  // The source is still a bare token here, so it is resolved against the parser signature and the
  // result decides which kind of mapping is built.
  case preopvarprocmap : Preopvarprocmap =>
    val opvarproc = preopvarprocmap.opvarproc
    val optionalpretype = preopvarprocmap.optionalpretype
    val mapexprorproclist = preopvarprocmap.mapopvarproclist
    val mapcomment = preopvarprocmap.mapcomment
    opvarproc match {
      // Numbers and string literals are refused as mapping sources.
      case location : IntAndLocation =>
        val theint = location.int
        val loc = location.loc
        throw new Signatureerror(List(lformat("mapping number ~A currently not supported", theint)), Some(loc))
      case location : StringAndLocation =>
        val thestring = location.str
        val loc = location.loc
        throw new Signatureerror(List(lformat("mapping string \\\"~A\\\" currently not supported", thestring)), Some(loc))
      case location : SymbolAndLocation =>
        val thesym = location.sym
        val loc = location.loc
        val entries = parser_sig_entries(thesym)
        // a given type only fits operations and variables
        val opxoventries = if (optionalpretype.isDefined) entries.filter(x => x.isInstanceOf[Op] || x.isInstanceOf[Xov]) else entries
        val okentries = if (optionalpretype.isEmpty) opxoventries
                        else opxoventries.filter(x => x match {
                          case xov : Xov => xov.typ.typetopretype.pretype_equals(optionalpretype.get)
                          case op : Op => op.typ.typetopretype.pretype_equals(optionalpretype.get)
                          case _ => false
                        })
        // The errors are tested from general to specific: the name is unknown; a type was given
        // but no operation or variable has the name; no candidate has the given type; otherwise
        // more than one candidate remains. Example: two operations named f with different types
        // and no type given leave two entries and give "Overloaded symbol".
        if (okentries.length != 1) {
          if (entries.isEmpty)
            throw new Signatureerror(List(lformat("Undefined symbol ~A mapped.", thesym)), Some(loc))
          if (opxoventries.isEmpty)
            throw new Signatureerror(List(lformat("Type given for mapped symbol ~A  that is not a variable or an operation.", thesym)), Some(loc))
          if (okentries.isEmpty)
            throw new Signatureerror(List(lformat("Mapped operation/variable ~A not available with type ~A.", thesym, optionalpretype.get.pp_pretype)),
                                     Some(loc))
          throw new Signatureerror(List(lformat("Overloaded symbol ~A mapped.", thesym)), Some(loc))
        }
        okentries.head match {
          case xov : Xov =>
            // Every target must be an expression that is itself a variable. An empty target list
            // passes this check unchanged.
            val mappedxovs = mapexprorproclist.map { case (exprorproc, locmapped) =>
              exprorproc match {
                case isexpr : Isexpr if isexpr.expr.isInstanceOf[Xov] => isexpr.expr.asInstanceOf[Xov]
                case _ =>
                  throw new Signatureerror(List(lformat("Trying to map variable ~A to non-variable ~A. A variable can only be mapped to a variable list.",
                                                        thesym, exprorproc)), Some(locmapped))
              }
            }
            MappingConstrs.mkvarmap(xov, mappedxovs, mapcomment.str)
          case proc : Proc =>
            // A procedure needs exactly one target, and it must be a procedure. Each wrong shape
            // gets its own message.
            mapexprorproclist match {
              case List((isproc : Isproc, _)) =>
                MappingConstrs.mkprocmap(proc, isproc.proc, mapcomment.str)
              case List((isexpr : Isexpr, locmapped)) =>
                throw new Signatureerror(List(lformat("Trying to map procedure ~A to non-procedure ~A. A procedure can only be mapped to a procedure.",
                                                      thesym, isexpr.expr)), Some(locmapped))
              case Nil =>
                throw new Signatureerror(List(lformat("Trying to map procedure ~A to an empty list. A procedure can only be mapped to a procedure.",
                                                      thesym)), Some(loc))
              case _ =>
                throw new Signatureerror(List(lformat("Trying to map procedure ~A to a list of procedures/expressions. A procedure can only be mapped to a procedure.",
                                                      thesym)), Some(loc))
            }
          case op : Op =>
            MappingConstrs.mkopmap(op, Some(loc), mapexprorproclist.map(_._1), mapcomment.str)
          // Any other kind of entry is reported as undefined.
          case _ =>
            throw new Signatureerror(List(lformat("Undefined symbol ~A mapped.", thesym)), Some(loc))
        }
    }
}

/**
 * Converts a parsed symbol renaming into a symbol renaming; the types of renamed
 * operations are computed with the given sort mappings.
 */
def presymren_symren(presymren : PreSymren, sortmapli : List[Sortmap]) : Symren = presymren match {
  // Sort renamings do not depend on the sort mappings.
  case presortren : Presortren => presortren_sortren(presortren)
  case preopren : Preopren =>
    val preop = preopren.preop
    val renopsymloc = preopren.renopsym
    val rencomment = preopren.rencomment
    val op = preop.op
    val oploc = preop.location
    // Applying the sort mappings to the operation's type gives the list of target types. A plain
    // renaming requires exactly one, which each branch checks.
    val rentypeli = op.typ.ap_mapping(sortmapli)
    val targetnumop : NumOp = renopsymloc match {
      case location : IntAndLocation =>
        val theint = location.int
        if (rentypeli.length != 1)
          throw Typeerror(List("Unexpected typelist for number in preopren-opren.", "Dynamic type error in preopren-opren."), oploc)
        // A number target is allowed for int, or for nat when the value is greater than -1.
        // Example: 5 renamed into nat passes and -3 into nat throws. The types are compared by
        // reference with the global nat and int types.
        if (!((rentypeli.head eq GlobalSig.nat_type) && (-1 : BigInt) < theint || (rentypeli.head eq GlobalSig.int_type)))
          throw Typeerror(List("Unexpected type for number in preopren-opren.", "Dynamic type error in preopren-opren."), oploc)
        ExprConstrs.mknumint(theint, rentypeli.head)
      case location : StringAndLocation =>
        val thestring = location.str
        if (rentypeli.length != 1)
          throw Typeerror(List("Unexpected typelist for string in preopren-opren.", "Dynamic type error in preopren-opren."), oploc)
        // A string target is only allowed for the char or the string type.
        if ((rentypeli.head ne GlobalSig.char_type) && (rentypeli.head ne GlobalSig.string_type))
          throw Typeerror(List("Unexpected type for string in preopren-opren.", "Dynamic type error in preopren-opren."), oploc)
        ExprConstrs.mknumstring(thestring, rentypeli.head)
      case location : SymbolAndLocation =>
        val thesym = location.sym
        if (rentypeli.length != 1)
          throw Typeerror(List("Unexpected typelist in preopren-opren.", "Dynamic type error in preopren-opren."), oploc)
        // A symbol target becomes a new operation with the mapped type.
        makeparsedop(thesym, rentypeli.head)
    }
    MorphismConstrs.mkopren(op, targetnumop, rencomment.str)
  case preprocren : Preprocren =>
    val proc = preprocren.proc
    val renprocsym = preprocren.renprocsym
    val renprocloc = preprocren.locrenamed
    val rencomment = preprocren.rencomment
    MorphismConstrs.mkprocren(proc, mkparsedproc(renprocsym, Some(renprocloc)), rencomment.str)
  case prevarren : Prevarren =>
    val vari = prevarren.prevari.xov
    val renvar = prevarren.renvar
    val rencomment = prevarren.rencomment
    MorphismConstrs.mkvarren(vari, mkparsedxov(renvar.polyxovsym, Some(renvar._loc)), rencomment.str)
  case preextopren : Preextopren =>
    val preop = preextopren.preop
    val renoplist = preextopren.renops
    val rencomment = preextopren.rencomment
    val op = preop.op
    val rentypeli = op.typ.ap_mapping(sortmapli)
    if (rentypeli.length == renoplist.length) {
      // Targets and mapped types are paired in order; the length check above guarantees one target
      // per type. Example: if the mapping yields three types, exactly three targets must be
      // written.
      val rennumops : List[NumOp] = renoplist.zip(rentypeli).map { case ((renopsymloc, _), rentype) =>
        renopsymloc match {
          case location : IntAndLocation =>
            val theint = location.int
            val renoploc = location.loc
            // This uses the same rule as the plain renaming: nat needs a value of at least 0, and
            // int accepts any value.
            if ((rentype eq GlobalSig.nat_type) && (0 : BigInt) <= theint || (rentype eq GlobalSig.int_type))
              ExprConstrs.mknumint(theint, rentype)
            else
              throw Typeerror(List(lformat("Unexpected type for number ~A in preextopren-extopren.", theint),
                                   "Dynamic type error in preopren-opren."), renoploc)
          case location : StringAndLocation =>
            val thestring = location.str
            val renoploc = location.loc
            if ((rentype ne GlobalSig.char_type) && (rentype ne GlobalSig.string_type))
              throw Typeerror(List(lformat("Unexpected type for string ~A in preextopren-extopren", thestring),
                                   "Dynamic type error in preopren-opren."), renoploc)
            ExprConstrs.mknumstring(thestring, rentype)
          case location : SymbolAndLocation =>
            makeparsedop(location.sym, rentype)
        }
      }
      MorphismConstrs.mkextopren(op, rennumops, rencomment.str)
    } else
      throw Typeerror(List(lformat("Unexpected length of typelist in preextopren-extopren for operation ~A.", op),
                           "Dynamic type error in preopren-opren."), preop.location)
  case preextvarren : Preextvarren =>
    val vari = preextvarren.prevari.xov
    val renvarlist = preextvarren.renvars
    val rencomment = preextvarren.rencomment
    // Every target variable is created from its written symbol and carries its own location.
    MorphismConstrs.mkextvarren(vari, renvarlist.map(prepoly => mkparsedxov(prepoly.polyxovsym, Some(prepoly._loc))), rencomment.str)
}

/**
 * Builds the mapping used for instantiation. The sort mappings are resolved in the generic spec's
 * signature, but the renamings are checked and installed against the actual spec's signature.
 */
def premappingtomappingoverspecs(gspec : Spec,pspec : Spec,aspec : Spec,premapping : PreMapping) : Mapping = {
 // This must come before the mappings are converted, because presymmaptosymmap looks sorts and
 // symbols up in the parser signature.
 setparserspecsig(gspec,false,true);
 val maps = premapping.presymmaplist.map(x => presymmaptosymmap(x))
 val presymrenli = premapping.presymrenlist

 // Only the sort mappings are needed to check arities and to compute the types of renamed
 // operations.
 val sortmapli = maps.filterType[Sortmap]
 setparserspecsig(aspec)
 // The arity check returns messages with locations, and any message aborts the instantiation.
 val errmsgslocs = CheckEnrGenDataspec.check_arities(sortmapli,presymrenli)
 if (!errmsgslocs.isEmpty)
    throw new Typeerror(errmsgslocs)

 // The renamings are installed into the parser state before they are converted below.
 install_extpremorphism(sortmapli, maps,
                           premapping,new PreMorphism(presymrenli),
                           gspec.specsignature,
                           pspec.specsignature,
                           aspec.specsignature);

 val sortrenli = presymrenli.filterType[Presortren].map(x => presortren_sortren(x))
 // Sort renamings are appended as sort mappings, so renamed operation types see mapped and renamed
 // sorts together.
 val extsortmapli = sortmapli:::sortrenli.map(x => x.sortrentosortmap)
 val rens =  presymrenli.map(x => presymren_symren(x,extsortmapli))

 Mapping.mkmapping( maps ,
                   rens)}

/**
 *
 * @param specname : String
 * @param gspec : Spec
 * @param paramspeclist : List[Spec]
 * @param actualspeclist : List[Spec]
 * @param premapping : PreMapping
 * @param speccomment : String
 * @return Spec
 */
def makeinstantiatedspec(specname : String, gspec : Spec, paramspeclist : List[Spec], actualspeclist : List[Spec],premapping : PreMapping,speccomment : String) : Spec = {
 // gspec ist generic spec
 // pspec ist union der param specs (oder gspec, falls keine)
 // aspec ist union über actualspeclist
 val pspec = if (paramspeclist.isEmpty) gspec else EnrGenspecConstrs.mkunionspec("",paramspeclist,"",true)
 // A single actual spec is used directly; several are joined into one union. The union flag
 // differs from the one used for the parameter union.
 val aspec = if (actualspeclist.length==1) actualspeclist.head else EnrGenspecConstrs.mkunionspec("",actualspeclist,"",false);
 val mapping = premappingtomappingoverspecs(gspec,pspec,aspec,premapping)
 // The check returns a mapping with its domain extended, together with error messages; only the
 // extended mapping is used to build the spec.
 val (extmap, errmsgs) = CheckInstspec.check_mapping_and_extend_domain(mapping,pspec,gspec,aspec,Some(premapping));
 if (!errmsgs.isEmpty)
    throw new Typeerror(errmsgs)
 InstspecConstr.mkinstantiatedspec(specname,paramspeclist,gspec,actualspeclist,
	   		           extmap,speccomment,Some(premapping));
}

/**
 * Renames the symbols of obj in two passes: first everything except partial operation renamings,
 * then all renamings after the renamed partial operations are known.
 */
def makerenamedspec(specname : String,obj : Spec,premorphism : PreMorphism,speccomment : String) = {
  reset_parsersignature()
  // Sorts that are themselves renamed are removed, and the remaining sorts of obj are registered
  // so that declarations in the renaming can refer to them.
  val soli = premorphism.presymrenlist.filter(x => x.presortrenp).map(x => x.polysort.tyco)
  val soli2 = Primitive.detdifference_eq(obj.specsorts,soli)
  addparsersig(new Signature(soli2,List(),List(),List(),List()),false); //sorts must be known to allow declarations f: s1 -> s2.

  // Partial operation renamings are split off. They are only converted after the first check has
  // produced an extended morphism.
  val (prePOpRens, presymrens) = premorphism.presymrenlist.partition(_.prepartialoprenp)
  val premorphism0 = new PreMorphism(presymrens)
  install_premorphism(premorphism0)

  val morphismNoPOps = premorphismtomorphism(premorphism0)

  val signopops = obj.specsignature.nopartialops_signature
  // The first check uses obj's signature without partial operations, with no earlier renamings and
  // no variables.
  val (extmorph1, errmsgs1) = CheckRenActspec.check_morphism_and_extend_domain(morphismNoPOps, signopops, Nil,Nil,Some(premorphism))
  if (errmsgs1.nonEmpty) throw new Typeerror(errmsgs1)

  // The partial operations are added under their new names, derived from the first extended
  // morphism.
  addRenamedPOpsToSignature(prePOpRens, extmorph1, Nil)

  val morphismWithPOps = extendMorphismWithPOps(morphismNoPOps, prePOpRens)
  // The second check covers the full signature and is given the renamings that the first pass has
  // already extended.
  val (extmorph2, errmsgs2) = CheckRenActspec.check_morphism_and_extend_domain(morphismWithPOps, obj.specsignature, extmorph1.symrenlist, Nil, Some(premorphism));
  if (errmsgs2.nonEmpty) throw new Typeerror(errmsgs2)

  CheckRenActspec.mkrenamedspec(specname, obj, extmorph2, speccomment, Some(premorphism))
}

/**
 * Follows the same two-pass scheme as makerenamedspec, but the signature comes from the actual
 * specs and their variables are passed to every check.
 */
def makeactualizedspec(specname : String,spec : Spec,speclist : List[Spec],premorphism : PreMorphism,speccomment : String) = {
  // The parser signature starts from the union of the actual specs rather than from an empty
  // signature.
  setparserspeclistsig(speclist,false);
  val soli = premorphism.presymrenlist.filter(x => x.presortrenp).map(x => x.polysort.tyco)
  val soli2 = Primitive.detdifference_eq(spec.specsorts,soli)
  addparsersig(new Signature(soli2,List(),List(),List(),List()),false); // sort of actualizesrc known.
  val (prePOpRens, presymrens) = premorphism.presymrenlist.partition(_.prepartialoprenp)
  val premorphism0 = new PreMorphism(presymrens)
  install_premorphism(premorphism0)

  val morphismNoPOps = premorphismtomorphism(premorphism0)

  val signopops = spec.specsignature.nopartialops_signature
  // The variables of all actual specs are collected once and shared by both checks and by the
  // partial operation step.
  val actvars = Primitive.detunionmap_eq((x : Spec) => x.specvars,speclist);

  val (extmorph1, errmsgs1) = CheckRenActspec.check_morphism_and_extend_domain(morphismNoPOps, signopops, Nil, actvars, Some(premorphism))
  if (errmsgs1.nonEmpty) throw new Typeerror(errmsgs1)

  addRenamedPOpsToSignature(prePOpRens, extmorph1, actvars)

  val morphismWithPOps = extendMorphismWithPOps(morphismNoPOps, prePOpRens)
  val (extmorph2, errmsgs2) = CheckRenActspec.check_morphism_and_extend_domain(morphismWithPOps, spec.specsignature, extmorph1.symrenlist, actvars, Some(premorphism))
  if (errmsgs2.nonEmpty) throw new Typeerror(errmsgs2)

  CheckRenActspec.mkactualizedspec(specname, spec, speclist, extmorph2,speccomment, Some(premorphism))
}

/**
 * Converts a parsed sort renaming by turning its target pretype into a type in the current parser
 * signature.
 */
def presortren_sortren(obj : Presortren) : Sortren =
  MorphismConstrs.mksortren(obj.polysort, pretypetotype(obj.renpretype), obj.rencomment.str)
}
