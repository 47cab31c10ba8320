/*
 * Stand-in for the content repository's client library: the query builder.
 */
package com.seldevia.fc.client.qb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

/**
 * The query builder. A smart list file is a properties file: object_type, display.N = attribute,
 * line.N = group|logic|operator|attribute|value and location.N = type|descend|id|path.
 */
public class DfQueryMgr implements IDfQueryMgr
{
    private IDfSession m_session;
    private String m_type = "dm_sysobject";
    private final List<String> m_display = new ArrayList<String>();
    private final List<Line> m_lines = new ArrayList<Line>();
    private final List<Location> m_locations = new ArrayList<Location>();

    private static final class Line implements IDfAttrLine
    {
        int m_group;
        String m_logic = "and";
        String m_attr = "";
        int m_op = 1;
        String m_value = "";

        public String getAttr()
        {
            return m_attr;
        }

        public void setAttr(String attrName)
        {
            m_attr = attrName;
        }

        public int getRelationalOp()
        {
            return m_op;
        }

        public void setRelationalOp(int op)
        {
            m_op = op;
        }

        public String getValue()
        {
            return m_value;
        }

        public void setValue(String value)
        {
            m_value = value == null ? "" : value;
        }

        public String getLogicOp()
        {
            return m_logic;
        }

        public int getGroupID()
        {
            return m_group;
        }
    }

    private static final class Location implements IDfQueryLocation
    {
        String m_type = "DC_PATH";
        String m_path = "";
        String m_id = "";
        boolean m_descend;

        public String getLocationType()
        {
            return m_type;
        }

        public void setLocationType(String type)
        {
            m_type = type;
        }

        public String getPath()
        {
            return m_path;
        }

        public void setPath(String path)
        {
            m_path = path == null ? "" : path;
        }

        public String getObjectId()
        {
            return m_id;
        }

        public void setObjectId(String id)
        {
            m_id = id == null ? "" : id;
        }

        public boolean isDescend()
        {
            return m_descend;
        }

        public void setDescend(boolean descend)
        {
            m_descend = descend;
        }
    }

    public void initialize(IDfSession session) throws DfException
    {
        m_session = session;
    }

    public int setObjectType(String typeName)
    {
        try
        {
            if (m_session != null && m_session.getType(typeName) == null)
            {
                return -1;
            }
        }
        catch (DfException e)
        {
            return -1;
        }
        m_type = typeName;
        return 0;
    }

    public String getObjectType()
    {
        return m_type;
    }

    public void removeAll()
    {
        m_lines.clear();
    }

    public void removeAllLocations()
    {
        m_locations.clear();
    }

    public void removeAllDisplayAttrs()
    {
        m_display.clear();
    }

    /**
     * The builder keeps no sort attributes, so there are none to remove.
     */
    public void removeAllSortAttrs()
    {
    }

    public void insertDisplayAttr(int index, String attrName, int width)
    {
        m_display.add(index < 0 || index > m_display.size() ? m_display.size() : index, attrName);
    }

    public IDfAttrLine insertAttrLine(int groupId, int index, int logicOp)
    {
        Line line = new Line();
        line.m_group = groupId;
        line.m_logic = logicOp == 1 ? "or" : "and";
        m_lines.add(index < 0 || index > m_lines.size() ? m_lines.size() : index, line);
        return line;
    }

    public int getAttrLineCount()
    {
        return m_lines.size();
    }

    public IDfAttrLine getAttrLine(int index, int unused)
    {
        return m_lines.get(index);
    }

    public IDfQueryLocation insertLocation(int index)
    {
        Location location = new Location();
        m_locations.add(index < 0 || index > m_locations.size() ? m_locations.size() : index, location);
        return location;
    }

    public int getLocationCount()
    {
        return m_locations.size();
    }

    public IDfQueryLocation getLocation(int index)
    {
        return m_locations.get(index);
    }

