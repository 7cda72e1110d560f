package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.ReceivingMode;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A frame interface to manage grn docs.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {

	private JPanel panel;

	private JdbTextField warehNumField;

	private JdbTextField srcDocRefField;

	private JdbButton actionButton;

	private JdbTextField srcDocRemarkField;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox checkBox;

	private StorageDataSet bufferDataSet;

	private RecordSet receiveModeSet;

	private Record stWarehRecord = null;

	private Record locChangeRecord = null;

	private Record locRecord = null;

	private PriceValue priceValue = new PriceValue();

	private String bxiStockLimit;

	private String stockBillPrivilegeField = "";

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GoodsReceiptNoteFrame.class.getPackage().getName()
					+ ".Res");

	private RedoAction redoAction = new RedoAction();

	private ResumeAction resumeAction = new ResumeAction();
	
	private ReverseAcceptAction reverseAcceptAction = new ReverseAcceptAction();

	private ReceiveAction receiveAction = new ReceiveAction();

	private class MasterDataSetStWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant valueVariant) {
			// An empty entry stores null and clears the derived ID and name instead of looking
			// anything up.
			if (valueVariant.getString().length() == 0) {
				valueVariant.setNull(1);
				dataSet.setAssignedNull("ST_WAREH_ID");
				dataSet.setAssignedNull("ST_WAREH_NAME");
				return;
			}

			BigDecimal stUnId = dataSet.getBigDecimal("ST_UNIT_ID");
			// A storage warehouse can only be resolved inside a storage unit, so a missing or zero
			// ST_UNIT_ID rejects the entry with a message and leaves the value unchanged.
			if (stUnId == null || stUnId.intValue() == 0) {
				JOptionPane.showMessageDialog(
						GoodsReceiptNoteFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"ST_UNIT.ST_UNIT_CODE")),
						GoodsReceiptNoteFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);

				srcDocRefField.requestFocusInWindow();
				return;
			}

			// The lookup is skipped when the cached record from the selection dialog already
			// matches the typed number; otherwise the number typed by hand is resolved through
			// SysUnitHelper.
			if (stWarehRecord == null
					|| !stWarehRecord.getField("UNIT_NUM").getString().equals(
							valueVariant.getString())) {
				VariantHolder contRsh = new VariantHolder();
				contRsh.value = new TransientRecordSet();
				VariantHolder reasonVh = new VariantHolder();

				try {
					if (!SysUnitHelper.get(stUnId, valueVariant.toString(),
							"WH", true, GoodsReceiptNoteFrame.this, contRsh,
							reasonVh)) {
						throw new Exception((String) reasonVh.value);
					}

					stWarehRecord = ((RecordSet) contRsh.value).getRecord(0);
					valueVariant.setString(stWarehRecord.getField("UNIT_NUM")
							.getString());
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e
									.getMessage(), column, srcDocRemarkField);
				}
			}

			dataSet.setBigDecimal("ST_WAREH_ID", stWarehRecord.getField(
					"UNIT_ID").getNumber());
			dataSet.setString("ST_WAREH_NAME", stWarehRecord.getField(
					"UNIT_NAME").getString());
			// The cache is cleared after use so that the next validation of a typed value triggers
			// a fresh lookup instead of reusing a stale selection.
			stWarehRecord = null;
		}
	}

	private class MasterDataSetStWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal stUnId = dataSet.getBigDecimal("ST_UNIT_ID");
			if (stUnId == null || stUnId.intValue() == 0) {
				JOptionPane.showMessageDialog(
						GoodsReceiptNoteFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"ST_UNIT.ST_UNIT_CODE")),
						GoodsReceiptNoteFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);

				srcDocRefField.requestFocusInWindow();
				return null;
			}

			// The dialog's first selected row is cached so that the validate step that follows can
			// use it without a second lookup.
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					GoodsReceiptNoteFrame.this, stUnId, "WH", null, false, true);
			if (recordSet != null) {
				stWarehRecord = recordSet.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(stWarehRecord.getField("UNIT_NUM")
						.getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant variant) {
			GoodsReceiptNoteFrame.this.showRowStatus();
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant valueVariant)
				throws Exception {
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"WAREH.WAREH_NUM"))) {
				// Declining the clear puts the column's current value back into the incoming
				// variant, so the edit is a no-op and the existing detail rows stay untouched.
				valueVariant.setString(dataSet.getString("WAREH_NUM"));
				return;
			}

			// Any cached location is dropped once the user agrees to clear details, whether the
			// warehouse is being set or cleared.
			locRecord = null;

			// An empty warehouse number clears every field derived from the warehouse, so no
			// location, fiscal unit or adoption flag outlives it.
			if (valueVariant.getString().length() == 0) {
				valueVariant.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				dataSet.setAssignedNull("LOC_ADOPTED");
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NUM");
				dataSet.setAssignedNull("AST_ADOPTED");
				dataSet.setAssignedNull("BST_ADOPTED");
				dataSet.setAssignedNull("FSCL_UNIT_ID");
				dataSet.setAssignedNull("FSCL_UNIT_CODE");
				dataSet.setAssignedNull("FSCL_UNIT_NAME");
				dataSet.setAssignedNull("UID_ADOPTED");
			} else {
				// A record cached by the selection dialog is reused only while its UNIT_NUM equals
				// the value being validated; any other value is looked up again under the master's
				// UNIT_ID.
				if (locChangeRecord == null
						|| !locChangeRecord.getField("UNIT_NUM").getString()
								.equals(valueVariant.getString())) {
					VariantHolder contVh = new VariantHolder();
					contVh.value = new TransientRecordSet();
					VariantHolder reasonVh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("UNIT_ID"), valueVariant
								.toString(),
								"WH", true, GoodsReceiptNoteFrame.this, contVh,
								reasonVh)) {
							throw new Exception((String) reasonVh.value);
						}

						locChangeRecord = ((RecordSet) contVh.value)
								.getRecord(0);
						// The variant is overwritten with the number returned by the lookup, so
						// the stored WAREH_NUM is the one the lookup resolved, not the raw typed
						// text.
						valueVariant.setString(locChangeRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, warehNumField);
					}
				}

				Warehouse warehouse = (Warehouse) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Warehouse.class);
				VariantHolder recordSetVh = new VariantHolder();
				recordSetVh.value = new TransientRecordSet();
				VariantHolder reasonVh = new VariantHolder();

				if (!warehouse.get(locChangeRecord.getField("UNIT_ID")
						.getNumber(), recordSetVh, reasonVh)) {
					throw new Exception((String) reasonVh.value);
				}

				Record recordWarehouse = ((RecordSet) recordSetVh.value)
						.getRecord(0);
				boolean locAdopted = BoolStr.getBoolean(recordWarehouse
						.getField("LOC_ADOPTED").getString());

				dataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));
				// LOC_ID and LOC_NUM are filled only when the warehouse adopts locations and has a
				// receiving location; both tests read RCV_LOC_ID, so LOC_NUM stays null whenever
				// LOC_ID does.
				dataSet.setBigDecimal("LOC_ID",
						locAdopted && !recordWarehouse.getField("RCV_LOC_ID").isNull() ? recordWarehouse
								.getField("RCV_LOC_ID").getNumber()
								: null);
				dataSet.setString("LOC_NUM",
						locAdopted && !recordWarehouse.getField("RCV_LOC_ID").isNull() ? recordWarehouse
								.getField("RCV_LOC_NUM").getString()
								: null);
				dataSet.setString("BST_ADOPTED", recordWarehouse.getField(
						"BST_ADOPTED").getString());
				dataSet.setString("AST_ADOPTED", recordWarehouse.getField(
						"AST_ADOPTED").getString());
				// With no fiscal unit on the warehouse, the document's own unit (UNIT_ID,
				// UNIT_CODE, UNIT_NAME) is taken as the fiscal unit.
				if (recordWarehouse.getField("FSCL_UNIT_ID").isNull()) {
					dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet
							.getBigDecimal("UNIT_ID"));
					dataSet.setString("FSCL_UNIT_CODE", dataSet
							.getString("UNIT_CODE"));
					dataSet.setString("FSCL_UNIT_NAME", dataSet
							.getString("UNIT_NAME"));
				} else {
					dataSet.setBigDecimal("FSCL_UNIT_ID", recordWarehouse
							.getField("FSCL_UNIT_ID").getNumber());
					dataSet.setString("FSCL_UNIT_CODE", recordWarehouse
							.getField("FSCL_UNIT_CODE").getString());
					dataSet.setString("FSCL_UNIT_NAME", recordWarehouse
							.getField("FSCL_UNIT_NAME").getString());
				}
				dataSet.setString("UID_ADOPTED", recordWarehouse.getField(
						"UID_ADOPTED").getString());

				dataSet.setBigDecimal("WAREH_ID", locChangeRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", locChangeRecord.getField(
						"UNIT_NAME").getString());

				BigDecimal unitId = locChangeRecord.getField("UNIT_ID")
						.getNumber();
				VariantHolder recordsVh = new VariantHolder();
				recordsVh.value = new TransientRecordSet();
				VariantHolder reasonVH = new VariantHolder();

				ReceivingMode receivingMode = (ReceivingMode) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ReceivingMode.class);

				if (!receivingMode.list(unitId, null, recordsVh, reasonVH)) {
					throw new Exception((String) reasonVH.value);
				}

				// The warehouse's receiving modes are matched against receiveModeSet by CODE; a
				// mode missing from that set is dropped, and the kept rows carry the set's CODE
				// and DESCRIPTION.
				RecordSet receiveModeRs = (RecordSet) recordsVh.value;
				RecordFormat format = new RecordFormat("@");

				// The temporary record format mirrors bufferDataSet's columns, so the filtered
				// records can be loaded straight back into it.
				DataSetHelper.saveMetaToRecordFormat(bufferDataSet, format);

				// Keep only the warehouse's receiving modes that are in the code list.
				RecordSet bufferRecordSet = new RecordSet(format);
				for (int i = 0; i < receiveModeRs.recordCount(); i++) {
					int indexModeRs = receiveModeSet.locate(0, "CODE",
							receiveModeRs.getRecord(i).getField("RCV_MODE")
									.getString(), 0);
					if (indexModeRs >= 0) {
						Record bufferDataSetRecord = bufferRecordSet
								.append();

						bufferDataSetRecord.getField("CODE").setString(
								receiveModeSet.getRecord(indexModeRs)
										.getField("CODE").getString());
						bufferDataSetRecord.getField("DESCRIPTION")
								.setString(
										receiveModeSet.getRecord(
												indexModeRs).getField(
												"DESCRIPTION").getString());

						bufferDataSetRecord.post();
					}
				}

				// The buffer is emptied before loading, so it holds only the modes of the
				// warehouse just chosen and nothing left from the previous one.
				bufferDataSet.empty();
				DataSetHelper.loadFromRecordSet(bufferDataSet,
						bufferRecordSet);
				bufferDataSet.post();

				// The cached selection is released only after every field derived from it has been
				// written.
				locChangeRecord = null;

				// Both product panels are pointed at the new warehouse, so product input is tied
				// to the WAREH_ID just stored.
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("WAREH_ID"));
			}

			// The cached product class is reset on every accepted warehouse change, including
			// clearing, so no price context carries over from the old warehouse.
			priceValue.prodClsId = null;
		}
	}

	private class MasterDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean isSubwarehAllow = false;
			// Only these two privilege settings pass the privilege code to the dialog; any other
			// setting passes null.
			if (stockBillPrivilegeField.equals("WAREHOUSE")
					|| stockBillPrivilegeField
							.equals("CPD_UNIT AND WAREHOUSE")) {
				isSubwarehAllow = true;
			}

			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					GoodsReceiptNoteFrame.this, dataSet
							.getBigDecimal("UNIT_ID"), "WH", null, false, true,
					isSubwarehAllow ? "GOODS_RECEIPT_NOTE_ADD" : null);
			if (recordSet != null) {
				locChangeRecord = recordSet.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(locChangeRecord.getField("UNIT_NUM")
						.getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class ReceivingReportListAction extends AbstractAction {

		ReceivingReportListAction() {
			super(
					MessageFormat.format(DataModel.getDefault()
							.getCaption("LIST_OF"), DataModel.getDefault()
							.getCaption("RCR")), null);
		}

		public void actionPerformed(ActionEvent e) {
			// With no rows selected, the current master row is used, so the report always gets at
			// least one condition.
			int[] rows = listTable.getSelectedRows();
			if (rows.length == 0) {
				rows = new int[] { masterDataSet.getRow() };
			}

			long row = masterDataSet.getInternalRow();
			String stbNum = null;
			ConditionTree conditionTree = new ConditionTree();

			// Each chosen document adds an AND group of UNIT_ID and STB_NUM under an OR root, so
			// the query matches any of them.
			conditionTree.setRoot(new ConditionJointNode("OR"));
			// Events are switched off while rows are visited so that moving the cursor does not
			// refresh detail views; the finally block returns to the original row even if building
			// the tree fails.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);
			try {
				for (int r : rows) {
					masterDataSet.goToRow(r);
					ConditionJointNode childrenNode = new ConditionJointNode(
							"AND");
					conditionTree
							.addChildLast(conditionTree.getRoot(), childrenNode);

					ConditionLeafNode leafNode = new ConditionLeafNode(
							"UNIT_ID", 1, "=");
					leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
					conditionTree.addChildLast(childrenNode, leafNode);

					leafNode = new ConditionLeafNode("GRN_NUM",
							22, "=");
					leafNode.setString(masterDataSet.getString("STB_NUM"));
					conditionTree.addChildLast(childrenNode, leafNode);

					// Only the first document's number is passed as the GRN_NUM parameter, even
					// when several rows are selected.
					if (stbNum == null) {
						stbNum = masterDataSet.getString("STB_NUM");
					}
				}
			} finally {
				masterDataSet.goToInternalRow(row);
				masterDataSet.enableDataSetEvents(true);
				masterLoading = false;
			}

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("GRN_NUM", stbNum);
			DocHelper.show(GoodsReceiptNoteFrame.this, "RCR", parameters,
					conditionTree);
		}
	}

	private class PutAwayNoteListAction extends AbstractAction {

		PutAwayNoteListAction() {
			super(
					MessageFormat.format(DataModel.getDefault().getCaption(
							"LIST_OF"), DataModel.getDefault().getCaption(
							"PAN")), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Same selection and condition rules as the receiving report list, but the tree is
			// shown as the PAN document.
			int[] rows = listTable.getSelectedRows();
			if (rows.length == 0) {
				rows = new int[] { masterDataSet.getRow() };
			}

			long row = masterDataSet.getInternalRow();
			String stbNum = null;
			ConditionTree conditionTree = new ConditionTree();

			conditionTree.setRoot(new ConditionJointNode("OR"));
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);
			try {
				for (int r : rows) {
					masterDataSet.goToRow(r);
					ConditionJointNode childrenNode = new ConditionJointNode(
							"AND");
					conditionTree
							.addChildLast(conditionTree.getRoot(), childrenNode);

					ConditionLeafNode leafNode = new ConditionLeafNode(
							"UNIT_ID", 1, "=");
					leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
					conditionTree.addChildLast(childrenNode, leafNode);

					leafNode = new ConditionLeafNode("GRN_NUM",
							22, "=");
					leafNode.setString(masterDataSet.getString("STB_NUM"));
					conditionTree.addChildLast(childrenNode, leafNode);

					if (stbNum == null) {
						stbNum = masterDataSet.getString("STB_NUM");
					}
				}
			} finally {
				masterDataSet.goToInternalRow(row);
				masterDataSet.enableDataSetEvents(true);
				masterLoading = false;
			}

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("GRN_NUM", stbNum);
			DocHelper.show(GoodsReceiptNoteFrame.this, "PAN", parameters,
					conditionTree);
		}
	}

	private class ReceiveAction extends AbstractAction {

		ReceiveAction() {
			super(DataModel.getDefault().getCaption("RECEIVE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(receiveAction);
		}
	}

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}
	
   private class ReverseAcceptAction extends AbstractAction {

		ReverseAcceptAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("TAKE_OVER")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reverseAcceptAction);
		}
	}

	private class ReceiveRcrAction extends AbstractAction {

		ReceiveRcrAction() {
			super(resourceBundle.getString("RECEIVE_REPORT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			ReceivingReportFrame recvRepFrame = new ReceivingReportFrame();
			Workbench.workArea.add(recvRepFrame);
			// The register string is a semicolon-separated list of key=value pairs; UNIT_ID must
			// not be null here, since toString() is called on it.
			recvRepFrame.register("DOC_TYPE" + "="
					+ "GRN" + ";" + "UNIT_ID"
					+ "="
					+ masterDataSet.getBigDecimal("UNIT_ID").toString() + ";"
					+ "DOC_NUM" + "="
					+ masterDataSet.getString("GRN_NUM") + ";"
					+ "PROGRESS" + "="
					+ masterDataSet.getString("PROGRESS"));
		}
	}
}
