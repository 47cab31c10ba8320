/*
 * Exercises the file-system adapter without a repository. The first test writes three text files
 * and a two-category TEF file, and starts FsDocSetClassifier on a free port. It then classifies
 * the folder into a report and parses the per-document lines back. The second test deletes a
 * server's sync folder after construction so that start fails, and compares the taskExecutor_
 * threads before and after.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FsDocSetClassifier classifies a folder of text files against a TEF file, through the in-process
 * server, and writes each document's categories.
 */
public class FsDocSetClassifierTest {

    /**
     * Each keyword weighs 80 against an on-target threshold of 75, without stemming, and phrases
     * must match in order. Implied keywords, evidence propagation and category evidence are
     * switched off, so only the listed keywords count.
     */
    private static final String TEF =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<tef>\n"
        + "  <class name=\"Topics\">\n"
        + "    <details targetAttribute=\"keywords\"/>\n"
        + "    <keywordDefaults confidence=\"80\" stem=\"false\" phraseOrderExact=\"true\"/>\n"
        + "    <impliedKeywordDefaults confidence=\"off\" stem=\"false\" phraseOrderExact=\"true\"/>\n"
        + "    <evidencePropagation type=\"none\" confidence=\"off\"/>\n"
        + "    <categoryEvidenceDefaults confidence=\"0\"/>\n"
        + "  </class>\n"
        + "  <taxonomy name=\"News\" className=\"Topics\" internalId=\"1\">\n"
        + "    <definition onTargetThreshold=\"75\" candidateThreshold=\"50\" keywordLanguage=\"en\"/>\n"
        + "    <category name=\"Sport\" internalId=\"2\">\n"
        + "      <definition><evidence><evidenceSet>\n"
        + "        <keyword name=\"football\"/><keyword name=\"goal\"/>\n"
        + "      </evidenceSet></evidence></definition>\n"
        + "    </category>\n"
        + "    <category name=\"Finance\" internalId=\"3\">\n"
        + "      <definition><evidence><evidenceSet>\n"
        + "        <keyword name=\"stock market\"/><keyword name=\"shares\"/>\n"
        + "      </evidenceSet></evidence></definition>\n"
        + "    </category>\n"
        + "  </taxonomy>\n"
        + "</tef>\n";

    @Rule
    public final TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void classifiesEachDocument() throws Exception {
        File docsDir = m_folder.newFolder("docs");
        // match.txt should hit only Sport, market.txt only Finance (the in-order phrase plus
        // shares), and sponsor.txt both.
        write(new File(docsDir, "match.txt"), "The football match ended with a late goal.");
        write(new File(docsDir, "market.txt"), "Shares fell on the stock market today.");
        write(new File(docsDir, "sponsor.txt"), "The football club sold shares on the stock market.");
        File tef = m_folder.newFile("news.xml");
        write(tef, TEF);
        File output = new File(m_folder.getRoot(), "classification.txt");

        // As main() runs it with -list, on a free port instead of cis.server.port (8079), so that
        // builds running at the same time on this machine do not collide.
        FsDocSetClassifier classifier = new FsDocSetClassifier(false);
        // The properties field is private, so reflection is used to reach it; the port is set
        // before start() is called.
        Field properties = FsDocSetClassifier.class.getDeclaredField("m_cisProperties");
        properties.setAccessible(true);
        ((CISProperties) properties.get(classifier)).setProperty_FOR_TESTS_ONLY(
                ServerProperty.SERVER_PORT.getName(), Integer.toString(freePort()));
        // Null until the writer is built after a successful start, so finally closes it only when
        // it exists.
        FsClassificationWriter writer = null;
        try {
            classifier.start();
            writer = new FsClassificationWriter(new FileWriter(output), true, false);
            classifier.classify(docsDir, tef, writer);
        } finally {
            // stop() runs even if start or classify threw; the writer is closed only after the
            // server stops.
            classifier.stop();
            if (writer != null) {
                writer.close();
            }
        }

        // With -list, the report ends with one line per document: "<path>: [<assignments>]".
        Map<String, String> assignments = new HashMap<String, String>();
        List<String> lines = Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
        // Each line is tested against the absolute-path prefix of all three files, and the text
        // after the colon is kept. A later matching line for the same file would replace an
        // earlier one.
        for (String line : lines) {
            for (String name : new String[] {"match.txt", "market.txt", "sponsor.txt"}) {
                String prefix = new File(docsDir, name).getAbsolutePath() + ": ";
                if (line.startsWith(prefix)) {
                    assignments.put(name, line.substring(prefix.length()));
                }
            }
        }
        // The message prints the whole report when a document line is missing.
        assertEquals(lines.toString(), 3, assignments.size());
        assertCategories(assignments.get("match.txt"), true, false);
        assertCategories(assignments.get("market.txt"), false, true);
        assertCategories(assignments.get("sponsor.txt"), true, true);
        // All three documents have at least one category, so the summary count must be 3.
        assertTrue(lines.contains("Number of documents assigned to at least one category: 3"));
    }

    @Test
    public void aStartThatFailsStopsTheExecutersItLaunched() throws Exception {
        // Only the port is overridden; the content factory receives the sync folder directly.
        CISProperties properties = new CISProperties();
        properties.setProperty_FOR_TESTS_ONLY(ServerProperty.SERVER_PORT.getName(), Integer.toString(freePort()));
        File syncDir = m_folder.newFolder("sync");
        CISServer server = CISServerFactory.create(new FsContentFactory(properties, syncDir, false),
                properties, new NullServerListener());
        // The taxonomies are listed from the sync folder after the executers were launched.
        assertTrue(syncDir.delete());
        // Snapshot of the executor threads already alive, so threads left by other code are not
        // counted against this start.
        Set<Thread> executers = executerThreads();
        try {
            server.start();
            fail("The server started without its sync folder");
        } catch (RuntimeException expected) {
            Set<Thread> launched = executerThreads();
            // What remains are threads that appeared during the failed start; any such thread
            // means it was not stopped.
            launched.removeAll(executers);
            assertTrue(launched.toString(), launched.isEmpty());
        } finally {
            // The server is stopped in every case, including after the expected failure.
            server.stop();
        }
    }

    private static Set<Thread> executerThreads() {
        Set<Thread> executers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are selected by name prefix only. Thread.getAllStackTraces lists live
            // threads, so a thread that is still finishing counts.
            if (thread.getName().startsWith("taskExecutor_")) {
                executers.add(thread);
            }
        }
        return executers;
    }

    private static void assertCategories(String assignments, boolean sport, boolean finance) {
        // A category appears in the report as "[", its name and "/". Testing for that substring
        // tells Sport from Finance in any order, and the string is used as the failure message.
        assertEquals(assignments, sport, assignments.contains("[Sport/"));
        assertEquals(assignments, finance, assignments.contains("[Finance/"));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed so the server can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void write(File file, String text) throws IOException {
        // Written as UTF-8 bytes, matching how the report is read back.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
