package kiv.expr

import kiv.parser.{PreTyAp, PreTyCo, PreTyOv, PreType}
import kiv.signature.{GlobalSig, Sigentry}
import kiv.spec.Sortmap
import kiv.util.KivType

/** Types: type variables and applications of type constructors. A function type applies the constructor
  * (GlobalSig.funtycosym, -1) to the argument types and the result type, a tuple type applies
  * (GlobalSig.tuptycosym, n) to its n components. */
sealed abstract class Type extends KivType {
  def funtypep: Boolean = false
  def tuptypep: Boolean = false
  def typelist: List[Type] = throw new IllegalArgumentException(pp_type + " is no function type")
  def typ: Type = throw new IllegalArgumentException(pp_type + " is no function type")
  def tyco: TyCo = throw new IllegalArgumentException(pp_type + " is no type application")
  def vars_of_type: List[TyOv]
  def typetopretype: PreType
  def pp_type: String = typetopretype.pp_pretype
  override def toString: String = pp_type
  /** The instance of this type under the sort mappings; a sort mapped to several types gives several. */
  def ap_mapping(sortmaps: List[Sortmap]): List[Type]
  def subst(tysubst: Map[TyOv, Type]): Type
}

case class TyOv(tyovsym: Symbol) extends Type {
  def vars_of_type: List[TyOv] = List(this)
  def typetopretype: PreType = PreTyOv(tyovsym)
  def ap_mapping(sortmaps: List[Sortmap]): List[Type] = List(this)
  def subst(tysubst: Map[TyOv, Type]): Type = tysubst.getOrElse(this, this)
}

case class TyAp(override val tyco: TyCo, typeargs: List[Type]) extends Type {
  override def funtypep: Boolean = tyco.tycosym == GlobalSig.funtycosym
  override def tuptypep: Boolean = tyco.tycosym == GlobalSig.tuptycosym
  override def typelist: List[Type] = if (funtypep) typeargs.init else super.typelist
  override def typ: Type = if (funtypep) typeargs.last else super.typ
  def vars_of_type: List[TyOv] = typeargs.flatMap(_.vars_of_type).distinct
  def typetopretype: PreType = PreTyAp(tyco.tycotopretyco, typeargs.map(_.typetopretype))
  def ap_mapping(sortmaps: List[Sortmap]): List[Type] =
    if (funtypep) {
      val args = typelist.flatMap(_.ap_mapping(sortmaps))
      typ.ap_mapping(sortmaps).map(res => if (args.isEmpty) res else Type.mkfuntype(args, res))
    } else sortmaps.find(sm => sm.sort.tyco == tyco) match {
      case Some(sm) =>
        val inst = sm.sort.asInstanceOf[TyAp].typeargs.zip(typeargs.map(arg => Type.mktuptype(arg.ap_mapping(sortmaps)))).collect { case (v: TyOv, t) => (v, t) }.toMap
        sm.maptypelist.map(_.subst(inst))
      case None => List(Type.mktyap(tyco, typeargs.map(arg => Type.mktuptype(arg.ap_mapping(sortmaps)))))
    }
  def subst(tysubst: Map[TyOv, Type]): Type = Type.mktyap(tyco, typeargs.map(_.subst(tysubst)))
}

/** A type constructor; sorts are type constructors of arity 0. */
case class TyCo(tycosym: Symbol, arity: Int) extends Sigentry {
  def tycotopretyco: PreTyCo = PreTyCo(tycosym, arity)
}

object Type {
  /** Applies tyco; the predefined sorts are the shared values of GlobalSig. */
  def mktyap(tyco: TyCo, args: List[Type]): Type =
    if (args.isEmpty) GlobalSig.predefined_sorts.find(_.tyco == tyco).getOrElse(TyAp(tyco, Nil)) else TyAp(tyco, args)
  def mkfuntype(args: List[Type], res: Type): Type = TyAp(TyCo(GlobalSig.funtycosym, -1), args :+ res)
  /** The tuple of the types; a single type stands for itself. */
  def mktuptype(tys: List[Type]): Type = if (tys.length == 1) tys.head else TyAp(TyCo(GlobalSig.tuptycosym, tys.length), tys)
}
