package com.seldevia.cis.service.internal.docstatus;

import com.seldevia.cis.service.internal.content.ContentException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps track of which documents are up to date in which docsets.
 */
class InternalStatusKeeper implements Serializable
{
	/**
	 * Invariant: the two maps mirror each other. A docId is in m_docsInDocset[docset] exactly when
	 * that docset is in m_docsetsOfDoc[docId], and every mutator updates both.
	 */
	private static final long serialVersionUID = 7005000586721050539L;

	/** Name of this keeper */
	protected final String m_name;
	
	/** Data structure: dict( docid ; set_of_docset_ids) */
    protected final Map<String, Set<String>> m_docsetsOfDoc;

    /** Data structure: dict( docset ; set_of_doc_ids) */
    protected final Map<String, Set<String>> m_docsInDocset;
    
    /** Can't be instantiated from outside package. */
    InternalStatusKeeper(String name)
    {
        this.m_name = name;
        
        this.m_docsetsOfDoc = new HashMap<String, Set<String>>();
        this.m_docsInDocset = new HashMap<String, Set<String>>();
    }
    
    /** Sets whether the given docset is up to date for the given document.
     *
     * @throws ContentException 
     */
    public synchronized void setUpToDate(String docId, String docsetId) throws ContentException
    {
        // Sets are created on first use. Marking a pair that is already recorded changes nothing.
        Set<String> docsets = this.m_docsetsOfDoc.get(docId);
        if (docsets == null)
        {
            docsets = new HashSet<String>();
            this.m_docsetsOfDoc.put(docId, docsets);
        }
        docsets.add(docsetId);

        Set<String> docs = this.m_docsInDocset.get(docsetId);
        if (docs == null)
        {
            docs = new HashSet<String>();
            this.m_docsInDocset.put(docsetId, docs);
        }
        docs.add(docId);

    }
    
     
    /**
     * Finds if this document taken from docsetId is up-to-date
     *      
     * @param docId the document to check 
     * @param docsetId the docset to check 
     */
    public synchronized boolean isUpToDate(String docId, String docsetId) throws ContentException 
    {
        // ensure double entry system 
        Set<String> docs = this.m_docsInDocset.get(docsetId);
        boolean check1 = (docs != null) ? docs.contains(docId) : false;

        Set<String> docsets = this.m_docsetsOfDoc.get(docId);
        boolean check2 = (docsets != null) ? docsets.contains(docsetId) : false;

        // This check runs only with assertions enabled. Otherwise the result comes from
        // m_docsInDocset alone.
        assert (check1 == check2) : "Unconsistent data structures for docId " + docId + 
                                    ", docsetId " + docsetId + ": " + this.toString();

        return check1;
    }

	/** Removes the document and docsets corresponding to it.
	 * 
	 * @param docId the document to set stale. 
     * @throws ContentException 
	 */
	public synchronized void setStaleDocument(String docId) throws ContentException
	{
        // remove the document from the docsets
        Set<String> docsets = this.m_docsetsOfDoc.remove(docId);
        // An unknown docId is a no-op.
        if (docsets != null)
        {
            for (String docset : docsets)
            {
                // This relies on the mirror invariant; a missing docset entry would throw
                // NullPointerException. Emptied sets stay in the map as keys.
                this.m_docsInDocset.get(docset).remove(docId);
            }
        }
	}


	/** Remove everything corresponding to the docset.
	 * 
	 * @param docsetId the docset for which everything is to be removed.
     * @throws ContentException 
	 */
	public synchronized void setStaleDocset(String docsetId) throws ContentException
	{
		// remove the docset from the documents
        Set<String> docs = this.m_docsInDocset.remove(docsetId);
        if (docs != null)
        {
            for (String doc : docs)
            {
                // This relies on the mirror invariant in the same way; emptied document sets stay
                // as keys.
                this.m_docsetsOfDoc.get(doc).remove(docsetId);
            }
        }
	}


    /** Removes everything.
     * 
     * @param taxocatId the taxocat, currently ignored
     * @param recursive currently ignored
     * @throws ContentException 
     */
	public synchronized void setStaleTaxocat(String taxocatId, boolean recursive) throws ContentException
	{
	    // taxocatId and recursive are ignored. Clearing both maps keeps the invariant.
	    this.m_docsetsOfDoc.clear();
	    this.m_docsInDocset.clear();
	}
	
    /* **********************************************
     * Methods inherited from Object
     **********************************************/
	
	public synchronized String toString()
	{
		StringBuilder res = new StringBuilder();
		
		// Example: "{TEST [docset ds1: d1 d2]}". Order follows HashMap iteration and is not
		// stable.
		res.append("{").append(this.m_name);
		for (String docset : this.m_docsInDocset.keySet())
		{
			res.append(" [docset ").append(docset).append(":");
			for (String doc : this.m_docsInDocset.get(docset))
			{
				res.append(" ").append(doc);
			}
			res.append("]");
		}
		res.append("}");
		
		return res.toString();
	}
		

}
