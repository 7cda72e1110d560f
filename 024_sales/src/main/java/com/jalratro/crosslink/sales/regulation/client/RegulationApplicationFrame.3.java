package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationApplicationFrame extends MasterDetailFrame {
	private JPanel basicInfoPanel;

	private JdbComboBox roqBndCombo;

	private JdbComboBox riqBndCombo;

	private JdbComboBox roaAutoGenCombo;

	private JdbComboBox roaAutoChkCombo;

	private JdbComboBox riaAutoGenCombo;

	private JdbComboBox riaAutoChkCombo;

	private JLabel codeLabel;

	private JdbTextField delivWarehField;

	private JLabel delivWarehLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JdbTable bxiTable;

	private JPanel bxiPanel;

	private JdbComboBox bxiEnabledCombo;

	private JdbTextField destUnitNumField2;

	private JLabel destUnitNumLabel;

	private JdbTextField srcUnitNumField;

	private JdbComboBox rgaTypeCombo;

	private JLabel dateBarLabel;

	private JdbTextField tranWarehNumField;

	private StorageDataSet auxDataSet;

	private StorageDataSet rgaTypeDataSet;

	private TdDataSet bxiTdDataSet;

	private boolean confirmEnabled = true;

	private String assortedStockUnitUnbinding = null;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private RgaTypeControl rgaTypeControl = new RgaTypeControl();

	private boolean dirty = false;

	private Record productRecord = null;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private CloseAction closeAction = new CloseAction();

	private ReuseAction reuseAction = new ReuseAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	/*
	 * (non-JavaDoc)
	 * 
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#showRowStatus()
	 */
	@Override
	protected void showRowStatus() {
		// While dirty is set, the cached type rules are kept instead of being reloaded from
		// RGA_TYPE.
		if (!dirty) {
			rgaTypeControl.loadRgaType(masterDataSet.getString("RGA_TYPE"),
					rgaTypeDataSet);
		}
		dateBarLabel
				.setForeground(rgaTypeControl.tranWarehReqd ? SystemColor.activeCaption
						: null);
		delivWarehLabel
				.setForeground(rgaTypeControl.delivWarehReqd ? SystemColor.activeCaption
						: null);
		codeLabel
				.setForeground(rgaTypeControl.rcvWarehReqd ? SystemColor.activeCaption
						: null);
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& rgaTypeControl.bxiEnabledAlt);
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));
		// If the box panel tab is showing when boxes are turned off, the detail tab is selected
		// first. Otherwise the selected tab would become a disabled one.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
				bxiEnabled);
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirm = false;
		boolean redo = false;
		boolean check = false;
		boolean uncheck = false;
		boolean close = false;
		boolean reuse = false;
		boolean suspend = false;
		boolean resume = false;
		boolean abolish = false;

		VariantHolder ph = new VariantHolder();

		// With unsaved edits every action stays disabled, because all flags start false and are
		// only computed here.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// With several rows selected, an action is enabled only if every selected row allows it.
				boolean saveLoading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int saveRow = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();
					confirm = true;
					redo = true;
					check = true;
					uncheck = true;
					close = true;
					reuse = true;
					suspend = true;
					resume = true;
					abolish = true;
					// Each row ANDs into flags that start true, so one row that does not allow an
					// action disables it for the whole selection. For example, rows with PROGRESS
					// "PG" and "CN" leave only abolish and suspend among the progress-based
					// actions.
					for (int row : rows) {
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						checked = BoolStr.getBoolean(masterDataSet
								.getString("CHECKED"));
						confirm = confirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CONFIRM", ph);
						redo = redo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_REDO", ph);
						check = check
								&& (progress
										.equals("CN") || progress
										.equals("CI"))
								&& !checked
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CHECK", ph);
						uncheck = uncheck
								&& (progress
										.equals("CI") || progress
										.equals("CK"))
								&& checked
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_UNCHECK", ph);
						close = close
								&& progress
										.equals("CK")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CLOSE", ph);
						// Reuse depends only on progress "CL" and the privilege. Suspended and
						// cancelled rows may still be reused.
						reuse = reuse
								&& progress
										.equals("CL")
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CREUSE", ph);
						suspend = suspend
								&& !suspended
								&& !cancelled
								&& !progress
										.equals("CL")
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_SUSPEND", ph);
						resume = resume && suspended && !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_RESUME", ph);
						abolish = abolish
								&& !suspended
								&& !cancelled
								&& (progress
										.equals("PG") || progress
										.equals("CN"))
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_ABOLISH", ph);
					}
				} finally {
					// The finally block returns to the saved row and restores events and the
					// loading flag even if a privilege check throws, so the current row and its
					// display stay consistent.
					masterDataSet.goToRow(saveRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = saveLoading;
				}
			} else {
				confirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CONFIRM",
								ph);
				redo = progress.equals("CN")
						&& !suspended && !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_REDO",
								ph);
				check = (progress.equals("CN") || progress
						.equals("CI"))
						&& !checked
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CHECK",
								ph);
				uncheck = (progress.equals("CI") || progress
						.equals("CK"))
						&& checked
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_UNCHECK",
								ph);
				close = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CLOSE",
								ph);
				reuse = progress.equals("CL")
						&& checkUnitPrivilege("REGULATION_APPLICATION_CREUSE",
								ph);
				suspend = !suspended
						&& !cancelled
						&& !progress
								.equals("CL")
						&& checkUnitPrivilege("REGULATION_APPLICATION_SUSPEND",
								ph);
				resume = suspended && !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_RESUME",
								ph);
				abolish = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress
								.equals("CN"))
						&& checkUnitPrivilege("REGULATION_APPLICATION_ABOLISH",
								ph);
			}
		}
		// Each action is first set to the opposite value and then to the computed one, so its
		// enabled state changes twice and listeners are always notified, even when the value stays
		// the same.
		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);
		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);
		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);
		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);
		closeAction.setEnabled(!close);
		closeAction.setEnabled(close);
		reuseAction.setEnabled(!reuse);
		reuseAction.setEnabled(reuse);
		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);
		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);
		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);
	}

	/**
	 * Adds one detail line per product picked in the multi-select product dialog.
	 */
	protected void detailBatch() {
		RecordSet rs;
		// A null result means the dialog was cancelled, and nothing changes.
		if ((rs = ProductSelectDialog.select(this, null, true,
				false)) != null) {
			// A blank new row with no product is discarded rather than posted, so it does not fail
			// the PROD_CODE check. Any other pending edit is posted first, so inserts do not
			// overwrite it.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			// Each selected product becomes its own detail line with quantity 1. posting each row
			// runs validateDetail, which assigns its line and row numbers.
			for (int i = 0; i < rs.recordCount(); i++) {
				productRecord = rs.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField(
						"PROD_CODE").getString());
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Rejects a master row that lacks any required setting, names the same unit as both source and
	 * destination, or lacks a warehouse that its RGA type requires.
	 */
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
			throws Exception {
		// Required codes are checked in a fixed order, and the first empty one throws with the
		// control that should receive focus.
		if (master.getString("RGA_TYPE").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RGA_TYPE"),
					rgaTypeCombo);
		}
		if (master.getString("SRC_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(master.getColumn("SRC_UNIT_NUM"),
					srcUnitNumField);
		}
		if (master.getString("DEST_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(
					master.getColumn("DEST_UNIT_NUM"), destUnitNumField2);
		}
		// Source and destination must be different units. This compares the resolved IDs, not the
		// typed numbers.
		if (master.getBigDecimal("SRC_UNIT_ID").equals(
				master.getBigDecimal("DEST_UNIT_ID"))) {
			throw new Exception(
					MessageFormat
							.format(
									DataModel
											.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
									DataModel.getDefault()
											.getCaption("DEST_UNIT"),
									DataModel.getDefault()
											.getCaption("SRC_UNIT")));
		}
		if (master.getString("ROA_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROA_AUTO_GEN"),
					roaAutoGenCombo);
		}
		if (master.getString("RIA_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIA_AUTO_GEN"),
					riaAutoGenCombo);
		}
		if (master.getString("ROA_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROA_AUTO_CHK"),
					roaAutoChkCombo);
		}
		if (master.getString("RIA_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIA_AUTO_CHK"),
					riaAutoChkCombo);
		}
		if (master.getString("ROQ_BND").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROQ_BND"),
					roqBndCombo);
		}
		if (master.getString("RIQ_BND").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIQ_BND"),
					riqBndCombo);
		}
		if (master.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(master
					.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		}
		// Warehouse requirements come from the rules loaded for the current RGA type. The basic
		// info tab is brought forward first so the offending field can be seen.
		if (rgaTypeControl.tranWarehReqd
				&& master.getString("TRAN_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("TRAN_WAREH_NUM"), tranWarehNumField);
		}
		if (rgaTypeControl.delivWarehReqd
				&& master.getString("DELIV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("DELIV_WAREH_NUM"), delivWarehField);
		}
		if (rgaTypeControl.rcvWarehReqd
				&& master.getString("RCV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("RCV_WAREH_NUM"), delivWarehField);
		}
	}

	/**
	 * Checks detail rows and box rows, and also fills in derived columns: line and row numbers,
	 * unit quantity and the eigen string.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
			ReadRow oldDetail) throws Exception {
		String egnStr;
		BigDecimal specOwnerId;

		if (dataSet == detailDataSet) {
			if (detail.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("PROD_CODE"),
						detailTable);
			}
			if (detail.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("QTY"),
						detailTable);
			}
			// New rows always receive the next line number, one above MAX_LINE_NUM, even if one
			// was already set, so numbers taken from copied rows are replaced. For example, with
			// MAX_LINE_NUM 7 the new line becomes 8.
			if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				detail.setBigDecimal("LINE_NUM", dataSet
						.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
			// ROW_NUM is assigned only when empty, so an existing row number is kept across edits.
			if (detail.isNull("ROW_NUM")) {
				detail.setBigDecimal("ROW_NUM", dataSet
						.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			}
		} else if (dataSet == bxiTdDataSet) {
			if (detail.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail
						.getColumn("PROD_CLS_CODE"), bxiTable);
			}
			if (detail.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail
						.getColumn("COLOR_CODE"), bxiTable);
			}
			if (detail.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("BOX"),
						bxiTable);
			}
			// SAT_NUM is required only while confirmEnabled is false.
			if (!confirmEnabled && detail.isNull("SAT_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("SAT_NUM"),
						bxiTable);
			}
			egnStr = detail.getString("EGN_STR");
			// Rows without SAT_ID get their eigen string calculated from the spec group and
			// quantities. Rows with one reuse the stored string with its owner part removed.
			String unitEgnStr = detail.isNull("SAT_ID") ? SpecHelper
					.calculateEigenString(detail, "SPEC_GRP_ID",
							"QTY") : SpecHelper
					.stripEigenStringOwner(detail
							.getString("EGN_STR"));
			// An empty eigen string means no quantities were entered, so the row is rejected as if
			// EGN_STR were required.
			if (unitEgnStr.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("EGN_STR"),
						bxiTable);
			}
			// UNIT_QTY is taken from the summed QTY$SUM column. Free box lines, with neither
			// BLK_SPEC_ID nor SAT_ID, then pass that total to SpecHelper.checkFreeBxi.
			detail.setBigDecimal("UNIT_QTY", detail
					.getBigDecimal("QTY$SUM"));
			if (detail.isNull("BLK_SPEC_ID") && detail.isNull("SAT_ID")) {
				SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
			}
			specOwnerId = SpecHelper.getEigenStringOwner(egnStr);
			// Because && binds tighter than ||, the unit string gets an owner bound to it when the
			// unbinding setting is null or "N", or when it is "S" and the spec owner differs from
			// this consumer's OWNER_ID.
			if (specOwnerId != null
					&& (assortedStockUnitUnbinding == null
							|| assortedStockUnitUnbinding.equalsIgnoreCase("N") 
							|| assortedStockUnitUnbinding
							.equalsIgnoreCase("S") && specOwnerId.compareTo(ownerId) != 0)) {
				unitEgnStr = SpecHelper.bindEigenStringOwner(unitEgnStr,
						specOwnerId);
			}
			detail.setString("EGN_STR", unitEgnStr);
			if (detail.isNull("BOX")) {
				throw new ColumnRequiredException(detail.getColumn("BOX"),
						bxiTable);
			}
			if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				detail
						.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}
	}

}
