/*
 * Implicit wrappers give typed getters over the untyped maps that Spline keeps on read and write
 * operations and on execution plans. Each getter treats a missing map as empty and falls back to
 * None, an empty Seq or "unknown" when the key is absent. It then casts the stored value to the
 * expected type. The QueryExecution getter has no fallback. Writers of these maps must therefore
 * store values of exactly the types read here.
 */
package io.garsalix.third.integration.spline

import io.garsalix.util.lineage.DataFrameLineage
import org.apache.spark.sql.execution.QueryExecution
import io.garsalix.third.integration.spline.SplineInputsToDamConverter.DatasetSchema
import za.co.absa.spline.harvester.ModelConstants
import za.co.absa.spline.model.Attribute
import za.co.absa.spline.model.dt.DataType
import za.co.absa.spline.producer.model._

/*
  Those are typesafe wrappers to access Map-based well-known structures in Spline model:
  - operation extras
  - execution plan extras
 */
object SplineTypesafeWrappers {

  import ModelConstants.OperationExtras._

  implicit class ReadOpWrappers(op: ReadOperation) {
    def getSchema: Option[DatasetSchema] = op.schema

    /**
     * A missing extra map and a missing SourceType key both give None. Because of erasure, the
     * cast only checks that the stored value is an Option, not what it holds.
     */
    def getSourceType: Option[String] = op.extra.getOrElse(Map.empty).getOrElse(SourceType, None)
      .asInstanceOf[Option[String]]

    def getParams: Map[String, Any] = op.params.getOrElse(Map.empty)

  }

  implicit class WriteOpWrappers(writeOp: WriteOperation) {
    def getSchema: Option[DatasetSchema] = writeOp.schema

    /**
     * Uses the same lookup as the source type, keyed by DestinationType.
     */
    def getDestinationType: Option[String] = writeOp.extra.getOrElse(Map.empty).getOrElse(DestinationType, None)
      .asInstanceOf[Option[String]]

  }

  import DamExtraInfoKeys._

  implicit class ExecutionPlanWrappers(execPlan: ExecutionPlan) {
    def getExtraInfo: Map[String, Any] = execPlan.extraInfo.getOrElse(Map.empty)

    /**
     * Returns a new plan and leaves the original unchanged. On a key clash the new value wins:
     * {AppName -> "a"} ++ {AppName -> "b"} keeps "b".
     */
    def withMoreExtraInfo(moreExtraInfo: Map[String, Any]) = execPlan.copy(extraInfo = Some(getExtraInfo ++ moreExtraInfo))

    def getAppName: String = getExtraInfo.getOrElse(AppName, "unknown").asInstanceOf[String]

    def getAppId: String = getExtraInfo.getOrElse(AppId, "unknown").asInstanceOf[String]

    /**
     * Throws IllegalStateException when the key is absent, so the QueryExecution must already be
     * in the extra info, for example added through withMoreExtraInfo.
     */
    def getQueryExecution: QueryExecution = getExtraInfo.getOrElse(SparkQueryExecution,
      throw new IllegalStateException("QueryExecution not provided")
    ).asInstanceOf[QueryExecution]

    def getFuncName: String = getExtraInfo.getOrElse(QeFuncName, "unknown").asInstanceOf[String]

    def getAttributeLineage: Option[DataFrameLineage] = getExtraInfo.getOrElse(AttributeLineage, None)
      .asInstanceOf[Option[DataFrameLineage]]

    /**
     * Data types and attributes read from Spline's own plan extras and fall back to an empty Seq.
     */
    def getDataTypes: Seq[DataType] = getExtraInfo.getOrElse(ModelConstants.ExecutionPlanExtra.DataTypes, Seq.empty)
      .asInstanceOf[Seq[DataType]]

    def getAttributes: Seq[Attribute] = getExtraInfo.getOrElse(ModelConstants.ExecutionPlanExtra.Attributes, Seq.empty)
      .asInstanceOf[Seq[Attribute]]

  }

}
