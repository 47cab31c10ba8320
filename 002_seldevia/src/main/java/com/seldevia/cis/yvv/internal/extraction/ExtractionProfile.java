/*
 * Translates the numeric property codes reported by a document extraction step into lowercase
 * metadata names, and decides which property values are added to the extracted text. Three static,
 * unmodifiable lookup tables are built once during class initialization and read by a single
 * stateless shared instance. A caller passes a code to getExtractedPropertyName to get the name it
 * should record, or null when the code is not extracted. It then calls isPropertyAddedToText with
 * the same code and the property's own name to decide whether the value also goes into the text.
 * The two methods are independent, so the text decision never consults the name table.
 */
package com.seldevia.cis.yvv.internal.extraction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stateless holder of the extraction rules. Every answer comes from the static tables, so the one
 * shared instance can be used from any thread after class initialization has finished.
 */
public class ExtractionProfile {

    /**
     * Maps 45 codes to metadata names. Codes missing here, such as SCCCA_ACCOUNT (8) or
     * SCCCA_USERDEFINEDPROP (500), are not extracted and make getExtractedPropertyName return
     * null.
     */
    private static final Map<Integer, String> EXTRACTED_PROPERTIES = initExtractedProperties();
    /**
     * Holds the codes of regular (non user-defined) properties whose values are kept out of the
     * text. Right now these are SCCCA_COMPANY (61) and SCCCA_SOURCE (52).
     */
    private static final Set<Integer> REGULAR_PROPERTIES_NOT_ADDED_TO_TEXT = initRegularPropertiesNotAddedToText();
    /**
     * Holds user-defined property names, in lowercase, whose values are kept out of the text. They
     * are matched against the caller's name after it has been lowercased.
     */
    private static final Set<String> CUSTOM_PROPERTIES_NOT_ADDED_TO_TEXT = initCustomPropertiesNotAddedToText();

    /**
     * The only instance, since the constructor is private. Static fields initialize in source
     * order, so the three tables above are filled before this instance exists.
     */
    public static final ExtractionProfile EXTRACTION_PROFILE = new ExtractionProfile();

    /**
     * Private so that callers use EXTRACTION_PROFILE instead of creating copies. No per-instance
     * state exists to set up.
     */
    private ExtractionProfile() {

    }

    /**
     * The int argument is autoboxed to Integer for the lookup, and Integer keys compare by value.
     * Example: 6 gives "title", 79484 gives "mail_from", and 8 gives null. Callers must handle
     * null as meaning the property is not extracted.
     */
    public String getExtractedPropertyName(int propertyCode) {
        return EXTRACTED_PROPERTIES.get(propertyCode);
    }

    /**
     * The code picks the branch. For user-defined properties (code 500), exclusion depends only on
     * propertyName, and a null name throws NullPointerException. For every other code the name is
     * ignored and may be null. Example: (61, anything) gives false, (6, null) gives true, (500,
     * "Format") gives false and (500, "Author") gives true. Codes that getExtractedPropertyName
     * does not know, such as 8, still give true here, because this method never looks at the name
     * table.
     */
    public boolean isPropertyAddedToText(int propertyCode, String propertyName) {
        // intValue() unboxes the constant so the int parameter is compared by value rather than by
        // Integer identity.
        if (propertyCode == StellentCodes.SCCCA_USERDEFINEDPROP.intValue()) {
            // Locale.ENGLISH makes the lowercasing independent of the default locale. Under a
            // Turkish default locale, for example, "FORMAT" would lowercase with a dotless i and
            // would not match "format".
            return !CUSTOM_PROPERTIES_NOT_ADDED_TO_TEXT.contains(propertyName.toLowerCase(Locale.ENGLISH));
        } else {
            // propertyCode is autoboxed, and Integer.equals compares values, so the HashSet lookup
            // finds 61 and 52 whatever Integer instance was stored.
            return !REGULAR_PROPERTIES_NOT_ADDED_TO_TEXT.contains(propertyCode);
        }
    }

