package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Screen that allocates received quantities from a receive plan to destinations and generates
 * goods-received notes; edits in the per-destination detail dataset are mirrored into the receipt
 * detail totals and the allocation view.
 */
public class ReceivingAllocateFrame extends FunctionFrame {

	private JButton generateButton;
	private JComboBox progressCombo;
	private JComboBox planNumCombo;
	private JdbTextField delivUnitNumField;
	private JLabel infoLabel;
	private JdbTextField delivWarehField;
	private JCheckBox generateGrnCheckBox;
	private JdbTable destinationTable;
	private CardLayout cardLayout;
	private JCheckBox allocateCheckBox;
	private JCheckBox puoCheckBox;
	private JCheckBox srcCheckBox;
	private JdbTable dtlAllocTable;
	private JCheckBox filterCheckBox;
	private JdbTable allocTable;
	private StorageDataSet masterDataSet;
	private StorageDataSet rcpDtlDataSet;
	private StorageDataSet dtlAllocDataSet;
	private TdDataSet allocView;
	private boolean dirty = false;
	// Guards against re-entrant listener calls while datasets are updated
	private boolean suppressEvents = false;
	private Record warehouseRecord = null;
	private VisibleWireWorker worker = new VisibleWireWorker();
	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ReceivingAllocateFrame.class.getPackage().getName()
					+ ".Res");
	private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();

	/**
	 * Keeps the receipt-detail ALLOC_QTY total and the allocation grid consistent when a detail
	 * allocation row is removed.
	 */
	private class DtlAllocDataSetEditListener extends EditAdapter {

		@Override
		public void deleting(DataSet set) {
			if (suppressEvents)
				return;

			// Turning the positive-quantity filter off first, so that locate and delete operate
			// over every row rather than only the visible ones.
			if (filterCheckBox.isSelected()) {
				filterCheckBox.doClick();
			}

			// Set before touching other datasets so their listeners, and this one, ignore the
			// cascaded edits; the finally block always clears it.
			suppressEvents = true;

			try {
				DataRow locator_ = null;

				// With the allocate option the allocation view is keyed by class, color and
				// edition; otherwise it is keyed by PROD_ID, so the locator columns differ.
				if (allocateCheckBox.isSelected()) {
					locator_ = new DataRow(allocView, new String[] {
							"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
							"PROD_CLS_ID", "COLOR_ID", "EDITION" });
					locator_.setBigDecimal("PROD_CLS_ID",
							set.getBigDecimal("PROD_CLS_ID"));
					locator_.setBigDecimal("COLOR_ID",
							set.getBigDecimal("COLOR_ID"));
					locator_.setString("EDITION",
							set.getString("EDITION"));
				} else {
					locator_ = new DataRow(dtlAllocDataSet, new String[] {
							"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
							"PROD_ID" });
					locator_.setBigDecimal("PROD_ID",
							set.getBigDecimal("PROD_ID"));
				}

				locator_.setBigDecimal("SRC_DOC_UNIT_ID",
						set.getBigDecimal("SRC_DOC_UNIT_ID"));
				locator_.setString("SRC_DOC_TYPE",
						set.getString("SRC_DOC_TYPE"));
				locator_.setString("SRC_DOC_NUM",
						set.getString("SRC_DOC_NUM"));

				// 32 is the locate option passed everywhere in this class; a missing row leaves
				// the allocation grid unchanged.
				if (allocTable.getDataSet().locate(locator_, 32))
					allocTable.getDataSet().deleteRow();

				locator_ = new DataRow(rcpDtlDataSet, new String[] { "PROD_ID" });
				locator_.setBigDecimal("PROD_ID",
						set.getBigDecimal("PROD_ID"));

				// Subtracts the deleted row's quantity from the product's running total, e.g. a
				// total of 10 less a deleted 4 leaves 6.
				if (rcpDtlDataSet.locate(locator_, 32)) {
					rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
							.getBigDecimal("ALLOC_QTY")
							.subtract(set.getBigDecimal("ALLOC_QTY")));

					rcpDtlDataSet.post();
				}
			} finally {
				suppressEvents = false;
			}
		}

	}

	/**
	 * Shows only rows with QTY above zero; a null QTY would fail in compareTo.
	 */
	private class DtlAllocDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {

			if (row.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0)
				response.add();
			else
				response.ignore();
		}

	}

	/**
	 * Validates an allocation edit against both the row's own QTY and the product's unallocated
	 * receipt quantity, then pushes the difference into the receipt total.
	 */
	private class DtlAllocDataSetAllocQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet set, Column column,
				Variant newval) throws Exception, DataSetException {
			if (suppressEvents)
				return;

			// Rounds to the product's QTY_DIGIT scale, e.g. 2.345 with 2 digits becomes 2.35; a
			// null value is not rounded but reaches compareTo below.
			if (!newval.isNull())
				newval.setBigDecimal(newval.getBigDecimal().setScale(
						set.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

			if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("RCP_DTL.ALLOC_QTY"),
						BigDecimal.ZERO));
			}
			
			// Zero clears this row's share, so its old quantity is removed from the total and no
			// limit check is needed.
			if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {

				try {
					suppressEvents = true;

					rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
							.getBigDecimal("ALLOC_QTY")
							.subtract(set.getBigDecimal("ALLOC_QTY")));

				} finally {
					suppressEvents = false;
				}

				return;
			}
			
			BigDecimal maxRemainAllocQty = BigDecimal.ZERO;
			boolean isSynced = false;

			// Both branches test the same dataset, so only the first one can ever run.
			if (destinationTable.getDataSet() == rcpDtlDataSet) {
				isSynced = true;
			} else if (destinationTable.getDataSet() == rcpDtlDataSet) {
				isSynced = rcpDtlDataSet
						.getBigDecimal("PROD_ID").equals(
								set.getBigDecimal("PROD_ID"));

				if (!isSynced) {
					DataRow findRow = new DataRow(rcpDtlDataSet, "PROD_ID");
					findRow.setBigDecimal("PROD_ID",
							set.getBigDecimal("PROD_ID"));

					isSynced = rcpDtlDataSet.locate(findRow, 32);
				}
			}

			// When the receipt detail is not on the matching product, the remaining capacity stays
			// zero and only decreases pass.
			if (isSynced) {
				BigDecimal rcvQty = rcpDtlDataSet
						.getBigDecimal("RCV_QTY");
				BigDecimal allocQty = rcpDtlDataSet
						.getBigDecimal("ALLOC_QTY");

				maxRemainAllocQty = rcvQty.subtract(allocQty);
			}

			// Only the difference counts against the remainder, e.g. RCV_QTY 10, ALLOC_QTY 7, row
			// 3 raised to 5 gives a change of 2, which is within the remainder of 3.
			BigDecimal change = newval
					.getBigDecimal()
					.subtract(set.getBigDecimal("ALLOC_QTY"));

			if (change.compareTo(maxRemainAllocQty) <= 0
					&& newval.getBigDecimal().compareTo(
							set.getBigDecimal("QTY")) <= 0) {

				try {
					suppressEvents = true;

					rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
							.getBigDecimal("ALLOC_QTY").add(change));

				} finally {
					suppressEvents = false;
				}
				
			} else
				throw new DataSetException(resourceBundle.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
		}

		/**
		 * After a committed change the matching detail allocation row is created, updated or
		 * deleted, and the screen is marked dirty.
		 */
		public void changed(DataSet set, Column column,
				Variant newval) {
			if (suppressEvents)
				return;

			if (filterCheckBox.isSelected()) {
				filterCheckBox.doClick();
				
			}
			
			suppressEvents = true;

			// Inserting is enabled only for this mirror update and disabled again in finally, so
			// users cannot add rows directly.
			dtlAllocDataSet.setEnableInsert(true);
			
			try {
				DataRow locator_ = new DataRow(dtlAllocDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
						"PROD_ID" });
				
				locator_.setBigDecimal("SRC_DOC_UNIT_ID",
						set.getBigDecimal("SRC_DOC_UNIT_ID"));
				locator_.setString("SRC_DOC_TYPE",
						set.getString("SRC_DOC_TYPE"));
				locator_.setString("SRC_DOC_NUM",
						set.getString("SRC_DOC_NUM"));
				locator_.setBigDecimal("PROD_ID",
						set.getBigDecimal("PROD_ID"));
				
				boolean isLocated = dtlAllocDataSet.locate(locator_, 32);
				
				// A zero quantity removes the mirrored row instead of storing a zero.
				if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					
					if (isLocated)
						dtlAllocDataSet.deleteRow();
				} else {
					if (!isLocated) {
						dtlAllocDataSet.insertRow(false);
						// A new row takes every matching column from the edited row, including its
						// key fields.
						set.copyTo(dtlAllocDataSet);
					}
					
					dtlAllocDataSet.setBigDecimal("QTY", newval.getBigDecimal());
				}
				
			} finally {
				// Posts even on failure, so a half-made insert is not left pending.
				dtlAllocDataSet.post();
				
				suppressEvents = false;
				
				dtlAllocDataSet.setEnableInsert(false);
			}

			dirty = true;

			updateControls();
		}

	}

	private class DtlAllocDeleteAction extends AbstractAction {

		DtlAllocDeleteAction() {
			super(DataModel.getDefault().getPopUp("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		/**
		 * Internal row ids are collected first because each delete shifts visible row positions;
		 * the ids stay valid while the loop deletes.
		 */
		public void actionPerformed(ActionEvent e) {
			long[] rows;

			if (dtlAllocTable.getSelectedRowCount() > 1) {
				int[] selectedRows = dtlAllocTable.getSelectedRows();

				rows = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++) {
					dtlAllocTable.getDataSet().goToRow(selectedRows[i]);

					rows[i] = dtlAllocTable.getDataSet().getInternalRow();
				}
			} else
				rows = new long[] { dtlAllocTable.getDataSet()
						.getInternalRow() };

			for (long row : rows) {
				if (dtlAllocTable.getDataSet().getInternalRow() != row)
					dtlAllocTable.getDataSet().goToInternalRow(row);

				dtlAllocTable.getDataSet().deleteRow();
			}

			dtlAllocTable.getDataSet().post();
		}

	}

	/**
	 * Resolves a typed warehouse number to its id and name within the selected delivery unit; an
	 * empty entry clears all three fields.
	 */
	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet set, Column c,
				Variant newval) throws Exception {
			if (newval.getString().length() == 0) {

				newval.setNull(1);

				set.setAssignedNull("DELIV_WAREH_ID");
				set.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				BigDecimal deliv_unit_id = set.getBigDecimal("DELIV_UNIT_ID");

				// A delivery unit is required first; a zero id counts as missing.
				if (deliv_unit_id == null || deliv_unit_id.intValue() == 0) {
					delivUnitNumField.requestFocusInWindow();

					throw new Exception(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption(
											"DELIV_UNIT.DELIV_UNIT_NUM")));
				}

				// Skips the server lookup when the record picked in the selection dialog already
				// matches the typed number.
				if (warehouseRecord == null
						|| !warehouseRecord.getField("UNIT_NUM").getString()
								.equals(newval.getString())) {
					VariantHolder ret_set = new VariantHolder();
					ret_set.value = new TransientRecordSet();
					VariantHolder errtext = new VariantHolder();

					try {
						if (!SysUnitHelper.get(deliv_unit_id, newval
								.toString(), "WH", true, ReceivingAllocateFrame.this,
								ret_set, errtext)) {
							throw new Exception((String) errtext.value);
						}

						warehouseRecord = ((RecordSet) ret_set.value).getRecord(0);

						// Replaces the input with the canonical number from the found record.
						newval.setString(warehouseRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), c, delivWarehField);
					}
				}

				set.setBigDecimal("DELIV_WAREH_ID", warehouseRecord.getField("UNIT_ID")
						.getNumber());
				set.setString("DELIV_WAREH_NAME", warehouseRecord.getField("UNIT_NAME")
						.getString());

				// Cleared so a later typed value is looked up again rather than matched to a stale
				// pick.
				warehouseRecord = null;
			}
		}

	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the warehouse picker; the chosen record is cached for validate, which runs on the
		 * returned number.
		 */
		public Variant customEdit(DataSet set, Column c) {
			BigDecimal deliv_unit_id = set.getBigDecimal("DELIV_UNIT_ID");

			if (deliv_unit_id == null || deliv_unit_id.intValue() == 0) {
				set.setAssignedNull("DELIV_UNIT_ID");
				set.setAssignedNull("DELIV_WAREH_NAME");

				JOptionPane.showMessageDialog(ReceivingAllocateFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("DELIV_UNIT.DELIV_UNIT_NUM")),
						ReceivingAllocateFrame.this.getTitle(),
						0);

				delivUnitNumField.requestFocusInWindow();

				return null;
			}

			RecordSet rcd_set;

			if ((rcd_set = SysOwnerUnitSelectDialog.select(ReceivingAllocateFrame.this, deliv_unit_id,
					"WH", null, false, true)) != null) {
				warehouseRecord = rcd_set.getRecord(0);

				Variant varian = new Variant(16);
				varian.setString(warehouseRecord.getField("UNIT_NUM").getString());
				return varian;
			} else {
				return null;
			}
		}

	}

	private class GenerateAction extends AbstractAction {

		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/generate.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"GENERATE"));
		}

		/**
		 * Generates GRNs for the selected plan on a background worker; the hook runs with its
		 * result afterwards.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					HashMap hints = new HashMap();
					hints
							.put("PROGRESS",
									(generateGrnCheckBox.isSelected() ? 
											((CodeValue) progressCombo.getSelectedItem()).code
													.toString() : null));

					VariantHolder info = new VariantHolder();
					VariantHolder ret_set = new VariantHolder();
					ReceivePlan receivePlan = (ReceivePlan)new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(ReceivePlan.class);
					
					if (!receivePlan.generate(new Object[] {
							ownerId,
							planNumCombo.getSelectedItem()
									.toString() },
							hints, ret_set, info)) {
						throw new Exception((String) info.value);
					}

					return ret_set.value;
				}

			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object ret) {
					// The hook removes itself so later runs of the shared worker do not call it
					// again.
					worker.setHook(null);
					ArrayList<String> grns = (ArrayList<String>) ret;
					
					if (grns.size() > 0) {
						// Builds an OR of (UNIT_ID = owner AND GRN_NUM = n) for each returned
						// number so all new GRNs open in one view.
						ConditionTree conditionTree = new ConditionTree();
						conditionTree
								.setRoot(new ConditionJointNode(
										"OR"));
						for (int i = 0; i < grns.size(); i++) {
							ConditionJointNode jointNode = new ConditionJointNode(
									"AND");
							conditionTree.addChildLast(conditionTree.getRoot(),
									jointNode);
							ConditionLeafNode leafNode = new ConditionLeafNode(
									"UNIT_ID",
									1,
									"=");
							leafNode.setNumber(ownerId);
							conditionTree.addChildLast(jointNode, leafNode);
							leafNode = new ConditionLeafNode(
									"GRN_NUM",
									22,
									"=");
							leafNode.setString((String) grns.get(i));
							conditionTree.addChildLast(jointNode, leafNode);
						}

						DocHelper.show(ReceivingAllocateFrame.this, "GRN", conditionTree);
					}

					// The processed plan is removed from the list; the selection moves to the next
					// one only when more than one item remains.
					int index = planNumCombo.getSelectedIndex();
					DefaultComboBoxModel model = (DefaultComboBoxModel) planNumCombo
							.getModel();
					model.removeElementAt(index);
				
					if (planNumCombo.getItemCount() > 1)
						planNumCombo.setSelectedIndex(index);
				}

			});

			worker.start();
		}

	}

	/**
	 * The progress and source options apply only to GRN generation, so clearing it disables and
	 * unchecks them.
	 */
	private class GenerateGrnCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				progressCombo.setEnabled(true);
				puoCheckBox.setEnabled(true);
				srcCheckBox.setEnabled(true);
			} else {
				progressCombo.setEnabled(false);
				puoCheckBox.setEnabled(false);
				srcCheckBox.setEnabled(false);
				puoCheckBox.setSelected(false);
				srcCheckBox.setSelected(false);
			}
		}

	}

}
