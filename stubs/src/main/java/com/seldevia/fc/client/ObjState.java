/*
 * Stand-in for the content repository's client library: the attribute values of one object as a
 * session holds them.
 */
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values of an object: single values by attribute name, repeating values as lists, in the held
 * forms of com.seldevia.fc.common.DfValue. The object and the instances of its aspects share it.
 */
final class ObjState
{
    final DfSession m_session;
    final TypeDef m_type;
    final String m_id;
    final Map<String, Object> m_single = new HashMap<String, Object>();
    final Map<String, List<Object>> m_repeating = new HashMap<String, List<Object>>();
    final Set<String> m_dirty = new HashSet<String>();
    boolean m_new;
    int m_vstamp;
    /** content to store at the next save, or null */
    byte[] m_content;

    ObjState(DfSession session, TypeDef type, String id, boolean isNew)
    {
        m_session = session;
        m_type = type;
        m_id = id;
        m_new = isNew;
        for (AttrDef a : type.m_all)
        {
            if (a.m_repeating)
            {
                m_repeating.put(a.m_name, new ArrayList<Object>());
            }
            else
            {
                m_single.put(a.m_name, com.seldevia.fc.common.DfValue.defaultValue(a.m_type));
            }
        }
        m_single.put("r_object_id", new com.seldevia.fc.common.DfId(id));
        m_single.put("r_object_type", type.m_name);
    }

    boolean isDirty()
    {
        return m_new || !m_dirty.isEmpty() || m_content != null;
    }
}
