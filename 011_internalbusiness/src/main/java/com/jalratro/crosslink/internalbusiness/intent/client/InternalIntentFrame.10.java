package com.jalratro.crosslink.internalbusiness.intent.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.internalbusiness.fair.client.InternalFairFrame;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class InternalIntentFrame extends MasterDetailFrame {
  private JMenuItem menuItem;

  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel buttonPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox checkBox;
  private JdbTextField textField;

  private JLabel label;

  private JdbLabel infoLabel;

  //Extensions and Variables
  private Record tfrRecord = null;
  private ConditionTree conditionTree = new ConditionTree();
  private String deliveryMode;
  private String rcvWarehTypes;
  private boolean ordTypeRequired = false;
  private String searchWarehNum = null;
  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private IbiTypeControl ibiTypeControl = new IbiTypeControl();
  private Record warehRecord = null;

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      performAction(redoAction);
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

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, Column column) {
      // Receiving modes restrict the selection to the add/modify rights
      boolean receiverMode = deliveryMode.equals("RECEIVER")
          || deliveryMode.equals("DELIVER AND RECEIVER");

      // The row's UNIT_ID and the receiving warehouse types bound the choice; the right name is
      // passed only in the receiving modes, and it depends on whether the row is new or being
      // modified.
      RecordSet resultRec = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
          dataSet.getBigDecimal("UNIT_ID"), rcvWarehTypes, "WAREH_OF_RCV_MODE", "ITOD", null,
          false, true,
          receiverMode ? dataSet.isEditingNewRow() ? "INTERNAL_INTENT_ADD" : "INTERNAL_INTENT_MODIFY" : "");
      //set the result records
      if (resultRec != null) {
        // The chosen record is cached so validate can skip a second lookup when the same number
        // comes back.
        warehRecord = resultRec.getRecord(0);
        // Variant type 16 is the type used for every string value returned by the custom editors
        // in this class.
        Variant var = new Variant(16);
        var.setString(warehRecord.getField("UNIT_NUM").getString());
        return var;
      }
      return null;
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // The warehouse scope is refreshed only while one of these panels is visible.
      if(pssInfoPanel.isVisible()||productInputPanel.isVisible()) {
          refreshWarehouseScope();
      }
    }

    public void validate(final DataSet ds, final Column col, final Variant var) {
      // Does not need look for warehouse with empty number
      if (var.getString().length() == 0) {
        // An empty number is stored as null, and the warehouse ID and name are cleared with it so
        // no stale warehouse stays attached.
        var.setNull(1);

        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NAME");
      }
      else {
        // A record picked in the custom edit dialog is reused only when its number still matches
        // the typed value; otherwise the warehouse is looked up again by number.
        if (warehRecord == null ||
            !warehRecord.getField("UNIT_NUM").getString().equals(var.
            getString())) {
          //Get Warehouse Unit
          VariantHolder recordSetVH = new VariantHolder();
          recordSetVH.value = new TransientRecordSet();
          VariantHolder errorVH = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"), var.toString(),
                                   rcvWarehTypes, true, InternalIntentFrame.this,
                                   recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            warehRecord = ( (RecordSet) recordSetVH.value).getRecord(0);
            // The value is replaced by the number from the looked-up record, so the stored number
            // matches the warehouse record exactly.
            var.setString(warehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            // Any lookup failure is reported against this column and the text field, so the edit
            // is rejected and the field keeps focus.
            throw new DataAwareException(1004, ex.getMessage(), col, textField);
          }
        }

        // Synchronize warehouse ID and name
        ds.setBigDecimal("RCV_WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
        ds.setString("RCV_WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());

        // The cached warehouse record is cleared once it has been used, so the next validation of
        // a different number does a fresh lookup instead of reusing a stale selection.
        warehRecord = null;
      }
    }
  }

  private class MasterDataSetIbiTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(final DataSet dataSet, final Column column,
                         final Variant variant) throws
        Exception, DataSetException {
      // When the user declines to clear the detail, the variant is reset to the current IBI_TYPE,
      // which leaves the column unchanged.
      if (!confirmClearDetail(DataModel.getDefault().getCaption(
          "IBI.IBI_TYPE"))) {
        variant.setString(dataSet.getString("IBI_TYPE"));
        return;
      }
    }

    public void changed(final DataSet dataSet, final Column column,
                        final Variant variant) {
      // RQD_CTRL, BXI_ENABLED and PROD_CAT_ID are set from the type's settings in ibiTypeDataSet,
      // so changing the type overrides any values entered earlier.
      ibiTypeControl.update(variant.getString(), ibiTypeDataSet);
      dataSet.setString("RQD_CTRL", ibiTypeControl.rqdCtrl);
      dataSet.setString("BXI_ENABLED",
                        BoolStr.getString(ibiTypeControl.bxiEnabled));

      // A preset warehouse number is applied only when it is not empty.
      if (searchWarehNum != null &&  searchWarehNum.length() > 0) {
        dataSet.setString("RCV_WAREH_NUM", searchWarehNum);
      }
      if (ibiTypeControl.prodCatId != null &&
          ibiTypeControl.prodCatId.length() > 0) {
        dataSet.setString("PROD_CAT_ID",
                          ibiTypeControl.prodCatId);
      }
      else {
        // A type without a product category clears PROD_CAT_ID instead of keeping the previous
        // one.
        dataSet.setAssignedNull("PROD_CAT_ID");
      }
    }
  }

  private StorageDataSet ibiTypeDataSet;

  private class MasterDataSetProdCatIdColumnChangeLister extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant var) throws Exception {
      String prodCatId = var.getString();
      if (prodCatId.length() == 0) {
        ds.setAssignedNull("PROD_CAT_NAME");
      } else {

        // Declining the detail clear puts the current PROD_CAT_ID back and returns early, so the
        // input panels' product bound is not rebuilt.
        if (!confirmClearDetail(
            DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"))) {
          var.setString(ds.getString("PROD_CAT_ID"));
          return;
        } else {
          // A category chosen in the dialog is reused only when its ID still matches; otherwise it
          // is fetched from the server.
          if (prodCatRecord == null ||
              !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                  prodCatId)) {

            ProductCategory prodCatStub = (ProductCategory) (new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                ProductCategory.class));
            VariantHolder recordSetVH = new VariantHolder();
            recordSetVH.value = new TransientRecordSet();
            VariantHolder errorVH = new VariantHolder();

            if (!prodCatStub.get(prodCatId, recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            prodCatRecord = ( (RecordSet) recordSetVH.value).getRecord(0);

          }
          ds.setString("PROD_CAT_NAME",
                       prodCatRecord.getField("PROD_CAT_NAME").getString());
          // The cached category is dropped after use, so a later edit does not match a stale
          // selection.
          prodCatRecord = null;
        }
      }
      // Rebuild the product bound of the input panels
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      if (prodCatId.length() != 0) {
        // This matches product category IDs against the entered ID, the operator being "LL".
        node = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
        node.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(), node);
      }
      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }

  private Record prodCatRecord = null;
  private class MasterDataSetProdCatIdColumnCustomEditLister implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet resultRecordSet = null;
      if ( (resultRecordSet = new ProductCategoryFrame().select(InternalIntentFrame.this, false,
                                                                false)) !=
          null) {
        prodCatRecord = resultRecordSet.getRecord(0);
        Variant var = new Variant(16);
        var.setString(prodCatRecord.getField("PROD_CAT_ID").getString());
        return var;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetTfrNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant var) {
      // External restrictions depend on the transfer number, so they are refreshed after each
      // accepted change.
      refreshExternalRestriction();
    }

    public void validate(final DataSet ds, final Column col, final Variant var) throws
        Exception {
      String tfrNum = var.getString().trim();

      // See if the transfer number is empty
      if (tfrNum.length() == 0) {
        ds.setAssignedNull("TFR_NAME");
      }
      else {
        // The fair is fetched only when the cached record is missing or holds a different number.
        if (tfrRecord == null ||
            !tfrRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
          InternalFair prodCatStub = (InternalFair) (new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
              InternalFair.class));

          VariantHolder recordSetVH = new VariantHolder();
          recordSetVH.value = new TransientRecordSet();
          VariantHolder errorVH = new VariantHolder();

          try {
            if (!prodCatStub.get(tfrNum, recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            tfrRecord = ( (RecordSet) recordSetVH.value).getRecord(0);
          }
          catch (Exception ex) {
            // The rethrown message comes from errorVH, so a failure thrown by the stub itself
            // without setting errorVH yields a null message.
            throw new Exception( (String) errorVH.value);
          }

        }
        // Only checked and open fairs are accepted
        if (!tfrRecord.getField("CHECKED").getString().equals("T") ||
            !tfrRecord.getField("CLOSED").getString().equals("F")) {
          throw new IllogicException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault().
                                      getCaption("TFR")));
        }

        ds.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").getString());
        // PTS_CTRL on the accepted fair decides whether an order type becomes required.
        ordTypeRequired = BoolStr.getBoolean(tfrRecord.getField("PTS_CTRL").
                                             getString());
      }
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      //get search records
      ConditionTree conditionTree = new ConditionTree();
      // The picker offers only open, checked fairs, the same rule that validate enforces on typed
      // numbers.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("CLOSED",22,"=");
      node.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(),node);

      node = new ConditionLeafNode("CHECKED", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      RecordSet resultRec = new InternalFairFrame().select(InternalIntentFrame.this, conditionTree,
          false);
      //set results
      if (resultRec != null) {
        // The selected fair is cached so validate can reuse it without a server call.
        tfrRecord = resultRec.getRecord(0);
        Variant var = new Variant(16);
        var.setString(tfrRecord.getField("TFR_NUM").getString());
        return var;
      }
      return null;
    }
  }

  private class MasterDataSetRqdCtrlColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant var) {
      // Required dates depend on RQD_CTRL, so they are cleared whenever it changes, and the row
      // status is then shown again.
      clearReqDates(col);
      showRowStatus();
    }
  }
}
