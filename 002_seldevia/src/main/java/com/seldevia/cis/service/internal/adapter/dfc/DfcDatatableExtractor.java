/*
 * Extracts text from a repository object by appending every value of each attribute its type has
 * that does not share a name with an attribute of dm_sysobject. It does this as the specific step
 * of DfcDftxmlExtractor.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

import java.util.HashSet;
import java.util.Set;

class DfcDatatableExtractor extends DfcDftxmlExtractor {

    DfcDatatableExtractor(DfcDocHandle docHandle, ContentSession contentSession) {
        super(docHandle, contentSession);
    }
    
    @Override
    void extractSpecific(TextAppender appender, IDfPersistentObject persistentObject,
        IDfSession session) throws ContentException {
        try {
        	IDfType type = persistentObject.getType();
        	// The names of dm_sysobject's attributes are collected, so those attributes can be
        	// skipped by name when the object's own type is walked.
        	IDfType superType = session.getType("dm_sysobject");
            Set<String> atts = new HashSet<String>();
            for (int i = 0; i < superType.getTypeAttrCount(); i++) {
                IDfAttr att = superType.getTypeAttr(i);
                atts.add(att.getName());
            }
            
            // append values of all attributes not inherited from dm_sysobject
            for (int i = 0; i < type.getTypeAttrCount(); i++) {
                IDfAttr attr = type.getTypeAttr(i);
                String name = attr.getName();
                if (!atts.contains(name)) {
                    // getValueCount gives the number of values, and each is read with
                    // getRepeatingString and appended in index order; an attribute with zero
                    // values adds nothing.
                    for (int j = 0; j < persistentObject.getValueCount(name); j++) {
                        String value = persistentObject.getRepeatingString(name, j);
                        appender.append(value);
                    }
                }
            }
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
    }

}
