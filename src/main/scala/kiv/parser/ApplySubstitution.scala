/*
 * Replaces flexible system type variables (PreSysTyOv) inside pre-types, using a map from those
 * variables to pre-types. Ordinary PreTyOv variables are never replaced. The three apply functions
 * differ in two ways: whether a bound type is itself substituted again, and whether an unbound
 * variable is an error. A tuple whose rest variable gets bound is flattened into the result. scomp
 * builds one map that acts like applying two maps in turn.
 */
package kiv.parser

import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

object ApplySubstitution {
  type Substitution = Map[PreSysTyOv,PreType]

  /*
   * Functions for instantiating flexible type variables.
   */

  def applySubst(ty: PreType, subst: Substitution): PreType = ty match {
    case x: PreTyOv => x
    case x: PreSysTyOv =>
      // One step only, so with {a -> b, b -> nat} the variable a becomes b, not nat.
      subst.getOrElse(x, ty)
    case PreTyAp(co, typeargs) =>
      new PreTyAp(co, typeargs.map(x => applySubst(x, subst)))
    case PreTupTy(typeargs, tyov) =>
      val itypeargs1 = typeargs.map(x => applySubst(x, subst))
      val rty = applySubst(tyov, subst)
      // If the rest is still a variable, the tuple stays open. If it is an open tuple, its
      // elements are appended. If it is a tuple application, the result is closed with an arity
      // equal to the total count, so two fixed elements plus a three-element tuple give arity 5.
      rty match {
        case u: PreSysTyOv =>
          PreTupTy(itypeargs1, u)
        case PreTupTy(itypeargs, i) =>
          new PreTupTy(itypeargs1 ::: itypeargs, i)
        case PreTyAp(PreTyCo(tuptycosym, _), itypeargs) =>
          val itypeargs2 = itypeargs1 ::: itypeargs
          new PreTyAp(new PreTyCo(tuptycosym, itypeargs2.length), itypeargs2)
        case _ => throw Typeerror(List("Internal error: Illegal type instance " +
          rty.pp_pretype + " for resttuple"))
      }
  }

  /**
   * Same as applySubst but applies the substitution recursively.
   */
  def applySubstRecursive(ty: PreType, subst: Substitution): PreType = ty match {
    case x: PreTyOv => x
    case x: PreSysTyOv =>
      // Follows chains, so {a -> b, b -> nat} takes a to nat. The map must contain no cycle, or
      // this never ends.
      if (!subst.contains(x)) x else applySubstRecursive(subst(x), subst)
    case PreTyAp(co, typeargs) =>
      new PreTyAp(co, typeargs.map(x => applySubstRecursive(x, subst)))
    case PreTupTy(typeargs, tyov) =>
      val itypeargs1 = typeargs.map(x => applySubstRecursive(x, subst))
      val rty = applySubstRecursive(tyov, subst)
      rty match {
        case u: PreSysTyOv =>
          PreTupTy(itypeargs1, u)
        case PreTupTy(itypeargs, i) =>
          PreTupTy(itypeargs1 ::: itypeargs, i)
        case PreTyAp(PreTyCo(tuptycosym, _), itypeargs) =>
          val itypeargs2 = itypeargs1 ::: itypeargs
          PreTyAp(PreTyCo(tuptycosym, itypeargs2.length), itypeargs2)
        case _ => throw Typeerror(List("Internal error: Illegal type instance " +
          rty.pp_pretype + " for resttuple"))
      }
  }

  /**
   * Same as applySubstRecursive but fails if not all flexible type variables were instantiated.
   */
  def applySubstComplete(ty: PreType, subst: Substitution): PreType = ty match {
    case x: PreTyOv => x
    case x: PreSysTyOv =>
      if (!subst.contains(x)) throw fail else applySubstComplete(subst(x), subst)
    case PreTyAp(co, typeargs) =>
      new PreTyAp(co, typeargs.map(x => applySubstComplete(x, subst)))
    case PreTupTy(typeargs, tyov) =>
      val itypeargs1 = typeargs.map(x => applySubstComplete(x, subst))
      // Resolving the rest with the non-failing variant lets an unbound rest come back as a
      // variable, which the next case rejects.
      val rty = applySubstRecursive(tyov, subst)
      rty match {
        case u: PreSysTyOv => throw fail
        case PreTupTy(itypeargs, i) => throw fail
        case PreTyAp(PreTyCo(tuptycosym, _), itypeargs) =>
          val itypeargs2 = itypeargs1 ::: itypeargs.map(x => applySubstComplete(x, subst))
          // A closed tuple needs at least two elements. One fixed element plus a rest bound to an
          // empty tuple fails here.
          if (itypeargs2.length < 2) throw fail
          PreTyAp(PreTyCo(tuptycosym, itypeargs2.length), itypeargs2)
        case _ => throw Typeerror(List("Internal error: Illegal type instance " +
          rty.pp_pretype + " for resttuple"))
      }
  }

  /**
   * Composition of type substitutions.
   */
  def scomp(subst1: Substitution, subst2: Substitution): Substitution = {
    // For subst1 = {a -> b} and subst2 = {b -> nat, a -> bool}, the result is {a -> nat, b ->
    // nat}. Bindings from subst1 win over subst2's.
    subst1.transform { case (k,ty) => applySubst(ty, subst2) } ++
      subst2.filter(p => !subst1.isDefinedAt(p._1))
  }
}
