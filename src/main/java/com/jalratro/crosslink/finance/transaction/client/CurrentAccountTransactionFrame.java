/*
 * Shows a read-only list of CA transactions, fetched from the server through the
 * CurrentAccountTransaction remote list call. prepareData fetches five code tables (BOOLEAN,
 * DOC_TYPE, CA_VAL_FORM, CA_TX_TYPE, CA_TX_KIND), and prepared loads them by array position into
 * the lookup datasets. Those datasets let pick-list columns show descriptions for the hidden
 * DOC_TYPE, CA_TX_TYPE, CA_TX_KIND, CA_VAL_FORM and IS_MEMO codes. prepareConditions adds a
 * selection dialog to the CA_UNIT_NUM filter, listEntity runs the query, and checkPrivileges
 * allows viewing only. Double-clicking a row with a document number opens that document through
 * DocHelper.
 */
package com.jalratro.crosslink.finance.transaction.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.document.client.CurrentAccountFrame;
import com.jalratro.crosslink.finance.transaction.intf.CurrentAccountTransaction;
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

public class CurrentAccountTransactionFrame extends SingleDataSetFrame {
  /**
   * Lookup tables for the pick-list columns; their declaration order differs from the order in
   * which prepared fills them, so match them by name, not position.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet caTxTypeDataSet;
  private StorageDataSet caTxKindDataSet; 
  private StorageDataSet docTypeDataSet;  
  private StorageDataSet caValFormDataSet;
  
  /**
   * 监听双击单据号事件
   */
  private class DocNumMouseListener extends MouseAdapter{

	@Override
	public void mouseClicked(MouseEvent event) {
		// Acts on a double or faster click, and only when rows exist and the current row's DOC_NUM
		// is not blank; values come from the dataset's current row.
		if(event.getClickCount()>=2 && CurrentAccountTransactionFrame.this.dataSet.getRowCount()>0
				&& CurrentAccountTransactionFrame.this.dataSet.getString("DOC_NUM").trim().length()>0){
			BigDecimal txId = null;
			BigDecimal unitId=null;
			String docType = CurrentAccountTransactionFrame.this.dataSet.getString("DOC_TYPE");
			unitId = CurrentAccountTransactionFrame.this.dataSet.getBigDecimal("DOC_UNIT_ID");
			// Opens the document keyed by {DOC_UNIT_ID, DOC_NUM}, passing the row's DOC_TYPE
			// along.
			DocHelper.showByKey(CurrentAccountTransactionFrame.this, docType, new Object[]{unitId,CurrentAccountTransactionFrame.this.dataSet.getString("DOC_NUM")});
		}		
	}
	  
  }
  
  public CurrentAccountTransactionFrame() {
    // Layout failures are only printed, so a frame whose setup stopped part-way is still packed
    // and shown.
    try {
      initLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  private void initLayout() throws Exception {
    booleanDataSet = new StorageDataSet();
    caValFormDataSet = new StorageDataSet();
    caTxTypeDataSet = new StorageDataSet();
    caTxKindDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
 

    // Hidden columns carry the keys and codes that the lookups and the double-click handler read;
    // each model string is the TABLE.FIELD the column maps to.
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("CA_TX.UNIT_ID");

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("CA_TX.CA_TX_ID");
    
    Column column3 = new Column();
    column3.setVisible(1);
    column3.setModel("CA_TX.FSCL_DATE");
    
    Column column4 = new Column();
    column4.setVisible(1);
    column4.setModel("CA_TX.TX_TIME");
    
    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("CA_TX.CA_ID");
    
    // CA.CA_UNIT_ID
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("CA.CA_UNIT_ID");
    
    // 账户编号
    Column column10 = new Column();
    column10.setModel("CA_UNIT.CA_UNIT_NUM");
    
    // 账户名称
    Column notusedColumn10_1 = new Column();
    // Has no setVisible call, so the account name is shown next to the account number.
    notusedColumn10_1.setModel("CA_UNIT.CA_UNIT_NAME");
    
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("CA_TX.DOC_TYPE");
          
    // doc type desc
    Column column7 = new Column();
    // Matches the row's DOC_TYPE against CODE in docTypeDataSet and shows the matching
    // DESCRIPTION.
    column7.setPickList(
        new PickListDescriptor(docTypeDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"DOC_TYPE"}, "DESCRIPTION", true));
    column7.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("CA_TX.DOC_UNIT_ID");
    
    Column column11 = new Column();
    column11.setModel("CA_TX.DOC_NUM");
    
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("CA_TX.CA_TX_TYPE");
    
    // ca tx type desc
    Column column13 = new Column();
    // Matches the row's CA_TX_TYPE against CODE in caTxTypeDataSet and shows its DESCRIPTION.
    column13.setPickList(
        new PickListDescriptor(caTxTypeDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"CA_TX_TYPE"}, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");
    
    Column column14 = new Column();
    column14.setVisible(0);
    column14.setModel("CA_TX.CA_TX_KIND");
    
    // ca tx kind desc
    Column column15 = new Column();
    // Matches the row's CA_TX_KIND against CODE in caTxKindDataSet and shows its DESCRIPTION.
    column15.setPickList(
        new PickListDescriptor(caTxKindDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"CA_TX_KIND"}, "DESCRIPTION", true));
    column15.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");
    
    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("CA_TX.CA_VAL_FORM");

    // ca val form desc
    Column column17 = new Column();
    // Matches the row's CA_VAL_FORM against CODE in caValFormDataSet and shows its DESCRIPTION.
    column17.setPickList(
        new PickListDescriptor(caValFormDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"CA_VAL_FORM"}, "DESCRIPTION", true));
    column17.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");
    
    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("CA_TX.IS_MEMO");
  
    // is memo desc
    Column column19 = new Column();
    // IS_MEMO is looked up in the BOOLEAN code table, so its description comes from
    // booleanDataSet's CODE to DESCRIPTION pairs.
    column19.setPickList(
        new PickListDescriptor(booleanDataSet, new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"IS_MEMO"}, "DESCRIPTION", true));
    column19.setModel("SYS_CODE_DESC.IS_MEMO_DESC");
    
