/*
 * Builds lists of ConditionItems for filtering, either from the columns of a Borland data set or
 * from a setting string of column models, and can attach a value picker to existing items
 * afterwards. fieldType maps a column's data type to the record field type code the item carries.
 * A code of 0 means the column cannot be filtered on and is skipped.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the items a user can filter on (condition items) for the condition tree panels.
 */
public class ConditionItemsHelper {
  /**
   * Adds an item for every column of the data set that is shown and stored (not hidden, not
   * calculated, not among the excluded names).
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void load(List items, DataSet dataSet, String[] excluded) {
    for (int i = 0; i < dataSet.getColumnCount(); i++) {
      Column column = dataSet.getColumn(i);
      int type = fieldType(column.getDataType());
      // Names in excluded must match the column name exactly; a null array excludes nothing.
      if (column.getVisible() == 0 || column.getCalcType() != 0 || type == 0 || SortItemsHelper.lookup(column)
          || (excluded != null && Arrays.asList(excluded).contains(column.getColumnName()))) {
        continue;
      }
      items.add(new ConditionItem(column.getColumnName(), column.getCaption(), type, column.getPrecision(),
          Math.max(column.getScale(), 0), column.getWidth(), column.getCharacterCase()));
    }
  }

  /**
   * Adds an item for every field a setting lists, as "FIELD[:PICKER];..." where FIELD is a column
   * model "TABLE.COLUMN" or a column of the given table, and PICKER names the parameter whose
   * picker offers the values (several may be picked).
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void load(List items, String fields, Component owner, String table) {
    // A null setting adds nothing; empty entries between semicolons are skipped below.
    if (fields == null) {
      return;
    }
    for (String entry : fields.split(";")) {
      entry = entry.trim();
      if (entry.length() == 0) {
        continue;
      }
      String[] parts = entry.split(":");
      // A field without a dot is taken as a column of table. With table ORDERS, "CUST_NO:CUSTOMER"
      // becomes model ORDERS.CUST_NO with a picker for CUSTOMER, while "ITEMS.QTY" is used as it
      // stands.
      String model = parts[0].trim().indexOf('.') < 0 ? table + "." + parts[0].trim() : parts[0].trim();
      RecordFieldFormat format = new RecordFieldFormat(model);
      ConditionItem item = new ConditionItem(format.getName(), format.getLabel(), format.getType(),
          format.getLength(), format.getDecimal(), format.getWidth(), format.getCharacterCase());
      // Anything after a second colon is ignored.
      if (parts.length > 1 && parts[1].trim().length() > 0) {
        // The cast selects the string constructor, so this picker gets no parameters; multi-select
        // is on.
        item.picker = new ConditionValuePicker(owner, parts[1].trim(), (String) null, true);
      }
      items.add(item);
    }
  }

  /** Lets the items with the given names pick their values with the picker. */
  public static void bindPicker(List<?> items, String[] names, ConditionValuePickable picker) {
    // Items whose name is not listed keep their current picker, and every element must be a
    // ConditionItem or the cast fails.
    List<String> wanted = Arrays.asList(names);
    for (Object o : items) {
      ConditionItem item = (ConditionItem) o;
      if (wanted.contains(item.name)) {
        item.picker = picker;
      }
    }
  }

  /** The record field type of a Borland data type; 0 for types that cannot be filtered on. */
  static int fieldType(int variantType) {
    // All numeric types share code 1, and any Variant type not listed here gives 0.
    switch (variantType) {
      case Variant.BYTE: case Variant.SHORT: case Variant.INT: case Variant.LONG:
      case Variant.FLOAT: case Variant.DOUBLE: case Variant.BIGDECIMAL:
        return 1;
      case Variant.DATE:
        return 11;
      case Variant.TIME:
        return 12;
      case Variant.TIMESTAMP:
        return 13;
      case Variant.BOOLEAN:
        return 21;
      case Variant.STRING:
        return 22;
      default:
        return 0;
    }
  }
}
