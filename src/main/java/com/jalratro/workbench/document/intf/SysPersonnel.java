/*
 * Exposes the shared personnel master rows through the EntityWaiter calls, and adds reading and
 * saving of a personnel's SYS_PRSNL_ADDR rows.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Personnel (SYS_PRSNL): employees, customers, users ... shared by every owner. get takes the PRSNL_ID
 * or, as a String, the PRSNL_CODE. A personnel may carry several addresses (SYS_PRSNL_ADDR).
 */
public interface SysPersonnel extends EntityWaiter {
    /**
     * Reads the address rows of personnelId into records.
     */
    @TxMode(TxMode.READ)
    boolean getAddresses(BigDecimal personnelId, VariantHolder<Object> records, VariantHolder<String> message);

    /**
     * Saves the address rows given in addresses under personnelId.
     */
    @TxMode(TxMode.COMMIT)
    boolean saveAddresses(BigDecimal personnelId, Object addresses, VariantHolder<String> message);
}
