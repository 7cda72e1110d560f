package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class PurchaseIntentFrame extends MasterDetailFrame {
  private JdbTextField venderNumField;
  private JMenuItem menuItem;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private TdDataSet bxiDataSet;
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");
  private String dataPrivilegeField = "";
  private Record venderUnitRecord = null;
  private Record companyRecord = null;
  private Record tranUnitRecord;

  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private TurnToSalesAction turnToSalesAction = new TurnToSalesAction();
  private JdbTextField tranUnitNumField;

  private class MasterDataSetTranUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if ( (rs = SysOwnerUnitSelectDialog.select(
          PurchaseIntentFrame.this, ownerId, "VD", null, false, true)) != null) {
        tranUnitRecord = rs.getRecord(0);
        Variant v = new Variant(16);
        v.setString(tranUnitRecord.getField("UNIT_NUM").getString());
        return v;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetTranUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number clears the transit unit: the value becomes null and the dependent id and
      // name are set to assigned null so the row has no leftover unit.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("TRAN_UNIT_ID");
        dataSet.setAssignedNull("TRAN_UNIT_NAME");
      }
      else {
        // The dialog in customEdit already fetched the record, so a matching UNIT_NUM means no
        // second server lookup; a typed number that differs from the cached one is looked up
        // instead.
        if (tranUnitRecord == null ||
            !tranUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder msgHolder = new VariantHolder();
          try {
            if (SysUnitHelper.get(ownerId, newValue.toString(), "VD", true,
                PurchaseIntentFrame.this,
                rsHolder, msgHolder)) {
              tranUnitRecord = ( (RecordSet) rsHolder.value).getRecord(0);
              // The stored number is replaced with the one returned by the lookup, so the column
              // keeps the unit's own spelling and case even when the user typed it differently.
              newValue.setString(tranUnitRecord.getField("UNIT_NUM").getString()); //for case-sensitive
            }
            else {
              throw new Exception( (String) msgHolder.value);
            }
          }
          catch (Exception e) {
            // Lookup failures and server errors are reported as a data-aware error tied to this
            // column and field, so the edit is rejected and focus can return to the input.
            throw new DataAwareException(1004, e.getMessage(),
                                         column, tranUnitNumField);
          }
        }
        dataSet.setBigDecimal("TRAN_UNIT_ID",
                              tranUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("TRAN_UNIT_NAME",
                          tranUnitRecord.getField("UNIT_NAME").getString());
        // Clearing the cached record forces the next validation to look the unit up again unless
        // the select dialog has just filled it; without this a stale record could supply the id
        // and name for a different number.
        tranUnitRecord = null;
      }
    }
  }

  private class MasterDataSetVenderNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      // The selection dialog is limited by a privilege key only when data privilege covers
      // venders; the key differs for a new row and an edited row.
      boolean filter = false;
      if (dataPrivilegeField.equals("VENDER") ||
          dataPrivilegeField.equals("VENDER AND WAREHOUSE")
          ) {
        filter = true;
      }
      if ( (rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this, ownerId, "VD", null, false, true,
                                                     (filter == true) ?
                                                     (dataSet.isEditingNewRow() ?
                                                      "PURCHASE_INTENT_ADD" :
                                                      "PURCHASE_INTENT_MODIFY") : null)) != null) {
        venderUnitRecord = rs.getRecord(0);
        Variant v = new Variant(16);
        v.setString(venderUnitRecord.getField("UNIT_NUM").getString());
        return v;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetVenderNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // Refreshing is skipped while both panels are hidden, which avoids work for panels that show
      // nothing.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        PurchaseIntentFrame.this.refreshPanels();
      }
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Clearing the vender also clears every field derived from it, including the delivery
      // warehouse that depends on the vender.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("VENDER_ID");
        dataSet.setAssignedNull("VENDER_NAME");
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NUM");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      }
      else {
        // As with the transit unit, a record chosen in the dialog is reused only while its
        // UNIT_NUM still equals the value being validated.
        if (venderUnitRecord == null ||
            !venderUnitRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder msgHolder = new VariantHolder();
          try {
            if (SysUnitHelper.get(ownerId, newValue.toString(), "VD", true,
                PurchaseIntentFrame.this,
                rsHolder, msgHolder)) {
              venderUnitRecord = ( (RecordSet) rsHolder.value).getRecord(0);
              newValue.setString(venderUnitRecord.getField("UNIT_NUM").
                                 getString()); //for case-sensitive
            }
            else {
              throw new Exception( (String) msgHolder.value);
            }
          }
          catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                                         column, venderNumField);
          }
        }
        dataSet.setBigDecimal("VENDER_ID",
                              venderUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("VENDER_NAME",
                          venderUnitRecord.getField("UNIT_NAME").getString());
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NUM");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        // The vender lookup below runs only after VENDER_ID and VENDER_NAME are set and the
        // delivery warehouse is cleared, so a failed lookup still leaves the delivery warehouse
        // empty rather than holding the previous vender's warehouse.
        try {
          Vender vender = (Vender)(new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession())).
              newStub(Vender.class);
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder msgHolder = new VariantHolder();
          if (vender.get(new Object[] {
                         newValue.getString(), ownerId
                        }, rsHolder, msgHolder)) {
            Record venderRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            Vendee vendee = (Vendee)(new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession())).
                newStub(Vendee.class);
            rsHolder.value = new TransientRecordSet();
            Object[] primaryValue = new Object[2];
            primaryValue[0] = ownerId;
            primaryValue[1] = venderUnitRecord.getField("UNIT_ID").getNumber();
            Record vendeeRecord = null;
            if (vendee.get(primaryValue, rsHolder, msgHolder)) {
              vendeeRecord = ( (RecordSet) rsHolder.value).getRecord(0);
              if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                dataSet.setString("DELIV_WAREH_NUM",
                    vendeeRecord.getField("CPD_SL_WAREH_NUM").getString());
              }
            }
            // The vender's default warehouse is used only when the vendee lookup failed or gave no
            // contracted warehouse, so a contracted warehouse takes precedence.
            if ( (vendeeRecord == null ||
                  vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) &&
                !venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
              dataSet.setString("DELIV_WAREH_NUM",
                                venderRecord.getField("DFLT_SL_WAREH_NUM").
                                getString());
            }
            // Receiving warehouse priority: the user default parameter first, then the vender's
            // contracted purchase warehouse, then the company default; if none applies
            // RCV_WAREH_NUM is left unchanged.
            String userDefaultWarehouseNumber =
                SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
            if (!userDefaultWarehouseNumber.equals("")) {
                dataSet.setString("RCV_WAREH_NUM", userDefaultWarehouseNumber);
            }else if(!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
              dataSet.setString("RCV_WAREH_NUM",
                                venderRecord.getField("CPD_PU_WAREH_NUM").
                                getString());
            }
            else if (companyRecord != null &&
                     !companyRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
              dataSet.setString("RCV_WAREH_NUM",
                                companyRecord.getField("DFLT_PU_WAREH_NUM").
                                getString());
            }
          }
          else {
            throw new Exception( (String) msgHolder.value);
          }
        }
        catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(),
                                       column, null);
        }
        // Same reason as for the transit unit: the cached vender record is used once, then
        // dropped, so a later typed number is always checked against the server.
        venderUnitRecord = null;
      }
    }
  }

  private class PuiDocNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click opens the source document only when a master row exists; an empty number or
      // "*" opens nothing.
      if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
        String docNum = ((JdbTextField)e.getSource()).getText().trim();
        if (docNum.length() > 0 && !docNum.equals("*")) {
          String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
          BigDecimal srcDocUnitId = masterDataSet.getBigDecimal(
              "SRC_DOC_UNIT_ID");
          DocHelper.showByKey(PurchaseIntentFrame.this,
                              srcDocType,
                              new Object[] {srcDocUnitId, docNum});
        }
      }
    }
  }

  /**
   * Settings for one purchase intent type, read from the type data set; reset gives the defaults
   * used when the type is not found.
   */
  class PuiTypeControl {
    String puiType;
    String psiType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean sliAutoGen;
    boolean sliAutoChk;
    boolean puiAutoGen;
    boolean puiAutoChk;
    boolean tfReqd;
    String rqdCtrl;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    boolean rqdCtrlAlt;
    String prodCatId;
    boolean tranUnitReqd;

    PuiTypeControl() {
      reset();
    }

    void reset() {
      puiType = null;
      psiType = null;
      delivWarehReqd = false;
      rcvWarehReqd = false;
      sliAutoGen = false;
      sliAutoChk = false;
      puiAutoGen = false;
      puiAutoChk = false;
      tfReqd = false;
      rqdCtrl = null;
      bxiEnabled = false;
      rqdCtrlAlt = false;
      bxiEnabledAlt = false;
      prodCatId = "";
      tranUnitReqd = false;
    }

    /**
     * Every field is reset first, so a type that is missing from the data set leaves only puiType
     * set and all flags false.
     */
    void load(String puiType, DataSet puiTypeDataSet) {
      reset();
      this.puiType = puiType;
      DataRow keyRow = new DataRow(puiTypeDataSet, new String[] {"PUI_TYPE"});
      keyRow.setString("PUI_TYPE", puiType);
      // 32: locate the first matching row
      if (puiTypeDataSet.locate(keyRow, 32)) {
        psiType = puiTypeDataSet.getString("PSI_TYPE");
        delivWarehReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
            "DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
            "RCV_WAREH_REQD"));
        sliAutoGen = BoolStr.getBoolean(puiTypeDataSet.getString(
            "SLI_AUTO_GEN"));
        sliAutoChk = BoolStr.getBoolean(puiTypeDataSet.getString(
            "SLI_AUTO_CHK"));
        puiAutoGen = BoolStr.getBoolean(puiTypeDataSet.getString(
            "PUI_AUTO_GEN"));
        puiAutoChk = BoolStr.getBoolean(puiTypeDataSet.getString(
            "PUI_AUTO_CHK"));
        tfReqd = BoolStr.getBoolean(puiTypeDataSet.getString("TF_REQD"));
        rqdCtrl = puiTypeDataSet.getString("RQD_CTRL");
        rqdCtrlAlt = BoolStr.getBoolean(puiTypeDataSet.getString(
            "RQD_CTRL_ALT"));
        bxiEnabled = BoolStr.getBoolean(puiTypeDataSet.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(puiTypeDataSet.getString(
            "BXI_ENABLED_ALT"));
        prodCatId = puiTypeDataSet.getString("PROD_CAT_ID");
        tranUnitReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
            "TRAN_UNIT_REQD"));
      }
    }
  }

  /**
   * The menu actions below only forward to runAction with their own instance, so the frame handles
   * them in one place.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      PurchaseIntentFrame.this.runAction(redoAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      PurchaseIntentFrame.this.runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      PurchaseIntentFrame.this.runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      PurchaseIntentFrame.this.runAction(resumeAction);
    }
  }

  private class TurnToSalesAction extends AbstractAction {
    TurnToSalesAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
        "TRANSFER_TO"), DataModel.getDefault().getCaption("SLI")), null);
    }

    /**
     * The transfer key is owner and document number; the receiving warehouse is passed only when
     * set.
     */
    public void actionPerformed(ActionEvent e) {
      Object[] puiKey = new Object[] {
          ownerId, masterDataSet.getString("PUI_NUM")};
      HashMap parameters = new HashMap();
      parameters.put("VENDEE_ID", masterDataSet.getBigDecimal("VENDEE_ID"));
      if (!masterDataSet.isNull("RCV_WAREH_NUM")) {
          parameters.put("RCV_WAREH_NUM", masterDataSet.getString("RCV_WAREH_NUM"));
      }
      if (PurchaseIntentTransferDialog.transfer(PurchaseIntentFrame.this, puiKey, parameters)) {
        // After a successful transfer the action is disabled so the same intent cannot be
        // transferred twice from this view.
        turnToSalesAction.setEnabled(false);
      }
    }
  }
}
