package com.jalratro.crosslink.logistics.stocktake.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
  private TdDataSet assortedDataSet;

  private TdDataSet detailTdDataSet;

  private Record selectedRecord = null;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
      "OWNER_ID");

  private RedoAction redoAction = new RedoAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private PostAction postAction = new PostAction();

  private UnpostAction unpostAction = new UnpostAction();

  private javax.swing.JPanel boxedPanel;

  private javax.swing.JPanel assortedPanel;

  private javax.swing.JCheckBox spreadCheckBox;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private StorageDataSet boxDataSet;

  private ProductBxiInputPanel productBxiInputPanel;

  private Record currentRecord = null;

  private Record productRecord = null;

  /**
   * Supplies the picker for the BXI unit code. The first row selected in the "VE" owner-unit
   * dialog is kept in selectedRecord. The change listener then reuses it instead of looking the
   * code up again. Returns null when the dialog is cancelled.
   */
  private class MasterDataSetBxiUnitCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRows = null;

      if ( (selectedRows = SysOwnerUnitSelectDialog.select(
          PendingStockAdjustmentNoteFrame.this,
          ownerId, "VE", null,
          false, true, "PENDING_STOCK_ADJUSTMENT_NOTE_ADD")) !=
          null) {
        selectedRecord = selectedRows.getRecord(0);

        Variant var = new Variant(16);

        var.setString(selectedRecord.getField("UNIT_CODE").getString());

        return var;
      }
      return null;
    }
  }

  private class MasterDataSetBxiUnitCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet,
                         Column column,
                         Variant newVal) {
      // An empty code clears the unit id and name along with the code itself.
      if (newVal.getString().length() == 0) {
        newVal.setNull(1);
        dataSet.setAssignedNull("BXI_UNIT_ID");
        dataSet.setAssignedNull("BXI_UNIT_NAME");
      }
      else {
        // A server lookup is needed only when the typed code does not match the record already
        // picked in the dialog. After a successful lookup the code is rewritten from the record
        // returned by the server.
        if ( (selectedRecord == null) ||
            ! (selectedRecord.getField("UNIT_CODE").getString().equals(newVal.
            getString()))) {
          VariantHolder vh1 = new VariantHolder();
          vh1.value = new TransientRecordSet();
          VariantHolder vh2 = new VariantHolder();

          try {
            if (!SysUnitHelper.get(ownerId,
                newVal.toString(), "VE", true, PendingStockAdjustmentNoteFrame.this,
                vh1,
                vh2)) {
              throw new Exception( (String) vh2.value);
            }
            selectedRecord = ( (RecordSet) vh1.value).getRecord(0);
            newVal.setString(selectedRecord.getField("UNIT_CODE").getString());
          }
          catch (Exception ex) {
            // Lookup failures are raised as DataAwareException tied to this column, so the error
            // is reported against the edited field.
            throw new DataAwareException(1004,
                                         ex.getMessage(),
                                         column);
          }
        }
        dataSet.setBigDecimal("BXI_UNIT_ID",
                              selectedRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("BXI_UNIT_NAME",
                          selectedRecord.getField("UNIT_NAME").getString());
        // Cleared after each use so that a stale pick is never matched against a later, different
        // entry.
        selectedRecord = null;
      }
    }
  }

  /**
   * New notes start with the current owner's id, code and name, taken from the consumer
   * environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
    }
  }

  /**
   * Toggles the detail grid between the plain detail rows and the spread view through
   * detailTdDataSet. The pending detail edit is posted first so that no half-edited row is carried
   * across the switch.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      try {
        detailTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // When the post fails, the checkbox state is flipped back so it still matches the view
        // that stays on screen. The error goes to any registered exception listeners and is
        // rethrown only when none are registered.
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(detailDataSet, detailTable, ex));
        }
        else {
          throw ex;
        }
        return;
      }
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        // Registering detailTdDataSet under detailDataSet in detailTdDataSets makes the frame
        // treat the spread view as the active detail set. It is removed again when the spread view
        // is turned off.
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Going back to the current row refreshes bindings for the dataset the table has just been
      // switched to, before the status displays are redrawn.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  /**
   * Resolves the warehouse number in two steps. The first looks up the "WH" owner unit under the
   * note's UNIT_ID, and the second reads that unit's warehouse settings for LOC_ADOPTED.
   */
  private class MasterDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVal) throws
        Exception, DataSetException {
      // An empty number clears the warehouse id, name and LOC_ADOPTED.
      if (newVal.getString().toString().length() == 0) {
        newVal.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        dataSet.setAssignedNull("LOC_ADOPTED");
      }
      else {
        // currentRecord works as a one-shot cache, in the same way selectedRecord does for the BXI
        // unit. It is cleared at the end, so the next validation looks the number up again.
        if ( (currentRecord == null) ||
            ! (currentRecord.getField("UNIT_NUM").getString().equals(newVal.
            getString()))) {
          SysOwnerUnit sysOwnerUnit = (SysOwnerUnit) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(SysOwnerUnit.class);
          VariantHolder vh1 = new VariantHolder();
          vh1.value = new TransientRecordSet();
          VariantHolder vh2 = new VariantHolder();
          if (!sysOwnerUnit.get(dataSet.getBigDecimal("UNIT_ID"), newVal.getString(),
              "WH",
                                vh1, vh2)) {
            throw new Exception( (String) vh2.value);
          }
          currentRecord = ( (RecordSet) vh1.value).getRecord(0);
        }
        Warehouse sysWarehouse;
        sysWarehouse = (Warehouse) new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession()).newStub(
            Warehouse.class);
        VariantHolder vh1 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        VariantHolder vh2 = new VariantHolder();
        if (!sysWarehouse.get(
                                currentRecord.getField("UNIT_ID").getNumber(),
                                vh1,
                                vh2)) {
          throw new Exception( (String) vh2.value);
        }
        RecordSet result = (RecordSet) vh1.value;
        dataSet.setString("LOC_ADOPTED",
                          result.getRecord(0).getField("LOC_ADOPTED").getString());
        Record wh = null;
        dataSet.setBigDecimal("WAREH_ID",
                              currentRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",
                          currentRecord.getField("UNIT_NAME").getString());
        // Once the warehouse changes, both input panels are pointed at the new WAREH_ID. All
        // detail, assorted and box rows are dropped, because they belonged to the previous
        // warehouse.
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        detailDataSet.deleteAllRows();
        assortedDataSet.deleteAllRows();
        boxDataSet.deleteAllRows();
        currentRecord = null;
      }
    }

    public void changed(DataSet dataSet, Column column, Variant newVal) {
      if (pssInfoPanel.isVisible()||productInputPanel.isVisible()) {
        refreshInfoPanels();
      }
      PendingStockAdjustmentNoteFrame.this.showRowStatus();
    }
  }

  /**
   * Each stock form keeps only the detail dataset that matches it and shows that tab. BULK keeps
   * detailDataSet, ASSORTED keeps assortedDataSet, and both boxed forms keep boxDataSet. The rows
   * in the other datasets are deleted. Any other value leaves every dataset untouched.
   */
  private class MasterDataSetStkFormColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newVal) {
      String stkForm = newVal.getString();

      if (stkForm.equals(StockForm.BULK)) {
        boxDataSet.deleteAllRows();
        assortedDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      else if (stkForm.equals(StockForm.ASSORTED)) {
        boxDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
      }
      else if (stkForm.equals(StockForm.BULK_BOXED)
               || stkForm.equals(StockForm.ASSORTED_BOXED)) {
        assortedDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != boxedPanel) {
          detailPane.setSelectedComponent(boxedPanel);
        }
      }

      showRowStatus();
    }
  }

  /**
   * Builds PROD_CODE from the spread-view key columns. A lookup is made only when both
   * PROD_CLS_CODE and SPEC_NUM are filled in. The spec number is sent with a "#" prefix. The first
   * product returned is used, and if either key is blank, PROD_CODE is set to null.
   */
  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      if ( (row.getString("PROD_CLS_CODE").length() != 0) &&
          (row.getString("SPEC_NUM").length() != 0)) {
        VariantHolder vh1 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        VariantHolder vh2 = new VariantHolder();
        Object[] criterion = new Object[] {
            row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"),
            "#" + row.getString("SPEC_NUM"),
            row.getString("EDITION")
        };

        try {
          if (!ProductHelper.getByNumber(criterion, false,
                                         null, vh1, vh2)) {
            throw new Exception( (String) vh2.value);
          }
          productRecord = ( (RecordSet) vh1.value).getRecord(0);
          dataSet.getDataSet().setString("PROD_CODE",
                                         productRecord.getField("PROD_CODE").
                                         getString());
        }
        catch (Exception ex) {
          // Lookup failures are rethrown as DataSetException, so the row being edited is rejected.
          throw new DataSetException(ex.getMessage());
        }
      }
      else {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  /**
   * Selection events are sent only while the spread view is active.
   */
  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent ev) {
      if (spreadCheckBox.isSelected()) {
        sendSelectionEvent();
      }
    }
  }

  /**
   * Each of the following actions simply passes itself to runAction. Its caption comes from the
   * data model.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(redoAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(resumeAction);
    }
  }

  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(postAction);
    }
  }

  /**
   * The caption is the REVERSE_ACTION pattern filled in with the POST_ACCOUNT caption.
   */
  private class UnpostAction extends AbstractAction {
    UnpostAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"),
                                 new Object[] {
                                 DataModel.getDefault().getCaption(
          "POST_ACCOUNT")}), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runAction(unpostAction);
    }
  }
}
