package com.selnono.ssl.api;

public class SapiException extends java.lang.Exception
{
  /**
   * Simple Sapi exception class. Thrown when an exception occurs within the Sapi Api...
   * @param message The exception message
   * @param t Root exception
   */
  public SapiException(String message, Throwable t) {
    // Keeps the root exception as the cause so its stack trace is preserved.
    super(message, t);
  }

  /**
   * Simple Sapi exception class. Thrown when an exception occurs within the Sapi Api...
   * @param message The exception message
   */
  public SapiException(String message) {
    super(message);
  }

}
