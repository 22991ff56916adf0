/*
 * Reference to a code version, either by GUID or by primary key.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class CodeVersionRef(byGUID: Option[String], byPK: Option[CodeVersionPK])
  extends ApiModel[CodeVersionRef] with Ref[CodeVersionPK, CodeVersionRef]
