/*
 * Turns expressions into parser syntax by recursion that passes down the priority of the context.
 * Each case prints its parts at the priorities they need and brackets itself only when its own
 * priority is lower. Connectives use 2 to 6, if-then-else 1, prefix and postfix operators 90 and
 * 95, and infix operators 20 plus their priority. Arguments, tuple components and binder bodies
 * are printed at 0 because their own delimiters already separate them. Programs and exception
 * specifications inside formulas are printed by ProgPrinter.
 */
package kiv.expr

import kiv.prog.ProgPrinter
import kiv.signature.GlobalSig

/** Prints expressions in the syntax the parser reads; infix operators get brackets where their
  * priorities need them. */
object ExprPrinter {
  def pp(e: Expr): String = pp(e, 0)

  private def opOf(e: Expr): Option[Op] = e match {
    case op: Op => Some(op)
    case InstOp(op: Op, _) => Some(op)
    case _ => None
  }
  /**
   * Regular (0), postfix (1), prefix (-1) and method (16) operators all give 0, which means not
   * infix; any other prioint gives its absolute value, so -5 and 5 both give 5.
   */
  private def infixprio(op: Op): Int = if (op.prioint == 0 || op.prioint.abs == 1 || op.prioint == 16) 0 else op.prioint.abs
  /**
   * Equal priorities print bare, which is why one operand of an operator is printed at one higher
   * to force brackets on that side only.
   */
  private def brackets(s: String, inner: Int, outer: Int) = if (inner < outer) "(" + s + ")" else s
  /** Variables with their types (metavariables alone). */
  def vl(vars: List[Expr]): String = vars.map {
    // A function type is bracketed after the colon, so a variable f of type nat -> nat prints as f
    // : (nat -> nat).
    case x: Xov => pp(x, 0) + " : " + (if (x.typ.funtypep) "(" + x.typ.pp_type + ")" else x.typ.pp_type)
    case mv => pp(mv, 0)
  }.mkString(", ")
  private def name(sym: Symbol) = sym.name
  private def excs(ex: List[kiv.prog.ExceptionSpecification]) = if (ex.isEmpty) "" else " exceptions " + ProgPrinter.esl(ex)

  // outer is the priority of the context: 0 top, 1 connective operand, 20 operator argument, 100 atomic
  private def pp(e: Expr, outer: Int): String = e match {
    case Xov(sym, _, _) => name(sym)
    case mv: kiv.mvmatch.Metavariable => name(mv.mvsym)
    case Op(sym, _, _) => name(sym)
    // The instance type is shown with :: only when it differs from the declared type and the
    // declared type has type variables; a monomorphic operation prints as its name alone.
    case InstOp(op: Op, ty) => if (op.typ == ty || op.typ.vars_of_type.isEmpty) name(op.opsym) else "(" + name(op.opsym) + " :: " + ty.pp_type + ")"
    case InstOp(op, _) => pp(op, outer)
    // Only literals of the shared nat value print bare; a literal 3 of any other number type t
    // prints as (3 : t).
    case Numint(n, ty) => if (ty eq GlobalSig.nat_type) n.toString else "(" + n + " : " + ty.pp_type + ")"
    case Numstring(s, ty) =>
      // Backslashes are escaped before quotes; in the other order the backslash added before a
      // quote would be doubled again.
      val lit = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
      if (ty eq GlobalSig.char_type) "(" + lit + " : char)" else lit
    case Ap(fct, args) => ppap(fct, args, outer)
    case Lambda(vars, body) => brackets("lambda " + vl(vars) + ". " + pp(body, 0), 0, outer)
    case All(vars, body) => brackets("all " + vl(vars) + ". " + pp(body, 0), 0, outer)
    case Ex(vars, body) => brackets("ex " + vl(vars) + ". " + pp(body, 0), 0, outer)
    case Equiv(a, b) => brackets(pp(a, 3) + " <-> " + pp(b, 3), 2, outer)
    // The left operand is printed at 4 and the right at 3, so a -> b -> c reads as a -> (b -> c)
    // without brackets, while (a -> b) -> c keeps its brackets.
    case Imp(a, b) => brackets(pp(a, 4) + " -> " + pp(b, 3), 3, outer)
    case Disj(a, b) => brackets(pp(a, 4) + " or " + pp(b, 4), 4, outer)
    case Conj(a, b) => brackets(pp(a, 5) + " and " + pp(b, 5), 5, outer)
    case Last() => "last"
    case Always(f) => brackets("always " + pp(f, 6), 6, outer)
    case Eventually(f) => brackets("eventually " + pp(f, 6), 6, outer)
    // The primed expression is printed as atomic, so anything other than a variable or literal
    // gets brackets before the prime.
    case Prime(x) => pp(x, 100) + "'"
    case Box(p, f, ex) => brackets("[" + ProgPrinter.pp(p) + excs(ex) + "] " + pp(f, 6), 6, outer)
    case Dia(p, f, ex) => brackets("<|" + ProgPrinter.pp(p) + excs(ex) + "|> " + pp(f, 6), 6, outer)
    case RGFma(vars, r, g, i, run, p, f, ex) => brackets("rg [" + ProgPrinter.pp(p) + excs(ex) + "] vars " + vl(vars) + " rely " + pp(r, 0) +
      " guar " + pp(g, 0) + " inv " + pp(i, 0) + run.map(" run " + pp(_, 0)).getOrElse("") + " : " + pp(f, 0), 0, outer)
    case Varprog(vars, p) => "vars " + vl(vars) + " [" + ProgPrinter.pp(p) + "]"
    // The exception operation is printed through its toString, which comes back to pp at priority
    // 0.
    case LastExc(op) => brackets("lastexc" + op.map("(" + _ + ")").getOrElse(""), 6, outer)
    case TupSel(n, _) => "." + n
    case TupUpd(n, _) => "." + n
    // Any other case class prints as its constructor name followed by its fields.
    case other: Product => other.productIterator.mkString(other.productPrefix + "(", ", ", ")")
  }

