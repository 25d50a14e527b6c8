/*
 * Turns source text into the parser's pre-objects and final objects: expressions, sequents,
 * programs, patterns, specifications, modules, theorem lists and signatures. A `Parse` instance
 * holds the state for one run (expected types, abbreviations, specs, the mutable parser signature
 * and mode flags), and both the `Lexer` and the `GeneratedParser` it builds are handed the
 * instance itself. The companion's `parse0` creates a fresh instance per call, runs it for a goal
 * code and checks the runtime class of the result. The many `parse_*` entry points choose a goal
 * and a parser signature, optionally prefix the text with "pattern: ", and then unwrap the
 * pre-object. Any failure comes out as a KIV error carrying a located message.
 */
package kiv.parser

import kiv.util._
import kiv.expr._
import kiv.proof._
import kiv.spec._
import kiv.prog._
import kiv.module._
import kiv.mvmatch._
import kiv.signature._
import kiv.heuristic.PatternEntries
import kiv.parser.GeneratedParser.AltGoals.{goal_exprlist=>goal_exprlist_alt}
import kiv.parser.GeneratedParser.AltGoals.{goal_other=>goal_other_alt}

import scala.reflect._

/**
 * Per-run parser state; `parser_sig` is a `var` so `setparsersig` and `reset_parsersignature` can
 * swap it between or during runs.
 */
