package kiv.printer

object Prettyprint {
  /** The printed form of x: types, expressions, programs and sequents print in the syntax the parser reads. */
  def xpp(x: Any): String = x match {
    case p: kiv.parser.PreType => p.pp_pretype
    case s: Symbol => s.name
    case l: List[_] => l.map(xpp).mkString(", ")
    case _ => String.valueOf(x)
  }

  /** Formats args by the Lisp-style directives of fmt: ~A (an argument), ~% (a newline), ~n% (n newlines),
    * ~{...~} (the enclosed directives for each element of a list argument), ~^ (stop the iteration after
    * the last element), ~~ (a tilde). */
  def lformat(fmt: String, args: Any*): String = {
    val out = new StringBuilder
    format(fmt, args.toList, out)
    out.toString
  }

  // Formats fmt with args into out; returns the arguments not consumed and whether ~^ ended the text.
  private def format(fmt: String, args0: List[Any], out: StringBuilder): (List[Any], Boolean) = {
    var args = args0
    var i = 0
    while (i < fmt.length) {
      val c = fmt(i)
      if (c != '~' || i + 1 >= fmt.length) { out += c; i += 1 }
      else {
        var j = i + 1
        while (j < fmt.length && fmt(j).isDigit) j += 1
        val count = if (j > i + 1) fmt.substring(i + 1, j).toInt else 1
        fmt(j) match {
          case 'A' | 'a' | 'S' | 's' => out ++= (if (args.isEmpty) "" else xpp(args.head)); args = args.drop(1)
          case '%' => out ++= "\n" * count
          case '~' => out += '~'
          case '^' => if (args.isEmpty) return (args, true)
          case '{' =>
            val end = closing(fmt, j + 1)
            val inner = fmt.substring(j + 1, end)
            var elems: List[Any] = args.headOption match { case Some(l: Iterable[_]) => l.toList case Some(x) => List(x) case None => Nil }
            args = args.drop(1)
            while (elems.nonEmpty) elems = format(inner, elems, out)._1
            j = end + 1
          case other => out += '~' += other
        }
        i = j + 1
      }
    }
    (args, false)
  }

  private def closing(fmt: String, from: Int): Int = {
    var depth = 0
    var k = from
    while (k < fmt.length - 1 && !(depth == 0 && fmt(k) == '~' && fmt(k + 1) == '}')) {
      if (fmt(k) == '~' && fmt(k + 1) == '{') depth += 1
      if (fmt(k) == '~' && fmt(k + 1) == '}') depth -= 1
      k += 1
    }
    k
  }
}

/** The environment of the pretty printer: turns values into print objects. */
class Prepenv {
  def prep_pretyco(container: Any, pos: Int, tyco: kiv.parser.PreTyCo): Prepobj = tyco.pretycosym.name
}
