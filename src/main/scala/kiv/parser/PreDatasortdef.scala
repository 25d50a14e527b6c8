package kiv.parser

/** A data sort definition: the sort (with its type variables) and its constructors. */
case class PreDatasortdef(datatyco: PreTyCo, typevarlist: List[PreType], datatycocomment: StringAndLocation,
                          preconstructordeflist: List[PreConstructorDef]) {
  def pretypes: List[PreType] = preconstructordeflist.flatMap(_.preselectorlist.map(_.pretype))
  def kivComments: List[StringAndLocation] = (datatycocomment :: preconstructordeflist.map(_.comment)).filter(_.str != "")
}

/** A constructor (a symbol, number or string) with its selectors and its optional test predicate. */
case class PreConstructorDef(constructorsym: TokenAndLocation, preselectorlist: List[PreSelector],
                             constructorprd: Option[(TokenAndLocation, Int)], comment: StringAndLocation)
