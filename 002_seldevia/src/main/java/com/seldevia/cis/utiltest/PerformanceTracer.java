/*
 * Measures how fast a taxonomy built in code classifies files under a directory tree and extracts
 * their text, then writes tab-separated speed reports. The constructor parses the arguments,
 * initializes the library and fills a queue with one classifier per pool thread. analyze has a
 * DirectoryBrowser walk the tree, and each file handed to fileReceived becomes a SpeedMeasurer
 * task on the pool. Each task borrows a classifier, times repeated runs and records its result in
 * a PerfMeasureMap keyed by extension, then file-size bucket, then text size, while a
 * StatusCounter tallies outcomes. After the pool drains, one report per extension is written to
 * the report directory.
 */
package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.internal.classification.ClassifierUtil;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.atom.AtomFactory;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryFactory;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.ExpressionFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class for performance analysis.
 *
 */
public class PerformanceTracer implements FileListener {
    /**
     * Upper bounds, in KB, of the file-size buckets (file sizes are divided by 1024 before
     * bucketing). A size goes to the first bound it does not exceed, and anything above the last
     * bound also lands in the last bucket.
     */
    public static final long[] FILE_LENGTHS = {
        250, 500, 750, 1000, 1500, 2000, 2500, 3000, 3500, 4000
    };

    private static final int THREAD_COUNT_DEFAULT = 4;

    private static final int MAX_FILES_DEFAULT = 1000;

    private static final String REPORT_PREFIX = "perf_report_";

    private static final String REPORT_EXTENSION = ".txt";

    /**
     * Root of the tree to browse; it is required and set only by -dir.
     */
    private File m_dir;

    /**
     * Directory the reports are written to; defaults to the working directory.
     */
    private File m_reportDir;

    /**
     * Sizes both the thread pool and the classifier queue, so each running task finds a free
     * classifier.
     */
    private int m_threadCount;

    private int m_maxFiles;

    private final ExecutorService m_executorService;

    /**
     * Classifiers shared by all tasks; a task polls one before measuring and offers it back in a
     * finally block.
     */
    private final Queue<Classifier> m_classifiers;

    private final CISProperties m_properties;

    /**
     * Aggregated measures, written concurrently by tasks and read only after the pool has
     * terminated.
     */
    private final PerfMeasureMap m_perfMeasureMap;

    /**
     * Created anew in analyze before any task is submitted, since every task is given this
     * counter.
     */
    private StatusCounter m_statusCounter;

    /**
     * Main program entry point.
     *
     * @param args         the command line arguments.
     * @throws Exception if an error occurs.
     */
    public static void main(String[] args) throws Exception {
        // Analysis must finish before deInitialize tears down what Initializer.initialize set up
        // in the constructor.
        PerformanceTracer performanceTracer = new PerformanceTracer(args);
        performanceTracer.analyze();
        performanceTracer.deInitialize();
    }

    private PerformanceTracer(String[] args) throws Exception {
        System.out.println("============================================================");
        System.out.println(" Performance Analyzer");
        System.out.println("============================================================");

        // Arguments are parsed first because the thread count sizes the pool and the classifier
        // queue below.
        parseArgs(args);

        m_executorService = Executors.newFixedThreadPool(m_threadCount);
        m_classifiers = new LinkedBlockingQueue<Classifier>();

        m_properties = new CISProperties();
        // The library is initialized before the taxonomy is built and classifiers are created from
        // it.
        Initializer.initialize(m_properties);

        ClassifierFactory classifierFactory = createClassifierGeneratorFactory();
        // One classifier per pool thread. At most m_threadCount tasks run at once and each gives
        // its classifier back, so the poll in measureSpeed finds one.
        for (int i = 0; i < m_threadCount; ++i) {
            m_classifiers.offer(classifierFactory.create());
        }

        m_perfMeasureMap = new PerfMeasureMap();
    }

    private void deInitialize() {
        Initializer.deInitialize();
    }

