/*
 * Maps each file-system-like input path of a Spark write query to the logical plan that reads it,
 * or to a DataFrame built from that plan. The write command is stripped and the analyzed plan is
 * optimized again. A traversal then collects input plans, asking the custom inputs resolver for a
 * node's inputs before it falls back to the node's children. The sources of each input plan are
 * turned into paths. When RDDTrackers holds a plan for a path, that plan replaces the extracted
 * one.
 */
package io.garsalix.third.integration.spark.datastats

import io.garsalix.third.integration.rdd.RDDTrackers
import io.garsalix.third.integration.spline.DamLogging
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LeafNode, LogicalPlan}
import org.apache.spark.sql.dam.DamSparkHacks
import org.apache.spark.sql.execution.{ExternalRDD, QueryExecution}
import org.apache.spark.sql.garsalix.{DamHiveTableRelationProxy, SparkLineageUtil}
import org.apache.spark.sql.garsalix.SparkLineageUtil.customInputsResolver
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try
import scala.util.control.NonFatal

object QEInputsExtractor extends DamLogging {

  /**
   * Same traversal as getLeafLogicalPlans, but a Hive table relation proxy ends the descent and is
   * kept as one leaf, even if it has children.
   */
  def getLeafLogicalPlansKeepingHiveRelation(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    p match {
      case DamHiveTableRelationProxy(_) => acc ++ processLeafNode(p)
      case _ =>
        getCustomizedPlanChildren(p) match {
          case Nil =>
            acc ++ processLeafNode(p)
          case children =>
            // a resolver may return the plan itself among its inputs; keep it as a leaf instead of recursing into it
            val (maybeSamePlan, childrenPlans) = children.toSet.partition(_ == p)
            childrenPlans.flatMap(c => QEInputsExtractor.getLeafLogicalPlansKeepingHiveRelation(c, acc ++ maybeSamePlan))
        }
    }
  }

  /**
   * The accumulator is passed down unchanged, so the result is the union of all leaves found. A
   * leaf reached through two parents appears once because results are Sets.
   */
  def getLeafLogicalPlans(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    getCustomizedPlanChildren(p) match {
      case Nil =>
        acc ++ processLeafNode(p)
      case children =>
        children.toSet.flatMap((c: LogicalPlan) => QEInputsExtractor.getLeafLogicalPlans(c, acc))
    }
  }

  /**
   * ExternalRDD leaves and childless nodes that are not LeafNode are logged and yield no input.
   */
  private def processLeafNode[T <: LogicalPlan](p: LogicalPlan): Set[LeafNode] = p match {
    case e:ExternalRDD[_] =>
      damLogInfo(s"found a leaf input that is ExternalRDD:\n ${p}" +
        s" , for which we'll use an approximation\n-------\n")
      Set.empty
    case t:LeafNode => Set(t)
    case t =>
      damLogInfo(s"found a leaf input node without children which is NOT a LeafNode:\n ${p}\n-------\n")
      Set.empty
  }

  // Only filters over leaves that no custom input resolver handles are accepted as a whole input plan
  protected def deepValidateOfAcceptablePlanTypes(p: LogicalPlan): Boolean = p match {
    case p: Filter => p.children.forall(deepValidateOfAcceptablePlanTypes)
    // A leaf that the resolver handles fails this check, so the traversal expands it through the
    // resolver instead.
    case p: LeafNode if p.children.isEmpty &&
                        ! customInputsResolver.findInputRelations.isDefinedAt(p) => true
    case _ => false
  }

  def getLeafLogicalPlansKeepingFilters(p: LogicalPlan, acc: Set[LogicalPlan] = Set.empty): Set[LogicalPlan] = {
    getCustomizedPlanChildren(p) match {
      case Nil =>
        acc ++ processLeafNode(p)
      case children =>
        // A subtree of Filters over plain leaves is returned whole, so its predicates are kept;
        // for example, Filter(Filter(relation)) becomes one input plan.
        if (deepValidateOfAcceptablePlanTypes(p)) {
          Set(p)
        } else {
          children.toSet.flatMap((c: LogicalPlan) => getLeafLogicalPlansKeepingFilters(c, acc))
        }
    }
  }

  /**
   * Removing p from the resolver result keeps the recursion from calling itself on the same node
   * forever.
   */
  private def getCustomizedPlanChildren(p: LogicalPlan) = {
    if (customInputsResolver.findInputRelations.isDefinedAt(p)) {
      val res = customInputsResolver.findInputRelations.apply(p).toSet
      (res - p).toList
    } else {
      p.children.toList
    }
  }

  def extractInputDataFrames(spark: SparkSession, writeQe: QueryExecution, keepFilters: Boolean): Map[String, DataFrame] = {
    extractInputPathsWithPlans(spark, writeQe, lp =>
      if (keepFilters)
        getLeafLogicalPlansKeepingFilters(lp)
      else
        getLeafLogicalPlans(lp)
    ).mapValues{ plan =>
      DamSparkHacks.toDataFrame(spark, plan)
    }
  }

  def extractInputPathsWithPlans(spark: SparkSession, writeQe: QueryExecution, getInputPlansFn: LogicalPlan => Set[LogicalPlan]): Map[String, LogicalPlan] = {
    val qe = DamSparkHacks.removeWriteCommand(spark, writeQe)
    // Be sure the QE was analyzed
    qe.assertAnalyzed()
    qe.assertSupported()
    // Optimize the analyzed plan again, so that the traversal does not stop at cached relations
    val optimizedPlanWithoutCache = spark.sessionState.optimizer.execute(qe.analyzed)
    // Leaves here come from the re-optimized plan, so cached relations are expanded to their
    // sources.
    val leafPlans = getInputPlansFn(optimizedPlanWithoutCache)

    val inputPathsWithPlans = for {
      plan <- leafPlans
      path <- {
        val rawSources =
            // A failure on one sub-plan is logged and yields no paths, so the other input plans
            // still contribute.
            Try(SparkLineageUtil.findSources(plan)).recover({
              case NonFatal(ex) =>
                damLogError(s"INFO - Unable to extract part of inputs for DataStats from sub-plan: $plan", ex)
                Seq.empty
            }).getOrElse(Seq.empty)
        // Keep only the sources flagged as "file system"-like
        rawSources collect { case (v, true) => v }
      }
    } yield {
      path -> fixRddInputPlan(spark, path, plan)
    }
    // If two input plans give the same path, only one of them stays in the map.
    inputPathsWithPlans.toMap
  }

  def fixRddInputPlan(sparkSession: SparkSession, path: String, extractedPlan: LogicalPlan): LogicalPlan =
    // An exception or a None from the tracker falls back to the extracted plan.
    Try(
      RDDTrackers.getInputRddPlan(path, sparkSession.sqlContext)
    ).toOption.flatten
      .getOrElse(extractedPlan)

}
