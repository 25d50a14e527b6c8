package kiv.parser

import kiv.util.Basicfuns._
import kiv.signature._

object Unification {
  type Substitution = Map[PreSysTyOv, PreType]

  // the pair of types on which the last unification failed
  var unifypair : Option[(PreType, PreType)] = None

  import ApplySubstitution._

  // extend a substitution with a systemvariable and a pretyp
  def extend(subst : Substitution, tyov:PreSysTyOv,ty:PreType) = {
    ty match {
      case a : PreSysTyOv if a == tyov => subst
      // Occurs check: binding tyov to a type that contains it would make an infinite type, so the
      // pair is recorded and unification fails.
      case _ if ty.systyovs.contains(tyov) => unifypair = Some(tyov, ty); fail
      case _          => scomp(subst,Map(tyov->ty))
    }}

  /* (unify sub ty1 ty2) starts from an existing substitution sub and
    tries to extend it, so that  the instances under the extended
    substitution of the two types become equal. If successful it returns
    the extended substitution, other wide it fails */
  @scala.annotation.tailrec
  def unify(subst : Substitution, ty1 : PreType, ty2 : PreType) : Substitution = 
    ty1 match {
    case _ : PreTyOv =>
      ty2 match {
        // Swap so the system variable is handled on the left; a plain PreTyOv unifies only with
        // itself or a system variable.
        case _ : PreSysTyOv => unify(subst,ty2,ty1)
        case _ if (ty1 == ty2) => subst
        case _ => unifypair = Some(ty1, ty2); fail
      }
    case a : PreSysTyOv =>
      val sutyov = applySubst(a,subst)
      // An unbound variable is bound to ty2 under the current substitution; a bound one unifies
      // its instance instead.
      if (sutyov.pretype_equals(a)) extend(subst,a,applySubst(ty2,subst))
      else unify(subst,sutyov,applySubst(ty2,subst))
    case PreTupTy(typeargs1,tyov) =>
      ty2 match {
        case _ : PreSysTyOv => unify(subst,ty2,ty1)
        case _ : PreTyOv => 
          unifypair = Some(ty1, ty2); fail
        case PreTupTy(typeargs2,rtyov2) =>
          unifyrtuprtup(subst,typeargs1,tyov,typeargs2,rtyov2, ty1, ty2)
        case PreTyAp(tyco2,typeargs2) =>
          // A tuple with a rest variable needs at least as many components on the plain tuple
          // side, e.g. prefix (a) against Tup(x,y) unifies a with x and binds the rest variable to
          // a Tup of arity 1 over (y).
          if (tyco2.pretycosym == GlobalSig.tuptycosym && typeargs1.length <= typeargs2.length) unifyrtuptup(subst,typeargs1,tyov,typeargs2, ty1, ty2)
          else {
            unifypair = Some(ty1, ty2); fail}
      }
    case PreTyAp(tyco, typeargs) =>
      ty2 match {
        case _ : PreSysTyOv => unify(subst,ty2,ty1)
        case _ : PreTyOv => {
          unifypair = Some(ty1, ty2); fail}
        case PreTyAp(tyco2,typeargs2) =>
          if (tyco.pretyco_equals(tyco2) && typeargs.length == typeargs2.length) unifyl(subst,typeargs zip typeargs2)
          else {
            unifypair = Some(ty1, ty2);
            fail
          }
        case PreTupTy(typeargs2, rtyov2) =>
          if (tyco.pretycosym == GlobalSig.tuptycosym && typeargs2.length <= typeargs.length)  unifyrtuptup(subst,typeargs2,rtyov2,typeargs, ty1, ty2)
          else {
            unifypair = Some(ty1, ty2);
            fail
          }
      }
  }

  def unifyl(subst : Substitution,tupli : List[(PreType,PreType)]) : Substitution =
    // The substitution is threaded left to right, so earlier bindings constrain later pairs.
    tupli.foldLeft(subst)((m, t) => unify(m, t._1, t._2))

  /* (unifyrtuptup sub typeargs1 rtyov1 typeargs2 ty1 ty2) unifies a rtuptype (typeargs1,rtyov1) with
  respect to the substitution sub with a consttype (Tup typeargs2); ty1 and ty2 are
  the types reported when unification fails. It either extends into a new substitution
  under which the two types are equal or it fails. The cases maps into the different
  cases of list unification */
  @scala.annotation.tailrec
  def unifyrtuptup(subst : Substitution, typeargs1 : List[PreType], rtyov1 : PreSysTyOv, typeargs2 : List[PreType], ty1 : PreType, ty2 : PreType) : Substitution =
    (typeargs1,typeargs2) match {
      case (List(),_) => unify(subst,rtyov1,PreTyAp(PreTyCo(GlobalSig.tuptycosym,typeargs2.length),typeargs2))
      case (_,List()) => unifypair = Some(ty1, ty2); fail
      case (ty1a :: typeargs1a,ty2a :: typeargs2a) =>
        unifyrtuptup(unify(subst,ty1a,ty2a),typeargs1a,rtyov1,typeargs2a, ty1, ty2)
    }

  @scala.annotation.tailrec
  def unifyrtuprtup(subst : Substitution, typeargs1 : List[PreType], rtyov1 : PreSysTyOv, typeargs2 : List[PreType], rtyov2 : PreSysTyOv, ty1 : PreType, ty2 : PreType) : Substitution =
    (typeargs1,typeargs2) match {
      // When one prefix runs out, its rest variable takes the other's remaining components plus
      // its rest variable.
      case (List(),List()) => unify(subst,rtyov1,rtyov2)
      case (List(),_) => unify(subst,rtyov1,PreTupTy(typeargs2,rtyov2))
      case (_,List()) => unify(subst,rtyov2,PreTupTy(typeargs1,rtyov1))
      case (ty1a :: typeargs1a,ty2a :: typeargs2a) =>
        unifyrtuprtup(unify(subst,ty1a,ty2a),typeargs1a,rtyov1,typeargs2a,rtyov2, ty1, ty2)
    }


}
