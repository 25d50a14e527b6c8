package kiv

package object parser {
  /** The location of things that stand nowhere in the text. */
  val ZeroLocation: Location = Location(0, 0, 0, 0)
  /** The token form of labels. */
  val LABELTOK: Short = Terminals.UNKNOWN
}
