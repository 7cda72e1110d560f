/*
 * Keeps the queue in IP4C_TASK. register inserts a waiting row with TRY_CNT 0. pending lists the
 * waiting ids whose type has an IP4C_TASK_TYPE row. execute locks one waiting row, rebuilds its
 * TaskEntity and hands it to the type's executor, and fail records a reason. A task goes from W to
 * S in execute's own transaction, or from W to F in fail's after execute's work is rolled back;
 * both paths end in finish, which counts the try and stamps EXEC_TIME.
 */
package com.crosslink.ip4c.task.waiter;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The integration task queue in IP4C_TASK: status W (waiting), S (done) or F (failed, with the
 * reason in MSG). A task runs through the executor that IP4C_TASK_TYPE names for its type; tasks
 * of a type without an executor stay waiting.
 */
public class InterfaceTaskWaiter implements InterfaceTaskHome {

  /**
   * Uses the caller's connection, so the insert and the id query share it; the id is written back
   * into the same task object, which the caller can then pass to LogHelper.
   */
  public void register(TaskEntity task) throws Exception {
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    st.prepare("INSERT INTO IP4C_TASK (TYPE_CODE, STATUS, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, "
        + "SRC_DOC_NUM, EXT_DOC_NUM, WAREH_ID, PARAM, REMARKS, TRY_CNT, CRT_TIME) VALUES "
        + "(:TYPE_CODE, 'W', :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :EXT_DOC_NUM, "
        + ":WAREH_ID, :PARAM, :REMARKS, 0, CURRENT_TIMESTAMP)");
    st.setString("TYPE_CODE", task.getTypeCode());
    st.setString("SRC_DOC_TYPE", task.getSrcDocType());
    // Numbers that may be absent go through setNumber, so a missing value is stored as NULL.
    setNumber(st, "SRC_DOC_UNIT_ID", task.getSrcDocUnitId());
    st.setString("SRC_DOC_NUM", task.getSrcDocNum());
    setNumber(st, "EXT_DOC_NUM", task.getExtDocNum());
    setNumber(st, "WAREH_ID", task.getWarehId());
    st.setString("PARAM", task.getParam());
    st.setString("REMARKS", task.getRemarks());
    st.executeUpdate();
    // The id the insert gave, on this connection.
    st.prepare("SELECT LAST_INSERT_ID() AS TASK_ID");
    ResultSet rs = st.executeQuery();
    // A SELECT without FROM answers exactly one row, so next() is not checked.
    rs.next();
    task.setTaskId(rs.getBigDecimal("TASK_ID"));
    rs.close();
    st.close();
  }

  /**
   * null is bound as a typed DECIMAL NULL and never reaches setBigDecimal.
   */
  private static void setNumber(NamedStatement st, String name, BigDecimal value)
      throws Exception {
    if (value == null) {
      st.setNull(name, Types.DECIMAL);
    } else {
      st.setBigDecimal(name, value);
    }
  }

  /**
   * The inner join drops tasks whose type has no IP4C_TASK_TYPE row, so they are never offered and
   * stay W; an empty queue answers true with an empty array.
   */
  public boolean pending(VariantHolder<Object> keys, VariantHolder<String> msg) {
    try {
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      st.prepare("SELECT A.TASK_ID FROM IP4C_TASK A INNER JOIN IP4C_TASK_TYPE B "
          + "ON (A.TYPE_CODE = B.TYPE_CODE) WHERE A.STATUS = :STATUS ORDER BY A.TASK_ID");
      st.setString("STATUS", "W");
      ResultSet rs = st.executeQuery();
      ArrayList<BigDecimal> ids = new ArrayList<BigDecimal>();
      while (rs.next()) {
        ids.add(rs.getBigDecimal("TASK_ID"));
      }
      rs.close();
      st.close();
      // A BigDecimal[] is also an Object[], which is the type the runner loops over.
      keys.value = ids.toArray(new BigDecimal[ids.size()]);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      return false;
    }
  }

