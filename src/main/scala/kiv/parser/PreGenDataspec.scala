/*
 * Represents a parsed data specification and turns it into a Spec. It contributes no presignature,
 * theorems or declarations, and its types come from data sorts, size functions, less predicates
 * and variables. install_pregendataspec installs constructor ops, size and less ops, variables,
 * derived pop-defs and selectors into the current signature and returns their error messages.
 * pregendataspec2gendataspec throws Typeerror if there are any errors; otherwise it builds a
 * generated data spec when a parameter spec exists and a basic one otherwise. install_datasortdefs
 * installs only the sort type constructors.
 */
package kiv.parser

import kiv.spec._
import scala.collection.immutable.List

	case class PreGenDataspec(speccomment : StringAndLocation,
							   parameterspec : Option[SpecAndLocation],
							   usedspeclist : List[SpecAndLocation],

							   predatatycodeflist : List[PreDatasortdef],
							   vardeflist : List[PreSigVar],
							   sizefctdeflist : List[PreSigOp],
							   lessprddeflist : List[PreSigOp],

							   override val specKeywords : List[StringAndLocation]) extends PreSpec {
		override val optPresignature : Option[PreSignature] = None
		override def specifications = (usedspeclist ::: parameterspec.toList)
		
		override def toplevelTypeDefs : List[PreSigTyCo] = List()
		override def toplevelExprs : List[PreExpr] = vardeflist.map(_.toPreXov)

		override lazy val toplevelDeclaredVariables = vardeflist.map(_.toPreXov)
		override lazy val toplevelTypes = predatatycodeflist.flatMap(_.pretypes) ::: sizefctdeflist.map(_.pretype) ::: lessprddeflist.map(_.pretype) ::: vardeflist.map(_.pretype)
		override def declarations : List[PreDeclaration] = List()
		override def allPreTheorems : List[PreTheorem] = List()
		override def axioms : List[PreTheorem] = List()
		override def toplevelOpdefs:List[PreSigOp] = sizefctdeflist ++ lessprddeflist

    override def findBaseContract(baseContractName : String, specnameOpt : Option[String],
                         extratheorems : List[Theorem], baseContractNameLocOpt : Option[Location]) : Theorem =
      // A data spec has no pre-theorems of its own, so only extratheorems and the parameter spec
      // followed by the used specs are searched.
      findBaseContract(baseContractName, specnameOpt, List(), extratheorems, parameterspec.map(sp => sp.spec).toList ++ usedspeclist.map(sp => sp.spec), baseContractNameLocOpt)

    override def kivComments:List[StringAndLocation] = super.kivComments ::: predatatycodeflist.flatMap(_.kivComments)
	}


import kiv.signature._
import kiv.util._
import kiv.spec._

import Primitive._





trait PregendataspecParserActions extends PreconstructordefParserActions { this : Parse =>

  //Datasort needed by preparser
  def install_datasortdefs(predatatycos : List[PreDatasortdef]) =  
    {
      val tyco_defs =
        // Each sort becomes a type constructor whose arity is the number of its type variables; no
        // ops or variables are installed here.
        predatatycos.map(ddef => PreSigTyCo(ddef.datatyco.pretycosymloc, ddef.typevarlist.length, ddef.datatycocomment))
      // install the datatycos only
      val errmsgs = install_presigdefs(tyco_defs, List(), List(), List())._1
      if (!errmsgs.isEmpty) throw Typeerror("install_datatycos:" :: errmsgs)
    }
  
  
  
  
  
  
  def pregendataspec2gendataspec(specname : String, prespec : PreGenDataspec) : Spec = {
    //Semantic analysis: install the individual datatycos, all constructors and selectors:
    val errmsgs = install_pregendataspec(prespec)
  
    if (!errmsgs.isEmpty) throw Typeerror("pregendataspectogendataspec:" :: errmsgs)
    else {
      // Each variable, size function and less predicate is paired with its comment string for the
      // data spec constructors.
      val datasortdeflist = (prespec.predatatycodeflist map predatasortdef_to_datasortdef)
      val varlist = (prespec.vardeflist map (x => (this.vardeftovar(x), x.comment.str)))
      val sizefctlist = (prespec.sizefctdeflist map (x => (this.opdeftoop(x), x.comment.str)))
      val lessprdlist = (prespec.lessprddeflist map (x => (this.opdeftoop(x), x.comment.str)))    
    
      //finished, return the new generated data specification
      if (prespec.parameterspec.isDefined) { 
	//generated data specification
	val speclist = prespec.usedspeclist map (_.spec)
	DataspecConstrs.mkgendataspec(specname, prespec.parameterspec.get.spec, 
					 speclist, datasortdeflist, varlist, 
					 sizefctlist, lessprdlist, prespec.speccomment.str) 
      }
      else {				//basic data specification
	val speclist = prespec.usedspeclist map (_.spec)
	DataspecConstrs.mkbasicdataspec(specname, speclist, datasortdeflist, varlist,
					   sizefctlist, lessprdlist, prespec.speccomment.str) 
      }                   
    }                   
  }
                
