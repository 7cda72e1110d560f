/*
 * Loads the replacement class with initialization, so its static initializer runs; a missing class
 * is ignored.
 */
package com.jalratro.workbench.clientutil;

/**
 * Loads the application's replacement of a replaceable client helper. The application keeps its
 * own versions under the same simple name in the package named by the system property
 * workbench.application.clientutil (default com.jalratro.crosslink.clientutil); loading such a
 * class runs its static initializer, which installs it as the default.
 */
class Extensions {
  static void install(Class<?> base) {
    // For ListTable with the property unset, the name is
    // com.jalratro.crosslink.clientutil.ListTable.
    String name = System.getProperty("workbench.application.clientutil", "com.jalratro.crosslink.clientutil")
        + "." + base.getSimpleName();
    try {
      // Uses the base class's loader; errors raised while initializing the class are not caught
      // here.
      Class.forName(name, true, base.getClassLoader());
    } catch (ClassNotFoundException e) {
      // No replacement: the workbench default stays.
    }
  }
}
