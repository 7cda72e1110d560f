/*
 * Maintains per-shop customer-flow records, keyed by shop id and registration date, in a
 * single-dataset frame. The constructor builds the columns, and prepareData sets the entity and
 * key columns and reads a default day count that initializeFilter uses to prefill a registration
 * date range ending today. A shop number is chosen either through a selection dialog, which stores
 * the picked unit in selectedUnit, or by typing it; the change listener then reuses or looks up
 * the unit, copies its id and name into the row, and clears selectedUnit. validateData rejects
 * rows missing the shop number, date or any of the four measures.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.information.intf.ShopCustomerFlow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.Calendar;

public class ShopCustomerFlowFrame extends SingleDataSetFrame {
  
  /**
   * Stays -1 when the system parameter cannot be read or parsed; only a positive value makes
   * initializeFilter prefill the date range.
   */
  private int defaultDaysInFilter = -1;
  
  @Override
  protected Object prepareData() throws Exception {
    this.entityClass = ShopCustomerFlow.class;
    this.keyColumns = new String[] { "SHOP_ID", "REG_DATE" };

    // Any failure here is swallowed, so a missing or non-numeric parameter simply leaves the
    // filter unfilled.
    try {
      defaultDaysInFilter = Integer.valueOf(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception e) {
    }

    return null;
  }

  @Override
  protected void prepared(Object data) {
    // Limits the filter's unit type to the same two codes that the selection dialog and the typed
    // lookup use.
    dataSetFilterPanel.getVariables().put("UNIT_TYPE", "SM;SS");
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // One holder is shared by all four checks, each run with a null first argument and the unknown
    // id, so the flags apply to the frame as a whole.
    VariantHolder privilegeParameter = new VariantHolder();

    canView = SysUserPaHelper.validate(null,
        "SHOP_CUSTOMER_FLOW_VIEW",
        Global.UNKNOWN_ID,
        privilegeParameter);

    canInsert = SysUserPaHelper.validate(null,
        "SHOP_CUSTOMER_FLOW_ADD",
        Global.UNKNOWN_ID,
        privilegeParameter);

    canModify = SysUserPaHelper.validate(null,
        "SHOP_CUSTOMER_FLOW_MODIFY",
        Global.UNKNOWN_ID,
        privilegeParameter);

    canDelete = SysUserPaHelper.validate(null,
        "SHOP_CUSTOMER_FLOW_DELETE",
        Global.UNKNOWN_ID,
        privilegeParameter);
  }

  @Override
  protected void validateData(ReadWriteRow newRow, ReadRow oldRow)
      throws Exception {
    // Checks run in column order, so only the first missing field is reported; the shop number is
    // tested as an empty string rather than for null.
    if (newRow.getString("SHOP_NUM").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_NUM"),
          this.listTable);
    }
    if (newRow.isNull("REG_DATE")) {
      throw new ColumnRequiredException(newRow.getColumn("REG_DATE"),
          this.listTable);
    }
    if (newRow.isNull("VST_QTY")) {
      throw new ColumnRequiredException(newRow.getColumn("VST_QTY"),
          this.listTable);
    }
    if (newRow.isNull("INT_QTY")) {
      throw new ColumnRequiredException(newRow.getColumn("INT_QTY"),
          this.listTable);
    }
    if (newRow.isNull("AVG_STAY_MIN")) {
      throw new ColumnRequiredException(newRow.getColumn("AVG_STAY_MIN"),
          this.listTable);
    }
    if (newRow.isNull("AVG_SVC_MIN")) {
      throw new ColumnRequiredException(newRow.getColumn("AVG_SVC_MIN"),
          this.listTable);
    }
  }

  public ShopCustomerFlowFrame() {
    try {
      initColumns();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  private void initColumns() throws Exception {
    // Hidden shop id, written by the shop number change listener from the unit's UNIT_ID.
    Column soColumn = new Column();
    soColumn.setModel("SHOP_CF.SHOP_ID");
    soColumn.setVisible(0);

    Column shopNumColumn = new Column();
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    shopNumColumn.addColumnCustomEditListener(new
        DataSetShopNumColumnCustomEditListener());
    shopNumColumn.addColumnChangeListener(new
        DataSetShopNumColumnChangeListener());
    // Custom editing makes the grid call customEdit for this column; the highlighted header is
    // shared only with the registration date.
    shopNumColumn.setCustomEditable(true);
    shopNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");

    Column regDateColumn = new Column();
    regDateColumn.setModel("SHOP_CF.REG_DATE");
    regDateColumn.setHeaderForeground(SystemColor.activeCaption);

    Column vstQtyColumn = new Column();
    vstQtyColumn.setModel("SHOP_CF.VST_QTY");

    Column intQtyColumn = new Column();
    intQtyColumn.setModel("SHOP_CF.INT_QTY");

    Column avgStayMinColumn = new Column();
    avgStayMinColumn.setModel("SHOP_CF.AVG_STAY_MIN");

    Column avgSvcMinColumn = new Column();
    avgSvcMinColumn.setModel("SHOP_CF.AVG_SVC_MIN");

    // Operator id is hidden and its code and name are read-only.
    Column operIdColumn = new Column();
    operIdColumn.setModel("SHOP_CF.OPR_ID");
    operIdColumn.setVisible(0);

    Column operCodeColumn = new Column();
    operCodeColumn.setModel("OPR.OPR_CODE");
    operCodeColumn.setEditable(false);

    Column operNameColumn = new Column();
    operNameColumn.setModel("OPR.OPR_NAME");
    operNameColumn.setEditable(false);

    Column updTimeColumn = new Column();
    updTimeColumn.setModel("SHOP_CF.UPD_TIME");
    updTimeColumn.setEditable(false);

    Column synSnColumn = new Column();
    synSnColumn.setModel("SHOP_CF.SYN_SN");

    // The array order is the column order of the dataset.
    dataSet.setColumns(new Column[] {soColumn, shopNumColumn, shopNameColumn,
        regDateColumn,
        vstQtyColumn, intQtyColumn, avgStayMinColumn, avgSvcMinColumn,
        operIdColumn, operCodeColumn, operNameColumn, updTimeColumn, synSnColumn});
    // Sized as multiples of the row height, 30 wide by 15 tall; with a row height of 20 this gives
    // 600 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
    this.setTitle(DataModel.getDefault().getCaption("SHOP_CF"));
  }

  /**
   * Hand-off between the custom editor and the change listener: set by the dialog or the lookup,
   * read to fill SHOP_ID and SHOP_NAME, then cleared.
   */
  private Record selectedUnit = null;

  //店铺编号编辑事件
  private class DataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Offers units of the current owner, taken from the consumer environment, with types SS;SM;
     * only the first returned record is kept, and null is returned when the dialog yields no
     * result.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = SysOwnerUnitSelectDialog.select(
          ShopCustomerFlowFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "SS;SM",
          null,
          false,
          true);
      if (result != null) {
        selectedUnit = result.getRecord(0);

        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(selectedUnit.getField("UNIT_NUM").getString());
        return newValue;
      }

      return null;
    }
  }

  //店铺编号变更事件
  private class DataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Clearing the shop number also clears the hidden id and the displayed name, so no stale
      // shop stays on the row.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
      else {
        // Check the unit number
        if (selectedUnit == null ||
            !selectedUnit.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder oid = new VariantHolder();
          oid.value = new TransientRecordSet();
          VariantHolder emsg = new VariantHolder();
          try {
            // When the lookup fails, its message from emsg becomes an invalid-value error on this
            // column, which rejects the entry.
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                   newValue.toString(),
                                   "SS;SM",
                                   true,
                                   ShopCustomerFlowFrame.this, oid, emsg)) {
              throw new Exception( (String) emsg.value);
            }

            selectedUnit = ( ( (RecordSet) oid.value).getRecord(0));

            // Replaces the typed text with the unit's stored number.
            newValue.setString(selectedUnit.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(),
                                         column,
                                         listTable);
          }
        }

        // Fetch from the selected unit
        dataSet.setBigDecimal("SHOP_ID",
                              selectedUnit.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME",
                          selectedUnit.getField("UNIT_NAME").getString());

        // Drop the selected unit
        selectedUnit = null;
      }
    }
  }

  @Override
  protected void initializeFilter(DataSet dataSet) {
    // Example with a value of 7: the to-date is now and the from-date is now minus 6 days, so the
    // range covers 7 calendar days including today.
    if (defaultDaysInFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String toDateColKey = "REG_DATE#TO_DATE";

      // Each bound is set only if the filter dataset has that column.
      if (dataSet.hasColumn(toDateColKey) != null) {
        dataSet.setDate(toDateColKey, new java.sql.Date(calendar.getTimeInMillis()));
      }

      String fromDateColKey = "REG_DATE#FROM_DATE";
      if (dataSet.hasColumn(fromDateColKey) != null) {
        // The calendar is moved back only after the to-date has been taken from it, since add
        // changes the same instance.
        calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
        dataSet.setDate(fromDateColKey, new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }
}
