/*
 * Tests notebook tracking. A notebook file is committed to a fresh git repository, and two writes
 * are reported as runs launched by the notebook user. The first run's code version names the
 * notebook, the committer e-mail and the commit, with the remote as code base. After git is
 * disabled through a system property, the second version is the notebook name plus a 13-digit
 * timestamp, with the notebooks directory as code base.
 */
package io.garsalix.dam.lineage.spark.lineage

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.SparkNotebookImplicits._
import io.garsalix.testutil.SparkWithDam
import org.json4s._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.sys.process.Process

class NotebookTrackingTest extends SparkWithDam {

  @Test
  def codeVersionComesFromTheNotebookGitLogOrElseTheTime(): Unit = {
    val notebooks = Files.createDirectories(dir.resolve("notebooks"))
    Files.write(notebooks.resolve("sales.snb"), "{}".getBytes)
    // Runs git in the notebooks directory with a fixed committer, returning trimmed output and
    // throwing on a nonzero exit.
    def git(args: String*) = Process(Seq("git", "-c", "user.name=nina", "-c", "user.email=nina@example.org") ++ args, notebooks.toFile).!!.trim
    git("init", "-q")
    git("remote", "add", "origin", "https://git.example.org/notebooks.git")
    git("add", "sales.snb")
    git("commit", "-qm", "sales")
    val commit = git("rev-parse", "HEAD")
    sys.props ++= Seq("notebooks.dir" -> notebooks.toString, "notebook.user" -> "nina", "notebook.git.enabled" -> "true")
    spark.trackNotebook(Some(dam.uri), None)("sales.snb", Some("lab"), None, Seq("sales"))
    val input = readCsv(csv("in.csv", "a,b", "1,2"))

    // Writes the input to out, waits for the given total of lineage runs and returns the run's
    // code version and code base location; only one process run is expected to be stored across
    // both calls.
    def runOf(out: String, lineageRuns: Int) = {
      input.write.parquet(dir.resolve(out).toString)
      eventually(s"the run of $out")(dam.stored("lineage-run").size == lineageRuns)
      val Seq(run) = dam.stored("process-runs")
      assertEquals(("nina", "lab", List("sales")), (at(run, "launchedByUserRef.byPK.name").extract[String],
        (run \ "environment").extract[String], (run \ "projectsRefs").extract[List[JValue]].map(at(_, "byPK.name").extract[String])))
      val version = at(run, "executedCodeVersionRef.byPK")
      assertTrue(dam.stored("codeVersion").exists(_ \ "pk" == version), "the code version is reported")
      ((version \ "version").extract[String], at(version, "codebaseRef.byPK.location").extract[String])
    }

    val (gitVersion, repository) = runOf("git", 1)
    assertTrue(gitVersion.startsWith(s"sales.snb:nina@example.org>$commit@"), gitVersion)
    assertEquals("https://git.example.org/notebooks.git", repository)

    sys.props("notebook.git.enabled") = "false"
    val (timeVersion, directory) = runOf("no-git", 2)
    assertTrue(timeVersion.matches("sales\\.snb:\\d{13}"), timeVersion)
    assertEquals(notebooks.toString, directory)
  }
}
