/*
 * Stands in for the category assignment manager in scheduling tests. The docset-start, assignment
 * and filtering calls accept their input and discard it, so classification results never change
 * any document. Every lookup or creation method fails the running JUnit test through Assert.fail,
 * so a test notices when the code under test reaches those paths. The return null after each fail
 * is never reached, because fail throws.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.List;

import junit.framework.Assert;

public class MockupCategoryAssignManager
  implements CategoryAssignManager {

  public void docsetStarted() {
    // do nothing
  }

  /**
   * Accepts any document and list, including an empty one, and never throws ContentException.
   */
  public void assignCategories(
    DocHandle docHandle,
    List<CategoryAssignment> categoryAssignments,
    SchedulingProperties schedulingProperties)
    throws ContentException {
    // do nothing
  }

  public void filterOutCategories(
    DocHandle docHandle,
    List<CategoryAssignment> categoryAssignments) {
    // do nothing
  }

  public String getAssignedCategoryName(CategoryAssignment categoryAssignment) {
    Assert.fail("Unexpected call");
    return null;
  }

  public String getAssignedCategoryId(CategoryAssignment categoryAssignment) {
    Assert.fail("Unexpected call");
    return null;
  }

  public String getAssignmentTargetAttribute(CategoryAssignment categoryAssignment) {
    Assert.fail("Unexpected call");
    return null;
  }

  public AbstractCategoryReference getCategoryReference(String taxoCategoryId) {
    Assert.fail("Unexpected call");
    return null;
  }

  public CategoryReference createCategoryReference(
    String categoryName,
    String categoryId,
    String attrName,
    CategoryReference parent) {
    Assert.fail("Unexpected call");
    return null;
  }

}
