/*
 * Declares the operations that executable commands dispatch to from their process methods, one per
 * command type. Methods with a response type return the reply to send back, such as
 * DocumentClassificationResult for classifyDocument. The void ones go with commands like the clear
 * commands, whose process returns null.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.internal.communication.NegotiatedVersionListener;

public interface CommandProcessor {

  void setNegotiatedVersionListener(NegotiatedVersionListener negotiatedVersionListener);

  VersionNegotiationResponse negotiateVersion(NegotiateVersionCommand negotiateVersionCommand);

  void synchronizeTaxonomy(SynchronizeTaxonomyCommand synchronizeTaxonomyCommand);

  void deleteTaxonomy(DeleteTaxonomyCommand deleteTaxonomyCommand);

  void synchronizeDocSet(SynchronizeDocSetCommand synchronizeDocsetCommand);

  StopSchedulingDocSetResponse stopSchedulingDocSet(StopSchedulingDocSetCommand stopSchedulingDocSetCommand);

  GetDocsetInfoResponse getDocsetInfo(GetDocsetInfoCommand getDocsetInfoCommand);

  /**
   * Takes the concrete command class rather than the ClassifyDocumentCommand interface, so callers
   * hand over the internal implementation.
   */
  DocumentClassificationResult classifyDocument(ClassifyDocumentCommandImpl classifyDocumentCommand);

  ServerVersionStringResponse getServerVersionString(GetServerVersionStringCommand getServerVersionStringCommand);

  void stopServer(StopServerCommand stopServerCommand);

  void clearAssignmentsDocset(ClearAssignmentsDocsetCommand clearAssignmentsDocsetCommand);

  /**
   * Deprecated together with ClearAssignmentsTaxonomyCommand, which still calls it from its
   * process method.
   */
  @Deprecated
  public void clearAssignmentsTaxonomy(ClearAssignmentsTaxonomyCommand clearAssignmentsTaxonomyCommand);

  void clearAssignmentsDocument(ClearAssignmentsDocumentCommand clearAssignmentsDocumentCommand);

  void updateSystemUser(UpdateSystemUserCommand updateSystemUserCommand);

}
