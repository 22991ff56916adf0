/*
 * Gives every abstract partial function of CustomSparkInputResolver an empty implementation, so a
 * resolver can mix this in and override only the cases it handles. isDefinedAt is false for the
 * rest, so in an orElse chain those questions pass to the other resolver.
 */
package org.apache.spark.sql.garsalix

import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait EmptyCustomSparkInputResolverTrait extends CustomSparkInputResolver {
  override def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty

  override def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]] = PartialFunction.empty

  override def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]] = PartialFunction.empty

  override def resolveNodeDependencyLineage(relationSchemas: RelationSchemasT): PartialFunction[LogicalPlan, ColumnLineageT] = PartialFunction.empty

  override def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]] = PartialFunction.empty

  override def rewingSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = PartialFunction.empty
}
