/*
 * Unit tests for how category qualifiers are evaluated against a document in the file-system
 * content adapter, covering text, boolean, number, date and folder attributes and the all-or-any
 * evaluation policy. Each check parses a compact attribute string and two compact qualifier
 * strings, builds a fresh content factory and a temporary test document, links a category
 * reference under a taxonomy reference, and asserts what
 * FsQualifierEvaluator.areCategoryQualifiersOk returns. The parse helpers write the inputs into
 * the shared m_checkDescription field, which serves as the assertion message and is printed when a
 * test method catches an exception. A single creation date, created lazily in a static field, is
 * shared by every document and every date qualifier.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.validation.QualifierValidationHelper;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierSetImpl;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.Qualifier.Operation;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.taxo.category.QualifierSet.EvaluationPolicy;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.Assert;

/**
* Test methods to check evaluation of category qualifiers.
*/

public class TestFsQualifierEvaluator extends ServiceTestCase
{
/**
* The directory where the test files are created.
*/
private static final String DOC_FOLDER_PATH = (new File(System.getProperty("java.io.tmpdir"))).getAbsolutePath();
/**
 * Drops everything up to and including the first separator of the absolute temp path. For example,
 * "/tmp" becomes "tmp" and "C:\Temp" becomes "Temp". The result is a strict substring of the
 * folder path, so CONTAINS matches it but EQUAL does not.
 */
private static final String DOC_FOLDER_SUB_PATH = DOC_FOLDER_PATH.substring(DOC_FOLDER_PATH.indexOf(File.separatorChar) + 1);

/**
* The name of the test document.
*/
private static final String DEFAULT_DOC_NAME = "TestDoc0";

/**
* The creation date set for the test document.
*/
private static Date s_testDocCreationDate = null;

/**
* The creation date set for the test document as a formatted string.
*/
private static String s_testDocCreationDateAsString = null;

/**
 * Holds the attributes and qualifier definitions of the check in progress, so a failure can be
 * traced back to its inputs.
 */
private String m_checkDescription;

/**
 * A multi-valued attribute string such as "format=pdf1,pdf2" gives the document two format values.
 * Every check passes the qualifier value as the right operand, so GREATER against "abb" asks
 * whether the document's value sorts after "abb".
 */
public void testTextAttributeQualifier() throws Exception {
final String ATTR_NAME = "name";
final String ATTR_FORMAT = "format";
try {
// With no attributes and empty qualifier sets at both levels, the document is expected to pass.
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers(""), true);

String operationName = Operation.EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",about testing)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",testing)"), false);
// The document has no format attribute, so a qualifier on format is expected to fail even though
// its value appears in the name.
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=pdf1"), parseQualifiers(""), parseQualifiers("(" + ATTR_FORMAT + "," + operationName + ",pdf1)"), false);

// The taxonomy-level qualifier on format must pass as well. It is expected to match because one of
// the document's two format values equals pdf2.
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing;" + ATTR_FORMAT + "=pdf1,pdf2"), parseQualifiers("(" + ATTR_FORMAT + "," + operationName + ",pdf2)"), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",about testing)"), true);
// Here the category qualifier matches but the taxonomy qualifier does not, so the whole evaluation
// is expected to be false.
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing;" + ATTR_FORMAT + "=pdf1,pdf2"), parseQualifiers("(" + ATTR_FORMAT + "," + operationName + ",doc)"), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",about testing)"), false);

operationName = Operation.NOT_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",about testing)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",testing)"), true);

operationName = Operation.CONTAINS.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",test)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",tests)"), false);

operationName = Operation.DOES_NOT_CONTAIN.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",test)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",tests)"), true);

operationName = Operation.GREATER.getName();
// "abc" sorts after "abb", so GREATER holds. Against "abc" and "abd" it does not.
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abb)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abc)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abd)"), false);

operationName = Operation.GREATER_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abb)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abc)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abd)"), false);

operationName = Operation.LESS.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abb)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abc)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abd)"), true);

operationName = Operation.LESS_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abb)"), false);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abc)"), true);
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=abc"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",abd)"), true);

operationName = Operation.EQUAL.getName();
// The test expects EQUAL on text to ignore both letter case and the accent on the o.
checkQualifiersEvaluation(parseDocAttributes(ATTR_NAME+"=h\u00f4tes"), parseQualifiers(""), parseQualifiers("(" + ATTR_NAME + "," + operationName + ",HOTES)"), true);
}
catch (Exception ex) {
// m_checkDescription names the last attributes and qualifiers that were parsed, so the failing
// case can be found. Rethrowing keeps the test marked as failed.
System.err.println(m_checkDescription);
throw ex;
}
}

