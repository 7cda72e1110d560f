/*
 * Holds the shared coder. The default is assigned before the static block runs, so whatever
 * Extensions.install loads comes after it.
 */
package com.jalratro.workbench.clientutil;

/**
 * The shared coder of parameter values. The workbench adds no behaviour of its own here: the application installs its subclass
 * as the default (see Extensions).
 */
public class ParameterValueCoder {
  public static ParameterValueCoder defaultCoder = new ParameterValueCoder();

  static {
    Extensions.install(ParameterValueCoder.class);
  }
}
