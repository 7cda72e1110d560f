package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReceivingAllocateFrame extends FunctionFrame {
  private JButton lookupButton;
  private JButton allocateButton;
  private JButton allocateAllButton;
  private JLabel infoLabel;
  private JCheckBox assisInputCheckBox;
  private JdbTable receiveTable;
  private JPanel assisInputPanel;
  private CardLayout cardLayout;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel countLabel;
  private JCheckBox allocateCheckBox;
  private StorageDataSet masterDataSet;
  private StorageDataSet rcpDtlDataSet;
  private TdDataSet rcpDtlTdDataSet;
  private StorageDataSet allocDataSet;
  private boolean dirty = false;
  private boolean allocateAllMode = false;
  /**
   * Set while this frame changes the data sets itself, so the listeners below skip their
   * validation and dirty tracking for those changes.
   */
  private boolean suppressEvents = false;
  /**
   * Product record handed from a dialog or key lookup to the product-code validator; it is
   * consumed and reset to null once the row fields are filled.
   */
  private Record prodRecord = null;
  /**
   * Record picked in the product-class dialog; when set, the class-code validator fills the row
   * from it instead of looking the code up, and clears it afterwards.
   */
  private Record pendingRecord = null;
  private Record colorRecord = null;
  private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();

  private class RcpDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {

      if (suppressEvents)
        return;

      // Class code fills the row only when no product or color record is pending, so a full
      // product pick is not overwritten by class defaults.
      if (prodRecord == null && colorRecord == null) {
        String pcCode = newValue.getString();

        // An empty class code clears every field derived from the class.
        if (pcCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("SPEC_GRP_ID");
        } else {
          if (pendingRecord == null) {
            VariantHolder vh = new VariantHolder();
            vh.value = new TransientRecordSet[] {new TransientRecordSet(), null};
            VariantHolder vhm = new VariantHolder();

            if (!ProductClassHelper.get(pcCode, true,
                                        ReceivingAllocateFrame.this, vh, vhm))
              throw new Exception((String)vhm.value);

            // The lookup succeeded, so the first record is taken and the typed code is replaced by
            // its stored form.
            pendingRecord = ( (RecordSet[]) vh.value)[0].getRecord(0);
            newValue.setString(pendingRecord.getField("PROD_CLS_CODE").getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  pendingRecord.getField("PROD_CLS_ID").
                                  getNumber());

            dataSet.setString("PROD_NAME",
                              pendingRecord.getField("PROD_NAME").getString());

            dataSet.setBigDecimal("QTY_DIGIT",
                                  pendingRecord.getField("QTY_DIGIT").
                                  getNumber());

            dataSet.setString("SPEC_GRP_ID",
                              pendingRecord.getField("SPEC_GRP_ID").getString());

            // A fixed color is copied only when the class is not multi-color and has one set;
            // otherwise the row's color is left as it is.
            BigDecimal colorId = !BoolStr.getBoolean(pendingRecord.
                getField("MULTI_COLOR").getString()) &&
                !pendingRecord.getField("COLOR_ID").isNull() ?
                pendingRecord.getField("COLOR_ID").getNumber() : null;

            String edition = !BoolStr.getBoolean(pendingRecord.
                getField("MULTI_EDITION").getString()) &&
                !pendingRecord.getField("EDITION").isNull() ?
                pendingRecord.getField("EDITION").getString() : null;

            if (colorId != null)
              dataSet.setBigDecimal("COLOR_ID", colorId);

            if (edition != null)
              dataSet.setString("EDITION", edition);
          } finally {
            // Cleared even when a field copy fails, so a stale record is never applied to the next
            // edit.
            pendingRecord = null;
          }
        }
      }
    }
  }

  private class RcpDtlDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The selection dialog is offered only on a new row; existing rows keep their class.
      if (!dataSet.isEditingNewRow())
        return null;

      RecordSet records = null;

      if ( (records = ProductClassSelectDialog.select(
          ReceivingAllocateFrame.this, null, false, false)) != null) {
        pendingRecord = records.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(pendingRecord.getField("PROD_CLS_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class RcpDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {

      if (suppressEvents)
        return;

      // On an existing detail row the product code is locked: the entered value is replaced by the
      // stored one.
      if (!dataSet.isEditingNewRow() && dataSet == rcpDtlDataSet) {
        newValue.setString(dataSet.getString("PROD_CODE"));
        return;
      }

      String pCode = newValue.getString();

      // An empty product code clears every field copied from a product, including the class code.
      if (pCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Without a record from a dialog or key lookup, the code is resolved on the server; a
        // failed lookup rejects the value with the returned message.
        if (prodRecord == null) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder vhm = new VariantHolder();

          if (!ProductHelper.getByNumber(pCode, true,
                                         ReceivingAllocateFrame.this, vh, vhm))
            throw new Exception((String)vhm.value);

          prodRecord = ( (RecordSet) vh.value).getRecord(0);
          newValue.setString(prodRecord.getField("PROD_CODE").getString());
        }

        try {
          dataSet.setBigDecimal("PROD_ID",
                                prodRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                prodRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            prodRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            prodRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("COLOR_ID",
                                prodRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("QTY_DIGIT",
                                prodRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                            prodRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("SPEC_ID",
                                prodRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            prodRecord.getField("EDITION").getString());
        } finally {
          // Reset in all cases so the next validation does a fresh lookup.
          prodRecord = null;
        }
      }
    }
  }

  private class RcpDtlDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      if (!dataSet.isEditingNewRow())
        return null;

      RecordSet records = null;

      if ( (records = ProductSelectDialog.select(
          ReceivingAllocateFrame.this, null, false, false)) != null) {
        prodRecord = records.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(prodRecord.getField("PROD_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class RcpDtlDataSetRcvQtyColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Rounds to the product's quantity digits, e.g. 2.345 with QTY_DIGIT 2 becomes 2.35; a null
      // value is left as is.
      if (!newValue.isNull())
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
    }

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // Events are suppressed so that deleting allocations and zeroing ALLOC_QTY do not re-enter
      // the listeners.
      suppressEvents = true;

      try {
        // A changed receive quantity discards the product's existing allocations.
        DataRow row = new DataRow(allocDataSet, new String[] { "PROD_ID"});
        row.setBigDecimal("PROD_ID",
                          dataSet.getBigDecimal("PROD_ID"));

        // Repeats until no allocation row for this product is left; each delete moves the cursor
        // so the search restarts.
        while (allocDataSet.locate(row, 32))
          allocDataSet.deleteRow();

        dataSet.setBigDecimal("ALLOC_QTY",
                              BigDecimal.ZERO);
      } finally {
        suppressEvents = false;
      }
    }
  }

  private class RcpDtlTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents)
        return;

      if (dataSet.isEditingNewRow())
        return;

      // Key columns of an existing row keep their stored value.
      if (column.getColumnName().equals("PROD_CLS_CODE") ||
          column.getColumnName().equals("COLOR_CODE") ||
          column.getColumnName().equals("EDITION") ||
          column.getColumnName().equals("SAT_NUM") ||
          column.getColumnName().equals("QTY")) {
        // The current stored value is written back, so edits to these key columns have no effect.
        Variant oldValue = new Variant();
        dataSet.getVariant(column.getColumnName(), oldValue);
        newValue.setVariant(oldValue);
      }
    }
  }

  private class RcpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      if (suppressEvents)
        return;

      // Any user change marks the frame unsaved and leaves allocate-all mode.
      dirty = true;
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpDtlTdDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      if (suppressEvents)
        return;

      // Only reacts while the table shows the matrix view.
      if (receiveTable.getDataSet() != rcpDtlTdDataSet)
        return;

      // In allocate-all mode the allocations follow the current row.
      if (allocateAllMode) {
        suppressEvents = true;

        try {
          reloadAllocations();
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  private class RcpDtlTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow keys) {
      // Without both class code and size number no product can be resolved, so the product code is
      // cleared.
      if (keys.getString("PROD_CLS_CODE").length() == 0 ||
          keys.getString("SPEC_NUM").length() == 0) {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder vh = new VariantHolder();
      vh.value = new TransientRecordSet();
      VariantHolder vhm = new VariantHolder();

      try {
        // The product is looked up by class, color, size number (prefixed with "#") and edition.
        if (!ProductHelper.getByNumber(new Object[] {
                                       keys.getString("PROD_CLS_CODE"),
                                       keys.getString("COLOR_CODE"),
                                       "#" + keys.getString("SPEC_NUM"),
                                       keys.getString("EDITION")
                                       }, false, null,
                                       vh, vhm))
          throw new Exception( (String) vhm.value);

        // Left in prodRecord so the product-code validator uses it instead of a second lookup.
        prodRecord = ( (RecordSet) vh.value).getRecord(0);
        dataSet.getDataSet().setString("PROD_CODE",
                                       prodRecord.getField("PROD_CODE").
                                       getString());
      } catch (Exception ex) {
        // Wrapped so the failure surfaces through the data set's error handling.
        throw new DataSetException(ex.getMessage());
      }
    }
  }

  private class RcpLookupComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      lookupButton.doClick();
    }
  }

  private class ReceiveAllocateAction extends AbstractAction {
    ReceiveAllocateAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/allocate.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("ALLOCATE"));
    }

    public void actionPerformed(ActionEvent e) {
      long[] rows;

      // Selected view rows are turned into internal row ids first, because allocating may move the
      // cursor and shift view positions.
      if (receiveTable.getSelectedRowCount() > 1) {
        int[] ss = receiveTable.getSelectedRows();
        rows = new long[ss.length];

        for (int i = 0; i < ss.length; i++) {
          receiveTable.getDataSet().goToRow(ss[i]);
          rows[i] = receiveTable.getDataSet().getInternalRow();
        }
      } else
        rows = new long[] {receiveTable.getDataSet().getInternalRow()};

      // Suppressed during the loop so per-row changes do not clear allocate-all mode or mark dirty
      // row by row.
      suppressEvents = true;

      try {
        for (long row : rows) {
          if (receiveTable.getDataSet().getInternalRow() != row)
            receiveTable.getDataSet().goToInternalRow(row);

          allocateRows();
        }
      } finally {
        suppressEvents = false;
      }

      // Re-navigating to the current row refreshes listeners that were skipped while suppressed.
      receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
      dirty = true;
      updateControls();
    }
  }

  private class ReceiveAllocateAllAction extends AbstractAction {
    ReceiveAllocateAllAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE_ALL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("ALLOCATE_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      suppressEvents = true;

      try {
        // Walks every row of the shown data set and allocates each.
        receiveTable.getDataSet().first();

        while (receiveTable.getDataSet().inBounds()) {
          allocateRows();
          receiveTable.getDataSet().next();
        }
      } finally {
        suppressEvents = false;
      }

      receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
      dirty = true;
      updateControls();
    }
  }

  private class ReceiveAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (!assisInputCheckBox.isSelected())
        assisInputPanel.setVisible(false);
      else {
        assisInputPanel.setVisible(true);

        // Shows the barcode input panel when the master enables it, the plain product panel
        // otherwise.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")))
          cardLayout.show(assisInputPanel, productBxiInputPanel.getName());
        else
          cardLayout.show(assisInputPanel, productInputPanel.getName());
      }
    }
  }

  private class ReceiveBatchAction extends AbstractAction {
    public ReceiveBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Batch entry works only on the flat detail view.
      if (receiveTable.getDataSet() != rcpDtlDataSet)
        return;

      try {
        RecordSet records;

        if ( (records = ProductSelectDialog.select(ReceivingAllocateFrame.this,
            null, true, false)) != null) {
          // An untouched new row with no product is dropped; any other pending edit is posted
          // before inserting.
          if (rcpDtlDataSet.isEditingNewRow() &&
              rcpDtlDataSet.isNull("PROD_ID"))
            rcpDtlDataSet.cancel();
          else
            rcpDtlDataSet.post();

          int c = records.recordCount();

          for (int i = 0; i < c; i++) {
            // Set before setting PROD_CODE so the validator fills the row from this record without
            // a server lookup.
            prodRecord = records.getRecord(i);
            rcpDtlDataSet.insertRow(false);
            rcpDtlDataSet.setString("PROD_CODE",
                                    prodRecord.getField("PROD_CODE").
                                    getString());
            // Each new line starts with a receive quantity of one and nothing allocated.
            rcpDtlDataSet.setBigDecimal("RCV_QTY",
                                        BigDecimal.ONE);
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY",
                                        BigDecimal.ZERO);
            rcpDtlDataSet.post();
          }
        }
      } catch (DataSetException ex) {
        // Errors go to the registered exception listeners when there are any; otherwise they are
        // rethrown.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(receiveTable.
              getDataSet(), receiveTable, ex));
        else
          throw ex;
      }
    }
  }
}
