/*
 * Shows one customer repair record, picked by shop and CRA number, and moves it through remote
 * check, uncheck, process and unprocess calls on CustomerRepairApplication. On first open a
 * background job fills the code lookup sets, preselects the shop from the cash register lookup and
 * checks the user's permission. The frame closes itself if any of that fails or permission is
 * refused. The open job, the search and the four actions all share one VisibleWireWorker: each
 * sets a worker and a hook, then starts it, and the hook updates repairDataSet, flowDataSet and
 * the enabled controls. Editable columns resolve typed or picked codes to unit and product records
 * through listeners that share single-use cached records.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.repair.intf.CustomerRepairApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CustomerRepairProcessFrame extends FunctionFrame {
	/**
	 * Toolbar actions. Check, uncheck, process and unprocess are switched on and off by
	 * updateButtonStates from the loaded record's state. Close and search are never disabled by
	 * this class.
	 */
	private CloseAction closeAction = new CloseAction();

	private SearchAction searchAction = new SearchAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private ProcessAction processAction = new ProcessAction();

	private UnprocessAction unprocessAction = new UnprocessAction();

	/**
	 * Single-row search data set with SHOP_ID, SHOP_CODE, SHOP_NUM and SHOP_NAME. The code and
	 * number columns resolve a shop unit through their listeners and fill the other columns.
	 * SHOP_ID is the value the search sends and the value it requires.
	 */
	private StorageDataSet shopDataSet;

	/**
	 * This and the lookup sets that follow hold CODE and DESCRIPTION rows and stay empty until
	 * applyInitialData loads them from the code lists fetched at open. The pick lists on the
	 * repair and flow columns read their descriptions from these sets, so descriptions are blank
	 * before that load. flagCodeDataSet, loaded from the BOOLEAN list, serves EFFECTIVE, SUSPENDED
	 * and CANCELLED together.
	 */
	private StorageDataSet flagCodeDataSet;

	private StorageDataSet rcvModeDataSet;

	private StorageDataSet procModeDataSet;

	private StorageDataSet delivModeDataSet;

	private StorageDataSet trblKindDataSet;

	private StorageDataSet repRsltDataSet;

	private StorageDataSet repTypeDataSet;

	private StorageDataSet progressDataSet;

	/**
	 * Holds the loaded repair record. A search replaces its row wholesale, and loadRepairRecord
	 * refreshes the row in place after each action. Its SHOP_ID and CRA_NUM, not the search
	 * fields, are what every action sends.
	 */
	private StorageDataSet repairDataSet;

	/**
	 * Holds one blank row for the next processing step: mode, next unit, next warehouse and
	 * remarks. It is emptied and given a fresh row after a search and after each process or
	 * unprocess. Its contents reach the server only through ProcessAction.
	 */
	private StorageDataSet flowDataSet;

	/**
	 * Besides holding the buttons, the toolbar is passed to attachDesktop on open and is used to
	 * find the top-level window when the frame closes.
	 */
	private JToolBar toolBar;

	private JButton closeButton;

	private JButton searchButton;

	private JButton checkButton;

	private JButton uncheckButton;

	private JButton processButton;

	private JButton unprocessButton;

	/**
	 * Holds searchPanel at the top and detailPanel in the centre, and is passed with the toolbar
	 * to attachDesktop on first open.
	 */
	private JPanel mainPanel;

	private JPanel detailPanel;

	private JPanel searchPanel;

	private JPanel repairInfoPanel;

	private JPanel processInfoPanel;

	/**
	 * Never receives any child. Its only other use is as the panel given to the worker in
	 * attachDesktop.
	 */
	private JPanel bottomPanel;

	private JLabel shopNumLabel;

	private JdbTextField shopNameField;

	private JLabel shopNameLabel;

	private JdbTextField shopNumField;

	private JLabel craNumLabel;

	private JPanel craNumPanel;

	private JTextField craNumField;

	private JButton craNumButton;

	private JdbTextField prodCodeField;

	private JLabel prodCodeLabel;

	private JdbTextField prodNameField;

	private JLabel prodNameLabel;

	private JdbTextField custNumField;

	private JLabel custNumLabel;

	private JdbTextField custNameField;

	private JLabel custNameLabel;

	private JdbTextField cardNumField;

	private JLabel cardNumLabel;

	private JdbTextField custTelField;

	private JdbTextField rcvModeDescField;

	private JLabel custTelLabel;

	private JLabel rcvModeLabel;

	private JdbTextField delivModeDescField;

	private JLabel delivModeLabel;

	private JdbTextField delivPstdField;

	private JLabel delivPstdLabel;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField delivDistField;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	private JLabel trblKindLabel;

	private JdbTextField trblKindDescField;

	private JLabel trblTypeLabel;

	private JdbTextField trblTypeDescField;

	private JLabel trblNameLabel;

	private JdbTextField trblNameField;

	private JLabel trblDescLabel;

	private JdbTextField trblDescField;

	private JLabel estFeeLabel;

	private JdbTextField estFeeField;

	private JLabel paidInAdvLabel;

	private JdbTextField paidInAdvField;

	private JLabel curStepNumLabel;

	private JdbTextField curStepNumField;

	private JLabel dutyUnitNumLabel;

	private JdbTextField dutyUnitNumField;

	private JLabel dutyUnitNameLabel;

	private JdbTextField dutyUnitNameField;

	private JLabel progressLabel;

	private JdbTextField progressDescField;

	private JPanel nextUnitPanel;

	/**
	 * Selects the process mode on the flow row. ProcessAction refuses to run while it has no
	 * selection. The chosen code decides which other process inputs FlowDataSetDataChangeListener
	 * enables.
	 */
	private JdbComboBox procModeCombo;

	private JLabel procModeLabel;

	private JdbComboBox repTypeCombo;

	private JLabel repTypeLabel;

	private JdbComboBox repRsltCombo;

	private JLabel repRsltLabel;

	private JdbTextField repFeeField;

	private JLabel repFeeLabel;

	private JdbTextField repDescField;

	private JLabel repDescLabel;

	private JLabel nextUnitCodeLabel;

	private JdbTextField nextUnitCodeField;

	private JdbButton nextUnitButton;

	private JLabel nextUnitNameLabel;

	private JdbTextField nextUnitNameField;

	private JLabel nextWarehNumLabel;

	private JPanel nextWarehPanel;

	private JdbTextField nextWarehNumField;

	private JdbButton nextWarehButton;

	private JLabel nextWarehNameLabel;

	private JdbTextField nextWarehNameField;

	private JLabel remarksLabel;

	private JdbTextField remarksField;

	private JPanel spacerPanel;

	private JLabel shopCodeLabel;

	private JdbTextField shopCodeField;

	private JdbButton shopCodeButton;

	private JPanel shopNumPanel;

	private JPanel shopCodePanel;

	private JdbButton shopNumButton;

	/**
	 * Makes the open-time setup in ThisInternalFrameListener run once. It is cleared in the open
	 * hook whatever the outcome.
	 */
	private boolean firstOpen = true;

	/**
	 * One worker shared by the open job, the search and all four actions. Each caller replaces the
	 * worker and the hook before calling start, so a hook set for one call is not kept for the
	 * next. The open job's corrector and resumer stay installed until clearWireHandlers removes
	 * them.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Unit record cached between a shop custom edit and the validate that follows it. customEdit
	 * stores the picked unit. validate then finds its code or number equal to the new value, skips
	 * the remote lookup, uses the record and sets this field back to null.
	 */
	private Record shopUnitRecord = null;

	/**
	 * The same single-use cache for the product lookup. The validator fills it after a lookup and
	 * clears it once PROD_ID and PROD_NAME are written.
	 */
	private Record prodRecord = null;

	/**
	 * Single-use caches for the next unit and next warehouse pickers. Each is filled by its
	 * column's customEdit and then consumed and cleared by the matching validate.
	 */
	private Record nextUnitRecord = null;

	private Record nextWarehRecord = null;

	/**
	 * Re-entry guard that is true only while the product validator is writing PROD_ID and
	 * PROD_NAME.
	 */
	private boolean updatingProd = false;

	/**
	 * Result of the permission check run during the open job. When it is false, the open hook
	 * closes the frame instead of enabling anything.
	 */
	private boolean hasPermission = false;

	/**
	 * Refreshes the current repair row from an action's result. Only the first record of the first
	 * returned record set is used. When that record is null, the row is left as it was.
	 */
	private void loadRepairRecord(Object data) {
		Object unused = null;
		// data is the array that the action's work method returned. Indexes 1 and 2 of it are not
		// read here.
		Record record = ((RecordSet[]) data)[0].getRecord(0);

		if (record != null) {
			DataSetHelper.loadRowFromRecord(repairDataSet, record, true);
			// Merging makes the freshly loaded values the row's unchanged state, so they are not
			// treated as pending edits alongside later typing.
			repairDataSet.mergeChanges(true);
			// Re-selects the row the data set is already on, using its own current index.
			repairDataSet.goToRow(repairDataSet.getLongRow());
		}
	}

	/**
	 * Asks the security helper whether the current user may run CUSTOMER_REPAIR_PROCESS and stores
	 * the answer in hasPermission. It runs inside the open job, after fetchInitialData. The open
	 * hook reads the flag once applyInitialData has finished.
	 */
	private void checkUserPermission() throws Exception {
		VariantHolder failureReason = new VariantHolder();

		hasPermission = SysUserPaHelper
				.validate(null, "CUSTOMER_REPAIR_PROCESS", Global.UNKNOWN_ID,
						failureReason);
	}

	/**
	 * Enables controls from PROGRESS, SUSPENDED and CANCELLED. A record that is suspended or
	 * cancelled always has every action disabled. A null PROGRESS also leaves every action
	 * disabled.
	 */
	private void updateButtonStates() {
		// The progress codes CN, CK and RP are the only ones this frame acts on. The selection
		// dialog in CraNumButtonActionListener offers only records in those states that are also
		// neither suspended nor cancelled.
		String progress = repairDataSet.getString("PROGRESS");
		boolean suspended = BoolStr
				.getBoolean(repairDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr
				.getBoolean(repairDataSet.getString("CANCELLED"));

		// CN: only check is offered, and every processing input stays disabled.
		if ("CN".equals(progress) && !suspended && !cancelled) {
			this.checkAction.setEnabled(true);
			this.uncheckAction.setEnabled(false);
			this.processAction.setEnabled(false);
			this.unprocessAction.setEnabled(false);
			this.procModeCombo.setEnabled(false);
			this.repTypeCombo.setEnabled(false);
			this.repRsltCombo.setEnabled(false);
			this.repFeeField.setEnabled(false);
			this.repDescField.setEnabled(false);
			this.nextUnitCodeField.setEnabled(false);
			this.nextUnitButton.setEnabled(false);
			this.nextWarehNumField.setEnabled(false);
			this.nextWarehButton.setEnabled(false);
			this.remarksField.setEnabled(false);
		} else if (("CK".equals(progress) || "RP".equals(progress))
				&& !suspended && !cancelled) {
			// CK or RP: check is off and process is on. CUR_STEP_NUM decides which reversal is
			// offered: uncheck at step 0 and unprocess above 0. For example, RP at step 2 enables
			// unprocess and disables uncheck, and CK at step 0 does the reverse.
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(repairDataSet.getBigDecimal(
					"CUR_STEP_NUM").compareTo(BigDecimal.ZERO) == 0);
			this.processAction.setEnabled(true);
			this.unprocessAction.setEnabled(repairDataSet.getBigDecimal(
					"CUR_STEP_NUM").compareTo(BigDecimal.ZERO) > 0);
			// Every processing input is enabled here. FlowDataSetDataChangeListener narrows them
			// again by process mode on the flow data set's next data change.
			this.procModeCombo.setEnabled(true);
			this.repTypeCombo.setEnabled(true);
			this.repRsltCombo.setEnabled(true);
			this.repFeeField.setEnabled(true);
			this.repDescField.setEnabled(true);
			this.nextUnitCodeField.setEnabled(true);
			this.nextUnitButton.setEnabled(true);
			this.nextWarehNumField.setEnabled(true);
			this.nextWarehButton.setEnabled(true);
			this.remarksField.setEnabled(true);
		} else {
			// Any progress code other than CN, CK and RP also lands here, with all four actions
			// and all inputs disabled.
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.processAction.setEnabled(false);
			this.unprocessAction.setEnabled(false);
			this.procModeCombo.setEnabled(false);
			this.repTypeCombo.setEnabled(false);
			this.repRsltCombo.setEnabled(false);
			this.repFeeField.setEnabled(false);
			this.repDescField.setEnabled(false);
			this.nextUnitCodeField.setEnabled(false);
			this.nextUnitButton.setEnabled(false);
			this.nextWarehNumField.setEnabled(false);
			this.nextWarehButton.setEnabled(false);
			this.remarksField.setEnabled(false);
		}
	}

	/**
	 * Runs on the worker during open and gathers everything applyInitialData needs into one array.
	 * Slots 0 to 7 hold the code lists for the lookup sets, in the order applyInitialData reads
	 * them. Slot 8 holds the cash register's record set, or null. The two methods must keep the
	 * same index layout.
	 */
	private Object fetchInitialData() throws Exception {
		VariantHolder record = new VariantHolder();
		record.value = new TransientRecordSet();
		VariantHolder failureReason = new VariantHolder();
		// Ten slots are allocated, and only indexes 0 through 8 are filled.
		Object[] params = new Object[10];

		params[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		params[1] = SysCodeHelper.getRecordSet("CRA_PROG");
		params[2] = SysCodeHelper.getRecordSet("CRA_RCV_MODE");
		params[3] = SysCodeHelper.getRecordSet("CRA_DELIV_MODE");
		params[4] = SysCodeHelper.getRecordSet("CRA_TRBL_KIND");
		params[5] = SysCodeHelper.getRecordSet("CRA_PROC_MODE");
		params[6] = SysCodeHelper.getRecordSet("CRA_REP_TYPE");
		params[7] = SysCodeHelper.getRecordSet("CRA_REP_RSLT");

		// Arguments for CashRegister.get: this machine's id, the owner id and, only when the
		// CASHIER_SHOP_EMPLOYEE_BINDING parameter reads true, the current user id. Otherwise the
		// third entry is null.
		Object[] cashRegisterParams = new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				BoolStr
						.getBoolean(SysParameterHelper
								.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
						.getDefaultConsumer().getEnv("USER_ID")
						: null };

		// A false return puts null in slot 8, and applyInitialData then gives the shop data set an
		// empty row instead of a preselected shop.
		if (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(CashRegister.class).get(
				cashRegisterParams, record, failureReason))
			params[8] = (RecordSet) record.value;
		else
			params[8] = null;

		return params;
	}

	/**
	 * Runs in the open hook and loads each fetched code list into its lookup set, then fills the
	 * shop data set. An exception here is caught by that hook, which shows it and closes the
	 * frame.
	 */
	private void applyInitialData(Object data) {
		Object[] params = (Object[]) data;

		DataSetHelper.loadFromRecordSet(this.flagCodeDataSet,
				(RecordSet) params[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet,
				(RecordSet) params[1]);
		DataSetHelper.loadFromRecordSet(this.rcvModeDataSet,
				(RecordSet) params[2]);
		DataSetHelper.loadFromRecordSet(this.delivModeDataSet,
				(RecordSet) params[3]);
		DataSetHelper.loadFromRecordSet(this.trblKindDataSet,
				(RecordSet) params[4]);
		DataSetHelper.loadFromRecordSet(this.procModeDataSet,
				(RecordSet) params[5]);
		DataSetHelper.loadFromRecordSet(this.repTypeDataSet,
				(RecordSet) params[6]);
		DataSetHelper.loadFromRecordSet(this.repRsltDataSet,
				(RecordSet) params[7]);
		// With a cash register record, the shop comes preselected. Without one, an empty row is
		// inserted so the shop fields have a row to edit. SHOP_ID then stays null until the user
		// resolves a shop, and the search requires one.
		if (params[8] != null)
			DataSetHelper.loadFromRecordSet(this.shopDataSet,
					(RecordSet) params[8]);
		else
			this.shopDataSet.insertRow(false);
	}

	/**
	 * Builds every data set and control. An exception from buildComponents is only printed, so the
	 * frame can end up partly built.
	 */
	public CustomerRepairProcessFrame() {
		super();
		setBounds(0, 0, 720, 540);

		try {
			buildComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// pack sizes the frame to its layout's preferred size, replacing the 720 by 540 bounds set
		// above.
		pack();
	}

	/**
	 * Removes the hook, corrector and resumer from the shared worker. The open job installs a
	 * corrector and a resumer that close the frame. The open hook clears them so a later failed
	 * search or action does not close the frame as well. The search hook also calls this. The
	 * other action hooks do not need to, because each action sets a new hook before starting.
	 */
	private void clearWireHandlers() {
		this.wireWorker.setHook(null);
		this.wireWorker.setCorrector(null);
		this.wireWorker.setResumer(null);
	}

	/**
	 * Creates the data sets with their columns and listeners, then the toolbar and three panels of
	 * bound controls. The lookup sets are constructed before the repair and flow columns because
	 * the pick list descriptors capture those set references when they are created. Building a
	 * descriptor earlier would capture a null field.
	 */
	private void buildComponents() throws Exception {
		this.shopDataSet = new StorageDataSet();
		Column shopIdColumn = new Column();

		shopIdColumn.setModel("SHOP.SHOP_ID");

		Column shopCodeColumn = new Column();

		// The custom edit listener supplies a value picked from a dialog, and the change listener
		// then validates it the same way as a typed code.
		shopCodeColumn
				.addColumnChangeListener(new ShopDataSetShopCodeColumnChangeListener());
		shopCodeColumn
				.addColumnCustomEditListener(new ShopDataSetShopCodeColumnCustomEditListener());
		shopCodeColumn.setModel("SHOP.SHOP_CODE");

		Column shopNumColumn = new Column();

		// The number column works like the code column, so resolving either one fills SHOP_ID and
		// the other fields.
		shopNumColumn
				.addColumnChangeListener(new ShopDataSetShopNumColumnChangeListener());
		shopNumColumn
				.addColumnCustomEditListener(new ShopDataSetShopNumColumnCustomEditListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();

		shopNameColumn.setModel("SHOP.SHOP_NAME");

		this.shopDataSet.setColumns(new Column[] { shopIdColumn,
				shopCodeColumn, shopNumColumn, shopNameColumn });
		// Opened straight away so the search fields bound to it have a live data set.
		// applyInitialData later loads or inserts its row.
		this.shopDataSet.open();
		this.rcvModeDataSet = new StorageDataSet();
		this.delivModeDataSet = new StorageDataSet();
		this.trblKindDataSet = new StorageDataSet();
		this.repRsltDataSet = new StorageDataSet();
		this.repTypeDataSet = new StorageDataSet();
		this.procModeDataSet = new StorageDataSet();
		this.flagCodeDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();
		this.repairDataSet = new StorageDataSet();

		Column repCraIdColumn = new Column();

		// This is the repair record's SHOP_ID, which every action reads and sends together with
		// CRA_NUM.
		repCraIdColumn.setModel("CRA.SHOP_ID");
		repCraIdColumn.setVisible(0);

		Column repShopNumColumn = new Column();

		repShopNumColumn.setModel("SHOP.SHOP_NUM");

		Column repShopNameColumn = new Column();

		repShopNameColumn.setModel("SHOP.SHOP_NAME");

		Column craNumColumn = new Column();

		craNumColumn.setModel("CRA.CRA_NUM");

		Column docDateColumn = new Column();

		docDateColumn.setModel("CRA.DOC_DATE");

		Column openFsclDateColumn = new Column();

		openFsclDateColumn.setModel("CRA.OPEN_FSCL_DATE");

		Column clsFsclDateColumn = new Column();

		clsFsclDateColumn.setModel("CRA.CLS_FSCL_DATE");

		Column unitIdColumn = new Column();

		unitIdColumn.setModel("CRA.UNIT_ID");
		unitIdColumn.setVisible(0);
		unitIdColumn.setScale(0);

		Column ownerCodeColumn1 = new Column();

		ownerCodeColumn1.setModel("SYS_UNIT.UNIT_CODE");
		ownerCodeColumn1.setVisible(0);

		Column ownerNameColumn1 = new Column();

		ownerNameColumn1.setModel("SYS_UNIT.UNIT_NAME");
		ownerNameColumn1.setVisible(0);

		Column prodIdColumn = new Column();

		prodIdColumn.setModel("CRA.PROD_ID");
		prodIdColumn.setVisible(0);

		Column prodCodeColumn = new Column();

		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		// A change to PROD_CODE resolves the product and fills PROD_ID and PROD_NAME through
		// MasterDataSetProdCodeColumnChangeListener.
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn
				.addColumnChangeListener(new MasterDataSetProdCodeColumnChangeListener());

		Column prodNameColumn = new Column();

		prodNameColumn.setModel("PRODUCT.PROD_NAME");
		prodNameColumn.setEditable(false);

		Column custIdColumn = new Column();

		custIdColumn.setModel("CRA.CUST_ID");
		custIdColumn.setVisible(0);

		Column custNumColumn = new Column();

		custNumColumn.setModel("CUST.CUST_CODE");
		custNumColumn.setCustomEditable(true);

		Column custNameColumn = new Column();

		custNameColumn.setModel("CUST.CUST_NAME");
		custNameColumn.setEditable(false);

		Column custOwnerIdColumn = new Column();

		custOwnerIdColumn.setModel("CRA.CUST_OWNER_ID");
		custOwnerIdColumn.setVisible(0);

		Column ownerCodeColumn2 = new Column();

		ownerCodeColumn2.setModel("CUST_OWNER.CUST_OWNER_CODE");
		ownerCodeColumn2.setVisible(0);

		Column ownerNameColumn2 = new Column();

		ownerNameColumn2.setModel("CUST_OWNER.CUST_OWNER_NAME");
		ownerNameColumn2.setVisible(0);

		Column cardNumColumn = new Column();

		cardNumColumn.setModel("CRA.CARD_NUM");

		Column custTelNumColumn = new Column();

		custTelNumColumn.setModel("CRA.CUST_TEL_NUM");

		Column craRcvModeColumn = new Column();

		craRcvModeColumn.setModel("CRA.CRA_RCV_MODE");
		craRcvModeColumn.setVisible(0);

		Column descrColumn1 = new Column();

		descrColumn1.setModel("SYS_CODE_DESC.CRA_RCV_MODE_DESC");
		// The pick list ties this description column to the code column CRA_RCV_MODE. The code is
		// matched against CODE in rcvModeDataSet, and the matching DESCRIPTION is shown. The other
		// description columns below follow the same pattern, each with its own lookup set and code
		// column.
		descrColumn1.setPickList(new PickListDescriptor(this.rcvModeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CRA_RCV_MODE" }, "DESCRIPTION", true));

		Column craDelivModeColumn = new Column();

		craDelivModeColumn.setModel("CRA.CRA_DELIV_MODE");
		craDelivModeColumn.setVisible(0);

		Column descrColumn2 = new Column();

		descrColumn2.setModel("SYS_CODE_DESC.CRA_DELIV_MODE_DESC");
		descrColumn2.setPickList(new PickListDescriptor(
				this.delivModeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CRA_DELIV_MODE" }, "DESCRIPTION", true));

		Column delivPstdColumn = new Column();

		delivPstdColumn.setModel("CRA.DELIV_PSTD");

		Column delivPvnColumn = new Column();

		delivPvnColumn.setModel("CRA.DELIV_PVN");

		Column delivCtyColumn = new Column();

		delivCtyColumn.setModel("CRA.DELIV_CTY");

		Column delivDistColumn = new Column();

		delivDistColumn.setModel("CRA.DELIV_DIST");

		Column delivAddrColumn = new Column();

		delivAddrColumn.setModel("CRA.DELIV_ADDR");

		Column trblKindColumn = new Column();

		trblKindColumn.setModel("CRA.TRBL_KIND");
		trblKindColumn.setVisible(0);

		Column descrColumn3 = new Column();

		descrColumn3.setModel("SYS_CODE_DESC.CRA_TRBL_KIND_DESC");
		descrColumn3.setPickList(new PickListDescriptor(
				this.trblKindDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "TRBL_KIND" }, "DESCRIPTION", true));

		Column trblTypeColumn = new Column();

		trblTypeColumn.setModel("CRA.TRBL_TYPE");
		trblTypeColumn.setVisible(0);

		Column trblTypeColumn2 = new Column();

		trblTypeColumn2.setModel("TRBL_TYPE.TRBL_NAME");

		Column trblDescColumn = new Column();

		trblDescColumn.setModel("CRA.TRBL_DESC");

		Column estFeeColumn = new Column();

		estFeeColumn.setModel("CRA.EST_FEE");

		Column paidInAdvColumn = new Column();

		paidInAdvColumn.setModel("CRA.PAID_IN_ADV");

		Column repRsltColumn = new Column();

		repRsltColumn.setModel("CRA.REP_RSLT");
		repRsltColumn.setVisible(0);

		Column repRsltDescrColumn = new Column();

		repRsltDescrColumn.setModel("SYS_CODE_DESC.CRA_REP_RSLT_DESC");
		// This column is bound to repRsltCombo, so choosing a description there writes the
		// matching CODE back into REP_RSLT. repTypeDescrColumn does the same for REP_TYPE through
		// repTypeCombo.
		repRsltDescrColumn
				.setPickList(new PickListDescriptor(this.repRsltDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "REP_RSLT" }, "DESCRIPTION", true));

		Column repTypeColumn = new Column();

		repTypeColumn.setModel("CRA.REP_TYPE");
		repTypeColumn.setVisible(0);

		Column repTypeDescrColumn = new Column();

		repTypeDescrColumn.setModel("SYS_CODE_DESC.CRA_REP_TYPE_DESC");
		repTypeDescrColumn.setPickList(new PickListDescriptor(
				this.repTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "REP_TYPE" }, "DESCRIPTION", true));

		Column repDescColumn = new Column();

		repDescColumn.setModel("CRA.REP_DESC");

		Column repFeeColumn = new Column();

		repFeeColumn.setModel("CRA.REP_FEE");

		Column stlValColumn = new Column();

		stlValColumn.setModel("CRA.STL_VAL");

		Column curStepColumn = new Column();

		// CUR_STEP_NUM decides in updateButtonStates whether uncheck (step 0) or unprocess (step
		// above 0) is offered.
		curStepColumn.setModel("CRA.CUR_STEP_NUM");

		Column crtOprIdColumn = new Column();

		crtOprIdColumn.setModel("CRA.OPR_ID");
		crtOprIdColumn.setVisible(0);

		Column oprNumColumn = new Column();

		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();

		oprNameColumn.setModel("OPR.OPR_NAME");

		Column crtTimeColumn = new Column();

		crtTimeColumn.setModel("CRA.OP_TIME");

		Column chkrIdColumn = new Column();

		chkrIdColumn.setModel("CRA.CHKR_ID");
		chkrIdColumn.setVisible(0);

		Column chkrNumColumn = new Column();

		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();

		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();

		chkTimeColumn.setModel("CRA.CHK_TIME");

		Column effectiveColumn = new Column();

		effectiveColumn.setModel("CRA.EFFECTIVE");
		effectiveColumn.setVisible(0);

		Column effectiveDescrColumn = new Column();

		effectiveDescrColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// EFFECTIVE, SUSPENDED and CANCELLED all take their descriptions from the one
		// flagCodeDataSet.
		effectiveDescrColumn.setPickList(new PickListDescriptor(
				this.flagCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

		Column progressColumn = new Column();

		// PROGRESS holds the raw state code that updateButtonStates tests. PROGRESS_DESC shows its
		// text from progressDataSet.
		progressColumn.setModel("CRA.PROGRESS");
		progressColumn.setVisible(0);

		Column progressDescrColumn = new Column();

		progressDescrColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		progressDescrColumn.setPickList(new PickListDescriptor(
				this.progressDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));

		Column suspendedColumn = new Column();

		// SUSPENDED and CANCELLED are read with BoolStr.getBoolean in updateButtonStates, and if
		// either is true every action is disabled.
		suspendedColumn.setModel("CRA.SUSPENDED");
		suspendedColumn.setVisible(0);

		Column suspendedDescrColumn = new Column();

		suspendedDescrColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		suspendedDescrColumn.setPickList(new PickListDescriptor(
				this.flagCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));

		Column cancelledColumn = new Column();

		cancelledColumn.setModel("CRA.CANCELLED");
		cancelledColumn.setVisible(0);

		Column cancelledDescrColumn = new Column();

		cancelledDescrColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		cancelledDescrColumn.setPickList(new PickListDescriptor(
				this.flagCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));

		Column repRemarksColumn = new Column();

		repRemarksColumn.setModel("CRA.REMARKS");

		Column dutyUnitIdColumn = new Column();

		dutyUnitIdColumn.setModel("CRA_FLOW.DUTY_UNIT_ID");
		dutyUnitIdColumn.setVisible(0);

		Column dutyUnitNumColumn = new Column();

		dutyUnitNumColumn.setModel("DUTY_UNIT.DUTY_UNIT_NUM");

		Column dutyUnitNameColumn = new Column();

		dutyUnitNameColumn.setModel("DUTY_UNIT.DUTY_UNIT_NAME");
		this.repairDataSet.setColumns(new Column[] { repCraIdColumn,
				repShopNumColumn, repShopNameColumn, craNumColumn,
				docDateColumn, openFsclDateColumn, clsFsclDateColumn,
				unitIdColumn, ownerCodeColumn1, ownerNameColumn1,
				dutyUnitIdColumn, dutyUnitNumColumn, dutyUnitNameColumn,
				prodIdColumn, prodCodeColumn, prodNameColumn, custIdColumn,
				custNumColumn, custNameColumn, custOwnerIdColumn,
				ownerCodeColumn2, ownerNameColumn2, cardNumColumn,
				custTelNumColumn, craRcvModeColumn, descrColumn1,
				craDelivModeColumn, descrColumn2, delivPstdColumn,
				delivPvnColumn, delivCtyColumn, delivDistColumn,
				delivAddrColumn, trblKindColumn, descrColumn3, trblTypeColumn,
				trblTypeColumn2, trblDescColumn, estFeeColumn, paidInAdvColumn,
				repRsltColumn, repRsltDescrColumn, repTypeColumn,
				repTypeDescrColumn, repDescColumn, repFeeColumn, stlValColumn,
				curStepColumn, crtOprIdColumn, oprNumColumn, oprNameColumn,
				crtTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn,
				chkTimeColumn, effectiveColumn, effectiveDescrColumn,
				progressColumn, progressDescrColumn, suspendedColumn,
				suspendedDescrColumn, cancelledColumn, cancelledDescrColumn,
				repRemarksColumn });
		this.repairDataSet.open();
		this.flowDataSet = new StorageDataSet();
		// Every data change on the flow data set reapplies the process-mode rule in
		// FlowDataSetDataChangeListener.
		this.flowDataSet
				.addDataChangeListener(new FlowDataSetDataChangeListener());

		Column flowProcModeColumn = new Column();

		flowProcModeColumn.setModel("CRA_FLOW.CRA_PROC_MODE");
		flowProcModeColumn.setVisible(0);

		Column descrColumn4 = new Column();

		descrColumn4.setModel("SYS_CODE_DESC.CRA_PROC_MODE_DESC");
		// Picking a mode in procModeCombo writes its CODE into CRA_PROC_MODE. The data change
		// listener compares that code with T.
		descrColumn4.setPickList(new PickListDescriptor(this.procModeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CRA_PROC_MODE" }, "DESCRIPTION", true));

		Column flowNextUnitIdColumn = new Column();

		// NEXT_UNIT_ID is set only by the next unit code listener. The warehouse picker and
		// validator refuse to work while it is null or zero.
		flowNextUnitIdColumn.setModel("CRA_FLOW.NEXT_UNIT_ID");

		Column nextUnitCodeColumn = new Column();

		nextUnitCodeColumn.setModel("NEXT_UNIT.NEXT_UNIT_CODE");
		// The custom edit picks a unit from the hierarchy dialog, and the change listener resolves
		// typed codes and fills NEXT_UNIT_ID and NEXT_UNIT_NAME.
		nextUnitCodeColumn
				.addColumnCustomEditListener(new FlowDataSetNextUnitCodeColumnCustomEditListener());
		nextUnitCodeColumn
				.addColumnChangeListener(new FlowDataSetNextUnitCodeColumnChangeListener());

		Column nextUnitNameColumn = new Column();

		nextUnitNameColumn.setModel("NEXT_UNIT.NEXT_UNIT_NAME");

		Column nextWarehIdColumn = new Column();

		nextWarehIdColumn.setModel("CRA_FLOW.NEXT_WAREH_ID");

		Column nextWarehNumColumn = new Column();

		nextWarehNumColumn.setModel("NEXT_WAREH.NEXT_WAREH_NUM");
		// Warehouse lookups are limited to warehouses under the chosen next unit, so the next unit
		// has to be set first.
		nextWarehNumColumn
				.addColumnCustomEditListener(new FlowDataSetNextWarehNumColumnCustomEditListener());
		nextWarehNumColumn
				.addColumnChangeListener(new FlowDataSetNextWarehNumColumnChangeListener());

		Column nextWarehNameColumn = new Column();

		nextWarehNameColumn.setModel("NEXT_WAREH.NEXT_WAREH_NAME");

		Column flowRemarksColumn = new Column();

		// Remarks for the step are edited on the flow row and sent with it by ProcessAction. The
		// repair row has its own, separate REMARKS column.
		flowRemarksColumn.setModel("CRA.REMARKS");
		this.flowDataSet.setColumns(new Column[] { flowProcModeColumn,
				descrColumn4, flowNextUnitIdColumn, nextUnitCodeColumn,
				nextUnitNameColumn, nextWarehIdColumn, nextWarehNumColumn,
				nextWarehNameColumn, flowRemarksColumn });
		this.flowDataSet.open();
		// The title, captions and labels throughout come from DataModel, keyed by the strings
		// shown.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"PROCESSOR_OF"), DataModel.getDefault().getCaption(
				"REPAIRMENT")));
		addInternalFrameListener(new ThisInternalFrameListener());
		// Closing does nothing by itself. The close box and CloseAction both raise
		// INTERNAL_FRAME_CLOSING, and ThisInternalFrameListener disposes the frame from there.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setClosable(true);
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// The text is cleared after setAction so the toolbar button shows only the action's icon,
		// with the caption kept as its tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.searchButton = new JButton();
		this.searchButton.setAction(this.searchAction);
		this.searchButton.setText("");
		this.toolBar.add(this.searchButton);
		this.toolBar.addSeparator();
		this.checkButton = new JButton();
		this.checkButton.setAction(this.checkAction);
		this.checkButton.setText("");
		this.toolBar.add(this.checkButton);
		this.uncheckButton = new JButton();
		this.uncheckButton.setAction(this.uncheckAction);
		this.uncheckButton.setText("");
		this.toolBar.add(this.uncheckButton);
		this.toolBar.addSeparator();
		this.processButton = new JButton();
		this.processButton.setAction(this.processAction);
		this.processButton.setText("");
		this.toolBar.add(this.processButton);
		this.unprocessButton = new JButton();
		this.unprocessButton.setAction(this.unprocessAction);
		this.unprocessButton.setText("");
		this.toolBar.add(this.unprocessButton);
		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
		this.searchPanel = new JPanel();
		this.searchPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("SEARCH"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout gridBagLayout1 = new GridBagLayout();

		// Columns 0, 3, 6 and 9 are 5-pixel gutters. Labels go in columns 1, 4 and 7 and fields in
		// 2, 5 and 8. Rows 1 and 3 are 5-pixel spacers, so content sits in rows 0 and 2.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5};
		this.searchPanel.setLayout(gridBagLayout1);
		this.mainPanel.add(this.searchPanel, BorderLayout.NORTH);
		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		this.searchPanel.add(this.shopNumLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumPanel = new JPanel();
		this.shopNumPanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.shopNumPanel, new GridBagConstraints(
				2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumField = new JdbTextField();
		this.shopNumPanel.add(this.shopNumField);
		this.shopNumField.setDataSet(this.shopDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");
		this.shopNumField.setColumns(10);
		this.shopNumButton = new JdbButton();
		this.shopNumButton.setDataSet(this.shopDataSet);
		this.shopNumButton.setColumnName("SHOP_NUM");
		this.shopNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopNumButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.shopNumPanel.add(this.shopNumButton, BorderLayout.EAST);
		this.shopCodeLabel = new JLabel();
		this.shopCodeLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_CODE"));
		this.searchPanel.add(this.shopCodeLabel, new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.shopCodePanel = new JPanel();
		this.shopCodePanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.shopCodePanel, new GridBagConstraints(
				5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.shopCodeField = new JdbTextField();
		this.shopCodeField.setColumns(10);
		this.shopCodeField.setDataSet(this.shopDataSet);
		this.shopCodeField.setColumnName("SHOP_CODE");
		this.shopCodePanel.add(this.shopCodeField);
		this.shopCodeButton = new JdbButton();
		this.shopCodeButton.setDataSet(this.shopDataSet);
		this.shopCodeButton.setColumnName("SHOP_CODE");
		this.shopCodeButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopCodeButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.shopCodePanel.add(this.shopCodeButton, BorderLayout.EAST);
		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		this.searchPanel.add(this.shopNameLabel, new GridBagConstraints(
				7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNameField = new JdbTextField();
		this.shopNameField.setDataSet(this.shopDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		this.shopNameField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		this.shopNameField.setEditable(false);
		this.searchPanel.add(this.shopNameField, new GridBagConstraints(
				8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.craNumLabel = new JLabel();
		this.craNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_NUM"));
		// The shop number and CRA number labels are highlighted in the active caption colour.
		// These are the two inputs the search requires.
		this.craNumLabel.setForeground(SystemColor.activeCaption);
		this.searchPanel.add(this.craNumLabel, new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.craNumPanel = new JPanel();
		this.craNumPanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.craNumPanel, new GridBagConstraints(
				2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.craNumField = new JTextField();
		this.craNumField.setColumns(12);
		// craNumField is not bound to any data set. Its text is read directly by the search. The
		// other actions use the shop and number of the loaded record.
		this.craNumField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		this.craNumPanel.add(this.craNumField);
		this.craNumButton = new JButton();
		this.craNumButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		// The button beside the CRA number opens a selection dialog rather than searching (see
		// CraNumButtonActionListener).
		this.craNumButton.addActionListener(new CraNumButtonActionListener());
		this.craNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.craNumPanel.add(this.craNumButton, BorderLayout.EAST);
		this.detailPanel = new JPanel();
		this.detailPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.detailPanel, BorderLayout.CENTER);
		this.repairInfoPanel = new JPanel();

		GridBagLayout gridBagLayout2 = new GridBagLayout();

		// The weights give all extra width to the field columns 2, 5 and 8. Labels and gutters
		// keep their natural width.
		gridBagLayout2.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, 1.0,
				0.0, 0.0, 1.0, 0.0 };
		// Nine content rows at even indexes 0 to 16, each followed by a 5-pixel spacer row.
		gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5, 0, 5, 0, 5};
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.repairInfoPanel.setLayout(gridBagLayout2);
		this.repairInfoPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_OF"), DataModel.getDefault().getCaption(
						"REPAIRMENT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Repair details sit at the top of the detail panel at their preferred height, and the
		// process panel in the centre takes the remaining space.
		this.detailPanel.add(this.repairInfoPanel, BorderLayout.NORTH);
		this.prodCodeLabel = new JLabel();
		this.prodCodeLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_CODE"));
		this.repairInfoPanel.add(this.prodCodeLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.prodCodeField = new JdbTextField();
		this.prodCodeField.setDataSet(this.repairDataSet);
		this.prodCodeField.setColumnName("PROD_CODE");
		// Every field in the repair information panel is read-only. The repair row is edited only
		// through the type, result, fee and description inputs in the process panel.
		this.prodCodeField.setEditable(false);
		this.repairInfoPanel.add(this.prodCodeField, new GridBagConstraints(
				2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.prodNameLabel = new JLabel();
		this.prodNameLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_NAME"));
		this.repairInfoPanel.add(this.prodNameLabel, new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.prodNameField = new JdbTextField();
		this.prodNameField.setDataSet(this.repairDataSet);
		this.prodNameField.setColumnName("PROD_NAME");
		this.prodNameField.setEditable(false);
		// The product name spans four grid columns, 5 to 8, filling the rest of the row. The
		// delivery address and trouble description are laid out the same way.
		this.repairInfoPanel.add(this.prodNameField, new GridBagConstraints(
				5, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumLabel = new JLabel();
		this.custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		this.repairInfoPanel.add(this.custNumLabel, new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumField = new JdbTextField();
		this.custNumField.setColumns(15);
		this.custNumField.setDataSet(this.repairDataSet);
		this.custNumField.setColumnName("CUST_NUM");
		this.custNumField.setEditable(false);
		this.repairInfoPanel.add(this.custNumField, new GridBagConstraints(
				2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameLabel = new JLabel();
		this.custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		this.repairInfoPanel.add(this.custNameLabel, new GridBagConstraints(
				4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameField = new JdbTextField();
		this.custNameField.setColumns(15);
		this.custNameField.setDataSet(this.repairDataSet);
		this.custNameField.setColumnName("CUST_NAME");
		this.custNameField.setEditable(false);
		this.repairInfoPanel.add(this.custNameField, new GridBagConstraints(
				5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumLabel = new JLabel();
		this.cardNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CARD_NUM"));
		this.repairInfoPanel.add(this.cardNumLabel, new GridBagConstraints(
				7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumField = new JdbTextField();
		this.cardNumField.setColumns(15);
		this.cardNumField.setDataSet(this.repairDataSet);
		this.cardNumField.setColumnName("CARD_NUM");
		this.cardNumField.setEditable(false);
		this.repairInfoPanel.add(this.cardNumField, new GridBagConstraints(
				8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custTelLabel = new JLabel();
		this.custTelLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CUST_TEL_NUM"));
		this.repairInfoPanel.add(this.custTelLabel, new GridBagConstraints(
				1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.custTelField = new JdbTextField();
		this.custTelField.setDataSet(this.repairDataSet);
		this.custTelField.setColumnName("CUST_TEL_NUM");
		this.custTelField.setEditable(false);
		this.repairInfoPanel.add(this.custTelField, new GridBagConstraints(
				2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvModeLabel = new JLabel();
		this.rcvModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_RCV_MODE"));
		this.repairInfoPanel.add(this.rcvModeLabel, new GridBagConstraints(
				4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvModeDescField = new JdbTextField();
		this.rcvModeDescField.setDataSet(this.repairDataSet);
		this.rcvModeDescField.setColumnName("CRA_RCV_MODE_DESC");
		this.rcvModeDescField.setEditable(false);
		this.repairInfoPanel.add(this.rcvModeDescField,
				new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.delivModeLabel = new JLabel();
		this.delivModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_DELIV_MODE"));
		this.repairInfoPanel.add(this.delivModeLabel, new GridBagConstraints(
				7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivModeDescField = new JdbTextField();
		this.delivModeDescField.setDataSet(this.repairDataSet);
		this.delivModeDescField.setColumnName("CRA_DELIV_MODE_DESC");
		this.delivModeDescField.setEditable(false);
		this.repairInfoPanel.add(this.delivModeDescField,
				new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.delivPstdLabel = new JLabel();
		this.delivPstdLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PSTD"));
		this.repairInfoPanel.add(this.delivPstdLabel, new GridBagConstraints(
				1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivPstdField = new JdbTextField();
		this.delivPstdField.setDataSet(this.repairDataSet);
		this.delivPstdField.setColumnName("DELIV_PSTD");
		this.delivPstdField.setEditable(false);
		this.repairInfoPanel.add(this.delivPstdField,
				new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.delivPvnLabel = new JLabel();
		this.delivPvnLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PVN"));
		this.repairInfoPanel.add(this.delivPvnLabel, new GridBagConstraints(
				4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivPvnField = new JdbTextField();
		this.delivPvnField.setEditable(false);
		this.delivPvnField.setDataSet(this.repairDataSet);
		this.delivPvnField.setColumnName("DELIV_PVN");
		this.repairInfoPanel.add(this.delivPvnField, new GridBagConstraints(
				5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.delivCtyLabel = new JLabel();
		this.delivCtyLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_CTY"));
		this.repairInfoPanel.add(this.delivCtyLabel, new GridBagConstraints(
				7, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivCtyField = new JdbTextField();
		this.delivCtyField.setEditable(false);
		this.delivCtyField.setDataSet(this.repairDataSet);
		this.delivCtyField.setColumnName("DELIV_CTY");
		this.repairInfoPanel.add(this.delivCtyField, new GridBagConstraints(
				8, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.delivDistLabel = new JLabel();
		this.delivDistLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_DIST"));
		this.repairInfoPanel.add(this.delivDistLabel, new GridBagConstraints(
				1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivDistField = new JdbTextField();
		this.delivDistField.setEditable(false);
		this.delivDistField.setDataSet(this.repairDataSet);
		this.delivDistField.setColumnName("DELIV_DIST");
		this.repairInfoPanel.add(this.delivDistField, new GridBagConstraints(
				2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.delivAddrLabel = new JLabel();
		this.delivAddrLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_ADDR"));
		this.repairInfoPanel.add(this.delivAddrLabel, new GridBagConstraints(
				4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.delivAddrField = new JdbTextField();
		this.delivAddrField.setDataSet(this.repairDataSet);
		this.delivAddrField.setColumnName("DELIV_ADDR");
		this.delivAddrField.setEditable(false);
		this.repairInfoPanel.add(this.delivAddrField,
				new GridBagConstraints(5, 8, 4, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.trblKindLabel = new JLabel();
		this.trblKindLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_KIND"));
		this.repairInfoPanel.add(this.trblKindLabel, new GridBagConstraints(
				1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.trblKindDescField = new JdbTextField();
		this.trblKindDescField.setDataSet(this.repairDataSet);
		this.trblKindDescField.setColumnName("CRA_TRBL_KIND_DESC");
		this.trblKindDescField.setEditable(false);
		this.repairInfoPanel.add(this.trblKindDescField,
				new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.trblTypeLabel = new JLabel();
		this.trblTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_TYPE"));
		this.repairInfoPanel.add(this.trblTypeLabel, new GridBagConstraints(
				4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.trblTypeDescField = new JdbTextField();
		this.trblTypeDescField.setDataSet(this.repairDataSet);
		this.trblTypeDescField.setColumnName("CRA_TRBL_TYPE_DESC");
		this.trblTypeDescField.setEditable(false);
		this.repairInfoPanel.add(this.trblTypeDescField,
				new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.trblNameLabel = new JLabel();
		this.trblNameLabel.setText(DataModel.getDefault().getLabel(
				"TRBL_TYPE.TRBL_NAME"));
		this.repairInfoPanel.add(this.trblNameLabel, new GridBagConstraints(
				7, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.trblNameField = new JdbTextField();
		this.trblNameField.setEditable(false);
		this.trblNameField.setDataSet(this.repairDataSet);
		this.trblNameField.setColumnName("TRBL_NAME");
		this.repairInfoPanel.add(this.trblNameField, new GridBagConstraints(
				8, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.trblDescLabel = new JLabel();
		this.trblDescLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_DESC"));
		this.repairInfoPanel.add(this.trblDescLabel, new GridBagConstraints(
				1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.trblDescField = new JdbTextField();
		this.trblDescField.setDataSet(this.repairDataSet);
		this.trblDescField.setColumnName("TRBL_DESC");
		this.trblDescField.setEditable(false);
		this.repairInfoPanel.add(this.trblDescField,
				new GridBagConstraints(2, 12, 7, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.estFeeLabel = new JLabel();
		this.estFeeLabel.setText(DataModel.getDefault().getLabel("CRA.EST_FEE"));
		this.repairInfoPanel.add(this.estFeeLabel, new GridBagConstraints(
				1, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.estFeeField = new JdbTextField();
		this.estFeeField.setDataSet(this.repairDataSet);
		this.estFeeField.setColumnName("EST_FEE");
		this.estFeeField.setEditable(false);
		this.repairInfoPanel.add(this.estFeeField, new GridBagConstraints(
				2, 14, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.paidInAdvLabel = new JLabel();
		this.paidInAdvLabel.setText(DataModel.getDefault().getLabel(
				"CRA.PAID_IN_ADV"));
		this.repairInfoPanel.add(this.paidInAdvLabel, new GridBagConstraints(
				4, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.paidInAdvField = new JdbTextField();
		this.paidInAdvField.setDataSet(this.repairDataSet);
		this.paidInAdvField.setColumnName("PAID_IN_ADV");
		this.paidInAdvField.setEditable(false);
		this.repairInfoPanel.add(this.paidInAdvField,
				new GridBagConstraints(5, 14, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.curStepNumLabel = new JLabel();
		this.curStepNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CUR_STEP_NUM"));
		this.repairInfoPanel.add(this.curStepNumLabel, new GridBagConstraints(
				7, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.curStepNumField = new JdbTextField();
		this.curStepNumField.setDataSet(this.repairDataSet);
		this.curStepNumField.setColumnName("CUR_STEP_NUM");
		this.curStepNumField.setEditable(false);
		this.repairInfoPanel.add(this.curStepNumField,
				new GridBagConstraints(8, 14, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.dutyUnitNumLabel = new JLabel();
		this.dutyUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"DUTY_UNIT.DUTY_UNIT_NUM"));
		this.repairInfoPanel.add(this.dutyUnitNumLabel,
				new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.dutyUnitNumField = new JdbTextField();
		this.dutyUnitNumField.setColumns(15);
		this.dutyUnitNumField.setDataSet(this.repairDataSet);
		this.dutyUnitNumField.setColumnName("DUTY_UNIT_NUM");
		this.dutyUnitNumField.setEditable(false);
		this.repairInfoPanel.add(this.dutyUnitNumField,
				new GridBagConstraints(2, 16, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.dutyUnitNameLabel = new JLabel();
		this.dutyUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"DUTY_UNIT.DUTY_UNIT_NAME"));
		this.repairInfoPanel.add(this.dutyUnitNameLabel,
				new GridBagConstraints(4, 16, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.dutyUnitNameField = new JdbTextField();
		this.dutyUnitNameField.setDataSet(this.repairDataSet);
		this.dutyUnitNameField.setColumnName("DUTY_UNIT_NAME");
		this.dutyUnitNameField.setEditable(false);
		this.dutyUnitNameField.setColumns(15);
		this.repairInfoPanel.add(this.dutyUnitNameField,
				new GridBagConstraints(5, 16, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.progressLabel = new JLabel();
		// The label text is two captions joined with no separator.
		this.progressLabel.setText(DataModel.getDefault().getCaption(
				"PROCESS")
				+ DataModel.getDefault().getLabel("STATUS"));
		this.repairInfoPanel.add(this.progressLabel, new GridBagConstraints(
				7, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.progressDescField = new JdbTextField();
		this.progressDescField.setEditable(false);
		this.progressDescField.setDataSet(this.repairDataSet);
		this.progressDescField.setColumnName("PROGRESS_DESC");
		this.repairInfoPanel.add(this.progressDescField,
				new GridBagConstraints(8, 16, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.processInfoPanel = new JPanel();

		GridBagLayout gridBagLayout3 = new GridBagLayout();

		// Every row of the process panel has a 5-pixel minimum height. Content sits in rows 0, 2,
		// 4, 6 and 8, and the spacer panel sits in row 9.
		gridBagLayout3.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.processInfoPanel.setLayout(gridBagLayout3);
		this.processInfoPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_OF"), DataModel.getDefault().getCaption(
						"PROCESS")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.detailPanel.add(this.processInfoPanel, BorderLayout.CENTER);
		this.procModeLabel = new JLabel();
		this.procModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA_FLOW.CRA_PROC_MODE"));
		this.procModeLabel.setForeground(SystemColor.activeCaption);
		this.processInfoPanel.add(this.procModeLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.procModeCombo = new JdbComboBox();
		// A ten-letter prototype fixes the combo's preferred width, so it is not measured from its
		// items.
		this.procModeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		// The process mode combo edits the flow row, while the repair type and result combos below
		// edit the repair row. ProcessAction posts and sends both rows.
		this.procModeCombo.setDataSet(this.flowDataSet);
		this.procModeCombo.setColumnName("CRA_PROC_MODE_DESC");
		this.processInfoPanel.add(this.procModeCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.repTypeLabel = new JLabel();
		this.repTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_TYPE"));
		this.processInfoPanel.add(this.repTypeLabel, new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.repTypeCombo = new JdbComboBox();
		this.repTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		// Repair type and result are bound to the repair row, so their values go in changes[0]
		// when ProcessAction saves.
		this.repTypeCombo.setDataSet(this.repairDataSet);
		this.repTypeCombo.setColumnName("CRA_REP_TYPE_DESC");
		this.processInfoPanel.add(this.repTypeCombo, new GridBagConstraints(
				5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.repRsltLabel = new JLabel();
		this.repRsltLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_RSLT"));
		this.processInfoPanel.add(this.repRsltLabel, new GridBagConstraints(
				7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.repRsltCombo = new JdbComboBox();
		this.repRsltCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		this.repRsltCombo.setDataSet(this.repairDataSet);
		this.repRsltCombo.setColumnName("CRA_REP_RSLT_DESC");
		this.processInfoPanel.add(this.repRsltCombo, new GridBagConstraints(
				8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.repFeeLabel = new JLabel();
		this.repFeeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_FEE"));
		this.processInfoPanel.add(this.repFeeLabel, new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.repFeeField = new JdbTextField();
		this.repFeeField.setDataSet(this.repairDataSet);
		this.repFeeField.setColumnName("REP_FEE");
		// Fee and description start editable. The flow data change listener switches their
		// editability by process mode, while updateButtonStates switches their enabled state.
		this.repFeeField.setEditable(true);
		this.repFeeField.setColumns(15);
		this.processInfoPanel.add(this.repFeeField, new GridBagConstraints(
				2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.repDescLabel = new JLabel();
		this.repDescLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_DESC"));
		this.processInfoPanel.add(this.repDescLabel, new GridBagConstraints(
				4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.repDescField = new JdbTextField();
		this.repDescField.setDataSet(this.repairDataSet);
		this.repDescField.setColumnName("REP_DESC");
		this.repDescField.setEditable(true);
		this.repDescField.setColumns(8);
		this.processInfoPanel.add(this.repDescField, new GridBagConstraints(
				5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.nextUnitCodeLabel = new JLabel();
		this.nextUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"NEXT_UNIT.NEXT_UNIT_CODE"));
		this.processInfoPanel.add(this.nextUnitCodeLabel,
				new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.nextUnitPanel = new JPanel();
		this.nextUnitPanel.setLayout(new BorderLayout());
		this.processInfoPanel.add(this.nextUnitPanel,
				new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		// The next unit code field and its find button edit the flow row through the listeners on
		// NEXT_UNIT_CODE.
		this.nextUnitCodeField = new JdbTextField();
		this.nextUnitCodeField.setDataSet(this.flowDataSet);
		this.nextUnitCodeField.setColumnName("NEXT_UNIT_CODE");
		this.nextUnitPanel.add(this.nextUnitCodeField);
		this.nextUnitButton = new JdbButton();
		this.nextUnitButton.setDataSet(this.flowDataSet);
		this.nextUnitButton.setColumnName("NEXT_UNIT_CODE");
		this.nextUnitButton.setMargin(new Insets(0, 0, 0, 0));
		this.nextUnitButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.nextUnitPanel.add(this.nextUnitButton, BorderLayout.EAST);
		this.nextUnitNameLabel = new JLabel();
		this.nextUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"NEXT_UNIT.NEXT_UNIT_NAME"));
		this.processInfoPanel.add(this.nextUnitNameLabel,
				new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.nextUnitNameField = new JdbTextField();
		this.nextUnitNameField.setDataSet(this.flowDataSet);
		this.nextUnitNameField.setColumnName("NEXT_UNIT_NAME");
		this.nextUnitNameField.setEditable(false);
		this.nextUnitNameField.setColumns(8);
		this.processInfoPanel.add(this.nextUnitNameField,
				new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.nextWarehNumLabel = new JLabel();
		this.nextWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"NEXT_WAREH.NEXT_WAREH_NUM"));
		this.processInfoPanel.add(this.nextWarehNumLabel,
				new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.nextWarehPanel = new JPanel();
		this.nextWarehPanel.setLayout(new BorderLayout());
		this.processInfoPanel.add(this.nextWarehPanel,
				new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		// Warehouse number edits depend on NEXT_UNIT_ID already being set on the flow row.
		this.nextWarehNumField = new JdbTextField();
		this.nextWarehNumField.setDataSet(this.flowDataSet);
		this.nextWarehNumField.setColumnName("NEXT_WAREH_NUM");
		this.nextWarehPanel.add(this.nextWarehNumField);
		this.nextWarehButton = new JdbButton();
		this.nextWarehButton.setDataSet(this.flowDataSet);
		this.nextWarehButton.setColumnName("NEXT_WAREH_NUM");
		this.nextWarehButton.setMargin(new Insets(0, 0, 0, 0));
		this.nextWarehButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.nextWarehPanel.add(this.nextWarehButton, BorderLayout.EAST);
		this.nextWarehNameLabel = new JLabel();
		this.nextWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"NEXT_WAREH.NEXT_WAREH_NAME"));
		this.processInfoPanel.add(this.nextWarehNameLabel,
				new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.nextWarehNameField = new JdbTextField();
		this.nextWarehNameField.setDataSet(this.flowDataSet);
		this.nextWarehNameField.setColumnName("NEXT_WAREH_NAME");
		this.nextWarehNameField.setEditable(false);
		this.nextWarehNameField.setColumns(8);
		this.processInfoPanel.add(this.nextWarehNameField,
				new GridBagConstraints(5, 6, 4, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));
		this.remarksLabel = new JLabel();
		this.remarksLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REMARKS"));
		this.processInfoPanel.add(this.remarksLabel, new GridBagConstraints(
				1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksField = new JdbTextField();
		// Remarks are bound to the flow row's REMARKS, so they are wiped with the flow row after
		// each process or unprocess.
		this.remarksField.setDataSet(this.flowDataSet);
		this.remarksField.setColumnName("REMARKS");
		this.remarksField.setColumns(8);
		// The remarks field starts at column 2, spans the remaining columns and fills both
		// horizontally and vertically.
		this.processInfoPanel.add(this.remarksField, new GridBagConstraints(
				2, 8, 10, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.spacerPanel = new JPanel();
		// The spacer's vertical weight of 1 in the last row takes the panel's extra height,
		// keeping the rows above packed at the top.
		this.processInfoPanel.add(this.spacerPanel, new GridBagConstraints(
				1, 9, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		// An empty panel in the south region, passed to the worker in attachDesktop on first open.
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Closes the frame the same way as the close box, by raising INTERNAL_FRAME_CLOSING. Disposal
	 * therefore happens in one place, ThisInternalFrameListener.internalFrameClosing.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icons are loaded only at run time, not when a GUI builder runs in design mode.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {
			CustomerRepairProcessFrame.this
					.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Loads the repair record named by the selected shop and the typed CRA number. Both inputs are
	 * checked before anything is sent. The remote get runs as the worker's job, and its hook
	 * replaces the repair row and resets the flow row.
	 */
	private class SearchAction extends AbstractAction {
		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SEARCH"));
		}

		public void actionPerformed(ActionEvent ae) {
			// A shop counts as chosen only once SHOP_ID is set, either by the code or number
			// listeners or by the CRA picker. Text that is typed but not resolved does not count.
			if (CustomerRepairProcessFrame.this.shopDataSet.isNull("SHOP_ID")) {
				CustomerRepairProcessFrame.this.shopNumField
						.requestFocusInWindow();
				JOptionPane.showMessageDialog(
						CustomerRepairProcessFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault()
										.getCaption("SHOP.SHOP_NUM")),
						CustomerRepairProcessFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A blank or spaces-only number is rejected. The trimmed text is what gets sent.
			if (CustomerRepairProcessFrame.this.craNumField.getText().trim()
					.length() == 0) {
				CustomerRepairProcessFrame.this.craNumField
						.requestFocusInWindow();
				JOptionPane.showMessageDialog(
						CustomerRepairProcessFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"CRA.CRA_NUM")),
						CustomerRepairProcessFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}

			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						// The inputs are read again inside the job and sent as shopId followed by
						// craNum.
						public Object work() throws Throwable {
							String craNum = CustomerRepairProcessFrame.this.craNumField
									.getText().trim();
							BigDecimal shopId = CustomerRepairProcessFrame.this.shopDataSet
									.getBigDecimal("SHOP_ID");
							CustomerRepairApplication application = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerRepairApplication.class);
							Object[] params = new Object[] { shopId, craNum };
							VariantHolder record = new VariantHolder();

							// Three empty record sets are passed for the server to fill. The hook
							// uses only the first one.
							record.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };

							VariantHolder failureReason = new VariantHolder();

							// A false return becomes a RemoteException carrying the server's
							// failure reason, instead of returning data.
							if (!application.get(params, record, failureReason))
								throw new RemoteException((String) failureReason.value);

							return record.value;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							// Handlers are cleared first so this hook is not left on the shared
							// worker for the next call.
							CustomerRepairProcessFrame.this.clearWireHandlers();
							// Emptying before loading leaves exactly the returned repair rows. The
							// flow row is recreated blank so no step data from the previous record
							// carries over.
							CustomerRepairProcessFrame.this.repairDataSet
									.empty();
							CustomerRepairProcessFrame.this.flowDataSet.empty();
							DataSetHelper
									.loadFromRecordSet(
											CustomerRepairProcessFrame.this.repairDataSet,
											((RecordSet[]) data)[0]);
							CustomerRepairProcessFrame.this.flowDataSet
									.insertRow(false);
							// Button states follow from the newly loaded PROGRESS, SUSPENDED,
							// CANCELLED and CUR_STEP_NUM.
							CustomerRepairProcessFrame.this
									.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}
	}

	/**
	 * Sends the loaded record's SHOP_ID and CRA_NUM to the remote check. On success it shows the
	 * done message and then refreshes the repair row in place. updateButtonStates enables it only
	 * for progress CN when the record is neither suspended nor cancelled.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/check.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CHECK"));
		}

		public void actionPerformed(ActionEvent ae) {
			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							// The key comes from the loaded repair row, not the search fields.
							// Editing the shop or number fields after a search therefore does not
							// change which record is checked.
							String craNum = CustomerRepairProcessFrame.this.repairDataSet
									.getString("CRA_NUM");
							BigDecimal shopId = CustomerRepairProcessFrame.this.repairDataSet
									.getBigDecimal("SHOP_ID");
							CustomerRepairApplication application = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerRepairApplication.class);
							Object[] params = new Object[] { shopId, craNum };
							VariantHolder record = new VariantHolder();

							record.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };

							VariantHolder failureReason = new VariantHolder();

							if (!application.check(params, record,
									failureReason))
								throw new RemoteException((String) failureReason.value);

							return record.value;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							// The modal message is shown before the refresh, so the old values
							// stay on screen until it is dismissed.
							JOptionPane.showMessageDialog(
									CustomerRepairProcessFrame.this,
									DataModel.getDefault().getSentence(
											"MSG_DONE"),
									CustomerRepairProcessFrame.this.getTitle(),
									javax.swing.JOptionPane.INFORMATION_MESSAGE);
							CustomerRepairProcessFrame.this
									.loadRepairRecord((RecordSet[]) data);
							CustomerRepairProcessFrame.this
									.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}
	}

	/**
	 * Reverses a check through the remote uncheck call, using the loaded record's key. It is
	 * offered only for CK or RP at step 0, and its hook matches CheckAction's.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/uncheck.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("UNCHECK"));
		}

		public void actionPerformed(ActionEvent ae) {
			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							String craNum = CustomerRepairProcessFrame.this.repairDataSet
									.getString("CRA_NUM");
							BigDecimal shopId = CustomerRepairProcessFrame.this.repairDataSet
									.getBigDecimal("SHOP_ID");
							CustomerRepairApplication application = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerRepairApplication.class);
							Object[] params = new Object[] { shopId, craNum };
							VariantHolder record = new VariantHolder();

							record.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };

							VariantHolder failureReason = new VariantHolder();

							if (!application.uncheck(params, record,
									failureReason))
								throw new RemoteException((String) failureReason.value);

							return record.value;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							JOptionPane.showMessageDialog(
									CustomerRepairProcessFrame.this,
									DataModel.getDefault().getSentence(
											"MSG_DONE"),
									CustomerRepairProcessFrame.this.getTitle(),
									javax.swing.JOptionPane.INFORMATION_MESSAGE);
							CustomerRepairProcessFrame.this
									.loadRepairRecord((RecordSet[]) data);
							CustomerRepairProcessFrame.this
									.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}
	}

	/**
	 * Sends the edited repair row and flow row for the next processing step, once a process mode
	 * has been chosen. On success it refreshes the repair row and resets the flow row to a blank
	 * one for the following step.
	 */
	private class ProcessAction extends AbstractAction {
		ProcessAction() {
			super(DataModel.getDefault().getCaption("PROCESS"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/process.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PROCESS"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Only the process mode selection is checked on the client. The other step fields go
			// as entered.
			if (CustomerRepairProcessFrame.this.procModeCombo
					.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(
						CustomerRepairProcessFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"CRA_FLOW.CRA_PROC_MODE")),
						CustomerRepairProcessFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}

			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							String craNum = CustomerRepairProcessFrame.this.repairDataSet.getString("CRA_NUM");
							BigDecimal shopId = CustomerRepairProcessFrame.this.repairDataSet.getBigDecimal("SHOP_ID");
							CustomerRepairApplication application = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerRepairApplication.class);
							Object[] params = new Object[] { shopId, craNum };
							// changes[0] carries the repair row and changes[1] the flow row, both
							// filled below.
							RecordSet[] changes = new RecordSet[2];

							changes[0] = new RecordSet();
							changes[1] = new RecordSet();

							// Posting both data sets first commits any edit still open in a bound
							// control, so the saved record sets include the latest typed values.
							CustomerRepairProcessFrame.this.repairDataSet.post();
							CustomerRepairProcessFrame.this.flowDataSet.post();
							DataSetHelper.saveToRecordSet(CustomerRepairProcessFrame.this.repairDataSet, changes[0], true, null);
							DataSetHelper.saveToRecordSet(CustomerRepairProcessFrame.this.flowDataSet, changes[1], true, null);

							VariantHolder record = new VariantHolder();

							record.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };

							VariantHolder failureReason = new VariantHolder();

							// Unlike the other remote calls, process receives the edited rows in
							// addition to the key.
							if (!application.process(params, changes, record,
									failureReason))
								throw new RemoteException((String) failureReason.value);

							return record.value;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							JOptionPane.showMessageDialog(
									CustomerRepairProcessFrame.this,
									DataModel.getDefault().getSentence(
											"MSG_DONE"),
									CustomerRepairProcessFrame.this.getTitle(),
									javax.swing.JOptionPane.INFORMATION_MESSAGE);
							CustomerRepairProcessFrame.this
									.loadRepairRecord((RecordSet[]) data);
							// The flow row is emptied and recreated so the finished step's mode,
							// next unit, warehouse and remarks do not carry into the next one.
							CustomerRepairProcessFrame.this.flowDataSet.empty();
							CustomerRepairProcessFrame.this.flowDataSet
									.insertRow(false);
							CustomerRepairProcessFrame.this
									.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}
	}

	/**
	 * Reverses the last processing step through the remote unprocess call. It is offered for CK or
	 * RP once CUR_STEP_NUM is above 0. Like ProcessAction, it resets the flow row after refreshing
	 * the repair row.
	 */
	private class UnprocessAction extends AbstractAction {
		UnprocessAction() {
			// The caption is the REVERSE_ACTION pattern filled in with the PROCESS caption. The
			// tooltip below is built the same way.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"PROCESS")), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/unprocess.png")));

			putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
					DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("PROCESS")));
		}

		public void actionPerformed(ActionEvent ae) {
			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							String craNum = CustomerRepairProcessFrame.this.repairDataSet
									.getString("CRA_NUM");
							BigDecimal shopId = CustomerRepairProcessFrame.this.repairDataSet
									.getBigDecimal("SHOP_ID");
							CustomerRepairApplication application = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerRepairApplication.class);
							Object[] params = new Object[] { shopId, craNum };
							VariantHolder record = new VariantHolder();

							record.value = new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };

							VariantHolder failureReason = new VariantHolder();

							if (!application.unprocess(params, record,
									failureReason))
								throw new RemoteException((String) failureReason.value);

							return record.value;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							JOptionPane.showMessageDialog(
									CustomerRepairProcessFrame.this,
									DataModel.getDefault().getSentence(
											"MSG_DONE"),
									CustomerRepairProcessFrame.this.getTitle(),
									javax.swing.JOptionPane.INFORMATION_MESSAGE);
							CustomerRepairProcessFrame.this
									.loadRepairRecord((RecordSet[]) data);
							CustomerRepairProcessFrame.this.flowDataSet.empty();
							CustomerRepairProcessFrame.this.flowDataSet
									.insertRow(false);
							CustomerRepairProcessFrame.this
									.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}
	}

	/**
	 * Ties the frame's lifecycle to the worker and the data set exception adapter: setup and
	 * initial load on first open, disposal on closing, and removal of the registrations once
	 * closed.
	 */
	private class ThisInternalFrameListener extends
			InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent ife) {
			// Runs only once. firstOpen is cleared in the open hook.
			if (!CustomerRepairProcessFrame.this.firstOpen)
				return;

			// The worker is attached to the frame's title, the empty bottom panel and the toolbar
			// and main panel before its first start.
			CustomerRepairProcessFrame.this.wireWorker.attachDesktop(
					CustomerRepairProcessFrame.this.getTitle(),
					3,
					CustomerRepairProcessFrame.this.bottomPanel,
					new Component[] { CustomerRepairProcessFrame.this.toolBar,
							CustomerRepairProcessFrame.this.mainPanel });
			// Both data sets are registered with the shared exception adapter against this frame.
			// internalFrameClosed removes the same two registrations.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { CustomerRepairProcessFrame.this.repairDataSet },
					CustomerRepairProcessFrame.this);
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { CustomerRepairProcessFrame.this.flowDataSet },
					CustomerRepairProcessFrame.this);
			// Open job: fetches the initial data, checks the permission and hands the fetched
			// array to the hook below.
			CustomerRepairProcessFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							// Initial data is fetched before the permission check, so
							// hasPermission is set by the time the hook runs.
							Object initialData = fetchInitialData();

							checkUserPermission();

							return initialData;
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setCorrector(new WireWorker.Corrector() {
						// The corrector and the resumer both clear the handlers and close the
						// frame, so the frame never stays open without its lookup data.
						public void correct(Throwable exception) {
							CustomerRepairProcessFrame.this.clearWireHandlers();
							CustomerRepairProcessFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setResumer(new WireWorker.Resumer() {
						public void resume() {
							CustomerRepairProcessFrame.this.clearWireHandlers();
							CustomerRepairProcessFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			CustomerRepairProcessFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object data) {
							// Handlers are removed first so the frame-closing corrector and
							// resumer cannot act on later searches or actions.
							CustomerRepairProcessFrame.this.clearWireHandlers();
							// Cleared before the outcome is known. On failure the frame closes
							// anyway.
							CustomerRepairProcessFrame.this.firstOpen = false;

							boolean success = true;

							try {
								// Failures from applyInitialData are shown with ExceptionFormat
								// and then close the frame through the check below.
								applyInitialData(data);
							} catch (Exception ex) {
								success = false;
								JOptionPane.showMessageDialog(CustomerRepairProcessFrame.this, ExceptionFormat.format(ex),
										CustomerRepairProcessFrame.this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
							}

							// The frame stays open only when the user has permission and the data
							// applied cleanly. Otherwise it closes itself.
							if (!CustomerRepairProcessFrame.this.hasPermission || !success)
								CustomerRepairProcessFrame.this
										.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
							else
								CustomerRepairProcessFrame.this.updateButtonStates();
						}
					});
			CustomerRepairProcessFrame.this.wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent ife) {
			// CloseAction, the close box, the open job's corrector and resumer, and the open
			// hook's failure path all end here.
			CustomerRepairProcessFrame.this.wireWorker.interrupt();
			CustomerRepairProcessFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent ife) {
			Container topLevelAncestor = CustomerRepairProcessFrame.this.toolBar
					.getTopLevelAncestor();

			if (topLevelAncestor instanceof Window)
				((Window) topLevelAncestor).dispose();

			// Removes the two registrations made on first open.
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { CustomerRepairProcessFrame.this.repairDataSet });
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { CustomerRepairProcessFrame.this.flowDataSet });
		}
	}

	/**
	 * Opens a CRA selection dialog limited to records this frame can act on. It copies the chosen
	 * record's shop id and number into the search inputs but does not run the search.
	 */
	private class CraNumButtonActionListener implements
			ActionListener {
		public void actionPerformed(ActionEvent e) {
			ConditionTree conditions = new ConditionTree();

			// The tree is an AND of: (PROGRESS = CN or CK or RP), SUSPENDED = F, CANCELLED = F,
			// and, when the shop number text is not empty, SHOP_NUM equal to that trimmed text.
			// For example, shop number text " 12 " adds the leaf SHOP_NUM = "12".
			conditions.setRoot(new ConditionJointNode("AND"));

			ConditionJointNode progressCondition = new ConditionJointNode("OR");

			conditions.addChildLast(conditions.getRoot(), progressCondition);

			ConditionLeafNode c = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
					"=");

			c.setString("CN");
			conditions.addChildLast(progressCondition, c);

			c = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			c.setString("CK");
			conditions.addChildLast(progressCondition, c);

			c = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			c.setString("RP");
			conditions.addChildLast(progressCondition, c);

			c = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			c.setString("F");
			conditions.addChildLast(conditions.getRoot(), c);

			c = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			c.setString("F");
			conditions.addChildLast(conditions.getRoot(), c);

			// The shop filter uses the number field's text as typed, not the resolved SHOP_ID.
			String shopNum = CustomerRepairProcessFrame.this.shopNumField
					.getText().trim();

			if (shopNum.length() != 0) {
				ConditionLeafNode shopNumConditionLeafNode = new ConditionLeafNode(
						"SHOP_NUM", RecordFieldFormat.STRING, "=");

				shopNumConditionLeafNode.setString(shopNum);
				conditions.addChildLast(conditions.getRoot(),
						shopNumConditionLeafNode);
			}

			RecordSet recordSet = null;

			if ((recordSet = DocHelper.select(
					CustomerRepairProcessFrame.this, "CRA", conditions, false,
					true)) != null) {
				// Only the first selected record is used. SHOP_ID is set directly and has no
				// listener, so the shop code, number and name fields keep their current text.
				CustomerRepairProcessFrame.this.shopDataSet
						.setBigDecimal("SHOP_ID", recordSet.getRecord(0)
								.getField("SHOP_ID").getNumber());
				// The CRA number text is replaced with the chosen record's number. The user still
				// has to press search to load it.
				CustomerRepairProcessFrame.this.craNumField.setText(recordSet
						.getRecord(0).getField("CRA_NUM").getString());
			}
		}
	}

	/**
	 * Resolves a shop code to a shop unit and fills SHOP_ID and SHOP_NAME. An empty code nulls the
	 * code itself along with the id, number and name. A cached unit whose UNIT_CODE equals the new
	 * code is used without a remote call. Otherwise the unit is fetched by code with type SH, and
	 * a failed lookup rejects the value with a DataAwareException.
	 */
	private class ShopDataSetShopCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NUM");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// The cache holds only a unit picked in the dialog just before. When its code
				// differs, as when the user types a code, the remote lookup runs.
				if (CustomerRepairProcessFrame.this.shopUnitRecord == null
						|| !CustomerRepairProcessFrame.this.shopUnitRecord
								.getField("UNIT_CODE").getString().equals(
										newValue.getString())) {
					SysUnitOfType helper = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitOfType.class);
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder failureReason = new VariantHolder();

					try {
						if (!helper.get(newValue.getString(), "SH", record,
								failureReason))
							throw new Exception((String) failureReason.value);

						// Only the first record returned by the lookup is kept.
						CustomerRepairProcessFrame.this.shopUnitRecord = ((RecordSet) record.value).getRecord(0);
					} catch (Exception ex) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column, null);
					}
				}

				// SHOP_ID is what the search sends, so a typed or picked shop becomes usable only
				// once this line has run.
				dataSet.setBigDecimal("SHOP_ID",
						CustomerRepairProcessFrame.this.shopUnitRecord.getField(
								"UNIT_ID").getNumber());

				// SHOP_NUM is cleared only when the unit record has no UNIT_NUM field. It is
				// nulled here while the cache is still set, which is the case the number
				// listener's early return matches.
				if (CustomerRepairProcessFrame.this.shopUnitRecord.getField(
						"UNIT_NUM") == null)
					dataSet.setAssignedNull("SHOP_NUM");

				dataSet.setString("SHOP_NAME",
						CustomerRepairProcessFrame.this.shopUnitRecord.getField(
								"UNIT_NAME").getString());
				// The cache is cleared so the next edit looks the shop up again.
				CustomerRepairProcessFrame.this.shopUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the shop unit picker for type SH. A chosen unit is cached and its code returned, and
	 * that code then passes through the code listener. Cancelling returns null and leaves the
	 * column unchanged.
	 */
	private class ShopDataSetShopCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysUnitSelectDialog.select(
					CustomerRepairProcessFrame.this, "SH", null, false, true);

			if (recordSet != null) {
				CustomerRepairProcessFrame.this.shopUnitRecord = recordSet
						.getRecord(0);

				Variant toReturn = new Variant(Variant.STRING);

				toReturn.setString(CustomerRepairProcessFrame.this.shopUnitRecord.getField("UNIT_CODE").getString());

				return toReturn;
			} else
				return null;
		}
	}

	/**
	 * Resolves a shop number within the current owner to a shop unit and fills SHOP_CODE. It
	 * rewrites the typed number to the unit's own UNIT_NUM and uses the same single-use cache as
	 * the code listener.
	 */
	private class ShopDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// A cached unit with no UNIT_NUM field has nothing to compare against, so the value
			// passes unchecked and the cache is kept.
			if (CustomerRepairProcessFrame.this.shopUnitRecord != null
					&& CustomerRepairProcessFrame.this.shopUnitRecord.getField("UNIT_NUM") == null)
				return;

			// An empty number nulls itself and SHOP_CODE. SHOP_ID and SHOP_NAME are not touched on
			// this path.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_CODE");
			} else {
				if (CustomerRepairProcessFrame.this.shopUnitRecord == null
						|| !CustomerRepairProcessFrame.this.shopUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder failureReason = new VariantHolder();

					try {
						// The lookup is limited to the OWNER_ID taken from the consumer's
						// environment.
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "SH", true,
								CustomerRepairProcessFrame.this, record,
								failureReason))
							throw new Exception((String) failureReason.value);

						CustomerRepairProcessFrame.this.shopUnitRecord = ((RecordSet) record.value).getRecord(0);
						// The stored value becomes the unit's UNIT_NUM as returned, not the text
						// the user typed.
						newValue.setString(CustomerRepairProcessFrame.this.shopUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception ex) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column, null);
					}
				}

				// SHOP_CODE is written while the cache still holds this unit. The code listener's
				// cache test would therefore match it without a second lookup, and the cache is
				// cleared only afterwards.
				dataSet.setString("SHOP_CODE",
						CustomerRepairProcessFrame.this.shopUnitRecord.getField("UNIT_CODE").getString());
				CustomerRepairProcessFrame.this.shopUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the owner's shop unit picker, caches the choice and returns its UNIT_NUM for the
	 * number listener to validate. Cancelling returns null.
	 */
	private class ShopDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog
					.select(CustomerRepairProcessFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"), "SH", null, false, true);

			if (recordSet != null) {
				CustomerRepairProcessFrame.this.shopUnitRecord = recordSet
						.getRecord(0);

				Variant toReturn = new Variant(Variant.STRING);

				toReturn.setString(CustomerRepairProcessFrame.this.shopUnitRecord
						.getField("UNIT_NUM").getString());

				return toReturn;
			} else
				return null;
		}
	}

	/**
	 * Resolves a product code to PROD_ID and PROD_NAME on the repair row, rewriting the code to
	 * the product's stored PROD_CODE. An empty code nulls PROD_ID only. A failed lookup throws an
	 * exception carrying the helper's failure reason.
	 */
	private class MasterDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();

			// Returns at once while this listener is itself writing the product columns.
			if (CustomerRepairProcessFrame.this.updatingProd)
				return;

			if (prodCode.length() == 0)
				dataSet.setAssignedNull("PROD_ID");
			else {
				if (CustomerRepairProcessFrame.this.prodRecord == null
						|| !CustomerRepairProcessFrame.this.prodRecord.getField(
								"PROD_CODE").getString().equals(prodCode)) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder failureReason = new VariantHolder();

					if (!ProductHelper.getByNumber(prodCode, true,
							CustomerRepairProcessFrame.this, record, failureReason))
						throw new Exception((String) failureReason.value);

					CustomerRepairProcessFrame.this.prodRecord = ((RecordSet) record.value).getRecord(0);
					newValue.setString(CustomerRepairProcessFrame.this.prodRecord.getField("PROD_CODE").getString());
				}

				// The guard is set around both writes and cleared in finally, so a failure in
				// either write cannot leave it stuck and silently skip later product changes.
				CustomerRepairProcessFrame.this.updatingProd = true;

				try {
					dataSet.setBigDecimal("PROD_ID", CustomerRepairProcessFrame.this.prodRecord.getField("PROD_ID").getNumber());
					dataSet.setString("PROD_NAME",
							CustomerRepairProcessFrame.this.prodRecord.getField(
									"PROD_NAME").getString());
				} finally {
					CustomerRepairProcessFrame.this.updatingProd = false;
				}

				CustomerRepairProcessFrame.this.prodRecord = null;
			}
		}
	}

	/**
	 * Opens the hierarchy unit picker for type PT under the current owner, tied to
	 * CUSTOMER_REPAIR_PROCESS. A picked unit is cached and its code returned. Cancelling returns
	 * null.
	 */
	private class FlowDataSetNextUnitCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysHierarchyUnitSelectDialog
					.select(CustomerRepairProcessFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), null,
							new String[] { "PT" }, new String[] { "PT" },
							false, "CUSTOMER_REPAIR_PROCESS", true,
							new String[] { "PT" });

			if (recordSet != null) {
				Variant toReturn = new Variant(Variant.STRING);

				// A dialog result with no records returns an empty string, which the code listener
				// turns into clearing NEXT_UNIT_ID and NEXT_UNIT_NAME.
				if (recordSet.recordCount() > 0) {
					CustomerRepairProcessFrame.this.nextUnitRecord = recordSet.getRecord(0);
					toReturn.setString(CustomerRepairProcessFrame.this.nextUnitRecord.getField("UNIT_CODE").getString());
				} else
					toReturn.setString("");

				return toReturn;
			} else
				return null;
		}
	}

	/**
	 * Same pattern as the shop code listener, applied to the next unit on the flow row with type
	 * PT. An empty code clears NEXT_UNIT_ID and NEXT_UNIT_NAME, and a matching cached record
	 * avoids the lookup. Otherwise the unit is fetched, and a failure rejects the value with a
	 * DataAwareException.
	 */
	private class FlowDataSetNextUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("NEXT_UNIT_ID");
				dataSet.setAssignedNull("NEXT_UNIT_NAME");
			} else {
				if (CustomerRepairProcessFrame.this.nextUnitRecord == null
						|| !CustomerRepairProcessFrame.this.nextUnitRecord
								.getField("UNIT_CODE").getString().equals(
										newValue.getString())) {
					SysUnitOfType helper = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitOfType.class);
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder failureReason = new VariantHolder();

					try {
						if (!helper.get(newValue.getString(), "PT", record,
								failureReason))
							throw new Exception((String) failureReason.value);

						CustomerRepairProcessFrame.this.nextUnitRecord = ((RecordSet) record.value).getRecord(0);
					} catch (Exception ex) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column, null);
					}
				}

				dataSet.setBigDecimal("NEXT_UNIT_ID",
						CustomerRepairProcessFrame.this.nextUnitRecord.getField(
								"UNIT_ID").getNumber());
				dataSet.setString("NEXT_UNIT_NAME",
						CustomerRepairProcessFrame.this.nextUnitRecord.getField(
								"UNIT_NAME").getString());
				CustomerRepairProcessFrame.this.nextUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the warehouse picker for units of type WH under the chosen next unit and returns the
	 * pick's UNIT_NUM. Without a next unit it clears the warehouse id and name, reports the next
	 * unit code as required, moves focus there and returns null.
	 */
	private class FlowDataSetNextWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal nextUnitId = dataSet.getBigDecimal("NEXT_UNIT_ID");

			// An id of zero is treated as missing, the same as null.
			if (nextUnitId == null || nextUnitId.intValue() == 0) {
				dataSet.setAssignedNull("NEXT_WAREH_ID");
				dataSet.setAssignedNull("NEXT_WAREH_NAME");
				JOptionPane.showMessageDialog(
						CustomerRepairProcessFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"NEXT_UNIT.NEXT_UNIT_CODE")),
						CustomerRepairProcessFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				CustomerRepairProcessFrame.this.nextUnitCodeField
						.requestFocusInWindow();
				return null;
			}

			// The next unit's id serves as the owner, so only its warehouses are offered.
			RecordSet recordSet = SysOwnerUnitSelectDialog
					.select(CustomerRepairProcessFrame.this, nextUnitId, "WH",
							null, false, true);

			if (recordSet != null) {
				CustomerRepairProcessFrame.this.nextWarehRecord = recordSet
						.getRecord(0);

				Variant toReturn = new Variant(Variant.STRING);

				toReturn.setString(CustomerRepairProcessFrame.this.nextWarehRecord.getField("UNIT_NUM").getString());

				return toReturn;
			} else
				return null;
		}
	}

	/**
	 * Validates a warehouse number against the warehouses of the chosen next unit, rewriting it to
	 * the stored UNIT_NUM and filling NEXT_WAREH_ID and NEXT_WAREH_NAME. Without a next unit it
	 * shows the required message, moves focus and returns without throwing and without filling the
	 * id or name.
	 */
	private class FlowDataSetNextWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			BigDecimal nextUnitId = dataSet.getBigDecimal("NEXT_UNIT_ID");

			if (nextUnitId == null || nextUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(
						CustomerRepairProcessFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"NEXT_UNIT.NEXT_UNIT_CODE")),
						CustomerRepairProcessFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				CustomerRepairProcessFrame.this.nextUnitCodeField
						.requestFocusInWindow();
				return;
			}

			// An empty number clears the warehouse id and name, as the unit listener does for its
			// own columns.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("NEXT_WAREH_ID");
				dataSet.setAssignedNull("NEXT_WAREH_NAME");
			} else {
				if (CustomerRepairProcessFrame.this.nextWarehRecord == null
						|| !CustomerRepairProcessFrame.this.nextWarehRecord
								.getField("UNIT_NUM").getString().equals(
										newValue.getString())) {
					VariantHolder record = new VariantHolder();

					record.value = new TransientRecordSet();

					VariantHolder failureReason = new VariantHolder();

					try {
						if (!SysUnitHelper.get(nextUnitId, newValue.toString(),
								"WH", true, CustomerRepairProcessFrame.this,
								record, failureReason))
							throw new Exception((String) failureReason.value);

						CustomerRepairProcessFrame.this.nextWarehRecord = ((RecordSet) record.value).getRecord(0);
						newValue.setString(CustomerRepairProcessFrame.this.nextWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception ex) {
						// This exception names nextWarehNumField, whereas the other validators
						// pass null for that argument.
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								ex.getMessage(), column,
								CustomerRepairProcessFrame.this.nextWarehNumField);
					}
				}

				dataSet.setBigDecimal(
						"NEXT_WAREH_ID",
						CustomerRepairProcessFrame.this.nextWarehRecord
								.getField("UNIT_ID").getNumber());
				dataSet.setString("NEXT_WAREH_NAME",
						CustomerRepairProcessFrame.this.nextWarehRecord
								.getField("UNIT_NAME").getString());
				CustomerRepairProcessFrame.this.nextWarehRecord = null;
			}
		}
	}

	/**
	 * Switches the processing inputs according to the process mode on the flow row. Code T enables
	 * the next unit and warehouse inputs and locks the repair type, result, fee and description.
	 * Any other value, including null, does the reverse.
	 */
	private class FlowDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			// The constant comes first in the comparison, so a null mode is safe here and falls to
			// the else branch.
			if ("T".equals(CustomerRepairProcessFrame.this.flowDataSet.getString(
					"CRA_PROC_MODE"))) {
				CustomerRepairProcessFrame.this.repTypeCombo.setEnabled(false);
				CustomerRepairProcessFrame.this.repRsltCombo.setEnabled(false);
				// Fee and description change their editability, not their enabled state. This
				// listener and updateButtonStates therefore control different properties of those
				// two fields, and both have to allow editing.
				CustomerRepairProcessFrame.this.repFeeField.setEditable(false);
				CustomerRepairProcessFrame.this.repDescField.setEditable(false);
				CustomerRepairProcessFrame.this.nextUnitCodeField.setEnabled(true);
				CustomerRepairProcessFrame.this.nextWarehNumField.setEnabled(true);
				CustomerRepairProcessFrame.this.nextUnitButton.setEnabled(true);
				CustomerRepairProcessFrame.this.nextWarehButton.setEnabled(true);
			} else {
				CustomerRepairProcessFrame.this.repTypeCombo.setEnabled(true);
				CustomerRepairProcessFrame.this.repRsltCombo.setEnabled(true);
				CustomerRepairProcessFrame.this.repFeeField.setEditable(true);
				CustomerRepairProcessFrame.this.repDescField.setEditable(true);
				CustomerRepairProcessFrame.this.nextUnitCodeField.setEnabled(false);
				CustomerRepairProcessFrame.this.nextWarehNumField.setEnabled(false);
				CustomerRepairProcessFrame.this.nextUnitButton.setEnabled(false);
				CustomerRepairProcessFrame.this.nextWarehButton.setEnabled(false);
			}
		}
	}
}
