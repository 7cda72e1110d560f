package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * This class serves picking-note state changes: suspend, resume, execute and reverse execute. Each
 * runs in the current TxUnit transaction. Each reports failure by returning false with a message
 * in errorHolder, after marking the transaction for rollback.
 */
public class PickingNoteWaiter implements PickingNoteHome {

  private static final String PICKING_NOTE_UID_LOCATION_QUERY = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID FROM PKN_UID A " +
  "LEFT OUTER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)";

  /**
   * params is an Object[] holding the unit id (BigDecimal) and the note number (String), in that
   * order.
   */
  public boolean suspend(Object params, VariantHolder<Object> resultHolder,
                         VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String pknNum = (String) ( (Object[]) params)[1];

      SysUserPaHome userWaiter = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The conditional UPDATE is both the state check and the lock. It only matches a note that
      // is not yet suspended, whose PROGRESS is not "EX", and that has no linked GDN with PROGRESS
      // other than "FI". Zero rows means one of these conditions failed.
      statement.
          prepare(
              "UPDATE PKN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS AND NOT EXISTS (SELECT 1 FROM GDN WHERE PKN.UNIT_ID = GDN.UNIT_ID AND PKN.GDN_NUM = GDN.GDN_NUM AND GDN.PROGRESS <> :GDN_PROGRESS)");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);
      statement.setString("SUSPENDED", "F");
      statement.setString("NEW_SUSPENDED", "T");
      statement.setString("PROGRESS", "EX");
      statement.setString("GDN_PROGRESS", "FI");

