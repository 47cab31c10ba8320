/*
 * Command that exposes the server's version string as its result.
 */
package com.seldevia.cis.service.command;

public interface GetServerVersionStringCommand
    extends Command
{

    String getVersionString();

}
