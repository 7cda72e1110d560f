package com.jalratro.crosslink.internalbusiness.order.client;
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
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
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
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalContractBatchAdjustFrame
	extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(new StringBuilder(String.valueOf(InternalContractBatchAdjustFrame.class
      .getPackage().getName())).append(".Res").toString());
  private JPanel contentPanel;
  private JdbTable resultTable;
  private DataSetFilterPanel filterPanel;
  private JCheckBox resultShieldCheckBox;
  private JCheckBox resultSpreadedCheckBox;
  private boolean applying = false;
  private JdbTable sourceTable;
  private JCheckBox bindingCheckBox;
  private JCheckBox bxiEnabledCheckBox;
  private JPanel summaryPanel;
  private JLabel sourceSummaryLabel;
  private JLabel resultSummaryLabel;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private StorageDataSet sourceDataSet;
  private TdDataSet batchTdDataSet;
  private TdDataSet boxDataSet;
  private StorageDataSet resultDataSet;
  private TdDataSet resultTdDataSet;
  private TdDataSet boxDataSet2;
  private Record editingClassRecord = null;
  private Record editingRecord = null;

  private class SourceApplyButtonAction
      extends AbstractAction {
    public SourceApplyButtonAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/adjust.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ADJUST"));
      }
    }

    /**
     * In box mode the loop only advances boxDataSet and never moves boxDataSet2, so every row is
     * applied against whatever row boxDataSet2 currently holds. The applying flag stays set until
     * the finally block, so column validators skip lookups while rows are copied and the flag is
     * cleared even if one row throws.
     */
    public void actionPerformed(ActionEvent e) {
      int i;
      if (bxiEnabledCheckBox.isSelected()) {
        applying = true;
        try {
          boxDataSet.first();
          for (i = 0; i < boxDataSet.getRowCount(); ++i) {
            applyAdjustments(boxDataSet, boxDataSet2);
            boxDataSet.next();
          }
          boxDataSet.empty();
        }
        finally {
          applying = false;
        }
      }
      else {
        applying = true;
        try {
          // Rows are visited by index with goToRow rather than next(), so applyAdjustments may
          // move the cursor without skipping rows; the source is emptied only after every row has
          // been applied, so a failure leaves all rows in place.
          for (i = 0; i < sourceDataSet.getRowCount(); i++) {
            sourceDataSet.goToRow(i);
            applyAdjustments(sourceDataSet, resultDataSet);
          }
          sourceDataSet.empty();
        }
        finally {
          applying = false;
        }
      }
      updateTotals();
      refreshButtonStates();
    }
  }

  private class SourceDiscardButtonAction
      extends AbstractAction {
    public SourceDiscardButtonAction() {
      super(DataModel.getDefault().getCaption("DISCLAIM"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/complete.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DISCLAIM"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()){
        return;
      }

      DataSet ds = sourceTable.getDataSet();
      if (ds == null) {
        if (bxiEnabledCheckBox.isSelected()) {
          ds = boxDataSet;
        }
        else if (bindingCheckBox.isSelected()){
          ds = batchTdDataSet;
        }
        else {
          ds =sourceDataSet;
        }
      }

      // Nothing to clear when the set is closed, or empty with no new row being entered.
      if (!ds.isOpen() || ds.isEmpty() && ! ds.isEditingNewRow()) {
    	  return;
      }
      
      // Selected view rows are turned into internal-row bookmarks before any edit, because posting
      // can reorder or refilter the view and later view indexes would then point at other rows.
      if (sourceTable.getSelectedRowCount() > 1){
    	  int [] selectedRows = sourceTable.getSelectedRows();
    	  long [] bookmarks = new long[selectedRows.length];
    	  for(int i =0; i< selectedRows.length; i++){
    		  ds.goToRow(selectedRows[i]);
    		  bookmarks[i] = ds.getInternalRow();
    	  }
    	  for (long bookmark : bookmarks){
    		  ds.goToInternalRow(bookmark);
    	  
    		  if (bxiEnabledCheckBox.isSelected()){
    			  ds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
    		  }
    		  else if (bindingCheckBox.isSelected()){
    			  // In binding mode each size column is named NEW_QTY$ plus a suffix; only
    			  // non-null cells are zeroed so sizes absent from a row stay null instead of
    			  // becoming zero.
    			  for (int i = 0; i < ds.columnCount(); ++i) {
    				  String fieldName = ds.getColumn(i).getColumnName();
    				  if (fieldName.startsWith("NEW_QTY$") && !ds.isNull(fieldName)) {
    					  ds.setBigDecimal(fieldName, BigDecimal.ZERO);
    				  }
    			  }
    		  }
    		  else {
    			  ds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
    		  }
    		  ds.post();
    	  }
    	  // Multi-row selection is handled entirely above; the code below clears only the current
    	  // row.
    	  return;
      }

      if (bxiEnabledCheckBox.isSelected()) {
        ds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
      }
      else if (bindingCheckBox.isSelected()){
          for (int i = 0; i < ds.columnCount(); ++i) {
            String fieldName = ds.getColumn(i).getColumnName();
            if (fieldName.startsWith("NEW_QTY$") && !ds.isNull(fieldName)) {
              ds.setBigDecimal(fieldName, BigDecimal.ZERO);
            }
          }
      }
      else {
        ds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
      }
      ds.post();
    }
  }

  

  private class SourceBxiTdDataSetLoadRowListener
      implements LoadRowListener {
    /**
     * A color that cannot be resolved leaves COLOR_CODE unset and the row still loads; the eigen
     * string is spread into the QTY columns regardless.
     */
    public void loadRow(int rowIndex, ReadWriteRow row) {
      try {
        row.setString("COLOR_CODE",
                      ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {
      }
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class SourceDtlDataSetNewQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      applyNewQty(column);
    }

    /**
     * Skipped while a batch apply is running so copied rows keep their values and trigger no price
     * lookups. A null quantity leaves prices and NEW_VAL unchanged.
     */
    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception, DataSetException {
      if (applying) {
        return;
      }

      // Prices are fetched only when UNIT_PRICE is still null, so a price already on the row is
      // kept. NEW_VAL is quantity times final price, e.g. 12 × 35.50 = 426.00.
      if (value.getBigDecimal() != null) {
        if (dataSet.isNull("UNIT_PRICE")) {
          Record record = lookupProdRecord(dataSet.getString("IBC_NUM"),
                                           dataSet.
                                           getBigDecimal("PROD_ID"),
                                           false);
          dataSet.setBigDecimal("UNIT_PRICE", record.getField("UNIT_PRICE").getNumber());
          dataSet.setBigDecimal("DISC_RATE", record.getField("DISC_RATE").getNumber());
          dataSet.setBigDecimal("FNL_PRICE", record.getField("FNL_PRICE").getNumber());
          dataSet.setBigDecimal("TAX_RATE", record.getField("TAX_RATE").getNumber());
          // MK_UNIT_PRICE is set only when the lookup returns a value, so an existing one is never
          // overwritten with null.
          if (!record.getField("MK_UNIT_PRICE").isNull()){
              dataSet.setBigDecimal("MK_UNIT_PRICE", record.getField("MK_UNIT_PRICE").getNumber());
          }
        }
        dataSet.setBigDecimal("NEW_VAL",
                              value.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));
      }
    }
  }

  private class ResultDtlDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      // The chosen record is kept in editingClassRecord; cancelling the dialog returns null and
      // leaves the cell unchanged.
      if ( (rs = ProductClassSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false)) != null) {
        editingClassRecord = rs.getRecord(0);
        Variant cellValue = new Variant(16);
        cellValue.setString(editingClassRecord.getField("PROD_CLS_CODE").getString());
        return cellValue;
      }
      else {
        return null;
      }
    }
  }

  private class ResultDtlDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      // The chosen record is kept so the code validator below can reuse it instead of querying the
      // product again.
      if ( (rs = ProductSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false)) != null) {
        editingRecord = rs.getRecord(0);
        Variant cellValue = new Variant(16);
        cellValue.setString(editingRecord.getField("PROD_CODE").getString());
        return cellValue;
      }
      else {
        return null;
      }
    }
  }

  private class ResultDtlDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * An empty code clears every product-derived column so no stale product data stays on the row.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (applying) {
        return;
      }

      String prodCode = newValue.getString();
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else {
        // The product is queried again unless the record from the select dialog matches the typed
        // code and has END_OF_PDN; the value is then rewritten to the code as returned by the
        // query.
        if (editingRecord == null || !editingRecord.getField("PROD_CODE").getString().equals(prodCode) || editingRecord.getField("END_OF_PDN") == null) {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              InternalContractBatchAdjustFrame.this, result, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          editingRecord = ( (RecordSet) result.value).getRecord(0);
          newValue.setString(editingRecord.getField("PROD_CODE").getString());
        }

        // editingRecord is cleared in finally so a later edit cannot reuse this product after
        // success or after a rejected validation.
        try {
          // 如果新产品已停产，并且停产前的所属工厂也是新产品的所属工厂，则不允许选取该产品
          if (BoolStr.getBoolean(editingRecord.getField("END_OF_PDN").getString()) &&
              dataSet.getBigDecimal("VENDER_ID").compareTo(editingRecord.getField("MFR_ID").getNumber()) == 0) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                dataSet.getString("VENDER_NUM"),
                newValue.toString()));
          }

          // 如果已经指定了新产品的物料分类号前缀，则新产品的物料分类号必须和前缀匹配
          String prodCatId = dataSet.getString("PROD_CAT_ID");
          if (prodCatId.length() != 0 &&
              !editingRecord.getField("PROD_CAT_ID").getString().
              startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                                                     newValue.getString(),
                                                     prodCatId));
          }

          dataSet.setBigDecimal("PROD_ID",
                                editingRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                editingRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            editingRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_CODE",
                            editingRecord.getField("PROD_CODE").getString());
          dataSet.setString("PROD_NAME",
                            editingRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                editingRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setBigDecimal("COLOR_ID",
                                editingRecord.getField("COLOR_ID").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                            editingRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("SPEC_ID",
                                editingRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            editingRecord.getField("EDITION").getString());

          // 要在获取了新产品信息之后才填入价格信息
          if (dataSet == resultDataSet && resultTable.getDataSet() == resultDataSet) {
            Record record = lookupProdRecord(dataSet.getString("IBC_NUM"),
                                             editingRecord.getField("PROD_ID").
                                             getNumber(),
                                             false);
            dataSet.setBigDecimal("UNIT_PRICE", record.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", record.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", record.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", record.getField("TAX_RATE").getNumber());
            // Unlike the quantity validator, this copies MK_UNIT_PRICE even when the lookup
            // returns none, which clears any earlier value.
            dataSet.setBigDecimal("MK_UNIT_PRICE", record.getField("MK_UNIT_PRICE").getNumber());
          }
        }
        finally {
          editingRecord = null;
        }
      }
    }
  }

  private class ResultDtlDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcQty(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Quantities are rounded half-up to the product's QTY_DIGIT, e.g. with QTY_DIGIT 0, 2.5
      // becomes 3, and with 1, 2.45 becomes 2.5.
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal(
        "QTY_DIGIT").intValue(),
        BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class ResultShieldCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (resultShieldCheckBox.isSelected()) {
        filterPanel.setVisible(true);
      }
      else {
        filterPanel.setVisible(false);
      }
    }
  }

  private class ResultSpreadedCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // A pending edit is posted before the grid's data set is switched so it is neither lost nor
      // left on a detached view.
      try {
        resultTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // Revert the check box when the pending edit cannot be posted
        resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
        // When a global exception listener exists it reports the failure and the view stays as it
        // was; otherwise the exception propagates.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(resultDataSet, resultTable, ex));
          return;
        }
        throw ex;
      }
      // Checked means the grid shows the spread view over resultDataSet; unchecked detaches that
      // view and shows the plain rows.
      if (resultSpreadedCheckBox.isSelected()) {
        resultTdDataSet.setDataSet(resultDataSet);
        resultTable.setDataSet(resultTdDataSet);
      }
      else {
        resultTdDataSet.setDataSet(null);
        resultTable.setDataSet(resultDataSet);
      }
      // Repositioning on the current row syncs the newly attached grid's cursor before the button
      // states are recomputed.
      resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
      refreshButtonStates();
    }
  }

  private class ResultTdDataSetKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // A product is resolved only when class code and spec number are both filled; otherwise
      // PROD_CODE is cleared. The lookup key is class code, color code, "#" plus spec number, and
      // edition, e.g. spec number 170 becomes "#170".
      if (row.getString("PROD_CLS_CODE").length() != 0 && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();
        Object[] keys = new Object[4];
        keys[0] = row.getString("PROD_CLS_CODE");
        keys[1] = row.getString("COLOR_CODE");
        keys[2] = new StringBuilder("#").append(row.getString("SPEC_NUM")).toString();
        keys[3] = row.getString("EDITION");
        try {
          if (!ProductHelper.getByNumber(keys, false, null, result, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          editingRecord = ( (RecordSet) result.value).getRecord(0);
          tdDataSet.getDataSet().setBigDecimal("PROD_ID",
                                               editingRecord.getField("PROD_ID").getNumber());
          tdDataSet.getDataSet().setString("PROD_CODE",
                                           editingRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex) {
          // Failures are rethrown as DataSetException so the data set rejects the row and reports
          // the message.
          throw new DataSetException(ex.getMessage());
        }
        finally {
          editingRecord = null;
        }
      }
      else {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }
}