    /**
     * Resets every option to its default, then reads flag/value pairs. Flags match
     * case-insensitively, unknown arguments are skipped, and each flag takes the next argument as
     * its value.
     */
    private void parseArgs(String[] args) {
        try {
            m_dir = null;
            m_reportDir = new File(".");
            m_threadCount = THREAD_COUNT_DEFAULT;
            m_maxFiles = MAX_FILES_DEFAULT;

            for (int i = 0; i < args.length; ++i) {
                String arg = args[i];

                if (arg.equalsIgnoreCase("-dir")) {
                    m_dir = new File(args[++i]);
                    if (!m_dir.isDirectory()) {
                        throw new IllegalArgumentException("Invalid directory " + m_dir);
                    }

                } else if (arg.equalsIgnoreCase("-reportDir")) {
                    m_reportDir = new File(args[++i]);
                    if (!m_reportDir.isDirectory()) {
                        throw new IllegalArgumentException("Invalid directory " + m_reportDir);
                    }

                } else if (arg.equalsIgnoreCase("-threads")) {
                    ++i;
                    // A non-numeric value throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it is reported with the usage text below.
                    m_threadCount = Integer.parseInt(args[i]);

                } else if (arg.equalsIgnoreCase("-maxFiles")) {
                    ++i;
                    m_maxFiles = Integer.parseInt(args[i]);

                }
            }

            // -dir has no default, so leaving it out aborts startup.
            if (m_dir == null) {
                throw new IllegalArgumentException("Missing parameter");
            }

            System.out.println("dir=" + m_dir);
            System.out.println("reportDir=" + m_reportDir);
            System.out.println("threads=" + m_threadCount);
            System.out.println("maxFiles=" + m_maxFiles);
            System.out.println("============================================================");
        } catch (IllegalArgumentException e) {
            // Usage is printed and the exception rethrown, so construction and main fail.
            printUsage();
            throw e;
        }
    }

    private void printUsage() {
        System.out.println("Parameters:");
        System.out.println("-dir : root of the recursive directory tree containing the documents to classify");
        System.out.println("[-reportDir] : directory in which to generate the report");
        System.out.println("[-threads] : number of threads (default=" + THREAD_COUNT_DEFAULT + ")");
        System.out.println("[-maxFiles] : maximum number of files to process (default=" + MAX_FILES_DEFAULT + ")");
    }

    private void analyze() throws Exception {
        m_statusCounter = new StatusCounter();

        System.out.println("Analyzing...");
        long startTime = System.currentTimeMillis();

        DirectoryBrowser dirBrowser = new DirectoryBrowser(this);
        // The browser gets this object as its listener, so each file reaches fileReceived, which
        // only queues a task; m_maxFiles is passed as the limit.
        int browsedFileCount = dirBrowser.browse(m_dir, m_maxFiles);

        // shutdown stops new submissions, and the practically unbounded wait blocks until every
        // queued measurement has finished, so the counters and maps read below are complete.
        m_executorService.shutdown();
        m_executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

        System.out.println("\ndone");
        System.out.println(browsedFileCount + " files browsed");
        System.out.println(m_statusCounter.getProcessedFileCount() + " files processed");
        System.out.println(m_statusCounter.getIgnoredFileCount() + " files ignored");
        System.out.println(m_statusCounter.getWarningCount() + " warnings");
        System.out.println(m_statusCounter.getErrorCount() + " errors");

        System.out.println("\nGenerating the performance reports...");
        generateReports();

        System.out.println("done");
        // Elapsed milliseconds are integer-divided, so 1999 ms prints as 1 s.
        System.out.println("\nTotal time = " + (System.currentTimeMillis() - startTime) / 1000 + " s");
        System.out.println("============================================================");
    }

    /**
     * Called during browsing. Each file becomes a task that shares the classifier queue, the
     * properties, the measure map and this run's counter.
     */
    public void fileReceived(File file) throws Exception {
        m_executorService.execute(new SpeedMeasurer(file, m_classifiers, m_properties, m_perfMeasureMap, m_statusCounter));
    }

    private void generateReports() throws IOException {
        for (Map.Entry<String, PerfMeasures> perfMeasureEntry : m_perfMeasureMap.getPerfMeasureEntries()) {
            String fileExtension = perfMeasureEntry.getKey();

            // The extension key keeps its dot, so a file named a.PDF yields perf_report_.pdf.txt,
            // and files without a dot yield perf_report_noExt.txt.
            String reportName = REPORT_PREFIX + fileExtension + REPORT_EXTENSION;
            File reportFile = new File(m_reportDir, reportName);
            String report = generateReport(perfMeasureEntry.getValue());
            FileUtil.writeFile(reportFile, report);
            System.out.println("  " + reportName + " generated");
        }
    }