class Parse(val expr_types : List[Type],
            val parser_abbreviations : List[(Symbol, List[Expr])],
            val specs : Map[String,Spec],
            var parser_sig : Parsersig,
            val inferPoly : Option[Type] = None,
            val inittysubst : Option[Map[TyOv, Type]] = None)
  extends ParserActions with Isigmvtype {

  type Substitution = Map[PreSysTyOv, PreType]
  type Environment = Map[Symbol, PreType]

  val initial_substitution : Substitution = Map[PreSysTyOv, PreType]()
  val initial_substitutions : List[Substitution] = List(initial_substitution)
  val initial_environment : Environment = Map[Symbol, PreType]()

  /**
   * Mode flags read during a run; `convert2627` is true only inside `parseConvert`, whose
   * `finally` sets it back to false.
   */
  var parallel_prog = true
  var ignore_toplevel = false
  var convert2627 = false
  /**
   * Locations collected during a conversion-mode run; `parseConvert` clears the list before
   * parsing and reads it afterwards.
   */
  var postfixlocs : List[Location]= Nil

  def get_parser_abbreviation(sym : Symbol) : Option[List[Expr]] = Primitive.assocsndbag(sym, parser_abbreviations)
  def nthline(line : Int, parserstring : String) : String = {
    val it = parserstring.linesIterator
    var toskip = line
    while(it.hasNext && toskip > 1){
      toskip -= 1; it.next()
    }
    if(it.hasNext) it.next()
    else ""
  }

  // parses in conversion mode and rewrites the type constructor names recorded at postfixlocs
  def parseConvert(goaltype:Short,str:String) : String = {
    var convertedstring = str
    try{
      // Set before parsing so the run records type constructor locations, and cleared in `finally`
      // even when the parse throws.
      convert2627 = true
      postfixlocs = Nil
      // The parse result is discarded; the run matters only for the locations it leaves in
      // `postfixlocs`.
      parse(goaltype, str)
      for(loc <- postfixlocs){
        val origtyconame = str.substring(loc.position, loc.position + loc.length)
        // Only recorded names that begin with '.' are rewritten; all other recorded locations are
        // left as they are.
        if(origtyconame.charAt(0)=='.') {
          val newtyconame = kiv.fileio.convert2627.converttyconame(origtyconame)
          convertedstring = convertedstring.patch(loc.position, newtyconame, loc.length)
        }
      }
      convertedstring
    } finally {
      convert2627 = false
    }
  }

  /**
   * Returns `Any` because the result's type depends on the goal; `Parse.parse0` checks it against
   * the type the caller expects.
   */
  def parse(goaltype : Short, str : String) : Any = {
    val inp : java.io.Reader = new java.io.StringReader(str)
    val lexer = new Lexer(inp, this)
    val parser = new GeneratedParser(lexer, this)
    try {
      // Restarts the generator of fresh type variables so that each run numbers them from the
      // start.
      PreSysTyOv.resetPreSysTyOvGenerator()
      parser.parse(lexer, goaltype)
    }  catch {
      case e : KIVError with SourceLocation =>
        // Prefers the location stored in the error and falls back to the lexer's current position.
        val location = e.location getOrElse lexer.location
        val posstri = "Parser error at line "+(location.line+1)+", column "+(location.column+1)+
          ":\n "+ nthline(location.line+1, str) + "\n"+ (" "*(location.column+1))+ "^" + ("-"*(location.length-1))
        // Rebuilds the error as the same kind, keeping its message list and the original error as
        // cause, and adds the formatted position text.
        val newerror = e match {
          case e:Typeerror => Typeerror(e.errors, posstri, e)
          case e:Parsererror => Parsererror(e.errorstringlist, Some(location), posstri, e)
          case e:Signatureerror => Signatureerror(e.errorstringlist, Some(location), posstri, e)
          case _ => ???
        }
        throw newerror
      // KIV errors without a source location pass through unchanged.
      case e : KIVError => throw e
      // Unwraps the cause of an IllegalArgumentException: with no cause it becomes a plain
      // "internal error", an existing `Parsererror` is rethrown as is, and other KIV errors keep
      // their messages.
      case e : IllegalArgumentException => e.getCause match {
        case null => throw new Parsererror(List("internal error"), cause=e)
        case e : Parsererror => throw e
        case e : KIVError => throw new Parsererror(e.errorstringlist, cause=e)
        case e =>
          val stacktrace = e.getStackTrace.mkString("\n")
          throw new Parsererror(List("internal error: " + e.toString + "\n" + stacktrace), cause=e)
      }
      // Any other throwable becomes a `Parsererror` whose message includes the exception text and
      // its stack trace.
      case e : Throwable =>
        val stacktrace = e.getStackTrace.mkString("\n")
        throw new Parsererror(List("internal error: "+e.toString + "\n" + stacktrace), cause=e)
    } finally {
      // Closes the reader on every path, including after an error.
      inp.close()
    }
  }

  def readparsersig() : Parsersig = parser_sig.clone()
  def setparsersig(csig : Parsersig) : Unit = parser_sig = csig
  def reset_parsersignature() : Unit = parser_sig = GlobalSig.empty_parsersig
  /**
   * Drops the Boolean attached to each entry; a symbol with no entries gives Nil.
   */
  def parser_sig_entries(sym : Symbol) : List[Sigentry] = parser_sig.getOrDefault(sym, Nil).map(x => x._1)
  def parser_sig_entries_ext(sym : Symbol) : List[(Sigentry, Boolean)] = parser_sig.getOrDefault(sym, Nil)
  /**
   * Adds each spec's signature in list order by recursion; the result is true in every case,
   * including for an empty list.
   */
  def addparserspeclistsig(speclist : List[Spec], toplevel : Boolean, addvars : Boolean = false) : Boolean = {
    speclist match {
      case Nil => true
      case speclisthd :: speclisttl => {
        val sig = speclisthd.specsignature
        addparsersig(sig, toplevel, addvars)
        addparserspeclistsig(speclisttl, toplevel, addvars)
      }
    }
  }
}

object Parse {

  type Substitution = Map[PreSysTyOv, PreType]
  type Environment = Map[PrePolyXov, PreType]

  // class name without the trailing '$' of objects
  def classname(x: Any): String = {
    val name = x.getClass.getSimpleName
    val len = name.length-1
    // Removes one trailing '$', so "Foo$" becomes "Foo" and "Foo" stays "Foo".
    if(name(len)=='$') name.substring(0, len) else name
  }

