/*
 * Finds a plug-in implementation of an interface through ServiceLoader on first request and caches
 * it in a concurrent map, so later calls for that interface return the same instance.
 */
package com.jalratro.econnect.util;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plug-in units: the implementation of an interface that an installation provides through
 * META-INF/services/&lt;interface name&gt; on the class path (one instance per interface).
 */
public class UnitManager {
	private static final Map<Class<?>, Object> UNITS = new ConcurrentHashMap<Class<?>, Object>();

	private UnitManager() {
	}

	/** The unit implementing the interface, or null when none is installed. */
	public static Object getUnit(Class<?> type) {
		Object unit = UNITS.get(type);
		if (unit == null) {
			// Only the first provider found is used; a missing one is not cached, so every later
			// call searches again.
			Iterator<?> it = ServiceLoader.load(type).iterator();
			if (!it.hasNext()) {
				return null;
			}
			unit = it.next();
			// If two threads load at once, putIfAbsent keeps whichever instance was stored first
			// and both callers return it.
			Object was = UNITS.putIfAbsent(type, unit);
			unit = was != null ? was : unit;
		}
		return unit;
	}
}
