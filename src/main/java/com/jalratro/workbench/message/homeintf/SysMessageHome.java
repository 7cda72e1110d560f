/*
 * Adds server-only calls to SysMessage for sending messages built from dictionary sentences.
 */
package com.jalratro.workbench.message.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.message.intf.SysMessage;

import java.math.BigDecimal;

/**
 * broadcast and buildFromTempletByUser have no transaction mode here; only send commits, rolling
 * back when it fails.
 */
public interface SysMessageHome extends SysMessage {
    /** Sends message msgId (its sentence filled with args) to every subscriber of it under ownerId. */
    void broadcast(String msgId, BigDecimal ownerId, BigDecimal unitId, Object[] args, String objectKey)
            throws Exception;

    /** A message of kind msgId from its sentence and args, for the user userId of ownerId (a SYS_MESSAGE record). */
    Object buildFromTempletByUser(String msgId, BigDecimal ownerId, BigDecimal userId, Object[] args, String objectKey)
            throws Exception;

    /** Stores a built message (or an array of them); receivers (BigDecimal[] user ids) null = the user the message names. */
    @TxMode(TxMode.COMMIT)
    boolean send(Object messages, Object receivers, VariantHolder<String> message);
}
