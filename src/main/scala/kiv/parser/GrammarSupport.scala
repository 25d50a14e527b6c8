package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature.GlobalSig
import kiv.util.{Parsererror, Signatureerror}
import kiv.util.ScalaExtensions._

/** What the grammar's actions build from tokens: pre-expressions with their signature entries, types, and
  * the installation of declared signature entries. */
trait GrammarSupport { this: Parse =>

  /** The operation s; an abbreviation offers the types of its expressions. */
  def preop(s: SymbolAndLocation): PreOp = {
    val abbrevs = get_parser_abbreviation(s.sym).getOrElse(Nil)
    PreOp(s.sym, abbrevs, parser_sig_entries(s.sym).filterType[Op], abbrevs.map(e => InstOp(Op(s.sym, e.typ), e.typ)), List(s.loc))
  }
  /** op as it stands at the token t. */
  def locatedop(op: PreOp, t: StringAndLocation): PreOp = op.copy(locations = List(t.loc))
  def preapply(s: SymbolAndLocation, args: List[PreExpr]): PreExpr = PreAp(preop(s), args, Some(s.loc))
  def prevar(s: SymbolAndLocation): PreXov = PreXov(mkparsedxov(s.sym, Some(s.loc)))(List(s.loc))
  /** The undeclared variable s, given with its type t. */
  def prepolyxov(s: SymbolAndLocation, t: PreType): PrePolyXov = new PrePolyXov(s.sym, Xov(s.sym, pretypetotype(t)), s.loc)
  /** The variable s, given with its type t. */
  def prevar(s: SymbolAndLocation, t: PreType): PreExpr = {
    val xov = mkparsedxov(s.sym, Some(s.loc))
    if (xov.typ != pretypetotype(t)) throw Parsererror(List("Variable " + s.sym.name + " has type " + xov.typ), Some(s.loc))
    PreXov(xov)(List(s.loc))
  }

  /** The types a number literal may have: nat, int and the sorts with constants of that name. */
  def numbertypes(n: IntAndLocation): List[Type] =
    List(GlobalSig.nat_type, GlobalSig.int_type) ::: parser_sig_entries(Symbol(n.int.toString)).collect { case op: Op => op.typ }
  def prenumber(n: IntAndLocation): PreNumint = PreNumint(n.int, numbertypes(n))(n.loc)
  def prenumber(n: IntAndLocation, t: PreType): PreNumint = {
    val ty = pretypetotype(t)
    if (!numbertypes(n).contains(ty)) throw Parsererror(List(n.int.toString + " is no number of type " + ty), Some(n.loc))
    PreNumint(n.int, List(ty))(n.loc)
  }
  def prestring(s: StringAndLocation, t: PreType): PreNumstring = {
    val ty = pretypetotype(t)
    if (!(ty eq GlobalSig.string_type) && !(ty eq GlobalSig.char_type) || (ty eq GlobalSig.char_type) && s.str.length != 1)
      throw Parsererror(List("\"" + s.str + "\" is no literal of type " + ty), Some(s.loc))
    PreNumstring(s.str, ty)(s.loc)
  }
  /** The operation f at the given type (an instance of its declared type). */
  def pretypedop(f: SymbolAndLocation, t: PreType): PreOp = {
    val ty = pretypetotype(t)
    val insts = parser_sig_entries(f.sym).filterType[Op].filter(op => Typematch.matches(op.typ, ty)).map(InstOp(_, ty))
    if (insts.isEmpty) throw Parsererror(List("Operation " + f.sym.name + " has no type " + ty), Some(f.loc))
    PreOp(f.sym, Nil, Nil, insts, List(f.loc))
  }

  def preproc(s: SymbolAndLocation): PreProc = PreProc(mkparsedproc(s.sym, Some(s.loc)), s.loc)
  /** The program p with the annotations: a label, an action and assertions. */
  def preannotated(annots: List[Any], p: Option[PreProg]): PreAnnotated =
    PreAnnotated(annots.collectFirst { case l: StringAndLocation => l }, annots.collectFirst { case e: PreExpr => e },
      PreAssertions(annots.collect { case a: PreAssertion => a }), p, Nil)