  /**
   * Same as `parse0`, but uses the abbreviations currently held in the companion's global
   * `parser_abbreviations`.
   */
  def parse[A](goaltype : Short, what: String, str: String, sig: Parsersig, inferPoly: Option[Type], params: Map[String,Spec]=Map[String,Spec](), types: List[Type]=null, inittysubst: Option[Map[TyOv, Type]]=None)(implicit ev: ClassTag[A]): (Parse, A) =
    parse0[A](goaltype, what, str, sig, inferPoly, parser_abbreviations, params, types, inittysubst)
  def parse0[A](goaltype: Short, what: String, str: String, sig: Parsersig, inferPoly: Option[Type], abbrevs: List[(Symbol, List[Expr])], params: Map[String,Spec]=Map[String,Spec](), types: List[Type]=null, inittysubst: Option[Map[TyOv, Type]]=None)(implicit ev: ClassTag[A]): (Parse, A) = {
    // Builds a new instance for each call, so no flags or signature changes carry over from one
    // call to the next.
    val pa = new Parse(types, abbrevs, params, sig, inferPoly, inittysubst)
    val res = pa.parse(goaltype, str)
    res match {
      // The `ClassTag` turns this into a real runtime check. For generic types only the erased
      // class is tested, so for `List[Expr]` any `List` matches.
      case y: A => (pa, y)
      case _ => throw new Parsererror(List("parse did not return "+what+" (return type = "+classname(res)+")"))
    }
  }

  def parse_prespec(str: String, specs: List[(String, Spec)]): (PreSpec, String=>Spec) = {
    val (parser, prespec) = parse[PreSpec](GeneratedParser.AltGoals.goal_specification_file, "a specification", str, GlobalSig.empty_parsersig, None, specs.toMap)
    (prespec, specName => parser.convertPreSpecToSpec(specName, prespec))
  }
  def parse_spec(str: String, specName: String, specs: List[(String, Spec)]): Spec = parse_prespec(str, specs)._2(specName)

  def parse_sig(str : String, specs : List[(String, Spec)]) : Csignature = {
    parse[Csignature](GeneratedParser.AltGoals.goal_other, "a signature", str, GlobalSig.empty_parsersig, None, specs.toMap)._2
  }

  def parse_prog(parserstring : String, defvars : List[Xov], csig : Currentsig) : Prog = {
    parse[Prog](goal_other_alt, "a prog", parserstring, csig.toParsersig(defvars), None)._2
  }
  def parse_patprog(parserstring : String) : PatProg = {
    // Prefixes the text with "pattern: " so that it is read as a pattern; pattern parses use the
    // empty parser signature unless a signature is passed in.
    parse[PatProg](GeneratedParser.AltGoals.goal_patprog, "patprog", "pattern: "+parserstring, GlobalSig.empty_parsersig, None)._2
  }

  def parse_preseq(parserstring : String, defvars : List[Xov], csig : Currentsig) : PreSeq = {
    parse[PreSeq](goal_other_alt, "a preseq", parserstring, csig.toParsersig(defvars), None)._2
  }
  def parse_seq(parserstring : String, defvars : List[Xov], csig : Currentsig) : Seq =
    // `resseq` is cast to `Seq`, so a result of any other class raises a ClassCastException here.
    parse_preseq(parserstring, defvars, csig).resseq.asInstanceOf[Seq]

  def parse_patseq(parserstring : String) : PatSeq = {
    parse[PatSeq](goal_other_alt, "patseq", "pattern: "+parserstring, GlobalSig.empty_parsersig, None)._2
  }

