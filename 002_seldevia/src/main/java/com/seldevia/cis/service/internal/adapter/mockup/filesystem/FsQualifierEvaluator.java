/*
 * Decides whether a file-system document qualifies for a category by evaluating the qualifier sets
 * of the category and of its taxonomy. areCategoryQualifiersOk checks the taxonomy first, caching
 * that result per taxonomy in the caller's map, and then checks the category.
 * areTaxoCatQualifiersOk combines single qualifiers under an AND or OR policy.
 * createQualifierEvaluator picks an evaluator by attribute name. Each evaluator follows one flow
 * from AbstractQualifierEvaluator: a presence test for null values, document values converted and
 * cached on the handle, then a text, boolean, number or day-truncated date comparison. Invalid
 * operations and unparseable values raise ContentException.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.validation.QualifierValidationHelper;
import com.seldevia.cis.yvv.taxo.category.Qualifier;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.util.TextStripper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates category qualifiers against the attributes of a file (name, format, location, hidden,
 * size, date_modified), the way the repository adapter evaluates them against document attributes.
 */
class FsQualifierEvaluator
{
    /**
     * Always combined with AND, whatever the qualifier set's policy.
     */
    private static final String ATTRIBUTE_LOCATION = "location";

    /**
     * Returns whether the document satisfies both the qualifiers of the category's taxonomy and
     * those of the category itself. The taxonomy result is memoised in taxoQualifierEvals.
     */
    static boolean areCategoryQualifiersOk(FsDocHandle docHandle, FsCategoryReference categoryRef,
                                           Map<FsCategoryReference, Boolean> taxoQualifierEvals) throws ContentException
    {
        // A category without a taxonomy reference skips the taxonomy check, which then counts as
        // passed.
        FsCategoryReference taxonomyRef = categoryRef.getTaxonomyRef();
        boolean taxoQualifiersOk = true;
        if (taxonomyRef != null)
        {
            // The cached value was computed for one document, so a map reused for another document
            // would return that document's taxonomy result.
            Boolean taxoEval = taxoQualifierEvals.get(taxonomyRef);
            if (taxoEval == null)
            {
                // This evaluation runs only for the first category of this taxonomy that reaches
                // the map.
                taxoEval = areTaxoCatQualifiersOk(docHandle, taxonomyRef);
                taxoQualifierEvals.put(taxonomyRef, taxoEval);
            }
            taxoQualifiersOk = taxoEval;
        }

        // This short-circuits: when the taxonomy fails, the category's own qualifiers are not
        // evaluated, so their errors are not raised either.
        boolean areQualifiersOk = taxoQualifiersOk && areTaxoCatQualifiersOk(docHandle, categoryRef);
        // The guard avoids building the debug message when debug logging is off.
        if (Logger.isDebugEnabled(FsQualifierEvaluator.class))
        {
            Logger.logDebug(FsQualifierEvaluator.class, "Final evaluation of taxo/cat '" + categoryRef.getName()
                    + "' for document '" + docHandle.getName() + "' yields result " + areQualifiersOk);
        }
        return areQualifiersOk;
    }

    /**
     * A category without a qualifier set places no restriction.
     */
    private static boolean areTaxoCatQualifiersOk(FsDocHandle docHandle, FsCategoryReference categoryRef)
            throws ContentException
    {
        QualifierSet qualifierSet = categoryRef.getQualifierSet();
        if (qualifierSet == null)
        {
            return true;
        }
        // qualified tracks the AND-ed qualifiers, hasOredQualifier records whether any OR-ed one
        // exists, and oredQualified records whether one of those matched.
        boolean qualified = true;
        boolean hasOredQualifier = false;
        boolean oredQualified = false;
        // Any policy other than ALL_QUALIFIERS makes every qualifier OR-ed except location ones.
        boolean andQualifiers = qualifierSet.getEvaluationPolicy() == QualifierSet.EvaluationPolicy.ALL_QUALIFIERS;
        for (Qualifier qualifier : qualifierSet.getQualifiers())
        {
            // Example: under an any-qualifier policy, take format = pdf and location contains
            // /docs. The location qualifier is AND-ed and the format one OR-ed, so the file must
            // be under /docs and also be a pdf.
            boolean anded = andQualifiers || ATTRIBUTE_LOCATION.equals(qualifier.getProperty().toLowerCase(Locale.ENGLISH));
            // Stops at the first miss on an AND-ed qualifier; once an OR-ed qualifier matched, the
            // remaining OR-ed ones are not evaluated.
            if (!anded)
            {
                hasOredQualifier = true;
                if (oredQualified)
                {
                    continue;
                }
            }
            // A new evaluator is built for each qualifier, but document values are still fetched
            // only once per attribute through the handle's cache.
            boolean result = createQualifierEvaluator(qualifier, docHandle, categoryRef.getName()).qualifies();
            if (anded && !result)
            {
                qualified = false;
                break;
            }
            // Only an OR-ed qualifier that matched sets this flag; AND-ed results never change it.
            oredQualified |= !anded && result;
        }
        // Example: a is AND-ed and true, b and c are OR-ed with b false and c true, giving true &&
        // (!true || true) = true. With no OR-ed qualifiers only the AND-ed result counts, and a
        // set with no qualifiers gives true.
        return qualified && (!hasOredQualifier || oredQualified);
    }

