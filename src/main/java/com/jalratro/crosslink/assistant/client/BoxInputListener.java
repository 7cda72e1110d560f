/*
 * Callback that receives each submitted box record set, possibly null.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

public interface BoxInputListener {
    public abstract void input(RecordSet boxes) throws Exception;
}
