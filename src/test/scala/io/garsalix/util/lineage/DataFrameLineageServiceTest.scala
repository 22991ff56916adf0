package io.garsalix.util.lineage

import java.nio.file.{Files, Path}

import io.garsalix.util.lineage.DataFrameLineageService.LineageUtil
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions._
import org.apache.spark.sql.util.QueryExecutionListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DataFrameLineageServiceTest {

  @Test
  def writtenJoinFilterAggregateDependsOnItsInputColumns(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.sql.shuffle.partitions", "1").getOrCreate()
    try {
      val dir = Files.createTempDirectory("lineage")
      def csv(name: String, lines: String*): Path = Files.write(dir.resolve(name), lines.mkString("\n").getBytes)
      def read(p: Path) = spark.read.option("header", "true").option("inferSchema", "true").csv(p.toString)
      val customers = read(csv("customers.csv", "id,name,country,age", "1,ann,BE,30", "2,bob,FR,40"))
      val orders = read(csv("orders.csv", "order_id,cust_id,amount", "10,1,5.0", "11,2,7.0", "12,1,1.0"))

      @volatile var written: LogicalPlan = null
      spark.listenerManager.register(new QueryExecutionListener {
        override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = written = qe.logical
        override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = ()
      })
      orders.join(customers, orders("cust_id") === customers("id"))
        .filter(col("country") === "BE")
        .withColumn("doubled", col("amount") * 2)
        .groupBy("name").agg(sum("doubled").as("total"))
        .write.csv(dir.resolve("out").toString)
      val deadline = System.currentTimeMillis() + 10000
      while (written == null && System.currentTimeMillis() < deadline) Thread.sleep(50)

      val lineage = DataFrameLineageService.resolveLineage(written)
      def deps(column: String) = {
        val out = lineage.outputQualifiedNames.collectFirst { case (id, `column`) => id }.get
        lineage.columnLineage(out).map { case (in, flow) =>
          (lineage.columnDataSource(in).split('/').last, lineage.inputQualifiedNames(in), flow)
        }.toSet
      }
      val control = Set[(String, String, Flow)](("orders.csv", "cust_id", ControlFlow), ("customers.csv", "id", ControlFlow),
        ("customers.csv", "country", ControlFlow), ("customers.csv", "name", ControlFlow))
      assertEquals(control + (("customers.csv", "name", DataFlow)), deps("name"))
      assertEquals(control + (("orders.csv", "amount", DataFlow)), deps("total"))
      assertEquals(Set("cust_id", "amount"),
        lineage.columnDependencies("total").filter(_.datasourcePath.endsWith("orders.csv")).map(_.inputColumn).toSet)
    } finally spark.stop()
  }

}
