/*
 * Starts a KIV session from the command line. It marks the calling thread as the main thread and
 * turns on expert mode. It then runs a KIVSystem on a second thread, switches through a series of
 * project directories, calls startdcosi and exits the JVM.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.util.{GlobalOptions, KIVDynamicVariable}
import kiv.fileio.file
import kiv.kivstate

object MyMain {
  def main(args: Array[String]): Unit = {
    KIVDynamicVariable.setMainThread()
    // Set before the next call, which receives this flag as its argument.
    GlobalOptions.expert = true
    GlobalProperties.initStatic(GlobalOptions.expert)
    // The KIVSystem is given a handle to the main thread; the new thread inherits non-daemon
    // status from it and starts at once.
    val scratchThread = new Thread(new KIVSystem(Thread.currentThread()))
    scratchThread.start()

    // Each cd replaces the previous directory, so only the last one, ?/codegen-examples/arraytest,
    // is current when startdcosi runs.
    file.cd("?/Example-Sequential")
    file.cd("?/btree/btree")
    file.cd("?/verifythis2022/Challenge3")
    file.cd("?/test/leadingstm-test")
    file.cd("?/codegen-examples/operatorstest")
    file.cd("?/lib/polybasic")
    file.cd("?/tl/CASE-STUDIES/MIRROR")
    file.cd("?/codegen-examples/monokmaptest")
    file.cd("?/verifythis2021/Challenge1")
    file.cd("?/lib/polybasic")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/flashix-new/afs")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/codegen-examples/monokmaptest")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/btree/btree")
    file.cd("?/verifythis2022/Challenge3")
    file.cd("?/test/leadingstm-test")
    file.cd("?/codegen-examples/operatorstest")
    file.cd("?/tl/STARVATIONFREEDOM-THEORY/Starvation-Free")
    file.cd("?/lib/polybasic")
    file.cd("?/flashix/afs")
    file.cd("?/codegen-examples/arraytest")
    file.cd("?/tl/CASE-STUDIES/MIRROR")
    file.cd("?/codegen-examples/arraytest")
    kivstate.StartKIV.startdcosi()

    // Exit explicitly, since the non-daemon scratch thread would otherwise keep the JVM alive.
    System.exit(0)
  }
}
