package io.garsalix.third.integration.spark.nowrites

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class SparkWritesDisablerTest extends SparkWithDam {

  @Test
  def writesAreReportedButOnlyDoneUnderTheAllowGroup(): Unit = {
    import SparkWithDam.spark.implicits._
    spark.track(Some(dam.uri), None, Seq("dam.user" -> "ann"))
    SparkWritesDisabler.disableSparkWrites()
    val dir = Files.createTempDirectory("nowrites")
    val (blocked, allowed) = (dir.resolve("blocked"), dir.resolve("allowed"))
    val df = Seq((1, "ann"), (2, "bob")).toDF("id", "name")
    // This write runs outside the allow group, so nothing may land on disk, though it is still
    // reported.
    df.write.parquet(blocked.toString)
    // Spark keeps the job group as a thread-local property, so it applies to the jobs this thread
    // starts from here on, which means only the second write.
    spark.sparkContext.setJobGroup(SparkWritesDisabler.DAM_ALLOW_SPARK_WRITES_JOB_GROUPID, "forced")
    df.write.parquet(allowed.toString)
    def reported = dam.stored("datasources").map(j => (j \ "pk" \ "location").values -> (j \ "format").values).toMap[Any, Any]
    eventually("data stats of both writes")(dam.stored("dataStats").size >= 2)

    assertEquals(Some("parquet"), reported.get("file:" + blocked))
    assertEquals(Some("parquet"), reported.get("file:" + allowed))
    assertFalse(Files.exists(blocked))
    // Spark writes _SUCCESS when the job commits, so its presence shows that the allowed write
    // completed.
    assertTrue(Files.exists(allowed.resolve("_SUCCESS")))
  }
}
