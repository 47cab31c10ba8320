/*
 * Supplies a document's attribute values as text for extraction. The constructor reads the values
 * of the listed attributes and the content size once. extract then feeds those stored values to a
 * TextAppender, returning a warning status as soon as the appender refuses one.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DfcAttributeExtractor
        implements DocExtractor {
    /**
     * Shared status objects are returned as they are on every call.
     */
    private static final ProcessingStatus EXTRACTION_STATUS_SUCCESSFUL =
            ProcessingStatusFactory.createSuccessStatus(Module.TEXT_EXTRACTION);
    private static final ProcessingStatus EXTRACTION_STATUS_BUFFER_OVERLOAD =
            ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION,
                    Status.WARNING, Issue.EXTRACTION_BUFFER_OVERLOAD, "Attribute extraction warning");
    // Map attribute_name -> [value]
    private final Map<String, List<String>> m_attributes;
    private final long m_docBinarySize;

    DfcAttributeExtractor(IDfSysObject docObject, Set<String> attributeNames)
            throws ContentException {
        m_attributes = readAttributes(docObject, attributeNames);
        try {
            // The content size is read once at construction; a failure here means no extractor is
            // created.
            m_docBinarySize = docObject.getContentSize();
        } catch (DfException e) {
            throw new ContentException(e);
        }
    }

    public ProcessingStatus extract(TextAppender textAppender) {
        // The outer order follows the HashMap, not the order of the names passed in.
        for (List<String> attributeValues : m_attributes.values()) {
            for (String attributeValue : attributeValues) {
                // Stops at the first refused value; values already appended stay in the appender.
                if (!textAppender.append(attributeValue)) {
                    return EXTRACTION_STATUS_BUFFER_OVERLOAD;
                }
            }
        }
        return EXTRACTION_STATUS_SUCCESSFUL;
    }

    public ProcessingStatus extract(TextAppender textAppender, Map<String, String> properties) {
        // The properties are not used; both overloads give the same result.
        return extract(textAppender);
    }

    public String getExtractorName() {
        return "Attribute";
    }

    public long getDocBinarySize() {
        return m_docBinarySize;
    }

    private static Map<String, List<String>> readAttributes(IDfSysObject docObject,
                                                            Set<String> attributeNames) throws ContentException {
        try {
            Map<String, List<String>> attributes = new HashMap<String, List<String>>();
            boolean debugLogOn = Logger.isDebugEnabled(DfcAttributeExtractor.class);
            for (String attributeName : attributeNames) {
                // A name the object lacks is skipped, and it is logged only when debug logging is
                // on.
                if (docObject.hasAttr(attributeName)) {
                    int count = docObject.getValueCount(attributeName);// Repeating attributes
                    // An attribute with no values gets no map entry, so extract appends nothing
                    // for it.
                    if (count > 0) {
                        List<String> attributeValues = attributes.get(attributeName);
                        // Names come from a Set, so each is visited once and this lookup always
                        // finds no list yet.
                        if (attributeValues == null) {
                            attributeValues = new LinkedList<String>();
                            attributes.put(attributeName, attributeValues);
                        }
                        for (int i = 0; i < count; i++) {
                            attributeValues.add(docObject.getRepeatingString(attributeName, i));
                        }
                    }
                } else {
                    if (debugLogOn) {
                        Logger.logDebug(DfcAttributeExtractor.class, "Attribute " + attributeName +
                                " not found on object " + docObject.getObjectId().getId() + "/" +
                                docObject.getObjectName());
                    }
                }
            }
            return attributes;
        } catch (DfException dfe) {
            // Any DFC failure while reading aborts construction as ContentException.
            throw new ContentException(dfe);
        }
    }
}
