/*
 * Stand-in for the content repository's client library: a session with a docbase.
 */
package com.seldevia.fc.client;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.seldevia.fc.client.impl.StandInSettings;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfValue;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfValue;

/**
 * A session: one JDBC connection to the docbase's store, the user logged in, a cache of the objects
 * it handed out (the same instance comes back while it is in use; it is read again when another
 * session has saved the object since). Every call holds the session's lock, so other threads (the
 * session pinger) may use it too. Outside a transaction each change is committed at once.
 */
final class DfSession implements IDfSession
{
    private final Docbase m_docbase;
    private final DfSessionManager m_manager;
    private final String m_user;
    private Connection m_conn;
    private boolean m_transaction;
    private int m_atomic;
    private final Map<String, WeakReference<DfPersistentObject>> m_cache = new HashMap<String, WeakReference<DfPersistentObject>>();

    DfSession(Docbase docbase, DfSessionManager manager, String user, Connection conn)
    {
        m_docbase = docbase;
        m_manager = manager;
        m_user = user;
        m_conn = conn;
    }

    Docbase docbase()
    {
        return m_docbase;
    }

    synchronized Connection conn() throws DfException
    {
        if (m_conn == null)
        {
            throw DfException.withId("DM_API_E_NO_SESSION", "The session is disconnected");
        }
        try
        {
            // a connection lost with the process that served the docbase, outside any transaction
            if (!m_transaction && m_atomic == 0 && m_conn.isClosed())
            {
                m_conn = m_docbase.connect();
            }
        }
        catch (SQLException e)
        {
            throw sqlError(e, "reconnect");
        }
        return m_conn;
    }

    static DfException sqlError(SQLException e, String what)
    {
        return new DfException("DM_QUERY_E_SQL: " + what + ": " + e.getMessage(), e);
    }

    /** A unit of work on the connection. */
    interface Work<T>
    {
        T run(Connection c) throws SQLException, DfException;
    }

    /**
     * Runs work as one transaction of the store (inside the session's transaction when one is open).
     */
    synchronized <T> T atomic(Work<T> work) throws DfException
    {
        Connection c = conn();
        if (m_transaction || m_atomic > 0)
        {
            try
            {
                return work.run(c);
            }
            catch (SQLException e)
            {
                throw sqlError(e, "statement failed");
            }
        }
        try
        {
            c.setAutoCommit(false);
            m_atomic++;
            T result = work.run(c);
            m_atomic--;
            c.commit();
            return result;
        }
        catch (SQLException | DfException | RuntimeException e)
        {
            try
            {
                c.rollback();
            }
            catch (SQLException ignored)
            {
                // the first error is the one to report
            }
            if (e instanceof SQLException)
            {
                throw sqlError((SQLException) e, "statement failed");
            }
            if (e instanceof DfException)
            {
                throw (DfException) e;
            }
            throw (RuntimeException) e;
        }
        finally
        {
            m_atomic = 0;
            try
            {
                c.setAutoCommit(true);
            }
            catch (SQLException ignored)
            {
                // the connection is broken; the next call reports it
            }
        }
    }

    // ------------------------------------------------------------------ IDfSession

    public String getDocbaseName() throws DfException
    {
        return m_docbase.m_name;
    }

    public String getLoginUserName() throws DfException
    {
        return m_user;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_manager;
    }

    public synchronized boolean isConnected() throws DfException
    {
        return m_conn != null;
    }

    public void disconnect() throws DfException
    {
        synchronized (this)
        {
            if (m_conn != null)
            {
                try
                {
                    if (m_transaction)
                    {
                        m_conn.rollback();
                    }
                    m_conn.close();
                }
                catch (SQLException e)
                {
                    throw sqlError(e, "disconnect");
                }
                finally
                {
                    m_conn = null;
                    m_transaction = false;
                    m_cache.clear();
                }
            }
        }
        if (m_manager != null)
        {
            m_manager.forget(this);
        }
    }

