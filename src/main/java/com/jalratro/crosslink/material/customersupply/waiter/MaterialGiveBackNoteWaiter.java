/*
 * Handles the life of an MGB document, which is a row in MGB (keyed by unit and MGB number) joined
 * to an MRM header and its MRM_DTL lines. The public methods form a state machine on MRM.PROGRESS:
 * confirm moves PG to CN, redo moves it back, check leads to DK or CK, uncheck to RK or CN,
 * startDeliver and stopDeliver switch between CK and DG, and deliver and reverseDeliver switch
 * between DG and DD. Most transitions first run a no-op UPDATE guarded on MGB.SUSPENDED = 'F' and
 * a conditional MRM UPDATE, then test the row count, so that a wrong state fails before other work
 * starts. Along the way the note registers or releases pending stock, demand and a goods delivery
 * task, and it tells the peer MRN document through MaterialReturnNoteHome. Failures are put into
 * errMsg and the transaction is marked for rollback through TxUnit.
 */
package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialGiveBackNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialReturnNoteHome;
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
import java.util.ResourceBundle;

/**
 * Every public entry point reads its connection from TxUnit.getConnection(), so all statements,
 * and the nested calls made through WaiterFactory, run in the caller's transaction. The key is
 * always an Object[] of {unit id as BigDecimal, MGB number as String}. The only exceptions are
 * enquireTodo, which reads the unit from index 1, and confirmCandidate and getKeyByInnerId, which
 * take a bare MRM number.
 */
public class MaterialGiveBackNoteWaiter implements MaterialGiveBackNoteHome {

  /**
   * Bundle named after this package plus ".Res". It supplies only the MSG_MRN_TYPE_NOT_EXISTS text
   * that modify uses; every other message comes from DataModel sentences.
   */
  private static final ResourceBundle resources = ResourceBundle
      .getBundle(MaterialGiveBackNoteWaiter.class.getPackage().getName() + ".Res");

  /**
   * Master select shared by getStructure and get. MRM is joined with INNER JOIN, so an MGB row
   * whose MRM is missing returns no row. Warehouses, units, product class and people are LEFT
   * OUTER joined, so their display columns come back null when the ids are null. The string ends
   * with a space, and callers append "WHERE ..." straight after it, so that space must stay.
   */
  private static final String masterSql =
      "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MGB_NUM, A.MRM_NUM, B.DOC_DATE, A.MGB_TYPE, B.MRM_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, B.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, B.MGB_AUTO_GEN, B.MGB_AUTO_CHK, B.MGB_GEN, B.EP_CLS_ID, F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, B.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, B.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, B.RCV_UNIT_INVD, B.MRN_AUTO_GEN, B.MRN_GEN, B.MRN_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM ((((((((((((((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH E1 ON (B.DELIV_WAREH_ID = E1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.DELIV_UNIT_ID = G.OWNER_ID AND B.RCV_UNIT_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.RCV_UNIT_ID = H.UNIT_ID)) LEFT OUTER JOIN WAREH J1 ON (B.RCV_WAREH_ID = J1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT J ON (B.RCV_WAREH_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) ";

  /**
   * Detail select for a note's lines. PRODUCT and PROD_CLS use inner joins, so a line whose
   * product or class row is missing drops out of the result. There is no trailing space; callers
   * append WHERE right after the closing parenthesis.
   */
  private static final String detailSql =
      "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.QTY, B.VAL, B.DELIV_QTY, B.DELIV_VAL, B.RCV_QTY, B.RCV_VAL, B.REMARKS FROM (((MGB A INNER JOIN MRM_DTL B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

  public MaterialGiveBackNoteWaiter() {
  }

