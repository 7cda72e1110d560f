package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;

//订货配货单
/**
 * <p>
 * Title: 供销通配货单管理
 * </p>
 * <p>
 * Description: 供销通订货配货单管理
 * </p>
 */
public class RestockAdmeasureFrame extends FunctionFrame {

  private JButton cancelButton2;
  private JMenuItem menuItem;

  // UI controls only used in the implementation
  private JdbTextField warehNumField;
  private JButton addProductButton;
  private JButton ibcTypeButton;
  private TableScrollPane tableScrollPane;
  private JSplitPane splitPane;
  private JButton actionButton2;
  private JdbTable suggestionTable;
  private ButtonGroup buttonGroup;
  private DataSetFilterPanel filterPanel2;

  // Data sets & data adapter
  private StorageDataSet adpMasterDataSet;
  private StorageDataSet adpRcvUnitDataSet;
  private StorageDataSet adpShopDataSet;
  private StorageDataSet adpAllocDataSet;
  private StorageDataSet adpDtlAllocDataSet;
  private StorageDataSet adpDetailDataSet;
  private TdDataSet adpDetailTdDataSet;
  private StorageDataSet dtlAllocDataSet;
  private TdDataSet dtlAllocTdDataSet;
  private StorageDataSet auxDataSet;

  // UI state
  private boolean modified = false;

  // Temporary working variables
  private Record currentRecord = null;
  private Record pendingRecord = null;
  private String allocType = "";
  private boolean batchMode;
  private boolean ignoreEvents = false;
  private boolean allowUnitEdit = false;
  private boolean canceled = false;
  private Record originalRecord = null;

  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private RefreshAction refreshAction = new RefreshAction();

  private enum DataSetType {
    ADP_VDE, ADP_SHOP, DTL_ALLOC, ADP_DTL, ADP_TD_DTL, ADP_DTL_ALLOC, DTL_TD_ALLOC
  }

  private String[] getColumnNames(StorageDataSet dataSet) {
    Column[] columns = dataSet.getColumns();
    String[] names = new String[columns.length];

    for (int i = 0, length = names.length; i < length; ++i) {
      names[i] = columns[i].getColumnName();
    }

    return names;
  }

  /**
   * Removes the current shop and every detail, allocation and detail-allocation row received by
   * it. The current row of adpShopDataSet selects the shop.
   */
  private void deleteShopRows() {
    // Walk backwards so deleting the current row does not shift the rows still to be checked.
    // Detail rows whose receiving unit is the current shop are removed.
    for (int i = adpDetailDataSet.rowCount() - 1; i >= 0; -- i) {
      adpDetailDataSet.goToRow(i);

      if (adpDetailDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
          adpShopDataSet.getBigDecimal("SHOP_ID")) == 0) {
        // Deletion is normally disabled on the detail set and its TD view; it is opened only
        // around this one delete and closed again so the UI cannot delete rows.
        adpDetailDataSet.setEnableDelete(true);
        adpDetailTdDataSet.setEnableDelete(true);
        adpDetailDataSet.deleteRow();
        adpDetailDataSet.setEnableDelete(false);
        adpDetailTdDataSet.setEnableDelete(false);
      }
    }

