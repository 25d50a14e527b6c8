package kiv.module

import kiv.expr.Expr
import kiv.prog.Proc
import kiv.spec.{Declaration, Mapping, Spec}

/** What an operation or variable is mapped to: an expression or a procedure. */
abstract class ExprOrProc
case class Isexpr(expr: Expr) extends ExprOrProc { override def toString: String = expr.toString }
case class Isproc(proc: Proc) extends ExprOrProc { override def toString: String = proc.toString }

/** A module: it implements the export specification by procedures over the import specification. */
case class Module(modulename: String, exportspec: Spec, importspec: Spec, mapping: Mapping, procs: List[Proc],
                  decls: List[Declaration], comment: String)
