package kd.bos.dataentity.metadata;

/** Stand-in for the platform's data entity type: a named type with its properties. */
public interface IDataEntityType {
    String getName();

    String getAlias();
}
