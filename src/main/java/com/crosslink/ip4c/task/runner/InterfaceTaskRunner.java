/*
 * Drains the queue once per scheduled run through a remote stub: pending lists the ids, then each
 * id goes through execute. A false answer or a thrown error leads to fail with the same text. Each
 * task gets its own calls, so one failure never stops the loop.
 */
package com.crosslink.ip4c.task.runner;

import com.crosslink.ip4c.task.intf.InterfaceTask;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.econnect.util.ExceptionFormat;

/**
 * Scheduled task that runs the waiting integration tasks one by one, oldest first; a task that
 * fails is marked failed with its reason and the next one runs.
 */
public class InterfaceTaskRunner extends Task {

  public void run() {
    try {
      InterfaceTask queue = new RMIProxy(getSession()).newStub(InterfaceTask.class);
      VariantHolder<Object> keys = new VariantHolder<Object>();
      VariantHolder<String> msg = new VariantHolder<String>();
      // If the list cannot be read, nothing runs; the message is thrown to the outer catch and
      // logged.
      if (!queue.pending(keys, msg)) {
        throw new Exception(msg.value);
      }
      // pending fills keys with a BigDecimal array, which this cast accepts.
      for (Object taskId : (Object[]) keys.value) {
        VariantHolder<String> result = new VariantHolder<String>();
        boolean ok;
        try {
          ok = queue.execute(taskId, result);
        } catch (Throwable e) {
          ExceptionFormat.format(e, result);
          ok = false;
        }
        if (!ok) {
          getOwner().log("Integration task " + taskId + ": " + result.value, false);
          // msg is reused only to report a failed fail; the task then stays W and comes up again
          // on the next run.
          if (!queue.fail(taskId, result.value, msg)) {
            getOwner().log(msg.value, false);
          }
        }
      }
    } catch (Throwable e) {
      getOwner().log(e.getMessage(), false);
    }
  }
}
