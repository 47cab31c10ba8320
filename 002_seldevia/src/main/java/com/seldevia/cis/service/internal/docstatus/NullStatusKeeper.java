/*
 * Implements StatusKeeper without keeping any state: the setters do nothing, isUpToDate always
 * returns false, and setStaleDocset returns an empty set.
 */
package com.seldevia.cis.service.internal.docstatus;

import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.util.Collections;
import java.util.Set;

/** 
 * Null implementation of StatusKeeper, i.e. that does nothing
 */
public class NullStatusKeeper implements StatusKeeper
{
    public void setUpToDate(String docId, String docsetId, long lastModified, long previousLastModified, ExecutionMode mode)
    {
    }
    
    public boolean isUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode)
    {
        // Every document is therefore reported as not up to date.
        return false;
    }

    public void setStaleDocument(String docId, ExecutionMode mode)
    {
    }

    public Set<String> setStaleDocset(String docsetId, ExecutionMode mode)
    {
        // The returned set is immutable, so callers cannot add to it.
        return Collections.emptySet();
    }

    public void setStaleTaxocat(String taxocatId, boolean recursive, ExecutionMode mode)
    {
    }

    public void setStaleAll()
    {
    }

}
