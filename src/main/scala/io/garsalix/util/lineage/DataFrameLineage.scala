package io.garsalix.util.lineage

import org.apache.spark.sql.catalyst.expressions.AttributeReference

/** How an input column reaches an output column: through its values (DataFlow) or by deciding which rows are kept (ControlFlow). */
sealed trait Flow extends Product with Serializable
case object DataFlow extends Flow
case object ControlFlow extends Flow

/**
  * Column-level lineage of one plan; every key is an expression id.
  *
  * @param columnLineage        output column -> the input columns it depends on, with their flow
  * @param outputQualifiedNames output column -> its name
  * @param inputQualifiedNames  input column -> its name
  * @param columnDataSource     input column -> the path of its data source
  * @param allPlanAttributes    every attribute of the plan and of its inputs
  */
case class DataFrameLineage(columnLineage: Map[Long, Seq[(Long, Flow)]],
                            outputQualifiedNames: Map[Long, String],
                            inputQualifiedNames: Map[Long, String],
                            columnDataSource: Map[Long, String],
                            allPlanAttributes: Map[Long, AttributeReference])

object DataFrameLineage {
  val empty = DataFrameLineage(Map.empty, Map.empty, Map.empty, Map.empty, Map.empty)
}