/**
 * The documents set no hidden value, so these checks depend on how the adapter reads hidden for a
 * plain temp file. The test expects it to read as false.
 */
public void testBooleanAttributeQualifier() throws Exception {
final String ATTR = "hidden";
try {
String operationName = Operation.EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",false)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",true)"), false);

operationName = Operation.NOT_EQUAL.getName();
// Single-letter values are used here, so the test also expects "F" and "T" to be accepted as
// boolean literals.
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",F)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",T)"), true);
}
catch (Exception ex) {
System.err.println(m_checkDescription);
throw ex;
}
// These run outside the try, so their failures are reported without the printed description. Only
// EQUAL and NOT_EQUAL are expected to be allowed on a boolean attribute.
checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",false)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",false)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER.getName() + ",false)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.GREATER_EQUAL.getName() + ",false)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS.getName() + ",false)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.LESS_EQUAL.getName() + ",false)");
}

/**
 * No size is given, so the empty temp file is expected to have size 0. Numbers written as "0",
 * "0.0" and "1.00" are expected to compare by numeric value.
 */
public void testNumberAttributeQualifier() throws Exception {
final String ATTR = "size";
try {
String operationName = Operation.EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",5)"), false);

operationName = Operation.NOT_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",5.0)"), true);

operationName = Operation.GREATER.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",1)"), false);

operationName = Operation.GREATER_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",1.00)"), false);

operationName = Operation.LESS.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",1)"), true);

operationName = Operation.LESS_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",-1)"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",0.0)"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",1.00)"), true);

// A qualifier value that does not parse as a number must raise ContentException during evaluation.
// If it returns instead, fail() is reached.
try {
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + ",-a)"), false);
fail("Expected a parsing exception");
}
catch (ContentException e) {
// ok
}
}
catch (Exception ex) {
System.err.println(m_checkDescription);
throw ex;
}
checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",0)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",text)");
// EQUAL is a valid operation on a number, but "text" cannot be parsed. checkUnsupportedOperation
// accepts a rejection either at parse time or at evaluation time.
checkUnsupportedOperation("(" + ATTR + "," + Operation.EQUAL.getName() + ",text)");
}

/**
 * The formatted creation date is built while the arguments are evaluated, which happens before the
 * document is created. That order sets s_testDocCreationDate before setTestDocAttributes stores it
 * as date_modified.
 */
public void testDateAttributeQualifier() throws Exception {
final String ATTR = "date_modified";
final String PAST_DATE = "1970-01-01";
final String FUTURE_DATE = "3000-01-01";
try {
String operationName = Operation.EQUAL.getName();
// The date is compared through the string returned by formatDate, not the exact Date, so the test
// expects EQUAL to hold at that format's precision.
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);

operationName = Operation.NOT_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);

operationName = Operation.GREATER.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), false);

operationName = Operation.GREATER_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), false);

operationName = Operation.LESS.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), true);

operationName = Operation.LESS_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + PAST_DATE + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + getTestDocCreationDateAsString() + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + ATTR + "," + operationName + "," + FUTURE_DATE + ")"), true);
}
catch (Exception ex) {
System.err.println(m_checkDescription);
throw ex;
}
checkUnsupportedOperation("(" + ATTR + "," + Operation.CONTAINS.getName() + ",0)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.DOES_NOT_CONTAIN.getName() + ",text)");
checkUnsupportedOperation("(" + ATTR + "," + Operation.EQUAL.getName() + ",text)");
}

/**
 * createTempFile puts the document in java.io.tmpdir, so its location is expected to equal
 * DOC_FOLDER_PATH.
 */
public void testDirectoryAttributeQualifier() throws Exception {
final String LOC = "location";
try {
String operationName = Operation.EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_PATH + ")"), true);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), false);

operationName = Operation.NOT_EQUAL.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_PATH + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), true);

operationName = Operation.CONTAINS.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), true);
// Adding "_" makes the value no longer a substring of the folder path, so CONTAINS fails and
// DOES_NOT_CONTAIN passes.
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + "_" + ")"), false);

