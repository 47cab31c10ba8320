package com.seldevia.cis.yvv.status;

/**
 * This is a generic result interface providing a {@link ProcessingStatus} object
 * containing all of the information related to the submitted document's processing. 
 *
 */
public interface ResultStatus {

 /**
  * Get information about the processed document.
  *
  * @return the docInfo  
  */
  String getDocInfo();

 /**
  * Gets the status (ProcessingStatus) object containing information about
  * the document's processing.
  *
  * @return the processing status.
  */
  ProcessingStatus getStatus();

 /**
  * Gets a summary of the processing status.
  *
  * @return the status summary.
  */
  String getStatusSummary();

  /**
   * Gets a summary of the processing results.
   *
   * @return the stats summary.
   */
   String getStatsSummary(); 
   
}// end of ResultStatus
