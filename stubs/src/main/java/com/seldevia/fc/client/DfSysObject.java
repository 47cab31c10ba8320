/*
 * Stand-in for the content repository's client library: a system object (document, folder, ...).
 */
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOperation;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContext;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.client.impl.StandInSettings;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

/**
 * A system object. Folder links are the repeating attribute i_folder_id; content is stored at save;
 * checkin makes a new version (same i_chronicle_id, i_latest_flag moves to it); destroy and
 * destroyAllVersions go through the hooks doDestroy / doDestroyAllVersions, and the full-text export
 * through customExportForIndexing, each also run on the instances of the object's aspects (which
 * share the object's values).
 */
public class DfSysObject extends DfPersistentObject implements IDfSysObject, IPersistentObjectInternal, IDfAspects
{
    /** set on the instance of an aspect: the object's own work is done by the object's instance */
    private boolean m_aspectView;
    private List<String> m_aspectNames = Collections.emptyList();
    private List<DfSysObject> m_aspects = Collections.emptyList();

    public DfSysObject()
    {
    }

    private String user()
    {
        try
        {
            return st().m_session.getLoginUserName();
        }
        catch (DfException e)
        {
            return "";
        }
    }

    private void put(String name, Object value) throws DfException
    {
        st().m_single.put(name, value);
        st().m_dirty.add(name);
    }

    // ---- names and permissions

    public String getObjectName() throws DfException
    {
        return getString("object_name");
    }

    public void setObjectName(String name) throws DfException
    {
        setString("object_name", name);
    }

    public String getTitle() throws DfException
    {
        return getString("title");
    }

    public void setTitle(String title) throws DfException
    {
        setString("title", title);
    }

    public String getTypeName()
    {
        return m_state == null ? null : m_state.m_type.m_name;
    }

    public String getOwnerName() throws DfException
    {
        return getString("owner_name");
    }

    public void setOwnerName(String ownerName) throws DfException
    {
        setString("owner_name", ownerName);
    }

    public void setGroupName(String groupName) throws DfException
    {
        setString("group_name", groupName);
    }

    public void setOwnerPermit(int permit) throws DfException
    {
        setInt("owner_permit", permit);
    }

    public void setGroupPermit(int permit) throws DfException
    {
        setInt("group_permit", permit);
    }

    public void setWorldPermit(int permit) throws DfException
    {
        setInt("world_permit", permit);
    }

    public void setACLDomain(String domain) throws DfException
    {
        setString("acl_domain", domain);
    }

    public void setACL(IDfACL acl) throws DfException
    {
        setString("acl_name", ((DfPersistentObject) acl).getString("object_name"));
        setString("acl_domain", ((DfPersistentObject) acl).getString("owner_name"));
    }

    public IDfId getChronicleId() throws DfException
    {
        return getId("i_chronicle_id");
    }

    public IDfTime getModifyDate() throws DfException
    {
        return getTime("r_modify_date");
    }

    public void setHidden(boolean hidden) throws DfException
    {
        setBoolean("a_is_hidden", hidden);
    }

    public void setFullText(boolean fullText) throws DfException
    {
        setBoolean("a_full_text", fullText);
    }

    public boolean getFullText() throws DfException
    {
        return getBoolean("a_full_text");
    }

    // ---- folders

    public void link(String folder) throws DfException
    {
        String id = folderId(folder);
        if (findString("i_folder_id", id) < 0)
        {
            appendString("i_folder_id", id);
        }
    }

    public void unlink(String folder) throws DfException
    {
        String id = folderId(folder);
        int index = findString("i_folder_id", id);
        if (index < 0)
        {
            throw DfException.withId("DM_SYSOBJECT_E_NOT_LINKED", getTypeName() + " " + st().m_id
                + " is not linked to " + folder);
        }
        remove("i_folder_id", index);
    }

    private String folderId(String folder) throws DfException
    {
        DfSession session = st().m_session;
        String id = folder != null && folder.startsWith("/") ? session.folderIdByPath(folder) : folder;
        if (id == null || !new DfId(id).isObjectId() || session.typeOf(id) == null
            || !session.docbase().type(session.typeOf(id)).isA("dm_folder"))
        {
            throw DfException.withId("DM_API_E_EXIST", "The folder " + folder + " does not exist");
        }
        return id;
    }