  def parse_expr(str : String, defvars : List[Xov], csig : Currentsig) : Expr = parse_preexpr(str, defvars, csig).resexpr.asInstanceOf[Expr]
  def parse_preexpr(str : String, defvars : List[Xov], csig : Currentsig) : PreExpr  = {
    parse[PreExpr](goal_other_alt, "an expression", str, csig.toParsersig(defvars), None)._2
  }
  def parse_prepatexpr(str : String) : PreExpr  = {
    parse[PreExpr](goal_other_alt, "patexpr", "pattern: "+str, GlobalSig.empty_parsersig, None)._2
  }
  def parse_prepatexpr(str : String, defvars : List[Xov], csig : Currentsig) : PreExpr  = {
    parse[PreExpr](goal_other_alt, "an expression", "pattern: "+str, csig.toParsersig(defvars), None)._2
  }
  def parse_patexpr(str : String) : PatExpr  = parse_prepatexpr(str).resexpr.asInstanceOf[PatExpr]
  def parse_patexpr(str : String, defvars : List[Xov], csig : Currentsig) : PatExpr  = parse_prepatexpr(str, defvars, csig).resexpr.asInstanceOf[PatExpr]

  def parse_preexpr(str : String, csig : Parsersig, ty : Type) : PreExpr = {
    parse[PreExpr](goal_other_alt, "a preexpression", str, csig, Some(ty))._2
  }
  def parse_expr(str : String, csig : Parsersig, ty : Type) : Expr = parse_preexpr(str, csig, ty).resexpr.asInstanceOf[Expr]

  def parse_prepatexpr(str : String, csig : Parsersig, ty : Type) : PreExpr  = {
    parse[PreExpr](goal_other_alt, "a patexpr", "pattern: "+str, csig, Some(ty))._2
  }
  def parse_patexpr(str : String, csig : Parsersig, ty : Type) : PatExpr  = parse_prepatexpr(str, csig, ty).resexpr.asInstanceOf[PatExpr]

  def parse_exception_specification(str : String, defvars : List[Xov], csig : Currentsig) : List[ExceptionSpecification] = {
    val (parser, pre) = parse[List[PreExceptionSpecification]](GeneratedParser.AltGoals.goal_exception_specification, "a list of exception specification", str, csig.toParsersig(defvars), None)
    // Two phases: types are first inferred from the empty environment and a single empty
    // substitution, then the final specifications are built with the environment and substitutions
    // found.
    val (env, subst) = parser.inferExceptionSpecification(parser.initial_environment, parser.initial_substitutions, pre)
    parser.makeExceptionSpecification(env, subst, pre)
  }

  def parse_theoremlist(str : String, csig : Currentsig, specs : List[(String, Spec)] = Nil) : List[Theorem] = {
    parse_pretheoremlist(str, csig, specs).toTheoremList
  }
  def parse_pretheoremlist(str : String, csig : Currentsig, specs : List[(String, Spec)] = Nil) : PreTheoremList = {
    parse[PreTheoremList](GeneratedParser.AltGoals.goal_sequents_file, "a list of theorems", str, csig.toParsersig(Nil), None, specs.toMap)._2
  }

  def parse_module(str : String, specs : List[(String, Spec)]) : Module = {
    parse[PreModule](goal_other_alt, "a module", str, GlobalSig.empty_parsersig, None, specs.toMap)._2.module
  }

  /**
   * Converts pre-objects to final ones. For lists only the head element decides the conversion,
   * and the whole list is then cast to that element type.
   */
  def parse_any(parserstring : String, defvars : List[Xov], csig : Currentsig = GlobalSig.empty_sig) : Any = {
    val res = parse[Any](goal_other_alt, "any", parserstring, csig.toParsersig(defvars), None)._2
    res match {
      case p: PreExpr => p.resexpr
      case p: PreSeq => p.resseq
      // An empty list is returned as is, because there is no head element to decide a conversion.
      case Nil => Nil
      case (p: PreExpr)::_ => res.asInstanceOf[List[PreExpr]].map(_.resexpr)
      case (p: PreSeq)::_ => res.asInstanceOf[List[PreSeq]].map(_.resseq)
      case (p: PreSeqTheorem)::_ => res.asInstanceOf[List[PreSeqTheorem]].map(_.toTheorem)
      case _ => res
    }
  }

