package kiv.heuristic

/** The patterns of a patterns file. */
class PatternEntries(val entries: List[PatternEntry])

/** A named pattern: an expression, sequent or program pattern. */
case class PatternEntry(name: String, pattern: Any, comment: String)
