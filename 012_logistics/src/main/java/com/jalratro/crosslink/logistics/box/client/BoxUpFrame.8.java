package com.jalratro.crosslink.logistics.box.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Boxing frame with two modes. In validation mode an existing box is looked up by its code and
 * checked, and in the other mode quantities are entered directly. Lookups use remote stubs and
 * report failures as data-aware exceptions tied to the input field.
 */
public class BoxUpFrame extends FunctionFrame {
  private JLabel pckrNumLabel;
  private JdbTextField pckrNumField;
  protected TdDataSet detailTdDataSet;
  protected StorageDataSet progressDataSet;
  protected StorageDataSet masterDataSet;
  protected StorageDataSet detailDataSet;
  protected StorageDataSet optionsDataSet;
  protected ProductInputPanel productInputPanel;
  protected JCheckBox detailSpreadedCheck;
  protected JdbLabel ttlQtyLabel;
  protected JdbLabel ttlValdQtyLabel;
  protected JPanel ttlValdQtyPanel;
  protected JdbTable detailTable;
  protected JRadioButton validationRadio;
  protected StorageDataSet uidDataSet;
  protected JdbTextField locNumField;
  protected JdbTextField boxCodeField;

  protected static ResourceBundle res = ResourceBundle
      .getBundle(BoxUpFrame.class.getPackage().getName() + ".Res");

  protected Record locRecord = null;
  protected RecordSet boxDtlVldRs;

