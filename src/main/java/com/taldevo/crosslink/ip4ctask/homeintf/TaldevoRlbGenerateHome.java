/*
 * Adds receive to the execute of InterfaceExecute; the data arrives untyped as Object, so its
 * layout is left to the implementing waiter, and results come back in the taskData and errMsg
 * holders.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * Generates retail bills (RLB) staged in TALDEVO_RLB_GENERATE, TALDEVO_RLB_GENERATE_DTL and
 * TALDEVO_RLB_GENERATE_PAY: receive stages the data an outside system sends and queues one task
 * per master record (the queued TaskEntity[] in taskData); execute, the task, makes the document.
 */
public interface TaldevoRlbGenerateHome extends InterfaceExecute {

  boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg)
      throws RemoteException;
}
