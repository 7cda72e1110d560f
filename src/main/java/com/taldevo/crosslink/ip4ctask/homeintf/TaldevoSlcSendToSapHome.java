package com.taldevo.crosslink.ip4ctask.homeintf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * Sends a document (task type TALDEVO_SLC_SEND, the source document in the TaskEntity) to SAP;
 * the sales return check runs it at once, inside its own transaction.
 */
public interface TaldevoSlcSendToSapHome extends InterfaceExecute {
}
