/*
 * Declares the remote listing of the kinds a unit has under one owner.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * The kinds a unit has under an owner (SYS_UNIT_CLSF.UNIT_TYPE: WH warehouse, SH shop, VE vendee ...).
 */
public interface SysUnitType {
    /**
     * records receives the SYS_UNIT_CLSF rows for this unit and owner.
     */
    @TxMode(TxMode.READ)
    boolean list(BigDecimal unitId, BigDecimal ownerId, VariantHolder<Object> records, VariantHolder<String> message);
}
