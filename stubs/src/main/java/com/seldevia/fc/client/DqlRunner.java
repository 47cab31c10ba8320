/*
 * Stand-in for the content repository's client library: runs the statements of the query language.
 */
package com.seldevia.fc.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

/**
 * Runs one statement:
 * <ul>
 * <li>SELECT (object types and registered tables), INSERT / UPDATE / DELETE on registered tables:
 * rewritten to SQL by {@link Dql};</li>
 * <li>DELETE type [(ALL)] OBJECTS [WHERE ...] and UPDATE type [(ALL)] OBJECTS SET a = v [, SET b =
 * v] [WHERE ...]: applied to the stored objects (no business object hooks run, as on the
 * server);</li>
 * <li>CREATE TYPE name [(attr type [REPEATING], ...)] [WITH] SUPERTYPE name|NULL; ALTER TYPE name
 * SET DEFAULT ACL ...;</li>
 * <li>EXECUTE EXEC_SQL WITH QUERY = 'sql': the SQL as it is;</li>
 * <li>REGISTER TABLE [owner.]name (columns) and UNREGISTER TABLE [owner.]name: the dm_registered
 * object of an existing table.</li>
 * </ul>
 */
final class DqlRunner
{
    private final DfSession m_session;
    private final Dql m_dql;

    DqlRunner(DfSession session)
    {
        m_session = session;
        m_dql = new Dql(session);
    }

    IDfCollection run(String text) throws DfException
    {
        String dql = text.trim();
        while (dql.endsWith(";"))
        {
            dql = dql.substring(0, dql.length() - 1).trim();
        }
        if (DfLogger.isDebugEnabled(this))
        {
            DfLogger.debug(this, "DQL: " + dql, null, null);
        }
        List<Dql.Tok> toks = Dql.tokenize(dql);
        if (toks.isEmpty())
        {
            throw DfException.withId("DM_QUERY_E_SYNTAX", "Empty statement");
        }
        Dql.Tok first = toks.get(0);
        int objects = objectsKeyword(toks);
        if (first.is("SELECT"))
        {
            return select(toks);
        }
        if ((first.is("DELETE") || first.is("UPDATE")) && objects > 0)
        {
            return objectsStatement(toks, objects);
        }
        if (first.is("INSERT") || first.is("UPDATE") || first.is("DELETE"))
        {
            String sql = m_dql.rewrite(toks, null);
            return DfCollection.count(first.is("INSERT") ? "rows_inserted" : first.is("UPDATE") ? "rows_updated"
                : "rows_deleted", sqlUpdate(sql));
        }
        if (first.is("CREATE") && toks.size() > 2 && toks.get(1).is("TYPE"))
        {
            return createType(toks);
        }
        if (first.is("ALTER") && toks.size() > 2 && toks.get(1).is("TYPE"))
        {
            return alterType(toks);
        }
        if (first.is("EXECUTE") && toks.size() > 5 && toks.get(1).is("EXEC_SQL"))
        {
            Dql.Tok query = toks.get(toks.size() - 1);
            if (query.m_kind != 's')
            {
                throw DfException.withId("DM_QUERY_E_SYNTAX", "EXEC_SQL needs QUERY = 'sql': " + dql);
            }
            sqlUpdate(query.value());
            return DfCollection.count("result", 1);
        }
        if (first.is("REGISTER") && toks.size() > 2 && toks.get(1).is("TABLE"))
        {
            return registerTable(toks);
        }
        if (first.is("UNREGISTER") && toks.size() > 2)
        {
            return unregisterTable(toks);
        }
        throw DfException.withId("DM_QUERY_E_SYNTAX", "Statement not understood: " + dql);
    }

    /**
     * @return the index of the OBJECTS keyword of DELETE/UPDATE type [(ALL)] OBJECTS, or -1
     */
    private static int objectsKeyword(List<Dql.Tok> toks)
    {
        if (toks.size() > 2 && toks.get(2).is("OBJECTS"))
        {
            return 2;
        }
        if (toks.size() > 5 && toks.get(2).is("(") && toks.get(3).is("ALL") && toks.get(5).is("OBJECTS"))
        {
            return 5;
        }
        return -1;
    }

    private IDfCollection select(List<Dql.Tok> toks) throws DfException
    {
        Dql.Select select = new Dql.Select();
        select.m_sql = m_dql.rewrite(toks, select);
        synchronized (m_session)
        {
            try (Statement s = m_session.conn().createStatement(); ResultSet r = s.executeQuery(select.m_sql))
            {
                return DfCollection.read(m_session, r, select);
            }
            catch (SQLException e)
            {
                throw DfSession.sqlError(e, select.m_sql);
            }
        }
    }

