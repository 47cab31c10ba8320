package com.seldevia.cis.service.internal.docstatus;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Timer;

/**
 * An extension of MemoryStatusKeeper that persists its data to a file.
 */
public class FileStatusKeeper extends MemoryStatusKeeper implements Serializable
{
    /**
     * Changing this value makes previously saved status files unreadable when they are
     * deserialized.
     */
    private static final long serialVersionUID = -2894904742918235906L;

    
    /** Number of milliseconds after which the file should be updated. */
    public static final long UPTODATE_UPDATE_DELAY = 5000;

    /** Persist to document_processing_status.serialized */
    public static final String PERSIST_FILE = "document_processing_status.serialized";

    /** Directory in which file is are to be persisted */
    private String m_persistDir = null;

    /** Persistency timer, currently unset. */
    private static final Timer s_timer = null;

    /** Whether content changed since the last save */
    private boolean m_changedContent = false;
    
    /** Can't be instantiated from outside class. */
    protected FileStatusKeeper() {
    }
	
    /* **********************************************
     * Methods inherited from StatusKeeper
     **********************************************/
    
    /** Saves the status maps to file.
     *
     * @throws ContentException if a IOException occurs during serialization. 
     */
    public synchronized void save() throws ContentException
    {
        // If m_persistDir is null, the file is resolved against the current working directory.
        File f = new File(this.m_persistDir, PERSIST_FILE);
        
        FileOutputStream fileStream = null;
        try
        {
            fileStream = new FileOutputStream(f);
            ObjectOutputStream outStream =
                new ObjectOutputStream(fileStream);
            
            // Writes the whole keeper, including the inherited maps for both modes. Each save
            // replaces the previous file contents.
            outStream.writeObject(this);
            
            outStream.close();
        } catch (IOException ioe)
        {
            throw new ContentException("Can't save document statuses to " +
                                       f.getAbsolutePath(), ioe);
        } finally {
            // Cleared whether or not the write succeeded.
            this.m_changedContent = false;
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException closeEx) {
                    // Nothing more can be done here.
                }
            }
        }
    }
    
    
    /** Sets this document to Stale, i.e. whether docsets are not supposed to be up to date any longer,
     *  regardless of the docset they belong to.
     *      
     * @param docId the document to set stale 
     *  
     * @throws ContentException if the data structure couldn't be saved to disk. 
     */
	public synchronized void setStaleDocument(String docId, ExecutionMode mode) throws ContentException
	{
        super.setStaleDocument(docId, mode);
        // Stale changes are written to disk right away, unlike setUpToDate.
        this.save();
	}

	
	/** Removes a docset from the structure and persists it to a file.
         *
         * @throws ContentException if a IOException occurs during serialization. 
         */
        public synchronized void setStaleDocset(String docsetId, ExecutionMode mode) throws ContentException
        {
            super.setStaleDocset(docsetId, mode);
            this.save();
        }

	   
    /** Removes all documents and docsets.
     * 
     * @throws ContentException if a IOException occurs during serialization. 
     */
    public synchronized void setStaleTaxocat(String taxocatId, boolean recursive, ExecutionMode mode) throws ContentException
    {
        super.setStaleTaxocat(taxocatId, recursive, mode);
        this.save();
    }

    /**
     * Resets the collections and saves them
     */
        public void setStaleAll() throws ContentException {
        // Replaces both per-mode keepers with empty ones, then writes the empty state.
        super.setStaleAll();
        this.save();
        
    }
    

    /* **********************************************
     * Methods overridden from MemoryStatusKeepter
     **********************************************/
	
	/** Marks the docset as up to date for the document.
	 * 
	 * @param docId the document handled 
	 * @param docsetId the docset handled
	 * @param mode execution mode
	 */
	public synchronized void setUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode) throws ContentException
	{
		super.setUpToDate(docId, docsetId, lastModified, mode);
		// Because scheduleSave does nothing, up-to-date marks reach the file only when a later
		// stale call or setStaleAll saves.
		this.scheduleSave();
	}
	
	/** Deferred saving; currently does nothing. */
	private void scheduleSave()
	{
	}
		
}
