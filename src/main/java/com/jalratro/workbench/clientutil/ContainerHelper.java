/*
 * Collects the components of a given type anywhere below a container by walking the component tree
 * depth-first.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

/**
 * Searches the component tree of a container.
 */
public class ContainerHelper {
  /** Adds to found every component below root (at any depth) that is an instance of type. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void listComponents(Container root, List found, Class<?> type) {
    // The root itself is never tested, and each match is added before its own descendants.
    for (Component component : root.getComponents()) {
      if (type.isInstance(component)) {
        found.add(component);
      }
      if (component instanceof Container) {
        listComponents((Container) component, found, type);
      }
    }
  }
}
