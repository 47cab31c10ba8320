package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.EntityType;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Drop unnamed "Undefined" Location entities: Locations whose full path has "Undefined" as its third level,
 * and Locations whose path has a single element.
 */
class FilterDropUndefinedLocations implements Filter {

    private static final String UNDEFINED = "Undefined";

    /**
     * Drop unnamed Location entities.
     * 
     * @see Filter#filter(Map, Collection)
     */
    @Override
    public void filter(Map<EntityId, EditableEntity> entities, Collection<EditableEntity> trash) {
        Iterator<EditableEntity> entityIterator = entities.values().iterator();
        while (entityIterator.hasNext()) {
            EditableEntity entity = entityIterator.next();
            // Only Locations are examined; entities of other types are kept.
            if (entity.getType().equals(EntityType.BUILTIN_LOCATION)) {
                String[] fullPath = entity.getFullPath();
                // && binds tighter than ||, so this drops a Location whose third fullPath element
                // is "Undefined", or whose path has a single element. A non-null fullPath needs at
                // least three elements.
                if (fullPath != null && fullPath[2].equals(UNDEFINED) || entity.getPath().size() == 1) {
                    entityIterator.remove();
                    trash.add(entity);
                    if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
                        Logger.logDebug(Filter.class, "Dropping undefined entity " + entity.getPath());
                }
            }
        }
    }
}
