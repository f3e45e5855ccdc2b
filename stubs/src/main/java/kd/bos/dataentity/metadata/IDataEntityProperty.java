package kd.bos.dataentity.metadata;

/** Stand-in for the platform's entity property: its key and its column (alias). */
public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
