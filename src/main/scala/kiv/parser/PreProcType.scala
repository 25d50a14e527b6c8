/*
 * Holds the parameter and result pre-types of a procedure signature and gathers source locations
 * from all of them.
 */
package kiv.parser

import kiv.signature._
import kiv.util.KivType

case class PreProcType(svalueparams: List[PreType],
                       svarparams:   List[PreType],
                       soutparams:   List[PreType],
                       resulttype:   PreType)
  extends KivType with SourceLocation with InstallSigPreProcType {
  override def locations : List[Location] = getAllPreTypes.flatMap(s => s.pretycolocs)
  def getAllPreTypes: List[PreType] =
    // A result type equal to the unit type is left out, so it adds no locations.
    svalueparams ::: svarparams ::: soutparams :::
      (if (resulttype == GlobalSig.unit_type) Nil else List(resulttype))
}