  /**
   * taskId must be a BigDecimal, as pending supplies it. Any failure is turned into msg plus a
   * rollback, so the runner can follow with fail. This covers a task that is no longer waiting, an
   * unloadable executor class and an executor that throws.
   */
  public boolean execute(Object taskId, VariantHolder<String> msg) {
    try {
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // FOR UPDATE holds the row until this transaction ends, so a second run of the same id waits
      // and then no longer sees W once the first commits S.
      st.prepare("SELECT A.TASK_ID, A.TYPE_CODE, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, "
          + "A.SRC_DOC_NUM, A.EXT_DOC_NUM, A.WAREH_ID, A.PARAM, A.REMARKS, B.EXEC_HOME "
          + "FROM IP4C_TASK A INNER JOIN IP4C_TASK_TYPE B ON (A.TYPE_CODE = B.TYPE_CODE) "
          + "WHERE A.TASK_ID = :TASK_ID AND A.STATUS = :STATUS FOR UPDATE");
      st.setBigDecimal("TASK_ID", (BigDecimal) taskId);
      st.setString("STATUS", "W");
      ResultSet rs = st.executeQuery();
      // No row means the id is unknown, its status is not W, or its type has no IP4C_TASK_TYPE
      // row.
      if (!rs.next()) {
        rs.close();
        throw new Exception("Integration task " + taskId + " is not waiting to run");
      }
      TaskEntity task = new TaskEntity();
      task.setTaskId(rs.getBigDecimal("TASK_ID"));
      task.setTypeCode(rs.getString("TYPE_CODE"));
      task.setSrcDocType(rs.getString("SRC_DOC_TYPE"));
      task.setSrcDocUnitId(rs.getBigDecimal("SRC_DOC_UNIT_ID"));
      task.setSrcDocNum(rs.getString("SRC_DOC_NUM"));
      task.setExtDocNum(rs.getBigDecimal("EXT_DOC_NUM"));
      task.setWarehId(rs.getBigDecimal("WAREH_ID"));
      task.setParam(rs.getString("PARAM"));
      task.setRemarks(rs.getString("REMARKS"));
      String home = rs.getString("EXEC_HOME");
      rs.close();

      // EXEC_HOME must name a loadable class whose waiter implements InterfaceExecute; otherwise
      // the exception lands in the catch below.
      InterfaceExecute executor = (InterfaceExecute) WaiterFactory.getWaiter(Class.forName(home));
      if (!executor.execute(task, msg)) {
        // Executors that report failure without rolling back lose their partial work too.
        TxUnit.setRollback();
        return false;
      }
      // finish reuses st, and the executor's msg becomes the stored MSG.
      finish(st, taskId, "S", msg.value);
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Runs in its own transaction after execute's rollback, so the F status survives. finish does
   * not check STATUS, so it overwrites whatever state the row has.
   */
  public boolean fail(Object taskId, String reason, VariantHolder<String> msg) {
    try {
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      finish(st, taskId, "F", reason);
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Both outcomes count a try: a task run once and marked S ends with TRY_CNT 1.
   */
  private static void finish(NamedStatement st, Object taskId, String status, String message)
      throws Exception {
    st.prepare("UPDATE IP4C_TASK SET STATUS = :STATUS, MSG = :MSG, TRY_CNT = TRY_CNT + 1, "
        + "EXEC_TIME = CURRENT_TIMESTAMP WHERE TASK_ID = :TASK_ID");
    st.setString("STATUS", status);
    // MSG keeps at most 2000 characters: a 2500-character reason is cut to its first 2000, and a
    // null one stays null.
    st.setString("MSG", message != null && message.length() > 2000
        ? message.substring(0, 2000) : message);
    st.setBigDecimal("TASK_ID", (BigDecimal) taskId);
    st.executeUpdate();
  }
}
