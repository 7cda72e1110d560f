/*
 * Implements MaterialReturnNoteHome over three tables: an MRN row per note, the MRM header it
 * points to, and the MRM_DTL lines of that header, all through the current TxUnit connection. Most
 * state changes follow one pattern: a no-op UPDATE on MRN that matches only an unsuspended note,
 * then a guarded UPDATE of MRM.PROGRESS that aborts on zero rows, then calls to other waiters.
 * Those waiters are StockHome, SupplyHome, the goods-receiving task service (through the private
 * registerTask and deregisterTask), the give-back note service, TdfEventHome, messages and audits.
 * The progress codes link the methods: confirm and redo switch PG and CN, check and uncheck leave
 * CN or DK, startReceive and stopReceive switch DD or CK with RG, and receive, completeReceive,
 * restartReceive and reverseReceive move between RG, RD, DD and CK.
 */
package com.jalratro.crosslink.material.selfsupply.waiter;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialReturnNoteHome;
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
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialGiveBackNoteHome;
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
 * Service for material return notes (MRN). A note points to an MRM row by MRM_NUM; remove,
 * confirm and redo work on that MRM row and its MRM_DTL lines. Each method reports failure by
 * returning false with message filled in, and marks the transaction for rollback.
 */
public class MaterialReturnNoteWaiter implements MaterialReturnNoteHome {
  /**
   * Messages come from this package's bundle.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MaterialReturnNoteWaiter.class.getPackage().getName() + ".Res");

  public boolean enquireTodo(Object param, String todoType,
      BigDecimal[] ids, VariantHolder<Integer> count, VariantHolder<String> filterTree,
      VariantHolder<String> message) {
    try {
      // param must be an Object[] whose element at index 1 is the current unit id as a
      // BigDecimal.
      BigDecimal curUnitId = (BigDecimal) ((Object[]) param)[1];
      // The statement uses the transaction connection, so the count also sees rows written earlier
      // in the same transaction.
      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      // The tree has a root AND node. Each filter becomes a child of it, and the TO_CHECK case
      // nests an OR node holding two leaves, so that branch reads as PROGRESS = CN OR PROGRESS =
      // DK inside the AND.
      ConditionTree tree = new ConditionTree();
      ConditionJointNode rootNode, tmpNode;
      ConditionLeafNode leafNode;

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

      // The tree reaches composeSql through this map under the key filter, together with the fixed
      // condition on A.UNIT_ID. The field map argument is null, so leaf column names are used as
      // written.
      Map params = new HashMap();
      params.put("filter", tree);
      ProvideHelper
          .composeSql(
              ntmt,
              "SELECT COUNT(*) AS CNT FROM MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)",
              "A.UNIT_ID = :UNIT_ID", "", "", "", params, null);

      // UNIT_ID is bound only after composeSql has built the statement text that contains the
      // :UNIT_ID placeholder.
      ntmt.setBigDecimal("UNIT_ID", curUnitId);
      ResultSet rs = ntmt.executeQuery();

      // A COUNT query always returns one row; the else branch is only a fallback.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }
      // The statement is closed before the tree is marshalled; the tree is a separate object and
      // stays usable after the close.
      ntmt.close();

      // The marshalled tree is returned so the caller can reuse the same filter when listing
      // the counted rows.
      filterTree.value = new String(tree.marshal());
      return true;
    } catch (Exception ee) {
      return false;
    }
  }

  /**
   * Ends a receipt. It locks the unsuspended note, moves its MRM from DD or CK to RD, removes the
   * receiving task and the pending stock entry, and registers the negated line quantities with
   * SupplyHome. restartReceive performs the same steps in reverse, with the same warehouse,
   * pending type and document keys.
   */
  public boolean completeReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try {
      // taskKey must be an Object[] with the unit id at index 0 and the MRN number at index
      // 1; any other shape throws, and the catch turns that into false with a rollback.
      BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
      String mrnNum = (String) ((Object[]) taskKey)[1];
      String mrmNum;
      boolean delivUnitInvd;
      BigDecimal rcvWarehId;
      String pendingType;

      // One NamedStatement is prepared again for each step. Every step runs on the transaction
      // connection, so they all commit or roll back together.
      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      // This no-op update exists to lock the MRN row and to confirm it is not suspended;
      // zero rows means the note is missing or suspended, and receiving is refused.
      ntmt.prepare("UPDATE MRN SET " +
          "SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID " +
          "AND MRN_NUM = :MRN_NUM " +
          "AND SUSPENDED = :SUSPENDED");

      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MRN_NUM", mrnNum);
      ntmt.setString("SUSPENDED", "F");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
                DataModel.getDefault().getCaption("MRN"),
                mrnNum));
      }

      // The inner join on MRM_NUM ties the note to its transfer. Of the columns read,
      // DELIV_UNIT_INVD picks both the expected progress and the pending type, and RCV_WAREH_ID
      // picks the stock location.
      ntmt.prepare("SELECT A.MRM_NUM, " +
          "B.DELIV_UNIT_INVD, " +
          "B.DELIV_UNIT_ID, " +
          "B.RCV_WAREH_ID, " +
          "B.MGB_GEN " +
          "FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID " +
          "AND A.MRN_NUM = :MRN_NUM");
      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MRN_NUM", mrnNum);

      ResultSet rs = ntmt.executeQuery();
      // The result of next() is ignored, so a note with no matching MRM row fails on the
      // first getString and ends in the rollback path.
      rs.next();

      mrmNum = rs.getString("MRM_NUM");
      // BoolStr.getBoolean turns the stored flag text into a boolean. The same value decides the
      // expected current progress below and the pending type further down, so the two stay
      // consistent.
      delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // With no receiving warehouse recorded, the pending stock is booked against the note's
      // own unit.
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      rs.close();

      // This is a guarded state change: it moves MRM to RD only from DD (when
      // DELIV_UNIT_INVD is true) or CK (otherwise), and only if the MRM is uncancelled and
      // effective. Zero rows means another caller already changed it, so the receive aborts.
      ntmt.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS "
          + "WHERE MRM_NUM = :MRM_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND CANCELLED = :CANCELLED "
          + "AND EFFECTIVE = :EFFECTIVE");

      // NEW_PROGRESS is RD in both branches; only the expected current progress differs. For
      // example, with DELIV_UNIT_INVD true the row must be at DD.
      ntmt.setString("MRM_NUM", mrmNum);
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
                DataModel.getDefault().getCaption("MRN"),
                mrnNum));
      }

      // The task is removed right after the progress change and before stock and supply are
      // touched. A failure in either of those still undoes the progress change through the
      // rollback in the catch.
      deregisterTask(taskKey);

      // The pending type must match the one used in restartReceive, IT for DELIV_UNIT_INVD
      // and EP otherwise, or the deregistration will not find the entry that was registered.
      if (delivUnitInvd) {
        pendingType = "IT";
      } else {
        pendingType = "EP";
      }
      // The deregistration key is warehouse, pending type, document type MRN, unit id and note
      // number. restartReceive registers with exactly these five values, so the two calls address
      // the same entry.
      if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(
          rcvWarehId,
          pendingType,
          "MRN",
          unitId,
          mrnNum,
          message)) {
        // A false result becomes an exception that carries the waiter's message text, so the
        // single catch formats it and rolls back.
        throw new Exception(message.value);
      }

      RecordSet rdl = new RecordSet();

      // Quantities are negated so that registering them with SupplyHome offsets the supply
      // recorded for the note. Zero-quantity lines are left out.
      ntmt.prepare("SELECT A.PROD_ID, "
          + "- A.QTY AS QTY "
      + "FROM MRM_DTL A "
      + "WHERE A.MRM_NUM = :MRM_NUM "
      + "AND A.QTY <> 0");

      ntmt.setString("MRM_NUM", mrmNum);
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

      // The set goes to SupplyHome even when it is empty, which happens when every line has QTY 0.
      // For example, lines with QTY 4 and 0 send one row with -4.
      if (!WaiterFactory.getWaiter(
          SupplyHome.class).register(
          unitId,
          "MRN",
          mrnNum,
          rdl,
          message)) {
        throw new Exception(message.value);
      }

      // With a null result holder the caller only wants success. Otherwise the refreshed
      // note is read back through the waiter, and its return value becomes this call's
      // result.
      return (result == null ? true
          : WaiterFactory.getWaiter(
              MaterialReturnNoteHome.class).get(
                  taskKey, result, message));
    } catch (Exception e) {
      // Every failure, including false from a called waiter, is reported through message and
      // marks the whole transaction for rollback, so none of the earlier updates persist.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This is the reverse of completeReceive. MRM goes back from RD to DD or CK, pending stock is
   * registered again, the remaining supply is registered, and the task is registered again.
   */
  public boolean restartReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    // taskKey has the same shape as in completeReceive: unit id at index 0 and note number at
    // index 1. A wrong shape throws, and the catch turns it into false with a rollback.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
      String mrnNum = (String) ((Object[]) taskKey)[1];
      String mrmNum;
      boolean delivUnitInvd;
      BigDecimal rcvWarehId;
      String pendingType;

      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      // Same lock and suspension guard as completeReceive, but a refusal here uses the restart
      // message text.
      ntmt.prepare("UPDATE MRN SET " +
          "SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID " +
          "AND MRN_NUM = :MRN_NUM " +
          "AND SUSPENDED = :SUSPENDED");

      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MRN_NUM", mrnNum);
      ntmt.setString("SUSPENDED", "F");

      if (ntmt.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
                DataModel.getDefault().getCaption("MRN"),
                mrnNum));
      }

      // Reads the same transfer fields as completeReceive, so the restored progress, pending type
      // and warehouse match the values that method used.
      ntmt.prepare("SELECT A.MRM_NUM, " +
          "B.DELIV_UNIT_INVD, " +
          "B.DELIV_UNIT_ID, " +
          "B.RCV_WAREH_ID, " +
          "B.MGB_GEN " +
          "FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID " +
          "AND A.MRN_NUM = :MRN_NUM");
      ntmt.setBigDecimal("UNIT_ID", unitId);
      ntmt.setString("MRN_NUM", mrnNum);

      ResultSet rs = ntmt.executeQuery();
      // next() is not checked. A note with no matching MRM row makes the getters below throw, and
      // the catch rolls back.
      rs.next();

      mrmNum = rs.getString("MRM_NUM");
      delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // The fallback matches completeReceive's, so the pending entry registered here sits under
      // the same warehouse key that completeReceive later deregisters.
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }

      rs.close();

      // Here the guard is reversed: the update applies only when PROGRESS is RD, and the new
      // state is chosen by DELIV_UNIT_INVD.
      ntmt.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS "
          + "WHERE MRM_NUM = :MRM_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND CANCELLED = :CANCELLED "
          + "AND EFFECTIVE = :EFFECTIVE");

      ntmt.setString("MRM_NUM", mrmNum);

      // The restored state comes from DELIV_UNIT_INVD. For example, a transfer with
      // DELIV_UNIT_INVD T returns from RD to DD, and one with F returns to CK.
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
                DataModel.getDefault().getCaption("MRN"),
                mrnNum));
      }

      StockHome storeWaiter = WaiterFactory.getWaiter(StockHome.class);
      RecordSet rdl = new RecordSet();
      String costPrioAdPol = "";
      // Same IT or EP rule as completeReceive, so the entry registered here is the one
      // completeReceive removes.
      if (delivUnitInvd) {
        pendingType = "IT";
      } else {
        pendingType = "EP";
      }
      // The pending quantity per product is the delivered quantity minus the received
      // quantity, with nulls counted as 0; for example DELIV_QTY 10 and RCV_QTY null gives
      // 10.
      ntmt.prepare("SELECT A.PROD_ID, " +
          "C.STK_ADOPTED, " +
          "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
            + "-$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
          + "FROM ((MRM_DTL A "
          + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.MRM_NUM = :MRM_NUM");
      // The pending rows carry PROD_ID, the product class's STK_ADOPTED flag and the computed QTY
      // for every line. Unlike the supply query below, no filter drops lines whose result is zero.
      ntmt.setString("MRM_NUM", mrmNum);
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);
      // The seventh argument is false here, as in check and reverseReceive; receive passes true in
      // that position when it registers received lines.
      if (!storeWaiter.registerPending(
          rcvWarehId,
          pendingType,
          "MRN",
          unitId,
          mrnNum,
          rdl,
          false,
          message)) {
        throw new Exception(message.value);
      }

      // The quantity still to be supplied is QTY minus RCV_QTY, with null as 0; for example
      // QTY 8 and RCV_QTY 3 gives 5. Lines that work out to zero are skipped.
      ntmt.prepare("SELECT A.PROD_ID, "
        + "A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
      + "FROM MRM_DTL A "
      + "WHERE A.MRM_NUM = :MRM_NUM "
      + "AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

      ntmt.setString("MRM_NUM", mrmNum);
      // This reuses rdl, which already holds the pending rows loaded above, so whether those
      // rows are kept or replaced depends on loadFromResultSet.
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

      // The supply rows come from the second query, the remaining QTY minus RCV_QTY per line. They
      // are registered under the same unit, document type MRN and note number that completeReceive
      // used for its negated quantities.
      if (!WaiterFactory.getWaiter(
          SupplyHome.class).register(
          unitId,
          "MRN",
          mrnNum,
          rdl,
          message)) {
        throw new Exception(message.value);
      }

      // Registering the task comes last, after stock and supply succeeded. The false flag is
      // written into the task data as AUTO_EXEC through BoolStr.getString.
      registerTask(taskKey, false);

      // Same result contract as completeReceive: true with no holder, otherwise the success of
      // reading the note back through the waiter.
      return (result == null ? true
          : WaiterFactory.getWaiter(
              MaterialReturnNoteHome.class).get(
                  taskKey, result, message));
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses a receipt. d is a RecordSet array whose element 0 holds the note's received lines.
   * Those lines are written back into MRM_DTL as RCV_QTY and RCV_VAL, then pending stock,
   * remaining supply, the give-back note, the event and the task are rebuilt or removed to match.
   * Unlike the other lifecycle methods it declares no RemoteException.
   */
  public boolean reverseReceive(Object key, Object d, VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mrn_num = (String) ((Object[]) key)[1];
      // Only element 0 is read here. The whole d array is passed on to the give-back note service
      // when MGB_GEN is set.
      final RecordSet mrn_dtl = ((RecordSet[]) d)[0];
      final NamedStatement s = new NamedStatement(TxUnit.getConnection());
      // The note lock and suspension guard used by the other state changes; a suspended note
      // cannot be reversed.
      s
          .prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MRN_NUM", mrn_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MRN"), mrn_num));
      // PROGRESS is selected here, unlike in completeReceive, because both the allowed starting
      // states and the supply and task branches below depend on it.
      s
          .prepare("SELECT A.MRM_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MGB_GEN, B.PROGRESS FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MRN_NUM", mrn_num);
      ResultSet r = s.executeQuery();
      // The result of next() is ignored; the INNER JOIN must yield a row, otherwise the
      // getString calls below throw and the catch rolls back.
      r.next();
      final String mrm_num = r.getString("MRM_NUM");
      // lot holds the DELIV_UNIT_INVD flag. It chooses between IT and EP for the pending entry and
      // between DELIV_QTY and QTY as the pending quantity.
      final boolean lot = BoolStr.getBoolean(r
          .getString("DELIV_UNIT_INVD"));
      final String progress = r.getString("PROGRESS");
      // mgb_gen chooses between telling the give-back note service and copying received figures
      // over delivered ones, and it also decides whether an event is deregistered.
      final boolean mgb_gen = BoolStr.getBoolean(r.getString("MGB_GEN"));
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      // A transfer without a receiving warehouse keeps its stock in the unit's own
      // warehouse, so the unit id doubles as the warehouse id.
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      // A no-op update on MRM that locks the transfer and requires it to be uncancelled and
      // effective. Progress is judged separately below, from the value already read.
      s
          .prepare("UPDATE MRM SET CANCELLED = CANCELLED WHERE MRM_NUM = :MRM_NUM AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
      s.setString("MRM_NUM", mrm_num);
      s.setString("CANCELLED", "F");
      s.setString("EFFECTIVE", "T");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MRN"), mrn_num));
      SysParameterHome sp = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // m is the MATERIAL_RETURN_NOTE_SDMR_ENABLED flag. It widens the set of progress values from
      // which a receipt may be reversed.
      boolean m = BoolStr.getBoolean(sp
          .getValue("MATERIAL_RETURN_NOTE_SDMR_ENABLED"));
      // Reversal is allowed from RD always; from DD, or from CK when the delivering unit is
      // not lot-tracked, only if MATERIAL_RETURN_NOTE_SDMR_ENABLED is on. Any other
      // progress aborts the whole transaction.
      if (!progress.equals("RD")
          && (!m || !(progress.equals("DD") || (progress.equals("CK") && !lot)))) {
        // Reached, for example, with progress CK and lot true, or with progress DD while m is
        // false. RD never reaches here.
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MRN"), mrn_num));
      }
      // The WHERE clause has no progress guard; the lock and the progress check above have already
      // fixed which states get here.
      s
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM ");
      s.setString("MRM_NUM", mrm_num);
      // Progress returns to RG before quantities and stock are rebuilt; any later failure
      // rolls this back through the shared transaction.
      s.setString("NEW_PROGRESS", "RG");
      s.executeUpdate();
      ResolveHelper rh = new ResolveHelper();
      HashMap<String, String> mapping = new HashMap<String, String>();
      rh.db = TxUnit.getConnection();
      rh.table = "MRM_DTL";
      HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
      foreignKeyValues.put("MRM_NUM", mrm_num);
      rh.foreignKeyValues = foreignKeyValues;
      // rh.map points to the same map object as mapping, so the puts before fillIn and the clear
      // after it change what the helper uses without reassigning the field.
      rh.map = mapping;
      // The note's QTY and VAL are written into MRM_DTL as RCV_QTY and RCV_VAL. The mapping
      // is cleared right after so the aggregate step sees no renames.
      mapping.put("RCV_QTY", "QTY");
      mapping.put("RCV_VAL", "VAL");
      // fillIn copies the QTY and VAL columns of mrn_dtl into the MRM_DTL rows of this transfer,
      // under the names given by mapping.
      rh.fillIn(mrn_dtl, new String[]{"QTY", "VAL",
      }, null);
      mapping.clear();
      // Re-totals the freshly filled detail lines onto MRM, e.g. lines with RCV_QTY 3 and 5
      // give TTL_RCV_QTY 8.
      ResolveHelper.Aggregate aggregate1 = new ResolveHelper.Aggregate(
          0, "RCV_QTY", "TTL_RCV_QTY");
      ResolveHelper.Aggregate aggregate2 = new ResolveHelper.Aggregate(
          0, "RCV_VAL", "TTL_RCV_VAL");
      rh.aggregate(new ResolveHelper.Aggregate[]{aggregate1, aggregate2,
          }, "MRM");
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      // One record set serves the pending load and, for RD, the later supply load.
      RecordSet mrm_dtl = new RecordSet();
      // Lot-tracked deliveries register the delivered quantity as pending in-transit (IT)
      // stock; otherwise the ordered QTY is registered as expected (EP) stock.
      if (lot) {
        s
            .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.DELIV_QTY AS QTY FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MRM_NUM = :MRM_NUM");
        s.setString("MRM_NUM", mrm_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mrm_dtl);
        // The pending quantity is the full DELIV_QTY per line, not DELIV_QTY minus RCV_QTY as in
        // restartReceive. For example, a line delivered at 10 with 4 received registers 10.
        if (!stk.registerPending(wareh_id, "IT", "MRN",
            unit_id, mrn_num, mrm_dtl, false, errMsg))
          throw new Exception(errMsg.value);
      } else {
        s
            .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MRM_NUM = :MRM_NUM");
        s.setString("MRM_NUM", mrm_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mrm_dtl);
        // Here the full ordered QTY is registered. For example, a line ordered at 12 registers 12
        // pending even after 5 were received.
        if (!stk.registerPending(wareh_id, "EP", "MRN",
            unit_id, mrn_num, mrm_dtl, false, errMsg))
          throw new Exception(errMsg.value);
      }
      // Only a fully received note (RD) re-registers supply, for each line's shortfall QTY
      // minus RCV_QTY, a null RCV_QTY counting as 0 and zero rows left out; e.g. QTY 10 with
      // RCV_QTY 7 gives 3. The same mrm_dtl record set is reused for this load.
      if (progress.equals("RD")) {
        s
            .prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM MRM_DTL A WHERE A.MRM_NUM = :MRM_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
        s.setString("MRM_NUM", mrm_num);
        RecordSetHelper.loadFromResultSet(s.executeQuery(), mrm_dtl);
        if (!WaiterFactory.getWaiter(SupplyHome.class)
            .register(unit_id, "MRN", mrn_num, mrm_dtl,
                errMsg))
          throw new Exception(errMsg.value);
      }
      // The give-back note service receives the same d that supplied the received lines, together
      // with the transfer number.
      if (mgb_gen) {
        if (!WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .receivingUnitReverseReceived(mrm_num, d, errMsg)) {
          throw new Exception(errMsg.value);
        }
      } else {
        // Without generated give-back notes the delivered figures are overwritten by the
        // received ones, lines first and then header totals, so both stay consistent.
        s
            .prepare("UPDATE MRM_DTL SET DELIV_QTY = RCV_QTY,DELIV_VAL = RCV_VAL WHERE MRM_NUM = :MRM_NUM");
        s.setString("MRM_NUM", mrm_num);
        s.executeUpdate();
        // TTL_RCV_QTY and TTL_RCV_VAL were recomputed by the aggregate step above, so the header
        // copy uses the refreshed totals rather than the ones from before the reversal.
        s
            .prepare("UPDATE MRM SET TTL_DELIV_QTY = TTL_RCV_QTY,TTL_DELIV_VAL = TTL_RCV_VAL WHERE MRM_NUM = :MRM_NUM");
        s.setString("MRM_NUM", mrm_num);
        s.executeUpdate();
      }
      if (mgb_gen) {
        TdfEventHome te = WaiterFactory
            .getWaiter(TdfEventHome.class);
        // The event key pairs the peer document, taken from the peer key, with this note,
        // and has to match the one registered when the give-back note was generated.
        BigDecimal suspen_doc_id = (BigDecimal) ((Object[]) getPeerKey(key))[0];
        String suspen_doc_type = getPeerType();
        String suspen_doc_num = (String) ((Object[]) getPeerKey(key))[1];
        // The six-part key is peer unit, peer type MGB, peer number, this unit, MRN and this note
        // number, the same layout receive builds for tdfEventHome.register. If getPeerKey returns
        // null, indexing it throws and the catch rolls back.
        if (!te
            .deregister(new Object[]{suspen_doc_id, suspen_doc_type,
                suspen_doc_num, unit_id, "MRN", mrn_num,
            }, errMsg)) {
          throw new Exception(errMsg.value);
        }
      }
      // A note in RD keeps its task; in every other allowed progress the task is removed.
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
   * Handles the delivering side having checked. After the note lock it reads MRN_AUTO_CHK and
   * PROGRESS from the transfer, and only at DK either runs check on this note or sends a
   * broadcast. key element 0 is used as the note's UNIT_ID.
   */
  public boolean deliveryUnitChecked(Object key, VariantHolder<String> errMsg) {
    try {
      final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mrn_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MRN_NUM", mrn_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
            .getDefault().getCaption("MRN"), mrn_num));
      // Both flags come from MRM through the inner join on MRM_NUM.
      s
          .prepare("SELECT B.MRN_AUTO_CHK,B.PROGRESS FROM (MRN A  INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MRN_NUM", mrn_num);
      ResultSet r = s.executeQuery();
      // next() is not checked; a missing transfer row makes the getters throw into the rollback
      // path.
      r.next();
      boolean mrn_auto_chk = BoolStr.getBoolean(r
          .getString("MRN_AUTO_CHK"));
      String progress = r.getString("PROGRESS");
      // Only progress DK reacts: auto-check notes are checked at once, the rest send a
      // broadcast message to the delivering unit, keyed by unit and note number, so it can
      // check them by hand.
      if (progress.equals("DK"))
        if (mrn_auto_chk) {
          // check is reached through WaiterFactory with a null result holder, so it only reports
          // success. A refusal inside check also marks the shared transaction for rollback before
          // this method rethrows.
          MaterialReturnNoteHome wf = WaiterFactory
              .getWaiter(MaterialReturnNoteHome.class);
          if (!wf.check(key, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        } else {
          SysMessageHome sysMessage = WaiterFactory
              .getWaiter(SysMessageHome.class);
          // The message carries the note number as its only argument. The final string has the
          // form UNIT_ID=<id>;MRN_NUM=<num>.
          sysMessage.broadcast(
              "MATERIAL_RETURN_NOTE_DELIVERER_CHECKED",
              deliv_unit_id, Global.UNKNOWN_ID, new Object[]{
                  mrn_num,
              }, "UNIT_ID=" + deliv_unit_id + ";MRN_NUM="
                  + mrn_num);
        }
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Counterpart of deliveryUnitChecked. After the same lock it calls uncheck only for an
   * auto-check transfer at RK; any other combination returns true with nothing changed.
   */
  public boolean deliveryUnitUnchecked(Object key, VariantHolder<String> errMsg) {
    try {
      final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mrn_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MRN_NUM", mrn_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MRN"), mrn_num));
      s
          .prepare("SELECT B.MRN_AUTO_CHK,B.PROGRESS FROM (MRN A  INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      s.setBigDecimal("UNIT_ID", deliv_unit_id);
      s.setString("MRN_NUM", mrn_num);
      ResultSet r = s.executeQuery();
      r.next();
      boolean mrn_auto_chk = BoolStr.getBoolean(r
          .getString("MRN_AUTO_CHK"));
      String progress = r.getString("PROGRESS");
      // Auto-check notes are unchecked only when progress is RK; other states are left
      // alone.
      if (mrn_auto_chk && progress.equals("RK")) {
        // uncheck is called on this instance directly rather than through WaiterFactory. It runs
        // its own lock, state, privilege and line-movement checks, and a refusal there is rethrown
        // here and rolled back.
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
   * Moves the note's pending stock from EP to IT using the delivered lines in d[0], then registers
   * a receiving task. There is no note lock or suspension guard here, and no progress change.
   */
  public boolean deliveryUnitDelivered(Object key, Object d, VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mrn_num = (String) ((Object[]) key)[1];
      RecordSet mrn_dtl = ((RecordSet[]) d)[0];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      // next() is not checked; a note without a transfer row fails at getBigDecimal and rolls
      // back.
      s
          .prepare("SELECT A.MRM_NUM, B.RCV_WAREH_ID FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MRN_NUM", mrn_num);
      ResultSet r = s.executeQuery();
      r.next();
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      // Delivery turns the expected (EP) pending stock into in-transit (IT) stock from the
      // delivered detail. Deregistering has to come first so the same note is never pending
      // under both types.
      if (!stk.deregisterPending(wareh_id, "EP", "MRN", unit_id, mrn_num,
          errMsg))
        throw new Exception(errMsg.value);
      // The delivered record set comes straight from the caller and is passed to registerPending
      // without being queried or reshaped.
      if (!stk.registerPending(wareh_id, "IT", "MRN", unit_id, mrn_num,
          mrn_dtl, false, errMsg))
        throw new Exception(errMsg.value);
      // A null flag is passed through unchanged to registerTask.
      registerTask(key, (Boolean) null);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Reverses deliveryUnitDelivered under the note lock: it removes the IT entry, rebuilds the EP
   * entry from the ordered quantities and removes the receiving task.
   */
  public boolean deliveryUnitReverseDelivered(Object key, Object d,
      VariantHolder<String> errMsg) {
    try {
      final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      final String mrn_num = (String) ((Object[]) key)[1];
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s
          .prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MRN_NUM", mrn_num);
      s.setString("SUSPENDED", "F");
      if (s.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
            DataModel.getDefault().getCaption("MRN"), mrn_num));
      // MRM_NUM is read from B here, which is the same value as A.MRM_NUM through the join
      // condition.
      s
          .prepare("SELECT B.MRM_NUM, B.RCV_WAREH_ID FROM (MRN A  INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      s.setBigDecimal("UNIT_ID", unit_id);
      s.setString("MRN_NUM", mrn_num);
      ResultSet r = s.executeQuery();
      r.next();
      String mrm_num = r.getString("MRM_NUM");
      BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
      if (wareh_id == null)
        wareh_id = unit_id;
      r.close();
      StockHome stk = WaiterFactory
          .getWaiter(StockHome.class);
      // Mirror of deliveryUnitDelivered: the IT entry is removed and EP is rebuilt from the
      // ordered MRM_DTL quantities, not from the delivered ones.
      if (!stk.deregisterPending(wareh_id, "IT", "MRN", unit_id, mrn_num,
          errMsg))
        throw new Exception(errMsg.value);
      // The service is fetched a second time; this call matches the first one.
      stk = WaiterFactory.getWaiter(StockHome.class);
      // Every line's full ordered QTY is registered, whatever was delivered. For example, a line
      // ordered at 10 and delivered at 8 registers 10 again as EP.
      RecordSet mrm_dtl = new RecordSet();
      s
          .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MRM_NUM = :MRM_NUM");
      s.setString("MRM_NUM", mrm_num);
      RecordSetHelper.loadFromResultSet(s.executeQuery(), mrm_dtl);
      if (!stk.registerPending(wareh_id, "EP", "MRN", unit_id, mrn_num,
          mrm_dtl, false, errMsg))
        throw new Exception(errMsg.value);
      // The task is removed last, after the pending entries have been swapped back.
      deregisterTask(key);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Used when the delivering side abolishes. Unlike abolish, this path does not cancel the MRM,
   * check privileges, count moved lines or write an audit; it only clears pending stock, supply
   * and the task.
   */
  public boolean deliveryUnitAbolished(Object key, VariantHolder<String> errMsg) {
    try {
      // All work is delegated to abolish2; a false result is rethrown so that rollback and
      // message formatting happen here.
      if (!abolish2(key, errMsg))
        throw new Exception(errMsg.value);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  public boolean receive(Object key, Object data,
                         VariantHolder<String> messageHolder) {
    boolean mgbGenerated; // Is there a material give-back note generated for this MRN ?
    boolean delivUnitInvoiced; // Is the delivery unit invoiced ?
    BigDecimal rcvWarehId; // Goods Receiving Warehouse ID in MRM

    // These casts run before the try block, so a key or data argument of the wrong shape throws to
    // the caller instead of returning false with a rollback.
    BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
    String mrnNum = (String) ( (Object[]) key)[1]; // MRN num
    RecordSet details = ( (RecordSet[]) data)[0]; // Data
    String sysMessageKey = "MATERIAL_RETURN_NOTE_RECEIVED";

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    ResultSet rs = null;

    try {
      // The no-op update only matches a note that exists and is not suspended, so a zero count
      // rejects the receipt before anything else changes; it also takes a row lock on the note for
      // the rest of the transaction.
      statement.prepare(
          "UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MRN_NUM", mrnNum);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                 DataModel.getDefault().
                                                 getCaption("MRN"), mrnNum));
      }

      // Query the transfer unit of this note
      statement.prepare(
          "SELECT A.MRM_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MGB_GEN FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MRN_NUM", mrnNum);
      rs = statement.executeQuery();
      // next() is not checked. The lock above only shows the MRN row exists, so a missing MRM row
      // fails at getString and rolls back.
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      delivUnitInvoiced = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      mgbGenerated = BoolStr.getBoolean(rs.getString("MGB_GEN"));
      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      if (rcvWarehId == null) {
        rcvWarehId = unitId; // default warehouse ID = unit ID
      }
      rs.close();

      // Update MRM's progress
      statement.prepare(
          "UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS" +
          " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      // A receipt requires RG, which startReceive sets. Calling receive on a transfer at DD or CK
      // matches no row and is refused.
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", "RG");
      statement.setString("NEW_PROGRESS", "RD");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.
            getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                                                        DataModel.getDefault().
                                                        getCaption("MRN"),
                                                        mrnNum));
      }

      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      // length() is called on the value directly, so a null parameter throws and rolls the receipt
      // back.
      String productGlobalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
      // Global edition handling applies only when a product global edition code is configured and
      // the per-document table enables it for "MRN"; an empty edition value always turns it off.
      boolean docGlobalEditionEnabled = productGlobalEdition.length() > 0
          ? BoolStr.getBoolean(new PatternedCodeTable(
              sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED")).
                               get(new String[] {
                                   "MRN"}, null))
          : false;

      // rsvHelper writes into the MRM_DTL rows of this transfer. The local adapter class below
      // reads initValues, mrmNum and docGlobalEditionEnabled from this scope.
      ResolveHelper rsvHelper = new ResolveHelper();
      HashMap hm = new HashMap();
      rsvHelper.db = TxUnit.getConnection();
      rsvHelper.table = "MRM_DTL";
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MRM_NUM", mrmNum);
      rsvHelper.foreignKeyValues = foreignKeyValues;
      // initValues is filled by the adapter just before the helper inserts an unmatched row, so
      // each inserted row starts from the values of the last matched global edition line.
      HashMap initValues = new HashMap();
      // Handles received detail rows whose product is not yet on the transfer unit. Such a row is
      // accepted only when global editions are enabled and a line of the global edition with the
      // same class, color and spec exists; its unit price is then copied and quantity and value
      // start at zero.
      class DetailAdapter
          extends ResolveAdapter {
        /**
         * One prepared statement is reused for every product lookup during the fill; only PROD_ID
         * is rebound per row.
         */
        NamedStatement productStatement = new NamedStatement(
            TxUnit.getConnection());
        ResultSet rs;
        /**
         * This details field shadows the method's details record set. It caches the global edition
         * lines of this transfer and starts null so that the first inserted row loads them.
         */
        RecordSet details = null;
        BigDecimal prodClsId = null;
        BigDecimal colorId = null;
        BigDecimal specId = null;

        public DetailAdapter() throws Exception {
          productStatement.prepare(
              "SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        }

        /**
         * Called for a received row with no matching MRM_DTL line. A matched global edition line
         * fills initValues; otherwise a DataException carrying the IllogicException's message is
         * thrown.
         */
        public boolean beforeInsert(Record r) throws DataException {
          try {
            // Any unmatched row outside global edition mode is refused, so receiving a product not
            // on the transfer unit always fails in that case.
            if (docGlobalEditionEnabled) {
              // Look up the product's class, color and spec
              productStatement.setBigDecimal("PROD_ID", r.getField("PROD_ID").
                                             getNumber());
              rs = productStatement.executeQuery();
              if (rs.next()) {
                prodClsId = rs.getBigDecimal("PROD_CLS_ID");
                colorId = rs.getBigDecimal("COLOR_ID");
                specId = rs.getBigDecimal("SPEC_ID");
              }
              else {
                // An unknown product leaves all three keys null, which then only matches a global
                // edition line whose keys are also null.
                prodClsId = null;
                colorId = null;
                specId = null;
              }
              rs.close();

              // The global edition lines of the transfer unit are loaded once, on the first
              // inserted row, and reused for the rest of the fill.
              if (details == null) {
                NamedStatement stmnt = new NamedStatement(TxUnit.
                                                          getConnection());
                stmnt.prepare(
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE FROM MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.MRM_NUM = :MRM_NUM AND B.EDITION = :EDITION");
                stmnt.setString("MRM_NUM", mrmNum);
                stmnt.setString("EDITION", productGlobalEdition);
                ResultSet rs1 = stmnt.executeQuery();
                details = new RecordSet();
                RecordSetHelper.loadFromResultSet(rs1, details);
                stmnt.close();
              }

              // A negative result means no global edition line has the same class, color and spec;
              // a null key from an unknown product only matches a line whose key is also null.
              int idx = details.locate(0, new String[] {
                                       "PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
                                       new Object[] {
                                       prodClsId, colorId, specId}, 0);

              if (idx >= 0) {
                Record r1 = details.getRecord(idx);
                // Each matched row overwrites all three entries, so values never carry over from a
                // different global edition line.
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
                                             "MRN"), mrnNum));
              }
            }
            else {
              throw new IllogicException(
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_DOC_IS_NOT_SPL_ENABLED"),
                                       DataModel.getDefault().getCaption("MRN"),
                                       mrnNum));
            }
          }
          catch (Exception ex) {
            // Only the message text survives the wrap into DataException; the original exception
            // type is not kept.
            throw new DataException(ex.getMessage());
          }
          // Returning false appears to let the helper go on inserting with the prepared initial
          // values.
          return false;
        }
      }

      DetailAdapter listenner = new DetailAdapter();

      // The listener, initial values and column map are all set before fillIn, which uses them
      // while writing rows.
      rsvHelper.listener = listenner;
      rsvHelper.initValues = initValues;
      rsvHelper.map = hm;

      hm.put("RCV_QTY", "QTY");
      hm.put("RCV_VAL", "VAL");
      // Received QTY and VAL are written into RCV_QTY and RCV_VAL of the matching MRM_DTL rows;
      // the map is cleared afterwards so later helper calls use plain column names.
      rsvHelper.fillIn(details, new String[] {
                       "QTY", "VAL"}, null);
      hm.clear();

      // Totals of received quantity and value are rolled up onto the MRM header after the details
      // are filled in.
      rsvHelper.aggregate(new ResolveHelper.Aggregate[] {
                          new ResolveHelper.Aggregate(0,
          "RCV_QTY", "TTL_RCV_QTY"),
                          new ResolveHelper.Aggregate(0,
          "RCV_VAL", "TTL_RCV_VAL")}, "MRM");

      // Query whether additional material return is needed
      boolean materialReturnNoteSDMREnabled = BoolStr.getBoolean(
          sysParameterHome.getValue("MATERIAL_RETURN_NOTE_SDMR_ENABLED"));
      // "more" means further returns are still expected; with the parameter off, a single receipt
      // always completes the transfer unit.
      boolean more = materialReturnNoteSDMREnabled;
      if (more) {
        if (docGlobalEditionEnabled && !delivUnitInvoiced) {
          // First check: any line of a non-global edition still short of its ordered quantity
          // means more is expected.
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.MRM_NUM = :MRM_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
          statement.setString("MRM_NUM", mrmNum);
          statement.setString("EDITION", productGlobalEdition);
          rs = statement.executeQuery();
          // A COUNT query returns one row, so more comes down to CNT being above zero. For
          // example, two lines still short give CNT 2 and more true.
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();

          if (!more) {
            // Second check: a global edition line counts as still open while its quantity exceeds
            // the surplus received on other-edition lines with the same class, color and spec. For
            // example, a global line of 10 with 6 over-received on a matching line leaves it open;
            // with 10 over-received it is covered.
            statement.prepare(
                "SELECT COUNT(*) AS CNT FROM (SELECT A.PROD_ID FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                " INNER JOIN MRM_DTL A2 ON (A.MRM_NUM = A2.MRM_NUM)) INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.MRM_NUM = :MRM_NUM " +
                "AND B.EDITION = :EDITION AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID " +
                "GROUP BY A.PROD_ID, A.QTY HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
            statement.setString("MRM_NUM", mrmNum);
            statement.setString("EDITION", productGlobalEdition);
            rs = statement.executeQuery();
            more = rs.next() && rs.getInt("CNT") > 0;
            rs.close();
          }
        }
        else {
          // Once the delivering unit has invoiced, the delivered quantity is the target; otherwise
          // the ordered quantity is. Null quantities count as zero.
          statement.prepare(
              "SELECT COUNT(*) AS CNT FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM AND " +
              (delivUnitInvoiced
               ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
               : "QTY") +
              " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
          // For example, a line ordered at 10 with RCV_QTY 7 counts as open and keeps more true;
          // RCV_QTY 10 or 12 does not. After invoicing, DELIV_QTY takes the place of QTY.
          statement.setString("MRM_NUM", mrmNum);
          rs = statement.executeQuery();
          more = rs.next() && rs.getInt("CNT") > 0;
          rs.close();
        }
      }

      String stockPr;
      // The stock transaction type depends on whether the delivering unit has invoiced.
      if (delivUnitInvoiced) {
        stockPr = "IT";
      }
      else {
        stockPr = "EP";
      }

      StockHome stockHome = WaiterFactory.getWaiter(
          StockHome.class);
      // While more is expected the received details stay pending in stock; on the final receipt
      // the pending entry is removed and the supply balance is registered instead.
      if (more) { // Register pending transaction
        // The caller's received lines are registered directly, with true as the seventh argument;
        // the other registerPending calls in this class pass false and use queried rows.
        if (!stockHome.registerPending(
            rcvWarehId, stockPr, "MRN",
            unitId, mrnNum, details, true, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      else { // Deregister pending transaction
        if (!stockHome.deregisterPending(
            rcvWarehId, stockPr, "MRN",
            unitId, mrnNum, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
        // Register difference, may be zero length
        RecordSet rcvSupply = new RecordSet();
        // The difference is received minus ordered per product, so over-receipt is positive and
        // shortfall negative; lines with no difference are left out and the set can be empty.
        statement.prepare(
            "SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM MRM_DTL A " +
            "WHERE A.MRM_NUM = :MRM_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
        // For example, ordered 10 with 12 received gives 2, and ordered 10 with 7 received gives
        // -3. A line received exactly produces no row.
        statement.setString("MRM_NUM", mrmNum);
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, rcvSupply);
        SupplyHome supplyHome = WaiterFactory.getWaiter(
            SupplyHome.class);
        // register is called even when rcvSupply is empty, which is the case when every line was
        // received exactly.
        if (! (supplyHome.register(unitId, "MRN", mrnNum, rcvSupply,
                                   messageHolder))) {
          throw new Exception(messageHolder.value);
        }
      }

      // Notify the material give-back note, or copy received amounts to delivered ones
      if (mgbGenerated) {
        MaterialGiveBackNoteHome materialGiveBackNoteHome = WaiterFactory.getWaiter(
            MaterialGiveBackNoteHome.class);
        // The give-back note service receives the transfer number and the same data object that
        // supplied the received lines.
        if (! (materialGiveBackNoteHome.receivingUnitReceived(mrmNum, data,
            messageHolder))) {
          throw new Exception(messageHolder.value);
        }
      }
      else {
        // Copy received quantities and values of the details to delivered ones
        statement.prepare(
            "UPDATE MRM_DTL SET DELIV_QTY = RCV_QTY," +
            "DELIV_VAL = RCV_VAL " +
            "WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);
        statement.executeUpdate();
        // Copy total received quantity and value to delivered ones
        statement.prepare(
            "UPDATE MRM SET TTL_DELIV_QTY = TTL_RCV_QTY," +
            "TTL_DELIV_VAL = TTL_RCV_VAL " +
            "WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);
        statement.executeUpdate();
      }

      // Register an event when delivered and received quantities differ
      if (mgbGenerated && !more) {
        // The query only asks whether any line's delivered and received quantities still differ.
        // The warehouse ids are read from the first row, and they are the same on every row
        // because they come from MRM.
        statement.prepare(
            "SELECT B.DELIV_WAREH_ID, B.RCV_WAREH_ID FROM((" +
            " MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))" +
            " INNER JOIN MRM_DTL C ON (A.MRM_NUM = C.MRM_NUM))" +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM AND B.MGB_GEN = :MGB_GEN AND" +
            " $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
            "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("MRN_NUM", mrnNum);
        statement.setString("MGB_GEN", "T");
        rs = statement.executeQuery();
        if (rs.next()) {
          TdfEventHome tdfEventHome = WaiterFactory.getWaiter(
              TdfEventHome.class);
          // The source document keys pair the peer document, by its unit, type and number, with
          // this note.
          Object[] srcDoc = new Object[] {
              (BigDecimal) ( (Object[]) getPeerKey(key))[0], getPeerType(),
              (String) ( (Object[]) getPeerKey(key))[1], unitId, "MRN", mrnNum};
          HashMap warehMap = new HashMap();
          BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
          BigDecimal rcvWarehIdTmp = rs.getBigDecimal("RCV_WAREH_ID");
          BigDecimal drDiffJgd = null;
          rs.close();
          // DR_DIFF_JGD is put into the event data with a null value.
          warehMap.put("DR_DIFF_JGD", drDiffJgd);
          // A missing warehouse on the transfer unit is taken from the effective stock bill of the
          // matching side: "D" for the peer document, "R" for this note. It stays null if no bill
          // is found.
          if (delivWarehId == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            // The lookup for the delivering side uses the peer document's unit, type and number
            // from srcDoc elements 0 to 2.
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
          if (rcvWarehIdTmp == null) { // Get default warehouse ID
            statement.prepare(
                "SELECT WAREH_ID FROM STB " +
                "WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND " +
                "SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                "SRC_DOC_NUM = :SRC_DOC_NUM AND " +
                "DR_TYPE= :DR_TYPE AND " +
                "EFFECTIVE = :EFFECTIVE ");
            // The lookup for the receiving side uses this note's unit, MRN and number from srcDoc
            // elements 3 to 5.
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
          // A false from register aborts the receipt and rolls back the progress and quantity
          // updates above.
          if (! (tdfEventHome.register(srcDoc, warehMap, messageHolder))) {
            throw new Exception(messageHolder.value);
          }
        }
      }

      // A partial receipt reopens the transfer unit, to "DD" after invoicing or "CK" otherwise,
      // and queues a further receiving task for the same note.
      if (more) {
        // This update has no progress guard. It replaces the RD set earlier in the same call with
        // DD or CK.
        statement.prepare(
            "UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);
        statement.setString("NEW_PROGRESS", delivUnitInvoiced ? "DD" : "CK");
        statement.executeUpdate();

        // The new task amounts come from the totals just re-aggregated, so the task carries only
        // the quantity still open; AUTO_EXEC is written from BoolStr.getString(false).
        registerTask(key, Boolean.FALSE);
      }

      statement.close();
      // The broadcast is sent after every successful receipt, partial or final, and reaches the
      // catch only if it throws.
      WaiterFactory.getWaiter(
          SysMessageHome.class).
          broadcast(sysMessageKey,
                    unitId, Global.UNKNOWN_ID, new Object[] {mrnNum},
                    "UNIT_ID=" + unitId + ";MRN_NUM=" + mrnNum);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists transfers addressed to the session's owner unit that are confirmed (CN), invoiced on
   * the receiving side, not cancelled and without an return note yet. The results are loaded
   * into the caller's RecordSet.
   */
  public boolean listCandidate(Object moduleFetchCondition,
      VariantHolder<Object> listCandidates, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      // The caller must supply a RecordSet in listCandidates.value; rows are loaded into that
      // object and no new set is created.
      RecordSet listCandidates_ = (RecordSet) listCandidates.value;

      HashMap fields = new HashMap();

      // This maps the logical column names used in moduleFetchCondition to the SQL
      // expressions that composeSql substitutes into the filter.
      fields.put("MRM_NUM", "A.MRM_NUM");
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

      // The aliases in the select list match the keys of fields. For example, a filter on
      // DELIV_WAREH_NAME is turned into a condition on E.UNIT_NAME.
      String fieldsClause = "SELECT A.MRM_NUM, A.DOC_DATE, A.DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_NAME AS DELIV_UNIT_NAME, "
          + "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
          + "A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM ";

      // Each warehouse is joined twice. WAREH supplies the owner, SYS_UNIT_OWNER gives the
      // number under that owner, and SYS_UNIT gives the name. Left joins keep a transfer
      // even when a lookup row is missing.
      String fromClause = "((((((((MRM A LEFT OUTER JOIN SYS_UNIT_OWNER B " +
          "ON (A.RCV_UNIT_ID = B.OWNER_ID AND A.DELIV_UNIT_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH E1 ON (A.DELIV_WAREH_ID = E1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.OWNER_ID = F.OWNER_ID AND G1.WAREH_ID = F.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID))";

      String whereClause = "A.RCV_UNIT_ID = :RCV_UNIT_ID AND " +
          "A.RCV_UNIT_INVD = :RCV_UNIT_INVD AND A.MRN_GEN = :MRN_GEN AND " +
          "A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED";

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // MRM_NUM is passed here in the same argument position where list passes MRN_NUM, together
      // with the caller's condition and the field map.
      ProvideHelper.composeSql(stmt, fieldsClause + fromClause, whereClause, "",
          "", "MRM_NUM", moduleFetchCondition, fields);

      // The receiving unit is always the current session owner, whatever filter the caller
      // passes.
      stmt.setBigDecimal("RCV_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("RCV_UNIT_INVD", "T");
      stmt.setString("MRN_GEN", "F");
      stmt.setString("PROGRESS", "CN");
      stmt.setString("CANCELLED", "F");

      ResultSet rset = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(rset, listCandidates_);

      return true;
    } catch (Exception e) {
      // No rollback is marked, because the method only reads.
      ExceptionFormat.format(e, errorCode);
      return false;
    }
  }

  /**
   * Claims one listed transfer and creates its return note in a single transaction. Any failure
   * rolls back both the flag and the insert.
   */
  public boolean confirmCandidate(Object peerKey, VariantHolder<Object> pickInfo,
      VariantHolder<String> errorCode) throws RemoteException{
    try {
      // peerKey here is a plain MRM_NUM string, not the {unit id, note number} array that the
      // other methods take.
      String mrmNum = (String) peerKey;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MRM SET MRN_GEN = :NEW_MRN_GEN WHERE MRM_NUM = " +
            ":MRM_NUM AND PROGRESS = :PROGRESS AND RCV_UNIT_INVD = :RCV_UNIT_INVD AND MRN_GEN = :MRN_GEN");
      stmt.setString("NEW_MRN_GEN", "T");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("RCV_UNIT_INVD", "T");
      stmt.setString("MRN_GEN", "F");

      // The flag flip from F to T is guarded by the same conditions the candidate list uses,
      // so a note already picked, or no longer in CN progress, matches zero rows and aborts
      // here. Two concurrent confirmations of one MRM_NUM therefore cannot both create a MRN
      // row.
      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
      DataModel.getDefault().getCaption("MRN")));

      // MRN_TYPE comes from a left join on the transfer's MRM_TYPE. It is null when no
      // return type is mapped, and that case is rejected below.
      stmt.prepare("SELECT A.RCV_UNIT_ID, B.MRN_TYPE FROM MRM A " +
            "LEFT OUTER JOIN MRN_TYPE B ON (A.MRM_TYPE = B.MRM_TYPE) WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      ResultSet rs = stmt.executeQuery();
      // next() is not checked. The guarded update above has just matched this MRM_NUM, so a row is
      // expected.
      rs.next();
      BigDecimal unitID = rs.getBigDecimal("RCV_UNIT_ID");
      String mrnType = rs.getString("MRN_TYPE");
      rs.close();

      // The MRN_GEN flag set above is undone by the rollback in the catch block when this
      // check fails.
      if (unitID == null || mrnType == null)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
      DataModel.getDefault().getCaption("MRN")));

      UnitBusinessTypeHome ubth = WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
      // The business-type validator fills errorCode itself. Its text is rethrown so that the
      // catch block formats it and rolls back.
      if (!ubth.validate(unitID, "MRN", mrnType, errorCode))
        throw new Exception(errorCode.value);

      SysParameterHome sarh = WaiterFactory.
      getWaiter(SysParameterHome.class);
    SysRefNumberHome srnh = WaiterFactory.
      getWaiter(SysRefNumberHome.class);

      String mrnNum = "";

      // With unique numbering switched on, the return note reuses the transfer number.
      // Otherwise one number is drawn from the MRN_NUM sequence of the receiving unit. In
      // both cases the key (UNIT_ID, MRN_NUM) is returned through pickInfo.
      if (BoolStr.getBoolean(sarh.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED")))
        mrnNum = mrmNum;
      else
        mrnNum = (String) srnh.fetch("MRN_NUM", unitID, 1);

      // pickInfo is set before the insert. If the insert fails, the method still returns
      // false, and callers must ignore pickInfo.
      pickInfo.value = new Object[] {unitID, mrnNum};

      // Only the key, MRM_NUM, MRN_TYPE and SUSPENDED are given values; the other MRN columns are
      // not set by this insert.
      stmt.prepare("INSERT INTO MRN (UNIT_ID, MRN_NUM, MRM_NUM, " +
            "MRN_TYPE, SUSPENDED) VALUES (:UNIT_ID, :MRN_NUM, :MRM_NUM, :MRN_TYPE, :SUSPENDED)");

      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("MRN_TYPE", mrnType);
      stmt.setString("SUSPENDED", "F");

      // An exception from the insert reaches the catch, which also rolls back the MRN_GEN flag set
      // at the start.
      stmt.executeUpdate();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      // setRollback undoes every statement run on the shared transaction connection,
      // including the MRN_GEN update.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The peer type MGB goes together with getPeerKey when receive and reverseReceive build event
   * keys.
   */
  public String getPeerType() throws RemoteException {
    return "MGB";
  }

  /**
   * Resolves an return-note key to the give-back note key of the same MRM_NUM. Any failure,
   * including a missing note, yields null instead of an error.
   */
  public Object getPeerKey(Object peerKey) throws RemoteException{
    String peerMRMNum = null;

    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) peerKey)[0];
      String mrnNum = (String) ((Object[]) peerKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT MRM_NUM FROM MRN WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);

      ResultSet rset = stmt.executeQuery();
      // next() is not checked; a missing note makes getString throw, and the empty catch turns
      // that into a null result.
      rset.next();
      peerMRMNum = rset.getString("MRM_NUM");
      rset.close();

      MaterialGiveBackNoteHome materialGiveBackNoteHome = WaiterFactory.getWaiter(MaterialGiveBackNoteHome.class);
      // The give-back note key is found by transfer number through that service's getKeyByInnerId,
      // the counterpart of this class's method of the same name.
      Object mgbKey = materialGiveBackNoteHome.getKeyByInnerId(peerMRMNum);
      return mgbKey;
    } catch (Exception e) {

    }
    return null;
  }

  /**
   * Returns the return-note key for a transfer number, or null when none exists or the lookup
   * fails. Only the first matching row is used.
   */
  public Object getKeyByInnerId(Object innerId) throws RemoteException{
    Object mrnKey = null;

    try {
      String mrmNum = (String) innerId;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT UNIT_ID, MRN_NUM FROM MRN WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);

      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        BigDecimal unitID = rs.getBigDecimal("UNIT_ID");
        String mrnNum = rs.getString("MRN_NUM");
        // The key has the {unit id, note number} shape that get, check and the other key-based
        // methods expect.
        mrnKey = new Object[] {unitID, mrnNum};
      }
      rs.close();
      stmt.close();
    } catch (Exception e) {
      // Any failure, including a non-String innerId, gives null; the caller cannot tell it apart
      // from no match.
      return null;
    }
    return mrnKey;
  }

  /**
   * Moves the transfer into receiving (RG) and deregisters the pending task. Any failure rolls
   * everything back and reports through errorCode.
   */
  public boolean startReceive(Object docKey, VariantHolder<String> errorCode){
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
      String mrnNum = (String) ((Object[]) docKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // No-op update: locks the row and checks that the note is not suspended
      stmt.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
            "MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
      DataModel.getDefault().getCaption("MRN"), mrnNum));

      // Only MRM_NUM is needed here; progress is tested by the guarded update rather than read.
      stmt.prepare("SELECT MRM_NUM FROM MRN WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MRN_NUM", mrnNum);

      ResultSet rs = stmt.executeQuery();
      // next() is not checked; the lock above has already matched this note, so a row is expected.
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      // Receiving may start only from DD or CK progress, and only on a live, effective
      // transfer. Zero rows updated means the transfer has been cancelled, made ineffective
      // or already moved on, and the whole transaction is rolled back.
      stmt.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM " +
            "AND PROGRESS IN(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("NEW_PROGRESS", "RG");
      stmt.setString("PROG_1", "DD");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
      DataModel.getDefault().getCaption("MRN"), mrnNum));

      // Deregistration runs last, so it happens only after both guarded updates have
      // succeeded.
      deregisterTask(docKey);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes startReceive. After the note lock it returns a transfer at RG to DD or CK according to
   * DELIV_UNIT_INVD, then registers the receiving task again.
   */
  public boolean stopReceive(Object docKey, VariantHolder<String> errorCode){
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
      String mrnNum = (String) ((Object[]) docKey)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // No-op update: locks the row and checks that the note is not suspended
      stmt.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
            "MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
      DataModel.getDefault().getCaption("MRN"), mrnNum));

      stmt.prepare("SELECT A.MRM_NUM, B.DELIV_UNIT_INVD FROM (MRN A INNER JOIN MRM B ON " +
            "(A.MRM_NUM = B.MRM_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitID);
      stmt.setString("MRN_NUM", mrnNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      // Only DELIV_UNIT_INVD is needed to pick the restored progress; the transfer's current
      // progress is tested by the guarded update below.
      boolean deliverUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

      // The progress a stopped receipt returns to depends on DELIV_UNIT_INVD: T goes back to
      // DD and anything else to CK. These are the same two states that startReceive accepts,
      // so start and stop can alternate.
      String newProgress = new String();
      if (deliverUnitInvd)
        newProgress = "DD";
      else
        newProgress = "CK";

      // Only a transfer currently in RG, set by startReceive, can be stopped. Any other
      // progress value affects no rows and raises the error below.
      stmt.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM " +
            "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("NEW_PROGRESS", newProgress);
      stmt.setString("PROGRESS", "RG");
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
      DataModel.getDefault().getCaption("MRN"), mrnNum));

      // The task is registered again only after the progress has actually been reverted.
      registerTask(docKey, false);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Marks a material return note as suspended. data is an Object[] holding the unit id and the
   * note number; a wrong shape or type throws and is turned into a false return.
   */
  public boolean suspend(Object data, VariantHolder<Object> holder,
               VariantHolder<String> message) throws RemoteException {
    try {
      Object[] fields = (Object[]) data;
      BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
      String mrnNum, mrmNum;
      unitId = (BigDecimal) fields[0];
      mrnNum = (String) fields[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The condition on the current SUSPENDED value makes the flip conditional: zero rows
      // means the note does not exist or is already suspended, and both are reported as the
      // same error.
      stmt.prepare("UPDATE MRN "
          + "SET SUSPENDED = :NEW_SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM " + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      stmt.prepare("SELECT MRM_NUM "
          + "FROM MRN " + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);

      ResultSet rs = stmt.executeQuery();
      // The result of next() is not checked; the MRN row was just updated under the same
      // key, so one row is expected here.
      rs.next();
      mrmNum = rs.getString("MRM_NUM");

      // RCV_UNIT_ID is the owner of the receiving warehouse, taken through the outer join on
      // WAREH. This query reads MRM alone, by the transfer number found above.
      stmt
          .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MRM A LEFT OUTER JOIN WAREH C ON "
              + "(A.RCV_WAREH_ID = C.WAREH_ID) "
              + "WHERE A.MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);

      rs = stmt.executeQuery();
      // If no MRM matches, the getters below fail and the catch rolls everything back.
      rs.next();

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

      rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      // The receiving warehouse may have no owner or the MRM may have no warehouse, since
      // the join is outer; the note's own unit then stands in as the receiving unit for the
      // task call.
      if (rcvUnitId == null)
        rcvUnitId = unitId;

      rs.close();
      // Setting PROGRESS to itself changes nothing; the update only proves the linked MRM is
      // not cancelled and not at progress "DD", and on most databases it also locks that row
      // until the transaction ends.
      stmt
          .prepare("UPDATE MRM "
              + "SET PROGRESS = PROGRESS "
              + "WHERE MRM_NUM = :MRM_NUM "
              + "AND PROGRESS <> :PROGRESS "
              + "AND CANCELLED = :CANCELLED");
      stmt.setString("MRM_NUM", mrmNum);
      // The guard only excludes DD, so any other progress, including RG and RD, allows a suspend
      // as long as the transfer is not cancelled.
      stmt.setString("PROGRESS", "DD");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }

      stmt.close();

      // ==========================================================
      // ==========================================================
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // The privilege rule comes from one system parameter shared with the other lifecycle methods
      // in this class.
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
            
      // The parameter picks which ids the user must hold rights on: WAREHOUSE checks only
      // the receiving warehouse, VENDER only the delivering unit, "WAREHOUSE AND VENDER"
      // needs both, and any other value accepts either one. A missing parameter makes equals
      // throw, which rolls back.
      String privilegeField = sysParameterHome
          .getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        // Permission is checked after the updates; a refusal still undoes them through the
        // rollback in the catch.
        if (!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_SUSPEND", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDER")) {
        if (!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_SUSPEND", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDER")) {
        // With ||, the second check runs only if the first passed, so message holds the
        // text of whichever check failed.
        if ((!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_SUSPEND", rcvWarehId, message) || !userPaHome
            .validate(null, "MATERIAL_RETURN_NOTE_SUSPEND",
                delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        // With &&, the second check runs only if the first failed; the error is raised
        // only when both fail, and message then holds the second failure's text.
        if ((!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_SUSPEND", rcvWarehId, message) && !userPaHome
            .validate(null, "MATERIAL_RETURN_NOTE_SUSPEND",
                delivUnitId, message)))
          throw new Exception(message.value);
      }

            
      // The goods-receiving task service is told about the suspension only after the privilege
      // check passed; null is passed as its fifth argument.
      GoodsReceivingTaskHome goodsRecvTaskHome = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);
      // The goods receiving task is keyed by the receiving unit resolved above, not by the
      // caller's unit.
      if (!goodsRecvTaskHome.suspend(rcvUnitId, "MRN", unitId, mrnNum,
          null, message)) {
        throw new Exception(message.value);
      }
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mrnNum };
      // The audit entry records the session's OWNER_CODE and the note number under the note's unit
      // id.
      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(unitId, "MATERIAL_RETURN_NOTE_SUSPEND", parms);

      // With no holder the caller wants only success; otherwise the refreshed note is loaded
      // through the waiter factory rather than this instance, so the reload goes through
      // whatever the factory returns for the interface.
      return holder == null ? true
          : WaiterFactory
          .getWaiter(MaterialReturnNoteHome.class)
          .get(data, holder, message);
    } catch (Exception e) {
      // Every failure, including permission and state checks, ends here: the message is
      // filled, the whole transaction is marked for rollback so the MRN and MRM updates
      // above are undone, and false is returned instead of throwing.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses suspend with the same steps and permission rules; the note must currently be
   * suspended.
   */
  public boolean resume(Object data, VariantHolder<Object> holder,
              VariantHolder<String> message) throws RemoteException {
    try {
      Object[] fields = (Object[]) data;
      BigDecimal unitId, rcvUnitId, rcvWarehId, delivUnitId;
      String mrnNum, mrmNum;
      unitId = (BigDecimal) fields[0];
      mrnNum = (String) fields[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE MRN "
          + "SET SUSPENDED = :NEW_SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM "
          + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      // The flip from T to F matches only a note that exists and is currently suspended; anything
      // else is refused with the resume message.
      stmt.setString("SUSPENDED", "T");
      stmt.setString("NEW_SUSPENDED", "F");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      stmt.prepare("SELECT MRM_NUM "
          + "FROM MRN " + "WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);

      ResultSet rs = stmt.executeQuery();
      rs.next();
      mrmNum = rs.getString("MRM_NUM");

      stmt
          .prepare("SELECT A.DELIV_UNIT_ID, A.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MRM A LEFT OUTER JOIN WAREH C ON "
              + "(A.RCV_WAREH_ID = C.WAREH_ID) "
              + "WHERE A.MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);

      rs = stmt.executeQuery();
      rs.next();

      rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

      // As in suspend, the receiving unit for the task call falls back to the note's unit when the
      // warehouse has no owner.
      rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
      if (rcvUnitId == null)
        rcvUnitId = unitId;
      rs.close();
      // Unlike suspend, progress is not checked here; only a cancelled MRM blocks resuming.
      stmt
          .prepare("UPDATE MRM "
              + "SET PROGRESS = PROGRESS "
              + "WHERE MRM_NUM = :MRM_NUM "
              + "AND CANCELLED = :CANCELLED");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }

      stmt.close();
      // ==========================================================
      // ==========================================================
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
            
      String privilegeField = sysParameterHome
          .getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_RESUME", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDER")) {
        if (!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_RESUME", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDER")) {
        if ((!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_RESUME", rcvWarehId, message) || !userPaHome
            .validate(null, "MATERIAL_RETURN_NOTE_RESUME",
                delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        if ((!userPaHome.validate(null,
            "MATERIAL_RETURN_NOTE_RESUME", rcvWarehId, message) && !userPaHome
            .validate(null, "MATERIAL_RETURN_NOTE_RESUME",
                delivUnitId, message)))
          throw new Exception(message.value);
      }

      GoodsReceivingTaskHome goodsRecvTaskHome = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);
      // resume on the task service takes five arguments, without the extra null that suspend
      // passes.
      if (!goodsRecvTaskHome
          .resume(rcvUnitId, "MRN", unitId, mrnNum, message)) {
        throw new Exception(message.value);
      }
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mrnNum };
      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(unitId, "MATERIAL_RETURN_NOTE_RESUME", parms);

      // Same result contract as suspend: true with no holder, otherwise the success of reading the
      // note back.
      return holder == null ? true
          : WaiterFactory
          .getWaiter(MaterialReturnNoteHome.class)
          .get(data, holder, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Abolishes a note that is not suspended: cancels its MRM, refuses if any detail line has
   * moved, calls abolish2, and clears the source mark on a generated give-back note.
   */
  public boolean abolish(Object data, VariantHolder<Object> holder,
               VariantHolder<String> message) throws RemoteException {
    try {
      Object[] key = (Object[]) data;
      BigDecimal unitId = (BigDecimal) key[0];
      String mrnNum = (String) key[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // A no-op update used as a guard: zero rows means the note is missing or suspended.
      stmt.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED "
          + "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM "
          + "AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
            
      // The outer join on MGB leaves MGB_NUM null when no give-back note exists for the MRM.
      stmt.prepare("SELECT A.MRM_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID,"
              + "B.MGB_GEN, C.MGB_NUM "
              + "FROM ((MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MGB C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID "
              + "AND A.MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
            
      String mrmNum = rs.getString("MRM_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      // crtecsmr holds MGB_GEN. It decides whether the give-back note service is told of the
      // abolish at the end.
      boolean crtecsmr = BoolStr.getBoolean(rs.getString("MGB_GEN"));
      String mgbNum = rs.getString("MGB_NUM");
      // rcvWarehId is not replaced by the unit id when null, so the warehouse privilege check
      // below sees the raw value.
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      rs.close();
            
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            
      String privilegeField = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null,"MATERIAL_RETURN_NOTE_ABOLISH", rcvWarehId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("VENDER")) {
        if (!userPaHome.validate(null,"MATERIAL_RETURN_NOTE_ABOLISH", delivUnitId, message))
          throw new Exception(message.value);
      } else if (privilegeField.equals("WAREHOUSE AND VENDER")) {
        if ((!userPaHome.validate(null,"MATERIAL_RETURN_NOTE_ABOLISH", rcvWarehId, message) || 
            !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_ABOLISH",delivUnitId, message)))
          throw new Exception(message.value);
      } else {
        if ((!userPaHome.validate(null,"MATERIAL_RETURN_NOTE_ABOLISH", rcvWarehId, message)
                && !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_ABOLISH",delivUnitId, message)))
          throw new Exception(message.value);
      }        
                        
      // Only MRMs at one of these five progress codes and not yet cancelled can be
      // abolished; others give zero rows and the abolish is refused.
      stmt.prepare("UPDATE MRM SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
              + "WHERE MRM_NUM = :MRM_NUM "
              + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) "
              + "AND CANCELLED = :CANCELLED");
      // On success the transfer is left with CANCELLED T and EFFECTIVE F; RG, RD and DD are not in
      // the list and cannot be abolished.
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "DK");
      stmt.setString("PROG_4", "RK");
      stmt.setString("PROG_5", "CK");
      stmt.setString("CANCELLED", "F");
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
                        "MRN"), mrnNum));
      }
            
      // This check runs after the MRM was already marked cancelled, which is safe only
      // because a failure throws and the catch rolls the cancel back. Any nonzero delivered
      // or received quantity blocks abolishing.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
      stmt.setString("MRM_NUM", mrmNum);

      rs = stmt.executeQuery();
      if (rs.next() && rs.getInt("CNT") > 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault()
                .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
            
      // abolish2 runs in the same transaction; its false return is turned into an exception
      // so the earlier updates roll back.
      if (!abolish2(data, message)) {
        // abolish2 repeats the note lock, then clears EP pending stock, supply and the receiving
        // task under the same transaction.
        throw new Exception(message.value);
      }
            

      // The give-back note is keyed by the delivering unit and the MGB_NUM from the outer join,
      // which may be null when no MGB row exists.
      if (crtecsmr
          && !WaiterFactory
          .getWaiter(MaterialGiveBackNoteHome.class)
          .receivingUnitAbolished(new Object[] { delivUnitId,
              mgbNum }, message)) {
        throw new Exception(message.value);
      }
            
      Object[] parms = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), mrnNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,"MATERIAL_RETURN_NOTE_ABOLISH", parms);

      return (holder == null) ? true
          : WaiterFactory.getWaiter(MaterialReturnNoteHome.class)
                  .get(data, holder, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
    }

    // Reached only after the catch, so every failure path returns false.
    return false;
  }

  /**
   * Key is an Object array of unit id then note number. Returns false with a message in
   * messageHolder and the transaction marked for rollback on any refusal.
   */
  @Override
  public boolean check(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String mrnNum = (String) ((Object[]) key)[1];
      // The check time is read once, before any change, and later stored as CHK_TIME.
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Locks the note row and makes sure it is not suspended
      stmt.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      stmt.prepare("SELECT A.MRM_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
          + " B.MGB_GEN, B.MGB_AUTO_CHK, B.PROGRESS, C.MGB_NUM FROM ((MRN A INNER JOIN MRM B "
          + "ON (A.MRM_NUM = B.MRM_NUM))" + "LEFT OUTER JOIN MGB C "
          + "ON (B.MRM_NUM = C.MRM_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      ResultSet rs = stmt.executeQuery();
      // The note row was just locked by the update above, so this is expected to find it;
      // the MGB outer join leaves mgbNum null when no give-back note exists.
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      boolean mgbGen = BoolStr.getBoolean(rs.getString("MGB_GEN"));
      String progress = rs.getString("PROGRESS");
      String mgbNum = rs.getString("MGB_NUM");
      // This warehouse id is the one that gets the unit fallback and is used for pending stock;
      // the privilege test below uses the raw value read a second time.
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      // A transfer without a receiving warehouse registers pending stock against the note's
      // own unit.
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }
      // Reads the transfer's own warehouse and delivering unit again for the privilege test;
      // unlike rcvWarehId, warehouseId is not replaced by unitId when null.
      stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sph.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", warehouseId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("VENDER")) {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("WAREHOUSE AND VENDER")) {
        // Both the warehouse and the vendee privilege are required; the first failure
        // refuses, and messageHolder carries its message.
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", warehouseId, messageHolder)
            || !suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else {
        // Default rule when the parameter matches none of the named values: either the
        // warehouse or the vendee privilege is enough, and only failing both refuses the
        // check.
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", warehouseId, messageHolder)
            && !suph.validate(null, "MATERIAL_RETURN_NOTE_CHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // Locks the transfer and makes sure it is in a checkable state
      stmt.prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROG_1", "CN");
      stmt.setString("PROG_2", "DK");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      String newProgress;
      String effective;
      // A transfer still at CN whose give-back note is generated moves to RK and stays not
      // effective; every other transfer moves to CK and becomes effective.
      if (progress.equals("CN") && mgbGen) {
        newProgress = "RK";
        effective = "F";
      } else {
        newProgress = "CK";
        effective = "T";
      }
      // The checker id is the session's USER_ID topic, and the time stamp uses the now value read
      // at the start.
      stmt.prepare(
          "UPDATE MRN SET " + "CHKR_ID = :CHKR_ID, " + "CHK_TIME = :CHK_TIME " + "WHERE UNIT_ID = :UNIT_ID " + "AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      stmt.executeUpdate();
      // No guard here; the lock update above has already confirmed CN or DK and an uncancelled
      // transfer.
      stmt.prepare("UPDATE MRM SET PROGRESS = :PROGRESS, "
          + "EFFECTIVE = :EFFECTIVE WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROGRESS", newProgress);
      stmt.setString("EFFECTIVE", effective);
      stmt.executeUpdate();
      RecordSet lines = new RecordSet();
      // Lines are loaded once and passed to both stock and supply registration, so the two
      // see the same products and quantities.
      stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM "
          + "((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
          + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
          + "WHERE A.MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, lines);
      StockHome sh = WaiterFactory.getWaiter(StockHome.class);
      // Pending stock is registered before supply, and uncheck deregisters them in the same
      // order; any failure throws so the whole transaction rolls back.
      if (!sh.registerPending(rcvWarehId, "EP", "MRN", unitId, mrnNum, lines, false, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      SupplyHome spsh = WaiterFactory.getWaiter(SupplyHome.class);
      if (!spsh.register(unitId, "MRN", mrnNum, lines, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      // The give-back note is told the receiving unit checked only when one was generated;
      // mgbNum comes from the outer join and may be null otherwise.
      if (mgbGen) {
        MaterialGiveBackNoteHome mrh = WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class);
        // mgbNum may be null when no MGB row exists; it is passed on as read.
        if (!mrh.receivingUnitChecked(new Object[] { delivUnitId, mgbNum }, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // The task is registered only when the delivering unit is not invd and the transfer
      // reached CK, so the RK path never registers one.
      if (!delivUnitInvd && newProgress.equals("CK")) {
        // A null flag leaves AUTO_EXEC out of the task data.
        registerTask(key, (Boolean) null);
      }
      // Extension hooks run after all state changes so they see the checked note; the
      // message broadcast and audit follow.
      WedgeManager.run(MaterialReturnNoteWaiter.class.getName() + ".check", key);
      // The broadcast key string has the same UNIT_ID=...;MRN_NUM=... form that confirm and
      // deliveryUnitChecked use.
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast("MATERIAL_RETURN_NOTE_CHECKED",
          unitId, Global.UNKNOWN_ID, new Object[] { mrnNum },
          new StringBuilder("UNIT_ID=").append(unitId).append(";MRN_NUM=").append(mrnNum).toString());
      Object[] params = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          mrnNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "MATERIAL_RETURN_NOTE_CHECK",
          params);
      // With no resultHolder the caller only wants success; otherwise the refreshed note is
      // fetched through the home interface.
      return resultHolder == null ? true
          : WaiterFactory.getWaiter(MaterialReturnNoteHome.class).get(key,
              resultHolder, messageHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: same key and result contract, refused when the transfer is not at RK or CK,
   * or when any line has moved.
   */
  @Override
  public boolean uncheck(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String mrnNum = (String) ((Object[]) key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Locks the note row and makes sure it is not suspended
      stmt.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.setString("SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      stmt.prepare("SELECT A.MRM_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, "
          + " B.MGB_GEN, B.MGB_AUTO_CHK, B.PROGRESS, C.MGB_NUM FROM ((MRN A INNER JOIN MRM B "
          + "ON (A.MRM_NUM = B.MRM_NUM))" + "LEFT OUTER JOIN MGB C "
          + "ON (B.MRM_NUM = C.MRM_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      ResultSet rs = stmt.executeQuery();
      // As in check, next() is not checked; the note lock has already matched this key.
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));
      String progress = rs.getString("PROGRESS");
      String mgbNum = rs.getString("MGB_NUM");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean mgbGen = BoolStr.getBoolean(rs.getString("MGB_GEN"));
      if (rcvWarehId == null) {
        rcvWarehId = unitId;
      }
      stmt.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal vendeeId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      // Locks the transfer and makes sure it is in an uncheckable state
      stmt.prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROG_1", "RK");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));
      }
      String newProgress;
      // The reverse of the check mapping: CK with a generated give-back note returns to DK, and
      // RK or CK without one returns to CN.
      if (progress.equals("CK") && mgbGen) {
        // For example, CK with MGB_GEN T returns to DK, and RK with MGB_GEN T returns to CN;
        // without a give-back note both return to CN.
        newProgress = "DK";
      } else {
        newProgress = "CN";
      }
      // Privileges are checked after the state lock, so a refusal still throws and rolls back that
      // lock update.
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sph.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (privilegeField.equals("WAREHOUSE")) {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", warehouseId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("VENDER")) {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else if (privilegeField.equals("WAREHOUSE AND VENDER")) {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", warehouseId, messageHolder)
            || !suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      } else {
        if (!suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", warehouseId, messageHolder)
            && !suph.validate(null, "MATERIAL_RETURN_NOTE_UNCHECK", vendeeId, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // Refuses when any line has already been delivered or received
      stmt.prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL "
          + "WHERE MRM_NUM = :MRM_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
      stmt.setString("MRM_NUM", mrmNum);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int cnt = rs.getInt("CNT");
        if (cnt > 0) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
              DataModel.getDefault().getCaption("MRN"), mrnNum));
        }
      }
      // Clears the checker and check time so the note reads as unchecked.
      stmt.prepare("UPDATE MRN SET CHKR_ID = NULL, " + "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID "
          + "AND MRN_NUM = :MRN_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);
      stmt.executeUpdate();
      stmt.prepare("UPDATE MRM SET PROGRESS = :PROGRESS, "
          + "EFFECTIVE = :EFFECTIVE WHERE MRM_NUM = :MRM_NUM");
      stmt.setString("MRM_NUM", mrmNum);
      stmt.setString("PROGRESS", newProgress);
      // An unchecked transfer is never effective, whichever progress it returns to.
      stmt.setString("EFFECTIVE", "F");
      stmt.executeUpdate();
      StockHome sh = WaiterFactory.getWaiter(StockHome.class);
      // The warehouse fallback, pending type and document keys match those check used, so this
      // removes the same entry.
      if (!sh.deregisterPending(rcvWarehId, "EP", "MRN", unitId, mrnNum, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      SupplyHome spsh = WaiterFactory.getWaiter(SupplyHome.class);
      // Supply is removed by unit, document type and number alone; no line quantities are needed.
      if (!spsh.deregister(unitId, "MRN", mrnNum, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      // The task is deregistered whenever the delivering unit is not invd, even when the
      // transfer was at RK, where check registers none.
      if (!delivUnitInvd) {
        deregisterTask(key);
      }
      if (mgbGen) {
        MaterialGiveBackNoteHome mrh = WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class);
        if (!mrh.receivingUnitUnchecked(new Object[] { delivUnitId, mgbNum }, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
      }
      // Extension hooks get the key after every reversal step and before the audit is written.
      WedgeManager.run(MaterialReturnNoteWaiter.class.getName() + ".uncheck", key);
      Object[] params = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          mrnNum };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "MATERIAL_RETURN_NOTE_UNCHECK",
          params);
      return resultHolder == null ? true
          : WaiterFactory.getWaiter(MaterialReturnNoteHome.class).get(key,
              resultHolder, messageHolder);
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * @see com.jalratro.crosslink.material.selfsupply.homeintf.MaterialReturnNoteHome#add(java.lang.Object,
   *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean add(Object key, Object arg, VariantHolder<Object> retKey,
      VariantHolder<Object> retArgs, VariantHolder<String> message) throws RemoteException {
    boolean success = true;
    try {
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
      // arg must be a DeltaRecordSet array with at least two elements: header at 0 and lines at 1.
      DeltaRecordSet mrm = ((DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mrmDtl = ((DeltaRecordSet[]) arg)[1];

      // add accepts exactly one header row in state 1, a new insert. Any other shape is rejected
      // before privileges, numbering or saving are touched.
      if (mrm.recordCount() != 1 || mrm.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // When the key carries no owner, the session's OWNER_ID is used. That owner fills UNIT_ID
      // and RCV_UNIT_ID on the MRN side.
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      // dataPrivilege is compared by calling equals on it, so a missing parameter value fails
      // here. That failure is caught below and reported as an unsuccessful add.
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDER")) {
        // Under "WAREHOUSE AND VENDER" both checks must pass. The || stops at the first refusal,
        // so message carries the reason for that refusal.
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else {
        // The fallback rule, used for any other parameter value, is an either-or. The add fails
        // only when both the receiving warehouse and the delivering unit are refused, and message
        // then holds the text from the second check.
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_ADD", mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      }

      String mrmNum = "";
      String mrnNum;

      boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
          "MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

      // An MRM number is drawn from the global sequence on every add, even when the caller's
      // number replaces it below under unique numbering.
      mrmNum = (String) sysRefNumberHome.fetch("MRM_NUM", Global.GLOBAL_ID,1);


      // Without a caller key, the MRN number either reuses the MRM number (unique numbering) or
      // comes from the owner's own MRN sequence. With a key, the given number is used, and in
      // unique mode it becomes the MRM number too.
      if (key == null || ( ( (Object[]) key)[1] == null)) {
        if (isUniqueNumbered) {
          mrnNum = mrmNum;
        }
        else {
          mrnNum = (String) sysRefNumberHome.fetch("MRN_NUM", ownerId, 1);
        }
      } else {
        mrnNum = (String) ((Object[]) key)[1];
        if (isUniqueNumbered) {
          mrmNum = mrnNum;
        }
      }

      // The returned key is (owner, MRN number), the same shape that modify receives as key.
      retKey.value = new Object[]{ownerId, mrnNum};

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();

      // A caller-supplied DOC_DATE is kept; only a null one gets the server time.
      if(mrm.getNewRecord(0).getField("DOC_DATE").isNull()){
          mrm.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mrm.getNewRecord(0).getField("MRM_NUM").setString(mrmNum);
      mrm.getNewRecord(0).getField("MGB_GEN").setString("F");
      boolean deliverUnitInvalid = false;
      // The invalid flag comes from the domain lookup's return value. A null delivering unit
      // leaves the flag false.
      if (!mrm.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = WaiterFactory.getWaiter(SysDomainHome.class).get(
            mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mrm.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));
      // Totals start at zero and are replaced by the detail sums only when detail rows are sent. A
      // note with no details keeps both totals at 0.
      mrm.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      mrm.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      // The operator fields come from the session's USER_ID, USER_CODE and USER_NAME topics and
      // replace whatever the client sent.
      mrm.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mrm.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mrm.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mrm.getNewRecord(0).getField("OP_TIME").setTimestamp(time);
      // A new note always starts at PG, not effective, not suspended and not cancelled, whatever
      // the client sent.
      mrm.getNewRecord(0).getField("EFFECTIVE").setString("F");
      mrm.getNewRecord(0).getField("PROGRESS").setString("PG");
      mrm.getNewRecord(0).getField("SUSPENDED").setString("F");
      mrm.getNewRecord(0).getField("CANCELLED").setString("F");


      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MRN_NUM", mrnNum);
      foreignKeyValues.put("RCV_UNIT_ID",ownerId);
      // These key values are applied to both the MRM and MRN saves. The note is therefore stored
      // as already received by the owner and as having its MRN generated.
      foreignKeyValues.put("RCV_UNIT_INVD","T");
      foreignKeyValues.put("MRN_GEN","T");

      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MRM";
      resolveHelper.option = 1;
      // Delivered, received and checker columns are left out of the header save so that add cannot
      // set them.
      resolveHelper.omitFields = new String[]{
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME"};
      resolveHelper.save(mrm);

      resolveHelper.table = "MRN";
      // The same header record set is written a second time into MRN, keeping the MRM and MRN
      // headers in step. omitFields and the key values from the MRM save still apply.
      resolveHelper.save(mrm);

      if (mrmDtl.recordCount() > 0) {
        resolveHelper.table = "MRM_DTL";
        // The details are keyed only by MRM_NUM. Clearing the map keeps the owner and MRN keys
        // from being pushed into detail rows.
        foreignKeyValues.clear();
        foreignKeyValues.put("MRM_NUM", mrmNum);
        // Delivered and received line columns are left out, so new lines start without them.
        resolveHelper.omitFields = new String[]{"DELIV_QTY", "DELIV_VAL", "RCV_QTY","RCV_VAL"};
        resolveHelper.save(mrmDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

        // The QTY and VAL columns of the saved details are summed into the header's TTL_QTY and
        // TTL_VAL. For example, rows of 3 and 2 give TTL_QTY 5.
        Object[] values = resolveHelper.aggregate(aggregates, "MRM");
        // The aggregated totals are copied into the header record so that the returned delta shows
        // the stored totals.
        if (mrm.recordCount() == 1) {
          mrm.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mrm.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      // Three slots are allocated but only the first two are filled. Callers read header changes
      // from index 0 and detail changes from index 1.
      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      // Header changes go to slot 0 and line changes to slot 1 of the returned array.
      RecordSetHelper.saveToDeltaRecordSet(mrm, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mrmDtl, dss[1]);

      retArgs.value = dss;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      success = false;
      // On any failure the whole transaction is marked for rollback, so a partial save of MRM, MRN
      // or details does not persist. false is returned with the formatted message.
      TxUnit.setRollback();
    }
    return success;
  }

  /**
   * @see com.jalratro.crosslink.material.selfsupply.homeintf.MaterialReturnNoteHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean modify(Object key, Object arg, VariantHolder<Object> retKey, VariantHolder<Object> retArgs,
                        VariantHolder<String> message) throws RemoteException {
    boolean success = true;
    try {
      DeltaRecordSet mrm = ( (DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mrmDtl = ( (DeltaRecordSet[]) arg)[1];

      // modify accepts exactly one header row in state 2, a modified row. The old record is read
      // later for MRM_NUM, MGB_GEN and MRN_TYPE.
      if (mrm.recordCount() != 1 || mrm.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      // rcvUnitId holds DELIV_UNIT_ID from the new record. It is the id used for the VENDER
      // privilege and for rekeying the give-back note.
      BigDecimal rcvUnitId = mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber();
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDER")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      } else {
        if (!sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", mrm.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_RETURN_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception(message.value);
        }
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      // mrnNo1 is the current note number from key; mrmNo1 stays null unless the MRM number
      // changes below.
      String mrnNo1 = (String) ((Object[]) key)[1];
      String mrmNo1 = null;

      // An empty retKey means the key is unchanged. Otherwise, when the owner or the number
      // differs, the MRN key is renamed first.
      if (retKey.value == null) {
        retKey.value = key;
      } else {
        BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
        String mrmNo = (String) ((Object[]) retKey.value)[1];
        // The key counts as changed when the owner differs in a numeric comparison or the number
        // differs. For example, owner 5 and 5.0 compare equal, so only the number decides.
        if (!(ownerId.compareTo((BigDecimal) ((Object[]) key)[0]) == 0 &&
              mrnNo1.equals(mrmNo))) {
          resolveHelper.table = "MRN";
          // changeKey runs before the locks below, so the lock then finds the note under its new
          // key.
          resolveHelper.changeKey(key, retKey.value);

          boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
              "MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
          // In unique-numbering mode the MRM number follows the renamed MRN number, along with its
          // MGB and MRM_DTL children. An MGB already generated from this note is also rekeyed,
          // under the delivering unit.
          if (isUniqueNumbered) {
            resolveHelper.table = "MRM";
            resolveHelper.childTables = new String[] {"MGB","MRM_DTL"};
            // The MRM key moves from the old note number to the new one, which matches the MRM
            // number only under unique numbering.
            resolveHelper.changeKey(mrnNo1, mrmNo);
            mrmNo1 = mrmNo;

            if (BoolStr.getBoolean(mrm.getOldRecord(0).getField("MGB_GEN").getString())) {
              resolveHelper.table = "MGB";
              // The give-back note is keyed by the delivering unit from the new record, moving
              // from the old number to the new one.
              resolveHelper.changeKey(new Object[]{rcvUnitId, mrnNo1},
                                      new Object[]{rcvUnitId, mrmNo});
            }
          }

        }
      }

      BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
      String mrnNo = (String) ((Object[]) retKey.value)[1];

      String mrmNo = null;

      // Without a rename, the existing MRM number is kept, so the client cannot change MRM_NUM
      // directly.
      if (mrmNo1 == null) {
        mrmNo = mrm.getOldRecord(0).getField("MRM_NUM").getString();
      }
      else {
        mrmNo = mrmNo1;
      }

      mrm.getNewRecord(0).getField("MRM_NUM").setString(mrmNo);

      // Once a give-back note exists, DELIV_UNIT_ID cannot change: the old value is copied back
      // over the new one.
      if(BoolStr.getBoolean(mrm.getOldRecord(0).getField("MGB_GEN").getString()) ){
        mrm.getNewRecord(0).getField("DELIV_UNIT_ID").copyFrom(
            mrm.getOldRecord(0).getField("DELIV_UNIT_ID"));
      }

      boolean deliverUnitInvalid = false;
      if (!mrm.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = WaiterFactory.getWaiter(SysDomainHome.class).get(
            mrm.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mrm.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The no-op UPDATE takes a row lock on the MRN header and matches only if it is not
      // suspended. A count other than 1 means the note is missing or suspended, and the modify
      // stops before any save.
      statement.prepare("UPDATE MRN SET SUSPENDED = SUSPENDED " +
                        "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND " +
                        "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("MRN_NUM", mrnNo);
      statement.setString("SUSPENDED", "F");
      // Exactly one row is required here, while most other methods only reject zero.
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MRN"),
                                                 mrnNo));
      }
      // The second no-op UPDATE locks the MRM header and allows the change only while PROGRESS is
      // still "PG" and the note is not cancelled. The error message names the MRN document even
      // when this MRM check fails.
      statement.prepare(
          "UPDATE MRM SET PROGRESS = PROGRESS " +
          "WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND " +
          "CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNo);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MRN"),
                                                 mrnNo));
      }

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();


      if(mrm.getNewRecord(0).getField("DOC_DATE").isNull()){
          mrm.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mrm.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mrm.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mrm.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mrm.getNewRecord(0).getField("OP_TIME").setTimestamp(time);

      resolveHelper.table = "MRM";
      resolveHelper.option = 1;
      // MRM is saved under the chosen MRM number, then the same header is saved to MRN under owner
      // and note number with the same omitted fields.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MRM_NUM", mrmNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Status, progress, generation flags and received or delivered totals are omitted so that a
      // modify never overwrites them.
      resolveHelper.omitFields = new String[] {
          "RCV_UNIT_ID", "RCV_UNIT_INVD", "MGB_AUTO_GEN",
          "MGB_GEN","MGB_AUTO_CHK","MRN_GEN",
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME","PROGRESS",
          "EFFECTIVE","SUSPENDED","CANCELLED"};
      resolveHelper.save(mrm);

      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MRN_NUM", mrnNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MRN";
      resolveHelper.save(mrm);

      if (mrmDtl.recordCount() > 0) {
        resolveHelper.table = "MRM_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("MRM_NUM", mrmNo);

        // As in add, a modify never writes delivered or received line columns.
        resolveHelper.omitFields = new String[]{"DELIV_QTY","DELIV_VAL","RCV_QTY","RCV_VAL"};
        resolveHelper.save(mrmDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0,
                                                    "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0,
                                                    "VAL", "TTL_VAL");

        Object[] values = resolveHelper.aggregate(aggregates, "MRM");
        if (mrm.recordCount() == 1) {
          mrm.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mrm.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mrm, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mrmDtl, dss[1]);

      retArgs.value = dss;

      // getPeerKey reads with the original key and returns null on any failure; the give-back note
      // type is then left alone.
      Object[] peerKey = (Object[]) getPeerKey(key);
      BigDecimal unitId = null;
      String mgbNum = null;
      if (peerKey != null) {
        unitId = (BigDecimal) peerKey[0];
        mgbNum = (String) peerKey[1];
      }
      if (unitId != null && mgbNum != null) {
        String oldMrnType = mrm.getOldRecord(0).getField("MRN_TYPE").getString();
        // A changed MRN_TYPE looks up the MGB_TYPE for the new MRM_TYPE and writes it to the
        // give-back note.
        if (!mrm.getNewRecord(0).getField("MRN_TYPE").getString().equals(oldMrnType)) {
          String mrmType = mrm.getNewRecord(0).getField("MRM_TYPE").getString();
          statement.prepare("SELECT MGB_TYPE FROM MGB_TYPE  WHERE MRM_TYPE = :MRM_TYPE ");
          statement.setString("MRM_TYPE", mrmType);
          ResultSet rs = statement.executeQuery();
          if (!rs.next()) {
            // A missing mapping aborts the modify with a message from this package's resource
            // bundle, filled with the MRM type.
            throw new Exception(MessageFormat.format(
                resourceBundle.getString("MSG_MGB_TYPE_NOT_EXISTS"), new Object[] {
                mrmType}));
          }
          String mgbType = rs.getString("MGB_TYPE");
          rs.close();

          statement.prepare("UPDATE MGB SET MGB_TYPE = :MGB_TYPE WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
          statement.setString("MGB_TYPE", mgbType);
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("MGB_NUM", mgbNum);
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
   * The header joins MRN with its MRM document. Warehouse, delivering-unit and person lookups are
   * outer joins so a note with missing references still returns a row.
   */
  private static final String headerQuery
      = "SELECT A.UNIT_ID, "
      + "C.UNIT_CODE, "
      + "C.UNIT_NAME, "
      + "A.MRN_NUM, "
      + "A.MRM_NUM, "
      + "B.DOC_DATE, "
      + "A.MRN_TYPE, "
      + "B.MRM_TYPE, "
      + "A.REL_DOC_TYPE, "
      + "A.REL_DOC_UNIT_ID, "
      + "A.REL_DOC_NUM, "
      + "B.RCV_WAREH_ID, "
      + "D.UNIT_NUM AS RCV_WAREH_NUM, "
      + "E.UNIT_NAME AS RCV_WAREH_NAME, "
      + "B.MRN_AUTO_GEN, "
      + "B.MRN_AUTO_CHK, "
      + "B.EP_CLS_ID,F.PROD_CLS_CODE AS EP_CLS_CODE, "
      + "F.PROD_NAME AS EP_NAME, "
      + "B.DELIV_UNIT_ID, "
      + "G.UNIT_NUM AS DELIV_UNIT_NUM, "
      + "H.UNIT_NAME AS DELIV_UNIT_NAME, "
      + "B.DELIV_WAREH_ID, "
      + "I.UNIT_NUM AS DELIV_WAREH_NUM, "
      + "J.UNIT_NAME AS DELIV_WAREH_NAME, "
      + "B.DELIV_UNIT_INVD, "
      + "B.MGB_AUTO_GEN, "
      + "B.MGB_GEN, "
      + "B.MGB_AUTO_CHK, "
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
      + "MRN A "
      + "INNER JOIN "
      + "MRM B "
      + "ON (A.MRM_NUM = B.MRM_NUM)) "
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
   * Detail lines are stored against the MRM document, and are reached through the note's MRM_NUM.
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
      + "MRN A "
      + "INNER JOIN "
      + "MRM_DTL B "
      + "ON (A.MRM_NUM = B.MRM_NUM)) "
      + "INNER JOIN "
      + "PRODUCT C "
      + "ON (B.PROD_ID = C.PROD_ID)) "
      + "INNER JOIN "
      + "PROD_CLS D "
      + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";


  /**
   * Abolishes a customer-supplied material return note given a key of {unit ID, note number}.
   * Returns false with the message in errorHelper on any failure, after marking the transaction
   * for rollback.
   */
  private boolean abolish2(Object key,
                           VariantHolder<String> errorHelper) {
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
      String mrnNum = (String) ((Object[]) key)[1];
      NamedStatement namedStatement
          = new NamedStatement(TxUnit.getConnection());
      // Touches the note only when it is not suspended; no row updated means it cannot be abolished
      namedStatement.prepare("UPDATE MRN "
                             + "SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM "
                             + "AND SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MRN_NUM", mrnNum);
      namedStatement.setString("SUSPENDED", "F");
      // Zero rows means the note is missing or already suspended; the exception is caught below,
      // so the caller gets false and the transaction is rolled back.
      if (namedStatement.executeUpdate() == 0) {
		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                				  DataModel.getDefault().getCaption("MRN"),
                				  mrnNum));
	  }
      namedStatement.prepare("SELECT B.RCV_WAREH_ID FROM (MRN A"
                             + "  INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
                             + "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MRN_NUM", mrnNum);
      ResultSet rs = namedStatement.executeQuery();
      // The note was just matched by the lock above, so one row is expected and the result of
      // next() is not checked.
      rs.next();
      // The note was matched by the update above, so this row is expected to exist and the result
      // of next() is not checked.
      BigDecimal warehID = rs.getBigDecimal("RCV_WAREH_ID");
      // A note with no receiving warehouse falls back to its own unit as the stock location, so
      // the pending entry is cleared against the unit itself.
      if (warehID == null) {
        warehID = unitID;
      }
      rs.close();
      StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
      // Undo order is stock pending entry, then supply balance, then the goods-receiving task; a
      // failure at any step throws and rolls back the whole transaction, including the touch
      // above.
      if (!stockHome.deregisterPending(warehID, "EP", "MRN", unitID, mrnNum, errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      SupplyHome supplyHome = WaiterFactory.getWaiter(
          SupplyHome.class);
      if (!supplyHome.deregister(unitID, "MRN", mrnNum,
                                 errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      // deregisterTask does nothing when the note has no MRM row.
      deregisterTask(key);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHelper);
      TxUnit.setRollback();
    }
    // Reached only after the catch, so every failure path returns false.
    return false;
  }

  /**
   * Registers a goods-receiving task for the note in the current transaction. Failures are thrown
   * so the caller decides on rollback.
   */
  private void registerTask(Object key, Boolean autoExecute) throws Exception {
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mrnNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    // RCV_UNIT_ID is the owner of the receiving warehouse from the outer join; the received and
    // delivered totals are read as 0 when null.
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
                           + "FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");

    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MRN_NUM", mrnNum);

    ResultSet resultSet = namedStatement.executeQuery();
    // If no note matches the key, no task is registered and no error is raised.
    if (resultSet.next()) {
      HashMap<String, Object> taskData = new HashMap<String, Object> ();
      // WAREH_ID is the raw RCV_WAREH_ID and can be null, unlike the unit fallback used for
      // pending stock.
      taskData.put("WAREH_ID", resultSet.getBigDecimal("RCV_WAREH_ID"));
      taskData.put("TASK_DOC_DATE", resultSet.getDate("DOC_DATE"));
      taskData.put("RCV_MODE", "MTRT");
      taskData.put("DELIV_UNIT_ID", resultSet.getBigDecimal("DELIV_UNIT_ID"));
      taskData.put("DELIV_WAREH_ID", resultSet.getBigDecimal("DELIV_WAREH_ID"));
      taskData.put("MULTI_IMPL", "F");

      BigDecimal qty;
      BigDecimal val;

      // When the delivering unit has invoiced, the open amount is based on the delivered totals;
      // otherwise it is based on the note's own totals.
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

      // The task carries only what is still to be received, e.g. a total of 100 with 30 already
      // received gives 70; the query maps null received and delivered totals to 0 so the
      // subtraction has a value.
      taskData.put("TTL_QTY", qty.subtract(rcvQty));
      // Value follows the same rule; for example, a value of 250 with 100 received gives 150.
      taskData.put("TTL_VAL", val.subtract(rcvVal));

      // A null flag leaves AUTO_EXEC out of the task data entirely, rather than writing a false
      // value.
      if (autoExecute != null) {
        taskData.put("AUTO_EXEC", BoolStr.getString(autoExecute));
      }

      taskData.put("REMARKS", resultSet.getString("REMARKS"));

      // The task is filed under the owner of the receiving warehouse; with no warehouse or no
      // owner it is filed under the note's own unit, matching the lookup in deregisterTask.
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);
      VariantHolder result = new VariantHolder();
      // The task is filed under ownerID with document type MRN and the note's unit and number; on
      // failure the result holder carries the error text.
      if (!goodsReceivingTaskHome.register(
          ownerID, "MRN", unitID,
          mrnNum, taskData, result)) {
        throw new Exception( (String) result.value);
      }
    }

    namedStatement.close();
  }

  /**
   * Removes the goods-receiving task created by registerTask for the same key.
   */
  private void deregisterTask(Object key) throws Exception{
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mrnNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    namedStatement.prepare("SELECT C.OWNER_ID AS RCV_UNIT_ID "
                           + "FROM (MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MRN_NUM", mrnNum);
    ResultSet resultSet = namedStatement.executeQuery();
    // As with registration, a missing note is silently skipped, and the owner lookup must match
    // registerTask so the same task is removed.
    if (resultSet.next()) {
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);

      VariantHolder result = new VariantHolder();
      // The key parts match registerTask: owner, MRN, unit id and note number.
      if (!goodsReceivingTaskHome.deregister(ownerID, "MRN",
                                             unitID, mrnNum, result)) {
        throw new Exception( (String) result.value);
      }
    }
    namedStatement.close();
  }

  /**
   * Fills the header and detail record sets with column layouts only. A null holder value gets two
   * fresh sets, while a null entry inside a supplied array is skipped.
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
        // The always-false condition returns no rows, so only the column metadata is loaded.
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
    // No rollback is marked, because only structure queries ran.
    return false;
  }

  /**
   * @param criteria Object[] {UnitId, String MRNNum}
   * @param recordSets RecordSet[0]: Resulting MRNHdr record, RecordSet[1]:
   *        Resulting MRNDtl records
   * @param message message
   * @return boolean
   * @exception RemoteException
   */
  @Override
  public boolean get(Object criteria, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      // criteria must be an Object[] holding the unit id at 0 and the note number at 1.
      BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
      String mrnNum = (String) ((Object[]) criteria)[1];

      // The two record sets are created only when the holder is present but empty; a caller
      // passing its own array keeps it, and its element 0 and 1 must both be RecordSet
      // instances.
      if ((recordSets != null) && (recordSets.value == null)) {
        recordSets.value = new RecordSet[2];
        ((RecordSet[]) recordSets.value)[0] = new TransientRecordSet();
        ((RecordSet[]) recordSets.value)[1] = new TransientRecordSet();
      }

      // With a null holder nothing is loaded and the method only reports whether the note
      // exists.
      RecordSet mrnHdr = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[0];
      RecordSet mrnDtl = (recordSets == null) ? null : ((RecordSet[]) recordSets.value)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The columns and joins match headerQuery, so getStructure describes the same header layout
      // that this query loads.
      stmt.prepare(
          "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MRN_NUM, A.MRM_NUM, B.DOC_DATE, " +
          "A.MRN_TYPE, B.MRM_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, " +
          "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, " +
          "B.MRN_AUTO_GEN, B.MRN_AUTO_CHK, B.EP_CLS_ID," +
          "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, " +
          "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, " +
          "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, " +
          "B.DELIV_UNIT_INVD, B.MGB_AUTO_GEN, B.MGB_GEN, B.MGB_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, " +
          "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, " +
          "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, " +
          "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
          "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM " +
          "((((((((((((((" +
          "MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) " +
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
        "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("MRN_NUM", mrnNum);

      boolean succeeded;
      ResultSet rs = stmt.executeQuery();

      // Existence is judged from the header query alone: loaded rows when a header set is
      // given, otherwise the first row of the result set.
      if (mrnHdr != null) {
        RecordSetHelper.loadFromResultSet(rs, mrnHdr);
        succeeded = (mrnHdr.recordCount() > 0);
      } else {
        succeeded = rs.next();
      }


      // Detail rows are loaded even when the header was not found, in which case the detail
      // set stays empty because both queries filter on the same unit and number.
      if (mrnDtl != null) {
        // The statement is reused for the detail query, so both parameters are bound again
        // after prepare.
        stmt.prepare(
            DocProductClassSQLExtender.extend(
                DocProductClassSQLExtender.getFormula("MRN"),
                "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
                "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, " +
                "C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, " +
                "B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.QTY, B.VAL, B.DELIV_QTY, B.DELIV_VAL, " +
                "B.RCV_QTY, B.RCV_VAL, B.REMARKS " +
                "FROM (((" +
                "MRN A INNER JOIN MRM_DTL B ON (A.MRM_NUM = B.MRM_NUM)) " +
                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
                "D;C") +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.MRN_NUM = :MRN_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("MRN_NUM", mrnNum);

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), mrnDtl);
      }

      // On a missing note the message names the document caption and the requested number;
      // no exception is thrown, the caller only sees false.
      if (!succeeded) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("MRN"), mrnNum);
      }

      return succeeded;
    } catch (Exception e) {
      // Any failure in get is rethrown as RemoteException, unlike list which reports it
      // through message and returns false.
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
    try {
      // The MATERIAL feature check runs first, so a disabled feature fails through the catch
      // before any privilege lookup or query.
      AttributeJudger.checkEnabled("MATERIAL");
      // output.value must already hold a RecordSet; the rows are loaded into the caller's object.
      RecordSet records = (RecordSet) output.value;
      // Maps the public field names of the criteria to the qualified columns of the list
      // query, so composeSql can turn filters and sorting on these names into SQL; each
      // value must match the select list and aliases below.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("MRN_NUM", "A.MRN_NUM");
      fieldMap.put("MRM_NUM", "A.MRM_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("MRN_TYPE", "A.MRN_TYPE");
      fieldMap.put("MRM_TYPE", "B.MRM_TYPE");
      fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("MRN_AUTO_GEN", "B.MRN_AUTO_GEN");
      fieldMap.put("MRN_AUTO_CHK", "B.MRN_AUTO_CHK");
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
      fieldMap.put("MGB_AUTO_GEN", "B.MGB_AUTO_GEN");
      fieldMap.put("MGB_GEN", "B.MGB_GEN");
      fieldMap.put("MGB_AUTO_CHK", "B.MGB_AUTO_CHK");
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
    // Passing null as the first argument examines the privilege for the current session user;
    // a false result aborts the listing with the returned message.
    if (!sysUserPaHome.examine(null, "MATERIAL_RETURN_NOTE_VIEW", privEnabled,
                   privObjectIds, message
                   )) {
      throw new Exception(
        message.value);
    }
    // When the privilege is not enabled for all units, the list is limited to the unit ids
    // returned by examine; they are appended as literal numbers, so an empty array yields
    // "A.UNIT_ID IN ()", and the caller receives the database error through the catch below.
    if (!(Boolean) privEnabled.value) {
      BigDecimal[] objIds = (BigDecimal[]) privObjectIds.value;
      // ownerCondition always starts with the unit filter here, so this check is always true;
      // it keeps each added clause joined by AND if the initial condition is ever emptied.
      if (ownerCondition.length() > 0) {
      ownerCondition.append(" AND ");
      }
      // For example, ids 3 and 7 give A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN (3,7)).
      ownerCondition.append("(A.UNIT_ID IN (");
      for (int i = 0; i < objIds.length; i++) {
      if (i > 0) {
        ownerCondition.append(",");
      }
      ownerCondition.append(objIds[i]);
      }
      ownerCondition.append("))");
    }
    VariantHolder startingdateValue = new VariantHolder();
    // The starting date limit applies only when the user has one set; a null value leaves the
    // date unrestricted.
    if (!sysUserPaHome.
      getStartingDate(null, startingdateValue, message)) {
      throw new Exception(
        message.value);
    }
    if (startingdateValue.value != null) {
      if (ownerCondition.length() > 0) {
        ownerCondition.append(" AND ");
        }
            
      java.util.Date docDate = (Date) startingdateValue.value;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      // The starting date is written into the SQL text as a yyyyMMdd literal, not bound; for
      // example a starting date in the year 2023, month 3, day 7 becomes
      // $STRTODATE$('20230307'), so only documents dated on or after that day are listed.
      ownerCondition.append("(B.DOC_DATE >= $STRTODATE$('" +
        sdf.format(docDate) + "'))");
    }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The empty arguments and "MRN_NUM" are passed straight to composeSql together with
      // the criteria, the owner condition and the field map.
      ProvideHelper.composeSql(
          stmt,
          "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MRN_NUM, A.MRM_NUM, B.DOC_DATE, "
              + "A.MRN_TYPE, B.MRM_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, "
              + "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
              + "B.MRN_AUTO_GEN, B.MRN_AUTO_CHK, B.EP_CLS_ID,"
              + "F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, "
              + "B.DELIV_UNIT_ID, G.UNIT_NUM AS DELIV_UNIT_NUM, H.UNIT_NAME AS DELIV_UNIT_NAME, "
              + "B.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, J.UNIT_NAME AS DELIV_WAREH_NAME, "
              + "B.DELIV_UNIT_INVD, B.MGB_AUTO_GEN, B.MGB_GEN, B.MGB_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, "
              + "B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, "
              + "B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, "
              + "A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
              + "B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM "
              + "((((((((((((((" +
            "MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) " +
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
              ownerCondition.toString(), "", "", "MRN_NUM", criteria,
              fieldMap);

      // UNIT_ID in the list query is bound from the session's OWNER_ID topic, not from the
      // criteria, so a caller can only list notes of the unit it is logged in as.
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID"));

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

      return true;
    } catch (Exception e) {
      // No rollback is marked, because the method only reads.
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * key must be an Object[] of {unit id as BigDecimal, note number as String}. Any other shape
   * throws a ClassCastException, which the catch block turns into a false return.
   */
  public boolean remove(Object key, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mrnNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be removed while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // This update sets SUSPENDED to its own value, so no data changes. It touches exactly
      // one row only when the note exists and is not suspended. The update also takes a row
      // lock that holds until the transaction ends.
      ns.prepare(
          "UPDATE MRN SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ns.setString("SUSPENDED", "F");
      // Remove requires exactly one matched row. A missing note matches 0 rows and is
      // refused with the "can not be deleted" message.
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      ns.prepare("SELECT MRM_NUM FROM MRN " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ResultSet rs = ns.executeQuery();
      // The result of next() is not checked. The lock step above already proved the note
      // exists, so a row is expected here.
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      // Warehouse and delivering unit are read before the state guard so that the privilege check
      // can use them.
      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MRM " +
          "WHERE MRM_NUM = :MRM_NUM");
      ns.setString("MRM_NUM", mrmNum);
      ResultSet rs2 = ns.executeQuery();
      rs2.next();
      BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
      rs2.close();

      // Clearing MRN_GEN acts as a state guard. It only succeeds while the MRM is not
      // cancelled and its PROGRESS is PG or CN. Any other state matches 0 rows and refuses
      // the delete.
      ns.prepare("UPDATE MRM SET MRN_GEN = :NEW_MRN_GEN " +
          "WHERE MRM_NUM = :MRM_NUM AND " +
          "PROGRESS IN (:PROG_1, :PROG_2) AND " +
          "CANCELLED = :CANCELLED");
      ns.setString("NEW_MRN_GEN", "F");
      ns.setString("MRM_NUM", mrmNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      // data privilege check by warehouse and/or vendee
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome paramHome =
          WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = paramHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      // The parameter chooses which ids the delete privilege is checked against: WAREHOUSE,
      // VENDER, or both. The value is compared with equals, so a null parameter would throw
      // and the call would return false.
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     receiveWarehId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDER")) {
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDER")) {
        // Both checks must pass. Because || short-circuits, message holds the text of
        // whichever check failed first.
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     receiveWarehId, message) ||
          !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      } else {
        // This is the fallback for any other parameter value: either id passing is enough.
        // The call is refused only when both checks fail, so message holds the second
        // check's text.
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     receiveWarehId, message) &&
          !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_DELETE",
                     delivUnitId, message))
          throw new Exception(message.value);
      }

      // The note row is deleted only after the state guard and the privilege checks have
      // both passed.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "MRN";
      // removeByKey deletes the MRN row using the same key array the method received.
      rh.removeByKey(key);

      // The MRM is read again after the note is removed. The LEFT OUTER JOIN leaves MGB_NUM
      // null when no give-back note exists, and more than one MGB row would yield several rows,
      // of which only the first is read.
      ns.prepare("SELECT A.MGB_AUTO_GEN, A.MGB_GEN, A.DELIV_UNIT_ID, B.MGB_NUM " +
             "FROM MRM A LEFT OUTER JOIN MGB B ON (A.MRM_NUM = B.MRM_NUM) " +
             "WHERE A.MRM_NUM = :MRM_NUM");
      ns.setString("MRM_NUM", mrmNum);
      ResultSet rs3 = ns.executeQuery();
      rs3.next();
      boolean mgbAutoGen = BoolStr.getBoolean(rs3.getString("MGB_AUTO_GEN"));
      boolean mgbGen = BoolStr.getBoolean(rs3.getString("MGB_GEN"));
      // This overwrites the DELIV_UNIT_ID read earlier with the value from this later query,
      // which is used as the key for the give-back note removal below.
      delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
      String mgbNum = rs3.getString("MGB_NUM");
      rs3.close();

      if (mgbAutoGen && mgbGen) {
        MaterialGiveBackNoteHome mgbHome = WaiterFactory.getWaiter(MaterialGiveBackNoteHome.class);
        if (!mgbHome.remove(new Object[] {delivUnitId, mgbNum}, message))
          throw new Exception(message.value);
        // Clearing mgbGen lets the transfer and its lines be deleted below now that the give-back
        // note is gone.
        mgbGen = false;
      }

      // The MRM and its detail lines are deleted only when no give-back note still references
      // them. The detail lines go first so that no lines are left without a header.
      if (!mgbGen) {
        ns.prepare("DELETE FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM");
        ns.setString("MRM_NUM", mrmNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM MRM WHERE MRM_NUM = :MRM_NUM");
        ns.setString("MRM_NUM", mrmNum);
        ns.executeUpdate();
      }

      // The audit record carries the session's OWNER_CODE and the note number, and is
      // recorded under the note's unit id.
      Object[] argument = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        mrnNum
      };
      SysAuditHome sysAuditHome =
          WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(unitId, "MATERIAL_RETURN_NOTE_DELETE", argument);
    } catch (Exception e) {
      // All failures, including the privilege checks and the cast of key, end up here.
      // Rolling back undoes the note deletion and any give-back note removal already done in
      // this transaction.
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Moves the note's transfer from PG to CN. Before that it applies the note lock, the privilege
   * check and the optional edition, zero-line and empty-detail rules. Afterwards it may confirm a
   * give-back candidate, and it always broadcasts the confirmation.
   */
  public boolean confirm(Object key, VariantHolder<Object> info, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mrnNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be confirmed while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE MRN SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ns.setString("SUSPENDED", "F");
      // Confirm accepts any matched row count other than 0, unlike remove, which demands
      // exactly one.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      ns.prepare("SELECT MRM_NUM FROM MRN " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MRM " +
          "WHERE MRM_NUM = :MRM_NUM");
      ns.setString("MRM_NUM", mrmNum);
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
      String dataPrivilege = paramHome.getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                     receiveWarehId, message))
           throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDER")) {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDER")) {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                    receiveWarehId, message) ||
           !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                    receiveWarehId, message) &&
           !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_CONFIRM",
                    delivUnitId, message))
          throw new Exception(message.value);
      }

      // global edition
      String productGlobalEdition =
          paramHome.getValue("PRODUCT_GLOBAL_EDITION");
      PatternedCodeTable pct = new PatternedCodeTable(
          paramHome.getValue("DOC_GLOBAL_EDITION_ENABLED"));
      // The per-document flag is read even when no global edition is configured; it only matters
      // when productGlobalEdition is not empty.
      boolean docGlobalEditionEnabled = BoolStr.getBoolean(
          pct.get(new String[] {"MRN"}, null));
      // This check applies only when a global product edition is set and the MRN document
      // type is not enabled for it. In that case any detail line whose product has that
      // edition blocks the confirm.
      if (productGlobalEdition.length() > 0 && !docGlobalEditionEnabled) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL A INNER JOIN " +
               "PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
               "WHERE MRM_NUM = :MRM_NUM AND " +
               "B.EDITION = :EDITION");
        ns.setString("MRM_NUM", mrmNum);
        ns.setString("EDITION", productGlobalEdition);
        ResultSet rs3 = ns.executeQuery();
        if (rs3.next() && (rs3.getInt("CNT") > 0))
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("MRN"), mrnNum));
      }

      // Both settings are looked up per document type with the key MRN.
      boolean clear = BoolStr.getBoolean(new PatternedCodeTable(
          paramHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(
          new String[] {"MRN"}, null));
      boolean check = BoolStr.getBoolean(new PatternedCodeTable(
          paramHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(
          new String[] {"MRN"}, null));

      // The clear step runs before the empty check, so a document with only zero-quantity
      // lines counts as empty when both settings are on. For example, three lines with QTY 0
      // are deleted and the count becomes 0.
      if (clear) { //clear zero qty detail
        ns.prepare("DELETE FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM AND QTY = 0");
        ns.setString("MRM_NUM", mrmNum);
        ns.executeUpdate();
      }

      if (check) { //check empty
        ns.prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM");
        ns.setString("MRM_NUM", mrmNum);
        ResultSet countRs = ns.executeQuery();
        // An empty result or a count of 0 both refuse the confirm. The message is set here
        // before the throw, and the catch block then reformats it.
        if (!countRs.next() || (countRs.getInt("CNT") == 0)) {
          message.value = MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("MRN"), mrnNum);
          throw new Exception(message.value);
        }
        countRs.close();
      }

      // progress
      ns.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS " +
          "WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ns.setString("MRM_NUM", mrmNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      // Confirming moves PROGRESS from PG to CN, and only on a non-cancelled MRM. A second
      // confirm finds PROGRESS already CN, matches 0 rows and fails, so a note cannot be
      // confirmed twice.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      // delivUnitId is read again here and replaces the value used for the privilege check.
      ns.prepare(
          "SELECT DELIV_UNIT_ID, DELIV_UNIT_INVD, MGB_AUTO_GEN, MGB_GEN FROM MRM " +
          "WHERE MRM_NUM = :MRM_NUM");
      ns.setString("MRM_NUM", mrmNum);
      ResultSet rs3 = ns.executeQuery();

      rs3.next();
      delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
      boolean delivUnitInvd =
          BoolStr.getBoolean(rs3.getString("DELIV_UNIT_INVD"));
      boolean mgbAutoGen =
          BoolStr.getBoolean(rs3.getString("MGB_AUTO_GEN"));
      boolean mgbGen =
          BoolStr.getBoolean(rs3.getString("MGB_GEN"));
      rs3.close();
      // A candidate give-back note is confirmed only when there is a delivering unit that is
      // marked DELIV_UNIT_INVD, auto-generation is on, and no give-back note has been generated
      // yet.
      if ((delivUnitId != null) && delivUnitInvd &&
        !mgbGen && mgbAutoGen) {
        MaterialGiveBackNoteHome materialGiveBackNoteHome =
            WaiterFactory.getWaiter(MaterialGiveBackNoteHome.class);
        // The give-back candidate is confirmed by transfer number in the same transaction, so a
        // failure there rolls back the confirm as well.
        if (!materialGiveBackNoteHome.confirmCandidate(mrmNum, new VariantHolder(), message))
          throw new Exception(message.value);
      }

      SysMessageHome sysMessageHome =
          WaiterFactory.getWaiter(SysMessageHome.class);
      // The broadcast is addressed to the note's unit with an unknown target id. Its last
      // argument is a key string such as "UNIT_ID=5;MRN_NUM=A1".
      sysMessageHome.broadcast("MATERIAL_RETURN_NOTE_CONFIRMED",
                   unitId,
                   Global.UNKNOWN_ID,
                   new Object[] {mrnNum},
                   "UNIT_ID=" + unitId + ";" +
                   "MRN_NUM=" + mrnNum);

      // When info is null the method just returns true. Otherwise it re-reads the note
      // through the service and returns that call's result, so a failed read also reports
      // failure.
      return (info == null) ? true :
          WaiterFactory.getWaiter(MaterialReturnNoteHome.class).
          get(key, info, message);
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Redo reverses confirm: PROGRESS goes from CN back to PG under the same suspension lock and
   * privilege rules, using the REDO privilege.
   */
  public boolean redo(Object key, VariantHolder<Object> info, VariantHolder<String> message)
      throws RemoteException {
    try {
      final BigDecimal unitId =
          (BigDecimal) ((Object[]) key)[0];
      final String mrnNum =
          (String) ((Object[]) key)[1];

      // lock the note; it can not be redone while suspended
      final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE MRN SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      ns.prepare("SELECT MRM_NUM FROM MRN " +
          "WHERE UNIT_ID = :UNIT_ID AND MRN_NUM = :MRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MRN_NUM", mrnNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MRM " +
          "WHERE MRM_NUM = :MRM_NUM");
      ns.setString("MRM_NUM", mrmNum);
      ResultSet rs2 = ns.executeQuery();
      rs2.next();
      BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
      rs2.close();

      // data privilege check by warehouse and/or vendee
      SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      // Unlike confirm, redo does not apply the edition check, the zero-line check or the
      // empty-document check.
      String dataPrivilege = WaiterFactory.getWaiter(SysParameterHome.class).
                   getValue("SELF_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                     receiveWarehId, message))
           throw new Exception(message.value);
      } else if (dataPrivilege.equals("VENDER")) {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDER")) {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                    receiveWarehId, message) ||
           !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      } else {
         if (!userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                    receiveWarehId, message) &&
           !userPaHome.validate(null, "MATERIAL_RETURN_NOTE_REDO",
                    delivUnitId, message))
          throw new Exception(message.value);
      }

      // progress
      ns.prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS " +
          "WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ns.setString("MRM_NUM", mrmNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      // A redo on a note that is not confirmed, or whose MRM is cancelled, matches 0 rows
      // and fails.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MRN"), mrnNum));

      // Same result contract as confirm: with info given, the result of get decides the return
      // value.
      return (info == null) ? true :
          WaiterFactory.getWaiter(MaterialReturnNoteHome.class).
          get(key, info, message);
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }
}
