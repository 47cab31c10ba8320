/*
 * Sets each entity's starting confidence to its occurrence count, halved for Luxid organisation
 * entities, so later filters in the chain adjust a count-based score.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import java.util.Collection;
import java.util.Map;

/**
 * Sets initial confidence for the entities.
  */
class FilterInitialize implements Filter
{
   private static final float ORGANISATION_PENALTY = 0.5f;
   
   public void filter(Map<EntityId, EditableEntity> entities /*in-out*/, Collection<EditableEntity> trash /*out*/)
   {
      for (EditableEntity entity : entities.values()) {
         int occurrenceCount = entity.getOccurrenceCount();
         float confidence = occurrenceCount;
         if (entity.getLuxidType() == LuxidType.ORGANISATION) {
            // For example, an organisation seen 6 times gets 6 - 6 * 0.5 = 3, while any other type
            // seen 6 times keeps 6.
            confidence -= occurrenceCount * ORGANISATION_PENALTY;
         }
         entity.setConfidence(confidence);
      }
   }
}
