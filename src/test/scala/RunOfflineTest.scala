/*
 * Runs the program in offline mode with standard output redirected into a buffer, then checks its
 * first three lines: the POST it would send to the configured dam.uri, followed by the stored user
 * and its reference.
 */
import java.io.{ByteArrayOutputStream, PrintStream}

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RunOfflineTest {
  @Test def offlineRunWritesTheRequestAndPrintsTheStoredUser(): Unit = {
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    // The UTF-8 PrintStream matches the UTF-8 decoding below, so "création" survives the round
    // trip.
    System.setOut(new PrintStream(out, true, "UTF-8"))
    // The finally block puts the original stream back even if the run throws, so later tests still
    // print to the console.
    try Run.main(Array("offline")) finally System.setOut(stdout)
    assertEquals(Seq(
      "POST " + ConfigFactory.load().getString("dam.uri") + """/v1/dam/api/base-entities/user {"pk":{"name":"sam création"}}""",
      "User(UserPK(sam création))",
      "UserRef(None,Some(UserPK(sam création)))"), out.toString("UTF-8").split("\n").toSeq.take(3))
  }
}
