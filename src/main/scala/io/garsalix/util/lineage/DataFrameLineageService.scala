/*
 * Computes column-level lineage of a Spark logical plan. The custom resolver's getChildren gives
 * the tree, SparkLineageUtil gives the input schemas of its leaves, and each node's own links come
 * from the first of three partial functions defined at it. resolveLineage composes these links
 * from the leaves up and hands the result to the resolver's cleanLineage. LineageUtil answers
 * queries on the result per output column.
 */
package io.garsalix.util.lineage

import io.garsalix.util.lineage.utils.CodeHelpers._
import org.apache.spark.sql.catalyst.catalog.HiveTableRelation
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression, ScalaUDF, WindowExpression}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.command.DataWritingCommand
import org.apache.spark.sql.execution.datasources.{InsertIntoDataSourceCommand, LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.garsalix.{CustomSparkInputResolver, SparkLineageUtil}
import org.slf4s.Logging

object DataFrameLineageService extends Logging {

  type Lineage = Map[Long, Seq[(Long, Flow)]]

  /**
   * Leaf plan -> its input schemas, each a map from data source path to that source's attributes,
   * which is how columnDataSource reads them.
   */
  type RelationSchemas = Map[LogicalPlan, Seq[Map[String, Seq[AttributeReference]]]]

  case class ColumnDependency(datasourcePath: String, inputColumn: String)

  implicit class LineageUtil(val lineage: DataFrameLineage) extends AnyVal {
    /** Input columns (with their data source path) the named output column depends on, whatever the flow. */
    def columnDependencies(outputColumn: String): Seq[ColumnDependency] = (for {
      (outId, name) <- lineage.outputQualifiedNames.toSeq if name == outputColumn
      (inId, _) <- lineage.columnLineage.getOrElse(outId, Nil)
      // Input ids with no data source path or no name are dropped, and every output column
      // carrying the requested name contributes.
      path <- lineage.columnDataSource.get(inId)
      column <- lineage.inputQualifiedNames.get(inId)
    } yield ColumnDependency(path, column)).distinct
  }

  /** A write command -> the query it writes. */
  val writeCommandPlanExtractor: PartialFunction[LogicalPlan, LogicalPlan] = {
    case c: DataWritingCommand => c.query
    case c: SaveIntoDataSourceCommand => c.query
    case c: InsertIntoDataSourceCommand => c.query
  }

  /**
    * Walks the plan (a write command is replaced by its query) from its inputs up: each node links its output
    * columns to its children's columns, and these links are composed down to the input columns. A link stays
    * DataFlow only when every step is DataFlow. The custom input resolver's hooks come first.
    */
  def resolveLineage(plan: LogicalPlan): DataFrameLineage = {
    val root = writeCommandPlanExtractor.applyOrElse(plan, identity[LogicalPlan])
    val resolver = SparkLineageUtil.customInputsResolver
    // Pre-order, a node before its children; a subplan reached from two parents is listed twice,
    // which is why the leaves are made distinct.
    def nodes(p: LogicalPlan): Seq[LogicalPlan] = p +: resolver.getChildren(p).flatMap(nodes)
    val allNodes = nodes(root)
    val relationSchemas: RelationSchemas = allNodes.filter(resolver.getChildren(_).isEmpty).distinct
      .map(leaf => leaf -> SparkLineageUtil.resolveInputSchemas(leaf)).toMap
    val inputs = relationSchemas.values.flatten.flatten.toSeq
    val nodeLineage = resolver.resolveNodeDependencyLineage(relationSchemas)
      .orElse(builtInNodeLineage(relationSchemas, resolver))
      .orElse(SparkLineageUtil.resolveSpecificNodePlan(relationSchemas))

    // Each dependency on a child's output id is replaced by that child's own dependencies, and ids
    // no child outputs stay as they are. E.g. a Filter on b keeping a (id 5) gives 5 ->
    // [(5,Data),(6,Control)]; if the Project below gives 5 -> [(1,Data)] and 6 -> [(2,Data)], the
    // result is 5 -> [(1,Data),(2,Control)].
    def resolve(p: LogicalPlan): Lineage = {
      val below = resolver.getChildren(p).map(resolve).reduceOrEmpty(Map.empty)(_ ++ _)
      nodeLineage(p).map { case (out, deps) =>
        out -> deps.flatMap { case (id, flow) =>
          below.get(id).fold(Seq[(Long, Flow)](id -> flow))(_.map { case (in, f) =>
            in -> (if (flow == DataFlow) f else ControlFlow)
          })
        }.distinct
      }
    }

    val attributes = allNodes.flatMap(n => n.output ++ n.references).collect { case a: AttributeReference => a } ++
      inputs.flatMap(_._2)
    val lineage = DataFrameLineage(
      columnLineage = resolve(root),
      outputQualifiedNames = root.output.map(a => a.exprId.id -> a.name).toMap,
      inputQualifiedNames = inputs.flatMap(_._2).map(a => a.exprId.id -> a.name).toMap,
      columnDataSource = inputs.flatMap { case (path, attrs) => attrs.map(_.exprId.id -> path) }.toMap,
      allPlanAttributes = attributes.map(a => a.exprId.id -> a).toMap)
    log.debug("Resolved lineage: " + lineage)
    resolver.cleanLineage(lineage)
  }

  private def builtInNodeLineage(relationSchemas: RelationSchemas,
                                 resolver: CustomSparkInputResolver): PartialFunction[LogicalPlan, Lineage] = {
    // Attributes the expression reads, plus the extra dependencies the resolver gives for each
    // ScalaUDF inside it, with the flows the resolver chose.
    def refs(e: Expression, flow: Flow): Seq[(Long, Flow)] =
      e.references.toSeq.map(a => a.exprId.id -> flow) ++
        e.collect { case u: ScalaUDF => resolver.getExtraScalaUdfDependencies(u) }.flatten

    // each output column is the child's one, and the control expressions decide which rows remain
    def same(p: LogicalPlan, control: Seq[Expression] = Nil): Lineage = {
      val ctl = control.flatMap(refs(_, ControlFlow))
      p.output.map(a => a.exprId.id -> ((a.exprId.id -> DataFlow) +: ctl)).toMap
    }

    {
      // input columns get fresh ids in resolveInputSchemas: match them by name
      case r@(_: LogicalRelation | _: HiveTableRelation) =>
        // Relation output columns get their input ids by name: with no same-named input there is
        // no dependency, and two same-named inputs give both.
        val in = relationSchemas.getOrElse(r, Nil).flatMap(_.values.flatten)
        r.output.map(a => a.exprId.id -> in.filter(_.name == a.name).map(i => i.exprId.id -> (DataFlow: Flow))).toMap
      case p: Project => p.projectList.map(e => e.exprId.id -> refs(e, DataFlow)).toMap
      // Grouping columns control every aggregate output: sum(x) grouped by k depends on x as data
      // and on k as control.
      case a: Aggregate =>
        val ctl = a.groupingExpressions.flatMap(refs(_, ControlFlow))
        a.aggregateExpressions.map(e => e.exprId.id -> (refs(e, DataFlow) ++ ctl)).toMap
      case f: Filter => same(f, Seq(f.condition))
      case j: Join => same(j, j.condition.toSeq)
      case s: Sort => same(s, s.order)
      // Window passes its child's columns through. Each window function depends on its arguments
      // as data, since the transform cuts the window spec out, and on the partition and order
      // columns as control.
      case w: Window =>
        val ctl = (w.partitionSpec ++ w.orderSpec).flatMap(refs(_, ControlFlow))
        same(w.child) ++ w.windowExpressions.map(e => e.exprId.id ->
          (refs(e.transform { case we: WindowExpression => we.windowFunction }, DataFlow) ++ ctl))
      case u: Union =>
        // Positional: the i-th output column depends on the i-th column of every child.
        u.output.indices.map(i => u.output(i).exprId.id -> u.children.map(c => c.output(i).exprId.id -> (DataFlow: Flow))).toMap
      // The generator output entries replace the pass-through ones that same builds for those ids.
      case g: Generate => same(g) ++ g.generatorOutput.map(a => a.exprId.id -> refs(g.generator, DataFlow))
      case e: Expand =>
        e.output.indices.map(i => e.output(i).exprId.id -> e.projections.flatMap(p => refs(p(i), DataFlow))).toMap
    }
  }

}
