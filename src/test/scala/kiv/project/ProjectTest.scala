package kiv.project

import java.io.{ByteArrayOutputStream, File, FileInputStream, ObjectInputStream}
import java.nio.file.Files
import kiv.fileio.file
import kiv.kivstate.{Devinfo, StartKIV}
import org.junit.Assert._
import org.junit.Test

object ProjectTest {
  /** A projects root with the project proj: four specifications, each built on the next (file names in the
    * other order). */
  lazy val root: File = {
    val r = Files.createTempDirectory("kivroot").toFile
    project(r, "proj", "a" -> spec("a", "b"), "b" -> spec("b", "c"), "c" -> spec("c", "d"), "d" -> spec("d", ""))
    System.setProperty("kiv.root", r.getPath)
    r
  }
  def spec(name: String, using: String): String =
    "data specification\n" + (if (using == "") "" else "  using " + using + "\n") + "  " + name + "s = " + name + "0 | " + name + "1;\n  variables " + name + "v : " + name + "s;\nend data specification\n"
  def project(root: File, name: String, specs: (String, String)*): Unit = {
    val dir = new File(root, name + "/specs")
    dir.mkdirs()
    for ((n, text) <- specs) Files.write(new File(dir, n + ".spec").toPath, text.getBytes)
  }
  def output(body: => Unit): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(body)
    out.toString
  }
}

class ProjectTest {
  import ProjectTest._

  /** LoadPoly's job: create the devgraph of a project and save it there. */
  @Test def createAndSave(): Unit = {
    root
    file.cd("?/proj")
    val dvg = Create.create_devgraph("?/proj")._2
    file.save_obj(dvg, "devgraph")
    assertEquals(List("d", "c", "b", "a"), dvg.specs.map(_.specname))
    assertEquals(List("b"), dvg.dependencies.find(_._1 == "a").get._2)
    val in = new ObjectInputStream(new FileInputStream(new File(root, "proj/devgraph")))
    try assertEquals(dvg, in.readObject()) finally in.close()
  }

  /** FixFlashix's job: repair projects; a missing one is reported and the rest go on. */
  @Test def fixProjects(): Unit = {
    root
    new File(root, "proj/devgraph").delete()
    val out = output(Devinfo.FixProjects(List("?/missing", "?/proj")))
    assertTrue(out.contains("?/missing not fixed: No project"))
    assertTrue(out.contains("Fixed ?/proj") && new File(root, "proj/devgraph").exists)
  }

  /** MyMain's job: start on the current project and list its specifications. */
  @Test def start(): Unit = {
    root
    file.cd("?/proj")
    val out = output(StartKIV.startdcosi())
    assertTrue(out.contains("a (data) uses b") && out.contains("d (data)\n"))
  }

  @Test def errors(): Unit = {
    project(root, "cycle", "x" -> spec("x", "y"), "y" -> spec("y", "x"))
    project(root, "bad", "x" -> spec("x", ""), "y" -> "data specification\n  ys = = y0;\nend data specification\n")
    def error(dir: String) = try { Create.create_devgraph(dir); "" } catch { case e: IllegalArgumentException => e.getMessage }
    assertTrue(error("?/cycle").contains("Specifications use each other: x -> y -> x"))
    assertTrue(error("?/bad").startsWith("Error in specs/y.spec: Parser error at line 2, column 8"))
  }
}
