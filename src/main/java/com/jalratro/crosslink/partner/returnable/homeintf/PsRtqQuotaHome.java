/*
 * Declares five committing quota operations keyed by owner, ps id and product category, each
 * returning a boolean and carrying a holder for an error message. Accumulate and consume take a
 * RecordSet document, while calculate takes a keys map instead.
 */
package com.jalratro.crosslink.partner.returnable.homeintf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PsRtqQuotaHome {

    @TxMode(TxMode.COMMIT)
    boolean calculate(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            HashMap<String, Object> keys, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean accumulate(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            RecordSet document, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean consume(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            RecordSet document, VariantHolder<String> error);

    /**
     * Freeze and defreeze share reverseFlag, quantity and documentId, but only freeze also
     * receives the document record set.
     */
    @TxMode(TxMode.COMMIT)
    boolean freeze(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            String reverseFlag, BigDecimal quantity, String documentId,
            RecordSet document, VariantHolder<String> error);

    @TxMode(TxMode.COMMIT)
    boolean defreeze(BigDecimal ownerId, BigDecimal psId, String prodCatId,
            String reverseFlag, BigDecimal quantity, String documentId,
            VariantHolder<String> error);
}
