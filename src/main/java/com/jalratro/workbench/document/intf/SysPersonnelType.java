/*
 * Declares the remote listing of the kinds a personnel has under one owner.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * The kinds a personnel has under an owner (SYS_PRSNL_CLSF.PRSNL_TYPE: EM employee, CU customer, US user ...).
 */
public interface SysPersonnelType {
    /**
     * records receives the SYS_PRSNL_CLSF rows for this personnel and owner.
     */
    @TxMode(TxMode.READ)
    boolean list(BigDecimal personnelId, BigDecimal ownerId, VariantHolder<Object> records,
            VariantHolder<String> message);
}