  protected class DetailDeleteAction extends AbstractAction {
    public DetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(
            Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      DataSet set = detailTable.getDataSet();

      if (set == null) {
        set = detailDataSet;
      }

      // With several rows selected, the internal row ids are all collected before anything is
      // deleted. Deleting shifts the visible row positions, so deleting by position inside the
      // first loop would hit the wrong rows.
      if (detailTable.getSelectedRowCount() > 1) {
        int[] selectedRows = detailTable.getSelectedRows();
        long[] rows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          set.goToRow(selectedRows[i]);

          rows[i] = set.getInternalRow();
        }

        for (long row : rows) {
          set.goToInternalRow(row);
          set.deleteRow();
        }
      } else {
        // With one row or none selected, only the current row is deleted.
        set.deleteRow();
      }
    }
  }

  private class ModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // In validation mode TASK_QTY is hidden, QTY becomes read-only and the total label reads
      // from the master set. Otherwise QTY is editable and the total comes from the detail set.
      // Switching modes always resets the frame.
      ttlValdQtyLabel.setVisible(validationRadio.isSelected());
      ttlValdQtyPanel.setVisible(validationRadio.isSelected());
      detailDataSet.getColumn("TASK_QTY").setVisible(
          validationRadio.isSelected() ? 0 : 1);
      detailDataSet.getColumn("QTY").setEditable(
          !validationRadio.isSelected());
      ttlQtyLabel.setDataSet(validationRadio.isSelected() ? masterDataSet
          : detailDataSet);

      reset();
    }
  }

  private class OptionsDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty location number is stored as null, and LOC_ID is cleared with it.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("LOC_ID");
      } else {
        // locRecord may already hold the row picked in the selection dialog. The remote lookup
        // only runs when there is no such row or its LOC_NUM differs from the typed value.
        if (locRecord == null
            || !locRecord.getField("LOC_NUM").getString()
                .equals(newValue.getString())) {
          Location locationStub = (Location) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(Location.class);
          VariantHolder recordSetHolder = new VariantHolder();

          recordSetHolder.value = new TransientRecordSet();

          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!locationStub.get(
                optionsDataSet.getBigDecimal("WAREH_ID"),
                newValue.getString(), recordSetHolder, messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            // Only the first returned record is used.
            locRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, locNumField);
          }
        }

        // locRecord is cleared in the finally block even if setting LOC_ID fails. This makes the
        // next validation look the value up again instead of reusing a stale pick.
        try {
          dataSet.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID")
              .getNumber());
        } finally {
          locRecord = null;
        }
      }
    }
  }

  private class OptionsDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = LocationSelectDialog.select(BoxUpFrame.this,
          dataSet.getBigDecimal("WAREH_ID"), null, false, false);

      if (recordSet != null) {
        // The picked record is kept so the following validate call can skip the remote lookup for
        // the same number. Cancelling the dialog returns null and leaves the value unchanged.
        locRecord = recordSet.getRecord(0);

        Variant result = new Variant(16);

        result.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());

        return result;
      }

      return null;
    }
  }

  private class OptionsDataSetBoxKindColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Kinds AA and BA always need the keyed detail view, so it is attached whenever it is
      // missing. This happens even while loading.
      if (detailTdDataSet.getDataSet() == null
          && (optionsDataSet.getString("BOX_KIND").equals("AA") || optionsDataSet
              .getString("BOX_KIND").equals("BA"))) {
        detailTdDataSet.setDataSet(detailDataSet);
      }

      // The loading flag stops the clearing below from re-entering this listener through other
      // change events.
      if (loading) {
        return;
      }

      loading = true;

      try {
        // A new box kind invalidates the product filter and every entered detail and UID row.
        masterDataSet.setAssignedNull("PROD_CLS_ID");
        masterDataSet.setAssignedNull("COLOR_ID");
        masterDataSet.setAssignedNull("EDITION");

        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } finally {
        loading = false;
      }

      showStatus();
    }
  }

  private class OptionDataSetPckrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // An empty picker number nulls the value and clears both PCKR_ID and PCKR_NAME.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);

        dataSet.setAssignedNull("PCKR_ID");
        dataSet.setAssignedNull("PCKR_NAME");
      } else {
        // boxRecord is reused when it was set by the picker dialog and still matches. Otherwise
        // the personnel number is looked up for the options unit with kind EM.
        if (boxRecord == null
            || !boxRecord.getField("PRSNL_NUM").getString()
                .equals(newValue.getString())) {
          VariantHolder recordSetHolder = new VariantHolder();

          recordSetHolder.value = new TransientRecordSet();

          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!SysPersonnelHelper
                .get(dataSet.getBigDecimal("UNIT_ID"),
                    newValue.toString(), "EM", true, BoxUpFrame.this,
                    recordSetHolder, messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            boxRecord = ((RecordSet) recordSetHolder.value)
                .getRecord(0);

            // The typed value is replaced by the number as returned by the lookup.
            newValue.setString(boxRecord.getField("PRSNL_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, pckrNumField);
          }
        }

        dataSet.setBigDecimal("PCKR_ID",
            boxRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("PCKR_NAME",
            boxRecord.getField("FULL_NAME").getString());
        // The record is dropped after each use, so a later edit never reuses it by accident.
        boxRecord = null;
      }
    }
  }

  private class OptionDataSetPckrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
          BoxUpFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM", null, false,
          true);

      if (recordSet != null) {
        boxRecord = recordSet.getRecord(0);

        Variant result = new Variant(16);

        result.setString(boxRecord.getField("PRSNL_NUM").getString());

        return result;
      }

      return null;
    }
  }

  protected Record prodRecord = null;

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // A product code is resolved only when both PROD_CLS_CODE and SPEC_NUM are filled. If either
      // is empty, PROD_CODE is nulled.
      if (row.getString("PROD_CLS_CODE").length() == 0
          || row.getString("SPEC_NUM").length() == 0) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder recordSetHolder = new VariantHolder();

        recordSetHolder.value = new TransientRecordSet();

        VariantHolder messageHolder = new VariantHolder();

        try {
          // The spec number is passed with a leading "#". Lookup failures surface as
          // DataSetException so the keyed row is rejected.
          if (!ProductHelper.getByNumber(new Object[] {
              row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"), row.getString("EDITION") },
              false, null, recordSetHolder, messageHolder)) {
            throw new Exception((String) messageHolder.value);
          }
          prodRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

          tdDataSet.getDataSet().setString("PROD_CODE",
              prodRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  protected boolean loading = false;

  private class DetailSpreadedCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending edits are posted before the view is swapped. If posting fails, the checkbox is
        // flipped back to match the view still shown. The error goes to the registered exception
        // listeners when there are any, and is rethrown otherwise.
        detailTable.getDataSet().post();
      } catch (DataSetException e1) {
        detailSpreadedCheck.setSelected(!detailSpreadedCheck.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, e1));
          return;
        }
        throw e1;
      }

      if (detailSpreadedCheck.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
      } else {
        // When the view is not spread, the keyed view stays attached for kinds AA and BA and is
        // detached for the others.
        if (!optionsDataSet.getString("BOX_KIND").equals("AA")
            && !optionsDataSet.getString("BOX_KIND").equals("BA")) {
          detailTdDataSet.setDataSet(null);
        }
        detailTable.setDataSet(detailDataSet);
      }

      // Moving to the current row again brings the newly bound view onto the same row.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

      showStatus();
    }
  }

  protected String boxReason;
  protected boolean isLoneBoxValid = false;

  private Record boxRecord = null;

  private class OptionsDataSetBoxCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Box codes are checked only in validation mode, and an empty code is ignored.
      if (!validationRadio.isSelected() || newValue.getString().length() == 0)
        return;
      final String boxCode = newValue.toString();

      Box boxStub = (Box) new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(Box.class);
      VariantHolder recordSetsHolder = new VariantHolder();

      // The holder expects four result sets, and only the first two are filled in beforehand.
      // Index 0 is the box and index 1 holds the detail rows kept for validation.
      TransientRecordSet[] recordSets = new TransientRecordSet[4];
      recordSets[0] = new TransientRecordSet();
      recordSets[1] = new TransientRecordSet();
      recordSetsHolder.value = recordSets;

      VariantHolder messageHolder = new VariantHolder();

      if (!boxStub.get(boxCode, recordSetsHolder, messageHolder)) {
        throw new Exception((String) messageHolder.value);
      }

      final RecordSet boxRecordSet = ((RecordSet[]) recordSetsHolder.value)[0];

      boxDtlVldRs = ((RecordSet[]) recordSetsHolder.value)[1];

      ConditionTree filter = new ConditionTree();

      filter.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode boxCodeCondition = new ConditionLeafNode("BOX_CODE",
          22, "=");

      boxCodeCondition.setString(boxCode);

      filter.addChildLast(filter.getRoot(), boxCodeCondition);

      HashMap<String, Object> params = new HashMap<String, Object>();

      params.put("filter", filter);

      BoxNote boxNoteStub = (BoxNote) new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(BoxNote.class);

      recordSetsHolder.value = new TransientRecordSet();

      if (!boxNoteStub.list(params, recordSetsHolder, messageHolder)) {
        throw new Exception((String) messageHolder.value);
      }

      final RecordSet boxNoteRecordSet = (RecordSet) recordSetsHolder.value;

      // No box note yet: build one from the box record
      if (boxNoteRecordSet.recordCount() == 0) {
        isLoneBoxValid = validationRadio.isSelected();

        HashMap<String, String> fields = new HashMap<String, String>();

        fields.put("BOX_PROG", "PROGRESS");

        RecordSetHelper.loadFromRecordSet(boxNoteRecordSet, boxRecordSet,
            fields);

        boxNoteRecordSet
            .getRecord(0)
            .getField("UNIT_ID")
            .setNumber(
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

        boxNoteRecordSet.getRecord(0).getField("BOX_RSN").setString(boxReason);

        boxNoteRecordSet
            .getRecord(0)
            .getField("BOX_KIND")
            .setString(
                BoolStr.getBoolean(
                    boxNoteRecordSet.getRecord(0).getField("BXI_ENABLED")
                        .getString()) ? "BA" : "BB");

        boxNoteRecordSet.getRecord(0).post();
      }

      // Any progress other than PG needs confirmation, which shows the progress description.
      // Declining nulls the code and returns focus to the box code field, so nothing is loaded.
      if (!boxNoteRecordSet.getRecord(0).getField("PROGRESS").getString()
          .equals("PG")) {
        DataRow row = new DataRow(progressDataSet, "CODE");

        row.setString("CODE", boxNoteRecordSet.getRecord(0)
            .getField("PROGRESS").getString());

        progressDataSet.locate(row, 32);

        if (JOptionPane
            .showConfirmDialog(BoxUpFrame.this, MessageFormat.format(res
                .getString("MSG_VALID_NON_PENDING_PROMT"), progressDataSet
                .getString("DESCRIPTION")), title, 0, 3) != 0) {
          newValue.setAssignedNull();

          boxCodeField.requestFocusInWindow();

          return;
        }
      }

      // The reload is deferred until after this validation returns. The options set is rebuilt
      // inside the run, and doing that while its own column is still being validated would clash
      // with the pending edit.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Old master rows are deleted and their changes merged. This way the reloaded note does
          // not carry pending deletions.
          if (masterDataSet.rowCount() > 0) {
            masterDataSet.deleteAllRows();
            masterDataSet.mergeChanges(false);
          }

          DataSetHelper.loadFromRecordSet(masterDataSet, boxNoteRecordSet);

          // The options are replaced from the note unless a lone box was being validated and a
          // unit is already set.
          if (!isLoneBoxValid || optionsDataSet.isNull("UNIT_ID")) {
            if (optionsDataSet.rowCount() > 0) {
              optionsDataSet.deleteAllRows();
            }

            DataSetHelper.loadFromRecordSet(optionsDataSet, boxNoteRecordSet);
          }

          showStatus();

          productInputPanel.requestFocusInWindow();
        }
      });
    }
  }
}
