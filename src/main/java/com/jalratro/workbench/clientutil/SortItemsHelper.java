/*
 * Collects sort items from a data set's columns, keeping only those a list query can order by;
 * load() tests each column and uses lookup() to drop pick-list display columns.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.jalratro.econnect.condutil.SortItem;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the items a user can sort on (ascending by default) for the sort list panels.
 */
public class SortItemsHelper {
  /** Adds an item for every shown, stored and sortable column not among the excluded names. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void load(List items, DataSet dataSet, String[] excluded) {
    for (int i = 0; i < dataSet.getColumnCount(); i++) {
      Column column = dataSet.getColumn(i);
      // A column is skipped if it is hidden (visible 0), calculated (calc type not 0), a lookup
      // display column, of a type fieldType maps to 0, or named in excluded, where names match
      // case-sensitively.
      if (column.getVisible() == 0 || column.getCalcType() != 0 || lookup(column)
          || ConditionItemsHelper.fieldType(column.getDataType()) == 0
          || (excluded != null && Arrays.asList(excluded).contains(column.getColumnName()))) {
        continue;
      }
      items.add(new SortItem(column.getColumnName(), false));
    }
  }

  /**
   * Whether a pick list shows the column from another key column (a lookup display column such
   * as a name next to its id): the list's query need not hold it, so it is no sort or condition item.
   */
  static boolean lookup(Column column) {
    PickListDescriptor pick = column.getPickList();
    if (pick == null || pick.getDestinationColumns() == null) {
      return false;
    }
    // A column that its own pick list writes into (names compared ignoring case) holds a stored
    // key, not a looked-up value.
    for (String dest : pick.getDestinationColumns()) {
      if (dest.equalsIgnoreCase(column.getColumnName())) {
        return false;
      }
    }
    return true;
  }
}
