/*
 * Declares the same five committing quota operations as PsRtqQuotaHome, but accumulate, consume
 * and freeze take a BigDecimal baseAmount instead of a RecordSet document. Because it extends
 * PsRtRate, an implementation must also supply the two read-only rate lookups.
 */
package com.jalratro.crosslink.partner.returnable.homeintf;

import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PsRtvQuotaHome extends PsRtRate {

    @TxMode(TxMode.COMMIT)
    boolean calculate(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            HashMap<String, Object> keys, VariantHolder<String> error);

    /**
     * Amount-based variant: apart from the keys, the only per-call input is baseAmount.
     */
    @TxMode(TxMode.COMMIT)
    boolean accumulate(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            BigDecimal baseAmount, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean consume(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            BigDecimal baseAmount, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean freeze(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            String reverseFlag, BigDecimal quantity, String documentId,
            BigDecimal baseAmount, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean defreeze(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            String reverseFlag, BigDecimal quantity, String documentId,
            VariantHolder<String> error);
}