    private String generateReport(PerfMeasures perfMeasures) {
        StringBuilder sBuilder = new StringBuilder(2000);

        // Starting at -1 makes the first range [0,250]; each later range starts one above the
        // previous bound, for example [251,500].
        long maxFileLength = -1;
        for (long fileLength : FILE_LENGTHS) {
            long minFileLength = maxFileLength + 1;
            maxFileLength = fileLength;

            if (sBuilder.length() > 0) {
                sBuilder.append("\n");
            }
            sBuilder.append("File length [").append(minFileLength).append(",").append(maxFileLength).append("]\n");
            // Looking a bucket up by its own upper bound selects exactly that bucket, and
            // getPerfMeasure creates an empty one if needed, so every range is printed even when
            // it has no data.
            generateReport(perfMeasures.getPerfMeasure(maxFileLength), sBuilder);
        }

        return sBuilder.toString();
    }

    private void generateReport(PerfMeasure perfMeasure, StringBuilder sBuilder) {
        // Entries come out in ascending text size because PerfMeasure keeps a TreeMap, so the
        // three rows line up column by column.
        Set<Map.Entry<Integer, SpeedMeasure>> measureEntries = perfMeasure.getSpeedMeasureEntries();

        sBuilder.append("Text size (Ko)");
        for (Map.Entry<Integer, SpeedMeasure> measureEntry : measureEntries) {
            sBuilder.append("\t").append(measureEntry.getKey());
        }

        sBuilder.append("\nText extraction (doc/s)");
        for (Map.Entry<Integer, SpeedMeasure> measureEntry : measureEntries) {
            SpeedMeasure speedMeasure = measureEntry.getValue();
            sBuilder.append("\t").append(formatSpeed(speedMeasure.getTextExtractionSpeed()));
        }

        sBuilder.append("\nClassification (doc/s)");
        for (Map.Entry<Integer, SpeedMeasure> measureEntry : measureEntries) {
            SpeedMeasure speedMeasure = measureEntry.getValue();
            sBuilder.append("\t").append(formatSpeed(speedMeasure.getClassificationSpeed()));
        }

        sBuilder.append("\n");
    }

    /**
     * Speeds of 10 or more are rounded to whole numbers (123.6 gives 124). Smaller speeds keep at
     * most two digits after the dot, cut rather than rounded: 3.14159 gives 3.14 and 2.5 stays
     * 2.5.
     */
    private static String formatSpeed(float speed) {
        String speedString;

        if (speed >= 10) {
            speedString = Long.toString(Math.round(speed));

        } else {
            speedString = Float.toString(speed);
            int dotIndex = speedString.indexOf('.');
            // The length check leaves strings with fewer than two decimals, such as 2.5, unchanged
            // instead of calling substring past their end.
            if ((dotIndex != -1) && (dotIndex + 3 <= speedString.length())) {
                speedString = speedString.substring(0, dotIndex + 3);
            }
        }

        return speedString;
    }

