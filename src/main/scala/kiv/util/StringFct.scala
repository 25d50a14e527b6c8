package kiv.util

object StringFct {
  def mksym(str: String): Symbol = Symbol(str)
  /** "x12" gives "x"; a name of digits only is kept. */
  def trim_final_digits(str: String): String = {
    val trimmed = str.reverse.dropWhile(_.isDigit).reverse
    if (trimmed.isEmpty) str else trimmed
  }
  def printstacktrace: String = Thread.currentThread.getStackTrace.drop(2).mkString("\n")
}
