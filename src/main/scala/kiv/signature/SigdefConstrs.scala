package kiv.signature

import kiv.expr._
import kiv.parser.{PreSigOp, PreType, StringAndLocation, SymbolAndLocation}

object SigdefConstrs {
  /** The definition of a partial operation with its domain. */
  def mkpopdef(symloc: SymbolAndLocation, ty: Type, pretype: PreType, prio: Int, domain: Lambda, comment: StringAndLocation): PreSigOp =
    PreSigOp(symloc, pretype, prio, Some(domain), comment)
  /** The definition of a total operation. */
  def mktopdef(symloc: SymbolAndLocation, ty: Type, pretype: PreType, prio: Int, comment: StringAndLocation): PreSigOp =
    PreSigOp(symloc, pretype, prio, None, comment)
}

object DefNewSig {
  /** For each variable a fresh one of its type that is none of used, forbidden or the current signature's
    * variables. */
  def new_xov_list(vars: List[Xov], used: List[Xov], forbidden: List[Xov], flexiblep: Boolean): List[Xov] =
    vars.foldLeft(List[Xov]())((res, x) =>
      res :+ Variables.get_new_var_for_type(x.typ, x.flexiblep, x :: GlobalSig.current_sig.xovs, used ::: forbidden ::: res, true))
}

/** Installs pre-types into a signature (types are checked when the parser reads them). */
trait InstallSigPreType
/** Installs pre-procedure types into a signature (types are checked when the parser reads them). */
trait InstallSigPreProcType
