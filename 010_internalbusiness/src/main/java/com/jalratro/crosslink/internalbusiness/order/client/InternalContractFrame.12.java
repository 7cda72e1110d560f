package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalContractFrame extends MasterDetailFrame {
   private static ResourceBundle messageBundle = ResourceBundle
         .getBundle(InternalContractFrame.class.getPackage().getName() + ".Res");

   private JdbTextField   contractNumField;
   private JdbTextField   delivWarehNumField;
   private JLabel         delivWarehNumLabel;
   private JPanel         bxiPanel;
   private ProductInputPanel    productInputPanel;
   private ProductBxiInputPanel productBxiInputPanel;
   private PssInfoPanel         pssInfoPanel;
   private JdbLabel            detailValSumValue;
   private JLabel              infoLabel;
   private JdbTextField         remarkField;
   private TdDataSet            bxiDataSet;
   private StorageDataSet       tempDataSet;
   //業務控制
   private StorageDataSet       ibcTypeDataSet;
   private StorageDataSet       auxDataSet;

   private boolean              rowStatusFrozen      = false;
   private String               contractRole;
   private String               deliverWarehTypes;
   private boolean              applyingIbcDefaults  = false;
   private String               lastSelectedIbcType;
   private JoinPurchaseAction   joinPurchaseAction   = new JoinPurchaseAction();
   private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();

   private IbcTypeControl ibcTypeControl = new IbcTypeControl();
   private Record         currentUnitRecord       = null;
   private JLabel         extraInfoLabel;


   /**
    * Per-type business settings read from ibcTypeDataSet. Each *Alt flag sits next to the setting
    * it belongs to, and the comments on them mark whether that setting may be modified.
    */
   class IbcTypeControl {
      String     ibcType;
      boolean    delivWarehReqd;
      //是否要收貨倉庫
      boolean    rcvWarehReqd;
      String     drDiffJgd; 
      boolean    drDiffJgdAlt;
      boolean    multiImpl;
      //是否可修改多PO
      boolean    multiImplAlt;
      boolean    implByIns;
      boolean    implByInsAlt;
      boolean    isSpot;
      boolean    isSpotAlt;
      boolean    fixedUnitPrice;
      boolean    splEnabled;
      //是否可修改特價框
      boolean    splEnabledAlt;

      BigDecimal exblRate;
      String     rqdCtrl;
      boolean    rqdCtrlAlt;
      boolean    planCtrl;
      boolean    planCtrlAlt;
      boolean    bxiEnabled;
      boolean    bxiEnabledAlt;
      String     prodCatId;

      /**
       * Defaults used when no type is loaded or the type is not found: fixed unit price on,
       * everything else off, and each setting allowed to change.
       */
      void resetDefaults() {
         delivWarehReqd = false;
         rcvWarehReqd = false;
         drDiffJgd = "D";
         drDiffJgdAlt = true;
         multiImpl = false;
         multiImplAlt = true;
         implByIns = false;
         implByInsAlt = true;
         isSpot = false;
         isSpotAlt = true;
         fixedUnitPrice = true;
         splEnabled = false;
         splEnabledAlt = true;
         exblRate = null;
         rqdCtrl = "SG";
         rqdCtrlAlt = true;
         planCtrl = false;
         planCtrlAlt = true;
         bxiEnabled = false;
         bxiEnabledAlt = true;
         prodCatId = ""; 
      }

      IbcTypeControl() {
         this.resetDefaults();
      }

      /**
       * The type is stored first, then every field is reset, so a type missing from ibcTypeDataSet
       * still gets the defaults rather than the previous type's values.
       */
      void loadByIbcType(String ibcType, DataSet ibcTypeDataSet) {
         this.ibcType = ibcType;
         this.resetDefaults();
         DataRow row = new DataRow(ibcTypeDataSet, new String[] { "IBC_TYPE" });
         row.setString("IBC_TYPE", ibcType);
         // 32: locate the first matching row
         if (ibcTypeDataSet.locate(row, 32)) {
            this.delivWarehReqd = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("DELIV_WAREH_REQD"));
            this.rcvWarehReqd = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("RCV_WAREH_REQD"));
            this.drDiffJgd = ibcTypeDataSet.getString("DR_DIFF_JGD");
            this.drDiffJgdAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("DR_DIFF_JGD_ALT"));
            this.multiImpl = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("MULTI_IMPL"));
            this.multiImplAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("MULTI_IMPL_ALT"));
            this.implByIns = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("IMPL_BY_INS"));
            this.implByInsAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("IMPL_BY_INS_ALT"));
            this.isSpot = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("IS_SPOT"));
            this.isSpotAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("IS_SPOT_ALT"));
            this.fixedUnitPrice = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("FIXED_UNIT_PRICE"));
            this.splEnabled = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("SPL_ENABLED"));
            this.splEnabledAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("SPL_ENABLED_ALT"));
            this.exblRate = ibcTypeDataSet.getBigDecimal("EXBL_RATE");
            this.rqdCtrl = ibcTypeDataSet.getString("RQD_CTRL");
            this.rqdCtrlAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("RQD_CTRL_ALT"));
            this.planCtrl = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("PLAN_CTRL"));
            this.planCtrlAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("PLAN_CTRL_ALT"));
            this.bxiEnabled = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("BXI_ENABLED"));
            this.bxiEnabledAlt = com.jalratro.workbench.types.BoolStr
                  .getBoolean(ibcTypeDataSet.getString("BXI_ENABLED_ALT"));
            this.prodCatId = ibcTypeDataSet.getString("PROD_CAT_ID");
         }
      }
   }

   private class ImportSrcDocAction extends AbstractAction {

      ImportSrcDocAction() {
         super(
               MessageFormat.format(DataModel.getDefault().getCaption(
                     "IMPORT_OBJECT"), //$NON-NLS-1$
               DataModel.getDefault().getCaption("SOURCE_DOCUMENT")), //$NON-NLS-1$
               null);
      }

      public void actionPerformed(ActionEvent e) {
         // The business type must be chosen before importing; a null or blank value is rejected
         // with the required-field message.
         if (masterDataSet.isNull("IBC_TYPE")
               || masterDataSet.getString("IBC_TYPE").trim().length() == 0) {
            throw new RuntimeException(
                  MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault() //$NON-NLS-1$
                        .getCaption("IBC.IBC_TYPE"))); //$NON-NLS-1$
         }

         Object entity = null;
         String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
         final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
         // Only IBI and SRC source documents can be imported; any other type returns without doing
         // anything.
         if (srcDocType.equals("IBI")) {
            entity = (InternalIntent) new RMIProxy(Consumer
                  .getDefaultConsumer().getSession())
                  .newStub(InternalIntent.class);
         }
         else if (srcDocType.equals("SRC")) {
            entity = (SalesReturnContract) new RMIProxy(Consumer
                  .getDefaultConsumer().getSession())
                  .newStub(SalesReturnContract.class);
         }
         else {
            return;
         }

         final Object sourceEntity = entity;

         if (srcDocNum.trim().length() == 0) {
            throw new RuntimeException(
                  MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault() //$NON-NLS-1$
                        .getCaption("PSC.SRC_DOC_NUM"))); //$NON-NLS-1$
         }

         worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
               VariantHolder p1 = new VariantHolder();
               VariantHolder p2 = new VariantHolder();
               // The server fills the first three record sets: master at index 0, detail at 1, bxi
               // at 2. The last two slots are passed as null.
               p1.value = new TransientRecordSet[] {
                     new TransientRecordSet(),
                     new TransientRecordSet(),
                     new TransientRecordSet(),
                     null,
                     null
               };
               Object[] p0 = new Object[] {
                     (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                           "OWNER_ID"), srcDocNum };

               // On failure the server's error text comes back in p2.
               if (!((EntityReadable) sourceEntity).get(p0, p1, p2)) {
                  throw new RuntimeException((String) p2.value);
               }

               return p1.value;
            }
         });

         worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
               // The hook removes itself so a later run of the shared worker does not repeat this
               // import.
               worker.setHook(null);
               RecordSet[] loadRecordSet = (RecordSet[]) result;
               RecordSet mrs = loadRecordSet[0];
               String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
               String tfrNum = masterDataSet.getString("TFR_NUM"); //$NON-NLS-1$
               // An IBI source with a transfer number set imports only rows whose ELECTED flag is
               // true; otherwise every row is imported.
               boolean selectionRequired = (srcDocType != null
                     && srcDocType.equals("IBI") && tfrNum != null && tfrNum //$NON-NLS-1$
                     .length() > 0);

               boolean srcDocBxiEnabled = mrs.getRecord(0).getField("BXI_ENABLED").getString().equals("T");
               boolean curDocBxiEnabled = masterDataSet.getString("BXI_ENABLED").equals("T"); //$NON-NLS-1$ //$NON-NLS-2$
               // A bxi-enabled contract cannot take a source without bxi data; a plain contract
               // can take either, using the plain detail rows.
               if (!srcDocBxiEnabled && curDocBxiEnabled) {
                  throw new RuntimeException(messageBundle
                                        .getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED")); //$NON-NLS-1$
               }

               RecordSet detailRecordSet = loadRecordSet[1];
               RecordSet bxiRecordSet = loadRecordSet[2];
               if (srcDocBxiEnabled) {
                  // Existing bxi rows are removed even when the current contract is not
                  // bxi-enabled.
                  bxiDataSet.deleteAllRows();
                  bxiDataSet.post();
                  if (curDocBxiEnabled) {
                     for (int i = 0; i < bxiRecordSet.recordCount(); i++) {
                        // The bxi loop tests ELECTED on the detail record at the same index, which
                        // assumes the detail and bxi sets line up row by row.
                        if (!selectionRequired
                              || BoolStr.getBoolean(detailRecordSet
                                    .getRecord(i).getField("ELECTED") //$NON-NLS-1$
                                    .getString())) {
                           bxiDataSet.insertRow(false);
                           DataSetHelper
                                 .loadRowFromRecord(bxiDataSet, bxiRecordSet
                                       .getRecord(i));
                           // The spec string is spread into quantity columns of the bxi row before
                           // it is posted.
                           SpecHelper.fillInEigenString(bxiRecordSet.getRecord(
                                 i).getField("EGN_STR").getString(), bxiDataSet, //$NON-NLS-1$
                                 "QTY", true);
                           bxiDataSet.post();
                        }
                     }
                  }
                  else {
                     detailDataSet.deleteAllRows();
                     detailDataSet.post();
                     for (int i = 0; i < detailRecordSet.recordCount(); i++) {
                        if (!selectionRequired
                              || BoolStr.getBoolean(detailRecordSet
                                    .getRecord(i).getField("ELECTED") //$NON-NLS-1$
                                    .getString())) {
                           // Only product code, quantity and remarks are copied; other detail
                           // columns are left for the dataset's own defaults and listeners.
                           detailDataSet.insertRow(false);
                           detailDataSet.setString(
                                 "PROD_CODE", detailRecordSet.getRecord(i) //$NON-NLS-1$
                                       .getField("PROD_CODE").getString()); //$NON-NLS-1$
                           detailDataSet.setBigDecimal("QTY", detailRecordSet //$NON-NLS-1$
                                 .getRecord(i).getField("QTY").getNumber()); //$NON-NLS-1$
                           detailDataSet.setString(
                                 "REMARKS", detailRecordSet.getRecord(i) //$NON-NLS-1$
                                       .getField("REMARKS").getString()); //$NON-NLS-1$
                        }
                     }
                  }
               }
               else {
                  detailDataSet.deleteAllRows();
                  detailDataSet.post();
                  for (int i = 0; i < detailRecordSet.recordCount(); i++) {
                     if (!selectionRequired
                           || BoolStr.getBoolean(detailRecordSet.getRecord(i)
                                 .getField("ELECTED").getString())) { //$NON-NLS-1$
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", detailRecordSet //$NON-NLS-1$
                              .getRecord(i).getField("PROD_CODE").getString()); //$NON-NLS-1$
                        detailDataSet.setBigDecimal("QTY",
                              detailRecordSet.getRecord(i).getField("QTY") //$NON-NLS-1$
                                    .getNumber());
                        detailDataSet.setString(
                              "REMARKS", detailRecordSet.getRecord(i) //$NON-NLS-1$
                                    .getField("REMARKS").getString()); //$NON-NLS-1$
                     }
                  }
               }
               showStatus();
            }
         });

         worker.start();
      }

   }

   private class JoinPurchaseAction extends AbstractAction {
      JoinPurchaseAction() {
         super(DataModel.getDefault().getCaption("JOIN") + //$NON-NLS-1$
               DataModel.getDefault().getCaption("PURCHASE"), //$NON-NLS-1$
               null);
      }

      public void actionPerformed(ActionEvent e) {
         // Both purchase actions pass themselves to the frame's shared executeAction handler.
         executeAction(joinPurchaseAction);
      }
   }

   private class FinishPurchaseAction extends AbstractAction {
      FinishPurchaseAction() {
         super(MessageFormat.format(DataModel.getDefault().getCaption(
               "FINISH_ACTION"), //$NON-NLS-1$
               DataModel.getDefault().getCaption("PURCHASE")), //$NON-NLS-1$
               null);
      }

      public void actionPerformed(ActionEvent e) {
         executeAction(finishPurchaseAction);
      }
   }

   private class MasterDataSetIbcTypeColumnChangeListener extends
         ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant changedTo) {
         showRowStatus();
      }

      public void validate(DataSet dataSet, Column column, Variant toValidate)
            throws Exception, DataSetException {
         // If the user declines to clear the detail rows, the pending value is replaced by the
         // current one, so the type does not change.
         if (!confirmClearDetail(DataModel.getDefault().getCaption(
               "IBC.IBC_TYPE"))) {
            toValidate.setString(dataSet.getString("IBC_TYPE"));
            return;
         }
         // A contract built on a base document keeps its own settings; type defaults are applied
         // only when BASE_IBC_NUM is empty.
         if (dataSet.getString("BASE_IBC_NUM").length() > 0) {
            return;
         }
         ibcTypeControl.loadByIbcType(toValidate.getString(), ibcTypeDataSet);
         // rowStatusFrozen and applyingIbcDefaults are set while the defaults are written, so
         // listeners on those columns can tell a bulk default from a user edit; the finally block
         // resets both even if a set fails.
         rowStatusFrozen = true;
         try {
            applyingIbcDefaults = true;
            dataSet.setString("DR_DIFF_JGD", ibcTypeControl.drDiffJgd);
            dataSet.setString("MULTI_IMPL",
                  BoolStr.getString(ibcTypeControl.multiImpl));
            dataSet.setString("IMPL_BY_INS",
                  BoolStr.getString(ibcTypeControl.implByIns));
            dataSet.setString("IS_SPOT",
                  BoolStr.getString(ibcTypeControl.isSpot));
            dataSet.setString("SPL_ENABLED",
                  BoolStr.getString(ibcTypeControl.splEnabled));
            dataSet.setBigDecimal("EXBL_RATE", ibcTypeControl.exblRate);
            dataSet.setString("RQD_CTRL", ibcTypeControl.rqdCtrl);
            dataSet.setString("PLAN_CTRL",
                  BoolStr.getString(ibcTypeControl.planCtrl));
            dataSet.setString("BXI_ENABLED",
                  BoolStr.getString(ibcTypeControl.bxiEnabled));
            // An empty or null category from the type is stored as an assigned null, not as an
            // empty string.
            if (ibcTypeControl.prodCatId != null
                  && ibcTypeControl.prodCatId.length() > 0) {
               dataSet.setString("PROD_CAT_ID", ibcTypeControl.prodCatId);
            }
            else {
               dataSet.setAssignedNull("PROD_CAT_ID");
            }
         }
         finally {
            rowStatusFrozen = false;
            applyingIbcDefaults = false;
         }
      }
   }

   private class MasterDataSetImplByInsColumnChangeListener extends
         ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant changedTo) {
         // Turning on implementation by instruction forces multiple implementation on, but not
         // while type defaults are being applied, so the type's own MULTI_IMPL value is kept.
         if (com.jalratro.workbench.types.BoolStr.getBoolean(changedTo
               .toString())
               && !applyingIbcDefaults) {
            dataSet.setString("MULTI_IMPL", "T");
         }
      }
   }

   private class MasterDataSetIsSpotColumnChangeListener extends
         ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant toValidate) {
         if (!confirmClearDetail(DataModel.getDefault()
               .getCaption("IBC.IS_SPOT"))) {
            // Declining to clear the detail rows puts the old IS_SPOT value back.
            toValidate.setString(dataSet.getString("IS_SPOT"));
            return;
         }
      }
   }

   private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
         ColumnCustomEditListener {
      public Variant customEdit(DataSet dataSet, Column column) {
         boolean validate = false;
         // Only a deliver-side role passes the add or modify permission name to the dialog; other
         // roles pass an empty string.
         if (contractRole.equals("DELIVER")
               || contractRole.equals("DELIVER AND RECEIVER")) {
            validate = true;
         }
         RecordSet result = SysOwnerUnitSelectDialog.select(
               com.jalratro.crosslink.internalbusiness.order.client.InternalContractFrame.this,
               (BigDecimal) dataSet.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
               deliverWarehTypes, "WAREH_OF_DELIV_MODE", //$NON-NLS-1$
               "ITOD", null, false, true, //$NON-NLS-1$
               (validate ?
                     (dataSet.isEditingNewRow() ?
                           "INTERNAL_CONTRACT_ADD" : //$NON-NLS-1$
                           "INTERNAL_CONTRACT_MODIFY") : //$NON-NLS-1$
                           ""));
         if (result != null) {
            // The chosen record is kept so validate can skip the server lookup for the same
            // number.
            currentUnitRecord = result.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(result.getRecord(0).getField("UNIT_NUM")
                  .getString());
            return value;
         }
         else {
            return null;
         }
      }
   }

   private class MasterDataSetDelivWarehNumColumnChangeListener extends
         ColumnChangeAdapter {
      /**
       * The warehouse info is reloaded only while a panel that shows it is visible.
       */
      public void changed(DataSet dataSet, Column column, Variant changedTo) {
         if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            reloadWarehouseInfo();
         }
         showRowStatus();
      }
      public void validate(DataSet dataSet, Column column, Variant toValidate)
      throws Exception, Exception {
         // An empty number clears the warehouse and its fiscal unit, and the value is stored as an
         // assigned null.
         if (toValidate.getString().length() == 0) {
            // 1: assigned null
            toValidate.setNull(1);
            // Clearing these ids and names keeps a blanked warehouse number from leaving the
            // previous warehouse's details on the row.
            dataSet.setAssignedNull("DELIV_WAREH_ID");
            dataSet.setAssignedNull("DELIV_WAREH_NAME");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME");
         }
         else {
            VariantHolder unitHolder = new VariantHolder();
            VariantHolder errorHolder = new VariantHolder();
            // A warehouse just picked in the selection dialog is already in currentUnitRecord, so
            // the server lookup runs only for a typed number that differs from it.
            if (currentUnitRecord == null || !currentUnitRecord.getField("UNIT_NUM").getString().equals(toValidate.getString())) {
               unitHolder.value = new TransientRecordSet();
               try {
                  if (!SysUnitHelper.get( dataSet.getBigDecimal("UNIT_ID" ),
                      toValidate.toString(), 
                      deliverWarehTypes, 
                      true, 
                      InternalContractFrame.this, // parent
                      unitHolder,
                      errorHolder)) {
                     throw new Exception((String) errorHolder.value);
                  }
               currentUnitRecord = ((RecordSet)unitHolder.value).getRecord(0);
               // The stored value is replaced with the number the lookup returned, so the column
               // holds that spelling rather than what was typed.
               toValidate.setString(currentUnitRecord.getField("UNIT_NUM").getString());
               }
               catch(Exception e){
                  // Lookup failures are rethrown as a DataAwareException bound to this column and
                  // the warehouse field.
                  throw new DataAwareException(1004,
                        e.getMessage(), column, delivWarehNumField);
               }
            }

            Warehouse warehouse = (Warehouse) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                  .newStub(Warehouse.class);

            unitHolder.value = new TransientRecordSet();
            // The fiscal unit is read from the warehouse record, because the unit record selected
            // or looked up above does not carry it.
            if (!warehouse.get(currentUnitRecord.getField("UNIT_ID").getNumber(),
                           unitHolder,
                           errorHolder)) {
               throw new Exception((String) errorHolder.value);
            }

            Record warehouseDetailRecord = ((RecordSet) unitHolder.value).getRecord(0);

            // With no fiscal unit on the warehouse, the DELIV_FSCL_UNIT columns are left as they
            // were, so a previous warehouse's values can remain.
            if (!warehouseDetailRecord.getField("FSCL_UNIT_ID").isNull()) {
               dataSet.setBigDecimal("DELIV_FSCL_UNIT_ID", warehouseDetailRecord.getField("FSCL_UNIT_ID").getNumber());
               dataSet.setString("DELIV_FSCL_UNIT_CODE", warehouseDetailRecord.getField("FSCL_UNIT_CODE").getString());
               dataSet.setString("DELIV_FSCL_UNIT_NAME", warehouseDetailRecord.getField("FSCL_UNIT_NAME").getString());
            }
            dataSet.setBigDecimal("DELIV_WAREH_ID", currentUnitRecord.getField("UNIT_ID").getNumber());
            dataSet.setString("DELIV_WAREH_NAME", currentUnitRecord.getField("UNIT_NAME").getString());

            // Clearing the cached record makes the next validation look the number up again unless
            // the dialog has just set it.
            currentUnitRecord = null;
         }
         // Both input panels follow the delivery warehouse; after a blank value they receive the
         // null id.
         productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
         productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      }
   }
   private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant changedTo) {
         // The detail and bxi grids are used one at a time: switching bxi on empties the plain
         // detail rows, and switching it off empties the bxi rows.
         if (BoolStr.getBoolean(changedTo.getString())) {
            detailDataSet.deleteAllRows();
         }
         else {
            bxiDataSet.deleteAllRows();
         }
         if (BoolStr.getBoolean(changedTo.getString())
               && detailPane.getSelectedComponent() == detailPanel) {
            detailPane.setSelectedComponent(bxiPanel);
         }
         showRowStatus();
      }
   }
   private class MasterDataSetEditListener extends EditAdapter {
      public void inserted(DataSet dataSet) {
         dataSet
               .setBigDecimal(
                     "UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
         dataSet.setString(
               "UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE")); //$NON-NLS-1$ //$NON-NLS-2$
         dataSet.setString(
               "UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
         // With exactly one business type available it is filled in automatically.
         if (ibcTypeDataSet.rowCount() == 1) {
            final DataSet ds = dataSet;
            // The call is deferred so the type is set after the insert has finished, which lets
            // its validate listener apply the type defaults.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ds.setString("IBC_TYPE", ibcTypeDataSet
                        .getString("IBC_TYPE"));
               }
            });
         }
      }
   }
}
