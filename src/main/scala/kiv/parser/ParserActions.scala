package kiv.parser

import kiv.expr._
import kiv.prog.Proc
import kiv.signature._
import kiv.spec.Spec
import kiv.util.{Parsererror, Signatureerror}

/** The token classes of identifiers (sigtype) and metavariables (mvtype) that the lexer asks for. */
trait Isigmvtype {
  def sigtype(str: String): Int
  def mvtype(str: String): Int
}

/** Settings of the token classification. */
object Sigmvtype {
  /** Only top-level variables make names variables. */
  var onlytopvars: Boolean = false
}

/** The actions of the parser: signature installation, type inference and the building of the results. */
trait ParserActions extends InferPreExpr with BuildExpr with BuildProg with GrammarSupport with SpecParserActions with PreselectorParserActions
  with PregendataspecParserActions with SigmvtypeParserActions with SpecActions with ComplexSpecActions { this: Parse =>

  /** The entries this parse has installed, with their comments. */
  var csig: Csignature = Csignature(Nil, Nil, Nil, Nil)

  /** A printable form of a pre-expression or pre-program, for messages. */
  def make_printable(x: Any): String = x match {
    case p: PrePExpr => PrePrinter.pp(p)
    case _ => String.valueOf(x)
  }

  /** Adds the entries of sig to the parser signature (variables only if addvars). */
  def addparsersig(sig: Signature, toplevel: Boolean, addvars: Boolean = false): Unit =
    (sig.sorts ::: sig.ops ::: (if (addvars) sig.xovs else Nil) ::: sig.procs).foreach(parser_sig.add(_, toplevel))

  def pretypetotype(pty: PreType): Type = pty match {
    case PreTyOv(sym) => TyOv(sym)
    case PreTyAp(co, args) => Type.mktyap(TyCo(co.pretycosym, co.pretycoarity), args.map(pretypetotype))
    case _ => throw new Parsererror(List("Type " + pty.pp_pretype + " is not determined."))
  }

  def parsersortsymp(tyco: PreTyCo): Boolean =
    parser_sig_entries(tyco.pretycosym).exists { case TyCo(_, n) => n == tyco.pretycoarity case _ => false }
  def mkparsedtyco(sym: Symbol, arity: Int, loc: Location): TyCo =
    if (parsersortsymp(PreTyCo(sym, arity))) TyCo(sym, arity)
    else throw new Signatureerror(List("Unknown type constructor " + sym.name + " with " + arity + " arguments."), Some(loc))
  /** The operation sym of type ty of the parser signature, or a new one. */
  def makeparsedop(sym: Symbol, ty: Type): Op =
    parser_sig_entries(sym).collectFirst { case op: Op if op.typ == ty => op }.getOrElse(Op(sym, ty))
  def mkparsedproc(sym: Symbol, loc: Option[Location]): Proc =
    parser_sig_entries(sym).collectFirst { case p: Proc => p }.getOrElse(throw new Signatureerror(List("Unknown procedure " + sym.name + "."), loc))
  /** The variable sym: a variable of the parser signature, or one named after such a variable with digits
    * or primes added. */
  def mkparsedxov(sym: Symbol, loc: Option[Location]): Xov =
    (parser_sig_entries(sym) ::: parser_sig_entries(Symbol(kiv.util.StringFct.trim_final_digits(sym.name)))).collectFirst {
      case x: Xov => Xov(sym, x.typ, x.flexiblep)
    }.getOrElse(throw new Signatureerror(List("Unknown variable " + sym.name + "."), loc))

  def vardeftovar(vdef: PreSigVar): Xov = Xov(vdef.symloc.sym, vdef.typ, vdef.flexiblep)
  def opdeftoop(odef: PreSigOp): Op = Op(odef.symloc.sym, pretypetotype(odef.pretype), odef.prioint)
  def proctypeof(pt: PreProcType): kiv.prog.ProcType =
    kiv.prog.ProcType(pt.svalueparams.map(pretypetotype), pt.svarparams.map(pretypetotype), pt.soutparams.map(pretypetotype), pretypetotype(pt.resulttype))

  /** Installs the definitions into the parser signature and the signature of this parse; gives the errors
    * (names declared twice as different kinds) and the signature. */
  def install_presigdefs(tycodefs: List[PreSigTyCo], opdefs: List[PreSigOp], procdefs: List[PreSigProc],
                         vardefs: List[PreSigVar]): (List[String], Csignature) = {
    var errs = List[String]()
    def clash(sym: Symbol, ok: Sigentry => Boolean, what: String): Unit =
      if (parser_sig_entries(sym).exists(e => !ok(e))) errs = errs :+ ("Symbol " + sym.name + " is declared as " + what + " and as something else.")
    tycodefs.foreach { d =>
      val tyco = TyCo(d.symloc.sym, d.arity)
      clash(tyco.tycosym, e => e.isInstanceOf[TyCo] && e == tyco || e.isInstanceOf[Xov], "sort")
      parser_sig.add(tyco, true)
      if (!csig.sortcommentlist.exists(_._1 == tyco)) csig = csig.copy(sortcommentlist = csig.sortcommentlist :+ ((tyco, d.comment.str)))
    }
    opdefs.foreach { d =>
      val op = opdeftoop(d)
      clash(op.opsym, _.isInstanceOf[Op], "operation")
      parser_sig.add(op, true)
      if (!csig.opcommentlist.exists(_._1 == op)) csig = csig.copy(opcommentlist = csig.opcommentlist :+ ((op, d.comment.str)),
        popdomains = csig.popdomains ::: d.domain.toList.map((op, _)))
    }
    procdefs.foreach { d =>
      val proc = Proc(d.symloc.sym, proctypeof(d.preproctype))
      clash(proc.procsym, _ => false, "procedure")
      parser_sig.add(proc, true)
      csig = csig.copy(proccommentlist = csig.proccommentlist :+ ((proc, d.comment.str)))
    }
    vardefs.foreach { d =>
      val xov = vardeftovar(d)
      clash(xov.xovsym, e => e.isInstanceOf[TyCo] || e == xov, "variable")
      parser_sig.add(xov, true)
      if (!csig.varcommentlist.exists(_._1 == xov)) csig = csig.copy(varcommentlist = csig.varcommentlist :+ ((xov, d.comment.str)))
    }
    (errs, csig)
  }
}
