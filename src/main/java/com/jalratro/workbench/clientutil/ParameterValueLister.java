/*
 * Holds the shared lister. The default is assigned before the static block runs, so whatever
 * Extensions.install loads comes after it.
 */
package com.jalratro.workbench.clientutil;

/**
 * The shared lister of parameter values. The workbench adds no behaviour of its own here: the application installs its subclass
 * as the default (see Extensions).
 */
public class ParameterValueLister {
  public static ParameterValueLister defaultLister = new ParameterValueLister();

  static {
    Extensions.install(ParameterValueLister.class);
  }
}
