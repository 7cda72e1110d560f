/*
 * Runs a server task that asks the remote CustomerRating service to rate, either globally or for
 * one unit hierarchy named in the task parameters. Any failure is logged through the task owner,
 * not thrown.
 */
package com.jalratro.crosslink.customer.document.task;

import com.jalratro.crosslink.customer.document.intf.CustomerRating;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class CustomerRatingTask extends Task {

  /*
   * (non-Javadoc)
   * 
   * @see com.jalratro.econnect.server.Task#run()
   */
  @Override
  public void run() {
    try {
      RMIProxy proxy = new RMIProxy(this.getSession());
      CustomerRating rating = proxy
          .newStub(CustomerRating.class);

      HashMap<String, Object> params = new HashMap<String, Object>();

      String programUnitHier = this.getParameters().getProperty("unit_hier_id");
      // A missing or empty unit_hier_id gives params {GLOBAL=true}; a value such as "12" gives
      // {UNIT_HIER_ID="12"}, so exactly one key is set.
      if (programUnitHier == null || programUnitHier.length() <= 0) {
        params.put("GLOBAL", true);
      } else {
        params.put("UNIT_HIER_ID", programUnitHier);
      }

      VariantHolder<String> message = new VariantHolder<String>();
      // A false return becomes an exception carrying the service message, so it reaches the same
      // log call.
      if (!rating.rate(params, message))
        throw new Exception(message.value);
    } catch (Throwable ex) {
      this.getOwner().log(ex.getMessage(), false);
    }
  }

} // CustomerRatingTask
