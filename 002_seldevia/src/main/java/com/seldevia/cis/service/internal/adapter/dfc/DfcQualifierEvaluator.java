/*
 * Decides whether a document satisfies the qualifiers attached to a taxonomy and to one of its
 * categories. areCategoryQualifiersOk evaluates the taxonomy's qualifier set once per taxonomy,
 * keeping the result in the caller's map, and then evaluates the category's own set. Each set
 * combines its qualifiers under an AND or OR policy, but location and type qualifiers are always
 * AND-ed. Each qualifier gets an evaluator from a factory, chosen by property name or else by the
 * data type of the document attribute. Evaluators read the document's values once per property
 * into a cache shared on the document. They then compare those values with the qualifier value by
 * its operation and throw ContentException for operations or values they cannot handle.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.buffer.ThreadLocalFactory;
import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.validation.QualifierValidationHelper;
import com.seldevia.cis.yvv.taxo.category.Qualifier;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.util.TextStripper;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.impl.typeddata.DataConverter;
import com.seldevia.fc.client.impl.util.IllegalDateValueException;
import com.seldevia.fc.common.DfDocbaseConstants;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * QualifierEvaluator related utility methods.
 */
class DfcQualifierEvaluator
{
    /**
     * Qualifier property matched against the folders the document is linked into rather than
     * against a stored attribute value; looked up after lowercasing.
     */
    static final String ATTRIBUTE_LOCATION = "location";
    /**
     * Qualifier property that, like DfDocbaseConstants.R_OBJECT_TYPE, is evaluated against the
     * document's repository type and its super types.
     */
    static final String ATTRIBUTE_DOC_TYPE = "doc_type";

    /**
     * Fixed evaluator choices keyed by lowercase property name. A property not found here gets an
     * evaluator picked from the data type of the document attribute. The map is unmodifiable and
     * is only read after class initialization.
     */
    private static final Map<String, QualifierEvaluatorFactory> QUALIFIER_EVALUATOR_FACTORIES = initQualifierEvaluatorFactories();

    /**
     * Properties whose qualifiers must match even when the set's policy is OR; the keys are the
     * same as in the factory map and are compared after lowercasing.
     */
    private static final Set<String> ALWAYS_ANDED_QUALIFIERS = initAlwaysANDedQualifiers();

    /**
     * Returns true only when both the taxonomy's and the category's qualifiers accept the
     * document. The taxonomy result is looked up in taxoQualifierEvals and is computed and stored
     * on a miss, so checking many categories of one taxonomy evaluates the taxonomy set once. The
     * map is keyed only by taxonomy, so it must belong to this one document.
     */
    public static boolean areCategoryQualifiersOk(final DfcDocumentToAssign documentToAssign,
                                                  final DfcCategoryReference categoryRef, final Map<DfcCategoryReference, Boolean> taxoQualifierEvals,
                                                  final DfcContentSession session) throws ContentException
    {
        final DfcCategoryReference taxonomyRef = categoryRef.getTaxonomyRef();
        Boolean taxoQualifiersOk = taxoQualifierEvals.get(taxonomyRef);
        if (taxoQualifiersOk == null)
        {
            taxoQualifiersOk = areTaxoCatQualifiersOk(documentToAssign, taxonomyRef, session);
            taxoQualifierEvals.put(taxonomyRef, taxoQualifiersOk);
        }

        // The && short-circuits: when the taxonomy rejects the document, the category's qualifiers
        // are never evaluated and no document values are read for them.
        final boolean areQualifiersOk = taxoQualifiersOk
                && areTaxoCatQualifiersOk(documentToAssign, categoryRef, session);
        if (Logger.isDebugEnabled(DfcQualifierEvaluator.class))
        {
            Logger.logDebug(DfcQualifierEvaluator.class, "Final evaluation of taxo/cat '" + categoryRef.getName()
                    + "' for document '" + documentToAssign.getDocName() + "' yields result " + areQualifiersOk);
        }
        return areQualifiersOk;
    }