  def install_pregendataspec(prespec : PreGenDataspec) : List[String] = {
    val op_defs : List[PreSigOp] = FlatMap((x : PreDatasortdef) => allpredatatycodef_topdefs(x), prespec.predatatycodeflist)
    val size_defs : List[PreSigOp] = prespec.sizefctdeflist
    val less_defs : List[PreSigOp] = prespec.lessprddeflist
    val cdefs : List[PreConstructorDef] = prespec.predatatycodeflist flatMap (x => x.preconstructordeflist)
    // Selectors are collected without duplicates. The list starts from the first constructor's
    // selectors and appends later ones not already present; for example, constructors with (.x,
    // .y) and (.y, .z) give .x, .y, .z.
    val sels : List[PreSelector] = if (cdefs.isEmpty) Nil else cdefs.tail.foldLeft(cdefs.head.preselectorlist)((presels, cd) => {
      presels ::: cd.preselectorlist.filterNot(_ memberOf presels)})

    //Now add new variables from pregendataspec. Those are the selectors of form ^name, i.e. they start
    //with a . (dot), they have no arguments, and a variable name (not a keyword) follows as ^xyz.
    val (postdotsels, othersels) =
      // Only selectors with prioint 1 whose name is a dot followed by a lowercase letter count,
      // e.g. ".xs"; ".Xs" and "." do not.
      sels.partition(s => { val selname = s.selectorsymloc.sym.name;  
      s.prioint == 1 && selname.length >= 2 && selname(0) == '.' && 'a' <= selname(1) && selname(1) <= 'z'}) 
    // Pairs each candidate with its name minus the leading dot.
    val vnamepostsels = postdotsels.map(sel => (sel.selectorsymloc.sym.name.drop(1), sel))
    // Drops a candidate whose name clashes with a less predicate, a size function, a declared
    // variable of a different type, an op of the parameter or used specs, or another selector
    // name. A same-named variable of equal type is kept here but not re-added below.
    val oksels = vnamepostsels.filterNot({case (na1, sel1) => 
      prespec.lessprddeflist.exists(_.symloc.sym.name == na1) || 
      prespec.sizefctdeflist.exists(_.symloc.sym.name == na1) || 
      prespec.vardeflist.exists(vd => (vd.symloc.sym.name == na1 && ! vd.pretype.pretype_equals(sel1.pretype))) ||
      prespec.parameterspec.isDefined && prespec.parameterspec.get.spec.specops.exists(_.opsym.name == na1) ||
      prespec.usedspeclist.exists(_.spec.specops.exists(x => x.opsym.name == na1)) ||
      othersels.exists(_.selectorsymloc.sym.name == na1)}) 

    // The new variable's symbol is the name passed through StringFct.trim_final_digits, with the
    // selector's location and type and an empty comment.
    val selvardefs = oksels.map({case (na, sel) => {
	//Just take the selector ^name to compute ^name1 and then the same type. 
	val pfxsym = Symbol(StringFct.trim_final_digits(na))
	PreSigVar(SymbolAndLocation(pfxsym, sel.selectorsymloc.loc), 
		  this.pretypetotype(sel.pretype), sel.pretype, false, StringAndLocation("", ZeroLocation))}} )
    
    // Declared variables come first. A selector variable is appended only if no variable with the
    // same symbol exists, so the first one wins.
    var allvardefs = prespec.vardeflist
    selvardefs.foreach ( selv =>
      if (allvardefs.forall(vd => vd.symloc.sym != selv.symloc.sym))
	allvardefs = allvardefs :+ selv
    )

    val (err1, csig) = install_presigdefs(List(), op_defs ::: size_defs ::: less_defs, List(), allvardefs)
    // If installing ops or variables fails, nothing further is installed and only those errors are
    // returned.
    if (!err1.isEmpty) return err1

    val varlist = csig.varcommentlist.map(_._1)
    //In the dataspec, datasort axioms rigvars also contain the parallel variables, so the
    //popdefs for constructors with similar first arguments (not just identical) work properly.
    val rigvars = varlist ::: 
    	List(GlobalSig.bool_var)
    //BUILD OP DEFS FOR LESS PRD, SIZE FCT, SELECTORS
    val (pop_defs, total_sels) = GlobalSig.withCurrentSig(csig.csigtosig, list_tuple2_mapcan((x : PreDatasortdef) => allpredatasortdef_popdefs(x, rigvars), prespec.predatatycodeflist))

    val err2 = installPOpDefs(pop_defs)._1
    val err3 = install_presigdefs(List(), total_sels, List(), List())._1

    // Both installations run even when the first reports errors; the two error lists are returned
    // concatenated.
    err2:::err3
  }
  
}