    Column column20 = new Column();
    column20.setModel("CA_TX.DB_VAL");
    
    Column column21 = new Column();
    column21.setModel("CA_TX.CR_VAL");
    
    // remarks
    Column column22 = new Column();
    column22.setModel("CA_TX.REMARKS");
    
    // This array sets the display order of the list; add any new column here as well, or it never
    // appears in dataSet.
    dataSet.setColumns(new Column[] {
        column1, column2,column3,column4,column5,column9,column10,notusedColumn10_1,column6,column7,column8,column11,column12,column13,
        column14,column15,column16,column17,column18,column19,column20,column21,column22});

    // The TX_LIST_OF caption is the pattern, and the CA caption fills its {0} placeholder.
    setTitle(MessageFormat.format(DataModel.getDefault().
                                  getCaption("TX_LIST_OF"),
                                  DataModel.getDefault().getCaption("CA")));
    // Sized in rows: with 20-pixel rows the pane asks for 700 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));
	listTable.addMouseListener(new DocNumMouseListener());
	
    // NO ACTION Buttons
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hides the toolbar component right after cancelButton as well, one index past it.
    mainToolBar.getComponentAtIndex(1 + mainToolBar.getComponentIndex(
        cancelButton)).setVisible(false);
  }

  protected Object prepareData() throws Exception {
    // Array positions are a contract with prepared: [0] BOOLEAN, [1] DOC_TYPE, [2] CA_VAL_FORM,
    // [3] CA_TX_TYPE, [4] CA_TX_KIND.
    entityClass = CurrentAccountTransaction.class;
    return new RecordSet[] {SysCodeHelper.getRecordSet("BOOLEAN"),SysCodeHelper.getRecordSet("DOC_TYPE"),
    		SysCodeHelper.getRecordSet("CA_VAL_FORM"),SysCodeHelper.getRecordSet("CA_TX_TYPE"),
    		SysCodeHelper.getRecordSet("CA_TX_KIND")};
  }

  protected void prepared(Object result) throws Exception {
    // Each index must match prepareData; a swapped index would fill a lookup with the wrong code
    // table and show wrong descriptions.
    DataSetHelper.loadFromRecordSet(booleanDataSet, ( (RecordSet[]) result)[0]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, ( (RecordSet[]) result)[1]);
    DataSetHelper.loadFromRecordSet(caValFormDataSet, ( (RecordSet[]) result)[2]);
    DataSetHelper.loadFromRecordSet(caTxTypeDataSet, ( (RecordSet[]) result)[3]);
    DataSetHelper.loadFromRecordSet(caTxKindDataSet, ( (RecordSet[]) result)[4]);
  }

  protected void prepareConditions() {
	    // current account picker
		ConditionItemsHelper.bindPicker(this.conditionItems, 
				  new String[]{"CA_UNIT_NUM"}, 
				  new ConditionValuePickable() {
			// Only CA_UNIT_NUM opens a selection dialog, and each pick creates a new
			// CurrentAccountFrame for it; other items, or a null selection, leave valueHolder
			// unchanged and return false.
			public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
				RecordSet recordSet;
				Object value = null;
				if(item.name.equals("CA_UNIT_NUM") && (recordSet = new CurrentAccountFrame().select(CurrentAccountTransactionFrame.this, null, false))!=null){
					// Several selected rows become a String[] of CA_UNIT_NUM values, such as two
					// numbers for two rows; one row becomes a single String.
					if(recordSet.recordCount()>1){
						value = new String[recordSet.recordCount()];
						for (int i = 0; i < recordSet.recordCount(); i++) {
							((String[])value)[i] = recordSet.getRecord(i).getField("CA_UNIT_NUM").getString();
						}
					}else{
						value = recordSet.getRecord(0).getField("CA_UNIT_NUM").getString();
					}
				}
				if(value!=null){
					valueHolder.value = value;
				}
				return value!=null;
			}		  
	      });
	  }

  
  protected Object listEntity(Object conditionSet) throws Exception {
	    VariantHolder recordSetHolder = new VariantHolder();
	    
	    // The holder starts with an empty TransientRecordSet, which the remote list call fills.
	    recordSetHolder.value = new TransientRecordSet();
	    
	    VariantHolder errorHolder = new VariantHolder();
	    
	    // When the call returns false, the server's message in errorHolder becomes the
	    // RemoteException text instead of an empty result.
	    if (!new RMIProxy(
	  	        Consumer.getDefaultConsumer().
	            getSession()).newStub(CurrentAccountTransaction.class).list(
	            conditionSet,
	            recordSetHolder,
	            errorHolder)) {
	      throw new RemoteException(
	          ( (String) errorHolder.value));
	    }

	    return recordSetHolder.value;
	  }
  

  protected void checkPrivileges() throws Exception {
    VariantHolder privilegeIdHolder = new VariantHolder();
    // Viewing depends only on the CURRENT_ACCOUNT_TRANSACTION_VIEW privilege, checked against
    // Global.UNKNOWN_ID.
    canView = SysUserPaHelper.validate(null,
    		"CURRENT_ACCOUNT_TRANSACTION_VIEW", Global.UNKNOWN_ID, privilegeIdHolder);
    // Insert, modify and delete are always denied, keeping the list read-only for every user.
    canInsert = false;
    canModify = false;
    canDelete = false;
  }
}
