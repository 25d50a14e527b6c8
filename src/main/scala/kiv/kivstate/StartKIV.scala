package kiv.kivstate

object StartKIV {
  /** Starts the system on the current directory's project. */
  def startdcosi(): Unit = throw new UnsupportedOperationException("projects: issue 9")
}

object Devinfo {
  /** Creates the development graph of each project anew and saves it. */
  def FixProjects(dirs: List[String]): Unit = throw new UnsupportedOperationException("projects: issue 9")
}
