/*
 * Holds fixed build metadata for the collector assembly as constants, and joins all six values
 * into one labelled, comma-separated line for toString.
 */
package io.garsalix.third.integration

case object SparkCollectorProjectInfo {
  val assembly_assemblyJarName: String = "garsalix-dam-spark-collector-0.17.3_spark-3.0.1.jar"
  val version: String = "0.17.3"
  val scalaVersion: String = "2.12.10"
  val gitHeadCommit: Option[String] = Some("05cb8b8f7f4e86aeb23b92e47c1f2e61d762bb1c")
  val builtAtString: String = "2022-03-02 15:22:12.538+0200"
  /**
   * The same instant as builtAtString, given in epoch milliseconds.
   */
  val builtAtMillis: Long = 1646227332538L
  /**
   * As a val, the text is built once; %s prints gitHeadCommit in its Option form, Some(...) or
   * None, not the bare hash.
   */
  override val toString: String = {
    "assembly_assemblyJarName: %s, version: %s, scalaVersion: %s, gitHeadCommit: %s, builtAtString: %s, builtAtMillis: %s" format (assembly_assemblyJarName, version, scalaVersion, gitHeadCommit, builtAtString, builtAtMillis)
  }
}
