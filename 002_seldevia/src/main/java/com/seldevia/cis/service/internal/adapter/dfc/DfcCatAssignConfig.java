/*
 * Reads the two category assignment switches from the first row of the dm_ci_config repository
 * object once, when constructed, and keeps them as final flags. Its two accessors then answer per
 * execution mode: TEST mode gets false from both, and every other mode gets the stored values.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.common.DfException;

class DfcCatAssignConfig
{
    DfcCatAssignConfig(DfcContentSession session)
        throws ContentException
    {
        try
        {
            IDfQuery query = new DfQuery("select assign_as_attribute,assign_as_link from dm_ci_config");
            // The collection must be closed whatever happens, so it is closed in the finally block
            // below, and that includes the no-row case that throws.
            IDfCollection collection = query.execute(session.getIDfSession(), 3);
            try
            {
                // Only the first row is read. If there is no row, construction fails, because the
                // docbase is not set up for this service.
                if (collection.next())
                {
                    // Integer columns become flags, with any nonzero value counting as true.
                    m_prodAssignAsAttribute = (collection.getInt("assign_as_attribute")) != 0;
                    m_prodAssignAsLink = (collection.getInt("assign_as_link")) != 0;
                }
                else
                {
                    throw new ContentException("Invalid docbase configuration for CIS (no dm_ci_config entry found)");
                }
            } finally
            {
                collection.close();
            }
        } catch(DfException e) {
                // Query failures reach callers as ContentException, like the missing-row case.
                throw new ContentException(e);
        }
    }
    
    public boolean isAssignAsAttribute(ExecutionMode mode)
    {
        // The ternary means TEST mode reports false, whatever the repository setting.
        return (mode != ExecutionMode.TEST) ?  m_prodAssignAsAttribute : false;
    }
    
    public boolean isAssignAsLink(ExecutionMode mode)
    {
        return (mode != ExecutionMode.TEST) ?  m_prodAssignAsLink : false;
    }

    // private member variables ----------------------------------------------
    
    private final boolean m_prodAssignAsAttribute;
    private final boolean m_prodAssignAsLink;
}
