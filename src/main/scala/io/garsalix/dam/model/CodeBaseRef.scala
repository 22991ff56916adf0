/*
 * Refers to a code base by an optional GUID string and an optional CodeBasePK.
 */
package io.garsalix.dam.model

case class CodeBaseRef(byGUID: Option[String], byPK: Option[CodeBasePK]) extends Ref[CodeBasePK, CodeBaseRef]
