/*
 * Callback that receives a RecordSet; the caller must handle the exception it may throw.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

public interface ProductClassInputListener {
    void input(RecordSet recordSet) throws Exception;
}
