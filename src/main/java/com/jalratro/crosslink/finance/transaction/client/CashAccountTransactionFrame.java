/*
 * Shows a read-only list of HA transactions, fetched from the server through the
 * CashAccountTransaction remote list call. prepareData fetches three code tables, and prepared
 * loads them by array position into the lookup datasets that turn the DOC_TYPE, CURR_ID and
 * CF_CODE codes into readable text. prepareConditions adds a selection dialog to the HA_NUM
 * filter, listEntity runs the remote query, and checkPrivileges grants viewing only.
 * Double-clicking a row that has a document number opens that source document through DocHelper.
 */
package com.jalratro.crosslink.finance.transaction.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.transaction.intf.CashAccountTransaction;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.border.TitledBorder;

public class CashAccountTransactionFrame extends SingleDataSetFrame {
  /**
   * Lookup tables that stay empty until prepared loads them; each one backs one pick-list column,
   * so descriptions can only be resolved after loading.
   */
  private StorageDataSet docTypeDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet cfCodeDataSet;
  /**
   * 监听双击单据号事件
   */
  private class DocNumMouseListener extends MouseAdapter{

	@Override
	public void mouseClicked(MouseEvent event) {
		// Acts on a double or faster click, and only when the list has rows and the current row's
		// DOC_NUM is not blank; the key is read from the dataset's current row, not from the point
		// clicked.
		if(event.getClickCount()>=2 && CashAccountTransactionFrame.this.dataSet.getRowCount()>0 
				&& CashAccountTransactionFrame.this.dataSet.getString("DOC_NUM").trim().length()>0){			
			BigDecimal txId = null;
			BigDecimal unitId=null;
			String docType =CashAccountTransactionFrame.this.dataSet.getString("DOC_TYPE");
			unitId = CashAccountTransactionFrame.this.dataSet.getBigDecimal("DOC_UNIT_ID");
			// The document key is the pair {DOC_UNIT_ID, DOC_NUM}, passed together with the row's
			// DOC_TYPE.
			DocHelper.showByKey(CashAccountTransactionFrame.this, docType, new Object[]{unitId,CashAccountTransactionFrame.this.dataSet.getString("DOC_NUM")});
		}
		
	}
	  
  }
  public CashAccountTransactionFrame() {
    // Layout errors are only printed, so the frame is still packed and returned even if column
    // setup stopped part-way.
    try {
      initLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  private void initLayout() throws Exception {
    docTypeDataSet = new StorageDataSet();
    currencyDataSet = new StorageDataSet();
    cfCodeDataSet = new StorageDataSet();

    // Columns set with setVisible(0) keep keys and codes in every row for the lookups and the
    // double-click handler without showing them; each model string is the TABLE.FIELD the column
    // maps to.
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("HA_TX.UNIT_ID");
    
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("HA_TX.HA_TX_ID");
    
    Column column3 = new Column();
    column3.setModel("HA.HA_NUM");
    
    Column column4 = new Column();
    column4.setModel("HA_TX.FSCL_DATE");
    
    Column column5 = new Column();
    column5.setModel("HA_TX.TX_TIME");
    
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("HA_TX.HA_ID");
    
    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("HA_TX.DOC_TYPE");
    
    Column column8 = new Column();
    // For each row, the hidden DOC_TYPE value is matched against CODE in docTypeDataSet, and the
    // matching DESCRIPTION is what this column shows.
    column8.setPickList(
        new PickListDescriptor(docTypeDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"DOC_TYPE"}, "DESCRIPTION", true));
    column8.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("HA_TX.DOC_UNIT_ID");
    
    Column column10 = new Column();
    column10.setModel("HA_TX.DOC_NUM");
    
    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("HA_TX.CURR_ID");
    
    Column column12 = new Column();
    // Matches the row's CURR_ID against CURR_ID in currencyDataSet and shows that currency's
    // CURR_NAME.
    column12.setPickList(
        new PickListDescriptor(currencyDataSet, new String[] {"CURR_ID"},
                               new String[] {"CURR_NAME"},
                               new String[] {"CURR_ID"}, "CURR_NAME", true));
    column12.setModel("CURR_TYPE.CURR_NAME");
    
    Column column13 = new Column();
    column13.setModel("HA_TX.RCV_VAL");
    
    Column column14 = new Column();
    column14.setModel("HA_TX.PAY_VAL");
    
    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("HA_TX.CF_CODE");
    
    Column column16 = new Column();
    // Matches the row's CF_CODE against CODE in cfCodeDataSet and shows the matching DESCRIPTION.
    column16.setPickList(
        new PickListDescriptor(cfCodeDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"CF_CODE"}, "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.CF_CODE_DESC");
    
    // Remarks
    Column column17 = new Column();
    column17.setModel("HA_TX.REMARKS");

    // The array order is the column order of the list, so each hidden code column sits just before
    // the description column that reads it.
    dataSet.setColumns(new Column[] {
    		column1, column2, column3, column4, column5, column6,column7,column8,column9,column10,column11,
    		column12,column13,column14,column15,column16,column17});

    // The TX_LIST_OF caption is the MessageFormat pattern, and the HA caption fills its {0}
    // placeholder.
    setTitle(MessageFormat.format(DataModel.getDefault().
                                  getCaption("TX_LIST_OF"),
                                  DataModel.getDefault().getCaption("HA")));
    // Add border title to listPanel
    listPanel.setBorder(new TitledBorder(null,DataModel.getDefault().getCaption("TX_LIST"),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	listTable.addMouseListener(new DocNumMouseListener());
	// The size grows with row height: with 16-pixel rows the pane asks for 560 by 240 pixels.
	listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));
    // NO ACTION Buttons
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component right after the cancel button; if cancel sits at index 4,
    // index 5 is hidden.
    mainToolBar.getComponentAtIndex(1 + mainToolBar.getComponentIndex(
        cancelButton)).setVisible(false);
  }

  protected Object prepareData() throws Exception {
    // The order of the returned array is what prepared relies on: [0] DOC_TYPE codes, [1]
    // currencies, [2] CF_CODE codes.
    entityClass = CashAccountTransaction.class;

    return new RecordSet[] {SysCodeHelper.getRecordSet("DOC_TYPE"), CurrencyHelper.getRecordSet(),
    		SysCodeHelper.getRecordSet("CF_CODE")
    		};
  }

  protected void prepared(Object result) {
    // Casts the result back to the array from prepareData; changing the order in one method
    // without the other would load the wrong table into a lookup dataset.
    DataSetHelper.loadFromRecordSet(docTypeDataSet, ( (RecordSet[]) result)[0]);
    DataSetHelper.loadFromRecordSet(currencyDataSet, ( (RecordSet[]) result)[1]);
    DataSetHelper.loadFromRecordSet(cfCodeDataSet, ( (RecordSet[]) result)[2]);
  }

  protected void prepareConditions() {
    // cash account picker
	  ConditionItemsHelper.bindPicker(this.conditionItems, 
			  new String[]{"HA_NUM"}, 
			  new ConditionValuePickable() {
		// Only the HA_NUM item opens the selection dialog; any other item, or a null result from
		// the dialog, leaves valueHolder unchanged and returns false.
		public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
			RecordSet recordSet;
			Object value = null;
			if(item.name.equals("HA_NUM") && (recordSet = CashAccountSelectDialog.select(CashAccountTransactionFrame.this, null, true, true))!=null){
				// Several selected accounts become a String[] of HA_NUM values, so three rows give
				// a three-element array; a single row gives a plain String.
				if(recordSet.recordCount()>1){
					value = new String[recordSet.recordCount()];
					for (int i = 0; i < recordSet.recordCount(); i++) {
						((String[])value)[i] = recordSet.getRecord(i).getField("HA_NUM").getString();
					}
				}else{
					value = recordSet.getRecord(0).getField("HA_NUM").getString();
				}
			}
			if(value!=null){
				valueHolder.value = value;
			}
			return value!=null;
		}		  
      });
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder privilegeIdHolder = new VariantHolder();
    // View access depends only on the CASH_ACCOUNT_TRANSACTION_VIEW privilege, checked against
    // Global.UNKNOWN_ID.
    canView = SysUserPaHelper.validate(null,
    		"CASH_ACCOUNT_TRANSACTION_VIEW", Global.UNKNOWN_ID, privilegeIdHolder);
    // Write rights are always false, so the frame stays read-only whatever privileges the user
    // holds.
    canInsert = false;
    canModify = false;
    canDelete = false;
  }
  protected Object listEntity(Object conditionSet) throws Exception {
	    VariantHolder recordSetHolder = new VariantHolder();
	    
	    // The holder starts with an empty TransientRecordSet, which the remote list call fills
	    // with the matching rows.
	    recordSetHolder.value = new TransientRecordSet();
	    
	    VariantHolder errorHolder = new VariantHolder();
	    
	    // A false return means the server refused the query; the message in errorHolder becomes
	    // the RemoteException text, so the caller gets a failure rather than an empty list.
	    if (!new RMIProxy(
	  	        Consumer.getDefaultConsumer().
	            getSession()).newStub(CashAccountTransaction.class).list(
	    	    conditionSet,
	            recordSetHolder,
	            errorHolder)) {
	      throw new RemoteException(
	          ( (String) errorHolder.value));
	    }

	    return recordSetHolder.value;
	  }
  
}
