package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickingNoteFrame extends MasterDetailFrame {
	private class DtlChangeAction extends AbstractAction {

		DtlChangeAction() {
			super(DataModel.getDefault().getCaption("CHANGE"), null);

			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/change.png")));

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CHANGE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (PickingNoteFrame.this.detailTable.getSelectedRowCount() <= 0)
				return;

			// The record format is built lazily, once, from the detail metadata and shared by the
			// change and split actions. It needs rebuilding if detail columns change.
			if (PickingNoteFrame.this.formatMaster == null) {
				PickingNoteFrame.this.formatMaster = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(
						PickingNoteFrame.this.detailDataSet,
						PickingNoteFrame.this.formatMaster);
			}
			Record copy = new Record(PickingNoteFrame.this.formatMaster);
			DataRow dr = new DataRow(PickingNoteFrame.this.detailDataSet);
			PickingNoteFrame.this.detailDataSet.getDataRow(dr);
			DataSetHelper.saveRowToRecord(dr, copy);

			// The copy drops the location and zeroes the allocated quantity, so the new line does
			// not claim stock that is already allocated. This action also zeroes ACT_QTY on the
			// source row before inserting.
			copy.getField("LOC_NUM").clear();
			copy.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
			PickingNoteFrame.this.detailDataSet.setBigDecimal("ACT_QTY",
					BigDecimal.ZERO);
			PickingNoteFrame.this.detailDataSet.insertRow(false);
			// Copy the stored (non-calculated) columns into the new row
			for (int i = 0; i < PickingNoteFrame.this.detailDataSet
					.getColumnCount(); i++) {
				if (PickingNoteFrame.this.detailDataSet.getColumn(i)
						.getCalcType() == 0) {
					Variant v = new Variant();
					DataSetHelper.loadValueFromField(
							0, v,
							copy.getField(PickingNoteFrame.this.detailDataSet
									.getColumn(i).getColumnName()));
					PickingNoteFrame.this.detailDataSet.setVariant(i, v);
				}
			}
		}

	}

	private class DtlSplitAction extends AbstractAction {

		DtlSplitAction() {
			super(DataModel.getDefault().getCaption("SPLITTED"), null);

			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/split.png")));

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SPLITTED"));
		}

		public void actionPerformed(ActionEvent e) {
			if (PickingNoteFrame.this.detailTable.getSelectedRowCount() <= 0)
				return;

			if (PickingNoteFrame.this.formatMaster == null) {
				PickingNoteFrame.this.formatMaster = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(
						PickingNoteFrame.this.detailDataSet,
						PickingNoteFrame.this.formatMaster);
			}
			Record copy = new Record(PickingNoteFrame.this.formatMaster);
			DataRow dr = new DataRow(PickingNoteFrame.this.detailDataSet);
			PickingNoteFrame.this.detailDataSet.getDataRow(dr);
			DataSetHelper.saveRowToRecord(dr, copy);

			// Unlike change, split leaves the source row's ACT_QTY untouched and blanks ACT_QTY on
			// the new line.
			copy.getField("LOC_NUM").clear();
			copy.getField("ACT_QTY").clear();
			copy.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
			PickingNoteFrame.this.detailDataSet.insertRow(false);
			// Copy the stored (non-calculated) columns into the new row
			for (int i = 0; i < PickingNoteFrame.this.detailDataSet
					.getColumnCount(); i++) {
				if (PickingNoteFrame.this.detailDataSet.getColumn(i)
						.getCalcType() == 0) {
					Variant v = new Variant();
					DataSetHelper.loadValueFromField(
							0, v,
							copy.getField(PickingNoteFrame.this.detailDataSet
									.getColumn(i).getColumnName()));
					PickingNoteFrame.this.detailDataSet.setVariant(i, v);
				}
			}
		}

	}

	private class GdnNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click opens the linked delivery note. This needs a master row and a
			// non-blank number, and the key is the pair (UNIT_ID, trimmed GDN number).
			if (e.getClickCount() >= 2
					&& PickingNoteFrame.this.masterDataSet.getRowCount() > 0) {
				if (PickingNoteFrame.this.gdnNumField.getText().trim().length() > 0) {
					DocHelper.showByKey(
							PickingNoteFrame.this,
							"GDN",
							new Object[] {
									PickingNoteFrame.this.masterDataSet
											.getBigDecimal("UNIT_ID"),
									PickingNoteFrame.this.gdnNumField
											.getText().trim() });
				}
			}
		}
	}

	private class MasterDataSetActStkFormColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant old) {
			PickingNoteFrame.this.showRowStatus();
			PickingNoteFrame.this.showDetailStatus();
		}
	}

	private class MasterDataSetAllocStkFormColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant old) {
			// When the allocated stock form changes, the display is filtered by the previous
			// value, and that previous value is copied into ACT_STK_FORM.
			PickingNoteFrame.this.filterByStockForm(old.toString());
			dataSet.setString("ACT_STK_FORM", old.toString());
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// A new master row is stamped with the session owner's id, code and name. A GDN_NUM
			// passed through externalOptions is preset only when it is non-empty.
			dataSet.setBigDecimal("UNIT_ID", PickingNoteFrame.this.ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

			if (PickingNoteFrame.this.externalOptions != null) {
				String gdnNum = (String) PickingNoteFrame.this.externalOptions
						.get("GDN_NUM");

				if (gdnNum != null && gdnNum.length() > 0)
					dataSet.setString("GDN_NUM", gdnNum);
			}
		}
	}

	private class MasterDataSetGdnNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant old) {
			// An empty GDN number clears the note link and every field derived from it.
			// old.setNull makes the stored value null rather than an empty string.
			if (old.getString().length() == 0) {
				old.setNull(1);
				dataSet.setAssignedNull("GDN_NUM");
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("PICK_UID_REQD");
				PickingNoteFrame.this.gdnRecordSet = null;
			} else {
				// The server is only queried when recordCurrent is not already the note just
				// chosen. The custom-edit picker pre-sets recordCurrent, which saves a second
				// lookup.
				if (PickingNoteFrame.this.recordCurrent == null
						|| !PickingNoteFrame.this.recordCurrent.getField(
								"GDN_NUM").getString().equals(old.getString())) {
					GoodsDeliveryNote gdnEntry = (GoodsDeliveryNote) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsDeliveryNote.class);
					VariantHolder recordSets = new VariantHolder();
					// Slots 0 and 1 are filled in before the call; the result is read from slot 0
					// (the header, row 0) and slot 1 (kept as gdnRecordSet).
					TransientRecordSet[] sets = new TransientRecordSet[4];
					sets[0] = new TransientRecordSet();
					sets[1] = new TransientRecordSet();
					recordSets.value = sets;
					VariantHolder errMsg = new VariantHolder();

					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");

						if (!gdnEntry.get(new Object[] { unitId, old.getString() },
								recordSets, errMsg))
							throw new RemoteException(
									(String) errMsg.value);

						PickingNoteFrame.this.recordCurrent = ((RecordSet[]) recordSets.value)[0]
								.getRecord(0);
						PickingNoteFrame.this.gdnRecordSet = ((RecordSet[]) recordSets.value)[1];

						// Only a note with PICK_REQD not "F" and PROGRESS equal to "FI" can be
						// used. Any other note, and any remote failure, is turned into a
						// DataAwareException tied to gdnNumField, which rejects the edit.
						if (PickingNoteFrame.this.recordCurrent.getField(
								"PICK_REQD").getString().equals("F")
								|| !PickingNoteFrame.this.recordCurrent
										.getField("PROGRESS").getString()
										.equals("FI"))
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("GDN"), old
									.getString()));
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								column,
								PickingNoteFrame.this.gdnNumField);
					}
				}

				dataSet.setBigDecimal("WAREH_ID",
						PickingNoteFrame.this.recordCurrent.getField("WAREH_ID")
								.getNumber());
				dataSet
						.setString("LOC_ADOPTED",
								PickingNoteFrame.this.recordCurrent.getField(
										"LOC_ADOPTED").toString());
				dataSet.setString("UID_ADOPTED",
						PickingNoteFrame.this.recordCurrent.getField(
								"UID_ADOPTED").getString());
				dataSet
						.setString("PICK_UID_REQD",
								PickingNoteFrame.this.recordCurrent.getField(
										"PICK_UID_REQD").getString());
				PickingNoteFrame.this.productInputPanel
						.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
				PickingNoteFrame.this.productBxiInputPanel
						.setUnitId(dataSet.getBigDecimal("WAREH_ID"));

				// Switching to a different note invalidates every picked line, UID, box item and
				// box already entered, so all four sets are emptied. recordCurrent is reset so the
				// next validation queries the server again.
				PickingNoteFrame.this.detailDataSet.deleteAllRows();
				PickingNoteFrame.this.uidDataSet.deleteAllRows();
				PickingNoteFrame.this.bxiDataSet.deleteAllRows();
				PickingNoteFrame.this.boxDataSet.deleteAllRows();
				PickingNoteFrame.this.recordCurrent = null;
				PickingNoteFrame.this.showRowStatus();
			}
		}
	}

	private class MasterDataSetGdnNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// This uses the same AND conditions that validate later enforces (owner unit,
			// PICK_REQD = "T", PROGRESS = "FI"), so a note picked here passes validation without
			// being rejected.
			PickingNoteFrame.this.filterTree.clear();
			PickingNoteFrame.this.filterTree.setRoot(new ConditionJointNode(
					"AND"));

			ConditionLeafNode unitIdNode = new ConditionLeafNode("UNIT_ID",
					1,
					"=");

			unitIdNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
			PickingNoteFrame.this.filterTree.addChildLast(
					PickingNoteFrame.this.filterTree.getRoot(), unitIdNode);

			ConditionLeafNode pickReqdNode = new ConditionLeafNode(
					"PICK_REQD", 22,
					"=");

			pickReqdNode.setString("T");
			PickingNoteFrame.this.filterTree.addChildLast(
					PickingNoteFrame.this.filterTree.getRoot(), pickReqdNode);

			ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
					22,
					"=");

			progressNode.setString("FI");
			PickingNoteFrame.this.filterTree.addChildLast(
					PickingNoteFrame.this.filterTree.getRoot(), progressNode);

			RecordSet rs = DocHelper.select(PickingNoteFrame.this, "GDN",
					PickingNoteFrame.this.filterTree, false, true);

			if (rs != null) {
				Variant old = new Variant(16);

				// Only the first selected record is used. Caching it lets validate skip the remote
				// lookup for this number.
				PickingNoteFrame.this.recordCurrent = rs.getRecord(0);
				old.setString(PickingNoteFrame.this.recordCurrent.getField(
						"GDN_NUM").getString());
				return old;
			}

			return null;
		}
	}

	private class MasterDataSetPickerNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant old) {
			if (old.getString().length() == 0) {
				old.setNull(1);
				dataSet.setAssignedNull("PICKER_ID");
				dataSet.setAssignedNull("PICKER_NAME");
			} else {
				// Same caching pattern as GDN: recordMaster is set by the personnel picker. It is
				// cleared after use, so a later typed number is always looked up afresh.
				if (PickingNoteFrame.this.recordMaster == null
						|| !PickingNoteFrame.this.recordMaster.getField(
								"PRSNL_NUM").getString().equals(old.getString())) {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder errMsg = new VariantHolder();

					try {
						if (!SysPersonnelHelper.get(dataSet
								.getBigDecimal("UNIT_ID"), old.toString(),
								"EM", true, PickingNoteFrame.this, recordSet,
								errMsg))
							throw new Exception((String) errMsg.value);

						PickingNoteFrame.this.recordMaster = ((RecordSet) recordSet.value)
								.getRecord(0);
						// The typed value is replaced with the PRSNL_NUM returned by the lookup,
						// so the stored number matches the personnel record exactly.
						old
								.setString(PickingNoteFrame.this.recordMaster
										.getField("PRSNL_NUM").getString());
					} catch (Exception e) {
						// Lookup failures are reported against textFieldSupplier, which is the
						// field that receives focus for the error.
						throw new DataAwareException(
								1004, e.getMessage(),
								column,
								PickingNoteFrame.this.textFieldSupplier);
					}
				}

				dataSet.setBigDecimal("PICKER_ID",
						PickingNoteFrame.this.recordMaster.getField("PRSNL_ID")
								.getNumber());
				dataSet.setString("PICKER_NAME",
						PickingNoteFrame.this.recordMaster.getField("FULL_NAME")
								.getString());
				PickingNoteFrame.this.recordMaster = null;
			}
		}
	}

	private class MasterDataSetPickerNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerPersonnelSelectDialog.select(
					PickingNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					"EM", null, false, true);

			if (rs != null) {
				PickingNoteFrame.this.recordMaster = rs.getRecord(0);

				Variant old = new Variant(16);

				old.setString(PickingNoteFrame.this.recordMaster.getField(
						"PRSNL_NUM").getString());
				return old;
			}

			return null;
		}
	}

	private class PknNumSearchButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			ConditionTree filterTree = new ConditionTree();

			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode drTypeNode = new ConditionLeafNode("DR_TYPE",
					22,
					"=");

			drTypeNode.setString("D");
			filterTree.addChildLast(filterTree.getRoot(), drTypeNode);

			ConditionLeafNode pickReqdNode = new ConditionLeafNode(
					"PICK_REQD", 22,
					"=");

			pickReqdNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), pickReqdNode);

			ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
					22,
					"=");

			cancelledNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), cancelledNode);

			ConditionLeafNode gdnProgressNode = new ConditionLeafNode(
					"GDN_PROGRESS", 22,
					"=");

			gdnProgressNode.setString("FI");
			filterTree.addChildLast(filterTree.getRoot(), gdnProgressNode);

			// The search builds its own filter: DR_TYPE "D", pick required, not cancelled, and
			// delivery note progress "FI". It fills searchField with the first picked PKN_NUM, and
			// leaves it unchanged if the dialog is cancelled.
			RecordSet rs = new PickingNoteFrame().select(
					PickingNoteFrame.this, filterTree, false);

			if (rs != null)
				PickingNoteFrame.this.searchField.setText(rs.getRecord(0)
						.getField("PKN_NUM").getString());
		}
	}

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Redo, resume, suspend and uncheck all go through runPickingAction, and each passes
			// its own action instance to identify which operation to run.
			PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.suspendAction);
		}
	}

	private class UIDClearAction extends AbstractAction {
		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/clearDetail.png")));

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			PickingNoteFrame.this.uidDataSet.deleteAllRows();
		}
	}

	private class UIDDeleteAction extends AbstractAction {
		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/deleteDetail.png")));

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			// With zero or one selected row, only the current row of uidDataSet is deleted.
			if (PickingNoteFrame.this.dataTable.getSelectedRowCount() <= 1) {
				PickingNoteFrame.this.uidDataSet.deleteRow();
			} else {
				int[] rows = PickingNoteFrame.this.dataTable.getSelectedRows();
				long[] rowCursor = new long[rows.length];

				// Remember internal rows first, since deleting shifts row indexes
				for (int i = 0; i < rows.length; i++) {
					PickingNoteFrame.this.uidDataSet.goToRow(rows[i]);
					rowCursor[i] = PickingNoteFrame.this.uidDataSet
							.getInternalRow();
				}

				for (long element : rowCursor) {
					PickingNoteFrame.this.uidDataSet.goToInternalRow(element);
					PickingNoteFrame.this.uidDataSet.deleteRow();
				}
			}
		}
	}

	private class UidDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) {
			// Runs when a UID row is about to be deleted: the matching detail line (same LINE_NUM)
			// loses one unit of ACT_QTY, and is removed outright when its quantity is exactly 1.
			// The handler does nothing while boxFilling is set or while the UID set is being
			// loaded, so bulk loads and nested deletes do not cascade back into the detail lines.
			if (PickingNoteFrame.this.boxFilling
					|| (Boolean) PickingNoteFrame.this.detailLoadings
							.get(PickingNoteFrame.this.uidDataSet))
				return;

			try {
				// boxFilling is raised before touching detailDataSet and lowered in finally, so
				// any re-entrant delete triggered from here returns at once, even if the locate or
				// update throws.
				PickingNoteFrame.this.boxFilling = true;

				DataRow findDR = new DataRow(
						PickingNoteFrame.this.detailDataSet, "LINE_NUM");

				findDR.setBigDecimal("LINE_NUM", dataSet
						.getBigDecimal("LINE_NUM"));
				if (PickingNoteFrame.this.detailDataSet.locate(findDR,
						32))
					if (PickingNoteFrame.this.detailDataSet.getBigDecimal(
							"ACT_QTY").compareTo(BigDecimal.ONE) == 0)
						PickingNoteFrame.this.detailDataSet.deleteRow();
					else
						PickingNoteFrame.this.detailDataSet.setBigDecimal(
								"ACT_QTY", PickingNoteFrame.this.detailDataSet
										.getBigDecimal("ACT_QTY").subtract(
												BigDecimal.ONE));
			} finally {
				PickingNoteFrame.this.boxFilling = false;
			}
		}

	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.uncheckAction);
		}
	}

	private RedoAction redoAction = new RedoAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private JLabel infoLabel;

	private JdbTextField gdnNumField;

	private JdbTextField textFieldSupplier;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JdbTable dataTable;

	private JLabel fifthLabel;

	private JTextField searchField;

	private StorageDataSet uidDataSet;

	private JButton actionButton;

	private StorageDataSet boxDataSet;

	private TdDataSet bxiDataSet;

	private Record recordMaster = null;

	/**
	 * Re-entrancy guard that UidDataSetEditListener uses while it adjusts detail quantities.
	 */
	private boolean boxFilling = false;

	private Record recordCurrent = null;

	private RecordSet gdnRecordSet = null;

	private RecordFormat formatMaster;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
}
