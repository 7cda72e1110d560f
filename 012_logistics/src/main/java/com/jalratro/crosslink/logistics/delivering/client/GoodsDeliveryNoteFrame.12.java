package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private JdbTextField uidTextField;
  private JCheckBox bxiAssisInputCheckBox;
  private JLabel uidLabel;
  private JdbTextField scanTextField;
  private JLabel scanLabel;
  private JLabel boxTotalLabel;
  private JdbTable boxTable;
  private JLabel bxiTotalLabel;
  private JPanel boxPanel;
  private JdbTable bxiTable;
  private JPanel bxiPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private StorageDataSet boxDataSet;
  private TdDataSet bxiDataSet;
  private Record currentBxiRecord = null;
  private Record blkSpecRecord = null;
  private boolean deleteSuppressed = false;
  private String dataCollectorDevice = null;
  private String bxiImportKey = null;
  private Pattern boxCodePattern = null;
  private boolean bulkBxiEnabled = true;
  private String lastScanCode = null;
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      GoodsDeliveryNoteFrame.class.getPackage().getName() + ".Res");
  private UIDClearAction uidClearAction = new UIDClearAction();

  private class BoxTableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent event) {
      // A double click opens the box document only when exactly one row is selected and that row
      // has a box code.
      if (event.getClickCount() >= 2
          && GoodsDeliveryNoteFrame.this.boxTable.getSelectedRowCount() == 1
          && !GoodsDeliveryNoteFrame.this.boxDataSet.isNull("BOX_CODE"))
        DocHelper.showByKey(Workbench.singleTask ? GoodsDeliveryNoteFrame.this
            : Workbench.workArea, "BOX", GoodsDeliveryNoteFrame.this.boxDataSet
            .getString("BOX_CODE"));
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent event) {
      GoodsDeliveryNoteFrame.this.productBxiInputPanel
          .setVisible(GoodsDeliveryNoteFrame.this.bxiAssisInputCheckBox.isSelected());
      // The panel is refreshed only when it becomes visible, so a hidden panel is not kept in
      // sync.
      if (GoodsDeliveryNoteFrame.this.productBxiInputPanel.isVisible())
        GoodsDeliveryNoteFrame.this.refreshBxiInputPanel();
    }
  }

  private class BxiBatchAction extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/batchDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      HashMap parameters = new HashMap();
      // The flag is passed along so the picker knows whether bulk lines are allowed.
      parameters.put("BULK_BXI_ENABLED", GoodsDeliveryNoteFrame.this.bulkBxiEnabled);
      RecordSet recSet = null;

      if ((recSet = ProductBxiSelectDialog.select(GoodsDeliveryNoteFrame.this,
          null, parameters, true, false)) != null) {
        // An empty new row left open in the grid, with no product class, is dropped rather than
        // posted, so it does not count as a line before the batch is appended.
        if (GoodsDeliveryNoteFrame.this.bxiDataSet.isEditingNewRow() && GoodsDeliveryNoteFrame.this.bxiDataSet.isNull("PROD_CLS_ID"))
          GoodsDeliveryNoteFrame.this.bxiDataSet.cancel();
        else
          GoodsDeliveryNoteFrame.this.bxiDataSet.post();
        // New lines are appended after the last row.
        GoodsDeliveryNoteFrame.this.bxiDataSet.last();

        for (int i = 0; i < recSet.recordCount(); ++i) {
          GoodsDeliveryNoteFrame.this.currentBxiRecord = recSet.getRecord(i);
          final String prodClsCode = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField(
              "PROD_CLS_CODE").getString();
          final BigDecimal colorId = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("COLOR_ID")
              .getNumber();
          final String edition = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("EDITION")
              .getString();
          final String egnStr = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("EGN_STR")
              .getString();
          final String satNum = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField("SAT_NUM")
              .getString();
          final String blkSpecNum = GoodsDeliveryNoteFrame.this.currentBxiRecord.getField(
              "BLK_SPEC_NUM").getString();

          GoodsDeliveryNoteFrame.this.bxiDataSet.insertRow(false);
          // currentBxiRecord is set again after insertRow because the row's column listeners may
          // use it while the fields are filled in.
          GoodsDeliveryNoteFrame.this.currentBxiRecord = recSet.getRecord(i);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EDITION", edition);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EGN_STR", egnStr);
          // A size group number wins over a block spec number; when neither is given, quantities
          // come from the eigen string.
          if (satNum.length() > 0)
            GoodsDeliveryNoteFrame.this.bxiDataSet.setString("SAT_NUM", satNum);
          else if (blkSpecNum.length() > 0)
            GoodsDeliveryNoteFrame.this.bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          else
            SpecHelper.fillInEigenString(egnStr, GoodsDeliveryNoteFrame.this.bxiDataSet, "QTY", true);
          // Each picked line starts as one expected box and one box.
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("EXPD_BOX", BigDecimal.ONE);
          GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          GoodsDeliveryNoteFrame.this.bxiDataSet.post();
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/clearDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      GoodsDeliveryNoteFrame.this.bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;

      if ((recordSet = SpecInProductSelectDialog.select(
          GoodsDeliveryNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
        // The chosen spec record is kept in blkSpecRecord for later use, and only its SPEC_NUM
        // goes back as the cell value; a cancelled dialog returns null and leaves the cell
        // unchanged.
        GoodsDeliveryNoteFrame.this.blkSpecRecord = recordSet.getRecord(0);
        // Variant type 16 is the type code under which the string is carried.
        Variant v = new Variant(16);

        v.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The bxi columns reuse the editors and validators of the matching detailDataSet columns, so
      // both grids pick and check values the same way.
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException, Exception {
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("COLOR_ID")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // A final price change reprices the row and then recalculates amounts, in that order, so the
      // amounts use the updated prices.
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // While deleteSuppressed is set, product class validation is skipped entirely.
      if (GoodsDeliveryNoteFrame.this.deleteSuppressed)
        return;
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      GoodsDeliveryNoteFrame.this.detailDataSet.getColumn("PROD_CODE")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant var) {
      // Quantities are rounded half up to the row's QTY_DIGIT places, e.g. 2.345 with 2 digits
      // becomes 2.35; a null quantity is left alone.
      if (!var.isNull())
        var.setBigDecimal(var.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalculateAmounts(column);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      GoodsDeliveryNoteFrame.this.recalcPrices(column);
    }
  }

  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/deleteDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Selected rows are first turned into internal row ids, because deleting a row shifts the
      // positions of the rows after it; deleting by view index would hit the wrong rows.
      if (GoodsDeliveryNoteFrame.this.bxiTable.getSelectedRowCount() > 1) {
        int[] rows = GoodsDeliveryNoteFrame.this.bxiTable.getSelectedRows();
        long[] rowIds = new long[rows.length];

        for (int i = 0; i < rows.length; ++i) {
          GoodsDeliveryNoteFrame.this.bxiDataSet.goToRow(rows[i]);
          rowIds[i] = GoodsDeliveryNoteFrame.this.bxiDataSet.getInternalRow();
        }

        for (long rowId : rowIds) {
          GoodsDeliveryNoteFrame.this.bxiDataSet.goToInternalRow(rowId);
          GoodsDeliveryNoteFrame.this.bxiDataSet.deleteRow();
        }
      } else {
        // With zero or one row selected, only the data set's current row is deleted.
        GoodsDeliveryNoteFrame.this.bxiDataSet.deleteRow();
      }
    }
  }

  private class BxiImportFromDcAction extends AbstractAction {

    BxiImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons"
                + "/import.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent event) {
      // Posts any pending edit first, so the import's locate and insert calls do not run into an
      // open row.
      if (GoodsDeliveryNoteFrame.this.bxiDataSet.isEditing())
        GoodsDeliveryNoteFrame.this.bxiDataSet.post();

      final ObjectHolder stateHolder = new ObjectHolder();
      final ProcessingDialog dialog;

      // 0 means keep going; the dialog and the worker both change this value to steer the import.
      stateHolder.object = 0;
      dialog = new ProcessingDialog();

      Thread thread = new Thread(new Runnable() {

        public void run() {
          String errorMessage = null;

          try {
            String localFileName = DataCollectorFactory.getDevice(
                GoodsDeliveryNoteFrame.this.dataCollectorDevice).uploadFile();
            InputStream ins = ResourceLocater.loadStream(GoodsDeliveryNoteFrame.this.bxiImportKey
                + ".format");
            FormattedData formattedData = new FormattedData(ins);

            ins.close();
            ins = new FileInputStream(localFileName);

            formattedData.load(ins);
            ins.close();

            RecordSet data = formattedData.getData();
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder bxiSetsHolder = new VariantHolder();

            // Only slot 0 is filled in for the product lookup and slot 2 for the box lookup; those
            // are the slots read back as the source lines.
            bxiSetsHolder.value = new RecordSet[3];
            ((RecordSet[]) bxiSetsHolder.value)[0] = new TransientRecordSet();

            VariantHolder tempBxiSetsHolder = new VariantHolder();

            tempBxiSetsHolder.value = new RecordSet[2];
            ((RecordSet[]) tempBxiSetsHolder.value)[0] = new TransientRecordSet();

            final Box boxInterface = (Box) new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(Box.class);
            VariantHolder boxSetsHolder = new VariantHolder();

            boxSetsHolder.value = new TransientRecordSet[3];
            ((TransientRecordSet[]) boxSetsHolder.value)[2] = new TransientRecordSet();

            final DataRow lookupRow = new DataRow(GoodsDeliveryNoteFrame.this.bxiDataSet,
                new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                    "EGN_STR" });
            int i = 0;

            // Runs on a background thread and stops as soon as stateHolder leaves 0, which is how
            // the dialog's cancel or a chosen action ends the loop between records.
            while (i < data.recordCount()
                && ((Integer) stateHolder.object).intValue() == 0) {
              final ObjectHolder successHolder = new ObjectHolder();

              successHolder.object = true;
              final Record importRecord = data.getRecord(i);

              // Each record is applied on the event thread with invokeAndWait, since bxiDataSet is
              // bound to bxiTable; the worker blocks until that record is done so the holders are
              // read only after the edit has finished.
              SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                  try {
                    String productClsCode = importRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal boxQty = importRecord.getField("BOX").getNumber();
                    boolean isBoxByCommons = false;
                    RecordSet sourceBxiRecords = null;

                    // A code counts as a box only when it matches boxCodePattern and the server
                    // lookup succeeds; a matching code whose box lookup fails still gets the
                    // product lookup before raising the message as an error.
                    if (GoodsDeliveryNoteFrame.this.boxCodePattern.matcher(productClsCode).matches()
                        && boxInterface.get(productClsCode, boxSetsHolder,
                            messageHolder)) {
                      isBoxByCommons = true;
                      sourceBxiRecords = ((TransientRecordSet[]) boxSetsHolder.value)[2];
                    } else if (ProductBxiHelper.get(productClsCode,
                        tempBxiSetsHolder, messageHolder)) {
                      isBoxByCommons = false;
                      sourceBxiRecords = ((RecordSet[]) tempBxiSetsHolder.value)[0];
                    } else {
                      throw new Exception((String) messageHolder.value);
                    }

                    for (int j = 0; j < sourceBxiRecords.recordCount(); ++j) {
                      Record sourceBxiRecord = sourceBxiRecords.getRecord(j);

                      String prodClsCode = sourceBxiRecord.getField("PROD_CLS_CODE").getString();
                      BigDecimal colorId = sourceBxiRecord.getField("COLOR_ID").getNumber();
                      String edition = sourceBxiRecord.getField("EDITION").getString();
                      String egnStr = sourceBxiRecord.getField("EGN_STR").getString();
                      String satNum = sourceBxiRecord.getField("SAT_NUM").getString();

                      lookupRow.setString("PROD_CLS_CODE", prodClsCode);
                      lookupRow.setBigDecimal("COLOR_ID", colorId);
                      lookupRow.setString("EDITION", edition);
                      lookupRow.setString("EGN_STR", egnStr);

                      // Rows are merged on the four key columns of lookupRow, so a repeated
                      // product, color, edition and eigen string adds to BOX on the existing line
                      // instead of inserting a duplicate.
                      if (GoodsDeliveryNoteFrame.this.bxiDataSet.locate(
                          lookupRow, 32)) {
                        GoodsDeliveryNoteFrame.this.bxiDataSet.editRow();
                        // For a box, each line's BOX is scaled by the imported box count, e.g. a
                        // line of 2 in a box imported 3 times adds 6; for a product code the
                        // imported count is added as is.
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX",
                            GoodsDeliveryNoteFrame.this.bxiDataSet.getBigDecimal("BOX")
                                .add(isBoxByCommons ? sourceBxiRecord.getField(
                                    "BOX").getNumber().multiply(boxQty)
                                    : boxQty));
                      } else {
                        GoodsDeliveryNoteFrame.this.bxiDataSet.insertRow(false);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("PROD_CLS_CODE",
                            prodClsCode);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("COLOR_ID",
                            colorId);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EDITION",
                            edition);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("EGN_STR",
                            egnStr);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setString("SAT_NUM",
                            satNum);
                        GoodsDeliveryNoteFrame.this.bxiDataSet.setBigDecimal("BOX",
                            isBoxByCommons ? sourceBxiRecord.getField("BOX")
                                .getNumber().multiply(boxQty) : boxQty);
                        // Prices are applied only to newly inserted lines; a merged line keeps the
                        // prices it already had.
                        GoodsDeliveryNoteFrame.this.applyPrices(
                            GoodsDeliveryNoteFrame.this.bxiDataSet, true,
                            prodClsCode);
                      }

                      GoodsDeliveryNoteFrame.this.bxiDataSet.post();
                    }
                  } catch (Exception e) {
                    // Cancels the half-edited row so a failure part way through a box leaves no
                    // pending edit; lines of that box already posted stay in the data set.
                    GoodsDeliveryNoteFrame.this.bxiDataSet.cancel();
                    dialog.request(e.getMessage());
                    successHolder.object = false;
                  }
                }
              });
              if ((Boolean) successHolder.object) {
                ++i;
              } else {
                // After a failure the worker waits on stateHolder until the dialog stores a
                // non-zero choice; an interrupt leaves the loop with the state still 0, which then
                // falls to the stop branch below.
                synchronized (stateHolder) {
                  while (((Integer) stateHolder.object).intValue() == 0) {
                    try {
                      stateHolder.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }
                // 2 retries the record, 3 skips it, anything else stops the import
                if (((Integer) stateHolder.object).intValue() == 2) {
                  stateHolder.object = 0;
                } else if (((Integer) stateHolder.object).intValue() == 3) {
                  stateHolder.object = 0;
                  ++i;
                } else {
                  // Setting 4 makes the outer while condition false as well, so no further record
                  // is read after a stop.
                  stateHolder.object = 4;
                  break;
                }
              }
            }
          } catch (Exception e) {
            // An interrupt is treated as a cancel and produces no error message.
            if (!(e instanceof InterruptedException))
              errorMessage = ExceptionFormat.format(e);
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {

              public void run() {
                dialog.close();
                // Moving to the current row after closing the dialog makes the table catch up with
                // the rows changed during the import.
                GoodsDeliveryNoteFrame.this.bxiDataSet.goToRow(GoodsDeliveryNoteFrame.this.bxiDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (errorMessage != null) {
            final String finalMessage = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this, finalMessage,
                    GoodsDeliveryNoteFrame.this.getTitle(), 0);
              }
            });
          }
        }
      });

      dialog.start(GoodsDeliveryNoteFrame.this, stateHolder, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

}
