package kiv.util

import kiv.printer.{Prepenv, Prepobj}

/** Common parent of the system's data types. */
trait KivType {
  def simpleClassName: String = kiv.parser.Parse.classname(this)
  /** The print object of this value inside container at position pos. */
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = toString
}
