/*
 * Defines string constants for deliver, receiver, both-sides and either-side choices of a data
 * privilege field.
 */
package com.jalratro.crosslink.logistics.transfer.types;

public class TransferDataPrivilegeField {
    public static final String DELIVER = "DELIVER";
    public static final String RECEIVER = "RECEIVER";
    public static final String DELIVER_AND_RECEIVER = "DELIVER AND RECEIVER";
    public static final String DELIVER_OR_RECEIVER = "DELIVER OR RECEIVER";
}
