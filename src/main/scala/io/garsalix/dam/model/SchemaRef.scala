/*
 * Points to a schema either by GUID or by its SchemaPK key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class SchemaRef(byGUID: Option[String], byPK: Option[SchemaPK]) extends ApiModel[SchemaRef] with Ref[SchemaPK,SchemaRef]
