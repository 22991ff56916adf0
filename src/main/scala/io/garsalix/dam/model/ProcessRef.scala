/*
 * Identifies a process either by its GUID or by its primary key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ProcessRef(byGUID: Option[String], byPK: Option[ProcessPK]) extends ApiModel[ProcessRef] with Ref[ProcessPK, ProcessRef]
