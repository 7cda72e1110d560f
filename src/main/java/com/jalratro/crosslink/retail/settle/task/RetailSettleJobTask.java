/*
 * Server task that turns its rcc_id and days_delayed parameters into the map RetailSettleJobWaiter
 * expects, then calls settle through an RMI stub bound to the task's session.
 */
package com.jalratro.crosslink.retail.settle.task;

import com.jalratro.crosslink.retail.settle.intf.RetailSettleJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class RetailSettleJobTask extends Task {

  public void run() {
    try {
      RetailSettleJob job = new RMIProxy(getSession()).newStub(RetailSettleJob.class);
      HashMap params = new HashMap();
      String rccId = getParameters().getProperty("rcc_id");
      String daysDelayed = getParameters().getProperty("days_delayed");
      // An absent or empty rcc_id makes a global run over every RCC, and then RCC_ID is never put.
      if (rccId != null && rccId.length() > 0) {
        params.put("GLOBAL", false);
        params.put("RCC_ID", rccId);
      } else {
        params.put("GLOBAL", true);
      }
      if (daysDelayed != null && daysDelayed.length() > 0) {
        // A non-numeric days_delayed throws NumberFormatException here, which ends the run before
        // settle is called.
        params.put("DAYS_DELAYED", new Integer(daysDelayed));
      }
      VariantHolder<String> message = new VariantHolder<String>();
      if (!job.settle(params, message)) {
        throw new Exception(message.value);
      }
    } catch (Throwable t) {
      getOwner().log(t.getMessage(), false);
    }
  }
}
