package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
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
      if (column.getVisible() == 0 || column.getCalcType() != 0
          || ConditionItemsHelper.fieldType(column.getDataType()) == 0
          || (excluded != null && Arrays.asList(excluded).contains(column.getColumnName()))) {
        continue;
      }
      items.add(new SortItem(column.getColumnName(), false));
    }
  }
}
