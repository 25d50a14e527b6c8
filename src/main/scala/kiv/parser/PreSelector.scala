/*
 * Turns parsed selector declarations of a data type into signature entries: a checked selector
 * over a sort, or operation definitions for the selector and an optional setter named by appending
 * ":=". PreSelector holds the parsed symbol, type, priority and comment. The parser actions walk
 * the constructor list once, recording which constructors carry the selector. They then emit a
 * total operation when every constructor does and a partial one otherwise, with a domain built as
 * a lambda over a static variable of the sort.
 */
package kiv.parser

import kiv.expr._
import kiv.expr.ExprConstrs.{OpAp, mkex}
import kiv.expr.Variables._
import kiv.signature.{DefNewSig, GlobalSig, SigdefConstrs}
import kiv.spec.{DataspecFct, Selector}
import kiv.util.{KivType, Primitive, Signatureerror, StringFct}

case class PreSelector(selectorsymloc:SymbolAndLocation, pretype : PreType, prioint : Int, selectorcomment: StringAndLocation) extends KivType
{
    val selectorsym = selectorsymloc.sym
  /**
   * Writes a warning and a stack trace to stderr on every call, then compares as
   * preselector_equals does.
   */
  override def equals(that : Any) =
  {
 System.err.println("Warning: Comparing two preselectors with equals. This should probably be replaced with preselector_equals to ignore different locations in PreTyCo's")
    System.err.println(StringFct.printstacktrace)
    that match
    {
      case that:PreSelector => preselector_equals(that)
      case _ => false
    }
  }

  // Location and comment are ignored, so two declarations of the same symbol, type and priority
  // from different places compare equal.
  def preselector_equals(that: PreSelector) =
    (selectorsym==that.selectorsym &&
     pretype.pretype_equals(that.pretype) &&
     prioint==that.prioint)

  def memberOf(entries : List[PreSelector]) = entries.exists(_.preselector_equals(this))

  // lambda over dvars; for a function type, nests a lambda over fresh argument variables
  def domainforfuntype(dvars:List[Xov], exprlist:List[Expr], typ:Type, varlist:List[Xov], mkdisjunctionp:Boolean, forbs:List[Xov]) : Lambda =
    if (typ.funtypep)
    {
      // Each argument type gets a fresh variable that is not in forbs. The recursion adds these to
      // forbs so deeper argument lists choose different names.
      val argvars = get_new_vars_for_types(typ.typelist, typ.typelist.map(x=>false), varlist, forbs, true)
      Lambda(dvars, domainforfuntype(argvars, exprlist, typ.typ, varlist, mkdisjunctionp, forbs:::argvars))
    }
    else
      // At a non-function result type the body is the disjunction or conjunction of all of
      // exprlist.
      if (mkdisjunctionp) Lambda(dvars, FormulaFct.mkrawdisjunction(exprlist))
      else Lambda(dvars, FormulaFct.mkrawconjunction(exprlist))
}

trait PreselectorParserActions {this: Parse  =>

  def preselectortoselector(psel:PreSelector, so:Type) : Selector  =
  {
    val targettype = pretypetotype(psel.pretype)
    // Type variables of the target that do not occur in the sort's type are rejected, for example
    // a target of list(b) over the sort list(a).
    val illegaltypevars = Primitive.detdifference_eq(targettype.vars_of_type, so.vars_of_type)
    if (illegaltypevars != Nil)
    {
      val illvars = illegaltypevars.mkString(",")
        throw new Signatureerror(((List("Selector " + psel.selectorsym.name  +
          " has target type " + targettype.pp_type +
         " with illegal type variables " + illvars))), Some(psel.selectorsymloc.loc))
    }
    val oporpop = makeparsedop(psel.selectorsym, Type.mkfuntype(List(so), targettype))
    DataspecFct.mkselector(oporpop, psel.selectorcomment.str)
  }

  def preselectortopopdef(presel:PreSelector, preconstrdeflist:List[PreConstructorDef], dty:Type, varlist:List[Xov], withsetter:Boolean):(List[PreSigOp], List[PreSigOp]) =
  {
    // The first static variable of the sort becomes the bound variable of every domain built by
    // the helper.
    val optdvar = varlist.find(x=>x.typ==dty && !x.flexiblep)
    if (optdvar.isEmpty) throw new Signatureerror(List("You must provide at least one (static) variable for the following sort: " +
                                              dty.pp_type))
    // Recursion starts with the selector assumed total, no collected formulas, a zero counter and
    // an empty predicate list.
    preselectortopopdef_h(presel,preconstrdeflist, dty, varlist, Nil, optdvar.get, true, Nil, 0, Some(Nil), withsetter)
  }
  // noconstantcounter: the number of constructors with selectors that do not contain presel;
  // otherpredlist: Some(negated predicates of those constructors), or None if one of them has no predicate
  def preselectortopopdef_h(presel:PreSelector, preconstrdeflist:List[PreConstructorDef], dty:Type, varlist:List[Xov],
                             exprlist:List[Expr], dvar:Xov, istotal:Boolean, constlist:List[Expr],
                             noconstantcounter:Int, otherpredlist: Option[List[Expr]],
                             withsetter:Boolean)
    :
    (List[PreSigOp], List[PreSigOp]) =

