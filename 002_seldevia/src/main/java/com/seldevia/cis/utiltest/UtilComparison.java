/*
 * Compares two texts while ignoring carriage returns and line feeds, and describes the first
 * mismatch for test failure messages. getDiffIndexes walks both sequences in step, skipping runs
 * of end-of-line characters on each side, and returns the indexes where the next other characters
 * differ, or null when the texts match. areEqualIgnoreEOL uses only that null check. diff adds
 * both lengths, an excerpt around each index and the differing character with its numeric code.
 */
package com.seldevia.cis.utiltest;

/** Comparison utility class. For test only. */
public class UtilComparison
{
    private static final int DIFF_CONTEXT_LENGTH = 100;  // total actual length is DIFF_CONTEXT_LENGTH+1

    public static boolean areEqualIgnoreEOL(CharSequence s1, CharSequence s2)
    {
        return getDiffIndexes(s1, s2) == null;
    }

    public static String diff(String reference, String result)
    {
        int[] diffIndexes = getDiffIndexes(reference, result);
        if (diffIndexes == null)
        {
            return null;
        }

        StringBuilder diffDescription = new StringBuilder("Diff:");
        diffDescription.append("\n  reference.length=").append(reference.length()).append(" result.length=").append(result.length());
        diffDescription.append("\n  reference: at index=").append(diffIndexes[0]);
        // An index of -1 means that side had no character to compare, e.g. comparing "" with "x"
        // gives {-1, 0}.
        if (diffIndexes[0] != -1)
        {
            diffDescription.append(" [").append(getDiffContext(reference, diffIndexes[0])).append("]");
            diffDescription.append(" diff char=").append(reference.charAt(diffIndexes[0])).append(" (").append((int) reference.charAt(diffIndexes[0])).append(")");
        }
        diffDescription.append("\n  result:    at index=").append(diffIndexes[1]);
        if (diffIndexes[1] != -1)
        {
            diffDescription.append(" [").append(getDiffContext(result, diffIndexes[1])).append("]");
            diffDescription.append(" diff char=").append(result.charAt(diffIndexes[1])).append(" (").append((int) result.charAt(diffIndexes[1])).append(")");
        }
        return diffDescription.toString();
    }

    /**
     * Compares the contents of two character sequences ignoring the end of lines.
     * Returns the indexes of the first two characters that differ, or null
     * if both sequences are equal.
     */
    private static int[] getDiffIndexes(CharSequence s1, CharSequence s2)
    {
        int index1 = 0;
        int index2 = 0;
        int length1 = s1.length();
        int length2 = s2.length();

        for (; index1 < length1 && index2 < length2; index1++, index2++)
        {
            char c1 = s1.charAt(index1);
            // Skips a run of CR/LF so "a\r\nb" and "a\nb" compare 'b' with 'b'. If the run reaches
            // the end, the index stays on the last character and c1 becomes '\n' for the
            // comparison.
            while (isEndOfLine(c1))
            {
                index1++;
                if (index1 == length1)
                {
                    c1 = '\n';
                    index1--;
                    break;
                }
                c1 = s1.charAt(index1);
            }

            char c2 = s2.charAt(index2);
            while (isEndOfLine(c2))
            {
                index2++;
                if (index2 == length2)
                {
                    c2 = '\n';
                    index2--;
                    break;
                }
                c2 = s2.charAt(index2);
            }

            if (c1 != c2)
            {
                return new int[] { index1, index2 };
            }
        }

        // Content is identical until min(length1,length2)
        if (index1 != length1 || index2 != length2)
        {
            // There are more characters in either s1 or s2
            // Check whether s1 or s2 ends with end of lines
            for (; index1 < length1; index1++)
            {
                char c1 = s1.charAt(index1);
                if (!isEndOfLine(c1))
                {
                    // The other index points at its last character; "abc" against "ab" gives {2,
                    // 1}.
                    return new int[] { index1, index2 - 1 };
                }
            }
            for (; index2 < length2; index2++)
            {
                char c2 = s2.charAt(index2);
                if (!isEndOfLine(c2))
                {
                    return new int[] { index1 - 1, index2 };
                }
            }
        }

        // s1 and s2 are equal
        return null;
    }

    private static boolean isEndOfLine(char c)
    {
        return c == '\r' || c == '\n';
    }

    private static String getDiffContext(String s, int diffIndex)
    {
        // The window starts half the context length before the mismatch: index 200 gives
        // characters 150 to 250, and index 30 starts at 0. Any side that is cut is marked with
        // "...".
        int startIndex = Math.max(diffIndex - DIFF_CONTEXT_LENGTH / 2, 0);
        int endIndex = Math.min(startIndex + DIFF_CONTEXT_LENGTH + 1, s.length());
        StringBuilder diffContext = new StringBuilder();
        if (startIndex != 0)
        {
            diffContext.append("...");
        }
        diffContext.append(s, startIndex, endIndex);
        if (endIndex != s.length())
        {
            diffContext.append("...");
        }
        return diffContext.toString();
    }
}
