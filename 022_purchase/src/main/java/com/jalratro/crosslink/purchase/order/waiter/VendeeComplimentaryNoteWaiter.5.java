package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {

  public boolean remove(Object key, VariantHolder<String> hint) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cpeNum = (String) ((Object[]) key)[1];

      SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The no-op update takes a row lock on the note and only matches it while it is not
      // suspended, so a concurrent remove or confirm on the same note waits here and a suspended
      // note is refused.
      ns.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED" + " WHERE UNIT_ID = :UNIT_ID"
          + " AND CPE_NUM = :CPE_NUM" + " AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("CPE_NUM", cpeNum);
      ns.setString("SUSPENDED", "F");
      // Exactly one row must match the unit and number; zero means the note is missing or
      // suspended.
      if (ns.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
      }

      ns.prepare("SELECT A.CPN_NUM, B.CPR_AUTO_GEN, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.CPR_NUM"
          + " FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
          + "LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM))"
          + "WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CPE_NUM = :CPE_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("CPE_NUM", cpeNum);
      java.sql.ResultSet rs = ns.executeQuery();

      // The result of next() is not checked, so this relies on the lock update above having proved
      // the CPE row exists; the inner join also needs its CPN row.
      rs.next();
      String cpnNum = rs.getString("CPN_NUM");
      boolean cprAutoGen = BoolStr.getBoolean(rs.getString("CPR_AUTO_GEN"));
      boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
      java.math.BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      java.math.BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // CPR_NUM comes from a left outer join, so it is null when no CPR row exists for the CPN.
      String cprNum = rs.getString("CPR_NUM");
      rs.close();

      SysParameterHome sp = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sp.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      // The parameter picks which id the delete privilege is checked against. Any value other than
      // the three named ones needs only one of vender or warehouse to pass, while "VENDER AND
      // WAREHOUSE" needs both.
      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
            venderId, hint)) {
          throw new Exception((String) hint.value);
        }
      }
      else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
            rcvWarehId, hint)) {
          throw new Exception((String) hint.value);
        }
      }
      else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (
            !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                venderId, hint)) || !(userPaHome.validate(null,
                "VENDEE_COMPLIMENTARY_NOTE_DELETE", rcvWarehId, hint))) {
          throw new Exception((String) hint.value);
        }
      }
      else {
        // With &&, the warehouse check runs only when the vender check fails, so hint holds the
        // warehouse message when this throws.
        if (!(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
            venderId, hint)) &&

            !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                rcvWarehId, hint))) {
          throw new Exception((String) hint.value);
        }
      }

      // Clearing CPE_GEN only succeeds for a CPN in progress PG or CN that is not cancelled; any
      // other state stops the delete before the CPE row is removed.
      ns.prepare("UPDATE CPN SET CPE_GEN = :CPE_GEN"
          + " WHERE CPN_NUM = :CPN_NUM AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2)"
          + " AND CANCELLED = :CANCELLED");
      ns.setString("CPN_NUM", cpnNum);
      ns.setString("PROG1", "PG");
      ns.setString("PROG2", "CN");
      ns.setString("CANCELLED", "F");
      ns.setString("CPE_GEN", "F");
      if (ns.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CPE";
      // key is passed unchanged, so it must be the same {UNIT_ID, CPE_NUM} array read above.
      rh.removeByKey(key);

      // A generated CPR is removed only when it was created automatically; a manual one stays.
      if (cprAutoGen && cprGen) {
        // The passkey and OWNER_ID are switched to act as the vender while removing its CPR. The
        // finally block restores both, revoking the passkey only if this call granted it, so a
        // caller's own passkey stays.
        boolean hadPasskey = userPaHome.hasPasskey();
        try {
          userPaHome.grantPasskey();

          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);

          Object[] cprKey = new Object[] {
              venderId,
              cprNum
          };

          VenderComplimentaryNoteHome cpnHome = (VenderComplimentaryNoteHome) WaiterFactory
              .getWaiter(VenderComplimentaryNoteHome.class);
          if (!cpnHome.remove(cprKey, hint)) {
            throw new Exception((String) hint.value);
          }
        }
        finally {
          if (!hadPasskey) {
            userPaHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
      }

      // The CPN and its detail and box lines are deleted only when no CPR was generated; detail
      // and box rows go first, before their header.
      if (!cprGen) {
        ns.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
        ns.setString("CPN_NUM", cpnNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM");
        ns.setString("CPN_NUM", cpnNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM CPN WHERE CPN_NUM = :CPN_NUM");
        ns.setString("CPN_NUM", cpnNum);
        ns.executeUpdate();
      }

      Object[] sup = new Object[] {
          WaiterFactory.getSession().getContext().
          getTopic("OWNER_CODE"), cpeNum};
      SysAuditHome sah = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE", sup);

      return true;

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, hint);
      // Every failure marks the whole transaction for rollback, including the CPE delete and any
      // CPR removal already done.
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean confirm(Object key, VariantHolder<Object> hint, VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cpeNum = (String) ((Object[]) key)[1];

      SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Same lock-and-not-suspended check as in remove, but any nonzero count is accepted here.
      ns.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED" + " WHERE UNIT_ID = :UNIT_ID"
          + " AND CPE_NUM = :CPE_NUM" + " AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("CPE_NUM", cpeNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
      }

      ns.prepare("SELECT A.CPN_NUM, B.BXI_ENABLED, B.CPR_AUTO_GEN"
          + ", B.CPR_GEN, B.VENDEE_ID,B.VENDER_ID, B.RCV_WAREH_ID, B.DELIV_WAREH_ID"
          + " FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
          + "WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CPE_NUM = :CPE_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("CPE_NUM", cpeNum);
      java.sql.ResultSet rs = ns.executeQuery();

      // The result of next() is not checked; the update above has already found the CPE row.
      rs.next();
      String cpnNum = rs.getString("CPN_NUM");
      boolean cprAutoGen = BoolStr.getBoolean(rs.getString("CPR_AUTO_GEN"));
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
      java.math.BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      java.math.BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      java.math.BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      java.math.BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      rs.close();

      SysParameterHome sp = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sp.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
            venderId, message)) {
          throw new Exception((String) message.value);
        }
      }
      else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
            rcvWarehId, message)) {
          throw new Exception((String) message.value);
        }
      }
      else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (
            !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                venderId, message)) || !(userPaHome.validate(null,
                "VENDEE_COMPLIMENTARY_NOTE_CONFIRM", rcvWarehId, message))) {
          throw new Exception((String) message.value);
        }
      }
      else {
        if (
            !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                venderId, message)) &&
            !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                rcvWarehId, message))) {
          throw new Exception((String) message.value);
        }
      }

      // Both settings are patterned code tables looked up by the document code "CPE"; they are
      // read as booleans.
      PatternedCodeTable pct = new PatternedCodeTable(sp.getValue(
          "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      boolean clearZeroDetailLineWhenConfirmed = BoolStr
          .getBoolean(pct.get(new String[] {"CPE"}, null));

      pct = new PatternedCodeTable(sp.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(pct.
          get(new String[] {"CPE"}, null));
      //清除0数量明细
      if (clearZeroDetailLineWhenConfirmed) {
        // Zero-quantity lines are cleared before the empty check, so a note whose lines are all
        // zero counts as empty when both settings are on.
        ns.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM AND QTY = 0");
        ns.setString("CPN_NUM", cpnNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND BOX = 0");
        ns.setString("CPN_NUM", cpnNum);
        ns.executeUpdate();
      }

      //检查明细是否为空
      if (emptyDetailCheckWhenConfirmed) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
        ns.setString("CPN_NUM", cpnNum);
        java.sql.ResultSet rs_temp = ns.executeQuery();
        if (!rs_temp.next() || rs_temp.getInt("CNT") == 0) {
          message.value = MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                               DataModel.getDefault().getCaption("CPE"), cpeNum);
          throw new Exception( (String) message.value);
        }
        rs_temp.close();
      }

      // Moving PROGRESS from PG to CN only matches a non-cancelled note still in PG, so confirming
      // twice fails here.
      ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ns.setString("CPN_NUM", cpnNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      if (ns.executeUpdate()==0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));



    // The vender fiscal unit comes from the delivery warehouse when one is set, otherwise from the
    // vender record for this vender and vendee. The vendee fiscal unit comes from the receiving
    // warehouse, otherwise from the vendee company. A null FSCL_UNIT_ID field leaves the id null.
    java.math.BigDecimal vdrFsclUnitId = null;
    java.math.BigDecimal vdeFsclUnitId = null;
    // vh is reused for every lookup; each get is expected to refill it before record 0 is read.
    VariantHolder vh = new VariantHolder();
    vh.value = new RecordSet();

    WarehouseHome warehouseHome = (WarehouseHome) WaiterFactory.getWaiter(WarehouseHome.class);
    if (delivWarehId != null) {
        if (!warehouseHome.get(delivWarehId, vh, message)) {
            throw new Exception((String) message.value);
        } else {
            if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
            	vdrFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                getNumber();
             }
        }
        
    } else {
    	
    	VenderHome venderHome = (VenderHome) WaiterFactory.getWaiter(VenderHome.class);
        if (!venderHome.get(new java.lang.Object[] {venderId, vendeeId}, vh, message)) {
            throw new Exception((String) message.value);
        } else {
        	if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()){
        		vdrFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                getNumber();
        	}
        }
    }

    if (rcvWarehId != null) {
        if (!warehouseHome.get(rcvWarehId, vh, message)) {
            throw new Exception((String) message.value);
        } else {
            if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
            	vdeFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                getNumber();
            }
        }
    } else {
    	CompanyHome companyHome = (CompanyHome) WaiterFactory.getWaiter(CompanyHome.class);
        if (!companyHome.get(vendeeId, vh, message)) {
            throw new Exception((String) message.value);
        } else {
        	if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()){
        		vdeFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                getNumber();
        	}
        }
    }
    
   ns.prepare("UPDATE CPN SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID WHERE CPN_NUM = :CPN_NUM ");
   ns.setString("CPN_NUM", cpnNum);
   ns.setBigDecimal("VDR_FSCL_UNIT_ID",vdrFsclUnitId);
   ns.setBigDecimal("VDE_FSCL_UNIT_ID",vdeFsclUnitId);
   if(ns.executeUpdate()==0){
       throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
               DataModel.getDefault().getCaption("CPE"), cpeNum));
   }
   

      //箱明细与量明细校验
      if (bxiEnabled) {
        // Runs after the fiscal units are written and only when box lines are enabled; it checks
        // BOX in CPN_BXI against QTY in CPN_DTL for this CPN.
        DocumentChecker.checkBxiAgainstDetail(
            TxUnit.getConnection(), "CPN_BXI", "CPN_DTL",
            new String[] {"CPN_NUM"}, new Object[] {cpnNum},
            new String[] {"BOX"}, new String[] {"QTY"});
      }

      //自动回货
      if (!cprGen && cprAutoGen) {
        boolean hadPasskey = userPaHome.hasPasskey();
        try {
          userPaHome.grantPasskey();

          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);

          VenderComplimentaryNoteHome cpnHome = (VenderComplimentaryNoteHome) WaiterFactory.
              getWaiter(VenderComplimentaryNoteHome.class);
          if (!cpnHome.confirmCandidate(cpnNum, new VariantHolder(), message)) {
            throw new Exception((String) message.value);
          }
        }
        finally {
          if (!hadPasskey) {
            userPaHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
      }

      SysMessageHome smh = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
      smh.broadcast("VENDEE_COMPLIMENTARY_NOTE_CONFIRMED",
                    unitId,
                    venderId,
                    new Object[] {cpeNum},
                    "UNIT_ID=" + unitId
                    + ";CPE_NUM=" + cpeNum);
      // A null hint means the caller does not want the note reloaded, so success is returned as
      // is; otherwise the confirmed note is fetched into hint.
      if (hint == null) {
        return true;
      }
      else {
        VendeeComplimentaryNoteHome cph = (VendeeComplimentaryNoteHome) WaiterFactory.
            getWaiter(VendeeComplimentaryNoteHome.class);
        return cph.get(key, hint, message);
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

}
