/*
 * Command that exposes information about one docset as its result.
 */
package com.seldevia.cis.service.command;

import com.seldevia.ci.IDocsetInfo;

public interface GetDocsetInfoCommand
    extends Command
{

    IDocsetInfo getDocsetInfo();

}
