package kiv.signature

import kiv.expr._
import kiv.mvmatch.Metavariable

/** The predefined ("kept") part of every signature and the metavariables kept for pattern parsing. */
object GlobalSig {
  val funtycosym: Symbol = Symbol("->")
  val tuptycosym: Symbol = Symbol("tuple")

  private def sort(name: String) = TyAp(TyCo(Symbol(name), 0), Nil)
  val bool_type: Type = sort("bool")
  val nat_type: Type = sort("nat")
  val int_type: Type = sort("int")
  val char_type: Type = sort("char")
  val string_type: Type = sort("string")
  val unit_type: Type = sort("unit")
  val predefined_sorts: List[TyAp] = List(bool_type, nat_type, int_type, char_type, string_type, unit_type).map(_.asInstanceOf[TyAp])

  private val a = TyOv(Symbol("'a"))
  private def tyovs(n: Int) = (1 to n).toList.map(i => TyOv(Symbol("'a" + i)))

  val truesym: Symbol = Symbol("true")
  val true_rop: Op = Op(truesym, bool_type)
  val false_op: Op = Op(Symbol("false"), bool_type)
  val notsym: Symbol = Symbol("not")
  val not_rop: Op = Op(notsym, Type.mkfuntype(List(bool_type), bool_type), -1)
  val eq_op: Op = Op(Symbol("="), Type.mkfuntype(List(a, a), bool_type), 3)
  val itesym: Symbol = Symbol("if-then-else")
  val ite_rop: Op = Op(itesym, Type.mkfuntype(List(bool_type, a, a), a))
  val modfunsym: Symbol = Symbol("modify-function")
  /** f[x1, ..., xn := v]: the function f changed at x1, ..., xn to v. */
  def mkmodfun_rop(n: Int): Op = {
    val funty = Type.mkfuntype(tyovs(n), a)
    Op(modfunsym, Type.mkfuntype((funty :: tyovs(n)) :+ a, funty))
  }
  val tupconstrsym: Symbol = Symbol("tuple")
  def mktupconstr(n: Int): Op = Op(tupconstrsym, Type.mkfuntype(tyovs(n), Type.mktuptype(tyovs(n))))

  /** A boolean variable that every signature may use. */
  val bool_var: Xov = Xov(Symbol("boolvar"), bool_type)

  /** The entries every parser signature starts with. */
  val kept_entries: List[Sigentry] = predefined_sorts.map(_.tyco) ::: List(true_rop, false_op, not_rop, eq_op)

  /** The parser signature of the empty signature: the kept entries only. */
  def empty_parsersig: Parsersig = empty_sig.toParsersig(Nil)
  def empty_sig: Currentsig = Signature.empty_signature.toCurrentsigWithKeep

  /** The metavariables declared so far, by name. */
  var kept_mvs: Map[Symbol, List[Metavariable]] = Map()
  def kept_mv_entries(sym: Symbol): List[Metavariable] = kept_mvs.getOrElse(sym, Nil)

  /** The signature in which new names (fresh variables) are made. */
  var current_sig: Signature = Signature.empty_signature
  def withCurrentSig[A](sig: Signature, body: => A): A = {
    val old = current_sig
    current_sig = sig
    try body finally current_sig = old
  }
}