operationName = Operation.DOES_NOT_CONTAIN.getName();
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + ")"), false);
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), parseQualifiers("(" + LOC + "," + operationName + "," + DOC_FOLDER_SUB_PATH + "_" + ")"), true);
}
catch (Exception ex) {
System.err.println(m_checkDescription);
throw ex;
}
}

/**
 * This test has no try block, so a failure here is not followed by the printed description.
 */
public void testEvaluationPolicy() throws Exception {
final String NAME = "name";
final String FORMAT = "format";
String operationName = Operation.EQUAL.getName();
// Under ALL_QUALIFIERS both qualifiers must hold. Format passes because "doc" is one of the three
// values.
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",about testing);(" + FORMAT + "," + operationName + ",doc)", EvaluationPolicy.ALL_QUALIFIERS), true);
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",about testing);(" + FORMAT + "," + operationName + ",nomatch)", EvaluationPolicy.ALL_QUALIFIERS), false);
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",nomatch);(" + FORMAT + "," + operationName + ",nomatch)", EvaluationPolicy.ALL_QUALIFIERS), false);

operationName = Operation.CONTAINS.getName();
// Under ANY_QUALIFIER one matching qualifier is enough. "xl" is contained in "xls".
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",test);(" + FORMAT + "," + operationName + ",xl)", EvaluationPolicy.ANY_QUALIFIER), true);
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",test);(" + FORMAT + "," + operationName + ",nomatch)", EvaluationPolicy.ANY_QUALIFIER), true);
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing;" + FORMAT + "=pdf,doc,xls"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",nomatch);(" + FORMAT + "," + operationName + ",nomatch)", EvaluationPolicy.ANY_QUALIFIER), false);
// location stays AND-ed under ANY_QUALIFIER: a matching name does not let in a document from another folder.
checkQualifiersEvaluation(parseDocAttributes(NAME+"=about testing"), parseQualifiers(""), parseQualifiers("(" + NAME + "," + operationName + ",test);(location," + Operation.EQUAL.getName() + "," + DOC_FOLDER_SUB_PATH + ")", EvaluationPolicy.ANY_QUALIFIER), false);
}


/**
* Check that qualifiers containing the specified definition are rejected at parsing time or at evaluation time with an exception.
*/
private void checkUnsupportedOperation(String qualifierDefinition) throws Exception {
// On the parse-failure path this variable is never used, because the catch returns right away.
QualifierSet qualifierSet;
try {
qualifierSet = parseQualifiers(qualifierDefinition);
}
catch (TreeDefinitionException e) {
// ok
return;
}

try {
// If evaluation returns false without an exception, fail() reports it. If it returns true,
// assertEquals fails first.
checkQualifiersEvaluation(parseDocAttributes(""), parseQualifiers(""), qualifierSet, false);
fail("Expected an exception for unsupported operation");
}
catch (ContentException e) {
// ok
}
}


/**
* Create a document containing the specified attributes and check that the specified qualifiers are evaluated accordingly.
*/
private void checkQualifiersEvaluation(Map<String, Collection<String>> docAttributes, QualifierSet taxoQualifierSet, QualifierSet qualifierSet, boolean expectedEvaluation) throws IOException, ContentException, ConfigurationException, ParseException {
// Prints one progress dot per check.
System.out.print(".");

File dataSyncDir = new File(getResources().getTmpDir(), "syncdata");
// A new factory is built for every check, so documents and category references from one check do
// not carry over into the next.
FsContentFactory contentFactory = new FsContentFactory(new CISProperties(), dataSyncDir, false);

FsDocHandle docHandle = createTestDoc(contentFactory, docAttributes);
checkQualifiersEvaluation(docHandle, contentFactory, taxoQualifierSet, qualifierSet, expectedEvaluation);
}

/**
* Check that the specified qualifiers are evaluated accordingly.
*/
private void checkQualifiersEvaluation(FsDocHandle docHandle, FsContentFactory contentFactory, QualifierSet taxoQualifierSet, QualifierSet qualifierSet, boolean expectedEvaluation) throws ContentException {
// The taxonomy reference is created with a null parent. The category reference below takes it as
// its parent, so evaluating the category involves both qualifier sets.
FsCategoryReference taxoRef = (FsCategoryReference)contentFactory.getCategoryAssignManager().
createCategoryReference("TaxoName", "TaxoId", "TargetAttribute", null);
taxoRef.setQualifierSet(taxoQualifierSet);

FsCategoryReference categoryRef = (FsCategoryReference)contentFactory.getCategoryAssignManager().
createCategoryReference("CatName", "CatId", "TargetAttribute", taxoRef);
categoryRef.setQualifierSet(qualifierSet);

// A fresh, empty map is passed on every check, so nothing recorded for taxoRef in one check can
// reach another.
Map<FsCategoryReference, Boolean> taxoQualifierEvals = new HashMap<FsCategoryReference, Boolean>();
// m_checkDescription is used as the assertion message.
Assert.assertEquals(m_checkDescription, expectedEvaluation, FsQualifierEvaluator.areCategoryQualifiersOk(docHandle, categoryRef, taxoQualifierEvals));
}

