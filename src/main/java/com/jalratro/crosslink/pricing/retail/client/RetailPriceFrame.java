/*
 * Shows retail price records in a read-only list whose rows come from the remote RetailPrice
 * service. prepareData fetches the code sets, the unit hierarchies and a pricing parameter.
 * prepared then uses them to add optional product-class columns and fill the three filter combos,
 * so it relies on prepareData's array layout and the queryPropertyFields field it sets. listEntity
 * sends the combo selections with the filter condition to the service. The two item listeners keep
 * the filter schema, the shop and retailer column visibility and the sort list in step with the
 * pricing-scope and unit-hierarchy selections.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A read-only frame listing retail price records, filtered by price type,
 * pricing scope and unit hierarchy.
 */
public class RetailPriceFrame extends SingleDataSetFrame {
	/**
	 * Empty panel with a BorderLayout, placed at column 1, row 1 of the filter grid with vertical
	 * weight 1.
	 */
	private JPanel extraFilterPanel;
	/**
	 * Sits on the main toolbar, not in the filter panel; its first entry has a null code, meaning
	 * no hierarchy is chosen.
	 */
	private JComboBox unitHierCombo;
	private JLabel unitHierLabel;
	/**
	 * Holds CodeValue items from the PRC_SCP code set; code "D" hides the shop columns and selects
	 * the DEFAULT filter schema.
	 */
	private JComboBox prcScpCombo;
	private JLabel prcScpLabel;
	private JLabel tpTypeLabel;
	private JComboBox tpTypeCombo;
	/**
	 * Created in initUi so the SPEC_OFR pick list can reference it, and filled with the BOOLEAN
	 * code set in prepared.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Raw parameter text from prepareData, parsed in prepared as ";"-separated key=value entries,
	 * for example "PROD_CLS=BRAND_ID+GENDER".
	 */
	private String queryPropertyFields;
	/**
	 * The "+"-separated field list from the PROD_CLS entry of queryPropertyFields; if several
	 * PROD_CLS entries exist, the last one wins.
	 */
	private String extraFieldList;
	/**
	 * Maps a product-class field to {source, code set name, key column, display column}, used to
	 * build a description column for that field.
	 */
	private HashMap<String,String[]> lookupMap=new HashMap<String,String[]>();
	/**
	 * Ordered column definitions kept after initUi so prepared can insert extra columns and
	 * reapply the whole list to dataSet.
	 */
	private ArrayList<Column> columnList=new ArrayList<Column>();

