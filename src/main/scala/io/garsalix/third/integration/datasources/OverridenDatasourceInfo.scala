/*
 * Holds a datasource's overriding display name and optional format.
 */
package io.garsalix.third.integration.datasources

case class OverridenDatasourceInfo(name: String, format: Option[String])
