/*
 * Defines the extension point that lineage code consults to find a plan's children and input
 * relations, name its datasources, read leaf schemas and derive column dependencies.
 * Implementations supply the abstract partial functions, while the "extra" hooks and cleanLineage
 * default to no-ops. orElse chains two resolvers so that each question is answered by the first
 * resolver whose partial function covers it, and the extras of both are combined.
 */
package org.apache.spark.sql.garsalix

import io.garsalix.util.lineage.{DataFrameLineage, Flow}
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, ScalaUDF}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait CustomSparkInputResolver {

  /**
   * Maps a plan to a list of maps from input name to attributes, the same shape
   * resolveInputSchemas returns for one plan.
   */
  type RelationSchemasT = Map[org.apache.spark.sql.catalyst.plans.logical.LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]

  type ColumnLineageT = Map[Long, Seq[(Long, Flow)]]

  def findCustomChildren: PartialFunction[LogicalPlan, Seq[LogicalPlan]]

  /**
   * Falls back to Spark's own children when findCustomChildren does not cover the plan, so a
   * walker can use this on any plan.
   */
  def getChildren(plan: LogicalPlan): Seq[LogicalPlan] = {
    if (findCustomChildren.isDefinedAt(plan))
      findCustomChildren(plan)
    else
      plan.children
  }

  def findInputRelations: PartialFunction[LogicalPlan, Seq[LogicalPlan]]

  /**
   * Pairs follow findSource's convention: true for a resolved input name, false for a diagnostic
   * message.
   */
  def resolvePlanItemInputDatasourceNames: PartialFunction[Any, Seq[(String, Boolean)]]

  def resolveExtraPlanItemInputDatasourceNames(plan: Any): Seq[(String, Boolean)] = Seq.empty

  def resolveLeafNodeInputSchemas: PartialFunction[Any, Map[String, Seq[AttributeReference]]]

  def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] = Map.empty

  def cleanLineage(lin: DataFrameLineage): DataFrameLineage = lin

  def resolveNodeDependencyLineage(relationSchemas: RelationSchemasT): PartialFunction[LogicalPlan, ColumnLineageT]

  def getExtraScalaUdfDependencies(x: ScalaUDF): Set[(Long, Flow)] = Set.empty

  def rewingSource: PartialFunction[(LogicalPlan, String), Seq[Any]]

  // combines both resolvers: partial functions of this one are tried first, extras of both are merged
  def orElse(other: CustomSparkInputResolver): CustomSparkInputResolver = {
    // Captured because inside the anonymous resolver below `this` refers to the new object, not to
    // this one.
    val self: CustomSparkInputResolver = this
    new CustomSparkInputResolver {

      override def findCustomChildren = self.findCustomChildren orElse other.findCustomChildren

      override def findInputRelations = self.findInputRelations orElse other.findInputRelations

      override def resolvePlanItemInputDatasourceNames = self.resolvePlanItemInputDatasourceNames orElse other.resolvePlanItemInputDatasourceNames

      override def resolveLeafNodeInputSchemas = self.resolveLeafNodeInputSchemas orElse other.resolveLeafNodeInputSchemas

      override def resolveNodeDependencyLineage(relationSchemas: RelationSchemasT) = self.resolveNodeDependencyLineage(relationSchemas) orElse other.resolveNodeDependencyLineage(relationSchemas)

      override def rewingSource: PartialFunction[(LogicalPlan, String), Seq[Any]] = self.rewingSource orElse other.rewingSource

      override def resolveExtraLeafNodeInputSchemas(plan: Any): Map[String, Seq[AttributeReference]] =
        // On a duplicate key, Map ++ keeps the entry from other.
        self.resolveExtraLeafNodeInputSchemas(plan) ++ other.resolveExtraLeafNodeInputSchemas(plan)

      override def resolveExtraPlanItemInputDatasourceNames(plan: Any): Seq[(String, Boolean)] =
        self.resolveExtraPlanItemInputDatasourceNames(plan) ++ other.resolveExtraPlanItemInputDatasourceNames(plan)

      override def getExtraScalaUdfDependencies(x: ScalaUDF): Set[(Long, Flow)] =
        self.getExtraScalaUdfDependencies(x) ++ other.getExtraScalaUdfDependencies(x)

      // other cleans first and self cleans its output, the reverse of the order the partial
      // functions are tried in.
      override def cleanLineage(lin: DataFrameLineage): DataFrameLineage = {
        self.cleanLineage(other.cleanLineage(lin))
      }
    }
  }

}