  if (!preconstrdeflist.isEmpty)
  {
    val pcd = preconstrdeflist.head

    // A constructor without selectors is a constant. It cannot carry the selector, so it makes the
    // selector partial and contributes "dvar is not this constant" to constlist.
    if (pcd.preselectorlist.isEmpty)
    {
      val constr = (pcd.constructorsym match {case s:SymbolAndLocation => makeparsedop(s.sym, dty)
      case i:IntAndLocation => ExprConstrs.mknumint(i.int, dty)
      case s:StringAndLocation => ExprConstrs.mknumstring(s.str, dty)})
      val ret = Exprfuns.mkneg(Exprfuns.mkeq(dvar, constr.toInstOp))
      preselectortopopdef_h(presel,preconstrdeflist.tail, dty, varlist, exprlist, dvar, false,
                            ret::constlist, noconstantcounter, otherpredlist, withsetter)
    }
    else
      {
        val constrtype = Type.mkfuntype(pcd.preselectorlist.map(p=>pretypetotype(p.pretype)), dty)
        val preseltys = pcd.preselectorlist.map(p=>pretypetotype(p.pretype))
        // A static variable is required for every selector type of the constructor, and a
        // Signatureerror is thrown if one is missing.
        val vars = preseltys.map(so=>varlist.find(x=>x.typ==so && !x.flexiblep).
                                   getOrElse(throw new Signatureerror(List("You must provide at least one (static) variable for the following type: " +
                                                                         so.pp_type))))
        // The fresh variables are kept distinct from dvar, so the existential below never captures
        // it.
        val new_vars = DefNewSig.new_xov_list(vars, List(dvar), List(dvar), false)
        val new_exprlist =
          if (presel.memberOf(pcd.preselectorlist))
          {
            // When the constructor declares a predicate, its application to dvar describes the
            // case. Otherwise the case is "some arguments build dvar with this constructor".
            val ret = if (!pcd.constructorprd.isEmpty)
            OpAp(makeparsedop(pcd.constructorprd.get._1.asInstanceOf[SymbolAndLocation].sym,
              Type.mkfuntype(List(dty), GlobalSig.bool_type)), List(dvar))
            else
            mkex(new_vars, Exprfuns.mkeq(dvar,
                                         OpAp(makeparsedop(pcd.constructorsym.asInstanceOf[SymbolAndLocation].sym,constrtype),
                                              new_vars)))
            ret::exprlist
          }
          else exprlist
        // The selector stays total only while every constructor with selectors lists it.
        // noconstantcounter counts those that do not. otherpredlist becomes None as soon as one of
        // them lacks a predicate.
        preselectortopopdef_h(presel,preconstrdeflist.tail, dty, varlist, new_exprlist, dvar,
                              istotal && presel.memberOf(pcd.preselectorlist), constlist,
                              if (presel.memberOf(pcd.preselectorlist)) noconstantcounter else noconstantcounter+1,
                              if (otherpredlist.isEmpty || presel.memberOf(pcd.preselectorlist)) otherpredlist
                              else {
                                if (!pcd.constructorprd.isEmpty) {
                                  val expr = Exprfuns.mkneg(OpAp(makeparsedop(pcd.constructorprd.get._1.asInstanceOf[SymbolAndLocation].sym,
                                                       Type.mkfuntype(List(dty), GlobalSig.bool_type)), List(dvar)))
                                  Some(expr::otherpredlist.get)
                                }
                                else None
                                },
                              withsetter)
      }
  }

  else
{
  /**
   * Selector type is sort -> selector type. Setter type is (sort, selector type) -> sort.
   */
  val dPreType = dty.typetopretype
  val selType = pretypetotype(presel.pretype)
  val selOpType = Type.mkfuntype(List(dty),selType)
  val selOpPreType = PreFuntype(List(dPreType), presel.pretype)
  val setOpType = Type.mkfuntype(List(dty,selType),dty)
  val setOpPreType = PreFuntype(List(dPreType, presel.pretype), dPreType)
  if (!istotal)
  {
    val domain =
      // With nil and cons(hd, tl) and selector hd: nil adds "dvar ≠ nil" to constlist, cons adds
      // "ex x, y. dvar = cons(x, y)", and the counter stays at 0. Unless that formula answers
      // app(), the domain is then the conjunction "dvar ≠ nil". Otherwise it is the disjunction of
      // the constructor cases.
      if (noconstantcounter>0 || exprlist.exists(_.app()))
      presel.domainforfuntype(List(dvar), exprlist, selType, varlist, true, List(dvar))
      else
      presel.domainforfuntype(List(dvar), constlist, selType, varlist, false, List(dvar))
    val selOp = SigdefConstrs.mkpopdef(presel.selectorsymloc,
                                      selOpType, selOpPreType,
                                      presel.prioint,
                                      domain,
                                      presel.selectorcomment)
    (selOp :: (if (!withsetter) Nil
    else {
                // The new value variable must differ from dvar and from the variables in varlist.
                val setvar = get_new_var_for_type(selType, false, varlist, List(dvar), true)
                // The setter reuses the selector's domain body and appends the value variable to
                // its bound variables, so it is defined exactly where the selector is.
                val setOp = SigdefConstrs.mkpopdef(new SymbolAndLocation(Symbol(presel.selectorsym.name + ":="), presel.selectorsymloc.loc),
                                                  setOpType, setOpPreType,
                                                  -12, Lambda(domain.vl:::List(setvar), domain.lambdaexpr),
                                                  presel.selectorcomment)
                List(setOp)
              }),
     Nil)

  }
  else
    {
      // In the total case the first list stays empty and the operations go into the second, while
      // partial definitions use the first list.
      val selOp = SigdefConstrs.mktopdef(presel.selectorsymloc, selOpType, selOpPreType,
                                        presel.prioint, presel.selectorcomment)
      (Nil, selOp::(if (!withsetter) Nil else List(SigdefConstrs.mktopdef(new SymbolAndLocation(Symbol(presel.selectorsym.name + ":="), presel.selectorsymloc.loc),
                                                                         setOpType, setOpPreType,
                                                                         -12, presel.selectorcomment))))
    }
}

}
