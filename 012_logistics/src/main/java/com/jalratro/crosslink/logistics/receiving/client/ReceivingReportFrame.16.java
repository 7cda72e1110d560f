package com.jalratro.crosslink.logistics.receiving.client;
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
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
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
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ReceivingReportFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      new StringBuilder(String
          .valueOf(ReceivingReportFrame.class.getPackage().getName()))
          .append(".Res").toString());

  private JPanel buttonPanel;

  private JCheckBox assistInputCheckBox;

  private JCheckBox bxiLineProcCheckBox;

  private JTextField bxiDamageReasonField;

  private JdbLabel infoLabel;

  private JPanel boxPanel2;

  private JdbTable damageTable;

  private JLabel statusLabel;

  private JdbTextField basicTtlAcptBoxField;

  private StorageDataSet boxDataSet2;

  private Record prodRecord = null;

  private boolean clearing = false;

  private boolean allowNegative = false;

  private String changingColumnName = null;

  private Pattern boxCodeMatchingPattern = null;

  private String dataCollectorDevice = null;

  private String dataCollectorDetailFormat = null;

  private String documentType;

  private BxiClearAction clearAction = new BxiClearAction();

  @SuppressWarnings("serial")
  private class DetailProcDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet item) throws Exception {
      if ((Boolean) detailLoadings.get(boxDataSet2))
        return;
      if (clearing)
        return;
      if (item.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
        item.setBigDecimal("QTY", BigDecimal.ZERO);
        return;
      }
    }

  }

  @SuppressWarnings("serial")
  private class DetailProcClearAction extends AbstractAction {
    DetailProcClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        putValue(
            "SmallIcon",
            new ImageIcon(
                (getClass().getClassLoader())
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // The flag is reset in finally, so the listeners that check it resume validating even if a
        // deletion throws.
        clearing = true;
        boxDataSet2.deleteAllRows();
        detailDataSet.deleteAllRows();
      } finally {
        clearing = false;
      }
    }
  }

  @SuppressWarnings("serial")
  private class DetailProcDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Box-line columns are validated by the matching detail column's listener, so both datasets
     * follow one set of product rules.
     */
    public void validate(DataSet item, Column column, Variant newValue)
        throws Exception, DataSetException {
      detailDataSet
          .getColumn("PROD_CODE")
          .getColumnChangeListener()
          .validate(item, column, newValue);
    }

  }

  @SuppressWarnings("serial")
  private class DetailProcDataSetProdCLsCodeColumnChangeListner extends
      ColumnChangeAdapter {
    public void validate(DataSet item, Column column, Variant newValue)
        throws Exception, DataSetException {
      detailDataSet
          .getColumn("PROD_CLS_CODE")
          .getColumnChangeListener()
          .validate(item, column, newValue);
    }
  }

  @SuppressWarnings("serial")
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet item, Column column, Variant newValue)
        throws Exception {
      // An empty code clears every product-derived column, including the extended class columns,
      // so no values from a previous product remain.
      String prodCode = newValue.getString();
      if (prodCode.length() == 0) {
        item.setAssignedNull("PROD_ID");
        item.setAssignedNull("PROD_CLS_ID");
        item.setAssignedNull("PROD_CLS_CODE");
        item.setAssignedNull("SALES_DATE");
        item.setAssignedNull("VENDER_ID");
        item.setAssignedNull("VENDER_CODE");
        item.setAssignedNull("VENDER_NAME");
        item.setAssignedNull("PROD_NAME");
        item.setAssignedNull("UID_ADOPTED");
        item.setAssignedNull("SPEC_GRP_ID");
        item.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender
            .clearExtendedColumnValues(documentType, (StorageDataSet) item);

        item.setAssignedNull("COLOR_ID");
        item.setAssignedNull("SPEC_ID");
        item.setAssignedNull("EDITION");

      } else {
        // A product chosen through the custom-edit dialog leaves its record in prodRecord. That
        // record is reused only when its code equals the new value and END_OF_PDN is present;
        // otherwise the product is fetched by number.
        if (null == prodRecord
            || !prodRecord.getField("PROD_CODE").getString().equals(prodCode)
            || null == prodRecord.getField("END_OF_PDN")) {
          VariantHolder prodRecordSetHolder = new VariantHolder();
          prodRecordSetHolder.value = new TransientRecordSet();
          VariantHolder errorMessageHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true, ReceivingReportFrame.this,
              prodRecordSetHolder, errorMessageHolder))
            throw new Exception((String) errorMessageHolder.value);
          // The first match becomes the cached record, and the entered value is replaced by its
          // PROD_CODE, so the column keeps the code as stored for the product.
          prodRecord = ((RecordSet) prodRecordSetHolder.value).getRecord(0);
          prodCode = prodRecord.getField("PROD_CODE").getString();
          newValue.setString(prodCode);
        }
        locateProductItem(prodCode);
        // While clearing, the derived columns are not filled in.
        if (!clearing)
          try {
            item.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID")
                .getNumber());
            item.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID")
                .getNumber());
            item.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE")
                .getString());
            item.setString("PROD_NAME", prodRecord.getField("PROD_NAME")
                .getString());
            item.setString("UID_ADOPTED", prodRecord.getField("UID_ADOPTED")
                .getString());
            item.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT")
                .getNumber());
            item.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID")
                .getString());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                documentType, (StorageDataSet) item, prodRecord);

            item.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID")
                .getNumber());
            item.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID")
                .getNumber());
            item.setString("EDITION", prodRecord.getField("EDITION").getString());

            item.setDate("SALES_DATE", new Date(prodRecord.getField("SALES_DATE")
                .getDate().getTime()));
            item.setBigDecimal("VENDER_ID", prodRecord.getField("VENDER_ID")
                .getNumber());
            item.setString("VENDER_CODE", prodRecord.getField("VENDER_CODE")
                .getString());
            item.setString("VENDER_NAME", prodRecord.getField("VENDER_NAME")
                .getString());
          } finally {
            // Always dropped after use, so the next validation of this column looks the product up
            // again unless a custom edit has just set it.
            prodRecord = null;
          }
      }

    }
  }

  @SuppressWarnings("serial")
  private class DetailProcDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet item, Column column, Variant newValue)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
          .validate(item, column, newValue);
    }
  }

  @SuppressWarnings("serial")
  private class DetailProcDeleteAction extends AbstractAction {
    DetailProcDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        putValue(
            "SmallIcon",
            new ImageIcon(
                (getClass().getClassLoader())
                    .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // With several rows selected, their internal row ids are collected before anything is
      // deleted. Each deletion shifts visible row positions, so deleting by the selected indexes
      // would remove the wrong rows.
      if (damageTable.getSelectedRowCount() <= 0)
        return;
      if (damageTable.getSelectedRowCount() > 1) {

        int[] selectedRows = damageTable.getSelectedRows();
        long[] rows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          boxDataSet2.goToRow(selectedRows[i]);
          rows[i] = boxDataSet2.getInternalRow();
        }
        for (long row : rows) {
          boxDataSet2.goToInternalRow(row);
          boxDataSet2.deleteRow();
        }
      } else
        boxDataSet2.deleteRow();
    }
  }

  @SuppressWarnings("serial")
  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime())
        putValue(
            "SmallIcon",
            new ImageIcon(
                (getClass().getClassLoader())
                    .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Imports data-collector records on a worker thread while a ProcessingDialog shows progress.
     * The shared state holder runs the loop: 0 keeps going, and any other value written by the
     * dialog stops or resolves a paused record.
     */
    public void actionPerformed(final ActionEvent e) {
      // Posts any pending edit first, so the import's locate, insert and post calls don't start
      // while a row is still being edited.
      if (detailDataSet.isEditing())
        detailDataSet.post();
      final ObjectHolder state = new ObjectHolder();
      state.object = Integer.valueOf(0);

      final ProcessingDialog dialog = new ProcessingDialog();

      Thread thread = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String filename = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();

            InputStream in = ResourceLocater
                .loadStream(dataCollectorDetailFormat + ".format");

            FormattedData formattedData = new FormattedData(in);

            in.close();

            FileInputStream fin = new FileInputStream(filename);

            formattedData.load(fin);

            fin.close();

            final RecordSet dcSet = formattedData.getData();

            final VariantHolder errorMessageHolder = new VariantHolder();

            final VariantHolder prodRecordSetHolder = new VariantHolder();

            prodRecordSetHolder.value = new TransientRecordSet();

            final Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Box.class);

            final VariantHolder boxRecordSetsHolder = new VariantHolder();

            // Box.get fills this array; only slot 1, the box's product lines, is read below.
            TransientRecordSet[] boxRecordSets = new TransientRecordSet[3];

            boxRecordSets[1] = new TransientRecordSet();

            boxRecordSetsHolder.value = boxRecordSets;

            final DataRow locateRow = new DataRow(detailDataSet, "PROD_CODE");

            int i = 0;
            // Checked once per record, so a stop requested from the dialog takes effect before the
            // next record.
            while (i < dcSet.recordCount()
                && ((Integer) state.object).intValue() == 0) {

              final ObjectHolder greenLightHolder = new ObjectHolder();

              greenLightHolder.object = Boolean.TRUE;

              final Record record = dcSet.getRecord(i);

              // All dataset changes happen on the Swing event thread. The worker blocks until the
              // record is applied, then reads greenLightHolder to see whether it succeeded.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = record.getField("PROD_CODE").getString();

                    BigDecimal qty = record.getField("QTY").getNumber();

                    RecordSet prodRecordSet;

                    boolean isBox = false;

                    // A code is first tried as a box only when it matches boxCodeMatchingPattern
                    // and the box lookup succeeds. Otherwise it is looked up as a product, and a
                    // failure there raises the lookup's error message.
                    if (boxCodeMatchingPattern.matcher(prodCode).matches()
                        && box.get(prodCode, boxRecordSetsHolder,
                            errorMessageHolder)) {
                      isBox = true;

                      prodRecordSet = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                    } else if (ProductHelper.getByNumber(prodCode, false, null,
                        prodRecordSetHolder, errorMessageHolder)) {
                      prodRecordSet = (RecordSet) prodRecordSetHolder.value;
                    } else
                      throw new Exception((String) errorMessageHolder.value);

                    // A box can expand into several product lines. A plain product lookup also
                    // runs this loop over its result set.
                    for (int j = 0; j < prodRecordSet.recordCount(); j++) {
                      Record prodRecord = prodRecordSet.getRecord(j);

                      prodCode = prodRecord.getField("PROD_CODE").getString();

                      locateRow.setString("PROD_CODE", prodCode);

                      // Quantities for a product already in the detail are added to its existing
                      // row, so repeated scans accumulate instead of adding duplicate rows.
                      if (detailDataSet.locate(locateRow, Locate.FIRST)) {
                        detailDataSet.editRow();

                        // For a box, each line's QTY is multiplied by the scanned count. For
                        // example, 12 per box and a scanned quantity of 3 add 36; for a plain
                        // product the scanned quantity is added as is.
                        detailDataSet.setBigDecimal(
                            "RCV_QTY",
                            detailDataSet
                                .getBigDecimal("RCV_QTY")
                                .add(
                                    isBox ? prodRecord.getField("QTY")
                                        .getNumber().multiply(qty) : qty));

                        detailDataSet
                            .setBigDecimal(
                                "ACPT_QTY",
                                detailDataSet
                                    .getBigDecimal("ACPT_QTY")
                                    .add(
                                        isBox ? prodRecord.getField("QTY")
                                            .getNumber().multiply(qty) : qty));
                      } else {
                        detailDataSet.insertRow(false);

                        detailDataSet.setString("PROD_CODE", prodCode);

                        detailDataSet.setBigDecimal("RCV_QTY",
                            isBox ? prodRecord.getField("QTY").getNumber()
                                .multiply(qty) : qty);

                        detailDataSet.setBigDecimal("ACPT_QTY",
                            isBox ? prodRecord.getField("QTY").getNumber()
                                .multiply(qty) : qty);
                      }

                      detailDataSet.post();
                    }
                  } catch (Exception e) {
                    // Drops any half-applied edit of the failing record before the dialog is asked
                    // what to do.
                    detailDataSet.cancel();

                    dialog.request(e.getMessage());

                    greenLightHolder.object = Boolean.FALSE;
                  }
                }
              });

              if (((Boolean) greenLightHolder.object).booleanValue()) {
                i++;
                continue;
              }

              // Pauses the worker until the dialog writes a nonzero state. An interrupt leaves the
              // wait with the state unchanged.
              synchronized (state) {
                while (((Integer) state.object).intValue() == 0)
                  try {
                    state.wait();
                  } catch (InterruptedException ie) {
                    break;
                  }
              }
              // 2: retry the same record
              if (((Integer) state.object).intValue() == 2) {
                state.object = Integer.valueOf(0);

                continue;
              }
              // 3: skip the record; anything else stops the import
              if (((Integer) state.object).intValue() != 3) {
                // Marks the import as stopped, so the loop condition also ends it.
                state.object = Integer.valueOf(4);

                break;
              }

              // Resets the state after a skip so the next record is processed normally.
              state.object = Integer.valueOf(0);

              i++;
            }
          } catch (Exception ex) {
            // An interrupted import ends without an error dialog; other failures are formatted and
            // shown once the progress dialog is closed.
            if (!(ex instanceof InterruptedException))
              errorMessage = ExceptionFormat.format(ex);
          }
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();

                // Moves back to the current row after the bulk inserts and edits.
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (errorMessage != null) {
            final String message = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                    message, getTitle(), 0);
              }
            });
          }
        }
      });
      dialog.start(ReceivingReportFrame.this, state, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  @SuppressWarnings("serial")
  private class DetailDataSetRejQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet item, Column column, Variant newValue) {
      // Rounds to the product's QTY_DIGIT decimals, half up. For example, with QTY_DIGIT 2, 3.456
      // becomes 3.46. A null value skips the rounding but is still propagated.
      if (!newValue.isNull())
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            item.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      propagateColumnChange(item, column, newValue);
    }
  }

  @SuppressWarnings("serial")
  private class DetailDataSetRcvQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet item, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Negative received quantities are rejected unless allowNegative is set or the clear
        // action is running.
        if (!clearing && !allowNegative
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("RCR_DTL.RCV_QTY"),
              Integer.valueOf(0)));
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            item.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
      propagateColumnChange(item, column, newValue);
    }
  }

  @SuppressWarnings("serial")
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Returning null leaves the column unchanged when the selection dialog is cancelled. The
     * chosen record is kept in prodRecord for the PROD_CODE validator that runs next.
     */
    public Variant customEdit(DataSet item, Column column) {
      RecordSet prodRecordSet = ProductSelectDialog.select(
          ReceivingReportFrame.this, null, false, false);
      if (prodRecordSet != null) {
        prodRecord = prodRecordSet.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(prodRecord.getField("PROD_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

}
