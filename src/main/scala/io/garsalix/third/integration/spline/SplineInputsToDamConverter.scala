/*
 * Turns the read operations of a Spline execution plan into DatasourceAndSchema entries, one for
 * each input source of each read. Each source path becomes a datasource path, then a datasource
 * that takes any matching override and the read's reported source type into account. The read's
 * schema, when Spline gives one, is converted against that datasource. Only a fixed set of the
 * read's parameters is kept, as string options. The implicit type, attribute, environment,
 * location and path-qualifier values are supplied by the caller and passed on to these
 * conversions.
 */
package io.garsalix.third.integration.spline

import io.garsalix.dam.lineage.spark.lineage.EnvironnementProvider
import io.garsalix.dam.model.PhysicalLocationRef
import io.garsalix.third.integration.HDFSPathQualifierWithFallback
import io.garsalix.third.integration.datasources.OverridenDatasourceInfo
import io.garsalix.third.integration.datasources.DatasourcePath._
import io.garsalix.third.integration.spline.SplineInputsToDamConverter.DatasetSchema
import io.garsalix.third.integration.spline.SplineTypesafeWrappers._
import za.co.absa.spline.model.Attribute
import za.co.absa.spline.model.dt.DataType
import za.co.absa.spline.producer.model.ExecutionPlan

object SplineInputsToDamConverter extends DamSplineDatatypeConverters with DamLogging {

  import io.garsalix.third.integration.DataSourceConv._

  /*
 Get the inputs of the DAG from Spline readOperations
 treat those inputs as Datasources
 */
  def extractSplineInputs(
                             lineage: ExecutionPlan,
                             inputDatasourceOverrides: Map[String, OverridenDatasourceInfo]
                         )(
                             implicit datatypeMap: Map[String, DataType],
                             attributeMap: Map[String, Attribute],
                             environmentProvider: EnvironnementProvider,
                             unknownLocation: PhysicalLocationRef,
                             hdfsPathQualifier: HDFSPathQualifierWithFallback
                         ): Seq[DatasourceAndSchema] = {

    // Any parameter Spline reports outside this set, such as a separator option, is left out of
    // the resulting input options.
    val allowedInputParams = Set("format", "header", "inferSchema", "path")

    // A plan with no reads gives an empty result. The outer flatMap joins the lists built per
    // read, so a read with two input sources yields two entries.
    lineage.operations.reads.getOrElse(List.empty).flatMap { op =>

      // The schema is looked up once per read and shared by every source of that read.
      val maybeSchema: Option[DatasetSchema] = op.getSchema

      log.debug("input params reported by spline: " + op.params)

      op.inputSources.toList.map { origSourcePath: String =>

        val dsPath = origSourcePath.toDsPath

        val datasource = toDataSource(
          dsPath,
          inputDatasourceOverrides = inputDatasourceOverrides,
          maybeSourceType = op.getSourceType
        )

        // For example, params {path -> "/a", header -> true, sep -> ";"} give options {path ->
        // "/a", header -> "true"}.
        val inputOptions = op.getParams.filterKeys(allowedInputParams.contains).mapValues(_.toString)

        // The schema stays None when the read reported none; otherwise it is converted with the
        // datasource built just above.
        DatasourceAndSchema(dsPath, datasource, maybeSchema.map(convertToDamSchema(datasource, _)), inputOptions)
      }

    }
  }

}
