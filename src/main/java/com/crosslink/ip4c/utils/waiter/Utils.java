/*
 * Loads staged rows for a waiter, reusing the caller's statement, which it leaves open.
 */
package com.crosslink.ip4c.utils.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;

/**
 * Helpers of the integration task waiters.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * The rows that Ip4cReceiveHelper staged in a staging table under one staging ID, in the order
   * they were received.
   */
  public static RecordSet loadTempTable(NamedStatement st, String table, BigDecimal id)
      throws Exception {
    RecordSet rs = new RecordSet();
    // The table name goes into the SQL text and only the ID is bound, so table must name a staging
    // table that has ID and RCV_SEQ columns.
    st.prepare("SELECT * FROM " + table + " WHERE ID = :ID ORDER BY RCV_SEQ");
    st.setBigDecimal("ID", id);
    RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
    return rs;
  }
}
