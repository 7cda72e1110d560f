package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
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

public class SpecialReceiptOrderFrame extends MasterDetailFrame {
  private JLabel infoLabel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox assisInputCheck;
  private JCheckBox bxiAssisInputCheck;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private TdDataSet boxDataSet;
  private Record selectedRecord = null;
  private Record batchRecord=null;
  private JdbLabel boxValSumLabel;
  private boolean bulkBxiEnabled = true;
  private AbolishAction abolishAction = new AbolishAction();
  
  private BigDecimal currentId = null;
  private String lastCode = null;
  private BigDecimal lastId = null;
  private PriceValue priceValue = null;
  
  private void applyPrice(DataSet dataSet) throws Exception {
	// A null DELIV_UNIT_ID falls back to Global.GLOBAL_ID, so the cache key is never null;
	// prodClsId and rcvMode must be non-null or the comparison throws.
	BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
	String rcvMode = masterDataSet.getString("RCV_MODE");
	BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
	BigDecimal priceUnitid=Global.GLOBAL_ID;
	if(!masterDataSet.isNull("DELIV_UNIT_ID"))
		priceUnitid=masterDataSet.getBigDecimal("DELIV_UNIT_ID");
	
	// The price is looked up again only when price unit, product class or receiving mode changed
	boolean fail=false;
	// The cache keys are updated only on a successful lookup, so a failed retail lookup is retried
	// on the next call instead of being remembered as current.
	if (!priceUnitid.equals(currentId) || !prodClsId.equals(lastId) || !rcvMode.equals(lastCode)) {
		VariantHolder value=new VariantHolder();
		value.value=new PriceValue();
		VariantHolder fault=new VariantHolder();
		
		if(rcvMode.equals("DISR")){
			if(!((SalesPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
					newStub(SalesPrice.class)).get(unitId, priceUnitid, "SP", null, prodClsId, value, fault))
	            throw new Exception((String) fault.value);
		}else if(rcvMode.equals("DIPU")){
			if(!((PurchasePrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
					newStub(PurchasePrice.class)).get(unitId, priceUnitid, "SP", null, prodClsId, value, fault))
	            throw new Exception((String) fault.value);
		}else{
			// Retail mode queries the global unit with code "PB" and reports failure through the
			// flag rather than an exception, so the row falls back to zero price and a discount
			// rate of one.
			if(!((RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
		          newStub(RetailPrice.class)).get(unitId, Global.GLOBAL_ID, "PB", prodClsId, value, fault))
			  fail=true;
		}		
        if(!fail)
            priceValue = (PriceValue) value.value;
	}
	if (!fail) {
		currentId = priceUnitid;
		lastId = prodClsId;
		lastCode = rcvMode;
	}
	
    // On failure these defaults are written even when an earlier lookup had cached a price; when
    // the keys are unchanged, the cached priceValue is reused without a remote call.
    dataSet.setBigDecimal("UNIT_PRICE", fail ? BigDecimal.ZERO : priceValue.unitPrice);
    dataSet.setBigDecimal("DISC_RATE", fail ? BigDecimal.ONE : priceValue.discountRate);
    dataSet.setBigDecimal("FNL_PRICE", fail ? BigDecimal.ZERO : priceValue.finalPrice);
  }
  private boolean confirmClearDetail(String message) {
	    // The confirmation is asked only when either grid has rows; with both empty it returns
	    // true without prompting.
	    if (detailDataSet.getRowCount() > 0 || boxDataSet.getRowCount() > 0) {
	      // Returns false when the user declines, leaving both grids unchanged.
	      if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), message),
	          getTitle(), 0, 3) != 0)
	        return false;

	      detailDataSet.deleteAllRows();
	      boxDataSet.deleteAllRows();
	    }

