package com.seldevia.cis.yvv.util;

import java.text.Normalizer;

/**
 * Normalizes text for matching: lower case, accents removed ("H\u00d4TES" gives "hotes").
 * Each character is mapped to exactly one character, so positions in the text are kept.
 */
public class TextStripper {

    /** The stripped form of every UTF-16 character. */
    private static final char[] STRIPPED = new char[Character.MAX_VALUE + 1];

    static {
        for (int c = 0; c <= Character.MAX_VALUE; c++) {
            char stripped = (char) c;
            if (Character.isLetter(stripped)) {
                // The first character of the canonical decomposition is the letter without its
                // combining accents.
                char base = Normalizer.normalize(String.valueOf(stripped), Normalizer.Form.NFD).charAt(0);
                if (Character.isLetter(base)) {
                    stripped = base;
                }
                stripped = Character.toLowerCase(stripped);
            }
            STRIPPED[c] = stripped;
        }
    }

    public static char strip(final char c) {
        return STRIPPED[c];
    }

    public static String strip(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder stripped = new StringBuilder(text.length());
        strip(text, 0, text.length(), stripped);
        return stripped.toString();
    }

    /**
     * Appends the stripped characters [start, end) of the text to the buffer.
     */
    public static void strip(final CharSequence text, final int start, final int end, final StringBuilder stripped) {
        for (int i = start; i < end; i++) {
            stripped.append(STRIPPED[text.charAt(i)]);
        }
    }

    /**
     * Appends the characters [start, end) of the text to the buffer in lower case, accents kept
     * (the form the Snowball stemmers take).
     */
    public static void lowerCase(final CharSequence text, final int start, final int end, final StringBuffer lowered) {
        for (int i = start; i < end; i++) {
            lowered.append(Character.toLowerCase(text.charAt(i)));
        }
    }
}
