package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class SalesIntentFrame extends MasterDetailFrame {
	private JPanel logisticsPanel;
	private JdbLabel infoLabel;
	private JdbComboBox sliTypeCombo;
	private JdbComboBox bxiEnabledCombo;
	private JdbComboBox rqdCtrlCombo;
	private JPanel orderPanel;
	private JdbTextField rcvWarehNumField;
	private JdbButton delivWarehButton;
	private JdbTextField tfrNumField;
	private JdbTextField delivWarehNumField;
	private JdbTextField vendeeNumField;
	private JLabel nameLabel;
	private JLabel delivWarehLabel;
	private JLabel rcvWarehLabel;
	private JLabel cancelLabel;
	private JLabel suspendLabel;
	private ProductBxiInputPanel productBxiInputPanel;
	private ProductInputPanel productInputPanel;
	private JdbButton lookupButton;
	private JdbComboBox ordTypeCombo;
	private JdbButton prodCatButton;
	private TdDataSet detailTdDataSet;
	private JPanel bxiPanel;
	private JdbTable bxiTable;
	private JdbDatePicker reqdDatePicker;
	private TableScrollPane tableScrollPane;
	private StorageDataSet typeDataSet;
	private JdbTextField prodCatField;
	private JdbTextField tranUnitNumField;
	private ConditionTree conditionTree = new ConditionTree();
	private boolean skipMasterValidation = false;
	private boolean ordTypeRequired = false;
	private int filterDays = -1;
	private PuiTypeControl puiTypeControl = new PuiTypeControl();
	private Record currentRecord = null;
	private String selectorName = null;
	private HashMap<String, Object> selectParams = null;
	private TableColumn detailReqdDateColumn = null;
	private int detailReqdDateIndex = -1;
	private TableColumn bxiReqdDateColumn = null;
	private int bxiReqdDateIndex = -1;
	private boolean purchaseTurnAllowed = false;
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();

	@Override
	protected void showRowStatus() {
		// The product filter is rebuilt on every status refresh. With an empty PROD_CAT_ID the AND
		// root has no children, so both input panels are bound without a category restriction.
		conditionTree.setRoot(new ConditionJointNode("AND"));
		String prodCatId = masterDataSet.getString("PROD_CAT_ID");
		if (prodCatId.length() != 0) {
			ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
			node.setString(prodCatId);
			conditionTree.addChildLast(conditionTree.getRoot(), node);
		}
		this.productInputPanel.setBound(this.conditionTree);
		this.productBxiInputPanel.setBound(this.conditionTree);
		puiTypeControl.loadType(masterDataSet.getString("SLI_TYPE"), typeDataSet);
		delivWarehLabel.setForeground(puiTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
		rcvWarehLabel.setForeground(puiTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
		nameLabel.setForeground(puiTypeControl.tfReqd ? SystemColor.activeCaption : null);
		// The category can be edited only when the master is updatable and the selected SLI_TYPE
		// does not fix a category of its own.
		prodCatField.setEditable(masterDataSet.isEnableUpdate() && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId.length() <= 0));
		prodCatButton.setEnabled(masterDataSet.isEnableUpdate() && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId.length() <= 0));
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && puiTypeControl.bxiEnabledAlt);
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// If the current row has BXI switched off, the view moves away from the BXI tab before
		// that tab is disabled. This avoids leaving a disabled tab selected.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
		rqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() && puiTypeControl.rqdCtrlAlt);
		reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));
		// The REQD_DATE columns are taken out of the column models only while RQD_CTRL is not
		// "PD". The removed TableColumn and its index are kept so the same column object can be
		// restored later. The loops search from the end and stop at the first match, so only one
		// REQD_DATE column per table is removed.
		if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn column = detailTable.getColumnModel().getColumn(i);
				if (column.getIdentifier().equals("REQD_DATE")) {
					detailReqdDateColumn = column;
					detailReqdDateIndex = i;
					detailTable.getColumnModel().removeColumn(column);
					break;
				}
			}
			for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn column = bxiTable.getColumnModel().getColumn(i);
				if (column.getIdentifier().equals("REQD_DATE")) {
					bxiReqdDateColumn = column;
					bxiReqdDateIndex = i;
					bxiTable.getColumnModel().removeColumn(column);
					break;
				}
			}
		} else {
			if (detailReqdDateColumn != null) {
				boolean flag = false;
				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					detailTable.getColumnModel().addColumn(detailReqdDateColumn);
					// The saved index is where the column sat before it was removed. If the model
					// now has fewer columns, the column stays at the end rather than being moved
					// to a position that does not exist.
					if (detailReqdDateIndex < detailTable.getColumnModel().getColumnCount()) {
						detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1, detailReqdDateIndex);
					}
				}
			}
			if (bxiReqdDateColumn != null) {
				boolean flag = false;
				for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (bxiTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					bxiTable.getColumnModel().addColumn(bxiReqdDateColumn);
					if (bxiReqdDateIndex < bxiTable.getColumnModel().getColumnCount()) {
						bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1, bxiReqdDateIndex);
					}
				}
			}
		}
		// Rows whose PUI_GEN flag is set keep their vendee and delivery warehouse fixed. Nothing
		// in this method re-enables these fields for such rows.
		if (BoolStr.getBoolean(masterDataSet.getString("PUI_GEN"))) {
			vendeeNumField.setEditable(false);
			lookupButton.setEnabled(false);
			delivWarehNumField.setEditable(false);
			delivWarehButton.setEnabled(false);
		}
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		suspendLabel.setVisible(suspended);
		cancelLabel.setVisible(cancelled);
		boolean confirmVisible = false;
		boolean redoVisible = false;
		boolean checkVisible = false;
		boolean uncheckVisible = false;
		boolean suspendVisible = false;
		boolean resumeVisible = false;
		boolean abolishVisible = false;
		boolean turnToPurchaseVisible = false;
		VariantHolder<String> resultMessage = new VariantHolder<String>();
		// While the current record has unsaved changes, every workflow action stays disabled.
		if (!isModified()) {
			// With several list rows selected, an action stays enabled only if every selected row
			// allows it. Each flag starts true and is ANDed row by row. Turning to purchase is
			// never offered for a multi-row selection.
			if (listTable.getSelectedRowCount() > 1) {
				// The master row is moved temporarily to read each selected row. Data set events
				// are switched off and masterLoading is forced true so these moves do not trigger
				// row-change handling. The finally block restores the original row, the events and
				// the previous masterLoading value, even if a check throws.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();
				try {
					int[] selectedRows = listTable.getSelectedRows();
					confirmVisible = true;
					redoVisible = true;
					checkVisible = true;
					uncheckVisible = true;
					suspendVisible = true;
					resumeVisible = true;
					abolishVisible = true;
					int[] i = selectedRows;
					int j = selectedRows.length;
					for (int k = 0; k < j; k++) {
						int r = i[k];
						masterDataSet.goToRow(r);
						String progressAlt = masterDataSet.getString("PROGRESS");
						boolean suspendedAlt = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean cancelledAlt = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						confirmVisible = confirmVisible && progressAlt.equals("PG") && !suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_CONFIRM", resultMessage);
						redoVisible = redoVisible && progressAlt.equals("CN") && !suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_REDO", resultMessage);
						checkVisible = checkVisible && (progressAlt.equals("CN") || progressAlt.equals("EK")) && !suspendedAlt && !cancelledAlt
								&& checkScopePrivilege("SALES_INTENT_CHECK", resultMessage);
						uncheckVisible = uncheckVisible && (progressAlt.equals("CK") || progressAlt.equals("RK")) && !suspendedAlt && !cancelledAlt
								&& checkScopePrivilege("SALES_INTENT_UNCHECK", resultMessage);
						suspendVisible = suspendVisible && !suspendedAlt && !cancelledAlt && !progressAlt.equals("CL")
								&& checkScopePrivilege("SALES_INTENT_SUSPEND", resultMessage);
						resumeVisible = resumeVisible && suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_RESUME", resultMessage);
						abolishVisible = abolishVisible && !cancelledAlt && (progressAlt.equals("PG") || progressAlt.equals("CN") || progressAlt.equals("CK") || progressAlt.equals("RK") || progressAlt.equals("EK")) && checkScopePrivilege("SALES_INTENT_ABOLISH", resultMessage);
					}
					turnToPurchaseVisible = false;
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				confirmVisible = progress.equals("PG") && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_CONFIRM", resultMessage);
				redoVisible = progress.equals("CN") && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_REDO", resultMessage);
				checkVisible = (progress.equals("CN") || progress.equals("EK")) && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_CHECK", resultMessage);
				uncheckVisible = (progress.equals("CK") || progress.equals("RK")) && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_UNCHECK", resultMessage);
				suspendVisible = !suspended && !cancelled && !progress.equals("CL") && checkScopePrivilege("SALES_INTENT_SUSPEND", resultMessage);
				resumeVisible = suspended && !cancelled && checkScopePrivilege("SALES_INTENT_RESUME", resultMessage);
				abolishVisible = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK") || progress.equals("RK") || progress.equals("EK")) && checkScopePrivilege("SALES_INTENT_ABOLISH", resultMessage);
				// Turning to purchase also requires that purchaseTurnAllowed is set, that progress
				// is "CK", and that ST_PSI_NUM is still empty.
				turnToPurchaseVisible = purchaseTurnAllowed && masterDataSet.getString("PROGRESS").equals("CK") && masterDataSet.getString("ST_PSI_NUM").length() <= 0;
			}
		}
		// Each action is set to the opposite value first and then to the wanted one. This forces
		// the enabled state to change, so listeners fire even when the final value equals the old
		// one.
		confirmAction.setEnabled(!confirmVisible);
		confirmAction.setEnabled(confirmVisible);
		redoAction.setEnabled(!redoVisible);
		redoAction.setEnabled(redoVisible);
		checkAction.setEnabled(!checkVisible);
		checkAction.setEnabled(checkVisible);
		uncheckAction.setEnabled(!uncheckVisible);
		uncheckAction.setEnabled(uncheckVisible);
		suspendAction.setEnabled(!suspendVisible);
		suspendAction.setEnabled(suspendVisible);
		resumeAction.setEnabled(!resumeVisible);
		resumeAction.setEnabled(resumeVisible);
		abolishAction.setEnabled(!abolishVisible);
		abolishAction.setEnabled(abolishVisible);
		turnToPurchaseAction.setEnabled(!turnToPurchaseVisible);
		turnToPurchaseAction.setEnabled(turnToPurchaseVisible);
	}

	protected void initializeFilter(DataSet filterDataSet) {
		// The date filter is prefilled only when filterDays is positive, and the range is
		// inclusive of today. For example, filterDays = 7 on the 10th gives FROM_DATE on the 4th
		// and TO_DATE on the 10th. Each bound is set only if the filter data set has that column.
		if (filterDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				calendar.add(Calendar.DATE, -(filterDays - 1));
				filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void detailBatch() {
		RecordSet recordSet;
		if ((recordSet = ProductSelectDialog.selectEr(this, this.selectorName, this.selectParams, conditionTree, true, false)) != null) {
			// A new detail row that is still blank (PROD_ID null) is dropped rather than posted,
			// so it does not fail validation before the batch rows are inserted.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			// Each selected product becomes its own posted detail row with a quantity of 1. Prices
			// are filled only when the detail table is showing detailTdDataSet. Any pricing error
			// is rethrown as a DataSetException, which stops the remaining rows from being added.
			for (int i = 0; i < recordSet.recordCount(); i++) {
				currentRecord = recordSet.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", currentRecord.getField("PROD_CODE").getString());
				if (detailTable.getDataSet() == detailTdDataSet) {
					try {
						fillPrices(detailDataSet);
					} catch (Exception ex) {
						throw new DataSetException(ex.getMessage());
					}
				}
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder<String> msg = new VariantHolder<String>();
		// Printing stops with the message returned by registration if the SLI document cannot be
		// registered.
		if (!DocPrintHelper.register("SLI", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("SLI_NUM"), msg)) {
			throw new RuntimeException((String) msg.value);
		}
	}

	protected Object buildReportDataSource(String reportKey) {
		// The report property "detailIndex" is 1-based. For example, a value of "1" selects
		// detailDataSets.get(0).
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("SLI", reportKey, "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow newRow, ReadRow cashRow) throws Exception {
		// When skipMasterValidation is set, all required-field checks are bypassed.
		if (skipMasterValidation) {
			return;
		}
		// Checks run in a fixed order and throw on the first empty required field. Where the field
		// lives on a detail tab (logistics or order), that tab is selected first so the reported
		// field can be seen.
		if (newRow.getString("SLI_TYPE").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("SLI_TYPE"), sliTypeCombo);
		}
		if (newRow.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		}
		if (newRow.getString("RQD_CTRL").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("RQD_CTRL"), rqdCtrlCombo);
		}
		if (puiTypeControl.tfReqd && newRow.getString("TFR_NUM").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("TFR_NUM"), tfrNumField);
		}
		if (puiTypeControl.delivWarehReqd && newRow.getString("DELIV_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != logisticsPanel) {
				detailPane.setSelectedComponent(logisticsPanel);
			}
			throw new ColumnRequiredException(newRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
		}
		if (newRow.getString("VENDEE_NUM").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("VENDEE_NUM"), vendeeNumField);
		}
		if (puiTypeControl.rcvWarehReqd && newRow.getString("RCV_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != logisticsPanel) {
				detailPane.setSelectedComponent(logisticsPanel);
			}
			throw new ColumnRequiredException(newRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
		}
		if (ordTypeRequired && newRow.getString("ORD_TYPE").length() == 0) {
			if (detailPane.getSelectedComponent() != orderPanel) {
				detailPane.setSelectedComponent(orderPanel);
			}
			throw new ColumnRequiredException(newRow.getColumn("ORD_TYPE"), ordTypeCombo);
		}
		if (puiTypeControl.tranUnitReqd && newRow.getString("TRAN_UNIT_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != logisticsPanel) {
				detailPane.setSelectedComponent(logisticsPanel);
			}
			throw new ColumnRequiredException(newRow.getColumn("TRAN_UNIT_NUM"), tranUnitNumField);
		}
	}
}
