package kiv.kivstate

import kiv.fileio.file
import kiv.project.Create

object StartKIV {
  /** Starts the system on the current directory's project: creates its development graph and prints each
    * specification with its kind and the specifications it uses. */
  def startdcosi(): Unit = {
    val dvg = Create.create_devgraph(file.current.getPath)._2
    println("Project " + file.current.getPath)
    for (spec <- dvg.specs)
      println("  " + spec.specname + " (" + spec.speckind + ")" +
        dvg.dependencies.find(_._1 == spec.specname).map(_._2).filter(_.nonEmpty).map(l => " uses " + l.mkString(", ")).getOrElse(""))
  }
}

object Devinfo {
  /** Creates the development graph of each project anew and saves it there; a project that is missing or
    * fails is reported and the rest go on. */
  def FixProjects(dirs: List[String]): Unit = for (dir <- dirs) {
    try {
      file.cd(dir)
      file.save_obj(Create.create_devgraph(dir)._2, "devgraph")
      println("Fixed " + dir)
    } catch { case e: Exception => println("Project " + dir + " not fixed: " + e.getMessage) }
  }
}
