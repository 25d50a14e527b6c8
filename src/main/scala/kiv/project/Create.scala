package kiv.project

import kiv.spec.Spec

/** The development graph of a project: its specifications and the specifications each is built on. */
case class Devgraph(projectdir: String, specs: List[Spec], dependencies: List[(String, List[String])])

object Create {
  /** Parses the specifications of the project in dependency order and builds its development graph. */
  def create_devgraph(projectdir: String): (List[Spec], Devgraph) =
    throw new UnsupportedOperationException("projects: issue 9")
}
