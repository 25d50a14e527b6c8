package kiv.parser
import beaver.ParsingTables
object GeneratedParser
{
  /**
   * Built on first access; classOf names the class, not this object.
   */
  val PARSING_TABLES = new ParsingTables(classOf[kiv.parser.GeneratedParser])
  /** The alternative goals of the grammar. */
  val AltGoals = kiv.parser.GeneratedAltGoals
}

/** The parser generated from src/main/beaver/Parser.grammar: its tables are the resource GeneratedParser.spec,
  * its actions the generated trait GeneratedParserActions. A syntax error is a located Parsererror. */
class GeneratedParser(lexer: Lexer, val parse: Parse) extends beaver.Parser(GeneratedParser.PARSING_TABLES) with GeneratedParserActions {
  report = new beaver.Parser.Events {
    override def syntaxError(token: beaver.Symbol): Unit = {
      val loc = token.value match {
        case t: TokenAndLocation => t.loc
        case _ => lexer.location
      }
      val what = token.value match {
        case t: StringAndLocation => "\"" + t.str + "\""
        case t: SymbolAndLocation => "\"" + t.sym.name + "\""
        case t: IntAndLocation => t.int.toString
        case _ => "end of text"
      }
      throw kiv.util.Parsererror(List("Syntax error at " + what), Some(loc))
    }
    override def scannerError(e: beaver.Scanner.Exception): Unit =
      throw kiv.util.Parsererror(List(e.getMessage), Some(lexer.location))
  }
  override protected def invokeReduceAction(rule_num: Int, offset: Int): beaver.Symbol = reduceAction(_symbols, rule_num, offset)
}
