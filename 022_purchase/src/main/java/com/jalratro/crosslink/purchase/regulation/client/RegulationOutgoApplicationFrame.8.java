package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {
  private JdbTextField masterNumField;

  private JLabel statusLabel;

  private JdbTextField masterNameField;

  private JPanel contentPanel;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JCheckBox autoNavigateCheckBox;

  private TableScrollPane detailScrollPane;

  private JPanel bxiPanel;

  private JdbTextField destUnitNumField;

  private JdbButton lookupButton;

  private JdbTextField tranUnitNumField;

  private StorageDataSet storageDataSet;

  private TdDataSet detailTdDataSet;

  private TdDataSet bxiDetailDataSet;

  /**
   * 数据采集器设备
   */
  private String dataCollectorDevice = null;

  /**
   * 数据采集器格式文件
   */
  private String dataCollectorFormatFile = null;

  /**
   * 产品代码模式
   */
  private Pattern productCodePattern = null;

  /**
   * 所有者标识
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  /**
   * 资源束
   */
  private static ResourceBundle bundle = ResourceBundle
      .getBundle(RegulationOutgoApplicationFrame.class.getPackage().getName()
          + ".Res");

  /**
   * 目的单位
   */
  private Record destUnitRecord = null;

  /**
   * 发货仓库
   */
  private Record delivWarehRecord = null;

  /**
   * 产品
   */
  private Record productRecord = null;

  /**
   * 目的单位所属域
   */
  private Record cachedDestUnitRecord = null;

  private RedoAction redoAction = new RedoAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private JCheckBox bxiAssisCheckBox;

  private ProductBxiInputPanel productBxiInputPanel;

  private class DetailImportFromDcAction extends AbstractAction {
    /**
     * 构造函数
     */
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));

      putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      // A pending edit is posted first, so the row being typed is saved before the import starts
      // locating and adding rows.
      if (RegulationOutgoApplicationFrame.this.detailDataSet.isEditing())
        RegulationOutgoApplicationFrame.this.detailDataSet.post();

      // stateFlag is shared between the import thread and the processing dialog. 0 means keep
      // going; the dialog writes the user's choice into it after a failure.
      final ObjectHolder stateFlag = new ObjectHolder();

      stateFlag.object = 0;

      final ProcessingDialog processingDialog = new ProcessingDialog();
      Thread importThread = new Thread(new Runnable() {
        @Override
        public void run() {
          String failureReason = null;

          try {
            // 从数据采集器获取数据，将格式模板文件与数据文件合并生成 RecordSet 数据
            String dataFileName = DataCollectorFactory.getDevice(
                RegulationOutgoApplicationFrame.this.dataCollectorDevice)
                .uploadFile();
            InputStream inputStream = ResourceLocater
                .loadStream(RegulationOutgoApplicationFrame.this.dataCollectorFormatFile
                    + ".format");
            FormattedData formattedData = new FormattedData(inputStream);

            inputStream.close();
            inputStream = new FileInputStream(dataFileName);

            formattedData.load(inputStream);
            inputStream.close();

            RecordSet dataRecordSet = formattedData.getData();
            final VariantHolder exceptionHolder = new VariantHolder();
            final VariantHolder productRecordSetHolder = new VariantHolder();

            productRecordSetHolder.value = new TransientRecordSet();

            final Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Box.class);
            final VariantHolder boxRecordSetArrayHolder = new VariantHolder();

            // Only element 1 of the box result array is read, so a slot is preallocated for
            // box.get to fill.
            boxRecordSetArrayHolder.value = new TransientRecordSet[3];
            ((RecordSet[]) boxRecordSetArrayHolder.value)[1] = new TransientRecordSet();

            final DataRow locateProductDataRow = new DataRow(
                RegulationOutgoApplicationFrame.this.detailDataSet,
                "PROD_CODE");

            int i = 0;

            // The loop runs while records remain and stateFlag is still 0. Once the dialog sets
            // the flag to a non-zero value, no further record is started.
            while (i < dataRecordSet.recordCount()
                && ((Integer) stateFlag.object).intValue() == 0) {
              final ObjectHolder internalStateFlag = new ObjectHolder();

              internalStateFlag.object = true;

              final Record dataRecord = dataRecordSet.getRecord(i);

              // Each record is applied on the event thread and the import thread waits for it to
              // finish, so detail rows are never edited from two threads at once. The outcome
              // comes back through internalStateFlag: true means the record was applied, false
              // means it failed and the user has been asked what to do.
              SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                  try {
                    String prodCode = dataRecord
                        .getField("PROD_CODE").getString();
                    BigDecimal qty = dataRecord.getField("QTY").getNumber();
                    boolean boxed = false;
                    RecordSet recordSet = null;

                    // A code that matches the product code pattern and is known as a box adds
                    // every product in that box. Any other code must resolve to a single product,
                    // or the record fails with the lookup's message.
                    if (RegulationOutgoApplicationFrame.this.productCodePattern
                        .matcher(prodCode).matches()
                        && box.get(prodCode,
                            boxRecordSetArrayHolder, exceptionHolder)) {
                      boxed = true;
                      recordSet = ((RecordSet[]) boxRecordSetArrayHolder.value)[1];
                    } else {
                      if (ProductHelper.getByNumber(prodCode, false, null,
                          productRecordSetHolder, exceptionHolder))
                        recordSet = (RecordSet) productRecordSetHolder.value;
                      else
                        throw new Exception((String) exceptionHolder.value);
                    }

                    for (int j = 0; j < recordSet.recordCount(); j++) {
                      Record recordRowRecord = recordSet.getRecord(j);

                      prodCode = recordRowRecord
                          .getField("PROD_CODE").getString();
                      locateProductDataRow.setString("PROD_CODE", prodCode);

                      if (RegulationOutgoApplicationFrame.this.detailDataSet
                          .locate(locateProductDataRow, 32)) {
                        RegulationOutgoApplicationFrame.this.detailDataSet
                            .editRow();
                        // An existing row with the same product has the quantity added, so
                        // repeated scans accumulate. For a box, each contained quantity is
                        // multiplied by the scanned count: a box holding 3 of a product, scanned
                        // with QTY 2, adds 6.
                        RegulationOutgoApplicationFrame.this.detailDataSet
                            .setBigDecimal(
                                "QTY",
                                RegulationOutgoApplicationFrame.this.detailDataSet
                                    .getBigDecimal("QTY").add(
                                        boxed ? recordRowRecord
                                            .getField("QTY")
                                            .getNumber().multiply(qty) : qty));
                      } else {
                        RegulationOutgoApplicationFrame.this.detailDataSet
                            .insertRow(false);
                        RegulationOutgoApplicationFrame.this.detailDataSet
                            .setString("PROD_CODE", prodCode);
                        RegulationOutgoApplicationFrame.this.detailDataSet
                            .setBigDecimal(
                                "QTY",
                                boxed ? recordRowRecord
                                    .getField("QTY")
                                    .getNumber().multiply(qty) : qty);
                      }

                      RegulationOutgoApplicationFrame.this.detailDataSet
                          .post();
                    }

                    // Returning here keeps internalStateFlag true, which tells the import thread
                    // that the record succeeded.
                    return;
                  } catch (Exception e) {
                    // Cancelling drops any half-edited row, so a failed record leaves no partial
                    // change behind. Products of the same box that were already posted stay in the
                    // detail set.
                    RegulationOutgoApplicationFrame.this.detailDataSet.cancel();
                    processingDialog.request(e.getMessage());
                    internalStateFlag.object = false;
                  }
                }
              });

              if ((Boolean) internalStateFlag.object) {
                i++;

                continue;
              }

              // After a failed record, the import thread blocks here until the processing dialog
              // sets stateFlag to a non-zero value and notifies on it. An interrupt ends the wait
              // and leaves the current value in place, so it is handled by the same checks below.
              synchronized (stateFlag) {
                while (((Integer) stateFlag.object).intValue() == 0) {
                  try {
                    stateFlag.wait();
                  } catch (InterruptedException e) {
                    break;
                  }
                }
              }

              // 2：重试当前记录；3：跳过当前记录；其它：中止导入
              if (((Integer) stateFlag.object).intValue() == 2) {
                stateFlag.object = 0;

                continue;
              }

              if (((Integer) stateFlag.object).intValue() == 3) {
                stateFlag.object = 0;
                i++;

                continue;
              }

              stateFlag.object = 4;

              break;
            }
          } catch (Exception e) {
            // An interrupt ends the import without an error message. Any other exception is
            // formatted and shown once the dialog has closed.
            if (!(e instanceof InterruptedException)) {
              failureReason = ExceptionFormat.format(e);
            }
          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              @Override
              public void run() {
                processingDialog.close();
                // Going to the current row again refreshes the views that depend on the detail
                // position after the bulk edit.
                RegulationOutgoApplicationFrame.this.detailDataSet
                    .goToRow(RegulationOutgoApplicationFrame.this.detailDataSet
                        .getRow());
              }
            });
          } catch (Exception e) {
          }

          if (failureReason != null) {
            final String finalFailureReason = failureReason;

            // invokeLater shows the error after the dialog has been closed on the event thread,
            // not on top of it.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                JOptionPane.showMessageDialog(
                    RegulationOutgoApplicationFrame.this, finalFailureReason,
                    RegulationOutgoApplicationFrame.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      // The dialog starts importThread and receives stateFlag, through which it reports the user's
      // choices back to the thread.
      processingDialog.start(RegulationOutgoApplicationFrame.this, stateFlag,
          bundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), importThread);
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      try {
        // Posting can fail validation. The checkbox is then flipped back so it still matches the
        // table's current data source, and the error goes to the registered exception listeners,
        // or is thrown if there are none.
        RegulationOutgoApplicationFrame.this.detailTable.getDataSet().post();
      } catch (DataSetException e) {
        RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
            .setSelected(!RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
                .isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(RegulationOutgoApplicationFrame.this.detailDataSet,
                  RegulationOutgoApplicationFrame.this.detailTable, e));
        } else
          throw e;
        return;
      }

      // When the box is checked, the table is bound through detailTdDataSet, which edits rows by
      // product attributes, and it is registered in detailTdDataSets. When unchecked, the table is
      // bound straight to detailDataSet and the registration is removed.
      if (RegulationOutgoApplicationFrame.this.autoNavigateCheckBox.isSelected()) {
        RegulationOutgoApplicationFrame.this.detailTdDataSet
            .setDataSet(RegulationOutgoApplicationFrame.this.detailDataSet);
        RegulationOutgoApplicationFrame.this.detailTable
            .setDataSet(RegulationOutgoApplicationFrame.this.detailTdDataSet);
        RegulationOutgoApplicationFrame.this.detailTdDataSets.put(
            RegulationOutgoApplicationFrame.this.detailDataSet,
            RegulationOutgoApplicationFrame.this.detailTdDataSet);
      } else {
        RegulationOutgoApplicationFrame.this.detailTdDataSet.setDataSet(null);
        RegulationOutgoApplicationFrame.this.detailTable
            .setDataSet(RegulationOutgoApplicationFrame.this.detailDataSet);
        RegulationOutgoApplicationFrame.this.detailTdDataSets
            .remove(RegulationOutgoApplicationFrame.this.detailDataSet);
      }

      RegulationOutgoApplicationFrame.this.pssInfoPanel
          .setDetailVisible(RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
              .isSelected());

      // Going to the current row again fires navigation, so the info panel and the status reflect
      // the new binding.
      RegulationOutgoApplicationFrame.this.detailTable
          .getDataSet()
          .goToRow(
              RegulationOutgoApplicationFrame.this.detailTable.getDataSet()
                  .getRow());
      RegulationOutgoApplicationFrame.this.showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener implements NavigationListener {
    /*
     * (non-Javadoc)
     *
     * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland.dx.
     * dataset.NavigationEvent)
     */
    @Override
    public void navigated(NavigationEvent event) {
      // Stock information is sent on navigation only while the auto-navigate box is checked.
      if (RegulationOutgoApplicationFrame.this.autoNavigateCheckBox.isSelected())
        RegulationOutgoApplicationFrame.this.sendPssEvent();
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    @Override
    public void validate(TdDataSet tdDataSet, ReadWriteRow tdDataSetRwRow) {
      // PROD_CODE is looked up only when both class code and size number are present. Otherwise it
      // is cleared. The size number is passed with a leading "#".
      if (tdDataSetRwRow.getString("PROD_CLS_CODE").length() != 0
          && tdDataSetRwRow.getString("SPEC_NUM").length() != 0) {
        VariantHolder productHolder = new VariantHolder();

        productHolder.value = new TransientRecordSet();

        VariantHolder exceptionHolder = new VariantHolder();

        try {
          if (ProductHelper.getByNumber(
              new Object[] { tdDataSetRwRow.getString("PROD_CLS_CODE"),
                  tdDataSetRwRow.getString("COLOR_CODE"),
                  "#" + tdDataSetRwRow.getString("SPEC_NUM"),
                  tdDataSetRwRow.getString("EDITION") }, false, null,
              productHolder, exceptionHolder)) {
            RegulationOutgoApplicationFrame.this.productRecord = ((RecordSet) productHolder.value)
                .getRecord(0);
            tdDataSet
                .getDataSet()
                .setString(
                    "PROD_CODE",
                    RegulationOutgoApplicationFrame.this.productRecord.getField(
                        "PROD_CODE").getString());
          } else {
            throw new Exception((String) exceptionHolder.value);
          }
        } catch (Exception e) {
          // The lookup failure is raised again as a DataSetException, so the dataset rejects the
          // key values.
          throw new DataSetException(e.getMessage());
        }
      } else
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    /*
     * (non-Javadoc)
     *
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset
     * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Switching the BXI flag empties the detail set that the new mode does not use. Turning it
      // on deletes the plain detail rows; turning it off deletes the BXI rows.
      if (BoolStr.getBoolean(variant.getString()))
        RegulationOutgoApplicationFrame.this.detailDataSet.deleteAllRows();
      else {
        RegulationOutgoApplicationFrame.this.bxiDetailDataSet.deleteAllRows();
      }

      // When the flag is turned on while the plain detail tab is shown, the BXI tab is selected
      // instead.
      if (BoolStr.getBoolean(variant.getString())
          && RegulationOutgoApplicationFrame.this.detailPane
              .getSelectedComponent() == RegulationOutgoApplicationFrame.this.detailPanel)
        RegulationOutgoApplicationFrame.this.detailPane
            .setSelectedComponent(RegulationOutgoApplicationFrame.this.bxiPanel);

      RegulationOutgoApplicationFrame.this.showRowStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /*
     * (non-Javadoc)
     *
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset
     * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // An empty warehouse number clears both the ID and the name, so the three columns stay
      // consistent.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // A cached record from the selection dialog with the same number is reused. Otherwise the
        // warehouse is looked up by number under the owner, with unit type "WH".
        if (RegulationOutgoApplicationFrame.this.delivWarehRecord == null
            || !RegulationOutgoApplicationFrame.this.delivWarehRecord
                .getField("UNIT_NUM").getString()
                .equals(variant.getString())) {
          VariantHolder unitHolder = new VariantHolder();

          unitHolder.value = new TransientRecordSet();

          VariantHolder exceptionHolder = new VariantHolder();

          try {
            if (SysUnitHelper.get(RegulationOutgoApplicationFrame.this.ownerId,
                variant.toString(), "WH", true,
                RegulationOutgoApplicationFrame.this, unitHolder, exceptionHolder)) {
              RegulationOutgoApplicationFrame.this.delivWarehRecord = ((RecordSet) unitHolder.value)
                  .getRecord(0);
              variant.setString(RegulationOutgoApplicationFrame.this.delivWarehRecord
                  .getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) exceptionHolder.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column,
                RegulationOutgoApplicationFrame.this.destUnitNumField);
          }
        }

        dataSet.setBigDecimal("DELIV_WAREH_ID",
            RegulationOutgoApplicationFrame.this.delivWarehRecord
                .getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            RegulationOutgoApplicationFrame.this.delivWarehRecord
                .getField("UNIT_NAME").getString());

        // The cached record is used once and then cleared, so a later entry of the same number is
        // looked up again.
        RegulationOutgoApplicationFrame.this.delivWarehRecord = null;
        // Both input panels are scoped to the chosen delivery warehouse.
        RegulationOutgoApplicationFrame.this.productInputPanel
            .setUnitId(RegulationOutgoApplicationFrame.this.masterDataSet
                .getBigDecimal("DELIV_WAREH_ID"));
        RegulationOutgoApplicationFrame.this.productBxiInputPanel
            .setUnitId(RegulationOutgoApplicationFrame.this.masterDataSet
                .getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /*
     * (non-Javadoc)
     *
     * @see
     * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
     * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The picker is opened with an add or modify context, depending on whether the row is new.
      // The chosen record is cached for validate, so it does not need a second lookup.
      if ((recordSet = SysOwnerUnitSelectDialog.select(
          RegulationOutgoApplicationFrame.this,
          RegulationOutgoApplicationFrame.this.ownerId, "WH", null, false,
          true, dataSet.isEditingNewRow() ? "REGULATION_OUTGO_APPLICATION_ADD"
              : "REGULATION_OUTGO_APPLICATION_MODIFY")) != null) {
        RegulationOutgoApplicationFrame.this.delivWarehRecord = recordSet
            .getRecord(0);

        Variant variant = new Variant(16);

        variant.setString(RegulationOutgoApplicationFrame.this.delivWarehRecord
            .getField("UNIT_NUM").getString());

        return variant;
      }

      // Returning null leaves the column unchanged when the dialog is cancelled.
      return null;
    }
  }

  private class MasterDataSetDestUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    /*
     * (non-Javadoc)
     *
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset
     * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // The unit scope is refreshed only while a panel that uses it is visible.
      if (RegulationOutgoApplicationFrame.this.pssInfoPanel.isVisible()
          || RegulationOutgoApplicationFrame.this.productInputPanel.isVisible())
        RegulationOutgoApplicationFrame.this.updateUnitScope();

      RegulationOutgoApplicationFrame.this.showRowStatus();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset
     * .DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // If the user does not agree to clear the details, the old destination number is put back
      // into the variant. Otherwise the change is validated.
      if (RegulationOutgoApplicationFrame.this.clearDetailsIfChanged(DataModel
          .getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM"))) {
        if (variant.getString().length() == 0) {
          variant.setNull(1);
          dataSet.setAssignedNull("DEST_UNIT_ID");
          dataSet.setAssignedNull("DEST_UNIT_NAME");
        } else {
          // The destination unit is looked up under the transport unit, so a transport unit number
          // must be entered first. Without one, focus moves to that field and the value is left as
          // entered.
          if (RegulationOutgoApplicationFrame.this.masterDataSet
              .isNull("TRAN_UNIT_NUM")
              || RegulationOutgoApplicationFrame.this.masterDataSet
                  .getString("TRAN_UNIT_NUM").length() == 0) {
            JOptionPane.showMessageDialog(
                RegulationOutgoApplicationFrame.this,
                MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault()
                        .getCaption("TRAN_UNIT.TRAN_UNIT_NUM")),
                RegulationOutgoApplicationFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
            RegulationOutgoApplicationFrame.this.tranUnitNumField
                .requestFocusInWindow();
            return;
          }

          if (RegulationOutgoApplicationFrame.this.destUnitRecord == null
              || !RegulationOutgoApplicationFrame.this.destUnitRecord
                  .getField("UNIT_NUM").getString()
                  .equals(variant.getString())) {
            VariantHolder unitHolder = new VariantHolder();

            unitHolder.value = new TransientRecordSet();

            VariantHolder exceptionHolder = new VariantHolder();

            try {
              if (SysUnitHelper
                  .get(dataSet.getBigDecimal("TRAN_UNIT_ID"),
                      variant.toString(), "VE", true,
                      RegulationOutgoApplicationFrame.this, unitHolder,
                      exceptionHolder)) {
                RegulationOutgoApplicationFrame.this.destUnitRecord = ((RecordSet) unitHolder.value)
                    .getRecord(0);
                variant.setString(RegulationOutgoApplicationFrame.this.destUnitRecord
                    .getField("UNIT_NUM").getString());
              } else {
                throw new Exception((String) exceptionHolder.value);
              }
            } catch (Exception e) {
              throw new DataAwareException(
                  1004, e.getMessage(),
                  column, RegulationOutgoApplicationFrame.this.tranUnitNumField);
            }
          }

          // The destination cannot be the owner itself. The value is nulled, the source unit
          // columns are cleared, and focus returns to the destination field.
          if (RegulationOutgoApplicationFrame.this.destUnitRecord
              .getField("UNIT_ID").getNumber()
              .compareTo(RegulationOutgoApplicationFrame.this.ownerId) == 0) {
            JOptionPane.showMessageDialog(
                RegulationOutgoApplicationFrame.this,
                MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_FIELD_IS_INVALID"), DataModel
                    .getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")),
                RegulationOutgoApplicationFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
            variant.setNull(1);
            dataSet.setAssignedNull("SRC_UNIT_ID");
            dataSet.setAssignedNull("SRC_UNIT_NAME");
            RegulationOutgoApplicationFrame.this.destUnitNumField
                .requestFocusInWindow();
            return;
          }

          dataSet.setBigDecimal("DEST_UNIT_ID",
              RegulationOutgoApplicationFrame.this.destUnitRecord.getField(
                  "UNIT_ID").getNumber());
          dataSet.setString("DEST_UNIT_NAME",
              RegulationOutgoApplicationFrame.this.destUnitRecord.getField(
                  "UNIT_NAME").getString());
          // A new destination invalidates the receiving warehouse, so its ID, number and name are
          // cleared.
          RegulationOutgoApplicationFrame.this.destUnitRecord = null;
          dataSet.setAssignedNull("RCV_WAREH_ID");
          dataSet.setAssignedNull("RCV_WAREH_NUM");
          dataSet.setAssignedNull("RCV_WAREH_NAME");

          // The destination's domain record is fetched only when the destination ID differs from
          // the cached one. It is set to null when the lookup finds nothing.
          if (RegulationOutgoApplicationFrame.this.cachedDestUnitRecord == null
              || RegulationOutgoApplicationFrame.this.cachedDestUnitRecord
                  .getField("UNIT_ID").getNumber()
                  .compareTo(dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
            VariantHolder unitHolder = new VariantHolder();

            unitHolder.value = new TransientRecordSet();

            VariantHolder exceptionHolder = new VariantHolder();
            SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SysDomain.class);

            try {
              if (sysDomain.get(dataSet.getBigDecimal("DEST_UNIT_ID"),
                  unitHolder, exceptionHolder))
                RegulationOutgoApplicationFrame.this.cachedDestUnitRecord = ((RecordSet) unitHolder.value)
                    .getRecord(0);
              else
                RegulationOutgoApplicationFrame.this.cachedDestUnitRecord = null;
            } catch (Exception e) {
              throw new DataAwareException(
                  1004, e.getMessage(),
                  column, null);
            }
          }
        }
      } else
        variant.setString(dataSet.getString("DEST_UNIT_NUM"));
    }
  }

}
