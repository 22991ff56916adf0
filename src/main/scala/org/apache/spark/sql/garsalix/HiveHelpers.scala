package org.apache.spark.sql.garsalix

import java.net.URI

import org.apache.spark.sql.catalyst.catalog.{CatalogTable, HiveTableRelation}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object HiveHelpers {
  /**
   * None for a table not created yet, e.g. the target of a create-table-as-select.
   */
  def locationUri(table: CatalogTable): Option[URI] = table.storage.locationUri

  /**
   * Example: table t in database db gives "db.t" with the database, "t" without it.
   */
  def getTableName(table: CatalogTable, withDatabase: Boolean): String =
    if (withDatabase) table.identifier.unquotedString else table.identifier.table
}

class DamHiveTableRelationProxy(val relation: HiveTableRelation) {
  def tableMeta: CatalogTable = relation.tableMeta

  def getTableName(withDatabase: Boolean): String = HiveHelpers.getTableName(tableMeta, withDatabase)
}

object DamHiveTableRelationProxy {
  def unapply(plan: LogicalPlan): Option[DamHiveTableRelationProxy] = plan match {
    case r: HiveTableRelation => Some(new DamHiveTableRelationProxy(r))
    case _ => None
  }
}

class DamHiveTableWriteCommand(val tableDesc: CatalogTable)

/**
 * Hive write commands live in spark-hive, which is not compiled against: they are matched by class
 * name and their target table read through the accessor of that class.
 */
object DamHiveTableWriteCommand {
  private val tableAccessors = Map(
    "org.apache.spark.sql.hive.execution.InsertIntoHiveTable" -> "table",
    "org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand" -> "tableDesc",
    "org.apache.spark.sql.hive.execution.OptimizedCreateHiveTableAsSelectCommand" -> "tableDesc")

  def unapply(plan: LogicalPlan): Option[DamHiveTableWriteCommand] =
    tableAccessors.get(plan.getClass.getName).map { accessor =>
      new DamHiveTableWriteCommand(plan.getClass.getMethod(accessor).invoke(plan).asInstanceOf[CatalogTable])
    }
}
