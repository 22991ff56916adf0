/*
 * Holds only a training's composite key; `compact` rebuilds the record around the key's compacted
 * form.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class ModelTraining(
                          pk: ModelTrainingPK
                        ) extends ApiModel[ModelTraining] {
  lazy val compact = this.copy(pk = pk.compact)
}
