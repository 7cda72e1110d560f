package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.ReadRow;

import java.util.HashMap;

/**
 * The named queries that turn row values into parameter values (e.g. a number into an id); the
 * application registers its own in defaultQueries.
 */
public class ParameterValueQuery {
  protected static HashMap<String, ParameterValueQueryable> defaultQueries = new HashMap<String, ParameterValueQueryable>();

  static {
    Extensions.install(ParameterValueQuery.class);
  }

  /** Runs the named query; an unknown name is an error. */
  public static Object query(String name, ReadRow row, String binding) {
    ParameterValueQueryable query = defaultQueries.get(name);
    if (query == null) {
      throw new IllegalArgumentException("Unknown parameter value query: " + name);
    }
    return query.query(row, binding);
  }
}
