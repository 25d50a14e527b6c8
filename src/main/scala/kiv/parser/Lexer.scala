package kiv.parser

import beaver.Symbol
import kiv.util.Parsererror

/** The scanner of the parser. Keywords and punctuation are fixed terminals; an identifier's terminal comes
  * from the signature (Parse.sigtype), asked when the identifier is read, and a metavariable's from
  * Parse.mvtype. location is the current token's location. */
class Lexer(in: java.io.Reader, parse: Parse) extends beaver.Scanner {
  import Terminals._
  import Lexer._

  private val text: String = { val sb = new StringBuilder; val buf = new Array[Char](4096); var n = in.read(buf); while (n > 0) { sb.appendAll(buf, 0, n); n = in.read(buf) }; sb.toString }
  private var pos = 0
  private var line = 0
  private var col = 0
  private var lastend = -1
  var location: Location = ZeroLocation

  private def peek(k: Int = 0): Char = if (pos + k < text.length) text(pos + k) else '\u0000'
  private def advance(n: Int): Unit = for (_ <- 1 to n) {
    if (text(pos) == '\n') { line += 1; col = 0 } else col += 1
    pos += 1
  }

  private def skipBlanks(): Unit = {
    var again = true
    while (again) {
      again = false
      while (pos < text.length && peek().isWhitespace) advance(1)
      if (peek() == '/' && peek(1) == '/') {
        while (pos < text.length && peek() != '\n') advance(1)
        again = true
      } else if (peek() == '/' && peek(1) == '*') {
        val start = Location(line, col, pos, 0)
        while (pos < text.length && !(peek() == '*' && peek(1) == '/')) advance(1)
        if (pos >= text.length) throw Parsererror(List("Comment not closed"), Some(start))
        advance(2)
        again = true
      }
    }
  }

  def nextToken(): Symbol = {
    skipBlanks()
    val sline = line; val scol = col; val spos = pos
    def token(id: Short, value: Any): Symbol = {
      location = Location(sline, scol, spos, pos - spos)
      lastend = pos
      new Symbol(id, Symbol.makePosition(sline + 1, scol + 1), Symbol.makePosition(line + 1, col), value)
    }
    def str = StringAndLocation(text.substring(spos, pos), Location(sline, scol, spos, pos - spos))
    def sym = SymbolAndLocation(scala.Symbol(text.substring(spos, pos)), Location(sline, scol, spos, pos - spos))
    val c = peek()
    if (pos >= text.length) { location = Location(line, col, pos, 0); new Symbol(EOF, Symbol.makePosition(line + 1, col + 1), Symbol.makePosition(line + 1, col + 1), null) }
    else if (text.startsWith("pattern:", pos)) { advance(8); token(PATTERN, str) }
    else if (c.isLetter || c == '_') {
      while (isIdChar(peek())) advance(1)
      var primes = 0
      while (peek(primes) == '\'') primes += 1
      val name = text.substring(spos, pos)
      if (primes > 0 && parse.sigtype(name + "'" * primes) != 0) advance(primes)
      val word = text.substring(spos, pos)
      keywords.get(word).orElse(compounds.get(word).collect { case (next, id) if nextWord == next => id }) match {
        case Some(id) => token(id, str)
        case None => token(identifier(text.substring(spos, pos)), sym)
      }
    }
    else if (c.isDigit) {
      while (peek().isDigit) advance(1)
      token(NUMBER, IntAndLocation(BigInt(text.substring(spos, pos)), Location(sline, scol, spos, pos - spos)))
    }
    else if (c == '"') {
      val sb = new StringBuilder
      advance(1)
      while (pos < text.length && peek() != '"') {
        if (peek() == '\\' && pos + 1 < text.length) advance(1)
        sb += peek(); advance(1)
      }
      if (pos >= text.length) throw Parsererror(List("String not closed"), Some(Location(sline, scol, spos, 1)))
      advance(1)
      token(STRING, StringAndLocation(sb.toString, Location(sline, scol, spos, pos - spos)))
    }
    else if (c == '$' && isIdChar(peek(1))) {
      advance(1)
      while (isIdChar(peek())) advance(1)
      token(mvterminal(parse.mvtype(text.substring(spos, pos))), sym)
    }
    else if (c == '\'') {
      if (peek(1).isLetter && !(lastend == pos && (isIdChar(text(pos - 1)) || text(pos - 1) == ')' || text(pos - 1) == ']'))) { advance(1); while (isIdChar(peek())) advance(1); token(TYVAR, sym) }
      else { advance(1); token(PRIME, str) }
    }
    else if (c == '.' && peek(1).isDigit) {
      advance(1)
      while (peek().isDigit) advance(1)
      token(TUPSEL, IntAndLocation(BigInt(text.substring(spos + 1, pos)), Location(sline, scol, spos, pos - spos)))
    }
    else if (c == '.' && (peek(1).isLetter || peek(1) == '_')) {
      var k = 1
      while (isIdChar(peek(k))) k += 1
      if (parse.sigtype(text.substring(pos, pos + k)) != 0) { advance(k); token(identifier(text.substring(spos, pos)), sym) }
      else { advance(1); token(DOT, str) }
    }
    else if (c == '*' && lastend == pos && pos > 0 && text(pos - 1) == '}') { advance(1); token(STAR, str) }
    else if (single.contains(c)) { advance(1); token(single(c), str) }
    else if (isSymChar(c)) {
      while (isSymChar(peek())) advance(1)
      val name = text.substring(spos, pos)
      punctuation.get(name) match {
        case Some(id) => token(id, str)
        case None => token(identifier(name), sym)
      }
    }
    else { advance(1); throw Parsererror(List("Illegal character " + c), Some(Location(sline, scol, spos, 1))) }
  }