/**
* Create a new test documet with the specified attributes.
*/
private static FsDocHandle createTestDoc(FsContentFactory contentFactory, Map<String, Collection<String>> docAttributes) throws IOException, ParseException {
// The first name value becomes the temp file prefix. createTempFile rejects a prefix shorter than
// three characters and adds a random part, so the real file name differs from the name attribute.
String fileName = docAttributes.containsKey("name") ? (String)docAttributes.get("name").iterator().next() : DEFAULT_DOC_NAME;
File file = File.createTempFile(fileName, ".txt");
// Only schedules deletion at JVM exit, so temp files build up during the run.
file.deleteOnExit();
// The content id is built from the absolute path, which is where the location attribute comes
// from.
FsDocHandle docHandle = (FsDocHandle)contentFactory.createDocHandle(
contentFactory.createContentId(file.getAbsolutePath()), DocsetConfiguration.NO_ANALYSIS);

setTestDocAttributes(docHandle, fileName, docAttributes);

return docHandle;
}

/**
* Get the creation date set for the test document as a formatted string.
*/
private static String getTestDocCreationDateAsString() {
// Initialised only once for the whole JVM, so every check compares against the same instant,
// however long the run takes.
if (s_testDocCreationDate == null) {
s_testDocCreationDate = new Date();
s_testDocCreationDateAsString = QualifierValidationHelper.formatDate(s_testDocCreationDate);
}
return s_testDocCreationDateAsString;
}

/**
* Set specified values as attribute values for the specified test document.
*/
private static void setTestDocAttributes(FsDocHandle docHandle, String fileName, Map<String, Collection<String>> docAttributes) throws ParseException {
// The defaults are forced first so that any value from the map replaces them in the loop below.
// For example, "name=abc" overrides the file name with abc.
docHandle.forceAttributeValues("name", fileName);
// Until getTestDocCreationDateAsString has been called, this stores null.
docHandle.forceAttributeValues("date_modified", s_testDocCreationDate);

Iterator<Map.Entry<String, Collection<String>>> itDocAttributes = docAttributes.entrySet().iterator();
while (itDocAttributes.hasNext()) {
Map.Entry<String, Collection<String>> docAttributeEntry = itDocAttributes.next();
// The strings are turned into the type the attribute holds before they are forced onto the
// document.
Object[] convertedValues = convertAttributeValues(docAttributeEntry.getKey(), docAttributeEntry.getValue());
docHandle.forceAttributeValues(docAttributeEntry.getKey(), convertedValues);
}
}

/**
* Convert the specified collection of values for specified attribute to a corresponding Object[].
*/
private static Object[] convertAttributeValues(String attributeName, Collection<String> attributeValues) throws ParseException {
Collection<Object> convertedValues = new ArrayList<Object>(attributeValues.size());

// These three attributes are text, so their values are kept as given.
if (attributeName.equals("name") || attributeName.equals("format") || attributeName.equals("location")) {
convertedValues.addAll(attributeValues);
}
else if (attributeName.equals("date_modified")) {
Iterator<String> it = attributeValues.iterator();
while (it.hasNext()) {
convertedValues.add(QualifierValidationHelper.parseDate(it.next()));
}
}
else if (attributeName.equals("hidden")) {
Iterator<String> it = attributeValues.iterator();
while (it.hasNext()) {
// Boolean.valueOf returns true only for "true", ignoring case. Any other string, including "T",
// becomes false.
convertedValues.add(Boolean.valueOf(it.next()));
}
}
else if (attributeName.equals("size")) {
Iterator<String> it = attributeValues.iterator();
while (it.hasNext()) {
convertedValues.add(QualifierValidationHelper.parseNumber(it.next()));
}
}
else {
// fail() throws, so the return below is never reached for an unknown attribute.
fail("Unsupported attribute [" + attributeName + "]");
}
return convertedValues.toArray(new Object[convertedValues.size()]);
}

