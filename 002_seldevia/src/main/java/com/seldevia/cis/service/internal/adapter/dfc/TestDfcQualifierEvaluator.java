/*
 * Exercises the qualifier evaluator against real repository documents. Each check either writes
 * attributes onto a test document or imports a message archive, then builds a taxonomy reference
 * and a child category reference that carry qualifier sets, and asserts the boolean that
 * DfcQualifierEvaluator.areCategoryQualifiersOk returns. Attribute maps and qualifier sets come
 * from small text notations parsed by parseDocAttributes and parseQualifiers; these also build
 * m_checkDescription, the message shown when a check fails or throws. The content factory is
 * created in doSetUp and shut down in doTearDown, after every object in the test folder has been
 * destroyed. The creation date of the test document and the archive importer are cached in static
 * fields, so they outlive a single test method.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.emf.CisEmfImporter;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.validation.QualifierValidationHelper;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierSetImpl;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.Qualifier.Operation;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.taxo.category.QualifierSet.EvaluationPolicy;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * Tests are grouped by attribute kind (text, boolean, number, date, object type, folder, null
 * value, message archive) plus the ALL/ANY evaluation policy. Most groups check each supported
 * operation for both outcomes, then require the remaining operations to be rejected.
 */
public class TestDfcQualifierEvaluator extends ServiceTestCase {

    /**
     * Folder holding the test document, named after this test class. doTearDown empties it, and
     * both createTestDoc and the archive importer create content under it.
     */
    private static final String DOC_FOLDER_PATH =
            "/CIS_unittests/" + UtilTest.getTestName(TestDfcQualifierEvaluator.class);
    /**
     * Path segment contained in DOC_FOLDER_PATH, used by the location tests as a partial path:
     * CONTAINS on it matches, while EQUAL on it does not.
     */
    private static final String DOC_FOLDER_SUB_PATH = "CIS_unittests";
    /**
     * Name looked up under DOC_FOLDER_PATH so that an existing test document is reused instead of
     * a new one being created.
     */
    private static final String TEST_DOC_NAME = "TestDoc0";
    /**
     * Marker written in the value slot of a qualifier definition. parseQualifiers turns it into a
     * null qualifier value, so "(subject,OP,#null)" tests whether subject has no value.
     */
    private static final String NULL_VALUE = "#null";
    /**
     * Message archive test resource, resolved through getResources().getTestFile.
     */
    private static final String SIMPLE_EMF_FILE = "493480AD559B9746BF087513.EMCMF";
    /**
     * Filled by getTestDocCreationDate on first use and, being static, kept for the rest of the
     * run.
     */
    private static String s_testDocCreationDate = null; // env.-dependent value

    /**
     * Readable trace of the current check. parseDocAttributes resets it and each parseQualifiers
     * call extends it; it serves as the assertEquals message and is printed when a test method
     * catches an exception.
     */
    private String m_checkDescription;
    /**
     * Created lazily on the first archive import and shared by all later imports in the run.
     */
    private static CisEmfImporter s_emfImporter = null;
    /**
     * Per-test factory; every session in this class comes from it and is released after use.
     */
    private DfcContentFactory m_contentFactory;

    /**
     * Builds and initializes a new content factory before each test from a default CISProperties.
     */
    @Override
    protected void doSetUp() throws Exception {
        m_contentFactory = new DfcContentFactory(new CISProperties());
        m_contentFactory.initialize(null);
    }

    /**
     * Empties the test folder after each test so the next test starts without leftover documents.
     * The finally block deinitializes the factory even if the cleanup throws, for example when no
     * folder was found.
     */
    @Override
    protected void doTearDown() throws Exception {
        // clean-up of the test document folder
        try {
            DfcContentSession contentSession = m_contentFactory.createSession();
            IDfSession session = contentSession.getIDfSession();

            IDfFolder folder = session.getFolderByPath(DOC_FOLDER_PATH);
            // The collection carries only object IDs; each one is resolved to a sysobject and
            // destroyed, and afterwards the collection is closed and the session released.
            IDfCollection col = folder.getContents("r_object_id");
            while(col.next()) {
                String id = col.getString("r_object_id");
                IDfSysObject object = (IDfSysObject)session.getObject(new DfId(id));
                object.destroy();
            }
            col.close();
            contentSession.release();
        } finally {
            m_contentFactory.deInitialize();
        }
    }

