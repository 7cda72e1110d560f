/*
 * Lists repair orders that match a set of options and applies one repair-order operation, or one
 * settlement step, to many of them in a single server call. The options live in the one-row
 * filterDataSet and in two unbound combos. buildFilter turns them into a condition tree for the
 * inherited list refresh, and listEntity keeps the result so input mode can check entered document
 * numbers. ExecuteAction collects the order numbers, opens the dialog or confirmation the
 * operation needs, and calls RepairOrder.process in the worker. Each option listener empties the
 * list and the cache, so rows found under earlier options are dropped before a new choice takes
 * effect.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocNumberInputListener;
import com.jalratro.crosslink.assistant.client.DocNumberInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.intf.WarehouseRepairOperator;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A batch screen built on the single-dataset frame. The inherited dataSet holds the listed orders,
 * keyed by RPO_NUM. Rows come either from the list refresh or from the document number listener in
 * the constructor. initComponents hides the edit buttons, and canModifyRow reports false, so rows
 * are only added, read and emptied, never changed in place.
 */
public class RepairOrderBatchProcessFrame extends SingleDataSetFrame {
	// Actions

	private RepairOrderBatchProcessFrame.ExecuteAction executeAction = new RepairOrderBatchProcessFrame.ExecuteAction();
	
	// End of Actions

	// Variables
	
	private JButton processButton;
	/**
	 * Toolbar caption for the select/input radio pair.
	 */
	private JLabel toolBarModeLabel;
	/**
	 * Chosen by default at the end of initComponents. In this mode the list comes from refresh,
	 * and only the rows highlighted in the table are processed.
	 */
	private JRadioButton selectModeRadio;
	/**
	 * In this mode the refresh button is hidden and the list is built from numbers entered in
	 * docNumberPanel. Every listed row is processed.
	 */
	private JRadioButton inputModeRadio;

	/**
	 * Makes the two mode radios exclusive, so exactly one of their item listeners decides the
	 * state of refresh, the number panel and table editing.
	 */
	private ButtonGroup modeButtonGroup;

	private JLabel warehNumLabel;
	private JdbTextField warehNameField;
	private JLabel warehNameLabel;
	/**
	 * Bound to WAREH_NUM. Typing a number here goes through the column's validate listener, which
	 * resolves the warehouse and rebuilds the operation list.
	 */
	private JdbTextField warehNumField;
	/**
	 * Bound to the same WAREH_NUM column as the text field. Both are locked in settlement modes.
	 */
	private JdbButton warehFindButton;
	private JPanel warehNumPanel;
	
	private JPanel filterBottomPanel;
	/**
	 * Created in initComponents and configured in the constructor. It is shown only in input mode
	 * and is bound to the current filter tree through refreshFilter or ensureRpoListed.
	 */
	private DocNumberInputPanel docNumberPanel;
	private JLabel rpoOpLabel;
	/**
	 * A plain combo that is not bound to filterDataSet. Its CodeValue items are built by the
	 * warehouse listener, and buildFilter and ExecuteAction read its selection directly.
	 */
	private JComboBox rpoOpCombo;
	private JLabel reverseLabel;
	/**
	 * Bound to IS_REV_DESC. Its pick list writes the chosen boolean code into the hidden IS_REV
	 * column, which fires that column's listener.
	 */
	private JdbComboBox reverseCombo;
	private JPanel docNumberHolder;
	
	/**
	 * One row of options. beforeRefresh, buildFilter, the input-mode hierarchy check and the
	 * worker's server call all read it.
	 */
	private StorageDataSet filterDataSet;
	
	/**
	 * Code tables filled in prepared. Each one feeds a pick list that turns a stored code in the
	 * order list into its description.
	 */
	private StorageDataSet smtModeDataSet;
	private StorageDataSet rtnModeDataSet;
	private StorageDataSet trblKindDataSet;
	private StorageDataSet rpoOpDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet repKindDataSet;
	private StorageDataSet paymentModeDataSet;
	private StorageDataSet currencyDataSet;
	private StorageDataSet judgeResultDataSet;
	private StorageDataSet repairerDataSet;
	private StorageDataSet repReqmDataSet;
	private StorageDataSet rspPtyDataSet;
	private StorageDataSet repMthdDataSet;
	/**
	 * Hierarchies for the order list's name column. unitHierPickDataSet holds the same rows plus
	 * one blank entry for the option combo.
	 */
	private StorageDataSet unitHierDataSet;
	private StorageDataSet docTypeDataSet;
	
	/**
	 * Set by the selection dialog or by a server lookup, and cleared at the end of each successful
	 * validation. A dialog result can therefore be matched against the number that arrives in
	 * validate, without a second lookup.
	 */
	private Record selectedWarehRecord;
	/**
	 * Operations allowed at the chosen warehouse. It is held only while rpoOpCombo is being
	 * rebuilt in validate.
	 */
	private RecordSet warehOperatorList;
	
	/**
	 * Read from system parameters in prepared. They only change which progress values the JD, AG
	 * and RP reversal branches of buildFilter accept.
	 */
	private boolean negotiationEnabled;
	private boolean recheckEnabled;
	/**
	 * An empty value means one POST step. Otherwise the value carries the FS and LS parts in the
	 * form OpModeComboItemListener parses.
	 */
	private String postSteppingMode;
	private String defaultWarehNum;
	/**
	 * These say which settled flags a settlement mode covers. OpModeComboItemListener sets them,
	 * buildFilter turns them into conditions, and ExecuteAction sends them as boolean codes in
	 * POST_DATA.
	 */
	private boolean dsIncluded = false;
	private boolean rtIncluded = false;
	private boolean feeIncluded = false;
	private boolean monIncluded = false;
	
	private StorageDataSet unitHierPickDataSet;
	
	/**
	 * Orders returned by the last listing, or null after an option change. ensureRpoListed fills
	 * it on demand, so a run of entered numbers costs at most one list call.
	 */
	private RecordSet cachedRpoList;
	
	/**
	 * Length of the default document-date range in days. initializeFilter acts only on values
	 * above zero, so -1, zero and negative values all mean no default range.
	 */
	private int defaultDaysInFilter = -1;

	private JLabel unitHierLabel;

	/**
	 * Bound to UNIT_HIER_NAME in filterDataSet. prepared selects its first entry before any
	 * warehouse default is applied.
	 */
	private JdbComboBox unitHierCombo;

	private JLabel filterModeLabel;

	/**
	 * Not bound to a dataset. prepared fills it with OP and then either FS and LS or POST,
	 * depending on REPAIR_POST_STEPPING_MODE.
	 */
	private JdbComboBox opModeCombo;

	// End of Variables

	public RepairOrderBatchProcessFrame() {
		// initComponents creates every dataset, column and widget used later, including
		// docNumberPanel, which the calls after pack configure.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// pack sizes the frame from the preferred sizes set in initComponents, such as the 30 by
		// 15 row-height list pane.
		pack();
		// The panel is configured only here, after initComponents has created it. It resolves RPO
		// documents by their RPO_NUM field and starts in its input mode.
		docNumberPanel.setDocType("RPO");
		docNumberPanel.setMode(DocNumberInputPanel.INPUT_MODE);
		docNumberPanel.setDocNumName("RPO_NUM");
		// Receives the records the panel resolved from typed or pasted numbers. Each accepted
		// record is copied into the order list as a whole row.
		docNumberPanel.listener = new DocNumberInputListener() {
			public void input(RecordSet rs) throws Exception {
				// Input mode only: pasted document numbers are ignored while the list table is
				// read-only, which is how select mode leaves it.
				if(listTable.isEditable()){
					// A null or empty result adds nothing and leaves the status as it was.
					if (rs != null && rs.recordCount() != 0) {
						// Reused for every record. It carries only RPO_NUM and serves as the
						// search key for the duplicate check further down.
						DataRow keyRow = new DataRow(dataSet,
								new String[] { "RPO_NUM" });
						// Read once before the loop. A null or empty value means no hierarchy was
						// chosen, the same test buildFilter applies.
						String unitHierId = filterDataSet.getString("UNIT_HIER_ID");
						// The current owner unit. When no hierarchy is chosen, it is compared with
						// each order's REG_FSCL_UNIT_ID.
						BigDecimal env = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						// A scratch row with every list column. It is refilled from each record
						// and then copied into the list by addRow.
						DataRow lineRow = new DataRow(dataSet);
						for (int i = 0; i < rs.recordCount(); i++) {
							String rpoUnitHierId = rs.getRecord(i).getField("UNIT_HIER_ID")
									.getString();
							// A pasted order must match the chosen unit hierarchy. With no
							// hierarchy chosen, it must have none and be registered by the current
							// owner unit. The first order that fails stops the loop, so the orders
							// after it are skipped, not just that one.
							if(unitHierId != null && unitHierId.length() >0 ){
								if(rpoUnitHierId == null || !rpoUnitHierId.equals(unitHierId)){
									break;
								}
							}else {
								if(rpoUnitHierId != null && rpoUnitHierId.length() >0  ){
									break;
								}
								// REG_FSCL_UNIT_ID is compared with the owner id from the consumer
								// environment. A record whose field is null would throw here.
								BigDecimal fsclUnitId = rs.getRecord(i).getField("REG_FSCL_UNIT_ID").getNumber();
								if(fsclUnitId.compareTo(env)!=0){
									break;
								}
							}
							String rpoNum = rs.getRecord(i).getField("RPO_NUM").getString();
							// Throws if the number is not in the list the current filter returns.
							// The exception leaves the loop, so rows already added stay in place.
							RepairOrderBatchProcessFrame.this.ensureRpoListed(rpoNum);
							// Set only after the listing check has passed, so the key row holds
							// the number that is about to be searched for.
							keyRow.setString("RPO_NUM", rpoNum);

							DataSetHelper.loadRowFromRecord(lineRow, rs
									.getRecord(i));

							// The key row holds only RPO_NUM, so a number that is already listed
							// is not added a second time.
							if (!dataSet.locate(keyRow, Locate.FIRST)) {
								dataSet.addRow(lineRow);
								// Moves the cursor to the row just added, which is the last one,
								// so the table shows the latest entered order.
								dataSet.goToRow(dataSet.rowCount() - 1);
							}
						}

						// Runs once after the loop and enables the process action now that the
						// list may hold rows.
						showStatus();
					}
				}
			}
		};
	}

	/**
	 * Reports no pending changes. This matches canModifyRow returning false: the list is only
	 * filled, emptied and read.
	 */
	protected boolean isModified() {
		return false;
	}

	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Gathers every code table and parameter the screen needs and returns the code tables as one
	 * array for prepared to unpack. It also sets entityClass and keyColumns for the base frame's
	 * listing.
	 */
	protected Object prepareData() throws Exception {
		entityClass = RepairOrder.class;
		keyColumns = new String[] { "RPO_NUM" };
		// The slot order here must match the index order that prepared() reads back: 0 boolean
		// codes, 1 progress and so on, up to 14 the unit hierarchy and 15 the document type.
		RecordSet rs[] = new RecordSet[16];
		Object rs_ = null;
		rs_ = SysCodeHelper.getRecordSet("BOOLEAN");
		rs[0] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_PROG");
		rs[1] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_SMT_MODE");
		rs[2] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_RTN_MODE");
		rs[3] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_TRBL_KIND");
		rs[4] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_OP");
		rs[5] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_REP_KIND");
		rs[6] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_JDG_RSLT");
		rs[7] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_REPR");
		rs[8] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_REP_MTHD");
		rs[9] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_REP_REQM");
		rs[10] = (RecordSet) rs_;
		rs_ = SysCodeHelper.getRecordSet("RPO_RSP_PTY");
		rs[11] = (RecordSet)rs_;
		rs_ = PaymentModeHelper.getRecordSet();
		rs[12] = (RecordSet) rs_;		
		rs_ = CurrencyHelper.getRecordSet();
		rs[13] = (RecordSet)rs_;
		rs_ = SysUnitHierarchyHelper.getJoinedRecordSet();
		rs[14] = (RecordSet) rs_;
		
		rs_ = SysCodeHelper.getRecordSet("DOC_TYPE");
		rs[15] = (RecordSet) rs_;
		// Applied in prepared, where an empty value leaves the warehouse blank.
		defaultWarehNum = SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
		try {
			// A missing or non-numeric parameter leaves the value at -1, and initializeFilter then
			// sets no default date range.
			defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		}catch (Exception e) {
			// defaultDaysInFilter remains -1
		}
		return rs;
	}

