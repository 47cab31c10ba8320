package com.seldevia.cis.yvv.taxo;

/**
 * TEF oriented exception, that may be thrown when parsing files etc.
 */
public class TEFException extends Exception {
  public TEFException(final String s) {
    super(s);
  }

  /**
   * With only a cause, Throwable sets the message to the cause's toString, or null when the cause
   * is null.
   */
  public TEFException(final Throwable cause) {
    super(cause);
  }

  public TEFException(final String s, final Throwable cause) {
    super(s, cause);
  }
}
