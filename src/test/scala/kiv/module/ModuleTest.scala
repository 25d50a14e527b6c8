/*
 * Tests module parsing against two small specifications, with stack as the export and arr as the
 * import. The shared head text declares the implementing procedures and the mapping, and each test
 * appends declarations or more mapping entries. The success test checks the parsed fields, and the
 * error tests check the message ending.
 */
package kiv.module

import kiv.expr._
import kiv.parser.Parse
import kiv.spec.{Opmap, Sortmap, Spec}
import kiv.spec.DataspecTest.{sort, spec}
import org.junit.Assert._
import org.junit.Test

object ModuleTest {
  /**
   * Lazy, so each specification is parsed once, on first use, and shared by all tests.
   */
  lazy val stack: Spec = spec("specification sorts stack; constants empty : stack; functions push : nat, stack -> stack; variables st : stack; end specification")
  lazy val arr: Spec = spec("specification sorts arr; constants new : arr; functions put : arr, nat -> arr; variables a : arr; k : nat; end specification")
  /**
   * Ends inside the mapping with no declarations, so every test must append the rest of the module
   * text, including end module.
   */
  val head = "module stackimpl \"stacks by arrays\" export stack import arr\n  procedures emptyp() : arr; pushp(nat, arr) : arr;\nmapping stack -> arr; empty -> emptyp; push -> pushp; "
  def module(text: String): Module = Parse.parse_module(text, List("stack" -> stack, "arr" -> arr))
  /**
   * Returns an empty string when the text parses, else the message of the KIVError thrown.
   */
  def error(text: String): String = try { module(text); "" } catch { case e: kiv.util.KIVError => e.getMessage }
}

class ModuleTest {
  import ModuleTest._

  @Test def stackimpl(): Unit = {
    val m = module(head + "\ndeclarations\n  emptyp() { return new }\n  pushp(k, a) { return put(a, k) } \"adds k\"\nend module")
    assertEquals(("stackimpl", stack, arr, "stacks by arrays"), (m.modulename, m.exportspec, m.importspec, m.comment))
    // The pattern needs exactly four maps in this order and throws a MatchError otherwise; the
    // fourth map is not inspected.
    val List(Sortmap(st, _, List(ar), None, None, ""), Opmap(Op(Symbol("empty"), _, _), _, List(Isproc(e)), ""), Opmap(Op(Symbol("push"), _, _), _, List(Isproc(p)), ""), _) = m.mapping.symmaps
    assertEquals((sort("stack"), sort("arr"), m.procs), (st, ar, List(e, p)))
    assertEquals(List(("emptyp", Nil, "return new", ""), ("pushp", List("k", "a"), "return put(a, k)", "adds k")),
      m.decls.map(d => (d.proc.procsym.name, d.fvalueparams.map(_.xovsym.name), d.prog.toString, d.comment)))
  }

  @Test def exportOnlyOperation(): Unit =
    // push belongs to stack, not to arr, so calling it inside a declaration fails; the message
    // ends with the caret marker and then the error line.
    assertTrue(error(head + "declarations pushp(k, a) { return push(k, empty) } end module").endsWith("^---\nUnknown function push."))

  @Test def unknownSort(): Unit =
    // Appending arr -> arr to the mapping yields the error that sort arr is not mapped.
    assertTrue(error(head + "arr -> arr; end module").endsWith("^--\nsort arr is not mapped."))
}
