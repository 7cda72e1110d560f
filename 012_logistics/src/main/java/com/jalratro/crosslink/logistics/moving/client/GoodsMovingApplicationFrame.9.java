package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JToolBar;

public class GoodsMovingApplicationFrame extends MasterDetailFrame {
  private JdbTextField warehNumField;
  
  private JCheckBox autoCheckBox;
  
  private JToolBar boxToolBar;
  
  private JdbTextField chkTimeField;
  
  private LocationInputPanel locationInputPanelDetail;
  
  private LocationInputPanel locationInputPanelBox;
  
  private LocationInputPanel boxLocationPanel;
  
  private StorageDataSet gmaTypeDataSet;
  
  // Warehouse unit picked in the selector or resolved from the typed number, pending validation
  private Record currentRecord = null;
  
  private GmaTypeControl gmaTypeControl = new GmaTypeControl();
  
  private RedoAction redoAction = new RedoAction();
  
  private UncheckAction uncheckAction = new UncheckAction();
  
  private SuspendAction suspendAction = new SuspendAction();
  
  private ResumeAction resumeAction = new ResumeAction();
  
  private BxiClearAction bxiClearAction = new BxiClearAction();
  
  private class MasterDataSetGmaTypeColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet param1DataSet, Column param1Column, Variant param1Variant) {
      GoodsMovingApplicationFrame.this.showRowStatus();
    }
    
    /**
     * Runs before the new type is stored. Loading the type sets direction and both stock forms, so
     * these columns always match the selected type. An unknown type throws and the change is
     * rejected.
     */
    public void validate(DataSet param1DataSet, Column param1Column, Variant param1Variant) throws Exception, DataSetException {
      GoodsMovingApplicationFrame.this.gmaTypeControl.loadGmaType(param1Variant.getString(), GoodsMovingApplicationFrame.this.gmaTypeDataSet);
      param1DataSet.setString("MV_DIR", GoodsMovingApplicationFrame.this.gmaTypeControl.moveDirection);
      param1DataSet.setString("FROM_STK_FORM", GoodsMovingApplicationFrame.this.gmaTypeControl.fromStockForm);
      param1DataSet.setString("TO_STK_FORM", GoodsMovingApplicationFrame.this.gmaTypeControl.toStockForm);
    }
  }
  
  private class MasterDataSetMvDirColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet param1DataSet, Column param1Column, Variant param1Variant) {
      GoodsMovingApplicationFrame.this.showRowStatus();
    }
  }
  
  private class MasterDataSetToStkFormColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet param1DataSet, Column param1Column, Variant param1Variant) {
      // Keeps TO_STK_FORM compatible with FROM_STK_FORM: BULK is always an accepted target,
      // otherwise the value is reset to the source form. The reset fires this listener again,
      // which then finds the value acceptable, so the recursion stops after one step.
      if (StockForm.BULK.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
        if (!StockForm.BULK.equals(param1Variant.getString()))
          GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.BULK);
      } else if (StockForm.ASSORTED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
        // From ASSORTED the only targets kept are BULK and ASSORTED.
        if (!StockForm.BULK.equals(param1Variant.getString()))
          GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.ASSORTED);
      } else if (StockForm.BULK_BOXED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
        // FROM_STK_FORM of BULK_BOXED allows a target of BULK or BULK_BOXED; any other target is
        // forced back to BULK_BOXED.
        if (!StockForm.BULK.equals(param1Variant.getString()))
          GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.BULK_BOXED);
      } else if (StockForm.ASSORTED_BOXED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
        // From ASSORTED_BOXED only a BULK_BOXED target is overridden (to ASSORTED_BOXED); every
        // other target is left as entered.
        if (StockForm.BULK_BOXED.equals(param1Variant.getString()))
          GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.ASSORTED_BOXED); 
      } 
      GoodsMovingApplicationFrame.this.showRowStatus();
    }
  }
  
  private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet param1DataSet, Column param1Column, Variant param1Variant) {
      DataAwareException dataAwareException;
      // An empty entry clears the warehouse: the field becomes null, and the dependent ID and name
      // are set to assigned-null instead of being validated.
      if (param1Variant.getString().length() == 0) {
        param1Variant.setNull(1);
        param1DataSet.setAssignedNull("WAREH_ID");
        param1DataSet.setAssignedNull("WAREH_NAME");
        return;
      } 
      VariantHolder variantHolder1 = new VariantHolder();
      variantHolder1.value = new TransientRecordSet();
      VariantHolder variantHolder2 = new VariantHolder();
      // The unit is looked up again only when no pending record exists or its number differs from
      // the typed value. A record chosen in the selector therefore skips the SysUnitHelper call.
      if (GoodsMovingApplicationFrame.this.currentRecord == null || 
        !GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString().equals(param1Variant.getString())) {
        try {
          if (!SysUnitHelper.get(param1DataSet.getBigDecimal("UNIT_ID"), param1Variant.toString(), "WH", true, GoodsMovingApplicationFrame.this, variantHolder1, variantHolder2))
            throw new Exception((String)variantHolder2.value); 
          GoodsMovingApplicationFrame.this.currentRecord = ((RecordSet)variantHolder1.value).getRecord(0);
          // The typed text is replaced with the canonical UNIT_NUM of the resolved record, so a
          // partial or differently written entry is stored as the real number.
          param1Variant.setString(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString());
        } catch (Exception exception) {
          // Failures are wrapped as DataAwareException with the column and the warehouse number
          // field so the error is attached to that field. The value is then rejected.
          dataAwareException = new DataAwareException(1004, exception.getMessage(), param1Column, GoodsMovingApplicationFrame.this.warehNumField);
          throw dataAwareException;
        } 
      } 
      // A second remote lookup loads the warehouse itself. The unit record from SysUnitHelper does
      // not carry LOC_ADOPTED.
      Warehouse warehouse = (Warehouse)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Warehouse.class);
      try {
        if (!warehouse.get(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_ID").getNumber(), variantHolder1, variantHolder2))
          throw new Exception((String)variantHolder2.value); 
        // the warehouse must have locations enabled
        if (!BoolStr.getBoolean(((RecordSet)variantHolder1.value).getRecord(0).getField("LOC_ADOPTED").getString()))
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), param1Variant.getString(), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED"))); 
      } catch (Exception exception) {
        dataAwareException = new DataAwareException(1004, exception.getMessage(), param1Column, GoodsMovingApplicationFrame.this.warehNumField);
        throw dataAwareException;
      } 
      // From here on, validation has passed. The ID and name are copied into the row, and all
      // three location panels are pointed at the same warehouse so their location lookups stay in
      // step.
      BigDecimal bigDecimal = GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_ID").getNumber();
      param1DataSet.setBigDecimal("WAREH_ID", bigDecimal);
      param1DataSet.setString("WAREH_NAME", GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NAME").getString());
      GoodsMovingApplicationFrame.this.locationInputPanelDetail.setWarehouseId(bigDecimal);
      GoodsMovingApplicationFrame.this.locationInputPanelBox.setWarehouseId(bigDecimal);
      GoodsMovingApplicationFrame.this.boxLocationPanel.setWarehouseId(bigDecimal);
      // Cleared so a later edit does not reuse this unit. If validation fails earlier, the pending
      // record is kept and reused when the same number is entered again.
      GoodsMovingApplicationFrame.this.currentRecord = null;
    } }
  
  private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the warehouse selector for the row's UNIT_ID. The last argument depends on whether a
     * new row is being added or an existing one edited. The chosen record is kept in currentRecord
     * for the validate step, and only its number is returned as the edited value. Returns null
     * when the dialog yields nothing.
     */
    public Variant customEdit(DataSet param1DataSet, Column param1Column) {
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(GoodsMovingApplicationFrame.this, param1DataSet
          .getBigDecimal("UNIT_ID"), "WH", null, false, true, param1DataSet
          .isEditingNewRow() ? "GOODS_MOVING_APPLICATION_ADD" : "GOODS_MOVING_APPLICATION_MODIFY");
      if (recordSet != null) {
        GoodsMovingApplicationFrame.this.currentRecord = recordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString());
        return variant;
      } 
      return null;
    }
  }
  
  /**
   * The toolbar actions below only pass themselves to invokeAction, so the frame's shared handling
   * decides what each one does.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }
    
    public void actionPerformed(ActionEvent param1ActionEvent) {
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.redoAction);
    }
  }
  
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }
    
    public void actionPerformed(ActionEvent param1ActionEvent) {
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.resumeAction);
    }
  }
  
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }
    
    public void actionPerformed(ActionEvent param1ActionEvent) {
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.suspendAction);
    }
  }
  
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }
    
    public void actionPerformed(ActionEvent param1ActionEvent) {
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.uncheckAction);
    }
  }
}