  def parse_parserabbrevs(parserstring : String, csig : Currentsig) : List[(Symbol, Expr)] = {
    // The description string is empty, so a wrong result type produces a message with no name in
    // it.
    parse[List[(Symbol, Expr)]](goal_other_alt, "", parserstring, csig.toParsersig(Nil), None)._2
  }

  def parse_patterns(parsestring : String, csig : Currentsig = GlobalSig.empty_sig ) : PatternEntries  = {
    val prepatterns = parse_prepatterns(parsestring, csig)
    new PatternEntries(prepatterns.toPatternList)
  }
  def parse_prepatterns(parsestring : String, csig : Currentsig = GlobalSig.empty_sig ) : PrePatternList  = {
    parse[PrePatternList](GeneratedParser.AltGoals.goal_prepatterns_file, "prepatterns", parsestring, csig.toParsersig(Nil), None)._2
  }

  def parse_preformulas(str : String, csig : Currentsig, specs : List[(String, Spec)] = Nil) : List[PreSeqTheorem] = {
    parse_preany(str, csig, specs) match {
      // Keeps the result only when it is a list whose first element is a `PreSeqTheorem`; every
      // other result, including an empty list, gives Nil.
      case (h : PreSeqTheorem)::t => (h::t).asInstanceOf[List[PreSeqTheorem]]
      case _ => Nil
    }
  }
  def parse_preany(str : String, csig : Currentsig, specs : List[(String, Spec)] = Nil) : Any = {
    parse[Any](goal_other_alt, "any", str, csig.toParsersig(Nil), None, specs.toMap)._2
  }

  def parse_insttypedexprlist(parsestring : String, exprtypes : List[Type], optinittysubst : Option[Map[TyOv,Type]], defvars: List[Xov], csig : Currentsig = GlobalSig.empty_sig) : List[Expr] = {
    // `exprtypes` becomes the instance's `expr_types`, and `optinittysubst` becomes its initial
    // type substitution.
    parse[List[Expr]](goal_exprlist_alt, "typedexprlist", parsestring, csig.toParsersig(defvars), None, Map(), exprtypes, optinittysubst)._2
  }
  def parse_typedexprlist(parsestring : String, exprtypes : List[Type], defvars: List[Xov], csig : Currentsig = GlobalSig.empty_sig) : List[Expr] = {
    parse[List[Expr]](goal_exprlist_alt, "typedexprlist", parsestring, csig.toParsersig(defvars), None, Map(), exprtypes)._2
  }
  def parse_exprlist(parsestring : String, defvars : List[Xov], csig : Currentsig) : List[Expr] = {
    parse[List[Expr]](goal_exprlist_alt, "a list of exprs", parsestring, csig.toParsersig(defvars), None)._2
  }

  /**
   * Global mutable state shared by all callers; `set_parserinfo` overwrites both values and
   * returns the file name.
   */
  var currentparserstring = ""
  var currentparserfilename = ""
  def set_parserinfo(parsestr : String, filename : String):String  = { currentparserstring = parsestr; currentparserfilename = filename; filename }
  def get_parserinfo() : (String, String)  = (currentparserstring, currentparserfilename)

  /**
   * Global list read by `Parse.parse` for every instance it creates; replace it with
   * `set_parser_abbreviations` before parsing.
   */
  var parser_abbreviations : List[((Symbol, List[Expr]))] = Nil
  def set_parser_abbreviations(args : List[(Symbol, List[Expr])]) : List[(Symbol, List[Expr])]  = { parser_abbreviations = args; args }
  def get_parser_abbreviations() : List[(Symbol, List[Expr])]  = parser_abbreviations

  var mono_ops = true
  var scalaparse = false

  val return_sym = Symbol(" return")			//dont forget the whitespace to distingiush from return sym in mv

  /**
   * Parses "true" as a boolean expression with an empty signature and prints the result.
   */
  def main(args: Array[String]): Unit = {
    val psig = Signature.empty_signature.toCurrentsigWithKeep.toParsersig(Nil)
    val res = parse_expr("true", psig, GlobalSig.bool_type)
    println("parsed "+res)
  }
}
