/*
 * Stand-in for the content repository's client library: one repository kept in an embedded H2
 * database.
 */
package com.seldevia.fc.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.seldevia.fc.client.impl.StandInSettings;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.tools.RegistryPasswordUtils;

/**
 * A repository (docbase): an H2 database file at the place the setting
 * dfc.docbase.&lt;name&gt;.path gives (relative to the working directory; a system property of the
 * same name overrides it, so a test can use a fresh repository; a changed path opens the repository at
 * the new place for the sessions opened afterwards). When the file does not exist yet
 * the repository is created: the stand-in's bookkeeping tables, the basic object types, the users
 * of the settings, the dm_docbase_config object, then the statements of the schema scripts that
 * dfc.docbase.schema names (query-language files on the classpath or on disk).
 * <p>
 * Storage: each object has a row in dmi_persistent_s and one in the table &lt;type&gt;_s of each
 * type of its chain; repeating values are rows of dmi_repeating (as text), content is a row of
 * dmi_content. The type list is dmi_type_def / dmi_attr_def (the view dm_type shows it).
 */
final class Docbase
{
    static final String ROOT_TYPE = "dmi_persistent";
    static final String NULL_ID = "0000000000000000";
    private static final DateTimeFormatter TEXT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /** Attempts, 0.5 s apart, to open a docbase whose file another process is opening too. */
    private static final int OPEN_ATTEMPTS = 10;

    private static final Map<String, Docbase> s_docbases = new ConcurrentHashMap<String, Docbase>();

    /** Basic object types: name, super type, tag, attributes in CREATE TYPE syntax. */
    private static final String[][] BASE_TYPES = {
        {"dm_sysobject", ROOT_TYPE, "08", "object_name STRING(255), title STRING(400), subject STRING(192), "
            + "authors STRING(48) REPEATING, keywords STRING(48) REPEATING, a_application_type STRING(32), "
            + "a_status STRING(16), r_creation_date TIME, r_modify_date TIME, r_modifier STRING(32), "
            + "r_creator_name STRING(32), a_is_hidden BOOLEAN, a_content_type STRING(32), r_content_size INTEGER, "
            + "r_page_cnt INTEGER, a_full_text BOOLEAN, owner_name STRING(32), owner_permit INTEGER, "
            + "group_name STRING(32), group_permit INTEGER, world_permit INTEGER, acl_name STRING(32), "
            + "acl_domain STRING(32), language_code STRING(5), i_chronicle_id ID, i_antecedent_id ID, "
            + "r_version_label STRING(32) REPEATING, i_latest_flag BOOLEAN, r_lock_owner STRING(32), "
            + "r_lock_date TIME, i_folder_id ID REPEATING, r_aspect_name STRING(64) REPEATING, "
            + "i_is_reference BOOLEAN, i_is_replica BOOLEAN"},
        {"dm_document", "dm_sysobject", "09", ""},
        {"dm_folder", "dm_sysobject", "0b", ""},
        {"dm_cabinet", "dm_folder", "0c", "is_private BOOLEAN"},
        {"dm_registered", "dm_sysobject", "19", "table_name STRING(64), table_owner STRING(64), "
            + "column_name STRING(64) REPEATING, column_datatype STRING(64) REPEATING, owner_table_permit INTEGER, "
            + "group_table_permit INTEGER, world_table_permit INTEGER"},
        {"dm_docbase_config", "dm_sysobject", "3c", "r_dbms_name STRING(32), r_docbase_id INTEGER"},
        {"dm_message_archive", "dm_document", "09", "message_id STRING(255), parent_message_id STRING(255), "
            + "i_sharing_parent ID"},
        {"dm_relation", ROOT_TYPE, "37", "relation_name STRING(32), parent_id ID, child_id ID, child_label STRING(32), "
            + "permanent_link BOOLEAN, order_no INTEGER, description STRING(250)"},
        {"dm_user", ROOT_TYPE, "11", "user_name STRING(32), user_os_name STRING(32), user_os_domain STRING(16), "
            + "user_address STRING(80), user_login_name STRING(80), user_privileges INTEGER, client_capability INTEGER, "
            + "user_password STRING(64), user_group_name STRING(32), default_folder STRING(200), user_state INTEGER"},
        {"dm_group", ROOT_TYPE, "12", "group_name STRING(32), group_class STRING(32), description STRING(255), "
            + "owner_name STRING(32), group_admin STRING(32), is_private BOOLEAN, users_names STRING(32) REPEATING, "
            + "groups_names STRING(32) REPEATING"},
        {"dm_acl", ROOT_TYPE, "45", "object_name STRING(32), owner_name STRING(32), description STRING(128), "
            + "acl_class INTEGER, r_accessor_name STRING(32) REPEATING, r_accessor_permit INTEGER REPEATING, "
            + "r_accessor_xpermit INTEGER REPEATING"},
        {"dmi_queue_item", ROOT_TYPE, "1b", "name STRING(32), item_id ID, item_name STRING(255), item_type STRING(32), "
            + "event STRING(64), priority INTEGER, date_sent TIME, sent_by STRING(32), message STRING(800), "
            + "delete_flag BOOLEAN, task_state STRING(10), sign_off_user STRING(32), dequeued_by STRING(32), "
            + "dequeued_date TIME, due_date TIME"},
    };

