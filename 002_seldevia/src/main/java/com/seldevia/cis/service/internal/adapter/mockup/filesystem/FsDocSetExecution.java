/*
 * Loads a docset definition from a Java properties file and exposes it to the content service.
 * refreshContent reads the docset name, the document directory, the queue and default flags and
 * the scheduling data, then builds an analysis configuration chosen by the descriptor's file name.
 * Documents are the entries of the configured directory, each wrapped as a file-backed handle only
 * as iteration reaches it. The static getAllDocsets enumerates descriptor files in a fixed
 * relative directory and returns instances that still need refreshContent. Force-run and
 * force-stop flags are read and written through synchronized accessors.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

class FsDocSetExecution implements DocSetExecution {
   /**
    * Resolved against the process working directory. It is null when the system property
    * cis.test.disableTmpDocSetsDir is true, and then getAllDocsets finds no docsets.
    */
   static final File TMP_DOCSETS_DIR = initTmpDocSetsDir();

   /**
    * Keys expected in a descriptor file. refreshContent reads the first four directly and passes
    * the whole property set to FsSchedulingProperties.
    */
   static final String PROP_DOCSET_NAME = "docsetName";
   static final String PROP_DOCS_DIR = "docsDir";
   static final String PROP_IS_QUEUE_BOUND_DOCSET = "isQueueBoundDocset";
   static final String PROP_IS_DEFAULT_DOCSET = "defaultDocset";
   static final String PROP_TAXONOMY_IDS = "taxonomyIds";
   static final String PROP_EXECUTION_MODE = "executionMode";
   static final String PROP_IS_SCHEDULABLE = "isSchedulable";
   static final String PROP_RUN_INTERVAL_MILLIS = "runIntervalMillis";
   static final String PROP_RUN_OWNER = "runOwner";

   /**
    * Every document handle reports this class's simple name as its docset name, not the name
    * loaded from the descriptor.
    */
   private static final String DOCSET_NAME = FsDocSetExecution.class.getSimpleName();

   private final FsContentId m_docSetId;
   private final ContentFactory m_contentFactory;
   private final CISProperties m_properties;
   private final File m_dataSyncDir;

   /**
    * Filled by refreshContent; until it runs, m_name, m_docsDir, m_schedulingProperties and
    * m_docsetConfiguration are null.
    */
   private String m_name;
   private File m_docsDir;
   private boolean m_queueBoundDocset;
   private boolean m_defaultDocset;
   private boolean m_forcedRun;
   private FsSchedulingProperties m_schedulingProperties;
   private boolean m_forceStop;
   private DocsetConfiguration m_docsetConfiguration;

   FsDocSetExecution(FsContentId docSetId, ContentFactory contentFactory, CISProperties properties, File dataSyncDir) {
      assert(docSetId != null);
      assert(properties != null);
      m_docSetId = docSetId;
      m_contentFactory = contentFactory;
      m_properties = properties;
      m_dataSyncDir = dataSyncDir;
      m_forceStop = false;
   }

   /**
    * Re-reads the descriptor on every call, so edits to the file take effect at the next refresh.
    */
   public synchronized void refreshContent(ContentSession session) throws ContentException {
      Properties props = new Properties();
      try {
         FileInputStream in = new FileInputStream(m_docSetId.getFilePath());
         try {
            props.load(in);
         } finally {
            // Closed in finally so that a failed load does not leave the stream open; an
            // IOException from opening or loading becomes a ContentException.
            in.close();
         }
      } catch (IOException e) {
         throw new ContentException(e);
      }

      m_name = props.getProperty(PROP_DOCSET_NAME);
      // docsDir must be present, because File rejects a null path with a NullPointerException.
      m_docsDir = new File(props.getProperty(PROP_DOCS_DIR));
      // parseBoolean is true only for "true" in any letter case, so a missing key means false.
      m_queueBoundDocset = Boolean.parseBoolean(props.getProperty(PROP_IS_QUEUE_BOUND_DOCSET));
      m_defaultDocset = Boolean.parseBoolean(props.getProperty(PROP_IS_DEFAULT_DOCSET));
      // Must come before setDocsetConfiguration, which reads the taxonomy selection from these
      // scheduling properties.
      m_schedulingProperties = new FsSchedulingProperties(getId(), props, m_dataSyncDir);
      setDocsetConfiguration(session);
   }

   public synchronized boolean isQueueBoundDocset() {
      return m_queueBoundDocset;
   }

   public synchronized boolean isDefaultDocset() {
      return m_defaultDocset;
   }

   public synchronized ContentIterator<DocHandle> getDocHandles(ContentSession session) {
      // Lists only the directory's direct entries, subdirectories included. listFiles returns null
      // for a missing path or a non-directory, which is handled below as an empty docset plus a
      // warning.
      File[] docFiles = m_docsDir.listFiles();
      if (docFiles == null) {
         if (Logger.isWarnEnabled(this)) {
            Logger.logWarn(this, "DocSet " + m_name + " defines an invalid directory " + m_docsDir);
         }
         docFiles = new File[0];
      }

      // Ids are collected eagerly, but handles are only built as the iterator is consumed.
      Collection<ContentId> docIds = new ArrayList<ContentId>(docFiles.length);
      for (File docFile: docFiles) {
         docIds.add(new FsContentId(docFile.getAbsolutePath()));
      }

      return new FsContentIterator<DocHandle>(docIds.iterator(),
            new ContentIteratorObjectFactory<DocHandle>() {
               public DocHandle createIteratedObject(Map<String, String> attributes) {
                  String id = attributes.get("id");
                  // m_docsetConfiguration is read as each handle is built, so a refresh during
                  // iteration gives the later handles the new configuration.
                  return new FsDocHandle(new FsContentId(id), DOCSET_NAME, m_docsetConfiguration);
               }

               public Collection<String> getRequiredAttributes() {
                  return null;
               }
            });
   }

   public synchronized String getName() {
      return m_name;
   }

   public String getTypeId() {
      return "testfs";
   }

   public synchronized FsSchedulingProperties getSchedulingProperties(ContentSession session) {
      return m_schedulingProperties;
   }

   public DocsetConfiguration getDocsetConfiguration(ContentSession session)
         throws ContentException {
      return m_docsetConfiguration;
   }

   public FsContentId getId() {
      return m_docSetId;
   }

   /**
    * Sets a one-shot flag that getForcedRun keeps reporting until it is read with clearStatus
    * true.
    */
   public synchronized void forceSingleRun() {
      m_forcedRun = true;
   }

   public synchronized boolean getForcedRun(boolean clearStatus) {
      boolean forcedRun = m_forcedRun;
      // ANDing with the negated argument clears the flag only when clearStatus is true. For
      // example, true with clearStatus false stays true, and true with clearStatus true becomes
      // false; the value from before clearing is returned either way.
      m_forcedRun &= !clearStatus;
      return forcedRun;
   }

   public synchronized void setForceStop(boolean stop) {
      m_forceStop = stop;
   }

   public synchronized boolean getForcedStop() {
      return m_forceStop;
   }

   /**
    * Each entry of the docsets directory becomes one execution. The executions are created
    * unrefreshed, so refreshContent must run before their settings are read.
    */
   static ContentIterator<DocSetExecution> getAllDocsets(final ContentFactory contentFactory,
                                                         final CISProperties properties,
                                                         final File dataSyncDir) {
      File[] docsetFiles;
      if (TMP_DOCSETS_DIR == null) {
         docsetFiles = new File[0];
      } else {
         docsetFiles = TMP_DOCSETS_DIR.listFiles();
         if (docsetFiles == null) {
            if (Logger.isWarnEnabled(FsDocSetExecution.class)) {
               Logger.logWarn(FsDocSetExecution.class, "ALL_DOCSETS_DIR defines an invalid directory " + TMP_DOCSETS_DIR);
            }
            docsetFiles = new File[0];
         }
      }

      Collection<ContentId> docSetIds = new ArrayList<ContentId>(docsetFiles.length);
      for (File docSetFile: docsetFiles) {
         docSetIds.add(new FsContentId(docSetFile.getAbsolutePath()));
      }

      return new FsContentIterator<DocSetExecution>(docSetIds.iterator(),
            new ContentIteratorObjectFactory<DocSetExecution>() {
               public DocSetExecution createIteratedObject(Map<String, String> attributes) {
                  String id = attributes.get("id");
                  return new FsDocSetExecution(new FsContentId(id), contentFactory, properties, dataSyncDir);
               }

               public Collection<String> getRequiredAttributes() {
                  return null;
               }
            });
   }

   private static File initTmpDocSetsDir() {
      // Boolean.getBoolean reads a JVM system property and is true only when it is set to "true".
      if (Boolean.getBoolean("cis.test.disableTmpDocSetsDir")) {
         return null;
      }

      return new File("TmpUnitTests/FS/docsets");
   }

   private void setDocsetConfiguration(ContentSession session) throws ContentException {
      try {
         ClassificationPlan classificationPlan = null;
         EntityDetectionPlan entityDetectionPlan = null;

         // The descriptor's file name chooses the plans, compared case-insensitively. For example,
         // ent_only_x gets entity detection alone, ent_x gets both classification and entity
         // detection, and any other name gets classification alone.
         if (!getFileName().toLowerCase().startsWith("ent_only_")) {
            TaxonomySelection taxonomySelection = getSchedulingProperties(session).getTaxonomySelection();
            ClassifierFactory classifierFactory = m_contentFactory.getClassifierManager().
                  getClassifierFactory(taxonomySelection, session);
            
            // The whole refresh fails when the selected taxonomies yield no classifier factory.
            if (classifierFactory == null) {
               throw new ContentException("No taxonomy found to process docset [" + this + "]");
            }
            classificationPlan = new ClassificationPlan(classifierFactory);
         }

         if (getFileName().toLowerCase().startsWith("ent_")) {
            entityDetectionPlan = EntityDetectionPlan.createDefaultPlan(new EntityDetectorFactory(m_properties));
         }
         
         // Either plan may be null here, depending on the file-name prefix.
         AnalysisPlan analysisPlan = new AnalysisPlan(classificationPlan, entityDetectionPlan, null);

         // Every docset gets the same assigner plan and the default attribute processing.
         AssignerPlan assignerPlan = new AssignerPlan(true, null, null);

         m_docsetConfiguration = new DocsetConfiguration(analysisPlan, assignerPlan,
               AttributeProcessingConfiguration.DEFAULT_CONFIG, null);
      } catch (ConfigurationException e) {
         throw new ContentException(e);
      } catch (IOException e) {
         throw new ContentException(e);
      } catch (TreeDefinitionException e) {
         throw new ContentException(e);
      } catch (TEFException e) {
         throw new ContentException(e);
      }
   }

   private String getFileName()
   {
      String filePath = m_docSetId.getFilePath();
      // Tries '/' first and falls back to '\' only when no slash exists. So C:\docs\ent_a.txt
      // gives ent_a.txt, while a/b\c gives b\c.
      int slashIndex = filePath.lastIndexOf('/');
      if (slashIndex == -1) {
         slashIndex = filePath.lastIndexOf('\\');
      }
      return slashIndex == -1 ? filePath : filePath.substring(slashIndex + 1);
   }
}
