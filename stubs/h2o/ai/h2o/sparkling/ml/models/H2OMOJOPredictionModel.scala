// Stand-in for an H2O MOJO model of the H2O Spark integration (not served): the collector recognises its
// prediction UDF by class name only and reads the model's uid through the UDF's $outer field.
package ai.h2o.sparkling.ml.models

class H2OMOJOPredictionModel(val uid: String) extends Serializable {
  /** A UDF function whose class is an inner class of the model: twice the input */
  def predictionFunction: Double => Double = new (Double => Double) with Serializable {
    def apply(x: Double): Double = if (uid == null) x else 2 * x
  }
}
