/*
 * Prepares a cleaned repository around each test through UtilDfcReloaded and provides two helpers:
 * one builds a CISClientManager aimed at the server port read from the properties, the other
 * creates a document, a taxonomy and a docset and returns commands that refer to their ids.
 * createCommands reads m_udr, so it depends on doSetUp having run first. The test method itself
 * has an empty body.
 */
package com.seldevia.cis.service.internal.communication;

import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.adapter.dfc.UtilDfcReloaded;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A set of unit tests that check client server communication for different client version.
 */
public class TestCommandCompatibility_6_7_SP2 extends ServiceTestCase
{
// protected methods ---------------------------------------------------------

   @Override
protected void doSetUp() throws Exception
   {
      // A fresh helper is built for each test, and the repository is cleaned straight away so ids
      // created later do not clash with leftovers from earlier runs.
      m_udr = new UtilDfcReloaded(true, true);
      m_udr.cleanDocbase();
   }

   @Override
protected void doTearDown() throws Exception
   {
      // The second clean removes whatever the test created, so the next test starts from the same
      // state.
      m_udr.cleanDocbase();
   }
   /**
    * Currently performs no checks.
    */
   @SuppressWarnings("unused")
public void testAllCommands() throws Exception
   {
   }

// private methods -----------------------------------------------------------

   private CISClientManager createCISClientManager(CISProperties properties)
      throws ConfigurationException
   {
      // Validation comes before reading the port; both can fail with the ConfigurationException
      // this method declares.
      ServerProperty.validate(properties);
      int port = ServerProperty.SERVER_PORT.getIntValue(properties);

      // Because the host is localhost, the server under test has to run on the same machine.
      return new CISClientManager("localhost", port);
   }

   private Collection<Command> createCommands() throws Exception
   {
      String docFileName = "docOneCategory1.doc";
      String taxoFileName = "taxoOneCategory.xml";
      String taxoName =  "Products Example";
      CommandExecutionMode commandExecutionMode = CommandExecutionMode.PRODUCTION;
      // The boolean follows the mode, so a single edit to commandExecutionMode switches both the
      // command arguments and the flags passed to m_udr.
      boolean production = (commandExecutionMode == CommandExecutionMode.PRODUCTION);

      // The order matters: the taxonomy id is only available after importTaxonomy registers it
      // under taxoName, and the docset id only after getOrCreateDocsetAndDocsetRun has run.
      IDfId docId = m_udr.createTestDocument(getResources().getTestFile(docFileName));
      File taxo = getResources().getTestFile(taxoFileName);
      m_udr.importTaxonomy(taxo,  taxoName);
      IDfId taxoId = m_udr.getTaxonomy(taxoName).getObjectId();
      m_udr.synchronizeTaxonomy(taxoName, production);
      m_udr.getOrCreateDocsetAndDocsetRun(production, Language.ENGLISH);
      IDfId docsetId = m_udr.getDocsetId();

      // Each command is built from the ids gathered above, and the list keeps the order in which
      // they are added.
      Collection<Command> commands = new ArrayList<Command>();
      commands.add(CommandFactory.createServerVersionStringCommand(0));
      commands.add(CommandFactory.createSynchronizeDocSetCommand(docsetId.getId(), false));
      commands.add(CommandFactory.createSynchronizeTaxonomyCommand(taxoId.getId(), commandExecutionMode));
      commands.add(CommandFactory.createClassifyDocumentCommand(docId.getId(), docsetId.getId()));
      commands.add(CommandFactory.createClearAssignmentsDocsetCommand(docsetId.getId(),
                                                                      commandExecutionMode));
      commands.add(CommandFactory.createClearAssignmentsDocumentCommand(docId.getId(),
                                                                        commandExecutionMode));
      commands.add(CommandFactory.createClearAssignmentsTaxonomyCommand(taxoId.getId(), false,
                                                                        commandExecutionMode));
      commands.add(CommandFactory.createUpdateSystemUserCommand("titi", "toto", "testcompatibility"));
      commands.add(CommandFactory.createDeleteTaxonomyCommand(taxoId.getId()));
      // Stop server is added last, so every other command comes before it in the list.
      commands.add(CommandFactory.createStopServerCommand());

      return commands;
   }

// private data --------------------------------------------------------------

   private UtilDfcReloaded m_udr;
}