    /** Classes of the stand-in for the basic types (a registered class of the BOF registry comes first). */
    private static final Map<String, String> BASE_CLASSES = new HashMap<String, String>();
    static
    {
        BASE_CLASSES.put("dm_sysobject", DfSysObject.class.getName());
        BASE_CLASSES.put("dm_document", DfDocument.class.getName());
        BASE_CLASSES.put("dm_folder", DfFolder.class.getName());
        BASE_CLASSES.put("dm_message_archive", "com.seldevia.services.message.DfMessageArchive");
        BASE_CLASSES.put("dm_relation", DfRelation.class.getName());
        BASE_CLASSES.put("dm_user", DfUser.class.getName());
        BASE_CLASSES.put("dm_group", DfGroup.class.getName());
        BASE_CLASSES.put("dm_acl", DfACL.class.getName());
        BASE_CLASSES.put("dmi_queue_item", DfQueueItem.class.getName());
    }

    final String m_name;
    final int m_id;
    private final String m_url;
    private final Map<String, TypeDef> m_types = new ConcurrentHashMap<String, TypeDef>();
    private final Map<String, Long> m_misses = new ConcurrentHashMap<String, Long>();

    private Docbase(String name, int id, String url)
    {
        m_name = name;
        m_id = id;
        m_url = url;
    }

    /**
     * @param name a docbase name
     * @return the open repository of that name, created when its database does not exist yet
     * @throws DfServiceException when the settings name no such docbase or it can't be opened
     */
    static Docbase get(String name) throws DfServiceException
    {
        if (name == null)
        {
            throw new DfServiceException("DM_DOCBROKER_E_NO_SERVERS_FOR_DOCBASE: no docbase name given");
        }
        String path = StandInSettings.get().getString("dfc.docbase." + name + ".path", null);
        Docbase docbase = s_docbases.get(name);
        if (docbase != null && docbase.isAt(path))
        {
            return docbase;
        }
        synchronized (s_docbases)
        {
            docbase = s_docbases.get(name);
            if (docbase == null || !docbase.isAt(path))
            {
                docbase = open(name);
                s_docbases.put(name, docbase);
            }
            return docbase;
        }
    }

    /**
     * @param id an object id
     * @return the name of the open or configured docbase whose id the object id carries, or null
     */
    static String nameOfId(String id)
    {
        if (id == null || id.length() != 16)
        {
            return null;
        }
        int docbaseId = Integer.parseInt(id.substring(2, 8), 16);
        StandInSettings settings = StandInSettings.get();
        for (String name : settings.getNames("dfc.docbase."))
        {
            if (!name.equals("schema") && !name.equals("dbms_name")
                && Integer.parseInt(settings.getString("dfc.docbase." + name + ".id", "0")) == docbaseId)
            {
                return name;
            }
        }
        return null;
    }

