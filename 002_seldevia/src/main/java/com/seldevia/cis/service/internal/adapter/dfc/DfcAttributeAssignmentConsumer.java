/*
 * Writes analysis results into attributes of a repository object; each assignment names an
 * attribute, and the last path element of each of its results becomes a value. A single-valued
 * attribute gets the values joined by spaces within the attribute's length. A repeating attribute
 * gets the distinct values as a set. The object is saved once, only when at least one attribute
 * actually changed, and the session is released in finally.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisResult;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DfcAttributeAssignmentConsumer
        implements AttributeAssignmentConsumer {
    private final DfcContentSessionFactory m_sessionFactory;

    DfcAttributeAssignmentConsumer(DfcContentSessionFactory sessionFactory) {
        assert sessionFactory != null;
        m_sessionFactory = sessionFactory;
    }

    public void assignAttributes(DocHandle docHandle, Collection<AttributeAssignment> attributes)
            throws ContentException {
        DfcContentSession session = m_sessionFactory.createSession();
        try {
            DfcDocumentToAssign doc = new DfcDocumentToAssign((DfcDocHandle) docHandle);
            IDfSysObject object = doc.getDoc(session);
            boolean objectModified = false;
            for (AttributeAssignment attribute : attributes) {
                // With |=, every assignment is processed, and one change anywhere is enough to
                // save.
                objectModified |= storeAttribute(object, attribute);
            }
            if (objectModified) {
                // Saving only on change avoids writing an object whose values already match.
                object.save();
            }
        } catch (DfException e) {
            throw new ContentException(e);
        } finally {
            session.release();
        }
    }

    private boolean storeAttribute(IDfSysObject object,
                                   AttributeAssignment attribute) throws DfException {
        String name = attribute.getAttributeName();
        boolean objectModified = false;
        // A missing attribute is logged as an error and counts as unchanged; the remaining
        // assignments still run.
        if (object.hasAttr(name)) {
            if (object.isAttrRepeating(name)) {
                objectModified = storeRepeatingAttribute(object, attribute);
            } else {
                objectModified = storeSingleAttribute(object, attribute);
            }
        } else {
            Logger.logError(DfcAttributeAssignmentConsumer.class,
                    "Attribute " + attribute.getAttributeName() +
                            " cannot be assigned because the attribute does not exist " +
                            "for object" + object.getObjectId().getId() + "/" + object.getTypeName());
        }
        return objectModified;
    }

    private boolean storeSingleAttribute(IDfSysObject object, AttributeAssignment attribute)
            throws DfException {
        String attributeName = attribute.getAttributeName();
        int attributeIndex = object.findAttrIndex(attributeName);
        IDfAttr attr = object.getAttr(attributeIndex);
        // The attribute's defined length limits the joined value built below.
        int length = attr.getLength();
        StringBuilder builder = new StringBuilder();
        for (AnalysisResult result : attribute.getResults()) {
            // Keep only last part of path
            List<String> path = result.getPath();
            String value = path.get(path.size() - 1);
            // A value is skipped when it would not fit, but a later shorter one may still be
            // added. With length 10, "alpha" gives "alpha " (6 characters), then "beta" is skipped
            // because 6 + 4 is not below 10.
            if (builder.length() + value.length() < length) {
                builder.append(value);
                // A trailing space is kept whenever there is room, so the stored value may end
                // with one.
                if (builder.length() + 1 < length) {
                    builder.append(' ');
                }
            }
        }
        String newValue = builder.toString();
        // The attribute is set only if the joined text differs from the stored value, so an
        // unchanged value does not cause a save.
        if (!newValue.equals(object.getValueAt(attributeIndex).asString())) {
            object.setString(attributeName, builder.toString());
            return true;
        } else {
            return false;
        }
    }

    private boolean storeRepeatingAttribute(IDfSysObject object,
                                            AttributeAssignment attribute) throws DfException {
        String name = attribute.getAttributeName();
        // Read previous values
        int previousValueCount = object.getValueCount(name);
        Set<String> previousValues;
        if (previousValueCount == 0) {
            previousValues = Collections.emptySet();
        } else {
            previousValues = new HashSet<String>();
            for (int i = 0; i < previousValueCount; i++) {
                previousValues.add(object.getRepeatingString(name, i));
            }
        }
        // Read values obtained from attribute
        Collection<AnalysisResult> results = attribute.getResults();
        Set<String> newValues;
        if (results.size() == 0) {
            newValues = Collections.emptySet();
        } else {
            newValues = new HashSet<String>();
            for (AnalysisResult result : results) {
                // Keep only last element of path
                List<String> path = result.getPath();
                String value = path.get(path.size() - 1);
                newValues.add(value);
            }
        }
        // Check if they differ
        if (newValues.equals(previousValues)) {
            return false;
        } else {
            // All old values are cleared and the new ones are written from index 0 in HashSet
            // order, not in the order of the results.
            object.removeAll(name);
            int index = 0;
            for (String value : newValues) {
                object.setRepeatingString(name, index++, value);
            }
            return true;
        }
    }
}
