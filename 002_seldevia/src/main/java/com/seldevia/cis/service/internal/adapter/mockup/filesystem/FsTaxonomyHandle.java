/*
 * Represents one taxonomy snapshot stored as a plain file, for unit tests that run against a
 * file-system repository. The handle's id is built from the file's absolute path. The read,
 * validity-check and delete operations each open a new File on that path, so they see the file as
 * it is now rather than as it was at construction. The static getAllTaxonomies scans a directory
 * and builds one handle per file whose name contains the execution mode's text, and gives every
 * handle that same mode.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomyIdReference;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Taxonomy handle for a unit test file system repository.
 */
class FsTaxonomyHandle implements TaxonomyHandle {
  /**
   * Logical id of the taxonomy.
   * Will be a taxonomy specific file path.
   */
  private final FsContentId m_taxonomyId;
  private final ExecutionMode m_executionMode;

  /**
   * Constructor.
   * @param taxonomyFile File of the taxonomy.
   * @param mode Execution mode of the taxonomy.
   * @throws ContentException If initialization failed
   */
  FsTaxonomyHandle(File taxonomyFile, ExecutionMode mode) throws ContentException {
    // Null arguments are checked only by assertions; with assertions disabled, a null file fails
    // with NullPointerException at exists(), and a null mode is stored as is.
    assert taxonomyFile != null;
    assert mode != null;
    if (!taxonomyFile.exists()) {
      throw new ContentException("File not found for taxonomy [" + taxonomyFile + "]");
    }
    // Storing the absolute path keeps later reads independent of the process's working directory.
    m_taxonomyId = new FsContentId(taxonomyFile.getAbsolutePath());
    m_executionMode = mode;
  }

  public ContentId getId() {
    return m_taxonomyId;
  }

  public TaxonomyReference getReference() {
    return new TaxonomyIdReference(m_taxonomyId);
  }

  public ExecutionMode getExecutionMode() {
    return m_executionMode;
  }

  public String getHandleName(ContentSession session) {
    // The handle name is the same absolute path that backs the id, so two handles on one file get
    // the same name.
    return m_taxonomyId.getFilePath();
  }

  public void writeTaxonomySnapshot(ContentSession contentSession) throws ContentException {
    throw new ContentException("Cannot write taxonomy snapshot, not implemented");
  }

  public InputStream readTaxonomySnapshot(ContentSession contentSession) throws ContentException {
    try {
      // Each call opens a new stream that the caller owns and must close; a missing file surfaces
      // as a ContentException wrapping the FileNotFoundException.
      return new FileInputStream(m_taxonomyId.getFilePath());
    } catch (FileNotFoundException e) {
      throw new ContentException(e);
    }
  }

  public boolean checkValidity(ContentSession contentSession) {
    // isFile() treats a directory at this path as invalid, the same as a missing file.
    if (!(new File(m_taxonomyId.getFilePath())).isFile()) {
      if (Logger.isWarnEnabled(this)) {
        Logger.logWarn(this, "Taxonomy snapshot [" + m_taxonomyId.getFilePath() + "] does not exist");
      }
      return false;
    }
    return true;
  }

  public void deleteTaxonomySnapshot(ContentSession contentSession) {
    // A failed delete is only logged, and only when warnings are enabled; the caller gets no error
    // and cannot tell whether the file was removed.
    if (!(new File(m_taxonomyId.getFilePath())).delete()) {
      if (Logger.isWarnEnabled(this)) {
        Logger.logWarn(this, "Cannot delete taxonomy snapshot [" + m_taxonomyId.getFilePath() + "]");
      }
    }
  }

  /**
   * Gets all taxonomies for a given execution mode.
   * @param dataSyncDir Directory holding snapshots of taxonomies
   * @param executionMode Execution mode to get taxonomies for
   * @return A collection of taxonomy handles
   */
  public static Collection<TaxonomyHandle> getAllTaxonomies(File dataSyncDir, final ExecutionMode executionMode) {
    File[] taxonomyFiles = dataSyncDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        // The match is a case-sensitive substring test anywhere in the file name, not a prefix or
        // extension match.
        return name.contains(executionMode.toString());
      }
    });
    Collection<TaxonomyHandle> taxonomyHandles = new ArrayList<TaxonomyHandle>(taxonomyFiles.length);
    for (File taxonomyFile : taxonomyFiles) {
      try {
        taxonomyHandles.add( new FsTaxonomyHandle(taxonomyFile, executionMode) );
      } catch (ContentException e) {
        // The constructor throws only for a file that does not exist, which a file just returned
        // by listFiles normally does. With assertions enabled this stops the run; otherwise that
        // file is skipped and the rest are still returned.
        assert false : "Unexpected exception " + e;
      }
    }
    return taxonomyHandles;
  }
}
