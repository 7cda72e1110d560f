/*
 * Holds a session's topic values by name in a map that every method reads or writes under the
 * object's lock; it is serializable so it can travel with each call.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The topics of a session (USER_ID, USER_CODE, USER_NAME, USER_NUMBER, OWNER_ID, OWNER_CODE,
 * OWNER_NAME, MACHINE_ID, ...). The client registers them at login; every remote call carries a
 * copy to the server, where a waiter reads (and may change, for the rest of that call) them
 * through WaiterFactory.getSession().getContext().
 */
public class Context implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> topics = new HashMap<String, Object>();

    public synchronized Object getTopic(String name) {
        return topics.get(name);
    }

    /** Sets a topic; a null value removes it. */
    public synchronized void registerTopic(String name, Object value) {
        // Because a null value removes the topic, getTopic cannot tell a topic set to null from
        // one never set.
        if (value == null) {
            topics.remove(name);
        } else {
            topics.put(name, value);
        }
    }

    /**
     * Holds the same lock as registerTopic, so the map cannot change while it is being serialized.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