  /**
   * Cancels the stock and task bookings of a note: it deregisters pending stock and demand and
   * then the delivery task. It is called from abolish and from receivingUnitAbolished. It returns
   * false with errMsg set, and marks rollback, instead of throwing, so callers re-raise
   * errMsg.value themselves.
   */
  private boolean releaseStock(Object key, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Sets SUSPENDED to itself, so no data changes. The update count works as an existence and
      // not-suspended test. Here anything other than exactly one row fails, while the public
      // methods below accept any non-zero count.
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MGB"), num));

      // Release demand or pending
      statement
      .prepare("SELECT B.DELIV_WAREH_ID FROM (MGB A  INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))" +
               "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);

      ResultSet rs = statement.executeQuery();
      rs.next();

      // When the MRM has no delivery warehouse, the pending stock is taken to be held under the
      // owning unit id. This matches the fallback that check used when it registered the pending
      // stock.
      BigDecimal holdingWarehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
      if (holdingWarehouseId == null)
        holdingWarehouseId = owner_id;

      rs.close();

      StockHome stockHome = WaiterFactory
          .getWaiter(StockHome.class);
      // "BK;CM" covers both pending stock types that check or reverseDeliver can register, so the
      // release works whatever DOC_STOCK_TYPE_HOLDING held at that time.
      if (!stockHome.deregisterPending(holdingWarehouseId, "BK;CM", "MGB", owner_id, num,
          errMsg))
        throw new Exception(errMsg.value);

      DemandHome demandHome = WaiterFactory
          .getWaiter(DemandHome.class);
      if (!demandHome.deregister(owner_id, "MGB", num,
          errMsg))
        throw new Exception(errMsg.value);

      // Runs last; any exception from it reaches the catch below and is turned into errMsg and a
      // rollback.
      deregisterDeliveryTask(key);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Registers a goods delivery task for the note with the unit that owns the delivering warehouse.
   * When autoExecute is null, AUTO_EXEC is left out of the parameters. check and
   * receivingUnitChecked pass null; stopDeliver passes false. If the MGB/MRM row is not found,
   * nothing is registered and no error is raised.
   */
  private void registerDeliveryTask(Object key, Boolean autoExecute) throws Exception {
    BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
    String num = (String) ((Object[]) key)[1];

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    // WAREH is left joined to find the owner of the delivering warehouse. With no warehouse, or
    // with a warehouse row that is missing, DELIV_UNIT_ID is null and falls back to the note's own
    // unit below.
    statement.prepare("SELECT B.DOC_DATE, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID, B.RCV_UNIT_ID, B.RCV_WAREH_ID, B.TTL_QTY, B.TTL_VAL, B.REMARKS FROM (MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
    statement.setBigDecimal("UNIT_ID", owner_id);
    statement.setString("MGB_NUM", num);

    ResultSet rs = statement.executeQuery();

    if (rs.next()) {
      HashMap param = new HashMap();
      param.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
      param.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
      param.put("DELIV_MODE", "MTGB");
      param.put("RCV_UNIT_ID", rs.getBigDecimal("RCV_UNIT_ID"));
      param.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
      param.put("MULTI_IMPL", "F");
      param.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
      param.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
      // BoolStr turns the Boolean into the flag string the task expects. With stopDeliver's false,
      // the task is told not to execute on its own.
      if (autoExecute!=null)
          param.put("AUTO_EXEC", BoolStr.getString(autoExecute));
      param.put("REMARKS", rs.getString("REMARKS"));

      // Example: delivering warehouse 40 owned by unit 7 gives a task under unit 7. A note with no
      // warehouse and owner 3 gives a task under unit 3. deregisterDeliveryTask works out the same
      // unit, so the two calls reach the same task.
      BigDecimal deliv_unit_id = rs.getBigDecimal("DELIV_UNIT_ID");
      if (deliv_unit_id == null)
        deliv_unit_id = owner_id;

      rs.close();

      // Register goods delivery task here;
      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
          .getWaiter(GoodsDeliveryTaskHome.class);

      VariantHolder errMsg = new VariantHolder();

      // The task is keyed by the delivering unit, the document type "MGB" and the note's own key.
      // deregisterDeliveryTask, suspend and resume must pass the same four values to reach it.
      if (!goodsDeliveryTaskHome.register(deliv_unit_id, "MGB", owner_id, num,
          param, errMsg))
        throw new Exception((String) errMsg.value);
    }
    statement.close();
  }

  /**
   * Undoes registerDeliveryTask. It uses the same owner lookup and the same fallback to the note's
   * unit, so it targets the task registered earlier. If the note row is missing it does nothing.
   */
  private void deregisterDeliveryTask(Object key) throws Exception {
    BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
    String num = (String) ((Object[]) key)[1];

    NamedStatement statement = new NamedStatement(TxUnit.getConnection());

    statement.prepare("SELECT C.OWNER_ID AS DELIV_UNIT_ID FROM (MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
    statement.setBigDecimal("UNIT_ID", owner_id);
    statement.setString("MGB_NUM", num);

    ResultSet rs = statement.executeQuery();
    if (rs.next()) {
      BigDecimal deliv_unit_id = rs.getBigDecimal("DELIV_UNIT_ID");
      if (deliv_unit_id == null)
        deliv_unit_id = owner_id;

      rs.close();

      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
          .getWaiter(GoodsDeliveryTaskHome.class);
      VariantHolder errMsg = new VariantHolder();

      if (!goodsDeliveryTaskHome.deregister(deliv_unit_id, "MGB", owner_id,
          num, errMsg))
        throw new Exception((String) errMsg.value);

    }
    statement.close();
  }

  /**
   * Returns empty record sets that carry only the column layout of the master and detail queries.
   * A caller can pass its own array and set an entry to null to skip that part.
   */
  @Override
  public boolean getStructure(VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      if (out.value == null) {
        out.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      RecordSet rs0 = ((RecordSet[]) out.value)[0];
      RecordSet rs1 = ((RecordSet[]) out.value)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      if (rs0 != null) {
        // "WHERE 1 = 2" can never be true, so the query returns only metadata, and
        // loadFromResultSet builds the columns with no rows.
        statement.prepare(masterSql + " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs0);
      }

      if (rs1 != null) {
        statement.prepare(detailSql + " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs1);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  /**
   * Loads one note into out as {master, detail}. When out is null it only checks that the note
   * exists. A missing note returns false with a formatted message. Unlike the other methods,
   * exceptions here are rethrown as RemoteException, not put into errMsg.
   */
  @Override
  public boolean get(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      RecordSet rs0 = null;
      RecordSet rs1 = null;

      // A caller-supplied array is reused as is; a new pair of TransientRecordSets is made only
      // when out.value is null.
      if (out != null && out.value == null)
        out.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };

      rs0 = out != null ? ((RecordSet[]) out.value)[0] : null;
      rs1 = out != null ? ((RecordSet[]) out.value)[1] : null;

      boolean found = false;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(masterSql
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();

      // Existence is measured on the master rows only. The detail query still runs for a missing
      // note and loads zero rows.
      if (rs0 != null) {
        RecordSetHelper.loadFromResultSet(rs, rs0);
        found = rs0.recordCount() > 0;
      } else
        found = rs.next();

      if (rs1 != null) {
        // The detail SQL is first rewritten by DocProductClassSQLExtender with the "MGB" formula
        // and the aliases D and C, which are PROD_CLS and PRODUCT in detailSql. The WHERE clause
        // is added after that rewrite.
        String sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("MGB"),
        		      detailSql, "D;C");
        statement.prepare(sql + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");

        statement.setBigDecimal("UNIT_ID", owner_id);
        statement.setString("MGB_NUM", num);

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs1);
      }

      // errMsg is filled even though no exception is thrown, so the caller gets a reason together
      // with the false result.
      if (!found)
        errMsg.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("MGB"), num);

      return found;
    } catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists the notes of the session's current owner for a browser. The WHERE clause is built from
   * the owner filter, the user's permitted units and the user's data starting date.
   * ProvideHelper.composeSql then combines it with the client key and the field mapping.
   */
  @Override
  public boolean list(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {

    try {

      // Check attribute of application
      AttributeJudger.checkEnabled("MATERIAL");

      // out.value must already hold a RecordSet; this method fills it and never creates one.
      RecordSet rs = (RecordSet) out.value;
      // Maps each result column name to the table-qualified expression in the list query. For
      // example DELIV_WAREH_NUM maps to D.UNIT_NUM. composeSql receives this mapping with the key,
      // so conditions written against result columns can be turned into SQL on the joined tables.
      HashMap fieldMapping = new HashMap();
      fieldMapping.put("UNIT_ID", "A.UNIT_ID");
      fieldMapping.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMapping.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMapping.put("MGB_NUM", "A.MGB_NUM");
      fieldMapping.put("MRM_NUM", "A.MRM_NUM");
      fieldMapping.put("DOC_DATE", "B.DOC_DATE");
      fieldMapping.put("MGB_TYPE", "A.MGB_TYPE");
      fieldMapping.put("MRM_TYPE", "B.MRM_TYPE");
      fieldMapping.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMapping.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMapping.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMapping.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMapping.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      fieldMapping.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      fieldMapping.put("MGB_AUTO_GEN", "B.MGB_AUTO_GEN");
      fieldMapping.put("MGB_AUTO_CHK", "B.MGB_AUTO_CHK");
      fieldMapping.put("MGB_GEN", "B.MGB_GEN");
      fieldMapping.put("EP_CLS_ID", "B.EP_CLS_ID");
      fieldMapping.put("EP_CLS_CODE", "F.PROD_CLS_CODE");
      fieldMapping.put("EP_NAME", "F.PROD_NAME");
      fieldMapping.put("RCV_UNIT_ID", "B.RCV_UNIT_ID");
      fieldMapping.put("RCV_UNIT_NUM", "G.UNIT_NUM");
      fieldMapping.put("RCV_UNIT_NAME", "H.UNIT_NAME");
      fieldMapping.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
      fieldMapping.put("RCV_WAREH_NAME", "J.UNIT_NAME");
      fieldMapping.put("RCV_UNIT_INVD", "B.RCV_UNIT_INVD");
      fieldMapping.put("MRN_AUTO_GEN", "B.MRN_AUTO_GEN");
      fieldMapping.put("MRN_GEN", "B.MRN_GEN");
      fieldMapping.put("MRN_AUTO_CHK", "B.MRN_AUTO_CHK");
      fieldMapping.put("TTL_QTY", "B.TTL_QTY");
      fieldMapping.put("TTL_VAL", "B.TTL_VAL");
      fieldMapping.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
      fieldMapping.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
      fieldMapping.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
      fieldMapping.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
      fieldMapping.put("OPR_ID", "B.OPR_ID");
      fieldMapping.put("OPR_CODE", "L.PRSNL_CODE");
      fieldMapping.put("OPR_NAME", "L.FULL_NAME");
      fieldMapping.put("OP_TIME", "B.OP_TIME");
      fieldMapping.put("CHKR_ID", "A.CHKR_ID");
      fieldMapping.put("CHKR_NUM", "M.PRSNL_NUM");
      fieldMapping.put("CHKR_NAME", "N.FULL_NAME");
      fieldMapping.put("CHK_TIME", "A.CHK_TIME");
      fieldMapping.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMapping.put("PROGRESS", "B.PROGRESS");
      fieldMapping.put("SUSPENDED", "A.SUSPENDED");
      fieldMapping.put("CANCELLED", "B.CANCELLED");
      fieldMapping.put("REMARKS", "B.REMARKS");
      StringBuffer sql = new StringBuffer();
      // The clause always starts with the owner filter, so the sql.length() > 0 tests below always
      // add " AND " before the later parts.
      sql.append("A.UNIT_ID = :UNIT_ID");

      // Restrict the list to the units the user may view
      VariantHolder allowed = new VariantHolder();
      VariantHolder privileged = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // examine reports through allowed whether the user may see every unit. When not, privileged
      // holds the array of unit ids the user may see.
      if (!sysUserPaHome.examine(null,
          "MATERIAL_GIVE_BACK_NOTE_VIEW", allowed, privileged,
          errMsg))
        throw new Exception(errMsg.value);

      // Example: allowed false with ids {3, 7} extends the clause to "A.UNIT_ID = :UNIT_ID AND
      // (A.UNIT_ID IN (3,7))". The ids are written into the SQL as BigDecimal text, not bound as
      // parameters.
      if (!((Boolean) allowed.value).booleanValue()) {
        BigDecimal unitIds[] = (BigDecimal[]) privileged.value;
        if (sql.length() > 0)
          sql.append(" AND ");

        sql.append("(" + "A.UNIT_ID IN (");
        for (int i = 0; i < unitIds.length; i++) {
          if (i > 0)
            sql.append(",");
          sql.append(unitIds[i]);
        }
        sql.append("))");
      }

      // Append data access time range here
      VariantHolder startingDate = new VariantHolder();
      if (!sysUserPaHome.getStartingDate(null,
          startingDate, errMsg))
        throw new Exception(errMsg.value);

      // A null starting date means no date limit. Otherwise only notes whose DOC_DATE is on or
      // after that day are listed.
      if (startingDate.value != null) {
        if (sql.length() > 0)
          sql.append(" AND ");
        // The date is embedded as an eight-digit yyyyMMdd literal inside the $STRTODATE$ token
        // rather than bound. The token is left in the SQL text for the statement layer.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        sql.append("(B.DOC_DATE >= $STRTODATE$('"
            + df.format((Date) startingDate.value) + "'))");
      }


      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The select text here is a copy of masterSql, so a column change must be made in both
      // places and in fieldMapping. "MGB_NUM" is passed to composeSql as the key field.
      ProvideHelper.composeSql(
          statement,
          "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.MGB_NUM, A.MRM_NUM, B.DOC_DATE, A.MGB_TYPE, B.MRM_TYPE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, B.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, B.MGB_AUTO_GEN, B.MGB_AUTO_CHK, B.MGB_GEN, B.EP_CLS_ID, F.PROD_CLS_CODE AS EP_CLS_CODE, F.PROD_NAME AS EP_NAME, B.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, B.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, B.RCV_UNIT_INVD, B.MRN_AUTO_GEN, B.MRN_GEN, B.MRN_AUTO_CHK, B.TTL_QTY, B.TTL_VAL, B.TTL_DELIV_QTY, B.TTL_DELIV_VAL, B.TTL_RCV_QTY, B.TTL_RCV_VAL, B.OPR_ID, L.PRSNL_CODE AS OPR_CODE, L.FULL_NAME AS OPR_NAME, B.OP_TIME, A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, B.EFFECTIVE, B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.REMARKS FROM ((((((((((((((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH E1 ON (B.DELIV_WAREH_ID = E1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN PROD_CLS F ON (B.EP_CLS_ID = F.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.DELIV_UNIT_ID = G.OWNER_ID AND B.RCV_UNIT_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.RCV_UNIT_ID = H.UNIT_ID)) LEFT OUTER JOIN WAREH J1 ON (B.RCV_WAREH_ID = J1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT J ON (B.RCV_WAREH_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (B.OPR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) ",
          sql.toString(), "", "", "MGB_NUM", key, fieldMapping);
      // UNIT_ID is bound from the session's OWNER_ID topic, not from the key, so the list always
      // covers the logged-in owner's notes.
      statement.setBigDecimal("UNIT_ID",
          (BigDecimal) WaiterFactory.getSession()
              .getContext().getTopic("OWNER_ID"));
      statement.getSql();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  /**
   * Creates a note from a two-element DeltaRecordSet array: a master with exactly one record, and
   * detail lines. It first checks the user's data privilege. It then assigns the MRM and MGB
   * numbers, sets the status fields, saves the master into MRM and MGB and the lines into MRM_DTL,
   * and writes the summed totals back. The new key is returned in defaultKey, and the saved master
   * and lines in outp.
   */
  @Override
  public boolean add(Object key, Object inp, VariantHolder<Object> defaultKey,
      VariantHolder<Object> outp, VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      DeltaRecordSet rs0 = ((DeltaRecordSet[]) inp)[0];
      DeltaRecordSet rs1 = ((DeltaRecordSet[]) inp)[1];

      // Only a single master record in state 1 is accepted. Anything else throws
      // IllegalArgumentException, which the catch turns into errMsg and a rollback.
      if (rs0.recordCount() != 1 || rs0.getState(0) != 1)
        throw new IllegalArgumentException();

      // With no unit in the key, the note is created for the session's OWNER_ID.
      if (owner_id == null)
        owner_id = (BigDecimal) WaiterFactory.getSession()
            .getContext().getTopic("OWNER_ID");

      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      // The privilege check depends on CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD. "WAREHOUSE" checks
      // the delivering warehouse, "VENDEE" checks the receiving unit, and "WAREHOUSE AND VENDEE"
      // requires both. Any other value falls to the last branch. The same four-way pattern is
      // repeated in every state-changing method below.
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                .getNewRecord(0).getField("RCV_UNIT_ID")
                .getNumber(), errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                    .getNewRecord(0).getField("RCV_UNIT_ID")
                    .getNumber(), errMsg))
          throw new Exception(errMsg.value);
      } else {
        // Default case: the action is refused only when both validations fail. Example: the user
        // may act on warehouse 10 but not on receiving unit 20; the first validate passes, the &&
        // short-circuits, and the note is accepted.
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_ADD", rs0
                    .getNewRecord(0).getField("RCV_UNIT_ID")
                    .getNumber(), errMsg))
          throw new Exception(errMsg.value);
      }

      // Generate MGB Number, MRM Number if needed,
      // and put it back to keys on finaly
      String mgbNum = "";

      // When MATERIAL_DOCUMENT_UNIQUED_NUMBERED is true, the MGB and its MRM share one number.
      boolean mrmIsMgbNum = BoolStr.getBoolean(sysParameterHome
          .getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
      SysRefNumberHome refNumberHome = WaiterFactory
          .getWaiter(SysRefNumberHome.class);
      // An MRM number is always drawn from the global sequence, even when the key or the
      // shared-number setting later replaces it.
      String mrmNum = (String) refNumberHome.fetch("MRM_NUM",
          Global.GLOBAL_ID, 1);

      // Example: no number in the key and shared numbering on, so the fetched MRM number also
      // becomes the MGB number. With shared numbering off, a separate MGB_NUM is fetched for the
      // owner unit.
      if (key == null || ((Object[]) key)[1] == null) {
        if (mrmIsMgbNum)
          mgbNum = mrmNum;
        else
          mgbNum = (String) refNumberHome.fetch("MGB_NUM", owner_id,
              1);
      } else {
        // A number supplied in the key is used as given. With shared numbering it also becomes the
        // MRM number, in place of the one fetched above.
        mgbNum = (String) ((Object[]) key)[1];
        if (mrmIsMgbNum)
          mrmNum = mgbNum;
      }

      // Tells the caller the final key before saving, so it can refer to the note under its
      // assigned number.
      defaultKey.value = new Object[] { owner_id, mgbNum };

      SysInformationHome sysInformationHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date today = sysInformationHome.now();

      // DOC_DATE is filled from the server clock only when the client left it empty; a supplied
      // date is kept.
      if (rs0.getNewRecord(0).getField("DOC_DATE").isNull())
    	  rs0.getNewRecord(0).getField("DOC_DATE").setDate(today);
      rs0.getNewRecord(0).getField("MRM_NUM").setString(mrmNum);
      rs0.getNewRecord(0).getField("MRN_GEN")
          .setString("F");

      boolean invd = false;

      // RCV_UNIT_INVD becomes true only when a receiving unit is set and SysDomainHome.get returns
      // true for it. confirm uses this flag to decide whether an MRN is generated automatically.
      if (!rs0.getNewRecord(0).getField("RCV_UNIT_ID").isNull()) {
        VariantHolder domainVerify = new VariantHolder();

        domainVerify.value = null;
        SysDomainHome sysDomainHome = WaiterFactory
            .getWaiter(SysDomainHome.class);
        invd = sysDomainHome.get(
            rs0.getNewRecord(0).getField("RCV_UNIT_ID")
                .getNumber(), domainVerify, errMsg);
      }

      rs0.getNewRecord(0).getField("RCV_UNIT_INVD")
          .setString(BoolStr.getString(invd));
      // Totals start at zero. They are overwritten by the detail sums below when lines exist, so a
      // note with no lines is saved with zero totals.
      rs0.getNewRecord(0).getField("TTL_QTY")
          .setNumber(BigDecimal.ZERO);
      rs0.getNewRecord(0).getField("TTL_VAL")
          .setNumber(BigDecimal.ZERO);
      rs0.getNewRecord(0).getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext()
                  .getTopic("USER_ID"));
      rs0.getNewRecord(0).getField("OPR_CODE")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_CODE"));
      rs0.getNewRecord(0).getField("OPR_NAME")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NAME"));
      rs0.getNewRecord(0).getField("OP_TIME").setTimestamp(today);
      rs0.getNewRecord(0).getField("EFFECTIVE")
          .setString("F");
      rs0.getNewRecord(0).getField("PROGRESS")
          .setString("PG");
      rs0.getNewRecord(0).getField("SUSPENDED")
          .setString("F");
      rs0.getNewRecord(0).getField("CANCELLED")
          .setString("F");

      // One ResolveHelper is reused for MRM, MGB and MRM_DTL. Its table, foreignKeyValues and
      // omitFields are changed between saves, so each save uses whatever was set last.
      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();

      // These values are added to the saved rows on top of the master record. The delivering side
      // is the owner unit, flagged as in domain, and MGB_GEN is 'T' because this MRM already has
      // its MGB.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", owner_id);
      foreignKeyValues.put("MGB_NUM", mgbNum);
      foreignKeyValues.put("DELIV_UNIT_ID", owner_id);
      foreignKeyValues.put("DELIV_UNIT_INVD", "T");
      foreignKeyValues.put("MGB_GEN", "T");

      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Delivery and receipt totals and the checker fields are omitted, so a new MRM never takes
      // those values from the client.
      resolveHelper.table = "MRM";
      resolveHelper.option = 1;
      resolveHelper.omitFields = new String[] { "TTL_DELIV_QTY",
          "TTL_DELIV_VAL", "TTL_RCV_QTY", "TTL_RCV_VAL", "CHKR_ID",
          "CHK_TIME" };
      // The same master record is written to MRM first and then to MGB, so the MGB row's MRM_NUM
      // refers to an MRM row already written in this transaction.
      resolveHelper.save(rs0);

      resolveHelper.table = "MGB";
      resolveHelper.save(rs0);


      // Lines are saved only when the detail set has records. Otherwise the totals stay at the
      // zeros set above.
      if (rs1.recordCount() > 0) {
        resolveHelper.table = "MRM_DTL";

        // foreignKeyValues is the same map object the helper holds, so clearing it and putting
        // MRM_NUM changes what the detail save adds to each line. The master keys no longer apply
        // to MRM_DTL.
        foreignKeyValues.clear();
        foreignKeyValues.put("MRM_NUM", mrmNum);
        resolveHelper.omitFields = new String[] { "DELIV_QTY",
            "DELIV_VAL", "RCV_QTY", "RCV_VAL" };
        resolveHelper.save(rs1);

        // Each aggregate sums a detail column (QTY, VAL) into an MRM total (TTL_QTY, TTL_VAL). The
        // returned sums are copied into the master record so the delta returned to the client
        // matches the stored totals.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];

        aggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");

        Object[] sumResult = resolveHelper.aggregate(aggregates,
            "MRM");
        if (rs0.recordCount() == 1) {
          rs0.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) sumResult[0]);
          rs0.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) sumResult[1]);
        }
      }

      // Three delta sets are returned, but only the first two, master and detail, are filled.
      DeltaRecordSet[] returns = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(rs0, returns[0]);
      RecordSetHelper.saveToDeltaRecordSet(rs1, returns[1]);

      outp.value = returns;
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }


