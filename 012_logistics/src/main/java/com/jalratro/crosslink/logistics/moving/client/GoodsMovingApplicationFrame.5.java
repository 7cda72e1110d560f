package com.jalratro.crosslink.logistics.moving.client;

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
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingApplicationFrame extends MasterDetailFrame {
	private JdbTextField warehNameField;

	private JdbTextField warehNumField;

	private JdbComboBox mvDirCombo;

	private JdbComboBox fromStkFormCombo;

	private JdbComboBox toStkFormCombo;

	private JCheckBox spreadCheckBox;

	private JLabel cancelLabel;

	private JLabel suspendedLabel;

	private JPanel bxiTabPanel;

	private JdbTable bxiTable;

	private JdbTable boxTable;

	private JPanel boxCodePanel;

	private JCheckBox assisInputCheckBox;

	private LocationInputPanel detailLocPanel;

	private LocationInputPanel boxLocPanel;

	private LocationInputPanel boxLocationPanel;

	private StorageDataSet boxDataSet;

	private StorageDataSet gmaTypeDataSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet bxiTdKeysDataSet;

	private Record productRecord = null;

	private Record currentRecord = null;

	private Record locationRecord = null;

	private RecordSet boxDetailRecords = null;

	private Record boxRecord = null;

	private boolean inBoxValidation = false;

	private GmaTypeControl gmaTypeControl = new GmaTypeControl();

	private boolean bindOwnerOnSat = false;

	private boolean bindOwnerOnFree = false;

	private boolean freeProductBxiEnabled = true;

	private int dateRangeDays = -1;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	@Override
	protected void showRowStatus() {
		// The document type decides whether direction and the two stock forms may be changed, and
		// only while the master row can be updated.
		this.gmaTypeControl.loadGmaType(this.masterDataSet
				.getString("GMA_TYPE"), this.gmaTypeDataSet);
		this.mvDirCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.moveDirectionAlt);
		this.fromStkFormCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.fromStockFormAlt);
		this.toStkFormCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.toStockFormAlt);
		boolean isAssorted;
		boolean 		Assisted;
		if (this.masterDataSet.getString("MV_DIR").equals("I")) {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
		} else {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
		}
		// Leave the bxi tab before disabling it, so a disabled tab is never left selected.
		if (!isAssorted
				&& this.detailPane.getSelectedComponent() == this.bxiTabPanel)
			this.detailPane.setSelectedComponent(this.detailPanel);
		this.detailPane.setEnabledAt(this.detailPane
				.indexOfComponent(this.bxiTabPanel), isAssorted);
		this.detailPane.setEnabledAt(this.detailPane
				.indexOfComponent(this.boxCodePanel), Assisted);
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		VariantHolder msg = new VariantHolder();
		BigDecimal warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
		this.suspendedLabel.setVisible(suspended);
		this.cancelLabel.setVisible(cancelled);
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		// Workflow actions stay disabled while the document has unsaved edits.
		if (!this.isModified()) {
			// With several list rows selected, an action is enabled only if every selected row
			// allows it and the user holds the permission for that row's warehouse.
			if (this.listTable.getSelectedRowCount() > 1) {
				// Moving through the master rows must not trigger the usual row-change loading, so
				// loading is flagged and dataset events are switched off until the original row is
				// restored.
				boolean orgLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int orgRow = this.masterDataSet.getRow();
				try {
					int[] arr$ = this.listTable.getSelectedRows();
					// Start from true so each row's check can only clear a flag, never set it.
					confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = suspendEnabled = resumeEnabled = abolishEnabled = true;
					int len$ = arr$.length;
					for (int i$ = 0; i$ < len$; ++i$) {
						int row = arr$[i$];
						this.masterDataSet.goToRow(row);
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED"));
						warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
						confirmEnabled = (confirmEnabled
								&& progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_CONFIRM",
										warehId, msg));
						redoEnabled = (redoEnabled && progress.equals("CN")
								&& !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_REDO",
										warehId, msg));
						checkEnabled = (checkEnabled && progress.equals("CN")
								&& !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_CHECK",
										warehId, msg));
						uncheckEnabled = (uncheckEnabled
								&& progress.equals("CK") && !suspended
								&& !cancelled && SysUserPaHelper.validate(null,
								"GOODS_MOVING_APPLICATION_UNCHECK", warehId,
								msg));
						suspendEnabled = (suspendEnabled
								&& (!suspended && !cancelled) && !progress
								.equals("CL") && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_SUSPEND",
										warehId, msg));
						resumeEnabled = (resumeEnabled && suspended
								&& !cancelled && SysUserPaHelper.validate(null,
								"GOODS_MOVING_APPLICATION_RESUME", warehId, msg));
						abolishEnabled = (abolishEnabled
								&& (!suspended && !cancelled) && (progress
								.equals("PG") || progress.equals("CN") || progress
								.equals("CK")) && SysUserPaHelper.validate(
								null, "GOODS_MOVING_APPLICATION_ABOLISH",
								warehId, msg));
					}
				} finally {
					this.masterDataSet.goToRow(orgRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = orgLoading;
				}
			} else {
				// Single selection: the flags come from the current row's values read above. PG
				// allows confirm, CN allows redo and check, CK allows uncheck; suspended or
				// cancelled rows allow none of these.
				confirmEnabled = (progress.equals("PG") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_CONFIRM",
								warehId, msg));
				redoEnabled = (progress.equals("CN") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_REDO",
								warehId, msg));
				checkEnabled = (progress.equals("CN") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_CHECK",
								warehId, msg));
				uncheckEnabled = (progress.equals("CK") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_UNCHECK",
								warehId, msg));
				// Suspend is allowed at any progress except CL; resume needs a suspended row;
				// abolish needs PG, CN or CK.
				suspendEnabled = ((!suspended && !cancelled)
						&& !progress.equals("CL") && SysUserPaHelper.validate(
						null, "GOODS_MOVING_APPLICATION_SUSPEND", warehId, msg));
				resumeEnabled = (suspended && !cancelled && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_RESUME",
								warehId, msg));
				abolishEnabled = ((!suspended && !cancelled)
						&& (progress.equals("PG") || progress.equals("CN") || progress
						.equals("CK")) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_ABOLISH",
								warehId, msg));
			}
		}
		// Each action is first set to the opposite of its target state, so the second call always
		// changes the value, whatever state the action was in before.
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
		// LOC_NUM is shown in the keys dataset when spreading is selected, otherwise in the plain
		// detail; bxi and box grids show it only when their tab applies.
		if (spreadCheckBox.isSelected()) {
			this.bxiTdKeysDataSet.getColumn("LOC_NUM").setVisible(1);
		} else {
			this.detailDataSet.getColumn("LOC_NUM").setVisible(1);
		}
		if (isAssorted) {
			this.bxiTdDataSet.getColumn("LOC_NUM").setVisible(1);
		}
		if (Assisted) {
			this.boxDataSet.getColumn("LOC_NUM").setVisible(1);
		}
	}

	@Override
	protected void showDetailStatus() {
		boolean isAssorted;
		boolean Assisted;
		if (this.masterDataSet.getString("MV_DIR").equals("I")) {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
		} else {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
		}
		this.detailEditables.put(this.detailDataSet, !isAssorted && !Assisted);
		this.detailEditables.put(this.bxiTdDataSet, isAssorted && !Assisted);
		this.detailEditables.put(this.boxDataSet, Assisted);
		super.showDetailStatus();
		// Direction and stock forms stay editable only while the master is editable and either the
		// total quantity is zero or below, or no target form is set yet, so quantities already
		// entered are not reinterpreted.
		if (this.warehNumField.isEditable()
				&& (this.masterDataSet.getBigDecimal("TTL_QTY").compareTo(
						BigDecimal.ZERO) <= 0 || this.masterDataSet.getString(
						"TO_STK_FORM").length() <= 0)) {
			this.mvDirCombo.setEnabled(true);
			this.fromStkFormCombo.setEnabled(true);
			this.toStkFormCombo.setEnabled(true);
		} else {
			this.mvDirCombo.setEnabled(false);
			this.fromStkFormCombo.setEnabled(false);
			this.toStkFormCombo.setEnabled(false);
		}
	}

	/**
	 * When a positive day range is configured, the date filter defaults to a window ending today
	 * that spans that many days inclusive.
	 */
	protected void initializeFilter(DataSet filterData) {
		if (this.dateRangeDays > 0) {
			Calendar cal = Calendar.getInstance();
			String column = "DOC_DATE#TO_DATE";
			if (filterData.hasColumn(column) != null)
				filterData.setDate(column, new Date(cal.getTimeInMillis()));
			String column2 = "DOC_DATE#FROM_DATE";
			if (filterData.hasColumn(column2) != null) {
				// Field 5 is Calendar.DAY_OF_MONTH. With dateRangeDays = 7 this goes back 6 days,
				// so the window holds 7 days counting today.
				cal.add(5, -(this.dateRangeDays - 1));
				filterData.setDate(column2, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds one detail row with quantity 1 for each product picked in the dialog; nothing happens
	 * if the dialog returns null.
	 */
	protected void detailBatch() {
		RecordSet records;
		if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
			// An untouched new row with no product is dropped rather than posted, so it cannot
			// fail validation before the batch rows are inserted.
			if (this.detailDataSet.isEditingNewRow()
					&& this.detailDataSet.isNull("PROD_ID")) {
				this.detailDataSet.cancel();
			} else
				this.detailDataSet.post();
			for (int i = 0; i < records.recordCount(); ++i) {
				this.productRecord = records.getRecord(i);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE", this.productRecord
						.getField("PROD_CODE").getString());
				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				this.detailDataSet.post();
			}
		}
	}

	/**
	 * Registers the print with the server; a refusal is raised as a runtime exception carrying the
	 * server's message.
	 */
	protected void prepareReport() {
		VariantHolder msg = new VariantHolder();
		if (!DocPrintHelper.register("GMA", this.masterDataSet
				.getBigDecimal("UNIT_ID"),
				this.masterDataSet.getString("GMA_NUM"), msg))
			throw new RuntimeException((String) msg.value);
	}

	/**
	 * The report property holds a 1-based detail index: "1" selects the first detail dataset. A
	 * missing or non-numeric value makes parseInt throw.
	 */
	protected Object buildReportDataSource(String reportNameSpec) {
		String indexText = ReportBuilder.getProperty("GMA", reportNameSpec,
				"detailIndex");
		int index = Integer.parseInt(indexText) - 1;
		return this.detailDataSets.get(index);
	}

	/**
	 * Required master fields are checked in this order, and the first empty one is reported
	 * against its own input control.
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		if (row.getString("MV_DIR").length() == 0)
			throw new ColumnRequiredException(row.getColumn("MV_DIR"),
					this.mvDirCombo);
		if (row.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
					this.warehNameField);
		if (row.getString("FROM_STK_FORM_DESC").length() == 0)
			throw new ColumnRequiredException(row
					.getColumn("FROM_STK_FORM_DESC"), this.fromStkFormCombo);
		if (row.getString("TO_STK_FORM_DESC").length() == 0)
			throw new ColumnRequiredException(
					row.getColumn("TO_STK_FORM_DESC"), this.toStkFormCombo);
	}

	/**
	 * Each detail grid has its own required fields. Before each error the matching tab is
	 * selected, so the reported column is visible.
	 */
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		if (detailDataSet == this.detailDataSet) {
			if (row.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						this.detailTable);
			}
			if (row.isNull("QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("QTY"),
						this.detailTable);
			}
			// An empty location is filled from the location panel of the tab; with no location
			// there, the row is rejected.
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.detailLocPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.detailPanel)
						this.detailPane.setSelectedComponent(this.detailPanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.bxiTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			// New rows always get the next line number after the current maximum, even when a
			// value was copied in.
			if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				row
						.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
			if (row.isNull("ROW_NUM"))
				row.setBigDecimal("ROW_NUM", detailDataSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
		} else if (detailDataSet == this.bxiTdDataSet) {
			if (row.getString("PROD_CLS_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(
						row.getColumn("PROD_CLS_CODE"), this.bxiTable);
			}
			if (row.isNull("COLOR_ID")) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row
						.getColumn("COLOR_CODE"), this.bxiTable);
			}
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.boxLocationPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
						this.detailPane.setSelectedComponent(this.bxiTabPanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.bxiTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			if (row.isNull("BOX")) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row.getColumn("BOX"),
						this.bxiTable);
			}
			if (!this.freeProductBxiEnabled && row.isNull("SAT_ID"))
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
						this.bxiTable);
			// Rows tied to a SAT_ID reuse their stored eigen string without its owner; free rows
			// build it from the per-spec quantities.
			String eigenStr = row.isNull("SAT_ID") ? SpecHelper
					.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
					: SpecHelper.stripEigenStringOwner(row
							.getString("EGN_STR"));
			if (eigenStr.length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row.getColumn("EGN_STR"),
						this.bxiTable);
			}
			// The unit quantity is the sum of the spec quantities.
			row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
			// The eigen string is stored only for rows without BLK_SPEC_ID; the owner is added
			// according to the setting for free or SAT rows.
			if (row.isNull("BLK_SPEC_ID")) {
				if (row.isNull("SAT_ID")) {
					// Free rows must pass the free-bxi quantity check before they are stored.
					SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
					if (this.bindOwnerOnFree)
						eigenStr = SpecHelper.bindEigenStringOwner(eigenStr,
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"));
				} else if (this.bindOwnerOnSat)
					eigenStr = SpecHelper.bindEigenStringOwner(eigenStr,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"));
				row.setString("EGN_STR", eigenStr);
			}
			if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				row
						.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
		} else if (detailDataSet == this.boxDataSet) {
			if (row.getString("BOX_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.boxCodePanel)
					this.detailPane.setSelectedComponent(this.boxCodePanel);
				throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
						this.boxTable);
			}
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.boxLocPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.boxCodePanel)
						this.detailPane.setSelectedComponent(this.boxCodePanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.boxTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			// Marks that bxi and detail rows are being filled from a box, so other handlers can
			// tell these edits apart from user input; the finally block always clears the mark.
			this.inBoxValidation = true;
			try {
				// Location values from the box row are copied onto every bxi and detail row
				// generated from it.
				String[] forwardLinks = { "LOC_ID", "LOC_NUM", "LOC_NAME" };
				String[] bxiLinks = { "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
						"LOC_ID" };
				String[] detailLinks = { "PROD_ID", "LOC_ID" };
				// A new box row only adds its contents. An edited row first removes what the old
				// box code added, then adds the contents of the current box.
				if (oldRow == null) {
					if (BoolStr.getBoolean(row.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(this.boxRecord, false,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(this.boxDetailRecords, false,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
				} else {
					if (BoolStr.getBoolean(oldRow.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"), true,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
					if (BoolStr.getBoolean(row.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(this.boxRecord, false,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(this.boxDetailRecords, false,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
				}
			} finally {
				this.inBoxValidation = false;
			}
		}
	}
}
