/*
 * Tests the renaming, actualization and instantiation of specifications, and the errors of their
 * symbol maps. sigspec builds a basic specification straight from signature text, joined with a
 * parameter's signature when one is given. gen is parametrized by param, which has an overloaded
 * constant d. act is the actual specification for it, and inst turns a mapping text into an
 * instantiation of gen with act and returns its error message. The tests compare the sorts,
 * operations, variables and selector domains that result, or the exact error texts.
 */
package kiv.spec

import kiv.expr._
import kiv.parser.Parse
import org.junit.Assert._
import org.junit.Test

object SpecTest {
  import DataspecTest._
  lazy val num: Spec = spec("data specification num = zero | one; variables u : num; end data specification")
  /** A specification with the signature text; gen has param as parameter. */
  def sigspec(text: String, param: Option[Spec] = None): Spec =
    // foldRight over the Option gives the parsed signature alone for None, and param's signature
    // unioned with it for Some.
    Spec("", "basic", param.foldRight(Parse.parse_sig(text, Nil).csigtosig)(_.specsignature union _), Nil, param, Nil, Nil, Nil, Nil, "")
  /**
   * d is declared twice, as elem and as nat, so a mapping must name its type.
   */
  lazy val param: Spec = sigspec("sorts elem; constants c : elem; d : elem; d : nat; procedures p(elem); variables x : elem;")
  lazy val gen: Spec = sigspec("sorts elem; box; type constructors bag(1); functions mk : elem -> box; fst : box -> elem;", Some(param))
  lazy val act: Spec = sigspec("sorts num; constants zero : num; procedures r(num); s(num, nat); variables u : num;")
  /**
   * Returns "" when the instantiation succeeds, so error checks fail if no error is raised.
   */
  def inst(maps: String): String = error("instantiate gen with act by mapping " + maps + " end instantiate", "gen" -> gen, "act" -> act)
}

class SpecTest {
  import DataspecTest._
  import SpecTest._
  val (el, nat, lst) = (sort("elem"), kiv.signature.GlobalSig.nat_type, sort("lst"))
  /**
   * Writes each operation as "name : type" so whole lists can be compared as strings.
   */
  def ops(s: Spec): List[String] = s.specops.map(op => op.opsym.name + " : " + op.typ)

  @Test def rename(): Unit = {
    // "rest -> tl" renames the variable rest, while the selector .rest keeps its name, as the
    // results below show.
    val r = spec("rename \"renamed\" list by morphism list -> lst; nil -> empty; cons -> add; .first -> .hd; rest -> tl; end rename", "list" -> list)
    assertEquals(("renamed", List(list), "renamed"), (r.speckind, r.usedspecs, r.speccomment))
    assertEquals(List("elem", "lst"), r.specsorts.map(_.tycosym.name))
    // Renamed operations keep their places, and the two setters come last.
    assertEquals(List("a : elem", "b : elem", "empty : lst", "add : elem, lst -> lst", ".hd : lst -> elem", ".rest : lst -> lst", "# : lst -> nat",
      "< : lst, lst -> bool", ".first:= : lst, elem -> lst", ".rest:= : lst, lst -> lst"), ops(r))
    // Index 4 is .hd, which keeps priority 1, and index 7 is <, which keeps 5.
    assertEquals((1, 5), (r.specops(4).prioint, r.specops(7).prioint)) // priorities are kept
    assertEquals(List(Xov(Symbol("e"), el), Xov(Symbol("first"), el), Xov(Symbol("tl"), lst)), r.specvars)
    // the partial .first is renamed in the second pass, with its domain
    assertEquals(".hd" -> "lambda tl : lst. not tl = empty", r.specsignature.popdomains.map(d => (d._1.opsym.name, d._2.toString)).head)
    assertEquals("add", r.datasortdefs.head.constructordefs(1).constr.asInstanceOf[Op].opsym.name)
  }

  @Test def actualize(): Unit = {
    // e -> u maps the parameter's variable onto num's own variable.
    val a = spec("actualize list with num by morphism elem -> num; a -> zero; b -> one; e -> u; end actualize", "list" -> list, "num" -> num)
    assertEquals(("actualized", List(list, num)), (a.speckind, a.usedspecs))
    // The actual sort num comes before list, and elem no longer appears.
    assertEquals(List("num", "list"), a.specsorts.map(_.tycosym.name))
    assertTrue(ops(a).containsSlice(List("zero : num", "one : num", "nil : list", "cons : num, list -> list", ".first : list -> num")))
    // e is mapped onto u, so the variable list starts with u.
    assertEquals(List("u", "first", "rest"), a.specvars.map(_.xovsym.name))
  }