    /**
     * Builds the code-to-name table in a local HashMap that never leaves this method except
     * through the unmodifiable wrapper, so later attempts to change it throw
     * UnsupportedOperationException. Every key below is distinct. A repeated key would silently
     * replace the earlier name.
     */
    private static Map<Integer, String> initExtractedProperties() {
        Map<Integer, String> extractedProperties = new HashMap<Integer, String>();
        extractedProperties.put(StellentCodes.SCCCA_TITLE, MetadataNames.TITLE);
        extractedProperties.put(StellentCodes.SCCCA_KEYWORD, MetadataNames.KEYWORD);
        extractedProperties.put(StellentCodes.SCCCA_ABSTRACT, MetadataNames.ABSTRACT);
        extractedProperties.put(StellentCodes.SCCCA_ADDRESS, MetadataNames.ADDRESS);
        extractedProperties.put(StellentCodes.SCCCA_ATTACHMENTS, MetadataNames.ATTACHMENTS);
        extractedProperties.put(StellentCodes.SCCCA_AUTHORIZATION, MetadataNames.AUTHORIZATION);
        extractedProperties.put(StellentCodes.SCCCA_CATEGORY, MetadataNames.CATEGORY);
        extractedProperties.put(StellentCodes.SCCCA_COMPANY, MetadataNames.COMPANY);
        extractedProperties.put(StellentCodes.SCCCA_COUNTPAGES, MetadataNames.COUNTPAGES);
        extractedProperties.put(StellentCodes.SCCCA_CREATIONDATE, MetadataNames.CREATIONDATE);
        extractedProperties.put(StellentCodes.SCCCA_DEPARTMENT, MetadataNames.DEPARTMENT);
        extractedProperties.put(StellentCodes.SCCCA_DISPOSITION, MetadataNames.DISPOSITION);
        extractedProperties.put(StellentCodes.SCCCA_DIVISION, MetadataNames.DIVISION);
        extractedProperties.put(StellentCodes.SCCCA_DOCCOMMENT, MetadataNames.DOCCOMMENT);
        extractedProperties.put(StellentCodes.SCCCA_DOCTYPE, MetadataNames.DOCTYPE);
        extractedProperties.put(StellentCodes.SCCCA_EDITMINUTES, MetadataNames.EDITMINUTES);
        extractedProperties.put(StellentCodes.SCCCA_EDITOR, MetadataNames.EDITOR);
        extractedProperties.put(StellentCodes.SCCCA_GROUP, MetadataNames.GROUP);
        extractedProperties.put(StellentCodes.SCCCA_LANGUAGE, MetadataNames.LANGUAGE);
        extractedProperties.put(StellentCodes.SCCCA_LASTSAVEDBY, MetadataNames.LASTSAVEDBY);
        extractedProperties.put(StellentCodes.SCCCA_MANAGER, MetadataNames.MANAGER);
        extractedProperties.put(StellentCodes.SCCCA_OFFICE, MetadataNames.OFFICE);
        extractedProperties.put(StellentCodes.SCCCA_OWNER, MetadataNames.OWNER);
        extractedProperties.put(StellentCodes.SCCCA_PRIMARYAUTHOR, MetadataNames.PRIMARYAUTHOR);
        extractedProperties.put(StellentCodes.SCCCA_PROJECT, MetadataNames.PROJECT);
        extractedProperties.put(StellentCodes.SCCCA_PUBLISHER, MetadataNames.PUBLISHER);
        extractedProperties.put(StellentCodes.SCCCA_PURPOSE, MetadataNames.PURPOSE);
        extractedProperties.put(StellentCodes.SCCCA_REFERENCE, MetadataNames.REFERENCE);
        extractedProperties.put(StellentCodes.SCCCA_RECEIVEDFROM, MetadataNames.RECEIVEDFROM);
        extractedProperties.put(StellentCodes.SCCCA_REVISIONDATE, MetadataNames.REVISIONDATE);
        extractedProperties.put(StellentCodes.SCCCA_SECTION, MetadataNames.SECTION);
        extractedProperties.put(StellentCodes.SCCCA_SOURCE, MetadataNames.SOURCE);
        extractedProperties.put(StellentCodes.SCCCA_SUBJECT, MetadataNames.SUBJECT);
        extractedProperties.put(StellentCodes.SCCCA_VERSIONNOTES, MetadataNames.VERSIONNOTES);
        extractedProperties.put(StellentCodes.SCCCA_VERSIONNUMBER, MetadataNames.VERSIONNUMBER);
        // Mail-related codes lie in a separate range (79466 to 79561) from the standard document
        // codes (1 to 76). Both ranges share this one table because only the numeric key matters.
        extractedProperties.put(StellentCodes.SCCCA_MAIL_FROM, MetadataNames.MAIL_FROM);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_TO, MetadataNames.MAIL_TO);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_CC, MetadataNames.MAIL_CC);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_BCC, MetadataNames.MAIL_BCC);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_CREATOR_NAME, MetadataNames.MAIL_CREATOR_NAME);
        // The stored name is "mail_modifier_name", taken from MetadataNames. It differs from the
        // constant's identifier, and this string is what downstream metadata receives.
        extractedProperties.put(StellentCodes.SCCCA_MAIL_LAST_MODIFIER_NAME, MetadataNames.MAIL_LAST_MODIFIER_NAME);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_IMPORTANCE, MetadataNames.MAIL_IMPORTANCE);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_SENSITIVITY, MetadataNames.MAIL_SENSITIVITY);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_SUBJECT, MetadataNames.MAIL_SUBJECT);
        extractedProperties.put(StellentCodes.SCCCA_MAIL_CONVERSATION_TOPIC, MetadataNames.MAIL_CONVERSATION_TOPIC);
        return Collections.unmodifiableMap(extractedProperties);
    }

    /**
     * Regular codes listed here are still mapped to names by the extraction table. Listing a code
     * here only stops its value from reaching the text.
     */
    private static Set<Integer> initRegularPropertiesNotAddedToText() {
        Set<Integer> propertiesNotAddedToText = new HashSet<Integer>();
        propertiesNotAddedToText.add(StellentCodes.SCCCA_COMPANY);
        propertiesNotAddedToText.add(StellentCodes.SCCCA_SOURCE);
        return Collections.unmodifiableSet(propertiesNotAddedToText);
    }

    /**
     * Entries must be written in lowercase. isPropertyAddedToText lowercases the incoming name but
     * compares it against these strings exactly, so an entry such as "Format" would never match.
     */
    private static Set<String> initCustomPropertiesNotAddedToText() {
        Set<String> propertiesNotAddedToText = new HashSet<String>();
        propertiesNotAddedToText.add("format");
        return Collections.unmodifiableSet(propertiesNotAddedToText);
    }

    /**
     * Constant holder for the numeric property codes. Interface fields are implicitly public
     * static final, and they are boxed Integer values, so they can be used directly as map and set
     * elements. Only some of these codes appear in the tables above. The others document the code
     * space and have no effect on either method.
     */
    private static interface StellentCodes {

        // Standard Stellent metadata fields and their IDs.
        Integer SCCCA_DOCCOMMENT = 1;
        Integer SCCCA_KEYWORD = 2;
        Integer SCCCA_LASTSAVEDBY = 3;
        Integer SCCCA_PRIMARYAUTHOR = 4;
        Integer SCCCA_SUBJECT = 5;
        Integer SCCCA_TITLE = 6;
        Integer SCCCA_ABSTRACT = 7;
        Integer SCCCA_ACCOUNT = 8;
        Integer SCCCA_ADDRESS = 9;
        Integer SCCCA_ATTACHMENTS = 10;
        Integer SCCCA_AUTHORIZATION = 11;
        Integer SCCCA_BACKUPDATE = 12;
        Integer SCCCA_BILLTO = 13;
        Integer SCCCA_BLINDCOPY = 14;
        Integer SCCCA_CARBONCOPY = 15;
        Integer SCCCA_CATEGORY = 16;
        Integer SCCCA_CHECKEDBY = 17;
        Integer SCCCA_CLIENT = 18;
        Integer SCCCA_COMPLETEDDATE = 19;
        Integer SCCCA_COUNTCHARS = 20;
        Integer SCCCA_COUNTPAGES = 21;
        Integer SCCCA_COUNTWORDS = 22;
        Integer SCCCA_CREATIONDATE = 23;
        Integer SCCCA_DEPARTMENT = 24;
        Integer SCCCA_DESTINATION = 25;
        Integer SCCCA_DISPOSITION = 26;
        Integer SCCCA_DIVISION = 27;
        Integer SCCCA_EDITMINUTES = 28;
        Integer SCCCA_EDITOR = 29;
        Integer SCCCA_FORWARDTO = 30;
        Integer SCCCA_GROUP = 31;
        Integer SCCCA_LANGUAGE = 32;
        Integer SCCCA_LASTPRINTDATE = 33;
        Integer SCCCA_MAILSTOP = 34;
        Integer SCCCA_MATTER = 35;
        Integer SCCCA_OFFICE = 36;
        Integer SCCCA_OPERATOR = 37;
        Integer SCCCA_OWNER = 38;
        Integer SCCCA_PROJECT = 39;
        Integer SCCCA_PUBLISHER = 40;
        Integer SCCCA_PURPOSE = 41;
        Integer SCCCA_RECEIVEDFROM = 42;
        Integer SCCCA_RECORDEDBY = 43;
        Integer SCCCA_RECORDEDDATE = 44;
        Integer SCCCA_REFERENCE = 45;
        Integer SCCCA_REVISIONDATE = 46;
        Integer SCCCA_REVISIONNOTES = 47;
        Integer SCCCA_REVISIONNUMBER = 48;
        Integer SCCCA_SECONDARYAUTHOR = 49;
        Integer SCCCA_SECTION = 50;
        Integer SCCCA_SECURITY = 51;
        Integer SCCCA_SOURCE = 52;
        Integer SCCCA_STATUS = 53;
        Integer SCCCA_DOCTYPE = 54;
        Integer SCCCA_TYPIST = 55;
        Integer SCCCA_VERSIONDATE = 56;
        Integer SCCCA_VERSIONNOTES = 57;
        Integer SCCCA_VERSIONNUMBER = 58;
        Integer SCCCA_BASEFILELOCATION = 59;
        Integer SCCCA_MANAGER = 60;
        Integer SCCCA_COMPANY = 61;
        Integer SCCCA_LASTSAVEDATE = 62;
        Integer SCCCA_PRESENTATIONFORMAT = 63;
        Integer SCCCA_COUNTBYTES = 64;
        Integer SCCCA_COUNTLINES = 65;
        Integer SCCCA_COUNTPARAS = 66;
        Integer SCCCA_COUNTSLIDES = 67;
        Integer SCCCA_COUNTSLIDESHIDDEN = 68;
        Integer SCCCA_COUNTNOTES = 69;
        Integer SCCCA_COUNTMMCLIPS = 70;
        Integer SCCCA_COUNTCHARSWITHSPACES = 71;
        Integer SCCCA_SCALECROP = 72;
        Integer SCCCA_LINKSDIRTY = 73;
        Integer SCCCA_TITLEOFPARTS = 74;
        Integer SCCCA_HEADINGPAIRS = 75;
        Integer SCCCA_DOCNUMBER = 76;
        /**
         * Marks a user-defined property. isPropertyAddedToText routes this code to the name-based
         * check because all user-defined properties share it, and it has no entry in the name
         * table.
         */
        Integer SCCCA_USERDEFINEDPROP = 500;

        // Stellent mapped Outlook metadata fields and their IDs.
        Integer SCCCA_MAIL_TO = 79466;
        Integer SCCCA_MAIL_CC = 79467;
        Integer SCCCA_MAIL_BCC = 79468;
        Integer SCCCA_MAIL_SUBJECT = 79469;
        Integer SCCCA_MAIL_MSGFLAG = 79470;
        Integer SCCCA_MAIL_FLAGSTS = 79471;
        Integer SCCCA_MAIL_EXPIRES = 79472;
        Integer SCCCA_MAIL_CATEGORIES = 79473;
        Integer SCCCA_MAIL_IMPORTANCE = 79474;
        Integer SCCCA_MAIL_SENSITIVITY = 79475;
        Integer SCCCA_MAIL_LOCATION = 79476;
        Integer SCCCA_MAIL_FULLNAME = 79477;
        Integer SCCCA_MAIL_JOBTITLE = 79478;
        Integer SCCCA_MAIL_COMPANY = 79479;
        Integer SCCCA_MAIL_EMAIL = 79480;
        Integer SCCCA_MAIL_WEBPAGE = 79481;
        Integer SCCCA_MAIL_WORKPHONE = 79482;
        Integer SCCCA_MAIL_HOMEPHONE = 79483;
        Integer SCCCA_MAIL_FROM = 79484;
        Integer SCCCA_MAIL_ATTACHMENT = 79485;
        Integer SCCCA_MAIL_RTFBODY = 79486;
        Integer SCCCA_MAIL_RECEIVED = 79487;
        Integer SCCCA_MAIL_SIZE = 79488;
        Integer SCCCA_MAIL_LASTMODIFIED = 79489;
        Integer SCCCA_MAIL_NEWSGROUPS = 79490;
        Integer SCCCA_MAIL_SUBMITTIME = 79491;
        Integer SCCCA_MAIL_CCME = 79492;
        Integer SCCCA_MAIL_ALTERNATE_RECIPIENT_ALLOWED = 79493;
        Integer SCCCA_MAIL_CLIENT_SUBMIT_TIME = 79494;
        Integer SCCCA_MAIL_CREATION_TIME = 79495;
        Integer SCCCA_MAIL_CONVERSATION_INDEX = 79496;
        Integer SCCCA_MAIL_CONVERSATION_TOPIC = 79497;
        Integer SCCCA_MAIL_MESSAGE_SUBMISSION_ID = 79498;
        Integer SCCCA_MAIL_MESSAGE_CLASS = 79499;
        Integer SCCCA_MAIL_ORIGINATOR_DELIVERY_REPORT_REQUESTED = 79500;
        Integer SCCCA_MAIL_READ_RECEIPT_REQUESTED = 79501;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_ADDRTYPE = 79502;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_EMAIL_ADDRESS = 79503;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_ENTRYID = 79504;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_NAME = 79505;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_SEARCH_KEY = 79506;
        Integer SCCCA_MAIL_RECEIVED_BY_ADDRTYPE = 79507;
        Integer SCCCA_MAIL_RECEIVED_BY_EMAIL_ADDRESS = 79508;
        Integer SCCCA_MAIL_RECEIVED_BY_ENTRYID = 79509;
        Integer SCCCA_MAIL_RECEIVED_BY_NAME = 79510;
        Integer SCCCA_MAIL_RECEIVED_BY_SEARCH_KEY = 79511;
        Integer SCCCA_MAIL_RTF_IN_SYNC = 79512;
        Integer SCCCA_MAIL_RTF_SYNC_BODY_COUNT = 79513;
        Integer SCCCA_MAIL_RTF_SYNC_BODY_CRC = 79514;
        Integer SCCCA_MAIL_RTF_SYNC_BODY_TAG = 79515;
        Integer SCCCA_MAIL_RTF_SYNC_PREFIX_COUNT = 79516;
        Integer SCCCA_MAIL_RTF_SYNC_TRAILING_COUNT = 79517;
        Integer SCCCA_MAIL_SEARCH_KEY = 79518;
        Integer SCCCA_MAIL_SENDER_ADDRTYPE = 79519;
        Integer SCCCA_MAIL_SENDER_EMAIL_ADDRESS = 79520;
        Integer SCCCA_MAIL_SENDER_ENTRYID = 79521;
        Integer SCCCA_MAIL_SENDER_NAME = 79522;
        Integer SCCCA_MAIL_SENDER_SEARCH_KEY = 79523;
        Integer SCCCA_MAIL_SENT_REPRESENTING_ADDRTYPE = 79524;
        Integer SCCCA_MAIL_SENT_REPRESENTING_EMAIL_ADDRESS = 79525;
        Integer SCCCA_MAIL_SENT_REPRESENTING_ENTRYID = 79526;
        Integer SCCCA_MAIL_SENT_REPRESENTING_SEARCH_KEY = 79527;
        Integer SCCCA_MAIL_TRANSPORT_MESSAGE_HEADERS = 79528;
        Integer SCCCA_MAIL_PRIORITY = 79529;
        Integer SCCCA_MAIL_AUTO_FORWARDED = 79530;
        Integer SCCCA_MAIL_DEFERRED_DELIVERY_TIME = 79531;
        Integer SCCCA_MAIL_EXPIRY_TIME = 79532;
        Integer SCCCA_MAIL_LATEST_DELIVERY_TIME = 79533;
        Integer SCCCA_MAIL_RECIPIENT_REASSIGNMENT_PROHIBITED = 79534;
        Integer SCCCA_MAIL_REPLY_TIME = 79535;
        Integer SCCCA_MAIL_REPORT_TAG = 79536;
        Integer SCCCA_MAIL_RESPONSE_REQUESTED = 79537;
        Integer SCCCA_MAIL_REPLY_REQUESTED = 79538;
        Integer SCCCA_MAIL_DELETE_AFTER_SUBMIT = 79539;
        Integer SCCCA_MAIL_MESSAGE_LOCALE_ID = 79540;
        Integer SCCCA_MAIL_CREATOR_NAME = 79541;
        Integer SCCCA_MAIL_CREATOR_ENTRYID = 79542;
        Integer SCCCA_MAIL_LAST_MODIFIER_NAME = 79543;
        Integer SCCCA_MAIL_LAST_MODIFIER_ENTRYID = 79544;
        Integer SCCCA_MAIL_INTERNET_ARTICLE_NUMBER = 79545;
        Integer SCCCA_MAIL_NT_SECURITY_DESCRIPTOR = 79546;
        Integer SCCCA_MAIL_TRUST_SENDER = 79547;
        Integer SCCCA_MAIL_INTERNET_MESSAGE_ID = 79548;
        Integer SCCCA_MAIL_ATTR_HIDDEN = 79549;
        Integer SCCCA_MAIL_ATTR_SYSTEM = 79550;
        Integer SCCCA_MAIL_ATTR_READONLY = 79551;
        Integer SCCCA_MAIL_INTERNET_CPID = 79552;
        Integer SCCCA_MAIL_MESSAGE_CODEPAGE = 79553;
        Integer SCCCA_MAIL_SENDER_FLAGS = 79554;
        Integer SCCCA_MAIL_SENT_REPRESENTING_FLAGS = 79555;
        Integer SCCCA_MAIL_RCVD_BY_FLAGS = 79556;
        Integer SCCCA_MAIL_RCVD_REPRESENTING_FLAGS = 79557;
        Integer SCCCA_MAIL_INET_MAIL_OVERRIDE_FORMAT = 79558;
        Integer SCCCA_MAIL_MSG_EDITOR_FORMAT = 79559;
        Integer SCCCA_MAIL_PROFILE_CONNECT_FLAGS = 79560;
        Integer SCCCA_MAIL_UNKNOWN = 79561;
    }

    /**
     * Lowercase metadata names returned by getExtractedPropertyName. Each constant here is used as
     * a value in the extraction table, so changing a string changes the name every caller records
     * for that code.
     */
    private static interface MetadataNames {
        String TITLE = "title";
        String KEYWORD = "keyword";
        String ABSTRACT = "abstract";
        String ADDRESS = "address";
        String ATTACHMENTS = "attachments";
        String AUTHORIZATION = "authorization";
        String CATEGORY = "category";
        String COMPANY = "company";
        String COUNTPAGES = "countpages";
        String CREATIONDATE = "creationdate";
        String DEPARTMENT = "department";
        String DISPOSITION = "disposition";
        String DIVISION = "division";
        String DOCCOMMENT = "doccomment";
        String DOCTYPE = "doctype";
        String EDITMINUTES = "editminutes";
        String EDITOR = "editor";
        String GROUP = "group";
        String LANGUAGE = "language";
        String LASTSAVEDBY = "lastsavedby";
        String MANAGER = "manager";
        String OFFICE = "office";
        String OWNER = "owner";
        String PRIMARYAUTHOR = "primaryauthor";
        String PROJECT = "project";
        String PUBLISHER = "publisher";
        String PURPOSE = "purpose";
        String REFERENCE = "reference";
        String RECEIVEDFROM = "receivedfrom";
        String REVISIONDATE = "revisiondate";
        String SECTION = "section";
        String SOURCE = "source";
        String SUBJECT = "subject";
        String VERSIONNOTES = "versionnotes";
        String VERSIONNUMBER = "versionnumber";
        String MAIL_FROM = "mail_from";
        String MAIL_TO = "mail_to";
        String MAIL_CC = "mail_cc";
        String MAIL_BCC = "mail_bcc";
        String MAIL_CREATOR_NAME = "mail_creator_name";
        /**
         * The emitted value is "mail_modifier_name" and does not contain "last". Code that matches
         * names must use this exact string.
         */
        String MAIL_LAST_MODIFIER_NAME = "mail_modifier_name";
        String MAIL_IMPORTANCE = "mail_importance";
        String MAIL_SENSITIVITY = "mail_sensitivity";
        String MAIL_SUBJECT = "mail_subject";
        String MAIL_CONVERSATION_TOPIC = "mail_conversation_topic";
    }
}
