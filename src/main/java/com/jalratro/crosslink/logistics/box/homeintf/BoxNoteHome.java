/*
 * Extends BoxNote with four COMMIT-annotated operations. Each finds box notes through a related
 * document, given by type, numeric id and a code. Generation also takes a parameter map and an
 * options object. Each call hands its box numbers back as a single String through its holder.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface BoxNoteHome extends BoxNote {
    @TxMode(TxMode.COMMIT)
    boolean generateByRelDoc(String relDocType, BigDecimal relDocId,
                             String relDocCode,
                             HashMap<String, Object> params, Object options,
                             VariantHolder<String> boxNos);

    /**
     * Only clearByRelDoc among the four also takes a businessId.
     */
    @TxMode(TxMode.COMMIT)
    boolean clearByRelDoc(String relDocType, BigDecimal relDocId,
                          String relDocCode, Object businessId,
                          VariantHolder<String> clearedBoxNos);

    @TxMode(TxMode.COMMIT)
    boolean packByRelDoc(String relDocType, BigDecimal relDocId,
                         String relDecode,
                         VariantHolder<String> packBoxNo);

    @TxMode(TxMode.COMMIT)
    boolean abolishByRelDoc(String relDocType, BigDecimal relDocId,
                            String relDecode,
                            VariantHolder<String> boxNo);
}
