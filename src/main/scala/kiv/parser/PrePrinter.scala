/*
 * Turns a pre-expression or pre-program into text for messages with one recursive match. Named
 * forms print as their symbol, literals as their value, and connectives and two-argument infix
 * operations in brackets. Other applications print in call syntax, and any other case class prints
 * as its prefix with its fields.
 */
package kiv.parser

/** Prints pre-expressions and pre-programs for messages. */
object PrePrinter {
  def pp(p: PrePExpr): String = p match {
    case x: PreXov => if (x.xov == null) "?" else x.xov.xovsym.name
    case x: PrePolyXov => x.polyxovsym.name
    case x: PrePolyTermmv => x.polytermmvsym.name
    case op: PreOp => op.opsym.name
    case n: PreNumint => n.int.toString
    case PreNumstring(s, _) => "\"" + s + "\""
    case PreNumexpr(ne) => pp(ne)
    // Only a two-argument application of an infix operation takes this form, e.g. a + b prints as
    // (a + b); any other application falls to call syntax below.
    case PreAp(op: PreOp, List(a1, a2), _) if infix(op) => "(" + pp(a1) + " " + op.opsym.name + " " + pp(a2) + ")"
    case PreAp(f, args, _) => pp(f) + args.map(pp).mkString("(", ", ", ")")
    case PreLambda(vl, e) => "lambda " + vl.xovlist.map(pp).mkString(", ") + ". " + pp(e)
    case PreBinder(tok, vl, e) => tok.str + " " + vl.xovlist.map(pp).mkString(", ") + ". " + pp(e)
    case PreConj(a, b, _) => "(" + pp(a) + " and " + pp(b) + ")"
    case PreDisj(a, b, _) => "(" + pp(a) + " or " + pp(b) + ")"
    case PreImp(a, b, _) => "(" + pp(a) + " -> " + pp(b) + ")"
    case PreEquiv(a, b, _) => "(" + pp(a) + " <-> " + pp(b) + ")"
    case PrimedXov(e) => pp(e) + "'"
    case s: PreTupSel => "." + s.argno
    case PreCall(proc, apl) => proc.proc.procsym.name + List(apl.avalueparams, apl.avarparams, apl.aoutparams).map(_.map(pp).mkString(", ")).mkString("(", "; ", ")")
    case s: PreTupUpd => "." + s.argno
    // Fields that are pre-expressions print recursively; other fields print with String.valueOf,
    // so a null field prints as null.
    case other: Product => other.productPrefix + other.productIterator.map {
      case e: PrePExpr => pp(e)
      case x => String.valueOf(x)
    }.mkString("(", ", ", ")")
    case other => other.getClass.getSimpleName
  }
  /**
   * Infix if any suboperation's priority has absolute value at least 2 and is not exactly 16, e.g.
   * -3 qualifies, while 1 and 16 do not.
   */
  private def infix(op: PreOp): Boolean = op.suboplist.exists(o => o.prioint.abs >= 2 && o.prioint != 16)
}
