package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.CategoryAssignmentsPerDoc;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.DocProcessingListener;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.MockupCategoryAssignManager;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.temis.luxid.annotation.AnnotationServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A docset file whose name starts with "ent_" is classified with entity detection: a server on the
 * file-system content factory synchronizes it for a client, with the stand-in entity-extraction
 * server running.
 */
public class FsEntityDocsetTest implements DocProcessingListener {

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
        + "  </taxonomy>\n"
        + "</tef>\n";

    @Rule
    public final TemporaryFolder m_folder = new TemporaryFolder();

    private boolean m_docProcessingComplete;

    @Test
    public void entDocsetIsClassifiedWithEntityDetection() throws Exception {
        File docsDir = m_folder.newFolder("docs");
        write(new File(docsDir, "match.txt"), "John Smith of Globex scored the late goal of the football match.");
        File tef = m_folder.newFile("news.xml");
        write(tef, TEF);
        File entityDetectionDir = m_folder.newFolder("luxid");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CISProperties properties = new CISProperties();
        properties.setProperty_FOR_TESTS_ONLY(ServerProperty.SERVER_PORT.getName(), Integer.toString(port));
        properties.setProperty_FOR_TESTS_ONLY("cis.entity.luxid.tmp.dir", entityDetectionDir.getPath());

        AnnotationServerStandIn annotationServer = new AnnotationServerStandIn();
        annotationServer.start();
        try {
            MockupCategoryAssignManager assignManager = new MockupCategoryAssignManager(this, true);
            FsContentFactory contentFactory = new FsContentFactory(properties, m_folder.newFolder("sync"),
                new FsContentUpdater(assignManager, null, null, new NullStatusKeeper()));
            CISServer server = CISServerFactory.create(contentFactory, properties, new NullServerListener());
            server.start();
            CISClient client = new CISClient("localhost", port);
            client.start();
            try {
                File docSetFile = createDocSetFile(new File(m_folder.getRoot(), "ent_news.txt"), docsDir, tef);
                assignManager.init(1);
                client.sendCommand(CommandFactory.createSynchronizeDocSetCommand(docSetFile.getAbsolutePath(), true));
                waitForCompletion();
            } finally {
                client.sendCommand(CommandFactory.createStopServerCommand());
                client.stop();
            }

            List<CategoryAssignmentsPerDoc> assignments = assignManager.getCategoryAssignmentsPerDocs();
            assertEquals(1, assignments.size());
            assertTrue(assignments.get(0).toString(), assignments.get(0).toString().contains("Sport"));
            // The entity detection step of the docset built its processing engine.
            assertTrue(new File(entityDetectionDir, "cpe.xml").isFile());
        } finally {
            EntityDetectorFactory.deInitialize();
            annotationServer.stop();
        }
    }

    public void firstDocProcessed() {
    }

    public synchronized void docProcessingComplete() {
        m_docProcessingComplete = true;
        notifyAll();
    }

    private synchronized void waitForCompletion() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!m_docProcessingComplete && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
        assertTrue("docset not processed in time", m_docProcessingComplete);
    }

    private static File createDocSetFile(File docSetFile, File docsDir, File tef) throws IOException {
        Properties props = new Properties();
        props.setProperty("docsetName", docSetFile.getName());
        props.setProperty("docsDir", docsDir.getAbsolutePath());
        props.setProperty("isQueueBoundDocset", Boolean.FALSE.toString());
        props.setProperty("defaultDocset", Boolean.FALSE.toString());
        props.setProperty("taxonomyIds", tef.getAbsolutePath());
        props.setProperty("executionMode", ExecutionMode.TEST.toString());
        props.setProperty("isSchedulable", Boolean.FALSE.toString());
        props.setProperty("runIntervalMillis", "0");
        props.setProperty("runOwner", "UnitTest");
        try (OutputStream out = new FileOutputStream(docSetFile)) {
            props.store(out, "");
        }
        return docSetFile;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
