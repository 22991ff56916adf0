package io.garsalix.util.lineage

import io.garsalix.util.lineage.DataFrameLineageService.Lineage
import io.garsalix.util.lineage.utils.CodeHelpers._
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD}
import org.slf4s.Logging

trait SpecificCases extends Logging {

  def now: Long = System.currentTimeMillis()

  def logSoft(msg: String, refs: Any*): Unit = {
    val start = now
    // msg needs one %s per ref; each ref is shown as (class name, hashCode).
    log.info(("DAM:" + msg + " (see extended log in debug)").format(refs.map(x => {
      (x.getClass.getName, x.hashCode)
    }): _*))
    log.debug((msg + " (see full log in trace)").format(refs.map(_.toString.take(100).mkString("")): _*))
    refs foreach (x => log.trace("" + x))
    log.info("Time to log: " + (now - start) + " ms")

  }

  /**
    * Implement this as partial function, returning the list of path
    * associated to the relation
    *
    */
  val findSpecificCasesRelation: PartialFunction[(Any, String), Array[String]] = {
    // Only HadoopFsRelation is handled, so callers must check isDefinedAt first.
    case (relation: HadoopFsRelation, _) =>
      relation.location.rootPaths.map(_.toString).toArray
  }

  /**
    * Implement this as partial function, returning the Source file systems
    * associated to the (logical plan, expression)
    *
    */
  val findSpecificCasesSource = PartialFunction.empty[(LogicalPlan, String), Set[(String, Boolean)]]

  /**
    * This will be used for all unspecific nodes, so override this if you can link the projectList/output
    * for this node (this is a all to all relation)
    */
  def resolveGenericNodeLineageAllToAll(m: LogicalPlan, relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): Map[Long, Seq[(Long, DataFlow.type)]] = {
    logSoft("Resolving NodePlan for %s [" + m.hashCode() + "] (" + m.getClass.getName + ")", m)
    // Throws NoSuchElementException if m has no entry in relationSchemas.
    val schemaMappings = relationSchemas(m)
    log.debug("schemaMappings is "+schemaMappings)
    // Per-entry maps are merged below; an output id in two entries, e.g. 5 -> [1] and 5 -> [2],
    // becomes 5 -> [1, 2]; no entries give an empty map.
    val rs = schemaMappings.flatten.map {
      // TODO: attrs needs to be translate to foundRelationExprId
      // TODO: now this is generic node, so assume all-to-all relation inside a node
      case (path, attrs) =>
        log.debug(s"ExternalRDD: Looping in ($path, $attrs)")
        m.output.map {
          case expr => logSoft("ExternalRDD: Looping in expression %s", expr)
            expr.exprId.id -> attrs.map(_.exprId.id -> DataFlow)
        }.toMap
    }
    // Create DS to DS lineage for every output attribute.
    val r = rs.reduceOrEmpty(Map.empty) { (m1, m2) =>
      (m1.toList ::: m2.toList).groupBy(x => x._1)
        .mapValues(_.unzip._2)
        .mapValues(_.flatten)
    }
    logSoft("Resolved NodePlan for %s [" + m.hashCode() + "]", r)
    log.trace("" + r)
    r
  }

  def resolveSpecificNodePlan(relationSchemas: Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]): PartialFunction[LogicalPlan, Lineage] = {
    // Every output attribute is linked to every attribute the node references, since these
    // object-level nodes give no per-column mapping.
    case a@(_: MapElements | _: MapPartitions | _: SerializeFromObject | _: DeserializeToObject) => {
      val r = a.output.map { attr =>
        attr.exprId.id -> a.references.toSeq.map(
          ref => ref.exprId.id -> DataFlow
        )
      }.toMap
      log.debug("Resolved plan for " + a + " is " + r)
      r
    }
    // These cases must stay above the catch-all `case m`, which matches any plan.
    case m: LogicalRDD =>
      resolveGenericNodeLineageAllToAll(m, relationSchemas)
    case m: ExternalRDD[_] =>
      resolveGenericNodeLineageAllToAll(m, relationSchemas)
    case m =>
      log.info("Catching all LogicalPlan " + m.getClass.getName)
      logSoft("Resolving NodePlan for %s (" + m.getClass.getName + ")", m)
      log.trace("" + m)
      // Catch-all identity lineage: each output attribute is its own only source, so lineage
      // passes through unchanged by exprId.
      val r = m.output.map(attr => attr.exprId.id -> Seq((attr.exprId.id -> DataFlow))).toMap
      logSoft("Resolved NodePlan for %s [" + m.hashCode() + "]", r)
      r

  }

}