    for (int i = dtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
      dtlAllocDataSet.goToRow(i);
      
      if(dtlAllocDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
          adpShopDataSet.getBigDecimal("SHOP_ID")) == 0){
        dtlAllocDataSet.setEnableDelete(true);
        dtlAllocTdDataSet.setEnableDelete(true);
        dtlAllocDataSet.deleteRow();
        dtlAllocDataSet.setEnableDelete(false);
        dtlAllocTdDataSet.setEnableDelete(false);
      }
    }
    
    // The allocation rows here are deleted without toggling deletion, which fires the delete
    // listener on this set and may remove further detail rows.
    for (int i = adpDtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
      adpDtlAllocDataSet.goToRow(i);
      
      if(adpDtlAllocDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
          adpShopDataSet.getBigDecimal("SHOP_ID")) == 0){
        adpDtlAllocDataSet.deleteRow();
      }
    }

    // The shop row goes last, after the loops above, because each of them reads SHOP_ID from the
    // current shop row.
    adpShopDataSet.deleteRow();
  }

  /**
   * Empties all detail sets and the shop list, keeping deletion disabled afterwards on the sets
   * that normally forbid it.
   */
  private void clearAllDataSets() {
    adpDetailDataSet.setEnableDelete(true);
    adpDetailTdDataSet.setEnableDelete(true);
    adpDetailDataSet.deleteAllRows();
    adpDetailDataSet.setEnableDelete(false);
    adpDetailTdDataSet.setEnableDelete(false);

    dtlAllocDataSet.setEnableDelete(true);
    dtlAllocTdDataSet.setEnableDelete(true);
    dtlAllocDataSet.deleteAllRows();
    dtlAllocDataSet.setEnableDelete(false);
    dtlAllocTdDataSet.setEnableDelete(false);

    adpDtlAllocDataSet.deleteAllRows();

    adpShopDataSet.deleteAllRows();
  }

  /**
   * Removes the current vendee and all rows received by any of its warehouse units. On failure the
   * error is shown and the vendee row is kept.
   */
  private void deleteVendeeRows() {
    try {
      // A vendee owns several warehouse units, so rows are matched against the whole list rather
      // than against the vendee id itself.
      List warehouseUnitIdList = listWarehouseUnitIds(adpRcvUnitDataSet
          .getBigDecimal("VENDEE_ID"));

      // Backward walk for the same reason as in deleteShopRows.
      for (int i = adpDetailDataSet.rowCount() - 1; i >= 0; -- i) {
        adpDetailDataSet.goToRow(i);

        if (warehouseUnitIdList.contains (
            adpDetailDataSet.getBigDecimal("RCV_UNIT_ID"))) {
          adpDetailDataSet.setEnableDelete(true);
          adpDetailTdDataSet.setEnableDelete(true);
          adpDetailDataSet.deleteRow();
          adpDetailDataSet.setEnableDelete(false);
          adpDetailTdDataSet.setEnableDelete(false);
        }
      }

      for (int i = dtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
        dtlAllocDataSet.goToRow(i);

        if (warehouseUnitIdList.contains (
            dtlAllocDataSet.getBigDecimal("RCV_UNIT_ID"))) {
          dtlAllocDataSet.setEnableDelete(true);
          dtlAllocTdDataSet.setEnableDelete(true);
          dtlAllocDataSet.deleteRow();
          dtlAllocDataSet.setEnableDelete(false);
          dtlAllocTdDataSet.setEnableDelete(false);
        }
      }

      for (int i = adpDtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
        adpDtlAllocDataSet.goToRow(i);

        if (warehouseUnitIdList.contains (
            adpDtlAllocDataSet.getBigDecimal("RCV_UNIT_ID"))) {
          adpDtlAllocDataSet.deleteRow();
        }
      }

      // The vendee row is deleted only after every loop has succeeded.
      adpRcvUnitDataSet.deleteRow();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
          getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Same as clearAllDataSets, but clears the vendee list instead of the shop list.
   */
  private void clearDetailDataSets() {
    adpDetailDataSet.setEnableDelete(true);
    adpDetailTdDataSet.setEnableDelete(true);
    adpDetailDataSet.deleteAllRows();
    adpDetailDataSet.setEnableDelete(false);
    adpDetailTdDataSet.setEnableDelete(false);

    dtlAllocDataSet.setEnableDelete(true);
    dtlAllocTdDataSet.setEnableDelete(true);
    dtlAllocDataSet.deleteAllRows();
    dtlAllocDataSet.setEnableDelete(false);
    dtlAllocTdDataSet.setEnableDelete(false);

    adpDtlAllocDataSet.deleteAllRows();

    adpRcvUnitDataSet.deleteAllRows();
  }

  /**
   * Resolves a typed receiving unit number into its id and name. In batch mode the unit is a
   * vendee; otherwise it is a shop, and it must differ from the delivery warehouse.
   */
  private class AdpAllocDataSetRcvUnitNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!allowUnitEdit && !dataSet.isEditingNewRow()) {
        // Unless unit editing is allowed, this column may only be edited
        // while a new row is being inserted into the data set
        return;
      }

      // An empty entry clears the unit together with its id and name, instead of looking it up.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("RCV_UNIT_ID");
        dataSet.setAssignedNull("RCV_UNIT_NAME");
      } else {
        VariantHolder recordSetHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();

        if (batchMode) {
          recordSetHolder.value = new TransientRecordSet();

          try {
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE",
                true, RestockAdmeasureFrame.this, recordSetHolder,
                messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            // Only the first matching unit is used.
            originalRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

            // Replace the input with the registered unit number
            newValue.setString(originalRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column);
          }

          dataSet.setBigDecimal("RCV_UNIT_ID", originalRecord
              .getField("UNIT_ID").getNumber());
          dataSet.setString("RCV_UNIT_NAME", originalRecord.getField(
              "UNIT_NAME").getString());

          // Each new vendee is recorded once in adpRcvUnitDataSet; an existing entry is left
          // unchanged.
          DataRow tmpDataRow = new DataRow(adpRcvUnitDataSet, "VENDEE_ID");
          tmpDataRow.setBigDecimal("VENDEE_ID", originalRecord
              .getField("UNIT_ID").getNumber());

          if (!adpRcvUnitDataSet.locate(tmpDataRow, 32)) {
            adpRcvUnitDataSet.insertRow(false);

            adpRcvUnitDataSet.setString("VENDEE_NUM", newValue.toString());
          }

          // Cleared so that a later custom edit does not reuse this lookup.
          originalRecord = null;
        } else {
          // Verify that the allocation target is not the same as the warehouse
          if (newValue.getString().trim().equals(
              warehNumField.getText().trim())) {

            JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("RCV_WAREH"),DataModel.getDefault().getCaption("DELIV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

            dataSet.setAssignedNull("RCV_UNIT_ID");
            dataSet.setAssignedNull("RCV_UNIT_NUM");

            return;
          }

          recordSetHolder.value = new TransientRecordSet();

          try {
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "SH",
                true, RestockAdmeasureFrame.this, recordSetHolder,
                messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            currentRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

            // Replace the input with the registered unit number
            newValue
                .setString(currentRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column);
          }

          dataSet.setBigDecimal("RCV_UNIT_ID", currentRecord
              .getField("UNIT_ID").getNumber());
          dataSet.setString("RCV_UNIT_NAME", currentRecord.getField(
              "UNIT_NAME").getString());

          // Each new shop is recorded once in adpShopDataSet, in the same way as vendees in batch
          // mode.
          DataRow tmpDataRow = new DataRow(adpShopDataSet, "SHOP_ID");
          tmpDataRow.setBigDecimal("SHOP_ID", currentRecord
              .getField("UNIT_ID").getNumber());

          if (!adpShopDataSet.locate(tmpDataRow, 32)) {
            adpShopDataSet.insertRow(false);

            adpShopDataSet.setString("SHOP_NUM", newValue.toString());
          }

          // Cleared for the same reason as originalRecord in batch mode.
          currentRecord = null;
        }
      }
    }
  }

  private class AdpAllocDataSetRcvUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Opens a unit picker. It returns null when editing is not allowed or the dialog is cancelled,
     * so the value is left unchanged.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      if (!allowUnitEdit && !dataSet.isEditingNewRow()) {
        // Unless unit editing is allowed, this column may only be edited
        // while a new row is being inserted into the data set
        return null;
      }

      Variant result = null;

      if (batchMode) {
        int category = 0;

        // The "PUSH_ADMEASURE" filter is passed only for the vendee allocation types; otherwise
        // the picker is unfiltered.
        if (allocType.equals("VENDEE")
            || allocType.equals("VENDEE AND WAREHOUSE")) {
          category = 1;
        }

        RecordSet recordSet = SysOwnerUnitSelectDialog.select(
            RestockAdmeasureFrame.this, ownerId, "VE", null, false, true,
            category != 0 ? "PUSH_ADMEASURE" : null);

        if (recordSet != null) {
          originalRecord = recordSet.getRecord(0);

          result = new Variant(Variant.STRING);
          result.setString(originalRecord.getField("UNIT_NUM").getString());
        }
      } else {
        RecordSet recordSet = SysOwnerUnitSelectDialog.select(
            RestockAdmeasureFrame.this, ownerId, "SH", null, false, true,
            "PUSH_ADMEASURE");

        if (recordSet != null) {
          currentRecord = recordSet.getRecord(0);

          result = new Variant(Variant.STRING);

          // Choosing the delivery warehouse as the receiving shop yields an empty string, which
          // validate then turns into a cleared unit.
          if (currentRecord.getField("UNIT_NUM").getString().equals(
              warehNumField.getText().trim())) {

            JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("RCV_WAREH"),DataModel.getDefault().getCaption("DELIV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

            result.setString("");
          } else {
            result
                .setString(currentRecord.getField("UNIT_NUM").getString());
          }
        }
      }

      return result;
    }
  }

  private class AdpDataSetEditListener extends EditAdapter {

    /**
     * ignoreEvents suppresses the modified flag and button updates during programmatic loads.
     */
    public void inserting(DataSet dataSet) throws Exception {
      if (ignoreEvents) {
        return;
      }

      modified = true;
      updateButtonStates();
    }

    public void modifying(DataSet dataSet) {
      if (ignoreEvents) {
        return;
      }

      modified = true;
      updateButtonStates();
    }
    
    /**
     * Adding and updating rows both check the warehouse number; oldRow is null for a new row.
     */
    public void adding(DataSet set, ReadWriteRow newRow) throws Exception {
      if (ignoreEvents) {
        return;
      }
      
      checkWarehouseNum(newRow, null);
    }

    public void updating(DataSet dataSet, ReadWriteRow newRow,
        ReadRow oldRow) throws Exception {
      if (ignoreEvents) {
        return;
      }
      
      checkWarehouseNum(newRow, oldRow);
    }
  }

  private class AdpDataSetIbcTypeColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column,
        Variant newValue) {
      if (ignoreEvents) {
        return;
      }

      // A change in this column is handled by running the ibcType button's action.
      ibcTypeButton.doClick();
    }
  }

  private class AdpDataSetSlcTypeColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column,
        Variant newValue) {
      if (ignoreEvents) {
        return;
      }

      addProductButton.doClick();
    }
  }

  private class AdpDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Resolves the delivery warehouse number into its id and name. It is rejected when the number
     * is already one of the receiving shops.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception,
    		DataSetException {
      if (ignoreEvents) {
        return;
      }

      // An empty entry clears the warehouse
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // Check if the input warehouse is already registered as a shop
        for (int i = 0, shopRowCount = adpShopDataSet.rowCount(); i < shopRowCount;
            ++i) {
          adpShopDataSet.goToRow(i);

          if (adpShopDataSet.getString("SHOP_NUM").equals(newValue.getString())) {
            JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("DELIV_WAREH"),DataModel.getDefault().getCaption("RCV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

            // Keep the current warehouse number
            dataSet.setString("WAREH_NUM", dataSet.getString("WAREH_NUM"));

            return;
          }
        }

        // If the warehouse has been verified before, use previous information
        if (pendingRecord == null
            || !pendingRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH",
                true, RestockAdmeasureFrame.this, recordSetHolder,
                messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            pendingRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

            // Replace the input with the registered unit number
            newValue
                .setString(pendingRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column);
          }
        }

        // The id and name are written to adpMasterDataSet, not to the set passed in; these are
        // assumed to be the same row.
        adpMasterDataSet.setBigDecimal("WAREH_ID", pendingRecord
            .getField("UNIT_ID").getNumber());
        adpMasterDataSet.setString("WAREH_NAME", pendingRecord.getField(
            "UNIT_NAME").getString());

        pendingRecord = null;
      }
    }

    /**
     * Changing the delivery warehouse drops all detail and allocation rows, since they were built
     * for the previous warehouse. Clearing the warehouse to null keeps them.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
    	  adpDetailDataSet.empty();
    	  adpDetailDataSet.reset();
    	  dtlAllocDataSet.empty();
    	  dtlAllocDataSet.reset();
    	  adpAllocDataSet.empty();
    	  adpAllocDataSet.reset();
    	  adpDtlAllocDataSet.empty();
    	  adpDtlAllocDataSet.reset();
      }
    }
  }

  private class AdpDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      int category = 0;

      // The "RESTOCK_ADMEASURE" filter is passed only for the warehouse allocation types.
      if (allocType.equals("WAREHOUSE")
          || allocType.equals("VENDEE AND WAREHOUSE")) {
        category = 1;
      }

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "WH", null, false, true,
          category != 0 ? "RESTOCK_ADMEASURE" : null);

      if (recordSet != null) {
        // Kept so that validate can skip a second lookup of the same number.
        pendingRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(pendingRecord.getField("UNIT_NUM").getString());

        return result;
      }

      return null;
    }
  }

  private class AdpDtlAllocDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) throws Exception {
    	removeMatchingAdpDetails(dataSet);
    }

    public void deleted(DataSet dataSet) {
      // After the delete, allocations left without a matching row are cleaned up.
      removeUnmatchedAllocs(dataSet);
    }
  }

  private class AdpDtlAllocDataSetRowFilterListener implements RowFilterListener {

    public void filterRow(ReadRow row, RowFilterResponse response) {
      // While canceled is set, the filter panel is bypassed and every row is shown.
      if (canceled) {
        response.add();
      } else if (filterPanel2.match(row)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class AdpNumLookupActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // Enable the refresh action
      refreshAction.setEnabled(true);

      // Cancel out any uncommited change
      cancelButton2.doClick();

      // Clear the detail data sets
      adpDetailDataSet.empty();
      adpDetailDataSet.reset();

      dtlAllocDataSet.empty();
      dtlAllocDataSet.reset();

      updateButtonStates();
    }
  }
}
