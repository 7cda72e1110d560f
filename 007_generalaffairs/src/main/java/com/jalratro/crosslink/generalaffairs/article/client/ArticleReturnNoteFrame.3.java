package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ArticleReturnNoteFrame extends MasterDetailFrame {
	private ConfirmAction t = new ConfirmAction();
	private RedoAction b = new RedoAction();
	private CheckAction ë = new CheckAction();
	private UncheckAction đ = new UncheckAction();
	private SuspendAction Û = new SuspendAction();
	private ResumeAction Ó = new ResumeAction();
	private AbolishAction á = new AbolishAction();
	private RestartReceiveAction D = new RestartReceiveAction();
	private CompleteReceiveAction ô = new CompleteReceiveAction();
	private ArnTypeControl Õ = new ArnTypeControl();
	private Record î = null;
	private PriceValue i = null;

	private JLabel Î;
	private JLabel j;
	private JMenuItem e;
	private JPanel s;
	private JdbTable Ç;
	private JPanel Ę;
	private JdbComboBox Ý;
	private JdbTextField Ö;
	private JLabel I;
	private JdbComboBox İ;
	private StorageDataSet ù;
	private TdDataSet l;
	private TdDataSet Â;

	private boolean Ğ = false;

	// number of days covered by the default filter date range
	private int Ċ = -1;

	// scope of the operation privileges: department, warehouse or both
	private String ĥ = "";

	private boolean z;
	private boolean Ï = false;
	private boolean º = false;
	private boolean Ħ = true;

	/**
	 * Called by base class framework to perform additional procedures before
	 * saving current row data to dataset.
	 * When box input is enabled, the detail rows are rebuilt from the spec
	 * data set.
	 * 
	 * @return true, if successful
	 */
	protected boolean beforeSave() {

		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean updateDetail = true;

			// Status bit 2 marks a row that existed before this edit. For such a row, the
			// box-input flag stored before the edit decides how the detail is rebuilt. A new row
			// keeps updateDetail true.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow originalRow = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, originalRow);
				updateDetail = BoolStr.getBoolean(originalRow
						.getString("BXI_ENABLED"));
			}

			// If box input was already on, reset only drops pending detail changes before the
			// merge. If it was just switched on, every existing detail row is deleted, so the spec
			// data set becomes the only source of detail lines.
			if (updateDetail) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}

			// This merges the spec rows into the detail data set. The signed BOX column of the
			// spec rows drives the signed QTY column of the detail, keyed by product class, color,
			// spec and edition. It must run after the reset or delete above, or merged lines would
			// be added on top of stale ones.
			DataSetHelper.mergeTdDeltaToDataSet(l, // spec_dataset
					new String[] { "QTY" }, // m_signed_clmns
					new String[] { "BOX" }, // td_signed_clmns
					detailDataSet, // detail_dataset
					new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
							"EDITION" }, // spec_clmns
					new String[] { "PROD_ID", "PROD_CODE" },// prod_clmns
					new String[] { "QTY" }); // d_signed_clmns
		}

		return true;
	}

	/**
	 * Called by base class framework to check operation privillege to prevent
	 * unauthorized operation to this doc type.
	 * This method check all the four basic privileges.
	 * 
	 * @exception Exception
	 *                when error occurs
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder correctHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_VIEW", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canInsert = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_ADD", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canModify = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_MODIFY", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canDelete = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_DELETE", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
	}

	/**
	 * Validate permission.
	 * 
	 * @param permission
	 *            the permission
	 * @param correctHolder
	 *            the correct holder
	 * @return true, if successful
	 */
	private boolean M(String permission,
			VariantHolder<String> correctHolder) {
		// The privilege scope in ĥ picks which master id the privilege is checked against. A null
		// department or warehouse id falls back to Global.UNKNOWN_ID.
		if (ĥ.equals("DEPARTMENT")) {
			return SysUserPaHelper.validate(null, // inCon
					permission, // inPrivilege
					masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
					correctHolder)

			;
		} else if (ĥ.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, // inCon
					permission, // inPrivilege
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
					correctHolder);
		} else if (ĥ.equals("DEPARTMENT AND WAREHOUSE")) {
			// With "DEPARTMENT AND WAREHOUSE", both the department and the warehouse check must
			// pass.
			return (SysUserPaHelper
					.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
							correctHolder) && SysUserPaHelper.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
							correctHolder))
					? true
					: false;
		} else {
			// Any other scope, including the empty default, passes if either the department or the
			// warehouse check passes.
			return (SysUserPaHelper
					.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
							correctHolder) || SysUserPaHelper.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
							correctHolder))
					? true
					: false;
		}
	}

	/**
	 * Called by base class framework to update user interface after user has
	 * operated on dataset such as insertion, update and deletion.
	 * The behaviur of this method is to disable the actions when there is no
	 * row data in dataset.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		// This branch runs only when the list is empty and no new row is being edited. It disables
		// all nine actions so none can act on a missing row.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			t.setEnabled(false);
			b.setEnabled(false);
			ë.setEnabled(false);
			đ.setEnabled(false);
			Û.setEnabled(false);
			Ó.setEnabled(false);
			á.setEnabled(false);
			ô.setEnabled(false);
			D.setEnabled(false);
		}
	}

	/**
	 * Called by base class framework to check if user can modify current row
	 * data, according to some specific business rules.
	 * Return true if user is able to modify master data, false to forbid
	 * modifying.
	 * 
	 * @return true, if checks if is modify master
	 */
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// A row can be edited only while PROGRESS is "PG" and the note is neither suspended nor
		// cancelled.
		if (progress.equals("PG") && !suspended && !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Called by base class framework to check if user can delete current row,
	 * according to some specific business rules.
	 * Return true if this row is able to delete, false to forbid deleting.
	 * 
	 * @return true, if checks if is delete master
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Deletion also allows progress "CN", but suspended and cancelled rows still cannot be
		// deleted.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Called by base class framework to update user interface after current row
	 * has changed.
	 * The behaviour of this method is to enable or disable the actions
	 * according to the state of current row.
	 */
	protected void showRowStatus() {
		Õ.A(masterDataSet.getString("ARN_TYPE"), ù);
		// highlight the warehouse label when the return type requires a warehouse
		I.setForeground(Õ.D ? SystemColor.activeCaption
						: null);
		Ý.setEnabled(masterDataSet.isEnableUpdate()
				&& Õ.B);

		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));

		// When box input is off, the box tab is disabled. If that tab is showing, the view first
		// moves to the plain detail panel so a disabled tab is never left selected.
		if (!bxiEnabled && detailPane.getSelectedComponent() == Ę)
			detailPane.setSelectedComponent(detailPanel);
		detailPane.setEnabledAt(detailPane.indexOfComponent(Ę),
				bxiEnabled);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		j.setVisible(suspended);
		Î.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean SuspendEnabled = false;
		boolean ResumeEnabled = false;
		boolean abolishEnabled = false;
		boolean completeReceveEnabled = false;
		boolean RestartReceveEnabled = false;

		VariantHolder correctHolder = new VariantHolder();

		// Action states are recomputed only when there are no unsaved edits. Otherwise every
		// action stays disabled, because all flags start false.
		if (!isModified())
			if (listTable.getSelectedRowCount() > 1) {
				// With several rows selected, an action is enabled only if it applies to every
				// selected row. Each flag starts true and is ANDed once per row.
				boolean oldMasterLoading = masterLoading;

				// masterLoading is set and data set events are turned off while the cursor walks
				// the selection. This keeps the row-change handlers from firing for each row. The
				// finally block restores the cursor, the events and the old masterLoading value
				// even if a check throws.
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int oldRow = masterDataSet.getRow();

				try {
					int selectedRows[] = listTable.getSelectedRows();

					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					SuspendEnabled = true;
					ResumeEnabled = true;
					abolishEnabled = true;
					// Complete-receive and restart-receive also depend on Ğ, so they can never be
					// enabled when it is false.
					completeReceveEnabled = Ğ;
					RestartReceveEnabled = Ğ;
					for (int row : selectedRows) {
						masterDataSet.goToRow(row);

						String prgress = masterDataSet.getString("PROGRESS");
						boolean sspnded = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean canceled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						// Because && binds tighter than ?:, the whole conjunction is the condition
						// and the result is simply its truth value. Once a flag is false, the M
						// privilege call is skipped for the remaining rows.
						confirmEnabled = confirmEnabled
								&& prgress.equals("PG")
								&& !sspnded
								&& !canceled
								&& (M(
										"ARTICLE_RETURN_NOTE_CONFIRM",
										correctHolder)) ? true
								: false;
						redoEnabled = redoEnabled
								&& prgress.equals("CN")
								&& !sspnded
								&& !canceled
								&& (M(
										"ARTICLE_RETURN_NOTE_REDO",
										correctHolder)) ? true : false;
						checkEnabled = checkEnabled
								&& prgress.equals("CN")
								&& !sspnded
								&& !canceled
								&& (M(
										"ARTICLE_RETURN_NOTE_CHECK",
										correctHolder)) ? true : false;
						uncheckEnabled = uncheckEnabled
								&& prgress.equals("CK")
								&& !sspnded
								&& !canceled
								&& (M(
										"ARTICLE_RETURN_NOTE_UNCHECK",
										correctHolder)) ? true : false;
						SuspendEnabled = SuspendEnabled
								&& !sspnded
								&& !canceled
								&& !prgress.equals("RD")
								&& (M(
										"ARTICLE_RETURN_NOTE_SUSPEND",
										correctHolder)) ? true : false;
						ResumeEnabled = ResumeEnabled
								&& sspnded
								&& !canceled
								&& (M(
										"ARTICLE_RETURN_NOTE_RESUME",
										correctHolder)) ? true : false;
						abolishEnabled = abolishEnabled
								&& !canceled
								&& (prgress.equals("PG")
										|| prgress.equals("CN") || prgress
											.equals("CK"))
								&& (M(
										"ARTICLE_RETURN_NOTE_ABOLISH",
										correctHolder)) ? true : false;
						completeReceveEnabled = completeReceveEnabled
								&& !sspnded && !canceled && prgress.equals("CK");
						RestartReceveEnabled = RestartReceveEnabled && !sspnded
								&& !canceled && prgress.equals("RD");
					}
				} finally {
					masterDataSet.goToRow(oldRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldMasterLoading;
				}
			} else {
				confirmEnabled = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& (M("ARTICLE_RETURN_NOTE_CONFIRM",
								correctHolder)) ? true
						: false;
				redoEnabled = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& (M("ARTICLE_RETURN_NOTE_REDO",
								correctHolder)) ? true
						: false;
				checkEnabled = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& (M("ARTICLE_RETURN_NOTE_CHECK",
								correctHolder)) ? true
						: false;
				uncheckEnabled = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& (M("ARTICLE_RETURN_NOTE_UNCHECK",
								correctHolder)) ? true
						: false;
				SuspendEnabled = !suspended
						&& !cancelled
						&& !progress.equals("RD")
						&& (M("ARTICLE_RETURN_NOTE_SUSPEND",
								correctHolder)) ? true
						: false;
				ResumeEnabled = suspended
						&& !cancelled
						&& (M("ARTICLE_RETURN_NOTE_RESUME",
								correctHolder)) ? true
						: false;
				abolishEnabled = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& (M("ARTICLE_RETURN_NOTE_ABOLISH",
								correctHolder)) ? true
						: false;
				completeReceveEnabled = Ğ && !suspended
						&& !cancelled && progress.equals("CK");
				RestartReceveEnabled = Ğ && !suspended
						&& !cancelled && progress.equals("RD");
			}

		// Each action is set to the opposite state and then to the target state. This forces a
		// change, so a state-change notification is always sent for the final value.
		t.setEnabled(!confirmEnabled);
		t.setEnabled(confirmEnabled);
		b.setEnabled(!redoEnabled);
		b.setEnabled(redoEnabled);
		ë.setEnabled(!checkEnabled);
		ë.setEnabled(checkEnabled);
		đ.setEnabled(!uncheckEnabled);
		đ.setEnabled(uncheckEnabled);
		Û.setEnabled(!SuspendEnabled);
		Û.setEnabled(SuspendEnabled);
		Ó.setEnabled(!ResumeEnabled);
		Ó.setEnabled(ResumeEnabled);
		á.setEnabled(!abolishEnabled);
		á.setEnabled(abolishEnabled);
		ô.setEnabled(!completeReceveEnabled);
		ô.setEnabled(completeReceveEnabled);
		D.setEnabled(!RestartReceveEnabled);
		D.setEnabled(RestartReceveEnabled);
	}

	/**
	 * Called by base class framework to update user interface after current
	 * detail row data has changed.
	 * The detail data set is editable only when box input is disabled.
	 */
	@Override
	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));

		// The detail grid is editable only when box input is off. In box mode the detail lines
		// come from the spec data set in beforeSave.
		detailEditables.put(detailDataSet, !bxiEnabled);
		super.showDetailStatus();
	}

	/**
	 * Set default values for newly create master filter.
	 * 
	 * @param dataSet
	 *            the filter data set
	 */
	protected void initializeFilter(DataSet dataSet) {
		// The default date range covers Ċ days ending today, with both ends included. For example,
		// Ċ = 7 sets FROM_DATE to six days before TO_DATE. A value of 0 or less, including the
		// default -1, leaves the filter dates unset.
		if (Ċ > 0) {
			Calendar calendar = Calendar.getInstance();

			String clmnName = "DOC_DATE#TO_DATE";

			if (dataSet.hasColumn(clmnName) != null) {
				dataSet.setDate(clmnName, new Date(calendar.getTimeInMillis()));
			}
			clmnName = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(clmnName) != null) {
				// The calendar was not changed after TO_DATE was set, so this offset counts back
				// from today.
				calendar.add(Calendar.DATE, -(Ċ - 1));
				dataSet.setDate(clmnName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * This method provides batch insert of multiple detail records. Notice the
	 * detail dataset may need a row by
	 * row post.
	 */
	protected void detailBatch() {
		RecordSet records = ProductSelectDialog.select(this, // parent
				null, // palHint
				true, // multiSelect
				false);

		if (records != null) {

			// An empty new row, with no product chosen, is dropped rather than posted. This keeps
			// it from failing the PROD_CODE check before the batch rows are added.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();

			for (int i = 0; i < records.recordCount(); ++i) {
				// The record is stored in the field î, so the last selected product stays
				// available after the loop.
				î = records.getRecord(i);

				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", î.getField(
						"PROD_CODE").getString());
				// M(DataSet) is applied to the new row only when the detail table is bound to Â.
				// Any checked exception it throws is rethrown as a DataSetException carrying the
				// same message.
				if (detailTable.getDataSet() == Â)
					try {
						M(detailDataSet);
					} catch (Exception ex) {
						throw new DataSetException(ex.getMessage()); // re-throw
																		// as
																		// dse
					}
				// Each inserted product line starts with a quantity of 1. It is posted on its own
				// before the next insert.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Registers the current document for printing.
	 */
	protected void prepareReport() {
		VariantHolder abnormityHolder = new VariantHolder();

		if (!DocPrintHelper.register("ARN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("ARN_NUM"),
				abnormityHolder))
			throw new RuntimeException((String) abnormityHolder.value);
	}

	/**
	 * Build report data source to specified report tag.
	 * 
	 * @param tag
	 *            the report tag
	 * @return the object
	 */
	protected Object buildReportDataSource(String tag) {
		// The report's "detailIndex" property is 1-based. For example, a value of 1 selects the
		// first detail data set. A non-numeric value throws NumberFormatException.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"ARN", tag, "detailIndex")) - 1);
	}

	/**
	 * Validate master data. If data not valid, throw an exception.
	 * 
	 * @param modifiedRow
	 *            the modified row
	 * @param originalRow
	 *            the original row
	 * @throws Exception
	 *             when exception occurs
	 */
	protected void validateMaster(ReadWriteRow modifiedRow,
			ReadRow originalRow) throws Exception {
		if (modifiedRow.getString("ARN_TYPE").length() == 0)
			throw new ColumnRequiredException(modifiedRow
					.getColumn("ARN_TYPE"), İ);
		// The receiving warehouse is required only when the return-type control flags it through
		// Õ.D. This is the same flag that highlights the warehouse label.
		if (Õ.D)
			if (modifiedRow.getString("RCV_WAREH_NUM").length() == 0)
				throw new ColumnRequiredException(modifiedRow
						.getColumn("RCV_WAREH_NUM"), Ö);
		if (modifiedRow.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(modifiedRow
					.getColumn("BXI_ENABLED"), Ý);

	}

	/**
	 * Validate detail data. If data not valid, throw an exception.
	 * 
	 * @param dataSet
	 *            the data set
	 * @param modifiedRow
	 *            the modified row
	 * @param originalRow
	 *            the original row
	 * @throws Exception
	 *             the exception
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow modifiedRow,
			ReadRow originalRow) throws Exception {
		if (dataSet == detailDataSet) {
			if (modifiedRow.getString("PROD_CODE").length() == 0) {
				// Before the error is raised, the plain detail tab is brought forward so the
				// offending cell can be seen.
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("PROD_CODE"), detailTable);
			} else if (modifiedRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (modifiedRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (modifiedRow.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("QTY"), detailTable);
			} else {
				// A new row always gets the next line number, one above MAX_LINE_NUM, even if it
				// already holds one. For example, a maximum of 5 gives 6. An existing row keeps
				// its number unless the number is null.
				if (modifiedRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
					modifiedRow.setBigDecimal("LINE_NUM", dataSet
							.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
				if (modifiedRow.isNull("ROW_NUM"))
					modifiedRow.setBigDecimal("ROW_NUM", dataSet
							.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));

				DocChecker.validatePrice(modifiedRow, null);
			}
		} else if (dataSet == l) {
			if (modifiedRow.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != Ę)
					detailPane.setSelectedComponent(Ę);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("PROD_CLS_CODE"), Ç);
			} else if (modifiedRow.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != Ę)
					detailPane.setSelectedComponent(Ę);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("COLOR_CODE"), Ç);
			} else if (modifiedRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != Ę)
					detailPane.setSelectedComponent(Ę);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (modifiedRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != Ę)
					detailPane.setSelectedComponent(Ę);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (modifiedRow.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != Ę)
					detailPane.setSelectedComponent(Ę);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("BOX"), Ç);
			} else if (!Ħ && modifiedRow.isNull("SAT_ID"))
				throw new ColumnRequiredException(modifiedRow
						.getColumn("SAT_NUM"), Ç);
			else {
				// For a row without SAT_ID, the eigen string is computed from the spec group
				// quantities. For a row with SAT_ID, the stored EGN_STR is used with its owner
				// part stripped. An empty result is rejected below.
				String eigenString = modifiedRow.isNull("SAT_ID") ? SpecHelper
						.calculateEigenString(modifiedRow, "SPEC_GRP_ID",
								"QTY")
						: SpecHelper.stripEigenStringOwner(modifiedRow
								.getString("EGN_STR"));

				if (eigenString.length() == 0) {
					if (detailPane.getSelectedComponent() != Ę)
						detailPane.setSelectedComponent(Ę);
					throw new ColumnRequiredException(modifiedRow
							.getColumn("EGN_STR"), Ç);
				}

				if (modifiedRow.isNull("LINE_NUM")
						|| dataSet.isEditingNewRow())
					modifiedRow.setBigDecimal("LINE_NUM", dataSet
							.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

				// UNIT_QTY takes the summed quantity across the spec columns from QTY$SUM.
				modifiedRow.setBigDecimal("UNIT_QTY", modifiedRow
						.getBigDecimal("QTY$SUM"));

				// Rows with no SAT_ID go through the free box-input check. The owner id is bound
				// into the eigen string when º is set. Rows with a SAT_ID get the owner id bound
				// only when Ï is set.
				if (modifiedRow.isNull("SAT_ID")) {
					SpecHelper.checkFreeBxi(modifiedRow
							.getBigDecimal("UNIT_QTY"));
					if (º)
						eigenString = SpecHelper
								.bindEigenStringOwner(
										eigenString,
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID"));
				} else if (Ï)
					eigenString = SpecHelper
							.bindEigenStringOwner(
									eigenString,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"));

				// When BLK_SPEC_ID is null, the check and owner binding run a second time, so the
				// owner can be applied to the string twice. EGN_STR is then written again just
				// below, whatever BLK_SPEC_ID holds.
				if (modifiedRow.isNull("BLK_SPEC_ID")) {
					if (modifiedRow.isNull("SAT_ID")) {
						SpecHelper.checkFreeBxi(modifiedRow
								.getBigDecimal("UNIT_QTY"));
						if (º)
							eigenString = SpecHelper
									.bindEigenStringOwner(
											eigenString,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"));
					} else if (Ï)
						eigenString = SpecHelper
								.bindEigenStringOwner(
										eigenString,
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID"));
					modifiedRow.setString("EGN_STR", eigenString);
				}

				modifiedRow.setString("EGN_STR", eigenString);

				DocChecker.validatePrice(modifiedRow, null);
			}
		}
	}

}
