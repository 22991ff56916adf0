/*
 * Points to a model through an optional GUID and an optional ModelPK.
 */
package io.garsalix.dam.model

case class ModelRef(
                    byGUID: Option[String],
                    byPK: Option[ModelPK]
                    ) extends Ref[ModelPK, ModelRef]