	    return true;
	  }
  
  @Override
  protected void afterNavigate() { 
	super.afterNavigate();

	// Unit scope is synchronised only when an assist panel is showing, to avoid work for hidden
	// panels.
	if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
	  syncUnitScope();
  }
  
  private class AbolishAction extends AbstractAction {
	    AbolishAction() {
	      super(DataModel.getDefault().getCaption("ABOLISH"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      if (JOptionPane.showConfirmDialog(SpecialReceiptOrderFrame.this,
	          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("SRO")),
	          getTitle(), 0, 3) != 0)
	        return;

	      // The abolish runs only after the user confirms; any other answer returns without
	      // action.
	      performAction(abolishAction);
	    }
	  }
  
  private class BxiAssisInputCheckItemListener implements ItemListener {
	    public void itemStateChanged(ItemEvent e) {
	        productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());

	      if (productBxiInputPanel.isVisible())
	        syncUnitScope();
	    }
	  }
  private class BxiBatchAction extends  AbstractAction {
      BxiBatchAction() {
    	  super(DataModel.getDefault().getCaption("NEW_LINES"), null);

	      if (!Beans.isDesignTime())
	        putValue(SMALL_ICON,
	            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));

	      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      HashMap param = new HashMap();
	      param.put("BULK_BXI_ENABLED", bulkBxiEnabled);
	      
	      RecordSet batchRecords;
	      if ((batchRecords = ProductBxiSelectDialog.select(
	          SpecialReceiptOrderFrame.this, null, param, true, false)) != null) {
	    	  // A pending new row with no product class is discarded rather than posted, so an
	    	  // empty line is not saved before the batch rows are added.
	    	  if (boxDataSet.isEditingNewRow() && boxDataSet.isNull("PROD_CLS_ID"))
		    	  boxDataSet.cancel();
		      else
		    	  boxDataSet.post();
	    	  
	    	  boxDataSet.last();
	    	  for(int i=0; i<batchRecords.recordCount(); i++){	    		  
	    		  batchRecord = batchRecords.getRecord(i);
	    		  
	    	  	String prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
	    	  	BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
	    	  	String edition = batchRecord.getField("EDITION").getString();
	    	  	String eigenString = batchRecord.getField("EGN_STR").getString();
	    	  	String satNum = batchRecord.getField("SAT_NUM").getString();
	    	  	String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();
	    	  	
	    	  	// Field values are read before insertRow, and each row is posted at once, so one
	    	  	// row per selected record is appended after the last row.
	    	  	boxDataSet.insertRow(false);
	    	  	batchRecord = batchRecords.getRecord(i);
	    	    
	    	  	boxDataSet.setString("PROD_CLS_CODE", prodClsCode);
	    	    boxDataSet.setBigDecimal("COLOR_ID", colorId);
	    	    boxDataSet.setString("EDITION", edition);
	    	    boxDataSet.setString("EGN_STR", eigenString);
	    	    // Assortment number wins over block spec number; with neither, quantities come
	    	    // straight from the eigen string.
	    	    if (satNum.length() > 0)
	    	      boxDataSet.setString("SAT_NUM", satNum);
	    	    else
	    	      if (blkSpecNum.length() > 0)
	    	    	  boxDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
	    	      else
	    	    	  SpecHelper.fillInEigenString(eigenString, boxDataSet, "QTY", true);
	    	    // Each batch row starts with a box count of one.
	    	    boxDataSet.setBigDecimal("BOX", BigDecimal.ONE);
		        boxDataSet.post();
	    	  }
	      }
	    }
	  }
  
  private class BxiClearAction extends AbstractAction {
	    BxiClearAction() {
	      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

	      if (!Beans.isDesignTime())
	        putValue(SMALL_ICON,
	            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

	      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      boxDataSet.deleteAllRows();
	    }
	  }
  
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
	      RecordSet records = SpecInProductSelectDialog.select(SpecialReceiptOrderFrame.this,
	    		  dataSet.getBigDecimal("PROD_CLS_ID"), false);

	      if (records != null) {
	    	// Only the first selected record is used; the validator for BLK_SPEC_NUM consumes it.
	    	selectedRecord = records.getRecord(0);
	        Variant newVar = new Variant(Variant.STRING);
	        newVar.setString(records.getRecord(0).getField("SPEC_NUM").getString());

	        return newVar;
	      }

	      return null;
	    }
	  }
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
	      // Box rows reuse the detail data set's editors and validators so both grids apply the
	      // same product checks.
	      return detailDataSet.getColumn("COLOR_CODE")
	          .getColumnCustomEditListener().customEdit(dataSet, column);
	    }
	  }
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column column, Variant value) throws DataSetException, Exception {
	      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, value);
	    }
	  }
  
  private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      updatePrice(column);
	    }
  }
  
  private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      updatePrice(column);
	      updateAmount(column);
	    }
	  }
  
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
	      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, value);
	    }
  }
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
	      return detailDataSet.getColumn("PROD_CLS_CODE")
	          .getColumnCustomEditListener().customEdit(dataSet, column);
	    }
  }
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
	      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, value);
	    }
  }
  
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      updateAmount(column);
	    }

	    public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if(!newValue.isNull())
	    	  newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
	    }
  }
  
  private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      updatePrice(column);
	    }
  }
  
  private class BxiDeleteAction extends AbstractAction {
	    BxiDeleteAction() {
	      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

	      if (!Beans.isDesignTime())
	        putValue(SMALL_ICON,
	            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

	      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
	    }

	    public void actionPerformed(ActionEvent e) {
	    	// Internal row ids are captured before deleting because deleting shifts visible row
	    	// positions, so deleting by selected index would hit the wrong rows.
	    	if (bxiTable.getSelectedRowCount() > 1) {
	            int[] selectedRows = bxiTable.getSelectedRows();
	            long[] internalRows = new long[selectedRows.length];
	            for (int i = 0; i < selectedRows.length; i++) {
	            	boxDataSet.goToRow(selectedRows[i]);
	              internalRows[i] = boxDataSet.getInternalRow();
	            }

	            
	            for (long internalRow: internalRows) {
	            	boxDataSet.goToInternalRow(internalRow);
	            	boxDataSet.deleteRow();
	            }
	          } else
	        	  boxDataSet.deleteRow();
	    }
	  }
  
  private class BxiNewAction extends AbstractAction {
	    BxiNewAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

	      if (!Beans.isDesignTime())
	        putValue(SMALL_ICON,
	            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));

	      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      try {
	    	  boxDataSet.insertRow(false);
	      } catch (DataSetException ex) {
	        // Errors from inserting a row go to registered exception listeners when present,
	        // otherwise they are rethrown.
	        if (DataSetException.getExceptionListeners() != null)
	          DataSetException.getExceptionListeners().
	              dispatch(new ExceptionEvent(boxDataSet, bxiTable, ex));
	        else
	          throw ex;
	      }
	    }
	  }
  
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if (column.getColumnName().equals("SAT_NUM")) {
	        // Any change of assortment number first drops the old SAT_ID, so an empty number
	        // leaves the row with no assortment.
	        dataSet.setAssignedNull("SAT_ID");

	        if (newValue.getString().length() == 0)
	          return;

	        if (!dataSet.isNull("BLK_SPEC_ID"))
	          dataSet.setAssignedNull("BLK_SPEC_NUM");

	        Record satRecord =
	          SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());

	        // Fills the QTY$ columns from the assortment before SAT_ID is set, so the quantity
	        // validator above sees SAT_ID still null and does not clear the new assortment.
	        SpecHelper.fillInEigenString(satRecord.getField("EGN_STR").getString(), dataSet, "QTY", true);

	        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
	      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
	        if (newValue.isNull() || newValue.getString().length() == 0) {
	          dataSet.setAssignedNull("BLK_SPEC_ID");

	          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
	        	  dataSet.setAssignedNull("SAT_ID");
	        } else {
	          // selectedRecord is filled by the block spec picker dialog; when the number was
	          // typed instead, the spec is resolved on the server from class, color, "#"+number
	          // and edition.
	          if (selectedRecord == null) {
	            VariantHolder records = new VariantHolder();
	            records.value = new TransientRecordSet();
	            VariantHolder fault = new VariantHolder();

	            try {
	              if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
	                  dataSet.getString("COLOR_CODE"), "#" + newValue.getString(), dataSet.getString("EDITION")},
	                  false, null, records, fault))
	                throw new Exception((String) fault.value);

	              selectedRecord = ((RecordSet) records.value).getRecord(0);
	            } catch (Exception ex) {
	              throw new DataSetException(ex.getMessage());
	            }
	          }

	          BigDecimal specId = selectedRecord.getField("SPEC_ID").getNumber();
	          // Cleared right after use so the next typed entry does not reuse a stale dialog
	          // selection.
	          selectedRecord = null;
	          dataSet.setAssignedNull("SAT_NUM");
	          dataSet.setAssignedNull("BLK_SPEC_ID");

	          // A single-spec eigen string with quantity one, for example spec 42 gives "42=1".
	          String blkEigenString = specId + "=1";

	          SpecHelper.fillInEigenString(blkEigenString, dataSet, "QTY", true);

	          // UNKNOWN_ID marks the row as a block spec entry; clearing the block spec number
	          // later resets SAT_ID only when it still holds this marker.
	          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
	          dataSet.setString("EGN_STR", blkEigenString);
	          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
	        }
	      } else if (column.getColumnName().startsWith("QTY$")) {
	        // SAT_ID is cleared only when the quantity really changes, by value or by nullness, so
	        // reassigning the same value keeps the size assortment link.
	        if (!dataSet.isNull("SAT_ID") &&
	            (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 ||
	            newValue.isNull() != dataSet.isNull(column.getColumnName()))) {
	          // A manual quantity edit breaks the match with the assortment, so the assortment
	          // number is cleared too, and the block spec number as well when one was set.
	          dataSet.setAssignedNull("SAT_ID");
	          dataSet.setAssignedNull("SAT_NUM");

	          if (!dataSet.isNull("BLK_SPEC_ID"))
	        	  dataSet.setAssignedNull("BLK_SPEC_NUM");
	        }
	      }
	    }
  }
}
