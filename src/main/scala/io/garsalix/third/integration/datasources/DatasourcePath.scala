package io.garsalix.third.integration.datasources

import io.garsalix.third.integration.{DataSourceConv, HDFSPathQualifierWithFallback}
/**
  * Class used to wrap datasource 'path'/name/location strings, as all we get from 3rd part libs is one 'path/name/location' string, and we need this string to:
  *   - always be the same string for the same datasource
  *      -> so it needs to be normalized/canonized
  *   - different datasources must not be "merged" into one single Garsalix DataSource
  *      -> eg prevent normalization of paths such that 2 distinct DataSources are interpreted as one in Garsalix
  *         /!\ apply with care
  *   - be compatible with Garsalix 'location' requirements (eg does not contain some chars like `?` or `*` etc)
  *
  * @param origPath: the path/name/location string as given from 3rd-party library
  */
case class DatasourcePath(origPath: String)(implicit normalizingPathQualifier:HDFSPathQualifierWithFallback
                                           ) {
  /**
   * Evaluated on first use only, so building a DatasourcePath never calls the qualifier until a
   * derived path is read.
   */
  lazy val qualifiedPath: String = normalizingPathQualifier.qualify(origPath)
  /**
   * Sanitizing runs after qualification, so characters added by the qualifier are sanitized too.
   */
  lazy val sanitizedQualifiedPath: String = DataSourceConv.sanitizeDsPath(qualifiedPath)
  lazy val normalizedPath: String = {
    sanitizedQualifiedPath
  }

  /**
   * Gives the original string, not the normalized one; use normalizedPath wherever the same
   * datasource must map to one string.
   */
  override def toString: String = origPath
}

object DatasourcePath {
  implicit class StringOps(s:String){
    def toDsPath(implicit pathQualifier:HDFSPathQualifierWithFallback):DatasourcePath = new DatasourcePath(s)
  }
  implicit class MapKeyedByStringOps[V](m:Map[String, V]){
    def withNormalizedDsPathKey(implicit pathQualifier:HDFSPathQualifierWithFallback):Map[String, V] = {
      // Distinct keys that normalize to the same path collapse into one entry, and the later
      // entry's value wins.
      m.map{case (k,v) => k.toDsPath.normalizedPath -> v }
    }
  }
}
