package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DeliveringAllocateFrame extends FunctionFrame {
	private class DlpBxiAllocTdDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(com.borland.dx.dataset.DataSet dataSet)
				throws Exception {
			// The updating flag guards against re-entry, because posting to boxDataSet and
			// bxiAllocRcvTdDataSet fires other listeners that test the same flag.
			if (updating) {
				return;
			}
			updating = true;
			// ALLOC_BOX is read-only outside this handler; it is made editable only while the
			// deleted row's boxes are subtracted, and the finally block locks it again even if a
			// lookup or post throws.
			boxDataSet.getColumn("ALLOC_BOX").setEditable(true);
			try {
				DataRow lookupRow = new DataRow(boxDataSet, new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Only the first box row matching product class, color, edition and eigen string
				// is reduced. If none is found the deletion goes ahead with no adjustment.
				if (boxDataSet.locate(lookupRow, Locate.FIRST)) {
					// Example: ALLOC_BOX 5 and a deleted row with BOX 2 leaves ALLOC_BOX 3. A null
					// on either side would make this step throw.
					boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
							.getBigDecimal("ALLOC_BOX").subtract(
									dataSet.getBigDecimal("BOX")));
					boxDataSet.post();
				}

				// The receiver row is matched on the source document key as well as the product
				// key, so one product received under two source documents is kept apart.
				lookupRow = new DataRow(bxiAllocRcvTdDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
				lookupRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet
						.getBigDecimal("SRC_DOC_UNIT_ID"));
				lookupRow.setString("SRC_DOC_TYPE", dataSet
						.getString("SRC_DOC_TYPE"));
				lookupRow.setString("SRC_DOC_NUM", dataSet
						.getString("SRC_DOC_NUM"));
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				if (bxiAllocRcvTdDataSet.locate(lookupRow, Locate.FIRST)) {
					// The receiver's allocation is set to zero rather than reduced, so every box
					// allocated to that receiver for this product and source document is dropped
					// at once.
					bxiAllocRcvTdDataSet.setBigDecimal("ALLOC_BOX",
							BigDecimal.ZERO);
					bxiAllocRcvTdDataSet.post();
				}
			} finally {
				updating = false;
				boxDataSet.getColumn("ALLOC_BOX").setEditable(false);
			}
		}
	}

	private class DlpBxiAllocTdDataSetLoadRowListener implements LoadRowListener {

		@Override
		public void loadRow(int row, com.borland.dx.dataset.ReadWriteRow aRow) {
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	private class DlpBxiAllocTdDataSetRowFilterListener implements
			RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// With auto-allocation off every row is shown; with it on, only rows accepted by
			// filterPanel2 pass.
			if (!autoAllocCheckBox.isSelected() || filterPanel2.match(row)) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	private class DlpBxiAssisTdDataSetLoadRowListener implements
			LoadRowListener {

		@Override
		public void loadRow(int row, ReadWriteRow aRow) {
			// A color that cannot be resolved leaves COLOR_CODE unset and does not stop the row
			// from loading; the exception is swallowed on purpose.
			try {
				// Fill COLOR_CODE by COLOR_ID
				aRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						aRow.getBigDecimal("COLOR_ID"))
						.getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			// Fill specification quantities with eigenString
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	/**
	 * This and the listeners below hand the box dataset's column events to the matching column on
	 * allocDataSet, so both datasets validate and look up values by one rule.
	 */
	private class DlpBxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			return allocDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	private class DlpBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws DataSetException, Exception {
			allocDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetDelivBoxColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// A box count changed during import keeps its detail rows; only a manual change throws
			// the existing per-box allocation away.
			if (importing) {
				return;
			}
			updating = true;
			try {
				DataRow lookupRow = new DataRow(boxAllocDetailDataSet,
						new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Every detail row with this product key is removed. locate is run again after
				// each delete because deleting moves the cursor.
				while (boxAllocDetailDataSet
						.locate(lookupRow, Locate.FIRST)) {
					boxAllocDetailDataSet.deleteRow();
				}

				// Allocation restarts from zero once its detail rows are gone.
				dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
			} finally {
				updating = false;
			}
		}
	}

	private class DlpBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			allocDataSet.getColumn("PROD_CLS_CODE")
					.getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			return allocDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	private class DlpBxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			allocDataSet.getColumn("PROD_CODE")
					.getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// While the frame writes quantities itself the values go through unrounded.
			if (updating) {
				return;
			}
			if (!newValue.isNull()) {
				// Quantities are rounded half-up to the row's QTY_DIGIT scale. Example: QTY_DIGIT
				// 0 turns 2.5 into 3; QTY_DIGIT 2 turns 1.005 into 1.01.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DlpBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newValue) {
			if (updating) {
				return;
			}

			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared first so that an empty or unresolved SAT number never leaves
				// the old SAT linked.
				dataSet.setAssignedNull("SAT_ID");

				if (newValue.getString().length() == 0) {
					return;
				}

				Record satRecord = SatHelper.getBySatNumber(
						dataSet.getString("SPEC_GRP_ID"), newValue.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				// UNIT_QTY takes the sum of the per-spec quantities the SAT just filled in, so it
				// has to come after fillInEigenString.
				dataSet.setBigDecimal("UNIT_QTY", dataSet
						.getBigDecimal("QTY$SUM"));
				dataSet.setString("EGN_STR", eigenString);

				// A stock refresh that fails remotely is logged only; the SAT assignment stays in
				// place.
				try {
					refreshStock(dataSet, "EGN_STR", eigenString);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}// Modify quantity manualy cause SAT to be null
			else if (column.getColumnName().startsWith("QTY$")
					&& !dataSet.isNull("SAT_ID")
					&& (newValue.getBigDecimal().compareTo(dataSet
							.getBigDecimal(column.getColumnName())) != 0 || newValue
							.isNull() != dataSet.isNull(column.getColumnName()))) {
				// A per-spec quantity edited by hand so it no longer matches the SAT breaks the
				// link to that SAT, and both SAT fields are cleared. This branch is reached only
				// when a SAT is set.
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("SAT_NUM");
			}
		}
	}

	private class DlpBxiTdDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			if (updating) {
				return;
			}

			modified = true;
			// Any data change leaves allocate mode, so the navigation listener stops rebuilding
			// the destination.
			allocateMode = false;
			updateControlStates();
		}
	}

	private class DlpBxiTdDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row) {
			validateBxiDetail(dataSet, row);
		}

		@Override
		public void deleting(com.borland.dx.dataset.DataSet dataSet) {
			if (updating) {
				return;
			}
			// Auto-allocation is switched off through the UI click so its own handler runs before
			// the result rows are deleted.
			if (autoAllocCheckBox.isSelected()) {
				autoAllocCheckBox.doClick();
			}
			updating = true;
			try {
				DataRow lookupRow = new DataRow(boxAllocDetailDataSet,
						new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Note that the lookup row is built on boxAllocDetailDataSet's columns but
				// searched in whatever dataset resultTable shows at this moment.
				while (resultTable.getDataSet()
						.locate(lookupRow, Locate.FIRST)) {
					resultTable.getDataSet().deleteRow();
				}
			} finally {
				updating = false;
			}
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (updating) {
				return;
			}

			// Control states are refreshed only on the first edit, not on each one.
			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) {
			validateBxiDetail(dataSet, newRow);
		}
	}

	private class DlpBxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int row, com.borland.dx.dataset.ReadWriteRow aRow) {
			try {
				// Fill COLOR_CODE by COLOR_ID
				aRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						aRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}

			// Fill specification quantities with eigenString
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	private class DlpBxiTdDataSetNavigationListener implements
			NavigationListener {

		@Override
		public void navigated(NavigationEvent event) {
			// The destination is rebuilt only in allocate mode, while the box dataset is the one
			// on display, and never during an internal update.
			if (!updating && allocTable.getDataSet() == boxDataSet
					&& allocateMode) {
				updating = true;
				try {
					populateDestination();
				} finally {
					updating = false;
				}
			}
		}
	}

	private class DlpBxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		@Override
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			allocDetailDataSet.getKeysValidateListener().validate(
					tdDataSet, row);
		}
	}

	private class DlpDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (updating) {
				return;
			}
			updating = true;
			try {
				// Pending edits are cancelled before the rows are deleted, so a half-edited row
				// cannot be posted into the data that is being cleared.
				allocDataSet.cancel();
				boxDataSet.cancel();
				sourceDataSet.cancel();
				allocView.cancel();
				allocDataSet2.cancel();
				boxAllocDetailDataSet.cancel();
				destinationDataSet.cancel();
				bxiAllocRcvDataSet.cancel();
				allocDataSet.deleteAllRows();
				boxDataSet.deleteAllRows();
				sourceDataSet.deleteAllRows();
				allocView.deleteAllRows();
				allocDataSet2.deleteAllRows();
				boxAllocDetailDataSet.deleteAllRows();
				destinationDataSet.empty();
				bxiAllocRcvTdDataSet.empty();

				if (assistCheckBox.isSelected()) {
					if (!cardPanel.isVisible()) {
						cardPanel.setVisible(true);
					}

					// The BXI flag chooses which product input card is shown, and only while the
					// assist checkbox is ticked.
					if (BoolStr.getBoolean(newValue.getString())) {
						cardLayout.show(cardPanel,
								productBxiInputPanel.getName());
					} else {
						cardLayout.show(cardPanel,
								productInputPanel.getName());
					}
				}
			} finally {
				updating = false;
			}

			// Loaded records are dropped so the next load fetches fresh data for the new mode.
			loadedRecords = null;
			updateControlStates();
		}
	}

	private class DlpDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			if (updating) {
				return;
			}

			modified = true;
			allocateMode = false;
			updateControlStates();
		}
	}

	private class DlpDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row) {
			validateMaster(dataSet, row);
		}

		@Override
		public void inserted(DataSet dataSet) {
			if (updating) {
				return;
			}

			if (warehNum != null) {
				dataSet.setString("WAREH_NUM", warehNum);
			}
			// Setting BXI_ENABLED under the updating flag keeps its change listener from wiping
			// every dataset on each new row.
			updating = true;
			try {
				dataSet.setString("BXI_ENABLED", "F");
			} finally {
				updating = false;
			}
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (updating) {
				return;
			}

			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) {
			validateMaster(dataSet, newRow);
		}
	}

	private class DlpDataSetRcvUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty receiver number stands for no fixed receiver; the receiver columns are then
			// shown per destination row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_UNIT_NAME");

				destinationDataSet.getColumn("RCV_UNIT_NUM").setVisible(1);
				destinationDataSet.getColumn("RCV_UNIT_NAME").setVisible(1);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NUM").setVisible(1);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NAME").setVisible(1);
			} else {
				// "*" chooses the owner unit itself, taken from the consumer environment.
				if (newValue.getString().equals("*")) {
					dataSet.setBigDecimal("RCV_UNIT_ID", ownerId);
					dataSet.setString("RCV_UNIT_NAME", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_NAME"));
				} else {
					// The remote lookup is skipped when the cached record already has this number.
					// The cache is cleared again after use, so it lasts for one validation only.
					if (cachedUnitRecord == null
							|| !cachedUnitRecord.getField("UNIT_NUM")
									.getString().equals(newValue.getString())) {
						VariantHolder recs = new VariantHolder();
						recs.value = new TransientRecordSet();
						VariantHolder errMsg = new VariantHolder();

						try {
							if (!SysUnitHelper
									.get(ownerId, newValue.toString(),
											"PT", true, DeliveringAllocateFrame.this,
											recs, errMsg)) {
								throw new Exception((String) errMsg.value);
							}

							cachedUnitRecord = ((RecordSet) recs.value)
									.getRecord(0);

							// The typed value is replaced by the canonical UNIT_NUM that the
							// lookup returns.
							newValue.setString(cachedUnitRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							// A failed lookup is raised as a data-aware error bound to the column
							// and the receiver name field.
							throw new DataAwareException(
									1004,
									e.getMessage(), column, rcvUnitNameField);
						}
					}

					dataSet.setBigDecimal("RCV_UNIT_ID", cachedUnitRecord
							.getField("UNIT_ID").getNumber());
					dataSet.setString("RCV_UNIT_NAME", cachedUnitRecord
							.getField("UNIT_NAME").getString());
					cachedUnitRecord = null;
				}

				// With a single receiver fixed at the master level, the per-row receiver columns
				// are hidden.
				destinationDataSet.getColumn("RCV_UNIT_NUM").setVisible(0);
				destinationDataSet.getColumn("RCV_UNIT_NAME").setVisible(0);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NUM").setVisible(0);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NAME").setVisible(0);
			}
		}
	}

	private JdbTextField rcvUnitNameField;
	private JCheckBox assistCheckBox;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JdbTable allocTable;
	private JButton actionButton;
	private JCheckBox autoAllocCheckBox;
	private JdbTable resultTable;
	private DataSetFilterPanel filterPanel2;
	private JComboBox typeComboBox;
	private StorageDataSet allocDataSet;
	private TdDataSet allocDetailDataSet;
	private TdDataSet boxDataSet;

	private StorageDataSet sourceDataSet;
	private TdDataSet allocView;
	private StorageDataSet destinationDataSet;
	private StorageDataSet bxiAllocRcvDataSet;
	private TdDataSet bxiAllocRcvTdDataSet;
	private StorageDataSet allocDataSet2;
	private TdDataSet boxAllocDetailDataSet;
	private boolean modified = false;
	private boolean allocateMode = false;

	/**
	 * The updating flag is set while the frame changes data itself, so listeners skip their
	 * user-edit handling.
	 */
	private boolean updating = false;
	private boolean importing = false;
	private Record cachedUnitRecord = null;
	private RecordSet loadedRecords = null;
	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");
	private String warehNum = null;

}
