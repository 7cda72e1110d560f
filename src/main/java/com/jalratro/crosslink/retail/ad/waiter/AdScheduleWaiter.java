/*
 * Serves ad schedules as a master/detail pair: master rows come from ADS joined to operator
 * personnel tables, detail rows from ADS_DTL joined to AD. Read methods fill RecordSet arrays
 * whose index 0 is master and 1 is detail, building SQL from the two shared SELECT constants.
 * Write methods take a matching DeltaRecordSet pair and save it through one ResolveHelper,
 * switching its table from ADS to ADS_DTL between the two saves. The list call and each write
 * first pass a permission check through the SysUserPaHome waiter, and each write then registers an
 * AD_SCHEDULE download-control entry. Write failures mark the transaction for rollback and return
 * false with the formatted error in message.
 */
package com.jalratro.crosslink.retail.ad.waiter;

import com.jalratro.crosslink.retail.ad.homeintf.AdScheduleHome;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * <code>AdSchedule</code>视图的中间业务实现类. <code>AdSchedule</code>视图的中间业务对视
 * 图数据以<code>RecordSet</code>形式传输.
 */
public class AdScheduleWaiter implements AdScheduleHome {
  /**
   * OPR_NUM and OPR_NAME are aliased so their names match the fields that add fills from the
   * session, and list maps each of these output names back to its source expression. The left
   * outer joins keep schedules whose operator has no personnel rows, leaving those columns null.
   */
  final private static String MASTER_SELECT = "SELECT A.ADS_ID, A.ADS_NAME, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS FROM ((ADS A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OPR_ID = C.PRSNL_ID))";

  /**
   * The left outer join keeps a detail line even when its AD_ID has no matching AD row, with name,
   * URL and seconds then null. Callers append a WHERE on A.ADS_ID to pick the lines of one
   * schedule.
   */
  final private static String DETAIL_SELECT = "SELECT A.LINE_NUM, A.AD_ID, B.AD_NAME, B.AD_URL, B.SECONDS FROM ADS_DTL A LEFT OUTER JOIN AD B ON (A.AD_ID = B.AD_ID)";

