package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Swing frame for allocating delivery quantities to destinations; every action below touches the
 * same group of data sets, and most of them raise the updating flag so that their own edits are
 * not recorded as user changes.
 */
public class DeliveringAllocateFrame extends FunctionFrame {
  private JMenuItem allocateMenuItem;
  private JdbTextField productCodeField;
  private JCheckBox assistCheckBox;
  private JCheckBox deliverSpreadCheckBox;
  private JCheckBox dataFooterCheckBox;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox destinationSpreadCheckBox;
  private JdbTable destinationTable;
  private JdbTable allocTable;
  private JButton actionButton2;
  private JButton actionButton;
  private JPanel totalPanel;
  private JLabel infoLabel;
  private StorageDataSet masterDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet allocDetailDataSet;
  private StorageDataSet detailDataSet;
  private TdDataSet boxDataSet;
  private TdDataSet allocView;
  private StorageDataSet destinationDataSet;
  private TdDataSet destinationGroupDataSet;
  private StorageDataSet bxiAllocRcvDataSet;
  private TdDataSet bxiAllocRcvTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet clsColorDataSet;
  private StorageDataSet boxAllocDataSet;
  private TdDataSet boxAllocDetailDataSet;
  private boolean modified = false;
  private boolean updating = false;
  private Record assignRecord = null;
  private RecordSet loadedRecords = null;
  private String collectorName = null;
  private String collectorFormatFile = null;
  private String warehNum = null;
  private Pattern boxCodePattern = null;
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      DeliveringAllocateFrame.class.getPackage().getName() + ".Res"
      );
  private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();
  private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();

  private class DeliverAllocateAllAction
      extends AbstractAction {
    DeliverAllocateAllAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE_ALL"),null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      // With updating set, the change listener does not react to each single row; modified is set
      // once at the end instead.
      updating=true;
      try{
        allocTable.getDataSet().first();
        while(allocTable.getDataSet().inBounds()){
          allocateBox();
          allocTable.getDataSet().next();
        }
      }finally{
        updating = false;
      }
      // Moving to the current row again makes dependent views refresh after the bulk change.
      allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());

      modified = true;
      updateControlStates();

    }
  }

  private class DeliverAssisInputCheckItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      if (!assistCheckBox.isSelected()) {
        cardPanel.setVisible(false);
      }
      else {
        cardPanel.setVisible(true);
        // The input panel is chosen from the master's BXI_ENABLED flag each time the assist box is
        // checked.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          cardLayout.show(cardPanel, productBxiInputPanel.getName());
        }
        else {
          cardLayout.show(cardPanel, productInputPanel.getName());
        }
       
      }
    }
  }

  private class DeliverBatchAction
      extends AbstractAction {

    public DeliverBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Batch adding works only on the unspread view; while the spread detail view is shown,
      // nothing happens.
      if (allocTable.getDataSet() != allocDataSet) {
        return;
      }

      try {
        RecordSet recordSet = null;

        if ( (recordSet = ProductSelectDialog.select(DeliveringAllocateFrame.this,
            null, true, false)) != null) {
          // An empty new row left by the user is discarded rather than posted, so it cannot fail
          // on a missing product.
          if (allocDataSet.isEditingNewRow() && allocDataSet.isNull("PROD_ID")) {
            allocDataSet.cancel();
          }
          else {
            allocDataSet.post();
          }
          int i = 0;

          for (int cnt = recordSet.recordCount(); i < cnt; i++) {
            assignRecord = recordSet.getRecord(i);
            allocDataSet.insertRow(false);
            allocDataSet.setString("PROD_CODE",
                                  assignRecord.getField("PROD_CODE").getString());
            allocDataSet.setBigDecimal("DELIV_QTY",
                                      java.math.BigDecimal.ONE);
            allocDataSet.setBigDecimal("ALLOC_QTY",
                                      java.math.BigDecimal.ZERO);
            allocDataSet.post();
          }
        }
      }
      catch (DataSetException ex) {
        // If no exception listeners are registered, the error propagates instead of being lost.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(allocTable.getDataSet(),
                             allocTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class DeliverClearAction
      extends AbstractAction {

    DeliverClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // The whole clear runs as one bulk change. The flag is reset in finally so that a failing
      // delete cannot leave change tracking switched off.
      updating = true;
      try {
        allocDataSet.deleteAllRows();
        allocDetailDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        boxDataSet.deleteAllRows();
        allocDataSet2.deleteAllRows();
        clsColorDataSet.deleteAllRows();
        boxAllocDataSet.deleteAllRows();
        boxAllocDetailDataSet.deleteAllRows();
        destinationDataSet.empty();
        destinationGroupDataSet.empty();
        bxiAllocRcvDataSet.empty();
        bxiAllocRcvTdDataSet.empty();


      }
      finally {
        updating = false;
      }

      modified = true;
      updateControlStates();
    }
  }

  private class DeliverDataFooterCheckItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      totalPanel.setVisible(dataFooterCheckBox.isSelected());
    }
  }

  private class DeliverDeleteAction
      extends AbstractAction {

    DeliverDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      long[] rows = null;

      // Selected rows are first turned into internal row ids, because view row indexes shift as
      // earlier rows are deleted.
      if (allocTable.getSelectedRowCount() > 1) {
        int[] r = allocTable.getSelectedRows();

        rows = new long[r.length];
        for (int i = 0; i < r.length; i++) {
          allocTable.getDataSet().goToRow(r[i]);
          rows[i] = allocTable.getDataSet().getInternalRow();
        }
      }
      else {
        rows = new long[] {
            allocTable.getDataSet().getInternalRow()};
      }
      for (long internalRow : rows) {
        // The move is skipped when the cursor is already on the target row.
        if (allocTable.getDataSet().getInternalRow() != internalRow) {
          allocTable.getDataSet().goToInternalRow(internalRow);
        }
        allocTable.getDataSet().deleteRow();
      }
    }
  }

  private class DeliverImportFromDcAction
      extends AbstractAction {

    DeliverImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending edit is posted first; otherwise the located rows and accumulated quantities
      // could miss what the user is still typing.
      if (allocDataSet.isEditing()) {
        allocDataSet.post();
      }

      final ObjectHolder status = new ObjectHolder();

      status.object = 0;

      final ProcessingDialog dlg = new ProcessingDialog();

      Thread thread = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String fname = DataCollectorFactory.getDevice(collectorName).
                uploadFile();
            RecordSet data;
            InputStream formatIS = ResourceLocater.loadStream(collectorFormatFile +
                ".format");
            FormattedData formattedData = new FormattedData(formatIS);

            // The format file is fully read before the stream is reused for the uploaded data
            // file.
            formatIS.close();
            formatIS = new FileInputStream(fname);
            formattedData.load(formatIS);
            formatIS.close();
            data = formattedData.getData();

            final VariantHolder errorMessageHolder = new VariantHolder();
            final VariantHolder productSetHolder = new VariantHolder();

            productSetHolder.value = new TransientRecordSet();
            final Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession()).newStub(Box.
                class);
            final VariantHolder boxSetValotrHolder = new VariantHolder();

            boxSetValotrHolder.value = new TransientRecordSet[] {
                null, new TransientRecordSet(), null};
            final DataRow row = new DataRow(allocDataSet, "PROD_CODE");

            for (int i = 0; i < data.recordCount(); i++) {
              // A nonzero status here means the processing dialog was cancelled or an earlier
              // failure was aborted, so no further records are read.
              if ( (Integer) status.object != 0) {
                break;
              }

              final ObjectHolder successHolder = new ObjectHolder();

              successHolder.object = true;

              final Record r = data.getRecord(i);

              // All data set edits run on the event thread, and invokeAndWait makes this worker
              // wait for the outcome before it decides whether to prompt.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = r.getField("PROD_CODE").getString();
                    java.math.BigDecimal delivQty = r.getField("QTY").getNumber();
                    RecordSet pdRs;
                    boolean isBox = false;

                    // A code counts as a box only if it matches the box pattern and the server
                    // also resolves it; otherwise it is treated as an ordinary product number.
                    if (boxCodePattern.matcher(prodCode).matches() &&
                        box.get(prodCode, boxSetValotrHolder, errorMessageHolder)) {
                      // The box lookup returns three record sets, and the product lines of the box
                      // are in the second one, which is the only slot the holder pre-fills.
                      pdRs = ( (RecordSet[]) boxSetValotrHolder.value)[1];
                      isBox = true;
                    }
                    else if (ProductHelper.getByNumber(prodCode,
                        false, null, productSetHolder, errorMessageHolder)) {
                      pdRs = (RecordSet) productSetHolder.value;
                    }
                    else {
                      throw new Exception( (String) errorMessageHolder.value);
                    }
                    for(int n = 0; n < pdRs.recordCount(); n++) {
                      Record nr = pdRs.getRecord(n);
                      prodCode = nr.getField("PROD_CODE").getString();
                      row.setString("PROD_CODE", prodCode);
                      // The locate option value 32 is passed unchanged to locate; a match means
                      // the product already has a row, and its quantity is accumulated there
                      // instead of creating a duplicate row.
                      if (allocDataSet.locate(row, 32)) {
                        allocDataSet.editRow();
                        // For a box, each line adds its per-box quantity times the scanned
                        // quantity. For example, 6 per box and a scanned quantity of 2 add 12 to
                        // DELIV_QTY; a plain product adds the scanned quantity as it is.
                        allocDataSet.setBigDecimal("DELIV_QTY", allocDataSet.
                                                  getBigDecimal("DELIV_QTY").
                                                  add(isBox ?
                            nr.getField("QTY").getNumber().multiply(delivQty) :
                            delivQty));
                      }
                      else {
                        allocDataSet.insertRow(false);
                        allocDataSet.setString("PROD_CODE", prodCode);
                        allocDataSet.setBigDecimal("DELIV_QTY", isBox ?
                                                  nr.getField("QTY").getNumber().
                                                  multiply(delivQty) :
                                                  delivQty);
                      }
                      allocDataSet.post();
                    }
                  }
                  catch (Exception exception) {
                    // Cancelling drops the half-edited row, so a failed record leaves no partial
                    // quantity behind before the user is asked.
                    allocDataSet.cancel();
                    // request shows the error in the processing dialog; the worker then blocks
                    // below until the dialog stores an answer in status.
                    dlg.request(exception.getMessage());
                    successHolder.object = false;
                  }
                }
              });
              if ( ( (Boolean) successHolder.object).booleanValue()) {
                continue;
              }

              // Wait for the user's answer: 2 retries the record, 3 skips it, anything else aborts
              synchronized (status) {
                while ( (Integer) status.object == 0) {
                  try {
                    status.wait();
                  }
                  catch (InterruptedException exception2) {
                    break;
                  }
                }
                if ( (Integer) status.object == 2) {
                  status.object = 0;
                  // Decrementing i makes the loop's i++ land on the same record again, so a retry
                  // reprocesses that record from the beginning.
                  i--;
                  continue;
                }
                if ( (Integer) status.object == 3) {
                  status.object = 0;
                }
                else {
                  // Any answer other than retry or skip is turned into 4. That value is nonzero,
                  // so the check at the top of the loop also stops the import on the next pass.
                  status.object = 4;
                  break;
                }
              }
            }
          }
          catch (Exception exception1) {
            // An interrupt is treated as a normal stop and is not reported as an error.
            if (!(exception1 instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(exception1);
            }
          }
          try {
            // The dialog is closed and the current row re-entered on the event thread even after a
            // failure, so the grid reflects all rows posted so far.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dlg.close();
                allocDataSet.goToRow(allocDataSet.getRow());
              }
            });
          }
          catch (Exception dialogException) {
          }
          if (errorMessage != null) {
            final String message = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
                                              message,
                                              DeliveringAllocateFrame.this.
                                              getTitle(),
                                              0);
              }
            });
          }
        }
      });

      // The dialog owns the status holder and starts the worker thread itself.
      dlg.start(DeliveringAllocateFrame.this, status,
                resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                thread);
    }
  }

  private class DeliverNewNewAction
      extends AbstractAction {

    DeliverNewNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        allocTable.getDataSet().insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(allocTable.getDataSet(),
                             allocTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class DeliverSpreadedCheckItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // The open edit is posted before the table switches views, so that the edit is not lost.
      try {
        allocTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // If the post fails, the checkbox is put back so it still matches the view on display; the
        // listener then returns without switching.
        deliverSpreadCheckBox.setSelected(!deliverSpreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(deliverSpreadCheckBox.isSelected() ?
                             detailDataSet : allocDataSet,
                             allocTable, ex));
          return;
        }
        else {
          throw ex;
        }
      }
      updating = true;
      try {
        if (deliverSpreadCheckBox.isSelected()) {
          // The spread view is attached to allocDataSet only while it is shown. Detaching it with
          // null in the other branch stops it from following the master while it is hidden.
          allocDetailDataSet.setDataSet(allocDataSet);
          allocTable.setDataSet(allocDetailDataSet);
        }
        else {
          allocDetailDataSet.setDataSet(null);
          allocTable.setDataSet(allocDataSet);
        }
      }
      finally {
        updating = false;
      }
      // goToRow is skipped on an empty set, which has no current row to move to.
      if (allocTable.getDataSet().getRowCount() > 0) {
        allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
      }
    }
  }

  private class DestinationSpreadedCheckItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      try {
        destinationTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // The same rollback as for delivery spreading: the checkbox goes back to its earlier state
        // when the pending destination edit cannot be posted.
        destinationSpreadCheckBox.setSelected(!destinationSpreadCheckBox.
                                              isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(destinationSpreadCheckBox.isSelected() ?
                             bxiAllocRcvTdDataSet : destinationDataSet,
                             destinationTable, ex));
          return;
        }
        else {
          throw ex;
        }
      }
      if (destinationSpreadCheckBox.isSelected()) {
        destinationGroupDataSet.setDataSet(destinationDataSet);
        destinationTable.setDataSet(destinationGroupDataSet);
      }
      else {
        destinationGroupDataSet.setDataSet(null);
        destinationTable.setDataSet(destinationDataSet);
      }
      if (destinationTable.getDataSet().rowCount() > 0) {
        destinationTable.getDataSet().goToRow(destinationTable.getDataSet().
                                              getRow());
      }
    }
  }


  private class DlpBxiAllocTdDataSetDataChangeListener
      extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      // Changes made while a bulk operation is running are ignored here; that operation sets
      // modified itself when it finishes.
      if (updating) {
        return;
      }

      modified = true;
      updateControlStates();
    }
  }
}