    /**
     * Builds a fixed model of two taxonomies in code, independent of the browsed documents, and
     * returns the factory that creates one classifier per thread.
     */
    private ClassifierFactory createClassifierGeneratorFactory() throws Exception {
        // Create a taxonomy builder
        TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(m_properties);

        // Get every classification elements factories
        TaxonomyFactory taxoFactory = taxoBuilder.getTaxonomyFactory();
        CategoryFactory catFactory = taxoBuilder.getCategoryFactory();
        ExpressionFactory expFactory = taxoBuilder.getExpressionFactory();
        AtomFactory atomFactory = taxoBuilder.getAtomFactory();

        // --------------------
        // Create the atoms
        // --------------------
        Atom kwatParapente = atomFactory.createKeywordAtom("parapente", Language.FRENCH, false);
        Atom kwatAvion = atomFactory.createKeywordAtom("Avion", Language.FRENCH, false);
        Atom kwatVoiture = atomFactory.createKeywordAtom("VoiTure", Language.FRENCH, false);
        Atom kwatTrain = atomFactory.createKeywordAtom("train", Language.FRENCH, false);
        Atom phatToBeOrNot = atomFactory.createPhraseAtom("to be or NOT to BE", Language.ENGLISH, true, 1, false);
        Atom phatLibreVol = atomFactory.createPhraseAtom("libre vol", Language.FRENCH, false, 1, false);
        // The pattern matches digits in groups of three, two and four separated by hyphens.
        Atom patatSSN = atomFactory.createPatternAtom("ssn", "\\d\\d\\d-\\d\\d-\\d\\d\\d\\d");

        // --------------------
        // Create the expressions
        // --------------------
        Community comVolant = expFactory.createCommunity();
        comVolant.addAtom(kwatParapente, 60);
        comVolant.addAtom(kwatAvion, 60);
        comVolant.addAtom(phatLibreVol, 60);

        Community comVoiture = expFactory.createCommunity();
        comVoiture.addAtom(kwatVoiture, 60);

        Community comTrain = expFactory.createCommunity();
        comTrain.addAtom(kwatTrain, 60);

        Community comId = expFactory.createCommunity();
        comId.addAtom(patatSSN, 60);

        Community comSaying = expFactory.createCommunity();
        comSaying.addAtom(phatToBeOrNot, 60);

        // --------------------
        // Create the categories and the taxonomies
        // --------------------
        // Create taxonomies
        Taxonomy taxTransport = taxoFactory.createTaxonomy("transport", null, null);
        Taxonomy taxAutre = taxoFactory.createTaxonomy("autre", null, null);

        // Create categories
        Category catVolant = catFactory.createCategory("volant", 25, 75, null, null);
        // roulant gets no expression of its own; it only groups voiture and train beneath it.
        Category catRoulant = catFactory.createCategory("roulant", 25, 75, null, null);
        Category catVoiture = catFactory.createCategory("voiture", 25, 75, null, null);
        Category catTrain = catFactory.createCategory("train", 25, 75, null, null);
        Category catId = catFactory.createCategory("identification", 25, 75, null, null);
        Category catSaying = catFactory.createCategory("adage", 25, 75, null, null);

        // Associate categories and communities
        catVolant.setExpression(comVolant);
        catVoiture.setExpression(comVoiture);
        catTrain.setExpression(comTrain);
        catId.setExpression(comId);
        catSaying.setExpression(comSaying);

        // Create hierarchical structures
        catRoulant.addSubCategory(catVoiture);
        catRoulant.addSubCategory(catTrain);
        taxTransport.addCategory(catVolant);
        taxTransport.addCategory(catRoulant);
        taxAutre.addCategory(catId);
        taxAutre.addCategory(catSaying);

        // --------------------
        // Complete the taxonomy
        // --------------------
        taxoBuilder.addTaxonomy(taxTransport);
        taxoBuilder.addTaxonomy(taxAutre);
        // complete is called after every taxonomy has been added and before the classifier factory
        // is requested.
        taxoBuilder.complete();

        return taxoBuilder.createClassifierFactory();
    }

    /**
     * Task for one file. It measures classification and text extraction speed, then records the
     * status and the measure in the shared structures.
     */
    class SpeedMeasurer implements Runnable {
        /**
         * Each timing phase repeats its operation until at least this many milliseconds have
         * passed.
         */
        private static final long SPEED_MEASURE_TIME = 50; // ms

        private static final int ONE_K = 1024;

        private final File m_file;

        private final Queue<Classifier> m_classifiers;

        private final CISProperties m_properties;

        private final StatusCounter m_statusCounter;

        private final PerfMeasureMap m_perfMeasureMap;

        /**
         * Set by measureSpeed and read by run to choose which counters to increase.
         */
        private Status m_status;

        SpeedMeasurer(File file, Queue<Classifier> classifiers, CISProperties properties,
            PerfMeasureMap perfMeasureMap, StatusCounter statusCounter) {
            m_file = file;
            m_classifiers = classifiers;
            m_properties = properties;
            m_perfMeasureMap = perfMeasureMap;
            m_statusCounter = statusCounter;
            m_status = null;
        }

        public void run() {
            SpeedMeasure speedMeasure = measureSpeed(m_file);
            // A null measure means an exception or an error status on the first classification;
            // either counts as one error.
            if (speedMeasure == null) {
                m_status = Status.ERROR;
                m_statusCounter.incErrorCount();
                return;
            }

            switch (m_status) {
            case ERROR:
            case EXTRACTION_ERROR:
                m_statusCounter.incErrorCount();
                break;

            // A warning is counted and then, by falling through, the file is also counted as
            // processed and its measure recorded.
            case WARNING:
                m_statusCounter.incWarningCount();
                // no break here!

            case SUCCESS:
                m_statusCounter.incProcessedFileCount();

                // Measures are filed first by extension, then by the size bucket of the file
                // length in KB.
                PerfMeasure perfMeasure = m_perfMeasureMap.getPerfMeasure(m_file).getPerfMeasure(speedMeasure.
                    getFileLength());
                if (perfMeasure == null) {
                    m_statusCounter.incIgnoredFileCount();
                } else {
                    perfMeasure.addMeasure(speedMeasure);
                }

                break;

            // Any other status is neither counted nor recorded.
            default:
                // nothing
                break;
            }
        }