    public int getFolderIdCount() throws DfException
    {
        return getValueCount("i_folder_id");
    }

    public IDfId getFolderId(int index) throws DfException
    {
        return getRepeatingId("i_folder_id", index);
    }

    // ---- content

    public void setContentType(String format) throws DfException
    {
        setString("a_content_type", format);
    }

    private void content(byte[] bytes) throws DfException
    {
        st().m_content = bytes;
        put("r_content_size", bytes.length);
        put("r_page_cnt", 1);
    }

    public void setContent(ByteArrayOutputStream content) throws DfException
    {
        content(content.toByteArray());
    }

    public void setFile(String path) throws DfException
    {
        try
        {
            content(Files.readAllBytes(new File(path).toPath()));
        }
        catch (IOException e)
        {
            throw new DfException("DM_SYSOBJECT_E_CANT_ACCESS_FILE: cannot read " + path, e);
        }
        if (getString("a_content_type").isEmpty())
        {
            String lower = path.toLowerCase(java.util.Locale.ROOT);
            setContentType(lower.endsWith(".xml") ? "xml" : lower.endsWith(".txt") ? "crtext" : "binary");
        }
    }

    private byte[] bytes() throws DfException
    {
        byte[] bytes = st().m_content != null ? st().m_content : st().m_new ? null : st().m_session.content(st().m_id);
        if (bytes == null)
        {
            throw DfException.withId("DM_SYSOBJECT_E_NO_CONTENT", "The object " + st().m_id + " has no content");
        }
        return bytes;
    }

    public ByteArrayInputStream getContent() throws DfException
    {
        return new ByteArrayInputStream(bytes());
    }

    public String getFile(String path) throws DfException
    {
        byte[] bytes = bytes();
        File file = path != null ? new File(path)
            : new File(DfClient.getLocalClient().getClientConfig().getString("local_path"), st().m_id + "." + extension());
        try
        {
            Files.write(file.toPath(), bytes);
        }
        catch (IOException e)
        {
            throw new DfException("DM_SYSOBJECT_E_CANT_ACCESS_FILE: cannot write " + file, e);
        }
        return file.getPath();
    }

    private String extension() throws DfException
    {
        String format = getString("a_content_type");
        return format.isEmpty() || format.equals("crtext") || format.equals("text") ? "txt" : format;
    }

    public long getContentSize() throws DfException
    {
        return getInt("r_content_size");
    }

    public int getPageCount() throws DfException
    {
        return getInt("r_page_cnt");
    }

    // ---- saving, versions, destroying

    @Override
    public void save() throws DfException
    {
        stamp(false);
        super.save();
    }

    public void saveLock() throws DfException
    {
        stamp(true);
        super.save();
    }

    /**
     * @return the current time to the second, as the docbase keeps times
     */
    static DfTime now()
    {
        return new DfTime(new Date(System.currentTimeMillis() / 1000 * 1000));
    }

    private void stamp(boolean keepLock) throws DfException
    {
        DfTime now = now();
        if (st().m_new)
        {
            put("r_creation_date", now);
            put("r_creator_name", user());
            if (getString("owner_name").isEmpty())
            {
                put("owner_name", user());
            }
        }
        put("r_modify_date", now);
        put("r_modifier", user());
        if (!keepLock && !getString("r_lock_owner").isEmpty())
        {
            put("r_lock_owner", "");
            put("r_lock_date", new DfTime((Date) null));
        }
    }

