/*
 * Lists and saves per-location stock limits (MAX_STK and MIN_STK in LOC_STK_LMT) for one
 * warehouse. list pairs every product with every location of the warehouse, so rows appear even
 * where no limit exists yet. flush then rewrites the state of each edited row according to whether
 * limits existed before and exist now. It then saves the delta under the warehouse id and hands
 * back a copy of the saved changes. Both methods use the connection from TxUnit.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationStockLimitHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class LocationStockLimitWaiter implements LocationStockLimitHome {

  public LocationStockLimitWaiter() {
  }

  /**
   * The inner select lists PRODUCT and WAREH_LOC with no join condition, so it forms every
   * product-location pair. The outer joins leave MAX_STK and MIN_STK null where LOC_STK_LMT has no
   * row, and leave PROD_NAME null where PROD_CLS has no match.
   */
  private final static String stockLimitQuery =
      "SELECT "
         + "A.PROD_ID, "
         + "A.COLOR_ID, "
         + "A.SPEC_ID, "
         + "A.PROD_CODE,"
         + "A.PROD_CLS_ID, "
         + "A.LOC_ID, "
         + "A.WAREH_ID, "
         + "A.LOC_NUM, "
         + "A.DELETED, "
         + "B.MAX_STK, "
         + "B.MIN_STK, "
         + "C.PROD_NAME "
      + "FROM "
         + "(("
                + "(SELECT "
                       + "A.PROD_ID, "
                       + "A.COLOR_ID, "
                       + "A.SPEC_ID, "
                       + "A.PROD_CODE, "
                       + "A.PROD_CLS_ID, "
                       + "B.LOC_ID, "
                       + "B.WAREH_ID, "
                       + "B.LOC_NUM, "
                       + "B.DELETED "
                   + "FROM "
                       + "PRODUCT A, "
                       + "WAREH_LOC B "
                   + ")A "
                 + "LEFT OUTER JOIN LOC_STK_LMT B ON (A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)"
                 + ")"
        + "LEFT OUTER JOIN PROD_CLS C ON(A.PROD_CLS_ID = C.PROD_CLS_ID)"
      + ")";

  /**
   * dataHolder.value must already be a RecordSet. Rows are filtered by A.WAREH_ID and sorted by
   * location number, then product code. Deleted locations are included, with their DELETED flag in
   * the result.
   */
  public boolean list(BigDecimal whId, Object extentCook, VariantHolder<Object> dataHolder,
                      VariantHolder<String> errorHolder) throws RemoteException {
    try {

      RecordSet result = (RecordSet) dataHolder.value;

      // This map pairs each result column with its alias-qualified column, so composeSql gets both
      // forms alongside extentCook.
      Map<String, String> names = new HashMap<String, String>();

      names.put("PROD_ID", "A.PROD_ID");
      names.put("COLOR_ID", "A.COLOR_ID");
      names.put("SPEC_ID", "A.SPEC_ID");
      names.put("PROD_CODE", "A.PROD_CODE");
      names.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      names.put("LOC_ID", "A.LOC_ID");
      names.put("WAREH_ID", "A.WAREH_ID");
      names.put("LOC_NUM", "A.LOC_NUM");
      names.put("DELETED", "A.DELETED");
      names.put("MAX_STK", "B.MAX_STK");
      names.put("MIN_STK", "B.MIN_STK");
      names.put("PROD_NAME", "C.PROD_NAME");

      NamedStatement dbStmt = new NamedStatement(TxUnit.getConnection());

      // Both the filter and the sort use the A alias, because LOC_STK_LMT (B) also has a PROD_ID
      // and LOC_ID.
      ProvideHelper.composeSql(dbStmt, stockLimitQuery,
                               "A.WAREH_ID = :WAREH_ID", "", "", "A.LOC_NUM, A.PROD_CODE", extentCook, names);

      dbStmt.setBigDecimal("WAREH_ID", whId);

      ResultSet rs = dbStmt.executeQuery();

      RecordSetHelper.loadFromResultSet(rs, result);

      dbStmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);

      return false;
    }
  }

  /**
   * dataHolder must be non-null, because the saved changes are always written back to it. A null
   * holder fails, and the failure ends in rollback and a false return.
   */
  public boolean flush(BigDecimal whId, Object deltas, VariantHolder<Object> dataHolder,
                       VariantHolder<String> errorHolder) throws RemoteException {
    try {
      ResolveHelper resolver = new ResolveHelper();

      resolver.db = TxUnit.getConnection();
      resolver.table = "LOC_STK_LMT";
      resolver.option = 1;

      DeltaRecordSet changes = (DeltaRecordSet) deltas;

      // 修改的记录按库存上下限是否原有、现有，改为插入、删除、不处理或修改
      for (int i = 0; i < changes.recordCount(); i++) {

        // Only rows in state 2 are reassigned; all other states pass through unchanged. For
        // example, old MAX_STK 100 and MIN_STK 10 with both new values cleared gives state 3. Both
        // old values null with a new MAX_STK of 50 gives state 1. A row that was empty and stays
        // empty gives state 0. If either limit is set both before and after, the row stays 2.
        if (changes.getState(i) == 2) {
          boolean maxStkNew = changes.getNewRecord(i).getField("MAX_STK").isNull();
          boolean maxStkOld = changes.getOldRecord(i).getField("MAX_STK").isNull();
          boolean minStkNew = changes.getNewRecord(i).getField("MIN_STK").isNull();
          boolean minStkOld = changes.getOldRecord(i).getField("MIN_STK").isNull();

          if (maxStkNew && minStkNew) {
            if (maxStkOld && minStkOld)
              changes.setState(i, 0);
            else
              changes.setState(i, 3);
          } else {
            if (maxStkOld && minStkOld)
              changes.setState(i, 1);
            else
              changes.setState(i, 2);
          }
        }
      }

      //save the delta
      Map<String, BigDecimal> props = new HashMap<String, BigDecimal>();
      props.put("WAREH_ID", whId);

      // WAREH_ID is supplied as a foreign-key value so the saved rows are tied to this warehouse.
      resolver.foreignKeyValues = (HashMap) props;
      resolver.save(changes);

      // The returned delta is a copy of the changes with their states already rewritten by the
      // loop above.
      DeltaRecordSet newChanges = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(changes, newChanges);

      dataHolder.value = newChanges;
    } catch (Exception e) {
      // The error text is formatted into errorHolder, then TxUnit.setRollback is called before
      // false is returned.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }

    return true;
  }
}
