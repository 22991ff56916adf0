/*
 * Model that refers to a process lineage by an optional GUID, an optional ProcessLineagePK, or
 * both.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ProcessLineageRef(
                                 byGUID: Option[String],
                                 byPK: Option[ProcessLineagePK]
                               ) extends ApiModel[ProcessLineageRef] with Ref[ProcessLineagePK, ProcessLineageRef]
