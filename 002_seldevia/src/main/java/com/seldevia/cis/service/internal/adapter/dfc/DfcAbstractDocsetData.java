/*
 * Base for DFC docsets: builds the DQL that lists a docset's documents, reads and caches the
 * docset configuration, and turns query rows into document handles. buildDfcDocsetQuery chooses
 * per base query between a plain select and a variant joining the docstatus table to skip
 * unchanged documents; both select r_object_id and r_modify_date, which DatedDocHandleFactory
 * reads back. Configuration is kept in m_docsetConfiguration after it is read, and a read made
 * while nothing is cached notifies annotation listeners of a refresh. Taxonomy and metadata
 * lookups go through a configuration file factory built from the content factory's configuration
 * manager.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfigurationFactory;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.analysis.AnalysisListeningPlan;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.content.config.DocsetConfigurationParser;
import com.seldevia.cis.service.internal.content.config.DocsetConfigurationStreams;
import com.seldevia.cis.service.internal.content.config.ProcessingMaterialProvider;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfTime;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

abstract class DfcAbstractDocsetData
    implements DocSetExecution,
    ProcessingMaterialProvider
{

    /**
     * Both query forms select exactly these two columns, and DatedDocHandleFactory reads the same
     * two names back from each row, so the two must change together.
     */
    final static private String SELECTED_ATTRIBUTES="r_object_id,r_modify_date";

    /**
     * Source of the status keeper, docbases, configuration manager, classifier manager and content
     * ids used throughout.
     */
    final DfcContentFactory m_dfcContentFactory;

    final CISProperties     m_properties;

    /**
     * Cached configuration; null until the first successful read, and its being null is what
     * triggers the refresh notification in readDocsetConfiguration.
     */
    DocsetConfiguration     m_docsetConfiguration;

    DfcAbstractDocsetData(DfcContentFactory dfcContentFactory, CISProperties properties)
    {
        m_dfcContentFactory = dfcContentFactory;

        m_properties = properties;
    }

    /**
     * Builds the DQL query of the docset as the UNION of the given base queries.
     */
    String buildDfcDocsetQuery(String[] baseQueries, String docsetName, ExecutionMode executionMode)
    {
        // When the docstatus store lives in the same docbase as the content, the docstatus
        // table can be joined directly into the query to select only new or modified documents.

        boolean canCheatDocstatus = false;
        // The join is only attempted when the status keeper is a DfcTableStatusKeeper whose
        // docbase equals the content docbase by exact, case-sensitive equals; otherwise
        // canCheatDocstatus stays false and every base query gets the plain form.
        StatusKeeper statusKeeper = m_dfcContentFactory.getStatusKeeper();
        if(statusKeeper instanceof DfcTableStatusKeeper) {
            DfcTableStatusKeeper dfcKeeeper = (DfcTableStatusKeeper) statusKeeper;
            String keeperDocbase = dfcKeeeper.getDocbase();
            String contentDocbase = m_dfcContentFactory.getDocbase();

            canCheatDocstatus = keeperDocbase.equals(contentDocbase);
        }

        StringBuilder builder = new StringBuilder();

        // Each base query becomes one SELECT and they are joined with UNION; base queries A and B
        // in the plain form give SELECT r_object_id,r_modify_date A UNION SELECT
        // r_object_id,r_modify_date B.
        for (String query : baseQueries) {

            // Prepend UNION in case of multiple queries.
            if (builder.length() > 0) {
                builder.append(" UNION ");
            }
            if (canCheatDocstatus) {
                builder.append(buildDocstatusDfcQuery(query, docsetName, executionMode));
            } else {
                builder.append(buildDefaultDfcQuery(query));
            }
        }
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "DQL query generated for docset: " + builder);
        }

        return builder.toString();
    }

    /**
     * Opens the configuration streams, picks the attribute processing configuration, parses
     * everything into a DocsetConfiguration, then caches and returns it; unlike
     * getDocsetConfiguration it always reads again and replaces any cached value.
     */
    DocsetConfiguration readDocsetConfiguration(ContentSession session)
        throws ContentException
    {
        // Check Docset Configuration
        DocsetConfigurationStreams docsetConfigurationStreams = openDocsetConfigurationStreams(session);

        // New EntityDetector for the docset
        EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(m_properties);

        // Attribute processing configuration, from the queue or the docset
        AttributeProcessingConfigurationFactory attributeConfigFactory = m_dfcContentFactory.getAttributeProcessingConfigurationFactory();
        // Queue-bound docsets take attribute processing settings from the queue, all others from
        // this docset's own configuration.
        final AttributeProcessingConfiguration attrProcConf =
            isQueueBoundDocset() ? attributeConfigFactory.getQueueConfig(session) : attributeConfigFactory
                .getDocsetConfig(this,
                                 session);

        ClassifierManager classifierManager = m_dfcContentFactory.getClassifierManager();

        DocsetConfigurationParser parser = new DocsetConfigurationParser(getName(), m_properties);

        DocsetConfiguration docsetConfiguration;
        // A parse failure is wrapped as ContentException so callers see one exception type, and
        // the cache is left untouched.
        try {
            docsetConfiguration =
                parser.parseConfiguration(session,
                                          docsetConfigurationStreams,
                                          attrProcConf,
                                          getTypeId(),
                                          this,
                                          classifierManager,
                                          entityDetectorFactory);
        }
        catch (ConfigurationException ex) {
            throw new ContentException(ex);
        }

        // Listeners hear of a refresh only when nothing was cached yet; notification runs before
        // caching, so if it throws, the new configuration is not stored and the next
        // getDocsetConfiguration reads again.
        if (m_docsetConfiguration == null) {
            notifyRefresh(docsetConfiguration);
        }
        m_docsetConfiguration = docsetConfiguration;
        return docsetConfiguration;
    }

    /**
     * Tells each annotation listener of the configuration's analysis listening plan that this
     * docset, by name, was refreshed; a configuration without a plan notifies no one.
     */
    void notifyRefresh(DocsetConfiguration docsetConfiguration)
        throws ContentException
    {
        AnalysisListeningPlan ap = docsetConfiguration.getAnalysisListeningPlan();
        if (ap == null) {
            return;
        }
        Collection<AnnotationListener> listeners = ap.getAnnotationListeners();
        for (AnnotationListener l : listeners) {
            l.reportDocsetRefreshed(getName());
        }
    }

    /**
     * Pairs the default docset configuration with this docset's own configuration as the two
     * streams handed to the parser.
     */
    private DocsetConfigurationStreams openDocsetConfigurationStreams(ContentSession session)
        throws ContentException
    {
        // Check Docset Configuration
        DfcDocsetConfigurationFileFactory docsetConfigurationFileFactory =
            new DfcDocsetConfigurationFileFactory(m_dfcContentFactory.getConfigurationMgr());
        InputStream defaultConfigStream = docsetConfigurationFileFactory.getDefaultDocsetConfig(session);
        // A missing default configuration is not an error: it is only logged, and the null stream
        // is still passed on.
        if (defaultConfigStream == null) {
            if (Logger.isInfoEnabled(this)) {
                Logger.logInfo(this,
                               "Docset default configuration not found; using default analysis steps");
            }
        }
        InputStream docsetConfigStream = docsetConfigurationFileFactory.getDocsetConfig(this, session);
        return new DocsetConfigurationStreams(defaultConfigStream,
                                              docsetConfigStream);
    }

    /**
     * Returns the cached configuration when there is one, otherwise reads it through
     * readDocsetConfiguration, which also caches it.
     */
    public DocsetConfiguration getDocsetConfiguration(ContentSession session)
        throws ContentException
    {
        return m_docsetConfiguration != null ? m_docsetConfiguration : readDocsetConfiguration(session);
    }

    /**
     * Builds the docstatus-aware form of one base query, returning only documents new to this
     * docset and mode or changed since last recorded; the execution mode's code goes into st_mode
     * and the docset name, with single quotes doubled, into st_docset_id.
     */
    private String buildDocstatusDfcQuery(String query, String docsetName, ExecutionMode executionMode)
    {
        String types = extractTypes(query);
        String whereClause = extractWhereClause(query);
        int mode = executionMode.getExecutionCode();

        final String DOCSTATUS_TABLE = "dm_dbo.dm_docstatus";

        // Without a FROM clause the docstatus table cannot be joined.
        if (types == null) {
            return buildDefaultDfcQuery(query);
        }

        // The generated query has the following form:
        //
        // SELECT r_object_id,r_modify_date FROM <docstatus>,<types> <where> AND (r_object_id=st_object_id
        // AND r_modify_date!=st_last_modified AND st_docset_id=<docset id> AND st_mode=<execution mode>)
        // UNION
        // SELECT r_object_id,r_modify_date FROM <types> <where> AND r_object_id NOT IN
        // (SELECT st_object_id FROM <docstatus> WHERE st_docset_id=<docset id> AND st_mode=<execution mode>)

        StringBuilder builder = new StringBuilder();
        // For the base query FROM dm_document WHERE a=1 this starts SELECT
        // r_object_id,r_modify_date FROM dm_dbo.dm_docstatus, dm_document WHERE a=1 AND
        // a_is_hidden=FALSE AND, since types keeps its leading space.
        builder.append("SELECT ").append(SELECTED_ATTRIBUTES).append(" FROM ");
        builder.append(DOCSTATUS_TABLE);
        builder.append(',');
        builder.append(types);
        builder.append(' ');
        builder.append(whereClause);
        builder.append(" AND ");
        // First branch: documents with a status row for this docset and mode whose modify date
        // differs from the recorded one, meaning they changed since they were last processed.
        builder.append(String.format("(r_object_id=%s AND r_modify_date!=%s AND %s='%s' AND %s=%d)",
                                     "st_object_id",
                                     "st_last_modified",
                                     "st_docset_id",
                                     String.valueOf(docsetName).replace("'", "''"),
                                     "st_mode",
                                     mode));

        builder.append(" UNION ");
        builder.append(" SELECT ").append(SELECTED_ATTRIBUTES).append(" FROM ");
        builder.append(types);
        builder.append(' ');
        builder.append(whereClause);
        builder.append(" AND ");
        // Second branch: documents with no status row at all for this docset and mode, meaning
        // they were never processed in it; the docset name is escaped the same way here.
        builder.append(String.format("r_object_id NOT IN (SELECT %s FROM %s WHERE %s='%s' AND %s=%d)",
                                     "st_object_id",
                                     DOCSTATUS_TABLE,
                                     "st_docset_id",
                                     String.valueOf(docsetName).replace("'", "''"),
                                     "st_mode",
                                     mode));
        return builder.toString();
    }

    /**
     * Plain form: the select list is placed directly before the base query, so the base query is
     * expected to supply the FROM and WHERE parts, for example FROM dm_document WHERE a=1.
     */
    private String buildDefaultDfcQuery(String query)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(SELECTED_ATTRIBUTES).append(' ');
        builder.append(query);
        return builder.toString();
    }

    /**
     * Searches case-insensitively for the first from and where; FROM dm_document WHERE a=1 has
     * them at 0 and 17, giving substring 4 to 16, which is " dm_document"; with no where it is
     * everything after from, and with no from it is null.
     */
    static private String extractTypes(String query)
    {
        // Return everything between from and where.
        String lower = query.toLowerCase(Locale.ENGLISH);
        int from = lower.indexOf("from");
        int where = lower.indexOf("where");
        if (from == -1)
            return null;
        if (where == -1)
            return query.substring(from + 4);
        else
            return query.substring(from + 4, where - 1);
    }

    /**
     * FROM dm_document WHERE a=1 gives WHERE a=1 AND a_is_hidden=FALSE, while FROM dm_document
     * gives WHERE a_is_hidden=FALSE, because no AND is needed after the bare WHERE.
     */
    static private String extractWhereClause(String query)
    {
        // Return everything after the where clause, and add 'a_is_hidden=FALSE'
        // if a_is_hidden attribute is not present in the query.
        String lower = query.toLowerCase(Locale.ENGLISH);
        int where = lower.indexOf("where");
        StringBuilder builder = new StringBuilder();
        if (where == -1)
            builder.append("WHERE ");
        else
            builder.append(query.substring(where));
        if (!lower.contains("a_is_hidden")) {
            if (where != -1)
                builder.append(" AND ");
            builder.append("a_is_hidden=FALSE");
        }
        return builder.toString();
    }

    /**
     * Looks up the named taxonomy's content id through the configuration file factory and wraps it
     * with the execution mode; returns null when no such taxonomy is found.
     */
    public TaxonomyHandle getTefTaxonomy(ContentSession session, String taxonomyName,
            ExecutionMode executionMode) throws ContentException {
        DfcDocsetConfigurationFileFactory dfcDocsetConfigurationFileFactory =
            new DfcDocsetConfigurationFileFactory(m_dfcContentFactory.getConfigurationMgr());
        ContentId taxoId =
            dfcDocsetConfigurationFileFactory.getTaxonomyId(taxonomyName, session);
        if (taxoId == null) {
            return null;
        }
        return new DfcTefTaxonomyHandle(taxoId, executionMode);
    }

    /**
     * get Metadata extraction configuration
     */
    public InputStream getMetadataConfig(ContentSession session, String configName)
        throws ContentException {

        DfcDocsetConfigurationFileFactory dfcDocsetConfigurationFileFactory =
            new DfcDocsetConfigurationFileFactory(m_dfcContentFactory.getConfigurationMgr());
        return dfcDocsetConfigurationFileFactory.getMetadataExtractionConfig(configName, session);
    }

    /**
     * Turns each row of the docset query into a DfcDocHandle carrying the docset name,
     * configuration and language given at construction plus the row's object id and modify time;
     * as an inner class it uses the enclosing object's content factory to build content ids.
     */
    class DatedDocHandleFactory
        implements ContentIteratorObjectFactory<DocHandle>
    {

        private final String              m_docsetName;

        private final DocsetConfiguration m_docsetConfiguration;

        private final Language            m_language;

        DatedDocHandleFactory(String docsetName,
                DocsetConfiguration docsetConfiguration, Language language) {
            m_docsetName = docsetName;
            m_docsetConfiguration = docsetConfiguration;
            m_language = language;
        }

        /**
         * Reads the two selected columns by name; r_modify_date is parsed into a DfTime and kept
         * as epoch milliseconds through getDate().getTime().
         */
        public DfcDocHandle createIteratedObject(Map<String, String> attributes)
        {
            String objectId = attributes.get("r_object_id");
            DfcContentId contentObjectId = m_dfcContentFactory.createContentId(objectId);
            String modifyDate = attributes.get("r_modify_date");
            IDfTime lastModified = new DfTime(modifyDate);
            long lastModifiedTime = lastModified.getDate().getTime();
            return new DfcDocHandle(contentObjectId, m_docsetName, m_docsetConfiguration, m_language,
                    lastModifiedTime);
        }

        /**
         * Must list the same columns as SELECTED_ATTRIBUTES, since createIteratedObject reads
         * exactly these from each row.
         */
        public Collection<String> getRequiredAttributes()
        {
            return Arrays.asList("r_object_id", "r_modify_date");
        }

    }

}