    private static AbstractQualifierEvaluator createQualifierEvaluator(Qualifier qualifier, FsDocHandle docHandle,
                                                                       String taxoCatName)
    {
        // The name is lowercased with the English locale, so Size or DATE_MODIFIED also match, and
        // a default locale such as Turkish cannot change how the letter i is lowercased.
        String attributeName = qualifier.getProperty().toLowerCase(Locale.ENGLISH);
        if (attributeName.equals("hidden"))
        {
            return new BooleanAttributeEvaluator(qualifier, docHandle, taxoCatName);
        }
        if (attributeName.equals("size"))
        {
            return new NumberAttributeEvaluator(qualifier, docHandle, taxoCatName);
        }
        if (attributeName.equals("date_modified"))
        {
            return new DateAttributeEvaluator(qualifier, docHandle, taxoCatName);
        }
        // name, format, location and unknown attributes are compared as text.
        return new TextAttributeEvaluator(qualifier, docHandle, taxoCatName);
    }

    /**
     * Shared flow: handle null qualifier values, fetch and cache document values, then let the
     * subclass compare.
     */
    private abstract static class AbstractQualifierEvaluator
    {
        protected final Qualifier m_qualifier;
        protected final FsDocHandle m_docHandle;
        protected final String m_taxoCatName;

        private AbstractQualifierEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            m_qualifier = qualifier;
            m_docHandle = docHandle;
            m_taxoCatName = taxoCatName;
        }

        /**
         * Returns whether the document passes this one qualifier. It throws ContentException for
         * an operation the value type does not support or for a value it cannot parse.
         */
        boolean qualifies() throws ContentException
        {
            String attribute = m_qualifier.getProperty();
            // A null qualifier value is a presence test.
            if (m_qualifier.getValue() == null)
            {
                // Example: a hidden qualifier with EQUAL and no value qualifies only when the file
                // has no hidden value. Any operation other than EQUAL and NOT_EQUAL is rejected
                // here.
                switch (m_qualifier.getOperation())
                {
                    case EQUAL:
                        return !hasAttribute(attribute);
                    case NOT_EQUAL:
                        return hasAttribute(attribute);
                    default:
                        return throwException("Invalid operation " + m_qualifier.getOperation());
                }
            }

            // The cache lives on the document handle and is keyed by the property exactly as
            // written, so Size and size are fetched separately. Values are stored already
            // converted, so later qualifiers on the same property skip the conversion.
            Map<String, Collection<Object>> cachedAttributesValues = m_docHandle.getCachedAttributesValues();
            Collection<Object> values = cachedAttributesValues.get(attribute);
            if (values == null)
            {
                values = new ArrayList<Object>();
                // A conversion error propagates before the put, so nothing is cached and the next
                // qualifier on this attribute fetches and converts again.
                for (Object value : m_docHandle.getAttributeValues(attribute))
                {
                    values.add(convertValue(value));
                }
                cachedAttributesValues.put(attribute, values);
            }
            // With no document values, EQUAL, CONTAINS and the GREATER cases give false, while
            // their negations and the LESS cases give true.
            boolean qualified = qualifiesVsValues(values);

            if (Logger.isDebugEnabled(FsQualifierEvaluator.class))
            {
                Logger.logDebug(FsQualifierEvaluator.class, "Evaluation property='" + attribute
                        + "', operation='" + m_qualifier.getOperation() + "', value='" + m_qualifier.getValue()
                        + "' for document values='" + values + "' yields result " + qualified);
            }
            return qualified;
        }