    private static Docbase open(String name) throws DfServiceException
    {
        StandInSettings settings = StandInSettings.get();
        String path = settings.getString("dfc.docbase." + name + ".path", null);
        if (path == null)
        {
            throw new DfServiceException("DM_DOCBROKER_E_NO_SERVERS_FOR_DOCBASE: the settings name no docbase " + name);
        }
        int id = Integer.parseInt(settings.getString("dfc.docbase." + name + ".id", "1"));
        String url = "jdbc:h2:file:" + new File(path).getAbsolutePath() + ";AUTO_SERVER=TRUE;AUTO_RECONNECT=TRUE;DATABASE_TO_LOWER=TRUE"
            + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000;INIT=CREATE SCHEMA IF NOT EXISTS dm_dbo\\;SET SCHEMA dm_dbo";
        Docbase docbase = new Docbase(name, id, url);
        for (int attempt = 1;; attempt++)
        {
            try (Connection c = docbase.connect())
            {
                boolean exists;
                try (ResultSet r = c.getMetaData().getTables(null, "dm_dbo", "dmi_type_def", null))
                {
                    exists = r.next();
                }
                if (exists)
                {
                    docbase.loadTypes(c);
                }
                else
                {
                    docbase.create(c);
                }
                return docbase;
            }
            catch (SQLException | DfException e)
            {
                if (e instanceof SQLException && lostRace((SQLException) e, attempt))
                {
                    continue;
                }
                DfServiceException se = new DfServiceException("Cannot open the docbase " + name + " at " + path + ": "
                    + e.getMessage());
                se.initCause(e);
                throw se;
            }
        }
    }

    private boolean isAt(String path)
    {
        return path != null && m_url.startsWith("jdbc:h2:file:" + new File(path).getAbsolutePath() + ";");
    }

    Connection connect() throws SQLException
    {
        for (int attempt = 1;; attempt++)
        {
            try
            {
                return DriverManager.getConnection(m_url, "sa", "");
            }
            catch (SQLException e)
            {
                if (!lostRace(e, attempt))
                {
                    throw e;
                }
            }
        }
    }

