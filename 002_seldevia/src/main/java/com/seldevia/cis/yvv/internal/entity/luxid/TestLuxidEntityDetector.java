/*
 * Regression tests for the entity detector. Each test builds a detector from the factory and takes
 * either the default detection plan or a custom one. It runs detection on test documents through
 * detectEntities and has checkEntityExtraction check the status and compare the formatted entity
 * list with reference output. formatEntities turns the detected entities into two sections,
 * relevant and filtered, each sorted by the entity's string form. The multi-thread test runs the
 * same checks as callables in a fixed pool, and each callable creates its own detector.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionPattern;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.entity.EntityDetector;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.entity.RelationDetectionPattern;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.classification.ClassifierUtil;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TestLuxidEntityDetector extends YvvTestCase {

	// Enable this if you want to print out extracted text
	// (ie. to be able to find offsets of detected info in the extracted text)
	private final static boolean PRINT_EXTRACTED_TEXT = Boolean.getBoolean("printExtractedText");
	private final static File PRINT_EXTRACTED_TEXT_DIR =
		new File("C:/Temp/CISDebug/ExtractedText");

	/**
	 * An entity with confidence below this value goes to the filtered section of the formatted
	 * output, otherwise to the relevant section; for example a confidence of 0 is filtered and 1
	 * is relevant.
	 */
	private final static int HIGH_SCORE = 1;
	static {
		// Creates the dump directory before any test writes to it; mkdirs does nothing if the
		// directory already exists.
		if (PRINT_EXTRACTED_TEXT) PRINT_EXTRACTED_TEXT_DIR.mkdirs();
	}

	private CISProperties m_properties;

	/**
	 * Validation runs before Initializer.initialize, so bad properties fail the setup before
	 * anything is initialized.
	 */
	protected void doSetUp() throws Exception {
		m_properties = new CISProperties();
		ClassificationProperty.validate(m_properties);
		Initializer.initialize(m_properties);
		// These are global switches on the util class; teardown resets only keepDiscardedEntities,
		// so alphabetical sorting stays on after the tests.
		LuxidEntityDetectorUtil.sortAlphabetically(true);
		LuxidEntityDetectorUtil.keepDiscardedEntities(true);
	}

	protected void doTearDown() {
		Initializer.deInitialize();
		LuxidEntityDetectorUtil.keepDiscardedEntities(false);
	}

	/**
	 * Runs every test file whose name contains "doc" in turn, all with one shared detector and the
	 * default plan, which detectEntities builds when config is null.
	 */
	public void testEntityDetection() throws Exception {
		if (UtilTest.isSkippedTest("Long Luxid detection.")) return;
		final String[] TEST_FILE_SUBSTRINGS = { "doc" };
		final EntityDetector entityDetector = new EntityDetectorFactory(m_properties).create();
		final File[] testFiles = getResources().listTestFiles(TEST_FILE_SUBSTRINGS, true);
		// Fails fast if no files match, instead of passing with no documents checked.
		assertTrue("Test resources not found", testFiles.length != 0);

		System.out.println();
		for (File testFile : testFiles) {
			System.out.println("Processing "+ testFile);
			checkEntityExtraction(testFile, entityDetector, m_properties, null /*config*/);
		}
	}

	public void testEntityDetectionMultiThread() throws Exception {
		if (UtilTest.isSkippedTest("Long Luxid detection.")) return;
		final int THREAD_POOL_SIZE = 3;
		// Twelve tasks on three threads, so each thread runs several detections; the tasks cycle
		// over the matching test files.
		final int TEST_COUNT = THREAD_POOL_SIZE * 4;
		final ExecutorService threadPool = Executors.newFixedThreadPool(
				THREAD_POOL_SIZE, new NamedThreadFactory(TestLuxidEntityDetector.class.getName(), true));

		final Collection<Callable<Object>> tests = createMultiThreadTests(TEST_COUNT, true /*checkResult*/);
		// invokeAll returns only once every task has finished, so the loop below sees final
		// results.
		final List<Future<Object>> results = threadPool.invokeAll(tests);

		for (Future<Object> result : results) result.get(); // throws CancellationException or ExecutionException

		threadPool.shutdown();
		threadPool.awaitTermination(30, TimeUnit.SECONDS);
	}

	public void testCustomDetection() throws Exception {
		final List<EntityDetectionPattern> entities = new ArrayList<EntityDetectionPattern>();
		// A custom pattern mapped to a type named by id, with an extra integer list argument,
		// checked against the reference for customDetectionDoc.txt.
		entities.add(new EntityDetectionPattern(
				"Function",	new EntityType("custom_1051"), Arrays.asList(new Integer[] { Integer.valueOf(2) }), false));

		final List<RelationDetectionPattern> relations = new ArrayList<RelationDetectionPattern>();
		// One relation pattern with its two role names, producing a custom relation type.
		relations.add(new RelationDetectionPattern("Taking Participation",
				"Who", "Whom", new EntityType("custom_1052")));

		final EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(m_properties);
		final EntityDetectionPlan config = new EntityDetectionPlan(entities, relations, entityDetectorFactory);
		final EntityDetector entityDetector = entityDetectorFactory.create();
		final File testFile = getResources().getTestFile("customDetectionDoc.txt");

		checkEntityExtraction(testFile, entityDetector, m_properties, config);
	}

	public void testNonDefaultDetection() throws Exception {
		final List<EntityDetectionPattern> entities = new ArrayList<EntityDetectionPattern>();
		// Adds the builtin company patterns after the two named patterns; no relation patterns are
		// passed, so the plan gets null for them.
		entities.add(new EntityDetectionPattern("Company", new EntityType("Company"), false));
		entities.add(new EntityDetectionPattern("Media", new EntityType("Media"), false));
		entities.addAll(EntityDetectionPattern.BUILTIN_COMPANY_PATTERNS);

		final EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(m_properties);
		final EntityDetectionPlan config = new EntityDetectionPlan(entities, null, entityDetectorFactory);
		final EntityDetector entityDetector = entityDetectorFactory.create();
		final File testFile = getResources().getTestFile("nonDefaultDoc.txt");

		checkEntityExtraction(testFile, entityDetector, m_properties, config);
	}

	public void testValuedDetection() throws Exception {
		final List<EntityDetectionPattern> entities = new ArrayList<EntityDetectionPattern>();
		// Same pattern constructor as in testNonDefaultDetection but with the last argument true.
		entities.add(new EntityDetectionPattern("Time Expression", new EntityType("Time"), true));
		entities.add(new EntityDetectionPattern("Money Expression", new EntityType("Money"), true));

		final EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(m_properties);
		final EntityDetectionPlan config = new EntityDetectionPlan(entities, null, entityDetectorFactory);
		final EntityDetector entityDetector = entityDetectorFactory.create();
		final File[] testFiles = getResources().listTestFiles(new String[] { "valued.txt" }, true);

		// Every test file matching "valued.txt" is checked against its own reference with the same
		// plan.
		for (File file : testFiles) {
			checkEntityExtraction(file, entityDetector, m_properties, config);
		}
	}

	public void testPerf() throws Exception {
	}

	/**
	 * Gives "No entity" for null; an empty collection still gives both headings, each followed by
	 * no lines. Sorting each group by toString makes the output stable, so it can be compared with
	 * reference text.
	 */
	public static String formatEntities(Collection<Entity> entities) {
		if (entities == null) return "No entity";
		final List<Entity> highScoreEntities = new ArrayList<Entity>();
		final List<Entity> lowScoreEntities = new ArrayList<Entity>();
		for (Entity entity : entities) {
			if (entity.getConfidence() < HIGH_SCORE) lowScoreEntities.add(entity);
			else highScoreEntities.add(entity);
		}
		Collections.sort(lowScoreEntities, ENTITY_COMPARATOR);
		Collections.sort(highScoreEntities, ENTITY_COMPARATOR);

		final StringBuilder formatedEntities = new StringBuilder();
		formatedEntities.append("Relevant entities:\n");
		formatSortedEntities(highScoreEntities, formatedEntities);
		formatedEntities.append("\n\n\nFiltered entities:\n");
		formatSortedEntities(lowScoreEntities, formatedEntities);
		return formatedEntities.toString();
	}

	/**
	 * Each entity goes on its own line, with the newline written before it, so the heading is
	 * followed by a blank-free list.
	 */
	private static void formatSortedEntities(List<Entity> entities, StringBuilder formatedEntities) {
		for (Entity entity : entities) {
			formatedEntities.append('\n').append(formatEntity(entity));
		}
	}

	/**
	 * Produces one line such as "type path occ=3 conf=1" from the entity's type, path, occurrence
	 * count and confidence.
	 */
	private static String formatEntity(Entity entity) {
		final StringBuilder eBuilder = new StringBuilder();
		eBuilder.append(entity.getType());
		eBuilder.append(" ").append(entity.getPath());
		eBuilder.append(" occ=").append(entity.getOccurrenceCount());
		eBuilder.append(" conf=").append(entity.getConfidence());
		return eBuilder.toString();
	}

	/**
	 * Checks the status first, with the whole result in the failure message, and only then
	 * compares the formatted entities with the reference stored for the test file.
	 */
	private void checkEntityExtraction(File testFile, EntityDetector entityDetector,
			CISProperties properties, EntityDetectionPlan config) throws IOException, InterruptedException {
		final EntityDetectionResult result = detectEntities(testFile, entityDetector, properties, config);
		assertEquals("Status="+ result, Status.SUCCESS, result.getStatus().getStatus());
		UtilTest.assertEqualRef(testFile, formatEntities(result.getDetectedEntities()), getResources());
	}

	/**
	 * Static and free of instance state, so the multi-thread tasks can call it directly; a null
	 * config is replaced by a default plan built from a new factory on each call.
	 */
	private static EntityDetectionResult detectEntities(File testFile, EntityDetector entityDetector,
			CISProperties properties, EntityDetectionPlan config) throws IOException, InterruptedException {
		if (config == null) config = EntityDetectionPlan.createDefaultPlan(new EntityDetectorFactory(properties));
		// The language passed to detection is derived from the test file by UtilTest.
		final DocInfo docInfo = new DocInfo(
				testFile.getAbsolutePath(), testFile.getName(), UtilTest.extractLanguage(testFile));
		final CharBuffer textContent = ClassifierUtil.extractTextContent(testFile.toURI(), properties);

		// Debug dump only: writes the extracted text and the extracted properties next to each
		// other, named after the test class and the test file.
		if (PRINT_EXTRACTED_TEXT) {
			final File extractedTextFile = new File(PRINT_EXTRACTED_TEXT_DIR,
					TestLuxidEntityDetector.class.getSimpleName()+"_extractedText_"+ testFile.getName() +".txt");
			System.out.println("Printing extracted text to "+ extractedTextFile);
			FileUtil.writeFile(extractedTextFile, textContent.toString());

			final File extractedPropertiesFile = new File(PRINT_EXTRACTED_TEXT_DIR,
					TestLuxidEntityDetector.class.getSimpleName()+"_extractedProperties_"+ testFile.getName() +".txt");
			System.out.println("Printing extracted properties to "+ extractedPropertiesFile);
			FileUtil.writeFile(extractedPropertiesFile,
					LogUtil.toString(ClassifierUtil.getExtractedProperties()));
		}
		return entityDetector.detectEntities(docInfo, config, textContent);
	}

	/**
	 * Assigns files round robin with i % testFiles.length; with 5 files and 12 tasks the files
	 * used are 0 to 4, 0 to 4, then 0 and 1. An empty file list makes the modulo throw
	 * ArithmeticException.
	 */
	private Collection<Callable<Object>> createMultiThreadTests(int testCount, final boolean checkResult) throws IOException {
		final Collection<Callable<Object>> tests = new ArrayList<Callable<Object>>();
		final File[] testFiles = getResources().listTestFiles(new String[] { "doc" }, true);
		for (int i = 0; i < testCount; i++) {
			tests.add(new MultiThreadTest(testFiles[i % testFiles.length], m_properties, checkResult));
		}
		return tests;
	}

	/**
	 * Inner class, so call can use the outer test's checkEntityExtraction and its assertions from
	 * a pool thread.
	 */
	private class MultiThreadTest implements Callable<Object> {
		/**
		 * The field belongs to each task instance, and createMultiThreadTests makes a new instance
		 * per task, so detectors are never shared between tasks.
		 */
		private final ThreadLocal<EntityDetector> ENTITY_DETECTORS = ThreadLocalManager.createThreadLocal();
		private final File m_testFile;
		private final CISProperties m_properties;
		private final boolean m_checkResult;

		MultiThreadTest(File testFile, CISProperties properties, boolean checkResult) {
			m_testFile = testFile;
			m_properties = properties;
			m_checkResult = checkResult;
		}

		/**
		 * With checkResult the output is checked against the reference; otherwise detection only
		 * runs. Callable needs a return value, hence null.
		 */
		public Object call() throws Exception {
			if (m_checkResult) checkEntityExtraction(m_testFile, getEntityDetector(), m_properties, null /*config*/);
			else detectEntities(m_testFile, getEntityDetector(), m_properties, null /*config*/);
			return null;
		}
		/**
		 * Creates the detector lazily on the first call from a thread and keeps it in the
		 * thread-local for later calls on that thread.
		 */
		private EntityDetector getEntityDetector() throws ConfigurationException {
			EntityDetector entityDetector = ENTITY_DETECTORS.get();
			if (entityDetector == null) {
				entityDetector = new EntityDetectorFactory(m_properties).create();
				ENTITY_DETECTORS.set(entityDetector);
			}
			return entityDetector;
		}
	}

	/**
	 * Orders entities by their toString text; Collections.sort is stable, so entities with equal
	 * text keep their input order.
	 */
	private static final Comparator<Entity> ENTITY_COMPARATOR = new Comparator<Entity>() {

		public int compare(Entity e1, Entity e2) {
			return e1.toString().compareTo(e2.toString());
		}
	};
}
