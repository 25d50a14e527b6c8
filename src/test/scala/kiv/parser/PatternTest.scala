/*
 * Tests the pattern parser, where a metavariable written with a leading $ stands for a formula,
 * term, program or another kind of syntax. A patterns file is parsed once into the shared lazy
 * entries, which declares the metavariables and their kinds against ExprTest's signature. The
 * tests that parse pattern text evaluate entries first, so that parse has already run before they
 * read patterns. The tests then check the named entries, pattern expressions, sequents and
 * programs, and the order in which a name's kinds are tried.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.prog.{Comp, Parasg}
import kiv.signature.GlobalSig
import kiv.util.Parsererror
import org.junit.Assert._
import org.junit.Test

/**
 * Holds the parse in a lazy val, so it runs at most once however many tests force it.
 */
object PatternTest {
  /** The patterns file that declares the metavariables the tests use. */
  lazy val entries: kiv.heuristic.PatternEntries = Parse.parse_patterns(
    """metavariables
      |  $PHI : formula; $E : expression(nat); $T : term(elem); $P : program; $X : variable(elem); $V : vardecls;
      |  $VL : varlist; $A : assignments; $OP : operation(elem); $H : handlers; $ES : excspecs;
      |pat1 : $PHI and p($T);
      |pat2 : $PHI |- p(f($X)), $E = n; "a sequent"
      |pat3 : { $P; x := c, $A; let $V in $P; try throw $OP catch $H end };
      |""".stripMargin, ExprTest.csig)
}

class PatternTest {
  import ExprTest.csig
  import PatternTest.entries

  @Test def patternsFile(): Unit = {
    // Entries keep the order of the file, and the quoted text after pat2 becomes that entry's
    // comment.
    assertEquals(List("pat1", "pat2", "pat3"), entries.entries.map(_.name))
    assertEquals("a sequent", entries.entries(1).comment)
    assertTrue(entries.entries(1).pattern.isInstanceOf[kiv.proof.Seq])
    // The braces around pat3 are only delimiters: the printed program has none.
    assertEquals("$P; x := c, $A; let $V in $P; try throw $OP catch $H end", entries.entries(2).pattern.toString)
  }

  @Test def patternExpressions(): Unit = {
    entries
    // $PHI is read as a formula metavariable, and $T as a term metavariable with the type declared
    // for it.
    val kiv.expr.Conj(Flmv(phi), kiv.expr.Ap(_, List(Termmv(t, ty)))) = Parse.parse_patexpr("$PHI and p($T)", Nil, csig)
    assertEquals((Symbol("$PHI"), Symbol("$T"), "elem"), (phi, t, ty.toString))
    // $U appears in no declaration, yet these texts still parse and print back unchanged.
    for (s <- List("all x : elem, $VL. $PHI", "[$P exceptions $ES] $PHI", "$X = x and $E = n", "f($U) = f(x)", "lastexc($OP)"))
      assertEquals(s, Parse.parse_patexpr(s, Nil, csig).toString)
    // The undeclared $U takes the type nat from the other side of the equation with n.
    assertEquals(Termmv(Symbol("$U"), GlobalSig.nat_type), Parse.parse_patexpr("$U = n", Nil, csig).asInstanceOf[kiv.expr.Ap].termlist.head)
    assertEquals("$PHI, $E = 1 |- true", Parse.parse_patseq("$PHI, $E = 1 |- true").toString)
    // Once $U is typed nat by the equation, using it as the argument of p fails, and the message
    // gives the position and names the argument.
    try { Parse.parse_patexpr("$U = n and p($U)", Nil, csig); fail() }
    catch { case e: Parsererror => assertTrue(e.getMessage.contains("line 1, column 21") && e.getMessage.contains("Argument $U")) }
  }

  @Test def patternPrograms(): Unit = {
    entries
    // Inside a parallel assignment $A matches as an assignments metavariable, and after the
    // semicolon $P matches as a program metavariable.
    val Comp(Parasg(List(_, Parasgmv(a), _)), Progmv(p)) = Parse.parse_patprog("$X := $T, $A, $X := $T; $P")
    assertEquals((Symbol("$A"), Symbol("$P")), (a, p))
  }

  /** A name with several kinds is a formula before a term (mvtype's order, not the order of declaration). */
  @Test def kindOrder(): Unit = {
    // Declares each of two names with two kinds.
    Parse.parse_patterns("metavariables $K1 : term(nat); $K1 : formula; $K2 : program; $K2 : varlist; p : true;")
    // A Parse built with no input is enough here, since only mvtype is called on it.
    val parse = new Parse(null, Nil, Map(), GlobalSig.empty_parsersig)
    // $K1 and $K2 get different kind numbers, and a name that was never declared gives 0.
    assertEquals((1, 4, 0), (parse.mvtype("$K1"), parse.mvtype("$K2"), parse.mvtype("$K3")))
  }
}
