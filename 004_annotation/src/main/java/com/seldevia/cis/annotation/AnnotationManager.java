package com.seldevia.cis.annotation;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContext;
import com.seldevia.fc.common.DfException;

/**
 * AnnotationManager for performing lifecycle operations on document annotations. 
 */
public class AnnotationManager {

  /**
   * Built once with a quoted %s left for the object id; deletes only this version's rows.
   */
  private static final String DELETE_OBJECT_PATTERN = String.format("DELETE FROM %s WHERE %s='%s'",
                                                                    "dm_dbo.dm_object_annotations",
                                                                    "ann_object_id",
                                                                    "%s");

  /**
   * Matches by chronicle id, so rows of every version sharing it are deleted.
   */
  private static final String DELETE_OBJECT_ALL_VERSIONS_PATTERN = String.format("DELETE FROM %s WHERE %s='%s'",
                                                                                "dm_dbo.dm_object_annotations",
                                                                                "ann_chronicle_id",
                                                                                "%s");

  private final IDfSysObject m_object;

  /**
   * Instantiates an annotation manager without a document.
   */
  public AnnotationManager() {
    // Leaves no object attached; removeAnnotations and a full-text export need one.
    this(null);
  }

  /**
   * Instantiates an annotation manager with a document.
   * @param object The document object which this manager is attached to.
   */
  public AnnotationManager(final IDfSysObject object) {
    m_object = object;
  }
  
  /**
   * Exports annotation information to the specified full text export context instance. 
   * @param context The full text export context containing the document being processed.
   * @param fullText to check if this document is treat as full text.
   * @throws DfException if any errors occur during the export.
   */
  public void customExportForIndexing(final IDfFtExportContext context, boolean fullText) throws DfException {
	  // With fullText false nothing is added, not even dmftdoc or dmftcustom.
	  if(!fullText)
		  return;
    AnnotationExporter exporter = new AnnotationExporter(m_object);
    exporter.customExportForIndexing(context.getDocument());
  }

  /**
   * Removes annotations from the repository.
   * @param allVersions if set to true, all annotations from all versions will be deleted, else
   *                    only the version instance of this specific document.
   * @throws DfException if any errors occur.
   */
  public void removeAnnotations(final boolean allVersions) throws DfException {
    IDfSession session = getSession();
    // Both ids are read whichever branch is used, so each must be available.
    String chronicleId = m_object.getChronicleId().getId();
    String objectId = m_object.getObjectId().getId();
    String dqlObjects = allVersions ?
    						String.format(DELETE_OBJECT_ALL_VERSIONS_PATTERN, chronicleId) :
    							String.format(DELETE_OBJECT_PATTERN, objectId);

    IDfQuery query = new DfQuery(dqlObjects);
    // The collection holds no rows to read and is closed at once. Deleting zero rows is not
    // treated as an error.
    IDfCollection collection = query.execute(session, IDfQuery.DF_EXEC_QUERY);
    collection.close();
  }

  private IDfSession getSession() {
    return m_object.getSession();
  }

}
