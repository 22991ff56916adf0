/*
 * Fallback lineage harvesting: builds DAM datasource and schema records straight from a Spark
 * logical plan when the standard lineage path finds nothing. Inputs come from
 * DataFrameLineageService column lineage, with one record per source path holding the columns read
 * from it. The single output is a synthetic in-memory datasource whose name is a SHA-256 hash of
 * the output columns and the input schemas, so the same query shape always maps to the same output
 * record.
 */
package org.apache.spark.sql.dam

import java.math.BigInteger
import java.security.MessageDigest

import io.garsalix.dam.lineage.spark.lineage.{BatchDamEntitiesApiWrapper, EnvironnementProvider}
import io.garsalix.dam.model
import io.garsalix.dam.model.{ModelHelpers, PhysicalLocationRef, SchemaPK}
import io.garsalix.third.integration.{DataSourceConv, HDFSPathQualifierWithFallback}
import io.garsalix.third.integration.datasources.OverridenDatasourceInfo
import io.garsalix.third.integration.spline.{DamLogging, DamSplineDatatypeConverters, DatasourceAndSchema}
import io.garsalix.util.lineage.DataFrameLineageService
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object DamFallbackHarvesters extends DamLogging with DamSplineDatatypeConverters {

  import io.garsalix.third.integration.datasources.DatasourcePath._

  /**
   * Always returns Some: "in-memory-data..." maps to the in-memory format; otherwise the text
   * after the last dot, e.g. "x/y.parquet" gives "parquet", and a path with no dot comes back
   * whole.
   */
  def datasourceFormat(path: String) = path match {
    case s if s.startsWith("in-memory-data") => Some(DamFakeInMemDatasource.IN_MEM_FORMAT)
    // otherwise the extension after the last dot
    case _ => Some(path.reverse.takeWhile(_ != '.').reverse)
  }

  def getInputDatasourcesAndSchemas(logicalPlan: LogicalPlan, inputDatasourceOverrides: Map[String, OverridenDatasourceInfo])
                                   (batch: BatchDamEntitiesApiWrapper)
                                   (implicit unknownLocation: PhysicalLocationRef, environnementProvider: EnvironnementProvider,
                                    hdfsPathQualifier: HDFSPathQualifierWithFallback): Seq[DatasourceAndSchema] = {
    damLogInfo("DAM was unable to find lineage in standard way, trying fallback method")
    val lineage = DataFrameLineageService.resolveLineage(logicalPlan)
    val inputExprIds = lineage.inputQualifiedNames.keySet
    // Keeps only lineage entries whose expression id is an input, then inverts them to datasource
    // path to expression ids, e.g. {1->"a.csv", 2->"a.csv"} gives {"a.csv"->[1,2]}.
    val inputExprsByPath: Map[String, Seq[Long]] = lineage.columnDataSource
      .filterKeys(inputExprIds.contains)
      .toSeq
      .groupBy(_._2) // datasource
      .mapValues(_.map(_._1)) // datasource -> exprIds

    inputExprsByPath
      .map({ case (origDsPath, inExprIds) =>
        // Overrides keyed by path may replace the datasource derived from the path.
        val ds = DataSourceConv.toDataSource(origDsPath.toDsPath, inputDatasourceOverrides, None)
        // flatMap drops ids that have no attribute in the plan, so the schema lists only the
        // columns that resolve.
        val attrs = inExprIds.flatMap(lineage.allPlanAttributes.get)
        val fields = sparkAttributesToSchema(attrs.toList)
        val schema = new model.Schema(name = "schema::" + ds.name, pk = SchemaPK(ModelHelpers.dataSourceRefHelper(ds), fields))
        DatasourceAndSchema(origDsPath.toDsPath, ds, Some(schema))
      }).toSeq
  }

  def getOutputDatasourcesAndSchemas(logicalPlan: LogicalPlan, inputSchemas: Seq[model.Schema])
                                    (batch: BatchDamEntitiesApiWrapper)
                                    (implicit unknownLocation: PhysicalLocationRef, environnementProvider: EnvironnementProvider,
                                     hdfsPathQualifier: HDFSPathQualifierWithFallback): Seq[DatasourceAndSchema] = {
    // create fake output in-mem datasource and it's schema
    val fields = sparkAttributesToSchema(logicalPlan.output.collect {
      // Only plain attribute references become fields; other output expressions are skipped.
      case a: AttributeReference => a
    }.toList)
    // Field names are sorted before hashing, so column order does not change the datasource name.
    val inMemDataSourceName = sha256Hash(sortedFieldNames(fields) + ":" + schemasKey(inputSchemas))
    val dsName = DamFakeInMemDatasource.inMemPath(inMemDataSourceName)
    val ds = DataSourceConv.toDataSource(dsName.toDsPath, maybeSourceType = Some(DamFakeInMemDatasource.IN_MEM_FORMAT))

    val schema = new model.Schema(name = "schema::" + ds.name, pk = SchemaPK(ModelHelpers.dataSourceRefHelper(ds), fields))
    Seq(DatasourceAndSchema(dsName.toDsPath, ds, Some(schema), Map.empty))
  }

  /**
   * signum 1 keeps the digest positive, and %064x left-pads with zeros so the result is always 64
   * hex characters.
   */
  def sha256Hash(text: String): String = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))))

  private def sortedFieldNames(fields: List[model.FieldDef]) = fields.map(_.name).sorted.mkString(",")

  /**
   * Sorts by schema name so input order does not affect the key. Each schema becomes
   * "location;fields", joined by ":". Every input schema needs a datasource ref with byPK set, or
   * .get throws.
   */
  private def schemasKey(inputSchemas: Seq[model.Schema]) = inputSchemas.sortBy(_.name).map(s => s"${s.pk.dataSourceRef.byPK.get.location};${sortedFieldNames(s.pk.fields.toList)}").mkString(":")

}
