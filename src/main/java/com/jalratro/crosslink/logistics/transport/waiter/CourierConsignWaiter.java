/*
 * Confirms a batch of courier receipts, each taken from a record of the RecordSet passed as serno.
 * After the feature check and the user's permission check, four statements are prepared once and
 * reused for every record. For each CRR_NUM the statements write back the forwarder, tracking
 * number and consignee from the incoming record, then CourierReceiptHome.consign is called. Any
 * failure marks the transaction for rollback, so the updates and consignments already done for
 * earlier records in the batch are undone as well.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.CourierConsignHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CourierConsignWaiter implements CourierConsignHome {
  @Override
  public boolean consign(Object[] consignee, Object serno,
      Object refrn /* NOP */, VariantHolder<String> retMsg) {
    try {
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
      RecordSet master = (RecordSet) serno;
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!sysUserPaHome.validate(null, "COURIER_CONSIGN",
          Global.UNKNOWN_ID, retMsg)) {
        throw new Exception(retMsg.value);
      }

      // 查询散件单对应的原快递单单号 START
      NamedStatement nsPrevCrrNum = new NamedStatement(TxUnit.getConnection());
      // Reads the tracking number currently stored for the receipt, so the incoming one is written
      // only when it differs.
      nsPrevCrrNum
          .prepare("SELECT TRK_NUM, CNGNR_ID FROM CRR WHERE CRR_NUM = :CRR_NUM");
      // 查询散件单对应的原快递单单号 END

      // 覆盖前段界面传过来的物流商 START
      NamedStatement nsPrevFwdr = new NamedStatement(TxUnit.getConnection());
      nsPrevFwdr
          .prepare("UPDATE CRR SET FWDR_ID = :FWDR_ID WHERE CRR_NUM = :CRR_NUM");
      // 覆盖前段界面传过来的物流商 END

      // 覆盖前段界面传过来的运单号 START
      NamedStatement nsPrevTrkNum = new NamedStatement(TxUnit.getConnection());
      nsPrevTrkNum
          .prepare("UPDATE CRR SET TRK_NUM = :TRK_NUM WHERE CRR_NUM = :CRR_NUM");
      // 覆盖前段界面传过来的运单号 END

      // 覆盖前段界面传过来的承运商 START
      NamedStatement nsPrevCngnr = new NamedStatement(TxUnit.getConnection());
      nsPrevCngnr
          .prepare("UPDATE CRR SET CNGNR_ID = :CNGNR_ID WHERE CRR_NUM = :CRR_NUM");
      // 覆盖前段界面传过来的承运商 END

      CourierReceiptHome courierReceiptHome = WaiterFactory
          .getWaiter(CourierReceiptHome.class);

      // Records are handled in order, and the first failing one stops the loop.
      for (int i = 0; i < master.recordCount(); i++) {
        // CRR头部单号
        String crrNum = master.getRecord(i).getField("CRR_NUM").getString();
        // 物流商
        BigDecimal fwdrId = master.getRecord(i).getField("FWDR_ID")
            .getNumber();
        // 快递单号
        String trkNum = master.getRecord(i).getField("TRK_NUM").getString();
        BigDecimal cngnrId = master.getRecord(i).getField("CNGNR_ID")
            .getNumber();

        // 查询散件单对应的原快递单单号 START
        nsPrevCrrNum.setString("CRR_NUM", crrNum);
        ResultSet rs = nsPrevCrrNum.executeQuery();
        rs.next();
        String previousTrkNum = rs.getString("TRK_NUM");
        rs.close();
        // 查询散件单对应的原快递单单号 END

        // 覆盖前段界面传过来的物流商 START
        if (fwdrId != null) {
          // A null or zero forwarder id leaves the stored forwarder unchanged.
          if (fwdrId.compareTo(BigDecimal.ZERO) != 0) {
            nsPrevFwdr.setBigDecimal("FWDR_ID", fwdrId);
            nsPrevFwdr.setString("CRR_NUM", crrNum);
            nsPrevFwdr.executeUpdate();
          }
        }
        // 覆盖前段界面传过来的物流商 END

        // 覆盖前段界面传过来的快递单号 START
        if (!trkNum.equals(previousTrkNum == null ? "" : previousTrkNum)) {
          nsPrevTrkNum.setString("TRK_NUM", trkNum);
          nsPrevTrkNum.setString("CRR_NUM", crrNum);
          nsPrevTrkNum.executeUpdate();
        }
        // 覆盖前段界面传过来的快递单号 END

        // 覆盖前段界面传过来的承运商 START
        if (cngnrId != null) {
          // As with the forwarder, a null or zero consignee id keeps the stored value.
          if (cngnrId.compareTo(BigDecimal.ZERO) != 0) {
            nsPrevCngnr.setBigDecimal("CNGNR_ID", cngnrId);
            nsPrevCngnr.setString("CRR_NUM", crrNum);
            nsPrevCngnr.executeUpdate();
          }
        }
        // 覆盖前段界面传过来的承运商 END

        if (!courierReceiptHome.consign(crrNum, null, retMsg)) {
          throw new Exception(retMsg.value);
        }
      }

      // 关闭Statement START
      nsPrevCrrNum.close();
      nsPrevFwdr.close();
      nsPrevTrkNum.close();
      nsPrevCngnr.close();
      // 关闭Statement END

    } catch (Exception ex) {
      ExceptionFormat.format(ex, retMsg);
      // Rolls back the whole batch, not only the record that failed.
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

}