  private def ppap(fct: Expr, args: List[Expr], outer: Int): String = (fct, args) match {
    case (TupSel(n, _), List(t)) => pp(t, 100) + " ." + n
    case (TupUpd(n, _), List(t, v)) => pp(t, 100) + "[." + n + " := " + pp(v, 0) + "]"
    case _ => opOf(fct) match {
      // A tuple prints as its bracketed components, whatever the context.
      case Some(op) if op.opsym == GlobalSig.tupconstrsym => args.map(pp(_, 0)).mkString("(", ", ", ")")
      case Some(op) if op.opsym == GlobalSig.itesym =>
        brackets("if " + pp(args(0), 0) + " then " + pp(args(1), 0) + " else " + pp(args(2), 0), 1, outer)
      case Some(op) if op.opsym == GlobalSig.modfunsym =>
        // The first argument is the function, the last is the new value, and those between are the
        // positions, giving f[x, y := v].
        pp(args.head, 100) + "[" + args.tail.init.map(pp(_, 0)).mkString(", ") + " := " + pp(args.last, 0) + "]"
      case Some(op) if op.opsym == GlobalSig.notsym => brackets("not " + pp(args.head, 6), 6, outer)
      // A prefix operator binds at 90 and its argument is printed at 95, so a postfix or atomic
      // argument stays bare, while an infix argument (20 plus at most a small priority) is
      // bracketed.
      case Some(op) if op.prioint == -1 && args.length == 1 => brackets(name(op.opsym) + " " + pp(args.head, 95), 90, outer)
      case Some(op) if op.prioint == 1 && args.length == 1 => brackets(pp(args.head, 95) + " " + name(op.opsym), 95, outer)
      case Some(op) if op.prioint == 16 => pp(args.head, 100) + "." + name(op.opsym) + (if (args.tail.isEmpty) "" else args.tail.map(pp(_, 0)).mkString("(", ", ", ")"))
      case Some(op) if infixprio(op) > 0 && args.length == 2 =>
        val p = 20 + infixprio(op)
        // With a positive prioint the right operand gets the higher priority; otherwise the left
        // does. For example, prioint 9 gives p = 29, so in x op (y op z) the right operand is
        // checked against 30, and since 29 < 30 it keeps its brackets, while (x op y) op z prints
        // bare.
        val (lp, rp) = if (op.prioint > 0) (p, p + 1) else (p + 1, p)
        brackets(pp(args(0), lp) + " " + name(op.opsym) + " " + pp(args(1), rp), p, outer)
      // A plain application prints its function as atomic, so a non-atomic function expression is
      // bracketed before its argument list.
      case _ => pp(fct, 100) + args.map(pp(_, 0)).mkString("(", ", ", ")")
    }
  }
}
