package com.jalratro.crosslink.sales.order.client;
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
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {
  private JLabel statusLabel2;
  private JPanel buttonPanel;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox productInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JdbTable bulkTable;
  private JPanel infoPanel;
  private StorageDataSet bulkDetailDataSet;
  private TdDataSet detailSpreadedTdDataSet;
  private TdDataSet bxiTdDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caCheckBox;
  
  private boolean allowNegative  = false;
  
  private Record productRecord = null;
  private Record priceRecord = null;
  private Record selectedSpecRecord = null;
  private Record bxiRecord = null;
  
  private ConfirmAction confirmAction = new ConfirmAction();
  

  
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      runActionOnRows(confirmAction);
    }
  }

  
  private CheckAction checkAction = new CheckAction();

  private class CheckAction extends AbstractAction {
	    CheckAction() {
	      super(DataModel.getDefault().getCaption("CHECK"), null);
	    }

	    public void actionPerformed(ActionEvent ev) {
	      runActionOnRows(checkAction);
	    }
	  }
  
  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(SalesOrderFrame.this,
                                                    null, false, false);
      }
      else {
        recordSet =
            ColorInProductSelectDialog.select(SalesOrderFrame.this,
                                              dataSet.
                                              getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        // Only the first selected record is used; it is kept in priceRecord for the COLOR_ID
        // validator that runs right after.
        priceRecord = recordSet.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(priceRecord.getField("COLOR_CODE").getString());
        dataSet.setBigDecimal("COLOR_ID",
                              priceRecord.getField("COLOR_ID").getNumber());

        return newValue;
      }
      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        RemoteException {
      // Runs only for manual color entry: when a product or bulk item record is being applied,
      // those values already fill the row.
      if (productRecord == null && bxiRecord == null && !newValue.isNull()) {
        // priceRecord is set by the color picker; without it the product and color pair is looked
        // up, which needs PROD_CLS_ID to be filled first.
        if (priceRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder resultRecordSet = new VariantHolder();
          VariantHolder message = new VariantHolder();

          if (! (ProductColorHelper.get(new Object[] {
                                        dataSet.
                                        getBigDecimal("PROD_CLS_ID"),
                                        newValue.getBigDecimal()},
                                        resultRecordSet, message))) {
            throw new RuntimeException((String) message.value);
          }
          priceRecord = ((RecordSet) resultRecordSet.value).getRecord(0);
        }
        try {
          // Product fields are copied only when the row has none yet, so a chosen product is never
          // overwritten by the color lookup.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
              priceRecord.getField("PROD_CLS_ID").
            getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              priceRecord.getField("PROD_CLS_CODE").
                              getString());
            dataSet.setString("PROD_NAME",
                              priceRecord.getField("PROD_NAME").
                              getString());
            dataSet.setString("SPEC_GRP_ID",
                              priceRecord.getField("SPEC_GRP_ID").
                              getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  priceRecord.getField("QTY_DIGIT").
                                  getNumber());
          }
          // The edition is forced only for single-edition products whose edition differs from the
          // row's; multi-edition products or a null edition leave the row as is.
          String edition =
              BoolStr.getBoolean(priceRecord.getField("MULTI_EDITION").
                           getString()) ||
              (priceRecord.getField("EDITION").isNull()) ||
              (priceRecord.getField("EDITION").getString().equals(dataSet.
              getString("EDITION")))
              ?
              null :
              priceRecord.getField("EDITION").getString();
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          priceRecord = null;
        }
      }
    }
  }
 
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Unit scope and stock info are refreshed only when the panel becomes visible.
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScope();
        sendPssInfoEvent();
      }
    }
  }
  
  private class CaAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      caInfoPanel.setVisible(caCheckBox.isSelected());
      if (caInfoPanel.isVisible()) {
        sendCaInfoEvent();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Quantities are rounded half up to the row's QTY_DIGIT scale; with QTY_DIGIT 0, 2.5
        // becomes 3.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal(
            "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updateAmounts(column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * A final price change recalculates the price fields before the amounts, so the amounts use
     * the updated price.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      updatePrice(column);
      updateAmounts(column);
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }
  
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
  implements ColumnCustomEditListener {
  public Variant customEdit(DataSet dataSet, Column column) {
	RecordSet specRecordSet = SpecInProductSelectDialog.select(
      SalesOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
	if (specRecordSet != null){
	  selectedSpecRecord = specRecordSet.getRecord(0);
	  Variant newValue = new Variant(Variant.STRING);
	  newValue.setString(specRecordSet.getRecord(0).getField("SPEC_NUM").getString());
	  return newValue;
	}
	else return null;
  }
}
  
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Insert errors go to the registered exception listeners with the bulk table as source; with
      // none registered the exception is rethrown.
      try {
        bxiTdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().
              dispatch(new ExceptionEvent(bxiTdDataSet, bulkTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (bulkTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bulkTable.getSelectedRows();
        // Internal row IDs are collected first because deleting by view position would shift the
        // remaining positions after each delete.
        long[] selectedIRowIDs = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          bxiTdDataSet.goToRow(selectedRows[i]);
          selectedIRowIDs[i] = bxiTdDataSet.getInternalRow();
        }
        for (long selectedIRowID : selectedIRowIDs) {
          bxiTdDataSet.goToInternalRow(selectedIRowID);
          bxiTdDataSet.deleteRow();
        }
      }
      else {
        bxiTdDataSet.deleteRow();
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {

      bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter{
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // Any new SAT_NUM first drops the old SAT_ID, so an empty value leaves the row with no
        // size assortment and its quantities as they were.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() != 0) {
          // An assortment replaces a bulk spec, so the spec number is cleared only when one was
          // set.
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
          Record satRecord = SatHelper.getBySatNumber(
              dataSet.getString("SPEC_GRP_ID"),
              newValue.getString());
          // The assortment's eigen string spreads quantities into the QTY$ columns; SAT_ID and
          // EGN_STR are written after the fill so they match it.
          String pattern = satRecord.getField("EGN_STR").getString();
          SpecHelper.fillInEigenString(pattern, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID",
                satRecord.getField("SAT_ID").getNumber());
          dataSet.setString("EGN_STR", pattern);
        }
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (newValue.isNull() || newValue.getString().length() <= 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // SAT_ID is cleared only when it is the unknown marker set by a bulk spec; a real
          // assortment ID is kept.
          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
            dataSet.setAssignedNull("SAT_ID");
        }
        else {
          // A record picked in the spec dialog skips the server lookup; a typed number is resolved
          // through ProductHelper with a leading "#" on the spec part of the key.
          if (selectedSpecRecord == null) {
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            try {
              if (! (ProductHelper.
                     getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
                                  dataSet.getString("COLOR_CODE"),
                                  "#" + newValue.getString(), dataSet.getString("EDITION")},
                                 false, null, recordSet, message))) {
                throw new Exception( (String) message.value);
              }
              selectedSpecRecord = ( (RecordSet) recordSet.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId = selectedSpecRecord.getField("SPEC_ID").getNumber();
          selectedSpecRecord = null;
          // Both fields are cleared before the new values are written so the SAT_NUM and QTY$
          // branches of this listener do not see a half-set row.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // a single spec with quantity 1, marked by the unknown SAT_ID
          String pattern = specId + "=1";
          SpecHelper.fillInEigenString(pattern, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", pattern);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        }
      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // Editing a single size quantity breaks the assortment or bulk spec it came from, so those
        // links are dropped only when the value really differs, by number and by nullness.
        if (!dataSet.isNull("SAT_ID")) {
          if (!(newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0 &&
              newValue.isNull() == dataSet.isNull(column.getColumnName()))) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      }
      else if (column.getColumnName().equals("BOX")) {
        // Negative box counts are rejected unless allowNegative is set; null is always accepted.
        if (!newValue.isNull() && !allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.
                                                          getDefault().
                getCaption("PSO_BXI.BOX"),
                0));
        }
      }
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow readWriteRow) {
      // Failures in the color lookup are swallowed, so a row with no resolvable color still loads
      // with an empty color code.
      try {
        readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {

      }
      String egnStr = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"),
                                   readWriteRow, "QTY", true);
      // Rows marked with the unknown SAT_ID store a single-spec pattern such as "15=1", so the
      // text before "=" is the bulk spec ID; any other row has no bulk spec.
      if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
          BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
          readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
          readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.
        		  getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      } else {
    	  readWriteRow.setAssignedNull("BLK_SPEC_ID");
    	  readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // Events are off while the bulk data set is reset so the reset does not fire listeners
      // mid-load; the finally block turns them back on even if reset throws.
      bulkDetailDataSet.enableDataSetEvents(false);
      try{
        bulkDetailDataSet.reset();
      }
      finally {
        bulkDetailDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    /**
     * Key validation is delegated to the spread detail data set so both views enforce the same
     * keys.
     */
    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      detailSpreadedTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    /**
     * After rows are stored, the bulk detail view is rebuilt with events off, just as on load.
     */
    public void dataStored(StoreEvent e) {
      bulkDetailDataSet.enableDataSetEvents(false);
      try{
        bulkDetailDataSet.reset();
      }
      finally {
        bulkDetailDataSet.enableDataSetEvents(true);
      }
    }
  }
}
