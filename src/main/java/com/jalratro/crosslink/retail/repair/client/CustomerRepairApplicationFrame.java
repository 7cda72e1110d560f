/*
 * Edits customer repair application documents in a master-detail frame. The master data set holds
 * one document per row, two detail sets hold advance and final payment lines, and a read-only flow
 * set in the bottom panel lists the workflow steps of the current document. prepareData returns
 * code tables and parameters, and prepared loads them and resolves the home currency and default
 * payment mode; the privilege, status, validation and save hooks then run as the user works.
 * Lookup columns such as shop, product, card, trouble type and clerk pair a picker that caches the
 * chosen record with a validate listener that reuses or fetches it and then drops it. Workflow
 * steps go through runAction, which calls the matching remote method by reflection on the worker
 * and loads the returned records back into the affected master rows, while the three amount
 * columns of the advance set recalculate one another through listeners that share the
 * changingColumn guard.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.repair.intf.CustomerRepairApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Overrides the MasterDetailFrame hooks for one document type. The fields below fall into workflow
 * actions, cached lookup records with their guards, Swing components, code and payment data sets,
 * and currency defaults.
 */
public class CustomerRepairApplicationFrame extends MasterDetailFrame {
	// Actions
	private ConfirmAction confirmAction = new ConfirmAction();
	/**
	 * Each workflow step has its own action class so runAction can map the instance it receives to
	 * a remote method name with instanceof. These same instances are bound to the extended-menu
	 * items and are switched on and off in showRowStatus and showStatus.
	 */
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private FlowAction flowAction = new FlowAction();
	/**
	 * The three advance-payment actions back the icon buttons on the advance tab's toolbar.
	 * linkDetailDataSets hands them to the base frame keyed by advancePaySet, so they belong to
	 * that set alone.
	 */
	private advancePayNewAction advancePayNewAction = new advancePayNewAction();
	private advancePayDeleteAction advancePayDeleteAction = new advancePayDeleteAction();
	private advancePayClearAction advancePayClearAction = new advancePayClearAction();
	
	// Fields
	private Record productRecord = null;
	/**
	 * Set by the card picker and read by the CARD_NUM validate listener. The validator reuses it
	 * only when its CARD_NUM equals the text being validated, and clears it to null after filling
	 * the customer columns.
	 */
	private Record cardRecord = null;
	/**
	 * Holds the trouble type chosen in the picker until the TRBL_TYPE validate listener consumes
	 * it. It is matched on TRBL_TYPE and cleared after each successful validation.
	 */
	private Record troubleTypeRecord = null;
	/**
	 * Holds the clerk picked in the personnel dialog until the DSCLK_NUM validate listener
	 * consumes it. It is matched on PRSNL_NUM and cleared after use.
	 */
	private Record personnelRecord = null;
	/**
	 * Holds the shop picked in the shop dialog so the SHOP_NUM validate listener can fill SHOP_ID
	 * and SHOP_NAME without asking the server again, as long as UNIT_NUM still matches the value.
	 */
	private Record shopRecord = null;
	/**
	 * Name of the advance-payment amount column whose change is being handled, or null when none
	 * is. The exchange-rate, original-amount and paid-value listeners all check and set it, so a
	 * value written by one of them does not start another recalculation.
	 */
	private String changingColumn = null;
	/**
	 * True only while the product validate listener writes PROD_ID and PROD_NAME. A try/finally
	 * puts it back to false even when one of those writes throws.
	 */
	private boolean prodCodeSyncing = false;
	
	// Inlet
	private CustomerRepairFlowBean flowReader = new CustomerRepairFlowBean();
    
	/**
	 * Wraps flowReader so that flowSet.refresh() reads the flow steps through the frame's shared
	 * worker instead of loading them directly.
	 */
	private RecordSetProvider flowProvider = new RecordSetProvider(flowReader, worker);
	private JPanel summaryFillerPanel;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JPanel footerEastPanel;
	private JPanel basicInfoPanel;
	private JPanel repairPanel;
	private TableScrollPane flowScroll;
	private JdbTable flowTable;
	private JdbDatePicker openFsclDatePicker;
	private JPanel basicFillerPanel;
	private JPanel repairFillerPanel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel remarksPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScroll;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JLabel craNumLabel;
	private JdbTextField craNumField;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JLabel openFsclDateLabel;
	private JLabel clsFsclDateLabel;
	private JdbTextField clsFsclDateField;
	private JLabel curStepNumLabel;
	private JdbTextField curStepNumField;
	private JLabel trblKindLabel;
	private JdbComboBox trblKindCombo;
	private JLabel shopNumLabel;
	private JPanel shopPanel;
	private JdbTextField shopNumField;
	private JdbButton shopFindButton;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;
	private JPanel prodPanel;
	private JdbTextField prodCodeField;
	private JdbButton prodFindButton;
	private JLabel prodCodeLabel;
	private JLabel prodNameLabel;
	private JdbTextField prodNameField;
	private JLabel trblTypeLabel;
	private JPanel trblTypePanel;
	private JdbTextField trblTypeField;
	private JdbButton trblFindButton;
	private JLabel trblNameLabel;
	private JdbTextField trblNameField;
	private JLabel trblDescLabel;
	private JdbTextField trblDescField;
	private JLabel cardNumLabel;
	private JdbTextField cardNumField;
	private JLabel custNumLabel;
	private JdbTextField custNumField;
	private JLabel custNameLabel;
	private JdbTextField custNameField;
	private JLabel custTelNumLabel;
	private JdbTextField custTelNumField;
	private JLabel rcvModeLabel;
	private JdbComboBox rcvModeCombo;
	private JLabel delivModeLabel;
	private JdbComboBox delivModeCombo;
	private JLabel delivPstdLabel;
	private JdbTextField delivPstdField;
	private JLabel delivPvnLabel;
	private JdbTextField delivPvnField;
	private JLabel delivCtyLabel;
	private JdbTextField delivCtyField;
	private JLabel delivDistLabel;
	private JdbTextField delivDistField;
	private JdbTextField delivAddrField;
	private JLabel delivAddrLabel;
	private JLabel estFeeLabel;
	private JdbTextField estFeeField;
	private JLabel paidInAdvLabel;
	private JdbTextField paidInAdvField;
	private JLabel fsclUnitCodeLabel;
	private JdbTextField fsclUnitCodeField;
	private JLabel fsclUnitNameLabel;
	private JdbTextField fsclUnitNameField;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JPanel advancePayPanel;
	private JToolBar advancePayToolBar;
	private JButton advancePayNewButton;
	private JButton advancePayDeleteButton;
	private JButton advancePayClearButton;
	private JCheckBox autoSetCheckBox;
	private TableScrollPane advancePayScroll;
	private JdbTable advancePayTable;
	private JPanel advancePaySouthPanel;
	private JPanel advancePayTotalPanel;
	private JLabel totalPayValLabel;
	private JdbLabel paidInAdvTotalLabel;
	private JPanel advancePayCountPanel;
	private JLabel advanceRowCountCaption;
	private JLabel advanceRowCountLabel;
	private JPanel finalPayPanel;
	private TableScrollPane finalPayScroll;
	private JdbTable finalPayTable;
	private JPanel finalPaySouthPanel;
	private JPanel finalPayTotalPanel;
	private JLabel finalTotalPayValLabel;
	private JdbLabel finalStlValLabel;
	private JPanel finalPayCountPanel;
	private JLabel finalRowCountCaption;
	private JLabel finalRowCountLabel;
	/**
	 * The code-table sets from here to currencySet get no columns in initComponents and are filled
	 * in prepared from the record sets that prepareData gathered. Most serve as pick lists that
	 * turn stored codes into descriptions, and payModeSet and currencySet also supply the default
	 * payment mode and the exchange rates.
	 */
	private StorageDataSet rcvModeSet;
	private StorageDataSet delivModeSet;
	private StorageDataSet trblKindSet;
	private StorageDataSet repRsltSet;
	private StorageDataSet repTypeSet;
	private StorageDataSet boolSet;
	private StorageDataSet progressSet;
	private StorageDataSet payModeSet;
	private StorageDataSet currencySet;
	/**
	 * Detail sets for advance and final payment lines. Both are keyed by LINE_NUM in prepareData,
	 * both carry hidden MAX_LINE_NUM and PAY_VAL_SUM aggregates, and validateDetail checks rows of
	 * either one.
	 */
	private StorageDataSet advancePaySet;
	private StorageDataSet finalPaySet;
	/**
	 * Read-only list of the workflow steps for the current master row. listInlet refreshes it,
	 * clearInlet empties it, and buildReportDataSource hands it to the report.
	 */
	private StorageDataSet flowSet;
	private JdbTextField stlValField;
	private JLabel stlValLabel;
	private JdbButton dsclkFindButton;
	private JLabel dsclkNumLabel;
	private JdbTextField dsclkNameField;
	private JPanel dsclkPanel;
	private JdbTextField dsclkNumField;
	private JLabel dsclkNameLabel;
	private JdbLabel progressDescLabel;
	private JLabel suspendLabel;
	private JLabel cancelLabel;
	private JPanel footerWestPanel;
	private JToggleButton flowToggleButton;
	private JLabel repRsltLabel;
	private JdbTextField repRsltField;
	private JLabel repTypeLabel;
	private JdbTextField repTypeField;
	private JLabel repFeeLabel;
	private JdbTextField repFeeField;
	private JLabel repDescLabel;
	private JdbTextField repDescField;
	private JLabel stlrNumLabel;
	private JdbTextField stlrNumField;
	private JLabel stlrNameLabel;
	private JdbTextField stlrNameField;
	private JLabel stlTimeLabel;
	private JdbTextField stlTimeField;
	
	// Currency
	private BigDecimal homeCurrencyId = null;
	/**
	 * Read from HOME_CURRENCY_CODE in prepareData and matched against CURR_CODE in prepared to
	 * choose homeCurrencyId.
	 */
	private String homeCurrencyCode;
	private BigDecimal defaultPayModeId = null;
	/**
	 * Read from DEFAULT_PAY_MODE_CODE in prepareData and resolved to defaultPayModeId in prepared.
	 * That id and homeCurrencyId seed the single line that syncAdvancePay builds.
	 */
	private String defaultPayModeCode;
	/**
	 * Exchange rate for each currency id, filled once in prepared from currencySet. syncAdvancePay
	 * reads the home currency's rate from it instead of searching currencySet.
	 */
	private HashMap<BigDecimal, BigDecimal> exchRates = new HashMap<BigDecimal, BigDecimal>();
	
	/**
	 * Number of days the default document filter spans, counting today. The initial -1, or any
	 * value below 1, leaves the filter's date range untouched.
	 */
	private int defaultFilterDays = -1;
    
