package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.InternalFrameEvent;

public class PurchaseContractGenerateFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseContractGenerateFrame.class.getPackage()
			.getName()
			+ ".Res");

	private JPanel destinationPanel2;

	private boolean clearing = false;

	private JComboBox docTypeCombo;

	private JComboBox bizTypeCombo;

	private JButton actionButton;

	private JdbTable sourceTable;

	private JCheckBox autoActionCheck;

	private JdbTable demandTable;

	private JCheckBox defaultVenderCheck;

	private JCheckBox autoAllocateCheckBox;

	private JdbTable venderTable;

	private JdbTable destinationTable;

	private JdbLabel sourceCountLabel;

	private JCheckBox elGenerateCheckBox;

	private JRadioButton docModeRadio;

	private JRadioButton sdbModeRadio;

	private JCheckBox docTypeOptionCheck;

	private JdbComboBox pucTypeCombo;

	private JdbComboBox bxiEnabledCombo;

	private JCheckBox allocateCheckBox;

	private JdbLabel contractNoLabel;

	private JdbTable resultTable;

	private JSplitPane allocateSplitPane;

	private JLabel statusLabel;

	private JTabbedPane tabbedPane;

	private PucTypeControl pucTypeControl = new PucTypeControl();

	private GenerateAction generateAction = new GenerateAction();

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			PurchaseContractGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private enum DataSetType {
		DMD_DTL,
		DMD_TD_DTL,
		DMD_BXI,
		DST_DTL,
		DST_TD_DTL,
		DST_BXI,
		RST_DTL_ALLOC,
		RST_BXI_ALLOC
	}

	private SourceSelectButtonAction sourceSelectAction = new SourceSelectButtonAction();

	private SourceSelectAllButtonAction sourceSelectAllAction = new SourceSelectAllButtonAction();

	private DemandDeleteButtonAction demandDeleteAction = new DemandDeleteButtonAction();

	private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();

	private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();

	private DemandAllocateAllButtonAction demandAllocateAllAction = new DemandAllocateAllButtonAction();

	private VenderDeleteButtonAction venderDeleteAction = new VenderDeleteButtonAction();

	private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();

	private DestinationDeleteButtonAction destinationDeleteAction = new DestinationDeleteButtonAction();

	private DestinationClearButtonAction destinationClearAction = new DestinationClearButtonAction();

	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();

	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

	private class DemandClearButtonAction extends AbstractAction {
		public DemandClearButtonAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
			}
		}

		/**
		 * Ignored while a remote call is in flight, so data sets the worker may still be filling
		 * are not cleared under it.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) { return; }
			DataSet set = bxiMode ? demandBxiSet : demandDetailSet;
			// Nothing to clear when the set is closed, or when it is empty and no unsaved new row
			// is open; an open new row still counts as content.
			if (!set.isOpen() || set.isEmpty() && !set.isEditingNewRow()) {
				return;
			}
			try {
				// Set around the bulk deletes so updateControlStates skips re-reading PUC_TYPE
				// into pucTypeControl mid-clear; the finally always resets it and refreshes the
				// controls.
				clearing = true;
				// Clearing demand also clears everything derived from it, so no destination or
				// allocation row outlives its source: detail mode drops destinations and
				// allocations, box mode drops both box allocation sets.
				if (!bxiMode) {
					demandDetailSet.deleteAllRows();
					destinationDataSet.deleteAllRows();
					allocationSet.deleteAllRows();
				} else {
					demandBxiSet.deleteAllRows();
					allocateBoxDataSet.deleteAllRows();
					allocTdDataSet.deleteAllRows();
				}
			} finally {
				clearing = false;
				updateControlStates();
			}
		}
	}

	private class DemandAllocateButtonAction extends AbstractAction {
		public DemandAllocateButtonAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/allocate.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = demandTable.getSelectedRows();
			try {
				// Marks a bulk allocation in progress; events on both allocation sets are off
				// until the finally, which re-enables them and rebuilds the allocation view once.
				allocating3 = true;
				Long[] rows;
				if (autoAllocateCheckBox.isSelected()) {
					// Collect every detail row of the same document, product class, color and edition.
					DataRow groupBy = new DataRow(demandDetailSet, new String[] { "DMD_DOC_TYPE",
							"DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION" });
					ArrayList<Long> allRows = new ArrayList<Long>();
					for (int i = 0; i < selectedRows.length; i++) {
						// Selected indexes are table rows of demandTdDataSet, so the group key is
						// read there and then searched in demandDetailSet.
						demandTdDataSet.goToRow(selectedRows[i]);
						groupBy.setString("DMD_DOC_TYPE", demandTdDataSet.getString("DMD_DOC_TYPE"));
						groupBy.setString("DMD_DOC_NUM", demandTdDataSet.getString("DMD_DOC_NUM"));
						groupBy.setBigDecimal("PROD_CLS_ID", demandTdDataSet
								.getBigDecimal("PROD_CLS_ID"));
						groupBy.setBigDecimal("COLOR_ID", demandTdDataSet.getBigDecimal("COLOR_ID"));
						groupBy.setString("EDITION", demandTdDataSet.getString("EDITION"));
						// The locate option values are passed through unchanged: 32 finds the
						// first match and 2 each following one. Duplicate internal rows are not
						// removed, so two selected rows of one group add that group twice.
						if (demandDetailSet.locate(groupBy, 32)) {
							allRows.add(Long.valueOf(demandDetailSet.getInternalRow()));
							while (demandDetailSet.locate(groupBy, 2)) {
								allRows.add(Long.valueOf(demandDetailSet.getInternalRow()));
							}
						}
					}
					rows = (Long[]) allRows.toArray(new Long[0]);
				} else {
					// Without auto-allocate only the selected rows go in, as internal row ids of
					// the table's own data set, which stay valid when the view is re-sorted or
					// filtered.
					rows = new Long[selectedRows.length];
					DataSet dataSet = demandTable.getDataSet();
					for (int i = 0; i < rows.length; i++) {
						dataSet.goToRow(selectedRows[i]);
						rows[i] = Long.valueOf(dataSet.getInternalRow());
					}
				}
				allocateBoxDataSet.enableDataSetEvents(false);
				allocTdDataSet.enableDataSetEvents(false);
				allocateSelectedRows(rows);
			} finally {
				allocating3 = false;
				allocateBoxDataSet.enableDataSetEvents(true);
				allocTdDataSet.enableDataSetEvents(true);
				refreshAllocation();
				updateControlStates();
			}
		}
	}

	private class DemandAllocateAllButtonAction extends AbstractAction {
		public DemandAllocateAllButtonAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE_ALL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE_ALL"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Posts any pending vendor edit first so the empty and selection checks below see the
			// committed vendor rows.
			venderDataSet.post();
			// Unless the default vendor is used, at least one vendor must exist and be selected;
			// otherwise a message is shown and nothing is allocated.
			if (!defaultVenderCheck.isSelected()
					&& (venderDataSet.isEmpty() || venderTable.getSelectedRow() < 0)) {
				JOptionPane
						.showMessageDialog(PurchaseContractGenerateFrame.this, resourceBundle
								.getString("MSG_VENDER_MUST_BE_SET"), getTitle(),
								0);
				return;
			}
			try {
				allocating3 = true;
				allocateBoxDataSet.enableDataSetEvents(false);
				allocTdDataSet.enableDataSetEvents(false);
				// With the default vendor every demand row is allocated by internal id, from the
				// box set in box mode or the detail set otherwise; without it allocateAllRows
				// works from the chosen vendors.
				if (defaultVenderCheck.isSelected()) {
					Long[] rows = null;
					if (bxiMode) {
						rows = new Long[demandBxiSet.rowCount()];
						for (int i = 0; i < demandBxiSet.rowCount(); i++) {
							demandBxiSet.goToRow(i);
							rows[i] = Long.valueOf(demandBxiSet.getInternalRow());
						}
					} else {
						rows = new Long[demandDetailSet.rowCount()];
						for (int i = 0; i < demandDetailSet.rowCount(); i++) {
							demandDetailSet.goToRow(i);
							rows[i] = Long.valueOf(demandDetailSet.getInternalRow());
						}
					}
					allocateSelectedRows(rows);
				} else {
					allocateAllRows();
				}
			} finally {
				allocating3 = false;
				allocateBoxDataSet.enableDataSetEvents(true);
				allocTdDataSet.enableDataSetEvents(true);
				refreshAllocation();
				updateControlStates();
			}
		}
	}

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private StorageDataSet configSet;

	private boolean bxiEnabled = true;

	private boolean autoCheckEnabled = false;

	private StorageDataSet businessTypeDataSet;

	private RecordSet docTypeRecordSet;

	private Record policyRecord;

	private Record contextRecord;

	private StorageDataSet demandDetailSet;

	private TdDataSet demandBxiSet;

	private TdDataSet demandTdDataSet;

	private StorageDataSet venderDataSet;

	private StorageDataSet destinationDataSet;

	private StorageDataSet allocationSet;

	private TdDataSet allocateBoxDataSet;

	private TdDataSet allocTdDataSet;

	private boolean docBxiUnitFinFlag = false;

	private boolean docBxiUnitVendorFlag = false;

	private boolean changed = false;

	private boolean freeProductBxiEnabled = true;

	private String assortedStockUnitUnbinding = null;

	private boolean allocating3 = false;

	private boolean pendingRefresh = false;

	private int selectedRow = -1;

	private boolean bxiMode = false;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private void loadDocTypes() throws Exception {
		docTypeCombo.removeAllItems();
		bizTypeCombo.removeAllItems();
		Vector<CodeValue> v = new Vector<CodeValue>();
		// A blank first entry lets the document type combo start with no choice.
		v.add(new CodeValue("", ""));
		// In sd-balance mode the offered types are those listed in the policy's third record set
		// that also exist in docTypeRecordSet; a type listed twice in the policy is added twice.
		// Otherwise only SLC and IBC are offered.
		if (sdbModeRadio.isSelected()) {
			SdPolicy sdPolicy = (SdPolicy) new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(SdPolicy.class);
			VariantHolder vh0 = new VariantHolder();
			vh0.value = new RecordSet[] { new RecordSet(), new RecordSet(),
					new RecordSet() };
			VariantHolder vh1 = new VariantHolder();
			// A false return means failure, and vh1 carries the message thrown to the caller.
			if (!sdPolicy.get(policyRecord.getField("SD_PLCY_ID").getString(),
					vh0, vh1))
				throw new Exception((String) vh1.value);
			RecordSet lines = ((RecordSet[]) vh0.value)[2];
			for (int i = 0; i < lines.recordCount(); i++) {
				for (int j = 0; j < docTypeRecordSet.recordCount(); j++) {
					if (lines.getRecord(i).getField("DOC_TYPE").toString()
							.equals(
									docTypeRecordSet.getRecord(j).getField(
											"CODE").toString())) {
						v
								.add(new CodeValue(docTypeRecordSet.getRecord(j)
										.getField("CODE").getString(),
										docTypeRecordSet.getRecord(j).getField(
												"DESCRIPTION").getString()));
					}
				}
			}
		} else {
			for (int i = 0; i < docTypeRecordSet.recordCount(); i++) {
				String docType = docTypeRecordSet.getRecord(i).getField("CODE")
						.toString();
				if (docType.equals("SLC") || docType.equals("IBC")) {
					v.add(new CodeValue(docTypeRecordSet.getRecord(i).getField(
							"CODE").getString(), docTypeRecordSet.getRecord(i)
							.getField("DESCRIPTION").getString()));
				}
			}
		}
		docTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
		docTypeOptionCheck.setVisible(docModeRadio.isSelected());
		elGenerateCheckBox.setVisible(docModeRadio.isSelected());
		updateView();
	}

	private void updateControlStates() {
		// Skipped while clearing so pucTypeControl keeps its state during bulk deletes; the enable
		// flags below are still recomputed.
		if (!clearing)
			pucTypeControl.update(configSet.getString("PUC_TYPE"),
					businessTypeDataSet);
		bxiEnabledCombo.setEnabled(pucTypeControl.bxiComboEnabled);
		// Each action is enabled only when its table has rows, so a button never acts on an empty
		// grid.
		sourceSelectAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
		sourceSelectAllAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
		demandDeleteAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
		demandClearAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
		demandAllocateAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
		demandAllocateAllAction.setEnabled(demandTable.getDataSet().getRowCount() > 0);
		venderDeleteAction.setEnabled(venderDataSet.rowCount() > 0);
		venderClearAction.setEnabled(venderDataSet.rowCount() > 0);
		destinationDeleteAction.setEnabled(destinationTable.getDataSet().getRowCount() > 0);
		destinationClearAction.setEnabled(destinationTable.getDataSet().getRowCount() > 0);
		resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
		resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
		contractNoLabel.setText(String.valueOf(resultTable.getDataSet().getRowCount()));
		sourceCountLabel.setText(String.valueOf(sourceTable.getDataSet().getRowCount()));
		generateAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
		// Sd-balance mode forces automatic action on and locks it; otherwise it can be switched
		// only when bxiEnabled, and is ticked only when autoCheckEnabled too.
		if (sdbModeRadio.isSelected()) {
			autoActionCheck.setSelected(true);
			autoActionCheck.setEnabled(false);
		} else {
			autoActionCheck.setEnabled(bxiEnabled);
			autoActionCheck.setSelected(bxiEnabled && autoCheckEnabled);
		}
	}

	private void checkRowBeforePost(DataSet s, ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// Row checks before posting. Allocation rows need QTY; box allocation rows need BOX, a
		// stock assortment when free-product boxes are off, and a non-empty eigen string. Each
		// failure first switches to the destination tab so the required-column error points at a
		// visible cell.
		if (s == allocationSet) {
			if (row.isNull("QTY")) {
				if (tabbedPane.getSelectedComponent() != destinationPanel2)
					tabbedPane.setSelectedComponent(destinationPanel2);
				throw new ColumnRequiredException(
						row.getColumn("QTY"), resultTable);
			}
			updateQtyTotal();
		} else if (s == allocTdDataSet) {
			if (row.isNull("BOX")) {
				if (tabbedPane.getSelectedComponent() != destinationPanel2)
					tabbedPane.setSelectedComponent(destinationPanel2);
				throw new ColumnRequiredException(row.getColumn("BOX"),
						resultTable);
			}
			if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
				if (tabbedPane.getSelectedComponent() != destinationPanel2)
					tabbedPane.setSelectedComponent(destinationPanel2);
				// Checks SAT_ID but reports SAT_NUM, the column the user edits in the result
				// table.
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
						resultTable);
			}
			// The eigen string as posted, before recalculation; its owner decides binding below.
			String egnStr = row.getString("EGN_STR");
			String newEgnStr = "";
			// Without an assortment, the eigen string is rebuilt from the spec-group quantities;
			// with one, the stored string is reused with its owner removed.
			if (row.isNull("SAT_ID"))
				newEgnStr = SpecHelper
						.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
			else
				newEgnStr = SpecHelper.stripEigenStringOwner(row
						.getString("EGN_STR"));
			if (newEgnStr.length() == 0) {
				if (tabbedPane.getSelectedComponent() != destinationPanel2)
					tabbedPane.setSelectedComponent(destinationPanel2);
				throw new ColumnRequiredException(row.getColumn("EGN_STR"),
						resultTable);
			}
			// Ownership is re-decided only when no block spec is set; with a block spec the stored
			// string is kept as is.
			if (row.isNull("BLK_SPEC_ID") || row.isNull("BLK_SPEC_NUM")
					|| row.getString("BLK_SPEC_NUM").length() == 0) {
				BigDecimal egnOwner = SpecHelper.getEigenStringOwner(egnStr);
				// The previous owner is kept when the unbinding setting is missing or "N", or is
				// "S" and that owner differs from ownerId. Other values, or "S" with the same
				// owner, fall back to the free-box rules below.
				if (egnOwner != null
						&& (assortedStockUnitUnbinding == null
								|| assortedStockUnitUnbinding
										.equalsIgnoreCase("N") || assortedStockUnitUnbinding
								.equalsIgnoreCase("S")
								&& egnOwner.compareTo(ownerId) != 0)) {
					newEgnStr = SpecHelper.bindEigenStringOwner(newEgnStr,
							egnOwner);
				} else {
					// Without a stock-assortment number the box is free and bound to the owner per vendor flag.
					if (row.isNull("SAT_ID") || row.isNull("SAT_NUM")
							|| row.getString("SAT_NUM").length() == 0) {
						SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
						if (docBxiUnitVendorFlag)
							newEgnStr = SpecHelper.bindEigenStringOwner(
									newEgnStr, ownerId);
					} else if (docBxiUnitFinFlag)
						newEgnStr = SpecHelper.bindEigenStringOwner(newEgnStr,
								ownerId);
					// When the change flag is set, the box unit code and name are cleared so stale
					// values are not posted with the new eigen string.
					if (changed) {
						row.setString("BXI_UNIT_CODE", null);
						row.setString("BXI_UNIT_NAME", null);
					}
				}
				row.setString("EGN_STR", newEgnStr);
			}
			// Box totals are recomputed on every accepted box row post, as QTY totals are for
			// allocation rows.
			updateBoxTotals();
		}
	}

	private void checkWarehouseNums(DataSet s, ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// A required warehouse number must be non-empty; the tab holding the vendor grid is shown
		// before the error so the column can be fixed.
		if (pucTypeControl.vendorWarehouseRequired && row.getString("VDR_WAREH_NUM").length() == 0) {
			if (tabbedPane.getSelectedComponent() != allocateSplitPane)
				tabbedPane.setSelectedComponent(allocateSplitPane);
			throw new ColumnRequiredException(row.getColumn("VDR_WAREH_NUM"));
		}
		if (pucTypeControl.vendeeWarehouseRequired && row.getString("VDE_WAREH_NUM").length() == 0) {
			if (tabbedPane.getSelectedComponent() != allocateSplitPane)
				tabbedPane.setSelectedComponent(allocateSplitPane);
			throw new ColumnRequiredException(row.getColumn("VDE_WAREH_NUM"));
		}
	}
}