  @Test def instantiate(): Unit = {
    val i = spec("""instantiate list with num by mapping
      |  elem -> num; a -> zero; b -> one;
      |morphism list -> numlist; cons -> add;
      |end instantiate""".stripMargin, "list" -> list, "num" -> num)
    // A mapping renames the parameter, and the morphism part then renames the remaining symbols of
    // list.
    assertEquals(("instantiated", List("num", "numlist")), (i.speckind, i.specsorts.map(_.tycosym.name)))
    assertTrue(ops(i).containsSlice(List("zero : num", "one : num", "nil : numlist", "add : num, numlist -> numlist", ".first : numlist -> num")))
    // Under instantiation e stays as a variable of type num, next to num's own u.
    assertEquals(List("u : num", "e : num", "first : num", "rest : numlist"), i.specvars.map(x => x.xovsym.name + " : " + x.typ))
    // a sort mapped to a tuple, with restriction and equality; an operation mapped to an expression
    val t = spec("instantiate gen with act by mapping elem -> num, nat restriction lambda v : num, n : nat. n = 0 equality lambda v : num, n : nat, w : num, m : nat. n = m; " +
      "c -> zero, (0 : nat); d : elem -> u, (1 : nat); d : nat -> (2 : nat); p -> s; end instantiate", "gen" -> gen, "act" -> act)
    // Taking elem as a pair adds an argument to mk and turns fst's result into a tuple.
    assertEquals(List("zero : num", "mk : num, nat -> box", "fst : box -> (num, nat)"), ops(t))
  }

  @Test def errors(): Unit = {
    // foo is not a symbol of list, and the message shows its position with the text.
    assertTrue(error("rename list by morphism nil -> empty; foo -> bar; end rename", "list" -> list).contains("column 39:\n rename list by morphism nil -> empty; foo -> bar"))
    // A renaming may not map an operation to a number.
    assertEquals("Unexpected type for number in preopren-opren.\nDynamic type error in preopren-opren.", error("rename list by morphism nil -> 0; end rename", "list" -> list))
    assertEquals("Trying to map procedure p to non-procedure zero. A procedure can only be mapped to a procedure.", inst("elem -> num; p -> zero;"))
    // Every symbol but elem is mapped, so the message ends by naming elem.
    assertTrue(inst("c -> zero; d : elem -> zero; d : nat -> (0 : nat); p -> r;").endsWith("\nParameter sort elem is not mapped."))
  }

  @Test def checks(): Unit = {
    // A restriction of num has to be a predicate num -> bool, and v has type num.
    assertTrue(inst("elem -> num restriction lambda v : num. v; c -> zero; d : elem -> zero; d : nat -> (0 : nat); p -> r;")
      .startsWith("The restriction lambda v : num. v of sort elem is no predicate of type num -> bool."))
    // mk is from gen itself, not from param, so it cannot be mapped.
    assertTrue(inst("elem -> num; mk -> zero; c -> zero; d : elem -> zero; d : nat -> (0 : nat); p -> r;").startsWith("mk is no parameter symbol"))
    // n2's variable first is declared nat.
    val n2 = sigspec("sorts num; constants zero, one : num; variables first : nat;")
    // list's variable first becomes num under elem -> num, so it clashes with n2's variable first.
    assertEquals("Variable first of type num clashes with a variable of the actual specifications.",
      error("actualize list with n2 by morphism elem -> num; a -> zero; b -> one; end actualize", "list" -> list, "n2" -> n2))
  }

  /** The errors of presymmaptosymmap that a text can give. */
  @Test def symmapErrors(): Unit = {
    // Each mapping text is tried alone. The failure message includes the text and the actual
    // error.
    for ((maps, msg) <- List("bag(nat) -> num;" -> "is not a (polymorphic) sort", "num -> nat;" -> "sort num is not mapped.",
      "0 -> zero;" -> "mapping number 0 currently not supported", "\"s\" -> zero;" -> "currently not supported", "foo -> zero;" -> "Undefined symbol foo mapped.",
      "p : elem -> r;" -> "Type given for mapped symbol p  that is not a variable", "c : nat -> zero;" -> "Mapped operation/variable c not available with type nat.",
      "d -> zero;" -> "Overloaded symbol d mapped.", "x -> zero;" -> "Trying to map variable x to non-variable zero.", "p -> r, r;" -> "to a list of procedures/expressions"))
      assertTrue(maps + ": " + inst(maps), inst(maps).contains(msg))
  }

  /** The errors of presymren_symren. */
  @Test def symrenErrors(): Unit = {
    // A renaming may not map an operation to a string.
    assertTrue(error("rename list by morphism nil -> \"x\"; end rename", "list" -> list).startsWith("Unexpected type for string in preopren-opren."))
    // cons has one operation, so it cannot be renamed to the two names c1, c2.
    assertTrue(error("rename list by morphism cons -> c1, c2; end rename", "list" -> list).startsWith("Unexpected length of typelist in preextopren-extopren for operation cons."))
    // Here elem maps to num, num, so fst's result becomes a pair, and renaming fst in the morphism
    // part reaches these typelist errors.
    for ((ren, msg) <- List("fst -> 5;" -> "Unexpected typelist for number", "fst -> \"s\";" -> "Unexpected typelist for string", "fst -> f;" -> "Unexpected typelist in",
      "fst -> 1, 2;" -> "Unexpected type for number 1", "fst -> \"s\", \"t\";" -> "Unexpected type for string s"))
      assertTrue(ren + ": " + inst("elem -> num, num; c -> zero, zero; d : elem -> zero, zero; d : nat -> (0 : nat); p -> r; morphism " + ren), inst("elem -> num, num; c -> zero, zero; d : elem -> zero, zero; d : nat -> (0 : nat); p -> r; morphism " + ren).startsWith(msg))
  }
}
