/*
 * Resolves the column lineage of a written join, filter, derived column and aggregation, and
 * checks which input columns each output column depends on. Join keys, filter and grouping columns
 * count as control flow; values copied or computed into the output count as data flow.
 */
package io.garsalix.util.lineage

import io.garsalix.testutil.SparkWithDam
import io.garsalix.util.lineage.DataFrameLineageService.LineageUtil
import org.apache.spark.sql.functions._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DataFrameLineageServiceTest extends SparkWithDam {

  @Test
  def writtenJoinFilterAggregateDependsOnItsInputColumns(): Unit = {
    val customers = readCsv(csv("customers.csv", "id,name,country,age", "1,ann,BE,30", "2,bob,FR,40"))
    val orders = readCsv(csv("orders.csv", "order_id,cust_id,amount", "10,1,5.0", "11,2,7.0", "12,1,1.0"))
    val write = written {
      orders.join(customers, orders("cust_id") === customers("id"))
        .filter(col("country") === "BE")
        .withColumn("doubled", col("amount") * 2)
        .groupBy("name").agg(sum("doubled").as("total"))
        .write.csv(dir.resolve("out").toString)
    }

    val lineage = DataFrameLineageService.resolveLineage(write.logical)
    def deps(column: String) = {
      // The output column is found by name, then each of its lineage entries becomes the input
      // file name, the input column and the flow kind.
      val out = lineage.outputQualifiedNames.collectFirst { case (id, `column`) => id }.get
      lineage.columnLineage(out).map { case (in, flow) =>
        (lineage.columnDataSource(in).split('/').last, lineage.inputQualifiedNames(in), flow)
      }.toSet
    }
    // Control flow shared by both outputs: the join keys cust_id and id, the filter column country
    // and the grouping column name.
    val control = Set[(String, String, Flow)](("orders.csv", "cust_id", ControlFlow), ("customers.csv", "id", ControlFlow),
      ("customers.csv", "country", ControlFlow), ("customers.csv", "name", ControlFlow))
    assertEquals(control + (("customers.csv", "name", DataFlow)), deps("name"))
    // total depends on amount for its data through doubled, which, not being an input column, does
    // not appear.
    assertEquals(control + (("orders.csv", "amount", DataFlow)), deps("total"))
    // columnDependencies ignores the flow kind, so on orders.csv it gives both the control column
    // cust_id and the data column amount.
    assertEquals(Set("cust_id", "amount"),
      lineage.columnDependencies("total").filter(_.datasourcePath.endsWith("orders.csv")).map(_.inputColumn).toSet)
  }

}
