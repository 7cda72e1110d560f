/*
 * Serves brand group data kept as a BG header table with BG_DTL detail rows, both keyed by BG_ID.
 * Reads pass a two-element RecordSet array through the data holder, with index 0 for header rows
 * and index 1 for detail rows; a null slot skips that part. Writes take a matching two-element
 * DeltaRecordSet array, check the user's permission through SysUserPaHome, stamp the header with
 * the session user and the SysInformation time, save header then detail through a ResolveHelper on
 * the transaction connection, and register a BRAND_GROUP download control entry. On failure add,
 * modify and remove mark the transaction for rollback and return false with the message in the
 * error holder, while get throws RemoteException instead.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.BrandGroupHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class BrandGroupWaiter implements BrandGroupHome {

  /**
   * Header query joining BG to SYS_PRSNL so the operator's code and full name come back with each
   * group; the left outer join keeps groups whose OPR_ID has no personnel row. Callers append
   * their own WHERE text, which is why the string ends in a space.
   */
  private final static String headerSelectSql =
      "SELECT A.BG_ID, A.BG_NAME, A.OPR_ID, H.PRSNL_CODE AS OPR_CODE, H.FULL_NAME AS OPR_NAME, A.UPD_TIME"
      + " FROM (BG A LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) ";

  /**
   * Detail query pairing each BG_DTL row with its brand name; the left outer join keeps rows whose
   * BRAND_ID has no BRAND match.
   */
  private final static String detailSelectSql = 
      "SELECT A.BG_ID, A.BRAND_ID, B.BRAND_NAME"
      + " FROM (BG_DTL A LEFT OUTER JOIN BRAND B ON (A.BRAND_ID = B.BRAND_ID))";
  
  /**
   * Fills the holder's record sets with column layouts but no rows, by running each query under a
   * condition that is never true. A null holder value gets two fresh TransientRecordSets, while a
   * supplied array with a null slot skips that query. Errors are formatted into errorHolder and
   * yield false.
   */
  public boolean getStructure(VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {

    try {
      if (dataHolder.value == null) {
        dataHolder.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      // The casts need an array of at least two RecordSet elements; a shorter or different value
      // throws here and is reported as false.
      RecordSet recordSet1 = ((RecordSet[]) dataHolder.value)[0];

      RecordSet recordSet2 = ((RecordSet[]) dataHolder.value)[1];

      NamedStatement namedStatement = new NamedStatement(TxUnit
            .getConnection());

      if (recordSet1 != null) {
        // WHERE 1 = 2 matches no row, so the result carries column definitions only.
        namedStatement.prepare(headerSelectSql + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
            recordSet1);
      }

      if (recordSet2 != null) {
        // The same NamedStatement is re-prepared for the detail query and closed once after both.
        namedStatement.prepare(detailSelectSql + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
            recordSet2);
      }

      namedStatement.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * Loads one brand group by its String BG_ID and returns whether the header row exists. With a
   * null dataHolder it only checks existence; otherwise header rows go to slot 0 and, only when
   * the header was found, detail rows go to slot 1. Any exception is rethrown as RemoteException
   * rather than written to errorHolder.
   */
  public boolean get(Object key, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {

    try {
      // A key of another type fails this cast and surfaces as RemoteException.
      String bgId = (String) key;

      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      RecordSet recordSet1 = dataHolder != null ? ((RecordSet[]) dataHolder.value)[0] : null;

      RecordSet recordSet2 = dataHolder != null ? ((RecordSet[]) dataHolder.value)[1] : null;

      NamedStatement namedStatement = new NamedStatement(TxUnit
            .getConnection());

      namedStatement.prepare(headerSelectSql + "WHERE A.BG_ID = :BG_ID");
      namedStatement.setString("BG_ID", bgId);

      ResultSet resultSet = namedStatement.executeQuery();

      boolean ok = false;

      // Existence comes from the loaded row count when a header set is supplied, else from
      // advancing the raw cursor once, which is closed here because no helper consumes it.
      if (recordSet1 != null) {
        RecordSetHelper.loadFromResultSet(resultSet, recordSet1);
        ok = recordSet1.recordCount() > 0;
      }
      else {
        ok = resultSet.next();
        resultSet.close();
      }

      namedStatement.close();

      if (ok) {
        if (recordSet2 != null) {
          namedStatement.prepare(detailSelectSql + "WHERE A.BG_ID = :BG_ID ORDER BY A.BG_ID");
          namedStatement.setString("BG_ID", bgId);
          RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet2);
        }
      }
      else {
        // For key "G1" the message template receives the BG caption as argument 0 and "G1" as
        // argument 1; false is still returned.
        errorHolder.value = MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("BG"), bgId);
      }

      namedStatement.close();

      return ok;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Runs the header query filtered by a caller condition that ProvideHelper.composeSql turns into
   * SQL, loading the rows into the holder's value. That value is cast to a single RecordSet, not
   * the two-element array used by get and getStructure. Errors become false with the message in
   * errorHolder.
   */
  public boolean list(Object condition, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {

    try {
      RecordSet recordSet = (RecordSet) dataHolder.value;

      // Pairs each output column name with the qualified column behind it, such as OPR_CODE with
      // H.PRSNL_CODE, because the aliased names do not exist in the joined tables.
      HashMap fieldDefs = new HashMap();
      fieldDefs.put("BG_ID", "A.BG_ID");
      fieldDefs.put("BG_NAME", "A.BG_NAME");
      fieldDefs.put("OPR_ID", "A.OPR_ID");
      fieldDefs.put("OPR_CODE", "H.PRSNL_CODE");
      fieldDefs.put("OPR_NAME", "H.FULL_NAME");
      fieldDefs.put("UPD_TIME", "A.UPD_TIME");
      

      NamedStatement namedStatement = new NamedStatement(TxUnit
            .getConnection());

      ProvideHelper.composeSql(namedStatement, headerSelectSql,
          "", "", "", "BG_ID", condition, fieldDefs);

      RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
          recordSet);

      namedStatement.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * Inserts a new brand group under the BRAND_GROUP_ADD permission from a DeltaRecordSet array
   * holding the header at 0 and detail at 1. The key becomes revised.value unchanged and is handed
   * to the resolver as the BG_ID foreign key value. On success replied holds the applied deltas;
   * any failure, including a denied permission, formats the error, marks rollback and returns
   * false.
   */
  public boolean add(Object key, Object deltaDataPlus,
      VariantHolder<Object> revised, VariantHolder<Object> replied,
      VariantHolder<String> error) {

    ResolveHelper icd;

    try {      
      boolean ok = WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "BRAND_GROUP_ADD", Global.UNKNOWN_ID, error);
      // A denied check is turned into an exception so it takes the same rollback path as every
      // other failure.
      if (!ok) {
        throw new Exception(error.value);
      }

      revised.value = key;

      icd = new ResolveHelper();
      icd.db = TxUnit.getConnection();
      icd.table = "BG";
      // BG_DTL is named as the child of BG for the header save.
      icd.childTables = new String[] { "BG_DTL" };
      icd.option = 1;

      DeltaRecordSet deltaHeaderRecordSet = ((DeltaRecordSet[]) deltaDataPlus)[0];
      
      DeltaRecordSet deltaDetailRecordSet = ((DeltaRecordSet[]) deltaDataPlus)[1];
      
      /* Abstracted current date_time from Sys_Information */
      Date nowTimestamp = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      
      // record the operation user's profile
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      // Only new record 0 of the header delta is stamped with the session's USER_ID, USER_CODE and
      // USER_NAME topics and the current time.
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory
          .getSession().getContext().getTopic("USER_CODE"));
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory
          .getSession().getContext().getTopic("USER_NAME"));
      // record last update time
      deltaHeaderRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(nowTimestamp);
      
      // This map stays on the resolver when it is switched to BG_DTL, so header and detail saves
      // share the same BG_ID value.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("BG_ID", revised.value);
      icd.foreignKeyValues = foreignKeyValues;

      // The header is saved before the detail while the resolver still targets BG.
      icd.save(deltaHeaderRecordSet);

      icd.table = "BG_DTL";
      // Child tables are cleared before the detail save, leaving BG_DTL treated as a table on its
      // own.
      icd.childTables = null;

      icd.save(deltaDetailRecordSet);

      // Three reply slots are allocated but only the first two are filled; the third stays an
      // empty DeltaRecordSet.
      DeltaRecordSet[] replyDeltaRecordSets = { new DeltaRecordSet(), new DeltaRecordSet() , new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(deltaHeaderRecordSet, replyDeltaRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetailRecordSet, replyDeltaRecordSets[1]);
      
      // The download control registration runs after replied is set; if it fails, the catch still
      // rolls back and returns false with replied already filled.
      replied.value = replyDeltaRecordSets;

      // Download Control
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "BRAND_GROUP", "*", "*", "O");
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Same flow as add under the BRAND_GROUP_MODIFY permission, with key renaming: when
   * revised.value differs from key, changeKey runs before any save, so the deltas are applied
   * under the new BG_ID. For key "G1" and revised.value "G2" it calls changeKey("G1", "G2") and
   * then saves rows with BG_ID "G2".
   */
  public boolean modify(Object key, Object deltaDataPlus,
      VariantHolder<Object> revised, VariantHolder<Object> replied,
      VariantHolder<String> error) {

    ResolveHelper icd;

    // Set before the try, so a null revised key defaults to the current key even when the
    // permission check fails.
    if (revised.value == null) {
      revised.value = key;
    }

    try {
      boolean ok = WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "BRAND_GROUP_MODIFY", Global.UNKNOWN_ID, error);
      if (!ok) {
        throw new Exception(error.value);
      }

      icd = new ResolveHelper();
      icd.db = TxUnit.getConnection();
      icd.table = "BG";
      icd.childTables = new String[] { "BG_DTL" };
      icd.option = 1;

      // A null key throws here and is handled as an ordinary failure with rollback.
      if (!key.equals(revised.value)) {
        icd.changeKey(key, revised.value);
      }
      
      DeltaRecordSet deltaHeaderRecordSet = ((DeltaRecordSet[]) deltaDataPlus)[0];
      
      DeltaRecordSet deltaDetailRecordSet = ((DeltaRecordSet[]) deltaDataPlus)[1];
      
      /* Abstracted current date_time from Sys_Information */
      Date nowTimestamp = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      
      // record the operation user's profile
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory
          .getSession().getContext().getTopic("USER_CODE"));
      deltaHeaderRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory
          .getSession().getContext().getTopic("USER_NAME"));
      // record last update time
      deltaHeaderRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(nowTimestamp);

      HashMap foreignKeyValues = new HashMap();
      // The foreign key value is the revised key, so detail rows follow a renamed group.
      foreignKeyValues.put("BG_ID", revised.value);
      icd.foreignKeyValues = foreignKeyValues;

      icd.save(deltaHeaderRecordSet);

      icd.table = "BG_DTL";
      icd.childTables = null;

      icd.save(deltaDetailRecordSet);

      DeltaRecordSet[] replyDeltaRecordSets = { new DeltaRecordSet(), new DeltaRecordSet() , new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(deltaHeaderRecordSet, replyDeltaRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetailRecordSet, replyDeltaRecordSets[1]);
      
      replied.value = replyDeltaRecordSets;

      // Download Control
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "BRAND_GROUP", "*", "*", "O");

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes the brand group by key under the BRAND_GROUP_DELETE permission, then registers
   * download control and writes an audit entry carrying the key. Unlike add and modify it sets no
   * resolver option and stamps no operator or time. Failures roll back and return false with the
   * message in error.
   */
  public boolean remove(Object key, VariantHolder<String> error) {

    ResolveHelper icd;

    try {
      boolean ok = WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "BRAND_GROUP_DELETE", Global.UNKNOWN_ID, error);
      if (!ok) {
        throw new Exception(error.value);
      }

      icd = new ResolveHelper();
      icd.db = TxUnit.getConnection();
      icd.table = "BG";
      icd.childTables = new String[] { "BG_DTL" };
      icd.removeByKey(key);

      // Download Control
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "BRAND_GROUP", "*", "*", "O");

      // Audit
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "BRAND_GROUP_DELETE", key);
      // The audit runs inside the try after download control, so a failing audit also rolls back
      // the delete.
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