	/**
	 * Runs after initComponents has created the datasets it fills. It loads each pick-list source,
	 * adds the blank hierarchy entry, sets the starting options, fills the mode combo and then
	 * applies the default warehouse.
	 */
	protected void prepared(Object data) throws Exception {
		// The array from prepareData. Each slot index names one code set.
		RecordSet[] recs = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(booleanDataSet, recs[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, recs[1]);
		DataSetHelper.loadFromRecordSet(smtModeDataSet, recs[2]);
		DataSetHelper.loadFromRecordSet(rtnModeDataSet, recs[3]);
		DataSetHelper.loadFromRecordSet(trblKindDataSet, recs[4]);
		DataSetHelper.loadFromRecordSet(rpoOpDataSet, recs[5]);
		DataSetHelper.loadFromRecordSet(repKindDataSet, recs[6]);
		DataSetHelper.loadFromRecordSet(judgeResultDataSet, recs[7]);
		DataSetHelper.loadFromRecordSet(repairerDataSet, recs[8]);
		DataSetHelper.loadFromRecordSet(repMthdDataSet, recs[9]);
		DataSetHelper.loadFromRecordSet(repReqmDataSet, recs[10]);
		DataSetHelper.loadFromRecordSet(rspPtyDataSet, recs[11]);
		DataSetHelper.loadFromRecordSet(paymentModeDataSet,recs[12]);
		DataSetHelper.loadFromRecordSet(currencyDataSet,recs[13]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet,recs[14]);
		// The same hierarchy records feed two sets. The pick set gets an extra null row below, so
		// the option combo can offer "no hierarchy", while the list column keeps the plain set.
		DataSetHelper.loadFromRecordSet(unitHierPickDataSet,recs[14]);
		
		DataSetHelper.loadFromRecordSet(docTypeDataSet, recs[15]);
		
		// insertRow starts a new row, and post commits it with UNIT_HIER_ID as an assigned null
		// and no other field set.
		unitHierPickDataSet.insertRow(true);
		unitHierPickDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierPickDataSet.post();
		// The filter starts in non-reversing mode. buildFilter reads IS_REV through BoolStr, so
		// "F" here means forward operations.
		filterDataSet.setString("IS_REV", "F");
		
		// Both flags stay fixed for the life of the frame.
		negotiationEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("REPAIR_NEGOTIATION_ENABLED"));
		recheckEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("REPAIR_RECHECK_ENABLED"));
		// Kept as text. The mode list just below and OpModeComboItemListener both read it.
		postSteppingMode = SysParameterHelper.getValue("REPAIR_POST_STEPPING_MODE");
		// Each CodeValue pairs a code with a caption. buildFilter, beforeRefresh and ExecuteAction
		// compare only the code.
		Vector modes = new Vector();
		modes.add(new CodeValue("OP",DataModel.getDefault().getCaption("OPERATE")));
		// When the stepping mode parameter is non-empty, settlement is offered as two steps, first
		// (FS) and final (LS). Otherwise it is one POST step. OpModeComboItemListener parses the
		// same parameter to decide which settled flags each step covers.
		if(postSteppingMode.length() >0 ){
			modes.add(new CodeValue("FS",DataModel.getDefault().getCaption("FIRST_SETTLE")));
			modes.add(new CodeValue("LS",DataModel.getDefault().getCaption("FINAL_SETTLE")));
		}else{
			modes.add(new CodeValue("POST",DataModel.getDefault().getCaption("POST_ACCOUNT")));
		}
		// A DefaultComboBoxModel built from a non-empty vector selects its first item, so the
		// combo starts on OP.
		opModeCombo.setModel(new DefaultComboBoxModel(modes));
		// Index 0 selects the first hierarchy entry, which may be the inserted null row. The load
		// order decides which one it is.
		unitHierCombo.setSelectedIndex(0);
		// Setting WAREH_NUM fires the warehouse column listener. That listener looks up the
		// warehouse, fills WAREH_ID and WAREH_NAME, and builds the operation combo.
		if(!defaultWarehNum.equals("")){
			filterDataSet.setString("WAREH_NUM",defaultWarehNum);
		}
	}

	/**
	 * canView follows the REPAIR_ORDER_BATCH_PROCESS privilege. No object applies, so the unknown
	 * id is passed.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "REPAIR_ORDER_BATCH_PROCESS",
				Global.UNKNOWN_ID, vh);
	}

	protected void showStatus() {
		super.showStatus();
		// Processing acts on the listed or selected rows, so the action stays disabled while the
		// list is empty.
		executeAction.setEnabled(!this.dataSet.isEmpty());
	}

	/**
	 * Keeps the list read-only. ListTableMouseListener also checks it before opening an order.
	 */
	protected boolean canModifyRow() {
		return false;
	}

	/**
	 * Runs before each list refresh. A false result stops the refresh after the message is shown.
	 */
	protected boolean beforeRefresh() {
		
		String modeCode = "";
		// With no mode selected, modeCode stays empty and the warehouse check below is skipped.
		if(opModeCombo.getSelectedItem()!=null){
			modeCode = ((CodeValue)opModeCombo.getSelectedItem()).code.toString();
		}

		// Operate mode needs a warehouse, because the operation list and most filters depend on
		// it. Settlement modes pass without one. A WAREH_ID of zero counts as missing.
		if (modeCode.equals("OP")
				&& (filterDataSet.getBigDecimal("WAREH_ID") == null 
						|| filterDataSet.getBigDecimal("WAREH_ID").compareTo(BigDecimal.ZERO) == 0)) {
			JOptionPane.showMessageDialog(this, DataModel.getDefault()
					.getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"));
			return false;
		}
		
		return true;
	}

	protected Object listEntity(Object entityId) throws Exception {
		
		// The result is kept so that input mode can check pasted numbers without another server
		// call. Every option change sets this cache back to null.
		cachedRpoList = (RecordSet)super.listEntity(entityId);
		return cachedRpoList;
	}

	/**
	 * Builds the server filter from the option panel. The unit hierarchy, cancelled and suspended
	 * conditions are always added. The rest depends on the mode (operate or settle), the chosen
	 * operation and the reverse flag. Operation-specific conditions are added only when
	 * opModeCombo has a selection.
	 */
	protected void buildFilter() throws Exception {
		// Starts the tree from the general filter panel. Every option condition below is added
		// after those conditions, under the same root.
		dataSetFilterPanel.buildFilterTree(filterTree);
		// True when opModeCombo holds an item with a non-empty code. Its codes come from prepared:
		// OP, plus either FS and LS or POST.
		boolean isRpoOpDefined = (opModeCombo.getSelectedItem()!=null && !((CodeValue)opModeCombo.getSelectedItem()).code.toString().equals(""));
		String unitHierId = filterDataSet.getString("UNIT_HIER_ID");
		ConditionLeafNode rootLeaf;
		// An empty hierarchy selection is turned into an IS NULL test ("ISN"), so orders that
		// belong to any hierarchy are excluded rather than matched.
		if(unitHierId != null && unitHierId.length() > 0 ){
			rootLeaf = new ConditionLeafNode("UNIT_HIER_ID", RecordFieldFormat.STRING,
					"=");
			rootLeaf.setString(unitHierId);
			filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
		}else {
			rootLeaf = new ConditionLeafNode("UNIT_HIER_ID", RecordFieldFormat.STRING,
					"ISN");
			filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
		}
		
		// May be null. Each warehouse condition below is added only when it is set, so without a
		// warehouse a branch matches orders of the owner unit in any warehouse.
		BigDecimal warehouseId = filterDataSet.getBigDecimal("WAREH_ID");
		
		ConditionJointNode root_ = null;
		
		// IS_REV holds a boolean code, which prepared sets to "F". The resulting flag picks the
		// forward or reversing form of each branch.
		boolean isReversing = BoolStr.getBoolean(filterDataSet.getString("IS_REV"));
		String rpoOp = null;
		String rpoOpType = "";
		if(isRpoOpDefined)
		{
			rpoOpType = ((CodeValue)opModeCombo.getSelectedItem()).code.toString();
		}
		
		// A non-empty mode other than "OP" is one of the settlement modes (FS, LS or POST). The
		// include flags set by OpModeComboItemListener choose which settled flags take part.
		if(isRpoOpDefined && !rpoOpType.equals("OP")){
			// settlement modes: filter on the settled flags of the included parts
			if(isReversing){
				// A settlement is reversed for this owner unit's orders whose included parts are
				// all settled ("T"). No progress condition applies. Example: if LS covers FEE and
				// MON, an order needs both FEE_STLD and MON_STLD set to "T".
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				if(dsIncluded){
					rootLeaf = new ConditionLeafNode("DS_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("T");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				if(rtIncluded){
					rootLeaf = new ConditionLeafNode("RT_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("T");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				if(feeIncluded){
					rootLeaf = new ConditionLeafNode("FEE_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("T");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				if(monIncluded){
					rootLeaf = new ConditionLeafNode("MON_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("T");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
			}else{
				// Forward settlement: each included part must still be unsettled ("F"). The OR
				// groups added with it narrow the progress values allowed for particular judge
				// results.
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "IN");
				// Only these six progress values can be settled at all. The included parts below
				// can narrow the set further.
				rootLeaf.setStringList(new String[]{"JD","RP","RL","RI","ST","RT"});
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				if(dsIncluded){
					rootLeaf = new ConditionLeafNode("DS_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					// Each OR group reads as "judge result is not X, or progress is outside the
					// listed steps". Example: an order judged "R" passes only when its progress is
					// neither JD nor RP.
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("R");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "NIN");
					rootLeaf.setStringList(new String[]{"JD","RP"});
					filterTree.addChildLast(root_, rootLeaf);

					// A second group, for judge result "L", which blocks three steps instead of
					// two. Example: an order judged "L" at progress RL is left out by this group,
					// while the "R" group above lets it through.
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("L");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "NIN");
					rootLeaf.setStringList(new String[]{"JD","RP","RL"});
					filterTree.addChildLast(root_, rootLeaf);
				}
				// RT adds only the "L" group, which is the same group DS adds second.
				if(rtIncluded){
					rootLeaf = new ConditionLeafNode("RT_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("L");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "NIN");
					rootLeaf.setStringList(new String[]{"JD","RP","RL"});
					filterTree.addChildLast(root_, rootLeaf);
				}
				// For FEE, the single blocked combination is judge result "P" at progress JD.
				if(feeIncluded){
					rootLeaf = new ConditionLeafNode("FEE_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("P");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "NIN");
					rootLeaf.setStringList(new String[]{"JD"});
					filterTree.addChildLast(root_, rootLeaf);
				}
				// MON adds no OR group. Its progress list combines with the six-value list above
				// and leaves only ST and RT. Example: an order at RI passes the first list but
				// fails this one.
				if(monIncluded){
					rootLeaf = new ConditionLeafNode("MON_STLD",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "IN");
					rootLeaf.setStringList(new String[]{"ST","RT"});
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
			}
		}else if(isRpoOpDefined && rpoOpCombo.getSelectedItem()!=null){
			rpoOp = ((CodeValue)rpoOpCombo.getSelectedItem()).code.toString();
			// Most branches below follow one pattern: a warehouse test, the progress the operation
			// starts from (or, when reversing, the progress it produced), this owner unit, and the
			// transfer-out group. TI and TO replace that group with their own RPO_OP and IS_REV
			// tests.
			if(rpoOp.equals("AM")){
				// AM tests the registration warehouse as well as the operating one. With no
				// warehouse chosen, neither test is added.
				if(warehouseId!=null){					
					rootLeaf = new ConditionLeafNode("REG_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				// Forward confirmation picks orders still at "RG". Reversal picks those already at
				// "AM".
				rootLeaf.setString(isReversing?"AM":"RG");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				// This OR group, repeated in most branches, leaves out orders whose last operation
				// was a transfer-out ("TO") unless that transfer was a reversal.
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);

			}else if(rpoOp.equals("SG")&&!isReversing){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("AM");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("JD")&&!isReversing){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("AM");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("JD")&&isReversing){
				// With negotiation on, a judgement can be reversed while in "NI", or while in "JD"
				// when the judge result differs from "L" and equals the required repair. Either
				// way REP_REQM must equal JDG_RSLT; the two branches differ only in that one also
				// requires REP_PROD_ID to equal RPL_PROD_ID.
				if(negotiationEnabled){
					// PROGRESS "NI" is one alternative in this OR. The two AND groups below are
					// the others.
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);
				
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("NI");
					filterTree.addChildLast(root_, rootLeaf);
	
					ConditionJointNode root2_ = new ConditionJointNode("AND");
					filterTree.addChildLast(root_, root2_);
	
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("JD");
					filterTree.addChildLast(root2_, rootLeaf);
					
					rootLeaf = new ConditionLeafNode("REP_REQM",
							101, "=");
					// Type 101 compares with another column named by the expression, not with a
					// literal value.
					rootLeaf.setExpression("JDG_RSLT");
					filterTree.addChildLast(root2_, rootLeaf);
					
					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("L");
					filterTree.addChildLast(root2_, rootLeaf);
						
					// The AND node was already attached to root_ when it was created; this adds it
					// under the same parent again.
					filterTree.addChildLast(root_, root2_);
	
					root2_ = new ConditionJointNode("AND");
					filterTree.addChildLast(root_, root2_);
	
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("JD");
					filterTree.addChildLast(root2_, rootLeaf);
					
					rootLeaf = new ConditionLeafNode("REP_REQM",
							101, "=");
					rootLeaf.setExpression("JDG_RSLT");
					filterTree.addChildLast(root2_, rootLeaf);
					
					rootLeaf = new ConditionLeafNode("REP_PROD_ID",
							101, "=");
					rootLeaf.setExpression("RPL_PROD_ID");
					filterTree.addChildLast(root2_, rootLeaf);
						
					filterTree.addChildLast(root_, root2_);
	
				}else{
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);
					
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("NI");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("JD");
					filterTree.addChildLast(root_, rootLeaf);
				}
					
				// These sit outside the OR group and apply whether or not negotiation is enabled.
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
					
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);

				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("AG")&&!isReversing){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("NI");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("AG")&&isReversing){
				// Negotiation can only be reversed for judged orders where negotiation changed the
				// outcome: the required repair differs from the judge result, or the result is
				// "L", and also the products differ.
				if(negotiationEnabled){
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("JD");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					// Two OR groups must both hold. The first needs REP_REQM to differ from
					// JDG_RSLT, or JDG_RSLT to be "L". The second needs REP_REQM to differ, or the
					// two product ids to differ. Example: REP_REQM equal to a JDG_RSLT of "L"
					// passes the first group, then passes the second only if REP_PROD_ID differs
					// from RPL_PROD_ID.
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("REP_REQM",
							101, "!=");
					rootLeaf.setExpression("JDG_RSLT");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("L");
					filterTree.addChildLast(root_, rootLeaf);

					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);

					rootLeaf = new ConditionLeafNode("REP_REQM",
							101, "!=");
					rootLeaf.setExpression("JDG_RSLT");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("REP_PROD_ID",
							101, "!=");
					rootLeaf.setExpression("RPL_PROD_ID");
					filterTree.addChildLast(root_, rootLeaf);
				}else{
					// never true: nothing to reverse without negotiation
					rootLeaf = new ConditionLeafNode("1",
							101, "=");
					rootLeaf.setExpression("2");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}

				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}

				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);

				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("RP")&&!isReversing){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("JD");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("JDG_RSLT",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("P");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);

			}else if(rpoOp.equals("RP")&&isReversing){
				// Without recheck, a repair can be reversed from "RP" or from "RH". With recheck
				// on, only from "RH".
				if(!recheckEnabled){
					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);
					
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("RP");
					filterTree.addChildLast(root_, rootLeaf);
	
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("RH");
					filterTree.addChildLast(root_, rootLeaf);
				}else {
					rootLeaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("RH");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);

				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);

			}else if(rpoOp.equals("RH")){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"RP":"RH");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("RC")){
			  
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					// Reversing a recall also requires the recall warehouse to be the chosen
					// warehouse, not just the operating one.
					if(isReversing){
						rootLeaf = new ConditionLeafNode("RCL_WAREH_ID",
								RecordFieldFormat.NUMBER, "=");
						rootLeaf.setNumber(warehouseId);
						filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					}
				}
				// A forward recall starts at JD, and a reversal at RL. Only the forward direction
				// limits the judge result.
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"RL":"JD");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				if(!isReversing){
					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "IN");
					rootLeaf.setStringList(new String[]{"R","L"});
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("RI")){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					if(isReversing){
						rootLeaf = new ConditionLeafNode("RIS_WAREH_ID",
								RecordFieldFormat.NUMBER, "=");
						rootLeaf.setNumber(warehouseId);
						filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					}
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"RI":"RL");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				if(!isReversing){
					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("L");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("RL")){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					if(isReversing){
						rootLeaf = new ConditionLeafNode("RIS_WAREH_ID",
								RecordFieldFormat.NUMBER, "=");
						rootLeaf.setNumber(warehouseId);
						filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
						
						rootLeaf = new ConditionLeafNode("RCL_WAREH_ID",
								RecordFieldFormat.NUMBER, "=");
						rootLeaf.setNumber(warehouseId);
						filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					}
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"RI":"JD");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				if(!isReversing){
					rootLeaf = new ConditionLeafNode("JDG_RSLT",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("L");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("RT")){
				if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					rootLeaf = new ConditionLeafNode("STL_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"RT":"ST");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				rootLeaf = new ConditionLeafNode("JDG_RSLT",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("R");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
			
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);
			}else if(rpoOp.equals("TI")){
				if(warehouseId!=null){
					// Forward transfer-in lists orders transferred out to this warehouse and unit
					// (the CPD_ columns), whose last operation is a forward "TO". Reversal lists
					// this unit's own forward "TI" operations.
					rootLeaf = new ConditionLeafNode(isReversing?"OP_WAREH_ID":"CPD_WAREH_ID",
							1, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("EFFECTIVE",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode(isReversing?"OP_UNIT_ID":"CPD_UNIT_ID",
						1, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString(isReversing?"TI":"TO");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

				// IS_REV must be "F" in both directions, so only operation records that are not
				// themselves reversals match.
				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("F");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
			}else if(rpoOp.equals("TO")){
			    if(warehouseId!=null){
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				rootLeaf = new ConditionLeafNode("EFFECTIVE",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				// Forward transfer-out skips orders at RG, ST or RT, and orders that have a
				// forward transfer-out pending. Reversal lists only forward "TO" operations.
				if(!isReversing){
					rootLeaf = new ConditionLeafNode("PROGRESS",
		            RecordFieldFormat.STRING, "NIN");
					rootLeaf.setStringList(new String[]{"RG","ST","RT"});
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);

					root_ = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), root_);
				
					rootLeaf = new ConditionLeafNode("RPO_OP",
							RecordFieldFormat.STRING, "!=");
					rootLeaf.setString("TO");
					filterTree.addChildLast(root_, rootLeaf);

					rootLeaf = new ConditionLeafNode("IS_REV",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("T");
					filterTree.addChildLast(root_, rootLeaf);
				}else{
					// Reversal matches the forward TO record itself, with no progress limit.
					rootLeaf = new ConditionLeafNode("RPO_OP",
							RecordFieldFormat.STRING, "=");
					rootLeaf.setString("TO");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
					rootLeaf = new ConditionLeafNode("IS_REV",
        				RecordFieldFormat.STRING, "=");
					rootLeaf.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
			}else if(rpoOp.equals("DM")){	
				if(warehouseId!=null){					
					rootLeaf = new ConditionLeafNode("OP_WAREH_ID",
							RecordFieldFormat.NUMBER, "=");
					rootLeaf.setNumber(warehouseId);
					filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				}
				
				rootLeaf = new ConditionLeafNode("PROGRESS",
		        		RecordFieldFormat.STRING, "NIN");
				rootLeaf.setStringList(new String[]{"ST","RT"});
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				rootLeaf = new ConditionLeafNode("OP_UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				rootLeaf.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
				
				root_ = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), root_);
				
				rootLeaf = new ConditionLeafNode("RPO_OP",
						RecordFieldFormat.STRING, "!=");
				rootLeaf.setString("TO");
				filterTree.addChildLast(root_, rootLeaf);

				rootLeaf = new ConditionLeafNode("IS_REV",
						RecordFieldFormat.STRING, "=");
				rootLeaf.setString("T");
				filterTree.addChildLast(root_, rootLeaf);	
			}
		}
		
		// Added in every case, including when no mode is selected, so cancelled or suspended
		// orders are never listed.
		rootLeaf = new ConditionLeafNode("CANCELLED",
				RecordFieldFormat.STRING, "=");
		rootLeaf.setString("F");
		filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
		rootLeaf = new ConditionLeafNode("SUSPENDED",
				RecordFieldFormat.STRING, "=");
		rootLeaf.setString("F");
		filterTree.addChildLast(filterTree.getRoot(), rootLeaf);
	}

	/**
	 * The dataSet here is the parameter, which hides the list field of the same name. A date is
	 * set only where that dataset has the column.
	 */
	@Override
	protected void initializeFilter(DataSet dataSet) {
		// The range ends today and covers defaultDaysInFilter days including today. Example: a
		// value of 7 sets FROM_DATE to six days before TO_DATE.
		if(this.defaultDaysInFilter > 0 ){
			Calendar now = Calendar.getInstance();
			// Both ends of the range use the DOC_DATE#suffix column form.
			String string = "DOC_DATE#TO_DATE";
			if (dataSet.hasColumn(string) != null) {
				dataSet.setDate(string,new Date(now.getTimeInMillis()));
			}
			string = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(string) != null) {
				// The calendar is shifted only after TO_DATE has read it, so the order of these
				// two blocks matters.
				now.add(Calendar.DATE,-(this.defaultDaysInFilter-1));
				dataSet.setDate(string,new Date(now.getTimeInMillis()));
			}
		}
	}
	  
	/**
	 * Creates the code datasets before the columns, because each pick list needs its source
	 * dataset, and builds filterDataSet before the widgets bound to it. It then adds this frame's
	 * toolbar controls and option panel to the toolbar, filter panel and footer the base frame
	 * provides.
	 */
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		smtModeDataSet = new StorageDataSet();
		rtnModeDataSet = new StorageDataSet();
		trblKindDataSet = new StorageDataSet();
		rpoOpDataSet = new StorageDataSet();
		repKindDataSet = new StorageDataSet();
		paymentModeDataSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();
		judgeResultDataSet = new StorageDataSet();
		repairerDataSet = new StorageDataSet();
		repReqmDataSet = new StorageDataSet();
		rspPtyDataSet = new StorageDataSet();
		repMthdDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();


		// filterDataSet holds the one option row. unitHierPickDataSet is the hierarchy list that
		// will carry the blank entry.
		filterDataSet = new StorageDataSet();
		unitHierPickDataSet = new StorageDataSet();

		// columns of filterDataSet
		Column col_UNIT_HIER_ID = new Column();
		col_UNIT_HIER_ID.setVisible(0);
		col_UNIT_HIER_ID.addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
		col_UNIT_HIER_ID.setModel("RTO.UNIT_HIER_ID");
		
		Column col_UNIT_HIER_NAME = new Column();
		// Choosing a name in unitHierCombo writes the matching UNIT_HIER_ID, which fires the
		// listener above. The blank row lets the choice go back to no hierarchy.
		col_UNIT_HIER_NAME.setPickList(new PickListDescriptor(unitHierPickDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
                new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		col_UNIT_HIER_NAME.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		
		// Any change to the filter row empties the list and clears the cached order list. Rows
		// found under old options must not be processed under new ones.
		filterDataSet.addDataChangeListener(new OptionDataSetDataChangeListener());
		
		// Hidden. The warehouse number listener fills it, and beforeRefresh, buildFilter, the
		// reissue lookup and the worker read it.
		Column col_WAREH_ID = new Column();
		col_WAREH_ID.setModel("WAREH.WAREH_ID");
		col_WAREH_ID.setVisible(0);

		Column col_WAREH_NUM = new Column();
		col_WAREH_NUM.setModel("WAREH.WAREH_NUM");
		// The custom edit listener supplies a number from the selection dialog. The change
		// listener validates every new number, whether typed or chosen.
		col_WAREH_NUM.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		col_WAREH_NUM.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());

		Column col_WAREH_NAME = new Column();
		col_WAREH_NAME.setModel("WAREH.WAREH_NAME");

		// No widget in this class is bound to RPO_OP. Its listener mirrors
		// RpoOpItemChangedListener for changes made through the column.
		Column col_RPO_OP = new Column();
		col_RPO_OP.setModel("RPO_OP.RPO_OP");
		col_RPO_OP.addColumnChangeListener(new OptionDataSetRpoOpColumnChangeListener());
		Column col_RPO_OP_DESC = new Column();
		col_RPO_OP_DESC.setModel("SYS_CODE_DESC.RPO_OP_DESC");
		col_RPO_OP_DESC.setPickList(new PickListDescriptor(rpoOpDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RPO_OP" }, "DESCRIPTION", true));
		// reverseCombo shows IS_REV_DESC. Picking a description writes the boolean code into this
		// hidden column, which fires its listener.
		Column col_IS_REV = new Column();
		col_IS_REV.setModel("RPO_OP.IS_REV");
		col_IS_REV.setVisible(0);
		col_IS_REV.addColumnChangeListener(new OptionDataSetIsRevColumnChangeListener());
		
		Column col_IS_REV_DESC = new Column();
		col_IS_REV_DESC.setModel("SYS_CODE_DESC.IS_REV_DESC");
		col_IS_REV_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" }, "DESCRIPTION", true));
		
		// This order is the column order of the option row.
		filterDataSet.setColumns(new Column[] { col_UNIT_HIER_ID, col_UNIT_HIER_NAME, col_WAREH_ID, col_WAREH_NUM, col_WAREH_NAME, col_RPO_OP,
				col_RPO_OP_DESC, col_IS_REV, col_IS_REV_DESC });
		filterDataSet.open();
		
		// End of columns of filterDataSet
		

		// columns of dataSet
		Column col_RPO_NUM = new Column();
		col_RPO_NUM.setModel("RPO.RPO_NUM");
		
		Column col_UNIT_ID = new Column();
		col_UNIT_ID.setModel("RPO.UNIT_ID");
		col_UNIT_ID.setVisible(0);
				
		Column col_UNIT_CODE = new Column();
		col_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
		
		Column col_UNIT_NAME = new Column();
		col_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
		
		Column col_DOC_DATE = new Column();
		col_DOC_DATE.setModel("RPO.DOC_DATE");
		
		Column col_UNIT_HIER_ID1 = new Column();
		col_UNIT_HIER_ID1.setModel("RPO.UNIT_HIER_ID");
		col_UNIT_HIER_ID1.setVisible(0);
		
		// Uses the plain hierarchy set, without the blank pick entry.
		Column col_UNIT_HIER_NAME1 = new Column();
		col_UNIT_HIER_NAME1.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
                new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		col_UNIT_HIER_NAME1.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");		
		
		Column col_REP_KIND = new Column();
		col_REP_KIND.setModel("RPO.REP_KIND");
		col_REP_KIND.setVisible(0);
		
		Column col_REP_KIND_DESC = new Column();
		col_REP_KIND_DESC.setModel("SYS_CODE_DESC.RPO_REP_KIND_DESC");
		col_REP_KIND_DESC.setPickList(new PickListDescriptor(repKindDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REP_KIND" }, "DESCRIPTION", true));
		
		Column col_RLB_NUM = new Column();
		col_RLB_NUM.setModel("RPO.RLB_NUM");
		
		Column col_STL_RLB_NUM = new Column();
		col_STL_RLB_NUM.setModel("RPO.STL_RLB_NUM");
		Column col_IS_CMS = new Column();
		col_IS_CMS.setModel("RPO.IS_CMS");
		col_IS_CMS.setVisible(0);
		Column col_IS_CMS_DESC = new Column();
		col_IS_CMS_DESC.setModel("SYS_CODE_DESC.IS_CMS_DESC");
		col_IS_CMS_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_CMS" }, "DESCRIPTION", true));
		
		Column col_REP_TRK_NUM = new Column();
		col_REP_TRK_NUM.setModel("RPO.REP_TRK_NUM");
		
		Column col_REP_PROD_ID = new Column();
		col_REP_PROD_ID.setModel("RPO.REP_PROD_ID");
		col_REP_PROD_ID.setVisible(0);
		
		Column col_REP_PROD_UID = new Column();
		col_REP_PROD_UID.setModel("RPO.REP_PROD_UID");
		
		Column col_PROD_CODE = new Column();
		col_PROD_CODE.setModel("PRODUCT.PROD_CODE");
		col_PROD_CODE.setCustomEditable(true);
		
		Column col_PROD_NAME = new Column();
		col_PROD_NAME.setModel("PRODUCT.PROD_NAME");
		
		Column col_REP_REQM = new Column();
		col_REP_REQM.setModel("RPO.REP_REQM");
		col_REP_REQM.setVisible(0);
		Column col_REP_REQM_DESC = new Column();
		col_REP_REQM_DESC.setModel("SYS_CODE_DESC.RPO_REP_REQM_DESC");
		col_REP_REQM_DESC.setPickList(new PickListDescriptor(repReqmDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REP_REQM" }, "DESCRIPTION", true));
		
		Column col_REQD_DATE = new Column();
		col_REQD_DATE.setModel("RPO.REQD_DATE");
		
		Column col_APLCT_DESC = new Column();
		col_APLCT_DESC.setModel("RPO.APLCT_DESC");
		Column col_URGENT = new Column();
		col_URGENT.setModel("RPO.URGENT");
		col_URGENT.setVisible(0);
		Column col_URGENT_DESC = new Column();
		col_URGENT_DESC.setModel("SYS_CODE_DESC.URGENT_DESC");
		col_URGENT_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "URGENT" }, "DESCRIPTION", true));
		Column col_TRBL_KIND = new Column();
		col_TRBL_KIND.setModel("RPO.TRBL_KIND");
		col_TRBL_KIND.setVisible(0);
		Column col_TRBL_KIND_DESC = new Column();
		col_TRBL_KIND_DESC.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC");
		col_TRBL_KIND_DESC.setPickList(new PickListDescriptor(trblKindDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TRBL_KIND" }, "DESCRIPTION", true));
		
		Column col_TRBL_TYPE = new Column();
		col_TRBL_TYPE.setModel("RPO.TRBL_TYPE");
		
		Column col_TRBL_NAME = new Column();
		col_TRBL_NAME.setModel("TRBL_TYPE.TRBL_NAME");
		
		Column col_TRBL_DESC = new Column();
		col_TRBL_DESC.setModel("RPO.TRBL_DESC");
		
		Column col_JDG_RSLT = new Column();
		col_JDG_RSLT.setModel("RPO.JDG_RSLT");
		col_JDG_RSLT.setVisible(0);
		Column col_JDG_RSLT_DESC = new Column();
		col_JDG_RSLT_DESC.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC");
		col_JDG_RSLT_DESC.setPickList(new PickListDescriptor(judgeResultDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "JDG_RSLT" }, "DESCRIPTION", true));
		Column col_STL_REP_KIND = new Column();
		col_STL_REP_KIND.setModel("RPO.STL_REP_KIND");
		col_STL_REP_KIND.setVisible(0);
		Column col_STL_REP_KIND_DESC = new Column();
		col_STL_REP_KIND_DESC.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC");
		col_STL_REP_KIND_DESC.setPickList(new PickListDescriptor(repKindDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STL_REP_KIND" }, "DESCRIPTION", true));
		
		Column col_RSP_PTY = new Column();
		col_RSP_PTY.setModel("RPO.RSP_PTY");
		col_RSP_PTY.setVisible(0);
		Column col_RSP_PTY_DESC = new Column();
		col_RSP_PTY_DESC.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC");
		col_RSP_PTY_DESC.setPickList(new PickListDescriptor(rspPtyDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RSP_PTY" }, "DESCRIPTION", true));
		
		Column col_REPAIRER = new Column();
		col_REPAIRER.setModel("RPO.REPAIRER");
		col_REPAIRER.setVisible(0);
		Column col_REPAIRER_DESC = new Column();
		col_REPAIRER_DESC.setModel("SYS_CODE_DESC.RPO_REPR_DESC");
		col_REPAIRER_DESC.setPickList(new PickListDescriptor(repairerDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REPAIRER" }, "DESCRIPTION", true));
		
		Column col_REP_MTHD = new Column();
		col_REP_MTHD.setModel("RPO.REP_MTHD");
		col_REP_MTHD.setVisible(0);
		Column col_REP_MTHD_DESC = new Column();
		col_REP_MTHD_DESC.setModel("SYS_CODE_DESC.RPO_REP_MTHD_DESC");
		col_REP_MTHD_DESC.setPickList(new PickListDescriptor(repMthdDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REP_MTHD" }, "DESCRIPTION", true));
		
		Column col_REP_DESC = new Column();
		col_REP_DESC.setModel("RPO.REP_DESC");
		
		Column col_RPL_PROD_ID = new Column();
		col_RPL_PROD_ID.setModel("RPO.RPL_PROD_ID");
		col_RPL_PROD_ID.setVisible(0);
		
		Column col_RPL_PROD_CODE = new Column();
		col_RPL_PROD_CODE.setModel("RPL_PROD.RPL_PROD_CODE");
		col_RPL_PROD_CODE.setCustomEditable(true);
		
		Column col_RPL_PROD_NAME = new Column();
		col_RPL_PROD_NAME.setModel("RPL_PROD.RPL_PROD_NAME");
		
		Column col_RPL_PROD_UID = new Column();
		col_RPL_PROD_UID.setModel("RPO.RPL_PROD_UID");
		
		Column col_EST_FEE = new Column();
		col_EST_FEE.setModel("RPO.EST_FEE");
		
		Column col_PAID_IN_ADV = new Column();
		col_PAID_IN_ADV.setModel("RPO.PAID_IN_ADV");
		
		Column col_REP_FEE = new Column();
		col_REP_FEE.setModel("RPO.REP_FEE");
		
		Column col_REP_PROD_VAL = new Column();
		col_REP_PROD_VAL.setModel("RPO.REP_PROD_VAL");
		col_REP_PROD_VAL.setVisible(0);
		
		Column col_RPL_PROD_VAL = new Column();
		col_RPL_PROD_VAL.setModel("RPO.RPL_PROD_VAL");
		col_RPL_PROD_VAL.setVisible(0);
		
		Column col_VAL_DIFF = new Column();
		col_VAL_DIFF.setModel("RPO.VAL_DIFF");
		
		Column col_STL_VAL = new Column();
		col_STL_VAL.setModel("RPO.STL_VAL");
		
		Column col_SMT_MODE = new Column();
		col_SMT_MODE.setModel("RPO.SMT_MODE");
		col_SMT_MODE.setVisible(0);
		Column col_SMT_MODE_DESC = new Column();
		col_SMT_MODE_DESC.setModel("SYS_CODE_DESC.RPO_SMT_MODE_DESC");
		col_SMT_MODE_DESC.setPickList(new PickListDescriptor(smtModeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SMT_MODE" }, "DESCRIPTION", true));
		Column col_SMT_TRK_NUM = new Column();
		col_SMT_TRK_NUM.setModel("RPO.SMT_TRK_NUM");
		
		Column col_RTN_MODE = new Column();
		col_RTN_MODE.setModel("RPO.RTN_MODE");
		col_RTN_MODE.setVisible(0);
		Column col_RTN_MODE_DESC = new Column();
		col_RTN_MODE_DESC.setModel("SYS_CODE_DESC.RPO_RTN_MODE_DESC");
		col_RTN_MODE_DESC.setPickList(new PickListDescriptor(rtnModeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTN_MODE" }, "DESCRIPTION", true));
		Column col_RTN_TRK_NUM = new Column();
		col_RTN_TRK_NUM.setModel("RPO.RTN_TRK_NUM");
		
		Column col_CUST_ID = new Column();
		col_CUST_ID.setModel("RPO.CUST_ID");
		col_CUST_ID.setVisible(0);
		
		Column col_CUST_NUM = new Column();
		col_CUST_NUM.setModel("CUST.CUST_NUM");
		col_CUST_NUM.setCustomEditable(true);
		
		Column col_CUST_NAME = new Column();
		col_CUST_NAME.setModel("CUST.CUST_NAME");
		
		Column col_CUST_OWNER_ID = new Column();
		col_CUST_OWNER_ID.setModel("RPO.CUST_OWNER_ID");
		col_CUST_OWNER_ID.setVisible(0);
		
		Column col_CARD_NUM = new Column();
		col_CARD_NUM.setModel("RPO.CARD_NUM");
		
		Column col_CUST_TEL_NUM = new Column();
		col_CUST_TEL_NUM.setModel("RPO.CUST_TEL_NUM");
		
		
		Column col_DELIV_PSTD = new Column();
		col_DELIV_PSTD.setModel("RPO.DELIV_PSTD");
		Column col_DELIV_PVN = new Column();
		col_DELIV_PVN.setModel("RPO.DELIV_PVN");
		Column col_DELIV_CTY = new Column();
		col_DELIV_CTY.setModel("RPO.DELIV_CTY");
		Column col_DELIV_DIST = new Column();
		col_DELIV_DIST.setModel("RPO.DELIV_DIST");
		Column col_DELIV_ADDR = new Column();
		col_DELIV_ADDR.setModel("RPO.DELIV_ADDR");
		
		
		// The warehouse ids of the individual steps are kept hidden. Only some of them have
		// visible number and name columns.
		Column col_REG_WAREH_ID = new Column();
		col_REG_WAREH_ID.setModel("RPO.REG_WAREH_ID");
		col_REG_WAREH_ID.setVisible(0);
		Column col_REG_WAREH_NUM = new Column();
		col_REG_WAREH_NUM.setModel("REG_WAREH.REG_WAREH_NUM");
		
		Column col_REG_WAREH_NAME = new Column();
		col_REG_WAREH_NAME.setModel("REG_WAREH.REG_WAREH_NAME");
		
		Column col_RT_WAREH_ID = new Column();
		col_RT_WAREH_ID.setModel("RPO.RT_WAREH_ID");
		col_RT_WAREH_ID.setVisible(0);
		Column col_RT_WAREH_NUM = new Column();
		col_RT_WAREH_NUM.setModel("RT_WAREH.RT_WAREH_NUM");
		
		Column col_RT_WAREH_NAME = new Column();
		col_RT_WAREH_NAME.setModel("RT_WAREH.RT_WAREH_NAME");
		
		Column col_JDG_WAREH_ID = new Column();
		col_JDG_WAREH_ID.setModel("RPO.JDG_WAREH_ID");
		col_JDG_WAREH_ID.setVisible(0);
		
		Column col_REP_WAREH_ID = new Column();
		col_REP_WAREH_ID.setModel("RPO.REP_WAREH_ID");
		col_REP_WAREH_ID.setVisible(0);
		
		Column col_RCL_WAREH_ID = new Column();
		col_RCL_WAREH_ID.setModel("RPO.RCL_WAREH_ID");
		col_RCL_WAREH_ID.setVisible(0);
		
		Column col_RIS_WAREH_ID = new Column();
		col_RIS_WAREH_ID.setModel("RPO.RIS_WAREH_ID");
		col_RIS_WAREH_ID.setVisible(0);
		
		Column col_STL_WAREH_ID = new Column();
		col_STL_WAREH_ID.setModel("RPO.STL_WAREH_ID");
		col_STL_WAREH_ID.setVisible(0);
		
		Column col_STL_WAREH_NUM = new Column();
		col_STL_WAREH_NUM.setModel("STL_WAREH.STL_WAREH_NUM");
		
		Column col_STL_WAREH_NAME = new Column();
		col_STL_WAREH_NAME.setModel("STL_WAREH.STL_WAREH_NAME");
		
		Column col_REG_FSCL_DATE = new Column();
		col_REG_FSCL_DATE.setModel("RPO.REG_FSCL_DATE");
		Column col_STL_FSCL_DATE = new Column();
		col_STL_FSCL_DATE.setModel("RPO.STL_FSCL_DATE");
		Column col_REG_FSCL_UNIT_ID = new Column();
		col_REG_FSCL_UNIT_ID.setModel("RPO.REG_FSCL_UNIT_ID");
		col_REG_FSCL_UNIT_ID.setVisible(0);
		Column col_REG_FSCL_UNIT_CODE = new Column();
		col_REG_FSCL_UNIT_CODE.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_CODE");
		Column col_REG_FSCL_UNIT_NAME = new Column();
		col_REG_FSCL_UNIT_NAME.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_NAME");
		
		Column col_STL_FSCL_UNIT_ID = new Column();
		col_STL_FSCL_UNIT_ID.setModel("RPO.STL_FSCL_UNIT_ID");
		col_STL_FSCL_UNIT_ID.setVisible(0);
		Column col_STL_FSCL_UNIT_CODE = new Column();
		col_STL_FSCL_UNIT_CODE.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_CODE");
		Column col_STL_FSCL_UNIT_NAME = new Column();
		col_STL_FSCL_UNIT_NAME.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_NAME");
		
		Column col_REP_FSCL_UNIT_ID = new Column();
		col_REP_FSCL_UNIT_ID.setModel("RPO.REP_FSCL_UNIT_ID");
		col_REP_FSCL_UNIT_ID.setVisible(0);
		Column col_REP_FSCL_UNIT_CODE = new Column();
		col_REP_FSCL_UNIT_CODE.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_CODE");
		Column col_REP_FSCL_UNIT_NAME = new Column();
		col_REP_FSCL_UNIT_NAME.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_NAME");
		
		Column col_LAST_STEP_NUM = new Column();
		col_LAST_STEP_NUM.setModel("RPO.LAST_STEP_NUM");
		Column col_OPR_ID = new Column();
		col_OPR_ID.setModel("RPO.OPR_ID");
		col_OPR_ID.setVisible(0);
		Column col_OPR_NUM = new Column();
		col_OPR_NUM.setModel("OPR.OPR_NUM");
		Column col_OPR_NAME = new Column();
		col_OPR_NAME.setModel("OPR.OPR_NAME");
		Column col_STLR_ID = new Column();
		col_STLR_ID.setModel("RPO.STLR_ID");
		col_STLR_ID.setVisible(0);
		Column col_OP_TIME = new Column();
		col_OP_TIME.setModel("RPO.OP_TIME");
		Column col_STLR_NUM = new Column();
		col_STLR_NUM.setModel("STLR.STLR_NUM");
		Column col_STLR_NAME = new Column();
		col_STLR_NAME.setModel("STLR.STLR_NAME");
		Column col_STL_TIME = new Column();
		col_STL_TIME.setModel("RPO.STL_TIME");
		
		Column col_EFFECTIVE = new Column();
		col_EFFECTIVE.setModel("RPO.EFFECTIVE");
		col_EFFECTIVE.setVisible(0);
		Column col_EFFECTIVE_DESC = new Column();
		col_EFFECTIVE_DESC.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		col_EFFECTIVE_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		
		Column col_PROGRESS = new Column();
		col_PROGRESS.setModel("RPO.PROGRESS");
		col_PROGRESS.setVisible(0);
		Column col_PROGRESS_DESC = new Column();
		col_PROGRESS_DESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		col_PROGRESS_DESC.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		Column col_CANCELLED = new Column();
		col_CANCELLED.setModel("RPO.CANCELLED");
		col_CANCELLED.setVisible(0);
		Column col_CANCELLED_DESC = new Column();
		col_CANCELLED_DESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		col_CANCELLED_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));

		Column col_SUSPENDED = new Column();
		col_SUSPENDED.setModel("RPO.SUSPENDED");
		col_SUSPENDED.setVisible(0);
		Column col_SUSPENDED_DESC = new Column();
		col_SUSPENDED_DESC.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		col_SUSPENDED_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));

		Column col_REMARKS = new Column();
		col_REMARKS.setModel("RPO.REMARKS");
		
		Column col_DS_STLD = new Column();
		col_DS_STLD.setModel("RPO.DS_STLD");
		col_DS_STLD.setVisible(0);
		Column col_DS_STLD_DESC = new Column();
		col_DS_STLD_DESC.setModel("SYS_CODE_DESC.DS_STLD_DESC");
		col_DS_STLD_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DS_STLD" }, "DESCRIPTION", true));
		
		Column col_RT_STLD = new Column();
		col_RT_STLD.setModel("RPO.RT_STLD");
		col_RT_STLD.setVisible(0);
		Column col_RT_STLD_DESC = new Column();
		col_RT_STLD_DESC.setModel("SYS_CODE_DESC.RT_STLD_DESC");
		col_RT_STLD_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RT_STLD" }, "DESCRIPTION", true));
		
		Column col_FEE_STLD = new Column();
		col_FEE_STLD.setModel("RPO.FEE_STLD");
		col_FEE_STLD.setVisible(0);
		Column col_FEE_STLD_DESC = new Column();
		col_FEE_STLD_DESC.setModel("SYS_CODE_DESC.FEE_STLD_DESC");
		col_FEE_STLD_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FEE_STLD" }, "DESCRIPTION", true));
		
		Column col_MON_STLD = new Column();
		col_MON_STLD.setModel("RPO.MON_STLD");
		col_MON_STLD.setVisible(0);
		Column col_MON_STLD_DESC = new Column();
		col_MON_STLD_DESC.setModel("SYS_CODE_DESC.MON_STLD_DESC");
		col_MON_STLD_DESC.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MON_STLD" }, "DESCRIPTION", true));
		
		// Holds the operation remarks apart from the order's own REMARKS column. The judge dialog
		// is seeded from OP_REMARKS.
		Column col_OP_REMARKS = new Column();
		col_OP_REMARKS.setModel("RPO_OP.REMARKS");
		col_OP_REMARKS.setColumnName("OP_REMARKS");

		// The list layout. Rows built by loadRowFromRecord in input mode use this same set of
		// columns.
		dataSet.setColumns(new Column[] { col_RPO_NUM, col_UNIT_ID, col_UNIT_CODE, col_UNIT_NAME, col_DOC_DATE,
				col_UNIT_HIER_ID1, col_UNIT_HIER_NAME1, col_REP_KIND, col_REP_KIND_DESC, col_RLB_NUM, col_STL_RLB_NUM, col_IS_CMS, col_IS_CMS_DESC, col_REP_TRK_NUM, col_REP_PROD_ID,
				col_REP_PROD_UID, col_PROD_CODE, col_PROD_NAME,
				col_REP_REQM, col_REP_REQM_DESC, col_REQD_DATE, col_APLCT_DESC, col_URGENT, col_URGENT_DESC, col_TRBL_KIND, col_TRBL_KIND_DESC, col_TRBL_TYPE, col_TRBL_NAME, col_TRBL_DESC, col_JDG_RSLT, col_JDG_RSLT_DESC,
				col_STL_REP_KIND, col_STL_REP_KIND_DESC, col_RSP_PTY, col_RSP_PTY_DESC, col_REPAIRER, col_REPAIRER_DESC, col_REP_MTHD, col_REP_MTHD_DESC, col_REP_DESC,
				col_RPL_PROD_ID, col_RPL_PROD_CODE, col_RPL_PROD_NAME, col_RPL_PROD_UID, col_EST_FEE, col_PAID_IN_ADV,
	            col_REP_FEE, col_REP_PROD_VAL, col_RPL_PROD_VAL, col_VAL_DIFF, col_STL_VAL,col_SMT_MODE, col_SMT_MODE_DESC, col_SMT_TRK_NUM, col_RTN_MODE, col_RTN_MODE_DESC, col_RTN_TRK_NUM,
	            col_CUST_ID, col_CUST_NUM, col_CUST_NAME, col_CUST_OWNER_ID, col_CARD_NUM, col_CUST_TEL_NUM, col_DELIV_PSTD,col_DELIV_PVN, col_DELIV_CTY,col_DELIV_DIST,col_DELIV_ADDR,
	            col_REG_WAREH_ID, col_REG_WAREH_NUM, col_REG_WAREH_NAME, 
	            col_RT_WAREH_ID, col_RT_WAREH_NUM, col_RT_WAREH_NAME, col_JDG_WAREH_ID, col_REP_WAREH_ID,  col_RCL_WAREH_ID, col_RIS_WAREH_ID,  col_STL_WAREH_ID,  col_STL_WAREH_NUM,col_STL_WAREH_NAME,
	            col_REG_FSCL_DATE, col_STL_FSCL_DATE, col_REG_FSCL_UNIT_ID,col_REG_FSCL_UNIT_CODE, col_REG_FSCL_UNIT_NAME,
	            col_STL_FSCL_UNIT_ID,col_STL_FSCL_UNIT_CODE, col_STL_FSCL_UNIT_NAME,
	            col_REP_FSCL_UNIT_ID,col_REP_FSCL_UNIT_CODE, col_REP_FSCL_UNIT_NAME,
	            col_LAST_STEP_NUM,col_OPR_ID, col_OPR_NUM, col_OPR_NAME, col_STLR_ID, col_OP_TIME, col_STLR_NUM,col_STLR_NAME, col_STL_TIME,
	            col_EFFECTIVE, col_EFFECTIVE_DESC, col_PROGRESS, col_PROGRESS_DESC,col_CANCELLED, col_CANCELLED_DESC, col_SUSPENDED, col_SUSPENDED_DESC,
	            col_DS_STLD,col_DS_STLD_DESC,col_RT_STLD, col_RT_STLD_DESC, col_FEE_STLD,col_FEE_STLD_DESC,col_MON_STLD,col_MON_STLD_DESC,
	            col_REMARKS, col_OP_REMARKS});

		dataSet.open();
		
        // The list is filled only by refresh or by entered numbers, so the new, save and cancel
        // buttons are hidden.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Hides the separator that follows the refresh button, along with the hidden edit buttons.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton)+1).setVisible(false);
		// End of columns of dataSet
		
		this.setTitle(DataModel.getDefault().getCaption("REPAIR_ORDER_BATCH_PROCESS"));

		// Sized in row heights, 30 wide and 15 tall. With rows 20 pixels high, that is 600 by 300
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
				listTable.getRowHeight() * 15));
		listTable.addMouseListener(new ListTableMouseListener());
		// Begin - Init Components
		mainToolBar.addSeparator();
		// The action gives the button its icon and tooltip. The text is cleared afterwards so only
		// the icon shows.
		processButton = new JButton();
		processButton.setAction(executeAction);
		processButton.setText("");
		mainToolBar.add(processButton);
		
		mainToolBar.addSeparator();
		toolBarModeLabel = new JLabel();
		toolBarModeLabel.setText(DataModel.getDefault().getLabel("MODE"));
		mainToolBar.add(toolBarModeLabel);

		// Joins the two radios so selecting one deselects the other.
		modeButtonGroup = new ButtonGroup();
		
		selectModeRadio = new JRadioButton();
		selectModeRadio.setText(DataModel.getDefault().getCaption("SELECT"));
		selectModeRadio
				.addItemListener(new SelectModeRadioItemListener());
		modeButtonGroup.add(selectModeRadio);
		mainToolBar.add(selectModeRadio);

		inputModeRadio = new JRadioButton();
		inputModeRadio.setText(DataModel.getDefault().getCaption("INPUT"));
		inputModeRadio.addItemListener(new InputModeRadioItemListener());
		modeButtonGroup.add(inputModeRadio);
		mainToolBar.add(inputModeRadio);
		
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		// Gap, label, field, gap, label, field, gap. Labels go in columns 1 and 4, and fields in
		// columns 2 and 5.
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		// Content rows are 0, 2 and 4, with five-pixel spacer rows after each. filterBottomPanel
		// fills row 5.
		gridBagLayout_1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		filterModePanel.setLayout(gridBagLayout_1);
		filterModePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_NAME"));
		filterModePanel.add(unitHierLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitHierCombo = new JdbComboBox();
		// Bound to the name column. Its pick list maps the chosen name back to UNIT_HIER_ID.
		unitHierCombo.setDataSet(filterDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// Eight 'A' characters give the combo a fixed preferred width instead of one based on the
		// longest name.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		filterModePanel.add(unitHierCombo, new GridBagConstraints(
				2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		filterModeLabel = new JLabel();
		filterModeLabel.setText(DataModel.getDefault().getLabel("MODE"));
		filterModePanel.add(filterModeLabel, new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Not bound to a dataset. Its listener sets the include flags and locks or unlocks the
		// warehouse and operation controls.
		opModeCombo = new JdbComboBox();
		opModeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		opModeCombo.addItemListener(new OpModeComboItemListener());
		filterModePanel.add(opModeCombo, new GridBagConstraints(
				5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));		
		
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		filterModePanel.add(warehNumLabel, new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		filterModePanel.add(warehNumPanel,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(filterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumField.setColumns(10);
		warehNumPanel.add(warehNumField, BorderLayout.CENTER);

		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(filterDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(getClass()
				.getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find" + ".png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		filterModePanel.add(warehNameLabel, new GridBagConstraints(
				4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Read-only here. The warehouse number listener writes WAREH_NAME.
		warehNameField = new JdbTextField();
		warehNameField.setColumns(12);		
		warehNameField.setDataSet(filterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		filterModePanel.add(warehNameField, new GridBagConstraints(
				5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 50,
				0));

		rpoOpLabel = new JLabel();
		rpoOpLabel.setText(DataModel.getDefault().getLabel(
				"RPO_OP.RPO_OP"));
		filterModePanel.add(rpoOpLabel, new GridBagConstraints(
				1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// A plain combo whose CodeValue items come from the warehouse listener. Its selection is
		// read directly, not through filterDataSet.
		rpoOpCombo = new JComboBox();
		rpoOpCombo.addItemListener(new RpoOpItemChangedListener());
		filterModePanel.add(rpoOpCombo, new GridBagConstraints(
				2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		

		reverseLabel = new JLabel();
		reverseLabel.setText(DataModel.getDefault().getLabel("REVERSE"));		
		filterModePanel.add(reverseLabel, new GridBagConstraints(
				4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		reverseCombo = new JdbComboBox();
		reverseCombo.setDataSet(filterDataSet);
		reverseCombo.setColumnName("IS_REV_DESC");
		filterModePanel.add(reverseCombo, new GridBagConstraints(
				5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Spans four columns and takes all the vertical weight, which keeps the option rows at the
		// top of the panel.
		filterBottomPanel = new JPanel();
		filterBottomPanel.setLayout(new BorderLayout());
		filterModePanel.add(filterBottomPanel, new GridBagConstraints(
				1, 5, 4, 1, 0.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// The document number panel sits in the list footer. It is shown only in input mode.
		listFooterPanel.setVisible(true);
		GridBagLayout gridbag2 = new GridBagLayout();
		gridbag2.rowHeights = new int[]{0,5};
		gridbag2.columnWidths = new int[]{5,0,0,5,0,0,5,0,0,150};
		docNumberHolder = new JPanel();
		docNumberHolder.setLayout(new BorderLayout());
		// Created here and configured in the constructor after pack.
		docNumberPanel = new DocNumberInputPanel();
		docNumberHolder.add(docNumberPanel,BorderLayout.SOUTH);
		// Hidden until input mode is chosen.
		docNumberPanel.setVisible(false);
		listFooterPanel.add(docNumberHolder,BorderLayout.CENTER);
		
		// End - Init Components
		selectModeRadio.setSelected(true);

	}


	/**
	 * The command behind processButton.
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("PROCESS"),
					null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(RepairOrderBatchProcessFrame.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "process" + ".png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PROCESS"));
		}

		/**
		 * Collects the order numbers, gathers the extra data the chosen operation needs through a
		 * dialog or a confirmation, then sends one batch process call to the server in the worker.
		 * Any settlement mode is sent as operation "PS".
		 */
		public void actionPerformed(ActionEvent e) {
			// Empty when rpoOpCombo has no selection, which is the case in settlement modes.
			String action = "";
			if(rpoOpCombo.getSelectedItem()!=null){
				action = ((CodeValue)rpoOpCombo.getSelectedItem()).code.toString();
			}
			String tmpStr="";
			if(opModeCombo.getSelectedItem()!=null){
				tmpStr=((CodeValue)opModeCombo.getSelectedItem()).code.toString();
				// FS, LS and POST all become PS. The include flags tell the server which parts to
				// settle, through POST_DATA below.
				if(!tmpStr.equals("OP")){
					action = "PS";
				}
			}
			
			// An empty action falls through to the error message at the end. The action is never
			// null here, because it starts as an empty string.
			if (action != null && action.length() > 0){
				// Copied to a final local because the worker below reads it.
				final String ownAction = action;
				final HashMap param_ = new HashMap();
				
				// Visual indexes of the highlighted rows. They are used only in select mode.
				int rows[] = listTable.getSelectedRows();
				// Select mode processes only the highlighted rows. Input mode processes every
				// listed row.
				final String[] rpoNums = new String[selectModeRadio.isSelected()?rows.length:dataSet.getRowCount()];
				long[] ids = new long[rows.length];
				if(selectModeRadio.isSelected() && ids != null){
					// Row positions are first turned into internal row ids, then read back. This
					// keeps each row lookup stable while the cursor moves. `loading` and dataset
					// events are put back afterwards.
					dataSet.enableDataSetEvents(false);
					boolean backup = loading;
					loading = true;
					try{
						for(int i=0; i<rows.length; i++){
							dataSet.goToRow(rows[i]);
							ids[i] = dataSet.getInternalRow();
						}						
						int i=0;
						for(long rowId:ids){
							dataSet.goToInternalRow(rowId); 
							rpoNums[i] = dataSet.getString("RPO_NUM");
							i++;
						}
					}finally{
						loading = backup;
						dataSet.enableDataSetEvents(true);
					}	
					
				}else{
					// One Variant is reused. getVariant reads each value by row index rather than
					// by moving the cursor.
					Variant rpoNum = new Variant(Variant.STRING);
					int count = dataSet.getRowCount();
					for(int i=0; i<count; i++){
						dataSet.getVariant("RPO_NUM", i, rpoNum);
						rpoNums[i] = rpoNum.getString();
					}
				}
				
				// Decides whether a dialog or only a confirmation is shown.
				boolean reversing = BoolStr.getBoolean(filterDataSet.getString("IS_REV"));
				// These dialogs are seeded from the current row only. The values they return apply
				// to every order in the batch.
				if(!reversing&&(action.equals("SG")||action.equals("JD")||action.equals("AG"))){
					// Once the dialog returns true, this same map goes to the server as
					// JUDGE_DATA.
					param_.put("REP_KIND", dataSet.getString("REP_KIND"));
					param_.put("JDG_RSLT", dataSet.getString("JDG_RSLT"));
					param_.put("TRBL_KIND", dataSet.getString("TRBL_KIND"));
					param_.put("TRBL_TYPE", dataSet.getString("TRBL_TYPE"));
					param_.put("TRBL_NAME", dataSet.getString("TRBL_NAME"));
					param_.put("STL_REP_KIND", dataSet.getString("STL_REP_KIND"));
					param_.put("RSP_PTY", dataSet.getString("RSP_PTY"));
					param_.put("REPAIRER", dataSet.getString("REPAIRER"));
					param_.put("RPL_PROD_ID", dataSet.getBigDecimal("RPL_PROD_ID"));
					param_.put("REP_PROD_ID", dataSet.getBigDecimal("REP_PROD_ID"));
					param_.put("PROD_CODE", dataSet.getString("PROD_CODE"));
					param_.put("RPL_PROD_CODE", dataSet.getString("RPL_PROD_CODE"));
					param_.put("REP_PROD_VAL", dataSet.getBigDecimal("REP_PROD_VAL"));
					param_.put("RPL_PROD_VAL", dataSet.getBigDecimal("RPL_PROD_VAL"));
					param_.put("REMARKS", dataSet.getString("OP_REMARKS"));			
					
					// A false result ends processing here, before anything is sent.
					if(!RepairOrderJudgeDialog.execute(RepairOrderBatchProcessFrame.this,param_)){
						return ;
					}
		    	}else if(!reversing&&action.equals("RP")){
		    		if(!RepairOrderRepairDialog.execute(RepairOrderBatchProcessFrame.this,param_)){
						return ;
					}
				}else if(!reversing&&action.equals("RI")){
					
					// Looks up the chosen warehouse to read its UID_ADOPTED flag.
					BigDecimal warehousId = filterDataSet.getBigDecimal("WAREH_ID");
					Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
		        	// Key of the warehouse lookup: the warehouse id and the owner id.
		        	Object[] env = {warehousId,Consumer.getDefaultConsumer().getEnv("OWNER_ID")};
		        	VariantHolder vh = new VariantHolder();
		        	vh.value = new TransientRecordSet();
		        	VariantHolder vh2 = new VariantHolder();
		        	try{
			        	if(warehouse.get(env, vh, vh2)){
			        		RecordSet rs = (RecordSet)vh.value;
			        		// The reissue dialog opens only when the warehouse uses unique item
			        		// ids. If the warehouse lookup fails, the RemoteException is caught
			        		// here and processing goes on without the dialog.
			        		if(BoolStr.getBoolean(rs.getRecord(0).getField("UID_ADOPTED").getString())){
			        			if(!RepairOrderReissueDialog.execute(RepairOrderBatchProcessFrame.this,param_)){
									return ;
								}				
			        		}
			        	}else{
							throw new RemoteException((String) vh2.value);
						}
		        	}catch (RemoteException e1) {
					}
				}else if(!reversing&&action.equals("TO")){
					// The transfer-out dialog receives the chosen hierarchy id under UNITHIERID,
					// on top of what it adds itself.
					param_.put("UNITHIERID",filterDataSet.getString("UNIT_HIER_ID"));
					if(!RepairOrderTransferOutDialog.execute(RepairOrderBatchProcessFrame.this,param_)){
						return ;
					}
				}else if(!reversing&&action.equals("DM")){
					// Data maintenance seeds its dialog with the customer, delivery and tracking
					// fields of the current row.
					param_.put("REP_KIND", dataSet.getString("REP_KIND"));
					param_.put("IS_CMS", dataSet.getString("IS_CMS"));
					param_.put("REP_TRK_NUM", dataSet.getString("REP_TRK_NUM"));
					param_.put("URGENT", dataSet.getString("URGENT"));
					param_.put("CUST_ID", dataSet.getBigDecimal("CUST_ID"));
					param_.put("CUST_OWNER_ID", dataSet.getBigDecimal("CUST_OWNER_ID"));
					param_.put("CUST_NAME", dataSet.getString("CUST_NAME"));
					param_.put("CUST_TEL_NUM", dataSet.getString("CUST_TEL_NUM"));
					param_.put("DELIV_PSTD", dataSet.getString("DELIV_PSTD"));
					param_.put("DELIV_PVN", dataSet.getString("DELIV_PVN"));
					param_.put("DELIV_CTY", dataSet.getString("DELIV_CTY"));
					param_.put("DELIV_DIST", dataSet.getString("DELIV_DIST"));
					param_.put("DELIV_ADDR", dataSet.getString("DELIV_ADDR"));					
		
					if(!RepairOrderMaintainDialog.execute(RepairOrderBatchProcessFrame.this,param_)){
						return ;
					}
				}else if(ownAction.equals("PS")){
					param_.put("DS_INCLD",BoolStr.getString(dsIncluded));
					param_.put("RT_INCLD",BoolStr.getString(rtIncluded));
					param_.put("FEE_INCLD",BoolStr.getString(feeIncluded));
					param_.put("MON_INCLD",BoolStr.getString(monIncluded));
					
				}else{
					// Reached by operations without a dialog and by reversals outside settlement.
					// The user must confirm a prompt that lists every number.
					String rpoNumStr="";
					for (int i = 0; i <  rpoNums.length; i++){
						// Starts a new line before every tenth number in the prompt. Example: 12
						// numbers give a line of 10, then a line of 2.
						rpoNumStr += (i%10 == 0?System.getProperty("line.separator"):", ")+rpoNums[i];
					}
					// Any answer other than yes ends processing here. The prompt names the action,
					// the document type and the numbers, with the reverse wording when IS_REV is
					// set.
					if (JOptionPane.showConfirmDialog(
						RepairOrderBatchProcessFrame.this,
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														BoolStr.getBoolean(filterDataSet.getString("IS_REV"))?"MSG_DOC_REVERSE_ACTION_PROMPT":"MSG_DOC_ACTION_PROMPT"), //$NON-NLS-1$
										DataModel.getDefault().getCaption(
												"PROCESS"), //$NON-NLS-1$
										DataModel.getDefault().getCaption("RPO"),
										rpoNumStr),
						getTitle(), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			
						return;
					}
				}
				// The server call runs in the worker. UNIT_HIER_ID, WAREH_ID and IS_REV are read
				// from filterDataSet when the work runs, not when the button was clicked.
				worker.setWorker(new WireWorker.Worker() {
	                public Object work() throws Throwable {
	                	HashMap dataKeys = new HashMap();
	                	// Maps an operation to the key under which the dialog data is sent.
	                	dataKeys.put("SG", "JUDGE_DATA");
	                	dataKeys.put("JD", "JUDGE_DATA");
	                	dataKeys.put("AG", "JUDGE_DATA");
	                	dataKeys.put("RP", "REPAIR_DATA");
	                	dataKeys.put("RI", "REISSUE_DATA");
	                	dataKeys.put("TO", "TRANSFER_OUT_DATA");
	                	dataKeys.put("DM","DATA_MAINTAIN_DATA");
	                	dataKeys.put("PS","POST_DATA");
	                	
	                    RepairOrder rpo = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RepairOrder.class);
	                    // Numbers go in the order collected above: the table's selection order in
	                    // select mode, list order in input mode.
	                    String[] args = rpoNums;
	                    HashMap env = new HashMap();
	                    env.put("UNIT_HIER_ID", filterDataSet.getString("UNIT_HIER_ID"));
	                    env.put("WAREH_ID", filterDataSet.getBigDecimal("WAREH_ID"));
	                    env.put("REP_OP", ownAction);
	                    env.put("IS_REV", filterDataSet.getString("IS_REV"));
						// Operations missing from the map, such as AM or RC, send no dialog data.
						// A reversing operation that is in the map still sends its key, with the
						// empty map.
						if (dataKeys.get(ownAction) != null) {
							env.put((String) dataKeys.get(ownAction), param_);
						}
	                    VariantHolder errorHolder = new VariantHolder();
	                    // A false result is turned into a RemoteException that carries the
	                    // server's error text.
	                    if(!rpo.process(args, env, errorHolder)){
		                    throw new RemoteException((String)errorHolder.value);
	                    }
	                    return null;
	                }
	            });
	                    
	            worker.setHook(new WireWorker.Hook() {
	                public void hook(Object obj) {
	                	JOptionPane.showMessageDialog(RepairOrderBatchProcessFrame.this,
                                DataModel.getDefault().getSentence("MSG_DONE"),
                                getTitle(),
                                JOptionPane.INFORMATION_MESSAGE);
	                	// After success the list is cleared, so a second click cannot send the
	                	// same numbers again.
	                	dataSet.empty();
	            		showStatus();
	                }
	            });
	            worker.start();
		    }else{
				// Shown when no operation could be determined, for example OP mode with no
				// operation selected.
				JOptionPane.showMessageDialog(RepairOrderBatchProcessFrame.this,
                        MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("RPO_OP.RPO_OP")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Runs on deselection as well as selection. Swing deselects the old radio before it selects
	 * the new one, so the listener of the newly chosen radio runs last and its settings stand.
	 */
	private class SelectModeRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
            refreshButton.setVisible(true);
			docNumberPanel.setVisible(false);
			listTable.setEditable(false);
		}
	}
	
	/**
	 * Hides refresh, so the list is built only from entered numbers.
	 */
	private class InputModeRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshButton.setVisible(false);
			newButton.setVisible(false);
			// Binds the panel to the current filter before it becomes visible, so numbers are
			// checked against the current options from the start.
			refreshFilter();
			docNumberPanel.setVisible(true);			
			listTable.setEditable(true);
		}
	}
	
	private void ensureRpoListed(String rpoNum) throws Exception {
		// Called from input mode when no list is cached. It builds the filter and loads the
		// matching orders once. The cache is reused until any option change clears it.
		if(cachedRpoList == null){
			// Checked only when the cache has to be built. A blank number then fails before any
			// server call.
			if(rpoNum.length() == 0){
				throw new Exception(java.text.MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("RPO.RPO_NUM")));
			}
			RepairOrder rpo = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(RepairOrder.class);
			VariantHolder vh = new VariantHolder();
	        vh.value = new TransientRecordSet();
	        VariantHolder vh2 = new VariantHolder();
	        // Builds the same filter a refresh would use and binds the panel to it, as
	        // refreshFilter does.
	        buildFilter();
	        docNumberPanel.setBound(filterTree);
	        HashMap env = new HashMap();
	        env.put("filter", filterTree);
	        // On success the returned record set becomes the cache. On failure the server's error
	        // text is rethrown.
	        if(rpo.list(env,vh,vh2)){
	        	cachedRpoList = (RecordSet)vh.value;
	        }else {
				throw new RemoteException((String)vh2.value);
			}
		}
		// An order that does not pass the current filter is rejected, even if it exists.
		if(cachedRpoList.locate(0,"RPO_NUM",rpoNum,0) < 0 ){
			throw new Exception(java.text.MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
					DataModel.getDefault().getCaption("RPO"),
					rpoNum));
			
		}
	}
	
	//listeners
    private class OptionDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the owner-unit selector with the "WH" unit type for the current owner. The first
         * chosen record is kept in selectedWarehRecord, and its UNIT_NUM becomes the new column
         * value, so validate can reuse that record instead of looking it up again.
         */
        public Variant customEdit(DataSet set,
                Column column) {
            RecordSet rs = null;
            rs = SysOwnerUnitSelectDialog
                    .select(RepairOrderBatchProcessFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID"), "WH", null, false, true,"REPAIR_ORDER_ADD");
            if (rs != null) {
                selectedWarehRecord = rs.getRecord(0);

                Variant variant = new Variant(Variant.STRING);
                variant.setString(selectedWarehRecord.getField("UNIT_NUM")
                        .getString());
                return variant;
            } else {
                // When the dialog returns no record set, null is returned.
                return null;
            }
        }
    }
    
    /**
     * Fires on changes to the option row. The column and combo listeners below repeat its reset
     * and also rebind the number panel in input mode.
     */
    private class OptionDataSetDataChangeListener extends DataChangeAdapter{
		public void dataChanged(DataChangeEvent event) {
			// RPO_OP is not set in the filter row by the combo, so this may read null. The reverse
			// combo follows the DM rule in the combo listener as well.
			if("DM".equals(filterDataSet.getString("RPO_OP"))){
				reverseCombo.setEnabled(false);
			}else{
				reverseCombo.setEnabled(true);
			}
			// This dataSet is the order list, not the option row.
			dataSet.empty();
			showStatus();
			cachedRpoList = null;
			
		}    	
    }
    
    private class OptionDataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Runs before a new WAREH_NUM is stored. It resolves the warehouse, fills WAREH_ID and
         * WAREH_NAME, loads the operations that warehouse allows and rebuilds rpoOpCombo. Throwing
         * DataAwareException rejects the value.
         */
        public void validate(DataSet set,
                Column column, Variant variant) {
        	// A blank number goes to the else branch, which clears the warehouse.
        	if(variant.getString().length()!=0){
                // Skips the server lookup when the value came from the selection dialog and still
                // matches the chosen warehouse.
                if (selectedWarehRecord == null
                        || !selectedWarehRecord.getField("UNIT_NUM").getString()
                                .equals(variant.getString())) {
                    VariantHolder vh = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    VariantHolder vh2 = new VariantHolder();
                    try {
                        // Looks the number up among the owner's "WH" units. A false result carries
                        // its message in the second holder.
                        if (!SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"),
                                variant.toString(), "WH", true,
                                RepairOrderBatchProcessFrame.this, vh, vh2)) {
                            throw new Exception((String) vh2.value);
                        }

                        RecordSet rs = (RecordSet) vh.value;
                        selectedWarehRecord = rs.getRecord(0);

                        // Replaces the entered text with the UNIT_NUM of the record that was
                        // found.
                        variant.setString(selectedWarehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Any failure, including the lookup's own message, rejects the value on
                        // this column.
                        throw new DataAwareException(
                                DataAwareException.INVALID_VALUE, e.getMessage(),
                                column);
                    }
                }

                // Written during validation, so WAREH_ID is already set when the operation list
                // below is requested.
                filterDataSet.setBigDecimal("WAREH_ID", selectedWarehRecord.getField(
                        "UNIT_ID").getNumber());
                filterDataSet.setString("WAREH_NAME", selectedWarehRecord.getField(
                        "UNIT_NAME").getString());
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder returnHolder = new VariantHolder();
                returnHolder.value = new TransientRecordSet();
                WarehouseRepairOperator warehOpr = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(WarehouseRepairOperator.class);
                try {
    	            // Loads the operations this warehouse may perform. A failure rejects the
    	            // number in the same way.
    	            if (!warehOpr.listByWarehouseId(filterDataSet.getBigDecimal("WAREH_ID"), returnHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                    }
                    warehOperatorList = (RecordSet)returnHolder.value;                
                } catch (Exception e) {
                    throw new DataAwareException(
                            DataAwareException.INVALID_VALUE, e.getMessage(),
                            column, null);
                }
                
				// AM and RT are always offered. The warehouse operator list then adds its other
				// operations, leaving out RG, AM, ST and RT so none appears twice.
				Vector operates = new Vector();				
                // Captions come from the RPO_OP code entries. AM comes first, so the combo shows
                // AM once the new model is set.
                operates.add(new CodeValue("AM",SysCodeHelper.getByCode("RPO_OP","AM").getField("DESCRIPTION").getString()));
				operates.add(new CodeValue("RT",SysCodeHelper.getByCode("RPO_OP","RT").getField("DESCRIPTION").getString()));
                RecordSet rs = warehOperatorList;
				// Example: a warehouse list of RG, JD and RP gives the combo AM, RT, JD and RP.
				for(int j=0;j<rs.recordCount();j++){
					String op = rs.getRecord(j).getField("RPO_OP").getString();
					if(!(op.equals("RG")||op.equals("AM")||op.equals("ST") || op.equals("RT"))){
						operates.add(new CodeValue(op,SysCodeHelper.getByCode("RPO_OP",op).getField("DESCRIPTION").getString()));
					}
				}
				
				// Old rows are dropped before the operation choices change.
				dataSet.deleteAllRows();
				showStatus();
				rpoOpCombo.setModel(new DefaultComboBoxModel(operates));
				
				// Clearing selectedWarehRecord makes the next typed number go through the server
				// lookup again.
				warehOperatorList = null;
				selectedWarehRecord = null;
				cachedRpoList = null;
				if (docNumberPanel.isVisible()) {
					refreshFilter();
				}
                return;
        	}else {
        		// Clearing the number also clears the id and name, so beforeRefresh treats the
        		// warehouse as missing.
        		variant.setNull(Variant.ASSIGNED_NULL);
        		filterDataSet.setAssignedNull("WAREH_ID");
        		filterDataSet.setAssignedNull("WAREH_NAME");
			}

        }
    }

     private class OpModeComboItemListener implements
            ItemListener {

        /**
         * A combo box sends a deselect and a select event for one change, and both see the new
         * item. This body therefore runs twice with the same mode, and each run resets and
         * rebuilds the same state.
         */
        public void itemStateChanged(java.awt.event.ItemEvent e) {
        	String modeCode = ((CodeValue)opModeCombo.getSelectedItem()).code.toString();
        	if(modeCode.equals("")){
        		// Rebinding the table to the same dataset makes it pick up changed columns or a
        		// changed state.
        		if(listTable.getDataSet() != dataSet){
        			listTable.setDataSet(null);
        			listTable.setDataSet(dataSet);        			
        		}
        	}else{
        		if(modeCode.equals("OP")){
        			// Operate mode unlocks the warehouse and operation controls. The operation
        			// combo is refilled when a warehouse is validated.
        			warehNumField.setEditable(true);
        			warehFindButton.setEnabled(true);
        			rpoOpCombo.setEnabled(true);
        		}else{
        			// Settlement modes do not use a warehouse or an operation, so both are cleared
        			// and locked.
        			filterDataSet.setAssignedNull("WAREH_NUM");
        			rpoOpCombo.removeAllItems();
        			rpoOpCombo.setEnabled(false);
        			warehNumField.setEditable(false);
        			warehFindButton.setEnabled(false);
        		}
        		String[] fss = null;
        		String[] fins = null;
        		// Cleared before parsing, so OP mode ends with all four flags off and a settlement
        		// mode sets only the flags of its own step.
        		dsIncluded = false;
    			rtIncluded = false;
    			feeIncluded = false;
    			monIncluded = false;
        		// The parameter has the form "FS=DS+RT;LS=FEE+MON". Each step lists the parts it
        		// settles, and entries without "=" are ignored.
        		if(postSteppingMode.length() > 0  ){
        			// Example: "FS=DS+RT;LS=FEE+MON" splits into "FS=DS+RT" and "LS=FEE+MON",
        			// giving fss of DS and RT and fins of FEE and MON. Choosing FS then sets
        			// dsIncluded and rtIncluded only.
        			String[] ss = postSteppingMode.split(";");
        			for(String s:ss){
        				String[] s_ = s.split("=");
        				if(s_.length > 1 ){
        					if( s_[0].equals("FS") ){
        						// The plus sign is escaped because split takes a regular
        						// expression.
        						fss = s_[1].split("\\+");
        					}else if( s_[0].equals("LS") ){
        						fins = s_[1].split("\\+");
        					}
        				}
        			}
    			}
    			if( modeCode.equals("FS") ){
    				// fss stays null when the parameter has no FS entry, and the loop then throws.
    				for(String s:fss){
    					if(s.equals("DS")){
							dsIncluded = true;
						}
						if(s.equals("RT")){
    						rtIncluded = true;
    					}
    					if(s.equals("FEE")){
    						feeIncluded = true;
    					}
    					if(s.equals("MON")){
    						monIncluded = true;
    					}						
    				}
    			}else if( modeCode.equals("LS") ){
    				for(String s:fins){
    					if(s.equals("DS")){
							dsIncluded = true;
						}
						if(s.equals("RT")){
    						rtIncluded = true;
    					}
    					if(s.equals("FEE")){
    						feeIncluded = true;
    					}
    					if(s.equals("MON")){
    						monIncluded = true;
    					}
    				}
    			}else if( modeCode.equals("POST") ){
    				// POST settles all four parts in one step.
    				dsIncluded = true;
					rtIncluded = true;
					feeIncluded = true;
					monIncluded = true;
    			}
        	}
    		// Every pass drops the list and the cache. In input mode the number panel is rebound
    		// to the new filter.
    		dataSet.empty();
			showStatus();
			cachedRpoList = null;
			if (docNumberPanel.isVisible()) {
				refreshFilter();
			}
        }
		
    }     
	/**
	 * Reacts to rpoOpCombo. It runs for both the deselect and the select event, and each run
	 * repeats the same reset.
	 */
	private class RpoOpItemChangedListener implements ItemListener{
		public void itemStateChanged(ItemEvent event) {	
			String rpoOp = "";
			if(rpoOpCombo.getSelectedItem() != null){
				rpoOp = ((CodeValue)rpoOpCombo.getSelectedItem()).code.toString();
			}
			// DM (data maintenance) cannot be reversed, so reverse is forced off and locked.
			if(rpoOp.length() !=0 && rpoOp.equals("DM")){
				filterDataSet.setString("IS_REV", "F");
				reverseCombo.setEnabled(false);				
			}else{
				reverseCombo.setEnabled(true);
			}
			dataSet.empty();
			showStatus();
			cachedRpoList = null;
			if(docNumberPanel.isVisible()){
				refreshFilter();
			}
		}
	}

    private class OptionDataSetRpoOpColumnChangeListener extends
    ColumnChangeAdapter {
		/**
		 * The column counterpart of RpoOpItemChangedListener. changed runs after RPO_OP holds its
		 * new value.
		 */
		public void changed(DataSet set,
				Column column, Variant variant) {
			if(set.getString("RPO_OP").equals("DM")){
				set.setString("IS_REV","F");
				reverseCombo.setEnabled(false);
			}else{
				reverseCombo.setEnabled(true);				
			}
			dataSet.empty();
			showStatus();
			cachedRpoList = null;
			if(docNumberPanel.isVisible()){
				refreshFilter();
			}			
		}
    	    	
    }
    
    private class OptionDataSetIsRevColumnChangeListener extends ColumnChangeAdapter{
		/**
		 * Each direction of a buildFilter branch selects different orders, so a change of the
		 * reverse flag empties the list.
		 */
		public void changed(DataSet set, Column column,
				Variant variant) {
			dataSet.empty();
			showStatus();
			cachedRpoList = null;
			if(docNumberPanel.isVisible()){
				refreshFilter();
			}				
		}    	
    	
    }
    
    private class OptionDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter{
		/**
		 * A new hierarchy changes the first condition buildFilter adds and the hierarchy check
		 * applied to entered numbers.
		 */
		public void changed(DataSet set, Column column,
				Variant variant) {
			dataSet.empty();
			showStatus();
			cachedRpoList = null;
			if(docNumberPanel.isVisible()){
				refreshFilter();
			}				
		}
    }

	/**
	 * Rebuilds the filter and hands it to the document number panel, so numbers entered there are
	 * checked against the current options. A build error is shown to the user, and the tree is
	 * still passed on.
	 */
	private void refreshFilter(){
		try{
			buildFilter();
		}catch (Exception e) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(), 
					e.getMessage(), 
	        		mainToolBar.getName(),
	        		JOptionPane.ERROR_MESSAGE);					
		}
		docNumberPanel.setBound(filterTree);
	}
	private class ListTableMouseListener extends MouseAdapter {
		/**
		 * Opens the current order on a double click.
		 */
		public void mouseClicked(MouseEvent event) {
			// canModifyRow always returns false here, so double-click always opens the order.
			if(canModifyRow()){
				return ;
			}
			// Needs at least two clicks, a non-empty list and a non-blank RPO_NUM in the current
			// row.
			if (event.getClickCount() >= 2
					&& dataSet.getRowCount() > 0
					&& dataSet.getString("RPO_NUM") //$NON-NLS-1$
							.trim().length() > 0) {
				// DocHelper opens the RPO document with this number.
				DocHelper.showByKey(RepairOrderBatchProcessFrame.this,
						"RPO", dataSet.getString("RPO_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

}
