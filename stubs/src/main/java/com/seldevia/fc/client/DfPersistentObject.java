/*
 * Stand-in for the content repository's client library: an object of a docbase.
 */
package com.seldevia.fc.client;

import java.util.List;

import com.seldevia.fc.client.impl.typeddata.ValueLengthException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfValue;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;

/**
 * An object of a docbase. The session makes the instance (of the class registered for the type, a
 * subclass), gives it its values, then calls init(). The values live in an ObjState that the
 * instances of the object's aspects share.
 */
public class DfPersistentObject implements IDfPersistentObject
{
    ObjState m_state;

    public DfPersistentObject()
    {
    }

    final void attach(ObjState state)
    {
        m_state = state;
    }

    /**
     * Called once the object has its values (new or read from the docbase).
     */
    protected void init() throws DfException
    {
    }

    final ObjState st() throws DfException
    {
        if (m_state == null)
        {
            throw new DfException("The object is not attached to a session");
        }
        return m_state;
    }

    final AttrDef attr(String name) throws DfException
    {
        AttrDef a = st().m_type.find(name);
        if (a == null)
        {
            throw DfException.withId("DM_API_E_BADATTRNAME", "Bad attribute name '" + name + "' for the type "
                + st().m_type.m_name);
        }
        return a;
    }

    private Object get(String name, int index) throws DfException
    {
        AttrDef a = attr(name);
        if (!a.m_repeating)
        {
            if (index != 0)
            {
                throw DfException.withId("DM_API_E_BADINDEX", "Index " + index + " of the single-valued attribute " + name);
            }
            return st().m_single.get(a.m_name);
        }
        List<Object> values = st().m_repeating.get(a.m_name);
        if (index < 0 || index >= values.size())
        {
            if (index == 0)
            {
                return DfValue.defaultValue(a.m_type);
            }
            throw DfException.withId("DM_API_E_BADINDEX", "Index " + index + " of " + name + " (" + values.size()
                + " values)");
        }
        return values.get(index);
    }

    private Object convert(AttrDef a, Object value) throws DfException
    {
        if (a.m_type == IDfAttr.DM_STRING && value instanceof String && a.m_length > 0
            && ((String) value).length() > a.m_length)
        {
            throw new ValueLengthException("DM_API_E_LENGTH: the value of " + a.m_name + " is longer than "
                + a.m_length + " characters");
        }
        try
        {
            return DfValue.convert(a.m_type, value);
        }
        catch (IllegalArgumentException e)
        {
            throw new DfAttributeValueException("DM_API_E_BADVALUE: '" + value + "' is no value of " + a.m_name);
        }
    }

    /**
     * Sets a value; index -1 appends, an index past the end pads with default values.
     */
    final void set(String name, int index, Object value, boolean insert) throws DfException
    {
        AttrDef a = attr(name);
        if (a.m_name.equals("r_object_id") || a.m_name.equals("r_object_type") || a.m_name.equals("i_vstamp"))
        {
            throw DfException.withId("DM_API_E_NO_MODIFY", "The attribute " + name + " can't be changed");
        }
        Object v = convert(a, value);
        if (!a.m_repeating)
        {
            if (index > 0)
            {
                throw DfException.withId("DM_API_E_BADINDEX", "Index " + index + " of the single-valued attribute " + name);
            }
            st().m_single.put(a.m_name, v);
        }
        else
        {
            List<Object> values = st().m_repeating.get(a.m_name);
            if (index < 0)
            {
                values.add(v);
            }
            else
            {
                while (values.size() < index)
                {
                    values.add(DfValue.defaultValue(a.m_type));
                }
                if (insert || index == values.size())
                {
                    values.add(index, v);
                }
                else
                {
                    values.set(index, v);
                }
            }
        }
        st().m_dirty.add(a.m_name);
    }

    private int find(String name, Object value) throws DfException
    {
        AttrDef a = attr(name);
        Object v = convert(a, value);
        if (!a.m_repeating)
        {
            return st().m_single.get(a.m_name).equals(v) ? 0 : -1;
        }
        List<Object> values = st().m_repeating.get(a.m_name);
        for (int i = 0; i < values.size(); i++)
        {
            if (new DfValue(a.m_type, values.get(i)).asString().equals(new DfValue(a.m_type, v).asString()))
            {
                return i;
            }
        }
        return -1;
    }

    // ---- identity

    public IDfId getObjectId() throws DfException
    {
        return new DfId(st().m_id);
    }

    public IDfType getType() throws DfException
    {
        return st().m_type;
    }

    public boolean isNew() throws DfException
    {
        return st().m_new;
    }

    public boolean isInstanceOf(String typeName) throws DfException
    {
        return st().m_type.isA(typeName);
    }

    public IDfSession getSession()
    {
        return m_state == null ? null : m_state.m_session;
    }

    public void save() throws DfException
    {
        st().m_session.store(st());
    }

    public void destroy() throws DfException
    {
        if (st().m_new)
        {
            throw DfException.withId("DM_API_E_EXIST", "The object " + st().m_id + " was never saved");
        }
        st().m_session.remove(java.util.Collections.singletonList(st().m_id));
    }

