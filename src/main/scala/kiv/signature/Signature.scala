package kiv.signature

import kiv.expr._
import kiv.prog.Proc

/** An entry of a signature: a sort or type constructor, an operation, a variable or a procedure. */
trait Sigentry {
  def entrysym: Symbol = this match {
    case TyCo(sym, _) => sym
    case Op(sym, _, _) => sym
    case Xov(sym, _, _) => sym
    case p: Proc => p.procsym
  }
}

/** A signature: sorts and type constructors, operations, variables, procedures, and the domains of
  * the partial operations among the operations. */
class Signature(val sorts: List[TyCo], val ops: List[Op], val xovs: List[Xov], val procs: List[Proc],
                val popdomains: List[(Op, Lambda)]) extends Serializable {
  def entries: List[Sigentry] = sorts ::: ops ::: xovs ::: procs
  def nopartialops_signature: Signature =
    new Signature(sorts, ops.filterNot(op => popdomains.exists(_._1 == op)), xovs, procs, Nil)
  def toCurrentsigWithKeep: Currentsig = Csignature(sorts.map((_, "")), ops.map((_, "")), xovs.map((_, "")), procs.map((_, "")), popdomains)
  /** This signature with the entries of sig that it lacks. */
  def union(sig: Signature): Signature = {
    def add[A](l1: List[A], l2: List[A]) = l1 ::: l2.filterNot(l1.contains(_))
    new Signature(add(sorts, sig.sorts), add(ops, sig.ops), add(xovs, sig.xovs), add(procs, sig.procs), add(popdomains, sig.popdomains))
  }
  override def equals(that: Any): Boolean = that match {
    case s: Signature => sorts == s.sorts && ops == s.ops && xovs == s.xovs && procs == s.procs && popdomains == s.popdomains
    case _ => false
  }
  override def hashCode: Int = (sorts, ops, xovs, procs).hashCode
  override def toString: String = SigPrinter.pp(this)
}

object Signature {
  val empty_signature: Signature = new Signature(Nil, Nil, Nil, Nil, Nil)
}

/** The signature the parser reads symbols from: for each symbol its entries, each marked whether it is a
  * top-level entry. */
class Parsersig extends java.util.HashMap[Symbol, List[(Sigentry, Boolean)]] {
  override def clone(): Parsersig = {
    val res = new Parsersig
    res.putAll(this)
    res
  }
  def add(entry: Sigentry, toplevel: Boolean): Unit = {
    val sym = entry.entrysym
    val old = getOrDefault(sym, Nil)
    if (!old.exists(_._1 == entry)) put(sym, old :+ ((entry, toplevel)))
  }
}

/** The current signature that parsing works against. */
trait Currentsig {
  def csigtosig: Signature
  /** The parser signature of this signature, the kept entries and the extra variables defvars. */
  def toParsersig(defvars: List[Xov]): Parsersig = {
    val psig = new Parsersig
    GlobalSig.kept_entries.foreach(psig.add(_, false))
    csigtosig.entries.foreach(psig.add(_, true))
    defvars.foreach(psig.add(_, true))
    psig
  }
}

/** A signature with a comment for each entry, as a signature text declares it. */
case class Csignature(sortcommentlist: List[(TyCo, String)], opcommentlist: List[(Op, String)],
                      varcommentlist: List[(Xov, String)], proccommentlist: List[(Proc, String)],
                      popdomains: List[(Op, Lambda)] = Nil) extends Currentsig {
  def csigtosig: Signature = new Signature(sortcommentlist.map(_._1), opcommentlist.map(_._1), varcommentlist.map(_._1), proccommentlist.map(_._1), popdomains)
  override def toString: String = csigtosig.toString
}
