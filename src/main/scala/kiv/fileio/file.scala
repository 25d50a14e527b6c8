package kiv.fileio

import java.io.{File, FileOutputStream, ObjectOutputStream}

/** Files of the projects. A path starting with "?" lies under the projects root, the system property
  * kiv.root (default: the working directory). */
object file {
  /** The current directory. */
  var current: File = new File(".").getAbsoluteFile

  def root: String = System.getProperty("kiv.root", ".")
  def expand(path: String): File = if (path.startsWith("?")) new File(root + path.substring(1)) else new File(path)

  /** Makes the directory current. */
  def cd(path: String): Unit = current = expand(path).getAbsoluteFile

  /** Writes obj (Java serialization) into the file name of the current directory. */
  def save_obj(obj: Any, name: String): Unit = {
    val out = new ObjectOutputStream(new FileOutputStream(new File(current, name)))
    try out.writeObject(obj) finally out.close()
  }
}

/** Conversion of texts to today's syntax. */
object convert2627 {
  /** Type constructor names lost their leading dot. */
  def converttyconame(name: String): String = name.stripPrefix(".")
}
