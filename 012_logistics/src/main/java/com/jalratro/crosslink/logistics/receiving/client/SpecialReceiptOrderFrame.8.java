package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SpecialReceiptOrderFrame extends MasterDetailFrame {

  private JdbTextField rcvWarehNumField;
  private JLabel infoLabel;
  private JdbTextField delivWarehNumField;
  private JdbTextField relDocNumField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox accumulativeBox;
  private TableScrollPane bxiTableScrollPane;
  private JPanel bxiPanel;
  private TdDataSet detailTdDataSet;
  private TdDataSet boxDataSet;

  private Record currentProduct = null;

  private Record masterRecord = null;

  private Record delivUnitRecord = null;

  private Record delivWarehRecord = null;

  /**
   * The owner id is read once, when the frame is created.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private ReuseAction reuseAction = new ReuseAction();

  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      try {
        // Pending detail edits are posted before the table is switched to another data set, so no
        // half-edited row is left on the set being swapped out.
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        // Posting failed, so the toggle never took effect; flip the box back so it matches the
        // table that is still shown.
        accumulativeBox.setSelected(!accumulativeBox.isSelected()); // 还原选中状态
        // With no exception listener registered the error is rethrown to the caller rather than
        // swallowed.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        } else {
          throw ex;
        }
      }

      if (accumulativeBox.isSelected()) {
        // Accumulative mode shows the detail through the TdDataSet wrapper, and the frame's map
        // records that wrapper for this detail set.
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      pssInfoPanel.setDetailVisible(accumulativeBox.isSelected());

      // Moving to the row the table is already on fires navigation again, so the status and PSS
      // panels refresh against the new data set.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }

  }

  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    public void validate(TdDataSet detailTdDataSet, ReadWriteRow detailRow) {
      // Without both a class code and a spec number no product can be resolved, so PROD_CODE is
      // cleared rather than left pointing at the previous product.
      if (detailRow.getString("PROD_CLS_CODE").length() == 0 || detailRow.getString("SPEC_NUM").length() == 0) {
        detailTdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder resultSet = new VariantHolder();
        resultSet.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          // The spec number is sent with a "#" prefix. The first matching record is taken, and a
          // failed lookup surfaces as a DataSetException carrying the server message.
          if (ProductHelper.getByNumber(new Object[] { detailRow.getString("PROD_CLS_CODE"),
              detailRow.getString("COLOR_CODE"), "#" + detailRow.getString("SPEC_NUM"),
              detailRow.getString("EDITION") }, false, null, resultSet, message)) {
            currentProduct = ((RecordSet) resultSet.value).getRecord(0);
            detailTdDataSet.getDataSet().setString("PROD_CODE",
                currentProduct.getField("PROD_CODE").getString());
          } else {
            throw new Exception((String) message.value);
          }
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }

    }

  }

  private class DetailTdDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      // PSS info is refreshed on navigation only in accumulative mode.
      if (accumulativeBox.isSelected()) {
        sendPssEvent();
      }
    }

  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Ordinary detail rows and box rows are mutually exclusive. Turning box input on empties the
      // plain details, and turning it off empties the boxes; the visible tab follows the mode.
      if (BoolStr.getBoolean(newValue.getString())) {
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == detailPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
      } else {
        boxDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == bxiPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      showRowStatus();
    }

  }

  private class UncheckAction extends AbstractAction {

    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(uncheckAction);
    }

  }

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(suspendAction);
    }

  }

  private class ResumeAction extends AbstractAction {

    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(resumeAction);
    }

  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(redoAction);
    }

  }

  private class ReuseAction extends AbstractAction {

    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(reuseAction);
    }

  }

  private class MasterDataSetEditListener extends EditAdapter {

    /**
     * A new order defaults its owning unit to the logged-in owner from the consumer environment,
     * with box input and multiple implementation switched off.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      dataSet.setString("BXI_ENABLED", "F");
      dataSet.setString("MULTI_IMPL", "F");
    }

  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // A blank warehouse number clears the stored id and name as well.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // A warehouse picked in the lookup dialog is cached in masterRecord, and if its number
        // still matches the typed text the server lookup is skipped.
        if (masterRecord == null || !masterRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder resultSet = new VariantHolder();
          resultSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          try {
            if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), "WH", true,
                SpecialReceiptOrderFrame.this, resultSet, message)) {
              masterRecord = ((RecordSet) resultSet.value).getRecord(0);
              newValue.setString(masterRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) message.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column, rcvWarehNumField);
          }
        }
        dataSet.setBigDecimal("RCV_WAREH_ID", masterRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME", masterRecord.getField("UNIT_NAME").getString());

        // The cache is cleared after every use, so the next typed value is always looked up again.
        masterRecord = null;

        // Product entry panels are scoped to the receiving warehouse, so they are updated whenever
        // it is resolved.
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      }
    }

  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        if (delivWarehRecord == null
            || !delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder resultSet = new VariantHolder();
          resultSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          // Delivery warehouses are searched under the delivery unit, not the owner.
          BigDecimal delivUnitId = dataSet.getBigDecimal("DELIV_UNIT_ID");
          try {
            if (SysUnitHelper.get(delivUnitId, newValue.toString(), "WH", true, SpecialReceiptOrderFrame.this,
                resultSet, message)) {
              delivWarehRecord = ((RecordSet) resultSet.value).getRecord(0);
              newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) message.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column, delivWarehNumField);
          }
        }

        try {
          dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
        } finally {
          // The cache is cleared in finally so that a failed assignment cannot leave a stale
          // warehouse to be reused by the next edit.
          delivWarehRecord = null;
        }
      }
    }

  }

  private class MasterDataSetDelivUnitCodeColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      showRowStatus();

      // Unit scope is resynchronised only when a panel that depends on it is showing.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        syncUnitScope();
      }
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // If the user declines to clear the details, the current value is written back so the column
      // stays unchanged.
      if (!confirmClearDetail(DataModel.getDefault().getCaption("DELIV_UNIT.DELIV_UNIT_CODE"))) {
        newValue.setString(dataSet.getString("DELIV_UNIT_CODE"));
      } else {
        // A blank unit clears the unit fields and, with them, the dependent delivery warehouse.
        if (newValue.getString().length() == 0) {
          newValue.setNull(1);
          dataSet.setAssignedNull("DELIV_UNIT_ID");
          dataSet.setAssignedNull("DELIV_UNIT_NAME");

          dataSet.setAssignedNull("DELIV_WAREH_ID");
          dataSet.setAssignedNull("DELIV_WAREH_NUM");
          dataSet.setAssignedNull("DELIV_WAREH_NAME");
        } else {
          // This reuses the unit picked in the dialog when its code matches the text; otherwise
          // the unit is fetched by the typed value.
          if (delivUnitRecord == null
              || !delivUnitRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {
            VariantHolder resultSet = new VariantHolder();
            resultSet.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            String typeEnum;
            // The receive mode picks the unit type to search: OTHR gives PT, DISR gives VE, and
            // any other mode gives VD. The dialog listener uses the same mapping.
            String rcvMode = dataSet.getString("RCV_MODE");
            if (rcvMode.equals("OTHR")) {
              typeEnum = "PT";
            } else {
              if (rcvMode.equals("DISR")) {
                typeEnum = "VE";
              } else {
                typeEnum = "VD";
              }
            }
            if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), typeEnum, true,
                SpecialReceiptOrderFrame.this, resultSet, message)) {
              delivUnitRecord = ((RecordSet) resultSet.value).getRecord(0);
              newValue.setString(delivUnitRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) message.value);
            }
          }

          dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord.getField("UNIT_NAME").getString());

          // A delivery warehouse is looked up under the delivery unit, so changing the unit always
          // drops the chosen warehouse.
          dataSet.setAssignedNull("DELIV_WAREH_ID");
          dataSet.setAssignedNull("DELIV_WAREH_NUM");
          dataSet.setAssignedNull("DELIV_WAREH_NAME");

          delivUnitRecord = null;
        }
      }
    }

  }

  private class RelDocNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Opening the related document needs a double click, a loaded order and a non-blank related
      // document number.
      if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0
          && relDocNumField.getText().trim().length() > 0) {
        DocHelper.showByKey(SpecialReceiptOrderFrame.this, masterDataSet.getString("REL_DOC_TYPE"), new Object[] {
            masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"), relDocNumField.getText() });
      }
    }

  }

  private class MasterDataSetRcvModeColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Changing the receive mode changes which delivery units are valid, so the user must agree
      // to clear the details first; otherwise the old mode is restored.
      if (!confirmClearDetail(DataModel.getDefault().getCaption("SRO.RCV_MODE"))) {
        newValue.setString(dataSet.getString("RCV_MODE"));
      }
    }

  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The dialog context differs between adding and modifying an order.
      RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet
          .getBigDecimal("UNIT_ID"), "WH", null, false, true,
          masterDataSet.isEditingNewRow() ? "SPECIAL_RECEIPT_ORDER_ADD" : "SPECIAL_RECEIPT_ORDER_MODIFY");
      // If the dialog is cancelled it returns null and the column keeps its value; a selection is
      // cached so that validate can skip the lookup.
      if (rs != null) {
        masterRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(masterRecord.getField("UNIT_NUM").getString());
        return v;
      } else {
        return null;
      }
    }

  }

  private class MasterDataSetDelivUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      String typeEnum;
      String rcvMode = dataSet.getString("RCV_MODE");
      if (rcvMode.equals("OTHR")) {
        typeEnum = "PT";
      } else {
        if (rcvMode.equals("DISR")) {
          typeEnum = "VE";
        } else {
          typeEnum = "VD";
        }
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet
          .getBigDecimal("UNIT_ID"), typeEnum, null, false, true,
          dataSet.isEditingNewRow() ? "SPECIAL_RECEIPT_ORDER_ADD" : "SPECIAL_RECEIPT_ORDER_MODIFY");
      if (rs != null) {
        delivUnitRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return v;
      } else {
        return null;
      }
    }

  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal delivUnitId = dataSet.getBigDecimal("DELIV_UNIT_ID");
      RecordSet rs = SysOwnerUnitSelectDialog.select(SpecialReceiptOrderFrame.this, delivUnitId, "WH", null, false,
          true);
      if (rs != null) {
        delivWarehRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return v;
      } else {
        return null;
      }
    }

  }

}
