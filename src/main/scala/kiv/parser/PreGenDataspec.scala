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
		/**
		 * None, so a complex spec that contains this one adds nothing from it to its unioned
		 * signature.
		 */
		override val optPresignature : Option[PreSignature] = None
		/**
		 * Used specs come before the parameter spec; the base-contract search below uses the
		 * reverse order.
		 */
		override def specifications = (usedspeclist ::: parameterspec.toList)
		
		override def toplevelTypeDefs : List[PreSigTyCo] = List()
		override def toplevelExprs : List[PreExpr] = vardeflist.map(_.toPreXov)

		override lazy val toplevelDeclaredVariables = vardeflist.map(_.toPreXov)
		/**
		 * Plain concatenation, so a type declared in several places appears more than once.
		 */
		override lazy val toplevelTypes = predatatycodeflist.flatMap(_.pretypes) ::: sizefctdeflist.map(_.pretype) ::: lessprddeflist.map(_.pretype) ::: vardeflist.map(_.pretype)
		override def declarations : List[PreDeclaration] = List()
		override def allPreTheorems : List[PreTheorem] = List()
		override def axioms : List[PreTheorem] = List()
		override def toplevelOpdefs:List[PreSigOp] = sizefctdeflist ++ lessprddeflist

    override def findBaseContract(baseContractName : String, specnameOpt : Option[String],
                         extratheorems : List[Theorem], baseContractNameLocOpt : Option[Location]) : Theorem =
      // No theorems of its own are searched, only those reachable via the parameter and used
      // specs.
      findBaseContract(baseContractName, specnameOpt, List(), extratheorems, parameterspec.map(sp => sp.spec).toList ++ usedspeclist.map(sp => sp.spec), baseContractNameLocOpt)

    override def kivComments:List[StringAndLocation] = super.kivComments ::: predatatycodeflist.flatMap(_.kivComments)
	}
