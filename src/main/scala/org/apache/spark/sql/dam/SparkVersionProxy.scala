/*
 * Builds Spark plan nodes and recognizes relations by their runtime class names. The proxy object
 * wraps a dataset's logical plan in a save command aimed at DamFakeInMemSource, while the
 * extractor picks out a LogicalRelation whose relation both supports full scans and passes the
 * H2oDataFrame name check.
 */
package org.apache.spark.sql.dam

import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.{LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, TableScan}

class DamFakeInMemSource extends CreatableRelationProvider {
  override def createRelation(
                      sqlContext: SQLContext,
                      mode: SaveMode,
                      parameters: Map[String, String],
                      data: DataFrame): BaseRelation = {
    ???
  }
}

object DamSparkVersionProxy {

  def createFakeInMemSaveCommand(ds: Dataset[_], path: String, format: String): SaveIntoDataSourceCommand = {
    // Path and format travel only in the options map, and the mode is fixed to Append whatever the
    // caller passes.
    SaveIntoDataSourceCommand(ds.logicalPlan, new DamFakeInMemSource, Map("path" -> path, "format" -> format), SaveMode.Append)
  }

}

case class DamH2oLogicalRelationProxy(logicalRelation: LogicalRelation, h2oRelation: BaseRelation with TableScan)
object DamH2oLogicalRelationProxy {

  /**
   * Returns the matched node together with its narrowed relation; any other plan node or relation
   * type yields None.
   */
  def unapply(arg: LogicalPlan): Option[DamH2oLogicalRelationProxy] = {
    arg match {
      case lr: LogicalRelation => {
        lr.relation match {
          case relation: BaseRelation with TableScan => {
            // Class names are compared as text, so the relation's class never has to be on the
            // compile classpath.
            if(H2oDataFrame.matchesRelation(relation)) {
              Some(DamH2oLogicalRelationProxy(lr, relation))
            } else {
              None
            }
          }
          case _ => None
        }
      }
      case _ => None
    }
  }
}

object H2oDataFrame {
  /**
   * A prefix test, so subclasses or inner classes whose names extend this one match too.
   */
  def matches(x: Any): Boolean = x.getClass.getName.startsWith("org.apache.spark.h2o.converters.H2ODataFrame")

  def matchesRelation(x: BaseRelation): Boolean = x.getClass.getName.contains("H2OFrameRelation")
}
