package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SalesFairOrderListFrame
             extends SingleDataSetFrame {
 private JComboBox docGroupCombo;
 private JLabel docGroupLabel2;

 private JComboBox levelCombo;

 private JCheckBox spreadCheck;
 private JCheckBox bxiCheck;

 private JComboBox tfrNameCombo;

 private JButton actionButton;

 private TdDataSet detailDataSet;
 private TdDataSet alternateDataSet;

 private RecordSet codeRecords;
 private Record _currentProductRecord = null;
 private boolean busy;
 private boolean canCloseFair = false;
 private boolean closed;
 private boolean alternateMode = false;
 private boolean initialized = false;
 private String tfrNum = "";
 private String loadedKey = null;
 private String changingColumn = null;

 private HashMap<String, Object> productContext = null;

 private boolean drillInTriggered = false;
 private HashMap<String, Object> drillInValues = new HashMap<String, Object>();
 private int drillLevel = 0;

 private boolean editAllowed = true;

 private DrillInAction drillInAction = new DrillInAction();

 private FinishAction finishAction = new FinishAction();
 private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

 /* Keeps unit price, discount rate and final price consistent with each other */
 private void recalcPrices(Column column) {
  // Re-entry guard: each assignment below fires the column change listeners of FNL_PRICE,
  // UNIT_PRICE or DISC_RATE, which call back in here; without this check the three columns would
  // keep recomputing one another.
  if (changingColumn != null) {
   return;
  }
  // Records which column the user changed, so the derived columns are written once and the nested
  // listener calls they trigger return at once.
  changingColumn = column.getColumnName();
  try {
   DataSet ds = column.getDataSet();
   if (changingColumn.equals("UNIT_PRICE") || changingColumn.equals("DISC_RATE")) {
    if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
     ds.setAssignedNull("FNL_PRICE");
    } else {
     // Final price is unit price times discount rate, e.g. 200 * 0.85 = 170. Going through double
     // means the BigDecimal carries binary rounding noise instead of an exact 170.
     ds.setBigDecimal("FNL_PRICE",
                      new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue()
                                     * ds.getBigDecimal("DISC_RATE").doubleValue()));
    }
   }
   if (changingColumn.equals("FNL_PRICE")) {
    if (ds.isNull("FNL_PRICE")) {
     ds.setAssignedNull("UNIT_PRICE");
     ds.setAssignedNull("DISC_RATE");
    } else {
     // With no usable unit price the rate cannot be derived, so the final price becomes the unit
     // price and the rate is set to 1. This also keeps the division below from dividing by zero.
     if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
      ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
      ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
     } else {
      // The rate is derived from the final price, e.g. 170 / 200 = 0.85; the unit price stays as
      // it was.
      ds.setBigDecimal("DISC_RATE",
                       new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()
                                      / ds.getBigDecimal("UNIT_PRICE").doubleValue()));
     }
    }
   }
  } finally {
   // Cleared in finally so that an exception from a setter does not leave the guard set and stop
   // all later recalculation.
   changingColumn = null;
  }
 }

 private void switchDataSet(boolean useDetail) {
  if (useDetail) {
   // The detail data set is bound to the master each time it is switched in, so the table and the
   // tdDataSet field always point at the same view.
   detailDataSet.setDataSet(dataSet);
   tdDataSet = detailDataSet;
   listTable.setDataSet(detailDataSet);
  } else {
   tdDataSet = null;
   listTable.setDataSet(dataSet);
  }
  // Re-entering the current row makes the newly bound table follow the cursor. It is skipped on an
  // empty set, where there is no row to go to.
  if (listTable.getDataSet().rowCount() > 0) {
   listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
  }
  showStatus();
 }

 private void loadClosedState() {
  SalesFair intf = (SalesFair) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                   .newStub(SalesFair.class);
  VariantHolder vh = new VariantHolder();
  vh.value = new TransientRecordSet();
  VariantHolder rp = new VariantHolder();
  try {
   // A failed call throws with the server's message, and the catch below then drops it, so closed
   // keeps its previous value.
   if (!intf.get(tfrNum, vh, rp)) {
    throw new Exception( (String) rp.value);
   }
   RecordSet rs = (RecordSet) vh.value;
   // A fair that returns no record is treated as closed, which keeps the finish action disabled.
   closed = rs.recordCount() > 0 ?
            com.jalratro.workbench.types.BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED").
           getString()) : true;
  } catch (Exception ex) {
  }
 }

 @Override
 protected void showStatus() {
  // Only runs on the event dispatch thread, because it changes Swing actions and column
  // editability; calls from other threads are dropped, not queued.
  if (!SwingUtilities.isEventDispatchThread()) {
   return;
  }
  super.showStatus();

  // A fair counts as selected only when the combo holds a CodeValue whose code is non-empty.
  boolean tfrSelected = tfrNameCombo.getSelectedItem() != null && ( (com.jalratro.econnect.
   dataformat.CodeValue) tfrNameCombo.getSelectedItem()).code.toString().length() > 0;

  saveAction.setEnabled(isModified());
  cancelAction.setEnabled(isModified());
  refreshAction.setEnabled(!isModified() && tfrSelected);
  reportAction.setEnabled(!dataSet.isEmpty() &&
                          ( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.
                           getSelectedItem()).code.toString().equals("PRODUCT"));
  proportionCheckAction.setEnabled(listTable.getDataSet() != null &&
                                   listTable.getDataSet().rowCount() > 0 &&
                                   (alternateMode || spreadCheck.isVisible() &&
                                    spreadCheck.isSelected()));
  finishAction.setEnabled(tfrSelected && canCloseFair && !closed);
  drillInAction.setEnabled(tfrSelected && listTable.getDataSet() != null &&
                           listTable.getDataSet().rowCount() > 0);

  if (alternateMode) {
   // In alternate mode only the BOX column can be edited, and only at DOC grouping while busy;
   // rows can never be inserted or deleted there.
   boolean canEdit = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.
                      getSelectedItem()).code.toString().equals("DOC") && busy;
   alternateDataSet.getColumn("BOX").setEditable(editAllowed && canEdit);
   alternateDataSet.setEnableInsert(false);
   alternateDataSet.setEnableDelete(false);
  } else {
   boolean canEdit = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.
                      getSelectedItem()).code.toString().equals("DOC")
    && ( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.getSelectedItem()).code.toString().equals(
     "PRODUCT")
    && busy;
   // QTY can be edited only at DOC grouping, PRODUCT level, while busy, and when editAllowed is
   // set.
   dataSet.getColumn("QTY").setEditable(editAllowed && canEdit);
  }
 }

 /**
  * With drillIn true this steps down the document grouping; otherwise it steps down the product
  * level. The current row's id values are stored in drillInValues, the target combo entry is
  * selected, and then a refresh is run.
  */
 private void applyFilter(boolean drillIn, String targetName) {
  // Ids are read from the current row of whichever data set is on show, so a row has to be
  // positioned before this is called.
  DataSet curDataSet = alternateMode ? alternateDataSet : dataSet;
  String docGroup = ( (com.jalratro.econnect.dataformat.CodeValue) docGroupCombo.getSelectedItem()).code.
                    toString();
  String prodLevel = ( (com.jalratro.econnect.dataformat.CodeValue) levelCombo.getSelectedItem()).code.
                     toString();
  if (drillIn) {
   if (docGroup.equals("COMPANY")) {
    drillInTriggered = false;
    drillLevel = 0;
   } else {
    String drillInIdCol;
    if (targetName == null) {
     // drillLevel 2 or -1 means the view is already at warehouse depth, so the id used is
     // RCV_WAREH_ID and no combo is changed; any other level moves to the next coarser document
     // grouping.
     if (drillLevel != 2 && drillLevel != -1) {
      targetName = docGroup.equals("DOC") ? "RCV_WAREH" : "COMPANY";
      drillLevel = (drillLevel != 0 && drillLevel != -1) ? 1 : 0;
      drillInIdCol = targetName.equals("RCV_WAREH") ? "COMPANY_ID" : null;
     } else {
      drillInIdCol = "RCV_WAREH_ID";
      drillLevel = (drillLevel == 2) ? 1 : 0;
     }
    } else {
     drillInIdCol = targetName.equals("DOC") ? "RCV_WAREH_ID" : "COMPANY_ID";
    }
    if (drillInIdCol != null) {
     // Ids may be string or numeric columns, so each value is read in its own type before being
     // stored.
     drillInValues.put(drillInIdCol,
                       curDataSet.getColumn(drillInIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
                       ?
                       curDataSet.getString(drillInIdCol)
                       : curDataSet.getBigDecimal(drillInIdCol));
    }
    // At drillLevel 1 the filter is the single product; otherwise it is the parent id of the
    // current product level, e.g. PROD_CLS_ID while at PRODUCT. BRAND has no parent and maps to
    // null.
    String prodIdCol = (drillLevel == 1)
                ? "PROD_ID"
                : (prodLevel.equals("PROD_CAT")
                   ? "BRAND_ID"
                   : (prodLevel.equals("PROD_CLS")
                      ? "PROD_CAT_ID"
                      : (prodLevel.equals("PRODUCT") ? "PROD_CLS_ID" : null)));
    if (prodIdCol != null) {
     drillInValues.put(prodIdCol,
                       curDataSet.getColumn(prodIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
                       ?
                       curDataSet.getString(prodIdCol)
                       : curDataSet.getBigDecimal(prodIdCol));
    }
    if (targetName != null) {
     // Setting the combo may fire its own listeners before the refresh below runs.
     docGroupCombo.setSelectedItem(new CodeValue(targetName,
      com.jalratro.econnect.DataModel.getDefault().getCaption(targetName)));
    }
    drillInTriggered = true;
   }
  } else {
   if (prodLevel.equals("BRAND")) {
    drillInTriggered = false;
    drillLevel = 0;
   } else {
    String drillInIdCol = null;
    if (targetName == null) {
     if (drillLevel != 2 && drillLevel != 1) {
      targetName = prodLevel.equals("PROD_CAT")
                   ? "BRAND"
                   : (prodLevel.equals("PROD_CLS")
                      ? "PROD_CAT" : "PROD_CLS");
      // Levels 0 and 1 reset to 0; any other level becomes -1, which makes the document filter
      // below use DOC_NUM.
      drillLevel = (drillLevel != 0 && drillLevel != 1) ? -1 : 0;
     } else {
      drillLevel = (drillLevel == 2) ? -1 : 0;
      drillInIdCol = "PROD_CLS_ID";
     }
    }
    if (drillInIdCol == null) {
     drillInIdCol = targetName.equals("PROD_CAT") ? "BRAND_ID"
                    : targetName.equals("PROD_CLS") ? "PROD_CAT_ID"
                    : targetName.equals("PRODUCT") ? "PROD_CLS_ID" : null;
    }
    if (drillInIdCol != null) {
     drillInValues.put(drillInIdCol,
                       curDataSet.getColumn(drillInIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
                       ?
                       curDataSet.getString(drillInIdCol)
                       : curDataSet.getBigDecimal(drillInIdCol));
    }
    String docIdCol = (drillLevel == -1) ? "DOC_NUM"
               : (docGroup.equals("RCV_WAREH")
                  ? "COMPANY_ID"
                  : (docGroup.equals("DOC") ? "RCV_WAREH_ID" : null));
    if (docIdCol != null) {
     drillInValues.put(docIdCol,
                       curDataSet.getColumn(docIdCol).getDataType() == com.borland.dx.dataset.Variant.STRING
                       ?
                       curDataSet.getString(docIdCol)
                       : curDataSet.getBigDecimal(docIdCol));
    }
    if (targetName != null) {
     // Combo index is the matching CODE record's position plus one; the plus one implies the combo
     // has one leading entry that is not in codeRecords. A code that is not found gives -1 + 1 =
     // 0, which selects that leading entry.
     levelCombo.setSelectedIndex(codeRecords.locate(0, "CODE", targetName, 32) + 1);
    }
    drillInTriggered = true;
   }
  }
  // The refresh is fired directly so the new filter is applied at once, not left waiting for the
  // user.
  refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                                                (String) refreshAction.
                                                getValue(Action.
   ACTION_COMMAND_KEY)));
  showStatus();
 }

 /* Recalculates value, tax and market value after the given column changed */
 private void recalcAmounts(Column column) {
  DataSet ds = column.getDataSet();
  String colName = column.getColumnName();
  // Without a quantity, value, tax and market value are all cleared, whatever column changed.
  if (ds.isNull("QTY")) {
   ds.setAssignedNull("VAL");
   ds.setAssignedNull("TAX");
   ds.setAssignedNull("MKV");
   return;
  }

  if (colName.equals("QTY") || colName.equals("FNL_PRICE")) {
   if (ds.isNull("FNL_PRICE")) {
    ds.setAssignedNull("VAL");
   } else {
    ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() *
                                           ds.getBigDecimal("QTY").doubleValue()));
   }
  }

  if (colName.equals("QTY") || colName.equals("TAX_RATE") || colName.equals("FNL_PRICE")) {
   if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
    ds.setAssignedNull("TAX");
   } else {
    // Tax is taken out of a tax-inclusive value, e.g. VAL 113 at rate 0.13 gives 113 / 1.13 * 0.13
    // = 13. VAL must already be current, which is why this step follows the VAL step.
    ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue() /
                                           (1 + ds.getBigDecimal("TAX_RATE").doubleValue()) *
                                           ds.getBigDecimal("TAX_RATE").doubleValue()));
   }
  }

  if (colName.equals("QTY") || colName.equals("MK_UNIT_PRICE")) {
   if (ds.isNull("MK_UNIT_PRICE")) {
    ds.setAssignedNull("MKV");
   } else {
    ds.setBigDecimal("MKV",
                     new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
                                    ds.getBigDecimal("QTY").doubleValue()));
   }
  }
 }

 private class BxiDataSetQtyColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void validate(com.borland.dx.dataset.DataSet calleeDataSet,
                       com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   if (!newVariant.isNull()) {
    // Quantity is rounded half-up to the scale given by the row's QTY_DIGIT, e.g. 2.345 with
    // QTY_DIGIT 2 becomes 2.35.
    newVariant.setBigDecimal(newVariant.getBigDecimal().setScale(calleeDataSet.getBigDecimal(
     "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
   }
  }

  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   /* Reloads the prices according to the document type, then recalculates the amounts */
   try {
    // Prices are reapplied before the amounts are recalculated, so the amounts use the prices that
    // match the new quantity. A failure there is only printed, and the amounts are still
    // recalculated.
    if (calleeDataSet.getString("DOC_TYPE").equals("PUI")) {
     applyPrices(calleeDataSet);
    } else if (calleeDataSet.getString("DOC_TYPE").equals("IBI")) {
     applyPriceFields(calleeDataSet);
    }
   } catch (Exception ex) {
    ex.printStackTrace();
   }
   recalcAmounts(column);
  }
 }

 private class BxiDataSetFnlPriceColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcPrices(column);
   recalcAmounts(column);
  }
 }

 private class BxiDataSetDiscRateColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcPrices(column);
  }
 }

 private class BxiDataSetMkUnitPriceColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcAmounts(column);
  }
 }

 private class BxiDataSetTaxRateColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcAmounts(column);
  }
 }

 private class DataSetFnlPriceColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcPrices(column);
   recalcAmounts(column);
  }
 }

 private class DataSetDiscRateColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcPrices(column);
  }
 }

 private class DataSetMkUnitPriceColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void changed(com.borland.dx.dataset.DataSet calleeDataSet,
                      com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   recalcAmounts(column);
  }
 }

 private class BxiTdDataSetColumnChangeListener
  extends com.borland.dx.dataset.ColumnChangeAdapter {
  public void validate(com.borland.dx.dataset.DataSet calleeDataSet,
                       com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newVariant) {
   if (column.getColumnName().equals("SAT_NUM")) {
    // Any edit to SAT_NUM clears SAT_ID first, so an empty or failed lookup never leaves the old
    // id in place.
    calleeDataSet.setAssignedNull("SAT_ID");
    if (newVariant.getString().length() == 0) {
     return;
    }
    Record sat = SatHelper.getBySatNumber(calleeDataSet.getString("SPEC_GRP_ID"), newVariant.getString());
    String egnStr = sat.getField("EGN_STR").getString();
    SpecHelper.fillInEigenString(egnStr, calleeDataSet, "QTY", true);
    calleeDataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
    calleeDataSet.setString("EGN_STR", egnStr);
   } else if (column.getColumnName().startsWith("QTY$")) {
    // Changing a QTY$ size cell by hand breaks its link to the assortment, so SAT_ID and SAT_NUM
    // are cleared, but only when the value really changed.
    if (!calleeDataSet.isNull("SAT_ID") &&
        (newVariant.getBigDecimal().compareTo(calleeDataSet.getBigDecimal(column.getColumnName())) != 0 ||
         newVariant.isNull() != calleeDataSet.isNull(column.getColumnName()))) {
     calleeDataSet.setAssignedNull("SAT_ID");
     calleeDataSet.setAssignedNull("SAT_NUM");
    }
   }
  }
 }

 private class BxiTdDataSetTdKeysValidateListener
  implements TdKeysValidateListener {
  public void validate(TdDataSet tdDataSet, ReadWriteRow keyRow) {
   // Product lookup runs only when both class code and spec number are present; otherwise
   // PROD_CODE is cleared.
   if (keyRow.getString("PROD_CLS_CODE").length() != 0 &&
       keyRow.getString("SPEC_NUM").length() != 0) {
    VariantHolder vh = new VariantHolder();
    vh.value = new TransientRecordSet();
    VariantHolder rp = new VariantHolder();
    try {
     boolean success = ProductHelper.getByNumberEr(loadedKey,
      productContext, new Object[] {
      keyRow.getString("PROD_CLS_CODE"),
      keyRow.getString("COLOR_CODE"), "#" + keyRow.getString("SPEC_NUM"),
      keyRow.
      getString("EDITION")}, false, null, vh, rp);
     if (!success) {
      throw new Exception( (String) rp.value);
     }
     _currentProductRecord = ( (RecordSet) vh.value).getRecord(0);
     tdDataSet.getDataSet().setString("PROD_CODE", _currentProductRecord.getField("PROD_CODE").
                                      getString());
    } catch (Exception ex) {
     // Lookup failures are rethrown as DataSetException so the key entry is rejected and the
     // message is shown.
     throw new DataSetException(ex.getMessage());
    }
   } else {
    tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
   }
  }
 }

 private class BxiTdDataSetLoadRowListener
  implements LoadRowListener {
  public void loadRow(int row, ReadWriteRow readWriteRow) {
   try {
    // A missing or unknown colour leaves COLOR_CODE unset instead of stopping the row load.
    readWriteRow.setString("COLOR_CODE",
                           ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField(
     "COLOR_CODE").getString());
   } catch (Exception ex) {
   }
   SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"), readWriteRow, "QTY", true);
  }
 }

 private class BxiEnabledCheckItemListener
  implements ItemListener {
  public void itemStateChanged(ItemEvent e) {
   alternateMode = bxiCheck.isSelected();

   spreadCheck.setEnabled(!alternateMode);

   docGroupLabel2.setVisible(!alternateMode);
   levelCombo.setVisible(!alternateMode);

   // Both data sets are emptied so that rows from the previous mode are never shown under the new
   // layout.
   alternateDataSet.empty();
   dataSet.empty();

   if (alternateMode) {
    // The table is first set to null so it rebinds, and reads its columns again, even if it
    // already held the alternate data set.
    listTable.setDataSet(null);
    listTable.setDataSet(alternateDataSet);
   } else {
    if (spreadCheck.isSelected()) {
     detailDataSet.setDataSet(dataSet);
     listTable.setDataSet(detailDataSet);
    } else {
     detailDataSet.setDataSet(null);
     listTable.setDataSet(dataSet);
    }
   }
   refreshView();
   showStatus();
  }
 }
}
