// Stand-in for Borland DataExpress (com.borland.jb.util), written from the project's callers.
package com.borland.jb.util;

/** A mutable holder for one object, e.g. a value shared with an inner class or a lock. */
public class ObjectHolder {
	public Object object;

	public ObjectHolder() {
	}

	public ObjectHolder(Object object) {
		this.object = object;
	}
}
