package kiv.util

object Basicfuns {
  private val failure = new Failure
  /** Signals that a partial function has no result. */
  def fail: Nothing = throw failure
  /** The value of a, or of b if a fails. */
  def orl[A](a: => A, b: => A): A = try a catch { case _: Failure => b }
}
