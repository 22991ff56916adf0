/*
 * Tests reportAsKPI. An aggregated DataFrame is reported as an in-memory KPI datasource with the
 * given name and category. Its data stats hold the numeric columns of the first row, and string
 * columns are left out.
 */
package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.apache.spark.sql.functions.{avg, count, max}
import org.json4s._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KpiReportTest extends SparkWithDam {

  @Test
  def kpiDataStatsAreTheFirstRowsNumericValues(): Unit = {
    spark.track(Some(dam.uri), None, Nil)
    readCsv(csv("orders.csv", "id,amount,shop", "1,20.5,a", "2,8.0,b", "3,42.0,a", "4,3.5,c"))
      .agg(count("id").as("orders"), avg("amount").as("avg_amount"), max("shop").as("last_shop"))
      .reportAsKPI("sales-kpis", "kpis")
    eventually("the KPIs")(dam.stored("dataStats").nonEmpty)

    val Seq(kpis) = dam.stored("dataStats")
    // Four orders averaging (20.5+8+42+3.5)/4 = 18.5; the count becomes 4.0, and last_shop, a
    // string, has no entry.
    assertEquals(Map("orders" -> 4.0, "avg_amount" -> 18.5), (kpis \ "stats").extract[Map[String, Double]])
    val location = at(kpis, "pk.schemaRef.byPK.dataSourceRef.byPK.location").extract[String]
    val Seq(ds) = dam.stored("datasources").filter(at(_, "pk.location") == JString(location))
    assertEquals(("in-memory-data://sales-kpis", "sales-kpis", "Business metric (KPI)", List("kpis")),
      (location, (ds \ "name").extract[String], (ds \ "format").extract[String], (ds \ "categories").extract[List[String]]))
  }
}
