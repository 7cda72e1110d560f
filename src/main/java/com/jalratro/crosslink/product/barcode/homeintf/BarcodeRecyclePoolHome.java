/*
 * Adds two committing pool operations: reclaim takes barcodes back and returns a count, and reuse
 * returns barcodes for a type and prefix.
 */
package com.jalratro.crosslink.product.barcode.homeintf;

import com.jalratro.crosslink.product.barcode.intf.BarcodeRecyclePool;
import com.jalratro.econnect.plant.TxMode;

public interface BarcodeRecyclePoolHome extends BarcodeRecyclePool {
    @TxMode(TxMode.COMMIT)
    int reclaim(String[] barcodes) throws Exception;

    @TxMode(TxMode.COMMIT)
    String[] reuse(String bcType, String bcPref, int number) throws Exception;
}
