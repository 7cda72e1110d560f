package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master-detail frame for picking notes. Tabs, column visibility and action enablement follow the
 * master row's stock forms, location adoption, UID requirement, progress and suspension.
 */
public class PickingNoteFrame extends MasterDetailFrame {
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();

	private BoxClearAction boxClearAction = new BoxClearAction();
	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
	private BoxNewAction boxNewAction = new BoxNewAction();

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
	private DtlSplitAction dtlSplitAction = new DtlSplitAction();
	private DtlChangeAction dtlChangeAction = new DtlChangeAction();

	private BxiSplitAction bxiSplitAction = new BxiSplitAction();
	private BxiChangeAction bxiChangeAction = new BxiChangeAction();

	private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
	private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();

	private JdbComboBox actStkFormCombo;
	private JdbComboBox allocStkFormCombo;
	private JLabel infoLabel;
	private JdbTextField gdnNumField;
	private JdbButton buttonSearch;
	private ProductInputPanel productInputPanel;
	private LocationInputPanel adoptedLocationPanel;
	private LocationInputPanel bxiLocationInputPanel;

	private LocationInputPanel boxLocationInputPanel;

	private JCheckBox checkBoxUrgent;

	private JLabel hiddenLabel;

	private JPanel panelBoxTop;

	private JPanel assortedPanel;

	private JdbTable bxiTable;

	private JPanel boxPanel;

	private StorageDataSet uidDataSet;

	private JButton actionButton;

	private StorageDataSet bxiDataSet2;

	private StorageDataSet boxDataSet;

	private TdDataSet bxiDataSet;

	private TdDataSet boxDataSet2;

	private Record assistRecord = null;

	private String dataCollectorDocDtl = null;

	private String dataCollectorFormat = null;

	private String docBxiLocation = null;

	private String docBoxLocation = null;

	private int defaultDaysInFilter = -1;

