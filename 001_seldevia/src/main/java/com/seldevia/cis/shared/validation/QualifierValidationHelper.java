package com.seldevia.cis.shared.validation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Operations, value types and value formats of category qualifiers, shared by the taxonomy
 * definitions and the qualifier evaluators.
 */
public class QualifierValidationHelper {

    /** The date format of qualifier values. */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public enum Operation {
        EQUAL, NOT_EQUAL, CONTAINS, DOES_NOT_CONTAIN, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL;

        /**
         * @return the name of the operation in taxonomy definitions (e.g. "equal", "not_equal")
         */
        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }

        /**
         * @return the operation of the given name (case ignored), or null if there is none
         */
        public static Operation parseOperation(String name) {
            for (Operation operation : values()) {
                if (operation.getName().equalsIgnoreCase(name)) {
                    return operation;
                }
            }
            return null;
        }
    }

    /**
     * Types of qualifier values; numbers and dates can't be searched for substrings, and a null
     * value can only be tested for (in)equality.
     */
    public enum Type {
        NULL(EnumSet.of(Operation.EQUAL, Operation.NOT_EQUAL)),
        NUMBER(EnumSet.complementOf(EnumSet.of(Operation.CONTAINS, Operation.DOES_NOT_CONTAIN))),
        DATE(EnumSet.complementOf(EnumSet.of(Operation.CONTAINS, Operation.DOES_NOT_CONTAIN))),
        TEXT(EnumSet.allOf(Operation.class));

        private final Set<Operation> m_supportedOperations;

        private Type(Set<Operation> supportedOperations) {
            m_supportedOperations = supportedOperations;
        }

        /**
         * An unknown (null) operation is not rejected here: it is reported where it is parsed.
         */
        public boolean isOperationSupported(Operation operation) {
            return operation == null || m_supportedOperations.contains(operation);
        }
    }

    /**
     * Parses a decimal number such as "-1" or "1.00"; the whole value must be a number.
     */
    public static Double parseNumber(String value) throws ParseException {
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setGroupingUsed(false);
        String trimmed = (value == null) ? "" : value.trim();
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(trimmed, position);
        if (number == null || position.getIndex() != trimmed.length()) {
            throw new ParseException("Not a number: " + value, position.getErrorIndex());
        }
        return number.doubleValue();
    }

    /**
     * Parses a date such as "1970-01-01".
     */
    public static Date parseDate(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("Not a date: null", 0);
        }
        String trimmed = value.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = createDateFormat().parse(trimmed, position);
        if (date == null || position.getIndex() != trimmed.length()) {
            throw new ParseException("Not a date: " + value, position.getErrorIndex());
        }
        return date;
    }

    /**
     * Formats a date as {@link #parseDate(String)} reads it.
     */
    public static String formatDate(Date date) {
        return createDateFormat().format(date);
    }

    private static SimpleDateFormat createDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        format.setLenient(false);
        return format;
    }
}
