/*
 * Builds a fixed attribute processing setting, made of a document input source, a set of attribute
 * names and a readable text about where they came from, out of properties files kept in the
 * repository. Each static entry point reads one specific file through OneFileConfig, and
 * mergeFileConfigs then reads the default file and combines the two. Specific values win over
 * default ones, and the specific file's added and removed lists are then applied. OneFileConfig
 * looks for its file under the AttributeProcessing folder of the root admin path and records
 * whether the file existed. A missing file is only logged, but an input source that requires
 * attribute processing and ends up with no attributes raises a ContentException.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.extraction.DocInputSource;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * DFC-specific implementation of attribute processing configuration.
 */
class DfcAttributeProcessingConfiguration
    implements AttributeProcessingConfiguration {

    // private : constructor ------------------------------------------------

    private DfcAttributeProcessingConfiguration(
        DocInputSource is,
        Set<String> attrs,
        String info) {
            m_is = is;
            m_attrs = attrs;
            m_info = info;
    }

    // package : static ------------------------------------------------

    static DfcAttributeProcessingConfiguration getDocsetConfig(
        DocSetExecution docset,
        ContentSession session,
        DfcContentFactory contentFactory)
        throws ContentException {

        // The specific file name comes from the docset's type id and name. For example, type id 7
        // and name "Invoices" give "set_7_Invoices.properties".
        DfcAttributeProcessingConfiguration retval =
            mergeFileConfigs(
                getSpecificFileConfig(
                    "set_" + docset.getTypeId()
                        + "_" + docset.getName() + ".properties",
                    session,
                    contentFactory),
                session,
                contentFactory);
        // The debug check keeps getDescriptionString, which builds a string, from running when
        // debug logging is off.
        if (Logger.isDebugEnabled(DfcAttributeProcessingConfiguration.class)) {
            Logger.logDebug(
                DfcAttributeProcessingConfiguration.class,
                "docset config is " + retval.getDescriptionString());
        }
        return retval;
    }

    /**
     * Same merge as for docsets, but with the fixed specific file queueproc.properties.
     */
    static DfcAttributeProcessingConfiguration getQueueConfig(
        ContentSession session,
        DfcContentFactory contentFactory)
    throws ContentException {

        DfcAttributeProcessingConfiguration retval =
            mergeFileConfigs(
                getSpecificFileConfig("queueproc.properties",
                session,
                contentFactory),
                session,
                contentFactory);
        if (Logger.isDebugEnabled(DfcAttributeProcessingConfiguration.class)) {
            Logger.logDebug(
                DfcAttributeProcessingConfiguration.class,
                "queue config is " + retval.getDescriptionString());
        }
        return retval;
    }

    /**
     * Same merge again, with the fixed specific file interactiveproc.properties.
     */
    static DfcAttributeProcessingConfiguration getInteractiveProcessingConfig(
        ContentSession session,
        DfcContentFactory contentFactory)
        throws ContentException {

        DfcAttributeProcessingConfiguration retval =
            mergeFileConfigs(
                getSpecificFileConfig("interactiveproc.properties",
                session,
                contentFactory),
                session,
                contentFactory);
        if (Logger.isDebugEnabled(DfcAttributeProcessingConfiguration.class)) {
            Logger.logDebug(
                DfcAttributeProcessingConfiguration.class,
                "interactive config is " + retval.getDescriptionString());
        }
        return retval;
    }

    /**
     * Passing null for the added and removed property names makes parseAttributes return null for
     * both, so the default file can never add or remove attributes.
     */
    private static OneFileConfig getDefaultFileConfig(
        ContentSession session,
        DfcContentFactory contentFactory)
        throws ContentException {
    
        return new OneFileConfig(
            "default.properties",
            "defaultInputSource",
            "defaultAttributes",
            null,
            null,
            session,
            contentFactory);
    }

    /**
     * A specific file may set its own input source and full attribute list, and may also add to or
     * remove from whatever list is chosen.
     */
    private static OneFileConfig getSpecificFileConfig(
        String fileName,
        ContentSession session,
        DfcContentFactory contentFactory)
    throws ContentException {

        return new OneFileConfig(
            fileName,
            "specificInputSource",
            "specificAttributes",
            "addedAttributes",
            "removedAttributes",
            session,
            contentFactory);
    }

    /**
     * Reads the default file on every call, so each result reflects the repository's current
     * contents, and builds the only instances of this class.
     */
    private static DfcAttributeProcessingConfiguration mergeFileConfigs(
        OneFileConfig specific,
        ContentSession session,
        DfcContentFactory contentFactory)
        throws ContentException {

        OneFileConfig def = getDefaultFileConfig(session, contentFactory);
        String info;
        // The four branches cover which of the two files exist, and the text is stored as m_info
        // for callers and log output.
        if (!def.oneFile_hasfile && !specific.oneFile_hasfile) {
            info =
                "\"default default\" configuration, files "
                    + def.oneFile_filename + " and "
                    + specific.oneFile_filename
                    + " were not found";
        } else if (def.oneFile_hasfile && specific.oneFile_hasfile) {
            info =
                "configuration read from "
                    + def.oneFile_filename
                    + ", modified by "
                    + specific.oneFile_filename;
        } else if (def.oneFile_hasfile) {
            info =
                "configuration read from "
                    + def.oneFile_filename
                    + ", file "
                    + specific.oneFile_filename
                    + " not found";
        } else {
            info =
                "configuration read from "
                    + specific.oneFile_filename
                    + ", file "
                    + def.oneFile_filename
                    + " not found";
        }

        // Input source precedence is specific file, then default file, then the input source of
        // DEFAULT_CONFIG, so is is never taken from a null file value.
        DocInputSource is =
            specific.oneFile_is != null
                ? specific.oneFile_is
                : def.oneFile_is != null
                    ? def.oneFile_is
                    : DEFAULT_CONFIG.getDocInputSource();
        // A specificAttributes list replaces the default list entirely rather than merging with
        // it. The chosen set is modified just below, which touches no other object, because both
        // OneFileConfig instances are built fresh for this call.
        Set<String> attrs =
            specific.oneFile_attrs != null
                ? specific.oneFile_attrs
                : def.oneFile_attrs != null
                    ? def.oneFile_attrs
                    : new HashSet<String>();
        // Adding runs before removing, so a name in both lists ends up removed. For example,
        // default "a,b", no specificAttributes, addedAttributes "c" and removedAttributes "a" give
        // {b, c}.
        if (specific.oneFile_addAttrs != null) {
            // Add the special attributes.
            attrs.addAll(specific.oneFile_addAttrs);
        }
        if (specific.oneFile_removeAttrs != null) {
            // Remove the ignored attributes.
            attrs.removeAll(specific.oneFile_removeAttrs);
        }

        // An input source that requires attribute processing must end with at least one name.
        // Otherwise the call fails, and the message includes the origin text.
        if (is.requiresAttributeProcessing() && attrs.isEmpty()) {
            throw new ContentException(
                "No attributes for input source "
                    + is
                    + " defined in  "
                    + info
                    + ".");
        }
        return new DfcAttributeProcessingConfiguration(is, attrs, info);
    }

    // public ----------------------------------------------------------------

    public String getConfigurationInfo() {
        return m_info;
    }

    public DocInputSource getDocInputSource() {
        return m_is;
    }

    public Set<String> getAttributeNames() {
        return m_attrs;
    }

    /**
     * Used by the debug logging in the three entry points.
     */
    public String getDescriptionString() {
        return
            "m_info=" + m_info
                + ". m_is=" + m_is
                + ". m_attrs=" + returnList(m_attrs);
    }

    /**
     * Shows "-NULL-" and "-EMPTY-" separately, so the logs can tell an absent property from one
     * that yielded no names.
     */
    private static String returnList(final Set<String> strset) {
        if (strset == null) {
            return "-NULL-";
        }
        return strset.isEmpty() ? "-EMPTY-" : strset.toString();
    }

    // private member variables ----------------------------------------------

    private final DocInputSource m_is;
    /**
     * This is the set built in mergeFileConfigs, and getAttributeNames returns it directly, not a
     * copy.
     */
    private final Set<String> m_attrs;
    private final String m_info;

    // private : inner classes ------------------------------------------------

    private static class OneFileConfig {
        /**
         * Holds what one properties file yields: each parsed value, or null when its property is
         * absent or the file is missing, plus whether the file existed at all.
         */
        private OneFileConfig(
            final String fileName,
            final String inputModeProp,
            final String attrProp,
            final String addAttrProp,
            final String removeAttrProp,
            final ContentSession session,
            final DfcContentFactory contentFactory)
            throws ContentException {

            try {

                // The assert runs only when assertions are enabled. A null name would otherwise
                // produce the path ".../null".
                assert fileName != null;
                oneFile_filename =
                    getAttributeProcessingAdminPath(contentFactory)
                        + "/" + fileName;

                final IDfSession idfSess = DfcContentSession.extractIDfSession(session);
                // getObjectByPath returning null is treated as "file not in repository", not as an
                // error.
                IDfSysObject sysObj = (IDfSysObject)idfSess.getObjectByPath(oneFile_filename);
                // Every final field must be assigned before the early return, so the missing-file
                // case sets them all to null or false explicitly.
                if (null == sysObj) {
                    Logger.logInfo(
                        DfcAttributeProcessingConfiguration.class,
                        "Configuration file " + oneFile_filename
                            + " does not exist in repository "
                            + idfSess.getDocbaseName() + ", ignoring.");
                    oneFile_is = null;
                    oneFile_removeAttrs = null;
                    oneFile_addAttrs = null;
                    oneFile_attrs = null;
                    oneFile_hasfile = false;
                    return;
                }

                Logger.logDebug(
                    DfcAttributeProcessingConfiguration.class,
                    "Loading configuration from file " + oneFile_filename
                        + " in repository " + idfSess.getDocbaseName());

                final Properties props = new Properties();
                // The content is read into memory and parsed with Properties.load, and the finally
                // block closes the stream even if parsing throws.
                ByteArrayInputStream bis = sysObj.getContent();
                try {
                    props.load(bis);
                } finally {
                    bis.close();
                }

                // Absent keys leave the matching field null, which mergeFileConfigs reads as "not
                // set here, fall back".
                oneFile_is = parseInputSource(props, inputModeProp);
                oneFile_attrs = parseAttributes(props, attrProp);
                oneFile_addAttrs = parseAttributes(props, addAttrProp);
                oneFile_removeAttrs= parseAttributes(props, removeAttrProp);
                oneFile_hasfile = true;
                if (Logger.isDebugEnabled(DfcAttributeProcessingConfiguration.class)) {
                    Logger.logDebug(
                        DfcAttributeProcessingConfiguration.class,
                        "Configuration loaded from " + oneFile_filename
                            + ". oneFile_is=" + oneFile_is
                            + ". oneFile_attrs="
                            + returnList(oneFile_attrs)
                            + ". oneFile_addAttrs="
                            + returnList(oneFile_addAttrs)
                            + ". oneFile_removeAttrs="
                            + returnList(oneFile_removeAttrs));
                }
            } catch (final DfException dfe) {
                // Repository errors and read errors both reach callers as ContentException, the
                // only checked exception this class declares.
                throw new ContentException(dfe);
            } catch (final IOException ioe) {
                throw new ContentException(ioe);
            }
        }

        /**
         * Get the path to the AttributeProcessing folder under the root admin path.
         */
        private static String getAttributeProcessingAdminPath(final DfcContentFactory contentFactory)
        throws ContentException {
            // The folder path is the configuration manager's root admin path followed by
            // "/AttributeProcessing". A CiException from the lookup is wrapped as a
            // ContentException.
            try {
                return
                    contentFactory.getConfigurationMgr().getRootAdminPath()
                    + "/" + "AttributeProcessing";
            } catch (final CiException e) {
                throw new ContentException(e);
            }
        }

        /**
         * Returns null when no property name was given or the property is missing, so "not set"
         * stays different from an empty list. Tokens split on commas and are trimmed, and
         * StringTokenizer skips empty runs, so "a, b,,c" gives {a, b, c}.
         */
        private Set<String> parseAttributes(
            Properties p,
            String propertyName) {
            if (null == propertyName) return null;

            String value = p.getProperty(propertyName);
            if (value == null) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(value, ",");
            Set<String> attrs = new HashSet<String>();
            while (st.hasMoreTokens()) {
                attrs.add(st.nextToken().trim());
            }
            return attrs;
        }

        /**
         * A missing property yields null. A value that DocInputSource.parseDocInputSource cannot
         * parse fails with a message naming the property and the file path.
         */
        private DocInputSource parseInputSource(Properties p, String propName)
        throws ContentException {
            String val = p.getProperty(propName);
            if (null == val) return null;

            DocInputSource is = DocInputSource.parseDocInputSource(val);
            if (is == null) {
                throw new ContentException(
                    "Unrecognized value " + val + " for property "
                        + propName + " in file " + oneFile_filename);
            }
            return is;
        }

        private final DocInputSource oneFile_is;
        private final Set<String> oneFile_attrs;
        private final Set<String> oneFile_addAttrs;
        private final Set<String> oneFile_removeAttrs;
        private final boolean oneFile_hasfile;
        private final String oneFile_filename;
    }
}