    /**
     * The first process to open the file serves it to the others. When it exits, they reconnect and
     * a new one may open it at the same moment: the one that loses that race (8000, 90020, 90067)
     * waits and tries again.
     * @return whether to try again
     */
    private static boolean lostRace(SQLException e, int attempt)
    {
        int code = e.getErrorCode();
        if (attempt >= OPEN_ATTEMPTS || (code != 8000 && code != 90020 && code != 90067))
        {
            return false;
        }
        try
        {
            Thread.sleep(500);
            return true;
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ------------------------------------------------------------------ creation

    private void create(Connection c) throws SQLException, DfException
    {
        DfLogger.info(this, "Creating the docbase " + m_name + " (" + m_url + ")", null, null);
        try (Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE dmi_type_def (r_object_id VARCHAR(16) PRIMARY KEY, name VARCHAR(64) UNIQUE, "
                + "super_name VARCHAR(64), tag VARCHAR(2), type_category INTEGER DEFAULT 0, "
                + "default_acl_name VARCHAR(32) DEFAULT '', default_acl_domain VARCHAR(32) DEFAULT '', pos INTEGER)");
            s.execute("CREATE TABLE dmi_attr_def (type_name VARCHAR(64), pos INTEGER, attr_name VARCHAR(64), "
                + "data_type INTEGER, attr_length INTEGER, repeating BOOLEAN, PRIMARY KEY (type_name, pos))");
            s.execute("CREATE TABLE dmi_repeating (r_object_id VARCHAR(16), attr_name VARCHAR(64), i_position INTEGER, "
                + "r_value VARCHAR(4000), PRIMARY KEY (r_object_id, attr_name, i_position))");
            s.execute("CREATE INDEX dmi_repeating_value ON dmi_repeating (attr_name, r_value)");
            s.execute("CREATE TABLE dmi_content (r_object_id VARCHAR(16) PRIMARY KEY, content BLOB)");
            s.execute("CREATE SEQUENCE dmi_id_seq");
            s.execute("CREATE VIEW dm_type AS SELECT r_object_id, name, super_name, type_category FROM dmi_type_def");
            s.execute("CREATE TABLE " + ROOT_TYPE + "_s (r_object_id VARCHAR(16) PRIMARY KEY, "
                + "r_object_type VARCHAR(64), i_vstamp INTEGER DEFAULT 0)");
        }
        List<AttrDef> rootAttrs = new ArrayList<AttrDef>();
        rootAttrs.add(new AttrDef("r_object_id", IDfAttr.DM_ID, 16, false));
        rootAttrs.add(new AttrDef("r_object_type", IDfAttr.DM_STRING, 64, false));
        rootAttrs.add(new AttrDef("i_vstamp", IDfAttr.DM_INTEGER, 0, false));
        TypeDef root = new TypeDef(ROOT_TYPE, null, "00", rootAttrs);
        insertTypeDef(c, root);
        m_types.put(ROOT_TYPE, root);
        for (String[] t : BASE_TYPES)
        {
            createType(c, t[0], t[1], t[2], Dql.parseAttrDefs(t[3]));
        }

        DfSession session = new DfSession(this, null, ownerName(), c);
        StandInSettings settings = StandInSettings.get();
        for (String user : settings.getNames("dfc.user."))
        {
            session.ensureUser(user);
        }
        DfSysObject config = (DfSysObject) session.newObject("dm_docbase_config");
        config.setObjectName(m_name);
        config.setString("r_dbms_name", settings.getString("dfc.docbase.dbms_name", "DB2"));
        config.setInt("r_docbase_id", m_id);
        config.save();

        for (String script : settings.getString("dfc.docbase.schema", "").split(","))
        {
            if (!script.trim().isEmpty())
            {
                runScript(session, script.trim());
            }
        }
    }

    private void runScript(DfSession session, String script) throws DfException
    {
        String text;
        File file = new File(script);
        try (InputStream in = file.isFile() ? new FileInputStream(file)
            : Docbase.class.getClassLoader().getResourceAsStream(script))
        {
            if (in == null)
            {
                throw new DfException("Schema script not found: " + script);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new DfException("Cannot read the schema script " + script, e);
        }
        for (String statement : Dql.splitScript(text))
        {
            session.execute(statement).close();
        }
    }

    /**
     * @return the user that owns the docbase: dfc.docbase.owner, else the first superuser of the
     *         settings, else dmadmin
     */
    String ownerName()
    {
        StandInSettings settings = StandInSettings.get();
        String owner = settings.getString("dfc.docbase.owner", null);
        if (owner != null)
        {
            return owner;
        }
        for (String user : settings.getNames("dfc.user."))
        {
            if (Boolean.parseBoolean(settings.getString("dfc.user." + user + ".superuser", "false")))
            {
                return user;
            }
        }
        return "dmadmin";
    }

    // ------------------------------------------------------------------ types

    /**
     * @param name a type name
     * @return the type, or null when there is none of that name
     */
    TypeDef type(String name)
    {
        if (name == null)
        {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        TypeDef t = m_types.get(key);
        long now = System.currentTimeMillis();
        Long lastMiss = m_misses.get(key);
        if (t == null && (lastMiss == null || now - lastMiss > 1000))
        {
            // another process may have created it since (names that are no types, such as
            // registered tables, are looked up again at most once a second)
            m_misses.put(key, now);
            try (Connection c = connect())
            {
                loadTypes(c);
            }
            catch (SQLException e)
            {
                return null;
            }
            t = m_types.get(key);
        }
        return t;
    }

    /**
     * @param name a type name
     * @return the names of the type and of all its subtypes
     */
    List<String> subtypeNames(String name)
    {
        List<String> names = new ArrayList<String>();
        for (TypeDef t : m_types.values())
        {
            if (t.isA(name))
            {
                names.add(t.m_name);
            }
        }
        return names;
    }

    /**
     * @param attrName an attribute name
     * @return the data type of the first attribute of that name among the types, or -1
     */
    int attrType(String attrName)
    {
        for (TypeDef t : m_types.values())
        {
            for (AttrDef a : t.m_own)
            {
                if (a.m_name.equalsIgnoreCase(attrName))
                {
                    return a.m_type;
                }
            }
        }
        return -1;
    }

    private synchronized void loadTypes(Connection c) throws SQLException
    {
        Map<String, String[]> defs = new HashMap<String, String[]>();
        List<String> order = new ArrayList<String>();
        try (Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT name, super_name, tag, default_acl_name, default_acl_domain "
                 + "FROM dmi_type_def ORDER BY pos"))
        {
            while (r.next())
            {
                defs.put(r.getString(1), new String[] {r.getString(2), r.getString(3), r.getString(4), r.getString(5)});
                order.add(r.getString(1));
            }
        }
        Map<String, List<AttrDef>> attrs = new HashMap<String, List<AttrDef>>();
        try (Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT type_name, attr_name, data_type, attr_length, repeating "
                 + "FROM dmi_attr_def ORDER BY type_name, pos"))
        {
            while (r.next())
            {
                attrs.computeIfAbsent(r.getString(1), k -> new ArrayList<AttrDef>())
                    .add(new AttrDef(r.getString(2), r.getInt(3), r.getInt(4), r.getBoolean(5)));
            }
        }
        for (String name : order)
        {
            String[] d = defs.get(name);
            TypeDef existing = m_types.get(name);
            if (existing == null)
            {
                TypeDef superType = d[0] == null ? null : m_types.get(d[0]);
                existing = new TypeDef(name, superType, d[1], attrs.getOrDefault(name, new ArrayList<AttrDef>()));
                m_types.put(name, existing);
            }
            existing.m_defaultAcl = d[2] == null ? "" : d[2];
            existing.m_defaultAclDomain = d[3] == null ? "" : d[3];
        }
    }

    /**
     * Creates a type: its table, its views and its entries in the type list.
     */
    synchronized TypeDef createType(Connection c, String name, String superName, String tag, List<AttrDef> own)
        throws SQLException, DfException
    {
        name = name.toLowerCase(Locale.ROOT);
        if (type(name) != null)
        {
            throw DfException.withId("DM_QUERY2_E_TYPE_ALREADY_EXISTS", "The type " + name + " already exists");
        }
        TypeDef superType = type(superName == null ? ROOT_TYPE : superName);
        if (superType == null)
        {
            throw DfException.withId("DM_QUERY2_E_BAD_SUPERTYPE", "The super type " + superName + " does not exist");
        }
        for (AttrDef a : own)
        {
            if (superType.find(a.m_name) != null)
            {
                throw DfException.withId("DM_TYPE_MGR_E_DUPLICATE_ATTR", "The attribute " + a.m_name
                    + " is already defined for " + superType.m_name);
            }
        }
        TypeDef t = new TypeDef(name, superType, tag == null ? superType.m_tag : tag, own);
        StringBuilder table = new StringBuilder("CREATE TABLE " + name + "_s (r_object_id VARCHAR(16) PRIMARY KEY");
        for (AttrDef a : own)
        {
            if (!a.m_repeating)
            {
                table.append(", ").append(a.m_name).append(' ').append(a.sqlType());
            }
        }
        table.append(')');
        StringBuilder view = new StringBuilder("CREATE VIEW " + name + "_all AS SELECT t0.r_object_id");
        StringBuilder from = new StringBuilder(" FROM " + ROOT_TYPE + "_s t0");
        List<TypeDef> chain = t.chain();
        for (int i = 0; i < chain.size(); i++)
        {
            for (AttrDef a : chain.get(i).m_own)
            {
                if (!a.m_repeating && !a.m_name.equals("r_object_id"))
                {
                    view.append(", t").append(i).append('.').append(a.m_name);
                }
            }
            if (i > 0)
            {
                from.append(" JOIN ").append(chain.get(i).m_name).append("_s t").append(i).append(" ON t").append(i)
                    .append(".r_object_id = t0.r_object_id");
            }
        }
        try (Statement s = c.createStatement())
        {
            s.execute(table.toString());
            s.execute(view.append(from).toString());
            s.execute("CREATE VIEW " + name + " AS SELECT * FROM " + name + "_all"
                + (t.isA("dm_sysobject") ? " WHERE i_latest_flag" : ""));
        }
        insertTypeDef(c, t);
        m_types.put(name, t);
        return t;
    }

    private void insertTypeDef(Connection c, TypeDef t) throws SQLException
    {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO dmi_type_def (r_object_id, name, super_name, tag, pos) "
            + "VALUES (?, ?, ?, ?, (SELECT COUNT(*) FROM dmi_type_def))"))
        {
            p.setString(1, newId(c, "03"));
            p.setString(2, t.m_name);
            p.setString(3, t.m_super == null ? null : t.m_super.m_name);
            p.setString(4, t.m_tag);
            p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO dmi_attr_def VALUES (?, ?, ?, ?, ?, ?)"))
        {
            for (int i = 0; i < t.m_own.size(); i++)
            {
                AttrDef a = t.m_own.get(i);
                p.setString(1, t.m_name);
                p.setInt(2, i);
                p.setString(3, a.m_name);
                p.setInt(4, a.m_type);
                p.setInt(5, a.m_length);
                p.setBoolean(6, a.m_repeating);
                p.executeUpdate();
            }
        }
    }

    void setDefaultAcl(Connection c, TypeDef t, String acl, String domain) throws SQLException
    {
        try (PreparedStatement p = c.prepareStatement(
            "UPDATE dmi_type_def SET default_acl_name = ?, default_acl_domain = ? WHERE name = ?"))
        {
            p.setString(1, acl);
            p.setString(2, domain);
            p.setString(3, t.m_name);
            p.executeUpdate();
        }
        t.m_defaultAcl = acl;
        t.m_defaultAclDomain = domain;
    }

    /**
     * @param c a connection
     * @param tag the two hex digits of the object's type
     * @return a new object id: tag, docbase id (6 hex digits), serial number (8 hex digits)
     */
    String newId(Connection c, String tag) throws SQLException
    {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT NEXT VALUE FOR dmi_id_seq"))
        {
            r.next();
            return String.format("%s%06x%08x", tag, m_id, r.getLong(1));
        }
    }

    // ------------------------------------------------------------------ classes

    /**
     * @param t a type
     * @return a new instance of the class that represents the type's objects: the class the BOF
     *         registry names for the type or its nearest super type, else the stand-in's own
     */
    DfPersistentObject instantiate(TypeDef t) throws DfException
    {
        StandInSettings settings = StandInSettings.get();
        for (TypeDef x = t; x != null; x = x.m_super)
        {
            String className = settings.getRegisteredClass("type", x.m_name);
            if (className == null)
            {
                className = BASE_CLASSES.get(x.m_name);
            }
            if (className != null)
            {
                Object o = newInstance(className, "type " + x.m_name);
                if (!(o instanceof DfPersistentObject))
                {
                    throw new DfException("The class " + className + " of the type " + x.m_name + " is no persistent object");
                }
                return (DfPersistentObject) o;
            }
        }
        return new DfPersistentObject();
    }

    static Object newInstance(String className, String what) throws DfException
    {
        try
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, loader != null ? loader : Docbase.class.getClassLoader());
            return c.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError e)
        {
            DfException de = new DfException("DM_VEL_INSTANTIATION_ERROR: cannot instantiate " + className + " for "
                + what + ": " + e, e);
            throw de;
        }
    }

    // ------------------------------------------------------------------ users

    /**
     * Checks a login: a user of the settings (dfc.user.&lt;name&gt;.password, plain or as
     * RegistryPasswordUtils encrypts it), else a dm_user object whose password was set.
     */
    void authenticate(Connection c, String user, String password) throws DfServiceException
    {
        if (user == null || user.isEmpty())
        {
            throw new DfIdentityException("DM_SESSION_E_AUTHENTICATION_FAILURE: no user name");
        }
        String expected = StandInSettings.get().getString("dfc.user." + user + ".password", null);
        if (expected != null)
        {
            if (expected.startsWith("DM_ENCR_TEXT="))
            {
                try
                {
                    expected = RegistryPasswordUtils.decrypt(expected);
                }
                catch (DfException e)
                {
                    throw new DfServiceException("Bad password setting for " + user);
                }
            }
            if (expected.equals(password))
            {
                return;
            }
        }
        else if (password != null && !password.isEmpty())
        {
            try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM dm_user WHERE user_name = ? AND user_password = ?"))
            {
                p.setString(1, user);
                p.setString(2, hash(password));
                try (ResultSet r = p.executeQuery())
                {
                    r.next();
                    if (r.getInt(1) > 0)
                    {
                        return;
                    }
                }
            }
            catch (SQLException e)
            {
                throw new DfServiceException("Cannot check the login of " + user + ": " + e.getMessage());
            }
        }
        throw new DfAuthenticationException("DM_SESSION_E_AUTHENTICATION_FAILURE: Authentication failed for user "
            + user + " with docbase " + m_name);
    }

    static String hash(String password)
    {
        try
        {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
            {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ times

    /** Times are kept as UTC wall-clock TIMESTAMP values, to the second. */
    static LocalDateTime toSql(Date date)
    {
        return date == null ? null
            : LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
    }

    static Date fromSql(Object value)
    {
        if (value instanceof LocalDateTime)
        {
            return Date.from(((LocalDateTime) value).toInstant(ZoneOffset.UTC));
        }
        if (value instanceof java.sql.Timestamp)
        {
            return Date.from(((java.sql.Timestamp) value).toLocalDateTime().toInstant(ZoneOffset.UTC));
        }
        if (value instanceof java.sql.Date)
        {
            return Date.from(((java.sql.Date) value).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC));
        }
        return null;
    }

    static String timeText(Date date)
    {
        return date == null ? "" : TEXT_TIME.format(toSql(date));
    }

    static Date parseTimeText(String text)
    {
        return text == null || text.isEmpty() ? null : fromSql(LocalDateTime.parse(text, TEXT_TIME));
    }

    @Override
    public String toString()
    {
        return "docbase " + m_name;
    }
}
