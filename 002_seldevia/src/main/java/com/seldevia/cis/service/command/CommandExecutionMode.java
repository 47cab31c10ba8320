/*
 * Execution modes, production or test, passed to several command constructors.
 */
package com.seldevia.cis.service.command;

public enum CommandExecutionMode {

    PRODUCTION, TEST;

}