  /**
   * Updates a note that is still PG and not suspended. It may rename the MGB key, and with shared
   * numbering the MRM key, its child tables and a generated MRN as well. It rewrites the MRM and
   * MGB rows and the lines and recomputes the totals. When the note type changed and a peer MRN
   * exists, it also updates that MRN's type.
   */
  @Override
  public boolean modify(Object key, Object inp, VariantHolder<Object> originKey,
      VariantHolder<Object> outp, VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal owner_id;
      String num;

      DeltaRecordSet rs0 = ((DeltaRecordSet[]) inp)[0];
      DeltaRecordSet rs1 = ((DeltaRecordSet[]) inp)[1];

      // Exactly one master record in state 2 is required; the old and new values of that record
      // are read from it throughout.
      if (rs0.recordCount() != 1 || rs0.getState(0) != 2)
        throw new IllegalArgumentException();


      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      BigDecimal rcv_unit_id = rs0.getNewRecord(0).getField("RCV_UNIT_ID")
          .getNumber();
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_MODIFY", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_MODIFY", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_MODIFY", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_MODIFY", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_MODIFY", rs0
                .getNewRecord(0).getField("DELIV_WAREH_ID")
                .getNumber(), errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_MODIFY", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      // The helper is created before the key handling because changeKey uses it to rename rows.
      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();

      String new_mgb_num = (String) ((Object[]) key)[1];
      String new_mrm_num = null;

      // Without an origin key the note keeps its key. The origin key is then the current key, and
      // no rename happens.
      if (originKey.value == null) {
        originKey.value = key;
      } else {
        BigDecimal new_unit_id = (BigDecimal) ((Object[]) key)[0];
        BigDecimal old_unit_id = (BigDecimal) ((Object[]) originKey.value)[0];
        String old_mgb_num = (String) ((Object[]) originKey.value)[1];

        // A rename is done only when the unit or the number differs between the old and new key.
        // compareTo is used so BigDecimal values with different scales, such as 5 and 5.0, count
        // as equal.
        if (new_unit_id.compareTo(old_unit_id) != 0
            || !new_mgb_num.equals(old_mgb_num)) {
          resolveHelper.table = "MGB";
          resolveHelper.changeKey(key, originKey.value);

          // Synchronize relative keys here
          boolean mrmIsMgbNum = BoolStr.getBoolean(sysParameterHome
              .getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
          // With shared numbering the MRM number follows the MGB number, so the MRM key is changed
          // too, listing MRN and MRM_DTL as child tables.
          if (mrmIsMgbNum) {
            resolveHelper.table = "MRM";
            resolveHelper.childTables = new String[] { "MRN", "MRM_DTL" };
            resolveHelper.changeKey(new_mgb_num, old_mgb_num);
            new_mrm_num = old_mgb_num;

            // When the old record shows a generated MRN, that MRN's key under the receiving unit
            // is renamed as well.
            if (BoolStr.getBoolean(rs0.getOldRecord(0)
                .getField("MRN_GEN").getString())) {
              resolveHelper.table = "MRN";
              resolveHelper.changeKey(
                  new Object[] { rcv_unit_id, new_mgb_num },
                  new Object[] { rcv_unit_id, old_mgb_num });
            }
          }
        }
      }
      // From here the note is addressed by the origin key. That key is used for the suspension
      // check and as the MGB foreign key values in the save below.
      owner_id = (BigDecimal) ((Object[]) originKey.value)[0];
      num = (String) ((Object[]) originKey.value)[1];

      // Without a shared-number rename the MRM number comes from the old record, so a changed
      // MRM_NUM sent by the client is never used.
      if(new_mrm_num == null)
    	  new_mrm_num = rs0.getOldRecord(0).getField("MRM_NUM").getString();

      // Write back unchangeable primary key
      rs0.getNewRecord(0).getField("MRM_NUM")
          .setString(new_mrm_num);
      // Once an MRN has been generated, the receiving unit is fixed: any new value is replaced by
      // the old one before RCV_UNIT_INVD is worked out again.
      if (BoolStr.getBoolean(rs0.getOldRecord(0).getField("MRN_GEN")
          .getString()))
    	  rs0.getNewRecord(0).getField("RCV_UNIT_ID")
    	  .copyFrom(
              rs0.getOldRecord(0).getField("RCV_UNIT_ID"));

      // Set RCV_UNIT_INVD field of master table
      boolean invd = false;

      if (!rs0.getNewRecord(0).getField("RCV_UNIT_ID").isNull()) {
        VariantHolder domainVerify = new VariantHolder();

        domainVerify.value = null;
        SysDomainHome sysDomainHome = WaiterFactory
            .getWaiter(SysDomainHome.class);
        invd = sysDomainHome.get(
            rs0.getNewRecord(0).getField("RCV_UNIT_ID")
                .getNumber(), domainVerify, errMsg);
      }

      rs0.getNewRecord(0).getField("RCV_UNIT_INVD")
          .setString(BoolStr.getString(invd));

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Fails with "cannot be modified" when the note is missing or suspended.
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("MGB"), num));

      // A second no-op update only passes when the MRM is PG and not cancelled. Confirmed or later
      // notes therefore cannot be edited through modify.
      statement
          .prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", new_mrm_num);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("MGB"), num));

      // overwrite operator
      SysInformationHome sysInformationHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date today = sysInformationHome.now();

