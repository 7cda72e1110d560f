package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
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
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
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
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeQty = false;
  private PatternedCodeTable codeTable = null;
  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = ProductSelectDialog.select(
          VenderComplimentaryNoteFrame.this, null, false, false);
      if (selectedRecordSet != null) {
        // The selected record is kept so the product code validation can fill the row without a
        // second lookup.
        productRecord = selectedRecordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(productRecord.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }
  }

  private class MasterDataSetDelivAddrColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String partyType = null;
      BigDecimal partyId = null;
      // The receiving warehouse takes precedence over the vendee when choosing whose addresses to
      // offer.
      if (!dataSet.isNull("RCV_WAREH_ID")) {
        partyType = "WH";
        partyId = dataSet.getBigDecimal("RCV_WAREH_ID");
      } else if (!dataSet.isNull("VENDEE_ID")) {
        partyType = "VE";
        partyId = dataSet.getBigDecimal("VENDEE_ID");
      }
      // Whether to pick from stored unit addresses depends on the code table entry for the party
      // type. With no party, free editing is always used.
      boolean useSysUnit = partyType == null ? false
          : BoolStr.getBoolean(codeTable
              .get(new String[] { partyType }, null));
      // Each pair maps a note column to an address field, as in DELIV_PSTD to POSTCODE.
      String columnMap = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;"
          + "DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;"
          + "RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
      Variant value = new Variant();
      if (useSysUnit) {
        HashMap address = SysUnitAddressDialog.select(
            VenderComplimentaryNoteFrame.this, "CPN.DELIV_ADDR", partyId);
        if (address == null) {
          return null;
        }
        SysUnitAddressDialog.setAddress(dataSet, columnMap, address);
      } else {
        HashMap address = AddressEditor.defaultEditor.edit(
            VenderComplimentaryNoteFrame.this, "CPN.DELIV_ADDR",
            AddressEditor.getAddress(dataSet, columnMap));
        if (address == null) {
          return null;
        }
        AddressEditor.setAddress(dataSet, columnMap, address);
      }
      // The edited column's own value is returned after all mapped columns have been written.
      value.setString(dataSet.getString(column.getColumnName()));
      return value;
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Switching the box-input flag discards the rows of the mode being left. Turning it on
      // empties the detail set, and turning it off empties the alternate set.
      if (BoolStr.getBoolean(newValue.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        alternateDataSet.deleteAllRows();
      }
      if (BoolStr.getBoolean(newValue.getString())
          && detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  private PssInfoPanel pssInfoPanel;
  private JPanel detailFooterNorthPanel;
  private JCheckBox classColorCheckBox;
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException e) {
        // If posting the pending detail edit fails, the checkbox is flipped back so the view mode
        // stays consistent with the table.
        classColorCheckBox.setSelected(!classColorCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, e));
        else
          throw e;
        return;
      }
      // In class and color mode, the table shows the grid view over the same detail rows, and that
      // view is registered in detailTdDataSets. Leaving the mode detaches and unregisters it.
      if (classColorCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(classColorCheckBox.isSelected());
      // Going to the same row again makes the newly bound table and panels show the current row.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  private JCheckBox bxiAssisInputCheckBox;
  private JPanel bxiPanel;

  private JdbComboBox cprTypeCombo;

  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      if (classColorCheckBox.isSelected())
        sendProductEvent();
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // A product is resolved only when both class code and spec number are present. Otherwise the
      // product code is cleared, so a partially keyed class, color and spec never keeps an old
      // product.
      if (row.getString("PROD_CLS_CODE").length() != 0
          && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder keysHolder = new VariantHolder();
        keysHolder.value = new TransientRecordSet();
        VariantHolder errorMsgHolder = new VariantHolder();
        Object[] numbers = new Object[] {
            row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"),
            "#" + row.getString("SPEC_NUM"),
            row.getString("EDITION")
        };
        try {
          if (!ProductHelper.getByNumber(numbers, false,
              null, keysHolder, errorMsgHolder)) {
            throw new Exception((String) errorMsgHolder.value);
          }
          productRecord = ((RecordSet) keysHolder.value).getRecord(0);
          dataSet.getDataSet().setString(
              "PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          // Lookup failures are rethrown as DataSetException so the dataset rejects the keyed
          // values.
          throw new DataSetException(e.getMessage());
        }
      } else {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty product code clears every column derived from a product, including the extended
      // class columns, so no leftover data survives.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClass, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // productRecord is set beforehand only by the selection dialog or by the class, color and
        // spec lookup. When it is null, the typed code is resolved here, and the value is replaced
        // with the code the server returns.
        if (productRecord == null) {
          VariantHolder keysHolder = new VariantHolder();
          keysHolder.value = new TransientRecordSet();
          VariantHolder errorMsgHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              VenderComplimentaryNoteFrame.this, keysHolder, errorMsgHolder)) {
            throw new Exception((String) errorMsgHolder.value);
          }
          productRecord = ((RecordSet) keysHolder.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }
        try {
          dataSet.setBigDecimal("PROD_ID", productRecord
              .getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
              productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docProductClass, (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField("EDITION")
              .getString());
          // The price is applied only for the plain detail set while it is what the table shows.
          // Other datasets that run through this listener are filled without pricing.
          if (dataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            applyPrice(dataSet);
          }
        } finally {
          // The record is cleared even if a field copy fails, so a stale selection is never reused
          // for the next code entry.
          productRecord = null;
        }
      }
    }

  }


  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // The quantity is rounded half-up to the product's QTY_DIGIT decimals before the sign
        // check. With QTY_DIGIT 0, a value of 2.5 becomes 3. QTY_DIGIT must already be filled,
        // which the product code listener does.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        if (!allowNegativeQty
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("CPN_DTL." + "QTY"),
              Integer.valueOf(0)));
        }
      }
    }

  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcPrice(column);
    }
  }

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // A pending edit is posted first, so the import starts from a committed row and locate sees
      // the current values.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      final ObjectHolder statusHolder = new ObjectHolder();
      statusHolder.object = Integer.valueOf(0);
      final ProcessingDialog pd = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String exMessage = null;
          try {
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();
            InputStream is = ResourceLocater
                .loadStream(dataCollectorFormatFile + ".format");
            FormattedData data = new FormattedData(is);
            is.close();
            is = new FileInputStream(fileName);
            data.load(is);
            is.close();
            RecordSet recordSet = data.getData();
            VariantHolder errorMsgHolder = new VariantHolder();
            VariantHolder boxGoodsHolder = new VariantHolder();
            boxGoodsHolder.value = new TransientRecordSet();
            Box boxStub = (Box) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Box.class);
            VariantHolder boxResultHolder = new VariantHolder();
            boxResultHolder.value = new TransientRecordSet[3];
            ((TransientRecordSet[]) boxResultHolder.value)[1] = new TransientRecordSet();

            DataRow locateDataRow = new DataRow(detailDataSet, "PROD_CODE");

            // Records are processed one at a time and only while the dialog status is 0. Any user
            // answer on the processing dialog, or a stop set below, ends the loop before the next
            // record is read.
            for (int i = 0; i < recordSet.recordCount()
                && ((Integer) statusHolder.object).intValue() == 0; ++i) {
              final ObjectHolder importHolder = new ObjectHolder();
              importHolder.object = Boolean.TRUE;
              final Record currentRecord = recordSet.getRecord(i);
              // Dataset edits run on the event thread through invokeAndWait, so this worker thread
              // blocks until each record has been fully posted or rejected. The next record is
              // never read while the previous one is still being applied.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = currentRecord.getField("PROD_CODE")
                        .getString();
                    BigDecimal qty = currentRecord.getField("QTY")
                        .getNumber();
                    RecordSet goodsRecordSet;
                    boolean subQty = false;
                    // A code that matches the box pattern and is found by the box service expands
                    // into that box's goods. Its scanned quantity multiplies each good's quantity.
                    // For example, 2 boxes of a box holding 6 units add 12. Any other code is
                    // looked up as a single product, and its quantity is used as is.
                    if (boxCodePattern.matcher(prodCode).matches()
                        && boxStub.get(prodCode, boxResultHolder,
                            errorMsgHolder)) {
                      subQty = true;
                      // The box result holder is a three-slot array, and only slot 1 is
                      // pre-created. The goods list is read from that slot.
                      goodsRecordSet = ((RecordSet[]) boxResultHolder.value)[1];
                    } else {
                      if (!ProductHelper.getByNumber(prodCode, false,
                          null, boxGoodsHolder, errorMsgHolder)) {
                        throw new Exception(
                            (String) errorMsgHolder.value);
                      }
                      goodsRecordSet = (RecordSet) boxGoodsHolder.value;
                    }

                    // This inner index shadows the outer record index. It counts the goods within
                    // one scanned record only.
                    for (int i = 0; i < goodsRecordSet.recordCount(); ++i) {
                      Record goodsRecord = goodsRecordSet.getRecord(i);
                      prodCode = goodsRecord.getField("PROD_CODE")
                          .getString();
                      locateDataRow.setString("PROD_CODE", prodCode);
                      // 32: locate the first matching row
                      if (detailDataSet.locate(locateDataRow, 32)) {
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("QTY",
                            detailDataSet.getBigDecimal("QTY").add(
                                subQty ? goodsRecord.getField("QTY")
                                    .getNumber().multiply(qty)
                                    : qty));
                      } else {
                        // A new row is given its product code before applyPrice, because the price
                        // lookup depends on the product that was just set.
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        applyPrice(detailDataSet);
                        detailDataSet.setBigDecimal("QTY",
                            subQty ? goodsRecord.getField("QTY")
                                .getNumber().multiply(qty)
                                : qty);
                      }
                      detailDataSet.post();
                    }
                  } catch (Exception e) {
                    // On any failure the pending edit or insert is cancelled, so a half-filled row
                    // is never left in the detail set. The message is then handed to the
                    // processing dialog so the user can choose what to do.
                    detailDataSet.cancel();
                    pd.request(e.getMessage());
                    importHolder.object = Boolean.FALSE;
                  }
                }
              });
              // After a failed record, this thread waits until the dialog sets a non-zero status.
              // An interrupt ends the wait as though the user had answered.
              if (!((Boolean) importHolder.object).booleanValue()) {
                synchronized (statusHolder) {
                  while (((Integer) statusHolder.object).intValue() == 0) {
                    try {
                      statusHolder.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }
                // Dialog answer: 2 retries the same record, 3 skips it, anything else stops.
                if (((Integer) statusHolder.object).intValue() == 2) {
                  statusHolder.object = Integer.valueOf(0);
                  // Decrementing the index makes the loop's increment land on the same record
                  // again for the retry.
                  --i;
                } else if (((Integer) statusHolder.object).intValue() == 3) {
                  statusHolder.object = Integer.valueOf(0);
                } else
                  statusHolder.object = Integer.valueOf(4);
              }
            }
          } catch (Exception e) {
            // An InterruptedException ends the import silently. Other exceptions are reported to
            // the user after the dialog closes.
            if (!(e instanceof InterruptedException)) {
              exMessage = ExceptionFormat.format(e);
            }
          }
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                pd.close();
                // Going back to the current row refreshes the bound controls after the bulk of
                // posts made in the background.
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }
          if (exMessage != null) {
            final String s1 = exMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    VenderComplimentaryNoteFrame.this, s1,
                    VenderComplimentaryNoteFrame.this.getTitle(),
                    0);
              }
            });
          }
        }
      });
      pd.start(VenderComplimentaryNoteFrame.this, statusHolder, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  private JLabel statusLabel;
  private JLabel captionLabel;
  private JdbTextField rcvWarehNumField;
  private JLabel amountLabel;
  private JdbLabel amountLabel2;
  private TdDataSet alternateDataSet;
  private TdDataSet detailTdDataSet;

  private BxiClearAction bxiClearAction = new BxiClearAction();
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(VenderComplimentaryNoteFrame.class.getPackage().getName()
          + ".Res");
  private Record selectedRecord = null;
  private Record productRecord = null;
  private String docProductClass;

}
