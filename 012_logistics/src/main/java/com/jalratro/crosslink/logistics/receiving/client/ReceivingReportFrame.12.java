package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locator;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ReceivingReportFrame extends MasterDetailFrame {
  private static final String MSG_LOADING_FROM_DATA_COLLECTOR =
    "MSG_LOADING_FROM_DATA_COLLECTOR";

  private static ResourceBundle resourceBundle
    = ResourceBundle.getBundle(ReceivingReportFrame.class.getPackage().getName()
        + ".Res");
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox assistInputCheckBox;
  private JPanel assistInputPanel;
  private JCheckBox bxiLineProcCheckBox;
  private JdbLabel infoLabel;
  private JdbTable boxTable;
  private JPanel boxPanel2;
  private JLabel statusLabel;
  private TdDataSet bxiDataSet;

  private StorageDataSet acceptMetaDataSet;
  private StorageDataSet boxDataSet;
  private Record bxiRecord = null;
  private Record cachedSpecRecord = null;

  private RecordSet acceptRecordSet;
  private RecordSet boxRecordSet3;
  private boolean clearing = false;
  private boolean acptBoxOverrideAllowed = false;

  private boolean acceptEnabled;
  private String dataCollectorDevice = null;
  private String dataCollectorBoxFormat = null;
  private boolean bulkBxiEnabled = true;

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!java.beans.Beans.isDesignTime())
        this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // With several rows selected, internal row ids are collected before anything is deleted.
      // Deleting by visible index would shift the later indices after each removal.
      if (boxTable.getSelectedRowCount() > 1) {
        int [] rows = boxTable.getSelectedRows();
        long [] internalRows = new long[rows.length];
        for (int i = 0; i < rows.length; i ++) {
          boxDataSet.goToRow(rows[i]);
          internalRows[i] = boxDataSet.getInternalRow();
        }
        for (long ir : internalRows) {
          boxDataSet.goToInternalRow(ir);
          boxDataSet.deleteRow();
        }
      } else {
        boxDataSet.deleteRow();
      }
    }
  }

  private class BoxDmgButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // ACPT_BOX is only rewritten when the dialog confirms and the table is editable. A box with
      // any damage entry in acceptRecordSet is accepted as 0, otherwise as 1, and the accept grid
      // is then refilled from the records.
      if(ReceivingReportBoxDmgDialog.show(ReceivingReportFrame.this,
        boxTable.isEditable(), boxDataSet.getString("BOX_CODE"), acceptRecordSet)
        && boxTable.isEditable()) {
          if (acceptRecordSet.locate(0, "BOX_CODE",
              boxDataSet.getString("BOX_CODE"), Locator.CASE_INSENSITIVE) >= 0) {
            boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
          } else {
            boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
          }
          fillDataSet(acceptMetaDataSet, acceptRecordSet);
        }
    }
  }

  private class BoxImportFromDcAction extends AbstractAction {
    BoxImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if(!java.beans.Beans.isDesignTime())
        this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    /**
     * Any open edit on the box grid is posted first so the import's locate, editRow and insertRow
     * calls start from a settled row rather than colliding with a pending one.
     */
    public void actionPerformed(ActionEvent e) {
      if (boxDataSet.isEditing()) {
        boxDataSet.post();
      }
      // Status values: 0 running, 2 retry, 3 skip, 4 abort
      final ObjectHolder status = new ObjectHolder();
      status.object = Integer.valueOf(0);
      final ProcessingDialog dialog = new ProcessingDialog();
      // The import runs on a worker thread so the processing dialog stays responsive. Every change
      // to boxDataSet is marshalled back to the event thread through invokeAndWait, so rows are
      // applied strictly one after another.
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String message = null;
          try {
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();
            InputStream fis = ResourceLocater.loadStream(
                dataCollectorBoxFormat + ".format");
            FormattedData fd = new FormattedData(fis);
            fis.close();
            InputStream is = new FileInputStream(fileName);
            fd.load(is);
            is.close();
            RecordSet rs = fd.getData();
            DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");
            // The loop stops as soon as status leaves 0, which lets the dialog end the import
            // between records.
            for (int i = 0; i < rs.recordCount()
                && ((Integer)status.object).intValue() == 0; i ++) {
              final ObjectHolder thisSuccessHolder = new ObjectHolder();
              thisSuccessHolder.object = new Boolean(true);
              final Record r = rs.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String boxCode = r.getField("BOX_CODE").getString();
                    BigDecimal qty = r.getField("BOX").getNumber();
                      keyRow.setString("BOX_CODE", boxCode);
                      // A box code already in the grid, matched case-insensitively, accumulates:
                      // importing code X with BOX 3 onto an existing row holding RCV_BOX 5 and
                      // ACPT_BOX 5 leaves 8 and 8. An unknown code becomes a new row holding the
                      // quantity in both columns.
                      if (boxDataSet.locate(keyRow, Locator.CASE_INSENSITIVE)) {
                        boxDataSet.editRow();
                        boxDataSet.setBigDecimal("RCV_BOX", boxDataSet
                            .getBigDecimal("RCV_BOX").add(qty));
                        boxDataSet.setBigDecimal("ACPT_BOX", boxDataSet
                            .getBigDecimal("ACPT_BOX").add(qty));
                      } else {
                        boxDataSet.insertRow(false);
                        boxDataSet.setString("BOX_CODE", boxCode);
                        boxDataSet.setBigDecimal("RCV_BOX", qty);
                        boxDataSet.setBigDecimal("ACPT_BOX", qty);
                        boxDataSet.post();
                      }
                  } catch (Exception e) {
                    // The pending edit or insert is cancelled so a half-filled row is not left
                    // behind before the user is asked how to proceed.
                    boxDataSet.cancel();
                    dialog.request(e.getMessage());
                    thisSuccessHolder.object = new Boolean(false);
                  }
                }
              });
              // After a failed record the worker blocks until the dialog moves status off 0. An
              // interrupt also ends the wait.
              if (!((Boolean)thisSuccessHolder.object).booleanValue()) {
                synchronized (status) {
                  while (((Integer)status.object).intValue() == 0) {
                    try {
                      status.wait();
                    } catch (InterruptedException ex) {
                      break;
                    }
                  }
                }
                // On 2, i is decremented so the loop's increment retries the same record. On 3 the
                // record is skipped. Any other value, including an interrupted wait that left 0,
                // becomes 4 and stops the import.
                if (((Integer)status.object).intValue() == 2) {
                  status.object = Integer.valueOf(0);
                  i --;
                } else if (((Integer)status.object).intValue() != 3) {
                  status.object = Integer.valueOf(4);
                  break;
                } else {
                  status.object = Integer.valueOf(0);
                }
              }
            }
          } catch (Exception ex) {
            // InterruptedException is not reported, so cancelling through an interrupt closes
            // quietly without an error box.
            if (!(ex instanceof InterruptedException)) {
              message = ExceptionFormat.format(ex);
            }
          }
          // The dialog is always closed, whether the import finished, stopped early or failed.
          // Re-selecting the current row refreshes the grid after the bulk changes.
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                boxDataSet.goToRow(boxDataSet.getRow());
              }
            });
          } catch (Exception ex) {
          }
          if (message != null) {
            final String finalMessage = message;
            // The error is shown with invokeLater after the dialog has already closed, so the
            // message box does not sit behind it.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    ReceivingReportFrame.this,
                    finalMessage,
                    ReceivingReportFrame.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });
      dialog.start(
          ReceivingReportFrame.this, status,
          resourceBundle.getString(MSG_LOADING_FROM_DATA_COLLECTOR), thread);
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!java.beans.Beans.isDesignTime())
        this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        boxDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // When exception listeners are registered the failure is routed to them, with the table as
        // the source component. Otherwise the exception is rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(boxDataSet, boxTable, ex));
        else
          throw ex;
      }

    }
  }

  private class BoxTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click opens the damage dialog only when accepting is enabled and the current row
      // has a box code. The outcome follows the same ACPT_BOX rule as the damage button.
      if(acceptEnabled && e.getClickCount() >= 2
          && boxDataSet.getRowCount() > 0 && !boxDataSet.isNull("BOX_CODE")) {
        if(ReceivingReportBoxDmgDialog.show(ReceivingReportFrame.this,
            boxTable.isEditable(), boxDataSet.getString("BOX_CODE"),
            acceptRecordSet) && boxTable.isEditable()) {
          if (acceptRecordSet.locate(0, "BOX_CODE",
              boxDataSet.getString("BOX_CODE"), Locator.CASE_INSENSITIVE) >= 0) {
            boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
          } else {
            boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
          }
          fillDataSet(acceptMetaDataSet, acceptRecordSet);
        }
      }
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(assistInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible())
        refreshAssistInput();
    }

  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if(!java.beans.Beans.isDesignTime())
        this.putValue(SMALL_ICON, new javax.swing.ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap criteria = new HashMap();
      criteria.put("BULK_BXI_ENABLED", bulkBxiEnabled ? true : false);
      RecordSet rs
        = ProductBxiSelectDialog.select(ReceivingReportFrame.this, null,
          criteria, true, false);
      if (rs != null) {
        // An untouched new row with no product class is discarded rather than posted, so it cannot
        // fail validation or leave an empty line. Any other edit is posted before the batch
        // insert.
        if (bxiDataSet.isEditingNewRow()
            && bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        } else
          bxiDataSet.post();
        bxiDataSet.last();
        // Each selected item becomes one posted line with RCV_BOX and ACPT_BOX both set to 1. Spec
        // data comes from SAT_NUM if non-empty, otherwise BLK_SPEC_NUM, and otherwise is derived
        // from EGN_STR into QTY. A null in either string would fail at length().
        for(int i = 0; i < rs.recordCount(); i++) {
          bxiRecord = rs.getRecord(i);
          String temp = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal temp2 = bxiRecord.getField("COLOR_ID").getNumber();
          String temp3 = bxiRecord.getField("EDITION").getString();
          String temp4 = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
          bxiDataSet.insertRow(false);
          bxiRecord = rs.getRecord(i);
          bxiDataSet.setString("PROD_CLS_CODE", temp);
          bxiDataSet.setBigDecimal("COLOR_ID", temp2);
          bxiDataSet.setString("EDITION", temp3);
          bxiDataSet.setString("EGN_STR", temp4);
          if (satNum.length() > 0) {
            bxiDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(temp4, bxiDataSet, "QTY", true);
          }
          bxiDataSet.setBigDecimal("RCV_BOX", BigDecimal.ONE);
          bxiDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
          bxiDataSet.post();
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!java.beans.Beans.isDesignTime())
        this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetAcptBoxColumnChangeListener
    extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      // The change is passed on before the new value is compared against the current ACPT_BOX. A
      // null counts as lower.
      propagateColumnChange(dataSet, column, newValue);
      if (newValue.isNull()
          || newValue.getBigDecimal().compareTo(
              dataSet.getBigDecimal("ACPT_BOX")) < 0) {
        if (acptBoxOverrideAllowed || boxRecordSet3 == null
            || boxRecordSet3.recordCount() <= 0) {
        }
      }
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet rs
        = SpecInProductSelectDialog.select(ReceivingReportFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
        if (rs != null) {
          // Only the first selected record is used. It is kept in cachedSpecRecord, and its
          // SPEC_NUM becomes the edited value. Returning null leaves the cell unchanged.
          cachedSpecRecord = rs.getRecord(0);
          Variant v = new Variant(Variant.STRING);
          v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
          return v;
        }
      return null;
    }

  }

  private class BxiDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // These listeners reuse the detail data set's listeners for the same column, so editing and
      // validation behave the same in both grids.
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(
          dataSet, column);

    }

  }
  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }

  }
  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }
  private class BxiDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // While clearing is set, product code changes are not validated, so resetting rows does not
      // trigger lookups.
      if (clearing) return;
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if(!newValue.isNull()) {
        // Quantities are rounded half-up to the row's QTY_DIGIT scale: 2.345 with QTY_DIGIT 2
        // becomes 2.35. A null QTY_DIGIT would fail at intValue().
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

}
