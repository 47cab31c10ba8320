package com.seldevia.cis.service.internal.docstatus;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.util.Set;

/** 
 * Interface that keeps track of the document annotations.
 * 
 * The class tracks:
 * - dictionaries (dicts): (key, set of object ids)
 */
public interface StatusKeeper
{
    /** Sets whether the given docset is up to date for the given document.
     *
     * @param docId the document handled 
     * @param docsetId the docset handled 
     * @param lastModified - time when profiling was made
     * @param previousLastModified - time when document was last profiled
     * @param mode 
     * 
     * @throws ContentException if a serialization problem occurs.
     */
    void setUpToDate(String docId, String docsetId, long lastModified, long previousLastModified, ExecutionMode mode) throws ContentException;
    
    /** Finds whether this document taken from docsetId is up-to-date
     * 
     * @param docId the document to check 
     * @param docsetId the docset to check 
     * @param lastModified - time when profiling was made
     * @param mode 
     * 
     * @throws ContentException if a serialization problem occurs. 
     */
    boolean isUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode) throws ContentException;

    /** Sets this document to Stale, i.e. whether docsets are not supposed to be up to date any longer,
     *  regardless of the docset they belong to.
     *      
     * @param docId the document to set stale 
     * @param mode 
     *  
     * @throws ContentException if a serialization problem occurs.
     */
    void setStaleDocument(String docId, ExecutionMode mode) throws ContentException;

    
    /** Sets the docset stale. Removes the docset from all the documents, and all the documents from the docset.
     * 
     * @param docsetId the docset to set stale. 
     * @param mode 
     * 
     * @return a set of document ids. 
     * @throws ContentException if a serialization problem occurs. 
     */
    Set<String> setStaleDocset(String docsetId, ExecutionMode mode) throws ContentException;
    
    /** Sets the taxocat stale. Removes all the docsets if recursive is true.
     * 
     * @param taxocatId the taxocat to set stale. 
     * @param recursive whether to remove docsets as well  
     * @param mode 
     * @throws ContentException if a serialization problem occurs. 
     */
    void setStaleTaxocat(String taxocatId, boolean recursive, ExecutionMode mode) throws ContentException;

    /** Resets structure.
     * @throws ContentException if a serialization problem occurs. 
     */
    void setStaleAll() throws ContentException;
}
