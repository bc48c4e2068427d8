package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Meta;

/** Stand-in of the Cosmic platform's EntityMetadataCache (not Kingdee code): entity types from the metadata. */
public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The entity's type (an entity without metadata gets an untyped one, tolerated like the rest of the store). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, e -> new MainEntityType(e, Meta.get(e)));
    }
}
