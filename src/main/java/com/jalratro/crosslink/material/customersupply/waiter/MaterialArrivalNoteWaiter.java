/*
 * Serves the server-side operations on MAV documents, each a MAV row tied by MTU_NUM to an MTU
 * header and its MTU_DTL lines: creation and editing, confirm and redo, check and uncheck, the
 * receive cycle, suspend and resume, abolish and removal, plus reads and listings. The mutating
 * methods run on the TxUnit connection and typically open with a no-op UPDATE of MAV guarded by
 * SUSPENDED = 'F', followed by a guarded UPDATE of MTU.PROGRESS whose zero row count rejects an
 * illegal state change. Side effects go to other waiters obtained from WaiterFactory: pending
 * stock in StockHome, supply in SupplyHome, receiving tasks through registerTask and
 * deregisterTask, requisitions in MaterialRequisitionHome and events in TdfEventHome. On failure
 * the mutating public methods write the formatted exception into their message holder, mark the
 * transaction for rollback and return false, so earlier writes in the same call are undone.
 */
package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Most methods take a key that is an Object[] of the MAV UNIT_ID as BigDecimal and the MAV_NUM as
 * String; confirmCandidate and getKeyByInnerId work from an MTU_NUM instead. MTU.PROGRESS carries
 * the life cycle: add writes PG, confirm moves PG to CN, redo moves CN back to PG, check moves CN
 * or DK to RK or CK, uncheck moves RK or CK to CN or DK, startReceive moves DD or CK to RG,
 * receive moves RG to RD, stopReceive moves RG back, and completeReceive and restartReceive move
 * between DD or CK and RD.
 */
