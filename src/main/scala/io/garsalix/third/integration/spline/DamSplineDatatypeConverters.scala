/*
 * Converts Spark data types into Spline data types and turns Spline type ids and attributes into
 * DAM FieldDef and Schema values. fromSparkDataType builds nested types recursively, but a parent
 * keeps only the id of each child. convertSplineDatatypeId and convertToDamSchema resolve those
 * ids through the implicit datatypeMap, keyed by the UUID's string form, and attributeMap supplies
 * attributes by id.
 */
package io.garsalix.third.integration.spline

import java.util.UUID

import io.garsalix.dam.model.ModelHelpers._
import io.garsalix.dam.model.{DataSource, FieldDef, Schema, SchemaPK}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types._
import za.co.absa.spline.model.Attribute
import za.co.absa.spline.model.dt
import za.co.absa.spline.model.dt.{Array, DataType, Simple, Struct}

import scala.collection.Seq
import scala.collection.mutable.{Map => MMap}

trait DamSplineDatatypeConverters {

  type DatasetSchema = Seq[UUID]

  def fromSparkDataType(sparkDataType: org.apache.spark.sql.types.DataType, nullable: Boolean): DataType = {
    sparkDataType match {
      // Each field is converted recursively, but only the id of the child type is kept, so the
      // child DataType objects themselves are not collected here.
      case StructType(fields) => Struct(fields.map(field =>
        dt.StructField(field.name, fromSparkDataType(field.dataType, field.nullable).id)), nullable)
      case ArrayType(elementType, elementNullable) => Array(elementDataTypeId = fromSparkDataType(elementType, elementNullable).id, nullable = nullable)
      // Catches every other Spark type by typeName, so IntegerType with nullable true becomes
      // Simple("integer", true).
      case dataType: org.apache.spark.sql.types.DataType => Simple(dataType.typeName, nullable)
    }
  }

  protected def sparkAttributesToSchema(attributes: List[AttributeReference]): List[FieldDef] = {
    attributes.map(f =>
      fromSparkDataType(f.dataType, f.nullable) match  {
        // FIXME: replace by implicits for conversion?
        case Simple(name, nullable) => FieldDef(f.name, name, nullable)
        case Struct(fields, nullable) => FieldDef(f.name, "todo-struct", nullable)
        case field @ dt.StructField(name, dataTypeId) => FieldDef( f.name, name, field.nullable)
        case Array(elementDataTypeId, nullable) => FieldDef(f.name, "todo-array", nullable)

      }
    )
  }

  protected def convertSplineDatatypeId(dataTypeId: UUID)
                                       (implicit datatypeMap: Map[String, DataType]): String = {
    // Map.apply throws NoSuchElementException for an id missing from datatypeMap, including ids
    // reached while recursing.
    datatypeMap(dataTypeId.toString) match {
      case Simple(name, nullable) => name
      // A struct with fields a of integer and b of string yields "STRUCT { a: integer, b: string
      // }", and an array of string yields "ARRAY[string]".
      case Struct(fields, nullable) => "STRUCT { " + fields.map(f => f.name + ": " + convertSplineDatatypeId(f.dataTypeId)).mkString(", ") + " }"
      case dt.StructField(name, dataTypeId) => s"$name: ${convertSplineDatatypeId(dataTypeId)}"
      case Array(elementDataTypeId, nullable) => s"ARRAY[${convertSplineDatatypeId(elementDataTypeId)}]"
    }
  }

  @deprecated // should use the following one
  protected def convertToDamSchema(splineSchemas: MMap[DataSource, DatasetSchema])
                                (implicit datatypeMap: Map[String, DataType],
                                 attributeMap: Map[String, Attribute]): List[Schema] = {
    // Converts each entry independently; the list follows the mutable map's iteration order.
    splineSchemas.map({ case (ds, v) => convertToDamSchema(ds, v)}).toList
  }

  protected def convertToDamSchema(ds: DataSource, splineSchema: DatasetSchema)
                                    (implicit datatypeMap: Map[String, DataType],
                                     attributeMap: Map[String, Attribute]): Schema = {
    // Each UUID is looked up by its string form in attributeMap and then its type in datatypeMap;
    // a missing key in either throws.
    val fields = splineSchema.toList
      .map(_.toString)
      .map(attributeMap.apply)
      .map(a => datatypeMap(a.dataTypeId.toString) match {
        case Simple(name, nullable) => FieldDef(a.name, name, nullable)
        case Struct(fields, nullable) => FieldDef(a.name, convertSplineDatatypeId(a.dataTypeId), nullable)
        case field @ dt.StructField(name, dataTypeId) => FieldDef(a.name, name, field.nullable)
        case Array(elementDataTypeId, nullable) => FieldDef(a.name, convertSplineDatatypeId(a.dataTypeId), nullable)
      })
    // The name is the data source name with a prefix, so a source named "orders" gives
    // "schema::orders".
    Schema(
      name = "schema::" + ds.name,
      pk = SchemaPK(
        dataSourceRef = ds.toRef,
        fields = fields
      )
    )
  }

}
