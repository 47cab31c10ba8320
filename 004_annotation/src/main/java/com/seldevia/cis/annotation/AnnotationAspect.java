package com.seldevia.cis.annotation;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContext;
import com.seldevia.fc.common.DfException;

/**
 * AnnotationAspect for contributing annotation information to the document metadata.
 */
public class AnnotationAspect extends DfSysObject implements IAnnotationAspect {

  /**
   * Bound to this object, so export and removal use its own ids and session.
   */
  private final AnnotationManager m_annotationManager = new AnnotationManager(this);

  /**
   * Augments the standard document processing logic by also exporting annotations relating to this document
   * into the content to be indexed.
   * 
   * {@inheritDoc}
   */
  @Override
  protected void customExportForIndexing(IDfFtExportContext context) throws DfException {
    // Standard export runs first; annotation entities are then appended under dmftdoc/dmftcustom,
    // reusing those elements if present.
    super.customExportForIndexing(context);
    m_annotationManager.customExportForIndexing(context, getFullText());
  }

  /**
   * Upon destruction of all versions of a document, all annotations which apply to it will also be removed.
   * 
   * {@inheritDoc}
   */
  @Override
  protected void doDestroyAllVersions(Object[] destroyOpts) throws DfException {
    // Annotations are deleted before the object, while its ids are still readable; finally ensures
    // the destroy runs even if that delete throws.
    try {
      m_annotationManager.removeAnnotations(true);
    }
    finally {
      super.doDestroyAllVersions(destroyOpts);
    }
  }

  /**
   * Upon destruction of this document, any annotations applied to it will also be removed.
   * 
   * {@inheritDoc}
   */
  @Override
  protected void doDestroy(boolean delContent, Object[] destroyOpts) throws DfException {
    try {
      m_annotationManager.removeAnnotations(false);
    }
    finally {
      super.doDestroy(delContent, destroyOpts);
    }
  }

}
