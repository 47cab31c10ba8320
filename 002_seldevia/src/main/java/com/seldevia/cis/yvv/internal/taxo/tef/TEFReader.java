package com.seldevia.cis.yvv.internal.taxo.tef;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.QualifierSetImpl;
import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFAttribute;
import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFConstants;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.taxo.PatternDetector;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.atom.PhraseAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Feeds a YVV Taxonomy with TEF expressions.
 */
public class TEFReader {

    /**
     * Possible types for nodes being processed by the XML parser.
     *
     */
    private static enum NodeType {

        /**
         * Current node is a Class.
         */
        CLASS,
        /**
         * Current node is a Taxonomy.
         */
        TAXONOMY,
        /**
         * Current node is a Category.
         */
        CATEGORY;
    }

    /**
     * The temporary TaxoBuilder used for this reader.
     */
    private final TaxoBuilder m_taxoBuilder;
    /**
     * Map of category class objects, with class name as key.
     */
    private final Map<String, TEFCategoryClass> m_categoryClassNameMap;
    /**
     * List of all categories created.
     */
    private final Collection<TEFCategory> m_allCategories;
    /**
     * Queue of nested categories definition, used to handle categories being
     * processed by inserting them as sub categories when they are closed.
     */
    private final Deque<TEFCategory> m_categoryQueue;
    /**
     * List of communities currently being processed.
     */
    private final List<Community> m_communities;
    /**
     * Queue of atoms with their weights, used to create positive communities
     * from leaf evidence nodes.
     */
    private final Deque<AtomWeight> m_atomWeightQueue;
    /**
     * The TaxonomyReference currently being processed.
     */
    private TaxonomyReference m_taxonomyReference;
    /**
     * The CategoryReferenceFactory currently being used.
     */
    private CategoryReferenceFactory m_categoryReferenceFactory;
    /**
     * The PatternDetector currently being processed.
     */
    private PatternDetector m_patternDetector;
    /**
     * Indicates whether TEF optional info is collected or not.
     */
    private boolean m_tefOptionalInfoCollected;
    /**
     * Type of current node being processed by XML parser. Used by the tag
     * handlers to determine how to handle node processing.
     */
    private NodeType m_currentNodeType;
    /**
     * CategoryClass currently being processed.
     */
    private TEFCategoryClass m_currentCategoryClass;
    /**
     * Taxonomy currently being processed.
     */
    private TEFTaxonomy m_taxonomy;
    /**
     * Current QualifierSet. In TEF is found under taxonomy or category
     * definition.
     */
    private QualifierSet m_qualifierSet;
    /**
     * Counts categories, keywords, phrases and patterns for one readTEF call. It is recreated at
     * the start of each call.
     */
    private TaxonomyStatistics m_taxonomyStatistics;
    /**
     * Categories by their TEF internal id, used to resolve category links.
     */
    private final Map<String, Category> m_categoryIdMap;
    /**
     * Categories by name and category class, used to resolve category
     * evidence references.
     */
    private final Map<String, Category> m_categoryNameMap;
    /**
     * Set of all categories which appear multiple times in TEF.
     */
    private final Set<String> m_categoryAppearingMultipleTimes;
    /**
     * Whether to check that a category ID reused in TEF refers to categories
     * with the same name or not.<br/> Can be set using
     * setCategoryIdCheckEnabled_FOR_TEST() <br/> Default value:
     * <code>false</code>.
     */
    private boolean m_categoryIdCheckEnabled;
    /**
     * Whether or not multiple TEF taxonomies are allowed.
     */
    private boolean m_multipleTaxonomiesAllowed;
    /**
     * Will hold the closed status of this reader. Once closed it's no more
     * possible to continue reading TEF and add categories to it.
     */
    private boolean m_closed;

    /**
     * Properties are only validated; the reader keeps no reference to them.
     */
    public TEFReader(final TaxoBuilder taxoBuilder, final CISProperties properties)
            throws ConfigurationException {
        m_taxoBuilder = taxoBuilder;

        LinguisticProperty.validate(properties);

        // Map of category classes
        m_categoryClassNameMap = new HashMap<>();

        m_allCategories = new ArrayList<>();

        m_categoryQueue = new LinkedList<>();

        // Initialize list of communities
        m_communities = new ArrayList<>();

        m_atomWeightQueue = new LinkedList<>();

        m_categoryIdMap = new HashMap<>();
        m_categoryNameMap = new HashMap<>();
        m_categoryAppearingMultipleTimes = new HashSet<>();

        m_categoryIdCheckEnabled = false;
    }

    /**
     * Main method to read TEF.
     *
     * @param tefSource Source of TEF expressions.
     * @param tefParsingParameters Taxonomy properties read from TEF expressions
     * @throws IOException
     * @throws com.seldevia.cis.yvv.taxo.TEFException
     */
    public void readTEF(final InputSource tefSource, final TEFParsingParameters tefParsingParameters)
            throws IOException, TEFException {
        // readTEF may be called several times before close(). m_allCategories and the id and name
        // maps persist across calls, so later documents can link to and reference categories from
        // earlier ones.
        if (m_closed) {
            throw new IllegalStateException(getClass().getSimpleName()
                    + " cannot read more TEF once closed");
        }

        m_taxonomyReference = tefParsingParameters.getTaxonomyReference();
        m_categoryReferenceFactory = tefParsingParameters.getCategoryReferenceFactory();
        m_patternDetector = tefParsingParameters.getPatternDetector();
        m_tefOptionalInfoCollected = tefParsingParameters.isTefOptionalInfoCollected();

        // These hold because the finally block below empties them after every call, including
        // failed ones.
        assert m_categoryClassNameMap.isEmpty();
        assert m_categoryQueue.isEmpty();
        assert m_communities.isEmpty();
        assert m_atomWeightQueue.isEmpty();

        // Per-document state is reset, so the multiple-taxonomy check applies within one document
        // only.
        m_currentNodeType = null;
        m_currentCategoryClass = null;
        m_taxonomy = null;
        m_qualifierSet = null;
        m_taxonomyStatistics = new TaxonomyStatistics();

        final TEFSaxParser tefParser = new TEFSaxParser(this, new TEFEntityResolver());

        try {
            tefParser.parseTEF(tefSource);
        } catch (ParserConfigurationException e) {
            throw new TEFException(e);
        } catch (SAXException e) {
            throw new TEFException(e);
        } finally {
            // Categories completed before a parse error stay in m_allCategories and still receive
            // expressions in close().
            m_categoryClassNameMap.clear();
            m_categoryQueue.clear();
            m_communities.clear();
            m_atomWeightQueue.clear();
        }

        // Statistics are logged only when parsing succeeded; an exception skips this.
        if (Logger.isInfoEnabled(this)) {
            Logger.logInfo(this, "Taxonomy statistics: " + m_taxonomyStatistics);
        }
    }

