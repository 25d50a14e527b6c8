package kiv.parser
import beaver.ParsingTables
object GeneratedParser
{
  /**
   * Built on first access; classOf names the class, not this object.
   */
  val PARSING_TABLES = new ParsingTables(classOf[kiv.parser.GeneratedParser])
}