/**
* Parse the specified string to a map with each entry containing an attribute name as key and a collection of values.
*
* Syntax is:
* [attributeName=value[,value]...][;...]
*/
private Map<String, Collection<String>> parseDocAttributes(String attributesDefinition) {
// Assigned rather than appended, so each check starts a new description. The attributes argument
// is evaluated before the qualifier arguments, so a full description reads like "Checking
// attributes=[name=abc] qualif=[] qualif=[(name,op,abb)]".
m_checkDescription = "Checking attributes=[" + attributesDefinition + "]";

Map<String, Collection<String>> docAttributes = new HashMap<String, Collection<String>>();
// An empty definition yields no tokens and so an empty map. StringTokenizer also skips empty
// tokens, so ";;" adds nothing.
StringTokenizer attrDefTokenizer = new StringTokenizer(attributesDefinition, ";");
while (attrDefTokenizer.hasMoreTokens()) {
String attrDef = attrDefTokenizer.nextToken();
// '=' and ',' are treated alike as delimiters. "format=pdf1,pdf2" splits into format, pdf1 and
// pdf2, while spaces stay inside a value, as in "about testing".
StringTokenizer attrValuesDefTokenizer = new StringTokenizer(attrDef, "=,");

assertTrue("Attribute name not found in [" + attrDef + "]", attrValuesDefTokenizer.hasMoreTokens());
String attrName = attrValuesDefTokenizer.nextToken();

assertTrue("Attribute value not found in [" + attrDef + "]", attrValuesDefTokenizer.hasMoreTokens());
List<String> attrValues = new ArrayList<String>();
attrValues.add(attrValuesDefTokenizer.nextToken());
while (attrValuesDefTokenizer.hasMoreTokens()) {
attrValues.add(attrValuesDefTokenizer.nextToken());
}

// If an attribute name appears twice, the later entry replaces the earlier one.
docAttributes.put(attrName, attrValues);
}

return docAttributes;
}

/**
* Parse the specified string to a qualifier set.
*
* Syntax is:
* (leftTag,operatorName,rightValue)[;...]
*
* Where:
* - leftTag is the attribute name
* - operatorName is the Operation name
* - rightValue is the value
*/
private QualifierSet parseQualifiers(String qualifiersDefinition) throws TreeDefinitionException {
// A null policy leaves the set with whatever default QualifierSetImpl has.
return parseQualifiers(qualifiersDefinition, null);
}

/**
* Parse the specified string to a qualifier set with the specified evaluation policy.
*/
private QualifierSet parseQualifiers(String qualifiersDefinition, EvaluationPolicy evaluationPolicy) throws TreeDefinitionException {
// Appended to the description begun by parseDocAttributes, so both qualifier sets of a check end
// up in it.
m_checkDescription += " qualif=[" + qualifiersDefinition + "]";

QualifierSet qualifiers = new QualifierSetImpl();

if (evaluationPolicy != null) {
qualifiers.setEvaluationPolicy(evaluationPolicy);
}

StringTokenizer qualifiersTokenizer = new StringTokenizer(qualifiersDefinition, ";");
while (qualifiersTokenizer.hasMoreTokens()) {
String qualifierDef = qualifiersTokenizer.nextToken();
// The parentheses are delimiters too, so "(name,op,abc)" yields exactly three tokens. This means a
// value cannot contain a comma or a parenthesis.
StringTokenizer qualifierDefTokenizer = new StringTokenizer(qualifierDef, "(),");

assertTrue("Tag name not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
String tagName = qualifierDefTokenizer.nextToken();

assertTrue("Operation not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
String operation = qualifierDefTokenizer.nextToken();

assertTrue("Value not found in [" + qualifierDef + "]", qualifierDefTokenizer.hasMoreTokens());
String value = qualifierDefTokenizer.nextToken();
// "#null" is the only way to give a qualifier a null value.
if ("#null".equals(value)) {
value = null;
}

qualifiers.add(new QualifierImpl(tagName, operation, value));

// A fourth token means the definition is malformed, and the check fails instead of silently
// ignoring it.
if (qualifierDefTokenizer.hasMoreTokens()) {
fail("Unexpected token [" + qualifierDefTokenizer.nextToken() + "] in [" + qualifierDef + "]");
}
}

return qualifiers;
}
}
