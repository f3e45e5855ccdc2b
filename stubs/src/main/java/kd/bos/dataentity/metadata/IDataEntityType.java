package kd.bos.dataentity.metadata;

import java.util.Collection;

/** Stand-in for the platform's data entity type: a named type with its properties. */
public interface IDataEntityType {
    String getName();

    String getAlias();

    Collection<? extends IDataEntityProperty> getProperties();

    ISimpleProperty getPrimaryKey();

    String getDBRouteKey();
}
