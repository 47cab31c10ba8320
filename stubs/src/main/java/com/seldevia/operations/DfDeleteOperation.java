/*
 * Stand-in for the content repository's client library: deletes objects.
 */
package com.seldevia.operations;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;

/**
 * Deletes objects one by one and collects the errors.
 */
public class DfDeleteOperation implements IDfDeleteOperation
{
    private final List<IDfPersistentObject> m_objects = new ArrayList<IDfPersistentObject>();
    private final List<IDfOperationError> m_errors = new ArrayList<IDfOperationError>();

    public Object add(IDfPersistentObject object) throws DfException
    {
        m_objects.add(object);
        return new IDfDeleteNode()
        {
        };
    }

    public boolean execute() throws DfException
    {
        m_errors.clear();
        for (IDfPersistentObject object : m_objects)
        {
            try
            {
                object.destroy();
            }
            catch (final DfException e)
            {
                final String message = "Cannot delete " + object + ": " + e.getMessage();
                m_errors.add(new IDfOperationError()
                {
                    public String getMessage()
                    {
                        return message;
                    }
                });
            }
        }
        m_objects.clear();
        return m_errors.isEmpty();
    }

    public IDfList getErrors() throws DfException
    {
        return new DfList(m_errors);
    }
}
