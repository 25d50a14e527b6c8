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
/** Metavariables of variable-declaration lists, variable lists, assignment lists, exception-handler lists
  * and exception-specification lists. */
case class Vdlmv(mvsym: Symbol) extends Metavariable
case class Vlmv(mvsym: Symbol) extends Metavariable
case class Parasgmv(mvsym: Symbol) extends Metavariable
case class Ehlmv(mvsym: Symbol) extends Metavariable
case class Eslmv(mvsym: Symbol) extends Metavariable