    /**
     * In this stub the typeName argument is ignored and the result is always true, even for a new
     * object, which is not read at all. In the client library the result tells whether the object
     * was actually read again from the server.
     */
    public boolean fetch(String typeName) throws DfException
    {
        if (!st().m_new)
        {
            st().m_session.load(st());
        }
        return true;
    }

    // ---- single values

    public String getString(String attrName) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, 0)).asString();
    }

    public int getInt(String attrName) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, 0)).asInteger();
    }

    public boolean getBoolean(String attrName) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, 0)).asBoolean();
    }

    public IDfId getId(String attrName) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, 0)).asId();
    }

    public IDfTime getTime(String attrName) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, 0)).asTime();
    }

    public void setString(String attrName, String value) throws DfException
    {
        set(attrName, 0, value == null ? "" : value, false);
    }

    public void setInt(String attrName, int value) throws DfException
    {
        set(attrName, 0, value, false);
    }

    public void setBoolean(String attrName, boolean value) throws DfException
    {
        set(attrName, 0, value, false);
    }

    public void setId(String attrName, IDfId value) throws DfException
    {
        set(attrName, 0, value == null ? DfId.DF_NULLID : value, false);
    }

    public void setTime(String attrName, IDfTime value) throws DfException
    {
        set(attrName, 0, value == null ? new com.seldevia.fc.common.DfTime((java.util.Date) null) : value, false);
    }

    // ---- repeating values

    public String getRepeatingString(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asString();
    }

    public int getRepeatingInt(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asInteger();
    }

    public boolean getRepeatingBoolean(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asBoolean();
    }

    public double getRepeatingDouble(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asDouble();
    }

    public IDfId getRepeatingId(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asId();
    }

    public IDfTime getRepeatingTime(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index)).asTime();
    }

    public IDfValue getRepeatingValue(String attrName, int index) throws DfException
    {
        return new DfValue(attr(attrName).m_type, get(attrName, index));
    }

    public void setRepeatingString(String attrName, int index, String value) throws DfException
    {
        set(attrName, index, value == null ? "" : value, false);
    }

    public void setRepeatingInt(String attrName, int index, int value) throws DfException
    {
        set(attrName, index, value, false);
    }

    public void setRepeatingBoolean(String attrName, int index, boolean value) throws DfException
    {
        set(attrName, index, value, false);
    }

    public void setRepeatingDouble(String attrName, int index, double value) throws DfException
    {
        set(attrName, index, value, false);
    }

    public void setRepeatingId(String attrName, int index, IDfId value) throws DfException
    {
        set(attrName, index, value == null ? DfId.DF_NULLID : value, false);
    }

    public void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException
    {
        set(attrName, index, value, false);
    }

    public void appendString(String attrName, String value) throws DfException
    {
        set(attrName, -1, value == null ? "" : value, false);
    }

    public void appendInt(String attrName, int value) throws DfException
    {
        set(attrName, -1, value, false);
    }

    public void appendId(String attrName, IDfId value) throws DfException
    {
        set(attrName, -1, value, false);
    }

    public void appendTime(String attrName, IDfTime value) throws DfException
    {
        set(attrName, -1, value, false);
    }

    public void insertString(String attrName, int index, String value) throws DfException
    {
        set(attrName, index, value == null ? "" : value, true);
    }

    public int findString(String attrName, String value) throws DfException
    {
        return find(attrName, value);
    }

    public int findId(String attrName, IDfId value) throws DfException
    {
        return find(attrName, value);
    }

    public void remove(String attrName, int index) throws DfException
    {
        AttrDef a = attr(attrName);
        List<Object> values = st().m_repeating.get(a.m_name);
        if (values == null || index < 0 || index >= values.size())
        {
            throw DfException.withId("DM_API_E_BADINDEX", "No value " + index + " of " + attrName);
        }
        values.remove(index);
        st().m_dirty.add(a.m_name);
    }

    public void removeAll(String attrName) throws DfException
    {
        AttrDef a = attr(attrName);
        if (a.m_repeating)
        {
            st().m_repeating.get(a.m_name).clear();
        }
        else
        {
            st().m_single.put(a.m_name, DfValue.defaultValue(a.m_type));
        }
        st().m_dirty.add(a.m_name);
    }

    // ---- attributes

    public int getValueCount(String attrName) throws DfException
    {
        AttrDef a = attr(attrName);
        return a.m_repeating ? st().m_repeating.get(a.m_name).size() : 1;
    }

    public boolean hasAttr(String attrName) throws DfException
    {
        return st().m_type.find(attrName) != null;
    }

    public boolean isAttrRepeating(String attrName) throws DfException
    {
        return attr(attrName).m_repeating;
    }

    public int getAttrCount() throws DfException
    {
        return st().m_type.m_all.size();
    }

    public IDfAttr getAttr(int index) throws DfException
    {
        return st().m_type.m_all.get(index);
    }

    public int findAttrIndex(String attrName) throws DfException
    {
        return st().m_type.findTypeAttrIndex(attrName);
    }

    public int getAttrDataType(String attrName) throws DfException
    {
        return attr(attrName).m_type;
    }

    public IDfValue getValueAt(int index) throws DfException
    {
        AttrDef a = st().m_type.m_all.get(index);
        return new DfValue(a.m_type, get(a.m_name, 0));
    }

    @Override
    public String toString()
    {
        return m_state == null ? super.toString() : m_state.m_type.m_name + " " + m_state.m_id;
    }
}
