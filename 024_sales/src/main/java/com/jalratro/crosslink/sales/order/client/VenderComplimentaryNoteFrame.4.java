package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 供应商赠品凭证管理框(主从结构)
 */
public class VenderComplimentaryNoteFrame extends MasterDetailFrame {

	private JdbComboBox drDiffJgdCombo;

	private JPanel basicInfoPanel;

	private JdbTable bxiTable;

	private JPanel bxiPanel;

	private JdbComboBox bxiEnabledCombo;

	private JdbButton vendeePickButton;

	private JdbTextField vendeeNumField;

	private JLabel cancelledLabel;

	private JLabel statusLabel;

	private JdbComboBox cprTypeCombo;

	private JdbButton pickButton;

	private JdbTextField rcvWarehNumField;

	private JLabel pickLabel;

	private JdbTextField delivWarehField;

	private JLabel delivWarehLabel;

	private StorageDataSet cprTypeDataSet;

	private TdDataSet alternateDataSet;

	private TdDataSet detailTdDataSet;

	private String prodClsCode = null;

	private String prodCode = null;

	private boolean confirmed = false;

	private boolean bindVendeeOwner = false;

	private boolean flagT = true;

	private String assortedStockUnitUnbinding = null;

	private int dateRangeDays = -1;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private CprTypeControl cprTypeControl = new CprTypeControl();

	private Record selectedRecord = null;

	private Record productRecord = null;

	private String processingColumn = null;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

