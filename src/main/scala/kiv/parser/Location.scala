package kiv.parser

/** A place in the parsed text: line and column (from 0), character position and length. */
case class Location(line: Int, column: Int, position: Int, length: Int)

object Location {
  /** Locations are passed where an optional location is expected. */
  implicit def toOptLocation(loc: Location): Option[Location] = Some(loc)
  /** An optional location that ++ completes by another. */
  case class OptLocation(optloc: Option[Location]) {
    def ++(other: Option[Location]): Option[Location] = optloc orElse other
  }
}

/** Something with source locations; location is the first of them. */
trait SourceLocation {
  def locations: List[Location]
  def location: Option[Location] = locations.headOption
}

/** A token's value: a string, symbol or number and where it stands. */
sealed trait TokenAndLocation { def loc: Location }
case class StringAndLocation(str: String, loc: Location) extends TokenAndLocation
case class SymbolAndLocation(sym: Symbol, loc: Location) extends TokenAndLocation
case class IntAndLocation(int: BigInt, loc: Location) extends TokenAndLocation

/** A token that also records its terminal (LABELTOK for labels). */
class StringAndLocationAndTokenForm(str: String, loc: Location, val token: Short) extends StringAndLocation(str, loc) {
  def locations: List[Location] = List(loc)
}

/** A specification named in a text, and where. */
case class SpecAndLocation(spec: kiv.spec.Spec, loc: Location)