    public String getDQL() throws DfException
    {
        IDfType type = m_session == null ? null : m_session.getType(m_type);
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < m_lines.size(); i++)
        {
            Line line = m_lines.get(i);
            if (i > 0)
            {
                where.append(' ').append(line.m_logic).append(' ');
            }
            IDfAttr attr = null;
            if (type != null && type.findTypeAttrIndex(line.m_attr) >= 0)
            {
                attr = type.getTypeAttr(type.findTypeAttrIndex(line.m_attr));
            }
            where.append(condition(line, attr));
        }
        if (!m_locations.isEmpty())
        {
            if (where.length() > 0)
            {
                where.insert(0, '(').append(") AND ");
            }
            where.append('(');
            for (int i = 0; i < m_locations.size(); i++)
            {
                Location l = m_locations.get(i);
                where.append(i > 0 ? " OR " : "").append("FOLDER(")
                    .append(l.m_type.equals("DC_FOLDERID") ? "ID(" + quote(l.m_id) + ")" : quote(l.m_path))
                    .append(l.m_descend ? ", DESCEND)" : ")");
            }
            where.append(')');
        }
        return "FROM " + m_type + (where.length() > 0 ? " WHERE " + where : "");
    }

    private static String quote(String s)
    {
        return "'" + s.replace("'", "''") + "'";
    }

    private static String condition(Line line, IDfAttr attr) throws DfException
    {
        int dataType = attr == null ? IDfAttr.DM_STRING : attr.getDataType();
        boolean text = dataType == IDfAttr.DM_STRING || dataType == IDfAttr.DM_ID;
        String value = dataType == IDfAttr.DM_TIME ? "DATE(" + quote(line.m_value) + ")"
            : text ? quote(line.m_value) : line.m_value;
        String op;
        switch (line.m_op)
        {
            case 2:
                op = "<> " + value;
                break;
            case 3:
                op = "> " + value;
                break;
            case 4:
                op = "< " + value;
                break;
            case 5:
                op = ">= " + value;
                break;
            case 6:
                op = "<= " + value;
                break;
            case 7:
                op = "LIKE " + quote(line.m_value + "%");
                break;
            case 8:
            case 9:
                op = "LIKE " + quote("%" + line.m_value + "%");
                break;
            case 10:
                op = "LIKE " + quote("%" + line.m_value);
                break;
            default:
                op = "= " + value;
        }
        String attrRef = (attr != null && attr.isRepeating() ? "ANY " : "") + line.m_attr;
        return line.m_op == 9 ? "NOT (" + attrRef + " " + op + ")" : attrRef + " " + op;
    }

    public boolean save(String file) throws DfException
    {
        Properties p = new Properties();
        p.setProperty("object_type", m_type);
        for (int i = 0; i < m_display.size(); i++)
        {
            p.setProperty("display." + i, m_display.get(i));
        }
        for (int i = 0; i < m_lines.size(); i++)
        {
            Line l = m_lines.get(i);
            p.setProperty("line." + i, l.m_group + "|" + l.m_logic + "|" + l.m_op + "|" + l.m_attr + "|" + l.m_value);
        }
        for (int i = 0; i < m_locations.size(); i++)
        {
            Location l = m_locations.get(i);
            p.setProperty("location." + i, l.m_type + "|" + l.m_descend + "|" + l.m_id + "|" + l.m_path);
        }
        try (OutputStream out = new FileOutputStream(new File(file)))
        {
            p.store(out, "smart list");
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean open(String file) throws DfException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(file)))
        {
            p.load(in);
        }
        catch (IOException e)
        {
            return false;
        }
        if (p.getProperty("object_type") == null)
        {
            return false;
        }
        m_type = p.getProperty("object_type");
        m_display.clear();
        m_lines.clear();
        m_locations.clear();
        for (int i = 0; p.getProperty("display." + i) != null; i++)
        {
            m_display.add(p.getProperty("display." + i));
        }
        for (int i = 0; p.getProperty("line." + i) != null; i++)
        {
            String[] f = p.getProperty("line." + i).split("\\|", 5);
            Line l = new Line();
            l.m_group = Integer.parseInt(f[0]);
            l.m_logic = f[1];
            l.m_op = Integer.parseInt(f[2]);
            l.m_attr = f[3];
            l.m_value = f.length > 4 ? f[4] : "";
            m_lines.add(l);
        }
        for (int i = 0; p.getProperty("location." + i) != null; i++)
        {
            String[] f = p.getProperty("location." + i).split("\\|", 4);
            Location l = new Location();
            l.m_type = f[0];
            l.m_descend = Boolean.parseBoolean(f[1]);
            l.m_id = f[2];
            l.m_path = f.length > 3 ? f[3] : "";
            m_locations.add(l);
        }
        return true;
    }
}
