/*
 * Drives the window for purchase costing sheets: a master row per sheet with its contract number,
 * product class, material cost source and cost totals, and a detail grid of cost items with a
 * summed cost. prepareData fetches four code lists and two parameters, and prepared copies the
 * lists into the code data sets that the pick-list columns read. showRowStatus, canModifyRow and
 * canDeleteRow decide what is allowed from each row's PROGRESS, SUSPENDED and CANCELLED values and
 * from privilege checks. executeAction runs the seven state changes on a worker through the remote
 * PurchaseCostingSheet method of the same name, then reloads the returned rows. Column listeners
 * check typed contract numbers and product class codes against the server, and share
 * contractRecord and prodClsRecord with the picker dialogs.
 */
package com.jalratro.crosslink.purchase.costing.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.costing.intf.PurchaseCostingSheet;
import com.jalratro.crosslink.purchase.order.client.PurchaseContractFrame;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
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
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Extends MasterDetailFrame, which supplies masterDataSet, detailDataSet, listTable, worker,
 * extOpMenu and the panels that jbInit fills. The seven action fields below are set by field
 * initializers, which run after super() and before the constructor body calls jbInit, so the menu
 * items built there can bind to them.
 */
public class PurchaseCostingSheetFrame extends MasterDetailFrame {
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Built on first use by initConditionTree and kept for the life of the frame; both the
	 * contract column editor and the PUC_NUM query picker pass this same instance to the contract
	 * selector.
	 */
	private ConditionTree conditionTree;

	/**
	 * Holds the last contract record obtained, either picked in the column editor or fetched by
	 * the PUC_NUM validator; the validator compares the typed number with its PUC_NUM to decide
	 * whether a server lookup is needed.
	 */
	private Record contractRecord = null;

	/**
	 * Handed from the product class column editor to the PROD_CLS_CODE validator, which copies its
	 * id and name into the row and then sets this field back to null.
	 */
	private Record prodClsRecord = null;

	/**
	 * Message bundle named Res in this class's package; its only use here is the text for a
	 * contract whose status is not allowed.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseCostingSheetFrame.class.getPackage().getName()
					+ ".Res");

	private JdbLabel chkrNameLabel;

	private JdbLabel oprNumLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JPanel basicInfoPanel;

	private JPanel spacerPanel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksPanel;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JPanel footerEastPanel;

	private JPanel footerWestPanel;

	private JdbLabel progressDescLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JLabel chkrLabel;

	private JdbTextField pcsNumField;

	private JLabel docDateLabel;

	private JLabel pcsNumLabel;

	private JdbTextField docDateField;

	private JLabel pucNumLabel;

	private JdbButton pucNumFindButton;

	private JPanel pucNumPanel;

	private JdbTextField pucNumField;

	private JLabel prodClsCodeLabel;

	private JdbButton prodClsCodeFindButton;

	private JPanel prodClsCodePanel;

	private JdbTextField prodClsCodeField;

	private JLabel prodNameLabel;

	private JdbTextField prodNameField;

	private JLabel mtrlCostSrcLabel;

	private JdbComboBox mtrlCostSrcComboBox;

	/**
	 * Filled from the BOOLEAN code list and shared by three pick lists, EFFECTIVE_DESC,
	 * SUSPENDED_DESC and CANCELLED_DESC, each mapping a stored CODE to its DESCRIPTION.
	 */
	private StorageDataSet effectiveCodeDataSet;

	/**
	 * Filled from the PCA_ITEM code list; it backs the pick list of the detail grid's item
	 * description column.
	 */
	private StorageDataSet pcaItemCodeDataSet;

	private JLabel ttlMtrlCostLabel;

	private JdbTextField ttlMtrlCostField;

	private JLabel ttlImdCostLabel;

	private JdbTextField ttlImdCostField;

	private JLabel ttlAppCostLabel;

	private JdbTextField ttlAppCostField;

	private JLabel ttlQtyLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlCostLabel;

	private JdbTextField ttlCostField;

	private JLabel unitCostLabel;

	private JdbTextField unitCostField;

	/**
	 * Filled from the PSC_PROG code list; it turns the PROGRESS code into PROGRESS_DESC, the text
	 * the footer label shows.
	 */
	private StorageDataSet progressCodeDataSet;

	/**
	 * Filled from the MTRL_COST_SRC code list; it backs the combo box, which shows descriptions
	 * and stores the matching code.
	 */
	private StorageDataSet mtrlCostSrcCodeDataSet;

	private JPanel footerSpacerPanel;

	private JdbLabel ttlCostSumLabel;

	private JLabel footerTtlCostLabel;

	private JdbLabel ttlQtySumLabel;

	private JLabel footerTtlQtyLabel;

	private JLabel oprLabel;

	private JdbLabel oprNameLabel;

	private JLabel detailTtlCostLabel;

	private JdbLabel costSumLabel;

	private JPanel summarySpacerPanel;

	/**
	 * Starts at -1, meaning no default date window; prepareData replaces it only when
	 * DEFAULT_DAYS_IN_DOC_FILTER parses as an integer, and initializeFilter acts only on values
	 * above zero.
	 */
	private int defaultFilterDays = -1;

