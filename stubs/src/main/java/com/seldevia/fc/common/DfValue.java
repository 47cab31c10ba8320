/*
 * Stand-in for the content repository's client library: a typed value.
 */
package com.seldevia.fc.common;

import java.util.Date;

/**
 * A typed value and the conversions between the repository's data types. Values are held as
 * Boolean, Integer, String, IDfId, IDfTime or Double according to the type.
 */
public class DfValue implements IDfValue
{
    private final int m_type;
    private final Object m_value;

    public DfValue(int type, Object value)
    {
        m_type = type;
        m_value = convert(type, value);
    }

    public int getDataType()
    {
        return m_type;
    }

    /**
     * @return the value as held (Boolean, Integer, String, IDfId, IDfTime or Double)
     */
    public Object getValue()
    {
        return m_value;
    }

    public String asString()
    {
        return text(m_value);
    }

    public IDfId asId()
    {
        return m_value instanceof IDfId ? (IDfId) m_value : new DfId(text(m_value));
    }

    public IDfTime asTime()
    {
        return (IDfTime) convert(DF_TIME, m_value);
    }

    public int asInteger()
    {
        return (Integer) convert(DF_INTEGER, m_value);
    }

    public boolean asBoolean()
    {
        return (Boolean) convert(DF_BOOLEAN, m_value);
    }

    public double asDouble()
    {
        return (Double) convert(DF_DOUBLE, m_value);
    }

    @Override
    public String toString()
    {
        return asString();
    }

    /**
     * @param type a DF_* type
     * @return the type's default value ("", 0, false, the null id, the null date)
     */
    public static Object defaultValue(int type)
    {
        return convert(type, null);
    }

    /**
     * Converts a value to the held form of a type.
     * @param type a DF_* type
     * @param value any value (null gives the type's default)
     * @return the converted value
     * @throws IllegalArgumentException when a text can't be read as the type
     */
    public static Object convert(int type, Object value)
    {
        switch (type)
        {
            case DF_BOOLEAN:
                if (value instanceof Boolean)
                {
                    return value;
                }
                if (value instanceof Number)
                {
                    return ((Number) value).intValue() != 0;
                }
                String b = text(value).trim();
                return b.equalsIgnoreCase("true") || b.equalsIgnoreCase("t") || b.equals("1");
            case DF_INTEGER:
                if (value instanceof Number)
                {
                    return ((Number) value).intValue();
                }
                if (value instanceof Boolean)
                {
                    return ((Boolean) value) ? 1 : 0;
                }
                String i = text(value).trim();
                return i.isEmpty() ? 0 : (int) Double.parseDouble(i);
            case DF_DOUBLE:
                if (value instanceof Number)
                {
                    return ((Number) value).doubleValue();
                }
                String d = text(value).trim();
                return d.isEmpty() ? 0.0 : Double.parseDouble(d);
            case DF_ID:
                if (value instanceof IDfId)
                {
                    return value;
                }
                String id = text(value).trim();
                return new DfId(id.isEmpty() ? "0000000000000000" : id);
            case DF_TIME:
                if (value instanceof IDfTime)
                {
                    return value;
                }
                if (value instanceof Date)
                {
                    return new DfTime((Date) value);
                }
                return new DfTime(text(value));
            default:
                return text(value);
        }
    }

    private static String text(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof IDfId)
        {
            return ((IDfId) value).getId();
        }
        if (value instanceof Double)
        {
            double d = (Double) value;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        return value.toString();
    }
}
