package io.garsalix.third.integration.rdd

import java.nio.file.Files

import io.garsalix.dam.lineage.spark.lineage.Implicits._
import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.rdd.RDDTrackers.Implicit._
import org.apache.spark.sql.Encoders
import org.json4s.JValue
import org.junit.jupiter.api.Assertions.{assertEquals, assertSame}
import org.junit.jupiter.api.Test

/**
 * Its product encoder supplies the fields name (string) and age (integer) that both reported
 * schemas must carry.
 */
case class Person(name: String, age: Int)

class RDDTrackersTest extends SparkWithDam {
  private implicit val sc = spark.sparkContext
  import SparkWithDam.spark.implicits._

  @Test
  def textFileToTextFileLineageWithDtoSchemas(): Unit = {
    // Tracking is turned on before the RDD operations run, so the read and the save below are
    // reported.
    spark.track(Some(dam.uri), None, Seq("dam.user" -> "ann"))
    val dir = Files.createTempDirectory("rdd")
    // Files.write returns the absolute path. The "file:" prefix makes in and out match the
    // locations the server stores, while the read and save calls get the bare path back through
    // stripPrefix.
    val in = "file:" + Files.write(dir.resolve("people.txt"), "ann,30\nbob,41\n".getBytes)
    val out = "file:" + dir.resolve("out")
    sc.garsalixReadTextFile(in.stripPrefix("file:"))
      .map { l => val Array(n, a) = l.split(','); Person(n, a.toInt) }.garsalixMarkCsvInputSchema()
      .filter(_.age > 35)
      .garsalixMarkCsvOutputSchema().map(p => s"${p.name},${p.age}").garsalixSaveAsTextFile(out.stripPrefix("file:"))
    // Reports arrive asynchronously, so the test polls until the lineage and both data stats are
    // stored.
    eventually("lineage and data stats")(dam.stored("process-lineage").nonEmpty && dam.stored("dataStats").size >= 2)

    def loc(dsRef: JValue) = (dsRef \ "byPK" \ "location").values
    val formats = dam.stored("datasources").map(j => (j \ "pk" \ "location").values -> (j \ "format").values).toMap[Any, Any]
    assertEquals(Set(in, out), formats.keySet)
    assertEquals("text file", formats(out))
    val dto = List("name" -> "string", "age" -> "integer")
    assertEquals(Map(in -> dto, out -> dto), dam.stored("schema").map(j => loc(j \ "pk" \ "dataSourceRef") ->
      (j \ "pk" \ "fields").children.map(f => (f \ "name").values -> (f \ "fieldType").values)).toMap)
    assertEquals(Map(in -> 2.0, out -> 1.0), dam.stored("dataStats").map(j =>
      loc(j \ "pk" \ "schemaRef" \ "byPK" \ "dataSourceRef") -> (j \ "stats" \ "nrows").values).toMap)
    val Seq(flow) = dam.stored("process-lineage").flatMap(j => (j \ "pk" \ "dataFlow").children)
    assertEquals(in -> out, loc(flow \ "fromSchemaRef" \ "byPK" \ "dataSourceRef") -> loc(flow \ "toSchemaRef" \ "byPK" \ "dataSourceRef"))
  }

  @Test
  def longestRegisteredInputPathWins(): Unit = {
    val dir = Files.createTempDirectory("rdd").toString
    def info = DamCsvSchemaInfo(sc.emptyRDD[Person], Encoders.product[Person], implicitly[scala.reflect.ClassTag[Person]])
    val (outer, inner, output) = (info, info, info)
    RDDTrackers.addSchema(RddDatasourceType.Input, "file:" + dir, outer)
    RDDTrackers.addSchema(RddDatasourceType.Input, s"file:$dir/sub", inner)
    RDDTrackers.addSchema(RddDatasourceType.Output, s"file:$dir/sub/part-00000", output)
    // Both "file:"+dir and "file:"+dir/sub prefix the queried path, which itself has no "file:"
    // prefix. The longer, inner registration must win, and the output registration at the exact
    // path plays no part in an input lookup.
    assertSame(inner, RDDTrackers.getInputInfo(s"$dir/sub/part-00000").get)
  }

  @Test
  def inputRegistrationFallsBackToTheGivenPath(): Unit = {
    // The file is never written, yet the schema must be found under exactly the path that was
    // passed to garsalixReadTextFile.
    val notYetWritten = Files.createTempDirectory("rdd").resolve("later.txt").toString
    sc.garsalixReadTextFile(notYetWritten).map(n => Person(n, 0)).garsalixMarkCsvInputSchema()
    assertEquals(Some(Encoders.product[Person].schema), RDDTrackers.getInputRDDSchema(notYetWritten))
  }
}
