package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class InternalIntentFrame extends MasterDetailFrame {
	private JMenuItem menuItem;
	
	private JdbTable bxiTable;
  private JPanel bxiDetailPanel;
  private JLabel infoLabel;
  private JPanel buttonPanel;
	private JPanel bxiInputHolder;
	private JLabel label;
	private JdbLabel infoLabel2;

  private TdDataSet altDetailDataSet;
	
	private String ibiPriceSource = "";
  private String priceColumn = null;
  private String calcColumn = null;
  private boolean ownerBindSat = false;
  private boolean ownerBindFree = false;
	private boolean freeProductBxiEnabled = true;
	private Record productRecord = null;
	private Record bxiRecord = null;
	private BigDecimal lastWarehId = null;
	private BigDecimal lastProdClsId = null;
  private PriceValue currentPrice = null;
  private PriceValue markPrice = null;

	
	/**
	 * Checks a detail row before posting. For the missing field it selects the tab holding the
	 * table that owns the row and raises ColumnRequiredException on that column, so the user is
	 * taken straight to the field.
	 */
	@Override
  protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow masterRow) throws Exception {
    if (ds == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);        
      }
      
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), detailTable);        
      }
      
      if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), detailTable);        
      }
      
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"), detailTable);        
      }
      
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"), detailTable);        
      }
      
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);        
      }
      
      // New rows always get the next line number after MAX_LINE_NUM, even when a number is already
      // set.
      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").
            add(BigDecimal.ONE));
      }
      
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM", ds.getBigDecimal("MAX_ROW_NUM").
            add(BigDecimal.ONE));
      }
      
      DocChecker.validatePrice(row, null);
    }
    else if (ds == altDetailDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);        
      }
      
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);        
      }
      
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), bxiTable);        
      }
      
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"), bxiTable);        
      }
      
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);        
      }
      
      // When free-product bxi is switched off, every bxi row must reference a SAT_ID.
      if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);        
      }
      
      // Free rows (no SAT_ID) build the eigen string from the spec group quantities. SAT rows take
      // the stored string with its owner stripped, so the owner binding below is applied only
      // once.
      String eigenStr = "";
      if (row.isNull("SAT_ID")) {
        eigenStr = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
      }
      else {
        eigenStr = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      }
      
      if (eigenStr.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiDetailPanel) {
          detailPane.setSelectedComponent(bxiDetailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);        
      }
      
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      
      // The eigen string is rewritten only for rows with no BLK_SPEC_ID; owner binding for free
      // and SAT rows is switched on separately.
      if (row.isNull("BLK_SPEC_ID")) {
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
          if (ownerBindFree) {
            eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, 
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));  
          }
        }
        else if (ownerBindSat) {
          eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, 
            (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));  
        }
        
        row.setString("EGN_STR", eigenStr);
      }
      
      DocChecker.validatePrice(row, null);
    }
  }
  
  /**
   * Fills the price columns of the current row from the receiving warehouse and product class. The
   * looked-up price is cached and fetched again only when the warehouse or class changes or no
   * price is held. With no receiving warehouse, Global.GLOBAL_ID is used.
   */
  private void applyPrice(DataSet ds) throws Exception {
    BigDecimal warehId = masterDataSet.isNull("RCV_WAREH_ID") ? 
      Global.GLOBAL_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID");
    
    BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
    
    BigDecimal currId = masterDataSet.getBigDecimal("UNIT_ID");
    
    VariantHolder entryHolder = new VariantHolder();
    
    if (!warehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId)
        || currentPrice == null) {
      VariantHolder priceHolder = new VariantHolder();
      // With source "TP" the list price of the chosen product (or, failing that, the bxi record)
      // is used at a discount rate of 1 and tax 0, and the mark price is then looked up separately
      // below. Any other source takes both prices from the "PB" retail price lookup.
      if (ibiPriceSource.trim().equals("TP")) {
        currentPrice = new PriceValue();
        currentPrice.unitPrice = productRecord != null ? productRecord.getField("LST_PRICE").getNumber() : bxiRecord.getField("LST_PRICE").getNumber();
        currentPrice.finalPrice = productRecord != null ? productRecord.getField("LST_PRICE").getNumber() : bxiRecord.getField("LST_PRICE").getNumber();
        currentPrice.discountRate = BigDecimal.ONE;
        currentPrice.taxRate = BigDecimal.ZERO;
        markPrice = null;
      }
      else {
        if (((RetailPrice)(new RMIProxy(Consumer.getDefaultConsumer().
            getSession())).newStub(RetailPrice.class)).get(currId, warehId, 
            "PB", prodClsId, priceHolder, entryHolder)) {
          currentPrice = (PriceValue)priceHolder.value;
          currentPrice.taxRate = BigDecimal.ZERO;
        }
        else {
          // If the lookup finds nothing, currentPrice stays null and the row's price columns are
          // left as they were.
          currentPrice = null;
        }
        
        markPrice = currentPrice;
      }
      
      if (markPrice == null) {
        if (((RetailPrice)(new RMIProxy(Consumer.getDefaultConsumer().
            getSession())).newStub(RetailPrice.class)).get(currId, warehId, 
            "PB", prodClsId, priceHolder, entryHolder)) {
          markPrice = (PriceValue)priceHolder.value;
        }
      }
    }
    
    // These are updated even when no price was found, so a null currentPrice forces a new lookup
    // next time.
    lastWarehId = warehId;
    lastProdClsId = prodClsId;
    
    if (currentPrice != null) {
      ds.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
      ds.setBigDecimal("DISC_RATE", currentPrice.discountRate);
      ds.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
      ds.setBigDecimal("TAX_RATE", currentPrice.taxRate);
    }
    
    if (markPrice != null) {
      ds.setBigDecimal("MK_UNIT_PRICE", markPrice.finalPrice);
    }
  }  
  
  /**
   * Keeps unit price, discount rate and final price consistent after one of them changes. The
   * priceColumn guard stops re-entry while the setters below fire change events for the other
   * columns. For example, unit 100 and rate 0.8 give a final price of 80; a final price of 80 over
   * unit 100 gives a rate of 0.8.
   */
  private void calcPriceFields(Column column) {
    if (priceColumn != null) {
      return;
    }
    
    priceColumn = column.getColumnName();
    
    try {
      DataSet ds = column.getDataSet();
      
      if (priceColumn.equals("UNIT_PRICE") || priceColumn.equals("DISC_RATE")) {
        if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
          ds.setAssignedNull("FNL_PRICE");
        }
        else {
          ds.setBigDecimal("FNL_PRICE", new BigDecimal(
              ds.getBigDecimal("UNIT_PRICE").doubleValue() * 
              ds.getBigDecimal("DISC_RATE").doubleValue()));
        }
      }
      
      if (priceColumn.equals("FNL_PRICE")) {
        if (ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("UNIT_PRICE");
          ds.setAssignedNull("DISC_RATE");
        }
        else if (ds.isNull("UNIT_PRICE") || 
            ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
          ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
          ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else {
          ds.setBigDecimal("DISC_RATE", new BigDecimal(
              ds.getBigDecimal("FNL_PRICE").doubleValue() / 
              ds.getBigDecimal("UNIT_PRICE").doubleValue()));
        }
        
        ds.setBigDecimal("VAL", new BigDecimal(
            ds.getBigDecimal("FNL_PRICE").doubleValue() * 
            ds.getBigDecimal("QTY").doubleValue()));
      }
    }
    finally {
      priceColumn = null;
    }
  }
	  
  /**
   * Recomputes value, tax and market value after a change to quantity, price, tax rate or mark
   * price. The calcColumn guard stops re-entry from the setters' own change events. A null
   * quantity clears all three results.
   */
  private void calcAmounts(Column column) {
    if (calcColumn != null) {
      return;
    }
    
    DataSet ds = column.getDataSet();
    
    if (ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
      ds.setAssignedNull("TAX");
      ds.setAssignedNull("MKV");
      return;
    }
    
    try {
      calcColumn = column.getColumnName();
          
      if (calcColumn.equals("QTY") || calcColumn.equals("FNL_PRICE"))  {
        if (ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("VAL");       
        }
        else {
          ds.setBigDecimal("VAL", new BigDecimal(
              ds.getBigDecimal("FNL_PRICE").doubleValue() * 
              ds.getBigDecimal("QTY").doubleValue()));
        }
      }
      
      if (calcColumn.equals("QTY") || 
          calcColumn.equals("TAX_RATE") || calcColumn.equals("FNL_PRICE")) {
        if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
          ds.setAssignedNull("TAX");
        }
        else {
          // Tax is taken as included in the value. For example, value 113 at rate 0.13 gives 113 /
          // 1.13 * 0.13 = 13.
          ds.setBigDecimal("TAX", new BigDecimal(
              ds.getBigDecimal("VAL").doubleValue() / 
              (1.0 + ds.getBigDecimal("TAX_RATE").doubleValue()) * 
              ds.getBigDecimal("TAX_RATE").doubleValue()));
        }
      }

      if (calcColumn.equals("TAX")) {
        // Works the rate back from an edited tax amount. For example, tax 13 on value 113 gives 13
        // / 100 = 0.13.
        ds.setBigDecimal("TAX_RATE", new BigDecimal(
            ds.getBigDecimal("TAX").doubleValue() / 
            ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
      }
      
      // 计算市价
      if (calcColumn.equals("QTY") || calcColumn.equals("MK_UNIT_PRICE"))  {
        if (ds.isNull("MK_UNIT_PRICE")) {
          ds.setAssignedNull("MKV");       
        }
        else {
          ds.setBigDecimal("MKV", new BigDecimal(
              ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() * 
              ds.getBigDecimal("QTY").doubleValue()));
        }
      }
    }
    finally {
      calcColumn = null;
    }
  }

  /**
   * With control "SG" the required date is cleared on both detail sets with events off, so no
   * per-row handlers run. With "PD" only the row whose column changed is cleared.
   */
  private void clearReqDates(Column column) {
    DataSet ds = column.getDataSet();
    
    if (ds.getString("RQD_CTRL").equals("SG")) {
      detailDataSet.enableDataSetEvents(false);
      try {
        detailDataSet.first();
        // The loop stops once the last row is reached, so the last row of each set is not cleared
        // here.
        while (!detailDataSet.atLast()) {
          detailDataSet.setAssignedNull("REQD_DATE");
          detailDataSet.next();
        }
      }
      finally {
        detailDataSet.enableDataSetEvents(true);
      }
      
      altDetailDataSet.enableDataSetEvents(false);
      try {
        altDetailDataSet.first();
        while (!altDetailDataSet.atLast()) {
          altDetailDataSet.setAssignedNull("REQD_DATE");
          altDetailDataSet.next();
        }
      }
      finally {
        altDetailDataSet.enableDataSetEvents(true);
      }

    }
    else if (ds.getString("RQD_CTRL").equals("PD")) {
      ds.setAssignedNull("REQD_DATE");
    }
  }
	
  /**
   * Runs one of the status-change operations on the remote InternalIntent service off the UI
   * thread. With more than one row selected in the list, each selected master row is processed in
   * turn and the results are reloaded per row in the hook; with zero or one row selected the
   * current master row alone is sent.
   */
  private void runIntentAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long masterRow = masterDataSet.getInternalRow();
		// Allocated only when more than one row is selected; null here is what routes both the
		// worker and the hook to the single-row path.
		final long[] rowIds = 
		  selectedRows.length > 1 ? new long[selectedRows.length] : null;
		
	  worker.setWorker(new WireWorker.Worker() {
      @SuppressWarnings("unchecked")
      public Object work() throws Throwable {
        String s = "";
        
        if (action instanceof ConfirmAction) {
          s = "confirm";
        }
        else if (action instanceof RedoAction) {
          s = "redo";
        }
        else if (action instanceof CheckAction) {
          s = "check";
        }
        else if (action instanceof UncheckAction) {
          s = "uncheck";
        }
        else if (action instanceof SuspendAction) {
          s = "suspend";
        }
        else if (action instanceof ResumeAction) {
          s = "resume";
        }
        else if (action instanceof AbolishAction) {
          s = "abolish";
        }
        
        // The remote method is chosen by name from the action type, so each action class must map
        // to a method on InternalIntent taking (Object, VariantHolder, VariantHolder). An action
        // type not listed here leaves the name empty and getMethod fails.
        Method m = InternalIntent.class.getMethod(s, new Class[] {
          Object.class, VariantHolder.class, VariantHolder.class
        });
        
        InternalIntent intent = (InternalIntent)(new RMIProxy(Consumer.
          getDefaultConsumer().getSession())).newStub(InternalIntent.class);
        
        VariantHolder route = new VariantHolder();
        VariantHolder result = new VariantHolder();
        
        if (rowIds != null) {
        	// Flags the frame as loading and turns off dataset events while the cursor hops across
        	// rows, so moving between rows does not fire the usual row-change handling.
        	boolean masterLoading = InternalIntentFrame.this.masterLoading;
        	InternalIntentFrame.this.masterLoading = true;
          
        	masterDataSet.enableDataSetEvents(false);
          
        	Object[] superResult = new Object[rowIds.length];
          
        	try {	        		
        		for (int i=0; i < rowIds.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              // Internal row ids are recorded during the call because list positions may shift
              // once entities are reloaded; the hook finds each row again by this id.
              rowIds[i] = masterDataSet.getInternalRow();
              
              // The server fills the record set array passed in through result; slot 0 must hold a
              // TransientRecordSet before the call.
              RecordSet[] recordSets = new RecordSet[3];
              recordSets[0] = new TransientRecordSet();
              result.value = recordSets;
              
		        	// A false return means the remote call refused; its message comes back in
		        	// route and is raised as a RemoteException, which stops the loop for the
		        	// remaining rows.
		        	if (!(Boolean)m.invoke(intent, buildKey(), result, route)) {
		        		throw new RemoteException((String)route.value);
		        	}
              
		        	superResult[i] = result.value;
            }
        		
        		return superResult;
          }
          finally {
            // Always restores the original master row, loading flag and event state, even when a
            // remote call fails part way through.
            masterDataSet.goToInternalRow(masterRow);
            InternalIntentFrame.this.masterLoading = masterLoading;	          
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          RecordSet[] recordSets = new RecordSet[3];
          recordSets[0] = new TransientRecordSet();
          
          result.value = recordSets;
          
        	if (!(Boolean)m.invoke(intent, buildKey(), result, route)) {
        		throw new RemoteException((String)route.value);
        	}
        	
        	return result.value;
        }
      }
    });
    
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself first so that a later worker run does not reuse it.
        worker.setHook(null);
        
        if (rowIds != null) {
        	boolean masterLoading = InternalIntentFrame.this.masterLoading;
        	InternalIntentFrame.this.masterLoading = true;
          
        	masterDataSet.enableDataSetEvents(false);
        	
        	try {	        		
        		for (int i=0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              // Result i belongs to rowIds[i]; the worker fills them in the same order.
              RecordSet[] recordSets = (RecordSet[])((Object[])result)[i];
              loadEntity(recordSets);
            }
          }
          finally {
          	masterDataSet.goToInternalRow(masterRow);
            InternalIntentFrame.this.masterLoading = masterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {  
          loadEntity((RecordSet[])result);
        }
        
        showStatus();        
      }
    });
    
    worker.start();
  }

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
		  super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(confirmAction);
		}
	}
	
	private class RedoAction extends AbstractAction {
		RedoAction() {
		  super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(redoAction);
		}
	}
	
	private class CheckAction extends AbstractAction {
		CheckAction() {
		  super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(checkAction);
		}
	}
	
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
		  super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(uncheckAction);
		}
	}
	
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
		  super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(suspendAction);
		}
	}
	
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
		  super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(resumeAction);
		}
	}
	
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
		  super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// option type 0 = yes/no, message type 3 = question; 0 = yes
			if (JOptionPane.showConfirmDialog(InternalIntentFrame.this, 
	        MessageFormat.format(DataModel.getDefault().
	        getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().
          getCaption("IBI")), InternalIntentFrame.this.getTitle(), 
          0, 3) != 0) {
        return;
      }
			
			runIntentAction(abolishAction);
		}
	}
	

}
