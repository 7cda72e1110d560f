/*
 * Keeps a list of static cleaner methods that caches register by name, and calls each of them in
 * registration order when clear() runs.
 */
package com.jalratro.workbench.clientutil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The client-side caches (code tables, parameters...) register a static method that empties them;
 * clear() empties all of them, so the next use reloads fresh data from the server.
 */
public class BufferPool {
  private static final ArrayList<Method> cleaners = new ArrayList<Method>();

  public static synchronized void register(Class<?> owner, String staticMethod) {
    try {
      // Only a declared method with no parameters is found, and it must be static because clear()
      // invokes it with no target.
      Method method = owner.getDeclaredMethod(staticMethod);
      method.setAccessible(true);
      if (!cleaners.contains(method)) {
        cleaners.add(method);
      }
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(owner.getName() + " has no method " + staticMethod + "()", e);
    }
  }

  public static synchronized void clear() throws Exception {
    for (Method method : cleaners) {
      // An exception from one cleaner ends the loop, so the cleaners after it do not run.
      method.invoke(null);
    }
  }
}
