package com.jalratro.crosslink.logistics.stocktake.client;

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
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {

	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Rounds the entered quantity half-up to the row's QTY_DIGIT scale, e.g. 2.345 with
			// QTY_DIGIT 2 becomes 2.35. A null value is left untouched.
			if (!value.isNull())
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
		}
	}

	private class BxiDeleteAction extends AbstractAction {

		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				// Capture internal row ids first: deleting by view position would shift the later
				// selected rows after each delete, so positions are resolved to stable internal
				// rows before any row is removed.
				int[] selectRow = bxiTable.getSelectedRows();
				long[] iRow = new long[selectRow.length];
				for (int i = 0; i < selectRow.length; ++i) {
					bxiDataSet.goToRow(selectRow[i]);
					iRow[i] = bxiDataSet.getInternalRow();
				}
				// Each internal row is located again before deletion, because the cursor moves
				// after every delete.
				for (long inRow : iRow) {
					bxiDataSet.goToInternalRow(inRow);
					bxiDataSet.deleteRow();
				}
			} else
				bxiDataSet.deleteRow();
		}
	}

	private class BxiNewAction extends AbstractAction {

		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// With no exception listener registered, the error is rethrown so it is not
				// silently lost.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				else
					throw ex;
			}
		}
	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Set while values are filled in by code, so the cascading clears and lookups below do
			// not fire on programmatic changes.
			if (suppressValidation)
				return;
			// A new SAT number always drops the old SAT_ID first; an empty number leaves the row
			// with no SAT.
			if (column.getColumnName().equals("SAT_NUM")) {
				dataSet.setAssignedNull("SAT_ID");
				if (value.getString().length() == 0)
					return;
				// A SAT and a block spec are mutually exclusive, so choosing a SAT clears the
				// block spec number when one was set.
				if (!dataSet.isNull("BLK_SPEC_ID"))
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				Record satRecord = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), value.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// Clearing the block spec also clears SAT_ID, but only when SAT_ID holds the
				// UNKNOWN_ID marker that a block spec sets; a real SAT_ID is kept.
				if (value.isNull() || value.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					if (dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0)
						dataSet.setAssignedNull("SAT_ID");
				} else {
					// draftRecord may already hold a lookup result; otherwise the product is
					// looked up by its number, with the spec number prefixed by "#".
					if (draftRecord == null) {
						VariantHolder record = new VariantHolder();
						record.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						try {
							if (!ProductHelper.getByNumber(new Object[] {
									dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
									"#" + value.getString(),
									dataSet.getString("EDITION") }, false,
									null, record, message))
								throw new Exception((String) message.value);
							draftRecord = ((RecordSet) record.value)
									.getRecord(0);
						} catch (Exception ex) {
							throw new DataSetException(ex.getMessage());
						}
					}
					BigDecimal specId = draftRecord.getField("SPEC_ID")
							.getNumber();
					// Consumed once, so a stale lookup is never reused for the next edit.
					draftRecord = null;
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// A block spec becomes a single-spec eigen string, e.g. spec 17 gives "17=1",
					// with SAT_ID set to UNKNOWN_ID to mark it as not a real SAT.
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY",
							true);
					dataSet
							.setBigDecimal("SAT_ID",
									com.jalratro.workbench.types.Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
					dataSet.setAssignedNull("BXI_UNIT_CODE");
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// Changing any QTY$ cell away from the value a SAT filled in means the row no
				// longer matches that SAT, so the SAT and the block spec number are cleared.
				// Setting a cell to its current value keeps them.
				if (!dataSet.isNull("SAT_ID")) {
					if (!(value.getBigDecimal().compareTo(dataSet
							.getBigDecimal(column.getColumnName())) == 0 && value
							.isNull() == dataSet.isNull(column.getColumnName()))) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID"))
							dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				// Negative box counts are rejected unless allowNegativeBox is set; null is
				// allowed.
				if (!value.isNull() && !allowNegativeBox
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("SPA_BXI.BOX"), 0));
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow readWriteRow) {
			// A failed color lookup leaves COLOR_CODE unchanged instead of stopping the row load.
			try {
				readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						readWriteRow.getBigDecimal("COLOR_ID")).getField(
						"COLOR_CODE").getString());
			} catch (Exception e) {
			}
			String eigenString = readWriteRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(eigenString, readWriteRow, "QTY", true);
			// UNKNOWN_ID marks a block-spec row: the spec id is read back from the part before "="
			// in the eigen string, e.g. "17=1" gives 17.
			if (readWriteRow.getBigDecimal("SAT_ID").compareTo(
					Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal((eigenString.split("="))[0]);
				readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
				readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
						specId).getField("SPEC_NUM").getString());
				readWriteRow.setAssignedNull("BXI_UNIT_CODE");
			} else {
				readWriteRow.setAssignedNull("BLK_SPEC_ID");
				readWriteRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// Events are switched off during the reset so listeners on bxiDataSet2 do not react.
			// The finally block turns them back on even if reset fails.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		/**
		 * Same reset as after a row load, so bxiDataSet2 does not keep data from before the store.
		 */
		public void dataStored(StoreEvent e) {
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet dataSet, ReadWriteRow rowToValidate) {
			// Key checks on the box rows reuse the detail dataset's key rule.
			detailDataSet.getKeysValidateListener().validate(dataSet,
					rowToValidate);
		}
	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}

	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}

	}

	private class DataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, dataSet
							.getBigDecimal("UNIT_ID"), "WH", null, false, true,
					"PENDING_STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
				// Keeps the chosen unit record, so it can be used after the returned UNIT_NUM is
				// applied.
				currentRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());
				return value;
			}
			return null;
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			// Assist info is refreshed and selection is re-sent only when the panel becomes
			// visible, so a hidden panel does no lookup work.
			if (pssInfoPanel.isVisible()) {
				refreshAssisFields();
				sendSelectionEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			assisInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (assisInputPanel.isVisible()) {
				refreshAssisFields();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			// With no product chosen yet, any product color may be picked; otherwise the choice is
			// limited to the colors of that product.
			if (dataSet.isNull("PROD_CLS_ID"))
				recordSet = ProductColorSelectDialog.select(
						PendingStockAdjustmentNoteFrame.this, null, false,
						false);
			else
				recordSet = ColorInProductSelectDialog.select(
						PendingStockAdjustmentNoteFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				// Passed on to the COLOR_ID change listener, which uses it instead of running its
				// own lookup.
				originalRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(originalRecord.getField("COLOR_CODE")
						.getString());
				return value;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws com.jalratro.econnect.session.RemoteException {
			// Skipped when productRecord or batchRecord is set, or the value is null.
			if (productRecord != null || batchRecord != null || value.isNull())
				return;
			// A color entered by hand needs a product for the lookup, so PROD_CLS_CODE is reported
			// as required when it is missing.
			if (originalRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
				VariantHolder recordSet = new VariantHolder();
				VariantHolder message = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						value.getBigDecimal() }, recordSet, message))
					throw new RuntimeException((String) message.value);
				originalRecord = ((RecordSet) recordSet.value).getRecord(0);
			}
			try {
				// Product fields are copied from the color record only when the row has no product
				// yet.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID", originalRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", originalRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", originalRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", originalRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", originalRecord.getField(
							"QTY_DIGIT").getNumber());
				}
				// EDITION is overwritten only for a single-edition product whose edition is known
				// and differs from the row's value.
				String edition = (BoolStr.getBoolean(originalRecord.getField(
						"MULTI_EDITION").getString())
						|| originalRecord.getField("EDITION").isNull() || originalRecord
						.getField("EDITION").getString().equals(
								dataSet.getString("EDITION"))) ? null
						: originalRecord.getField("EDITION").getString();
				if (edition != null)
					dataSet.setString("EDITION", edition);
			} finally {
				// Cleared even when copying fails, so the next change does its own lookup.
				originalRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PROD_CLS_ID"))
				return null;
			RecordSet recordSet = EditionInProductSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				locationRecord2 = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(locationRecord2.getField("EDITION").getString());
				return value;
			}
			return null;
		}
	}

	private class DetailDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Location handling applies only when the master has LOC_ADOPTED set.
			if (suppressValidation
					|| !BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")))
				return;
			// An empty location number is stored as null and clears LOC_ID.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("LOC_ID");
			} else {
				// A lookup runs only when the cached record is missing or holds a different
				// LOC_NUM. The cache is cleared after each use.
				if (locationRecord == null
						|| !locationRecord.getField("LOC_NUM").getString()
								.equals(value.getString())) {
					Location obj = (Location) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						if (!obj
								.get(masterDataSet.getBigDecimal("WAREH_ID"),
										value.getString(), records, message))
							throw new Exception((String) message.value);
						locationRecord = ((RecordSet) records.value)
								.getRecord(0);
					} catch (Exception e) {
						// Lookup failures are reported against this column in the detail table.
						throw new DataAwareException(1004,
								e.getMessage(), column, detailTable);
					}
				}
				dataSet.setBigDecimal("LOC_ID",
						locationRecord.getField("LOC_ID").getNumber());
				locationRecord = null;
			}
		}
	}

	private TdDataSet bxiDataSet;
	private boolean suppressValidation = false;
	private TdDataSet detailDataSet;
	private Record originalRecord = null;
	private Record draftRecord = null;
	private boolean allowNegativeBox = false;
	private ConfirmAction confirmAction = new ConfirmAction();
	private CheckAction checkAction = new CheckAction();
	private JdbTable bxiTable;
	private JCheckBox assisInputCheckBox;
	private JCheckBox assisInfoCheckBox;
	private JdbButton actionButton;
	private JPanel assisInputPanel;
	private PssInfoPanel pssInfoPanel;
	private StorageDataSet bxiDataSet2;
	private StorageDataSet auxDataSet;
	private Record currentRecord = null;
	private Record productRecord = null;
	private Record batchRecord = null;
	private Record locationRecord2 = null;
	private Record locationRecord = null;

}
