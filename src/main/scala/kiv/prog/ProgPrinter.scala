/*
 * Turns programs, with their assignments, declarations, handlers, assertions and exception
 * specifications, into text in the parser's syntax. One recursive match handles each construct.
 * Expressions print through their own toString, and variable lists go through ExprPrinter.
 * Catch-all cases print pattern metavariables by name. Braces are added only where a nested
 * sequence or choice would otherwise read differently.
 */
package kiv.prog

import kiv.expr.Expr

/** Prints programs in the syntax the parser reads. */
object ProgPrinter {
  private def vl(vars: List[Expr]) = kiv.expr.ExprPrinter.vl(vars)
  /**
   * Every catch-all case in esl, pp, the assignments, declarations and handlers ends here, so the
   * cast to Metavariable assumes any other value is one; anything else throws ClassCastException.
   */
  private def mv(m: Any) = m.asInstanceOf[kiv.mvmatch.Metavariable].mvsym.name
  private def e(x: Expr) = x.toString
  /** The program as a statement (a sequence or choice is in braces). */
  private def stmt(p: Prog) = p match { case _: Comp | _: Or => "{ " + pp(p) + " }" case _ => pp(p) }
  def esl(l: List[ExceptionSpecification]): String = l.map {
    case OpExceptionSpecification(op, fma) => e(op) + " : " + e(fma)
    case DefaultExceptionSpecification(fma) => "default : " + e(fma)
    case m => mv(m)
  }.mkString(", ")
  /**
   * Only trailing empty groups are dropped, so value (x) with out (y) prints "x; ; y" while value
   * (x) alone prints "x".
   */
  private def apl(a: Apl) = List(a.avalueparams, a.avarparams, a.aoutparams).map(_.map(e).mkString(", ")).reverse.dropWhile(_ == "").reverse.mkString("; ")
  private def assertion(a: Assertion): String = a match {
    case SkipCallassert() => "skipcall"
    case Callassert() => "call"
    case ApplyContractassert(ts, f) => "contract(" + ts.map(e).mkString(", ") + ")" + f.map(" then " + assertion(_)).getOrElse("")
    case Invassert(i, ex, wf) => "invariant " + e(i) + (if (ex.isEmpty) "" else " exceptions " + esl(ex)) + wf.map(" decreasing " + e(_)).getOrElse("")
    // This reuses the invariant printing, so only the "assume " prefix differs.
    case AssumeInvassert(i, ex, wf) => "assume " + assertion(Invassert(i, ex, wf))
    case Wfassert(t) => "decreasing " + e(t)
    case Structassert(t) => "structural " + e(t)
    case Cutassert(f) => "cut " + e(f)
    case GenCutassert(f) => "gencut " + e(f)
    case Establishassert(f) => "establish " + e(f)
    case Assumeassert(f) => "assume " + e(f)
    case WeakAssumeassert(f) => "weakassume " + e(f)
  }
  def pp(p: Prog): String = p match {
    case m: kiv.mvmatch.Progmv => mv(m)
    case Skip() => "skip"
    case Abort() => "abort"
    case Value(x) => e(x)
    case Parasg(asgs) => asgs.map {
      case Asg(x, v) => e(x) + " := " + e(v)
      case CallAsg(x, c) => e(x) + " := " + pp(c)
      case Rasg(x) => e(x) + " := ?"
      case Casg(x, pred) => e(x) + " :| " + e(pred)
      case m => mv(m)
    }.mkString(", ")
    // A left Comp prints flat and a right one is braced, so Comp(Comp(a, b), c) gives "a; b; c"
    // but Comp(a, Comp(b, c)) gives "a; { b; c }"; an Or on either side is braced.
    case Comp(p1, p2) => (p1 match { case _: Or => stmt(p1) case _ => pp(p1) }) + "; " + stmt(p2)
    // Only a right-nested Or is braced: Or(Or(a, b), c) prints "a orelse b orelse c", and Or(a,
    // Or(b, c)) prints "a orelse { b orelse c }".
    case Or(p1, p2) => pp(p1) + " orelse " + (p2 match { case _: Or => stmt(p2) case _ => pp(p2) })
    case Ipar(p1, l1, p2, l2) => "interleave " + e(l1) + " : " + pp(p1) + " || " + e(l2) + " : " + pp(p2) + " end"
    case If(b, p1, None) => "if " + e(b) + " then " + pp(p1) + " fi"
    case If(b, p1, Some(p2)) => "if " + e(b) + " then " + pp(p1) + " else " + pp(p2) + " fi"
    case While(b, body) => "while " + e(b) + " do " + pp(body) + " od"
    case Loop(body, n) => "loop " + e(n) + " times do " + pp(body) + " od"
    case Let(vdl, body) => "let " + vdl.map {
      case Vardecl(x, t) => vl(List(x)) + " = " + e(t)
      case Rvardecl(x) => vl(List(x)) + " = ?"
      case m => mv(m)
    }.mkString(", ") + " in " + stmt(body)
    case Choose(vars, b, body, ifnone) => "choose " + vl(vars) + " with " + e(b) + " in " + pp(body) + ifnone.map(" ifnone " + pp(_)).getOrElse("") + " end"
    case Forall(vars, b, body) => "forall " + vl(vars) + " with " + e(b) + " do " + pp(body) + " od"
    case Call(proc, a) => proc.procsym.name + "(" + apl(a) + ")"
    case Bcall(proc, a, n) => proc.procsym.name + "[" + e(n) + "](" + apl(a) + ")"
    case Atomic(b, body) => "atomic " + e(b) + " do " + pp(body) + " od"
    case Await(b) => "await " + e(b)
    case Exprprog(f) => "test " + e(f)
    case Throw(op) => "throw " + e(op)
    case TryCatch(body, hs) => "try " + pp(body) + " catch " + hs.map {
      case OpHandler(op, h) => e(op) + " : " + pp(h)
      case DefaultHandler(h) => "default : " + pp(h)
      case m => mv(m)
    }.mkString(" | ") + " end"
    case Match(x, cases) => "match " + e(x) + " with " + cases.map(c => e(c._1) + " => " + pp(c._2)).mkString(" | ") + " end"
    case Return(None) => "return"
    case Return(Some(v)) => "return " + pp(v)
    case ReturnAsg(x, body) => "run { " + pp(body) + " }" + x.map(" into " + e(_)).getOrElse("")
    case Pstar(body) => "{ " + pp(body) + " }*"
    case When(b, body) => "when " + e(b) + " do " + pp(body) + " od"
    // The label, action and assertions go inside "@[...]" in that order, joined by "; "; without a
    // body nothing follows the bracket.
    case Annotated(label, action, as, body) => "@[" + (label.map("label " + _).toList ::: action.map("action " + e(_)).toList ::: as.map(assertion)).mkString("; ") + "]" + body.map(" " + stmt(_)).getOrElse("")
    // Any other case class prints as its name and fields, for example Foo(a, b).
    case other: Product => other.productPrefix + other.productIterator.mkString("(", ", ", ")")
  }
}
