/*
 * Implicit extensions that turn string sequences and string-to-sequence maps into text that does
 * not depend on input order.
 */
package io.garsalix.dam.model.utils

object StableSerializerHelpers {
  implicit class serializeSeqStrings(seq: Seq[String]) {
    def serializeSorted: String = seq.sorted.mkString("[", ",", "]")
  }

  implicit class SerializeMapOfSeq(mapOfValues: Map[String, Seq[String]]) {
    def serialize(sortValues: Boolean) = {
      def maybeSort(values: Seq[String]) = if (sortValues) values.sorted else values

      // Entries are sorted after formatting, so key order never matters; e.g. Map(b -> [y,x], a ->
      // [z]) with sortValues gives {a -> [z],b -> [x,y]}.
      mapOfValues.toSeq.map { case (key, values) =>
        s"$key -> [${maybeSort(values).mkString(",")}]"
      }.sorted.mkString("{", ",", "}")
    }
  }

  implicit class SerializeOptionMapOfSeq(deps: Option[Map[String, Seq[String]]]) {
    /**
     * None serializes as an empty map, {}.
     */
    def serialize(sortValues: Boolean) = SerializeMapOfSeq(deps.getOrElse(Map())).serialize(sortValues)
  }
}