        private boolean hasAttribute(String attribute)
        {
            // Only the first value is inspected.
            List<Object> values = m_docHandle.getAttributeValues(attribute);
            // An empty list, a null first value and an empty-string first value all count as
            // absent. The raw values are read here, not the converted cache.
            return !values.isEmpty() && values.get(0) != null && values.get(0).toString().length() != 0;
        }

        /**
         * Converts a document value to the form compared by qualifiesVsValues.
         */
        protected abstract Object convertValue(Object value) throws ContentException;

        protected abstract boolean qualifiesVsValues(Collection<Object> values) throws ContentException;

        /**
         * Always throws; declared boolean so that it can be returned from a switch.
         */
        protected boolean throwException(String errorMessage) throws ContentException
        {
            // The message names the property and the taxonomy or category the qualifier belongs
            // to.
            throw new ContentException(errorMessage + " for attribute " + m_qualifier.getProperty()
                    + " qualifier (mentioned in qualifier for taxonomy/category " + m_taxoCatName + ")");
        }
    }

    private static class TextAttributeEvaluator extends AbstractQualifierEvaluator
    {
        private TextAttributeEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            super(qualifier, docHandle, taxoCatName);
        }

        @Override
        protected Object convertValue(Object value)
        {
            // String.valueOf turns a null document value into the text null before it is stripped.
            return TextStripper.strip(String.valueOf(value));
        }

        @Override
        protected boolean qualifiesVsValues(Collection<Object> values) throws ContentException
        {
            // Both sides are stripped the same way.
            String qualifierValue = TextStripper.strip(m_qualifier.getValue());
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    // EQUAL matches when any stripped document value equals the stripped qualifier
                    // value, and NOT_EQUAL matches when none does.
                    return values.contains(qualifierValue);
                case NOT_EQUAL:
                    return !values.contains(qualifierValue);
                case CONTAINS:
                    return contains(values, qualifierValue);
                case DOES_NOT_CONTAIN:
                    return !contains(values, qualifierValue);
                case GREATER:
                    return isGreater(values, qualifierValue, false);
                case GREATER_EQUAL:
                    return isGreater(values, qualifierValue, true);
                case LESS:
                    // LESS is built as not greater-or-equal over all values, so it holds only when
                    // every value is below the qualifier value. Example: for values b and d
                    // against c, GREATER is true because d > c, and LESS is false for the same
                    // reason.
                    return !isGreater(values, qualifierValue, true);
                case LESS_EQUAL:
                    return !isGreater(values, qualifierValue, false);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        private static boolean contains(Collection<Object> values, String qualifierValue)
        {
            for (Object value : values)
            {
                // This is a substring test, so an empty qualifier value matches every value.
                if (((String) value).indexOf(qualifierValue) != -1)
                {
                    return true;
                }
            }
            return false;
        }

        private static boolean isGreater(Collection<Object> values, String qualifierValue, boolean orEqual)
        {
            for (Object value : values)
            {
                // Strings compare lexicographically by UTF-16 code unit, so a size written as "10"
                // sorts before "9".
                int comp = ((String) value).compareTo(qualifierValue);
                if (comp > 0 || orEqual && comp == 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    private static class BooleanAttributeEvaluator extends AbstractQualifierEvaluator
    {
        /**
         * parseBoolean lowercases its input before these lookups, so T, TRUE and 1 all give true.
         */
        private static final Collection<String> TRUES = Arrays.asList("true", "t", "1");
        private static final Collection<String> FALSES = Arrays.asList("false", "f", "0");

        private BooleanAttributeEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            super(qualifier, docHandle, taxoCatName);
        }

        @Override
        protected Object convertValue(Object value) throws ContentException
        {
            // Non-Boolean document values are parsed like the qualifier value, so a value such as
            // yes raises ContentException while the values are being cached.
            return value instanceof Boolean ? value : parseBoolean(String.valueOf(value));
        }

        @Override
        protected boolean qualifiesVsValues(Collection<Object> values) throws ContentException
        {
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    // Membership works because both sides are Boolean objects compared with
                    // Boolean.equals.
                    return values.contains(parseBoolean(m_qualifier.getValue()));
                case NOT_EQUAL:
                    return !values.contains(parseBoolean(m_qualifier.getValue()));
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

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
            // throwException always throws, so the null return below is never reached.
            throwException("Invalid boolean " + value);
            return null;
        }
    }

    /**
     * Provides the comparisons shared by value types with a natural order. Subclasses supply
     * convertValue and the parsing of the qualifier value into T.
     */
    private abstract static class NumericalAttributeEvaluator<T extends Comparable<T>> extends AbstractQualifierEvaluator
    {
        private NumericalAttributeEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            super(qualifier, docHandle, taxoCatName);
        }

        @Override
        protected boolean qualifiesVsValues(Collection<Object> values) throws ContentException
        {
            switch (m_qualifier.getOperation())
            {
                case EQUAL:
                    // The qualifier value is parsed again in each branch, and an unparseable one
                    // throws before any comparison is made.
                    return values.contains(parseNumericalValue(m_qualifier.getValue()));
                case NOT_EQUAL:
                    return !values.contains(parseNumericalValue(m_qualifier.getValue()));
                case GREATER:
                    return isGreater(values, parseNumericalValue(m_qualifier.getValue()), false);
                case GREATER_EQUAL:
                    return isGreater(values, parseNumericalValue(m_qualifier.getValue()), true);
                case LESS:
                    // As for text, LESS holds only when every document value is below the
                    // qualifier value.
                    return !isGreater(values, parseNumericalValue(m_qualifier.getValue()), true);
                case LESS_EQUAL:
                    return !isGreater(values, parseNumericalValue(m_qualifier.getValue()), false);
                default:
                    return throwException("Invalid operation " + m_qualifier.getOperation());
            }
        }

        protected abstract T parseNumericalValue(String value) throws ContentException;

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> boolean isGreater(Collection<Object> values, T qualifierValue, boolean orEqual)
        {
            for (Object value : values)
            {
                // The unchecked cast holds because the evaluator is chosen by attribute name, so
                // the cached values under this name were converted to T by the same subclass.
                int comp = ((T) value).compareTo(qualifierValue);
                if (comp > 0 || orEqual && comp == 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    private static class NumberAttributeEvaluator extends NumericalAttributeEvaluator<Double>
    {
        private NumberAttributeEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            super(qualifier, docHandle, taxoCatName);
        }

        @Override
        protected Object convertValue(Object value) throws ContentException
        {
            // Any Number is widened to a Double so that it compares with the parsed qualifier
            // value. Example: a Long size of 2048 becomes 2048.0 and equals a qualifier value
            // parsed as 2048.0.
            return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : parseNumericalValue(String.valueOf(value));
        }

        @Override
        protected Double parseNumericalValue(String value) throws ContentException
        {
            try
            {
                return QualifierValidationHelper.parseNumber(value);
            }
            catch (ParseException e)
            {
                throwException("Invalid number " + value);
                return null;
            }
        }
    }

    private static class DateAttributeEvaluator extends NumericalAttributeEvaluator<Date>
    {
        private DateAttributeEvaluator(Qualifier qualifier, FsDocHandle docHandle, String taxoCatName)
        {
            super(qualifier, docHandle, taxoCatName);
        }

        @Override
        protected Object convertValue(Object value) throws ContentException
        {
            // Document dates and qualifier dates are both cut to midnight, so EQUAL matches any
            // time on the same day.
            return value instanceof Date ? normalizeDate((Date) value) : parseNumericalValue(String.valueOf(value));
        }

        @Override
        protected Date parseNumericalValue(String value) throws ContentException
        {
            try
            {
                return normalizeDate(QualifierValidationHelper.parseDate(value));
            }
            catch (ParseException e)
            {
                throwException("Unsupported date format " + value);
                return null;
            }
        }

        /**
         * Dates are compared per calendar day.
         */
        private static Date normalizeDate(Date date)
        {
            // The calendar uses the JVM's default time zone, so where a day begins depends on the
            // machine that runs this.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }
}
