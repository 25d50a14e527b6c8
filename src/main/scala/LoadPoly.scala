/*
 * Builds the development graph of the polyseparation library project, saves it under the name
 * "devgraph" and ends the JVM.
 */
import kiv.project.{Create, Devgraph}
import kiv.fileio.file
import kiv.util.GlobalOptions
import jkiv.{GlobalProperties, KIVSystem}

object LoadPoly {
  def main(args: Array[String]): Unit =
  {
    GlobalOptions.expert = true
    GlobalProperties.initStatic(GlobalOptions.expert)
    val scratchThread = new Thread(new KIVSystem(Thread.currentThread()))
    scratchThread.start()

    val projectdir = "?/lib/polyseparation"
    // The save below uses a bare file name, so the current directory is set to the project first.
    file.cd(projectdir)
    // create_devgraph returns a pair, and only its second part, the graph, is kept.
    val dvg: Devgraph = Create.create_devgraph(projectdir)._2
    file.save_obj(dvg, "devgraph")
    println("Done")
    System.exit(0)
  }
}
