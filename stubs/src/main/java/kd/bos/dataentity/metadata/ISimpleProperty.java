package kd.bos.dataentity.metadata;

/** Stand-in for the platform's simple (single column) property. */
public interface ISimpleProperty extends IDataEntityProperty {
}