  /** The word after the current position (after blanks). */
  private def nextWord: String = {
    var k = pos
    while (k < text.length && text(k).isWhitespace) k += 1
    var e = k
    while (e < text.length && isIdChar(text(e))) e += 1
    text.substring(k, e)
  }

  /** The terminal of an identifier, from its signature entries. */
  private def identifier(name: String): Short = parse.sigtype(name) match {
    case 0 | 46 => UNKNOWN
    case 1 => SORT
    case 2 => VAR
    case 3 | 4 => PROC
    case 6 => SORTVAR
    case 7 | 52 | 54 | 56 | 60 | 62 => POSTFIXOP
    case 8 => PREFIXOP
    case 10 => NOTOP
    case 11 | 51 | 53 | 55 | 61 | 63 => METHODOP
    case 30 => FUN
    case n if n > 30 && n <= 45 => infixl(n - 30 - 2)
    case n if n >= 15 && n < 30 => infixr(30 - n - 2)
    case n => throw Parsererror(List("Symbol " + name + " of unknown kind " + n), Some(location))
  }

  /** The terminal of a metavariable, from the kind of its declaration; an undeclared one is a term. */
  private def mvterminal(code: Int): Short = code match {
    case 1 => FLMV
    case 2 => EXPRMV
    case 3 => TERMMV
    case 4 => PROGMV
    case 6 => XMV
    case 7 => VDLMV
    case 8 => VLMV
    case 10 => PARASGMV
    case 11 => OPMV
    case 12 => EHLMV
    case 13 => ESLMV
    case _ => POLYTERMMV
  }

}

