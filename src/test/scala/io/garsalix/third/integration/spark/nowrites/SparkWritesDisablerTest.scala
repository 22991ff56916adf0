package io.garsalix.third.integration.spark.nowrites

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.dam.server.DamServerStandIn
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class SparkWritesDisablerTest {

  @Test
  def writesAreReportedButOnlyDoneUnderTheAllowGroup(): Unit = {
    val dam = DamServerStandIn.start()
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.sql.shuffle.partitions", "1").getOrCreate()
    try {
      import spark.implicits._
      spark.track(Some(dam.uri), None, Seq("dam.user" -> "ann"))
      SparkWritesDisabler.disableSparkWrites()
      val dir = Files.createTempDirectory("nowrites")
      val (blocked, allowed) = (dir.resolve("blocked"), dir.resolve("allowed"))
      val df = Seq((1, "ann"), (2, "bob")).toDF("id", "name")
      df.write.parquet(blocked.toString)
      spark.sparkContext.setJobGroup(SparkWritesDisabler.DAM_ALLOW_SPARK_WRITES_JOB_GROUPID, "forced")
      df.write.parquet(allowed.toString)
      def reported = dam.stored("datasources").map(j => (j \ "pk" \ "location").values -> (j \ "format").values).toMap[Any, Any]
      val end = System.currentTimeMillis + 20000
      while (dam.stored("dataStats").size < 2 && System.currentTimeMillis < end) Thread.sleep(100)

      assertEquals(Some("parquet"), reported.get("file:" + blocked))
      assertEquals(Some("parquet"), reported.get("file:" + allowed))
      assertFalse(Files.exists(blocked))
      assertTrue(Files.exists(allowed.resolve("_SUCCESS")))
    } finally {
      spark.stop()
      dam.stop()
    }
  }
}
