package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Scheduling properties of a file system docset, read from its properties file. The execution
 * state is kept in memory only.
 */
class FsSchedulingProperties implements SchedulingProperties {

    private final FsContentId m_docSetId;
    private final File m_dataSyncDir;
    private final ExecutionMode m_executionMode;
    private final boolean m_schedulable;
    private final long m_runIntervalMillis;
    private final String m_runOwner;
    private final String m_taxonomyIds;

    private Date m_lastStartDate;

    /**
     * @param docSetId id of the docset
     * @param props the docset properties (see FsDocSetExecution)
     * @param dataSyncDir directory against which relative taxonomy file names are resolved
     */
    FsSchedulingProperties(FsContentId docSetId, Properties props, File dataSyncDir) {
        m_docSetId = docSetId;
        m_dataSyncDir = dataSyncDir;
        m_executionMode = ExecutionMode.parseExecutionMode(props.getProperty(FsDocSetExecution.PROP_EXECUTION_MODE));
        m_schedulable = Boolean.parseBoolean(props.getProperty(FsDocSetExecution.PROP_IS_SCHEDULABLE));
        m_runIntervalMillis = Long.parseLong(props.getProperty(FsDocSetExecution.PROP_RUN_INTERVAL_MILLIS, "0"));
        m_runOwner = props.getProperty(FsDocSetExecution.PROP_RUN_OWNER);
        m_taxonomyIds = props.getProperty(FsDocSetExecution.PROP_TAXONOMY_IDS, "");
    }

    public ExecutionMode getExecutionMode() {
        return m_executionMode;
    }

    public long getRunIntervalMillis() {
        return m_runIntervalMillis;
    }

    /**
     * A docset that never ran is due at once; otherwise the next run is one interval after the
     * last start.
     */
    public synchronized long getMillisBeforeNextRun() {
        if (m_lastStartDate == null) {
            return 0;
        }
        return Math.max(0, m_lastStartDate.getTime() + m_runIntervalMillis - System.currentTimeMillis());
    }

    public boolean isSchedulable() {
        return m_schedulable;
    }

    public synchronized void setExecutionStarting(Date now, ContentSession session, int executionId) {
        m_lastStartDate = now;
    }

    public void setExecutionTerminatedInternalState(Date now, int executionId, boolean success,
                                                    int documentCount, boolean bulk) {
    }

    public void setExecutionTerminatedExternalState(ContentSession session, int executionId) {
    }

    public String getRunOwner() {
        return m_runOwner;
    }

    public FsContentId getId() {
        return m_docSetId;
    }

    /**
     * One taxonomy handle per comma-separated entry of the taxonomyIds property. An entry is a
     * TEF file path, absolute or relative to the data sync directory.
     */
    TaxonomySelection getTaxonomySelection() throws ContentException {
        TaxonomySelection selection = new TaxonomySelection();
        StringTokenizer tokenizer = new StringTokenizer(m_taxonomyIds, ",");
        while (tokenizer.hasMoreTokens()) {
            File taxonomyFile = new File(tokenizer.nextToken().trim());
            if (!taxonomyFile.isAbsolute()) {
                taxonomyFile = new File(m_dataSyncDir, taxonomyFile.getPath());
            }
            selection.addTaxonomy(new FsTaxonomyHandle(taxonomyFile, m_executionMode));
        }
        return selection;
    }
}
