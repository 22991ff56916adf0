/*
 * Identifies one tag on one field of a referenced schema and gives GenUID its entity type and key
 * fields.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

case class SchemaFieldTagPK(
   schemaRef: SchemaRef,
   fieldName: String,
   tagID: String
) extends ApiModel[SchemaFieldTagPK] with GenUID[SchemaFieldTagPK]{
  override val entityType: String = "SCHEMA_FIELD_TAG"
  override val uidFields = Map(
    "schemaRef" -> {schemaRef.byGUID.getOrElse(schemaRef.byPK.get.guid)},
    "fieldName" -> fieldName ,
    "tagID" -> tagID
  )

  lazy val compact = copy(schemaRef.compact)
}