	/**
	 * Rebuilds the advance-payment lines from the master PAID_IN_ADV value: clears every line,
	 * then adds at most one line in the default payment mode and home currency. A null or zero
	 * PAID_IN_ADV leaves the set empty.
	 */
	private void syncAdvancePay() {
		// PAID_IN_ADV is read before the lines are deleted. The new line therefore reflects the
		// master amount as it stands when the box is ticked or beforeSave ticks it.
		BigDecimal paidInAdv = masterDataSet.getBigDecimal("PAID_IN_ADV");
		try {
			// Every existing advance line is removed, including lines the user entered by hand,
			// because the automatic line replaces the advance lines instead of adding to them.
			advancePaySet.deleteAllRows();
		} catch (Exception e) {
			// The early return happens only when a listener takes the failure. With no listeners
			// the method carries on and inserts into a set that may still hold rows.
			if (DataSetException.getExceptionListeners() != null) {
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(advancePaySet, advancePayTable, e));
				return;
			}
		}
		// compareTo treats 0 and 0.00 as equal, which BigDecimal.equals would not. Either form of
		// zero ends the method here with the advance set left empty.
		if (paidInAdv == null || paidInAdv.compareTo(BigDecimal.ZERO) == 0)
			return;
		// Inserting opens a new row in the advance set, and it stays in edit until post below. The
		// column writes in between all go to that one row.
		advancePaySet.insertRow(false);
		// A defaultPayModeId left null by an unmatched DEFAULT_PAY_MODE_CODE leaves the line
		// without a payment mode, and validateDetail raises a required-field error for such a row
		// when it checks it.
		advancePaySet.setBigDecimal("PAY_MODE_ID", defaultPayModeId);
		advancePaySet.setBigDecimal("CURR_ID", homeCurrencyId);
		// EXCH_RATE is written before ORG_PAY_VAL. When ORG_PAY_VAL is set, its change listener
		// finds a rate already on the row and fills PAY_VAL as amount times rate. The
		// exchange-rate listener does nothing here, because both amounts are still null when the
		// rate arrives.
		advancePaySet.setBigDecimal("EXCH_RATE", exchRates.get(homeCurrencyId));
		// ORG_PAY_VAL is PAID_IN_ADV divided by the home currency's rate, rounded half-up to the
		// column's scale. For example, 100 at a rate of 6.5 and scale 2 gives 15.38. A rate of
		// zero copies the amount unchanged so the division cannot fail.
		if (advancePaySet.getBigDecimal("EXCH_RATE").compareTo(BigDecimal.ZERO) == 0)
			advancePaySet.setBigDecimal("ORG_PAY_VAL", paidInAdv);
		else
			advancePaySet.setBigDecimal("ORG_PAY_VAL", paidInAdv.divide(
				advancePaySet.getBigDecimal("EXCH_RATE"),
				advancePaySet.getColumn("ORG_PAY_VAL").getScale(),
				BigDecimal.ROUND_HALF_UP));
		// Posting commits the new line to the set, so the PAY_VAL sum that beforeSave takes over
		// advancePaySet includes it.
		advancePaySet.post();
	}
	
	/**
	 * The frame is given a starting size, then pack() resizes it to the preferred layout. If
	 * building the components fails, the error is printed and the frame opens anyway.
	 */
	public CustomerRepairApplicationFrame() {
		this.setBounds(0, 0, 730, 660);
		
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Index 0 is the basic-info tab. initComponents removes the base detail tab and then adds
		// basic info, advance payment, final payment, repair and remarks in that order.
		this.detailPane.setSelectedIndex(0);
		this.pack();
		
		// The edit listener is added after initComponents so that the UNIT_ID, UNIT_CODE and
		// UNIT_NAME columns it writes on insert already exist on the master set.
		this.masterDataSet.addEditListener(new CustomerRepairApplicationFrame.MasterDataSetEditListener());
	}
	
	/**
	 * The base frame's single detail set is replaced by the two payment sets. Only the advance set
	 * gets new, delete and clear actions, while both get row-count labels.
	 */
	@Override
	protected void linkDetailDataSets() {
		// The base detail set is taken out of the managed list, so the base frame's detail
		// handling covers only the two payment sets added below.
		detailDataSets.remove(detailDataSet);
		detailDataSets.add(advancePaySet);
		detailNewActions.put(advancePaySet, advancePayNewAction);
		detailDeleteActions.put(advancePaySet, advancePayDeleteAction);
		detailClearActions.put(advancePaySet, advancePayClearAction);
		// Both payment sets get a row-count label. Each label starts as "0" in initComponents and
		// is passed to the base frame here.
		detailRowCountLabels.put(advancePaySet, advanceRowCountLabel);
		detailDataSets.add(finalPaySet);
		detailRowCountLabels.put(finalPaySet, finalRowCountLabel);
	}

	/**
	 * Runs before the form is shown. The order of the nine code tables in the array must match the
	 * indices read back in prepared().
	 */
	protected Object prepareData() throws Exception {
		// entityClass names the remote interface for this document type. runAction looks up the
		// workflow methods on the same interface through reflection.
		entityClass = CustomerRepairApplication.class;

		// Documents are keyed by shop and number together, so the same number may appear under
		// different shops.
		keyColumns = new String[] { "SHOP_ID", "CRA_NUM" };
		
		// Payment lines are identified within a document by LINE_NUM alone. validateDetail assigns
		// it when a line arrives without one.
		detailKeyColumns.put(advancePaySet, new String[] { "LINE_NUM" });
		detailKeyColumns.put(finalPaySet, new String[] { "LINE_NUM" });

		Object[] data = new Object[9];
		
		// BOOLEAN codes feed boolSet, which the card-validity, effective, suspended and cancelled
		// description columns all use as their pick list.
		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		// CRA_PROG codes give the descriptions for the PROGRESS code, which the footer's progress
		// label shows.
		data[1] = SysCodeHelper.getRecordSet("CRA_PROG");
		data[2] = SysCodeHelper.getRecordSet("CRA_RCV_MODE");
		data[3] = SysCodeHelper.getRecordSet("CRA_DELIV_MODE");
		data[4] = SysCodeHelper.getRecordSet("CRA_TRBL_KIND");
		data[5] = SysCodeHelper.getRecordSet("CRA_REP_RSLT");
		// CRA_REP_TYPE codes are loaded into repTypeSet. Both the master's repair-type description
		// and the flow list's process-mode description look up in that set.
		data[6] = SysCodeHelper.getRecordSet("CRA_REP_TYPE");
		// Payment modes and currencies come from their own helpers, not from the system code
		// table. Their ids, codes and rates are what prepared needs to pick defaults.
		data[7] = PaymentModeHelper.getRecordSet();
		data[8] = CurrencyHelper.getRecordSet();
		
		// Both codes are only read here. prepared turns them into ids once the payment-mode and
		// currency sets hold data.
		homeCurrencyCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");
		defaultPayModeCode = SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");
		
		// Whether the document number can be typed comes from a per-document-type parameter table
		// read with the key "CRA".
		masterComponents.put(craNumField,
				BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"CRA"}, null)));

		try {
			// A missing or non-numeric parameter turns the default date filter off (-1).
			defaultFilterDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			defaultFilterDays = -1;
		}
		
		return data;
	}

	/**
	 * Loads the code tables into their pick-list sets, then works out the home currency, the
	 * exchange-rate map and the default payment mode used by syncAdvancePay.
	 */
	protected void prepared(Object result) {
		flowProvider.setEnabled(true);
		
		// The cast assumes the nine-slot array built by prepareData. A different count or order
		// would load records into the wrong pick-list set or fail on a cast.
		Object[] results = (Object[]) result;
		
		DataSetHelper.loadFromRecordSet(boolSet, (RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(progressSet, (RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(rcvModeSet, (RecordSet) results[2]);
		DataSetHelper.loadFromRecordSet(delivModeSet, (RecordSet) results[3]);
		DataSetHelper.loadFromRecordSet(trblKindSet, (RecordSet) results[4]);
		DataSetHelper.loadFromRecordSet(repRsltSet, (RecordSet) results[5]);
		DataSetHelper.loadFromRecordSet(repTypeSet, (RecordSet) results[6]);
		DataSetHelper.loadFromRecordSet(payModeSet, (RecordSet) results[7]);
		// Currencies are loaded last, just before the code below walks currencySet to find the
		// home currency and cache every rate.
		DataSetHelper.loadFromRecordSet(currencySet, (RecordSet) results[8]);
		
		// Initialize currencies
		
		currencySet.first();
		
		// A blank HOME_CURRENCY_CODE makes the first currency the home one. A code that is given
		// but not found leaves homeCurrencyId null.
		if ((homeCurrencyCode == null) || (homeCurrencyCode.trim().length() == 0))
			homeCurrencyId = currencySet.getBigDecimal("CURR_ID");
		
		// The cursor is put back on the first row before the loop, which reads the current row and
		// then steps forward with next() once per pass.
		currencySet.first();
		
		// The loop runs rowCount times and does not stop at a match, so a later row with the same
		// CURR_CODE overwrites an earlier one. For example, with currency A at rate 1 and B at
		// rate 6.5 and home code B, homeCurrencyId becomes B's id and exchRates holds both A→1 and
		// B→6.5.
		for (int i = 0; i < currencySet.rowCount(); i++) {
			// String.equals with a null argument returns false, so a missing HOME_CURRENCY_CODE
			// never matches, and the first-row choice made above stands.
			if (currencySet.getString("CURR_CODE").equals(
					homeCurrencyCode)) {
				homeCurrencyId = currencySet.getBigDecimal("CURR_ID");
			}
			// Every currency's rate is cached by id so syncAdvancePay needs no lookup.
			exchRates.put(currencySet.getBigDecimal("CURR_ID"),
					currencySet.getBigDecimal("EXCH_RATE"));
			
			currencySet.next();
		}
		
		// The cursor is put on the first payment mode for both paths. The blank-code path reads
		// that row directly, and the loop starts from it.
		payModeSet.first();
		
		// A blank DEFAULT_PAY_MODE_CODE takes the first payment mode. A code that is given but not
		// found leaves defaultPayModeId null.
		if ((defaultPayModeCode != null) && (defaultPayModeCode.trim().length() != 0)) {
			// As with currencies, the loop visits every row, and a later mode with the same code
			// overwrites an earlier match.
			for (int i = 0; i < payModeSet.rowCount(); i++) {
				if (payModeSet.getString("PAY_MODE_CODE").equals(defaultPayModeCode))
					defaultPayModeId = payModeSet.getBigDecimal("PAY_MODE_ID");
				payModeSet.next();
			}
		} else
			defaultPayModeId = payModeSet.getBigDecimal("PAY_MODE_ID");
		
		// The suspended and cancelled markers start hidden. showRowStatus shows them per row.
		suspendLabel.setVisible(false);
		cancelLabel.setVisible(false);
	}

	/**
	 * Each of the four base permission flags comes from one privilege name checked for the current
	 * user with an unknown object id. The single holder pa is reused for all four calls, and its
	 * contents are not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder pa = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_VIEW", Global.UNKNOWN_ID, pa);
		canInsert = SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_ADD", Global.UNKNOWN_ID, pa);
		canModify = SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_MODIFY", Global.UNKNOWN_ID, pa);
		canDelete = SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_DELETE", Global.UNKNOWN_ID, pa);
	}
	
	/**
	 * The base status logic runs first. Then, when there is no current document and no new row,
	 * all seven workflow actions are forced off, whatever was enabled before.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();
		
		// With no current document and no new row being edited, every workflow action is switched
		// off.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}
	
	/**
	 * A document can be edited only by the unit that owns it, only at progress "PG", and only
	 * while it is neither suspended nor cancelled.
	 */
	@Override
	protected boolean canModifyRow() {
		// The three status columns of the current master row are read here. The ownership check
		// below uses them after comparing the row's unit with the session owner.
		final String progress = masterDataSet.getString("PROGRESS");
		final boolean suspended =
			BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		final boolean cancelled =
			BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		
		// The owner id comes from the session environment under OWNER_ID.
		// MasterDataSetEditListener writes the same value into UNIT_ID on new rows, so documents
		// created here pass this test.
		if (masterDataSet.getBigDecimal("UNIT_ID").equals(
				Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID")) &&
				progress.equals("PG") &&
				!suspended && !cancelled)
			return true;
		else
			return false;
	}
	
	/**
	 * Deletion follows the edit rule but also allows progress "CN".
	 */
	protected boolean canDeleteRow() {
		// The reads and the owner test are the same as in canModifyRow. Only the set of accepted
		// progress codes differs.
		final String progress = masterDataSet.getString("PROGRESS");
		final boolean suspended =
			BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		final boolean cancelled =
			BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		
		if (masterDataSet.getBigDecimal("UNIT_ID").equals(
				Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID")) &&
				(progress.equals("PG") || progress.equals("CN")) &&
				!suspended && !cancelled)
			return true;
		else
			return false;
	}
	
	/**
	 * Refreshes the suspended and cancelled markers and decides which workflow actions are
	 * available, either from the current row or from every row selected in the list table. Each
	 * action also needs the user to hold the privilege named after it.
	 */
	protected void showRowStatus() {
		// These values drive the single-row branch and the two markers. The multi-row branch reads
		// each selected row's status itself.
		final String progress = masterDataSet.getString("PROGRESS");
		final boolean suspended =
			BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		final boolean cancelled =
			BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		
		// The markers follow the current row, even when several rows are selected or the form has
		// unsaved edits, because they are set before either check.
		suspendLabel.setVisible(suspended);
		cancelLabel.setVisible(cancelled);
		
		boolean confirm = false,
			redo = false,
			check = false,
			uncheck = false,
			suspend = false,
			resume = false,
			abolish = false;
		
		// One holder is shared by every privilege check below, and its contents are not read here.
		VariantHolder pa = new VariantHolder();
		
		// Workflow actions stay disabled while the form has unsaved edits, because every flag
		// keeps its false default.
		if (!isModified()) {
			// With several list rows selected, an action is enabled only if every selected row
			// qualifies and the user holds the matching privilege. The AND carries across the
			// loop, so one row that fails turns the action off.
			if (listTable.getSelectedRowCount() > 1) {
				// The caller's masterLoading value is saved rather than assumed to be false, so
				// the finally block puts back exactly what was there.
				boolean saved_master_is_loading = masterLoading;
				
				// Row navigation in this loop must not look like a user moving to another
				// document. Events are off and masterLoading is true until the finally block puts
				// back the row and both settings.
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				
				// The current position is stored as a plain row index, and goToRow restores it in
				// the finally block.
				int saved_row = masterDataSet.getRow();
				
				try {
					int[] rows = listTable.getSelectedRows();
					
					// Starting every flag at true turns the per-row ANDs into a test that each
					// selected row qualifies. A single failing row leaves that flag false for
					// good.
					confirm = true;
					redo = true;
					check = true;
					uncheck = true;
					suspend = true;
					resume = true;
					abolish = true;
					
					// Confirm needs PG, redo and check need CN, and uncheck needs CK, each with
					// the row neither suspended nor cancelled. Suspend needs any progress but RT
					// on a row that is neither. Resume needs a suspended row that is not
					// cancelled, and abolish needs PG, CN or CK on a row that is not cancelled.
					for (int i : rows) {
						// The list table's view indices are used directly as data set rows. This
						// assumes the table shows the master rows in data set order.
						masterDataSet.goToRow(i);
						
						// Status is read again for this row. The values read at the top of the
						// method belong to whichever row was current before the loop.
						String row_progress = masterDataSet.getString("PROGRESS");
						boolean row_suspended = BoolStr.getBoolean(
								masterDataSet.getString("SUSPENDED"));
						boolean row_cancelled  = BoolStr.getBoolean(
								masterDataSet.getString("CANCELLED"));
						
						// Java's && short-circuits, so once a flag is false, later rows skip its
						// privilege call. The call itself takes the same arguments for every row.
						confirm = confirm && row_progress.equals("PG") &&
							!row_suspended && !row_cancelled &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_CONFIRM", Global.UNKNOWN_ID, pa);
						redo = redo && row_progress.equals("CN") &&
							!row_suspended && !row_cancelled &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_REDO", Global.UNKNOWN_ID, pa);
						check = check && row_progress.equals("CN") &&
							!row_suspended && !row_cancelled &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_CHECK", Global.UNKNOWN_ID, pa);
						uncheck = uncheck && row_progress.equals("CK") &&
							!row_suspended && !row_cancelled &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_UNCHECK", Global.UNKNOWN_ID, pa);
						// Among progress codes, only RT blocks suspending. Any other code,
						// including one not handled elsewhere, qualifies.
						suspend = suspend && !row_suspended && !row_cancelled &&
							!row_progress.equals("RT") &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_SUSPEND", Global.UNKNOWN_ID, pa);
						// Resume ignores progress entirely. Only the suspended and cancelled flags
						// and the privilege decide it.
						resume = resume && row_suspended && !row_cancelled &&
							SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_RESUME", Global.UNKNOWN_ID, pa);
						// Abolish does not look at the suspended flag, so a suspended row at PG,
						// CN or CK can still be abolished, unlike the other steps.
						abolish = abolish && !row_cancelled &&
								(row_progress.equals("PG") || row_progress.equals("CN") ||
										row_progress.equals("CK")) &&
								SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_ABOLISH", Global.UNKNOWN_ID, pa);
					}
				} finally {
					// Restoring happens in finally, so an exception from a privilege check still
					// returns the cursor and turns data set events back on.
					masterDataSet.goToRow(saved_row);
					masterDataSet.enableDataSetEvents(true);
					
					masterLoading = saved_master_is_loading;
				}
			} else {
				// The rules match the loop, applied once to the current row with the values read
				// at the top of the method.
				confirm = progress.equals("PG") &&
					!suspended && !cancelled &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_CONFIRM", Global.UNKNOWN_ID, pa);
				redo = progress.equals("CN") &&
					!suspended && !cancelled &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_REDO", Global.UNKNOWN_ID, pa);
				check = progress.equals("CN") &&
					!suspended && !cancelled &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_CHECK", Global.UNKNOWN_ID, pa);
				uncheck = progress.equals("CK") &&
					!suspended && !cancelled &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_UNCHECK", Global.UNKNOWN_ID, pa);
				// Same suspend rule as in the loop. Only RT among progress codes blocks it.
				suspend = !suspended && !cancelled && !progress.equals("RT") &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_SUSPEND", Global.UNKNOWN_ID, pa);
				resume = suspended && !cancelled &&
					SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_RESUME", Global.UNKNOWN_ID, pa);
				// As in the loop, abolish skips the suspended test, so a suspended document in PG,
				// CN or CK can still be abolished.
				abolish = !cancelled && (progress.equals("PG") || progress.equals("CN") ||
						progress.equals("CK")) &&
						SysUserPaHelper.validate(null, "CUSTOMER_REPAIR_APPLICATION_ABOLISH", Global.UNKNOWN_ID, pa);
			}
		}
		
		// Each action is set to the opposite value first so the final value always differs from
		// the one before. AbstractAction fires a property change only on a real change, so this
		// makes the menu items and buttons refresh every time.
		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);
		
		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);
		
		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);
		
		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);
		
		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);
		
		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);
		
		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);
	}
	
	/**
	 * Pre-fills the document-date range of the list filter from defaultFilterDays. A filter that
	 * lacks either date column keeps that end of the range open.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		// The filter covers the last N days including today. For N = 7 the range runs from six
		// days ago to today, and for N = 1 it is today only. Zero or less leaves the dates
		// untouched.
		if (defaultFilterDays > 0) {
			// The dates are built from the current moment in the default time zone, and the start
			// date is moved back whole days from it.
			Calendar today = Calendar.getInstance();
			
			final String TO_DATE = "DOC_DATE#TO_DATE";
			
			// Either date is set only when the filter has that column.
			if (filter.hasColumn(TO_DATE) != null)
				filter.setDate(TO_DATE, new Date(today.getTimeInMillis()));
			
			final String FROM_DATE = "DOC_DATE#FROM_DATE";
			
			if (filter.hasColumn(FROM_DATE) != null) {
				today.add(Calendar.DATE, -(defaultFilterDays - 1));
				filter.setDate(FROM_DATE, new Date(today.getTimeInMillis()));
			}
		}
	}

	/**
	 * The print is registered under document type "CRA" with the current row's SHOP_ID and
	 * CRA_NUM, the same pair used as keyColumns.
	 */
	@Override
	protected void prepareReport() {
		VariantHolder msg = new VariantHolder();
		// Printing is registered with the server before the report runs. A refusal stops the
		// report with the server's message.
		if (!DocPrintHelper.register("CRA",
				masterDataSet.getBigDecimal("SHOP_ID"),
				masterDataSet.getString("CRA_NUM"), msg))
			throw new RuntimeException((String) msg.value);
	}

	@Override
	protected Object buildReportDataSource(String reportPath) {
		// The report prints the flow steps of the current document, not the master fields.
		return flowSet;
	}

	/**
	 * The three required master fields are checked in a fixed order. With several missing, the
	 * user is sent first to the shop number, then to the product code, then to the trouble kind.
	 */
	@Override
	protected void validateMaster(ReadWriteRow master, ReadRow old_master)
		throws Exception {
		
		// The shop number is checked first and without switching tabs, because its field sits on
		// the master panel that is always visible.
		if (master.getString("SHOP_NUM").length() == 0)
			throw new ColumnRequiredException(
					master.getColumn("SHOP_NUM"), shopNumField);
		
		if (master.getString("PROD_CODE").length() == 0) {
			
			// The basic-info tab is shown first so the required-field error can focus a field the
			// user can see.
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);
			
			throw new ColumnRequiredException(
					master.getColumn("PROD_CODE"), prodCodeField);
		}
		
		// TRBL_KIND is the hidden code column. The error points at the combo that edits it through
		// its description column.
		if (master.getString("TRBL_KIND").length() == 0) {
			
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);
			
			throw new ColumnRequiredException(
					master.getColumn("TRBL_KIND"), trblKindCombo);
		}
	}

	/**
	 * Runs for a payment line of either set. Besides the required checks, it fills defaults for
	 * the currency, an empty card number and the line number before the line is accepted.
	 */
	@Override
	protected void validateDetail(DataSet detail, ReadWriteRow row,
			ReadRow old_row) throws Exception {
		// Both payment sets follow the same rules: payment mode and paid value are required, and
		// the panel holding the bad row is brought to the front before the error is raised.
		if (detail == advancePaySet) {
			// The payment mode is checked before the currency default is applied. A line missing
			// both fails on the mode and is left without a currency.
			if (row.isNull("PAY_MODE_ID")) {
				if (detailPane.getSelectedComponent() != advancePayPanel)
					detailPane.setSelectedComponent(advancePayPanel);
				
				throw new ColumnRequiredException(
						row.getColumn("PAY_MODE_ID"), advancePayTable);
			}
			
			// A missing currency falls back to the currency named by HOME_CURRENCY_CODE, looked up
			// again at each validation rather than taken from homeCurrencyId.
			if (row.isNull("CURR_ID"))
				row.setBigDecimal("CURR_ID", CurrencyHelper.getByCurrencyCode(
						SysParameterHelper.getValue("HOME_CURRENCY_CODE")
						).getField("CURR_ID").getNumber());
			
			if (row.isNull("PAY_VAL")) {
				if (detailPane.getSelectedComponent() != advancePayPanel)
					detailPane.setSelectedComponent(advancePayPanel);
				
				throw new ColumnRequiredException(
						row.getColumn("PAY_VAL"), advancePayTable);
			}
			
			// An empty card number is stored as "*" on both payment sets.
			if (row.getString("CARD_NUM").length() == 0)
				row.setString("CARD_NUM", "*");
			
			// A new line gets the current highest LINE_NUM plus one, so lines 1, 2 and 5 give 6.
			// Gaps left by deletes are not reused.
			if (row.isNull("LINE_NUM")) {
				row.setBigDecimal("LINE_NUM",
						detail.getBigDecimal("MAX_LINE_NUM").add(
								new BigDecimal(1)));
			}
		}
		// The final-payment branch repeats the advance rules field for field. The only difference
		// is that errors bring finalPayPanel forward and point at finalPayTable.
		if (detail == finalPaySet) {
			if (row.isNull("PAY_MODE_ID")) {
				if (detailPane.getSelectedComponent() != finalPayPanel)
					detailPane.setSelectedComponent(finalPayPanel);
				
				throw new ColumnRequiredException(
						row.getColumn("PAY_MODE_ID"), finalPayTable);
			}
			
			// Same currency fallback as the advance branch, read from the parameter again at each
			// validation.
			if (row.isNull("CURR_ID"))
				row.setBigDecimal("CURR_ID", CurrencyHelper.getByCurrencyCode(
						SysParameterHelper.getValue("HOME_CURRENCY_CODE")
						).getField("CURR_ID").getNumber());
			
			if (row.isNull("PAY_VAL")) {
				if (detailPane.getSelectedComponent() != finalPayPanel)
					detailPane.setSelectedComponent(finalPayPanel);
				
				throw new ColumnRequiredException(
						row.getColumn("PAY_VAL"), finalPayTable);
			}
			
			if (row.getString("CARD_NUM").length() == 0)
				row.setString("CARD_NUM", "*");
			
			// Numbering uses this set's own MAX_LINE_NUM, so advance and final lines are numbered
			// independently, each starting from its own highest line.
			if (row.isNull("LINE_NUM")) {
				row.setBigDecimal("LINE_NUM",
						detail.getBigDecimal("MAX_LINE_NUM").add(
								new BigDecimal(1)));
			}
		}
	}

	/**
	 * When no advance-payment lines exist, ticking the auto box fires its item listener, which
	 * builds a line from PAID_IN_ADV. The equality check below then compares against that line.
	 */
	@Override
	protected boolean beforeSave() {
		// An already ticked box is left alone and fires no item event, and a set that already has
		// lines skips the auto-fill, so hand-entered lines are compared as they stand.
		if ((advancePaySet.rowCount() == 0) && !autoSetCheckBox.isSelected())
			autoSetCheckBox.setSelected(true);
		
		try {
			// The save is refused unless PAID_IN_ADV equals the sum of PAY_VAL over the advance
			// lines, compared by value so 100 and 100.00 match. A null PAID_IN_ADV also fails
			// here, inside the same try block.
			if (masterDataSet.getBigDecimal("PAID_IN_ADV").compareTo(sumPayVal(advancePaySet)) != 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
						DataModel.getDefault().getCaption("CRA.PAID_IN_ADV"), DataModel.getDefault().getCaption("CRA_PPY")));
		} catch (Exception e) {
			// Any failure becomes a RuntimeException that carries only the message. This is how
			// the base frame is shown that the save must stop.
			throw new RuntimeException(e.getMessage());
		}
		
		// Reaching here means the advance total matched PAID_IN_ADV, and returning true lets the
		// save go on.
		return true;
	}

	@Override
	protected void afterSave() {
		// Unticking after a save does not touch the lines, because the item listener acts only
		// when the box becomes selected.
		if (autoSetCheckBox.isSelected()) {
			autoSetCheckBox.setSelected(false);
		}
	}
	
	/**
	 * Adds PAY_VAL over all rows of the given set and moves its cursor; the set is left on its
	 * last row. An empty set gives zero.
	 */
	private BigDecimal sumPayVal(StorageDataSet sds) {
		// Starting from zero means an empty set, where the loop body never runs, returns 0. That
		// equals a PAID_IN_ADV of 0 in beforeSave's compareTo.
		BigDecimal amount = BigDecimal.ZERO;
		sds.first();
		for (int i = 0; i < sds.rowCount(); i++) {
			// Each row is reached by position, and rowCount fixes the number of passes. For lines
			// of 40 and 60 the result is 100.
			sds.goToRow(i);
			amount = amount.add(
					sds.getBigDecimal("PAY_VAL"));
		}
		return amount;
	}
	
	/**
	 * Runs one workflow step (confirm, redo, check, uncheck, suspend, resume, abolish) on the
	 * server for the current row or for every selected row. The result is loaded back into the
	 * matching master rows when the worker finishes.
	 */
	private void runAction(final Action action) {
		// The selected rows are read from the list table before the worker is set up. They fix
		// which rows this run acts on.
		final int[] rows = listTable.getSelectedRows();
		// The current row's internal id is kept so that both the worker and the hook can return
		// the cursor to it after visiting other rows.
		final long masterRow = masterDataSet.getInternalRow();
		// Room for internal row ids is made only for a multi-row run. A null array marks the
		// single-row path in both the worker and the hook.
		final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;
		
		worker.setWorker(new WireWorker.Worker() {
			// Chooses the remote method from the action's class, then calls it once for each
			// selected row or once for the current row. It returns what each call left in content.
			public Object work() throws Throwable {
				
				String methodName = "";
				
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				
				// The remote method name comes from the action's class. Every step must have the
				// signature (Object key, VariantHolder content, VariantHolder msg) returning
				// Boolean, or getMethod throws.
				Method actionMethod = CustomerRepairApplication.class.getMethod(methodName,
						Object.class, VariantHolder.class, VariantHolder.class);
				
				VariantHolder content = new VariantHolder();
				VariantHolder msg = new VariantHolder();
				
				// One stub made from the current session serves every row in this run.
				CustomerRepairApplication application =
					new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(
									CustomerRepairApplication.class);
				
				if (rowIds != null) {
					boolean saved_master_is_loading = masterLoading;
					
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					
					// Slot i receives the content returned for rows[i]. The hook later pairs that
					// slot with rowIds[i] to find the row again.
					Object[] result = new Object[rowIds.length];
					
					try {
						for (int i = 0; i < rowIds.length; i++) {
							// The internal row id is stored because it stays valid for the hook
							// even if row positions change before the hook runs.
							masterDataSet.goToRow(rows[i]);
							rowIds[i] = masterDataSet.getInternalRow();
							
							// The server fills the first slot with the refreshed master record.
							// The two null slots are passed as they are for the other parts.
							content.value = new TransientRecordSet[] {
								new TransientRecordSet(), null, null
							};
							
							// Rows run one at a time, and the first refusal throws with the
							// server's message. Rows handled before it have already been changed
							// on the server, and their results are not loaded because the hook
							// never runs.
							if (!((Boolean) actionMethod.invoke(application, new Object[] {
									buildKey(), content, msg }))) {
								throw new RemoteException((String) msg.value);
							} else
								result[i] = content.value;
						}
					} finally {
						// The master cursor goes back to the row that was current before the run,
						// even after a failure.
						masterDataSet.goToInternalRow(masterRow);
						
						masterLoading = saved_master_is_loading;
						masterDataSet.enableDataSetEvents(true);
					}
					
					// The whole array becomes the hook's result. Each element is the
					// TransientRecordSet array the server filled for one row.
					return result;
				} else {
					content.value = new TransientRecordSet[] {
						new TransientRecordSet(), null, null
					};
					
					// In the single-row run the cursor is not moved, so buildKey is called on the
					// row the user is looking at.
					if (!((Boolean) actionMethod.invoke(application, new Object[] {
							buildKey(), content, msg }))) {
						throw new RemoteException((String) msg.value);
					} else
						return content.value;
				}
			}
		});
		
		// The hook receives what work() returned: an array of per-row results for a multi-row run,
		// or one content array otherwise.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself so a later worker job does not reload results from this
				// run.
				worker.setHook(null);
				
				if (rowIds != null) {
					boolean saved_master_is_loading = masterLoading;
					
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					
					try {
						for (int i = 0; i < rowIds.length; i++) {
							// Each result is loaded into the row it came from, found by the
							// internal id recorded in the worker.
							masterDataSet.goToInternalRow(rowIds[i]);
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(masterRow);
						
						masterLoading = saved_master_is_loading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) result);

				// The status is refreshed after loading because progress, suspended and cancelled
				// may have changed.
				showStatus();
			}
		});
		
		worker.start();
	}
	
	/**
	 * Reloads the flow list for the current document. The cleaner runs once after the reload to
	 * refresh the action states and then removes itself. Returning false keeps the base frame from
	 * doing its own load.
	 */
	@Override
	protected boolean listInlet() {
		worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				worker.setCleaner(null);
				showStatus();
			}
		});
		
		// refresh reads through flowProvider, which calls CustomerRepairFlowBean.read for the
		// master row that is current at that moment.
		flowSet.refresh();
		
		return false;
	}
	
	@Override
	protected void clearInlet() {
		// Removes every flow row, so steps from a previous document do not remain under a master
		// panel with nothing current.
		flowSet.empty();
	}
	
	@Override
	protected void showInletStatus() {
		// The flow list is set read-only again each time the inlet status is shown, so it stays
		// display-only whatever the base frame did to it.
		flowSet.setReadOnly(true);
	}
	
	/**
	 * Reads the flow steps for the master row that is current when the flow set refreshes, using
	 * the same shop and number key as the document.
	 */
	private class CustomerRepairFlowBean implements RecordSetReader {
		/**
		 * Builds the key from the current master row, calls listFlow on a new stub and returns the
		 * record set the server placed in content. A refusal becomes a RemoteException that
		 * carries the server's message.
		 */
		public RecordSet read() throws RemoteException {
			VariantHolder content = new VariantHolder();
			content.value = new TransientRecordSet();
			
			VariantHolder msg = new VariantHolder();
			
			// Shop id and document number, in the same order as keyColumns, identify the document
			// whose steps are read.
			Object[] key = new Object[] {
				masterDataSet.getBigDecimal("SHOP_ID"),
				masterDataSet.getString("CRA_NUM")
			};
			
			if (!new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(
							CustomerRepairApplication.class).listFlow(
									key, content, msg))
				throw new RemoteException((String) msg.value);
			
			// A fresh read matches the server, so the flow part is marked unmodified.
			setInletModified(false);
			
			// The server replaces content.value, so the cast applies to what listFlow returned and
			// not to the empty TransientRecordSet placed there beforehand.
			return (RecordSet) content.value;
		}
	}
	
	/**
	 * Builds the code-table, payment, master and flow data sets first, because the fields, combos
	 * and tables created afterwards bind to their columns by name. It then lays out the master
	 * panel, the tabs, the flow list, the menus and the footer.
	 */
	private void initComponents() throws Exception {

		//======== data sets ========
		{
			//---- rcvModeSet ----
			rcvModeSet = new StorageDataSet();

			//---- delivModeSet ----
			delivModeSet = new StorageDataSet();

			//---- trblKindSet ----
			trblKindSet = new StorageDataSet();

			//---- repRsltSet ----
			repRsltSet = new StorageDataSet();

			//---- repTypeSet ----
			repTypeSet = new StorageDataSet();

			//---- boolSet ----
			boolSet = new StorageDataSet();
			
			// Like the code sets above, these three get no columns here. prepared fills them from
			// the server's record sets.
			progressSet = new StorageDataSet();
			
			payModeSet = new StorageDataSet();
			currencySet = new StorageDataSet();
			
			{
				
				//---- advancePaySet ----
				advancePaySet = new StorageDataSet();

				//---- ppyLineNumColumn ----
				Column ppyLineNumColumn = new Column();
				// LINE_NUM cannot be edited in the grid because validateDetail assigns it from
				// MAX_LINE_NUM.
				ppyLineNumColumn.setModel("CRA_PPY.LINE_NUM");
				ppyLineNumColumn.setEditable(false);

				//---- ppyPayModeIdColumn ----
				Column ppyPayModeIdColumn = new Column();
				ppyPayModeIdColumn.setModel("CRA_PPY.PAY_MODE_ID");
				ppyPayModeIdColumn.setVisible(0);

				//---- ppyPayModeNameColumn ----
				Column ppyPayModeNameColumn = new Column();
				ppyPayModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
				// Choosing a name in the grid copies the matching PAY_MODE_ID from payModeSet into
				// this line, while the id column itself stays hidden.
				ppyPayModeNameColumn.setPickList(new PickListDescriptor(payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));

				//---- ppyCurrIdColumn ----
				Column ppyCurrIdColumn = new Column();
				ppyCurrIdColumn.setModel("CRA_PPY.CURR_ID");
				ppyCurrIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				// Picking a currency name writes CURR_ID through the pick list, and this listener
				// then copies that currency's rate into EXCH_RATE.
				ppyCurrIdColumn.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());

				//---- ppyCurrNameColumn ----
				Column ppyCurrNameColumn = new Column();
				ppyCurrNameColumn.setModel("CURR_TYPE.CURR_NAME");
				ppyCurrNameColumn.setPickList(new PickListDescriptor(currencySet, new String[] { "CURR_ID" }, new String[] { "CURR_NAME" }, new String[] { "CURR_ID" }, "CURR_NAME", true));

				//---- ppyCardNumColumn ----
				Column ppyCardNumColumn = new Column();
				// CARD_NUM is editable on each line, and validateDetail turns an empty value into
				// "*".
				ppyCardNumColumn.setModel("CRA_PPY.CARD_NUM");

				//---- ppyCardPswdColumn ----
				Column ppyCardPswdColumn = new Column();
				ppyCardPswdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				ppyCardPswdColumn.setModel("CARD.CARD_PSWD");

				//---- ppyOrgPayValColumn ----
				Column ppyOrgPayValColumn = new Column();
				// Only the advance set wires the amount, rate and paid-value listeners. The final
				// set keeps just the currency listener, so its three amounts are not kept in step
				// here.
				ppyOrgPayValColumn.addColumnChangeListener(new AdvancePayDataSetOrgPayValColumnChangeListener());
				ppyOrgPayValColumn.setModel("CRA_PPY.ORG_PAY_VAL");

				//---- ppyExchRateColumn ----
				Column ppyExchRateColumn = new Column();
				ppyExchRateColumn.addColumnChangeListener(new AdvancePayDataSetExchRateColumnChangeListener());
				ppyExchRateColumn.setModel("CRA_PPY.EXCH_RATE");

				//---- ppyPayValColumn ----
				Column ppyPayValColumn = new Column();
				ppyPayValColumn.addColumnChangeListener(new AdvancePayDataSetPayValColumnChangeListener());
				ppyPayValColumn.setModel("CRA_PPY.PAY_VAL");

				//---- ppyThRateColumn ----
				Column ppyThRateColumn = new Column();
				// TH_RATE is shown but cannot be edited, and nothing in this frame computes it.
				ppyThRateColumn.setModel("CRA_PPY.TH_RATE");
				ppyThRateColumn.setEditable(false);

				//---- ppyRefNumColumn ----
				Column ppyRefNumColumn = new Column();
				ppyRefNumColumn.setModel("CRA_PPY.REF_NUM");

				//---- ppySwfNumColumn ----
				Column ppySwfNumColumn = new Column();
				ppySwfNumColumn.setModel("CRA_PPY.SWF_NUM");

				//---- ppyCardValdColumn ----
				Column ppyCardValdColumn = new Column();
				ppyCardValdColumn.setModel("CRA_PPY.CARD_VALD");
				ppyCardValdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

				//---- cardValdDescColumn ----
				Column cardValdDescColumn = new Column();
				cardValdDescColumn.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
				// The card-validity flag is shown as a description from boolSet, mapped through
				// its CODE column onto CARD_VALD.
				cardValdDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CARD_VALD" }, "DESCRIPTION", true));

				//---- ppyMaxLineNumColumn ----
				Column ppyMaxLineNumColumn = new Column();
				ppyMaxLineNumColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				// MAX_LINE_NUM and PAY_VAL_SUM are aggregates over all rows and hidden.
				// MAX_LINE_NUM is what validateDetail uses to number new lines.
				ppyMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
				ppyMaxLineNumColumn.setCalcType(com.borland.dx.dataset.CalcType.AGGREGATE);
				ppyMaxLineNumColumn.setWidth(6);
				ppyMaxLineNumColumn.setScale(0);
				ppyMaxLineNumColumn.setPrecision(6);
				ppyMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
				ppyMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

				//---- ppyPayValSumColumn ----
				Column ppyPayValSumColumn = new Column();
				// PAY_VAL_SUM takes its data-model settings from PAY_VAL and sums that column over
				// all lines. beforeSave adds PAY_VAL up itself with sumPayVal instead of reading
				// this column.
				ppyPayValSumColumn.setModel("CRA_PPY.PAY_VAL");
				ppyPayValSumColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				ppyPayValSumColumn.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
				ppyPayValSumColumn.setCalcType(com.borland.dx.dataset.CalcType.AGGREGATE);
				ppyPayValSumColumn.setColumnName("PAY_VAL_SUM");

				//---- advancePaySet initialization ----
				advancePaySet.setColumns(new Column[] {
					ppyLineNumColumn,
					ppyPayModeIdColumn,
					ppyPayModeNameColumn,
					ppyCurrIdColumn,
					ppyCurrNameColumn,
					ppyCardNumColumn,
					ppyCardPswdColumn,
					ppyOrgPayValColumn,
					ppyExchRateColumn,
					ppyPayValColumn,
					ppyThRateColumn,
					ppyRefNumColumn,
					ppySwfNumColumn,
					ppyCardValdColumn,
					cardValdDescColumn,
					ppyMaxLineNumColumn,
					ppyPayValSumColumn
				});
				// The set is opened after setColumns, so its column list is fixed before any table
				// binds to it.
				advancePaySet.open();
			}

			{
				
				//---- finalPaySet ----
				finalPaySet = new StorageDataSet();

				//---- spyLineNumColumn ----
				Column spyLineNumColumn = new Column();
				// The final-payment columns mirror the advance ones name for name, so
				// validateDetail can check both sets with the same column names.
				spyLineNumColumn.setModel("CRA_SPY.LINE_NUM");
				spyLineNumColumn.setEditable(false);

				//---- spyPayModeIdColumn ----
				Column spyPayModeIdColumn = new Column();
				spyPayModeIdColumn.setModel("CRA_SPY.PAY_MODE_ID");
				spyPayModeIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

				//---- spyPayModeNameColumn ----
				Column spyPayModeNameColumn = new Column();
				spyPayModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
				spyPayModeNameColumn.setPickList(new PickListDescriptor(payModeSet, new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));

				//---- spyCurrIdColumn ----
				Column spyCurrIdColumn = new Column();
				spyCurrIdColumn.setModel("CRA_SPY.CURR_ID");
				spyCurrIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				// The final set shares the currency listener, so picking a currency still sets the
				// line's rate, though no other amount is recalculated.
				spyCurrIdColumn.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());

				//---- spyCurrNameColumn ----
				Column spyCurrNameColumn = new Column();
				spyCurrNameColumn.setModel("CURR_TYPE.CURR_NAME");
				spyCurrNameColumn.setPickList(new PickListDescriptor(currencySet, new String[] { "CURR_ID" }, new String[] { "CURR_NAME" }, new String[] { "CURR_ID" }, "CURR_NAME", true));

				//---- spyCardNumColumn ----
				Column spyCardNumColumn = new Column();
				spyCardNumColumn.setModel("CRA_SPY.CARD_NUM");

				//---- spyCardPswdColumn ----
				Column spyCardPswdColumn = new Column();
				spyCardPswdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				spyCardPswdColumn.setModel("CARD.CARD_PSWD");

				//---- spyOrgPayValColumn ----
				Column spyOrgPayValColumn = new Column();
				spyOrgPayValColumn.setModel("CRA_SPY.ORG_PAY_VAL");

				//---- spyExchRateColumn ----
				Column spyExchRateColumn = new Column();
				spyExchRateColumn.setModel("CRA_SPY.EXCH_RATE");

				//---- spyPayValColumn ----
				Column spyPayValColumn = new Column();
				spyPayValColumn.setModel("CRA_SPY.PAY_VAL");

				//---- spyThRateColumn ----
				Column spyThRateColumn = new Column();
				spyThRateColumn.setModel("CRA_SPY.TH_RATE");
				spyThRateColumn.setEditable(false);

				//---- spyRefNumColumn ----
				Column spyRefNumColumn = new Column();
				spyRefNumColumn.setModel("CRA_SPY.REF_NUM");

				//---- spySwfNumColumn ----
				Column spySwfNumColumn = new Column();
				spySwfNumColumn.setModel("CRA_SPY.SWF_NUM");

				//---- spyCardValdColumn ----
				Column spyCardValdColumn = new Column();
				spyCardValdColumn.setModel("CRA_SPY.CARD_VALD");
				spyCardValdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

				//---- spyCardValdDescColumn ----
				Column spyCardValdDescColumn = new Column();
				spyCardValdDescColumn.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
				spyCardValdDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CARD_VALD" }, "DESCRIPTION", true));

				//---- spyMaxLineNumColumn ----
				Column spyMaxLineNumColumn = new Column();
				spyMaxLineNumColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				spyMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
				spyMaxLineNumColumn.setCalcType(com.borland.dx.dataset.CalcType.AGGREGATE);
				spyMaxLineNumColumn.setWidth(6);
				spyMaxLineNumColumn.setScale(0);
				spyMaxLineNumColumn.setPrecision(6);
				spyMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
				// The final set has the same hidden MAX_LINE_NUM aggregate, used when numbering
				// final lines.
				spyMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

				//---- spyPayValSumColumn ----
				Column spyPayValSumColumn = new Column();
				spyPayValSumColumn.setModel("CRA_SPY.PAY_VAL");
				spyPayValSumColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
				spyPayValSumColumn.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
				spyPayValSumColumn.setCalcType(com.borland.dx.dataset.CalcType.AGGREGATE);
				spyPayValSumColumn.setColumnName("PAY_VAL_SUM");

				//---- finalPaySet initialization ----
				finalPaySet.setColumns(new Column[] {
					spyLineNumColumn,
					spyPayModeIdColumn,
					spyPayModeNameColumn,
					spyCurrIdColumn,
					spyCurrNameColumn,
					spyCardNumColumn,
					spyCardPswdColumn,
					spyOrgPayValColumn,
					spyExchRateColumn,
					spyPayValColumn,
					spyThRateColumn,
					spyRefNumColumn,
					spySwfNumColumn,
					spyCardValdColumn,
					spyCardValdDescColumn,
					spyMaxLineNumColumn,
					spyPayValSumColumn
				});
				finalPaySet.open();
			}

			//---- masterDataSet ----

			//---- shopIdColumn ----
			Column shopIdColumn = new Column();
			// SHOP_ID is hidden. The shop validate listener writes it from the looked-up record,
			// and the key sent to the server for printing, flow and workflow uses it.
			shopIdColumn.setModel("CRA.SHOP_ID");
			shopIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- shopNumColumn ----
			Column shopNumColumn = new Column();
			// The custom-edit listener opens the shop picker, and the change listener checks typed
			// or picked numbers and fills SHOP_ID and SHOP_NAME.
			shopNumColumn.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
			shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
			shopNumColumn.setModel("SHOP.SHOP_NUM");

			//---- shopNameColumn ----
			Column shopNameColumn = new Column();
			shopNameColumn.setModel("SHOP.SHOP_NAME");

			//---- craNumColumn ----
			Column craNumColumn = new Column();
			craNumColumn.setModel("CRA.CRA_NUM");

			//---- docDateColumn ----
			Column docDateColumn = new Column();
			docDateColumn.setModel("CRA.DOC_DATE");

			//---- openFsclDateColumn ----
			Column openFsclDateColumn = new Column();
			openFsclDateColumn.setModel("CRA.OPEN_FSCL_DATE");

			//---- closeFsclDateColumn ----
			Column closeFsclDateColumn = new Column();
			closeFsclDateColumn.setModel("CRA.CLS_FSCL_DATE");

			//---- fsclUnitIdColumn ----
			Column fsclUnitIdColumn = new Column();
			fsclUnitIdColumn.setModel("CRA.FSCL_UNIT_ID");
			fsclUnitIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- fsclUnitCodeColumn ----
			Column fsclUnitCodeColumn = new Column();
			fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

			//---- fsclUnitNameColumn ----
			Column fsclUnitNameColumn = new Column();
			fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

			//---- unitIdColumn ----
			Column unitIdColumn = new Column();
			unitIdColumn.setModel("CRA.UNIT_ID");
			unitIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- unitCodeColumn ----
			Column unitCodeColumn = new Column();
			unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
			unitCodeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- unitNameColumn ----
			Column unitNameColumn = new Column();
			unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
			unitNameColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- prodIdColumn ----
			Column prodIdColumn = new Column();
			prodIdColumn.setModel("CRA.PROD_ID");
			prodIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- prodCodeColumn ----
			Column prodCodeColumn = new Column();
			prodCodeColumn.setModel("PRODUCT.PROD_CODE");
			// Both a picker and a validate listener are attached. The picker caches productRecord
			// so the validator can skip the server when the code matches.
			prodCodeColumn.setCustomEditable(true);
			prodCodeColumn.addColumnChangeListener(new MasterDataSetProdCodeColumnChangeListener());
			prodCodeColumn.addColumnCustomEditListener(new MasterDataSetProdCodeColumnCustomEditListener());

			//---- prodNameColumn ----
			Column prodNameColumn = new Column();
			prodNameColumn.setModel("PRODUCT.PROD_NAME");

			//---- custIdColumn ----
			Column custIdColumn = new Column();
			custIdColumn.setModel("CRA.CUST_ID");
			custIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- custNumColumn ----
			Column custNumColumn = new Column();
			custNumColumn.setModel("CUST.CUST_NUM");
			// CUST_NUM is marked custom-editable but has no listener of its own here. The card
			// listeners fill it.
			custNumColumn.setCustomEditable(true);
			// Values in CUST_NUM are held in upper case.
			custNumColumn.setCharacterCase(CharacterCase.upperCase);

			//---- custNameColumn ----
			Column custNameColumn = new Column();
			custNameColumn.setModel("CUST.CUST_NAME");
			
			//---- custOwnerIdColumn ----
			Column custOwnerIdColumn = new Column();
			custOwnerIdColumn.setModel("CRA.CUST_OWNER_ID");
			custOwnerIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
			
			//---- custOwnerCodeColumn ----
			Column custOwnerCodeColumn = new Column();
			custOwnerCodeColumn.setModel("CUST_OWNER.CUST_OWNER_CODE");
			custOwnerCodeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);
			
			//---- custOwnerNameColumn ----
			Column custOwnerNameColumn = new Column();
			custOwnerNameColumn.setModel("CUST_OWNER.CUST_OWNER_NAME");
			custOwnerNameColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- cardNumColumn ----
			Column cardNumColumn = new Column();
			cardNumColumn.setModel("CRA.CARD_NUM");
			// The card's listeners also write CUST_ID, CUST_NUM and CUST_NAME, so the customer on
			// the document follows the card.
			cardNumColumn.addColumnCustomEditListener(new MasterDataSetCardNumColumnCustomEditListener());
			cardNumColumn.addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());

			//---- custTelNumColumn ----
			Column custTelNumColumn = new Column();
			custTelNumColumn.setModel("CRA.CUST_TEL_NUM");

			//---- craRcvModeColumn ----
			Column craRcvModeColumn = new Column();
			craRcvModeColumn.setModel("CRA.CRA_RCV_MODE");
			craRcvModeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- craRcvModeDescColumn ----
			Column craRcvModeDescColumn = new Column();
			craRcvModeDescColumn.setModel("SYS_CODE_DESC.CRA_RCV_MODE_DESC");
			// The description column edits the hidden CRA_RCV_MODE code through rcvModeSet, and
			// the combo on the basic tab is bound to the description.
			craRcvModeDescColumn.setPickList(new PickListDescriptor(rcvModeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CRA_RCV_MODE" }, "DESCRIPTION", true));

			//---- craDelivModeColumn ----
			Column craDelivModeColumn = new Column();
			craDelivModeColumn.setModel("CRA.CRA_DELIV_MODE");
			craDelivModeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- craDelivModeDescColumn ----
			Column craDelivModeDescColumn = new Column();
			craDelivModeDescColumn.setModel("SYS_CODE_DESC.CRA_DELIV_MODE_DESC");
			craDelivModeDescColumn.setPickList(new PickListDescriptor(delivModeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CRA_DELIV_MODE" }, "DESCRIPTION", true));

			//---- delivPstdColumn ----
			Column delivPstdColumn = new Column();
			delivPstdColumn.setModel("CRA.DELIV_PSTD");

			//---- delivPvnColumn ----
			Column delivPvnColumn = new Column();
			delivPvnColumn.setModel("CRA.DELIV_PVN");

			//---- delivCtyColumn ----
			Column delivCtyColumn = new Column();
			delivCtyColumn.setModel("CRA.DELIV_CTY");

			//---- delivDistColumn ----
			Column delivDistColumn = new Column();
			delivDistColumn.setModel("CRA.DELIV_DIST");

			//---- delivAddrColumn ----
			Column delivAddrColumn = new Column();
			delivAddrColumn.setModel("CRA.DELIV_ADDR");

			//---- trblKindColumn ----
			Column trblKindColumn = new Column();
			trblKindColumn.setModel("CRA.TRBL_KIND");
			trblKindColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- trblKindDescColumn ----
			Column trblKindDescColumn = new Column();
			trblKindDescColumn.setModel("SYS_CODE_DESC.CRA_TRBL_KIND_DESC");
			// The trouble kind follows the same pattern. validateMaster checks the hidden
			// TRBL_KIND code, not this description.
			trblKindDescColumn.setPickList(new PickListDescriptor(trblKindSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TRBL_KIND" }, "DESCRIPTION", true));

			//---- troubleTypeColumn ----
			Column troubleTypeColumn = new Column();
			troubleTypeColumn.setModel("CRA.TRBL_TYPE");
			// The trouble-type picker and validator share troubleTypeRecord, and the validator
			// also fills TRBL_NAME.
			troubleTypeColumn.addColumnCustomEditListener(new MasterDataSetTrblTypeColumnCustomEditListener());
			troubleTypeColumn.addColumnChangeListener(new MasterDataSetTrblTypeColumnChangeListener());

			//---- troubleTypeNameColumn ----
			Column troubleTypeNameColumn = new Column();
			troubleTypeNameColumn.setModel("TRBL_TYPE.TRBL_NAME");

			//---- estFeeColumn ----
			Column estFeeColumn = new Column();
			estFeeColumn.setModel("CRA.EST_FEE");

			//---- paidInAdvColumn ----
			Column paidInAdvColumn = new Column();
			// PAID_IN_ADV is the master amount that syncAdvancePay turns into a line and that
			// beforeSave compares with the total of advance PAY_VAL.
			paidInAdvColumn.setModel("CRA.PAID_IN_ADV");
			
			Column ppThValColumn = new Column();
			// PP_TH_VAL and the SP_TH_VAL column below are carried on the master set, but no field
			// in this frame is bound to them.
			ppThValColumn.setModel("CRA.PP_TH_VAL");

			//---- repRsltColumn ----
			Column repRsltColumn = new Column();
			repRsltColumn.setModel("CRA.REP_RSLT");
			repRsltColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- repRsltDescColumn ----
			Column repRsltDescColumn = new Column();
			repRsltDescColumn.setModel("SYS_CODE_DESC.CRA_REP_RSLT_DESC");
			repRsltDescColumn.setPickList(new PickListDescriptor(repRsltSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "REP_RSLT" }, "DESCRIPTION", true));

			//---- repTypeColumn ----
			Column repTypeColumn = new Column();
			repTypeColumn.setModel("CRA.REP_TYPE");
			repTypeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- repTypeDescColumn ----
			Column repTypeDescColumn = new Column();
			repTypeDescColumn.setModel("SYS_CODE_DESC.CRA_REP_TYPE_DESC");
			repTypeDescColumn.setPickList(new PickListDescriptor(repTypeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "REP_TYPE" }, "DESCRIPTION", true));

			//---- repDescColumn ----
			Column repDescColumn = new Column();
			repDescColumn.setModel("CRA.REP_DESC");

			//---- repFeeColumn ----
			Column repFeeColumn = new Column();
			repFeeColumn.setModel("CRA.REP_FEE");

			//---- stlValColumn ----
			Column stlValColumn = new Column();
			stlValColumn.setModel("CRA.STL_VAL");
			
			Column spThValColumn = new Column();
			spThValColumn.setModel("CRA.SP_TH_VAL");

			//---- curStepNumColumn ----
			Column curStepNumColumn = new Column();
			curStepNumColumn.setModel("CRA.CUR_STEP_NUM");

			//---- oprIdColumn ----
			Column oprIdColumn = new Column();
			oprIdColumn.setModel("CRA.OPR_ID");
			oprIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- oprNumColumn ----
			Column oprNumColumn = new Column();
			oprNumColumn.setModel("OPR.OPR_NUM");

			//---- oprNameColumn ----
			Column oprNameColumn = new Column();
			oprNameColumn.setModel("OPR.OPR_NAME");

			//---- opTimeColumn ----
			Column opTimeColumn = new Column();
			opTimeColumn.setModel("CRA.OP_TIME");

			//---- chkrIdColumn ----
			Column chkrIdColumn = new Column();
			chkrIdColumn.setModel("CRA.CHKR_ID");
			chkrIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- chkrNumColumn ----
			Column chkrNumColumn = new Column();
			chkrNumColumn.setModel("CHKR.CHKR_NUM");

			//---- chkrNameColumn ----
			Column chkrNameColumn = new Column();
			chkrNameColumn.setModel("CHKR.CHKR_NAME");

			//---- chkTimeColumn ----
			Column chkTimeColumn = new Column();
			chkTimeColumn.setModel("CRA.CHK_TIME");

			//---- stlrIdColumn ----
			Column stlrIdColumn = new Column();
			stlrIdColumn.setModel("CRA.STLR_ID");
			stlrIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- stlrNumColumn ----
			Column stlrNumColumn = new Column();
			stlrNumColumn.setModel("STLR.STLR_NUM");

			//---- stlrNameColumn ----
			Column stlrNameColumn = new Column();
			stlrNameColumn.setModel("STLR.STLR_NAME");

			//---- stlTimeColumn ----
			Column stlTimeColumn = new Column();
			stlTimeColumn.setModel("CRA.STL_TIME");

			//---- effectiveColumn ----
			Column effectiveColumn = new Column();
			effectiveColumn.setModel("CRA.EFFECTIVE");
			effectiveColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- effectiveDescColumn ----
			Column effectiveDescColumn = new Column();
			effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
			effectiveDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

			//---- progressColumn ----
			Column progressColumn = new Column();
			progressColumn.setModel("CRA.PROGRESS");
			progressColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- progressDescColumn ----
			Column progressDescColumn = new Column();
			progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
			// The progress description feeds the footer label, while canModifyRow, canDeleteRow
			// and showRowStatus read the hidden PROGRESS code.
			progressDescColumn.setPickList(new PickListDescriptor(progressSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));

			//---- suspendedColumn ----
			Column suspendedColumn = new Column();
			suspendedColumn.setModel("CRA.SUSPENDED");
			suspendedColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- suspendedDescColumn ----
			Column suspendedDescColumn = new Column();
			suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
			// SUSPENDED and CANCELLED are also shown as descriptions. The frame's own logic reads
			// the codes through BoolStr.
			suspendedDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));

			//---- cancelledColumn ----
			Column cancelledColumn = new Column();
			cancelledColumn.setModel("CRA.CANCELLED");
			cancelledColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- cancelledDescColumn ----
			Column cancelledDescColumn = new Column();
			cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
			cancelledDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));

			//---- remarksColumn ----
			Column remarksColumn = new Column();
			remarksColumn.setModel("CRA.REMARKS");

			//---- dsclkIdColumn ----
			Column dsclkIdColumn = new Column();
			dsclkIdColumn.setModel("CRA.DSCLK_ID");
			dsclkIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- dsclkNameColumn ----
			Column dsclkNameColumn = new Column();
			dsclkNameColumn.setModel("DSCLK.DSCLK_NAME");

			//---- dsclkNumColumn ----
			Column dsclkNumColumn = new Column();
			// The clerk's picker and validator share personnelRecord, and the validator fills
			// DSCLK_ID and DSCLK_NAME.
			dsclkNumColumn.addColumnCustomEditListener(new MasterDataSetDsclkNumColumnCustomEditListener());
			dsclkNumColumn.addColumnChangeListener(new MasterDataSetDsclkNumColumnChangeListener());
			dsclkNumColumn.setModel("DSCLK.DSCLK_NUM");

			//---- masterDataSet initialization ----
			masterDataSet.setColumns(new Column[] {
				shopIdColumn,
				shopNumColumn,
				shopNameColumn,
				craNumColumn,
				docDateColumn,
				openFsclDateColumn,
				closeFsclDateColumn,
				fsclUnitIdColumn,
				fsclUnitCodeColumn,
				fsclUnitNameColumn,
				unitIdColumn,
				unitCodeColumn,
				unitNameColumn,
				prodIdColumn,
				prodCodeColumn,
				prodNameColumn,
				custIdColumn,
				custNumColumn,
				custNameColumn,
				custOwnerIdColumn,
				custOwnerCodeColumn,
				custOwnerNameColumn,
				cardNumColumn,
				custTelNumColumn,
				craRcvModeColumn,
				craRcvModeDescColumn,
				craDelivModeColumn,
				craDelivModeDescColumn,
				delivPstdColumn,
				delivPvnColumn,
				delivCtyColumn,
				delivDistColumn,
				delivAddrColumn,
				trblKindColumn,
				trblKindDescColumn,
				troubleTypeColumn,
				troubleTypeNameColumn,
				estFeeColumn,
				paidInAdvColumn,
				ppThValColumn,
				repRsltColumn,
				repRsltDescColumn,
				repTypeColumn,
				repTypeDescColumn,
				repDescColumn,
				repFeeColumn,
				stlValColumn,
				spThValColumn,
				curStepNumColumn,
				oprIdColumn,
				oprNumColumn,
				oprNameColumn,
				opTimeColumn,
				chkrIdColumn,
				chkrNumColumn,
				chkrNameColumn,
				chkTimeColumn,
				stlrIdColumn,
				stlrNumColumn,
				stlrNameColumn,
				stlTimeColumn,
				effectiveColumn,
				effectiveDescColumn,
				progressColumn,
				progressDescColumn,
				suspendedColumn,
				suspendedDescColumn,
				cancelledColumn,
				cancelledDescColumn,
				remarksColumn,
				dsclkIdColumn,
				dsclkNameColumn,
				dsclkNumColumn
			});
			// The master set is opened after all its columns are set and before the fields below
			// bind to it.
			masterDataSet.open();

			//---- flowSet ----
			flowSet = new StorageDataSet();
			// The flow set loads through flowProvider, which is switched on only in prepared() so
			// it is not read before the form is ready.
			flowSet.setProvider(flowProvider);
			flowSet.setReadOnly(true);

			//---- flowShopIdColumn ----
			Column flowShopIdColumn = new Column();
			// Shop id and document number link each flow step to its document. They are hidden
			// because that document is already shown above the list.
			flowShopIdColumn.setModel("CRA_FLOW.SHOP_ID");
			flowShopIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- flowCraNumColumn ----
			Column flowCraNumColumn = new Column();
			flowCraNumColumn.setModel("CRA_FLOW.CRA_NUM");
			flowCraNumColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- stepNumColumn ----
			Column stepNumColumn = new Column();
			stepNumColumn.setModel("CRA_FLOW.STEP_NUM");

			//---- dutyUnitIdColumn ----
			Column dutyUnitIdColumn = new Column();
			dutyUnitIdColumn.setModel("CRA_FLOW.DUTY_UNIT_ID");
			dutyUnitIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- dutyUnitNumColumn ----
			Column dutyUnitNumColumn = new Column();
			dutyUnitNumColumn.setModel("DUTY_UNIT.DUTY_UNIT_NUM");

			//---- dutyUnitNameColumn ----
			Column dutyUnitNameColumn = new Column();
			dutyUnitNameColumn.setModel("DUTY_UNIT.DUTY_UNIT_NAME");

			//---- dutyWarehIdColumn ----
			Column dutyWarehIdColumn = new Column();
			dutyWarehIdColumn.setModel("CRA_FLOW.DUTY_WAREH_ID");
			dutyWarehIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- dutyWarehNumColumn ----
			Column dutyWarehNumColumn = new Column();
			dutyWarehNumColumn.setModel("DUTY_WAREH.DUTY_WAREH_NUM");

			//---- dutyWarehNameColumn ----
			Column dutyWarehNameColumn = new Column();
			dutyWarehNameColumn.setModel("DUTY_WAREH.DUTY_WAREH_NAME");

			//---- procModeColumn ----
			Column procModeColumn = new Column();
			procModeColumn.setModel("CRA_FLOW.CRA_PROC_MODE");
			procModeColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- procModeDescColumn ----
			Column procModeDescColumn = new Column();
			procModeDescColumn.setModel("SYS_CODE_DESC.CRA_PROC_MODE_DESC");
			// The process-mode description is looked up in repTypeSet, the CRA_REP_TYPE code
			// table.
			procModeDescColumn.setPickList(new PickListDescriptor(repTypeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CRA_PROC_MODE" }, "DESCRIPTION", true));

			//---- nextUnitIdColumn ----
			Column nextUnitIdColumn = new Column();
			nextUnitIdColumn.setModel("CRA_FLOW.NEXT_UNIT_ID");
			nextUnitIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- nextUnitNumColumn ----
			Column nextUnitNumColumn = new Column();
			nextUnitNumColumn.setModel("NEXT_UNIT.NEXT_UNIT_NUM");

			//---- nextUnitNameColumn ----
			Column nextUnitNameColumn = new Column();
			nextUnitNameColumn.setModel("NEXT_UNIT.NEXT_UNIT_NAME");

			//---- nextWarehIdColumn ----
			Column nextWarehIdColumn = new Column();
			nextWarehIdColumn.setModel("CRA_FLOW.NEXT_WAREH_ID");
			nextWarehIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- nextWarehNumColumn ----
			Column nextWarehNumColumn = new Column();
			nextWarehNumColumn.setModel("NEXT_WAREH.NEXT_WAREH_NUM");

			//---- nextWarehNameColumn ----
			Column nextWarehNameColumn = new Column();
			nextWarehNameColumn.setModel("NEXT_WAREH.NEXT_WAREH_NAME");

			//---- flowOprIdColumn ----
			Column flowOprIdColumn = new Column();
			flowOprIdColumn.setModel("CRA_FLOW.OPR_ID");
			flowOprIdColumn.setVisible(com.borland.jb.util.TriStateProperty.FALSE);

			//---- flowOprNumColumn ----
			Column flowOprNumColumn = new Column();
			flowOprNumColumn.setModel("OPR.OPR_NUM");

			//---- flowOprNameColumn ----
			Column flowOprNameColumn = new Column();
			flowOprNameColumn.setModel("OPR.OPR_NAME");

			//---- flowOpTimeColumn ----
			Column flowOpTimeColumn = new Column();
			flowOpTimeColumn.setModel("CRA.OP_TIME");

			//---- flowRemarksColumn ----
			Column flowRemarksColumn = new Column();
			flowRemarksColumn.setModel("CRA.REMARKS");

			//---- flowSet initialization ----
			flowSet.setColumns(new Column[] {
				flowShopIdColumn,
				flowCraNumColumn,
				stepNumColumn,
				dutyUnitIdColumn,
				dutyUnitNumColumn,
				dutyUnitNameColumn,
				dutyWarehIdColumn,
				dutyWarehNumColumn,
				dutyWarehNameColumn,
				procModeColumn,
				procModeDescColumn,
				nextUnitIdColumn,
				nextUnitNumColumn,
				nextUnitNameColumn,
				nextWarehIdColumn,
				nextWarehNumColumn,
				nextWarehNameColumn,
				flowOprIdColumn,
				flowOprNumColumn,
				flowOprNameColumn,
				flowOpTimeColumn,
				flowRemarksColumn
			});
			flowSet.open();
		}

		// The window title is the data model's caption for the CRA document type.
		setTitle(DataModel.getDefault().getCaption(
				"CRA"));

		//======== inletPanel ========
		{
			inletPanel.setLayout(new BorderLayout());
			
			// The flow list's border caption is built from the LIST_OF pattern filled with the
			// FLOW caption.
			inletPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("FLOW")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		}

		//======== contentPane ========
		{
			// The form sits on top and the flow list below it. FlowAction hides or shows the
			// bottom part.
			contentPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			contentPane.setTopComponent(formPanel);
			contentPane.setBottomComponent(inletPanel);
		}

		//======== detailSummaryExtendedPanel ========
		{
			detailSummaryExtendedPanel.setLayout(new GridBagLayout());
			((GridBagLayout)detailSummaryExtendedPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
			((GridBagLayout)detailSummaryExtendedPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
		}
		
		//======== formFooterPanel ========
		{
			formFooterPanel.setLayout(new BorderLayout());
		}

		//======== formPane ========
		{
			formPane.setResizeWeight(0.0);
		}

		//======== masterPanel ========
		{
			masterPanel.setLayout(new GridBagLayout());
			((GridBagLayout)masterPanel.getLayout()).columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
			((GridBagLayout)masterPanel.getLayout()).rowHeights = new int[] {0, 5, 0, 5};
		}

		//======== listTablePane ========
		{
			// The list and detail panes are sized in multiples of the table row height, so they
			// scale with the table's font.
			listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 15));
		}

		//======== detailTablePane ========
		{
			detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));
		}
		// The base frame's detail tab is removed, and the basic, payment, repair and remarks tabs
		// are added in its place.
		detailPane.remove(detailPanel);

		//---- craNumLabel ----
		craNumLabel = new JLabel();
		craNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_NUM"));
		masterPanel.add(craNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- craNumField ----
		craNumField = new JdbTextField();
		craNumField.setDataSet(masterDataSet);
		// The number field starts read-only. prepareData registers it in masterComponents together
		// with the DOC_NUMBER_EDITABLE setting for "CRA".
		craNumField.setEditable(false);
		craNumField.setColumnName("CRA_NUM");
		craNumField.setColumns(12);
		masterPanel.add(craNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- docDateLabel ----
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- docDateField ----
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(12);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblKindLabel ----
		trblKindLabel = new JLabel();
		masterPanel.add(trblKindLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		trblKindLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_KIND"));
		// The active-caption colour marks the fields that validateMaster requires: the trouble
		// kind here, and the shop number and product code further down.
		trblKindLabel.setForeground(SystemColor.activeCaption);

		//---- trblKindCombo ----
		trblKindCombo = new JdbComboBox();
		// A prototype of eight letters fixes the combo's preferred width instead of sizing it to
		// the longest description.
		trblKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(trblKindCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		trblKindCombo.setDataSet(masterDataSet);
		// The combo edits the description column, whose pick list writes the TRBL_KIND code.
		trblKindCombo.setColumnName("CRA_TRBL_KIND_DESC");

		//---- shopNumLabel ----
		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		shopNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== shopPanel ========
		{
			shopPanel = new JPanel();
			shopPanel.setLayout(new BorderLayout());

			//---- shopNumField ----
			shopNumField = new JdbTextField();
			shopNumField.setDataSet(masterDataSet);
			shopNumField.setColumnName("SHOP_NUM");
			shopPanel.add(shopNumField);

			//---- shopFindButton ----
			shopFindButton = new JdbButton();
			shopFindButton.setDataSet(masterDataSet);
			shopFindButton.setColumnName("SHOP_NUM");
			shopFindButton.setMargin(new Insets(0, 0, 0, 0));
			shopFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			shopPanel.add(shopFindButton, BorderLayout.EAST);
		}
		masterPanel.add(shopPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- shopNameLabel ----
		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- shopNameField ----
		shopNameField = new JdbTextField();
		shopNameField.setDataSet(masterDataSet);
		shopNameField.setColumnName("SHOP_NAME");
		// Shop name is read-only, and the shop validate listener fills it.
		shopNameField.setEditable(false);
		masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== basicInfoPanel ========
		{
			GridBagLayout basicInfoPanelLayout;
			
			basicInfoPanel = new JPanel();
			basicInfoPanelLayout = new GridBagLayout ();
			basicInfoPanelLayout.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
			basicInfoPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
			basicInfoPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
			basicInfoPanel.setLayout(basicInfoPanelLayout);
		}
		// Basic info is the first tab added, and it is the tab the constructor selects.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

		//======== prodPanel ========
		{
			prodPanel = new JPanel();
			prodPanel.setLayout(new BorderLayout());

			//---- prodCodeField ----
			prodCodeField = new JdbTextField();
			prodCodeField.setDataSet(masterDataSet);
			prodCodeField.setColumnName("PROD_CODE");
			prodPanel.add(prodCodeField);

			//---- prodFindButton ----
			prodFindButton = new JdbButton();
			prodFindButton.setDataSet(masterDataSet);
			prodFindButton.setColumnName("PROD_CODE");
			prodFindButton.setMargin(new Insets(0, 0, 0, 0));
			prodFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			prodPanel.add(prodFindButton, BorderLayout.EAST);
		}
		basicInfoPanel.add(prodPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- openFsclDateLabel ----
		openFsclDateLabel = new JLabel();
		basicInfoPanel.add(openFsclDateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		openFsclDateLabel.setText(DataModel.getDefault().getLabel(
				"CRA.OPEN_FSCL_DATE"));

		//---- clsFsclDateLabel ----
		clsFsclDateLabel = new JLabel();
		basicInfoPanel.add(clsFsclDateLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		clsFsclDateLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CLS_FSCL_DATE"));

		//---- clsFsclDateField ----
		clsFsclDateField = new JdbTextField();
		clsFsclDateField.setColumns(8);
		basicInfoPanel.add(clsFsclDateField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		clsFsclDateField.setDataSet(masterDataSet);
		clsFsclDateField.setColumnName("CLS_FSCL_DATE");
		// The closing fiscal date is shown but not edited, unlike the opening date, which gets a
		// date picker.
		clsFsclDateField.setEditable(false);

		//---- curStepNumLabel ----
		curStepNumLabel = new JLabel();
		curStepNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CUR_STEP_NUM"));
		basicInfoPanel.add(curStepNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- curStepNumField ----
		curStepNumField = new JdbTextField();
		curStepNumField.setDataSet(masterDataSet);
		curStepNumField.setColumnName("CUR_STEP_NUM");
		curStepNumField.setEditable(false);
		basicInfoPanel.add(curStepNumField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- prodCodeLabel ----
		prodCodeLabel = new JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_CODE"));
		prodCodeLabel.setForeground(SystemColor.activeCaption);
		basicInfoPanel.add(prodCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- prodNameLabel ----
		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_NAME"));
		basicInfoPanel.add(prodNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- prodNameField ----
		prodNameField = new JdbTextField();
		prodNameField.setDataSet(masterDataSet);
		prodNameField.setColumnName("PROD_NAME");
		// Product name is read-only, and the product validate listener fills it.
		prodNameField.setEditable(false);
		basicInfoPanel.add(prodNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblTypeLabel ----
		trblTypeLabel = new JLabel();
		trblTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_TYPE"));
		basicInfoPanel.add(trblTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== trblTypePanel ========
		{
			trblTypePanel = new JPanel();
			trblTypePanel.setLayout(new BorderLayout());

			//---- trblTypeField ----
			trblTypeField = new JdbTextField();
			trblTypeField.setDataSet(masterDataSet);
			trblTypeField.setColumnName("TRBL_TYPE");
			trblTypePanel.add(trblTypeField);

			//---- trblFindButton ----
			trblFindButton = new JdbButton();
			trblFindButton.setDataSet(masterDataSet);
			trblFindButton.setColumnName("TRBL_TYPE");
			trblFindButton.setMargin(new Insets(0, 0, 0, 0));
			trblFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			trblTypePanel.add(trblFindButton, BorderLayout.EAST);
		}
		basicInfoPanel.add(trblTypePanel, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblNameLabel ----
		trblNameLabel = new JLabel();
		trblNameLabel.setText(DataModel.getDefault().getLabel(
				"TRBL_TYPE.TRBL_NAME"));
		basicInfoPanel.add(trblNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblNameField ----
		trblNameField = new JdbTextField();
		trblNameField.setEditable(false);
		trblNameField.setDataSet(masterDataSet);
		// Trouble name is read-only, and the trouble-type validate listener fills it.
		trblNameField.setColumnName("TRBL_NAME");
		basicInfoPanel.add(trblNameField, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblDescLabel ----
		trblDescLabel = new JLabel();
		trblDescLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_DESC"));
		basicInfoPanel.add(trblDescLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- trblDescField ----
		trblDescField = new JdbTextField();
		trblDescField.setDataSet(masterDataSet);
		trblDescField.setColumnName("TRBL_DESC");
		trblDescField.setEditable(true);
		basicInfoPanel.add(trblDescField, new GridBagConstraints(2, 7, 7, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- cardNumLabel ----
		cardNumLabel = new JLabel();
		cardNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CARD_NUM"));
		basicInfoPanel.add(cardNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- cardNumField ----
		cardNumField = new JdbTextField();
		cardNumField.setColumns(12);
		cardNumField.setDataSet(masterDataSet);
		cardNumField.setColumnName("CARD_NUM");
		// The card number is typed or picked here, and the customer fields beside it follow from
		// the card.
		cardNumField.setEditable(true);
		basicInfoPanel.add(cardNumField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custNumLabel ----
		custNumLabel = new JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		basicInfoPanel.add(custNumLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custNumField ----
		custNumField = new JdbTextField();
		custNumField.setColumns(10);
		custNumField.setDataSet(masterDataSet);
		custNumField.setColumnName("CUST_NUM");
		// CUST_NUM cannot be typed here, because the card listeners supply it.
		custNumField.setEditable(false);
		basicInfoPanel.add(custNumField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custNameLabel ----
		custNameLabel = new JLabel();
		custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		basicInfoPanel.add(custNameLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custNameField ----
		custNameField = new JdbTextField();
		custNameField.setColumns(10);
		custNameField.setDataSet(masterDataSet);
		custNameField.setColumnName("CUST_NAME");
		// The customer name stays editable even though the card listeners also write it, so a
		// later card change overwrites a typed name.
		custNameField.setEditable(true);
		basicInfoPanel.add(custNameField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custTelNumLabel ----
		custTelNumLabel = new JLabel();
		custTelNumLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CUST_TEL_NUM"));
		basicInfoPanel.add(custTelNumLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- custTelNumField ----
		custTelNumField = new JdbTextField();
		custTelNumField.setDataSet(masterDataSet);
		custTelNumField.setColumnName("CUST_TEL_NUM");
		custTelNumField.setEditable(true);
		basicInfoPanel.add(custTelNumField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- rcvModeLabel ----
		rcvModeLabel = new JLabel();
		rcvModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_RCV_MODE"));
		basicInfoPanel.add(rcvModeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- rcvModeCombo ----
		rcvModeCombo = new JdbComboBox();
		rcvModeCombo.setDataSet(masterDataSet);
		rcvModeCombo.setColumnName("CRA_RCV_MODE_DESC");
		// An empty prototype keeps the combo's preferred width small, and the grid bag's
		// horizontal fill and weight then stretch it.
		rcvModeCombo.setPrototypeDisplayValue("");
		basicInfoPanel.add(rcvModeCombo, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivModeLabel ----
		delivModeLabel = new JLabel();
		delivModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_DELIV_MODE"));
		basicInfoPanel.add(delivModeLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivModeCombo ----
		delivModeCombo = new JdbComboBox();
		delivModeCombo.setDataSet(masterDataSet);
		delivModeCombo.setPrototypeDisplayValue("");
		delivModeCombo.setColumnName("CRA_DELIV_MODE_DESC");
		basicInfoPanel.add(delivModeCombo, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivPstdLabel ----
		delivPstdLabel = new JLabel();
		delivPstdLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PSTD"));
		basicInfoPanel.add(delivPstdLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivPstdField ----
		delivPstdField = new JdbTextField();
		delivPstdField.setDataSet(masterDataSet);
		delivPstdField.setColumnName("DELIV_PSTD");
		delivPstdField.setEditable(true);
		basicInfoPanel.add(delivPstdField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivPvnLabel ----
		delivPvnLabel = new JLabel();
		delivPvnLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PVN"));
		basicInfoPanel.add(delivPvnLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivPvnField ----
		delivPvnField = new JdbTextField();
		delivPvnField.setEditable(true);
		delivPvnField.setDataSet(masterDataSet);
		delivPvnField.setColumnName("DELIV_PVN");
		basicInfoPanel.add(delivPvnField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivCtyLabel ----
		delivCtyLabel = new JLabel();
		delivCtyLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_CTY"));
		basicInfoPanel.add(delivCtyLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivCtyField ----
		delivCtyField = new JdbTextField();
		delivCtyField.setEditable(true);
		delivCtyField.setDataSet(masterDataSet);
		delivCtyField.setColumnName("DELIV_CTY");
		basicInfoPanel.add(delivCtyField, new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivDistLabel ----
		delivDistLabel = new JLabel();
		delivDistLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_DIST"));
		basicInfoPanel.add(delivDistLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivDistField ----
		delivDistField = new JdbTextField();
		delivDistField.setEditable(true);
		delivDistField.setDataSet(masterDataSet);
		delivDistField.setColumnName("DELIV_DIST");
		basicInfoPanel.add(delivDistField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivAddrField ----
		delivAddrField = new JdbTextField();
		delivAddrField.setDataSet(masterDataSet);
		delivAddrField.setColumnName("DELIV_ADDR");
		delivAddrField.setEditable(true);
		// The delivery address spans four grid columns and fills both ways within its cell.
		basicInfoPanel.add(delivAddrField, new GridBagConstraints(5, 15, 4, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- delivAddrLabel ----
		delivAddrLabel = new JLabel();
		delivAddrLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_ADDR"));
		basicInfoPanel.add(delivAddrLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- estFeeLabel ----
		estFeeLabel = new JLabel();
		estFeeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.EST_FEE"));
		basicInfoPanel.add(estFeeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- estFeeField ----
		estFeeField = new JdbTextField();
		estFeeField.setDataSet(masterDataSet);
		estFeeField.setColumnName("EST_FEE");
		estFeeField.setEditable(true);
		basicInfoPanel.add(estFeeField, new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- paidInAdvLabel ----
		paidInAdvLabel = new JLabel();
		paidInAdvLabel.setText(DataModel.getDefault().getLabel(
				"CRA.PAID_IN_ADV"));
		basicInfoPanel.add(paidInAdvLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- paidInAdvField ----
		paidInAdvField = new JdbTextField();
		paidInAdvField.setDataSet(masterDataSet);
		// Editing PAID_IN_ADV here does not by itself rebuild the advance lines. The auto box or
		// beforeSave does that when it runs syncAdvancePay.
		paidInAdvField.setColumnName("PAID_IN_ADV");
		paidInAdvField.setEditable(true);
		basicInfoPanel.add(paidInAdvField, new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- openFsclDatePicker ----
		openFsclDatePicker = new JdbDatePicker();
		// Only the opening fiscal date gets a date picker on this tab.
		openFsclDatePicker.setColumnName("OPEN_FSCL_DATE");
		openFsclDatePicker.setDataSet(masterDataSet);
		basicInfoPanel.add(openFsclDatePicker, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- fsclUnitCodeLabel ----
		fsclUnitCodeLabel = new JLabel();
		fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT.FSCL_UNIT_CODE"));
		basicInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- fsclUnitCodeField ----
		fsclUnitCodeField = new JdbTextField();
		fsclUnitCodeField.setDataSet(masterDataSet);
		fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
		fsclUnitCodeField.setEditable(false);
		basicInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- fsclUnitNameLabel ----
		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT.FSCL_UNIT_NAME"));
		basicInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- fsclUnitNameField ----
		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setDataSet(masterDataSet);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		fsclUnitNameField.setEditable(false);
		basicInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 19, 4, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- opTimeLabel ----
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- opTimeField ----
		opTimeField = new JdbTextField();
		opTimeField.setColumns(8);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 21, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- chkTimeLabel ----
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- chkTimeField ----
		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setEditable(false);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 21, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		{
			//---- basicFillerPanel ----
			basicFillerPanel = new JPanel();

			// The filler takes all extra height, since weighty is 1, so the rows above stay packed
			// at the top.
			basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 22, 8, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		}
		
		//======== advancePayPanel ========
		{
			advancePayPanel = new JPanel();
			advancePayPanel.setLayout(new BorderLayout());
			// The advance tab is the second tab, and validateDetail switches to it when an advance
			// line fails.
			detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("CRA_PPY")), null, advancePayPanel, null);

			//======== advancePayToolBar ========
			{
				advancePayToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("CRA_PPY")));
				advancePayPanel.add(advancePayToolBar, BorderLayout.NORTH);

				//---- advancePayNewButton ----
				advancePayNewButton = new JButton();
				// The button takes its icon, tooltip and enabled state from the action, and its
				// text is then blanked so only the icon shows.
				advancePayNewButton.setAction(advancePayNewAction);
				advancePayNewButton.setText("");
				advancePayToolBar.add(advancePayNewButton);

				//---- advancePayDeleteButton ----
				advancePayDeleteButton = new JButton();
				advancePayDeleteButton.setAction(advancePayDeleteAction);
				advancePayDeleteButton.setText("");
				advancePayToolBar.add(advancePayDeleteButton);

				//---- advancePayClearButton ----
				advancePayClearButton = new JButton();
				advancePayClearButton.setAction(advancePayClearAction);
				advancePayClearButton.setText("");
				advancePayToolBar.add(advancePayClearButton);
				advancePayToolBar.addSeparator();

				//---- autoSetCheckBox ----
				autoSetCheckBox = new JCheckBox();
				// Ticking the box rebuilds the lines through syncAdvancePay, and afterSave unticks
				// it after a save.
				autoSetCheckBox.addItemListener(new AdvancePayAutoSetadvancePayInfoCheckItemListener());
				autoSetCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"), DataModel.getDefault().getCaption("PAYMENT")));
				advancePayToolBar.add(autoSetCheckBox);
			}

			//======== advancePayScroll ========
			{
				advancePayScroll = new TableScrollPane();
				advancePayPanel.add(advancePayScroll);

				//---- advancePayTable ----
				advancePayTable = new JdbTable();
				advancePayTable.setName("advancePayTable");
				// The grid edits advancePaySet directly, so the amount listeners run on each cell
				// edit.
				advancePayTable.setDataSet(advancePaySet);
				advancePayScroll.setViewportView(advancePayTable);
				advancePayScroll.setPreferredSize(new Dimension(advancePayTable.getRowHeight() * 25, advancePayTable.getRowHeight() * 13));
			}

			//======== advancePaySouthPanel ========
			{
				advancePaySouthPanel = new JPanel();
				advancePaySouthPanel.setLayout(new BorderLayout());
				advancePayPanel.add(advancePaySouthPanel, BorderLayout.SOUTH);

				//======== advancePayTotalPanel ========
				{
					advancePayTotalPanel = new JPanel();
					advancePayTotalPanel.setLayout(new GridBagLayout());
					((GridBagLayout)advancePayTotalPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
					((GridBagLayout)advancePayTotalPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
					advancePaySouthPanel.add(advancePayTotalPanel, BorderLayout.WEST);

					//---- totalPayValLabel ----
					totalPayValLabel = new JLabel();
					advancePayTotalPanel.add(totalPayValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
					totalPayValLabel.setText(DataModel.getDefault().getLabel(
							"RLB.TTL_PAY_VAL"));

					//---- paidInAdvTotalLabel ----
					paidInAdvTotalLabel = new JdbLabel();
					paidInAdvTotalLabel.setDataSet(masterDataSet);
					// The total shows the master PAID_IN_ADV, not the PAY_VAL_SUM aggregate.
					// beforeSave refuses a save where the two differ.
					paidInAdvTotalLabel.setColumnName("PAID_IN_ADV");
					advancePayTotalPanel.add(paidInAdvTotalLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
					paidInAdvTotalLabel.setText("0");
				}

				//======== advancePayCountPanel ========
				{
					advancePayCountPanel = new JPanel();
					advancePayCountPanel.setLayout(new GridBagLayout());
					((GridBagLayout)advancePayCountPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
					((GridBagLayout)advancePayCountPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5};
					advancePaySouthPanel.add(advancePayCountPanel, BorderLayout.EAST);

					//---- advanceRowCountCaption ----
					advanceRowCountCaption = new JLabel();
					advanceRowCountCaption.setText(DataModel.getDefault().getLabel(
							"ROW_COUNT"));
					advancePayCountPanel.add(advanceRowCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

					//---- advanceRowCountLabel ----
					advanceRowCountLabel = new JLabel();
					// Starts at "0". linkDetailDataSets hands this label to the base frame for the
					// advance row count.
					advanceRowCountLabel.setText("0");
					advancePayCountPanel.add(advanceRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}

		//======== finalPayPanel ========
		{
			finalPayPanel = new JPanel();
			finalPayPanel.setLayout(new BorderLayout());
			// The final-payment tab has a grid, a total and a row count, but no toolbar.
			detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("CRA_SPY")), null, finalPayPanel, null);

			//======== finalPayScroll ========
			{
				finalPayScroll = new TableScrollPane();
				finalPayPanel.add(finalPayScroll);

				//---- finalPayTable ----
				finalPayTable = new JdbTable();
				finalPayTable.setName("finalPayTable");
				finalPayTable.setDataSet(finalPaySet);
				finalPayScroll.setViewportView(finalPayTable);
				finalPayScroll.setPreferredSize(new Dimension(finalPayTable.getRowHeight() * 25, finalPayTable.getRowHeight() * 13));
			}

			//======== finalPaySouthPanel ========
			{
				finalPaySouthPanel = new JPanel();
				finalPaySouthPanel.setLayout(new BorderLayout());
				finalPayPanel.add(finalPaySouthPanel, BorderLayout.SOUTH);

				//======== finalPayTotalPanel ========
				{
					finalPayTotalPanel = new JPanel();
					finalPayTotalPanel.setLayout(new GridBagLayout());
					((GridBagLayout)finalPayTotalPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
					((GridBagLayout)finalPayTotalPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
					finalPaySouthPanel.add(finalPayTotalPanel, BorderLayout.WEST);

					//---- finalTotalPayValLabel ----
					finalTotalPayValLabel = new JLabel();
					finalPayTotalPanel.add(finalTotalPayValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
					finalTotalPayValLabel.setText(DataModel.getDefault().getLabel(
							"RLB.TTL_PAY_VAL"));

					//---- finalStlValLabel ----
					finalStlValLabel = new JdbLabel();
					finalStlValLabel.setDataSet(masterDataSet);
					// The final total shows the master STL_VAL, not the sum of the final lines'
					// PAY_VAL.
					finalStlValLabel.setColumnName("STL_VAL");
					finalPayTotalPanel.add(finalStlValLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
					finalStlValLabel.setText("0");
				}

				//======== finalPayCountPanel ========
				{
					finalPayCountPanel = new JPanel();
					finalPayCountPanel.setLayout(new GridBagLayout());
					((GridBagLayout)finalPayCountPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
					((GridBagLayout)finalPayCountPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5};
					finalPaySouthPanel.add(finalPayCountPanel, BorderLayout.EAST);

					//---- finalRowCountCaption ----
					finalRowCountCaption = new JLabel();
					finalRowCountCaption.setText(DataModel.getDefault().getLabel(
							"ROW_COUNT"));
					finalPayCountPanel.add(finalRowCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

					//---- finalRowCountLabel ----
					finalRowCountLabel = new JLabel();
					finalRowCountLabel.setText("0");
					finalPayCountPanel.add(finalRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}

		//======== repairPanel ========
		{
			repairPanel = new JPanel();
			repairPanel.setLayout(new GridBagLayout());
			((GridBagLayout)repairPanel.getLayout()).rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
			((GridBagLayout)repairPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		}
		// Every repair field on this tab is read-only except the clerk number.
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("REPAIRMENT")), null, repairPanel, null);

		//---- repRsltLabel ----
		repRsltLabel = new JLabel();
		repRsltLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_RSLT"));
		repairPanel.add(repRsltLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repRsltField ----
		repRsltField = new JdbTextField();
		repRsltField.setDataSet(masterDataSet);
		repRsltField.setColumnName("REP_RSLT");
		// The repair result and type fields show the stored codes, because the description columns
		// are not bound here.
		repRsltField.setEditable(false);
		repairPanel.add(repRsltField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repTypeLabel ----
		repTypeLabel = new JLabel();
		repTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_TYPE"));
		repairPanel.add(repTypeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repTypeField ----
		repTypeField = new JdbTextField();
		repTypeField.setDataSet(masterDataSet);
		repTypeField.setColumnName("REP_TYPE");
		repTypeField.setEditable(false);
		repairPanel.add(repTypeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repFeeLabel ----
		repFeeLabel = new JLabel();
		repFeeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_FEE"));
		repairPanel.add(repFeeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repFeeField ----
		repFeeField = new JdbTextField();
		repFeeField.setDataSet(masterDataSet);
		repFeeField.setColumnName("REP_FEE");
		repFeeField.setEditable(false);
		repairPanel.add(repFeeField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlValLabel ----
		stlValLabel = new JLabel();
		stlValLabel.setText(DataModel.getDefault().getLabel(
				"CRA.STL_VAL"));
		repairPanel.add(stlValLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlValField ----
		stlValField = new JdbTextField();
		stlValField.setDataSet(masterDataSet);
		stlValField.setColumnName("STL_VAL");
		stlValField.setEditable(false);
		repairPanel.add(stlValField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repDescLabel ----
		repDescLabel = new JLabel();
		repDescLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_DESC"));
		repairPanel.add(repDescLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- repDescField ----
		repDescField = new JdbTextField();
		repDescField.setDataSet(masterDataSet);
		repDescField.setColumnName("REP_DESC");
		repDescField.setEditable(false);
		repairPanel.add(repDescField, new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlrNumLabel ----
		stlrNumLabel = new JLabel();
		stlrNumLabel.setText(DataModel.getDefault().getLabel(
				"STLR.STLR_NUM"));
		repairPanel.add(stlrNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlrNumField ----
		stlrNumField = new JdbTextField();
		stlrNumField.setDataSet(masterDataSet);
		stlrNumField.setColumnName("STLR_NUM");
		stlrNumField.setEditable(false);
		repairPanel.add(stlrNumField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlrNameLabel ----
		stlrNameLabel = new JLabel();
		stlrNameLabel.setText(DataModel.getDefault().getLabel(
				"STLR.STLR_NAME"));
		repairPanel.add(stlrNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlrNameField ----
		stlrNameField = new JdbTextField();
		stlrNameField.setDataSet(masterDataSet);
		stlrNameField.setColumnName("STLR_NAME");
		stlrNameField.setEditable(false);
		repairPanel.add(stlrNameField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlTimeLabel ----
		stlTimeLabel = new JLabel();
		stlTimeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.STL_TIME"));
		repairPanel.add(stlTimeLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- stlTimeField ----
		stlTimeField = new JdbTextField();
		stlTimeField.setDataSet(masterDataSet);
		stlTimeField.setColumnName("STL_TIME");
		stlTimeField.setEditable(false);
		repairPanel.add(stlTimeField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- dsclkNumLabel ----
		dsclkNumLabel = new JLabel();
		dsclkNumLabel.setText(DataModel.getDefault().getLabel(
				"DSCLK.DSCLK_NUM"));
		repairPanel.add(dsclkNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== dsclkPanel ========
		{
			dsclkPanel = new JPanel();
			dsclkPanel.setLayout(new BorderLayout());

			//---- dsclkNumField ----
			dsclkNumField = new JdbTextField();
			dsclkNumField.setDataSet(masterDataSet);
			// The clerk field and its find button are the only editable entries on the repair tab.
			dsclkNumField.setColumnName("DSCLK_NUM");
			dsclkPanel.add(dsclkNumField);

			//---- dsclkFindButton ----
			dsclkFindButton = new JdbButton();
			dsclkFindButton.setColumnName("DSCLK_NUM");
			dsclkFindButton.setDataSet(masterDataSet);
			dsclkFindButton.setMargin(new Insets(0, 0, 0, 0));
			dsclkFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
			dsclkPanel.add(dsclkFindButton, BorderLayout.EAST);
		}
		repairPanel.add(dsclkPanel, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- dsclkNameLabel ----
		dsclkNameLabel = new JLabel();
		dsclkNameLabel.setText(DataModel.getDefault().getLabel(
				"DSCLK.DSCLK_NAME"));
		repairPanel.add(dsclkNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		//---- dsclkNameField ----
		dsclkNameField = new JdbTextField();
		dsclkNameField.setEditable(false);
		dsclkNameField.setDataSet(masterDataSet);
		dsclkNameField.setColumnName("DSCLK_NAME");
		repairPanel.add(dsclkNameField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		{
			//---- repairFillerPanel ----
			repairFillerPanel = new JPanel();

			// The filler spans all ten columns and takes the extra height, so the repair rows stay
			// at the top.
			repairPanel.add(repairFillerPanel, new GridBagConstraints(0, 9, 10, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		}

		//======== flowScroll ========
		{
			flowScroll = new TableScrollPane();
			// The flow grid goes into the inlet panel, the bottom half of the split pane.
			inletPanel.add(flowScroll);

			//---- flowTable ----
			flowTable = new JdbTable();
			flowTable.setName("flowTable");
			flowTable.setDataSet(flowSet);
			flowScroll.setViewportView(flowTable);
			flowScroll.setPreferredSize(new Dimension(flowTable.getRowHeight() * 25, flowTable.getRowHeight() * 13));
		}
		
		//======== remarksPanel ========
		{
			remarksPanel = new JPanel();
			remarksPanel.setLayout(new BorderLayout());
			// Remarks are the last tab and edit the master REMARKS column in a text area.
			detailPane.addTab(DataModel.getDefault().getCaption("CRA.REMARKS"), null, remarksPanel, null);

			//======== remarksScroll ========
			{
				remarksScroll = new JScrollPane();
				remarksPanel.add(remarksScroll);

				//---- remarksArea ----
				remarksArea = new JdbTextArea();
				remarksArea.setDataSet(masterDataSet);
				remarksArea.setColumnName("REMARKS");
				remarksScroll.setViewportView(remarksArea);
			}
		}

		//---- confirmMenuItem ----
		confirmMenuItem = new JMenuItem();
		// setAction copies the action's name into the item, and that name is built from the same
		// caption, so the earlier setText has no lasting effect.
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		// The workflow items go into the extended operations menu in groups split by separators:
		// confirm and redo, check and uncheck, suspend and resume, then abolish.
		extOpMenu.add(confirmMenuItem);

		//---- redoMenuItem ----
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();

		//---- checkMenuItem ----
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		//---- uncheckMenuItem ----
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();

		//---- suspendMenuItem ----
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		//---- resumeMenuItem ----
		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();

		//---- abolishMenuItem ----
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		//---- flowToggleButton ----
		flowToggleButton = new JToggleButton();
		// The toggle button's selected state is kept in step by FlowAction itself.
		flowToggleButton.setAction(flowAction);
		flowToggleButton.setText("");
		mainToolBar.addSeparator();
		mainToolBar.add(flowToggleButton);

		//======== footerWestPanel ========
		{
			footerWestPanel = new JPanel();
			formFooterPanel.add(footerWestPanel, "West");

			//---- progressDescLabel ----
			progressDescLabel = new JdbLabel();
			footerWestPanel.add(progressDescLabel);
			// The label shows the progress description of the current row, taken from the pick
			// list over progressSet.
			progressDescLabel.setDataSet(masterDataSet);
			progressDescLabel.setColumnName("PROGRESS_DESC");

			//---- suspendLabel ----
			suspendLabel = new JLabel();
			suspendLabel.setForeground(SystemColor.RED);
			footerWestPanel.add(suspendLabel);
			suspendLabel.setText(DataModel.getDefault().getCaption(
					"SUSPEND"));

			//---- cancelLabel ----
			cancelLabel = new JLabel();
			cancelLabel.setForeground(SystemColor.RED);
			footerWestPanel.add(cancelLabel);
			cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		}

		//======== footerEastPanel ========
		{
			footerEastPanel = new JPanel();
			footerEastPanel.setLayout(new GridBagLayout());
			((GridBagLayout)footerEastPanel.getLayout()).rowHeights = new int[] {5, 0, 5};
			((GridBagLayout)footerEastPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
			formFooterPanel.add(footerEastPanel, "East");

			//---- oprLabel ----
			oprLabel = new JLabel();
			footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
			oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

			//---- oprNumLabel ----
			oprNumLabel = new JdbLabel();
			oprNumLabel.setDataSet(masterDataSet);
			// Operator number and name follow the current master row through their bound columns.
			oprNumLabel.setColumnName("OPR_NUM");
			footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

			//---- oprNameLabel ----
			oprNameLabel = new JdbLabel();
			footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
			oprNameLabel.setDataSet(masterDataSet);
			oprNameLabel.setColumnName("OPR_NAME");

			//---- chkrLabel ----
			chkrLabel = new JLabel();
			footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
			chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

			//---- chkrNumLabel ----
			JdbLabel chkrNumLabel = new JdbLabel();
			// The checker number label is a local variable here, but it is bound like the other
			// footer labels and follows the current row.
			chkrNumLabel.setDataSet(masterDataSet);
			chkrNumLabel.setColumnName("CHKR_NUM");
			footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

			//---- chkrNameLabel ----
			chkrNameLabel = new JdbLabel();
			footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
			chkrNameLabel.setDataSet(masterDataSet);
			chkrNameLabel.setColumnName("CHKR_NAME");
		}

		//---- summaryFillerPanel ----
		summaryFillerPanel = new JPanel();
		// The filler takes the spare width in the summary strip so the other summary items keep
		// their size.
		detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
	}

    /**
     * New documents belong to the logged-in owner unit. This is the UNIT_ID that canModifyRow and
     * canDeleteRow later compare against.
     */
    private class MasterDataSetEditListener extends EditAdapter {
		
		@Override
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			// Code and name are stamped together with the id, so the hidden unit columns agree
			// without a lookup.
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}
	
	/**
	 * Toolbar toggle that shows or hides the flow list below the form.
	 */
	private class FlowAction extends AbstractAction {
		
		FlowAction() {
			super(DataModel.getDefault().getCaption("FLOW"), null);
			
			// At run time isDesignTime is false and the icon is loaded. In a design tool the
			// action is built without it.
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/log.png")));
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FLOW"));
		}
		
		/**
		 * Shows or hides the flow list and keeps the toggle button in step. Detaching and
		 * re-attaching the bottom component makes the split pane lay itself out again for the new
		 * visibility.
		 */
		public void actionPerformed(ActionEvent event) {
			inletPanel.setVisible(!inletPanel.isVisible());
			
			// The button is set from the new visibility, so it shows the right state however the
			// action was fired.
			flowToggleButton.setSelected(inletPanel.isVisible());
			
			contentPane.setBottomComponent(null);
			contentPane.setBottomComponent(inletPanel);
		}
	}
	
	/**
	 * Menu action for the confirm step. runAction maps this class to the remote method "confirm".
	 */
	private class ConfirmAction extends AbstractAction {
		
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(confirmAction);
		}
	}
	
	/**
	 * Menu action for the redo step, mapped to the remote method "redo".
	 */
	private class RedoAction extends AbstractAction {
		
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(redoAction);
		}
	}
	
	/**
	 * Menu action for the check step, mapped to the remote method "check".
	 */
	private class CheckAction extends AbstractAction {
		
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(checkAction);
		}
	}
	
	/**
	 * Menu action for the uncheck step, mapped to the remote method "uncheck".
	 */
	private class UncheckAction extends AbstractAction {
		
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(uncheckAction);
		}
	}
	
	/**
	 * Menu action for the suspend step, mapped to the remote method "suspend".
	 */
	private class SuspendAction extends AbstractAction {
		
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(suspendAction);
		}
	}
	
	/**
	 * Menu action for the resume step, mapped to the remote method "resume".
	 */
	private class ResumeAction extends AbstractAction {
		
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}
		
		public void actionPerformed(ActionEvent event) {
			runAction(resumeAction);
		}
	}
	
	/**
	 * Menu action for the abolish step, mapped to the remote method "abolish" after the user
	 * confirms.
	 */
	private class AbolishAction extends AbstractAction {
		
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}
		
		/**
		 * Abolishing asks for confirmation first; any answer but yes cancels it.
		 */
		public void actionPerformed(ActionEvent event) {
			// 0: yes/no option, 3: question message; 0 is the "yes" answer
			if (JOptionPane.showConfirmDialog(
					CustomerRepairApplicationFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
								DataModel.getDefault().getCaption("CRA")),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) !=
								JOptionPane.YES_OPTION)
				return;
			
			runAction(abolishAction);
		}
	}
	
	/**
	 * Adds an empty advance-payment line. A failure goes to the data set exception listeners when
	 * any are registered and is rethrown otherwise.
	 */
	private class advancePayNewAction extends AbstractAction {
		
		advancePayNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}
		
		public void actionPerformed(ActionEvent event) {
			try {
				// The new line starts empty. Its values come from the user, the amount listeners
				// and the defaults that validateDetail fills.
				advancePaySet.insertRow(false);
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(advancePaySet, advancePayTable, e));
				else
					throw e;
			}
		}
	}
	
	private class advancePayDeleteAction extends AbstractAction {
		
		advancePayDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}
		
		/**
		 * With several rows selected, the internal ids are collected before any delete, because
		 * each delete shifts the positions of the rows after it.
		 */
		public void actionPerformed(ActionEvent event) {
			if (advancePayTable.getSelectedRowCount() > 1) {
				int[] selectedRows = advancePayTable.getSelectedRows();
				long[] rows = new long[selectedRows.length];
				
				for (int i = 0; i < selectedRows.length; i++) {
					advancePaySet.goToRow(selectedRows[i]);
					rows[i] = advancePaySet.getInternalRow();
				}
				
				for (long row : rows) {
					advancePaySet.goToInternalRow(row);
					advancePaySet.deleteRow();
				}
			} else {
				// A single-row delete removes whichever row is current in the set.
				advancePaySet.deleteRow();
			}
		}
	}
	
	private class advancePayClearAction extends AbstractAction {
		
		advancePayClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}
		
		/**
		 * Clearing removes all advance lines. When the box is not ticked, beforeSave later refills
		 * them from PAID_IN_ADV.
		 */
		public void actionPerformed(ActionEvent event) {
			advancePaySet.deleteAllRows();
		}
	}
	
	/**
	 * Ticking the box replaces all advance lines with the single line built from PAID_IN_ADV.
	 * Unticking does nothing.
	 */
	private class AdvancePayAutoSetadvancePayInfoCheckItemListener implements ItemListener {
		
		public void itemStateChanged(ItemEvent e) {
			
			if (autoSetCheckBox.isSelected())
				syncAdvancePay();
		}
	}
	
	/**
	 * Shared by both payment sets. Picking a currency copies its rate from currencySet, and
	 * clearing the currency also clears the rate. An id not found in currencySet leaves the rate
	 * as it was.
	 */
	private class PayDataSetCurrIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs after the currency changes on a line of either payment set.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			
			if (value.isNull()) {
				dataSet.setAssignedNull("EXCH_RATE");
				return;
			}
			
			// A one-column key row over currencySet is used to find the currency by its id.
			DataRow key = new DataRow(currencySet, new String[] { "CURR_ID" });
			
			key.setVariant("CURR_ID", value);
			
			// locate moves currencySet's cursor to the found row, and the rate is read from there.
			// On the advance set the new rate then reaches the exchange-rate listener.
			if (currencySet.locate(key, Locate.FIRST))
				dataSet.setBigDecimal("EXCH_RATE",
						currencySet.getBigDecimal("EXCH_RATE"));
		}
	}
	
	private class AdvancePayDataSetExchRateColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Keeps an advance line's amounts consistent when its rate changes. It derives the
		 * original amount when that is missing, and otherwise recomputes the paid value.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			
			// changingColumn stops the three amount listeners from reacting to each other's
			// writes. Only the column the user edited starts a recalculation, and the finally
			// block always clears the guard.
			if (!value.isNull() && (changingColumn == null)) {
				
				changingColumn = column.getColumnName();
				
				try {
					// With no original amount yet, it is derived as PAY_VAL divided by the new
					// rate. For example, 650 at 6.5 gives 100.00 at scale 2. A zero rate leaves it
					// unset.
					if (dataSet.isNull("ORG_PAY_VAL")) {
						if (!dataSet.isNull("PAY_VAL")) {
							if (value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0)
								dataSet.setBigDecimal("ORG_PAY_VAL", 
										dataSet.getBigDecimal("PAY_VAL").divide(
												value.getBigDecimal(), 
												dataSet.getColumn("ORG_PAY_VAL").getScale(),
												BigDecimal.ROUND_HALF_UP));
						}
					} else {
						// With an original amount present, a new rate recalculates the paid value.
						// For example, 100 at 6.5 gives 650.0.
						dataSet.setBigDecimal("PAY_VAL", 
								value.getBigDecimal().multiply(
										dataSet.getBigDecimal("ORG_PAY_VAL")));
					}
				} finally {
					changingColumn = null;
				}
			}
		}
	}
	
	private class AdvancePayDataSetOrgPayValColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs when the original amount changes on an advance line. It fills a missing rate from
		 * PAY_VAL, or otherwise recomputes PAY_VAL from the rate.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			
			if (!value.isNull() && (changingColumn == null)) {
				
				changingColumn = column.getColumnName();
				
				try {
					// With no rate yet, the rate is derived as PAY_VAL divided by the original
					// amount, for example 650 over 100 gives 6.5. A zero original amount leaves
					// the rate unset.
					if (dataSet.isNull("EXCH_RATE")) {
						if (!dataSet.isNull("PAY_VAL")) {
							
							// The check reads ORG_PAY_VAL from the row, which holds the new value
							// by the time changed runs.
							if (dataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0)
								dataSet.setBigDecimal("EXCH_RATE",
										dataSet.getBigDecimal("PAY_VAL").divide(
												dataSet.getBigDecimal("ORG_PAY_VAL"),
												dataSet.getColumn("EXCH_RATE").getScale(),
												BigDecimal.ROUND_HALF_UP));
						}
					} else {
						// With a rate present, a new original amount recalculates the paid value
						// as amount times rate.
						dataSet.setBigDecimal("PAY_VAL",
								value.getBigDecimal().multiply(
										dataSet.getBigDecimal("EXCH_RATE")));
					}
				} finally {
					changingColumn = null;
				}
			}
		}
	}
	
	private class AdvancePayDataSetPayValColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs when the paid value changes on an advance line, and fills or corrects one of the
		 * other two amounts.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			
			if (!value.isNull() && (changingColumn == null)) {
				
				changingColumn = column.getColumnName();
				
				try {
					// With no original amount, editing the paid value derives the original amount
					// from the rate. Otherwise it keeps the original amount and recalculates the
					// rate instead. For example, a paid value of 700 on an original amount of 100
					// gives a rate of 7.
					if (dataSet.isNull("ORG_PAY_VAL")) {
						if (!dataSet.isNull("EXCH_RATE")) {
							// A zero rate leaves ORG_PAY_VAL unset. With a rate of 6.5, a paid
							// value of 650 gives 100.00 at scale 2.
							if (dataSet.getBigDecimal("EXCH_RATE").compareTo(BigDecimal.ZERO) != 0)
								dataSet.setBigDecimal("ORG_PAY_VAL",
										value.getBigDecimal().divide(
												dataSet.getBigDecimal("EXCH_RATE"),
												dataSet.getColumn("ORG_PAY_VAL").getScale(),
												BigDecimal.ROUND_HALF_UP));
						}
					} else if (dataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0) 
						dataSet.setBigDecimal("EXCH_RATE",
								value.getBigDecimal().divide(
										dataSet.getBigDecimal("ORG_PAY_VAL"),
										dataSet.getColumn("EXCH_RATE").getScale(),
										BigDecimal.ROUND_HALF_UP));
				} finally {
					changingColumn = null;
				}
			}
		}
	}
	
	/**
	 * Opens the shop picker for shops of types "SS" or "SM" under the document's unit. The chosen
	 * record is kept in shopRecord so validation can skip a second server lookup.
	 */
	private class MasterDataSetShopNumColumnCustomEditListener implements ColumnCustomEditListener {
		
		/**
		 * Returning null leaves the column unchanged when the picker is cancelled. Otherwise the
		 * picked UNIT_NUM becomes the new value and goes through the validate listener.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			
			RecordSet records;
			
			// Shops are offered under the document's own UNIT_ID, not the session owner.
			if ((records = SysOwnerUnitSelectDialog.select(
					CustomerRepairApplicationFrame.this,
					dataSet.getBigDecimal("UNIT_ID"),
					"SS;SM",
							null,
							false,
							true)) != null) {
				// Only the first picked record is used.
				shopRecord = records.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				
				value.setString(shopRecord.getField("UNIT_NUM").getString());
				
				return value;
			} else
				return null;
		}
	}
	
	private class MasterDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
		
		/**
		 * Resolves a typed or picked shop number into SHOP_ID and SHOP_NAME, and rejects numbers
		 * the server does not accept.
		 */
		public void validate(DataSet dataSet, Column key_col, Variant new_key)
		throws Exception {
			
			// Clearing the shop number stores null and clears the id and name, so validateMaster
			// then reports the shop as missing.
			if (new_key.getString().length() == 0) {
				// ASSIGNED_NULL stores an explicit null instead of an empty string.
				new_key.setNull(Variant.ASSIGNED_NULL);
				
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// A cached record is reused only when its number matches what was typed. Otherwise
				// the shop is fetched from the server and the typed text is replaced with the
				// stored form of the number.
				if ((shopRecord == null) || !shopRecord.getField("UNIT_NUM").getString().equals(new_key.getString())) {
					
					VariantHolder content = new VariantHolder();
					
					content.value = new TransientRecordSet();
					
					VariantHolder msg = new VariantHolder();
					
					try {
						// The lookup uses the typed text, the document's unit and the same "SS;SM"
						// types as the picker.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								new_key.toString(),
								"SS;SM",
								true,
								CustomerRepairApplicationFrame.this,
								content,
								msg))
							throw new Exception((String) msg.value);
						
						shopRecord = ((RecordSet) content.value).getRecord(0);
						
						// The value that gets stored is the server's UNIT_NUM, not the text
						// exactly as typed.
						new_key.setString(shopRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Lookup failures are raised against the shop field so the message points
						// at it.
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(),
								key_col,
								shopNumField);
					}
				}
				
				// Id and name come from shopRecord whether it was cached by the picker or fetched
				// just now.
				dataSet.setBigDecimal("SHOP_ID",
						shopRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME",
						shopRecord.getField("UNIT_NAME").getString());
				
				// The cache is dropped after each use so a later typed value is always checked
				// again.
				shopRecord = null;
			}
		}
	}
	
	private class MasterDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		
		/**
		 * Opens the product picker, caches the chosen product in productRecord and returns its
		 * PROD_CODE as the new value.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			
			RecordSet records;
			
			if ((records = ProductSelectDialog.select(
					CustomerRepairApplicationFrame.this, null, false, false)) != null) {
				productRecord = records.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				
				value.setString(productRecord.getField("PROD_CODE").getString());
				
				return value;
			} else
				return null;
		}
	}
	
	private class MasterDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		
		/**
		 * Resolves a typed or picked product code into PROD_ID and PROD_NAME, replacing the typed
		 * text with the stored code.
		 */
		public void validate(DataSet dataSet, Column key_col, Variant new_key)
			throws Exception {
			
			String prod_code = new_key.getString();
			
			// Writing PROD_ID and PROD_NAME below can cause this validation to run again. The flag
			// makes that nested call do nothing.
			if (prodCodeSyncing) return;
			
			// An empty code clears only PROD_ID. PROD_NAME keeps its old text.
			if (prod_code.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
			} else {
				// The server is asked only when there is no cached product or its code differs
				// from the text.
				if ((productRecord == null) || !productRecord.getField("PROD_CODE").getString().equals(prod_code)) {
					
					VariantHolder content = new VariantHolder();
					
					content.value = new TransientRecordSet();
					
					VariantHolder msg = new VariantHolder();
					
					// An unknown product code rejects the edit with the server's message.
					if (!ProductHelper.getByNumber(prod_code, true, CustomerRepairApplicationFrame.this, content, msg))
						throw new Exception((String) msg.value);
					
					productRecord = ((RecordSet) content.value).getRecord(0);
					
					new_key.setString(productRecord.getField("PROD_CODE").getString());
				}
				
				prodCodeSyncing = true;
				
				try {
					dataSet.setBigDecimal("PROD_ID",
							productRecord.getField("PROD_ID").getNumber());
					dataSet.setString("PROD_NAME",
							productRecord.getField("PROD_NAME").getString());
				} finally {
					prodCodeSyncing = false;
				}
				
				// The cache is dropped so the next edit is checked again.
				productRecord = null;
			}
		}
	}
	
	private class MasterDataSetCardNumColumnCustomEditListener implements ColumnCustomEditListener {
		
		public Variant customEdit(DataSet dataSet, Column column) {
			
			RecordSet records;
			
			// Only the first picked card is used.
			if ((records = CardSelectDialog.select(
					CustomerRepairApplicationFrame.this,
					null,
					false,
					false)) != null) {
				cardRecord = records.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				
				value.setString(cardRecord.getField("CARD_NUM").getString());
				
				// Picking a card fills the customer columns at once. Validation fills them again
				// from the same cached record.
				dataSet.setBigDecimal("CUST_ID",
						cardRecord.getField("CUST_ID").getNumber());
				dataSet.setString("CUST_NUM",
						cardRecord.getField("CUST_NUM").getString());
				dataSet.setString("CUST_NAME",
						cardRecord.getField("CUST_NAME").getString());
				
				return value;
			} else
				return null;
		}
	}
	
	private class MasterDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {
		
		/**
		 * Checks a typed or picked card number and copies the customer from the card into CUST_ID,
		 * CUST_NUM and CUST_NAME.
		 */
		public void validate(DataSet dataSet, Column key_col, Variant new_key)
			throws Exception {
			
			// Clearing the card number also clears the customer it brought in.
			if (new_key.getString().length() == 0) {
				new_key.setNull(Variant.ASSIGNED_NULL);
				
				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_NAME");
				dataSet.setAssignedNull("CUST_NUM");
			} else {
				if ((cardRecord == null) || !cardRecord.getField("CARD_NUM").getString().equals(new_key.getString())) {
					
					// A new Card stub is made from the current session for each lookup.
					Card card = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Card.class);
					
					VariantHolder content = new VariantHolder();
					
					content.value = new TransientRecordSet();
					
					VariantHolder msg = new VariantHolder();
					
					try {
						// A typed card is accepted only if the server reports it usable. The
						// customer is then taken from that card.
						if (!card.checkUsable(new_key.getString(), content, msg))
							throw new Exception((String) msg.value);
						
						// The first record of the server's answer becomes the cached card, and the
						// customer columns are filled from it below.
						cardRecord = ((RecordSet) content.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(),
								key_col,
								cardNumField);
					}
				}
				
				dataSet.setBigDecimal("CUST_ID",
						cardRecord.getField("CUST_ID").getNumber());
				dataSet.setString("CUST_NUM",
						cardRecord.getField("CUST_NUM").getString());
				dataSet.setString("CUST_NAME",
						cardRecord.getField("CUST_NAME").getString());
				
				// Clearing the cache means a later edit, even to the same number, is checked on
				// the server again.
				cardRecord = null;
			}
		}
	}
	
	private class MasterDataSetTrblTypeColumnCustomEditListener implements ColumnCustomEditListener {
		
		public Variant customEdit(DataSet dataSet, Column column) {
			
			RecordSet records;
			
			// A new TroubleTypeFrame is created for each pick and used as a selection dialog.
			if ((records = (new TroubleTypeFrame()).select(
					CustomerRepairApplicationFrame.this, true, false)) != null) {
				troubleTypeRecord = records.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				
				value.setString(troubleTypeRecord.getField("TRBL_TYPE").getString());
				
				// TRBL_TYPE is set here and also returned as the edited value, so the column
				// receives the same code twice.
				dataSet.setString("TRBL_TYPE", troubleTypeRecord.getField("TRBL_TYPE").getString());
				
				return value;
			} else
				return null;
		}
	}
	
	private class MasterDataSetTrblTypeColumnChangeListener extends ColumnChangeAdapter {
		
		/**
		 * Checks a typed or picked trouble type, filling TRBL_NAME or clearing both columns when
		 * the text is empty.
		 */
		public void validate(DataSet dataSet, Column key_col, Variant new_key)
		throws Exception, DataSetException {
			
			if (new_key.getString().length() == 0) {
				new_key.setNull(Variant.ASSIGNED_NULL);
				
				dataSet.setAssignedNull("TRBL_TYPE");
				dataSet.setAssignedNull("TRBL_NAME");
			} else {
				// As with the other lookups, the server is skipped when the picker's cached record
				// already matches the text.
				if (troubleTypeRecord == null || !troubleTypeRecord.getField("TRBL_TYPE").getString().equals(new_key.getString())) {
					
					VariantHolder content = new VariantHolder();
					
					content.value = new TransientRecordSet();
					
					VariantHolder msg = new VariantHolder();
					
					// Failures of this lookup are raised against trblTypeField, so the message
					// points at the trouble-type field.
					TroubleType troubleType = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(TroubleType.class);
					
					try {
						if (!troubleType.get(new_key.getString(), content, msg))
							throw new Exception((String) msg.value);
						
						troubleTypeRecord = ((RecordSet) content.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(),
								key_col,
								trblTypeField);
					}
				}
				// The code is written back from the record along with its name, so the column
				// holds the stored form of the code.
				dataSet.setString("TRBL_TYPE", troubleTypeRecord.getField("TRBL_TYPE").getString());
				dataSet.setString("TRBL_NAME", troubleTypeRecord.getField("TRBL_NAME").getString());
				
				troubleTypeRecord = null;
			}
		}
	}
	
	private class MasterDataSetDsclkNumColumnCustomEditListener implements ColumnCustomEditListener {
		
		public Variant customEdit(DataSet dataSet, Column column) {
			// Only personnel of type "EM" under the logged-in owner can be chosen.
			final BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			
			RecordSet records;
			
			// The chosen clerk is cached in personnelRecord, and its PRSNL_NUM is returned as the
			// new value.
			if ((records = SysOwnerPersonnelSelectDialog.select(CustomerRepairApplicationFrame.this, env,
					"EM", null, false, false)) != null) {
				personnelRecord = records.getRecord(0);
				
				Variant value = new Variant(Variant.STRING);
				
				value.setString(personnelRecord.getField("PRSNL_NUM").getString());
				
				return value;
			} else
				return null;
		}
	}
	
	private class MasterDataSetDsclkNumColumnChangeListener extends ColumnChangeAdapter {
		
		/**
		 * Checks a typed or picked clerk number under the session owner and fills the clerk's id,
		 * number and name.
		 */
		public void validate(DataSet dataSet, Column key_col, Variant new_key)
		throws Exception, DataSetException {
			
			// Clearing the number clears the id and name too.
			if (new_key.getString().length() == 0) {
				new_key.setNull(Variant.ASSIGNED_NULL);
				
				dataSet.setAssignedNull("DSCLK_ID");
				dataSet.setAssignedNull("DSCLK_NUM");
				dataSet.setAssignedNull("DSCLK_NAME");
			} else {
				if (personnelRecord == null || !personnelRecord.getField("PRSNL_NUM").getString().equals(new_key.getString())) {
					
					// The owner id is read again here, so typed numbers are checked under the same
					// owner and type as the picker.
					final BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					
					VariantHolder content = new VariantHolder();
					
					content.value = new TransientRecordSet();
					
					VariantHolder msg = new VariantHolder();
					
					try {
						// The typed number is checked on the server and replaced with the stored
						// form, and the name is taken from FULL_NAME.
						if (!SysPersonnelHelper.get(env, new_key.toString(), "EM",
								true, CustomerRepairApplicationFrame.this, content, msg))
							throw new Exception((String) msg.value);
						personnelRecord = ((RecordSet) content.value).getRecord(0);
						new_key.setString(personnelRecord.getField("PRSNL_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(),
								key_col,
								dsclkNumField);
					}
				}
				dataSet.setBigDecimal("DSCLK_ID", personnelRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("DSCLK_NUM", personnelRecord.getField("PRSNL_NUM").getString());
				dataSet.setString("DSCLK_NAME", personnelRecord.getField("FULL_NAME").getString());
				// The cache is cleared after each use, so the next edit is checked again.
				personnelRecord = null;
			}
		}
	}
	
	/**
	 * Binds a picker to each listed filter condition. Picking several records gives a String array
	 * and picking one gives a String. A cancelled picker returns false and leaves the condition
	 * unchanged.
	 */
	protected void prepareConditions() {
		
		// Nine filter fields get pickers, and each has its own branch in pick below. Other
		// condition items are not bound here.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SHOP_NUM",
				"PROD_CODE",
				"CUST_NUM",
				"CARD_NUM", 
				"TRBL_TYPE",
				"OPR_NUM", 
				"CHKR_NUM",
				"STLR_NUM",
				"DSCLK_NUM"}, 
			
			new ConditionValuePickable() {
			
			// Chooses the picker from the condition's name and writes the chosen number, or
			// numbers, into value.
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				
				Object val = null;
				String name = item.name;
				
				RecordSet records;
				
				// The owner id limits the shop and personnel pickers to the logged-in owner.
				BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				
				// The filter's shop picker uses type "SH", while the form's shop field uses
				// "SS;SM".
				if (name.equals("SHOP_NUM")) {
					records = SysOwnerUnitSelectDialog.select(
							CustomerRepairApplicationFrame.this,
							env,
							"SH",
							null,
							true,
							true);
					// Several records give a String array in pick order, and a single record gives
					// a plain String.
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("UNIT_NUM").getString();
						} else
							val = records.getRecord(0).getField("UNIT_NUM").getString();
				} else if (name.equals("PROD_CODE")) {
					records = ProductSelectDialog.select(
							CustomerRepairApplicationFrame.this,
							null,
							true,
							false);
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("PROD_CODE").getString();
						} else
							val = records.getRecord(0).getField("PROD_CODE").getString();
				} else if (name.equals("CHKR_NUM")
						|| name.equals("OPR_NUM")
						|| name.equals("DSCLK_NUM")
						|| name.equals("STLR_NUM")) {
					// Operator, checker and settler are picked from personnel of type "US"; the
					// clerk uses "EM", as in the form field.
					String ownerType = "US";
					if (name.equals("DSCLK_NUM"))
						ownerType = "EM";
					records = SysOwnerPersonnelSelectDialog.select(
							CustomerRepairApplicationFrame.this,
							env,
							ownerType,
							null,
							true,
							false);
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("PRSNL_NUM").getString();
						} else
							val = records.getRecord(0).getField("PRSNL_NUM").getString();
				} else if (name.equals("CUST_NUM")) {
					// Customers are picked with no owner passed, like products and cards.
					records = CustomerSelectDialog.select(
							CustomerRepairApplicationFrame.this,
							null,
							true,
							false);
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("CUST_NUM").getString();
						} else
							val = records.getRecord(0).getField("CUST_NUM").getString();
				} else if (name.equals("CARD_NUM")) {
					records = CardSelectDialog.select(
							CustomerRepairApplicationFrame.this,
							null,
							false,
							false);
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("CARD_NUM").getString();
						} else
							val = records.getRecord(0).getField("CARD_NUM").getString();
				} else if (name.equals("TRBL_TYPE")) {
					// The trouble-type picker is a new TroubleTypeFrame for each pick, as in the
					// form field.
					records = (new TroubleTypeFrame()).select(CustomerRepairApplicationFrame.this, true, true);
					if (records != null)
						if (records.recordCount() > 1) {
							val = new String[records.recordCount()];
							
							for (int i = 0; i < records.recordCount(); i++)
								((String[]) val)[i] = records.getRecord(i).getField("TRBL_TYPE").getString();
						} else
							val = records.getRecord(0).getField("TRBL_TYPE").getString();
				}
				
				if (val != null)
					value.value = val;
				
				return val != null;
			}
		});
	}
}
