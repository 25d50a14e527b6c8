/*
 * Signature entry that carries a PreProcType and a Boolean flag, and adds that type's data to what
 * it reports.
 */
package kiv.parser

//derived syntax classes



case class PreSigProc(override val symloc : SymbolAndLocation, val preproctype : PreProcType, 
		      val determp : Boolean, override val comment : StringAndLocation) extends PreSigEntry {  
  /**
   * The inherited locations come first and the type's locations follow.
   */
  override def locations = super.locations ::: preproctype.locations
  override def getAllPreTypes : List[PreType] = preproctype.getAllPreTypes
}
