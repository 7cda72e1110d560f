package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class InternalOrderWaiter implements InternalOrderHome {
  
  private static final String INTERNAL_ORDER_KIND_TRANSPORT = "T";
  private static final String PROGRESS_DELIVERY        = "DD";
  private static final String PROGRESS_DELIVERING      = "DG";
  private static final String PROGRESS_RECEIVING       = "RG";
  private static final String BOX_STOCK_TYPE_IN_TRANSIT      = "IT";
  private static final String BOX_STOCK_TYPE_EPENDING        = "EP";
  private static final String BOX_STOCK_TYPE_CONFIRMING      = "CM";
  
  private static final ResourceBundle resourceBundle =
      ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage().getName() +
                               ".Res");
  
  /**
   * Undoes a delivery on an internal order: moves progress from DD back to DG, reopens the
   * contract's admeasure for what is still undelivered, reattaches boxes, moves pending stock back
   * and rewrites delivered figures from the given details. currKey is {unit id, order number};
   * details is three record sets. Any failure puts the message in error, marks the transaction for
   * rollback and returns false.
   */
  public boolean reverseDeliver(Object currKey,
      Object details, VariantHolder<String> error) {
    try {
      BigDecimal unitId = BigDecimal.class.cast(((Object[]) currKey)[0]);
      String iboNum = String.class.cast(((Object[]) currKey)[1]);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The conditional update is both the state check and the lock: it succeeds only for an
      // effective, not suspended, not cancelled order still in DD, so a second call or a call on
      // any other state updates zero rows and fails.
      stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                   "AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
                   "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED " +
                   "AND EFFECTIVE = :EFFECTIVE");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", PROGRESS_DELIVERING);
      stmt.setString("PROGRESS", PROGRESS_DELIVERY);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                                        new Object[] {
                                                        DataModel.getDefault().getCaption("IBO"), iboNum}
            ));
      }

      // Once any line has a non-zero received quantity the delivery can no longer be reversed; a
      // null RCV_QTY counts as zero.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID " +
                   "AND IBO_NUM = :IBO_NUM AND $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)<>0");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      if (rs.next() && (rs.getInt("CNT") > 0)) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                                        new Object[] {
                                                        DataModel.getDefault().getCaption("IBO"), iboNum}
            ));
      }
      // Reached only when the count is zero, so the result set is closed only on that path.
      rs.close();
      
      stmt.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID " +
                   "FROM (IBO A INNER JOIN IBC B ON " +
                   "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                   "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      rs = stmt.executeQuery();
      // The order row exists because the update above matched it; the inner join also assumes the
      // contract row exists, else the reads below fail.
      rs.next();
      BigDecimal dlWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // A missing warehouse falls back to the unit itself, so both ids are never null from here
      // on.
      if (dlWarehId == null) dlWarehId = unitId;
      if (rcvWarehId == null) rcvWarehId = unitId;
      boolean bxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");
      String ibcNum = rs.getString("IBC_NUM");
      rs.close();
      
      /**
       * 0-details;1-bxiDetails;2-admeasureBoxDetails
       */
      RecordSet iboDetails = RecordSet.class.cast( ( (RecordSet[]) details)[0]);
      RecordSet bxiDetails = RecordSet.class.cast( ( (RecordSet[]) details)[1]);
      RecordSet admeasureBoxDetails = RecordSet.class.cast( ( (RecordSet[]) details)[2]);

      // Remaining undelivered quantities
      RecordSet admDetails = new RecordSet();
      // Only lines with quantity left to deliver are kept, e.g. QTY 10 and DELIV_QTY 6 gives 4; a
      // fully delivered line is dropped.
      stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
                   "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
                   "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON " +
                   "(A.PROD_ID = B.PROD_ID))" +
                   "INNER JOIN PROD_CLS C " +
                   "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                   "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
                   "AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admDetails);

      RecordSet admBxiDetails = new RecordSet();
      // Same remainder for box-assortment lines, counted in boxes rather than pieces.
      stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
                   "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
                   "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY " +
                   "FROM IBO_BXI A INNER JOIN PROD_CLS B ON " +
                   "(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                   "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
                   "AND (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiDetails);

      RecordSet admitBoxDetails = new RecordSet();
      // Closed boxes still in confirming stock for this order; DISTINCT with a constant 1 gives
      // each box one row of quantity one.
      stmt.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX "+
                  "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "+
                  "AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED AND STK_TYPE = :STK_TYPE");
      stmt.setString("DOC_TYPE", "IBO");
      stmt.setBigDecimal("DOC_UNIT_ID", unitId);
      stmt.setString("DOC_NUM", iboNum);
      stmt.setString("CLOSED", "T");
      stmt.setString("STK_TYPE", BOX_STOCK_TYPE_CONFIRMING);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admitBoxDetails);
      if (admitBoxDetails.recordCount() > 0) {
        // remove boxes that are already in the submitted box details
        for (int i = admitBoxDetails.recordCount() - 1; i >= 0; i--) {
          // A box already listed in the submitted box details is not re-admeasured, so it is not
          // counted twice.
          if (admeasureBoxDetails.locate(0,
                                         "BOX_CODE",
                                         admitBoxDetails.getRecord(i).getField("BOX_CODE").toString(),
                                         0) >= 0) {
            admitBoxDetails.delete(i);
          }
        }
      }

      InternalContractHome internalContractHome = (InternalContractHome)WaiterFactory.getWaiter(
          InternalContractHome.class);
      // The contract's delivery is reversed first; postAdmeasure below then adds back the
      // undelivered remainders gathered before it.
      if (!internalContractHome.reverseDeliver(new Object[] {unitId, ibcNum},
          details,
          error)) {
        throw new Exception(error.value);
      }

      // Skipped when nothing is left undelivered and no boxes remain, so an empty admeasure is
      // never posted.
      if ( (admDetails.recordCount() > 0) || (admBxiDetails.recordCount() > 0) ||
          (admitBoxDetails.recordCount() > 0)) {
        if (!internalContractHome.postAdmeasure(
            new Object[] {unitId, ibcNum},
            new RecordSet[] {admDetails, admBxiDetails,
            admitBoxDetails},
            false, true, false, error)) {
          throw new Exception(error.value);
        }
      }

      BoxHome boxHome = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
      // Boxes go back to confirming stock at the delivering side, then are detached from
      // in-transit stock at the receiving warehouse.
      if (!boxHome.reattachByDoc("IBO",
                                 unitId,
                                 iboNum,
                                 null,
                                 BOX_STOCK_TYPE_CONFIRMING, error)) {
        throw new Exception(error.value);
      }
      // rcvWarehId has already defaulted to unitId, so this null test always passes.
      if ( (rcvWarehId != null) &&
          !boxHome.detachByDoc("IBO",
                               unitId,
                               iboNum,
                               rcvWarehId,
                               BOX_STOCK_TYPE_IN_TRANSIT, error)) {
        throw new Exception(error.value);
      }

      // Register stock
      if (iboKind.equals(INTERNAL_ORDER_KIND_TRANSPORT)) {
        if (bxiEnable) {
          // Reloads into admBxiDetails, which has already been passed to postAdmeasure, so the
          // full box quantities now replace the remainders for stock registration.
          stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, " +
                       "A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
                       "FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = " +
                       "B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID " +
                       "AND A.IBO_NUM = :IBO_NUM");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("IBO_NUM", iboNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiDetails);

          // In-transit stock at the receiving warehouse is removed, then the full quantities are
          // registered as pending there and as confirming at the delivering warehouse; the order
          // matters because a deregister after the register would remove the new entries.
          if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
              AssortedStockHome.class)).deregisterPending(rcvWarehId,
              BOX_STOCK_TYPE_IN_TRANSIT,
              "IBO",
              unitId,
              iboNum,
              error)) {
            throw new Exception(error.value);
          }

          if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
              AssortedStockHome.class)).registerPending(rcvWarehId,
              BOX_STOCK_TYPE_EPENDING,
              "IBO",
              unitId,
              iboNum,
              admBxiDetails,
              false,
              error)) {
            throw new Exception(error.value);
          }

          if (! ( (AssortedStockHome) WaiterFactory.getWaiter(
              AssortedStockHome.class)).registerPending(dlWarehId,
              BOX_STOCK_TYPE_CONFIRMING,
              "IBO",
              unitId,
              iboNum,
              admBxiDetails,
              false,
              error)) {
            throw new Exception(error.value);
          }
        }
        else {

          RecordSet recs = new RecordSet();
          // Full line quantities, not remainders, since the whole in-transit registration is being
          // moved.
          stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
                       "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = " +
                       "B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = " +
                       "C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID " +
                       "AND A.IBO_NUM = :IBO_NUM ");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("IBO_NUM", iboNum);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);

          if (! ( (StockHome) WaiterFactory.getWaiter(StockHome.class)).
              deregisterPending(rcvWarehId,
                                BOX_STOCK_TYPE_IN_TRANSIT,
                                "IBO",
                                unitId,
                                iboNum,
                                error)) {
            throw new Exception(error.value);
          }

          if (! ( (StockHome) WaiterFactory.getWaiter(StockHome.class)).
              registerPending(rcvWarehId,
                              BOX_STOCK_TYPE_EPENDING,
                              "IBO",
                              unitId,
                              iboNum,
                              recs,
                              false,
                              error)) {
            throw new Exception(error.value);
          }

          if (! ( (StockHome) WaiterFactory.getWaiter(StockHome.class)).
              registerPending(dlWarehId,
                              BOX_STOCK_TYPE_CONFIRMING,
                              "IBO",
                              unitId,
                              iboNum,
                              recs,
                              false,
                              error)) {
            throw new Exception(error.value);
          }

        }
      }

      // Submit details
      ResolveHelper rh = new ResolveHelper();
      // fillIn writes each detail's QTY, VAL, TAX and MKV into the DELIV_ columns through this
      // map; the map is shared with rh, so it is cleared before reuse for the box table.
      HashMap map = new HashMap();
      String[] flds = {
          "QTY", "VAL", "TAX", "MKV"};
      // Sums each delivered column over the lines into the order header totals.
      ResolveHelper.Aggregate[] afs = {
          new ResolveHelper.Aggregate(0, "DELIV_QTY",
                                      "TTL_DELIV_QTY"),
          new ResolveHelper.Aggregate(0, "DELIV_VAL",
                                      "TTL_DELIV_VAL"),
          new ResolveHelper.Aggregate(0, "DELIV_TAX",
                                      "TTL_DELIV_TAX"),
          new ResolveHelper.Aggregate(0, "DELIV_MKV",
                                      "TTL_DELIV_MKV")
      };
      rh.db = TxUnit.getConnection();
      rh.table = "IBO_DTL";
      HashMap foreignKeys = new HashMap();
      foreignKeys.put("UNIT_ID", unitId);
      foreignKeys.put("IBO_NUM", iboNum);
      rh.foreignKeyValues = foreignKeys;
      rh.map = map;
      map.put("DELIV_QTY", "QTY");
      map.put("DELIV_VAL", "VAL");
      map.put("DELIV_TAX", "TAX");
      map.put("DELIV_MKV", "MKV");
      rh.fillIn(iboDetails, flds, null);
      map.clear();
      rh.aggregate(afs, "IBO");

      // Recomputes the header delivered weight from the new delivered quantities, so it must run
      // after fillIn.
      DocumentCalculator.weigh(TxUnit.getConnection(),
                               "IBO",
                               "IBO_DTL",
                               new String[] {"UNIT_ID", "IBO_NUM"},
                               new Object[] {unitId, iboNum},
                               "TTL_DELIV_WGT",
                               "DELIV_QTY");

      // Box-level delivered counts and their header total are written only when box assortment is
      // enabled on the order.
      if (bxiEnable) {
        rh.table = "IBO_BXI";
        flds = new String[] {
            "QTY"};
        map.put("DELIV_BOX", "QTY");
        rh.fillIn(bxiDetails, flds, null);
        map.clear();
        afs = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "DELIV_BOX",
                                        "TTL_DELIV_BOX")
        };
        rh.aggregate(afs, "IBO");
      }

      // Calls a helper of the same class on the order key after all other changes.
      deregisterReceivingTask(currKey);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Moves the order from DD to RG and starts the matching step on its contract. currKey is {unit
   * id, order number}; a failure fills error, rolls back and returns false.
   */
  public boolean startReceive(Object currKey, VariantHolder<String> error) {
    try {
      BigDecimal unitId  = BigDecimal.class.cast( ( (Object[]) currKey)[0]);
      String     iboNum = String.class.cast( ( (Object[]) currKey)[1]);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Unlike the reverse, this update does not require EFFECTIVE; zero rows means the order is
      // not in DD or is suspended or cancelled.
      stmt.prepare(
          "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
          "AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", PROGRESS_RECEIVING);
      stmt.setString("PROGRESS", PROGRESS_DELIVERY);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
            new Object[] {
            DataModel.getDefault().getCaption("IBO"), iboNum}));
      }

      // The order row is known to exist from the update above, so rs.next() is not checked.
      stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = " +
                   ":UNIT_ID AND IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String ibcNum = rs.getString("IBC_NUM");
      rs.close();

      // The contract step invoked here is startDeliver, not a receive call.
      if (! ( (InternalContractHome) WaiterFactory.getWaiter(
          InternalContractHome.class)).startDeliver(
          new Object[] {unitId, ibcNum}, error)) {
        throw new Exception(error.value);
      }

      deregisterReceivingTask(currKey);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Moves the order from RG back to DD and stops receiving on the contract, then runs
   * checkDocumentWithFlag on the order key with false.
   */
  public boolean stopReceive(Object currKey, VariantHolder<String> error) {
    try {
      BigDecimal unitId  = BigDecimal.class.cast( ( (Object[]) currKey)[0]);
      String     iboNum = String.class.cast( ( (Object[]) currKey)[1]);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Only suspension is checked here, so a cancelled order in RG can still be moved back to DD.
      stmt.prepare(
          "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
          "AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", PROGRESS_DELIVERY);
      stmt.setString("PROGRESS", PROGRESS_RECEIVING);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
            new Object[] {
            DataModel.getDefault().getCaption("IBO"), iboNum}));
      }

      stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = " +
                   ":UNIT_ID AND IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String ibcNum = rs.getString("IBC_NUM");
      rs.close();

      if (! ( (InternalContractHome) WaiterFactory.getWaiter(
          InternalContractHome.class)).stopReceive(
          new Object[] {unitId, ibcNum}, error)) {
        throw new Exception(error.value);
      }

      checkDocumentWithFlag(currKey, Boolean.valueOf(false));

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
    }
    return false;
  }

}
