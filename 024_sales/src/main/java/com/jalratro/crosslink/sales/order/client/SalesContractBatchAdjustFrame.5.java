package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContractBatchAdjust;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 销售合同批量调整<br>
 *
 */

public class SalesContractBatchAdjustFrame extends FunctionFrame {
  private JdbLabel boxQtySumLabel;

  private JLabel statusLabel;

  private JLabel captionLabel2;

  private JdbLabel qtySumLabel;

  private JLabel captionLabel3;

  private JdbLabel sourceValLabel;

  private JLabel captionLabel4;

  private JdbLabel boxValSumLabel;

  private JdbLabel boxSumLabel;

  private JLabel captionLabel5;

  private JPanel mainPanel;

  private JdbTable resultTable;

  private DataSetFilterPanel resultFilterPanel;

  private JdbLabel detailBoxSumLabel;

  private JLabel captionLabel7;

  private JdbLabel resultHiddenQtyValueLabel;

  private JLabel captionLabel6;

  private JLabel captionLabel9;

  private JdbLabel detailQtySumLabel;

  private JLabel captionLabel8;

  private JdbLabel detailValSumLabel;

  private JLabel captionLabel11;

  private JdbLabel resultHiddenValLabel;

  private JCheckBox checkBox2;

  private JdbTable sourceTable;

  private JCheckBox sourceSpreadCheckBox;

  private JCheckBox enabledCheckBox;

  private JCheckBox checkBox;

  private JPanel buttonPanel;

  private JLabel captionLabel14;

  /**
   * Worker线程
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker(); 
  /**
   * 调整状态
   */
  private boolean adjusting = false;

  private StorageDataSet headerDataSet;

  private StorageDataSet sourceDataSet;

  private StorageDataSet resultStore;

  private TdDataSet boxDetailSet;

  private StorageDataSet resultDataSet;

  private TdDataSet productDetailSet;

  private StorageDataSet adjustSet;

  private TdDataSet adjustTdSet;

  /**
   * Set while the result table is being rebound to the result data set.
   */
  private boolean changing = false;
  
