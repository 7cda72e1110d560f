package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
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
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {
  private JdbTable resultTable;
  private DataSetFilterPanel resultFilterPanel;
  private JPanel contentPanel;
  private JCheckBox resultShieldCheckBox;
  private JCheckBox resultSpreadedCheckBox;
  private boolean suppressEvents = false;
  private JdbTable sourceTable;
  private JCheckBox bxiSubCheckBox2;
  private JCheckBox bxiCheckBox;
  private JCheckBox sourceShieldCheckBox;
  private JPanel buttonPanel;
  private JLabel messageLabel;
  private JLabel statusLabel;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private StorageDataSet sourceDataSet;
  private TdDataSet spreadDataSet;
  private TdDataSet adjustTdDataSet;
  private StorageDataSet resultDataSet;
  private TdDataSet resultSpreadDataSet;
  private TdDataSet bxiResultTdDataSet;
  private Record contractRecord = null;
  private Record productRecord = null;
  private java.util.HashMap<String, RecordSet[]> contractCache =
      new java.util.HashMap<String, RecordSet[]>();

  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private class SourceDtlDataSetNewQtyColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception, DataSetException {
      // While suppressEvents is set, rows copied in bulk skip this price lookup.
      if (suppressEvents) {
        return;
      }
      // A null quantity leaves the row unchanged. Otherwise a row with no unit price first gets
      // its prices from the contract line. The new value is then quantity times final price, for
      // example 12 × 8.50 = 102.00.
      if (newValue.getBigDecimal() != null) {

        if (dataSet.isNull("UNIT_PRICE")) {
            // Load the contract line price information
            Record productRecord = loadProductRecord(dataSet.getString("PUC_NUM"),
                      dataSet.getBigDecimal("PROD_ID"), false);

            // Fill in the price information
            dataSet.setBigDecimal(
                "UNIT_PRICE", productRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal(
                "DISC_RATE", productRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal(
                "FNL_PRICE", productRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal(
                "TAX_RATE", productRecord.getField("TAX_RATE").getNumber());
            if (!productRecord.getField("MK_UNIT_PRICE").isNull()) {
              dataSet.setBigDecimal(
                  "MK_UNIT_PRICE",
                  productRecord.getField("MK_UNIT_PRICE").getNumber());
            }
            if (!productRecord.getField("RTNA_RATE").isNull()) {
              dataSet.setBigDecimal(
                  "RTNA_RATE",
                  productRecord.getField("RTNA_RATE").getNumber());
            } else {
              // A missing RTNA_RATE defaults to one.
              dataSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
          }
        dataSet.setBigDecimal("NEW_VAL",
                                          newValue.getBigDecimal().multiply(
              dataSet.getBigDecimal("FNL_PRICE")));
        }
    }

    public void changed(DataSet dataSet, Column sourceColumn, Variant fromValue) {
      recalcNewValue(sourceColumn);
    }
  }

  private class ResultDtlDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = ProductSelectDialog.select(
          PurchaseContractBatchAdjustFrame.this,
          null,
          false,
          false);
      if (selectedRecordSet != null) {
        // Only the first selected product is kept, because the dialog is opened in single-select
        // mode.
        productRecord = selectedRecordSet.getRecord(0);
        Variant item = new Variant(Variant.STRING);
        item.setString(productRecord.getField("PROD_CODE").getString());
        return item;
      } else {
        return null;
      }
    }
  }

  private class SourceApplyButtonAction
      extends AbstractAction {

    public SourceApplyButtonAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                                           .getResource(
            "com/jalratro/workbench/resources/buttons/adjust.png")));
        putValue(SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("ADJUST"));
      }
    }

    public void actionPerformed(ActionEvent e) {
       // In box mode the adjust rows are walked with first/next and merged into the box result
       // set; otherwise every source row is merged into the plain result set. Both sources are
       // emptied afterwards. Events stay suppressed during the merge so the column validators do
       // not fire again for the rows being copied.
       if (bxiCheckBox.isSelected()) {
         suppressEvents=true;
         try{
            adjustTdDataSet.first();
         // The row count is read on each pass, so the loop depends on mergeAdjustments not adding
         // or removing rows in adjustTdDataSet.
         for (int jk = 0; jk < adjustTdDataSet.getRowCount(); jk++) {
                   mergeAdjustments(adjustTdDataSet,bxiResultTdDataSet);
             adjustTdDataSet.next();
         }
           adjustTdDataSet.empty();
         } finally
         {
           suppressEvents=false;
         }
       }else{
         suppressEvents = true;
         try {
           for (int i = 0; i < sourceDataSet.getRowCount(); i++) {
             sourceDataSet.goToRow(i);
             mergeAdjustments(sourceDataSet, resultDataSet);
           }
           sourceDataSet.empty();
         }
         finally {
           suppressEvents = false;
         }
       }
       refreshTotals();
       refreshButtonStates();
   }
}

