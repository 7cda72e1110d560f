/*
 * Declares a single remote syncList call, marked TxMode READ. It takes a list holder and an
 * error-message holder and returns a boolean that DocAutoSentSyncTask treats as success.
 */
package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface DocAutoSentSync {
    @TxMode(TxMode.READ)
    boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException;
}
