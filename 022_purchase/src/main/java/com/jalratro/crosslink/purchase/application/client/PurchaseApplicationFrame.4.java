package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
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
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class PurchaseApplicationFrame extends MasterDetailFrame {
	private JPanel contentPanel;
	private JdbTable bxiTable;
	private JPanel bxiPanel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JdbButton button5;
	private JdbTextField delivWarehNumField;
	private JLabel label32;
	private JdbComboBox bxiEnabledCombo;
	private JdbDatePicker reqdDatePicker;
	private JdbComboBox comboBox2;
	private JdbTextField rcvWarehNumField;
	private JdbComboBox comboBox3;
	private JdbButton button7;
	private JdbTextField venderNumField;
	private JLabel venderNumLabel;
	private JLabel label34;
	private StorageDataSet puaTypeDataSet;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiTdDataSet;
	private JdbButton button8;
	private JdbTextField field23;
	private ConditionTree conditionTree = new ConditionTree();

	private String highlightFields;

	private TableColumn detailReqdDateColumn = null;
	private int detailReqdDateColumnIndex = -1;
	private TableColumn selectedColumn = null;
	private int selectedColumnIndex = -1;
	private int columnIndex = -1;

	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private ReuseAction reuseAction = new ReuseAction();
	private CloseDocAction closeDocAction = new CloseDocAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	private PuaTypeControl puaTypeControl = new PuaTypeControl();

	private Record productRecord = null;

	private JLabel infoLabel;

	@Override
	protected void showRowStatus() {
		// The product condition is rebuilt from scratch on every refresh. An empty PROD_CAT_ID
		// leaves an AND node with no children, so product input is not limited by category.
		conditionTree.setRoot(new ConditionJointNode("AND"));
		String prodCatId = masterDataSet.getString("PROD_CAT_ID");
		if (prodCatId.length() != 0) {
			ConditionLeafNode condLeaf = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
			condLeaf.setString(prodCatId);
			conditionTree.addChildLast(conditionTree.getRoot(), condLeaf);
		}
		productInputPanel.setBound(conditionTree);
		productBxiInputPanel.setBound(conditionTree);

		puaTypeControl.load(masterDataSet.getString("PUA_TYPE"), puaTypeDataSet);

		venderNumLabel.setForeground(puaTypeControl.vdrReqd ? SystemColor.activeCaption : null);
		label34.setForeground(puaTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
		label32.setForeground(puaTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);

		// The category field and its lookup button can be edited only when the purchase type sets
		// no product category of its own; a null or empty category counts as none.
		field23.setEditable(masterDataSet.isEnableUpdate() && (puaTypeControl.prodCatId == null
				|| puaTypeControl.prodCatId.length() <= 0));
		button8.setEnabled(masterDataSet.isEnableUpdate() && (puaTypeControl.prodCatId == null
				|| puaTypeControl.prodCatId.length() <= 0));

		comboBox2.setEnabled(masterDataSet.isEnableUpdate() && puaTypeControl.rqdCtrlAlt);
		reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));

		if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
			// The REQD_DATE column is removed from the view when RQD_CTRL is not PD, and its
			// TableColumn and view index are kept so it can be put back later. The search runs
			// from the end, so removal does not shift any index still to be read.
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
				if (tableColumn.getIdentifier().equals("REQD_DATE")) {
					detailReqdDateColumn = tableColumn;
					detailReqdDateColumnIndex = i;
					detailTable.getColumnModel().removeColumn(tableColumn);

					break;
				}
			}
			for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
				if (tableColumn.getIdentifier().equals("REQD_DATE")) {
					selectedColumn = tableColumn;
					selectedColumnIndex = i;
					bxiTable.getColumnModel().removeColumn(tableColumn);

					break;
				}
			}
		} else {
			// The column is restored only when it is missing from the view; without the check, a
			// second refresh in PD mode would add a duplicate column.
			if (detailReqdDateColumn != null) {
				boolean found = false;
				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						found = true;
						break;
					}
				}
				if (!found) {
					detailTable.getColumnModel().addColumn(detailReqdDateColumn);
					// The column is moved back to its stored index only if that index still
					// exists; otherwise it stays at the end, where addColumn put it.
					if (detailReqdDateColumnIndex < detailTable.getColumnModel().getColumnCount()) {
						detailTable.getColumnModel()
								.moveColumn(detailTable.getColumnModel().getColumnCount() - 1, detailReqdDateColumnIndex);
					}
				}
			}

			if (selectedColumn != null) {
				boolean found = false;
				for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (bxiTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						found = true;
						break;
					}
				}
				if (!found) {
					bxiTable.getColumnModel().addColumn(selectedColumn);
					if (selectedColumnIndex < bxiTable.getColumnModel().getColumnCount()) {
						bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1,
								selectedColumnIndex);
					}
				}
			}
		}

		// When SLA_GEN is set, the vendor and delivery warehouse fields and their buttons are
		// locked. Nothing here enables them again; that is left to the update state handling.
		if (BoolStr.getBoolean(masterDataSet.getString("SLA_GEN"))) {
			venderNumField.setEditable(false);
			button7.setEnabled(false);
			delivWarehNumField.setEditable(false);
			button5.setEnabled(false);
		}
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && puaTypeControl.bxiEnabledAlt);
		boolean enabledBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// If BXI is turned off while its tab is showing, the selection moves to the detail tab
		// first, because a disabled tab should not stay selected.
		if (!enabledBxi && this.detailPane.getSelectedComponent() == bxiPanel) {
			this.detailPane.setSelectedComponent(detailPanel);
		}
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(bxiPanel), enabledBxi);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirmEnable = false;
		boolean redoEnable = false;
		boolean checkEnable = false;
		boolean uncheckEnable = false;
		boolean reuseEnable = false;
		boolean closeEnable = false;
		boolean suspendEnable = false;
		boolean resumeEnable = false;
		boolean abolishEnable = false;

		VariantHolder msgIdHolder = new VariantHolder();

		// Document actions stay disabled while the current row has unsaved changes.
		if (!isModified()) {
			if (this.listTable.getSelectedRowCount() > 1) {
				// While the cursor walks the selected rows, the loading flag is set and data set
				// events are off, so moving the master row does not trigger a row-change refresh
				// or reload the details. The finally block restores the row, the events and the
				// previous flag, even if a privilege check throws.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int mr = this.masterDataSet.getRow();
				try {
					confirmEnable = true;
					redoEnable = true;
					checkEnable = true;
					uncheckEnable = true;
					reuseEnable = true;
					closeEnable = true;
					suspendEnable = true;
					resumeEnable = true;
					abolishEnable = true;

					// An action is enabled only if it applies to every selected row
					for (int r : this.listTable.getSelectedRows()) {
						masterDataSet.goToRow(r);

						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

						// With several rows selected, each flag starts true and is ANDed per row,
						// so one row that fails the state or privilege test disables that action
						// for the whole selection.
						confirmEnable = confirmEnable && rowProgress.equals("PG") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CONFIRM",
									msgIdHolder);
						redoEnable = redoEnable && rowProgress.equals("CN") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_REDO",
									msgIdHolder);
						checkEnable = checkEnable && (rowProgress.equals("CN") || rowProgress.equals("RK")) && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CHECK",
									msgIdHolder);
						uncheckEnable = uncheckEnable && (rowProgress.equals("CK") || rowProgress.equals("EK")) && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_UNCHECK",
									msgIdHolder);
						reuseEnable = reuseEnable && rowProgress.equals("CL") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_REUSE",
									msgIdHolder);
						closeEnable = closeEnable && rowProgress.equals("CK") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CLOSE",
									msgIdHolder);
						suspendEnable = suspendEnable && !rowSuspended && !rowCancelled && !rowProgress.equals("CL") &&
							this.checkPurchasePrivilege("PURCHASE_APPLICATION_SUSPEND",
									msgIdHolder);
						resumeEnable = resumeEnable && rowSuspended	&& !rowCancelled && this
							.checkPurchasePrivilege("PURCHASE_APPLICATION_RESUME",
									msgIdHolder);
						abolishEnable = abolishEnable && !rowSuspended	&& !rowCancelled && (rowProgress
							.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK") ||
							rowProgress.equals("RK") || rowProgress.equals("EK")) && this.checkPurchasePrivilege
								("PURCHASE_APPLICATION_ABOLISH",
									msgIdHolder);
					}
				} finally {
					this.masterDataSet.goToRow(mr);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				//confirm
				confirmEnable = progress.equals("PG") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CONFIRM", msgIdHolder);
				//redo
				redoEnable = progress.equals("CN") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_REDO", msgIdHolder);
				//check
				checkEnable = (progress.equals("CN") || progress.equals("RK")) && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CHECK", msgIdHolder);
				//uncheck
				uncheckEnable = (progress.equals("CK") || progress.equals("EK")) && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_UNCHECK", msgIdHolder);
				//reuse
				reuseEnable = progress.equals("CL") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_REUSE", msgIdHolder);
				//close
				closeEnable = progress.equals("CK") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CLOSE", msgIdHolder);
				//suspend
				suspendEnable = !suspended && !cancelled && !progress.equals("CL") && this
					.checkPurchasePrivilege("PURCHASE_APPLICATION_SUSPEND", msgIdHolder);
				//resume
				resumeEnable = suspended
					&& !cancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_RESUME", msgIdHolder);
				//abolish
				abolishEnable = !suspended && !cancelled && (progress.equals("PG")
					|| progress.equals("CN") || progress.equals("CK")
					|| progress.equals("RK") || progress.equals("EK"))
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_ABOLISH", msgIdHolder);
			}

		}

		// Each action is first set to the opposite state and then to the wanted one, so every call
		// flips the value and a property change always fires, even when the state matches the last
		// refresh.
		confirmAction.setEnabled(!confirmEnable);
		confirmAction.setEnabled(confirmEnable);
		redoAction.setEnabled(!redoEnable);
		redoAction.setEnabled(redoEnable);
		checkAction.setEnabled(!checkEnable);
		checkAction.setEnabled(checkEnable);
		uncheckAction.setEnabled(!uncheckEnable);
		uncheckAction.setEnabled(uncheckEnable);
		reuseAction.setEnabled(!reuseEnable);
		reuseAction.setEnabled(reuseEnable);
		closeDocAction.setEnabled(!closeEnable);
		closeDocAction.setEnabled(closeEnable);
		suspendAction.setEnabled(!suspendEnable);
		suspendAction.setEnabled(suspendEnable);
		resumeAction.setEnabled(!resumeEnable);
		resumeAction.setEnabled(resumeEnable);
		abolishAction.setEnabled(!abolishEnable);
		abolishAction.setEnabled(abolishEnable);
	}

	protected void initializeFilter(DataSet filterDataSet) {
	// The date filter is applied only when columnIndex is positive. It covers columnIndex days
	// ending today, so for columnIndex = 7 FROM_DATE is today minus 6 days and TO_DATE is today.
	if (this.columnIndex > 0) {
		Calendar cal = Calendar.getInstance();
		String to = "DOC_DATE#TO_DATE";
		if (filterDataSet.hasColumn(to) != null) {
			filterDataSet.setDate(to, new java.sql.Date(cal.getTimeInMillis()));
		}
		String from = "DOC_DATE#FROM_DATE";
		if (filterDataSet.hasColumn(from) != null) {
			// The same Calendar is shifted after TO_DATE was written, so the FROM_DATE offset is
			// counted from today.
			cal.add(Calendar.DATE, -(this.columnIndex - 1));
			filterDataSet.setDate(from, new java.sql.Date(cal.getTimeInMillis()));
		}
	}
	}

	/**
	 * Returns false when the user declines, leaving both detail sets as they were. When the
	 * details are already empty it returns true without asking.
	 */
	private boolean confirmClearDetail(String propertyName) {
		if (detailDataSet.getRowCount() > 0 || bxiTdDataSet.getRowCount() > 0) {
			// 0 = yes/no option, 3 = question message; 0 = yes
			if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), propertyName), getTitle(),
					0, 3) != 0) {
				return false;
			} else {
				detailDataSet.deleteAllRows();
				bxiTdDataSet.deleteAllRows();
			}
		}
		return true;
	}

	protected void detailBatch() {
		RecordSet productRecordSet;
		
			if ((productRecordSet = ProductSelectDialog.select(this, conditionTree, true, false)) != null) {
				// A blank new row with no product is dropped before the bulk insert, so it does
				// not fail validation. Any other pending edit is posted first.
				if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
					detailDataSet.cancel();
				} else {
					detailDataSet.post();
				}

				for (int i = 0; i < productRecordSet.recordCount(); i++) {
					productRecord = productRecordSet.getRecord(i);

					// Each selected product gets a new row with quantity 1. Prices are filled only
					// when the detail table is bound to detailTdDataSet, and any pricing failure
					// is rethrown as DataSetException.
					detailDataSet.insertRow(false);
					detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
					if (this.detailTable.getDataSet() == detailTdDataSet) {
						try {
							this.fillPrices(detailDataSet);
						} catch (Exception e) {
								throw new DataSetException(e.getMessage());
						}
					}
						
					detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
					detailDataSet.post();
				}
			}
		
	}

	protected void prepareReport() {
		VariantHolder errMsg = new VariantHolder();
		// The document must be registered for printing before a report is built; a failed
		// registration stops the report with the returned message.
		if (!DocPrintHelper.register("PUA", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUA_NUM"),
				errMsg))
			throw new RuntimeException((String) errMsg.value);
	}

	protected Object buildReportDataSource(String reportCode) {
		// detailIndex from the report properties is 1-based, so a value of 1 selects the first
		// detail data set. A missing or non-numeric value throws NumberFormatException.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PUA", reportCode, "detailIndex")) - 1);
	}

	
	protected void validateMaster(ReadWriteRow row, ReadRow event)
			throws Exception {
		// Type, BXI switch and required-date control are always mandatory. The vendor and
		// warehouse checks that follow depend on the flags loaded from the purchase type.
		if (row.getString("PUA_TYPE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("PUA_TYPE"),
					comboBox3);
		if (row.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
					bxiEnabledCombo);
		if (row.getString("RQD_CTRL").length() == 0)
			throw new ColumnRequiredException(row.getColumn("RQD_CTRL"),
					comboBox2);

		if (puaTypeControl.delivWarehReqd && row.getString("DELIV_WAREH_NUM")
				.length() == 0)
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
					delivWarehNumField);
		if (puaTypeControl.delivWarehReqd && row.getString("DELIV_WAREH_NUM")
				.length() == 0) {
			// Before the error is thrown, the content tab is brought to front so the field it
			// points to is visible.
			if (detailPane.getSelectedComponent() != contentPanel)
				detailPane.setSelectedComponent(contentPanel);
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
					delivWarehNumField);
		}
		if (puaTypeControl.vdrReqd && row.getString("VENDER_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
					venderNumField);
		if (puaTypeControl.rcvWarehReqd && row.getString("RCV_WAREH_NUM")
				.length() == 0) {
			if (detailPane.getSelectedComponent() != contentPanel)
				detailPane.setSelectedComponent(contentPanel);

			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
					rcvWarehNumField);
		}

		// highlightFields is a semicolon-separated list of extra required master columns. Empty
		// entries and names the master data set lacks are skipped. A value counts as missing when
		// it is null or, for string columns, only whitespace.
		if (highlightFields != null && highlightFields.length() > 0) {
			for (String fieldName : highlightFields.split(";")) {
				if (fieldName.length() == 0 || masterDataSet.hasColumn(fieldName) == null)
					continue;

				// 16 is the string data type
				if (masterDataSet.isNull(fieldName) ||
						(masterDataSet.getColumn(fieldName).getDataType() == 16 &&
						 masterDataSet.getString(fieldName).trim().equals(""))) {

					Component c = null;
					// The first bound component for the column is found, and the tab that contains
					// it is selected. If none is found, the error is thrown with a null component.
					for (Object o : masterComponents.keySet()) {
						if (o instanceof ColumnAware &&
							((ColumnAware) o).getColumnName() != null &&
							((ColumnAware) o).getColumnName().equals(fieldName) &&
							o instanceof Component) {

							c = (Component) o;
							break;
						}
					}

					if (c != null) {
						for (Component p : this.detailPane.getComponents()) {
							if (p instanceof Container && ((Container) p).isAncestorOf(c)) {
								this.detailPane.setSelectedComponent(p);
								break;
							}
						}
					}

					throw new ColumnRequiredException(row.getColumn(fieldName), c);
				}
			}
		}
	}
}
