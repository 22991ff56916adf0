/*
 * A graph model holding a sequence of vertices and a sequence of edges; its compact form is the
 * graph itself.
 */
package io.garsalix.dam.model

case class Graph(nodes: Seq[Vertex],
                 edges: Seq[Edge])
    extends io.swagger.client.core.ApiModel[Graph] {
  lazy val compact: Graph = this
}