    public synchronized void beginTrans() throws DfException
    {
        if (m_transaction)
        {
            throw DfException.withId("DM_SESSION_E_TRANSACTION_ACTIVE", "A transaction is already active");
        }
        try
        {
            conn().setAutoCommit(false);
            m_transaction = true;
        }
        catch (SQLException e)
        {
            throw sqlError(e, "begin transaction");
        }
    }

    public synchronized void commitTrans() throws DfException
    {
        if (!m_transaction)
        {
            throw DfException.withId("DM_SESSION_E_NO_TRANSACTION", "No transaction is active");
        }
        try
        {
            conn().commit();
            conn().setAutoCommit(true);
        }
        catch (SQLException e)
        {
            throw sqlError(e, "commit");
        }
        finally
        {
            m_transaction = false;
        }
    }

    public synchronized void abortTrans() throws DfException
    {
        if (!m_transaction)
        {
            throw DfException.withId("DM_SESSION_E_NO_TRANSACTION", "No transaction is active");
        }
        try
        {
            conn().rollback();
            conn().setAutoCommit(true);
        }
        catch (SQLException e)
        {
            throw sqlError(e, "abort");
        }
        finally
        {
            m_transaction = false;
            // objects saved in the transaction must be read again
            m_cache.clear();
        }
    }

    public synchronized boolean isTransactionActive() throws DfException
    {
        return m_transaction;
    }

    /**
     * The discardChanged argument is ignored here, and every cached instance is dropped whether or
     * not it holds unsaved changes, so the next getObject reads each object again from the store.
     * The client library instead keeps changed objects in its cache when the flag is false.
     */
    public synchronized void flushCache(boolean discardChanged) throws DfException
    {
        m_cache.clear();
    }

    /**
     * The store keeps no query cache and no other cache to flush.
     */
    public void flush(String cacheName, String key) throws DfException
    {
    }

    /**
     * "apply" sets a server flag (such as allowing changes to base types); the store has no such
     * restriction, so it is accepted and does nothing.
     */
    public String apiGet(String command, String args) throws DfException
    {
        if (!"apply".equalsIgnoreCase(command))
        {
            throw DfException.withId("DM_API_E_BADCOMMAND", "Unknown server command " + command);
        }
        return "";
    }

    public IDfType getType(String typeName) throws DfException
    {
        return m_docbase.type(typeName);
    }

    public IDfUser getUser(String userName) throws DfException
    {
        return userName == null ? null : (IDfUser) firstObject("dm_user WHERE user_name = ?", userName);
    }

    public IDfGroup getGroup(String groupName) throws DfException
    {
        return groupName == null ? null : (IDfGroup) firstObject("dm_group WHERE group_name = ?", groupName);
    }

    public IDfACL getACL(String domain, String name) throws DfException
    {
        if (domain == null || domain.isEmpty())
        {
            return (IDfACL) firstObject("dm_acl WHERE object_name = ?", name);
        }
        return (IDfACL) firstObject("dm_acl WHERE object_name = ? AND owner_name = ?", name, domain);
    }

    private IDfPersistentObject firstObject(String fromWhere, Object... params) throws DfException
    {
        List<String> ids = ids("SELECT r_object_id FROM " + fromWhere + " ORDER BY r_object_id", params);
        return ids.isEmpty() ? null : getObject(new DfId(ids.get(0)));
    }

