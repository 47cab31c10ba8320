/*
 * Names the two run modes, each carrying a numeric code from getExecutionCode (PRODUCTION 1, TEST
 * 2), and converts to them from the command-level enum or from text.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.command.CommandExecutionMode;

public enum ExecutionMode {
    PRODUCTION(1),
    TEST(2);

    ExecutionMode(int code) {
        m_code = code;
    }

    public int getExecutionCode() {
        return m_code;
    }

    public static ExecutionMode convertExecutionMode(CommandExecutionMode commandExecutionMode) {
        switch (commandExecutionMode) {
            case PRODUCTION:
                return PRODUCTION;
            case TEST:
                return TEST;
            default:
                // With assertions disabled, an unmatched value falls back to TEST.
                assert false : "Unsupported execution mode: " + commandExecutionMode;
                return TEST;
        }
    }

    /**
     * Matches the constant name ignoring case, so "test" gives TEST; null or unknown text throws.
     */
    public static ExecutionMode parseExecutionMode(String mode) throws IllegalArgumentException {
        for (ExecutionMode executionMode : values()) {
            if (executionMode.toString().equalsIgnoreCase(mode)) {
                return executionMode;
            }
        }
        throw new IllegalArgumentException("Invalid execution mode (" + mode + ")");
    }

    private static final int PRODUCTION_CODE = 1;
    private static final int TEST_CODE = 2;

    private final int m_code;
}
