package io.garsalix.dam.model.utils

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

/**
 * An entity key whose guid derives from its entity type and its identity fields alone, whatever
 * the order of the map. Lazy, since implementations define uidFields after this trait initialises.
 */
trait GenUID[T] {
  def entityType: String
  def uidFields: Map[String, String]

  lazy val guid: String = {
    // each part is prefixed by its length, so no two different keys give the same text
    val parts = entityType +: uidFields.toSeq.sorted.flatMap { case (k, v) => Seq(k, v) }
    UUID.nameUUIDFromBytes(parts.map(p => s"${p.length}:$p").mkString.getBytes(UTF_8)).toString
  }
}
