// Stand-in for the desktop front end, which is not part of this project: it keeps the expert setting and
// serves the system's work queue, so that the programs start as they would in the front end.
package jkiv

import java.util.concurrent.LinkedBlockingQueue

/** Properties of the front end (stand-in). */
object GlobalProperties {
  var expert: Boolean = false
  def initStatic(expertmode: Boolean): Unit = expert = expertmode
}

/** The system's worker (stand-in): runs the work queued for it while the main thread lives. */
class KIVSystem(val mainThread: Thread) extends Runnable {
  def run(): Unit = while (mainThread.isAlive)
    Option(KIVSystem.queue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)).foreach(_.run())
}

object KIVSystem {
  val queue = new LinkedBlockingQueue[Runnable]()
}
