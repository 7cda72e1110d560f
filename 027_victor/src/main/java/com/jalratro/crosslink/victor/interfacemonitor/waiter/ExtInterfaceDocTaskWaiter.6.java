package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

/**
 * Generates one external-interface document task: switches the session to an interface user,
 * builds the local documents for the task, registers the result, and restores the caller's session
 * on every exit path.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
  /**
   * This is an instance field, not a constant: generate overwrites it per call, so an interface
   * other than SAP_DRP or CP_DRP runs with whatever value the previous call left behind.
   */
  private String USER_CODE = "INTF_USER";

  @Override
  public boolean generate(Object taskKey, VariantHolder<String> errMsg)
      throws RemoteException {
    try { // catch block at end

      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysPersonnelHome sysPersonnelHome = (SysPersonnelHome) WaiterFactory
          .getWaiter(SysPersonnelHome.class);
      // Captured before grantPasskey so the finally block knows whether the passkey existed
      // beforehand.
      boolean hasPasskey = sysUserPa.hasPasskey();
      // The caller's session identity is saved here, before the context is switched, so it can be
      // restored afterwards.
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");
      String userCode = (String) WaiterFactory.getSession().getContext()
          .getTopic("USER_CODE");
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      // taskKey must be an Object[] of at least five elements in this order: interface dict,
      // process id, task doc type, task doc unit id, task doc number; a shorter array or wrong
      // types fail with an exception caught below.
      String intfDict = (String) ((Object[]) taskKey)[0];
      String processId = (String) ((Object[]) taskKey)[1];
      String taskDocType = (String) ((Object[]) taskKey)[2];
      BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) taskKey)[3];
      String taskDocNum = (String) ((Object[]) taskKey)[4];
      // Stays empty when intfDict matches neither known interface; the queries below bind the
      // literal "CP" regardless of this value.
      String sysId = "";
      if (intfDict.equals(ExtInterfaceDict.SAP_DRP)) {
        USER_CODE = "SAPUSER";
        sysId = "SAP";
      } else if (intfDict.equals(ExtInterfaceDict.CP_DRP)) {
        USER_CODE = "INTF_USER";
        sysId = "CP";
      }
      try { // finally block at end

        // From here on, downstream waiters see the task's unit as the owner and the interface user
        // as the operator, so generated documents are attributed to them.
        WaiterFactory.getSession().getContext()
            .registerTopic("OWNER_ID", taskDocUnitId);
        WaiterFactory.getSession().getContext()
            .registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
        WaiterFactory.getSession().getContext().registerTopic("USER_CODE",
            USER_CODE);
        // Granted after the identity switch so the helper calls below run with passkey rights.
        sysUserPa.grantPasskey();

        // One statement is reused for every query; each prepare replaces the previous SQL, so
        // parameters must be set again after each prepare.
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
            .getWaiter(SysInformationHome.class);
        ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
            .getWaiter(ExtInterfaceDocTaskHome.class);

        // 查询任务信息
        VariantHolder<Object> data = new VariantHolder<Object>();
        // get fills data.value in place, so it must hold a RecordSet before the call.
        data.value = new RecordSet();
        if (!scalerInterfaceDocTaskHome.get(taskKey, data, errMsg))
          throw new Exception((String) errMsg.value);
        RecordSet intertaceDs = (RecordSet) data.value;
        // Assumes get returned at least one record; an empty result fails here with an exception.
        String taskSrcDocType = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_TYPE")
            .getString();
        BigDecimal taskSrcDocUnitId = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_UNIT_ID")
            .getNumber();
        String taskSrcDocNum = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_NUM")
            .getString();
        BigDecimal delivWarehId = intertaceDs.getRecord(0).getField("DELIV_WAREH_ID")
            .getNumber();
        String delivWarehCode = intertaceDs.getRecord(0).getField("DELIV_WAREH_CODE")
            .getString();
        BigDecimal rcvWarehId = intertaceDs.getRecord(0).getField("RCV_WAREH_ID")
            .getNumber();
        String rcvWarehCode = intertaceDs.getRecord(0).getField("RCV_WAREH_CODE")
            .getString();
        String taskDocUnitCode = intertaceDs.getRecord(0).getField("TASK_DOC_UNIT_CODE").getString();

        // The helper that produces a document stores its result as a HashMap in backfills.value;
        // that map drives the registration at the end.
        VariantHolder<Object> backfills = new VariantHolder<Object>();
        HashMap<String, Object> optionData = new HashMap<String, Object>();
        // Process 10001 is the delivery-notice flow built from EXT_DOC_DELIV and its detail rows.
        if (processId.equals("10001")) {
          // This flow cannot run without a source document type, so it fails early before any
          // query.
          if (taskSrcDocType == null || taskSrcDocType.trim().length() <= 0) {
            // 原始单据类别为空，抛出异常终止程序
            throw new IllegalArgumentException("原始单据类别为空，接口不支持该业务");
          }
          // 读取主表信息
          RecordSet ds = new RecordSet();
          st.prepare(" SELECT  A.EXT_SYS_ID, B.UNIT_ID, A.DOC_UNIT_CODE, B.UNIT_NAME," +
              "A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE,   C1.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, C1.UNIT_NAME AS DELIV_UNIT_NAME,   C.UNIT_ID AS DELIV_WAREH_ID, " +
              "A.DELIV_WAREH_CODE, C.UNIT_NAME AS DELIV_WAREH_NAME,   A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, " +
              "A.SRC_DOC_UNIT_CODE, D.UNIT_NAME AS SRC_DOC_UNIT_NAME,   A.SRC_DOC_NUM, E.UNIT_ID AS RCV_UNIT_ID, A.RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME,   " +
              "F.UNIT_ID AS RCV_WAREH_ID, A.RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME,   A.BUSI_TYPE, A.UNIT_HIER_ID," +
              "A.ABOLISHED, A.AUTO_EXEC, A.TTL_VAL, A.TTL_QTY, A.TTL_BOX,    G.PRSNL_ID AS OPR_ID, A.OPR_CODE, G.FULL_NAME AS OPR_NAME,A.OP_TIME,   A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4," +
              " A.ATTR_5, A.ATTR_6, A.ATTR_7, A.ATTR_8,  A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME,A.HAND_MSG  FROM (((((((EXT_DOC_DELIV A   " +
              "LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_CODE = B.UNIT_CODE ))   " +
              "LEFT OUTER JOIN SYS_UNIT C1 ON (A.DELIV_UNIT_CODE = C1.UNIT_CODE ))   " +
              "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_WAREH_CODE = C.UNIT_CODE ))   " +
              "LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE = D.UNIT_CODE ))   " +
              "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_CODE = E.UNIT_CODE ))   " +
              "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_CODE = F.UNIT_CODE ))  " +
              "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_CODE = G.PRSNL_CODE ))" +
              "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.DOC_UNIT_CODE= :UNIT_CODE AND A.DOC_NUM= :DOC_NUM");
          st.setString("EXT_SYS_ID", "CP");
          st.setString("UNIT_CODE", taskDocUnitCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
          // 读取明细数据
          RecordSet dtlDs = new RecordSet();
          st.prepare(" SELECT B.PROD_ID, A.PROD_CODE,  B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID," +
              "B.EDITION, B.SPEC_ID,  C.SPEC_GRP_ID,  A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL,   A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5  " +
              "FROM ((EXT_DOC_DELIV_DTL A   LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE))   " +
              "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
              "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.DOC_UNIT_CODE= :UNIT_CODE AND A.DOC_NUM= :DOC_NUM");
          st.setString("EXT_SYS_ID", "CP");
          st.setString("UNIT_CODE", taskDocUnitCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
          optionData.put("MASTER", ds);
          optionData.put("DTL", dtlDs);
          // Every ds.getRecord(0) read assumes the master query found the row; a missing external
          // document fails here.
          boolean abolished = BoolStr.getBoolean(ds.getRecord(0).getField("ABOLISHED").getString());
          String srcDocType = ds.getRecord(0).getField("SRC_DOC_TYPE").getString();
          String srcDocNum = ds.getRecord(0).getField("SRC_DOC_NUM").getString();
          BigDecimal srcDocUnitId = ds.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
          String docType = ds.getRecord(0).getField("DOC_TYPE").getString();
          String docNum = ds.getRecord(0).getField("DOC_NUM").getString();
          // With a source document number, the flow follows the existing source chain; without
          // one, a new business document is generated from the delivery data.
          if (srcDocNum != null && srcDocNum.trim().length() > 0) {
            // 以原始单据为准
            if ("PUC".equals(srcDocType)) {
              // 采购业务
              if ("PUC".equals(docType)) {
                // 需求是采购合同
                if (!excutePuc(optionData, backfills, errMsg))
                  throw new Exception((String) errMsg.value);
              } else if ("GDN".equals(docType)) {
                // 销售业务
                PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory
                    .getWaiter(PurchaseContractHome.class);
                // The peer key of the purchase contract is the related sales contract key,
                // returned as {unitId, docNum}.
                Object slcKey = purchaseContractHome.getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
                String slcNum = (String) ((Object[]) slcKey)[1];
                Object gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
                // A null key or null part means no delivery notice exists yet for that contract;
                // when one already exists, nothing is generated and backfills stays empty, so
                // registration is skipped.
                if (gdnKey == null || ((Object[]) gdnKey)[0] == null
                    || ((Object[]) gdnKey)[1] == null) {
                  // 未生成出货通知书
                  SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory.getWaiter(SalesContractHome.class);
                  // SalesContractHome.get fills an array of eight record sets; only the first, the
                  // contract master, is read here.
                  data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                      new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                  };
                  // The contract is read with the contract's own unit as owner; this OWNER_ID is
                  // not reset until the finally block.
                  WaiterFactory.getSession().getContext()
                      .registerTopic("OWNER_ID", slcUnitId);
                  if (!salesContractHome.get(slcKey, data, errMsg))
                    throw new Exception((String) errMsg.value);
                  RecordSet slcDs = ((RecordSet[]) data.value)[0];
                  String implByIns = slcDs.getRecord(0).getField("IMPL_BY_INS")
                      .getString();
                  boolean fillByIns = BoolStr.getBoolean(implByIns);
                  // IMPL_BY_INS chooses between generating a sales order directly and running a
                  // delivery-notice task against the sending warehouse.
                  if (fillByIns) {
                    // 实施方式-按指令实施
                    if (!generateSlo(optionData, backfills, errMsg))
                      throw new Exception((String) errMsg.value);
                  } else {
                    // 实施方式-出货通知
                    if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId,
                        optionData, backfills, errMsg))
                      throw new Exception((String) errMsg.value);
                  }
                }
              }
            } else if ("TFN".equals(srcDocType)) {
              // 调拨业务
              if (!excuteTfn(optionData, backfills, errMsg))
                throw new Exception((String) errMsg.value);
            } else if ("PRC".equals(srcDocType)) {
              if ("PRC".equals(docType)) {
                // 需求是采购退货合同
                if (!excutePrc(optionData, backfills, errMsg))
                  throw new Exception((String) errMsg.value);
              } else if ("GRN".equals(docType)) {
                // 需求是退货入库
                PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory
                    .getWaiter(PurchaseReturnContractHome.class);
                Object srcKey = purchaseReturnContractHome
                    .getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                BigDecimal srcUnitId = (BigDecimal) ((Object[]) srcKey)[0];
                String srcNum = (String) ((Object[]) srcKey)[1];
                if (!excuteGrnTask("SRC", srcUnitId, srcNum, rcvWarehId,
                    optionData, backfills, errMsg))
                  throw new Exception((String) errMsg.value);
              }
            }
          } else {
            // 以业务单据为准
            if (srcDocType.equals("TFN")) {
              if (!generateTfn(optionData, backfills, errMsg))
                throw new Exception((String) errMsg.value);
            } else if (srcDocType.equals("SAN")) {
              if (!generateSan(optionData, backfills, errMsg))
                throw new Exception((String) errMsg.value);
            } else if (srcDocType.equals("SLC")) {
              if (!generateSlc(optionData, backfills, errMsg))
                throw new Exception((String) errMsg.value);
            }
          }
        } else if (processId.equals("10003")) {
          // 读取主表信息
          RecordSet ds = new RecordSet();
          st.prepare(" SELECT  A.EXT_SYS_ID, B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, A.TPN_NUM," +
              " A.DOC_DATE, A.TP_TYPE, A.PRC_SCP, A.RSV_UNIT, A.UNIT_HIER_ID, A.HAND_ON, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE,  " +
              "E.PRSNL_ID AS OPR_ID, A.OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME,  A.REMARKS," +
              " A.ATTR_1,  A.ATTR_2,  A.ATTR_3,  A.ATTR_4,  A.ATTR_5," +
              "  A.ATTR_6,  A.ATTR_7,  A.ATTR_8  FROM ((EXT_TPN A INNER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE))" +
              " LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_CODE = E.PRSNL_CODE))  " +
              "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
          st.setString("EXT_SYS_ID", "CP");
          st.setString("UNIT_CODE", taskDocUnitCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
          // 读取明细
          RecordSet dtlDs = new RecordSet();
          st.prepare("SELECT A.EXT_SYS_ID, A.UNIT_CODE, C.UNIT_ID, C.UNIT_NAME," +
              " A.TPN_NUM, B.PROD_CLS_ID, A.PROD_CLS_CODE, B.PROD_NAME, B.EDITION," +
              " B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, " +
              "A.SPEC_OFR, A.REMARKS  FROM ((EXT_TPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_CODE = B.PROD_CLS_CODE)) " +
              " INNER JOIN SYS_UNIT C ON (A.UNIT_CODE = C.UNIT_CODE))  " +
              "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
          st.setString("EXT_SYS_ID", "CP");
          st.setString("UNIT_CODE", taskDocUnitCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
          // 读取SCP_DTL信息
          RecordSet scpDs = new RecordSet();
          st.prepare("SELECT  B.UNIT_ID AS RETAILER_ID, A.RETAILER_NUM, " +
              "B.UNIT_NAME AS RETAILER_NAME, A.SHOP_CODE, C.UNIT_CODE AS SHOP_NUM, " +
              "C.UNIT_ID AS SHOP_ID, C.UNIT_NAME AS SHOP_NAME" +
              " FROM ((EXT_TPN_SCP A  LEFT OUTER JOIN SYS_UNIT B ON (A.RETAILER_NUM = B.UNIT_CODE))" +
              " LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_CODE = C.UNIT_CODE)) WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
          st.setString("EXT_SYS_ID", "CP");
          st.setString("UNIT_CODE", taskDocUnitCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), scpDs);
          optionData.put("MASTER", ds);
          optionData.put("DTL", dtlDs);
          optionData.put("SCP_DTL", scpDs);
          if (!generateTpn(optionData, backfills, errMsg))
            throw new Exception((String) errMsg.value);
        } else if (processId.equals("10007")) {
          if (taskSrcDocType == null || taskSrcDocType.trim().length() <= 0) {
            // 原始单据类别为空，抛出异常终止程序
            throw new IllegalArgumentException("原始单据类别为空，接口不支持该业务");
          }
          // 读取主表信息
          RecordSet ds = new RecordSet();
          st.prepare(" SELECT A.EXT_SYS_ID, B.UNIT_ID AS RCV_UNIT_ID , A.GRN_NUM, A.DOC_DATE," +
              " C.UNIT_ID AS RCV_WAREH_ID,  A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, E.UNIT_ID AS DELIV_UNIT_ID," +
              "  F.UNIT_ID AS DELIV_WAREH_ID, A.BUSI_TYPE,  A.AUTO_EXEC, A.TTL_QTY," +
              "  A.TTL_VAL, A.TTL_BOX, A.ABOLISHED,   A.ORG_STB_NUM, A.OP_TIME, G.UNIT_ID AS FWDR_ID," +
              "  A.TRK_NUM,  A.REMARKS, A.EXT_ATTR_1, A.EXT_ATTR_2, A.EXT_ATTR_3," +
              " A.EXT_ATTR_4, A.EXT_ATTR_5, A.EXT_ATTR_6, A.EXT_ATTR_7, A.EXT_ATTR_8  " +
              "FROM ((((((EXT_GRN A " +
              "  LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE) ) " +
              "LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_CODE=C.UNIT_CODE ))  " +
              "LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE))  " +
              "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_CODE=E.UNIT_CODE))  " +
              "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_CODE=F.UNIT_CODE))  " +
              "LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_CODE=G.UNIT_CODE))  WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :DOC_NUM");
          st.setString("WAREH_CODE", rcvWarehCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
          // 读取明细数据
          RecordSet dtlDs = new RecordSet();
          st.prepare("SELECT B.PROD_ID, B.PROD_CLS_ID, B.PROD_CODE, C.PROD_NAME, " +
              " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.QTY, A.LINE_NUM, A.REMARKS  " +
              "FROM ((EXT_GRN_DTL A  LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE))  " +
              "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
              " WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :DOC_NUM");
          st.setString("WAREH_CODE", rcvWarehCode);
          st.setString("DOC_NUM", taskDocNum);
          RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
          optionData.put("MASTER", ds);
          optionData.put("DTL", dtlDs);
          boolean abolished = BoolStr.getBoolean(ds.getRecord(0).getField("ABOLISHED").getString());
          // Receipt needs the task's source document number, since excuteGrnTask locates the
          // document to receive by it.
          if (taskSrcDocNum == null || taskSrcDocNum.trim().length() <= 0) {
            throw new IllegalArgumentException("原始单据编号为空，DRP无法根据入库任务入库，接口不支持该业务(如果由外部系统发起的直接入库，会在处理发货时自动入库)");
          }
          if (!excuteGrnTask(taskSrcDocType, taskSrcDocUnitId, taskSrcDocNum, rcvWarehId, optionData, backfills, errMsg))
            throw new Exception((String) errMsg.value);
        } else if (processId.equals("10002")) {
          // 读取主表信息
          RecordSet ds = new RecordSet();
          st.prepare("  SELECT A.EXT_SYS_ID, A.SHOP_CODE,B.UNIT_ID AS SHOP_ID, B.UNIT_NAME AS SHOP_NAME,A.RLB_NUM,A.DOC_DATE, " +
              " A.FSCL_DATE, C.UNIT_ID,A.UNIT_CODE, C.UNIT_NAME,  C.UNIT_ID AS FSCL_UNIT_ID, A.FSCL_UNIT_CODE,C.UNIT_NAME AS FSCL_UNIT_NAME," +
              " A.SHOP_TYPE,A.COUNTER_ID,A.LOC_ADOPTED,  A.RLB_KIND,D.PRSNL_ID AS CUST_ID, A.CUST_CODE, D.FULL_NAME AS CUST_NAME, " +
              " E.UNIT_ID AS CUST_OWNER_ID, A.CUST_OWNER_CODE, E.UNIT_NAME AS CUST_OWNER_NAME, " +
              " A.CARD_NUM,A.CUST_VALD,A.TTL_QTY,A.TTL_VAL, " +
              " A.TTL_PAY_VAL,A.PAY_TH_VAL,A.PNT_ENC,A.PNT_PS,A.EGC_VAL,A.STL_TH_VAL,A.APV_REQD, " +
              " A.APVR_ID,A.OPR_ID,A.OP_TIME,A.EXTR_ID,A.EXEC_TIME,A.EFFECTIVE,A.PROGRESS," +
              "  F.UNIT_ID AS SL_SHOP_ID, A.SL_SHOP_CODE, F.UNIT_NAME AS SL_SHOP_NAME, " +
              " G.UNIT_ID AS DELIV_SHOP_ID, A.DELIV_SHOP_CODE, G.UNIT_NAME AS DELIV_SHOP_NAME, " +
              " A.SL_RLB_NUM,A.BK_RLB_NUM, A.ABOLISHED, A.REVERSED,A.IS_REV,A.ORG_RLB_NUM,A.CUO_NUM, " +
              " A.CMA_UNIT_CODE,A.CMA_NUM,A.AP_BAL,A.AP_TH_RATE,A.AP_TH_BAL, " +
              " A.GDN_NUM,A.GRN_NUM,A.REMARKS,A.SYN_SN,A.RLB_ATTR_1,A.RLB_ATTR_2,A.SYN_FLAG, " +
              " A.SYN_TIME,A.HAND_STATUS,A.HAND_TIME,A.HAND_MSG   " +
              "FROM EXT_RLB A  LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_CODE=D.PRSNL_CODE)  " +
              "LEFT OUTER JOIN SYS_UNIT E ON (A.CUST_OWNER_CODE=E.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_UNIT F ON (A.SL_SHOP_CODE=F.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_SHOP_CODE=G.UNIT_CODE)  " +
              "WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
              " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
          // Retail rows are matched through the shop's unit id, which must equal the task's
          // document unit id.
          st.setBigDecimal("SHOP_ID", taskDocUnitId);
          st.setString("DOC_NUM", taskDocNum);
          st.setString("EXT_SYS_ID", "CP");
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
          // 读取明细数据
          RecordSet dtlDs = new RecordSet();
          st.prepare(" SELECT  A.LINE_NUM,A.ROW_NUM,C.PROD_ID,A.PROD_CODE,C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, " +
              " A.UNIT_PRICE,A.DISC_RATE,A.FNL_PRICE,A.QTY,A.VAL,A.RT_MODE,A.ORG_UNIT_PRICE, " +
              " A.ORG_DISC_RATE,A.ORG_FNL_PRICE,A.COUNTER_ID,A.LOC_ID, E.PRSNL_ID AS SELLER_ID, A.SELLER_CODE, E.FULL_NAME AS SELLER_NAME, " +
              " A.MPR_RSN, A.BKS_MODE,A.TSU_UNIT_ID, " +
              " A.TSU_ID, A.GROUP_ID, A.REMARKS, A.RLB_DTL_ATTR_1, A.RLB_DTL_ATTR_2, A.RVS_VAL  " +
              "FROM ((((EXT_RLB_DTL A INNER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE))  " +
              "LEFT OUTER JOIN PRODUCT C ON (A.PROD_CODE=C.PROD_CODE))  " +
              "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID=D.PROD_CLS_ID))  " +
              "LEFT OUTER JOIN SYS_PRSNL E ON (A.SELLER_CODE=E.PRSNL_CODE))  " +
              "WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
              " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
          st.setBigDecimal("SHOP_ID", taskDocUnitId);
          st.setString("DOC_NUM", taskDocNum);
          st.setString("EXT_SYS_ID", "CP");
          RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

          // 读取付款信息
          RecordSet payDs = new RecordSet();
          st.prepare(" SELECT  A.LINE_NUM, C.PAY_MODE_ID," +
              " A.PAY_MODE_CODE, A.CURR_ID, A.CARD_NUM, " +
              "A.ORG_PAY_VAL, A.EXCH_RATE,  A.PAY_VAL, A.TH_RATE," +
              " A.REF_NUM, A.SWF_NUM, A.CARD_VALD  FROM EXT_RLB_PAY A   " +
              "LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE) " +
              " LEFT OUTER JOIN PAY_MODE C ON (A.PAY_MODE_CODE=C.PAY_MODE_CODE)" +
              " WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
              " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
          st.setBigDecimal("SHOP_ID", taskDocUnitId);
          st.setString("DOC_NUM", taskDocNum);
          st.setString("EXT_SYS_ID", "CP");
          RecordSetHelper.loadFromResultSet(st.executeQuery(), payDs);
          optionData.put("MASTER", ds);
          optionData.put("DTL", dtlDs);
          optionData.put("PAY", payDs);
          if (!generateRlb(optionData, backfills, errMsg))
            throw new Exception((String) errMsg.value);
          // 判断是否需要生成调拨单
          String shopCode = ds.getRecord(0).getField("SHOP_CODE").getString();
          String delivShopCode = ds.getRecord(0).getField("DELIV_SHOP_CODE").getString();
          String abolished = ds.getRecord(0).getField("ABOLISHED").getString();
          // A transfer is needed only for a non-abolished retail document whose delivering shop is
          // given and differs from the selling shop.
          if ((!BoolStr.getBoolean(abolished)
              && delivShopCode != null && delivShopCode.trim().length() > 0)
              && !shopCode.equals(delivShopCode)) {
            // 发货店铺与实际零售店铺不相同，获取零售单号
            HashMap<String, Object> resultMap = (HashMap<String, Object>) backfills.value;
            String genRlbNum = (String) resultMap.get("REL_DOC_NUM");
            String remarks = (String) resultMap.get("REMARKS");
            String tfnNum = "无";
            String gdnNum = "无";
            // 查询零售单主表信息
            ds = new RecordSet();
            st.prepare("SELECT A.EXT_SYS_ID,A.RLB_NUM AS DOC_NUM,A.SL_RLB_NUM, " +
                "A.DOC_DATE, A.FSCL_DATE,  A.SHOP_CODE AS RCV_WAREH_CODE, B.UNIT_ID AS RCV_WAREH_ID," +
                " B.UNIT_NAME AS RCV_WAREH_NAME,  B2.UNIT_CODE AS RCV_UNIT_CODE," +
                " B2.UNIT_ID AS RCV_UNIT_ID, B2.UNIT_NAME AS RCV_UNIT_NAME," +
                "  A.DELIV_SHOP_CODE AS DELIV_WAREH_CODE ,D.UNIT_ID AS DELIV_WAREH_ID," +
                " D.UNIT_NAME AS DELIV_WAREH_NAME,  D2.UNIT_CODE AS DELIV_UNIT_CODE ," +
                "D2.UNIT_ID AS DELIV_UNIT_ID, D2.UNIT_NAME AS DELIV_UNIT_NAME,   ' ' AS UNIT_HIER_ID,  " +
                "'T' AS AUTO_EXEC, ' ' AS BUSI_TYPE, A.TTL_QTY, A.TTL_VAL,   " +
                "A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5, A.ATTR_6, A.ATTR_7, A.ATTR_8,A.REMARKS  " +
                "FROM ((((((EXT_RLB A   LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE))  " +
                "LEFT OUTER JOIN WAREH  B1 ON (B.UNIT_ID=B1.WAREH_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT  B2 ON (B1.OWNER_ID=B2.UNIT_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_SHOP_CODE=D.UNIT_CODE))  " +
                "LEFT OUTER JOIN WAREH  D1 ON (D.UNIT_ID=D1.WAREH_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT  D2 ON (D1.OWNER_ID=D2.UNIT_ID)) WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
            st.setBigDecimal("SHOP_ID", taskDocUnitId);
            st.setString("DOC_NUM", taskDocNum);
            st.setString("EXT_SYS_ID", "CP");
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            // 读取零售单明细数据
            dtlDs = new RecordSet();
            st.prepare("SELECT A.PROD_CODE, B.PROD_ID, B.PROD_CLS_ID," +
                " C.PROD_NAME, B.COLOR_ID, B.SPEC_ID,  A.QTY, A.VAL, A.FNL_PRICE,A.UNIT_PRICE, " +
                "A.DISC_RATE, A.REMARKS   FROM (((EXT_RLB_DTL A INNER JOIN SYS_UNIT A1 ON (A.SHOP_CODE=A1.UNIT_CODE))  " +
                "LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE=B.PROD_CODE))  " +
                "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID=C.PROD_CLS_ID)) " +
                "WHERE A1.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
                " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
            st.setBigDecimal("SHOP_ID", taskDocUnitId);
            st.setString("DOC_NUM", taskDocNum);
            st.setString("EXT_SYS_ID", "CP");
            RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
            // MASTER and DTL are replaced with the transfer-shaped data; the retail result remains
            // in resultMap.
            optionData.put("MASTER", ds);
            optionData.put("DTL", dtlDs);
            if (!generateTfn(optionData, backfills, errMsg))
              throw new Exception((String) errMsg.value);
            HashMap<String, Object> resultMap2 = (HashMap<String, Object>) backfills.value;
            String remarks2 = (String) resultMap2.get("REMARKS");
            // generateTfn reports the delivery notice as REL_DOC_NUM and the transfer as
            // REL_SRC_DOC_NUM; the retail result takes the transfer as its related source.
            gdnNum = (String) resultMap2.get("REL_DOC_NUM");
            tfnNum = (String) resultMap2.get("REL_SRC_DOC_NUM");
            resultMap.put("REL_SRC_DOC_NUM", tfnNum);
            resultMap.put("REL_SRC_DOC_UNIT_ID",
                resultMap2.get("REL_SRC_DOC_UNIT_ID"));
            resultMap.put("REL_SRC_DOC_TYPE",
                resultMap2.get("REL_SRC_DOC_TYPE"));
            // Remarks join the retail and transfer texts, e.g. "A" and "B" give "AB"; a null on
            // either side appears as the text "null".
            resultMap.put("REMARKS", remarks + remarks2);
            resultMap.put("REL_SRC_DOC_NUM", tfnNum);
            // Registration below therefore records the retail document as the related document,
            // linked to the transfer.
            backfills.value = resultMap;
          }
        } else if (processId.equals("10005")) {
          // 查询主表信息
          RecordSet ds = new RecordSet();
          st.prepare("SELECT A.EXT_SYS_ID, B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, " +
              " A.BPB_NUM, A.DOC_DATE, A.FSCL_DATE,  B1.UNIT_ID AS FSCL_UNIT_ID, " +
              "A.FSCL_UNIT_CODE, B1.UNIT_NAME AS FSCL_UNIT_NAME, A.UNIT_HIER_ID, " +
              "A.BRAND_ID, A.PAJ_RSN,   C.PRSNL_ID AS OPR_ID, A.OPR_CODE,  C.FULL_NAME AS OPR_NAME, " +
              "A.OP_TIME,   A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME, A.HAND_MSG, A.REMARKS  " +
              "FROM EXT_BPB  A   LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_UNIT B1 ON (A.FSCL_UNIT_CODE=B1.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_CODE=C.PRSNL_CODE) WHERE B.UNIT_ID=:UNIT_ID AND A.BPB_NUM=:DOC_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
          st.setBigDecimal("UNIT_ID", taskDocUnitId);
          st.setString("DOC_NUM", taskDocNum);
          st.setString("EXT_SYS_ID", "CP");
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
          // 查询明细数据
          RecordSet dtlDs = new RecordSet();
          // $IIF$ is a placeholder that NamedStatement expands into the database's own conditional
          // expression.
          st.prepare(" SELECT A.UNIT_CODE, A.BPB_NUM,  C1.CUST_ID, A.CUST_CODE," +
              " $IIF$(B1.UNIT_ID IS NULL, C1.OWNER_ID, B1.UNIT_ID)AS CUST_OWNER_ID,  " +
              "A.CARD_NUM, A.LINE_NUM, A.PNT_VAL, A.REMARKS  " +
              "FROM EXT_BPB_DTL  A   LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE)  " +
              "LEFT OUTER JOIN SYS_PRSNL C ON (A.CUST_CODE=C.PRSNL_CODE)  " +
              "LEFT OUTER JOIN CUST C1 ON (C.PRSNL_ID=C1.CUST_ID)  " +
              "LEFT OUTER JOIN SYS_UNIT B1 ON (A.CUST_OWNER_CODE=B1.UNIT_CODE)  " +
              "WHERE B.UNIT_ID=:UNIT_ID AND A.BPB_NUM=:DOC_NUM" +
              " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
          st.setBigDecimal("UNIT_ID", taskDocUnitId);
          st.setString("DOC_NUM", taskDocNum);
          st.setString("EXT_SYS_ID", "CP");
          RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
          optionData.put("MASTER", ds);
          optionData.put("DTL", dtlDs);
          if (!generateBpb(optionData, backfills, errMsg))
            throw new Exception((String) errMsg.value);
        }

        // 回填以及登记日志记录
        HashMap<String, Object> backOption = (HashMap<String, Object>) backfills.value;
        if (backOption != null) {
          BigDecimal delivUnitId = (BigDecimal) backOption.get("DELIV_UNIT_ID");
          // Warehouse ids from the task record are replaced by those the generated document
          // reports, even when those are null.
          delivWarehId = (BigDecimal) backOption.get("DELIV_WAREH_ID");
          BigDecimal rcvUnitId = (BigDecimal) backOption.get("RCV_UNIT_ID");
          rcvWarehId = (BigDecimal) backOption.get("RCV_WAREH_ID");
          String relDocType = (String) backOption.get("REL_DOC_TYPE");
          BigDecimal relDocUnitId = (BigDecimal) backOption.get("REL_DOC_UNIT_ID");
          String relDocNum = (String) backOption.get("REL_DOC_NUM");
          String relSrcDocType = (String) backOption.get("REL_SRC_DOC_TYPE");
          BigDecimal relSrcDocUnitId = (BigDecimal) backOption.get("REL_SRC_DOC_UNIT_ID");
          String relSrcDocNum = (String) backOption.get("REL_SRC_DOC_NUM");
          BigDecimal ttlQty = (BigDecimal) backOption.get("TTL_QTY");
          BigDecimal ttlVal = (BigDecimal) backOption.get("TTL_VAL");
          String remarks = (String) backOption.get("REMARKS");
          // The message reads like "T_GDN_123  text"; null parts appear as the text "null".
          String msg = "T_" + relDocType + "_" + relDocNum + "  "
              + remarks;
          String handledStatus = ExtInterfaceResult.SUCC;
          Date now = sysInformation.now();
          HashMap<String, Object> regOptions = new HashMap<String, Object>();
          regOptions.put("DELIV_UNIT_ID", delivUnitId);
          regOptions.put("DELIV_WAREH_ID", delivWarehId);
          regOptions.put("RCV_UNIT_ID", rcvUnitId);
          regOptions.put("RCV_WAREH_ID", rcvWarehId);
          regOptions.put("TTL_QTY", ttlQty);
          regOptions.put("TTL_VAL", ttlVal);
          regOptions.put("TASK_SRC_DOC_TYPE", taskSrcDocType);
          regOptions.put("TASK_SRC_DOC_UNIT_ID", taskSrcDocUnitId);
          regOptions.put("TASK_SRC_DOC_NUM", taskSrcDocNum);
          regOptions.put("REL_DOC_TYPE", relDocType);
          regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
          regOptions.put("REL_DOC_NUM", relDocNum);
          regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
          regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
          regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
          // REMARKS is cut to its first 120 characters only when the message exceeds 250; lengths
          // 121 to 250 are stored whole.
          regOptions.put("REMARKS", msg != null && msg.length() > 250 ? msg.substring(0, 120) : msg);
          // The task's current execution count is passed through unchanged to register.
          regOptions.put("IMPL_TIMES", intertaceDs.getRecord(0).getField("IMPL_TIMES")
              .getNumber());
          regOptions.put("HANDLED_STATUS", handledStatus);
          regOptions.put("HANDLED_TIME", new Timestamp(now.getTime()));
          // HANDLED_LOG keeps up to 500 characters; a longer message is cut to exactly 500.
          regOptions.put("HANDLED_LOG", msg != null && msg.length() > 500 ? msg.substring(0, 500) : msg);
          // Registration records the outcome against the same taskKey; a failure here rolls back
          // the generated documents as well.
          if (!scalerInterfaceDocTaskHome.register(taskKey, regOptions, errMsg))
            throw new Exception((String) errMsg.value);
        }
        // Reached only on success; when an exception is thrown earlier the statement is not closed
        // here.
        st.close();
      } catch (Exception e) {
        // Re-wrapping keeps only the message text; the original exception type and stack are
        // dropped before the outer catch formats it.
        throw new Exception(e.getMessage());
      } finally {
        // Restoration runs whether generation succeeded or failed, so the caller's OWNER_ID,
        // USER_ID and USER_CODE, captured before any change, always come back.
        WaiterFactory.getSession().getContext()
            .registerTopic("OWNER_ID", ownerId);
        WaiterFactory.getSession().getContext()
            .registerTopic("USER_ID", userId);
        WaiterFactory.getSession().getContext()
            .registerTopic("USER_CODE", userCode);
        // Only a passkey granted by this call is revoked; a caller that already held one keeps it.
        if (!hasPasskey)
          sysUserPa.revokePasskey();
      }
    } catch (Exception ex) {
      // Every failure, including the re-thrown inner one, ends here; errMsg receives the formatted
      // message, so callers must read errMsg rather than expect an exception.
      ExceptionFormat.format(ex, errMsg);
      // Rolling back undoes every document produced by the helper calls and the task registration
      // together, since they all share the TxUnit connection.
      TxUnit.setRollback();
      return false;
    }
    // Reached only when nothing was thrown; any failure returns false with errMsg filled and the
    // transaction marked for rollback instead of propagating.
    return true;
  }

}
