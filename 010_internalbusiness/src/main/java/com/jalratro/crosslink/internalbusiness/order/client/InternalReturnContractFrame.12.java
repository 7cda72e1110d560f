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
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalReturnContractFrame extends MasterDetailFrame {

  private class MasterDataSetIrcTypeColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }

    public void validate(DataSet dataSet, Column column, Variant value)
        throws DataSetException, Exception {
      // If the user declines to clear the existing detail rows, the old type is written back into
      // the incoming value, so the column keeps its previous type and none of the type's settings
      // below are applied.
      if (!confirmClearDetails(DataModel.getDefault().getCaption("IRC.IRC_TYPE"))) {
        value.setString(dataSet.getString("IRC_TYPE"));

        return;
      }

      // The chosen type's settings are loaded into typeControl first, because every column written
      // below is copied from it.
      typeControl.load(value.getString(), typeDataSet);
      // The flag is raised for the whole block of writes and lowered in the finally clause, so it
      // is reset even when one of the setters throws.
      ircTypeChanging = true;
      try {
        dataSet.setString("IBC_REQD", BoolStr.getString(typeControl.ibcRequired));
        dataSet.setString("MULTI_IMPL", BoolStr.getString(typeControl.reservedFlagD));
        dataSet.setString("BXI_ENABLED", BoolStr.getString(typeControl.bxiEnabled));
        dataSet.setString("SPL_ENABLED", BoolStr.getString(typeControl.splEnabled));
        dataSet.setBigDecimal("EXBL_RATE", typeControl.exblRate);
        dataSet.setString("SPL_ENABLED", BoolStr.getString(typeControl.splEnabled));
        dataSet.setString("DR_DIFF_JGD_ALT", BoolStr.getString(typeControl.drDiffJgdAlt));
        dataSet.setString("DR_DIFF_JGD", typeControl.drDiffJgd);

        // A null or empty category on the type leaves PROD_CAT_ID as an assigned null instead of
        // an empty string.
        if ((typeControl.prodCatId != null) && (typeControl.prodCatId.length() > 0)) {
          dataSet.setString("PROD_CAT_ID", typeControl.prodCatId);
        }
        else {
          dataSet.setAssignedNull("PROD_CAT_ID");
        }
      }
      finally {
        ircTypeChanging = false;
      }
    }

  }

  private class MasterDataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws DataSetException, Exception {
      // An empty category clears only the name. Execution still falls through to rebuild the
      // condition tree below, which then gets no category leaf, so the product panels are left
      // unbounded.
      if (value.getString().length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      }
      else {
        // The user is asked for confirmation only when detail rows exist. On a "yes", the detail
        // rows and both BXI data sets are emptied, because their rows were entered under the old
        // category.
        if (detailDataSet.getRowCount() > 0) {
          if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this,
                                            resourceBundle
                                                .getString("MSG_PROD_CAT_ID_CHANGE_PROMPT"),
                                            getTitle(),
                                            0,
                                            3) != 0) {
            // On a decline, the incoming value is nulled and the method returns before the product
            // panels' bound is touched, so the bound still reflects the old category.
            value.setNull(1);

            return;
          }

          detailDataSet.deleteAllRows();
          InternalReturnContractFrame.this.bxiDataSet.deleteAllRows();
          bxiDataSet2.deleteAllRows();
          showRowStatus();
        }

        // categoryRecord holds the row picked in the category dialog. The remote lookup is skipped
        // only when that row matches the entered id, so a typed id is always fetched from the
        // server.
        if ( (categoryRecord == null)
            || !categoryRecord.getField("PROD_CAT_ID").getString().equals(value.getString())) {
          ProductCategory productCategory = (ProductCategory) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession())).newStub(ProductCategory.class);
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errPrompt = new VariantHolder();

          if (!productCategory.get(value.getString(),
                                   recordSet,
                                   errPrompt)) {
            // A failed lookup rejects the edit with the server's error prompt as the message.
            throw new Exception((String) errPrompt.value);
          }

          categoryRecord = ( (RecordSet) recordSet.value).getRecord(0);
        }

        dataSet.setString("PROD_CAT_ID",
                          categoryRecord.getField("PROD_CAT_ID").getString());
        dataSet.setString("PROD_CAT_NAME",
                          categoryRecord.getField("PROD_CAT_NAME").getString());
        // The cached row is dropped once it has been used, so a later edit cannot reuse a stale
        // selection.
        categoryRecord = null;
      }

      // The tree is rebuilt from a fresh AND root on every validation, so an old category leaf
      // never stays in it.
      conditionTree.setRoot(new ConditionJointNode("AND"));

      String prodCatId = value.getString();

      if (prodCatId.length() != 0) {
        ConditionLeafNode condLeafNode = new ConditionLeafNode("PROD_CAT_ID",
            22, "LL");

        condLeafNode.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(),
                                   condLeafNode);
      }

      // Both product entry panels receive the same tree, so they are limited to the same category.
      productInputPanel.setBound(conditionTree);
      bxiInputPanel.setBound(conditionTree);
    }

  }

  private class MasterDataSetProdCatIdColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Returns null when the dialog is cancelled, which leaves the column unchanged. On a pick, the
     * chosen row is cached so that validate can skip its lookup.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      ProductCategoryFrame f = new ProductCategoryFrame();
      RecordSet returnRecordSet;

      if ( (returnRecordSet = f.select(InternalReturnContractFrame.this,
                                       false,
                                       false)) != null) {
        categoryRecord = returnRecordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);

        value
            .setString(returnRecordSet.getRecord(0).getField("PROD_CAT_ID").
                       getString());

        return value;
      }

      return null;
    }

  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // Clearing the receiving warehouse also clears every column derived from it, including the
      // fiscal unit columns.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_CODE");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_NAME");
      }
      else {
        // The trimmed number is compared with the delivering warehouse number, so the same
        // warehouse cannot be both the sender and the receiver.
        if (value.getString().trim().equals(masterDataSet.getString("DELIV_WAREH_NUM"))) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                                   DataModel.getDefault().
                                                   getCaption("RCV_WAREH.RCV_WAREH_NUM"),
                                                   DataModel.getDefault().
                                                   getCaption("DELIV_WAREH.DELIV_WAREH_NUM")));
        }

        VariantHolder recordSet = new VariantHolder();
        VariantHolder errPrompt = new VariantHolder();

        if ( (rcvWarehRecord == null)
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
          recordSet.value = new TransientRecordSet();

          try {
            // The lookup is skipped when the dialog has already cached the row for this number.
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   value.toString(),
                                   ownerCode,
                                   true,
                                   InternalReturnContractFrame.this,
                                   recordSet,
                                   errPrompt)) {
              throw new Exception( (String) errPrompt.value);
            }

            rcvWarehRecord = ( (RecordSet) recordSet.value).getRecord(0);
            // The typed value is replaced by the unit number stored on the server.
            value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            // The failure is rethrown with a reference to the warehouse field, so the error can be
            // tied to that field.
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         rcvWarehNumField);
          }
        }

        Warehouse warehouse = (Warehouse) (new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession())).
            newStub(Warehouse.class);

        recordSet.value = new TransientRecordSet();

        // This second lookup runs outside the try block, so its failure surfaces as a plain
        // exception and not as a field-bound one.
        if (!warehouse.get(rcvWarehRecord.getField("UNIT_ID").getNumber(),
                           recordSet,
                           errPrompt)) {
          throw new Exception( (String) errPrompt.value);
        }

        Record record = ( (RecordSet) recordSet.value).getRecord(0);

        // The fiscal unit columns are written only when the warehouse has a fiscal unit.
        // Otherwise, whatever they held before is left in place.
        if (!record.getField("FSCL_UNIT_ID").isNull()) {
          dataSet.setBigDecimal("RCV_FSCL_UNIT_ID",
                                record.getField("FSCL_UNIT_ID").getNumber());
          dataSet.setString("RCV_FSCL_UNIT_CODE",
                            record.getField("FSCL_UNIT_CODE").getString());
          dataSet.setString("RCV_FSCL_UNIT_NAME",
                            record.getField("FSCL_UNIT_NAME").getString());
        }

        dataSet.setBigDecimal("RCV_WAREH_ID",
                              rcvWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME",
                          rcvWarehRecord.getField("UNIT_NAME").getString());
        // The cache is cleared after use, matching the handling of the category cache.
        rcvWarehRecord = null;
      }
    }

  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      int whIsThisOwner = 0;

      // The dialog is given an operation name only when the delivery mode makes this side the
      // receiver. For a new row that name is the add operation, and for an existing row it is the
      // modify operation. Every other mode passes an empty string.
      if (delivMode.equals("RECEIVER")
          || delivMode.equals("DELIVER AND RECEIVER")) {
        whIsThisOwner = 1;
      }

      RecordSet returnRecordSet;

      if ( (returnRecordSet = SysOwnerUnitSelectDialog.select(
          InternalReturnContractFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          ownerCode,
          "WAREH_OF_RCV_MODE",
          "ITRT",
          null,
          false,
          true,
          whIsThisOwner == 1
          ? (dataSet.isEditingNewRow()
             ? "INTERNAL_RETURN_CONTRACT_ADD"
             : "INTERNAL_RETURN_CONTRACT_MODIFY")
          : "")) != null) {
        // The picked row is cached so that the following validate call reuses it and skips the
        // server lookup.
        rcvWarehRecord = returnRecordSet.getRecord(0);
        Variant varRcvWarehNum = new Variant(Variant.STRING);

        varRcvWarehNum.setString(returnRecordSet.getRecord(0).getField("UNIT_NUM").
                                 getString());

        return varRcvWarehNum;
      }

      return null;
    }

  }

  private class MasterDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String srcDocNum = value.getString().trim();

      // An empty number clears both the source unit and the number.
      if (srcDocNum.trim().length() == 0) {
        dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
        dataSet.setAssignedNull("SRC_DOC_NUM");
      }
      else {
        VariantHolder recordSet = new VariantHolder();
        VariantHolder errPrompt = new VariantHolder();
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        Object[] key = null;
        String sNum = null;

        // sNum is assigned only for the "SLC" source type.
        if (srcDocType.equals("SLC") && (sNum = "SLC_NUM") != null) {
        }

        if ( (srcDocRecord == null)
            || !srcDocRecord.getField(sNum).getString().equals(value.getString())) {
          key = null;
          // For any source type other than "SLC", no lookup is done and the method returns without
          // writing the number or clearing details.
          if (!srcDocType.equals("SLC")) {
            return;
          }

          SalesContract salesContract = (SalesContract) (new RMIProxy(Consumer.
              getDefaultConsumer().getSession())).newStub(SalesContract.class);

          // Room is made for five record sets, but only the first is allocated and read back.
          recordSet.value = new TransientRecordSet[5];
          ( (TransientRecordSet[]) recordSet.value)[0] = new TransientRecordSet();
          key = new Object[2];

          // The sales contract key is the owner unit from the session environment plus the trimmed
          // number.
          BigDecimal ownerUnitId = (BigDecimal) Consumer.getDefaultConsumer().
              getEnv("OWNER_ID");

          key[0] = ownerUnitId;
          key[1] = srcDocNum;

          try {
            if (!salesContract.get(key, recordSet, errPrompt)) {
              throw new Exception( (String) errPrompt.value);
            }

            srcDocRecord = ( (RecordSet[]) recordSet.value)[0].getRecord(0);

            // A contract marked "F" is rejected, and the cache is cleared first so that the
            // rejected row is not reused.
            if (srcDocRecord.getField("EFFECTIVE").getString().equals("F")) {
              srcDocRecord = null;
              throw new Exception(MessageFormat.
                                  format(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_IS_NOT_VALID"),
                                         DataModel.getDefault().getCaption("SLC"),
                                         value.toString()));
            }
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         srcDocNumField);
          }
        }

        masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
                                    srcDocRecord.getField("UNIT_ID").getNumber());
        masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(sNum).getString());
        // Setting a source document empties the detail and BXI rows, because they belong to the
        // previous source.
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
      }
    }

  }

  private class MasterDataSetSrcDocNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
      String sNum = null;

      if (srcDocType.equals("SLC") && (sNum = "SLC_NUM") != null) {
      }

      RecordSet returnRecordSet = null;

      if (srcDocType.equals("SLC")) {
        ConditionTree conditionTree = new ConditionTree();

        conditionTree.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode condLeafNode1 = null;
        // The picker lists only contracts with EFFECTIVE equal to "T", which matches the check in
        // validate.
        ConditionLeafNode condLeafNode = new ConditionLeafNode("EFFECTIVE",
            22, "=");

        condLeafNode.setString("T");
        conditionTree.addChildLast(conditionTree.getRoot(),
                                   condLeafNode);

        if ( (returnRecordSet = DocHelper.select(InternalReturnContractFrame.this,
                                                 srcDocType,
                                                 conditionTree,
                                                 false,
                                                 true)) != null) {
          Variant varSrcDocNum = new Variant(Variant.STRING);

          srcDocRecord = returnRecordSet.getRecord(0);
          varSrcDocNum.setString(returnRecordSet.getRecord(0).getField(sNum).
                                 getString());

          return varSrcDocNum;
        }
      }

      return null;
    }

  }

  private class MasterDataSetSrcDocTypeColumnListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      // A change of source type clears a source number that no longer matches it.
      if (!masterDataSet.getString("SRC_DOC_NUM").equals(value.getString())) {
        dataSet.setAssignedNull("SRC_DOC_NUM");
        masterDataSet.setString("SRC_DOC_NUM", "");
      }
    }

  }

  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(InternalReturnContractFrame.class.getPackage().
                               getName() + ".Res");

  private JLabel infoLabel;

  /**
   * The ProductBxiInputPanel.
   *
   */
  private ProductBxiInputPanel bxiInputPanel;

  /**
   * JCheckBox bxiAssisInputCheck.
   * Assistant Input for BXI Details
   */
  private JCheckBox bxiAssisInputCheck;

  /**
   * 产品选择面板
   *
   */
  private ProductInputPanel productInputPanel;

  private JPanel contentPanel;

  /**
   * Action button
   *
   */
  private JdbButton actionButton;

  /**
   * Receive warehouse number TextField
   */
  private JdbTextField rcvWarehNumField;

  private JPanel panel20;

  /**
   * Source document number TextField
   */
  private JdbTextField srcDocNumField;

  private StorageDataSet bxiDataSet2;

  private TdDataSet bxiDataSet;

  private StorageDataSet storageDataSet;

  private StorageDataSet typeDataSet;

  private ConditionTree conditionTree = new ConditionTree();

  // true while the IRC type's settings are written to the master row
  private boolean ircTypeChanging = false;

  private String delivMode;

  /**
   * Holds four amounts.
   */
  private BigDecimal[] amounts = new BigDecimal[4];

  private String ownerCode;

  private Record srcDocRecord = null;

  private RedoAction redoAction = new RedoAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private ReuseAction reuseAction = new ReuseAction();

  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Holds the settings of the currently chosen IRC type, which are copied into the master row when
   * the type changes.
   */
  private IrcTypeControl typeControl = new IrcTypeControl();

  private Record rcvWarehRecord = null;

  private Record categoryRecord = null;

  private class RestartReceiveAction extends AbstractAction {

    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 DataModel.getDefault().getCaption("RECEIVE")),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      // Each of these actions passes itself to runAction, which does the actual work.
      runAction(restartReceiveAction);
    }

  }

  private class ReuseAction extends AbstractAction {

    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(reuseAction);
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

  private class SuspendAction extends AbstractAction {

    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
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

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }

  }

  private class SrcDocNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click opens the source document only when a master row exists and the field is
      // not blank. The document is looked up by source unit id plus the field text as displayed.
      if ( (e.getClickCount() >= 2) && (masterDataSet.getRowCount() > 0)
          && (srcDocNumField.getText().trim().length() > 0)) {
        ConditionTree conditionTree = null;
        String sNum = null;
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        BigDecimal srcDocUnitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

        DocHelper.showByKey(InternalReturnContractFrame.this,
                            srcDocType,
                            new Object[] {srcDocUnitId, srcDocNumField.getText()
        });
      }
    }

  }

}
