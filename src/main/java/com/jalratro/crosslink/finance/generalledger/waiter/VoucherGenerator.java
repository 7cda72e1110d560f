/*
 * Contract for a pluggable voucher source: the factory calls loadProperties after construction,
 * then generate fills the source-document list and the header, detail and item record sets.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;
import java.util.Properties;

public interface VoucherGenerator {
    void loadProperties(Properties prop);

    String getId();
    
    String getName();
    
    void generate(HashMap<String, Object> genparam, VariantHolder<Object[][]> docLst, VariantHolder<RecordSet[]> dataLst)
            throws Exception;
}
