/*
 * Wraps an already built spec together with a list of symbol renamings. Every pre-spec query
 * returns empty or None, so it adds no presignature, specs, types, expressions, variables,
 * declarations or theorems during parsing.
 */
package kiv.parser

import kiv.spec._

import scala.collection.immutable.List

case class PreRenamedSpec(obj : Spec, speccomment : StringAndLocation, list : List[PreSymren]) extends PreSpec {
  override val optPresignature : Option[PreSignature] = None
  override def specifications : List[SpecAndLocation] = List()
  override def toplevelTypeDefs : List[PreSigTyCo] = List()
  override def toplevelExprs : List[PreExpr] = List()
  override def toplevelDeclaredVariables : List[PreXov] = List()
  override def declarations : List[PreDeclaration] = List()
  override def allPreTheorems : List[PreTheorem] = List()
  override def axioms : List[PreTheorem] = List()
}
