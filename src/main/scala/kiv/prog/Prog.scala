package kiv.prog

import kiv.expr.{Expr, Xov}
import kiv.util.KivType

/** Programs. toString prints them in the syntax the parser reads. */
abstract class Prog extends KivType {
  override def toString: String = ProgPrinter.pp(this)
}

case class Skip() extends Prog
case class Abort() extends Prog
/** A value (an expression) where a program stands. */
case class Value(expr: Expr) extends Prog
/** Parallel assignment. */
case class Parasg(asgs: List[Assign]) extends Prog
abstract class Assign
case class Asg(xov: Expr, expr: Expr) extends Assign
/** Assignment of the value that a program (a call) returns. */
case class CallAsg(xov: Expr, prog: Prog) extends Assign
/** Assignment of any value. */
case class Rasg(xov: Expr) extends Assign
/** Assignment of a value for which the predicate pred holds. */
case class Casg(xov: Expr, pred: Expr) extends Assign
case class Comp(prog1: Prog, prog2: Prog) extends Prog
/** Nondeterministic choice. */
case class Or(prog1: Prog, prog2: Prog) extends Prog
/** Interleaving; each program may run when its condition holds. */
case class Ipar(prog1: Prog, label1: Expr, prog2: Prog, label2: Expr) extends Prog
case class If(bxp: Expr, prog1: Prog, prog2: Option[Prog]) extends Prog
case class While(bxp: Expr, prog: Prog) extends Prog
case class Loop(prog: Prog, times: Expr) extends Prog
case class Let(vdl: List[Vdecl], prog: Prog) extends Prog
abstract class Vdecl
case class Vardecl(xov: Xov, term: Expr) extends Vdecl
/** A declaration with any initial value. */
case class Rvardecl(xov: Xov) extends Vdecl
case class Choose(vl: List[Expr], bxp: Expr, prog: Prog, ifnone: Option[Prog]) extends Prog
case class Forall(vl: List[Expr], bxp: Expr, prog: Prog) extends Prog
/** Actual parameters: value, var and out parameters. */
case class Apl(avalueparams: List[Expr], avarparams: List[Expr], aoutparams: List[Expr])
case class Call(proc: Proc, apl: Apl) extends Prog
/** A call whose recursion depth is bounded by bound. */
case class Bcall(proc: Proc, apl: Apl, bound: Expr) extends Prog
case class Atomic(bxp: Expr, prog: Prog) extends Prog
case class Await(bxp: Expr) extends Prog
/** A formula as a program: a test. */
case class Exprprog(fma: Expr) extends Prog
case class Throw(op: Expr) extends Prog
case class TryCatch(prog: Prog, handlers: List[Handler]) extends Prog
abstract class Handler
case class OpHandler(op: Expr, prog: Prog) extends Handler
case class DefaultHandler(prog: Prog) extends Handler
case class Match(matchvar: Expr, cases: List[(Expr, Prog)]) extends Prog
case class Return(expr: Option[Prog]) extends Prog
/** Runs body and assigns the value it returns to xov, if given. */
case class ReturnAsg(xov: Option[Expr], body: Prog) extends Prog
/** The program any number of times. */
case class Pstar(prog: Prog) extends Prog
case class When(guard: Expr, prog: Prog) extends Prog
case class Annotated(label: Option[String], action: Option[Expr], assertions: List[Assertion], prog: Option[Prog]) extends Prog

/** Assertions of annotated programs. */
abstract class Assertion
case class SkipCallassert() extends Assertion
case class Callassert() extends Assertion
case class ApplyContractassert(terms: List[Expr], followup: Option[Assertion]) extends Assertion
case class Invassert(invariant: Expr, exceptions: List[ExceptionSpecification], wfbound: Option[Expr]) extends Assertion
case class AssumeInvassert(invariant: Expr, exceptions: List[ExceptionSpecification], wfbound: Option[Expr]) extends Assertion
case class Wfassert(wfbound: Expr) extends Assertion
case class Structassert(structbound: Expr) extends Assertion
case class Cutassert(fma: Expr) extends Assertion
case class GenCutassert(fma: Expr) extends Assertion
case class Establishassert(fma: Expr) extends Assertion
case class Assumeassert(fma: Expr) extends Assertion
case class WeakAssumeassert(fma: Expr) extends Assertion

/** What holds when an exception is thrown: for the operation op, or for any exception. */
abstract class ExceptionSpecification {
  override def toString: String = ProgPrinter.esl(List(this))
}
case class OpExceptionSpecification(op: Expr, fma: Expr) extends ExceptionSpecification
case class DefaultExceptionSpecification(fma: Expr) extends ExceptionSpecification
