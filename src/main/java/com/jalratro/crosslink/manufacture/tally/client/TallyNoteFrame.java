/*
 * Drives a master-detail Swing form for tally notes: a master row naming a manufacture order, work
 * group and product class, and detail rows pairing a worker with a sub work procedure, work
 * points, quantity and value. Column listeners resolve typed or picked codes through remote
 * lookups and copy ids and names into the row. Changes to quantity and work points recompute the
 * detail value from a configured unit price. Workflow commands (confirm, redo, check, uncheck,
 * suspend, resume, abolish) are enabled per row by progress code, flags and privileges.
 * executeAction invokes the matching TallyNote method over RMI for one or several selected rows
 * and then reloads them, while prepareData gathers codes and parameters that prepared loads into
 * the lookup datasets.
 */
package com.jalratro.crosslink.manufacture.tally.client;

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
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.manufacture.config.client.SubWorkProcedureFrame;
import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;
import com.jalratro.crosslink.manufacture.document.client.WorkGroupFrame;
import com.jalratro.crosslink.manufacture.document.intf.WorkGroup;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.manufacture.tally.intf.TallyNote;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * Frame specialised for TallyNote entities. The seven action fields below are shared by the menu
 * items and by showRowStatus, which sets their enabled state. Each action passes itself to
 * executeAction, so its class selects the remote operation.
 */
public class TallyNoteFrame extends MasterDetailFrame {
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Caches the record a picker dialog returned, so the matching column validator can reuse it
	 * instead of a remote lookup when the entered number is unchanged. The work group, product
	 * class, worker and sub work procedure caches are cleared after each successful apply.
	 * mfoRecord is kept after success and cleared only on failure.
	 */
	private Record mfoRecord = null;
	private Record workGroupRecord = null;
	private Record prodClsRecord = null;
	private Record workerRecord = null;
	private Record swpRecord = null;

	// Guards against re-entrant recalculation while a detail value is being set.
	private String currentColumnName = null;

	/**
	 * Multiplier for detail values; it stays at one unless prepared parses WORK_POINT_UNIT_PRICE
	 * successfully.
	 */
	private java.math.BigDecimal workPointUnitPrice = BigDecimal.ONE;

	/**
	 * Length in days of the default document-date filter. Any value not above zero leaves
	 * initializeFilter without effect, and the field stays -1 when the parameter is missing or not
	 * an integer.
	 */
	private int defaultDaysInDocFilter = -1;

