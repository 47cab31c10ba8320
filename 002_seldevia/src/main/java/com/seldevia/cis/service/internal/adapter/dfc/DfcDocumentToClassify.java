package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

/**
 * Wrapper over document info including execution mode (active/test).
 */
class DfcDocumentToClassify extends DfcDocumentToAssign {

    /** The run_id dm_docset_run, associated with the doc */
    private final IDfId m_runId;

    /** The run_owner dm_docset_run, associated with the doc */
    private final String m_runOwner; 

    /** "active" or "test" */
    private final String    m_assignType; 


	/**
	 * @param docHandle document
	 * @throws ContentException, internal error related to session, or DFC related error
	 */
    DfcDocumentToClassify(DfcDocHandle docHandle, SchedulingProperties schedProp) throws ContentException {
        super(docHandle);

        if (schedProp != null) {
            // Only DfcDocsetSchedulingProperties supplies a real run id. Other implementations
            // still give the run owner and mode but leave the id null.
            m_runId = 	(schedProp instanceof DfcDocsetSchedulingProperties) ?
            					((DfcDocsetSchedulingProperties) schedProp).getId().getIDfId() 
            					: DfId.DF_NULLID;

            m_runOwner = schedProp.getRunOwner();
            // PRODUCTION maps to "active", the same value used when there are no scheduling
            // properties.
            m_assignType = (schedProp.getExecutionMode() == ExecutionMode.TEST) ? "test" : "active";
		} else {
            // no scheduling properties: no run, no run owner, active assignment
            m_runId = DfId.DF_NULLID;
			m_runOwner = null;
			m_assignType = "active";
		}

    }


    /**
     * @return docset dm_docset_run id
     */
    public IDfId getRunId() {
        return m_runId;
    }

    
    /**
     * @return run_owner in dm_docset_run
     */
    public String getRunOwner() {
        return m_runOwner;
    }


    /**
     * @return either "test" or "active"
     */
    public String getAssignType(){
        return m_assignType;
    }

}
