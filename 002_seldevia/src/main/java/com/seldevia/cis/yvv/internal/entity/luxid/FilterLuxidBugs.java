/*
 * Scans the entity map for entities whose last path element matches a hard-coded spelling and
 * swaps each one for a copy with the corrected last element. Matches are removed through the
 * iterator during the scan and kept in a side list. They are put back into the map only after the
 * loop ends, because putting into the map while iterating its values would break the iteration.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fixes known or discovered bugs in Luxid results.
  */
class FilterLuxidBugs implements Filter
{
   public void filter(Map<EntityId, EditableEntity> entities /*in-out*/, Collection<EditableEntity> trash /*out*/)
   {
      Collection<EditableEntity> modifiedEntities = new ArrayList<EditableEntity>();
      for (Iterator<EditableEntity> entityIterator = entities.values().iterator(); entityIterator.hasNext();) {
         EditableEntity entity = entityIterator.next();
         String lastPathElement = entity.getLastPathElement();

         // Discover new bugs here
         if (lastPathElement.equals("Singapour")) {
            modifyEntityLastPathElement(entity, "Singapore", entityIterator, modifiedEntities);
         }
      }
      // Add back modified entities at the end of the collection
      for (EditableEntity modifiedEntity : modifiedEntities) {
         // The key is rebuilt from the new path, so the corrected entity is stored under a
         // different key from the one removed. If another entity already sits under that key, put
         // replaces it.
         EntityId modifiedEntityId = new EntityId(modifiedEntity.getType(), modifiedEntity.getPath());
         entities.put(modifiedEntityId, modifiedEntity);
      }
   }

   private static void modifyEntityLastPathElement(EditableEntity entity, String lastPathElement,
                                                   Iterator<EditableEntity> entityIterator,
                                                   Collection<EditableEntity> modifiedEntities)
   {
      // Removal must go through the iterator; removing through the map here would make the next
      // iterator call fail.
      entityIterator.remove();
      EditableEntity modifiedEntity = replaceLastPathElement(entity, lastPathElement);
      modifiedEntities.add(modifiedEntity);

      if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class)) {
         Logger.logDebug(Filter.class, entity.getPath() + " replaced by " + modifiedEntity.getPath());
      }
   }

   private static EditableEntity replaceLastPathElement(EditableEntity entity, String lastPathElement)
   {
      List<String> path = entity.getPath();
      List<String> modifiedPath = new ArrayList<String>(path);
      // Only the final element of a copy is changed. The original entity's full path is passed on
      // unchanged.
      modifiedPath.set(path.size() - 1, lastPathElement);
      return new EditableEntity(entity, modifiedPath, entity.getFullPath());
   }
}
