package kiv.expr

import kiv.signature.{GlobalSig, Sigentry}
import kiv.util.KivType

/** Expressions and patterns (expressions that may hold metavariables). */
abstract class ExprorPatExpr extends KivType

/** Expressions (terms and formulas). toString prints them in the syntax the parser reads. */
abstract class Expr extends ExprorPatExpr {
  def typ: Type
  /** True for applications. */
  def app(): Boolean = false
  override def toString: String = ExprPrinter.pp(this)
}

/** A variable; flexible variables may change during the run of a program. */
case class Xov(xovsym: Symbol, typ: Type, flexiblep: Boolean = false) extends Expr with Sigentry

/** Operations and literals. */
abstract class NumOp extends Expr {
  def toInstOp: InstOp = InstOp(this, typ)
}

/** A declared operation; prioint gives its syntax: 0 regular, 1 postfix, -1 prefix, 16 method,
  * any other value an infix operator of that priority (left associative when positive). */
case class Op(opsym: Symbol, typ: Type, prioint: Int = 0) extends NumOp with Sigentry

/** An operation (or literal) at an instance of its type. */
case class InstOp(op: NumOp, typ: Type) extends Expr

/** A number literal of a number type. */
case class Numint(int: BigInt, typ: Type) extends NumOp

/** A string (or character) literal. */
case class Numstring(str: String, typ: Type) extends NumOp

case class Ap(fct: Expr, termlist: List[Expr]) extends Expr {
  def typ: Type = fct.typ.typ
  override def app(): Boolean = true
}

case class Lambda(vl: List[Expr], lambdaexpr: Expr) extends Expr {
  def typ: Type = Type.mkfuntype(vl.map(_.typ), lambdaexpr.typ)
}

/** Formulas. The variable lists of binders hold variables and, in patterns, metavariables. */
abstract class Fma extends Expr { def typ: Type = GlobalSig.bool_type }
case class All(vl: List[Expr], fma: Expr) extends Fma
case class Ex(vl: List[Expr], fma: Expr) extends Fma
case class Conj(fma1: Expr, fma2: Expr) extends Fma
case class Disj(fma1: Expr, fma2: Expr) extends Fma
case class Imp(fma1: Expr, fma2: Expr) extends Fma
case class Equiv(fma1: Expr, fma2: Expr) extends Fma
/** Temporal formulas: the interval ends now; fma holds now and always; fma holds at some time. */
case class Last() extends Fma
case class Always(fma: Expr) extends Fma
case class Eventually(fma: Expr) extends Fma

/** Program formulas: [prog] fma (box: fma holds after every terminating run) and <|prog|> fma (diamond:
  * some run terminates with fma), both with what holds when an exception is thrown. */
case class Box(prog: kiv.prog.Prog, fma: Expr, exceptions: List[kiv.prog.ExceptionSpecification]) extends Fma
case class Dia(prog: kiv.prog.Prog, fma: Expr, exceptions: List[kiv.prog.ExceptionSpecification]) extends Fma
/** Rely-guarantee formula: prog, run with variables vl under rely, guar and inv (and run), establishes fma. */
case class RGFma(vl: List[Expr], rely: Expr, guar: Expr, inv: Expr, run: Option[Expr], prog: kiv.prog.Prog, fma: Expr,
                 exceptions: List[kiv.prog.ExceptionSpecification]) extends Fma
/** prog changes at most the variables vl. */
case class Varprog(vl: List[Expr], prog: kiv.prog.Prog) extends Fma
/** The last step threw an exception (the operation op, if given). */
case class LastExc(op: Option[Expr]) extends Fma

/** The value of a variable in the next state. */
case class Prime(expr: Expr) extends Expr { def typ: Type = expr.typ }

/** Selection of component argno (from 1) of a tuple, and its update; typ is the function type. */
case class TupSel(argno: Int, typ: Type) extends Expr
case class TupUpd(argno: Int, typ: Type) extends Expr
