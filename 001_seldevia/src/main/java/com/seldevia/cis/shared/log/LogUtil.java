package com.seldevia.cis.shared.log;

import java.util.Map;

public class LogUtil {

    private final static int FIRST_STACK_CLASSES_COUNT = 4;

    /**
     * Returns up to three caller frames as "Class.method", outermost first and joined by " > ".
     * With fewer than three frames the result is empty.
     */
    public static String getFirstStackClasses() {
        final StringBuilder stack = new StringBuilder();
        final StackTraceElement[] stackTraceElts = Thread.currentThread().getStackTrace();

        // Walks indices from min(length - 1, 4) down to 2, so indices 0 and 1 are never printed.
        // On common JVMs those are getStackTrace and this method itself.
        for (int i = Math.min(stackTraceElts.length - 1, FIRST_STACK_CLASSES_COUNT); i >= 2; i--) {
            if (stack.length() != 0) {
                stack.append(" > ");
            }
            String className = extractClassSimpleName(stackTraceElts[i].getClassName());
            stack.append(className).append(".").append(stackTraceElts[i].getMethodName());
        }

        return stack.toString();
    }

    /**
     * Converts string stack trace from a given array of {@code StackTraceElement} by formatting a string
     * similar to the one returned by method {@code Throwable.printStackTrace}.
     *
     * @param stackTraceElements array of stack trace elements that represent a stack trace
     * @return a string similar to the one provided by method {@code Throwable.printStackTrace}
     */
    public static String convertStackTraceToString(StackTraceElement[] stackTraceElements) {
        final StringBuilder stackTraceBuilder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            // Each frame is preceded by a newline and tab, so a non-empty result starts with a
            // newline, and an empty array gives "".
            stackTraceBuilder.append("\n\tat ").append(stackTraceElement);
        }
        return stackTraceBuilder.toString();
    }

    /**
     * For a given exception return its stack trace formatted as a string.
     *
     * @param t the exception for which to return the stack trace.
     * @return the stack trace for 't' or null if 't' is null.
     */
    public static String getStringStackTrace(final Throwable t) {
        // Appends only this throwable's frames, after its toString(). Causes and suppressed
        // exceptions are not included.
        return (t == null) ? null : t + convertStackTraceToString(t.getStackTrace());
    }

    /**
     * One "key=value" per line in the map's iteration order, with no trailing newline. An empty
     * map gives "".
     */
    public static String toString(final Map map) {
        final StringBuilder sBuilder = new StringBuilder();

        for (Object entry : map.entrySet()) {
            Map.Entry mapEntry = (Map.Entry) entry;
            if (sBuilder.length() != 0) {
                sBuilder.append('\n');
            }

            sBuilder.append(mapEntry.getKey()).append('=').append(mapEntry.getValue());
        }

        return sBuilder.toString();
    }

    private static String extractClassSimpleName(final String className) {
        final int dotIndex = className.lastIndexOf('.');
        // Nested classes keep their "$" part, e.g. "a.b.Outer$Inner" becomes "Outer$Inner".
        return (dotIndex == -1) ? className : className.substring(dotIndex + 1);
    }
}
