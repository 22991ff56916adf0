/*
 * Lists the names of schema columns whose Spark SQL type is numeric, in schema order.
 */
package io.garsalix.third.integration.spark

import org.apache.spark.sql.types.{NumericType, StructType}

object SparkDatatypesUtil {

  def numericFieldNames(schema: StructType) = {
    schema.fields.filter(_.dataType.isInstanceOf[NumericType]).map(_.name)
  }

}
