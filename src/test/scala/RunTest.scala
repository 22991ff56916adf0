/*
 * Runs the program online against a server from DamServerStandIn, and checks both the printed User
 * and UserRef lines and what the server stored.
 */
import java.io.{ByteArrayOutputStream, PrintStream}

import com.typesafe.config.ConfigFactory
import io.garsalix.dam.server.DamServerStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Run online, against the DAM stand-in. */
class RunTest {
  @Test def reportsTheUserOnline(): Unit = {
    val s = DamServerStandIn.start()
    // The system property points dam.uri at the started server. Clearing ConfigFactory's cache
    // makes the next load read it, instead of a config cached with the old URI.
    System.setProperty("dam.uri", s.uri)
    ConfigFactory.invalidateCaches()
    val out = new ByteArrayOutputStream()
    // The server is stopped even if the run fails.
    try Console.withOut(new PrintStream(out, true, "UTF-8"))(Run.main(Array()))
    finally s.stop()
    val lines = out.toString("UTF-8").split("\n").filter(_.matches("(User|UserRef)\\(.*"))
    // The whole output is the failure message, so a mismatch shows what was printed.
    assertEquals(2, lines.length, out.toString("UTF-8"))
    assertTrue(lines.forall(_.contains("sam création")))
    assertEquals(Seq("sam création"), s.stored("user").map(u => (u \ "pk" \ "name").values))
  }
}