    private int sqlUpdate(final String sql) throws DfException
    {
        if (DfLogger.isDebugEnabled(this))
        {
            DfLogger.debug(this, "SQL: " + sql, null, null);
        }
        return m_session.atomic(new DfSession.Work<Integer>()
        {
            public Integer run(Connection c) throws SQLException
            {
                try (Statement s = c.createStatement())
                {
                    return s.executeUpdate(sql);
                }
            }
        });
    }

    private IDfCollection objectsStatement(List<Dql.Tok> toks, int objects) throws DfException
    {
        boolean delete = toks.get(0).is("DELETE");
        String typeName = toks.get(1).value();
        TypeDef type = m_session.docbase().type(typeName);
        if (type == null)
        {
            throw DfException.withId("DM_QUERY_E_BAD_TYPE", "The type " + typeName + " does not exist");
        }
        boolean all = objects == 5;
        int i = objects + 1;
        List<String[]> sets = new ArrayList<String[]>();
        if (!delete)
        {
            while (i < toks.size() && toks.get(i).is("SET"))
            {
                String attr = toks.get(i + 1).value();
                if (!toks.get(i + 2).is("="))
                {
                    throw DfException.withId("DM_QUERY_E_SYNTAX", "SET " + attr + " needs '='");
                }
                int end = i + 3;
                int depth = 0;
                while (end < toks.size() && !(depth == 0 && (toks.get(end).is(",") || toks.get(end).is("WHERE"))))
                {
                    depth += toks.get(end).is("(") ? 1 : toks.get(end).is(")") ? -1 : 0;
                    end++;
                }
                sets.add(new String[] {attr, m_dql.rewrite(toks.subList(i + 3, end), null)});
                i = end < toks.size() && toks.get(end).is(",") ? end + 1 : end;
            }
            if (sets.isEmpty())
            {
                throw DfException.withId("DM_QUERY_E_SYNTAX", "UPDATE ... OBJECTS needs SET");
            }
        }
        List<Dql.Tok> query = Dql.tokenize("SELECT r_object_id FROM " + type.m_name + (all ? " (ALL)" : ""));
        query.addAll(toks.subList(i, toks.size()));
        final List<String> ids = m_session.ids(m_dql.rewrite(query, null));
        if (delete)
        {
            m_session.remove(ids);
            return DfCollection.count("objects_deleted", ids.size());
        }
        final List<String[]> updates = new ArrayList<String[]>();
        for (String[] set : sets)
        {
            AttrDef a = type.find(set[0]);
            if (a == null || a.m_repeating)
            {
                throw DfException.withId("DM_QUERY_E_BAD_ATTR", "No single-valued attribute " + set[0] + " on " + type.m_name);
            }
            String table = null;
            for (TypeDef t : type.chain())
            {
                if (t.m_own.contains(a))
                {
                    table = t.m_name + "_s";
                }
            }
            updates.add(new String[] {table, a.m_name, set[1]});
        }
        m_session.atomic(new DfSession.Work<Void>()
        {
            public Void run(Connection c) throws SQLException
            {
                for (String id : ids)
                {
                    for (String[] u : updates)
                    {
                        try (PreparedStatement p = c.prepareStatement("UPDATE " + u[0] + " SET " + u[1] + " = " + u[2]
                            + " WHERE r_object_id = ?"))
                        {
                            p.setString(1, id);
                            p.executeUpdate();
                        }
                    }
                    try (PreparedStatement p = c.prepareStatement("UPDATE " + Docbase.ROOT_TYPE
                        + "_s SET i_vstamp = i_vstamp + 1 WHERE r_object_id = ?"))
                    {
                        p.setString(1, id);
                        p.executeUpdate();
                    }
                }
                return null;
            }
        });
        return DfCollection.count("objects_updated", ids.size());
    }

    private IDfCollection createType(List<Dql.Tok> toks) throws DfException
    {
        final String name = toks.get(2).value();
        int i = 3;
        List<AttrDef> attrs = new ArrayList<AttrDef>();
        if (i < toks.size() && toks.get(i).is("("))
        {
            int end = Dql.closing(toks, i);
            attrs = Dql.parseAttrDefs(Dql.join(toks.subList(i + 1, end)));
            i = end + 1;
        }
        if (i < toks.size() && toks.get(i).is("WITH"))
        {
            i++;
        }
        String superName = null;
        if (i + 1 < toks.size() && toks.get(i).is("SUPERTYPE"))
        {
            superName = toks.get(i + 1).is("NULL") ? null : toks.get(i + 1).value();
        }
        final String sup = superName;
        final List<AttrDef> own = attrs;
        m_session.atomic(new DfSession.Work<TypeDef>()
        {
            public TypeDef run(Connection c) throws SQLException, DfException
            {
                return m_session.docbase().createType(c, name, sup, null, own);
            }
        });
        // Passes the number 1 for new_object_id, whereas the repository server returns the object
        // id of the newly created type in that column.
        return DfCollection.count("new_object_id", 1);
    }

