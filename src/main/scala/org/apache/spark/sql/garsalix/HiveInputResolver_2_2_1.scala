package org.apache.spark.sql.garsalix

import org.apache.spark.sql.catalyst.catalog.HiveTableRelation
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * Hive table relations are not among SparkLineageUtil's built-in leaves: the table location is
 * their input name, and the relation's columns its schema.
 */
object HiveInputResolver_2_2_1 extends EmptyCustomSparkInputResolverTrait {

  override def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = {
    case DamHiveTableRelationProxy(p) => Seq(p.tableMeta.location.toString -> true)
  }

  override def rewingSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = {
    case (DamHiveTableRelationProxy(p), _) => Seq(p.relation)
  }

  /**
   * As for other relations, the input columns get fresh expression ids.
   */
  override def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = {
    case r: HiveTableRelation => Map(r.tableMeta.location.toString -> r.output.map(_.newInstance()))
  }
}
