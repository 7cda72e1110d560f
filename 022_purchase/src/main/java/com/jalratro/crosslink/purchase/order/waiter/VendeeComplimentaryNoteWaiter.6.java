package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {
  /**
   * Reopens a confirmed note for editing. params holds the unit id at index 0 and the CPE number
   * at index 1.
   */
  public boolean redo(Object params, VariantHolder<Object> data,
      VariantHolder<String> msg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
      String cpeNum = (String) ((Object[]) params)[1];

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update that sets SUSPENDED to itself. It only tests that the CPE row
      // exists and is not suspended, and it locks that row for the rest of the transaction. Zero
      // affected rows means the note cannot be redone.
      stat.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      stat.setString("SUSPENDED", "F");
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
            .getCaption("CPE"), cpeNum));

      ResultSet cpe_rs;
      String cpnNum;
      BigDecimal venderId;
      BigDecimal rcvWarehId;
      stat
          .prepare("SELECT A.CPN_NUM, B.CPR_AUTO_GEN, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.CPR_NUM FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      cpe_rs = stat.executeQuery();
      // The result of next() is not checked. The update above already confirmed that the CPE row
      // exists, but a CPE with no matching CPN would leave the cursor without a current row.
      cpe_rs.next();
      cpnNum = cpe_rs.getString("CPN_NUM");
      venderId = cpe_rs.getBigDecimal("VENDER_ID");
      rcvWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
      cpe_rs.close();
      // PURCHASE_DATA_PRIVILEGE_FIELD selects the check. VENDER checks the vender only, and
      // WAREHOUSE checks the receiving warehouse only. VENDER AND WAREHOUSE requires both to pass.
      // Any other value passes if either one does.
      String objType = ((SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class))
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      if (objType.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("VENDER AND WAREHOUSE")) {
        if (!(sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg) && sysUserPaHome
            .validate(null, "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId,
                msg)))
          throw new Exception(msg.value);
      } else if (!(sysUserPaHome.validate(null,
          "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg) || sysUserPaHome
          .validate(null, "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId,
              msg)))
        throw new Exception(msg.value);

      // Moves the CPN from CN back to PG and clears both fiscal unit ids. It only matches a
      // non-cancelled CPN that is still in CN, so a second redo, or a redo after check, updates
      // nothing and fails.
      stat
          .prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS, VDR_FSCL_UNIT_ID = NULL, VDE_FSCL_UNIT_ID = NULL WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      stat.setString("CPN_NUM", cpnNum);
      stat.setString("PROGRESS", "CN");
      stat.setString("CANCELLED", "F");
      stat.setString("NEW_PROGRESS", "PG");
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
            .getCaption("CPE"), cpeNum));

      // When data is null, the method succeeds without reloading. Otherwise the refreshed note is
      // fetched through the home so the caller sees the new state.
      return data == null ? true : ((VendeeComplimentaryNoteHome) WaiterFactory
          .getWaiter(VendeeComplimentaryNoteHome.class)).get(params, data, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean check(Object params, VariantHolder<Object> data,
      VariantHolder<String> msg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
      String cpeNum = (String) ((Object[]) params)[1];

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      Date now = ((SysInformationHome) WaiterFactory
          .getWaiter(SysInformationHome.class)).now();
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      stat
          .prepare("UPDATE CPE SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      stat.setString("SUSPENDED", "F");
      stat.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      stat.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
            .getCaption("CPE"), cpeNum));

      ResultSet cpe_rs;
      String cpnNum;
      boolean vdrInvd;
      BigDecimal vdeeId;
      BigDecimal venderId;
      boolean cprAutoGen;
      String progress;
      RecordSet reg_rs;
      BigDecimal regWarehId = null;
      boolean bxiEnabled;
      stat
          .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VDR_INVD, B.CPR_GEN, B.PROGRESS, B.VENDEE_ID, B.RCV_WAREH_ID, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      cpe_rs = stat.executeQuery();
      cpe_rs.next();
      cpnNum = cpe_rs.getString("CPN_NUM");
      vdrInvd = BoolStr.getBoolean(cpe_rs.getString("VDR_INVD"));
      vdeeId = cpe_rs.getBigDecimal("VENDEE_ID");
      venderId = cpe_rs.getBigDecimal("VENDER_ID");
      cprAutoGen = BoolStr.getBoolean(cpe_rs.getString("CPR_GEN"));
      bxiEnabled = BoolStr.getBoolean(cpe_rs.getString("BXI_ENABLED"));
      progress = cpe_rs.getString("PROGRESS");
      regWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
      // When no receiving warehouse is set, the vendee id is used as the warehouse for the
      // privilege check and for stock registration.
      if (regWarehId == null)
        regWarehId = vdeeId;
      cpe_rs.close();
      // Applies the same privilege rule as in redo. Any value other than the three named ones
      // accepts either the vender or the warehouse.
      String objType = ((SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class))
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      if (objType.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK",
            venderId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK",
            regWarehId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("VENDER AND WAREHOUSE")) {
        if (!(sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_CHECK", venderId, msg) && sysUserPaHome
            .validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK", regWarehId, msg)))
          throw new Exception(msg.value);
      } else if (!(sysUserPaHome.validate(null,
          "VENDEE_COMPLIMENTARY_NOTE_CHECK", venderId, msg) || sysUserPaHome
          .validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK", regWarehId, msg)))
        throw new Exception(msg.value);

      String newCpnProg;
      String effective;
      // An automatically generated CPN still in CN becomes EK and not effective. Any other CPN
      // becomes CK and effective. The progress value used here was read before the update below,
      // so it is the prior state.
      if (progress.equals("CN") && cprAutoGen) {
        newCpnProg = "EK";
        effective = "F";
      } else {
        newCpnProg = "CK";
        effective = "T";
      }
      // The update matches only a non-cancelled CPN in CN or RK. Zero rows means the note is
      // already checked or cancelled, and the whole check is rejected.
      stat
          .prepare("UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stat.setString("CPN_NUM", cpnNum);
      stat.setString("PROGRESS", newCpnProg);
      stat.setString("PROG_1", "CN");
      stat.setString("PROG_2", "RK");
      stat.setString("CANCELLED", "F");
      stat.setString("EFFECTIVE", effective);
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
            .getCaption("CPE"), cpeNum));

      reg_rs = new RecordSet();
      // Box-assortment notes register per-box rows from CPN_BXI, with BOX reported as QTY. Plain
      // notes register per-product rows from CPN_DTL. The stock and supply homes used must match
      // the kind of rows loaded.
      if (bxiEnabled) {
        stat
            .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
        stat.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(stat.executeQuery(), reg_rs);
        if (!((AssortedStockHome) WaiterFactory
            .getWaiter(AssortedStockHome.class)).registerPending(regWarehId,
            "EP", "CPE", unitId, cpeNum, reg_rs, false, msg))
          throw new Exception(msg.value);
        if (!((SupplyBxiHome) WaiterFactory.getWaiter(SupplyBxiHome.class))
            .register(unitId, "CPE", cpeNum, reg_rs, msg))
          throw new Exception(msg.value);
      } else {
        stat
            .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM ");
        stat.setString("CPN_NUM", cpnNum);
        RecordSetHelper.loadFromResultSet(stat.executeQuery(), reg_rs);
        if (!((StockHome) WaiterFactory.getWaiter(StockHome.class))
            .registerPending(regWarehId, "EP", "CPE", unitId, cpeNum, reg_rs,
                false, msg))
          throw new Exception(msg.value);
        if (!((SupplyHome) WaiterFactory.getWaiter(SupplyHome.class)).register(
            unitId, "CPE", cpeNum, reg_rs, msg))
          throw new Exception(msg.value);
      }
      if (cprAutoGen) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          // Grants a passkey and switches OWNER_ID to the vender so the vender-side note can be
          // updated on the vender's behalf. The finally block below undoes both.
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              venderId);
          if (!((VenderComplimentaryNoteHome) WaiterFactory
              .getWaiter(VenderComplimentaryNoteHome.class))
              .vendeeChecked(cpnNum, msg))
            throw new IllogicException(msg.value);
        } finally {
          // Revokes only a passkey this method granted. A passkey the caller already held before
          // entry is left in place.
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              unitId);
        }
      }
      // The receiving task is registered only when the vender does not invoice.
      if (!vdrInvd)
        registerReceivingTask(params, null);

      ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
          .broadcast("VENDEE_COMPLIMENTARY_NOTE_CHECKED", unitId, venderId,
              new Object[] { cpeNum }, "UNIT_ID=" + unitId + ";CPE_NUM="
                  + cpeNum);

      // Audits using the OWNER_CODE of the current session context. By this point OWNER_ID has
      // already been restored.
      Object[] auditParams = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          cpeNum };
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
          "VENDEE_COMPLIMENTARY_NOTE_CHECK", auditParams);

      return data == null ? true : ((VendeeComplimentaryNoteHome) WaiterFactory
          .getWaiter(VendeeComplimentaryNoteHome.class)).get(params, data, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check. It clears the checker stamp, rolls back the CPN progress, deregisters pending
   * stock and supply, and notifies the vender side.
   */
  public boolean uncheck(Object params, VariantHolder<Object> data,
      VariantHolder<String> msg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
      String cpeNum = (String) ((Object[]) params)[1];

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      stat
          .prepare("UPDATE CPE SET CHKR_ID = NULL, CHK_TIME = NULL "
              + " WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      stat.setString("SUSPENDED", "F");
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("CPE"), cpeNum));

      ResultSet cpe_rs;
      String cpnNum;
      boolean vdrInvd;
      BigDecimal vdeeId;
      BigDecimal venderId;
      boolean cprAutoGen;
      String progress;
      BigDecimal regWarehId;
      boolean bxiEnabled;
      stat
          .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VDR_INVD, B.CPR_GEN, B.PROGRESS, B.VENDEE_ID, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.setString("CPE_NUM", cpeNum);
      cpe_rs = stat.executeQuery();
      cpe_rs.next();
      cpnNum = cpe_rs.getString("CPN_NUM");
      vdrInvd = BoolStr.getBoolean(cpe_rs.getString("VDR_INVD"));
      vdeeId = cpe_rs.getBigDecimal("VENDEE_ID");
      venderId = cpe_rs.getBigDecimal("VENDER_ID");
      cprAutoGen = BoolStr.getBoolean(cpe_rs.getString("CPR_GEN"));
      bxiEnabled = BoolStr.getBoolean(cpe_rs.getString("BXI_ENABLED"));
      progress = cpe_rs.getString("PROGRESS");
      regWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
      cpe_rs.close();
      String objType = ((SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class))
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      if (objType.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId, msg))
          throw new Exception(msg.value);
      } else if (objType.equals("VENDER AND WAREHOUSE")) {
        if (!(sysUserPaHome.validate(null,
            "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg) && sysUserPaHome
            .validate(null, "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId,
                msg)))
          throw new Exception(msg.value);
      } else if (!(sysUserPaHome.validate(null,
          "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg) || sysUserPaHome
          .validate(null, "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId, msg)))
        throw new Exception(msg.value);

      String newCpnProg;
      if (cprAutoGen && progress.equals("CK"))
        newCpnProg = "RK";
      else
        newCpnProg = "CN";
      // The update matches only a non-cancelled CPN in EK or CK, which are the states check can
      // produce. A CPN in any other state makes uncheck fail.
      stat
          .prepare("UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stat.setString("CPN_NUM", cpnNum);
      stat.setString("PROGRESS", newCpnProg);
      stat.setString("EFFECTIVE", "F");
      stat.setString("PROG_1", "EK");
      stat.setString("PROG_2", "CK");
      stat.setString("CANCELLED", "F");
      if (0 == stat.executeUpdate())
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("CPE"), cpeNum));

      if (bxiEnabled) {
        // Uses the same warehouse fallback as check, so the pending stock is deregistered from the
        // same place it was registered.
        if (!((AssortedStockHome) WaiterFactory
            .getWaiter(AssortedStockHome.class)).deregisterPending(
            regWarehId == null ? vdeeId : regWarehId, "EP", "CPE", unitId,
            cpeNum, msg))
          throw new Exception(msg.value);
        if (!((SupplyBxiHome) WaiterFactory.getWaiter(SupplyBxiHome.class))
            .deregister(unitId, "CPE", cpeNum, msg))
          throw new Exception(msg.value);
      } else {
        if (!((StockHome) WaiterFactory.getWaiter(StockHome.class))
            .deregisterPending(regWarehId == null ? vdeeId : regWarehId, "EP",
                "CPE", unitId, cpeNum, msg))
          throw new Exception(msg.value);
        if (!((SupplyHome) WaiterFactory.getWaiter(SupplyHome.class))
            .deregister(unitId, "CPE", cpeNum, msg))
          throw new Exception(msg.value);
      }
      if (cprAutoGen) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              venderId);
          if (!((VenderComplimentaryNoteHome) WaiterFactory
              .getWaiter(VenderComplimentaryNoteHome.class))
              .vendeeUnchecked(cpnNum, msg))
            throw new Exception(msg.value);
        } finally {
          // Revokes the passkey only if it was not already held before this block.
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          // Puts OWNER_ID back to the caller's unit after the vender-side call, even when that
          // call fails.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              unitId);
        }
      }
      // Removes the receiving task only under the same condition check used to register it.
      if (!vdrInvd)
        deregisterReceivingTask(params);

      Object[] auditParams = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          cpeNum };
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
          "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", auditParams);

      return data == null ? true : ((VendeeComplimentaryNoteHome) WaiterFactory
          .getWaiter(VendeeComplimentaryNoteHome.class)).get(params, data, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }

}
