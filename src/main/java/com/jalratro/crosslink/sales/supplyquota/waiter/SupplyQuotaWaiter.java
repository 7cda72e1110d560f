/*
 * Keeps supply quotas per vender, user group and product class in table SPQ, and keeps
 * per-document frozen amounts in SPQ_PG. The available amount of a row is SUP_QTA + ADJ_QTA -
 * USED_QTY - FRZ_QTY. getStructure, get and list read rows through the shared join in baseQuery,
 * and flush saves grid edits through ResolveHelper after per-kind permission checks. freeze,
 * defreeze, accumulate and consume change the counters directly, and the ByVendee variants first
 * resolve the user group and then call back through WaiterFactory. Every statement runs on
 * TxUnit's connection, so a failure that calls TxUnit.setRollback undoes all earlier updates in
 * the same transaction.
 */
package com.jalratro.crosslink.sales.supplyquota.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.sales.supplyquota.homeintf.SupplyQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SupplyQuotaWaiter implements SupplyQuotaHome {

  /**
   * Bundle named after this package plus ".Res"; only its MSG_SUP_QTA_EXCEEDS_LIMIT entry is read,
   * by freeze and consume.
   */
  private static final ResourceBundle resources = ResourceBundle.getBundle(
      SupplyQuotaWaiter.class.getPackage().getName() + ".Res");

  /**
   * The inner join to PROD_CLS drops quota rows whose product class has no match, while the left
   * join to SYS_UG keeps them with null UG_NUM and UG_NAME. This column list sets the record
   * layout shared by getStructure, get and list. Callers append their WHERE clause right after the
   * closing parenthesis and space.
   */
  private static final String baseQuery =
      "SELECT  A.UG_ID, E.UG_NUM, E.UG_NAME,  A.PROD_CLS_ID, D.PROD_CLS_CODE, " +
      "D.PROD_NAME, A.SUP_QTA, A.ADJ_QTA, A.USED_QTY, A.FRZ_QTY   FROM ((SPQ A " +
      "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID))  " +
      "LEFT OUTER JOIN SYS_UG E ON (A.UG_ID = E.UG_ID)) ";

  public SupplyQuotaWaiter() {

  }

  /**
   * Gives the caller an empty record set with the columns of baseQuery, creating a
   * TransientRecordSet when record.value is null. Errors go into errorMsg with a false result
   * instead of being thrown.
   */
  @SuppressWarnings("unchecked")
  public boolean getStructure(VariantHolder<Object> record,
                              VariantHolder<String> errorMsg) throws
      RemoteException {
    try {
      if (record.value == null) {
        record.value = new TransientRecordSet();
      }
      RecordSet ds = (RecordSet) record.value;
      NamedStatement sp = new NamedStatement(TxUnit.getConnection());

      if (ds != null) {
        // The condition 1 = 2 is never true, so the query yields no rows and only its columns
        // remain to load into ds.
        sp.prepare(baseQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(sp.executeQuery(), ds);
      }
      sp.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      return false;
    }

  }

  /**
   * Looks up one quota row by an Object[] key: vender id at index 0, user group id at index 1 and
   * product class id at index 3. With a record holder the matching rows are loaded into it;
   * otherwise the row's existence is only tested. A miss returns false with an unknown-object
   * message naming the product class code. Unlike the other read methods, errors are thrown as
   * RemoteException.
   */
  public boolean get(Object key, VariantHolder<Object> record,
                     VariantHolder<String> errorMsg) throws
      RemoteException {

    try {

      java.math.BigDecimal venderId = (java.math.BigDecimal) ( (Object[]) key)[
          0];
      java.math.BigDecimal ugId = (java.math.BigDecimal) ( (Object[]) key)[1];

      java.math.BigDecimal prodClsId = (java.math.BigDecimal) ( (Object[]) key)[
          3];

      if (record != null && record.value == null) {
        record.value = new TransientRecordSet();

      }
      RecordSet ds = (RecordSet) record.value;

      NamedStatement sp = new NamedStatement(TxUnit.getConnection());
      sp.prepare(baseQuery +
                 "WHERE A.UG_ID = :UG_ID AND A.VENDER_ID = :VENDER_ID AND A.PROD_CLS_ID = :PROD_CLS_ID");
      sp.setBigDecimal("VENDER_ID", venderId);
      sp.setBigDecimal("UG_ID", ugId);
      sp.setBigDecimal("PROD_CLS_ID", prodClsId);
      ResultSet rs = sp.executeQuery();

      boolean ret_val;
      // With a record set, the result is whether any row was loaded. Without one, only the first
      // row is probed and the result set is closed here.
      if (ds != null) {
        RecordSetHelper.loadFromResultSet(rs, ds);
        ret_val = ds.recordCount() > 0;
      }
      else {
        ret_val = rs.next();
        rs.close();
      }
      sp.close();
      // On a miss, the product class is fetched only to put its code in the message. The holder is
      // a two-slot array whose first slot receives the class rows, and the code is read from its
      // record 0.
      if (!ret_val) {
        ProductClassHome prodClsWaiter = WaiterFactory.
            getWaiter(ProductClassHome .class);
        VariantHolder<Object> productClass = new VariantHolder<Object>();
        productClass.value = new TransientRecordSet[] {
            new TransientRecordSet(), null};
        // A failed class lookup turns its own message into the RemoteException thrown below.
        if (!prodClsWaiter.get(prodClsId, productClass, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
        errorMsg.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"),
                                              DataModel.getDefault().getCaption("SPQ"),
                                              ( (RecordSet[]) productClass.value) [0].getRecord(0).
                                              getField("PROD_CLS_CODE").
                                              getString());

      }
      return ret_val;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }

  }

  /**
   * Lists quota rows of the session's vender, which is the OWNER_ID topic. It needs the
   * SALES.SUPPLY-QUOTA feature to be enabled and the SUPPLY_QUOTA_VIEW permission. Rows are
   * filtered by the caller's condition and sorted by user group id, then product class code.
   * record.value must already hold a RecordSet.
   */
  public boolean list(Object condition, VariantHolder<Object> record,
                      VariantHolder<String> errorMsg) throws RemoteException {

    try {
      AttributeJudger.checkEnabled("SALES.SUPPLY-QUOTA");

      RecordSet ds = (RecordSet) record.value;
      // Maps the record's field names to the aliased columns of baseQuery; composeSql receives it
      // together with the caller's condition.
      HashMap<String, String> fieldMap = new HashMap<String, String>();

      fieldMap.put("UG_ID", "A.UG_ID");
      fieldMap.put("UG_NUM", "E.UG_NUM");
      fieldMap.put("UG_NAME", "E.UG_NAME");
      fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
      fieldMap.put("PROD_NAME", "D.PROD_NAME");

      fieldMap.put("SUP_QTA", "A.SUP_QTA");
      fieldMap.put("ADJ_QTA", "A.ADJ_QTA");
      fieldMap.put("USED_QTY", "A.USED_QTY");
      fieldMap.put("FRZ_QTY", "A.FRZ_QTY");

      // This owner id becomes the VENDER_ID filter, so list never returns another vender's rows.
      java.math.BigDecimal ownerId = (java.math.BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

      SysUserPaHome userPaWaiter = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // The permission check runs before any SQL, so a user without the view right gets its
      // message and no rows.
      if (!userPaWaiter.validate(null, "SUPPLY_QUOTA_VIEW", Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }

      NamedStatement sp = new NamedStatement(TxUnit.getConnection());

      // composeSql builds the final SQL from baseQuery, the fixed vender filter and the order
      // columns. VENDER_ID can only be bound afterwards because that parameter exists only in the
      // composed statement.
      ProvideHelper.composeSql(sp, baseQuery, "A.VENDER_ID = :VENDER_ID",
                               "", "", "A.UG_ID, D.PROD_CLS_CODE", condition,
                               fieldMap);
      sp.setBigDecimal("VENDER_ID", ownerId);
      RecordSetHelper.loadFromResultSet(sp.executeQuery(), ds);
      sp.close();
      return true;

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      return false;
    }

  }

  /**
   * Saves a DeltaRecordSet of grid changes, passed as key, into SPQ for the session's vender. It
   * returns a saved copy in record and audits each deleted row. On any failure it formats the
   * error, marks the transaction for rollback and returns false.
   */
  @SuppressWarnings("unchecked")
  public boolean flush(Object key, VariantHolder<Object> record,
                       VariantHolder<String> errorMsg) throws RemoteException {
    try {
      boolean modiFlag = false, addFlag = false, delFlag = false;
      DeltaRecordSet delta = (DeltaRecordSet) key;

      SysUserPaHome userPaWaiter = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // Each permission is validated only the first time its state appears, and the loop stops
      // once all three are checked. With states 2, 2, 3, MODIFY is validated at row 0 and DELETE
      // at row 2, and ADD is never asked for.
      for (int i = 0; i < delta.recordCount(); i++) {
        // record states: 1 inserted, 2 modified, 3 deleted
        if (delta.getState(i) == 1 && !addFlag) {
          if (!userPaWaiter.validate(null, "SUPPLY_QUOTA_ADD", Global.UNKNOWN_ID, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          addFlag = true;
        }
        if (delta.getState(i) == 2 && !modiFlag) {
          if (!userPaWaiter.validate(null, "SUPPLY_QUOTA_MODIFY", Global.UNKNOWN_ID, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          modiFlag = true;
        }
        if (delta.getState(i) == 3 && !delFlag) {
          if (!userPaWaiter.validate(null, "SUPPLY_QUOTA_DELETE", Global.UNKNOWN_ID, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
          delFlag = true;
        }
        if (addFlag && modiFlag && delFlag) {
          break;
        }
      }

      java.math.BigDecimal ownerId = (java.math.BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

      // The adapter's hooks run during save. The three counters kept by accumulate, consume and
      // freeze get zero initial values and are listed in omitFields, and beforeInsert also zeroes
      // them.
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.listener = new SupplyQuotaAdapter();
      helper.table = "SPQ";

      helper.option = 1;
      HashMap<String, BigDecimal> defaultValues = new HashMap<String, BigDecimal>();
      defaultValues.put("SUP_QTA", BigDecimal.ZERO);
      defaultValues.put("USED_QTY", BigDecimal.ZERO);
      defaultValues.put("FRZ_QTY", BigDecimal.ZERO);
      helper.initValues = defaultValues;
      helper.omitFields = new String[] {
          "SUP_QTA", "USED_QTY", "FRZ_QTY"};
      HashMap<String, BigDecimal> foreignKeys = new HashMap<String, BigDecimal>();
      // VENDER_ID is supplied from the session owner instead of from the delta rows.
      foreignKeys.put("VENDER_ID", ownerId);
      helper.foreignKeyValues = foreignKeys;

      helper.save(delta);
      // A copy made after save is handed back, so the caller receives the state that was written.
      DeltaRecordSet savedDelta = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(delta, savedDelta);
      record.value = savedDelta;

      SysAuditHome sysAuditWaiter = WaiterFactory.getWaiter(
          SysAuditHome.class);

      // Audit runs only after the save succeeded; each deleted row logs the owner code with the
      // row's UG_NAME and PROD_CLS_CODE.
      for (int i = 0; i < delta.recordCount(); i++) {
        if (delta.getState(i) == 3) {
          sysAuditWaiter.audit(null, "SUPPLY_QUOTA_DELETE",
                               new Object[] {
                               WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"),
                               delta.getNewRecord(i).getField("UG_NAME").getString(),
                               delta.getNewRecord(i).getField("PROD_CLS_CODE").
                               getString()});
        }
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Row hooks for ResolveHelper.save. beforeInsert sets a null ADJ_QTA to zero and forces the
   * three counters to zero, so a new row's available amount equals its adjustment. beforeDelete
   * refuses a row whose supplied, used or frozen counter is above zero. Any error is rethrown as a
   * DataException that carries only the message.
   */
  private class SupplyQuotaAdapter
      extends ResolveAdapter {
    public boolean beforeInsert(Record record) throws DataException {
      try {
        if (record.getField("ADJ_QTA").isNull()) {
          record.getField("ADJ_QTA").setNumber(BigDecimal.ZERO);
        }
        record.getField("SUP_QTA").setNumber(BigDecimal.ZERO);
        record.getField("USED_QTY").setNumber(BigDecimal.ZERO);
        record.getField("FRZ_QTY").setNumber(BigDecimal.ZERO);

        return false;
      }
      catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }

    public boolean beforeDelete(Record record) {
      try {
        // intValue truncates before the comparison, so a counter of 0.5 reads as 0 and does not
        // block the deletion.
        if (record.getField("SUP_QTA").getNumber().intValue() > 0 ||
            record.getField("USED_QTY").getNumber().intValue() > 0 ||
            record.getField("FRZ_QTY").getNumber().intValue() > 0) {
          throw new DataException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
              DataModel.getDefault().getCaption("SPQ"),
              ""));
        }

        return false;
      }
      catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }
  }

    /**
     * Reserves document quantities against quota, and does nothing when
     * SUPPLY_QUOTA_CONTROL_ENABLED is false. For each prodList line (PROD_CLS_ID, QTY) it adds QTY
     * to FRZ_QTY and, if available then goes below zero, throws naming the class code. Otherwise
     * it adds the amount to this document's SPQ_PG line. A product with no SPQ row is skipped,
     * unless SUPPLY_QUOTA_DEFAULT_ZERO is true, which makes it fail as over limit. Example: SUP
     * 100, ADJ 10, USED 60, FRZ 30; freezing 25 gives FRZ 55 and available -5, so it fails.
     */
    public boolean freeze(BigDecimal venderId, BigDecimal ugId,
                          String docType, BigDecimal docUnitId,
                          String docNum, RecordSet prodList, VariantHolder<String> errorMsg) {
      try {
        SysParameterHome parameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
        String strEnabled = parameterWaiter.getValue("SUPPLY_QUOTA_CONTROL_ENABLED");
        String strDefaultZero = parameterWaiter.getValue("SUPPLY_QUOTA_DEFAULT_ZERO");
        if (!BoolStr.getBoolean(strEnabled)) {
          return true;
        }

        // Statements are prepared once with the fixed keys bound, and the loop binds only the
        // product and quantity.
        NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
        sp1.prepare("UPDATE SPQ SET FRZ_QTY = FRZ_QTY + :QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
        sp1.setBigDecimal("VENDER_ID", venderId);
        sp1.setBigDecimal("UG_ID", ugId);

        NamedStatement sp2 = new NamedStatement(TxUnit.getConnection());
        // Assigning FRZ_QTY to itself changes nothing. Its update count is 1 exactly when the
        // row's available amount is now negative, and it runs after sp1 so the new frozen amount
        // is counted.
        sp2.prepare("UPDATE SPQ SET FRZ_QTY = FRZ_QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID AND (SUP_QTA + ADJ_QTA - USED_QTY - FRZ_QTY) < 0 ");
        sp2.setBigDecimal("VENDER_ID", venderId);
        sp2.setBigDecimal("UG_ID", ugId);

        NamedStatement sp3 = new NamedStatement(TxUnit.getConnection());
        sp3.prepare("INSERT INTO SPQ_PG (VENDER_ID, UG_ID, PROD_CLS_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, FRZ_QTY) VALUES (:VENDER_ID, :UG_ID, :PROD_CLS_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :FRZ_QTY)");
        sp3.setBigDecimal("VENDER_ID", venderId);
        sp3.setBigDecimal("UG_ID", ugId);
        sp3.setString("DOC_TYPE", docType);
        sp3.setBigDecimal("DOC_UNIT_ID", docUnitId);
        sp3.setString("DOC_NUM", docNum);

        NamedStatement sp4 = new NamedStatement(TxUnit.getConnection());
        // sp4 adds to an existing document line and sp3 inserts only when sp4 touched none. Two
        // prodList lines of one class with 5 and 3 therefore end as one SPQ_PG row holding 8.
        sp4.prepare("UPDATE SPQ_PG SET FRZ_QTY = FRZ_QTY + :QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        sp4.setBigDecimal("VENDER_ID", venderId);
        sp4.setBigDecimal("UG_ID", ugId);
        sp4.setString("DOC_TYPE", docType);
        sp4.setBigDecimal("DOC_UNIT_ID", docUnitId);
        sp4.setString("DOC_NUM", docNum);

        RecordSet rs = null;
        ResultSet rs2 = null;
        for (int i = 0; i < prodList.recordCount(); i ++) {
          BigDecimal prodClsId = prodList.getRecord(i).getField("PROD_CLS_ID").getNumber();
          BigDecimal qty = prodList.getRecord(i).getField("QTY").getNumber();
          sp1.setBigDecimal("PROD_CLS_ID", prodClsId);
          sp1.setBigDecimal("QTY", qty);
          // A count of 1 means the quota row exists for this vender, group and class.
          if (sp1.executeUpdate() == 1) {
            sp2.setBigDecimal("PROD_CLS_ID", prodClsId);
            if (sp2.executeUpdate() == 1) {
              ProductClassHome prodClsWaiter = WaiterFactory.
                  getWaiter(ProductClassHome .class);
              VariantHolder<Object> productClass = new VariantHolder<Object>();
              productClass.value = new TransientRecordSet[] {
                  new TransientRecordSet(), null};
              if (!prodClsWaiter.get(prodClsId, productClass, errorMsg)) {
                throw new Exception(errorMsg.value);
              }
              // Throwing here leaves the FRZ_QTY increments of earlier lines applied until the
              // catch block marks the rollback.
              throw new Exception(
                  MessageFormat.format(
                  resources.getString("MSG_SUP_QTA_EXCEEDS_LIMIT"),
                                       ((RecordSet[])productClass.value) [0].getRecord(0).getField("PROD_CLS_CODE").getString()));
            }
            else {
              sp4.setBigDecimal("PROD_CLS_ID", prodClsId);
              sp4.setBigDecimal("QTY", qty);
              if (sp4.executeUpdate() == 0) {
                sp3.setBigDecimal("PROD_CLS_ID", prodClsId);
                sp3.setBigDecimal("FRZ_QTY", qty);
                sp3.executeUpdate();
              }
            }
          }
          else if (BoolStr.getBoolean(strDefaultZero)) {
            ProductClassHome prodClsWaiter = WaiterFactory.
                getWaiter(ProductClassHome .class);
            VariantHolder<Object> productClass = new VariantHolder<Object>();
            productClass.value = new TransientRecordSet[] {
                new TransientRecordSet(), null};
            if (!prodClsWaiter.get(prodClsId, productClass, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
            throw new Exception(
                MessageFormat.format(
                resources.getString("MSG_SUP_QTA_EXCEEDS_LIMIT"),
                                     ((RecordSet[])productClass.value) [0].getRecord(0).getField("PROD_CLS_CODE").getString()));
          }
        }
        sp1.close();
        sp2.close();
        sp3.close();
        sp4.close();
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Releases everything frozen for one document and user group. It loads the document's SPQ_PG
     * lines, deletes them, then subtracts each line's FRZ_QTY from SPQ. Unlike freeze, it does not
     * read SUPPLY_QUOTA_CONTROL_ENABLED, so amounts recorded earlier are still released. A line
     * whose SPQ row is gone updates nothing and raises no error.
     */
    public boolean defreeze(BigDecimal venderId, BigDecimal ugId,
                            String docType, BigDecimal docUnitId,
                            String docNum, VariantHolder<String> errorMsg) {
      try {
        NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
        sp1.prepare("SELECT PROD_CLS_ID, FRZ_QTY FROM SPQ_PG WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        sp1.setBigDecimal("VENDER_ID", venderId);
        sp1.setBigDecimal("UG_ID", ugId);
        sp1.setString("DOC_TYPE", docType);
        sp1.setBigDecimal("DOC_UNIT_ID", docUnitId);
        sp1.setString("DOC_NUM", docNum);
        RecordSet rs = new RecordSet();
        RecordSetHelper.loadFromResultSet(sp1.executeQuery(), rs);

        NamedStatement sp2 = new NamedStatement(TxUnit.getConnection());
        sp2.prepare("UPDATE SPQ SET FRZ_QTY = FRZ_QTY - :QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
        sp2.setBigDecimal("VENDER_ID", venderId);
        sp2.setBigDecimal("UG_ID", ugId);

        NamedStatement sp3 = new NamedStatement(TxUnit.getConnection());
        sp3.prepare("DELETE FROM SPQ_PG WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        sp3.setBigDecimal("VENDER_ID", venderId);
        sp3.setBigDecimal("UG_ID", ugId);
        sp3.setString("DOC_TYPE", docType);
        sp3.setBigDecimal("DOC_UNIT_ID", docUnitId);
        sp3.setString("DOC_NUM", docNum);
        // The delete can run before the subtraction loop because the lines were already loaded
        // into rs.
        sp3.executeUpdate();

        RecordSet oRs = null;
        ResultSet oRs2 = null;
        for (int i = 0; i < rs.recordCount(); i ++) {
          BigDecimal prodClsId = rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
          BigDecimal frozenQty = rs.getRecord(i).getField("FRZ_QTY").getNumber();
          sp2.setBigDecimal("PROD_CLS_ID", prodClsId);
          sp2.setBigDecimal("QTY", frozenQty);
          sp2.executeUpdate();
        }
        sp1.close();
        sp2.close();
        sp3.close();
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Adds supplied quantities to SUP_QTA per product class for one vender and group, and does
     * nothing when control is disabled. A missing row is inserted with only SUP_QTA set.
     * Afterwards every row of this vender and group whose four counters are all zero is deleted.
     * Example: SUP 5 receiving -5 drops to 0, and if the other counters are 0 that row is removed.
     */
    public boolean accumulate(BigDecimal venderId, BigDecimal ugId,
                              RecordSet prodList, VariantHolder<String> errorMsg) {
      try {
        SysParameterHome parameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
        String strEnabled = parameterWaiter.getValue("SUPPLY_QUOTA_CONTROL_ENABLED");
        if (!BoolStr.getBoolean(strEnabled)) {
          return true;
        }

        NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
        sp1.prepare("DELETE FROM SPQ WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND SUP_QTA = 0 AND ADJ_QTA = 0 AND USED_QTY = 0 AND FRZ_QTY = 0 ");
        sp1.setBigDecimal("VENDER_ID", venderId);
        sp1.setBigDecimal("UG_ID", ugId);

        NamedStatement sp2 = new NamedStatement(TxUnit.getConnection());
        sp2.prepare("UPDATE SPQ SET SUP_QTA = SUP_QTA + :QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
        sp2.setBigDecimal("VENDER_ID", venderId);
        sp2.setBigDecimal("UG_ID", ugId);

        NamedStatement sp3 = new NamedStatement(TxUnit.getConnection());
        sp3.prepare("INSERT INTO SPQ (VENDER_ID, UG_ID, PROD_CLS_ID, SUP_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) VALUES (:VENDER_ID, :UG_ID, :PROD_CLS_ID, :SUP_QTA, 0, 0, 0)");
        sp3.setBigDecimal("VENDER_ID", venderId);
        sp3.setBigDecimal("UG_ID", ugId);

        RecordSet rs = null;
        ResultSet rs2 = null;
        for (int i = 0; i < prodList.recordCount(); i ++) {
          BigDecimal prodClsId = prodList.getRecord(i).getField("PROD_CLS_ID").getNumber();
          BigDecimal qty = prodList.getRecord(i).getField("QTY").getNumber();
          // compareTo treats 0 and 0.00 alike, so zero lines are skipped; negative quantities
          // still pass and lower SUP_QTA.
          if (qty.compareTo(BigDecimal.ZERO) != 0) {
            sp2.setBigDecimal("PROD_CLS_ID", prodClsId);
            sp2.setBigDecimal("QTY", qty);
            // Update first and insert only when no row matched, so one key never gets two rows
            // from this method.
            if (sp2.executeUpdate() == 0) {
              sp3.setBigDecimal("PROD_CLS_ID", prodClsId);
              sp3.setBigDecimal("SUP_QTA", qty);
              sp3.executeUpdate();
            }
          }
        }
        // The cleanup runs after the loop so it also removes rows that this call brought to zero.
        sp1.executeUpdate();
        sp1.close();
        sp2.close();
        sp3.close();
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Records used quantities against quota, and does nothing when control is disabled. Each line
     * adds QTY to USED_QTY, then the self-assigning sp2 detects a negative available amount and
     * throws naming the class. Missing rows follow the same SUPPLY_QUOTA_DEFAULT_ZERO rule as
     * freeze. Example: SUP 50, ADJ 0, USED 45, FRZ 0; consuming 10 makes available -5 and fails.
     */
    public boolean consume(BigDecimal venderId, BigDecimal ugId,
                           RecordSet prodList, VariantHolder<String> errorMsg) {
      try {
        SysParameterHome parameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
        String strEnabled = parameterWaiter.getValue("SUPPLY_QUOTA_CONTROL_ENABLED");
        String strDefaultZero = parameterWaiter.getValue("SUPPLY_QUOTA_DEFAULT_ZERO");
        if (!BoolStr.getBoolean(strEnabled)) {
          return true;
        }

        NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
        sp1.prepare("UPDATE SPQ SET USED_QTY = USED_QTY + :QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
        sp1.setBigDecimal("VENDER_ID", venderId);
        sp1.setBigDecimal("UG_ID", ugId);

        NamedStatement sp2 = new NamedStatement(TxUnit.getConnection());
        sp2.prepare("UPDATE SPQ SET USED_QTY = USED_QTY WHERE VENDER_ID = :VENDER_ID AND UG_ID = :UG_ID AND PROD_CLS_ID = :PROD_CLS_ID AND (SUP_QTA + ADJ_QTA - USED_QTY - FRZ_QTY) < 0 ");
        sp2.setBigDecimal("VENDER_ID", venderId);
        sp2.setBigDecimal("UG_ID", ugId);

        RecordSet rs = null;
        ResultSet rs2 = null;
        for (int i = 0; i < prodList.recordCount(); i ++) {
          BigDecimal prodClsId = prodList.getRecord(i).getField("PROD_CLS_ID").getNumber();
          BigDecimal qty = prodList.getRecord(i).getField("QTY").getNumber();
          sp1.setBigDecimal("PROD_CLS_ID", prodClsId);
          sp1.setBigDecimal("QTY", qty);
          if (sp1.executeUpdate() == 1) {
            sp2.setBigDecimal("PROD_CLS_ID", prodClsId);
            if (sp2.executeUpdate() == 1) {
              ProductClassHome prodClsWaiter = WaiterFactory.
                  getWaiter(ProductClassHome .class);
              VariantHolder<Object> productClass = new VariantHolder<Object>();
              productClass.value = new TransientRecordSet[] {
                  new TransientRecordSet(), null};
              if (!prodClsWaiter.get(prodClsId, productClass, errorMsg)) {
                throw new Exception(errorMsg.value);
              }
              throw new Exception(
                  MessageFormat.format(
                  resources.getString("MSG_SUP_QTA_EXCEEDS_LIMIT"),
                                       ((RecordSet[])productClass.value) [0].getRecord(0).getField("PROD_CLS_CODE").getString()));
            }
          }
          else if (BoolStr.getBoolean(strDefaultZero)) {
            ProductClassHome prodClsWaiter = WaiterFactory.
                getWaiter(ProductClassHome .class);
            VariantHolder<Object> productClass = new VariantHolder<Object>();
            productClass.value = new TransientRecordSet[] {
                new TransientRecordSet(), null};
            if (!prodClsWaiter.get(prodClsId, productClass, errorMsg)) {
              throw new Exception(errorMsg.value);
            }
            throw new Exception(
                MessageFormat.format(
                resources.getString("MSG_SUP_QTA_EXCEEDS_LIMIT"),
                                     ((RecordSet[])productClass.value) [0].getRecord(0).getField("PROD_CLS_CODE").getString()));
          }
        }
        sp1.close();
        sp2.close();
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Resolves the vendee's user group with findMinUgId, then freezes through the SupplyQuotaHome
     * waiter. freeze's own error message is rethrown and formatted again here.
     */
    public boolean freezeByVendee(BigDecimal venderId, BigDecimal vendeeId,
                                  String docType, BigDecimal docUnitId,
                                  String docNum, RecordSet prodList, VariantHolder<String> errorMsg) {
      try {
        SupplyQuotaHome supplyQuotaWaiter = WaiterFactory.getWaiter(SupplyQuotaHome.class);
        BigDecimal ugId = findMinUgId(venderId, vendeeId);
        if (!supplyQuotaWaiter.freeze(venderId, ugId,
                                  docType, docUnitId,
                                  docNum, prodList, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Releases by the groups recorded in SPQ_PG for the document instead of resolving the vendee
     * again. That query returns one row per product line, so a group can repeat. The first
     * defreeze for a group releases and deletes all its lines, and later calls for the same group
     * find none and change nothing.
     */
    public boolean defreezeByVendee(BigDecimal venderId, BigDecimal vendeeId,
                                    String docType, BigDecimal docUnitId,
                                    String docNum, VariantHolder<String> errorMsg) {
      try {
        SupplyQuotaHome supplyQuotaWaiter = WaiterFactory.getWaiter(SupplyQuotaHome.class);

        NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
        sp1.prepare("SELECT UG_ID FROM SPQ_PG WHERE VENDER_ID = :VENDER_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        sp1.setBigDecimal("VENDER_ID", venderId);
        sp1.setString("DOC_TYPE", docType);
        sp1.setBigDecimal("DOC_UNIT_ID", docUnitId);
        sp1.setString("DOC_NUM", docNum);
        RecordSet rs = new RecordSet();
        RecordSetHelper.loadFromResultSet(sp1.executeQuery(), rs);
        sp1.close();
        ResultSet rs2 = null;
        for (int i = 0; i < rs.recordCount(); i ++) {
          if (!supplyQuotaWaiter.defreeze(venderId, rs.getRecord(i).getField("UG_ID").getNumber(),
                                          docType, docUnitId, docNum, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
        }
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Resolves the vendee's user group with findMinUgId and records consumption through the
     * SupplyQuotaHome waiter.
     */
    public boolean consumeByVendee(BigDecimal venderId, BigDecimal vendeeId,
                                   RecordSet prodList, VariantHolder<String> errorMsg) {
      try {
        SupplyQuotaHome supplyQuotaWaiter = WaiterFactory.getWaiter(SupplyQuotaHome.class);
        BigDecimal ugId = findMinUgId(venderId, vendeeId);
        if (!supplyQuotaWaiter.consume(venderId, ugId, prodList, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
        return true;
      }
      catch (Exception e) {
        ExceptionFormat.format(e, errorMsg);
        TxUnit.setRollback();
        return false;
      }
    }

    /**
     * Picks the lowest user group id of type SUPPLY_QUOTA_UG_TYPE that the vender owns, whose unit
     * type is VE and that has the vendee as a member. If the vendee belongs to matching groups 12
     * and 7, it returns 7.
     */
    private BigDecimal findMinUgId(BigDecimal venderId, BigDecimal vendeeId) throws Exception {
      SysParameterHome parameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
      String ugType = parameterWaiter.getValue("SUPPLY_QUOTA_UG_TYPE");

      NamedStatement sp1 = new NamedStatement(TxUnit.getConnection());
      sp1.prepare("SELECT MIN(A.UG_ID) AS UG_ID FROM (SYS_UG_DTL A INNER JOIN SYS_UG B ON (A.UG_ID = B.UG_ID)) " +
          "WHERE A.MBR_ID = :MBR_ID AND B.OWNER_ID = :OWNER_ID AND B.UG_TYPE = :UG_TYPE AND B.UNIT_TYPE = :UNIT_TYPE");
      sp1.setBigDecimal("MBR_ID", vendeeId);
      sp1.setBigDecimal("OWNER_ID", venderId);
      sp1.setString("UG_TYPE", ugType);
      sp1.setString("UNIT_TYPE", "VE");
      ResultSet rs = sp1.executeQuery();
      // GLOBAL_ID is used when no group matches, which MIN reports as a single NULL row.
      BigDecimal ugId = Global.GLOBAL_ID;
      if (rs.next() && rs.getBigDecimal("UG_ID") != null) {
        ugId = rs.getBigDecimal("UG_ID");
      }
      rs.close();
      sp1.close();
      return ugId;
    }
}
