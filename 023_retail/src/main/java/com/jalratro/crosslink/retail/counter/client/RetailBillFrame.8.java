package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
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
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.promotion.client.RetailSuiteFrame;
import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class RetailBillFrame extends MasterDetailFrame {
  private ExecuteAction executeAction = new ExecuteAction();

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private boolean autoCalculate = true;

  private boolean cardUpdating = false;

  private ProductInputPanel productInputPanel;

  private boolean forceUidCheck = true;

  private PssInfoPanel pssInfoPanel;

  private Record productRecord = null;

  private Record counterRecord = null;

  private Record apvrPersonnelRecord;

  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(ShopSettleFrame.class.getPackage().getName() + ".Res");

  private JdbTable table;

  private JLabel captionLabel;

  private JdbLabel valueLabel;

  private JPanel contentPanel;

  private JCheckBox spreadedCheckBox;

  private StorageDataSet storageDataSet;

  private StorageDataSet bufferDataSet;

  private TdDataSet detailTdDataSet;

  private JLabel hintLabel;

  private JdbTextField apvrNumField;

  private JPasswordField apvrPasswordField;

  private JPanel buttonPanel;

  private JdbButton actionButton;

  private String dataCollectorDevice = null;

  private String dataCollectorFormatFile = null;

  private Pattern boxCodePattern = null;

  private class MasterDataSetApvReqdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (! BoolStr.getBoolean(newValue.toString())) {
        masterDataSet.setAssignedNull("APVR_NUM");
        apvrPasswordField.setText("");
      }
      showRowStatus();
    }
  }

  private class MasterDataSetBkRlbNumColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (autoCalculate) {
        // Flips autoCalculate off while clearing SL_RLB_NUM, so listeners that check it skip
        // recalculation for this clear, then flips it back.
        autoCalculate = ! autoCalculate;
        masterDataSet.setAssignedNull("SL_RLB_NUM");
        autoCalculate = ! autoCalculate;
      }
    }
  }

  private class MasterDataSetApvrNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        // An empty approver number is stored as null, and the approver id and name are cleared
        // with it.
        newValue.setNull(1);
        dataSet.setAssignedNull("APVR_ID");
        dataSet.setAssignedNull("APVR_NAME");
      } else {
        BigDecimal ownerId =
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        // The lookup is skipped when the number equals the record just picked in the custom
        // editor. The record is then cleared, so any later edit of this field queries again.
        if (apvrPersonnelRecord == null ||
            ! apvrPersonnelRecord.getField("PRSNL_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          try {
            if (! SysPersonnelHelper.get(ownerId, newValue.toString(), "EM", true,
                                         RetailBillFrame.this, record, errorMsg)) {
              throw new Exception( (String) errorMsg.value);
            }
            else {
              // Stores the normalized personnel number returned by the lookup, not the typed text.
              apvrPersonnelRecord = ( (RecordSet) record.value).getRecord(0);
              newValue.setString(apvrPersonnelRecord.getField("PRSNL_NUM").getString());
            }
          }
          catch (Exception e) {
            // Lookup failures are raised as a data-aware error tied to this column and the number
            // field, so the edit is rejected there.
            throw new DataAwareException(1004, e.getMessage(), column,
                                         apvrNumField);
          }
        }
        dataSet.setBigDecimal("APVR_ID", apvrPersonnelRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("APVR_NAME", apvrPersonnelRecord.getField("FULL_NAME").getString());
        apvrPersonnelRecord = null;         // Sets the returning record to null for next select.
      }
    }
  }

  private class MasterDataSetApvrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = null;
      selectedRecordSet =
          SysOwnerPersonnelSelectDialog.select(
              RetailBillFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "EM", null, false, false);
      if (selectedRecordSet != null) {
        apvrPersonnelRecord = selectedRecordSet.getRecord(0);
        Variant prsnlNum = new Variant(Variant.STRING);
        prsnlNum.setString(apvrPersonnelRecord.getField("PRSNL_NUM").getString());
        return prsnlNum;
      }
      else {
        return null;
      }
    }
  }

  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (spreadedCheckBox.isSelected()) {
        sendScopeEvent();
      }
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || forceUidCheck) {
        showDetailStatus();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // Without both class code and spec number there is no product, so PROD_CODE is cleared
      // instead of queried.
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder product = new VariantHolder();
        product.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();
        try {
          if (! ProductHelper.getByNumber(new Object[] {
                                          row.getString("PROD_CLS_CODE"),
                                          row.getString("COLOR_CODE"),
                                          "#" + row.getString("SPEC_NUM"),
                                          row.getString("EDITION")}, false, null,
                                          product, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          else {
            productRecord = ( (RecordSet) product.value).getRecord(0);
            tdDataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").
                                             getString());
          }
        }
        catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  private class DetailDataSetTsuNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Silent card updates set these fields directly, so they must not trigger a round-trip
      // lookup.
      if (cardUpdating) {
        return;         // Will NOT validate if the card is silently updating.
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("TSU_UNIT_ID");
        dataSet.setAssignedNull("TSU_ID");
        dataSet.setAssignedNull("TSU_NAME");
      } else {
        // A suite just chosen in the selector is reused without a server call. Clearing
        // counterRecord afterwards forces a fresh lookup next time.
        if (counterRecord == null || ! counterRecord.getField("TSU_NUM").getString().equals(
                                         newValue.getString())) {
          RetailSuite retailSuite = (RetailSuite)(new RMIProxy(Consumer.getDefaultConsumer().
              getSession())).newStub(RetailSuite.class);
          VariantHolder recordSets = new VariantHolder();
          // Only the first record set is created, because only the first result is read here.
          recordSets.value = new TransientRecordSet[3];
          (( (TransientRecordSet[]) recordSets.value))[0] = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          try {
            if (! retailSuite.get(new Object[] {ownerId, newValue.getString()},
                                  recordSets, errorMsg)) {
              throw new Exception( (String) errorMsg.value);
            }
            else {
              counterRecord = ( (RecordSet[]) recordSets.value)[0].getRecord(0);
            }
          }
          catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                                         column, detailTable);
          }
        }
        dataSet.setBigDecimal("TSU_UNIT_ID", counterRecord.getField("RETAILER_ID").getNumber());
        dataSet.setBigDecimal("TSU_ID", counterRecord.getField("TSU_ID").getNumber());
        dataSet.setString("TSU_NAME", counterRecord.getField("TSU_NAME").getString());
        counterRecord = null; // Sets the returning record to null for next select.
      }
    }
  }

  private class DetailDataSetTsuNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RetailSuiteFrame retailSuiteFrame = new RetailSuiteFrame();
      RecordSet selectedRecordSet = null;
      if ( (selectedRecordSet = retailSuiteFrame.select(RetailBillFrame.this, null, false, true)) !=
          null) {
        counterRecord = selectedRecordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(selectedRecordSet.getRecord(0).getField("TSU_NUM").getString());
        return variant;
      }
      else {
        return null;
      }
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // The pending detail edit is posted before the view is switched. If the post fails, the
        // checkbox is reverted and the error is reported through the global listeners when
        // present, and rethrown otherwise.
        detailTable.getDataSet().post();
      }
      catch (DataSetException dataSetException) {
        spreadedCheckBox.setSelected(! spreadedCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, dataSetException));
        }
        else {
          throw dataSetException;
        }
        return;
      }
      if (spreadedCheckBox.isSelected()) {
        // With the checkbox selected, the table shows the spread TD view over the detail set,
        // registered so that the frame tracks it. When unselected, the raw detail set is shown
        // again.
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadedCheckBox.isSelected());
      // Re-navigating to the current row refreshes listeners and panels for the newly bound
      // dataset.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcPrice(column);
      // Retail mode is left alone during silent card updates, but the price is always
      // recalculated.
      if (! cardUpdating) {
        updateRetailMode(column.getDataSet());
      }
    }
  }

  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(executeAction);
    }
  }

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null); // Button name;
      if (! Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
                      new ImageIcon(this.getClass()
                                    .getClassLoader()
                                    .getResource(
              "com/jalratro/workbench/resources/buttons/import.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT")); // Popup name
    }

    public void actionPerformed(ActionEvent e) {
      // A pending detail edit is posted first, so imported rows do not merge with an unfinished
      // edit.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      final ObjectHolder state = new ObjectHolder();
      state.object = new Integer(0);
      final ProcessingDialog processingDialog = new ProcessingDialog();
      Thread process = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;
          try {
            String fileName =
                DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
            InputStream inputStream = ResourceLocater.loadStream(dataCollectorFormatFile +
                ".format");
            FormattedData formattedData = new FormattedData(inputStream);
            inputStream.close();
            FileInputStream fileInputStream = new FileInputStream(fileName);
            formattedData.load(fileInputStream);
            fileInputStream.close();
            RecordSet dataRecordSet = formattedData.getData();
            VariantHolder errorMsg = new VariantHolder();
            VariantHolder productRecordSet = new VariantHolder();
            productRecordSet.value = new TransientRecordSet();
            Box box =
                (Box)
                (new RMIProxy(Consumer.
                              getDefaultConsumer().
                              getSession())).
                              newStub(Box.class);
            VariantHolder boxPackageInfo = new VariantHolder();
            // Only the second record set, which holds the box contents, is created before the
            // call.
            boxPackageInfo.value = new TransientRecordSet[3];
            (( (TransientRecordSet[]) boxPackageInfo.value))[1] = new
                TransientRecordSet();
            int i = 0;
            DataRow row = new DataRow(detailDataSet, "PROD_CODE");
            while (i < dataRecordSet.recordCount() &&
                   ( ( (Integer) state.object).intValue() == 0)) {
              final ObjectHolder importRet = new ObjectHolder();
              importRet.object = new Boolean(true);
              final Record readRecord = dataRecordSet.getRecord(i);
              // Each record is applied on the event thread and this worker blocks until it
              // finishes, so dataset edits never race with the UI. Any failure is reported through
              // importRet rather than thrown, because the worker must decide whether to wait for
              // the user.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String inputCode = readRecord.getField("PROD_CODE").
                        getString();
                    BigDecimal inputNumber = readRecord.getField("QTY").getNumber();
                    RecordSet zipProdRecordSet = null;
                    boolean isBox = false;

                    Matcher boxCodeMatcher = boxCodePattern.matcher(inputCode);

                    if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) ||
                        forceUidCheck) {
                      ProductUIDFile productUIDFile =
                          (ProductUIDFile)
                          (new RMIProxy(Consumer.
                                        getDefaultConsumer().
                                        getSession())).
                                        newStub(ProductUIDFile.class);

                      String uid = inputCode;
                      VariantHolder recordSet = new VariantHolder();
                      recordSet.value = new TransientRecordSet();
                      VariantHolder isOldUid = new VariantHolder();
                      VariantHolder errMsg = new VariantHolder();

                      if (!productUIDFile.validate(inputCode, recordSet, isOldUid, errMsg)) {
                        throw new Exception((String) errMsg.value);
                      }
                      else {
                        RecordSet productRecordSet = (RecordSet) recordSet.value;
                        // A new UID whose product adopts UIDs is either refused when the panel
                        // accepts UIDs only, or replaced by its product code for registration.
                        if (!((Boolean)isOldUid.value).booleanValue() &&
                            BoolStr.getBoolean(productRecordSet.getRecord(0).getField("UID_ADOPTED").getString())) {
                          if(productInputPanel.isUIDOnly()) {
                            throw new Exception(resourceBundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
                          }else{
                            uid = productRecordSet.getRecord(0).getField("PROD_CODE").getString();
                          }
                        }

                        // Append QTY field to zipProdRecordSet.
                        RecordFormat recordFormat =
                            (RecordFormat) productRecordSet.getFormat().clone();
                        RecordFieldFormat qtyFieldFormat =
                            new RecordFieldFormat("COL_MDL.DEC_QTY");
                        qtyFieldFormat.setName("QTY");
                        recordFormat.appendField(qtyFieldFormat);
                        zipProdRecordSet = new RecordSet(recordFormat);
                        RecordSetHelper.loadFromRecordSet(zipProdRecordSet,
                            productRecordSet);
                        for (int j = 0; j < zipProdRecordSet.recordCount(); j++) {
                          Record zipProdRecord = zipProdRecordSet.getRecord(j);
                          zipProdRecord.getField("QTY").setNumber(inputNumber);
                        }
                        // Only old UIDs are registered, and only with the first product record.
                        if (((Boolean)isOldUid.value).booleanValue() && productInputPanel.uidRegister != null) {
                          productInputPanel.uidRegister.register(uid, zipProdRecordSet.getRecord(0));
                        }
                      }
                    }
                    else { // Reads Box Code Number or Product Number
                      // A code is looked up as a box only when it matches the box pattern and the
                      // box service finds it. In every other case it falls back to a
                      // product-number lookup, whose failure aborts this record.
                      if (!boxCodeMatcher.matches() ||
                          !box.get(inputCode, boxPackageInfo, errorMsg)) {
                        if (!ProductHelper.getByNumber(inputCode, false, null,
                                                       productRecordSet, errorMsg)) {
                          throw new Exception( (String) errorMsg.value);
                        }
                        zipProdRecordSet = (RecordSet) productRecordSet.value;
                      }
                      else {
                        zipProdRecordSet =
                            ( (RecordSet[]) boxPackageInfo.value)[1];
                        isBox = true;
                      }
                    }

                    for (int j = 0; j < zipProdRecordSet.recordCount(); j++) {
                      Record zipProdRecord = zipProdRecordSet.getRecord(j);
                      String prodCode = zipProdRecord.getField("PROD_CODE").
                          getString();
                      row.setString("PROD_CODE", prodCode);
                      // Matches an existing detail row by PROD_CODE alone, so a code that is
                      // already present adds to its QTY instead of making a duplicate row.
                      if (detailDataSet.locate(row, 32)) {
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("QTY",
                            detailDataSet.getBigDecimal("QTY").add( (isBox ?
                            zipProdRecord.getField("QTY").getNumber().multiply(
                            inputNumber) : inputNumber)));
                      }
                      else {
                        // Inserting is forced on for the import and the previous setting is
                        // restored in finally, even if pricing or setting QTY throws.
                        boolean enableInsert = detailDataSet.isEnableInsert();
                        try {
                          detailDataSet.setEnableInsert(true);
                          detailDataSet.insertRow(false);
                          detailDataSet.setString("PROD_CODE", prodCode);
                          applyRetailPrice(detailDataSet);
                          detailDataSet.setBigDecimal("QTY",
                                                      (isBox ?
                              zipProdRecord.getField("QTY").getNumber().multiply(
                              inputNumber) : inputNumber));
                        }
                        finally {
                          detailDataSet.setEnableInsert(enableInsert);
                        }
                      }
                      detailDataSet.post();
                    }
                  }
                  catch (Exception exception) {
                    // Cancels the half-edited or half-inserted row so that a failed record leaves
                    // no partial detail row behind before the user chooses to retry, skip or stop.
                    detailDataSet.cancel();
                    processingDialog.request(exception.getMessage());
                    importRet.object = new Boolean(false);
                  }
                }
              });
              if ( ( (Boolean) importRet.object).booleanValue()) {
                i++;
                continue;
              }
              else { // The import has stopped.

                // Waiting for the user to respond to continue or stop the import.
                synchronized (state) {
                  // Sleeps until the processing dialog changes the shared state from 0. After this
                  // loop, 2 retries the same record, 3 skips it, and any other value ends the
                  // import. An interrupt also leaves the loop, and a state still at 0 then falls
                  // through to end the import.
                  while ( ( (Integer) state.object).intValue() == 0) {
                    try {
                      state.wait();
                    }
                    catch (InterruptedException interruptedException) {
                      break;
                    }
                  }
                } // End of synchronized state

                // Keeps on running by the user choice
                if ( ( (Integer) state.object).intValue() == 2) {
                  state.object = new Integer(0);
                }
                else if ( ( (Integer) state.object).intValue() == 3) { // Continues to import.
                  i++;
                  state.object = new Integer(0);
                }
                else {
                  // Setting the state to 4 also makes the outer while condition false, so no
                  // further record is read even if the break were removed.
                  state.object = new Integer(4); // Ends the import.
                  break;
                }
              }
            }
          }
          catch (Exception exception) {
            // An interrupt ends the import silently. Other failures are formatted and shown after
            // the dialog closes.
            if (! (exception instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(exception);
            }
          }
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                processingDialog.close();
                // Re-navigating to the current row refreshes the status displays after the bulk
                // changes.
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          }
          catch (Exception exception) {
          }

          if (errorMessage != null) {
            final String finalErrorMessage = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    RetailBillFrame.this, finalErrorMessage, getTitle(),
                    0);
              }
            });
          }
        }
      });
      processingDialog.start(RetailBillFrame.this, state,
                             resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                             process);
    }
  }
}
