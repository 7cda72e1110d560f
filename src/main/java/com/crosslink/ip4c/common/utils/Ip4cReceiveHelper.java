/*
 * Stages data received from an outside system and queues tasks for it. execute wraps the incoming
 * arrays as record sets and rejects an empty master set, or several masters sent with details. It
 * then lets the subclass validate, gives each master a new ID, and inserts that master and its
 * details into the staging tables. The record sets are then replaced with the rows read back from
 * those tables, and getTask, which must set taskEntities, builds the tasks that are registered.
 * Every step shares the one statement opened at the start and closed at the end.
 */
package com.crosslink.ip4c.common.utils;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives data an outside system sends for integration tasks: the record sets of a master
 * table and its detail tables are checked (validate), staged in the staging tables of the same
 * names, and turned into tasks (getTask) that are queued. Each master record gets a staging ID
 * from the reference number sequence the waiter names (column ID, with RCV_SEQ the position in
 * the received set); the detail records go under the ID of their master, so a call with detail
 * tables carries one master record. getTask sees the staged rows, ID included.
 */
public abstract class Ip4cReceiveHelper {

  /** A statement on the transaction's connection, for validate and getTask. */
  protected NamedStatement st;

  /** The received record sets in table order; after staging, the staged rows. */
  protected RecordSet[] recordSets;

  /** Set by getTask: the tasks to queue. */
  protected TaskEntity[] taskEntities;

  /** Fails with the reason when the received data cannot be taken. */
  protected abstract void validate() throws Exception;

  /** Makes taskEntities from the staged record sets. */
  protected abstract void getTask() throws Exception;

  /**
   * Checks, stages and queues the data (one RecordSet per table name) within the caller's
   * transaction; taskData gets the queued TaskEntity[].
   */
  public void execute(Object[] data, String[] tableNames, String refNumId,
      VariantHolder<Object> taskData) throws Exception {
    // Every helper below reuses this one statement and re-prepares it for each query; the finally
    // closes it even when validation or staging throws.
    st = new NamedStatement(TxUnit.getConnection());
    try {
      recordSets = new RecordSet[tableNames.length];
      for (int i = 0; i < tableNames.length; i++) {
        // Missing or null entries become empty record sets, so a table that was sent no data
        // stages nothing instead of failing.
        recordSets[i] = i < data.length && data[i] != null ? (RecordSet) data[i] : new RecordSet();
      }
      int masters = recordSets[0].recordCount();
      if (masters == 0) {
        throw new Exception("No " + tableNames[0] + " record was received");
      }
      // Details are staged under ids[0] only, so when details are present a second master would
      // have nothing to own them.
      if (masters > 1 && tableNames.length > 1) {
        throw new Exception("Send one " + tableNames[0] + " record at a time with its details");
      }
      // Runs before any ID is fetched or any row is inserted, so a rejection stages nothing.
      validate();

      SysRefNumberHome refNumber = WaiterFactory.getWaiter(
          SysRefNumberHome.class);
      BigDecimal[] ids = new BigDecimal[masters];
      for (int r = 0; r < masters; r++) {
        // One reference number per master; it becomes that master's ID and, when details are sent,
        // their ID too.
        ids[r] = (BigDecimal) refNumber.fetch(refNumId, Global.GLOBAL_ID, 1);
        stage(tableNames[0], recordSets[0], r, ids[r]);
      }
      for (int t = 1; t < tableNames.length; t++) {
        for (int r = 0; r < recordSets[t].recordCount(); r++) {
          stage(tableNames[t], recordSets[t], r, ids[0]);
        }
        // The received detail set is swapped for what loadTempTable returns for this ID, so
        // getTask sees the staged rows.
        recordSets[t] = Utils.loadTempTable(st, tableNames[t], ids[0]);
      }
      recordSets[0] = loadMasters(tableNames[0], ids);

      getTask();
      InterfaceTaskHome queue = WaiterFactory.getWaiter(
          InterfaceTaskHome.class);
      for (TaskEntity task : taskEntities) {
        queue.register(task);
      }
      // taskData is optional; when it is null the tasks are still queued but not handed back.
      if (taskData != null) {
        taskData.value = taskEntities;
      }
    } finally {
      st.close();
    }
  }

  /** Inserts one received record: the table's columns that the record has a field for. */
  private void stage(String table, RecordSet set, int row, BigDecimal id) throws Exception {
    // A query that matches no rows, run only for its column metadata.
    st.prepare("SELECT * FROM " + table + " WHERE 1 = 0");
    ResultSet rs = st.executeQuery();
    ResultSetMetaData meta = rs.getMetaData();
    ArrayList<String> columns = new ArrayList<String>();
    for (int i = 1; i <= meta.getColumnCount(); i++) {
      // Column names are upper-cased before they are matched to record fields; ID and RCV_SEQ are
      // left out because they are bound separately below.
      String column = meta.getColumnName(i).toUpperCase();
      if (!column.equals("ID") && !column.equals("RCV_SEQ")
          && set.getRecord(row).getField(column) != null) {
        columns.add(column);
      }
    }
    rs.close();
    StringBuilder names = new StringBuilder("ID, RCV_SEQ");
    StringBuilder values = new StringBuilder(":ID, :RCV_SEQ");
    for (String column : columns) {
      names.append(", ").append(column);
      values.append(", :").append(column);
    }
    st.prepare("INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")");
    st.setBigDecimal("ID", id);
    // RCV_SEQ is the zero-based position in the received set, so the third record gets 2.
    st.setBigDecimal("RCV_SEQ", BigDecimal.valueOf(row));
    for (String column : columns) {
      RecordField field = set.getRecord(row).getField(column);
      Object value = field.isNull() ? null : field.getAsObject();
      if (value == null) {
        st.setNull(column, Types.VARCHAR);
      } else if (value instanceof BigDecimal) {
        st.setBigDecimal(column, (BigDecimal) value);
      } else if (value instanceof Number) {
        // Other numbers go through their string form: an Integer 7 becomes 7 and a Double 2.5
        // becomes 2.5.
        st.setBigDecimal(column, new BigDecimal(value.toString()));
      } else if (value instanceof Date) {
        st.setTimestamp(column, new Timestamp(((Date) value).getTime()));
      } else {
        st.setString(column, value.toString());
      }
    }
    st.executeUpdate();
  }

  private RecordSet loadMasters(String table, BigDecimal[] ids) throws Exception {
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      // Two IDs give the list ":ID0, :ID1", one named parameter per ID, bound below.
      list.append(i == 0 ? ":ID" : ", :ID").append(i);
    }
    // Rows come back ordered by ID rather than by their received position.
    st.prepare("SELECT * FROM " + table + " WHERE ID IN (" + list + ") ORDER BY ID");
    for (int i = 0; i < ids.length; i++) {
      st.setBigDecimal("ID" + i, ids[i]);
    }
    RecordSet set = new RecordSet();
    RecordSetHelper.loadFromResultSet(st.executeQuery(), set);
    return set;
  }
}