public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
  /**
   * Loaded once when the class initialises, from the Res bundle in MaterialRequisitionWaiter's
   * package rather than this one, so a missing bundle makes class initialisation fail. Only modify
   * reads from it, for MSG_MRQ_TYPE_NOT_EXISTS.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

  public boolean enquireTodo(Object param, String todoType,
      BigDecimal[] ids, VariantHolder<Integer> count, VariantHolder<String> filterTree,
      VariantHolder<String> message) {
    try {
      // param must be an Object[] whose element at index 1 is the current unit id as a
      // BigDecimal.
      BigDecimal curUnitId = (BigDecimal) ((Object[]) param)[1];
      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      ConditionTree tree = new ConditionTree();
      ConditionJointNode rootNode, tmpNode;
      ConditionLeafNode leafNode;

      // Every condition hangs off this AND root: the progress filter from the branch below, then
      // CANCELLED = 'F' and SUSPENDED = 'F'. In the TO_CHECK case the two progress leaves sit
      // under their own OR node, so the pair acts as a single term of the AND.
      rootNode = new ConditionJointNode("AND");
      tree.setRoot(rootNode);

      // The suffix of todoType picks the progress filter. TO_CONFIRM matches PG, TO_CHECK
      // matches CN or DK, and any other suffix uses the ISN operator on PROGRESS.
      if (todoType.endsWith("TO_CONFIRM")) {
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("PG");
        tree.addChildLast(tree.getRoot(), leafNode);
      } else if (todoType.endsWith("TO_CHECK")) {
        tmpNode = new ConditionJointNode("OR");
        tree.addChildLast(tree.getRoot(), tmpNode);
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("CN");
        tree.addChildLast(tmpNode, leafNode);
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("DK");
        tree.addChildLast(tmpNode, leafNode);
      } else {
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        tree.addChildLast(tree.getRoot(), leafNode);
      }

      leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      tree.addChildLast(tree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      tree.addChildLast(tree.getRoot(), leafNode);

      // composeSql receives the counting SELECT, the unit predicate and this map, whose filter
      // entry carries the tree; UNIT_ID is bound only after composeSql has built the statement
      // text that contains the named parameter.
      Map params = new HashMap();
      params.put("filter", tree);
      ProvideHelper
          .composeSql(
              ntmt,
              "SELECT COUNT(*) AS CNT FROM MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)",
              "A.UNIT_ID = :UNIT_ID", "", "", "", params, null);

      ntmt.setBigDecimal("UNIT_ID", curUnitId);
      ResultSet rs = ntmt.executeQuery();

      // COUNT(*) returns one row, so the else branch only covers a result with no row; the count
      // is then reported as 0.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }
      ntmt.close();

      // The tree is marshalled after the query has run and handed back as a new String together
      // with the count.
      filterTree.value = new String(tree.marshal());
      return true;
    } catch (Exception ee) {
      return false;
    }
  }

  /**
   * Finishes receiving without recording received quantities: after the suspension lock it moves
   * the MTU from its receivable state straight to RD, drops the receiving task and the pending
   * stock entry, and registers the negated ordered quantities with SupplyHome. restartReceive
   * walks the same steps back.
   */
  public boolean completeReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
      String mavNum = (String) ((Object[]) taskKey)[1];
      String mtuNum;
      boolean delivUnitInvd;
      BigDecimal rcvWarehId;
      String pendingType;

      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      // A no-op update that succeeds only while the MAV row exists with SUSPENDED = 'F'; zero rows
      // means the note is missing or suspended, and completion is refused.
      ntmt.prepare("UPDATE MAV SET " +
          "SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID " +
          "AND MAV_NUM = :MAV_NUM " +
          "AND SUSPENDED = :SUSPENDED");

      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MAV_NUM", mavNum);
      ntmt.setString("SUSPENDED", "F");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
                DataModel.getDefault().getCaption("MAV"),
                mavNum));
      }

      ntmt.prepare("SELECT A.MTU_NUM, " +
          "B.DELIV_UNIT_INVD, " +
          "B.DELIV_UNIT_ID, " +
          "B.RCV_WAREH_ID, " +
          "B.MRQ_GEN " +
          "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID " +
          "AND A.MAV_NUM = :MAV_NUM");
      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MAV_NUM", mavNum);

      ResultSet rs = ntmt.executeQuery();
      // The cursor is advanced without testing the result, relying on the MAV row that the update
      // above found.
      rs.next();

      mtuNum = rs.getString("MTU_NUM");
      delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      // A null receiving warehouse falls back to the unit id; the same fallback is applied before
      // every StockHome call in this class, so registration and deregistration of a note use the
      // same warehouse key.
      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      rs.close();

      // Guarded transition to RD: the expected current progress is DD when DELIV_UNIT_INVD is true
      // and CK otherwise, and the MTU must also be uncancelled and effective. For example an MTU
      // at CK whose DELIV_UNIT_INVD is 'T' matches no row and raises the completion error.
      ntmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS "
          + "WHERE MTU_NUM = :MTU_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND CANCELLED = :CANCELLED "
          + "AND EFFECTIVE = :EFFECTIVE");

      ntmt.setString("MTU_NUM", mtuNum);
      ntmt.setString("NEW_PROGRESS", "RD");

      if (delivUnitInvd) {
        ntmt.setString("PROGRESS", "DD");
      } else {
        ntmt.setString("PROGRESS", "CK");
      }

      ntmt.setString("CANCELLED", "F");
      ntmt.setString("EFFECTIVE", "T");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
                DataModel.getDefault().getCaption("MAV"),
                mavNum));
      }

      // Drops the goods receiving task of the note; deregisterTask throws when
      // GoodsReceivingTaskHome refuses, which sends the call into the rollback path.
      deregisterTask(taskKey);

      // IT when DELIV_UNIT_INVD is true and EP otherwise, the same choice receive, restartReceive
      // and reverseReceive make, so the entry deregistered is the one those methods register for
      // this warehouse.
      if (delivUnitInvd) {
        pendingType = "IT";
      } else {
        pendingType = "EP";
      }
      if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(
          rcvWarehId,
          pendingType,
          "MAV",
          unitId,
          mavNum,
          message)) {
        throw new Exception(message.value);
      }

      RecordSet rdl = new RecordSet();

      // Each non-zero line is loaded with its ordered quantity negated, e.g. a line with QTY 10
      // yields its PROD_ID with QTY -10, while lines with QTY 0 are left out; this set is what
      // SupplyHome.register receives under the MAV key.
      ntmt.prepare("SELECT A.PROD_ID, "
          + "- A.QTY AS QTY "
      + "FROM MTU_DTL A "
      + "WHERE A.MTU_NUM = :MTU_NUM "
      + "AND A.QTY <> 0");

      ntmt.setString("MTU_NUM", mtuNum);
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

      if (!WaiterFactory.getWaiter(
          SupplyHome.class).register(
          unitId,
          "MAV",
          mavNum,
          rdl,
          message)) {
        throw new Exception(message.value);
      }

      // Without a result holder the call only reports success; otherwise the refreshed document is
      // loaded through the waiter obtained from WaiterFactory rather than by calling get on this
      // instance.
      return (result == null ? true
          : WaiterFactory.getWaiter(
              MaterialArrivalNoteHome.class).get(
                  taskKey, result, message));
    } catch (Exception e) {
      // ExceptionFormat writes the failure text into message and setRollback marks the TxUnit
      // transaction, so the updates made before the failure are undone.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reopens a note left at RD: the MTU goes back to DD or CK, pending stock is registered for the
   * quantity still to arrive, the outstanding ordered quantities are registered with SupplyHome,
   * and the receiving task is registered again with an AUTO_EXEC entry built from false.
   */
  public boolean restartReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
      String mavNum = (String) ((Object[]) taskKey)[1];
      String mtuNum;
      boolean delivUnitInvd;
      BigDecimal rcvWarehId;
      String pendingType;

      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      ntmt.prepare("UPDATE MAV SET " +
          "SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID " +
          "AND MAV_NUM = :MAV_NUM " +
          "AND SUSPENDED = :SUSPENDED");

      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MAV_NUM", mavNum);
      ntmt.setString("SUSPENDED", "F");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
                DataModel.getDefault().getCaption("MAV"),
                mavNum));
      }

      ntmt.prepare("SELECT A.MTU_NUM, " +
          "B.DELIV_UNIT_INVD, " +
          "B.DELIV_UNIT_ID, " +
          "B.RCV_WAREH_ID, " +
          "B.MRQ_GEN " +
          "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID " +
          "AND A.MAV_NUM = :MAV_NUM");
      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MAV_NUM", mavNum);

      ResultSet rs = ntmt.executeQuery();
      rs.next();

      mtuNum = rs.getString("MTU_NUM");
      delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      rs.close();

      ntmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS "
          + "WHERE MTU_NUM = :MTU_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND CANCELLED = :CANCELLED "
          + "AND EFFECTIVE = :EFFECTIVE");

      ntmt.setString("MTU_NUM", mtuNum);

      // The target progress mirrors completeReceive: DD for a DELIV_UNIT_INVD note and CK
      // otherwise, and only an RD, uncancelled, effective MTU matches the guard.
      if (delivUnitInvd) {
        ntmt.setString("NEW_PROGRESS", "DD");
      } else {
        ntmt.setString("NEW_PROGRESS", "CK");
      }

      ntmt.setString("PROGRESS", "RD");
      ntmt.setString("CANCELLED", "F");
      ntmt.setString("EFFECTIVE", "T");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
                DataModel.getDefault().getCaption("MAV"),
                mavNum));
      }

      StockHome storeWaiter = WaiterFactory.getWaiter(StockHome.class);
      RecordSet rdl = new RecordSet();
      String costPrioAdPol = "";
      if (delivUnitInvd) {
        pendingType = "IT";
      } else {
        pendingType = "EP";
      }
      // Pending quantity per line is delivered minus received with nulls read as zero, e.g.
      // DELIV_QTY 8 and RCV_QTY 5 give 3, and a line with both null gives 0; unlike the supply
      // query below, zero lines are not filtered out. STK_ADOPTED travels with each line to
      // StockHome.
      ntmt.prepare("SELECT A.PROD_ID, " +
          "C.STK_ADOPTED, " +
          "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
            + "-$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
          + "FROM ((MTU_DTL A "
          + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.MTU_NUM = :MTU_NUM");
      ntmt.setString("MTU_NUM", mtuNum);
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);
      if (!storeWaiter.registerPending(
          rcvWarehId,
          pendingType,
          "MAV",
          unitId,
          mavNum,
          rdl,
          false,
          message)) {
        throw new Exception(message.value);
      }

      // Supply quantity per line is ordered minus received, e.g. QTY 10 and RCV_QTY 4 give 6, and
      // lines where that difference is 0 are excluded. The rows are loaded into the same rdl
      // record set that was passed to registerPending above.
      ntmt.prepare("SELECT A.PROD_ID, "
        + "A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
      + "FROM MTU_DTL A "
      + "WHERE A.MTU_NUM = :MTU_NUM "
      + "AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

      ntmt.setString("MTU_NUM", mtuNum);
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

      if (!WaiterFactory.getWaiter(
          SupplyHome.class).register(
          unitId,
          "MAV",
          mavNum,
          rdl,
          message)) {
        throw new Exception(message.value);
      }

      // The task is registered only after both registrations succeed, and passing false puts an
      // AUTO_EXEC entry into the task data.
      registerTask(taskKey, false);

      return (result == null ? true
          : WaiterFactory.getWaiter(
              MaterialArrivalNoteHome.class).get(
                  taskKey, result, message));
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes a receive. d must be a RecordSet[] whose first element holds the detail quantities and
   * values to write back into MTU_DTL; the MTU must be uncancelled and effective and its progress
   * must pass the rule below. The MTU returns to RG, pending stock and, from RD, supply are
   * registered again, and the requisition notice or the delivered copies and the event that
   * receive produced are undone.
   */
  public boolean reverseReceive(Object key, Object d, VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mav_num = (String) ((Object[]) key)[1];
      final RecordSet mav_dtl = ((RecordSet[]) d)[0];
      final NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MAV_NUM", mav_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MAV"), mav_num));
      s
          .prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MRQ_GEN, B.PROGRESS FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MAV_NUM", mav_num);
      ResultSet r = s.executeQuery();
      r.next();
      final String mtu_num = r.getString("MTU_NUM");
      final boolean lot = BoolStr.getBoolean(r
          .getString("DELIV_UNIT_INVD"));
      final String progress = r.getString("PROGRESS");
      final boolean mrq_gen = BoolStr.getBoolean(r.getString("MRQ_GEN"));
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      // A no-op update on the MTU row that requires CANCELLED = 'F' and EFFECTIVE = 'T'; zero rows
      // refuse the reversal.
      s
          .prepare("UPDATE MTU SET CANCELLED = CANCELLED WHERE MTU_NUM = :MTU_NUM AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
      s.setString("MTU_NUM", mtu_num);
      s.setString("CANCELLED", "F");
      s.setString("EFFECTIVE", "T");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MAV"), mav_num));
      SysParameterHome sp = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // m holds the MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED flag, the same parameter receive reads
      // before deciding whether more receiving follows.
      boolean m = BoolStr.getBoolean(sp
          .getValue("MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED"));
      // Reversal is allowed from RD in any case; otherwise only with m true and progress DD, or CK
      // with DELIV_UNIT_INVD false, the states receive leaves behind when more receiving follows.
      // For example progress CK with lot true is refused even with m true, and DD is refused when
      // m is false.
      if (!progress.equals("RD")
          && (!m || !(progress.equals("DD") || (progress.equals("CK") && !lot)))) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MAV"), mav_num));
      }
      // No progress guard is placed on this update because the rule above has already been checked
      // against the row read in this call.
      s
          .prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM ");
      s.setString("MTU_NUM", mtu_num);
      s.setString("NEW_PROGRESS", "RG");
      s.executeUpdate();
      // rh writes the supplied detail into the MTU_DTL lines keyed by MTU_NUM, with the map
      // pairing RCV_QTY and RCV_VAL with the QTY and VAL fields of mav_dtl, and then sums the
      // received columns into the MTU totals.
      ResolveHelper rh = new ResolveHelper();
      HashMap<String, String> mapping = new HashMap<String, String>();
      rh.db = TxUnit.getConnection();
      rh.table = "MTU_DTL";
      HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
      foreignKeyValues.put("MTU_NUM", mtu_num);
      rh.foreignKeyValues = foreignKeyValues;
      rh.map = mapping;
      mapping.put("RCV_QTY", "QTY");
      mapping.put("RCV_VAL", "VAL");
      rh.fillIn(mav_dtl, new String[]{"QTY", "VAL",
      }, null);
      // mapping is the same object as rh.map, so clearing it empties the helper's map before
      // aggregate runs.
      mapping.clear();
      ResolveHelper.Aggregate aggregate1 = new ResolveHelper.Aggregate(
          0, "RCV_QTY", "TTL_RCV_QTY");
      ResolveHelper.Aggregate aggregate2 = new ResolveHelper.Aggregate(
          0, "RCV_VAL", "TTL_RCV_VAL");
      rh.aggregate(new ResolveHelper.Aggregate[]{aggregate1, aggregate2,
          }, "MTU");
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      RecordSet mtu_dtl = new RecordSet();
      // The stock reservation is rebuilt from full line quantities: IT with DELIV_QTY for a
      // DELIV_UNIT_INVD note, EP with the ordered QTY otherwise.
      if (lot) {
        s
            .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.DELIV_QTY AS QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
        s.setString("MTU_NUM", mtu_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
        if (!stk.registerPending(wareh_id, "IT", "MAV",
            unit_id, mav_num, mtu_dtl, false, errMsg))
          throw new Exception(errMsg.value);
      } else {
        s
            .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
        s.setString("MTU_NUM", mtu_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
        if (!stk.registerPending(wareh_id, "EP", "MAV",
            unit_id, mav_num, mtu_dtl, false, errMsg))
          throw new Exception(errMsg.value);
      }
      // Supply is registered again only when reversing from RD, with the outstanding QTY minus
      // RCV_QTY per non-zero line; the rows go into the mtu_dtl set already used for
      // registerPending.
      if (progress.equals("RD")) {
        s
            .prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM MTU_DTL A WHERE A.MTU_NUM = :MTU_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
        s.setString("MTU_NUM", mtu_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
        if (!WaiterFactory.getWaiter(SupplyHome.class)
            .register(unit_id, "MAV", mav_num, mtu_dtl,
                errMsg))
          throw new Exception(errMsg.value);
      }
      // Mirrors the end of receive: a generated requisition is told through
      // receivingUnitReverseReceived with the same data, otherwise the rewritten received columns
      // are copied over the delivered ones on the lines and on the header.
      if (mrq_gen) {
        if (!WaiterFactory
            .getWaiter(MaterialRequisitionHome.class)
            .receivingUnitReverseReceived(mtu_num, d, errMsg)) {
          throw new Exception(errMsg.value);
        }
      } else {
        s
            .prepare("UPDATE MTU_DTL SET DELIV_QTY = RCV_QTY,DELIV_VAL = RCV_VAL WHERE MTU_NUM = :MTU_NUM");
        s.setString("MTU_NUM", mtu_num);
        s.executeUpdate();
        s
            .prepare("UPDATE MTU SET TTL_DELIV_QTY = TTL_RCV_QTY,TTL_DELIV_VAL = TTL_RCV_VAL WHERE MTU_NUM = :MTU_NUM");
        s.setString("MTU_NUM", mtu_num);
        s.executeUpdate();
      }
      // The event key repeats the layout receive registers: the peer requisition's unit,
      // getPeerType and the peer number, then this unit, MAV and the note number.
      if (mrq_gen) {
        TdfEventHome te = WaiterFactory
            .getWaiter(TdfEventHome.class);
        BigDecimal suspen_doc_id = (BigDecimal) ((Object[]) getPeerKey(key))[0];
        String suspen_doc_type = getPeerType();
        String suspen_doc_num = (String) ((Object[]) getPeerKey(key))[1];
        if (!te
            .deregister(new Object[]{suspen_doc_id, suspen_doc_type,
                suspen_doc_num, unit_id, "MAV", mav_num,
            }, errMsg)) {
          throw new Exception(errMsg.value);
        }
      }
      // A note reversed from DD or CK had its receiving task registered again by receive, whereas
      // one at RD has none, so only the former is deregistered.
      if (!progress.equals("RD"))
        deregisterTask(key);
      s.close();
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Reacts to the delivery side having checked; key[0] is used as the MAV UNIT_ID despite its
   * local name. Only an MTU at DK triggers anything: with MAV_AUTO_CHK the note is checked through
   * the factory waiter, otherwise MATERIAL_ARRIVAL_NOTE_DELIVERER_CHECKED is broadcast to the
   * unit.
   */
  public boolean deliveryUnitChecked(Object key, VariantHolder<String> errMsg) {
    try {
      final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mav_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MAV_NUM", mav_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
            .getDefault().getCaption("MAV"), mav_num));
      s
          .prepare("SELECT B.MAV_AUTO_CHK,B.PROGRESS FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MAV_NUM", mav_num);
      ResultSet r = s.executeQuery();
      r.next();
      boolean mav_auto_chk = BoolStr.getBoolean(r
          .getString("MAV_AUTO_CHK"));
      String progress = r.getString("PROGRESS");
      // The else below binds to the inner if on mav_auto_chk, so for any progress other than DK
      // neither branch runs and the method returns true.
      if (progress.equals("DK"))
        if (mav_auto_chk) {
          // check is reached through WaiterFactory with a null result holder, so it reports
          // success without reloading the document.
          MaterialArrivalNoteHome wf = WaiterFactory
              .getWaiter(MaterialArrivalNoteHome.class);
          if (!wf.check(key, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        } else {
          SysMessageHome sysMessage = WaiterFactory
              .getWaiter(SysMessageHome.class);
          sysMessage.broadcast(
              "MATERIAL_ARRIVAL_NOTE_DELIVERER_CHECKED",
              deliv_unit_id, Global.UNKNOWN_ID, new Object[]{
                  mav_num,
              }, "UNIT_ID=" + deliv_unit_id + ";MAV_NUM="
                  + mav_num);
        }
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Only an auto-checked note at RK is unchecked, by calling uncheck on this instance directly;
   * every other state leaves the note as it is and returns true.
   */
  public boolean deliveryUnitUnchecked(Object key, Object d, VariantHolder<String> errMsg) {
    try {
      final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mav_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MAV_NUM", mav_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MAV"), mav_num));
      s
          .prepare("SELECT B.MAV_AUTO_CHK,B.PROGRESS FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MAV_NUM", mav_num);
      ResultSet r = s.executeQuery();
      r.next();
      boolean mav_auto_chk = BoolStr.getBoolean(r
          .getString("MAV_AUTO_CHK"));
      String progress = r.getString("PROGRESS");
      // uncheck applies its own suspension lock, privilege check and quantity check, and sets
      // rollback itself on failure; its message is only rethrown here.
      if (mav_auto_chk && progress.equals("RK")) {
        if (!uncheck(key, null, errMsg))
          throw new Exception(errMsg.value);
      }
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Handles the delivery side delivering: the pending stock entry moves from EP to IT, registered
   * with the detail set taken from d, and the receiving task is registered with no AUTO_EXEC
   * entry.
   */
  public boolean deliveryUnitDelivered(Object key, Object d, VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mav_num = (String) ((Object[]) key)[1];
      RecordSet mav_dtl = ((RecordSet[]) d)[0];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("SELECT A.MTU_NUM, B.RCV_WAREH_ID FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MAV_NUM", mav_num);
      ResultSet r = s.executeQuery();
      r.next();
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      if (!stk.deregisterPending(wareh_id, "EP", "MAV", unit_id, mav_num,
          errMsg))
        throw new Exception(errMsg.value);
      if (!stk.registerPending(wareh_id, "IT", "MAV", unit_id, mav_num,
          mav_dtl, false, errMsg))
        throw new Exception(errMsg.value);
      // Passing a null Boolean leaves AUTO_EXEC out of the task data entirely.
      registerTask(key, (Boolean) null);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Reverses deliveryUnitDelivered after the suspension lock: the IT entry is dropped, EP is
   * registered again from the ordered MTU_DTL quantities with STK_ADOPTED, and the receiving task
   * is deregistered.
   */
  public boolean deliveryUnitReverseDelivered(Object key, Object d,
      VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mav_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MAV_NUM", mav_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
            DataModel.getDefault().getCaption("MAV"), mav_num));
      s
          .prepare("SELECT B.MTU_NUM, B.RCV_WAREH_ID FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MAV_NUM", mav_num);
      ResultSet r = s.executeQuery();
      r.next();
      String mtu_num = r.getString("MTU_NUM");
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      if (!stk.deregisterPending(wareh_id, "IT", "MAV", unit_id, mav_num,
          errMsg))
        throw new Exception(errMsg.value);
      stk = WaiterFactory.getWaiter(StockHome.class);
      RecordSet mtu_dtl = new RecordSet();
      s
          .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
      s.setString("MTU_NUM", mtu_num);
      RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
      if (!stk.registerPending(wareh_id, "EP", "MAV", unit_id, mav_num,
          mtu_dtl, false, errMsg))
        throw new Exception(errMsg.value);
      deregisterTask(key);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Delegates to abolish2, which already writes the message and sets rollback on failure; the
   * rethrow only passes its message through the common error path.
   */
  public boolean deliveryUnitAbolished(Object key, VariantHolder<String> errMsg) {
    try {
      if (!abolish2(key, errMsg))
        throw new Exception(errMsg.value);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Records a receipt against an MTU at RG. The incoming details are written into the received
   * columns, pending stock and supply are adjusted according to whether more receiving follows,
   * the requisition is notified or the received figures copied to the delivered ones, and a
   * difference event may be registered. When more follows the MTU goes back to DD or CK with a
   * fresh task; otherwise it stays at RD.
   */
  public boolean receive(Object key, Object data,
                         VariantHolder<String> messageHolder) {
    boolean mrqGenerated; // Is there a material requisition generated for this MAV ?
    boolean delivUnitInvoiced; // Is the delivery unit invoiced ?
    BigDecimal rcvWarehId; // Goods Receiving Warehouse ID in MTU

    BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1]; // MAV num
    // data must be a RecordSet[] whose first element holds the received lines with at least
    // PROD_ID, QTY and VAL fields.
    RecordSet details = ( (RecordSet[]) data)[0]; // Data
    String sysMessageKey = "MATERIAL_ARRIVAL_NOTE_RECEIVED";

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    ResultSet rs = null;

    try {
      statement.prepare(
          "UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MAV_NUM", mavNum);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                 DataModel.getDefault().
                                                 getCaption("MAV"), mavNum));
      }

      // Query the transfer unit of this note
      statement.prepare(
          "SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MRQ_GEN FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MAV_NUM", mavNum);
      rs = statement.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");
      delivUnitInvoiced = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      mrqGenerated = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId; // default warehouse ID = unit ID
      }
      rs.close();

      // Update MTU's progress
      statement.prepare(
          "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS" +
          " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MTU_NUM", mtuNum);
      // Only an MTU at RG that is uncancelled and effective moves to RD; zero rows raise the
      // receive error.
      statement.setString("PROGRESS", "RG");
      statement.setString("NEW_PROGRESS", "RD");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                        DataModel.getDefault().
                                                        getCaption("MAV"),
                                                        mavNum));
      }

      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      String productGlobalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
      // True only when PRODUCT_GLOBAL_EDITION is non-empty and the DOC_GLOBAL_EDITION_ENABLED
      // pattern table yields true for MAV; it gates both the insertion of new detail lines and the
      // way more is computed below.
      boolean docGlobalEditionEnabled = productGlobalEdition.length() > 0
          ? BoolStr.getBoolean(new PatternedCodeTable(
              sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED")).
                               get(new String[] {
                                   "MAV"}, null))
          : false;

      ResolveHelper rsvHelper = new ResolveHelper();
      HashMap hm = new HashMap();
      rsvHelper.db = TxUnit.getConnection();
      rsvHelper.table = "MTU_DTL";
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MTU_NUM", mtuNum);
      rsvHelper.foreignKeyValues = foreignKeyValues;
      // initValues is shared: the adapter below fills it and the same map object is installed as
      // rsvHelper.initValues.
      HashMap initValues = new HashMap();
      // Listener installed on rsvHelper. beforeInsert throws, failing the receive, unless global
      // edition is enabled and the product's class, color and spec match an MTU line whose product
      // carries the global edition; then it puts that line's UNIT_PRICE and zero QTY and VAL into
      // initValues. Its return value is always false.
      class DetailAdapter
          extends ResolveAdapter {
        /**
         * Prepared once in the constructor and reused for every record passed to beforeInsert.
         */
        NamedStatement productStatement = new NamedStatement(
            TxUnit.getConnection());
        ResultSet rs;
        /**
         * Shadows the outer details; it caches this MTU's global edition lines and is loaded at
         * most once per receive.
         */
        RecordSet details = null;
        BigDecimal prodClsId = null;
        BigDecimal colorId = null;
        BigDecimal specId = null;

        public DetailAdapter() throws Exception {
          productStatement.prepare(
              "SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        }

        public boolean beforeInsert(Record r) throws DataException {
          try {
            if (docGlobalEditionEnabled) {
              // Look up the product's class, color and spec
              productStatement.setBigDecimal("PROD_ID", r.getField("PROD_ID").
                                             getNumber());
              rs = productStatement.executeQuery();
              // A product that is not found resets the three ids to null, so the locate below
              // searches for null values.
              if (rs.next()) {
                prodClsId = rs.getBigDecimal("PROD_CLS_ID");
                colorId = rs.getBigDecimal("COLOR_ID");
                specId = rs.getBigDecimal("SPEC_ID");
              }
              else {
                prodClsId = null;
                colorId = null;
                specId = null;
              }
              rs.close();

              if (details == null) {
                NamedStatement stmnt = new NamedStatement(TxUnit.
                                                          getConnection());
                stmnt.prepare(
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE FROM MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.MTU_NUM = :MTU_NUM AND B.EDITION = :EDITION");
                stmnt.setString("MTU_NUM", mtuNum);
                stmnt.setString("EDITION", productGlobalEdition);
                ResultSet rs1 = stmnt.executeQuery();
                details = new RecordSet();
                RecordSetHelper.loadFromResultSet(rs1, details);
                stmnt.close();
              }

              // locate searches from index 0 on the three fields; for example a product of class
              // 5, color 2, spec 9 is accepted only if some global edition line also has class 5,
              // color 2, spec 9, and idx is negative otherwise.
              int idx = details.locate(0, new String[] {
                                       "PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
                                       new Object[] {
                                       prodClsId, colorId, specId}, 0);

              if (idx >= 0) {
                Record r1 = details.getRecord(idx);
                initValues.put("UNIT_PRICE", r1.getField("UNIT_PRICE").getNumber());
                initValues.put("VAL", BigDecimal.ZERO);
                initValues.put("QTY", BigDecimal.ZERO);
              }
              else {
                throw new IllogicException(
                    MessageFormat.format(DataModel.getDefault().
                                         getSentence(
                                             "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                         DataModel.getDefault().getCaption(
                                             "MAV"), mavNum));
              }
            }
            else {
              throw new IllogicException(
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                       DataModel.getDefault().getCaption("MAV"),
                                       mavNum));
            }
          }
          catch (Exception ex) {
            // The hook may only throw DataException, so every failure, including the not-enabled
            // message, is rewrapped with its text.
            throw new DataException(ex.getMessage());
          }
          return false;
        }
      }

      DetailAdapter listenner = new DetailAdapter();

      rsvHelper.listener = listenner;
      rsvHelper.initValues = initValues;
      rsvHelper.map = hm;

      hm.put("RCV_QTY", "QTY");
      hm.put("RCV_VAL", "VAL");
      // hm pairs the received columns with the incoming QTY and VAL; it is emptied right after
      // fillIn, before the received totals are aggregated into TTL_RCV_QTY and TTL_RCV_VAL on MTU.
      rsvHelper.fillIn(details, new String[] {
                       "QTY", "VAL"}, null);
      hm.clear();

      rsvHelper.aggregate(new ResolveHelper.Aggregate[] {
                          new ResolveHelper.Aggregate(0,
          "RCV_QTY", "TTL_RCV_QTY"),
                          new ResolveHelper.Aggregate(0,
          "RCV_VAL", "TTL_RCV_VAL")}, "MTU");

      // Query whether additional material arrival is needed
      boolean materialArrivalNoteSDMREnabled = BoolStr.getBoolean(
          sysParameterHome.getValue("MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED"));
      // With the SDMR flag off, more stays false and the MTU always stays at RD after this
      // receipt.
      boolean more = materialArrivalNoteSDMREnabled;
      if (more) {
        // In the global edition case for a note whose DELIV_UNIT_INVD is false, more is true first
        // if any non-global-edition line still has QTY above its RCV_QTY.
        if (docGlobalEditionEnabled && !delivUnitInvoiced) {
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.MTU_NUM = :MTU_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
          statement.setString("MTU_NUM", mtuNum);
          statement.setString("EDITION", productGlobalEdition);
          rs = statement.executeQuery();
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();

          if (!more) {
            // Otherwise a global edition line still counts as open while its QTY exceeds the
            // over-receipts on other-edition lines of the same class, color and spec. For example
            // a global line with QTY 10 and siblings at QTY 5 with RCV_QTY 8 and QTY 4 with
            // RCV_QTY 6 gives an excess of 3 + 2 = 5, and 10 > 5 keeps more true.
            statement.prepare(
                "SELECT COUNT(*) AS CNT FROM (SELECT A.PROD_ID FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                " INNER JOIN MTU_DTL A2 ON (A.MTU_NUM = A2.MTU_NUM)) INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.MTU_NUM = :MTU_NUM " +
                "AND B.EDITION = :EDITION AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID " +
                "GROUP BY A.PROD_ID, A.QTY HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
            statement.setString("MTU_NUM", mtuNum);
            statement.setString("EDITION", productGlobalEdition);
            rs = statement.executeQuery();
            more = rs.next() && rs.getInt("CNT") > 0;
            rs.close();
          }
        }
        else {
          // Outside that case a line is open when its target, DELIV_QTY for a DELIV_UNIT_INVD note
          // and QTY otherwise, exceeds RCV_QTY with nulls as zero; e.g. DELIV_QTY 8 with RCV_QTY 8
          // is closed, and 8 with 5 keeps more true.
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND " +
              (delivUnitInvoiced
               ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
               : "QTY") +
              " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          statement.setString("MTU_NUM", mtuNum);
          rs = statement.executeQuery();
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();
        }
      }

      String stockPr;
      // Same IT or EP choice as the other receive methods, so the entry touched below is the one
      // registered earlier for this note.
      if (delivUnitInvoiced) {
        stockPr = "IT";
      }
      else {
        stockPr = "EP";
      }

      StockHome stockHome = WaiterFactory.getWaiter(
          StockHome.class);
      if (more) { // Register pending transaction
        // The pending entry is registered again with the received details and the flag true, where
        // every other registerPending call in this class passes false.
        if (!stockHome.registerPending(
            rcvWarehId, stockPr, "MAV",
            unitId, mavNum, details, true, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      else { // Deregister pending transaction
        if (!stockHome.deregisterPending(
            rcvWarehId, stockPr, "MAV",
            unitId, mavNum, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
        // Register difference, may be zero length
        RecordSet rcvSupply = new RecordSet();
        // With nothing more to receive the supply difference is received minus ordered per line,
        // e.g. QTY 10 with RCV_QTY 12 registers +2, RCV_QTY 7 registers -3, and equal quantities
        // are left out.
        statement.prepare(
            "SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM MTU_DTL A " +
            "WHERE A.MTU_NUM = :MTU_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
        statement.setString("MTU_NUM", mtuNum);
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, rcvSupply);
        SupplyHome supplyHome = WaiterFactory.getWaiter(
            SupplyHome.class);
        if (! (supplyHome.register(unitId, "MAV", mavNum, rcvSupply,
                                   messageHolder))) {
          throw new Exception(messageHolder.value);
        }
      }

      // Notify the material requisition, or copy received amounts to delivered ones
      if (mrqGenerated) {
        // receivingUnitReceived gets the MTU number and the same data array passed into receive.
        MaterialRequisitionHome materialRequisitionHome = WaiterFactory.getWaiter(
            MaterialRequisitionHome.class);
        if (! (materialRequisitionHome.receivingUnitReceived(mtuNum, data,
            messageHolder))) {
          throw new Exception(messageHolder.value);
        }
      }
      else {
        // Copy received quantities and values of the details to delivered ones
        statement.prepare(
            "UPDATE MTU_DTL SET DELIV_QTY = RCV_QTY," +
            "DELIV_VAL = RCV_VAL " +
            "WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.executeUpdate();
        // Copy total received quantity and value to delivered ones
        statement.prepare(
            "UPDATE MTU SET TTL_DELIV_QTY = TTL_RCV_QTY," +
            "TTL_DELIV_VAL = TTL_RCV_VAL " +
            "WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.executeUpdate();
      }

      // Register an event when delivered and received quantities differ
      if (mrqGenerated && !more) {
        // Any line of this MTU whose delivered and received quantities differ, with nulls read as
        // zero, leads to one event; the warehouses come from the first matching row only.
        statement.prepare(
            "SELECT B.DELIV_WAREH_ID, B.RCV_WAREH_ID FROM((" +
            " MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
            " INNER JOIN MTU_DTL C ON (A.MTU_NUM = C.MTU_NUM))" +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM AND B.MRQ_GEN = :MRQ_GEN AND" +
            " $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
            "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("MAV_NUM", mavNum);
        statement.setString("MRQ_GEN", "T");
        rs = statement.executeQuery();
        if (rs.next()) {
          TdfEventHome tdfEventHome = WaiterFactory.getWaiter(
              TdfEventHome.class);
          // srcDoc puts the peer requisition first, as getPeerKey's unit and number around
          // getPeerType, and this note last; the STB lookups below index into it.
          Object[] srcDoc = new Object[] {
              (BigDecimal) ( (Object[]) getPeerKey(key))[0], getPeerType(),
              (String) ( (Object[]) getPeerKey(key))[1], unitId, "MAV", mavNum};
          HashMap warehMap = new HashMap();
          BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
          BigDecimal rcvWarehIdTmp = rs.getBigDecimal("RCV_WAREH_ID");
          BigDecimal drDiffJgd = null;
          rs.close();
          // DR_DIFF_JGD is always put as null.
          warehMap.put("DR_DIFF_JGD", drDiffJgd);
          // A missing delivery warehouse is looked up in STB by the peer document and DR_TYPE 'D';
          // it stays null when no effective row exists.
          if (delivWarehId == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            statement.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) srcDoc[0]);
            statement.setString("SRC_DOC_TYPE", (String) srcDoc[1]);
            statement.setString("SRC_DOC_NUM", (String) srcDoc[2]);
            statement.setString("DR_TYPE", "D");
            statement.setString("EFFECTIVE", "T");
            ResultSet rs1 = statement.executeQuery();
            if (rs1.next()) {
              delivWarehId = rs1.getBigDecimal("WAREH_ID");
            }
            rs1.close();
          }
          // The receiving warehouse fallback uses this note's own identity from srcDoc with
          // DR_TYPE 'R'.
          if (rcvWarehIdTmp == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            statement.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) srcDoc[3]);
            statement.setString("SRC_DOC_TYPE", (String) srcDoc[4]);
            statement.setString("SRC_DOC_NUM", (String) srcDoc[5]);
            statement.setString("DR_TYPE", "R");
            statement.setString("EFFECTIVE", "T");
            ResultSet rs1 = statement.executeQuery();
            if (rs1.next()) {
              rcvWarehIdTmp = rs1.getBigDecimal("WAREH_ID");
            }
            rs1.close();
          }
          warehMap.put("DELIV_WAREH_ID", delivWarehId);
          warehMap.put("RCV_WAREH_ID", rcvWarehIdTmp);
          if (! (tdfEventHome.register(srcDoc, warehMap, messageHolder))) {
            throw new Exception(messageHolder.value);
          }
        }
      }

      // When more follows, progress is set without a guard because this call moved it to RD above,
      // and the task is registered again with AUTO_EXEC built from FALSE.
      if (more) {
        statement.prepare(
            "UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM");
        statement.setString("MTU_NUM", mtuNum);
        statement.setString("NEW_PROGRESS", delivUnitInvoiced ? "DD" : "CK");
        statement.executeUpdate();

        registerTask(key, Boolean.FALSE);
      }

      statement.close();
      // The broadcast goes to the note's unit with the key text UNIT_ID=…;MAV_NUM=…, only after
      // all database work has succeeded.
      WaiterFactory.getWaiter(
          SysMessageHome.class).
          broadcast(sysMessageKey,
                    unitId, Global.UNKNOWN_ID, new Object[] {mavNum},
                    "UNIT_ID=" + unitId + ";MAV_NUM=" + mavNum);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists MTU rows the current owner can turn into a MAV: receiving unit equal to the session
   * OWNER_ID, RCV_UNIT_INVD 'T', MAV_GEN 'F', progress CN and not cancelled. listCandidates.value
   * must already hold the RecordSet to fill. Errors set errorCode but no rollback, since the
   * method only reads.
   */
  public boolean listCandidate(Object moduleFetchCondition,
      VariantHolder<Object> listCandidates, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      RecordSet listCandidates_ = (RecordSet) listCandidates.value;

      // fields maps each client field name to its aliased SQL column, so conditions in
      // moduleFetchCondition are expressed against the joined query.
      HashMap fields = new HashMap();

      fields.put("MTU_NUM", "A.MTU_NUM");
      fields.put("DOC_DATE", "A.DOC_DATE");
      fields.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
      fields.put("DELIV_UNIT_NUM", "B.UNIT_NUM");
      fields.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
      fields.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fields.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      fields.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      fields.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fields.put("RCV_WAREH_NUM", "F.UNIT_NUM");
      fields.put("RCV_WAREH_NAME", "G.UNIT_NAME");
      fields.put("TTL_QTY", "A.TTL_QTY");
      fields.put("TTL_VAL", "A.TTL_VAL");
      fields.put("REMARKS", "A.REMARKS");

      String fieldsClause = "SELECT A.MTU_NUM, A.DOC_DATE, A.DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_NAME AS DELIV_UNIT_NAME, "
          + "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
          + "A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM ";

      // Codes come from SYS_UNIT_OWNER rows of the owning unit and names from SYS_UNIT; the left
      // joins keep MTU rows whose warehouses or delivery unit are unset.
      String fromClause = "((((((((MTU A LEFT OUTER JOIN SYS_UNIT_OWNER B " +
          "ON (A.RCV_UNIT_ID = B.OWNER_ID AND A.DELIV_UNIT_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH E1 ON (A.DELIV_WAREH_ID = E1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.OWNER_ID = F.OWNER_ID AND G1.WAREH_ID = F.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID))";

      String whereClause = "A.RCV_UNIT_ID = :RCV_UNIT_ID AND " +
          "A.RCV_UNIT_INVD = :RCV_UNIT_INVD AND A.MAV_GEN = :MAV_GEN AND " +
          "A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED";

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(stmt, fieldsClause + fromClause, whereClause, "",
          "", "MTU_NUM", moduleFetchCondition, fields);

      // The receiving unit is taken from the session context, so each caller sees only candidates
      // addressed to its own owner.
      stmt.setBigDecimal("RCV_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("RCV_UNIT_INVD", "T");
      stmt.setString("MAV_GEN", "F");
      stmt.setString("PROGRESS", "CN");
      stmt.setString("CANCELLED", "F");

      ResultSet rset = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(rset, listCandidates_);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      return false;
    }
  }

  /**
   * Turns one candidate MTU, given as its MTU_NUM, into a MAV. MAV_GEN is flipped to 'T' under the
   * same conditions listCandidate uses, so a second call for the same MTU matches no row; the
   * receiving unit's business type is validated, the MAV number chosen, and the row inserted.
   */
  public boolean confirmCandidate(Object peerKey, VariantHolder<Object> pickInfo,
      VariantHolder<String> errorCode) throws RemoteException{
    try {
      String mtuNum = (String) peerKey;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MTU SET MAV_GEN = :NEW_MAV_GEN WHERE MTU_NUM = " +
            ":MTU_NUM AND PROGRESS = :PROGRESS AND RCV_UNIT_INVD = :RCV_UNIT_INVD AND MAV_GEN = :MAV_GEN");
      stmt.setString("NEW_MAV_GEN", "T");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("RCV_UNIT_INVD", "T");
      stmt.setString("MAV_GEN", "F");

      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
      DataModel.getDefault().getCaption("MAV")));

      // MAV_TYPE comes from the MAV_TYPE row mapped to the MTU's MTU_TYPE; no mapping leaves it
      // null, which is rejected below along with a null receiving unit.
      stmt.prepare("SELECT A.RCV_UNIT_ID, B.MAV_TYPE FROM MTU A " +
            "LEFT OUTER JOIN MAV_TYPE B ON (A.MTU_TYPE = B.MTU_TYPE) WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal unitID = rs.getBigDecimal("RCV_UNIT_ID");
      String mavType = rs.getString("MAV_TYPE");
      rs.close();

      if (unitID == null || mavType == null)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
      DataModel.getDefault().getCaption("MAV")));

      UnitBusinessTypeHome ubth = WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
      // The receiving unit must accept MAV documents of this MAV_TYPE; validate writes its reason
      // into errorCode, which is rethrown.
      if (!ubth.validate(unitID, "MAV", mavType, errorCode))
        throw new Exception(errorCode.value);

      SysParameterHome sarh = WaiterFactory.
      getWaiter(SysParameterHome.class);
    SysRefNumberHome srnh = WaiterFactory.
      getWaiter(SysRefNumberHome.class);

      String mavNum = "";

      // With MATERIAL_DOCUMENT_UNIQUED_NUMBERED the MAV reuses the MTU number; otherwise the next
      // MAV_NUM of the receiving unit is fetched.
      if (BoolStr.getBoolean(sarh.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED")))
        mavNum = mtuNum;
      else
        mavNum = (String) srnh.fetch("MAV_NUM", unitID, 1);

      // pickInfo is filled before the insert; on failure the caller still gets false and the
      // rollback undoes the MAV_GEN flip.
      pickInfo.value = new Object[] {unitID, mavNum};

      stmt.prepare("INSERT INTO MAV (UNIT_ID, MAV_NUM, MTU_NUM, " +
            "MAV_TYPE, SUSPENDED) VALUES (:UNIT_ID, :MAV_NUM, :MTU_NUM, :MAV_TYPE, :SUSPENDED)");

      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("MAV_TYPE", mavType);
      stmt.setString("SUSPENDED", "F");

      stmt.executeUpdate();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The document type of the requisition linked to a note, used as the source type in the
   * TdfEventHome keys.
   */
  public String getPeerType() throws RemoteException {
    return "MRQ";
  }

  /**
   * Follows MAV to its MTU_NUM and asks MaterialRequisitionHome for the requisition key of that
   * inner id. Any exception, including a missing MAV row, ends in null, which modify tests before
   * using the result.
   */
  public Object getPeerKey(Object peerKey) throws RemoteException{
    String peerMTUNum = null;

    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) peerKey)[0];
      String mavNum = (String) ((Object[]) peerKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT MTU_NUM FROM MAV WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);

      ResultSet rset = stmt.executeQuery();
      rset.next();
      peerMTUNum = rset.getString("MTU_NUM");
      rset.close();

      MaterialRequisitionHome materialRequisitionHome = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
      Object mrqKey = materialRequisitionHome.getKeyByInnerId(peerMTUNum);
      return mrqKey;
    } catch (Exception e) {

    }
    return null;
  }

  /**
   * Finds the MAV key for an MTU_NUM, reading only the first matching row; no row or an exception
   * returns null.
   */
  public Object getKeyByInnerId(Object innerId) throws RemoteException{
    Object mavKey = null;

    try {
      String mtuNum = (String) innerId;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT UNIT_ID, MAV_NUM FROM MAV WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);

      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        BigDecimal unitID = rs.getBigDecimal("UNIT_ID");
        String mavNum = rs.getString("MAV_NUM");
        mavKey = new Object[] {unitID, mavNum};
      }
      rs.close();
      stmt.close();
    } catch (Exception e) {
      return null;
    }
    return mavKey;
  }

  /**
   * Moves an MTU at DD or CK to RG and removes the receiving task, so the task is absent while
   * receiving is under way until stopReceive or receive registers it again.
   */
  public boolean startReceive(Object docKey, VariantHolder<String> errorCode){
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
      String mavNum = (String) ((Object[]) docKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // No-op update: locks the row and checks that the note is not suspended
      stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
            "MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
      DataModel.getDefault().getCaption("MAV"), mavNum));

      stmt.prepare("SELECT MTU_NUM FROM MAV WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MAV_NUM", mavNum);

      ResultSet rs = stmt.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");

      stmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM " +
            "AND PROGRESS IN(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      // PROG_1 and PROG_2 accept both receivable states, whichever DELIV_UNIT_INVD produced.
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("NEW_PROGRESS", "RG");
      stmt.setString("PROG_1", "DD");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
      DataModel.getDefault().getCaption("MAV"), mavNum));

      deregisterTask(docKey);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes startReceive: RG goes back to DD or CK according to DELIV_UNIT_INVD and the receiving
   * task is registered with AUTO_EXEC built from false.
   */
  public boolean stopReceive(Object docKey, VariantHolder<String> errorCode){
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
      String mavNum = (String) ((Object[]) docKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // No-op update: locks the row and checks that the note is not suspended
      stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
            "MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
      DataModel.getDefault().getCaption("MAV"), mavNum));

      stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD FROM (MAV A INNER JOIN MTU B ON " +
            "(A.MTU_NUM = B.MTU_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MAV_NUM", mavNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");
      boolean deliverUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      String newProgress = new String();
      if (deliverUnitInvd)
        newProgress = "DD";
      else
        newProgress = "CK";

      stmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM " +
            "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("NEW_PROGRESS", newProgress);
      stmt.setString("PROGRESS", "RG");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
      DataModel.getDefault().getCaption("MAV"), mavNum));

      registerTask(docKey, false);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Suspends a note: MAV.SUSPENDED goes from 'F' to 'T', the MTU must be uncancelled and not at
   * DD, the data privilege is checked, the receiving task is suspended and an audit entry written.
   * holder receives the refreshed document when given.
   */
  public boolean suspend(Object data, VariantHolder<Object> holder,
               VariantHolder<String> message) throws RemoteException {
    try {
      Object[] fields = (Object[]) data;
      BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
      String mavNum, mtuNum;
      unitId = (BigDecimal) fields[0];
      mavNum = (String) fields[1];
      // 封存
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MAV "
          + "SET SUSPENDED = :NEW_SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM " + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      // 源状态
      stmt.setString("SUSPENDED", "F");
      // 目标状态
      stmt.setString("NEW_SUSPENDED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      stmt.prepare("SELECT MTU_NUM "
          + "FROM MAV " + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);

      ResultSet rs = stmt.executeQuery();
      rs.next();
      mtuNum = rs.getString("MTU_NUM");

      // The receiving unit is the owner of the receiving warehouse, falling back to the note's
      // unit when the warehouse is unset or has no WAREH row.
      stmt
          .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MTU A LEFT OUTER JOIN WAREH C ON "
              + "(A.RCV_WAREH_ID = C.WAREH_ID) "
              + "WHERE A.MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);

      rs = stmt.executeQuery();
      rs.next();

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

      rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      if (rcvUnitId == null)
        rcvUnitId = unitId;

      rs.close();
      // A no-op MTU update that refuses the suspension when the MTU is cancelled or at DD.
      stmt
          .prepare("UPDATE MTU "
              + "SET PROGRESS = PROGRESS "
              + "WHERE MTU_NUM = :MTU_NUM "
              + "AND PROGRESS <> :PROGRESS "
              + "AND CANCELLED = :CANCELLED");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROGRESS", "DD");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }

      stmt.close();

      // ==========================================================
      // 验证用户对相关仓库的数据权限
      // ==========================================================
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
            
      // CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD selects the check: WAREHOUSE validates the
      // receiving warehouse, VENDEE the delivery unit, WAREHOUSE AND VENDEE requires both, and any
      // other value accepts either; e.g. under the last rule a user allowed for the delivery unit
      // but not the warehouse passes. It runs after the updates above, and a refusal undoes them
      // through setRollback. The same four-way rule recurs in resume, abolish, check, uncheck,
      // add, modify, remove, confirm and redo.
      String privilegeField = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_SUSPEND", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
        if ((!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message) || !userPaHome
            .validate(null, "MATERIAL_ARRIVAL_NOTE_SUSPEND",
                delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        if ((!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_SUSPEND", rcvWarehId, message) && !userPaHome
            .validate(null, "MATERIAL_ARRIVAL_NOTE_SUSPEND",
                delivUnitId, message)))
          throw new Exception(message.value);
      }

            
      // 更新待办事件档及通知用户
      GoodsReceivingTaskHome goodsRecvTaskHome = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);
      // Suspends the goods receiving task kept for the receiving unit under MAV and this key.
      if (!goodsRecvTaskHome.suspend(rcvUnitId, "MAV", unitId, mavNum,
          null, message)) {
        throw new Exception(message.value);
      }
      //记入审核记录档
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mavNum };
      // Audit parameters are the session OWNER_CODE and the MAV number, recorded under the note's
      // unit.
      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(unitId, "MATERIAL_ARRIVAL_NOTE_SUSPEND", parms);

      return holder == null ? true
          : WaiterFactory
          .getWaiter(MaterialArrivalNoteHome.class)
          .get(data, holder, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses suspend: SUSPENDED goes from 'T' back to 'F', the MTU only has to be uncancelled, the
   * same privilege rule is applied with the resume action, and the receiving task is resumed.
   */
  public boolean resume(Object data, VariantHolder<Object> holder,
              VariantHolder<String> message) throws RemoteException {
    try {
      Object[] fields = (Object[]) data;
      BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
      String mavNum, mtuNum;
      unitId = (BigDecimal) fields[0];
      mavNum = (String) fields[1];
      // 解除封存
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MAV "
          + "SET SUSPENDED = :NEW_SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM "
          + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      // 源状态
      stmt.setString("SUSPENDED", "T");
      // 目标状态
      stmt.setString("NEW_SUSPENDED", "F");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      stmt.prepare("SELECT MTU_NUM "
          + "FROM MAV " + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);

      ResultSet rs = stmt.executeQuery();
      rs.next();
      mtuNum = rs.getString("MTU_NUM");

      stmt
          .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MTU A LEFT OUTER JOIN WAREH C ON "
              + "(A.RCV_WAREH_ID = C.WAREH_ID) "
              + "WHERE A.MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);

      rs = stmt.executeQuery();
      rs.next();

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

      rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      if (rcvUnitId == null)
        rcvUnitId = unitId;
      rs.close();
      // Unlike suspend, any progress is accepted here; only a cancelled MTU blocks resuming.
      stmt
          .prepare("UPDATE MTU "
              + "SET PROGRESS = PROGRESS "
              + "WHERE MTU_NUM = :MTU_NUM "
              + "AND CANCELLED = :CANCELLED");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }

      stmt.close();
      // ==========================================================
      // 验证用户对相关仓库的数据权限
      // ==========================================================
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
            
      String privilegeField = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_RESUME", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
        if ((!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message) || !userPaHome
            .validate(null, "MATERIAL_ARRIVAL_NOTE_RESUME",
                delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        if ((!userPaHome.validate(null,
            "MATERIAL_ARRIVAL_NOTE_RESUME", rcvWarehId, message) && !userPaHome
            .validate(null, "MATERIAL_ARRIVAL_NOTE_RESUME",
                delivUnitId, message)))
          throw new Exception(message.value);
      }

      // 更新待办事件档及通知用户
      GoodsReceivingTaskHome goodsRecvTaskHome = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);
      if (!goodsRecvTaskHome
          .resume(rcvUnitId, "MAV", unitId, mavNum, message)) {
        throw new Exception(message.value);
      }
      //记入审核记录档
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mavNum };
      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(unitId, "MATERIAL_ARRIVAL_NOTE_RESUME", parms);

      return holder == null ? true
          : WaiterFactory
          .getWaiter(MaterialArrivalNoteHome.class)
          .get(data, holder, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Cancels a note that has moved no goods: after the lock and the privilege check the MTU is set
   * CANCELLED 'T' and EFFECTIVE 'F' from PG, CN, DK, RK or CK, the call fails if any line has
   * delivered or received quantities, abolish2 releases pending stock, supply and task, and a
   * generated requisition is told through receivingUnitAbolished.
   */
  public boolean abolish(Object data, VariantHolder<Object> holder,
               VariantHolder<String> message) throws RemoteException {
    try {
      Object[] key = (Object[]) data;
      BigDecimal unitId = (BigDecimal) key[0];
      String mavNum = (String) key[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM "
          + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
            
      stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID,"
              + "B.MRQ_GEN, C.MRQ_NUM "
              + "FROM ((MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
              + "LEFT OUTER JOIN MRQ C ON (B.MTU_NUM = C.MTU_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID "
              + "AND A.MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
            
      String mtuNum = rs.getString("MTU_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      boolean crtecsmr = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
      String mrqNum = rs.getString("MRQ_NUM");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");// 仓库权限检查需要
      rs.close();
            
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            
      String privilegeField = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDEE")) {
        if (!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
        if ((!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message) || 
            !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ABOLISH",delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        if ((!userPaHome.validate(null,"MATERIAL_ARRIVAL_NOTE_ABOLISH", rcvWarehId, message)
                && !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ABOLISH",delivUnitId, message)))
          throw new Exception(message.value);
      }        
                        
      // RG, RD and DD are not among the accepted progress values, so a note inside the receive
      // cycle cannot be abolished.
      stmt.prepare("UPDATE MTU SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
              + "WHERE MTU_NUM = :MTU_NUM "
              + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) "
              + "AND CANCELLED = :CANCELLED");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "DK");
      stmt.setString("PROG_4", "RK");
      stmt.setString("PROG_5", "CK");
      stmt.setString("CANCELLED", "F");//作废前单据应该是有效状态
      stmt.setString("NEW_CANCELLED", "T");
      stmt.setString("NEW_EFFECTIVE", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(
            MessageFormat
                .format(
                    DataModel
                        .getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                    DataModel.getDefault().getCaption(
                        "MAV"), mavNum));
      }
            
      // Non-zero DELIV_QTY or RCV_QTY on any line forbids abolishing; under SQL comparison rules a
      // line whose two columns are both null is not counted.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
      stmt.setString("MTU_NUM", mtuNum);

      rs = stmt.executeQuery();
      if (rs.next() && rs.getInt("CNT") > 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
            
      // abolish2 runs its own suspension lock and deregisters the EP pending entry, the supply and
      // the receiving task.
      if (!abolish2(data, message)) {
        throw new Exception(message.value);
      }
            
      // 如请购单已创建，清除请购单上的来源标志

      if (crtecsmr
          && !WaiterFactory
          .getWaiter(MaterialRequisitionHome.class)
          .receivingUnitAbolished(new Object[] { delivUnitId,
              mrqNum }, message)) {
        throw new Exception(message.value);
      }
            
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), mavNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,"MATERIAL_ARRIVAL_NOTE_ABOLISH", parms);

      return (holder == null) ? true
          : WaiterFactory.getWaiter(MaterialArrivalNoteHome.class)
                  .get(data, holder, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
    }

    // Reached only after an exception; the success path returns from inside the try.
    return false;
  }

  /**
   * Checks a confirmed note: from CN or DK the MTU moves to RK with EFFECTIVE 'F' when progress
   * was CN and a requisition was generated, otherwise to CK with EFFECTIVE 'T'. The checker and
   * time are stamped on MAV, EP pending stock and supply are registered from the ordered lines,
   * the requisition is notified, a task is registered when due, and a wedge hook, broadcast and
   * audit follow.
   */
  @Override
  public boolean check(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String mavNum = (String) ((Object[]) key)[1];
      // The check time comes from SysInformationHome rather than the local clock.
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Locks the note row and makes sure it is not suspended
      stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
          + " B.MRQ_GEN, B.MRQ_AUTO_CHK, B.PROGRESS, C.MRQ_NUM FROM ((MAV A INNER JOIN MTU B "
          + "ON (A.MTU_NUM = B.MTU_NUM))" + "LEFT OUTER JOIN MRQ C "
          + "ON (B.MTU_NUM = C.MTU_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      boolean mrqGen = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
      String progress = rs.getString("PROGRESS");
      String mrqNum = rs.getString("MRQ_NUM");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }
      // warehouseId and vendeeId are the raw MTU values used for the privilege check; unlike
      // rcvWarehId, a null warehouse stays null here.
      stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sph.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("VENDEE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)
            || !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", warehouseId, messageHolder)
            && !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // Locks the transfer and makes sure it is in a checkable state
      stmt.prepare("UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROG_1", "CN");
      stmt.setString("PROG_2", "DK");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      String newProgress;
      String effective;
      // Worked cases: CN with MRQ_GEN 'T' gives RK and EFFECTIVE 'F'; CN without it gives CK and
      // 'T'; DK gives CK and 'T' whatever MRQ_GEN holds.
      if (progress.equals("CN") && mrqGen) {
        newProgress = "RK";
        effective = "F";
      } else {
        newProgress = "CK";
        effective = "T";
      }
      stmt.prepare(
          "UPDATE MAV SET " + "CHKR_ID = :CHKR_ID, " + "CHK_TIME = :CHK_TIME " + "WHERE UNIT_ID = :UNIT_ID " + "AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      stmt.executeUpdate();
      stmt.prepare("UPDATE MTU SET PROGRESS = :PROGRESS, "
          + "EFFECTIVE = :EFFECTIVE WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROGRESS", newProgress);
      stmt.setString("EFFECTIVE", effective);
      stmt.executeUpdate();
      RecordSet lines = new RecordSet();
      // The same lines, with STK_ADOPTED and the ordered QTY, feed both the EP pending entry and
      // SupplyHome.register.
      stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM "
          + "((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, lines);
      StockHome sh = WaiterFactory.getWaiter(StockHome.class);
      if (!sh.registerPending(rcvWarehId, "EP", "MAV", unitId, mavNum, lines, false, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      SupplyHome spsh = WaiterFactory.getWaiter(SupplyHome.class);
      if (!spsh.register(unitId, "MAV", mavNum, lines, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      if (mrqGen) {
        MaterialRequisitionHome mrh = WaiterFactory
            .getWaiter(MaterialRequisitionHome.class);
        if (!mrh.receivingUnitChecked(new Object[] { delivUnitId, mrqNum }, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // A task, without AUTO_EXEC, is registered only when the note reached CK and DELIV_UNIT_INVD
      // is false; RK notes and DELIV_UNIT_INVD notes get none here.
      if (!delivUnitInvd && newProgress.equals("CK")) {
        registerTask(key, (Boolean) null);
      }
      // WedgeManager.run is called with this class's name plus .check and the key, after every
      // state change and before the broadcast and audit.
      WedgeManager.run(MaterialArrivalNoteWaiter.class.getName() + ".check", key);
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast("MATERIAL_ARRIVAL_NOTE_CHECKED",
          unitId, Global.UNKNOWN_ID, new Object[] { mavNum },
          new StringBuilder("UNIT_ID=").append(unitId).append(";MAV_NUM=").append(mavNum).toString());
      Object[] params = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          mavNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "MATERIAL_ARRIVAL_NOTE_CHECK",
          params);
      return resultHolder == null ? true
          : WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).get(key,
              resultHolder, messageHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check for an MTU at RK or CK: progress returns to DK when it was CK with a generated
   * requisition and to CN otherwise, EFFECTIVE becomes 'F', checker and time are cleared, and the
   * EP pending entry, supply, task and requisition state are released. Any delivered or received
   * quantity blocks it.
   */
  @Override
  public boolean uncheck(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String mavNum = (String) ((Object[]) key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Locks the note row and makes sure it is not suspended
      stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
          + " B.MRQ_GEN, B.MRQ_AUTO_CHK, B.PROGRESS, C.MRQ_NUM FROM ((MAV A INNER JOIN MTU B "
          + "ON (A.MTU_NUM = B.MTU_NUM))" + "LEFT OUTER JOIN MRQ C "
          + "ON (B.MTU_NUM = C.MTU_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      String progress = rs.getString("PROGRESS");
      String mrqNum = rs.getString("MRQ_NUM");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean mrqGen = BoolStr.getBoolean(rs.getString("MRQ_GEN"));
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }
      stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      // Locks the transfer and makes sure it is in an uncheckable state
      stmt.prepare("UPDATE MTU SET PROGRESS = PROGRESS WHERE MTU_NUM = :MTU_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROG_1", "RK");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));
      }
      String newProgress;
      // Worked cases: CK with MRQ_GEN 'T' gives DK; CK without it gives CN; RK always gives CN.
      if (progress.equals("CK") && mrqGen) {
        newProgress = "DK";
      } else {
        newProgress = "CN";
      }
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sph.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("VENDEE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)
            || !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else {
        if (!suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", warehouseId, messageHolder)
            && !suph.validate(null, "MATERIAL_ARRIVAL_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // Refuses when any line has already been delivered or received
      stmt.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL "
          + "WHERE MTU_NUM = :MTU_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
      stmt.setString("MTU_NUM", mtuNum);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int cnt = rs.getInt("CNT");
        if (cnt > 0) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
              DataModel.getDefault().getCaption("MAV"), mavNum));
        }
      }
      stmt.prepare("UPDATE MAV SET CHKR_ID = NULL, " + "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID "
          + "AND MAV_NUM = :MAV_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);
      stmt.executeUpdate();
      stmt.prepare("UPDATE MTU SET PROGRESS = :PROGRESS, "
          + "EFFECTIVE = :EFFECTIVE WHERE MTU_NUM = :MTU_NUM");
      stmt.setString("MTU_NUM", mtuNum);
      stmt.setString("PROGRESS", newProgress);
      stmt.setString("EFFECTIVE", "F");
      stmt.executeUpdate();
      StockHome sh = WaiterFactory.getWaiter(StockHome.class);
      if (!sh.deregisterPending(rcvWarehId, "EP", "MAV", unitId, mavNum, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      SupplyHome spsh = WaiterFactory.getWaiter(SupplyHome.class);
      if (!spsh.deregister(unitId, "MAV", mavNum, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      // Mirrors check, which registers a task only for notes whose DELIV_UNIT_INVD is false.
      if (!delivUnitInvd) {
        deregisterTask(key);
      }
      if (mrqGen) {
        MaterialRequisitionHome mrh = WaiterFactory
            .getWaiter(MaterialRequisitionHome.class);
        if (!mrh.receivingUnitUnchecked(new Object[] { delivUnitId, mrqNum }, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      WedgeManager.run(MaterialArrivalNoteWaiter.class.getName() + ".uncheck", key);
      Object[] params = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          mavNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "MATERIAL_ARRIVAL_NOTE_UNCHECK",
          params);
      return resultHolder == null ? true
          : WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).get(key,
              resultHolder, messageHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 存储到货通知单据 <br>
   * @see com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome#add(java.lang.Object,
   *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean add(Object key, Object arg, VariantHolder<Object> retKey,
      VariantHolder<Object> retArgs, VariantHolder<String> message) throws RemoteException {
    // Creates an MTU header, its MAV row and optional MTU_DTL lines from arg, a DeltaRecordSet[]
    // of header then details. key supplies the owner unit and an optional MAV number; the chosen
    // key is returned in retKey and the saved deltas in retArgs.
    boolean success = true;
    try {
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
      DeltaRecordSet mtu = ((DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mtuDtl = ((DeltaRecordSet[]) arg)[1];

      // Exactly one header record in delta state 1 is accepted; modify demands state 2 instead.
      if (mtu.recordCount() != 1 || mtu.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // A null owner in the key is replaced by the session OWNER_ID.
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }

      // 获取操作权限
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      // The privilege rule is applied to the new header's RCV_WAREH_ID and DELIV_UNIT_ID with the
      // MATERIAL_ARRIVAL_NOTE_ADD action.
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      }

      // 给到货备货通知单据编号赋值
      String mtuNum = ""; //到货通知编号
      String mavNum; //到货备货通知编号

      boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
          "MATERIAL_DOCUMENT_UNIQUED_NUMBERED")); //是否对于该单据编码唯一(即对到货通知单和到货备货通知单统一编码)

      // A global MTU_NUM is fetched before the key is examined; when the caller supplies a MAV
      // number and unique numbering is on, mtuNum is replaced by that number, so MTU and MAV share
      // it.
      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

      //获取到货通知编号
      mtuNum = (String) sysRefNumberHome.fetch("MTU_NUM", Global.GLOBAL_ID,1);


      // Without a MAV number one is generated: the fetched MTU number under unique numbering, else
      // the next MAV_NUM of the owner.
      if (key == null || ( ( (Object[]) key)[1] == null)) { //单据编号为空，需要重新产生
        if (isUniqueNumbered) { // 对该单据编码唯一
          mavNum = mtuNum;
        }
        else {
          mavNum = (String) sysRefNumberHome.fetch("MAV_NUM", ownerId, 1);
        }
      } else {
        mavNum = (String) ((Object[]) key)[1];
        if (isUniqueNumbered) { // 对该单据编码唯一
          mtuNum = mavNum;
        }
      }

      // retKey is set before anything is saved; a later failure still returns false with the
      // rollback undoing the saves.
      retKey.value = new Object[]{ownerId, mavNum};

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();

      //为字段赋值
      if(mtu.getNewRecord(0).getField("DOC_DATE").isNull()){
          //如果没有业务日期，则设置为业务日期为当前服务端日期
          mtu.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mtu.getNewRecord(0).getField("MTU_NUM").setString(mtuNum);
      mtu.getNewRecord(0).getField("MRQ_GEN").setString("F");
      // DELIV_UNIT_INVD is the boolean returned by SysDomainHome.get for the delivery unit, and
      // false when no delivery unit is given.
      boolean deliverUnitInvalid = false;
      if (!mtu.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = WaiterFactory.getWaiter(SysDomainHome.class).get(
            mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mtu.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));
      // Totals start at zero and are replaced below only when detail lines exist.
      mtu.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      mtu.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      mtu.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mtu.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mtu.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mtu.getNewRecord(0).getField("OP_TIME").setTimestamp(time);
      // A new note starts not effective, at PG, not suspended and not cancelled.
      mtu.getNewRecord(0).getField("EFFECTIVE").setString("F");
      mtu.getNewRecord(0).getField("PROGRESS").setString("PG");
      mtu.getNewRecord(0).getField("SUSPENDED").setString("F");
      mtu.getNewRecord(0).getField("CANCELLED").setString("F");


      //处理到货通知数据部分
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      // foreignKeyValues adds the MAV key, RCV_UNIT_ID equal to the owner, RCV_UNIT_INVD 'T' and
      // MAV_GEN 'T' to the save; the same header record is then saved into MTU and into MAV.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MAV_NUM", mavNum);
      foreignKeyValues.put("RCV_UNIT_ID",ownerId);
      foreignKeyValues.put("RCV_UNIT_INVD","T");
      foreignKeyValues.put("MAV_GEN","T");

      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      // Delivered, received and checker columns are omitted, so the new MTU is not created with
      // values for them taken from the client.
      resolveHelper.omitFields = new String[]{
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME"};
      resolveHelper.save(mtu);

      //处理到货备货通知数据部分
      resolveHelper.table = "MAV";
      resolveHelper.save(mtu);

      // foreignKeyValues is the same map held by resolveHelper, so clearing and refilling it
      // switches the key to MTU_NUM for the lines; omitFields now protects the delivered and
      // received quantities.
      if (mtuDtl.recordCount() > 0) {
        resolveHelper.table = "MTU_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("MTU_NUM", mtuNum);
        resolveHelper.omitFields = new String[]{"DELIV_QTY", "DELIV_VAL", "RCV_QTY","RCV_VAL"};
        resolveHelper.save(mtuDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

        // The aggregated totals are copied into the returned header so the client sees the stored
        // TTL_QTY and TTL_VAL.
        Object[] values = resolveHelper.aggregate(aggregates, "MTU");
        if (mtu.recordCount() == 1) {
          mtu.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mtu.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      // Three delta sets are returned: header and details filled, the third left empty.
      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mtu, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mtuDtl, dss[1]);

      retArgs.value = dss;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      success = false;
      TxUnit.setRollback();
    }
    return success;
  }

  /**
   * 修改到货通知单据
   * @see com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean modify(Object key, Object arg, VariantHolder<Object> retKey, VariantHolder<Object> retArgs,
                        VariantHolder<String> message) throws RemoteException {
    // Saves edits to a note at PG. retKey may carry a new key; if it differs, the MAV key is
    // changed and, under unique numbering, the MTU with its MRQ and MTU_DTL children follows, plus
    // the requisition key when one was generated. Protected header fields are omitted, totals
    // recomputed, and a changed MAV_TYPE is carried to the linked requisition.
    boolean success = true;
    try {
      DeltaRecordSet mtu = ( (DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mtuDtl = ( (DeltaRecordSet[]) arg)[1];

      if (mtu.recordCount() != 1 || mtu.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      // 检查权限
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      // 由仓库和总客户控制
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      // Despite its name, rcvUnitId holds the new DELIV_UNIT_ID; it serves the VENDEE privilege
      // check and the requisition key change.
      BigDecimal rcvUnitId = mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber();
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      } else {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      String mavNo1 = (String) ((Object[]) key)[1];
      String mtuNo1 = null;

      if (retKey.value == null) {
        retKey.value = key;
      } else {
        BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
        String mtuNo = (String) ((Object[]) retKey.value)[1];
        // BigDecimal.compareTo treats unit ids 1 and 1.0 as equal; the key changes only when the
        // unit or number differs, e.g. key {1, A} with retKey {1, B}.
        if (!(ownerId.compareTo((BigDecimal) ((Object[]) key)[0]) == 0 &&
              mavNo1.equals(mtuNo))) {
          resolveHelper.table = "MAV";
          resolveHelper.changeKey(key, retKey.value);

          boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
              "MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
          if (isUniqueNumbered) {
            resolveHelper.table = "MTU";
            resolveHelper.childTables = new String[] {"MRQ","MTU_DTL"};
            // The MTU is renamed from the old MAV number, which equals its MTU number under unique
            // numbering, to the new one.
            resolveHelper.changeKey(mavNo1, mtuNo);
            mtuNo1 = mtuNo;

            // 如果单据已经自动生成需求备货通知单，则需要修改MRQ中的编码和MRQ中的对应关系
            if (BoolStr.getBoolean(mtu.getOldRecord(0).getField("MRQ_GEN").getString())) {
              // The requisition key keeps the delivery unit and takes the new number in place of
              // the old.
              resolveHelper.table = "MRQ";
              resolveHelper.changeKey(new Object[]{rcvUnitId, mavNo1},
                                      new Object[]{rcvUnitId, mtuNo});
            }
          }

        }
      }

      BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
      String mavNo = (String) ((Object[]) retKey.value)[1];

      String mtuNo = null;

      // Without a rename the MTU number comes from the old header record.
      if (mtuNo1 == null) {
        mtuNo = mtu.getOldRecord(0).getField("MTU_NUM").getString();
      }
      else {
        mtuNo = mtuNo1;
      }

      mtu.getNewRecord(0).getField("MTU_NUM").setString(mtuNo);

      //如果已经产生过需求单，需求单位不允许修改
      if(BoolStr.getBoolean(mtu.getOldRecord(0).getField("MRQ_GEN").getString()) ){
        mtu.getNewRecord(0).getField("DELIV_UNIT_ID").copyFrom(
            mtu.getOldRecord(0).getField("DELIV_UNIT_ID")); //需求单位
      }

      boolean deliverUnitInvalid = false;
      if (!mtu.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = WaiterFactory.getWaiter(SysDomainHome.class).get(
            mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mtu.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED " +
                        "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
                        "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("MAV_NUM", mavNo);
      statement.setString("SUSPENDED", "F");
      // Exactly one MAV row must match, so the note must exist and be unsuspended under its
      // possibly renamed key.
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MAV"),
                                                 mavNo));
      }
      // Only an uncancelled MTU at PG can be modified.
      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS " +
          "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND " +
          "CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", mtuNo);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MAV"),
                                                 mavNo));
      }

      // 获取系统时间
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();


      //为字段赋值
      if(mtu.getNewRecord(0).getField("DOC_DATE").isNull()){
          //如果没有业务日期，则设置为业务日期为当前服务端日期
          mtu.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mtu.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mtu.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mtu.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mtu.getNewRecord(0).getField("OP_TIME").setTimestamp(time);

      //处理到货通知数据部分
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MTU_NUM", mtuNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Flags, progress, delivered and received totals and check data are omitted so an edit
      // cannot alter state kept by the other operations.
      resolveHelper.omitFields = new String[] {
          "RCV_UNIT_ID", "RCV_UNIT_INVD", "MRQ_AUTO_GEN",
          "MRQ_GEN","MRQ_AUTO_CHK","MAV_GEN",
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME","PROGRESS",
          "EFFECTIVE","SUSPENDED","CANCELLED"}; //禁止修改字段
      resolveHelper.save(mtu);

      //处理到货备货数据部分
      foreignKeyValues.clear();
      // The MAV row is saved from the same header record under its own key columns.
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MAV_NUM", mavNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MAV";
      resolveHelper.save(mtu);

      if (mtuDtl.recordCount() > 0) {
        resolveHelper.table = "MTU_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("MTU_NUM", mtuNo);

        resolveHelper.omitFields = new String[]{"DELIV_QTY","DELIV_VAL","RCV_QTY","RCV_VAL"}; //禁止修改字段
        resolveHelper.save(mtuDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0,
                                                    "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0,
                                                    "VAL", "TTL_VAL");

        Object[] values = resolveHelper.aggregate(aggregates, "MTU");
        if (mtu.recordCount() == 1) {
          mtu.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mtu.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mtu, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mtuDtl, dss[1]);

      retArgs.value = dss;

      //判断是单据类型是否已经修改，若修改，则对应的需求单类型也需要修改
      Object[] peerKey = (Object[]) getPeerKey(key);
      BigDecimal unitId = null;
      String mrqNum = null;
      if (peerKey != null) {
        unitId = (BigDecimal) peerKey[0];
        mrqNum = (String) peerKey[1];
      }
      if (unitId != null && mrqNum != null) {
        // Only a changed MAV_TYPE triggers the sync, but the new MRQ_TYPE is looked up by the
        // header's MTU_TYPE; no match fails the whole modify.
        String oldMavType = mtu.getOldRecord(0).getField("MAV_TYPE").getString();
        if (!mtu.getNewRecord(0).getField("MAV_TYPE").getString().equals(oldMavType)) {
          String mtuType = mtu.getNewRecord(0).getField("MTU_TYPE").getString();
          // 获取新的需求单类型
          statement.prepare("SELECT MRQ_TYPE FROM MRQ_TYPE  WHERE MTU_TYPE = :MTU_TYPE ");
          statement.setString("MTU_TYPE", mtuType);
          ResultSet rs = statement.executeQuery();
          if (!rs.next()) {
            throw new Exception(MessageFormat.format(
                resourceBundle.getString("MSG_MRQ_TYPE_NOT_EXISTS"), new Object[] {
                mtuType}));
          }
          String mrqType = rs.getString("MRQ_TYPE");
          rs.close();

          // 更新对应需求订单类型
          statement.prepare("UPDATE MRQ SET MRQ_TYPE = :MRQ_TYPE WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
          statement.setString("MRQ_TYPE", mrqType);
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("MRQ_NUM", mrqNum);
          statement.executeUpdate();
        }
      }

      statement.close();
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      success = false;
      TxUnit.setRollback();
    }
    return success;
  }

  /**
   * Header column layout; getStructure appends WHERE 1 = 2 to it. get and list repeat the same
   * select and joins inline, so a column added here must be added there too to keep structure and
   * data aligned.
   */
  private static final String headerQuery
      = "SELECT A.UNIT_ID, "
      + "C.UNIT_CODE, "
      + "C.UNIT_NAME, "
      + "A.MAV_NUM, "
      + "A.MTU_NUM, "
      + "B.DOC_DATE, "
      + "A.MAV_TYPE, "
      + "B.MTU_TYPE, "
      + "A.REL_DOC_TYPE, "
      + "A.REL_DOC_UNIT_ID, "
      + "A.REL_DOC_NUM, "
      + "B.RCV_WAREH_ID, "
      + "D.UNIT_NUM AS RCV_WAREH_NUM, "
      + "E.UNIT_NAME AS RCV_WAREH_NAME, "
      + "B.MAV_AUTO_GEN, "
      + "B.MAV_AUTO_CHK, "
      + "B.EP_CLS_ID,F.PROD_CLS_CODE AS EP_CLS_CODE, "
      + "F.PROD_NAME AS EP_NAME, "
      + "B.DELIV_UNIT_ID, "
      + "G.UNIT_NUM AS DELIV_UNIT_NUM, "
      + "H.UNIT_NAME AS DELIV_UNIT_NAME, "
      + "B.DELIV_WAREH_ID, "
      + "I.UNIT_NUM AS DELIV_WAREH_NUM, "
      + "J.UNIT_NAME AS DELIV_WAREH_NAME, "
      + "B.DELIV_UNIT_INVD, "
      + "B.MRQ_AUTO_GEN, "
      + "B.MRQ_GEN, "
      + "B.MRQ_AUTO_CHK, "
      + "B.TTL_QTY, "
      + "B.TTL_VAL, "
      + "B.TTL_DELIV_QTY, "
      + "B.TTL_DELIV_VAL, "
      + "B.TTL_RCV_QTY, "
      + "B.TTL_RCV_VAL, "
      + "B.OPR_ID, "
      + "L.PRSNL_CODE AS OPR_CODE, "
      + "L.FULL_NAME AS OPR_NAME, "
      + "B.OP_TIME, "
      + "A.CHKR_ID, "
      + "M.PRSNL_NUM AS CHKR_NUM, "
      + "N.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, "
      + "B.EFFECTIVE, "
      + "B.PROGRESS, "
      + "A.SUSPENDED, "
      + "B.CANCELLED, "
      + "B.REMARKS "
      + "FROM (((((((((((((("
      + "MAV A "
      + "INNER JOIN "
      + "MTU B "
      + "ON (A.MTU_NUM = B.MTU_NUM)) "
      + "INNER JOIN "
      + "SYS_UNIT C "
      + "ON (A.UNIT_ID = C.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "WAREH E1 "
      + "ON (B.RCV_WAREH_ID = E1.WAREH_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER D "
      + "ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT E "
      + "ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "PROD_CLS F "
      + "ON (B.EP_CLS_ID = F.PROD_CLS_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER G "
      + "ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT H "
      + "ON (B.DELIV_UNIT_ID = H.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "WAREH J1 "
      + "ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER I "
      + "ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT J "
      + "ON (B.DELIV_WAREH_ID = J.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL L "
      + "ON (B.OPR_ID = L.PRSNL_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL_OWNER M "
      + "ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL N "
      + "ON (A.CHKR_ID = N.PRSNL_ID)) ";

  /**
   * Detail column layout used by getStructure; get builds its detail select from the same text
   * passed through DocProductClassSQLExtender.
   */
  private static final String detailQuery
      = "SELECT B.PROD_ID, "
      + "C.PROD_CODE, "
      + "D.PROD_CLS_ID, "
      + "D.PROD_CLS_CODE, "
      + "D.PROD_NAME, "
      + "D.QTY_DIGIT, "
      + "C.COLOR_ID, "
      + "C.EDITION, "
      + "D.SPEC_GRP_ID, "
      + "C.SPEC_ID, "
      + "B.LINE_NUM, "
      + "B.ROW_NUM, "
      + "B.UNIT_PRICE, "
      + "B.QTY, "
      + "B.VAL, "
      + "B.DELIV_QTY, "
      + "B.DELIV_VAL, "
      + "B.RCV_QTY, "
      + "B.RCV_VAL, "
      + "B.REMARKS "
      + "FROM ((("
      + "MAV A "
      + "INNER JOIN "
      + "MTU_DTL B "
      + "ON (A.MTU_NUM = B.MTU_NUM)) "
      + "INNER JOIN "
      + "PRODUCT C "
      + "ON (B.PROD_ID = C.PROD_ID)) "
      + "INNER JOIN "
      + "PROD_CLS D "
      + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";


  /**
   * Releases what a checked note holds: the EP pending stock entry, the supply registration and
   * the receiving task. Used by abolish and deliveryUnitAbolished; on failure it writes
   * errorHelper and sets rollback itself.
   */
  private boolean abolish2(Object key,
                           VariantHolder<String> errorHelper) {
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
      String mavNum = (String) ((Object[]) key)[1];
      NamedStatement namedStatement
          = new NamedStatement(TxUnit.getConnection());
      // Touches the note only when it is not suspended; no row updated means it cannot be abolished
      namedStatement.prepare("UPDATE MAV "
                             + "SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM "
                             + "AND SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MAV_NUM", mavNum);
      namedStatement.setString("SUSPENDED", "F");
      if (namedStatement.executeUpdate() == 0) {
		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                				  DataModel.getDefault().getCaption("MAV"),
                				  mavNum));
	  }
      namedStatement.prepare("SELECT B.RCV_WAREH_ID FROM (MAV A"
                             + "  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
                             + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MAV_NUM", mavNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      BigDecimal warehID = rs.getBigDecimal("RCV_WAREH_ID");
      if (warehID == null) {
        warehID = unitID;
      }
      rs.close();
      StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
      if (!stockHome.deregisterPending(warehID, "EP", "MAV", unitID, mavNum, errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      SupplyHome supplyHome = WaiterFactory.getWaiter(
          SupplyHome.class);
      if (!supplyHome.deregister(unitID, "MAV", mavNum,
                                 errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      deregisterTask(key);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHelper);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Registers a goods receiving task with the quantity still to receive: TTL_DELIV_QTY and
   * TTL_DELIV_VAL for a DELIV_UNIT_INVD note, TTL_QTY and TTL_VAL otherwise, minus the received
   * totals with nulls as zero; e.g. TTL_QTY 100 and TTL_RCV_QTY 30 give 70. When no row matches
   * nothing is registered.
   */
  private void registerTask(Object key, Boolean autoExecute) throws Exception {
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    namedStatement.prepare("SELECT B.DOC_DATE, B.DELIV_UNIT_INVD, B.RCV_WAREH_ID, "
                           + "C.OWNER_ID AS RCV_UNIT_ID, "
                           + "B.DELIV_UNIT_ID, "
                           + "B.DELIV_WAREH_ID, "
                           + "B.TTL_QTY, "
                           + "B.TTL_VAL, "
                           + "$IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_DELIV_QTY, "
                           + "$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, "
                           + "$IIF$(B.TTL_RCV_QTY IS NULL, 0, B.TTL_RCV_QTY) AS TTL_RCV_QTY, "
                           + "$IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS TTL_RCV_VAL, "
                           + "B.REMARKS "
                           + "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");

    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MAV_NUM", mavNum);

    ResultSet resultSet = namedStatement.executeQuery();
    if (resultSet.next()) {
      HashMap<String, Object> taskData = new HashMap<String, Object> ();
      taskData.put("WAREH_ID", resultSet.getBigDecimal("RCV_WAREH_ID"));
      taskData.put("TASK_DOC_DATE", resultSet.getDate("DOC_DATE"));
      taskData.put("RCV_MODE", "MTAV");
      taskData.put("DELIV_UNIT_ID", resultSet.getBigDecimal("DELIV_UNIT_ID"));
      taskData.put("DELIV_WAREH_ID", resultSet.getBigDecimal("DELIV_WAREH_ID"));
      taskData.put("MULTI_IMPL", "F");

      BigDecimal qty;
      BigDecimal val;

      if (BoolStr.getBoolean(resultSet.getString("DELIV_UNIT_INVD"))) {
        qty = resultSet.getBigDecimal("TTL_DELIV_QTY");
        val = resultSet.getBigDecimal("TTL_DELIV_VAL");
      }
      else {
        qty = resultSet.getBigDecimal("TTL_QTY");
        val = resultSet.getBigDecimal("TTL_VAL");
      }

      BigDecimal rcvQty = resultSet.getBigDecimal("TTL_RCV_QTY");
      BigDecimal rcvVal = resultSet.getBigDecimal("TTL_RCV_VAL");

      taskData.put("TTL_QTY", qty.subtract(rcvQty));
      taskData.put("TTL_VAL", val.subtract(rcvVal));

      // A null autoExecute omits AUTO_EXEC; TRUE or FALSE is stored through BoolStr.getString.
      if (autoExecute != null) {
        taskData.put("AUTO_EXEC", BoolStr.getString(autoExecute));
      }

      taskData.put("REMARKS", resultSet.getString("REMARKS"));

      // The task owner is the receiving warehouse's owner, or the note's unit when none is found,
      // the same rule deregisterTask uses to find the task again.
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);
      VariantHolder result = new VariantHolder();
      if (!goodsReceivingTaskHome.register(
          ownerID, "MAV", unitID,
          mavNum, taskData, result)) {
        throw new Exception( (String) result.value);
      }
    }

    namedStatement.close();
  }

  /**
   * Removes the task registerTask created, locating its owner by the same warehouse rule; when no
   * row matches nothing is deregistered.
   */
  private void deregisterTask(Object key) throws Exception{
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    namedStatement.prepare("SELECT C.OWNER_ID AS RCV_UNIT_ID "
                           + "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MAV_NUM", mavNum);
    ResultSet resultSet = namedStatement.executeQuery();
    if (resultSet.next()) {
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);

      VariantHolder result = new VariantHolder();
      if (!goodsReceivingTaskHome.deregister(ownerID, "MAV",
                                             unitID, mavNum, result)) {
        throw new Exception( (String) result.value);
      }
    }
    namedStatement.close();
  }

  /**
   * Fills header and detail record sets with column structure only. A null holder value gets two
   * new TransientRecordSets; a null element skips that part.
   */
  public boolean getStructure(VariantHolder<Object> structureHelper,
                              VariantHolder<String> errorHelper) throws RemoteException {
    try {
      if (structureHelper.value == null) {
        RecordSet[] structureHelperx = {
            new TransientRecordSet(),
            new TransientRecordSet()};
        structureHelper.value=structureHelperx;
      }
      RecordSet header = ( (RecordSet[]) structureHelper.value)[0];
      RecordSet detail = ( (RecordSet[]) structureHelper.value)[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (header != null) {
        // WHERE 1 = 2 matches no row, so only the select's columns reach loadFromResultSet.
        namedStatement.prepare(headerQuery + " WHERE 1 = 2");
        ResultSet resultSet = namedStatement.executeQuery();
        RecordSetHelper.loadFromResultSet(resultSet, header);
      }

      if (detail != null) {
        namedStatement.prepare(detailQuery + " WHERE 1 = 2");
        ResultSet resultSet = namedStatement.executeQuery();
        RecordSetHelper.loadFromResultSet(resultSet, detail);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHelper);
    }
    return false;
  }

  /**
   * @param criteria Object[] {UnitId, String MAVNum}
   * @param recordSets RecordSet[0]: Resulting MAVHdr record, RecordSet[1]:
   *        Resulting MAVDtl records
   * @param message message
   * @return boolean
   * @exception RemoteException
   */
  @Override
  public boolean get(Object criteria, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    // Loads the header and detail of one note. With recordSets null only existence is probed; with
    // a null value two TransientRecordSets are created. A missing note sets the not-found message
    // and returns false, while an exception is rethrown as RemoteException instead of being
    // written to message.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
      String mavNum = (String) ((Object[]) criteria)[1];

      if ((recordSets != null) && (recordSets.value == null)) {
        recordSets.value = new RecordSet[2];
        ((RecordSet[]) recordSets.value)[0] = new TransientRecordSet();
        ((RecordSet[]) recordSets.value)[1] = new TransientRecordSet();
      }

      RecordSet mavHdr = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[0];
      RecordSet mavDtl = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(
          "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MAV_NUM, A.MTU_NUM, B.DOC_DATE, " +
          "A.MAV_TYPE, B.MTU_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, " +
          "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, " +
          "B.MAV_AUTO_GEN, B.MAV_AUTO_CHK, B.EP_CLS_ID," +
          "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, " +
          "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, " +
          "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, " +
          "B.DELIV_UNIT_INVD, B.MRQ_AUTO_GEN, B.MRQ_GEN, B.MRQ_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, " +
          "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, " +
          "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, " +
          "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
          "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM " +
          "((((((((((((((" +
          "MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
          "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_UNIT_ID = H.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH J1 ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT J ON (B.DELIV_WAREH_ID = J.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MAV_NUM", mavNum);

      boolean succeeded;
      ResultSet rs = stmt.executeQuery();

      // Success means at least one header row was loaded, or, without a header set, that the
      // cursor had a row.
      if (mavHdr != null) {
        RecordSetHelper.loadFromResultSet(rs, mavHdr);
        succeeded = (mavHdr.recordCount() > 0);
      } else {
        succeeded = rs.next();
      }


      if (mavDtl != null) {
        // The detail select is passed through DocProductClassSQLExtender with the MAV formula and
        // the aliases D;C before the key filter is appended.
        stmt.prepare(
            DocProductClassSQLExtender.extend(
                DocProductClassSQLExtender.getFormula("MAV"),
                "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
                "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, " +
                "C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, " +
                "B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.QTY, B.VAL, B.DELIV_QTY, B.DELIV_VAL, " +
                "B.RCV_QTY, B.RCV_VAL, B.REMARKS " +
                "FROM (((" +
                "MAV A INNER JOIN MTU_DTL B ON (A.MTU_NUM = B.MTU_NUM)) " +
                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
                "D;C") +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("MAV_NUM", mavNum);

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), mavDtl);
      }

      // Details are still loaded when the header is missing; only the return value and message
      // report the absence.
      if (!succeeded) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("MAV"), mavNum);
      }

      return succeeded;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * @param criteria query criteria
   * @param output RecordSet
   * @param message message
   * @return boolean
   */
  @Override
  public boolean list(Object criteria, VariantHolder<Object> output, VariantHolder<String> message) throws RemoteException {
    // Lists notes for the session OWNER_ID, narrowed further by the view privilege and the user's
    // starting date, with criteria applied through fieldMap. output.value must already hold the
    // RecordSet to fill.
    try {
      // The MATERIAL attribute is checked before any query; a failure ends in the error path.
      AttributeJudger.checkEnabled("MATERIAL");
      RecordSet records = (RecordSet) output.value;
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("MAV_NUM", "A.MAV_NUM");
      fieldMap.put("MTU_NUM", "A.MTU_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("MAV_TYPE", "A.MAV_TYPE");
      fieldMap.put("MTU_TYPE", "B.MTU_TYPE");
      fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("MAV_AUTO_GEN", "B.MAV_AUTO_GEN");
      fieldMap.put("MAV_AUTO_CHK", "B.MAV_AUTO_CHK");
      fieldMap.put("EP_CLS_ID", "B.EP_CLS_ID");
      fieldMap.put("EP_CLS_CODE", "F.PROD_CLS_CODE");
      fieldMap.put("EP_NAME", "F.PROD_NAME");
      fieldMap.put("DELIV_UNIT_ID", "B.DELIV_UNIT_ID");
      fieldMap.put("DELIV_UNIT_NUM", "G.UNIT_NUM");
      fieldMap.put("DELIV_UNIT_NAME", "H.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "I.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "J.UNIT_NAME");
      fieldMap.put("DELIV_UNIT_INVD", "B.DELIV_UNIT_INVD");
      fieldMap.put("MRQ_AUTO_GEN", "B.MRQ_AUTO_GEN");
      fieldMap.put("MRQ_GEN", "B.MRQ_GEN");
      fieldMap.put("MRQ_AUTO_CHK", "B.MRQ_AUTO_CHK");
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

      //add privilege
    StringBuffer ownerCondition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
    VariantHolder privEnabled = new VariantHolder();
    VariantHolder privObjectIds = new VariantHolder();
    SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
      SysUserPaHome.class);
    // When examine reports the view privilege not enabled, the allowed unit ids are appended
    // inline; e.g. ids 3 and 7 give A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN (3,7)).
    if (!sysUserPaHome.examine(null, "MATERIAL_ARRIVAL_NOTE_VIEW", privEnabled,
                   privObjectIds, message
                   )) {
      throw new Exception(
        message.value);
    }
    if (!(Boolean) privEnabled.value) {
      BigDecimal[] objIds = (BigDecimal[]) privObjectIds.value;
      if (ownerCondition.length() > 0) {
      ownerCondition.append(" AND ");
      }
      ownerCondition.append("(A.UNIT_ID IN (");
      for (int i = 0; i < objIds.length; i++) {
      if (i > 0) {
        ownerCondition.append(",");
      }
      ownerCondition.append(objIds[i]);
      }
      ownerCondition.append("))");
    }
    //填制日期
    VariantHolder startingdateValue = new VariantHolder();
    if (!sysUserPaHome.
      getStartingDate(null, startingdateValue, message)) {
      throw new Exception(
        message.value);
    }
    // A starting date adds a DOC_DATE lower bound, written as an eight-digit yyyyMMdd literal
    // inside $STRTODATE$.
    if (startingdateValue.value != null) {
      if (ownerCondition.length() > 0) {
        ownerCondition.append(" AND ");
        }
            
      java.util.Date docDate = (Date) startingdateValue.value;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      ownerCondition.append("(B.DOC_DATE >= $STRTODATE$('" +
        sdf.format(docDate) + "'))");
    }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(
          stmt,
          "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MAV_NUM, A.MTU_NUM, B.DOC_DATE, "
              + "A.MAV_TYPE, B.MTU_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, "
              + "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
              + "B.MAV_AUTO_GEN, B.MAV_AUTO_CHK, B.EP_CLS_ID,"
              + "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, "
              + "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, "
              + "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, "
              + "B.DELIV_UNIT_INVD, B.MRQ_AUTO_GEN, B.MRQ_GEN, B.MRQ_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, "
              + "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, "
              + "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, "
              + "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
              + "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM "
              + "((((((((((((((" +
            "MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) " +
            "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) " +
              "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_UNIT_ID = H.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH J1 ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) " +
              "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT J ON (B.DELIV_WAREH_ID = J.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) ",
              ownerCondition.toString(), "", "", "MAV_NUM", criteria,
              fieldMap);

      // The UNIT_ID placeholder in ownerCondition is bound after composeSql has built the
      // statement.
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID"));

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * Deletes an unconfirmed note: the MAV must be unsuspended, its MTU uncancelled at PG or CN, and
   * the delete privilege granted. The MAV row is removed, and the MTU with its lines too unless a
   * requisition generated by other than auto-generation still exists.
   */
  public boolean remove(Object key, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mavNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be removed while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE MAV SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      ns.prepare("SELECT MTU_NUM FROM MAV " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");

      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      ns.setString("MTU_NUM", mtuNum);
      ResultSet rs2 = ns.executeQuery();
      rs2.next();
      BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
      rs2.close();

      // Resetting MAV_GEN to 'F' under the PG or CN guard releases the MTU; exactly one row must
      // match.
      ns.prepare("UPDATE MTU SET MAV_GEN = :NEW_MAV_GEN " +
          "WHERE MTU_NUM = :MTU_NUM AND " +
          "PROGRESS IN (:PROG_1, :PROG_2) AND " +
          "CANCELLED = :CANCELLED");
      ns.setString("NEW_MAV_GEN", "F");
      ns.setString("MTU_NUM", mtuNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      // data privilege check by warehouse and/or vendee
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome paramHome =
          WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = paramHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     receiveWarehId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDEE")) {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     receiveWarehId, message) ||
          !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      } else {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     receiveWarehId, message) &&
          !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "MAV";
      // removeByKey deletes the MAV row by the given key before the requisition is examined.
      rh.removeByKey(key);

      ns.prepare("SELECT A.MRQ_AUTO_GEN, A.MRQ_GEN, A.DELIV_UNIT_ID, B.MRQ_NUM " +
             "FROM MTU A LEFT OUTER JOIN MRQ B ON (A.MTU_NUM = B.MTU_NUM) " +
             "WHERE A.MTU_NUM = :MTU_NUM");
      ns.setString("MTU_NUM", mtuNum);
      ResultSet rs3 = ns.executeQuery();
      rs3.next();
      boolean mrqAutoGen = BoolStr.getBoolean(rs3.getString("MRQ_AUTO_GEN"));
      boolean mrqGen = BoolStr.getBoolean(rs3.getString("MRQ_GEN"));
      delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
      String mrqNum = rs3.getString("MRQ_NUM");
      rs3.close();

      if (mrqAutoGen && mrqGen) {
        MaterialRequisitionHome mrqHome = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
        if (!mrqHome.remove(new Object[] {delivUnitId, mrqNum}, message))
          throw new Exception(message.value);
        mrqGen = false;
      }

      if (!mrqGen) {
        ns.prepare("DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
        ns.setString("MTU_NUM", mtuNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM MTU WHERE MTU_NUM = :MTU_NUM");
        ns.setString("MTU_NUM", mtuNum);
        ns.executeUpdate();
      }

      Object[] argument = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        mavNum
      };
      SysAuditHome sysAuditHome =
          WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(unitId, "MATERIAL_ARRIVAL_NOTE_DELETE", argument);
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Confirms a note at PG, moving it to CN after the lock, privilege, global edition and detail
   * checks; when configured it then asks MaterialRequisitionHome to generate a requisition, and it
   * broadcasts the confirmation.
   */
  public boolean confirm(Object key, VariantHolder<Object> info, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mavNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be confirmed while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE MAV SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      ns.prepare("SELECT MTU_NUM FROM MAV " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");

      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      ns.setString("MTU_NUM", mtuNum);
      ResultSet rs2 = ns.executeQuery();
      rs2.next();
      BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
      rs2.close();

      // data privilege check by warehouse and/or vendee
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome paramHome =
           WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = paramHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                     receiveWarehId, message))
           throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDEE")) {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                    receiveWarehId, message) ||
           !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                    receiveWarehId, message) &&
           !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      }

      // global edition
      String productGlobalEdition =
          paramHome.getValue("PRODUCT_GLOBAL_EDITION");
      PatternedCodeTable pct = new PatternedCodeTable(
          paramHome.getValue("DOC_GLOBAL_EDITION_ENABLED"));
      boolean docGlobalEditionEnabled = BoolStr.getBoolean(
          pct.get(new String[] {"MAV"}, null));
      // When a product global edition exists but MAV is not enabled for it, any line whose product
      // carries that edition blocks confirming.
      if (productGlobalEdition.length() > 0 && !docGlobalEditionEnabled) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL A INNER JOIN " +
               "PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
               "WHERE MTU_NUM = :MTU_NUM AND " +
               "B.EDITION = :EDITION");
        ns.setString("MTU_NUM", mtuNum);
        ns.setString("EDITION", productGlobalEdition);
        ResultSet rs3 = ns.executeQuery();
        if (rs3.next() && (rs3.getInt("CNT") > 0))
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("MAV"), mavNum));
      }

      boolean clear = BoolStr.getBoolean(new PatternedCodeTable(
          paramHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(
          new String[] {"MAV"}, null));
      boolean check = BoolStr.getBoolean(new PatternedCodeTable(
          paramHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(
          new String[] {"MAV"}, null));

      // Zero-quantity lines are deleted before the empty check, so with both switches on a note
      // whose lines all have QTY 0 is refused as empty.
      if (clear) { //clear zero qty detail
        ns.prepare("DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND QTY = 0");
        ns.setString("MTU_NUM", mtuNum);
        ns.executeUpdate();
      }

      if (check) { //check empty
        ns.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
        ns.setString("MTU_NUM", mtuNum);
        ResultSet countRs = ns.executeQuery();
        // message is set before throwing; the error path then formats the exception into message
        // again.
        if (!countRs.next() || (countRs.getInt("CNT") == 0)) {
          message.value = MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("MAV"), mavNum);
          throw new Exception(message.value);
        }
        countRs.close();
      }

      // progress
      ns.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS " +
          "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ns.setString("MTU_NUM", mtuNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      // The PG to CN transition comes after the checks, and zero rows mean the MTU was not at PG
      // or is cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      ns.prepare(
          "SELECT DELIV_UNIT_ID, DELIV_UNIT_INVD, MRQ_AUTO_GEN, MRQ_GEN FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      ns.setString("MTU_NUM", mtuNum);
      ResultSet rs3 = ns.executeQuery();

      rs3.next();
      delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd =
          BoolStr.getBoolean(rs3.getString("DELIV_UNIT_INVD"));
      boolean mrqAutoGen =
          BoolStr.getBoolean(rs3.getString("MRQ_AUTO_GEN"));
      boolean mrqGen =
          BoolStr.getBoolean(rs3.getString("MRQ_GEN"));
      rs3.close();
      // A requisition is generated only when a delivery unit is set, DELIV_UNIT_INVD is true,
      // MRQ_AUTO_GEN is on and none exists yet; these flags are read after the progress update.
      if ((delivUnitId != null) && delivUnitInvd &&
        !mrqGen && mrqAutoGen) {
        MaterialRequisitionHome materialRequisitionHome =
            WaiterFactory.getWaiter(MaterialRequisitionHome.class);
        if (!materialRequisitionHome.confirmCandidate(mtuNum, new VariantHolder(), message))
          throw new Exception(message.value);
      }

      SysMessageHome sysMessageHome =
          WaiterFactory.getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("MATERIAL_ARRIVAL_NOTE_CONFIRMED",
                   unitId,
                   Global.UNKNOWN_ID,
                   new Object[] {mavNum},
                   "UNIT_ID=" + unitId + ";" +
                   "MAV_NUM=" + mavNum);

      return (info == null) ? true :
          WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).
          get(key, info, message);
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns a confirmed note to editing: after the lock and the redo privilege check, an
   * uncancelled MTU at CN moves back to PG, and info receives the refreshed document when given.
   */
  public boolean redo(Object key, VariantHolder<Object> info, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mavNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be redone while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE MAV SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      ns.prepare("SELECT MTU_NUM FROM MAV " +
          "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MAV_NUM", mavNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String mtuNum = rs.getString("MTU_NUM");

      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
          "WHERE MTU_NUM = :MTU_NUM");
      ns.setString("MTU_NUM", mtuNum);
      ResultSet rs2 = ns.executeQuery();
      rs2.next();
      BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
      rs2.close();

      // data privilege check by warehouse and/or vendee
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      String dataPrivilege = WaiterFactory.getWaiter(SysParameterHome.class).
                   getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                     receiveWarehId, message))
           throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDEE")) {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                    receiveWarehId, message) ||
           !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else {
         if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                    receiveWarehId, message) &&
           !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      }

      // progress
      ns.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS " +
          "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ns.setString("MTU_NUM", mtuNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MAV"), mavNum));

      return (info == null) ? true :
          WaiterFactory.getWaiter(MaterialArrivalNoteHome.class).
          get(key, info, message);
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }
}
