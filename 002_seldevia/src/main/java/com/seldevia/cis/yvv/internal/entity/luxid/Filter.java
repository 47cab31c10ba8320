package com.seldevia.cis.yvv.internal.entity.luxid;

import java.util.Collection;
import java.util.Map;

/**
 * Allow to adjust an Entity map.
 */
interface Filter {

    /**
     * Filter the specified Entity map.
     * 
     * @param entities
     *            the map to adjust.
     * @param trash
     *            the collection to add the pruned Entity(ies) to.
     */
    void filter(Map<EntityId, EditableEntity> entities, Collection<EditableEntity> trash);

}
