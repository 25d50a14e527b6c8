package kiv.util

/** Options of the system. */
object GlobalOptions {
  var expert: Boolean = false
}

/** Records the thread that runs the system's main work. */
object KIVDynamicVariable {
  var mainThread: Thread = null
  def setMainThread(): Unit = mainThread = Thread.currentThread()
}