    synchronized List<String> ids(String sql, Object... params) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        try (PreparedStatement p = conn().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                p.setObject(i + 1, params[i]);
            }
            try (ResultSet r = p.executeQuery())
            {
                while (r.next())
                {
                    ids.add(r.getString(1));
                }
            }
        }
        catch (SQLException e)
        {
            throw sqlError(e, sql);
        }
        return ids;
    }

    public IDfPersistentObject getObjectByQualification(String qualification) throws DfException
    {
        IDfId id = getIdByQualification(qualification);
        return id.isNull() ? null : getObject(id);
    }

    public IDfId getIdByQualification(String qualification) throws DfException
    {
        IDfCollection c = execute("SELECT r_object_id FROM " + qualification);
        try
        {
            return c.next() ? c.getId("r_object_id") : DfId.DF_NULLID;
        }
        finally
        {
            c.close();
        }
    }

    public IDfEnumeration getObjectsByQuery(String dql, String typeName) throws DfException
    {
        List<Dql.Tok> toks = Dql.replaceSelectList(Dql.tokenize(dql), "r_object_id");
        IDfCollection c = execute(Dql.join(toks));
        final List<IDfId> ids = new ArrayList<IDfId>();
        while (c.next())
        {
            ids.add(c.getId("r_object_id"));
        }
        c.close();
        return new IDfEnumeration()
        {
            private int m_next;

            public boolean hasMoreElements()
            {
                return m_next < ids.size();
            }

            public Object nextElement() throws DfException
            {
                return getObject(ids.get(m_next++));
            }
        };
    }

    // ------------------------------------------------------------------ paths

    public IDfPersistentObject getObjectByPath(String path) throws DfException
    {
        String id = idByPath(path);
        return id == null ? null : getObject(new DfId(id));
    }

    public IDfFolder getFolderByPath(String path) throws DfException
    {
        IDfPersistentObject o = getObjectByPath(path);
        return o instanceof IDfFolder ? (IDfFolder) o : null;
    }

    /**
     * @param path /cabinet/folder/.../name
     * @return the id of the current version of the object at the path, or null
     */
    synchronized String idByPath(String path) throws DfException
    {
        if (path == null || !path.startsWith("/"))
        {
            return null;
        }
        String id = null;
        for (String name : path.substring(1).split("/"))
        {
            if (name.isEmpty())
            {
                continue;
            }
            List<String> found = id == null
                ? ids("SELECT r_object_id FROM dm_cabinet WHERE object_name = ? ORDER BY r_object_id", name)
                : ids("SELECT s.r_object_id FROM dm_sysobject s WHERE s.object_name = ? AND EXISTS (SELECT 1 FROM "
                    + "dmi_repeating r WHERE r.r_object_id = s.r_object_id AND r.attr_name = 'i_folder_id' "
                    + "AND r.r_value = ?) ORDER BY s.r_object_id", name, id);
            if (found.isEmpty())
            {
                return null;
            }
            id = found.get(0);
        }
        return id;
    }

    String folderIdByPath(String path) throws DfException
    {
        String id = idByPath(path);
        return id != null && m_docbase.type(typeOf(id)).isA("dm_folder") ? id : null;
    }

    /**
     * @return the folder and all folders below it
     */
    synchronized List<String> folderTree(String folderId) throws DfException
    {
        Set<String> all = new LinkedHashSet<String>();
        List<String> next = new ArrayList<String>();
        next.add(folderId);
        while (!next.isEmpty())
        {
            String id = next.remove(0);
            if (all.add(id))
            {
                next.addAll(ids("SELECT f.r_object_id FROM dm_folder f JOIN dmi_repeating r ON r.r_object_id = f.r_object_id "
                    + "WHERE r.attr_name = 'i_folder_id' AND r.r_value = ?", id));
            }
        }
        return new ArrayList<String>(all);
    }

    /**
     * @return the paths of a folder: "/name" for a cabinet, else each path of each parent folder
     *         followed by the folder's name
     */
    List<String> folderPaths(String folderId) throws DfException
    {
        return folderPaths(folderId, new LinkedHashSet<String>());
    }

    private synchronized List<String> folderPaths(String folderId, Set<String> seen) throws DfException
    {
        List<String> paths = new ArrayList<String>();
        if (!seen.add(folderId))
        {
            return paths;
        }
        List<String> names = ids("SELECT object_name FROM dm_folder_all WHERE r_object_id = ?", folderId);
        if (names.isEmpty())
        {
            return paths;
        }
        List<String> parents = ids("SELECT r_value FROM dmi_repeating WHERE r_object_id = ? AND attr_name = 'i_folder_id' "
            + "ORDER BY i_position", folderId);
        if (parents.isEmpty())
        {
            paths.add("/" + names.get(0));
        }
        for (String parent : parents)
        {
            for (String p : folderPaths(parent, seen))
            {
                paths.add(p + "/" + names.get(0));
            }
        }
        seen.remove(folderId);
        return paths;
    }

    // ------------------------------------------------------------------ objects

    /**
     * @return the type name of a stored object, or null
     */
    synchronized String typeOf(String id) throws DfException
    {
        List<String> t = ids("SELECT r_object_type FROM " + Docbase.ROOT_TYPE + "_s WHERE r_object_id = ?", id);
        return t.isEmpty() ? null : t.get(0);
    }

    public synchronized IDfPersistentObject newObject(String typeName) throws DfException
    {
        TypeDef t = m_docbase.type(typeName);
        if (t == null || t.m_name.equals(Docbase.ROOT_TYPE))
        {
            throw DfException.withId("DM_API_E_BADTYPE", "The type " + typeName + " does not exist");
        }
        String id;
        try
        {
            id = m_docbase.newId(conn(), t.m_tag);
        }
        catch (SQLException e)
        {
            throw sqlError(e, "new id");
        }
        ObjState st = new ObjState(this, t, id, true);
        if (t.isA("dm_sysobject"))
        {
            st.m_single.put("owner_name", m_user);
            st.m_single.put("owner_permit", 7);
            st.m_single.put("world_permit", 3);
            st.m_single.put("acl_name", t.m_defaultAcl);
            st.m_single.put("acl_domain", t.m_defaultAclDomain);
            st.m_single.put("i_chronicle_id", new DfId(id));
            st.m_single.put("i_latest_flag", Boolean.TRUE);
            st.m_single.put("a_full_text", Boolean.TRUE);
            st.m_repeating.get("r_version_label").add("1.0");
            st.m_repeating.get("r_version_label").add("CURRENT");
        }
        DfPersistentObject o = m_docbase.instantiate(t);
        o.attach(st);
        m_cache.put(id, new WeakReference<DfPersistentObject>(o));
        o.init();
        return o;
    }

    public synchronized IDfPersistentObject getObject(IDfId id) throws DfException
    {
        if (id == null || id.isNull())
        {
            throw new DfIdNotFoundException("DM_API_E_EXIST: no object with the null id");
        }
        String key = id.getId();
        WeakReference<DfPersistentObject> ref = m_cache.get(key);
        DfPersistentObject cached = ref == null ? null : ref.get();
        if (cached != null && cached.m_state.m_new)
        {
            return cached;
        }
        Object[] head;
        try (PreparedStatement p = conn().prepareStatement("SELECT r_object_type, i_vstamp FROM " + Docbase.ROOT_TYPE
            + "_s WHERE r_object_id = ?"))
        {
            p.setString(1, key);
            try (ResultSet r = p.executeQuery())
            {
                head = r.next() ? new Object[] {r.getString(1), r.getInt(2)} : null;
            }
        }
        catch (SQLException e)
        {
            throw sqlError(e, "get object " + key);
        }
        if (head == null)
        {
            m_cache.remove(key);
            throw new DfIdNotFoundException("DM_API_E_EXIST: Document/object specified by " + key + " does not exist.");
        }
        if (cached != null)
        {
            if (cached.m_state.isDirty() || cached.m_state.m_vstamp == (Integer) head[1])
            {
                return cached;
            }
            load(cached.m_state);
            return cached;
        }
        TypeDef t = m_docbase.type((String) head[0]);
        ObjState st = new ObjState(this, t, key, false);
        load(st);
        DfPersistentObject o = m_docbase.instantiate(t);
        o.attach(st);
        m_cache.put(key, new WeakReference<DfPersistentObject>(o));
        o.init();
        return o;
    }

    /**
     * Reads the stored values of an object into its state.
     */
    synchronized void load(ObjState st) throws DfException
    {
        try (PreparedStatement p = conn().prepareStatement("SELECT * FROM " + st.m_type.m_name + "_all WHERE r_object_id = ?"))
        {
            p.setString(1, st.m_id);
            try (ResultSet r = p.executeQuery())
            {
                if (!r.next())
                {
                    throw new DfIdNotFoundException("DM_API_E_EXIST: Document/object specified by " + st.m_id
                        + " does not exist.");
                }
                for (AttrDef a : st.m_type.m_all)
                {
                    if (!a.m_repeating)
                    {
                        Object raw = r.getObject(a.m_name);
                        st.m_single.put(a.m_name, a.m_type == IDfAttr.DM_TIME
                            ? DfValue.convert(IDfValue.DF_TIME, Docbase.fromSql(raw)) : DfValue.convert(a.m_type, raw));
                    }
                }
                st.m_vstamp = r.getInt("i_vstamp");
            }
            for (List<Object> values : st.m_repeating.values())
            {
                values.clear();
            }
            try (PreparedStatement q = conn().prepareStatement("SELECT attr_name, r_value FROM dmi_repeating "
                + "WHERE r_object_id = ? ORDER BY attr_name, i_position"))
            {
                q.setString(1, st.m_id);
                try (ResultSet r = q.executeQuery())
                {
                    while (r.next())
                    {
                        AttrDef a = st.m_type.find(r.getString(1));
                        if (a != null && a.m_repeating)
                        {
                            st.m_repeating.get(a.m_name).add(fromText(a.m_type, r.getString(2)));
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw sqlError(e, "load " + st.m_id);
        }
        st.m_new = false;
        st.m_dirty.clear();
        st.m_content = null;
    }

    /**
     * @return the values of a repeating attribute of a stored object
     */
    synchronized List<Object> repeatingValues(String id, String attr, int type) throws DfException
    {
        List<Object> values = new ArrayList<Object>();
        for (String text : ids("SELECT r_value FROM dmi_repeating WHERE r_object_id = ? AND attr_name = ? ORDER BY i_position",
            id, attr))
        {
            values.add(fromText(type, text));
        }
        return values;
    }

    static String toText(int type, Object value)
    {
        if (type == IDfAttr.DM_TIME)
        {
            return Docbase.timeText(((com.seldevia.fc.common.IDfTime) value).getDate());
        }
        if (type == IDfAttr.DM_BOOLEAN)
        {
            return ((Boolean) value) ? "1" : "0";
        }
        return new DfValue(type, value).asString();
    }

    static Object fromText(int type, String text)
    {
        if (type == IDfAttr.DM_TIME)
        {
            return new com.seldevia.fc.common.DfTime(Docbase.parseTimeText(text));
        }
        return DfValue.convert(type, text);
    }

    private static Object toSql(AttrDef a, Object value)
    {
        switch (a.m_type)
        {
            case IDfAttr.DM_TIME:
                return Docbase.toSql(((com.seldevia.fc.common.IDfTime) value).getDate());
            case IDfAttr.DM_ID:
                return ((IDfId) value).getId();
            default:
                return value;
        }
    }

    /**
     * Stores an object: inserts it when new, else updates what changed after checking that no other
     * session saved it since it was read (DM_SYSOBJECT_E_VERSION_MISMATCH).
     */
    void store(final ObjState st) throws DfException
    {
        atomic(new Work<Void>()
        {
            public Void run(Connection c) throws SQLException, DfException
            {
                List<TypeDef> chain = st.m_type.chain();
                if (st.m_new)
                {
                    try (PreparedStatement p = c.prepareStatement("INSERT INTO " + Docbase.ROOT_TYPE
                        + "_s (r_object_id, r_object_type, i_vstamp) VALUES (?, ?, 0)"))
                    {
                        p.setString(1, st.m_id);
                        p.setString(2, st.m_type.m_name);
                        p.executeUpdate();
                    }
                    for (TypeDef t : chain.subList(1, chain.size()))
                    {
                        StringBuilder cols = new StringBuilder("r_object_id");
                        StringBuilder marks = new StringBuilder("?");
                        List<AttrDef> singles = new ArrayList<AttrDef>();
                        for (AttrDef a : t.m_own)
                        {
                            if (!a.m_repeating)
                            {
                                cols.append(", ").append(a.m_name);
                                marks.append(", ?");
                                singles.add(a);
                            }
                        }
                        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + t.m_name + "_s (" + cols
                            + ") VALUES (" + marks + ")"))
                        {
                            p.setString(1, st.m_id);
                            for (int i = 0; i < singles.size(); i++)
                            {
                                p.setObject(i + 2, toSql(singles.get(i), st.m_single.get(singles.get(i).m_name)));
                            }
                            p.executeUpdate();
                        }
                    }
                    for (AttrDef a : st.m_type.m_all)
                    {
                        if (a.m_repeating)
                        {
                            writeRepeating(c, st, a);
                        }
                    }
                    st.m_vstamp = 0;
                }
                else
                {
                    try (PreparedStatement p = c.prepareStatement("UPDATE " + Docbase.ROOT_TYPE
                        + "_s SET i_vstamp = i_vstamp + 1 WHERE r_object_id = ? AND i_vstamp = ?"))
                    {
                        p.setString(1, st.m_id);
                        p.setInt(2, st.m_vstamp);
                        if (p.executeUpdate() == 0)
                        {
                            if (typeOf(st.m_id) == null)
                            {
                                throw new DfIdNotFoundException("DM_API_E_EXIST: The object " + st.m_id + " no longer exists");
                            }
                            // the next getObject reads the stored object again
                            m_cache.remove(st.m_id);
                            throw DfException.withId("DM_SYSOBJECT_E_VERSION_MISMATCH", "Version mismatch: the object "
                                + st.m_id + " was changed by another session since it was read");
                        }
                    }
                    for (TypeDef t : chain.subList(1, chain.size()))
                    {
                        List<AttrDef> changed = new ArrayList<AttrDef>();
                        for (AttrDef a : t.m_own)
                        {
                            if (st.m_dirty.contains(a.m_name))
                            {
                                if (a.m_repeating)
                                {
                                    writeRepeating(c, st, a);
                                }
                                else
                                {
                                    changed.add(a);
                                }
                            }
                        }
                        if (changed.isEmpty())
                        {
                            continue;
                        }
                        StringBuilder set = new StringBuilder();
                        for (AttrDef a : changed)
                        {
                            set.append(set.length() > 0 ? ", " : "").append(a.m_name).append(" = ?");
                        }
                        try (PreparedStatement p = c.prepareStatement("UPDATE " + t.m_name + "_s SET " + set
                            + " WHERE r_object_id = ?"))
                        {
                            for (int i = 0; i < changed.size(); i++)
                            {
                                p.setObject(i + 1, toSql(changed.get(i), st.m_single.get(changed.get(i).m_name)));
                            }
                            p.setString(changed.size() + 1, st.m_id);
                            p.executeUpdate();
                        }
                    }
                    st.m_vstamp++;
                }
                if (st.m_content != null)
                {
                    try (PreparedStatement p = c.prepareStatement("MERGE INTO dmi_content (r_object_id, content) KEY (r_object_id) "
                        + "VALUES (?, ?)"))
                    {
                        p.setString(1, st.m_id);
                        p.setBytes(2, st.m_content);
                        p.executeUpdate();
                    }
                }
                return null;
            }
        });
        st.m_single.put("i_vstamp", st.m_vstamp);
        st.m_new = false;
        st.m_dirty.clear();
        st.m_content = null;
    }

    private static void writeRepeating(Connection c, ObjState st, AttrDef a) throws SQLException
    {
        try (PreparedStatement p = c.prepareStatement("DELETE FROM dmi_repeating WHERE r_object_id = ? AND attr_name = ?"))
        {
            p.setString(1, st.m_id);
            p.setString(2, a.m_name);
            p.executeUpdate();
        }
        List<Object> values = st.m_repeating.get(a.m_name);
        if (values.isEmpty())
        {
            return;
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO dmi_repeating VALUES (?, ?, ?, ?)"))
        {
            for (int i = 0; i < values.size(); i++)
            {
                p.setString(1, st.m_id);
                p.setString(2, a.m_name);
                p.setInt(3, i);
                p.setString(4, toText(a.m_type, values.get(i)));
                p.addBatch();
            }
            p.executeBatch();
        }
    }

    /**
     * Removes stored objects (rows, repeating values, content).
     */
    void remove(final List<String> ids) throws DfException
    {
        if (ids.isEmpty())
        {
            return;
        }
        atomic(new Work<Void>()
        {
            public Void run(Connection c) throws SQLException, DfException
            {
                for (String id : ids)
                {
                    String type = typeOf(id);
                    if (type == null)
                    {
                        continue;
                    }
                    List<String> tables = new ArrayList<String>();
                    tables.add("dmi_content");
                    tables.add("dmi_repeating");
                    List<TypeDef> chain = m_docbase.type(type).chain();
                    for (int i = chain.size() - 1; i >= 0; i--)
                    {
                        tables.add(chain.get(i).m_name + "_s");
                    }
                    for (String table : tables)
                    {
                        try (PreparedStatement p = c.prepareStatement("DELETE FROM " + table + " WHERE r_object_id = ?"))
                        {
                            p.setString(1, id);
                            p.executeUpdate();
                        }
                    }
                }
                return null;
            }
        });
        synchronized (this)
        {
            for (String id : ids)
            {
                m_cache.remove(id);
            }
        }
    }

    /**
     * @return the stored content of an object, or null
     */
    synchronized byte[] content(String id) throws DfException
    {
        try (PreparedStatement p = conn().prepareStatement("SELECT content FROM dmi_content WHERE r_object_id = ?"))
        {
            p.setString(1, id);
            try (ResultSet r = p.executeQuery())
            {
                return r.next() ? r.getBytes(1) : null;
            }
        }
        catch (SQLException e)
        {
            throw sqlError(e, "read content of " + id);
        }
    }

    /**
     * Makes sure a user of the settings has its dm_user object (superusers get privileges 16).
     */
    void ensureUser(String user) throws DfException
    {
        if (getUser(user) != null)
        {
            return;
        }
        DfUser u = (DfUser) newObject("dm_user");
        u.setUserName(user);
        u.setUserOSName(user, "");
        u.setUserLoginName(user);
        u.setInt("user_privileges",
            Boolean.parseBoolean(StandInSettings.get().getString("dfc.user." + user + ".superuser", "false")) ? 16 : 0);
        u.save();
    }

    public void dequeue(IDfId queueItemId) throws DfException
    {
        DfQueueItem item = (DfQueueItem) getObject(queueItemId);
        item.setBoolean("delete_flag", true);
        item.setString("dequeued_by", m_user);
        item.setTime("dequeued_date", DfSysObject.now());
        item.save();
    }

    // ------------------------------------------------------------------ queries

    /**
     * Runs a statement of the query language.
     */
    IDfCollection execute(String dql) throws DfException
    {
        return new DqlRunner(this).run(dql);
    }

    @Override
    public String toString()
    {
        return "session of " + m_user + " with " + m_docbase.m_name;
    }
}
