/*
 * Extends the personnel-owner link interface with calls to read a number, add, renumber and unlink
 * a link, and list a personnel's owners.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysPersonnelOwner;

import java.math.BigDecimal;

public interface SysPersonnelOwnerHome extends SysPersonnelOwner {
    /**
     * Unlike the inherited getNumber, this one throws on failure instead of filling a message.
     */
    String getNumber(BigDecimal personnelId, BigDecimal ownerId) throws Exception;

    void add(BigDecimal personnelId, BigDecimal ownerId, String number) throws Exception;

    /**
     * Reports failure through its boolean result and message instead of throwing.
     */
    @TxMode(TxMode.COMMIT)
    boolean setNumber(BigDecimal personnelId, BigDecimal ownerId, String number, VariantHolder<String> message);

    /**
     * Throws on failure, as add does.
     */
    void remove(BigDecimal personnelId, BigDecimal ownerId) throws Exception;

    @TxMode(TxMode.READ)
    boolean list(BigDecimal personnelId, VariantHolder<Object> records, VariantHolder<String> message);
}
