/*
 * Builds a DamLineageHarvesterFactory with Spline enabled and harvests the plan of a
 * CSV-to-parquet write captured by the written helper. It checks the output location, the
 * overwrite mode, the formats, the read parameters, and the column names and types, which are
 * resolved through the plan's tables of attributes and data types. A plain collect on spark.range
 * gives no plan.
 */
package io.garsalix.third.integration.spline

import java.util.UUID

import io.garsalix.testutil.SparkWithDam
import io.garsalix.third.integration.spline.SplineTypesafeWrappers._
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Test
import za.co.absa.spline.harvester.conf.SplineConfigurer.SplineMode
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.harvester.iwd.IgnoredWriteDetectionStrategy
import za.co.absa.spline.model.dt.Simple

import scala.concurrent.duration._
import scala.util.Success

class DamLineageHarvesterFactoryTest extends SparkWithDam {

  @Test
  def csvToParquetWriteIsHarvestedWithItsReadAndSchemas(): Unit = {
    val in = csv("in.csv", "id,name,age", "1,ann,30")
    val qe = written {
      // next_age is computed from age, so the write schema has two columns: name, passed through,
      // and next_age.
      readCsv(in).select(col("name"), (col("age") + 1).as("next_age"))
        .write.mode("overwrite").parquet(dir.resolve("out").toString)
    }

    val factory = new DamLineageHarvesterFactory(spark, SplineMode.ENABLED, new IgnoredWriteDetectionStrategy {}, new UserExtraMetadataProvider {})
    def harvest(qe: QueryExecution, funcName: String) = factory.damHarvester(qe, Some(qe.executedPlan), spark, funcName).harvest(Success(1.second))
    val Some((plan, _)) = harvest(qe, "save")
    val attributes = plan.getAttributes.map(a => a.id -> a).toMap
    val types = plan.getDataTypes.map(t => t.id -> t).toMap
    // Schemas hold attribute ids; each id is looked up in attributes, then its data type id in
    // types, giving name and type pairs.
    def columns(schema: Option[Seq[UUID]]) = schema.get.map(attributes).map(a => a.name -> types(a.dataTypeId))

    val write = plan.operations.write
    assertEquals("file:" + dir.resolve("out"), write.outputSource)
    // The write uses overwrite mode, so append must be false.
    assertFalse(write.append)
    assertEquals(Some("parquet"), write.getDestinationType)
    assertEquals(Seq("name" -> Simple("string", true), "next_age" -> Simple("integer", true)), columns(write.getSchema))

    val Seq(read) = plan.operations.reads.get
    assertEquals(Seq("file:" + in), read.inputSources)
    assertEquals(Some("csv"), read.getSourceType)
    assertEquals(Map("header" -> "true", "inferSchema" -> "true", "path" -> ("file:" + in), "format" -> "csv"),
      read.getParams.filterKeys(Set("header", "inferSchema", "path", "format")))
    assertEquals(Seq("id" -> Simple("integer", true), "name" -> Simple("string", true), "age" -> Simple("integer", true)),
      columns(read.getSchema))
    // The write's name column has the same attribute id as the read's second column, so the
    // harvested lineage links them directly.
    assertEquals(read.schema.get(1), write.schema.get.head)

    assertEquals(None, harvest(spark.range(3).queryExecution, "collect"))
  }
}
