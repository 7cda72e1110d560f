/*
 * Provides a Swing master-detail editor for supply quota notes: master rows are keyed by UNIT_ID
 * and SQN_NUM, and detail lines are keyed by PROD_CLS_ID. The framework base class drives the flow
 * through overridden hooks: prepareData loads code tables and parameters, prepared loads them into
 * lookup datasets, showRowStatus enables eight workflow actions from the row's PROGRESS, SUSPENDED
 * and CANCELLED values plus user privileges, and validateMaster/validateDetail check rows before
 * saving. Each workflow action goes through runOperation, which calls the same-named method on a
 * remote SupplyQuotaNote stub and reloads the returned data. Column listeners resolve typed or
 * picked product class and unit group codes, reusing a record cached by the matching picker
 * dialog.
 */
package com.jalratro.crosslink.sales.supplyquota.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.supplyquota.intf.SupplyQuotaNote;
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
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitGroupFrame;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.MasterDetailFrame;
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
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <code>SupplyQuotaNoteFrame</code> is a class for SupplyQuotaNote UI.
 * The class extends <code>MasterDetailFrame</code>, which is the framework class
 * for UI component with master detailed DataSets.
 */
public class SupplyQuotaNoteFrame extends MasterDetailFrame {
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ExecuteAction executeAction = new ExecuteAction();

	private ConditionTree conditionTree = null; 

	// Record for picking product class
	private Record prodClsRecord = null;

	// Record for picking unit group
	private Record ugRecord = null;
	/**
	 * Read in prepareData from the DOC_NEGATIVE_QUANTITY_ALLOWED parameter entry for "SQN"; stays
	 * false until then, so the QTY listener rejects negative quantities by default.
	 */
	private boolean negativeQtyAllowed = false;
	/**
	 * Extension formula for "SQN" detail columns, fetched in prepareData; prepared uses it to add
	 * extra product class columns to the detail dataset, and the PROD_CLS_CODE listener uses it to
	 * fill or clear those columns.
	 */
	private String formula;

	// default days range in filter
	private int defaultDays = -1;

