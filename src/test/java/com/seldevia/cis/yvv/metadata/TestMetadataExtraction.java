/*
 * Parses XML rule files whose metadata elements hold match or block rules, and checks what they
 * take from one short text in three ways. MetadataExtractionPlayer.main writes a report file for
 * one document and one rule file. A compound rule is built from two parsed rule sets and run by an
 * extractor from MetadataExtractionPlan. Malformed files are refused by the parser with a
 * MERuleDefinitionException naming the bad element. Positions are character offsets into TEXT as
 * start-end, and tearDown deinitializes DocExtractorFactory after each test.
 */
package com.seldevia.cis.yvv.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleDefinitionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Metadata extraction rules read from rule files: by the player, by the service's compound rule, and
 * malformed files.
 */
public class TestMetadataExtraction {
    /**
     * Offsets used below: "Subject: review" fills 0 to 15, the two line breaks take 15 and 16, and
     * "The review is on " runs from 17 for 17 characters, so the date spans 34 to 44.
     */
    private static final String TEXT = "Subject: review\n\nThe review is on 2024-03-15.\n"
                                       + "Please answer to jane.doe@example.com.\n";

    /**
     * The final \w keeps the full stop ending the sentence out of the email: "example.com."
     * matches only up to the m. From 46, "Please answer to " adds 17 characters, so the
     * 20-character address spans 63 to 83.
     */
    private static final String RULES = "<rules>\n"
        + "  <metadata name=\"email\"><match regex=\"[\\w.]+@[\\w.]+\\w\" lastOccurrence=\"last\"/></metadata>\n"
        + "  <metadata name=\"date\"><match regex=\"\\d{4}-\\d{2}-\\d{2}\"/></metadata>\n"
        + "</rules>";

    @Rule
    public final TemporaryFolder m_folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DocExtractorFactory.deInitialize();
    }

    @Test
    public void playerReportsEmailAndDate() throws Throwable {
        File doc = write("doc.txt", TEXT);
        File rules = write("rules.xml", RULES);
        File output = new File(m_folder.getRoot(), "report.txt");

        MetadataExtractionPlayer.main(new String[] {"-doc", doc.getPath(), "-rules", rules.getPath(),
                                                    "-output", output.getPath()});

        String report = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The report separates each heading from its value line with the platform line separator,
        // so the expected text is built with it rather than with "\n".
        assertTrue(report, report.contains("Extracted date:" + System.lineSeparator()
                                           + "\tvalue=[2024-03-15] positions=[34-44]"));
        assertTrue(report, report.contains("Extracted email:" + System.lineSeparator()
                                           + "\tvalue=[jane.doe@example.com] positions=[63-83]"));
    }

    @Test
    public void compoundRuleKeepsEachRuleSet() throws Exception {
        MetadataExtractionRuleParser parser = MetadataExtractionRuleFactory.createParser();
        // The name given to parse is expected to show up in parentheses after each metadata key,
        // which keeps keys from the two rule sets apart.
        MetadataExtractionRule contacts = parser.parse(stream(RULES), "contacts");
        MetadataExtractionRule subjects = parser.parse(stream(
            "<rules><metadata name=\"subject\">"
            + "<block startRegex=\"^Subject:\" includeStart=\"false\" endRegex=\"$\"/></metadata></rules>"), "subjects");
        MetadataExtractionRule rule =
            MetadataExtractionRuleFactory.createCompoundRule(new MetadataExtractionRule[] {contacts, subjects});

        MetadataExtractionResult result = new MetadataExtractionPlan(rule).getMetadataExtractorFactory().create(false)
            .extractMetadata(new DocInfo("id", "doc", null), CharBuffer.wrap(TEXT));

        // A TreeMap sorts the keys, so the expected string does not depend on the order in which
        // the compound rule reports its results.
        Map<String, String> values = new TreeMap<String, String>();
        for (ExtractedMetadata metadata : result.getExtractedMetadata()) {
            values.put(metadata.getKey().toString(), metadata.getValues().toString());
        }
        // "Subject:" takes indexes 0 to 7 and includeStart is false, so the block runs from 8, the
        // space, to the line end at 15, while the expected value is "review" without that space.
        assertEquals("{date(contacts)=[2024-03-15{34-44}], email(contacts)=[jane.doe@example.com{63-83}], "
                     + "subject(subjects)=[review{8-15}]}", values.toString());
    }

    @Test
    public void malformedRuleFilesAreRejected() throws Exception {
        // Three faults: an unknown element name, a match with no regex, and a metadata element
        // with no name; each message must name the element at fault.
        assertRejected("<rules><metadata name=\"date\"><matches regex=\"\\d+\"/></metadata></rules>", "<matches>");
        assertRejected("<rules><metadata name=\"date\"><match/></metadata></rules>", "<match>");
        assertRejected("<rules><metadata><match regex=\"\\d+\"/></metadata></rules>", "<metadata>");
    }

    private static void assertRejected(String rules, String element) throws Exception {
        try {
            MetadataExtractionRuleFactory.createParser().parse(stream(rules), "test");
            // fail throws an AssertionError, which the catch below does not take, so a file the
            // parser accepts makes the test fail.
            fail("accepted: " + rules);
        } catch (MERuleDefinitionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(element));
        }
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * newFile throws if the name already exists in the folder, so each name can be written only
     * once per test.
     */
    private File write(String name, String text) throws Exception {
        File file = m_folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
