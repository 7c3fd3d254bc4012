package org.ow2.orchestra.facade.exception;

/**
 * Thrown when a redeployed WSDL port is not compatible with the one deployed before.
 */
public class IncompatibleWSDLException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message names the first difference found
   */
  public IncompatibleWSDLException(final String message) {
    // Keep the message exact, since callers print it and tests compare its full text.
    super(message);
  }
}