	@Override
	protected void showRowStatus() {
		cprTypeControl.load(masterDataSet.getString("CPR_TYPE"),
				cprTypeDataSet);
		delivWarehLabel
				.setForeground(cprTypeControl.delivWarehReqd ? SystemColor.activeCaption
						: null);
		pickLabel
				.setForeground(cprTypeControl.rcvWarehReqd ? SystemColor.activeCaption
						: null);
		drDiffJgdCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& cprTypeControl.drDiffJgdAlt);
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& cprTypeControl.bxiEnabledAlt);
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));
		// When BXI is off, a selected BXI tab is switched away from before it is disabled, so a
		// disabled tab is never left showing.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel)
			detailPane.setSelectedComponent(detailPanel);
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
				bxiEnabled);

		// With CPE_GEN set, the vendee and receiving warehouse pickers are locked; nothing here
		// unlocks them, so this relies on other code resetting them.
		if (BoolStr.getBoolean(masterDataSet.getString("CPE_GEN"))) {
			vendeeNumField.setEditable(false);
			vendeePickButton.setEnabled(false);
			rcvWarehNumField.setEditable(false);
			pickButton.setEnabled(false);
		}

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		statusLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean enableConfirm = false;
		boolean enableRedo = false;
		boolean enableCheck = false;
		boolean enableUncheck = false;
		boolean enableSuspend = false;
		boolean enableResume = false;
		boolean enableAbolish = false;
		VariantHolder holder = new VariantHolder();

		// Workflow actions stay disabled while the document has unsaved changes; every flag keeps
		// its false default in that case.
		if (!isModified()) {
			// With several list rows selected, an action is enabled only if it is allowed for
			// every selected row; each flag starts true and is ANDed per row.
			if (listTable.getSelectedRowCount() > 1) {
				// Row navigation below would otherwise fire dataset events and reload the detail
				// for each visited row, so events are switched off and masterLoading is forced on.
				boolean loading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();

					enableConfirm = true;
					enableRedo = true;
					enableCheck = true;
					enableUncheck = true;
					enableSuspend = true;
					enableResume = true;
					enableAbolish = true;

					for (int i : rows) {
						masterDataSet.goToRow(i);
						// The local progress, suspended and cancelled values are overwritten per
						// row here; after the loop they hold the last visited row, not the current
						// one.
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						enableConfirm = enableConfirm
								&& (progress.equals("PG") && !suspended
										&& !cancelled && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_CONFIRM",
										holder));

						enableRedo = enableRedo
								&& (progress.equals("CN") && !suspended
										&& !cancelled && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_REDO",
										holder));

						enableCheck = enableCheck
								&& ((progress.equals("CN") || progress
										.equals("RK"))
										&& !suspended
										&& !cancelled && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_CHECK",
										holder));

						enableUncheck = enableUncheck
								&& ((progress.equals("CK") || progress
										.equals("EK"))
										&& !suspended
										&& !cancelled && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_UNCHECK",
										holder));

						enableSuspend = enableSuspend
								&& (!suspended
										&& !cancelled
										&& !progress.equals("RD") && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_SUSPEND",
										holder));

						enableResume = enableResume
								&& (suspended
										&& !cancelled && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_RESUME",
										holder));

						enableAbolish = enableAbolish
								&& (!cancelled && (progress.equals("PG")
										|| progress.equals("CN")
										|| progress.equals("CK")
										|| progress.equals("RK") || progress
										.equals("EK")) && validatePartyPrivilege(
										"VENDER_COMPLIMENTARY_NOTE_ABOLISH",
										holder));
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = loading;
				}
			} else {
				enableConfirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_CONFIRM", holder);

				enableRedo = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_REDO", holder);

				enableCheck = (progress.equals("CN") || progress.equals("RK"))
						&& !suspended
						&& !cancelled
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_CHECK", holder);

				enableUncheck = (progress.equals("CK") || progress.equals("EK"))
						&& !suspended
						&& !cancelled
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_UNCHECK", holder);

				enableSuspend = !suspended
						&& !cancelled
						&& !progress.equals("RD")
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_SUSPEND", holder);

				enableResume = suspended
						&& !cancelled
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_RESUME", holder);

				enableAbolish = !cancelled
						&& (progress.equals("PG") || progress.equals("CN")
								|| progress.equals("CK")
								|| progress.equals("RK") || progress
									.equals("EK"))
						&& validatePartyPrivilege(
								"VENDER_COMPLIMENTARY_NOTE_ABOLISH", holder);
			}
		}

		// toggle first so that a property change is always fired
		confirmAction.setEnabled(!enableConfirm);
		confirmAction.setEnabled(enableConfirm);

		redoAction.setEnabled(!enableRedo);
		redoAction.setEnabled(enableRedo);

		checkAction.setEnabled(!enableCheck);
		checkAction.setEnabled(enableCheck);

		uncheckAction.setEnabled(!enableUncheck);
		uncheckAction.setEnabled(enableUncheck);

		suspendAction.setEnabled(!enableSuspend);
		suspendAction.setEnabled(enableSuspend);

		resumeAction.setEnabled(!enableResume);
		resumeAction.setEnabled(enableResume);

		abolishAction.setEnabled(!enableAbolish);
		abolishAction.setEnabled(enableAbolish);
	}

	@Override
	protected void showDetailStatus() {
		boolean b = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// The main detail table is editable only when BXI is disabled, so the two detail entry
		// modes exclude each other.
		detailEditables.put(detailDataSet, !b);
		super.showDetailStatus();
		// Import needs both prodClsCode and prodCode to be non-empty, in addition to detail
		// insertion being allowed.
		boolean enableAction = detailNewAction.isEnabled()
				&& prodClsCode != null && prodClsCode.length() > 0
				&& prodCode != null && prodCode.length() > 0;

		// Same toggle as in showRowStatus so a property change is always fired.
		detailImportAction.setEnabled(!enableAction);
		detailImportAction.setEnabled(enableAction);
	}

	/**
	 * Fills the date range filter only when dateRangeDays is positive. Example: with 7 days,
	 * TO_DATE is today and FROM_DATE is today minus 6, so both ends are included.
	 */
	protected void initializeFilter(com.borland.dx.dataset.DataSet filterSet) {
		if (dateRangeDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			if (filterSet.hasColumn(columnName) != null)
				filterSet.setDate(columnName, new Date(calendar
						.getTimeInMillis()));
			columnName = "DOC_DATE#FROM_DATE";
			if (filterSet.hasColumn(columnName) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
				filterSet.setDate(columnName, new Date(calendar
						.getTimeInMillis()));
			}
		}
	}

	/**
	 * A batch insert adds one detail row per chosen product with quantity 1; cancelling the dialog
	 * changes nothing.
	 */
	protected void detailBatch() {
		RecordSet productRecordSet;
		if ((productRecordSet = ProductSelectDialog.select(this, null, true,
				false)) == null)
			return;
		// A blank new row with no product is dropped instead of posted, so it does not fail
		// validation before the batch rows are added.
		if (detailDataSet.isEditingNewRow()
				&& detailDataSet.isNull("PROD_ID"))
			detailDataSet.cancel();
		else
			detailDataSet.post();
		for (int i = 0; i < productRecordSet.recordCount(); i++) {
			productRecord = productRecordSet.getRecord(i);
			detailDataSet.insertRow(false);
			detailDataSet.setString("PROD_CODE",
					productRecord.getField("PROD_CODE").getString());
			// Prices are applied only when the table shows detailTdDataSet; any failure is
			// rethrown as a DataSetException, which ends the loop and leaves earlier rows posted.
			if (detailTable.getDataSet() == detailTdDataSet)
				try {
					applyPrice(detailDataSet);
				} catch (Exception _e) {
					throw new DataSetException(_e.getMessage());
				}
			detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
			detailDataSet.post();
		}
	}

	protected void prepareReport() {
		VariantHolder documentName = new VariantHolder();
		if (!DocPrintHelper.register("CPR",
				masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("CPR_NUM"), documentName))
			throw new RuntimeException((String) documentName.value);
	}

	/**
	 * The report property detailIndex is 1-based; for example, detailIndex 1 selects
	 * detailDataSets.get(0). A non-numeric value throws NumberFormatException.
	 */
	protected Object buildReportDataSource(String reportName) {
		return detailDataSets
				.get(Integer.parseInt(ReportBuilder.getProperty("CPR",
						reportName, "detailIndex")) - 1);
	}

	/**
	 * Required master fields are checked in a fixed order, and only the first missing one is
	 * reported. The warehouse checks depend on cprTypeControl, which showRowStatus loads from
	 * CPR_TYPE.
	 */
	protected void validateMaster(ReadWriteRow masterRow, ReadRow parameterRow)
			throws Exception {
		if (masterRow.getString("CPR_TYPE").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("CPR_TYPE"),
					cprTypeCombo);
		if (masterRow.getString("VENDEE_NUM").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("VENDEE_NUM"),
					vendeeNumField);
		// The error points at the DR_DIFF_JGD_DESC column, the one shown to the user, while the
		// test is on the code column.
		if (masterRow.getString("DR_DIFF_JGD").length() == 0)
			throw new ColumnRequiredException(masterRow
					.getColumn("DR_DIFF_JGD_DESC"), drDiffJgdCombo);
		if (masterRow.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(masterRow
					.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		if (cprTypeControl.delivWarehReqd
				&& masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);
			throw new ColumnRequiredException(masterRow
					.getColumn("DELIV_WAREH_NUM"), delivWarehField);
		}
		if (cprTypeControl.rcvWarehReqd
				&& masterRow.getString("RCV_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);
			throw new ColumnRequiredException(masterRow
					.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
		}
	}

	protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
			ReadRow parameterRow) throws Exception {
		if (detail == detailDataSet) {
			if (detailRow.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("PROD_CODE"), detailTable);
			} else if (detailRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (detailRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (detailRow.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(detailRow.getColumn("QTY"),
						detailTable);
			}
			// A new line number is MAX_LINE_NUM + 1. Example: with a maximum of 5, the row gets 6.
			// A null maximum would throw here.
			if (detailRow.isNull("LINE_NUM")) {
				detailRow.setBigDecimal("LINE_NUM", detail
						.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			}
			if (detailRow.isNull("ROW_NUM")) {
				detailRow.setBigDecimal("ROW_NUM", detail
						.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			}
			DocChecker.validatePrice(detailRow, null);
		}
		if (detail == alternateDataSet) {
			if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("PROD_CLS_CODE"), bxiTable);
			} else if (detailRow.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("COLOR_CODE"), bxiTable);
			} else if (detailRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (detailRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (detailRow.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow.getColumn("BOX"),
						bxiTable);
			} else if (!flagT && detailRow.isNull("SAT_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("SAT_NUM"), bxiTable);
			} else if (detailRow.isNull("LINE_NUM") || detail.isEditingNewRow()) {
				detailRow.setBigDecimal("LINE_NUM", detail
						.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
			String specString = detailRow.getString("EGN_STR");
			String eigenString;
			// Without SAT_ID, the eigen string is built from per-spec QTY values. With SAT_ID, the
			// stored string is used with its owner removed. An empty result is treated as a
			// missing value.
			if (detailRow.isNull("SAT_ID"))
				eigenString = SpecHelper.calculateEigenString(detailRow,
						"SPEC_GRP_ID", "QTY");
			else
				eigenString = SpecHelper.stripEigenStringOwner(detailRow
						.getString("EGN_STR"));
			if (eigenString.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel)
					detailPane.setSelectedComponent(bxiPanel);
				throw new ColumnRequiredException(detailRow
						.getColumn("EGN_STR"), bxiTable);
			}
			// UNIT_QTY takes the summed spec quantity, QTY$SUM, before it is passed to
			// checkFreeBxi.
			detailRow
					.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
			// Owner binding runs only when BLK_SPEC_ID is null. With an existing owner,
			// assortedStockUnitUnbinding null or "N" always rebinds. With "S", it rebinds only
			// when the owner differs from ownerId.
			if (detailRow.isNull("BLK_SPEC_ID")) {
				BigDecimal eigenStringOwner = SpecHelper
						.getEigenStringOwner(specString);
				if (eigenStringOwner != null
						&& (assortedStockUnitUnbinding == null
								|| assortedStockUnitUnbinding
										.equalsIgnoreCase("N") || (assortedStockUnitUnbinding
								.equalsIgnoreCase("S") && eigenStringOwner
								.compareTo(ownerId) != 0)))
					eigenString = SpecHelper.bindEigenStringOwner(eigenString,
							eigenStringOwner);
				else if (detailRow.isNull("SAT_ID")) {
					SpecHelper
							.checkFreeBxi(detailRow
									.getBigDecimal("UNIT_QTY"));
					if (bindVendeeOwner)
						eigenString = SpecHelper.bindEigenStringOwner(
								eigenString, masterDataSet
										.getBigDecimal("VENDEE_ID"));
				} else if (confirmed)
					eigenString = SpecHelper.bindEigenStringOwner(eigenString,
							masterDataSet.getBigDecimal("VENDEE_ID"));
				detailRow.setString("EGN_STR", eigenString);
			}
			DocChecker.validatePrice(detailRow, null);
		}
	}

	/**
	 * processingColumn blocks re-entry. Writing FNL_PRICE, UNIT_PRICE or DISC_RATE here fires the
	 * column change handlers again, and this guard ends that recursion.
	 */
	private void recalcPrice(Column column) {
		// guards against re-entry while dependent price columns are updated
		if (processingColumn != null)
			return;
		processingColumn = column.getColumnName();

		try {
			DataSet dataSet = column.getDataSet();

			// FNL_PRICE = UNIT_PRICE × DISC_RATE. Example: 200 × 0.8 = 160. The value goes through
			// double, so the result can carry binary rounding digits.
			if (processingColumn.equals("UNIT_PRICE")
					|| processingColumn.equals("DISC_RATE"))
				if (!dataSet.isNull("UNIT_PRICE")
						&& !dataSet.isNull("DISC_RATE"))
					dataSet.setBigDecimal("FNL_PRICE",
							new BigDecimal(dataSet
									.getBigDecimal("UNIT_PRICE").doubleValue()
									* dataSet.getBigDecimal("DISC_RATE")
											.doubleValue()));
				else
					dataSet.setAssignedNull("FNL_PRICE");

			// Editing FNL_PRICE works backwards. Null clears both inputs. Otherwise DISC_RATE =
			// FNL / UNIT, for example 160 / 200 = 0.8. A null or zero UNIT_PRICE avoids dividing
			// by zero by setting UNIT_PRICE to FNL and DISC_RATE to 1.
			if (processingColumn.equals("FNL_PRICE")) {
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				} else if (!dataSet.isNull("UNIT_PRICE")
						&& dataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0)
					dataSet
							.setBigDecimal(
									"DISC_RATE",
									new BigDecimal(
											dataSet
													.getBigDecimal("FNL_PRICE")
													.doubleValue()
													/ dataSet
															.getBigDecimal(
																	"UNIT_PRICE")
															.doubleValue()));
				else {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet
							.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
			}
		} finally {
			processingColumn = null;
		}
	}

	/**
	 * VAL = FNL_PRICE × QTY, for example 160 × 3 = 480, also computed through double. A null QTY
	 * or FNL_PRICE gives a null VAL. Changes to other columns leave VAL unchanged unless QTY is
	 * null.
	 */
	private void recalcValue(Column column) {
		DataSet dataSet = column.getDataSet();
		String columnName = column.getColumnName();

		if (dataSet.isNull("QTY"))
			dataSet.setAssignedNull("VAL");
		else if (columnName.equals("QTY") || columnName.equals("FNL_PRICE"))
			if (dataSet.isNull("FNL_PRICE"))
				dataSet.setAssignedNull("VAL");
			else
				dataSet.setBigDecimal("VAL", new BigDecimal(dataSet
						.getBigDecimal("FNL_PRICE").doubleValue()
						* dataSet.getBigDecimal("QTY").doubleValue()));
	}

}
