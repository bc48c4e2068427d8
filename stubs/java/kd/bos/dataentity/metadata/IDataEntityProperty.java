package kd.bos.dataentity.metadata;

/** Stand-in of the Cosmic platform's IDataEntityProperty (not Kingdee code): a property of an entity, by key. */
public interface IDataEntityProperty {

    /** The property (field) key. */
    String getName();
}
