/*
 * Adds lookups between UNIT_ID and UNIT_CODE to the unit interface, and a call to change a unit's
 * code.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.document.intf.SysUnit;

import java.math.BigDecimal;

public interface SysUnitHome extends SysUnit {
    /** The UNIT_CODE of unitId, or null. */
    String getCode(BigDecimal unitId) throws Exception;

    /** The UNIT_ID of code, or null. */
    BigDecimal getId(String code) throws Exception;

    /**
     * Unlike getCode and getId, reports failure through its result and message instead of
     * throwing.
     */
    @TxMode(TxMode.COMMIT)
    boolean setCode(BigDecimal unitId, String code, VariantHolder<String> message);
}
