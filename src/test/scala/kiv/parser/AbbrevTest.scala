/*
 * Tests parser abbreviations: parsing an abbreviation list, installing it, resolving an overloaded
 * name by its type, and converting dot-prefixed names back to plain syntax.
 */
package kiv.parser

import kiv.expr.{Ap, Lambda}
import kiv.signature.GlobalSig
import org.junit.Assert._
import org.junit.Test

class AbbrevTest {
  import ExprTest.{csig, expr}

  @Test def abbreviations(): Unit = {
    val abbrevs = Parse.parse_parserabbrevs("abbreviations one = 1 + 0; one = (1 : int); .twice = lambda z : nat. z + z;", csig)
    assertEquals(List("one", "one", ".twice"), abbrevs.map(_._1.name))
    // Grouping by name merges both entries for one into a single entry with two expressions.
    Parse.set_parser_abbreviations(abbrevs.groupBy(_._1).toList.map(p => (p._1, p._2.map(_._2))))
    // Installed abbreviations are global, so the finally block resets them even when an assertion
    // fails.
    try {
      // one is overloaded: its type chooses the expression
      assertEquals(abbrevs.head._2, expr("n = one").asInstanceOf[Ap].termlist(1))
      assertEquals(abbrevs(1)._2, expr("one = (2 : int)").asInstanceOf[Ap].termlist.head)
      val Ap(Lambda(_, _), List(_)) = expr("n .twice = n").asInstanceOf[Ap].termlist.head
    } finally Parse.set_parser_abbreviations(Nil)
  }

  @Test def conversion(): Unit = {
    val parse = new Parse(null, Nil, Map(), GlobalSig.empty_parsersig)
    // Conversion strips the leading dots from type constructor names; text without dots comes back
    // unchanged.
    assertEquals("type constructors list(1); set(1);\nvariables s : set(list(nat));",
      parse.parseConvert(GeneratedParser.AltGoals.goal_other, "type constructors .list(1); .set(1);\nvariables s : .set(.list(nat));"))
    assertEquals("sorts elem; variables x : elem;", parse.parseConvert(GeneratedParser.AltGoals.goal_other, "sorts elem; variables x : elem;"))
  }
}
