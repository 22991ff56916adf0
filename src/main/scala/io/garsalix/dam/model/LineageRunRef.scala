/*
 * Points to a lineage run either by GUID string or by its full key, through the shared Ref trait.
 */
package io.garsalix.dam.model

case class LineageRunRef(byGUID: Option[String], byPK: Option[LineageRunPK])
    extends io.swagger.client.core.ApiModel[LineageRunRef]
    with Ref[LineageRunPK, LineageRunRef]
