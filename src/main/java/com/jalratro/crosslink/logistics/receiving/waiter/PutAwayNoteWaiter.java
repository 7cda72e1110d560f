package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds no instance fields, only constant SQL text, so all state lives in the database rows
 * reached through TxUnit's connection and in the record sets callers pass in holders.
 */
public class PutAwayNoteWaiter implements PutAwayNoteHome {

  /**
   * Header select: one PAN row with its unit, the putter and operator numbers (scoped to the
   * note's unit as owner) and full names, the STB row whose STB_NUM equals GRN_NUM for LOC_ADOPTED
   * and WAREH_ID, and that warehouse's number, name and UID flags. Only the SYS_UNIT join is
   * inner, so a note lacking a person, STB or warehouse row still comes back with those columns
   * null. The GRN join adds no selected column.
   */
  private static final String panHeaderSql 
  = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PAN_NUM, A.DOC_DATE, "
    +"A.GRN_NUM, A.ALLOC_STK_FORM,A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
    +"A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, C.PRSNL_NUM AS PUTTER_NUM, "
    +"D.FULL_NAME AS PUTTER_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, "
    +"F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS " 
    +", G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, "
    +"W.UID_ADOPTED, W.PA_UID_REQD "  
    
    +"FROM ("
    +"(((((((((PAN A " 
    +"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
    +"LEFT OUTER JOIN "
    +"SYS_PRSNL_OWNER C ON (A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = D.PRSNL_ID)) "
    +"LEFT OUTER JOIN "
    +"SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) "
    +"LEFT OUTER JOIN STB G ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM = G.STB_NUM)) "
    +"LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
    +"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) "
    +"LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) "
    +"LEFT OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A.GRN_NUM = K.GRN_NUM)) ";
  

  /**
   * Detail lines: the inner joins to PRODUCT and PROD_CLS drop a PAN_DTL line whose product or
   * class row is missing, while the outer WAREH_LOC join keeps lines without a location.
   * D.WAREH_ID is therefore the location's warehouse and is null when LOC_ID matches no location.
   */
  private static final String panDetailSql 
  = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, " 
  + "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.SPEC_GRP_ID, C.QTY_DIGIT, "
  + "B.COLOR_ID, B.EDITION, B.SPEC_ID, "
  + "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, "
  + "A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME FROM ("
  + "((PAN_DTL A " 
  + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
  + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) ";

  /**
   * Assorted lines: the SYS_UNIT join key is the text after the first '@' in EGN_STR, turned into
   * a number, so for an EGN_STR such as 'X@12' the line picks up unit 12's code and name as
   * BXI_UNIT_CODE and BXI_UNIT_NAME. Without an '@' the key is NULL, the outer join matches
   * nothing and both columns stay null. Only the PROD_CLS join is inner.
   */
  private static final String panBxiSql 
  = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, " 
  + "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, "
  + "A.EGN_STR, A.LINE_NUM, "
  + "A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, "
  + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
  + "A.ALLOC_BOX, A.ACT_BOX, "
  + "A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME FROM ("
  + "(((PAN_BXI A " 
  + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) "
  +"LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "
  +" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
  +"$IIF$($POS$(A.EGN_STR, '@') >= 1, "
  +"$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), "
  +"NULL"
  +"))) ";
  
  /**
   * Box lines: both joins are outer, so a BOX_CODE with no BOX row still appears, with BXI_ENABLED
   * and the class fields null.
   */
  private static final String panBoxSql
  ="SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, A.ACT_BOX, "
  +"B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
  +"A.LOC_ID, D.LOC_NUM AS LOC_NUM FROM "
  +"((PAN_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))"
  +"LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";
  
  
/**
 * Each PAN_UID row pairs with the PAN_DTL row of the same note and product, and B.LOC_ID comes
 * from that pairing.
 */
