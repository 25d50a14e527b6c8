/*
 * Defines the parser's syntactic types: constructor applications (function and tuple types
 * included), named type variables, numbered system type variables, and tuple types with an open
 * rest variable. The base class gives predicates that default to false and accessors that throw
 * Typeerror, and the case classes override them where they apply, so callers test a predicate such
 * as pretyapp or prefuntypep before using an accessor. The PreSysTyOv object hands out fresh
 * system variables from one shared counter, which the selector, update and instance builders draw
 * on.
 */
package kiv.parser

import PreType._
import kiv.expr.{Type, TyAp, TyOv}
import kiv.printer.Prettyprint
import kiv.signature.InstallSigPreType
import kiv.util.{KivType, Primitive, Typeerror}

/** Syntactic Types and operations on these.
  */

object PreType {
  val OldPreFunTyCo = PreTyCo(Symbol("fun"), 2)
  val PreFunTyCo = PreTyCo(kiv.signature.GlobalSig.funtycosym, -1)
  val OldPreTupleTyCo = PreTyCo(Symbol("tuple"), -1)

  /**
   * A tuple needs at least two components, so n below 2 throws; mkpretupty returns a single type
   * as itself instead.
   */
  def mkpretuptyco(n : Int) : PreTyCo =
    if(n < 2) throw Typeerror(List("No pre-typeconstructor for tuples with " + n + "arguments."))
    else PreTyCo(kiv.signature.GlobalSig.tuptycosym, n)

  def pp_pretypelist(tyli : List[PreType]) : String =
    // Joins the basic prints with commas so that nested function types keep their brackets, e.g.
    // [a -> b, c] gives "(a -> b), c"; the fold starts from head, so an empty list throws.
    tyli.tail.foldLeft(tyli.head.pp_basicpretype)((res : String, ty : PreType) => res + ", " + ty.pp_basicpretype)

  @scala.annotation.tailrec
  def pretypelist_distinct(tyli : List[PreType], disttyli : List[PreType] = List()) : List[PreType] =
    tyli match {
      case Nil => disttyli
      case ty::tyli0 => if (disttyli.exists(_.pretype_equals(ty))) pretypelist_distinct(tyli0, disttyli)
      else pretypelist_distinct(tyli0, disttyli :+ ty)
    }

  def mkprefuntype(pretypelist : List[PreType], pretype : PreType) : PreType =
    if(pretypelist.isEmpty) throw Typeerror(List("dynamic type error in operation in mkprefuntype"))
    else PreFuntype(pretypelist, pretype)

  /**
   * A one-element list yields that type itself, not a one-tuple; e.g. [a, b, c] becomes the
   * arity-3 tuple constructor applied to a, b, c.
   */
  def mkpretupty(pretypelist : List[PreType]) : PreType =
    pretypelist match {
      case Nil => throw Typeerror(List("Empty tuplepretype not supported"))
      case List(pretype) => pretype
      case _ => PreTyAp(mkpretuptyco(pretypelist.length), pretypelist)
    }

}

