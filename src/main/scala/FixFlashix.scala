/*
 * Starts the KIV system in expert mode with a helper thread, then runs Devinfo.FixProjects over
 * the Flashix project paths and ends the JVM. The paths are the project names in the list, each
 * with a prefix added.
 */
import kiv.kivstate.Devinfo
import kiv.util.{GlobalOptions, KIVDynamicVariable}
import jkiv.{GlobalProperties, KIVSystem}

object FixFlashix {
  def main(args: Array[String]): Unit =
  {
    KIVDynamicVariable.setMainThread()
    GlobalOptions.expert = true
    GlobalProperties.initStatic(GlobalOptions.expert)
    // The KIVSystem runnable gets the main thread, the one that called setMainThread above.
    val scratchThread = new Thread(new KIVSystem(Thread.currentThread()))
    scratchThread.start()

    val flprojects = List("concurrency/mutex","concurrency/condition","common","mtd","ubi-io","ubi","rbtree","ebm-vol","persistence-io","wbuf","binheap","persistence","btree","gjournal","afs","aubifs","cache","locking")
    val flashixprojects = flprojects.map(x => "?/flashix/" + x)
    val flashixnewprojects = flprojects.map(x => "?/flashix-new/" + x)
    val flashixcodegenprojects = flprojects.drop(4).map(x => "?/codegen-flashix/" + x)
    Devinfo.FixProjects(flashixprojects)

    // Ends the JVM even though the scratch thread started above may still be running.
    System.exit(0)

  }


}