    public void testTextAttributeQualifier() throws Exception {
        // Exceptions are caught only to print m_checkDescription, which names the attribute and
        // qualifier strings of the failing check, and are then rethrown unchanged. Assertion
        // failures are Errors rather than Exceptions and already carry the description as their
        // message.
        try {
            // empty qualifiers match
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers(""), true);
            
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            // Text EQUAL compares the whole value: "about testing" matches, "testing" alone does
            // not, and a qualifier on title, which is never set, fails.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",about testing)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",testing)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(title," + operationName + ",about testing)"), false); // non-existing attribute
            // Taxonomy qualifiers are the second argument and category qualifiers the third, and
            // the check needs both to hold. keywords holds three values (test, unit, case) and
            // EQUAL unit matches one of them, so the result is true.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"),
                parseQualifiers("(keywords," + operationName + ",unit)"),
                parseQualifiers("(subject," + operationName + ",about testing)"), true); // repeating attribute
            // The category qualifier is the same, but no keywords value equals "testing", so the
            // taxonomy qualifier fails and with it the whole check.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"),
                parseQualifiers("(keywords," + operationName + ",testing)"),
                parseQualifiers("(subject," + operationName + ",about testing)"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            // NOT_EQUAL is the negation of EQUAL on the same data: the full value fails and a
            // different value holds.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",about testing)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",testing)"), true);

            // CONTAINS
            operationName = Operation.CONTAINS.getName();
            // CONTAINS matches a substring: "test" appears inside "about testing", while "tests"
            // does not.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",test)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",tests)"), false);

            // DOES_NOT_CONTAIN
            operationName = Operation.DOES_NOT_CONTAIN.getName();
            // DOES_NOT_CONTAIN inverts CONTAINS: "test" is found, so it fails; "tests" is not
            // found, so it holds.
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",test)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",tests)"), true);

