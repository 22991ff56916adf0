// Stand-in replacing the Spline agent API (not served): finds the write and the reads of a plan and builds their operations.
package za.co.absa.spline.harvester.builder

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import za.co.absa.spline.harvester.{ComponentCreatorFactory, HarvestingContext}
import za.co.absa.spline.harvester.ModelConstants.OperationExtras
import za.co.absa.spline.harvester.builder.read.ReadCommand
import za.co.absa.spline.harvester.builder.write.WriteCommand
import za.co.absa.spline.harvester.extra.UserExtraMetadataProvider
import za.co.absa.spline.producer.model.{ReadOperation, WriteOperation}

trait OperationNodeBuilder[T] {
  def build(): T
}

/** Schemas are the ids of the attributes, converted by the given factory. */
class OperationNodeBuilderFactory(userExtraMetadataProvider: UserExtraMetadataProvider,
                                  componentCreatorFactory: ComponentCreatorFactory,
                                  ctx: HarvestingContext) {

  private def schema(plan: Seq[org.apache.spark.sql.catalyst.expressions.Attribute]) =
    Some(plan.map(componentCreatorFactory.attributeConverter.convert(_).id))

  def writeNodeBuilder(wc: WriteCommand): OperationNodeBuilder[WriteOperation] = () => WriteOperation(
    wc.outputSource, schema(wc.query.output), wc.append, 0, Nil, Some(wc.params),
    Some(Map(OperationExtras.DestinationType -> wc.format)))

  def readNodeBuilder(rc: ReadCommand, id: Int): OperationNodeBuilder[ReadOperation] = () => ReadOperation(
    rc.inputSources, id, schema(rc.output), Some(rc.params), Some(Map(OperationExtras.SourceType -> rc.format)))
}

private[builder] object Sources {
  def jdbc(url: String, table: String): String = s"$url:jdbc table:$table"

  /** The options as the user gave them (Spark hands them over with lower-cased keys). */
  def original(options: Map[String, String]): Map[String, String] = options match {
    case m: CaseInsensitiveMap[String@unchecked] => m.originalMap
    case m => m
  }
}

package dsformat {

  import org.apache.spark.sql.sources.DataSourceRegister
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  /** A format name from a provider name, a registered data source (its short name) or else a class name. */
  class PluggableDataSourceFormatResolver(pluginRegistry: AutoDiscoveryPluginRegistry) {
    def resolve(source: Any): String = source match {
      case name: String => name
      case registered: DataSourceRegister => registered.shortName()
      case other => other.getClass.getSimpleName
    }
  }

}

package write {

  import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
  import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
  import org.apache.spark.sql.execution.datasources.{InsertIntoDataSourceCommand, InsertIntoHadoopFsRelationCommand, SaveIntoDataSourceCommand}
  import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcRelationProvider}
  import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
  import za.co.absa.spline.harvester.builder.read.PluggableReadCommandExtractor
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  /** What a plan writes: the qualified destination, whether it appends, its format and options, and the query written. */
  case class WriteCommand(outputSource: String, append: Boolean, format: Option[String], params: Map[String, Any], query: LogicalPlan)

  trait WriteCommandExtractor {
    def asWriteCommand(plan: LogicalPlan): Option[WriteCommand]
  }

  /**
   * Only four Spark write commands are recognised here and any other plan gives None, whereas
   * Spline's extractor also covers further writes, such as those into Hive tables.
   */
  class PluggableWriteCommandExtractor(pluginRegistry: AutoDiscoveryPluginRegistry, formatResolver: PluggableDataSourceFormatResolver)
    extends WriteCommandExtractor {

    private def qualify(path: String) = pluginRegistry.pathQualifier.qualify(path)

    def asWriteCommand(plan: LogicalPlan): Option[WriteCommand] = plan match {
      case c: InsertIntoHadoopFsRelationCommand => Some(WriteCommand(qualify(c.outputPath.toString), c.mode == SaveMode.Append,
        Some(formatResolver.resolve(c.fileFormat)), Sources.original(c.options), c.query))
      case c: SaveIntoDataSourceCommand =>
        val options = CaseInsensitiveMap(c.options)
        val format = options.get("format").getOrElse(formatResolver.resolve(c.dataSource))
        val source = c.dataSource match {
          case _: JdbcRelationProvider =>
            val jdbc = new JdbcOptionsInWrite(c.options)
            Some(Sources.jdbc(jdbc.url, jdbc.table) -> Map.empty[String, String])
          case _ => options.get("path").map(qualify(_) -> Sources.original(c.options))
        }
        source.map { case (out, params) => WriteCommand(out, c.mode == SaveMode.Append, Some(format), params, c.query) }
      case c: CreateDataSourceTableAsSelectCommand =>
        val location = c.table.storage.locationUri
          .getOrElse(pluginRegistry.session.sessionState.catalog.defaultTablePath(c.table.identifier))
        Some(WriteCommand(qualify(location.toString), c.mode == SaveMode.Append, c.table.provider.map(formatResolver.resolve),
          c.table.storage.properties, c.query))
      case c: InsertIntoDataSourceCommand =>
        new PluggableReadCommandExtractor(pluginRegistry, formatResolver).asReadCommand(c.logicalRelation)
          .map(rc => WriteCommand(rc.inputSources.mkString(","), !c.overwrite, rc.format, Map.empty, c.query))
      case _ => None
    }
  }

}

package read {

  import org.apache.spark.sql.catalyst.expressions.Attribute
  import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
  import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
  import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions
  import org.apache.spark.sql.sources.BaseRelation
  import za.co.absa.spline.harvester.builder.dsformat.PluggableDataSourceFormatResolver
  import za.co.absa.spline.harvester.plugin.registry.AutoDiscoveryPluginRegistry

  /** A relation read: its qualified sources, format, options and the attributes it yields. */
  case class ReadCommand(inputSources: Seq[String], format: Option[String], params: Map[String, Any], output: Seq[Attribute])

  trait ReadCommandExtractor {
    def asReadCommand(plan: LogicalPlan): Option[ReadCommand]
  }

  /**
   * Only file-based and JDBC relations are recognised here and any other relation gives None,
   * whereas Spline's extractor also handles other sources through its plugins.
   */
  class PluggableReadCommandExtractor(pluginRegistry: AutoDiscoveryPluginRegistry, formatResolver: PluggableDataSourceFormatResolver)
    extends ReadCommandExtractor {

    def asReadCommand(plan: LogicalPlan): Option[ReadCommand] = plan match {
      case lr@LogicalRelation(fs: HadoopFsRelation, _, _, _) =>
        val paths = fs.location.rootPaths.map(p => pluginRegistry.pathQualifier.qualify(p.toString))
        val format = formatResolver.resolve(fs.fileFormat)
        val params = Sources.original(fs.options) ++ paths.headOption.filter(_ => paths.size == 1).map("path" -> _) + ("format" -> format)
        Some(ReadCommand(paths, Some(format), params, lr.output))
      case lr@LogicalRelation(JdbcRelation(jdbc), _, _, _) =>
        Some(ReadCommand(Seq(Sources.jdbc(jdbc.url, jdbc.tableOrQuery)), Some("jdbc"), Map("format" -> "jdbc"), lr.output))
      case _ => None
    }
  }

  /** Spark's JDBC relation is private to Spark: it is recognised by its JDBC options. */
  private object JdbcRelation {
    def unapply(relation: BaseRelation): Option[JDBCOptions] = relation match {
      case p: Product => p.productIterator.collectFirst { case o: JDBCOptions => o }
      case _ => None
    }
  }

}
