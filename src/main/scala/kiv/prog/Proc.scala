package kiv.prog

import kiv.expr.Type
import kiv.signature.Sigentry

/** The type of a procedure: the types of its value, var and out parameters and its result type. */
case class ProcType(mvalueparams: List[Type], mvarparams: List[Type], moutparams: List[Type], resulttype: Type) {
  override def toString: String =
    "(" + List(mvalueparams, mvarparams, moutparams).map(_.map(_.pp_type).mkString(", ")).mkString("; ") + ") : " + resulttype.pp_type
}

/** A procedure. */
case class Proc(procsym: Symbol, proctype: ProcType) extends Sigentry {
  def resulttype: Type = proctype.resulttype
  override def toString: String = procsym.name
}