	/**
	 * Binds one picker to three filter conditions. MFO_NUM opens the manufacture order selector,
	 * and OPR_NUM and CHKR_NUM open the owner personnel selector for the session's OWNER_ID.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "MFO_NUM", "OPR_NUM", "CHKR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem, VariantHolder<Object> targetHolder) {
						Object value = null;
						if (conditionItem.name.equals("MFO_NUM")) {
							RecordSet rs;
							// A null record set means the selector was closed without a choice, so
							// value stays null and nothing is written.
							if ((rs = new ManufactureOrderFrame().select(TallyNoteFrame.this, null, false,
									true)) != null)
								value = rs.getRecord(0).getField("MFO_NUM").getString();
						} else if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("CHKR_NUM")) {
							RecordSet rs;
							if ((rs = SysOwnerPersonnelSelectDialog.select(TallyNoteFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true,
									true)) != null) {
								// When several people are selected the condition receives a String
								// array of their numbers, e.g. three picks give an array of three
								// PRSNL_NUM values; a single pick gives a plain String.
								if (rs.recordCount() > 1) {
									String[] values = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++)
										values[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
									value = values;
								} else {
									value = rs.getRecord(0).getField("PRSNL_NUM").getString();
								}
							}
						}

						// targetHolder is written only on a successful pick, and the return value
						// tells the caller whether anything was chosen.
						if (value != null)
							targetHolder.value = value;

						return value != null;
					}
				});
	}

	/**
	 * Lays out and binds the form through jbInit. An exception there is printed and construction
	 * continues. pack then sizes the window from the preferred sizes set in jbInit, replacing the
	 * bounds given just before.
	 */
	public TallyNoteFrame() {
		setBounds(0, 0, 730, 660);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// Makes the order-number caption a hyperlink. The edit listener fills UNIT_ID, UNIT_CODE
		// and UNIT_NAME from the session environment on every inserted master row.
		UIHelper.enableHyperlink(this.mfoNumLabel, true);
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Declares the entity class and key columns used by the base frame, then collects the code
	 * tables and parameters this form needs. The returned two-element array is what prepared casts
	 * and unpacks.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = TallyNote.class;
		this.keyColumns = new String[] { "UNIT_ID", "TLN_NUM" };
		// Each detail row is keyed by its worker number and sub work procedure number, so that
		// pair identifies a row within a note's details.
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "WORKER_NUM", "SWP_NUM" });

		// A missing or non-integer parameter throws here and is swallowed, leaving
		// defaultDaysInDocFilter at -1.
		try {
			this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		// Index 0 holds the BOOLEAN code table and index 1 the TLN_PROG code table; prepared reads
		// them in this order.
		RecordSet[] result = new RecordSet[2];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("TLN_PROG");
		// Both flags come from pattern tables looked up under the key TLN with a null default, and
		// BoolStr turns the found text into a boolean.
		this.negativeQtyAllowed = BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
						.get(new String[] { "TLN" }, null));
		// Registers the note-number field with the DOC_NUMBER_EDITABLE flag. jbInit makes the
		// field read-only before this runs.
		this.masterComponents.put(this.tlnNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "TLN" }, null)));
		return result;
	}

	/**
	 * Loads the boolean and progress code tables into the storage datasets behind the description
	 * pick lists. This lets EFFECTIVE_DESC, SUSPENDED_DESC, CANCELLED_DESC and PROGRESS_DESC
	 * resolve codes to text.
	 */
	protected void prepared(Object preparedData) {
		RecordSet[] ras = (RecordSet[]) preparedData;

		DataSetHelper.loadFromRecordSet(this.boolCodeDataSet, ras[0]);
		DataSetHelper.loadFromRecordSet(this.progressCodeDataSet, ras[1]);

		// Status labels start hidden; showRowStatus shows them for each row.
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// A missing or unparsable WORK_POINT_UNIT_PRICE is ignored and the unit price stays at
		// one.
		try {
			this.workPointUnitPrice = new BigDecimal(SysParameterHelper.getValue("WORK_POINT_UNIT_PRICE"));
		} catch (Exception e) {
		}
	}

	/**
	 * Each flag is the result of one privilege check against the unknown unit id. The shared
	 * errorHolder is overwritten by each call, so only the last message survives.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "TALLY_NOTE_VIEW", Global.UNKNOWN_ID, errorHolder);
		this.canInsert = SysUserPaHelper.validate(null, "TALLY_NOTE_ADD", Global.UNKNOWN_ID, errorHolder);
		this.canModify = SysUserPaHelper.validate(null, "TALLY_NOTE_MODIFY", Global.UNKNOWN_ID, errorHolder);
		this.canDelete = SysUserPaHelper.validate(null, "TALLY_NOTE_DELETE", Global.UNKNOWN_ID, errorHolder);
	}

	/**
	 * After the base status update, an empty list with no new row being edited leaves no current
	 * note, so every workflow action is disabled.
	 */
	protected void showStatus() {
		super.showStatus();

		if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
		}
	}

	/**
	 * Editing is allowed only for a note at progress PG that is neither suspended nor cancelled;
	 * e.g. a note at CN returns false.
	 */
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled)
			return true;

		return false;
	}

	/**
	 * Deletion accepts progress PG or CN, one code more than canModifyRow, with the same suspended
	 * and cancelled exclusions.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled)
			return true;

		return false;
	}

	/**
	 * Decides which workflow actions apply to the current selection. With unsaved changes all stay
	 * disabled, with one selected row the current master row decides, and with several rows each
	 * action must be allowed for every selected row.
	 */
	protected void showRowStatus() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		// The red footer labels follow the current row's flags, even when several rows are
		// selected.
		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;

		// While the form has unsaved changes, every action flag stays false.
		if (!this.isModified()) {
			VariantHolder functionIdHolder = new VariantHolder();
			// All privilege checks use the unknown unit id rather than the row's UNIT_ID, and they
			// share functionIdHolder.
			BigDecimal unitId = Global.UNKNOWN_ID;
			if (this.listTable.getSelectedRowCount() > 1) {
				// Walking the selected rows moves the dataset cursor, so dataset events are
				// disabled and masterLoading is raised during the walk. The finally block restores
				// the row, the events and the flag even if a check throws.
				boolean oldMasterLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int oldRow = this.masterDataSet.getRow();
				try {
					int[] rows = this.listTable.getSelectedRows();
					// Every flag starts true and is ANDed with each row's conditions. For example,
					// one PG row plus one CN row leaves confirm, redo, check and uncheck false,
					// while suspend and abolish can still be true.
					confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = suspendEnabled = resumeEnabled = abolishEnabled = true;
					for (int row : rows) {
						this.masterDataSet.goToRow(row);
						String rowProgress = this.masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

						confirmEnabled = confirmEnabled && rowProgress.equals("PG") && !rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_CONFIRM", unitId, functionIdHolder);
						redoEnabled = redoEnabled && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_REDO", unitId, functionIdHolder);
						checkEnabled = checkEnabled && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_CHECK", unitId, functionIdHolder);
						uncheckEnabled = uncheckEnabled && rowProgress.equals("CK") && !rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_UNCHECK", unitId, functionIdHolder);
						suspendEnabled = suspendEnabled && !rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_SUSPEND", unitId, functionIdHolder);
						resumeEnabled = resumeEnabled && rowSuspended && !rowCancelled
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_RESUME", unitId, functionIdHolder);
						// Abolish needs progress PG, CN or CK with no suspension or cancellation,
						// so a single row at any other progress blocks it for the whole selection.
						abolishEnabled = abolishEnabled && !rowSuspended && !rowCancelled
								&& (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK"))
								&& SysUserPaHelper.validate(null, "TALLY_NOTE_ABOLISH", unitId, functionIdHolder);
					}
				} finally {
					this.masterDataSet.goToRow(oldRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = oldMasterLoading;
				}
			} else {
				// A single selection applies the same rules to the current row alone. For example,
				// a CK row that is not suspended can enable uncheck, suspend and abolish, subject
				// to privileges.
				confirmEnabled = progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper.validate(null,
						"TALLY_NOTE_CONFIRM", unitId, functionIdHolder);
				redoEnabled = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_REDO", unitId, functionIdHolder);
				checkEnabled = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_CHECK", unitId, functionIdHolder);
				uncheckEnabled = progress.equals("CK") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_UNCHECK", unitId, functionIdHolder);
				suspendEnabled = !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_SUSPEND", unitId, functionIdHolder);
				resumeEnabled = suspended && !cancelled
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_RESUME", unitId, functionIdHolder);
				abolishEnabled = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
						&& SysUserPaHelper.validate(null, "TALLY_NOTE_ABOLISH", unitId, functionIdHolder);
			}
		}

		this.confirmAction.setEnabled(!confirmEnabled);
		this.confirmAction.setEnabled(confirmEnabled);
		this.redoAction.setEnabled(!redoEnabled);
		this.redoAction.setEnabled(redoEnabled);
		this.checkAction.setEnabled(!checkEnabled);
		this.checkAction.setEnabled(checkEnabled);
		this.uncheckAction.setEnabled(!uncheckEnabled);
		this.uncheckAction.setEnabled(uncheckEnabled);
		this.suspendAction.setEnabled(!suspendEnabled);
		this.suspendAction.setEnabled(suspendEnabled);
		this.resumeAction.setEnabled(!resumeEnabled);
		this.resumeAction.setEnabled(resumeEnabled);
		this.abolishAction.setEnabled(!abolishEnabled);
		this.abolishAction.setEnabled(abolishEnabled);
	}

	/**
	 * Pre-fills the document-date range when a positive day count is configured, skipping either
	 * column the condition set lacks. TO_DATE becomes today and FROM_DATE goes back the count
	 * minus one days, so both ends are included.
	 */
	protected void initializeFilter(DataSet condition) {
		if (this.defaultDaysInDocFilter > 0) {
			Calendar currentTime = Calendar.getInstance();

			String columnName = "DOC_DATE#TO_DATE";
			if (condition.hasColumn(columnName) != null)
				condition.setDate(columnName, new Date(currentTime.getTimeInMillis()));

			columnName = "DOC_DATE#FROM_DATE";
			if (condition.hasColumn(columnName) != null) {
				// The minus one keeps the range at exactly defaultDaysInDocFilter calendar days.
				// For example, 7 gives a from-date six days before today, and 1 gives today.
				currentTime.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
				condition.setDate(columnName, new Date(currentTime.getTimeInMillis()));
			}
		}
	}

	/**
	 * Registers the current note with the print helper before a report runs. A failed registration
	 * aborts with the helper's message as a RuntimeException.
	 */
	protected void prepareReport() {
		VariantHolder errorHolder = new VariantHolder();
		if (!DocPrintHelper.register("TLN", this.masterDataSet.getBigDecimal("UNIT_ID"),
				this.masterDataSet.getString("TLN_NUM"), errorHolder))
			throw new RuntimeException((String) errorHolder.value);
	}

	/**
	 * The report's detailIndex property is one-based, so a value of 1 selects the first detail
	 * dataset. A missing or non-numeric property fails in parseInt.
	 */
	protected Object buildReportDataSource(String reportId) {
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("TLN", reportId, "detailIndex")) - 1);
	}

	/**
	 * An empty MFO_NUM, WG_NUM or PROD_CLS_CODE fails the save, and the exception carries the
	 * field to focus. The checks run in that order, so only the first missing one is reported.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (row.getString("MFO_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("MFO_NUM"), this.mfoNumField);

		if (row.getString("WG_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("WG_NUM"), this.wgNumField);

		if (row.getString("PROD_CLS_CODE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), this.prodClsCodeField);
	}

	/**
	 * Only the main detail dataset is checked, and each of the five columns must be non-null, with
	 * the detail table as the component to focus. WORKER_ID and SWP_ID are set by the number
	 * validators, so a row whose numbers never resolved fails here.
	 */
	protected void validateDetail(DataSet detail, ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (detail == this.detailDataSet) {
			if (row.isNull("WORKER_ID"))
				throw new ColumnRequiredException(row.getColumn("WORKER_ID"), this.detailTable);

			if (row.isNull("SWP_ID"))
				throw new ColumnRequiredException(row.getColumn("SWP_ID"), this.detailTable);

			if (row.isNull("WORK_PNT"))
				throw new ColumnRequiredException(row.getColumn("WORK_PNT"), this.detailTable);

			if (row.isNull("QTY"))
				throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);

			if (row.isNull("VAL"))
				throw new ColumnRequiredException(row.getColumn("VAL"), this.detailTable);
		}
	}

	/**
	 * Runs one workflow operation on the current note, or on every selected note, through the
	 * frame's worker, then reloads the affected rows in the hook. The selection and current
	 * internal row are captured first because both the work and the hook move the cursor.
	 */
	private void executeAction(final Action action) {
		final int[] selectedRows = this.listTable.getSelectedRows();
		final long currentRow = this.masterDataSet.getInternalRow();
		// internalRows is non-null only for a multi-row selection, and it serves as the flag
		// choosing the batch path in both the work and the hook.
		final long[] internalRows = (selectedRows.length > 1) ? new long[selectedRows.length] : null;
		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// The action's class picks the TallyNote method name; the actions passed in are
				// this frame's own action fields.
				String operationName = "";
				if (action instanceof TallyNoteFrame.ConfirmAction)
					operationName = "confirm";
				else if (action instanceof TallyNoteFrame.RedoAction)
					operationName = "redo";
				else if (action instanceof TallyNoteFrame.CheckAction)
					operationName = "check";
				else if (action instanceof TallyNoteFrame.UncheckAction)
					operationName = "uncheck";
				else if (action instanceof TallyNoteFrame.SuspendAction)
					operationName = "suspend";
				else if (action instanceof TallyNoteFrame.ResumeAction)
					operationName = "resume";
				else if (action instanceof TallyNoteFrame.AbolishAction)
					operationName = "abolish";

				// Each name must match a TallyNote method taking a key, a result holder and an
				// error holder. Reflection lets one code path serve all seven operations.
				Method method = TallyNote.class.getMethod(operationName,
						new Class[] { Object.class, VariantHolder.class, VariantHolder.class });

				VariantHolder resultHolder = new VariantHolder();
				VariantHolder errorHolder = new VariantHolder();

				// A fresh RMI stub bound to the default consumer's session is made on each run.
				TallyNote target = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(TallyNote.class);

				if (internalRows != null) {
					boolean oldMasterLoading = TallyNoteFrame.this.masterLoading;
					TallyNoteFrame.this.masterLoading = true;
					TallyNoteFrame.this.masterDataSet.enableDataSetEvents(false);
					Object[] results = new Object[internalRows.length];
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Records the internal row id of each selected row so the hook can
							// return to the same rows after reloading, without relying on view
							// positions.
							TallyNoteFrame.this.masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = TallyNoteFrame.this.masterDataSet.getInternalRow();

							// A new three-slot array, with only its first slot pre-created, is
							// handed to each call so that every entry in results stays separate.
							TransientRecordSet[] ras = new TransientRecordSet[3];
							ras[0] = new TransientRecordSet();
							resultHolder.value = ras;
							// A false return raises RemoteException with the error holder's
							// message, ending the loop at that row; the finally block still
							// restores the cursor, events and flag.
							if (!((Boolean) method.invoke(target, new Object[] { TallyNoteFrame.this.buildKey(),
									resultHolder, errorHolder })) != false)
								throw new RemoteException((String) errorHolder.value);

							results[i] = resultHolder.value;
						}
					} finally {
						// The cursor returns by internal row, matching the position captured
						// before the work began.
						TallyNoteFrame.this.masterDataSet.goToInternalRow(currentRow);
						TallyNoteFrame.this.masterLoading = oldMasterLoading;
						TallyNoteFrame.this.masterDataSet.enableDataSetEvents(true);
					}
					return results;
				}

				// Single-row path: the same call is made on the current row, and its result array
				// is returned directly.
				TransientRecordSet[] result = new TransientRecordSet[3];
				result[0] = new TransientRecordSet();
				resultHolder.value = result;
				if (!((Boolean) method.invoke(target,
						new Object[] { TallyNoteFrame.this.buildKey(), resultHolder, errorHolder })) != false)
					throw new RemoteException((String) errorHolder.value);
				return resultHolder.value;
			}
		});

		// The hook removes itself before anything else, then loads each returned record-set array
		// into its row.
		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				TallyNoteFrame.this.worker.setHook(null);

				if (internalRows != null) {
					boolean oldMasterLoading = TallyNoteFrame.this.masterLoading;
					TallyNoteFrame.this.masterLoading = true;
					TallyNoteFrame.this.masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							TallyNoteFrame.this.masterDataSet.goToInternalRow(internalRows[i]);
							// results[i] belongs to internalRows[i], because both were filled in
							// the same loop order.
							TallyNoteFrame.this.loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}

					} finally {
						TallyNoteFrame.this.masterDataSet.goToInternalRow(currentRow);
						TallyNoteFrame.this.masterLoading = oldMasterLoading;
						TallyNoteFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					TallyNoteFrame.this.loadEntity((RecordSet[]) result);
				}

				// showStatus refreshes the enabled actions from the reloaded progress and flags.
				TallyNoteFrame.this.showStatus();
			}
		});
		this.worker.start();
	}

	/**
	 * Recomputes a detail row's value when WORK_PNT or QTY changes. The guard is reset in finally,
	 * so an exception cannot leave later recalculations blocked.
	 */
	private void recalcDetailValue(Column column) {
		if (this.currentColumnName != null)
			return;
		this.currentColumnName = column.getColumnName();
		try {
			DataSet dataSet = column.getDataSet();
			// Only the two input columns of the main detail dataset lead to a recalculation; any
			// other column or dataset falls through untouched.
			if ((dataSet == this.detailDataSet) && (this.currentColumnName.equals("WORK_PNT")
					|| this.currentColumnName.equals("QTY"))) {
				// With both inputs present, the value is unit price times work points times
				// quantity, computed in double; e.g. 1 × 2.5 × 4 = 10. If either input is null,
				// VAL is set to zero.
				if ((!dataSet.isNull("WORK_PNT")) && (!dataSet.isNull("QTY")))
					dataSet.setBigDecimal("VAl",
							new BigDecimal(this.workPointUnitPrice.doubleValue()
									* dataSet.getBigDecimal("WORK_PNT").doubleValue()
									* dataSet.getBigDecimal("QTY").doubleValue()));
				else
					dataSet.setBigDecimal("VAL", BigDecimal.ZERO);
			}
		} finally {
			this.currentColumnName = null;
		}
	}

	/**
	 * Boolean code table behind the EFFECTIVE, SUSPENDED and CANCELLED description pick lists;
	 * filled in prepared.
	 */
	private StorageDataSet boolCodeDataSet;

	/**
	 * Progress code table behind PROGRESS_DESC; filled in prepared.
	 */
	private StorageDataSet progressCodeDataSet;

	private JPanel basicInfoPanel;

	private JPanel basicInfoFillerPanel;

	private JLabel ttlValLabel;

	private JdbTextField ttlValField;

	private JPanel remarksPanel;

	private JPanel footerOperatorPanel;

	private JPanel footerStatusPanel;

	private JdbLabel progressDescLabel;

	/**
	 * Red footer markers shown when the current row is cancelled or suspended; showRowStatus
	 * toggles them.
	 */
	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	/**
	 * Menu entries bound to the workflow actions, so enabling or disabling an action does the same
	 * to its item.
	 */
	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem abolishMenuItem;

	/**
	 * Note-number field, made read-only in jbInit and registered in masterComponents with the
	 * DOC_NUMBER_EDITABLE flag.
	 */
	private JdbTextField tlnNumField;

	private JLabel tlnNumLabel;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	/**
	 * Caption shown as a hyperlink; the double-click that opens the order is handled on
	 * mfoNumField.
	 */
	private JLabel mfoNumLabel;

	private JdbButton mfoNumButton;

	private JPanel mfoNumPanel;

	private JdbTextField mfoNumField;

	private JLabel wgNumLabel;

	private JdbButton wgNumButton;

	private JPanel wgNumPanel;

	private JdbTextField wgNumField;

	private JLabel wgNameLabel;

	private JdbTextField wgNameField;

	private JLabel prodClsCodeLabel;

	private JdbButton prodClsCodeButton;

	private JPanel prodClsCodePanel;

	private JdbTextField prodClsCodeField;

	private JLabel prodNameLabel;

	private JdbTextField prodNameField;

	private JLabel summaryQtyTitleLabel;

	/**
	 * Shows the detail dataset's QTY_SUM aggregate.
	 */
	private JdbLabel qtySumLabel;

	private JLabel summaryValTitleLabel;

	/**
	 * Shows the detail dataset's VAL_SUM aggregate.
	 */
	private JdbLabel valSumLabel;

	private JdbLabel oprNumLabel;

	private JLabel chkrLabel;

	private JdbLabel chkrNameLabel;

	private JPanel summaryFillerPanel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JdbTextField ttlQtyField;

	private JLabel ttlQtyLabel;

	private JLabel ttlValFooterLabel;

	/**
	 * Footer label bound to the master TTL_VAL_SUM aggregate, totalling value across the listed
	 * notes.
	 */
	private JdbLabel valSumFooterLabel;

	private JPanel footerFillerPanel;

	private JLabel ttlQtyFooterLabel;

	/**
	 * Footer label bound to the master TTL_QTY_SUM aggregate, totalling quantity across the listed
	 * notes.
	 */
	private JdbLabel qtySumFooterLabel;

	/**
	 * Builds the master and detail column models and opens both datasets, then lays out fields,
	 * tabs, menu items and footer. Column listeners are attached before each dataset is given its
	 * columns and opened.
	 */
	private void jbInit() throws Exception {
		this.boolCodeDataSet = new StorageDataSet();
		this.progressCodeDataSet = new StorageDataSet();
		// Hidden columns carry the ids and codes that listeners and validators write, while
		// visible columns show numbers and names.
		Column tlnUnitId = new Column();
		tlnUnitId.setModel("TLN.UNIT_ID");
		tlnUnitId.setVisible(0);
		Column tlnUnitCode = new Column();
		tlnUnitCode.setModel("SYS_UNIT.UNIT_CODE");
		tlnUnitCode.setVisible(0);
		Column tlnUnitName = new Column();
		tlnUnitName.setModel("SYS_UNIT.UNIT_NAME");
		tlnUnitName.setVisible(0);
		Column tlnNum = new Column();
		tlnNum.setModel("TLN.TLN_NUM");
		Column docDate = new Column();
		docDate.setModel("TLN.DOC_DATE");
		Column mfoNum = new Column();
		mfoNum.setModel("TLN.MFO_NUM");
		// The custom edit listener opens a picker and caches the chosen record. The change
		// listener then validates typed or picked numbers against that cache.
		mfoNum.addColumnCustomEditListener(new MasterDataSetMfoNumColumnCustomEditListener());
		mfoNum.addColumnChangeListener(new MasterDataSetMfoNumColumnChangeListener());
		mfoNum.setWidth(8);
		Column wgId = new Column();
		wgId.setModel("TLN.WG_ID");
		wgId.setVisible(0);
		Column wgNum = new Column();
		wgNum.setModel("WRK_GRP.WG_NUM");
		wgNum.addColumnCustomEditListener(new MasterDataSetWgNumColumnCustomEditListener());
		wgNum.addColumnChangeListener(new MasterDataSetWgNumColumnChangeListener());
		Column wgName = new Column();
		wgName.setModel("WRK_GRP.WG_NAME");
		Column prodClsId = new Column();
		prodClsId.setModel("TLN.PROD_CLS_ID");
		prodClsId.setVisible(0);
		Column prodClsCode = new Column();
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsCode.addColumnCustomEditListener(new MasterDataSetProdClsCodeColumnCustomEditListener());
		prodClsCode.addColumnChangeListener(new MasterDataSetProdClsCodeColumnChangeListener());
		prodClsCode.setVisible(0);
		Column prodName = new Column();
		prodName.setModel("PROD_CLS.PROD_NAME");
		Column prodQtyDigit = new Column();
		prodQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		prodQtyDigit.setVisible(0);
		Column ttlQty = new Column();
		ttlQty.setModel("TLN.TTL_QTY");
		Column ttlVal = new Column();
		ttlVal.setModel("TLN.TTL_VAL");
		Column tlnOprId = new Column();
		tlnOprId.setModel("TLN.OPR_ID");
		tlnOprId.setVisible(0);
		Column oprNum = new Column();
		oprNum.setModel("OPR.OPR_NUM");
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		Column opTime = new Column();
		opTime.setModel("TLN.OP_TIME");
		Column chkrId = new Column();
		chkrId.setModel("TLN.CHKR_ID");
		chkrId.setVisible(0);
		Column chkrNum = new Column();
		chkrNum.setModel("CHKR.CHKR_NUM");
		Column chkrName = new Column();
		chkrName.setModel("CHKR.CHKR_NAME");
		Column chkTime = new Column();
		chkTime.setModel("TLN.CHK_TIME");
		Column effective = new Column();
		effective.setModel("TLN.EFFECTIVE");
		effective.setVisible(0);
		Column effectiveDesc = new Column();
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// Description columns resolve a code through a pick list. The row's EFFECTIVE value is
		// matched against CODE in the boolean table, and DESCRIPTION is shown.
		effectiveDesc
				.setPickList(new PickListDescriptor(this.boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		Column progress = new Column();
		progress.setModel("TLN.PROGRESS");
		progress.setVisible(0);
		Column progressDesc = new Column();
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		progressDesc
				.setPickList(new PickListDescriptor(this.progressCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
		Column suspended = new Column();
		suspended.setModel("TLN.SUSPENDED");
		suspended.setVisible(0);
		Column suspendedDesc = new Column();
		suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		suspendedDesc
				.setPickList(new PickListDescriptor(this.boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		Column cancelled = new Column();
		cancelled.setModel("TLN.CANCELLED");
		cancelled.setVisible(0);
		Column cancelledDesc = new Column();
		cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		cancelledDesc
				.setPickList(new PickListDescriptor(this.boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
		Column remarks = new Column();
		remarks.setModel("TLN.REMARKS");
		// Sums TTL_QTY across all master rows for the footer. It reuses the TLN.TTL_QTY model
		// under its own name, TTL_QTY_SUM, so it does not clash with the real column.
		Column tlnQtySumCol = new Column();
		tlnQtySumCol.setModel("TLN.TTL_QTY");
		tlnQtySumCol.setColumnName("TTL_QTY_SUM");
		tlnQtySumCol.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		tlnQtySumCol.setCalcType(2);
		Column tlnValSumCol = new Column();
		tlnValSumCol.setModel("TLN.TTL_VAL");
		tlnValSumCol.setColumnName("TTL_VAL_SUM");
		tlnValSumCol.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		tlnValSumCol.setCalcType(2);

		this.masterDataSet
				.setColumns(new Column[] { tlnUnitId, tlnUnitCode, tlnUnitName, tlnNum, docDate, mfoNum, prodClsId,
						prodClsCode, prodName, prodQtyDigit, wgId, wgNum, wgName, ttlQty, ttlVal, tlnOprId, oprNum,
						oprName, opTime, chkrId, chkrNum, chkrName, chkTime, effective, effectiveDesc, progress,
						progressDesc, suspended, suspendedDesc, cancelled, cancelledDesc, remarks, tlnQtySumCol,
						tlnValSumCol });
		// The master dataset is opened with its full column list before the detail columns are
		// built.
		this.masterDataSet.open();

		Column tlnDtlWorkerId = new Column();
		tlnDtlWorkerId.setModel("TLN_DTL.WORKER_ID");
		tlnDtlWorkerId.setVisible(0);
		Column workerNum = new Column();
		workerNum.setModel("WORKER.WORKER_NUM");
		// Custom-editable, so the cell can offer the personnel picker as well as typing a number.
		workerNum.setCustomEditable(true);
		workerNum.addColumnCustomEditListener(new DetailDataSetWorkerNumColumnCustomEditListener());
		workerNum.addColumnChangeListener(new DetailDataSetWorkerNumColumnChangeListener());
		Column workerName = new Column();
		workerName.setModel("WORKER.WORKER_NAME");
		workerName.setEditable(false);
		Column tlnDtlSwpId = new Column();
		tlnDtlSwpId.setModel("TLN_DTL.SWP_ID");
		tlnDtlSwpId.setVisible(0);
		Column swpNum = new Column();
		swpNum.setModel("SWP.SWP_NUM");
		swpNum.setCustomEditable(true);
		swpNum.addColumnCustomEditListener(new DetailDataSetSwpNumColumnCustomEditListener());
		swpNum.addColumnChangeListener(new DetailDataSetSwpNumColumnChangeListener());
		Column swpName = new Column();
		swpName.setModel("SWP.SWP_NAME");
		swpName.setEditable(false);
		// Read-only default work points, copied from the chosen sub work procedure by its number
		// validator.
		Column dfltWorkPnt = new Column();
		dfltWorkPnt.setModel("SWP.DFLT_WORK_PNT");
		dfltWorkPnt.setEditable(false);
		Column workPnt = new Column();
		// Changes to work points and quantity drive recalcDetailValue through these change
		// listeners.
		workPnt.addColumnChangeListener(new DetailDataSetWorkPntColumnChangeListener());
		workPnt.setModel("TLN_DTL.WORK_PNT");
		Column qty = new Column();
		qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		qty.setModel("TLN_DTL.QTY");
		Column val = new Column();
		val.setModel("TLN_DTL.VAL");
		// VAL is read-only in the grid; its value comes from recalcDetailValue.
		val.setEditable(false);
		Column detailRemarks = new Column();
		detailRemarks.setModel("TLN_DTL.REMARKS");
		// Detail aggregates for the summary panel: QTY_SUM and VAL_SUM total the detail rows.
		Column qtySum = new Column();
		qtySum.setModel("TLN_DTL.QTY");
		qtySum.setColumnName("QTY_SUM");
		qtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtySum.setCalcType(2);
		Column valSum = new Column();
		valSum.setModel("TLN_DTL.VAL");
		valSum.setColumnName("VAL_SUM");
		valSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		valSum.setCalcType(2);

		this.detailDataSet.setColumns(new Column[] { tlnDtlWorkerId, workerNum, workerName, tlnDtlSwpId, swpNum,
				swpName, dfltWorkPnt, workPnt, qty, val, detailRemarks, qtySum, valSum });
		this.detailDataSet.open();

		// The window title, and the captions and labels below, come from the default data model.
		setTitle(DataModel.getDefault().getCaption("TLN"));
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.detailSummaryExtendedPanel.setLayout(gridBagLayout6);
		this.formFooterPanel.setLayout(new BorderLayout());
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout5.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.masterPanel.setLayout(gridBagLayout5);
		// Table panes are sized in multiples of row height, so they follow the font; e.g. the list
		// pane is 12 by 10 row heights.
		this.listTablePane.setPreferredSize(
				new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		this.detailTablePane.setPreferredSize(
				new Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
		this.tlnNumLabel = new JLabel();
		this.tlnNumLabel.setText(DataModel.getDefault().getLabel("TLN.TLN_NUM"));
		this.masterPanel.add(this.tlnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.tlnNumField = new JdbTextField();
		this.tlnNumField.setDataSet(this.masterDataSet);
		// Read-only here; prepareData registers this field with the configurable editability flag.
		this.tlnNumField.setEditable(false);
		this.tlnNumField.setColumnName("TLN_NUM");
		this.tlnNumField.setColumns(8);
		this.masterPanel.add(this.tlnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel("TLN.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(8);
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.mfoNumLabel = new JLabel();
		this.mfoNumLabel.setForeground(SystemColor.activeCaption);
		this.mfoNumLabel.setText(DataModel.getDefault().getLabel("TLN.MFO_NUM"));
		this.masterPanel.add(this.mfoNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.mfoNumPanel = new JPanel();
		BorderLayout borderLayout6 = new BorderLayout();
		this.mfoNumPanel.setLayout(borderLayout6);
		this.masterPanel.add(this.mfoNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.mfoNumField = new JdbTextField();
		this.mfoNumField.setColumns(8);
		this.mfoNumField.setDataSet(this.masterDataSet);
		this.mfoNumField.setColumnName("MFO_NUM");
		// Double-clicking the order number opens that manufacture order.
		this.mfoNumField.addMouseListener(new MfoNumFieldMouseListener());
		this.mfoNumPanel.add(this.mfoNumField);
		this.mfoNumButton = new JdbButton();
		this.mfoNumButton.setDataSet(this.masterDataSet);
		this.mfoNumButton.setColumnName("MFO_NUM");
		this.mfoNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.mfoNumButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.mfoNumPanel.add(this.mfoNumButton, "East");
		this.wgNumLabel = new JLabel();
		this.wgNumLabel.setForeground(SystemColor.activeCaption);
		this.wgNumLabel.setText(DataModel.getDefault().getLabel("WRK_GRP.WG_NUM"));
		this.masterPanel.add(this.wgNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.wgNumPanel = new JPanel();
		BorderLayout borderLayout7 = new BorderLayout();
		this.wgNumPanel.setLayout(borderLayout7);
		this.masterPanel.add(this.wgNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.wgNumField = new JdbTextField();
		this.wgNumField.setDataSet(this.masterDataSet);
		this.wgNumField.setColumnName("WG_NUM");
		this.wgNumPanel.add(this.wgNumField);
		this.wgNumButton = new JdbButton();
		this.wgNumButton.setDataSet(this.masterDataSet);
		this.wgNumButton.setColumnName("WG_NUM");
		this.wgNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.wgNumButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.wgNumPanel.add(this.wgNumButton, "East");
		this.wgNameLabel = new JLabel();
		this.wgNameLabel.setText(DataModel.getDefault().getLabel("WRK_GRP.WG_NAME"));
		this.masterPanel.add(this.wgNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.wgNameField = new JdbTextField();
		this.wgNameField.setDataSet(this.masterDataSet);
		this.wgNameField.setColumnName("WG_NAME");
		this.wgNameField.setEditable(false);
		this.masterPanel.add(this.wgNameField, new GridBagConstraints(5, 2, 4, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.prodClsCodeLabel = new JLabel();
		this.prodClsCodeLabel.setForeground(SystemColor.activeCaption);
		this.prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		this.masterPanel.add(this.prodClsCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.prodClsCodePanel = new JPanel();
		BorderLayout borderLayout9 = new BorderLayout();
		this.prodClsCodePanel.setLayout(borderLayout9);
		this.masterPanel.add(this.prodClsCodePanel, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.prodClsCodeField = new JdbTextField();
		this.prodClsCodeField.setDataSet(this.masterDataSet);
		this.prodClsCodeField.setColumnName("PROD_CLS_CODE");
		this.prodClsCodePanel.add(this.prodClsCodeField);
		this.prodClsCodeButton = new JdbButton();
		this.prodClsCodeButton.setDataSet(this.masterDataSet);
		this.prodClsCodeButton.setColumnName("PROD_CLS_CODE");
		this.prodClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
		this.prodClsCodeButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.prodClsCodePanel.add(this.prodClsCodeButton, "East");
		this.prodNameLabel = new JLabel();
		this.prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		this.masterPanel.add(this.prodNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.prodNameField = new JdbTextField();
		this.prodNameField.setDataSet(this.masterDataSet);
		this.prodNameField.setColumnName("PROD_NAME");
		this.prodNameField.setEditable(false);
		this.masterPanel.add(this.prodNameField, new GridBagConstraints(5, 4, 4, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.summaryQtyTitleLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.summaryQtyTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.summaryQtyTitleLabel.setText(DataModel.getDefault().getLabel("TLN.TTL_QTY"));
		// Bound to the detail dataset's QTY_SUM aggregate, so it shows the total quantity of the
		// detail rows.
		this.qtySumLabel = new JdbLabel();
		this.qtySumLabel.setDataSet(this.detailDataSet);
		this.qtySumLabel.setColumnName("QTY_SUM");

		this.detailSummaryExtendedPanel.add(this.qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.summaryValTitleLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.summaryValTitleLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.summaryValTitleLabel.setText(DataModel.getDefault().getLabel("TLN.TTL_VAL"));
		this.valSumLabel = new JdbLabel();
		this.valSumLabel.setDataSet(this.detailDataSet);
		this.valSumLabel.setColumnName("VAL_SUM");

		this.detailSummaryExtendedPanel.add(this.valSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.detailToolBar.addSeparator();
		this.basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		this.basicInfoPanel.setLayout(gridBagLayout2);
		// The basic info tab holds the read-only totals and the operation and check times.
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
		this.ttlQtyLabel = new JLabel();
		this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("TLN.TTL_QTY"));
		this.basicInfoPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyField = new JdbTextField();
		this.ttlQtyField.setDataSet(this.masterDataSet);
		this.ttlQtyField.setColumnName("TTL_QTY");
		this.ttlQtyField.setEditable(false);
		this.ttlQtyField.setColumns(8);
		this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValLabel = new JLabel();
		this.ttlValLabel.setText(DataModel.getDefault().getLabel("TLN.TTL_VAL"));
		this.basicInfoPanel.add(this.ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValField = new JdbTextField();
		this.ttlValField.setDataSet(this.masterDataSet);
		this.ttlValField.setColumnName("TTL_VAL");
		this.ttlValField.setEditable(false);
		this.ttlValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlValField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("TLN.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("TLN.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(this.masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.basicInfoFillerPanel = new JPanel();
		this.basicInfoPanel.add(this.basicInfoFillerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0D, 1.0D, 10, 1,
				new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		BorderLayout borderLayout3 = new BorderLayout();
		this.remarksPanel.setLayout(borderLayout3);
		this.detailPane.addTab(DataModel.getDefault().getCaption("TLN.REMARKS"), null, this.remarksPanel, null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		// setAction copies the action's name, which is the same caption, so the order of setText
		// and setAction does not change the shown text.
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();
		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);
		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);
		// The left side of the footer shows the progress description and the red suspended and
		// cancelled markers. The right side shows operator and checker numbers and names.
		this.footerStatusPanel = new JPanel();
		this.formFooterPanel.add(this.footerStatusPanel, "West");
		this.progressDescLabel = new JdbLabel();
		this.footerStatusPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(this.masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.footerStatusPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.footerStatusPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		this.footerOperatorPanel = new JPanel();
		GridBagLayout gridBagLayout7 = new GridBagLayout();
		gridBagLayout7.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout7.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		this.footerOperatorPanel.setLayout(gridBagLayout7);
		this.formFooterPanel.add(this.footerOperatorPanel, "East");
		this.oprLabel = new JLabel();
		this.footerOperatorPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.footerOperatorPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new JdbLabel();
		this.footerOperatorPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.chkrLabel = new JLabel();
		this.footerOperatorPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// The checker number label is kept as a local because nothing else refers to it.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(this.masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");

		this.footerOperatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel = new JdbLabel();
		this.footerOperatorPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(this.masterDataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");
		this.summaryFillerPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.summaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D,
				10, 0, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.footerExtendedPanel.setLayout(gridBagLayout3);
		this.ttlQtyFooterLabel = new JLabel();
		this.ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		this.footerExtendedPanel.add(this.ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));

		this.qtySumFooterLabel = new JdbLabel();
		this.qtySumFooterLabel.setText("0");
		this.qtySumFooterLabel.setDataSet(this.masterDataSet);
		this.qtySumFooterLabel.setColumnName("TTL_QTY_SUM");
		this.footerExtendedPanel.add(this.qtySumFooterLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValFooterLabel = new JLabel();
		this.ttlValFooterLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		this.footerExtendedPanel.add(this.ttlValFooterLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));

		this.valSumFooterLabel = new JdbLabel();
		this.valSumFooterLabel.setText("0");
		this.valSumFooterLabel.setDataSet(this.masterDataSet);
		this.valSumFooterLabel.setColumnName("TTL_VAL_SUM");
		this.footerExtendedPanel.add(this.valSumFooterLabel, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.footerFillerPanel = new JPanel();
		this.footerExtendedPanel.add(this.footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Whether detail quantities may go below zero. It is read from DOC_NEGATIVE_QUANTITY_ALLOWED
	 * in prepareData and checked by the quantity validator.
	 */
	private boolean negativeQtyAllowed = false;

	/**
	 * Each action class is created once, in the field initialisers. actionPerformed passes the
	 * frame's field, which is this same object, and executeAction maps its class to an operation
	 * name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.resumeAction);
		}
	}

	/**
	 * Abolish is the only action that asks for confirmation; any answer but Yes cancels it.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(TallyNoteFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							new Object[] { DataModel.getDefault().getCaption("TLN") }),
					TallyNoteFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			TallyNoteFrame.this.executeAction(TallyNoteFrame.this.abolishAction);
		}
	}

	/**
	 * Validates a typed or picked manufacture order number. An empty entry becomes null. A number
	 * matching the cached record is accepted without a remote call, and any other number is
	 * fetched and checked.
	 */
	private class MasterDataSetMfoNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				return;
			}
			// A cached picker record with the same number skips the server, and the cache stays
			// set after success.
			if ((TallyNoteFrame.this.mfoRecord == null) || (!TallyNoteFrame.this.mfoRecord.getField("MFO_NUM")
					.getString().equals(newValue.getString()))) {
				ManufactureOrder target = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);

				VariantHolder resultHolder = new VariantHolder();
				TransientRecordSet[] rss = new TransientRecordSet[2];
				rss[0] = new TransientRecordSet();
				resultHolder.value = rss;
				VariantHolder errorHolder = new VariantHolder();
				try {
					// The lookup key is the row's UNIT_ID plus the entered number.
					BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
					String mfoNum = newValue.getString();

					if (target.get(new Object[] { unitId, mfoNum }, resultHolder, errorHolder)) {
						RecordSet[] result = (RecordSet[]) resultHolder.value;
						TallyNoteFrame.this.mfoRecord = result[0].getRecord(0);
						// An order is accepted only if it is enabled, effective, not suspended,
						// not cancelled, and its progress is none of CL, CN or PG. For example, an
						// order at PG is rejected with MSG_OBJECT_IS_NOT_VALID.
						if ((TallyNoteFrame.this.mfoRecord.getField("MF_ENABLED").getString().equals("F"))
								|| (TallyNoteFrame.this.mfoRecord.getField("EFFECTIVE").getString().equals("F"))
								|| (TallyNoteFrame.this.mfoRecord.getField("SUSPENDED").getString().equals("T"))
								|| (TallyNoteFrame.this.mfoRecord.getField("CANCELLED").getString().equals("T"))
								|| (TallyNoteFrame.this.mfoRecord.getField("PROGRESS").getString().equals("CL"))
								|| (TallyNoteFrame.this.mfoRecord.getField("PROGRESS").getString().equals("CN"))
								|| (TallyNoteFrame.this.mfoRecord.getField("PROGRESS").getString().equals("PG")))
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
									new Object[] { DataModel.getDefault().getCaption("TLN"), newValue.getString() }));
					} else {
						throw new Exception((String) errorHolder.value);
					}
				} catch (Exception e) {
					// Any failure, whether from the server or from the checks, clears the cache so
					// the next attempt looks up again. It is rethrown bound to the order-number
					// field.
					TallyNoteFrame.this.mfoRecord = null;
					throw new DataAwareException(1004, e.getMessage(), column, TallyNoteFrame.this.mfoNumField);
				}
			}
		}
	}

	/**
	 * Restricts the picker to orders with progress CK that are enabled, effective and neither
	 * suspended nor cancelled, all joined by AND. Such orders pass the validator's checks.
	 */
	private class MasterDataSetMfoNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("CK");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			conditionLeafNode = new ConditionLeafNode("MF_ENABLED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			conditionLeafNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			conditionLeafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			RecordSet rs;
			// The first selected record is cached and its number returned; null is returned when
			// the picker gives no record set.
			if ((rs = new ManufactureOrderFrame().select(TallyNoteFrame.this, conditionTree, false)) != null) {
				TallyNoteFrame.this.mfoRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(TallyNoteFrame.this.mfoRecord.getField("MFO_NUM").getString());
				return result;
			}

			return null;
		}
	}

	/**
	 * An empty number clears WG_ID and WG_NAME as well as the number itself.
	 */
	private class MasterDataSetWgNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("WG_ID");
				dataSet.setAssignedNull("WG_NAME");
				return;
			}
			// The group comes from the picker cache or from the server by UNIT_ID and number. Its
			// id and name are then copied into the row, and the cache is dropped so a later edit
			// fetches again.
			if ((TallyNoteFrame.this.workGroupRecord == null) || (!TallyNoteFrame.this.workGroupRecord.getField("WG_NUM")
					.getString().equals(newValue.getString()))) {
				WorkGroup target = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(WorkGroup.class);

				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				try {
					BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
					String wgNum = newValue.getString();
					if (!target.get(new Object[] { unitId, wgNum }, resultHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					RecordSet result = (RecordSet) resultHolder.value;
					TallyNoteFrame.this.workGroupRecord = result.getRecord(0);
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), column, TallyNoteFrame.this.wgNumField);
				}
			}
			dataSet.setBigDecimal("WG_ID", TallyNoteFrame.this.workGroupRecord.getField("WG_ID").getNumber());
			dataSet.setString("WG_NAME", TallyNoteFrame.this.workGroupRecord.getField("WG_NAME").getString());

			TallyNoteFrame.this.workGroupRecord = null;
		}
	}

	private class MasterDataSetWgNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// The chosen group is cached so the change listener can apply it without a server
			// call.
			if ((rs = new WorkGroupFrame().select(TallyNoteFrame.this, null, true)) != null) {
				TallyNoteFrame.this.workGroupRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(TallyNoteFrame.this.workGroupRecord.getField("WG_NUM").getString());
				return result;
			}

			return null;
		}
	}

	/**
	 * Product class lookups go through ProductClassHelper with the frame as parent. After a fresh
	 * lookup, the entered code is replaced by the code from the found record.
	 */
	private class MasterDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String prodClsCode = newValue.getString();
			// An empty code clears PROD_CLS_ID and PROD_NAME and accepts the empty value.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				return;
			}
			if ((TallyNoteFrame.this.prodClsRecord == null) || (!TallyNoteFrame.this.prodClsRecord.getField("PROD_CLS_CODE")
					.getString().equals(prodClsCode))) {
				VariantHolder resultHolder = new VariantHolder();
				TransientRecordSet[] rss = new TransientRecordSet[2];
				rss[0] = new TransientRecordSet();
				resultHolder.value = rss;
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductClassHelper.get(prodClsCode, true, TallyNoteFrame.this, resultHolder, errorHolder))
					throw new Exception((String) errorHolder.value);
				RecordSet[] result = (RecordSet[]) resultHolder.value;
				TallyNoteFrame.this.prodClsRecord = result[0].getRecord(0);
				newValue.setString(TallyNoteFrame.this.prodClsRecord.getField("PROD_CLS_CODE").getString());
			}
			dataSet.setBigDecimal("PROD_CLS_ID", TallyNoteFrame.this.prodClsRecord.getField("PROD_CLS_ID").getNumber());
			dataSet.setString("PROD_NAME", TallyNoteFrame.this.prodClsRecord.getField("PROD_NAME").getString());
			// QTY_DIGIT is copied too, keeping the hidden quantity-digit column in step with the
			// chosen class.
			dataSet.setBigDecimal("QTY_DIGIT", TallyNoteFrame.this.prodClsRecord.getField("QTY_DIGIT").getNumber());

			// Clearing the cache forces a fresh lookup on the next edit.
			TallyNoteFrame.this.prodClsRecord = null;
		}
	}

	private class MasterDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = ProductClassSelectDialog.select(TallyNoteFrame.this, null, false, false)) != null) {
				TallyNoteFrame.this.prodClsRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(TallyNoteFrame.this.prodClsRecord.getField("PROD_CLS_CODE").getString());
				return result;
			}

			return null;
		}
	}

	/**
	 * Every new master row starts with the session's owner unit, which later lookups keyed by
	 * UNIT_ID use.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Work points have no range check; every change recalculates the value.
	 */
	private class DetailDataSetWorkPntColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			TallyNoteFrame.this.recalcDetailValue(column);
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Rejects a negative quantity unless negativeQtyAllowed is set. For example, -1 fails with
		 * the no-less-than-0 message, while 0 and null pass.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				BigDecimal qty = newValue.getBigDecimal();

				if ((!TallyNoteFrame.this.negativeQtyAllowed) && (qty.compareTo(BigDecimal.ZERO) < 0))
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] { DataModel.getDefault().getCaption("TLN_DTL.QTY"), Integer.valueOf(0) }));
			}
		}

		/**
		 * Recalculates the row value from the new quantity.
		 */
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			TallyNoteFrame.this.recalcDetailValue(column);
		}
	}

	/**
	 * The worker picker lists owner personnel of type EM for the session's owner unit, and the
	 * chosen record is cached for the number validator.
	 */
	private class DetailDataSetWorkerNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			RecordSet rs;
			if ((rs = SysOwnerPersonnelSelectDialog.select(TallyNoteFrame.this, unitId, "EM", null, false,
					true)) != null) {
				TallyNoteFrame.this.workerRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(TallyNoteFrame.this.workerRecord.getField("PRSNL_NUM").getString());
				return result;
			}

			return null;
		}
	}

	private class DetailDataSetSwpNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// The chosen sub work procedure is cached for the number validator.
			if ((rs = new SubWorkProcedureFrame().select(TallyNoteFrame.this, null, true)) != null) {
				TallyNoteFrame.this.swpRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(TallyNoteFrame.this.swpRecord.getField("SWP_NUM").getString());
				return result;
			}

			return null;
		}
	}

	/**
	 * An empty number clears WORKER_ID and WORKER_NAME. Otherwise the worker comes from the picker
	 * cache or from SysPersonnelHelper with type EM, and its id and full name are copied into the
	 * row.
	 */
	private class DetailDataSetWorkerNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String workerNum = newValue.getString();
			if (workerNum.length() == 0) {
				dataSet.setAssignedNull("WORKER_ID");
				dataSet.setAssignedNull("WORKER_NAME");
				return;
			}
			if ((TallyNoteFrame.this.workerRecord == null) || (!TallyNoteFrame.this.workerRecord.getField("PRSNL_NUM")
					.getString().equals(workerNum))) {
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				if (!SysPersonnelHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						newValue.toString(), "EM", true, TallyNoteFrame.this, resultHolder, errorHolder))
					throw new Exception((String) errorHolder.value);
				RecordSet result = (RecordSet) resultHolder.value;
				TallyNoteFrame.this.workerRecord = result.getRecord(0);
				// After a fresh lookup, the entered number is replaced by the record's PRSNL_NUM.
				newValue.setString(TallyNoteFrame.this.workerRecord.getField("PRSNL_NUM").getString());
			}
			dataSet.setBigDecimal("WORKER_ID", TallyNoteFrame.this.workerRecord.getField("PRSNL_ID").getNumber());
			dataSet.setString("WORKER_NAME", TallyNoteFrame.this.workerRecord.getField("FULL_NAME").getString());

			// Clearing the cache forces a fresh lookup on the next edit.
			TallyNoteFrame.this.workerRecord = null;
		}
	}

	/**
	 * An empty number clears SWP_ID, DFLT_WORK_PNT and SWP_NAME. A new number is looked up with
	 * the session's OWNER_ID rather than the row's unit.
	 */
	private class DetailDataSetSwpNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String swpNum = newValue.getString();
			if (swpNum.length() == 0) {
				dataSet.setAssignedNull("SWP_ID");
				dataSet.setAssignedNull("DFLT_WORK_PNT");
				dataSet.setAssignedNull("SWP_NAME");
				return;
			}
			if ((TallyNoteFrame.this.swpRecord == null) || (!TallyNoteFrame.this.swpRecord.getField("SWP_NUM").getString()
					.equals(swpNum))) {
				SubWorkProcedure target = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(SubWorkProcedure.class);

				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				try {
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					if (!target.get(new Object[] { ownerId, swpNum }, resultHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					RecordSet result = (RecordSet) resultHolder.value;
					TallyNoteFrame.this.swpRecord = result.getRecord(0);
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), column, TallyNoteFrame.this.listTable);
				}
			}

			// Copies id, default work points and name from the resolved record; WORK_PNT itself is
			// not set here.
			dataSet.setBigDecimal("SWP_ID", TallyNoteFrame.this.swpRecord.getField("SWP_ID").getNumber());
			dataSet.setBigDecimal("DFLT_WORK_PNT",
					TallyNoteFrame.this.swpRecord.getField("DFLT_WORK_PNT").getNumber());
			dataSet.setString("SWP_NAME", TallyNoteFrame.this.swpRecord.getField("SWP_NAME").getString());

			TallyNoteFrame.this.swpRecord = null;
		}
	}

	/**
	 * Double-clicking the order-number field opens that manufacture order by UNIT_ID and MFO_NUM,
	 * but only when the list has rows and the number is not empty.
	 */
	private class MfoNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if ((e.getClickCount() >= 2) && (TallyNoteFrame.this.masterDataSet.getRowCount() > 0)
					&& (!TallyNoteFrame.this.masterDataSet.getBigDecimal("UNIT_ID").toString().equals(""))
					&& (!TallyNoteFrame.this.masterDataSet.getString("MFO_NUM").equals(""))) {
				Object[] keyValues = { TallyNoteFrame.this.masterDataSet.getBigDecimal("UNIT_ID"),
						TallyNoteFrame.this.masterDataSet.getString("MFO_NUM") };
				DocHelper.showByKey(TallyNoteFrame.this, "MFO", keyValues);
			}
		}
	}
}
