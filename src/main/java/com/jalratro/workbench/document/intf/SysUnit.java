/*
 * Exposes the shared unit master rows through the EntityWaiter calls, and adds reading and saving
 * of a unit's SYS_UNIT_ADDR rows.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Units (SYS_UNIT): companies, warehouses, shops, partners, departments ... shared by every owner.
 * get takes the UNIT_ID or, as a String, the UNIT_CODE. add/modify take a DeltaRecordSet of SYS_UNIT
 * rows; add gives the new UNIT_ID in newKey. A unit may carry several addresses (SYS_UNIT_ADDR).
 */
public interface SysUnit extends EntityWaiter {
    /**
     * Reads the address rows of unitId into records, and explains a false result in message.
     */
    @TxMode(TxMode.READ)
    boolean getAddresses(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message);

    /** Saves the address rows (a DeltaRecordSet of SYS_UNIT_ADDR) of unitId. */
    @TxMode(TxMode.COMMIT)
    boolean saveAddresses(BigDecimal unitId, Object addresses, VariantHolder<String> message);
}
