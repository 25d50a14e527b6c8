/*
 * Tests the program parser against a signature with sorts, procedures and exceptions. Each
 * construct is printed back in the syntax it was read in, and the result parses again to an equal
 * program. Exception specifications and program formulas are also printed back, and the tests
 * check the parser's error messages and its type inference. The collector methods are run on the
 * unresolved pre-program that sits inside a box formula.
 */
package kiv.parser

import kiv.expr.{Box, Dia}
import kiv.prog._
import kiv.signature.Csignature
import kiv.util.Parsererror
import org.junit.Assert._
import org.junit.Test

object ProgTest {
  /**
   * The procedure pr has three parameter groups separated by semicolons, and a nat result. The
   * error tests show that the second group holds reference parameters and the third holds output
   * parameters.
   */
  lazy val csig: Csignature = Parse.parse_sig(
    """sorts elem;
      |constants c : elem; e1 : elem;
      |functions f : elem -> elem; + : nat, nat -> nat infix 9;
      |predicates p : elem; < : nat, nat infix 5;
      |variables x, y : elem; n, m : nat; b : bool;
      |procedures pr(nat; nat; bool) : nat; q(elem); r(nat);
      |""".stripMargin, Nil)
  def prog(s: String): Prog = Parse.parse_prog(s, Nil, csig)
  /**
   * Gives "" when the text parses, so a contains check on a message fails whenever no error is
   * raised.
   */
  def error(s: String): String = try { prog(s); "" } catch { case e: Parsererror => e.getMessage }
  /** The pre-program of a text. */
  def preprog(s: String): PreProg = Parse.parse_preexpr("[" + s + "] true", Nil, csig).asInstanceOf[PreWPFma].prog.asInstanceOf[PreProg]
}

class ProgTest {
  import ProgTest._

  /** A program with each construct, printed back in the syntax it was read in. */
  @Test def constructs(): Unit = {
    // The texts are joined with "; " into a single composition, so one parse covers every
    // construct.
    val text = List("skip", "abort", "x := c, n := n + 1", "x := ?, y :| p", "n := pr(n; m; b)", "{ skip orelse abort }",
      "if p(x) then x := c fi", "if p(x) then x := c else y := c fi", "while n < m do n := n + 1 od",
      "loop n times do x := f(x) od", "let z : nat = n + 1, w : nat = ? in n := z",
      "choose k : nat with k < n in m := k ifnone m := 0 end", "forall k : nat with k < n do q(x) od",
      "q(x)", "n := pr[m](n; m; b)", "atomic p(x) do x := c od", "await p(x)", "test p(x)",
      "try throw e1 catch e1 : skip | default : abort end", "match n with 0 => skip | k => m := k end",
      "run { skip; return n } into m", "{ x := c }*", "when p(x) do x := c od",
      "interleave p(x) : x := c || p(y) : y := c end",
      "@[label l1; action n + 1; skipcall; call; contract(n, m) then cut p(x); invariant n < m exceptions e1 : p(x) decreasing n; " +
        "assume invariant b; decreasing n; structural n; gencut b; establish b; assume b; weakassume b] skip").mkString("; ")
    val pr = prog(text)
    // Printing gives back the exact input text, including the spacing and the keyword forms.
    assertEquals(text, pr.toString)
    // Parsing the printed form again gives an equal program, so printing loses nothing that
    // equality checks.
    assertEquals(pr, prog(pr.toString))
    // Sequential composition nests to the left: the call q(x) is the right child of the inner
    // Comp, and return is the last step. A call with only one value argument has empty reference
    // and output lists.
    val Comp(Comp(_, Call(proc, Apl(List(_), Nil, Nil))), _) = prog("skip; q(x); return")
    assertEquals(Symbol("q"), proc.procsym)
    // n := pr(...) is a parallel assignment that holds a single CallAsg, and its call has one
    // argument in each of the three groups.
    val Parasg(List(CallAsg(kiv.expr.Xov(n, _, _), Call(called, Apl(List(_), List(_), List(_)))))) = prog("n := pr(n; m; b)")
    assertEquals((Symbol("n"), Symbol("pr")), (n, called.procsym))
  }

  @Test def exceptionSpecifications(): Unit =
    assertEquals("e1 : p(x), default : n = 1", Parse.parse_exception_specification("e1 : p(x), default : n = 1", Nil, csig).mkString(", "))

