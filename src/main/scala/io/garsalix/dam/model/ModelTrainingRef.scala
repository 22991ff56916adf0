/*
 * A reference to a model training, given by GUID or by its composite key.
 */
package io.garsalix.dam.model

case class ModelTrainingRef(
                             byGUID: Option[String],
                             byPK: Option[ModelTrainingPK]
                           ) extends Ref[ModelTrainingPK, ModelTrainingRef] {

}