	/**
	 * Creates a RetailPriceFrame object
	 */
	public RetailPriceFrame() {
		setBounds(0, 0, 800, 600);
		// A failure here is only printed, so the frame is still packed and shown, possibly without
		// some components.
		try {
			initUi();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		pack();
	}

	/**
	 * Initializes all UI components
	 */
	private void initUi() throws Exception {
		
		codeDataSet = new StorageDataSet();

	    // Columns with setVisible(0) are hidden but still loaded; later lookups by name, such as
	    // PROD_NAME, SHOP_NUM and RETAILER_NUM, depend on these definitions.
	    Column column=new Column();
	    column.setVisible(0);
	    column.setModel("TPL.RETAILER_ID");
	    
	    Column column1=new Column();
	    column1.setVisible(0);
	    column1.setModel("RETAILER.RETAILER_NUM");
	    
	    Column column2=new Column();
	    column2.setVisible(0);
	    column2.setModel("RETAILER.RETAILER_NAME");
	    
	    Column column3=new Column();
	    column3.setVisible(0);
	    column3.setModel("SHOP.SHOP_ID");
	    
	    Column column4=new Column();
	    column4.setVisible(0);
	    column4.setModel("SHOP.SHOP_NUM");
	    
	    Column column5=new Column();
	    column5.setVisible(0);
	    column5.setModel("SHOP.SHOP_NAME");
	    
	    Column column6=new Column();
	    column6.setVisible(0);
	    column6.setModel("PROD_CLS.PROD_CLS_ID");
	    
	    Column column7 = new Column();
	    column7.setModel("PROD_CLS.PROD_CLS_CODE");
	    
	    Column column8 = new Column();
	    column8.setModel("PROD_CLS.PROD_NAME");
	    
	    
	    Column column9=new Column();
	    column9.setModel("TPL.UNIT_PRICE");
	    
	    Column column10=new Column();
	    column10.setModel("TPL.DISC_RATE");
	    
	    Column column11=new Column();
	    column11.setModel("TPL.FNL_PRICE");
	    
	    Column column12=new Column();
	    column12.setVisible(0);
	    column12.setModel("TPL.SPEC_OFR");
	    
	    Column column13 = new Column();
	    // Looks up the hidden SPEC_OFR value in codeDataSet's CODE column and shows the matching
	    // DESCRIPTION, so users see text instead of the raw code.
	    column13.setPickList(new PickListDescriptor(codeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"SPEC_OFR"},
                "DESCRIPTION", true));
	    column13.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
	    

	   // Order here is the display order; prepared inserts extra product-class columns right after
	   // PROD_NAME.
	   columnList.addAll(Arrays.asList(column,column1,column2,column3,column4,column5,column6,column7,column8,column9,column10,column11,column12,column13));
	
	    // Sets the base columns now; prepared sets them again once any extra columns are added.
	    dataSet.setColumns(columnList.toArray(new Column[0]));
		setTitle(DataModel.getDefault().getCaption("RETAIL_PRICE"));
		// Sized in row-height units: 38 rows wide and 18 rows high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38, listTable.getRowHeight() * 18));
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Five-pixel spacer columns at 0, 3 and 6 frame two label/combo pairs at columns 1–2 and
		// 4–5; row 1 holds the extra filter panel.
		gridBagLayout1.columnWidths = new int[] {5,0,0,5,0,0,5};
		gridBagLayout1.rowHeights = new int[] {0,5};
		filterModePanel.setLayout(gridBagLayout1);
		
		// The frame is list-only, matching checkPrivileges, which denies insert, modify and
		// delete.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component that directly follows cancelButton.
		int index = mainToolBar.getComponentIndex(cancelButton);
		mainToolBar.getComponent(index + 1).setVisible(false); // Make separator invisible
		tpTypeLabel = new JLabel();
		filterModePanel.add(tpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tpTypeLabel.setText(DataModel.getDefault().getLabel("TPL.TP_TYPE"));
		tpTypeCombo = new JComboBox();
		filterModePanel.add(tpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The prototype fixes the combo's width to eight 'A' characters, whatever the entries are.
		tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		
		prcScpLabel = new JLabel();
		prcScpLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_SCP"));
		filterModePanel.add(prcScpLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		prcScpCombo = new JComboBox();
		// Registered before the model is filled, so selecting the default scope in prepared can
		// run this listener.
		prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
		prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		filterModePanel.add(prcScpCombo, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		
		extraFilterPanel=new JPanel();
		extraFilterPanel.setLayout(new BorderLayout());
		filterModePanel.add(extraFilterPanel, new GridBagConstraints(1, 1, 1, 1, 0, 1,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
		
		unitHierLabel = new JLabel();
		mainToolBar.add(unitHierLabel);
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		unitHierCombo = new JComboBox();
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		// This listener reads prcScpCombo's selection, so it needs that combo's model in place
		// whenever it fires.
		unitHierCombo.addItemListener(new UnitHierIdFilterComboItemListener());	
		mainToolBar.add(unitHierCombo);
		
	}

	

	/**
	 * Retrieves data required by this panel via a protocol object
	 */
	@Override
	protected Object prepareData() throws Exception {
		// prepared reads index 0 (BOOLEAN codes), 1 (PRC_SCP), 2 (TP_TYPE) and 3 (unit
		// hierarchies); keep the positions in step with it.
		RecordSet[] rs = new RecordSet[5];
		rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		rs[1] = SysCodeHelper.getRecordSet("PRC_SCP");
		rs[2] = SysCodeHelper.getRecordSet("TP_TYPE");
		rs[3] = SysUnitHierarchyHelper.getJoinedRecordSet();
		rs[4] = SysCodeHelper.getRecordSet("EDITION");
		// Stored in a field because prepared reads it, not the returned array.
		queryPropertyFields=SysParameterHelper.getValue("PRICE_QUERY_PROPERTY_FIELDS");
		
		return rs;
	}

	/**
	 * Prepares itself with information obtained
	 */
	@Override
	protected void prepared(Object protocol) { 
		
		// The protocol is the array returned by prepareData.
		RecordSet[] rs = (RecordSet[]) protocol;
		DataSetHelper.loadFromRecordSet(codeDataSet, rs[0]);
		// Entries without "=" or with another key are skipped; "PROD_CLS=BRAND_ID+GENDER" sets
		// extraFieldList to "BRAND_ID+GENDER".
		if(queryPropertyFields!=null&&queryPropertyFields.length()>0){
			for(String extraFields:queryPropertyFields.split(";")){
				String[] extraStrs=extraFields.split("=");
				if(extraStrs.length>=2){
					if(extraStrs[0].equalsIgnoreCase("PROD_CLS")){
						extraFieldList=extraStrs[1];	
					}
				}
			}
		}
		
		if(extraFieldList!=null&&extraFieldList.length()>0){ //add cols to dataset
			// BRAND_ID is described from the brand list; every other listed field is described
			// from a system code set.
			lookupMap.put("BRAND_ID", new String[]{"BRAND","BRAND_ID","BRAND_ID","BRAND_NAME"});
			for(String newField:new String[]{"GENDER","SUITE_PROP","MAIN_STYLE","ASSIS_STYLE","SUB_STYLE","UOM","SEASON","MKT_GRD","MKT_SORT","MKT_TYPE","SALES_CHNL","PRC_LVL","MFR_BRAND_ID","PROD_STD","PROD_GRD","PROD_STYLE","PROD_LINE","STORY_LINE","IS_SAMPLE:BOOLEAN","SHARED:BOOLEAN","UID_ADOPTED:BOOLEAN","STK_GRD","PCK_TYPE","IS_PGB:BOOLEAN","PROD_STATUS"}){
				// "IS_SAMPLE:BOOLEAN" gives field IS_SAMPLE with code set BOOLEAN, while plain
				// "GENDER" uses GENDER as both field and code set.
				String[] keyVals=newField.split(":");
				String fieldId=keyVals[0];
				String vsn=keyVals.length>1?keyVals[1]:keyVals[0];
				lookupMap.put(fieldId,new String[]{"SYS_CODE",vsn,"CODE","DESCRIPTION"});
			}
			
			// insert position: right after PROD_NAME
			int nsize=columnList.size();
			// If no column named PROD_NAME exists, nsize stays at the list size and extra columns
			// are appended at the end.
			for(int i=0;i<columnList.size();i++){
				if(columnList.get(i).getColumnName().equals("PROD_NAME")){
					nsize=i+1;
					break;
				}
			}
			
			// Each field is skipped if a column with that name already exists, so repeated or
			// built-in fields are added once. Example: "BRAND_ID+GENDER" yields BRAND_ID,
			// BRAND_NAME, GENDER and GENDER_DESC right after PROD_NAME, with the raw columns
			// hidden.
			for(String newField:extraFieldList.split("\\+")){
				boolean has=false;
				for(int i=0;i<columnList.size();i++){
					if(columnList.get(i).getColumnName().equals(newField)){
						has=true;
						break;
					}
				}
				if(has)
					continue;
				
				// Raw value column; nsize is advanced after each insert so the fields keep their
				// listed order.
				Column column = new Column();
			    column.setModel("PROD_CLS."+newField);
			    columnList.add(nsize,column);
			    nsize++;
			  //add look up col
			    String[] lookUpTable=lookupMap.get(newField);
			    if(lookUpTable!=null){
			    	Column lookupColumn = new Column();
				    StorageDataSet lookupDataSet = new StorageDataSet();
			    	// The first array element picks the data source: the brand record set or the
			    	// system code set named by the second element.
			    	if(lookUpTable[0].equals("BRAND")){
			    		lookupColumn.setModel("BRAND.BRAND_NAME");
			    		
					    DataSetHelper.loadFromRecordSet(lookupDataSet,BrandHelper.getRecordSet());
			    	}else if(lookUpTable[0].equals("SYS_CODE")){
			    		lookupColumn.setModel("SYS_CODE_DESC."+newField+"_DESC");
			    		
					    DataSetHelper.loadFromRecordSet(lookupDataSet,SysCodeHelper.getRecordSet(lookUpTable[1]));
			    	}else{
			    		continue;
			    	}
			    	
			    	// The raw column is hidden only once a description column is built; a field
			    	// without a lookupMap entry stays visible as a raw value.
			    	column.setVisible(0);
		    	    // Matches the raw field against the key column and shows the display column;
		    	    // for BRAND_ID that means BRAND_ID against BRAND_ID, showing BRAND_NAME.
		    	    lookupColumn.setPickList(new PickListDescriptor(lookupDataSet,
		                    new String[] {lookUpTable[2]},
		                    new String[] {lookUpTable[3]},
		                    new String[] {newField},
		                    lookUpTable[3], true));
		    	    columnList.add(nsize,lookupColumn);
			    	nsize++;
			    }
			}
		}

		// The dataset is closed, given the full column list and reopened so the new structure
		// takes effect, even when no columns were added.
		dataSet.close();
		dataSet.setColumns(columnList.toArray(new Column[0]));
		dataSet.open();
	    
		// Fill the unit hierarchy combo box, with an empty entry first
		RecordSet unitHierRS = rs[3];
		// Each entry pairs UNIT_HIER_ID as the code with UNIT_HIER_NAME as the text.
		Vector vectorObj = new Vector();
		
		for (int i = 0; i < unitHierRS.recordCount(); i++) {
			String unitHierId = (unitHierRS.getRecord(i)).getField("UNIT_HIER_ID")
					.getString();
			
			vectorObj.add(new CodeValue(unitHierId, (unitHierRS.getRecord(i))
					.getField("UNIT_HIER_NAME").getString()));

		}
		// The blank first entry has a null code; listEntity then sends UNIT_HIER_ID as null, and
		// the unit-hierarchy listener treats it as no hierarchy.
		vectorObj.insertElementAt(new CodeValue(null, ""), 0);
		// Filled before the pricing-scope combo, so the pricing-scope listener can read this
		// combo's selection when the default scope is selected below.
		unitHierCombo.setModel(new DefaultComboBoxModel(vectorObj));
		unitHierCombo.setSelectedIndex(0);

		// to PrcScope combobox, to determine dataset filter panel Schema params
		RecordSet prcScopeRS = rs[1];

		// Keeps the position of code "U"; if it is absent, the model's own initial selection
		// stays.
		int index = -1;
		Vector vectorObj2 = new Vector();
		for (int i = 0; i < prcScopeRS.recordCount(); i++) {
			String prcScpCode = (prcScopeRS.getRecord(i)).getField("CODE")
					.getString();
			vectorObj2.add(new CodeValue(prcScpCode, (prcScopeRS.getRecord(i))
					.getField("DESCRIPTION").getString()));
			// If "U" occurs more than once, the last position wins.
			if (prcScpCode.equals("U")) {
				index = i;
			}

		}
		prcScpCombo.setModel(new DefaultComboBoxModel(vectorObj2));
		if (index >= 0) {
			prcScpCombo.setSelectedIndex(index);
		}

		
		// to TpType combobox, to determine dataset filter panel Schema params
		RecordSet tpTypeRS = rs[2];

		// Same scheme as the scope combo, with "PB" as the preferred default type.
		int dindex = -1;
		Vector vectorObj3 = new Vector();
		for (int i = 0; i < tpTypeRS.recordCount(); i++) {
			String tpTypeCode = (tpTypeRS.getRecord(i)).getField("CODE")
					.getString();
			vectorObj3.add(new CodeValue(tpTypeCode, (tpTypeRS.getRecord(i))
					.getField("DESCRIPTION").getString()));
			if (tpTypeCode.equals("PB")) {
				dindex = i;
			}

		}
		tpTypeCombo.setModel(new DefaultComboBoxModel(vectorObj3));
		if (dindex >= 0) {
			tpTypeCombo.setSelectedIndex(dindex);
		}

		// Both variables carry the same privilege name that checkPrivileges validates.
		dataSetFilterPanel.getVariables().put("PRIV_RETAILER", "RETAIL_PRICE_VIEW");
		dataSetFilterPanel.getVariables().put("PRIV_SHOP", "RETAIL_PRICE_VIEW");

	}

	/**
	 * Checks user's privileges
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder privilege_id = new VariantHolder();

		// Only viewing depends on the RETAIL_PRICE_VIEW privilege; insert, modify and delete are
		// always denied.
		canView = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW",
				Global.UNKNOWN_ID, privilege_id);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Lists entity
	 */
	@Override
	protected Object listEntity(Object condition) throws Exception {
		VariantHolder rsRV = new VariantHolder();
		VariantHolder dataRV = new VariantHolder();
		
		// Pre-filled so the remote call has a record set to write the result rows into.
		dataRV.value = new TransientRecordSet();

		HashMap extra=new HashMap();
		// A null combo selection leaves its key out of the map.
		if(tpTypeCombo.getSelectedItem()!=null)extra.put("TP_TYPE",((CodeValue) tpTypeCombo.getSelectedItem()).code.toString());
		if(prcScpCombo.getSelectedItem()!=null)extra.put("PRC_SCP",((CodeValue) prcScpCombo.getSelectedItem()).code.toString());
		// Uses a cast instead of toString because the blank hierarchy entry's code is null; the
		// map then holds UNIT_HIER_ID with a null value.
		if(unitHierCombo.getSelectedItem()!=null)extra.put("UNIT_HIER_ID", (String)((CodeValue) unitHierCombo.getSelectedItem()).code);
		
		// A new stub is created for each list call from the current consumer session.
		RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(RetailPrice.class);
		// A false result means failure, and rsRV then holds the message used for the exception.
		boolean rs = retailPrice.list(extra,condition,  dataRV, rsRV);
		if (!rs) {
			throw new RemoteException((String) rsRV.value);
		}

		return dataRV.value;
		
	}

	// Binds value pickers to the shop and product class conditions
	protected void prepareConditions() {
		
		
		// For both fields, choosing several records gives a String[] of their numbers or codes,
		// choosing one gives a single String, and cancelling leaves the value unchanged and
		// returns false.
		ConditionItemsHelper.bindPicker(conditionItems, new String[]{"SHOP_NUM","PROD_CLS_CODE"},
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                        Object newValue = null;
                        String fieldName = item.name;
                        if (fieldName.equals("SHOP_NUM")) {
                        	// The shop dialog is scoped to the session's OWNER_ID and the "SH"
                        	// unit type, and its UNIT_NUM values fill the condition.
                        	BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                            RecordSet rs = SysOwnerUnitSelectDialog.select(
                            		RetailPriceFrame.this,
                                    ownerId,
                                    "SH",
                                    null,
                                    true,
                                    true);
                            if (rs != null) {
                                if (rs.recordCount() > 1) {

                                    String[] s = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        s[i] = rs.getRecord(i).getField("UNIT_NUM")
                                                    .getString();
                                    }

                                    newValue = s;
                                } else {
                                    newValue = rs.getRecord(0).getField("UNIT_NUM")
                                                 .getString();
                                }
                            }
                        } else if (fieldName.equals("PROD_CLS_CODE")) {
                            // Product class codes are taken from the PROD_CLS_CODE field of each
                            // chosen record.
                            RecordSet rs = ProductClassSelectDialog.select(RetailPriceFrame.this,
                                    null,
                                    true, false);
                            if (rs != null) {
                                int recordCount = rs.recordCount();

                                if (recordCount > 1) {
                                    String[] fieldNames = new String[recordCount];

                                    for (int i = 0; i < recordCount; i++) {
                                        fieldNames[i] = rs.getRecord(i)
                                                          .getField("PROD_CLS_CODE").getString();
                                    }

                                    newValue = fieldNames;
                                } else {
                                    newValue = rs.getRecord(0).getField("PROD_CLS_CODE")
                                                 .getString();
                                }
                            }
                        }

                        if (newValue != null) {
                            value.value = newValue;
                        }

                        if (newValue != null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
				
		// Sort items are rebuilt from dataSet's current columns.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
		
	}
	
	

	// Auxiliary class definitions
	


	/**
	 * Implements the pricing scope filter combobox's itemListener
	 */
	private class PrcScpFilterComboItemListener implements ItemListener {

		/**
		 * Reacts to item state changing
		 */
		public void itemStateChanged(ItemEvent e) {
			// A selection change also fires a DESELECTED event for the old item; only the SELECTED
			// event is handled.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			String prcScp = (String) ((CodeValue) prcScpCombo
					.getSelectedItem()).code;
			
			String unitHierId = (String) ((CodeValue)unitHierCombo.getSelectedItem()).code;
			
			if (prcScp.equals("D"))
			{
				// Schema name is "DEFAULT", or "L_DEFAULT" when a hierarchy is chosen; for
				// example, scope "U" with hierarchy "H1" gives "L_UNIT" in the other branch.
				dataSetFilterPanel.setSchema((((unitHierId != null) && (unitHierId.length() >0)) ? "L_" : "")+"DEFAULT");

				dataSet.getColumn("SHOP_NUM").setVisible(0);
			    dataSet.getColumn("SHOP_NAME").setVisible(0);
			}
			else {
				
				dataSetFilterPanel.setSchema((((unitHierId != null) && (unitHierId.length() >0)) ? "L_" : "")+"UNIT");

				dataSet.getColumn("SHOP_NUM").setVisible(1);
				dataSet.getColumn("SHOP_NAME").setVisible(1);
			}
			
			// Column visibility has changed, so sort items are reloaded, and the table is detached
			// and reattached so it redraws with the new columns.
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			sortListPanel.setItems(sortItems);
			listPane.resetToPreferredSizes();
			listTable.setDataSet(null);
			listTable.setDataSet(dataSet);
		}
	}
	
	/**
	 * Implements the unit hierarchy filter combobox's itemListener
	 */
	private class UnitHierIdFilterComboItemListener implements ItemListener {

		/**
		 * Reacts to item state changing
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			String prcScp = (String) ((CodeValue) prcScpCombo
					.getSelectedItem()).code;
			String unitHierId = (String) ((CodeValue)unitHierCombo.getSelectedItem()).code;
			
			
			// A blank or null hierarchy selects the plain schema, MODE "O", and hides the retailer
			// columns; any other id selects the "L_" schema, MODE "L", and shows them.
			if (unitHierId == null || unitHierId.length() == 0)
			{
				dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
				// Uses the same scope-to-schema rule as the pricing-scope listener, so whichever
				// combo changes last, the schema is the same.
				dataSetFilterPanel.setSchema((prcScp.equals("D"))?"DEFAULT":"UNIT" ); 
				dataSetFilterPanel.getVariables().put("MODE","O");
				dataSet.getColumn("RETAILER_NUM").setVisible(0);
			    dataSet.getColumn("RETAILER_NAME").setVisible(0);
			}
			else
			{
				dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
				dataSetFilterPanel.setSchema("L_" + ((prcScp.equals("D"))?"DEFAULT":"UNIT"));
				dataSetFilterPanel.getVariables().put("MODE","L");
				
				dataSet.getColumn("RETAILER_NUM").setVisible(1);
							    dataSet.getColumn("RETAILER_NAME").setVisible(1);
			}
			
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			sortListPanel.setItems(sortItems);
			listPane.resetToPreferredSizes();
			listTable.setDataSet(null);
			listTable.setDataSet(dataSet);
		}
	}

}
