package com.seldevia.cis.yvv.internal.entity.luxid;

import com.temis.uima.Information;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.jcas.JCas;

/**
 * Manager dedicated to the unique numerical task id used to parameterize the
 * whole Luxid pipeline.
 */

class TaskIdManager {
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Static constants /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** The singleton instance. */
    private static final TaskIdManager SINGLETON = new TaskIdManager();
    
    /** The information index interface name of the task id. */
    private static final String TEMIS_INFORMATION_INDEX = 
        "com.temis.uima.InformationIndex";
    
    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Instance variables /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** The map of registered tasks. */
    private final Map<Integer, EntityDetectionTask> m_tasksPerId;
    /** The next identifier to use. */
    private int m_nextUniqueId;
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Public Services //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Access to the singleton instance.
     * 
     * @return the singleton instance
     */
    static TaskIdManager access() {
        // One shared registry, so ids written to a CAS by any reader resolve against the same map.
        return SINGLETON;
    }
    
    
    /**
     * Associates the given task with a new number identifier.
     * 
     * @param task the entity detection task to register
     * @return the new task identifier
     */
    synchronized int registerTask(EntityDetectionTask task) {
        // Ids start at 0 and increase by one. Past Integer.MAX_VALUE the counter wraps to negative
        // values.
        int id = m_nextUniqueId++;
        m_tasksPerId.put(id, task);
        return id;
    }
    
    
    /**
     * Unregisters the given task wherever it is.
     * 
     * @param task the entity detection task to unregister
     */
    
    synchronized void unregisterTask(EntityDetectionTask task) {
        // Relies on task.getId() returning the id it was registered under. An unknown id leaves
        // the map unchanged.
        m_tasksPerId.remove(task.getId());
    }
    
    
    /**
     * Returns the task associated with the given CAS.
     * 
     * @param cas the CAS with the task identifier
     * @return the corresponding entity detection task 
     * @throws CASException if a CAS error occured
     * @throws LuxidException if the CAS does not contain the task identifier
     */
    synchronized EntityDetectionTask getTask(CAS cas) 
                                throws CASException, LuxidException {
        // Returns null when the CAS id is valid but no task is registered under it.
        return m_tasksPerId.get(parseTaskIdFromCAS(cas));
    }
    
    
    /**
     * Returns all the registered tasks.
     * 
     * @return all the registered tasks
     */
    synchronized Collection<EntityDetectionTask> getAllRegisteredTasks() {
        // Read-only, but backed by the live map, so later registrations and removals show through.
        return Collections.unmodifiableCollection(m_tasksPerId.values());
    }

    
    /**
     * 
     * Writes the unique identifier of the given task in the CAS.
     * 
     * @param task the entity detection task to start
     * @param cas the CAS where to write the task identifier 
     * @throws CASException if a CAS error occured
     */
    static void setTaskIdInCAS(EntityDetectionTask task, CAS cas) 
                            throws CASException {
        // Load the CAS
        Information info = new Information(cas.getJCas());
        
        // Store the task id
        info.setIdentifier(Integer.toString(task.getId()));
        
        // Without indexing, parseTaskIdFromCAS cannot find the Information annotation through the
        // index.
        info.addToIndexes();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////// Constructor and Initialization Services /////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Default constructor.
     */
    private TaskIdManager() {
        m_tasksPerId = new HashMap<Integer, EntityDetectionTask>();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Internal Services ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Parses the CAS and retrieves the task id.
     * 
     * @param cas the CAS where to read the task identifier 
     * @throws CASException if a CAS error occured
     * @throws LuxidException if the CAS does not contain the task identifier
     */
    @SuppressWarnings("unchecked")
    private static int parseTaskIdFromCAS(CAS cas) 
                                throws CASException, LuxidException {
        // Load the CAS
        JCas jcas = cas.getJCas();
        
        // Read the information index 
        FSIndex infoIdx = jcas.getJFSIndexRepository().getIndex(
            TEMIS_INFORMATION_INDEX);
        // A missing index and an empty index raise the same error.
        if (infoIdx == null) {
            throw new LuxidException(
                "Cannot retrieve the information index from the CAS");
        }
        Iterator infoIt = infoIdx.iterator();
        if (!infoIt.hasNext()) {
            throw new LuxidException(
                "Cannot retrieve the information index from the CAS");
        }
        
        // Retrieve the task id
        final Information info = (Information)infoIt.next();
        // Only the first Information in the index is read; any others are ignored.
        String taskIdValue = info.getIdentifier();
        
        // Parse and return the task identifier.
        try {
            // The id was written with Integer.toString. A null or non-numeric identifier becomes a
            // LuxidException here.
            return Integer.parseInt(taskIdValue);
        } catch (NumberFormatException e) {
            throw new LuxidException("Invalid task id=" + taskIdValue);
        }
    }
}
