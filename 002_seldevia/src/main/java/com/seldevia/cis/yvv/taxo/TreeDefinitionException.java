package com.seldevia.cis.yvv.taxo;

/**
 * Indicates an error condition during tree model setup
 */
public class TreeDefinitionException extends Exception {
  /**
   * Neither message nor cause is set, so getMessage returns null.
   */
  public TreeDefinitionException() {
    super();
  }

  public TreeDefinitionException(String s) {
    super(s);
  }

  public TreeDefinitionException(String s, Throwable cause) {
    super(s, cause);
  }
}
