/*
 * Checks that a GenUID guid depends only on the entity type and the uid field values, not on the
 * order the fields are given in, and that a data source keeps its guid when its location ref is
 * compacted or differs only in letter case.
 */
package io.garsalix.dam

import io.garsalix.dam.model._
import io.garsalix.dam.model.utils.GenUID
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GenUIDTest {
  /**
   * Builds a bare GenUID with the given entity type and fields, so a test can give the same fields
   * in different orders.
   */
  private def key(tpe: String, fields: (String, String)*) = new GenUID[Any] {
    val entityType = tpe
    val uidFields = Map(fields: _*)
  }

  @Test def guidDependsOnTheKeyOnly(): Unit = {
    assertEquals(key("T", "a" -> "1", "b" -> "2").guid, key("T", "b" -> "2", "a" -> "1").guid)
    assertEquals(UserPK("sam").guid, UserPK("sam").guid)
    assertNotEquals(key("T", "a" -> "1", "b" -> "2").guid, key("T", "a" -> "1b", "b" -> "2").guid)
    assertNotEquals(key("T", "a" -> "1").guid, key("U", "a" -> "1").guid)
    assertNotEquals(UserPK("sam").guid, UserPK("max").guid)
  }

  @Test def aRefByGuidGivesTheSameKeyAsARefByPK(): Unit = {
    val byPK = DataSourcePK("/data/x", PhysicalLocationRef(None, Some(PhysicalLocationPK("Paris", "France"))))
    assertEquals(byPK.guid, byPK.compact.guid)
    assertEquals(byPK.guid, DataSourcePK("/data/x", PhysicalLocationRef(None, Some(PhysicalLocationPK("PARIS", "france")))).guid)
  }
}
