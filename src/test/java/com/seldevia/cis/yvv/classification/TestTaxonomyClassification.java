/*
 * Builds one classifier from office.tef.xml on the classpath and classifies short English texts
 * with it. The builder reads the TEF with a pattern detector built from the same properties, then
 * is completed, and only then asked for a classifier factory. Each helper call demands a
 * successful status and then checks for exactly one on-target assignment or for none.
 */
package com.seldevia.cis.yvv.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.PatternDetectorFactory;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads a TEF taxonomy and classifies texts with it, wired as the service's classifier manager
 * does: TaxoBuilderFactory, readTEF, complete, createClassifierFactory, create, classify.
 */
public class TestTaxonomyClassification {
    private static Classifier s_classifier;

    @BeforeClass
    public static void buildClassifier() throws Exception {
        CISProperties properties = new CISProperties();
        TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(properties);
        TEFParsingParameters parameters =
            new TEFParsingParameters(new TaxonomyReference() { }, NullCategoryReferenceFactory.SINGLETON)
                .setPatternDetector(PatternDetectorFactory.create(properties));
        try (InputStream tef = TestTaxonomyClassification.class.getResourceAsStream("/yvv/classification/office.tef.xml")) {
            taxoBuilder.readTEF(tef, parameters);
        }
        // complete() runs after readTEF and before the classifier factory is created.
        taxoBuilder.complete();
        s_classifier = taxoBuilder.createClassifierFactory().create();
    }

    @Test
    public void textsLandInTheirCategories() {
        // "invoices" hits the stemmed keyword "invoice" (60), "payment" adds 30
        assertAssigned("Two invoices are attached; the payment is due on Friday.", "Finance", 90);
        // "flight" (50) and the phrase "hotel booking" (30)
        assertAssigned("Your flight leaves at nine and the hotel booking is confirmed.", "Travel", 80);
        // "booking" and "hotel" are too far apart to make the phrase, and no other keyword occurs
        assertTrue(classify("Booking a table at the hotel restaurant is easy.").isEmpty());
    }

    private static void assertAssigned(String text, String categoryName, int confidence) {
        List<CategoryAssignment> assignments = classify(text);
        // Exactly one assignment is allowed: a second category matching the text fails the test
        // even when the right one is present.
        assertEquals(1, assignments.size());
        CategoryAssignment assignment = assignments.get(0);
        assertEquals(categoryName, assignment.getCategory().getName());
        // Confidence is compared exactly, e.g. 60 + 30 = 90 for the invoice text.
        assertEquals(confidence, assignment.getConfidence());
        // Only on-target strength passes; an assignment of candidate strength would fail.
        assertEquals(CategoryAssignment.AssignStrength.ON_TARGET_ASSIGN, assignment.getAssignmentStrength());
    }

    private static List<CategoryAssignment> classify(String text) {
        ClassificationResult result = s_classifier.classify(new DocInfo("doc", "doc", Language.ENGLISH), CharBuffer.wrap(text));
        // A status other than SUCCESS fails the test before the assignments are read, so an empty
        // list here always comes from a successful classification that matched nothing.
        assertEquals(Status.SUCCESS, result.getStatus().getStatus());
        return result.getCategoryAssignments();
    }
}
