package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.apache.spark.sql.functions.col
import org.json4s._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SparkTrackingTest extends SparkWithDam {

  @Test
  def trackedJoinFilterAndComputedColumnReachDam(): Unit = {
    spark.sparkContext.hadoopConfiguration.set(ConfKeys.User, "hadoop-user") // what track is given wins
    spark.track(Some(dam.uri), None, Seq(ConfKeys.User -> "ann", ConfKeys.Projects -> "sales"))
    val customers = csv("customers.csv", "id,name,country", "1,ann,FR", "2,bob,BE", "3,cid,FR")
    val orders = csv("orders.csv", "order_id,customer_id,amount", "10,1,20.5", "11,2,8.0", "12,3,42.0", "13,1,3.5")
    readCsv(orders).join(readCsv(customers), col("customer_id") === col("id")).filter(col("country") === "FR")
      .withColumn("amount_with_vat", col("amount") * 1.2).select("order_id", "name", "amount_with_vat")
      .write.mode("overwrite").parquet(dir.resolve("fr_orders").toString)
    // Three data stats, one per input and one for the output, mark the end of reporting.
    eventually("data stats of both inputs and the output")(dam.stored("dataStats").size == 3)

    // The process is named after the application name of the shared Spark session.
    assertEquals(Seq("dam-test"), dam.stored("process").map(at(_, "pk.qualifiedName").extract[String]))
    assertEquals(Seq("ann"), dam.stored("user").map(at(_, "pk.name").extract[String]))
    val Seq(run) = dam.stored("process-runs")
    assertEquals(("ann", List("sales")), (at(run, "launchedByUserRef.byPK.name").extract[String],
      (run \ "projectsRefs").extract[List[JValue]].map(at(_, "byPK.name").extract[String])))
    assertEquals(Map("orders.csv" -> "csv", "customers.csv" -> "csv", "fr_orders" -> "parquet"),
      dam.stored("datasources").map(d => last(d, "pk.location") -> (d \ "format").extract[String]).toMap)
    assertEquals(Map("orders.csv" -> List("order_id", "customer_id", "amount"), "customers.csv" -> List("id", "name", "country"),
      "fr_orders" -> List("order_id", "name", "amount_with_vat")), dam.stored("schema").map(s =>
      last(s, "pk.dataSourceRef.byPK.location") -> (at(s, "pk.fields") \ "name").children.map(_.extract[String])).toMap)

    val Seq(lineage) = dam.stored("process-lineage")
    assertEquals("REPLACE", (lineage \ "operationLogic").extract[String])
    // Reads a dependency map from a flow and turns each list into a set, so the order of columns
    // does not matter.
    def deps(d: JValue, kind: String) = (d \ kind).extract[Map[String, Seq[String]]].mapValues(_.toSet)
    val allOut = Seq("order_id", "name", "amount_with_vat")
    // Data dependencies map each output column to the input columns its values come from; control
    // dependencies list the join and filter columns, which touch every output column.
    assertEquals(Map(
      "orders.csv" -> (Map("order_id" -> Set("order_id"), "amount_with_vat" -> Set("amount")), allOut.map(_ -> Set("customer_id")).toMap),
      "customers.csv" -> (Map("name" -> Set("name")), allOut.map(_ -> Set("id", "country")).toMap)),
      at(lineage, "pk.dataFlow").children.map { d =>
        assertEquals("fr_orders", last(d, "toSchemaRef.byPK.dataSourceRef.byPK.location"))
        last(d, "fromSchemaRef.byPK.dataSourceRef.byPK.location") -> (deps(d, "columnDataDependencies"), deps(d, "columnControlDependencies"))
      }.toMap)
    assertEquals(1, dam.stored("lineage-run").size)
    // Four orders, three customers and three output rows: orders 10, 12 and 13 belong to French
    // customers 1 and 3, while order 11 belongs to a Belgian customer.
    assertEquals(Map("orders.csv" -> 4.0, "customers.csv" -> 3.0, "fr_orders" -> 3.0), dam.stored("dataStats").map(s =>
      last(s, "pk.schemaRef.byPK.dataSourceRef.byPK.location") -> at(s, "stats.nrows").extract[Double]).toMap)
  }
}
