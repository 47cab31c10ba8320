package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.yvv.analysis.DocRepositoryAttributeReader;
import com.seldevia.cis.yvv.analysis.DocRepositoryException;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * Class to read repository attributes from DFC.
 */
class DfcRepositoryAttributeReader implements DocRepositoryAttributeReader {
    
    /** related SysObject */
    private final IDfSysObject m_object;
    
    /**
     * Creates a reader for the repository attributes of the given object
     * @param object DFC SysObject object
     */
    DfcRepositoryAttributeReader(IDfSysObject object) {
        m_object = object;
    }
    

    /**
     * Returns an array of strings for the given attribute, or null if the object has no such attribute.
     * @throws DocRepositoryException DocRepositoryException
     * @see com.seldevia.cis.yvv.analysis.DocRepositoryAttributeReader#readAttribute(java.lang.String)
     */
    @Override
    public String[] readAttribute(String name) throws DocRepositoryException {
        // Returns null when the attribute does not exist, but an empty array when it exists with
        // no values. Otherwise there is one string per value, in index order.
        String[] rVal;

        try {
            if(m_object.hasAttr(name)) {
                int valueCount = m_object.getValueCount(name);
                rVal = new String[valueCount];
            
                for(int i=0; i<valueCount; i++) {
                    rVal[i] = m_object.getRepeatingString(name, i);
                }
            }
            else {
                rVal = null;
            }
        }
        catch(DfException dfe) {
            // Repository errors are rethrown as DocRepositoryException carrying the DfException as
            // cause.
            throw new DocRepositoryException(dfe);
        }
        
        return rVal;
    }
    
}
