/*
 * Prints a signature as declaration sections in a fixed order, one line per section: sorts, type
 * constructors, constants, functions, predicates, variables, flexible variables and procedures.
 * Empty sections are left out, and entries within a section are joined by "; ".
 */
package kiv.signature

import kiv.expr.{Op, Type}

/** Prints signatures in the syntax the parser reads. */
object SigPrinter {
  /**
   * Priority 0 prints no fixity, 1 postfix, -1 prefix and 16 method; any other positive n prints
   * "infix n", and a negative one prints infixr with its magnitude, so -5 gives " infixr 5".
   */
  private def fixity(op: Op): String = op.prioint match {
    case 0 => ""
    case 1 => " postfix"
    case -1 => " prefix"
    case 16 => " method"
    case n => if (n > 0) " infix " + n else " infixr " + (-n)
  }
  /**
   * Function-typed parameters are parenthesized so their arrows stay apart from the separating
   * commas.
   */
  private def params(tys: List[Type]) = tys.map(t => if (t.funtypep) "(" + t.pp_type + ")" else t.pp_type).mkString(", ")
  def pp(sig: Signature): String = {
    val (sorts, tycos) = sig.sorts.partition(_.arity == 0)
    val (consts, funs) = sig.ops.partition(!_.typ.funtypep)
    // The result type is compared by reference with the shared bool_type object, so only
    // operations returning that object count as predicates.
    val (preds, fcts) = funs.partition(op => op.typ.typ eq GlobalSig.bool_type)
    val (flex, rig) = sig.xovs.partition(_.flexiblep)
    def section(kw: String, entries: List[String]) = if (entries.isEmpty) Nil else List(kw + " " + entries.mkString("; ") + ";")
    (section("sorts", sorts.map(_.tycosym.name)) :::
      section("type constructors", tycos.map(t => t.tycosym.name + "(" + t.arity + ")")) :::
      section("constants", consts.map(op => op.opsym.name + " : " + op.typ.pp_type)) :::
      section("functions", fcts.map(op => op.opsym.name + " : " + op.typ.pp_type + fixity(op))) :::
      section("predicates", preds.map(op => op.opsym.name + " : " + params(op.typ.typelist) + fixity(op))) :::
      section("variables", rig.map(x => x.xovsym.name + " : " + x.typ.pp_type)) :::
      section("flexible variables", flex.map(x => x.xovsym.name + " : " + x.typ.pp_type)) :::
      section("procedures", sig.procs.map(p => p.procsym.name + "(" + List(p.proctype.mvalueparams, p.proctype.mvarparams, p.proctype.moutparams).map(params).reverse.dropWhile(_ == "").reverse.mkString("; ") + ")" +
        (if (p.resulttype eq GlobalSig.unit_type) "" else " : " + p.resulttype.pp_type)))).mkString("\n")
  }
}
