package com.seldevia.cis.service.internal.docstatus;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/** In-memory keeper of document statuses, one per execution mode.
 */
public class MemoryStatusKeeper implements Serializable
{
    private static final long serialVersionUID = 5689707869594127676L;

    /** Data structure: dict(mode,InternalKeeper)
     */
    protected final EnumMap<ExecutionMode, InternalStatusKeeper> m_msk;

    public MemoryStatusKeeper()
    {
        this.m_msk = new EnumMap<ExecutionMode, InternalStatusKeeper>(ExecutionMode.class);
        this.init();
    }
    
    public Map<String,Set<String>> getProductionDocsets()
    {
    	// Returns the live internal map, not a copy. Caller changes alter the keeper and bypass
    	// the mirrored m_docsetsOfDoc.
    	return this.m_msk.get(ExecutionMode.PRODUCTION).m_docsInDocset;
    }
    
    public Map<String,Set<String>> getTestDocsets()
    {
    	return this.m_msk.get(ExecutionMode.TEST).m_docsInDocset;
    }
    
    /**
     * After this runs, m_msk holds keepers for TEST and PRODUCTION only. Any other mode makes the
     * delegating methods throw NullPointerException.
     */
    private void init()
    {
        // Replaces any existing keepers, which is how setStaleAll resets state.
        this.m_msk.put(ExecutionMode.TEST, new InternalStatusKeeper(ExecutionMode.TEST.toString()));
        this.m_msk.put(ExecutionMode.PRODUCTION, new InternalStatusKeeper(ExecutionMode.PRODUCTION.toString()));
    }
	
    /* **********************************************
     * Methods inherited from StatusKeeper
     **********************************************/
    
	/** Marks the docset as up to date for the document.
	 * 
	 * @param docId the document handled 
	 * @param docsetId the docset handled
	 * @param lastModified - time when profiling was made
	 * @param mode execution mode
	 */
	public void setUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode) throws ContentException
	{
		// lastModified is not used here; status is plain membership per mode.
		this.m_msk.get(mode).setUpToDate(docId, docsetId);
	}
	
	/**
     * Finds if this document taken from docsetId is up-to-date
     *      
     * @param docId the document to check 
     * @param docsetId the docset to check 
     */
    public boolean isUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode) throws ContentException 
    {
        // lastModified is ignored here as well.
        return this.m_msk.get(mode).isUpToDate(docId, docsetId);
    }
	   
	/** Removes the document and docsets corresponding to it.
	 * 
	 * @param docId the document to set stale. 
	 * @param mode 
	 */
	public void setStaleDocument(String docId, ExecutionMode mode) throws ContentException
	{
	    this.m_msk.get(mode).setStaleDocument(docId);
	}
	
	/** Remove everything corresponding to the docset.
	 * 
	 * @param docsetId the docset for which everything is to be removed.
	 * @param mode 
	 */
    public void setStaleDocset(String docsetId, ExecutionMode mode) throws ContentException
    {
        this.m_msk.get(mode).setStaleDocset(docsetId);
    }
	   

    /** Removes everything.
     * 
     * @param taxocatId the taxocat, currently ignored
     * @param mode 
     * @throws ContentException 
     */
	public void setStaleTaxocat(String taxocatId, boolean recursive, ExecutionMode mode) throws ContentException
	{
	    this.m_msk.get(mode).setStaleTaxocat(taxocatId, recursive);
	}

    
	/**
	 * Initialization for persistence-less implementation
	 */
    public void setStaleAll() throws ContentException {
        // Installs new keepers rather than clearing the old ones, so maps obtained earlier from
        // getProductionDocsets or getTestDocsets keep the old contents.
        this.init();        
    }
	
    /* **********************************************
     * Methods inherited from Object
     **********************************************/
	
	public String toString()
	{
		// TEST comes first, then PRODUCTION.
		return this.m_msk.get(ExecutionMode.TEST).toString() + " " +  this.m_msk.get(ExecutionMode.PRODUCTION).toString();
	}
		
}
