package kd.bos.entity;

/**
 * Stand-in for the type of a query entity: a metadata file with "type":"query" and "mainentity", the key of
 * the entity that the query is built on. It has no table of its own.
 */
public class QueryEntityType extends MainEntityType {
    private String mainEntity;

    public QueryEntityType(String name) {
        super(name);
    }

    public void setMainEntity(String mainEntity) { this.mainEntity = mainEntity; }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(mainEntity);
    }
}
