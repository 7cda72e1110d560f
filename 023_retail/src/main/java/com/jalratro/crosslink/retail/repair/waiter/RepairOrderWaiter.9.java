package com.jalratro.crosslink.retail.repair.waiter;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferInOrderHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferOutOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class RepairOrderWaiter implements RepairOrderHome {
  public boolean process(Object[] args, Object args1,
                         VariantHolder<String> errorHolder) throws RemoteException {
    try {
      String[] data = (String[])args;
      // The operating unit is the session's owner. It is compared against each order's latest
      // operator to decide permission.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      HashMap mainKeys = (HashMap) args1;
      BigDecimal warehId = (BigDecimal) mainKeys.get("WAREH_ID");
      String rpoOp = (String) mainKeys.get("REP_OP");
      String isRev = (String) mainKeys.get("IS_REV");

      boolean reverse = BoolStr.getBoolean(isRev);

      String[] parKeys = new String[] {"REPAIR_STOCK_MANAGEMENT",
          "REPAIR_NEGOTIATION_ENABLED", "REPAIR_RECHECK_ENABLED",
          "REPAIR_AUTO_REPAIR_WHEN_JUDGED",
          "REPAIR_AUTO_RECLAIM_WHEN_JUDGED",
          "REPAIR_AUTO_SETTLE_WHEN_RECLAIMED", "REPAIR_POST_STEPPING_MODE"};
      SysParameterHome sph = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      HashMap parameters = sph.getKeysMap(parKeys);

      boolean enableNegotiation = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_NEGOTIATION_ENABLED"));
      boolean autoRepair = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_AUTO_REPAIR_WHEN_JUDGED"));
      boolean enableRecheck = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_RECHECK_ENABLED"));
      boolean autoReclaim = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_AUTO_RECLAIM_WHEN_JUDGED"));
      boolean autoSettle = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_AUTO_SETTLE_WHEN_RECLAIMED"));
      boolean autoReissue = BoolStr.getBoolean( (String) parameters.
          get("REPAIR_AUTO_REISSUE_WHEN_RECLAIMED"));
      String postSteppingMode = (String) parameters.
          get("REPAIR_POST_STEPPING_MODE");

      String jdgRslt = "";
      String trblKind = "";
      String trblType = "";
      String stlRepKind = "";
      String rspPty = "";
      String repairer = "";
      BigDecimal rplProdId = null;
      BigDecimal repProdVal = null;
      BigDecimal rplProdVal = null;
      BigDecimal valDiff = null;
      String remarks = "";
      // An absent data group leaves its fields as empty strings or null. Those values are then
      // written as they are by the operations that use them.
      if (mainKeys.get("JUDGE_DATA") != null) {
        HashMap data1 = (HashMap) mainKeys.get("JUDGE_DATA");
        jdgRslt = (String) data1.get("JDG_RSLT");
        trblKind = (String) data1.get("TRBL_KIND");
        trblType = (String) data1.get("TRBL_TYPE");
        stlRepKind = (String) data1.get("STL_REP_KIND");
        rspPty = (String) data1.get("RSP_PTY");
        repairer = (String)data1.get("REPAIRER");
        rplProdId = (BigDecimal) data1.get("RPL_PROD_ID");
        repProdVal = (BigDecimal)data1.get("REP_PROD_VAL");
        rplProdVal = (BigDecimal)data1.get("RPL_PROD_VAL");
        remarks = (String) data1.get("REMARKS");
      }

      String repMth = "";
      String repDesc = "";
      BigDecimal repFee = null;
      if (mainKeys.get("REPAIR_DATA") != null) {
        HashMap data1 = (HashMap) mainKeys.get("REPAIR_DATA");
        // REPAIR_DATA, when present, overrides the repairer taken from JUDGE_DATA.
        repairer = (String) data1.get("REPAIRER");
        repMth = (String) data1.get("REP_MTHD");
        repDesc = (String) data1.get("REP_DESC");
        repFee = (BigDecimal) data1.get("REP_FEE");
      }

      String rplProdUid = "";
      if (mainKeys.get("REISSUE_DATA") != null) {
        HashMap data1 = (HashMap) mainKeys.get("REISSUE_DATA");
        rplProdUid = (String) data1.get("RPL_PROD_UID");
      }

      BigDecimal tiUnitId = null;
      BigDecimal tiWarehId = null;
      if (mainKeys.get("TRANSFER_OUT_DATA") != null) {
        HashMap data1 = (HashMap)mainKeys.get(
            "TRANSFER_OUT_DATA");
        tiUnitId = (BigDecimal)data1.get("CPD_UNIT_ID");
        tiWarehId = (BigDecimal)data1.get("CPD_WAREH_ID");
      }

      String isCms = "";
      String repTrkNum = "";
      String urgent = "";
      BigDecimal custId = null;
      BigDecimal custOwnerId = null;
      String custName = "";
      String custTelNum = "";
      String delivPstd = "";
      String delivPvn = "";
      String delivCty = "";
      String delivDist = "";
      String delivAddr = "";
      if (mainKeys.get("DATA_MAINTAIN_DATA") != null) {
        HashMap data1 = (HashMap)mainKeys.get("DATA_MAINTAIN_DATA");
        isCms = (String)data1.get("IS_CMS");
        repTrkNum = (String)data1.get("REP_TRK_NUM");
        urgent = (String)data1.get("URGENT");
        custId = (BigDecimal)data1.get("CUST_ID");
        custOwnerId = (BigDecimal)data1.get("CUST_OWNER_ID");
        custName = (String)data1.get("CUST_NAME");
        custTelNum = (String)data1.get("CUST_TEL_NUM");
        delivPstd = (String)data1.get("DELIV_PSTD");
        delivPvn = (String)data1.get("DELIV_PVN");
        delivCty = (String)data1.get("DELIV_CTY");
        delivDist = (String)data1.get("DELIV_DIST");
        delivAddr = (String)data1.get("DELIV_ADDR");
      }

      String dsIncld = "";
      String rtIncld = "";
      String feeIncld = "";
      String monIncld = "";
      String isFirstSettle = "";
      String isFinalSettle = "";
      if (mainKeys.get("POST_DATA") != null) {
        HashMap data1 = (HashMap) mainKeys.get("POST_DATA");
        dsIncld = (String) data1.get("DS_INCLD");
        rtIncld = (String) data1.get("RT_INCLD");
        feeIncld = (String) data1.get("FEE_INCLD");
        monIncld = (String) data1.get("MON_INCLD");
        isFirstSettle = (String) data1.get("IS_FIRST_SETTLE");
        isFinalSettle = (String) data1.get("IS_FINAL_SETTLE");
      }

      SysInformationHome sih = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sih.now();

      NamedStatement adhocSQL = new NamedStatement(TxUnit.
                                                   getConnection());
      NamedStatement updateRpoSQL = new NamedStatement(TxUnit.
          getConnection());
      // This statement changes no data. Setting PROGRESS to itself only takes a row lock on the
      // order, so concurrent callers working on the same order wait here until this transaction
      // ends. The SUSPENDED and CANCELLED filters make a suspended or cancelled order update zero
      // rows, and that is reported the same way as a missing order.
      updateRpoSQL.prepare(
          "UPDATE RPO SET PROGRESS = PROGRESS WHERE RPO_NUM = :RPO_NUM AND " +
          "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      updateRpoSQL.setString("SUSPENDED",
                             "F");
      updateRpoSQL.setString("CANCELLED",
                             "F");

      String operationSQLText = "";
      if (rpoOp.equals("SG") || rpoOp.equals("JD") || rpoOp.equals("AG")) {
        operationSQLText =
            "UPDATE RPO SET JDG_RSLT =:JDG_RSLT, TRBL_KIND =:TRBL_KIND, " +
            "TRBL_TYPE =:TRBL_TYPE," +
            "STL_REP_KIND =:STL_REP_KIND, RSP_PTY =:RSP_PTY, REPAIRER =:REPAIRER, " +
            "RPL_PROD_ID =:RPL_PROD_ID, " +
            "RPL_PROD_VAL=:RPL_PROD_VAL, REP_PROD_VAL=:REP_PROD_VAL, " +
            "VAL_DIFF=:VAL_DIFF,STL_VAL=:STL_VAL " +
            "WHERE RPO_NUM = :RPO_NUM";
      }
      else if (rpoOp.equals("RP")) {
        operationSQLText =
            "UPDATE RPO SET REPAIRER =:REPAIRER, REP_MTHD =:REP_MTHD, " +
            "REP_DESC =:REP_DESC, REP_FEE=:REP_FEE, STL_VAL=:STL_VAL, " +
            "REP_WAREH_ID =:REP_WAREH_ID, REP_FSCL_UNIT_ID =:REP_FSCL_UNIT_ID " +
            "WHERE RPO_NUM = :RPO_NUM";
      }
      else if (rpoOp.equals("RC")) {
        operationSQLText =
            "UPDATE RPO SET RCL_WAREH_ID =:RCL_WAREH_ID " +
            "WHERE RPO_NUM = :RPO_NUM";
      }
      else if (rpoOp.equals("RI")) {
        operationSQLText =
            "UPDATE RPO SET RPL_PROD_UID =:RPL_PROD_UID, RIS_WAREH_ID =:RIS_WAREH_ID " +
            " WHERE RPO_NUM = :RPO_NUM";
      }
      else if (rpoOp.equals("RL")) {
        operationSQLText =
            "UPDATE RPO SET RCL_WAREH_ID =:RCL_WAREH_ID, RPL_PROD_UID =:RPL_PROD_UID, RIS_WAREH_ID =:RIS_WAREH_ID " +
            " WHERE RPO_NUM = :RPO_NUM";
      }
      else if (rpoOp.equals("DM")) {
        operationSQLText =
          "UPDATE RPO SET IS_CMS =:IS_CMS, REP_TRK_NUM =:REP_TRK_NUM, URGENT =:URGENT, CUST_ID =:CUST_ID, CUST_OWNER_ID =:CUST_OWNER_ID, " +
          "CUST_NAME =:CUST_NAME, CUST_TEL_NUM =:CUST_TEL_NUM, DELIV_PSTD =:DELIV_PSTD, DELIV_PVN =:DELIV_PVN, DELIV_CTY =:DELIV_CTY, " +
          "DELIV_DIST =:DELIV_DIST, DELIV_ADDR=:DELIV_ADDR " +
          "WHERE RPO_NUM = :RPO_NUM";
      }

      NamedStatement operationSQL = new NamedStatement(TxUnit.
          getConnection());

      // Operations without column updates leave this statement unprepared. Their branches never
      // execute it.
      if (operationSQLText.length() != 0) {
        operationSQL.prepare(operationSQLText);
      }

      NamedStatement addRpoOpSQL = new NamedStatement(TxUnit.
          getConnection());
      String addRpoOpSQLText =
          "INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, PROD_ID, REL_DOC_TYPE, " +
          "REL_DOC_UNIT_ID, REL_DOC_NUM, TRBL_KIND,TRBL_TYPE,JDG_RSLT,STL_REP_KIND, RSP_PTY," +
          "OPR_ID, OP_TIME, REMARKS )" +
          "VALUES (:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,:CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE," +
          ":REL_DOC_UNIT_ID,:REL_DOC_NUM,:TRBL_KIND,:TRBL_TYPE,:JDG_RSLT,:STL_REP_KIND,:RSP_PTY," +
          ":OPR_ID,:OP_TIME,:REMARKS) ";
      addRpoOpSQL.prepare(addRpoOpSQLText);
      // These are defaults only. The statement is reused for every order in the batch and every
      // branch, so a parameter set in one iteration keeps its value in the next. A branch that
      // depends on a column must set it every time.
      addRpoOpSQL.setString("RPO_NUM",
                            null);
      addRpoOpSQL.setBigDecimal("STEP_NUM",
                                null);
      addRpoOpSQL.setBigDecimal("OP_UNIT_ID",
                                ownerId);
      addRpoOpSQL.setBigDecimal("OP_WAREH_ID",
                                warehId);
      addRpoOpSQL.setString("RPO_OP",
                            rpoOp);
      addRpoOpSQL.setString("IS_REV",
                            BoolStr.getString(reverse));
      addRpoOpSQL.setBigDecimal("CPD_UNIT_ID",
                                null);
      addRpoOpSQL.setBigDecimal("CPD_WAREH_ID",
                                null);
      addRpoOpSQL.setBigDecimal("PROD_ID",
                                null);
      addRpoOpSQL.setString("REL_DOC_TYPE",
                            null);
      addRpoOpSQL.setBigDecimal("REL_DOC_UNIT_ID",
                                null);
      addRpoOpSQL.setString("REL_DOC_NUM",
                            null);
      addRpoOpSQL.setString("TRBL_KIND",
                            null);
      addRpoOpSQL.setString("TRBL_TYPE",
                            null);
      addRpoOpSQL.setString("JDG_RSLT",
                            null);
      addRpoOpSQL.setString("STL_REP_KIND",
                            null);
      addRpoOpSQL.setString("RSP_PTY",
                            null);
      addRpoOpSQL.setBigDecimal("OPR_ID", (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      addRpoOpSQL.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      addRpoOpSQL.setString("REMARKS",
                            null);

      NamedStatement updateLastStepNumSQL = new NamedStatement(TxUnit.
          getConnection());
      String updateLastStepNumSQLText =
          "UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM";
      updateLastStepNumSQL.prepare(updateLastStepNumSQLText);

      NamedStatement udpateProgressSQL = new NamedStatement(TxUnit.
          getConnection());
      String updateProgressSQLText =
          "UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM =:RPO_NUM";
      udpateProgressSQL.prepare(updateProgressSQLText);

      NamedStatement selectRpoSQL = new NamedStatement(TxUnit.
          getConnection());
      String selectRpoSQLText =
          "SELECT A.REP_KIND, A.PROGRESS, A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, A.EFFECTIVE, A.UNIT_HIER_ID, " +
          "A.REG_WAREH_ID, A.RT_WAREH_ID, B.OP_UNIT_ID, B.OP_WAREH_ID, B.RPO_OP, A.RPL_PROD_ID, " +
          "A.RPL_PROD_VAL, A.REP_PROD_ID AS PROD_ID, A.REP_PROD_VAL, A.REP_REQM, " +
          "A.JDG_RSLT, A.REP_PROD_ID, A.REP_FEE, A.VAL_DIFF, " +
          "A.PAID_IN_ADV, A.RCL_WAREH_ID, A.RIS_WAREH_ID, A.STL_WAREH_ID, " +
          "B.CPD_UNIT_ID, B.CPD_WAREH_ID, A.LAST_STEP_NUM, B.IS_REV " +
          "FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) " +
          "WHERE A.RPO_NUM = :RPO_NUM ";
      selectRpoSQL.prepare(selectRpoSQLText);

      // RPO status
      String repKind = "";
      String progress = "";
      String dsStld = "";
      String rtStld = "";
      String feeStld = "";
      String monStld = "";
      boolean effective = false;
      String unitHierId = "";
      BigDecimal regWarehId = null;
      BigDecimal rtWarehId = null;
      BigDecimal opUnitId = null;
      BigDecimal opWarehId = null;
      String lastRpoOp = "";
      BigDecimal lastRplProdId = null;
      BigDecimal lastRplProdVal = null;
      BigDecimal prodId = null;
      BigDecimal lastRepProdVal = null;
      String repReqm = "";
      String lastJdgRslt = "";
      BigDecimal lastRepProdId = null;
      BigDecimal lastRepFee = null;
      BigDecimal lastValDiff = null;
      BigDecimal paidInAdv = null;
      BigDecimal rclWarehId = null;
      BigDecimal risWarehId = null;
      BigDecimal stlWarehId = null;
      BigDecimal cpdUnitId = null;
      BigDecimal cpdWarehId = null;
      BigDecimal lastStepNum = null;
      boolean lastIsRev = false;

      BigDecimal stlVal = BigDecimal.ZERO;

      for (int i = 0; i < data.length; i++) {
        // 加悲觀鎖
        updateRpoSQL.setString("RPO_NUM", data[i]);
        int rows = updateRpoSQL.executeUpdate();
        // Zero rows means the order does not exist, is suspended, or is cancelled. Any of these
        // aborts the whole batch, because the catch block rolls the transaction back.
        if (rows == 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                                                   DataModel.getDefault().
                                                   getCaption("RPO"), data[i]));
        }

        // get RPO status
        selectRpoSQL.setString("RPO_NUM",
                               data[i]);
        ResultSet rs = selectRpoSQL.executeQuery();
        rs.next();
        repKind = rs.getString("REP_KIND");
        progress = rs.getString("PROGRESS");
        dsStld = rs.getString("DS_STLD");
        rtStld = rs.getString("RT_STLD");
        feeStld = rs.getString("FEE_STLD");
        monStld = rs.getString("MON_STLD");
        effective = BoolStr.getBoolean(rs.getString("EFFECTIVE"));
        unitHierId = rs.getString("UNIT_HIER_ID");
        regWarehId = rs.getBigDecimal("REG_WAREH_ID");
        rtWarehId = rs.getBigDecimal("RT_WAREH_ID");
        opUnitId = rs.getBigDecimal("OP_UNIT_ID");
        opWarehId = rs.getBigDecimal("OP_WAREH_ID");
        lastRpoOp = rs.getString("RPO_OP");
        lastRplProdId = rs.getBigDecimal("RPL_PROD_ID");
        lastRplProdVal = rs.getBigDecimal("RPL_PROD_VAL");
        prodId = rs.getBigDecimal("PROD_ID");
        lastRepProdVal= rs.getBigDecimal("REP_PROD_VAL");
        repReqm = rs.getString("REP_REQM");
        lastJdgRslt = rs.getString("JDG_RSLT");
        lastRepFee = rs.getBigDecimal("REP_FEE");
        lastValDiff = rs.getBigDecimal("VAL_DIFF");
        paidInAdv = rs.getBigDecimal("PAID_IN_ADV");
        rclWarehId = rs.getBigDecimal("RCL_WAREH_ID");
        risWarehId = rs.getBigDecimal("RIS_WAREH_ID");
        stlWarehId = rs.getBigDecimal("STL_WAREH_ID");
        cpdUnitId = rs.getBigDecimal("CPD_UNIT_ID");
        cpdWarehId = rs.getBigDecimal("CPD_WAREH_ID");
        lastStepNum = rs.getBigDecimal("LAST_STEP_NUM");
        lastIsRev = BoolStr.
            getBoolean(rs.getString("IS_REV"));
        rs.close();

        // An order with no recorded steps starts from zero, so its first logged step is numbered
        // 1.
        if (lastStepNum == null) {
          lastStepNum = BigDecimal.ZERO;
        }

        udpateProgressSQL.setString("RPO_NUM",
                                    data[i]);
        // Reversals report a different message so the user can tell which direction was refused.
        String errTopic = (reverse == true) ?
            "MSG_DOC_CAN_NOT_REVERSE_ACTION" : "MSG_DOC_CAN_NOT_ACTION";

        // 依據作業代號檢查單據狀態和權限，更新 RPO 進展
        // 准予審定 (作業代號:AM)
        if (rpoOp.equals("AM")) {
          boolean permitted = true;
          if(!reverse)
          {
            // Two rules apply to every operation below. The order's latest step must have been
            // done by this owner at this warehouse. It must also not be sitting in an unreversed
            // transfer-out ("TO"), because such an order is in transit and no one may act on it
            // until it is transferred in or the transfer-out is reversed.
            permitted = permitted && progress.equals("RG") && regWarehId.compareTo(warehId) == 0 && opUnitId.compareTo(ownerId) == 0 && opWarehId.compareTo(warehId) == 0
              && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            permitted = permitted && progress.equals("AM") && regWarehId.compareTo(warehId) == 0 && opUnitId.compareTo(ownerId) == 0 && opWarehId.compareTo(warehId) == 0
              && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"), data[i], DataModel.getDefault().getCaption("ADMIT")));
          }
        }
        // 建議處理 (作業代號:SG)
        else if (rpoOp.equals("SG")) {
          boolean permitted = true;
          permitted = permitted && progress.equals("AM") && (opUnitId.compareTo(ownerId) == 0)
              && (opWarehId.compareTo(warehId) == 0)
              && !(lastRpoOp.equals("TO") && !lastIsRev);
          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("SUGGEST")));
          }

          //計算 STL_VAL
          if(repKind.equals("C"))
          {
            if(lastRepFee == null)
            {
              lastRepFee = BigDecimal.ZERO;
            }

            if(paidInAdv == null)
            {
              paidInAdv = BigDecimal.ZERO;
            }

            // Example: replacement value 300 and repaired value 200 give a difference of 100. A
            // missing repaired value counts as 0, and a missing replacement value makes the
            // difference 0.
            valDiff = rplProdVal == null ? BigDecimal.ZERO
                : rplProdVal.subtract(repProdVal == null ? BigDecimal.ZERO : repProdVal);

            // Example: previous repair fee 50, value difference 100 and advance payment 30 give a
            // settle value of 50 + 100 - 30 = 120. Only repair kind "C" computes this; other kinds
            // keep the initial zero.
            stlVal = lastRepFee.add(valDiff).subtract(paidInAdv);
          }

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL, " +
                "STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, VAL_DIFF= NULL,STL_VAL= NULL" +
                " WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setString("JDG_RSLT",
                                   jdgRslt);
            operationSQL.setString("TRBL_KIND",
                                   trblKind);
            operationSQL.setString("TRBL_TYPE",
                                   trblType);
            operationSQL.setString("STL_REP_KIND",
                                   stlRepKind);
            operationSQL.setString("RSP_PTY",
                                   rspPty);
            operationSQL.setString("REPAIRER",
                                   repairer);
            operationSQL.setBigDecimal("RPL_PROD_ID",
                                       rplProdId);
            // SG keeps the stored product values and writes back the difference computed from the
            // caller's values.
            operationSQL.setBigDecimal("RPL_PROD_VAL",
                                       lastRplProdVal);
            operationSQL.setBigDecimal("REP_PROD_VAL",
                                       lastRepProdVal);
            operationSQL.setBigDecimal("VAL_DIFF",
                                       valDiff);
            operationSQL.setBigDecimal("STL_VAL",
                                       stlVal);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.setString("TRBL_KIND",
                                trblKind);
          addRpoOpSQL.setString("TRBL_TYPE",
                                trblType);
          addRpoOpSQL.setString("JDG_RSLT",
                                jdgRslt);
          addRpoOpSQL.setString("STL_REP_KIND",
                                stlRepKind);
          addRpoOpSQL.setString("RSP_PTY",
                                rspPty);
          addRpoOpSQL.setString("REMARKS", remarks);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 審定結果 (作業代號:JD)
        else if (rpoOp.equals("JD")) {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("AM") && (opUnitId.compareTo(ownerId) == 0)
                && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            if(enableNegotiation)
            {
              // When negotiation is on, reversing a judgement is allowed only if that judgement
              // matched the customer's request and, for a replacement, used the same product.
              // Otherwise the order is expected to be in "NI" instead.
              if( !repReqm.equals(lastJdgRslt) ||
                  lastJdgRslt.equals("L") && prodId.compareTo(lastRplProdId) != 0)
              {
                permitted = false;
              }
            }
            // Because && binds tighter than ||, the negotiation check above only restricts the
            // "JD" case. An order in "NI" passes that part regardless of the negotiation result.
            permitted = (permitted && progress.equals("JD") || progress.equals("NI")) && (opUnitId.compareTo(ownerId) == 0)
                && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("JUDGE")));
          }

          if(reverse)
          {
            newProgress = "AM";
          }
          else
          {
            if(enableNegotiation)
            {
              // When negotiation is on, a judgement that differs from what the customer asked for,
              // or a replacement with a different product, goes to "NI" to wait for customer
              // agreement rather than advancing.
              if(!repReqm.equals(jdgRslt) ||
                 jdgRslt.equals("L") && prodId.compareTo(rplProdId) != 0)
              {
                newProgress = "NI";
              }
            }

            // Without negotiation, or when the judgement matches the request, the next progress
            // depends on the result and on the auto-step parameters. "P" goes to recheck or
            // repair, "R" goes to settle or reclaim, "L" goes to reissue or reclaim, and anything
            // else stays "JD".
            if(newProgress.equals(""))
            {
              if(jdgRslt.equals("P"))
              {
                if(autoRepair && enableRecheck)
                {
                  newProgress = "RH";
                }
                else if(autoRepair && !enableRecheck)
                {
                  newProgress = "RP";
                }
                else
                {
                  newProgress = "JD";
                }
              }
              else if(jdgRslt.equals("R"))
              {
                if(autoReclaim && autoSettle)
                {
                  newProgress = "ST";
                }
                else if(autoReclaim && !autoSettle)
                {
                  newProgress = "RL";
                }
                else
                {
                  newProgress = "JD";
                }
              }
              else if(jdgRslt.equals("L"))
              {
                if(autoReclaim && autoReissue)
                {
                  newProgress = "RI";
                }
                else if(autoReclaim && !autoReissue)
                {
                  newProgress = "RL";
                }
                else
                {
                  newProgress = "JD";
                }
              }
              else
              {
                newProgress = "JD";
              }
            }
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          //processing below for judge result R or L
          if(!reverse && (jdgRslt.equals("R") || jdgRslt.equals("L")))
          {
            VariantHolder ph = new VariantHolder();
            ph.value = new PriceValue();

            RetailPriceHome rph = (RetailPriceHome)WaiterFactory.
              getWaiter(RetailPriceHome.class);
            ResultSet rs1 = null;
            Object prc = null;
            Object prodInfo = null;
            BigDecimal prodClsId = null;

            adhocSQL.prepare(
              "SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID =:PROD_ID");

            if(jdgRslt.equals("R"))
            {
              if(repProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",prodId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }

                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的REP_PROD_VAL
                if(prc!=null)
                {
                  repProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }
              // 將取到之價格更新RPO的VAL_DIFF
              valDiff = repProdVal.negate();
            }
            else if(jdgRslt.equals("L"))
            {
              if(repProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",prodId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }

                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的REP_PROD_VAL
                if(prc!=null)
                {
                  repProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }

              if(rplProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",rplProdId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }
                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的RPL_PROD_VAL
                if(prc!=null)
                {
                  rplProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }
              // 將取到之價格更新RPO的VAL_DIFF
              valDiff = rplProdVal.subtract(repProdVal);
            }
          }

          //计算 STL_VAL
          if(repKind.equals("C"))
          {
            if(lastRepFee == null)
            {
              lastRepFee = BigDecimal.ZERO;
            }

            if(paidInAdv == null)
            {
              paidInAdv = BigDecimal.ZERO;
            }

            // A missing value difference counts as zero. Example: fee 0, difference -200, paid 50
            // gives -250.
            stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
          }

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL," +
                "STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, RPL_PROD_VAL=NULL, REP_PROD_VAL=NULL," +
                "VAL_DIFF= NULL,STL_VAL= NULL WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setString("JDG_RSLT",
                                   jdgRslt);
            operationSQL.setString("TRBL_KIND",
                                   trblKind);
            operationSQL.setString("TRBL_TYPE",
                                   trblType);
            operationSQL.setString("STL_REP_KIND",
                                   stlRepKind);
            operationSQL.setString("RSP_PTY",
                                   rspPty);
            operationSQL.setString("REPAIRER",
                                   repairer);
            operationSQL.setBigDecimal("RPL_PROD_ID",
                                       rplProdId);
            operationSQL.setBigDecimal("RPL_PROD_VAL",
                                       rplProdVal);
            operationSQL.setBigDecimal("REP_PROD_VAL",
                                       repProdVal);
            operationSQL.setBigDecimal("VAL_DIFF",
                                       valDiff);
            operationSQL.setBigDecimal("STL_VAL",
                                       stlVal);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.setString("TRBL_KIND",
                                trblKind);
          addRpoOpSQL.setString("TRBL_TYPE",
                                trblType);
          addRpoOpSQL.setString("JDG_RSLT",
                                jdgRslt);
          addRpoOpSQL.setString("STL_REP_KIND",
                                stlRepKind);
          addRpoOpSQL.setString("RSP_PTY",
                                rspPty);
          addRpoOpSQL.setString("REMARKS", remarks);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));

          updateLastStepNumSQL.executeUpdate();
        }
        // 幫客確認 (作業代號:AG)
        else if (rpoOp.equals("AG")) {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("NI") && (opUnitId.compareTo(ownerId) == 0)
                  && (opWarehId.compareTo(warehId) == 0)
                  && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            permitted = permitted && progress.equals("JD") && enableNegotiation&& (opUnitId.compareTo(ownerId) == 0)
                  && (opWarehId.compareTo(warehId) == 0)
                  && !(lastRpoOp.equals("TO") && !lastIsRev);

            // Reversing an agreement is refused when the agreed judgement did not need agreement
            // in the first place, that is, when it matched the request and either was not "L" or
            // used the same product.
            if(repReqm.equals(lastJdgRslt))
            {
              if(!lastJdgRslt.equals("L") ||
                  lastJdgRslt.equals("L") && prodId.compareTo(lastRplProdId) == 0)
              {
                permitted = false;
              }
            }
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("AGREE")));
          }

          if(reverse)
          {
            newProgress = "NI";
          }
          else
          {
            if(jdgRslt.equals("P"))
            {
              // Unlike the JD branch, agreement on "P" never routes through recheck. It goes
              // straight to "RP" when auto-repair is on.
              newProgress = autoRepair ? "RP" : "JD";
            }
            else if(jdgRslt.equals("R"))
            {
              if(autoReclaim && autoSettle)
              {
                newProgress = "ST";
              }
              else if(autoReclaim && !autoSettle)
              {
                newProgress = "RL";
              }
              else
              {
                newProgress = "JD";
              }
            }
            else if(jdgRslt.equals("L"))
            {
              if(autoReclaim && autoReissue)
              {
                newProgress = "RI";
              }
              else if(autoReclaim && !autoReissue)
              {
                newProgress = "RL";
              }
              else
              {
                newProgress = "JD";
              }
            }
            else
            {
              newProgress = "JD";
            }
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          //processing below for judge result R or L
          if(!reverse && (jdgRslt.equals("R") || jdgRslt.equals("L")))
          {
            VariantHolder ph = new VariantHolder();
            ph.value = new PriceValue();

            RetailPriceHome rph = (RetailPriceHome)WaiterFactory.
              getWaiter(RetailPriceHome.class);
            ResultSet rs1 = null;
            Object prc = null;
            Object prodInfo = null;
            BigDecimal prodClsId = null;

            adhocSQL.prepare(
              "SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID =:PROD_ID");

            if(jdgRslt.equals("R"))
            {
              if(repProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",prodId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }

                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的REP_PROD_VAL
                if(prc!=null)
                {
                  repProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }
              // 將取到之價格更新RPO的VAL_DIFF
              valDiff = repProdVal.negate();
            }
            else if(jdgRslt.equals("L"))
            {
              if(repProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",prodId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }

                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的REP_PROD_VAL
                if(prc!=null)
                {
                  repProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }

              if(rplProdVal == null)
              {
                adhocSQL.setBigDecimal("PROD_ID",rplProdId);
                rs1 = adhocSQL.executeQuery();
                if (rs1.next())
                {
                  prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
                }
                rs1.close();

                //向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
                if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
                {
                  throw new RemoteException((String)errorHolder.value);
                }

                prc = ((PriceValue)ph.value).finalPrice;
                // 將取到之價格更新RPO的RPL_PROD_VAL
                if(prc!=null)
                {
                  rplProdVal = ((PriceValue)ph.value).finalPrice;
                }
              }
              // 將取到之價格更新RPO的VAL_DIFF
              valDiff = rplProdVal.subtract(repProdVal);
            }
          }

          //计算 STL_VAL
          if(repKind.equals("C"))
          {
            if(lastRepFee == null)
            {
              lastRepFee = BigDecimal.ZERO;
            }

            if(paidInAdv == null)
            {
              paidInAdv = BigDecimal.ZERO;
            }

            stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
          }

          // This repeats the calculation just above with the same inputs, so it yields the same
          // settle value.
          if(repKind.equals("C"))
          {
            if(lastRepFee == null)
            {
              lastRepFee = BigDecimal.ZERO;
            }

            if(paidInAdv == null)
            {
              paidInAdv = BigDecimal.ZERO;
            }

            stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
          }

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL, " +
                "STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, REP_PROD_VAL=NULL, " +
                "VAL_DIFF= NULL,STL_VAL= NULL, RPL_PROD_VAL=NULL WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setString("JDG_RSLT",
                                   jdgRslt);
            operationSQL.setString("TRBL_KIND",
                                   trblKind);
            operationSQL.setString("TRBL_TYPE",
                                   trblType);
            operationSQL.setString("STL_REP_KIND",
                                   stlRepKind);
            operationSQL.setString("RSP_PTY",
                                   rspPty);
            operationSQL.setString("REPAIRER",
                                   repairer);
            operationSQL.setBigDecimal("RPL_PROD_ID",
                                       rplProdId);
            operationSQL.setBigDecimal("RPL_PROD_VAL", rplProdVal);
            operationSQL.setBigDecimal("REP_PROD_VAL",
                                       repProdVal);
            operationSQL.setBigDecimal("VAL_DIFF",
                                       valDiff);
            operationSQL.setBigDecimal("STL_VAL",
                                       stlVal);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.setString("TRBL_KIND",
                                trblKind);
          addRpoOpSQL.setString("TRBL_TYPE",
                                trblType);
          addRpoOpSQL.setString("JDG_RSLT",
                                jdgRslt);
          addRpoOpSQL.setString("STL_REP_KIND",
                                stlRepKind);
          addRpoOpSQL.setString("RSP_PTY",
                                rspPty);
          addRpoOpSQL.setString("REMARKS", remarks);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 維修 (作業代號:RP)
        else if(rpoOp.equals("RP"))
        {
          boolean permitted = true;
          String newProgress = "";

          if(!reverse)
          {
            permitted = permitted && progress.equals("JD") && lastJdgRslt.equals("P")
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            // Reversing a repair is allowed from "RH", or from "RP" only when recheck is off,
            // because with recheck on a repaired order must pass through "RH" first. It is refused
            // once the fee has been settled.
            permitted = permitted && (progress.equals("RH") || progress.equals("RP") && !enableRecheck)
                && !BoolStr.getBoolean(feeStld)
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("REPAIR")));
          }

          if(reverse)
          {
            newProgress = "JD";
          }
          else
          {
            // With recheck on, a repair lands in "RH" and needs a recheck step before it becomes
            // "RP".
            newProgress = enableRecheck ? "RH" : "RP";
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          //计算 STL_VAL
          if(repKind.equals("C"))
          {            
            if(repFee == null)
            {
              repFee = BigDecimal.ZERO;
            }

            if(lastValDiff == null)
            {
              lastValDiff = BigDecimal.ZERO;
            }

            if(paidInAdv == null)
            {
              paidInAdv = BigDecimal.ZERO;
            }

            // Repair settle value uses the newly entered fee and the stored value difference.
            // Example: fee 80 + difference 0 - paid 20 = 60.
            stlVal = repFee.add(lastValDiff).subtract(paidInAdv);
          }
          //取出维修厂的单位ID赋予REP_FSCL_UNIT_ID
          WarehouseHome warehHome = (WarehouseHome)WaiterFactory.
             getWaiter(WarehouseHome.class);
          VariantHolder wh = new VariantHolder();
          BigDecimal repFsclUnitId = null;
          wh.value = new RecordSet();
          // The fiscal unit of the operating warehouse becomes REP_FSCL_UNIT_ID. Record 0 must
          // exist once the warehouse lookup succeeds.
          if(!warehHome.get(warehId,wh,errorHolder))
          {
            throw new Exception((String) errorHolder.value);
          }
          if(!((RecordSet) wh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull())
          {
            repFsclUnitId = ((RecordSet) wh.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
          }
          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET REPAIRER = NULL, REP_MTHD = NULL, REP_DESC = NULL, REP_FEE= NULL, STL_VAL= NULL, " +
                "REP_WAREH_ID = NULL, REP_FSCL_UNIT_ID = NULL " +
                "WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setString("REPAIRER",
                                   repairer);
            operationSQL.setString("REP_MTHD",
                                   repMth);
            operationSQL.setString("REP_DESC",
                                   repDesc);
            operationSQL.setBigDecimal("REP_FEE",
                                       repFee);
            operationSQL.setBigDecimal("STL_VAL",
                                       stlVal);
            operationSQL.setBigDecimal("REP_WAREH_ID",
                                       warehId);
            operationSQL.setBigDecimal("REP_FSCL_UNIT_ID",
                                       repFsclUnitId);
            operationSQL.executeUpdate();
          }
          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 復檢 (作業代號:RH)
        else if(rpoOp.equals("RH"))
        {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("RH") && (opUnitId.compareTo(ownerId) == 0)
                && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            permitted = permitted && progress.equals("RP") && enableRecheck && (opUnitId.compareTo(ownerId) == 0)
              && (opWarehId.compareTo(warehId) == 0)
              && !(lastRpoOp.equals("TO") && !lastIsRev);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("RECHECK")));
          }

          if(reverse)
          {
            // Reversing a recheck puts the order back into "RH" so the recheck can be done again.
            newProgress = "RH";
          }
          else
          {
            newProgress = "RP";
          }

          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 回收 (作業代號:RC)
        else if(rpoOp.equals("RC"))
        {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("JD") && (lastJdgRslt.equals("R") || lastJdgRslt.equals("L"))
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            // Reversing a reclaim requires that DS is not yet settled and that the reclaim was
            // done at the same warehouse as the latest step.
            permitted = permitted && progress.equals("RL") && !BoolStr.getBoolean(dsStld)
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev)
                && rclWarehId != null && rclWarehId.compareTo(opWarehId) == 0;
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("RECLAIM")));
          }

          if(reverse)
          {
            newProgress = "JD";
          }
          else if(lastJdgRslt.equals("R") && autoSettle)
          {
            newProgress = "ST";
          }
          else if(lastJdgRslt.equals("L") && autoReissue)
          {
            newProgress = "RI";
          }
          else
          {
            newProgress = "RL";
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET RCL_WAREH_ID = NULL WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setBigDecimal("RCL_WAREH_ID",
                                       warehId);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 補發 (作業代號:RI)
        else if(rpoOp.equals("RI"))
        {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("RL") && lastJdgRslt.equals("L")
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            // Reversing a reissue requires that DS is not yet settled and that the reissue was
            // done at the latest step's warehouse.
            permitted = permitted && progress.equals("RI") && !BoolStr.getBoolean(dsStld)
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev)
                && risWarehId != null && risWarehId.compareTo(opWarehId) == 0;
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("REISSUE")));
          }

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET RPL_PROD_UID =NULL, RIS_WAREH_ID =NULL WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setString("RPL_PROD_UID",
                                   rplProdUid);
            operationSQL.setBigDecimal("RIS_WAREH_ID",
                                       warehId);
            operationSQL.executeUpdate();
          }

          if(reverse)
          {
            newProgress = "RL";
          }
          else
          {
            newProgress = "RI";
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 更換 (作業代號:RL)，同時記錄回收與補發兩個步驟
        else if(rpoOp.equals("RL"))
        {
          boolean permitted = true;
          String newProgress = "";
          if(!reverse)
          {
            permitted = permitted && progress.equals("JD") && lastJdgRslt.equals("L")
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            // Reversing a replacement needs both the reclaim and the reissue to have been made at
            // the latest step's warehouse.
            permitted = permitted && progress.equals("RI")
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev)
                && rclWarehId != null && rclWarehId.compareTo(opWarehId) == 0
                && risWarehId != null && risWarehId.compareTo(opWarehId) == 0;
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("REPLACE")));
          }

          if(reverse)
          {
            newProgress = "JD";
          }
          else
          {
            // A replacement skips the separate "RL" state and ends in "RI", because reclaim and
            // reissue are recorded together.
            newProgress = "RI";
          }
          udpateProgressSQL.setString("NEW_PROGRESS",
                                      newProgress);
          udpateProgressSQL.executeUpdate();

          if (reverse) {
            adhocSQL.prepare(
                "UPDATE RPO SET RCL_WAREH_ID = NULL, RPL_PROD_UID =NULL, RIS_WAREH_ID =NULL WHERE RPO_NUM = :RPO_NUM");
            adhocSQL.setString("RPO_NUM",
                               data[i]);
            adhocSQL.executeUpdate();
          }
          else {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            operationSQL.setBigDecimal("RCL_WAREH_ID",
                                       warehId);
            operationSQL.setString("RPL_PROD_UID",
                                   rplProdUid);
            operationSQL.setBigDecimal("RIS_WAREH_ID",
                                       warehId);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          // RPO_OP is overwritten here. It then stays "RI" on this reused statement for any later
          // iteration that does not set it again.
          addRpoOpSQL.setString("RPO_OP", "RC");
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          // A replacement records two steps in one call: reclaim ("RC") and then reissue ("RI").
          // For example, with LAST_STEP_NUM 4 the steps become 5 and 6, and LAST_STEP_NUM is set
          // to 6.
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE).add(BigDecimal.ONE));
          addRpoOpSQL.setString("RPO_OP", "RI");
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE).add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 退回 (作業代號:RT)
        else if(rpoOp.equals("RT"))
        {
          boolean permitted = true;
          if(!reverse)
          {
            // A return-to-customer ("RT") needs a settled order that was not judged "R", settled
            // at this warehouse, with the latest step also at that warehouse.
            permitted = permitted && progress.equals("ST") && !lastJdgRslt.equals("R")
                && stlWarehId != null && stlWarehId.compareTo(warehId) == 0
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(stlWarehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }
          else
          {
            permitted = permitted && progress.equals("RT")
                && stlWarehId != null && stlWarehId.compareTo(warehId) == 0
                && (opUnitId.compareTo(ownerId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev)
                && (opWarehId.compareTo(stlWarehId) == 0);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("RETURN")));
          }
        }
        // 轉入 (作業代號:TI)
        else if(rpoOp.equals("TI"))
        {
          boolean permitted = true;
          if(!reverse)
          {
            // Transfer-in accepts only an order whose latest step is an unreversed transfer-out
            // addressed to this owner and warehouse.
            permitted = permitted && effective && lastRpoOp.equals("TO") && !lastIsRev
                && cpdUnitId != null && cpdUnitId.compareTo(ownerId) == 0
                && cpdWarehId != null && cpdWarehId.compareTo(warehId) == 0;
          }
          else
          {
            permitted = permitted && effective && lastRpoOp.equals("TI") && !lastIsRev
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("TRANSFER_IN")));
          }
        }
        // 轉出 (作業代號:TO)
        else if(rpoOp.equals("TO"))
        {
          boolean permitted = true;
          if(!reverse)
          {
            // Transfer-out is refused for orders that are still registered, settled or returned,
            // and for orders already in transit.
            permitted = permitted && effective && !progress.equals("RG") && !progress.equals("ST")
                && !progress.equals("RT") && !(lastRpoOp.equals("TO") && !lastIsRev)
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
          }
          else
          {
            permitted = permitted && effective && lastRpoOp.equals("TO") && !lastIsRev
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("TRANSFER_OUT")));
          }
        }
        // 資料維護 (作業代號:DM)
        else if(rpoOp.equals("DM"))
        {
          boolean permitted = true;
          // Reverse data maintenance has no state check. It updates nothing but still logs a step.
          if(!reverse)
          {
            permitted = permitted && !progress.equals("ST") && !progress.equals("RT")
                && (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
                && !(lastRpoOp.equals("TO") && !lastIsRev);
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("EDIT")));
          }

          if (!reverse) {
            operationSQL.setString("RPO_NUM",
                                   data[i]);
            // A null IS_CMS is stored as "F".
            operationSQL.setString("IS_CMS",
                                   isCms == null ? "F" : isCms);
            operationSQL.setString("REP_TRK_NUM",
                                   repTrkNum);
            operationSQL.setString("URGENT",
                                   urgent);
            operationSQL.setBigDecimal("CUST_ID",
                                       custId);
            operationSQL.setBigDecimal("CUST_OWNER_ID",
                                       custOwnerId);
            operationSQL.setString("CUST_NAME",
                                   custName);
            operationSQL.setString("CUST_TEL_NUM",
                                   custTelNum);
            operationSQL.setString("DELIV_PSTD",
                                   delivPstd);
            operationSQL.setString("DELIV_PVN",
                                   delivPvn);
            operationSQL.setString("DELIV_CTY",
                                   delivCty);
            operationSQL.setString("DELIV_DIST",
                                   delivDist);
            operationSQL.setString("DELIV_ADDR",
                                   delivAddr);
            operationSQL.executeUpdate();
          }

          addRpoOpSQL.setString("RPO_NUM", data[i]);
          addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
          addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
          addRpoOpSQL.executeUpdate();

          updateLastStepNumSQL.setString("RPO_NUM",
                                         data[i]);
          updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
                                             lastStepNum.add(BigDecimal.ONE));
          updateLastStepNumSQL.executeUpdate();
        }
        // 过账 (作業代號:PS)
        else if(rpoOp.equals("PS"))
        {
          boolean permitted = true;

          // Index order is DS, RT, FEE and MON. The same order is used for leastStlMethods and for
          // the eligibility checks below.
          boolean[] stlMethod = new boolean[4];
          stlMethod[0] = false;//DS
          stlMethod[1] = false;//RT
          stlMethod[2] = false;//FEE
          stlMethod[3] = false;//MON
          boolean[] leastStlMethods = new boolean[4];

          // The mode is a list of "KEY=A+B" pairs separated by ";". For example,
          // "FS=DS+RT;LS=FEE+MON" requires DS and RT on the first settlement and FEE and MON on
          // the final one. Pairs without "=" and unknown names are ignored.
          if (postSteppingMode.length() > 0) {
            String[] stlMethodPars = postSteppingMode.split(";");
            for (String str : stlMethodPars) {
              String[] temp = str.split("=");
              if (temp.length > 1) {
                if(temp[0].equals("FS"))
                {
                  String[] temp1 = temp[1].split("\\+");
                  for (String str1 : temp1) {
                    if(str1.equals("DS"))
                    {
                      stlMethod[0] = true;
                    }
                    else if(str1.equals("RT"))
                    {
                      stlMethod[1] = true;
                    }
                    else if(str1.equals("FEE"))
                    {
                      stlMethod[2] = true;
                    }
                    else if(str1.equals("MON"))
                    {
                      stlMethod[3] = true;
                    }
                  }
                }
                else if(temp[0].equals("LS"))
                {
                  String[] temp1 = temp[1].split("\\+");
                  for (String str1 : temp1) {
                    if(str1.equals("DS"))
                    {
                      leastStlMethods[0] = true;
                    }
                    else if(str1.equals("RT"))
                    {
                      leastStlMethods[1] = true;
                    }
                    else if(str1.equals("FEE"))
                    {
                      leastStlMethods[2] = true;
                    }
                    else if(str1.equals("MON"))
                    {
                      leastStlMethods[3] = true;
                    }
                  }
                }
              }
            }
          }

          boolean isDsStld = BoolStr.getBoolean(dsStld);
          boolean isRtStld = BoolStr.getBoolean(rtStld);
          boolean isFeeStld = BoolStr.getBoolean(feeStld);
          boolean isMonStld = BoolStr.getBoolean(monStld);

          if(!reverse)
          {
            boolean isDs = false;
            boolean isRt = false;
            boolean isFee = false;
            boolean isMon = false;

            permitted = permitted && (progress.equals("JD") || progress.equals("RP") || progress.equals("RL")
                || progress.equals("RI") || progress.equals("ST") || progress.equals("RT"))
                && !(lastRpoOp.equals("TO") && !lastIsRev);

            // DS becomes postable for a return only after the "JD" and "RP" stages, and for a
            // replacement only after "RL" as well. RT needs a replacement to be past "RL". FEE
            // needs a repair to be past "JD". MON needs the order to be settled or returned.
            isDs = (permitted && !isDsStld && (!lastJdgRslt.equals("R") || (!progress.equals("JD") && !progress.equals("RP")))
                     && (!lastJdgRslt.equals("L") || (!progress.equals("JD") && !progress.equals("RP") && !progress.equals("RL"))));
            isRt = (permitted && !isRtStld && (!lastJdgRslt.equals("L") || (!progress.equals("JD") && !progress.equals("RP") && !progress.equals("RL"))));
            isFee = (permitted && !isFeeStld && (!lastJdgRslt.equals("P") || !progress.equals("JD")));
            isMon = (permitted && !isMonStld && (progress.equals("ST") || progress.equals("RT")));

            if(postSteppingMode.length() == 0) // ALL
            {
              // With no stepping mode, the requested inclusion flags must match exactly the parts
              // that are currently postable. Asking for too few parts is refused just like asking
              // for too many.
              permitted = permitted &&
                          (isDs == BoolStr.getBoolean(dsIncld)) &&
                          (isRt == BoolStr.getBoolean(rtIncld)) &&
                          (isFee == BoolStr.getBoolean(feeIncld)) &&
                          (isMon == BoolStr.getBoolean(monIncld));
            }
            else if(BoolStr.getBoolean(isFirstSettle)) // FS+
            {
              // In stepped mode, each part named for the chosen settlement must be postable. Parts
              // not named are not checked.
              permitted = permitted &&
                          (!stlMethod[0] || isDs) &&
                          (!stlMethod[1] || isRt) &&
                          (!stlMethod[2] || isFee) &&
                          (!stlMethod[3] || isMon);
            }
            else if(BoolStr.getBoolean(isFinalSettle)) // LS+
            {
              permitted = permitted &&
                          (!leastStlMethods[0] || isDs) &&
                          (!leastStlMethods[1] || isRt) &&
                          (!leastStlMethods[2] || isFee) &&
                          (!leastStlMethods[3] || isMon);
            }
          }
          else
          {
            if(postSteppingMode.length() == 0) // ALL
            {
              // When reversing with no stepping mode, at least one requested part must equal its
              // settled flag and already be settled.
              permitted = permitted &&
                          (dsIncld.equals(dsStld) && isDsStld || rtIncld.equals(rtStld) && isRtStld ||
                           feeIncld.equals(feeStld) && isFeeStld || monIncld.equals(monStld) && isMonStld) &&
                          !(lastRpoOp.equals("TO") && !lastIsRev);
            }
            else if(BoolStr.getBoolean(isFirstSettle)) // FS+
            {
              permitted = permitted &&
                          (!stlMethod[0] || isDsStld) &&
                          (!stlMethod[1] || isRtStld) &&
                          (!stlMethod[2] || isFeeStld) &&
                          (!stlMethod[3] || isMonStld);
            }
            else if(BoolStr.getBoolean(isFinalSettle)) // LS+
            {
              permitted = permitted &&
                          (!leastStlMethods[0] || isDsStld) &&
                          (!leastStlMethods[1] || isRtStld) &&
                          (!leastStlMethods[2] || isFeeStld) &&
                          (!leastStlMethods[3] || isMonStld);
            }
          }

          if(!permitted)
          {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
                                                     DataModel.getDefault().getCaption("RPO"),
                                                     data[i],
                                                     DataModel.getDefault().getCaption("POST_ACCOUNT")));
          }
        }
      }

      // Only the first order is re-read. Its latest step now reflects any step inserted above, and
      // its operating and transfer-out destination values are used for the whole document.
      selectRpoSQL.setString("RPO_NUM", data[0]);
      ResultSet rs = selectRpoSQL.executeQuery();
      rs.next();
      opUnitId = rs.getBigDecimal("OP_UNIT_ID");
      opWarehId = rs.getBigDecimal("OP_WAREH_ID");
      cpdUnitId = rs.getBigDecimal("CPD_UNIT_ID");
      cpdWarehId = rs.getBigDecimal("CPD_WAREH_ID");

      //若為審定或轉入則新增轉入單，並進行登打、檢查、過賬等動作
      if(rpoOp.equals("AM") || rpoOp.equals("TI"))
      {
        RepairTransferInOrderHome rtiHome = (RepairTransferInOrderHome)
            WaiterFactory.getWaiter(RepairTransferInOrderHome.class);
        VariantHolder vh = new VariantHolder();
        vh.value = new RecordSet[]
            {new RecordSet(), new RecordSet(), new RecordSet()};
        if (!rtiHome.getStructure(vh, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        RecordSet main = ( (RecordSet[]) vh.value)[0];
        RecordSet detail = ( (RecordSet[]) vh.value)[1];

        HashMap fieldMap = new HashMap();

        //main
        Record rcd = main.append();
        rcd.getField("DOC_DATE").setDate(now);
        // The document is issued by the caller's warehouse. For "AM" both source and target are
        // this warehouse.
        rcd.getField("WAREH_ID").setNumber(warehId);
        rcd.getField("UNIT_HIER_ID").setString(unitHierId);
        if(rpoOp.equals("AM"))
        {
          rcd.getField("FROM_UNIT_ID").setNumber(ownerId);
          rcd.getField("FROM_WAREH_ID").setNumber(warehId);
        }
        else
        {
          // For a transfer-in the source is the latest step's operator. When reversing, it is the
          // transfer-out destination recorded on that step.
          rcd.getField("FROM_UNIT_ID").setNumber(reverse ? cpdUnitId : opUnitId);
          rcd.getField("FROM_WAREH_ID").setNumber(reverse ? cpdWarehId : opWarehId);
        }
        rcd.getField("RTI_OP").setString(rpoOp);
        rcd.getField("IS_REV").setString(BoolStr.getString(reverse));
        // Each order counts as one document and one unit, so both totals equal the batch size.
        rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
        rcd.getField("TTL_QTY").setNumber(new BigDecimal(data.length));
        rcd.post();

        //detail
        for (int i = 0; i < data.length; i++) {
          String sql =
              "SELECT A.RPO_NUM, A.REP_PROD_ID AS PROD_ID, A.REMARKS, A.LAST_STEP_NUM,B.OP_UNIT_ID,B.OP_WAREH_ID FROM RPO A LEFT OUTER JOIN RPO_OP B ON " +
              "(A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) WHERE A.RPO_NUM = :RPO_NUM ";
          adhocSQL.prepare(sql);
          adhocSQL.setString("RPO_NUM",
                             data[i]);
          RecordSet tempSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
          rcd = detail.append();
          // Record 0 exists because every order was locked and read in the loop above.
          rcd.copyFrom(tempSet.getRecord(0), fieldMap);
          rcd.post();
        }
        DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
        infoImages[0] = new DeltaRecordSet();
        infoImages[1] = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
        RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
        VariantHolder keyValue = new VariantHolder();
        VariantHolder mainKey = new VariantHolder();
        // The document is added, confirmed, checked and executed in that order. Each step needs
        // the key returned by add, and the first failure aborts and rolls back everything.
        if (!rtiHome.add(null, infoImages, keyValue, mainKey, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtiHome.confirm(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtiHome.check(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtiHome.execute(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
      }
      //若為退回或轉出則新增轉出單，並進行登打、檢查、過賬等動作
      if(rpoOp.equals("RT") || rpoOp.equals("TO"))
      {
        RepairTransferOutOrderHome rtoHome = (RepairTransferOutOrderHome)
            WaiterFactory.getWaiter(RepairTransferOutOrderHome.class);
        VariantHolder vh = new VariantHolder();
        vh.value = new RecordSet[]
            {new RecordSet(), new RecordSet(), new RecordSet()};
        if (!rtoHome.getStructure(vh, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        RecordSet main = ( (RecordSet[]) vh.value)[0];
        RecordSet detail = ( (RecordSet[]) vh.value)[1];

        HashMap fieldMap = new HashMap();

        //main
        Record rcd = main.append();
        rcd.getField("DOC_DATE").setDate(now);
        rcd.getField("WAREH_ID").setNumber(warehId);
        rcd.getField("UNIT_HIER_ID").setString(unitHierId);
        if(rpoOp.equals("RT"))
        {
          // A return sends the goods to this owner and warehouse itself.
          rcd.getField("TO_UNIT_ID").setNumber(ownerId);
          rcd.getField("TO_WAREH_ID").setNumber(warehId);
        }
        else
        {
          // A transfer-out goes to the destination given in TRANSFER_OUT_DATA. When reversing, it
          // goes to the destination recorded on the latest step.
          rcd.getField("TO_UNIT_ID").setNumber(reverse ? cpdUnitId : tiUnitId);
          rcd.getField("TO_WAREH_ID").setNumber(reverse ? cpdWarehId : tiWarehId);
        }
        rcd.getField("RTO_OP").setString(rpoOp);
        rcd.getField("IS_REV").setString(BoolStr.getString(reverse));
        rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
        rcd.getField("TTL_QTY").setNumber(new BigDecimal(data.length));
        rcd.post();

        //detail
        for (int i = 0; i < data.length; i++) {
          String sql =
              "SELECT A.RPO_NUM, A.REP_PROD_ID AS PROD_ID, A.REMARKS, A.LAST_STEP_NUM,B.OP_UNIT_ID,B.OP_WAREH_ID FROM RPO A LEFT OUTER JOIN RPO_OP B ON " +
              "(A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) WHERE A.RPO_NUM = :RPO_NUM ";
          adhocSQL.prepare(sql);
          adhocSQL.setString("RPO_NUM",
                             data[i]);
          RecordSet tempSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
          rcd = detail.append();
          rcd.copyFrom(tempSet.getRecord(0), fieldMap);
          rcd.post();
        }
        DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
        infoImages[0] = new DeltaRecordSet();
        infoImages[1] = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
        RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
        VariantHolder keyValue = new VariantHolder();
        VariantHolder mainKey = new VariantHolder();
        if (!rtoHome.add(null, infoImages, keyValue, mainKey, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtoHome.confirm(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtoHome.check(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        if (!rtoHome.execute(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
      }
      //維修結算直接呼叫API的過賬接口
      if(rpoOp.equals("PS"))
      {
        RepairSettleOrderHome rsoHome = (RepairSettleOrderHome)
            WaiterFactory.getWaiter(RepairSettleOrderHome.class);
        VariantHolder vh = new VariantHolder();
        vh.value = new RecordSet[]
            {new RecordSet(), new RecordSet()};
        if (!rsoHome.getStructure(vh, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        RecordSet main = ( (RecordSet[]) vh.value)[0];
        RecordSet detail = ( (RecordSet[]) vh.value)[1];

        HashMap fieldMap = new HashMap();

        //main
        Record rcd = main.append();
        rcd.getField("UNIT_HIER_ID").setString(unitHierId);
        // The settle document receives the caller's raw IS_REV string, not a normalised flag.
        rcd.getField("IS_REV").setString(isRev);
        rcd.getField("RT_INCLD").setString(rtIncld);
        rcd.getField("DS_INCLD").setString(dsIncld);
        rcd.getField("FEE_INCLD").setString(feeIncld);
        rcd.getField("MON_INCLD").setString(monIncld);
        rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
        rcd.post();

        //detail
        for (int i = 0; i < data.length; i++) {
          // Settle detail needs only the order number and remarks.
          String sql =
              "SELECT A.RPO_NUM, A.REMARKS FROM RPO A WHERE A.RPO_NUM = :RPO_NUM ";
          adhocSQL.prepare(sql);
          adhocSQL.setString("RPO_NUM",
                             data[i]);
          RecordSet tempSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
          rcd = detail.append();
          rcd.copyFrom(tempSet.getRecord(0), fieldMap);
          rcd.post();
        }
        DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
        infoImages[0] = new DeltaRecordSet();
        infoImages[1] = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
        RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
        VariantHolder keyValue = new VariantHolder();
        VariantHolder mainKey = new VariantHolder();
        // Short-circuiting stops at the first failed step, leaving its message in errorHolder.
        if (!rsoHome.add(null, infoImages, keyValue, mainKey, errorHolder) ||
            !rsoHome.confirm(keyValue.value,null,errorHolder)||
            !rsoHome.check(keyValue.value, null, errorHolder)||
            !rsoHome.execute(keyValue.value, null, errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
      }

      // The extension hook runs only after every order and document has succeeded, and it receives
      // the original order numbers.
      WedgeManager.run(RepairOrderWaiter.class.getName() + ".process", args);

      return true;
    }
    catch (Exception ex) {
      // Any exception, including a failed hook, becomes the error message and marks the
      // transaction for rollback. A batch therefore succeeds or fails as a whole.
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
