package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.category.Category;

import java.util.HashMap;
import java.util.Map;

/**
 * This type keeps the visit status of the categories of a tree during a visit.
 * It lets the visitor skip a category that has already been visited, and detect
 * a circular reference when a category is reached again while its visit is still in progress.
 */

class SingleVisitChecker
{

  SingleVisitChecker()
   {
    // Keys use Category's equals and hashCode. Two categories that compare equal share one visit
    // status.
    mVisitedCategories = new HashMap< Category, VisitStatus>();
    }
  
  
  /**
   * Tries to visit the element in the map, and detects whether it has already beed visited.
   * @param category
   * @return true if it should be visited, false if it shouldn't (has already beed visited but does not represent a cycle)
   * @throws VisitorException in case the category represent a cycle in the current visiting context
   */
  boolean startVisit(Category category) throws VisitorException
    {
    // A null status means no visit of this category has started yet.
    VisitStatus status = mVisitedCategories.get(category);
    if (status == VisitStatus.VISITED)
      {
      return false;
      }
      
    // IN_PROGRESS means this category is reached again between its own startVisit and endVisit.
    // That is the only state reported as a cycle.
    if (status == VisitStatus.IN_PROGRESS)
      {
      throw new VisitorException(new TreeDefinitionException("Category circular reference detected on " + category));
      }
    
    // From here until endVisit, reaching this category again throws.
    mVisitedCategories.put(category, VisitStatus.IN_PROGRESS);
    return true;
  }
  

  /**
   * Updates the element's status in the map, after it has been visited.
   * @param category
   */  
  void endVisit(Category category)
  {
    // The status is overwritten without checking that startVisit was called first. Calling this on
    // an unseen category simply marks it VISITED.
    mVisitedCategories.put(category, VisitStatus.VISITED);
  }

  /**
  * All the states an element during a visit can belong to:
  * (inexistant: before any visit has started)
  * IN_PROGRESS: visit encountered an element in the middle of the visiting process that needs to be continued)  
  * VISITED: the element has already been visited earlier during the visit)
  */
  
  private enum VisitStatus {IN_PROGRESS, VISITED}

  private final Map<Category, VisitStatus> mVisitedCategories ;
  
}
