/*
 * Derives a data source and its schema from a catalog entry's location, format, physical location
 * and fields, each built lazily once, with refs made through ModelHelpers.
 */
package io.garsalix.dam.model

// DataCatalogEntry is a catalog entry that contains enough information to map to DataSource and Schema
trait DataCatalogEntry {
  def location: String
  def format: Option[String]
  def physicalLocationRef: PhysicalLocationRef
  def fields: Seq[FieldDef]
  
  lazy val damDataSource = {
    DataSource(
      name = location,
      format = format,
      categories = None,
      pk = DataSourcePK(
        location = location,
        physicalLocationRef = physicalLocationRef 
      )
    )
  }
  
  lazy val damDataSourceRef = {
    ModelHelpers.DataSourceHelper(damDataSource).toRef
  }

  /**
   * The schema key holds the derived data source ref, so building the schema forces damDataSource
   * first.
   */
  lazy val damSchema = {
    Schema(
       name = location,
       pk = SchemaPK(
         dataSourceRef = damDataSourceRef,
         fields = fields
       )
    )
  }

  lazy val damSchemaRef = ModelHelpers.SchemaHelper(damSchema).toRef

}
