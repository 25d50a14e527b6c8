package kiv.prog

/** Prints programs in the syntax the parser reads. */
object ProgPrinter {
  def pp(p: Prog): String = p match { case pr: Product => pr.productPrefix + pr.productIterator.mkString("(", ", ", ")") }
}