        public Status getProcessingStatus() {
            return m_status;
        }

        /**
         * Returns null on any exception or on an error status. The finally block hands the
         * classifier back to the queue on every path, the early return included.
         */
        private SpeedMeasure measureSpeed(File file) {
            URI docUri = file.toURI();
            DocInfo docInfo = new DocInfo(file.getAbsolutePath(), file.getName(), Language.ENGLISH);

            SpeedMeasure measure;

            // Etape d'initialisation
            m_status = Status.ERROR;

            // m_status was just preset to ERROR, so an exception before the first result leaves an
            // error behind. The poll does not come back empty because the queue holds one
            // classifier per pool thread.
            Classifier classifier = m_classifiers.poll();
            try {
                // Etape de classification
                boolean statusChecked = false;
                long startTime = System.currentTimeMillis();
                long elapsedTime = 0;
                int loopCount = 0;
                // Runs at least once and stops at the first check after 50 ms have elapsed, so
                // elapsedTime is never zero in the division below.
                while (elapsedTime < SPEED_MEASURE_TIME) {
                    ClassificationResult classificationResult = ClassifierUtil.classify(classifier, docInfo, docUri);
                    if (!statusChecked) {
                        statusChecked = true;
                        // Only the first result's status is kept; later iterations serve only the
                        // timing.
                        m_status = classificationResult.getStatus().getStatus();
                    }

                    elapsedTime = System.currentTimeMillis() - startTime;
                    ++loopCount;

                    if (m_status.isError()) {
                        return null;
                    }
                }

                // Iterations per second: for example, 7 runs in 52 ms give 7 * 1000 / 52 ≈ 134.6
                // doc/s.
                float classificationSpeed = loopCount * 1000.0f / elapsedTime;

                // Etape d'extraction de texte
                startTime = System.currentTimeMillis();
                elapsedTime = 0;
                loopCount = 0;
                int textLength = 0;

                while (elapsedTime < SPEED_MEASURE_TIME) {
                    // textLength comes from the last extraction; every run reads the same file.
                    textLength = ClassifierUtil.extractTextContent(docUri, m_properties).length();

                    elapsedTime = System.currentTimeMillis() - startTime;
                    ++loopCount;
                }

                // Same formula as for classification. The sizes passed below are whole KB by
                // integer division, so a 3000-byte file counts as 2.
                float textExtractionSpeed = loopCount * 1000.0f / elapsedTime;

                // Creer la mesure de temps
                measure = new SpeedMeasure((int) file.length() / ONE_K, textLength / ONE_K,
                    textExtractionSpeed, classificationSpeed);
            } catch (Exception e) {
                // Any exception from classification or extraction yields no measure, which run
                // counts as an error.
                measure = null;
            } finally {
                m_classifiers.offer(classifier);
            }

            return measure;
        }

    }

    /**
     * Holds running sums plus a count, so each getter returns the average over all merged
     * measures.
     */
    class SpeedMeasure {
        private int m_fileLength;

        private int m_textSize;

        private float m_textExtractionSpeed;

        private float m_classificationSpeed;

        private int m_measureCount;

        SpeedMeasure(int fileLength, int textLength, float textExtractionSpeed, float classificationSpeed) {
            m_fileLength = fileLength;
            m_textSize = textLength;
            m_textExtractionSpeed = textExtractionSpeed;
            m_classificationSpeed = classificationSpeed;

            m_measureCount = 1;
        }

        public int getFileLength() {
            // Integer averages truncate: lengths 3 and 4 merged give 7 / 2 = 3.
            return m_fileLength / m_measureCount;
        }

        public int getTextSize() {
            return m_textSize / m_measureCount;
        }

        public float getTextExtractionSpeed() {
            return m_textExtractionSpeed / m_measureCount;
        }

        public float getClassificationSpeed() {
            return m_classificationSpeed / m_measureCount;
        }

        /**
         * Adds the other measure's averages, which for a fresh measure (count 1) are its raw
         * values. For example, classification speeds 100 and 50 become a sum of 150 with count 2,
         * read back as 75.
         */
        public synchronized void merge(SpeedMeasure speedMeasure) {
            m_fileLength += speedMeasure.getFileLength();
            m_textSize += speedMeasure.getTextSize();
            m_textExtractionSpeed += speedMeasure.getTextExtractionSpeed();
            m_classificationSpeed += speedMeasure.getClassificationSpeed();

            ++m_measureCount;
        }
    }