abstract class PreType() extends KivType with InstallSigPreType {
  def pretyapp : Boolean = false
  def pretyovp : Boolean = false
  def presystyovp : Boolean = false
  def pretupp : Boolean = false
  def presortp : Boolean = false
  def prepolysortp : Boolean = false
  def prefuntypep : Boolean = false
  /**
   * True if a PreTupTy occurs anywhere; applications recurse into their arguments, and variables
   * end the search.
   */
  def containspretup : Boolean = this match {
    case PreTyOv(_) | PreSysTyOv(_) => false
    case PreTyAp(pretyco, pretypeargs) => pretypeargs.exists(_.containspretup)
    case PreTupTy(pretypeargs, pretypevar) => true
  }
  /**
   * These accessors throw Typeerror naming the runtime class unless a case class overrides them,
   * so check the matching predicate first.
   */
  def pretypelist : List[PreType] = throw Typeerror(List(simpleClassName + ".pretypelist undefined"))
  def id : Int = throw Typeerror(List(simpleClassName + ".id undefined"))
  def pretypeargs : List[PreType] = throw Typeerror(List(simpleClassName + ".pretypeargs undefined"))
  def pretype : PreType = throw Typeerror(List(simpleClassName + ".pretype undefined"))
  def pretyco : PreTyCo = throw Typeerror(List(simpleClassName + ".pretyco undefined"))
  def pretypevarsym : Symbol = throw Typeerror(List(simpleClassName + ".typevarsym undefined"))
  def toPreSort : PreTyCo =
    // Any type application qualifies, even one with arguments, and yields its constructor;
    // variables and tuple types throw.
    if(pretyapp) pretyco else throw Typeerror(List("type " + Prettyprint.xpp(this) + " is no presort."))
  // computes the list of (pre)system (pre)type variables occurring in the (pre)type
  def systyovs : List[PreSysTyOv] = this match {
    case (PreTyOv(pretypevarsym)) => List()
    case (sysprety@PreSysTyOv(id)) => List(sysprety)
    case (PreTyAp(co, pretypeargs)) => Primitive.FlatMap[PreType, PreSysTyOv](pretype => pretype.systyovs, pretypeargs)
    case (PreTupTy(pretypeargs, restvar)) =>
      restvar::Primitive.FlatMap[PreType, PreSysTyOv](pretype => pretype.systyovs, pretypeargs)

  }
  // computes the list of (pre)type variables occurring in the (pre)type
  def pretyovs : List[PreTyOv] = this match {
    case (pretyov@PreTyOv(pretypevarsym)) => List(pretyov)
    case (PreSysTyOv(id)) => List()
    case (PreTyAp(co, pretypeargs)) => Primitive.FlatMap[PreType, PreTyOv](pretype => pretype.pretyovs, pretypeargs)
    case (PreTupTy(pretypeargs, restvar)) => Primitive.FlatMap[PreType, PreTyOv](pretype => pretype.pretyovs, pretypeargs)
  }
  /**
   * Tuple and function constructors are matched by symbol before the general cases, e.g. a
   * function with arguments [a, b, c] prints "a, b -> c", and a PreTupTy over a, b prints "(a, b,
   * ...)" without its rest variable.
   */
  def  pp_pretype : String = this match {
    case PreTyOv(pretypevarsym) => pretypevarsym.name
    case PreSysTyOv(id) => "?" + id
    case PreTyAp(PreTyCo(SymbolAndLocation(kiv.signature.GlobalSig.tuptycosym, _), _), _) =>
      "(" + pp_pretypelist(pretypeargs) + ")"
    case PreTyAp(PreTyCo(SymbolAndLocation(kiv.signature.GlobalSig.funtycosym, _), _), _) => pp_pretypelist(pretypelist) + " -> " + pretype.pp_pretype
    case PreTupTy(_, restvar) => "(" + pp_pretypelist(pretypeargs) + ", ...)"
    case PreTyAp(_, Nil) => pretyco.pretycosym.name
    case PreTyAp(_, _) => pretyco.pretycosym.name + "(" + pp_pretypelist(pretypeargs) + ")"
  }

  // Print that keeps a function type together in brackets
  def pp_basicpretype : String = this match {
    case PreTyOv(pretypevarsym) => pretypevarsym.name
    case PreSysTyOv(id) => "?" + id
    case PreTyAp(PreTyCo(SymbolAndLocation(kiv.signature.GlobalSig.funtycosym, _), _), _) =>
      "(" + pp_pretypelist(pretypelist) + " -> " + pretype.pp_pretype + ")"
    case PreTyAp(PreTyCo(SymbolAndLocation(kiv.signature.GlobalSig.tuptycosym, _), _), _) =>
      "(" + pp_pretypelist(pretypeargs) + ")"
    case PreTupTy(_, restvar) => "(" + pp_pretypelist(pretypeargs) + ", ...)"
    case PreTyAp(_, Nil) => pretyco.pretycosym.name
    case PreTyAp(_, _) => pretyco.pretycosym.name + "(" + pp_pretypelist(pretypeargs) + ")"
  }
  /**
   * Only PreTyAp overrides this, so variables and PreTupTy, components included, contribute no
   * constructors.
   */
  def pretycos : List[PreTyCo] = List()
  def pretycolocs : List[Location] = pretycos.map(_.pretycosymloc.loc)
  def pretype_equals(that : PreType) : Boolean
  def pretype_unequals(that : PreType) : Boolean = !pretype_equals(that)
}

