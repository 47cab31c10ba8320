package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.MassClassifier;
import com.seldevia.cis.yvv.classification.MassClassifierFactory;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.internal.buffer.BufferProvider;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.extraction.WordExtractorImpl;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.language.LanguageDetector;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.matching.PhraseMatcher;
import com.seldevia.cis.yvv.internal.matching.WordMatcher;
import com.seldevia.cis.yvv.internal.pattern.PatternCompiler;
import com.seldevia.cis.yvv.internal.pattern.PatternMatcher;
import com.seldevia.cis.yvv.internal.pattern.PatternOccurrences;
import com.seldevia.cis.yvv.internal.taxo.impl.CommunityImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.InternalAtom;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.ModifiableTaxoSupportData;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PhraseAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoBuilderImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.internal.taxo.impl.WeightedAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.tef.copy.CopyTEFReader;
import com.seldevia.cis.yvv.internal.taxo.tef.copy.TEFWriter;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.taxo.PatternDetector;
import com.seldevia.cis.yvv.taxo.PatternDetectorFactory;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.util.NamedThreadFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import org.xml.sax.InputSource;

/**
 * Document mass classifier.
 * <p>
 *  This implementations handles category definition changes in batch mode: category expressions are recomputed
 *  only once, before the next use, after any number of category modifications.
 * </p>
 * <p>
 *  Extraction and classification of documents are multi-threaded.
 * </p>
 * <p>
 *  Document hits data (result of keyword search in doc) can optionally be stored in temp files instead of memory.
 * </p>
 */
public class MassClassifierImpl implements MassClassifier {
    /** Temporary file prefix for keyword search data. */
    private static final String TMP_HITS_FILE_PREFIX = "DocHits";
    /** Temporary file suffix for keyword search data. */
    private static final String TMP_HITS_FILE_SUFFIX = ".dat";
    /**
     * Max wait delay for extracting all docs, in seconds.
     */
    private static final long DOCS_EXTRACTION_TIMEOUT = 10L * 60L * 60L;
    /**
     * Max wait delay for classifying the selected docs, in seconds.
     */
    private static final long CLASSIFICATION_TIMEOUT = 10L * 60L * 60L * 1000L;
    /** Max capacity of doc hits cache. */
    private static final int MAX_DOC_HITS_CACHE_SIZE = 1000;

    /** Multi-threading pool size. */
    private final int m_threadPoolSize;
    /** Classification listener. */
    private final ClassificationListener m_classifListener;
    /** Taxonomy support data. */
    private final ModifiableTaxoSupportData m_taxoSupportData;
    /** TaxoBuilder (symbols factory for atom and category expressions). Used to read TEF. */
    private final TaxoBuilder m_taxoBuilder;
    /** Node factory (the TaxoBuilder expression factory). To avoid casting. */
    private final NodeFactoryImpl m_nodeFactory;
    /** Pattern detector. */
    private final PatternDetector m_patternDetector;
    /** Empty (false) expression. */
    private final Expression m_emptyExpression;
    /** TEF writer. */
    private final TEFWriter m_tefWriter;
    /** Document hits cache, null if not enabled. */
    private final DocHitsCache m_docHitsCache;
    /**
     * Associates document ids with classification tasks to run.
     */
    private Map<DocId, Callable<Object>> m_classifTasks;
    /** Working thread pool. Is created on demand, when data extraction or category assignments are required. */
    private ExecutorService m_threadPool;
    /** Boolean indicating category definition changed, that requires expression recomputing before next use. */
    private boolean m_categoryDefChanged;