    private static Map<String, QualifierEvaluatorFactory> initQualifierEvaluatorFactories()
    {
        final Map<String, QualifierEvaluatorFactory> evalFactories = new HashMap<String, QualifierEvaluatorFactory>();
        evalFactories.put(ATTRIBUTE_LOCATION, FolderAttributeEvaluator.FACTORY);
        evalFactories.put(ATTRIBUTE_DOC_TYPE, TypeAttributeEvaluator.FACTORY);
        evalFactories.put(DfDocbaseConstants.R_OBJECT_TYPE, TypeAttributeEvaluator.FACTORY);

        return Collections.unmodifiableMap(evalFactories);
    }

    private static Set<String> initAlwaysANDedQualifiers()
    {
        final Set<String> alwaysANDedQualifiers = new HashSet<String>();
        alwaysANDedQualifiers.add(ATTRIBUTE_LOCATION);
        alwaysANDedQualifiers.add(ATTRIBUTE_DOC_TYPE);
        alwaysANDedQualifiers.add(DfDocbaseConstants.R_OBJECT_TYPE);

        return Collections.unmodifiableSet(alwaysANDedQualifiers);
    }

    /**
     * Evaluates one qualifier set. Under ALL_QUALIFIERS every qualifier is AND-ed; under any other
     * policy only the always-AND-ed properties are. Each AND-ed qualifier must match, and the
     * OR-ed ones pass if any one of them matches. A null set imposes no condition and passes.
     */
    private static boolean areTaxoCatQualifiersOk(final DfcDocumentToAssign documentToAssign,
                                                  final DfcCategoryReference categoryRef, final DfcContentSession session) throws ContentException
    {
        final QualifierSet qualifierSet = categoryRef.getQualifierSet();
        if (qualifierSet == null)
        {
            return true;
        }
        boolean qualified = true;
        boolean hasOred = false;
        boolean oredMatched = false;
        final boolean andQualifiers = qualifierSet.getEvaluationPolicy() == QualifierSet.EvaluationPolicy.ALL_QUALIFIERS;
        final String taxoCatName = categoryRef.getName();
        for (final Qualifier qualifier : qualifierSet.getQualifiers())
        {
            final boolean anded = andQualifiers || isAlwaysANDed(qualifier);
            // Once one OR-ed qualifier has matched, the remaining OR-ed ones are skipped.
            if (!anded && oredMatched)
            {
                continue;
            }
            // A ContentException from the evaluator, such as one for an unsupported operation,
            // propagates and ends the whole evaluation.
            final QualifierEvaluator qualifierEvaluator = createQualifierEvaluator(qualifier, documentToAssign,
                    taxoCatName, session);
            final boolean matches = qualifierEvaluator.qualifies();
            // A miss on an AND-ed qualifier settles false. When OR-ed qualifiers are present, at
            // least one of them must match. With OR policy and qualifiers [location matches,
            // author misses], location is always AND-ed and author is the only OR-ed one, so the
            // result is false. An empty qualifier list yields true.
            if (anded && !matches)
            {
                qualified = false;
                break;
            }
            // Records that an OR-ed qualifier was seen and whether any of them matched; both flags
            // only ever change from false to true.
            hasOred |= !anded;
            oredMatched |= !anded && matches;
        }
        // After a break, qualified is already false. Otherwise, with OR policy and qualifiers
        // [author misses, title matches], hasOred and oredMatched are both true and the set
        // passes. When no qualifier is OR-ed, the OR condition holds trivially.
        qualified = qualified && (!hasOred || oredMatched);

        if (Logger.isDebugEnabled(DfcQualifierEvaluator.class))
        {
            Logger.logDebug(DfcQualifierEvaluator.class, "Intermediate evaluation of taxo/cat '" + categoryRef.getName()
                    + "' for document '" + documentToAssign.getDocName() + "' yields result " + qualified);
        }

        return qualified;
    }

