/*
 * Base for references that hold a GUID, a primary key, or both. Construction requires one of them,
 * and compact trades the key for its GUID.
 */
package io.garsalix.dam.model

import io.garsalix.dam.model.Ref.CC
import io.garsalix.dam.model.utils.GenUID
import io.swagger.client.core.ApiModel

trait Ref[O <: ApiModel[O] with GenUID[O],T <: ApiModel[T] with CC[O,T]] extends ApiModel[T] { this: T =>
    def byGUID: Option[String]
    def byPK: Option[O]
    // Runs in the trait body, so building any reference with both fields None throws
    // IllegalArgumentException.
    checkRef()
    def checkRef() = {
        require(byGUID.orElse(byPK).isDefined, "Invalid Reference, at least one of `byGUID` or `byPK` is mandatory")
    }
    /**
     * Example: byPK = Some(pk) gives byGUID = Some(pk.guid) and byPK = None, overriding any GUID
     * already present.
     */
    lazy val compact:T = this.byPK match {
        case Some(pk) => this.copy(byPK = None, byGUID = Some(pk.guid))
        case None => this
    }
}

object Ref
{
    /**
     * A case class's generated copy satisfies this structural type; calls through it go via
     * reflection.
     */
    type CC[O,T] = AnyRef{
        def copy(byGUID: Option[String], byPK: Option[O]): T
    }
}