private static final String PAN_UID_LOC_SQL = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID FROM PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM AND A.PROD_ID = B.PROD_ID)";

  /**
   * Moves a note from 'CN' to 'EX' and then books its location effects. key is an Object[] of
   * {unit id as BigDecimal, note number as String}. The guarded update, the deregistration and the
   * stock move all run on TxUnit's connection, and a failure in any step reaches the catch, which
   * asks for a rollback. With _value null it returns true without reloading the note.
   */
  public boolean execute(Object key, VariantHolder<Object> _value,
      VariantHolder<String> errorMsg) throws RemoteException {
    try {
      // A key that is not an Object[] holding a BigDecimal and a String fails here with a
      // ClassCastException, which the catch turns into a message in errorMsg.
      BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
      String panNum = (String)((Object[]) key)[1];
			
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The WHERE carries the precondition: the row changes only while it is at 'CN' and not
      // suspended. For a note at 'PG', one already at 'EX', a suspended note or a missing note the
      // count is 0 and the step is refused.
      ns.prepare("UPDATE PAN SET " +
          "PROGRESS = :NEW_PROGRESS " +
        "WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND " +
          "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_PROGRESS", "EX");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
              DataModel.getDefault().getCaption("PAN"),
              panNum));
      }
			
      // Pending registrations left by add or modify are dropped before the stock moves.
      // deregisterLocations picks BoxedStockHome, AssortedStockHome or StockHome from the note's
      // ALLOC_STK_FORM and does nothing when the warehouse's LOC_ADOPTED flag is off.
      deregisterLocations(key);
			
      // With unpost false the stock goes from the STB row's LOC_ID to each line's LOC_ID, using
      // the actual ACT_ quantities and the note's DOC_DATE as the operation time.
      moveLocations(key, false);
			
      // When a holder is given, the reloaded note comes from get on the waiter obtained from
      // WaiterFactory, and its result becomes this method's result. A RemoteException from get is
      // caught below like any other failure.
      return _value == null ? true : WaiterFactory.
          getWaiter(PutAwayNoteHome.class).
          get(key, _value, errorMsg);
    } catch (Exception e) {
      // ExceptionFormat writes the failure text into errorMsg, so callers read the reason there
      // instead of catching an exception.
      ExceptionFormat.format(e, errorMsg);
      // setRollback is requested on every failure so that the PROGRESS change and any location
      // work done earlier in this transaction are not kept.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes execute: moves a note that is not suspended from 'EX' back to 'CN', reverses the stock
   * move and then registers the pending locations again, the mirror of execute's order. key has
   * the same {unit id, note number} form, and a null _value skips the reload.
   */
  public boolean reverseExecute(Object key, VariantHolder<Object> _value,
      VariantHolder<String> errorMsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
      String panNum = (String)((Object[]) key)[1];
			
      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE PAN SET " +
          "PROGRESS = :NEW_PROGRESS " +
        "WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND " +
          "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      // Only a note at 'EX' matches, so a second reverse call on the same note finds 0 rows and
      // fails with MSG_DOC_CAN_NOT_BE_UNEXECUTED.
      ns.setString("PROGRESS", "EX");
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_UNEXECUTED"),
              DataModel.getDefault().getCaption("PAN"),
              panNum));
      }
			
      // unpost true swaps the two location columns, so stock goes from each line's LOC_ID back to
      // the STB row's LOC_ID for the same ACT_ quantities.
      moveLocations(key, true);
			
      // Registration runs after the move and rebuilds the pending entries from the ALLOC_
      // quantities, leaving the note as it was after add or modify.
      registerLocations(key);
			
      return _value == null ? true : WaiterFactory.
          getWaiter(PutAwayNoteHome.class).
          get(key, _value, errorMsg);
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes every note linked to one GRN number of a unit by calling remove for each through the
   * waiter. remove refuses a note of another owner, one at 'EX' and a suspended note, so one such
   * note makes the whole call fail and request a rollback.
   */
  public boolean clearByGrn(BigDecimal unitId, String grnNum,
      VariantHolder<String> errorMsg) {
    try {
      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      // Writes PROGRESS back unchanged on every note of the GRN before the notes are read.
      ns.prepare("UPDATE PAN SET " +
          "PROGRESS = PROGRESS " +
        "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ns.executeUpdate();

      // The unit id from the argument and each row's PAN_NUM form the two-item key that remove
      // expects.
      ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
          "UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ResultSet rs = ns.executeQuery();
			
      PutAwayNoteHome pan =
        WaiterFactory.getWaiter(PutAwayNoteHome.class);
      while (rs.next()) {
        // When remove returns false it has already formatted its reason into errorMsg, and
        // rethrowing that text sends control to this method's catch, which formats it again and
        // requests the rollback.
        if (!pan.remove(new Object[] {unitId, rs.getString("PAN_NUM")},
          errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      }
			
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Executes every note of one GRN in turn through the waiter and passes a null holder, so no note
   * is reloaded. A note that is not at 'CN', or is suspended, stops the loop; the catch then
   * requests a rollback for the whole transaction.
   */
  public boolean executeByGrn(BigDecimal unitId, String grnNum,
      VariantHolder<String> errorMsg) {
    try {
      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      // The PROGRESS column is read along with PAN_NUM, but the loop takes only PAN_NUM and leaves
      // the state test to execute itself.
      ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
          "UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ResultSet rs = ns.executeQuery();
			
      PutAwayNoteHome pan =
        WaiterFactory.getWaiter(PutAwayNoteHome.class);
      while (rs.next()) {
        // Each failure message already sits in errorMsg; throwing it ends the loop at the first
        // note that cannot be executed.
        if (!pan.execute(new Object[] {unitId, rs.getString("PAN_NUM")},
          null, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      }
			
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses execution for every note of one GRN in turn. Like executeByGrn, one note not at 'EX',
   * or a suspended note, ends the loop and requests a rollback.
   */
  public boolean reverseExecuteByGrn(BigDecimal unitId, String grnNum,
      VariantHolder<String> errorMsg) {
    try {
      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT PAN_NUM, PROGRESS FROM PAN WHERE " +
          "UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ResultSet rs = ns.executeQuery();
			
      PutAwayNoteHome pan =
        WaiterFactory.getWaiter(PutAwayNoteHome.class);
      while (rs.next()) {
        // A null holder again skips reloading each note after its reversal.
        if (!pan.reverseExecute(
          new Object[] {unitId, rs.getString("PAN_NUM")},
          null, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      }
			
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists the notes of one GRN: the caller's RecordSet, passed in _value.value, receives UNIT_ID,
   * PAN_NUM and PROGRESS for every PAN row with that unit and GRN_NUM.
   */
  public boolean listByGrn(BigDecimal unitId, String grnNum,
      VariantHolder<Object> _value, VariantHolder<String> errorMsg)
  throws RemoteException {
    try {
      // _value.value must already hold a RecordSet. A null holder or another type throws, and the
      // catch returns false with the reason.
      RecordSet rs = (RecordSet) _value.value;
			
      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT UNIT_ID, PAN_NUM, PROGRESS FROM PAN " +
          "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      // The rows are loaded straight from the query, so an unknown GRN number leaves the set with
      // no rows and still returns true.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
			
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Totals the actual quantities over all notes of one GRN. _value.value must be a RecordSet[] of
   * at least three slots, and a null slot skips its query, so a caller that wants only box codes
   * passes {null, null, set}.
   */
  public boolean sumUpByGrn(BigDecimal unitId, String grnNum,
      VariantHolder<Object> _value, VariantHolder<String> errorMsg)
  throws RemoteException {
    try {
      // Slot 0 receives product totals, slot 1 class-level box totals and slot 2 box codes.
      RecordSet prodQty =
        ((RecordSet[])_value.value)[0];
      RecordSet prodCls =
        ((RecordSet[])_value.value)[1];
      RecordSet box =
        ((RecordSet[])_value.value)[2];

      NamedStatement ns =
        new NamedStatement(TxUnit.getConnection());
      if (prodQty != null) {
        // Per product, ACT_QTY is summed over every note's PAN_DTL lines: two notes holding 4 and
        // 6 of one product give one row with QTY 10, and the $IIF$ turns an all-null sum into 0.
        // The product and class joins are outer, so a line whose PRODUCT row is missing is still
        // summed, under null attributes.
        ns.prepare("SELECT B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, " +
            "C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
            "$IIF$(SUM(B.ACT_QTY) IS NULL, " +
            "0, SUM(B.ACT_QTY)) AS QTY FROM (((PAN A INNER JOIN PAN_DTL B ON (" +
            "A.UNIT_ID = B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM)) LEFT OUTER JOIN PRODUCT C ON (" +
            "B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN PROD_CLS D ON (" +
            "C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM " +
            "GROUP BY B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, " +
            "C.COLOR_ID, C.EDITION, C.SPEC_ID " +
            "ORDER BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.PROD_CODE");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("GRN_NUM", grnNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodQty);
      }
      if (prodCls != null) {
        // Per class, color, edition, EGN_STR and SAT_ID, ACT_BOX is summed across notes and
        // UNIT_QTY is reported as the largest value seen, so lines that differ only in UNIT_QTY
        // fall into one row.
        ns.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
            "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
            "MAX(B.UNIT_QTY) " +
            "AS UNIT_QTY, $IIF$(SUM(B.ACT_BOX" +
            ") IS NULL, 0, SUM(B.ACT_BOX)) AS BOX FROM ((PAN A INNER JOIN PAN_BXI B " +
            "ON (A.UNIT_ID = B.UNIT_ID " +
            "AND A.PAN_NUM = B.PAN_NUM)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM GROUP BY B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
            "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID " +
            "ORDER BY C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, " +
            "B.EGN_STR");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("GRN_NUM", grnNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodCls);
      }
      if (box != null) {
        // Lists the boxes of all the GRN's notes. The inner join to BOX drops codes that have no
        // BOX row, and a box that appears on two notes of the GRN is listed twice.
        ns.prepare("SELECT B.BOX_CODE, C.UNIT_ID, C.BOX_NUM FROM (PAN A " +
            "INNER JOIN PAN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND " +
            "A.PAN_NUM = B.PAN_NUM)) INNER JOIN BOX C ON (" +
            "B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID " +
            "AND A.GRN_NUM = :GRN_NUM " +
            "ORDER BY B.BOX_CODE");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("GRN_NUM", grnNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), box);
      }
      ns.close();
			
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes one note with all its child lines. The guarded update tests the state, the permission
   * check needs the note's STB warehouse, and deregisterLocations reads the PAN row, so all three
   * run before the rows are deleted. The audit entry is written last, with the session's owner
   * code and the note number.
   */
  public boolean remove(Object key, VariantHolder<String> msgHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String panNum = (String)((Object[])key)[1];
      // Check owner unit id
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
        throw new IllegalArgumentException();
      // The permission home is fetched before the update, but it is used only after the state test
      // has passed.
      SysUserPaHome suphome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Writes PROGRESS back unchanged and uses the row count as the state test.
      ns.prepare(
          "UPDATE PAN " +
            "SET PROGRESS = PROGRESS " +
            "WHERE UNIT_ID = :UNIT_ID " +
            "AND PAN_NUM = :PAN_NUM " +
            "AND PROGRESS IN (:PROG_1, :PROG_2) " +
            "AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      // Document can only be deleted when progress is 'PG' or 'CN'
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      // Document can only be deleted when suspended is 'F'(false)
      ns.setString("SUSPENDED", "F");
      // Exactly one row must match. A count of 0 means the note is missing, suspended or at
      // another progress such as 'EX'.
      if (ns.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("PAN"), panNum));
      }
      // Check user permission for deleting from the warehouse
      ns.prepare(
          "SELECT B.WAREH_ID " +
            "FROM (PAN A INNER JOIN STB B " +
              "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
            "WHERE A.UNIT_ID = :UNIT_ID " +
            "AND A.PAN_NUM = :PAN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      // The warehouse comes from the STB row whose STB_NUM equals the note's GRN_NUM under the
      // same unit.
      ResultSet rs = ns.executeQuery();
      // The result of rs.next() is not checked. With no such STB row the read of WAREH_ID throws,
      // and the removal fails through the catch.
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      // The 'PUT_AWAY_NOTE_DELETE' right is checked for that warehouse. On refusal validate leaves
      // its reason in msgHolder, which becomes the exception text.
      if (!suphome.validate(null, "PUT_AWAY_NOTE_DELETE", warehId, msgHolder))
        throw new Exception(msgHolder.value);
      deregisterLocations(key);
      // Delete document
      ResolveHelper rh = new ResolveHelper();
      // The helper works on TxUnit's connection, so the deletes share the transaction with the
      // state test and the deregistration.
      rh.db = TxUnit.getConnection();
      rh.table = "PAN";
      // removeByKey is given PAN_DTL, PAN_BXI, PAN_BOX and PAN_UID as child tables along with PAN
      // for the same key.
      rh.childTables = new String[]{"PAN_DTL", "PAN_BXI", "PAN_BOX",
          "PAN_UID"};
      rh.removeByKey(key);
      // Audit
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      // The audit parameters are the session's OWNER_CODE topic and the note number, in that
      // order.
      Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
      sah.audit(unitId, "PUT_AWAY_NOTE_DELETE", param);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Confirms a note: moves it from 'PG' to 'CN' and then, in order, reads its GRN number, stock
   * form and warehouse, checks the 'PUT_AWAY_NOTE_CONFIRM' right, applies the global edition rule,
   * optionally clears zero lines and refuses empty notes, cross-checks assorted lines, and finally
   * calls putAway on the GRN. The progress change comes first, so every later refusal depends on
   * the rollback in the catch to undo it.
   */
  public boolean confirm(Object key, VariantHolder<Object> recHolder,
      VariantHolder<String> msgHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String panNum = (String)((Object[])key)[1];
      SysUserPaHome suphome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Only a note at 'PG' and not suspended matches. A 0 count refuses confirmation with
      // MSG_DOC_CAN_NOT_BE_CONFIRMED.
      ns.prepare(
          "UPDATE PAN " +
            "SET PROGRESS = :NEW_PROGRESS " +
            "WHERE UNIT_ID = :UNIT_ID " +
            "AND PAN_NUM = :PAN_NUM " +
            "AND PROGRESS = :PROGRESS " +
            "AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      // Check document's status before confirming
      ns.setString("NEW_PROGRESS", "CN");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("PAN"), panNum));
      }
      // Reads what later steps need: GRN_NUM for putAway, ACT_STK_FORM to decide on the assorted
      // cross-check, and the STB warehouse for the permission check. The inner join means a
      // missing STB row leaves no row, and the reads after the unchecked rs.next() then throw.
      ns.prepare(
          "SELECT A.GRN_NUM, A.ACT_STK_FORM, B.WAREH_ID " +
            "FROM (PAN A INNER JOIN STB B " +
              "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))" +
            "WHERE A.UNIT_ID = :UNIT_ID " +
            "AND A.PAN_NUM = :PAN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String grnNum = rs.getString("GRN_NUM");
      // equals is called on the column value, so a null ACT_STK_FORM throws here and confirmation
      // fails.
      boolean assorted = rs.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      // Check user permission for confirming the document
      if (!suphome.validate(null, "PUT_AWAY_NOTE_CONFIRM", warehId, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
      // The edition parameter is read through the same SysParameterHome that later supplies the
      // two patterned tables.
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      String prodGlobalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
      // With a non-empty PRODUCT_GLOBAL_EDITION, any PAN_DTL line whose product has that EDITION
      // blocks confirmation. With an empty value the check is skipped.
      if (prodGlobalEdition.length() > 0) {
        ns.prepare(
            "SELECT COUNT(*) AS CNT " +
              "FROM PAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.UNIT_ID = :UNIT_ID " +
              "AND A.PAN_NUM = :PAN_NUM " + 
              "AND B.EDITION = :EDITION");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PAN_NUM", panNum);
        ns.setString("EDITION", prodGlobalEdition);
        rs = ns.executeQuery();
        if (rs.next()) {
          if (rs.getInt("CNT") > 0) {
            throw new Exception(MessageFormat.format(
                DataModel.getDefault().
                getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                DataModel.getDefault().getCaption("PAN"), panNum));
          }
        }
      }
      // Each switch comes from a patterned code table that is looked up with the key 'PAN', and
      // BoolStr turns the code found into a boolean.
      PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      boolean clearZero = BoolStr.getBoolean(pct.get(new String[]{"PAN"}, null));
      pct = new PatternedCodeTable(sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean checkEmpty = BoolStr.getBoolean(pct.get(new String[]{"PAN"}, null));
      // Zero lines are deleted before the empty check runs. With both switches on, a note whose
      // every PAN_DTL line has ACT_QTY 0 is first emptied and then refused as empty, and the
      // rollback restores the deleted lines.
      if (clearZero) {
        ns.prepare(
            "DELETE FROM PAN_DTL " +
              "WHERE UNIT_ID = :UNIT_ID " +
              "AND PAN_NUM = :PAN_NUM " +
              "AND ACT_QTY = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PAN_NUM", panNum);
        ns.executeUpdate();
        ns.prepare(
            "DELETE FROM PAN_BXI " +
              "WHERE UNIT_ID = :UNIT_ID " +
              "AND PAN_NUM = :PAN_NUM " +
              "AND ACT_BOX = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PAN_NUM", panNum);
        ns.executeUpdate();
      }
      // Only PAN_DTL is counted, so a note whose lines are all in PAN_BXI or PAN_BOX counts as
      // empty here.
      if (checkEmpty) {
        ns.prepare(
            "SELECT COUNT(*) AS CNT " +
              "FROM PAN_DTL " +
              "WHERE UNIT_ID = :UNIT_ID " +
              "AND PAN_NUM = :PAN_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PAN_NUM", panNum);
        rs = ns.executeQuery();
        // A missing count row and a count of 0 are treated alike. The message is stored in
        // msgHolder before the throw, and the catch formats it again.
        if (!rs.next() || rs.getInt("CNT") == 0) {
          msgHolder.value = MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("PAN"), panNum);
          throw new Exception(msgHolder.value);
        }
        rs.close();
      }
			
      // Only an ACT_STK_FORM equal to ASSORTED triggers the check. PAN_BXI and PAN_DTL lines are
      // compared per LOC_ID for the note's key, with ACT_BOX on one side and ACT_QTY on the other,
      // and any exception from DocumentChecker ends confirmation through the catch.
      if (assorted) {
        // Compare PAN_BXI against PAN_DTL
        DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
            "PAN_BXI", "PAN_DTL",
            new String[]{"UNIT_ID", "PAN_NUM"},
            new Object[]{unitId, panNum},
            new String[]{"LOC_ID"}, new String[]{"ACT_BOX"}, new String[]{"ACT_QTY"});
      }
			
      // Put away the corresponding GRN
      GoodsReceiptNoteHome grnhome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
      // The GRN key uses the note's unit and the GRN_NUM read above. putAway is also given the
      // note number, and its refusal text in msgHolder becomes the failure.
      Object[] grnKey = {unitId, grnNum};
      if (!grnhome.putAway(grnKey, panNum, msgHolder))
        throw new Exception(msgHolder.value);
      // Like execute, a null recHolder returns true without reloading; otherwise the result is
      // that of get through the waiter.
      return recHolder == null ? true :
          WaiterFactory.getWaiter(PutAwayNoteHome.class).
            get(key, recHolder, msgHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns a confirmed note from 'CN' to 'PG' so that it can be edited again. It moves no stock
   * and calls nothing on the GRN. The progress change comes before the 'PUT_AWAY_NOTE_REDO'
   * permission check, and the rollback undoes it if the check fails.
   */
  public boolean redo(Object key, VariantHolder<Object> recHolder,
      VariantHolder<String> msgHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String panNum = (String)((Object[])key)[1];
      SysUserPaHome suphome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // Set document progress
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Only a note at 'CN' and not suspended matches. An executed note at 'EX' must be reversed
      // with reverseExecute before it can be redone.
      ns.prepare(
          "UPDATE PAN " +
            "SET PROGRESS = :NEW_PROGRESS " +
            "WHERE UNIT_ID = :UNIT_ID " +
            "AND PAN_NUM = :PAN_NUM " +
            "AND PROGRESS = :PROGRESS " +
            "AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("PAN"), panNum));
      }
      // Check user permission for rolling back
      ns.prepare(
          "SELECT B.WAREH_ID " +
            "FROM (PAN A INNER JOIN STB B " +
              "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
            "WHERE A.UNIT_ID = :UNIT_ID " +
            "AND A.PAN_NUM = :PAN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      // The warehouse tested is the one on the note's STB row, as in remove and confirm.
      if (!suphome.validate(null, "PUT_AWAY_NOTE_REDO", warehId, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
      return recHolder == null ? true :
          WaiterFactory.getWaiter(PutAwayNoteHome.class).
            get(key, recHolder, msgHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to 'T' when the guard in the UPDATE allows it, then checks the
   * 'PUT_AWAY_NOTE_SUSPEND' right and writes an audit entry. Progress is left unchanged, and the
   * state methods that require SUSPENDED 'F' refuse the note until resume is called.
   */
  public boolean suspend(Object key, VariantHolder<Object> recHolder,
      VariantHolder<String> msgHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String panNum = (String)((Object[])key)[1];
      SysUserPaHome suphome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // Suspending check lies in the SQL
      // The document can only be suspended when:
      // - not suspended before
      // - progress is not 'EX'
      // - no related GRN has a progress other than 'SI'
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The NOT EXISTS subquery correlates on the PAN row being updated, through PAN.UNIT_ID and
      // PAN.GRN_NUM.
      ns.prepare(
          "UPDATE PAN " +
            "SET SUSPENDED = :NEW_SUSPENDED " +
            "WHERE UNIT_ID = :UNIT_ID " +
            "AND PAN_NUM = :PAN_NUM " +
            "AND SUSPENDED = :SUSPENDED " +
            "AND PROGRESS <> :PROGRESS " +
            "AND NOT EXISTS (SELECT 1 FROM GRN WHERE PAN.UNIT_ID = GRN.UNIT_ID AND PAN.GRN_NUM = GRN.GRN_NUM " +
                    "AND GRN.PROGRESS <> :GRN_PROGRESS)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_SUSPENDED", "T");
      ns.setString("PROGRESS", "EX");
      // A GRN row with progress 'SI' does not block the update. A note whose GRN row is missing
      // also passes, because NOT EXISTS then finds nothing.
      ns.setString("GRN_PROGRESS", "SI");
      // A 0 count covers every failed condition alike: already suspended, at 'EX', blocked by the
      // GRN's progress, or missing.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("PAN"), panNum));
      }

      ns.prepare(
          "SELECT B.WAREH_ID " +
            "FROM (PAN A INNER JOIN STB B " +
              "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
            "WHERE A.UNIT_ID = :UNIT_ID " +
            "AND A.PAN_NUM = :PAN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      if (!suphome.validate(null, "PUT_AWAY_NOTE_SUSPEND", warehId, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
			
      // Audit
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      // The audit parameters are the session's owner code and the note number, the same pair that
      // remove and resume use.
      Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
      sah.audit(unitId, "PUT_AWAY_NOTE_SUSPEND", param);
      return recHolder == null ? true :
          WaiterFactory.getWaiter(PutAwayNoteHome.class).
            get(key, recHolder, msgHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears the suspended flag, then checks the 'PUT_AWAY_NOTE_RESUME' right and writes an audit
   * entry. There is no progress condition, so a suspended note at any progress can be resumed.
   */
  public boolean resume(Object key, VariantHolder<Object> recHolder,
      VariantHolder<String> msgHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String panNum = (String)((Object[])key)[1];
      SysUserPaHome suphome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The document can only be resumed when it has been suspended
      ns.prepare(
          "UPDATE PAN " +
            "SET SUSPENDED = :NEW_SUSPENDED " +
            "WHERE UNIT_ID = :UNIT_ID " +
            "AND PAN_NUM = :PAN_NUM " +
            "AND SUSPENDED = :SUSPENDED ");
      // Only a row whose SUSPENDED is 'T' changes, so resuming a note that is not suspended finds
      // 0 rows and is refused.
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("NEW_SUSPENDED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
              DataModel.getDefault().getCaption("PAN"), panNum));
      }
			
      ns.prepare(
            "SELECT B.WAREH_ID " +
              "FROM (PAN A INNER JOIN STB B " +
                "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID " +
              "AND A.PAN_NUM = :PAN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PAN_NUM", panNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      // As in suspend, the flag change happens before the permission check, and the rollback in
      // the catch undoes it on refusal.
      if (!suphome.validate(null, "PUT_AWAY_NOTE_RESUME", warehId, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
			
      // Audit
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      Object[] param = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), panNum};
      sah.audit(unitId, "PUT_AWAY_NOTE_RESUME", param);
      return recHolder == null ? true :
          WaiterFactory.getWaiter(PutAwayNoteHome.class).
            get(key, recHolder, msgHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Fills locIds with the LOC_ID values that rs lists for one product key, with prodKind choosing
   * class, class plus color, or product. It finds the first matching row with rs.locate and then
   * reads forward only while the key still matches, so rs must be ordered by the key columns, as
   * generateByGrn's query is. The set stays empty when a needed key is null, prodKind matches none
   * of the three, or no row matches.
   */
  private void collectLocIds(HashSet<BigDecimal> locIds, RecordSet rs, String prodKind,
      BigDecimal prodClsId, BigDecimal prodId, BigDecimal colorId) {
    // The set is cleared first, so results from the previous line never leak into this one.
    locIds.clear();
    int index;
    if (prodKind.equals("PROD_CLS")) {
      if (prodClsId == null)
        return;
      // Collect
      index = rs.locate(0, "PROD_CLS_ID", prodClsId, 0);
      if (index >= 0) {
        locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        // Example: with rows (class 5, loc 11), (5, 12) and (6, 13), prodClsId 5 finds row 0, the
        // loop adds 12 and stops at class 6, giving {11, 12}.
        for (index++; index < rs.recordCount() &&
          rs.getRecord(index).getField("PROD_CLS_ID").getNumber().compareTo(prodClsId) == 0; index++) {
          locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        }
      }
    } else if (prodKind.equals("PROD_COLOR")) {
      if (prodClsId == null || colorId == null)
        return;
      index = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID"}
                ,new Object[] {prodClsId, colorId}, 0);
      if (index >= 0) {
        locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        // The scan stops as soon as either class or color differs. Rows sorted by class, color and
        // location keep each pair together.
        for (index++; index < rs.recordCount() &&
          rs.getRecord(index).getField("PROD_CLS_ID").getNumber().compareTo(prodClsId) == 0 &&
          rs.getRecord(index).getField("COLOR_ID").getNumber().compareTo(colorId) == 0; index++) {
          locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        }
      }
    } else if (prodKind.equals("PRODUCT")) {
      // A null prodId ends here with an empty set. generateByGrn's box and assorted passes pass
      // null, so under 'PRODUCT' they get no preferred locations.
      if (prodId == null)
        return;
      index = rs.locate(0, "PROD_ID", prodId, 0);
      if (index >= 0) {
        locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        for (index++; index < rs.recordCount() &&
          rs.getRecord(index).getField("PROD_ID").getNumber().compareTo(prodId) == 0; index++) {
          locIds.add(rs.getRecord(index).getField("LOC_ID").getNumber());
        }
      }
    }
  }

  /**
   * Decides whether a location may take one more product kind under the separation rule, using two
   * fields on the location record: PROD_KIND_CNT as the state and PROD_KIND_STR as the single kind
   * stored. It returns true when the location is empty or holds only this kind. When updateMulti
   * is true it also records a location that has become mixed. The record is changed in place and
   * posted, so later calls see the new state.
   */
  private boolean checkProdKind(NamedStatement ns, Record rec, String prodKind, BigDecimal locId,
      BigDecimal prodClsId, BigDecimal prodId, BigDecimal colorId, boolean updateMulti) throws Exception {
    // With no rule, an unknown kind or a missing key value, no restriction applies and the
    // location is accepted.
    if (prodKind == null)
      return true;
    // pks is the text stored in PROD_KIND_STR for the kind: the class id, 'class;color' such as
    // '101;7', or the product id.
    String pks = "";
    if (prodKind.equals("PROD_CLS")) {
      if (prodClsId == null)
        return true;
      pks = prodClsId.toString();
    } else if (prodKind.equals("PROD_COLOR")) {
      if (prodClsId == null || colorId == null)
        return true;
      // The ';' separator keeps pairs apart that plain concatenation would merge, such as class 1
      // with color 23 and class 12 with color 3.
      pks = prodClsId.toString() + ';' + colorId.toString();
    } else if (prodKind.equals("PRODUCT")) {
      if (prodId == null)
        return true;
      pks = prodId.toString();
    } else {
      return true;
    }
		
    // Refresh 'PROD_KIND_STR' & 'PROD_KIND_CNT'
    int cnt = rec.getField("PROD_KIND_CNT").getNumber().intValue();
    // PROD_KIND_CNT states: -1 means unknown (the location had used capacity when listed), 0 means
    // nothing recorded, 1 means one kind held in PROD_KIND_STR, and 2 means mixed.
    int ncnt = cnt;
    if (cnt < 0) {
      // Stored count is unknown, query it
      int foundCnt = 0;
      // ns is the count statement that generateByGrn prepared for the same prodKind, so the
      // parameter names set here must match that statement's SQL.
      if (prodKind.equals("PROD_CLS")) {
        ns.setBigDecimal("LOC_ID", locId);
        ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        pks = prodClsId.toString();
      } else if (prodKind.equals("PROD_COLOR")) {
        ns.setBigDecimal("LOC_ID", locId);
        ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        ns.setBigDecimal("COLOR_ID", colorId);
        pks = prodClsId.toString() + ';' + colorId.toString();
      } else if (prodKind.equals("PRODUCT")) {
        ns.setBigDecimal("LOC_ID", locId);
        ns.setBigDecimal("PROD_ID", prodId);
        pks = prodId.toString();
      } else {
        return true;
      }
      // The count covers stock on hand or expected at the location that is of a different kind
      // from the candidate.
      ResultSet rs = ns.executeQuery();
      if (rs.next())
        foundCnt = rs.getInt("CNT");
      rs.close();
      // Any stock of another kind makes the location mixed (2). Otherwise it becomes single-kind
      // (1) with this key.
      ncnt = foundCnt == 0 ? 1 : 2;
    } else if (cnt == 0)
      ncnt = 1;					// Nothing recorded yet
    else if (cnt == 1) {
      // Example: a stored '101' and a candidate of class 102 give '102', which differs, so ncnt
      // becomes 2 and the location is refused.
      if (!pks.equals(rec.getField("PROD_KIND_STR").getString()))
        ncnt = 2;				// Means multi-value
    } else
      return false;				// Multi-value appeared already
		
    // The record changes only when the state rises. Becoming single-kind is always stored, while
    // becoming mixed is stored only with updateMulti. Candidate checks pass false, so a refused
    // location keeps its state; the bookings after placement pass true, so a location forced to
    // mix is marked 2 and later candidates are turned away without a query.
    if (ncnt > cnt && (ncnt == 1 || updateMulti)) {
      rec.getField("PROD_KIND_CNT").setNumber(new BigDecimal(ncnt));
      if (ncnt == 1)
        rec.getField("PROD_KIND_STR").setString(pks);
      rec.post();
    }
    // Only a single-kind result accepts. A mixed result returns false even when it has just been
    // recorded.
    if (ncnt == 1) {
      return true;
    }
    return false;
  }

/**
 * Registers the note's planned placements as pending with the stock home that matches
 * ALLOC_STK_FORM, using the ALLOC_ quantities of the saved lines. Does nothing when the
 * warehouse's LOC_ADOPTED flag is off. add, modify and reverseExecute call it after the lines are
 * in the database.
 */
private void registerLocations(Object args) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Inner joins: with no STB row for GRN_NUM, or no WAREH row, there is no row, and the reads
    // after the unchecked rs.next() throw.
    stmt.prepare("SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED FROM "
        + "((PAN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "INNER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    rs.close();
    // All three homes are fetched, but only the one matching the form is used.
    if (locAdopted) {
        BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
        RecordSet rs_location = new RecordSet();
        VariantHolder msg = new VariantHolder();
        // Both boxed forms register each PAN_BOX line's ALLOC_BOX as QTY, together with
        // BXI_ENABLED from its BOX row.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock 
            stmt.prepare(
                "SELECT A.BOX_CODE, A.LOC_ID, B.BXI_ENABLED, A.ALLOC_BOX AS QTY "
                    + "FROM PAN_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            // The same 'EP' and 'PAN' codes, the unit and the note number are passed to
            // deregisterLocationPending, and that call relies on them to find these entries again.
            if (!boxedStockHome.registerLocationPending(warehId,
                "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock
            // For the assorted form, PAN_BXI ALLOC_BOX is summed per class, STK_ADOPTED, color,
            // edition, EGN_STR, SAT_ID, UNIT_QTY and location, so lines that differ in nothing
            // else collapse into one quantity.
            stmt.prepare(
                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
                    + "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, $IIF$(SUM(A.ALLOC_BOX) IS NULL, "
                    + "0, SUM(A.ALLOC_BOX)) AS QTY, A.LOC_ID FROM "
                    + "PAN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
                    + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
                    + "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!assortedStockHome.registerLocationPending(warehId,
                "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock
            // For every other form, PAN_DTL ALLOC_QTY is summed per product and location, with the
            // class's STK_ADOPTED flag carried along.
            stmt.prepare(
                "SELECT A.PROD_ID, C.STK_ADOPTED, A.LOC_ID, "
                    + "$IIF$(SUM(A.ALLOC_QTY) IS NULL, 0, SUM(A.ALLOC_QTY)) AS QTY "
                    + " FROM ((PAN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
                    + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!stockHome.registerLocationPending(warehId, "EP", "PAN", unitId, panNum, rs_location, false, msg))
                throw new Exception((String)msg.value);               
        }
    }      
}

/**
 * Drops the pending entries that registerLocations made for this note, choosing the home by the
 * same ALLOC_STK_FORM and LOC_ADOPTED lookup. remove, modify and execute call it while the PAN row
 * still holds the form that was registered.
 */
private void deregisterLocations(Object args) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    stmt.prepare("SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED FROM "
        + "((PAN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "INNER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    rs.close();
    if (locAdopted) {
        BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
        VariantHolder msg = new VariantHolder();
        // The home has to match the one used at registration. modify therefore deregisters before
        // saving a possibly changed ALLOC_STK_FORM and registers again afterwards.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock. 
            if(!boxedStockHome.deregisterLocationPending(warehId,
                "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock. 
            if(!assortedStockHome.deregisterLocationPending(warehId,
                "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock.
            if(!stockHome.deregisterLocationPending(warehId, "EP", "PAN", unitId, panNum, msg))
                throw new Exception((String)msg.value);
        }
    }      
}

/**
 * Moves the note's actual quantities between the STB row's LOC_ID and each line's LOC_ID through
 * the home that matches ALLOC_STK_FORM, dated with DOC_DATE. unpost false books the put-away, as
 * execute does, and true reverses it, as reverseExecute does.
 */
private void moveLocations(Object args, boolean unpost) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
    String panNum = (String) ((Object[]) args)[1];
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Outer joins, unlike the register methods: a missing STB or WAREH row gives nulls instead of
    // no row, but rs.next() is still unchecked.
    stmt.prepare("SELECT A.DOC_DATE, A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED, "
        + "B.LOC_ID FROM "
        + "((PAN A LEFT OUTER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
        + "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID))"
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PAN_NUM", panNum);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    String allocStkForm = rs.getString("ALLOC_STK_FORM");
    // LOC_ADOPTED is null when the STB or WAREH row is missing, and BoolStr.getBoolean decides how
    // that value is read.
    boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
    BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
    // DOC_DATE, not OP_TIME, is passed as the operation time of the move.
    Date opTime = rs.getDate("DOC_DATE");
    // The STB row's LOC_ID is the receiving side: the source when posting and the target when
    // unposting.
    BigDecimal fromLocId = rs.getBigDecimal("LOC_ID");
    rs.close();    
    if (locAdopted) {
        BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
        AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
        StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
        VariantHolder msg = new VariantHolder();
        String fld_loc;
        if (unpost) {
            // Built into the SQL as a literal. With an STB location of 501 the text is "LOC_ID AS
            // FROM_LOC_ID, 501 AS TO_LOC_ID", and a null location becomes the word null.
            fld_loc = " LOC_ID AS FROM_LOC_ID, " + fromLocId + " AS TO_LOC_ID ";
        }
        else {
            // Posting direction, for example "501 AS FROM_LOC_ID, LOC_ID AS TO_LOC_ID", where
            // LOC_ID is the line's own column.
            fld_loc = fromLocId + " AS FROM_LOC_ID, LOC_ID AS TO_LOC_ID ";
        }             
        RecordSet rs_location = new RecordSet();
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED)
            || allocStkForm.equals(StockForm.BULK_BOXED)) {// boxed stock            
            // Boxed forms move each PAN_BOX line's ACT_BOX. The BOX join is inner, so a box code
            // with no BOX row is not moved.
            stmt.prepare("SELECT A.BOX_CODE, B.BXI_ENABLED, A.ACT_BOX AS QTY, "+fld_loc+
                    "FROM PAN_BOX A "+
                    "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "+
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!boxedStockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                 throw new Exception((String)msg.value);
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {// assorted stock
            // For the assorted form, ACT_BOX is summed per class, color, edition, EGN_STR and
            // location. SAT_ID and UNIT_QTY are taken as MAX because they are not grouped.
            stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "+
                "A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, MAX(A.UNIT_QTY) AS UNIT_QTY, $IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX)) AS QTY, "+fld_loc+
                " FROM PAN_BXI A "+
                "INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) "+
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "+
                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "+
                "A.EGN_STR, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!assortedStockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                throw new Exception((String)msg.value);
        }
        else {// unboxed stock
            // For every other form, ACT_QTY is summed per product and location, so two PAN_DTL
            // lines for one product at one location move as one quantity.
            stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED ,$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY)) AS QTY, "+fld_loc+" "+
                "FROM ((PAN_DTL A "+
                "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "+
                "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "+
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "+
                "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.LOC_ID");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PAN_NUM", panNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs_location);
            if(!stockHome.moveLocation(warehId, "PAN", unitId, panNum, opTime, rs_location, msg))
                throw new Exception((String)msg.value);          
        }             
    }        
}

  /**
   * Rebuilds drs as a copy of rs in which every record is appended as new, renumbering LINE_NUM
   * from 0. generateByGrn uses it to turn each generated line set into the delta that add saves.
   */
  private void copyToDelta(RecordSet rs, DeltaRecordSet drs) {

    // Ensure final post of record set
    //---------------------------------
    rs.post();

    // Clear the delta record set
    //----------------------------
    drs.clear();
    // The caller's trace setting is saved and turned off for the rebuild, then put back at the
    // end.
    boolean trace = drs.getTrace();
    drs.setTrace(false);
    drs.clear(rs.getFormat());

    // Insert all records
    //--------------------
    for (int i = 0; i < rs.recordCount(); i++) {

      // Set record line number
      //------------------------
      rs.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));

      // Insert record
      //---------------
      Record rec = (Record) rs.getRecord(i).clone();
      // LINE_NUM is set on rs before the clone, so lines carry 0, 1, 2 and so on in set order,
      // replacing the Global.UNKNOWN_ID placeholders the generating queries put there.
      rec.applyUpdates();
      // Each clone is appended under its record id from rs with the value 1.
      drs.append(rs.getRecordId(i), 1, rec, null);
    }

    drs.setTrace(trace);
  }

  /**
   * Gives empty record sets the columns of get's queries, so callers such as generateByGrn can
   * fill lines in the shape that add expects. Nothing is read or written, which is why the catch
   * asks for no rollback.
   */
  public boolean getStructure(VariantHolder<Object> recordSetsHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // A null holder value gets six empty TransientRecordSets; the first five are then given
      // columns.
      if (recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet() };
      }
      // The caller's array needs at least four slots. A null slot is skipped, and an array of four
      // leaves out the UID set.
      RecordSet panSet = ((RecordSet[]) recordSetsHolder.value)[0],
        panDtlSet = ((RecordSet[]) recordSetsHolder.value)[1],
        panBxiSet = ((RecordSet[]) recordSetsHolder.value)[2],
        panBoxSet = ((RecordSet[]) recordSetsHolder.value)[3];

      RecordSet panUidSet = ((RecordSet[]) recordSetsHolder.value).length >= 5 ?
        ((RecordSet[]) recordSetsHolder.value)[4] : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // "WHERE 1 = 2" returns no rows, so only the column layout is loaded
      if (panSet != null) {
        // The columns and aliases match get's header query column for column, so a set prepared
        // here can later take get's rows.
        ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
          + "A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
          + "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
          + "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, "
          + "C.PRSNL_NUM AS PUTTER_NUM, "
          + "D.FULL_NAME AS PUTTER_NAME, "
          + "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS "
          + "OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, "
          + "A.REMARKS , "
          + "G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, "
          + "J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
          + "FROM ((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID"
          + " = B.UNIT_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER C ON "
          + "(A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = "
          + "D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON ("
          + "A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
          + "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID ="
          + " F.PRSNL_ID)) LEFT OUTER JOIN STB G "
          + "ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM ="
          + " G.STB_NUM)) "
          + "LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = "
          + "I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) LEFT OUTER "
          + "JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) LEFT "
          + "OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A."
          + "GRN_NUM = K.GRN_NUM)) "
          + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panSet);
      }

      if (panDtlSet != null) {
        // The detail columns match get's PAN_DTL query, without the DocProductClassSQLExtender
        // step that get applies.
        ns.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, "
          + "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, "
          + "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, "
          + "B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, "
          + "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, "
          + "D.LOC_NUM, D.LOC_NAME "
          + "FROM (((PAN_DTL A INNER JOIN PRODUCT B ON "
          + "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
          + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID ="
          + " D.LOC_ID)) "
          + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panDtlSet);
      }

      if (panBxiSet != null) {
        // Includes the BXI_UNIT_CODE and BXI_UNIT_NAME columns derived from the text after '@' in
        // EGN_STR, as in get.
        ns.prepare("SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, "
          + "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
          + "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, "
          + "A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE,"
          + " G.UNIT_NAME AS BXI_UNIT_NAME,"
          + " A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, "
          + "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME "
          + "FROM ((((PAN_BXI A INNER JOIN PROD_CLS B ON "
          + "(A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN "
          + "WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) LEFT OUTER JOIN "
          + "SAT E ON (A.SAT_ID = E.SAT_ID)) "
          + " LEFT OUTER JOIN SYS_UNIT G ON "
          + "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
          + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBxiSet);
      }

      if (panBoxSet != null) {
        ns.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, "
            + "A.ACT_BOX, B.BXI_ENABLED, "
            + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
            + "B.SAT_ID, A.LOC_ID, D.LOC_NUM AS LOC_NUM" +
            " FROM ((PAN_BOX A LEFT OUTER JOIN BOX B ON "
            + "(A.BOX_CODE= B.BOX_CODE))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))"
            + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBoxSet);
      }
			
      if (panUidSet != null) {
        // PROD_UID, PROD_ID, LINE_NUM and LOC_ID become the UID set's columns, the same four that
        // get loads.
        ns.prepare("SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, "
          + "B.LOC_ID FROM "
          + "PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = "
          + "B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM) WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panUidSet);
      }

      ns.close();

      return true;
    } catch (Exception e) {
      // The error is formatted for the caller, and no rollback is requested because the method
      // only reads.
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Loads one note into up to five record sets: header, PAN_DTL, PAN_BXI, PAN_BOX and PAN_UID. It
   * returns whether the header exists. With a null holder it only tests existence, and execute,
   * confirm and the other state methods call it this way through the waiter when they are given no
   * holder.
   */
  public boolean get(Object key, VariantHolder<Object> recordSetsHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal panUnitId = (BigDecimal) ((Object[]) key)[0];
      String panNum = (String) ((Object[]) key)[1];

      // Five TransientRecordSets are created only when a holder is given with a null value. A
      // caller's array of four leaves the UID set out.
      if (recordSetsHolder != null && recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet panSet = recordSetsHolder != null ?
        ((RecordSet[]) recordSetsHolder.value)[0] : null;
      RecordSet panDtlSet = recordSetsHolder != null ?
        ((RecordSet[]) recordSetsHolder.value)[1] : null;
      RecordSet panBxiSet = recordSetsHolder != null ?
        ((RecordSet[]) recordSetsHolder.value)[2] : null;
      RecordSet panBoxSet = recordSetsHolder != null ?
        ((RecordSet[]) recordSetsHolder.value)[3] : null;
      // The UID set is loaded only when the array has a fifth slot that is not null.
      RecordSet panUidSet = recordSetsHolder != null
          && ((RecordSet[]) recordSetsHolder.value).length >= 5 ?
          ((RecordSet[]) recordSetsHolder.value)[4] : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      boolean found = false;

      ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
        + "A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
        + "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
        + "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, "
        + "C.PRSNL_NUM AS PUTTER_NUM, "
        + "D.FULL_NAME AS PUTTER_NAME, "
        + "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS "
        + "OPR_NAME"
        + ", A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS , "
        + "G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, "
        + "J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
        + "FROM ((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID"
        + " = B.UNIT_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER C ON "
        + "(A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = "
        + "D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON ("
        + "A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID ="
        + " F.PRSNL_ID)) LEFT OUTER JOIN STB G "
        + "ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM ="
        + " G.STB_NUM)) "
        + "LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = "
        + "I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) LEFT OUTER "
        + "JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) LEFT "
        + "OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A."
        + "GRN_NUM = K.GRN_NUM)) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");

      ns.setBigDecimal("UNIT_ID", panUnitId);
      ns.setString("PAN_NUM", panNum);

      ResultSet rs = ns.executeQuery();

      // found rests on the header alone: with a header set it means at least one row was loaded,
      // and without one it means the cursor had a row.
      if (panSet != null) {
        RecordSetHelper.loadFromResultSet(rs, panSet);
        found = panSet.recordCount() > 0;
      } else {
        found = rs.next();
      }

      if (panDtlSet != null) {
        // DocProductClassSQLExtender.extend is given the formula for 'PAN', the FROM text and the
        // aliases 'C;B', and the WHERE and ORDER BY are appended to the text it returns. Lines
        // come out ordered by location number, product code and line number.
        ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PAN"), "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, "
            + "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, "
            + "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, "
            + "B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, "
            + "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, "
            + "D.LOC_NUM, D.LOC_NAME "
            + "FROM (((PAN_DTL A INNER JOIN PRODUCT B ON "
            + "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
            + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID ="
            + " D.LOC_ID)) ", "C;B") 
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
        + "ORDER BY D.LOC_NUM, B.PROD_CODE, A.LINE_NUM");

        ns.setBigDecimal("UNIT_ID", panUnitId);
        ns.setString("PAN_NUM", panNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panDtlSet);
      }

      if (panBxiSet != null) {
        // The same extension step is applied with alias 'B', the PROD_CLS alias in this query.
        // Lines are ordered by location number, class code and line number.
        ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PAN"), "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, "
          + "B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, "
          + "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
          + "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, "
          + "A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE,"
          + " G.UNIT_NAME AS BXI_UNIT_NAME,"
          + " A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, "
          + "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME "
          + "FROM ((((PAN_BXI A INNER JOIN PROD_CLS B ON "
          + "(A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN "
          + "WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) LEFT OUTER JOIN "
          + "SAT E ON (A.SAT_ID = E.SAT_ID)) "
          + " LEFT OUTER JOIN SYS_UNIT G ON "
          + "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " , 
          "B")
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
          + "ORDER BY D.LOC_NUM, B.PROD_CLS_CODE, A.LINE_NUM");

        ns.setBigDecimal("UNIT_ID", panUnitId);
        ns.setString("PAN_NUM", panNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBxiSet);
      }

      if (panBoxSet != null) {
        // Box lines are ordered by location number and box code. The outer joins keep codes that
        // have no BOX or WAREH_LOC row.
        ns.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, "
            + "A.ACT_BOX, B.BXI_ENABLED, "
            + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
            + "B.SAT_ID, A.LOC_ID, D.LOC_NUM AS LOC_NUM" +
            " FROM ((PAN_BOX A LEFT OUTER JOIN BOX B ON "
            + "(A.BOX_CODE= B.BOX_CODE))" +
            "LEFT OUTER JOIN WAREH_LOC D ON" +
            "(A.LOC_ID = D.LOC_ID))" +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
            + "ORDER BY D.LOC_NUM, A.BOX_CODE");

        ns.setBigDecimal("UNIT_ID", panUnitId);
        ns.setString("PAN_NUM", panNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBoxSet);
      }
			
      if (panUidSet != null) {
        // The PAN_DTL join matches on unit, note number and product, so each UID row takes
        // the LOC_ID of its product's detail line.
        ns.prepare("SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, "
          + "B.LOC_ID FROM "
          + "PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = "
          + "B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM AND A.PROD_ID = B.PROD_ID) "
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
          + "ORDER BY A.PROD_UID");

        ns.setBigDecimal("UNIT_ID", panUnitId);
        ns.setString("PAN_NUM", panNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), panUidSet);
      }

      // A missing note is not treated as an error here: the message is set and false is returned,
      // after the line queries have run with the same key.
      if (!found) {
        errorHolder.value = MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_DOES_NOT_EXIST"), 
          DataModel.getDefault().getCaption("PAN"), panNum);
      }

      ns.close();

      return found;
    } catch (Exception e) {
      // Unlike the other methods, a failure is rethrown as RemoteException and no rollback is
      // requested. Callers that reload inside their own try, such as execute and confirm, catch it
      // there and roll back.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists note headers for the session owner, restricted to the warehouses the user may view and
   * to the user's starting date, with the caller's where added through ProvideHelper. Rows are
   * loaded into the RecordSet in dataHolder.value.
   */
  public boolean list(Object where, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder)
    throws RemoteException {
    try {
      RecordSet main = (RecordSet) dataHolder.value;
      // Maps each client field name to its qualified column, so a filter on PUTTER_NAME becomes a
      // condition on D.FULL_NAME.
      HashMap<String, String> fieldHash = new HashMap<String, String>();
      fieldHash.put("UNIT_ID", "A.UNIT_ID");
      fieldHash.put("UNIT_CODE", "B.UNIT_CODE");
      fieldHash.put("UNIT_NAME", "B.UNIT_NAME");
      fieldHash.put("PAN_NUM", "A.PAN_NUM");
      fieldHash.put("DOC_DATE", "A.DOC_DATE");
      fieldHash.put("GRN_NUM", "A.GRN_NUM");
      fieldHash.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
      fieldHash.put("ACT_STK_FORM", "A.ACT_STK_FORM");
      fieldHash.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
      fieldHash.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
      fieldHash.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
      fieldHash.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
      fieldHash.put("PUTTER_ID", "A.PUTTER_ID");
      fieldHash.put("PUTTER_NUM", "C.PRSNL_NUM");
      fieldHash.put("PUTTER_NAME", "D.FULL_NAME");
      fieldHash.put("OPR_ID", "A.OPR_ID");
      fieldHash.put("OPR_NUM", "E.PRSNL_NUM");
      fieldHash.put("OPR_NAME", "F.FULL_NAME");
      fieldHash.put("OP_TIME", "A.OP_TIME");
      fieldHash.put("PROGRESS", "A.PROGRESS");
      fieldHash.put("SUSPENDED", "A.SUSPENDED");
      fieldHash.put("REMARKS", "A.REMARKS");
            
      fieldHash.put("LOC_ADOPTED", "G.LOC_ADOPTED");
      fieldHash.put("WAREH_ID", "G.WAREH_ID");
      fieldHash.put("WAREH_NUM", "I.UNIT_NUM");
      fieldHash.put("WAREH_NAME", "J.UNIT_NAME");
      fieldHash.put("UID_ADOPTED", "W.UID_ADOPTED");
      fieldHash.put("PA_UID_REQD", "W.PA_UID_REQD");
      // DR_TYPE, PA_REQD, CANCELLED and GRN_PROGRESS are not selected but are mapped, so a client
      // filter may use them. They come from the STB row (G) and the GRN row (K) joined below.
      fieldHash.put("DR_TYPE", "G.DR_TYPE");
      fieldHash.put("PA_REQD", "K.PA_REQD");
      fieldHash.put("CANCELLED", "G.CANCELLED");
      fieldHash.put("GRN_PROGRESS", "K.PROGRESS");
            
      NamedStatement sh =
        new NamedStatement(TxUnit.getConnection());
      // The session's OWNER_ID is bound to :UNIT_ID after the SQL is composed.
      BigDecimal vOwnerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      StringBuffer vtemp = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            
      VariantHolder viewAllHolder = new VariantHolder();
      VariantHolder warehIDsHolder = new VariantHolder();
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine answers for 'PUT_AWAY_NOTE_VIEW' in two holders: viewAllHolder with whether every
      // warehouse is visible, and warehIDsHolder with the visible warehouse ids otherwise.
      boolean result = sysUserPa.examine(null, "PUT_AWAY_NOTE_VIEW", viewAllHolder, warehIDsHolder, errorHolder);

      if (!result) {
        throw new Exception(errorHolder.value);
      } else if (!((Boolean)viewAllHolder.value).booleanValue()) {
        // The ids are written into the SQL as literals. Ids 3 and 7 give "A.UNIT_ID = :UNIT_ID AND
        // (G.WAREH_ID IN (3,7))".
        BigDecimal[] warehIDs = (BigDecimal[])warehIDsHolder.value;
        if (vtemp.length() > 0)
          vtemp.append(" AND ");
        vtemp.append("(G.WAREH_ID IN (");
        for (int i = 0; i < warehIDs.length; i++) {
          if (i > 0)
            vtemp.append(",");
          vtemp.append(warehIDs[i]);
        }
        vtemp.append("))");
      }
        
      VariantHolder sdHolder = new VariantHolder();
      // A null starting date adds no date condition.
      result = sysUserPa.getStartingDate(null, sdHolder, errorHolder);

      if (!result) {
        throw new Exception(errorHolder.value);
      }
        
      if (sdHolder.value != null) {
        if (vtemp.length() > 0)
          vtemp.append(" AND ");
        // The date is written as yyyyMMdd text using SimpleDateFormat's default time zone and
        // passed to $STRTODATE$, so notes dated before that day are left out.
        vtemp.append("(A.DOC_DATE >= $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format((java.util.Date) sdHolder.value)).append("'))");
      }
        
      // The fixed SELECT, the owner, warehouse and date filter in vtemp, and the caller's where
      // with fieldHash for name translation are handed to ProvideHelper.composeSql, which prepares
      // sh.
      ProvideHelper.composeSql(
        sh,
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
        + "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, C.PRSNL_NUM AS PUTTER_NUM, D.FULL_NAME AS PUTTER_NAME, "
        + "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS "
        + ", G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
        +"FROM "
        +"((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
        +"LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) "
        +"LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = D.PRSNL_ID)) "
        +"LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
        +"LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) "
        +"LEFT OUTER JOIN STB G ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM = G.STB_NUM)) "
        +"LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
        +"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) "
        +"LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) "
        +"LEFT OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A.GRN_NUM = K.GRN_NUM)) ",
        vtemp.toString(),
        "",
        "",
        "PAN_NUM",
        where,
        fieldHash);
      // Bound after composing because the :UNIT_ID placeholder comes from vtemp.
      sh.setBigDecimal("UNIT_ID", vOwnerID);
            
      ResultSet rs = sh.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, main);
            
      sh.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Inserts a new note from client deltas: checks the header shape and the warehouse right, picks
   * the note number, fills the server-set header fields, saves the header and each line kind,
   * recomputes totals, then registers pending locations. With resultHolder given, the saved deltas
   * are echoed back in five DeltaRecordSets.
   */
  public boolean add(Object whera, Object data, VariantHolder<Object> wkeyHolder,
    VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
    throws RemoteException {
    try {
      // data is a DeltaRecordSet[] of header, PAN_DTL, PAN_BXI, PAN_BOX and an optional fifth
      // PAN_UID set. An array of four leaves UID out.
      DeltaRecordSet main = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet detail = ((DeltaRecordSet[]) data)[1];
      DeltaRecordSet bxi = ((DeltaRecordSet[]) data)[2];
      DeltaRecordSet box = ((DeltaRecordSet[]) data)[3];
      DeltaRecordSet uid = (((DeltaRecordSet[]) data).length >= 5 ?((DeltaRecordSet[]) data)[4] : null);
            
      // Exactly one header record in state 1 is accepted. Anything else fails with
      // IllegalArgumentException before a row is written.
      if ((main.recordCount() != 1)||(main.getState(0) != 1)){
        throw new IllegalArgumentException();
      }
      BigDecimal ownID;
      ownID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            
      boolean result;
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The right is checked on the WAREH_ID the client put on the new header record.
      result = sysUserPa.validate(null, "PUT_AWAY_NOTE_ADD", main.getNewRecord(0).getField("WAREH_ID").getNumber(), errorHolder);
      if (!result){
        throw new Exception(errorHolder.value);
      }        
            
      String panNum = null;
      // A number in whera[1] is used as given. With whera null, or its second item null, a new
      // number for 'PAN_NUM' is fetched for the owner.
      if (whera == null || ((Object[])whera)[1] == null) {
        SysRefNumberHome sysRefNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
        panNum = (String)sysRefNumber.fetch("PAN_NUM", ownID, 1);
      } else {
        panNum = (String)((Object[])whera)[1];
      }
            
      // wkeyHolder receives the final key {owner id, note number}, the same form that get and the
      // state methods take.
      wkeyHolder.value = new Object[] {ownID, panNum};
      SysInformationHome sysInfo = WaiterFactory.getWaiter(SysInformationHome.class);
      java.util.Date currDate = sysInfo.now();

      // A client-supplied DOC_DATE is kept, and only an empty one takes the server's current date.
      if (main.getNewRecord(0).getField("DOC_DATE").isNull())
        main.getNewRecord(0).getField("DOC_DATE").setDate(currDate);
            
      // Totals start at 0 and are replaced below only for the line kinds that have records, so a
      // note without BXI lines keeps TTL_ALLOC_BOX and TTL_ACT_BOX at 0.
      main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.ZERO);
      main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(BigDecimal.ZERO);
      main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(BigDecimal.ZERO);
      main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(BigDecimal.ZERO);
      // The operator fields and OP_TIME always come from the session and the server clock,
      // whatever the client sent. PROGRESS and SUSPENDED start at 'PG' and 'F'.
      main.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      main.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      main.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      main.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
      main.getNewRecord(0).getField("PROGRESS").setString("PG");
      main.getNewRecord(0).getField("SUSPENDED").setString("F");
            
      ResolveHelper h = new ResolveHelper();
      h.db = TxUnit.getConnection();
      h.table = "PAN";
      h.option = 1;
      // UNIT_ID and PAN_NUM are set once on h and stay there for every later save into the child
      // tables.
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();
            
      foreignKeyValues.put("UNIT_ID", ownID);
      foreignKeyValues.put("PAN_NUM", panNum);
      h.foreignKeyValues = foreignKeyValues;

      // The header is saved first and the lines after it, on the same helper.
      h.save(main);
            
      if (detail.recordCount() > 0) {
        h.table = "PAN_DTL";
        h.save(detail);
        // Each Aggregate pairs a line column with a header column, ALLOC_QTY with TTL_ALLOC_QTY
        // and ACT_QTY with TTL_ACT_QTY. The totals returned for PAN are copied onto the header
        // record that is returned in resultHolder.
        ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
        as[0] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
        as[1] = new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY");
        Object[] ttls = h.aggregate(as, "PAN");
        if (main.recordCount() == 1) {
          main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) ttls[0]);
          main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) ttls[1]);
        }
      }
            
      if (bxi.recordCount() > 0) {
        h.table = "PAN_BXI";
        // The EigenStringHome listener is attached only for the PAN_BXI save and is removed right
        // after it.
        h.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
        h.save(bxi);
        h.listener = null;
        ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
        as[0] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
        as[1] = new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX");
        Object[] ttls = h.aggregate(as, "PAN");
        if (main.recordCount() == 1) {
          main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) ttls[0]);
          main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) ttls[1]);
        }
      }
            
      // Box and UID lines have no totals, so they are saved without aggregation.
      if (box.recordCount() > 0) {
         h.table = "PAN_BOX";
        h.save(box);
      }
      if (uid != null && uid.recordCount() > 0) {
        h.table = "PAN_UID";
        h.save(uid);
      }
            
      // Registration runs after all saves because it reads the note's lines back from the
      // database.
      registerLocations(wkeyHolder.value); 

      // resultHolder may be null, as when generateByGrn calls this method, and then nothing is
      // echoed.
      if (resultHolder != null) {
        resultHolder.value = new DeltaRecordSet[] {
        new DeltaRecordSet(),
        new DeltaRecordSet(),
        new DeltaRecordSet(),
        new DeltaRecordSet(),
        new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(
          main,
          ((DeltaRecordSet[]) resultHolder.value)[0]);
                
        RecordSetHelper.saveToDeltaRecordSet(
        detail,
        ((DeltaRecordSet[]) resultHolder.value)[1]);
                
        RecordSetHelper.saveToDeltaRecordSet(
        bxi,
        ((DeltaRecordSet[]) resultHolder.value)[2]);

        RecordSetHelper.saveToDeltaRecordSet(
        box,
        ((DeltaRecordSet[]) resultHolder.value)[3]);

        if (uid != null) {
          RecordSetHelper.saveToDeltaRecordSet(
          uid,
          ((DeltaRecordSet[]) resultHolder.value)[4]);
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves client changes to an existing note under the key wkey, optionally moving it to the new
   * key in wkeyHolder.value. The steps run in order: check the shape and the right, deregister
   * under the old key, change the key, check that the note is at 'PG' and not suspended, save the
   * header and lines, recompute totals, and register again under the final key.
   */
  public boolean modify(Object wkey, Object data, VariantHolder<Object> wkeyHolder,
    VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
    throws RemoteException {
    try {
      DeltaRecordSet main = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet detail = ((DeltaRecordSet[]) data)[1];
      DeltaRecordSet bxi = ((DeltaRecordSet[]) data)[2];
      DeltaRecordSet box = ((DeltaRecordSet[]) data)[3];
      DeltaRecordSet uid = (((DeltaRecordSet[]) data).length >= 5 ?((DeltaRecordSet[]) data)[4] : null);
            
      // Exactly one header record in state 2 is accepted.
      if ((main.recordCount() != 1)||(main.getState(0) != 2)){
        throw new IllegalArgumentException();
      }

      boolean result;
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      result = sysUserPa.validate(null, "PUT_AWAY_NOTE_MODIFY", main.getNewRecord(0).getField("WAREH_ID").getNumber(), errorHolder);
      if (!result){
        throw new Exception(errorHolder.value);
      }        

      // Deregistration uses the old key and runs before any key change or save, so it reads the
      // form and warehouse that were registered.
      deregisterLocations(wkey);

      ResolveHelper h = new ResolveHelper();
      h.db = TxUnit.getConnection();

      // A null wkeyHolder.value keeps the key, and a non-null one carries the key the note should
      // end up with.
      if (wkeyHolder.value == null) {
        wkeyHolder.value = wkey;
      } else {
        BigDecimal ownID = (BigDecimal) ((Object[])wkeyHolder.value)[0];
        String panNum = (String) ((Object[])wkeyHolder.value)[1];
        // The key moves only when the unit differs by numeric value or the note number differs as
        // text.
        if (((BigDecimal)((Object[])wkey)[0]).compareTo(ownID) != 0 || !((String) ((Object[])wkey)[1]).equals(panNum)) {
          // The old key's unit must be the session owner's before rows are rekeyed.
          if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(((Object[])wkey)[0])) {
            throw new IllegalArgumentException();
          }
          h.table = "PAN";
          h.childTables = new String[] {
          "PAN_DTL",
          "PAN_BXI",
          "PAN_BOX", "PAN_UID"};
          // changeKey is given PAN_DTL, PAN_BXI, PAN_BOX and PAN_UID as child tables together with
          // PAN.
          h.changeKey(wkey, wkeyHolder.value);

          // childTables is cleared so that the later saves each target a single table.
          h.childTables = null;
        }
      }
            
      BigDecimal ownID = (BigDecimal) ((Object[])wkeyHolder.value)[0];
      String panNum = (String) ((Object[])wkeyHolder.value)[1];
      // The final key, whether changed or not, must also belong to the session owner.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownID)){
        throw new IllegalArgumentException();
      }

      // No-op update that only succeeds while the note is in progress and not suspended
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // This test runs after the key change, so it looks at the row under the final key. r below
      // is 1 only for a note at 'PG' that is not suspended.
      st.prepare("UPDATE PAN SET PROGRESS = PROGRESS"
        + " WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND PROGRESS = :PROGRESS "
        + "AND SUSPENDED = :SUSPENDED ");
      st.setBigDecimal("UNIT_ID", ownID);
      st.setString("PAN_NUM", panNum);
      st.setString("PROGRESS", "PG");
      st.setString("SUSPENDED", "F");

      int r = st.executeUpdate();
            
      if (r != 1) {
        DataModel dm = DataModel.getDefault();
        throw new IllogicException(MessageFormat.format(
        dm.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), dm.getCaption("PAN"), panNum));
      }

      SysInformationHome sysInfo = WaiterFactory.getWaiter(SysInformationHome.class);
      java.util.Date currDate = sysInfo.now();
            
      if (main.getNewRecord(0).getField("DOC_DATE").isNull())
        main.getNewRecord(0).getField("DOC_DATE").setDate(currDate);
            
      // Each modification overwrites the operator and time with the session's user and the server
      // clock, while DOC_DATE is filled only when empty.
      main.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      main.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      main.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      main.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
      main.getNewRecord(0).getField("PROGRESS").setString("PG");
      main.getNewRecord(0).getField("SUSPENDED").setString("F");
      h.table = "PAN";
      h.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();
            
      foreignKeyValues.put("UNIT_ID", ownID);
      foreignKeyValues.put("PAN_NUM", panNum);
      h.foreignKeyValues = foreignKeyValues;
            
      h.save(main);
            
      // Totals are recomputed only for line kinds that carry records in this delta. The other TTL
      // fields keep whatever the header record holds.
      if (detail.recordCount() > 0) {
        h.table = "PAN_DTL";
        h.save(detail);
                
        h.listener = null;

        ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
        as[0] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
        as[1] = new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY");
        Object[] ttls = h.aggregate(as, "PAN");
        if (main.recordCount() == 1) {
          main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) ttls[0]);
          main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) ttls[1]);
        }
      }
            
      if (bxi.recordCount() > 0) {
        h.table = "PAN_BXI";
        h.save(bxi);

        ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
        as[0] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
        as[1] = new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX");
        Object[] ttls = h.aggregate(as, "PAN");
        if (main.recordCount() == 1) {
          main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) ttls[0]);
          main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) ttls[1]);
        }
      }
            
      if (box.recordCount() > 0) {
         h.table = "PAN_BOX";
        h.save(box);
      }
            
      if (uid != null && uid.recordCount() > 0) {
        h.table = "PAN_UID";
        h.save(uid);
      }
            
      // Registration rebuilds the pending entries from the lines as saved, under the final key.
      registerLocations(wkeyHolder.value);

      // resultHolder is used without a null check here, unlike in add, so callers must pass a
      // holder.
      resultHolder.value = new DeltaRecordSet[] {
      new DeltaRecordSet(),
      new DeltaRecordSet(),
      new DeltaRecordSet(),
      new DeltaRecordSet(),
      new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(
        main,
        ((DeltaRecordSet[]) resultHolder.value)[0]);
            
      RecordSetHelper.saveToDeltaRecordSet(
      detail,
      ((DeltaRecordSet[]) resultHolder.value)[1]);
            
      RecordSetHelper.saveToDeltaRecordSet(
      bxi,
      ((DeltaRecordSet[]) resultHolder.value)[2]);

      RecordSetHelper.saveToDeltaRecordSet(
      box,
      ((DeltaRecordSet[]) resultHolder.value)[3]);

      if (uid != null) {
        RecordSetHelper.saveToDeltaRecordSet(
        uid,
        ((DeltaRecordSet[]) resultHolder.value)[4]);
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Creates notes for one STB row, given by unitId and stbNum. It loads whole non-assorted boxes,
   * whole assorted boxes, assorted quantities outside boxes and loose quantities outside boxes.
   * When the warehouse uses locations and params has no LOC_ID, it places each of these on a
   * location of its default zone by remaining capacity. The lines are then split into sets by
   * stock form, zone and product grouping, and each set becomes one note through add with a newly
   * fetched number.
   */
  public boolean generateByGrn(BigDecimal unitId, String stbNum, HashMap<String, Object> params,
                               VariantHolder<String> errHolder) {

    boolean splittedByZone, putAwayAll, locAdopted;
    BigDecimal warehId = null;
    BigDecimal locId = null;
    BigDecimal zoneId = null;
    BigDecimal dfltLocId = null;
    BigDecimal dfltZoneId = null;
    NamedStatement sqlHeader, prodStk, sqlDtlBxiBulk, sqlDtlBxiAsort;
    String prodSplittedBy;
    String strSql;
    RecordSet rsBulk, rsAssort, rsBulk_Bak, rsAssort_Bak, rsBoxed_Bak,
        rsHeader;
    ResultSet rs;

    try {
      // PAN_SPLITTED_BY_ZONE and PAN_DEFAULT_PUT_AWAY_ALL must be present in params, because
      // toString on a missing value throws and the method returns false.
      splittedByZone = BoolStr.getBoolean(params.get(
          "PAN_SPLITTED_BY_ZONE").toString());
      // PAN_PRODUCT_SPLITTED_BY is optional, and a missing value means no product split.
      prodSplittedBy =
          params.get("PAN_PRODUCT_SPLITTED_BY") == null ? "" : params.
          get("PAN_PRODUCT_SPLITTED_BY").toString();
      putAwayAll = BoolStr.getBoolean(params.get(
          "PAN_DEFAULT_PUT_AWAY_ALL").toString());

      // LOC_ID and ZONE_ID are parsed from their text, so a number or a numeric string both work.
      // A LOC_ID switches off location placement below.
      if (params.containsKey("LOC_ID")) {
        locId = new BigDecimal(params.get("LOC_ID").toString());
      }

      if (params.containsKey("ZONE_ID")) {
        zoneId = new BigDecimal(params.get("ZONE_ID").toString());
      }

      // "PROD_CAT@n" splits by the first n characters of the category
      int catClass = -1;
      if (prodSplittedBy.startsWith("PROD_CAT@")) {
        // For 'PROD_CAT@3' the text after 'PROD_CAT' and the '@' is '3', so catClass becomes 3. A
        // non-numeric tail throws NumberFormatException.
        String lenStr = prodSplittedBy.substring("PROD_CAT".length() + 1);
        catClass = Integer.parseInt(lenStr);
        prodSplittedBy = "PROD_CAT";
      }
      // colStr names the split column: PROD_CLS_ID, PROD_CAT_ID or BRAND_ID. Any other value
      // leaves it empty.
      String colStr = "";
      if (prodSplittedBy.equals("PROD_CLS")) {
        colStr = "PROD_CLS_ID";
      }
      else if (prodSplittedBy.equals("PROD_CAT")) {
        colStr = "PROD_CAT_ID";
      }
      else if (prodSplittedBy.equals("BRAND")) {
        colStr = "BRAND_ID";
      }

      // Reads the STB row's warehouse, its location and that location's zone, which later serve as
      // the fallback dfltLocId and dfltZoneId, together with the warehouse's LOC_ADOPTED flag.
      strSql =
          "SELECT A.WAREH_ID, A.LOC_ID, C.ZONE_ID, A.BXI_ENABLED, A.BOX_REQD, "
          + "B.LOC_ADOPTED " +
          "FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID))" +
          "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM";
      sqlHeader = new NamedStatement(TxUnit.getConnection());
      sqlHeader.prepare(strSql);
      sqlHeader.setBigDecimal("UNIT_ID", unitId);
      sqlHeader.setString("STB_NUM", stbNum);
      rs = sqlHeader.executeQuery();
      // The result of rs.next() is not checked, so an unknown stbNum makes the reads throw and the
      // method fail.
      rs.next();
      locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      warehId = rs.getBigDecimal("WAREH_ID");
      dfltLocId = rs.getBigDecimal("LOC_ID");
      dfltZoneId = rs.getBigDecimal("ZONE_ID");
      rs.close();

      PutAwayNoteHome panTx = WaiterFactory.getWaiter(PutAwayNoteHome.class);
      VariantHolder outParams = new VariantHolder();
      // An array of four sets, so getStructure leaves the UID set out. The three line sets supply
      // the column layouts used to build note lines.
      outParams.value = new RecordSet[]
          {
          new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
      if (!panTx.getStructure(outParams, errHolder)) {
        throw new Exception(errHolder.value);
      }
      rsHeader =
          ( (RecordSet[]) outParams.value)[0];
      RecordSet rsBulk_Str = ( (RecordSet[]) outParams.value)[1];
      RecordSet rsAssort_Str = ( (RecordSet[]) outParams.value)[2];
      RecordSet rsBoxed_Str = ( (RecordSet[]) outParams.value)[3];

      // The clones keep empty sets with the line columns. Later they are replaced by the split
      // sets, or filled from box contents.
      rsBulk_Bak = (RecordSet) rsBulk_Str.clone();
      rsAssort_Bak = (RecordSet) rsAssort_Str.clone();
      rsBoxed_Bak = (RecordSet) rsBoxed_Str.clone();

      RecordSet rsBxiAsort = new RecordSet();
      RecordSet rsBxiBulk = new RecordSet();
      rsAssort = new RecordSet();
      rsBulk = new RecordSet();

      // Placement runs only when the warehouse uses locations and no LOC_ID was given. Otherwise
      // the else branch puts the same zone and location on every line.
      if (locAdopted && (locId == null)) {

        // 读取系统级“存储级别”参数
        SysParameterHome sysparamTx = WaiterFactory.
            getWaiter(SysParameterHome.class);
        // The level decides how default zone and location rows in WAREH_PROD_DEP are matched
        // below: per product, per class and color, or per class alone.
        String wrdProdLevel = sysparamTx.getValue(
            "WAREHOUSE_DEPOSIT_PRODUCT_LEVEL").toUpperCase();
        if (!( (wrdProdLevel.equals("PRODUCT"))
              || (wrdProdLevel.equals("PROD_COLOR")))) {
          wrdProdLevel = "PROD_CLS";
        }

        // 读取系统级“下架存放规则”分片优先规则参数
        String fragFirst = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_FRAGMENT_FIRST").toUpperCase();
        // Any value other than 'F' or 'I' becomes 'T'. The value only sets the order of candidate
        // locations in the capacity query.
        if (!( (fragFirst.equals("F")) || (fragFirst.equals("I")))) {
          fragFirst = "T";
        }

        // diffProd names the kind that must not share a location. Its recognised values are
        // 'PROD_CLS', 'PRODUCT' and 'PROD_COLOR'.
        String diffProd = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_DIFFERENT_PRODUCT_SEPARATE").toUpperCase();

        // One row per STB_BOX line whose BOX has BXI_ENABLED 'F', with the box count BOX, the
        // box-standard and class capacities for this warehouse, and the default ZONE_ID and LOC_ID
        // from WAREH_PROD_DEP at the chosen level. (A.BOX - A.BOX) gives a zero ALLOC_BOX column,
        // and the ordering keeps like products next to each other.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, B.TTL_QTY AS UNIT_QTY, " +
            "F.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(F.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "F.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, " +
            "B.BXI_ENABLED, D.STD_LOC_CAP AS BOX_STD_LOC_CAP, E.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM (((((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN " +
            (wrdProdLevel.equals("PRODUCT") ?
             "(SELECT A.WAREH_ID, B.PROD_ID, A.DFLT_ZONE_ID, A.DFLT_LOC_ID FROM WAREH_PROD_DEP A " +
             "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
             "A.SPEC_ID = B.SPEC_ID AND A.EDITION = B.EDITION))" : "WAREH_PROD_DEP") +
            " C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "B.PROD_ID = C.PROD_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND " +
              "C.EDITION = '#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " + Global.UNKNOWN_ID +
              " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_BOX_VOL D " +
            "ON (D.WAREH_ID = :WAREH_ID_2 AND B.BOX_STD_ID = D.BOX_STD_ID )) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL E " +
            "ON (E.WAREH_ID = :WAREH_ID_3 AND B.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (B.PROD_CLS_ID = F.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED " +
            "ORDER BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, A.BOX_CODE";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_3", warehId);
        sqlHeader.setString("BXI_ENABLED", "F");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), rsBxiBulk);

        // The same query for boxes with BXI_ENABLED 'T', adding EGN_STR and SAT_ID and ordering by
        // EGN_STR instead of product.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
            "B.PROD_ID, B.TTL_QTY AS UNIT_QTY, F.BRAND_ID, " +
            (catClass > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "F.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, " +
            "B.BXI_ENABLED, D.STD_LOC_CAP AS BOX_STD_LOC_CAP, E.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM (((((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN " +
            (wrdProdLevel.equals("PRODUCT") ?
             "(SELECT A.WAREH_ID, B.PROD_ID, A.DFLT_ZONE_ID, A.DFLT_LOC_ID FROM WAREH_PROD_DEP A " +
             "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
             "A.SPEC_ID = B.SPEC_ID AND A.EDITION = B.EDITION))" :
             "WAREH_PROD_DEP") + " C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "B.PROD_ID = C.PROD_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND C.EDITION = " +
              "'#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " +
              Global.UNKNOWN_ID + " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_BOX_VOL D ON (D.WAREH_ID = :WAREH_ID_2 AND " +
            "B.BOX_STD_ID = D.BOX_STD_ID )) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL E ON (E.WAREH_ID = :WAREH_ID_3 AND " +
            "B.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (B.PROD_CLS_ID = F.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED " +
            "ORDER BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " +
            "A.BOX_CODE";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_3", warehId);
        sqlHeader.setString("BXI_ENABLED", "T");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBxiAsort);

        // Assorted quantity not yet in boxes: STB_BXI.BOX minus the summed STB_BOX boxes with
        // BXI_ENABLED 'T' and the same class, color, edition and EGN_STR. For example, 10 with 4
        // already boxed gives BOX 6, and rows that net to 0 are left out. At the 'PRODUCT' level
        // the '1 = 2' makes the WAREH_PROD_DEP join never match, so these rows carry no default
        // zone or location.
        strSql =
            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, " +
            "A.UNIT_QTY, E.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(E.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "E.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, D.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX) AS BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM ((((STB_BXI A " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " +
            "$IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS BOX " +
            "FROM STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)" +
            "WHERE B.BXI_ENABLED = 'T'" +
            "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND " +
            "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND " +
            "A.EGN_STR = B.EGN_STR))" +
            "LEFT OUTER JOIN WAREH_PROD_DEP C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "A.PROD_CLS_ID = C.PROD_CLS_ID AND 1 = 2" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND C.EDITION = " +
              "'#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "A.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " +
              Global.UNKNOWN_ID + " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL D ON (D.WAREH_ID = :WAREH_ID_2 AND " +
            "A.PROD_CLS_ID = D.PROD_CLS_ID)) " +
            "INNER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "AND (A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) <> 0 " +
            "ORDER BY A.PROD_CLS_ID, A.COLOR_ID";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsAssort);

        // Loose quantity per product: STB_DTL.QTY minus the quantity held in STB_BXI, counted as
        // boxes times the EGN_TBL_DTL quantity for the product's spec, minus the contents of boxes
        // with BXI_ENABLED 'F'. Example: 100 - 3×4 - 2×10 gives QTY 68. Rows that net to 0 are
        // left out.
        strSql =
            "SELECT A.PROD_ID, D.PROD_CLS_ID, I.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(I.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            "D.COLOR_ID, D.EDITION, E.DFLT_ZONE_ID AS ZONE_ID, E.DFLT_LOC_ID AS LOC_ID, F.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS QTY, 0 AS ALLOC_QTY " +
            "FROM $@ACCESS@(((((($STB_DTL A " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_ID, A.QTY " +
            "FROM (" +
            "SELECT A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, " +
            "$IIF$(SUM(A.BOX * B.QTY) IS NULL, 0, SUM(A.BOX*B.QTY)) AS QTY " +
            "FROM (STB_BXI A " +
            "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) A " +
            "INNER JOIN PRODUCT B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)" +
            ") B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, C.PROD_ID, $IIF$(SUM(A.BOX * C.QTY) IS NULL, 0, SUM(A.BOX * C.QTY)) AS QTY " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) " +
            "WHERE B.BXI_ENABLED = 'F'" +
            "GROUP BY A.UNIT_ID, A.STB_NUM, C.PROD_ID" +
            ") C " +
            "ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_ID = C.PROD_ID)$@ACCESS@)$ " +
            "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
            "LEFT OUTER JOIN WAREH_PROD_DEP E " +
            "ON (E.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "D.PROD_CLS_ID = E.PROD_CLS_ID AND " +
             "D.COLOR_ID = E.COLOR_ID AND " +
             "D.EDITION = E.EDITION AND D.SPEC_ID = E.SPEC_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "D.PROD_CLS_ID = E.PROD_CLS_ID AND D.COLOR_ID = E.COLOR_ID AND " +
              "E.EDITION = '#' AND E.SPEC_ID = " + Global.UNKNOWN_ID :
              "D.PROD_CLS_ID = E.PROD_CLS_ID AND " +
              "E.COLOR_ID = " + Global.UNKNOWN_ID + " AND E.EDITION = '#' AND E.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")$@ACCESS@)$ " +

            "LEFT OUTER JOIN WAREH_PROD_VOL F " +
            "ON (F.WAREH_ID = :WAREH_ID_2 AND " +
            "D.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ " +
            "INNER JOIN PROD_CLS I ON (D.PROD_CLS_ID = I.PROD_CLS_ID)$@ACCESS@)$ " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0 " +
            "ORDER BY D.PROD_CLS_ID, D.COLOR_ID";

        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBulk);

        // The count statement exists only when the rule names a kind. Each version counts stock on
        // hand or expected at :LOC_ID that is of a different class, product, or class-and-color
        // than the candidate.
        NamedStatement prodStorageStatement = diffProd.length() > 0 ?
            new NamedStatement(TxUnit.getConnection()) : null;
        if (diffProd.equals("PROD_CLS")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A INNER JOIN PRODUCT B " +
              "ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND B.PROD_CLS_ID <> :PROD_CLS_ID");
        }
        else if (diffProd.equals("PRODUCT")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND A.PROD_ID <> :PROD_ID");
        }
        else if (diffProd.equals("PROD_COLOR")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A INNER JOIN PRODUCT B " +
              "ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND (B.PROD_CLS_ID <> :PROD_CLS_ID OR COLOR_ID <> :COLOR_ID)");
        }
        else {
          // Any other value, including an empty one, turns the separation rule off: checkProdKind
          // is never called and the capacity query leaves out the PROD_KIND columns.
          diffProd = null;
        }

        // 货位剩余容量：箱规容量、配码箱商品容量、散货商品容量三部分已用量之和
        strSql =
            "SELECT A.ZONE_ID, A.LOC_ID, A.LOC_NUM, " +
            (diffProd == null ? "" : "'" + StringUtilities.stringOfChar(' ', 20) + "' AS PROD_KIND_STR, " +
             "$IIF$(B.LOC_CAP_USED IS NULL, 0, -1) AS PROD_KIND_CNT, ") +
            "$IIF$(A.DIMENSION <= 0, 1, A.DIMENSION) - $IIF$(B.LOC_CAP_USED IS NULL, 0, B.LOC_CAP_USED) AS LOC_CAP " +
            "FROM " + (zoneId == null ? "$@ACCESS@($" : "") +
                       "WAREH_LOC A " +
            (zoneId == null ?
             "INNER JOIN (SELECT DISTINCT C.DFLT_ZONE_ID " +
             "FROM (STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
             "INNER JOIN WAREH_PROD_DEP C ON (C.WAREH_ID = :WAREH_ID_SCP AND " +
             "B.PROD_CLS_ID = C.PROD_CLS_ID) " +
             "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM) Z " +
             "ON (A.ZONE_ID = Z.DFLT_ZONE_ID)$@ACCESS@)$ " : "") +
            "LEFT OUTER JOIN (" +
            "SELECT A.ZONE_ID, A.LOC_ID, SUM(A.LOC_CAP_USED) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.ZONE_ID, A.LOC_ID, SUM(A.BOX / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 100, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, A.BOX_CODE, B.BOX_STD_ID, " +
            "A.STK_ON_HAND + A.QTY_EXPD AS BOX " +
            "FROM (LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_1 AND B.BOX_STD_ID IS NOT NULL " +
            "AND (A.STK_ON_HAND + A.QTY_EXPD) > 0" +
            ") A " +
            "LEFT OUTER JOIN WAREH_BOX_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID) " +
            "GROUP BY A.ZONE_ID, A.LOC_ID " +

            "UNION ALL " +
            "SELECT A.ZONE_ID, A.LOC_ID, (A.QTY / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 10000, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, B.PROD_CLS_ID, " +
            "SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.TTL_QTY) AS QTY " +
            "FROM (LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_2 AND A.BXI_ENABLED = 'T' " +
            "AND B.BOX_STD_ID IS NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 " +
            "GROUP BY A.WAREH_ID, C.ZONE_ID, A.LOC_ID, B.PROD_CLS_ID" +
            ") A " +
            "LEFT OUTER JOIN WAREH_PROD_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) " +

            "UNION ALL " +
            "SELECT A.ZONE_ID, A.LOC_ID, (A.QTY / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 10000, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, D.PROD_CLS_ID, " +
            "(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) AS QTY " +
            "FROM $@ACCESS@(($LOC_STK A LEFT OUTER JOIN (" +
            "SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, " +
            "SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.QTY) AS QTY " +
            "FROM (LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "WHERE (A.STK_ON_HAND + A.QTY_EXPD) > 0 " +
            "GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID" +
            ") B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)$@ACCESS@)$ " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)$@ACCESS@)$ " +
            "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_3 AND " +
            "(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) > 0" +
            ") A " +
            "LEFT OUTER JOIN WAREH_PROD_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" +
            ") A GROUP BY A.ZONE_ID, A.LOC_ID" +

            ") B " +
            "ON (A.ZONE_ID = B.ZONE_ID AND A.LOC_ID = B.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP_1, :LOC_PROP_2) " +
            (zoneId == null ? "" : "AND A.ZONE_ID = :ZONE_ID ") +
            "ORDER BY A.ZONE_ID, " +
            (fragFirst.equals("T") || fragFirst.equals("F") ?
             "$IIF$(A.DIMENSION <= 0, 1, A.DIMENSION) - $IIF$(B.LOC_CAP_USED IS NULL, 0, B.LOC_CAP_USED) " +
             (fragFirst.equals("T") ? "ASC" : "DESC") + ", " : "") +
            "A.LOC_NUM";
        // Remaining capacity per location is DIMENSION, with 1 used when it is not positive, minus
        // the used share. The share counts boxes per box-standard capacity (100 when unset), then
        // boxed and loose product quantity per class capacity (10000 when unset). Example:
        // DIMENSION 2 holding 30 boxes of capacity 60 leaves LOC_CAP 1.5. Only locations with
        // LOC_PROP 'ST' or 'AL' are listed.
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("WAREH_ID", warehId);
        sqlHeader.setString("LOC_PROP_1", "ST");
        sqlHeader.setString("LOC_PROP_2", "AL");
        // With a ZONE_ID parameter only that zone is listed. Without one, the zones are those
        // named as default zones for the classes on this STB row.
        if (zoneId != null) {
          sqlHeader.setBigDecimal("ZONE_ID", zoneId);
        }
        else {
          sqlHeader.setBigDecimal("UNIT_ID", unitId);
          sqlHeader.setString("STB_NUM", stbNum);
          sqlHeader.setBigDecimal("WAREH_ID_SCP", warehId);
        }
        sqlHeader.setBigDecimal("WAREH_ID_O_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_O_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_O_3", warehId);
        // locRcds is ordered by zone first, so each zone's locations are contiguous. Within a
        // zone, 'T' lists the least remaining capacity first, 'F' the most, and 'I' orders by
        // LOC_NUM alone.
        RecordSet locRcds = new RecordSet();
        // With the rule on, each location also gets PROD_KIND_STR as 20 spaces and PROD_KIND_CNT
        // set to -1 if it has used capacity or 0 if not, the starting states that checkProdKind
        // reads.
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), locRcds);

        // This parameter names which kind should be placed where the same kind already lies.
        String sorted = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_SAME_PRODUCT_TOGETHER").toUpperCase();
        String loc_sorted = null;
        RecordSet rsDtlLocSorted = null;
        if (sorted.equals("PROD_CLS")) {
          loc_sorted = "B.PROD_CLS_ID";
        }
        else if (sorted.equals("PRODUCT")) {
          loc_sorted = "B.PROD_ID";
        }
        else if (sorted.equals("PROD_COLOR")) {
          loc_sorted = "B.PROD_CLS_ID, B.COLOR_ID";
        }
        else {
          // sorted is reset to empty unless it names one of the three kinds, so rsDtlLocSorted is
          // loaded exactly when the passes below call collectLocIds.
          sorted = "";
        }
        if (loc_sorted != null) {
          // Lists locations of this warehouse holding stock on hand or expected of this STB row's
          // products whose class has no WAREH_PROD_DEP row with a DFLT_LOC_ID. Rows are ordered by
          // the key and then the location, as collectLocIds needs, and DISTINCT is dropped only
          // for 'PRODUCT'.
          sqlHeader.prepare(
              "SELECT " + (sorted.equals("PRODUCT") ? "" : "DISTINCT ") +
              loc_sorted + ", D.LOC_ID " +
              "FROM ((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
              "LEFT OUTER JOIN WAREH_PROD_DEP C " +
              "ON (C.WAREH_ID = :WAREH_ID_1 AND B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
              "INNER JOIN LOC_STK D ON (D.WAREH_ID = :WAREH_ID_2 AND A.PROD_ID = D.PROD_ID) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
              "AND C.DFLT_LOC_ID IS NULL AND (D.STK_ON_HAND > 0 OR D.QTY_EXPD > 0) " +
              "ORDER BY " + loc_sorted + ", D.LOC_ID");
          sqlHeader.setBigDecimal("UNIT_ID", unitId);
          sqlHeader.setString("STB_NUM", stbNum);
          sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
          sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
          rsDtlLocSorted = new RecordSet();
          RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                            rsDtlLocSorted);
        }

        // 现在开始分货位地址
        HashSet locIDS = new HashSet();
        int desiredPass = 0;
        // The capacity charged per unit when no capacity is known, so a line with no box or class
        // capacity uses 0.0001 of a location.
        BigDecimal betterCapNeed = new BigDecimal("0.0001");
        // k 0 places non-assorted boxes and k 1 assorted boxes, both against the same locRcds, so
        // capacity taken in the first pass is gone in the second.
        for (int k = 0; k < 2; k++) {

          // 整箱分配：先非配码箱，后配码箱
          locIDS.clear();
          RecordSet rsBxi = (k == 0 ? rsBxiBulk : rsBxiAsort);
          for (int i = 0; i < rsBxi.recordCount(); i++) {
            Record rc = rsBxi.getRecord(i);
            RecordField fPCID = rc.getField("PROD_CLS_ID");
            BigDecimal curProdCls =
                fPCID.isNull() ? null : fPCID.getNumber();

            RecordField fPID = rc.getField("PROD_ID");
            BigDecimal curProd =
                fPID.isNull() ? null : fPID.getNumber();

            RecordField fColor = rc.getField("COLOR_ID");
            BigDecimal curColor =
                fColor.isNull() ? null : fColor.getNumber();

            // capNeed per line: a BOX_STD_LOC_CAP of 20 gives 1/20 = 0.05; without it, a class
            // capacity of 500 with UNIT_QTY 12 gives 12/500 = 0.024. Both divisions keep 8
            // decimals and round down.
            BigDecimal boxStdCap = rc.getField("BOX_STD_LOC_CAP").getNumber();
            BigDecimal pondStdCap =
                rc.getField("PROD_STD_LOC_CAP").getNumber();
            BigDecimal unitQty = rc.getField("UNIT_QTY").getNumber();
            BigDecimal capNeed;
            if (boxStdCap.compareTo(BigDecimal.ZERO) > 0) {
              capNeed = BigDecimal.ONE.divide(boxStdCap, 8,
                                              BigDecimal.ROUND_FLOOR);
            }
            else if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
              capNeed = unitQty.divide(pondStdCap, 8, BigDecimal.ROUND_FLOOR);
            }
            else {
              capNeed = betterCapNeed;
            }
            BigDecimal allocBox, box = rc.getField("BOX").getNumber();
            BigDecimal locID = null;
            // The whole box count stays on one line, so an STB_BOX line is never split across
            // locations.
            allocBox = box;

            boolean allocated = false;
            // A default LOC_ID from WAREH_PROD_DEP is taken without any capacity or kind check.
            if (!rc.getField("LOC_ID").isNull()) {
              locID = rc.getField("LOC_ID").getNumber();
            }
            else if (!rc.getField("ZONE_ID").isNull() &&
                     (box.compareTo(BigDecimal.ZERO) > 0)) {
              // 先按区域查找
              int idx = locRcds.locate(0, "ZONE_ID",
                                       rc.getField("ZONE_ID").getNumber(),
                                       0);
              // locate finds the first listed location of the line's default zone. A zone with no
              // listed location falls through to the STB fallback.
              if (idx >= 0) {

                // curProd is passed as null here, so under 'PRODUCT' no preferred locations are
                // found and only the zone-wide pass runs.
                if (sorted.length() > 0) {
                  collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                                null, curColor);
                }

                // With preferred locations, pass m 0 tries only those and pass 1 tries every
                // location in the zone. With none, there is a single zone-wide pass.
                for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                  for (int t = idx; t < locRcds.recordCount(); t++) {
                    Record locInfo = locRcds.getRecord(t);
                    BigDecimal dimension =
                        locInfo.getField("ZONE_ID").getNumber();
                    BigDecimal dimension2 =
                        rc.getField("ZONE_ID").getNumber();
                    // Leaving the zone's run of rows ends the scan for this pass.
                    if (dimension.compareTo(dimension2) != 0) {
                      break;
                    }
                    if (m != 0 ||
                        (locIDS.isEmpty() ||
                         locIDS.contains(locInfo.getField("LOC_ID").
                                         getNumber()))) {
                      BigDecimal thisLoc =
                          locInfo.getField("LOC_ID").getNumber();
                      BigDecimal capLeft =
                          locInfo.getField("LOC_CAP").getNumber();

                      // A location fits when capNeed does not exceed its LOC_CAP. The accepted
                      // location's LOC_CAP then drops by capNeed.
                      if (capNeed.compareTo(capLeft) <= 0) {
                        // With the separation rule on, checkProdKind must also accept the
                        // location, and is called with updateMulti false so that a refused
                        // location keeps its state.
                        if (diffProd == null ||
                            (checkProdKind(prodStorageStatement, locInfo,
                                           diffProd, thisLoc, curProdCls,
                                           curProd, curColor, false))) {
                          locID = thisLoc;

                          rc.getField("LOC_ID").setNumber(locID);

                          locInfo.getField("LOC_CAP").setNumber(capLeft.subtract(capNeed));
                          locInfo.post();
                          allocated = true;
                          break;
                        }
                      }
                    }
                  }
                  if (locID != null) {
                    break;
                  }
                }
              }
            }

            // The fallback is the STB row's own location and its zone, read at the start.
            if (locID == null) { // 还没找到，就置为默认货位地址
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              locID = dfltLocId;
            }

            rc.getField("ALLOC_BOX").setNumber(allocBox);
            rc.post();

            // 修改所选区域/货位的剩余容量
            if (!allocated && (allocBox.compareTo(BigDecimal.ZERO) > 0)) {
              // A line not placed by the search, whether on a preset or a fallback location, still
              // charges that location if it is listed there. checkProdKind runs with updateMulti
              // true, so a forced mix is recorded.
              int idx = locRcds.locate(0, "LOC_ID", locID, 0);
              if (idx >= 0) {
                Record rLocInfo = locRcds.getRecord(idx);
                if (diffProd != null) {
                  checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                                locID, curProdCls, curProd, curColor, true);
                }
                BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
                capLeft = capLeft.subtract(capNeed);
                rLocInfo.getField("LOC_CAP").setNumber(capLeft);
                rLocInfo.post();
              }
            }
          }
        }

        locIDS.clear();
        // 配码分配
        for (int i = 0; i < rsAssort.recordCount(); i++) {
          // Assorted quantities may be split across several locations, unlike whole boxes.
          Record rc = rsAssort.getRecord(i);
          BigDecimal curProdCls = rc.getField("PROD_CLS_ID").getNumber();
          BigDecimal curColor = rc.getField("COLOR_ID").getNumber();
          BigDecimal unitQty = rc.getField("UNIT_QTY").getNumber();
          BigDecimal pondStdCap =
              rc.getField("PROD_STD_LOC_CAP").getNumber();
          BigDecimal capNeed;
          // capNeed per assorted unit is UNIT_QTY divided by the class capacity, so 12 units per
          // box at capacity 500 gives 0.024.
          if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
            capNeed = unitQty.divide(pondStdCap, 8, BigDecimal.ROUND_FLOOR);
          }
          else {
            capNeed = betterCapNeed;
          }
          BigDecimal allocBox, box = rc.getField("BOX").getNumber();
          BigDecimal locID = null;
          allocBox = BigDecimal.ZERO;

          boolean allocated = false;
          // A preset default location takes the whole BOX without any capacity check.
          if (!rc.getField("LOC_ID").isNull()) {
            locID = rc.getField("LOC_ID").getNumber();
            allocBox = box;
            rc.getField("ALLOC_BOX").setNumber(allocBox);
          }
          else if (!rc.getField("ZONE_ID").isNull() &&
                   (box.compareTo(BigDecimal.ZERO) > 0)) {
            // justOne counts the clone lines inserted after the current line, so the loop index
            // can skip past them.
            int justOne = 0;
            int idx = locRcds.locate(0, "ZONE_ID",
                                     rc.getField("ZONE_ID").getNumber(),
                                     0);
            if (idx >= 0) {

              if (sorted.length() > 0) {
                collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                              null, curColor);
              }

              for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                for (int t = idx; t < locRcds.recordCount(); t++) {
                  Record locInfo = locRcds.getRecord(t);
                  BigDecimal dimension =
                      locInfo.getField("ZONE_ID").getNumber();
                  BigDecimal dimension2 =
                      rc.getField("ZONE_ID").getNumber();
                  if (dimension.compareTo(dimension2) != 0) {
                    break;
                  }
                  if (m != 0 ||
                      (locIDS.isEmpty() ||
                       locIDS.contains(locInfo.getField("LOC_ID").
                                       getNumber()))) {

                    BigDecimal thisLoc =
                        locInfo.getField("LOC_ID").getNumber();
                    BigDecimal capLeft =
                        locInfo.getField("LOC_CAP").getNumber();

                    if (capNeed.compareTo(capLeft) <= 0) {
                      // curProd is null for assorted lines, so under the 'PRODUCT' rule
                      // checkProdKind accepts without a query.
                      if (diffProd == null ||
                          (checkProdKind(prodStorageStatement, locInfo,
                                         diffProd, thisLoc, curProdCls,
                                         null, curColor, false))) {
                        locID = thisLoc;
                        // How many fit: LOC_CAP divided by capNeed, rounded down and capped at
                        // what remains. Example: LOC_CAP 0.3 and capNeed 0.024 give 12. With 20
                        // remaining, 12 go here, 8 remain and LOC_CAP falls to 0.3 − 0.288 =
                        // 0.012.
                        allocBox = capLeft.divide(capNeed, 0,
                                                  BigDecimal.ROUND_FLOOR);
                        if (allocBox.compareTo(box) > 0) {
                          allocBox = box;
                        }

                        justOne++;
                        // Each placed share becomes a clone inserted after the current line and
                        // any earlier clones, carrying its LOC_ID and ALLOC_BOX. The source line
                        // keeps the remainder.
                        Record rcNew = (Record) rc.clone();
                        rsAssort.insert(rcNew, i + justOne);
                        rcNew.getField("LOC_ID").setNumber(locID);
                        rcNew.getField("ALLOC_BOX").setNumber(allocBox);
                        rcNew.post();
                        box = box.subtract(allocBox);

                        locInfo.getField("LOC_CAP").setNumber(
                            capLeft.subtract(capNeed.multiply(allocBox)));
                        locInfo.post();
                        allocated = true;
                        if (box.compareTo(BigDecimal.ZERO) <= 0) {
                          break;
                        }
                      }
                    }
                  }
                }
                if (box.compareTo(BigDecimal.ZERO) <= 0) {
                  break;
                }
              }
            }

            // A remainder stays on the source line at the STB fallback location. When nothing
            // remains, the source line is deleted and only its clones stay.
            if (box.compareTo(BigDecimal.ZERO) != 0) {
              // 还没找到，就置为默认货位地址
              locID = dfltLocId;
              allocBox = box;
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              rc.getField("ALLOC_BOX").setNumber(allocBox);
              allocated = false;
            }
            else {
              // Index trace: with the source at i and two clones at i+1 and i+2, deleting shifts
              // the clones to i and i+1. --i then gives i−1, adding justOne gives i+1, and the
              // loop's i++ moves to the next unprocessed line.
              rsAssort.delete(i);
              --i;
            }
            // When the source is kept, adding justOne lands on the last clone, so the clones are
            // never processed as new lines.
            i += justOne;
          }
          else {
            // A line with no default zone, or with a BOX that is not positive, goes wholly to the
            // STB fallback location.
            locID = dfltLocId;
            allocBox = box;
            rc.getField("ZONE_ID").setNumber(dfltZoneId);
            rc.getField("LOC_ID").setNumber(dfltLocId);
            rc.getField("ALLOC_BOX").setNumber(allocBox);
            allocated = false;
          }

          rc.post();
          // 修改所选区域/货位的剩余容量
          if (!allocated && (allocBox.compareTo(BigDecimal.ZERO) > 0)) {
            int idx = locRcds.locate(0, "LOC_ID", locID, 0);
            if (idx >= 0) {
              Record rLocInfo = locRcds.getRecord(idx);
              if (diffProd != null) {
                checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                              locID, curProdCls, null, curColor, true);
              }
              BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
              // Here the charge is capNeed times the boxes booked, so 8 remaining boxes at 0.024
              // take 0.192 from the location.
              capLeft = capLeft.subtract(capNeed.multiply(allocBox));
              rLocInfo.getField("LOC_CAP").setNumber(capLeft);
              rLocInfo.post();
            }
          }
        }

        locIDS.clear();
        //散货分配
        for (int i = 0; i < rsBulk.recordCount(); i++) {
          // Loose product quantities are split across locations in the same way as assorted lines,
          // piece by piece.
          Record rc = rsBulk.getRecord(i);
          BigDecimal curProd = rc.getField("PROD_ID").getNumber();
          BigDecimal curProdCls = rc.getField("PROD_CLS_ID").getNumber();
          BigDecimal curColor = rc.getField("COLOR_ID").getNumber();
          BigDecimal pondStdCap =
              rc.getField("PROD_STD_LOC_CAP").getNumber();
          BigDecimal capNeed;
          if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
            // capNeed per piece is 1 divided by the class capacity. A capacity of 2000 gives
            // 0.0005, so a location with LOC_CAP 0.5 takes up to 1000 pieces.
            capNeed = BigDecimal.ONE.divide(pondStdCap, 8,
                                            BigDecimal.ROUND_FLOOR);
          }
          else {
            capNeed = betterCapNeed;
          }
          BigDecimal allocQty, qty = rc.getField("QTY").getNumber();
          BigDecimal locID = null;
          allocQty = BigDecimal.ZERO;

          boolean allocated = false;
          // A preset product default location takes the whole QTY without any capacity check.
          if (!rc.getField("LOC_ID").isNull()) {
            locID = rc.getField("LOC_ID").getNumber();
            allocQty = qty;
            rc.getField("ALLOC_QTY").setNumber(allocQty);
          }
          else if (!rc.getField("ZONE_ID").isNull() &&
                   (qty.compareTo(BigDecimal.ZERO) > 0)) {
            int justOne = 0;
            int idx = locRcds.locate(0, "ZONE_ID",
                                     rc.getField("ZONE_ID").getNumber(),
                                     0);
            if (idx >= 0) {

              if (sorted.length() > 0) {
                collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                              curProd, curColor);
              }

              for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                for (int t = idx; t < locRcds.recordCount(); t++) {
                  Record locInfo = locRcds.getRecord(t);
                  BigDecimal dimension =
                      locInfo.getField("ZONE_ID").getNumber();
                  BigDecimal dimension2 =
                      rc.getField("ZONE_ID").getNumber();
                  if (dimension.compareTo(dimension2) != 0) {
                    break;
                  }
                  if (m != 0 ||
                      (locIDS.isEmpty() ||
                       locIDS.contains(locInfo.getField("LOC_ID").getNumber()))) {
                    BigDecimal thisLoc = locInfo.getField("LOC_ID").getNumber();
                    BigDecimal capLeft = locInfo.getField("LOC_CAP").getNumber();
                    if (capNeed.compareTo(capLeft) <= 0) {
                      if (diffProd == null ||
                          (checkProdKind(prodStorageStatement, locInfo, diffProd, thisLoc, curProdCls, curProd, curColor, false))) {
                        locID = thisLoc;
                        allocQty = capLeft.divide(capNeed, 0,
                                                  BigDecimal.ROUND_FLOOR);
                        if (allocQty.compareTo(qty) > 0) {
                          allocQty = qty;
                        }
                        // The same clone-and-insert scheme as the assorted pass, with ALLOC_QTY in
                        // place of ALLOC_BOX.
                        justOne++;
                        Record rcNew = (Record) rc.clone();
                        rsBulk.insert(rcNew, i + justOne);
                        rcNew.getField("LOC_ID").setNumber(locID);
                        rcNew.getField("ALLOC_QTY").setNumber(allocQty);
                        rcNew.post();
                        qty = qty.subtract(allocQty);

                        locInfo.getField("LOC_CAP").setNumber(
                            capLeft.subtract(capNeed.multiply(allocQty)));
                        locInfo.post();
                        allocated = true;
                        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                          break;
                        }
                      }
                    }
                  }
                }
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                  break;
                }
              }
            }

            // Any remainder, including a negative one, stays on the source line at the fallback
            // location. A remainder of 0 deletes the source line.
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
              // 还没找到，就置为默认货位地址
              locID = dfltLocId;
              allocQty = qty;
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              rc.getField("ALLOC_QTY").setNumber(allocQty);
              allocated = false;
            }
            else {
              rsBulk.delete(i);
              --i;
            }
            // Skips the inserted clones, following the same index arithmetic as the assorted pass.
            i += justOne;
          }
          else {
            locID = dfltLocId;
            allocQty = qty;
            rc.getField("ZONE_ID").setNumber(dfltZoneId);
            rc.getField("LOC_ID").setNumber(dfltLocId);
            rc.getField("ALLOC_QTY").setNumber(allocQty);
            allocated = false;
          }

          rc.post();
          // 修改所选区域/货位的剩余容量
          if (!allocated && (allocQty.compareTo(BigDecimal.ZERO) > 0)) {
            int idx = locRcds.locate(0, "LOC_ID", locID, 0);
            if (idx >= 0) {
              Record rLocInfo = locRcds.getRecord(idx);
              if (diffProd != null) {
                checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                              locID, curProdCls, curProd, curColor, true);
              }
              BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
              capLeft = capLeft.subtract(capNeed.multiply(allocQty));
              rLocInfo.getField("LOC_CAP").setNumber(capLeft);
              rLocInfo.post();
            }
          }
        }

        if (prodStorageStatement != null) {
          prodStorageStatement.close();
        }
      }
      else {

        // Without placement, every line carries one zone and location: the ZONE_ID and LOC_ID
        // parameters when the warehouse uses locations, otherwise Global.GLOBAL_ID. A null zoneId
        // is joined into the SQL as the word null. Box lines take their full BOX as ALLOC_BOX.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "B.BXI_ENABLED, B.TTL_QTY AS UNIT_QTY, A.BOX AS ALLOC_BOX " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setString("BXI_ENABLED", "F");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), rsBxiBulk);

        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.PROD_ID, B.TTL_QTY AS UNIT_QTY, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "B.BXI_ENABLED, A.BOX AS ALLOC_BOX " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setString("BXI_ENABLED", "T");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBxiAsort);

        // The same netting as in the placement branch, STB_BXI boxes minus those already in
        // assorted boxes, but taken straight as ALLOC_BOX.
        strSql =
            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "(A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) AS ALLOC_BOX FROM $@ACCESS@"
            +
            "(($STB_BXI A " +

            "LEFT OUTER JOIN " +
            "(SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, $IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS BOX "
            +
            "FROM STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) " +
            "WHERE B.BXI_ENABLED = 'T' " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND " +
            "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
            "INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "AND (A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) <> 0";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsAssort);

        // The same netting of STB_DTL against assorted and non-assorted boxes, taken as ALLOC_QTY.
        // Rows that net to 0 are dropped.
        strSql =
            "SELECT A.PROD_ID, I.PROD_CLS_ID, I.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(I.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            "H.COLOR_ID, H.EDITION, " +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS ALLOC_QTY "
            +
            "FROM ((((STB_DTL A " +
            "LEFT OUTER JOIN ( " +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_ID, A.QTY " +
            "FROM (" +
            "SELECT A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, $IIF$(SUM(A.BOX*B.QTY) IS NULL, 0, SUM(A.BOX*B.QTY)) AS QTY "
            +
            "FROM (STB_BXI A " +
            "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) A "
            +
            "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID " +
            "AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)) "
            +
            "B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_ID = B.PROD_ID)) "
            +
            "LEFT OUTER JOIN ( " +
            "SELECT A.UNIT_ID, A.STB_NUM, C.PROD_ID, $IIF$(SUM(A.BOX*C.QTY) IS NULL, 0, SUM(A.BOX*C.QTY)) AS QTY "
            +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) " +
            "WHERE B.BXI_ENABLED = 'F' " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, C.PROD_ID) C " +
            "ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_ID = C.PROD_ID)) "
            +
            "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
            "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBulk);
      }

      // hm maps each stock form to its array of line sets, and each set in an array becomes one
      // note. alOut collects the sets of the form being built.
      HashMap hm = new HashMap();
      ArrayList alOut = new ArrayList();
      // Split trackers: the numeric pair is used for 'PROD_CLS' and the text pair for the other
      // split columns. The unused pair keeps its start values, so its comparison never starts a
      // new set.
      String curProdStr = "", oldProdStr = "";
      BigDecimal curProdNum = Global.GLOBAL_ID,
          oldProdNum = Global.GLOBAL_ID;
      // desiredPass becomes 1 when a product split is asked for, which turns on the split-column
      // comparison.
      int desiredPass = 0;

      // 收集散货分类信息
      Index idx = new Index(new String[]
                            {"ZONE_ID"});
      // Index keys are ZONE_ID, plus the split column when there is one.
      if (prodSplittedBy != null && prodSplittedBy.trim().length() > 0) {
        idx = new Index(new String[]
                        {"ZONE_ID", colStr});
        desiredPass = 1;
      }

      if (rsBulk.recordCount() > 0) {
        idx.build(rsBulk);
        Record[] rc = idx.list();
        // Trackers are seeded from the first record, so that record never starts a new set.
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          // A new set starts when the zone changes while PAN_SPLITTED_BY_ZONE is on, or when the
          // split column changes from the previous record.
          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {

            // The current set is cloned into alOut and cleared before the new record goes in. The
            // final set is added after the loop.
            alOut.add( (RecordSet) rsBulk_Str.clone());
            rsBulk_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBulk_Str.append();
          rcSrc.getField("PROD_ID").setNumber(rc[i].getField("PROD_ID").
                                              getNumber());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_QTY").setNumber(rc[i].getField("ALLOC_QTY").
                                                getNumber());
          // With put-away-all on, ACT_QTY starts equal to ALLOC_QTY. Otherwise it starts at 0, to
          // be filled in later.
          rcSrc.getField("ACT_QTY").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_QTY").getNumber() :
              BigDecimal.ZERO));
          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBulk_Str.clone());
        // BULK receives every set built from loose lines, in the order they were split.
        hm.put(StockForm.BULK, (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      if (rsAssort.recordCount() >
          0) {
        idx.build(rsAssort);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();

          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsAssort_Str.clone());
            rsAssort_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsAssort_Str.append();
          rcSrc.getField("PROD_CLS_ID").setNumber(rc[i].getField("PROD_CLS_ID").
                                                  getNumber());
          rcSrc.getField("COLOR_ID").setNumber(rc[i].getField("COLOR_ID").
                                               getNumber());
          rcSrc.getField("EDITION").setString(rc[i].getField("EDITION").
                                              getString());
          rcSrc.getField("EGN_STR").setString(rc[i].getField("EGN_STR").
                                              getString());
          // A null SAT_ID is copied as null rather than read as a number.
          if (rc[i].getField("SAT_ID").isNull()) {
            rcSrc.getField("SAT_ID").setNumber(null);
          }
          else {
            rcSrc.getField("SAT_ID").setNumber(rc[i].getField("SAT_ID").
                                               getNumber());
          }
          rcSrc.getField("UNIT_QTY").setNumber(rc[i].getField("UNIT_QTY").
                                               getNumber());

          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_BOX").getNumber() :
              BigDecimal.ZERO));
          rcSrc.post();
        }
        alOut.add( (RecordSet) rsAssort_Str.clone());
        hm.put(StockForm.ASSORTED, (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      // Non-assorted and assorted whole boxes both fill rsBoxed_Str. After BULK_BOXED has been
      // stored, the set is emptied before the assorted boxes start.
      if (rsBxiBulk.recordCount() >
          0) {
        idx.build(rsBxiBulk);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsBoxed_Str.clone());
            rsBoxed_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBoxed_Str.append();
          rcSrc.getField("BOX_CODE").setString(rc[i].getField("BOX_CODE").
                                               getString());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_BOX").getNumber() :
              BigDecimal.ZERO));

          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBoxed_Str.clone());
        hm.put(StockForm.BULK_BOXED,
               (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
        rsBoxed_Str.clear();
      }

      if (rsBxiAsort.recordCount() >
          0) {
        idx.build(rsBxiAsort);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsBoxed_Str.clone());
            rsBoxed_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBoxed_Str.append();
          rcSrc.getField("BOX_CODE").setString(rc[i].getField("BOX_CODE").
                                               getString());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber(putAwayAll ?
                                              rc[i].getField("ALLOC_BOX").
                                              getNumber() :
                                              BigDecimal.ZERO);
          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBoxed_Str.clone());
        hm.put(StockForm.ASSORTED_BOXED,
               (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      // HashMap iteration order is not defined, so the order in which the stock forms' notes are
      // added, and so which note number each one gets, can vary.
      Iterator it = hm.keySet().iterator();
      // dra holds header, PAN_DTL, PAN_BXI and PAN_BOX deltas. Having four entries makes add skip
      // the UID set.
      DeltaRecordSet[] dra =
          new DeltaRecordSet[]
          {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      VariantHolder dh = new VariantHolder();
      prodStk = new NamedStatement(TxUnit.getConnection());
      sqlDtlBxiBulk = new NamedStatement(TxUnit.getConnection());
      sqlDtlBxiAsort = new NamedStatement(TxUnit.getConnection());

      // With locations, the box statements take each line's LOC_ID as :LOC_ID. Without them, every
      // statement returns Global.GLOBAL_ID as LOC_ID. LINE_NUM is Global.UNKNOWN_ID until
      // copyToDelta renumbers the lines.
      if (locAdopted) {
        // Expands one assorted line into products: every PRODUCT of the class, color and edition
        // whose SPEC_ID has an EGN_TBL_DTL row under the line's EGN_STR, with that row's QTY per
        // box.
        prodStk.prepare("SELECT A.PROD_ID, B.QTY," + Global.UNKNOWN_ID +
                        " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
        // One PAN_BXI-shaped row per box: the BOX row's class, color, edition, EGN_STR, SAT_ID and
        // TTL_QTY, ALLOC_BOX 1, and ACT_BOX 1 or 0 depending on put-away-all. The comma join to
        // WAREH_LOC only carries :LOC_ID into the row, so an id with no WAREH_LOC row returns
        // nothing.
        sqlDtlBxiBulk.prepare(
            "SELECT  A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID," +
            " A.TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " + (putAwayAll ? 1 : 0) +
            " AS ACT_BOX, B.LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A ,WAREH_LOC B "
            + "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :LOC_ID");

        // One PAN_DTL-shaped row per BOX_DTL product of the box. ALLOC_QTY is its QTY, and ACT_QTY
        // is the same column or the literal 0.
        sqlDtlBxiAsort.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," + (putAwayAll ?
            "B.QTY " : (Object) Integer.valueOf(0)) +
            " AS ACT_QTY, C.LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C " +
            "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :LOC_ID");
      }
      else {
        prodStk.prepare("SELECT A.PROD_ID, B.QTY," + Global.GLOBAL_ID +
                        " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)"
                        +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
                        + "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");

        sqlDtlBxiBulk.prepare(
            "SELECT  PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
            (putAwayAll ? 1 : 0) + " AS ACT_BOX, " + Global.GLOBAL_ID +
            " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX WHERE BOX_CODE = :BOX_CODE");

        sqlDtlBxiAsort.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," + (putAwayAll ?
            "B.QTY " : (Object) Integer.valueOf(0)) +
            " AS ACT_QTY, " + Global.GLOBAL_ID + " AS LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE) WHERE A.BOX_CODE = :BOX_CODE");

      }

      // Takes each stock form from the map in turn and writes its header. Each of its line sets
      // is then added as one note.
      while (it.hasNext()) {
        String keyVal = (String) it.next();
        RecordSet[] rca = ( (RecordSet[]) hm.get(keyVal));
        // One header record per stock form, carrying the STB number as GRN_NUM and its warehouse.
        Record rc = rsHeader.append();

        rc.getField("GRN_NUM").setString(stbNum);
        rc.getField("WAREH_ID").setNumber(warehId);

        // ASSORTED_BOXED notes get ALLOC_STK_FORM ASSORTED, so registerLocations books them
        // through the assorted branch from their PAN_BXI lines. ACT_STK_FORM keeps the map key.
        if (keyVal.equals(StockForm.ASSORTED_BOXED)) {
          rc.getField("ALLOC_STK_FORM").setString(StockForm.ASSORTED);
        }
        else {
          rc.getField("ALLOC_STK_FORM").setString(keyVal);
        }
        rc.getField("ACT_STK_FORM").setString(keyVal);

        rc.post();

        // Each set in rca becomes its own note, and all of them share the header record appended
        // above.
        for (int k = 0; k < rca.length; k++) {
          if (keyVal.equals(StockForm.BULK)) {
            // A loose set is already in PAN_DTL shape and is used as the detail lines directly.
            rsBulk_Bak = rca[k];
          }
          else if (keyVal.equals(StockForm.ASSORTED)) {
            rsAssort_Bak = rca[k];
            for (int i = 0; i < rsAssort_Bak.recordCount(); i++) {
              prodStk.setBigDecimal("PROD_CLS_ID",
                                    rsAssort_Bak.getRecord(i).getField(
                  "PROD_CLS_ID").getNumber());
              prodStk.setBigDecimal("COLOR_ID",
                                    rsAssort_Bak.getRecord(i).getField(
                  "COLOR_ID").getNumber());
              prodStk.setString("EDITION",
                                rsAssort_Bak.getRecord(i).getField("EDITION").
                                getString());
              prodStk.setString("EGN_STR",
                                rsAssort_Bak.getRecord(i).getField("EGN_STR").
                                getString());
              // Every product row returned adds one PAN_DTL line at the assorted line's location.
              rs = prodStk.executeQuery();
              while (rs.next()) {
                Record t = rsBulk_Bak.append();
                t.getField("PROD_ID").setNumber(rs.getBigDecimal("PROD_ID"));
                // Quantity per product is the spec QTY times the line's ALLOC_BOX, computed in
                // double and rounded half-up to 4 decimals, so QTY 2 and 5 boxes give 10.0000.
                t.getField("ALLOC_QTY")
                    .setNumber(
                    new BigDecimal(rs.getBigDecimal("QTY").doubleValue() *
                                   rsAssort_Bak.getRecord(i).getField(
                    "ALLOC_BOX").getNumber().doubleValue()).
                    setScale(4, BigDecimal.ROUND_HALF_UP));

                if (putAwayAll) {
                  t.getField("ACT_QTY").setNumber(t.getField("ALLOC_QTY").
                      getNumber());
                }
                else {
                  t.getField("ACT_QTY").setNumber(BigDecimal.ZERO);
                }
                t.getField("LOC_ID").setNumber(rsAssort_Bak.getRecord(i).
                                               getField("LOC_ID").
                                               getNumber());
                t.getField("LINE_NUM").
                    setNumber(rs.getBigDecimal("LINE_NUM"));

                t.post();
              }
            }
            // Lines with the same product and location are merged by summing ALLOC_QTY and
            // ACT_QTY, so two assorted lines each giving 10 of a product at one location become
            // one line of 20.
            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});
          }
          else if (keyVal.equals(StockForm.BULK_BOXED)) {
            // A non-assorted box set stays as the PAN_BOX lines, and the box contents become the
            // PAN_DTL lines.
            rsBoxed_Bak = rca[k];
            for (int i = 0; i < rsBoxed_Bak.recordCount(); i++) {
              sqlDtlBxiAsort.setString("BOX_CODE",
                                       rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              if (locAdopted) {
                sqlDtlBxiAsort.setBigDecimal("LOC_ID",
                                             rsBoxed_Bak.getRecord(i).
                                             getField("LOC_ID").
                                             getNumber());
              }
              // Rows are appended per box, so the same product from several boxes is summed by the
              // aggregation that follows.
              RecordSetHelper.appendFromResultSet(sqlDtlBxiAsort.executeQuery(),
                                                  rsBulk_Bak);
            }

            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});
          }
          else if (keyVal.equals(StockForm.ASSORTED_BOXED)) {
            // Each assorted box gives one PAN_BXI row of one box plus its contents as PAN_DTL
            // rows.
            rsBoxed_Bak = rca[k];
            for (int i = 0; i < rsBoxed_Bak.recordCount(); i++) {
              sqlDtlBxiBulk.setString("BOX_CODE",
                                      rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              if (locAdopted) {
                sqlDtlBxiBulk.setBigDecimal("LOC_ID",
                                            rsBoxed_Bak.getRecord(i).getField(
                    "LOC_ID").getNumber());
              }
              // Box rows go to rsAssort_Bak and content rows to rsBulk_Bak.
              RecordSetHelper.appendFromResultSet(sqlDtlBxiBulk.executeQuery(),
                                                  rsAssort_Bak);
              sqlDtlBxiAsort.setString("BOX_CODE",
                                       rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              if (locAdopted) {
                sqlDtlBxiAsort.setBigDecimal("LOC_ID",
                                             rsBoxed_Bak.getRecord(i).
                                             getField("LOC_ID").
                                             getNumber());
              }
              RecordSetHelper.appendFromResultSet(sqlDtlBxiAsort.executeQuery(),
                  rsBulk_Bak);
            }

            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});

            // PAN_BXI rows are merged per class, color, edition, EGN_STR and location, so three
            // boxes of the same assortment at one location become one line with ALLOC_BOX 3.
            rsAssort_Bak =
                RecordSetHelper.aggregateRecordSet(rsAssort_Bak,
                                                   new String[]
                                                   {
                                                   "PROD_CLS_ID", "COLOR_ID",
                                                   "EDITION",
                                                   "EGN_STR", "LOC_ID"},
                                                   new String[]
                                                   {"ALLOC_BOX", "ACT_BOX"},
                                                   new String[]
                                                   {
                                                   "SAT_ID", "UNIT_QTY",
                                                   "LINE_NUM"});
          }

          // The header delta is rebuilt from rsHeader for every set, so each note of a stock form
          // gets the same header values.
          RecordSetHelper.saveToDeltaRecordSet(rsHeader, dra[0]);
          // copyToDelta renumbers LINE_NUM and turns each set into inserts. An empty set gives an
          // empty delta, which add skips.
          copyToDelta(rsBulk_Bak, dra[1]);
          copyToDelta(rsAssort_Bak, dra[2]);
          copyToDelta(rsBoxed_Bak, dra[3]);
          // A null whera makes add fetch a new PAN_NUM. A null resultHolder skips the echo. add
          // also registers the new note's pending locations.
          if (!panTx.add(null, dra, dh, null, errHolder)) {
            throw new Exception(errHolder.value);
          }

          // Clearing the sets keeps one note's lines from carrying into the next. When a split set
          // was used directly, this empties that set as well.
          rsBulk_Bak.clear();
          rsAssort_Bak.clear();
          rsBoxed_Bak.clear();

        } // for
        // The header set is emptied so the next stock form appends a single fresh header.
        rsHeader.clear();
      } // while
      // sqlHeader was prepared several times and is closed once, along with the three line
      // statements.
      sqlHeader.close();
      prodStk.close();
      sqlDtlBxiBulk.close();
      sqlDtlBxiAsort.close();
      return true;
    }
    catch (Exception ex) {
      // Errors from add or from any query are formatted into errHolder, and setRollback keeps
      // notes already added in this call from being kept.
      ExceptionFormat.format(ex, errHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