    private static boolean isAlwaysANDed(final Qualifier qualifier)
    {
        return ALWAYS_ANDED_QUALIFIERS.contains(qualifier.getProperty().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Picks the factory for the qualifier's property: first the fixed map, matched
     * case-insensitively, then the document attribute's data type. Every call makes a new
     * evaluator.
     */
    private static QualifierEvaluator createQualifierEvaluator(final Qualifier qualifier,
                                                               final DfcDocumentToAssign documentToAssign, final String taxoCatName, final DfcContentSession session)
            throws ContentException
    {
        final String attributeName = qualifier.getProperty().toLowerCase(Locale.ENGLISH);
        QualifierEvaluatorFactory qualifierEvaluatorFactory = QUALIFIER_EVALUATOR_FACTORIES.get(attributeName);
        if (qualifierEvaluatorFactory == null)
        {
            qualifierEvaluatorFactory = selectQualifierEvaluator(qualifier, documentToAssign, session);
        }
        return qualifierEvaluatorFactory.create(qualifier, documentToAssign, taxoCatName, session);
    }

    /**
     * Maps the repository data type of the document attribute to an evaluator: boolean is
     * evaluated as boolean, string or ID as text, double or integer as number, and time as date.
     * The document is loaded with getDoc, and hasAttr receives the property name exactly as
     * written, not lowercased. DfException is wrapped in ContentException.
     */
    private static QualifierEvaluatorFactory selectQualifierEvaluator(final Qualifier qualifier,
                                                                      final DfcDocumentToAssign documentToAssign, final DfcContentSession session) throws ContentException
    {
        final IDfSysObject doc = documentToAssign.getDoc(session);
        try
        {
            final String attributeName = qualifier.getProperty();
            if (doc.hasAttr(attributeName))
            {
                final int attrDataType = doc.getAttrDataType(attributeName);
                switch (attrDataType)
                {
                    case IDfValue.DF_BOOLEAN:
                        return BooleanAttributeEvaluator.FACTORY;
                    case IDfValue.DF_STRING:
                    case IDfValue.DF_ID:
                        return TextAttributeEvaluator.FACTORY;
                    case IDfValue.DF_DOUBLE:
                    case IDfValue.DF_INTEGER:
                        return NumberAttributeEvaluator.FACTORY;
                    case IDfValue.DF_TIME:
                        return DateAttributeEvaluator.FACTORY;
                    default:
                        break;
                }
            }
            // Reached for a property the document lacks or for any unlisted data type, so every
            // property still gets an evaluator.
            return TextAttributeEvaluator.FACTORY;
        }
        catch (final DfException e)
        {
            throw new ContentException(e);
        }
    }

    /**
     * One qualifier bound to one document; qualifies() performs the whole comparison.
     */
    private interface QualifierEvaluator
    {
        boolean qualifies() throws ContentException;
    }

    /**
     * Each evaluator class holds one factory in its FACTORY field, so the static map can name
     * evaluator kinds without creating instances.
     */
    private interface QualifierEvaluatorFactory
    {
        QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                  final String taxoCatName, final DfcContentSession session);
    }

    /**
     * Common flow for all evaluators. A null qualifier value tests whether the attribute is
     * present. Otherwise the subclass's getValues reads the document values and its
     * qualifiesVsValues compares them. The class also builds the error messages.
     */
    private abstract static class AbstractQualifierEvaluator implements QualifierEvaluator
    {
        protected final Qualifier m_qualifier;
        protected final DfcDocumentToAssign m_documentToAssign;
        protected final String m_taxoCatName;
        protected final DfcContentSession m_session;

        private AbstractQualifierEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                           final String taxoCatName, final DfcContentSession session)
        {
            m_qualifier = qualifier;
            m_documentToAssign = documentToAssign;
            m_taxoCatName = taxoCatName;
            m_session = session;
        }

        public boolean qualifies() throws ContentException
        {
            try
            {
                // A null qualifier value means "is set" or "is not set" and is handled without
                // reading values, whatever the evaluator subclass.
                if (m_qualifier.getValue() == null)
                {
                    return qualifiesNull();
                }
                final String attribute = m_qualifier.getProperty();

                // The cache lives on the document and is keyed by the property name exactly as
                // written, so later evaluators for the same document and property reuse the first
                // read across qualifiers and categories. The element type of each cached
                // collection depends on the evaluator that filled it: IDfType for type qualifiers
                // and folder IDs for location.
                final Map<String, Collection<Object>> cachedAttributesValues = m_documentToAssign
                        .getCachedAttributesValues();
                Collection<Object> values = cachedAttributesValues.get(attribute);
                if (values == null)
                {
                    values = getValues(attribute);
                    cachedAttributesValues.put(attribute, values);
                }
                final boolean qualified = qualifiesVsValues(values);

                if (Logger.isDebugEnabled(DfcQualifierEvaluator.class))
                {
                    Logger.logDebug(DfcQualifierEvaluator.class, "Evaluation property='" + m_qualifier.getProperty()
                            + "', operation='" + m_qualifier.getOperation() + "', value='" + m_qualifier.getValue()
                            + "' for document values='" + values + "' yields result " + qualified + " (evaluator: "
                            + getClass().getName() + ")");
                }
                return qualified;
            }
            catch (final DfException e)
            {
                // Repository errors are wrapped so callers deal only with ContentException.
                throw new ContentException(e);
            }
        }

        /**
         * Returns every value the document has for the property, in the form that
         * qualifiesVsValues expects; an empty collection means the document has none.
         */
        protected abstract Collection<Object> getValues(final String attribute) throws ContentException, DfException;

        protected abstract boolean qualifiesVsValues(final Collection<Object> values) throws ContentException,
                DfException;

        /**
         * Declared to return boolean only so callers can write return throwException(...) inside a
         * switch; it always throws and never returns.
         */
        protected boolean throwException(final String errorMessage) throws ContentException
        {
            return throwException(errorMessage, null);
        }

        /**
         * Builds a message that names the property and the taxonomy or category, for example
         * "Invalid operation CONTAINS for attribute x qualifier (mentioned in qualifier for
         * taxonomy/category y)". The cause is attached only when one is given.
         */
        protected boolean throwException(final String errorMessage, final Throwable cause) throws ContentException
        {
            final ContentException e = new ContentException(errorMessage + " for attribute "
                    + m_qualifier.getProperty() + " qualifier (mentioned in qualifier for taxonomy/category "
                    + m_taxoCatName + ")");
            if (cause != null)
            {
                e.initCause(cause);
            }
            throw e;
        }

        /**
         * With a null qualifier value, EQUAL passes when the attribute is missing or empty and
         * NOT_EQUAL passes when it has a non-empty first value; any other operation is an error.
         */
        private boolean qualifiesNull() throws ContentException, DfException
        {
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return !hasAttribute();
                case NOT_EQUAL:
                    return hasAttribute();
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        /**
         * Treats a property as present only if the document has it and its first value, at index
         * 0, is non-empty. For times a null date counts as empty, for IDs a null ID, and for other
         * types an empty string. Later values of a repeating attribute are not examined.
         */
        private boolean hasAttribute() throws ContentException, DfException
        {
            final IDfSysObject doc = m_documentToAssign.getDoc(m_session);
            if (!doc.hasAttr(m_qualifier.getProperty()))
            {
                return false;
            }

            final IDfValue docAttrValue = doc.getRepeatingValue(m_qualifier.getProperty(), 0);
            switch (docAttrValue.getDataType())
            {
                case IDfValue.DF_TIME:
                    return !docAttrValue.asTime().isNullDate();
                case IDfValue.DF_ID:
                    return !docAttrValue.asId().isNull();
                default:
                    return docAttrValue.asString().length() != 0;
            }
        }
    }

    /**
     * Evaluators that read the document's own attribute, converting one value per repeating index
     * through the subclass's getValue.
     */
    private abstract static class AttributeEvaluator<T> extends AbstractQualifierEvaluator
    {
        private AttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                   final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Collection<Object> getValues(final String attribute) throws ContentException, DfException
        {
            final IDfSysObject doc = m_documentToAssign.getDoc(m_session);
            // For a repeating attribute this is the number of entries, and each one is converted.
            // A count of zero gives an empty collection, which the comparisons treat as a document
            // with no values.
            final int valueCount = doc.getValueCount(attribute);
            final Collection<Object> values = new ArrayList<Object>(valueCount);
            for (int i = 0; i < valueCount; i++)
            {
                values.add(getValue(attribute, i, doc));
            }

            return values;
        }

        protected abstract T getValue(final String attribute, final int repeatingIndex, final IDfSysObject doc)
                throws ContentException, DfException;
    }

    /**
     * Compares attribute values as strings after applying TextStripper.strip to both sides, so the
     * stripping affects stored and qualifier values alike. Used for string and ID attributes and
     * as the fallback for unknown properties.
     */
    private static class TextAttributeEvaluator extends AttributeEvaluator<String>
    {
        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new TextAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private TextAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                       final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected String getValue(final String attribute, final int repeatingIndex, final IDfSysObject doc)
                throws DfException
        {
            return TextStripper.strip(doc.getRepeatingString(attribute, repeatingIndex));
        }

        @Override
        protected boolean qualifiesVsValues(final Collection<Object> values) throws ContentException
        {
            final String qualifierValue = TextStripper.strip(m_qualifier.getValue());
            // Each operation is an "any value" test or its negation. With values ["b", "d"] and
            // qualifier "c", GREATER is true because "d" > "c", while LESS, the negation of "some
            // value >= c", is false. So LESS and LESS_EQUAL require every value to be below. On an
            // empty collection EQUAL and GREATER give false, and NOT_EQUAL and LESS give true.
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return equals(values, qualifierValue);
                case NOT_EQUAL:
                    return !equals(values, qualifierValue);
                case CONTAINS:
                    return contains(values, qualifierValue);
                case DOES_NOT_CONTAIN:
                    return !contains(values, qualifierValue);
                case GREATER:
                    return isGreater(values, qualifierValue, false);
                case GREATER_EQUAL:
                    return isGreater(values, qualifierValue, true);
                case LESS:
                    return !isGreater(values, qualifierValue, true);
                case LESS_EQUAL:
                    return !isGreater(values, qualifierValue, false);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        /**
         * Exact, case-sensitive match against any single value.
         */
        private static boolean equals(final Collection<Object> values, final String qualifierValue)
        {
            return values.contains(qualifierValue);
        }

        /**
         * Case-sensitive substring test on each value. An empty qualifier string is contained in
         * every value, but the test still fails when there are no values.
         */
        private static boolean contains(final Collection<Object> values, final String qualifierValue)
        {
            for (final Object value : values)
            {
                if (((String) value).indexOf(qualifierValue) != -1)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * String.compareTo orders by UTF-16 code units, so numbers stored as text compare
         * lexicographically: "10" is less than "9".
         */
        private boolean isGreater(final Collection<Object> values, final String qualifierValue, final boolean orEqual)
        {
            for (final Object value : values)
            {
                final int comp = ((String) value).compareTo(qualifierValue);
                if (comp > 0 || orEqual && comp == 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Compares boolean attributes and supports only EQUAL and NOT_EQUAL. Both the stored values
     * and the qualifier value go through parseBoolean.
     */
    private static class BooleanAttributeEvaluator extends AttributeEvaluator<Boolean>
    {

        /**
         * Accepted spellings, compared after lowercasing, so "TRUE" and "T" also parse; any other
         * string is an error.
         */
        private static final Collection<String> TRUES = Arrays.asList("true", "t", "1");

        private static final Collection<String> FALSES = Arrays.asList("false", "f", "0");

        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new BooleanAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private BooleanAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                          final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Boolean getValue(final String attribute, final int repeatingIndex, final IDfSysObject doc)
                throws DfException, ContentException
        {
            // The stored value is read as a string and parsed by the same rules as the qualifier
            // value. A stored string outside the six accepted forms makes the evaluation throw.
            final String value = doc.getRepeatingString(attribute, repeatingIndex);
            return parseBoolean(value);
        }

        @Override
        protected boolean qualifiesVsValues(final Collection<Object> values) throws ContentException
        {
            final Boolean qualifierValue = parseBoolean(m_qualifier.getValue());
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return equals(values, qualifierValue);
                case NOT_EQUAL:
                    return !equals(values, qualifierValue);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        /**
         * Returns a Boolean so that contains, which uses Boolean.equals, matches the parsed
         * document values. The qualifier value is never null here because qualifies() sends null
         * to qualifiesNull first.
         */
        private Boolean parseBoolean(String value) throws ContentException
        {
            value = value.toLowerCase(Locale.ENGLISH);
            if (TRUES.contains(value))
            {
                return Boolean.TRUE;
            }
            if (FALSES.contains(value))
            {
                return Boolean.FALSE;
            }
            return throwException("Invalid boolean " + value);
        }

        private static boolean equals(final Collection<Object> values, final Boolean qualifierValue)
        {
            return values.contains(qualifierValue);
        }
    }

    /**
     * Shared comparison for values with a natural order, numbers and dates. The subclass parses
     * the qualifier value into the same type as the document values, which are then compared with
     * equals or compareTo.
     */
    private abstract static class NumericalAttributeEvaluator<T extends Comparable<T>> extends AttributeEvaluator<T>
    {
        private NumericalAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                            final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected boolean qualifiesVsValues(final Collection<Object> values) throws ContentException
        {
            final T qualifierValue = parseNumericalValue(m_qualifier.getValue());
            // Uses the same any-value rules as text: GREATER needs one value above, and LESS needs
            // all values below. With values [3.0, 7.0] and qualifier 5, GREATER is true, LESS is
            // false and NOT_EQUAL is true.
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return equals(values, qualifierValue);
                case NOT_EQUAL:
                    return !equals(values, qualifierValue);
                case GREATER:
                    return isGreater(values, qualifierValue, false);
                case GREATER_EQUAL:
                    return isGreater(values, qualifierValue, true);
                case LESS:
                    return !isGreater(values, qualifierValue, true);
                case LESS_EQUAL:
                    return !isGreater(values, qualifierValue, false);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        protected abstract T parseNumericalValue(final String value) throws ContentException;

        /**
         * Relies on the parsed type's equals. Double.equals treats 0.0 and -0.0 as different, and
         * Date.equals compares milliseconds, which normalizeDate reduces to the start of the day.
         */
        private boolean equals(final Collection<Object> values, final T qualifierValue)
        {
            return values.contains(qualifierValue);
        }

        @SuppressWarnings({"unchecked"})
        private boolean isGreater(final Collection<Object> values, final T qualifierValue, final boolean orEqual)
        {
            for (final Object value : values)
            {
                // compareTo is called on the document value with the qualifier value as argument,
                // so comp > 0 means the document value is the larger one.
                final int comp = ((Comparable) value).compareTo(qualifierValue);
                if (comp > 0 || orEqual && comp == 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Numbers are read from the document as strings, and both sides are parsed into Double by
     * QualifierValidationHelper.parseNumber. Integer and double attributes therefore compare
     * numerically: a stored 10 is greater than a qualifier 9.
     */
    private static class NumberAttributeEvaluator extends NumericalAttributeEvaluator<Double>
    {

        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new NumberAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private NumberAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                         final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Double getValue(final String attribute, final int repeatingIndex, final IDfSysObject doc)
                throws DfException, ContentException
        {
            final String value = doc.getRepeatingString(attribute, repeatingIndex);
            return parseNumericalValue(value);
        }

        @Override
        protected Double parseNumericalValue(String value) throws ContentException
        {
            try
            {
                return QualifierValidationHelper.parseNumber(value);
            }
            catch (final ParseException e)
            {
                // throwException always throws, so the null return is never reached; Java still
                // requires a return statement after the call.
                throwException("Invalid number " + value);
                return null;
            }
        }
    }

    /**
     * Compares time attributes by calendar day. Stored and qualifier values are both parsed from
     * strings and truncated to midnight, so GREATER means a later day, not a later time of day.
     */
    private static class DateAttributeEvaluator extends NumericalAttributeEvaluator<Date>
    {
        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new DateAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private DateAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                       final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Date getValue(final String attribute, final int repeatingIndex, final IDfSysObject doc)
                throws DfException, ContentException
        {
            final String value = doc.getRepeatingString(attribute, repeatingIndex);
            return parseNumericalValue(value);
        }

        @Override
        protected Date parseNumericalValue(String value) throws ContentException
        {
            // Two formats are tried, the DataConverter conversion first and then
            // QualifierValidationHelper.parseDate. If both fail, the error carries the converter's
            // exception as its cause.
            Date date;
            try
            {
                date = DataConverter.convertToDate(value);
            }
            catch (final IllegalDateValueException e)
            {
                try
                {
                    date = QualifierValidationHelper.parseDate(value);
                }
                catch (final ParseException e1)
                {
                    throwException("Unsupported date format " + value, e);
                    return null;
                }
            }
            return normalizeDate(date);
        }

        /**
         * Clears hour, minute, second and millisecond in the calendar's time zone, which for a new
         * GregorianCalendar is the JVM default. Two times on the same local day thus become equal
         * Date values.
         */
        private static Date normalizeDate(final Date date)
        {
            final Calendar calendar = s_calendars.get();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        /**
         * Calendar is mutable, so each thread gets its own instance from ThreadLocalManager, and
         * normalizeDate reuses it instead of allocating one per call. The field is set during
         * class initialization, before normalizeDate can run.
         */
        private static ThreadLocal<Calendar> s_calendars = ThreadLocalManager
                .createThreadLocal(new ThreadLocalFactory.InitialValueProvider<Calendar>()
                {
                    public Calendar provideInitialValue()
                    {
                        return new GregorianCalendar();
                    }
                });
    }

    /**
     * Matches the document's repository type, including inherited types, against a type name. Used
     * for doc_type and the R_OBJECT_TYPE property, which are always AND-ed.
     */
    private static class TypeAttributeEvaluator extends AbstractQualifierEvaluator
    {
        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new TypeAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private TypeAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                        final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Collection<Object> getValues(final String attribute) throws ContentException, DfException
        {
            final Collection<Object> values = new ArrayList<Object>(1);
            // The single value is the IDfType object itself, and that object is what the shared
            // value cache stores under the property name.
            values.add(m_documentToAssign.getDoc(m_session).getType());
            return values;
        }

        @Override
        protected boolean qualifiesVsValues(final Collection<Object> values) throws ContentException, DfException
        {
            final IDfType docType = (IDfType) values.iterator().next();
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return matchesType(docType, m_qualifier.getValue(), SameTypeNameMatcher.MATCHER);
                case NOT_EQUAL:
                    return !matchesType(docType, m_qualifier.getValue(), SameTypeNameMatcher.MATCHER);
                case CONTAINS:
                    return matchesType(docType, m_qualifier.getValue(), PartTypeNameMatcher.MATCHER);
                case DOES_NOT_CONTAIN:
                    return !matchesType(docType, m_qualifier.getValue(), PartTypeNameMatcher.MATCHER);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        /**
         * An empty name or "dm_sysobject" matches every document without consulting its type, so
         * EQUAL always passes and NOT_EQUAL always fails for them. Otherwise the loop walks from
         * the document's type up through getSuperType until null. A document of a subtype
         * therefore passes EQUAL on the name of any ancestor type.
         */
        private boolean matchesType(final IDfType docType, final String qualifierTypeName,
                                    final TypeNameMatcher typeNameMatcher) throws DfException
        {
            // A null qualifier value never reaches this point, because qualifies() routes it to
            // qualifiesNull.
            assert (qualifierTypeName != null);
            if (qualifierTypeName.length() == 0
                    || "dm_sysobject".equals(qualifierTypeName))
            {
                return true;
            }

            for (IDfType type = docType; type != null; type = type.getSuperType())
            {
                if (typeNameMatcher.matches(type.getName(), qualifierTypeName))
                {
                    return true;
                }
            }
            return false;
        }

        private interface TypeNameMatcher
        {
            boolean matches(final String srcTypeName, final String targetTypeName);
        }

        /**
         * Exact, case-sensitive comparison of type names.
         */
        private static class SameTypeNameMatcher implements TypeNameMatcher
        {
            public static final SameTypeNameMatcher MATCHER = new SameTypeNameMatcher();

            public boolean matches(final String srcTypeName, final String targetTypeName)
            {
                return srcTypeName.equals(targetTypeName);
            }
        }

        /**
         * Substring test, so a qualifier "doc" matches whenever any type in the chain has a name
         * containing "doc".
         */
        private static class PartTypeNameMatcher implements TypeNameMatcher
        {
            public static final PartTypeNameMatcher MATCHER = new PartTypeNameMatcher();

            public boolean matches(final String srcTypeName, final String targetTypeName)
            {
                return srcTypeName.indexOf(targetTypeName) != -1;
            }
        }
    }

    /**
     * Matches the folders the document is linked to against a folder path given as the qualifier
     * value; location is always AND-ed.
     */
    private static class FolderAttributeEvaluator extends AbstractQualifierEvaluator
    {
        public static final QualifierEvaluatorFactory FACTORY = new QualifierEvaluatorFactory()
        {
            public QualifierEvaluator create(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                             final String taxoCatName, final DfcContentSession session)
            {
                return new FolderAttributeEvaluator(qualifier, documentToAssign, taxoCatName, session);
            }
        };

        private FolderAttributeEvaluator(final Qualifier qualifier, final DfcDocumentToAssign documentToAssign,
                                         final String taxoCatName, final DfcContentSession session)
        {
            super(qualifier, documentToAssign, taxoCatName, session);
        }

        @Override
        protected Collection<Object> getValues(final String attribute) throws ContentException, DfException
        {
            final IDfSysObject doc = m_documentToAssign.getDoc(m_session);
            // Values are the IDs of the folders the document is linked to directly. An unlinked
            // document gets an empty collection, which fails EQUAL and CONTAINS.
            final int folderCount = doc.getFolderIdCount();
            final Collection<Object> values = new ArrayList<Object>(folderCount);
            for (int i = 0; i < folderCount; i++)
            {
                values.add(doc.getFolderId(i));
            }

            return values;
        }

        @Override
        protected boolean qualifiesVsValues(final Collection<Object> values) throws ContentException, DfException
        {
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    return equalsFolderLink(values, m_qualifier.getValue());
                case NOT_EQUAL:
                    return !equalsFolderLink(values, m_qualifier.getValue());
                case CONTAINS:
                    return containsFolderLink(values, m_qualifier.getValue());
                case DOES_NOT_CONTAIN:
                    return !containsFolderLink(values, m_qualifier.getValue());
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        /**
         * Resolves the qualifier path to a folder and checks whether the document is linked
         * directly to it; links to its subfolders do not count. A path that resolves to no folder
         * yields false, so NOT_EQUAL then passes.
         */
        private boolean equalsFolderLink(final Collection<Object> linkedFoldersIds, final String qualifierFolderPath)
                throws DfException
        {
            final IDfFolder qualifierFolder = DfcContentSession.extractIDfSession(m_session).getFolderByPath(
                    qualifierFolderPath);
            if (qualifierFolder == null)
            {
                if (Logger.isDebugEnabled(this))
                {
                    Logger.logDebug(this, "Folder " + qualifierFolderPath
                            + " not found (mentioned in qualifier for taxonomy/category " + m_taxoCatName + ")");
                }
                return false;
            }
            final IDfId qualifierFolderId = qualifierFolder.getObjectId();
            // contains relies on the ID objects' equals to compare the cached folder IDs with the
            // resolved one.
            return linkedFoldersIds.contains(qualifierFolderId);
        }

        /**
         * Loads each linked folder and tests every one of its paths for the qualifier path as a
         * substring, so "/Docs" matches a document linked in "/Archive/Docs/Old". One folder
         * object is fetched per link on every evaluation; only the list of folder IDs is cached.
         */
        private boolean containsFolderLink(final Collection<Object> linkedFoldersIds, final String qualifierFolderPath)
                throws DfException
        {
            final IDfSession session = DfcContentSession.extractIDfSession(m_session);
            for (final Object linkedFoldersId : linkedFoldersIds)
            {
                final IDfFolder linkedFolder = (IDfFolder) session.getObject((IDfId) linkedFoldersId);
                final int folderPathCount = linkedFolder.getFolderPathCount();
                for (int i = 0; i < folderPathCount; i++)
                {
                    if (linkedFolder.getFolderPath(i).indexOf(qualifierFolderPath) != -1)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
