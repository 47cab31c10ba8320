/*
 * Runs the entity detector built by EntityDetectorFactory against an AnnotationServerStandIn
 * started in the test, and checks that it reports John Smith as a person and IBM as a company,
 * each found once at the right character span. A second test checks that building the detector
 * fails when no server has been started. setUp points cis.entity.luxid.tmp.dir at a temporary
 * folder, and tearDown deinitializes the factory and stops the server only when a test started
 * one.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.entity.EntityDetector;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.linguistic.Language;
import com.temis.luxid.annotation.AnnotationServerStandIn;

import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's entity step (LuxidEntityDetector through EntityDetectorFactory, as the document
 * analyzer calls it) against the stand-in entity-extraction server and its dictionary.
 */
public class LuxidEntityDetectorTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private CISProperties m_properties;
    private AnnotationServerStandIn m_server;

    @Before
    public void setUp() throws Exception {
        m_properties = new CISProperties();
        // The TemporaryFolder rule deletes this folder after each test, so files the detector
        // writes there do not build up.
        m_properties.setProperty_FOR_TESTS_ONLY("cis.entity.luxid.tmp.dir", m_tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        EntityDetectorFactory.deInitialize();
        // The second test never starts a server, so m_server stays null there.
        if (m_server != null) {
            m_server.stop();
        }
    }

    @Test
    public void detectsThePersonAndTheCompanyOfTheText() throws Exception {
        m_server = new AnnotationServerStandIn();
        m_server.start();
        EntityDetectorFactory factory = new EntityDetectorFactory(m_properties);
        EntityDetector detector = factory.create();

        String text = "Yesterday John Smith joined IBM in a new role.";
        EntityDetectionResult result = detector.detectEntities(new DocInfo("doc1", "doc1", Language.ENGLISH),
            EntityDetectionPlan.createDefaultPlan(factory), CharBuffer.wrap(text));

        assertFalse(result.getStatus().getStatus().isError());
        // Entities are keyed by type, so a second entity of the same type would replace the first;
        // the size check below therefore proves two distinct types, and assertFound proves which
        // entity each one is.
        Map<EntityType, Entity> entities = new HashMap<EntityType, Entity>();
        for (Entity entity : result.getDetectedEntities()) {
            entities.put(entity.getType(), entity);
        }
        assertEquals(2, entities.size());
        assertFound(text, "John Smith", entities.get(EntityType.BUILTIN_PERSON));
        assertFound(text, "IBM", entities.get(EntityType.BUILTIN_COMPANY));
    }

    @Test
    public void withNoServerListeningTheStepCannotBeCreated() throws Exception {
        try {
            // create is expected to throw a ConfigurationException whose cause is a
            // LuxidException; reaching fail means the detector was built without a server.
            new EntityDetectorFactory(m_properties).create();
            fail("entity detector created with no annotation server");
        } catch (ConfigurationException e) {
            assertTrue(e.getCause() instanceof LuxidException);
        }
    }

    private static void assertFound(String text, String name, Entity entity) {
        // The last element of the entity's path is compared with the name as written in the text.
        assertEquals(name, entity.getPath().get(entity.getPath().size() - 1));
        assertEquals(1, entity.getOccurrenceCount());
        AnalysisResultPosition position = entity.getPositions().get(0);
        // End indexes are exclusive: "Yesterday " has 10 characters, so John Smith must span 10 to
        // 20 and IBM, after "Yesterday John Smith joined ", 28 to 31.
        assertEquals(name, text.substring(position.getStartIndex(), position.getEndIndex()));
    }
}
