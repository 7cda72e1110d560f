package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;

import java.util.HashMap;

/**
 * Code tables by name as record sets of CODE and DESCRIPTION, kept until BufferPool.clear(). The
 * workbench knows the system code types; the application installs a subclass that adds its own
 * tables (see Extensions).
 */
public class CodeTable {
  public static CodeTable defaultCodeTable = new CodeTable();

  protected HashMap<String, RecordSet> recordSetBuffer = new HashMap<String, RecordSet>();

  private final HashMap<String, StorageDataSet> dataSetBuffer = new HashMap<String, StorageDataSet>();

  static {
    Extensions.install(CodeTable.class);
    BufferPool.register(CodeTable.class, "clear");
  }

  public RecordSet getRecordSet(String codeTableName) {
    RecordSet result = recordSetBuffer.get(codeTableName);
    if (result == null) {
      result = SysCodeHelper.getRecordSet(codeTableName);
      recordSetBuffer.put(codeTableName, result);
    }
    return result;
  }

  /** The table as an open data set (for pick lists), or null when there is no such table. */
  public StorageDataSet getDataSet(String codeTableName) {
    StorageDataSet dataSet = dataSetBuffer.get(codeTableName);
    if (dataSet == null) {
      RecordSet codes = getRecordSet(codeTableName);
      if (codes == null) {
        return null;
      }
      dataSet = new StorageDataSet();
      DataSetHelper.loadFromRecordSet(dataSet, codes);
      dataSetBuffer.put(codeTableName, dataSet);
    }
    return dataSet;
  }

  /** The code a new value of this table starts with: the first code, or null for an empty table. */
  public Object getDefaultKey(String codeTableName) {
    RecordSet codes = getRecordSet(codeTableName);
    if (codes == null || codes.recordCount() == 0) {
      return null;
    }
    Record first = codes.getRecord(0);
    return first.getField("CODE").getAsObject();
  }

  /**
   * How a table's codes are spread into column headers (options such as multiLineHeaderMode); the
   * system code tables need none, so null.
   */
  public HashMap<String, Object> getSpreadedOptions(String codeTableName) {
    return null;
  }

  static void clear() {
    defaultCodeTable.recordSetBuffer.clear();
    defaultCodeTable.dataSetBuffer.clear();
  }
}
