package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class RestockAdmeasureFrame extends FunctionFrame {

  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  
  private enum DataSetType {
    ADP_VDE,
    ADP_SHOP,
    DTL_ALLOC,
    ADP_DTL,
    ADP_TD_DTL,
    ADP_DTL_ALLOC,
    DTL_TD_ALLOC
  }

  private JButton allocateButton;
  private JButton allocDataSet;
  private JCheckBox detailCheckBox;
  private JMenuItem menuItem;
  private JButton addRowButton;
  private JButton addProductButton;
  private JdbTable vendeeTable;
  private JdbTable shopTable;
  private JSplitPane splitPane;
  private JToolBar toolBar;
  private JRadioButton dynamicModeRadio;
  private JRadioButton staticModeRadio;
  private ButtonGroup buttonGroup;
  private JSpinner sellDaysSpinner;
  private JCheckBox includeTodayCheck;
  private JRadioButton minStockRadio;
  private JRadioButton bestStockRadio;
  private JSpinner intervalDaysSpinner;
  private JSpinner reservedDaysSpinner;
  private JSpinner trendSpinner;
  private JCheckBox stockAddedBox;
  private JButton refreshAllButton;
  private JCheckBox autoRefilterCheck;
  private JCheckBox groupByRcvUnitCheckBox;
  private JCheckBox filterOnChangeCheck;
  private JSplitPane resultSplitPane;
  private StorageDataSet masterDataSet;
  private StorageDataSet vendeeDataSet;
  private StorageDataSet shopDataSet;
  private StorageDataSet allocDataSet2;
  private StorageDataSet resultDataSet;
  private TdDataSet groupedDataSet;
  private StorageDataSet suggestionDataSet;
  private TdDataSet adpDtlTdDataSet;
  private StorageDataSet tempDataSet;
  private TdDataSet adpDetailTd;
  
  
  private String caType = null;
  
  // Adds the row to tempDataSet when not yet there, copying the given columns from suggestionDataSet.
  private void copyDetailColumns(String[] columnArray, DataRow currentRow) {
    // Any pending edit on tempDataSet is posted before locating, so an unposted row is not missed
    // by the lookup or lost by the insert.
    tempDataSet.post(); // 添加首先更新
    tempDataSet.setEnableInsert(true);
    adpDetailTd.setEnableInsert(true);
    this.tempDataSet.setEnableDelete(true);
    this.adpDetailTd.setEnableDelete(true);

    // The row is added only when no row has the key values in currentRow. A duplicate key leaves
    // the existing row untouched, so calling this twice for the same unit and product adds one
    // row.
    if (!tempDataSet.locate(currentRow, 32)) {
        tempDataSet.insertRow(false);
        int row = 0;
        int length = columnArray.length;

        for (row = 0; row < length; row++) {
          // Only columns that exist in suggestionDataSet are copied. Any other column of
          // tempDataSet keeps its default in the new row.
          if (suggestionDataSet.hasColumn(columnArray[row]) != null) {
            int flag = tempDataSet.getColumn(columnArray[row]).getDataType();

            // Only BigDecimal (Variant 10) and String (Variant 16) columns are copied. Columns of
            // any other type are left unset.
            if (flag == 10) {
              tempDataSet.setBigDecimal(columnArray[row], suggestionDataSet.getBigDecimal(columnArray[row]));
            } else if (flag == 16) {
              tempDataSet.setString(columnArray[row], suggestionDataSet.getString(columnArray[row]));
            }
            tempDataSet.post();
          }
        }
    }
    // Insert and delete are switched back off on both sets, so the user cannot add or remove rows
    // in the tables by hand. They are enabled only while this method runs.
    tempDataSet.setEnableInsert(false);
    adpDetailTd.setEnableInsert(false);
    tempDataSet.setEnableDelete(false);
    this.adpDetailTd.setEnableDelete(false);
  }

  
  private void addUnderstockedProducts() {
    DataRow allocRow = createRow(DataSetType.ADP_DTL);
    int i = suggestionDataSet.rowCount();
    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      // A product qualifies only while its recommended quantity does not exceed the available
      // quantity. For example, RCMD_QTY 5 against QTY_ACBL 5 qualifies, but 6 against 5 does not.
      if (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        // The same DataRow is reused for every match. Only PROD_ID is overwritten before each
        // copy, since it is the only key column of this row.
        copyToAllocation(getColumnNames(allocDataSet2), allocRow);
      }
    }
  }

  private void addCurrentProduct() {
    DataRow allocRow = createRow(DataSetType.ADP_DTL);
    allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
    copyToAllocation(getColumnNames(allocDataSet2), allocRow);
  }

  

  private void allocateAllByUnit() {
    DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
    int i = suggestionDataSet.rowCount();

    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      if (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
        allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyDetailColumns(getColumnNames(tempDataSet), allocRow);
      }
    }
  }

  /**
   * The grid's current cell picks the receiving unit, class, color and edition. Every suggestion
   * row matching all four is copied, subject to the same quantity rule as the other copies.
   */
  private void allocateSelectedUnit() {
    BigDecimal rcvUnitId = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
    BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
    BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
    String edition = adpDtlTdDataSet.getString("EDITION");
    DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
    int i = suggestionDataSet.getRowCount();

    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      // compareTo is used instead of equals so that ids of differing scale, such as 1 and 1.0,
      // still match. A null id on either side throws here.
      if ((suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcvUnitId) == 0)
              && (suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
              && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
              && (suggestionDataSet.getString("EDITION").equals(edition))
              && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
        allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyDetailColumns(getColumnNames(tempDataSet), allocRow);
      }
    }
  }

  /**
   * This matches only class, color and edition, not receiving unit, because the allocation row is
   * keyed by product alone.
   */
  private void addSelectedClassProducts() {
    BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
    BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
    String edition = adpDtlTdDataSet.getString("EDITION");
    DataRow allocRow = createRow(DataSetType.ADP_DTL);
    int i = suggestionDataSet.getRowCount();

    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      if ((suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
              && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
              && (suggestionDataSet.getString("EDITION").equals(edition))
              && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyToAllocation(getColumnNames(allocDataSet2), allocRow);
      }
    }
  }

  private void addCurrentUnitRow() {
    DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
    allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
    allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
    copyDetailColumns(getColumnNames(tempDataSet), allocRow);
  }

  private void allocateMatchingSpec() {
    BigDecimal rcvUnitId = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
    BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
    BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
    String edition = adpDtlTdDataSet.getString("EDITION");
    DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
    int i = suggestionDataSet.getRowCount();

    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      if ((suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcvUnitId) == 0)
              && (suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
              && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
              && (suggestionDataSet.getString("EDITION").equals(edition))
              && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
        allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyDetailColumns(getColumnNames(tempDataSet), allocRow);
      }
    }
  }

  private void addMatchingClassProducts() {
    BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
    BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
    String edition = adpDtlTdDataSet.getString("EDITION");
    DataRow allocRow = createRow(DataSetType.ADP_DTL);
    int i = suggestionDataSet.getRowCount();

    for (int j = 0; j < i; j++) {
      suggestionDataSet.goToRow(j);
      if ((suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
              && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
              && (suggestionDataSet.getString("EDITION").equals(edition))
              && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyToAllocation(getColumnNames(allocDataSet2), allocRow);
      }
    }
  }

  

  
  /**
   * The server reads PROGRESS as the text "T" or "F", not as a Boolean.
   */
  private void putProgressFlag(HashMap<String, Object> restockMap) throws Exception {
    if (detailCheckBox.isSelected()) {
      restockMap.put("PROGRESS", "T");
    } else {
      restockMap.put("PROGRESS", "F");
    }
  }

  // Puts a filter BXI_ENABLED = "F" into the map.
  private void putEnabledFilter(HashMap<String, Object> restockMap, ContractType contract) throws Exception {
    ConditionTree filter = new ConditionTree();
    filter.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode enabledCondition = new ConditionLeafNode("BXI_ENABLED", 22, "=");
    enabledCondition.setString("F");
    filter.addChildLast(filter.getRoot(), enabledCondition);
    restockMap.put("filter", filter);
  }

  /**
   * This fills the restock request from the form. It returns false when validation fails or when
   * neither a vendee nor a shop is listed, and the caller should then not send the request.
   */
  private boolean fillRestockParams(HashMap<String, Object> result) {  
    if(!validateBeforeSave()) return false;

    result.put("DELIV_WAREH_ID", masterDataSet.getBigDecimal("WAREH_ID"));
    ArrayList vendeeIdList = new ArrayList();
    int i = vendeeTable.getRowCount();
    // The row count is taken from the table, but values are read from the data set behind it, so
    // the table must show every row of that set.
    for (int j = 0; j < i; j++) {
      vendeeDataSet.goToRow(j);
      vendeeIdList.add(vendeeDataSet.getBigDecimal("VENDEE_ID"));
    }

    result.put("VENDEE_ID_LIST", vendeeIdList);
    ArrayList shopIdList = new ArrayList();
    int  k = shopTable.getRowCount();
    for (int j = 0; j < k; j++) {
      shopDataSet.goToRow(j);
      shopIdList.add(shopDataSet.getBigDecimal("SHOP_ID"));
    }

    result.put("SHOP_ID_LIST", shopIdList);

    if (vendeeIdList.size() == 0 && shopIdList.size() == 0) {
      return false;
    }

    // Interval, reserve, trend and stock-added options are sent only in dynamic mode. Static mode
    // sends only the stock type, and none at all if neither stock radio is selected.
    if (this.dynamicModeRadio.isSelected()) {
      result.put("MODE", "DYNAMIC");
      result.put("INV_DAYS", this.intervalDaysSpinner.getValue());
      result.put("RSV_DAYS", this.reservedDaysSpinner.getValue());
      result.put("TREND", this.trendSpinner.getValue());
      result.put("SELL_DAYA", this.sellDaysSpinner.getValue());
      result.put("STK_ADDED", this.stockAddedBox.isSelected());
    } else if (this.staticModeRadio.isSelected()) {
      result.put("MODE", "STATIC");
      if (this.minStockRadio.isSelected()) {
        result.put("STK_TYPE", "MIN_STK");
      } else if (this.bestStockRadio.isSelected()) {
        result.put("STK_TYPE", "BEST_STK");
      }
    }
    
    Calendar cal = Calendar.getInstance();
    Date toDate = null;
    Date fromDate = null;
    Date currentDate = new Date();
    // The spinner value is read through its string form, so any value whose text is not an integer
    // makes parseInt throw here.
    int count = Integer.parseInt(this.sellDaysSpinner.getValue().toString());
    if (this.includeTodayCheck.isSelected()) {
      cal.setTime(currentDate);
      // Field 5 is Calendar.DAY_OF_MONTH, and the lenient calendar rolls a zero or negative day
      // back into the previous month. With 7 sell days and today counted, the window starts 6 days
      // ago and ends now, so the range spans 7 calendar days.
      cal.set(5, cal.get(5) - (count - 1));
      fromDate = cal.getTime();
      toDate = Calendar.getInstance().getTime();
    } else {
      cal.setTime(currentDate);
      // Without today the window shifts back one day. With 7 sell days it runs from 7 days ago to
      // yesterday, which is still 7 days.
      cal.set(5, cal.get(5) - count);
      fromDate = cal.getTime();
      Calendar temp = Calendar.getInstance();
      temp.setTime(currentDate);
      temp.set(5, temp.get(5) - 1);
      toDate = temp.getTime();
    }
    
    result.put("FROM_DATE", fromDate);
    result.put("TO_DATE", toDate);  
    return true;
  }

  private void putProductFilter(HashMap<String, Object> restockMap, String goodsCode) {
    ConditionTree filter = new ConditionTree();
    filter.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode deliverCondition = new ConditionLeafNode("WAREH_NUM", 22, "=");
    deliverCondition.setString(this.masterDataSet.getString("WAREH_NUM"));
    filter.addChildLast(filter.getRoot(), deliverCondition);
    ConditionLeafNode goodsCondition = new ConditionLeafNode("PROD_CODE", 22, "=");
    goodsCondition.setString(goodsCode);
    filter.addChildLast(filter.getRoot(), goodsCondition);
    restockMap.put("filter", filter);
  }

  private void setupDataSetColumns(Object[] captions) {
    // The three grids share the same key layout, so that rows copied between them line up by
    // class, unit, color, edition and spec.
    adpDtlTdDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
              "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
              "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});

    adpDtlTdDataSet.setValueColumns(new String[]{"SELL_QTY=#S", "STK_ON_HAND=#S", "QTY_ACBL=#S", "SYN_QTY=#S",
              "RCMD_QTY=#S"});
    adpDtlTdDataSet.setEnabledValueColumns(new String[]{"SELL_QTY","STK_ON_HAND","QTY_ACBL",
              "SYN_QTY","RCMD_QTY"});
    // Entries 7 to 9 of captions hold the spec values, their captions and the default spec value.
    // The array must have at least 10 entries with these types, or these casts fail.
    adpDtlTdDataSet.setExpandedKeyValues((ArrayList) captions[7]);
    adpDtlTdDataSet.setExpandedKeyCaptions((HashMap) captions[8]);
    adpDtlTdDataSet.setExpandedKeyName("SPEC_NUM");
    adpDtlTdDataSet.setArrangeType(TdArrangeType.byColumn);
    adpDtlTdDataSet.setDefaultExpandedKeyValue((Variant) captions[9]);

    adpDetailTd.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
              "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
              "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
    adpDetailTd.setValueColumns(new String[]{"SELL_QTY=#S", "STK_ON_HAND=#S", "QTY_ACBL=#S", "SYN_QTY=#S",
              "RCMD_QTY=#S"});
    adpDetailTd.setEnabledValueColumns(new String[]{"SELL_QTY","STK_ON_HAND","QTY_ACBL",
              "SYN_QTY","RCMD_QTY"});
    adpDetailTd.setExpandedKeyValues((ArrayList) captions[7]);
    adpDetailTd.setExpandedKeyCaptions((HashMap) captions[8]);
    adpDetailTd.setExpandedKeyName("SPEC_NUM");
    adpDetailTd.setArrangeType(TdArrangeType.byColumn);
    adpDetailTd.setDefaultExpandedKeyValue((Variant) captions[9]);

    groupedDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
              "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
              "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
    groupedDataSet.setValueColumns(new String[]{"QTY=#S"});
    groupedDataSet.setEnabledValueColumns(new String[]{"QTY"});
    groupedDataSet.setExpandedKeyValues((ArrayList) captions[7]);
    groupedDataSet.setExpandedKeyCaptions((HashMap) captions[8]);
    groupedDataSet.setExpandedKeyName("SPEC_NUM");
    groupedDataSet.setArrangeType(TdArrangeType.byColumn);
    groupedDataSet.setDefaultExpandedKeyValue((Variant) captions[9]);
  }

  private void refreshStockQuantities(RecordSet rs) {
    RMIProxy proxy = null;
    HashMap stockMap = new HashMap();
    stockMap.put("WAREHOUSE", "WAREHOUSE");
    stockMap.put("PRODUCT", "PRODUCT");
    int optionFlag = 0;

    RecordSet stockRecordSet = null;

    int i = rs.recordCount();
    for (int j = 0; j < i; j++) {
      // RCMD_QTY is cut to its whole part before display. For example, 4.7 becomes 4.
      BigDecimal rcmdQty = new BigDecimal(((Number) rs.getRecord(j).getField("RCMD_QTY").getNumber()).intValue());
      rs.getRecord(j).getField("RCMD_QTY").setNumber(rcmdQty);
      try {
        // The option flag is set to 1 on every pass. After the first record, the OR has no further
        // effect.
        optionFlag |= 1;
        HashMap filterMap = new HashMap();
        String goodsCode = rs.getRecord(j).getField("PROD_CODE").getString();
        putProductFilter(filterMap, goodsCode);
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        Stock stock = (Stock) proxy.newStub(Stock.class);
        if (stock.list(optionFlag, stockMap, filterMap, recordSetHolder, messageHolder)) {
          stockRecordSet = (RecordSet) recordSetHolder.value;
          
          int k = stockRecordSet.recordCount();
          // When the warehouse has no stock row for the product, the QTY_ACBL that came with the
          // record is kept.
          if (k > 0) {
            rs.getRecord(j).getField("QTY_ACBL").setNumber(stockRecordSet.getRecord(0).getField("QTY_ACBL").getNumber());
          }
        } else {
          throw new RemoteException((String) messageHolder.value);
        }
      } catch (Exception ex) {
        // A failure for one product is shown to the user and the loop goes on, so one bad product
        // does not stop the other records from loading.
        JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, ExceptionFormat.format(ex), this.getTitle(), 0);
      }
    }
    // The suggestion set is loaded only after every record has been updated, so it shows the
    // refreshed quantities.
    DataSetHelper.loadFromRecordSet(this.suggestionDataSet, rs);
  }

  private List<BigDecimal> listWarehouseUnitIds(BigDecimal ownerId) throws Exception {
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    SysOwnerUnit sysOwnerUnit = (SysOwnerUnit) proxy.newStub(SysOwnerUnit.class);

    VariantHolder recordSetHolder = new VariantHolder();
    recordSetHolder.value = new TransientRecordSet();

    VariantHolder messageHolder = new VariantHolder();
    // This lists the owner's units of kind "WH". A failed call is raised as a RemoteException
    // carrying the server message.
    if (sysOwnerUnit.list(ownerId, "WH", null, recordSetHolder, messageHolder)) {
      RecordSet rs = (RecordSet) recordSetHolder.value;
      List warehouseIds = null;
      warehouseIds = new ArrayList();
      
      int i = rs.recordCount();
      for (int j = 0; j < i; j++) {
        warehouseIds.add(rs.getRecord(j).getField("UNIT_ID").getNumber());
      }
      return warehouseIds;
    } else {
      throw new RemoteException((String) messageHolder.value);
    }
  }

  /**
   * This builds a locate key over the named columns of the target set. For an unknown type it
   * returns null, and the callers do not check for that.
   */
  private DataRow createRow(DataSetType type) {
    DataRow row = null;

    switch (type) {
      case DTL_ALLOC:
        row = new DataRow(tempDataSet, new String[] {"RCV_UNIT_ID", "PROD_ID"});
        break;
      case ADP_DTL:
        row = new DataRow(allocDataSet2, new String[] {"PROD_ID"});
        break;
      case ADP_TD_DTL:
        row = new DataRow(allocDataSet2, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
        break;
      case ADP_DTL_ALLOC:
        row = new DataRow(resultDataSet, new String[] {"RCV_UNIT_ID", "PROD_ID"});
        break;
      case DTL_TD_ALLOC:
        row = new DataRow(tempDataSet, new String[] {"RCV_UNIT_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION"});
        break;
        default :
              break;
    }
    return row;
  }
  
  private boolean canceled = false;
  private void refilterData(boolean isCanceled) {
    StorageDataSet ds = this.groupByRcvUnitCheckBox.isSelected() ? groupedDataSet : resultDataSet;
    // A forced cancel always refilters. Otherwise the current grid is refiltered only when one of
    // the two auto options is checked.
    if (isCanceled || this.filterOnChangeCheck.isSelected() || this.autoRefilterCheck.isSelected()) {
      // This is stored before refilter runs, so the row filter sees the new value during that
      // pass.
      canceled = isCanceled;
      ds.refilter();
    }
  }
 

  private enum ContractType {
    SLC_TYPE,
    IBC_TYPE
  }

  private BigDecimal getAccountBalance(BigDecimal shopId){
        RMIProxy proxy = null;
        boolean success = false;
        proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        CurrentAccount currentAccount = (CurrentAccount) proxy.newStub(CurrentAccount.class);
        VariantHolder faultHolder = new VariantHolder();

        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new RecordSet();

        BigDecimal accountBalance = BigDecimal.ZERO;

        // The balance is looked up by owner, shop and the current account type in caType.
        Object[] params = {ownerId, shopId, caType};
        try {
              success = currentAccount.get(params, recordSetHolder, faultHolder);
              if (!success) {
                  throw new RemoteException((String) faultHolder.value);
              }
        } catch (Exception e) {
              new RuntimeException(e.getMessage());
        }

        RecordSet shopRs = (RecordSet) recordSetHolder.value;
        // When no account row comes back, the balance stays zero.
        if(shopRs.recordCount() > 0) {
              Record r = shopRs.getRecord(0);
              // The balance is credit minus debit. For example, CR_BAL 500 and DB_BAL 120 give
              // 380.
              accountBalance =  r.getField("CR_BAL").getNumber().subtract(r.getField("DB_BAL").getNumber());
          } 

        return accountBalance;
  }
  
}
