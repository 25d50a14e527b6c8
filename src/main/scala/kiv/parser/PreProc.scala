/*
 * Wraps a parsed procedure with its single source location, reported as a one-element list.
 */
package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

case class PreProc(proc: Proc,_loc : Location) extends KivType with SourceLocation{
  override def locations : List[Location] = List(_loc)
}
