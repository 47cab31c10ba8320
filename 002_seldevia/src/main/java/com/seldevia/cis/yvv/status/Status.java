package com.seldevia.cis.yvv.status;

/**
 * Status enumeration containing all the possible values of the status. 
 * In case of an ERROR or a WARNING, a {@link Module} and {@link Issue} should
 * be associated in order for the status to make sense.
 * <br><br>
 * There are two levels of error: {@link #ERROR} and {@link #EXTRACTION_ERROR}. 
 * <br>
 * <tt>ERROR</tt> means that yvv was able to extract a part or all of 
 * the document's content before a given module failed to execute properly. 
 * <br>
 * <tt>EXTRACTION_ERROR</tt> means that yvv failed to extract any reliable text 
 * from the given document. This can happen in a multitude of different 
 * situations: broken file (couldn't open it, could not read it entirely...), 
 * file is password locked or encrypted, document is in an unknown or 
 * unsupported format, etc. 
 */
public enum Status {

  /** Success state: no errors or warnings encountered.*/
  SUCCESS, 
  /** 
   * In a warning state the submitted document's processing finished and a valid result is returned, but
   * some exceptional situation was encountered during the processing. 
   */
  WARNING,  
  /** 
   * In an error state the submitted document's processing may not have finished or the  
   * returned results may not be valid in their entirety. 
   */
  ERROR,  
  /** 
   * The document could not be processed correctly: it's either invalid, corrupted, 
   * encrypted, using an unknown format, or otherwise unusable. 
   */
  EXTRACTION_ERROR;
  
  /**
   * Is this status a error?
   *
   * @return <code>true</code> if this status instance value is {@link #ERROR} or {@link #EXTRACTION_ERROR}, <code>false</code> otherwise.
   */
   public boolean isError() {
     // WARNING is not an error, because its processing finished with a valid result. ERROR and
     // EXTRACTION_ERROR both return true, so callers that must tell partial extraction from total
     // failure compare against EXTRACTION_ERROR directly.
     switch(this) {
       case ERROR:
       case EXTRACTION_ERROR:
         return true;
       default:
         return false;
     }
   }
   
} // end of Status enum
