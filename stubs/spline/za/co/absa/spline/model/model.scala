// Stand-in replacing the Spline agent API (not served): attributes and data types of a harvested plan.
package za.co.absa.spline.model

import java.util.UUID

case class Attribute(id: UUID, name: String, dataTypeId: UUID)

package dt {

  /** A data type; its id derives from its content, so equal types share an id. */
  sealed trait DataType {
    lazy val id: UUID = UUID.nameUUIDFromBytes(toString.getBytes("UTF-8"))

    def nullable: Boolean
  }

  case class Simple(name: String, nullable: Boolean) extends DataType

  case class Struct(fields: Seq[StructField], nullable: Boolean) extends DataType

  case class Array(elementDataTypeId: UUID, nullable: Boolean) extends DataType

  /** The field's nullability lives in the data type it refers to. */
  case class StructField(name: String, dataTypeId: UUID) extends DataType {
    def nullable: Boolean = true
  }

}
