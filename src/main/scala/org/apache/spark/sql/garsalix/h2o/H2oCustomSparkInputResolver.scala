package org.apache.spark.sql.garsalix.h2o

import io.garsalix.util.lineage.{DataFlow, DataFrameLineage}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.dam.{DamH2oLogicalRelationProxy, H2oDataFrame}
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD}
import org.apache.spark.sql.garsalix.{EmptyCustomSparkInputResolverTrait, SparkLineageUtil}
import org.slf4s.Logging

/**
 * What a registered H2O frame was made from: the plans of the Spark datasets it was built from
 * (dsPaths) and the model files (path -> model columns) its prediction columns come from.
 * resolveModelPathWithOperation adds model columns found from the frame's own plan node.
 * Prediction columns are those named like a predictResultFieldNamesJVM entry, exactly or with a
 * suffix (e.g. "predict", "predict0").
 */
case class H2oFrameResolverRule(frameId: String,
                                dsPaths: Seq[LogicalPlan],
                                modelPathsExprs: Map[String, Seq[AttributeReference]],
                                resolveModelPathWithOperation: LogicalPlan => Map[String, Seq[AttributeReference]],
                                predictResultFieldNamesJVM: Seq[String]) {
  def isPrediction(column: String): Boolean = predictResultFieldNamesJVM.exists(column.startsWith)
}

/**
 * A plan leaf reading a registered H2O frame (an RDD over an H2ODataFrame, or an H2OFrameRelation)
 * gets the frame's datasets as children; each column depends on the dataset column of the same
 * name, and prediction columns on every dataset column and on the model columns. Model files are
 * extra inputs of every leaf; cleanLineage drops those no column uses.
 */
object H2oCustomSparkInputResolver extends EmptyCustomSparkInputResolverTrait with Logging {

  var frameMapping: Map[String, H2oFrameResolverRule] = Map()

  var modelFilePaths: Set[String] = Set()

  private def frameKey(rdd: RDD[_]): Option[String] =
    SparkLineageUtil.findInputs(rdd).find(H2oDataFrame.matches).map(SparkLineageUtil.getF[String](_, "frameKeyName"))

  private object RegisteredFrame {
    def unapply(plan: LogicalPlan): Option[H2oFrameResolverRule] = {
      val key = plan match {
        case r: LogicalRDD => frameKey(r.rdd)
        case r: ExternalRDD[_] => frameKey(r.rdd)
        case DamH2oLogicalRelationProxy(r) => frameKey(r.h2oRelation.buildScan())
        case _ => None
      }
      key.flatMap(k => H2oCustomSparkInputResolver.synchronized(frameMapping.get(k)))
    }
  }

  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = {
    case RegisteredFrame(rule) => rule.dsPaths
  }

  override def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = findCustomChildren

  override def resolveNodeDependencyLineage(relationSchemas: RelationSchemasT): PartialFunction[LogicalPlan, ColumnLineageT] = {
    case p@RegisteredFrame(rule) =>
      log.info(s"Resolving lineage of H2O frame ${rule.frameId}")
      val dsColumns = rule.dsPaths.flatMap(_.output)
      val modelColumns = (rule.modelPathsExprs ++ rule.resolveModelPathWithOperation(p)).values.flatten
      p.output.map { a =>
        val deps = if (rule.isPrediction(a.name)) dsColumns ++ modelColumns else dsColumns.filter(_.name == a.name)
        a.exprId.id -> deps.map(_.exprId.id -> DataFlow)
      }.toMap
  }

  override def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] =
    synchronized(frameMapping).values.map(_.modelPathsExprs).fold(Map())(_ ++ _)

  override def cleanLineage(lin: DataFrameLineage): DataFrameLineage = {
    val paths = synchronized(modelFilePaths)
    val used = lin.columnLineage.values.flatMap(_.map(_._1)).toSet
    val unused = lin.columnDataSource.collect { case (id, path) if paths(path) && !used(id) => id }
    lin.copy(columnDataSource = lin.columnDataSource -- unused, inputQualifiedNames = lin.inputQualifiedNames -- unused)
  }
}
