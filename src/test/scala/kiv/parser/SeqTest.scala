/*
 * Tests the parsing of sequents, theorem lists and parse_any against ExprTest's signature.
 * Sequents and theorem lists must survive being printed and parsed again. parse_any returns
 * different kinds of result depending on the shape of its text, and parse_preformulas keeps only
 * named formulas.
 */
package kiv.parser

import kiv.expr.Xov
import kiv.proof.Seq
import kiv.util.Parsererror
import org.junit.Assert._
import org.junit.Test

class SeqTest {
  import ExprTest.csig

  @Test def sequents(): Unit = {
    val s = Parse.parse_seq("p(x), x = c |- p(c), f(x) = x", Nil, csig)
    // Commas split the formulas on each side of the turnstile.
    assertEquals((2, 2), (s.ant.length, s.suc.length))
    assertEquals(s, Parse.parse_seq(s.toString, Nil, csig))
    // An empty antecedent prints as nothing before "|-".
    assertEquals("|- p(c)", Parse.parse_seq("|- p(c)", Nil, csig).toString)
    // z is typed by inference in one formula and alike in the other
    val z = Parse.parse_preseq("z = n |- m = z", Nil, csig).resseq.ant.head.asInstanceOf[kiv.expr.Ap].termlist.head
    assertEquals(Xov(Symbol("z"), kiv.signature.GlobalSig.nat_type), z)
  }

  @Test def theorems(): Unit = {
    // The quoted text after the second theorem's semicolon is that theorem's comment. Theorems
    // without one get "".
    val ths = Parse.parse_theoremlist("t1 : p(x) |- p(c);\nt2 : n + m = m + n; \"commutativity\"\nt3 : |- p(c);", csig)
    assertEquals(List("t1", "t2", "t3"), ths.map(_.thname))
    assertEquals(List("", "commutativity", ""), ths.map(_.comment))
    // Printing the theorems one per line gives text that parses to the same list.
    assertEquals(ths, Parse.parse_theoremlist(ths.mkString("\n"), csig))
    // The first line parses, and the error is reported in the second line.
    try { Parse.parse_theoremlist("t1 : p(x);\nt2 : p(n);", csig); fail() }
    catch { case e: Parsererror => assertTrue(e.getMessage.startsWith("Parser error at line 2, column 6")) }
  }

  @Test def any(): Unit = {
    // A single formula comes back as an expression, commas give a list, a turnstile gives a Seq,
    // and semicolons give a list of sequents. "name :" gives theorems.
    assertEquals(ExprTest.expr("p(x)"), Parse.parse_any("p(x)", Nil, csig))
    assertEquals(2, Parse.parse_any("p(x), n = m", Nil, csig).asInstanceOf[List[_]].length)
    assertTrue(Parse.parse_any("p(x) |- p(c)", Nil, csig).isInstanceOf[Seq])
    assertEquals(2, Parse.parse_any("p(x) |- p(c); |- p(y)", Nil, csig).asInstanceOf[List[Seq]].length)
    assertEquals("a", Parse.parse_any("a : p(x); b : p(c);", Nil, csig).asInstanceOf[List[kiv.spec.Theorem]].head.thname)
    assertEquals(2, Parse.parse_preformulas("a : p(x); b : p(c);", csig).length)
    // Text without names gives Nil rather than an error.
    assertEquals(Nil, Parse.parse_preformulas("p(x)", csig))
  }
}
