/*
 * Holds the shared ListTable. The default is assigned before the static block runs, so
 * Extensions.install cannot be overwritten by it.
 */
package com.jalratro.workbench.clientutil;

/**
 * The shared list table. The workbench adds no behaviour of its own here: the application installs its subclass
 * as the default (see Extensions).
 */
public class ListTable {
  public static ListTable defaultListTable = new ListTable();

  static {
    Extensions.install(ListTable.class);
  }
}
