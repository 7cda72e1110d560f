/*
 * Fetches a list of records through a remote CurrentAccountJob stub built from this task's
 * session, then calls execute once per record with its UNIT_ID number and CAV_NUM string, in
 * record order.
 */
package com.jalratro.crosslink.finance.currentaccounting.task;

import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountJob;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class CurrentAccountJobTask extends Task {
  public void run() {
    VariantHolder recordHolder, messageHolder;
    CurrentAccountJob job;
    RecordSet rs;
    int i;
    
    try {
      job = (new RMIProxy(getSession()))
          .newStub(CurrentAccountJob.class);
      recordHolder = new VariantHolder();
      messageHolder = new VariantHolder();
      // list receives an empty TransientRecordSet to fill, and the filled set is read back from
      // the same holder; a false return puts error text in messageHolder.
      recordHolder.value = new TransientRecordSet();
      if (! job.list(null, recordHolder, messageHolder)) {
        throw new Exception((String)messageHolder.value);
      }
      rs = (RecordSet)recordHolder.value;
      for (i = 0; i < rs.recordCount(); i++) {
        Object[] params = new Object[2];
        
        params[0] = rs.getRecord(i).getField("UNIT_ID").getNumber();
        params[1] = rs.getRecord(i).getField("CAV_NUM").getString();
        
        if (! job.execute(params, messageHolder)) {
          throw new Exception((String)messageHolder.value);
        }
      }
    } catch (Throwable e) {
      // Any failure ends the run without rethrowing, so records after the failing one are skipped;
      // only the message is logged.
      this.getOwner().log(e.getMessage(), false);
    }
  }
}
