/*
 * Builds its message from table and key: table CUST and key 42 give "No record [42] in CUST".
 */
package com.crosslink.ip4c.utils.exception;

/**
 * A record that an integration task needs is not in its table.
 */
public class RecordNotFindException extends Exception {

  private static final long serialVersionUID = 1L;

  public RecordNotFindException(String table, String key) {
    super(String.format("No record [%s] in %s", key, table));
  }
}