            // GREATER
            operationName = Operation.GREATER.getName();
            // The document value is the left operand and strings order character by character.
            // "abc" is greater than "abb", equal to "abc" and less than "abd", so GREATER gives
            // true, false, false; the same three values drive the other ordering operations.
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abb)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abc)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abd)"), false);

            // GREATER_EQUAL
            operationName = Operation.GREATER_EQUAL.getName();
            // GREATER_EQUAL differs from GREATER only at the equal value "abc", which now holds.
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abb)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abc)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abd)"), false);

            // LESS
            operationName = Operation.LESS.getName();
            // LESS and LESS_EQUAL mirror the above: "abc" is below "abd", so LESS holds there, and
            // only LESS_EQUAL also accepts "abc".
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abb)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abc)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abd)"), true);

            // LESS_EQUAL
            operationName = Operation.LESS_EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abb)"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abc)"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=abc"), parseQualifiers(""),
                parseQualifiers("(subject," + operationName + ",abd)"), true);

            // For case insensitivity
            operationName = Operation.EQUAL.getName();
            // The test expects "hôtes" to equal "HOTES", so the comparison must ignore both case
            // and the accent.
            checkQualifiersEvaluation(parseDocAttributes("subject=hôtes"), parseQualifiers(""),
                    parseQualifiers("(subject," + operationName + ",HOTES)"), true);
        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }
    }

    public void testBooleanAttributeQualifier() throws Exception {
        // This boolean attribute is never written by these checks. Its stored default is false, so
        // EQUAL false holds and NOT_EQUAL T holds.
        final String ATTR = "a_is_hidden";
        try {
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",false)"), true); // default is false
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",true)"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            // The short spellings F and T are used here, so they must be accepted alongside false
            // and true.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",F)"), false);// default is false
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",T)"), true);
        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }

        // all other operations are not supported
        checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",false)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",false)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER.getName() + ",false)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER_EQUAL.getName() + ",false)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS.getName() + ",false)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS_EQUAL.getName() + ",false)");
    }

    public void testNumberAttributeQualifier() throws Exception {
        // Content size of a document without content. The checks expect it to read as zero and
        // compare it as a number, so 0, 0.0 and 1.00 are treated by value, not as text.
        final String ATTR = "r_full_content_size";
        try {
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",5)"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            // NOT_EQUAL 0 fails and NOT_EQUAL 5.0 holds, so integer and decimal spellings of the
            // same number are treated alike.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",5.0)"), true);

            // GREATER
            operationName = Operation.GREATER.getName();
            // GREATER -1 holds, while GREATER 0.0 and GREATER 1 fail, which fits a stored value of
            // exactly zero.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",1)"), false);

            // GREATER_EQUAL
            operationName = Operation.GREATER_EQUAL.getName();
            // GREATER_EQUAL and LESS_EQUAL each move 0.0 to the matching side, because zero lies
            // on the boundary.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",1.00)"), false);

            // LESS
            operationName = Operation.LESS.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",1)"), true);

            // LESS_EQUAL
            operationName = Operation.LESS_EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",1.00)"), true);

            // wrong value
            try {
                // operationName still holds LESS_EQUAL at this point. "-a" is not a number, so the
                // check must end in a ContentException; any other outcome reaches fail.
                checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                        parseQualifiers("(" + ATTR + "," + operationName + ",-a)"), false);
                fail("Expected a parsing exception");
            } catch (ContentException e) {
            }

        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }

        // all other operations are not supported
        checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",0)");
        // Neither substring operation is accepted for a number, and EQUAL with a non-numeric value
        // must be rejected as well.
        checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",text)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.EQUAL.getName() + ",text)");
    }

    public void testDateAttributeQualifier() throws Exception {
        final String ATTR = "r_creation_date";
        // The two bounds use different formats, a plain ISO date and a slash form with a time, so
        // both formats must be accepted. The tests expect the first bound to lie before the
        // document's creation date and the second after it.
        final String PAST_DATE = "1970-01-01";
        final String FUTURE_DATE = "01/01/3000 12:10:10";
        try {
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            // The exact creation date is read from the repository rather than written into the
            // test, because it depends on when the document was made. EQUAL to it must hold and
            // EQUAL to PAST_DATE must not.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);

            // GREATER
            operationName = Operation.GREATER.getName();
            // For the ordering operations, the document date sits strictly between the two bounds:
            // after PAST_DATE, not after itself, and not after FUTURE_DATE.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), false);

            // GREATER_EQUAL
            operationName = Operation.GREATER_EQUAL.getName();
            // Between GREATER and GREATER_EQUAL, only the case with the creation date itself
            // changes outcome.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), false);

            // LESS
            operationName = Operation.LESS.getName();
            // LESS holds only against FUTURE_DATE; LESS_EQUAL below adds the creation date itself.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), true);

            // LESS_EQUAL
            operationName = Operation.LESS_EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDate() + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), true);
        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }

        // all other operations are not supported
        checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",0)");
        // As for numbers, the substring operations and EQUAL with a non-date value are expected to
        // be rejected.
        checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",text)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.EQUAL.getName() + ",text)");
    }

    public void testObjectTypeAttributeQualifier() throws Exception {
        // For doc_type, the test expects EQUAL to hold both for dm_document and for dm_sysobject.
        final String ATTR = "doc_type";
        try {
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_document)"), true);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_sysobject)"), true);
            // The subject is set to the custom type's name to show that doc_type does not read
            // subject: the document is still a dm_document, so EQUAL fails.
            checkQualifiersEvaluation(parseDocAttributes("subject=dm_custom_document"), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_custom_document)"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            // NOT_EQUAL fails for both dm_document and dm_sysobject and holds only for the custom
            // type name.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_document)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_sysobject)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",dm_custom_document)"), true);

            // CONTAINS
            operationName = Operation.CONTAINS.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",document)"), true);
            // CONTAINS holds for both "document" and "object", but not for "custom_document", even
            // when that text is present in subject.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",object)"), true); // object > sysobject > document
            checkQualifiersEvaluation(parseDocAttributes("subject=dm_custom_document"), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",custom_document)"), false);

            // DOES_NOT_CONTAIN
            operationName = Operation.DOES_NOT_CONTAIN.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",document)"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",object)"), false); // object > sysobject > document
            checkQualifiersEvaluation(parseDocAttributes("subject=dm_custom_document"), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + ",custom_document)"), true);
        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }

        // all other operations are not supported
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER_EQUAL.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS_EQUAL.getName() + ",0)");
    }

    public void testFolderAttributeQualifier() throws Exception {
        // location is compared with the document's folder path. EQUAL needs the full
        // DOC_FOLDER_PATH, CONTAINS accepts the DOC_FOLDER_SUB_PATH segment, and the segment with
        // a trailing underscore matches neither.
        final String ATTR = "location";
        try {
            String operationName;

            // EQUAL
            operationName = Operation.EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_PATH + ")"), true);
            // Putting the segment in subject shows that location ignores other attributes. EQUAL
            // to the bare segment fails because the segment is only part of the path.
            checkQualifiersEvaluation(parseDocAttributes("subject=" + DOC_FOLDER_SUB_PATH), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), false);

            // NOT_EQUAL
            operationName = Operation.NOT_EQUAL.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_PATH + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes("subject=" + DOC_FOLDER_SUB_PATH), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), true);

            // CONTAINS
            operationName = Operation.CONTAINS.getName();
            // CONTAINS holds for the segment itself. With a trailing underscore it fails, even
            // though subject carries exactly that text.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), true);
            checkQualifiersEvaluation(parseDocAttributes("subject=" + DOC_FOLDER_SUB_PATH + "_"), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + "_" + ")"), false);

            // DOES_NOT_CONTAIN
            operationName = Operation.DOES_NOT_CONTAIN.getName();
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), false);
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
                    parseQualifiers("(" + ATTR + "," + operationName + "," + DOC_FOLDER_SUB_PATH + "_" + ")"), true);
        } catch (Exception e) {
            System.err.println(m_checkDescription);
            throw e;
        }

        // all other operations are not supported
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER_EQUAL.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS.getName() + ",0)");
        checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS_EQUAL.getName() + ",0)");
    }

    /**
     * The null marker tests whether an attribute has no value. A set subject and the always-filled
     * r_object_id and r_creation_date count as non-null, while unset attributes of several kinds
     * (repeating, single-valued, object ID, date) are expected to count as null.
     */
    public void testNullValueQualifier() throws Exception {
        String operationName;

        // EQUAL
        operationName = Operation.EQUAL.getName();
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + "," + NULL_VALUE + ")"), false); // set, but not-null
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
            parseQualifiers("(custom_attr," + operationName + "," + NULL_VALUE + ")"), true); // exists, but null (repeating)
        // language_code and r_policy_id are never written on the test document, and the test
        // expects both to compare equal to null.
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(language_code," + operationName + "," + NULL_VALUE + ")"), true); // exists, but null (non-repeating)

        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_policy_id," + operationName + "," + NULL_VALUE + ")"), true); // exists, but null (object ID)

        // r_object_id and r_creation_date are filled for every saved document, so EQUAL null fails
        // on them and NOT_EQUAL null holds.
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_object_id," + operationName + "," + NULL_VALUE + ")"), false); // always set (non-null)
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(a_expiration_date," + operationName + "," + NULL_VALUE + ")"), true); // no value (date)
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_creation_date," + operationName + "," + NULL_VALUE + ")"), false); // always set (non-null)

        // NOT_EQUAL
        operationName = Operation.NOT_EQUAL.getName();
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + "," + NULL_VALUE + ")"), true); // set, but not-null
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing"), parseQualifiers(""),
            parseQualifiers("(custom_attr," + operationName + "," + NULL_VALUE + ")"), false); // exists, but null

        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(language_code," + operationName + "," + NULL_VALUE + ")"), false); // exists, but null (non-repeating)

        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_policy_id," + operationName + "," + NULL_VALUE + ")"), false); // exists, but null (object ID)

        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_object_id," + operationName + "," + NULL_VALUE + ")"), true); // always set (non-null)
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(a_expiration_date," + operationName + "," + NULL_VALUE + ")"), false); // no value (date)
        checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""),
            parseQualifiers("(r_creation_date," + operationName + "," + NULL_VALUE + ")"), true); // always set (non-null)

        // all other operations are not supported
        checkUnsupportedOperation("(subject," + Operation.CONTAINS.getName() + "," + NULL_VALUE + ")");
        // Null can only be compared with EQUAL or NOT_EQUAL; each ordering and substring operation
        // must be rejected.
        checkUnsupportedOperation("(subject," + Operation.DOES_NOT_CONTAIN.getName() + "," + NULL_VALUE + ")");
        checkUnsupportedOperation("(subject," + Operation.GREATER.getName() + "," + NULL_VALUE + ")");
        checkUnsupportedOperation("(subject," + Operation.GREATER_EQUAL.getName() + "," + NULL_VALUE + ")");
        checkUnsupportedOperation("(subject," + Operation.LESS.getName() + "," + NULL_VALUE + ")");
        checkUnsupportedOperation("(subject," + Operation.LESS_EQUAL.getName() + "," + NULL_VALUE + ")");
    }

    /**
     * Two category qualifiers are joined by ';' and given an explicit policy. ALL_QUALIFIERS needs
     * every qualifier to hold, while ANY_QUALIFIER needs at least one.
     */
    public void testEvaluationPolicy() throws Exception {
        String operationName;

        // all qualifiers must match
        operationName = Operation.EQUAL.getName();
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",about testing);(keywords," + operationName + ",unit)",
                    EvaluationPolicy.ALL_QUALIFIERS), true);
        // subject matches, but keywords has no value equal to "nomatch", so ALL_QUALIFIERS fails.
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",about testing);(keywords," + operationName + ",nomatch)",
                    EvaluationPolicy.ALL_QUALIFIERS), false);
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",nomatch);(keywords," + operationName + ",nomatch)",
                    EvaluationPolicy.ALL_QUALIFIERS), false);

        // any qualifier may match
        operationName = Operation.CONTAINS.getName();
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",test);(keywords," + operationName + ",cas)",
                    EvaluationPolicy.ANY_QUALIFIER), true);
        // Under ANY_QUALIFIER, the substring match on subject alone is enough, even though no
        // keywords value contains "nomatch".
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",test);(keywords," + operationName + ",nomatch)",
                    EvaluationPolicy.ANY_QUALIFIER), true);
        checkQualifiersEvaluation(parseDocAttributes("subject=about testing;keywords=test,unit,case"), parseQualifiers(""),
            parseQualifiers("(subject," + operationName + ",nomatch);(keywords," + operationName + ",nomatch)",
                    EvaluationPolicy.ANY_QUALIFIER), false);
    }

    public void testMessageArchiveAttributeQualifier() throws Exception {
        // Instead of the plain test document, this test imports a message archive and checks
        // qualifiers on message attributes read from it.
        final File emfFile = getResources().getTestFile(SIMPLE_EMF_FILE);

        // check basic text fields of the message (in message header)
        String qualifierString = String.format("(%s,%s,%s)", "message_subject",
                Operation.CONTAINS.getName(), "subject field");
        QualifierSet qualifierSet = parseQualifiers(qualifierString);
        checkQualifiersEvaluation(emfFile, parseQualifiers(""), qualifierSet, true);

        // check basic ordered attributes (sent_date, receive_date)
        final String LESS_THAN_DATE = "2008-03-18";
        final String GREATER_THAN_DATE = "2008-03-19";
        // The sent date must be on or after the first bound and the receive date strictly before
        // the second bound, one day later. Both checks are expected to hold for this resource.
        final Operation operation = Operation.GREATER_EQUAL;
        qualifierString = String.format("(%s,%s,%s)", "sent_date", operation.getName(), LESS_THAN_DATE);
        qualifierSet = parseQualifiers(qualifierString);
        checkQualifiersEvaluation(emfFile, parseQualifiers(""), qualifierSet, true);

        qualifierString = String.format("(%s,%s,%s)", "receive_date", Operation.LESS.getName(), GREATER_THAN_DATE);
        qualifierSet = parseQualifiers(qualifierString);
        checkQualifiersEvaluation(emfFile, parseQualifiers(""), qualifierSet, true);
    }

    /**
     * Accepts rejection at either stage. parseQualifiers may throw TreeDefinitionException for a
     * qualifier it refuses to build; otherwise evaluation must throw ContentException. If
     * evaluation returns true, assertEquals fails; if it returns false, fail is reached. Neither
     * assertion error is caught here.
     */
    private void checkUnsupportedOperation(String qualifierDefinition) throws Exception {
        QualifierSet qualifierSet;
        try {
            qualifierSet = parseQualifiers(qualifierDefinition);
        } catch (TreeDefinitionException e) {
            return;
        }
        try {
            // Evaluation runs on the test document with no attributes written and no taxonomy
            // qualifiers, so only whether an exception is thrown decides the outcome.
            checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), qualifierSet, false);
            fail("Expected an exception for unsupported operation");
        } catch (ContentException e) {
        }
    }

    /**
     * Writes the attributes onto the test document, then delegates to the shared check. The dot
     * printed to standard output marks progress, one per check.
     */
    private void checkQualifiersEvaluation(Map<String, Collection<String>> docAttributes, QualifierSet taxoQualifierSet,
            QualifierSet qualifierSet, boolean expectedEvaluation) throws ContentException, DfException {
        System.out.print(".");
        DfcDocHandle docHandle = createTestDoc(m_contentFactory, docAttributes);
        checkQualifiersEvaluation(docHandle, m_contentFactory, taxoQualifierSet, qualifierSet, expectedEvaluation);
    }

    /**
     * Same as the attribute overload, but the document is an imported message archive.
     */
    private void checkQualifiersEvaluation(File emfFile, QualifierSet taxoQualifierSet, QualifierSet qualifierSet,
            boolean expectedEvaluation) throws IOException, ContentException, ConfigurationException, DfException {
        System.out.print(".");
        DfcDocHandle docHandle = createMessageArchiveDoc(m_contentFactory, emfFile);
        checkQualifiersEvaluation(docHandle, m_contentFactory, taxoQualifierSet, qualifierSet, expectedEvaluation);
    }

    /**
     * Core check shared by both overloads. The session is opened here and released in finally,
     * even when the assertion fails.
     */
    private void checkQualifiersEvaluation(DfcDocHandle docHandle, DfcContentFactory contentFactory, QualifierSet taxoQualifierSet,
            QualifierSet qualifierSet, boolean expectedEvaluation) throws ContentException {
        DfcContentSession contentSession = contentFactory.createSession();
        try {
            // The handle is refreshed against this session before evaluation, because the document
            // was saved through a different session that has already been released.
            docHandle.refresh(contentSession, contentFactory);
            DfcDocumentToAssign documentToAssign = new DfcDocumentToAssign(docHandle);
            // The taxonomy reference has no parent and carries the taxonomy-level qualifiers. The
            // category reference is created with it as parent, so both qualifier sets take part in
            // the single evaluator call below.
            DfcCategoryReference taxoRef =(DfcCategoryReference) contentFactory.getCategoryAssignManager().createCategoryReference(
                    "TaxoName", "TaxoId", "TargetAttribute", null);
            taxoRef.setQualifierSet(taxoQualifierSet);
            DfcCategoryReference categoryRef = (DfcCategoryReference) contentFactory.getCategoryAssignManager().createCategoryReference(
                    "CatName", "CatId", "TargetAttribute", taxoRef);
            categoryRef.setQualifierSet(qualifierSet);
            // A new empty map is passed on every check, so nothing an earlier check stored in it
            // is visible to this one.
            Map<DfcCategoryReference, Boolean> taxoQualifierEvals = new HashMap<DfcCategoryReference, Boolean>();
            assertEquals(m_checkDescription, expectedEvaluation, DfcQualifierEvaluator.areCategoryQualifiersOk(documentToAssign,
                    categoryRef, taxoQualifierEvals, contentSession));
        } finally {
            contentSession.release();
        }
    }

    /**
     * Obtains the message object's ID from the importer for the given file and returns a handle
     * for it, created with NO_ANALYSIS.
     */
    private static DfcDocHandle createMessageArchiveDoc(DfcContentFactory contentFactory, File emfFile)
            throws ConfigurationException, DfException, IOException, ContentException {
        // The importer is bound to DOC_FOLDER_PATH, created once per run and then reused.
        if (s_emfImporter == null) {
            s_emfImporter = new CisEmfImporter(DOC_FOLDER_PATH);
        }
        IDfId messageObjectId = s_emfImporter.retrieveOrImportMessage(emfFile, true);
        ContentId contentId = contentFactory.createContentId(messageObjectId.getId());
        return (DfcDocHandle) contentFactory.createDocHandle(contentId, DocsetConfiguration.NO_ANALYSIS);
    }

    /**
     * Finds the document at DOC_FOLDER_PATH/TEST_DOC_NAME, or else creates a dm_document linked
     * into that folder, creating the folder first when needed. It then writes the attributes,
     * saves, and returns a handle for the document's object ID; the session is released in
     * finally.
     */
    private static DfcDocHandle createTestDoc(DfcContentFactory contentFactory,
            Map<String, Collection<String>> docAttributes) throws ContentException, DfException {
        DfcContentSession contentSession = contentFactory.createSession();
        try {
            IDfSession idfSession = contentSession.getIDfSession();
            IDfSysObject doc = (IDfSysObject) idfSession.getObjectByPath(DOC_FOLDER_PATH + "/" + TEST_DOC_NAME);
            // creating a new doc if it doesn't exist
            if (doc == null) {
                // The folder must exist before link can attach the new document to it.
                UtilDfc.getOrCreateFolder(DOC_FOLDER_PATH, idfSession);
                doc = (IDfSysObject) idfSession.newObject("dm_document");
                doc.link(DOC_FOLDER_PATH);
            }

            // Only attributes named in the map are written; all others keep whatever value the
            // document already holds.
            setTestDocAttributes(doc, docAttributes);
            doc.save();
            return (DfcDocHandle) contentFactory.createDocHandle(contentFactory.createContentId(doc.getObjectId().getId()),
                    DocsetConfiguration.NO_ANALYSIS);
        } finally {
            contentSession.release();
        }
    }

    /**
     * Reads the test document's creation date once, formatted by QualifierValidationHelper so the
     * string can be used directly as a qualifier value. Later calls return the cached string
     * without opening a session.
     */
    private String getTestDocCreationDate() throws DfException, ContentException {
        if (s_testDocCreationDate == null) {
            DfcContentSession contentSession = m_contentFactory.createSession();
            IDfSession idfSession = contentSession.getIDfSession();
            IDfSysObject doc = (IDfSysObject) idfSession.getObjectByPath(DOC_FOLDER_PATH + "/" + TEST_DOC_NAME);
            // creating a new doc if it doesn't exist
            if (doc == null) {
                UtilDfc.getOrCreateFolder(DOC_FOLDER_PATH, idfSession);
                doc = (IDfSysObject) idfSession.newObject("dm_document");
                doc.link(DOC_FOLDER_PATH);
            }
            // The document is saved and its reference refreshed before r_creation_date is read, so
            // a document created just above has a stored value to read.
            doc.save();
            doc.refreshReference();
            // Takes value index 0 of the date attribute, converts it to a java.util.Date, then
            // formats it in the qualifier date format.
            s_testDocCreationDate = QualifierValidationHelper.formatDate(doc.getRepeatingTime("r_creation_date", 0).getDate());
            contentSession.release();
        }
        return s_testDocCreationDate;
    }

    /**
     * Writes each map entry onto the document, choosing the write method by whether the attribute
     * is repeating.
     */
    private static void setTestDocAttributes(IDfSysObject doc, Map<String, Collection<String>> docAttributes) throws DfException {
        for (Entry<String, Collection<String>> docAttribute: docAttributes.entrySet()) {
            String attributeName = docAttribute.getKey();
            Collection<String> attributeValues = docAttribute.getValue();
            // findAttrIndex resolves the name to an attribute position, and getAttr on that
            // position tells whether the attribute repeats.
            if (doc.getAttr(doc.findAttrIndex(attributeName)).isRepeating()) {
                // repeating attribute: set all its values
                if (doc.getValueCount(attributeName) != 0) {
                    // Old values are cleared first, so that keywords=test,unit,case leaves exactly
                    // three values, at indexes 0, 1 and 2, even if the document held more before.
                    doc.removeAll(attributeName);
                }
                int index = 0;
                for (String attributeValue: attributeValues) {
                    doc.setRepeatingString(attributeName, index, attributeValue);
                    ++index;
                }
            } else {
                // single-valued attribute
                assertEquals("Attempting to assign multiple values to the non-repeating attribute " + attributeName,
                        1, attributeValues.size());
                // A single-valued attribute must receive exactly one value, as asserted above, and
                // that value is written with setString.
                String attributeValue = attributeValues.iterator().next();
                doc.setString(attributeName, attributeValue);
            }
        }
    }

    /**
     * Parses "name=v1,v2;name2=v3" into a map from each name to its values. ';' separates
     * attributes, while both '=' and ',' split a name from its values. So "subject=about
     * testing;keywords=test,unit,case" gives subject→[about testing] and keywords→[test, unit,
     * case]. Spaces survive, but a value cannot contain ',', '=' or ';', and an empty string
     * yields an empty map. The method also restarts m_checkDescription; Java evaluates arguments
     * left to right, so at the usual call sites the description lists the attributes before both
     * qualifier sets.
     */
    private Map<String, Collection<String>> parseDocAttributes(String attributesDefinition) {
        m_checkDescription = "Checking attributes=[" + attributesDefinition + "]";
        Map<String, Collection<String>> docAttributes = new HashMap<String, Collection<String>>();

        StringTokenizer attrDefTokenizer = new StringTokenizer(attributesDefinition, ";");
        while (attrDefTokenizer.hasMoreTokens()) {
            String attrDef = attrDefTokenizer.nextToken();
            StringTokenizer attrValuesDefTokenizer = new StringTokenizer(attrDef, "=,");
            // A definition with a name but no value, such as "subject=", fails here instead of
            // producing an empty value list.
            assertTrue("Attribute name not found in [" + attrDef + "]", attrValuesDefTokenizer.hasMoreTokens());
            String attrName = attrValuesDefTokenizer.nextToken();
            assertTrue("Attribute value not found in [" + attrDef + "]", attrValuesDefTokenizer.hasMoreTokens());
            List<String> attrValues = new ArrayList<String>();
            attrValues.add(attrValuesDefTokenizer.nextToken()); // first value
            while (attrValuesDefTokenizer.hasMoreTokens()) {    // other values (if any)
                attrValues.add(attrValuesDefTokenizer.nextToken());
            }
            // If a name appears twice, the later entry replaces the earlier one in the map.
            docAttributes.put(attrName, attrValues);
        }
        return docAttributes;
    }

    /**
     * Leaves the evaluation policy at the default of QualifierSetImpl.
     */
    private QualifierSet parseQualifiers(String qualifiersDefinition) throws TreeDefinitionException {
        return parseQualifiers(qualifiersDefinition, null);
    }

    /**
     * Parses "(tag,OP,value);(tag,OP,value)" into a QualifierSetImpl. '(', ')' and ',' are all
     * delimiters, so "(subject,OP,about testing)" gives the tag subject, the operation name and
     * the value "about testing". Exactly three tokens are required per qualifier, and a fourth
     * fails the test. An empty string gives an empty set, and the policy is set only when one is
     * passed.
     */
    private QualifierSet parseQualifiers(String qualifiersDefinition,
            EvaluationPolicy evaluationPolicy) throws TreeDefinitionException {
        m_checkDescription += " qualif=[" + qualifiersDefinition + "]";
        QualifierSet qualifiers = new QualifierSetImpl();
        if (evaluationPolicy != null) {
            qualifiers.setEvaluationPolicy(evaluationPolicy);
        }
        StringTokenizer qualifiersTokenizer = new StringTokenizer(qualifiersDefinition, ";");
        while (qualifiersTokenizer.hasMoreTokens()) {
            String qualifierDef = qualifiersTokenizer.nextToken();
            StringTokenizer qualifierDefTokenizer = new StringTokenizer(qualifierDef, "(),");
            assertTrue("Tag name not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
            String tagName = qualifierDefTokenizer.nextToken();
            assertTrue("Operation not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
            String operation = qualifierDefTokenizer.nextToken();
            assertTrue("Value not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
            String value = qualifierDefTokenizer.nextToken();
            if (NULL_VALUE.equals(value)) {
                value = null;
            }
            // The TreeDefinitionException this method declares can only come from building or
            // adding the qualifier, or from setting the policy. checkUnsupportedOperation counts
            // it as a valid rejection.
            qualifiers.add(new QualifierImpl(tagName, operation, value));
            if (qualifierDefTokenizer.hasMoreTokens()) {
                fail("Unexpected token [" + qualifierDefTokenizer.nextToken() + "] in [" + qualifierDef + "]");
            }
        }

        return qualifiers;
    }

}
