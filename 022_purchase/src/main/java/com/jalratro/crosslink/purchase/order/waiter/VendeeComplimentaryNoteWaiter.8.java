package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {

  public boolean reverseReceive(Object argument, Object payload,
      VariantHolder<String> exception) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) argument)[0];
      String cpeNum = (String) ((Object[]) argument)[1];

      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

      // Setting SUSPENDED to itself changes nothing; the update only checks that the note exists
      // and is not suspended, and counts as zero rows otherwise. Its row lock also holds the note
      // for the rest of the transaction.
      nstmt.prepare(
          "UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      nstmt.setBigDecimal("UNIT_ID", unitId);
      nstmt.setString("CPE_NUM", cpeNum);
      nstmt.setString("SUSPENDED", "F");
      if (nstmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                DataModel.getDefault().getCaption("CPE"), cpeNum));
      }
      nstmt.prepare(
          "SELECT A.CPN_NUM, B.VENDEE_ID, B.VENDER_ID, B.CPR_GEN, B.VDR_INVD, B.PROGRESS, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
      nstmt.setBigDecimal("UNIT_ID", unitId);
      nstmt.setString("CPE_NUM", cpeNum);
      ResultSet rs = nstmt.executeQuery();

      // The row is known to exist because the guarded update above matched it, so next() is not
      // checked.
      rs.next();

      String cpnNum = rs.getString("CPN_NUM");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean venderInvoiced = BoolStr.getBoolean(rs.getString("VDR_INVD"));
      String progress = rs.getString("PROGRESS");

      // With no receiving warehouse on the order, stock is posted against the vendee unit's id.
      if (receiveWarehId == null) {
        receiveWarehId = vendeeId;
      }
      rs.close();
      // Moves the order back to progress "RG" and fails with the same message if the order is
      // cancelled or missing. The progress read above is the value before this reset.
      nstmt.prepare(
          "UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND CANCELLED = :CANCELLED ");
      nstmt.setString("CPN_NUM", cpnNum);
      nstmt.setString("NEW_PROGRESS", "RG");
      nstmt.setString("CANCELLED", "F");
      if (nstmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                DataModel.getDefault().getCaption("CPE"), cpeNum));
      }

      RecordSet dtlRec = ( (RecordSet[]) payload)[0];
      RecordSet bxiRec = ( (RecordSet[]) payload)[1];
      ResolveHelper rh = new ResolveHelper();
      HashMap map = new HashMap();

      rh.db = TxUnit.getConnection();
      rh.table = "CPN_DTL";

      HashMap foreign = new HashMap();

      foreign.put("CPN_NUM", cpnNum);
      rh.foreignKeyValues = foreign;
      rh.map = map;
      map.put("RCV_QTY", "QTY");
      map.put("RCV_VAL", "VAL");
      // Copies the payload's QTY and VAL into RCV_QTY and RCV_VAL of the order's detail rows,
      // keyed by CPN_NUM, before the totals are rolled up.
      rh.fillIn(dtlRec, new String[] {
                "QTY", "VAL"}, null);
      // The map is reused for the box table, so the detail mapping must be cleared first.
      map.clear();
      // Recomputes the order's TTL_RCV_QTY and TTL_RCV_VAL from the detail rows just filled in.
      rh.aggregate(new ResolveHelper.Aggregate[] {
                   new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
          new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL")
      }, "CPN");
      if (bxiEnabled) {
        rh.table = "CPN_BXI";
        map.put("RCV_BOX", "QTY");
        rh.fillIn(bxiRec, new String[] {
                  "QTY"}, null);
        map.clear();
        rh.aggregate(new ResolveHelper.Aggregate[] {
                     new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX")},
                     "CPN");
      }

      String refType;

      // When the vender has invoiced, stock is registered against the delivered amounts with
      // reference type "IT"; otherwise against the ordered amounts with "EP".
      if (venderInvoiced) {
        refType = "IT";
      }
      else {
        refType = "EP";
      }

      RecordSet inRec = new RecordSet();

      if (bxiEnabled) {
        AssortedStockHome asHome = (AssortedStockHome) WaiterFactory.
            getWaiter(AssortedStockHome.class);

        String sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, ";

        if (venderInvoiced) {
          sql = sql + "DELIV_BOX AS QTY ";
        }
        else {
          sql = sql + "BOX AS QTY ";
        }

        sql = sql +
            "FROM CPN_BXI A " +
            "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
            "WHERE A.CPN_NUM = :CPN_NUM";

        nstmt.prepare(sql);
        nstmt.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
        // The box branch passes the CPE number as reference, while the product branch below passes
        // the CPN number.
        if (!asHome.registerPending(receiveWarehId, refType, "CPE", unitId,
                                    cpeNum, inRec, false, exception)) {
          throw new Exception( (String) exception.value);
        }
      }
      else {
        StockHome stockHome = (StockHome) WaiterFactory.getWaiter(
            StockHome.class);

        String sql = "SELECT A.PROD_ID, C.STK_ADOPTED, ";

        if (venderInvoiced) {
          sql = sql + "A.DELIV_QTY AS QTY ";
        }
        else {
          sql = sql + "A.QTY AS QTY ";
        }

        sql = sql +
            "FROM ((CPN_DTL A " +
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.CPN_NUM = :CPN_NUM";

        nstmt.prepare(sql);
        nstmt.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
        if (!stockHome.registerPending(receiveWarehId, refType, "CPE", unitId,
                                       cpnNum, inRec, false, exception)) {
          throw new Exception( (String) exception.value);
        }
      }

      // Re-registers the part still owed, ordered minus received with a null received count taken
      // as 0. Lines with nothing owed are left out. For example, 10 ordered and 4 received
      // registers 6. inRec is loaded again here, still holding rows from the stock step.
      if (bxiEnabled) {
        nstmt.prepare(
            "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY FROM CPN_BXI " +
            "WHERE CPN_NUM = :CPN_NUM AND (BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX)) <> 0");
        nstmt.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
        SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
            SupplyHome.class);
        if (!supplyHome.register(unitId, "CPE", cpeNum, inRec, exception)) {
          throw new Exception( (String) exception.value);
        }
      }
      else {
        nstmt.prepare(
            "SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM CPN_DTL A " +
            "WHERE A.CPN_NUM = :CPN_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
        nstmt.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
        SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
            SupplyHome.class);
        if (!supplyHome.register(unitId, "CPE", cpnNum, inRec, exception)) {
          throw new Exception( (String) exception.value);
        }
      }

      // When the order came from the vender side, the vender's note is reversed under the vender
      // as owner. This needs a passkey, and the owner is switched to the vender only for the
      // length of the call.
      if (cprGen) {
        SysUserPaHome paHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

        boolean passkeyed = paHome.hasPasskey();

        try {
          paHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              venderId);
          VenderComplimentaryNoteHome cpnHome = (VenderComplimentaryNoteHome)
              WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class);
          if (!cpnHome.vendeeReverseReceived(cpnNum, payload, exception)) {
            throw new Exception( (String) exception.value);
          }
        }
        finally {
          // The passkey is revoked only if this call granted it, and the owner topic is always put
          // back to unitId, even when the vender call fails.
          if (!passkeyed) {
            paHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              unitId);
        }
      }
      else {
        // With no vender-side note, the delivered figures are set equal to the received figures on
        // details, boxes and totals.
        nstmt.prepare(
            "UPDATE CPN_DTL SET DELIV_QTY = RCV_QTY,DELIV_VAL = RCV_VAL WHERE CPN_NUM = :CPN_NUM");
        nstmt.setString("CPN_NUM", cpnNum);
        nstmt.executeUpdate();

        nstmt.prepare(
            "UPDATE CPN_BXI SET DELIV_BOX = RCV_BOX WHERE CPN_NUM = :CPN_NUM");
        nstmt.setString("CPN_NUM", cpnNum);
        nstmt.executeUpdate();

        nstmt.prepare(
            "UPDATE CPN SET TTL_DELIV_QTY = TTL_RCV_QTY,TTL_DELIV_VAL = TTL_RCV_VAL,TTL_DELIV_BOX = TTL_RCV_BOX WHERE CPN_NUM = :CPN_NUM");
        nstmt.setString("CPN_NUM", cpnNum);
        nstmt.executeUpdate();
      }

      // Runs after the CPR_GEN branch above; any transfer event tied to this note is removed only
      // for vender-generated orders.
      nstmt.prepare(
          "SELECT B.CPN_NUM FROM CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM AND B.CPR_GEN = :CPR_GEN ");
      nstmt.setBigDecimal("UNIT_ID", unitId);
      nstmt.setString("CPE_NUM", cpeNum);
      nstmt.setString("CPR_GEN", "T");
      ResultSet aRS = nstmt.executeQuery();

      if (aRS.next()) {
        TdfEventHome tdfHome = (TdfEventHome) WaiterFactory.getWaiter(
            TdfEventHome.class);
        if (!tdfHome.deregister(new Object[] {
                                (BigDecimal) ( (Object[]) this.getPeerKey(
            argument))[0],
                                getPeerType(),
                                (String) ( (Object[]) this.getPeerKey(argument))[1],
                                unitId, "CPE", cpeNum}, exception)) {
          throw new Exception( (String) exception.value);
        }
      }
      aRS.close();
      // A receiving task is deregistered only when the order's progress was not "RD" before this
      // reversal.
      if (!progress.equals("RD")) {
        this.deregisterReceivingTask(argument);
      }
      nstmt.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exception);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean suspend(Object argument, VariantHolder<Object> payload,
                         VariantHolder<String> exception) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) argument)[0];
      String cpeNum = (String) ((Object[]) argument)[1];
      SysUserPaHome paHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.
          class);

      // Suspend document. Update document's status.
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

      // The conditional update makes suspending happen once: if the note is already suspended or
      // missing, no row matches and the call fails.
      nstmt.prepare(
          "UPDATE CPE SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      nstmt.setBigDecimal("UNIT_ID", unitId);
      nstmt.setString("CPE_NUM", cpeNum);
      nstmt.setString("SUSPENDED", "F");
      nstmt.setString("NEW_SUSPENDED", "T");
      if (nstmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                DataModel.getDefault().getCaption("CPE"), cpeNum));
      }
      // The left join keeps the row when the order has no receiving warehouse. RCV_UNIT_ID is then
      // null and falls back to unitId below.
      nstmt.prepare(
          "SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, c.OWNER_ID AS RCV_UNIT_ID FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
      nstmt.setBigDecimal("UNIT_ID", unitId);
      nstmt.setString("CPE_NUM", cpeNum);
      ResultSet rs = nstmt.executeQuery();
      String operator;

      rs.next();

      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      String cpnNum = rs.getString("CPN_NUM");
      BigDecimal receiveUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      if (receiveUnitId == null) {
        receiveUnitId = unitId;
      }
      rs.close();

      // Check data privilege.
      String fieldValue = ( (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      // The parameter chooses which id the privilege check uses. "VENDER AND WAREHOUSE" requires
      // both checks to pass, and any other value needs only one of them.
      if (fieldValue.equals("VENDER")) {
        if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                            venderId, exception)) {
          operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
        }
        else {
          throw new Exception( (String) exception.value);
        }
      }
      else if (fieldValue.equals("WAREHOUSE")) {
        if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                            receiveWarehId, exception)) {
          operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
        }
        else {
          throw new Exception( (String) exception.value);
        }
      }
      else if (fieldValue.equals("VENDER AND WAREHOUSE")) {
        if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                            venderId, exception)
            &&
            paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                            receiveWarehId,
                            exception)) {
          operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
        }
        else {
          throw new Exception( (String) exception.value);
        }
      }
      else if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                               venderId, exception)
               ||
               paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                               receiveWarehId,
                               exception)) {
        operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
      }
      else {
        throw new Exception( (String) exception.value);
      }

      // A no-op update that fails the suspend when the order is cancelled or its progress is "RD".
      nstmt.prepare(
          "UPDATE CPN SET PROGRESS = PROGRESS WHERE CPN_NUM = :CPN_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROG1");
      nstmt.setString("CPN_NUM", cpnNum);
      nstmt.setString("CANCELLED", "F");
      nstmt.setString("PROG1", "RD");
      if (nstmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                DataModel.getDefault().getCaption("CPE"), cpeNum));
      }
      nstmt.close();

      // The goods receiving task is suspended under the receiving unit, which may not be the unit
      // that owns the note.
      GoodsReceivingTaskHome grtHome =
          (GoodsReceivingTaskHome) WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
      if (!grtHome.suspend(receiveUnitId, "CPE", unitId, cpeNum, null, exception)) {
        throw new Exception( (String) exception.value);
      }

      // Do audit.
      Object operatorCode = WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE");

      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
          operator, new Object[] {operatorCode, cpeNum
          });

      // With no payload holder the call just reports success. Otherwise the refreshed note is
      // loaded into payload through the waiter rather than this instance.
      return payload == null ? true :
          ( (VendeeComplimentaryNoteHome) WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class)).
          get(argument, payload, exception);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exception);
      TxUnit.setRollback();
      return false;
    }
  }
}
