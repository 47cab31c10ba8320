package com.seldevia.cis.yvv.status;

/**
 * ProcessingStatus represents the occurred status of a submitted document
 * within a specific module in the pipeline.
 * <br><br>
 * {@link Status}
 * Possible status values, indicates if there were any errors or warnings encountered, or if the operation finished successfully. 
 * <br><br>
 * {@link Module}
 * The module in which the status occurred. Its best to associate a module with 
 * the operation that was executed.
 * <br><br>
 * {@link Issue}
 * This applies only to error and warning statuses. It is enumerating the most 
 * common issues.
 * <br><br> 
 */
public interface ProcessingStatus {

  /**
   * Gets this ProcessingStatus's status value.
   * 
   * @return a status value: SUCCESS , WARNING, ERROR or EXTRACTION_ERROR.
   *
   * {@link Status}
   */
  Status getStatus();

  /**
   * Gets this ProcessingStatus's module value.
   *  
   * @return a module value describing the module in which this status occurred
   * 
   * {@link Module}  
   */
  Module getModule();

  /**
   * Gets this ProcessingStatus's issue value.
   * Issue values are enumerated
   * 
   * @return the exact issue related to the current status
   *  
   * {@link Issue}  
   */
  Issue getIssue();

  /**
   * Returns a description of the issue.
   * 
   * @return a textual description of the current issue
   */
  String getIssueMessage();

  /**
   * Retrieve the exception that caused this status to be returned, if such
   * exception is available. If not, will return <tt>null</tt>.
   * 
   * @return the exception that caused this status to be returned (if available), or <tt>null</tt> otherwise.
   */
  Throwable getCause();

} // end of ProcessingStatus interface
