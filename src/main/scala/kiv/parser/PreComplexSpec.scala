/*
 * Combines a specification's own parsed parts with those of its nested internal pre-specs into one
 * pre-spec. Each nested presignature is unioned into the top-level one. Theorems, axioms,
 * declarations, label assertions, keywords and comments are appended after the top-level lists.
 * findBaseContract searches every collected pre-theorem and every spec gathered by specifications.
 */
package kiv.parser

import kiv.spec._
import kiv.util._

import scala.collection.immutable.List

case class PreComplexSpec(speccomment : StringAndLocation,
                          extint : List[Boolean],
                          unionGenDataSpec : GendataSpec5,
                          externalPreSpecs : List[SpecAndLocation],	//pre specs
                          internalPreSpecs : List[PreSpec],
                          presignature : PreSignature,
                          cgenlist : List[PreCgen],
                          axiomlist : List[PreSeqTheorem],
                          theoremlist : List[PreTheorem],
                          decls : List[PreAnydeclaration],
                          toplevelLabassertions : List[PreLabAssertion],
                          toplevelSpecKeywords : List[StringAndLocation]) extends PreSpec {
  private val internalPreSigs = internalPreSpecs.flatMap(_.optPresignature)
  /**
   * The fold starts from this spec's own presignature, so with no internal presignatures the union
   * is just presignature; otherwise they are unioned in list order.
   */
  private val unionPreSignature = internalPreSigs.foldLeft(presignature)((presig0, presig1) => presig0 union presig1)

  override val optPresignature : Option[PreSignature] = Some(unionPreSignature)
  override def specifications = (externalPreSpecs ::: internalPreSpecs.flatMap(_.specifications) ::: labassertions.flatMap(_.specopt))
  override def toplevelTypeDefs:List[PreSigTyCo] = unionPreSignature.tycodeflist
  /**
   * Lazy because it reads labassertions, a strict val initialized further down; as a strict val
   * here it would see labassertions before that val is set.
   */
  override lazy val toplevelExprs = unionPreSignature.toplevelExprs ::: allPreTheorems.flatMap(_.getAllPreExprs) ::: decls.flatMap(_.getAllPreExprs) ::: labassertions.flatMap(_.getAllPreExprs)
  override lazy val toplevelDeclaredVariables = unionPreSignature.vardeflist.map(_.toPreXov)
  override def declarations = decls ::: internalPreSpecs.flatMap(_.declarations)
  override lazy val allPreTheorems = axiomlist ::: theoremlist ::: internalPreSpecs.flatMap(_.allPreTheorems)
  override def axioms = axiomlist ::: internalPreSpecs.flatMap(_.axioms)

  /**
   * Primitive.detunion combines the unioned signature's types with every type occurring in
   * toplevelExprs, so types used only inside theorems, declarations or assertions are included.
   */
  override lazy val toplevelTypes = Primitive.detunion(unionPreSignature.toplevelTypes, toplevelExprs.flatMap(_.getAllPreTypes))
  override def toplevelOpdefs:List[PreSigOp] = unionPreSignature.toplevelOpdefs

  /**
   * Top-level label assertions come first, then those of each internal pre-spec in order.
   */
  override val labassertions = (toplevelLabassertions ::: internalPreSpecs.flatMap(_.labassertions) )

  override lazy val specassertions = labassertions.flatMap(_.asserts)
  override lazy val specranges = labassertions.flatMap(_.labranges)
  override val specKeywords = toplevelSpecKeywords ::: internalPreSpecs.flatMap(_.specKeywords)

  override def kivComments:List[StringAndLocation] = super.kivComments ::: internalPreSpecs.flatMap(_.kivComments)
  override def findBaseContract(baseContractName : String, specnameOpt : Option[String], extratheorems : List[kiv.spec.Theorem],
                                baseContractNameLocOpt : Option[Location]) : kiv.spec.Theorem =
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, specifications.map(sp => sp.spec), baseContractNameLocOpt)
}
