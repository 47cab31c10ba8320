/*
 * Command whose result tells whether the targeted docset has terminated.
 */
package com.seldevia.cis.service.command;

public interface StopSchedulingDocsetCommand
    extends Command
{

    boolean isDocsetTerminated();

}
