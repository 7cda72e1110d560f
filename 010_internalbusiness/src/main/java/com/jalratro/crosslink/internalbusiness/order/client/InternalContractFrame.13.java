package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.fair.client.InternalFairFrame;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

public class InternalContractFrame
    extends MasterDetailFrame {
  private ConditionTree conditionTree = new ConditionTree();

  private String contractRole;
  private String ownerUnitNum;

  /**
   * Each action delegates to executeAction with its own instance, so the frame can tell which one
   * fired.
   */
  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
  private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  /**
   * These cache the last record chosen in a picker. Each validator compares the cached record with
   * the entered value to avoid a server lookup.
   */
  private Record rcvWarehRecord = null;
  private Record prodCatRecord = null;
  private Record tfrRecord = null;
  private Record srcDocRecord = null;

  private class MasterDataSetSrcDocNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant val = null;

      // Only IBI and IBC open a picker. Any other type returns null, which leaves the column
      // unchanged.
      String sel_key = null;
      String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
      if (srcDocType.equals("IBI") || srcDocType.equals("IBC")) {
        if (srcDocType.equals("IBI")) {
          sel_key = "IBI_NUM";
        }
        else if (srcDocType.equals("IBC")) {
          sel_key = "IBC_NUM";
        }
      }
      else {
        return val;
      }

      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("EFFECTIVE", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      RecordSet selRecordSet = DocHelper.select(InternalContractFrame.this,
          srcDocType, conditionTree, false, true);
      if (selRecordSet != null) {
        val = new Variant(Variant.STRING);
        // The chosen record is cached, so the validate listener can accept the same number without
        // a server call.
        srcDocRecord = selRecordSet.getRecord(0);
        val.setString(selRecordSet.getRecord(0).getField(sel_key).getString());
      }

      return val;
    }
  }

  private class SrcDocNumMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      // Single clicks are ignored, so only a double click opens the document.
      if (mouseEvent.getClickCount() < 2) {
        return;
      }

      // A double click opens the source document, but only when a row exists and the field is not
      // blank.
      if (masterDataSet.getRowCount() > 0
          && srcDocNumField.getText().trim().length() > 0) {
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        BigDecimal unitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

        DocHelper.showByKey(InternalContractFrame.this, srcDocType,
                            new Object[] {unitId, srcDocNumField.getText()});
      }
    }
  }

  private class TfrNumFieldMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      if (mouseEvent.getClickCount() < 2) {
        return;
      }
      // A blank transfer number opens nothing.
      if (masterDataSet.rowCount() > 0 &&
          ! (masterDataSet.getString("TFR_NUM").trim().equals(""))) {

        InternalFairFrame internalFairFrame = new InternalFairFrame();
        internalFairFrame.showByKey(InternalContractFrame.this,
                                    masterDataSet.getString("TFR_NUM").trim());
      }
    }
  }

  private class MasterDataSetSrcDocTypeColumnListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {

      // The source number is reset only when the new type string differs from the current number.
      // For IBI, the source picker button and the transfer field are disabled.
      if (! (masterDataSet.getString("SRC_DOC_NUM").equals(variant.getString()))) {
        dataSet.setAssignedNull("SRC_DOC_NUM");
        masterDataSet.setString("SRC_DOC_NUM", "");
        srcDocSelectButton.setEnabled(!variant.getString().equals("IBI"));
        tfrNumField.setEnabled(!variant.getString().equals("IBI"));
      }
    }
  }

  private class MasterDataSetRqdCtrlColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      clearReqdDates(column);
      showRowStatus();
    }
  }

  private class MasterDataSetSrcDocNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      String theValue = variant.getString().trim();
      if (theValue.trim().length() == 0) {
        dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
        dataSet.setAssignedNull("SRC_DOC_NUM");
      }
      else {
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        String docNum = null;
        if (srcDocType.equals("IBI")) {
          docNum = "IBI_NUM";
        }
        else if (srcDocType.equals("SRC")) {
          docNum = "SRC_NUM";
        }

        // The server lookup is skipped only when the value equals what the picker just returned. A
        // typed value always triggers a fresh lookup.
        if (srcDocRecord == null ||
            ( ! (srcDocRecord.getField(docNum).getString().equals(variant.
            getString())))) {

          // Check validity
          Object entityReadable = null;
          if (srcDocType.equals("IBI")) {
            entityReadable = (InternalIntent) (new RMIProxy(Consumer.
                getDefaultConsumer().getSession())).newStub(InternalIntent.class);
          }
          else if (srcDocType.equals("SRC")) {
            entityReadable = (SalesReturnContract) (new RMIProxy(Consumer.
                getDefaultConsumer().getSession())).
                newStub(SalesReturnContract.class);
          }

          VariantHolder vhRecordSet = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[5];
          recordSets[0] = new TransientRecordSet();
          vhRecordSet.value = recordSets;
          Object[] key = new Object[] {
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              theValue};
          VariantHolder vhErrMsg = new VariantHolder();

          try {
            if (! (((EntityReadable) entityReadable).get(
                key, vhRecordSet, vhErrMsg))) {
              throw new Exception( (String) vhErrMsg.value);
            }

            // The lookup fills an array of record sets, and only the first one, the master record,
            // is read here.
            srcDocRecord = ( (RecordSet[]) vhRecordSet.value)[0].getRecord(0);

            if (srcDocRecord.getField("EFFECTIVE").getString().equals("F")) {
              srcDocRecord = null;
              throw new Exception(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  new Object[] {DataModel.getDefault().getCaption("IBC"),
                  variant.toString()}));
            }
          }
          catch (Exception e) {
            // Every lookup or validity failure is rethrown as a data-aware error tied to the
            // source number field, so the UI can focus that field.
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         srcDocNumField);
          }
        }

        // The unit id and number are copied from the looked-up record, so the stored number is the
        // server's spelling of it.
        masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
                                    srcDocRecord.getField("UNIT_ID").getNumber());
        masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(docNum).getString());
        // A new source document invalidates any lines already entered, so detail and bxi rows are
        // both discarded.
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
      }
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("CHECKED", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      node = new ConditionLeafNode("CLOSED", 22, "=");
      node.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      // Only checked, unclosed fair records are offered for selection.
      RecordSet record = (new InternalFairFrame()).
          select(InternalContractFrame.this, conditionTree, false);
      if (record != null) {
        tfrRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(tfrRecord.getField("TFR_NUM").getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetTfrNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // An empty transfer number is stored as null rather than an empty string.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
      }
      else {
        if (tfrRecord == null ||
            (!tfrRecord.getField("TFR_NUM").getString().equals(variant.
            getString()))) {

          // Check validity
          InternalFair inFair =
              (InternalFair) (new RMIProxy(Consumer.getDefaultConsumer().
                                           getSession()).newStub(
              InternalFair.class));
          VariantHolder vhRecordSet = new VariantHolder();
          vhRecordSet.value = new TransientRecordSet();
          VariantHolder vhErrMsg = new VariantHolder();

          try {
            if (! (inFair.get( (String) variant.getString(), vhRecordSet,
                              vhErrMsg))) {
              throw new Exception( (String) vhErrMsg.value);
            }

            tfrRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         tfrNumField);
          }
        }
        // The cached tfr record is cleared once the value has been checked. The next edit is then
        // looked up again unless the picker sets it afresh.
        tfrRecord = null;
      }
    }
  }

  private class ReuseAction
      extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(reuseAction);
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(suspendAction);
    }
  }

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(resumeAction);
    }
  }

  private class RestartPurchaseAction
      extends AbstractAction {
    RestartPurchaseAction() {
      // The caption is the restart template filled with the purchase caption.
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "RESTART_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption(
          "PURCHASE")}),
            null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(restartPurchaseAction);
    }
  }

  private class QuitPurchaseAction
      extends AbstractAction {
    QuitPurchaseAction() {
      // The caption is two captions joined with no separator.
      super(DataModel.getDefault().getCaption("BREAK_AWAY")
                  + DataModel.getDefault().getCaption("PURCHASE"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(quitPurchaseAction);
    }
  }

  private class RestartReceiveAction
      extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "RESTART_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption(
          "RECEIVE")}),
            null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(restartReceiveAction);
    }
  }

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(uncheckAction);
    }
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      executeAction(redoAction);
    }
  }
  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet record = null;
      // Unit access is checked only when this frame acts as a receiver. The access key depends on
      // whether the row is being added or modified.
      boolean bCheckAccess = false;
      if (contractRole.equals("RECEIVER") ||
          contractRole.equals("DELIVER AND RECEIVER")) {
        bCheckAccess = true;
      }

      record = SysOwnerUnitSelectDialog.select(InternalContractFrame.this,
                                               dataSet.getBigDecimal("UNIT_ID"),
                                               ownerUnitNum,
                                               "WAREH_OF_RCV_MODE", "ITOD", null,
                                               false, true,
                                               bCheckAccess? (dataSet.isEditingNewRow()? "INTERNAL_CONTRACT_ADD" : "INTERNAL_CONTRACT_MODIFY") : "");
      if (record != null) {
        rcvWarehRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(record.getRecord(0).getField("UNIT_NUM").getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Changing the warehouse may clear detail lines. If the user declines, the old value is put
      // back and nothing else changes.
      if (!confirmClearDetail(
          DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"))) {
        variant.setString(dataSet.getString("RCV_WAREH_NUM"));
        return;
      }

      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

        dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_CODE");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_NAME");
      }
      else {
        // The receiving and delivering warehouse numbers must differ.
        if (variant.getString().trim().equals(masterDataSet.getString(
            "DELIV_WAREH_NUM"))) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence(
                                                 "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                                 new Object[] {
              DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"),
              DataModel.getDefault().getCaption("DELIV_WAREH.DELIV_WAREH_NUM")}));
        }

        VariantHolder vhRecordSet = new VariantHolder();
        VariantHolder vhErrMsg = new VariantHolder();

        // A typed value is looked up on the server. A value that matches the picked record reuses
        // that record.
        if (rcvWarehRecord == null ||
            ( ! (rcvWarehRecord.getField("UNIT_NUM").getString().
                 equals(variant.getString())))) {

          vhRecordSet.value = new TransientRecordSet();

          try {
            if (!
                SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                  variant.toString(),
                                  ownerUnitNum, true,
                                  InternalContractFrame.this, vhRecordSet,
                                  vhErrMsg)) {
              throw new Exception( (String) vhErrMsg.value);
            }

            rcvWarehRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
            // The value is replaced by the number as the server returns it.
            variant.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column, rcvWarehNumField);
          }
        }

        // Default delivery warehouse of the receiving shop
        Shop shop = null;
        shop = (Shop) (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                       newStub(Shop.class));
        // The shop lookup fills several record sets, and only the first is read.
        TransientRecordSet[] shopRecordSets = new TransientRecordSet[8];
        shopRecordSets[0] = new TransientRecordSet();
        vhRecordSet.value = shopRecordSets;

        if (shop.get(rcvWarehRecord.getField("UNIT_ID").getNumber(), vhRecordSet, vhErrMsg)) {
          Record record = ((RecordSet[]) vhRecordSet.value)[0].getRecord(0);
          if (!record.getField("DFLT_SV_WAREH_ID").isNull()) {
            dataSet.setBigDecimal("DELIV_WAREH_ID", record.getField("DFLT_SV_WAREH_ID").getNumber());
            dataSet.setString("DELIV_WAREH_NUM", record.getField("DFLT_SV_WAREH_NUM").getString());
            dataSet.setString("DELIV_WAREH_NAME", record.getField("DFLT_SV_WAREH_NAME").getString());
          }
        }

        // RCV_FSCL_UNIT_ID
        Warehouse warehouse = (Warehouse) (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class));
        vhRecordSet.value = new TransientRecordSet();
        // Unlike the shop lookup, a failed warehouse lookup aborts validation with the server
        // message.
        if (!warehouse.get(rcvWarehRecord.getField("UNIT_ID").getNumber(), vhRecordSet, vhErrMsg)) {
          throw new Exception( (String) vhErrMsg.value);
        }

        Record record1 = ((RecordSet) vhRecordSet.value).getRecord(0);
        // Fiscal unit fields are set only when the warehouse has one. Otherwise the previous
        // values remain.
        if (!record1.getField("FSCL_UNIT_ID").isNull()) {
          dataSet.setBigDecimal("RCV_FSCL_UNIT_ID", record1.getField("FSCL_UNIT_ID").getNumber());
          dataSet.setString("RCV_FSCL_UNIT_CODE", record1.getField("FSCL_UNIT_CODE").getString());
          dataSet.setString("RCV_FSCL_UNIT_NAME", record1.getField("FSCL_UNIT_NAME").getString());
        }

        // RCV_WAREH_ID
        dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());

        // The cache is cleared so the next edit is validated again.
        rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetProdCatIdColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet record = null;

      record = (new ProductCategoryFrame()).select(InternalContractFrame.this,
          false, false);

      if (record != null) {
        prodCatRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(record.getRecord(0).getField("PROD_CAT_ID").
                         getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetProdCatIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception, DataSetException {
      // An empty category only clears the name, with no confirmation. It still falls through so
      // the product bounds are reset to unrestricted.
      if (variant.getString().length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      }
      else {
        if (!confirmClearDetail(
      		  DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"))) {
          variant.setString(dataSet.getString("PROD_CAT_ID"));
          return;
        }

        if (prodCatRecord == null ||
            ( ! (prodCatRecord.getField("PROD_CAT_ID").getString().
                 equals(variant.getString())))) {

          ProductCategory m_dbo =
              (ProductCategory) (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                 newStub(ProductCategory.class));
          VariantHolder vhRecordSet = new VariantHolder();
          vhRecordSet.value = new TransientRecordSet();
          VariantHolder vhErrMsg = new VariantHolder();

          if (!m_dbo.get(variant.getString(), vhRecordSet, vhErrMsg)) {
            throw new Exception( (String) vhErrMsg.value);
          }

          prodCatRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
        }

        dataSet.setString("PROD_CAT_NAME",
                          prodCatRecord.getField("PROD_CAT_NAME").
                          getString());
        // The cached category is dropped after use so a later edit is looked up again.
        prodCatRecord = null;
      }

      // The shared bound tree is rebuilt on every change. A non-empty category adds a single "LL"
      // match on PROD_CAT_ID, and both product panels get the same tree.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;
      String prodCatId = variant.getString();

      if (prodCatId.length() != 0) {
        node = new ConditionLeafNode("PROD_CAT_ID",
                                     22,
                                     "LL");
        node.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(), node);
      }

      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }

  private JdbTextField contractNumField;
  private JdbTextField srcDocNumField;
  private JdbTextField tfrNumField;
  private JdbButton srcDocSelectButton;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JdbTextField rcvWarehNumField;
  private JLabel infoLabel;
  private TdDataSet bxiDataSet;
  private StorageDataSet tempDataSet;
  private StorageDataSet auxDataSet;

}
