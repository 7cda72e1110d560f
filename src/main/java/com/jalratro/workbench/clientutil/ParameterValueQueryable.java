/*
 * Computes a parameter value from a row through query(), given the names of the columns it reads.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.ReadRow;

/**
 * Works out a parameter value from a row; binding names the row's columns the query reads.
 */
public interface ParameterValueQueryable {
  Object query(ReadRow row, String binding);
}