  /** The kinds of metavariables, in the order in which Parse.mvtype tries them. */
  private val mvkinds: List[(String, Class[_])] = List("formula" -> classOf[Flmv], "expression" -> classOf[Exprmv],
    "term" -> classOf[Termmv], "program" -> classOf[Progmv], "variable" -> classOf[Xmv], "vardecls" -> classOf[Vdlmv],
    "varlist" -> classOf[Vlmv], "assignments" -> classOf[Parasgmv], "operation" -> classOf[Opmv],
    "handlers" -> classOf[Ehlmv], "excspecs" -> classOf[Eslmv])
  /** The kept metavariable m of the first kind it has. */
  private def keptmv(m: SymbolAndLocation): Metavariable =
    mvkinds.flatMap(k => GlobalSig.kept_mv_entries(m.sym).find(k._2.isInstance)).head
  /** The metavariable m where an expression stands. */
  def premv(m: SymbolAndLocation): PreExpr = keptmv(m) match {
    case t: Termmv => new PrePolyTermmv(m.sym, t, m.loc)
    case mv => PreExprMetaVariable(mv.asInstanceOf[Expr], mv)(m.loc)
  }
  def preopmv(m: SymbolAndLocation): PreOpmv = PreOpmv(keptmv(m).asInstanceOf[Opmv], m.loc)
  /** Declares the metavariable m of the kind named k (with its type, where the kind has one) for this and
    * later parses. */
  def installmv(m: SymbolAndLocation, k: SymbolAndLocation, t: Option[PreType]): Unit = {
    val ty = t.map(pretypetotype)
    val typed = List("expression", "term", "variable", "operation").contains(k.sym.name)
    if (!mvkinds.exists(_._1 == k.sym.name)) throw Parsererror(List("Unknown kind of metavariable " + k.sym.name), Some(k.loc))
    if (typed != ty.isDefined) throw Parsererror(List("A " + k.sym.name + " metavariable " + (if (typed) "needs" else "has no") + " type"), Some(k.loc))
    val mv: Metavariable = k.sym.name match {
      case "formula" => Flmv(m.sym)
      case "expression" => Exprmv(m.sym, ty.get)
      case "term" => Termmv(m.sym, ty.get)
      case "program" => Progmv(m.sym)
      case "variable" => Xmv(m.sym, ty.get)
      case "vardecls" => Vdlmv(m.sym)
      case "varlist" => Vlmv(m.sym)
      case "assignments" => Parasgmv(m.sym)
      case "operation" => Opmv(m.sym, ty.get)
      case "handlers" => Ehlmv(m.sym)
      case "excspecs" => Eslmv(m.sym)
    }
    GlobalSig.kept_mvs += (m.sym -> (GlobalSig.kept_mv_entries(m.sym) :+ mv))
  }

  /** The sort or type constructor s applied to args. */
  def presort(s: SymbolAndLocation, args: List[PreType]): PreType = {
    convertname(s)
    if (!parsersortsymp(PreTyCo(s.sym, args.length)))
      throw new Signatureerror(List("Unknown " + (if (args.isEmpty) "sort " else "type constructor ") + s.sym.name +
        (if (args.isEmpty) "" else " with " + args.length + " arguments")), Some(s.loc))
    PreTyAp(PreTyCo(s, args.length), args)
  }

  def infixprio(n: IntAndLocation, sign: Int): Int =
    if (n.int < 2 || n.int > 15) throw Parsererror(List("Infix priorities are 2 to 15"), Some(n.loc)) else sign * n.int.toInt

  /** Installs the entries of sig; gives sig. */
  private def installed(sig: PreSignature, loc: Location): PreSignature = {
    val errs = install_presigdefs(sig.tycodeflist, sig.opdeflist, sig.procdeflist, sig.vardeflist)._1
    if (errs.nonEmpty) throw new Signatureerror(errs, Some(loc))
    sig
  }

  /** In conversion mode, records where a type constructor name starting with "." stands; the last place
    * comes first, so that parseConvert's replacements leave the places before intact. */
  def convertname(s: SymbolAndLocation): Unit = if (convert2627 && s.sym.name.startsWith(".")) postfixlocs = (s.loc :: postfixlocs).sortBy(-_.position)
  def installsorts(sorts: List[(SymbolAndLocation, Int)], c: StringAndLocation): PreSignature = {
    sorts.foreach(s => convertname(s._1))
    installed(PreSignature(sorts.map(s => PreSigTyCo(s._1, s._2, c)), Nil, Nil, Nil), sorts.head._1.loc)
  }
  def installops(names: List[SymbolAndLocation], t: PreType, prio: Int, c: StringAndLocation): PreSignature = {
    val ty = pretypetotype(t)
    val args = if (ty.funtypep) ty.typelist.length else 0
    val ok = prio match {
      case 0 => true
      case 1 | -1 => args == 1
      case 16 => args >= 1
      case _ => args == 2
    }
    if (!ok) throw Parsererror(List("The fixity does not fit the type " + ty), Some(names.head.loc))
    installed(PreSignature(Nil, names.map(PreSigOp(_, t, prio, None, c)), Nil, Nil), names.head.loc)
  }
  def installvars(names: List[SymbolAndLocation], t: PreType, flexiblep: Boolean, c: StringAndLocation): PreSignature =
    installed(PreSignature(Nil, Nil, names.map(PreSigVar(_, pretypetotype(t), t, flexiblep, c)), Nil), names.head.loc)
  def installproc(name: SymbolAndLocation, params: List[List[PreType]], res: PreType, c: StringAndLocation): PreSignature = {
    if (params.length > 3) throw Parsererror(List("A procedure has value, var and out parameters"), Some(name.loc))
    val List(vals, vars, outs) = params.padTo(3, Nil)
    installed(PreSignature(Nil, Nil, Nil, List(PreSigProc(name, PreProcType(vals, vars, outs, res), true, c))), name.loc)
  }
}