case class PreTyAp(override val pretyco : PreTyCo, override val pretypeargs : List[PreType]) extends PreType {
  /**
   * Uses case-class equality with PreFunTyCo, which compares the whole SymbolAndLocation and the
   * arity, unlike pretyco_equals.
   */
  override def prefuntypep : Boolean = (pretyco == PreFunTyCo)
  override def presortp : Boolean = (pretypeargs == Nil)
  /**
   * Holds when every argument is a named type variable, and also when there are none.
   */
  override def prepolysortp : Boolean = pretypeargs.forall(_.pretyovp)
  override def pretyapp : Boolean = true
  /**
   * A function type's last argument is its result and the rest are its parameters, e.g. arguments
   * [a, b, c] give parameters [a, b] and result c.
   */
  override def pretypelist : List[PreType] =
    if(prefuntypep) pretypeargs.init else throw Typeerror(List(simpleClassName + ".pretypelist undefined"))
  override def pretype : PreType =
    if(prefuntypep) pretypeargs.last else throw Typeerror(List(simpleClassName + ".pretype undefined"))
  override def pretycos : List[PreTyCo] =
    // Pre-order: this constructor first, then each argument's constructors from left to right.
    pretyco::pretypeargs.flatMap(pretyarg => pretyarg.pretycos)
  override def pretype_equals(that : PreType) =
    // The pretyapp test must come first, because pretyco on any other kind of type throws.
    that.pretyapp && pretyco.pretyco_equals(that.pretyco) &&
      (Primitive.Forall2[PreType, PreType]((pre1, pre2) => pre1.pretype_equals(pre2), pretypeargs, that.pretypeargs))
}

case class PreTyOv(override val pretypevarsym : Symbol) extends PreType {
  override def pretyovp : Boolean = true
  override def pretype_equals(that : PreType) = (this == that)
}

case class PreSysTyOv(override val id : Int) extends PreType {
  override def presystyovp : Boolean = true
  override def pretype_equals(that : PreType) = (this == that)
}

case class PreTupTy(override val pretypeargs : List[PreType], pretypevar : PreSysTyOv) extends PreType {
  /**
   * The cast is reached only after the isInstanceOf test holds; components are compared pairwise,
   * then the rest variables.
   */
  override def pretype_equals(that : PreType) = that.isInstanceOf[PreTupTy] &&
    (Primitive.Forall2[PreType, PreType]((pre1, pre2) => pre1.pretype_equals(pre2), pretypeargs,
      that.pretypeargs)) && pretypevar.pretype_equals(that.asInstanceOf[PreTupTy].pretypevar)
}

object PreSysTyOv {
  // selector type for argno arguments: a function from a tuple of fresh type variables
  // (with a fresh rest variable) to the last of these variables
  def preseltype(argno : Int) : PreType = {
    var li : List[PreSysTyOv] = List()
    // Prepending reverses creation order, e.g. argno 3 from count 0 gives li = [?2, ?1, ?0] and
    // rest ?3, so li.last is ?0; argno 0 leaves li empty and li.last throws.
    for(_ <- 1.to(argno)) {
      val ov = generateNextPreSysTyOv
      li = ov::li
    }
    val resttyv = generateNextPreSysTyOv
    val ty = PreTupTy(li, resttyv)
    val ov = li.last
    PreFuntype(List(ty), ov)
  }
  /**
   * Builds a function from a tuple of fresh variables with a fresh rest variable, plus a value of
   * li.last's type, back to that same tuple type.
   */
  def preupdtype(argno : Int) : PreType = {
    var li : List[PreSysTyOv] = List()
    for(_ <- 1.to(argno)) {
      val ov1 = generateNextPreSysTyOv
      li = ov1::li
    }
    val ty = PreTupTy(li, generateNextPreSysTyOv)
    val ov = li.last
    PreFuntype(List(ty, ov), ty)
  }

  // replaces each type variable by a fresh system type variable, consistently
  def instance(ty : Type) : PreType = {
    // The map makes repeated occurrences share one fresh variable, e.g. arguments [a, b, a] from
    // count 5 become [?5, ?6, ?5].
    var map : Map[TyOv, PreType] = Map()
    def instance1(ty : Type) : PreType = ty match {
      case tyov@TyOv(_) =>
        if(!map.contains(tyov)) {
          val presystyov = generateNextPreSysTyOv
          map = map + (tyov -> presystyov)
          presystyov
        }
        else map(tyov)
      case TyAp(tyco, typeargs) =>
        val args = typeargs.map(ty => instance1(ty))
        PreTyAp(tyco.tycotopretyco, args)
    }
    instance1(ty)
  }

  /**
   * One counter for the whole process, so ids stay distinct only until it is reset or lowered
   * through setCount.
   */
  private var count = 0
  def getCount : Int = count
  /**
   * With getCount, lets a caller save the counter and restore it later; ids handed out since the
   * save are then handed out again.
   */
  def setCount(oldcount : Int) : Unit = {
    count = oldcount
  }
  /**
   * Returns the value from before the increment, so after a reset the first variable is ?0.
   */
  def generateNextPreSysTyOv : PreSysTyOv = {
    count = count + 1
    new PreSysTyOv(count - 1)
  }
  def resetPreSysTyOvGenerator() {
    count = 0
  }
}
