/*
 * Tests settings passed to track. In offline mode requests go to a file, one line each, instead of
 * to a DAM. Every reported timestamp equals the mocked collector time, and the debug logger writes
 * to its configured file.
 */
package io.garsalix.dam.lineage.spark.lineage

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class DebugLogMockedTimeOfflineTest extends SparkWithDam {

  @Test
  def settingsWriteTheDebugLogMockTheTimeAndSendRequestsToAFile(): Unit = {
    val (debugLog, requests) = (dir.resolve("debug.log"), dir.resolve("requests.log"))
    spark.track(None, None, Seq(ConfKeys.FileDebugLoggerLevel -> "debug", ConfKeys.FileDebugLoggerFileName -> debugLog.toString,
      ConfKeys.MockedCollectorTimestamp -> "1500000000000", ConfKeys.Offline -> "true", ConfKeys.OfflineFileName -> requests.toString))
    readCsv(csv("in.csv", "a,b", "1,2")).write.parquet(dir.resolve("out").toString)
    // Gives no lines until the offline file exists, since eventually may poll before the first
    // request is written.
    def lines = if (Files.exists(requests)) Files.readAllLines(requests).asScala else Nil
    eventually("the entities and the data stats in the requests file")(lines.size == 2)

    // Each line holds the method, the URL and the JSON body separated by spaces; the split limit
    // of 3 keeps any spaces inside the body.
    val batches = lines.map(_.split(" ", 3)).map { case Array(method, url, body) =>
      assertEquals(("POST", true), (method, url.endsWith("/v1/dam/api/base-entities-batch")))
      parse(body)
    }
    assertEquals(List(1500000000000L), batches.flatMap(b => (b \\ "timestamp").children).map(_.extract[Long]).distinct)
    assertEquals(2, (batches.last \ "dataStats").children.size)
    assertTrue(Files.readAllLines(debugLog).asScala.exists(_.contains("DAM: Processing QueryExecutionEvent (for funcName=save)")))
  }
}