    /**
     * Creates a mass classifier.
     *
     * @param tefFile initial taxonomy. Will never be modified.
     * @param referenceFactory external category reference factory. Can be {@code null}
     * @param docProviders documents to classify, will be extracted and language detected. Will not be modified.
     * @param docsLanguage documents and category language
     * @param allAtoms initial word element definitions. Will not be modified.
     * @param threadPoolSize classifier thread pool size
     * @param useTmpFiles indicates document hits are stored in temporary files, to save memory
     * @param classifListener classification event listener
     * @param properties config parameters
     * @throws ConfigurationException  invalid properties
     * @throws IOException IO error while reading TEF
     * @throws TEFException invalid TEF file
     * @throws TreeDefinitionException invalid TEF file
     * @throws InterruptedException extraction interruption
     * @throws LinguisticException invalid atoms
     * @throws MassClassifierFactory.TaxonomyLanguageException categories and documents languages are not the same
     */
    public MassClassifierImpl(File tefFile, CategoryReferenceFactory referenceFactory,
                              Collection<? extends DocProvider> docProviders, Language docsLanguage,
                              Collection<? extends AT> allAtoms, int threadPoolSize, boolean useTmpFiles,
                              ClassificationListener classifListener, CISProperties properties)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException, InterruptedException,
        LinguisticException, MassClassifierFactory.TaxonomyLanguageException {
        assert tefFile != null;
        // At least one document is required, and the pool size must be positive for
        // Executors.newFixedThreadPool.
        assert docProviders != null && !docProviders.isEmpty();
        assert allAtoms != null;
        assert threadPoolSize > 0;
        assert classifListener != null;
        assert properties != null;
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "MassClassifier.constructor (" + docProviders.size() + " docs)");
        }
        // check all required params
        ClassificationProperty.validate(properties);

        // simple members
        m_threadPoolSize = threadPoolSize;
        m_classifListener = classifListener;

        // create needed taxo objects (parse TEF and create atoms, according to properties)
        m_taxoSupportData = new ModifiableTaxoSupportData(properties);
        m_taxoBuilder = new TaxoBuilderImpl(m_taxoSupportData);
        // The cast holds only as long as TaxoBuilderImpl hands out a NodeFactoryImpl. Otherwise
        // construction fails with ClassCastException.
        m_nodeFactory = (NodeFactoryImpl) m_taxoBuilder.getExpressionFactory();
        m_patternDetector = PatternDetectorFactory.create(properties);
        // Built by a separate temporary builder. Only this one instance counts as "empty" for the
        // identity test in getCategoryDefinition.
        m_emptyExpression = createEmptyExpression(properties);
        // read TEF (the TEF writer is kept to write the updated TEF)
        m_tefWriter = readTef(tefFile, referenceFactory, properties);
        // check taxonomy and docs language
        checkTaxonomyLanguage(docsLanguage);
        // create initial doc hits cache, if useTmpFiles is set
        m_docHitsCache = useTmpFiles ? new DocHitsCache() : null;
        // create initial atoms
        createAtoms(allAtoms, docsLanguage);
        // extract and detect language in all docs (multi-threaded), and keep classif tasks, to handle multiple
        // classifications
        Collection<DocData> docDataSet = readDocs(docProviders, docsLanguage, useTmpFiles);
        m_classifTasks = createClassificationTasks(docDataSet);
        // flag all categories changed, so that expressions are computed before first use
        flagCategoryDefinitionChanged();
    }

    // implements MassClassifier.getRoot
    @Override
    public Root getRoot() {
        return m_taxoBuilder.getRoot();
    }

    // implements MassClassifier.getCategoryDefinition
    @Override
    public CategoryDefinition getCategoryDefinition(Category category) throws TreeDefinitionException {
        // Pending category changes are applied first, so the returned definition matches the
        // latest changes.
        propagateCategoryDefinitionChanges();
        Expression catExpr = category.getExpression(); // ExpressionImpl
        // Compared by identity with the shared empty expression, so a category cleared here or
        // left empty by the TEF reads as having no definition (null).
        if (catExpr == null || catExpr == m_emptyExpression) {
            return null;
        } else {
            // Any expression other than the empty one or a community is rejected with
            // IllegalArgumentException.
            if (!(catExpr instanceof CommunityImpl)) {
                // this classifier only supports Communities
                throw new IllegalArgumentException("Unsupported category expression (" + catExpr.getClass()
                                                   + "), only community expression is supported)");
            }
            CommunityImpl community = (CommunityImpl) catExpr;
            Collection<AT> atoms = new ArrayList<AT>(community.getWeightedAtomsNb());
            for (WeightedAtomImpl weightedAtom : community.getWeightedAtoms()) {
                atoms.add(new ATImpl(weightedAtom));
            }
            // Thresholds are copied from the community along with its weighted atoms.
            return new CategoryDefinitionImpl(atoms, community.getCandidateThreshold(), community.getOntargetThreshold());
        }
    }

    // implements MassClassifier.changeCategoryDefinition
    @Override
    public void changeCategoryDefinition(Category category, CategoryDefinition categoryDefinition)
        throws TreeDefinitionException, LinguisticException, IllegalArgumentException {
        // add each converted atom with its weight to a new community
        final Community community = m_nodeFactory.createCommunity();
        // Captures the final community, so each converted atom is added with its weight.
        AtomHandler atomHandler = new AtomHandler() {
            @Override
            public void handleAtom(Atom atom, int weight) {
                community.addAtom(atom, weight);
            }
        };
        // Atoms are only collected into the local community until this point. If one of them
        // throws, changeCategory is never reached and the category keeps its previous definition.
        handleAtoms(categoryDefinition.getAtoms(), category.getLanguage(), atomHandler);
        // update category
        m_taxoSupportData.changeCategory(
            category, community, categoryDefinition.getCandidateThreshold(), categoryDefinition.getOnTargetThreshold());
        // category expressions will be recomputed on next use
        flagCategoryDefinitionChanged();
    }

    // implements MassClassifier.clearCategoryDefinition
    @Override
    public void clearCategoryDefinition(Category category) {
        // A cleared category gets the shared false expression, with both thresholds set to 100.
        m_taxoSupportData.changeCategory(category, m_emptyExpression, 100, 100);
        flagCategoryDefinitionChanged();
    }

    // implements MassClassifier.classify
    @Override
    public void classify(Collection<? extends DocId> selectedDocIds) throws TreeDefinitionException,
        InterruptedException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Classifying " + selectedDocIds.size() + " docs");
        }
        // computing required category expressions, if changed since previous use
        propagateCategoryDefinitionChanges();
        // Selection runs before the cache reset and before any submission, so an unknown id throws
        // IllegalArgumentException with nothing run and the cache unchanged.
        Collection<Callable<Object>> selectedClassifTasks = selectClassifTasks(selectedDocIds);
        if (m_docHitsCache != null) {
            // if a doc hit cache is used, reset it to avoid memory overflow (otherwise it would grow until
            // to contain all docs)
            m_docHitsCache.resetCache(selectedDocIds);
        }
        // Created lazily on the first classify and reused by later calls until shutdown.
        if (m_threadPool == null) {
            m_threadPool = Executors.newFixedThreadPool(m_threadPoolSize, new NamedThreadFactory("docClassifier", true));
        }
        // Every task is done, failed or cancelled when invokeAll returns. A task still running at
        // the timeout is cancelled, and get on it then throws CancellationException. That
        // exception is not caught below, so it leaves classify and skips the remaining futures.
        List<Future<Object>> futures = m_threadPool.invokeAll(
            selectedClassifTasks, CLASSIFICATION_TIMEOUT, TimeUnit.SECONDS);
        for (Future<Object> future : futures) {
            try {
                // Does not block, since invokeAll has already waited. A failure in one document is
                // logged here and the loop goes on, so the other documents are still reported.
                future.get(); // wait for task termination (or get exception)
            } catch (ExecutionException e) {
                assert e.getCause() != null;
                Logger.logError(this, e.getCause());
            }
        }
    }

    // implements MassClassifier.writeTEF
    @Override
    public void writeTEF(OutputStream tefOutputStream) throws TreeDefinitionException, IOException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Writing TEF");
        }
        // computing required category expressions, if changed since previous use
        propagateCategoryDefinitionChanges();
        // ouput TEF to given stream w/ UTF-8 encoding
        Writer writer = new OutputStreamWriter(tefOutputStream, "utf-8");
        // Written after propagation, so the TEF reflects every category change made so far.
        m_tefWriter.writeTEF(writer);
        writer.flush(); // flush only: the given stream is left open
    }

    // implements MassClassifier.shutdown
    @Override
    public void shutdown() {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Shutting down");
        }
        if (m_threadPool != null) {
            // Does not wait for running tasks.
            m_threadPool.shutdown();
            // Nulling the field lets a later classify create a fresh pool.
            m_threadPool = null;
        }
    }

    // Protected methods
    // -----------------

    /**
     * Reads a TEF and parse atom elements to build atom element map.
     *
     * @param tefFile input TEF
     * @param referenceFactory external category reference factory. Can be {@code null}
     * @param properties config parameters
     * @return the TEF writer, used to write the TEF
     * @throws ConfigurationException factory failure
     * @throws IOException IO error reading TEF
     * @throws TEFException invalid TEF file
     * @throws TreeDefinitionException invalid TEF file
     */
    private TEFWriter readTef(File tefFile, CategoryReferenceFactory referenceFactory, CISProperties properties)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Reading TEF " + tefFile);
        }
        Reader reader = new InputStreamReader(new FileInputStream(tefFile), "utf-8");
        CopyTEFReader tefReader = new CopyTEFReader(m_taxoBuilder, properties);
        try {
            TEFParsingParameters tefParsingParameters = new TEFParsingParameters(null, referenceFactory)
                .setPatternDetector(m_patternDetector);
            tefReader.readTEF(new InputSource(reader), tefParsingParameters);
        } finally {
            // release resources
            reader.close();
            tefReader.close();
        }
        // set default expressions on categories without any expression (not set in TEF parsing)
        setEmptyExpressionCategories();
        m_taxoSupportData.endConstruction();
        // The writer is taken from the reader after it is closed. It keeps the copied TEF to be
        // written later by writeTEF.
        return tefReader.getTEFWriter();
    }

    /**
     * Check categories language in given taxonomical tree.
     * @param language expected language
     * @throws MassClassifierFactory.TaxonomyLanguageException invalid language
     */
    private void checkTaxonomyLanguage(Language language) throws MassClassifierFactory.TaxonomyLanguageException {
        for (Taxonomy taxonomy : getRoot().getTaxonomies()) {
            for (Category category : taxonomy.getCategories()) {
                checkCategoryLanguage(category, language);
            }
        }
    }

    /**
     * Check categories language in given category (and its sub category if any).
     * @param category category to check
     * @param language expected language
     * @throws MassClassifierFactory.TaxonomyLanguageException invalid language
     */
    private void checkCategoryLanguage(Category category, Language language)
        throws MassClassifierFactory.TaxonomyLanguageException {
        Language catLanguage = category.getLanguage();
        // A category with no language passes the check. Subcategories are checked recursively,
        // whatever their parent's language is.
        if (catLanguage != null && !catLanguage.equals(language)) {
            throw new MassClassifierFactory.TaxonomyLanguageException("Category " + category.getName()
                                                + " language is " + catLanguage
                                                + " whereas it should be " + language);
        }
        for (Category subCategory : category.getSubcategories()) {
            checkCategoryLanguage(subCategory, language);
        }
    }

    /**
     * Create atoms from given atom providers.
     *
     * @param atomProviders atom providers
     * @param atomLanguage atom language
     * @throws LinguisticException atom change failure
     */
    private void createAtoms(Collection<? extends AT> atomProviders, Language atomLanguage)
        throws LinguisticException {
        // Conversion alone declares the atoms, and the weights are not needed.
        AtomHandler atomHandler = new AtomHandler() {
            @Override
            public void handleAtom(Atom atom, int weight) {
                // nothing to do as atoms are instantiated in ATImpl.convertToAtom
            }
        };
        handleAtoms(atomProviders, atomLanguage, atomHandler);
        // After this, convertToAtom reports an UnsupportedOperationException from the node factory
        // as an undeclared atom and throws IllegalArgumentException.
        m_taxoSupportData.makeAtomsImmutable();
    }

    /**
     * Create atoms from given atom providers.
     *
     * @param atomProviders atom providers
     * @param atomLanguage atom language
     * @param atomHandler atom handler for each atom created
     * @throws LinguisticException atom change failure
     */
    private void handleAtoms(Collection<? extends AT> atomProviders, Language atomLanguage,
                             AtomHandler atomHandler)
        throws LinguisticException, IllegalArgumentException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Creating " + atomProviders.size() + " Atoms");
        }
        // Every element must be an ATImpl. Any other implementation throws ClassCastException
        // here.
        for (AT at : atomProviders) {
            // atom is created by the atom provider, with the node factory
            Atom atom = ((ATImpl) at).convertToAtom(atomLanguage, m_nodeFactory, m_patternDetector);
            atomHandler.handleAtom(atom, at.getWeight());
        }
    }

    /**
     * Create an empty (false) expression.
     * Also creates a temp taxo builder (to create the expression).
     *
     * @param properties parameters of temp taxo builder
     * @return an empty expression, never {@code null}
     * @throws ConfigurationException properties issue
     */
    private Expression createEmptyExpression(CISProperties properties) throws ConfigurationException {
        // The returned expression belongs to the temporary builder, not to m_taxoBuilder.
        return TaxoBuilderFactory.createTaxoBuilder(properties).getExpressionFactory().createBooleanConstantExpression(
            false);
    }

    /**
     * Sets category with empty expressions (i.e. without any atom) to default empty expression.
     */
    private void setEmptyExpressionCategories() {
        Root root = m_taxoBuilder.getRoot();
        for (Taxonomy taxonomy : root.getTaxonomies()) {
            for (Category category : taxonomy.getCategories()) {
                setEmptyExpressionCategories(category);
            }
        }
    }

    /**
     * Sets category with empty expression (i.e. without any atom) to default empty expression.
     *
     * @param category root category of folder tree with categories to check
     */
    private void setEmptyExpressionCategories(Category category) {
        // Only a null expression is replaced, and subcategories are visited in either case.
        if (category.getExpression() == null) {
            clearCategoryDefinition(category);
        }
        for (Category subCategory : category.getSubcategories()) {
            setEmptyExpressionCategories(subCategory);
        }
    }

    /**
     * Extracts text from given doc providers, with a temporary thread pool.
     * The compiled pattern matcher is shared by all extraction tasks.
     *
     * @param docProviders doc providers
     * @param docsLanguage documents language
     * @param useTmpFiles indicates document hits are stored in temporary files, to save memory
     * @return list of given doc providers plus text word count and keyword search hits
     * @throws InterruptedException extraction interruption
     * @throws ConfigurationException factory failure
     */
    private Collection<DocData> readDocs(Collection<? extends DocProvider> docProviders,
                                         Language docsLanguage, boolean useTmpFiles)
        throws InterruptedException, ConfigurationException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Extracting " + docProviders.size() + " docs");
        }
        // compile given patterns once, as this is shared by all threads
        PatternMatcher patternMatcher = compilePatterns();
        m_threadPool = Executors.newFixedThreadPool(m_threadPoolSize, new NamedThreadFactory("docReader", true));
        Collection<DocData> docDataSet = new ArrayList<DocData>(docProviders.size());
        // run asynchronously doc extraction tasks
        for (DocProvider docProvider : docProviders) {
            // Every provider gets a DocData and later a classification task, even if its
            // extraction fails, because failures are only logged in ExtractionTask.
            DocData data = new DocData(docProvider, docsLanguage, useTmpFiles, m_docHitsCache);
            docDataSet.add(data);
            m_threadPool.execute(new ExtractionTask(data, m_taxoSupportData, patternMatcher));
        }
        // wait for doc extraction termination
        m_threadPool.shutdown();
        if (!m_threadPool.awaitTermination(DOCS_EXTRACTION_TIMEOUT, TimeUnit.SECONDS)) {
            Logger.logWarn(MassClassifierImpl.class, "Document extraction did not complete within the time limit");
        }
        // Set back to null so that the first classify creates its own pool. This one is shut down.
        m_threadPool = null;
        return docDataSet;
    }

    /**
     * Compiles all defined patterns.
     * @return a pattern matcher that contains all given patterns
     * @throws ConfigurationException invalid pattern
     */
    private PatternMatcher compilePatterns() throws ConfigurationException {
        PatternCompiler patternCompiler = new PatternCompiler();
        for (PatternAtomImpl pat : m_taxoSupportData.getPatternMap().values()) {
            try {
                // The first invalid pattern stops compilation with ConfigurationException, and no
                // documents are read.
                patternCompiler.addPattern(pat);
            } catch (PatternSyntaxException e) {
                throw new ConfigurationException(
                    "Invalid pattern (name=" + pat.getName() + ", pattern=" + pat.getPattern() + ")");
            }
        }
        return patternCompiler.compile();
    }

    /**
     * Creates classification tasks for given docs data.
     *
     * @param docDataSet docs data
     * @return classification tasks, as callable objects
     */
    private Map<DocId, Callable<Object>> createClassificationTasks(Collection<DocData> docDataSet) {
        Map<DocId, Callable<Object>> classifTasks = new HashMap<DocId, Callable<Object>>();
        for (DocData docData : docDataSet) {
            // Keyed by doc id. With duplicate ids, the last DocData wins, and the earlier one is
            // extracted but never classified.
            classifTasks.put(
                docData.getDocProvider().getDocId(),
                new ClassificationTask(docData, m_taxoSupportData, m_classifListener));
        }
        return classifTasks;
    }

    /**
     * Selects classification tasks for documents to classify.
     *
     * @param selectedDocIds ids of documents to classify
     * @return classification tasks in the same order than ids
     */
    private Collection<Callable<Object>> selectClassifTasks(Collection<? extends DocId> selectedDocIds) {
        Collection<Callable<Object>> selectedClassifTasks = new ArrayList<Callable<Object>>(selectedDocIds.size());
        // Order follows selectedDocIds. A repeated id adds the same task twice, so that document
        // is classified and reported twice.
        for (DocId selectedDocId : selectedDocIds) {
            Callable<Object> classifTask = m_classifTasks.get(selectedDocId);
            if (classifTask == null) {
                // handle non-existent name
                throw new IllegalArgumentException("Unknown doc id [" + selectedDocId + "]");
            }
            selectedClassifTasks.add(classifTask);
        }
        return selectedClassifTasks;
    }

    /**
     * Indicates that category definition changed, so that category expressions are recomputed before next use.
     */
    private void flagCategoryDefinitionChanged() {
        m_categoryDefChanged = true;
    }

    /**
     * Recomputes expressions of categories which definition changed since previous call to this method.
     *
     * @throws TreeDefinitionException category definition change propagation failure
     * @see #flagCategoryDefinitionChanged
     */
    private void propagateCategoryDefinitionChanges() throws TreeDefinitionException {
        // Any number of changes since the previous use cost a single propagation.
        if (m_categoryDefChanged) {
            m_taxoSupportData.propagateCategoryChanges();
            m_categoryDefChanged = false;
        }
    }

    // Class defs
    // ----------

    /**
     * Definition of a category. Includes a list of weighted atoms.
     */
    static public class CategoryDefinitionImpl implements MassClassifier.CategoryDefinition {
        /** Weighted atoms. Never {@code null}. */
        private final Collection<AT> m_atoms;
        /** Candidate threshold. */
        private final int m_candidateThreshold;
        /** On target threshold. */
        private final int m_onTargetThreshold;

        /**
         * Creates a category definition.
         * @param atoms weighted atoms definition
         * @param candidateThreshold candidate threshold
         * @param onTargetThreshold on-target threshold
         */
        public CategoryDefinitionImpl(Collection<AT> atoms, int candidateThreshold, int onTargetThreshold) {
            // Kept by reference, not copied.
            assert atoms != null;
            m_atoms = atoms;
            m_candidateThreshold = candidateThreshold;
            m_onTargetThreshold = onTargetThreshold;
        }

        // implements CategoryDefinition.getAtoms
        @Override
        public Collection<AT> getAtoms() {
            return m_atoms;
        }

        // implements CategoryDefinition.getCandidateThreshold
        @Override
        public int getCandidateThreshold() {
            return m_candidateThreshold;
        }

        // implements CategoryDefinition.getOnTargetThreshold
        @Override
        public int getOnTargetThreshold() {
            return m_onTargetThreshold;
        }

        // toString
        // --------

        /**
         * <p>
         *   toString in a multi-line format: thresholds, then one atom per line.
         * </p>
         *
         * @see Object#toString
         */
        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("candidateThreshold=").append(m_candidateThreshold);
            sBuilder.append("\nonTargetThreshold=").append(m_onTargetThreshold);
            sBuilder.append("\natoms:");
            for (AT at : m_atoms) {
                sBuilder.append('\n').append(at);
            }
            return sBuilder.toString();
        }
    }

    /**
     * An atom definition containing the necessary data to create an internal atom.
     *
     * When constructed from a weighted atom, the weight of the weighted atom is set in this definition.
     */
    static public class ATImpl implements AT {
        private final Type m_type;
        private final String m_string;
        private final boolean m_order;
        private final int m_proximity;
        private final boolean m_stemming;
        private final int m_weight;

        /**
         * Keyword definition: order is false and proximity is 0.
         */
        public ATImpl(String keyword, int weight, boolean stemming) {
            m_type = Type.KEYWORD;
            m_string = keyword;
            m_order = false;
            m_proximity = 0;
            m_stemming = stemming;
            m_weight = weight;
        }

        public ATImpl(String phrase, int weight, boolean stemming, boolean order, int proximity) {
            m_type = Type.PHRASE;
            m_string = phrase;
            m_order = order;
            m_proximity = proximity;
            m_stemming = stemming;
            m_weight = weight;
        }

        /**
         * Pattern definition: stemming is always false, which also applies when it falls back to a
         * keyword atom.
         */
        public ATImpl(String patternName, int weight) {
            m_type = Type.PATTERN;
            m_string = patternName;
            m_order = false;
            m_proximity = 0;
            m_stemming = false;
            m_weight = weight;
        }

        /**
         * Constructs an ATImpl from a weighted atom.
         *
         * @param weightedAtom weightedAtom, never {@code null}
         */
        private ATImpl(WeightedAtomImpl weightedAtom) {
            InternalAtom internalAtom = weightedAtom.getAtom();
            if (internalAtom instanceof KeywordAtomImpl) {
                m_type = Type.KEYWORD;
                KeywordAtomImpl atomKeyword = (KeywordAtomImpl) internalAtom;
                m_string = atomKeyword.getKeyword();
                m_order = false;
                m_proximity = 0;
                m_stemming = atomKeyword.isStemmingEnabled();
            } else if (internalAtom instanceof PhraseAtomImpl) {
                m_type = AT.Type.PHRASE;
                PhraseAtomImpl atomPhrase = (PhraseAtomImpl) internalAtom;
                m_string = atomPhrase.getPhrase();
                m_order = atomPhrase.isOrdered();
                m_proximity = atomPhrase.getProximity();
                m_stemming = atomPhrase.isStemmingEnabled();
            } else {
                // With assertions disabled, any other atom type fails with ClassCastException on
                // the next cast.
                assert internalAtom instanceof PatternAtomImpl : "Unsupported Atom type (" + internalAtom.getClass()
                                                                 + ")";
                m_type = AT.Type.PATTERN;
                PatternAtomImpl atomPattern = (PatternAtomImpl) internalAtom;
                m_string = atomPattern.getName();
                m_order = false;
                m_proximity = 0;
                m_stemming = false;
            }
            m_weight = weightedAtom.getWeight();
        }

        // implements AT.getType;
        @Override
        public AT.Type getType() {
            return m_type;
        }

        // implements AT.getString;
        @Override
        public String getString() {
            return m_string;
        }

        // implements AT.getWeight;
        @Override
        public int getWeight() {
            return m_weight;
        }

        // implements AT.isStemmingEnabled
        @Override
        public boolean isStemmingEnabled() {
            return m_stemming;
        }

        // implements AT.isOrdered
        @Override
        public boolean isOrdered() {
            return m_order;
        }

        // implements AT.getProximity
        @Override
        public int getProximity() {
            return m_proximity;
        }

        // toString
        // --------

        /**
         * <p>
         *   toString in a single-line format.
         * </p>
         * <p>
         *   Example: <br/>
         *   KEYWORD 'Hello', stemming=true, weight=10 <br/>
         *   PHRASE 'Hello world', order=true, proximity=3, stemming=false, weight=20 <br/>
         * </p>
         *
         * @see Object#toString
         */
        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            // type + keyword
            sBuilder.append(m_type);
            sBuilder.append(" '").append(m_string).append("'");
            // order + proximity
            switch (m_type) {
                case PHRASE:
                    sBuilder.append(", order=").append(m_order);
                    sBuilder.append(", proximity=").append(m_proximity);
                    // no break here: both keyword and phrase have stemming
                case KEYWORD:
                    sBuilder.append(", stemming=").append(m_stemming);
                    break;
                case PATTERN:
                    // dont output useless information
                    break;
                default:
                    break;
            }
            sBuilder.append(", weight=").append(m_weight);
            return sBuilder.toString();
        }

        // Protected methods
        // -----------------

        /**
         * Converts this definition to an atom, created by the given node factory.
         *
         * @param language language
         * @param nodeFactory atom factory (for atom symbols)
         * @param patternDetector pattern detector
         * @return an atom
         * @throws LinguisticException invalid atom content
         */
        private Atom convertToAtom(Language language, NodeFactoryImpl nodeFactory, PatternDetector patternDetector)
            throws LinguisticException {
            try {
                switch (getType()) {
                    case KEYWORD:
                        return nodeFactory.createKeywordAtom(getString(), language, isStemmingEnabled());
                    case PHRASE:
                        return nodeFactory.createPhraseAtom(getString(), language, isOrdered(), getProximity(),
                                                            isStemmingEnabled());
                    case PATTERN:
                        String patternName = getString();
                        // An unknown pattern name falls back to a keyword atom made from the same
                        // string. Stemming is off for it, because pattern definitions always carry
                        // stemming=false.
                        if (!patternDetector.isPatternDefinition(patternName)) {
                            // if pattern is not defined, do as if it was a keyword atom
                            Logger.logWarn(MassClassifierImpl.class, patternName + " is not a pattern");
                            return nodeFactory.createKeywordAtom(getString(), language, isStemmingEnabled());
                        } else {
                            return nodeFactory.createPatternAtom(patternName, patternDetector.getPattern(patternName));
                        }
                    default:
                        // With assertions disabled, an unexpected type falls back to a keyword
                        // atom.
                        assert false : "Unsupported Atom type (" + getType() + ")";
                        return nodeFactory.createKeywordAtom(getString(), language, isStemmingEnabled());
                }
            } catch (UnsupportedOperationException e) {
                // the atom has not been declared: for each atom type, log the existing atom data structures,
                // so that the wrong element can be found
                switch (getType()) {
                    case KEYWORD:
                        Logger.logError(MassClassifierImpl.class, "Atom " + this
                                        + " has not been declared. Keyword Atoms map:\n"
                                        + nodeFactory.getTaxoSupportData_FOR_TEST_ONLY().getKeywordMap());
                        Logger.logError(MassClassifierImpl.class, "Atom " + this
                                        + " has not been declared. Keyword Atoms stem map:\n"
                                        + nodeFactory.getTaxoSupportData_FOR_TEST_ONLY().getKeywordStemMap());
                        break;
                    case PHRASE:
                        Logger.logError(MassClassifierImpl.class, "Atom " + this
                                        + " has not been declared. Phrase Atoms:\n"
                                        + nodeFactory.getTaxoSupportData_FOR_TEST_ONLY().getPhrases());
                        Logger.logError(MassClassifierImpl.class, "Atom " + this
                                        + " has not been declared. Phrase Atoms stem:\n"
                                        + nodeFactory.getTaxoSupportData_FOR_TEST_ONLY().getPhraseStems());
                        break;
                    case PATTERN:
                        Logger.logError(MassClassifierImpl.class, "Atom " + this
                                        + " has not been declared. Pattern Atoms map:\n"
                                        + nodeFactory.getTaxoSupportData_FOR_TEST_ONLY().getPatternMap());
                        break;
                    default:
                        break;
                }
                // throw error
                throw new IllegalArgumentException("Atom " + this + " has not been declared. "
                                                   + "Cannot create a new Atom.", e);
            }
        }
    }

    /**
     * Extracts text from a document. To be called by concurrent threads of an MT pool.
     * If an exception occurs, it is logged but the thread lives.
     */
    private static class ExtractionTask implements Runnable {
        /**
         * Extracted document text buffer. Thread local for efficiency.
         * Its capacity is taken from config param.
         */
        private final static ThreadLocal<CharBuffer> EXTRACTED_TEXT_BUFFER = ThreadLocalManager.createThreadLocal();
        /** Document data. */
        private final DocData m_docData;
        /** Taxonomy support data. */
        private final TaxoSupportData m_taxoSupportData;
        /** Shared regex matcher. */
        private final PatternMatcher m_patternMatcher;

        /**
         * Creates an extraction task.
         *
         * @param docData document data to classify
         * @param taxoSupportData taxonomy support data
         * @param patternMatcher compiled patterns
         */
        ExtractionTask(DocData docData, TaxoSupportData taxoSupportData, PatternMatcher patternMatcher) {
            m_docData = docData;
            m_taxoSupportData = taxoSupportData;
            m_patternMatcher = patternMatcher;
        }

        // implements Runnable.run
        @Override
        public void run() {
            if (Logger.isDebugEnabled(MassClassifierImpl.class)) {
                Logger.logDebug(MassClassifierImpl.class, "Extracting doc=" + m_docData.getDocInfo());
            }
            DocInfo docInfo = m_docData.getDocInfo();
            try {
                CISProperties properties = m_taxoSupportData.getProperties();
                // get reusable text buffer
                int extractedTextBufferCapacity = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(properties);
                // The buffer is kept per pool thread and reused for each document that thread
                // extracts. Its capacity is MAX_CONTENT_SIZE from the properties.
                CharBuffer textBuffer = BufferProvider.getThreadLocalBuffer(
                    extractedTextBufferCapacity, EXTRACTED_TEXT_BUFFER, new TextBufferFactory());
                // extract doc into this buffer
                extract(textBuffer);
                // do LD and check error here, as this can be seen as some
                // "kind of" extraction error
                LanguageDetector languageDetector = LinguisticFactory.getOrCreateLanguageDetector(properties);
                ProcessingStatus status = languageDetector.detectLanguage(docInfo, textBuffer).getStatus();
                // An error status ends this document's extraction: the word count stays 0 and no
                // hits are set.
                checkStatus(status);
                // match patterns in doc
                PatternOccurrences patternOccurrences = m_patternMatcher.match(textBuffer);
                // now extraction succeeded, match keywords and phrases, to fill docHits
                WordTokenizer wordTokenizer = LinguisticFactory.getOrCreateWordTokenizer(properties);
                // match keyword occurrences (in hit array, items correspond to atoms)
                WordMatcher wordMatcher = new WordMatcher(m_taxoSupportData.getKeywordMap(), true,
                                                          m_taxoSupportData.getKeywordStemMap(), wordTokenizer,
                                                          properties);
                // Sized to the atom index at extraction time, which covers all atoms declared
                // before readDocs.
                HitArray atomHits = new HitArray(m_taxoSupportData.getAtomIndexSize());
                status = wordMatcher.matchWords(docInfo, textBuffer, patternOccurrences, atomHits);
                checkStatus(status);
                // Set before the hits, so if storing the hits fails, the word count is already
                // recorded.
                m_docData.setTextWordCount(wordMatcher.getWordCount());
                if (Logger.isDebugEnabled(MassClassifierImpl.class)) {
                    Logger.logDebug(MassClassifierImpl.class, " for doc=" + docInfo
                                                              + ", word count=" + wordMatcher.getWordCount());
                }
                // match phrases
                new PhraseMatcher(m_taxoSupportData.getPhrases(), m_taxoSupportData.getPhraseStems())
                    .matchPhrases(atomHits);
                m_docData.setDocHits(atomHits);
            } catch (Throwable t) {
                // log problem and keep this thread live (here and not in extract, to catch LD too)
                Logger.logError(MassClassifierImpl.class, "Document: " + docInfo, t);
            }
        }

        // Private methods
        // ---------------

        /**
         * Checks error status.
         * @param status status
         * @throws Exception error
         */
        private static void checkStatus(ProcessingStatus status) throws Exception {
            if (status.getStatus().isError()) {
                // The status text becomes the message that is logged for the document.
                throw new Exception(status.toString());
            }
        }

        /**
         * Extracts document to given buffer.
         *
         * @param buffer destination buffer
         */
        private void extract(CharBuffer buffer) {
            try {
                // extract doc into given buffer
                WordExtractorImpl.extractText(m_docData.getDocProvider().getDocExtractor(), buffer, null);
            } catch (WordExtractor.ExtractionException e) {
                // in case of problem, flag doc as empty: don't discard it
                buffer.limit(0);
                Logger.logError(MassClassifierImpl.class, "Extraction error " + e.getMessage()
                                                          + ". Replaced by empty document: "
                                                          + m_docData.getDocInfo().getDocName());
                Logger.logDebug(MassClassifierImpl.class, "Cause exception", e);
            }
        }
    }

    /**
     * <p>
     *  Classifies a document. To be called by concurrent threads of an MT pool.
     * </p>
     * <p>
     *  If an exception occurs, it is raised by thread pool execution.
     * </p>
     */
    private static class ClassificationTask implements Callable<Object> {
        /** Document data. */
        private final DocData m_docData;
        /** Taxonomy support data. */
        private final TaxoSupportData m_taxoSupportData;
        /** Classification listener. */
        private final ClassificationListener m_classifListener;

        /**
         * Creates a classification task.
         *
         * @param docData document data to classify
         * @param taxoSupportData taxonomy support data
         * @param classifListener classification listener
         */
        ClassificationTask(DocData docData, TaxoSupportData taxoSupportData,
                           ClassificationListener classifListener) {
            m_docData = docData;
            m_taxoSupportData = taxoSupportData;
            m_classifListener = classifListener;
        }

        // implements Callable.call
        @Override
        public Object call() throws Exception {
            if (Logger.isDebugEnabled(MassClassifierImpl.class)) {
                Logger.logDebug(MassClassifierImpl.class, "Classifying doc=" + m_docData.getDocInfo());
            }
            // assign categories to document, according doc hits
            StandardCategoryAssigner categoryAssigner = new StandardCategoryAssigner(
                m_docData.getDocHits(), m_docData.getTextWordCount(), m_docData.getDocInfo().getLanguage(),
                m_taxoSupportData, m_taxoSupportData.getProperties());
            List<CategoryAssignment> catAssignments = categoryAssigner.computeCategoryAssignments();
            if (Logger.isDebugEnabled(MassClassifierImpl.class)) {
                Logger.logDebug(MassClassifierImpl.class, " for doc=" + m_docData.getDocInfo()
                                                          + ", assignments=" + catAssignments);
            }
            // notify assignments to client
            m_classifListener.receiveClassification(m_docData.getDocProvider().getDocId(), catAssignments);
            // No result is needed, because assignments go to the listener. Callable is used so
            // that invokeAll can collect the exceptions.
            return null;
        }
    }

    /**
     * Handler for new atoms created in handleAtoms.
     */
    private static interface AtomHandler {

        /**
         * Handles the atom.
         * @param atom atom to handle
         * @param weight weight associated to atom
         */
        void handleAtom(Atom atom, int weight);
    }

    /**
     * Amount of informations needed per document to handle classification more efficiently.
     */
    private static class DocData {
        /** Document handler. */
        private final DocProvider m_docProvider;
        /** Document information. */
        private final DocInfo m_docInfo;

        /** If true, doc hits are stored in a temp file. */
        private final boolean m_useTmpFiles;
        /** Cache of doc hit, if enabled. */
        private final DocHitsCache m_docHitsCache;
        /** Word count in doc text. */
        private int m_textWordCount;
        /** Temp file holding keyword search results. */
        private File m_docHitsFile;
        /** Keyword search results, if not stored in temp files. */
        private HitArray m_docHits;

        /**
         * Creates a document descriptor.
         *
         * @param docProvider document provider
         * @param docLanguage document language
         * @param useTmpFiles indicates if doc hits are stored in temp files
         * @param docHitsCache doc hits cache, not {@code null} if <code>useTmpFiles</code> set
         */
        private DocData(DocProvider docProvider, Language docLanguage, boolean useTmpFiles,
                        DocHitsCache docHitsCache) {
            // Temp-file mode cannot work without the shared cache.
            assert !useTmpFiles || docHitsCache != null;
            m_docProvider = docProvider;
            // The doc id string serves as both the id and the name of DocInfo.
            String docId = m_docProvider.getDocId().toString();
            m_docInfo = new DocInfo(docId, docId, docLanguage);
            m_useTmpFiles = useTmpFiles;
            m_docHitsCache = docHitsCache;
        }

        // Public and package methods
        // --------------------------

        /**
         * @return document provider
         */
        DocProvider getDocProvider() {
            return m_docProvider;
        }

        /**
         * @return doc info
         */
        DocInfo getDocInfo() {
            return m_docInfo;
        }

        /**
         * @param textWordCount the textWordCount to set
         */
        void setTextWordCount(int textWordCount) {
            m_textWordCount = textWordCount;
        }

        /**
         * @return textWordCount
         */
        int getTextWordCount() {
            return m_textWordCount;
        }

        /**
         * Sets doc hits, in a file or in a local reference according to <code>m_useTmpFiles</code>.
         *
         * @param docHits doc hits.
         * @throws IOException IO error writting to temp file
         */
        void setDocHits(HitArray docHits) throws IOException {
            if (m_useTmpFiles) {
                // One temp file per document, removed only when the JVM exits.
                m_docHitsFile = File.createTempFile(TMP_HITS_FILE_PREFIX, TMP_HITS_FILE_SUFFIX);
                m_docHitsFile.deleteOnExit();
                DataOutputStream out = new DataOutputStream(new FileOutputStream(m_docHitsFile));
                try {
                    docHits.write(out);
                } finally {
                    out.close();
                }
            } else {
                m_docHits = docHits;
            }
        }

        /**
         * Gets doc hits. If stored in a file, they are taken from the cache, or read from the file and put in the
         * cache.
         *
         * @return doc hits
         * @throws IOException IO error reading temp file
         */
        HitArray getDocHits() throws IOException {
            if (m_useTmpFiles) {
                // try retrieving from cache
                HitArray docHits = m_docHitsCache.getDocHits(m_docProvider.getDocId());
                if (docHits == null) {
                    // load from doc hits
                    DataInputStream in = new DataInputStream(new FileInputStream(m_docHitsFile));
                    try {
                        docHits = new HitArray(in);
                    } finally {
                        in.close();
                    }
                    // store in cache
                    m_docHitsCache.setDocHits(m_docProvider.getDocId(), docHits);
                }
                return docHits;
            } else {
                return m_docHits;
            }
        }
    }

    /**
     * Document hits, associated to ids, available in memory. This reduce file loading of <code>DocData.getDocHits</code>
     * (only optimization). All cache methods are synchronized.
     */
    private static class DocHitsCache {
        /** Keyword search results, cached (associated with doc id). */
        private Map<DocId, HitArray> m_docHits;

        /**
         * Creates doc hits cache.
         */
        DocHitsCache() {
            m_docHits = new HashMap<DocId, HitArray>();
        }

        /**
         * Resets doc hits cache: remove any pair (doc id, hits) which doc id is not in <code>docIds</code>. This
         * method avoids having the doc hit cache growing until containing all docs.
         *
         * @param docIds docs ids, in which just scanned hits are kept.
         */
        synchronized void resetCache(Collection<? extends DocId> docIds) {
            // Building a new map keeps only the entries of the selected ids and drops all others
            // in one step. Ids that were never cached add nothing.
            Map<DocId, HitArray> docHits = new HashMap<DocId, HitArray>();
            for (DocId docId : docIds) {
                HitArray docHit = m_docHits.get(docId);
                if (docHit != null) {
                    docHits.put(docId, docHit);
                }
            }
            m_docHits = docHits;
        }

        /**
         * Sets doc hits associated to given doc id, if cache maximum capacity not reached.
         *
         * @param docId doc id
         * @param docHits doc hits
         */
        synchronized void setDocHits(DocId docId, HitArray docHits) {
            // Entries beyond the capacity are simply not cached. Example: with 1500 selected
            // documents, 1000 are kept, and the other 500 are re-read from their temp files on
            // every classify.
            if (m_docHits.size() < MAX_DOC_HITS_CACHE_SIZE) {
                m_docHits.put(docId, docHits);
            }
        }

        /**
         * Returns doc hits associated to given doc id.
         * @param docId doc id
         * @return associated doc hits, null if not available in cache
         */
        synchronized HitArray getDocHits(DocId docId) {
            return m_docHits.get(docId);
        }
    }
}