  @Test def programFormulas(): Unit = {
    // Each formula, including the rely-guarantee and vars forms, must print back to its input
    // text.
    for (s <- List("[x := c] p(x)", "<|x := c|> p(x) and b", "[throw e1 exceptions e1 : p(x), default : false] true",
      "rg [x := c] vars x : elem rely b guar b inv b run b : p(x)", "vars x : elem [x := c]", "lastexc(e1)")) {
      assertEquals(s, Parse.parse_expr(s, Nil, csig).toString)
    }
    // Square brackets give a Box and angle-bar brackets give a Dia.
    assertTrue(Parse.parse_expr("[skip] b", Nil, csig).isInstanceOf[Box])
    assertTrue(Parse.parse_expr("<|skip|> b", Nil, csig).isInstanceOf[Dia])
  }

  @Test def errors(): Unit = {
    // In pr(n; m, n; b) the reference group has two arguments where one is declared.
    assertTrue(error("n := pr(n; m, n; b)").contains("should be called with 1 reference parameters"))
    // Leaving out the third group is reported as missing output parameters.
    assertTrue(error("n := pr(n; m)").contains("should be called with 1 output parameters"))
    val e = error("skip; n := b")
    // b has type bool and n has type nat, so the second statement fails, and the column points
    // into that statement.
    assertTrue(e.contains("line 1, column 7") && e.contains("No common type for n"))
    // A nat condition is rejected, and the error is placed at the condition.
    assertTrue(error("if n then skip fi").contains("line 1, column 4"))
  }

  /** The rules of inferProg. */
  @Test def inference(): Unit = {
    assertTrue(error("if b then return n else return x fi").contains("Return Type is different"))
    // A literal 1 given only as a return value gets no type from its context.
    assertTrue(error("n := 1; run { return 1 } into n").contains("Ambiguous expression: 1"))
    assertTrue(error("try pr(n; m; b) catch e1 : x := c end").contains("should have type nat")) // a handler has the type of the try
    assertTrue(error("pr(n; m; b); skip").contains("should have type unit")) // composition needs unit first
    assertTrue(error("let z = n + 1 in z := c").contains("No common type for z"))
    // k has no declared type, so it takes nat from k < n.
    val Choose(List(k), _, _, _) = prog("choose k with k < n in skip end")
    assertEquals(kiv.signature.GlobalSig.nat_type, k.typ)
    // The match variable k takes the type of the scrutinee n.
    assertEquals(kiv.signature.GlobalSig.nat_type, prog("match n with k => m := k end").asInstanceOf[Match].cases.head._1.typ)
  }

  /** The collectors of PreProgExtractFct. */
  @Test def collectors(): Unit = {
    val pp = preprog("let z = n + 1 in { q(x); z := m; r(z) }; if p(y) then @[cut b] return m + 2 fi")
    // The let binds z, so z is not a free variable. The collection order is not fixed by the test,
    // so the names are made distinct and then sorted into the order m, b, x, y.
    assertEquals(List("m", "b", "x", "y"), pp.getFreePreXovs(Nil).map(_.xov.xovsym.name).distinct.sortBy("mbxy".indexOf(_)))
    // Procedures are listed in the order they occur, q before r.
    assertEquals(List("q", "r"), pp.getAllPreProc(Map()).map(_.proc.procsym.name))
    // Collects the numerals from n + 1 and m + 2.
    assertEquals(List(BigInt(1), BigInt(2)), pp.getAllPreNumint.map(_.int))
    assertEquals(1, pp.getAllPreReturns.length)
    // Only the @[cut b] annotation is present.
    assertEquals(1, pp.getAllPreAnnotations.length)
    assertTrue(pp.getAllPreExprs.map(_.toString).contains("p(y)"))
    // e1 is an exception name, not a variable, so only x and y are free.
    assertEquals(List("x", "y"), preprog("try x := c; throw e1 catch e1 : y := c end").getFreePreXovs(Nil).map(_.xov.xovsym.name))
    // A call inside a diamond formula that serves as a condition still counts as a procedure use.
    assertEquals(List("r"), preprog("if <|r(n)|> b then skip fi").getAllPreProc(Map()).map(_.proc.procsym.name))
  }
}
