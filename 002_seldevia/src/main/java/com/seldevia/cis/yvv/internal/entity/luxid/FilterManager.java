/*
 * Runs the added filters in insertion order over one shared entity map, so each filter sees the
 * map as the previous one left it. Each call creates a fresh trash list, passes it to every filter
 * and returns it.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Executes Luxid result filters in order of their definition.
  */
class FilterManager
{
   private final List<Filter> m_filterList = new LinkedList<Filter>();

   
   Collection<EditableEntity> filter(Map<EntityId, EditableEntity> entities /*in-out*/)
   {
      Collection<EditableEntity> trash = new LinkedList<EditableEntity>();
      for (Filter filter : m_filterList) {
         filter.filter(entities, trash);
      }

      return trash;
   }

   void add(Filter filter)
   {
      m_filterList.add(filter);
   }
}
