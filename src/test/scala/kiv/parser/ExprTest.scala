/*
 * Tests expression and signature parsing against one shared signature. That signature has
 * overloaded constants and functions, polymorphic list operations, infix, prefix, postfix and
 * method operations, and a procedure. The tests check signature contents and priorities,
 * round-trip printing, overload resolution, type instantiation and inference, associativity, the
 * list parsers and error messages. Var lets patterns match variables by name.
 */
package kiv.parser

import kiv.expr._
import kiv.signature.{Csignature, GlobalSig, Signature}
import kiv.util.{Parsererror, Signatureerror}
import org.junit.Assert._
import org.junit.Test

object ExprTest {
  /**
   * Parsed once lazily; c and f each have an elem and a nat version, so overloading tests depend
   * on context types.
   */
  lazy val csig: Csignature = Parse.parse_sig(
    """sorts elem;
      |type constructors list(1);
      |constants c : elem; nil : list('a); c : nat;
      |functions f : elem -> elem; f : nat -> nat; g : elem, elem -> elem;
      |  + : nat, nat -> nat infix 9; * : nat, nat -> nat infix 10; ++ : list('a), list('a) -> list('a) infixr 8;
      |  cons : 'a, list('a) -> list('a); - : nat -> nat prefix; ! : nat -> nat postfix; size : elem -> nat method;
      |predicates p : elem; < : nat, nat infix 5;
      |variables x, y : elem; n, m : nat; l : list(elem); b : bool;
      |procedures pr(nat; nat; bool) : nat;
      |""".stripMargin, Nil)
  def expr(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  /**
   * Returns an empty string on success, so a test that expects an error fails its contains check
   * if parsing succeeds.
   */
  def error(s: String): String = try { expr(s); "" } catch { case e: Parsererror => e.getMessage }
}

class ExprTest {
  import ExprTest._
  val elem: Type = TyAp(TyCo(Symbol("elem"), 0), Nil)
  /**
   * Curried, so fun(a, b)(r) builds the type a, b -> r.
   */
  def fun(args: Type*)(res: Type): Type = Type.mkfuntype(args.toList, res)

  /** The self-check of Parse.main: true against the empty signature. */
  @Test def selfcheck(): Unit = {
    // Parses against the empty signature with bool as the expected type.
    val psig = Signature.empty_signature.toCurrentsigWithKeep.toParsersig(Nil)
    assertEquals(GlobalSig.true_rop, Parse.parse_expr("true", psig, GlobalSig.bool_type))
  }

  @Test def signature(): Unit = {
    // containsSlice requires elem to be directly followed by list in the declared sort order.
    assertTrue(csig.sortcommentlist.map(_._1).containsSlice(List(TyCo(Symbol("elem"), 0), TyCo(Symbol("list"), 1))))
    val ops = csig.opcommentlist.map(_._1)
    assertTrue(ops.contains(Op(Symbol("+"), fun(GlobalSig.nat_type, GlobalSig.nat_type)(GlobalSig.nat_type), 9)))
    assertTrue(ops.contains(Op(Symbol("p"), fun(elem)(GlobalSig.bool_type), 0)))
    // The declared forms give these priorities: infixr 8 gives -8, prefix -1, postfix 1 and method
    // 16, while infix 9 keeps 9.
    assertEquals(List(-8, -1, 1, 16), List("++", "-", "!", "size").map(s => ops.find(_.opsym.name == s).get.prioint))
    // Matches pr(nat; nat; bool) : nat, with value, var and out parameters in that order.
    assertEquals(kiv.prog.ProcType(List(GlobalSig.nat_type), List(GlobalSig.nat_type), List(GlobalSig.bool_type), GlobalSig.nat_type),
      csig.proccommentlist.head._1.proctype)
    assertEquals(List(Xov(Symbol("x"), elem), Xov(Symbol("y"), elem)), csig.varcommentlist.map(_._1).take(2))
    // the printed signature parses back to the same one
    assertEquals(csig.csigtosig, Parse.parse_sig(csig.toString, Nil).csigtosig)
  }

  /** Each construct, printed back in the syntax it was read in. */
  @Test def constructs(): Unit = {
    // Every string must already be in the printer's form, since the test compares printing with
    // the input text exactly.
    for (s <- List("x = c", "f(x) = g(x, c)", "n + m * n < - n !", "l ++ l ++ l = (l ++ l) ++ l", "x.size = n",
      "not p(x) and p(y) -> b or b <-> b", "all z : nat. ex x : elem. z = c", "(lambda z : nat. z + 1)(n) = n",
      "(if b then n else m) = n", "(n, x) .1 = n", "(n, x)[.2 := y] = (m, c)", "f[x := c] = f", "x' = x",
      "\"s\" = \"t\"", "(\"a\" : char) = (\"b\" : char)", "always b -> eventually last")) {
      val e = expr(s)
      assertEquals(s, e.toString)
      // Reparsing the printed form must give an equal expression.
      assertEquals(e, expr(e.toString))
    }
  }

