/*
 * Read-only calls giving the server's current time, today's date and licence feature checks.
 */
package com.jalratro.workbench.intf;

import com.jalratro.econnect.plant.TxMode;

import java.util.Date;

/**
 * The server's clock: every document and log takes its time from here, not from the client.
 */
public interface SysInformation {
    /**
     * The server's current date and time, including the time of day.
     */
    @TxMode(TxMode.READ)
    Date now();

    /** Today (the server's date at 00:00). */
    @TxMode(TxMode.READ)
    Date date();

    /** Whether the licence enables the feature attribute (see waiterutil.AttributeJudger). */
    @TxMode(TxMode.READ)
    boolean isAttributeEnabled(String attribute);
}
