/*
 * Two read-only lookups that report success as a boolean and return the rate and any message
 * through holders.
 */
package com.jalratro.crosslink.partner.returnable.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface PsRtRate {
    /**
     * Takes the vendee id; in PsRtRateWaiter, ownerId fills the vender side and is taken from the
     * session when null.
     */
    @TxMode(TxMode.READ)
    boolean getByVender(BigDecimal ownerId, BigDecimal vendeeId, String pscType,
                        BigDecimal prodClsId, VariantHolder<BigDecimal> rate, VariantHolder<String> error);

    @TxMode(TxMode.READ)
    boolean getByVendee(BigDecimal ownerId, BigDecimal venderId, String pscType,
                        BigDecimal prodClsId, VariantHolder<BigDecimal> rate, VariantHolder<String> error);
}