  @Test def overloadingAndPolymorphism(): Unit = {
    // f and c are overloaded: the argument decides
    assertEquals(Ap(Op(Symbol("f"), fun(GlobalSig.nat_type)(GlobalSig.nat_type)), List(Op(Symbol("c"), GlobalSig.nat_type))),
      expr("f(c) = n").asInstanceOf[Ap].termlist.head)
    // cons and nil are instantiated at elem
    val Ap(InstOp(cons, consty), List(_, InstOp(nil, nilty))) = expr("cons(x, nil) = l").asInstanceOf[Ap].termlist.head
    assertEquals((Symbol("cons"), Symbol("nil")), (cons.asInstanceOf[Op].opsym, nil.asInstanceOf[Op].opsym))
    assertEquals(TyAp(TyCo(Symbol("list"), 1), List(elem)), nilty)
    assertEquals(fun(elem, nilty)(nilty), consty)
    // a literal takes the type its context needs; an undeclared variable gets an inferred type
    assertEquals(GlobalSig.int_type, Parse.parse_expr("5", csig.toParsersig(Nil), GlobalSig.int_type).typ)
    // w is undeclared, and + forces its type to nat.
    assertEquals(GlobalSig.nat_type, expr("w + 1 = n").asInstanceOf[Ap].termlist.head.asInstanceOf[Ap].termlist.head.typ)
    // Passing w as a variable fixes its type to elem before parsing.
    assertEquals(Xov(Symbol("w"), elem), Parse.parse_expr("w = x", List(Xov(Symbol("w"), elem)), csig).asInstanceOf[Ap].termlist.head)
    // a tuple type known only up to its first component unifies with itself
    assertEquals("w .1 = n and w = w and w = (m, x)", expr("w .1 = n and w = w and w = (m, x)").toString)
  }

  @Test def prioritiesAndAssociativity(): Unit = {
    // * has priority 10 and + has 9, so the product nests on the right.
    val Ap(plus, List(Var("n"), Ap(times, _))) = expr("n + m * n")
    assertEquals(Symbol("*"), times.asInstanceOf[Op].opsym)
    val Ap(_, List(Var("l"), Ap(_, List(Var("l"), Var("l"))))) = expr("l ++ l ++ l") // right associative
    val Ap(_, List(Ap(_, List(Var("n"), Var("m"))), Var("n"))) = expr("n + m + n") // left associative
    // and and or bind tighter than ->.
    val Imp(Conj(_, _), Disj(_, _)) = expr("b and b -> b or b")
  }

  @Test def lists(): Unit = {
    // Each expression gets the type at its position, so 1 becomes int and 2 becomes nat.
    assertEquals(List(GlobalSig.int_type, GlobalSig.nat_type), Parse.parse_typedexprlist("1, 2", List(GlobalSig.int_type, GlobalSig.nat_type), Nil, csig).map(_.typ))
    val a = TyOv(Symbol("'a"))
    // The map instantiates 'a to int; 'b has no entry, so x keeps its own type elem.
    assertEquals(List(GlobalSig.int_type, elem), Parse.parse_insttypedexprlist("1, x", List(a, TyOv(Symbol("'b"))), Some(Map(a -> GlobalSig.int_type)), Nil, csig).map(_.typ))
    assertEquals(List(elem, GlobalSig.nat_type), Parse.parse_exprlist("x, n + 1", Nil, csig).map(_.typ))
  }

  @Test def errors(): Unit = {
    // Column 5 is the second equals sign.
    assertTrue(error("x = = x").contains("line 1, column 5"))
    assertTrue(error("foo").contains("Unknown symbol foo"))
    assertTrue(error("n(x) = n").contains("n is not a function"))
    assertTrue(error("f(c, c)").contains("function requires 1 arguments but gets 2"))
    assertTrue(error("p(n)").contains("Argument n should have the type elem, but can only have type nat"))
    // Both c constants fit, and nothing in c = c picks one.
    assertTrue(error("c = c").contains("Ambiguous expression"))
    assertTrue(error("nil = nil").contains("cannot be inferred")) // ApplySubstitution.applySubstComplete fails
    // The order of the two types in the message is not fixed, so either order is accepted.
    assertTrue(error("n = x").contains("[elem vs. nat]") || error("n = x").contains("[nat vs. elem]")) // Unification.unifypair
    assertTrue(error("all z : nat. z = x").contains("Type Error"))
    // The same name z bound with two types makes the second binding fail.
    assertTrue(error("(all z : nat. z = z) and (all z : bool. z)").contains("z should have type nat"))
    try { Parse.parse_sig("variables v : foo;", Nil); fail() } catch { case e: Signatureerror => assertTrue(e.getMessage.contains("Unknown sort foo")) }
    // A one-argument function declared infix gives a Parsererror about fixity.
    try { Parse.parse_sig("functions ++ : nat -> nat infix 5;", Nil); fail() } catch { case e: Parsererror => assertTrue(e.getMessage.contains("fixity")) }
  }
}

/** Matches a variable by name. */
object Var { def unapply(e: Expr): Option[String] = e match { case Xov(s, _, _) => Some(s.name) case _ => None } }
