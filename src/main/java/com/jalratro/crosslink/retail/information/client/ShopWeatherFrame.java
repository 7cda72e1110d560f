/*
 * Shows and edits shop weather records (one row per shop and registration date) in a
 * single-dataset frame. prepareData fetches the weather-type codes and a default day count, and
 * prepared loads those codes into weatherDataSet, which buildColumns has already created and bound
 * as the pick list for the weather description column. initializeFilter uses the day count to
 * preset a date range. The shop number column resolves the shop in one of two ways: the
 * custom-edit dialog stores a chosen record in selectedShop, or the change listener looks the
 * typed number up. The change listener then copies the shop's id and name into the row and clears
 * selectedShop.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.information.intf.ShopWeather;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

public class ShopWeatherFrame extends SingleDataSetFrame {
  private int defaultDays = -1;
  private Record selectedShop = null;
  private StorageDataSet weatherDataSet;
  protected Object prepareData() throws Exception {
    // The key columns name the columns that identify a row for the base frame.
    entityClass = ShopWeather.class;
    keyColumns = new String[]{"SHOP_ID", "REG_DATE"};

    Object result = new Object();
    // The returned code record set becomes the argument of prepared.
    RecordSet recordSet = SysCodeHelper.getRecordSet("WTHR_TYPE");
    try {
      // If the parameter is missing or not a whole number, the exception is ignored and
      // defaultDays stays -1, so initializeFilter leaves the date range empty.
      defaultDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    return recordSet;
  }

  protected void prepared(Object result) {
    // Filling weatherDataSet here also fills the weather-type pick list, because that list was
    // built on this same dataset object.
    DataSetHelper.loadFromRecordSet(weatherDataSet, (RecordSet) result);
    // Passes the unit-type list to the filter panel, matching the shop types used by the shop
    // lookups below.
    dataSetFilterPanel.getVariables().put("UNIT_TYPE",
        "SM;SS");
  }

  protected void checkPrivileges() throws Exception {
    // One holder collects the output of all four privilege checks, so only the last call's output
    // remains in it.
    VariantHolder output = new VariantHolder();
    canView = SysUserPaHelper.validate( (String) null, "SHOP_WEATHER_VIEW",
                                       Global.UNKNOWN_ID, output);
    canInsert = SysUserPaHelper.validate( (String) null, "SHOP_WEATHER_ADD",
                                         Global.UNKNOWN_ID, output);
    canModify = SysUserPaHelper.validate( (String) null, "SHOP_WEATHER_MODIFY",
                                         Global.UNKNOWN_ID, output);
    canDelete = SysUserPaHelper.validate( (String) null, "SHOP_WEATHER_DELETE",
                                         Global.UNKNOWN_ID, output);
  }

  protected void validateData(ReadWriteRow rowToValidate, ReadRow oldRow) throws
      Exception {
    // The shop number is checked for an empty string, while the remaining required columns are
    // checked for null.
    if (rowToValidate.getString("SHOP_NUM").length() == 0) {
      throw new ColumnRequiredException(rowToValidate.getColumn("SHOP_NUM"),
                                        listTable);
    }
    if (rowToValidate.isNull("REG_DATE")) {
      throw new ColumnRequiredException(rowToValidate.getColumn("REG_DATE"),
                                        listTable);
    }
    if (rowToValidate.isNull("HIGH_TPR")) {
      throw new ColumnRequiredException(rowToValidate.getColumn("HIGH_TPR"),
                                        listTable);
    }
    if (rowToValidate.isNull("LOW_TPR")) {
      throw new ColumnRequiredException(rowToValidate.getColumn("LOW_TPR"),
                                        listTable);
    }
  }

  /**
   * Constructor.
   */
  public ShopWeatherFrame() {
    // If building the columns fails, the error is only printed and the frame is still packed, so
    // it opens with whatever columns were set.
    try {
      buildColumns();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  /**
   * Build ColumnSet.
   * @throws Exception When an exception occurred.
   */
  private void buildColumns() throws Exception {
    // Created before any column refers to it, because the weather description pick list below
    // holds this dataset.
    weatherDataSet = new StorageDataSet();

    Column shopIdColumn = new Column();
    shopIdColumn.setModel("SHOP_WTHR.SHOP_ID");
    // Hidden key column, filled from the selected shop's UNIT_ID by the change listener.
    shopIdColumn.setVisible(0);

    Column shopNumColumn = new Column();
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    // Custom editing opens the shop selection dialog, and the change listener then checks every
    // new value, whether typed or picked.
    shopNumColumn.setCustomEditable(true);
    shopNumColumn.addColumnCustomEditListener(new
        DataSetShopNumColumnCustomEditListener());
    shopNumColumn.addColumnChangeListener(new
                                          DataSetShopNumColumnChangeListener());
    shopNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");

    Column regDateColumn = new Column();
    regDateColumn.setModel("SHOP_WTHR.REG_DATE");
    regDateColumn.setHeaderForeground(SystemColor.activeCaption);

    Column weatherTypeColumn = new Column();
    weatherTypeColumn.setModel("SHOP_WTHR.WTHR_TYPE");
    weatherTypeColumn.setVisible(0);

    Column weatherTypeDescColumn = new Column();
    weatherTypeDescColumn.setModel("SYS_CODE_DESC.WTHR_TYPE_DESC");
    // The pick list shows DESCRIPTION from the code dataset and writes the matching CODE into the
    // hidden WTHR_TYPE column.
    weatherTypeDescColumn.setPickList(new PickListDescriptor(weatherDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"WTHR_TYPE"}, "DESCRIPTION", true));

    Column highTprColumn = new Column();
    highTprColumn.setModel("SHOP_WTHR.HIGH_TPR");

    Column lowTprColumn = new Column();
    lowTprColumn.setModel("SHOP_WTHR.LOW_TPR");

    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SHOP_WTHR.OPR_ID");
    oprIdColumn.setVisible(0);

    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");
    oprCodeColumn.setEditable(false);

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    oprNameColumn.setEditable(false);

    Column updTimeColumn = new Column();
    updTimeColumn.setModel("SHOP_WTHR.UPD_TIME");
    updTimeColumn.setEditable(false);

    Column synSnColumn = new Column();
    synSnColumn.setModel("SHOP_WTHR.SYN_SN");

    dataSet.setColumns(new Column[] {shopIdColumn, shopNumColumn, shopNameColumn,
                       regDateColumn, weatherTypeColumn, weatherTypeDescColumn,
                       highTprColumn, lowTprColumn, oprIdColumn, oprCodeColumn,
                       oprNameColumn, updTimeColumn, synSnColumn});
    // Sizes the list to 30 row heights wide and 15 high, so it scales with the table's row height.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
    setTitle(DataModel.getDefault().getCaption("SHOP_WTHR"));
  }

  protected void initializeFilter(DataSet filter) {
    // Does nothing unless a positive day count was read in prepareData.
    if (defaultDays > 0) {
      Calendar today = Calendar.getInstance();

      String toDateName = "REG_DATE#TO_DATE";
      if (filter.hasColumn(toDateName) != null) {
        // The to-date is set before today is moved back, because the from-date step below changes
        // the same Calendar.
        filter.setDate(toDateName, new java.sql.Date(today.getTimeInMillis()));
      }
      String fromDateName = "REG_DATE#FROM_DATE";
      if (filter.hasColumn(fromDateName) != null) {
        // Goes back defaultDays - 1 days so the range includes today: with 7, the from-date is six
        // days ago, giving seven days.
        today.add(Calendar.DATE, -(defaultDays - 1));
        filter.setDate(fromDateName, new java.sql.Date(today.getTimeInMillis()));
      }
    }
  }

  private class DataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Returns the chosen shop number as a string Variant, or null when the dialog returns nothing,
     * and keeps the chosen record in selectedShop for the change listener.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if ( (recordSet = SysOwnerUnitSelectDialog.select(ShopWeatherFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "SS;SM", null, false, true)) != null) {
        selectedShop = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(selectedShop.getField("UNIT_NUM").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  private class DataSetShopNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty shop number clears the number, the hidden id and the name together.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
      else {
        // A new lookup runs unless the dialog just picked a shop with this same number.
        if (selectedShop == null ||
            !selectedShop.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          try {
            if (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                getEnv("OWNER_ID"),
                                  newValue.toString(), "SS;SM", true,
                                  ShopWeatherFrame.this,
                                  recordSet, message)) {
              selectedShop = ( (RecordSet) recordSet.value).getRecord(0);
              newValue.setString(selectedShop.getField("UNIT_NUM").getString());
            }
            else {
              // A failed lookup is raised with the helper's message and then rewrapped below, so
              // the user sees that message against the shop number column.
              throw new Exception( (String) message.value);
            }
          }
          catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, ex.getMessage(),
                                         column, listTable);
          }
        }
        // Both the dialog path and the lookup path reach this point with selectedShop set, so the
        // id and name always come from the resolved shop.
        dataSet.setBigDecimal( ("SHOP_ID"), selectedShop.getField("UNIT_ID").
                              getNumber());
        dataSet.setString("SHOP_NAME", selectedShop.getField("UNIT_NAME").
                          getString());
        // Clearing the record means a later edit of this column runs its own lookup unless the
        // dialog sets selectedShop again.
        selectedShop = null;
      }
    }
  }
}
