package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PurchaseFairOrderFrame extends FunctionFrame {
  private JLabel fairLabel;
  private JdbTable detailTable;
  private JdbLabel detailQtySumValue;
  private JdbLabel detailValSumValue;
  private JdbButton actionButton;
  private JdbTable bxiTable;
  private JTextField inputField;
  private JComboBox puiTypeCombo;
  private JCheckBox spreadCheckBox;
  private StorageDataSet masterDataSet;
  private StorageDataSet prodClsDataSet;
  private StorageDataSet detailDataSet2;
  private TdDataSet detailDataSet;
  private StorageDataSet bxiDataSet;
  private TdDataSet bxiDataSet2;
  private StorageDataSet typeDataSet;
  private Record productRecord = null;
  private RecordSet optionRecordSet = null;
  private boolean allowNegative = false;
  private String fairType = null;
  private boolean bxiEnabled = false;
  private boolean ignoreChanges = false;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean autoRefresh = true;
  private HashMap<String, Object> fairFilter = null;
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

  private RefreshAction refreshAction = new RefreshAction();

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow rowBuffer) {
      try {
        // A failed color lookup is ignored, leaving COLOR_CODE unset while the quantities are
        // still filled in below.
        rowBuffer.setString("COLOR_CODE", ColorHelper.getByColorId(rowBuffer.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString())
        ;
      }
      catch (Exception ex) {
      }
      SpecHelper.fillInEigenString(rowBuffer.getString("EGN_STR"),
                                   rowBuffer, "QTY", true);
    }
  }

  private class DetailDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow rowBuffer) {
      // Every loaded detail row gets HLDR set to one.
      rowBuffer.setBigDecimal("HLDR", BigDecimal.ONE);
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet tdds, ReadWriteRow rowBuffer) {
      // Without a class code and a spec number the product cannot be looked up, so PROD_CODE is
      // cleared rather than left holding an earlier product.
      if ( (rowBuffer.getString("PROD_CLS_CODE").length() == 0) ||
          (rowBuffer.getString("SPEC_NUM").length() == 0)) {
        tdds.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }
      VariantHolder rsh = new VariantHolder();
      rsh.value = new TransientRecordSet();
      VariantHolder messageVH = new VariantHolder();
      try {
        if (!ProductHelper.getByNumberEr(fairType, fairFilter,
                                         new Object[] {
                                         rowBuffer.getString("PROD_CLS_CODE"),
                                         rowBuffer.getString("COLOR_CODE"),
                                         "#" + rowBuffer.getString("SPEC_NUM"),
                                         rowBuffer.getString("EDITION")},
                                         false, null, rsh, messageVH)) {
          throw new Exception( (String) messageVH.value);
        }
        // Only the first returned record is used; it is also kept in productRecord.
        productRecord = ( (RecordSet) rsh.value).getRecord(0);
        tdds.getDataSet().setString("PROD_CODE",
                                    productRecord.getField("PROD_CODE").
                                    getString());
      }
      catch (Exception ex) {
        // Rewrapped as DataSetException so the data set rejects the key change and shows the
        // message.
        throw new DataSetException(ex.getMessage());
      }
    }
  }

  /**
   * Left and Right arrows jump between editable quantity cells instead of moving one column at a
   * time.
   */
  private class DetailTableKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_LEFT) {
        if (bxiEnabled) {
          int c = bxiTable.getSelectedColumn();
          // With no column selected, the Left search starts from the last column.
          if (c < 0) {
            c = bxiTable.getColumnCount() - 1;
          }
          int nextCol = -1;
          for (int i = c - 1; i >= 0; i--) {
            String name = ((DBTableModel) detailTable.getModel()).getColumn((
                detailTable.getColumnModel().getColumn(i).getModelIndex())).
                getColumnName();
            // In the box grid, quantity-per-size columns and BOX are stops, but never the QTY$SUM
            // total column.
            if ( ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) ||
                name.equals("BOX")) {
              nextCol = i;
              break;
            }
          }
          if (nextCol >= 0) {
            bxiTable.changeSelection(bxiTable.getDataSet().getRow(), nextCol,
                                     false, false);
          }
        }
        else {
          int c = detailTable.getSelectedColumn();
          if (c < 0) {
            c = detailTable.getColumnCount() - 1;
          }
          int nextCol = -1;
          // In spread mode, only QTY$ size columns other than QTY$SUM are stops. Otherwise the
          // single QTY column is located and the selection lands one column to its right.
          if (spreadCheckBox.isSelected()) {
            for (int i = c - 1; i >= 0; i--) {
              String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                  detailTable.getColumnModel().getColumn(i).getModelIndex())).
                  getColumnName();
              if ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) {
                nextCol = i;
                break;
              }
            }
          }
          else {
            for (int i = 0; i < detailTable.getColumnCount(); i++) {
              if ( ( ( (DBTableModel) detailTable.getModel()).getColumn((
                  detailTable.getColumnModel().getColumn(i).getModelIndex()))).
                  getColumnName().equals(
                  "QTY")) {
                nextCol = i;
                break;
              }
            }
          }
          if (nextCol >= 0) {
            detailTable.changeSelection(detailTable.getDataSet().getRow(),
                                        nextCol + 1,
                                        false, false);
          }
        }
      }
      else if (e.getKeyCode() == KeyEvent.VK_RIGHT) { {
        if (bxiEnabled) {
          int c = bxiTable.getSelectedColumn();
          // With no column selected, the Right search starts from the first column.
          if (c < 0) {
            c = 0;
          }
          int nextCol = -1;
          for (int i = c + 1; i < bxiTable.getColumnCount(); i++) {
            String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                detailTable.getColumnModel().getColumn(i).getModelIndex())).
                getColumnName();
            if ( ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) ||
                name.equals("BOX")) {
              nextCol = i;
              break;
            }
          }
          if (nextCol >= 0) {
            bxiTable.changeSelection(bxiTable.getDataSet().getRow(), nextCol, false, false);
          }
        }
        else {
          int c = detailTable.getSelectedColumn();
          if (c < 0) {
            c = 0;
          }
          int nextCol = -1;
          if (spreadCheckBox.isSelected()) {
            for (int i = c + 1; i < detailTable.getColumnCount(); i++) {
              String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                  detailTable.getColumnModel().getColumn(i).getModelIndex())).
                  getColumnName();
              if ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) {
                nextCol = i;
                break;
              }
            }
          }
          else {
            for (int i = 0; i < detailTable.getColumnCount(); i++) {
              if ( ( ( (DBTableModel) detailTable.getModel()).getColumn((
                  detailTable.getColumnModel().getColumn(i).getModelIndex()))).
                  getColumnName().equals(
                  "QTY")) {
                nextCol = i;
                break;
              }
            }
          }
          // In non-spread mode the selection lands one column to the left of QTY.
          if (nextCol >= 0) {
            detailTable.changeSelection(detailTable.getDataSet().getRow(),
                                        nextCol - 1,
                                        false, false);
          }
        }
      }
      
      }
    }
  }
  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        BigDecimal value = newValue.getBigDecimal();
        // Rounds half-up to the row's QTY_DIGIT scale before the negative check, so a value such
        // as -0.004 with two digits becomes 0.00 and is accepted. The rounded value is written
        // back into newValue.
        value = value.setScale(ds.getBigDecimal("QTY_DIGIT").intValue(),
                               BigDecimal.ROUND_HALF_UP);
        newValue.setBigDecimal(value);
        value = newValue.getBigDecimal();
        // Negative quantities are rejected only when allowNegative is false; zero is always
        // allowed.
        if (!allowNegative) {
          if (value.compareTo(BigDecimal.ZERO) < 0) {
            throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                DataModel.getDefault().
                getCaption("PSI_DTL.QTY"), Integer.valueOf(0)));
          }
        }
      }
    }

    public void changed(DataSet ds, Column column, Variant oldValue) {
      BigDecimal qtySum = detailDataSet2.getBigDecimal("QTY_SUM");
      BigDecimal valSum = detailDataSet2.getBigDecimal("VAL_SUM");
      adjustColumn(column);
      BigDecimal masterQtySum = BigDecimal.ZERO;
      BigDecimal masterValSum = BigDecimal.ZERO;
      // The pending edit is posted before cloning the view, so the loop sums the edited value and
      // not the one stored before.
      detailDataSet2.post();
      DataSetView catalogDataSetView = detailDataSet2.cloneDataSetView();
      for (catalogDataSetView.first(); catalogDataSetView.inBounds();
           catalogDataSetView.next()) {
        masterQtySum = masterQtySum.add(catalogDataSetView.getBigDecimal("QTY"));
        masterValSum = masterValSum.add(catalogDataSetView.getBigDecimal("VAL"));
      }
      detailQtySumValue.setText(masterQtySum.toString());
      detailValSumValue.setText(masterValSum.toString());
      masterDataSet.setBigDecimal("TTL_QTY",
                                  masterDataSet.getBigDecimal("TTL_QTY").add(masterQtySum.subtract(qtySum)));
      masterDataSet.setBigDecimal("TTL_VAL",
                                  masterDataSet.getBigDecimal("TTL_VAL").
                                  add(masterValSum.
                                      subtract(valSum)));
    }
  }

  private class OptionDataSetPuiNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * When the intent number changes, all dependent grids and the product class list are emptied
     * and reset first, so no rows from the previous intent survive even if the lookup fails.
     */
    public void changed(DataSet ds, Column column, Variant value) {
      if (ignoreChanges) {
        return;
      }
      if (bxiEnabled) {
        bxiDataSet.empty();
        bxiDataSet.reset();
        bxiDataSet2.empty();
        bxiDataSet2.reset();
      }
      else {
        detailDataSet2.empty();
        detailDataSet2.reset();
      }
      prodClsDataSet.empty();
      prodClsDataSet.reset();
      // An empty number leaves the frame cleared and only refreshes the control states.
      if (value.toString().length() == 0) {
        refreshControlStates();
        return;
      }
      final PurchaseIntent intent = (PurchaseIntent) (new RMIProxy(Consumer.
          getDefaultConsumer().getSession())).newStub(PurchaseIntent.class);
      VariantHolder rsh = new VariantHolder();
      rsh.value = new TransientRecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet()};
      VariantHolder messageVH = new VariantHolder();
      try {
        if (!intent.get(new Object[] {ownerId, value.toString()}, rsh, messageVH)) {
          throw new Exception( (String) messageVH.value);
        }
      }
      catch (Exception ex) {
        // On a failed lookup the error is shown and the method returns with the data sets already
        // emptied.
        JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                                      ex.getMessage(), getTitle(),
                                      javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
      }
      // The previous option record set is cleared before it is replaced.
      if (optionRecordSet != null) {
        optionRecordSet.clear();
        optionRecordSet = null;
      }
      optionRecordSet = ( (RecordSet[]) rsh.value)[0];
      // If no PUI_TYPE row matches, the combo box falls back to index 0. The first option record
      // is assumed to exist.
      int l = 0;
      for (int i = 0; i < typeDataSet.getRowCount(); i++) {
        typeDataSet.goToRow(i);
        if (typeDataSet.getString("PUI_TYPE").equals(optionRecordSet.getRecord(0).getField("PUI_TYPE").getString())) {
          l = i;
          break;
        }
      }
      puiTypeCombo.setSelectedIndex(l);
      bxiEnabled = BoolStr.getBoolean(optionRecordSet.getRecord(0).getField("BXI_ENABLED").
                                      getString());
      // The master totals are taken from the intent record only when the master has a PUI_NUM;
      // otherwise they are set to null.
      if (masterDataSet.getString("PUI_NUM").length() > 0) {
        if (bxiEnabled) {
          masterDataSet.setBigDecimal("TTL_QTY",
                                      optionRecordSet.getRecord(0).getField(
              "TTL_QTY").getNumber());
          masterDataSet.setBigDecimal("TTL_VAL",
                                      optionRecordSet.getRecord(0).getField(
              "TTL_VAL").getNumber());
        }
        else {
          masterDataSet.setBigDecimal("TTL_QTY",
                                      optionRecordSet.getRecord(0).getField(
              "TTL_QTY").getNumber());
          masterDataSet.setBigDecimal("TTL_VAL",
                                      optionRecordSet.getRecord(0).getField(
              "TTL_VAL").getNumber());
        }
      }
      else {
        masterDataSet.setAssignedNull("TTL_QTY");
        masterDataSet.setAssignedNull("TTL_VAL");
      }
      // Spread entry is selected exactly when box entry is off.
      spreadCheckBox.setSelected(!bxiEnabled);
      refreshControlStates();
    }
  }

  private class CancelAction extends AbstractAction {
    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      // Icons are loaded only at run time, so design tools can build the action without the
      // resource.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Acts only while editing is locked and no background call is running.
      if (!isEditLocked() || !wireWorker.isIdle()) {
        return;
      }
      if (bxiEnabled) {
        if (!bxiDataSet2.isOpen()) {
          return;
        }
        // Same guard as in the detail branch: the reset must not trigger a reload through the
        // change listener.
        ignoreChanges = true;
        try {
          bxiDataSet2.cancel();
          bxiDataSet2.reset();
        }
        finally {
          ignoreChanges = false;
        }
        if (!bxiDataSet2.isEmpty()) {
          // Brings the cursor back into range after reset. A row at or below zero goes to the
          // first row, Long.MAX_VALUE is stepped back by one, and any other row is reselected in
          // place.
          if (bxiDataSet2.getLongRow() <= 0) {
            bxiDataSet2.first();
          }
          else if (bxiDataSet2.getLongRow() == Long.MAX_VALUE) {
            bxiDataSet2.goToRow(bxiDataSet2.getLongRow() - 1);
          }
          else {
            bxiDataSet2.goToRow(bxiDataSet2.getLongRow());
          }
        }
      }
      else {
        if (!detailDataSet2.isOpen()) {
          return;
        }
        BigDecimal qtySum = detailDataSet2.getBigDecimal("QTY_SUM");
        BigDecimal valSum = detailDataSet2.getBigDecimal("VAL_SUM");
        BigDecimal masterOldQtySum = BigDecimal.ZERO;
        BigDecimal masterOldValSum = BigDecimal.ZERO;
        // Suppresses the PUI_NUM change handler while cancelling and resetting, so the rollback
        // does not clear the data sets and reload the intent. The finally block lowers the flag
        // even if cancel throws.
        ignoreChanges = true;
        try {
          detailDataSet2.cancel();
          detailDataSet2.reset();
        }
        finally {
          ignoreChanges = false;
        }
        BigDecimal masterNewQtySum = detailDataSet2.getBigDecimal("QTY_SUM");
        BigDecimal masterNewValSum = detailDataSet2.getBigDecimal("VAL_SUM");
        // Rolls the master totals back by the difference the cancelled edits made. For example,
        // TTL_QTY 54, QTY_SUM 14 before the cancel and 10 after gives 50.
        masterDataSet.setBigDecimal("TTL_QTY",
                                    masterDataSet.getBigDecimal("TTL_QTY").
                                    subtract(qtySum.subtract(masterNewQtySum)));
        masterDataSet.setBigDecimal("TTL_VAL",
                                    masterDataSet.getBigDecimal("TTL_VAL").
                                    subtract(valSum.
                                        subtract(masterNewValSum)));
        // Rebuilds the spread grid so it matches the restored detail rows.
        if (spreadCheckBox.isSelected()) {
          detailDataSet.build();
        }
        if (!detailDataSet2.isEmpty()) {
          if (detailDataSet2.getLongRow() <= 0) {
            detailDataSet2.first();
          }
          else if (detailDataSet2.getLongRow() == Long.MAX_VALUE) {
            detailDataSet2.goToRow(detailDataSet2.getLongRow() - 1);
          }
          else {
            detailDataSet2.goToRow(detailDataSet2.getLongRow());
          }
        }
      }
      // Focus returns to the input field before the edit lock is released.
      inputField.requestFocusInWindow();
      applyEditLocked(false);
      refreshControlStates();
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Closing goes through the frame's closing event, so the frame's normal close handling runs.
      fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.
                             INTERNAL_FRAME_CLOSING);
    }
  }

}
