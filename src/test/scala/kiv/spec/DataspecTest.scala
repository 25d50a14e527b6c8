/*
 * Tests data specifications: constructors, selectors with their setters and domains, size
 * functions, order predicates, and the variables the selectors imply. The helpers parse a
 * specification under the name s, with earlier specifications passed by name, and turn a KIVError
 * into its message. The shared elem and list specifications are parsed lazily and reused by
 * SpecTest. list takes elem as its parameter, and its postfix selectors, prefix size function and
 * infix order predicate give the operations and priorities that the tests check.
 */
package kiv.spec

import kiv.expr._
import kiv.parser.Parse
import kiv.signature.GlobalSig
import org.junit.Assert._
import org.junit.Test

object DataspecTest {
  /**
   * A sort is a type application of a constructor with arity 0 to no arguments.
   */
  def sort(s: String): Type = Type.mktyap(TyCo(Symbol(s), 0), Nil)
  def fun(args: Type*)(res: Type): Type = Type.mkfuntype(args.toList, res)
  /**
   * The names in specs are the names the spec text can refer to in using or parameter clauses.
   */
  def spec(text: String, specs: (String, Spec)*): Spec = Parse.parse_spec(text, "s", specs.toList)
  /** The message of the error that parsing text gives. */
  def error(text: String, specs: (String, Spec)*): String = try { spec(text, specs: _*); "" } catch { case e: kiv.util.KIVError => e.getMessage }
  lazy val elem: Spec = spec("data specification elem = a | b; variables e : elem; end data specification")
  /**
   * Only nil has no selectors, so the selectors of cons are partial.
   */
  lazy val list: Spec = spec(
    """data specification "lists"
      |  parameter elem
      |  list = nil | cons(.first : elem postfix; .rest : list postfix) "adds an element";
      |  size functions # : list -> nat prefix;
      |  order predicates < : list, list infix 5;
      |end data specification""".stripMargin, "elem" -> elem)
}

class DataspecTest {
  import DataspecTest._
  /**
   * The types that the expected operations are built from.
   */
  val (el, li, nat, bool) = (sort("elem"), sort("list"), GlobalSig.nat_type, GlobalSig.bool_type)

  @Test def dataspecs(): Unit = {
    // a sort of constants only
    assertEquals((List(TyCo(Symbol("elem"), 0)), List(Op(Symbol("a"), el), Op(Symbol("b"), el))), (elem.specsorts, elem.specops))
    // lists over the parameter: constructors, selectors (partial .first with its setter), size function, order predicate
    assertEquals(("generic data", Some(elem), "lists"), (list.speckind, list.paramspec, list.speccomment))
    assertEquals(List("elem", "list"), list.specsorts.map(_.tycosym.name))
    // The third Op argument is the priority, and each expected value matches the fixity declared
    // in list.
    for (op <- List(Op(Symbol("nil"), li), Op(Symbol("cons"), fun(el, li)(li)), Op(Symbol(".first"), fun(li)(el), 1), Op(Symbol(".rest"), fun(li)(li), 1),
                    Op(Symbol(".first:="), fun(li, el)(li), -12), Op(Symbol("#"), fun(li)(nat), -1), Op(Symbol("<"), fun(li, li)(bool), 5)))
      assertTrue(op.toString, list.specops.contains(op))
    // Both selectors and both setters get a domain, because nil has no selectors.
    assertEquals(List(Symbol(".first"), Symbol(".first:="), Symbol(".rest"), Symbol(".rest:=")), list.specsignature.popdomains.map(_._1.opsym))
    // The declared e comes first, followed by one variable for each postfix selector, named
    // without its dot.
    assertEquals(List(Xov(Symbol("e"), el), Xov(Symbol("first"), el), Xov(Symbol("rest"), li)), list.specvars)
    // list defines a single sort, with nil and cons as its constructors in the order written.
    val List(Datasortdef(`li`, List(nilc, consc), _)) = list.datasortdefs
    assertEquals((Op(Symbol("nil"), li), "adds an element", 2), (nilc.constr, consc.comment, consc.selectors.length))
    // a specification using another one
    val pair = spec("data specification using list pair = mk(.l : list postfix; .r : elem postfix); variables p : pair; end data specification", "list" -> list)
    assertEquals(List("elem", "list", "pair"), pair.specsorts.map(_.tycosym.name))
    // A specification that only uses another one has no parameter and the kind "data".
    assertEquals((List(list), None, "data"), (pair.usedspecs, pair.paramspec, pair.speckind))
    assertTrue(pair.specops.contains(Op(Symbol("mk"), fun(li, el)(sort("pair")))))
  }

