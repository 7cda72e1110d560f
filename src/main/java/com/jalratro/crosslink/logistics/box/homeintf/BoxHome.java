/*
 * Extends the Box contract with six COMMIT-annotated operations. Three of them, pack, unpack and
 * reverseUnpack, convert between box data and box info. The other three are document-keyed
 * variants of Box's reattach, detach and unattach. None of the additions takes a businessId, and
 * each returns a boolean while passing results back through VariantHolder arguments.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface BoxHome extends Box {
    @TxMode(TxMode.COMMIT)
    boolean pack(Object boxData, VariantHolder<Object> boxInfo, VariantHolder<String> message);

    @TxMode(TxMode.COMMIT)
    boolean unpack(Object boxInfo, VariantHolder<Object> boxData, VariantHolder<String> message);

    /**
     * Shares pack's direction, not unpack's: box data goes in and box info comes out.
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseUnpack(Object boxData, VariantHolder<Object> boxInfo, VariantHolder<String> message);

    /**
     * Unlike Box.reattach, the box number goes in only as an expected value, and the actual one
     * comes back through boxNo.
     */
    @TxMode(TxMode.COMMIT)
    boolean reattachByDoc(String docType, BigDecimal docId,
                          String docItemType, BigDecimal docItemId,
                          String expectedBoxNo,
                          VariantHolder<String> boxNo);

    @TxMode(TxMode.COMMIT)
    boolean detachByDoc(String docType, BigDecimal docId,
                          String docItemType, BigDecimal docItemId,
                          String expectedBoxNo,
                          VariantHolder<String> omittedBoxNo);

    @TxMode(TxMode.COMMIT)
    boolean unattachByDoc(String docType, BigDecimal docId,
                          String docItemType, BigDecimal docItemId,
                          String expectedBoxNo,
                          VariantHolder<String> unattachedBoxNo);
}