  /**
   * Rows are kept or hidden according to the criteria currently entered in resultFilterPanel.
   */
  private class ResultDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
      if (resultFilterPanel.match(readRow))
        rowFilterResponse.add();
      else
        rowFilterResponse.ignore();
    }
  }

  private class ExecutAction extends AbstractAction {

    public ExecutAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/run.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // An unset or false BXI_ENABLED means plain mode, where edits live in resultDataSet. Any
      // other value means box mode, which uses adjustTdSet. A pending edit is posted first so the
      // current row is included in the counts and in the upload.
      if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
        if (resultDataSet.isEditing())
          resultDataSet.post();
      }else{
        if (adjustTdSet.isEditing())
          adjustTdSet.post();
      }
      updateCounts();
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          JOptionPane.showMessageDialog(SalesContractBatchAdjustFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          // After a completed run every source, detail and result set is emptied, so the same
          // lines cannot be submitted twice.
          sourceDataSet.deleteAllRows();
          resultStore.deleteAllRows();
          boxDetailSet.deleteAllRows();
          resultDataSet.deleteAllRows();
          adjustSet.deleteAllRows();
          adjustTdSet.deleteAllRows();
          updateCounts();
        }
      });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          HashMap arg1 = new HashMap();
          // BXI_ENABLED is only passed when the header has a value, so the server sees no key for
          // an unset option.
          if(!headerDataSet.isNull("BXI_ENABLED")){
            arg1.put("BXI_ENABLED",headerDataSet.getString("BXI_ENABLED"));
          }
          if(enabledCheckBox.isSelected()){
            // PROGRESS is always sent. It is "CK" when the check box is ticked, otherwise an empty
            // string.
            arg1.put("PROGRESS", "CK");
          }else{
            arg1.put("PROGRESS", "");
          }
          SalesContractBatchAdjust adjust = (SalesContractBatchAdjust)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContractBatchAdjust.class);
          RecordSet arg2 = new RecordSet();
          // This must make the same mode test as the table binding, so the uploaded set is the one
          // the user was editing.
          if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
            DataSetHelper.saveToRecordSet(resultDataSet, arg2, true, null);
          }else{
            DataSetHelper.saveToRecordSet(adjustTdSet, arg2, true, null);
          }           
          VariantHolder arg3 = new VariantHolder();
          // A false return is turned into an exception whose message is the text the server put in
          // arg3.
          if (!adjust.execute(arg1, arg2, arg3))
            throw new Exception((String)arg3.value);
          return arg2;
        }
      });
      wireWorker.start();      
    }
  }

  private class ResulNewButtonAction extends AbstractAction {
    public ResulNewButtonAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "NEW_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // New lines are refused while a run is in progress, so the data being uploaded is not
      // changed under it.
      if (!resultDataSet.isOpen() || !wireWorker.isIdle())
        return;
      if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
        try {
          DataSet resultTableDataSet = resultTable.getDataSet();
          // The table can be briefly unbound while it is being rebound; resultDataSet is then used
          // directly.
          if (resultTableDataSet == null)
            resultTableDataSet = resultDataSet;
          resultTableDataSet.last();
          // Moving to the last row and inserting with false adds the new line at the end.
          resultTableDataSet.insertRow(false);
          updateCounts();
        } catch (DataSetException ex) {
          if (DataSetException.getExceptionListeners() != null)
            DataSetException.getExceptionListeners().dispatch(
                new ExceptionEvent(resultDataSet, resultTable, ex));
          else
            throw ex;
        }
      }
      
      else{
        try {
          adjustTdSet.last();
          adjustTdSet.insertRow(false);
        } catch (DataSetException ex) {
          if (DataSetException.getExceptionListeners() != null)
            DataSetException.getExceptionListeners().dispatch(
                new ExceptionEvent(adjustTdSet, resultTable, ex));
          else
            throw ex;
        }
      }
    }
  }

  private class ResultClearButtonAction extends AbstractAction {
    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle())
        return;
      if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
        // && binds tighter than ||, so this returns when the set is closed, or when it is empty
        // and no new row is being entered.
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty()
        && !resultDataSet.isEditingNewRow())
      return;
      resultDataSet.deleteAllRows();
        
      }else{
        if (!adjustTdSet.isOpen() || adjustTdSet.isEmpty()
        && !adjustTdSet.isEditingNewRow())
      return;
      // adjustSet is cleared together with adjustTdSet so the two box-mode sets stay in step.
      adjustSet.deleteAllRows();
      adjustTdSet.deleteAllRows();
      }
    }
  }

  /**
   * Applies the same filter panel criteria to the box-mode result set.
   */
  private class ResultBxiTdDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
      if (resultFilterPanel.match(readRow))
        rowFilterResponse.add();
      else
        rowFilterResponse.ignore();
    }
  }

  /**
   * Box-mode key validation is delegated to productDetailSet, so both modes apply the same key
   * rules.
   */
  private class ResultBxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      productDetailSet.getKeysValidateListener().validate(tdDataSet,
          readWriteRow);
    }
  }

  private class ResultBxiTdDataSetLoadRowListener implements
      LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow readWriteRow) {
      try {
        // A colour that cannot be resolved leaves COLOR_CODE as loaded, and the row still loads.
        // The eigen string below is filled either way.
        Record colorRecord = ColorHelper.getByColorId(readWriteRow
            .getBigDecimal("COLOR_ID"));
        readWriteRow.setString("COLOR_CODE", colorRecord.getField(
            "COLOR_CODE").getString());
      } catch (Exception ex) {

      }
      // Size quantities are spread from EGN_STR into the QTY$ columns when each row loads.
      SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"),
          readWriteRow, "QTY", true);
    }
  }
  
  private class ResultBxiDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The box-mode column listeners forward to the matching resultDataSet column listener, so
      // lookups and checks behave the same in both modes.
      return resultDataSet.getColumn("PROD_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  private class ResultBxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      resultDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }
  
  private class ResultBxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return resultDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      resultDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }

  /**
   * Reacts to edits in box-mode detail rows by keeping assortment links and box totals consistent.
   */
  private class ResultBxiTdDataSetColumnChangeListener extends
  ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
        Variant changedVariant) {
      // While adjusting is set, bulk changes skip total refreshes and assortment checks.
      if (adjusting)
        return;
      // Only box counts and size quantities affect the box totals.
      if (column.getColumnName().equals("BOX")
          || column.getColumnName().startsWith("QTY$"))
        refreshBoxTotals();      
    
    }
    
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (adjusting)
        return;

      // Choosing an assortment number fills the size quantities from that assortment's eigen
      // string.
      if (column.getColumnName().equals("SAT_NUM")) {
        Record satRecord;
        String eigenString;

        // SAT_ID is cleared before the lookup, so an emptied SAT_NUM leaves no stale assortment id
        // on the row.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0)
          return;

        satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
            newValue.getString());
        eigenString = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);

        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
            .getNumber());
        dataSet.setString("EGN_STR", eigenString);
               
        // UNIT_QTY takes the total of the size quantities just filled from the assortment. For
        // example, sizes 1+2+2 give 5.
        dataSet.setBigDecimal("UNIT_QTY", dataSet.getBigDecimal("QTY$SUM"));
      } else if (column.getColumnName().startsWith("QTY$")) {
        // A hand edit to a size quantity that differs from the stored value, or changes its null
        // state, no longer matches the assortment. SAT_ID and SAT_NUM are therefore cleared.
        if (!dataSet.isNull("SAT_ID")
            && (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column
                .getColumnName())) != 0 || newValue.isNull() != dataSet
                .isNull(column.getColumnName()))) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
        }
      }
    }
  }    
  
  private class ResultBxiDataSetSlcNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return resultDataSet.getColumn("SLC_NUM").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  private class ResultBxiDataSetSlcNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      resultDataSet.getColumn("SLC_NUM").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }

  private class ResultBxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      resultDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, newValue);
    }
  }

  private class ResultBxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return resultDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class ResultBxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Quantities are rounded half-up to QTY_DIGIT decimals. With QTY_DIGIT 0, 2.5 becomes 3;
        // with 2, 1.234 becomes 1.23.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }

    public void changed(DataSet dataSet, Column column,
        Variant changedVariant) {
      // Every accepted quantity change recomputes the value derived from that column.
      recalcVal(column);
    }
  }

  private class OptionDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
        Variant changedVariant) {
      // Switching modes shows the box totals and hides the plain totals, or the reverse.
      boolean bxiEnabled = BoolStr.getBoolean(changedVariant.getString());
      boxSumLabel.setVisible(bxiEnabled);
      captionLabel5.setVisible(bxiEnabled);
      boxQtySumLabel.setVisible(bxiEnabled);
      statusLabel.setVisible(bxiEnabled);
      boxValSumLabel.setVisible(bxiEnabled);
      captionLabel4.setVisible(bxiEnabled);
      sourceValLabel.setVisible(!bxiEnabled);
      captionLabel3.setVisible(!bxiEnabled);
      qtySumLabel.setVisible(!bxiEnabled);
      captionLabel2.setVisible(!bxiEnabled);
      detailBoxSumLabel.setVisible(bxiEnabled);
      captionLabel7.setVisible(bxiEnabled);
      resultHiddenQtyValueLabel.setVisible(bxiEnabled);
      captionLabel6.setVisible(bxiEnabled);
      resultHiddenValLabel.setVisible(bxiEnabled);
      captionLabel11.setVisible(bxiEnabled);
      detailValSumLabel.setVisible(!bxiEnabled);
      captionLabel8.setVisible(!bxiEnabled);
      detailQtySumLabel.setVisible(!bxiEnabled);
      captionLabel9.setVisible(!bxiEnabled);
      if (bxiEnabled) {
        // Spread options do not apply in box mode, so they are unticked as well as hidden.
        // Otherwise they would stay in effect unseen.
        sourceSpreadCheckBox.setSelected(false);
        sourceSpreadCheckBox.setVisible(false);
        checkBox.setSelected(false);
        checkBox.setVisible(false);
        checkBox2.setSelected(false);
        checkBox2.setVisible(false);
        // Data from the previous mode is discarded before the tables are rebound to the other
        // mode's sets.
        sourceDataSet.deleteAllRows();
        boxDetailSet.deleteAllRows();
        // Unbinding first makes the table rebuild its columns from the new set, even when the new
        // set is the same object.
        sourceTable.setDataSet(null);
        sourceTable.setDataSet(boxDetailSet);        
        resultDataSet.deleteAllRows();
        adjustTdSet.deleteAllRows();
        resultTable.setDataSet(null);
        resultTable.setDataSet(adjustTdSet);
        
      }else {
        sourceSpreadCheckBox.setSelected(false);
        sourceSpreadCheckBox.setVisible(true);
        checkBox.setSelected(false);
        checkBox.setVisible(true);
        checkBox2.setSelected(false);
        checkBox2.setVisible(true);
        // empty removes the rows and reset discards pending changes, so the plain source starts
        // clean.
        sourceDataSet.empty();
        sourceDataSet.reset();
        sourceTable.setDataSet(null);
        sourceTable.setDataSet(sourceDataSet);
        // changing marks the rebind of the result table. It is cleared in finally, so a failed
        // rebind cannot leave it set.
        changing = true;
        try {
          adjustSet.deleteAllRows();
          adjustTdSet.deleteAllRows();
          resultTable.setDataSet(null);
          resultTable
              .setDataSet(resultDataSet);
        } finally {
          changing = false;
        }
      }
      // Totals are refreshed after the switch, because every detail set was emptied.
      updateCounts();
    }
  }
}
