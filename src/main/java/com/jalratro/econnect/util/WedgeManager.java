/*
 * Looks up the comma-separated wedge class names of a point in the current session owner's
 * parameters, creates each class once through its no-argument constructor, caches it by class
 * name, and runs the wedges in order with the same key. Wedge exceptions propagate to the caller
 * unchanged.
 */
package com.jalratro.econnect.util;

import com.jalratro.econnect.plant.WaiterFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the wedges that the settings' wedge table enters at a point:
 * wedge.POINT=class[,class...], where POINT is the waiter class name and operation, for example
 * wedge.com.jalratro.crosslink.logistics.delivering.waiter.GoodsDeliveryNoteWaiter.deliver.
 * Each wedge class is made once and kept; they run in the order given.
 */
public final class WedgeManager {
    private static final Map<String, Wedge> WEDGES = new ConcurrentHashMap<String, Wedge>();

    private WedgeManager() {
    }

    /** Runs the wedges of point with key; returns the result of the last one, or null when none is entered. */
    public static Object run(String point, Object key) throws Exception {
        // The names are read from the settings on every call, while the created wedges stay
        // cached.
        String names = WaiterFactory.getSession().getOwner().getParameters().getProperty("wedge." + point);
        Object result = null;
        if (names != null) {
            // Blank entries, as in "A,,B" or after a trailing comma, are skipped; an exception
            // from one wedge stops the ones after it.
            for (String name : names.split(",")) {
                name = name.trim();
                if (name.length() > 0) {
                    Wedge wedge = WEDGES.get(name);
                    if (wedge == null) {
                        // The cached instance is shared by every point and thread that names the
                        // same class.
                        wedge = (Wedge) Class.forName(name).getDeclaredConstructor().newInstance();
                        WEDGES.put(name, wedge);
                    }
                    // Only the last wedge's result is returned; earlier results are dropped.
                    result = wedge.run(key);
                }
            }
        }
        return result;
    }
}
