/*
 * Decides whether a string is a valid mask and whether it avoids symbol clashes. isMaskPattern
 * rejects unescaped regex operator characters using a precompiled pattern, then checks that each
 * backslash escapes an allowed character. isFastMaskPattern parses the mask with ACPattern and
 * applies the same test that compile uses to keep a mask out of the clashing group.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaskPatternValidator
{
    private static final char[] MASK_PATTERN_UNSUPPORTED_CHARS = {'?', '*', '+', '{', '}', '(', ')', '[', ']', '^', '$'};
    private static final Pattern MASK_PATTERN_UNSUPPORTED_CHARS_PATTERN = getMaskPatternUnsupportedChars();
    private static final Collection<Character> MASK_PATTERN_SUPPORTED_ESCAPED_CHARS = getMaskPatternSupportedEscapedChars();

    public static boolean isMaskPattern(String pattern)
    {
        Matcher matcher = MASK_PATTERN_UNSUPPORTED_CHARS_PATTERN.matcher(pattern);
        if (matcher.find())
        {
            return false;
        }

        // Each escape consumes two characters, so the search resumes at escapeIndex + 2; "\\d" is
        // therefore a literal backslash followed by 'd', not a digit symbol. A lone backslash at
        // the end is accepted.
        int escapeIndex = pattern.indexOf('\\');
        while (escapeIndex != -1 &&
               escapeIndex + 1 < pattern.length())
        {
            char escapedChar = pattern.charAt(escapeIndex + 1);
            if (! MASK_PATTERN_SUPPORTED_ESCAPED_CHARS.contains(escapedChar))
            {
                return false;
            }
            escapeIndex = pattern.indexOf('\\', escapeIndex + 2);
        }

        return true;
    }

    public static boolean isFastMaskPattern(String pattern)
    {
        assert isMaskPattern(pattern);

        ACPattern pat = new ACPattern(pattern);
        // True exactly when compile would put the mask in the plain group or in a non-clashing
        // symbolic set; the assertion requires the mask to be valid first.
        return ! pat.isSymbolic() || ! pat.hasSymbolConflict();
    }

    private static Pattern getMaskPatternUnsupportedChars()
    {
        StringBuilder unsupportedChars = new StringBuilder(30);

        for (char c : MASK_PATTERN_UNSUPPORTED_CHARS)
        {
            if (unsupportedChars.length() > 0)
            {
                unsupportedChars.append('|');
            }
            // Each alternative is the character after an even run of backslashes at the start of
            // the input or after a non-backslash, so "a*" and "a\\*" are rejected and "a\*" passes.
            unsupportedChars.append("(?:\\A|[^\\\\])(?:\\\\\\\\)*\\").append(c);
        }

        return Pattern.compile(unsupportedChars.toString());
    }

    private static Collection<Character> getMaskPatternSupportedEscapedChars()
    {
        // Allowed escapes are the operator characters themselves, the symbol letters 'd' and 'l',
        // backslash and '.'.
        Collection<Character> supportedEscapedChars =
                new ArrayList<Character>(20);

        for (char c : MASK_PATTERN_UNSUPPORTED_CHARS)
        {
            supportedEscapedChars.add(c);
        }
        supportedEscapedChars.addAll(ACSymbolSet.getSupportedSymbols());
        supportedEscapedChars.add('\\');
        supportedEscapedChars.add('.');

        return Collections.unmodifiableCollection(supportedEscapedChars);
    }
}
