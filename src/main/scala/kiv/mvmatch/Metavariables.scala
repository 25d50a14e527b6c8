package kiv.mvmatch

import kiv.expr.{Expr, Type}
import kiv.prog.Prog
import kiv.signature.GlobalSig

/** Metavariables of patterns ($name): each stands for a part of the kind its class names. */
trait Metavariable { def mvsym: Symbol }
/** Formula, expression and term metavariables are expressions. */
case class Flmv(mvsym: Symbol) extends Expr with Metavariable { def typ: Type = GlobalSig.bool_type }
case class Exprmv(mvsym: Symbol, typ: Type) extends Expr with Metavariable
case class Termmv(mvsym: Symbol, typ: Type) extends Expr with Metavariable
/** A variable metavariable. */
case class Xmv(mvsym: Symbol, typ: Type) extends Expr with Metavariable
case class Opmv(mvsym: Symbol, typ: Type) extends Expr with Metavariable
/** A program metavariable. */
case class Progmv(mvsym: Symbol) extends Prog with Metavariable
/** Metavariables of variable-declaration lists, variable lists (standing in a binder's variables),
  * assignment lists, exception-handler lists and exception-specification lists: each stands among the
  * elements of the list. */
case class Vdlmv(mvsym: Symbol) extends kiv.prog.Vdecl with Metavariable
case class Vlmv(mvsym: Symbol) extends Expr with Metavariable { def typ: Type = GlobalSig.unit_type }
case class Parasgmv(mvsym: Symbol) extends kiv.prog.Assign with Metavariable
case class Ehlmv(mvsym: Symbol) extends kiv.prog.Handler with Metavariable
case class Eslmv(mvsym: Symbol) extends kiv.prog.ExceptionSpecification with Metavariable
