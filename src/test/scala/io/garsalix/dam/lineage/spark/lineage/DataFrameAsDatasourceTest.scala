package io.garsalix.dam.lineage.spark.lineage

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import org.json4s._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DataFrameAsDatasourceTest extends SparkWithDam {

  @Test
  def dataFramesReportedAsInMemoryAndJdbcDatasourcesWithTheirNames(): Unit = {
    spark.track(Some(dam.uri), None, Nil)
    val input = "file:" + csv("people.csv", "name,age", "ann,30", "bob,40")
    val people = readCsv(input)
    people.reportAsDamDatasource("in-memory-data://adults", "in-memory-dataframe", Some("Adults"), Some("hr"))
    people.reportAsDamJdbcDatasource("postgres", "public", "t", Some("db"), Some("People table"), Some("warehouse"))
    // Three stored data stats are the signal that both reports have been handled.
    eventually("both lineages and their data stats")(dam.stored("dataStats").size == 3)

    assertEquals(Map(
      "in-memory-data://adults" -> ("Adults", "in-memory-dataframe", List("hr")),
      "postgres: db.public.t" -> ("People table", "postgres", List("warehouse"))),
      dam.stored("datasources").map(d => at(d, "pk.location").extract[String] ->
        ((d \ "name").extract[String], (d \ "format").extract[String], (d \ "categories").extract[List[String]])).toMap - input)
    assertEquals(Set("in-memory-data://adults", "postgres: db.public.t"), dam.stored("process-lineage").map { l =>
      val Seq(d) = at(l, "pk.dataFlow").children
      assertEquals(Map("name" -> List("name"), "age" -> List("age")), (d \ "columnDataDependencies").extract[Map[String, List[String]]])
      assertEquals(input, at(d, "fromSchemaRef.byPK.dataSourceRef.byPK.location").extract[String])
      at(d, "toSchemaRef.byPK.dataSourceRef.byPK.location").extract[String]
    }.toSet)
  }
}
