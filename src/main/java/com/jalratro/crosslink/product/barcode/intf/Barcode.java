/*
 * Remote barcode operations. calculate reads a value for a type and prefix. generate creates a
 * number of barcodes from a start number or from the recycle pool, and returns them and a message
 * through holders. reclaim returns listed barcodes of a type.
 */
package com.jalratro.crosslink.product.barcode.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.ArrayList;

public interface Barcode {
    @TxMode(TxMode.READ)
    String calculate(String bcType, String bcPref) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean generate(BigDecimal number, String bcType, String bcPref,
              String startNum, boolean fromRcyPool,
              VariantHolder<Object[][]> barcodes,
              VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean reclaim(String bcType, ArrayList<Object> list,
             VariantHolder<String> message)
            throws RemoteException;
}