  @Test def errors(): Unit = {
    // The unknown specification nosuch is reported with its position and its line of text.
    assertTrue(error("data specification\nusing elem, nosuch x = c; end data specification", "elem" -> elem)
      .startsWith("Parser error at line 2, column 13:\n using elem, nosuch x = c; end data specification\n"))
    // A selector result type may not contain type variables.
    assertTrue(error("data specification box = mk(.v : 'a postfix); variables x : box; end data specification")
      .contains("Selector .v has target type 'a with illegal type variables 'a"))
    // Each new sort needs at least one declared variable, and box has none.
    assertEquals("You must provide at least one (static) variable for the following sort: box",
      error("data specification box = mk(v : nat); end data specification"))
  }

  /** The domains of partial selectors (PreselectorParserActions). */
  @Test def selectorDomains(): Unit = {
    // val belongs to a constructor with a test predicate, left and .f belong to node, and empty
    // has no selectors.
    val t = spec("""data specification
      |  tree = leaf(val : nat) with isleaf | node(left : tree; .f : nat -> nat postfix) | empty;
      |  pos = mk(x : nat);
      |  variables t : tree; n : nat; p : pos;
      |end data specification""".stripMargin)
    // A selector with a test predicate has that predicate as its domain. Any other selector's
    // domain says the argument was built by its constructor, and a function-typed selector or
    // setter adds the extra lambda over the function's argument.
    assertEquals(List("val" -> "lambda t : tree. isleaf(t)", // a test predicate
      "left" -> "lambda t : tree. ex t0 : tree, f0 : (nat -> nat). t = node(t0, f0)", // other constructors with selectors
      ".f" -> "lambda t : tree. lambda n0 : nat. ex t0 : tree, f0 : (nat -> nat). t = node(t0, f0)", // a function type
      ".f:=" -> "lambda t : tree, f0 : (nat -> nat). lambda n0 : nat. ex t0 : tree, f0 : (nat -> nat). t = node(t0, f0)"),
      t.specsignature.popdomains.map(d => (d._1.opsym.name, d._2.toString)))
    // only constants lack the selector; x is total
    assertEquals("lambda rest : list. not rest = nil", list.specsignature.popdomains.head._2.toString)
    // pos has one constructor, so its selector x is total and gets no domain.
    assertTrue(t.specops.contains(Op(Symbol("x"), fun(sort("pos"))(nat))))
  }

  /** The variables that .name selectors imply (install_pregendataspec). */
  @Test def selectorVariables(): Unit = {
    // Only lower-case postfix selectors that are not already declared and are not size functions
    // yield a variable. Digits are stripped, so .m3 gives m.
    val s = spec("""data specification
      |  sq = mk(.w : nat postfix; .Up : nat postfix; .h : nat postfix; .m3 : nat postfix; .len : nat postfix; v : nat; .k : nat);
      |  variables h : nat; s : sq;
      |  size functions len : sq -> nat;
      |end data specification""".stripMargin)
    // not .Up (upper case), .h (declared), .len (a size function), v and .k (no postfix selectors); .m3 gives m
    assertEquals(List("h", "s", "w", "m"), s.specvars.map(_.xovsym.name))
  }
}