  /**
   * Fills the record sets with column layout only. If result.value is null a fresh two-set array
   * is created; a caller-supplied array may leave a slot null to skip that set. Returns false with
   * message set on any failure rather than throwing.
   */
  public boolean getStructure(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (result.value == null) {
        result.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet masterSet = ((RecordSet[]) result.value)[0];
      RecordSet detailSet = ((RecordSet[]) result.value)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The condition 1 = 2 matches no row, so the load yields the master columns and no data. The
      // master query runs even when masterSet is null.
      statement.prepare(MASTER_SELECT + " WHERE 1 = 2");
      ResultSet rs = statement.executeQuery();
      if (masterSet != null) {
        RecordSetHelper.loadFromResultSet(rs, masterSet);
      }
      if (detailSet != null) {
        statement.prepare(DETAIL_SELECT + " WHERE 1 = 2");
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, detailSet);
      }
      statement.close();
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, message);
    }
    return false;
  }

  /**
   * Loads one schedule by its String key. With result null only existence is tested: the master
   * query runs, rs.next() decides, and no detail query runs. Unlike the other methods, a failure
   * is thrown as RemoteException instead of returned as false.
   */
  public boolean get(Object pk, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      String key = (String) pk;
      if (result != null && result.value == null) {
        result.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet masterSet = result != null ? ((RecordSet[]) result.value)[0]
          : null;
      RecordSet detailSet = result != null ? ((RecordSet[]) result.value)[1]
          : null;
      boolean foundKey = false;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(MASTER_SELECT + " WHERE A.ADS_ID = :ADS_ID");
      statement.setString("ADS_ID", key);
      ResultSet rs = statement.executeQuery();
      if (masterSet != null) {
        RecordSetHelper.loadFromResultSet(rs, masterSet);
        // Found means at least one master record loaded; the detail query does not affect the
        // result, so a schedule with no lines still counts as found.
        foundKey = masterSet.recordCount() > 0;
      } else {
        foundKey = rs.next();
        rs.close();
      }
      if (detailSet != null) {
        statement.prepare(DETAIL_SELECT + " WHERE A.ADS_ID = :ADS_ID");
        statement.setString("ADS_ID", key);
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, detailSet);
      }
      statement.close();
      // For an unknown key the message is built from the MSG_UNKNOWN_OBJECT sentence, with the
      // ADS.ADS_ID caption as argument 0 and the key as argument 1.
      if (!foundKey) {
        message.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("ADS.ADS_ID"), key);
      }
      return foundKey;
    } catch (Exception exception) {
      throw new RemoteException(ExceptionFormat.format(exception));
    }
  }

  /**
   * Lists master rows only; result.value must already hold a single RecordSet, not an array. The
   * RETAIL.AD check runs before the view permission check.
   */
  public boolean list(Object from, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("RETAIL.AD");
      RecordSet resultSet = (RecordSet) result.value;
      // Maps each output column name to the qualified expression it comes from in MASTER_SELECT;
      // composeSql receives this map together with from, with A.ADS_ID passed beside the SQL.
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      fieldMap.put("ADS_ID", "A.ADS_ID");
      fieldMap.put("ADS_NAME", "A.ADS_NAME");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "C.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "B.FULL_NAME");
      fieldMap.put("UPD_TIME", "A.UPD_TIME");
      fieldMap.put("REMARKS", "A.REMARKS");
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "AD_SCHEDULE_VIEW", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      ProvideHelper
          .composeSql(statement, MASTER_SELECT, "", "", "", "A.ADS_ID", from,
              fieldMap);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, message);
    }
    return false;
  }

  /**
   * Inserts a new schedule under pk. entity must be a two-element DeltaRecordSet array with the
   * master first; only new record 0 of the master set gets operator and time stamped.
   */
  public boolean add(Object pk, Object entity, VariantHolder<Object> key,
      VariantHolder<Object> pkg, VariantHolder<String> message)
      throws RemoteException {
    try {
      Date now = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "AD_SCHEDULE_ADD", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      key.value = pk;
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADS";
      helper.childTables = new String[] { "ADS_DTL" };
      helper.option = 1;
      DeltaRecordSet[] dsets = (DeltaRecordSet[]) entity;
      DeltaRecordSet masterSet = dsets[0];
      DeltaRecordSet detailSet = dsets[1];
      // Operator id, number and name come from the session topics USER_ID, USER_NUMBER and
      // USER_NAME, overwriting what the client sent; USER_ID must be a BigDecimal, otherwise the
      // cast throws and the add rolls back.
      masterSet.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "USER_ID"));
      masterSet.getNewRecord(0).getField("OPR_NUM").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER"));
      masterSet.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
      masterSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);

      // ADS_ID goes into foreignKeyValues before both saves, so the detail save is given the same
      // key as the master.
      HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
      foreignKeys.put("ADS_ID", key.value);

      helper.foreignKeyValues = foreignKeys;
      helper.save(masterSet);
      // The master is saved first with ADS_DTL as its child table; then the same helper is pointed
      // at ADS_DTL with no children for the lines. Swapping these steps would save the lines
      // before their master row.
      helper.table = "ADS_DTL";
      helper.childTables = null;
      helper.save(detailSet);
      // pkg receives both saved sets copied into fresh DeltaRecordSets, including the stamped
      // operator and time fields.
      DeltaRecordSet[] dsets2 = new DeltaRecordSet[] { new DeltaRecordSet(),
          new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(masterSet, dsets2[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailSet, dsets2[1]);
      pkg.value = dsets2;
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "AD_SCHEDULE", "*", "*", "O");
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, message);
    }
    // Reached only after an exception, since the try returns true on success; the transaction is
    // then marked for rollback.
    TxUnit.setRollback();
    return false;
  }

  /**
   * Updates a schedule. key.value carries the new key; when null it defaults to pk. Unlike add, no
   * operator or time fields are stamped, and pkg is set to null.
   */
  public boolean modify(Object pk, Object entity, VariantHolder<Object> key,
      VariantHolder<Object> pkg, VariantHolder<String> message)
      throws RemoteException {
    try {
      if (key.value == null) {
        key.value = pk;
      }
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADS";
      helper.childTables = new String[] { "ADS_DTL" };
      helper.option = 1;
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "AD_SCHEDULE_MODIFY", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      // When the new key differs from pk, changeKey moves the record to it before the saves; this
      // runs after the permission check, so a denied call changes no key.
      if (!pk.equals(key.value)) {
        helper.changeKey(pk, key.value);
      }
      DeltaRecordSet[] dsets = (DeltaRecordSet[]) entity;
      DeltaRecordSet masterSet = dsets[0];
      DeltaRecordSet detailSet = dsets[1];
      HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
      foreignKeys.put("ADS_ID", key.value);
      helper.foreignKeyValues = foreignKeys;
      helper.save(masterSet);
      helper.table = "ADS_DTL";
      helper.childTables = null;
      helper.save(detailSet);
      pkg.value = null;
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "AD_SCHEDULE", "*", "*", "O");
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, message);
    }
    TxUnit.setRollback();
    return false;
  }

  /**
   * Deletes a schedule with its lines, registers the download-control entry, then writes an audit
   * entry naming the schedule.
   */
  public boolean remove(Object key, VariantHolder<String> message)
      throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "AD_SCHEDULE_DELETE", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADS";
      helper.childTables = new String[] { "ADS_DTL" };
      helper.option = 1;
      helper.removeByKey(key);
      // The name is looked up after removeByKey, within the same transaction. If get returns false
      // the audit falls back to key.toString(); an exception from get, which throws rather than
      // returning false, rolls the whole removal back.
      AdScheduleHome home = WaiterFactory
          .getWaiter(AdScheduleHome.class);
      VariantHolder result = new VariantHolder();
      // only the master record set is requested; the detail slot stays null
      TransientRecordSet[] sets = new TransientRecordSet[2];
      sets[0] = new TransientRecordSet();
      result.value = sets;
      String name = "";
      if (home.get(key, result, message)) {
        name = ((RecordSet[]) result.value)[0].getRecord(0)
            .getField("ADS_NAME").getString();
      }
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(null,
          Global.GLOBAL_ID, "AD_SCHEDULE", "*", "*", "O");
      // Example: an empty ADS_NAME or a failed lookup for key S01 audits the text S01.
      String translation = (name.length() == 0 ? key.toString() : name);
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "AD_SCHEDULE_DELETE", translation); //audit a common event
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, message);
    }
    TxUnit.setRollback();
    return false;
  }
}
