package com.seldevia.cis.yvv.status;

import com.seldevia.cis.yvv.internal.status.ProcessingStatusImpl;

/**
 * Utility for creating instances of {@link ProcessingStatus}.
 * 
 * @see Status
 * @see Module
 * @see Issue
 */

public class ProcessingStatusFactory {

  /**
   * Create a {@link ProcessingStatus} with {@link Status#SUCCESS} status value and
   * {@link Module#UNDEFINED} as module value. 
   * 
   * @return a {@link ProcessingStatus} as described above
   */
  public static ProcessingStatus createSuccessStatus() {
    return createSuccessStatus(Module.UNDEFINED);
  }

  /**
   * Create a {@link ProcessingStatus} with {@link Status#SUCCESS} status value,
   * {@link Issue#UNDEFINED} issue value and a specific <code>module</code> value. 
   *
   * @param module status's module value 
   *
   * @return a {@link ProcessingStatus} as described above.
   */
  public static ProcessingStatus createSuccessStatus(final Module module) {
    // Success statuses always carry Issue.UNDEFINED, so their message is that constant's
    // description.
    return createIssueStatus(module, Status.SUCCESS, Issue.UNDEFINED);
  }

  /**
   * Create a {@link ProcessingStatus} with specific <code>module</code>, <code>status</code> and 
   * <code>issue</code> values.
   * <code>issue</code>'s description is used as the status's message  
   *  
   * @param module status's module value 
   * @param status status's status value 
   * @param issue status's issue value 
   *
   * @return a {@link ProcessingStatus} as described above.
   *
   * @throws NullPointerException if <code>issue</code> is <code>null</code>
   */
  public static ProcessingStatus createIssueStatus(final Module module, final Status status, final Issue issue) {
    // issue is dereferenced here, so a null issue throws NullPointerException before any status is
    // built.
    return createIssueStatus(module, status, issue, issue.getDescription());
  }

  /**
   * Create a {@link ProcessingStatus} representing an issue with an specific <code>cause</code>
   * <code>cause</code>'s message is used as the status's message, if the cause or its message is null then
   * <code>issue</code>'s description is used instead 
   * 
   * @param module status's module value 
   * @param status status's status value 
   * @param issue status's issue value 
   * @param cause status's cause
   *
   * @return a {@link ProcessingStatus} as described above
   */
  public static ProcessingStatus createIssueStatus(final Module module, final Status status, final Issue issue, final Throwable cause) {
    // The cause's own message wins; otherwise the issue's description is used. Because of the
    // ternary, issue is dereferenced only when cause or its message is null. A non-null issue is
    // therefore needed only in that case.
    final String issueMessage = (cause != null && cause.getMessage() != null) ? cause.getMessage() : issue.getDescription();
    return createIssueStatus(module, status, issue, issueMessage, cause);
  }

  /**
   * Create a {@link ProcessingStatus} representing an issue with an specific <code>issueMessage</code>
   * and no cause.
   * 
   * @param module status's module value 
   * @param status status's status value 
   * @param issue status's issue value 
   * @param issueMessage status's message
   * 
   * @return a {@link ProcessingStatus} as described above.
   */  
  public static ProcessingStatus createIssueStatus(final Module module, final Status status, final Issue issue, final String issueMessage) {
    // Unlike the Throwable overload, issueMessage is passed through unchanged, even when null.
    // There is no fallback to the issue's description.
    return createIssueStatus(module, status, issue, issueMessage, null);
  }
  
  /**
   * Create a {@link ProcessingStatus} representing an issue with an specific <code>issueMessage</code>
   * and <code>cause</code>.
   * 
   * @param module the module in which the status occurred
   * @param status the status for which the <code>ProcessingStatus</code> is created
   * @param issue the associated issue
   * @param issueMessage message describing the error/exception in detail
   * @param cause the cause of the error/warning
   * 
   * @return a <code>ProcessingStatus</code> as described above.
   */  
  public static ProcessingStatus createIssueStatus(final Module module, final Status status, final Issue issue, final String issueMessage, final Throwable cause) {
    // Every overload ends here. This method checks none of its arguments before constructing the
    // status.
    return new ProcessingStatusImpl(module, status, issue, issueMessage, cause); 
  }

}// eof ProcessingStatusFactory