      if (rs0.getNewRecord(0).getField("DOC_DATE").isNull())
        rs0.getNewRecord(0).getField("DOC_DATE").setDate(today);
      rs0.getNewRecord(0).getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext()
                  .getTopic("USER_ID"));
      rs0.getNewRecord(0).getField("OPR_CODE")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_CODE"));
      rs0.getNewRecord(0).getField("OPR_NAME")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NAME"));
      rs0.getNewRecord(0).getField("OP_TIME").setTimestamp(today);


      // The MRM save omits the delivering unit, generation flags, delivery and receipt totals,
      // checker and all status columns. Those columns are changed only by the transition methods,
      // never by an edit.
      resolveHelper.table = "MRM";
      resolveHelper.option = 1;

      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MRM_NUM", new_mrm_num);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.omitFields = new String[] { "DELIV_UNIT_ID",
          "DELIV_UNIT_INVD", "MGB_AUTO_GEN", "MGB_GEN",
          "MGB_AUTO_CHK", "MRN_GEN", "TTL_DELIV_QTY",
          "TTL_DELIV_VAL", "TTL_RCV_QTY", "TTL_RCV_VAL", "CHKR_ID",
          "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
          "CANCELLED" };
      resolveHelper.save(rs0);

      // The shared map is switched to the MGB key before the MGB save, and to MRM_NUM again for
      // the lines below.
      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", owner_id);
      foreignKeyValues.put("MGB_NUM", num);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      resolveHelper.table = "MGB";
      resolveHelper.save(rs0);


      // As in add, totals are recomputed only when detail lines are present in the input.
      if (rs1.recordCount() > 0) {
        resolveHelper.table = "MRM_DTL";

        foreignKeyValues.clear();
        foreignKeyValues.put("MRM_NUM", new_mrm_num);
        resolveHelper.omitFields = new String[] { "DELIV_QTY",
            "DELIV_VAL", "RCV_QTY", "RCV_VAL" };
        resolveHelper.save(rs1);

        ResolveHelper.Aggregate[] aggregate = new ResolveHelper.Aggregate[2];

        aggregate[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregate[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");

        Object[] sumResult = resolveHelper.aggregate(aggregate,
            "MRM");
        if (rs0.recordCount() == 1) {
          rs0.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) sumResult[0]);
          rs0.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) sumResult[1]);
        }
      }

      DeltaRecordSet[] returns = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(rs0, returns[0]);
      RecordSetHelper.saveToDeltaRecordSet(rs1, returns[1]);

      // Change the peer table related information
      outp.value = returns;
      // getPeerKey returns null on any failure, so a missing MRN simply skips the type update
      // below.
      Object[] peerKey = (Object[]) this.getPeerKey(key);
      BigDecimal peerUnitId = null;
      String peerDocNum = null;
      if (peerKey != null) {
        peerUnitId = (BigDecimal) peerKey[0];
        peerDocNum = (String) peerKey[1];
      }
      if (peerUnitId != null && peerDocNum != null) {

        String oldMgbType = rs0.getOldRecord(0).getField("MGB_TYPE")
            .getString();
        // The MRN type is changed only when MGB_TYPE changed. The new MRN type is looked up in
        // MRN_TYPE by the record's MRM_TYPE.
        if (!rs0.getNewRecord(0).getField("MGB_TYPE").getString()
            .equals(oldMgbType)) {
          // change mrn_type
          String mrmType = rs0.getNewRecord(0).getField("MRM_TYPE")
              .getString();
          statement
              .prepare("SELECT MRN_TYPE FROM MRN_TYPE "
                  + " WHERE MRM_TYPE = :MRM_TYPE ");
          statement.setString("MRM_TYPE", mrmType);
          ResultSet typeSet = statement.executeQuery();
          // Having no MRN_TYPE row for the MRM type is an error, and it rolls back the whole
          // modification.
          if (!typeSet.next()) {
            throw new Exception(MessageFormat.format(
                resources.getString("MSG_MRN_TYPE_NOT_EXISTS"), mrmType));
          }
          String newMrnType = typeSet.getString("MRN_TYPE");
          typeSet.close();
          // update mrn_type
          statement
              .prepare("UPDATE MRN SET MRN_TYPE "
                  + "= :MRN_TYPE WHERE UNIT_ID = :UNIT_ID "
                  + "AND MRN_NUM = :MRN_NUM");
          statement.setString("MRN_TYPE", newMrnType);
          statement.setBigDecimal("UNIT_ID", peerUnitId);
          statement.setString("MRN_NUM", peerDocNum);
          statement.executeUpdate();
        }
      }
      statement.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }


  /**
   * Deletes a note that is not suspended and whose MRM is PG or CN. The MRM is first marked as no
   * longer having an MGB, and then the user's privilege is checked. After the MGB row is removed,
   * the MRM and its lines are deleted unless a manually created MRN still refers to them. The
   * deletion is recorded in the audit.
   */
  @Override
  public boolean remove(Object key, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      // A missing or suspended note gives "cannot be deleted" before anything is read.
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      // The MRM number is read without checking rs.next(); the guard above has already shown that
      // the MGB row exists.
      String mrmNum = rs.getString("MRM_NUM");

      statement.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();

      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Clearing MGB_GEN must affect exactly one MRM row in PG or CN that is not cancelled;
      // otherwise deletion is refused.
      statement
          .prepare("UPDATE MRM SET MGB_GEN = :NEW_MGB_GEN WHERE MRM_NUM = :MRM_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      statement.setString("NEW_MGB_GEN", "F");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("CANCELLED", "F");
      // The privilege checks come after these guard updates. A refusal throws, and the catch marks
      // the transaction for rollback.
      if (statement.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MGB"), num));
      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome
            .validate(null,
                "MATERIAL_GIVE_BACK_NOTE_DELETE",
                deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_DELETE",
            rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_DELETE",
            deliv_warehouse_id, errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_DELETE",
                rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_DELETE",
            deliv_warehouse_id, errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_DELETE",
                rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      }

      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MGB";
      resolveHelper.removeByKey(key);

      // Check whether the MRN was generated automatically
      statement
          .prepare("SELECT A.MRN_AUTO_GEN, A.MRN_GEN, A.RCV_UNIT_ID, B.MRN_NUM FROM MRM A LEFT OUTER JOIN MRN B ON (A.MRM_NUM = B.MRM_NUM) "
              + "WHERE A.MRM_NUM = :MRM_NUM");
      // MRN_AUTO_GEN and MRN_GEN decide whether the MRM can go. The LEFT OUTER JOIN gives a null
      // MRN_NUM when no MRN row exists.
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs1 = statement.executeQuery();
      rs1.next();
      boolean mrnAutoGen = BoolStr.getBoolean(rs1
          .getString("MRN_AUTO_GEN"));
      boolean mrnGen = BoolStr.getBoolean(rs1.getString("MRN_GEN"));
      BigDecimal mrnRcvUnitId = rs1.getBigDecimal("RCV_UNIT_ID");
      String mrnNum = rs1.getString("MRN_NUM");
      rs1.close();

      // An MRN generated automatically is removed through its own home, and is then treated as not
      // generated, so the MRM is deleted below.
      if ((mrnAutoGen) && (mrnGen)) {
        MaterialReturnNoteHome mrnHome = WaiterFactory
            .getWaiter(MaterialReturnNoteHome.class);
        if (!mrnHome.remove(new Object[] { mrnRcvUnitId, mrnNum },
            errMsg))
          throw new Exception(errMsg.value);
        mrnGen = false;
      }

      // When an MRN exists but was not generated automatically, the MRM and its lines are kept
      // with MGB_GEN 'F'. If its progress is CN, it then matches the filter in listCandidate.
      if (!mrnGen) {
        // Remove the MRM details and the MRM itself
        statement
            .prepare("DELETE FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);
        statement.executeUpdate();

        statement.prepare("DELETE FROM MRM WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);
        statement.executeUpdate();
      }

      // The audit entry records the session's OWNER_CODE and the note number.
      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(owner_id,
          "MATERIAL_GIVE_BACK_NOTE_DELETE", auditVariant);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a PG note to CN after the privilege, global edition, zero-line and empty-note rules.
   * When the receiving unit is in domain and automatic MRN generation is set, it also asks the MRN
   * home to generate the MRN. Finally it broadcasts and, when out is given, reloads the note.
   */
  @Override
  public boolean confirm(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      // Here any non-zero count passes, unlike the exact-one test in remove.
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);

      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      statement.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();
      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome
            .validate(null,
                "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
                deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
            rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
            deliv_warehouse_id, errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
                rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
            deliv_warehouse_id, errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_CONFIRM",
                rcv_unit_id, errMsg))
          throw new Exception(errMsg.value);
      }

      // PRODUCT_GLOBAL_EDITION names the edition used for edition-independent products. When MGB
      // documents are not allowed to use it, a note holding such products cannot be confirmed.
      String globalEditionValue = sysParameterHome
          .getValue("PRODUCT_GLOBAL_EDITION");
      boolean globalEdition = false;

      globalEdition = BoolStr.getBoolean(new PatternedCodeTable(
          sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"))
          .get(new String[] { "MGB" }, null));

      // Example: the global edition value is set and the MGB entry in DOC_GLOBAL_EDITION_ENABLED
      // is false. If any line's product has that edition, the count is non-zero and confirmation
      // fails. An empty parameter skips the test.
      if (globalEditionValue.length() > 0 && !globalEdition) {
        statement
            .prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE MRM_NUM = :MRM_NUM AND B.EDITION = :EDITION");
        statement.setString("MRM_NUM", mrmNum);
        statement.setString("EDITION", globalEditionValue);

        ResultSet rs1 = statement.executeQuery();
        if (rs1.next() && rs1.getInt("CNT") > 0)
          throw new Exception(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("MGB"), num));
      }

      // Both flags are looked up per document type through PatternedCodeTable using the key "MGB".
      boolean clearZero =
          BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome
              .getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
              .get(new String[] { "MGB" }, null));
      boolean emptyCheck =
          BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome
              .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
              .get(new String[] { "MGB" }, null));

      // Lines with QTY = 0 are deleted before the empty check. Example: lines with quantities 0, 0
      // and 5 leave one line and pass. Lines with 0 and 0 leave none and fail when the empty check
      // is also on.
      if (clearZero) {
        statement
            .prepare("DELETE FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM AND QTY = 0");
        statement.setString("MRM_NUM", mrmNum);
        statement.executeUpdate();
      }

      // The failure message is stored in errMsg before throwing; the catch formats it again from
      // the exception.
      if (emptyCheck) {
        statement
            .prepare("SELECT COUNT(*) AS CNT FROM MRM_DTL WHERE MRM_NUM = :MRM_NUM");
        statement.setString("MRM_NUM", mrmNum);

        ResultSet rs1 = statement.executeQuery();
        if (!rs1.next() || rs1.getInt("CNT") == 0) {
          errMsg.value = MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("MGB"), num);
          throw new Exception(errMsg.value);
        }
        rs1.close();
      }

      // Moves PG to CN. A zero count means another change or a wrong state came first.
      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MGB"), num));

      // Generate the MRN automatically when the receiving unit is in domain
      statement
          .prepare("SELECT RCV_UNIT_ID, RCV_UNIT_INVD, MRN_AUTO_GEN, MRN_GEN FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs1 = statement.executeQuery();
      rs1.next();
      BigDecimal rcvUnitId = rs1.getBigDecimal("RCV_UNIT_ID");
      boolean rcvUnitInvd = BoolStr.getBoolean(rs1
          .getString("RCV_UNIT_INVD"));
      boolean mrnAutoGen = BoolStr.getBoolean(rs1
          .getString("MRN_AUTO_GEN"));
      boolean mrnGen = BoolStr.getBoolean(rs1.getString("MRN_GEN"));
      rs1.close();
      // Automatic MRN generation needs a receiving unit that is in domain, MRN_AUTO_GEN set, and
      // no MRN generated yet. The MRN home receives the MRM number to build from.
      if ((rcvUnitId != null) && (rcvUnitInvd)) {
        if ((mrnAutoGen) && (!mrnGen)) {
          MaterialReturnNoteHome mrnHome = WaiterFactory
              .getWaiter(MaterialReturnNoteHome.class);
          if (!mrnHome.confirmCandidate(mrmNum,
              new VariantHolder(), errMsg))
            throw new Exception(errMsg.value);
        }
      }

      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      // Listeners get the note number as argument and "UNIT_ID=...;MGB_NUM=..." as the reference
      // string.
      sysMessageHome.broadcast("MATERIAL_GIVE_BACK_NOTE_CONFIRMED",
          owner_id, Global.UNKNOWN_ID, new Object[] { num },
          "UNIT_ID=" + owner_id + ";MGB_NUM=" + num);

      // Fetching through WaiterFactory, not calling get directly, goes through the same waiter
      // path as an outside caller.
      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class).get(key,
            out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns a CN note to PG, so it can be edited again, after the suspension and privilege checks.
   */
  @Override
  public boolean redo(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      statement.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();
      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome
            .validate(null, "MATERIAL_GIVE_BACK_NOTE_REDO",
                deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_REDO", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_REDO", deliv_warehouse_id,
            errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_REDO", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_REDO", deliv_warehouse_id,
            errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_REDO", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      // Only CN is accepted. A note that is already checked or further along cannot be redone.
      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MGB"), num));

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class).get(key,
            out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Checks a CN or RK note. It decides whether the note is fully checked (CK, effective) or must
   * wait for the receiving side (DK). It stamps the checker, registers pending stock and demand
   * for all lines, and registers a delivery task when CK. It also tells the MRN, runs the check
   * wedge, broadcasts and records the audit.
   */
  @Override
  public boolean check(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      String mgb_num = (String) ((Object[]) key)[1];

      SysInformationHome sysInformationHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date now = sysInformationHome.now();

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Fails when the note is missing or suspended; any non-zero count passes.
      statement
          .prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MGB"), mgb_num));

      // One read collects the MRM number, MRN flag, progress and MRN number. The MRN is
      // outer-joined, so mrnNum is null when no MRN row exists.
      statement
          .prepare("SELECT A.MRM_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID,  B.MRN_GEN, B.MRN_AUTO_CHK, B.PROGRESS, C.MRN_NUM FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      ResultSet rs1 = statement.executeQuery();
      rs1.next();

      String mrmNum = rs1.getString("MRM_NUM");
      rs1.getBigDecimal("RCV_UNIT_ID");
      boolean mrnGen = BoolStr
          .getBoolean(rs1.getString("MRN_GEN"));
      String progress = rs1.getString("PROGRESS");
      String mrnNum = rs1.getString("MRN_NUM");
      // As in releaseStock, the holding warehouse falls back to the note's unit when the MRM has
      // no delivering warehouse, so register and deregister use the same id.
      BigDecimal holdingWarehouseId1 = rs1
          .getBigDecimal("DELIV_WAREH_ID");
      if (holdingWarehouseId1 == null)
        holdingWarehouseId1 = unit_id;

      statement
          .prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();
      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome
            .validate(null, "MATERIAL_GIVE_BACK_NOTE_CHECK",
                deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CHECK", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CHECK", deliv_warehouse_id,
            errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_CHECK", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_CHECK", deliv_warehouse_id,
            errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_CHECK", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      // Progress was read before this guard; the guard confirms it is CN or RK and not cancelled
      // before anything is written.
      statement
          .prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROG_1", "CN");
      statement.setString("PROG_2", "RK");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MGB"), mgb_num));

      // Example: CN with a generated MRN gives DK and not effective. CN without an MRN, or RK,
      // gives CK and effective.
      String newProgress;
      String effective;

      // With a generated MRN, the note waits for the receiving unit's check
      if ((progress.equals("CN")) && (mrnGen))
      {
        newProgress = "DK";
        effective = "F";
      } else {
        newProgress = "CK";
        effective = "T";
      }




      // The checker is the session USER_ID and the time comes from SysInformationHome.now(), not
      // from the database clock.
      statement
          .prepare("UPDATE MGB SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      statement.setBigDecimal(
          "CHKR_ID",
          (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("USER_ID"));
      statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      statement.executeUpdate();

      statement
          .prepare("UPDATE MRM SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", newProgress);
      statement.setString("EFFECTIVE", effective);
      statement.executeUpdate();

      // Register pending stock of the type given by
      // DOC_STOCK_TYPE_HOLDING parameter
      String pendingStockType = null;
      // An empty parameter, no MGB entry, or any value other than "CM" all give "BK". Only an
      // explicit "CM" keeps that type.
      String value = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
      if (value.length() > 0)
        pendingStockType = new PatternedCodeTable(value)
        .get(new String[] { "MGB" }, null);

      if (pendingStockType == null
          || !pendingStockType.equals("CM"))
        pendingStockType = "BK";

      RecordSet demand = new RecordSet();

      // The same product, stock-adopted flag and quantity rows feed both the pending stock and the
      // demand registration.
      statement
          .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          demand);

      StockHome stockHome = WaiterFactory
          .getWaiter(StockHome.class);

      // Pending stock is registered at the holding warehouse under the note's unit and number.
      // uncheck, deliver and releaseStock undo it with "BK;CM".
      if (!stockHome.registerPending(holdingWarehouseId1, pendingStockType,
          "MGB", unit_id, mgb_num, demand, false, errMsg))
        throw new Exception(errMsg.value);

      DemandHome demandHome = WaiterFactory
          .getWaiter(DemandHome.class);
      // Demand is registered under the note's unit, "MGB" and number; the same key is used when it
      // is deregistered.
      if (!demandHome
          .register(unit_id, "MGB", mgb_num, demand, errMsg))
        throw new Exception(errMsg.value);

      // A delivery task is created only for CK. A DK note waits for receivingUnitChecked to
      // register it.
      if (newProgress.equals("CK"))
      // Register delivery task if needed
      {
        registerDeliveryTask(key,null);
      }


      // With a generated MRN, the peer is told that the delivering side checked. A refusal from
      // the peer rolls back the whole check.
      if ((mrnGen) && (!MaterialReturnNoteHome.class
          .cast(WaiterFactory.getWaiter(MaterialReturnNoteHome.class))
          .deliveryUnitChecked(new Object[] { rcv_unit_id, mrnNum },
              errMsg))) {
        throw new Exception(errMsg.value);
      }

      // Execute check wedge.
      WedgeManager.run(MaterialGiveBackNoteWaiter.class.getName()
          + ".check", key);

      // The wedge named after this class plus ".check" runs after all state changes, so it sees
      // the checked note.
      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("MATERIAL_GIVE_BACK_NOTE_CHECKED",
          unit_id, Global.UNKNOWN_ID, new Object[] { mgb_num },
          "UNIT_ID=" + unit_id + ";MGB_NUM=" + mgb_num);

      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), mgb_num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(unit_id, "MATERIAL_GIVE_BACK_NOTE_CHECK",
          auditVariant);

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .get(key, out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check for a DK or CK note. The progress goes to RK when it was CK with an MRN, and to
   * CN otherwise. The checker is cleared and the note made not effective, the pending stock,
   * demand and delivery task are released, the MRN is told, the uncheck wedge runs, and the audit
   * is recorded.
   */
  @Override
  public boolean uncheck(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
      String mgb_num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement
          .prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MGB"), mgb_num));
      statement
          .prepare("SELECT A.MRM_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MRN_GEN, B.MRN_AUTO_CHK, B.PROGRESS, C.MRN_NUM FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      ResultSet rs1 = statement.executeQuery();
      rs1.next();

      String mrmNum = rs1.getString("MRM_NUM");
      rs1.getBigDecimal("RCV_UNIT_ID");
      boolean mrnGen = BoolStr
          .getBoolean(rs1.getString("MRN_GEN"));
      String progress = rs1.getString("PROGRESS");
      String mrnNum = rs1.getString("MRN_NUM");
      BigDecimal holdingWarehouseId1 = rs1
          .getBigDecimal("DELIV_WAREH_ID");
      if (holdingWarehouseId1 == null)
        holdingWarehouseId1 = unit_id;

      statement
          .prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();
      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Only DK or CK notes that are not cancelled can be unchecked.
      statement
          .prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROG_1", "DK");
      statement.setString("PROG_2", "CK");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MGB"), mgb_num));

      String newProgress;
      // Example: CK with a generated MRN gives RK. DK, or CK without an MRN, gives CN.
      if ((progress.equals("CK")) && (mrnGen)) {
        newProgress = "RK";
      } else {
        newProgress = "CN";
      }

      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_UNCHECK",
            deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_UNCHECK", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_UNCHECK",
            deliv_warehouse_id, errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_UNCHECK", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_UNCHECK",
            deliv_warehouse_id, errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_UNCHECK", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      // Clearing CHKR_ID and CHK_TIME happens before the MRM update; both run in the same
      // transaction.
      statement
          .prepare("UPDATE MGB SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", unit_id);
      statement.setString("MGB_NUM", mgb_num);
      statement.executeUpdate();

      statement
          .prepare("UPDATE MRM SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", newProgress);
      statement.setString("EFFECTIVE", "F");
      statement.executeUpdate();


      StockHome stockHome = WaiterFactory
          .getWaiter(StockHome.class);
      // Both pending stock types are released, whatever type check registered.
      if (!stockHome.deregisterPending(holdingWarehouseId1, "BK;CM",
          "MGB", unit_id, mgb_num, errMsg))
        throw new Exception(errMsg.value);

      DemandHome demandHome = WaiterFactory
          .getWaiter(DemandHome.class);
      if (!demandHome.deregister(unit_id, "MGB", mgb_num, errMsg))
        throw new Exception(errMsg.value);
      if ((mrnGen) && (!MaterialReturnNoteHome.class
          .cast(WaiterFactory.getWaiter(MaterialReturnNoteHome.class))
          .deliveryUnitUnchecked(new Object[] { rcv_unit_id, mrnNum },
              errMsg))) {
        throw new Exception(errMsg.value);
      }

      // Deregister or remove delivery task
      deregisterDeliveryTask(key);

      // Execute uncheck wedge.
      WedgeManager.run(MaterialGiveBackNoteWaiter.class.getName()
          + ".uncheck", key);

      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), mgb_num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(unit_id, "MATERIAL_GIVE_BACK_NOTE_UNCHECK",
          auditVariant);

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .get(key, out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CK, effective, uncancelled note to DG and removes its delivery task. stopDeliver puts
   * the task back.
   */
  @Override
  public boolean startDeliver(Object key, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      // The note must be effective, so a DK note, which check leaves not effective, cannot start
      // delivery.
      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("NEW_PROGRESS", "DG");
      statement.setString("PROGRESS", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_START_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));
      }

      // The task is deregistered only after the state change succeeded; a failure in either rolls
      // both back.
      deregisterDeliveryTask(key);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns a DG note to CK and registers the delivery task again, with AUTO_EXEC set from false.
   */
  @Override
  public boolean stopDeliver(Object key, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");

      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("NEW_PROGRESS", "CK");
      statement.setString("PROGRESS", "DG");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_STOP_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));
      }

      registerDeliveryTask(key, false);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Records the delivered quantities from inp[0] into the lines, moving DG to DD. Lines not in the
   * note are accepted only as global edition substitutes. It then sums the delivery totals, swaps
   * the pending stock for a demand on the difference, tells the MRN and broadcasts.
   */
  @Override
  public boolean deliver(Object key, Object inp, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT A.MRM_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MRN_GEN, B.MRN_AUTO_CHK, B.PROGRESS, C.MRN_NUM FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
      boolean mrnGen = BoolStr
          .getBoolean(rs.getString("MRN_GEN"));

      String mrnNum = rs.getString("MRN_NUM");
      // Falls back to the note's unit like check, so the deregistration below finds the pending
      // stock check registered.
      BigDecimal holdingWarehouseId = rs
          .getBigDecimal("DELIV_WAREH_ID");
      if (holdingWarehouseId == null)
        holdingWarehouseId = owner_id;

      // Only an effective, uncancelled DG note can be delivered.
      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("NEW_PROGRESS", "DD");
      statement.setString("PROGRESS", "DG");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));
      }

      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String globalEditionValue = sysParameterHome
          .getValue("PRODUCT_GLOBAL_EDITION");
      // Substitute lines are allowed only when a global edition is configured and enabled for MGB;
      // otherwise globalEdition is false and every new line is refused.
      boolean globalEdition = globalEditionValue.length() > 0
          ? BoolStr.getBoolean(new PatternedCodeTable(
            sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"))
            .get(new String[] { "MGB" }, null)) : false;

      // The first record set of inp holds the delivered lines. The same inp is later passed on to
      // the MRN home.
      RecordSet deliv = ((RecordSet[]) inp)[0];
      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MRM_DTL";

      // Every delivered line is bound to this MRM through MRM_NUM.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MRM_NUM", mrmNum);

      resolveHelper.foreignKeyValues = foreignKeyValues;

      // initValues is shared by reference with the helper. The adapter fills it for each
      // substitute line before the insert, so the inserted row takes those values.
      HashMap initValues = new HashMap();

      // Lines not in the note are only accepted as global edition
      // substitutes of existing lines
      class DetailAdapter extends ResolveAdapter {
        /**
         * Note lines of the global edition with their class, colour, spec and unit price. The
         * cache is loaded on the first substitute line and reused for the rest of this delivery.
         */
        RecordSet cache = null;

        BigDecimal prod_cls_id = null;
        BigDecimal color_id = null;
        BigDecimal spec_id = null;

        NamedStatement statement0;
        ResultSet rs0;

        /**
         * The product lookup statement is prepared once and re-bound for each inserted line.
         */
        public DetailAdapter() throws Exception {
          super();
          statement0 = new NamedStatement(TxUnit.getConnection());
          statement0
              .prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        }

        /**
         * Handles a delivered line that fillIn would add as a new detail row. When its product
         * matches, by class, colour and spec, a note line of the global edition, it is accepted
         * with that line's price and zero QTY and VAL. In every other case it throws, which stops
         * the delivery.
         */
        @Override
		public boolean beforeInsert(Record rcd) throws DataException {
          try {
            // Without global edition support, control goes straight to the throw below, so any
            // delivered product not already in the note is refused.
            if (globalEdition) {
              statement0.setBigDecimal("PROD_ID", rcd.getField("PROD_ID")
                  .getNumber());
              rs0 = statement0.executeQuery();
              if (rs0.next()) {
                prod_cls_id = rs0.getBigDecimal("PROD_CLS_ID");
                color_id = rs0.getBigDecimal("COLOR_ID");
                spec_id = rs0.getBigDecimal("SPEC_ID");
              } else {
                prod_cls_id = null;
                color_id = null;
                spec_id = null;
              }
              rs0.close();

              // The cache is built once and only when a substitute is first needed; later lines
              // reuse it.
              if (cache == null) {
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                st.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE"
                    + " FROM MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
                    + " WHERE A.MRM_NUM = :MRM_NUM AND B.EDITION = :EDITION");
                st.setString("MRM_NUM", mrmNum);
                st.setString("EDITION", globalEditionValue);

                ResultSet cacheRs = st.executeQuery();
                cache = new RecordSet();
                RecordSetHelper.loadFromResultSet(cacheRs, cache);

                st.close();
              }

              // Locate in cache
              int row = cache
                  .locate(
                      0,
                      new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID" },
                      new Object[] { prod_cls_id, color_id, spec_id }, 0);
              // Example: the note has a global-edition product of class 5, colour 2, spec 9 at
              // price 12. A delivered product with the same class, colour and spec is inserted
              // with UNIT_PRICE 12 and QTY and VAL 0, so only its delivery columns carry quantity.
              if (row >= 0) {
                Record rcd0 = cache.getRecord(row);
                initValues.put("UNIT_PRICE", rcd0.getField("UNIT_PRICE")
                    .getNumber());
                initValues.put("VAL",BigDecimal.ZERO);
                initValues.put("QTY", BigDecimal.ZERO);

                // The values are left in initValues for the helper, and false is returned rather
                // than throwing.
                return false;
              }
            }

            // An IllogicException inside the try is caught below and rethrown as a DataException
            // with the same message, the checked exception type beforeInsert declares.
            throw new IllogicException(MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_DOC_IS_NOT_SPL_ENABLED"),
                DataModel.getDefault().getCaption("MGB"), num));
          } catch (Exception ex) {
            throw new DataException(ex.getMessage());
          }
        }
      }

      // The adapter is set as the helper's listener before fillIn, so every insert goes through
      // beforeInsert.
      ResolveAdapter adapter = new DetailAdapter();
      resolveHelper.listener = adapter;

      resolveHelper.initValues = initValues;

      resolveHelper.map = map;
      // Pairs the table columns DELIV_QTY and DELIV_VAL with the input's QTY and VAL. The map is
      // cleared after fillIn so later helper calls do not reuse the pairing.
      map.put("DELIV_QTY", "QTY");
      map.put("DELIV_VAL", "VAL");
      resolveHelper.fillIn(deliv, new String[] { "QTY", "VAL" }, null);
      map.clear();

      // The delivered quantities and values are summed into TTL_DELIV_QTY and TTL_DELIV_VAL of the
      // MRM. Unlike add, the sums are not copied anywhere in memory.
      ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];

      aggregates[0] = new ResolveHelper.Aggregate(
          0, "DELIV_QTY", "TTL_DELIV_QTY");
      aggregates[1] = new ResolveHelper.Aggregate(
          0, "DELIV_VAL", "TTL_DELIV_VAL");

      resolveHelper.aggregate(aggregates, "MRM");

      StockHome stockHome = WaiterFactory
          .getWaiter(StockHome.class);
      // The pending stock from check is released in full before the remaining difference is
      // registered as demand.
      if (!stockHome.deregisterPending(holdingWarehouseId , "BK;CM",
          "MGB", owner_id, num, errMsg))
        throw new Exception(errMsg.value);

      RecordSet demand = new RecordSet();

      // Only lines whose delivered quantity differs from the ordered one become demand, with a
      // null DELIV_QTY taken as 0. Example: ordered 10 and delivered 8 gives −2, delivered 12
      // gives 2, and delivered 10 is left out.
      statement
          .prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY FROM MRM_DTL A WHERE A.MRM_NUM = :MRM_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");

      statement.setString("MRM_NUM", mrmNum);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          demand);

      DemandHome demandHome = WaiterFactory
          .getWaiter(DemandHome.class);
      
        // The differences are registered under the same demand key that check used.
        if (!demandHome.register(owner_id, "MGB", num,
            demand, errMsg))
          throw new Exception(errMsg.value);

      // The MRN receives the same inp so it can mirror the delivered lines.
      if ((mrnGen)
            && (!MaterialReturnNoteHome.class
                .cast(WaiterFactory
                    .getWaiter(MaterialReturnNoteHome.class))
                .deliveryUnitDelivered(new Object[]{rcv_unit_id, mrnNum},inp,errMsg)))  {
        throw new Exception(errMsg.value);
        }

      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("MATERIAL_GIVE_BACK_NOTE_DELIVERED",
          owner_id, Global.UNKNOWN_ID, new Object[] { num },
          "UNIT_ID=" + owner_id + ";MGB_NUM=" + num);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes a delivery: a DD note goes back to DG when nothing has been received yet. The delivered
   * quantities from inp are written again, the totals summed, the pending stock registered again,
   * and the remaining demand registered.
   */
  @Override
  public boolean reverseDeliver(Object key, Object inp, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT A.MRM_NUM, B.RCV_UNIT_INVD, B.RCV_UNIT_ID, B.DELIV_WAREH_ID, B.MRN_GEN, B.MRN_AUTO_CHK, B.PROGRESS, C.MRN_NUM FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
      boolean mrnGen = BoolStr
          .getBoolean(rs.getString("MRN_GEN"));

      String mrnNum = rs.getString("MRN_NUM");
      BigDecimal holdingWarehouseId = rs
          .getBigDecimal("DELIV_WAREH_ID");
      if (holdingWarehouseId == null)
        holdingWarehouseId = owner_id;

      // NOT EXISTS blocks the reversal as soon as any line has a non-zero RCV_QTY. A line with
      // null RCV_QTY does not block, because the <> comparison is not true for null.
      statement
          .prepare("UPDATE MRM SET PROGRESS = :NEW_PROGRESS WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE AND NOT EXISTS(SELECT 1 FROM MRM_DTL A WHERE A.MRM_NUM = MRM.MRM_NUM AND A.RCV_QTY <> 0)");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("NEW_PROGRESS", "DG");
      statement.setString("PROGRESS", "DD");
      statement.setString("CANCELLED", "F");
      statement.setString("EFFECTIVE", "T");
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
            DataModel.getDefault().getCaption("MGB"), num));
      }


      // Unlike deliver, no listener is set here, so the lines in inp are filled in without the
      // global edition substitute handling.
      RecordSet deliv = ((RecordSet[]) inp)[0];
      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MRM_DTL";

      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MRM_NUM", mrmNum);

      resolveHelper.foreignKeyValues = foreignKeyValues;

      resolveHelper.map = map;
      map.put("DELIV_QTY", "QTY");
      map.put("DELIV_VAL", "VAL");
      resolveHelper.fillIn(deliv, new String[] { "QTY", "VAL" }, null);
      map.clear();

      ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];

      aggregates[0] = new ResolveHelper.Aggregate(
          0, "DELIV_QTY", "TTL_DELIV_QTY");
      aggregates[1] = new ResolveHelper.Aggregate(
          0, "DELIV_VAL", "TTL_DELIV_VAL");

      resolveHelper.aggregate(aggregates, "MRM");


      // Register the pending stock again
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // The pending stock type is resolved the same way as in check: only "CM" is kept, and
      // anything else becomes "BK".
      String pendingStockType = null;
      String value = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
      if (value.length() > 0)
        pendingStockType = new PatternedCodeTable(value)
        .get(new String[] { "MGB" }, null);

      if (pendingStockType == null
          || !pendingStockType.equals("CM"))
        pendingStockType = "BK";

      RecordSet demand = new RecordSet();

      statement
          .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MRM_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          demand);

      StockHome stockHome = WaiterFactory
          .getWaiter(StockHome.class);
      
        // Pending stock is registered for the full ordered quantities of all lines, as check did.
        if (!stockHome.registerPending(holdingWarehouseId, pendingStockType,
            "MGB", owner_id, num, demand, false, errMsg))
          throw new Exception(errMsg.value);

      // Demand is the ordered minus the delivered quantity, with null taken as 0, skipping lines
      // where they are equal. Example: QTY 10 and DELIV_QTY 8 gives 2.
      statement
          .prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS QTY FROM MRM_DTL A WHERE A.MRM_NUM = :MRM_NUM AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
      statement.setString("MRM_NUM", mrmNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          demand);
      DemandHome demandHome = WaiterFactory.getWaiter(DemandHome.class);
      if (!demandHome.register(owner_id, "MGB", num, demand, errMsg))
        throw new Exception(errMsg.value);

        // The MRN receives the same inp to mirror the reversal.
        if ((mrnGen)
            && (!MaterialReturnNoteHome.class
                .cast(WaiterFactory
                    .getWaiter(MaterialReturnNoteHome.class))
                .deliveryUnitReverseDelivered(new Object[]{rcv_unit_id, mrnNum},inp,errMsg)))  {
          throw new Exception(errMsg.value);
        }


      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Suspends a note. It sets SUSPENDED from 'F' to 'T' and checks the MRM state against the
   * receiving unit's domain flag. It then validates the privilege, suspends the delivery task and
   * records the audit.
   */
  @Override
  public boolean suspend(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Setting the flag is itself the guard: a note already suspended, or missing, updates
      // nothing and fails.
      statement.prepare("UPDATE MGB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      statement.setString("NEW_SUSPENDED", "T");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();

      String mrmNum = rs.getString("MRM_NUM");

      // The delivering unit is the owner of the delivering warehouse, falling back to the note's
      // unit as in registerDeliveryTask, so the right task is suspended.
      statement
          .prepare("SELECT A.DELIV_WAREH_ID, A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID FROM MRM A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) WHERE A.MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();

      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      BigDecimal deliv_unit_id = rs0.getBigDecimal("DELIV_UNIT_ID");
      rs0.close();

      if (deliv_unit_id == null)
        deliv_unit_id = owner_id;

      // Example: with RCV_UNIT_INVD 'T' a DD note cannot be suspended, while with 'F' an RD note
      // cannot. Any other progress of an uncancelled MRM passes.
      statement
          .prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM AND CANCELLED = :CANCELLED AND ((RCV_UNIT_INVD = :RCV_UNIT_INVD_1 AND PROGRESS <> :PROG_1) OR (RCV_UNIT_INVD = :RCV_UNIT_INVD_2 AND PROGRESS <> :PROG_2))");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("CANCELLED", "F");
      statement.setString("RCV_UNIT_INVD_1", "F");
      statement.setString("PROG_1", "RD");
      statement.setString("RCV_UNIT_INVD_2", "T");
      statement.setString("PROG_2", "DD");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement.close();


      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_SUSPEND",
            deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_SUSPEND", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_SUSPEND",
            deliv_warehouse_id, errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_SUSPEND", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_SUSPEND",
            deliv_warehouse_id, errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_SUSPEND", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      // The task is found under the same delivering unit, "MGB" and note key used when it was
      // registered.
      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
          .getWaiter(GoodsDeliveryTaskHome.class);
      if (!goodsDeliveryTaskHome.suspend(deliv_unit_id, "MGB",
          owner_id, num , null,
          errMsg))
        throw new Exception(errMsg.value);

      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(owner_id,
          "MATERIAL_GIVE_BACK_NOTE_SUSPEND", auditVariant);

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .get(key, out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED ('T' to 'F'). It then requires an uncancelled MRM, validates the privilege,
   * resumes the delivery task and records the audit.
   */
  @Override
  public boolean resume(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Only a suspended note can be resumed; a note that is not suspended updates nothing and
      // fails.
      statement.prepare("UPDATE MGB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "T");
      statement.setString("NEW_SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();

      String mrmNum = rs.getString("MRM_NUM");

      statement
          .prepare("SELECT A.DELIV_WAREH_ID, A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID FROM MRM A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) WHERE A.MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();

      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      BigDecimal deliv_unit_id = rs0.getBigDecimal("DELIV_UNIT_ID");
      rs0.close();

      if (deliv_unit_id == null)
        deliv_unit_id = owner_id;

      // Any progress is accepted as long as the MRM is not cancelled.
      statement
          .prepare("UPDATE MRM SET PROGRESS = PROGRESS WHERE MRM_NUM = :MRM_NUM AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement.close();


      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_RESUME", deliv_warehouse_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_RESUME", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_RESUME", deliv_warehouse_id,
            errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_RESUME", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_RESUME", deliv_warehouse_id,
            errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_RESUME", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
          .getWaiter(GoodsDeliveryTaskHome.class);
      // Resumes the task under the delivering unit worked out above, matching the one suspend
      // used.
      if (!goodsDeliveryTaskHome.resume(deliv_unit_id, "MGB",
          owner_id, num, errMsg))
        throw new Exception(errMsg.value);

      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(owner_id,
          "MATERIAL_GIVE_BACK_NOTE_RESUME", auditVariant);

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .get(key, out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Cancels a note that has not started delivery: it sets the MRM cancelled and not effective,
   * releases stock, demand and the delivery task through releaseStock, tells the MRN, validates
   * the privilege and records the audit.
   */
  @Override
  public boolean abolish(Object key, VariantHolder<Object> out, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MGB"), num));


      statement
          .prepare("SELECT A.MRM_NUM, B.RCV_UNIT_ID, B.MRN_GEN, C.MRN_NUM  FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String mrmNum = rs.getString("MRM_NUM");
      boolean mrnGen = BoolStr.getBoolean(rs
          .getString("MRN_GEN"));
      rs.getBigDecimal("RCV_UNIT_ID");
      String mrnNum = rs.getString("MRN_NUM");

      statement
          .prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID FROM MRM WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);
      ResultSet rs0 = statement.executeQuery();
      rs0.next();
      BigDecimal rcv_unit_id = rs0.getBigDecimal("RCV_UNIT_ID");
      BigDecimal deliv_warehouse_id = rs0
          .getBigDecimal("DELIV_WAREH_ID");
      rs0.close();

      // Only PG, CN, DK, RK and CK can be abolished. DG, DD and other progress values update
      // nothing and fail.
      statement
          .prepare("UPDATE MRM SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE MRM_NUM = :MRM_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) AND CANCELLED = :CANCELLED");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("PROG_3", "DK");
      statement.setString("PROG_4", "RK");
      statement.setString("PROG_5", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_CANCELLED", "T");
      statement.setString("NEW_EFFECTIVE", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MGB"), num));

      // releaseStock runs the not-suspended guard again and marks rollback itself on failure; its
      // message is rethrown here.
      if (!releaseStock(key, errMsg))
        throw new Exception(errMsg.value);

      // The privilege check comes after these changes; a refusal still rolls back everything
      // through the catch.
      if ((mrnGen) && (!MaterialReturnNoteHome.class
          .cast(WaiterFactory.getWaiter(MaterialReturnNoteHome.class))
          .deliveryUnitAbolished(new Object[] { rcv_unit_id, mrnNum },
              errMsg))) {
        throw new Exception(errMsg.value);

      }


      // Validate the data privilege of the current user
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      String CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD = sysParameterHome
          .getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ABOLISH",
            deliv_warehouse_id, errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ABOLISH", rcv_unit_id,
            errMsg))
          throw new Exception(errMsg.value);
      } else if (CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD
          .equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ABOLISH",
            deliv_warehouse_id, errMsg)
            || !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_ABOLISH", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "MATERIAL_GIVE_BACK_NOTE_ABOLISH",
            deliv_warehouse_id, errMsg)
            && !sysUserPaHome.validate(null,
                "MATERIAL_GIVE_BACK_NOTE_ABOLISH", rcv_unit_id,
                errMsg))
          throw new Exception(errMsg.value);
      }

      Object[] auditVariant = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), num };
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(owner_id,
          "MATERIAL_GIVE_BACK_NOTE_ABOLISH", auditVariant);

      if (out == null)
        return true;
      else
        return WaiterFactory
            .getWaiter(MaterialGiveBackNoteHome.class)
            .get(key, out, errMsg);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists MRM headers that could become an MGB for the session owner. The owner must be the
   * in-domain delivering unit, the MRM must have no MGB yet, its progress must be CN, and it must
   * not be cancelled. The key and fieldMapping are handed to composeSql.
   */
  @Override
  public boolean listCandidate(Object key, VariantHolder<Object> out,
      VariantHolder<String> errMsg) throws RemoteException {
    try {
      RecordSet candidate = (RecordSet) out.value;
      // The mapping lets candidate columns such as RCV_WAREH_NUM be addressed through their joined
      // aliases.
      HashMap fieldMapping = new HashMap();

      fieldMapping.put("MRM_NUM", "A.MRM_NUM");
      fieldMapping.put("DOC_DATE", "A.DOC_DATE");

      fieldMapping.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      fieldMapping.put("RCV_UNIT_NUM", "B.UNIT_NUM");
      fieldMapping.put("RCV_UNIT_NAME", "C.UNIT_NAME");

      fieldMapping.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMapping.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMapping.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMapping.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMapping.put("DELIV_WAREH_NUM", "F.UNIT_NUM");
      fieldMapping.put("DELIV_WAREH_NAME", "G.UNIT_NAME");
      fieldMapping.put("TTL_QTY", "A.TTL_QTY");
      fieldMapping.put("TTL_VAL", "A.TTL_VAL");

      fieldMapping.put("REMARKS", "A.REMARKS");

      String sql = "SELECT A.MRM_NUM, A.DOC_DATE, A.RCV_UNIT_ID, B.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, F.UNIT_NUM AS DELIV_WAREH_NUM, G.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM ((((((((MRM A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.DELIV_UNIT_ID = B.OWNER_ID AND A.RCV_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH E1 ON (A.RCV_WAREH_ID = E1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN WAREH G1 ON (A.DELIV_WAREH_ID = G1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.OWNER_ID = F.OWNER_ID AND G1.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_WAREH_ID = G.UNIT_ID))";

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The fixed candidate conditions are bound below. DELIV_UNIT_ID comes from the session
      // OWNER_ID, so each owner sees only its own candidates.
      ProvideHelper
          .composeSql(
              statement,
              sql,
              "A.DELIV_UNIT_ID = :DELIV_UNIT_ID AND A.DELIV_UNIT_INVD = :DELIV_UNIT_INVD AND A.MGB_GEN = :MGB_GEN AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED",
              "", "", "MRM_NUM", key, fieldMapping);
      statement
          .setBigDecimal(
              "DELIV_UNIT_ID",
              (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("OWNER_ID"));
      statement.setString("DELIV_UNIT_INVD", "T");
      statement.setString("MGB_GEN", "F");
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          candidate);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  /**
   * Creates an MGB for a candidate MRM whose number is the key. It flips MGB_GEN from 'F' to 'T'
   * and resolves the delivering unit and the MGB type from the MRM type. It validates that type
   * for the unit, assigns a number, and inserts a minimal MGB row; the new key is returned in out.
   */
  @Override
  public boolean confirmCandidate(Object key, VariantHolder<Object> out,
      VariantHolder<String> errMsg) throws RemoteException {
    try {
      String mrmNum = (String) key;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The conditional flip makes each MRM produce at most one MGB. A second call finds MGB_GEN
      // already 'T' and fails.
      statement
          .prepare("UPDATE MRM SET MGB_GEN = :NEW_MGB_GEN WHERE MRM_NUM = :MRM_NUM AND PROGRESS = :PROGRESS AND DELIV_UNIT_INVD = :DELIV_UNIT_INVD AND MGB_GEN = :MGB_GEN");
      statement.setString("NEW_MGB_GEN", "T");
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("DELIV_UNIT_INVD", "T");
      statement.setString("MGB_GEN", "F");

      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_GENERATING_FAILED"),
            DataModel.getDefault().getCaption("MGB")));

      // The MGB type is looked up in MGB_TYPE by the MRM's type. A missing mapping leaves it null
      // and fails below.
      statement
          .prepare("SELECT A.DELIV_UNIT_ID, B.MGB_TYPE FROM MRM A LEFT OUTER JOIN MGB_TYPE B ON (A.MRM_TYPE = B.MRM_TYPE) WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", mrmNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal owner_id = rs.getBigDecimal("DELIV_UNIT_ID");
      String type = rs.getString("MGB_TYPE");
      rs.close();

      // Both the delivering unit and a mapped type are needed to build the MGB row.
      if (owner_id == null || type == null)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_GENERATING_FAILED"),
            DataModel.getDefault().getCaption("MGB")));

      UnitBusinessTypeHome unitBusinessTypeHome = WaiterFactory
          .getWaiter(UnitBusinessTypeHome.class);
      // The type must be allowed for the unit under business type "MAV"; otherwise the generation
      // fails and is rolled back.
      if (!unitBusinessTypeHome.validate(owner_id,
          "MAV", type, errMsg)) {
        throw new Exception(errMsg.value);
      }

      // Start generate the MGB automatically
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysRefNumberHome refNumberHome = WaiterFactory
          .getWaiter(SysRefNumberHome.class);

      // Generate MGB Number and put it back to key
      String mgbNum = "";
      // With shared numbering the MGB takes the MRM number; otherwise a number is fetched for the
      // delivering unit.
      if (BoolStr.getBoolean(sysParameterHome
          .getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED")))
        mgbNum = mrmNum;
      else
        mgbNum = (String) refNumberHome.fetch("MGB_NUM", owner_id,
            1);

      out.value = new Object[] { owner_id, mgbNum };

      // Only the key, the MRM link, the type and SUSPENDED 'F' are inserted; all other note data
      // is read from the MRM through the joins.
      statement
          .prepare("INSERT INTO MGB (UNIT_ID, MGB_NUM, MRM_NUM, MGB_TYPE, SUSPENDED) VALUES (:UNIT_ID, :MGB_NUM, :MRM_NUM, :MGB_TYPE, :SUSPENDED)");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", mgbNum);
      statement.setString("MRM_NUM", mrmNum);
      statement.setString("MGB_TYPE", type);
      statement.setString("SUSPENDED", "F");
      statement.executeUpdate();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The peer document type of an MGB is the MRN.
   */
  @Override
  public String getPeerType() throws RemoteException {
    return "MRN";
  }

  /**
   * Finds the MRN key for a note by reading its MRM number and asking the MRN home. Any exception,
   * including a missing note, returns null, so callers must treat null as having no peer.
   */
  @Override
  public Object getPeerKey(Object key) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String docNum = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement
          .prepare("SELECT MRM_NUM FROM MGB WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("MGB_NUM", docNum);
      ResultSet rs = statement.executeQuery();
      rs.next();

      String mrmNum = rs.getString("MRM_NUM");
      rs.close();

      MaterialReturnNoteHome mrnHome = WaiterFactory
          .getWaiter(MaterialReturnNoteHome.class);
      return mrnHome.getKeyByInnerId(mrmNum);
    } catch (Exception ex) {
      return null;
    }

  }

  /**
   * Maps an MRM number to the MGB key {UNIT_ID, MGB_NUM}. It returns null when no MGB refers to it
   * or on any error. Only the first row is used.
   */
  @Override
  public Object getKeyByInnerId(Object key) throws RemoteException {
    try {
      String innerId = (String) key;
      Object[] peerKey = null;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement
          .prepare("SELECT UNIT_ID, MGB_NUM FROM MGB WHERE MRM_NUM = :MRM_NUM");
      statement.setString("MRM_NUM", innerId);
      ResultSet rs = statement.executeQuery();

      if (rs.next()) {
        BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
        String docNum = rs.getString("MGB_NUM");

        peerKey = new Object[] { unitId, docNum };
      }
      rs.close();

      statement.close();

      return peerKey;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Called when the receiving side has checked its MRN. An RK note is checked automatically when
   * MGB_AUTO_CHK is set; otherwise listeners are told. A CK note gets its delivery task
   * registered. Other progress values change nothing.
   */
  @Override
  public boolean receivingUnitChecked(Object key, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT B.MGB_AUTO_CHK, B.PROGRESS FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      boolean mgbAutoChk = BoolStr.getBoolean(rs
          .getString("MGB_AUTO_CHK"));
      String progress = rs.getString("PROGRESS");
      rs.close();

      // RK is the state uncheck leaves a CK note with an MRN in, so the note is waiting for this
      // delivering-side check again.
      if (progress.equals("RK")) {
        // check runs as a full transition, with its own privilege checks, stock and demand
        // registration, MRN notice and audit.
        if (mgbAutoChk) {
          if (!MaterialGiveBackNoteHome.class.cast(
              WaiterFactory.getWaiter(MaterialGiveBackNoteHome.class))
              .check(key, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        } else {
          SysMessageHome sysMessageHome = WaiterFactory
              .getWaiter(SysMessageHome.class);
          sysMessageHome.broadcast(
              "MATERIAL_GIVE_BACK_NOTE_RECEIVER_CHECKED", owner_id,
              Global.UNKNOWN_ID, new Object[] { num }, "UNIT_ID="
              + owner_id + ";MGB_NUM=" + num);
        }
      } else if (progress.equals("CK")) {
        // Registers the task that check skipped when it left the note waiting.
        registerDeliveryTask(key,null);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Called when the receiving side unchecks its MRN. It unchecks this note too when MGB_AUTO_CHK
   * is set and the progress is RK; in every other case it only removes the delivery task.
   */
  @Override
  public boolean receivingUnitUnchecked(Object key, VariantHolder<String> errMsg) {
    try {
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[0];
      String num = (String) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Check the document suspended or not
      statement.prepare("UPDATE MGB SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MGB_NUM = :MGB_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MGB"), num));

      statement
          .prepare("SELECT B.MGB_AUTO_CHK, B.PROGRESS FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM))"
              + "LEFT OUTER JOIN MRN C ON (B.MRM_NUM = C.MRM_NUM))"
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MGB_NUM = :MGB_NUM");
      statement.setBigDecimal("UNIT_ID", owner_id);
      statement.setString("MGB_NUM", num);
      ResultSet rs = statement.executeQuery();
      rs.next();
      boolean mgbAutoChk = BoolStr.getBoolean(rs
          .getString("MGB_AUTO_CHK"));
      String progress = rs.getString("PROGRESS");
      rs.close();

      // uncheck is called directly on this instance, not through WaiterFactory as
      // receivingUnitChecked does with check.
      if (mgbAutoChk && progress.equals("RK")) {
        if (!uncheck(key, null, errMsg)) {
          throw new Exception(errMsg.value);
        }
      } else {
        // Removes any delivery task; when none was registered the task home's result decides
        // whether this fails.
        deregisterDeliveryTask(key);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * When the receiving side abolishes its document, this note's stock, demand and delivery task
   * are released; its MRM is not changed here.
   */
  @Override
  public boolean receivingUnitAbolished(Object key, VariantHolder<String> errMsg) {
    try {
      if (!releaseStock(key, errMsg))
        throw new Exception(errMsg.value);
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Receipt on the receiving side needs no change on this note, so it returns true.
   */
  @Override
  public boolean receivingUnitReceived(Object key, Object inp,
      VariantHolder<String> errMsg) {
    return true;
  }

  /**
   * Reversing a receipt likewise needs no change here.
   */
  @Override
  public boolean receivingUnitReverseReceived(Object key, Object inp,
      VariantHolder<String> errMsg) {
    return true;
  }

  /**
   * Counts this unit's notes in a to-do state. It also returns the filter as a marshalled
   * ConditionTree string so the caller can open the same list. The state is chosen by the suffix
   * of enqureType. Any exception gives false without setting errMsg.
   */
  @Override
  public boolean enquireTodo(Object key, String enqureType,
      BigDecimal[] ids, VariantHolder<Integer> count, VariantHolder<String> filterOut,
      VariantHolder<String> errMsg) {
    try {
      // The unit id is read from index 1 of the key, not index 0 as in the other methods.
      BigDecimal owner_id = (BigDecimal) ((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      ConditionTree conditionTree = new ConditionTree();
      ConditionJointNode root = new ConditionJointNode("AND");
      conditionTree.setRoot(root);

      // A type ending in "TO_CONFIRM" counts PG notes.
      if (enqureType.endsWith("TO_CONFIRM")) {
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "=");
        leaf.setString("PG");

        conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      } else if (enqureType.endsWith("TO_CHECK")) {
        // A type ending in "TO_CHECK" counts CN or RK through an OR node. Example: "MGB_TO_CHECK"
        // gives AND(OR(PROGRESS = CN, PROGRESS = RK), CANCELLED = F, SUSPENDED = F).
        ConditionJointNode leaf = new ConditionJointNode("OR");
        conditionTree.addChildLast(conditionTree.getRoot(), leaf);

        ConditionLeafNode leaf0 = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "=");
        leaf0.setString("CN");
        conditionTree.addChildLast(leaf, leaf0);

        leaf0 = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "=");
        leaf0.setString("RK");
        conditionTree.addChildLast(leaf, leaf0);
      } else {
        // Any other type adds a PROGRESS leaf with the operator "ISN" and no value.
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "ISN");
        conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      }

      // Cancelled and suspended notes are left out of every count.
      ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED",
          RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);

      leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);

      HashMap param = new HashMap();
      param.put("filter", conditionTree);

      // The tree is passed under "filter", so its PROGRESS, CANCELLED and SUSPENDED field names
      // are resolved against the MGB/MRM join without a field mapping.
      ProvideHelper
          .composeSql(
              statement,
              "SELECT COUNT(*) AS CNT FROM MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)",
              "A.UNIT_ID = :UNIT_ID", "", "", "", param, null);
      statement.setBigDecimal("UNIT_ID", owner_id);

      ResultSet rs = statement.executeQuery();

      if (rs.next())
        count.value = rs.getInt("CNT");
      else
        count.value = 0;
      statement.close();

      // The returned filter is the same tree used for the count, so the list it opens matches the
      // number.
      filterOut.value = new String(conditionTree.marshal());

      return true;
    } catch (Exception ex) {
      // Failures return false with errMsg untouched and count and filterOut possibly unset.
      return false;
    }

  }


}