private class SourceDiscardButtonAction
      extends AbstractAction {

    public SourceDiscardButtonAction() {
      super(DataModel.getDefault().getCaption("DISCLAIM"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                                           .getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
        putValue(SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("DISCLAIM"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
       // When the table shows no data set, the target is chosen by mode: box adjust set, then
       // spread set, then plain source set.
       DataSet sds = null;
       if(sourceTable.getDataSet()== null){
            if(bxiCheckBox.isSelected())
             sds = adjustTdDataSet;
           else if(bxiSubCheckBox2.isSelected())
             sds = spreadDataSet;
           else
             sds = sourceDataSet;
       }else{
         sds = sourceTable.getDataSet();
       }
      // Nothing to clear on a closed set, or on an empty set that has no new row being edited.
      if (!sds.isOpen() || (sds.isEmpty() && !sds.isEditingNewRow())) {
        return;
      }
      // Selected view rows are first turned into internal row ids. Setting a value and posting can
      // move rows, so view indexes read later could point at a different row.
      if (sourceTable.getSelectedRowCount() > 1) {
        int[] rowNumbers = sourceTable.getSelectedRows();
        long[] internalRows = new long[rowNumbers.length];
        for (int k = 0; k < rowNumbers.length; ++k) {
          sds.goToRow(rowNumbers[k]);
          internalRows[k] = sds.getInternalRow();
        }

        for (long k : internalRows) {
          sds.goToInternalRow(k);
          if(bxiCheckBox.isSelected())
           sds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
           else if(bxiSubCheckBox2.isSelected()){
             // In spread mode every per-spec quantity column (prefix NEW_QTY$) that holds a value
             // is set to zero; null cells stay null so no spec that was never entered gets a
             // quantity.
             for(int si=0;si<sds.columnCount();si++){
               String colName = sds.getColumn(si).getColumnName();
               if(colName.startsWith("NEW_QTY$")){
                 if(!sds.isNull(colName)){
                       sds.setBigDecimal(colName, BigDecimal.ZERO);
                 }
               }
             }
           }else{
          sds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
          }
          sds.post();
        }

      }
      else {
          if(bxiCheckBox.isSelected())
           sds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
          else if(bxiSubCheckBox2.isSelected()){
            for(int i=0;i<sds.columnCount();i++){
              String colName = sds.getColumn(i).getColumnName();
              if(colName.startsWith("NEW_QTY$")){
                if(!sds.isNull(colName)){
                      sds.setBigDecimal(colName, BigDecimal.ZERO);
                }
              }
            }
          }else{
                sds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
          }
          sds.post();
      }
    }
  }

  private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {

    public void loadRow(int _row, ReadWriteRow rowToLoad) {
      // A failed color lookup leaves COLOR_CODE unset instead of stopping the row load; the spec
      // quantities are still filled in.
      try {
        rowToLoad.setString("COLOR_CODE",ColorHelper.getByColorId(rowToLoad.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }catch (Exception e){

      }
      SpecHelper.fillInEigenString(rowToLoad.getString("EGN_STR"),
            rowToLoad, "QTY", true);
    }

  }

  private class ResultTdDataSetKeysValidateListener implements
      TdKeysValidateListener {

    public void validate(TdDataSet tds, ReadWriteRow rowToAdd) {
      // Without class code and spec number no product can be resolved, so PROD_CODE is cleared
      // rather than rejected.
      if (rowToAdd.getString("PROD_CLS_CODE").length() == 0 ||
            rowToAdd.getString("SPEC_NUM").length() == 0) {
        tds.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder vh = new VariantHolder();
      vh.value = new TransientRecordSet();
      VariantHolder vhe = new VariantHolder();

      Object[] p = new Object[] {
          rowToAdd.getString("PROD_CLS_CODE"),
          rowToAdd.getString("COLOR_CODE"),
          "#" + rowToAdd.getString("SPEC_NUM"),
          rowToAdd.getString("EDITION")};
      try {
        if (!ProductHelper.getByNumber(p, false, null, vh, vhe)) {
          throw new Exception( (String) vhe.value);
        }
        productRecord = ( (RecordSet) vh.value).getRecord(0);

        tds.getDataSet().setBigDecimal("PROD_ID",
                                       productRecord.getField("PROD_ID").getNumber());
        tds.getDataSet().setString("PROD_CODE",
                                   productRecord.getField("PROD_CODE").getString());
      }
      catch (Exception ex) {
        // Lookup failures are rethrown as DataSetException so the data set rejects the row being
        // added.
        throw new DataSetException(ex.getMessage());
      }
      finally {
        // productRecord is always cleared, so a product resolved here is never carried over to a
        // later row.
        productRecord = null;
      }
    }
  }

  private class ResultDtlDataSetPucNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode clnUnitId = new ConditionLeafNode("UNIT_ID",
          1, "=");
      clnUnitId.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), clnUnitId);

      ConditionLeafNode clnEffective = new ConditionLeafNode("EFFECTIVE",
          22, "=");
      clnEffective.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), clnEffective);

      ConditionLeafNode clnProgress = new ConditionLeafNode("PROGRESS",
          22, "=");
      clnProgress.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), clnProgress);

      ConditionLeafNode clnSuspended = new ConditionLeafNode("SUSPENDED",
          22, "=");
      clnSuspended.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnSuspended);

      ConditionLeafNode clnCancelled = new ConditionLeafNode("CANCELLED",
          22, "=");
      clnCancelled.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnCancelled);

      ConditionLeafNode clnIsInspect = new ConditionLeafNode("IS_PU_ITMD",
          22, "=");
      clnIsInspect.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnIsInspect);

      ConditionLeafNode clnIsVerify = new ConditionLeafNode("IS_SL_ITMD",
          22, "=");
      clnIsVerify.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnIsVerify);
      // Only contracts whose box mode matches the current selection
      ConditionLeafNode clnBxi = new ConditionLeafNode("BXI_ENABLED",
          22, "=");
      // The box-mode filter follows the check box when the dialog opens; contracts of the other
      // mode are not offered.
      clnBxi.setString(BoolStr.getString(bxiCheckBox.isSelected()));
      conditionTree.addChildLast(conditionTree.getRoot(), clnBxi);

      RecordSet selectedRecordSet = new PurchaseContractFrame().select(
          PurchaseContractBatchAdjustFrame.this, conditionTree, false);
      if (selectedRecordSet != null) {
        contractRecord = selectedRecordSet.getRecord(0);
        Variant item = new Variant(Variant.STRING);
        item.setString(contractRecord.getField("PUC_NUM").getString());
        return item;
      }
      else {
        return null;
      }
    }
  }

  private class ResultDtlDataSetPucNumColumnChangeListener
          extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (suppressEvents) {
        return;
      }

      String pucNum = newValue.getString().trim();
      if (pucNum.length() == 0) {
        dataSet.setAssignedNull("PUC_NUM");
      }
      else if (contractRecord == null ||
               !contractRecord.getField("PUC_NUM").getString().equals(newValue.
          getString())) {
        RecordSet[] rss = (RecordSet[])contractCache.get(pucNum);
        if (rss != null) {
          contractRecord = rss[0].getRecord(0);

        }
        else {
          // Only a cache miss reaches the server. Contracts that were fetched and passed the
          // status check are stored under the trimmed number, so entering the same contract again
          // uses the cached copy and skips the status check.
          PurchaseContract purchaseContract = (PurchaseContract)new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
          VariantHolder presult = new VariantHolder();
          VariantHolder pexception = new VariantHolder();
          presult.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
              null};
          Object[] pucKey = new Object[] {
              ownerId,
              pucNum};
          try {
            if (!purchaseContract.get(pucKey, presult, pexception)) {
              throw new Exception( (String) pexception.value);
            }
            contractRecord = ( (RecordSet[])presult.value)[0].getRecord(0);
            // 类型/状态检查
            if (!contractRecord.getField("EFFECTIVE").getString().equals("T") ||
                !contractRecord.getField("PROGRESS").getString().equals("CK") ||
                !contractRecord.getField("SUSPENDED").getString().equals("F") ||
                !contractRecord.getField("CANCELLED").getString().equals("F") ||
                !contractRecord.getField("IS_PU_ITMD").getString().equals("F") ||
                !contractRecord.getField("IS_SL_ITMD").getString().equals("F")||
                !contractRecord.getField("BXI_ENABLED").getString().equals(BoolStr.getString(bxiCheckBox.isSelected()))
                   ) {
              // The record is cleared before throwing so a contract that was rejected is not kept
              // as the current contract for later rows.
              contractRecord = null;
              throw new Exception(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("PUC"), newValue.toString()));
            }
            else {
              // 添加至缓存
              contractCache.put(pucNum, (RecordSet[])presult.value);
            }
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column);
          }
        }
      }
    }
  }

  private class ResultDtlDataSetQtyColumnChangeListener
          extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // The quantity is rounded half-up to the row's QTY_DIGIT scale; with QTY_DIGIT 0, 2.5
        // becomes 3, and with 2, 1.005 becomes 1.01.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

    public void changed(DataSet dataSet, Column sourceColumn, Variant fromValue) {
      recalcValue(sourceColumn);
    }
  }

  private class ResultSpreadedCheckItemListener implements ItemListener {
          public void itemStateChanged(ItemEvent ie) {
            // Pending edits are posted before the view is switched. If the post fails, the check
            // box is set back to its previous state and the error is sent to the registered
            // exception listeners, or rethrown when there are none.
            try{
              resultTable.getDataSet().post();
             }catch (DataSetException ex) {
                     resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
                     if (DataSetException.getExceptionListeners() != null) {
                       DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(resultDataSet, resultTable, ex));
                       return;
                     }
                     throw ex;
                   }
               if(resultSpreadedCheckBox.isSelected()){
                 // The spread view wraps resultDataSet and is detached when it is turned off, so
                 // both views edit the same rows.
                 resultSpreadDataSet.setDataSet(resultDataSet);
                 resultTable.setDataSet(resultSpreadDataSet);
               }else{
                 resultSpreadDataSet.setDataSet(null);
                 resultTable.setDataSet(resultDataSet);
               }
              // Going back to the current row syncs the cursor of the newly attached data set with
              // the table.
              resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
            refreshButtonStates();
          }
  }

  private class ResultShieldCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      if (resultShieldCheckBox.isSelected()) {
        resultFilterPanel.setVisible(true);
      } else {
        resultFilterPanel.setVisible(false);
      }
    }
  }
}
