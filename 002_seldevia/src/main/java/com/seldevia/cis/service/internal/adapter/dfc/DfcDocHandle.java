/*
 * Represents one repository document for processing, bound lazily to the repository object. The
 * constructor only stores the id, docset, configuration, language and an optional last-modified
 * time; refresh must fetch the object before most accessors work, otherwise checkFetched throws
 * ContentUnavailableException. refresh caches the type name, name, language, content size and
 * whether the object is processable. getDocExtractor builds an attribute extractor, a text
 * extractor chosen by the kind of object, or both joined by a LinkedDocExtractor, all inside a
 * CrashController risky-processing bracket.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentOverflowException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.ContentUnavailableException;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocInputSource;
import com.seldevia.cis.yvv.extraction.LinkedDocExtractor;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

import java.io.File;
import java.io.InputStream;

class DfcDocHandle implements DocHandle {

    /**
     * Process name reported to the CrashController while extractors are being built.
     */
    private static final String RISKY_GET_EXTRACTOR_PROCESS_NAME =
        DfcDocHandle.class.getSimpleName() + "_GET_EXTRACTOR";

    private final DfcContentId m_docId;

    private final String m_docsetName;

    private final DocsetConfiguration m_docsetConfiguration;

    /**
     * Holds -1 when no last-modified time was supplied at construction.
     */
    private final long m_initialLastModified;

    /**
     * Null until refresh succeeds; every check that calls checkFetched depends on this.
     */
    private IDfSysObject m_docObject;


    private String m_name;

    private Language m_language;

    /**
     * Holds -1 until refresh reads the real size.
     */
    private long m_contentSize;

    private boolean m_isProcessable;

    private String m_docType;

    private boolean m_contentIsNull;


    DfcDocHandle(DfcContentId contentId, String docsetName,
             DocsetConfiguration docsetConfiguration, Language language) {

        // Delegates with -1, meaning no known last-modified time.
        this(contentId, docsetName, docsetConfiguration, language, -1L);
    }

    DfcDocHandle(DfcContentId contentId, String docsetName,
                 DocsetConfiguration docsetConfiguration, Language language, long lastModified) {
        assert contentId != null;
        assert docsetConfiguration != null;

        m_docId = contentId;
        m_docsetName = docsetName;
        m_contentSize = -1L;
        m_docsetConfiguration = docsetConfiguration;
        m_initialLastModified = lastModified;
        m_language = language;
    }



    public String getName() throws ContentException {
        checkFetched();
        return m_name;
    }

    public DfcContentId getId() {
        return m_docId;
    }

    public String getDocsetName() {
        return m_docsetName;
    }

    /**
     * Builds a new attribute reader over the current repository object on each call.
     */
    public DocInfo getDocInfo() throws ContentException {
        checkFetched();
        DfcRepositoryAttributeReader attributeReader = new DfcRepositoryAttributeReader(m_docObject);
        return new DocInfo(getId().toString(), m_name, m_language, attributeReader, m_docsetName);

    }

    /**
     * Before any fetch, the initial time is returned when one was given; after refresh the
     * repository's modify date is always used, even if an initial time was supplied.
     */
    public long getLastModified() throws ContentException {

        if (m_docObject==null && m_initialLastModified!=-1){
            return m_initialLastModified;
        }

        checkFetched();
        try {
            IDfTime modified = m_docObject.getModifyDate();
            return modified.getDate().getTime();
        }
        catch (DfException dfe) {
            throw new ContentException(dfe);
        }

    }

    
    public long getInitialLastModified() throws ContentException{
        return m_initialLastModified;
    }
    
    public DocExtractor getDocExtractor(ContentSession session,
                                        DocContentReader docContentReader,
                                        ContentFactory contentFactory)
            throws ContentException {

        // getDocInfo runs checkFetched, so an unfetched handle throws before the crash bracket
        // opens.
        DocInfo docInfo = getDocInfo();
        DocExtractor docExtractor = null;

        CrashController crashController = CrashController.access();
        // The finally block ends this bracket even when building an extractor throws.
        crashController.startingRiskyProcessing(docInfo, RISKY_GET_EXTRACTOR_PROCESS_NAME);
        try {
            AttributeProcessingConfiguration attrProcConf = m_docsetConfiguration.getAttributeProcessingConfiguration();

            DocInputSource docInputSource = attrProcConf.getDocInputSource();
            // The attribute extractor is linked first, so attribute text comes before content text
            // in the chain.
            if (docInputSource.requiresAttributeProcessing()) {
                DocExtractor attributeExtractor =
                        new DfcAttributeExtractor(m_docObject, attrProcConf.getAttributeNames());
                docExtractor = linkDocExtractor(docExtractor, attributeExtractor);
            }

            if (docInputSource.requiresTextProcessing()) {

                DocExtractor textExtractor;

                // Oversized content gives no text extractor instead of an exception, so attributes
                // can still be extracted; after that the first matching kind wins, checked in the
                // order datatable, room, message archive, then plain content.
                if (!isContentSizeOk(docContentReader, contentFactory)) {
                    textExtractor = null;
                }
                else if (isDatatableObject()) {
                    textExtractor = new DfcDatatableExtractor(this, session);
                }
                else if (isRoomObject()) {
                    textExtractor = new DfcDftxmlExtractor(this, session);
                }
                else if (isMessageArchiveObject()) {
                    textExtractor = new DfcMessageArchiveExtractor(this, session,
                            docContentReader, (DfcContentFactory)contentFactory);
                }
                else {
                    InputStream docInputStream = getContentStream(docContentReader, contentFactory);
                    // An object with no content pages gives a null stream and therefore no text
                    // extractor.
                    textExtractor = (docInputStream == null)
                            ? null : new DfcDocExtractor(docInputStream, getName(), docContentReader);
                }
                docExtractor = linkDocExtractor(docExtractor, textExtractor);
            }

        } finally {
            crashController.endingRiskyProcessing(docInfo);
        }

        // May be null when neither attribute nor text processing produced an extractor.
        return docExtractor;
    }

    /**
     * Drops null inputs and wraps two extractors only when both exist; two nulls give null.
     */
    private DocExtractor linkDocExtractor(DocExtractor first, DocExtractor second) {
        if (first==null) {
            return second;
        }
        else if (second==null) {
            return first;
        }
        return new LinkedDocExtractor(first, second);
    }


    public boolean isProcessable() throws ContentException {
        checkFetched();
        return m_isProcessable;
    }

    /**
     * Needs a prior refresh; it does not run checkFetched itself.
     */
    public boolean isCheckedOut() throws ContentException{
        try {
            return m_docObject.isCheckedOut();
        }
        catch (DfException dfe) {
            throw new ContentException(dfe);
        }
    }

    public DocsetConfiguration getDocsetConfiguration() {
        return m_docsetConfiguration;
    }


    /**
     * Usable before refresh: a missing name or language prints as "?" and the type prints as null.
     */
    public String toString(){

        StringBuffer sb = new StringBuffer();
        sb.append("type=").append(m_docType).append(" ");
        sb.append("id=").append(m_docId).append("/");
        String name = (m_name == null) ? "?" : m_name;
        sb.append("name=").append(name).append("/");
        String lang = (m_language == null) ? "?" : m_language.toString();
        sb.append("lang=").append(lang).append("/");
        sb.append("contentIsNull=").append(m_contentIsNull);

        return sb.toString();
    }








    // Accessible from package only



    IDfId getChronicleId() throws ContentException {
        // Like isCheckedOut, this relies on refresh having already run.
        try {
            return m_docObject.getChronicleId();
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
    }




    InputStream getContentStream(DocContentReader docContentReader, ContentFactory contentFactory)
            throws ContentException {

        checkFetched();
        try {
            // The size is checked again here, so a direct caller gets a ContentOverflowException
            // instead of the silent skip used in getDocExtractor.
            if (!isContentSizeOk(docContentReader, contentFactory)) {
                throw new ContentOverflowException(
                    "Document (" + m_docObject.getObjectName() + File.separator + m_docObject.getObjectId() +  ") "
                        + "too large (" + m_contentSize + " bytes).");
            }

            // objects with no content
            return (m_docObject.getPageCount() == 0) ? null: m_docObject.getContent();

        }
        catch (DfException dfe) {
            // Repository failures are recorded in the unprocessed-document log before being
            // rethrown.
            contentFactory.getUnprocessedDocLogger().logContentError(getClass(),
                 m_docId.toString(), m_name, dfe.getMessage(), m_docsetName);
            throw new ContentException(dfe);
        }
    }



    boolean isMessageArchiveObject() throws ContentException {
        return isTypedObject("dm_message_archive");
    }

    private boolean isRoomObject() throws ContentException {
        checkFetched();
        try {
            // Objects without aspect support are never rooms; otherwise either of the two aspect
            // names is enough.
            if (m_docObject instanceof IDfAspects) {
                IDfAspects aspectable = (IDfAspects)m_docObject;
                IDfList aspectList = aspectable.getAspects();
                for (int i=0; i < aspectList.getCount(); i++) {
                    String aspect = aspectList.getString(i);
                    if (aspect.equals("dmc_room_aspect") ||
                         aspect.equals("dmc_kw_space")) {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
    }

    private boolean isDatatableObject() throws ContentException {
        // True when the object is of either the table type or the row type.
        return isTypedObject("dmc_datatable") ||
               isTypedObject("dmc_datatable_row");
    }

    private boolean isTypedObject(String typeName) throws ContentException {
        checkFetched();
        try {
            return m_docObject.getType().isTypeOf(typeName);
        }
        catch (DfException dfe) {
            throw new ContentException(dfe);
        }
    }





    // Access methods


    /**
    * Refresh the internal DocHandle.
    * It fetches the repository object again based on the docId.
    */
    public void refresh(ContentSession session, ContentFactory contentFactory) throws ContentException {
        try {
            // Each call fetches the object again and overwrites the cached values from it.
            m_docObject = (IDfSysObject)
                DfcContentSession.extractIDfSession(session).getObject(m_docId.getIDfId());
            m_docType = m_docObject.getTypeName();
            // A size of zero or below marks the content as null for toString.
            m_contentIsNull = m_docObject.getContentSize() <= 0;
            m_name = m_docObject.getObjectName();
            // An empty or missing name falls back to "ID:" followed by the object id.
            if (m_name == null || m_name.length() == 0) {
                m_name = "ID:" + m_docObject.getObjectId();
            }
            // A language given at construction or found earlier is kept; otherwise the document's
            // own label is used when it has one.
            if (m_language==null) {
                // Keep a language already specified,
                // otherwise, try to extract language label set on doc
                Language docLanguage = DfcLanguage.getLanguage(m_docObject);
                if (docLanguage!=null) {
                    m_language = docLanguage;
                }
            }
            m_contentSize = m_docObject.getContentSize();
            setProcessableInternal();
        }
        catch (DfException dfe) {
            // m_name may still be null or stale here if the failure happened before it was set.
            contentFactory.getUnprocessedDocLogger().logContentError(getClass(),
                    m_docId.toString(), m_name, dfe.getMessage(), m_docsetName);
            throw new ContentException(dfe);
        }
    }

     private void checkFetched() throws ContentException {
        if (m_docObject == null) {
            throw new ContentUnavailableException("repository object not fetched");
        }
    }


    private void setProcessableInternal() throws DfException {

        // Lightweight types are flagged by bit 4 of type_category
        boolean isLightWeigt = (m_docObject.getType().getInt(
                "type_category") & 4) != 0;

        // For example, a category of 4 or 5 has the bit set and is lightweight, while 1 or 2 does
        // not.
        if (!isLightWeigt) {
            m_isProcessable = true;
        }
        else {
            IDfId sharingParent = m_docObject.getId("i_sharing_parent");
            // A lightweight object is processable only when its i_sharing_parent id equals its own
            // id.
            m_isProcessable = m_docObject.getObjectId().equals(sharingParent);
        }
    }


    private boolean isContentSizeOk(DocContentReader docContentReader, ContentFactory contentFactory)
            throws ContentException {

        checkFetched();
        // Sizes equal to the limit pass; for example, a size of 12,000,000 against a limit of
        // 10,000,000 is logged and returns false.
        if (m_contentSize > docContentReader.getMaxContentSize()) {
            final String msg = "Skipping too large document (size " + m_contentSize + " greater than max size "
                    + docContentReader.getMaxContentSize() + "), name=" + m_name + ", id=" + m_docId;
            if (Logger.isInfoEnabled(this)) {
                Logger.logInfo(this, msg);
            }
            contentFactory.getUnprocessedDocLogger().logTooLargeDocument(getClass(), m_docId.toString(),
                m_name, m_contentSize, docContentReader.getMaxContentSize(), m_docsetName);
            return false;
        }
        return true;
    }

}
