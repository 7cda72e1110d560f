package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.util.HashMap;

/**
 * Opens the screen of an entity (a unit, a document...) by its key. The workbench opens none of
 * its own; the application installs a subclass that knows its entities (see Extensions).
 */
public class EntityDisplayer {
  public static EntityDisplayer defaultDisplayer = new EntityDisplayer();

  static {
    Extensions.install(EntityDisplayer.class);
  }

  /** Opens the entity; false when this displayer does not know the entity name. */
  public boolean display(Component parent, String entityName, HashMap<String, String> parameters, Object value) {
    return false;
  }
}
