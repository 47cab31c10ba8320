/*
 * Stand-in for the content repository's client library: the rows of a query.
 */
package com.seldevia.fc.client;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfValue;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;

/**
 * The rows of a query, read in full when the query runs. The values of repeating attributes of
 * the select list are lists.
 */
final class DfCollection implements IDfCollection
{
    private final List<AttrDef> m_columns = new ArrayList<AttrDef>();
    private final List<Object[]> m_rows = new ArrayList<Object[]>();
    private int m_row = -1;
    private boolean m_closed;

    private DfCollection()
    {
    }

    /**
     * A collection of one row of one integer column (the result of a statement that changes data).
     */
    static DfCollection count(String label, int value)
    {
        DfCollection c = new DfCollection();
        c.m_columns.add(new AttrDef(label, IDfAttr.DM_INTEGER, 0, false));
        c.m_rows.add(new Object[] {value});
        return c;
    }

    /**
     * Reads a result set.
     * @param session the session that reads the repeating values
     * @param select the repeating attributes of the select list and the id column, or null
     */
    static DfCollection read(DfSession session, ResultSet rs, Dql.Select select) throws SQLException, DfException
    {
        DfCollection c = new DfCollection();
        Docbase docbase = session.docbase();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<Integer> shown = new ArrayList<Integer>();
        int idColumn = -1;
        for (int i = 1; i <= n; i++)
        {
            String label = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            if (select != null && label.equals(select.m_idLabel))
            {
                idColumn = i;
            }
            if (select != null && select.m_hidden.contains(label))
            {
                continue;
            }
            shown.add(i);
            int type;
            boolean repeating = false;
            if (select != null && select.m_repeating.containsKey(label))
            {
                AttrDef a = null;
                for (String typeName : docbase.subtypeNames(Docbase.ROOT_TYPE))
                {
                    a = a == null ? docbase.type(typeName).find(select.m_repeating.get(label)) : a;
                }
                type = a == null ? IDfAttr.DM_STRING : a.m_type;
                repeating = true;
            }
            else
            {
                type = dataType(md.getColumnType(i), md.getScale(i));
                if (type == IDfAttr.DM_STRING && docbase.attrType(label) == IDfAttr.DM_ID)
                {
                    type = IDfAttr.DM_ID;
                }
            }
            c.m_columns.add(new AttrDef(label, type, md.getPrecision(i), repeating));
        }
        while (rs.next())
        {
            Object[] row = new Object[shown.size()];
            for (int k = 0; k < row.length; k++)
            {
                AttrDef a = c.m_columns.get(k);
                Object raw = rs.getObject(shown.get(k));
                if (a.m_repeating)
                {
                    row[k] = idColumn < 0 ? Collections.emptyList() : rs.getString(idColumn);
                }
                else if (a.m_type == IDfAttr.DM_TIME)
                {
                    row[k] = DfValue.convert(IDfValue.DF_TIME, Docbase.fromSql(raw));
                }
                else
                {
                    row[k] = raw == null ? DfValue.defaultValue(a.m_type) : DfValue.convert(a.m_type, raw);
                }
            }
            c.m_rows.add(row);
        }
        if (select != null && !select.m_repeating.isEmpty())
        {
            for (Object[] row : c.m_rows)
            {
                for (int k = 0; k < row.length; k++)
                {
                    AttrDef a = c.m_columns.get(k);
                    if (a.m_repeating && row[k] instanceof String)
                    {
                        row[k] = session.repeatingValues((String) row[k], select.m_repeating.get(a.m_name), a.m_type);
                    }
                }
            }
        }
        return c;
    }

    private static int dataType(int sqlType, int scale)
    {
        switch (sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return IDfAttr.DM_BOOLEAN;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                return IDfAttr.DM_INTEGER;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return scale == 0 ? IDfAttr.DM_INTEGER : IDfAttr.DM_DOUBLE;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return IDfAttr.DM_DOUBLE;
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return IDfAttr.DM_TIME;
            default:
                return IDfAttr.DM_STRING;
        }
    }

    private int column(String attrName) throws DfException
    {
        for (int i = 0; i < m_columns.size(); i++)
        {
            if (m_columns.get(i).m_name.equalsIgnoreCase(attrName))
            {
                return i;
            }
        }
        throw DfException.withId("DM_API_E_BADATTRNAME", "No attribute " + attrName + " in the query result " + m_columns);
    }

    private Object[] row() throws DfException
    {
        if (m_closed || m_row < 0 || m_row >= m_rows.size())
        {
            throw DfException.withId("DM_API_E_NO_ROW", "The collection has no current row");
        }
        return m_rows.get(m_row);
    }

    private DfValue value(int column, int index) throws DfException
    {
        AttrDef a = m_columns.get(column);
        Object v = row()[column];
        if (a.m_repeating)
        {
            List<?> values = (List<?>) v;
            v = index < values.size() ? values.get(index) : null;
        }
        return new DfValue(a.m_type, v);
    }

    public boolean next() throws DfException
    {
        if (m_closed || m_row + 1 >= m_rows.size())
        {
            m_row = m_rows.size();
            return false;
        }
        m_row++;
        return true;
    }

    /**
     * close only sets a flag here: the rows stay in memory and later reads throw DM_API_E_NO_ROW,
     * while the library's close also releases the collection the session holds.
     */
    public void close() throws DfException
    {
        m_closed = true;
    }

    public int getAttrCount() throws DfException
    {
        return m_columns.size();
    }

    public IDfAttr getAttr(int index) throws DfException
    {
        return m_columns.get(index);
    }

    public String getString(String attrName) throws DfException
    {
        return value(column(attrName), 0).asString();
    }

    public int getInt(String attrName) throws DfException
    {
        return value(column(attrName), 0).asInteger();
    }

    public boolean getBoolean(String attrName) throws DfException
    {
        return value(column(attrName), 0).asBoolean();
    }

    public IDfId getId(String attrName) throws DfException
    {
        return new DfId(value(column(attrName), 0).asString());
    }

    public IDfTime getTime(String attrName) throws DfException
    {
        return value(column(attrName), 0).asTime();
    }

    public IDfValue getValue(String attrName) throws DfException
    {
        return value(column(attrName), 0);
    }

    public IDfValue getValueAt(int index) throws DfException
    {
        return value(index, 0);
    }

    public int getValueCount(String attrName) throws DfException
    {
        int column = column(attrName);
        Object v = row()[column];
        return m_columns.get(column).m_repeating ? ((List<?>) v).size() : 1;
    }

    public IDfId getRepeatingId(String attrName, int index) throws DfException
    {
        return new DfId(value(column(attrName), index).asString());
    }
}
