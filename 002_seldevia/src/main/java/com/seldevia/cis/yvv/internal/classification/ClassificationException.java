package com.seldevia.cis.yvv.internal.classification;

/**
 * Base class for classification exceptions.
 */
class ClassificationException extends Exception {

  /**
   * Creates a ClassificationException.
   */
  ClassificationException() {
    super();
  }

  /**
   * Creates a ClassificationException with an error message.
   * @param message the error message
   */
  ClassificationException(final String message) {
    super(message);
  }

  /**
   * Creates a ClassificationException with a base exception.
   * @param cause the base exception
   */
  ClassificationException(final Throwable cause) {
    // The cause's message becomes this exception's message. A null cause throws
    // NullPointerException here.
    super(cause.getMessage(), cause);
  }

}
