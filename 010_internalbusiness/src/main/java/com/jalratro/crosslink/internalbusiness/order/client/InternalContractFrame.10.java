package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class InternalContractFrame extends MasterDetailFrame {
  private JdbTextField contractNumField;
  private JdbTable bxiTable;

  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox productInputCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JLabel infoLabel;

  private StorageDataSet bxiDataSet2;

  private TdDataSet bxiTdDataSet;

  private TdDataSet bxiDataSet;
  private StorageDataSet tempDataSet;
  private StorageDataSet auxDataSet;

  private boolean allowNegativeBox = false;
  private boolean bxiUnitVisible = false;
  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();
  private CloseAction closeAction = new CloseAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private Record productRecord = null;
  private Record bxiRecord = null;
  private Record colorRecord = null;
  private Record specRecord = null;

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // The new row is inserted without a prior post.
        bxiDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Errors go to the registered exception listeners when there are any. Otherwise they are
        // rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newValue) {
      // Any SAT_NUM edit clears SAT_ID first. An empty number therefore leaves the row with no
      // assortment.
      if (col.getColumnName().equals("SAT_NUM")) {
        ds.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }

        // A row that was set by a single spec loses its spec number when an assortment is chosen.
        if (!ds.isNull("BLK_SPEC_ID")) {
          ds.setAssignedNull("BLK_SPEC_NUM");
        }

        Record satRecord = SatHelper.getBySatNumber(
            ds.getString("SPEC_GRP_ID"), newValue.getString());
        // The assortment's eigen string spreads quantities over the QTY$ columns and is kept in
        // EGN_STR for saving.
        String eigenStr = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);
        ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
            .getNumber());
        ds.setString("EGN_STR", eigenStr);
      }else if(col.getColumnName().equals("BLK_SPEC_NUM")){
    	  // Clearing the spec number drops SAT_ID only when it holds the UNKNOWN_ID marker, which
    	  // means the row came from a spec and not from a real assortment.
    	  if(newValue.isNull() || newValue.getString().length() == 0){
    		  ds.setAssignedNull("BLK_SPEC_ID");
    		  BigDecimal satId = ds.getBigDecimal("SAT_ID");
    		  if(satId.compareTo(Global.UNKNOWN_ID) == 0){
    			  ds.setAssignedNull("SAT_ID");
    		  }
    	  }else {
    		  // When specRecord was not filled beforehand, the spec is looked up by product number
    		  // with the spec number prefixed by "#".
    		  if(specRecord == null) {
    			 VariantHolder recordSet = new VariantHolder();
    		     recordSet.value = new TransientRecordSet();
    		     VariantHolder error = new VariantHolder();
    		     try {
    		     if(!ProductHelper.getByNumber(new Object[] {
    		         ds.getString("PROD_CLS_CODE"),
    		         ds.getString("COLOR_CODE"),
    		         "#" + newValue.getString(),
    		         ds.getString("EDITION") }, false, null, recordSet,
    		         error)) {
    		    	 throw new Exception((String)error.value);
    		     }
    		     specRecord = ((RecordSet)recordSet.value).getRecord(0);
    		    }catch(Exception e) {throw new DataSetException(e.getMessage());}
    		  }
    		  BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
    		  // The record serves a single edit, so the next edit looks up the spec again.
    		  specRecord = null;
    		  // SAT_NUM and BLK_SPEC_ID are cleared before the new values are written, so the set
    		  // below does not keep stale values.
    		  ds.setAssignedNull("SAT_NUM");
    		  ds.setAssignedNull("BLK_SPEC_ID");
    		  // A single spec becomes an eigen string of one unit, so spec id 42 gives "42=1".
    		  String eigenString = specId + "=1";
    		  SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
    		  // UNKNOWN_ID in SAT_ID marks a row that was built from one spec and not from an
    		  // assortment.
    		  ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
    		  ds.setString("EGN_STR", eigenString);
    		  ds.setBigDecimal("BLK_SPEC_ID", specId);
    	  
    	  }
      }else if(col.getColumnName().startsWith("QTY$")) {
    	  // A quantity edit that changes the value or its nullness on an assortment-based row
    	  // breaks the assortment, so the assortment and any spec number are cleared.
    	  if(!ds.isNull("SAT_ID") && 
    		 (newValue.getBigDecimal().compareTo(ds.getBigDecimal(col.getColumnName())) !=0 ||
    		   newValue.isNull() != ds.isNull(col.getColumnName()))) {
    		ds.setAssignedNull("SAT_ID");
            ds.setAssignedNull("SAT_NUM");
            
            if(!ds.isNull("BLK_SPEC_ID")){
            ds.setAssignedNull("BLK_SPEC_NUM");
            }
    	  }
      }else if (col.getColumnName().equals("BOX")
          && !newValue.isNull()
          && !allowNegativeBox
          && newValue.getBigDecimal()
              .compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
            .getDefault().getCaption("IBC_BXI.BOX"),
            Integer.valueOf(0)));
      }
    }
  }

  /**
   * Rebuilds the display-only columns when a row is loaded: the color code, the QTY$ cells from
   * EGN_STR, and the spec fields.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow rowBuf) {
      // If the color lookup fails, it is ignored and COLOR_CODE keeps its loaded value.
      try {
        rowBuf
            .setString(
                "COLOR_CODE",
                ColorHelper.getByColorId(
                    rowBuf.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                    .getString());
      } catch (Exception ex) {
      }

      String eigenString = rowBuf.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenString, rowBuf, "QTY", true);
      // For a spec-based row the eigen string has the form "specId=1", so the spec id is the text
      // before "=".
      if (rowBuf.getBigDecimal("SAT_ID")
          .compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
        rowBuf.setBigDecimal("BLK_SPEC_ID", specId);
        Record specRecord = SpecHelper.getBySpecId(specId);
        rowBuf.setString("BLK_SPEC_NUM", specRecord
            .getField("SPEC_NUM").getString());
      } else {
        rowBuf.setAssignedNull("BLK_SPEC_ID");
        rowBuf.setAssignedNull("BLK_SPEC_NUM");
      }

      // The secondary set is reset with its events off, so listeners do not react to the reset.
      // The finally block turns them back on even when reset fails.
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow testRow) {
      // Key validation is delegated to bxiTdDataSet's own validator.
      bxiTdDataSet.getKeysValidateListener().validate(dataSet, testRow);
    }
  }


  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(checkAction);
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(closeAction);
    }
  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "FINISH_ACTION"), DataModel.getDefault().getCaption("RECEIVE")),
          null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(completeReceiveAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(confirmAction);
    }
  }

  private class DetailAdjustPreviewActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadPreviewRecords();
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          // The hook clears itself so that this result is processed only once.
          worker.setHook(null);
          HashMap paramMap = new HashMap();
          paramMap.put("editable", detailTable.getDataSet().isEditable());
          paramMap.put("bxiUnitVisible",
              Boolean.valueOf(bxiUnitVisible));
          // The worker result holds two record sets, which are passed to the dialog as its two
          // previews.
          RecordSet[][] previewRecords = (RecordSet[][]) obj;
          DeltaRecordSet detailChanges = DocAdjustedPreviewDialog
              .preview(getTopLevelAncestor(), paramMap,
                  previewRecords[0], previewRecords[1]);
          if (detailChanges != null
              && detailChanges.recordCount() != 0) {
            DataRow row = new DataRow(detailDataSet, "PROD_ID");
            for (int i = 0; i < detailChanges.recordCount(); i++) {
              int state = detailChanges.getState(i);
              // pass 0 applies the new record, pass 1 takes back the old one
              for (int j = 0; j < 2; j++) {
                BigDecimal qty = BigDecimal.ZERO;
                if (j == 0
                    && (state == 1 || state == 2)) {
                  qty = detailChanges.getNewRecord(i).getField("QTY")
                      .getNumber();
                } else if (j == 0
                    && state == 3) {
                  qty = detailChanges.getNewRecord(i).getField("QTY")
                      .getNumber().negate();
                } else if (j == 1
                    && state == 2) {
                  qty = detailChanges.getOldRecord(i).getField("QTY")
                      .getNumber().negate();
                }

                // A zero delta touches no row, so state-1 and state-3 records do nothing on pass
                // 1.
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                  Record recordData = (j == 0 ? detailChanges
                      .getNewRecord(i) : detailChanges.getOldRecord(i));
                  row.setBigDecimal("PROD_ID", recordData
                      .getField("PROD_ID").getNumber());
                  // Reuse the existing row for this PROD_ID; otherwise insert one that starts from
                  // the row's current QTY before the delta is added.
                  if (detailDataSet.locate(row, 0x20)) {
                    detailDataSet.editRow();
                  } else {
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("PROD_CODE",
                        recordData.getField("PROD_CODE")
                            .getString());
                    // A price is applied only to newly inserted rows, and only when the table is
                    // showing bxiTdDataSet.
                    if (detailTable.getDataSet() == bxiTdDataSet) {
                      try {
                        applyPrice(detailDataSet);
                      } catch (Exception e) {
                        throw new DataSetException(e
                            .getMessage());
                      }
                    }
                  }
                  detailDataSet.setBigDecimal("QTY", detailDataSet
                      .getBigDecimal("QTY").add(qty));
                  // A row whose accumulated quantity drops to exactly zero is removed instead of
                  // being posted with QTY 0.
                  if (detailDataSet.getBigDecimal("QTY").compareTo(
                      BigDecimal.ZERO) == 0) {
                    detailDataSet.deleteRow();
                  } else {
                    detailDataSet.post();
                  }
                }
              }
            }

            // Moving to the current row again refreshes the table after the bulk edits. It is
            // skipped on an empty set.
            if (detailTable.getDataSet().getRowCount() > 0) {
              detailTable.getDataSet().goToRow(
                  detailTable.getDataSet().getRow());
            }
          }
        }
      });

      worker.start();
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
      // Assist data is loaded only when the panel becomes visible.
      if (pssInfoPanel.isVisible()) {
        refreshAssistPanels();
        refreshPssInfo();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        refreshAssistPanels();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet colorRS;
      if (ds.isNull("PROD_CLS_ID")) {
        colorRS = ProductColorSelectDialog.select(
            InternalContractFrame.this, null, false, false);
      } else {
        colorRS = ColorInProductSelectDialog.select(
            InternalContractFrame.this, ds
                .getBigDecimal("PROD_CLS_ID"), false);
      }

      if (colorRS != null) {
        // The chosen record is held so the COLOR_ID validator can use it instead of fetching it
        // again.
        colorRecord = colorRS.getRecord(0);
        // Holds the chosen color code as a string Variant, which becomes the edited value.
        Variant varCodeValue = new Variant(16);
        varCodeValue.setString(colorRecord
            .getField("COLOR_CODE").getString());
        return varCodeValue;
      }
      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newColorId)
        throws RemoteException {
      // This runs only for manual color entry. When a product or bxi record is driving the edit,
      // it is skipped, and a null color is also ignored.
      if (productRecord == null && bxiRecord == null
          && !newColorId.isNull()) {
        if (colorRecord == null) {
          // Without a product class the color cannot be fetched, so PROD_CLS_CODE is reported as
          // required.
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          } else {
            VariantHolder colorVH = new VariantHolder();
            VariantHolder errorVH = new VariantHolder();
            if (!ProductColorHelper.get(new Object[] {
                dataSet.getBigDecimal("PROD_CLS_ID"),
                newColorId.getBigDecimal() }, colorVH, errorVH)) {
              throw new RuntimeException((String) errorVH.value);
            }
            colorRecord = ((RecordSet) colorVH.value).getRecord(0);
          }
        }

        try {
          // Product class fields are copied from the color only when the row has no class yet.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                colorRecord.getField("PROD_CLS_ID")
                    .getNumber());
            dataSet.setString("PROD_CLS_CODE",
                colorRecord.getField("PROD_CLS_CODE")
                    .getString());
            dataSet.setString("PROD_NAME",
                colorRecord.getField("PROD_NAME")
                    .getString());
            dataSet.setString("SPEC_GRP_ID",
                colorRecord.getField("SPEC_GRP_ID")
                    .getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                colorRecord.getField("QTY_DIGIT")
                    .getNumber());
          }

          // EDITION is overwritten only when the color has a single edition that is set and
          // differs from the row's edition.
          String edition = BoolStr.getBoolean(colorRecord
              .getField("MULTI_EDITION").getString())
              || colorRecord.getField("EDITION")
                  .isNull()
              || colorRecord.getField("EDITION")
                  .getString().equals(dataSet.getString("EDITION")) ? null
              : colorRecord.getField("EDITION")
                  .getString();
          
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // The color record is cleared even when a copy fails, so a later edit never reuses it.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      calcPrices(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Prices are recomputed before amounts, because the amounts depend on them.
      calcPrices(column);
      calcAmounts(column);
    }
  }

  private class DetailDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent e) {
      // While the spread box is checked, moving between rows does not refresh the PSS info.
      if (!spreadCheckBox.isSelected()) {
        refreshPssInfo();
      }
    }
  }
}
