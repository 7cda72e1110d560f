/*
 * Resolves the class name through SysParameterHome on every call and returns a fresh instance each
 * time, with nothing cached between calls.
 */
package com.jalratro.workbench.waiterutil;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

/**
 * The plug-in a module puts in place of a workbench base class (the *PlugInWaiter classes): the class
 * named by the system parameter "PLUG_IN." + the base's simple name, or the base itself when unset.
 */
public final class PlugIns {
    private PlugIns() {
    }

    public static <T> T get(Class<T> base) throws Exception {
        String className = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PLUG_IN." + base.getSimpleName());
        // A blank value keeps the base class; a named class needs a no-argument constructor, and
        // base.cast throws ClassCastException when that class is not a subtype of base.
        Class<?> type = className.trim().length() == 0 ? base : Class.forName(className.trim());
        return base.cast(type.getDeclaredConstructor().newInstance());
    }
}