    /**
     * Indicates that taxonomy will now be built definitely.
     *
     * @throws TreeDefinitionException
     */
    public void close() throws TreeDefinitionException {
        // close() is idempotent. After it, readTEF throws IllegalStateException.
        if (m_closed) {
            return;
        }

        // The flag is set before the loop. A second call therefore returns at once, even if a
        // previous loop threw part way and left later categories without expressions.
        m_closed = true;

        // Set the expressions for all categories
        for (TEFCategory category : m_allCategories) {
            // Expressions are built only here, after every document has been read. Name references
            // and parent or children references need the complete tree.
            setCategoryExpression(category);
        }
    }

    /**
     * Called on 'tef' start tag.
     */
    protected void start_tef(final Attributes attributes) {
    }

    /**
     * Called on class tag start.
     *
     * @param attributes Attributes of class tag.
     */
    protected void start_class(final Attributes attributes) throws SAXException {
        m_currentNodeType = NodeType.CLASS;
        assert m_currentCategoryClass == null : "m_currentCategoryClass expected null";

        m_currentCategoryClass = new TEFCategoryClass(getValue(TEFAttribute.NAME, attributes));

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_class() className=" + m_currentCategoryClass.m_name);
        }
    }

    /**
     * Called on class tag end.
     */
    protected String end_class() {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_class() className=" + m_currentCategoryClass.m_name);
        }

        final String className = m_currentCategoryClass.m_name;
        // Classes become usable only once closed, and a repeated class name replaces the earlier
        // one. The map is cleared per readTEF call, so each document must declare its own classes.
        m_categoryClassNameMap.put(className, m_currentCategoryClass);
        m_currentCategoryClass = null;

        return className;
    }

    /**
     * Called on taxonomy tag start.
     *
     * @param attributes Attributes for taxonomy tag.
     * @throws SAXException
     */
    protected void start_taxonomy(final Attributes attributes) throws SAXException {
        // m_taxonomy still holds the previous taxonomy after its end tag, which is what makes a
        // second taxonomy in the same document detectable.
        if (null != m_taxonomy && !m_multipleTaxonomiesAllowed) {
            throw new org.xml.sax.SAXException(
                    "Invalid TEF, it must not contain multiple taxonomies");
        }

        m_currentNodeType = NodeType.TAXONOMY;

        final String taxName = getValue(TEFAttribute.NAME, attributes);
        final String taxCategoryClass = getValue(TEFAttribute.CLASSNAME, attributes);

        final String taxInternalId = getInternalId(attributes);

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_taxonomy() taxonomyName=" + taxName + ", className="
                    + taxCategoryClass + ", internalId=" + taxInternalId);
        }

        // The class must be declared earlier in the same document.
        final TEFCategoryClass categoryClass = m_categoryClassNameMap.get(taxCategoryClass);

        if (null == categoryClass) {
            throw new SAXException("Invalid class name '" + taxCategoryClass + "' for attribute '"
                    + TEFAttribute.CLASSNAME + "' in taxonomy '" + taxName + "'");
        }

        // The taxonomy reference has no parent reference.
        final CategoryReference tcref = m_categoryReferenceFactory.createCategoryReference(taxName,
                taxInternalId, categoryClass.m_targetAttribute, null);
        final Taxonomy tax = m_taxoBuilder.getTaxonomyFactory().createTaxonomy(taxName,
                m_taxonomyReference, tcref);

        m_taxonomy = new TEFTaxonomy(taxName, taxCategoryClass, tcref, tax);

        assert m_categoryQueue.isEmpty();
    }

    /**
     * Called on taxonomy tag end.
     *
     * @throws SAXException
     */
    protected Taxonomy end_taxonomy() throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_taxonomy() taxonomyName=" + m_taxonomy.m_name);
        }

        assert m_categoryQueue.isEmpty();

        final Taxonomy taxonomy = m_taxonomy.m_taxonomy;

        // Taxonomy-level links are resolved only at the end tag. They may name categories declared
        // after the link tag, but an unknown id throws.
        for (String catLinkId : m_taxonomy.m_categoryLinkIds) {
            final Category catLink = getCategoryById(catLinkId);
            taxonomy.addCategory(catLink);
        }

        m_taxoBuilder.addTaxonomy(taxonomy);

        return taxonomy;
    }

    /**
     * Called on category tag start.
     *
     * @param attributes Attributes for category tag.
     * @throws SAXException
     */
    protected void start_category(final Attributes attributes) throws SAXException {
        m_taxonomyStatistics.incCategoryCount();

        // The parent Category must exist before this child ends, because end_category adds the
        // child to categoryParent.m_category. A parent with no definition tag yet is created here,
        // with thresholds 0 and the taxonomy's language.
        if (!m_categoryQueue.isEmpty()) {
            // Create parent category before its first sub category
            setCategory(m_categoryQueue.getLast());
        }

        m_currentNodeType = NodeType.CATEGORY;

        final String catName = getValue(TEFAttribute.NAME, attributes);

        String categoryClassName = getOptionalValue(TEFAttribute.CLASSNAME, attributes);

        // A missing or blank class attribute falls back to the class of the enclosing taxonomy.
        if (null == categoryClassName) {
            // Tolerance on TEF without valid category class, assigning this category
            // to same class as parent taxonomy
            categoryClassName = m_taxonomy.m_className;
        }

        final String catInternalId = getInternalId(attributes);

        final TEFCategoryClass catClass = m_categoryClassNameMap.get(categoryClassName);

        if (null == catClass) {
            throw new SAXException("Invalid class name '" + categoryClassName
                    + "' for attribute '" + TEFAttribute.CLASSNAME + "' in taxonomy '"
                    + m_taxonomy.m_name + "' in category '" + catName + "'");
        }

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_category() categoryName=" + catName + ", internalId="
                    + catInternalId);
        }

        final TEFCategory category = new TEFCategory(catName, catClass, catInternalId);

        m_categoryQueue.addLast(category);
    }

    /**
     * Called on category tag end.
     *
     * @throws SAXException
     */
    protected Category end_category() throws SAXException {
        // m_categoryQueue works as a stack: the last element is always the innermost open
        // category.
        final TEFCategory category = m_categoryQueue.removeLast();

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_category() categoryName=" + category.m_name);
        }

        // Set current category
        setCategory(category);

        // Add now linked sub categories
        for (String catLinkId : category.m_categoryLinkIds) {
            // Links are resolved when the category closes. The target must already be registered,
            // either earlier in this document or in an earlier readTEF call. An unknown id throws.
            final Category catLink = getCategoryById(catLinkId);
            category.m_category.addSubCategory(catLink);
        }

        final Category cat = category.m_category;

        // An empty queue means this category is top level. It is attached both to the taxonomy and
        // to the taxonomy reference. Nested categories are attached to the parent's Category and
        // to the parent's reference.
        if (m_categoryQueue.isEmpty()) {
            // No parent category means top category
            m_taxonomy.m_taxonomy.addCategory(cat);

            m_taxonomy.m_taxonomyRef.addSubCategory(category.m_categoryRef);
        } else {
            // Category assigned to parent category
            final TEFCategory categoryParent = m_categoryQueue.getLast();
            categoryParent.m_category.addSubCategory(cat);

            // Category reference added to parent category
            categoryParent.m_categoryRef.addSubCategory(category.m_categoryRef);
        }

        // Categories are appended as they close, so children always precede their parents in
        // m_allCategories.
        m_allCategories.add(category);

        return cat;
    }

    /**
     * Called on category details tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void start_details(final Attributes attributes) throws SAXException {

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_details() currentNodeType=" + m_currentNodeType);
        }

        // Details carry data only for classes, as source and target attribute. The target
        // attribute feeds every category reference of that class.
        switch (m_currentNodeType) {
            case CLASS:
                m_currentCategoryClass.m_source = getOptionalValue(TEFAttribute.SOURCE, attributes);
                m_currentCategoryClass.m_targetAttribute = getOptionalValue(
                        TEFAttribute.TARGET_ATTRIBUTE, attributes);
                break;

            case TAXONOMY:
            case CATEGORY:
                // nothing to do
                break;

            default:
                assert false : "Unsupported node type (" + m_currentNodeType + ")";
                break;
        }
    }

    /**
     * Called on category details tag end.
     */
    protected void end_details() {
    }

    /**
     * Called on category description tag start.
     *
     * @param attributes
     */
    protected void start_description(final Attributes attributes) {
    }

    /**
     * Called on category description tag end.
     *
     * @param description
     */
    protected void end_description(final String description) {
        // Descriptions are dropped unless optional info collection is on, and class descriptions
        // are always ignored.
        if (m_tefOptionalInfoCollected) {
            switch (m_currentNodeType) {
                case CLASS:
                    break;

                case TAXONOMY:
                    m_taxonomy.m_taxonomy.setDescription(description);
                    break;

                case CATEGORY:
                    // A category description is applied only when setCategory creates the
                    // Category.
                    final TEFCategory category = m_categoryQueue.getLast();
                    category.m_description = description;
                    break;

                default:
                    assert false : "Unsupported node type (" + m_currentNodeType + ")";
                    break;
            }
        }
    }

    /**
     * Called on implied keyword defaults tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_impliedKeywordDefaults(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_impliedKeywordDefaults() className="
                    + m_currentCategoryClass.m_name);
        }

        // Confidence, stem and phrase order are mandatory and throw when missing or blank;
        // proximity is optional. All are kept as raw strings and parsed per category.
        m_currentCategoryClass.m_impliedKeywordDefaults_confidence = getValue(
                TEFAttribute.CONFIDENCE, attributes);
        m_currentCategoryClass.m_impliedKeywordDefaults_stem = getValue(TEFAttribute.STEM,
                attributes);
        m_currentCategoryClass.m_impliedKeywordDefaults_phraseOrderExact = getValue(
                TEFAttribute.PHRASE_ORDER_EXACT, attributes);
        m_currentCategoryClass.m_impliedKeywordDefaults_phraseProximity = getOptionalValue(
                TEFAttribute.PHRASE_PROXIMITY, attributes);
    }

    /**
     * Called on keyword defaults tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_keywordDefaults(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_keywordDefaults() className="
                    + m_currentCategoryClass.m_name);
        }

        m_currentCategoryClass.m_keywordDefaults_confidence = getValue(TEFAttribute.CONFIDENCE,
                attributes);
        m_currentCategoryClass.m_keywordDefaults_stem = getValue(TEFAttribute.STEM, attributes);
        m_currentCategoryClass.m_keywordDefaults_phraseOrderExact = getValue(
                TEFAttribute.PHRASE_ORDER_EXACT, attributes);
        m_currentCategoryClass.m_keywordDefaults_phraseProximity = getOptionalValue(
                TEFAttribute.PHRASE_PROXIMITY, attributes);
    }

    /**
     * Called on evidence propagation tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_evidencePropagation(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_evidencePropagation() className="
                    + m_currentCategoryClass.m_name);
        }

        m_currentCategoryClass.m_evidencePropagation_type = getValue(TEFAttribute.TYPE, attributes);
        m_currentCategoryClass.m_evidencePropagation_confidence = getValue(
                TEFAttribute.CONFIDENCE, attributes);
    }

    /**
     * Called on category evidence defaults tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_categoryEvidenceDefaults(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_categoryEvidenceDefaults() className="
                    + m_currentCategoryClass.m_name);
        }

        m_currentCategoryClass.m_categoryEvidenceDefaults_confidence = getValue(
                TEFAttribute.CONFIDENCE, attributes);
    }

    /**
     * Called on definition tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void start_definition(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_definition() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        // Taxonomy values are stored unparsed and inherited by categories that omit them. Example:
        // taxonomy on-target "80" gives categories 80. With no value at either level it is 75, and
        // candidate is 50. An invalid taxonomy value only fails when a category parses it.
        String onTargetThreshold = getOptionalValue(TEFAttribute.ON_TARGET_THRESHOLD, attributes);
        String candidateThreshold = getOptionalValue(TEFAttribute.CANDIDATE_THRESHOLD, attributes);
        final String language = getOptionalValue(TEFAttribute.KEYWORD_LANGUAGE, attributes);

        switch (m_currentNodeType) {
            case TAXONOMY:
                m_taxonomy.m_onTargetThreshold = onTargetThreshold;
                m_taxonomy.m_candidateThreshold = candidateThreshold;
                m_taxonomy.m_language = language;
                break;

            case CATEGORY:
                final TEFCategory category = m_categoryQueue.getLast();

                if (onTargetThreshold == null) {
                    onTargetThreshold = (m_taxonomy.m_onTargetThreshold == null ? "75"
                            : m_taxonomy.m_onTargetThreshold);
                }

                category.m_onTargetThreshold = parseConfidence(
                        TEFAttribute.ON_TARGET_THRESHOLD, onTargetThreshold);

                if (candidateThreshold == null) {
                    candidateThreshold = (m_taxonomy.m_candidateThreshold == null ? "50"
                            : m_taxonomy.m_candidateThreshold);
                }

                category.m_candidateThreshold = parseConfidence(
                        TEFAttribute.CANDIDATE_THRESHOLD, candidateThreshold);

                // A category language attribute overrides the taxonomy's.
                if (language == null) {
                    category.m_language = Language.parseLanguage(m_taxonomy.m_language);
                } else {
                    category.m_language = Language.parseLanguage(language);
                }

                break;

            default:
                assert false : "Unsupported node type (" + m_currentNodeType + ")";
                break;
        }
    }

    /**
     * Called on definition tag end.
     *
     * @throws SAXException
     */
    protected void end_definition() throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_definition() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        if (m_currentNodeType == NodeType.CATEGORY) {
            // Create current category if not created yet
            setCategory(m_categoryQueue.getLast());
        }

        // An empty qualifier set is not attached to anything.
        if (m_qualifierSet != null && !m_qualifierSet.getQualifiers().isEmpty()) {
            // Set left over QualifierSet in local reference
            if (m_currentNodeType == NodeType.TAXONOMY) {
                m_taxonomy.m_taxonomyRef.setQualifierSet(m_qualifierSet);
            } else {
                assert m_categoryQueue.getLast() != null : "m_categoryQueue.getLast()";
                assert m_categoryQueue.getLast().m_categoryRef != null : "m_categoryQueue.getLast().m_categoryRef";
                m_categoryQueue.getLast().m_categoryRef.setQualifierSet(m_qualifierSet);
            }
        }

        // The set is always cleared so the next qualifiers tag can start a new one.
        m_qualifierSet = null;
    }

    /**
     * Called on category evidence tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void start_evidence(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_evidence() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        assert m_communities.isEmpty();

        // Evidence outside a category is ignored here and by every evidence sub tag.
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        final TEFCategory category = m_categoryQueue.getLast();

        // The implied keyword confidence comes from the tag's implied keyword attribute or the
        // class default. It is null when isConfidenceEnabled rejects the value, which disables the
        // implied keyword.
        category.m_impliedKeyword_confidence = parseOptionalConfidence(
                TEFAttribute.IMPLIED_KEYWORD, attributes,
                category.m_catClass.m_impliedKeywordDefaults_confidence);
        category.m_impliedKeyword_phraseOrderExact = category.m_catClass.m_impliedKeywordDefaults_phraseOrderExact;
        category.m_impliedKeyword_phraseProximity = category.m_catClass.m_impliedKeywordDefaults_phraseProximity;
        category.m_impliedKeyword_stem = category.m_catClass.m_impliedKeywordDefaults_stem;

        // Each evidence tag restarts the propagation list with a single default entry taken from
        // the class.
        final EvidencePropagation propagation = new EvidencePropagation();
        propagation.m_confidence = parseOptionalConfidence(TEFAttribute.EVIDENCE_PROPAGATION,
                attributes, category.m_catClass.m_evidencePropagation_confidence);
        propagation.m_type = category.m_catClass.m_evidencePropagation_type;

        // Default evidence propagation type and confidence from category class
        category.m_evidencePropagations = new ArrayList<>();
        category.m_evidencePropagations.add(propagation);
    }

    /**
     * Called on category evidence tag end.
     *
     * @throws SAXException
     */
    protected void end_evidence() throws SAXException {
        final int communityCount = m_communities.size();

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_evidence() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name)
                    + ", community count=" + communityCount);
        }
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        // An evidence tag without usable evidence sets leaves the category's expression unchanged.
        if (communityCount == 0) {
            // No 'or' expression can be built with 0 operands
            return;
        }

        // Finalize expression for current category by merging all communities
        // together with 'or' operators
        Expression expression = m_communities.get(0);

        // Communities are ORed left to right. Three communities c0, c1, c2 give or(or(c0, c1),
        // c2).
        for (int i = 1; i < communityCount; i++) {
            final Expression exp = m_communities.get(i);
            expression = m_taxoBuilder.getExpressionFactory().createOrExpression(expression, exp);
        }

        m_categoryQueue.getLast().m_expression = expression;
        m_communities.clear();
    }

    /**
     * Called on evidence set tag start.
     *
     * @param attributes
     */
    protected void start_evidenceSet(final Attributes attributes) {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_evidenceSet() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        assert m_atomWeightQueue.isEmpty();
    }

    /**
     * Called on evidence set tag end.
     *
     * @throws SAXException
     */
    protected void end_evidenceSet() throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "end_evidenceSet() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name)
                    + ", weighted Atom count=" + m_atomWeightQueue.size());
        }
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        final TEFCategory category = m_categoryQueue.getLast();

        // The category name is added as an implied keyword only to the first evidence set, since
        // m_communities is still empty there. It is skipped when its confidence is disabled, or
        // when the set already holds an atom with the same text, ignoring case. An otherwise empty
        // first set still yields a community holding just this atom.
        if (category.m_impliedKeyword_confidence != null
                && // Check if an Atom with category's name as text is already in queue
                !isAtomInQueue(category.m_name) &&
                m_communities.isEmpty()) {
            // Add the implied keyword (category name) to the first evidence set
            final Atom be = createAtomKeywordOrPhrase(category.m_name,
                    category.m_impliedKeyword_phraseOrderExact,
                    category.m_impliedKeyword_phraseProximity,
                    category.m_impliedKeyword_stem, category);

            if (be != null) {
                final AtomWeight bew = new AtomWeight(be, category.m_impliedKeyword_confidence,
                        category.m_name);

                // The implied keyword is put first, ahead of the atoms explicitly listed.
                m_atomWeightQueue.addFirst(bew);
            }
        }

        if (m_atomWeightQueue.isEmpty()) {
            // No atoms, no community
            return;
        }

        // Create new community and fill it with atoms and their weights
        final Community community = m_taxoBuilder.getExpressionFactory().createCommunity();

        // Each evidence set becomes exactly one Community, and the queue is emptied for the next
        // set.
        for (AtomWeight bew : m_atomWeightQueue) {
            community.addAtom(bew.m_be, bew.m_weight);
        }

        // One community per evidence set
        m_communities.add(community);

        m_atomWeightQueue.clear();
    }

    /**
     * Called on keyword tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_keyword(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_keyword() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        final TEFCategory category = m_categoryQueue.getLast();

        final String keyword = getValue(TEFAttribute.NAME, attributes);

        // The special name "@implied", in any case, adds no atom. It only overrides the implied
        // keyword settings used at the end of the evidence set.
        if (keyword.equalsIgnoreCase("@implied")) {
            addImpliedKeyword(attributes, category);
            return;
        }

        Atom atom;

        // A name the pattern detector recognises becomes a pattern atom, and order, proximity and
        // stem attributes are ignored for it.
        if (m_patternDetector != null && m_patternDetector.isPatternDefinition(keyword)) {
            // The keyword is actually a pattern
            atom = createAtomPatternWithDetector(keyword);
        } else {
            // Keyword or phrase
            String order = getOptionalValue(TEFAttribute.PHRASE_ORDER_EXACT, attributes);

            // Each phrase setting comes from the tag, or else from the class keyword defaults.
            // Missing in both gives order false, proximity 1 and stemming false.
            if (order == null) {
                order = category.m_catClass.m_keywordDefaults_phraseOrderExact;
            }

            String proximity = getOptionalValue(TEFAttribute.PHRASE_PROXIMITY, attributes);

            if (proximity == null) {
                proximity = category.m_catClass.m_keywordDefaults_phraseProximity;
            }

            String stemmingEnabled = getOptionalValue(TEFAttribute.STEM, attributes);

            if (stemmingEnabled == null) {
                stemmingEnabled = category.m_catClass.m_keywordDefaults_stem;
            }

            atom = createAtomKeywordOrPhrase(keyword, order, proximity, stemmingEnabled, category);

            // An invalid keyword is dropped before its confidence is read, so a bad confidence on
            // it does not fail the parse.
            if (atom == null) {
                // Invalid keyword, skipped
                return;
            }
        }

        String confidence = getOptionalValue(TEFAttribute.CONFIDENCE, attributes);

        if (confidence == null) {
            confidence = category.m_catClass.m_keywordDefaults_confidence;
        }

        final int confidenceValue = parseConfidence(TEFAttribute.CONFIDENCE, confidence);

        m_atomWeightQueue.add(new AtomWeight(atom, confidenceValue, keyword));
    }

    /**
     * Called on pattern tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_pattern(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_pattern() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        final TEFCategory category = m_categoryQueue.getLast();

        // Optional <pattern> name
        final String name = getOptionalValue(TEFAttribute.NAME, attributes);
        // Mandatory <pattern> regex
        final String regex = getValue(TEFAttribute.REGEX, attributes);
        // Build YVV Atom
        final Atom be = createPattern(name, regex);

        String confidence = getOptionalValue(TEFAttribute.CONFIDENCE, attributes);

        // Patterns use the class keyword default confidence when the tag has none.
        if (confidence == null) {
            confidence = category.m_catClass.m_keywordDefaults_confidence;
        }

        final int confidenceValue = parseConfidence(TEFAttribute.CONFIDENCE, confidence);

        // Add AtomWeight with Atom YVV and its weight into queue
        m_atomWeightQueue.add(new AtomWeight(be, confidenceValue, name));
    }

    /**
     * Called on category evidence tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_categoryEvidence(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_categoryEvidence() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }
        if (m_currentNodeType != NodeType.CATEGORY) {
            return;
        }

        final TEFCategory category = m_categoryQueue.getLast();
        final EvidencePropagation propagation = new EvidencePropagation();

        propagation.m_type = getValue(TEFAttribute.NAME, attributes);
        propagation.m_className = getOptionalValue(TEFAttribute.CLASSNAME, attributes);

        // Without a confidence attribute the propagation takes the class category evidence
        // default confidence; with neither, it keeps a null confidence and is ignored at close.
        final String defaultConfidence = category.m_catClass.m_categoryEvidenceDefaults_confidence;
        if (getOptionalValue(TEFAttribute.CONFIDENCE, attributes) != null || defaultConfidence != null) {
            propagation.m_confidence = parseOptionalConfidence(TEFAttribute.CONFIDENCE, attributes,
                    defaultConfidence);
        }

        // Remove, if exists, default evidence propagation for this category evidence
        // type, defined at class level or previous category evidence of same type
        // defined at category level
        for (Iterator<EvidencePropagation> iterator = category.m_evidencePropagations.iterator(); iterator.hasNext();) {
            final EvidencePropagation evidencePropagation = iterator.next();

            // Entries are matched by type alone, case-sensitively; the class name is not compared.
            // The last category evidence of a type therefore wins over both the class default and
            // earlier tags.
            if (propagation.m_type.equals(evidencePropagation.m_type)) {
                iterator.remove();
            }
        }

        category.m_evidencePropagations.add(propagation);
    }

    /**
     * Called on category link tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_categoryLink(final Attributes attributes) throws SAXException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "handle_categoryLink() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        // Only the id is recorded here. It is resolved at the end of the enclosing taxonomy or
        // category.
        final String catLinkId = getInternalId(attributes);

        final List<String> catLinkIds = ((m_currentNodeType == NodeType.TAXONOMY) ? m_taxonomy.m_categoryLinkIds
                : m_categoryQueue.getLast().m_categoryLinkIds);

        catLinkIds.add(catLinkId);
    }

    /**
     * Called on qualifiers tag start.
     *
     * @param attributes
     */
    protected void start_qualifiers(final Attributes attributes) {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_qualifier() "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        // Qualifier sets must not nest or overlap; end_definition clears the previous one.
        assert m_qualifierSet == null : "Qualifier list not null!";

        // start a new qualifier set
        m_qualifierSet = new QualifierSetImpl();
    }

    /**
     * Called on qualifier tag start.
     *
     * @param attributes
     * @throws SAXException
     */
    protected void handle_qualifier(final Attributes attributes) throws SAXException {
        final String tag = getValue(TEFAttribute.TAG, attributes);
        final String operation = getValue(TEFAttribute.OPERATION, attributes);
        final String value = getOptionalValue(TEFAttribute.VALUE, attributes);

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "start_qualifier() tag=" + tag + ", operation=" + operation
                    + ", value=" + value + ", "
                    + (m_currentNodeType == NodeType.TAXONOMY ? "taxonomyName="
                    + m_taxonomy.m_name : "categoryName=" + m_categoryQueue.getLast().m_name));
        }

        try {
            // This tag name, in any case, sets the evaluation policy instead of adding a
            // qualifier. Its operation attribute is still required.
            if ("qualifiers_evaluation_policy".equalsIgnoreCase(tag)) {
                m_qualifierSet.setEvaluationPolicy(QualifierSet.EvaluationPolicy
                        .parseEvaluationPolicy(value));
            } else {
                m_qualifierSet.add(new QualifierImpl(tag, operation, value));
            }
        } catch (TreeDefinitionException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Called on undefined tag start.
     *
     * @param tagName
     * @param attributes
     */
    protected void start_undefined(final String tagName, final Attributes attributes) {
    }

    /**
     * Called on undefined tag end.
     *
     * @param tagName
     * @param characterValue
     */
    protected void end_undefined(final String tagName, final String characterValue) {
    }

    /**
     * Creates the category and its reference for the given TEF category, if
     * not created yet, and registers it by id and by name.
     *
     * @throws SAXException
     */
    private void setCategory(final TEFCategory category) throws SAXException {
        assert m_currentNodeType == NodeType.CATEGORY;
        assert m_taxonomy != null : "Current taxonomy is null when processing category";

        // setCategory is called from start_category, end_definition and end_category, so this
        // guard makes repeated calls harmless. Values set on the TEFCategory after this point no
        // longer reach the Category.
        if (category.m_category != null) {
            // Category already created, get out
            return;
        }

        if (category.m_language == null) {
            category.m_language = Language.parseLanguage(m_taxonomy.m_language);
        }

        // The reference is always created under the taxonomy reference. Nesting between category
        // references is added later, in end_category.
        category.m_categoryRef = m_categoryReferenceFactory.createCategoryReference(
                category.m_name, category.m_internalId, category.m_catClass.m_targetAttribute,
                m_taxonomy.m_taxonomyRef);

        category.m_category = m_taxoBuilder.getCategoryFactory().createCategory(category.m_name,
                category.m_candidateThreshold, category.m_onTargetThreshold, category.m_language,
                category.m_categoryRef);

        setCategoryForId(category.m_internalId, category.m_category);
        setCategoryForName(category, category.m_category);

        // A description is applied only here. It must come before the definition tag and before
        // any sub category, or it is not copied.
        category.m_category.setDescription(category.m_description);

    }

    /**
     * Every element without an id attribute gets "0", so such elements share one key in
     * m_categoryIdMap.
     */
    private String getInternalId(final Attributes attributes) {
        final String internalId = getOptionalValue(TEFAttribute.INTERNALID, attributes);

        // Default value of internal ID is '0'
        return (internalId == null ? "0" : internalId);
    }

    /**
     * Update current implied keyword settings of a TEF category.
     *
     * Parameters in TEF are PHRASE_PROXIMITY optional, CONFIDENCE optional,
     * PHRASE_ORDER_EXACT optional and STEM optional. Current settings are kept
     * if this optional parameters are missing.
     *
     * @param attributes XML attributes for implied keyword tag.
     * @param category Current TEF category.
     * @throws SAXException
     */
    private void addImpliedKeyword(final Attributes attributes, final TEFCategory category) throws SAXException {
        final String confidence = getOptionalValue(TEFAttribute.CONFIDENCE, attributes);

        if (confidence != null) {
            category.m_impliedKeyword_confidence = parseConfidence(TEFAttribute.CONFIDENCE,
                    confidence);
        }

        final String order = getOptionalValue(TEFAttribute.PHRASE_ORDER_EXACT, attributes);

        if (order != null) {
            category.m_impliedKeyword_phraseOrderExact = order;
        }

        final String proximity = getOptionalValue(TEFAttribute.PHRASE_PROXIMITY, attributes);

        if (proximity != null) {
            category.m_impliedKeyword_phraseProximity = proximity;
        }

        final String stemmingEnabled = getOptionalValue(TEFAttribute.STEM, attributes);

        if (stemmingEnabled != null) {
            category.m_impliedKeyword_stem = stemmingEnabled;
        }
    }

    private Atom createAtomKeywordOrPhrase(final String keywordOrPhrase, final String order,
            final String proximity, final String stemmingEnabled, final TEFCategory category)
            throws SAXException {

        // Boolean.parseBoolean yields true only for "true" in any case. Every other value,
        // including null, means false.
        boolean orderValue = Boolean.parseBoolean(order);

        // With no proximity given the value is 1. A non-numeric value fails the parse instead of
        // skipping the keyword.
        int proximityValue = 1;

        if (proximity != null) {
            try {
                proximityValue = Integer.parseInt(proximity);
            } catch (NumberFormatException e) {
                throw new SAXException(e);
            }
        }

        boolean stemmingEnabledValue = Boolean.parseBoolean(stemmingEnabled);

        try {
            final Atom atom = m_taxoBuilder.getAtomFactory().createPhraseAtom(keywordOrPhrase,
                    category.m_language, orderValue, proximityValue, stemmingEnabledValue);

            // Statistics count the result as a phrase or a keyword according to the atom type the
            // factory returns.
            if (atom instanceof PhraseAtom) {
                m_taxonomyStatistics.incPhraseCount();
            } else {
                m_taxonomyStatistics.incKeywordCount();
            }

            return atom;

        } catch (IllegalArgumentException e) {
            // Empty or not well formed phrase?
            if (Logger.isWarnEnabled(this)) {
                Logger.logWarn(this, "Invalid phrase or keyword skipped (" + keywordOrPhrase + ")");
            }
        } catch (LinguisticException e) {
            // Linguistic failures are logged, and the keyword is skipped rather than failing the
            // parse.
            Logger.logError(this, e);
        }

        return null;
    }

    /**
     * Method to create a YVV pattern using the pattern detector to look up the
     * regex by pattern name.
     *
     * @param name Name of pattern.
     * @return YVV Atom object pattern.
     */
    private Atom createAtomPatternWithDetector(final String name) {
        final String regex = m_patternDetector.getPattern(name);

        return createPattern(name, regex);
    }

    /**
     * Create Atom pattern from YVV AtomFactory.
     *
     * @param name Name of pattern if any.
     * @param regex Pattern regex to build an AtomPattern.
     * @return YVV Atom pattern.
     */
    private Atom createPattern(final String name, final String regex) {
        // The regex may not be null. For detector patterns this relies on getPattern answering for
        // every name isPatternDefinition accepts.
        assert regex != null;

        m_taxonomyStatistics.incPatternCount();

        return m_taxoBuilder.getAtomFactory().createPatternAtom(name, regex);
    }

    /**
     * Check for existence of an Atom with identical string in the atom weight
     * queue.
     *
     * @param atomString The string used to test existence.
     * @return True if an atom with same string was already added in current
     * evidence set, false otherwise.
     */
    private boolean isAtomInQueue(final String atomString) {
        // The comparison ignores case. Unnamed patterns have a null string and never match.
        for (AtomWeight bew : m_atomWeightQueue) {
            if (atomString.equalsIgnoreCase(bew.m_string)) {
                return true;
            }
        }

        return false;
    }

    private String getValue(final TEFAttribute attribute, final Attributes attributes)
            throws SAXException {
        final String value = attributes.getValue(attribute.getName());

        // Blank counts as missing. A non-blank value is returned untrimmed.
        if ((value == null) || (value.trim().length() == 0)) {
            throw new SAXException(buildErrorMessage("Invalid empty attribute '" + attribute + "'"));
        }

        return value;
    }

    private String getOptionalValue(final TEFAttribute attribute, final Attributes attributes) {
        String value = attributes.getValue(attribute.getName());

        // A blank optional value is treated as absent, so defaults apply to it as well.
        if ((value != null) && (value.trim().length() == 0)) {
            value = null;
        }

        return value;
    }

    private int parseConfidence(final TEFAttribute confidenceAttribute, final String confidenceValue)
            throws SAXException {
        try {
            return TEFConstants.parseConfidence(confidenceValue);
        } catch (IllegalArgumentException e) {
            // The message names the attribute and the current context. The original exception is
            // not chained.
            throw new SAXException(buildErrorMessage("Invalid confidence '" + confidenceValue
                    + "' for attribute '" + confidenceAttribute + "'"));
        }
    }

    private Integer parseOptionalConfidence(final TEFAttribute attribute,
            final Attributes attributes, final String defaultConfidenceValue)
            throws SAXException {
        String confidenceValue = getOptionalValue(attribute, attributes);

        if (confidenceValue == null) {
            confidenceValue = defaultConfidenceValue;
        }

        Integer optionalConfidence = null;

        // Returning null here turns the feature off for the caller.
        if (TEFConstants.isConfidenceEnabled(confidenceValue)) {
            optionalConfidence = parseConfidence(attribute, confidenceValue);
        }

        return optionalConfidence;
    }

    private String buildErrorMessage(final String errorMsg) {
        final StringBuilder errorMsgBuilder = new StringBuilder(errorMsg);

        // Context is the open class if there is one. Otherwise it is the last taxonomy and the
        // innermost open category. The taxonomy is still named after its end tag.
        if (m_currentCategoryClass != null) {
            errorMsgBuilder.append(" in category class '").append(m_currentCategoryClass.m_name)
                    .append("'");
        } else {
            if (m_taxonomy != null) {
                errorMsgBuilder.append(" in taxonomy '").append(m_taxonomy.m_name).append("'");

                if (!m_categoryQueue.isEmpty()) {
                    final TEFCategory category = m_categoryQueue.getLast();
                    errorMsgBuilder.append(" in category '").append(category.m_name).append("'");
                }

            }
        }

        return errorMsgBuilder.toString();
    }

    public void setCategoryIdCheckEnabled_FOR_TEST(final boolean categoryIdCheckEnabled) {
        m_categoryIdCheckEnabled = categoryIdCheckEnabled;
    }

    public void setMultipleTaxonomiesAllowed_FOR_TEST(final boolean multipleTaxonomiesAllowed) {
        m_multipleTaxonomiesAllowed = multipleTaxonomiesAllowed;
    }

    private void setCategoryForId(final String categoryId, final Category category)
            throws SAXException {

        // The new category is stored before the check runs. It replaces the earlier one even when
        // the check then throws. With the check off, a reused id silently points to the category
        // registered last. Every element without an id attribute shares the id "0".
        final Category sameIdCategory = m_categoryIdMap.put(categoryId, category);

        if (sameIdCategory != null && m_categoryIdCheckEnabled) {

            // Let's see if the previous id was reused in a different category
            final String catName1 = category.getName();
            final String catName2 = sameIdCategory.getName();

            // Names are compared case-sensitively. Reuse of an id under the same name is allowed
            // even when the check is on.
            if (!catName1.equals(catName2)) {
                throw new SAXException(buildErrorMessage("Found 2 different categories with same id ("
                        + categoryId + "): '" + catName1 + "' and '" + catName2 + "'"));
            }
        }
    }

    private Category getCategoryById(final String categoryId) throws SAXException {
        final Category category = m_categoryIdMap.get(categoryId);

        if (category == null) {
            throw new SAXException(buildErrorMessage("Unknown category link id '" + categoryId
                    + "'"));
        }

        return category;
    }

    private void setCategoryForName(final TEFCategory tefCategory, final Category category)
            throws SAXException {
        final String catcatclassKey = buildCategoryNameKey(tefCategory.m_name,
                tefCategory.m_catClass.m_name);

        final Category sameNameCategory = m_categoryNameMap.put(catcatclassKey, category);

        // The key is only marked as duplicated; the map keeps the later category. Example: two
        // categories "Sports" in class "Topics" make any propagation naming "Sports" in "Topics"
        // fail at close.
        if (sameNameCategory != null && category != sameNameCategory) {
            m_categoryAppearingMultipleTimes.add(catcatclassKey);
        }
    }

    /**
     * Concatenate category name and class name to generated key used to search
     * in category name map.
     *
     * @param categoryName
     * @param categoryClassName
     * @return Concatenated category name and class name.
     */
    private static String buildCategoryNameKey(final String categoryName, final String categoryClassName) {
        // '\0' cannot appear in XML text, so it is a safe separator
        return categoryName + '\0' + categoryClassName;
    }

    /**
     * Compute current expression from evidence expression and evidence
     * propagation expressions and set this new expression for this current
     * category.
     *
     * If the category has only qualifiers, a constant expression 'true' is set.
     *
     * @param category Current TEFCategory.
     * @throws TreeDefinitionException
     */
    private void setCategoryExpression(final TEFCategory category) throws TreeDefinitionException {
        Expression expression = category.m_expression;

        // Category reference expressions are not computed in
        // handle_categoryEvidence() because at this time the category tree
        // is not yet complete

        if (category.m_evidencePropagations != null) {
            Expression categoryRefExpressionSum = null;
            Expression categoryRefExpressionRequiredSet = null;

            for (EvidencePropagation propagation : category.m_evidencePropagations) {

                // A propagation is used only when it has a confidence and
                // TEFConstants.isConfidenceEnabled accepts its type. A category evidence tag
                // without a confidence attribute or class default therefore adds nothing, and
                // neither does a class default that isConfidenceEnabled rejects.
                if (propagation.m_confidence != null
                        && TEFConstants.isConfidenceEnabled(propagation.m_type)) {

                    // If confidence is 'required' change it by '100'
                    int confidence = (propagation.m_confidence == -22) ? 100
                            : propagation.m_confidence;

                    // This assumes the category factory returns CategoryImpl. Its parent and sub
                    // categories are only complete at close time, which is why this work is
                    // deferred.
                    final CategoryImpl categoryImpl = (CategoryImpl) category.m_category;
                    final CloseCategoryRefExpression.CloseCatRefType catRefType = TEFConstants
                            .parseEvidencePropagationType(propagation.m_type);

                    Expression expr = null;

                    // A type that is not a dynamic type is taken as a category name. It is looked
                    // up in the propagation's own class, or in this category's class when no class
                    // is given. An unknown name, or one shared by several categories, throws
                    // TreeDefinitionException from close().
                    if (catRefType == null) {
                        // Propagation refers to a category by name
                        final String categoryClassName = (propagation.m_className == null ? category.m_catClass.m_name
                                : propagation.m_className);

                        final Category referencedCategory = getCategoryByName(propagation.m_type,
                                categoryClassName);

                        expr = m_taxoBuilder.getExpressionFactory().createCategoryRefExpression(
                                referencedCategory, confidence);
                    } else {
                        // Propagation is of one of the dynamic types (OR_CHILDREN,
                        // AND_CHILDREN, PARENT)
                        // Propagations to parent from a category without any
                        // parent, or propagations to children from a category
                        // without any child, are not created because they would
                        // be of no use
                        if ((catRefType == CloseCategoryRefExpression.CloseCatRefType.OR_CHILDREN
                                || catRefType == CloseCategoryRefExpression.CloseCatRefType.AND_CHILDREN)
                                && categoryImpl.getSubcategories().isEmpty()
                                || (catRefType == CloseCategoryRefExpression.CloseCatRefType.PARENT
                                && categoryImpl.getParent() == null)) {
                            // No use for propagation expression
                        } else {
                            expr = m_taxoBuilder.getExpressionFactory().createCloseCategoryRefExpression(
                                    catRefType, confidence);
                        }
                    }

                    if (expr != null) {
                        // Propagations with confidence -22 are split from the rest. They are ORed
                        // into a set that is ANDed with everything else. All other propagations
                        // are summed.
                        if (propagation.m_confidence == -22) {
                            if (categoryRefExpressionRequiredSet == null) {
                                categoryRefExpressionRequiredSet = expr;
                            } else {
                                // Combine CategoryRefExpression with required confidence
                                categoryRefExpressionRequiredSet = m_taxoBuilder.getExpressionFactory().createOrExpression(
                                        categoryRefExpressionRequiredSet, expr);
                            }
                        } else {
                            if (categoryRefExpressionSum == null) {
                                categoryRefExpressionSum = expr;
                            } else {
                                // Sum CategoryRefExpression with non required confidence
                                categoryRefExpressionSum = m_taxoBuilder.getExpressionFactory().createSumExpression(
                                        categoryRefExpressionSum, expr);
                            }
                        }
                    }
                }
            }

            // The parts are combined as and(sum(E, S), R). E is the evidence expression, S sums
            // the weighted propagations and R ORs the required ones. Example: evidence E, a
            // propagation to A at 60, and required propagations to B and C give and(sum(E,
            // ref(A,60)), or(ref(B,100), ref(C,100))). Either part may be missing, and a missing E
            // is simply dropped.
            if (categoryRefExpressionSum != null) {
                // Relations with defined confidence
                expression = (expression == null ? categoryRefExpressionSum
                        : m_taxoBuilder.getExpressionFactory().createSumExpression(expression,
                                categoryRefExpressionSum));
            }

            if (categoryRefExpressionRequiredSet != null) {
                // Relations with 'required' confidence
                expression = (expression == null ? categoryRefExpressionRequiredSet
                        : m_taxoBuilder.getExpressionFactory().createAndExpression(expression,
                                categoryRefExpressionRequiredSet));
            }
        }

        // Without any evidence or propagation, a category that has qualifiers gets a constant true
        // expression. A category with neither gets no expression at all.
        if (expression == null && category.m_categoryRef.getQualifierSet() != null) {
            // No evidence in TEF, only qualifiers

            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "end_evidence() constant expression true");
            }

            // Expression must be true, to avoid corrupting result probability
            expression = m_taxoBuilder.getExpressionFactory().createBooleanConstantExpression(true);
        }

        if (expression != null) {
            // Set Expression in this new category
            category.m_category.setExpression(expression);
        }
    }

    private Category getCategoryByName(final String categoryName, final String categoryClassName)
            throws TreeDefinitionException {
        final String catcatclassKey = buildCategoryNameKey(categoryName, categoryClassName);
        final Category category = m_categoryNameMap.get(catcatclassKey);

        if (category == null) {
            throw new TreeDefinitionException(buildErrorMessage("Referenced category not found for name '"
                    + categoryName + "'"));
        }

        // Existence is checked first, so an unknown name reports "not found" rather than the
        // duplicate error.
        if (m_categoryAppearingMultipleTimes.contains(catcatclassKey)) {
            throw new TreeDefinitionException(buildErrorMessage("Category cannot be referenced because "
                    + "multiple categories exist with identical name and categoy class. Name: '"
                    + categoryName + "', category class: '" + categoryClassName + "'"));
        }

        return category;
    }

    /**
     * All category class properties are saved in this class to make them
     * available for category instantiating.
     */
    private static class TEFCategoryClass {

        /**
         * All values are kept as raw attribute strings and parsed only when a category uses them.
         */
        private final String m_name;
        private String m_source = null;
        private String m_targetAttribute = null;
        private String m_impliedKeywordDefaults_confidence = null;
        private String m_impliedKeywordDefaults_stem = null;
        private String m_impliedKeywordDefaults_phraseOrderExact = null;
        private String m_impliedKeywordDefaults_phraseProximity = null;
        private String m_keywordDefaults_confidence = null;
        private String m_keywordDefaults_stem = null;
        private String m_keywordDefaults_phraseOrderExact = null;
        private String m_keywordDefaults_phraseProximity = null;
        private String m_evidencePropagation_type = null;
        private String m_evidencePropagation_confidence = null;
        private String m_categoryEvidenceDefaults_confidence = null;

        private TEFCategoryClass(final String name) {
            assert name != null;
            this.m_name = name;
        }
    }

    /**
     * All Taxonomy properties are saved in this class.
     */
    private static class TEFTaxonomy {

        private final String m_name;
        private final String m_className;
        private final Taxonomy m_taxonomy;
        private final CategoryReference m_taxonomyRef;
        private String m_onTargetThreshold = null;
        private String m_candidateThreshold = null;
        private String m_language = null;
        private final List<String> m_categoryLinkIds; // List<String>

        private TEFTaxonomy(final String name, final String className,
                final CategoryReference categoryRef, final Taxonomy yvvTax) {
            assert name != null;
            assert className != null;
            assert categoryRef != null;
            assert yvvTax != null;

            m_name = name;
            m_className = className;
            m_categoryLinkIds = new ArrayList<>();
            m_taxonomyRef = categoryRef;
            m_taxonomy = yvvTax;
        }
    }

    /**
     * A category is saved in this class.
     */
    private static class TEFCategory {

        // Direct members link, access directly to it
        private final String m_name;
        private final String m_internalId;
        private final TEFCategoryClass m_catClass;
        private Language m_language = null;
        private Category m_category = null;
        private CategoryReference m_categoryRef = null;
        private String m_description;
        /**
         * Thresholds stay 0 when a category has no definition tag before it is created.
         */
        private int m_candidateThreshold = 0;
        private int m_onTargetThreshold = 0;
        private Integer m_impliedKeyword_confidence = null;
        private String m_impliedKeyword_phraseOrderExact = null;
        private String m_impliedKeyword_phraseProximity = null;
        private String m_impliedKeyword_stem = null;
        /**
         * Null until an evidence tag is seen; a null list adds no propagations at close.
         */
        private List<EvidencePropagation> m_evidencePropagations; // List<EvidencePropagation>
        private Expression m_expression = null;
        private final List<String> m_categoryLinkIds; // List<String>

        private TEFCategory(final String name, final TEFCategoryClass catClass,
                final String internalId) {
            assert name != null;
            assert catClass != null;
            assert internalId != null;

            m_name = name;
            m_catClass = catClass;
            m_categoryLinkIds = new ArrayList<>();

            m_internalId = internalId;
        }
    }

    /**
     * CategoryEvidences are saved in this class.
     */
    private static class EvidencePropagation {

        private Integer m_confidence = null;
        /**
         * Either a parent or children type or the name of a referenced category. m_className only
         * matters for name references.
         */
        private String m_type = null;
        private String m_className = null;
    }

    /**
     * Utility class AtomWeight.<br/> An utility class used to store weight
     * between an Atom and nature of its creation behind that atom. String can
     * be a name of simple keyword or name of pattern.
     */
    private static class AtomWeight {

        private final Atom m_be;
        private final int m_weight;
        /**
         * The source text of the atom, used to detect duplicates of the implied keyword.
         */
        private final String m_string;

        private AtomWeight(final Atom be, final int weight, final String string) {
            assert be != null;

            m_be = be;
            m_weight = weight;
            m_string = string;
        }
    }
}
