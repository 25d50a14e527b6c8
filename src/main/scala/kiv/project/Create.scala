package kiv.project

import java.io.File
import kiv.parser.Parse
import kiv.spec.Spec
import kiv.util.KIVError

/** The development graph of a project: its specifications and, for each, the specifications it uses. */
case class Devgraph(projectdir: String, specs: List[Spec], dependencies: List[(String, List[String])])

object Create {
  /** The specification texts of a project: the files specs/NAME.spec, by name. */
  def spectexts(projectdir: File): List[(String, String)] = {
    val files = Option(new File(projectdir, "specs").listFiles).getOrElse(
      throw new IllegalArgumentException("No project at " + projectdir + " (it has no specs directory)"))
    files.toList.filter(_.getName.endsWith(".spec")).sortBy(_.getName).map { f =>
      val src = scala.io.Source.fromFile(f, "UTF-8")
      try (f.getName.stripSuffix(".spec"), src.mkString) finally src.close()
    }
  }

  /** The specifications a text names among those of the project. */
  def usedspecs(text: String, names: List[String]): List[String] = {
    val words = text.split("[^A-Za-z0-9_]+").toSet
    names.filter(words.contains)
  }

  /** Parses the specifications of the project in dependency order (each with the ones parsed before) and
    * builds its development graph. An error names the file of the specification it is in. */
  def create_devgraph(projectdir: String): (List[Spec], Devgraph) = {
    val dir = kiv.fileio.file.expand(projectdir)
    val texts = spectexts(dir)
    val deps = texts.map(t => (t._1, usedspecs(t._2, texts.map(_._1)).filter(_ != t._1)))
    var parsed = List[(String, Spec)]()
    def parse(name: String, path: List[String]): Unit = if (!parsed.exists(_._1 == name)) {
      if (path.contains(name)) throw new IllegalArgumentException("Specifications use each other: " + (name :: path).reverse.mkString(" -> "))
      deps.find(_._1 == name).get._2.foreach(parse(_, name :: path))
      val spec = try Parse.parse_spec(texts.find(_._1 == name).get._2, name, parsed)
      catch { case e: KIVError => throw new IllegalArgumentException("Error in specs/" + name + ".spec: " + e.getMessage, e) }
      parsed = parsed :+ ((name, spec))
    }
    texts.foreach(t => parse(t._1, Nil))
    val specs = parsed.map(_._2)
    (specs, Devgraph(dir.getPath, specs, deps))
  }
}
