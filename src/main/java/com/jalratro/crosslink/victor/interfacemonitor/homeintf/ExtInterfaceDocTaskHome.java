/*
 * Extends ExtInterfaceDocTask with one extra COMMIT-mode operation, terminate, and leaves every
 * inherited member unchanged.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTask;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ExtInterfaceDocTaskHome extends ExtInterfaceDocTask {

    /**
     * Names one task by document type, BigDecimal execution number, document number and interface
     * id, and takes an error text; unlike the parent's methods it declares no RemoteException.
     */
    @TxMode(TxMode.COMMIT)
    boolean terminate(String docType, BigDecimal execNo, String docNo,
            String interfaceId, String errMsg,
            VariantHolder<String> messageBuffer);

}
