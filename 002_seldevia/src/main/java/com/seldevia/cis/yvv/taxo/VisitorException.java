package com.seldevia.cis.yvv.taxo;

/**
 * Specific exception thrown by visitors when a visit cannot be completed.
 *
 * @see TaxoTreeVisitor
 */
public class VisitorException extends Exception {
  public VisitorException(String message) {
    super(message);
  }

  /**
   * Only Exception causes are accepted, not Errors. The message becomes the cause's toString, or
   * null when the cause is null.
   */
  public VisitorException(Exception cause) {
    super(cause);
  }

  public VisitorException(String message, Exception cause) {
    super(message, cause);
  }
}
