package com.jalratro.crosslink.logistics.stocktake.client;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class StocktakeListFrame extends MasterDetailFrame {

	private JdbTextField textField;

	private JdbTextField warehNumField;

	private LocationInputPanel locationInputPanel;

	private JLabel hintLabel;

	private JPanel assortedPanel;

	private JdbTable bxiTable;

	private JdbTable boxTable;

	private JPanel mainPanel;

	private JPanel boxPanel;

	private JPanel postedPanel;

	private StorageDataSet boxDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet uidDataSet;

	private LocationInputPanel bxiLocationInputPanel;

	private LocationInputPanel boxLocationPanel;

	/* 读取代码时使用的产品对象 */
	private Record productRecord = null;

	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	private boolean detailStatusShown = false;

	private TableColumn locNumColumn = null;

	private int locNumIndex = -1;

	private TableColumn assortedLocNumColumn = null;

	private int assortedLocNumIndex = -1;

	private TableColumn bulkLocNumColumn = null;

	private int bulkLocNumIndex = -1;

	/* 本窗口日期取值范围设置 */
	private int dateRangeDays = -1;

	/* 定义各操作类Action对象 */

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private PostAction postAction = new PostAction();

	private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();


	/* Customize the row status */
	@Override
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
		String stockForm = masterDataSet.getString("STK_FORM");
		boolean enablePalletDetail = stockForm.equals(StockForm.ASSORTED_BOXED)
				|| stockForm.equals(StockForm.BULK_BOXED);
		boolean enableBulkDetail = stockForm.equals(StockForm.ASSORTED_BOXED)
				|| stockForm.equals(StockForm.ASSORTED);
		boolean locAdopted = BoolStr.getBoolean(masterDataSet
				.getString("LOC_ADOPTED"));

		// If the assorted tab is hidden for this stock form while it is selected, the selection
		// moves to the main detail tab first, so a disabled tab is never left selected.
		if (!enableBulkDetail
				&& detailPane.getSelectedComponent() == assortedPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(
				detailPane.indexOfComponent(assortedPanel), enableBulkDetail);

		if (!enablePalletDetail
				&& detailPane.getSelectedComponent() == boxPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel),
				enablePalletDetail);

		hintLabel.setVisible(suspended);

		// 未采用库位时隐藏各明细表的库位列，采用时恢复到原来的位置
		if (!locAdopted) {
			// The search runs from the last column down and stops at the first LOC_NUM found.
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = detailTable.getColumnModel()
						.getColumn(i);
				if (tableColumn.getIdentifier().equals("LOC_NUM")) {
					locNumColumn = tableColumn;
					locNumIndex = i;
					detailTable.getColumnModel().removeColumn(tableColumn);
					break;
				}
			}
			for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = bxiTable.getColumnModel().getColumn(
						i);
				if (tableColumn.getIdentifier().equals("LOC_NUM")) {
					assortedLocNumColumn = tableColumn;
					assortedLocNumIndex = i;
					bxiTable.getColumnModel().removeColumn(tableColumn);
					break;
				}
			}
			for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = boxTable.getColumnModel()
						.getColumn(i);
				if (tableColumn.getIdentifier().equals("LOC_NUM")) {
					bulkLocNumColumn = tableColumn;
					bulkLocNumIndex = i;
					boxTable.getColumnModel().removeColumn(tableColumn);
					break;
				}
			}
		} else {
			boolean locNumExist = false;
			// The column is restored only if it was removed before and is not already present, so
			// repeated calls never add it twice.
			if (locNumColumn != null) {
				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					TableColumn tableColumn = detailTable.getColumnModel()
							.getColumn(i);
					if (tableColumn.getIdentifier().equals("LOC_NUM")) {
						locNumExist = true;
						break;
					}
				}
				if (!locNumExist) {
					detailTable.getColumnModel().addColumn(locNumColumn);
					// addColumn appends at the end, so the column is moved back to its saved
					// index, but only while that index is still inside the model.
					if (locNumIndex < detailTable.getColumnModel()
							.getColumnCount()) {
						detailTable.getColumnModel().moveColumn(
								detailTable.getColumnModel().getColumnCount() - 1,
								locNumIndex);
					}
				}
			}

			locNumExist = false;
			if (assortedLocNumColumn != null) {
				for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					TableColumn tableColumn = bxiTable.getColumnModel()
							.getColumn(i);
					if (tableColumn.getIdentifier().equals("LOC_NUM")) {
						locNumExist = true;
						break;
					}
				}
				if (!locNumExist) {
					bxiTable.getColumnModel().addColumn(assortedLocNumColumn);
					if (assortedLocNumIndex < bxiTable.getColumnModel()
							.getColumnCount()) {
						bxiTable.getColumnModel().moveColumn(
								bxiTable.getColumnModel().getColumnCount() - 1,
								assortedLocNumIndex);
					}
				}
			}

			locNumExist = false;
			if (bulkLocNumColumn != null) {
				for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					TableColumn tableColumn = boxTable.getColumnModel()
							.getColumn(i);
					if (tableColumn.getIdentifier().equals("LOC_NUM")) {
						locNumExist = true;
						break;
					}
				}
				if (!locNumExist) {
					boxTable.getColumnModel().addColumn(bulkLocNumColumn);
					if (bulkLocNumIndex < boxTable.getColumnModel()
							.getColumnCount()) {
						boxTable.getColumnModel().moveColumn(
								boxTable.getColumnModel().getColumnCount() - 1,
								bulkLocNumIndex);
					}
				}
			}
		}
		// The warehouse is passed to the location inputs only when locations are used, since the
		// panels stay hidden otherwise.
		if (locAdopted) {
			locationInputPanel.setWarehouseId(warehId);
			bxiLocationInputPanel.setWarehouseId(warehId);
			boxLocationPanel.setWarehouseId(warehId);
		}
		locationInputPanel.setVisible(locAdopted);
		bxiLocationInputPanel.setVisible(locAdopted);
		boxLocationPanel.setVisible(locAdopted);
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean postEnabled = false;
		VariantHolder errorMessage = new VariantHolder();

		// 检查单据的复核、反复核、挂起、取消挂起、集成权限
		if (!isModified()) {
			// With several rows selected, an action is enabled only if every selected row allows
			// it. Each flag starts true and is ANDed row by row.
			if (listTable.getSelectedRowCount() > 1) {
				// The master cursor is moved across the selected rows. Events are off and
				// masterLoading is set so these moves do not count as a row change, and the
				// finally block puts the cursor, events and flag back.
				boolean lb = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();
				try {
					int[] selectedRows = listTable.getSelectedRows();
					confirmEnabled = true;
					redoEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					postEnabled = true;
					for (int selectedRow : selectedRows) {
						masterDataSet.goToRow(selectedRow);
						BigDecimal warehouseId = masterDataSet
								.getBigDecimal("WAREH_ID");

						String selectedProgress = masterDataSet
								.getString("PROGRESS");

						boolean selectedSuspended = BoolStr
								.getBoolean(masterDataSet
										.getString("SUSPENDED"));

						confirmEnabled = confirmEnabled && (selectedProgress.equals("PG")
								&& (!selectedSuspended) && SysUserPaHelper
								.validate(null, "STOCKTAKE_LIST_CONFIRM",
										warehouseId, errorMessage));
						redoEnabled = redoEnabled && (selectedProgress.equals("CN")
								&& (!selectedSuspended) && SysUserPaHelper
								.validate(null, "STOCKTAKE_LIST_REDO",
										warehouseId, errorMessage));
						suspendEnabled = suspendEnabled && ((!selectedSuspended) && SysUserPaHelper
								.validate(null, "STOCKTAKE_LIST_SUSPEND",
										warehouseId, errorMessage));
						resumeEnabled = resumeEnabled && (selectedSuspended && SysUserPaHelper
								.validate(null, "STOCKTAKE_LIST_RESUME",
										warehouseId, errorMessage));
						// Posting needs an empty STT_NUM, progress CN, no suspension and the
						// STOCKTAKE_POST right on that row's warehouse.
						postEnabled = postEnabled && (masterDataSet.getString("STT_NUM")
								.length() == 0
								&& selectedProgress.equals("CN")
								&& !selectedSuspended && SysUserPaHelper.validate(null,
								"STOCKTAKE_POST", warehouseId, errorMessage));
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = lb;
				}
			} else {
				confirmEnabled = (progress.equals("PG") && (!suspended) && SysUserPaHelper
						.validate(null, "STOCKTAKE_LIST_CONFIRM", warehId,
								errorMessage));

				redoEnabled = (progress.equals("CN") && (!suspended) && SysUserPaHelper
						.validate(null, "STOCKTAKE_LIST_REDO", warehId,
								errorMessage));
				suspendEnabled = ((!suspended) && SysUserPaHelper.validate(null,
						"STOCKTAKE_LIST_SUSPEND", warehId, errorMessage));
				resumeEnabled = (suspended && SysUserPaHelper.validate(null,
						"STOCKTAKE_LIST_RESUME", warehId, errorMessage));

				postEnabled = (masterDataSet.getString("STT_NUM").length() == 0
						&& progress.equals("CN") && !suspended && SysUserPaHelper
						.validate(null, "STOCKTAKE_POST", warehId,
								errorMessage));
			}
		}

		// Each action is set to the opposite value first and then to the wanted one, so the
		// enabled state always changes and a property change event fires even when the value is
		// already what it should be.
		confirmAction.setEnabled(!confirmEnabled);
		confirmAction.setEnabled(confirmEnabled);
		redoAction.setEnabled(!redoEnabled);
		redoAction.setEnabled(redoEnabled);
		suspendAction.setEnabled(!suspendEnabled);
		suspendAction.setEnabled(suspendEnabled);
		resumeAction.setEnabled(!resumeEnabled);
		resumeAction.setEnabled(resumeEnabled);
		postAction.setEnabled(!postEnabled);
		postAction.setEnabled(postEnabled);
		// The posted tab is available only while detail status is shown. It is left the same way
		// as the other disabled tabs.
		if (!detailStatusShown && detailPane.getSelectedComponent() == postedPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(postedPanel), detailStatusShown);
	}

	@Override
	protected void showDetailStatus() {
		// Only one detail grid is editable at a time. ASSORTED uses the bxi grid, the boxed forms
		// use the box grid, and any other form uses the main detail grid. The uid grid is editable
		// only in detail status.
		boolean assorted = masterDataSet.getString("STK_FORM").equals(
				StockForm.ASSORTED);
		boolean isBulk = !masterDataSet.getString("STK_FORM").equals(
				StockForm.ASSORTED_BOXED)
				&& !masterDataSet.getString("STK_FORM").equals(
						StockForm.BULK_BOXED);
		boolean enableBulkDetail = !assorted && isBulk && !detailStatusShown;

		detailEditables.put(detailDataSet, enableBulkDetail);
		detailEditables.put(bxiDataSet, !detailStatusShown && assorted && isBulk);
		detailEditables.put(boxDataSet, !detailStatusShown && !isBulk);
		detailEditables.put(uidDataSet, detailStatusShown);
		super.showDetailStatus();

		/* 根据明细行数来决定是否启用删除按钮 */
		if (detailStatusShown) {
			if (!enableBulkDetail && detailTable.getDataSet().getRowCount() > 0) {
				if (masterDataSet.isEnableUpdate()) {
					detailDeleteAction.setEnabled(true);
					detailClearAction.setEnabled(true);
				}
			}
		}
		// Import from the data collector needs both a device and a format file set, and new detail
		// rows must be allowed.
		boolean enabled = (detailNewAction.isEnabled())
				&& (dataCollectorDevice != null)
				&& (dataCollectorDevice.length() > 0)
				&& (dataCollectorFormatFile != null)
				&& (dataCollectorFormatFile.length() > 0);

		// Toggling first makes sure the enabled property change is always fired, as for the
		// document actions above.
		detailImportAction.setEnabled(!enabled);
		detailImportAction.setEnabled(enabled);
	}

	/**
	 * Rows can be deleted in progress PG or CN, but not while suspended.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		if (progress.equals("PG") && !suspended) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A positive dateRangeDays presets the filter to the last N days, counting today. For example,
	 * 7 gives a range from six days ago to today.
	 */
	protected void initializeFilter(DataSet filter) {
		if (dateRangeDays > 0) {
			Calendar cal = Calendar.getInstance();

			String toKey = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(toKey) != null) {
				filter.setDate(toKey, new Date(cal.getTimeInMillis()));
			}

			String fromKey = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromKey) != null) {
				// The calendar is moved back only after the TO date has been taken from it, so TO
				// stays today.
				cal.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
				filter.setDate(fromKey, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * A pending new row with no product is dropped rather than posted, so no blank line is left
	 * ahead of the chosen products.
	 */
	protected void detailBatch() {
		RecordSet records;
		if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			// Each chosen product becomes a new row with quantity 1 and is posted right away.
			for (int i = 0; i < records.recordCount(); i++) {
				productRecord = records.getRecord(i);
				detailDataSet.insertRow(false);

				detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
				detailDataSet.setBigDecimal("QTY", new BigDecimal(1));

				detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder message = new VariantHolder();
		// The document has to register with the print helper before a report is built. A refusal
		// stops printing with the message that was returned.
		if (!DocPrintHelper.register("STL", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("STL_NUM"),
				message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	protected Object buildReportDataSource(String reportId) {
		// The report property detailIndex counts from 1, so "1" picks detailDataSets entry 0.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("STL",
				reportId, "detailIndex")) - 1);
	}

	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow masterKey) throws Exception {
		// A missing warehouse number blocks saving and points the user at the warehouse field.
		if (masterRow.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
					warehNumField);
		}
		// An empty stock form falls back to BULK.
		if (masterRow.getString("STK_FORM").length() == 0) {
			masterRow.setString("STK_FORM", StockForm.BULK);
		}
	}

}
