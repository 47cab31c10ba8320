package com.seldevia.cis.yvv.internal.entity.luxid;

import java.util.HashMap;
import java.util.Map;

/**
 * The set of types outputted by Luxid.
 */
enum LuxidType {
    /** <code>Person</code> value. */
    PERSON("Person"),

    /** <code>Location</code> value. */
    LOCATION("Location"),

    /** <code>Company</code> value. */
    COMPANY("Company"),

    /** <code>Organisation</code> value. */
    ORGANISATION("Organisation"),

    /** <code>Media</code> value. */
    MEDIA("Media"),

    /** Relation value. */
    RELATION(null),

    /** Any other value. */
    OTHER(null);
    
    private LuxidType(String typeName) {
        if (typeName != null) {
            // Null names are never registered, so RELATION and OTHER cannot be reached through
            // parseLuxidType.
            TypeMap.TYPES.put(typeName, this);
        }
    }
    
    static LuxidType parseLuxidType(String typeName) {
        LuxidType type = TypeMap.TYPES.get(typeName);
        // Unknown names, and null, fall back to OTHER.
        return (type != null) ? type : OTHER;
    }
    
    // Holder class so the map exists before the enum constants register themselves.
    private static class TypeMap {
        private static final Map<String, LuxidType> TYPES = new HashMap<String, LuxidType>();
    }
}
