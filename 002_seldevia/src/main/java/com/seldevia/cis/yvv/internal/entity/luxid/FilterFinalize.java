package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.util.EditableInteger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Post-filter keeping only N entities per type and sorting them.
  */
class FilterFinalize implements Filter
{
   private final int m_maxEntitiesPerType;
   /**
    * Static and volatile: the setters below change sorting for every instance, and other threads
    * see the new value.
    */
   private volatile static boolean s_sortAlphabetically;
   /**
    * Static and volatile like the sort flag, so the choice between returning discarded entities
    * and removing them applies to all instances.
    */
   private volatile static boolean s_keepDiscardedEntities;
   
   
   /**
    * A zero or negative configured maximum means no per-type limit.
    */
   FilterFinalize(CISProperties properties)
   {
      int max = LuxidProperty.MAX_ENTITIES_PER_TYPE.getIntValue(properties);
      if (max > 0)
         m_maxEntitiesPerType = max;
      else
         m_maxEntitiesPerType = Integer.MAX_VALUE;
   }
   
   public void filter(Map<EntityId, EditableEntity> entities /*in-out*/, Collection<EditableEntity> trash /*out*/)
   {
      List<EditableEntity> entityList = new ArrayList<EditableEntity>(entities.values());

      // Sort alphabetically, then by confidence
      if (s_sortAlphabetically) {
         // Collections.sort is stable, so entities that tie in the second sort keep this
         // alphabetic order.
         Collections.sort(entityList, new AlphabeticEntityComparator());
      }
      Collections.sort(entityList);

      // Filter entities after they are sorted by confidence
      Map<EntityType, EditableInteger> occurrencesPerEntities = new HashMap<EntityType, EditableInteger>();
      EntityType entityType;
      for(EditableEntity entity : entityList) {
         // Entities already at zero or below are skipped and never count toward their type's
         // limit.
         if (entity.getConfidence() <= 0) {
            continue;
         }
         entityType = entity.getType();
         EditableInteger occurrences = occurrencesPerEntities.get(entityType);
         if (occurrences == null) {
            occurrences = new EditableInteger();
            occurrencesPerEntities.put(entityType, occurrences);
         }
         occurrences.incValue();
         // Entities are visited in sorted order, so the first m_maxEntitiesPerType per type are
         // kept. With a limit of 3, the fourth and later entities of a type drop to confidence 0.
         if (occurrences.getValue() > m_maxEntitiesPerType) {
            // Clear up the entity, it will not be displayed
            entity.setConfidence(0);
         }
      }

      // Put back discarded entities, keeping confidence equals to 0, to get them in get-results
      if (s_keepDiscardedEntities) {
         // Trash entities come back at confidence 0, and capped entities also stay in the map at
         // 0.
         for (EditableEntity entity : trash) {
            entity.setConfidence(0);
            entities.put(entity.getId(), entity);
         }
      }
      else {
         Iterator<EditableEntity> entityIterator = entities.values().iterator();
         while (entityIterator.hasNext()) {
            EditableEntity entity = entityIterator.next();
            // Entities with a positive confidence below 1, such as 0.5, are removed too.
            if (entity.getConfidence() < 1) {
               // Remove entities with a confidence below 1 from the entity list
               entityIterator.remove();
            }
         }
      }
   }

   static void sortAlphabetically(boolean enable)
   {
      s_sortAlphabetically = enable;
   }
   
   static void keepDiscardedEntitiesWithNoConfidence(boolean enable)
   {
      s_keepDiscardedEntities = enable;
   }
   
   static private class AlphabeticEntityComparator implements Comparator<EditableEntity>, Serializable
   {
      /**
       * Compares two entities based on lexicographic order
       * 
       * @param e1
       *            entity
       * @param e2
       *            entity
       * @return a negative integer, zero, or a positive integer as the first
       *         argument is less than, equal to, or greater than the second,
       *         case sensitive.
       */
      public int compare(EditableEntity e1, EditableEntity e2)
      {
         // String.compareTo is case sensitive, so "Zeta" sorts before "alpha".
         return e1.getLastPathElement().compareTo(e2.getLastPathElement());
      }
   }
}
