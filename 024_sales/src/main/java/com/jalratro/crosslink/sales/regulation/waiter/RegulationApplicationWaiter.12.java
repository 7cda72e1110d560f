package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Waiter for regulation applications (RGA); undoes the check of one application and of the GBA and
 * automatically checked RIA/ROA records linked to it.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
  private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(new StringBuilder(String.valueOf(RegulationApplicationWaiter.class
      .getPackage().getName())).append(".Res").toString());

  /**
   * inParams is an Object[] of {unit id as BigDecimal, RGA number as String}. Returns false with
   * message filled and the transaction marked for rollback on any failure.
   */
  public boolean uncheck(Object inParams, VariantHolder<Object> outParams,
      VariantHolder<String> message) throws RemoteException {
    try {
      Object[] paramArray = (Object[]) inParams;
      BigDecimal unitId = (BigDecimal) paramArray[0];
      String gbaNum = (String) paramArray[1];
      String srcUnitGbaNum;
      String srcUnitProgress;
      boolean srcUnitInvoiced;
      BigDecimal srcUnitId;
      BigDecimal destUnitId;
      boolean destUnitInvoiced;
      BigDecimal destUnitInvoicedId;
      String sellInvNum;
      boolean sellInvChecked;
      BigDecimal srcUnitInvoiceId;
      boolean srcUnitInvoicedChecked;
      String buyInvNum;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT A.GBA_NUM, B.PROGRESS, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, B.SRC_UNIT_ID, B.DEST_UNIT_ID, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM, C.CHECKED AS RIA_CHECKED, D.UNIT_ID AS ROA_UNIT_ID, D.ROA_NUM, D.CHECKED AS ROA_CHECKED FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) LEFT OUTER JOIN ROA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RGA_NUM", gbaNum);
      ResultSet rs = stmt.executeQuery();
      // The result of next() is not tested, so an unknown unit/RGA pair fails on the first
      // getString and ends in the rollback path.
      rs.next();
      {
        srcUnitGbaNum = rs.getString("GBA_NUM");
        srcUnitProgress = rs.getString("PROGRESS");
        srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
        destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
        srcUnitInvoiced = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
        destUnitInvoiced = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
        destUnitInvoicedId = rs.getBigDecimal("RIA_UNIT_ID");
        sellInvNum = rs.getString("RIA_NUM");
        // sellInvChecked takes the ROA flag and srcUnitInvoicedChecked the RIA flag; line 110 ORs
        // them, so the swap does not change the progress chosen.
        sellInvChecked = BoolStr.getBoolean(rs.getString("ROA_CHECKED"));
        srcUnitInvoiceId = rs.getBigDecimal("ROA_UNIT_ID");
        buyInvNum = rs.getString("ROA_NUM");
        srcUnitInvoicedChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));
      }
      rs.close();
      // A GBA at progress CK is abolished before the RGA is unchecked; a refusal aborts the whole
      // call.
      if (srcUnitProgress.equals("CK")) {
        if (!abolishApplication(srcUnitGbaNum, message)) {
          throw new Exception(message.value);
        }
      }
      stmt
          .prepare("UPDATE RGA SET CHECKED = :CHECKED, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RGA_NUM", gbaNum);
      stmt.setString("CHECKED", "F");
      stmt.setString("SUSPENDED", "F");
      // Zero rows means the RGA is already unchecked, suspended or not found; the caller gets
      // MSG_DOC_CAN_NOT_BE_UNCHECKED.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("RGA"), gbaNum));
      }
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      {
        // The privilege check runs after the updates; a refusal still rolls them back through the
        // catch block.
        String privilegeField = ((SysParameterHome) WaiterFactory
            .getWaiter(SysParameterHome.class)).getValue("REGULATION_DATA_PRIVILEGE_FIELD");
        if (privilegeField.equals("DELIVER")) {
          if (!sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message)) {
            throw new Exception(message.value);
          }
        } else if (privilegeField.equals("RECEIVER")) {
          if (!sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message)) {
            throw new Exception(message.value);
          }
        } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
          if (!(sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message) && sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message))) {
            throw new Exception(message.value);
          }
        } else {
          // Any other parameter value, including an unrecognised one, needs the privilege on
          // either the delivering or the receiving unit.
          if (!(sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message) || sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message))) {
            throw new Exception(message.value);
          }
        }
      }
      stmt
          .prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      // Progress goes back to CI when either linked RIA or ROA is checked, otherwise to CN. The
      // WHERE clause only allows the move from CI or CK on a GBA that is not cancelled.
      stmt.setString("PROGRESS", sellInvChecked || srcUnitInvoicedChecked ? "CI" : "CN");
      stmt.setString("GBA_NUM", srcUnitGbaNum);
      stmt.setString("PROG_1", "CI");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("RGA"), gbaNum));
      }
      if (destUnitInvoiced) {
        stmt
            .prepare("SELECT A.RIA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
        stmt.setString("GBA_NUM", srcUnitGbaNum);
        rs = stmt.executeQuery();
        if (rs.next()) {
          boolean buyInvAutoChk = BoolStr.getBoolean(rs.getString("RIA_AUTO_CHK"));
          boolean buyInvCk = BoolStr.getBoolean(rs.getString("CHECKED"));
          rs.close();
          // Only an RIA that was checked automatically is unchecked here; a manually checked one
          // is left as it is.
          if (buyInvAutoChk && buyInvCk) {
            // The passkey lets the nested uncheck pass privilege checks for another unit. It is
            // revoked afterwards only if this call granted it, so a passkey the caller already
            // held survives.
            boolean hasPa = sysUserPa.hasPasskey();
            try {
              sysUserPa.grantPasskey();
              // OWNER_ID is switched to the RIA's unit for the nested call and set back to unitId
              // in finally, even when the nested call throws.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", destUnitInvoicedId);
              // Passing null as outParams makes the nested uncheck skip reloading its document.
              if (!((RegulationIncomeApplicationHome) WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class)).uncheck(new Object[] { destUnitInvoicedId, sellInvNum }, null, message)) {
                throw new Exception(message.value);
              }
            } finally {
              if (!hasPa) {
                sysUserPa.revokePasskey();
              }
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            }
          }
        } else {
          rs.close();
        }
      }
      if (srcUnitInvoiced) {
        stmt
            .prepare("SELECT A.ROA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
        stmt.setString("GBA_NUM", srcUnitGbaNum);
        rs = stmt.executeQuery();
        if (rs.next()) {
          boolean sellInvAutoChk = BoolStr.getBoolean(rs.getString("ROA_AUTO_CHK"));
          boolean sellInvCk = BoolStr.getBoolean(rs.getString("CHECKED"));
          rs.close();
          // Mirrors the RIA branch for the ROA on the source unit's side.
          if (sellInvAutoChk && sellInvCk) {
            boolean hasPa = sysUserPa.hasPasskey();
            try {
              sysUserPa.grantPasskey();
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitInvoiceId);
              if (!((RegulationOutgoApplicationHome) WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class)).uncheck(new Object[] { srcUnitInvoiceId, buyInvNum }, null, message)) {
                throw new Exception(message.value);
              }
            } finally {
              if (!hasPa) {
                sysUserPa.revokePasskey();
              }
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            }
          }
        } else {
          rs.close();
        }
      }
      stmt.close();
      // Wedge hooks run after every database change, so any failure they raise rolls the whole
      // uncheck back.
      WedgeManager
          .run("com.jalratro.crosslink.sales.regulation.waiter.RegulationApplicationWaiter.uncheck", inParams);
      {
        SysAuditHome sysAudit = (SysAuditHome) WaiterFactory
            .getWaiter(SysAuditHome.class);
        Object ownerCode = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
        String gbaNums = gbaNum;
        Object[] auditParam = { ownerCode, gbaNums };
        sysAudit.audit(null, "REGULATION_APPLICATION_UNCHECK", auditParam);
      }
      // With outParams present, the refreshed application is loaded into it and that load's result
      // is returned.
      return outParams == null ? true : ((RegulationApplicationHome) WaiterFactory
          .getWaiter(RegulationApplicationHome.class)).get(inParams, outParams,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }
}
