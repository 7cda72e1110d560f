/*
 * Runs a master–detail form for invoice verification documents, whose header holds the vendor,
 * types and tax rate and whose lines sit in four detail sets: stock bills, deductions, periods and
 * product classes. prepareData gathers code lists, the invoice type list and parameters, and
 * prepared loads them into pick-list sets and flags. Column listeners do the arithmetic as values
 * change, deriving invoice, selling and bill values and tax from the discount and tax rates.
 * Lookup listeners fill lines from dialogs or remote queries and cache the last record found.
 * showRowStatus enables workflow actions from progress, flags and privileges, and runAction sends
 * them to the remote session through the frame's worker.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.config.intf.IvvType;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerification;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerificationQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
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
import com.jalratro.workbench.util.PatternedCodeTable;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.Action;

public class InvoiceVerificationFrame extends MasterDetailFrame {
	/**
	 * Loaded once for the class from the Res bundle of this package. Within this class only the
	 * overlapping-period message in validateDetail is read from it; every other caption comes from
	 * DataModel.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(InvoiceVerificationFrame.class.getPackage().getName() + ".Res");

	// Local Actions
	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Each workflow action is created once with the frame, bound to a menu item in initComponents,
	 * enabled or disabled by showRowStatus and showStatus, and told apart by its class in
	 * runAction, which turns that class into the name of the remote method to call.
	 */
	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	/**
	 * The new, delete and clear actions of the three extra detail sets are paired with their data
	 * sets in linkDetailDataSets; the stock bill lines use the framework's own detail actions
	 * instead.
	 */
	private DdtNewAction ddtNewAction = new DdtNewAction();

	private DdtDeleteAction ddtDeleteAction = new DdtDeleteAction();

	private DdtClearAction ddtClearAction = new DdtClearAction();

	private PerdNewAction perdNewAction = new PerdNewAction();

	private PerdDeleteAction perdDeleteAction = new PerdDeleteAction();

	private PerdClearAction perdClearAction = new PerdClearAction();

	private IvvPcNewAction ivvPcNewAction = new IvvPcNewAction();

	/**
	 * Protected, unlike its siblings, and registered in linkDetailDataSets as the batch action of
	 * the product-class set; it appends one posted line for each record picked in the
	 * product-class dialog.
	 */
	protected IvvPcBatchAction ivvPcBatchAction = new IvvPcBatchAction();

	private IvvPcDeleteAction ivvPcDeleteAction = new IvvPcDeleteAction();

	private IvvPcClearAction ivvPcClearAction = new IvvPcClearAction();

	// Components
	private javax.swing.JPanel basicInfoPanel;

	private javax.swing.JPanel spacerPanel;

	private javax.swing.JPanel remarksPanel;

	private javax.swing.JScrollPane remarksScrollPane;

	private javax.swing.JMenuItem confirmMenuItem;

	private javax.swing.JMenuItem redoMenuItem;

	private javax.swing.JMenuItem checkMenuItem;

	private javax.swing.JMenuItem uncheckMenuItem;

	private javax.swing.JMenuItem suspendMenuItem;

	private javax.swing.JMenuItem resumeMenuItem;

	private javax.swing.JMenuItem abolishMenuItem;

	private javax.swing.JMenuItem postMenuItem;

	private javax.swing.JMenuItem unpostMenuItem;

	private javax.swing.JPanel progressPanel;

	private com.borland.dbswing.JdbLabel progressDescLabel;

	/**
	 * suspendedLabel and cancelledLabel are red footer labels that prepared hides and
	 * showRowStatus shows again from the SUSPENDED and CANCELLED flags of the current record.
	 */
	private javax.swing.JLabel suspendedLabel;

	private javax.swing.JLabel cancelledLabel;

	private javax.swing.JPanel operatorPanel;

	private javax.swing.JLabel oprLabel;

	private com.borland.dbswing.JdbLabel oprNumLabel;

	private com.borland.dbswing.JdbLabel oprNameLabel;

	private javax.swing.JLabel chkrLabel;

	private com.borland.dbswing.JdbLabel chkrNumLabel;

	private com.borland.dbswing.JdbLabel chkrNameLabel;

	private javax.swing.JPanel ddtPanel;

	private javax.swing.JToolBar ddtToolBar;

	private com.borland.dbswing.JdbTable ddtTable;

	private javax.swing.JButton ddtDeleteButton;

	private javax.swing.JButton ddtClearButton;

	private com.borland.dbswing.TableScrollPane ddtScrollPane;

	private javax.swing.JButton ddtNewButton;

	private javax.swing.JButton perdNewButton;

	private javax.swing.JPanel perdPanel;

	private javax.swing.JToolBar perdToolBar;

	private com.borland.dbswing.JdbTable perdTable;

	private javax.swing.JButton perdDeleteButton;

	private javax.swing.JButton perdClearButton;

	private com.borland.dbswing.TableScrollPane perdScrollPane;

	private javax.swing.JButton ivvPcNewButton;

	private javax.swing.JButton ivvPcBatchButton;

	private javax.swing.JPanel ivvPcPanel;

	private javax.swing.JToolBar ivvPcToolBar;

	private com.borland.dbswing.JdbTable ivvPcTable;

	private javax.swing.JButton ivvPcDeleteButton;

	private javax.swing.JButton ivvPcClearButton;

	private com.borland.dbswing.TableScrollPane ivvPcScrollPane;

	private javax.swing.JPanel ddtFooterPanel;

	private javax.swing.JPanel ddtTotalsPanel;

	private javax.swing.JPanel ddtCountPanel;

	private javax.swing.JPanel perdTotalsPanel;

	private javax.swing.JPanel perdCountPanel;

	private javax.swing.JPanel perdFooterPanel;

	private javax.swing.JPanel ivvPcFooterPanel;

	private javax.swing.JPanel ivvPcTotalsPanel;

	private javax.swing.JPanel ivvPcCountPanel;

	private javax.swing.JLabel ivvNumLabel;

	private com.borland.dbswing.JdbTextField ivvNumField;

	private javax.swing.JLabel docDateLabel;

	private com.borland.dbswing.JdbTextField docDateField;

	private javax.swing.JLabel fsclDateLabel;

	private com.borland.dbswing.JdbDatePicker fsclDatePicker;

	private javax.swing.JLabel ivvTypeLabel;

	private com.borland.dbswing.JdbComboBox ivvTypeComboBox;

	private javax.swing.JLabel ivvDtlTypeLabel;

	private com.borland.dbswing.JdbComboBox ivvDtlTypeComboBox;

	private javax.swing.JLabel venderNumLabel;

	private javax.swing.JPanel vendorPanel;

	private com.borland.dbswing.JdbTextField venderNumField;

	private com.borland.dbswing.JdbButton venderFindButton;

	private javax.swing.JLabel venderNameLabel;

	private com.borland.dbswing.JdbTextField venderNameField;

	private javax.swing.JPanel detailTotalsPanel;

	private javax.swing.JLabel detailInvValLabel;

	private com.borland.dbswing.JdbLabel detailInvValSumLabel;

	private javax.swing.JLabel detailAdjValLabel;

	private com.borland.dbswing.JdbLabel detailAdjValSumLabel;

	private javax.swing.JLabel detailTaxLabel;

	private com.borland.dbswing.JdbLabel detailTaxSumLabel;

	private javax.swing.JLabel ddtValLabel;

	private com.borland.dbswing.JdbLabel ddtValSumLabel;

	private javax.swing.JLabel ddtAdjValLabel;

	private com.borland.dbswing.JdbLabel ddtAdjValSumLabel;

	private javax.swing.JLabel ddtTaxLabel;

	private com.borland.dbswing.JdbLabel ddtTaxSumLabel;

	private javax.swing.JLabel ddtRowCountLabel;

	private javax.swing.JLabel ddtRowCountValue;

	private javax.swing.JLabel perdRowCountLabel;

	private javax.swing.JLabel perdRowCountValue;

	private javax.swing.JLabel ivvPcQtyLabel;

	private com.borland.dbswing.JdbLabel ivvPcQtySumLabel;

	private javax.swing.JLabel ivvPcInvValLabel;

	private com.borland.dbswing.JdbLabel ivvPcInvValSumLabel;

	private javax.swing.JLabel ivvPcAdjValLabel;

	private com.borland.dbswing.JdbLabel ivvPcAdjValSumLabel;

	private javax.swing.JLabel ivvPcTaxLabel;

	private com.borland.dbswing.JdbLabel ivvPcTaxSumLabel;

	private javax.swing.JLabel perdInvValLabel;

	private com.borland.dbswing.JdbLabel perdInvValSumLabel;

	private javax.swing.JLabel perdAdjValLabel;

	private com.borland.dbswing.JdbLabel perdAdjValSumLabel;

	private javax.swing.JLabel perdTaxLabel;

	private com.borland.dbswing.JdbLabel perdTaxSumLabel;

	private javax.swing.JLabel ivvPcRowCountLabel;

	private javax.swing.JLabel ivvPcRowCountValue;

	private javax.swing.JLabel ttlQtyLabel;

	private com.borland.dbswing.JdbTextField ttlQtyField;

	private javax.swing.JLabel ttlSellValLabel;

	private com.borland.dbswing.JdbTextField ttlSellValField;

	private javax.swing.JLabel ttlInvValLabel;

	private com.borland.dbswing.JdbTextField ttlInvValField;

	private javax.swing.JLabel ttlDdtValLabel;

	private com.borland.dbswing.JdbTextField ttlDdtValField;

	private javax.swing.JLabel ttlBillValLabel;

	private com.borland.dbswing.JdbTextField ttlBillValField;

	private javax.swing.JLabel ttlAdjValLabel;

	private com.borland.dbswing.JdbTextField ttlAdjValField;

	private javax.swing.JLabel taxRateLabel;

	private com.borland.dbswing.JdbTextField taxRateField;

	private javax.swing.JLabel ttlTaxLabel;

	private com.borland.dbswing.JdbTextField ttlTaxField;

	private javax.swing.JLabel exInvNumLabel;

	private com.borland.dbswing.JdbTextField exInvNumField;

	private javax.swing.JLabel opTimeLabel;

	private com.borland.dbswing.JdbTextField opTimeField;

	private javax.swing.JLabel chkTimeLabel;

	private com.borland.dbswing.JdbTextField chkTimeField;

	private com.borland.dbswing.JdbTextArea remarksArea;

	private javax.swing.JLabel acckLabel;

	private com.borland.dbswing.JdbLabel acckNumLabel;

	private com.borland.dbswing.JdbLabel acckNameLabel;

	// Data Sets
	private com.borland.dx.dataset.StorageDataSet ddtDataSet;

	/**
	 * ivvPcDataSet, perdDataSet and ddtDataSet are the three detail sets built in this class; the
	 * stock bill lines live in the framework's detailDataSet and are set up here only by giving it
	 * columns.
	 */
	private com.borland.dx.dataset.StorageDataSet ivvPcDataSet;

	private com.borland.dx.dataset.StorageDataSet perdDataSet;

	/**
	 * The pick-list sets below start empty in initComponents and are filled in prepared from what
	 * prepareData returned; the pick-list descriptors on the master and detail columns point at
	 * them.
	 */
	private com.borland.dx.dataset.StorageDataSet ivvTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet rcvrTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet dtlTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet booleanDataSet;

	private com.borland.dx.dataset.StorageDataSet drTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet progressDataSet;

	private com.borland.dx.dataset.StorageDataSet ddtTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet ddtMthdDataSet;

	/**
	 * The last vendor record picked in the vendor dialog or found on the server. The vendor number
	 * validator skips its server lookup when the typed number equals this record's UNIT_NUM. It is
	 * only reassigned, never cleared, so it carries over from one record to the next.
	 */
	private Record venderRecord = null;

	/**
	 * The last stock bill record, set by the bill dialog, by each pass of detailBatch and by the
	 * quota lookup. The STB_NUM validator on stock bill lines reuses it instead of querying when
	 * its STB_NUM equals the entered number.
	 */
	private Record stbRecord = null;

	/**
	 * Name of the column recalcAmounts is working on, or null when it is idle. It is separate from
	 * qtyCalcColumnName, so when recalcRowValues writes a value column, that column's listener can
	 * still run recalcAmounts.
	 */
	private String valueCalcColumnName = null;

	/**
	 * Re-entry guard for recalcRowValues, holding the name of the column being processed; the
	 * finally block in that method always puts it back to null.
	 */
	private String qtyCalcColumnName = null;

	/**
	 * The last product-class record, set by the product-class dialogs, the batch loop and the
	 * server lookups. The product-class validators reuse it while its STB_NUM and PROD_CLS_CODE
	 * match the row, and fillIvvPcRow copies the line from it.
	 */
	private Record prodClsRecord = null;

	/**
	 * Set by the detail type listener and cleared at the end of every showRowStatus, so it only
	 * affects the status refresh that comes right after a detail type change.
	 */
	private boolean rowStatusPending = false;

	/**
	 * Holds the settings of one invoice type looked up in ivvTypeDataSet. showRowStatus reloads it
	 * for the current row, the invoice type validator loads the new type before copying its detail
	 * type and tax rate, and its dtlTypeAlt gates the detail type combo box.
	 */
	private IvvoiceTypeControl ivvTypeControl = new IvvoiceTypeControl();

	/**
	 * Read in prepared from the INVOICE_VERIFICATION_QUANTITY_EDITABLE parameter; when it is false
	 * the QTY column of product-class lines is made read-only.
	 */
	boolean quantityEditable = false;

	/**
	 * Read in prepared from a system parameter. When true, afterInsert starts each new record with
	 * detail type PC and showRowStatus keeps the detail type combo box disabled.
	 */
	boolean zeroValueEnabled = false;

	/**
	 * Read in prepareData under the IVV entry of the DOC_NEGATIVE_QUANTITY_ALLOWED parameter; the
	 * QTY validator of product-class lines rejects values below zero while it is false.
	 */
	private boolean negativeQtyAllowed = false;

	/**
	 * Formula for the extended product-class columns, fetched for IVV in prepareData. Every
	 * DocProductClassColumnsExtender call in this class takes it, to add those columns to
	 * product-class lines, fill them from a record or clear them.
	 */
	private String prodClsFormula;

	/**
	 * True only inside the invoice type validator, while it writes the new detail type and tax
	 * rate into the row.
	 */
	private boolean typeChanging = false;

	/**
	 * Length in days of the document date range that initializeFilter sets by default. It stays at
	 * -1, which turns the default off, unless prepareData can parse the parameter.
	 */
	private int defaultDays = -1;

	/**
	 * The frame's size is set, the columns and components are built, and pack then lays them out.
	 * An exception from initComponents is only printed, so the frame is still created with
	 * whatever was built before the failure.
	 */
	public InvoiceVerificationFrame() {
		super();
		setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		// The edit listener is added after initComponents has given masterDataSet its columns. It
		// fills IVV_TYPE on new rows when exactly one invoice type exists.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * When zero-value quotas are enabled, a new record starts with detail type PC.
	 */
	protected void afterInsert() {
		// Setting IVV_DTL_TYPE here fires its change listener, which deletes any stock bill and
		// period lines and moves the tabs to the product-class tab.
		if (zeroValueEnabled)
			masterDataSet.setString("IVV_DTL_TYPE", "PC");
	}

	@Override
	protected void initializeFilter(com.borland.dx.dataset.DataSet dataSet) {
		// A value of -1, or the value left when the parameter cannot be read, leaves the filter
		// dates untouched.
		if (defaultDays > 0) {
			// One Calendar serves both bounds: it is read for TO_DATE while it still holds the
			// current time, and only then moved back for FROM_DATE. Swapping these steps would put
			// the past date into both columns.
			Calendar calendar = Calendar.getInstance();
			final String TO_DATE_COLUMN = "DOC_DATE#TO_DATE";
			if (dataSet.hasColumn(TO_DATE_COLUMN) != null)
				dataSet.setDate(TO_DATE_COLUMN, new java.sql.Date(calendar.getTimeInMillis()));
			final String FROM_DATE_COLUMN = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(FROM_DATE_COLUMN) != null) {
				// The range includes today. Example: defaultDays 7 gives today minus 6 up to
				// today.
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				dataSet.setDate(FROM_DATE_COLUMN, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Reads the flags of the current master row. A suspended or cancelled record can be neither
	 * deleted nor modified, whatever its progress code.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		// Deletion is allowed in the PG and CN progress states; modification is allowed only in
		// PG.
		return (progress.equals("PG") || progress.equals("CN")) && !isSuspended && !isCancelled;
	}

	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		return progress.equals("PG") && !isSuspended && !isCancelled;
	}

	/**
	 * The four frame-wide privileges are checked against Global.UNKNOWN_ID rather than a vendor
	 * unit; the per-vendor checks for the workflow actions are made later, in showRowStatus.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder lcErrorText = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_VIEW", Global.UNKNOWN_ID, lcErrorText);
		canInsert = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_ADD", Global.UNKNOWN_ID, lcErrorText);
		canModify = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_MODIFY", Global.UNKNOWN_ID, lcErrorText);
		canDelete = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_DELETE", Global.UNKNOWN_ID, lcErrorText);
	}

	/**
	 * Adds stock bill lines in bulk for the current vendor: it opens the stock bill dialog for
	 * VENDER_ID and, when the dialog returns records, appends one posted line per record in the
	 * order they come back.
	 */
	protected void detailBatch() {
		// The required-column exception names VENDER_NUM and its field because that is what the
		// user edits; VENDER_ID itself is filled from the vendor lookup.
		if (masterDataSet.isNull("VENDER_ID"))
			throw new ColumnRequiredException(masterDataSet.getColumn("VENDER_NUM"), venderNumField);

		RecordSet lcResult;
		if ((lcResult = InvoiceVerificationStockBillSelectDialog.select(this, masterDataSet.getBigDecimal("VENDER_ID"),
				null, true, false)) != null) {
			// An empty new row left in the table is dropped rather than posted, so it does not
			// fail validation for a missing STB_NUM.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("STB_NUM"))
				detailDataSet.cancel();
			else
				detailDataSet.post();
			// Every selected bill is appended as its own posted row; the shared stbRecord ends up
			// holding the last one.
			for (int i = 0; i < lcResult.recordCount(); ++i) {
				stbRecord = lcResult.getRecord(i);
				// Moving to the last row before insertRow(false), which inserts after the current
				// row, makes each new bill line go to the end of the table.
				detailDataSet.last();
				detailDataSet.insertRow(false);
				// The unit, bill number, document type and fiscal date are copied straight from
				// the selected record, as the STB_NUM custom edit would have supplied them one
				// bill at a time.
				detailDataSet.setBigDecimal("STB_UNIT_ID", stbRecord.getField("STB_UNIT_ID").getNumber());
				detailDataSet.setString("STB_UNIT_NUM", stbRecord.getField("STB_UNIT_NUM").getString());
				detailDataSet.setString("STB_NUM", stbRecord.getField("STB_NUM").getString());
				detailDataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE").getString());
				// The record's date is rewrapped as a java.sql.Date because that is the type
				// setDate takes.
				detailDataSet.setDate("FSCL_DATE",
						new java.sql.Date(stbRecord.getField("FSCL_DATE").getDate().getTime()));
				// DISC_RATE is set before SELL_VAL, so when SELL_VAL's listener runs recalcAmounts
				// it multiplies by 1 and INV_VAL comes out equal to SELL_VAL; BILL_VAL and TAX
				// then follow from the master TAX_RATE.
				detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
				// Each line starts with the quota not yet used: INV_QTA minus USED_QTA. Example:
				// 500 - 120 gives SELL_VAL 380.
				detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField("INV_QTA").getNumber()
						.subtract(stbRecord.getField("USED_QTA").getNumber()));
				// Each line is posted before the next insert, so only one row is open for editing
				// at a time and the aggregate sums include every line added so far.
				detailDataSet.post();
			}
		}
	}

	// Initialization
	private void initComponents() throws Exception {
		// Builds the columns of the master set and the four detail sets first, then lays out the
		// header, the detail tabs, their toolbars and footers, the menu items and the status
		// footer. The pick-list sets are created before any columns because the pick-list
		// descriptors built below refer to them.
		ivvTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		rcvrTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		dtlTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		booleanDataSet = new com.borland.dx.dataset.StorageDataSet();
		progressDataSet = new com.borland.dx.dataset.StorageDataSet();
		ddtTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		ddtMthdDataSet = new com.borland.dx.dataset.StorageDataSet();
		drTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		{ // Initializing Master Data Set

			// Columns are later referred to by the part of their model name after the dot, for
			// example UNIT_ID and IVV_NUM, which also serve as keyColumns in prepareData.
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("IVV.UNIT_ID");

			Column column2 = new Column();

			column2.setModel("IVV.IVV_NUM");

			Column column3 = new Column();

			column3.setModel("IVV.DOC_DATE");

			Column column4 = new Column();

			column4.setModel("IVV.FSCL_DATE");

			Column column5 = new Column();
			// IVV_TYPE carries the listener that copies the chosen type's detail type and tax rate
			// into the row. The combo box edits IVV_TYPE_DESC, and its pick list writes the
			// matching IVV_TYPE back, which fires that listener.
			column5.addColumnChangeListener(new MasterDataSetIvvTypeColumnChangeListener());
			column5.setVisible(0);
			column5.setModel("IVV.IVV_TYPE");

			Column column6 = new Column();
			column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(ivvTypeDataSet, new String[] { "IVV_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "IVV_TYPE" }, "DESCRIPTION", true));
			column6.setModel("IVV_TYPE.IVV_TYPE_DESC");

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("IVV.VENDER_ID");

			Column column8 = new Column();
			// The vendor number has a custom edit that opens the vendor dialog and a validator
			// that resolves VENDER_ID and VENDER_NAME, so the hidden id and the shown name are
			// always written together.
			column8.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
			column8.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
			column8.setModel("VENDER.VENDER_NUM");

			Column column9 = new Column();

			column9.setModel("VENDER.VENDER_NAME");

			Column column10 = new Column();
			// The detail type listener deletes the lines the new type does not use; setting this
			// column from code, as afterInsert and the type validator do, therefore has the same
			// effect as a user change.
			column10.addColumnChangeListener(new MasterDataSetIvvDtlTypeColumnChangeListener());
			column10.setVisible(0);
			column10.setModel("IVV.IVV_DTL_TYPE");

			Column column11 = new Column();
			// The detail type description is picked from the INV_DTL_TYPE codes loaded into
			// dtlTypeDataSet, and the pick list writes the chosen CODE into IVV_DTL_TYPE.
			column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(dtlTypeDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "IVV_DTL_TYPE" }, "DESCRIPTION", true));
			column11.setModel("SYS_CODE_DESC.IVV_DTL_TYPE_DESC");

			Column column12 = new Column();

			column12.setModel("IVV.TTL_QTY");

			Column column13 = new Column();

			column13.setModel("IVV.TTL_SELL_VAL");

			Column column14 = new Column();

			column14.setModel("IVV.TTL_INV_VAL");

			Column column15 = new Column();

			column15.setModel("IVV.TTL_ADJ_VAL");

			Column column16 = new Column();

			column16.setModel("IVV.TTL_DDT_VAL");

			Column column17 = new Column();

			column17.setModel("IVV.TTL_BILL_VAL");

			Column column18 = new Column();

			column18.setModel("IVV.TAX_RATE");

			Column column19 = new Column();

			column19.setModel("IVV.TTL_TAX");

			Column column20 = new Column();

			column20.setModel("IVV.EX_INV_NUM");

			Column column21 = new Column();
			column21.setVisible(0);
			column21.setModel("IVV.OPR_ID");

			Column column22 = new Column();

			column22.setModel("OPR.OPR_NUM");

			Column column23 = new Column();

			column23.setModel("OPR.OPR_NAME");

			Column column24 = new Column();

			column24.setModel("IVV.OP_TIME");

			Column column25 = new Column();
			column25.setVisible(0);
			column25.setModel("IVV.CHKR_ID");

			Column column26 = new Column();

			column26.setModel("CHKR.CHKR_NUM");

			Column column27 = new Column();

			column27.setModel("CHKR.CHKR_NAME");

			Column column28 = new Column();

			column28.setModel("IVV.CHK_TIME");

			Column column29 = new Column();
			column29.setVisible(0);
			column29.setModel("IVV.ACCK_ID");

			Column column30 = new Column();

			column30.setModel("ACCK.ACCK_NUM");

			Column column31 = new Column();

			column31.setModel("ACCK.ACCK_NAME");

			Column column32 = new Column();

			column32.setModel("IVV.POST_TIME");

			Column column33 = new Column();
			column33.setVisible(0);
			column33.setModel("IVV.EFFECTIVE");

			Column column34 = new Column();
			// One BOOLEAN code list backs the descriptions of EFFECTIVE, SUSPENDED and CANCELLED,
			// since all three columns hold the same kind of flag code.
			column34.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
			column34.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

			Column column35 = new Column();
			column35.setVisible(0);
			column35.setModel("IVV.PROGRESS");

			Column column36 = new Column();
			// PROGRESS_DESC is what the footer label shows; the hidden PROGRESS code is what
			// canDeleteRow, canModifyRow and showRowStatus compare against PG, CN, CK and PS.
			column36.setPickList(new com.borland.dx.dataset.PickListDescriptor(progressDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
			column36.setModel("SYS_CODE_DESC.PROGRESS_DESC");

			Column column37 = new Column();
			column37.setVisible(0);
			column37.setModel("IVV.SUSPENDED");

			Column column38 = new Column();
			column38.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
			column38.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

			Column column39 = new Column();
			column39.setVisible(0);
			column39.setModel("IVV.CANCELLED");

			Column column40 = new Column();
			column40.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
			column40.setModel("SYS_CODE_DESC.CANCELLED_DESC");

			Column column41 = new Column();

			column41.setModel("IVV.REMARKS");

			// TTL_DDT_VAL and TTL_BILL_VAL are placed before TTL_ADJ_VAL here, so the order of the
			// array differs from the order in which the columns were built.
			masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1, column2, column3, column4, column5,
					column6, column7, column8, column9, column10, column11, column12, column13, column14, column16,
					column17, column15, column18, column19, column20, column21, column22, column23, column24, column25,
					column26, column27, column28, column29, column30, column31, column32, column33, column34, column35,
					column36, column37, column38, column39, column40, column41 });
		} // End Master Data Set

		{ // Initialize Data Set STBs ...
			Column column1 = new Column();
			// STB_NUM of a stock bill line is custom-editable, opening the stock bill dialog for
			// the current vendor, and its validator fills the rest of the line from the chosen or
			// looked-up bill.
			column1.setCustomEditable(true);
			column1.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column1.addColumnCustomEditListener(new DataSetStbNumColumnCustomEditListener());
			column1.addColumnChangeListener(new DataSetStbNumColumnChangeListener());
			column1.setModel("IVV_STB.STB_NUM");

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("STB.DR_TYPE");

			Column column3 = new Column();
			column3.setPickList(new com.borland.dx.dataset.PickListDescriptor(drTypeDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "DR_TYPE" }, "DESCRIPTION", true));
			column3.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
			column3.setEditable(false);

			Column column4 = new Column();
			column4.setEditable(false);
			column4.setModel("STB.FSCL_DATE");

			Column column5 = new Column();
			column5.setHeaderForeground(java.awt.SystemColor.activeCaption);
			// SELL_VAL and INV_VAL share one listener class, so editing either recomputes the
			// other through DISC_RATE and then refreshes BILL_VAL and TAX.
			column5.addColumnChangeListener(new StbValColumnChangListener());
			column5.setModel("IVV_STB.SELL_VAL");

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setVisible(0);
			column6.setModel("IVV_STB.DISC_RATE");

			Column column7 = new Column();
			column7.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column7.addColumnChangeListener(new StbValColumnChangListener());
			column7.setModel("IVV_STB.INV_VAL");

			Column column8 = new Column();
			column8.setEditable(false);
			column8.setModel("IVV_STB.BILL_VAL");

			Column column9 = new Column();
			// ADJ_VAL goes to recalcRowValues instead, which leaves SELL_VAL and INV_VAL alone and
			// only refreshes BILL_VAL and TAX; the adjustment is added straight onto the tax.
			column9.addColumnChangeListener(new StbAdjValueColumnChangListener());
			column9.setModel("IVV_STB.ADJ_VAL");

			Column column10 = new Column();
			column10.setEditable(false);
			column10.setModel("IVV_STB.TAX");

			Column column11 = new Column();
			column11.setVisible(0);
			column11.setModel("IVV_STB.STB_UNIT_ID");

			Column column12 = new Column();
			column12.setCustomEditable(true);
			// The unit number validator resolves STB_UNIT_ID; the same listener class also serves
			// the product-class lines.
			column12.addColumnChangeListener(new DataSetStbUnitNumColumnChangeListener());
			column12.setModel("STB_UNIT.STB_UNIT_NUM");

			Column column13 = new Column();

			column13.setModel("IVV_STB.REMARKS");

			// The sum column borrows the INV_VAL model and is then renamed, so it takes a name of
			// its own and leaves the real INV_VAL column's name free.
			Column c14 = new Column();
			c14.setModel("IVV_STB.INV_VAL");
			c14.setColumnName("IVV_STB_INV_VAL_SUM");
			// Aggregated sum columns back the footer total labels and update as rows change.
			c14.setCalcType(2);
			c14.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "INV_VAL", new com.borland.dx.dataset.SumAggOperator()));

			Column c15 = new Column();
			c15.setModel("IVV_STB.ADJ_VAL");
			c15.setColumnName("IVV_STB_ADJ_VAL_SUM");
			c15.setCalcType(2);
			c15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ADJ_VAL", new com.borland.dx.dataset.SumAggOperator()));

			Column c16 = new Column();
			c16.setModel("IVV_STB.TAX");
			c16.setColumnName("IVV_STB_TAX_SUM");
			c16.setCalcType(2);
			c16.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX", new com.borland.dx.dataset.SumAggOperator()));

			detailDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1, column2, column3, column4, column5,
					column6, column7, column8, column9, column10, column11, column12, column13, c14, c15, c16 });
			// The set is opened once its columns exist, and the footer labels built below bind to
			// its sum columns by name.
			detailDataSet.open();
		} // End STBs
		{ // Initialize IVV_DDT ...
			// Deduction lines get their own storage data set; linkDetailDataSets later registers
			// it with the framework next to the stock bill set.
			ddtDataSet = new com.borland.dx.dataset.StorageDataSet();

			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("IVV_DDT.LINE_NUM");

			Column column2 = new Column();
			column2.setVisible(0);
			// MAX_LINE_NUM is the largest LINE_NUM; validateDetail reads it to number new
			// deduction lines.
			column2.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
			column2.setCalcType(2);
			column2.setScale(0);
			column2.setPrecision(6);
			column2.setDataType(10);
			column2.setColumnName("MAX_LINE_NUM");

			Column column3 = new Column();
			column3.setVisible(0);
			column3.setModel("IVV_DDT.DDT_TYPE");

			Column column4 = new Column();
			column4.setPickList(new com.borland.dx.dataset.PickListDescriptor(ddtTypeDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "DDT_TYPE" }, "DESCRIPTION", true));
			column4.setModel("SYS_CODE_DESC.DDT_TYPE_DESC");

			Column column5 = new Column();
			// DDT_VAL goes to recalcAmounts. Its name is neither SELL_VAL nor INV_VAL, so only
			// BILL_VAL and TAX are derived, taking DDT_VAL as the gross amount.
			column5.addColumnChangeListener(new DataSelValColumnChangeListener());
			column5.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column5.setModel("IVV_DDT.DDT_VAL");

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setModel("IVV_DDT.BILL_VAL");

			Column column7 = new Column();
			// An adjustment on a deduction line runs recalcRowValues, which works from DDT_VAL on
			// this set and from INV_VAL on every other set.
			column7.addColumnChangeListener(new DdtDataSetAdjValColumnChangeListener());
			column7.setModel("IVV_DDT.ADJ_VAL");

			Column column8 = new Column();
			column8.setEditable(false);
			column8.setModel("IVV_DDT.TAX");

			Column column9 = new Column();
			column9.setModel("IVV_DDT.DDT_DATE");

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("IVV_DDT.DDT_MTHD");

			Column column11 = new Column();
			column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(ddtMthdDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "DDT_MTHD" }, "DESCRIPTION", true));
			column11.setModel("SYS_CODE_DESC.DDT_MTHD_DESC");

			Column column12 = new Column();

			column12.setModel("IVV_DDT.REMARKS");

			Column c13 = new Column();
			c13.setModel("IVV_DDT.DDT_VAL");
			c13.setColumnName("IVV_DDT_DDT_VAL_SUM");
			c13.setCalcType(2);
			c13.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "DDT_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c14 = new Column();
			c14.setModel("IVV_DDT.ADJ_VAL");
			c14.setColumnName("IVV_DDT_ADJ_VAL_SUM");
			c14.setCalcType(2);
			c14.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ADJ_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c15 = new Column();
			c15.setModel("IVV_DDT.TAX");
			c15.setColumnName("IVV_DDT_TAX_SUM");
			c15.setCalcType(2);
			c15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX", new com.borland.dx.dataset.SumAggOperator()));

			ddtDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1, column2, column3, column4, column5,
					column6, column7, column8, column9, column10, column11, column12, c13, c14, c15 });
			ddtDataSet.open();
		} // End Details
		{ // Initialize IVV_PERD ...
			// Period lines are keyed by FROM_DATE and TO_DATE in prepareData, and validateDetail
			// rejects a range that touches any other line, so those keys cannot repeat.
			perdDataSet = new com.borland.dx.dataset.StorageDataSet();

			Column column1 = new Column();
			column1.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column1.setModel("IVV_PERD.FROM_DATE");

			Column column2 = new Column();
			column2.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column2.setModel("IVV_PERD.TO_DATE");

			Column column3 = new Column();
			column3.setHeaderForeground(java.awt.SystemColor.activeCaption);
			// SELL_VAL and INV_VAL of period lines reach recalcAmounts through two listener
			// classes with identical bodies, so both directions of the discount calculation work
			// here as they do on stock bill lines.
			column3.addColumnChangeListener(new PerdDataSetSellValColumnChangeListener());
			column3.setModel("IVV_PERD.SELL_VAL");

			Column column4 = new Column();
			column4.setEditable(false);
			column4.setVisible(0);
			column4.setModel("IVV_PERD.DISC_RATE");

			Column column5 = new Column();
			column5.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column5.addColumnChangeListener(new PerdValColumnChangListener());
			column5.setModel("IVV_PERD.INV_VAL");

			Column column6 = new Column();
			column6.setEditable(false);
			column6.setModel("IVV_PERD.BILL_VAL");

			Column column7 = new Column();
			// An adjustment on a period line goes through recalcRowValues, like ADJ_VAL on the
			// other sets.
			column7.addColumnChangeListener(new PerdDataSetAdjValColumnChangeListener());
			column7.setModel("IVV_PERD.ADJ_VAL");

			Column column8 = new Column();
			column8.setEditable(false);
			column8.setModel("IVV_PERD.TAX");

			Column column9 = new Column();
			column9.setModel("IVV_PERD.REMARKS");

			Column c10 = new Column();
			c10.setModel("IVV_PERD.INV_VAL");
			c10.setColumnName("IVV_PERD_INV_VAL_SUM");
			c10.setCalcType(2);
			c10.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "INV_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c11 = new Column();
			c11.setModel("IVV_PERD.ADJ_VAL");
			c11.setColumnName("IVV_PERD_ADJ_VAL_SUM");
			c11.setCalcType(2);
			c11.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ADJ_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c12 = new Column();
			c12.setModel("IVV_PERD.TAX");
			c12.setColumnName("IVV_PERD_TAX_SUM");
			c12.setCalcType(2);
			c12.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX", new com.borland.dx.dataset.SumAggOperator()));

			perdDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1, column2, column3, column4, column5,
					column6, column7, column8, column9, c10, c11, c12 });
			perdDataSet.open();
		} // End Details
		{ // Initialize IVV_PC ...
			ivvPcDataSet = new com.borland.dx.dataset.StorageDataSet();

			Column column1 = new Column();
			// On product-class lines the STB_NUM custom edit opens the product-class dialog rather
			// than the stock bill dialog, and its validator looks the number up through
			// listProductClassByVender.
			column1.setCustomEditable(true);
			column1.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column1.addColumnCustomEditListener(new IvvPcDataSetStbNumColumnCustomEditListener());
			column1.addColumnChangeListener(new IvvPcDataSetStbNumColumnChangeListener());
			column1.setModel("IVV_PC.STB_NUM");

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("STB.DR_TYPE");

			Column column3 = new Column();
			column3.setPickList(new com.borland.dx.dataset.PickListDescriptor(drTypeDataSet, new String[] { "CODE" },
					new String[] { "DESCRIPTION" }, new String[] { "DR_TYPE" }, "DESCRIPTION", true));
			column3.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
			column3.setEditable(false);

			Column column4 = new Column();
			column4.setEditable(false);
			column4.setModel("STB.FSCL_DATE");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("PROD_CLS.PROD_CLS_ID");

			Column column6 = new Column();
			column6.setHeaderForeground(java.awt.SystemColor.activeCaption);
			column6.setCustomEditable(true);
			// Choosing a product class runs a validator that ends in fillIvvPcRow, which fills and
			// posts the whole line.
			column6.addColumnChangeListener(new IvvPcDataSetProdClsCodeColumnChangeListener());
			column6.addColumnCustomEditListener(new IvvPcDataSetProdClsCodeColumnCustomEditListener());
			column6.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column7 = new Column();

			column7.setEditable(false);
			column7.setModel("PROD_CLS.PROD_NAME");

			Column column8 = new Column();
			// Prices come only from the product-class record through fillIvvPcRow, so these
			// columns are read-only.
			column8.setEditable(false);
			column8.setModel("IVV_PC.UNIT_PRICE");

			Column column9 = new Column();
			column9.setEditable(false);
			column9.setModel("IVV_PC.DISC_RATE");

			Column column10 = new Column();
			column10.setEditable(false);
			column10.setModel("IVV_PC.FNL_PRICE");

			Column column11 = new Column();
			column11.setHeaderForeground(java.awt.SystemColor.activeCaption);
			// QTY's listener both rejects negative values, unless they are allowed, and recomputes
			// INV_VAL and SELL_VAL from FNL_PRICE; prepared makes it read-only when quantities are
			// not editable.
			column11.addColumnChangeListener(new IvvPcDataSetQtyColumnChangeListener());
			column11.setModel("IVV_PC.QTY");

			Column column12 = new Column();
			column12.setEditable(false);
			// Unlike on the other sets, SELL_VAL and INV_VAL here are derived only from price and
			// quantity, so they are read-only and have no listener.
			column12.setModel("IVV_PC.SELL_VAL");

			Column column13 = new Column();
			column13.setEditable(false);
			column13.setModel("IVV_PC.INV_VAL");

			Column column17 = new Column();
			column17.setEditable(false);
			column17.setModel("IVV_PC.BILL_VAL");

			Column column18 = new Column();
			column18.addColumnChangeListener(new IvvPcDataSetAdjValColumnChangeListener());
			column18.setModel("IVV_PC.ADJ_VAL");

			Column column19 = new Column();
			column19.setEditable(false);
			column19.setModel("IVV_PC.TAX");

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("IVV_PC.STB_UNIT_ID");

			Column column21 = new Column();
			column21.setCustomEditable(true);
			column21.addColumnChangeListener(new DataSetStbUnitNumColumnChangeListener());
			column21.setModel("STB_UNIT.STB_UNIT_NUM");

			Column column22 = new Column();

			column22.setModel("IVV_PC.REMARKS");

			// QTY is summed only on product-class lines, the one detail set with a quantity
			// column.
			Column c21 = new Column();
			c21.setModel("IVV_PC.QTY");
			c21.setColumnName("IVV_PC_QTY_SUM");
			c21.setCalcType(2);
			c21.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
			Column c15 = new Column();
			c15.setModel("IVV_PC.INV_VAL");
			c15.setColumnName("IVV_PC_INV_VAL_SUM");
			c15.setCalcType(2);
			c15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "INV_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c14 = new Column();
			c14.setModel("IVV_PC.ADJ_VAL");
			c14.setColumnName("IVV_PC_ADJ_VAL_SUM");
			c14.setCalcType(2);
			c14.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ADJ_VAL", new com.borland.dx.dataset.SumAggOperator()));
			Column c16 = new Column();
			c16.setModel("IVV_PC.TAX");
			c16.setColumnName("IVV_PC_TAX_SUM");
			c16.setCalcType(2);
			c16.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX", new com.borland.dx.dataset.SumAggOperator()));

			ivvPcDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1, column2, column3, column4, column5,
					column6, column7, column8, column9, column10, column11, column12, column13, column17, column18,
					column19, column20, column21, column22, c21, c15, c14, c16 });
			ivvPcDataSet.open();
		} // End Details

		// The width and height arrays add fixed 5-pixel gap columns and rows; header labels and
		// fields sit in the grid columns 1 to 2, 4 to 5 and 7 to 8, on rows 0, 2 and 4.
		java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout1);

		setTitle(com.jalratro.econnect.DataModel.getDefault().getCaption("IVV"));
		formPane.setResizeWeight(0);
		// Preferred sizes are set in multiples of the row height, so they scale with the table
		// font: ten rows by ten for the list, thirty by twelve for the stock bill lines.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight()
				* 10));
		detailTablePane.setPreferredSize(new java.awt.Dimension(detailTable.getRowHeight() * 30, detailTable
				.getRowHeight() * 12));

		ivvNumLabel = new javax.swing.JLabel();
		masterPanel.add(ivvNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));
		ivvNumLabel.setText(DataModel.getDefault().getLabel("IVV.IVV_NUM"));

		ivvNumField = new com.borland.dbswing.JdbTextField();
		// The number field starts read-only; prepareData records in masterComponents the flag read
		// under IVV from DOC_NUMBER_EDITABLE for this field.
		ivvNumField.setEditable(false);
		ivvNumField.setDataSet(masterDataSet);
		ivvNumField.setColumnName("IVV_NUM");
		ivvNumField.setColumns(10);
		masterPanel.add(ivvNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new javax.swing.JLabel();
		masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));
		docDateLabel.setText(DataModel.getDefault().getLabel("IVV.DOC_DATE"));

		docDateField = new com.borland.dbswing.JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		fsclDateLabel = new javax.swing.JLabel();
		masterPanel.add(fsclDateLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));
		fsclDateLabel.setText(DataModel.getDefault().getLabel("IVV.FSCL_DATE"));

		// The fiscal date picker is the one date on the header the user can edit; its text editor
		// is narrowed to eight columns.
		fsclDatePicker = new com.borland.dbswing.JdbDatePicker();
		((javax.swing.JTextField) (fsclDatePicker.getTextEditor())).setColumns(8);
		fsclDatePicker.setDataSet(masterDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		masterPanel.add(fsclDatePicker, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ivvTypeLabel = new javax.swing.JLabel();
		ivvTypeLabel.setText(DataModel.getDefault().getLabel("IVV.IVV_TYPE"));
		masterPanel.add(ivvTypeLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvTypeComboBox = new com.borland.dbswing.JdbComboBox();
		// A one-character prototype keeps the combo box from sizing itself to its longest
		// description; the HORIZONTAL fill of its grid cell sets the width instead.
		ivvTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
		ivvTypeComboBox.setDataSet(masterDataSet);
		ivvTypeComboBox.setColumnName("IVV_TYPE_DESC");
		masterPanel.add(ivvTypeComboBox, new java.awt.GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ivvDtlTypeLabel = new javax.swing.JLabel();
		ivvDtlTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
		ivvDtlTypeLabel.setText(DataModel.getDefault().getLabel("IVV.IVV_DTL_TYPE"));
		masterPanel.add(ivvDtlTypeLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvDtlTypeComboBox = new com.borland.dbswing.JdbComboBox();
		ivvDtlTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
		ivvDtlTypeComboBox.setDataSet(masterDataSet);
		ivvDtlTypeComboBox.setColumnName("IVV_DTL_TYPE_DESC");
		masterPanel.add(ivvDtlTypeComboBox, new java.awt.GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		venderNumLabel = new javax.swing.JLabel();
		venderNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		venderNumLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
		masterPanel.add(venderNumLabel, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		// The vendor number field and its find button share one grid cell through a border layout,
		// with the button pinned to the east.
		vendorPanel = new javax.swing.JPanel();
		vendorPanel.setLayout(new java.awt.BorderLayout());
		masterPanel.add(vendorPanel, new java.awt.GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		venderNumField = new com.borland.dbswing.JdbTextField();
		venderNumField.setDataSet(masterDataSet);
		venderNumField.setColumnName("VENDER_NUM");
		vendorPanel.add(venderNumField, java.awt.BorderLayout.CENTER);

		venderFindButton = new com.borland.dbswing.JdbButton();
		venderFindButton.setDataSet(masterDataSet);
		venderFindButton.setColumnName("VENDER_NUM");
		venderFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		venderFindButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		vendorPanel.add(venderFindButton, java.awt.BorderLayout.EAST);

		venderNameLabel = new javax.swing.JLabel();
		venderNameLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
		masterPanel.add(venderNameLabel, new java.awt.GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		venderNameField = new com.borland.dbswing.JdbTextField();
		venderNameField.setEditable(false);
		venderNameField.setDataSet(masterDataSet);
		venderNameField.setColumnName("VENDER_NAME");
		// The vendor name spans grid columns 5 to 8, across the gap column, so its right edge
		// lines up with the fiscal date picker above it.
		masterPanel.add(venderNameField, new java.awt.GridBagConstraints(5, 4, 4, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		// Totals for stock bill lines go into the framework's detail footer; the other line tabs
		// build their own footer panels below.
		detailTotalsPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout detailTotalsPanelLayout = new java.awt.GridBagLayout();
		detailTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		detailTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		detailTotalsPanel.setLayout(detailTotalsPanelLayout);
		detailFooterPanel.add(detailTotalsPanel, java.awt.BorderLayout.WEST);

		detailInvValLabel = new javax.swing.JLabel();
		detailInvValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_INV_VAL"));
		detailTotalsPanel.add(detailInvValLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		// Each sum label is bound to an aggregate column by name; the "0" set after it is only the
		// starting text.
		detailInvValSumLabel = new com.borland.dbswing.JdbLabel();
		detailInvValSumLabel.setDataSet(detailDataSet);
		detailInvValSumLabel.setColumnName("IVV_STB_INV_VAL_SUM");
		detailTotalsPanel.add(detailInvValSumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		detailInvValSumLabel.setText("0"); // NOI18N

		detailAdjValLabel = new javax.swing.JLabel();
		detailAdjValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_ADJ_VAL"));
		detailTotalsPanel.add(detailAdjValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		detailAdjValSumLabel = new com.borland.dbswing.JdbLabel();
		detailAdjValSumLabel.setDataSet(detailDataSet);
		detailAdjValSumLabel.setColumnName("IVV_STB_ADJ_VAL_SUM");
		detailTotalsPanel.add(detailAdjValSumLabel, new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		detailAdjValSumLabel.setText("0"); // NOI18N

		detailTaxLabel = new javax.swing.JLabel();
		detailTaxLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_TAX"));
		detailTotalsPanel.add(detailTaxLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		detailTaxSumLabel = new com.borland.dbswing.JdbLabel();
		detailTaxSumLabel.setDataSet(detailDataSet);
		detailTaxSumLabel.setColumnName("IVV_STB_TAX_SUM");
		detailTotalsPanel.add(detailTaxSumLabel, new java.awt.GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		detailTaxSumLabel.setText("0"); // NOI18N

		// The double-click listener opens the source document of a line. ivvPcTable gets the same
		// listener and is told apart by its component name.
		detailTable.addMouseListener(new ListTableMouseListener());

		ivvPcPanel = new javax.swing.JPanel();
		ivvPcPanel.setLayout(new java.awt.BorderLayout());
		// Tabs are found by component through indexOfComponent in showRowStatus and showStatus, so
		// the order in which they are added does not affect enabling.
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
				.getCaption("IVV_PC")), null, ivvPcPanel, null);

		ivvPcToolBar = new javax.swing.JToolBar();
		ivvPcPanel.add(ivvPcToolBar, java.awt.BorderLayout.NORTH);

		ivvPcNewButton = new javax.swing.JButton();
		ivvPcNewButton.setAction(ivvPcNewAction);
		ivvPcNewButton.setText(""); // NOI18N
		ivvPcToolBar.add(ivvPcNewButton);

		this.ivvPcBatchButton = new javax.swing.JButton();
		this.ivvPcBatchButton.setAction(this.ivvPcBatchAction);
		this.ivvPcBatchButton.setText("");
		this.ivvPcToolBar.add(this.ivvPcBatchButton);

		ivvPcDeleteButton = new javax.swing.JButton();
		ivvPcDeleteButton.setAction(ivvPcDeleteAction);
		ivvPcDeleteButton.setText(""); // NOI18N
		ivvPcToolBar.add(ivvPcDeleteButton);

		ivvPcClearButton = new javax.swing.JButton();
		ivvPcClearButton.setAction(ivvPcClearAction);
		ivvPcClearButton.setText(""); // NOI18N
		ivvPcToolBar.add(ivvPcClearButton);

		ivvPcScrollPane = new com.borland.dbswing.TableScrollPane();
		ivvPcPanel.add(ivvPcScrollPane);

		ivvPcTable = new com.borland.dbswing.JdbTable();
		// ListTableMouseListener picks the product-class data set by this exact name; any other
		// name sends double clicks to the stock bill set.
		ivvPcTable.setName("ivvPcTable");
		ivvPcTable.addMouseListener(new ListTableMouseListener());
		ivvPcTable.setDataSet(ivvPcDataSet);
		ivvPcScrollPane.setViewportView(ivvPcTable);
		ivvPcScrollPane.setPreferredSize(new java.awt.Dimension(ivvPcTable.getRowHeight() * 30, ivvPcTable
				.getRowHeight() * 10));

		ivvPcFooterPanel = new javax.swing.JPanel();
		ivvPcFooterPanel.setLayout(new java.awt.BorderLayout());
		ivvPcPanel.add(ivvPcFooterPanel, java.awt.BorderLayout.SOUTH);

		ivvPcTotalsPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout ivvPcTotalsPanelLayout = new java.awt.GridBagLayout();
		ivvPcTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		ivvPcTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		ivvPcTotalsPanel.setLayout(ivvPcTotalsPanelLayout);
		ivvPcFooterPanel.add(ivvPcTotalsPanel, java.awt.BorderLayout.WEST);

		ivvPcQtyLabel = new javax.swing.JLabel();
		ivvPcQtyLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_QTY"));
		ivvPcTotalsPanel.add(ivvPcQtyLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvPcQtySumLabel = new com.borland.dbswing.JdbLabel();
		ivvPcQtySumLabel.setDataSet(ivvPcDataSet);
		ivvPcQtySumLabel.setColumnName("IVV_PC_QTY_SUM");
		ivvPcTotalsPanel.add(ivvPcQtySumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ivvPcQtySumLabel.setText("0"); // NOI18N

		ivvPcInvValLabel = new javax.swing.JLabel();
		ivvPcInvValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_INV_VAL"));
		ivvPcTotalsPanel.add(ivvPcInvValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvPcInvValSumLabel = new com.borland.dbswing.JdbLabel();
		ivvPcInvValSumLabel.setDataSet(ivvPcDataSet);
		ivvPcInvValSumLabel.setColumnName("IVV_PC_INV_VAL_SUM");
		ivvPcTotalsPanel.add(ivvPcInvValSumLabel, new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ivvPcInvValSumLabel.setText("0"); // NOI18N

		ivvPcAdjValLabel = new javax.swing.JLabel();
		ivvPcAdjValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_ADJ_VAL"));
		ivvPcTotalsPanel.add(ivvPcAdjValLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvPcAdjValSumLabel = new com.borland.dbswing.JdbLabel();
		ivvPcAdjValSumLabel.setDataSet(ivvPcDataSet);
		ivvPcAdjValSumLabel.setColumnName("IVV_PC_ADJ_VAL_SUM");
		ivvPcTotalsPanel.add(ivvPcAdjValSumLabel, new java.awt.GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ivvPcAdjValSumLabel.setText("0"); // NOI18N

		ivvPcTaxLabel = new javax.swing.JLabel();
		ivvPcTaxLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_TAX"));
		ivvPcTotalsPanel.add(ivvPcTaxLabel, new java.awt.GridBagConstraints(10, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ivvPcTaxSumLabel = new com.borland.dbswing.JdbLabel();
		ivvPcTaxSumLabel.setDataSet(ivvPcDataSet);
		ivvPcTaxSumLabel.setColumnName("IVV_PC_TAX_SUM");
		ivvPcTotalsPanel.add(ivvPcTaxSumLabel, new java.awt.GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ivvPcTaxSumLabel.setText("0"); // NOI18N

		ivvPcCountPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout ivvPcCountPanelLayout = new java.awt.GridBagLayout();
		ivvPcCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		ivvPcCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		ivvPcCountPanel.setLayout(ivvPcCountPanelLayout);
		ivvPcFooterPanel.add(ivvPcCountPanel, java.awt.BorderLayout.EAST);

		ivvPcRowCountLabel = new javax.swing.JLabel();
		ivvPcRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		ivvPcCountPanel.add(ivvPcRowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		// The row-count label is paired with this data set in linkDetailDataSets.
		ivvPcRowCountValue = new javax.swing.JLabel();
		ivvPcRowCountValue.setText("0"); // NOI18N
		ivvPcCountPanel.add(ivvPcRowCountValue, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		ddtPanel = new javax.swing.JPanel();
		ddtPanel.setLayout(new java.awt.BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
				.getCaption("IVV_DDT")), null, ddtPanel, null);

		ddtToolBar = new javax.swing.JToolBar();
		ddtPanel.add(ddtToolBar, java.awt.BorderLayout.NORTH);

		ddtNewButton = new javax.swing.JButton();
		ddtNewButton.setAction(ddtNewAction);
		ddtNewButton.setText(""); // NOI18N
		ddtToolBar.add(ddtNewButton);

		ddtDeleteButton = new javax.swing.JButton();
		ddtDeleteButton.setAction(ddtDeleteAction);
		ddtDeleteButton.setText(""); // NOI18N
		ddtToolBar.add(ddtDeleteButton);

		ddtClearButton = new javax.swing.JButton();
		ddtClearButton.setAction(ddtClearAction);
		ddtClearButton.setText(""); // NOI18N
		ddtToolBar.add(ddtClearButton);

		ddtScrollPane = new com.borland.dbswing.TableScrollPane();
		ddtPanel.add(ddtScrollPane);

		ddtTable = new com.borland.dbswing.JdbTable();
		// The deduction table gets no mouse listener, so a double click on a deduction line opens
		// nothing.
		ddtTable.setName("ddtTable");
		ddtTable.setDataSet(ddtDataSet);
		ddtScrollPane.setViewportView(ddtTable);
		ddtScrollPane.setPreferredSize(new java.awt.Dimension(ddtTable.getRowHeight() * 30, ddtTable.getRowHeight()
				* 10));

		ddtFooterPanel = new javax.swing.JPanel();
		ddtFooterPanel.setLayout(new java.awt.BorderLayout());
		ddtPanel.add(ddtFooterPanel, java.awt.BorderLayout.SOUTH);

		ddtTotalsPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout ddtTotalsPanelLayout = new java.awt.GridBagLayout();
		ddtTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		ddtTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		ddtTotalsPanel.setLayout(ddtTotalsPanelLayout);
		ddtFooterPanel.add(ddtTotalsPanel, java.awt.BorderLayout.WEST);

		ddtValLabel = new javax.swing.JLabel();
		ddtValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_DDT_VAL"));
		ddtTotalsPanel.add(ddtValLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ddtValSumLabel = new com.borland.dbswing.JdbLabel();
		ddtValSumLabel.setDataSet(ddtDataSet);
		ddtValSumLabel.setColumnName("IVV_DDT_DDT_VAL_SUM");
		ddtTotalsPanel.add(ddtValSumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ddtValSumLabel.setText("0"); // NOI18N

		ddtAdjValLabel = new javax.swing.JLabel();
		ddtAdjValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_ADJ_VAL"));
		ddtTotalsPanel.add(ddtAdjValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ddtAdjValSumLabel = new com.borland.dbswing.JdbLabel();
		ddtAdjValSumLabel.setDataSet(ddtDataSet);
		ddtAdjValSumLabel.setColumnName("IVV_DDT_ADJ_VAL_SUM");
		ddtTotalsPanel.add(ddtAdjValSumLabel, new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ddtAdjValSumLabel.setText("0"); // NOI18N

		ddtTaxLabel = new javax.swing.JLabel();
		ddtTaxLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_TAX"));
		ddtTotalsPanel.add(ddtTaxLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ddtTaxSumLabel = new com.borland.dbswing.JdbLabel();
		ddtTaxSumLabel.setDataSet(ddtDataSet);
		ddtTaxSumLabel.setColumnName("IVV_DDT_TAX_SUM");
		ddtTotalsPanel.add(ddtTaxSumLabel, new java.awt.GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ddtTaxSumLabel.setText("0"); // NOI18N

		ddtCountPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout ddtCountPanelLayout = new java.awt.GridBagLayout();
		ddtCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		ddtCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		ddtCountPanel.setLayout(ddtCountPanelLayout);
		ddtFooterPanel.add(ddtCountPanel, java.awt.BorderLayout.EAST);

		ddtRowCountLabel = new javax.swing.JLabel();
		ddtRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		ddtCountPanel.add(ddtRowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		ddtRowCountValue = new javax.swing.JLabel();
		ddtRowCountValue.setText("0"); // NOI18N
		ddtCountPanel.add(ddtRowCountValue, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		perdPanel = new javax.swing.JPanel();
		perdPanel.setLayout(new java.awt.BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
				.getCaption("IVV_PERD")), null, perdPanel, null);

		perdToolBar = new javax.swing.JToolBar();
		perdPanel.add(perdToolBar, java.awt.BorderLayout.NORTH);

		perdNewButton = new javax.swing.JButton();
		perdNewButton.setAction(perdNewAction);
		perdNewButton.setText(""); // NOI18N
		perdToolBar.add(perdNewButton);

		perdDeleteButton = new javax.swing.JButton();
		perdDeleteButton.setAction(perdDeleteAction);
		perdDeleteButton.setText(""); // NOI18N
		perdToolBar.add(perdDeleteButton);

		perdClearButton = new javax.swing.JButton();
		perdClearButton.setAction(perdClearAction);
		perdClearButton.setText(""); // NOI18N
		perdToolBar.add(perdClearButton);

		perdScrollPane = new com.borland.dbswing.TableScrollPane();
		perdPanel.add(perdScrollPane);

		perdTable = new com.borland.dbswing.JdbTable();
		perdTable.setName("perdTable");
		perdTable.setDataSet(perdDataSet);
		perdScrollPane.setViewportView(perdTable);
		perdScrollPane.setPreferredSize(new java.awt.Dimension(perdTable.getRowHeight() * 30, perdTable.getRowHeight()
				* 10));

		perdFooterPanel = new javax.swing.JPanel();
		perdFooterPanel.setLayout(new java.awt.BorderLayout());
		perdPanel.add(perdFooterPanel, java.awt.BorderLayout.SOUTH);

		perdTotalsPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout perdTotalsPanelLayout = new java.awt.GridBagLayout();
		perdTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		perdTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		perdTotalsPanel.setLayout(perdTotalsPanelLayout);
		perdFooterPanel.add(perdTotalsPanel, java.awt.BorderLayout.WEST);

		perdInvValLabel = new javax.swing.JLabel();
		perdInvValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_INV_VAL"));
		perdTotalsPanel.add(perdInvValLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		perdInvValSumLabel = new com.borland.dbswing.JdbLabel();
		perdInvValSumLabel.setDataSet(perdDataSet);
		perdInvValSumLabel.setColumnName("IVV_PERD_INV_VAL_SUM");
		perdTotalsPanel.add(perdInvValSumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		perdInvValSumLabel.setText("0"); // NOI18N

		perdAdjValLabel = new javax.swing.JLabel();
		perdAdjValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_ADJ_VAL"));
		perdTotalsPanel.add(perdAdjValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		perdAdjValSumLabel = new com.borland.dbswing.JdbLabel();
		perdAdjValSumLabel.setDataSet(perdDataSet);
		perdAdjValSumLabel.setColumnName("IVV_PERD_ADJ_VAL_SUM");
		perdTotalsPanel.add(perdAdjValSumLabel, new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		perdAdjValSumLabel.setText("0"); // NOI18N

		perdTaxLabel = new javax.swing.JLabel();
		perdTaxLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_TAX"));
		perdTotalsPanel.add(perdTaxLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		perdTaxSumLabel = new com.borland.dbswing.JdbLabel();
		perdTaxSumLabel.setDataSet(perdDataSet);
		perdTaxSumLabel.setColumnName("IVV_PERD_TAX_SUM");
		perdTotalsPanel.add(perdTaxSumLabel, new java.awt.GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		perdTaxSumLabel.setText("0"); // NOI18N

		perdCountPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout perdCountPanelLayout = new java.awt.GridBagLayout();
		perdCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		perdCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		perdCountPanel.setLayout(perdCountPanelLayout);
		perdFooterPanel.add(perdCountPanel, java.awt.BorderLayout.EAST);

		perdRowCountLabel = new javax.swing.JLabel();
		perdRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		perdCountPanel.add(perdRowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		perdRowCountValue = new javax.swing.JLabel();
		perdRowCountValue.setText("0"); // NOI18N
		perdCountPanel.add(perdRowCountValue, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		basicInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout basicInfoPanelLayout = new java.awt.GridBagLayout();
		basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelLayout);
		// Fields on this tab show master totals and are read-only; TAX_RATE and EX_INV_NUM are the
		// editable ones, and showRowStatus makes TAX_RATE read-only once any detail line exists.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

		ttlQtyLabel = new javax.swing.JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlQtyField = new com.borland.dbswing.JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setColumns(10);
		basicInfoPanel.add(ttlQtyField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlSellValLabel = new javax.swing.JLabel();
		ttlSellValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_SELL_VAL"));
		basicInfoPanel.add(ttlSellValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlSellValField = new com.borland.dbswing.JdbTextField();
		ttlSellValField.setEditable(false);
		ttlSellValField.setDataSet(masterDataSet);
		ttlSellValField.setColumnName("TTL_SELL_VAL");
		basicInfoPanel.add(ttlSellValField, new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlInvValLabel = new javax.swing.JLabel();
		ttlInvValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_INV_VAL"));
		basicInfoPanel.add(ttlInvValLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlInvValField = new com.borland.dbswing.JdbTextField();
		ttlInvValField.setEditable(false);
		ttlInvValField.setDataSet(masterDataSet);
		ttlInvValField.setColumnName("TTL_INV_VAL");
		ttlInvValField.setColumns(10);
		basicInfoPanel.add(ttlInvValField, new java.awt.GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlDdtValLabel = new javax.swing.JLabel();
		ttlDdtValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_DDT_VAL"));
		basicInfoPanel.add(ttlDdtValLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlDdtValField = new com.borland.dbswing.JdbTextField();
		ttlDdtValField.setEditable(false);
		ttlDdtValField.setDataSet(masterDataSet);
		ttlDdtValField.setColumnName("TTL_DDT_VAL");
		basicInfoPanel.add(ttlDdtValField, new java.awt.GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlBillValLabel = new javax.swing.JLabel();
		ttlBillValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_BILL_VAL"));
		basicInfoPanel.add(ttlBillValLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlBillValField = new com.borland.dbswing.JdbTextField();
		ttlBillValField.setEditable(false);
		ttlBillValField.setDataSet(masterDataSet);
		ttlBillValField.setColumnName("TTL_BILL_VAL");
		ttlBillValField.setColumns(10);
		basicInfoPanel.add(ttlBillValField, new java.awt.GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlAdjValLabel = new javax.swing.JLabel();
		ttlAdjValLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_ADJ_VAL"));
		basicInfoPanel.add(ttlAdjValLabel, new java.awt.GridBagConstraints(7, 3, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlAdjValField = new com.borland.dbswing.JdbTextField();
		ttlAdjValField.setEditable(false);
		ttlAdjValField.setDataSet(masterDataSet);
		ttlAdjValField.setColumnName("TTL_ADJ_VAL");
		ttlAdjValField.setColumns(10);
		basicInfoPanel.add(ttlAdjValField, new java.awt.GridBagConstraints(8, 3, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		taxRateLabel = new javax.swing.JLabel();
		taxRateLabel.setForeground(java.awt.SystemColor.activeCaption);
		taxRateLabel.setText(DataModel.getDefault().getLabel("IVV.TAX_RATE"));
		basicInfoPanel.add(taxRateLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		taxRateField = new com.borland.dbswing.JdbTextField();
		taxRateField.setDataSet(masterDataSet);
		taxRateField.setColumnName("TAX_RATE");
		basicInfoPanel.add(taxRateField, new java.awt.GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ttlTaxLabel = new javax.swing.JLabel();
		ttlTaxLabel.setText(DataModel.getDefault().getLabel("IVV.TTL_TAX"));
		basicInfoPanel.add(ttlTaxLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		ttlTaxField = new com.borland.dbswing.JdbTextField();
		ttlTaxField.setEditable(false);
		ttlTaxField.setDataSet(masterDataSet);
		ttlTaxField.setColumnName("TTL_TAX");
		basicInfoPanel.add(ttlTaxField, new java.awt.GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		exInvNumLabel = new javax.swing.JLabel();
		exInvNumLabel.setText(DataModel.getDefault().getLabel("IVV.EX_INV_NUM"));
		basicInfoPanel.add(exInvNumLabel, new java.awt.GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		exInvNumField = new com.borland.dbswing.JdbTextField();
		exInvNumField.setDataSet(masterDataSet);
		exInvNumField.setColumnName("EX_INV_NUM");
		basicInfoPanel.add(exInvNumField, new java.awt.GridBagConstraints(8, 5, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new javax.swing.JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("IVV.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		opTimeField = new com.borland.dbswing.JdbTextField();
		opTimeField.setEditable(false);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setColumns(10);
		basicInfoPanel.add(opTimeField, new java.awt.GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new javax.swing.JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("IVV.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));

		chkTimeField = new com.borland.dbswing.JdbTextField();
		chkTimeField.setEditable(false);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setColumns(10);
		basicInfoPanel.add(chkTimeField, new java.awt.GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new javax.swing.JPanel();
		// The spacer takes all the extra height (weighty 1.0), which keeps the fields packed at
		// the top of the tab.
		basicInfoPanel.add(spacerPanel, new java.awt.GridBagConstraints(0, 8, 8, 1, 0.0D, 1.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new javax.swing.JPanel();
		remarksPanel.setLayout(new java.awt.BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("IVV.REMARKS"), null, remarksPanel, null);

		remarksScrollPane = new javax.swing.JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new com.borland.dbswing.JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		confirmMenuItem = new javax.swing.JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction replaces the text just set with the action's name; both come from the same
		// caption, so either order of the two calls shows the same label.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new javax.swing.JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);

		// Separators group the menu into confirm and redo, check and uncheck, post and unpost,
		// suspend and resume, and abolish, matching the progress steps each pair acts on.
		extOpMenu.addSeparator();

		checkMenuItem = new javax.swing.JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new javax.swing.JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);

		extOpMenu.addSeparator();

		postMenuItem = new javax.swing.JMenuItem();
		postMenuItem.setAction(postAction);
		postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		extOpMenu.add(postMenuItem);

		unpostMenuItem = new javax.swing.JMenuItem();
		unpostMenuItem.setAction(unpostAction);
		unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel
				.getDefault().getCaption("POST_ACCOUNT")));
		extOpMenu.add(unpostMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new javax.swing.JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new javax.swing.JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new javax.swing.JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		progressPanel = new javax.swing.JPanel();
		// The progress description and the red suspended and cancelled labels sit on the left of
		// the form footer; operator, checker and ACCK sit on the right.
		formFooterPanel.add(progressPanel, java.awt.BorderLayout.WEST);

		progressDescLabel = new com.borland.dbswing.JdbLabel();
		progressPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new javax.swing.JLabel();
		// Both red labels are hidden in prepared and shown for each record by showRowStatus.
		suspendedLabel.setForeground(java.awt.SystemColor.RED);
		progressPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new javax.swing.JLabel();
		cancelledLabel.setForeground(java.awt.SystemColor.RED);
		progressPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		operatorPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout operatorPanelLayout = new java.awt.GridBagLayout();
		operatorPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		operatorPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		operatorPanel.setLayout(operatorPanelLayout);
		formFooterPanel.add(operatorPanel, java.awt.BorderLayout.EAST);

		oprLabel = new javax.swing.JLabel();
		operatorPanel.add(oprLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new com.borland.dbswing.JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		operatorPanel.add(oprNumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		oprNameLabel = new com.borland.dbswing.JdbLabel();
		operatorPanel.add(oprNameLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new javax.swing.JLabel();
		operatorPanel.add(chkrLabel, new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		chkrNumLabel = new com.borland.dbswing.JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		operatorPanel.add(chkrNumLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		chkrNameLabel = new com.borland.dbswing.JdbLabel();
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		operatorPanel.add(chkrNameLabel, new java.awt.GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		acckLabel = new javax.swing.JLabel();
		operatorPanel.add(acckLabel, new java.awt.GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

		acckNumLabel = new com.borland.dbswing.JdbLabel();
		acckNumLabel.setDataSet(masterDataSet);
		acckNumLabel.setColumnName("ACCK_NUM");
		operatorPanel.add(acckNumLabel, new java.awt.GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));

		acckNameLabel = new com.borland.dbswing.JdbLabel();
		operatorPanel.add(acckNameLabel, new java.awt.GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		acckNameLabel.setDataSet(masterDataSet);
		acckNameLabel.setColumnName("ACCK_NAME");

	}

	// DataSet Extensions

	private void fillIvvPcRow(Record prodClsRecord) {
		// Copies a product-class record into the current product-class line and posts it. The
		// bill, unit and price fields come across as they are, while the record's NET_QTY and
		// NET_VAL become the line's QTY and INV_VAL; PROD_CLS_ID and PROD_CLS_CODE are written
		// last, just before the post.
		ivvPcDataSet.setBigDecimal("STB_UNIT_ID", prodClsRecord.getField("STB_UNIT_ID").getNumber());
		ivvPcDataSet.setString("STB_UNIT_NUM", prodClsRecord.getField("STB_UNIT_NUM").getString());
		ivvPcDataSet.setString("STB_NUM", prodClsRecord.getField("STB_NUM").getString());
		ivvPcDataSet.setString("DR_TYPE", prodClsRecord.getField("DR_TYPE").getString());
		ivvPcDataSet.setDate("FSCL_DATE", new java.sql.Date(prodClsRecord.getField("FSCL_DATE").getDate().getTime()));
		ivvPcDataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME").getString());
		// The extended columns named by prodClsFormula are copied from the record as well.
		DocProductClassColumnsExtender.fillInExtendedColumnValues(prodClsFormula, ivvPcDataSet, prodClsRecord);
		ivvPcDataSet.setBigDecimal("UNIT_PRICE", prodClsRecord.getField("UNIT_PRICE").getNumber());
		ivvPcDataSet.setBigDecimal("DISC_RATE", prodClsRecord.getField("DISC_RATE").getNumber());
		ivvPcDataSet.setBigDecimal("FNL_PRICE", prodClsRecord.getField("FNL_PRICE").getNumber());
		ivvPcDataSet.setBigDecimal("QTY", prodClsRecord.getField("NET_QTY").getNumber());
		ivvPcDataSet.setBigDecimal("INV_VAL", prodClsRecord.getField("NET_VAL").getNumber());
		// Bill value and tax are derived only when part of the line's value is already used;
		// otherwise they are left as the record supplied them.
		if (prodClsRecord.getField("USED_VAL").getNumber().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal i = prodClsRecord.getField("VAL").getNumber();
			BigDecimal u = prodClsRecord.getField("USED_VAL").getNumber();
			// Net bill value is gross over (1 + TAX_RATE), rounded half-up to 2 places. Example:
			// VAL 117, rate 0.17, gives 117 / 1.17 = 100.00.
			BigDecimal b = new BigDecimal(i.doubleValue() / (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal bu = new BigDecimal(u.doubleValue()
					/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1)).setScale(2, BigDecimal.ROUND_HALF_UP);
			// The bill value is the unused remainder: the net of VAL minus the net of USED_VAL,
			// each rounded before subtracting. Example: VAL 117 and USED_VAL 58.5 at rate 0.17
			// give 100.00 - 50.00 = 50.00.
			ivvPcDataSet.setBigDecimal("BILL_VAL", b.subtract(bu));
			// TAX here is only BILL_VAL times TAX_RATE, with no ADJ_VAL added, unlike the formula
			// the change listeners use. Example: BILL_VAL 50.00 at TAX_RATE 0.17 gives TAX 8.5.
			ivvPcDataSet.setBigDecimal("TAX", ivvPcDataSet.getBigDecimal("BILL_VAL").multiply(
					masterDataSet.getBigDecimal("TAX_RATE")));
		}
		ivvPcDataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField("PROD_CLS_ID").getNumber());
		ivvPcDataSet.setString("PROD_CLS_CODE", prodClsRecord.getField("PROD_CLS_CODE").getString());
		// Posts the row at once, so callers must have put the data set on an inserted or edited
		// row first.
		ivvPcDataSet.post();
		// This clears only the parameter, which shadows the field of the same name, so the field
		// keeps the last record it held.
		prodClsRecord = null;
	}

	// DataSet Events
	@Override
	protected void linkDetailDataSets() {
		// The three extra detail sets are added after whatever super registers, each with its new,
		// delete and clear actions and its row-count label; only the product-class set also gets a
		// batch action.
		super.linkDetailDataSets();

		detailDataSets.add(ddtDataSet);
		detailNewActions.put(ddtDataSet, ddtNewAction);
		detailDeleteActions.put(ddtDataSet, ddtDeleteAction);
		detailClearActions.put(ddtDataSet, ddtClearAction);
		detailRowCountLabels.put(ddtDataSet, ddtRowCountValue);

		detailDataSets.add(perdDataSet);
		detailNewActions.put(perdDataSet, perdNewAction);
		detailDeleteActions.put(perdDataSet, perdDeleteAction);
		detailClearActions.put(perdDataSet, perdClearAction);
		detailRowCountLabels.put(perdDataSet, perdRowCountValue);

		detailDataSets.add(ivvPcDataSet);
		detailNewActions.put(ivvPcDataSet, ivvPcNewAction);
		detailBatchActions.put(ivvPcDataSet, ivvPcBatchAction);
		detailDeleteActions.put(ivvPcDataSet, ivvPcDeleteAction);
		detailClearActions.put(ivvPcDataSet, ivvPcClearAction);
		detailRowCountLabels.put(ivvPcDataSet, ivvPcRowCountValue);
	}

	// Worker Control Actions
	private void runAction(final Action action) {
		// The selection and the current row are captured now because the worker runs later and the
		// selection may change in the meantime.
		final int[] rows = listTable.getSelectedRows();
		// The internal row of the current master record is saved so that both work() and the hook
		// can return the cursor to it when they finish.
		final long masterRow = masterDataSet.getInternalRow();
		// Internal row keys are kept only when more than one row is selected. They stay valid as
		// rows move, whereas visible row positions may not.
		final long[] rowKeys = rows.length > 1 ? new long[rows.length] : null;

		// work() turns the action into a remote method name and calls it once per selected row, or
		// once for the current row, then returns the filled RecordSet arrays for the hook to load
		// into the matching rows.
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// If the action matches none of the listed classes the name stays empty, and the
				// getMethod lookup below throws NoSuchMethodException.
				String code = "";

				// The remote method is named after the action
				if (action instanceof ConfirmAction)
					code = "confirm";
				else if (action instanceof RedoAction)
					code = "redo";
				else if (action instanceof CheckAction)
					code = "check";
				else if (action instanceof UncheckAction)
					code = "uncheck";
				else if (action instanceof SuspendAction)
					code = "suspend";
				else if (action instanceof ResumeAction)
					code = "resume";
				else if (action instanceof AbolishAction)
					code = "abolish";
				else if (action instanceof PostAction)
					code = "post";
				else if (action instanceof UnpostAction)
					code = "unpost";
				else if (action instanceof MasterDetailFrame.CloseAction)
					code = "close";

				// The remote method is looked up by name, so each action name must match a method
				// on InvoiceVerification with the signature (Object, VariantHolder,
				// VariantHolder).
				Method method = InvoiceVerification.class.getMethod(code, new Class[] { Object.class, VariantHolder.class,
						VariantHolder.class });
				VariantHolder lcErrorText = new VariantHolder();
				VariantHolder returnHolder = new VariantHolder();
				// A new stub is made for each run from the default consumer's session.
				InvoiceVerification session = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(InvoiceVerification.class);

				// For several rows, events are muted and masterLoading is raised while the key of
				// each row is built. The first remote failure throws and stops the batch, and rows
				// already processed keep their server-side result.
				if (rowKeys != null) {
					boolean masterLoading = InvoiceVerificationFrame.this.masterLoading;
					InvoiceVerificationFrame.this.masterLoading = true;
					InvoiceVerificationFrame.this.masterDataSet.enableDataSetEvents(false);

					Object[] results = new Object[rowKeys.length];

					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// The row is made current before buildKey(), so the key is built from
							// the record being processed.
							InvoiceVerificationFrame.this.masterDataSet.goToRow(rows[i]);
							rowKeys[i] = InvoiceVerificationFrame.this.masterDataSet.getInternalRow();
							// Five slots are handed to the server to fill; only the first is
							// preallocated.
							returnHolder.value = new RecordSet[] { new TransientRecordSet(), null, null, null, null };
							// The remote method reports success by its boolean result; on false,
							// the error text it left in lcErrorText is thrown as a
							// RemoteException.
							if (!((Boolean) method.invoke(session, new Object[] { buildKey(), returnHolder, lcErrorText }))
									.booleanValue())
								throw new RemoteException((String) lcErrorText.value);
							// returnHolder is reused for every row, but each pass gives it a fresh
							// array before the call, so every entry of results keeps its own
							// array.
							results[i] = returnHolder.value;
						}

						return results;
					} finally {
						// The original row, loading flag and events are always restored, even when
						// a remote call fails.
						InvoiceVerificationFrame.this.masterDataSet.goToInternalRow(masterRow);
						InvoiceVerificationFrame.this.masterLoading = masterLoading;
						InvoiceVerificationFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				}

				// With one row or none selected, the call uses the key of whichever row is
				// current.
				returnHolder.value = new RecordSet[] { new TransientRecordSet(), null, null, null, null };
				if (!((Boolean) method.invoke(session, new Object[] { buildKey(), returnHolder, lcErrorText }))
						.booleanValue())
					throw new RemoteException((String) lcErrorText.value);
				return returnHolder.value;
			}
		});

		// The hook receives the value work() returned: an Object[] of arrays for several rows, or
		// a single RecordSet[] for one row. The two casts below follow those two shapes.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself so that it fires once for this run only.
				InvoiceVerificationFrame.this.worker.setHook(null);

				if (rowKeys != null) {
					boolean masterLoading = InvoiceVerificationFrame.this.masterLoading;
					InvoiceVerificationFrame.this.masterLoading = true;
					InvoiceVerificationFrame.this.masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// Each result is loaded into the row it came from, located by the
							// internal key saved in work(), in the order the rows were selected.
							InvoiceVerificationFrame.this.masterDataSet.goToInternalRow(rowKeys[i]);
							// Events stay off while each row is reloaded, so loading several
							// results does not refresh the status screen once per row.
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						InvoiceVerificationFrame.this.masterDataSet.goToInternalRow(masterRow);
						InvoiceVerificationFrame.this.masterLoading = masterLoading;
						InvoiceVerificationFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) result);

				// The status is refreshed once, after every row has been loaded and events are
				// back on, so the enabled actions match the new progress values.
				showStatus();
			}
		});

		// The worker and its hook are both set before start, so the hook is in place by the time
		// work() returns.
		worker.start();
	}

	protected void prepareConditions() {
		// One picker serves the OPR_NUM, CHKR_NUM and ACCK_NUM filter conditions; each opens the
		// personnel dialog for the owner unit taken from the OWNER_ID setting, with type "US".
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						Object picked = null;
						RecordSet result;

						if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM") || item.name.equals("ACCK_NUM"))
							if ((result = SysOwnerPersonnelSelectDialog.select(InvoiceVerificationFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US",
									null, true, true)) != null) {
								// Several picked people become a String array of PRSNL_NUM values
								// and a single person a plain String, so the condition receives
								// one shape or the other.
								if (result.recordCount() > 1) {
									picked = new String[result.recordCount()];
									for (int i = 0; i < result.recordCount(); ++i)
										((String[]) picked)[i] = result.getRecord(i).getField("PRSNL_NUM").getString();
								} else
									picked = result.getRecord(0).getField("PRSNL_NUM").getString();
							}

						if (picked != null)
							value.value = picked;
						// Returning false when the dialog was cancelled leaves the condition value
						// as it was.
						return picked != null;
					}
				});
	}

	protected void prepared(Object data) {
		// Receives the Object[8] built by prepareData; slots 0 to 5 and 7 hold code lists and slot
		// 6 the invoice type list, so the indexes below must follow that order.
		Object[] dataSets = (Object[]) data;
		// Use a convenient Helper method to transfer RecordSet into given DataSet
		DataSetHelper.loadFromRecordSet(rcvrTypeDataSet, (RecordSet) dataSets[0]);

		DataSetHelper.loadFromRecordSet(dtlTypeDataSet, (RecordSet) dataSets[1]);

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) dataSets[2]);

		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) dataSets[3]);

		// Slot 6 holds the invoice types from the remote list and slot 7 holds DR_TYPE codes; the
		// array order must match what prepareData returns.
		DataSetHelper.loadFromRecordSet(ivvTypeDataSet, (RecordSet) dataSets[6]);

		DataSetHelper.loadFromRecordSet(drTypeDataSet, (RecordSet) dataSets[7]);

		DataSetHelper.loadFromRecordSet(ddtTypeDataSet, (RecordSet) dataSets[4]);

		DataSetHelper.loadFromRecordSet(ddtMthdDataSet, (RecordSet) dataSets[5]);

		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		// The framework's batch button is made visible for this frame; for stock bill lines the
		// batch work is done in detailBatch.
		detailBatchButton.setVisible(true);
		// Extended product-class columns are added using the formula that prepareData loaded
		// earlier.
		DocProductClassColumnsExtender.extend(prodClsFormula, ivvPcDataSet, null, null);
		quantityEditable = BoolStr.getBoolean(SysParameterHelper
				.getValue("INVOICE_VERIFICATION_QUANTITY_EDITABLE"));
		// zeroValueEnabled is read at this point, so afterInsert and showRowStatus see the
		// parameter only from here on.
		zeroValueEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("INVOICE_VERIFICATION_QUOTA_ZERO_VALUE_ENABLED"));
		// When quantities are not editable, QTY is locked and only the selection dialogs can set
		// it.
		if (!quantityEditable)
			ivvPcDataSet.getColumn("QTY").setEditable(false);
	}

	protected Object prepareData() throws Exception {
		// Sets the entity class and the key columns for the master and each detail set, then
		// collects what prepared needs: seven code lists, the remote invoice type list, the
		// parameters and the product-class formula.
		entityClass = InvoiceVerification.class;
		keyColumns = new String[] { "UNIT_ID", "IVV_NUM" };
		// Stock bill lines are keyed by bill number together with invoice value, so one bill may
		// appear twice only with different values.
		detailKeyColumns.put(detailDataSet, new String[] { "STB_NUM", "INV_VAL" });
		// Deduction lines are keyed by LINE_NUM, which validateDetail gives each new line from
		// MAX_LINE_NUM.
		detailKeyColumns.put(ddtDataSet, new String[] { "LINE_NUM" });
		// Period lines are keyed by their date range, which the overlap check in validateDetail
		// keeps from repeating.
		detailKeyColumns.put(perdDataSet, new String[] { "FROM_DATE", "TO_DATE" });
		// A product-class line is identified by its unit, bill number and product class together,
		// so the same product class may appear once for each bill.
		detailKeyColumns.put(ivvPcDataSet, new String[] { "STB_UNIT_ID", "STB_NUM", "PROD_CLS_ID" });
		try {
			// A missing or non-numeric parameter is ignored, which leaves defaultDays at -1.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception ignored) {
		}
		// Slot order is shared with prepared: 0 INV_RCVR_TYPE, 1 INV_DTL_TYPE, 2 BOOLEAN, 3
		// IVV_PROG, 4 DDT_TYPE, 5 DDT_MTHD, 6 the invoice types, 7 DR_TYPE.
		Object[] returnObject = new Object[8];

		returnObject[0] = SysCodeHelper.getRecordSet("INV_RCVR_TYPE");

		returnObject[1] = SysCodeHelper.getRecordSet("INV_DTL_TYPE");

		returnObject[2] = SysCodeHelper.getRecordSet("BOOLEAN");

		returnObject[3] = SysCodeHelper.getRecordSet("IVV_PROG");

		returnObject[4] = SysCodeHelper.getRecordSet("DDT_TYPE");

		returnObject[5] = SysCodeHelper.getRecordSet("DDT_MTHD");

		returnObject[7] = SysCodeHelper.getRecordSet("DR_TYPE");

		VariantHolder errppr = new VariantHolder();
		VariantHolder returnHolder = new VariantHolder();
		// The holder starts with an empty TransientRecordSet for the remote list call to fill.
		returnHolder.value = new TransientRecordSet();

		// If the invoice type list fails, preparation stops with the server's error text and
		// prepared is not reached with partial data.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(IvvType.class).list(null,
				returnHolder, errppr))
			throw new RemoteException((String) errppr.value);

		returnObject[6] = (RecordSet) returnHolder.value;
		PatternedCodeTable table = new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
		// Negative quantity and editable document number are each looked up under the IVV entry of
		// a patterned parameter.
		negativeQtyAllowed = BoolStr.getBoolean(table.get(new String[] { "IVV" }, null));
		table = new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"));
		masterComponents.put(ivvNumField, Boolean.valueOf(BoolStr.getBoolean(table
				.get(new String[] { "IVV" }, null))));
		prodClsFormula = DocProductClassColumnsExtender.getFormula("IVV");

		return returnObject;
	}

	// Derives invoice value from selling value (or back), then bill value and tax
	private void recalcAmounts(Column column) {
		// Setting SELL_VAL or INV_VAL below fires this listener again; the name guard makes the
		// nested call return so the two columns do not recurse into each other.
		if (valueCalcColumnName != null)
			return;
		valueCalcColumnName = column.getColumnName();
		try {
			// The data set is taken from the column, so one method serves stock bill, period and
			// deduction lines alike.
			DataSet dataSet = column.getDataSet();
			if (valueCalcColumnName.equals("SELL_VAL")) {
				// Clearing SELL_VAL sets INV_VAL to zero rather than null, which in turn triggers
				// the tax step below.
				if (dataSet.isNull("SELL_VAL"))
					dataSet.setBigDecimal("INV_VAL", BigDecimal.ZERO);
				else {
					if (dataSet.isNull("DISC_RATE"))
						dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					// Forward direction: invoice value = selling value × discount rate. Example:
					// SELL_VAL 200 at DISC_RATE 0.9 gives INV_VAL 180. A missing rate is treated
					// as 1.
					dataSet.setBigDecimal("INV_VAL", new BigDecimal(dataSet.getBigDecimal("SELL_VAL").doubleValue()
							* dataSet.getBigDecimal("DISC_RATE").doubleValue()));
				}
			} else if (valueCalcColumnName.equals("INV_VAL"))
				if (dataSet.isNull("INV_VAL"))
					dataSet.setBigDecimal("SELL_VAL", BigDecimal.ZERO);
				else {
					if (dataSet.isNull("DISC_RATE"))
						dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					// Reverse direction: selling value = invoice value ÷ discount rate, rounded
					// half-up to 2 places. Example: INV_VAL 180 at DISC_RATE 0.9 gives SELL_VAL
					// 200.00.
					dataSet.setBigDecimal("SELL_VAL", new BigDecimal(dataSet.getBigDecimal("INV_VAL").doubleValue()
							/ dataSet.getBigDecimal("DISC_RATE").doubleValue()).setScale(2,
							BigDecimal.ROUND_HALF_UP));
				}
			// Deduction lines take their gross from DDT_VAL; every other detail set uses INV_VAL.
			// This runs for either column that triggered the call; an empty one leaves BILL_VAL
			// and TAX as they were.
			if (!dataSet.isNull(dataSet == ddtDataSet ? "DDT_VAL" : "INV_VAL")) {
				BigDecimal b = new BigDecimal(dataSet.getBigDecimal(
						dataSet == ddtDataSet ? "DDT_VAL" : "INV_VAL")
						.doubleValue()
						/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
				// BILL_VAL keeps the full precision of the double division, with none of the
				// rounding applied to SELL_VAL. Example: INV_VAL 117 at TAX_RATE 0.17 gives about
				// 100.
				dataSet.setBigDecimal("BILL_VAL", b);
				// Tax is the bill value times TAX_RATE plus any manual adjustment. Example: bill 100
				// at rate 0.17 with ADJ_VAL 1 gives TAX 18.
				dataSet.setBigDecimal("TAX", b.multiply(masterDataSet.getBigDecimal("TAX_RATE"))
						.add(dataSet.getBigDecimal("ADJ_VAL")));
			}
		} finally {
			// The guard must be reset in finally, or one failed calculation would block every
			// later recalculation.
			valueCalcColumnName = null;
		}
	}

	protected void showRowStatus() {
		// Reads the current row's progress and flags, reloads the invoice type settings, decides
		// which of the nine workflow actions are enabled, arranges the line tabs by detail type
		// and locks the tax rate once lines exist. Besides its regular calls it runs directly from
		// the invoice type and detail type listeners.
		String progress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		suspendedLabel.setVisible(isSuspended);
		cancelledLabel.setVisible(isCancelled);

		// During a type change the validator has already loaded the new type, while the row still
		// holds the old IVV_TYPE; reloading here would bring back the old settings.
		if (!typeChanging)
			ivvTypeControl.loadType(masterDataSet.getString("IVV_TYPE"), ivvTypeDataSet);

		boolean confirmOK = false;
		boolean redoOK = false;
		boolean checkOK = false;
		boolean uncheckOK = false;
		boolean suspendOK = false;
		boolean resumeOK = false;
		boolean abolishOK = false;
		boolean postOK = false;
		boolean unpostOK = false;

		VariantHolder lcErrorText = new VariantHolder();
		// A record without a vendor is checked against unit id zero.
		BigDecimal venderUnitId = BigDecimal.ZERO;

		if (!masterDataSet.isNull("VENDER_ID"))
			venderUnitId = masterDataSet.getBigDecimal("VENDER_ID");

		// Workflow actions stay disabled while the current record has unsaved edits.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// getRow saves the visible position, which the finally block returns to after the
				// loop has moved through the selection.
				int row = masterDataSet.getRow();

				try {
					int[] rows = listTable.getSelectedRows();

					// With several rows selected, each flag starts true and is ANDed across rows,
					// so an action is enabled only when every selected row allows it.
					confirmOK = redoOK = checkOK = uncheckOK = suspendOK = resumeOK = abolishOK = postOK = unpostOK = true;

					// Because each flag is ANDed first, once a row turns it false the later rows
					// skip the privilege call for that action.
					for (int row1 : rows) {
						masterDataSet.goToRow(row1);

						// A row with no vendor checks privileges against unit id zero.
						BigDecimal u = BigDecimal.ZERO;
						if (!masterDataSet.isNull("VENDER_ID"))
							u = masterDataSet.getBigDecimal("VENDER_ID");
						String p = masterDataSet.getString("PROGRESS");
						boolean s = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean c = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

						// Per row: confirm needs PG; redo and check need CN; uncheck and post need
						// CK; unpost needs PS, and each of these also needs a row that is neither
						// suspended nor cancelled. Suspend needs any progress except PS, resume
						// needs only the suspended flag, and abolish needs the row not cancelled
						// and in PG, CN or CK, whether suspended or not.
						confirmOK = confirmOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_CONFIRM", u, lcErrorText)
								&& p.equals("PG") && !s && !c;
						redoOK = redoOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_REDO", u, lcErrorText)
								&& p.equals("CN") && !s && !c;
						checkOK = checkOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_CHECK", u, lcErrorText)
								&& p.equals("CN") && !s && !c;
						uncheckOK = uncheckOK
								&& SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_UNCHECK", u,
										lcErrorText) && p.equals("CK") && !s && !c;
						suspendOK = suspendOK
								&& SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_SUSPEND", u,
										lcErrorText) && !s && !c && !p.equals("PS");
						resumeOK = resumeOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_RESUME", u, lcErrorText)
								&& s;
						abolishOK = abolishOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_ABOLISH", u, lcErrorText)
								&& !c && (p.equals("PG") || p.equals("CN") || p.equals("CK"));
						postOK = postOK
								&& SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_POST", u, lcErrorText)
								&& p.equals("CK") && !s && !c;
						unpostOK = unpostOK
								&& SysUserPaHelper
										.validate(null, "INVOICE_VERIFICATION_UNPOST", u, lcErrorText)
								&& p.equals("PS") && !s && !c;
					}
				} finally {
					// Row position, events and masterLoading are restored whatever the loop
					// throws.
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// With one row selected, the same rules are applied to the current row alone, and
				// privileges are checked against its vendor.
				confirmOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_CONFIRM", venderUnitId,
						lcErrorText)
						&& progress.equals("PG") && !isSuspended && !isCancelled;
				redoOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_REDO", venderUnitId,
						lcErrorText)
						&& progress.equals("CN") && !isSuspended && !isCancelled;
				checkOK = SysUserPaHelper
						.validate(null, "INVOICE_VERIFICATION_CHECK", venderUnitId, lcErrorText)
						&& progress.equals("CN") && !isSuspended && !isCancelled;
				uncheckOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_UNCHECK", venderUnitId,
						lcErrorText)
						&& progress.equals("CK") && !isSuspended && !isCancelled;
				suspendOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_SUSPEND", venderUnitId,
						lcErrorText)
						&& !isSuspended && !isCancelled && !progress.equals("PS");
				resumeOK = SysUserPaHelper
						.validate(null, "INVOICE_VERIFICATION_RESUME", venderUnitId, lcErrorText)
						&& isSuspended;
				abolishOK = SysUserPaHelper
						.validate(null, "INVOICE_VERIFICATION_ABOLISH", venderUnitId, lcErrorText)
						&& !isCancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"));
				postOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_POST", venderUnitId,
						lcErrorText)
						&& progress.equals("CK") && !isSuspended && !isCancelled;
				unpostOK = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_UNPOST", venderUnitId,
						lcErrorText)
						&& progress.equals("PS") && !isSuspended && !isCancelled;
			}
		}

		// Each action is set to the opposite value first and then to the real one. This forces a
		// property change event even when the value is unchanged.
		confirmAction.setEnabled(!confirmOK);
		confirmAction.setEnabled(confirmOK);
		redoAction.setEnabled(!redoOK);
		redoAction.setEnabled(redoOK);
		checkAction.setEnabled(!checkOK);
		checkAction.setEnabled(checkOK);
		uncheckAction.setEnabled(!uncheckOK);
		uncheckAction.setEnabled(uncheckOK);
		suspendAction.setEnabled(!suspendOK);
		suspendAction.setEnabled(suspendOK);
		resumeAction.setEnabled(!resumeOK);
		resumeAction.setEnabled(resumeOK);
		abolishAction.setEnabled(!abolishOK);
		abolishAction.setEnabled(abolishOK);
		postAction.setEnabled(!postOK);
		postAction.setEnabled(postOK);
		unpostAction.setEnabled(!unpostOK);
		unpostAction.setEnabled(unpostOK);

		// The vendor find button follows the vendor field.
		venderNumField.setEditable(masterDataSet.isEnableUpdate());
		venderFindButton.setEnabled(venderNumField.isEnabled());

		// Tabs are only rearranged for a new row, an unmodified record, or right after a detail
		// type change. This keeps a user's tab from jumping while editing.
		if (masterDataSet.isEditingNewRow() || !isModified() || rowStatusPending)
			if (masterDataSet.getString("IVV_DTL_TYPE").equals("SB")) {
				// For SB the stock bill tab, the framework's detailPanel, is selected and is the
				// only line tab left enabled; the deduction, basic info and remarks tabs are not
				// changed.
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(ivvPcPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), true);
			} else if (masterDataSet.getString("IVV_DTL_TYPE").equals("PD")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(ivvPcPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), true);
			} else if (masterDataSet.getString("IVV_DTL_TYPE").equals("PC")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(ivvPcPanel), true);
			} else {
				// Any other detail type selects the deduction tab and disables all three line
				// tabs, leaving deductions as the only lines that can be edited.
				detailPane.setSelectedComponent(ddtPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(ivvPcPanel), false);
			}

		// The detail type can be changed only when the invoice type allows it and zero-value
		// quotas are off.
		ivvDtlTypeComboBox.setEnabled(!zeroValueEnabled && masterDataSet.isEnableUpdate() && ivvTypeControl.dtlTypeAlt);
		// Cleared after use, so the next refresh of a modified record leaves the tabs where the
		// user put them.
		rowStatusPending = false;
		// The tax rate stays editable only while every detail set is empty, because changing it
		// later would leave the derived tax on existing lines stale.
		if (detailDataSet.rowCount() <= 0 && ivvPcDataSet.rowCount() <= 0 && perdDataSet.rowCount() <= 0
				&& ddtDataSet.rowCount() <= 0)
			taxRateField.setEditable(true);
		else
			taxRateField.setEditable(false);
	}

	@Override
	protected void showStatus() {
		// After the framework's own refresh, an empty list with no new row disables every workflow
		// action, since there is no record to act on.
		super.showStatus();
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
			// When no detail type is set, the deduction tab is selected and the three line tabs
			// are disabled, as showRowStatus does for an unknown type.
			if (masterDataSet.isNull("IVV_DTL_TYPE")) {
				if (detailPane.getSelectedComponent() != ddtPanel)
					detailPane.setSelectedComponent(ddtPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(ivvPcPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
			}
		}
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow changeRow)
			throws Exception {
		// Checks one row of the detail set being posted. Before each failure it switches to that
		// set's tab, so the required-column exception can point at a table the user can see.
		if (dataSet == detailDataSet) {
			// A blank unit number or "*" means the session's own unit.
			if (row.isNull("STB_UNIT_NUM") || row.getString("STB_UNIT_NUM").equals("*"))
				row.setBigDecimal("STB_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getSession().getContext()
						.getTopic("OWNER_ID"));
			// STB_NUM is tested by its length rather than with isNull, so an empty string fails
			// here as a missing number would.
			if (row.getString("STB_NUM").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(row.getColumn("STB_NUM"), detailTable);
			}
			// SELL_VAL, DISC_RATE, INV_VAL and TAX are required; recalcAmounts fills DISC_RATE,
			// INV_VAL and TAX once SELL_VAL is entered.
			if (row.isNull("SELL_VAL")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(row.getColumn("SELL_VAL"), detailTable);
			}
			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), detailTable);
			}
			if (row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(row.getColumn("INV_VAL"), detailTable);
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(row.getColumn("TAX"), detailTable);
			}
		} else if (dataSet == ddtDataSet) {
			// A deduction line needs a type, a DDT_VAL and a TAX; TAX is derived by the DDT_VAL
			// listener, so it is normally present once DDT_VAL is.
			if (row.getString("DDT_TYPE").length() == 0) {
				if (detailPane.getSelectedComponent() != ddtPanel)
					detailPane.setSelectedComponent(ddtPanel);
				throw new ColumnRequiredException(row.getColumn("DDT_TYPE"), ddtTable);
			}
			if (row.isNull("DDT_VAL")) {
				if (detailPane.getSelectedComponent() != ddtPanel)
					detailPane.setSelectedComponent(ddtPanel);
				throw new ColumnRequiredException(row.getColumn("DDT_VAL"), ddtTable);
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != ddtPanel)
					detailPane.setSelectedComponent(ddtPanel);
				throw new ColumnRequiredException(row.getColumn("TAX"), ddtTable);
			}
			// Line numbers come from MAX_LINE_NUM + 1 for new rows. Example: lines 1, 2 and 5 give
			// the next line 6. When a new row is being validated, any value it already has is
			// replaced.
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
		} else if (dataSet == perdDataSet) {
			// Both ends of the period are required before the order and overlap checks, which
			// compare the two dates.
			if (row.isNull("FROM_DATE")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("FROM_DATE"), perdTable);
			}
			if (row.isNull("TO_DATE")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("TO_DATE"), perdTable);
			}
			// A one-day period with FROM_DATE equal to TO_DATE is allowed.
			if (row.getDate("FROM_DATE").after(row.getDate("TO_DATE"))) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						row.getColumn("FROM_DATE").getCaption(), row.getColumn("TO_DATE").getCaption()));
			}
			// Reject periods overlapping any other line
			DataSetView dv = dataSet.cloneDataSetView();
			// The row under edit is skipped so that it is not compared with itself; a row being
			// inserted is not in the clone until it is posted, so then no row is skipped.
			int currentRow = -1;
			if (!dataSet.isEditingNewRow())
				currentRow = dataSet.getRow();
			// Every other row is compared in turn, so one overlap anywhere blocks the post; each
			// post compares the new range with every existing line.
			for (int i = 0; i < dv.rowCount(); ++i) {
				if (i != currentRow) {
					dv.goToRow(i);
					// Two periods overlap when either end of one falls inside the other, ends
					// included. Example: 1–10 and 10–20 share day 10, so they are rejected.
					if (row.getDate("FROM_DATE").compareTo(dv.getDate("FROM_DATE")) >= 0
							&& row.getDate("FROM_DATE").compareTo(dv.getDate("TO_DATE")) <= 0
							|| (row.getDate("TO_DATE").compareTo(dv.getDate("FROM_DATE")) >= 0 && row.getDate("TO_DATE")
									.compareTo(dv.getDate("TO_DATE")) <= 0)
							|| (dv.getDate("FROM_DATE").compareTo(row.getDate("FROM_DATE")) >= 0 && dv.getDate("FROM_DATE")
									.compareTo(row.getDate("TO_DATE")) <= 0)
							|| (dv.getDate("TO_DATE").compareTo(row.getDate("FROM_DATE")) >= 0 && dv.getDate("TO_DATE")
									.compareTo(row.getDate("TO_DATE")) <= 0)) {
						if (detailPane.getSelectedComponent() != perdPanel)
							detailPane.setSelectedComponent(perdPanel);
						throw new Exception(resources.getString("MSG_DATES_OVERLAPPING_IS_NOT_ALLOWED"));
					}
				}
			}
			if (row.isNull("SELL_VAL")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("SELL_VAL"), perdTable);
			}
			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), perdTable);
			}
			if (row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("INV_VAL"), perdTable);
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != perdPanel)
					detailPane.setSelectedComponent(perdPanel);
				throw new ColumnRequiredException(row.getColumn("TAX"), perdTable);
			}
		} else if (dataSet == ivvPcDataSet) {
			// Product-class lines need every value fillIvvPcRow copies in, so a line started by
			// hand cannot be posted until a product class has been chosen.
			if (row.isNull("STB_NUM")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("STB_NUM"), ivvPcTable);
			}
			if (row.isNull("STB_UNIT_ID")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("STB_UNIT_ID"), ivvPcTable);
			}
			if (row.isNull("PROD_CLS_CODE")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), ivvPcTable);
			}
			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), ivvPcTable);
			}
			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), ivvPcTable);
			}
			if (row.isNull("FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), ivvPcTable);
			}
			if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("QTY"), ivvPcTable);
			}
			if (row.isNull("SELL_VAL")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("SELL_VAL"), ivvPcTable);
			}
			if (row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("INV_VAL"), ivvPcTable);
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != ivvPcPanel)
					detailPane.setSelectedComponent(ivvPcPanel);
				throw new ColumnRequiredException(row.getColumn("TAX"), ivvPcTable);
			}
		}
	}

	protected void validateMaster(ReadWriteRow masterRow, ReadRow changeRow)
			throws Exception {
		// The vendor is checked first, then the detail type, then the tax rate; only the tax rate
		// switches tab, to basic info, because the other two fields are on the header.
		if (masterRow.isNull("VENDER_ID"))
			throw new ColumnRequiredException(masterRow.getColumn("VENDER_NUM"), venderNumField);
		// The check is made on IVV_DTL_TYPE_DESC, the pick-list column the combo box edits, which
		// is the one the exception can point to.
		if (masterRow.isNull("IVV_DTL_TYPE_DESC"))
			throw new ColumnRequiredException(masterRow.getColumn("IVV_DTL_TYPE_DESC"), ivvDtlTypeComboBox);
		if (masterRow.isNull("TAX_RATE")) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);
			throw new ColumnRequiredException(masterRow.getColumn("TAX_RATE"), taxRateField);
		}
	}

	// Recomputes row values after a quantity or adjustment change
	private void recalcRowValues(Column column) {
		// This guard keeps the nested change events fired by the sets below from re-entering the
		// method.
		if (qtyCalcColumnName != null)
			return;
		// Serves ADJ_VAL changes on all four detail sets and QTY changes on product-class lines.
		// Only QTY recomputes INV_VAL and SELL_VAL; the other paths just refresh BILL_VAL and TAX
		// from the value column.
		DataSet dataSet = column.getDataSet();
		// A product-class line with no quantity has no values, so its derived amounts are nulled
		// and the method returns before the guard is taken.
		if (dataSet == ivvPcDataSet && dataSet.isNull("QTY")) {
			dataSet.setAssignedNull("INV_VAL");
			dataSet.setAssignedNull("BILL_VAL");
			dataSet.setAssignedNull("SELL_VAL");
			dataSet.setAssignedNull("TAX");
			return;
		}
		qtyCalcColumnName = column.getColumnName();
		try {
			if (qtyCalcColumnName.equals("QTY")) {
				// Without a final price the values cannot be derived, so they are nulled and TAX
				// is left as it was. INV_VAL does not stay null, though: the step below finds it
				// null and sets it to zero.
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("INV_VAL");
					dataSet.setAssignedNull("BILL_VAL");
					dataSet.setAssignedNull("SELL_VAL");
				} else {
					// Invoice value = final price × quantity. Example: FNL_PRICE 12.5 × QTY 8
					// gives INV_VAL 100.
					BigDecimal i = new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
							* dataSet.getBigDecimal("QTY").doubleValue());
					// Example continued with DISC_RATE 0.8: SELL_VAL = 100 / 0.8 = 125.00. With
					// DISC_RATE 0 the rate becomes 1 and SELL_VAL is 100.
					dataSet.setBigDecimal("INV_VAL", i);
					// A missing or zero discount rate is set to 1 so that the division below
					// cannot divide by zero, and selling value then equals invoice value.
					if (dataSet.isNull("DISC_RATE") || dataSet.getBigDecimal("DISC_RATE").compareTo(BigDecimal.ZERO) == 0) {
						dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
						dataSet.setBigDecimal("SELL_VAL", i);
					} else
						dataSet.setBigDecimal(
								"SELL_VAL",
								new BigDecimal(i.doubleValue()
										/ dataSet.getBigDecimal("DISC_RATE").doubleValue())
										.setScale(2, BigDecimal.ROUND_HALF_UP));
				}
			}
			String valCol = "DDT_VAL";
			if (dataSet != ddtDataSet)
				valCol = "INV_VAL";
			// A null value column is set to zero instead of deriving bill value and tax; that set
			// fires the column's own listener when the column has one.
			if (dataSet.isNull(valCol))
				dataSet.setBigDecimal(valCol, BigDecimal.ZERO);
			else {
				// Same formulas as recalcAmounts: BILL_VAL = value / (1 + TAX_RATE) and TAX =
				// BILL_VAL × TAX_RATE + ADJ_VAL. Example: DDT_VAL 58.5 at 0.17 with ADJ_VAL -0.5
				// gives BILL_VAL 50 and TAX 8.
				BigDecimal b = new BigDecimal(dataSet.getBigDecimal(valCol).doubleValue()
						/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
				dataSet.setBigDecimal("BILL_VAL", b);
				dataSet.setBigDecimal(
						"TAX",
						b.multiply(masterDataSet.getBigDecimal("TAX_RATE")).add(
								dataSet.getBigDecimal("ADJ_VAL")));
			}
		} finally {
			// Reset in finally, so a set that throws does not leave every later recalculation shut
			// out.
			qtyCalcColumnName = null;
		}
	}

	// Actions
	private class ConfirmAction extends javax.swing.AbstractAction {
		public ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Each workflow action only passes itself to runAction, which maps its class to the
			// remote method name, here "confirm".
			runAction(confirmAction);
		}

	}

	private class RedoAction extends javax.swing.AbstractAction {
		public RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(redoAction);
		}

	}

	private class CheckAction extends javax.swing.AbstractAction {
		public CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(checkAction);
		}

	}

	private class UncheckAction extends javax.swing.AbstractAction {
		public UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(uncheckAction);
		}

	}

	private class SuspendAction extends javax.swing.AbstractAction {
		public SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(suspendAction);
		}

	}

	private class ResumeAction extends javax.swing.AbstractAction {
		public ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(resumeAction);
		}

	}

	private class AbolishAction extends javax.swing.AbstractAction {
		public AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * Only abolish asks for confirmation before runAction; the other workflow actions are sent
		 * at once.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Abolishing asks for confirmation first; any answer other than yes cancels.
			if (JOptionPane.showConfirmDialog(
					InvoiceVerificationFrame.this,
					MessageFormat.format(
							com.jalratro.econnect.DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							com.jalratro.econnect.DataModel.getDefault().getCaption("IVV")),
					InvoiceVerificationFrame.this.getTitle(), 0, 3) != 0)
				return;

			runAction(abolishAction);
		}

	}

	private class PostAction extends javax.swing.AbstractAction {
		public PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(postAction);
		}

	}

	private class UnpostAction extends javax.swing.AbstractAction {
		public UnpostAction() {
			// The caption is REVERSE_ACTION formatted with the POST_ACCOUNT caption, the same text
			// the menu item sets for itself.
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault()
					.getCaption("POST_ACCOUNT")), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			runAction(unpostAction);
		}

	}

	private class DdtNewAction extends javax.swing.AbstractAction {
		public DdtNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			// The icon is loaded only outside design time, so a GUI builder can create the action
			// without loading resources; the tooltip is set in both cases.
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Ignored while the worker is busy or the data set is not open, so no row is inserted
			// in the middle of a remote action.
			if (!worker.isIdle() || !ddtDataSet.isOpen())
				return;

			try {
				// The table's own data set is preferred, with the field as a fallback when the
				// table has none.
				DataSet dataSet = ddtTable.getDataSet();

				if (dataSet == null)
					dataSet = ddtDataSet;

				// insertRow(false) inserts after the current row, so calling last() first adds the
				// new line at the end.
				dataSet.last();
				dataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Without registered listeners the error propagates; otherwise it goes to them
				// together with its table.
				if (DataSetException.getExceptionListeners() == null)
					throw ex;
				else
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(ddtDataSet, ddtTable, ex));
			}
		}

	}

	private class DdtDeleteAction extends javax.swing.AbstractAction {
		public DdtDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (ddtTable.getSelectedRowCount() > 1) {
				int[] rows = ddtTable.getSelectedRows();
				// Rows are mapped to internal keys before deleting, because each delete shifts the
				// positions of the rows that follow.
				long[] rowKeys = new long[rows.length];

				for (int i = 0; i < rows.length; ++i) {
					ddtDataSet.goToRow(rows[i]);
					rowKeys[i] = ddtDataSet.getInternalRow();
				}

				for (long element : rowKeys) {
					ddtDataSet.goToInternalRow(element);
					ddtDataSet.deleteRow();
				}
			} else
				ddtDataSet.deleteRow();
		}

	}

	private class DdtClearAction extends javax.swing.AbstractAction {
		public DdtClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(
						javax.swing.Action.SMALL_ICON,
						new javax.swing.ImageIcon(
								getClass().getClassLoader()
										.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle())
				return;

			DataSet dataSet = ddtTable.getDataSet();

			if (dataSet == null)
				dataSet = ddtDataSet;
			// Nothing is done when the set is closed, or empty with no new row pending.
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
				return;

			dataSet.deleteAllRows();
		}

	}

	private class PerdNewAction extends javax.swing.AbstractAction {
		public PerdNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(InvoiceVerificationFrame.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle() || !perdDataSet.isOpen())
				return;

			try {
				DataSet dataSet = perdTable.getDataSet();

				if (dataSet == null)
					dataSet = perdDataSet;

				dataSet.last();
				dataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() == null)
					throw ex;
				else
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(perdDataSet, perdTable, ex));
			}
		}

	}

	private class PerdDeleteAction extends javax.swing.AbstractAction {
		public PerdDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(InvoiceVerificationFrame.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle())
				return;

			DataSet dataSet = perdTable.getDataSet();

			if (dataSet == null)
				dataSet = perdDataSet;
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
				return;

			// The same two-pass delete as for deduction lines: positions are turned into internal
			// keys first, then each keyed row is deleted.
			if (perdTable.getSelectedRowCount() > 1) {
				int[] rows = perdTable.getSelectedRows();
				long[] rowKeys = new long[rows.length];

				for (int i = 0; i < rows.length; ++i) {
					dataSet.goToRow(rows[i]);
					rowKeys[i] = dataSet.getInternalRow();
				}

				for (long element : rowKeys) {
					dataSet.goToInternalRow(element);
					dataSet.deleteRow();
				}
			} else
				dataSet.deleteRow();
		}

	}

	private class PerdClearAction extends javax.swing.AbstractAction {
		public PerdClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(
						javax.swing.Action.SMALL_ICON,
						new javax.swing.ImageIcon(
								InvoiceVerificationFrame.class.getClassLoader()
										.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle())
				return;

			DataSet dataSet = perdTable.getDataSet();

			if (dataSet == null)
				dataSet = perdDataSet;
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
				return;

			dataSet.deleteAllRows();
		}

	}

	private class IvvPcNewAction extends javax.swing.AbstractAction {
		public IvvPcNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(InvoiceVerificationFrame.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
			if (!worker.isIdle() || !ivvPcDataSet.isOpen())
				return;
			try {
				DataSet dataSet = ivvPcTable.getDataSet();
				if (dataSet == null)
					dataSet = ivvPcDataSet;
				dataSet.last();
				dataSet.insertRow(false);
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() == null)
					throw e;
				else
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(ivvPcDataSet, ivvPcTable, e));
			}
		}

	}

	protected class IvvPcBatchAction extends javax.swing.AbstractAction {

		public IvvPcBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// A vendor is required first because the product-class dialog lists by VENDER_ID.
			if (masterDataSet.isNull("VENDER_ID")) {
				throw new ColumnRequiredException(masterDataSet.getColumn("VENDER_NUM"), venderNumField);
			}

			DataSet dataSet = ivvPcTable.getDataSet();

			if (dataSet == null) {
				dataSet = ivvPcDataSet;
			}

			if (!dataSet.isOpen()) {
				return;
			}

			// The cursor is moved to the last row before the dialog opens; each later
			// insertRow(false) goes after the current row, which after every post is the line just
			// added, so lines follow the order of the records.
			ivvPcDataSet.last();

			try {
				RecordSet rs;
				if ((rs = InvoiceVerificationProductClassSelectDialog.select(InvoiceVerificationFrame.this, masterDataSet
						.getBigDecimal("VENDER_ID"), null, true, refreshWhenOpened)) != null) {
					// An empty pending row is dropped before the batch rows are appended.
					if (ivvPcDataSet.isEditingNewRow() && ivvPcDataSet.isNull("PROD_CLS_ID")) {
						ivvPcDataSet.cancel();
					} else {
						ivvPcDataSet.post();
					}
					for (int i = 0; i < rs.recordCount(); ++i) {
						prodClsRecord = rs.getRecord(i);
						// Each record is inserted and then posted by fillIvvPcRow, so the data set
						// must accept a post for every record.
						ivvPcDataSet.insertRow(false);
						fillIvvPcRow(prodClsRecord);
					}
				}
			} catch (com.borland.dx.dataset.DataSetException ex) {
				if (com.borland.dx.dataset.DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					com.borland.dx.dataset.DataSetException.getExceptionListeners()
							.dispatch(new com.borland.dx.dataset.ExceptionEvent(ivvPcDataSet, ivvPcTable, ex));
				}
			}
		}
	}

	private class IvvPcDeleteAction extends javax.swing.AbstractAction {
		public IvvPcDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(javax.swing.Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle())
				return;

			DataSet dataSet = ivvPcTable.getDataSet();

			if (dataSet == null)
				dataSet = ivvPcDataSet;
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
				return;

			if (ivvPcTable.getSelectedRowCount() > 1) {
				int[] rows = ivvPcTable.getSelectedRows();
				long[] rowKeys = new long[rows.length];

				for (int i = 0; i < rows.length; ++i) {
					dataSet.goToRow(rows[i]);
					rowKeys[i] = dataSet.getInternalRow();
				}

				for (long element : rowKeys) {
					dataSet.goToInternalRow(element);
					dataSet.deleteRow();
				}
			} else
				dataSet.deleteRow();
		}

	}

	private class IvvPcClearAction extends javax.swing.AbstractAction {
		public IvvPcClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!java.beans.Beans.isDesignTime())
				putValue(
						javax.swing.Action.SMALL_ICON,
						new javax.swing.ImageIcon(
								getClass().getClassLoader()
										.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!worker.isIdle())
				return;

			DataSet dataSet = ivvPcTable.getDataSet();

			if (dataSet == null)
				dataSet = ivvPcDataSet;
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow()))
				return;

			dataSet.deleteAllRows();
		}

	}

	// DataSet Listeners

	private class MasterDataSetIvvTypeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			// Runs after the new type is stored, so the status refresh reloads the type settings
			// from the new value and updates the detail type combo box.
			showRowStatus();
		}

		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			// Changing the invoice type copies that type's detail type and tax rate into the row.
			// typeChanging stops showRowStatus from reloading the type in the middle of this.
			ivvTypeControl.loadType(value.getString(), ivvTypeDataSet);
			typeChanging = true;
			try {
				// This set fires the detail type listener, which can delete rows in the other
				// detail sets.
				dataSet.setString("IVV_DTL_TYPE", ivvTypeControl.dtlType);
				// The type's tax rate replaces the row's TAX_RATE; when the type is not in the
				// list, loadType leaves it null and the row's rate is cleared.
				dataSet.setBigDecimal("TAX_RATE", ivvTypeControl.taxRate);
			} finally {
				typeChanging = false;
			}
		}

	}

	private class MasterDataSetVenderNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		/**
		 * The vendor dialog checks the add or modify privilege depending on whether the row is
		 * new. Its first record becomes venderRecord, so the validator that runs next finds the
		 * number matching and skips the server lookup.
		 */
		public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet result;
			if ((result = SysOwnerUnitSelectDialog.select(InvoiceVerificationFrame.this, (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"), "VD", null, false, true,
					(dataSet.isEditingNewRow() ? "INVOICE_VERIFICATION_ADD"
							: "INVOICE_VERIFICATION_MODIFY"))) != null) {
				venderRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(venderRecord.getField("UNIT_NUM").getString());
				return value;
			}
			// Returning null when the dialog is cancelled leaves the column unchanged.
			return null;
		}

	}

	private class MasterDataSetVenderNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			// Clearing the vendor number also clears its id and name.
			if (value.getString().toString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
				return;
			}
			// The record picked in the dialog is reused when its number matches; otherwise the
			// number is looked up on the server and normalised to the stored form.
			if (venderRecord == null || !venderRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
				VariantHolder lcRecordSet = new VariantHolder();
				lcRecordSet.value = new TransientRecordSet();
				VariantHolder lcErrorText = new VariantHolder();
				// A failed lookup is rethrown as a DataAwareException tied to the column and the
				// list table, which rejects the edit.
				try {
					if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(),
							"VD", true, InvoiceVerificationFrame.this, lcRecordSet,
							lcErrorText))
						throw new Exception((String) lcErrorText.value);
					venderRecord = ((RecordSet) lcRecordSet.value).getRecord(0);
					value.setString(venderRecord.getField("UNIT_NUM").getString());
				} catch (Exception ex) {
					throw new DataAwareException(1004, ex.getMessage(), column, listTable);
				}
			}
			// The id and name are written whether the record came from the cache or from the
			// server.
			dataSet.setBigDecimal("VENDER_ID", venderRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("VENDER_NAME", venderRecord.getField("UNIT_NAME").getString());
		}

	}

	private class MasterDataSetIvvDtlTypeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant variant) {
			// Switching detail type deletes the rows of every detail set that the new type does
			// not use.
			if (variant.getString().equals("SB")) {
				// Deduction lines are kept in every branch; only the stock bill, period and
				// product-class sets are ever cleared here.
				perdDataSet.deleteAllRows();
				ivvPcDataSet.deleteAllRows();
			} else if (variant.getString().equals("PD")) {
				detailDataSet.deleteAllRows();
				ivvPcDataSet.deleteAllRows();
			} else if (variant.getString().equals("PC")) {
				detailDataSet.deleteAllRows();
				perdDataSet.deleteAllRows();
			} else {
				perdDataSet.deleteAllRows();
				detailDataSet.deleteAllRows();
				ivvPcDataSet.deleteAllRows();
			}
			// rowStatusPending makes the next showRowStatus rearrange tabs even when the record is
			// modified.
			rowStatusPending = true;
			showRowStatus();
		}
	}

	private class MasterDataSetEditListener extends com.borland.dx.dataset.EditAdapter {
		public void inserted(com.borland.dx.dataset.DataSet dataSet) {
			// When exactly one invoice type exists, a new row takes it automatically.
			if (ivvTypeDataSet.rowCount() == 1)
				dataSet.setString("IVV_TYPE", ivvTypeDataSet.getString("IVV_TYPE"));
		}
	}

	private class DataSetStbNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// Opens the stock bill dialog for the vendor and keeps the first record in stbRecord,
			// so the STB_NUM validator can reuse it without querying.
			BigDecimal venderUnitId = masterDataSet.getBigDecimal("VENDER_ID");
			RecordSet result;

			if ((result = InvoiceVerificationStockBillSelectDialog.select(InvoiceVerificationFrame.this, venderUnitId, null,
					false, false)) != null) {
				stbRecord = result.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(stbRecord.getField("STB_NUM").getString());
				return v;
			}

			return null;
		}
	}

	private class IvvPcDataSetStbNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		/**
		 * On product-class lines the bill number is taken from the product-class dialog, and the
		 * first chosen record is kept in prodClsRecord for the validators that follow.
		 */
		public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet result;

			if ((result = InvoiceVerificationProductClassSelectDialog.select(InvoiceVerificationFrame.this, masterDataSet
					.getBigDecimal("VENDER_ID"), null, false, refreshWhenOpened)) != null) {
				prodClsRecord = result.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(prodClsRecord.getField("STB_NUM").getString());
				return v;
			}

			return null;
		}
	}

	private class DataSetStbNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) throws Exception {

			// An empty number is accepted without touching the rest of the line.
			if (value.getString().toString().length() == 0)
				return;
			VariantHolder lcErrorText = new VariantHolder();

			// A cached record is reused only when its number matches. Otherwise the quota list is
			// queried for an open (CLOSED = F) bill of the current vendor.
			if (stbRecord == null || !stbRecord.getField("STB_NUM").getString().equals(value.toString())) {
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode node;
				ConditionTree invalidNodes = null;
				node = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
				node.setString(value.toString());
				filterTree.addChildLast(filterTree.getRoot(), node);
				node = new ConditionLeafNode("CA_UNIT_ID", RecordFieldFormat.NUMBER, "=");
				node.setNumber(masterDataSet.getBigDecimal("VENDER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), node);
				node = new ConditionLeafNode("CLOSED", RecordFieldFormat.STRING, "=");
				node.setString("F");
				filterTree.addChildLast(filterTree.getRoot(), node);
				HashMap<String, Object> p = new HashMap<String, Object>();
				p.put("filter", filterTree);
				VariantHolder returnHolder = new VariantHolder();
				returnHolder.value = new TransientRecordSet();
				if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(InvoiceVerificationQuota.class).list(p, returnHolder, lcErrorText))
					throw new RemoteException((String) lcErrorText.value);
				// No match means the number is unknown and the change is rejected.
				if (((RecordSet) returnHolder.value).recordCount() <= 0)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
							"STB.STB_NUM"), value.getString()));
				// When several quota records match, only the first is used.
				stbRecord = ((RecordSet) returnHolder.value).getRecord(0);
			}
			// On product-class lines a new bill number clears the product class so that a stale
			// one cannot stay paired with it. Stock bill lines instead take INV_QTA as both
			// selling and invoice value.
			if (dataSet == ivvPcDataSet) {
				ivvPcDataSet.setAssignedNull("PROD_CLS_CODE");
			} else {
				detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField("INV_QTA").getNumber());
				detailDataSet.setBigDecimal("INV_VAL", stbRecord.getField("INV_QTA").getNumber());
				detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			}
			dataSet.setString("STB_UNIT_NUM", stbRecord.getField("STB_UNIT_NUM").getString());
			dataSet.setString("STB_NUM", stbRecord.getField("STB_NUM").getString());
			dataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE").getString());
			dataSet.setDate("FSCL_DATE", new java.sql.Date(stbRecord.getField("FSCL_DATE").getDate().getTime()));
		}
	}

	private class IvvPcDataSetStbNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) throws Exception {

			// Clearing the number clears the bill fields, STB_NUM included.
			if (value.isNull() || value.getString().toString().length() == 0) {
				dataSet.setAssignedNull("STB_UNIT_ID");
				dataSet.setAssignedNull("STB_UNIT_NUM");
				dataSet.setAssignedNull("STB_NUM");
				dataSet.setAssignedNull("DR_TYPE");
				dataSet.setAssignedNull("FSCL_DATE");
				return;
			}
			VariantHolder lcErrorText = new VariantHolder();

			// Unlike the stock bill lookup, this one asks by vendor and bill number only, with no
			// open-bill condition.
			if (prodClsRecord == null || !prodClsRecord.getField("STB_NUM").getString().equals(value.toString())) {
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode node;
				ConditionTree invalidNodes = null;
				node = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
				node.setString(value.toString());
				filterTree.addChildLast(filterTree.getRoot(), node);
				HashMap<String, Object> p = new HashMap<String, Object>();
				p.put("filter", filterTree);
				VariantHolder returnHolder = new VariantHolder();
				returnHolder.value = new TransientRecordSet();
				if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(InvoiceVerificationQuota.class)
						.listProductClassByVender(masterDataSet.getBigDecimal("VENDER_ID"), p, returnHolder, lcErrorText))
					throw new RemoteException((String) lcErrorText.value);
				if (((RecordSet) returnHolder.value).recordCount() <= 0)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
							"STB.STB_NUM"), value.getString()));
				prodClsRecord = ((RecordSet) returnHolder.value).getRecord(0);
			}
			// The row keeps the number as entered, while the product-class code and fiscal date
			// come from the record.
			dataSet.setString("STB_NUM", value.getString());
			dataSet.setString("PROD_CLS_CODE", prodClsRecord.getField("PROD_CLS_CODE").getString());
			dataSet.setDate("FSCL_DATE", new java.sql.Date(prodClsRecord.getField("FSCL_DATE").getDate().getTime()));
		}
	}

	private class DataSetStbUnitNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) throws Exception {
			String unitNum = value.getString().trim();
			BigDecimal ownerUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			String ownerUnitCode = (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE");
			// lcUnitRecord is local and starts null, so every non-owner number is looked up on the
			// server.
			Record lcUnitRecord = null;
			// A blank number or the owner's own code resolves to the owner unit.
			if (value.isNull() || unitNum.length() == 0 || unitNum.equals(ownerUnitCode)) {
				value.setNull(1);
				dataSet.setBigDecimal("STB_UNIT_ID", ownerUnitId);
				dataSet.setString("STB_UNIT_NUM", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
				return;
			}

			try {
				if (lcUnitRecord == null || !lcUnitRecord.getField("UNIT_NUM").getString().equals(unitNum)) {
					VariantHolder lcRecordSetHolder = new VariantHolder();
					lcRecordSetHolder.value = new TransientRecordSet();
					VariantHolder lcErrorTextHolder = new VariantHolder();
					// The lookup passes no unit type, whereas the vendor lookup passes "VD".
					if (!SysUnitHelper.get(ownerUnitId, unitNum, null, true, InvoiceVerificationFrame.this, lcRecordSetHolder,
							lcErrorTextHolder))
						throw new Exception((String) lcErrorTextHolder.value);

					lcUnitRecord = ((RecordSet) lcRecordSetHolder.value).getRecord(0);
					value.setString(lcUnitRecord.getField("UNIT_NUM").getString());
				}
				dataSet.setBigDecimal("STB_UNIT_ID", lcUnitRecord.getField("UNIT_ID").getNumber());
				// UNIT_CODE is stored into STB_UNIT_NUM, while UNIT_NUM is written back into the
				// edited value.
				dataSet.setString("STB_UNIT_NUM", lcUnitRecord.getField("UNIT_CODE").getString());
			} catch (Throwable ex) {
				lcUnitRecord = null;
				throw ex;
			}
		}
	}

	private class DdtDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcRowValues(column);
		}
	}

	private class IvvPcDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcRowValues(column);
		}
	}

	private class IvvPcDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcRowValues(column);
		}

		public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) throws Exception,
		DataSetException {
			// Negative quantities are rejected unless the IVV negative-quantity parameter allows
			// them; null passes.
			if (!value.isNull() && !negativeQtyAllowed && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
				throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("IVV_PC.QTY"), new Integer(0)));
		}
	}

	private class IvvPcDataSetProdClsCodeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) throws Exception {
			// An empty code clears the product-class fields and the extended columns, but leaves
			// the bill fields as they are.
			if (value.isNull() || value.getString().length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("QTY");
				dataSet.setAssignedNull("UNIT_PRICE");
				dataSet.setAssignedNull("DISC_RATE");
				dataSet.setAssignedNull("FNL_PRICE");
				DocProductClassColumnsExtender.clearExtendedColumnValues(prodClsFormula, (StorageDataSet) dataSet);
				return;
			}
			VariantHolder lcErrorText = new VariantHolder();
			// The cached record is reused only when both its product class code and its bill
			// number match the row.
			if (prodClsRecord == null || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(value.getString())
					|| !prodClsRecord.getField("STB_NUM").getString().equals(dataSet.getString("STB_NUM"))) {
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode node;
				ConditionTree invalidNodes = null;
				// The bill number narrows the lookup only when the row already has one.
				if (!dataSet.isNull("STB_NUM") && dataSet.getString("STB_NUM").length() > 0) {
					node = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
					node.setString(dataSet.getString("STB_NUM"));
					filterTree.addChildLast(filterTree.getRoot(), node);
				}
				node = new ConditionLeafNode("PROD_CLS_CODE", RecordFieldFormat.STRING, "=");
				node.setString(value.getString());
				filterTree.addChildLast(filterTree.getRoot(), node);
				HashMap<String, Object> ps = new HashMap<String, Object>();
				ps.put("filter", filterTree);
				InvoiceVerificationQuota stub = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(InvoiceVerificationQuota.class);
				VariantHolder returnHolder = new VariantHolder();
				returnHolder.value = new TransientRecordSet();
				if (!stub.listProductClassByVender(masterDataSet.getBigDecimal("VENDER_ID"), ps, returnHolder, lcErrorText))
					throw new RemoteException(((String) lcErrorText.value));
				if (((RecordSet) returnHolder.value).recordCount() <= 0)
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("PROD_CLS.PROD_CLS_CODE"), value.getString()));
				prodClsRecord = ((RecordSet) returnHolder.value).getRecord(0);
			}
			// fillIvvPcRow posts the row, so choosing a product class commits the line.
			fillIvvPcRow(prodClsRecord);
		}
	}

	private class IvvPcDataSetProdClsCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			// A fresh condition tree narrows the dialog to the row's bill number when the row has
			// one; the frame's shared filterTree is not touched.
			ConditionTree pcFilterTree = new ConditionTree();
			pcFilterTree.setRoot(new ConditionJointNode("AND"));
			RecordSet result;
			ConditionLeafNode node;
			if (!dataSet.isNull("STB_NUM")) {
				node = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
				node.setString(dataSet.getString("STB_NUM"));
				pcFilterTree.addChildLast(pcFilterTree.getRoot(), node);
			}
			if ((result = InvoiceVerificationProductClassSelectDialog.select(InvoiceVerificationFrame.this, masterDataSet
					.getBigDecimal("VENDER_ID"), pcFilterTree, false, refreshWhenOpened)) != null) {
				prodClsRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
				return value;
			}
			return null;
		}
	}

	private class PerdDataSetSellValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			// A SELL_VAL edit on a period line recomputes INV_VAL through the discount rate, and
			// then BILL_VAL and TAX.
			recalcAmounts(column);
		}
	}

	private class PerdValColumnChangListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			// An INV_VAL edit on a period line works back to SELL_VAL, rounded to 2 places, and
			// then refreshes BILL_VAL and TAX.
			recalcAmounts(column);
		}
	}

	private class PerdDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcRowValues(column);
		}
	}

	private class StbValColumnChangListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class StbAdjValueColumnChangListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcRowValues(column);
		}
	}

	private class DataSelValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class ListTableMouseListener extends java.awt.event.MouseAdapter {
		@Override
		public void mouseClicked(java.awt.event.MouseEvent event) {
			DataSet dataSet;
			// Only the stock bill and product-class tables get this listener, so any name other
			// than ivvPcTable means stock bill lines.
			if (event.getComponent().getName().equals("ivvPcTable"))
				dataSet = ivvPcDataSet;
			else
				dataSet = detailDataSet;
			// A double click opens the source document: DR_TYPE "R" opens it as GRN, anything else
			// as GDN.
			if (event.getClickCount() >= 2 && dataSet.getRowCount() > 0
					&& dataSet.getString("STB_NUM").trim().length() > 0) {
				// The document is opened by key: the line's unit id and bill number.
				DocHelper.showByKey(InvoiceVerificationFrame.this, dataSet.getString("DR_TYPE").equals("R") ? "GRN" : "GDN",
						new Object[] { dataSet.getBigDecimal("STB_UNIT_ID"), dataSet.getString("STB_NUM") });
			}
		}
	}

	/**
	 * Settings of one invoice type read from ivvTypeDataSet. loadType refreshes them, and
	 * showRowStatus and the type validator read dtlType, dtlTypeAlt and taxRate.
	 */
	class IvvoiceTypeControl {
		String ivvType;

		String ivvTypeDesc;

		boolean enabledFlag;

		String dtlType;

		boolean dtlTypeAlt;

		BigDecimal taxRate;

		/**
		 * Until the first loadType, ivvType is null and every derived field is in its reset state.
		 */
		IvvoiceTypeControl() {
			reset();
		}

		/**
		 * The IVV_TYPE field keeps the type passed in; reset() clears only the derived fields.
		 */
		void loadType(String ivvType, DataSet dataSet) {
			this.ivvType = ivvType;
			reset();
			// A one-column DataRow acts as the search key, so locate matches on IVV_TYPE alone.
			DataRow lookupRow = new DataRow(dataSet, new String[] { "IVV_TYPE" });
			lookupRow.setString("IVV_TYPE", ivvType);
			// When no row matches, the fields keep the values reset() gave them, with no detail
			// type and a null tax rate.
			if (dataSet.locate(lookupRow, 32)) {
				dtlType = dataSet.getString("IVV_DTL_TYPE");
				dtlTypeAlt = BoolStr.getBoolean(dataSet.getString("IVV_DTL_TYPE_ALT"));
				taxRate = dataSet.getBigDecimal("TAX_RATE");
			}
		}

		/**
		 * ivvType is left out here, so loadType can store it before calling reset without losing
		 * it.
		 */
		void reset() {
			ivvTypeDesc = null;
			dtlType = null;
			enabledFlag = false;
			dtlTypeAlt = false;
			taxRate = null;
		}

	}

}
