/*
 * Runs the full life of a material requisition, which is stored as an MRQ row tied to an MTU
 * header and its MTU_DTL lines. It covers creation, reading, listing, editing and deletion, and
 * the progress moves confirm, redo, check, uncheck, start and stop deliver, deliver, reverse
 * deliver, suspend, resume and abolish. Nearly every method takes a docKey of Object[]{UNIT_ID,
 * MRQ_NUM} and starts with a no-op UPDATE of MRQ filtered on SUSPENDED = F, which proves the
 * document exists and is not suspended. It then moves MTU.PROGRESS with a guarded UPDATE whose
 * affected-row count decides whether the step is allowed. On failure a method puts formatted text
 * in errorHolder, calls TxUnit.setRollback and returns false. The stock, demand, delivery task and
 * arrival note homes are called in a fixed order so their records follow the requisition's state.
 */
package com.jalratro.crosslink.material.selfsupply.waiter;

import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Other waiters reach this class through WaiterFactory as MaterialRequisitionHome. The class also
 * calls itself through WaiterFactory when it reloads record sets after a state change (confirm,
 * redo, check and so on) and when receivingUnitChecked runs check, so those calls take the same
 * entry as outside callers.
 */
public class MaterialRequisitionWaiter implements MaterialRequisitionHome {
  /**
   * The bundle is named after this class's package plus ".Res" and is loaded once per class. Only
   * modify uses it, for the message raised when no MAV_TYPE row matches an MTU_TYPE.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
      MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

  /**
   * 作废单据的后续处理
   *
   * @param docKey
   *            Object[] { UNIT_ID, MRQ_NUM}
   * @return boolean
   */
  private boolean abolishDocument(Object docKey,
                                  VariantHolder<String> errorHolder) {
    // Undoes the side records that check created: pending stock at the delivering warehouse, MRQ
    // demand and the goods delivery task. Both abolish and receivingUnitAbolished call it. It
    // never throws. A failure fills errorHolder, requests rollback and returns false, and the
    // callers turn that back into an exception.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The self-assignment changes nothing but matches only an unsuspended MRQ. A count other
      // than exactly 1 therefore means the document is missing or suspended, and the abolish is
      // refused. Abolish has already run this same lock on the same row inside the same
      // transaction, so here it is expected to match again.
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                 DataModel.getDefault().getCaption("MRQ"),
                                 MRQ_NUM));
      }

      // 取仓库
      statement.prepare(
          "SELECT B.DELIV_WAREH_ID FROM (MRQ A " +
          " INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = statement.executeQuery();
      // The INNER JOIN to MTU returns a row only when the requisition's MTU exists. The warehouse
      // column can still be null when the MTU has no delivering warehouse.
      rs.next();
      BigDecimal DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      // A null warehouse falls back to the requisition's own UNIT_ID. check, deliver and
      // reverseDeliver use the same fallback when they register or release pending stock, so
      // deregistration here targets the same key. Example: UNIT_ID 12 with no DELIV_WAREH_ID
      // releases stock under 12.
      if (DELIV_WAREH_ID == null){
        DELIV_WAREH_ID = UNIT_ID;
      }
      // Next the pending stock is released for both stock types, passed as "BK;CM". check may have
      // registered under either type, depending on the MRQ entry in DOC_STOCK_TYPE_HOLDING, and
      // this call cannot know which one was used.
      rs.close();

      // 自动提货货位,货位暂存量处理
      if (!WaiterFactory.getWaiter(StockHome.class).
          deregisterPending(DELIV_WAREH_ID, "BK;CM", "MRQ", UNIT_ID,
                            MRQ_NUM, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // 调用库存相关的方法
      if (!WaiterFactory.getWaiter(DemandHome.class).deregister(
          UNIT_ID, "MRQ", MRQ_NUM, errorHolder)) {
          // The stock and demand homes report failure through the same errorHolder, and its text
          // is rethrown so the single catch below formats it and requests rollback.
          throw new Exception(errorHolder.value);
      }
      // deregisterDeliveryTask throws instead of returning a flag, so its failure also ends in the
      // catch below.
      deregisterDeliveryTask(docKey);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Builds a parameter map from the MTU header and registers a goods delivery task with
   * GoodsDeliveryTaskHome, keyed by the owner of the delivering warehouse, the MRQ type and the
   * document key. check calls it when the result is CK, receivingUnitChecked calls it at CK, and
   * stopDeliver calls it with AUTO_EXEC false when returning to CK. A null AUTO_EXEC leaves that
   * key out of the map. If the join finds no row, nothing is registered and no error is raised.
   */
  private void registerDeliveryTask(Object docKey, Boolean AUTO_EXEC) throws
      Exception {

    // 1.获取参数
    BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
    String MRQ_NUM = (String) ((Object[]) docKey)[1];
    NamedStatement statement = new NamedStatement(
        TxUnit.getConnection());

    // 取单据信息及发货单位
    statement.prepare(
        "SELECT B.DOC_DATE, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID, " +
        "B.RCV_UNIT_ID, B.RCV_WAREH_ID, B.TTL_QTY, B.TTL_VAL, " +
        "B.REMARKS FROM (MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
        "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
    // The select joins MRQ to MTU (INNER) and to WAREH (LEFT OUTER), so a warehouse missing from
    // WAREH still returns the row with a null owner.
    statement.setBigDecimal("UNIT_ID", UNIT_ID);
    statement.setString("MRQ_NUM", MRQ_NUM);
    ResultSet rs = statement.executeQuery();
    if (rs.next()) {
      Map params = new HashMap();
      params.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
      params.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
      // DELIV_MODE "MTAP" and MULTI_IMPL "F" are fixed for every requisition task. The other
      // entries are copied from the MTU header, and TASK_DOC_DATE is the header's DOC_DATE.
      params.put("DELIV_MODE", "MTAP");
      params.put("RCV_UNIT_ID", rs.getBigDecimal("RCV_UNIT_ID"));
      params.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
      params.put("MULTI_IMPL", "F");
      params.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
      params.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
      // AUTO_EXEC is added only when the caller passes a value, and is converted to a T/F string
      // by BoolStr. stopDeliver passes false. check and receivingUnitChecked pass null, so those
      // maps have no AUTO_EXEC key.
      if (AUTO_EXEC != null) {
        params.put("AUTO_EXEC", BoolStr.getString(AUTO_EXEC));
      }
      params.put("REMARKS", rs.getString("REMARKS"));

      BigDecimal DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      // With no WAREH owner, the task goes under the requisition's own unit. Example: a header
      // with DELIV_WAREH_ID 501 and no WAREH row for 501 registers under UNIT_ID.
      // deregisterDeliveryTask and suspend/resume resolve the owner the same way, so they find the
      // same task.
      if (DELIV_UNIT_ID == null) {
        DELIV_UNIT_ID = UNIT_ID;
      }
      // The result set is closed before the delivery home is called, so the statement stays free
      // while the other waiter works on the same transaction connection.
      rs.close();

      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory.getWaiter(
          GoodsDeliveryTaskHome.class);
      VariantHolder errorHolder = new VariantHolder();
      // params is created as a HashMap above, and the cast in this call relies on that. The task
      // home reports failure through a fresh holder, and its text becomes the exception message.
      if (!goodsDeliveryTaskHome.register(DELIV_UNIT_ID, "MRQ", UNIT_ID, MRQ_NUM,
                                          (HashMap) params, errorHolder)) {
        throw new Exception( (String) errorHolder.value);

      }
    }
    statement.close();
  }

  /**
   * Mirror of registerDeliveryTask. It resolves the same delivering unit, the WAREH owner of the
   * MTU's delivering warehouse with a fallback to UNIT_ID, and deregisters the task under that
   * unit, "MRQ" and the document key. Both methods must resolve the owner identically, or the task
   * would be looked up under a different unit. abolishDocument, uncheck, startDeliver and
   * receivingUnitUnchecked call it. If no row comes back, nothing is called.
   */
  private void deregisterDeliveryTask(Object docKey) throws
      Exception {

    // 1.获取参数
    BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
    String MRQ_NUM = (String) ((Object[]) docKey)[1];
    NamedStatement statement = new NamedStatement(
        TxUnit.getConnection());

    // 取发货单位
    statement.prepare(
        "SELECT C.OWNER_ID AS DELIV_UNIT_ID " +
        "FROM (MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
        "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
    statement.setBigDecimal("UNIT_ID", UNIT_ID);
    statement.setString("MRQ_NUM", MRQ_NUM);
    ResultSet rs = statement.executeQuery();
    if (rs.next()) {
      BigDecimal DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      if (DELIV_UNIT_ID == null) {
        DELIV_UNIT_ID = UNIT_ID;
      }
      rs.close();

      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory.getWaiter(
          GoodsDeliveryTaskHome.class);
      VariantHolder errorHolder = new VariantHolder();
      // Failure text from the delivery home is rethrown as a plain Exception. Callers have no
      // catch of their own around this call, so it propagates to the outer catch, which rolls
      // back.
      if (!goodsDeliveryTaskHome.deregister(DELIV_UNIT_ID, "MRQ", UNIT_ID, MRQ_NUM,
                                            errorHolder)) {
        throw new Exception( (String) errorHolder.value);

      }
    }
    statement.close();
  }

  /**
   * 取表头与明细的结构
   *
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean getStructure(VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Returns empty record sets that only carry the column layout. Each select runs with WHERE 1 =
    // 2, which matches no row, so loadFromResultSet can set up fields from the result metadata
    // while adding no records. When the holder is empty, two new TransientRecordSets are supplied.
    // A caller that passes its own array may leave either slot null to skip that structure.
    // Nothing is changed, so failure only fills errorHolder and no rollback is requested.
    try {
      // 1.获取参数
      if (recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()};
      }
      RecordSet masterRecordSet = ( (RecordSet[]) recordSetsHolder.value)[0];
      RecordSet detailRecordSet = ( (RecordSet[]) recordSetsHolder.value)[1];
      NamedStatement statement = new NamedStatement(
          TxUnit.getConnection());

      // 2.构造表头
      if (masterRecordSet != null) {
          // masterSelectSql has no WHERE of its own, so appending " WHERE 1 = 2" gives a valid
          // query with an empty result.
          statement.prepare( masterSelectSql
                                    .concat(" WHERE 1 = 2"));

        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          masterRecordSet);
      }
      // 3.构造输出明细
      if (detailRecordSet != null) {
          statement.prepare(detailSelectSql
                                       .concat(" WHERE 1 = 2"));

        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          detailRecordSet);

      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * Header select shared by getStructure, get and list. It ends after the last join without a
   * WHERE clause, so each caller adds its own condition. MRQ to MTU and MRQ to SYS_UNIT are INNER
   * joins, so a requisition lacking either never appears. All name and code lookups are LEFT OUTER
   * joins, so a missing warehouse, product class, receiving unit or person gives nulls instead of
   * dropping the row. Warehouse numbers come through WAREH and its owner in SYS_UNIT_OWNER. The
   * aliases (A, B, C, D, E, F, ...) are also used in list's fieldMap, so renaming one here means
   * changing that map too.
   */
  private static final String masterSelectSql =
      "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MRQ_NUM, A.MTU_NUM, " +
      "B.DOC_DATE, A.MRQ_TYPE, B.MTU_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, " +
      "A.REL_DOC_NUM, B.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, " +
      "E.UNIT_NAME AS DELIV_WAREH_NAME, B.MRQ_AUTO_GEN, B.MRQ_AUTO_CHK, " +
      "B.EP_CLS_ID, F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, " +
      "B.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
      "B.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
      "B.RCV_UNIT_INVD, B.MAV_AUTO_GEN, B.MAV_GEN, B.MAV_AUTO_CHK, B.TTL_QTY, " +
      "B.TTL_VAL, B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, " +
      "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, " +
      "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, " +
      "A.CHK_TIME, B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, " +
      "B.REMARKS " +
      "FROM ((((((((((((((MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
      "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH E1 ON (B.DELIV_WAREH_ID = E1.WAREH_ID)) LEFT OUTER " +
      "JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT E ON (B.DELIV_WAREH_ID = E.UNIT_ID)) " +
      "LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.DELIV_UNIT_ID = G.OWNER_ID AND B.RCV_UNIT_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (B.RCV_UNIT_ID = H.UNIT_ID)) LEFT OUTER JOIN WAREH J1 ON (B.RCV_WAREH_ID = J1.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT J ON (B.RCV_WAREH_ID = J.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) " +
      "";

  /**
   * Detail select for a requisition's MTU_DTL lines, with product and product class columns. Both
   * product joins are INNER, so a line whose PRODUCT or PROD_CLS row is missing is left out of the
   * result. get passes this text through DocProductClassSQLExtender with alias hints D and C,
   * which are the PROD_CLS and PRODUCT aliases used here.
   */
  private static final String detailSelectSql =
      "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, " +
      "D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, " +
      "B.ROW_NUM, B.UNIT_PRICE, B.QTY, B.VAL, B.DELIV_QTY, B.DELIV_VAL, B.RCV_QTY, " +
      "B.RCV_VAL, B.REMARKS " +
      "FROM (((MRQ A INNER JOIN MTU_DTL B ON (A.MTU_NUM = B.MTU_NUM)) " +
      "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

  /**
   * <p>
   * UNIT_ID, UNIT_CODE, UNIT_NAME, MRQ_NUM, MTU_NUM, DOC_DATE, MRQ_TYPE, MTU_TYPE, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM
   * DELIV_WAREH_ID, DELIV_WAREH_NUM, DELIV_WAREH_NAME, MRQ_AUTO_GEN, MRQ_AUTO_CHK, EP_CLS_ID, EP_CLS_CODE, EP_NAME
   * RCV_UNIT_ID, RCV_UNIT_NUM, RCV_UNIT_NAME, RCV_WAREH_ID, RCV_WAREH_NUM, RCV_WAREH_NAME, RCV_UNIT_INVD, MAV_AUTO_GEN, MAV_GEN, MAV_AUTO_CHK
   * TTL_QTY, TTL_VAL, TTL_RCV_QTY, TTL_RCV_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, OPR_ID, OPR_CODE, OPR_NAME, OP_TIME
   * CHKR_ID, CHKR_NUM, CHKR_NAME, CHK_TIME, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED, REMARKS
   * </p>
   *
   * @param docKeyIn
   *            Object
   * @param recordSets
   *            Object
   * @param docKeyHolder
   *            VariantHolder
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean add(Object docKeyIn,
                     Object recordSets, VariantHolder<Object> docKeyHolder,
                     VariantHolder<Object> recordSetsHolder,
                     VariantHolder<String> errorHolder) throws
      RemoteException {
    // Creates a requisition from one inserted header record plus any number of detail records. It
    // resolves the unit, checks the add privilege, chooses MTU_NUM and MRQ_NUM, fills the system
    // fields, then writes MTU, MRQ and MTU_DTL through one ResolveHelper, and returns the saved
    // rows as delta sets. The order matters: MTU must exist before MTU_DTL, whose rows get their
    // MTU_NUM from foreignKeyValues set here. Any failure requests rollback, so a half-written
    // document is not kept.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKeyIn)[0];
      DeltaRecordSet masterRecordSet = ( (DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet detailRecordSet = ( (DeltaRecordSet[]) recordSets)[1];

      // Exactly one header record in state 1 is accepted. Any other shape throws
      // IllegalArgumentException, which the catch turns into error text and a rollback.
      if (masterRecordSet.recordCount() != 1 ||
          masterRecordSet.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // 可输入自主单据的UNIT_ID
      if (UNIT_ID == null) {
        // A null UNIT_ID in the key makes the session's OWNER_ID topic the requisition's unit, so
        // by default the document belongs to the current user's owner.
        UNIT_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      // SELF_MATERIAL_DATA_PRIVILEGE_FIELD chooses which header id is checked against
      // MATERIAL_REQUISITION_ADD. WAREHOUSE checks DELIV_WAREH_ID, VENDER checks RCV_UNIT_ID, and
      // WAREHOUSE AND VENDER needs both to pass. Any other value passes when either one passes.
      // The same four-way pattern, with its own privilege name, guards modify, remove, confirm,
      // redo, check, uncheck, suspend, resume and abolish.
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("RCV_UNIT_ID").getNumber(),
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("RCV_UNIT_ID").getNumber(),
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        // In this fallback branch both validate calls share errorHolder. When both fail, the
        // message that is thrown is whatever the second call left.
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ADD", masterRecordSet.getNewRecord(0).
                                    getField("RCV_UNIT_ID").getNumber(),
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }


      SysRefNumberHome sysRefNumberHome = WaiterFactory.
          getWaiter(SysRefNumberHome.class);

      String MRQ_NUM = null;
      String MTU_NUM = null;

      boolean MATERIAL_DOCUMENT_UNIQUED_NUMBERED = BoolStr.getBoolean(
          sysParameterHome.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
      // A new MTU_NUM is always fetched from the global MTU_NUM sequence first. If the caller
      // supplied an MRQ_NUM, it is kept, and with MATERIAL_DOCUMENT_UNIQUED_NUMBERED that number
      // also replaces MTU_NUM, so both documents share one number. Without a supplied number,
      // unified mode reuses the new MTU_NUM as MRQ_NUM, and otherwise MRQ_NUM comes from the
      // MRQ_NUM sequence of UNIT_ID. Example: unified on, key {12, null}, MTU fetch gives X, so
      // both numbers are X. Unified off gives MTU_NUM X and the next MRQ number of unit 12.
      MTU_NUM = (String) sysRefNumberHome.fetch("MTU_NUM",
                                                Global.GLOBAL_ID, 1);
      if (docKeyIn != null &&
          ( (Object[]) docKeyIn)[1] != null) {
        MRQ_NUM = (String) ( (Object[]) docKeyIn)[1];
        if (MATERIAL_DOCUMENT_UNIQUED_NUMBERED) {
          MTU_NUM = MRQ_NUM;
        }
      }
      else if (MATERIAL_DOCUMENT_UNIQUED_NUMBERED) {
        MRQ_NUM = MTU_NUM;
      }
      else {
        MRQ_NUM = (String) sysRefNumberHome.fetch("MRQ_NUM", UNIT_ID, 1);
      }

      // The key is handed back before any row is written. If a later step fails, the method still
      // returns false, so callers should trust the return value and not the holder.
      docKeyHolder.value = new Object[] {UNIT_ID, MRQ_NUM};
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      // A blank DOC_DATE takes the server time from SysInformationHome. The same instant is
      // stamped into OP_TIME below, so both agree on a new document.
      if (masterRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        masterRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      masterRecordSet.getNewRecord(0).getField("MTU_NUM").setString(MTU_NUM);
      masterRecordSet.getNewRecord(0).getField("MAV_GEN").setString("F");
      // RCV_UNIT_INVD records the boolean returned by SysDomainHome.get for the receiving unit,
      // stored as a T/F string. confirm later requires it to be T before it generates an arrival
      // note automatically. Without a receiving unit it stays F.
      boolean RCV_UNIT_INVD = false;
      if (!masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").isNull()) {
        VariantHolder value = new VariantHolder();
        value.value = null;
        RCV_UNIT_INVD = WaiterFactory.getWaiter(
            SysDomainHome.class).get(
            masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").getNumber(), value,
            errorHolder);
      }
      masterRecordSet.getNewRecord(0).getField("RCV_UNIT_INVD").setString(BoolStr.getString(
          RCV_UNIT_INVD));
      // Totals start at zero and are replaced only when detail lines are saved. A requisition
      // created without lines keeps TTL_QTY and TTL_VAL at 0.
      masterRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      masterRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      masterRecordSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      masterRecordSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      masterRecordSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      masterRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      // A new document starts not effective, at progress PG, not suspended and not cancelled. PG
      // is the progress that modify and confirm require, and MAV_GEN F says no arrival note exists
      // yet.
      masterRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      masterRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      masterRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      masterRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");

      // 2.生成相关单据
      ResolveHelper resolveHelper = new ResolveHelper();
      // foreignKeyValues supplies key and flag columns that the header record set does not carry.
      // DELIV_UNIT_ID is the requisition's own unit, and DELIV_UNIT_INVD and MRQ_GEN are both T.
      // Because MRQ_GEN is T, this MTU never shows up in listCandidate, which lists only MTUs with
      // MRQ_GEN F.
      resolveHelper.db = TxUnit.getConnection();
      Map initValues = new HashMap();
      initValues.put("UNIT_ID", UNIT_ID);
      initValues.put("MRQ_NUM", MRQ_NUM);
      initValues.put("DELIV_UNIT_ID", UNIT_ID);
      initValues.put("DELIV_UNIT_INVD", "T");
      initValues.put("MRQ_GEN", "T");
      resolveHelper.foreignKeyValues = initValues;
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      // Delivered and received totals are left out of the MTU insert, and so are CHKR_ID and
      // CHK_TIME. Delivered totals are filled by deliver's aggregate, and check writes the checker
      // columns on MRQ.
      resolveHelper.omitFields = new String[] {
          "TTL_DELIV_QTY", "TTL_DELIV_VAL", "TTL_RCV_QTY", "TTL_RCV_VAL",
          "CHKR_ID", "CHK_TIME"};
      resolveHelper.save(masterRecordSet);

      // 3.处理单据
      resolveHelper.table = "MRQ";
      // The same header record is saved again, now into MRQ, with the same foreignKeyValues
      // (UNIT_ID, MRQ_NUM) and omitFields. This links the new MRQ row to the MTU written just
      // before.
      resolveHelper.save(masterRecordSet);

      // 4.输入明细行
      if (detailRecordSet.recordCount() > 0) {
        resolveHelper.table = "MTU_DTL";
        // The map is cleared and refilled in place. foreignKeyValues still points to it, so detail
        // rows receive only MTU_NUM as their foreign key.
        initValues.clear();
        initValues.put("MTU_NUM", MTU_NUM);
        resolveHelper.omitFields = new String[] {
            "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
        resolveHelper.save(detailRecordSet);

        // The two Aggregate entries total detail QTY and VAL into MTU's TTL_QTY and TTL_VAL. The
        // returned values are copied into the header record so the returned delta shows the stored
        // totals. Example: lines of 3 and 5 with values 30 and 50 give TTL_QTY 8 and TTL_VAL 80.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL")
        };
        Object[] fetchedValues = resolveHelper.aggregate(aggregates, "MTU");

        // 5.更新表头汇总量
        if (masterRecordSet.recordCount() == 1) {
          masterRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) fetchedValues[0]);
          masterRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(
              (BigDecimal) fetchedValues[1]);
        }
      }
      // Three delta sets are allocated, but only the header and detail slots are filled. The third
      // stays an empty DeltaRecordSet.
      DeltaRecordSet[] out = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(masterRecordSet, out[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, out[1]);
      recordSetsHolder.value = out;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * Objects: UNIT_ID, MRQ_NUM,UNIT_CODE, UNIT_NAME, MRQ_TYPE, MTU_TYPE, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM
   * DELIV_WAREH_NUM,DELIV_WAREH_NAME, MRQ_AUTO_GEN, MRQ_AUTO_CHK, EP_CLS_CODE, EP_NAME
   * RCV_UNIT_NUM, RCV_UNIT_NAME, RCV_WAREH_NUM, RCV_WAREH_NAME, RCV_UNIT_INVD, MAV_AUTO_GEN, MAV_GEN, MAV_AUTO_CHK
   * TTL_QTY, TTL_VAL, TTL_RCV_QTY, TTL_RCV_VAL, OPR_CODE, OPR_NAME, OP_TIME
   * CHKR_NUM, CHKR_NAME, CHK_TIME, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED, REMARKS
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean get(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Loads one requisition's header and its detail lines. A null holder still runs the header
    // query, only to learn whether the document exists. A holder with a null value gets two fresh
    // transient sets. Unlike the other methods, failures are thrown as RemoteException rather than
    // reported in errorHolder. A missing document returns false with MSG_DOC_DOES_NOT_EXIST in
    // errorHolder. confirm, redo, check, uncheck, suspend, resume and abolish end by calling this
    // to refresh the caller's sets.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      if (recordSetsHolder != null &&
          recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()};
      }
      // Either slot of a caller-supplied array may be null, and that set is then skipped.
      RecordSet masterRecordSet = recordSetsHolder != null ? ( (RecordSet[])
           recordSetsHolder.value)[0] : null;
      RecordSet detailRecordSet = recordSetsHolder != null ? ( (RecordSet[])
           recordSetsHolder.value)[1] : null;

      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      ResultSet rs = null;
      boolean result;

      // 2.构造输出表头
      statement.prepare(
          masterSelectSql +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();

      // When a header set is supplied, existence means at least one loaded record. Without one,
      // rs.next() alone decides the result.
      if (masterRecordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, masterRecordSet);
        result = masterRecordSet.recordCount() > 0;
      }
      else {
        result = rs.next();
      }

      // 3.构造输出明细
      if (detailRecordSet != null) {
        // Before the MRQ key condition is added, DocProductClassSQLExtender rewrites the detail
        // select using the formula stored for "MRQ", given D and C as the product class and
        // product aliases.
        String sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.
                                           getFormula("MRQ"),
                                           detailSelectSql,
                                           "D;C");
        statement.prepare(sql
                                     .concat("WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM"));
        statement.setBigDecimal("UNIT_ID", UNIT_ID);
        statement.setString("MRQ_NUM", MRQ_NUM);

        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          detailRecordSet);

      }
      // Detail lines are loaded even when the header was not found. The missing document is
      // reported only through errorHolder and a false return, never by throwing.
      if(!result){
        errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("MRQ"),
                        MRQ_NUM);
      }
      return result;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }

  }

  /**
   * list
   *
   * @param criteria
   *            Object
   * @param resultHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean list(Object criteria,
                      VariantHolder<Object> resultHolder,
                      VariantHolder<String> errorHolder) throws RemoteException {
    // Lists requisition headers of the session owner. It first requires the MATERIAL feature
    // through AttributeJudger, then narrows by view privilege and by the account's starting date,
    // and finally lets ProvideHelper combine masterSelectSql, this condition and the caller's
    // criteria translated through fieldMap. Rows are loaded into the record set the caller placed
    // in resultHolder. Errors only fill errorHolder, with no rollback, since nothing is written.
    try {
      AttributeJudger.checkEnabled("MATERIAL");

      // 1.获取参数
      RecordSet result = (RecordSet) resultHolder.value;

      // fieldMap translates client column names into the aliased columns of masterSelectSql, so
      // criteria can use output names. For example, a filter on DELIV_WAREH_NAME becomes a
      // condition on E.UNIT_NAME. Its aliases must stay in step with masterSelectSql.
      Map fieldMap = new HashMap();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("MRQ_NUM", "A.MRQ_NUM");
      fieldMap.put("MTU_NUM", "A.MTU_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("MRQ_TYPE", "A.MRQ_TYPE");
      fieldMap.put("MTU_TYPE", "B.MTU_TYPE");
      fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("MRQ_AUTO_GEN", "B.MRQ_AUTO_GEN");
      fieldMap.put("MRQ_AUTO_CHK", "B.MRQ_AUTO_CHK");
      fieldMap.put("EP_CLS_ID", "B.EP_CLS_ID");
      fieldMap.put("EP_CLS_CODE", "F.PROD_CLS_CODE");
      fieldMap.put("EP_NAME", "F.PROD_NAME");
      fieldMap.put("RCV_UNIT_ID", "B.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_NUM", "G.UNIT_NUM");
      fieldMap.put("RCV_UNIT_NAME", "H.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "I.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "J.UNIT_NAME");
      fieldMap.put("RCV_UNIT_INVD", "B.RCV_UNIT_INVD");
      fieldMap.put("MAV_AUTO_GEN", "B.MAV_AUTO_GEN");
      fieldMap.put("MAV_GEN", "B.MAV_GEN");
      fieldMap.put("MAV_AUTO_CHK", "B.MAV_AUTO_CHK");
      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_VAL", "B.TTL_VAL");
      fieldMap.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
      fieldMap.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
      fieldMap.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
      fieldMap.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
      fieldMap.put("OPR_ID", "B.OPR_ID");
      fieldMap.put("OPR_CODE", "L.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "L.FULL_NAME");
      fieldMap.put("OP_TIME", "B.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "M.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "N.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMap.put("PROGRESS", "B.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "B.CANCELLED");
      fieldMap.put("REMARKS", "B.REMARKS");

      // The base condition always ties A.UNIT_ID to the session OWNER_ID, which is bound after
      // composeSql. Later clauses are ANDed onto it. Because the buffer starts non-empty, the
      // length checks below always add " AND ".
      StringBuffer condition = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // 增加看单据的限制
      VariantHolder holder = new VariantHolder();
      VariantHolder OWNER_IDS = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // examine reports in holder whether the user may view every owner, and in OWNER_IDS which
      // owners the user may view when not.
      if (!sysUserPaHome.examine(null,"MATERIAL_REQUISITION_VIEW",
                                 holder,
                                 OWNER_IDS,
                                 errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      boolean ALL_OWNER = (Boolean) holder.value;
      // The allowed owner ids are written into the SQL as literal numbers, not bound parameters.
      // Example: ids 3 and 7 give "A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN (3,7))", which together
      // with the OWNER_ID binding limits rows to owners present in both.
      if (!ALL_OWNER) {
        BigDecimal[] ownerIds = (BigDecimal[]) OWNER_IDS.value;
        if (condition.length() > 0) {
          condition.append(" AND ");
        }
        condition.append("(");
        condition.append("A.UNIT_ID IN (");
        for (int i = 0; i < ownerIds.length; i++) {
          if (i > 0) {
            condition.append(",");
          }
          condition.append(ownerIds[i]);
        }
        condition.append(")");
        condition.append(")");
      }
      // 增加根据账户配置的条件
      VariantHolder startingDate = new VariantHolder();
      // getStartingDate fills startingDate when the account has a starting date. Only documents
      // whose DOC_DATE is on or after it are listed. The date is written as a yyyyMMdd literal
      // inside the $STRTODATE$ token rather than bound.
      if (!sysUserPaHome.getStartingDate(null,startingDate,
                                 errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      if (startingDate.value != null) {
        if (condition.length() > 0) {
          condition.append(" AND ");
        }
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
        condition.append("(");
        condition.append("B.DOC_DATE >= " + "$STRTODATE$(" + "'" +
                         sdf.format( (Date) startingDate.value) + "'" + ")");
        condition.append(")");
      }

      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      ProvideHelper.composeSql(statement, masterSelectSql, condition.toString(), "", "",
                               "MRQ_NUM", criteria, fieldMap);

      // composeSql has already prepared the statement, so UNIT_ID is bound afterwards, from the
      // session OWNER_ID rather than from criteria.
      statement.setBigDecimal("UNIT_ID",
                              (BigDecimal) WaiterFactory.getSession().getContext().
                              getTopic("OWNER_ID"));

      // 执行查询
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        result);

      return true;
    }
    catch (Exception ex) {
      // 构造异常结果
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * <p>
   * Objects: UNIT_ID, UNIT_CODE, UNIT_NAME, MRQ_NUM, MTU_NUM, DOC_DATE, MRQ_TYPE, MTU_TYPE, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM
   * DELIV_WAREH_ID, DELIV_WAREH_NUM,DELIV_WAREH_NAME, MRQ_AUTO_GEN, MRQ_AUTO_CHK, EP_CLS_ID, EP_CLS_CODE, EP_NAME
   * RCV_UNIT_ID, RCV_UNIT_NUM, RCV_UNIT_NAME, RCV_WAREH_ID, RCV_WAREH_NUM, RCV_WAREH_NAME, RCV_UNIT_INVD, MAV_AUTO_GEN, MAV_GEN, MAV_AUTO_CHK
   * TTL_QTY, TTL_VAL, TTL_RCV_QTY, TTL_RCV_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL, OPR_ID, OPR_CODE, OPR_NAME, OP_TIME
   * CHKR_ID, CHKR_NUM, CHKR_NAME, CHK_TIME, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED, REMARKS
   *
   * 此方法时,一定会更新MRQ．
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSets
   *            Object
   * @param oldKeyHolder
   *            VariantHolder
   * @param resultSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean modify(Object docKey,
                        Object recordSets, VariantHolder<Object> oldKeyHolder,
                        VariantHolder<Object> resultSetsHolder,
                        VariantHolder<String> errorHolder) throws
      RemoteException {
    // Saves edits to an existing requisition. Steps: require one modified header record (state 2);
    // check the modify privilege; re-key rows if the key changed; confirm the MRQ is unsuspended
    // and the MTU is still PG and not cancelled; write MTU, MRQ and detail lines; recompute
    // totals; and, when MRQ_TYPE changed, update the paired arrival note's MAV_TYPE. Any failure
    // requests rollback, which also undoes a key change already made.
    try {
      // 1.获取参数
      DeltaRecordSet masterRecordSet = ( (DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet detailRecordSet = ( (DeltaRecordSet[]) recordSets)[1];

      if (masterRecordSet.recordCount() != 1 ||
          masterRecordSet.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      // RCV_UNIT_ID is read from the new record before the MAV_GEN rule below can restore the old
      // value. The privilege checks and the MAV key change therefore use the edited receiving
      // unit.
      BigDecimal RCV_UNIT_ID = masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").getNumber();
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", masterRecordSet.getNewRecord(0).
                                    getField("DELIV_WAREH_ID").getNumber(),
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_MODIFY", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      BigDecimal UNIT_ID;
      String MRQ_NUM;
      String MTU_NUM = null;
      BigDecimal OLD_UNIT_ID;
      String OLD_MRQ_NUM;

      MRQ_NUM = (String) ( (Object[]) docKey)[1];
      // oldKeyHolder carries the key as stored. When it is empty, the incoming key is taken as
      // unchanged and written back. When it differs from docKey, the MRQ row is re-keyed first.
      // UNIT_ID is compared with compareTo, so 12 and 12.0 count as equal.
      if (oldKeyHolder.value == null) {
        oldKeyHolder.value = docKey;
      }
      else {
        OLD_UNIT_ID = (BigDecimal) ( (Object[])
                                    oldKeyHolder.value)[0];
        OLD_MRQ_NUM = (String) ( (Object[])
                                oldKeyHolder.value)[1];
        if (! ( ( (BigDecimal) ( (Object[]) docKey)[0]).compareTo(OLD_UNIT_ID) == 0 &&
              MRQ_NUM.equals(OLD_MRQ_NUM))) {
          resolveHelper.table = "MRQ";
          resolveHelper.changeKey(docKey, oldKeyHolder.value);

          // With unified numbering, MTU and MAV numbers equal the MRQ number, so a new MRQ_NUM
          // also re-keys MTU together with its MAV and MTU_DTL child tables. If an arrival note
          // was generated, the MAV row keyed by the receiving unit is re-keyed as well. Without
          // unified numbering, only the MRQ row is re-keyed.
          boolean MATERIAL_DOCUMENT_UNIQUED_NUMBERED = BoolStr.getBoolean(
              sysParameterHome.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
          if (MATERIAL_DOCUMENT_UNIQUED_NUMBERED) {
            resolveHelper.table = "MTU";
            resolveHelper.childTables = new String[]{
                "MAV","MTU_DTL"};
            resolveHelper.changeKey(MRQ_NUM, OLD_MRQ_NUM);
            // MTU_NUM is set to OLD_MRQ_NUM here, and the fallback below that reads MTU_NUM from
            // the old header record is skipped.
            MTU_NUM = OLD_MRQ_NUM;
            if(BoolStr.getBoolean(masterRecordSet.getOldRecord(0).getField("MAV_GEN").getString())){
              resolveHelper.table = "MAV";
              resolveHelper.changeKey(new Object[] {RCV_UNIT_ID, MRQ_NUM}, new Object[] {RCV_UNIT_ID, OLD_MRQ_NUM});
            }
          }

        }
      }

      // From here on, UNIT_ID and MRQ_NUM come from oldKeyHolder, not from docKey. When
      // oldKeyHolder was empty, it was just set to docKey, so both give the same values.
      UNIT_ID = (BigDecimal) ( (Object[])
                              oldKeyHolder.value)[0];
      MRQ_NUM = (String) ( (Object[])
                          oldKeyHolder.value)[1];
      // 处理master
      if (MTU_NUM == null) {
        // Without a unified re-key, MTU_NUM comes from the old header record and is forced onto
        // the new one. An edit therefore cannot point the requisition at another MTU.
        MTU_NUM = masterRecordSet.getOldRecord(0).getField("MTU_NUM").getString();
      }
      masterRecordSet.getNewRecord(0).getField("MTU_NUM").setString(MTU_NUM);
      // Once an arrival note exists (MAV_GEN true in the old record), the receiving unit is reset
      // to its old value, so an edit cannot move it. RCV_UNIT_INVD is then recomputed from
      // whichever unit remains.
      if (BoolStr.getBoolean(masterRecordSet.getOldRecord(0).
                             getField("MAV_GEN").getString())) {
        masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").copyFrom(masterRecordSet.getOldRecord(0)
            .getField("RCV_UNIT_ID"));
      }
      boolean RCV_UNIT_INVD = false;
      if (!masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").isNull()) {
        VariantHolder value = new VariantHolder();
        value.value = null;
        RCV_UNIT_INVD = WaiterFactory.getWaiter(
            SysDomainHome.class).get(
            masterRecordSet.getNewRecord(0).getField("RCV_UNIT_ID").getNumber(), value,
            errorHolder);
      }
      masterRecordSet.getNewRecord(0).getField("RCV_UNIT_INVD").setString(BoolStr.getString(
          RCV_UNIT_INVD));

      // 检查单据是否可修改
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      // Two guards follow. The MRQ must be unsuspended, and the MTU must be at PG and not
      // cancelled. Either update affecting a count other than 1 refuses the edit, so a document
      // that confirm has moved to CN or later cannot be modified.
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() != 1) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      // 2.保存单据
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      // As in add, a blank DOC_DATE takes the server time. The operator fields are always
      // overwritten with the session user and the current time, whatever the client sent.
      if (masterRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        masterRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      masterRecordSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      masterRecordSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      masterRecordSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      masterRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // The MTU is saved with flag, state, total and checker columns omitted, so an edit cannot
      // change progress, effectiveness, suspension, cancellation, generation flags, delivered or
      // received totals, or checker data.
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      Map initValues = new HashMap();
      initValues.put("MTU_NUM", MTU_NUM);
      resolveHelper.foreignKeyValues = initValues;
      resolveHelper.omitFields = new String[] {
          "DELIV_UNIT_ID", "DELIV_UNIT_INVD", "MRQ_AUTO_GEN", "MRQ_GEN",
          "MRQ_AUTO_CHK", "MAV_GEN", "TTL_DELIV_QTY", "TTL_DELIV_VAL",
          "TTL_RCV_QTY", "TTL_RCV_VAL", "CHKR_ID", "CHK_TIME", "PROGRESS",
          "EFFECTIVE", "SUSPENDED", "CANCELLED"};
      resolveHelper.save(masterRecordSet);

      // 3.处理单据
      initValues.clear();
      // The same map is cleared and refilled with the MRQ key. foreignKeyValues is reassigned to
      // it before MRQ is saved, so MRQ receives UNIT_ID and MRQ_NUM from oldKeyHolder.
      initValues.put("UNIT_ID", UNIT_ID);
      initValues.put("MRQ_NUM", MRQ_NUM);

      resolveHelper.foreignKeyValues = initValues;
      resolveHelper.table = "MRQ";
      resolveHelper.save(masterRecordSet);

      // 4.输入明细行
      if (detailRecordSet.recordCount() > 0) {
        // Totals are recomputed only when the delta carries detail records. An edit to the header
        // alone leaves the stored TTL_QTY and TTL_VAL as they were, because the omitFields list
        // still covers totals other than TTL_QTY and TTL_VAL.
        resolveHelper.table = "MTU_DTL";
        initValues.clear();
        initValues.put("MTU_NUM", MTU_NUM);
        resolveHelper.omitFields = new String[] {
            "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
        resolveHelper.save(detailRecordSet);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL")
        };
        Object[] fetchedValues = resolveHelper.aggregate(aggregates, "MTU");

        // 5.更新表头汇总量
        if (masterRecordSet.recordCount() == 1) {
          masterRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) fetchedValues[0]);
          masterRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(
              (BigDecimal) fetchedValues[1]);
        }
      }

      // resultSetsHolder may be null. In that case no delta sets are built and only the database
      // is changed.
      if (resultSetsHolder != null) {
        DeltaRecordSet[] out = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet(),
            new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(masterRecordSet, out[0]);
        RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, out[1]);
        resultSetsHolder.value = out;
      }

      // 取单号
      Object[] peerKey = (Object[]) getPeerKey(docKey);
      // getPeerKey returns null on any exception, and otherwise returns whatever the arrival note
      // home gives for this MTU_NUM. A missing key or missing part skips the MAV_TYPE update.
      BigDecimal peerUnitId = null;
      String peerDocNum = null;
      if (peerKey != null) {
        peerUnitId = (BigDecimal) peerKey[0];
        peerDocNum = (String) peerKey[1];
      }

      // 更新收货入库单
      if (peerUnitId != null && peerDocNum != null) {

        // MAV_TYPE is changed only when the new MRQ_TYPE differs from the old one. The new type
        // comes from mapping the new header's MTU_TYPE through the MAV_TYPE table. A missing
        // mapping aborts the whole modify with MSG_MAV_TYPE_NOT_EXISTS from the resource bundle.
        String currentMrqType = masterRecordSet.getOldRecord(0).getField(
            "MRQ_TYPE").getString();
        if (!masterRecordSet.getNewRecord(0).getField("MRQ_TYPE").getString().equals(
            currentMrqType)) {
          // 取对应的收货单据类型
          String MTU_TYPE = masterRecordSet.getNewRecord(0).getField("MTU_TYPE").
              getString();
          statement.prepare("SELECT MAV_TYPE FROM MAV_TYPE " +
                            " WHERE MTU_TYPE = :MTU_TYPE ");
          statement.setString("MTU_TYPE", MTU_TYPE);
          ResultSet rs = statement.executeQuery();
          if (!rs.next()) {
            throw new Exception(MessageFormat.format(
                resourceBundle.getString("MSG_MAV_TYPE_NOT_EXISTS"),
                MTU_TYPE));

          }
          String mavType = rs.getString("MAV_TYPE");
          rs.close();

          // 修改收货单据类型
          statement.prepare(
              "UPDATE MAV SET MAV_TYPE = :MAV_TYPE WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
          statement.setString("MAV_TYPE", mavType);
          statement.setBigDecimal("UNIT_ID", peerUnitId);
          statement.setString("MAV_NUM", peerDocNum);
          // The update count is not checked, so a peer key that matches no MAV row leaves the
          // modify successful.
          statement.executeUpdate();
        }
      }

      statement.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 直接删除单据
   * </p>
   *
   * @param docKey
   *            Object
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean remove(Object docKey, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Deletes a requisition. It locks the MRQ, clears MRQ_GEN on its MTU, checks the delete
    // privilege, deletes the MRQ row, removes an arrival note that was generated automatically,
    // and deletes MTU and MTU_DTL only when no arrival note remains. Clearing MRQ_GEN puts a kept
    // MTU back into listCandidate's results when it is at CN. The deletion is audited under
    // MATERIAL_REQUISITION_DELETE.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;
      BigDecimal DELIV_WAREH_ID;
      BigDecimal RCV_UNIT_ID;
      boolean MAV_AUTO_GEN;
      boolean MAV_GEN;
      BigDecimal MAV_RCV_UNIT_ID;

      // 2.取MTU_NUM
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      // MTU_NUM is read before the MRQ row is deleted. Every later step works from this value, not
      // from MRQ.
      String MTU_NUM = rs.getString("MTU_NUM");

      // 取其他ID进行权限判断
      statement.prepare(
          "SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      // This update both checks the state and marks the MTU as having no requisition. Only PG or
      // CN and not cancelled are accepted, so a checked, delivering or abolished document cannot
      // be deleted.
      statement.prepare(
          "UPDATE MTU SET MRQ_GEN = :NEW_MRQ_GEN WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      statement.setString("NEW_MRQ_GEN", "F");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
        // The privilege check runs after the MTU update above. A refusal throws, and the catch's
        // rollback undoes that update.
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
            SysUserPaHome.class);
        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
        if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
          if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", DELIV_WAREH_ID,
                                      errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
        else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
          if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", RCV_UNIT_ID,
                                      errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
        else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
          if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", DELIV_WAREH_ID,
                                      errorHolder) ||
              !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", RCV_UNIT_ID,
                                      errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }else {
          if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", DELIV_WAREH_ID,
                                      errorHolder) &&
              !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_DELETE", RCV_UNIT_ID,
                                      errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      // 3.删除明细与表头
      resolveHelper.table = "MRQ";
      // The MRQ row is deleted by its key. The MTU row is kept for now, because whether it goes
      // depends on the arrival note read next.
      resolveHelper.removeByKey(docKey);

      // MAV is LEFT OUTER joined, so MAV_NUM is null when no arrival note exists for the MTU.
      statement.prepare(
          "SELECT A.MAV_AUTO_GEN, A.MAV_GEN, A.RCV_UNIT_ID, B.MAV_NUM FROM MTU A " +
          "LEFT OUTER JOIN MAV B ON (A.MTU_NUM = B.MTU_NUM) " +
          "WHERE A.MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      MAV_AUTO_GEN = BoolStr.getBoolean(rs.getString(
          "MAV_AUTO_GEN"));
      MAV_GEN = BoolStr.getBoolean(rs.getString("MAV_GEN"));
      MAV_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      String MAV_NUM = rs.getString("MAV_NUM");
      rs.close();

      if (MAV_AUTO_GEN && MAV_GEN) {
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).
            remove(new Object[] {MAV_RCV_UNIT_ID, MAV_NUM}, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        MAV_GEN = false;
      }

      if (!MAV_GEN) {
        // Lines are deleted before the header, and neither update count is checked.
        statement.prepare(
            "DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", MTU_NUM);
        statement.executeUpdate();

        statement.prepare(
            "DELETE FROM MTU WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", MTU_NUM);
        statement.executeUpdate();
      }

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      // The audit entry records the session OWNER_CODE and MRQ_NUM under
      // MATERIAL_REQUISITION_DELETE against UNIT_ID.
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_DELETE", parameters);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 确认单据
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean confirm(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Moves a requisition from PG to CN. It locks the MRQ, checks the confirm privilege, rejects
    // global-edition lines unless they are enabled for MRQ, optionally drops zero-quantity lines
    // and rejects an empty document, updates progress, may generate an arrival note, broadcasts
    // MATERIAL_REQUISITION_CONFIRMED, and, given a holder, reloads the document through get.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      // Here, and in the other state moves below, only zero affected rows counts as failure,
      // unlike the exact-one test in remove, modify and abolishDocument.
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;
      BigDecimal MRQ_DELIV_WAREH_ID;
      BigDecimal MTU_RCV_UNIT_ID;
      boolean MAV_AUTO_GEN;
      boolean MAV_GEN;
      BigDecimal MAV_RCV_UNIT_ID;

      // 2.取MTU_NUM
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 取其他ID进行权限判断
      statement.prepare(
          "SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      // Both ids are read from the MTU header for the privilege check only. The RCV_UNIT_ID used
      // for arrival note generation is read again after the progress update.
      MAV_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      MRQ_DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM",MRQ_DELIV_WAREH_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM", MRQ_DELIV_WAREH_ID,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM", MRQ_DELIV_WAREH_ID,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CONFIRM", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 检查全局版次
      {
        // PRODUCT_GLOBAL_EDITION holds an edition value. DOC_GLOBAL_EDITION_ENABLED is a pattern
        // table looked up with the key MRQ. When an edition is configured but not enabled for MRQ,
        // any line whose product carries that edition blocks confirmation. With an empty edition
        // parameter, the check is skipped.
        String DOC_GLOBAL_EDITION = sysParameterHome.getValue(
            "PRODUCT_GLOBAL_EDITION");
        boolean DOC_GLOBAL_EDITION_ENABLED = BoolStr.getBoolean(
            (new PatternedCodeTable(sysParameterHome.getValue(
            "DOC_GLOBAL_EDITION_ENABLED"))).get(new String[]{"MRQ"}, null));
        if (DOC_GLOBAL_EDITION.length() > 0 && !DOC_GLOBAL_EDITION_ENABLED) {
          // 检查是否输入了全局版次产品
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MTU_DTL A " +
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
            "WHERE MTU_NUM = :MTU_NUM " +
            "AND B.EDITION = :EDITION");
          statement.setString("MTU_NUM", MTU_NUM);
          statement.setString("EDITION", DOC_GLOBAL_EDITION);
          rs = statement.executeQuery();
          if (rs.next() && rs.getInt("CNT") > 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
          }
        }
      }

      // Both flags are pattern-table lookups keyed by MRQ. Zero-quantity lines are deleted first,
      // so a document made only of zero lines becomes empty and then fails the empty check when
      // that flag is also on. Example: lines with QTY 0 and 0 and both flags set give
      // MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED.
      boolean DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED = BoolStr.getBoolean(
          (new PatternedCodeTable(sysParameterHome.getValue(
          "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))).get(new String[]{
          "MRQ"}, null));
      boolean DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED = BoolStr.getBoolean(
          (new PatternedCodeTable(sysParameterHome.getValue(
          "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))).get(new String[]{
          "MRQ"}, null));

      if (DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED) {
        statement.prepare(
            "DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND QTY = 0");
        statement.setString("MTU_NUM", MTU_NUM);
        statement.executeUpdate();
      }
      if (DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED) {
        // 单据明细行不能为空
        statement.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", MTU_NUM);
        rs = statement.executeQuery();
        if (!rs.next() || rs.getInt("CNT") ==0) {
          errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                                    DataModel.getDefault().getCaption("MRQ"),
                                                    MRQ_NUM);
          throw new Exception(errorHolder.value);
        }
        rs.close();
      }
      // 确认单据
      statement.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      // The PG condition means a second confirm of the same document affects no row and fails. A
      // cancelled MTU is refused the same way.
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      // 判断是否需要自动生成收货通知单
      statement.prepare(
          "SELECT RCV_UNIT_ID, RCV_UNIT_INVD, MAV_AUTO_GEN, MAV_GEN FROM MTU WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      boolean MAV_RCV_UNIT_INVD = BoolStr.getBoolean(rs.getString(
          "RCV_UNIT_INVD"));
      MAV_AUTO_GEN = BoolStr.getBoolean(rs.getString("MAV_AUTO_GEN"));
      MAV_GEN = BoolStr.getBoolean(rs.getString("MAV_GEN"));
      rs.close();
      // 自动生成收货通知
      if (MTU_RCV_UNIT_ID != null &&
          MAV_RCV_UNIT_INVD && MAV_AUTO_GEN && !MAV_GEN) {
        // An arrival note is generated through MaterialArrivalNoteHome.confirmCandidate only when
        // four conditions hold: a receiving unit is set, RCV_UNIT_INVD was stored as T,
        // MAV_AUTO_GEN is on, and MAV_GEN shows none exists yet.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).
            confirmCandidate(MTU_NUM, new VariantHolder(), errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      // The broadcast carries UNIT_ID, Global.UNKNOWN_ID, MRQ_NUM as argument, and a key string.
      // For unit 12 and number R1 the string is "UNIT_ID=12;MRQ_NUM=R1".
      sysMessageHome.broadcast(
          "MATERIAL_REQUISITION_CONFIRMED",
          UNIT_ID, Global.UNKNOWN_ID, new Object[] {MRQ_NUM},
          "UNIT_ID=" + UNIT_ID + ";MRQ_NUM=" + MRQ_NUM);

      // The reload goes through WaiterFactory rather than this.get. get's result becomes the
      // return value, and get throws RemoteException instead of using the catch below.
      return recordSetsHolder == null ? result :
          WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey, recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * redo
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean redo(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Reverses confirm. It locks the MRQ, checks the redo privilege, and moves the MTU from CN
    // back to PG. An arrival note generated at confirm is not touched by this method.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;
      BigDecimal MRQ_DELIV_WAREH_ID;
      BigDecimal MAV_RCV_UNIT_ID;

      // 2.取MTU_NUM
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 取其他ID进行权限判断
      statement.prepare(
          "SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      MAV_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      MRQ_DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MRQ_DELIV_WAREH_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MRQ_DELIV_WAREH_ID,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MRQ_DELIV_WAREH_ID,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_REDO", MAV_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 单据回修
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");
      // Only a CN, not cancelled MTU returns to PG. A checked or later document affects no row and
      // is refused.
      if (statement.executeUpdate() ==  0) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      return recordSetsHolder == null ? result :
          WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey, recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 复核单据
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean check(Object docKey, VariantHolder<Object> recordSetsHolder,VariantHolder<String> errorHolder) throws
      RemoteException {
    // Checks a confirmed requisition. In order it: locks the MRQ; reads the MTU flags and any
    // arrival note; checks the privilege; accepts MTU progress CN or RK; stamps the checker on
    // MRQ; sets the new progress and EFFECTIVE; registers pending stock and demand for every line;
    // registers the delivery task when the result is CK; tells the arrival note; runs the check
    // wedge; broadcasts; and audits. receivingUnitChecked also calls it, through the home, when
    // MRQ_AUTO_CHK is set.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;

      // This read, with its warehouse fallback, feeds the stock calls and the progress decision.
      // The second read of the same MTU columns below feeds the privilege checks and keeps the
      // raw, possibly null, warehouse id.
      statement.prepare(
          "SELECT A.MTU_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MAV_GEN, B.MAV_AUTO_CHK, B.PROGRESS, C.MAV_NUM FROM ((MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "LEFT OUTER JOIN MAV C ON (B.MTU_NUM = C.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");
      BigDecimal MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      String MTU_RCV_MAV_NUM = rs.getString("MAV_NUM");
      boolean MTU_RCV_MAV_GEN = BoolStr.getBoolean(rs.
          getString("MAV_GEN"));
      String PROGRESS = rs.getString("PROGRESS");
      BigDecimal DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      // A null warehouse falls back to UNIT_ID, matching the fallback in abolishDocument, uncheck,
      // deliver and reverseDeliver, so register and deregister use the same warehouse key.
      if (DELIV_WAREH_ID == null) {
        DELIV_WAREH_ID = UNIT_ID;
      }

      // 取其他ID进行权限判断
      BigDecimal RCV_UNIT_ID;
      BigDecimal DELIV_WAREH_ID1;
      statement.prepare(
          "SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID1 = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", DELIV_WAREH_ID1,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", DELIV_WAREH_ID1,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", DELIV_WAREH_ID1,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_CHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 锁定可复核的单据
      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      // The lock accepts CN or RK and not cancelled. Any other progress, including an already
      // checked CK, affects no row and refuses the check.
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROG_1", "CN");
      statement.setString("PROG_2", "RK");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      String NEW_PROGRESS;
      String NEW_EFFECTIVE;

      // 检查是否有对方收货单
      if (PROGRESS.equals("CN") && MTU_RCV_MAV_GEN) {
        // The progress read earlier decides the outcome. From CN with an arrival note present, the
        // requisition goes to DK and stays not effective. Every other accepted case, CN without a
        // note or RK, goes to CK and becomes effective. Example: CN with MAV_GEN T gives DK/F, CN
        // with MAV_GEN F gives CK/T, and RK gives CK/T.
        NEW_PROGRESS = "DK";
        NEW_EFFECTIVE = "F";
      }
      else {
        NEW_PROGRESS = "CK";
        NEW_EFFECTIVE = "T";
      }
      statement.prepare(
          "UPDATE MRQ SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
          "WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setBigDecimal("CHKR_ID", (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // CHK_TIME uses the server time read at the start of the method, converted to a Timestamp.
      statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      statement.executeUpdate();

      // This update has no state condition, because the lock update above already accepted the row
      // in this transaction.
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :PROGRESS, " +
          "EFFECTIVE = :EFFECTIVE " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", NEW_PROGRESS);
      statement.setString("EFFECTIVE", NEW_EFFECTIVE);
      statement.executeUpdate();

      // 生成货位暂存量
      RecordSet stock = new RecordSet();
      String stockType = null;
      // DOC_STOCK_TYPE_HOLDING is a pattern table keyed by MRQ. Only the value CM is honoured.
      // Anything else, including an empty parameter or no entry, means BK. That is why every undo
      // path deregisters with "BK;CM".
      String sDOC_STOCK_TYPE_HOLDING = sysParameterHome.getValue(
              "DOC_STOCK_TYPE_HOLDING");
      if (sDOC_STOCK_TYPE_HOLDING.length() > 0) {
        stockType = (new PatternedCodeTable(sDOC_STOCK_TYPE_HOLDING)).get(new String[]{
            "MRQ"}, null);
      }
      if (stockType == null ||
          !stockType.equals("CM")) {
        stockType = "BK";
      }
      // Every line is registered with its product, the class's STK_ADOPTED flag and the full QTY.
      // The same record set then goes to DemandHome.register, so demand and pending stock start
      // from identical quantities.
      statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
                        "FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "WHERE A.MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        stock);

      if (!WaiterFactory.getWaiter(StockHome.class).registerPending(DELIV_WAREH_ID, stockType, "MRQ", UNIT_ID,
          MRQ_NUM, stock, false, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // 调用库存相关的方法
      if (!WaiterFactory.getWaiter(DemandHome.class).register(UNIT_ID, "MRQ",
          MRQ_NUM, stock, errorHolder)) {
          throw new Exception(errorHolder.value);
      }

      // 更新任务
      if (NEW_PROGRESS.equals("CK")) {
        // Only a CK result registers a delivery task here. For DK no task is registered by this
        // method.
        this.registerDeliveryTask(docKey, null);
      }
      // 调用收货单据复核
      if (MTU_RCV_MAV_GEN) {

        // The arrival note is told with its key {RCV_UNIT_ID, MAV_NUM} taken from the MAV join
        // read at the start.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).deliveryUnitChecked(new Object[] {MTU_RCV_UNIT_ID,MTU_RCV_MAV_NUM}, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
      }
      // 调用wedge
      WedgeManager.run(MaterialRequisitionWaiter.class.getName() + ".check",
                       docKey);
      // The wedge runs before the broadcast and audit, inside the same try. An exception from it
      // rolls back the whole check.
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      sysMessageHome.broadcast(
          "MATERIAL_REQUISITION_CHECKED",
          UNIT_ID, Global.UNKNOWN_ID, new Object[] {MRQ_NUM},
          "UNIT_ID=" + UNIT_ID + ";MRQ_NUM=" + MRQ_NUM);

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_CHECK", parameters);
      // The audit comes last, so it is written only when every earlier step succeeded. The
      // document is then reloaded through the home when a holder was given.
      return recordSetsHolder == null ? result :
          WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey, recordSetsHolder, errorHolder);

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 取消复核
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean uncheck(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Reverses check. It accepts DK or CK, clears the checker columns, sets the progress back with
    // EFFECTIVE F, releases pending stock and demand, tells the arrival note, drops the delivery
    // task, runs the uncheck wedge and audits. receivingUnitUnchecked calls it directly when
    // MRQ_AUTO_CHK is set and the progress is DK.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;

      // 取复核时的标志
      statement.prepare(
          "SELECT A.MTU_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MAV_GEN, B.MAV_AUTO_CHK, B.PROGRESS, C.MAV_NUM FROM ((MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "LEFT OUTER JOIN MAV C ON (B.MTU_NUM = C.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");
      BigDecimal MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      boolean MTU_RCV_MAV_GEN = BoolStr.getBoolean(rs.
          getString("MAV_GEN"));
      String PROGRESS = rs.getString("PROGRESS");
      String MTU_RCV_MAV_NUM = rs.getString("MAV_NUM");
      BigDecimal DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      if (DELIV_WAREH_ID == null) {
        // Same UNIT_ID fallback for a null warehouse as in check, so the pending stock is released
        // under the key it was registered with.
        DELIV_WAREH_ID = UNIT_ID;
      }

      // 取其他ID进行权限判断
      BigDecimal RCV_UNIT_ID;
      BigDecimal DELIV_WAREH_ID1;
      statement.prepare(
          "SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID1 = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      // 锁定已复核的单据
      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      // Only DK or CK and not cancelled can be unchecked. A document that has started delivery (DG
      // or DD) affects no row and is refused.
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROG_1", "DK");
      statement.setString("PROG_2", "CK");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      String NEW_PROGRESS;
      // 取复核的标志
      if (PROGRESS.equals("CK") && MTU_RCV_MAV_GEN) {
        // CK with an arrival note returns to RK. Every other case returns to CN. Example: DK gives
        // CN, CK without a note gives CN, and CK with a note gives RK. check accepts both CN and
        // RK again.
        NEW_PROGRESS = "RK";
      }
      else {
        NEW_PROGRESS = "CN";
      }

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", DELIV_WAREH_ID1,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", DELIV_WAREH_ID1,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", DELIV_WAREH_ID1,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_UNCHECK", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      // The checker columns are cleared without a state condition, because the lock update above
      // already accepted the row.
      statement.prepare(
          "UPDATE MRQ SET CHKR_ID = NULL, CHK_TIME = NULL " +
          "WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.executeUpdate();

      statement.prepare(
          "UPDATE MTU SET PROGRESS = :PROGRESS, " +
          "EFFECTIVE = :EFFECTIVE " +
          "WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", NEW_PROGRESS);
      statement.setString("EFFECTIVE", "F");
      statement.executeUpdate();

      // 调用库存相关的方法
      if (!WaiterFactory.getWaiter(StockHome.class).
          deregisterPending(DELIV_WAREH_ID, "BK;CM", "MRQ", UNIT_ID,
                            MRQ_NUM, errorHolder)) {
        // Pending stock is released for both stock types, since the type check used depends on a
        // parameter that may have changed since then.
        throw new Exception(errorHolder.value);
      }
      // 未记帐的货位暂存量
      if (!WaiterFactory.getWaiter(DemandHome.class).deregister(
          UNIT_ID, "MRQ", MRQ_NUM, errorHolder)) {
          throw new Exception(errorHolder.value);
      }

      // 取消复核所有有关联生成的收货通知单
      if (MTU_RCV_MAV_GEN) {
        // The arrival note is told through deliveryUnitUnchecked with a null second argument,
        // keyed by {RCV_UNIT_ID, MAV_NUM} from the join.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).deliveryUnitUnchecked(new Object[]{MTU_RCV_UNIT_ID,MTU_RCV_MAV_NUM}, null, errorHolder)) {
            throw new Exception(errorHolder.value);
        }
      }
      this.deregisterDeliveryTask(docKey);
      // 调用wedge
      WedgeManager.run(MaterialRequisitionWaiter.class.getName() +
                       ".uncheck",
                       docKey);

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      // The audit entry uses the session OWNER_CODE and MRQ_NUM, like the other audited actions.
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_UNCHECK", parameters);
      return recordSetsHolder == null ? result :
          WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey, recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 开始发货
   *
   * 执行结果
   * 1) 锁定单据.
   * 2) 处理有效状况并设置单据状态.
   *
   * </p>
   *
   * @param docKey
   *            Object
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   */
  public boolean startDeliver(Object docKey, VariantHolder<String> errorHolder) {
    // Moves an effective, not cancelled MTU from CK to DG and then deregisters the delivery task.
    // The lock failure throws a plain Exception, while a wrong state throws IllogicException. Both
    // end in the same catch, which fills errorHolder and requests rollback.
    try {
      // 获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      // 2.取出MTU_NUM
      ResultSet rs;
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 3.处理状况
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("NEW_PROGRESS", "DG");
      statement.setString("PROGRESS", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      // No affected row means the MTU is not CK, not effective, or cancelled, so delivery cannot
      // start.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 取消任务
      this.deregisterDeliveryTask(docKey);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   * 停止发货
   *
   * 执行结果
   * 1) 锁定单据.
   * 2) 处理有效状况并设置单据状态.
   *
   * </p>
   *
   * @param docKey
   *            Object
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   */
  public boolean stopDeliver(Object docKey, VariantHolder<String> errorHolder) {
    // Moves DG back to CK and registers the delivery task again with AUTO_EXEC false, then runs
    // the stopDeliver wedge. After this call a CK document again has a task, as it did before
    // startDeliver removed it.
    try {
      // 获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      // 2.取出MTU_NUM
      ResultSet rs;
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 3.处理状况
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("NEW_PROGRESS", "CK");
      statement.setString("PROGRESS", "DG");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 重新登记发货任务
      this.registerDeliveryTask(docKey, false);
      // 调用wedge
      WedgeManager.run(MaterialRequisitionWaiter.class.getName() +
                       ".stopDeliver", docKey);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * deliver
   *
   * @param docKey
   *            Object
   * @param recordSets
   *            Object
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   */
  public boolean deliver(Object docKey,
                         Object recordSets, VariantHolder<String> errorHolder) {
    // Records delivered quantities. It locks the MRQ, reads the MTU and arrival-note flags, and
    // moves an effective MTU from DG to DD. It then writes the delivered lines into MTU_DTL
    // through ResolveHelper.fillIn, totals them on MTU, releases pending stock, registers the
    // per-product gap between delivered and requested as demand, forwards the delivered sets to
    // the arrival note, runs the deliver wedge and broadcasts.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;

      // 取复核时的标志
      statement.prepare(
          "SELECT A.MTU_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MAV_GEN, B.MAV_AUTO_CHK, B.PROGRESS, C.MAV_NUM FROM ((MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "LEFT OUTER JOIN MAV C ON (B.MTU_NUM = C.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");
      BigDecimal MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      String MTU_RCV_MAV_NUM = rs.getString("MAV_NUM");
      BigDecimal MRQ_DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      boolean MTU_RCV_MAV_GEN = BoolStr.getBoolean(rs.
          getString("MAV_GEN"));
      if (MRQ_DELIV_WAREH_ID == null) {
        MRQ_DELIV_WAREH_ID = UNIT_ID;
      }

      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("NEW_PROGRESS", "DD");
      statement.setString("PROGRESS", "DG");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      // Only an effective, not cancelled MTU at DG can be delivered. Anything else throws
      // IllogicException.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      final String DOC_GLOBAL_EDITION = sysParameterHome.getValue(
          "PRODUCT_GLOBAL_EDITION");
      // The edition rule applies only when PRODUCT_GLOBAL_EDITION is set. With no edition
      // configured the flag is false, and the listener below then refuses every insert of a new
      // line.
      final boolean DOC_GLOBAL_EDITION_ENABLED = DOC_GLOBAL_EDITION.length() > 0 ?
          BoolStr.getBoolean( (new PatternedCodeTable(sysParameterHome.
                                              getValue(
          "DOC_GLOBAL_EDITION_ENABLED"))).get(new String[] {"MRQ"}, null)) :
                            false;
      // recordSets holds the delivered lines at index 0, unlike add and modify, where index 0 is
      // the header.
      RecordSet detailRecordSet = ( (RecordSet[]) recordSets)[0];
      final ResolveHelper resolveHelper = new ResolveHelper();

      Map fieldMap = new HashMap();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MTU_DTL";
      resolveHelper.foreignKeyValues = new HashMap() {
        {
          put("MTU_NUM", MTU_NUM);
        }
      };
      // The listener runs before any detail row is inserted, which covers delivered products that
      // are not yet lines of the requisition. Such a row is accepted only in global-edition mode,
      // and only when the document already has a line of the global edition with the same product
      // class, color and spec. In that case it starts with QTY and VAL 0 and that line's
      // UNIT_PRICE. Every other insert throws MSG_DOC_IS_NOT_SPL_ENABLED, wrapped in a
      // DataException.
      resolveHelper.listener = new ResolveAdapter() {
        NamedStatement statement = new NamedStatement(TxUnit.
            getConnection());
        ResultSet rs = null;
        // 检查本单据是否有相同的规格类别可用
        RecordSet PdeSet = null;
        BigDecimal PROD_CLS_ID = null;
        BigDecimal COLOR_ID = null;
        BigDecimal SPEC_ID = null;

        {
          // The listener's own statement is prepared once in its instance initializer and reused
          // for every inserted row, with only PROD_ID rebound each time.
          statement.prepare(
              "SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION " +
              "FROM PRODUCT " +
              "WHERE PROD_ID = :PROD_ID");
        }

        public boolean beforeInsert(Record record) throws DataException {
          try {
            // initValues is reset to QTY 0 and VAL 0 for every insert.
            resolveHelper.initValues.put("VAL", BigDecimal.ZERO);
            resolveHelper.initValues.put("QTY", BigDecimal.ZERO);

            if (DOC_GLOBAL_EDITION_ENABLED) {
              statement.setBigDecimal("PROD_ID", record.getField("PROD_ID").
                                      getNumber());
              rs = statement.executeQuery();
              if (rs.next()) {
                PROD_CLS_ID = rs.getBigDecimal("PROD_CLS_ID");
                COLOR_ID = rs.getBigDecimal("COLOR_ID");
                SPEC_ID = rs.getBigDecimal("SPEC_ID");
              }
              else {
                // An unknown PROD_ID clears all three ids, so the later locate searches for three
                // nulls rather than reusing the previous row's values.
                PROD_CLS_ID = null;
                COLOR_ID = null;
                SPEC_ID = null;
              }
              rs.close();

              // PdeSet, the document's global-edition lines with their prices, is loaded on the
              // first insert only and reused for the rest of the call, on a separate statement
              // that is closed right away.
              if (PdeSet == null) {
                NamedStatement nstatement = new NamedStatement(TxUnit.
                    getConnection());
                nstatement.prepare(
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE " +
                    "FROM MTU_DTL A " +
                    "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.MTU_NUM = :MTU_NUM " +
                    "AND B.EDITION = :EDITION");
                nstatement.setString("MTU_NUM", MTU_NUM);
                nstatement.setString("EDITION", DOC_GLOBAL_EDITION);
                ResultSet rs = nstatement.executeQuery();
                PdeSet = new RecordSet();
                RecordSetHelper.loadFromResultSet(rs, PdeSet);
                nstatement.close();
              }

              // locate matches class, color and spec together. The first matching line supplies
              // UNIT_PRICE. Example: a delivered product sharing class 5, color 2 and spec 9 with
              // a global-edition line priced 8.50 is inserted at 8.50.
              int index = PdeSet.locate(0,
                                        new String[] {
                                        "PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
                                        new Object[] {PROD_CLS_ID, COLOR_ID, SPEC_ID},
                                        0);

              if (index >= 0) {
                Record found = PdeSet.getRecord(index);
                resolveHelper.initValues.put("UNIT_PRICE",
                                             found.getField("UNIT_PRICE").
                                             getNumber());
                return false;
              }
            }
            throw new IllogicException(
                MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                                 DataModel.getDefault().
                                                 getCaption("MRQ"),
                                                 MRQ_NUM));
          }
          catch (Exception exception) {
            // Every failure inside the listener, including the refusal, is rethrown as a
            // DataException carrying only the message text.
            throw new DataException(exception.getMessage());
          }
        }
      };
      resolveHelper.initValues = new HashMap();

      // fieldMap pairs the table's DELIV_QTY and DELIV_VAL with the incoming QTY and VAL fields,
      // and fillIn is given QTY and VAL as its field list. The map is emptied after fillIn.
      resolveHelper.map = fieldMap;
      fieldMap.put("DELIV_QTY", "QTY");
      fieldMap.put("DELIV_VAL", "VAL");

      // 2.处理明细
      String[] ledgerFillExposeFields = new String[] {
          "QTY", "VAL"
      };
      resolveHelper.fillIn(detailRecordSet, ledgerFillExposeFields, null);
      fieldMap.clear();

      // Delivered totals are summed into MTU's TTL_DELIV_QTY and TTL_DELIV_VAL. Unlike add, the
      // returned values are not used.
      ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "DELIV_QTY",
                                      "TTL_DELIV_QTY"),
          new ResolveHelper.Aggregate(0, "DELIV_VAL",
                                      "TTL_DELIV_VAL"),
      };
      resolveHelper.aggregate(aggregates, "MTU");

      // 3.处理货位暂存记录
      if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(MRQ_DELIV_WAREH_ID, "BK;CM", "MRQ", UNIT_ID,
                                           MRQ_NUM, errorHolder))
      {
        // Pending stock is released for both types BK and CM under the warehouse, with a fallback
        // to UNIT_ID when it is null.
        throw new Exception(errorHolder.value);
      }
      RecordSet stock = new RecordSet();
      // Demand is rebuilt per product as DELIV_QTY minus QTY, with a null DELIV_QTY taken as 0.
      // Lines where the two match are skipped. Example: QTY 10 delivered 6 gives -4. QTY 10
      // delivered 10 gives no row. QTY 10 never delivered gives -10.
      statement.prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY " +
          "FROM MTU_DTL A " +
          "WHERE A.MTU_NUM = :MTU_NUM " +
          "AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
      statement.setString("MTU_NUM", MTU_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        stock);

      if (!WaiterFactory.getWaiter(DemandHome.class).register(UNIT_ID, "MRQ",
          MRQ_NUM, stock, errorHolder)) {
          throw new Exception(errorHolder.value);
      }

      // 4.调用上级单据的方法
      if (MTU_RCV_MAV_GEN) {
        // The arrival note receives the same delivered sets through deliveryUnitDelivered, keyed
        // by {RCV_UNIT_ID, MAV_NUM}.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).deliveryUnitDelivered(new Object[]{MTU_RCV_UNIT_ID, MTU_RCV_MAV_NUM}, recordSets, errorHolder)) {
            throw new Exception(errorHolder.value);
        }
      }

      // 5.调用wedge
      WedgeManager.run(MaterialRequisitionWaiter.class.getName() + ".deliver",
                       docKey);

      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      // The delivery broadcast carries the same key string format as confirm's, for example
      // "UNIT_ID=12;MRQ_NUM=R1".
      sysMessageHome.broadcast(
          "MATERIAL_REQUISITION_DELIVERED",
          UNIT_ID, Global.UNKNOWN_ID, new Object[] {MRQ_NUM},
          "UNIT_ID=" + UNIT_ID + ";MRQ_NUM=" + MRQ_NUM);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * reverseDeliver
   *
   * @param docKey
   *            Object
   * @param recordSets
   *            Object
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   */
  public boolean reverseDeliver(Object docKey, Object recordSets, VariantHolder<String> errorHolder) {
    // Undoes deliver while nothing has been received. It moves DD back to DG only when no line has
    // a nonzero RCV_QTY, writes the corrected delivered amounts through fillIn, and recomputes the
    // delivered totals. It then registers pending stock again for the full line quantities,
    // registers demand for QTY minus delivered, and informs the arrival note.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;

      // 取复核时的标志
      statement.prepare(
          "SELECT A.MTU_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MAV_GEN, B.MAV_AUTO_CHK, B.PROGRESS, C.MAV_NUM FROM ((MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "LEFT OUTER JOIN MAV C ON (B.MTU_NUM = C.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");
      BigDecimal MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      String MTU_RCV_MAV_NUM = rs.getString("MAV_NUM");
      boolean MTU_RCV_MAV_GEN = BoolStr.getBoolean(rs.
          getString("MAV_GEN"));
      BigDecimal MRQ_DELIV_WAREH_ID = rs.getBigDecimal(
          "DELIV_WAREH_ID");
      if (MRQ_DELIV_WAREH_ID == null) {
        MRQ_DELIV_WAREH_ID = UNIT_ID;
      }

      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM" +
          " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE " +
          "AND NOT EXISTS(SELECT 1 FROM MTU_DTL A WHERE A.MTU_NUM = MTU.MTU_NUM AND A.RCV_QTY <> 0)");
      // Through the NOT EXISTS clause, any line with a nonzero RCV_QTY blocks reversal. The update
      // then touches no row and IllogicException is raised. The document must also be effective,
      // at DD and not cancelled.
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("NEW_PROGRESS", "DG");
      statement.setString("PROGRESS", "DD");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 2.处理明细
      RecordSet detailRecordSet = ( (RecordSet[]) recordSets)[0];
      ResolveHelper resolveHelper = new ResolveHelper();

      Map fieldMap = new HashMap();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MTU_DTL";
      resolveHelper.foreignKeyValues = new HashMap() {
        {
          put("MTU_NUM", MTU_NUM);
        }
      };
      resolveHelper.map = fieldMap;
      // The same DELIV_QTY/DELIV_VAL to QTY/VAL pairing as in deliver is used. No listener is set
      // here, so no edition check or price lookup is made for rows.
      fieldMap.put("DELIV_QTY", "QTY");
      fieldMap.put("DELIV_VAL", "VAL");

      String[] ledgerFillExposeFields = new String[] {
          "QTY", "VAL"
      };
      resolveHelper.fillIn(detailRecordSet, ledgerFillExposeFields, null);
      fieldMap.clear();

      ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "DELIV_QTY",
                                      "TTL_DELIV_QTY"),
          new ResolveHelper.Aggregate(0, "DELIV_VAL",
                                      "TTL_DELIV_VAL"),
      };
      resolveHelper.aggregate(aggregates, "MTU");

      // 3.修改货位暂存记录
      SysParameterHome sysParameterHome =
          WaiterFactory.getWaiter(
          SysParameterHome.class);
      String stockType = null;
      String sDOC_STOCK_TYPE_HOLDING = sysParameterHome.getValue(
          "DOC_STOCK_TYPE_HOLDING");
      if (sDOC_STOCK_TYPE_HOLDING.length() > 0) {
        stockType = (new PatternedCodeTable(sDOC_STOCK_TYPE_HOLDING)).get(new String[] {
            "MRQ"}, null);
      }
      // Only CM is honoured from DOC_STOCK_TYPE_HOLDING for MRQ, and anything else means BK,
      // matching check's choice.
      if (stockType == null ||
          !stockType.equals("CM")) {
        stockType = "BK";
      }
      RecordSet stock = new RecordSet();
      statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
                        "FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "WHERE A.MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        stock);
      // Pending stock is registered again for every line's full QTY, as check did, since deliver
      // had released it entirely.
      if (!WaiterFactory.getWaiter(StockHome.class).
          registerPending(MRQ_DELIV_WAREH_ID, stockType, "MRQ", UNIT_ID,
                          MRQ_NUM, stock, false, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // Demand is now QTY minus delivered, the opposite order of deliver's query. Example: QTY 10
      // delivered 4 gives 6. Fully delivered lines give no row. The rows are loaded into the same
      // stock record set used for pending stock just above.
      statement.prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS QTY " +
                        "FROM MTU_DTL A " +
                        "WHERE A.MTU_NUM = :MTU_NUM " +
                        "AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
      statement.setString("MTU_NUM", MTU_NUM);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), stock);
      if (!WaiterFactory.getWaiter(DemandHome.class).register(UNIT_ID, "MRQ", MRQ_NUM, stock, errorHolder)) {
          throw new Exception(errorHolder.value);
      }

      // 4.调用上级单据的方法
      if (MTU_RCV_MAV_GEN) {
        // The arrival note receives the corrected sets through deliveryUnitReverseDelivered, keyed
        // by {RCV_UNIT_ID, MAV_NUM}.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).deliveryUnitReverseDelivered(new Object[]{MTU_RCV_UNIT_ID, MTU_RCV_MAV_NUM}, recordSets, errorHolder)) {
            throw new Exception(errorHolder.value);
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * suspend
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean suspend(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Sets SUSPENDED to T on an unsuspended MRQ, then checks the MTU against a progress rule that
    // depends on RCV_UNIT_INVD. After the privilege check, it suspends the delivery task under the
    // warehouse owner and audits. Because the MRQ flag changes first, a refusal in a later step
    // relies on the rollback to clear it.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];

      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 2. 单据冻结
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      statement.setString("NEW_SUSPENDED", "T");
      // Suspending an already suspended document affects no row and fails here.
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 3.取MTU_NUM
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 取其他ID进行权限判断
      BigDecimal RCV_UNIT_ID;
      BigDecimal DELIV_WAREH_ID;
      BigDecimal DELIV_UNIT_ID;

      statement.prepare(
          "SELECT A.DELIV_WAREH_ID, A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID " +
          "FROM MTU A " +
          "LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) " +
          "WHERE A.MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
      DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      // As in registerDeliveryTask, a warehouse with no WAREH owner falls back to UNIT_ID, so the
      // task is suspended under the unit it was registered with.
      if (DELIV_UNIT_ID == null) {
        DELIV_UNIT_ID = UNIT_ID;
      }

      // With RCV_UNIT_INVD F the MTU must not be at DD. With T it must not be at RD. It must not
      // be cancelled in either case. Example: F at DD matches neither branch, so no row is
      // affected and suspension is refused. F at CK, or T at DD, proceeds.
      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS" +
          " WHERE MTU_NUM = :MTU_NUM AND CANCELLED = :CANCELLED" +
          " AND (" +
          "(RCV_UNIT_INVD = :RCV_UNIT_INVD_1 AND PROGRESS <> :PROG_1) OR" +
          " (RCV_UNIT_INVD = :RCV_UNIT_INVD_2 AND PROGRESS <> :PROG_2)" +
          ")");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("CANCELLED", "F");
      statement.setString("RCV_UNIT_INVD_1", "F");
      statement.setString("PROG_1", "DD");
      statement.setString("RCV_UNIT_INVD_2", "T");
      statement.setString("PROG_2", "RD");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      statement.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", DELIV_WAREH_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", DELIV_WAREH_ID,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", DELIV_WAREH_ID,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_SUSPEND", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // The delivery task is suspended with a null fourth argument, keyed by the delivering unit,
      // "MRQ" and the document key.
      if (!WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).suspend(DELIV_UNIT_ID,"MRQ", UNIT_ID,MRQ_NUM, null, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_SUSPEND", parameters);

      return recordSetsHolder == null ? result : WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey,
              recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      // 构造异常结果
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * resume
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean resume(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Inverse of suspend. It needs SUSPENDED T and sets it back to F, then requires only a not
    // cancelled MTU, with no progress restriction, before the privilege check, the task resume and
    // the audit.
    try {
      // 1.获取参数
      boolean result = true;
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];

      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());

      // 2. 单据恢复
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "T");
      statement.setString("NEW_SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 3.取MTU_NUM
      statement.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");

      // 取其他ID进行权限判断
      BigDecimal RCV_UNIT_ID;
      BigDecimal DELIV_WAREH_ID;
      BigDecimal DELIV_UNIT_ID;

      statement.prepare(
          "SELECT A.DELIV_WAREH_ID, A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID " +
          "FROM MTU A " +
          "LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) " +
          "WHERE A.MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      rs = statement.executeQuery();
      rs.next();
      RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
      DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      // Same owner fallback as suspend, so the task is resumed under the unit it was suspended
      // with.
      if (DELIV_UNIT_ID == null) {
        DELIV_UNIT_ID = UNIT_ID;
      }

      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS" +
          " WHERE MTU_NUM = :MTU_NUM AND CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      statement.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", DELIV_WAREH_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", DELIV_WAREH_ID,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", DELIV_WAREH_ID,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_RESUME", RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      // GoodsDeliveryTaskHome.resume is keyed exactly like the suspend call.
      if (!WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).resume(DELIV_UNIT_ID,"MRQ", UNIT_ID, MRQ_NUM, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_RESUME", parameters);

      return recordSetsHolder == null ? result : WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey,
              recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      // 构造异常结果
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * <p>
   *作废单据
   * </p>
   *
   * @param docKey
   *            Object
   * @param recordSetsHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean abolish(Object docKey, VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws
      RemoteException {
    // Cancels a requisition. It locks the MRQ and marks the MTU cancelled and not effective when
    // its progress is PG, CN, DK, RK or CK. abolishDocument then releases stock, demand and task,
    // the arrival note is told, the abolish privilege is checked, and the action is audited. The
    // cancel and releases come before the privilege check, so a refused privilege relies on the
    // rollback to undo them.
    try {
      // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) docKey)[0];
      String MRQ_NUM = (String) ((Object[]) docKey)[1];

      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      // 锁定
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      ResultSet rs;
      String MTU_NUM;
      boolean MTU_RCV_MAV_GEN;
      BigDecimal MTU_RCV_UNIT_ID;
      BigDecimal DELIV_WAREH_ID;
      // 2.取其MTU_NUM
      statement.prepare(
          "SELECT A.MTU_NUM, B.MAV_GEN, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, C.MAV_NUM FROM ((MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "LEFT OUTER JOIN MAV C ON (B.MTU_NUM = C.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      rs = statement.executeQuery();
      rs.next();
      // MAV is LEFT OUTER joined, so MAV_NUM is null when no arrival note exists. It is used only
      // when MAV_GEN is T.
      MTU_NUM = rs.getString("MTU_NUM");
      MTU_RCV_MAV_GEN = BoolStr.getBoolean(rs.getString(
          "MAV_GEN"));
      String MTU_RCV_MAV_NUM = rs.getString("MAV_NUM");
      MTU_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
      DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      // DG and DD are not in the accepted list, so a document in delivery, or already cancelled,
      // cannot be abolished.
      statement.prepare(
          "UPDATE MTU SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " +
          "WHERE MTU_NUM = :MTU_NUM " +
          "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) " +
          "AND CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("PROG_3", "DK");
      statement.setString("PROG_4", "RK");
      statement.setString("PROG_5", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_CANCELLED", "T");
      statement.setString("NEW_EFFECTIVE", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                       DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      // 作废后的暂存量、需求及发货任务处理
      if (!abolishDocument(docKey, errorHolder)) {
          // abolishDocument repeats the MRQ lock update and expects exactly one row, which holds
          // because this method locked the same unsuspended row in the same transaction. It
          // returns false instead of throwing, so its message is rethrown here.
          throw new Exception(errorHolder.value);
      }

      // 调用收货单据的方法
      if (MTU_RCV_MAV_GEN) {
        // The arrival note is told through deliveryUnitAbolished only when MAV_GEN shows one
        // exists.
        if (!WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).deliveryUnitAbolished(new Object[] {MTU_RCV_UNIT_ID,
            MTU_RCV_MAV_NUM}, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 权限判断
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // The privilege ids come from the first select. DELIV_WAREH_ID here is the raw MTU value,
      // without the UNIT_ID fallback.
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String SELF_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", DELIV_WAREH_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", MTU_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (SELF_MATERIAL_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", DELIV_WAREH_ID,
                                    errorHolder) ||
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", MTU_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }else {
        if (!sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", DELIV_WAREH_ID,
                                    errorHolder) &&
            !sysUserPaHome.validate(null,"MATERIAL_REQUISITION_ABOLISH", MTU_RCV_UNIT_ID,
                                    errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 记录审计注册
      Object[] parameters = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
          MRQ_NUM};
      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(UNIT_ID, "MATERIAL_REQUISITION_ABOLISH", parameters);
      // Without a holder it returns true, and otherwise the result of reloading the document
      // through get.
      return recordSetsHolder == null ? true : WaiterFactory.getWaiter(MaterialRequisitionHome.class).
          get(docKey,
              recordSetsHolder, errorHolder);
    }
    catch (Exception ex) {
      // 构造异常结果
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * listCandidate
   *
   * @param criteria
   *            Object
   * @param resultHolder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean listCandidate(Object criteria,
                               VariantHolder<Object> resultHolder,
                               VariantHolder<String> errorHolder) throws
      RemoteException {
    // Lists MTU headers that can become requisitions for the session owner. The delivering unit
    // must be the owner, DELIV_UNIT_INVD must be T, MRQ_GEN must be F, progress must be CN and the
    // header must not be cancelled. add creates its own MTU with MRQ_GEN T, remove sets MRQ_GEN
    // back to F, and confirmCandidate sets it to T. That is how MTUs enter and leave this list.
    try {
      // 1.获取参数
      RecordSet result = (RecordSet) resultHolder.value;

      Map fieldMap = new HashMap();
      fieldMap.put("MTU_NUM", "A.MTU_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_NUM", "B.UNIT_NUM");
      fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "F.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "G.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("REMARKS", "A.REMARKS");

      // All joins are LEFT OUTER, so a header with missing warehouse or unit references still
      // appears, with null names.
      final String sql =
          "SELECT A.MTU_NUM, A.DOC_DATE, A.RCV_UNIT_ID, B.UNIT_NUM AS RCV_UNIT_NUM, " +
          "C.UNIT_NAME AS RCV_UNIT_NAME, " +
          "A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, " +
          "E.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, F.UNIT_NUM AS DELIV_WAREH_NUM, " +
          "G.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_VAL, A.REMARKS " +
          "FROM ((((((((MTU A " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.DELIV_UNIT_ID = B.OWNER_ID AND A.RCV_UNIT_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH E1 ON (A.RCV_WAREH_ID = E1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.RCV_UNIT_ID = D.OWNER_ID AND A.RCV_WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH G1 ON (A.DELIV_WAREH_ID = G1.WAREH_ID))" +
          "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.OWNER_ID = F.OWNER_ID AND G1.WAREH_ID = F.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_WAREH_ID = G.UNIT_ID))";
       NamedStatement statement = new NamedStatement(TxUnit.
           getConnection());
      ProvideHelper.composeSql(
          statement, sql,
          "A.DELIV_UNIT_ID = :DELIV_UNIT_ID AND A.DELIV_UNIT_INVD = :DELIV_UNIT_INVD AND A.MRQ_GEN = :MRQ_GEN" +
          " AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED",
          "", "",
          "MTU_NUM", criteria, fieldMap);

      // 3.增加取部门限制
      statement.setBigDecimal("DELIV_UNIT_ID",
                              (BigDecimal) WaiterFactory.getSession().getContext().
                              getTopic("OWNER_ID"));
      statement.setString("DELIV_UNIT_INVD", "T");
      statement.setString("MRQ_GEN", "F");

      // 注册单据待办限定条件
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");

      ResultSet rs = statement.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, result);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   *
   * @param docKey
   *            Object
   * @param holder
   *            VariantHolder
   * @param errorHolder
   *            VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean confirmCandidate(Object docKey,
                                  VariantHolder<Object> holder,
                                  VariantHolder<String> errorHolder) throws
      RemoteException {
    // Turns a candidate MTU into a requisition. docKey here is the MTU_NUM string, not the usual
    // Object[] key. It flips MRQ_GEN from F to T under the same conditions listCandidate uses, so
    // a second call for the same MTU finds MRQ_GEN T and fails. It then maps MTU_TYPE to an
    // MRQ_TYPE, validates that type for the delivering unit, picks MRQ_NUM and inserts the MRQ
    // row.
    try {
      String MTU_NUM = (String) docKey;
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      // 标记已生成领料单
      statement.prepare("UPDATE MTU SET MRQ_GEN = :NEW_MRQ_GEN " +
                        "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND DELIV_UNIT_INVD = :DELIV_UNIT_INVD AND MRQ_GEN = :MRQ_GEN");
      statement.setString("NEW_MRQ_GEN", "T");
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("PROGRESS", "CN");
      statement.setString("DELIV_UNIT_INVD", "T");
      statement.setString("MRQ_GEN", "F");
      if (statement.executeUpdate() == 0) {

        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                                       DataModel.getDefault().getCaption("MRQ")));
      }

      // 取delivunit_id
      statement.prepare("SELECT A.DELIV_UNIT_ID, B.MRQ_TYPE FROM MTU A " +
                        "LEFT OUTER JOIN MRQ_TYPE B ON (A.MTU_TYPE = B.MTU_TYPE) WHERE MTU_NUM = :MTU_NUM");
      statement.setString("MTU_NUM", MTU_NUM);
      ResultSet rs = statement.executeQuery();
      rs.next();
      BigDecimal DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      String MRQ_TYPE = rs.getString("MRQ_TYPE");
      rs.close();

      // A null DELIV_UNIT_ID, or no MRQ_TYPE row for the MTU_TYPE (null through the LEFT OUTER
      // JOIN), fails with MSG_DOC_GENERATING_FAILED, and the rollback undoes the MRQ_GEN flip.
      if (DELIV_UNIT_ID == null || MRQ_TYPE == null) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                                       DataModel.getDefault().getCaption("MRQ")));
      }

        UnitBusinessTypeHome unitBusinessTypeHome = WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
        // UnitBusinessTypeHome must accept the MRQ type for the delivering unit. Its error text is
        // rethrown.
        if(!unitBusinessTypeHome.validate(DELIV_UNIT_ID,"MRQ",MRQ_TYPE,errorHolder)){
          throw new Exception(errorHolder.value);
        }

      // 生成单据
      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(
          SysParameterHome.class);
      SysRefNumberHome sysRefNumberHome = WaiterFactory.
          getWaiter(SysRefNumberHome.class);
      String MRQ_NUM = null;
      String EP_FLAG = "";
      boolean MATERIAL_DOCUMENT_UNIQUED_NUMBERED = BoolStr.getBoolean(
          sysParameterHome.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
      // Unified numbering reuses MTU_NUM. Otherwise the next number of the delivering unit's
      // MRQ_NUM sequence is used. The new key {DELIV_UNIT_ID, MRQ_NUM} is put in holder before the
      // insert runs.
      if (MATERIAL_DOCUMENT_UNIQUED_NUMBERED) {
        MRQ_NUM = MTU_NUM;
      }
      else {
        MRQ_NUM = (String) sysRefNumberHome.fetch("MRQ_NUM",
                                                  DELIV_UNIT_ID,
                                                  1);
      }

      // 返回值
      holder.value = new Object[] {
          DELIV_UNIT_ID, MRQ_NUM};

      // Only key, type, MTU link and SUSPENDED F are inserted. The rest of the document is already
      // on the existing MTU, which keeps progress CN.
      statement.prepare(
          "INSERT INTO MRQ (UNIT_ID, MRQ_NUM, MTU_NUM, MRQ_TYPE, SUSPENDED) " +
          "VALUES (:UNIT_ID, :MRQ_NUM, :MTU_NUM, :MRQ_TYPE, :SUSPENDED)");
      statement.setBigDecimal("UNIT_ID", DELIV_UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("MTU_NUM", MTU_NUM);
      statement.setString("MRQ_TYPE", MRQ_TYPE);
      statement.setString("SUSPENDED", "F");
      statement.executeUpdate();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }


  /**
   * The peer document of a requisition is of type MAV, the arrival note served by
   * MaterialArrivalNoteHome.
   */
  public String getPeerType() throws RemoteException {
    return "MAV";
  }

  /**
   * Finds the arrival note key for a requisition by reading its MTU_NUM and asking
   * MaterialArrivalNoteHome.getKeyByInnerId. Any exception, including reading from an empty result
   * when the MRQ row is missing, returns null instead of an error. modify uses it to find the MAV
   * whose type must follow MRQ_TYPE.
   */
  public Object getPeerKey(Object docKey) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ( (
          Object[]) docKey)[0];
      String MRQ_NUM = (String) ( (Object[])
                                 docKey)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "SELECT MTU_NUM FROM MRQ WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String MTU_NUM = rs.getString("MTU_NUM");
      rs.close();
      MaterialArrivalNoteHome home = WaiterFactory.
          getWaiter(MaterialArrivalNoteHome.class);
      return home.getKeyByInnerId(MTU_NUM);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Reverse lookup from an MTU_NUM to the requisition key {UNIT_ID, MRQ_NUM}. It returns null when
   * no MRQ row references that MTU or on any exception. When several rows match, only the first
   * one read is returned.
   */
  public Object getKeyByInnerId(Object innerId) throws RemoteException {
    try {
      String MTU_NUM = (String) innerId;
      Object result[] = null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "SELECT UNIT_ID, MRQ_NUM FROM MRQ WHERE MTU_NUM = :MTU_NUM"
          );
      ns.setString("MTU_NUM", MTU_NUM);
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        BigDecimal UNIT_ID = rs.getBigDecimal("UNIT_ID");
        String MRQ_NUM = rs.getString("MRQ_NUM");
        result = new Object[] {
            UNIT_ID, MRQ_NUM};
      }
      rs.close();
      ns.close();
      return result;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Callback after the receiving side checks its note. With the MTU at RK, it either checks this
   * requisition through the home when MRQ_AUTO_CHK is set, which moves RK to CK by check's rule,
   * or broadcasts MATERIAL_REQUISITION_RECEIVER_CHECKED. With the MTU at CK, it only registers the
   * delivery task. Any other progress does nothing and still returns true.
   */
  public boolean receivingUnitChecked(Object docKey,
                                      VariantHolder<String> errorHolder) {
    try {
    // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) docKey)[0];
      String MRQ_NUM = (String) ( (Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      // Suspending controller
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      // The same unsuspended-MRQ lock as the other methods. A suspended requisition refuses the
      // callback with MSG_DOC_CAN_NOT_BE_CHECKED.
      if (statement.executeUpdate() == 0) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_CHECKED"),
                                 DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }
      statement.prepare(
          "SELECT B.MRQ_AUTO_CHK, B.PROGRESS FROM (MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String PROGRESS = rs.getString("PROGRESS");
      boolean MRQ_AUTO_CHK = BoolStr.getBoolean(rs.getString("MRQ_AUTO_CHK"));
      if (PROGRESS.equals("RK")) {
        if (MRQ_AUTO_CHK) {
          // check is reached through WaiterFactory with a null holder, so it returns true without
          // reloading, and its failure text is rethrown here.
          if (!WaiterFactory.getWaiter(
              MaterialRequisitionHome.class).check(docKey, null,
                                                    errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
        else {
        SysMessageHome sysMessageHome = WaiterFactory.
            getWaiter(SysMessageHome.class);
        sysMessageHome.broadcast("MATERIAL_REQUISITION_RECEIVER_CHECKED",
                                 UNIT_ID, Global.UNKNOWN_ID,
                                 new Object[] {MRQ_NUM},
                                 "UNIT_ID=" + UNIT_ID + ";MRQ_NUM=" + MRQ_NUM);

        }
      }
      else if (PROGRESS.equals("CK")) {
        // 如果是配送的话,生成配送通知
        this.registerDeliveryTask(docKey,null);
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Callback after the receiving side unchecks its note. A DK requisition with MRQ_AUTO_CHK is
   * unchecked here, which sends DK back to CN by uncheck's rule. At CK only the delivery task is
   * deregistered. Any other combination is left alone and returns true.
   */
  public boolean receivingUnitUnchecked(Object docKey,
                                        VariantHolder<String> errorHolder) {
    try {
    // 1.获取参数
      BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) docKey)[0];
      String MRQ_NUM = (String) ( (Object[]) docKey)[1];
      NamedStatement statement = new NamedStatement(TxUnit.
          getConnection());
      // Suspending controller
      statement.prepare(
          "UPDATE MRQ SET SUSPENDED = SUSPENDED WHERE UNIT_ID = " +
          ":UNIT_ID AND MRQ_NUM = :MRQ_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {
        throw new Exception(
            MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                 DataModel.getDefault().getCaption("MRQ"),
                                       MRQ_NUM));
      }

      statement.prepare(
          "SELECT B.MRQ_AUTO_CHK, B.PROGRESS FROM (MRQ A " +
          "INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRQ_NUM = :MRQ_NUM");
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setString("MRQ_NUM", MRQ_NUM);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String PROGRESS = rs.getString("PROGRESS");
      boolean MRQ_AUTO_CHK = BoolStr.getBoolean(rs.getString("MRQ_AUTO_CHK"));
      if (MRQ_AUTO_CHK && PROGRESS.equals("DK")) {
        // uncheck is called directly on this instance, not through WaiterFactory, and with a null
        // holder.
        if (!uncheck(docKey,null,errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
      else if (PROGRESS.equals("CK")) {
        // 取消配送任务
        this.deregisterDeliveryTask(docKey);
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Receiving events change nothing on the requisition. Both callbacks accept any input and return
   * true.
   */
  public boolean receivingUnitReceived(Object docKey, Object recordSets,
                                       VariantHolder<String> errorHolder) {
    return true;
  }

  public boolean receivingUnitReverseReceived(Object docKey,
                                              Object recordSets,
                                              VariantHolder<String> errorHolder) {
    return true;
  }

  /**
   * Abolition on the receiving side releases this requisition's stock, demand and delivery task
   * through abolishDocument. The MTU itself is not marked cancelled by this method.
   */
  public boolean receivingUnitAbolished(Object docKey,
                                        VariantHolder<String> errorHolder) {
    try {
      if (!abolishDocument(docKey, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts requisitions for a to-do list and returns the filter it used, marshalled to a string.
   * The filter is an AND tree. A type ending in TO_CONFIRM means progress PG, and one ending in
   * TO_CHECK means CN or RK under an OR node. Any other type puts the ISN operator on PROGRESS.
   * CANCELLED F and SUSPENDED F are always added. Any error returns false without filling
   * errorHolder.
   */
  public boolean enquireTodo(Object docKey, String todoType, BigDecimal[] ids,
                             VariantHolder<Integer> countHolder,
                             VariantHolder<String> treeHolder,
                             VariantHolder<String> errorHolder) {
    try {
      // 取得待处理的单据
      BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) docKey)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // 注册待提交单据条件
      ConditionTree filterTree = new ConditionTree();
      filterTree.setRoot(new ConditionJointNode("AND"));

      if (todoType.endsWith("TO_CONFIRM")) {
        // 输入的状况
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
            "PROGRESS", RecordFieldFormat.STRING, "=");
        conditionLeafNode.setString("PG");
        filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
      }
      else if (todoType.endsWith("TO_CHECK")) {
        // 待复核
        ConditionJointNode conditionJointNode = new ConditionJointNode("OR");
        filterTree.addChildLast(filterTree.getRoot(), conditionJointNode);
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
            "PROGRESS", RecordFieldFormat.STRING, "=");
        conditionLeafNode.setString("CN");
        filterTree.addChildLast(conditionJointNode, conditionLeafNode);
        conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
            "=");
        conditionLeafNode.setString("RK");
        filterTree.addChildLast(conditionJointNode, conditionLeafNode);
      }
      else {
        // 执行中的
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
            "PROGRESS", RecordFieldFormat.STRING, "ISN");
        filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
      }

      ConditionLeafNode conditionLeafNode = new ConditionLeafNode("CANCELLED",
          RecordFieldFormat.STRING, "=");
      conditionLeafNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
      conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING,
                                                "=");
      conditionLeafNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);

      // 执行查询
      String sql =
          "SELECT COUNT(*) AS CNT FROM MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)";
      Map params = new HashMap();
      params.put("filter", filterTree);
      // The filter tree goes to ProvideHelper under the "filter" key, with A.UNIT_ID = :UNIT_ID as
      // the fixed condition and no field map.
      ProvideHelper.composeSql(statement, sql, "A.UNIT_ID = :UNIT_ID", "", "", "", params, null);

      statement.setBigDecimal("UNIT_ID", UNIT_ID);

      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        // When the count query returns no row, the count is 0.
        countHolder.value = rs.getInt("CNT");
      }
      else {
        countHolder.value = 0;
      }

      statement.close();
      // 返回过滤条件
      treeHolder.value = new String(filterTree.marshal());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
}
