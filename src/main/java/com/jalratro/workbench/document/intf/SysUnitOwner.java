package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * The units an owner knows (SYS_UNIT_OWNER) and the number the owner gives each (UNIT_NUM; the owner
 * itself is "*").
 */
public interface SysUnitOwner {
    /** number.value = the unit's number under ownerId (null when the owner does not know the unit). */
    @TxMode(TxMode.READ)
    boolean getNumber(BigDecimal unitId, BigDecimal ownerId, VariantHolder<Object> number,
            VariantHolder<String> message);
}
