package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TransferNoteFrame extends MasterDetailFrame {

  private static final String COLUMN_UNIT_ID = "UNIT_ID";
  private static final String COLUMN_UNIT_CODE = "UNIT_CODE";
  private static final String COLUMN_UNIT_NAME = "UNIT_NAME";

  private static final String COLUMN_DELIV_WAREH_NUM = "DELIV_WAREH_NUM";
  private static final String COLUMN_RCV_UNIT_ID = "RCV_UNIT_ID";
  private static final String COLUMN_RCV_UNIT_CODE = "RCV_UNIT_CODE";
  private static final String COLUMN_RCV_UNIT_NAME = "RCV_UNIT_NAME";
  private static final String COLUMN_RCV_FSCL_UNIT_ID = "RCV_FSCL_UNIT_ID";
  private static final String COLUMN_RCV_FSCL_UNIT_CODE =
      "RCV_FSCL_UNIT_CODE";
  private static final String COLUMN_RCV_FSCL_UNIT_NAME =
      "RCV_FSCL_UNIT_NAME";
  private static final String COLUMN_RCV_WAREH_ID = "RCV_WAREH_ID";
  private static final String COLUMN_RCV_WAREH_NUM = "RCV_WAREH_NUM";
  private static final String COLUMN_RCV_WAREH_NAME = "RCV_WAREH_NAME";
  private static final String COLUMN_TFN_TYPE = "TFN_TYPE";

  private static final String COLUMN_UNIT_HIER_ID = "UNIT_HIER_ID";
  private static final String COLUMN_BXI_ENABLED = "BXI_ENABLED";
  private static final String COLUMN_DR_DIFF_JGD = "DR_DIFF_JGD";

  //ENV Constants 环境变量常数
  private static final String MODE_DELIVERER = "DELIVER";
  private static final String MODE_RECEIVER = "RECEIVER";
  private static final String MODE_DELIVERER_AND_RECEIVER =
      "DELIVER AND RECEIVER";

  //Managed Resources
  private JdbTextField rcvWarehNumField;
  private JCheckBox bxiAssisInputCheck;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private JPanel panel;
  private JComboBox unitHierCombo;
  private JPanel auxPanel;
  private JLabel statusLabel;
  private PropertyListPanel propertyListPanel;
  private StorageDataSet productClassDataSet;

  private Record delivWarehRecord = null;
  private Record rcvWarehRecord = null;
  private String delivWarehTypes;
  private String rcvWarehTypes;
  private boolean unitHierFilterEnabled = false;

  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  private TfnTypeControl tfnTypeControl = new TfnTypeControl();
  private String accessMode;

  /**
   * Each action hands itself to runAction, which decides what to do by the instance it receives.
   */
  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class UncheckAction extends AbstractAction {

    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  /** RestartReceiveAction */
  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("RESTART_ACTION"), new Object[] {
          DataModel.getDefault().getCaption("RECEIVE")}), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(restartReceiveAction);
    }
  }

  /**
   * 单位层级过滤下拉框变更时刷新明细列
   */
  private class UnitHierFilterComboActionListner implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      refreshDetailColumns();
    }
  }

  /** MasterDataSetEditListener */
  private class MasterDataSetEditListener extends EditAdapter {

    // This method is called by the DataSet after a new row is inserted.
    public void inserted(final DataSet ds) {
     // New rows default to the owner unit of the current session.
     ds.setBigDecimal(COLUMN_UNIT_ID, (BigDecimal) Consumer.getDefaultConsumer().
                      getEnv("OWNER_ID"));
     ds.setString(COLUMN_UNIT_CODE, (String)
                  Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
     ds.setString(COLUMN_UNIT_NAME, (String)
                  Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      //属性列表面板的属性分配一个新的空的记录集
      try {
        // The property panel is reset to an empty set for the new row; a failure here is ignored
        // so the insert still completes.
        propertyListPanel.load(null);
      }
      catch (Exception e) {}

      // The hierarchy id is preset from the combo only when filtering is enabled and a non-empty
      // code is selected.
      if (unitHierFilterEnabled) {
        String unitHierId = (String) ( (CodeValue) unitHierCombo.getSelectedItem()).code;
        if (unitHierId != null && unitHierId.length() > 0)
          ds.setString(COLUMN_UNIT_HIER_ID, unitHierId);
      }

      if (productClassDataSet.rowCount() == 1) {
        // The type is set later on the event thread rather than inside the insert callback. It is
        // used only when exactly one product class row exists, so it can be picked without asking
        // the user.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ds.setString(COLUMN_TFN_TYPE,
                         productClassDataSet.
                         getString(COLUMN_TFN_TYPE));
          }
        });

      }

    }
  }

  /**
   * Holds the settings for one transfer type, as read from the product class data set.
   */
  class TfnTypeControl {

    String tfnType;
    boolean fsclDateReqd; //是否需要会计日期
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;

    TfnTypeControl() {
      reset();
    }

    void reset() {

      this.fsclDateReqd = false;
      this.drDiffJgd = null;
      this.bxiEnabled = false;

      this.drDiffJgdAlt = false;
      // Unlike the other flags, this one defaults to true when no type row is found.
      this.bxiEnabledAlt = true;

    }

    void load(String tfnTypeId, DataSet dataSet) {
      this.tfnType = tfnTypeId;

      // Reset runs before the lookup, so an unknown type leaves the defaults set there rather than
      // the values of the previous type.
      reset();

      DataRow key = new DataRow(dataSet, new String[] {
                                COLUMN_TFN_TYPE});
      key.setString(COLUMN_TFN_TYPE, tfnTypeId);

      // 32: locate the first matching row
      if (dataSet.locate(key, 32)) {
        fsclDateReqd = BoolStr.getBoolean(dataSet.getString(
            "FSCL_DATE_REQD"));
        drDiffJgd = dataSet.getString("DR_DIFF_JGD");
        drDiffJgdAlt = BoolStr.getBoolean(dataSet.getString(
            "DR_DIFF_JGD_ALT"));
        bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString(
            "BXI_ENABLED_ALT"));

      }
    }

  }

  private class MasterDataSetTfnTypeColumnChangeListener extends
      ColumnChangeAdapter {

    // This method is called by the DataSet when any value has been changed.
    public void changed(DataSet dataSet, Column column, Variant changedTo) {

      // Declining to clear the details reverts the proposed value and skips reloading the type
      // settings.
      if (!confirmClearDetails(DataModel.getDefault().getCaption(
                               "TFN.TFN_TYPE")))
        {
          changedTo.setString(dataSet.getString("IBC_TYPE"));
          return;
        }

      // Type settings are read from the product class rows, and the defaults they give are copied
      // onto the master row.
      tfnTypeControl.load(changedTo.getString(), productClassDataSet);

      dataSet.setString(COLUMN_BXI_ENABLED,
                        BoolStr.getString(tfnTypeControl.bxiEnabled));
      dataSet.setString(COLUMN_DR_DIFF_JGD, tfnTypeControl.drDiffJgd);

    }

  }

  private class MasterDataSetUnitHierIdColumnChangeListener extends
      ColumnChangeAdapter {

    // This method is called by the DataSet before any value is changed.
    public void validate(DataSet dataSet, Column column, Variant changedTo) throws
        Exception, DataSetException {

      if (!confirmClearDetails(DataModel.getDefault().getCaption(
                               "TFN.UNIT_HIER_ID")))
        {
          // Declining to clear the details keeps the old hierarchy id.
          changedTo.setString(dataSet.getString(COLUMN_UNIT_HIER_ID));
        }
      else {

        // 清空发货仓库和收货仓库
        dataSet.setAssignedNull(COLUMN_DELIV_WAREH_NUM);
        dataSet.setAssignedNull(COLUMN_RCV_WAREH_NUM);

        showRowStatus();

      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    // This method is called by the DataSet when the value is needed to customize the editing.
    public Variant customEdit(DataSet ds, Column column) {

      BigDecimal
          unitId = ds.getBigDecimal(COLUMN_UNIT_ID);

      // Only deliverer modes pass a whitelist context to the dialog; any other mode passes an
      // empty string.
      boolean
          allowAddToWhitelist = accessMode.equals(MODE_DELIVERER) ||
          accessMode.equals(MODE_DELIVERER_AND_RECEIVER);

      String warehouseHierId =
          ds.getString(COLUMN_UNIT_HIER_ID);

      RecordSet recs = null;

      // With a hierarchy id the hierarchy dialog is used, and ";PT" is added to the allowed types
      // for that dialog only. Without a hierarchy id the owner-unit dialog is used with the plain
      // type list.
      if (warehouseHierId.length() != 0)
        recs = SysHierarchyUnitSelectDialog.select(
            TransferNoteFrame.this,
            unitId,
            warehouseHierId,
            ( (delivWarehTypes.concat(";PT")).split(";")),
            delivWarehTypes.split(";"), false,
            allowAddToWhitelist ?
            (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
             "TRANSFER_NOTE_MODIFY") : "");
      else {
        recs = SysOwnerUnitSelectDialog.select(
            TransferNoteFrame.this,
            unitId,
            delivWarehTypes,
            "WAREH_OF_DELIV_MODE",
            "TRAN", null, false, true,
            allowAddToWhitelist ?
            (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
             "TRANSFER_NOTE_MODIFY") : "");
      }

      if (recs != null) {
        // Only the first record is used, and it is kept so that the change listener can reuse it
        // without a second lookup.
        delivWarehRecord = recs.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(recs.getRecord(0).getField("UNIT_NUM").getString());

        return v;
      }
      else {
        // Returning null means the dialog produced no selection.
        return null;
      }

    }

  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    // This method is called by the DataSet when the value is needed to customize the editing.
    public Variant customEdit(DataSet ds, Column column) {

      String warehouseHierId =
          ds.getString(COLUMN_UNIT_HIER_ID);

      BigDecimal
          unitId = ds.getBigDecimal(COLUMN_UNIT_ID);

      // Only receiver modes pass a whitelist context to the dialog; any other mode passes an empty
      // string.
      boolean
          allowAddToWhitelist = accessMode.equals(MODE_RECEIVER) ||
          accessMode.equals(MODE_DELIVERER_AND_RECEIVER);

      RecordSet recs = null;

      if (warehouseHierId.length() != 0) {

        recs = SysHierarchyUnitSelectDialog.select(
            TransferNoteFrame.this,
            unitId,
            warehouseHierId,
            ( (rcvWarehTypes.concat(";PT")).split(";")),
            rcvWarehTypes.split(";"), false,
            allowAddToWhitelist ?
            (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
             "TRANSFER_NOTE_MODIFY") : "");

      }
      else {

        recs = SysOwnerUnitSelectDialog.select(
            TransferNoteFrame.this,
            unitId,
            rcvWarehTypes,
            "WAREH_OF_RCV_MODE",
            "TRAN", null, false, true,
            allowAddToWhitelist ?
            (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
             "TRANSFER_NOTE_MODIFY") : "");

      }

      if (recs != null) {
        // Only the first record is used, and it is kept so that the validate step can skip the
        // server lookup when the number matches.
        rcvWarehRecord = recs.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(recs.getRecord(0).getField("UNIT_NUM").getString());

        return v;
      }
      else {
        return null;
      }

    }

  }

  /**
   * Validates a receiving warehouse number and fills in its owner, fiscal unit, address and
   * contact columns.
   */
  private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

    // This method is called by the DataSet after any value is changed.
    public void changed(DataSet dataSet, Column column, Variant changedTo) {

      // Warehouse scope is synced only when one of the product panels is shown.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        syncWarehouseScope();

    }

    // This method is called by the DataSet before any value is changed.
    public void validate(DataSet dataSet, Column column,
                         Variant changedTo) throws Exception {

      if (! (confirmClearDetails(DataModel.getDefault().getCaption(
                                 "RCV_WAREH" + '.' +
                                 "RCV_WAREH_NUM")))) {
        // When the user declines to clear the details, the proposed value is overwritten with the
        // current one, so the edit has no effect.
        changedTo.setString(dataSet.getString(COLUMN_RCV_WAREH_NUM));

      }
      else {

        // A null or empty value takes the else branch, which clears every receiving, fiscal and
        // address column instead of looking anything up.
        if (! (changedTo.isNull() || changedTo.getString().length() == 0)) {

          // The receiving warehouse number is trimmed before it is compared, so a value padded
          // with spaces still counts as equal to the delivering warehouse and is rejected.
          if (changedTo.getString().trim().equals(masterDataSet.
              getString(COLUMN_DELIV_WAREH_NUM)))
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                DataModel.getDefault().getCaption("RCV_WAREH" + '.' +
                "RCV_WAREH_NUM"),
                DataModel.getDefault().getCaption("DELIV_WAREH" + '.' +
                "DELIV_WAREH_NUM")));

          String warehouseHierId = dataSet.getString(COLUMN_UNIT_HIER_ID);

          VariantHolder holder = new VariantHolder();
          VariantHolder v = new VariantHolder();
          boolean succeeded = true;

          // The lookup runs only when the typed number differs from the record picked in the
          // dialog, so a value chosen through the dialog reuses that record instead of querying
          // the server again.
          if (rcvWarehRecord == null ||
              (!rcvWarehRecord.getField("UNIT_NUM").getString().equals(
              changedTo.getString()))) {

            try {

              holder.value = new TransientRecordSet();

              if (warehouseHierId != null && warehouseHierId.length() != 0) {

                succeeded = ( (SysUnitHierarchy) (new RMIProxy(Consumer.
                    getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.
                    class))).getNode(
                    warehouseHierId, dataSet.getBigDecimal(
                                 COLUMN_UNIT_ID),
                    changedTo.getString(),
                    rcvWarehTypes.split(";"), holder, v);

                if (!succeeded)
                  throw new Exception( (String) v.value);

                rcvWarehRecord = ( (RecordSet) holder.value).getRecord(0);

              }
              else {

                succeeded = SysUnitHelper.get(
                    dataSet.getBigDecimal(
                    COLUMN_UNIT_ID),
                    changedTo.toString(),
                    rcvWarehTypes, true,
                    TransferNoteFrame.this, holder, v);

                if (!succeeded)
                  throw new Exception( (String) v.value);

                rcvWarehRecord = ( (RecordSet) holder.value).getRecord(0);

                // In this branch the entered value is replaced by the unit number the helper
                // found, so the column stores the canonical number rather than the raw input.
                changedTo.setString(rcvWarehRecord.getField("UNIT_NUM").
                                    getString());

              }

            }
            catch (Exception e) {

              // Any lookup failure is rethrown as a data-aware error tied to the column and the
              // receiving warehouse field, so the message is attached to that editor.
              throw new DataAwareException(1004,
                                           e.getMessage(),
                                           column, rcvWarehNumField);

            }

          }

          // The warehouse record supplies the owner, fiscal unit and delivery address; the unit
          // record alone supplies only the warehouse id and name.
          Warehouse warehouse = (Warehouse) (new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Warehouse.class));
          holder.value = new TransientRecordSet();

          if (!warehouse.get(
              rcvWarehRecord.getField("UNIT_ID").getNumber(),
              holder, v))
            throw new Exception( (String) v.value);

          Record warehouseRecord = ( (RecordSet) holder.value).getRecord(0);

          // The fiscal unit columns are written only when the warehouse has a fiscal unit;
          // otherwise their earlier values stay in place.
          if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
            dataSet.setBigDecimal(COLUMN_RCV_FSCL_UNIT_ID,
                                  warehouseRecord.getField("FSCL_UNIT_ID").
                                  getNumber());
            dataSet.setString(COLUMN_RCV_FSCL_UNIT_CODE,
                              warehouseRecord.getField("FSCL_UNIT_CODE").
                              getString());
            dataSet.setString(COLUMN_RCV_FSCL_UNIT_NAME,
                              warehouseRecord.getField("FSCL_UNIT_NAME").
                              getString());

          }

          dataSet.setBigDecimal(COLUMN_RCV_UNIT_ID,
                                warehouseRecord.getField("OWNER_ID").
                                getNumber());
          dataSet.setString(COLUMN_RCV_UNIT_CODE,
                            warehouseRecord.getField("OWNER_CODE").
                            getString());
          dataSet.setString(COLUMN_RCV_UNIT_NAME,
                            warehouseRecord.getField("OWNER_NAME").
                            getString());

          dataSet.setBigDecimal(COLUMN_RCV_WAREH_ID,
                                rcvWarehRecord.getField("UNIT_ID").
                                getNumber());
          dataSet.setString(COLUMN_RCV_WAREH_NAME,
                            rcvWarehRecord.getField("UNIT_NAME").
                            getString());
          // The delivery address and receiver contact are taken from the receiving warehouse
          // record.
          dataSet.setString("DELIV_PSTD", warehouseRecord.getField("POSTCODE").
                            getString());
          dataSet.setString("DELIV_PVN", warehouseRecord.getField("PROVINCE").
                            getString());
          dataSet.setString("DELIV_CTY", warehouseRecord.getField("CITY").
                            getString());
          dataSet.setString("DELIV_DIST", warehouseRecord.getField("DISTRICT").
                            getString());
          dataSet.setString("DELIV_ADDR", warehouseRecord.getField("ADDRESS").
                            getString());
          dataSet.setString("RCVR_NAME", warehouseRecord.getField("LM_NAME").
                            getString());
          dataSet.setString("RCVR_TEL_NUM", warehouseRecord.getField("TEL_NUM").
                            getString());

          // Clearing the cached record means the next typed value is always looked up again, and a
          // stale dialog pick cannot leak into a later edit.
          rcvWarehRecord = null;

        }
        else {

          // The proposed value is forced to null, so an empty string is never stored as a
          // warehouse number.
          changedTo.setNull(1);
          dataSet.setAssignedNull(COLUMN_RCV_WAREH_ID);
          dataSet.setAssignedNull(COLUMN_RCV_WAREH_NAME);
          dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_ID);
          dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_CODE);
          dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_NAME);
          dataSet.setAssignedNull(COLUMN_RCV_UNIT_ID);
          dataSet.setAssignedNull(COLUMN_RCV_UNIT_CODE);
          dataSet.setAssignedNull(COLUMN_RCV_UNIT_NAME);

          dataSet.setAssignedNull("DELIV_PSTD");
          dataSet.setAssignedNull("DELIV_PVN");
          dataSet.setAssignedNull("DELIV_CTY");
          dataSet.setAssignedNull("DELIV_DIST");
          dataSet.setAssignedNull("DELIV_ADDR");
          dataSet.setAssignedNull("RCVR_NAME");
          dataSet.setAssignedNull("RCVR_TEL_NUM");

        }

      }

    }
  }

}
