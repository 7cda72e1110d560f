package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
  private TdDataSet bxiDataSet;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private boolean suppressValidation = false;
  private Record draftRecord = null;
  private boolean bulkBxiEnabled = true;
  private AbolishAction abolishAction = new AbolishAction();
  private JdbTable boxTable;
  private JCheckBox assisInputCheckBox;
  private JdbButton actionButton;
  private StorageDataSet boxDataSet;
  private JPanel bxiAssistPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private JPanel boxAssistPanel;
  private JCheckBox boxAssisInputCheckBox;
  private Record currentRecord = null;
  private Record batchRecord = null;

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // 0 = yes/no option, 3 = question message; 0 = yes
      if (JOptionPane.showConfirmDialog(PendingStockAdjustmentNoteFrame.this, MessageFormat.format(
                                                (DataModel.getDefault().getSentence(
                                                    "MSG_ABOLISH_OBJECT_PROMPT")),
                                                DataModel.getDefault().getCaption("SPA")),
                                        getTitle(),
                                        0, 3)
                                        != 0){
     return;
    }

      runAction(abolishAction);
    }
  }

  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(final ItemEvent e) {
      boxAssistPanel.setVisible(boxAssisInputCheckBox.isSelected());
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(
          DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // Icons are loaded only at run time, so the designer can build the action without the
      // resource on its class path.
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      boxDataSet.deleteAllRows();
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // An emptied box code is stored as null and clears every field copied from the box, so no
      // attributes of a previous box linger on the row.
      if (variant.getString().length() == 0) {
        variant.setNull(1);

        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
      }
      else {
        try {
          Box box = (Box) (new RMIProxy(Consumer.
                                        getDefaultConsumer().
                                        getSession())).newStub(Box.class);

          VariantHolder relatedRecordSets = new VariantHolder();
          // The lookup fills the first slot with the box header and the second with its contents;
          // the third slot is left null.
          relatedRecordSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), null};
          VariantHolder errorMessage = new VariantHolder();

          if (box.get(variant.getString(), relatedRecordSets, errorMessage)) {
            boxRecord = ( (RecordSet[]) relatedRecordSets.value)[0].getRecord(0);
            boxRecordSet = ( (RecordSet[]) relatedRecordSets.value)[1];

            // In an assorted-boxed note every box must allow item-level lines; rejecting here
            // keeps the code out of the row.
            if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED_BOXED) &&
                !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString())) {
              throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                                       DataModel.getDefault().getCaption("BOX"),
                                                       variant.getString(),
                                                       DataModel.getDefault().getCaption("ASSORTED_BOX")));
            }

            dataSet.setString("BXI_ENABLED",
                              boxRecord.getField("BXI_ENABLED").getString());
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  boxRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setBigDecimal("COLOR_ID",
                                  boxRecord.getField("COLOR_ID").getNumber());
            // SAT_ID is copied only when the box has one, so an earlier value stays on the row
            // when the box carries none.
            if (!boxRecord.getField("SAT_ID").isNull()) {
              dataSet.setBigDecimal("SAT_ID",
                                    boxRecord.getField("SAT_ID").getNumber());
            }
            dataSet.setString("EGN_STR",
                              boxRecord.getField("EGN_STR").getString());
          }
          else {
            // A failed lookup becomes the validation error, so the typed code is not accepted.
            throw new RemoteException( (String) errorMessage.value);
          }
        }

        finally {
          // Runs whether the lookup succeeded or threw, so a box without item-level lines never
          // leaves a stale boxRecord behind; on an empty code BXI_ENABLED was just nulled, which
          // this branch never reaches.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
            boxRecord = null;
          }
        }
      }
    }
  }

  private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      BigDecimal box = variant.getBigDecimal();

      // BOX holds a direction, not a count: any value other than 1 or -1 (for example 3, 0 or -2)
      // is replaced by 1.
      if (box.compareTo(BigDecimal.ONE) != 0 && box.compareTo(BigDecimal.ONE.negate()) != 0) {
        dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
      }
    }
  }

  private class BoxDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // A row still being inserted has not been counted into the details yet, so there is nothing
      // to reverse.
      if (dataSet.isEditingNewRow()) {
        return;
      }

      if (dataSet.getString("BOX_CODE").length() > 0) {
        BigDecimal box = dataSet.getBigDecimal("BOX");
        if (box == null) {
          return;
        }

        // The BOX validator keeps the value at 1 or -1, so anything but 1 here is treated as the
        // negative direction when the box contents are written back.
        boolean single = false;
        if (box.compareTo(BigDecimal.ONE) == 0) {
          single = true;
        }

        String[] keyColumnNames = {
            "LOC_ID", "LOC_NUM"};
        Object[] keyColumnValues = {
            dataSet.getBigDecimal("LOC_ID"),
            dataSet.getString("LOC_NUM")};
        String[] detailExtraColumnNames = null;
        String[] bxiExtraColumnNames = null;

        // Only boxes flagged BXI_ENABLED carry item-level lines; the detail lines below are
        // written for every box with a code.
        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
          String[] bxiKeyColumnNames = new String[] {
              "PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
          // Matched on product class, colour, eigen string and location, while the detail lines
          // below match on product and location only.
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), single, bxiDataSet,
                              "BOX", bxiKeyColumnNames, keyColumnNames,
                              keyColumnValues, null,
                              bxiExtraColumnNames);
        }

        String[] keyColumnNames1 = {
            "PROD_ID", "LOC_ID"};
        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), single,
                               detailDataSet, "QTY", keyColumnNames1,
                               keyColumnNames,
                               keyColumnValues, null,
                               detailExtraColumnNames);
      }
    }
  }

  private class BoxDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Location entry for box rows reuses the detail grid's rules, so both grids accept the same
      // locations.
      detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(
          dataSet
          , column, variant);
    }
  }

  private class BoxDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Location picking for box rows opens the same chooser as the detail grid.
      return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().
          customEdit(dataSet,
                     column);
    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(
          DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      if (boxTable.getSelectedRowCount() > 1) {
        /* multiple deletion of rows */
        int[] rows = boxTable.getSelectedRows();

        /* remember the internal position of each selected row */
        long[] selectedRows = new long[rows.length];
        // Capture each selected row's internal position before any delete; deleting shifts visible
        // row indexes, so deleting by the indexes from getSelectedRows would remove the wrong rows
        // after the first.
        for (int i = 0; i < rows.length; i++) {
          boxDataSet.goToRow(rows[i]);
          selectedRows[i] = boxDataSet.getInternalRow();
        }

        /* delete all remembered rows */
        for (long selectedRow : selectedRows) {
          boxDataSet.goToInternalRow(selectedRow);
          boxDataSet.deleteRow();
        }
      }
      else {
        boxDataSet.deleteRow();
      }
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(
          DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      try {
        boxDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // Insert failures go to the registered DataSet exception listeners so they show against
        // the box table; with no listener the exception is rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(boxDataSet, boxTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(final ItemEvent e) {
      bxiAssistPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      // The panel is rebuilt only when shown, so a hidden panel costs no refresh.
      if (bxiAssistPanel.isVisible()) {
        refreshBxiAssistPanel();
      }
    }
  }

  private class BxiBatchAction
      extends AbstractAction {
    BxiBatchAction() {
      super(
          DataModel.getDefault().getCaption("NEW_LINES"),
          null);
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      HashMap<String, Object> filter = new HashMap<String, Object>();
      // Lets the selection dialog filter products by whether bulk item-level entry is allowed.
      filter.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      RecordSet selectedProductSpecs = ProductBxiSelectDialog.select(
          PendingStockAdjustmentNoteFrame.this, null, filter, true, false);

      if (selectedProductSpecs != null) {
        // An empty new row (no product class yet) is dropped rather than posted, so it does not
        // fail validation or leave a blank line before the batch.
        if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        }
        else {
          bxiDataSet.post();
        }

        // New lines are appended after the last existing row.
        bxiDataSet.last();

        // Field values are read before insertRow, because inserting can fire listeners that
        // overwrite batchRecord.
        for (int i = 0; i < selectedProductSpecs.recordCount(); i++) {
          batchRecord = selectedProductSpecs.getRecord(i);
          String productClassCode = batchRecord.getField("PROD_CLS_CODE").
              getString();
          BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
          String edition = batchRecord.getField("EDITION").getString();
          String eigenString = batchRecord.getField("EGN_STR").getString();
          String satNum = batchRecord.getField("SAT_NUM").getString();
          String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();

          bxiDataSet.insertRow(false);

          batchRecord = selectedProductSpecs.getRecord(i);
          bxiDataSet.setString("PROD_CLS_CODE", productClassCode);
          bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiDataSet.setString("EDITION", edition);
          bxiDataSet.setString("EGN_STR", eigenString);
          // A size-assortment number takes priority over a block spec number; with neither,
          // quantities are spread from the eigen string.
          if (satNum.length() > 0) {
            bxiDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
          }
          // Each batch line counts as one box.
          bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiDataSet.post();
        }
      }
    }

  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(
          DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet specs = SpecInProductSelectDialog.select(PendingStockAdjustmentNoteFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (specs != null) {
        // Keeps the chosen spec record for later use; only its SPEC_NUM goes back as the cell
        // value, and a cancelled dialog returns null so the cell is left unchanged.
        draftRecord = specs.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(specs.getRecord(0).getField("SPEC_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The bxi grid reuses the detail grid's colour picker.
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(dataSet,
                     column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        DataSetException, Exception {
      // Colour changes follow the detail grid's rules.
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet,
          column, variant);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Edition picking is shared with the detail grid.
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().
          customEdit(dataSet,
                     column);
    }
  }

  private class BxiDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Location checks for item-level lines reuse the detail grid's rules.
      detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(
          dataSet,
          column, variant);
    }
  }

  private class BxiDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().
          customEdit(dataSet,
                     column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Product class checks are shared with the detail grid.
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet,
                   column, variant);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().
          customEdit(dataSet,
                     column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Set while rows are filled in by the frame itself, so those writes skip the product lookup
      // run for user edits.
      if (suppressValidation) {
        return;
      }

      // Product code checks are shared with the detail grid.
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet,
          column, variant);
    }
  }

}