object Lexer {
  import Terminals._
  def isIdChar(c: Char): Boolean = c.isLetterOrDigit || c == '_'
  def isSymChar(c: Char): Boolean = "+-*/<>=!&|^%~@#?:\\".contains(c)
  val single: Map[Char, Short] = Map('(' -> LP, ')' -> RP, '[' -> LB, ']' -> RB, '{' -> LBRACE, '}' -> RBRACE,
    ',' -> COMMA, ';' -> SEMI, '.' -> DOT)
  val punctuation: Map[String, Short] = Map(":" -> COLON, "::" -> COLONCOLON, ":=" -> ASSIGN, "->" -> ARROW,
    "<->" -> EQUIV, "|-" -> TURNSTILE, "=" -> EQ,
    "?" -> QUEST, ":|" -> CHASSIGN, "|" -> BAR, "||" -> OROR, "=>" -> DARROW, "@" -> AT, "<|" -> LDIA, "|>" -> RDIA)
  val keywords: Map[String, Short] = Map("and" -> AND, "or" -> OR, "all" -> ALL, "ex" -> EX, "lambda" -> LAMBDA,
    "if" -> IF, "then" -> THEN, "else" -> ELSE, "always" -> ALWAYS, "eventually" -> EVENTUALLY, "last" -> LAST,
    "sorts" -> SORTS, "type" -> TYPE, "constructors" -> CONSTRUCTORS, "constants" -> CONSTANTS, "functions" -> FUNCTIONS,
    "predicates" -> PREDICATES, "variables" -> VARIABLES, "flexible" -> FLEXIBLE, "procedures" -> PROCEDURES,
    "infix" -> INFIX, "infixr" -> INFIXR, "prefix" -> PREFIX, "postfix" -> POSTFIX, "method" -> METHOD, "metavariables" -> METAVARIABLES, "abbreviations" -> ABBREVIATIONS,
    "skip" -> SKIP, "abort" -> ABORT, "fi" -> FI, "while" -> WHILE, "do" -> DO, "od" -> OD, "loop" -> LOOP,
    "times" -> TIMES, "let" -> LET, "in" -> IN, "choose" -> CHOOSE, "with" -> WITH, "ifnone" -> IFNONE,
    "forall" -> FORALL, "atomic" -> ATOMIC, "await" -> AWAIT, "test" -> TEST, "throw" -> THROW, "try" -> TRY,
    "catch" -> CATCH, "default" -> DEFAULT, "match" -> MATCH, "return" -> RETURN, "end" -> END, "orelse" -> ORELSE,
    "interleave" -> INTERLEAVE, "run" -> RUN, "into" -> INTO, "when" -> WHEN, "exceptions" -> EXCEPTIONS, "rg" -> RG,
    "rely" -> RELY, "guar" -> GUAR, "inv" -> INV, "vars" -> VARS, "lastexc" -> LASTEXC, "skipcall" -> SKIPCALL,
    "call" -> CALL, "contract" -> CONTRACT, "invariant" -> INVARIANT, "decreasing" -> DECREASING,
    "structural" -> STRUCTURAL, "cut" -> CUT, "gencut" -> GENCUT, "establish" -> ESTABLISH, "assume" -> ASSUME,
    "weakassume" -> WEAKASSUME, "label" -> LABEL, "action" -> ACTION,
    "data" -> DATA, "specification" -> SPECIFICATION, "using" -> USING, "parameter" -> PARAMETER,
    "rename" -> RENAME, "by" -> BY, "morphism" -> MORPHISM, "actualize" -> ACTUALIZE, "instantiate" -> INSTANTIATE, "mapping" -> MAPPING,
    "restriction" -> RESTRICTION, "equality" -> EQUALITY, "enrich" -> ENRICH, "axioms" -> AXIOMS, "theorems" -> THEOREMS,
    "declarations" -> DECLARATIONS, "assertions" -> ASSERTIONS, "machine" -> MACHINE, "automaton" -> AUTOMATON, "pre" -> PRE,
    "post" -> POST, "module" -> MODULE, "export" -> EXPORT, "import" -> IMPORT)
  /** Words that are keywords only before the given word (size functions, union specification, ...). */
  val compounds: Map[String, (String, Short)] = Map("size" -> (("functions", SIZE)), "order" -> (("predicates", ORDER)),
    "union" -> (("specification", UNION)), "state" -> (("machine", STATE)), "generated" -> (("by", GENERATED)))
  /** The terminals of infix operators of priority 2 to 15, left and right associative. */
  val infixl: IndexedSeq[Short] = IndexedSeq(INFIXL2, INFIXL3, INFIXL4, INFIXL5, INFIXL6, INFIXL7, INFIXL8, INFIXL9,
    INFIXL10, INFIXL11, INFIXL12, INFIXL13, INFIXL14, INFIXL15)
  val infixr: IndexedSeq[Short] = IndexedSeq(INFIXR2, INFIXR3, INFIXR4, INFIXR5, INFIXR6, INFIXR7, INFIXR8, INFIXR9,
    INFIXR10, INFIXR11, INFIXR12, INFIXR13, INFIXR14, INFIXR15)
}
