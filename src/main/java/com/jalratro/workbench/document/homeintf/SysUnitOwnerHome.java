/*
 * Extends the unit-owner link interface with calls that read a unit's number under an owner, add
 * or renumber a link, unlink it, and list the owners that know a unit.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysUnitOwner;

import java.math.BigDecimal;

public interface SysUnitOwnerHome extends SysUnitOwner {
    /** The unit's number under ownerId, or null. */
    String getNumber(BigDecimal unitId, BigDecimal ownerId) throws Exception;

    /** Lets ownerId know unitId under number (an existing link is marked not deleted and renumbered). */
    void add(BigDecimal unitId, BigDecimal ownerId, String number) throws Exception;

    /**
     * Reports failure through its boolean result and message rather than by an exception, unlike
     * add and remove.
     */
    @TxMode(TxMode.COMMIT)
    boolean setNumber(BigDecimal unitId, BigDecimal ownerId, String number, VariantHolder<String> message);

    /**
     * Takes the link away from ownerId, and throws on failure.
     */
    void remove(BigDecimal unitId, BigDecimal ownerId) throws Exception;

    /** The owners that know unitId (SYS_UNIT_OWNER rows). */
    @TxMode(TxMode.READ)
    boolean list(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message);
}
