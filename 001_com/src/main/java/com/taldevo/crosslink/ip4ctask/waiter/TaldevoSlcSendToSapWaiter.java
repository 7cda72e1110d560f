package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a checked sales return (task type TALDEVO_SLC_SEND, the SRC in the task's source document)
 * to SAP. SAP is reached through its RFC interface (the JCo library, function ZDRP_TO_SAP_JMYH),
 * which is not part of this installation: the send cannot be made, so every call fails with that
 * reason and the caller's transaction (the sales return check) is rolled back. Nothing is marked
 * as sent.
 */
public class TaldevoSlcSendToSapWaiter implements TaldevoSlcSendToSapHome {
    private static final Logger log = LoggerFactory.getLogger(TaldevoSlcSendToSapWaiter.class);

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        TaskEntity task = (TaskEntity) key;
        msg.value = String.format("%s %s (unit %s) was not sent to SAP: no SAP RFC connection "
                + "(SAP JCo) is available in this installation.", task.getSrcDocType(),
                task.getSrcDocNum(), task.getSrcDocUnitId());
        log.error(msg.value);
        TxUnit.setRollback();
        return false;
    }
}
