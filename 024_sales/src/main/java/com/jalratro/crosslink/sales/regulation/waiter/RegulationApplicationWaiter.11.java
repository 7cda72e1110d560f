package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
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
import java.util.ResourceBundle;

/**
 * Server-side waiter for regulation applications (RGA). Every public method reports failure by
 * returning false with errMsg filled and the transaction marked for rollback, never by throwing.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(RegulationApplicationWaiter.class.getPackage().getName()
          + '.' + "Res");

  /**
   * @param arg0 GBA_NUM
   */
  public boolean sourceUnitUnchecked(Object arg0, VariantHolder<String> errMsg) {
    try {
      String gbaNum = (String) arg0;

      // 打开数据库语句
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 读取供货单中是否绑定购货订单收货单标志
      stmt
          .prepare(
              "SELECT B.RIQ_BND, B.BXI_ENABLED, B.DEST_UNIT_INVD, B.PROGRESS, D.UNIT_ID, D.RGA_NUM, D.CHECKED, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM, C.CHECKED AS RIA_CHECKED FROM ((GBA B INNER JOIN RGA D ON (B.GBA_NUM = D.GBA_NUM)) LEFT OUTER JOIN RIA C ON (B.GBA_NUM = C.GBA_NUM)) WHERE B.GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);
      ResultSet rs = stmt.executeQuery();

      // 获取第一条记录
      rs.next();
      // The query inner-joins RGA, so a GBA without an RGA row yields no record and these reads
      // fail; the catch then rolls back. The RIA columns come from a left join and may be null.
      boolean riqBnd = BoolStr.getBoolean(rs.getString("RIQ_BND"));
      boolean bxiBnd = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      boolean destUnitInvd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
      String progress = rs.getString("PROGRESS");
      BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
      String rgaNum = rs.getString("RGA_NUM");
      boolean rgaChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
      BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");
      String riaNum = rs.getString("RIA_NUM");
      boolean riaChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));

      rs.close();

      // An application at progress "CK" is abolished first, and a failure here throws so the catch
      // block marks the whole transaction for rollback.
      if (progress.equals("CK")) {
        if (!this.abolishApplication(gbaNum, errMsg)) {
          // 处理失败，全部事务回滚
          throw new Exception((String) errMsg.value);
        }
      }

      // 更新供货单进度
      stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);
      // Progress becomes "CN" only when neither the RIA row nor the RGA row is checked; a missing
      // RIA row reads as unchecked. This runs after any abolish, so it overwrites whatever
      // progress that step left.
      stmt.setString("PROGRESS", !riaChecked && !rgaChecked ? "CN" : "CI");
      stmt.executeUpdate();

      // 购货订单收货单绑定标志为"Y"
      if (riqBnd) {
        // 读取供货单—购货订单收货单数量分配
        stmt
            .prepare("SELECT UNIT_ID, RIQ_NUM, PROD_ID, FRZ_QTY FROM RIQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND FRZ_QTY IS NOT NULL AND FRZ_QTY > 0");
        stmt.setString("DOC_NUM", rgaNum);
        stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
        stmt.setString("DOC_TYPE", "RGA");
        ResultSet dtlAllocRs = stmt.executeQuery();

        // 冻结数量解冻
        NamedStatement updStmt = new NamedStatement(TxUnit.getConnection());
        updStmt
            .prepare("UPDATE RIQ_DTL SET FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");

        // Each allocated frozen quantity is subtracted from RIQ_DTL; a null frozen quantity counts
        // as 0, so 0 - 5 leaves -5 rather than null.
        while (dtlAllocRs.next()) {
          updStmt.setBigDecimal("UNIT_ID", dtlAllocRs.getBigDecimal("UNIT_ID"));
          updStmt.setString("RIQ_NUM", dtlAllocRs.getString("RIQ_NUM"));
          updStmt.setBigDecimal("PROD_ID", dtlAllocRs.getBigDecimal("PROD_ID"));
          updStmt.setBigDecimal("FRZ_QTY", dtlAllocRs.getBigDecimal("FRZ_QTY"));
          updStmt.executeUpdate();
        }

        dtlAllocRs.close();

        // 删除供货单—购货订单收货单数量分配
        updStmt
            .prepare("DELETE FROM RIQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        updStmt.setString("DOC_NUM", rgaNum);
        updStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
        updStmt.setString("DOC_TYPE", "RGA");
        // Allocations are deleted only after the release loop has read them all, so the same rows
        // are never released twice.
        updStmt.executeUpdate();

        // Box allocations are released only when both RIQ_BND and BXI_ENABLED are set; the same
        // read, release, delete order applies.
        if (bxiBnd) {
          // 读取供货单—购货订单收货单箱数分配
          stmt
              .prepare("SELECT UNIT_ID, RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM RIQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND FRZ_BOX IS NOT NULL AND FRZ_BOX > 0");
          stmt.setString("DOC_NUM", rgaNum);
          stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
          stmt.setString("DOC_TYPE", "RGA");
          ResultSet bxiAllocRs = stmt.executeQuery();

          // 冻结箱数解冻
          updStmt
              .prepare("UPDATE RIQ_BXI SET FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

          while (bxiAllocRs.next()) {
            updStmt.setBigDecimal("UNIT_ID", bxiAllocRs.getBigDecimal("UNIT_ID"));
            updStmt.setString("RIQ_NUM", bxiAllocRs.getString("RIQ_NUM"));
            updStmt.setBigDecimal("PROD_CLS_ID", bxiAllocRs.getBigDecimal("PROD_CLS_ID"));
            updStmt.setBigDecimal("COLOR_ID", bxiAllocRs.getBigDecimal("COLOR_ID"));
            updStmt.setString("EDITION", bxiAllocRs.getString("EDITION"));
            updStmt.setString("EGN_STR", bxiAllocRs.getString("EGN_STR"));
            updStmt.setBigDecimal("FRZ_BOX", bxiAllocRs.getBigDecimal("FRZ_BOX"));
            updStmt.executeUpdate();
          }

          bxiAllocRs.close();

          // 删除供货单—购货订单收货单箱数分配
          updStmt
              .prepare("DELETE FROM RIQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          updStmt.setString("DOC_NUM", rgaNum);
          updStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
          updStmt.setString("DOC_TYPE", "RGA");
          updStmt.executeUpdate();
        }

        updStmt.close();
      }

      // 用户权限
      SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // DEST_UNIT_INVD 标志为真
      if (destUnitInvd) {
        {
          // 读取自动审核标志及收货单审核标志
          stmt
              .prepare("SELECT A.RIA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
          stmt.setString("GBA_NUM", gbaNum);
          ResultSet gbaRiaRs = stmt.executeQuery();

          // With no GBA row the result set is closed and the RIA step is skipped.
          if (gbaRiaRs.next()) {
            boolean riaAutoChk = BoolStr.getBoolean(gbaRiaRs
                .getString("RIA_AUTO_CHK"));
            boolean gbaRiaChecked = BoolStr.getBoolean(gbaRiaRs
                .getString("CHECKED"));

            gbaRiaRs.close();

            // The receiving application is unchecked only when it was auto-checked and is still
            // checked, so a manually checked RIA is left alone.
            if (riaAutoChk && gbaRiaChecked) {
              // The passkey state is remembered so the finally block revokes only a passkey this
              // method granted, leaving a caller's passkey in place.
              boolean passKeyed = userPa.hasPasskey();

              try {
                userPa.grantPasskey();

                // OWNER_ID is switched to the RIA unit for the nested uncheck and restored to the
                // RGA unit in finally, even if the uncheck throws.
                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID", riaUnitId);

                RegulationIncomeApplicationHome riaWaiter = (RegulationIncomeApplicationHome) WaiterFactory
                    .getWaiter(RegulationIncomeApplicationHome.class);

                if (!riaWaiter.uncheck(new Object[] { riaUnitId, riaNum },
                    null, errMsg)) {
                  // 购货订单收货单未审核失败，全部事务回滚
                  throw new Exception((String) errMsg.value);
                }
              } finally {
                if (!passKeyed) {
                  userPa.revokePasskey();
                }

                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID", rgaUnitId);
              }
            }
          } else {
            gbaRiaRs.close();
          }
        }
      }

      // 读取供货方自动审核购货订单收货单标志
      stmt
          .prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);

      ResultSet gbaRgaRs = stmt.executeQuery();

      // 获取第一条记录
      gbaRgaRs.next();

      // 读取购货订单收货单"已审核"标志
      boolean gbaRgaChecked = BoolStr.getBoolean(gbaRgaRs.getString("CHECKED"));
      boolean gbaRgaAutoChk = BoolStr.getBoolean(gbaRgaRs
          .getString("RGA_AUTO_CHK"));

      gbaRgaRs.close();

      // Same pattern for the RGA itself: only an auto-checked application that is still checked is
      // unchecked, under a temporary passkey.
      if (gbaRgaAutoChk && gbaRgaChecked) {
        boolean passKeyed = userPa.hasPasskey();

        try {
          userPa.grantPasskey();

          RegulationApplicationHome rgaWaiter = (RegulationApplicationHome) WaiterFactory
              .getWaiter(RegulationApplicationHome.class);

          if (!rgaWaiter.uncheck(new Object[] { rgaUnitId, rgaNum }, null,
              errMsg)) {
            // 购货订单收货单未审核失败，全部事务回滚
            throw new Exception((String) errMsg.value);
          }
        } finally {
          if (!passKeyed) {
            userPa.revokePasskey();
          }
        }
      }

      // 关闭数据库语句
      stmt.close();

      // The statement is closed only on success; on an exception the method returns without
      // closing it.
      return true;
    } catch (Exception e) {
      // 异常格式化
      ExceptionFormat.format(e, errMsg);

      // 全部事务回滚
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * @param arg0 [UNIT_ID, RGA_NUM]
   */
  public boolean suspend(Object arg0, VariantHolder<Object> arg1,
      VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) arg0)[0];
      String rgaNum = (String) ((Object[]) arg0)[1];

      // 打开数据库语句
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新供货单挂起标志
      stmt
          .prepare("UPDATE RGA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RGA.GBA_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROGRESS)");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RGA_NUM", rgaNum);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("NEW_SUSPENDED", "T");
      stmt.setString("CANCELLED", "F");
      stmt.setString("PROGRESS", "CL");

      // The update matches only an unsuspended RGA whose GBA is not cancelled and not at progress
      // "CL"; zero updated rows means it cannot be suspended, including when it is already
      // suspended.
      if (stmt.executeUpdate() == 0) {
        // 单据不能挂起
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
            .getDefault().getCaption("RGA"), rgaNum));
      }

      // 查询供货单相关交易单位
      stmt
          .prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM RGA A INNER JOIN GBA B ON(A.GBA_NUM = B.GBA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RGA_NUM", rgaNum);

      ResultSet rs = stmt.executeQuery();

      // 获取第一条记录
      rs.next();

      BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
      BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

      // 权限核验
      SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // 系统参数
      SysParameterHome sysParamWaiter = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);

      // 数据权限字段
      String privilegeField = sysParamWaiter
          .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

      // The privilege check depends on REGULATION_DATA_PRIVILEGE_FIELD: "DELIVER" checks the
      // source unit, "RECEIVER" the destination unit, "DELIVER AND RECEIVER" both.
      if (privilegeField.equals("DELIVER")) {
        if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
            errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (privilegeField.equals("RECEIVER")) {
        if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
            destUnitId, errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
        if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
            errMsg)
            || !userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
                destUnitId, errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else {
        // Any other parameter value passes if the user holds the privilege on either unit; errMsg
        // then holds the message of the second validation.
        if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
            errMsg)
            && !userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
                destUnitId, errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      }

      // 关闭数据库语句
      stmt.close();

      // 系统审计
      Object ownerCode = WaiterFactory.getSession().getContext()
          .getTopic("OWNER_CODE");

      SysAuditHome sysAuditWaiter = (SysAuditHome) WaiterFactory
          .getWaiter(SysAuditHome.class);

      {
        // The audit records the session's OWNER_CODE with the RGA number and runs only after the
        // privilege checks pass.
        sysAuditWaiter.audit(null, "REGULATION_APPLICATION_SUSPEND",
            new Object[] { ownerCode, rgaNum });
      }

      // 是否返回供货单
      return arg1 == null
          || ((RegulationApplicationHome) WaiterFactory
              .getWaiter(RegulationApplicationHome.class)).get(arg0, arg1,
              errMsg);
    } catch (Exception e) {
      // 异常格式化
      ExceptionFormat.format(e, errMsg);

      // 全部事务回滚
      TxUnit.setRollback();

      return false;
    }
  }


}
