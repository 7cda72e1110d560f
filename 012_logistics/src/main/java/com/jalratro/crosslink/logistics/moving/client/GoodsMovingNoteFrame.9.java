package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingNoteFrame extends MasterDetailFrame {
	private Record currentProductRecord = null;

	private Record currentBxiRecord = null;

	private Record toLocRecord = null;

	private Record boxRecord = null;

	private Record bxiRecord = null;

	private Record specRecord = null;

	private boolean boxFilling = false;

	private boolean allowNegative = false;

	private ConfirmAction confirmAction = new ConfirmAction();

	private JLabel statusLabel;

	private JdbButton clearButton;

	private JPanel assistInputPanel;

	private JdbTable bxiTable;

	private StorageDataSet bxiDataSet2;

	private TdDataSet bxiDataSet;

	private TdDataSet boxDetailDataSet;

	private JCheckBox assistInputCheckBox;

	private JPanel contentPanel;

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			assistInputPanel.setVisible(assistInputCheckBox.isSelected());
		}

	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = bxiTable.getSelectedRows();
				long[] selectedInternalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					// Record every selected row's internal id before deleting any, because each
					// deletion shifts the visible row positions and later indexes would land on
					// the wrong rows.
					bxiDataSet.goToRow(selectedRows[i]);
					selectedInternalRows[i] = bxiDataSet.getInternalRow();
				}
				// Delete through internal row ids, which stay fixed while other rows are removed.
				for (long selectedInternalRow : selectedInternalRows) {
					bxiDataSet.goToInternalRow(selectedInternalRow);
					bxiDataSet.deleteRow();
				}
			} else {
				bxiDataSet.deleteRow();
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataSet,
				ReadWriteRow destinationRowBuffer) {
			boxDetailDataSet.getKeysValidateListener().validate(dataSet,
					destinationRowBuffer);
		}

	}

	private class BxiTdDataSetStoreListener implements StoreListener {

		public void dataStored(StoreEvent e) {
			bxiDataSet2.enableDataSetEvents(false);
			try {
				// Reset the second box-item set with its events off, so the reset raises no change
				// notifications back into this frame.
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {

		/**
		 * Fill the display-only columns of each loaded box-item row: color code, per-spec
		 * quantities from EGN_STR, and the block spec columns.
		 */
		public void loadRow(int rowIndex, ReadWriteRow destinationRowBuffer) {
			try {
				destinationRowBuffer.setString(
						"COLOR_CODE",
						ColorHelper.getByColorId(
								destinationRowBuffer.getBigDecimal("COLOR_ID"))
								.getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			String egnStr = destinationRowBuffer.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, destinationRowBuffer, "QTY",
					true);

			// A row whose SAT_ID equals Global.UNKNOWN_ID was keyed by a single block spec, and
			// its EGN_STR has the form "<specId>=<qty>"; the part before the first "=" is taken as
			// the spec id. For "123=1", BLK_SPEC_ID becomes 123.
			if (destinationRowBuffer.getBigDecimal("SAT_ID").compareTo(
					Global.UNKNOWN_ID) == 0) {
				BigDecimal blkSpecID = new BigDecimal(egnStr.split("=")[0]);

				destinationRowBuffer.setBigDecimal("BLK_SPEC_ID", blkSpecID);
				destinationRowBuffer.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(blkSpecID).getField("SPEC_NUM")
								.getString());
			} else {
				destinationRowBuffer.setAssignedNull("BLK_SPEC_ID");
				destinationRowBuffer.setAssignedNull("BLK_SPEC_NUM");
			}

			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}

	}

	private class BxiTdDataSetColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// While boxFilling is set, values are being written in bulk and none of the rules
			// below run.
			if (boxFilling) {
				return;
			}

			if (column.getColumnName().equals("SAT_NUM")) {
				// Any edit of SAT_NUM first drops the old SAT_ID, so an empty entry leaves the row
				// with no SAT_ID.
				dataSet.setAssignedNull("SAT_ID");

				if (newValue.getString().length() == 0) {
					return;
				}

				// When the row was keyed by block spec, that block spec number no longer matches
				// and is cleared.
				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}

				Record eigenStringValueRecord = SatHelper.getBySatNumber(
						dataSet.getString("SPEC_GRP_ID"), newValue.getString());
				String deignStr = eigenStringValueRecord.getField("EGN_STR")
						.getString();

				SpecHelper.fillInEigenString(deignStr, dataSet, "QTY", true);

				dataSet.setBigDecimal("SAT_ID", eigenStringValueRecord.getField(
						"SAT_ID").getNumber());
				dataSet.setString("EGN_STR", deignStr);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (newValue.isNull() || newValue.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");

					if (dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0) {
						dataSet.setAssignedNull("SAT_ID");
					}
				} else {
					// specRecord may already hold a lookup result; otherwise the product is looked
					// up with "#" in front of the typed spec number.
					if (specRecord == null) {
						VariantHolder vh = new VariantHolder();

						vh.value = new TransientRecordSet();
						VariantHolder msgvh = new VariantHolder();
						try {
							if (!ProductHelper.getByNumber(
											new Object[]{
													dataSet.getString("PROD_CLS_CODE"),
													dataSet.getString("COLOR_CODE"),
													"#"+newValue.getString(),
													dataSet.getString("EDITION")
											},false,null,vh,
									msgvh)) {
								throw new Exception((String) msgvh.value);
							} else {
								specRecord = ((RecordSet) vh.value)
										.getRecord(0);
							}
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}

					BigDecimal blkSpecID = specRecord.getField("SPEC_ID")
							.getNumber();
					// Clear the cached record at once so the next edit does its own lookup.
					specRecord = null;

					// Drop SAT_NUM and BLK_SPEC_ID before filling quantities; the values set below
					// would otherwise sit beside stale ones.
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");

					// A block spec row stands for one unit of that spec, so spec 123 gives EGN_STR
					// "123=1" and SAT_ID is marked with Global.UNKNOWN_ID.
					String eignStr = blkSpecID + "=1";

					SpecHelper.fillInEigenString(eignStr, dataSet, "QTY", true);

					dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", eignStr);
					dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecID);
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// A quantity change, in value or in nullness, breaks the match with the chosen
				// SAT, so the SAT keys and any block spec number are cleared.
				if (!dataSet.isNull("SAT_ID") && ((newValue.getBigDecimal().compareTo(
						dataSet.getBigDecimal(column.getColumnName())) != 0) || (newValue.isNull() != dataSet.isNull(column.getColumnName())))) {
					dataSet.setAssignedNull("SAT_ID");
					dataSet.setAssignedNull("SAT_NUM");

					if (!dataSet.isNull("BLK_SPEC_ID")) {
						dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("ACT_BOX")) {
				// Negative box counts are rejected unless allowNegative is set; a null count is
				// allowed.
				if (!newValue.isNull() && !allowNegative
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
											DataModel.getDefault().getCaption(
													"GMN_BXI.ACT_BOX"), 0));
				}
			}
		}

	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Product code edits on box items go through the same rule as on detail rows.
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetToLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet locRecordSet = LocationSelectDialog.select(
					GoodsMovingNoteFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
			if (locRecordSet != null) {
				// Keep the chosen location so the change listener can use it without another
				// server lookup.
				toLocRecord = locRecordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(toLocRecord.getField(
						"LOC_NUM").getString());
				return value;
			}
			return null;
		}
	}

	private class BxiDataSetToLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty location number clears both location columns, and the value itself is
			// stored as null.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("TO_LOC_ID");
				dataSet.setAssignedNull("TO_LOC_NUM");
				return;
			}

			// Fetch from the server only when no cached record exists or the cached one is for
			// another number, as with typed input.
			if (toLocRecord == null
					|| !toLocRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {
				Location location = (Location) (new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Location.class));
				VariantHolder vh = new VariantHolder();
				vh.value = new TransientRecordSet();
				try {
					VariantHolder msgvh = new VariantHolder();
					if (!location.get(
							masterDataSet.getBigDecimal("WAREH_ID"),
							newValue.getString(), vh,
							msgvh)) {
						throw new Exception((String) msgvh.value);
					} else {
						toLocRecord = ((RecordSet) vh.value).getRecord(0);
					}
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e.getMessage(),
							column, bxiTable);
				}
			}

			dataSet.setBigDecimal("TO_LOC_ID", toLocRecord.getField("LOC_ID").getNumber());
			dataSet.setString("TO_LOC_NUM", toLocRecord.getField(
					"LOC_NUM").getString());
			// Clear the cache so a later typed value is looked up again.
			toLocRecord = null;
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colorRecordSet;

			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						GoodsMovingNoteFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						GoodsMovingNoteFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (colorRecordSet != null) {
				// Keep the chosen color record so the COLOR_ID change listener can fill product
				// fields from it without a lookup.
				boxRecord = colorRecordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);
				value.setString(boxRecord.getField("COLOR_CODE").getString());

				return value;
			}

			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			// This runs only for user edits; when currentProductRecord or currentBxiRecord is set,
			// or the new id is null, nothing is filled.
			if (currentProductRecord == null && currentBxiRecord == null
					&& !newValue.isNull()) {
				if (boxRecord == null) {
					// Without a picked record the product class must be known, since the color is
					// looked up within that class.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					}

					VariantHolder vh = new VariantHolder();
					VariantHolder msgvh = new VariantHolder();

					if (!ProductColorHelper.get(new Object[]{dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal()}, vh, msgvh)) {
						throw new RuntimeException((String) msgvh.value);
					} else {
						boxRecord = ((RecordSet) vh.value).getRecord(0);
					}
				}

				try {
					// Product class fields are filled from the color record only when the row has
					// no class yet.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
								"PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", boxRecord.getField(
								"PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", boxRecord.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", boxRecord.getField(
								"SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", boxRecord.getField(
								"QTY_DIGIT").getNumber());
					}

					// EDITION is overwritten only when the product is single-edition, the record
					// has an edition and it differs from the row's edition.
					String assignedEdition = BoolStr.getBoolean(boxRecord.getField(
							"MULTI_EDITION").getString())|| boxRecord.getField(
							"EDITION").isNull()|| boxRecord.getField(
							"EDITION").getString()
									.equals(dataSet.getString("EDITION")) ? null:boxRecord.getField(
									"EDITION").getString();

					if (assignedEdition != null) {
						dataSet.setString("EDITION", assignedEdition);
					}
				} finally {
					// Always drop the cached record, even when filling fails, so a stale pick is
					// not reused.
					boxRecord = null;
				}
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}

			RecordSet edtRecordSet = EditionInProductSelectDialog.select(
					GoodsMovingNoteFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false);
			if (edtRecordSet != null) {
				// Kept in bxiRecord for later use by the edition change handling.
				bxiRecord = edtRecordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);
				value
						.setString(bxiRecord.getField("EDITION")
								.getString());

				return value;
			}

			return null;
		}
	}

	private class DetailDataSetActQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Negative quantities are rejected unless allowNegative is set; a null quantity is
			// allowed.
			if (!newValue.isNull() && !allowNegative
					&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				throw new DataSetException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
										DataModel.getDefault().getCaption(
												"GMN_DTL.ACT_QTY"), 0));
			}
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Round to QTY_DIGIT decimal places, half up; with QTY_DIGIT 2, 1.005 becomes
				// 1.01.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}
}
