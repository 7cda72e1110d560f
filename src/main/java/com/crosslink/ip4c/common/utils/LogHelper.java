/*
 * Writes one IP4C_TASK_DOC row per document on the caller's transaction connection, so the row
 * commits or rolls back with the work that made the document; OP_TIME comes from the database
 * clock.
 */
package com.crosslink.ip4c.common.utils;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;

/**
 * Records in IP4C_TASK_DOC the documents an integration task made, so each can be traced back to
 * its task (a task run outside the queue has no task id).
 */
public final class LogHelper {

  private LogHelper() {
  }

  /**
   * task must not be null, because its id and type code are read; the other values are bound as
   * given.
   */
  public static void registerDoc(String remarks, String docType, BigDecimal unitId, String docNum,
      TaskEntity task) throws Exception {
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    st.prepare("INSERT INTO IP4C_TASK_DOC (TASK_ID, TYPE_CODE, DOC_TYPE, UNIT_ID, DOC_NUM, "
        + "REMARKS, OP_TIME) VALUES (:TASK_ID, :TYPE_CODE, :DOC_TYPE, :UNIT_ID, :DOC_NUM, "
        + ":REMARKS, CURRENT_TIMESTAMP)");
    // A null id is bound as a typed DECIMAL NULL, so the row is still written.
    if (task.getTaskId() == null) {
      st.setNull("TASK_ID", java.sql.Types.DECIMAL);
    } else {
      st.setBigDecimal("TASK_ID", task.getTaskId());
    }
    st.setString("TYPE_CODE", task.getTypeCode());
    st.setString("DOC_TYPE", docType);
    st.setBigDecimal("UNIT_ID", unitId);
    st.setString("DOC_NUM", docNum);
    st.setString("REMARKS", remarks);
    st.executeUpdate();
    st.close();
  }
}