    /**
     * @return a new state with this object's current values under a new id
     */
    private ObjState copy() throws DfException
    {
        DfSession session = st().m_session;
        String id;
        try
        {
            id = session.docbase().newId(session.conn(), st().m_type.m_tag);
        }
        catch (java.sql.SQLException e)
        {
            throw DfSession.sqlError(e, "new id");
        }
        ObjState ns = new ObjState(session, st().m_type, id, true);
        for (Map.Entry<String, Object> e : st().m_single.entrySet())
        {
            if (!e.getKey().equals("r_object_id") && !e.getKey().equals("r_object_type"))
            {
                ns.m_single.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, List<Object>> e : st().m_repeating.entrySet())
        {
            ns.m_repeating.put(e.getKey(), new ArrayList<Object>(e.getValue()));
        }
        ns.m_content = st().m_content != null ? st().m_content : st().m_new ? null : session.content(st().m_id);
        DfTime now = now();
        ns.m_single.put("r_creation_date", now);
        ns.m_single.put("r_modify_date", now);
        ns.m_single.put("r_creator_name", user());
        ns.m_single.put("r_modifier", user());
        ns.m_single.put("r_lock_owner", "");
        ns.m_single.put("r_lock_date", new DfTime((Date) null));
        ns.m_single.put("i_latest_flag", Boolean.TRUE);
        return ns;
    }

    public IDfId saveAsNew(boolean shareContent) throws DfException
    {
        ObjState ns = copy();
        ns.m_single.put("i_chronicle_id", new DfId(ns.m_id));
        ns.m_single.put("i_antecedent_id", DfId.DF_NULLID);
        List<Object> labels = ns.m_repeating.get("r_version_label");
        labels.clear();
        labels.add("1.0");
        labels.add("CURRENT");
        st().m_session.store(ns);
        return new DfId(ns.m_id);
    }

    public boolean isCheckedOut() throws DfException
    {
        return !getString("r_lock_owner").isEmpty();
    }

    public void checkout() throws DfException
    {
        if (st().m_new)
        {
            throw DfException.withId("DM_SYSOBJECT_E_CANT_CHECKOUT_NEW", "A new object can't be checked out");
        }
        if (isCheckedOut())
        {
            throw DfException.withId("DM_SYSOBJECT_E_LOCKED", "The object " + st().m_id + " is locked by "
                + getString("r_lock_owner"));
        }
        put("r_lock_owner", user());
        put("r_lock_date", now());
        super.save();
    }

    public void cancelCheckout() throws DfException
    {
        st().m_session.load(st());
        put("r_lock_owner", "");
        put("r_lock_date", new DfTime((Date) null));
        super.save();
    }

    public IDfId checkin(boolean keepLock, String versionLabels) throws DfException
    {
        if (!isCheckedOut())
        {
            throw DfException.withId("DM_SYSOBJECT_E_NOT_CHECKED_OUT", "The object " + st().m_id + " is not checked out");
        }
        final ObjState ns = copy();
        List<Object> labels = ns.m_repeating.get("r_version_label");
        String implicit = labels.isEmpty() ? "1.0" : labels.get(0).toString();
        labels.clear();
        labels.add(nextVersion(implicit));
        labels.add("CURRENT");
        if (versionLabels != null)
        {
            for (String label : versionLabels.split(","))
            {
                if (!label.trim().isEmpty() && !labels.contains(label.trim()))
                {
                    labels.add(label.trim());
                }
            }
        }
        ns.m_single.put("i_antecedent_id", new DfId(st().m_id));
        if (keepLock)
        {
            ns.m_single.put("r_lock_owner", user());
            ns.m_single.put("r_lock_date", now());
        }
        final ObjState old = st();
        old.m_session.atomic(new DfSession.Work<Void>()
        {
            public Void run(java.sql.Connection c) throws DfException
            {
                old.m_session.load(old);
                old.m_single.put("i_latest_flag", Boolean.FALSE);
                old.m_single.put("r_lock_owner", "");
                old.m_single.put("r_lock_date", new DfTime((Date) null));
                old.m_repeating.get("r_version_label").remove("CURRENT");
                old.m_dirty.add("i_latest_flag");
                old.m_dirty.add("r_lock_owner");
                old.m_dirty.add("r_lock_date");
                old.m_dirty.add("r_version_label");
                old.m_session.store(old);
                old.m_session.store(ns);
                return null;
            }
        });
        return new DfId(ns.m_id);
    }

    private static String nextVersion(String version)
    {
        int dot = version.lastIndexOf('.');
        try
        {
            return version.substring(0, dot + 1) + (Integer.parseInt(version.substring(dot + 1)) + 1);
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            return version + ".1";
        }
    }

    public IDfCollection getVersions(String attrNames) throws DfException
    {
        return st().m_session.execute("SELECT " + (attrNames == null ? "r_object_id, r_version_label, r_modify_date"
            : attrNames) + " FROM " + st().m_type.m_name + " (ALL) WHERE i_chronicle_id = '" + getChronicleId().getId()
            + "' ORDER BY r_object_id");
    }

    public void refreshReference() throws DfException
    {
        fetch(null);
    }

    @Override
    public void destroy() throws DfException
    {
        doDestroy(false, null);
    }

    public void destroyAllVersions() throws DfException
    {
        doDestroyAllVersions(null);
    }

    /**
     * Destroys this version: the aspects' doDestroy, then the object. A folder must be empty; when
     * the current version goes, the newest remaining one becomes current.
     */
    protected void doDestroy(boolean destroyContent, Object[] options) throws DfException
    {
        if (m_aspectView)
        {
            return;
        }
        for (DfSysObject aspect : aspects())
        {
            aspect.doDestroy(destroyContent, options);
        }
        DfSession session = st().m_session;
        if (st().m_new)
        {
            throw DfException.withId("DM_API_E_EXIST", "The object " + st().m_id + " was never saved");
        }
        if (isInstanceOf("dm_folder") && !session.ids("SELECT r_object_id FROM dmi_repeating WHERE attr_name = 'i_folder_id' "
            + "AND r_value = ?", st().m_id).isEmpty())
        {
            throw DfException.withId("DM_FOLDER_E_DESTROY_NON_EMPTY", "The folder " + getObjectName() + " is not empty");
        }
        boolean latest = getBoolean("i_latest_flag");
        session.remove(Collections.singletonList(st().m_id));
        if (latest)
        {
            List<String> others = session.ids("SELECT r_object_id FROM dm_sysobject_all WHERE i_chronicle_id = ? "
                + "ORDER BY r_object_id DESC", getChronicleId().getId());
            if (!others.isEmpty())
            {
                DfPersistentObject previous = (DfPersistentObject) session.getObject(new DfId(others.get(0)));
                previous.setBoolean("i_latest_flag", true);
                if (previous.findString("r_version_label", "CURRENT") < 0)
                {
                    previous.appendString("r_version_label", "CURRENT");
                }
                session.store(previous.st());
            }
        }
    }

    /**
     * Destroys all versions: the aspects' doDestroyAllVersions, then every object of the chronicle.
     */
    protected void doDestroyAllVersions(Object[] options) throws DfException
    {
        if (m_aspectView)
        {
            return;
        }
        for (DfSysObject aspect : aspects())
        {
            aspect.doDestroyAllVersions(options);
        }
        DfSession session = st().m_session;
        session.remove(session.ids("SELECT r_object_id FROM dm_sysobject_all WHERE i_chronicle_id = ?",
            getChronicleId().getId()));
    }

    // ---- queue

    public void queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
        throws DfException
    {
        DfQueueItem item = (DfQueueItem) st().m_session.newObject("dmi_queue_item");
        item.setString("name", user);
        item.setId("item_id", getObjectId());
        item.setString("item_name", getObjectName());
        item.setString("item_type", getTypeName());
        item.setString("event", event);
        item.setInt("priority", priority);
        item.setTime("date_sent", now());
        item.setString("sent_by", user());
        item.setString("message", message == null ? "" : message);
        item.setTime("due_date", dueDate);
        item.setBoolean("delete_flag", false);
        item.save();
    }

    // ---- aspects

    public void attachAspect(String aspectName, Object callback) throws DfException
    {
        if (findString("r_aspect_name", aspectName) >= 0)
        {
            throw new DfAspectOperationException("DM_ASPECT_E_ALREADY_ATTACHED: the aspect " + aspectName
                + " is already attached to " + st().m_id);
        }
        String className = StandInSettings.get().getRegisteredClass("aspect", aspectName);
        if (className == null)
        {
            throw new DfAspectOperationException("DM_ASPECT_E_NOT_FOUND: no aspect " + aspectName + " is installed");
        }
        try
        {
            Docbase.newInstance(className, "aspect " + aspectName);
        }
        catch (DfException e)
        {
            throw new DfAspectOperationException(e.getMessage());
        }
        appendString("r_aspect_name", aspectName);
    }

    public IDfList getAspects() throws DfException
    {
        return new DfList(st().m_repeating.get("r_aspect_name"));
    }

    /**
     * @return the instances of the attached aspects, sharing this object's values
     */
    private List<DfSysObject> aspects() throws DfException
    {
        List<String> names = new ArrayList<String>();
        for (Object name : st().m_repeating.get("r_aspect_name"))
        {
            names.add(name.toString());
        }
        if (!names.equals(m_aspectNames))
        {
            List<DfSysObject> aspects = new ArrayList<DfSysObject>();
            for (String name : names)
            {
                String className = StandInSettings.get().getRegisteredClass("aspect", name);
                if (className == null)
                {
                    throw new DfAspectOperationException("DM_ASPECT_E_NOT_FOUND: no aspect " + name + " is installed");
                }
                Object o = Docbase.newInstance(className, "aspect " + name);
                if (!(o instanceof DfSysObject))
                {
                    throw new DfAspectOperationException("The aspect class " + className + " is no DfSysObject");
                }
                DfSysObject aspect = (DfSysObject) o;
                aspect.attach(st());
                aspect.m_aspectView = true;
                aspects.add(aspect);
            }
            m_aspects = aspects;
            m_aspectNames = names;
        }
        return m_aspects;
    }

    // ---- full-text export

    /**
     * Adds to the exported document; the base runs the aspects' customExportForIndexing.
     */
    protected void customExportForIndexing(IDfFtExportContext context) throws DfException
    {
        if (m_aspectView)
        {
            return;
        }
        for (DfSysObject aspect : aspects())
        {
            aspect.customExportForIndexing(context);
        }
    }

    public IDfFtExportResult exportForFtIndexing(String operation, IDfFtOptions options, IDfFtFileStoreMap fileStoreMap,
        IDfFtBatchOpManager batchOpManager) throws DfException
    {
        final Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new DfException("Cannot make the export document", e);
        }
        Element root = (Element) doc.appendChild(doc.createElement("dmftdoc"));
        Element internal = (Element) root.appendChild(doc.createElement("dmftinternal"));
        for (String name : new String[] {"r_object_id", "r_object_type", "i_chronicle_id"})
        {
            internal.appendChild(doc.createElement(name)).setTextContent(getString(name));
        }
        Element metadata = (Element) root.appendChild(doc.createElement("dmftmetadata"));
        Element typed = (Element) metadata.appendChild(doc.createElement(getTypeName()));
        for (AttrDef a : st().m_type.m_all)
        {
            for (int i = 0; i < getValueCount(a.m_name); i++)
            {
                typed.appendChild(doc.createElement(a.m_name)).setTextContent(getRepeatingString(a.m_name, i));
            }
        }
        Element contents = (Element) root.appendChild(doc.createElement("dmftcontents"));
        if (getInt("r_content_size") > 0 || st().m_content != null)
        {
            IDfFtFileStoreMap store = fileStoreMap != null ? fileStoreMap
                : DfFtFileStoreMapFactory.getFileStoreMap(st().m_session, new HashMap<Object, Object>());
            ContentExport export = new ContentExport(st().m_session, store.getLocalPath());
            Map<?, ?> files = batchOpManager != null ? batchOpManager.getBatchOpMap(export)
                : export.batchRetrieval(Collections.<IDfId>singletonList(getObjectId()));
            Object file = files == null ? null : files.get(getObjectId());
            if (file instanceof File)
            {
                try
                {
                    Element content = (Element) contents.appendChild(doc.createElement("dmftcontent"));
                    content.appendChild(doc.createElement("dmftcontentref"))
                        .setTextContent(((File) file).toURI().toURL().toString());
                }
                catch (MalformedURLException e)
                {
                    throw new DfException("Bad content file " + file, e);
                }
            }
        }
        root.appendChild(doc.createElement("dmftcustom"));
        customExportForIndexing(new IDfFtExportContext()
        {
            public Document getDocument()
            {
                return doc;
            }
        });
        return new IDfFtExportResult()
        {
            public Document getDocument()
            {
                return doc;
            }
        };
    }

    /**
     * The batch retrieval of an export: writes the content of each object to a file of the export's
     * folder; the result maps each object id to its file.
     */
    private static final class ContentExport implements IDfFtBatchOperation
    {
        private final DfSession m_session;
        private final String m_folder;

        ContentExport(DfSession session, String folder)
        {
            m_session = session;
            m_folder = folder;
        }

        public Map<?, ?> batchRetrieval(Collection<IDfId> ids) throws DfException
        {
            Map<IDfId, File> files = new HashMap<IDfId, File>();
            for (IDfId id : ids)
            {
                DfSysObject o = (DfSysObject) m_session.getObject(id);
                File file = new File(m_folder, "ftexport_" + id.getId() + "." + o.extension());
                files.put(id, new File(o.getFile(file.getPath())));
            }
            return files;
        }

        @Override
        public String toString()
        {
            return "content export to " + m_folder;
        }
    }
}