    private IDfCollection alterType(List<Dql.Tok> toks) throws DfException
    {
        final TypeDef type = m_session.docbase().type(toks.get(2).value());
        if (type == null)
        {
            throw DfException.withId("DM_QUERY_E_BAD_TYPE", "The type " + toks.get(2).value() + " does not exist");
        }
        if (toks.size() > 5 && toks.get(3).is("SET") && toks.get(4).is("DEFAULT") && toks.get(5).is("ACL"))
        {
            String acl = null;
            String domain = "";
            for (int i = 6; i < toks.size(); i++)
            {
                Dql.Tok t = toks.get(i);
                if (t.is("IN") && i + 1 < toks.size())
                {
                    domain = toks.get(++i).value();
                }
                else if (acl == null && (t.m_kind == 's' || t.m_kind == 'w'))
                {
                    acl = t.m_kind == 's' ? t.value() : t.m_text;
                }
            }
            final String aclName = acl == null ? "" : acl;
            final String aclDomain = domain;
            m_session.atomic(new DfSession.Work<Void>()
            {
                public Void run(Connection c) throws SQLException
                {
                    m_session.docbase().setDefaultAcl(c, type, aclName, aclDomain);
                    return null;
                }
            });
            return DfCollection.count("result", 1);
        }
        throw DfException.withId("DM_QUERY_E_SYNTAX", "ALTER TYPE form not supported: " + Dql.join(toks));
    }

    /**
     * @return the table name of [owner.]name at the given index and the index after it
     */
    private static String[] tableName(List<Dql.Tok> toks, int i)
    {
        if (i + 2 < toks.size() && toks.get(i + 1).is("."))
        {
            return new String[] {toks.get(i + 2).value(), toks.get(i).value(), String.valueOf(i + 3)};
        }
        return new String[] {toks.get(i).value(), "dm_dbo", String.valueOf(i + 1)};
    }

    private IDfCollection registerTable(List<Dql.Tok> toks) throws DfException
    {
        String[] name = tableName(toks, 2);
        int i = Integer.parseInt(name[2]);
        synchronized (m_session)
        {
            try (ResultSet r = m_session.conn().getMetaData().getTables(null, name[1], name[0], null))
            {
                if (!r.next())
                {
                    throw DfException.withId("DM_REGISTER_E_NO_TABLE", "The table " + name[1] + "." + name[0]
                        + " does not exist");
                }
            }
            catch (SQLException e)
            {
                throw DfSession.sqlError(e, "register table " + name[0]);
            }
        }
        if (!m_session.ids("SELECT r_object_id FROM dm_registered WHERE object_name = ?", name[0]).isEmpty())
        {
            throw DfException.withId("DM_REGISTER_E_ALREADY_REGISTERED", "The table " + name[0] + " is already registered");
        }
        DfSysObject reg = (DfSysObject) m_session.newObject("dm_registered");
        reg.setObjectName(name[0]);
        reg.setString("table_name", name[0]);
        reg.setString("table_owner", name[1]);
        if (i < toks.size() && toks.get(i).is("("))
        {
            int end = Dql.closing(toks, i);
            int start = i + 1;
            for (int k = start; k <= end; k++)
            {
                if (k == end || (toks.get(k).is(",") && depth(toks, start, k) == 0))
                {
                    List<Dql.Tok> column = toks.subList(start, k);
                    if (!column.isEmpty())
                    {
                        reg.appendString("column_name", column.get(0).value());
                        reg.appendString("column_datatype", Dql.join(column.subList(1, column.size())));
                    }
                    start = k + 1;
                }
            }
        }
        reg.save();
        // Passes the number 1 for new_object_id, whereas the repository server returns the object
        // id of the new dm_registered object in that column.
        return DfCollection.count("new_object_id", 1);
    }

    private static int depth(List<Dql.Tok> toks, int from, int to)
    {
        int d = 0;
        for (int k = from; k < to; k++)
        {
            d += toks.get(k).is("(") ? 1 : toks.get(k).is(")") ? -1 : 0;
        }
        return d;
    }

    private IDfCollection unregisterTable(List<Dql.Tok> toks) throws DfException
    {
        int i = toks.get(1).is("TABLE") ? 2 : 1;
        String[] name = tableName(toks, i);
        List<String> ids = m_session.ids("SELECT r_object_id FROM dm_registered WHERE object_name = ?", name[0]);
        if (ids.isEmpty())
        {
            throw DfException.withId("DM_REGISTER_E_NOT_REGISTERED", "The table " + name[0] + " is not registered");
        }
        m_session.remove(ids);
        return DfCollection.count("objects_deleted", ids.size());
    }
}
