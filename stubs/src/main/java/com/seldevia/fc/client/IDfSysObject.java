/*
 * Stand-in for the content repository's client library: a system object (document, folder, ...).
 */
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * A system object: name, folder links, content, permissions, versions and queue items.
 */
public interface IDfSysObject extends IDfPersistentObject
{
    String getObjectName() throws DfException;

    void setObjectName(String name) throws DfException;

    String getTitle() throws DfException;

    void setTitle(String title) throws DfException;

    String getTypeName();

    String getOwnerName() throws DfException;

    void setOwnerName(String ownerName) throws DfException;

    void setGroupName(String groupName) throws DfException;

    void setOwnerPermit(int permit) throws DfException;

    void setGroupPermit(int permit) throws DfException;

    void setWorldPermit(int permit) throws DfException;

    void setACLDomain(String domain) throws DfException;

    void setACL(IDfACL acl) throws DfException;

    IDfId getChronicleId() throws DfException;

    IDfTime getModifyDate() throws DfException;

    void setHidden(boolean hidden) throws DfException;

    void setFullText(boolean fullText) throws DfException;

    boolean getFullText() throws DfException;

    // ---- folders

    /**
     * Links the object to a folder (a path or a folder id) at the next save.
     */
    void link(String folder) throws DfException;

    void unlink(String folder) throws DfException;

    int getFolderIdCount() throws DfException;

    IDfId getFolderId(int index) throws DfException;

    // ---- content

    void setContentType(String format) throws DfException;

    void setContent(ByteArrayOutputStream content) throws DfException;

    void setFile(String path) throws DfException;

    ByteArrayInputStream getContent() throws DfException;

    /**
     * Writes the content to a file.
     * @param path the file, or null for a new file in the client's local path
     * @return the file's path
     */
    String getFile(String path) throws DfException;

    long getContentSize() throws DfException;

    int getPageCount() throws DfException;

    // ---- saving and versions

    void saveLock() throws DfException;

    IDfId saveAsNew(boolean shareContent) throws DfException;

    void destroyAllVersions() throws DfException;

    boolean isCheckedOut() throws DfException;

    void checkout() throws DfException;

    /**
     * Saves the object as a new version, the current one.
     * @return the new version's id
     */
    IDfId checkin(boolean keepLock, String versionLabels) throws DfException;

    void cancelCheckout() throws DfException;

    /**
     * @param attrNames the attributes to select (null: r_object_id, r_version_label, r_modify_date)
     * @return all versions of the object
     */
    IDfCollection getVersions(String attrNames) throws DfException;

    /**
     * Reads the object's stored values again.
     */
    void refreshReference() throws DfException;

    /**
     * Puts a queue item for the object into a user's queue.
     */
    void queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
        throws DfException;
}
