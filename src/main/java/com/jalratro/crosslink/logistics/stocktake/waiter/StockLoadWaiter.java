/*
 * Turns a set of sample stock records into posted adjustment notes, one per warehouse. It checks
 * the STOCK_LOAD permission, grants a passkey for the run and gets the empty header and detail
 * record sets from the adjustment note waiter. It then walks the records in WAREH_ID order, adding
 * each as a detail line. At the last record of a warehouse it adds a header and runs add, confirm,
 * check and post. A finally block restores the session OWNER_ID, which is switched for each
 * record, and revokes the passkey if it was not held before. Any failure rolls back the
 * transaction and returns false.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockLoadHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class StockLoadWaiter implements StockLoadHome {

    /**
     * optionsset must hold FSCL_DATE and SAD_TYPE, which go on every header. An empty sample set
     * posts nothing and returns true.
     */
    public boolean generate(Object optionsset,
                            Object samplerecordset,
                            VariantHolder<String> exception) throws RemoteException {
    try {
      RecordSet rSampleRecordSet = (RecordSet) samplerecordset;
      Date fsclDate = (Date) ( (HashMap) optionsset).get("FSCL_DATE");
      String sadType = (String) ( (HashMap) optionsset).get("SAD_TYPE");

      SysUserPaHome suph = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!suph.validate(null, "STOCK_LOAD", Global.UNKNOWN_ID,
                         exception))
        throw new Exception(exception.value);

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // Whether a passkey was already held decides, in the finally block, whether to revoke it, so
      // a caller's existing passkey stays in place.
      boolean enterpriseFlag = suph.hasPasskey();

      try {
        suph.grantPasskey();

        StockAdjustmentNoteHome sanh = WaiterFactory.
            getWaiter(StockAdjustmentNoteHome.class);
        VariantHolder ds = new VariantHolder();
        // Only the first two slots get record sets, and they receive the header and detail
        // structures read back below.
        RecordSet[] dsArr = new RecordSet[4];
        dsArr[0] = new TransientRecordSet();
        dsArr[1] = new TransientRecordSet();
        ds.value = dsArr;
        if (!sanh.getStructure(ds, exception)) {
          throw new Exception(exception.value);
        }

        RecordSet mainRecSet = ( (RecordSet[]) ds.value)[0];
        RecordSet dtlRecSet = ( (RecordSet[]) ds.value)[1];

        // Records sorted by warehouse; one adjustment note is posted per warehouse
        Index i = new Index(new String[] {"WAREH_ID"});
        i.build(rSampleRecordSet);
        Record[] s = i.list();

        // A record with a null UNIT_ID keeps whatever OWNER_ID is current, which after the first
        // record is the unit registered for the previous record.
        BigDecimal ownerid = null;
        for (int z = 0; z < s.length; z++) {
          if (s[z].getField("UNIT_ID").isNull())
            ownerid = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
          else
            ownerid = s[z].getField("UNIT_ID").
                getNumber();

          WaiterFactory.getSession().getContext().registerTopic(
              "OWNER_ID",
              ownerid);

          Record col = dtlRecSet.append();
          col.copyFrom(s[z], null);
          col.post();

          BigDecimal unitnum = s[z].getField("WAREH_ID").getNumber();
          // A warehouse ends at the last record or where the next record's WAREH_ID differs. For
          // example, ids 5, 5, 7 post one note after the second record and another after the
          // third. The header copies its fields from that last record.
          if (z == s.length - 1 ||
              (unitnum.compareTo(s[z + 1].getField("WAREH_ID").getNumber()) != 0)) {

            Record cur = mainRecSet.append();
            cur.copyFrom(s[z],null);

            cur.getField("FSCL_DATE").setDate(fsclDate);
            cur.getField("STK_FORM").setString(StockForm.BULK);
            cur.getField("SAD_TYPE").setString(sadType);
            cur.post();

            DeltaRecordSet[] dsa = new DeltaRecordSet[] {
                new DeltaRecordSet() ,
                new DeltaRecordSet() , new DeltaRecordSet(), new DeltaRecordSet()
            };
            RecordSetHelper.saveToDeltaRecordSet(mainRecSet, dsa[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlRecSet, dsa[1]);
            VariantHolder vh = new VariantHolder();
            // Each step uses the key that add returned. The first failing step stops the run, and
            // the catch rolls back the whole transaction.
            if (!sanh.add(null, dsa, vh, null, exception) ||
                !sanh.confirm(vh.value, null, exception) ||
                !sanh.check(vh.value, null, exception) ||
                !sanh.post(vh.value, null, exception)) {
              throw new RemoteException(exception.value);
            }

            // Both sets are emptied so that the next warehouse's note holds only its own header
            // and lines.
            mainRecSet.clear();
            mainRecSet.applyUpdates();
            dtlRecSet.clear();
            dtlRecSet.applyUpdates();
          }
        }

        return true;
      }
      finally {
        if (!enterpriseFlag) {
          suph.revokePasskey();
        }

        // Restores the OWNER_ID saved before the loop, on success or failure.
        WaiterFactory.getSession().getContext().registerTopic(
            "OWNER_ID",
            ownerId);
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, exception);
      TxUnit.setRollback();

      return false;
    }
  }
}
