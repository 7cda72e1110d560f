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
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CheckingReportFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      CheckingReportFrame.class.getPackage().getName() + ".Res");

  private JdbTextField textField;
  private ProductBxiInputPanel productBxiInputPanel;
  private BoxInputPanel boxInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private JCheckBox boxAssisInputCheckBox;
  private JPanel bxiPanel;
  private JdbTable boxTable;
  private JPanel boxPanel;
  private StorageDataSet boxDataSet;
  private StorageDataSet bxiStorageDataSet;
  private TdDataSet bxiDataSet;
  private Record currentRecord = null;
  private Record selectedSpecRecord = null;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private boolean boxValidating = false;

  //第三方设备名称
  private String deviceName = null;
  private String formatBaseName2 = null;

  //是否允许键入整批影响
  private boolean bulkBxiEnabled = true;
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private class BoxAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      CheckingReportFrame.this.boxInputPanel.setVisible(
          CheckingReportFrame.this.boxAssisInputCheckBox.isSelected());
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The spec choice is limited to the row's product class. Only the first selected record is
      // used, and it is kept for later use.
      recordSet = SpecInProductSelectDialog.select(CheckingReportFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet == null) {
        // Returning null when the selection is cancelled leaves the cell unchanged.
        return null;
      } else {
        CheckingReportFrame.this.selectedSpecRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());

        return result;
      }
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      CheckingReportFrame.this.productBxiInputPanel.setVisible(
          CheckingReportFrame.this.bxiAssisInputCheckBox.isSelected());
      // The input panel is refreshed only when it becomes visible.
      if (CheckingReportFrame.this.productBxiInputPanel.isVisible()) {
        CheckingReportFrame.this.refreshBxiInputPanel();
      }
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      HashMap<String, Serializable> hashMap = new HashMap<String, Serializable> ();
      hashMap.put("BULK_BXI_ENABLED", CheckingReportFrame.this.bulkBxiEnabled);

      RecordSet recordSet = ProductBxiSelectDialog.select(
          CheckingReportFrame.this, null,
          hashMap,
          true, false);
      if ( (recordSet != null)) {
        // A blank new row with no product class is discarded instead of posted, so the batch does
        // not leave an empty line behind.
        if (CheckingReportFrame.this.bxiDataSet.isEditingNewRow() &&
            CheckingReportFrame.this.bxiDataSet.isNull( ("PROD_CLS_ID"))) {
          CheckingReportFrame.this.bxiDataSet.cancel();
        } else {
          CheckingReportFrame.this.bxiDataSet.post();
        }

        // New rows are inserted after the last existing row, keeping the selected items in the
        // order the dialog returned them.
        CheckingReportFrame.this.bxiDataSet.last();

        for (int i = 0; i < recordSet.recordCount(); i++) {
          CheckingReportFrame.this.currentRecord = recordSet.getRecord(i);
          String prodClsCode = CheckingReportFrame.this.currentRecord.
              getField("PROD_CLS_CODE").
              getString();
          BigDecimal colorId = CheckingReportFrame.this.currentRecord.
              getField("COLOR_ID").
              getNumber();
          String edition = CheckingReportFrame.this.currentRecord.
              getField("EDITION").
              getString();
          String eigenString = CheckingReportFrame.this.currentRecord.
              getField("EGN_STR").
              getString();
          String satNum = CheckingReportFrame.this.currentRecord.
              getField("SAT_NUM").
              getString();
          String blkSpecNum = CheckingReportFrame.this.currentRecord.
              getField("BLK_SPEC_NUM").
              getString();

          CheckingReportFrame.this.bxiDataSet.insertRow(false);

          CheckingReportFrame.this.currentRecord = recordSet.getRecord(i);
          CheckingReportFrame.this.bxiDataSet.setString("PROD_CLS_CODE",
              prodClsCode);
          CheckingReportFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);

          CheckingReportFrame.this.bxiDataSet.setString("EDITION", edition);
          CheckingReportFrame.this.bxiDataSet.setString("EGN_STR",
              eigenString);
          // Only one source fills the quantities: SAT_NUM if it is present, otherwise
          // BLK_SPEC_NUM, and otherwise the eigen string is spread into the QTY columns.
          if (satNum.length() > 0) {
            CheckingReportFrame.this.bxiDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            CheckingReportFrame.this.bxiDataSet.setString("BLK_SPEC_NUM",
                blkSpecNum);
          } else {
            SpecHelper.fillInEigenString( (String) eigenString,
                                         CheckingReportFrame.this.bxiDataSet,
                                         "QTY", true);
          }
          CheckingReportFrame.this.bxiDataSet.setBigDecimal("BOX",
              BigDecimal.ONE);
          CheckingReportFrame.this.bxiDataSet.post();
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      CheckingReportFrame.this.bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        DataSetException, Exception {
      // Bxi columns reuse the matching detail column's listener, so both grids keep the same
      // rules.
      CheckingReportFrame.this.detailDataSet.getColumn("COLOR_ID").
          getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      // While a box is being validated, product checks are skipped so that box-driven edits are
      // not rejected by the detail rules.
      if (CheckingReportFrame.this.boxValidating) {
        return;
      }
      CheckingReportFrame.this.detailDataSet.
          getColumn("PROD_CLS_CODE").
          getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      ColumnCustomEditListener listener = CheckingReportFrame.this.
                                          detailDataSet.
                                          getColumn("COLOR_CODE").
                                          getColumnCustomEditListener();

      return listener.customEdit(dataSet, column);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      ColumnCustomEditListener listener = CheckingReportFrame.this.
                                          detailDataSet.
                                          getColumn("EDITION").
                                          getColumnCustomEditListener();
      return listener.customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      ColumnCustomEditListener listener = CheckingReportFrame.this.
                                          detailDataSet.
                                          getColumn("PROD_CLS_CODE").
                                          getColumnCustomEditListener();
      return listener.customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (CheckingReportFrame.this.boxValidating) {
        return;
      }
      CheckingReportFrame.this.detailDataSet.
          getColumn("PROD_CODE").
          getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if ( (!newValue.isNull())) {
        // Quantities are rounded half-up to the row's QTY_DIGIT scale; for example, 2.345 with 2
        // digits becomes 2.35.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet boxDataSet, Column boxCodeColumn, Variant newValue) throws
        Exception {
      // An empty box code clears the code and every field derived from it, so no values from a
      // previous box remain.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        boxDataSet.setAssignedNull("BXI_ENABLED");
        boxDataSet.setAssignedNull("PROD_CLS_ID");
        boxDataSet.setAssignedNull("COLOR_ID");
        boxDataSet.setAssignedNull("SAT_ID");
        boxDataSet.setAssignedNull("EGN_STR");
        boxDataSet.setAssignedNull("BOX");
      } else {
        try {
          Box boxSession = (Box)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);

          VariantHolder bh = new VariantHolder();
          // The call fills slot 0 with the box header and slot 1 with its lines. Only the first
          // record of slot 0 is read as the box.
          bh.value = new TransientRecordSet[]{
              new TransientRecordSet(), new TransientRecordSet(), null};

          VariantHolder eh = new VariantHolder();

          if (boxSession.get(newValue.getString(), bh, eh)) {
            CheckingReportFrame.this.boxRecord = ((RecordSet[])bh.value)[0].getRecord(0);
            CheckingReportFrame.this.boxRecordSet = ((RecordSet[])bh.value)[1];
          } else {
            throw new RemoteException((String)eh.value);
          }

          // When the master document requires BXI_ENABLED boxes, a box without that flag is
          // rejected before any of its fields are copied into the row.
          if (BoolStr.getBoolean(CheckingReportFrame.this.masterDataSet.getString("BXI_ENABLED")) && !BoolStr.getBoolean(CheckingReportFrame.this.boxRecord.getField("BXI_ENABLED").toString())) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                                     DataModel.getDefault().getCaption("BOX"),
                                                     newValue.getString(),
                                                     DataModel.getDefault().getCaption("ASSORTED_BOX")));
          }

          boxDataSet.setString("BXI_ENABLED", CheckingReportFrame.this.boxRecord.getField("BXI_ENABLED").getString());

          boxDataSet.setBigDecimal("PROD_CLS_ID", CheckingReportFrame.this.boxRecord.getField("PROD_CLS_ID").getNumber());
          boxDataSet.setBigDecimal("COLOR_ID", CheckingReportFrame.this.boxRecord.getField("COLOR_ID").getNumber());

          if (!CheckingReportFrame.this.boxRecord.getField("SAT_ID").isNull()) {
             boxDataSet.setBigDecimal("SAT_ID", CheckingReportFrame.this.boxRecord.getField("SAT_ID").getNumber());
          }

          boxDataSet.setString("EGN_STR", CheckingReportFrame.this.boxRecord.getField("EGN_STR").getString());
          // A box looked up by code always starts with a count of 1.
          boxDataSet.setBigDecimal("BOX", BigDecimal.ONE);
        } finally {
          if (!BoolStr.getBoolean(boxDataSet.getString("BXI_ENABLED"))) {
            CheckingReportFrame.this.boxRecord = null;
          }
        }
      }
    }
  }

  private class BoxDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {

      // Deleting a box row first removes what that box contributed: its BXI lines, but only for
      // BXI_ENABLED boxes, and then its detail quantities. This has to happen while the row's
      // BOX_CODE can still be read.
      if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
        BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"),
                              true,
                              CheckingReportFrame.this.bxiDataSet,
                              "BOX",
                              null,
                              null,
                              null,
                              null);
      }

      BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"),
                                    true,
                                    CheckingReportFrame.this.detailDataSet,
                                    "QTY",
                                    null,
                                    null,
                                    null,
                                    null);
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // This clears the BXI lines, not the box rows.
      CheckingReportFrame.this.bxiDataSet.deleteAllRows();
    }
  }

  private class BoxImportFromDcAction extends AbstractAction {
    BoxImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A pending edit is posted first so that imported counts are added to committed rows.
      if (CheckingReportFrame.this.boxDataSet.isEditing()) {
        CheckingReportFrame.this.boxDataSet.post();
      }

      final ObjectHolder state = new ObjectHolder();
      // State is shared with the processing dialog: 0 loading, 1 prompt finished, 2 continue, 3
      // ignore, 4 cancel. The worker loop keeps running only while it reads 0.
      state.object = 0; //0为装载中,1揭示结束,2为继续,3为忽略,4为撤消
      final ProcessingDialog processingDialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          String errorString = null;

          try {
            String fileName = DataCollectorFactory.getDevice(CheckingReportFrame.this.
                deviceName).uploadFile();
            InputStream inputStream = ResourceLocater.loadStream(
                CheckingReportFrame.this.formatBaseName2 + ".format");
            FormattedData formattedData = new FormattedData(inputStream);

            inputStream.close();
            inputStream = null;

            inputStream = new FileInputStream(fileName);
            formattedData.load(inputStream);

            inputStream.close();

            RecordSet recordSet = formattedData.getData();
            final DataRow boxCodeRow = new DataRow(CheckingReportFrame.this.boxDataSet,
                                          "BOX_CODE");
            // The loop advances i only on success or when the user chooses to ignore; a failed
            // record is retried while state is reset to 0 ("continue").
            for (int i = 0;
                         i < recordSet.recordCount() &&
                         ( (Integer) state.object).intValue() == 0;) {
              final ObjectHolder success = new ObjectHolder();
              success.object = Boolean.TRUE;
              final Record record = recordSet.getRecord(i);

              // Data set edits run on the event thread and the worker waits for each one, so
              // records are applied one at a time in file order.
              SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                  try {
                    String boxCode = record.getField("BOX_CODE").getString();
                    BigDecimal box = record.getField("BOX").getNumber();

                    boxCodeRow.setString("BOX_CODE", boxCode);
                    // An existing box code adds the imported count to its BOX value, so a code
                    // repeated in the file accumulates rather than making duplicate rows.
                    if (CheckingReportFrame.this.boxDataSet.locate(boxCodeRow, 32)) {
                      CheckingReportFrame.this.boxDataSet.editRow();
                      CheckingReportFrame.this.boxDataSet.setBigDecimal("BOX",
                          CheckingReportFrame.this.boxDataSet.getBigDecimal("BOX").add(box));
                    } else {
                      CheckingReportFrame.this.boxDataSet.insertRow(false);
                      CheckingReportFrame.this.boxDataSet.setString("BOX_CODE", boxCode);
                      CheckingReportFrame.this.boxDataSet.setBigDecimal("BOX", box);
                      CheckingReportFrame.this.boxDataSet.post();
                    }
                  } catch (Exception e) {
                    // Cancel drops any half-made row so the next record starts from a clean state.
                    // The message goes to the dialog, which then asks the user how to go on.
                    CheckingReportFrame.this.boxDataSet.cancel();
                    processingDialog.request(e.getMessage());
                    success.object = Boolean.FALSE;
                  }
                }
              });

              if ( ( (Boolean) success.object).booleanValue()) {
                i++;
              } else {
                // After a failed record the worker blocks here until the dialog moves state away
                // from 0. An interrupt also ends the wait, and the state read below then decides
                // the outcome.
                synchronized (state) {
                  while ( ( (Integer) state.object).intValue() == 0) {
                    try {
                      state.wait();
                    }
                    catch (InterruptedException e) {
                      break;
                    }
                  }
                }

                if ( ( (Integer) state.object).intValue() == 2) {
                  state.object = Integer.valueOf(0);
                } else if ( ( (Integer) state.object).intValue() == 3) {
                  state.object = Integer.valueOf(0);
                  i++;
                } else {
                  state.object = Integer.valueOf(4);
                  break;
                }
              }
            }
          }
          catch (Exception ex) {
            // An interrupted import is not reported as an error; any other failure is shown once
            // the dialog has closed.
            if (! (ex instanceof InterruptedException)) {
              errorString = ExceptionFormat.format(ex);
            }
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              @Override
              public void run() {
                processingDialog.close();
                // Going back to the current row refreshes the cursor after rows were inserted from
                // the worker thread.
                CheckingReportFrame.this.boxDataSet.goToRow(CheckingReportFrame.this.boxDataSet.getRow());
              }
            });
          }
          catch (Exception ex) {
          }

          if (errorString != null) {
            final String s = errorString;
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                JOptionPane.showMessageDialog(CheckingReportFrame.this, s,
                                              CheckingReportFrame.this.
                                              getTitle(),
                                              JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      processingDialog.start(CheckingReportFrame.this, state,
              CheckingReportFrame.resourceBundle.getString(
          "MSG_LOADING_FROM_DATA_COLLECTOR"), thread);

    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected before any row is deleted, because each deletion shifts the
      // visible positions of the rows after it.
      if (CheckingReportFrame.this.boxTable.getSelectedRowCount() > 1) {
        int[] selectedRows = CheckingReportFrame.this.boxTable.
                             getSelectedRows();
        long[] rowIds = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          CheckingReportFrame.this.boxDataSet.goToRow(selectedRows[i]);
          rowIds[i] = CheckingReportFrame.this.boxDataSet.getInternalRow();
        }

        for (long id : rowIds) {
          CheckingReportFrame.this.boxDataSet.goToInternalRow(id);
          CheckingReportFrame.this.boxDataSet.deleteRow();
        }
      } else {
        CheckingReportFrame.this.boxDataSet.deleteRow();
      }
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // An insert failure goes to the registered DataSet exception listeners when there are any;
        // with none registered, it is rethrown.
        CheckingReportFrame.this.boxDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              CheckingReportFrame.this.boxDataSet,
              CheckingReportFrame.this.boxTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }
}