	/**
	 * Refreshes tabs, editors and workflow actions from the current master row; runs each time the
	 * row or the edit state changes.
	 */
	@Override
	protected void showRowStatus() {

		String actStkForm = masterDataSet.getString("ACT_STK_FORM");

		boolean bBoxed = actStkForm.equals(StockForm.ASSORTED_BOXED)
				|| actStkForm.equals(StockForm.BULK_BOXED);

		boolean bAssorted = actStkForm.equals(StockForm.ASSORTED_BOXED)
				|| actStkForm.equals(StockForm.ASSORTED);

		boolean bLocAdopted = BoolStr.getBoolean(masterDataSet
				.getString("LOC_ADOPTED"));

		BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

		// A disabled tab must not stay selected, so the view falls back to the plain detail tab
		// before the assorted tab is disabled.
		if (!bAssorted && (detailPane.getSelectedComponent() == assortedPanel)) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel),
				bAssorted);
		if (!bBoxed && (detailPane.getSelectedComponent() == boxPanel)) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), bBoxed);

		// editable ends up true whichever way TTL_ACT_QTY compares, so the stock-form combos
		// depend only on masterDataSet.isEnableUpdate().
		boolean editable = true;
		if (masterDataSet.getBigDecimal("TTL_ACT_QTY").compareTo(
				BigDecimal.ZERO) != 0) {
			editable = true;
		}

		allocStkFormCombo
				.setEnabled(editable && masterDataSet.isEnableUpdate());
		actStkFormCombo.setEnabled(editable && masterDataSet.isEnableUpdate());

		filterByStockForm(masterDataSet.getString("ALLOC_STK_FORM"));

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));

		hiddenLabel.setVisible(suspended);

		// The GDN number and its search button are usable only while the record is being edited.
		gdnNumField.setEditable(isModified());
		buttonSearch.setEnabled(isModified());

		// Allowed actions
		boolean allowConfirm = false;
		boolean allowRedo = false;
		boolean allowSuspend = false;
		boolean allowResume = false;

		VariantHolder resultHolder = new VariantHolder();

		BigDecimal warehouseId = masterDataSet.getBigDecimal("WAREH_ID");

		// Workflow actions all stay disabled while the record has unsaved edits.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// Walking the selected rows moves the master cursor. Loading is flagged and
				// dataset events are muted so the moves don't trigger the usual row-change
				// handling. The finally block restores the row, the events and the flag even if a
				// permission check throws.
				boolean oldLoading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int oldRow = masterDataSet.getRow();
				try {
					int[] selectedRows = listTable.getSelectedRows();
					// An action is allowed only when every selected row allows it
					allowConfirm = true;
					allowRedo = true;
					allowSuspend = true;
					allowResume = true;
					for (int row : selectedRows) {
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						allowConfirm = allowConfirm
								&& progress.equals("PG")
								&& !suspended
								&& SysUserPaHelper.validate(null,
										"PICKING_NOTE_CONFIRM", warehouseId,
										resultHolder);
						allowRedo = allowRedo
								&& progress.equals("CN")
								&& !suspended
								&& SysUserPaHelper.validate(null,
										"PICKING_NOTE_REDO", warehouseId,
										resultHolder);
						allowSuspend = allowSuspend
								&& !suspended
								&& !progress.equals("EX")
								&& SysUserPaHelper.validate(null,
										"PICKING_NOTE_SUSPEND", warehouseId,
										resultHolder);
						allowResume = allowResume
								&& suspended
								&& SysUserPaHelper.validate(null,
										"PICKING_NOTE_RESUME", warehouseId,
										resultHolder);
					}
				} finally {
					masterDataSet.goToRow(oldRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldLoading;
				}
			} else {
				// Single row: PG can be confirmed, CN can be redone, anything not EX can be
				// suspended, and only a suspended note can be resumed. Confirm and redo also need
				// the note to be unsuspended, and every action needs the user's permission for
				// this warehouse.
				allowConfirm = progress.equals("PG")
						&& !suspended
						&& SysUserPaHelper.validate(null,
								"PICKING_NOTE_CONFIRM", warehouseId,
								resultHolder);
				allowRedo = progress.equals("CN")
						&& !suspended
						&& SysUserPaHelper.validate(null, "PICKING_NOTE_REDO",
								warehouseId, resultHolder);
				allowSuspend = !suspended
						&& !progress.equals("EX")
						&& SysUserPaHelper.validate(null,
								"PICKING_NOTE_SUSPEND", warehouseId,
								resultHolder);
				allowResume = suspended
						&& SysUserPaHelper.validate(null, "PICKING_NOTE_RESUME",
								warehouseId, resultHolder);
			}
		}
		confirmAction.setEnabled(!allowConfirm);
		confirmAction.setEnabled(allowConfirm);
		redoAction.setEnabled(!allowRedo);
		redoAction.setEnabled(allowRedo);
		suspendAction.setEnabled(!allowSuspend);
		suspendAction.setEnabled(allowSuspend);
		resumeAction.setEnabled(!allowResume);
		resumeAction.setEnabled(allowResume);
		// LOC_NUM is shown only when locations are adopted. With the urgent box checked, the
		// column is toggled on boxDataSet2 instead of the detail dataset.
		if (!bLocAdopted) {
			if (this.checkBoxUrgent.isSelected()) {
				boxDataSet2.getColumn("LOC_NUM").setVisible(0);
			} else {
				detailDataSet.getColumn("LOC_NUM").setVisible(0);
			}

			if (bAssorted) {
				bxiDataSet.getColumn("LOC_NUM").setVisible(0);
			}
			if (bBoxed) {
				boxDataSet.getColumn("LOC_NUM").setVisible(0);
			}
		} else {
			if (this.checkBoxUrgent.isSelected()) {
				boxDataSet2.getColumn("LOC_NUM").setVisible(1);
			} else {
				detailDataSet.getColumn("LOC_NUM").setVisible(1);
			}
			if (bAssorted) {
				bxiDataSet.getColumn("LOC_NUM").setVisible(1);
			}
			if (bBoxed) {
				boxDataSet.getColumn("LOC_NUM").setVisible(1);
			}
			// The location pickers are limited to the master row's warehouse before they are made
			// visible.
			adoptedLocationPanel.setWarehouseId(warehId);
			bxiLocationInputPanel.setWarehouseId(warehId);
			boxLocationInputPanel.setWarehouseId(warehId);
		}

		adoptedLocationPanel.setVisible(bLocAdopted);
		bxiLocationInputPanel.setVisible(bLocAdopted);
		boxLocationInputPanel.setVisible(bLocAdopted);

		boolean pickUidReqd = BoolStr.getBoolean(masterDataSet
				.getString("PICK_UID_REQD"));

		// The panelBoxTop tab is usable only when the note requires picking by UID.
		if (!pickUidReqd && (detailPane.getSelectedComponent() == panelBoxTop)) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(panelBoxTop),
				pickUidReqd);
	}

	/**
	 * Decides which single detail view accepts input. Boxed beats assorted, and assorted beats
	 * plain products. UID entry applies only to a plain note that requires UIDs. Example:
	 * ASSORTED_BOXED gives box editing only; ASSORTED gives bxi editing only.
	 */
	@Override
	protected void showDetailStatus() {

		String actStkForm = masterDataSet.getString("ACT_STK_FORM");
		boolean bAssorted = actStkForm.equals(StockForm.ASSORTED_BOXED)
				|| actStkForm.equals(StockForm.ASSORTED);
		boolean bBoxed = actStkForm.equals(StockForm.ASSORTED_BOXED)
				|| actStkForm.equals(StockForm.BULK_BOXED);
		boolean uidEditable = BoolStr.getBoolean(masterDataSet
				.getString("PICK_UID_REQD"))
				&& !bAssorted && !bBoxed;
		boolean boxEditable = bBoxed;
		boolean xxxEditable = !uidEditable && !boxEditable && bAssorted;
		boolean prodEditable = !uidEditable && !boxEditable && !bAssorted;

		// These flags are set before super.showDetailStatus(), which reads detailEditables to
		// enable the per-dataset editing.
		detailEditables.put(detailDataSet, prodEditable);
		detailEditables.put(bxiDataSet, xxxEditable);
		detailEditables.put(boxDataSet, boxEditable);
		detailEditables.put(uidDataSet, uidEditable);

		super.showDetailStatus();

		// This block runs only when some detail holds rows, since it reads the current row's
		// allocated quantity.
		if (boxDataSet.rowCount() > 0 || bxiDataSet.rowCount() > 0
				|| detailDataSet.rowCount() > 0) {
			int index = 0;
			if (bBoxed) {

				// b is true when nothing is allocated (ALLOC_BOX <= 0). Such a row is user-added,
				// so its location and box code may be edited and the row deleted. An allocated row
				// only takes an actual box count.
				boolean b = boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(
						BigDecimal.valueOf(0)) < 1;

				boxDataSet.getColumn("LOC_NUM").setEditable(b);

				boxDataSet.getColumn("BOX_CODE").setEditable(b);
				boxDataSet.getColumn("ACT_BOX").setEditable(!b);
				boxDeleteAction.setEnabled(b && masterDataSet.isEnableUpdate());
				boxClearAction.setEnabled(false);
			} else if (bAssorted) {

				boolean b = bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(
						BigDecimal.valueOf(0)) < 1;
				bxiDataSet2.getColumn("LOC_NUM").setEditable(b);
				bxiDeleteAction.setEnabled(b && masterDataSet.isEnableUpdate());
				bxiClearAction.setEnabled(false);
			} else {

				// Same rule for plain products, using ALLOC_QTY: only unallocated rows can be
				// relocated or deleted.
				boolean b = detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(
						BigDecimal.valueOf(0)) < 1;
				detailDataSet.getColumn("LOC_NUM").setEditable(b);
				detailDeleteAction.setEnabled(b
						&& masterDataSet.isEnableUpdate());
				detailClearAction.setEnabled(false);
			}
		}

		// Split and change work on exactly one selected row, and only when locations are adopted.
		boolean bb = prodEditable
				&& detailTable.getSelectedRowCount() == 1
				&& BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
		boolean bbb = xxxEditable
				&& bxiTable.getSelectedRowCount() == 1
				&& BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
		dtlSplitAction.setEnabled(!bb);
		dtlSplitAction.setEnabled(bb);
		dtlChangeAction.setEnabled(!bb);
		dtlChangeAction.setEnabled(bb);
		bxiSplitAction.setEnabled(!bbb);
		bxiSplitAction.setEnabled(bbb);
		bxiChangeAction.setEnabled(!bbb);
		bxiChangeAction.setEnabled(bbb);

		productInputPanel.setUIDOpen(uidEditable);
		productInputPanel.setUIDOnly(uidEditable);
		// UID-only entry still lets existing product rows be deleted or cleared, as long as the
		// master can be updated.
		if (uidEditable && !prodEditable
				&& detailTable.getDataSet().getRowCount() > 0
				&& masterDataSet.isEnableUpdate()) {
			detailDeleteAction.setEnabled(true);
			detailClearAction.setEnabled(true);
		}

		// Importing from a data collector needs the matching new action to be enabled, a detail
		// document setting, and either a format (products) or a location setting (bxi and box).
		boolean find = detailNewAction.isEnabled()
				&& dataCollectorDocDtl != null
				&& dataCollectorDocDtl.length() > 0
				&& dataCollectorFormat != null
				&& dataCollectorFormat.length() > 0 ? true : false;
		detailImportFromDcAction.setEnabled(!find);
		detailImportFromDcAction.setEnabled(find);

		boolean bbbb = bxiNewAction.isEnabled()
				&& dataCollectorDocDtl != null
				&& dataCollectorDocDtl.length() > 0
				&& docBxiLocation != null
				&& docBxiLocation.length() > 0 ? true : false;

		bxiImportFromDcAction.setEnabled(!bbbb);
		bxiImportFromDcAction.setEnabled(bbbb);

		boolean bbbbb = boxNewAction.isEnabled()
				&& dataCollectorDocDtl != null
				&& dataCollectorDocDtl.length() > 0
				&& docBoxLocation != null
				&& docBoxLocation.length() > 0 ? true : false;

		boxImportFromDcAction.setEnabled(!bbbbb);
		boxImportFromDcAction.setEnabled(bbbbb);
	}

	/**
	 * With a positive day count, the date filter covers the last defaultDaysInFilter days
	 * including today. Example: 7 sets FROM to today minus 6 days. Zero or negative leaves the
	 * filter untouched.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String key = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(key) != null) {
				filter.setDate(key, new Date(calendar.getTimeInMillis()));
			}
			key = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(key) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filter.setDate(key, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds one row per product picked in the dialog, with allocated and actual quantities of 1. A
	 * blank new row without PROD_ID is cancelled first; otherwise the row being edited is posted
	 * so the inserts don't merge into it.
	 */
	protected void detailBatch() {

		RecordSet recordSet;

		if ((recordSet = ProductSelectDialog.select(this, null, true, false)) != null) {
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			for (int i = 0; i < recordSet.recordCount(); i++) {
				assistRecord = recordSet.getRecord(i);
				detailDataSet.insertRow(false);

				detailDataSet.setString("PROD_CODE", assistRecord.getField(
						"PROD_CODE").getString());

				detailDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ONE);
				detailDataSet.setBigDecimal("ACT_QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}

	}

	/**
	 * Registers the print with DocPrintHelper for the unit and PKN number. If registration fails,
	 * the holder's message is thrown and printing stops.
	 */
	protected void prepareReport() {
		VariantHolder resultHolder = new VariantHolder();

		if (DocPrintHelper.register("PKN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("PKN_NUM"),
				resultHolder)) {
			;
		} else {
			throw new RuntimeException((String) resultHolder.value);
		}
	}

	/**
	 * The report's detailIndex property is 1-based, so 1 selects the first detail dataset. A
	 * missing or non-numeric value makes parseInt throw.
	 */
	protected Object buildReportDataSource(String reportName) {

		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"PKN", reportName, "detailIndex")) - 1);
	}

	/**
	 * GDN number and both stock forms are required. The error points at the matching input control
	 * so focus can go there.
	 */
	@Override
	protected void validateMaster(ReadWriteRow rowChanged, ReadRow rowModified)
			throws Exception {
		if (rowChanged.getString("GDN_NUM").length() == 0) {
			throw new ColumnRequiredException(rowChanged.getColumn("GDN_NUM"),
					gdnNumField);
		}
		if (rowChanged.getString("ALLOC_STK_FORM").length() == 0) {
			throw new ColumnRequiredException(rowChanged
					.getColumn("ALLOC_STK_FORM"), allocStkFormCombo);
		}
		if (rowChanged.getString("ACT_STK_FORM").length() == 0) {
			throw new ColumnRequiredException(rowChanged
					.getColumn("ACT_STK_FORM"), actStkFormCombo);
		}
	}

}