	/**
	 * Constructs the <code>SupplyQuotaNoteFrame</code>.
	 */
	public SupplyQuotaNoteFrame() {
		// pack() below resizes the frame to its components' preferred sizes, which initComponents
		// sets for the list and detail panes, so these bounds mainly fix the starting position.
		setBounds(0, 0, 800, 600);

		// An exception from initComponents is printed and swallowed, so construction continues and
		// the frame can end up with only the components built before the failure.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run after initComponents so the preferred sizes given to listTablePane and
		// detailTablePane are part of the computed frame size.
		pack();
		
		// Register EditListeners to MasterDataSet
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Prepares data.
	 *
	 * @throws Exception If failed.
	 * @return The prepared data.
	 */
	protected Object prepareData() throws Exception {
		// Set entity class
		entityClass = SupplyQuotaNote.class;

		// Set column names for key of MasterDataSet
		keyColumns = new String[] { "UNIT_ID", "SQN_NUM" };

		// Set column names for key of DetailDataSet
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_ID" });

		// Prepare data phase: load SysCode
		RecordSet[] recordSets = new RecordSet[2];

		// Load SysCode BOOLEAN
		recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");

		// Load SysCode SQN_PROG
		recordSets[1] = SysCodeHelper.getRecordSet("SQN_PROG");

		// Loads negative quantity allowed parameter
		negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "SQN" }, null));

		// Sets components editable return value of SysParameter DOC_NUMBER_EDITABLE
		masterComponents.put(sqnNumField, BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
				.get(new String[] { "SQN" }, null)));

		// Kept in a field because prepared and the PROD_CLS_CODE change listener both need the
		// same formula later.
		formula = DocProductClassColumnsExtender.getFormula("SQN");

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER value is ignored, leaving
		// defaultDays at -1, which makes initializeFilter leave the date filter untouched.
		try {
			// new Integer(String) throws NumberFormatException for a null or non-numeric value;
			// the empty catch below absorbs it.
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		// Array order is the contract with prepared: index 0 holds the BOOLEAN codes and index 1
		// the SQN_PROG codes.
		return recordSets;
	}

	/**
	 * Sets prepared data into DataSets.
	 *
	 * @param data The data loaded.
	 */
	protected void prepared(Object data) {
		
		// Extracts data from data loaded in prepareData() and puts them into DataSets
		RecordSet[] recordSets = (RecordSet[])data;

		// booleanDataSet is the pick-list source for the EFFECTIVE_DESC, SUSPENDED_DESC and
		// CANCELLED_DESC columns built in initComponents.
		DataSetHelper.loadFromRecordSet(booleanDataSet, recordSets[0]);
		// progressDataSet is the pick-list source for PROGRESS_DESC, the text shown by
		// progressLabel in the footer.
		DataSetHelper.loadFromRecordSet(progressDataSet, recordSets[1]);
		
		// Hides suspendedLabel & cancelledLabel.
		suspendedLabel.setVisible(false);
		// Both labels start hidden; showRowStatus later sets their visibility from the current
		// row's SUSPENDED and CANCELLED flags.
		cancelledLabel.setVisible(false);
		
		// Extends product class columns of DetailDataSet.
		DocProductClassColumnsExtender.extend(formula, detailDataSet, null, null);
	}

	/**
	 * Gets privileges.
	 *
	 * @throws Exception If failed.
	 */
	protected void checkPrivileges() throws Exception {
		// One holder is reused for all four checks and its message is never read here, so a denial
		// only shows up as a false privilege flag.
		VariantHolder message = new VariantHolder();
		// The same Global.UNKNOWN_ID is passed for every check instead of a row's UNIT_ID, so
		// these general privileges do not vary between notes.
		BigDecimal unitId = Global.UNKNOWN_ID;
		
		// Defines general privileges
		canView = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_NOTE_VIEW", unitId, message);
		canInsert = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_NOTE_ADD", unitId, message);
		canModify = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_NOTE_MODIFY", unitId, message);
		canDelete = SysUserPaHelper.validate(null, "SUPPLY_QUOTA_NOTE_DELETE", unitId, message);
	}

	/**
	 * Displays current statue of MasterDataSet.
	 *
	 */
	protected void showStatus() {
		// Runs before the override below, so the disabling applied for an empty set comes after
		// whatever the base class has set.
		super.showStatus();

		// If MasterDataSet is empty, disable all extended operations
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			// Excluding isEditingNewRow keeps the actions alone while a first row is being
			// inserted into an empty set; they are all turned off only when there is truly no row.
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			executeAction.setEnabled(false);
		}
	}

	/**
	 * Allows editing only for a note still at progress "PG" that is neither suspended nor
	 * cancelled; for example a "CN" row or a suspended "PG" row returns false.
	 */
	protected boolean canModifyRow() {
		// PROGRESS is compared with equals below, so this assumes the row carries a non-null
		// progress code.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG")
				&& !suspended
				&& !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Deletion is wider than modification: progress "PG" or "CN" both qualify, still only when the
	 * note is not suspended and not cancelled, so a "CK" or "EX" note cannot be deleted here.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((progress.equals("PG") || progress.equals("CN"))
				&& !suspended 
				&& !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Displays current status every time row in MasterDataSet changes.
	 *
	 */
	protected void showRowStatus() {
		// These current-row values feed only the single-selection branch; the multi-selection
		// branch reads its own values while moving through the rows.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Privilege checks below use Global.UNKNOWN_ID rather than the row's UNIT_ID, as
		// checkPrivileges does.
		BigDecimal unitId = Global.UNKNOWN_ID;
		
		// Sets visibility of suspendedLabel & cancelledLabel
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// Flags in order: b confirm, bb redo, c check, cc uncheck, d suspend, e resume, f abolish,
		// g execute. They start false, so while the master has unsaved changes every action ends
		// disabled.
		boolean b, bb;
		b = false;
		bb = false;
		// The rules are, by flag: c needs "CN", cc and g need "CK", d any progress but "EX", e a
		// suspended note, f not cancelled with "PG", "CN" or "CK"; all but e and f also need not
		// suspended and not cancelled, plus the matching privilege.
		boolean c, cc, d, e, f, g;
		c = false;
		cc = false;
		d = false;
		e = false;
		f = false;
		g = false;

		// Shared across every privilege check in this method; its text is not used.
		VariantHolder message = new VariantHolder();

		// If the MasterDataSet has been modified, disable all extended
		// operations
		if (!isModified()) {
			// With several rows selected, an action is enabled only if it is allowed for every
			// selected row, so the flags are seeded true and ANDed row by row.
			if (listTable.getSelectedRowCount() > 1) { // If selected more than one row in ListTable, check row by row
				// Raising masterLoading and switching off dataset events keeps the row moves in
				// the scan below from being handled as user navigation; both are restored in the
				// finally block.
				boolean oldMasterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				// Remembered so the finally block can put the cursor back on the row the user was
				// on.
				int oldRow = masterDataSet.getRow();

				try {
					// Selected indices from listTable are used directly as dataset row numbers for
					// goToRow.
					int[] selectedRows = listTable.getSelectedRows();
					// Seeding with true makes the AND a conjunction over the selection: for rows
					// at "PG" and "CN", confirm goes true then false and redo goes false at the
					// first row, so neither ends enabled.
					b = true;
					bb = true;
					c = true;
					cc = true;
					d = true;
					e = true;
					f = true;
					g = true;

					// Because each flag uses &&, once a flag is false its privilege check is
					// skipped for the later rows, and a state test that fails also skips the check
					// for that row.
					for (int j : selectedRows) { // Write down operation status for every selected row
						// Moves the dataset cursor, so the getString calls below read the selected
						// row rather than the current one.
						masterDataSet.goToRow(j);

						// Per-row check value, the same Global.UNKNOWN_ID used elsewhere, so
						// privilege results are identical for every row and only the state tests
						// differ.
						BigDecimal uid = Global.UNKNOWN_ID;
						// Read fresh per row; the method-level progress, suspended and cancelled
						// values describe only the current row.
						String prog = masterDataSet.getString("PROGRESS");
						boolean susp = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean canc = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						
						// Confirm
						b = b && (prog.equals("PG") && !susp && !canc && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_CONFIRM",
										uid,
										message));
						
						// Redo
						bb = bb && (prog.equals("CN") && !susp && !canc && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_REDO",
										uid,
										message));
						
						// Check
						c = c && (prog.equals("CN") && !susp && !canc && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_CHECK",
										uid,
										message));
						
						// Uncheck
						cc = cc && (prog.equals("CK") && !susp && !canc && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_UNCHECK",
										uid,
										message));
						
						// Suspend
						d = d && (!susp && !canc && !prog.equals("EX") && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_SUSPEND",
										uid,
										message));
						
						// Resume
						e = e && (susp && !canc && SysUserPaHelper.validate(null,
								"SUPPLY_QUOTA_NOTE_RESUME", uid, message));
						
						// Abolish
						f = f && (!canc
								&& (prog.equals("PG") || prog.equals("CN") || prog.equals("CK")) && SysUserPaHelper
								.validate(null, "SUPPLY_QUOTA_NOTE_ABOLISH",
										uid, message));
						
						// Execute
						g = g && (prog.equals("CK") && !susp && !canc && SysUserPaHelper
								.validate(
										null,
										"SUPPLY_QUOTA_NOTE_EXECUTE",
										uid,
										message));
					}
				} finally {
					// Runs even if a privilege check throws, so the cursor, event delivery and
					// masterLoading are restored in any case; events come back before
					// masterLoading is reset.
					masterDataSet.goToRow(oldRow);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = oldMasterLoading;
				}
			} else {
				// Since every flag starts false, |= here amounts to plain assignment from the
				// current row's state and privilege.
				b |= (progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_CONFIRM", unitId,
								message));
				bb |= (progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_REDO", unitId,
								message));
				c |= (progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_CHECK", unitId,
								message));
				cc |= (progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_UNCHECK", unitId,
								message));
				// Suspend is open to any progress except "EX", so notes at "PG", "CN" or "CK" can
				// be suspended as long as they are not already suspended or cancelled.
				d |= (!suspended && !cancelled && !progress.equals("EX") && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_SUSPEND", unitId,
								message));
				// Resume ignores progress: any suspended note that is not cancelled qualifies,
				// given the RESUME privilege.
				e |= (suspended && !cancelled && SysUserPaHelper.validate(null,
						"SUPPLY_QUOTA_NOTE_RESUME", unitId, message));
				// Abolish does not test SUSPENDED, so a suspended note at "PG", "CN" or "CK" can
				// still be abolished; a cancelled one cannot.
				f |= (!cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK")) && SysUserPaHelper.validate(
						null, "SUPPLY_QUOTA_NOTE_ABOLISH", unitId, message));
				g |= (progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
						.validate(null, "SUPPLY_QUOTA_NOTE_EXECUTE", unitId,
								message));
			}
		}

		// Sets status of every action as same as local variable which defined
		// above respectively
		confirmAction.setEnabled(!b);
		// Each action's final enabled state equals its flag as last set, so this block applies the
		// results of the branches above.
		confirmAction.setEnabled(b);
		redoAction.setEnabled(!bb);
		redoAction.setEnabled(bb);
		checkAction.setEnabled(!c);
		checkAction.setEnabled(c);
		uncheckAction.setEnabled(!cc);
		uncheckAction.setEnabled(cc);
		suspendAction.setEnabled(!d);
		suspendAction.setEnabled(d);
		resumeAction.setEnabled(!e);
		resumeAction.setEnabled(e);
		abolishAction.setEnabled(!f);
		abolishAction.setEnabled(f);
		executeAction.setEnabled(!g);
		executeAction.setEnabled(g);
	}

	/**
	 * Pre-fills the document date range with the last defaultDays days ending today; a filter set
	 * that lacks either column just skips that bound.
	 */
	protected void initializeFilter(DataSet filterSet) {
		// defaultDays stays -1 when the parameter is missing or bad, and zero or negative values
		// also leave the filter untouched.
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			// The calendar starts at the current time; setting TO_DATE before shifting the
			// calendar for FROM_DATE is what makes the two dates differ.
			String destName = "DOC_DATE#TO_DATE";

			if (filterSet.hasColumn(destName) != null)
				filterSet.setDate(destName, new Date(calendar
						.getTimeInMillis()));

			destName = "DOC_DATE#FROM_DATE";

			if (filterSet.hasColumn(destName) != null) {
				// With defaultDays 7 the shift is -6 days, so a range ending on the 10th starts on
				// the 4th and covers seven calendar days inclusive.
				calendar.add(Calendar.DATE, -(defaultDays - 1));
				filterSet.setDate(destName,
						new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Registers the print of the current note under doc type "SQN" with its UNIT_ID and SQN_NUM
	 * before the report is built; a refusal throws with the helper's message and stops the print.
	 */
	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		if (!DocPrintHelper.register("SQN", masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("SQN_NUM"), message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	/**
	 * The report property detailIndex for the section is 1-based: "1" selects
	 * detailDataSets.get(0). A missing or non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	protected Object buildReportDataSource(String sectionName) {
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"SQN", sectionName, "detailIndex")) - 1);
	}

	/**
	 * Validates MasterDataSet.
	 *
	 * @param dataRow
	 *            The ReadWriteRow to be validated.
	 * @param oldRow
	 *            The ReadRow which is original row.
	 * @throws Exception
	 *             If validation failed.
	 */
	protected void validateMaster(ReadWriteRow dataRow, ReadRow oldRow)
			throws Exception {
		// A blank unit group number is rejected, and the exception names ugNumField so the error
		// can point at the master field.
		if (dataRow.getString("UG_NUM").length() == 0) {
			throw new ColumnRequiredException(dataRow.getColumn("UG_NUM"),
					ugNumField);
		}
	}

	/**
	 * Validates DetailDataSet.
	 *
	 * @param detailDataSet
	 *            The DetailDataSet to be validated.
	 * @param dataRow
	 *            The ReadWriteRow to be validated.
	 * @param oldRow
	 *            The ReadRow which is original row.
	 * @throws Exception
	 *             If validation failed.
	 */
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow dataRow,
			ReadRow oldRow) throws Exception {
		// Only the main detail dataset is checked; other detail datasets pass through unchanged.
		if (detailDataSet == this.detailDataSet) {
			// Switches to the detail tab first so that the table named by any exception below is
			// visible to the user.
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			// Product class code is required; an empty code fails before quantity is checked.
			if (dataRow.getString("PROD_CLS_CODE").length() == 0) {
				throw new ColumnRequiredException(dataRow
						.getColumn("PROD_CLS_CODE"), detailTable);
			}

			// QTY must be present; its sign is checked separately by the QTY column listener as
			// the value is entered.
			if (dataRow.isNull("QTY")) {
				throw new ColumnRequiredException(dataRow.getColumn("QTY"),
						detailTable);
			}

			// New rows are always renumbered, even if LINE_NUM already holds a value; an existing
			// row gets a number only when LINE_NUM is null.
			if (dataRow.isNull("LINE_NUM")
					|| detailDataSet.isEditingNewRow()) {
				dataRow.setBigDecimal("LINE_NUM", detailDataSet
						.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}
	}

	/**
	 * Runs one workflow operation remotely for the current row or for each selected row, then
	 * reloads the returned data into the same rows and refreshes the action states.
	 */
	private void runOperation(final Action action) {
		// The selection and cursor position are captured before the worker starts, so later
		// selection changes do not affect which rows are sent.
		final int[] selectedRows = listTable.getSelectedRows();
		// Internal row ids are used to return to rows, unlike the view positions in selectedRows.
		final long saveRow = masterDataSet.getInternalRow();
		// rows is allocated only for a multi-row selection; null signals the single-row path in
		// both work and hook.
		final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		// Maps the action instance to a method name on SupplyQuotaNote and calls it by reflection
		// with (key, result holder, message holder).
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// An action outside the eight known classes leaves the name empty, and getMethod
				// then throws NoSuchMethodException.
				String operationName = "";

				if (action instanceof ConfirmAction)
					operationName = "confirm";
				else if (action instanceof RedoAction)
					operationName = "redo";
				else if (action instanceof CheckAction)
					operationName = "check";
				else if (action instanceof UncheckAction)
					operationName = "uncheck";
				else if (action instanceof SuspendAction)
					operationName = "suspend";
				else if (action instanceof ResumeAction)
					operationName = "resume";
				else if (action instanceof AbolishAction)
					operationName = "abolish";
				else if (action instanceof ExecuteAction)
					operationName = "execute";

				// Every operation shares the signature (Object, VariantHolder, VariantHolder) and
				// returns a Boolean success flag, which lets one reflective call cover all eight.
				Method method = SupplyQuotaNote.class.getMethod(operationName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder message = new VariantHolder();
				VariantHolder result = new VariantHolder();
				// A fresh stub bound to the default consumer's session is created for each run.
				SupplyQuotaNote supplyQuotaNote = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SupplyQuotaNote.class);

				// Multi-row path: rows are processed in selection order and the first failure
				// throws, so rows after it are not sent.
				if (rows != null) {
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					// results[i] holds the record sets returned for rows[i]; the hook relies on
					// this index pairing.
					Object[] results = new Object[rows.length];

					try {
						for (int i = 0; i < rows.length; i++) {
							// Positioning on the row before buildKey makes the key sent to the
							// server that of this selected row.
							masterDataSet.goToRow(selectedRows[i]);
							// Records the row's internal id so the hook can return to the same row
							// when loading its results.
							rows[i] = masterDataSet.getInternalRow();

							// A new holder array is built per row so one row's returned record
							// sets are not overwritten by the next call.
							RecordSet[] recordSets = new RecordSet[3];
							recordSets[0] = new TransientRecordSet();
							result.value = recordSets;

							// A false return carries the server's explanation in message, which is
							// rethrown as a RemoteException.
							if (!((Boolean) method.invoke(supplyQuotaNote,
									new Object[] { buildKey(), result, message }))
									.booleanValue()) {
								throw new RemoteException((String) message.value);
							}

							results[i] = result.value;
						}

						return results;
					} finally {
						// Restores the original row, masterLoading and event delivery whether the
						// loop completed or threw.
						masterDataSet.goToInternalRow(saveRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Single-row path works on the current cursor row, with the same holder
					// layout: three slots, the first a TransientRecordSet.
					RecordSet[] recordSets = new RecordSet[3];
					recordSets[0] = new TransientRecordSet();
					result.value = recordSets;

					if (!((Boolean) method.invoke(supplyQuotaNote,
							new Object[] { buildKey(), result, message }))
							.booleanValue()) {
						throw new RemoteException((String) message.value);
					}

					// Returns the record sets filled by the server; the hook casts the value back
					// to RecordSet[].
					return result.value;
				}
			}
		});

		// The hook receives the value returned by work(), an Object[] of per-row results or a
		// single RecordSet[] depending on the path taken.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// Clears the hook on the shared worker first so it is not run again by a later job
				// that sets no hook.
				worker.setHook(null);

				// Multi-row reload mirrors the work loop: events off and masterLoading raised
				// while each row is revisited by internal id.
				if (rows != null) {
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows.length; i++) {
							masterDataSet.goToInternalRow(rows[i]);
							// results[i] belongs to rows[i], so each row gets back exactly the
							// data returned for it.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(saveRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) result));
				}

				// Re-evaluates the action states, since the operation usually moves the note to
				// another progress or flag state.
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * Like the other action classes below, it takes its menu caption from DataModel and passes its
	 * own field instance to runOperation, whose instanceof chain picks the remote method name.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "check" method, enabled by showRowStatus only for "CN" notes.
			runOperation(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "uncheck" method, enabled only for "CK" notes.
			runOperation(uncheckAction);
		}
	}

	/**
	 * The only action that asks the user for confirmation before running.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * The operation runs only when the dialog returns the yes option; any other answer,
		 * including closing the dialog, returns without calling the server.
		 */
		public void actionPerformed(ActionEvent e) {
			// 0: yes/no option, 3: question message, 0: yes
			if (JOptionPane
					.showConfirmDialog(
							SupplyQuotaNoteFrame.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_ABOLISH_OBJECT_PROMPT"),
											DataModel.getDefault().getCaption(
													"SQN")), getTitle(),
							0,
							3) != 0)
				return;

			// Maps to the remote "abolish" method.
			runOperation(abolishAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "confirm" method, enabled only for "PG" notes.
			runOperation(confirmAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "suspend" method.
			runOperation(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "resume" method.
			runOperation(resumeAction);
		}
	}

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			// Captioned "RUN", yet runOperation maps this class to the remote "execute" method.
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(executeAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Maps to the remote "redo" method, enabled only for "CN" notes.
			runOperation(redoAction);
		}
	}

	/**
	 * <code>DetailDataSetProdClsCodeColumnCustomEditListener</code> is a class
	 * for custom edit of the product class code
	 * in DetailTable.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Overrides customEdit.
		 *
		 * @param dataSet
		 *            DataSet to be edited.
		 * @param masterColumn
		 *            Current column to be edited.
		 * @return New Variant
		 */
		public Variant customEdit(DataSet dataSet, Column masterColumn) {
			// Opens the product class picker; the chosen record is cached in prodClsRecord so the
			// change listener can use it without a server lookup.
			RecordSet recordSet = ProductClassSelectDialog.select(
					SupplyQuotaNoteFrame.this, null, false, false);

			// A null result leaves the cell value as it was, since customEdit then returns null.
			if (recordSet != null) {
				// Only the first returned record is used.
				prodClsRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return variant;
			}

			return null;
		}
	}

	/**
	 * <code>DetailDataSetProdClsCodeColumnChangeListener</code> is a
	 * class for value change listener
	 * for DetailDataSetProdClsCodeColumn.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs when PROD_CLS_CODE is changed, whether picked or typed, and fills the dependent
		 * columns of the same row; throwing rejects the value.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String newVal = newValue.getString();

			// Clearing the code also clears the product class id, name and the extended columns so
			// no stale product data remains on the line.
			if (newVal.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				DocProductClassColumnsExtender.clearExtendedColumnValues(formula,
						(StorageDataSet) dataSet);
			} else {
				// The server lookup is skipped only when the cached picker record has exactly this
				// code; a typed code, or one differing from the picked record, is fetched.
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE")
								.getString().equals(newVal)) {
					VariantHolder result = new VariantHolder();
					TransientRecordSet[] recordSets = new TransientRecordSet[2];
					recordSets[0] = new TransientRecordSet();
					result.value = recordSets;

					VariantHolder message = new VariantHolder();

					// A failed lookup throws with the helper's message, rejecting the typed code.
					if (!ProductClassHelper.get(newVal, true, SupplyQuotaNoteFrame.this,
							result, message))
						throw new Exception((String) message.value);

					prodClsRecord = ((RecordSet[]) result.value)[0]
							.getRecord(0);
					// Rewrites the incoming value with the code from the fetched record, so the
					// cell stores that record's code.
					newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				DocProductClassColumnsExtender.fillInExtendedColumnValues(formula,
						(StorageDataSet) dataSet, prodClsRecord);
				// Clearing the cache means the next change, even to the same code, is looked up
				// again rather than reusing this record.
				prodClsRecord = null;
			}
		}
	}

	/**
	 * Attached to the master UG_NUM column in initComponents; lets the user pick a unit group and
	 * caches the chosen record in ugRecord.
	 */
	private class DetailDataSetUgNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			
			// Makes sure the filter tree exists before it is handed to the selection frame.
			initConditionTree();

			// The conditionTree limits the choices to the current owner and unit type "VE"; the
			// false argument is passed as the frame's option for this single pick.
			RecordSet recordSet = new SysUnitGroupFrame().select(
					SupplyQuotaNoteFrame.this,conditionTree, false);
			
			if (recordSet != null) {
				ugRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(recordSet.getRecord(0).getField("UG_NUM")
						.getString());
				return variant;
			}

			return null;
		}
	}

	private class DetailDataSetUgNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Same pattern as the product class listener: an empty number clears UG_ID and UG_NAME, a
		 * cached matching record is reused, otherwise the group is fetched by owner and number.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String newVal = newValue.getString();

			if (newVal.length() == 0) {
				dataSet.setAssignedNull("UG_ID");
				dataSet.setAssignedNull("UG_NAME");
			} else {
				// The lookup is skipped only when the cached record's UG_NUM equals the new value.
				if (ugRecord == null
						|| !ugRecord.getField("UG_NUM").getString().equals(
								newVal)) {
					SysUnitGroup sysUnitGroup = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitGroup.class);

					VariantHolder result = new VariantHolder();
					RecordSet[] recordSets = new RecordSet[2];
					recordSets[0] = new TransientRecordSet();
					result.value = recordSets;

					VariantHolder message = new VariantHolder();
					// The lookup key is the current owner's OWNER_ID plus the typed number, in
					// that order.
					BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID");

					// A failed lookup throws with the server's message, rejecting the entered
					// number.
					if (!sysUnitGroup.get(new Object[] { unitId, newVal }, result,
							message))
						throw new Exception((String) message.value);

					ugRecord = ((RecordSet[]) result.value)[0].getRecord(0);
				}

				dataSet.setBigDecimal("UG_ID", ugRecord.getField("UG_ID")
						.getNumber());
				dataSet.setString("UG_NAME", ugRecord.getField("UG_NAME")
						.getString());
				// Cleared after use so a later change to the same number is looked up again.
				ugRecord = null;
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Null quantities pass here (validateDetail rejects them on save) and zero is allowed; a
		 * value such as -1 is rejected unless negativeQtyAllowed is true.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if ((!newValue.isNull())
					&& (!negativeQtyAllowed)
					&& (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
				// The message is formatted with the QTY caption and the lower bound 0.
				throw new DataSetException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
										DataModel.getDefault().getCaption(
												"SQN_DTL.QTY"), 0));
			}
		}
	}

	/**
	 * Registered in the constructor; new master rows get their UNIT_ID, UNIT_CODE and UNIT_NAME
	 * from the current owner in the consumer environment.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Holds the BOOLEAN code table loaded in prepared and serves as the pick-list source for the
	 * three yes/no description columns.
	 */
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;

	private JLabel sqnNumLabel;
	private JdbTextField sqnNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JPanel masterSpacerPanel;
	private JLabel ugNumLabel;
	private JPanel ugNumPanel;
	private JdbTextField ugNumField;
	private JdbButton ugNumButton;
	private JLabel ugNameLabel;
	private JdbTextField ugNameField;

	private JPanel basicInfoPanel;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JLabel execTimeLabel;
	private JdbTextField execTimeField;
	private JPanel basicInfoFillerPanel;

	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea;

	private JMenuItem confirmMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem abolishMenuItem;
	private JMenuItem runMenuItem;

	private JPanel westFooterPanel;
	private JdbLabel progressLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;

	private JPanel eastFooterPanel;
	private JLabel oprLabel;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JLabel extrLabel;
	private JdbLabel extrNumLabel;
	private JdbLabel extrNameLabel;

	private JLabel summaryTtlQtyLabel;
	private JdbLabel qtySumLabel;
	private JPanel summarySpacerPanel;

	private JLabel footerTtlQtyLabel;
	private JdbLabel ttlQtySumLabel;
	private JPanel footerSpacerPanel;

	/**
	 * Builds the master and detail column sets, then the master form, the basic-info and remarks
	 * tabs, the operation menu, and the footer and summary panels; datasets are opened before
	 * components are bound to them.
	 */
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();

		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		// setModel binds the column to the named data model entry, given as table.column.
		unitIdColumn.setModel("SQN.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		
		Column sqnNumColumn = new Column();
		sqnNumColumn.setModel("SQN.SQN_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("SQN.DOC_DATE");

		Column ugIdColumn = new Column();
		ugIdColumn.setVisible(0);
		ugIdColumn.setModel("SQN.UG_ID");

		Column ugNumColumn = new Column();
		// The unit group column gets both a custom editor (picker dialog) and a change listener
		// (lookup and fill of UG_ID and UG_NAME).
		ugNumColumn.addColumnCustomEditListener(new DetailDataSetUgNumColumnCustomEditListener());
		ugNumColumn.addColumnChangeListener(new DetailDataSetUgNumColumnChangeListener());
		ugNumColumn.setModel("SYS_UG.UG_NUM");
		Column ugNameColumn = new Column();
		ugNameColumn.setModel("SYS_UG.UG_NAME");
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("SQN.TTL_QTY");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("SQN.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("SQN.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("SQN.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("SQN.CHK_TIME");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("SQN.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");
		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");
		Column execTimeColumn = new Column();
		execTimeColumn.setModel("SQN.EXEC_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("SQN.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		// Shows the DESCRIPTION of the booleanDataSet row whose CODE equals this row's EFFECTIVE
		// value.
		PickListDescriptor effectiveDescPickList = new PickListDescriptor(
				booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" },
				"DESCRIPTION", true);
		effectiveDescColumn
				.setPickList(effectiveDescPickList);

		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("SQN.PROGRESS");

		Column progressDescColumn = new Column();
		// Same lookup as above, against progressDataSet and the row's PROGRESS code.
		PickListDescriptor progressDescPickList = new PickListDescriptor(
				progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" },
				"DESCRIPTION", true);
		progressDescColumn
				.setPickList(progressDescPickList);

		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("SQN.SUSPENDED");

		Column suspendedDescColumn = new Column();
		PickListDescriptor suspendedDescPickList = new PickListDescriptor(
				booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" },
				"DESCRIPTION", true);
		suspendedDescColumn
				.setPickList(suspendedDescPickList);

		suspendedDescColumn.setWidth(4);
		suspendedDescColumn.setPrecision(10);
		suspendedDescColumn.setDataType(16);
		suspendedDescColumn.setColumnName("SUSPENDED_DESC");
		suspendedDescColumn.setCaption("挂起");
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("SQN.CANCELLED");

		Column cancelledDescColumn = new Column();
		PickListDescriptor cancelledDescPickList = new PickListDescriptor(
				booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" },
				"DESCRIPTION", true);
		cancelledDescColumn
				.setPickList(cancelledDescPickList);

		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column remarksColumn = new Column();
		remarksColumn.setModel("SQN.REMARKS");
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("SQN.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		// Aggregates the sum of TTL_QTY over master rows; ttlQtySumLabel in the footer displays
		// it.
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		// The columns must be set before open(); this order is the master dataset's column order.
		masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, sqnNumColumn, docDateColumn,
				ugIdColumn, ugNumColumn, ugNameColumn, ttlQtyColumn,
				oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
				chkrIdColumn, chkrNumColumn, chkrNameColumn,
				chkTimeColumn, extrIdColumn, extrNumColumn,
				extrNameColumn, execTimeColumn, effectiveColumn,
				effectiveDescColumn, progressColumn, progressDescColumn,
				suspendedColumn, suspendedDescColumn, cancelledColumn,
				cancelledDescColumn, remarksColumn, ttlQtySumColumn });
		masterDataSet.open();

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("SQN_DTL.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		// Custom editing must be on for the picker listener added below to be used.
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodNameColumn = new Column();
		// PROD_NAME is read-only because the PROD_CLS_CODE change listener fills it.
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column lineNumColumn = new Column();
		lineNumColumn.setVisible(0);
		lineNumColumn.setModel("SQN_DTL.LINE_NUM");

		Column qtyColumn = new Column();
		qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		qtyColumn.setModel("SQN_DTL.QTY");
		Column remarksColumn1 = new Column();
		remarksColumn1.setModel("SQN_DTL.REMARKS");

		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		// MAX_LINE_NUM aggregates the maximum LINE_NUM over the detail rows; validateDetail adds
		// one to it to number new lines.
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(10);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column qtySumColumn = new Column();
		qtySumColumn.setModel("SQN_DTL.QTY");
		qtySumColumn.setColumnName("QTY_SUM");
		// QTY_SUM aggregates the detail quantities for the summary label qtySumLabel.
		qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtySumColumn.setCalcType(2);

		detailDataSet.setColumns(new Column[] { prodClsIdColumn,
				prodClsCodeColumn, prodNameColumn, lineNumColumn,
				qtyColumn, remarksColumn1, maxLineNumColumn,
				qtySumColumn });
		detailDataSet.open();

		setTitle(DataModel.getDefault().getCaption("SQN"));

		// Entries not assigned stay 0, so only the listed rows and columns get a 5-pixel minimum,
		// acting as gaps around the summary cells.
		GridBagLayout summaryLayout = new GridBagLayout();
		summaryLayout.rowHeights = new int[3];
		summaryLayout.rowHeights[0] = 5;
		summaryLayout.rowHeights[2] = 5;
		summaryLayout.columnWidths = new int[13];
		summaryLayout.columnWidths[0] = 5;
		summaryLayout.columnWidths[3] = 5;
		summaryLayout.columnWidths[6] = 5;
		summaryLayout.columnWidths[9] = 5;
		summaryLayout.columnWidths[12] = 5;
		detailSummaryExtendedPanel.setLayout(summaryLayout);

		formFooterPanel.setLayout(new BorderLayout());

		// Eight columns: 5-pixel gaps at 0, 3 and 7, label/field pairs at 1-2 and 4-5, and column
		// 6 (20 pixels) for masterSpacerPanel; rows 1 and 3 are 5-pixel gaps.
		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.columnWidths = new int[8];
		masterLayout.columnWidths[0] = 5;
		masterLayout.columnWidths[3] = 5;
		masterLayout.columnWidths[6] = 20;
		masterLayout.columnWidths[7] = 5;
		masterLayout.rowHeights = new int[4];
		masterLayout.rowHeights[1] = 5;
		masterLayout.rowHeights[3] = 5;
		masterPanel.setLayout(masterLayout);

		// Sizes are multiples of the table row height; with rows 20 pixels high the list pane
		// prefers 240x200 and the detail pane 500x260.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 25, detailTable.getRowHeight() * 13));

		sqnNumLabel = new JLabel();
		sqnNumLabel.setText(DataModel.getDefault().getLabel("SQN.SQN_NUM"));
		// Labels use anchor 17 (GridBagConstraints.WEST) and no fill; fields below use anchor 10
		// (CENTER), fill 2 (HORIZONTAL) and weightx 1.0 so they take the extra width.
		masterPanel.add(sqnNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		sqnNumField = new JdbTextField();
		sqnNumField.setDataSet(masterDataSet);
		// Read-only here; prepareData registers this field in masterComponents with the
		// DOC_NUMBER_EDITABLE parameter value for "SQN".
		sqnNumField.setEditable(false);
		sqnNumField.setColumnName("SQN_NUM");
		sqnNumField.setColumns(10);
		masterPanel.add(sqnNumField, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("SQN.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		masterSpacerPanel = new JPanel();
		masterPanel.add(masterSpacerPanel, new GridBagConstraints(6,
				0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		ugNumLabel = new JLabel();
		ugNumLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NUM"));
		masterPanel.add(ugNumLabel, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		ugNumPanel = new JPanel();
		ugNumPanel.setLayout(new BorderLayout());
		masterPanel.add(ugNumPanel, new GridBagConstraints(2, 2, 1,
				1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		ugNumField = new JdbTextField();
		ugNumField.setDataSet(masterDataSet);
		ugNumField.setColumnName("UG_NUM");
		ugNumPanel.add(ugNumField);

		// Bound to the same UG_NUM column as ugNumField and placed at its east edge inside
		// ugNumPanel.
		ugNumButton = new JdbButton();
		ugNumButton.setDataSet(masterDataSet);
		ugNumButton.setColumnName("UG_NUM");
		ugNumButton.setMargin(new Insets(0, 0, 0, 0));
		ugNumButton.setIcon(new ImageIcon(getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png"))); 
		ugNumPanel.add(ugNumButton, "East");

		ugNameLabel = new JLabel();
		ugNameLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NAME"));
		masterPanel.add(ugNameLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		ugNameField = new JdbTextField();
		ugNameField.setDataSet(masterDataSet);
		ugNameField.setColumnName("UG_NAME");
		ugNameField.setEditable(false);
		// Spans columns 5 and 6, so the name field also covers the spacer column of the first row.
		masterPanel.add(ugNameField, new GridBagConstraints(5, 2, 2,
				1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoPanel = new JPanel();
		GridBagLayout layout2 = new GridBagLayout();
		layout2.rowHeights = new int[5];
		layout2.rowHeights[0] = 5;
		layout2.rowHeights[2] = 5;
		layout2.rowHeights[4] = 5;
		layout2.columnWidths = new int[10];
		layout2.columnWidths[0] = 5;
		layout2.columnWidths[3] = 5;
		layout2.columnWidths[6] = 5;
		layout2.columnWidths[9] = 5;
		basicInfoPanel.setLayout(layout2);

		// Tabs are added in display order: basic info first, then remarks.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("SQN.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1,
				1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2,
				1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("SQN.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1,
				3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2,
				3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("SQN.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4,
				3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5,
				3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		execTimeLabel = new JLabel();
		execTimeLabel
				.setText(DataModel.getDefault().getLabel("SQN.EXEC_TIME"));
		basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7,
				3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		execTimeField = new JdbTextField();
		execTimeField.setDataSet(masterDataSet);
		execTimeField.setEditable(false);
		execTimeField.setColumnName("EXEC_TIME");
		basicInfoPanel.add(execTimeField, new GridBagConstraints(8,
				3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoFillerPanel = new JPanel();
		// Filler in the last row with weighty 1.0 and fill 1 (BOTH) takes the spare height,
		// keeping the fields at the top of the tab.
		basicInfoPanel.add(basicInfoFillerPanel,
				new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, 10, 1,
						new Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());

		detailPane.addTab(DataModel.getDefault().getCaption("SQN.REMARKS"),
				null, remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction takes the button text from the action's name, which is the same caption set
		// just above, so the order of setText and setAction does not change what is shown.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);

		// Separators group the menu into confirm/redo, check/uncheck, suspend/resume, abolish and
		// run.
		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		extOpMenu.addSeparator();

		runMenuItem = new JMenuItem();
		runMenuItem.setAction(executeAction);
		runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		extOpMenu.add(runMenuItem);

		westFooterPanel = new JPanel();
		formFooterPanel.add(westFooterPanel, BorderLayout.WEST);

		progressLabel = new JdbLabel();
		westFooterPanel.add(progressLabel);
		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		// Shown in red beside the progress text only when showRowStatus finds the row suspended;
		// cancelledLabel works the same way for CANCELLED.
		suspendedLabel.setForeground(SystemColor.red);
		westFooterPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.red);
		westFooterPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		eastFooterPanel = new JPanel();
		// Sixteen columns with 5-pixel gaps between the operator, checker and executor groups in
		// the footer.
		GridBagLayout layout = new GridBagLayout();
		layout.rowHeights = new int[3];
		layout.rowHeights[0] = 5;
		layout.rowHeights[2] = 5;
		layout.columnWidths = new int[16];
		layout.columnWidths[0] = 5;
		layout.columnWidths[3] = 5;
		layout.columnWidths[5] = 5;
		layout.columnWidths[8] = 5;
		layout.columnWidths[10] = 5;
		layout.columnWidths[13] = 5;
		layout.columnWidths[15] = 5;
		eastFooterPanel.setLayout(layout);

		formFooterPanel.add(eastFooterPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		eastFooterPanel.add(oprLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		eastFooterPanel.add(oprNumLabel, new GridBagConstraints(2,
				1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		eastFooterPanel.add(oprNameLabel, new GridBagConstraints(4,
				1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		eastFooterPanel.add(chkrLabel, new GridBagConstraints(6, 1,
				1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		eastFooterPanel.add(chkrNumLabel, new GridBagConstraints(7, 1,
				1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		eastFooterPanel.add(chkrNameLabel,
				new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		extrLabel = new JLabel();
		eastFooterPanel.add(extrLabel, new GridBagConstraints(11,
				1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

		extrNumLabel = new JdbLabel();
		extrNumLabel.setDataSet(masterDataSet);
		extrNumLabel.setColumnName("EXTR_NUM");
		eastFooterPanel.add(extrNumLabel, new GridBagConstraints(
				12, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		extrNameLabel = new JdbLabel();
		eastFooterPanel.add(extrNameLabel,
				new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		extrNameLabel.setDataSet(masterDataSet);
		extrNameLabel.setColumnName("EXTR_NAME");

		summaryTtlQtyLabel = new JLabel();
		summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel(
				"TTL_QTY"));
		detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		qtySumLabel = new JdbLabel();
		// Initial text shown until the bound QTY_SUM value is displayed.
		qtySumLabel.setText("0");
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		summarySpacerPanel = new JPanel();
		detailSummaryExtendedPanel.add(summarySpacerPanel,
				new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, 10, 1,
						new Insets(0, 0, 0, 0), 0, 0));

		// Four columns with 5-pixel edges around the total quantity label and value.
		GridBagLayout footerLayout = new GridBagLayout();
		footerLayout.columnWidths = new int[4];
		footerLayout.columnWidths[0] = 5;
		footerLayout.columnWidths[3] = 5;
		footerExtendedPanel.setLayout(footerLayout);

		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
				"TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		ttlQtySumLabel = new JdbLabel();
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		footerSpacerPanel = new JPanel();
		footerExtendedPanel.add(footerSpacerPanel,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Adds pickers to the UG_NUM, OPR_NUM, CHKR_NUM and EXTR_NUM filter conditions; a pick returns
	 * one number as a String, several as a String[], and false when the dialog is cancelled.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[]{"UG_NUM","OPR_NUM","CHKR_NUM","EXTR_NUM"}, 
				new ConditionValuePickable(){

					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> variantHolder) {

						Object object = null;
						
						String colName = conditionItem.name;
						
						// Owner id from the consumer environment, passed to the personnel dialog
						// to limit the choices.
						BigDecimal ownerId = 
							(BigDecimal)Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID");
						
						if(colName.equals("UG_NUM")) {
							
							initConditionTree();
							
							// Opened with the shared owner and unit type filter; the two true
							// arguments are the options used for picking filter values, where more
							// than one record may come back.
							RecordSet recordSet = new SysUnitGroupFrame().select(
									SupplyQuotaNoteFrame.this, conditionTree, true, true);
							
							if(recordSet != null) {
								int n = recordSet.recordCount();
								
								// With more than one record the numbers go into an array; a single
								// record gives a plain string, so the condition receives one value
								// instead of a list.
								if(n > 1) {
									String[] nums = new String[n];
									
									for(int i = 0; i < n; i++) 
										nums[i] = recordSet.
											getRecord(i).getField("UG_NUM").getString();
									
									object = nums;
								}
								else
									object = recordSet.getRecord(0).getField("UG_NUM").getString();
							}
						}
						else if(colName.equals("OPR_NUM") || 
								colName.equals("CHKR_NUM") || 
								colName.equals("EXTR_NUM")) {
							
							// The same personnel dialog serves operator, checker and executor
							// conditions.
							RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
									SupplyQuotaNoteFrame.this, ownerId, "US", null, true, true);
							
							if(recordSet != null) {
								int n = recordSet.recordCount();
								
								if(n > 1) {
									String[] nums = new String[n];
									
									for(int i = 0; i < n; i++) 
										nums[i] = recordSet.
											getRecord(i).getField("PRSNL_NUM").getString();
									
									object = nums;
								}
								else
									object = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
							}
						}
						
						// The holder is left unchanged when nothing was picked, and the false
						// return tells the caller there is no new value.
						if(object != null)
							variantHolder.value = object;
	
						return object != null;
					}
				});
	}

	/**
	 * Builds the shared filter once on first use: OWNER_ID equal to the current owner AND
	 * UNIT_TYPE equal to "VE"; later calls reuse it, so the owner read here stays in effect for
	 * this frame.
	 */
	private void initConditionTree() {
		if(conditionTree == null) {
			conditionTree = new ConditionTree();
			// An AND root means both leaf conditions added below must hold.
			conditionTree.setRoot(new ConditionJointNode("AND"));
			// 1: number node
			ConditionLeafNode ownerIdNode = new ConditionLeafNode(
					"OWNER_ID", 1, "=");
			ownerIdNode.setNumber((BigDecimal)Consumer.getDefaultConsumer().
					getEnv("OWNER_ID"));
			conditionTree.addChildLast(conditionTree.getRoot(), ownerIdNode);
			// 22: string node
			ConditionLeafNode unitTypeNode = new ConditionLeafNode(
					"UNIT_TYPE", 22, "=");
			unitTypeNode.setString("VE");
			conditionTree.addChildLast(conditionTree.getRoot(), unitTypeNode);
		}
	}
}
