/*
 * Project reference by GUID, by ProjectPK, or both; Ref's check rejects both being None.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ProjectRef(byGUID: Option[String], byPK: Option[ProjectPK]) extends ApiModel[ProjectRef] with Ref[ProjectPK,ProjectRef]
