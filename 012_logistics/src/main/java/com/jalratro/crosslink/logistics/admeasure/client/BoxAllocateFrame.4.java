package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class BoxAllocateFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(BoxAllocateFrame.class.getPackage().getName() + ".Res");


  private JButton mainToolBarButton3;

  private JdbTextField warehNumField;

  private JButton actionButton;

  private JButton queryButton;

  private JButton ibcTypeButton;

  private JCheckBox checkBox4;

  private DataSetFilterPanel boxFilterPanel;

  private boolean busy = false;

  private String allocateMode = "";

  private JComboBox shopNumCombo;

  private StorageDataSet shopDataSet;

  private StorageDataSet allocDataSet;

  private StorageDataSet slcTypeDataSet;

  private StorageDataSet ibcTypeDataSet;

  private boolean changed = false;

  private Record warehRecord = null;

  private Record vendeeRecord = null;

  private Record vdeWarehRecord = null;

  private Record currentShopRecord = null;

  private boolean filterByMode = false;

  private boolean suppressEvents = false;

  private boolean allocating = false;

  private boolean slcMode;

  private DocTypeControl docTypeControl = new DocTypeControl();

  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private RefreshAction refreshAction = new RefreshAction();

  private StockSelectAction stockSelectAction = new StockSelectAction();

  private String deliverableWarehouseTypes;

  private String unitType;


  private class AdpBoxDataSetRcvUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet ds, Column col) {
      // Choosing a receiving unit is allowed only during allocation or on a new row. Returning
      // null leaves the value unchanged. In slcMode v stays null, so nothing is selected.
      if (allocating || ds.isEditingNewRow()) {
        Variant v = null;
        RecordSet rs;
        if (!slcMode
            && (rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this,
                ownerId, unitType, null, false, true, "BOX_ALLOCATE")) != null) {
          currentShopRecord = rs.getRecord(0);
          v = new Variant(Variant.STRING);
          if (currentShopRecord.getField("UNIT_NUM").getString()
              .equals(warehNumField.getText().trim())) {
            JOptionPane.showMessageDialog(BoxAllocateFrame.this,
                MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                    DataModel.getDefault().getCaption("RCV_WAREH"),
                    DataModel.getDefault().getCaption("DELIV_WAREH")),
                BoxAllocateFrame.this.getTitle(), 0);
            // Choosing the delivery warehouse itself as the receiving unit yields an empty number
            // after the warning, not the chosen one.
            v.setString("");
          } else {
            v.setString(currentShopRecord.getField("UNIT_NUM").getString());
          }
        }
        return v;
      }
      return null;
    }
  }

  private class AdpBoxDataSetRowFilterListener implements RowFilterListener {
    @Override
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // While filterByMode is set, every row passes the filter, so removeRowsByRcvUnit sees all
      // allocation rows and not just the ones currently shown.
      if (filterByMode) {
        response.add();
        return;
      }
      boolean condition = true;
      // With checkBox4 ticked, only rows with the same receiving unit as the current allocation
      // row are shown, and the filter panel is ignored.
      if (checkBox4.isSelected()) {
        condition = StringUtilities.match(allocDataSet.getString("RCV_UNIT_NUM"),
            row.getString("RCV_UNIT_NUM"));
      } else {
        condition = boxFilterPanel.match(row);
      }
      if (condition) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class AdpBoxDataSetVdeWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant v) throws Exception {
      if (v.isNull() || v.getString().length() == 0) {
        v.setNull(1);
        ds.setAssignedNull("VDE_WAREH_ID");
        ds.setAssignedNull("VDE_WAREH_NAME");
      } else {
        BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
        // A vendee warehouse can only be resolved under a vendee, so VENDEE_ID must be set and
        // non-zero first.
        if (vendeeId == null || vendeeId.intValue() == 0) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
        }
        // The same caching rule as the delivery warehouse, with the lookup scoped to the vendee's
        // units of type "WH".
        if (vdeWarehRecord == null
            || !vdeWarehRecord.getField("UNIT_NUM").getString()
                .equals(v.getString())) {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          try {
            if (!SysUnitHelper.get(vendeeId, v.toString(), "WH", true,
                BoxAllocateFrame.this, result, message)) {
              throw new Exception((String) message.value);
            }
            vdeWarehRecord = ((RecordSet) result.value).getRecord(0);
            v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(
                1004, e.getMessage(),
                col);
          }
        }
        ds.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField("UNIT_ID")
            .getNumber());
        ds.setString("VDE_WAREH_NAME", vdeWarehRecord.getField("UNIT_NAME")
            .getString());
        // The cache is reset so the next validation of another row cannot pick up this row's
        // warehouse.
        vdeWarehRecord = null;
      }
    }
  }

  private class AdpBoxDataSetVdeWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
      // Without a vendee there is no owner to list warehouses for, so the editor warns and returns
      // no value.
      if (vendeeId == null || vendeeId.intValue() == 0) {
        JOptionPane.showMessageDialog(BoxAllocateFrame.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
            BoxAllocateFrame.this.getTitle(), 0);
        return null;
      }
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, vendeeId, unitType,
          "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true, null)) != null) {
        vdeWarehRecord = rs.getRecord(0);
        final Variant v = new Variant(Variant.STRING);
        v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
        return v;
      }
      return null;
    }
  }

  private class AdpBoxDataSetVendeeNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant v) {
      if (v.isNull() || v.getString().length() == 0) {
        v.setNull(1);
        ds.setAssignedNull("VENDEE_ID");
        ds.setAssignedNull("VENDEE_NAME");
        ds.setAssignedNull("VDE_WAREH_NUM");
        ds.setAssignedNull("VDE_WAREH_NAME");
      } else {
        if (vendeeRecord == null
            || !vendeeRecord.getField("UNIT_NUM").getString()
                .equals(v.getString())) {
          VariantHolder result = new VariantHolder();
          VariantHolder message = new VariantHolder();
          result.value = new TransientRecordSet();
          try {
            if (!SysUnitHelper.get(ownerId, v.toString(), "VE", true,
                BoxAllocateFrame.this, result, message)) {
              throw new Exception((String) message.value);
            }
            vendeeRecord = ((RecordSet) result.value).getRecord(0);
            v.setString(vendeeRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(
                1004, e.getMessage(),
                col);
          }
        }
        ds.setBigDecimal("VENDEE_ID", vendeeRecord.getField("UNIT_ID")
            .getNumber());
        ds.setString("VENDEE_NAME", vendeeRecord.getField("UNIT_NAME")
            .getString());
        // A new vendee clears the vendee warehouse, because the old warehouse belonged to the
        // previous vendee.
        ds.setAssignedNull("VDE_WAREH_NUM");
        // The cached vendee is discarded after use, as for the warehouse lookups.
        vendeeRecord = null;
      }
    }
  }

  private class AdpBoxDataSetVendeeNumColumnCustomEditListener implements
    ColumnCustomEditListener {
  @Override
  public Variant customEdit(DataSet ds, Column col) {
    boolean pushMode = false;
    // In the vendee-based allocate modes, the selector is opened with the "PUSH_ADMEASURE"
    // context, which narrows the vendees it offers.
    if (allocateMode.equals("VENDEE")
        || allocateMode.equals("VENDEE AND WAREHOUSE")) {
      pushMode = true;
    }
    RecordSet rs;
    if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, ownerId, "VE",
        null, false, true, pushMode ? "PUSH_ADMEASURE" : null)) != null) {
      final Variant v = new Variant(Variant.STRING);
      v.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
      return v;
    }
    return null;
  }
}

  private class AdpDataSetEditListener extends EditAdapter {
    @Override
    public void adding(DataSet dsSource, ReadWriteRow row) throws Exception {
      if (suppressEvents) {
        return;
      }
      validateWarehNum(row, null);
    }

    @Override
    public void inserted(final DataSet ds) {
      if (suppressEvents) {
        return;
      }
      {
        if (slcMode) {
          if (slcTypeDataSet.rowCount() == 1 && ds.isNull("SLC_TYPE")) {
            // The default type is applied after the insert has finished, not from inside the
            // inserted event. It is used only when exactly one type exists and none is set yet.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                ds.setString("SLC_TYPE",
                    slcTypeDataSet.getString("SLC_TYPE"));
              }
            });
          }
        } else {
          if (ibcTypeDataSet.rowCount() == 1 && ds.isNull("IBC_TYPE")) {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                ds.setString("IBC_TYPE",
                    ibcTypeDataSet.getString("IBC_TYPE"));
              }
            });
          }
        }
      }
    }

    @Override
    public void inserting(DataSet ds) throws Exception {
      if (suppressEvents) {
        return;
      }
      changed = true;
      loadData();
    }

    @Override
    public void modifying(DataSet ds) {
      if (suppressEvents) {
        return;
      }
      // loadData runs only on the first modification. The changed flag keeps later edits from
      // reloading. An insert always sets the flag and loads.
      if (!changed) {
        changed = true;
        loadData();
      }
    }

    @Override
    public void updating(DataSet dsSource, ReadWriteRow currentRow,
        ReadRow modifiedRow) throws Exception {
      if (suppressEvents) {
        return;
      }
      validateWarehNum(currentRow, modifiedRow);
    }
  }

  private class AdpDataSetIbcTypeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet ds, Column col, Variant changedTo) {
      if (slcMode) {
        // Only one of IBC_TYPE and SLC_TYPE applies, depending on slcMode. A value set on the type
        // for the other mode is cleared.
        changedTo.setAssignedNull();
      } else {
        if (changedTo.isNull()) {
          docTypeControl.clearDocType();
          return;
        }
        docTypeControl.loadDocType();
        shopNumCombo.removeAllItems();
        // While events are suppressed, the document type is still reloaded, but the button-driven
        // query is not triggered.
        if (suppressEvents) {
          return;
        }
        ibcTypeButton.doClick();
      }
    }
  }

  private class AdpDataSetSlcTypeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet ds, Column col, Variant changedTo) {
      if (!slcMode) {
        changedTo.setAssignedNull();
      } else {
        if (changedTo.isNull()) {
          docTypeControl.clearDocType();
          return;
        }
        docTypeControl.loadDocType();
        shopNumCombo.removeAllItems();
        if (suppressEvents) {
          return;
        }
        queryButton.doClick();
      }
    }
  }

  private class AdpDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant v) {
      if (v.getString().length() == 0) {
        v.setNull(1);
        ds.setAssignedNull("WAREH_ID");
        ds.setAssignedNull("WAREH_NAME");
        return;
      }
      // This loop moves shopDataSet's cursor with goToRow, so the current shop row is left at the
      // last row checked.
      int count = shopDataSet.rowCount();
      for (int i = 0; i < count; i++) {
        shopDataSet.goToRow(i);
        if (shopDataSet.getString("SHOP_NUM").equals(v.getString())) {
          JOptionPane.showMessageDialog(BoxAllocateFrame.this,
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                  DataModel.getDefault().getCaption("DELIV_WAREH"),
                  DataModel.getDefault().getCaption("RCV_WAREH")),
              BoxAllocateFrame.this.getTitle(), 0);
          // Writes the stored WAREH_NUM back onto the row when the entered number matches a shop
          // already in shopDataSet. Delivery and receiving warehouse must differ.
          ds.setString("WAREH_NUM", ds.getString("WAREH_NUM"));
          return;
        }
      }
      // The selector dialog caches the chosen unit in warehRecord. If the typed number still
      // matches it, the server lookup is skipped; otherwise SysUnitHelper resolves the number and
      // may normalise it in v.
      if ((warehRecord == null)
          || (!warehRecord.getField("UNIT_NUM").getString()
              .equals(v.getString()))) {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          if (!SysUnitHelper.get(ownerId, v.toString(), deliverableWarehouseTypes,
              true, BoxAllocateFrame.this, result, message)) {
            throw new Exception((String) message.value);
          }
          warehRecord = ((RecordSet) result.value).getRecord(0);
          v.setString(warehRecord.getField("UNIT_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(
              1004, e.getMessage(),
              col, warehNumField);
        }
      }
      ds.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
      ds.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
      // The cache is cleared after every use, so a later manual edit always does a fresh lookup
      // instead of reusing an old selection.
      warehRecord = null;
    }
  }

  private class AdpDataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet rs;
      boolean pushMode = false;
      // In the warehouse-based allocate modes, the selector is opened with the "BOX_ALLOCATE"
      // context. Otherwise no context is passed.
      if (allocateMode.equals("WAREHOUSE")
          || allocateMode.equals("VENDEE AND WAREHOUSE")) {
        pushMode = true;
      }
      if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, ownerId,
          deliverableWarehouseTypes, null, false, true, pushMode ? "BOX_ALLOCATE" : null)) != null) {
        warehRecord = rs.getRecord(0);
        final Variant v = new Variant(Variant.STRING);
        v.setString(warehRecord.getField("UNIT_NUM").getString());
        return v;
      }
      return null;
    }
  }

  private class AdpNumLookupComboActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Refresh is enabled before the toolbar button is clicked, so the click is not ignored by a
      // disabled action.
      refreshAction.setEnabled(true);
      mainToolBarButton3.doClick();
    }
  }

  private class AdpShopDataSetAdmWgtColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant v) throws Exception,
        DataSetException {
      // Only negative weights are rejected and replaced with 1. Zero is accepted.
      if (v.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        JOptionPane.showMessageDialog(BoxAllocateFrame.this,
            resourceBundle.getString("WEIGHT_MUST_BE_GREATE_THAN_ZERO"),
            BoxAllocateFrame.this.getTitle(), 0);
        v.setBigDecimal(BigDecimal.ONE);
      }
    }
  }

  private class AdpShopDataSetEditListener extends EditAdapter {
    @Override
    public void adding(DataSet dsSource, ReadWriteRow row) throws Exception {
      if (suppressEvents) {
        return;
      }
      validateShopRow(row, null);
      
      // The combo model is rebuilt from every shop row, so it stays in step after each add, update
      // or delete.
      shopNumCombo.removeAllItems();
      RecordSet rs = new RecordSet();
      DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
   // 用门店数据重建下拉框的编号/名称列表
      Vector v = new Vector<Object>();
      for (int i = 0; i < rs.recordCount(); i++)
      {
        v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),
            rs.getRecord(i).getField("SHOP_NAME").getString()));
      }
      shopNumCombo
          .setModel(new DefaultComboBoxModel<Object>(v));
    }

    @Override
    public void deleting(DataSet ds) throws Exception {
      // Unsaved shop rows, or rows without SHOP_ID, have no allocation rows to remove, so deletion
      // skips the cascade.
      if (suppressEvents || ds.isEditingNewRow()
          || ds.isNull("SHOP_ID")) {
        return;
      }
      try {
        // The filter is lifted only while the rows are removed. The finally block restores normal
        // filtering even if removal throws.
        refilterByMode(true);
        removeRowsByRcvUnit(ds.getBigDecimal("SHOP_ID"));
      } finally {
        refilterByMode(false);
      }
      shopNumCombo.removeAllItems();
      RecordSet rs = new RecordSet();
      DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
      Vector v = new Vector<Object>();
      for (int i = 0; i < rs.recordCount(); i++)
      {
        v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),rs.getRecord(i).getField("SHOP_NAME").getString()));
      }
      shopNumCombo
          .setModel(new DefaultComboBoxModel<Object>(v));
    }

    @Override
    public void updating(DataSet dsSource, ReadWriteRow currentRow,
        ReadRow modifiedRow) throws Exception {
      if (suppressEvents) {
        return;
      }
      validateShopRow(currentRow, modifiedRow);
      
      shopNumCombo.removeAllItems();
      RecordSet rs = new RecordSet();
      DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
      Vector v = new Vector<Object>();
      for (int i = 0; i < rs.recordCount(); i++)
      {
        v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),rs.getRecord(i).getField("SHOP_NAME").getString()));
      }
      shopNumCombo
          .setModel(new DefaultComboBoxModel<Object>(v));
    }
  }
}
