/*
 * Builds and matches a sort during parsing: an arity-zero constructor applied to no arguments,
 * with its symbol's location kept.
 */
package kiv.parser

// PreSorts exist only during parsing.
object PreSort {
  def apply(symloc: SymbolAndLocation) : PreType = PreTyAp(PreTyCo(symloc, 0), Nil)
  def apply(sym : Symbol) : PreType = PreTyAp(PreTyCo(sym, 0), Nil)
  def unapply(ty : PreType) : Option[SymbolAndLocation] = ty match {
    case PreTyAp(PreTyCo(pretycosymloc, 0), Nil) => Some(pretycosymloc)
    case _ => None
  }
}