	/**
	 * Builds every column and widget in jbInit, then pack resizes the window to its preferred
	 * size, replacing the 720 by 660 size set just before. An exception from jbInit is printed and
	 * construction goes on with whatever was built up to that point.
	 */
	public PurchaseCostingSheetFrame() {
		super();
		setBounds(0, 0, 720, 660);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		UIHelper.enableHyperlink(pucNumLabel, true);

		// The listener fills UNIT_ID, UNIT_CODE and UNIT_NAME on each master row inserted from now
		// on.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Fills the inherited entityClass, keyColumns and detailKeyColumns fields, then fetches the
	 * code lists and the two parameters; the returned array is the object prepared receives.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = PurchaseCostingSheet.class;
		// Master rows are keyed by the pair UNIT_ID and PCS_NUM, and rows of detailDataSet by
		// PCA_ITEM alone.
		keyColumns = new String[] { "UNIT_ID", "PCS_NUM" };

		detailKeyColumns.put(detailDataSet, new String[] { "PCA_ITEM" });

		// Slots are read back by position in prepared: 0 BOOLEAN, 1 PSC_PROG, 2 PCA_ITEM, 3
		// MTRL_COST_SRC.
		RecordSet[] result = new RecordSet[4];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("PSC_PROG");
		result[2] = SysCodeHelper.getRecordSet("PCA_ITEM");
		result[3] = SysCodeHelper.getRecordSet("MTRL_COST_SRC");

		// Whether the sheet number can be typed in is read per document type from the
		// DOC_NUMBER_EDITABLE pattern table, using the key PCS.
		masterComponents
				.put(
						pcsNumField,
						BoolStr
								.getBoolean(new PatternedCodeTable(SysParameterHelper
										.getValue("DOC_NUMBER_EDITABLE")).get(
										new String[] { "PCS" }, null)));

		// A missing or non-numeric parameter is ignored and defaultFilterDays stays -1, which
		// turns off the date filter.
		try {
			defaultFilterDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The cast to RecordSet[] expects the array built by prepareData, and the indexes must match
	 * its slot order; loading a list into the wrong data set would break the matching pick list.
	 */
	@Override
	protected void prepared(Object preparedData) {
		RecordSet[] recordSets = (RecordSet[]) preparedData;
		DataSetHelper.loadFromRecordSet(effectiveCodeDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(progressCodeDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(pcaItemCodeDataSet, recordSets[2]);
		DataSetHelper
				.loadFromRecordSet(mtrlCostSrcCodeDataSet, recordSets[3]);

		// Both red status labels start hidden; showRowStatus shows them again for a suspended or
		// cancelled row.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
	}

	/**
	 * Sets the four inherited permission flags from server privilege checks made against
	 * Global.UNKNOWN_ID, not a specific unit. The owner holder is passed to every call and its
	 * value is not read afterwards.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder owner = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"PURCHASE_COSTING_SHEET_VIEW", Global.UNKNOWN_ID, owner);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_COSTING_SHEET_ADD", Global.UNKNOWN_ID, owner);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_COSTING_SHEET_MODIFY", Global.UNKNOWN_ID, owner);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_COSTING_SHEET_DELETE", Global.UNKNOWN_ID, owner);
	}

	@Override
	protected void showStatus() {
		// The base refresh runs first; this override only adds the case of an empty list with no
		// new row being entered.
		super.showStatus();

		// With no row and no new row being edited, there is nothing to act on, so every state
		// action is disabled.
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
	 * Reads the current master row, and BoolStr turns the stored SUSPENDED and CANCELLED strings
	 * into booleans. For example, PROGRESS CN with both flags false gives false here, while
	 * canDeleteRow gives true for the same row.
	 */
	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Editing is allowed only in progress PG; CN still allows delete but not modify.
		return progress.equals("PG") && !suspended && !cancelled;
	}

	/**
	 * Deleting is allowed in PG or CN when neither flag is set. A CK row cannot be deleted, and
	 * neither can any row that is suspended or cancelled, whatever its progress.
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		return (progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled;
	}

	/**
	 * Works out which of the seven state actions apply, either to the current row or, with several
	 * rows selected, to all of them together. Each action depends on PROGRESS, the two flags and
	 * one privilege check. The method also shows or hides the suspended and cancelled labels.
	 */
	@Override
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// The labels are set from the cursor row before any multi-row walk, so with several rows
		// selected they still describe the current row only.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// Every flag starts false, so while the frame holds unsaved changes no state action can be
		// enabled.
		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;

		// One holder and one unit id serve all the privilege calls below, in the loop and in the
		// single-row branch.
		VariantHolder owner = new VariantHolder();
		// Privileges are checked against the unknown id, not the unit of each row.
		BigDecimal unitId = Global.UNKNOWN_ID;

		// Action states are worked out only when nothing is being edited; while modified all of
		// them stay disabled.
		if (!isModified()) {
			// With several rows selected an action is enabled only if it applies to every one;
			// each row is visited with events off and the cursor restored in finally.
			if (listTable.getSelectedRowCount() > 1) {
				// masterLoading is saved and forced true so code that checks it treats the row
				// walk as loading and not as user navigation.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// The cursor position is saved so that the finally block can put the cursor back
				// after visiting every selected row.
				int row = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();

					// Each flag starts true and is then ANDed with every row's result, so one row
					// that does not qualify turns the action off for the whole selection. For
					// example, a PG row selected with a CN row leaves confirm, redo and check off,
					// while suspend and abolish can stay on.
					confirmable = true;
					redoable = true;
					checkable = true;
					uncheckable = true;
					suspendable = true;
					resumable = true;
					abolishable = true;

					// The selected indexes of listTable are passed straight to goToRow as data set
					// row numbers.
					for (int i : rows) {
						masterDataSet.goToRow(i);

						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						// Because && short-circuits, once a flag becomes false its privilege call
						// is skipped for the remaining rows, which saves server round trips on
						// large selections.
						confirmable = confirmable
								&& (progress.equals("PG") && !suspended
										&& !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_CONFIRM",
												unitId, owner));

						redoable = redoable
								&& (progress.equals("CN") && !suspended
										&& !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_REDO",
												unitId, owner));

						checkable = checkable
								&& (progress.equals("CN") && !suspended
										&& !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_CHECK",
												unitId, owner));

						uncheckable = uncheckable
								&& (progress.equals("CK") && !suspended
										&& !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_UNCHECK",
												unitId, owner));

						// Suspend does not look at PROGRESS, so any row that is neither suspended
						// nor cancelled qualifies if the privilege holds.
						suspendable = suspendable
								&& (!suspended && !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_SUSPEND",
												unitId, owner));

						// Resume is the reverse of suspend: the row must be suspended, and it must
						// still not be cancelled.
						resumable = resumable
								&& (suspended && !cancelled && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_RESUME",
												unitId, owner));

