/*
 * Refers to a process run by GUID, primary key, or both.
 */
package io.garsalix.dam.model

case class ProcessRunRef (
  byGUID: Option[String],
  byPK: Option[ProcessRunPK]
) extends Ref[ProcessRunPK, ProcessRunRef] {
}
