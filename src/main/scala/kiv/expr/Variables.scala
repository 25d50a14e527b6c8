package kiv.expr

/** Fresh variables. */
object Variables {
  /** A variable of type ty that is none of usedvars and forbs: a variable of varlist of that type, or one
    * named after it, with digits appended as needed. */
  def get_new_var_for_type(ty: Type, flexiblep: Boolean, varlist: List[Xov], forbs: List[Xov], addnumber: Boolean): Xov = {
    val base = varlist.find(x => x.typ == ty && x.flexiblep == flexiblep).map(_.xovsym.name)
      .getOrElse(kiv.util.StringFct.trim_final_digits(ty.pp_type.filter(_.isLetterOrDigit).toLowerCase match { case "" => "x" case s => s }))
    val taken = forbs.map(_.xovsym.name).toSet
    val candidates = (if (addnumber) Iterator.empty else Iterator(base)) ++ Iterator.from(0).map(base + _)
    Xov(Symbol(candidates.find(!taken.contains(_)).get), ty, flexiblep)
  }
  /** Pairwise different fresh variables for the types. */
  def get_new_vars_for_types(tys: List[Type], flexibles: List[Boolean], varlist: List[Xov], forbs: List[Xov], addnumber: Boolean): List[Xov] =
    tys.zip(flexibles).foldLeft(List[Xov]())((res, tyflex) =>
      res :+ get_new_var_for_type(tyflex._1, tyflex._2, varlist, forbs ::: res, addnumber))
}
