/*
 * Tag description with required name and type plus optional category, title and description;
 * compact is itself.
 */
package io.garsalix.dam.model

import io.swagger.client.core.ApiModel

case class TagSource(
  name: String,
  tagType: String,
  category: Option[String],
  title: Option[String],
  description: Option[String])
extends ApiModel[TagSource] {
  lazy val compact: TagSource = this

}
