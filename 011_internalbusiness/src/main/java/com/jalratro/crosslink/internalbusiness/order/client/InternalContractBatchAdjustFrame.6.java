package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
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

public class InternalContractBatchAdjustFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      InternalContractBatchAdjustFrame.class.getPackage().getName() + ".Res");

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");


  private class ResultDtlDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      if (dataSet.isNull("PROD_CLS_ID")) {
        result = ProductColorSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false);
      } else {
        result = ColorInProductSelectDialog.select(InternalContractBatchAdjustFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

      }

      if (result != null) {
        // Only the first selected color is used. It is kept in colorRecord so the COLOR_ID
        // listener can reuse it instead of querying the server again.
        colorRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(colorRecord.getField("COLOR_CODE").getString());

        return variant;
      } else {
        return null;
      }
    }
  }


  private class ResultDtlDataSetIbcNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
      // While applying, values are written in bulk and per-cell validation is skipped.
      if (applying) {
        return;
      }

      String ibcNum = value.getString().trim();

      // Blank or spaces-only input clears the contract number to null.
      if (ibcNum.length() == 0) {
        dataSet.setAssignedNull("IBC_NUM");
      } else {
        // The check compares against the untrimmed value while the cache uses the trimmed number,
        // so padded input falls through to the cache lookup instead of returning here.
        if (ibcRecord != null && ibcRecord.getField("IBC_NUM").getString().equals(value.getString())) {
          return;
        }

        // Contracts already validated are cached by number.
        RecordSet[] recordSets = ibcCache.get(ibcNum);

        if (recordSets != null) {
          ibcRecord = recordSets[0].getRecord(0);
        } else {
          InternalContract queryServer = (InternalContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(InternalContract.class);
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };

          Object[] keyValues = {
              ownerId,
              ibcNum
          };

          try {
            if (!queryServer.get(keyValues, resultHolder, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            ibcRecord = ( (RecordSet[]) resultHolder.value)[0].getRecord(0);

            // A contract is accepted only if it is effective, at progress "CK", not suspended, not
            // cancelled, and its BXI flag equals the check box; otherwise ibcRecord is cleared so
            // a rejected contract is not reused by the same-number shortcut above.
            if (!ibcRecord.getField("EFFECTIVE").getString().equals("T") ||
                !ibcRecord.getField("PROGRESS").getString().equals("CK") ||
                !ibcRecord.getField("SUSPENDED").getString().equals("F") ||
                !ibcRecord.getField("CANCELLED").getString().equals("F") ||
                !ibcRecord.getField("BXI_ENABLED").getString().equals(BoolStr.getString(bxiEnabledCheckBox.isSelected()))
                ) {
              ibcRecord = null;

              throw new Exception(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_IS_NOT_VALID"
                  ),
                  DataModel.getDefault().getCaption("IBC"),
                  value.toString()));
            }

            // Only contracts that passed every check are cached, so a later hit skips both the
            // server call and the status checks. Entries are keyed by the trimmed number.
            ibcCache.put(ibcNum, (RecordSet[]) resultHolder.value);
          } catch (Exception ex) {
            // Any failure, remote or status, is rethrown as a DataAwareException tied to the
            // column so the edit is rejected at the cell.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column);
          }
        }
      }
    }
  }


  private class ResultDtlDataSetIbcNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker lists only this owner's contracts that pass the same status and BXI checks the
      // IBC_NUM validator applies.
      ConditionTree queryCondition = new ConditionTree();

      queryCondition.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_ID", 1, "=");

      leafNode.setNumber(ownerId);
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
      leafNode.setString("T");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
      leafNode.setString("CK");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
      leafNode.setString("F");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
      leafNode.setString("F");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("BXI_ENABLED", 22, "=");
      leafNode.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      RecordSet result = null;

      result = new InternalContractFrame().select(InternalContractBatchAdjustFrame.this, queryCondition, false);

      if (result != null) {
        // ibcRecord is set to the choice, so the validator's same-number check accepts the
        // returned number without another lookup.
        ibcRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(ibcRecord.getField("IBC_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  }


  private class ResultDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
      if (applying) {
        return;
      }

      if (editingRecord != null) {
        return;
      }

      String prodClsCode = value.getString();

      // An empty code clears every field derived from the product, prices included.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("UNIT_PRICE");
        dataSet.setAssignedNull("DISC_RATE");
      } else {
        // defaultRecord is normally null here; it is reused only when it already matches the typed
        // code, and it is reset in the finally block below so each validation starts fresh.
        if (defaultRecord == null ||
            !defaultRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCode)) {
          VariantHolder dsHolder = new VariantHolder();

          dsHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              null
          };

          VariantHolder messageHolder = new VariantHolder();

          if (!ProductClassHelper.get(prodClsCode, true, InternalContractBatchAdjustFrame.this, dsHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }

          defaultRecord = ( (RecordSet[]) dsHolder.value)[0].getRecord(0);

          // The code is rewritten from the looked-up record, so the column holds the form the
          // helper returned rather than what was typed.
          value.setString(defaultRecord.getField("PROD_CLS_CODE").getString());
        }

        try {
          // Ended production blocks the line only when the row's vendor is the product's
          // manufacturer; other vendors may still supply the product.
          if (BoolStr.getBoolean(defaultRecord.getField("END_OF_PDN").getString()) &&
              dataSet.getBigDecimal("VENDER_ID").compareTo(defaultRecord.getField("MFR_ID").getNumber()) == 0) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                                                   dataSet.getString("VENDER_NUM"),
                                                   value.toString()));
          }

          String prodCatId = dataSet.getString("PROD_CAT_ID");

          // The product's category must start with the row's category, so a parent category id in
          // the row accepts products in any of its subcategories. An empty row category skips the
          // check.
          if (prodCatId.length() != 0 &&
              !defaultRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                                                   value.getString(),
                                                   prodCatId));
          }

          dataSet.setBigDecimal("PROD_CLS_ID", defaultRecord.getField("PROD_CLS_ID").getNumber());

          // Prices are filled only for the plain result set while the table shows its view; the
          // same listener serves the BXI set, which takes prices per color and edition below.
          if (dataSet == resultDataSet && resultTable.getDataSet() == resultTdDataSet) {
            Record prodRecord = lookupProdRecord(resultDataSet.getString("IBC_NUM"),
                                                 defaultRecord.getField("PROD_CLS_ID").getNumber(),
                                                 true);

            dataSet.setBigDecimal("UNIT_PRICE", prodRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", prodRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", prodRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", prodRecord.getField("TAX_RATE").getNumber());

            dataSet.setBigDecimal("MK_UNIT_PRICE", prodRecord.getField("MK_UNIT_PRICE").getNumber());
          }

          // In BXI mode the price also depends on color and edition, and BOX is copied as well.
          if (dataSet == bxiResultDataSet && resultTable.getDataSet() == boxDataSet2) {
            Record colorRecord = lookupColorRecord(boxDataSet2.getString("IBC_NUM"),
                                                 defaultRecord.getField("PROD_CLS_ID").getNumber(),
                                                 boxDataSet2.getBigDecimal("COLOR_ID"),
                                                 boxDataSet2.getString("EDITION")
                                                 );

            dataSet.setBigDecimal("UNIT_PRICE", colorRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", colorRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", colorRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", colorRecord.getField("TAX_RATE").getNumber());

            dataSet.setBigDecimal("MK_UNIT_PRICE", colorRecord.getField("MK_UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("BOX", colorRecord.getField("BOX").getNumber());
          }

          dataSet.setString("PROD_NAME", defaultRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", defaultRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", defaultRecord.getField("QTY_DIGIT").getNumber());

          // A fixed color or edition is copied only when the product is not multi-color or
          // multi-edition and the value is set; otherwise what the row already holds is kept.
          BigDecimal colorId = !BoolStr.getBoolean(defaultRecord.getField("MULTI_COLOR").getString()) &&
                               !defaultRecord.getField("COLOR_ID").isNull() ?
              defaultRecord.getField("COLOR_ID").getNumber() : null;
          String edition = !BoolStr.getBoolean(defaultRecord.getField("MULTI_EDITION").getString()) &&
                           !defaultRecord.getField("EDITION").isNull() ? defaultRecord.getField("EDITION").getString() : null;

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Clearing here matters because the color listener returns early while defaultRecord is
          // set; leaving it set would stop color validation on later edits.
          defaultRecord = null;
        }
      }
    }
  }

  private class ResultDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet currentDataSet, Column column, Variant value) throws RemoteException {
      if (applying) {
        return;
      }

      // Skipped while a product code is being applied (defaultRecord set) or a record is being
      // edited, so that fields set in bulk do not trigger lookups.
      if (editingRecord != null || defaultRecord != null) {
        return;
      }

      if (value.isNull()) {
        return;
      }

      // colorRecord is preset when the color came from the selection dialog; otherwise it is
      // fetched by product and color, which needs PROD_CLS_ID first.
      if (colorRecord == null) {
        if (currentDataSet.isNull("PROD_CLS_ID")) {
          throw new ColumnRequiredException(currentDataSet.getColumn("PROD_CLS_CODE"));
        }

        VariantHolder dsHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();

        if (!ProductColorHelper.get(new Object[] {
                                    currentDataSet.getBigDecimal("PROD_CLS_ID"),
                                    value.getBigDecimal()
        }, dsHolder, messageHolder)) {
          throw new RuntimeException( (String) messageHolder.value);
        }

        colorRecord = ( (RecordSet) dsHolder.value).getRecord(0);
      }

      try {
        // A color picked without a product fills in the product fields from the color record.
        if (currentDataSet.isNull("PROD_CLS_ID")) {
          currentDataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
          currentDataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
          currentDataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
          currentDataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
          currentDataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
        }

        // Edition is written only when the product has a single edition that differs from the
        // row's, which avoids a needless column change.
        String edition = !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) &&
                         !colorRecord.getField("EDITION").isNull() &&
                         !colorRecord.getField("EDITION").getString().equals(currentDataSet.getString("EDITION")) ?
                         colorRecord.getField("EDITION").getString() : null;

        if (edition != null) {
          currentDataSet.setString("EDITION", edition);
        }
      } finally {
        // Always cleared so a dialog selection is never applied to a later, unrelated edit.
        colorRecord = null;
      }
    }
  }


  private class ResultDeleteButtonAction extends AbstractAction {
    public ResultDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent event) {
      // Ignored while a background job is running, so rows are not changed under it.
      if (!wireWorker.isIdle()) {
        return;
      }

      if (bxiEnabledCheckBox.isSelected()) {
        // Nothing is deleted when the set is closed, or when it is empty and no new row is being
        // edited.
        if (!boxDataSet2.isOpen() || boxDataSet2.isEmpty() && !boxDataSet2.isEditingNewRow()) {
          return;
        }

        // Selected view positions are turned into internal row ids before any delete, because each
        // delete shifts the positions of the rows after it.
        if (resultTable.getSelectedRowCount() > 1) {
          int[] selectedRows = resultTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            boxDataSet2.goToRow(selectedRows[i]);
            internalRows[i] = boxDataSet2.getInternalRow();
          }

          for (long internalRow : internalRows) {
            boxDataSet2.goToInternalRow(internalRow);
            boxDataSet2.deleteRow();
          }
        } else {
          boxDataSet2.deleteRow();
        }
      } else {
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow()) {
          return;
        }

        if (resultTable.getSelectedRowCount() > 1) {
          int[] selectedRows = resultTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            resultDataSet.goToRow(selectedRows[i]);
            internalRows[i] = resultDataSet.getInternalRow();
          }

          for (long internalRow : internalRows) {
            resultDataSet.goToInternalRow(internalRow);
            resultDataSet.deleteRow();
          }
        } else {
          resultDataSet.deleteRow();
        }
      }

      refreshButtonStates();
    }
  }


  private class ResultClearButtonAction extends AbstractAction {
    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent event) {
      if (!wireWorker.isIdle()) {
        return;
      }

      if (bxiEnabledCheckBox.isSelected()) {
        if (!boxDataSet2.isOpen() || boxDataSet2.isEmpty() && !boxDataSet2.isEditingNewRow()) {
          return;
        }

        // In BXI mode both the BXI result set and its view are emptied.
        bxiResultDataSet.deleteAllRows();
        boxDataSet2.deleteAllRows();
      } else {
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow()) {
          return;
        }

        resultDataSet.deleteAllRows();
      }

      refreshButtonStates();
    }
  }


  private class ResultDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse response) {
      // Rows are shown only when they match the filter panel.
      if (filterPanel.match(readRow)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private JPanel mainPanel;
  private JdbTable resultTable;
  private DataSetFilterPanel filterPanel;

  private boolean applying = false;

  private JCheckBox bxiEnabledCheckBox;
  private JPanel buttonPanel;
  private JLabel statusLabel;


  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private TdDataSet batchTdDataSet;
  private StorageDataSet resultDataSet;
  private TdDataSet resultTdDataSet;

  private StorageDataSet bxiResultDataSet;
  private TdDataSet boxDataSet2;
  private Record ibcRecord = null;
  private Record defaultRecord = null;
  private Record editingRecord = null;
  private Record colorRecord = null;
  private HashMap<String, RecordSet[]> ibcCache = new HashMap<String, RecordSet[]>();

}