    /**
     * Shared by all tasks; every method is synchronized so concurrent increments are not lost.
     */
    class StatusCounter {
        private int m_processedFileCount;

        private int m_ignoredFileCount;

        private int m_warningCount;

        private int m_errorCount;

        StatusCounter() {
            m_processedFileCount = 0;
            m_ignoredFileCount = 0;
            m_warningCount = 0;
            m_errorCount = 0;
        }

        public synchronized void incProcessedFileCount() {
            ++m_processedFileCount;
        }

        public synchronized int getProcessedFileCount() {
            return m_processedFileCount;
        }

        public synchronized void incIgnoredFileCount() {
            ++m_ignoredFileCount;
        }

        public synchronized int getIgnoredFileCount() {
            return m_ignoredFileCount;
        }

        public synchronized void incWarningCount() {
            ++m_warningCount;
        }

        public synchronized int getWarningCount() {
            return m_warningCount;
        }

        public synchronized void incErrorCount() {
            ++m_errorCount;
        }

        public synchronized int getErrorCount() {
            return m_errorCount;
        }
    }

    /**
     * Groups measures by lower-cased file extension and creates the entry for an extension on
     * first use, under the map's lock.
     */
    class PerfMeasureMap {
        private static final String NO_EXTENSION = "noExt";

        private final Map<String, PerfMeasures> m_perfMeasures = new HashMap<String, PerfMeasures>(50);

        public synchronized PerfMeasures getPerfMeasure(File file) {
            String fileExtension = getExtension(file);

            PerfMeasures perfMeasures = m_perfMeasures.get(fileExtension);
            if (perfMeasures == null) {
                perfMeasures = new PerfMeasures();
                m_perfMeasures.put(fileExtension, perfMeasures);
            }

            return perfMeasures;
        }

        /**
         * Not synchronized; generateReports calls it only after the pool has terminated.
         */
        public Iterable<Map.Entry<String, PerfMeasures>> getPerfMeasureEntries() {
            return m_perfMeasures.entrySet();
        }

        private String getExtension(File file) {
            String fileName = file.getName();
            int extIndex = fileName.lastIndexOf('.');
            // The extension includes the dot, so Report.TXT gives .txt; a name without a dot maps
            // to noExt.
            return ((extIndex == -1) ? NO_EXTENSION : fileName.substring(extIndex).toLowerCase());
        }
    }

    /**
     * One slot per FILE_LENGTHS bucket, filled lazily, so getPerfMeasure never returns null.
     */
    class PerfMeasures {
        private PerfMeasure[] m_perfMeasures = new PerfMeasure[FILE_LENGTHS.length];

        public synchronized PerfMeasure getPerfMeasure(long fileLength) {
            int index = getFileLengthIndex(fileLength);

            PerfMeasure perfMeasure = m_perfMeasures[index];
            if (perfMeasure == null) {
                perfMeasure = new PerfMeasure();
                m_perfMeasures[index] = perfMeasure;
            }

            return perfMeasure;
        }

        private int getFileLengthIndex(long fileLength) {
            for (int i = 0; i < FILE_LENGTHS.length; ++i) {
                // The first bound not smaller than the size wins: 250 goes to index 0 and 251 to
                // index 1.
                if (fileLength <= FILE_LENGTHS[i]) {
                    return i;
                }
            }

            // Sizes above 4000 fall into the last bucket.
            return FILE_LENGTHS.length - 1;
        }
    }

    class PerfMeasure {
        /**
         * Keyed by text size in KB and sorted, so report columns come out in ascending order.
         */
        private Map<Integer, SpeedMeasure> m_timeMeasures = new TreeMap<Integer, SpeedMeasure>();

        public synchronized void addMeasure(SpeedMeasure speedMeasure) {
            // A measure whose text size is already present is merged into the one stored first,
            // which averages them.
            SpeedMeasure m = m_timeMeasures.get(speedMeasure.getTextSize());
            if (m == null) {
                m_timeMeasures.put(speedMeasure.getTextSize(), speedMeasure);
            } else {
                m.merge(speedMeasure);
            }
        }

        public Set<Map.Entry<Integer, SpeedMeasure>> getSpeedMeasureEntries() {
            return m_timeMeasures.entrySet();
        }
    }
}
