/*
 * Declares the remote read of the number an owner gives a personnel, returned through a holder.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * The personnel an owner knows (SYS_PRSNL_OWNER) and the number the owner gives each (PRSNL_NUM).
 */
public interface SysPersonnelOwner {
    /**
     * The number comes back in number.value, and message explains a false result.
     */
    @TxMode(TxMode.READ)
    boolean getNumber(BigDecimal personnelId, BigDecimal ownerId, VariantHolder<Object> number,
            VariantHolder<String> message);
}
