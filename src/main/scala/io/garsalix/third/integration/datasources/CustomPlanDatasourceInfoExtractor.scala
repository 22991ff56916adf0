/*
 * Derives datasource name and format overrides for Hive tables that a Spark query reads or writes,
 * so they are reported as Hive tables with their storage format. For inputs, it takes the leaf
 * plans for each input path from QEInputsExtractor and keeps only the Hive relations. For outputs,
 * it matches the analyzed plan against a create-table-as-select or a Hive write command. Both
 * paths build an OverridenDatasourceInfo whose name is "hive: " plus the table name and whose
 * format comes from the table's storage metadata. No state is kept between calls.
 */
package io.garsalix.third.integration.datasources

import io.garsalix.third.integration.spark.datastats.QEInputsExtractor

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
import org.apache.spark.sql.garsalix.{DamHiveTableRelationProxy, DamHiveTableWriteCommand, HiveHelpers}
import scala.util.Try
import io.garsalix.third.integration.spline.DamLogging

object CustomPlanDatasourceInfoExtractor extends DamLogging {

  /**
   * Keys are the input data paths that QEInputsExtractor reports; only paths whose plan is a Hive
   * relation appear in the result.
   */
  def getInputDatasourceInfoOverrides(spark: SparkSession, qe: QueryExecution): Map[String, OverridenDatasourceInfo] = {
    // Try to get processing plans which keep the hive relations; fall back to no inputs on failure
    val rawInputPlans = Try(QEInputsExtractor.extractInputPathsWithPlans(spark, qe, QEInputsExtractor.getLeafLogicalPlansKeepingHiveRelation(_).toSet)).toOption.getOrElse(Map.empty)
    // TODO: abstract datasource format extraction
    // Override HiveTableRelation to use correct Hive format
    rawInputPlans.collect {
      case (datapath, rawInputPlan) =>
        rawInputPlan match {
          case DamHiveTableRelationProxy(p) => {
            Some(
              datapath -> OverridenDatasourceInfo(name = s"hive: ${p.getTableName(true)}", format = p.tableMeta.storage.inputFormat.flatMap(hiveInputFormatToDatasourceFormat(_)))
            )
          }
          // Non-Hive plans become None, and flatten drops them, so those paths get no override.
          case _ => None
        }
    }.flatten.toMap
  }

  def getOutputDatasourceInfoOverrides(qe: QueryExecution): Option[OverridenDatasourceInfo] = {
    damLogInfo(s"qe.analyzed in getOutputDatasourceInfoOverrides: ${qe.analyzed}")
    qe.analyzed match {
      // The identifier is qualified with a database first; for example, a table given without a
      // database is named under the session's current database.
      case CreateDataSourceTableAsSelectCommand(tableDesc, mode, plan, outputColumnNames) => {
        // qualify the table identifier with the current database if none is given
        val sessionState = qe.sparkSession.sessionState
        val db = tableDesc.identifier.database.getOrElse(sessionState.catalog.getCurrentDatabase)
        val tableIdentWithDB = tableDesc.identifier.copy(database = Some(db))
        val tableDescWithQualifiedIdent = tableDesc.copy(identifier = tableIdentWithDB)
        hiveOutputOverrideInfo(tableDescWithQualifiedIdent, qe)
      }
      case DamHiveTableWriteCommand(x) =>
        hiveOutputOverrideInfo(x.tableDesc, qe)
      case _ => None
    }

  }


  /**
   * Logs at warn level, then always returns Some. The format prefers the "fileFormat" storage
   * property with the "hive: " prefix, falling back to mapping the input format class.
   */
  private def hiveOutputOverrideInfo(tableDesc: CatalogTable, qe: QueryExecution) = {
    damLogWarn(s"found experimental Hive write command\n" +
      s"              qe: ${qe}\n" +
      s"              tableDesc: ${tableDesc}\n" +
      s"              tableDesc.properties: ${tableDesc.properties}\n" +
      s"              tableDesc.identifier: ${tableDesc.identifier}\n" +
      s"              tableDesc.identifier.database ${tableDesc.identifier.database}\n" +
      s"              tableDesc.identifier.identifier ${tableDesc.identifier.identifier}\n" +
      s"              tableDesc.identifier.tableType ${tableDesc.tableType}\n" +
      s"              tableDesc.provider: '${tableDesc.provider}'\n" +
      s"              HiveHelpers.locationUri: ${HiveHelpers.locationUri(tableDesc)}\n" +
      s"              format: ${tableDesc.storage.properties.get("fileFormat")}\n" +
      s"              storage: ${tableDesc.storage}")
    Some(OverridenDatasourceInfo(name = s"hive: ${HiveHelpers.getTableName(tableDesc, true)}",
      format = hiveDsFormat(tableDesc.storage.properties.get("fileFormat")).orElse(tableDesc.storage.inputFormat.flatMap(hiveInputFormatToDatasourceFormat(_)))))
  }

  /**
   * Returns an already prefixed value, so "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat" gives
   * Some("hive: orc"), and an unlisted class gives None.
   */
  def hiveInputFormatToDatasourceFormat(inputFormat: String): Option[String] = {
    // Most common Hive formats
    hiveDsFormat(inputFormat match {
      case "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat" => Some("avro")
      case "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat" => Some("orc")
      case "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat" => Some("parquet")
      case "org.apache.hadoop.hive.ql.io.RCFileInputFormat"  => Some("rcfile")
      case "org.apache.hadoop.mapred.SequenceFileInputFormat"  => Some("sequencefile")
      case "org.apache.hadoop.mapred.TextInputFormat"  => Some("textfile")
      case _ => None
    })
  }

  /**
   * None stays None; Some("orc") becomes Some("hive: orc").
   */
  private def hiveDsFormat(maybeFormat: Option[String]): Option[String] = {
    maybeFormat.map("hive: " + _)
  }

}
