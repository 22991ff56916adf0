/*
 * A lineage run identified only by its key; compacting returns a copy with a compacted key.
 */
package io.garsalix.dam.model

case class LineageRun(pk: LineageRunPK)
    extends io.swagger.client.core.ApiModel[LineageRun] {
  lazy val compact: LineageRun = copy(pk = pk.compact)
}
