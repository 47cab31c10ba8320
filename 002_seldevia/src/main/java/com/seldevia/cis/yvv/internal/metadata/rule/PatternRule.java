package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule responsible for running provided pattern over zone of plain text, optionally
 * collecting all occurrences of the pattern and passing them to the member sub-rule
 * for processing.
 * 
 */
class PatternRule extends MEProcessingRule {
    
    private final Pattern m_pattern;
    private final boolean m_collectAllOccurrences;

    PatternRule(String pattern) {
        this(pattern, false);
    }
    
    PatternRule(String pattern, boolean collectAllOccurrences) {
        this(pattern, collectAllOccurrences, (MERule)null);
    }
    
    PatternRule(String pattern, boolean collectAllOccurrences, MERule subRule) {
        this(pattern, collectAllOccurrences, false, subRule);
    }
    
    PatternRule(String pattern, boolean collectAllOccurrences, boolean caseInsensitive, MERule subRule) {
        super(subRule);
        // MULTILINE is always on, so ^ and $ match at each line boundary inside the zone.
        // UNICODE_CASE extends case folding to non-ASCII letters.
        int options = Pattern.MULTILINE;
        if (caseInsensitive) {
            options |= Pattern.CASE_INSENSITIVE;
            options |= Pattern.UNICODE_CASE;
        }
        // An invalid pattern fails here with PatternSyntaxException, when the rule is built rather
        // than when it runs.
        m_pattern = Pattern.compile(pattern, options);
        m_collectAllOccurrences = collectAllOccurrences;
    }

    @Override
    protected MERuleResult doProcess(final TextZone target, final MEContext context) throws MetadataExtractionException {
        if (m_collectAllOccurrences) {
            return processAllOccurrences(target, context);
        }
        else {
            return processFirstOccurrence(target, context);
        }
    }
    
    private MERuleResult processFirstOccurrence(final TextZone target, final MEContext context) throws MetadataExtractionException {
        CharSequence sequence = target.toCharSequence();
        Matcher matcher = m_pattern.matcher(sequence);
        if (matcher.find()) {
            // get zone start/end position within original text
            final MatchResult matchResult = matcher.toMatchResult();
            final int startIndex = matchResult.start();
            final int endIndex = matchResult.end();
            // drill down to sub-zone of the match
            TextZone subTarget = target.toSubZone(startIndex, endIndex);
            // return result of sub-rule if available or value built by buildValue method
            return hasSubRule() ? getSubRule().process(subTarget, context) : new MERuleResult(buildValue(subTarget, context));
        }
        else {
            // No match yields the shared NULL result, never an empty one.
            return MERuleResult.NULL;
        }
    }
    
    /**
     * Every match is handled in order. Sub-rule NULL results add nothing. NULL is returned, not an
     * empty result, when nothing was collected.
     */
    private MERuleResult processAllOccurrences(final TextZone target, final MEContext context) throws MetadataExtractionException {
        CharSequence sequence = target.toCharSequence();
        Matcher matcher = m_pattern.matcher(sequence);
        List<ExtractedMetadataValue> values = new ArrayList<ExtractedMetadataValue>();
        while (matcher.find()) {
            // get zone start/end position within original text
            final MatchResult matchResult = matcher.toMatchResult();
            final int startIndex = matchResult.start();
            final int endIndex = matchResult.end();
            // drill down to sub-zone of the match
            TextZone subTarget = target.toSubZone(startIndex, endIndex);
            if (hasSubRule()) {
                MERuleResult subResult = getSubRule().process(subTarget, context);
                if (subResult != MERuleResult.NULL) {
                    values.addAll(subResult.getValues()); // collect values produced by the sub-rule
                }
            }
            else {
                values.add(buildValue(subTarget, context));
            }
            // This is called once per match, after that match's values are collected and before
            // the matcher searches on.
            target.relocate();
        }
        if (values.isEmpty()) {
            return MERuleResult.NULL;
        }
        else {
            return new MERuleResult(values);
        }
    }

    /**
     * Builds the value of a match: the zone's cleaned text, sourced at the zone's position.
     *
     * @return the value, or null if the cleaned text is empty
     */
    private ExtractedMetadataValue buildValue(final TextZone zone, final MEContext context) {
        ExtractedMetadataSource source =
            new ExtractedMetadataSource(Collections.singletonList(zone.createPosition()), context.createTrace());
        return ExtractedMetadataValueFactory.createValue(zone.toString(), source);
    }

    @Override
    protected void printFields(int indentLevel, StringBuilder output) {
        // This rule's own fields are printed before the inherited ones.
        output.append(" m_pattern=\"").append(m_pattern.pattern()).append('"');
        output.append(", m_collectAllOccurrences=").append(m_collectAllOccurrences);
        super.printFields(indentLevel, output);
    }

}
