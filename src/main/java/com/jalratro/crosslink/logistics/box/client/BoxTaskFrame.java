/*
 * Lists box tasks for one warehouse and one related document, lets the user set how many boxes to
 * task on each row, and sends those rows to the server to generate box documents. prepareData
 * fetches code lists and system parameters off the UI thread, and prepared loads them into
 * pick-list datasets and sets up taskTdDataSet: key columns, a QTY value column and SPEC_NUM as
 * the expanded key, so each spec gets its own column. listEntity calls BoxTask.list with the
 * values in optionDataSet and splits each returned line into one row per spec, and afterRefresh
 * binds the grid to the pivot built from those rows. The option-column listeners turn typed
 * numbers into ids through server lookups, and they share warehUnitRecord, locationRecord and
 * relDocUnitRecord with the selection dialogs. Allocate fills TASK_BOX with the remaining need;
 * Generate sends the rows with a positive TASK_BOX and then moves those boxes into PACK_BOX.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.BoxTask;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BoxTaskFrame extends SingleDataSetFrame{
	/**
	 * Enabled by showRowStatus only when a selected row can still take more task boxes.
	 */
	private AssignAction allocateAction=new AssignAction();
	/**
	 * Enabled by showStatus only when the list has rows.
	 */
	private GenerateAction generateAction=new GenerateAction();
	private JPanel filterPadPanel;
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehNumButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JLabel boxKindLabel;
	private JdbComboBox boxKindComboBox;
	private JButton allocateButton;
	private JButton generateButton;
	/**
	 * The next eight datasets feed the pick lists that show descriptions for stored codes and ids.
	 * prepared loads them from the results of prepareData.
	 */
	private StorageDataSet boxKindDataSet;
	private StorageDataSet relDocTypeDataSet;
	private StorageDataSet ordTypeDataSet;
	private StorageDataSet progressDataSet;
	/**
	 * A single-row dataset of query and generate options. Its columns are built in initComponents
	 * and bound to the fields in the option and filter panels.
	 */
	private StorageDataSet optionDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet boxRsnDataSet;
	private JLabel relDocTypeLabel;
	private JdbComboBox relDocTypeComboBox;
	private JLabel relDocNumLabel;
	private JPanel relDocNumPanel;
	private JdbTextField relDocNumField;
	private JdbButton relDocNumButton;
	private JLabel progressLabel;
	private JdbComboBox progressComboBox;
	private JLabel locNumLabel;
	private JPanel locNumPanel;
	private JdbTextField locNumField;
	private JdbButton locNumButton;
	private JCheckBox displayAfterGenCheckBox;
	
	/**
	 * Holds the unit picked in the warehouse dialog so that the WAREH_NUM validator can skip a
	 * second lookup when the number matches. The validator sets it back to null when it finishes.
	 */
	private Record warehUnitRecord;
	/**
	 * Shared by the LOC_NUM dialog, the LOC_NUM validator and the warehouse validator. The LOC_NUM
	 * validator clears it in a finally block, so a stale location is never reused.
	 */
	private Record locationRecord;			
	/**
	 * Set by the related-document dialog and by each branch of the REL_DOC_NUM validator. The
	 * validator clears it after use.
	 */
	private Record relDocUnitRecord;
	
	/**
	 * The pivot view over dataSet that the grid shows. Generate reads and writes task quantities
	 * through it.
	 */
	private TdDataSet taskTdDataSet;
	
	/**
	 * Stays -1 unless the DEFAULT_DAYS_IN_DOC_FILTER parameter parses. initializeFilter only
	 * applies a date range when the value is above zero.
	 */
	private int defaultDays = -1;
	
	/**
	 * A semicolon-separated list of unit types that limits both the warehouse lookup and the
	 * warehouse dialog.
	 */
	private String warehouseTypes;
	/**
	 * Raw UI_BOX_TASK parameter text. prepared parses it to override the default option values.
	 */
	private String uiConfig = "";
	
	public BoxTaskFrame() {
		// This size is only a starting point, because pack below resizes the frame to the
		// preferred sizes of its components.
		setBounds(0, 0, 720, 540);
		
		try {
			// A failure while building the components is only printed, so the frame still opens,
			// possibly with some fields missing.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		
		// Styles the related-document label as a link. Double-clicking the number field opens the
		// document through RelDocNumFieldMouseListener.
		UIHelper.enableHyperlink(relDocNumLabel, true);		
			
		// Every change of selection re-evaluates whether Allocate is available for the selected
		// rows.
		listTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener () {

					@Override
					public void valueChanged(ListSelectionEvent e) {				
						showRowStatus();
					}
					
				}
		);
	}

	/**
	 * The table settings are applied after super.pack so they take effect on the final table.
	 * Multiple-interval selection lets Allocate and its enable check work on any set of rows.
	 */
	public void pack() {		
		super.pack();		
		listTable.setAutoSelection(true);
		listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	/**
	 * Moving the cursor calls showStatus, which posts a pending grid edit and refreshes the button
	 * and field states.
	 */
	protected void afterNavigate() {
		showStatus();
	}
	
	/**
	 * Runs before prepared, which reads the result array by position. The indexes here must stay
	 * in step with those reads: 0 box kinds, 1 document types, 2 progress, 3 edition, 4 colors, 5
	 * specs, 6 box reasons, 7 to 9 spec expansion data, 10 order types.
	 */
	protected Object prepareData() throws Exception {
		Object[] result;
		
		result = new Object[] {
				SysCodeHelper.getRecordSet("BOX_KIND"),
				SysCodeHelper.getRecordSet("DOC_TYPE"),				
				SysCodeHelper.getRecordSet("BXN_PROG"),
				SysCodeHelper.getRecordSet("EDITION"),
				ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),	
				SysCodeHelper.getRecordSet("BOX_RSN"),
				SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("ORD_TYPE")
		};		
		
		//get default days
		try {
			// A missing or non-numeric parameter is swallowed and leaves defaultDays at -1.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			
		}
			
		//get warehouse types
		PatternedCodeTable pcd = new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")
		);
		// Takes the entry for key SLC from the patterned table. A pipe-separated value such as
		// "A|B" becomes "A;B". A null or empty result falls back to the single type "WH".
		warehouseTypes = pcd.get(new String[] {"SLC"}, null);
		if (warehouseTypes != null && warehouseTypes.length() > 0) {
			warehouseTypes = warehouseTypes.replaceAll("\\|", ";");
		} else {
			warehouseTypes = "WH";
		}
		
		//get ui config
		uiConfig = SysParameterHelper.getValue("UI_BOX_TASK");
						
		return result;
	}
	
	/**
	 * Runs after prepareData, receiving its array, and fills the pick-list datasets before the
	 * option defaults are written, so the description columns can resolve the codes.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] result = (Object[])data;		
		
		//load BoxKind
		RecordSet tmpRd = (RecordSet)((RecordSet)result[0]).clone();
		// Iterates from the end because deleting by index shifts the later records down. A forward
		// loop would skip the record that follows each deletion. Only codes BA and AA survive.
		for(int i = tmpRd.recordCount() - 1; i >= 0; i--){
			String tmpStr = tmpRd.getRecord(i).getField("CODE").getString();
			if (tmpStr.equals("BA")||tmpStr.equals("AA")){
				continue;
			}
			tmpRd.delete(i);
		}
		DataSetHelper.loadFromRecordSet(boxKindDataSet, tmpRd);
	
		//load RelDocType
		tmpRd = (RecordSet)((RecordSet)result[1]).clone();
		// Same reverse filtering. Only the six document types listed below remain in the
		// related-document type pick list.
		for(int i = tmpRd.recordCount() -1; i >= 0; i--){
			String tmpStr = tmpRd.getRecord(i).getField("CODE").toString();
			if (tmpStr.equals("SLC")||tmpStr.equals("PRC")||tmpStr.equals("CPR")||tmpStr.equals("IBC")||tmpStr.equals("IRC")||tmpStr.equals("TFN")){
				continue;
			}
			tmpRd.delete(i);
		}
		DataSetHelper.loadFromRecordSet(relDocTypeDataSet, tmpRd);		
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet)result[2]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)result[3]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)result[4]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)result[5]);
		DataSetHelper.loadFromRecordSet(boxRsnDataSet, (RecordSet)result[6]);		
		DataSetHelper.loadFromRecordSet(ordTypeDataSet, (RecordSet)result[10]);
						
		// Declares which dataSet columns identify a pivot row and which columns travel with each
		// key. The entry syntax is interpreted by TdDataSet.
		taskTdDataSet.setKeyColumns(
			new String[] {
				"REL_DOC_NUM:*=REL_DOC_UNIT_ID;", "REQD_DATE", "DOC_DATE",
				"ORD_TYPE=ORD_TYPE_DESC",
				"RCV_UNIT_NUM=RCV_UNIT_ID;RCV_UNIT_NAME",
				"END_UNIT_NUM=END_UNIT_ID;END_UNIT_NAME",
				"VENDER_NUM=VENDER_ID;VENDER_NAME",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;MFR_ID;MFR_CODE;MFR_NAME",
				"COLOR_NAME:*=COLOR_ID",				
				"EDITION=EDITION_DESC",				
				"EGN_STR=SAT_ID;UNIT_QTY",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=UNIT_QTY;TASK_BOX;REQD_BOX;PACK_BOX;PACK_BOX;REMARKS"				
			}
		);						
		
		// QTY is the only value column and the only one enabled. It is spread into one column per
		// spec by the SPEC_NUM expansion configured next.
		taskTdDataSet.setValueColumns(new String[]{"QTY=#S"});
		taskTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
		
		// The spec values, their captions and the default spec come from indexes 7 to 9 of the
		// prepareData result.
		taskTdDataSet.setExpandedKeyValues((ArrayList)result[7]);
		taskTdDataSet.setExpandedKeyCaptions((HashMap)result[8]);
		taskTdDataSet.setExpandedKeyName("SPEC_NUM");
		taskTdDataSet.setDefaultExpandedKeyValue((Variant)result[9]);
		
		//initialize option dataset
		String boxKind = "BA", progress = "PG", relDocType = "SLC";
		
		if (uiConfig != null && uiConfig.trim().length() > 0 ) {
			// Expects entries such as "BOX_KIND=AA;PROGRESS=XX". Given that text, boxKind becomes
			// "AA" and progress becomes "XX", while relDocType stays "SLC". Unknown keys are
			// ignored.
			String[] queryUiParams = uiConfig.split(";");
			
			for (String param : queryUiParams) {
				String[] pKeyValue = param.split("=");

				// Entries without "=" or with a blank value are skipped, so the default stays in
				// place.
				if (pKeyValue.length < 2 || pKeyValue[1].trim().length() == 0) continue;
				
				if (pKeyValue[0].equals("BOX_KIND")) {
					boxKind = pKeyValue[1];
				} else if (pKeyValue[0].equals("PROGRESS")) {
					progress = pKeyValue[1];
				} else if (pKeyValue[0].equals("REL_DOC_TYPE")) {
					relDocType = pKeyValue[1];
				} else if (pKeyValue[0].equals("DISP_AFTER_GEN")) {
					// XOR is true only when the current state differs from the configured one. For
					// example, an unchecked box with a configured true gives true, so doClick
					// toggles it to match. A matching state gives false and no click.
					if(displayAfterGenCheckBox.isSelected() ^ BoolStr.getBoolean(pKeyValue[1]))
						displayAfterGenCheckBox.doClick();
				}				
			}
		}
		
		// Written after the pick lists are loaded, so the bound combo boxes can show descriptions
		// for these codes.
		optionDataSet.setString("BOX_KIND", boxKind);
		optionDataSet.setString("PROGRESS", progress);
		optionDataSet.setString("REL_DOC_TYPE", relDocType);
	}
	
	/**
	 * Viewing depends on the BOX_TASK privilege for an unknown id. Insert and delete are always
	 * off, because this frame only lists and generates.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vhValidError = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"BOX_TASK", Global.UNKNOWN_ID, vhValidError);

		canInsert = false;

		canDelete = false;
	}
		
	/**
	 * Refreshes the toolbar and option field states after navigation, after a warehouse change and
	 * after Allocate.
	 */
	protected void showStatus() {		
		super.showStatus();

		DataSet listDds = listTable.getDataSet();

		boolean listDdsEmpty = listDds.isEmpty();
		
		// Commits an unfinished TASK_BOX edit before the rest of the state is computed. This also
		// lets the TASK_BOX validator reject a bad value at this point.
		if (!listDdsEmpty && listDds.isEditing()){
			listDds.post();
		}
				
		// Of these two calls the second one decides: Generate ends up enabled exactly when the
		// list has rows.
		generateAction.setEnabled(listDdsEmpty);
		generateAction.setEnabled(!listDdsEmpty);
		
		//set location editor
		boolean locAado = BoolStr.getBoolean(optionDataSet.getString("LOC_ADOPTED"));
		locNumField.setEnabled(locAado);
		locNumButton.setEnabled(locAado);				
		
		// Clears the modified flag after the post above, so the frame does not report pending
		// changes.
		setModified(false);
	}
	
	/**
	 * Enables Allocate when at least one selected row has a remaining need (REQD_BOX minus
	 * PACK_BOX) greater than its TASK_BOX. For example, REQD 10, PACK 4 and TASK 5 gives 6 > 5, so
	 * Allocate is enabled. With TASK 6 it is not.
	 */
	protected void showRowStatus(){
		DataSet listDds = listTable.getDataSet();
		boolean listDdsEmpty = true;
		boolean listDdsSelEmpty = true;
		int listDdsSelNum;
		
		// A null or empty dataset keeps both flags true, which leaves Allocate disabled.
		if (!(listDds == null || listDds.isEmpty())){
			listDdsEmpty = false;
		}
		
		listDdsSelNum=listTable.getSelectedRowCount();
		if (!listDdsEmpty){
			// With exactly one row selected, the values are read from the dataset's current row.
			if (listDdsSelNum==1){
				BigDecimal reqdQty = listDds.getBigDecimal("REQD_BOX");
				BigDecimal packQty = listDds.getBigDecimal("PACK_BOX");
				BigDecimal taskQty = listDds.getBigDecimal("TASK_BOX");
				
				BigDecimal actReqdQty = reqdQty.subtract(packQty);
				if (actReqdQty.compareTo(taskQty)>0){
					listDdsSelEmpty = false;
				}
			}else if (listDdsSelNum>1){
				int[] listDdsSelRows=listTable.getSelectedRows();
				DataSetHelper.saveMetaToRecordFormat(listDds, new RecordFormat("@"));
				// One DataRow is reused to read each selected row by index without moving the
				// dataset cursor.
				DataRow dr=new DataRow(listDds);
				
				for (int row:listDdsSelRows){
					listDds.getDataRow(row, dr);
					BigDecimal reqdQty = dr.getBigDecimal("REQD_BOX");
					BigDecimal packQty = dr.getBigDecimal("PACK_BOX");
					BigDecimal taskQty = dr.getBigDecimal("TASK_BOX");
					BigDecimal actReqdQty =reqdQty.subtract(packQty);
					
					if (actReqdQty.compareTo(taskQty)>0){
						listDdsSelEmpty = false;
						// One qualifying row is enough to enable Allocate, so the loop stops
						// there.
						break;
					}
				}
			}
		}
				
		allocateAction.setEnabled(listDdsSelEmpty);
		allocateAction.setEnabled(!listDdsSelEmpty);
	}
	
	/**
	 * Builds the option columns first and then the task columns, because the text fields, buttons
	 * and combo boxes created below bind to those columns by name.
	 */
	private void initComponents() throws Exception {
		
		//initialize optionDataSet
		optionDataSet = new StorageDataSet();
		
		boxKindDataSet=new StorageDataSet();
		progressDataSet=new StorageDataSet();
		relDocTypeDataSet=new StorageDataSet();
		editionDataSet=new StorageDataSet();
		colorDataSet=new StorageDataSet();
		specDataSet=new StorageDataSet();
		boxRsnDataSet=new StorageDataSet();
		ordTypeDataSet=new StorageDataSet();
		
		// Hidden id columns hold the keys that the listeners resolve. The visible number columns
		// take user input.
		Column column1 = new Column();
		column1.setModel("BXN.WAREH_ID");
		column1.setVisible(0);
		
		Column column2 = new Column();
		column2.setModel("WAREH.WAREH_NUM");
		// A typed warehouse number is validated and resolved to an id. The find button opens a
		// selection dialog through the custom edit listener.
		column2.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());		
		column2.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());		
		
		Column column3 = new Column();
		column3.setEditable(false);		
		column3.setModel("WAREH.WAREH_NAME");
		
		Column column3a = new Column();
		column3a.setModel("WAREH.LOC_ADOPTED");
		
		Column column4 = new Column();
		column4.setModel("BXN.LOC_ID");
		column4.setVisible(0);
		
		Column column5 = new Column();
		column5.addColumnChangeListener(new OptionDataSetLocNumColumnChangeListener());
		column5.addColumnCustomEditListener(new OptionDataSetLocNumColumnCustomEditListener());		
		column5.setModel("WAREH_LOC.LOC_NUM");
		
		Column column6 = new Column();
		column6.setModel("BXN.BOX_KIND");
		
		Column column6a = new Column();
		// A lookup on boxKindDataSet that shows the DESCRIPTION whose CODE matches BOX_KIND and
		// writes the chosen CODE back. The combo box bound to BOX_KIND_DESC edits through it.
		column6a.setPickList(
				new PickListDescriptor(boxKindDataSet, 
						new String[] {"CODE"}, 
						new String[] {"DESCRIPTION"}, 
						new String[] {"BOX_KIND"}, 
						"DESCRIPTION", 
						true 
			)
		);
		column6a.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
		
		Column column7 = new Column();
		// Changing the related-document type clears the document number and unit, because they
		// belong to the previous type.
		column7.addColumnChangeListener(new OptionDataSetRelDocTypeColumnChangeListener());
		column7.setModel("BXN.REL_DOC_TYPE");
		column7.setVisible(0);		
		
		Column column7a = new Column();
		column7a.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		column7a.setPickList(
			new PickListDescriptor(relDocTypeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"REL_DOC_TYPE"},
				"DESCRIPTION",
				true
			)
		);
		column7a.setCalcType(3);
		
		Column column8 = new Column();
		// The validator resolves the typed number to a unit through the document type's server
		// interface. The custom editor opens a filtered document dialog.
		column8.addColumnChangeListener(new OptionDataSetRelDocNumColumnChangeListener());
		column8.addColumnCustomEditListener(new OptionDataSetRelDocNumColumnCustomEditListener());
		column8.setModel("BXN.REL_DOC_NUM");
		
		Column column9 = new Column();
		column9.setModel("BXN.REL_DOC_UNIT_ID");
		column9.setVisible(0);
		
		Column column10 = new Column();
		column10.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
		column10.setVisible(0);
		
		Column column11 = new Column();
		column11.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
		column11.setVisible(0);
		
		Column column12 = new Column();
		column12.setModel("BXN.PROGRESS");
		column12.setVisible(0);
		
		Column column12a = new Column();
		column12a.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column12a.setPickList(
			new PickListDescriptor(progressDataSet,
				new String[]{"CODE"},
				new String[]{"DESCRIPTION"},
				new String[]{"PROGRESS"},
				"DESCRIPTION",
				true
			)
		);			
		// BOX_KIND and PROGRESS are placed before their description columns, and REL_DOC_TYPE
		// before REL_DOC_NUM.
		optionDataSet.setColumns(
			new Column[] {
				column1, column2, column3, column3a, column4, column5,
				column6, column6a, column12, column12a, column7, column7a, column8,
				column9, column10, column11				
			}
		);
						
		//warehDeliv(Picked) task dataset
		column1 = new Column();
		// From here the column variables are reused for the task dataset. All columns are
		// read-only except TASK_BOX.
		column1.setModel("BXN.REL_DOC_UNIT_ID");
		column1.setVisible(0);
		
		column2 = new Column();
		column2.setEditable(false);
		column2.setModel("BXN.REL_DOC_NUM");
		
		column3 = new Column();
		column3.setEditable(false);
		column3.setModel("PSX_BXI.REQD_DATE");
		
		column4 = new Column();
		column4.setEditable(false);
		column4.setModel("PSC.DOC_DATE");
		
		column5 = new Column();
		column5.setModel("PSC.ORD_TYPE");
		column5.setVisible(0);
		
		column6 = new Column();
		column6.setEditable(false);
		column6.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		// Looks up the order type description from ordTypeDataSet by the ORD_TYPE code.
		column6.setPickList(
			new PickListDescriptor(ordTypeDataSet,
				new String[]{"CODE"},
				new String[]{"DESCRIPTION"},
				new String[]{"ORD_TYPE"},
				"DESCRIPTION",
				true
			)
		);
		
		column7 = new Column();
		column7.setVisible(0);
		column7.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		
		column8 = new Column();
		column8.setEditable(false);
		column8.setModel("RCV_UNIT.RCV_UNIT_NUM");
		
		column9 = new Column();
		column9.setEditable(false);
		column9.setModel("RCV_UNIT.RCV_UNIT_NAME");
		
		column10 = new Column();
		column10.setVisible(0);
		column10.setModel("PSC.END_UNIT_ID");
		
		column11 = new Column();
		column11.setEditable(false);
		column11.setModel("END_UNIT.END_UNIT_NUM");
		
		column12 = new Column();
		column12.setEditable(false);
		column12.setModel("END_UNIT.END_UNIT_NAME");		
		
		Column column13 = new Column();
		column13.setModel("PROD_CLS.PROD_CLS_ID");
		column13.setVisible(0);
		
		Column column14 = new Column();
		column14.setEditable(false);
		column14.setModel("PROD_CLS.PROD_CLS_CODE");
		
		Column column15 = new Column();
		column15.setEditable(false);
		column15.setModel("PROD_CLS.PROD_NAME");
						
		Column column16 = new Column();
		column16.setVisible(0);
		column16.setModel("PROD_CLS.MFR_ID");
		
		Column column17 = new Column();
		column17.setEditable(false);
		column17.setModel("MFR.MFR_CODE");
		
		Column column18 = new Column();
		column18.setEditable(false);
		column18.setModel("MFR.MFR_NAME");
		
		Column column19 = new Column();
		column19.setVisible(0);
		column19.setModel("PROD_CLS.SPEC_GRP_ID");
		
		Column column20 = new Column();
		column20.setModel("COLOR.COLOR_ID");
		column20.setVisible(0);
		
		Column column20a = new Column();
		column20a.setEditable(false);
		column20a.setModel("COLOR.COLOR_NAME");
		column20a.setPickList(
			new PickListDescriptor(colorDataSet,
				new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"},
				"COLOR_NAME",
				true
			)
		);
		column20a.setCalcType(3);
		
		Column column21 = new Column();
		column21.setModel("PROD_CLS.EDITION");
		column21.setVisible(0);
		
		Column column22 = new Column();
		column22.setModel("SYS_CODE_DESC.EDITION_DESC");
		column22.setEditable(false);
		column22.setPickList(
			new PickListDescriptor(editionDataSet,
					new String[]{"CODE"},
					new String[]{"DESCRIPTION"},
					new String[]{"EDITION"},
					"DESCRIPTION",
					true
			)
		);
		
		Column column22a = new Column();
		column22a.setEditable(false);
		column22a.setModel("BOX.EGN_STR");
		
		Column column23 = new Column();
		column23.setModel("SAT.SAT_ID");
		column23.setVisible(0);		
		
		Column column25 = new Column();
		column25.setVisible(0);
		column25.setModel("PSC.VENDER_ID");
		
		Column column26 = new Column();
		column26.setEditable(false);
		column26.setModel("VENDER.VENDER_NUM");
		
		Column column27 = new Column();
		column27.setEditable(false);
		column27.setModel("VENDER.VENDER_NAME");
		
		Column column28 = new Column();
		column28.setEditable(true);
		// TASK_BOX is the only editable column. Its validator keeps each value between zero and
		// the remaining need.
		column28.addColumnChangeListener(new DataSetTaskBoxColumnChangeListener());
		column28.setModel("BOX_TASK.TASK_BOX");
		
		Column column29 = new Column();
		column29.setEditable(false);
		column29.setModel("BOX_TASK.REQD_BOX");
		
		Column column30 = new Column();
		column30.setEditable(false);
		column30.setModel("BOX_TASK.PACK_BOX");
		
		Column column31 = new Column();
		column31.setEditable(false);
		column31.setModel("BOX_TASK.DELIV_BOX");
		
		Column column30a = new Column();
		column30a.setEditable(false);
		column30a.setModel("BOX_BXI.UNIT_QTY");
		
		Column column32 = new Column();
		column32.setVisible(0);
		column32.setModel("PRODUCT.SPEC_ID");
		
		Column column33 = new Column();
		column33.setVisible(0);
		// Three pick lists on specDataSet resolve SPEC_ID into the spec number, code and name
		// columns used by the pivot key.
		column33.setPickList(
			new PickListDescriptor(specDataSet, 
				new String[] {"SPEC_ID"}, 
				new String[] {"SPEC_NUM"}, 
				new String[] {"SPEC_ID"}, 
				"SPEC_NUM", 
				true 
			)
		);
		column33.setModel("SPEC.SPEC_NUM");	
		
		Column column34 = new Column();
		column34.setPickList(
			new PickListDescriptor(specDataSet, 
				new String[] {"SPEC_ID"}, 
				new String[] {"SPEC_CODE"}, 
				new String[] {"SPEC_ID"}, 
				"SPEC_CODE", 
				true 
			)
		);
		column34.setVisible(0);
		column34.setModel("SPEC.SPEC_CODE");	
		
		Column column35 = new Column();
		column35.setEditable(false);		
		column35.setPickList(
			new PickListDescriptor(specDataSet, 
				new String[] {"SPEC_ID"}, 
				new String[] {"SPEC_NAME"}, 
				new String[] {"SPEC_ID"}, 
				"SPEC_NAME", 
				true 
			)
		);
		column35.setModel("SPEC.SPEC_NAME");	
		
		Column column36 = new Column();
		column36.setEditable(false);
		column36.setModel("EGN_TBL_DTL.QTY");
		
		Column column37 = new Column();
		column37.setEditable(false);
		column37.setModel("PSC.REMARKS");
		
		// The dataSet is the flat source that listEntity fills. Its column metadata also defines
		// the record format that listEntity builds rows into.
		dataSet.setColumns(
			new Column[] {
				column1, column2, column3, column4, column5, column6,
				column7, column8, column9, column10, column11, column12,
				column25, column26, column27,
				column13, column14, column15, column16, column17, column18,
				column19, column20, column20a, column21, column22, column22a, column23, column30a,
				column28, column29, column30,
				column32, column33, column34, column35, column36, column37			
			}
		);
		
		// The pivot view is bound to the flat dataSet here and bound again in afterRefresh.
		taskTdDataSet = new TdDataSet();
		taskTdDataSet.setDataSet(this.dataSet);
		
		//Title and toolbar
		this.setTitle(DataModel.getDefault().getCaption("BOX_TASK"));
		// Hides the base frame's new, save, delete, cancel and filter controls, because this frame
		// never edits rows that way.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		saveAction.setEnabled(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		filterButton.setVisible(false);
		// Hides the toolbar components next to the cancel and delete buttons, so no gaps are left
		// by the hidden buttons.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);
		mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton)-1).setVisible(false);
		
		// Sizes the grid pane in row heights. With 16-pixel rows it becomes 640 by 256 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 16));
		
		mainToolBar.addSeparator();
		allocateButton= new JButton();
		allocateButton.setAction(allocateAction);
		// Clearing the text leaves an icon-only button. The action's SHORT_DESCRIPTION still
		// supplies the tooltip.
		allocateButton.setText("");
		mainToolBar.add(allocateButton);
		generateButton= new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		mainToolBar.add(generateButton);
		
		mainToolBarControlPaddingPanel.setLayout(new BorderLayout());		
		displayAfterGenCheckBox = new JCheckBox();
		displayAfterGenCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
		mainToolBarControlPaddingPanel.add(displayAfterGenCheckBox, BorderLayout.EAST);		
		mainToolBarControlPanel.add(mainToolBarControlPaddingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
				
		//Query Layout Set Up
		titlePanel.setBorder(new TitledBorder(
			null,
			DataModel.getDefault().getCaption("OPTION"),
			TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION,
			null,
			null
		));
		GridBagLayout gbl_titlePanel = new GridBagLayout();
		// Sixteen narrow 5-pixel columns. The fields use columns 1-2, 4-5, 7-8, 10-11 and 13-14,
		// so the free columns 3, 6, 9 and 12 act as spacers between the groups.
		gbl_titlePanel.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		gbl_titlePanel.rowHeights = new int[]{5, 5};
		titlePanel.setLayout(gbl_titlePanel);
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		warehNumLabel.setForeground(SystemColor.activeCaption);
		titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		titlePanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(optionDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		warehNumButton = new JdbButton();
		warehNumButton.setDataSet(optionDataSet);
		warehNumButton.setColumnName("WAREH_NUM");
		warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		java.net.URL u3 = this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		warehNumButton.setIcon(new ImageIcon(u3));
		warehNumPanel.add(warehNumButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setColumns(15);
		warehNameField.setEditable(false);		
		warehNameField.setDataSet(optionDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		locNumLabel = new JLabel();
		locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
		titlePanel.add(locNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		locNumPanel = new JPanel();
		locNumPanel.setLayout(new BorderLayout());
		titlePanel.add(locNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locNumField = new JdbTextField();
		locNumField.setColumns(8);
		locNumField.setDataSet(optionDataSet);
		locNumField.setColumnName("LOC_NUM");
		locNumPanel.add(locNumField);
		locNumButton = new JdbButton();
		locNumButton.setDataSet(optionDataSet);
		locNumButton.setColumnName("LOC_NUM");
		locNumButton.setMargin(new Insets(0, 0, 0, 0));
		locNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		locNumPanel.add(locNumButton, BorderLayout.EAST);		
		
		boxKindLabel = new JLabel();
		boxKindLabel.setForeground(SystemColor.activeCaption);
		boxKindLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_KIND"));			
		titlePanel.add(boxKindLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
		boxKindComboBox = new JdbComboBox();
		boxKindComboBox.setDataSet(optionDataSet);
		boxKindComboBox.setColumnName("BOX_KIND_DESC");
		// The prototype value sets the combo width to that of twelve 'A' characters, not to the
		// longest description.
		boxKindComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',12));
		titlePanel.add(boxKindComboBox, new GridBagConstraints(11, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				
		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("BXN.PROGRESS"));			
		titlePanel.add(progressLabel, new GridBagConstraints(13, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
		progressComboBox = new JdbComboBox();
		progressComboBox.setDataSet(optionDataSet);
		progressComboBox.setColumnName("PROGRESS_DESC");
		progressComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
		titlePanel.add(progressComboBox, new GridBagConstraints(14, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				
		//Filter Layout Set Up
		GridBagLayout gbl_filterModePanel = new GridBagLayout();
		// The rows and columns of height and width 5 frame the filter fields with padding. Rows 1
		// and 3 hold the type and number.
		gbl_filterModePanel.rowHeights = new int[]{5, 0, 5, 0, 5};
		gbl_filterModePanel.columnWidths = new int[]{5, 0, 0, 5};
		filterModePanel.setLayout(gbl_filterModePanel);		
	    relDocTypeLabel = new JLabel();
	    relDocTypeLabel.setForeground(SystemColor.activeCaption);
	    relDocTypeLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_TYPE"));
	    filterModePanel.add(relDocTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    relDocTypeComboBox = new JdbComboBox();
	    relDocTypeComboBox.setDataSet(optionDataSet);
	    relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
	    relDocTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
	    filterModePanel.add(relDocTypeComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));		
		relDocNumLabel = new JLabel();
		relDocNumLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_NUM"));
		filterModePanel.add(relDocNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		relDocNumPanel = new JPanel();
		relDocNumPanel.setLayout(new BorderLayout());
		filterModePanel.add(relDocNumPanel, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		relDocNumField = new JdbTextField();
		relDocNumField.setDataSet(optionDataSet);
		relDocNumField.setColumnName("REL_DOC_NUM");
		relDocNumField.setColumns(8);
		relDocNumField.addMouseListener(new RelDocNumFieldMouseListener());
		relDocNumPanel.add(relDocNumField);
		relDocNumButton = new JdbButton();
		relDocNumButton.setDataSet(optionDataSet);
		relDocNumButton.setColumnName("REL_DOC_NUM");
		relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
		relDocNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		relDocNumPanel.add(relDocNumButton, BorderLayout.EAST);		
		filterPadPanel = new JPanel();
		filterPadPanel.setLayout(new BorderLayout());
		// The filter pad has a vertical weight of 1, so it takes the spare height and keeps the
		// two filter rows at the top.
		filterModePanel.add(filterPadPanel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	/**
	 * Opens the related document on a double click, but only when the type, the resolved unit id
	 * and the number are all present.
	 */
	private class RelDocNumFieldMouseListener extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			if (e.getClickCount()>=2){
				String relDocUnitCode=optionDataSet.getString("REL_DOC_TYPE");
				BigDecimal relDocUnitId=optionDataSet.getBigDecimal("REL_DOC_UNIT_ID");
				String relDocUnitNum=optionDataSet.getString("REL_DOC_NUM");
				if (relDocUnitCode.trim().length()>0&&relDocUnitId!=null&&relDocUnitId.toString().trim().length()>0&&relDocUnitNum.length()>0){
					DocHelper.showByKey(BoxTaskFrame.this, relDocUnitCode, new Object[]{relDocUnitId, relDocUnitNum});
				}
			}
		}

	}

	/**
	 * Sets TASK_BOX on every selected row to the remaining need, REQD_BOX minus PACK_BOX. For
	 * example, REQD 10 and PACK 4 gives TASK 6. If PACK_BOX exceeds REQD_BOX, the difference is
	 * negative and the TASK_BOX validator rejects it.
	 */
	private class AssignAction extends AbstractAction{
		AssignAction(){
			super(DataModel.getDefault().getCaption("ALLOCATE"),null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/allocate.png"))
				);
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (listTable.getSelectedRowCount() <= 0) {
				return;
			}

			DataSet lds = listTable.getDataSet();

			int[] rows = listTable.getSelectedRows();
			DataRow row = null;

			for(int element:rows){
				// Moves the cursor to each selected row, so that setBigDecimal edits that row.
				lds.goToRow(element);
				lds.setBigDecimal("TASK_BOX", lds.getBigDecimal("REQD_BOX").subtract(lds.getBigDecimal("PACK_BOX")));
			}

			// Commits the edit on the last row visited.
			lds.post();
			listTable.clearSelection();

			// Restores the original selection after clearing it, in ascending order. Each added
			// interval fires the selection listener, which re-evaluates Allocate.
			Arrays.sort(rows);

			int i = 0, tmpRow = 0;
			int tmpRowCount=rows.length;
			for (i = 0; i < tmpRowCount; i++) {
				tmpRow = rows[i];
				listTable.addRowSelectionInterval(tmpRow, tmpRow);
			}
			// showStatus posts any pending edit and refreshes the Generate state.
			showStatus();
		}

	}
	
	/**
	 * Sends the pivot rows with a positive TASK_BOX to BoxTask.generate on the worker. On success
	 * it adds each sent TASK_BOX to PACK_BOX and, if asked, opens the created documents.
	 */
	private class GenerateAction extends AbstractAction{
		
		GenerateAction(){
			super(DataModel.getDefault().getCaption("GENERATE"),null);
			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/pass.png"))
				);
			}
			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent e) {
			//validate warehouse
			if (optionDataSet.isNull("WAREH_ID")) {
				warehNameField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("WAREH.WAREH_NUM")
				));
			}
			if (optionDataSet.getString("BOX_KIND").length() == 0) {
				boxKindComboBox.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("BXN.BOX_KIND")
				));
			}
			
			// These values are captured now, on the UI thread, so the background work uses a fixed
			// snapshot of the options.
			final HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("WAREH_ID", optionDataSet.getBigDecimal("WAREH_ID"));
			params.put("LOC_ID", optionDataSet.getBigDecimal("LOC_ID"));			
			params.put("BOX_KIND", optionDataSet.getString("BOX_KIND"));
			params.put("REL_DOC_TYPE", optionDataSet.getString("REL_DOC_TYPE"));
			params.put("PROGRESS", optionDataSet.getString("PROGRESS"));

			RecordFormat rf = new RecordFormat("@");
			
			// The record format follows the pivot's columns, so the records sent to the server
			// carry the spec-expanded values.
			DataSetHelper.saveMetaToRecordFormat(taskTdDataSet, rf);
			final ArrayList<Long> rows=new ArrayList<Long>();
			final RecordSet records = new RecordSet(rf);
			DataRow row = new DataRow(taskTdDataSet);
			
			// Only rows with TASK_BOX above zero are sent. Each row's internal id is kept so the
			// hook can return to the same rows after the call.
			for (taskTdDataSet.first(); taskTdDataSet.inBounds(); taskTdDataSet.next()) {
				if(taskTdDataSet.getBigDecimal("TASK_BOX").compareTo(BigDecimal.ZERO)>0){
					Record r = new Record(rf);				
					taskTdDataSet.getDataRow(row);
					DataSetHelper.saveRowToRecord(row, r);
					records.append(r);
					rows.add(taskTdDataSet.getInternalRow());
				}
			}

			worker.setWorker(
				new WireWorker.Worker() {
					// Runs off the UI thread. A false return from generate becomes an exception
					// carrying the server's message, and the hook then does not run with a result.
					public Object work() throws Throwable {
						VariantHolder vhValidError = new VariantHolder();
						BoxTask boxTask = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxTask.class);
						VariantHolder vhResult = new VariantHolder();
						if (!boxTask.generate(params, records, vhResult, vhValidError)) {
							throw new Exception((String) vhValidError.value);
						}
						return vhResult.value;
					}
				}
			);
			worker.setHook(
				new WireWorker.Hook() {
					public void hook(Object result) {
						// The hook removes itself, so later uses of the shared worker by this
						// frame do not run it again.
						worker.setHook(null);
						for(int i=0;i<rows.size();i++){
							taskTdDataSet.goToInternalRow(rows.get(i));
							taskTdDataSet.editRow();
							// PACK_BOX and TASK_BOX are both read from the pivot view. TASK_BOX is
							// then set to zero so the same boxes are not generated twice.
							taskTdDataSet.setBigDecimal("PACK_BOX", taskTdDataSet.getBigDecimal("PACK_BOX").add(taskTdDataSet.getBigDecimal("TASK_BOX")));
							taskTdDataSet.setBigDecimal("TASK_BOX", BigDecimal.ZERO);
							taskTdDataSet.post();
						}
						// The result is a record set of created documents. The hook reads UNIT_ID
						// and BXN_NUM from each record.
						RecordSet retu=(RecordSet)result;
						if(displayAfterGenCheckBox.isSelected() && retu.recordCount() > 0) {
							// Builds an OR of per-document AND pairs. Two documents give
							// (UNIT_ID=u1 AND BXN_NUM=n1) OR (UNIT_ID=u2 AND BXN_NUM=n2), and that
							// tree opens the BXN document view.
							filterTree.clear();
							filterTree.setRoot(new ConditionJointNode("OR"));
							ConditionJointNode orNode;
							ConditionLeafNode leafNode;
							
							for(int i = 0 ; i < retu.recordCount(); i++) {
								orNode = new ConditionJointNode("AND");
								filterTree.addChildLast(filterTree.getRoot(), orNode);
								
								leafNode = new ConditionLeafNode("UNIT_ID", 1, "=");
								leafNode.setNumber(retu.getRecord(i).getField("UNIT_ID").getNumber());						
								filterTree.addChildLast(orNode, leafNode);
								
								leafNode = new ConditionLeafNode("BXN_NUM", 22, "=");
								leafNode.setString(retu.getRecord(i).getField("BXN_NUM").getString());
								filterTree.addChildLast(orNode, leafNode);
							}
							DocHelper.show(BoxTaskFrame.this,"BXN",filterTree);	
						}
					}
				}
			);
			worker.start();
		}		
	}
	
	//warehNumField listeners
	private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * An empty number clears the warehouse and location fields. Otherwise the number is
		 * resolved to a unit (skipped when the dialog already picked it), the warehouse is loaded
		 * for LOC_ADOPTED and its pick location, and the id, name and location fields are filled
		 * from them.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");				
				dataSet.setAssignedNull("LOC_ADOPTED");
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NUM");
			} else {
				VariantHolder vhResult = new VariantHolder();
				vhResult.value = new TransientRecordSet();
				VariantHolder vhError = new VariantHolder();

				// A lookup is made only when no dialog pick exists or the picked number differs
				// from what was typed.
				if (warehUnitRecord == null || !warehUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					try {
						if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")
							, newValue.toString(), warehouseTypes, true,
							BoxTaskFrame.this, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}

						// The first matching unit is taken, and its stored UNIT_NUM replaces what
						// the user typed.
						warehUnitRecord = ((RecordSet)vhResult.value).getRecord(0);
						//set new value to the warehNumField
						newValue.setString(warehUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Lookup failures are reported against warehNumField, so the focus returns
						// to the field being edited.
						throw new DataAwareException(1004,
								e.getMessage(), column, warehNumField);
					}
				}

				Warehouse wDevice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				vhResult.value = new TransientRecordSet();
				if (!wDevice.get(warehUnitRecord.getField("UNIT_ID").getNumber(), vhResult, vhError)) {
					throw new Exception((String)vhError.value);
				}
				Record endRecord = ((RecordSet)vhResult.value).getRecord(0);
				
				// WAREH_ID is set before the Location lookup below, because that lookup reads it
				// back from the dataset.
				dataSet.setBigDecimal("WAREH_ID", warehUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehUnitRecord.getField("UNIT_NAME").getString());
				dataSet.setString("LOC_ADOPTED", endRecord.getField("LOC_ADOPTED").getString());				
				// LOC_NUM is filled only when the warehouse adopts locations and has a pick
				// location. Otherwise it is nulled together with LOC_ID.
				if (BoolStr.getBoolean(endRecord.getField("LOC_ADOPTED").toString())){
					RecordField lid=endRecord.getField("PCK_LOC_ID");
					if(!lid.isNull()){
						Location end = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
						vhResult.value = new TransientRecordSet();
						if (!end.get(dataSet.getBigDecimal("WAREH_ID"), lid.getNumber(), vhResult, vhError)) {
							throw new Exception((String)vhError.value);						
						}
						// Stored before LOC_NUM is set. When the LOC_NUM validator runs for this
						// value, it finds a matching locationRecord and takes LOC_ID from it
						// instead of querying again.
						locationRecord = ((RecordSet)vhResult.value).getRecord(0);					
						dataSet.setString("LOC_NUM", locationRecord.getField("LOC_NUM").getString());
					} else {
						dataSet.setAssignedNull("LOC_ID");
						dataSet.setAssignedNull("LOC_NUM");
					}
				} else {
					dataSet.setAssignedNull("LOC_ID");
					dataSet.setAssignedNull("LOC_NUM");
				}									
				
				
				// Cleared so the next edit of the number triggers a fresh lookup, unless the
				// dialog sets it again.
				warehUnitRecord = null;
			}
		}

		/**
		 * After a warehouse change, showStatus updates whether the location field can be edited.
		 */
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			showStatus();
		}

	}
	
	private class OptionDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
			} else {
				if (locationRecord == null || !locationRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {
					Location end = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);

					VariantHolder vhResult = new VariantHolder();
					vhResult.value = new TransientRecordSet();
					VariantHolder vhError = new VariantHolder();

					try {
						if (!end.get(dataSet.getBigDecimal("WAREH_ID"), newValue.getString(), vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						locationRecord = ((RecordSet)vhResult.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, locNumField);
					}
				}
				// The finally block clears locationRecord even if setting LOC_ID fails, so a later
				// edit never reuses it.
				try {
					dataSet.setBigDecimal("LOC_ID", locationRecord.getField("LOC_ID").getNumber());
				} finally {
					locationRecord = null;
				}
			}
		}

	}
	
	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

			/**
			 * The dialog is limited to the owner unit from the session environment and to
			 * warehouseTypes. The picked record is kept for the validator, and only its number is
			 * returned as the new value. When the dialog returns null, the method returns null as
			 * well.
			 */
			public Variant customEdit(DataSet dataSet, Column column) {
				RecordSet r;
				
				if ((r = SysOwnerUnitSelectDialog.select(BoxTaskFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), warehouseTypes, null, false, true)) != null) {
					warehUnitRecord = r.getRecord(0);
					Variant retValue = new Variant(Variant.STRING);
					retValue.setString(warehUnitRecord.getField("UNIT_NUM").getString());
					return retValue;
				}
				
				return null;
			}

	}
	
	private class OptionDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

			/**
			 * The dialog lists only the locations of the warehouse currently in WAREH_ID. The
			 * picked record is kept so the LOC_NUM validator can skip its lookup.
			 */
			public Variant customEdit(DataSet dataSet, Column column) {
				RecordSet r;
				
				if ((r = LocationSelectDialog.select(BoxTaskFrame.this, dataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
					locationRecord = r.getRecord(0);
					Variant retValue = new Variant(Variant.STRING);
					retValue.setString(r.getRecord(0).getField("LOC_NUM").getString());
					return retValue;
				}
				
				return null;
			}

	}
	
	private class OptionDataSetRelDocNumColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * An empty number clears the related unit fields. Otherwise the document type must be set.
		 * If the number is unchanged, the method returns and keeps the resolved unit. Any other
		 * number is looked up by owner id and number through the interface for that type.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {			
			if (newValue.toString().length() == 0) {
				optionDataSet.setAssignedNull("REL_DOC_UNIT_ID");
				optionDataSet.setAssignedNull("REL_DOC_UNIT_CODE");
				optionDataSet.setAssignedNull("REL_DOC_UNIT_NAME");
			} else {  
				String relDocType = dataSet.getString("REL_DOC_TYPE");
				if (relDocType.length() == 0) {
					relDocTypeComboBox.requestFocusInWindow();
					throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")
					));
				} 
				// The dataset still holds the old value during validate, so equality means the
				// number did not change.
				if (dataSet.getString("REL_DOC_NUM").equals(newValue.toString())) {
					return;
				}				

				VariantHolder vhResult = new VariantHolder();
				vhResult.value = new TransientRecordSet();
				// The same two-part key, owner unit id plus document number, is passed to
				// whichever interface matches the type.
				Object keys[] = {(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),newValue.toString()};				
				VariantHolder vhError = new VariantHolder();
				try {
					if (relDocType.equals("SLC")) {
						SalesContract sOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContract.class);
				    	// Each interface expects a prepared array of record sets, with four
				    	// entries for some types and three for others. The unit is always read
				    	// from the first record of the first set.
				    	vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
				    		new TransientRecordSet(),
				    		null,
				    		null
				    	};				
												
						if (!sOrder.get(keys, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());
					} else if (relDocType.equals("PRC")) {
						PurchaseReturnContract sOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseReturnContract.class);
				    	vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
				    		new TransientRecordSet(),
				    		null,
				    		null
				    	};				
												
						if (!sOrder.get(keys, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());
					} else if (relDocType.equals("CPR")) {
						VenderComplimentaryNote vdccn = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(VenderComplimentaryNote.class);
				    	vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
				    		new TransientRecordSet(),
				    		null
				    	};				
												
						if (!vdccn.get(keys, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());					
					} else if (relDocType.equals("IBC")) {
						InternalContract ibcOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);
						vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							null,
							null
						};
						if (!ibcOrder.get(keys, vhResult, vhError)) {
							throw new Exception((String) vhError.value);
						}
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());						
					} else if (relDocType.equals("IRC")) {
						InternalReturnContract ircOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);
						vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							null
						};
						if (!ircOrder.get(keys, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());
					} else if (relDocType.equals("TFN")) {
						TransferNote tNote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(TransferNote.class);
						vhResult.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							null
						};
						if (!tNote.get(keys, vhResult, vhError)) {
							throw new Exception((String)vhError.value);
						}
						relDocUnitRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
						optionDataSet.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitRecord.getField("UNIT_ID").getNumber());
						optionDataSet.setString("REL_DOC_UNIT_CODE", relDocUnitRecord.getField("UNIT_CODE").getString());
						optionDataSet.setString("REL_DOC_UNIT_NAME", relDocUnitRecord.getField("UNIT_NAME").getString());
					}
				} catch (Exception e) {
					// Any lookup failure is reported against relDocNumField, leaving the previous
					// unit values as they were.
					throw new DataAwareException(1004,
							e.getMessage(), column, relDocNumField);
				}
				
				relDocUnitRecord = null;
			}
		}

	}
	
	private class OptionDataSetRelDocNumColumnCustomEditListener implements
		ColumnCustomEditListener {

		/**
		 * Requires a warehouse and a document type, showing a message and focusing the missing
		 * field otherwise. It then opens a document dialog for that type, filtered on the shared
		 * filterTree, and returns the picked document's number.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet r;
			
			if (dataSet.getString("WAREH_NUM").length() == 0) {
				JOptionPane.showMessageDialog(
					BoxTaskFrame.this,
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
					getTitle(),
					0
				);
				warehNumField.requestFocusInWindow();
				return null;
			}
			
			String relDocType = dataSet.getString("REL_DOC_TYPE");
			if (relDocType.length() == 0) {
				JOptionPane.showMessageDialog(
					BoxTaskFrame.this,
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")),
					getTitle(),
					0
				);
				relDocTypeComboBox.requestFocusInWindow();
				return null;
			}
			
			// The number field is named after the type. For example, "SLC" gives "SLC_NUM".
			String keyName = relDocType + "_NUM";
			
			// filterTree is shared with the Generate hook. It is cleared and rebuilt here for each
			// use.
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));
			
			//only select effective & unsuspended doc
			ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
			effectiveNode.setString("T");						
			filterTree.addChildLast(filterTree.getRoot(), effectiveNode);
			
			ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED", 22, "=");
			suspendedNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), suspendedNode);
			
			if ((r = DocHelper.select(BoxTaskFrame.this, relDocType, filterTree, false, true)) != null) {
				relDocUnitRecord = r.getRecord(0);
				Variant retValue = new Variant(Variant.STRING);
				retValue.setString(relDocUnitRecord.getField(keyName).getString());				
				return retValue;
			}
			
			return null;
		}
	}
	
	private class OptionDataSetRelDocTypeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {		
			// Clears the unit id and number whenever the type changes, so a number is never looked
			// up under a different type.
			dataSet.setAssignedNull("REL_DOC_UNIT_ID");
			dataSet.setAssignedNull("REL_DOC_NUM");
		}
	}
	
	private class DataSetTaskBoxColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Keeps TASK_BOX between zero and the remaining need. For example, REQD 10 and PACK 4
		 * accepts 0 to 6, while it rejects 7 against the upper bound and -1 against the lower one.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
			
			BigDecimal reqdQty = dataSet.getBigDecimal("REQD_BOX");
			BigDecimal packQty = dataSet.getBigDecimal("PACK_BOX");
			BigDecimal actReqdQty =reqdQty.subtract(packQty);

			if (newValue.getBigDecimal().compareTo(actReqdQty) > 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
					column.getCaption(),
					actReqdQty
				));
			}
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
					column.getCaption(),
					BigDecimal.ZERO
				));
			}
		}

	}
	
	/**
	 * When defaultDays is positive, sets an inclusive range of defaultDays days that ends today. A
	 * value of 7 gives a range from six days ago to today. Each bound is set only if the filter
	 * has that column.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		if (defaultDays > 0) {
			Calendar cal = Calendar.getInstance();
			
			String toDocDate = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toDocDate) != null) {
				filterDataSet.setDate(toDocDate, new Date(cal.getTimeInMillis()));
			}
			
			String fromDocDate = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDocDate) != null) {
				// The calendar still holds the current time here, so the start date is counted
				// back from today, not from the end date.
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filterDataSet.setDate(fromDocDate, new Date(cal.getTimeInMillis()));
			}
		}
	}	
		
	/**
	 * Queries the server with the warehouse id, the document type, the unit id if resolved, and
	 * the number. It then expands each returned line into one row per spec from its EGN_STR.
	 */
	protected Object listEntity(Object queryParams) throws Exception {		
		BoxTask boxTask = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxTask.class);
		VariantHolder vhResult = new VariantHolder();
		vhResult.value = new TransientRecordSet();
		VariantHolder vhValidError = new VariantHolder();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("WAREH_ID", optionDataSet.getBigDecimal("WAREH_ID"));
		// A document type is required. The check runs after the stub and params are built, but
		// before any server call.
		if(optionDataSet.getString("REL_DOC_TYPE").length()==0){
			relDocTypeComboBox.requestFocusInWindow();
			throw new Exception(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
				DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")
			));
		}
		params.put("REL_DOC_TYPE", optionDataSet.getString("REL_DOC_TYPE"));
		// The unit id is sent only once the REL_DOC_NUM validator has resolved it.
		if(!optionDataSet.isNull("REL_DOC_UNIT_ID")){
			params.put("REL_DOC_UNIT_ID", optionDataSet.getBigDecimal("REL_DOC_UNIT_ID"));
		}
		params.put("REL_DOC_NUM", optionDataSet.getString("REL_DOC_NUM"));

		if (!boxTask.list(params, queryParams, vhResult, vhValidError)) {
			throw new Exception((String) vhValidError.value);
		}
		RecordSet rs = (RecordSet) vhResult.value;
		RecordSet newRs;
		Record lineRcd,spcRcd;
		RecordFormat rf;
		BigDecimal egnStrTable[][];
		
		rf = new RecordFormat("@");
		// The new record set follows dataSet's columns, so the result can load into the dataSet
		// that backs the pivot.
		DataSetHelper.saveMetaToRecordFormat(this.dataSet, rf);
		newRs = new RecordSet(rf);

		for (int i = 0; i < rs.recordCount(); i++) {
			lineRcd = rs.getRecord(i);
			// Each entry of the split table is a pair of spec id and quantity. A line whose split
			// yields no pairs adds no rows.
			egnStrTable=SpecHelper.splitEigenString((lineRcd.getField("EGN_STR").getString()));
			
			// Copies the line once per pair, changing only SPEC_ID and QTY. For example, a line
			// with two specs becomes two rows that differ only in those fields.
			for(int j=0;j<egnStrTable.length;j++){
				spcRcd = newRs.append();
				spcRcd.copyFrom(lineRcd, null);
				spcRcd.getField("SPEC_ID").setNumber(egnStrTable[j][0]);
				spcRcd.getField("QTY").setNumber(egnStrTable[j][1]);
				
				spcRcd.post();
			}			
			newRs.post();
		}

		return newRs;		
	}
	
	protected void afterRefresh() {
		listTable.setDataSet(null); //detach the table before rebinding the task view
		// Binding again makes the pivot take its rows from the refreshed dataSet before the grid
		// is attached to it.
		taskTdDataSet.setDataSet(dataSet);
		listTable.setDataSet(taskTdDataSet);
	}
}