						// Abolish accepts the three progress codes PG, CN and CK; any other
						// progress value blocks it even for rows that are not suspended or
						// cancelled.
						abolishable = abolishable
								&& (!suspended && !cancelled
										&& (progress.equals("PG")
												|| progress.equals("CN") || progress
												.equals("CK")) && SysUserPaHelper
										.validate(null,
												"PURCHASE_COSTING_SHEET_ABOLISH",
												unitId, owner));

					}
				} finally {
					// The cursor goes back while events are still off, so returning to the
					// original row raises no navigation event; only then are events turned back on
					// and the loading flag restored.
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// The same rules as in the loop, applied once to the current row; each privilege
				// call is made only if the state tests before it pass.
				confirmable = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_CONFIRM", unitId, owner);

				// Redo and check both start from CN, so a sheet in that state offers both actions
				// at once.
				redoable = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_REDO", unitId, owner);

				checkable = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_CHECK", unitId, owner);

				// Uncheck applies only to rows whose progress is CK, the same state that blocks
				// delete and modify.
				uncheckable = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_UNCHECK", unitId, owner);

				suspendable = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_SUSPEND", unitId, owner);

				resumable = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_RESUME", unitId, owner);

				abolishable = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"PURCHASE_COSTING_SHEET_ABOLISH", unitId, owner);

			}
		}

		// Each action is set to the opposite value first and then to the real one, so the enabled
		// state always changes and a property change event fires on every call.
		confirmAction.setEnabled(!confirmable);
		confirmAction.setEnabled(confirmable);
		redoAction.setEnabled(!redoable);
		redoAction.setEnabled(redoable);
		checkAction.setEnabled(!checkable);
		checkAction.setEnabled(checkable);
		uncheckAction.setEnabled(!uncheckable);
		uncheckAction.setEnabled(uncheckable);
		suspendAction.setEnabled(!suspendable);
		suspendAction.setEnabled(suspendable);
		resumeAction.setEnabled(!resumable);
		resumeAction.setEnabled(resumable);
		abolishAction.setEnabled(!abolishable);
		abolishAction.setEnabled(abolishable);
	}

	@Override
	protected void initializeFilter(DataSet filter) {
		// A default window of N days ends today and starts N-1 days back, both days counted; for N
		// = 7 and today the 10th, the range is the 4th to the 10th. A missing or unparsable
		// parameter leaves -1 and sets no dates.
		if (defaultFilterDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String toDateColumnName = "DOC_DATE#TO_DATE";

			// hasColumn returns null when the filter has no column of that name, so each end of
			// the date range is set only if the filter defines it.
			if (filter.hasColumn(toDateColumnName) != null) {
				filter.setDate(toDateColumnName, new Date(calendar
						.getTimeInMillis()));
			}

			String fromDateColumnName = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(fromDateColumnName) != null) {
				// The calendar is moved back only after the to-date has been written from it, so
				// the to-date keeps today's date.
				calendar.add(Calendar.DATE, -(defaultFilterDays - 1));
				filter.setDate(fromDateColumnName, new Date(calendar
						.getTimeInMillis()));
			}
		}
	}

	/**
	 * Registers the print of the current sheet with DocPrintHelper under document type PCS, keyed
	 * by the row's UNIT_ID and PCS_NUM.
	 */
	@Override
	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		// Printing goes ahead only if registering the print succeeds; otherwise the message from
		// the server is thrown.
		if (!DocPrintHelper.register("PCS", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("PCS_NUM"),
				message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	/**
	 * For example, detailIndex 1 returns detailDataSets.get(0). A property that is not a number
	 * makes parseInt throw NumberFormatException.
	 */
	@Override
	protected Object buildReportDataSource(String dataSourceId) {
		// The report property detailIndex counts from 1, while detailDataSets counts from 0.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"PCS", dataSourceId, "detailIndex")) - 1);
	}

	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow key)
			throws Exception {
		// The contract number, product class code and material cost source are required before a
		// master row can be saved.
		if (masterRow.getString("PUC_NUM").length() == 0) {
			// The first empty field found is the one reported, so the checks run in the order
			// contract, product class, cost source, and each exception carries the widget tied to
			// its column.
			throw new ColumnRequiredException(
					masterRow.getColumn("PUC_NUM"), pucNumField);
		}

		if (masterRow.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(masterRow
					.getColumn("PROD_CLS_CODE"), prodClsCodeField);
		}

		// The combo box is bound to MTRL_COST_SRC_DESC, but this check reads the code column that
		// the pick list fills when a description is chosen.
		if (masterRow.getString("MTRL_COST_SRC").length() == 0) {
			throw new ColumnRequiredException(masterRow
					.getColumn("MTRL_COST_SRC"), mtrlCostSrcComboBox);
		}
	}

	@Override
	protected void validateDetail(DataSet detailDs, ReadWriteRow detailRow,
			ReadRow key) throws Exception {
		// Only detailDataSet is checked; rows of any other detail data set pass without a check.
		if (detailDs == detailDataSet) {
			// An empty item code is rejected. Both failures point to the detail table as a whole,
			// not to a single cell.
			if (detailRow.getString("PCA_ITEM").length() == 0) {
				throw new ColumnRequiredException(detailRow
						.getColumn("PCA_ITEM"), detailTable);
			}

			// Null cost is rejected, but a cost of zero is accepted.
			if (detailRow.isNull("COST")) {
				throw new ColumnRequiredException(detailRow.getColumn("COST"),
						detailTable);
			}
		}
	}

	/**
	 * Each of the six actions that follow only passes itself to executeAction, which picks the
	 * remote method from the action's class. The caption comes from DataModel and no icon is
	 * given.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			executeAction(resumeAction);
		}
	}

	/**
	 * Abolish is the only action that asks for confirmation first. The prompt is
	 * MSG_ABOLISH_OBJECT_PROMPT with the PCS caption filled in, and any answer other than yes,
	 * including closing the dialog, returns without calling the server.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0: yes/no options, 3: question message; 0 is the "yes" answer
			if (JOptionPane
					.showConfirmDialog(
							PurchaseCostingSheetFrame.this,
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
									DataModel.getDefault().getCaption("PCS")),
							getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			executeAction(abolishAction);
		}
	}

	/**
	 * Runs the chosen state change on the server for the current row, or for each selected row
	 * when more than one is selected, then reloads the changed rows into the master data set.
	 */
	private void executeAction(final Action action) {
		// Selection and cursor are captured on the calling thread before the worker starts. The
		// worker and the hook then read these final copies, not the live table.
		final int[] rows = listTable.getSelectedRows();
		// The internal row id, not the view position, is saved so that the cursor can be restored
		// after reloads change the rows' positions.
		final long masterRow = masterDataSet.getInternalRow();
		// rowIds is non-null only for a multi-row selection; the hook uses it to tell which branch
		// ran and what shape the result has.
		final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;

		// The object returned from work is what the hook below receives and casts: a RecordSet[]
		// for one row, or an Object[] holding one RecordSet[] per row for several.
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// An action outside the seven classes leaves the name empty, and getMethod then
				// throws NoSuchMethodException before any remote call.
				String methodName = "";

				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof CheckAction) {
					methodName = "check";
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}

				// The action's class picks the remote method by name; every one takes the key, a
				// result holder and a message holder and returns a Boolean.
				final Method method = PurchaseCostingSheet.class.getMethod(
						methodName, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });
				// A new RMI stub on the default consumer's session is created for each run of the
				// worker.
				final PurchaseCostingSheet remote = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(PurchaseCostingSheet.class);

				VariantHolder result = new VariantHolder();
				VariantHolder message = new VariantHolder();

				if (rowIds != null) {
					boolean masterLoading = PurchaseCostingSheetFrame.this.masterLoading;
					PurchaseCostingSheetFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					// results[i] pairs with rowIds[i]. The result and message holders are shared
					// across iterations, but result.value gets a new array every time, so one
					// row's reply is not overwritten by the next.
					Object[] results = new Object[rowIds.length];
					try {
						for (int i = 0; i < rowIds.length; i++) {
							// The loop moves the cursor to each selected row so buildKey reads
							// that row's key; events are off so the moves do not trigger detail
							// reloads or status refresh.
							masterDataSet.goToRow(rows[i]);
							// Internal row ids are kept because view row indexes can shift once
							// rows are reloaded; the hook goes back to rows by these ids.
							rowIds[i] = masterDataSet.getInternalRow();
							// The result array is pre-sized and its first slot seeded before the
							// call, which the remote method then fills for loadEntity.
							RecordSet[] r = new RecordSet[3];
							r[0] = new TransientRecordSet();
							result.value = r;

							if (!((Boolean) method.invoke(remote,
									new Object[] { buildKey(), result, message }))
									.booleanValue()) {
								// The first failing row stops the loop; rows already processed
								// have changed on the server, but no result is returned, so the
								// hook does not reload them.
								throw new RemoteException((String) message.value);
							}

							results[i] = result.value;
						}
					} finally {
						// Restores the cursor and the flag even when a call throws, so the frame
						// is left on the row it showed before.
						masterDataSet.goToInternalRow(masterRow);
						PurchaseCostingSheetFrame.this.masterLoading = masterLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					// Returned only when every selected row succeeded; a thrown RemoteException
					// ends the work before this point.
					return results;
				} else {
					// The single-row path calls the server for whatever row the cursor is on, with
					// data set events left on.
					RecordSet[] r = new RecordSet[3];
					r[0] = new TransientRecordSet();
					result.value = r;

					if (!((Boolean) method.invoke(remote, new Object[] {
							buildKey(), result, message })).booleanValue()) {
						// A false reply turns the server's message into a RemoteException thrown
						// from the worker, and no result reaches the hook.
						throw new RemoteException((String) message.value);
					}

					return result.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook is cleared first so it fires once and is not reused by a later job on
				// the same worker.
				worker.setHook(null);

				// The hook uses the same save, disable and restore pattern as the work, so loading
				// each reloaded row into the data set fires no navigation events.
				if (rowIds != null) {
					boolean masterLoading = PurchaseCostingSheetFrame.this.masterLoading;
					PurchaseCostingSheetFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToInternalRow(rowIds[i]);
							// In the multi-row case result is an Object[] of RecordSet[] in the
							// same order as rowIds.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(masterRow);
						PurchaseCostingSheetFrame.this.masterLoading = masterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// For a single row the reply is loaded into the current row, which is still
					// the row the call was made for.
					loadEntity((RecordSet[]) result);
				}

				// Refreshes the action states, since a state change alters which actions apply.
				showStatus();
			}
		});

		// Started last, so both the worker and the hook are in place before any work runs.
		worker.start();
	}

	/**
	 * Defines the master and detail columns, opens both data sets, then builds and binds every
	 * widget and menu item. Columns are made one at a time through tmpColumn and collected into
	 * arrays whose order becomes each data set's column order.
	 */
	private void jbInit() throws Exception {
		// The four code data sets start empty; the pick lists defined below keep references to
		// them, and prepared fills them later.
		effectiveCodeDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		pcaItemCodeDataSet = new StorageDataSet();
		mtrlCostSrcCodeDataSet = new StorageDataSet();

		Column tmpColumn = null;

		// setModel ties each column to a TABLE.COLUMN entry of the data model. Columns without
		// setColumnName are read elsewhere by their field name, such as UNIT_ID and PUC_NUM.
		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.UNIT_ID");

		Column unitIdColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitCodeColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column unitNameColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.PCS_NUM");

		Column pcsNumColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.DOC_DATE");

		Column docDateColumn = tmpColumn;

		tmpColumn = new Column();
		// PUC_NUM gets a custom editor that opens the contract picker, and a change listener that
		// checks typed numbers against the server.
		tmpColumn.addColumnCustomEditListener(new MasterDataSetPucNumColumnCustomEditListener());
		tmpColumn.addColumnChangeListener(new MasterDataSetPucNumColumnChangeListener());
		tmpColumn.setModel("PCS.PUC_NUM");

		Column pucNumColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.PROD_CLS_ID");

		Column prodClsIdColumn = tmpColumn;

		tmpColumn = new Column();
		// PROD_CLS_CODE follows the same pattern as PUC_NUM, and its validator also fills
		// PROD_CLS_ID and PROD_NAME.
		tmpColumn.addColumnCustomEditListener(new MasterDataSetProdClsCodeColumnCustomEditListener());
		tmpColumn.addColumnChangeListener(new MasterDataSetProdClsCodeColumnChangeListener());
		tmpColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodClsCodeColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PROD_CLS.PROD_NAME");

		Column prodNameColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.MTRL_COST_SRC");
		tmpColumn.setVisible(0);

		Column mtrlCostSrcColumn = tmpColumn;

		// The pick list maps a chosen DESCRIPTION back to its CODE and writes that into
		// MTRL_COST_SRC, so the combo box binds to this description column, not to the code
		// column.
		tmpColumn = new Column();
		tmpColumn.setModel("SYS_CODE_DESC.MTRL_COST_SRC_DESC");
		tmpColumn.setPickList(new PickListDescriptor(mtrlCostSrcCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MTRL_COST_SRC" }, "DESCRIPTION", true));

		Column mtrlCostSrcDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_MTRL_COST");

		Column ttlMtrlCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_IMD_COST");

		Column ttlImdCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_APP_COST");

		Column ttlAppCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.UNIT_COST");

		Column unitCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_QTY");

		Column ttlQtyColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_COST");

		Column ttlCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.OPR_ID");

		Column oprIdColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("OPR.OPR_NUM");

		Column oprNumColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("OPR.OPR_NAME");

		Column oprNameColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.OP_TIME");

		Column opTimeColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.CHKR_ID");

		Column chkrIdColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNumColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("CHKR.CHKR_NAME");

		Column chkrNameColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.CHK_TIME");

		Column chkTimeColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.EFFECTIVE");

		Column effectiveColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setPickList(new PickListDescriptor(effectiveCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		tmpColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column effectiveDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.PROGRESS");

		Column progressColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setPickList(new PickListDescriptor(progressCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		// Explicit names let the footer label and state logic find these description columns by
		// name.
		tmpColumn.setColumnName("PROGRESS_DESC");
		tmpColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column progressDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.SUSPENDED");

		Column suspendedColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setPickList(new PickListDescriptor(effectiveCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		tmpColumn.setColumnName("SUSPENDED_DESC");
		tmpColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column suspendedDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS.CANCELLED");

		Column cancelledColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setPickList(new PickListDescriptor(effectiveCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		tmpColumn.setColumnName("CANCELLED_DESC");
		tmpColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column cancelledDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.REMARKS");

		Column remarksColumn = tmpColumn;

		// Aggregate columns with calc type 2 sum TTL_QTY and TTL_COST over all master rows for the
		// footer totals; COST_SUM below does the same for detail cost.
		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_QTY");
		tmpColumn.setColumnName("TTL_QTY_SUM");
		tmpColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		tmpColumn.setCalcType(2);

		Column ttlQtySumColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS.TTL_COST");
		tmpColumn.setColumnName("TTL_COST_SUM");
		tmpColumn.setAgg(new AggDescriptor(null, "TTL_COST",
				new SumAggOperator()));
		tmpColumn.setCalcType(2);

		Column ttlCostSumColumn = tmpColumn;
		// This array sets the master column order; the two aggregate columns come last, after
		// every stored field.
		masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
				unitNameColumn, pcsNumColumn, docDateColumn, pucNumColumn,
				prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
				mtrlCostSrcColumn, mtrlCostSrcDescColumn, ttlMtrlCostColumn,
				ttlImdCostColumn, ttlAppCostColumn, ttlQtyColumn,
				ttlCostColumn, unitCostColumn, oprIdColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn,
				chkrNameColumn, chkTimeColumn, effectiveColumn,
				effectiveDescColumn, progressColumn, progressDescColumn,
				suspendedColumn, suspendedDescColumn, cancelledColumn,
				cancelledDescColumn, remarksColumn, ttlQtySumColumn,
				ttlCostSumColumn });
		// The data set is opened only after every column is set, and before any widget binds to
		// it.
		masterDataSet.open();

		// The detail columns repeat the master pattern: a code column, its pick-list description,
		// cost, remarks, and a COST_SUM aggregate over COST.
		tmpColumn = new Column();
		tmpColumn.setVisible(0);
		tmpColumn.setModel("PCS_APP.PCA_ITEM");

		Column pcaItemIdColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setPickList(new PickListDescriptor(pcaItemCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PCA_ITEM" }, "DESCRIPTION", true));
		tmpColumn.setModel("SYS_CODE_DESC.PCA_ITEM_DESC");

		Column pcaItemDescColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS_APP.COST");

		Column detailCostColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS_APP.REMARKS");

		Column detailRemarksColumn = tmpColumn;

		tmpColumn = new Column();
		tmpColumn.setModel("PCS_APP.COST");
		tmpColumn.setColumnName("COST_SUM");
		tmpColumn.setAgg(new AggDescriptor(null, "COST", new SumAggOperator()));
		tmpColumn.setCalcType(2);

		Column detailCostSumColumn = tmpColumn;
		detailDataSet.setColumns(new Column[] { pcaItemIdColumn,
				pcaItemDescColumn, detailCostColumn, detailRemarksColumn,
				detailCostSumColumn });
		// Opened before costSumLabel is bound to COST_SUM further down.
		detailDataSet.open();
		setTitle(DataModel.getDefault().getCaption("PCS"));
		// Minimum widths of 5 in columns 0, 3, 6, 9 and 12, and heights of 5 in rows 0 and 2, act
		// as gaps; the summary components sit in row 1 between them.
		GridBagLayout layout1 = new GridBagLayout();
		layout1.rowHeights = new int[3];
		layout1.rowHeights[0] = 5;
		layout1.rowHeights[2] = 5;
		layout1.columnWidths = new int[13];
		layout1.columnWidths[0] = 5;
		layout1.columnWidths[3] = 5;
		layout1.columnWidths[6] = 5;
		layout1.columnWidths[9] = 5;
		layout1.columnWidths[12] = 5;
		detailSummaryExtendedPanel.setLayout(layout1);
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0.0);
		// The master form grid has labels in columns 1, 4 and 7 and fields in 2, 5 and 8, with
		// 5-pixel gap columns 0, 3, 6 and 9 and gap rows 1, 3 and 5 below form rows 0, 2 and 4.
		GridBagLayout layout = new GridBagLayout();
		layout.columnWidths = new int[10];
		layout.columnWidths[0] = 5;
		layout.columnWidths[3] = 5;
		layout.columnWidths[6] = 5;
		layout.columnWidths[9] = 5;
		layout.rowHeights = new int[6];
		layout.rowHeights[1] = 5;
		layout.rowHeights[3] = 5;
		layout.rowHeights[5] = 5;
		masterPanel.setLayout(layout);
		// Both scroll panes are sized in multiples of the row height: 10 by 10 rows for the list
		// and 25 by 12 for the detail table. With a 16-pixel row that is 160 by 160 and 400 by 192
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 10, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 25, detailTable.getRowHeight() * 12));
		pcsNumLabel = new JLabel();
		pcsNumLabel
				.setText(DataModel.getDefault().getLabel("PCS.PCS_NUM"));

		GridBagConstraints gbcToUse_11 = new GridBagConstraints(1, 0, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(pcsNumLabel, gbcToUse_11);

		pcsNumField = new JdbTextField();
		pcsNumField.setDataSet(masterDataSet);
		// Starts read-only; prepareData puts the field into masterComponents together with the
		// DOC_NUMBER_EDITABLE flag for PCS.
		pcsNumField.setEditable(false);
		pcsNumField.setColumnName("PCS_NUM");
		pcsNumField.setColumns(8);

		GridBagConstraints gbcToUse_12 = new GridBagConstraints(2, 0, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(pcsNumField, gbcToUse_12);

		docDateLabel = new JLabel();
		docDateLabel
				.setText(DataModel.getDefault().getLabel("PCS.DOC_DATE"));

		GridBagConstraints gbcToUse_13 = new GridBagConstraints(4, 0, 1, 1,
				1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(docDateLabel, gbcToUse_13);

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(10);

		GridBagConstraints gbcToUse_14 = new GridBagConstraints(5, 0, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(docDateField, gbcToUse_14);

		pucNumLabel = new JLabel();
		pucNumLabel
				.setText(DataModel.getDefault().getLabel("PCS.PUC_NUM"));

		GridBagConstraints gbcToUse_15 = new GridBagConstraints(7, 0, 1, 1,
				1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(pucNumLabel, gbcToUse_15);

		// The contract field and its find button share one BorderLayout panel, so the field takes
		// the width and the button sits at the east edge.
		pucNumPanel = new JPanel();
		pucNumPanel.setLayout(new BorderLayout());

		GridBagConstraints gbcToUse_16 = new GridBagConstraints(8, 0, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(pucNumPanel, gbcToUse_16);

		pucNumField = new JdbTextField();
		pucNumField.setColumns(8);
		pucNumField.setDataSet(masterDataSet);
		pucNumField.setColumnName("PUC_NUM");
		pucNumField.addMouseListener(new PucNumFieldMouseListener());
		pucNumPanel.add(pucNumField);
		pucNumFindButton = new JdbButton();
		pucNumFindButton.setDataSet(masterDataSet);
		pucNumFindButton.setColumnName("PUC_NUM");
		pucNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		pucNumFindButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		pucNumPanel.add(pucNumFindButton, "East");
		prodClsCodeLabel = new JLabel();
		// The product class and cost source labels are drawn in activeCaption colour; these are
		// two of the three fields validateMaster requires.
		prodClsCodeLabel.setForeground(SystemColor.activeCaption);
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
				"PROD_CLS.PROD_CLS_CODE"));

		GridBagConstraints gbcToUse_17 = new GridBagConstraints(1, 2, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(prodClsCodeLabel, gbcToUse_17);

		prodClsCodePanel = new JPanel();
		prodClsCodePanel.setLayout(new BorderLayout());

		GridBagConstraints gbcToUse_18 = new GridBagConstraints(2, 2, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(prodClsCodePanel, gbcToUse_18);

		prodClsCodeField = new JdbTextField();
		prodClsCodeField.setDataSet(masterDataSet);
		prodClsCodeField.setColumnName("PROD_CLS_CODE");
		prodClsCodePanel.add(prodClsCodeField);
		prodClsCodeFindButton = new JdbButton();
		prodClsCodeFindButton.setDataSet(masterDataSet);
		prodClsCodeFindButton.setColumnName("PROD_CLS_CODE");
		prodClsCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodClsCodeFindButton.setIcon(new ImageIcon(
				getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		prodClsCodePanel.add(prodClsCodeFindButton, "East");
		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel(
				"PROD_CLS.PROD_NAME"));

		GridBagConstraints gbcToUse_19 = new GridBagConstraints(4, 2, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(prodNameLabel, gbcToUse_19);

		prodNameField = new JdbTextField();
		prodNameField.setDataSet(masterDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);

		// The product name spans grid columns 5 to 8, covering the space of the second and third
		// label and field pairs.
		GridBagConstraints gbcToUse_20 = new GridBagConstraints(5, 2, 4, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(prodNameField, gbcToUse_20);

		mtrlCostSrcLabel = new JLabel();
		mtrlCostSrcLabel.setForeground(SystemColor.activeCaption);
		mtrlCostSrcLabel.setText(DataModel.getDefault().getLabel(
				"PCS.MTRL_COST_SRC"));

		GridBagConstraints gbcToUse_21 = new GridBagConstraints(1, 4, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(mtrlCostSrcLabel, gbcToUse_21);

		mtrlCostSrcComboBox = new JdbComboBox();
		mtrlCostSrcComboBox.setDataSet(masterDataSet);
		mtrlCostSrcComboBox.setColumnName("MTRL_COST_SRC_DESC");
		// A prototype value of eight A characters sets the combo box width, in place of the width
		// of the longest description.
		mtrlCostSrcComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));

		GridBagConstraints gbcToUse_22 = new GridBagConstraints(2, 4, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		masterPanel.add(mtrlCostSrcComboBox, gbcToUse_22);

		// The basic info tab uses the same label, field and gap pattern, with form rows 1, 3 and 5
		// and gap rows 0, 2, 4 and 6.
		basicInfoPanel = new JPanel();
		GridBagLayout layout2 = new GridBagLayout();
		layout2.rowHeights = new int[7];
		layout2.rowHeights[0] = 5;
		layout2.rowHeights[2] = 5;
		layout2.rowHeights[4] = 5;
		layout2.rowHeights[6] = 5;
		layout2.columnWidths = new int[10];
		layout2.columnWidths[0] = 5;
		layout2.columnWidths[3] = 5;
		layout2.columnWidths[6] = 5;
		layout2.columnWidths[9] = 5;
		basicInfoPanel.setLayout(layout2);
		detailPane.addTab(
				DataModel.getDefault().getCaption("BASIC_INFO"), null,
				basicInfoPanel, null);
		ttlMtrlCostLabel = new JLabel();
		ttlMtrlCostLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_MTRL_COST"));

		GridBagConstraints gbcToUse_23 = new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlMtrlCostLabel, gbcToUse_23);

		ttlMtrlCostField = new JdbTextField();
		ttlMtrlCostField.setDataSet(masterDataSet);
		ttlMtrlCostField.setColumnName("TTL_MTRL_COST");
		ttlMtrlCostField.setEditable(false);
		ttlMtrlCostField.setColumns(8);

		GridBagConstraints gbcToUse_24 = new GridBagConstraints(2, 1, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlMtrlCostField, gbcToUse_24);

		ttlImdCostLabel = new JLabel();
		ttlImdCostLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_IMD_COST"));

		GridBagConstraints gbcToUse_25 = new GridBagConstraints(4, 1, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlImdCostLabel, gbcToUse_25);

		ttlImdCostField = new JdbTextField();
		ttlImdCostField.setDataSet(masterDataSet);
		ttlImdCostField.setColumnName("TTL_IMD_COST");
		ttlImdCostField.setEditable(false);
		ttlImdCostField.setColumns(8);

		GridBagConstraints gbcToUse_26 = new GridBagConstraints(5, 1, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlImdCostField, gbcToUse_26);

		ttlAppCostLabel = new JLabel();
		ttlAppCostLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_APP_COST"));

		GridBagConstraints gbcToUse_27 = new GridBagConstraints(7, 1, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlAppCostLabel, gbcToUse_27);

		ttlAppCostField = new JdbTextField();
		ttlAppCostField.setDataSet(masterDataSet);
		ttlAppCostField.setColumnName("TTL_APP_COST");
		ttlAppCostField.setEditable(false);
		ttlAppCostField.setColumns(8);

		GridBagConstraints gbcToUse_28 = new GridBagConstraints(8, 1, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlAppCostField, gbcToUse_28);

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("PCS.TTL_QTY"));

		GridBagConstraints gbcToUse_29 = new GridBagConstraints(1, 3, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlQtyLabel, gbcToUse_29);

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);

		GridBagConstraints gbcToUse_30 = new GridBagConstraints(2, 3, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlQtyField, gbcToUse_30);

		ttlCostLabel = new JLabel();
		ttlCostLabel.setText(DataModel.getDefault().getLabel("PCS.TTL_COST"));

		GridBagConstraints gbcToUse_31 = new GridBagConstraints(4, 3, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlCostLabel, gbcToUse_31);

		ttlCostField = new JdbTextField();
		ttlCostField.setDataSet(masterDataSet);
		ttlCostField.setColumnName("TTL_COST");
		ttlCostField.setEditable(false);

		GridBagConstraints gbcToUse_32 = new GridBagConstraints(5, 3, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(ttlCostField, gbcToUse_32);

		unitCostLabel = new JLabel();
		unitCostLabel.setText(DataModel.getDefault()
				.getLabel("PCS.UNIT_COST"));

		GridBagConstraints gbcToUse_33 = new GridBagConstraints(7, 3, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(unitCostLabel, gbcToUse_33);

		unitCostField = new JdbTextField();
		unitCostField.setColumns(10);
		unitCostField.setDataSet(masterDataSet);
		unitCostField.setColumnName("UNIT_COST");
		unitCostField.setEditable(false);

		GridBagConstraints gbcToUse_34 = new GridBagConstraints(8, 3, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(unitCostField, gbcToUse_34);

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("PCS.OP_TIME"));

		GridBagConstraints gbcToUse_35 = new GridBagConstraints(1, 5, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(opTimeLabel, gbcToUse_35);

		opTimeField = new JdbTextField();
		opTimeField.setColumns(10);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);

		GridBagConstraints gbcToUse_36 = new GridBagConstraints(2, 5, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(opTimeField, gbcToUse_36);

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("PCS.CHK_TIME"));

		GridBagConstraints gbcToUse_37 = new GridBagConstraints(4, 5, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(chkTimeLabel, gbcToUse_37);

		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(10);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");

		GridBagConstraints gbcToUse_38 = new GridBagConstraints(5, 5, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(chkTimeField, gbcToUse_38);

		spacerPanel = new JPanel();

		// The spacer spans all ten columns of the last row and has the only nonzero vertical
		// weight, so extra height goes to it and the fields stay at the top.
		GridBagConstraints gbcToUse_39 = new GridBagConstraints(0, 6, 10, 1,
				0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0);
		basicInfoPanel.add(spacerPanel, gbcToUse_39);

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		// Remarks get their own tab, a scrollable text area bound to REMARKS.
		detailPane.addTab(DataModel.getDefault().getCaption(
				"PCS.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		// setAction copies the action's name into the item's text, and that name is the same
		// caption, so the order of setText and setAction does not change the label.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption(
				"CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem
				.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);

		// Separators group the menu into confirm and redo, check and uncheck, suspend and resume,
		// and abolish alone.
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault()
				.getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption(
				"UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);

		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption(
				"SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault()
				.getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption(
				"ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		// The left side of the footer holds the progress description, followed by red SUSPEND and
		// CANCEL captions whose visibility prepared and showRowStatus control.
		footerWestPanel = new JPanel();
		formFooterPanel.add(footerWestPanel, "West");
		progressDescLabel = new JdbLabel();
		footerWestPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption(
				"SUSPEND"));
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption(
				"CANCEL"));
		// The right side of the footer uses a one-row grid: the operator label, number and name,
		// then the checker label, number and name, with 5-pixel gap columns between the groups.
		footerEastPanel = new JPanel();
		GridBagLayout layout3 = new GridBagLayout();
		layout3.rowHeights = new int[3];
		layout3.rowHeights[0] = 5;
		layout3.rowHeights[2] = 5;
		layout3.columnWidths = new int[11];
		layout3.columnWidths[0] = 5;
		layout3.columnWidths[3] = 5;
		layout3.columnWidths[5] = 5;
		layout3.columnWidths[8] = 5;
		layout3.columnWidths[10] = 5;
		footerEastPanel.setLayout(layout3);
		formFooterPanel.add(footerEastPanel, "East");
		oprLabel = new JLabel();

		GridBagConstraints gbcToUse_40 = new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(oprLabel, gbcToUse_40);

		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");

		GridBagConstraints gbcToUse_41 = new GridBagConstraints(2, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(oprNumLabel, gbcToUse_41);

		oprNameLabel = new JdbLabel();

		GridBagConstraints gbcToUse_42 = new GridBagConstraints(4, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(oprNameLabel, gbcToUse_42);

		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();

		GridBagConstraints gbcToUse_43 = new GridBagConstraints(6, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(chkrLabel, gbcToUse_43);

		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// chkrNumLabel is a local variable, unlike oprNumLabel, so after jbInit it is reachable
		// only through the panel.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");

		GridBagConstraints gbcToUse_44 = new GridBagConstraints(7, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(chkrNumLabel, gbcToUse_44);

		chkrNameLabel = new JdbLabel();

		GridBagConstraints gbcToUse_45 = new GridBagConstraints(9, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerEastPanel.add(chkrNameLabel, gbcToUse_45);

		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		detailTtlCostLabel = new JLabel();
		detailTtlCostLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_COST"));

		GridBagConstraints gbcToUse_46 = new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		detailSummaryExtendedPanel.add(detailTtlCostLabel, gbcToUse_46);

		costSumLabel = new JdbLabel();
		// Shows 0 until the aggregate is first computed.
		costSumLabel.setText(new BigDecimal(0).toString());
		costSumLabel.setDataSet(detailDataSet);
		costSumLabel.setColumnName("COST_SUM");

		GridBagConstraints gbcToUse_47 = new GridBagConstraints(2, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		detailSummaryExtendedPanel.add(costSumLabel, gbcToUse_47);

		summarySpacerPanel = new JPanel();

		GridBagConstraints gbcToUse_48 = new GridBagConstraints(12, 1, 1, 1,
				1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0);
		detailSummaryExtendedPanel.add(summarySpacerPanel, gbcToUse_48);

		// The extended footer holds the grand totals: labels in columns 1 and 4, values in 2 and
		// 5, and a stretching spacer in column 6.
		GridBagLayout layout4 = new GridBagLayout();
		layout4.columnWidths = new int[7];
		layout4.columnWidths[0] = 5;
		layout4.columnWidths[3] = 5;
		layout4.columnWidths[6] = 5;
		footerExtendedPanel.setLayout(layout4);
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_QTY"));

		GridBagConstraints gbcToUse_49 = new GridBagConstraints(1, 0, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerExtendedPanel.add(footerTtlQtyLabel, gbcToUse_49);

		// These footer totals sum TTL_QTY and TTL_COST over the loaded master rows; for example,
		// two sheets costing 100 and 250 show 350.
		ttlQtySumLabel = new JdbLabel();
		ttlQtySumLabel.setText(new BigDecimal(0).toString());
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");

		GridBagConstraints gbcToUse_50 = new GridBagConstraints(2, 0, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerExtendedPanel.add(ttlQtySumLabel, gbcToUse_50);

		footerTtlCostLabel = new JLabel();
		footerTtlCostLabel.setText(DataModel.getDefault().getLabel(
				"PCS.TTL_COST"));

		GridBagConstraints gbcToUse_51 = new GridBagConstraints(4, 0, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerExtendedPanel.add(footerTtlCostLabel, gbcToUse_51);

		ttlCostSumLabel = new JdbLabel();
		ttlCostSumLabel.setText(new BigDecimal(0).toString());
		ttlCostSumLabel.setDataSet(masterDataSet);
		ttlCostSumLabel.setColumnName("TTL_COST_SUM");

		GridBagConstraints gbcToUse_52 = new GridBagConstraints(5, 0, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerExtendedPanel.add(ttlCostSumLabel, gbcToUse_52);

		footerSpacerPanel = new JPanel();

		GridBagConstraints gbcToUse_53 = new GridBagConstraints(6, 0, 1, 1,
				1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		footerExtendedPanel.add(footerSpacerPanel, gbcToUse_53);
	}

	/**
	 * Built once and reused: contracts with progress RD or CL, effective, not suspended and not
	 * cancelled. Both the PUC_NUM picker and the query condition picker use this tree.
	 */
	private void initConditionTree() {

		if (conditionTree == null) {
			conditionTree = new ConditionTree();

			// The resulting filter is (PROGRESS = RD OR PROGRESS = CL) AND EFFECTIVE = T AND
			// SUSPENDED = F AND CANCELLED = F; for example, a CL contract that is suspended is
			// excluded.
			ConditionJointNode rootNode = new ConditionJointNode("AND");

			conditionTree.setRoot(rootNode);

			ConditionJointNode jointNode = null;
			ConditionLeafNode leafNode = null;

			jointNode = new ConditionJointNode("OR");

			conditionTree.addChildLast(rootNode, jointNode);

			leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

			leafNode.setString("RD");

			conditionTree.addChildLast(jointNode, leafNode);

			leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

			leafNode.setString("CL");

			conditionTree.addChildLast(jointNode, leafNode);

			leafNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");

			leafNode.setString("T");

			conditionTree.addChildLast(rootNode, leafNode);

			leafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");

			leafNode.setString("F");

			conditionTree.addChildLast(rootNode, leafNode);

			leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");

			leafNode.setString("F");

			conditionTree.addChildLast(rootNode, leafNode);

		}
	}

	@Override
	protected void prepareConditions() {
		// Attaches one picker to four query condition fields. Each opens a selection dialog and
		// returns a single code, or an array of codes when several records are chosen.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"PUC_NUM", "PROD_CLS_CODE", "OPR_NUM", "CHKR_NUM" },
				new ConditionValuePickable() {

					@Override
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						Object codeOrCodes = null;
						String field = item.name;

						// The owner's id comes from the session environment and is passed only to
						// the personnel dialog.
						BigDecimal unitId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");
						if (field.equals("PUC_NUM")) {
							initConditionTree();

							PurchaseContractFrame frame = new PurchaseContractFrame();

							// Uses the same contract filter tree as the column editor. For
							// example, picking three contracts gives a String[3] of their PUC_NUM
							// values, while picking one gives the plain string.
							RecordSet recordSet = frame.select(
									PurchaseCostingSheetFrame.this,
									conditionTree,
									true,
									true);

							if (recordSet != null) {
								int recordCount = recordSet.recordCount();

								// One selected record gives a single string; several give an array
								// of codes. An empty but non-null set would fail on getRecord(0).
								if (recordCount > 1) {
									String[] codes = new String[recordCount];

									for (int i = 0; i < recordCount; i++) {
										Record record = recordSet.getRecord(i);
										codes[i] = record.getField("PUC_NUM")
												.getString();
									}

									codeOrCodes = codes;
								} else {
									codeOrCodes = recordSet.getRecord(0)
											.getField("PUC_NUM").getString();
								}
							}
						} else if (field.equals("OPR_NUM")
								|| field.equals("CHKR_NUM")) {
							// The operator and checker conditions both pick from the owner's
							// personnel, passing the code US, and use PRSNL_NUM as the value for
							// either field.
							RecordSet recordSet = SysOwnerPersonnelSelectDialog
									.select(PurchaseCostingSheetFrame.this,
											unitId, "US", null, true, true);

							if (recordSet != null) {
								int recordCount = recordSet.recordCount();

								if (recordCount > 1) {
									String[] codes = new String[recordCount];

									for (int i = 0; i < recordCount; i++) {
										Record record = recordSet.getRecord(i);
										codes[i] = record.getField("PRSNL_NUM")
												.getString();
									}

									codeOrCodes = codes;
								} else {
									codeOrCodes = recordSet.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}

						}
						// This is a separate if rather than else-if; it cannot also match a field
						// already handled above.
						if (field.equals("PROD_CLS_CODE")) {
							// Product class conditions use the class dialog with no preset filter
							// and take PROD_CLS_CODE from each chosen record.
							RecordSet recordSet = ProductClassSelectDialog
									.select(PurchaseCostingSheetFrame.this,
											null, true, false);

							if (recordSet != null) {
								int recordCount = recordSet.recordCount();

								if (recordCount > 1) {
									String[] codes = new String[recordCount];

									for (int i = 0; i < recordCount; i++) {
										Record record = recordSet.getRecord(i);
										codes[i] = record.getField(
												"PROD_CLS_CODE").getString();
									}

									codeOrCodes = codes;
								} else {
									codeOrCodes = recordSet.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();
								}
							}

						}
						// Returns false when the dialog was cancelled, so the condition value
						// stays as it was.
						if (codeOrCodes != null) {
							value.value = codeOrCodes;
						}

						return codeOrCodes != null;
					}
				});
	}

	/**
	 * Registered in the constructor; inserted runs for each new master row, before the user types
	 * anything into it.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			// New sheets take the unit of the logged-in owner from the session environment.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	private class MasterDataSetPucNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Builds or reuses the shared tree, then opens the contract selector for one contract;
			// it returns null when the selector is cancelled.
			initConditionTree();

			PurchaseContractFrame frame = new PurchaseContractFrame();
			RecordSet recordSet = frame.select(PurchaseCostingSheetFrame.this,
					conditionTree, false);

			if (recordSet != null) {
				// The first picked record is kept so that the validator, running on the new value,
				// finds a match and skips the server lookup.
				contractRecord = recordSet.getRecord(0);

				// 16: string variant
				Variant value = new Variant(Variant.STRING);
				value.setString(contractRecord.getField("PUC_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Runs when a new PUC_NUM value arrives; throwing from validate rejects the value.
	 */
	private class MasterDataSetPucNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// An empty entry is stored as a null rather than an empty string.
			if (value.getString().length() == 0) {
				// 1: assigned null
				value.setNull(1);
			} else {
				// Skips the server lookup when the typed number equals the record chosen through
				// the picker; contractRecord is never cleared here, so it keeps holding the last
				// contract looked up.
				if ((contractRecord == null)
						|| !contractRecord.getField("PUC_NUM").getString()
								.equals(value.getString())) {
					// Looks the contract up by the row's UNIT_ID and the typed number. The result
					// holder carries a four-slot array with its first slot seeded, which get fills
					// in.
					PurchaseContract remote = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseContract.class);
					VariantHolder result = new VariantHolder();
					RecordSet[] recordSets = new RecordSet[4];
					recordSets[0] = new TransientRecordSet();
					result.value = recordSets;
					VariantHolder message = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
						String pucNum = value.getString();

						// When get returns false the server's message is thrown, so an unknown
						// contract number is rejected; a contract found with a bad status is
						// rejected too.
						if (remote.get(new Object[] { unitId, pucNum }, result,
								message)) {
							recordSets = (RecordSet[]) result.value;

							contractRecord = recordSets[0].getRecord(0);
							// A contract is accepted only if it is effective, not suspended, not
							// cancelled, and its progress is RD or CL, the same filter the picker
							// tree in initConditionTree applies.
							if (!BoolStr.getBoolean(contractRecord.getField(
									"EFFECTIVE").getString())
									|| BoolStr.getBoolean(contractRecord
											.getField("SUSPENDED").getString())
									|| BoolStr.getBoolean(contractRecord
											.getField("CANCELLED").getString())
									|| (!contractRecord.getField("PROGRESS")
											.getString().equals("RD") && !contractRecord
											.getField("PROGRESS").getString()
											.equals("CL"))) {
								// For example, a contract with PROGRESS RD but SUSPENDED true
								// fails here, and the message is MSG_DOC_STATUS_INVALID with the
								// typed number filled in.
								throw new Exception(
										MessageFormat.format(
												resourceBundle
														.getString("MSG_DOC_STATUS_INVALID"),
												value.getString()));
							}
						} else {
							throw new Exception((String) message.value);
						}
					} catch (Exception ex) {
						// Every failure, including the status check above and remote errors, is
						// rewrapped so the message is shown against the column and the PUC_NUM
						// field.
						throw new DataAwareException(
								1004, ex.getMessage(),
								column, pucNumField);
					}
				}
			}
		}
	}

	/**
	 * Opens the linked contract through DocHelper as document type PUC, using the key UNIT_ID plus
	 * PUC_NUM.
	 */
	private class PucNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click opens the linked contract, but only when a row exists and the number
			// is not blank.
			if (e.getClickCount() >= 2) {
				if (masterDataSet.rowCount() > 0
						&& !masterDataSet.getString("PUC_NUM").trim().equals("")) {
					Object[] key = new Object[] {
							masterDataSet.getBigDecimal("UNIT_ID"),
							masterDataSet.getString("PUC_NUM") };
					DocHelper.showByKey(PurchaseCostingSheetFrame.this, "PUC",
							key);
				}
			}
		}
	}

	/**
	 * Opens the product class dialog for a single class and returns null when it is cancelled.
	 */
	private class MasterDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(
					PurchaseCostingSheetFrame.this, null, false, false);

			if (recordSet != null) {
				// The picked record is kept for the validator, which then reads its id and name
				// without calling the server.
				prodClsRecord = recordSet.getRecord(0);

				// 16: string variant
				Variant value = new Variant(Variant.STRING);
				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Keeps PROD_CLS_ID and PROD_NAME in step with PROD_CLS_CODE; the code value itself is
	 * rewritten only when the server lookup runs.
	 */
	private class MasterDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String code = value.getString();

			if (code.length() == 0) {
				// An emptied code clears the dependent id and name, so no stale product class
				// stays on the row.
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// The server lookup runs only when no picked record exists or the typed code
				// differs from it; a code chosen in the dialog is accepted without a round trip.
				if ((prodClsRecord == null)
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(code)) {
					VariantHolder result = new VariantHolder();
					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					result.value = sets;
					VariantHolder message = new VariantHolder();

					// The frame is passed to ProductClassHelper.get. On a false reply the message
					// is thrown, so an unknown code is rejected and the row keeps its previous
					// class.
					if (ProductClassHelper.get(code, true,
							PurchaseCostingSheetFrame.this, result, message)) {
						RecordSet[] recordSets = (RecordSet[]) result.value;

						prodClsRecord = recordSets[0].getRecord(0);

						// Writes back the server's canonical code, so what the user typed is
						// replaced by the stored form of the code.
						value.setString(prodClsRecord.getField("PROD_CLS_CODE")
								.getString());
					} else {
						throw new Exception((String) message.value);
					}
				}

				// Both paths end here: the server record for a typed code, or the dialog record
				// for a picked one, supplies the id and name written into the row.
				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				// Cleared after use so the next edit of the code always re-checks against the
				// server unless a fresh pick from the dialog set it again.
				prodClsRecord = null;
			}
		}
	}
}
