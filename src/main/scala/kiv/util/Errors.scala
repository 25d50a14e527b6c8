package kiv.util

import kiv.parser.{Location, SourceLocation}

/** Errors of the system. The message is the position text (if any) followed by the error lines. */
abstract class KIVError(val errorstringlist: List[String], val position: String, cause: Throwable)
  extends RuntimeException(((if (position == "") Nil else List(position)) ::: errorstringlist).mkString("\n"), cause)

/** An error that may carry the source location it refers to. */
abstract class LocatedError(errorstringlist: List[String], loc: Option[Location], position: String, cause: Throwable)
  extends KIVError(errorstringlist, position, cause) with SourceLocation {
  def locations: List[Location] = loc.toList
}

class Parsererror(errorstringlist: List[String], loc: Option[Location] = None, position: String = "", cause: Throwable = null)
  extends LocatedError(errorstringlist, loc, position, cause)

object Parsererror {
  def apply(str: String): Parsererror = new Parsererror(List(str))
  def apply(errs: List[String], loc: Option[Location]): Parsererror = new Parsererror(errs, loc)
  def apply(errs: List[String], loc: Option[Location], position: String, cause: Parsererror): Parsererror = new Parsererror(errs, loc, position, cause)
}

class Typeerror(val errors: List[String], loc: Option[Location] = None, position: String = "", cause: Throwable = null)
  extends LocatedError(errors, loc, position, cause)

object Typeerror {
  def apply(errs: List[String]): Typeerror = new Typeerror(errs)
  def apply(errs: List[String], loc: Option[Location]): Typeerror = new Typeerror(errs, loc)
  def apply(errs: List[String], position: String, cause: Typeerror): Typeerror = new Typeerror(errs, cause.location, position, cause)
}

class Signatureerror(errorstringlist: List[String], loc: Option[Location] = None, position: String = "", cause: Throwable = null)
  extends LocatedError(errorstringlist, loc, position, cause)

object Signatureerror {
  def apply(errs: List[String], loc: Option[Location], position: String, cause: Signatureerror): Signatureerror = new Signatureerror(errs, loc, position, cause)
}

/** The failure of a partial function (see Basicfuns.fail); callers such as orl and mapremove catch it. */
class Failure extends RuntimeException("fail", null, false, false)