      // A zero row count covers a missing note as well as a note in the wrong state. Both give the
      // same "cannot be suspended" message.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().
                                                    getCaption("PKN"), pknNum));
      }

      statement.prepare(
          "SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);

      // The warehouse is read only to scope the privilege check. The check runs after the update,
      // so a refusal relies on the rollback in the catch block to undo it.
      ResultSet rs = statement.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      // Checks access privileges
      if (!userWaiter.validate(null, "PICKING_NOTE_SUSPEND", warehId,
                               errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      // The audit entry records the session's OWNER_CODE and the note number under the unit.
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
          "PICKING_NOTE_SUSPEND", args);

      return resultHolder == null ? true :
          ( (PickingNoteHome) WaiterFactory.getWaiter(
          PickingNoteHome.class)).get(params, resultHolder, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean resume(Object params, VariantHolder<Object> resultHolder,
                        VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String pknNum = (String) ( (Object[]) params)[1];

      SysUserPaHome userWaiter = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Resume only requires the note to be currently suspended. It has none of the progress or
      // GDN conditions that suspend applies.
      statement.
          prepare(
              "UPDATE PKN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);
      statement.setString("SUSPENDED", "T");
      statement.setString("NEW_SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().
                                                    getCaption("PKN"), pknNum));
      }

      statement.prepare(
          "SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);

      ResultSet rs = statement.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      // Checks access privileges
      if (!userWaiter.validate(null, "PICKING_NOTE_RESUME", warehId,
                               errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,
          "PICKING_NOTE_RESUME", args);

      return resultHolder == null ? true :
          ( (PickingNoteHome) WaiterFactory.getWaiter(
          PickingNoteHome.class)).get(params, resultHolder, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean execute(Object params, VariantHolder<Object> resultHolder,
                         VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String pknNum = (String) ( (Object[]) params)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Execute moves PROGRESS from "CN" to "EX", and only for a note that is not suspended.
      // Running it twice fails on the second call because PROGRESS no longer matches.
      statement.
          prepare(
              "UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("NEW_PROGRESS", "EX");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().
                                                    getCaption("PKN"), pknNum));
      }

      // The status UPDATE above already matched, so this row is expected to exist. The join to STB
      // through GDN_NUM supplies the warehouse, the target location and the document date for the
      // stock movement.
      statement.
          prepare(
              "SELECT A.ACT_STK_FORM, B.DOC_DATE, B.WAREH_ID, B.LOC_ADOPTED, B.LOC_ID FROM PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);

      ResultSet rs = statement.executeQuery();
      rs.next();
      String stkForm = rs.getString("ACT_STK_FORM");
      boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      BigDecimal locId = rs.getBigDecimal("LOC_ID");
      java.sql.Date docDate = rs.getDate("DOC_DATE");

      RecordSet recordSet = new RecordSet();

      // Updates stock locations when location adopted
      deregisterStockLocations(params);
      // Stock is moved only when the STB row says locations are adopted. Otherwise only the
      // registration step above runs and the progress change stands alone.
      if (locAdopted) {
        // The stock form decides which detail table feeds the move. Boxed forms move whole boxes
        // from PKN_BOX, ASSORTED moves box counts from PKN_BXI, and any other form moves item
        // quantities from PKN_DTL.
        if (!stkForm.equals(StockForm.ASSORTED_BOXED) &&
            !stkForm.equals(StockForm.BULK_BOXED)) {
          if (stkForm.equals(StockForm.ASSORTED)) {
            // Rows are grouped by every attribute that identifies an assorted stock record plus
            // the source location. Lines that differ only in line number become one movement. The
            // $IIF$ guard turns an all-null SUM into 0 so QTY is never null.
            statement.
                prepare(
                    new StringBuilder("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, ").
                    append(
                        "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID AS FROM_LOC_ID, ").
                    append(locId).append(" AS TO_LOC_ID, ").
                    append(
                        "$IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX))").
                    append(
                        " AS QTY FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ").
                    append(
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                    append(
                        "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID").
                    toString());
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            // A false return with a message in errorHolder is turned into an exception. This lets
            // the single catch block format the error and roll back the status change made above.
            if (!( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).moveLocation(warehId,
                "PKN", unitId, pknNum, docDate, recordSet,
                                                       errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
          else {
            // This SQL groups by product and source location, summing ACT_QTY. For example, two
            // PKN_DTL lines for the same product at the same location with 3 and 5 give one row
            // with QTY 8.
            statement.
                prepare(
                    new StringBuilder("SELECT A.PROD_ID, A.LOC_ID AS FROM_LOC_ID, C.STK_ADOPTED, ").
                    append(locId).append(" AS TO_LOC_ID, ").
                    append(
                        "$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY))").
                    append(
                        " AS QTY FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ").
                    append(
                        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                    append(
                        "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED ").
                    toString());
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            if (!( (StockHome) WaiterFactory.getWaiter(StockHome.class)).
                moveLocation(warehId, "PKN", unitId,
                             pknNum, docDate, recordSet, errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
        }
        else {
          // Box rows are not aggregated; each PKN_BOX row becomes one movement of ACT_BOX. The
          // outer join keeps a box code that has no BOX row, and for such a code BXI_ENABLED comes
          // back null.
          statement.
              prepare(
                  new StringBuilder("SELECT A.BOX_CODE, A.LOC_ID AS FROM_LOC_ID, ").
                  append(locId).append(" AS TO_LOC_ID, B.BXI_ENABLED, ").
                  append("ACT_BOX AS QTY  ").
                  append(
                      "FROM (PKN_BOX  A LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))").
                  append(
                      "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM")
                  .toString());
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("PKN_NUM", pknNum);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            recordSet);
          if (!( (BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class)).
              moveLocation(warehId, "PKN", unitId,
                           pknNum, docDate, recordSet, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
        }
      }

      // When no result holder is passed, the caller only wants success. Otherwise the refreshed
      // note is read back inside the same transaction.
      return resultHolder == null ? true :
          ( (PickingNoteHome) WaiterFactory.getWaiter(
          PickingNoteHome.class)).get(params, resultHolder, errorHolder);
    }
    catch (Exception e) {
      // Every failure path ends here. This includes a zero-row status update, a failed privilege
      // check and a failed stock move. The error text goes to errorHolder and the whole
      // transaction is marked for rollback instead of rethrown.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean reverseExecute(Object params,
                                VariantHolder<Object> resultHolder,
                                VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
      String pknNum = (String) ( (Object[]) params)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // This is the inverse transition, from "EX" back to "CN". It is also refused while the note
      // is suspended.
      statement.
          prepare(
              "UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);
      statement.setString("PROGRESS", "EX");
      statement.setString("SUSPENDED", "F");
      statement.setString("NEW_PROGRESS", "CN");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_UNEXECUTED"), DataModel.getDefault().
                                                    getCaption("PKN"), pknNum));
      }

      statement.
          prepare(
              "SELECT A.ACT_STK_FORM, B.DOC_DATE, B.WAREH_ID, B.LOC_ADOPTED, B.LOC_ID FROM PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PKN_NUM", pknNum);

      ResultSet rs = statement.executeQuery();
      rs.next();
      String stkForm = rs.getString("ACT_STK_FORM");
      boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      BigDecimal locId = rs.getBigDecimal("LOC_ID");
      java.sql.Date docDate = rs.getDate("DOC_DATE");

      RecordSet recordSet = new RecordSet();

      // Updates stock locations when location adopted
      if (locAdopted) {
        if (!stkForm.equals(StockForm.ASSORTED_BOXED) &&
            !stkForm.equals(StockForm.BULK_BOXED)) {
          if (stkForm.equals(StockForm.ASSORTED)) {
            // This mirrors the ASSORTED query in execute with the location aliases swapped. The
            // STB location becomes FROM_LOC_ID and each line's LOC_ID becomes TO_LOC_ID, so stock
            // moves back to where it was picked from.
            statement.
                prepare(
                    new StringBuilder("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, ").
                    append(
                        "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID AS TO_LOC_ID, ").
                    append(locId).append(" AS FROM_LOC_ID, ").
                    append(
                        "$IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX))").
                    append(
                        " AS QTY FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ").
                    append(
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                    append(
                        "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID").
                    toString());
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            if (!( (AssortedStockHome) WaiterFactory.getWaiter(
                AssortedStockHome.class)).moveLocation(warehId,
                "PKN", unitId, pknNum, docDate, recordSet,
                                                       errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
          else {
            // This is the reverse of the item-quantity move in execute: quantities leave the STB
            // location and return to each line's own location.
            statement.
                prepare(
                    new StringBuilder("SELECT A.PROD_ID, A.LOC_ID AS TO_LOC_ID, C.STK_ADOPTED, ").
                    append(locId).append(" AS FROM_LOC_ID, ").
                    append(
                        "$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY))").
                    append(
                        " AS QTY FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ").
                    append(
                        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                    append(
                        "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED").
                    toString());
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            if (!( (StockHome) WaiterFactory.getWaiter(StockHome.class)).
                moveLocation(warehId, "PKN", unitId,
                             pknNum, docDate, recordSet, errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
        }
        else {
          // This is the reverse of the box move in execute: each box returns from the STB location
          // to its PKN_BOX location.
          statement.
              prepare(
                  new StringBuilder("SELECT A.BOX_CODE, A.LOC_ID AS TO_LOC_ID, ").
                  append(locId).append(" AS FROM_LOC_ID, B.BXI_ENABLED, ").
                  append("ACT_BOX AS QTY ").
                  append(
                      "FROM (PKN_BOX  A LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))").
                  append(
                      "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM")
                  .toString());
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("PKN_NUM", pknNum);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            recordSet);
          if (!( (BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class)).
              moveLocation(warehId, "PKN", unitId,
                           pknNum, docDate, recordSet, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }
        }

      }
      // Registration runs after the stock has moved back, mirroring execute, where deregistration
      // runs before the move.
      registerStockLocations(params);

      return resultHolder == null ? true :
          ( (PickingNoteHome) WaiterFactory.getWaiter(
          PickingNoteHome.class)).get(params, resultHolder, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

}
