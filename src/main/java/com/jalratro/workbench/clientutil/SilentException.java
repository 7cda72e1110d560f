/*
 * An unchecked exception with no message, so it can leave any method that has no throws clause.
 */
package com.jalratro.workbench.clientutil;

/**
 * Aborts an operation the user has already been told about (or chose to cancel), so the caller
 * stops without showing another message.
 */
public class SilentException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public SilentException() {
    super();
  }
}
