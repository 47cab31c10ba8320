/*
 * Static factory that binds the public command types to their internal implementations: each
 * method passes its arguments unchanged to one implementation constructor and returns the new
 * object. Most commands come back as plain Command, while the four whose results callers read back
 * come back through a specific interface from this package, such as ClassifyDocumentCommand or
 * StopSchedulingDocsetCommand.
 */
package com.seldevia.cis.service.command;

import com.seldevia.cis.service.internal.command.ClassifyDocumentCommandImpl;
import com.seldevia.cis.service.internal.command.ClearAssignmentsDocsetCommand;
import com.seldevia.cis.service.internal.command.ClearAssignmentsDocumentCommand;
import com.seldevia.cis.service.internal.command.ClearAssignmentsTaxonomyCommand;
import com.seldevia.cis.service.internal.command.DeleteTaxonomyCommand;
import com.seldevia.cis.service.internal.command.StopSchedulingDocSetCommand;
import com.seldevia.cis.service.internal.command.StopServerCommand;
import com.seldevia.cis.service.internal.command.SynchronizeDocSetCommand;
import com.seldevia.cis.service.internal.command.SynchronizeTaxonomyCommand;
import com.seldevia.cis.service.internal.command.UpdateSystemUserCommand;

public class CommandFactory
{

    /**
     * The dummy argument is forwarded unchanged; the declared return type is the interface from
     * this package, while the object comes from the internal class of the same simple name.
     */
    public static GetServerVersionStringCommand createServerVersionStringCommand(int dummy)
    {
        // The internal class is fully qualified because importing it would clash with the
        // GetServerVersionStringCommand interface of this package.
        return new com.seldevia.cis.service.internal.command.GetServerVersionStringCommand(dummy);
    }

    public static Command createSynchronizeTaxonomyCommand(String taxonomyName,
                                                           CommandExecutionMode executionMode)
    {
        return new SynchronizeTaxonomyCommand(taxonomyName,
                                              executionMode);
    }

    /**
     * Unlike the other synchronize and clear commands, this one takes a forceForeground flag
     * instead of a CommandExecutionMode.
     */
    public static Command createSynchronizeDocSetCommand(
                                                         String docSetName,
                                                         boolean forceForeground)
    {
        return new SynchronizeDocSetCommand(docSetName,
                                            forceForeground);
    }

    public static Command createClearAssignmentsDocumentCommand(
                                                                String docId,
                                                                CommandExecutionMode executionMode)
    {
        return new ClearAssignmentsDocumentCommand(docId,
                                                   executionMode);
    }

    public static Command createClearAssignmentsDocsetCommand(
                                                              String docset,
                                                              CommandExecutionMode executionMode)
    {
        return new ClearAssignmentsDocsetCommand(docset,
                                                 executionMode);
    }

    public static Command createClearAssignmentsTaxonomyCommand(
                                                                String taxonomy,
                                                                boolean includeSubtaxonomies,
                                                                CommandExecutionMode executionMode)
    {
        return new ClearAssignmentsTaxonomyCommand(taxonomy,
                                                   includeSubtaxonomies,
                                                   executionMode);
    }

    /**
     * Returned as ClassifyDocumentCommand so the caller can read the error state and the
     * assignments; the document is named by id together with its docset.
     */
    public static ClassifyDocumentCommand createClassifyDocumentCommand(
                                                                        String docId,
                                                                        String docSet)
    {
        return new ClassifyDocumentCommandImpl(docId,
                                               docSet);
    }

    public static Command createDeleteTaxonomyCommand(String taxonomyName)
    {
        return new DeleteTaxonomyCommand(taxonomyName);
    }

    /**
     * Username, password and docbase reach the command in that order; the factory neither checks
     * nor changes them.
     */
    public static Command createUpdateSystemUserCommand(String username,
                                                        String password,
                                                        String docbase)
    {
        return new UpdateSystemUserCommand(username,
                                           password,
                                           docbase);
    }

    public static Command createStopServerCommand()
    {
        return new StopServerCommand();
    }

    public static GetDocsetInfoCommand createGetDocsetInfoCommand(
                                                                  String docsetName)
    {
        // Fully qualified for the same reason as the version command: the internal
        // GetDocsetInfoCommand shares its simple name with this package's interface.
        return new com.seldevia.cis.service.internal.command.GetDocsetInfoCommand(docsetName);
    }

    /**
     * The internal StopSchedulingDocSetCommand differs from the interface name only in its capital
     * S, so it can be imported; terminationTimeout is forwarded unchanged.
     */
    public static StopSchedulingDocsetCommand createStopSchedulingDocsetCommand(
                                                                                String docset,
                                                                                long terminationTimeout)
    {
        return new StopSchedulingDocSetCommand(docset,
                                               terminationTimeout);
    }

}
