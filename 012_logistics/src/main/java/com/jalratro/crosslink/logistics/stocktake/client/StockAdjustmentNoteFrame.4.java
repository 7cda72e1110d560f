package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JPanel;

// Stock adjustment note frame: detail rows, their validation, the pre-save merge
// and the navigation refresh.
public class StockAdjustmentNoteFrame extends MasterDetailFrame {

	private JPanel boxPanel;
	private JdbTable bxiTable;
	private JPanel assortedPanel;
	private JPanel contentPanel;

	private JdbTextField noteField;
	private JdbComboBox sadTypeCombo;
	private ProductInputPanel productInputPanel;
	private LocationInputPanel locationInputPanel;
	private PssInfoPanel pssInfoPanel;
	private StorageDataSet boxDataSet;
	private StorageDataSet auxDataSet;
	private TdDataSet bxiDataSet;
	private LocationInputPanel bxiLocationInputPanel;
	private LocationInputPanel boxLocationPanel;

	private Record productRecord = null;
	private Record locationRecord = null;

	private String dataCollectorDevice = null;
	private String dataCollectorFormat = null;
	private int dateRangeDays = -1;

	@Override
	protected void showDetailStatus() {
		boolean assorted = masterDataSet.getString("STK_FORM").equals(
				StockForm.ASSORTED);
		boolean boxed = masterDataSet.getString("STK_FORM").equals(
				StockForm.ASSORTED_BOXED)
				|| masterDataSet.getString("STK_FORM").equals(
						StockForm.BULK_BOXED);

		// Each form edits exactly one detail set: plain rows for bulk, assorted rows for unboxed
		// assorted, and box rows for either boxed form.
		detailEditables.put(detailDataSet, !assorted && !boxed);
		detailEditables.put(bxiDataSet, assorted && !boxed);
		detailEditables.put(boxDataSet, boxed);
		super.showDetailStatus();

		// Import from a data collector is offered only when new detail rows are allowed and both
		// the device and the format are non-empty.
		boolean enabled = detailNewAction.isEnabled()
				&& dataCollectorDevice != null
				&& dataCollectorDevice.length() > 0
				&& dataCollectorFormat != null
				&& dataCollectorFormat.length() > 0;

		detailImportAction.setEnabled(!enabled);
		detailImportAction.setEnabled(enabled);
	}

	protected void initializeFilter(DataSet dataSet) {
		// A range of zero or less leaves the filter dates untouched.
		if (dateRangeDays > 0) {
			Calendar cal = Calendar.getInstance();

			String dateC = "DOC_DATE#TO_DATE";
			if (dataSet.hasColumn(dateC) != null)
				dataSet.setDate(dateC, new Date(cal.getTimeInMillis()));

			dateC = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(dateC) != null) {
				// The calendar still holds today from the TO_DATE step, so the range includes both
				// ends; with dateRangeDays 7 the FROM_DATE is today minus 6.
				cal.add(Calendar.DATE, -(dateRangeDays - 1));

				dataSet.setDate(dateC, new Date(cal.getTimeInMillis()));
			}
		}
	}

	protected void detailBatch() {
		RecordSet rs;
		if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
			// A blank new row with no product is dropped rather than posted, so it does not fail
			// validation before the selected products are inserted.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();
			for (int i = 0; i < rs.recordCount(); i++) {
				productRecord = rs.getRecord(i);
				// Each selected product becomes one row with quantity 1; productRecord keeps the
				// last selected record afterwards.
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField(
						"PROD_CODE").getString());
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder messageHolder = new VariantHolder();

		// A failed registration stops the report, with the returned message as the error text.
		if (!DocPrintHelper.register("SAN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("SAN_NUM"),
				messageHolder))
			throw new RuntimeException((String) messageHolder.value);
	}

	protected Object buildReportDataSource(String reportNumber) {
		// The report property detailIndex counts from 1, while detailDataSets counts from 0.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"SAN", reportNumber, "detailIndex")) - 1);
	}

	@Override
	protected void validateMaster(ReadWriteRow masterRow,
			ReadRow oldMasterRow) throws Exception {
		super.validateMaster(masterRow, oldMasterRow);

		if (masterRow.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(masterRow
					.getColumn("WAREH_NUM"), noteField);
		// An empty stock form defaults to bulk instead of being rejected.
		if (masterRow.getString("STK_FORM").length() == 0)
			masterRow.setString("STK_FORM", StockForm.BULK);
		if (masterRow.getString("SAD_TYPE").length() == 0)
			throw new ColumnRequiredException(masterRow.getColumn("SAD_TYPE"),
					sadTypeCombo);
	}

	protected void validateDetail(DataSet detailSet, ReadWriteRow detailRow,
			ReadRow oldDetailRow) throws Exception {
		boolean locationAdopted = BoolStr.getBoolean(masterDataSet
				.getString("LOC_ADOPTED"));

		if (detailSet == detailDataSet) {
			if (detailRow.getString("PROD_CODE").length() == 0) {
				// Each required-field failure first switches to the tab that owns the row, so the
				// error shows next to the field.
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(detailRow
						.getColumn("PROD_CODE"), detailTable);
			} else if (locationAdopted) {
				if (detailRow.getString("LOC_NUM").length() == 0) {
					// An empty location is taken from the location input panel when one is entered
					// there; otherwise the row is rejected.
					locationRecord = locationInputPanel.getLocationData();

					if (locationRecord == null) {
						if (detailPane.getSelectedComponent() != detailPanel)
							detailPane.setSelectedComponent(detailPanel);

						throw new ColumnRequiredException(detailRow
								.getColumn("LOC_NUM"), detailTable);
					} else
						detailRow.setString("LOC_NUM", locationRecord
								.getField("LOC_NUM").getString());
				}
			} else if (detailRow.isNull("LOC_ID")
					|| detailRow.getBigDecimal("LOC_ID").compareTo(
							Global.GLOBAL_ID) != 0) {
				// When locations are not used, rows of any form other than bulk are forced to the
				// global location.
				if (!masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
					detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
					detailRow.setString("LOC_NUM", null);
				}
			}

			if (detailRow.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(detailRow.getColumn("QTY"),
						detailTable);
			}

			// A new row always gets a fresh line number, even when one was copied in, so line
			// numbers do not repeat.
			if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
				detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));

			if (detailRow.isNull("ROW_NUM"))
				detailRow.setBigDecimal("ROW_NUM", detailSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
		} else if (detailSet == bxiDataSet) {
			if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != assortedPanel)
					detailPane.setSelectedComponent(assortedPanel);

				throw new ColumnRequiredException(detailRow
						.getColumn("PROD_CLS_CODE"), bxiTable);
			}

			if (detailRow.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != assortedPanel)
					detailPane.setSelectedComponent(assortedPanel);

				throw new ColumnRequiredException(detailRow
						.getColumn("COLOR_CODE"), bxiTable);
			}

			if (locationAdopted) {
				locationRecord = bxiLocationInputPanel.getLocationData();

				if (locationRecord == null) {
					if (detailPane.getSelectedComponent() != assortedPanel)
						detailPane.setSelectedComponent(assortedPanel);

					// When the panel has no location, a location already on the row is kept; only
					// an empty one is rejected.
					if (detailRow.getString("LOC_NUM").length() == 0)
						throw new ColumnRequiredException(detailRow
								.getColumn("LOC_NUM"), detailTable);
				} else
					detailRow.setString("LOC_NUM", locationRecord.getField(
							"LOC_NUM").getString());
			} else {
				detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
				detailRow.setString("LOC_NUM", null);
			}

			if (detailRow.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != assortedPanel)
					detailPane.setSelectedComponent(assortedPanel);

				throw new ColumnRequiredException(detailRow.getColumn("BOX"),
						bxiTable);
			}

			if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID"))
				throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
						bxiTable);

			// Rows without SAT_ID derive the eigen string from their spec quantities; rows with
			// SAT_ID reuse the stored string without its owner part.
			String eigenString = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));

			if (eigenString.length() == 0) {
				if (detailPane.getSelectedComponent() != assortedPanel)
					detailPane.setSelectedComponent(assortedPanel);

				throw new ColumnRequiredException(detailRow
						.getColumn("EGN_STR"), bxiTable);
			}

			// UNIT_QTY is taken from the row's QTY$SUM total before the owner binding below checks
			// it.
			detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));

			// The owner is bound into the eigen string only when BLK_SPEC_ID is null. It uses the
			// row's own BXI unit if one is set, otherwise the current owner, depending on the
			// binding flags.
			if (detailRow.isNull("BLK_SPEC_ID")) {
				if (detailRow.isNull("BXI_UNIT_CODE")) {
					if (detailRow.isNull("SAT_ID")) {
						SpecHelper.checkFreeBxi(detailRow
								.getBigDecimal("UNIT_QTY"));

						if (bxiUnitBindingVariable)
							eigenString = SpecHelper.bindEigenStringOwner(eigenString,
									ownerId);
					} else if (bxiUnitBindingFree)
						eigenString = SpecHelper.bindEigenStringOwner(eigenString,
								ownerId);
				} else
					eigenString = SpecHelper.bindEigenStringOwner(eigenString,
							detailRow.getBigDecimal("BXI_UNIT_ID"));

				detailRow.setString("EGN_STR", eigenString);
			}

			if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
				detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
		} else if (detailSet == boxDataSet) {
			if (detailRow.getString("BOX_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != boxPanel)
					detailPane.setSelectedComponent(boxPanel);

				throw new ColumnRequiredException(detailRow
						.getColumn("BOX_CODE"), bxiTable);
			}

			if (locationAdopted) {
				if (detailRow.getString("LOC_NUM").length() == 0) {
					locationRecord = boxLocationPanel.getLocationData();

					if (locationRecord == null) {
						if (detailPane.getSelectedComponent() != boxPanel)
							detailPane.setSelectedComponent(boxPanel);

						throw new ColumnRequiredException(detailRow
								.getColumn("LOC_NUM"), detailTable);
					} else
						detailRow.setString("LOC_NUM", locationRecord
								.getField("LOC_NUM").getString());
				}
			} else {
				detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
				detailRow.setString("LOC_NUM", null);
			}

			// BOX is a direction of 1 or -1; any other value, or null, becomes 1. For example, 2
			// becomes 1.
			if (detailRow.isNull("BOX")
					|| detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE)
							!= 0
					&& detailRow.getBigDecimal("BOX").compareTo(
							BigDecimal.ONE.negate()) != 0)
				detailRow.setBigDecimal("BOX", BigDecimal.ONE);

			if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
				detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));

			// The flag is cleared in finally, so a failed fill does not leave the frame marked as
			// filling.
			filling = true;
			
			try {
				String[] fillKeyColumns = {"LOC_ID", "LOC_NUM"};
				String bxiKeyColumns[] = {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
				String detailKeyColumns[] = {"PROD_ID", "LOC_ID"};
				String bxiDetailColumns[] = null;
				String detailDetailColumns[] = null;

				// For a new box row, BOX 1 adds the box contents and -1 enters them reversed.
				if (oldDetailRow == null) {
					boolean reversal = true;
					if (detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0)
						reversal = false;

					// Assorted rows are filled only for boxes whose BXI_ENABLED is true; plain
					// detail rows are filled for every box.
					if (BoolStr.getBoolean(detailRow
							.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(boxRecord, reversal, bxiDataSet,
								"BOX", bxiKeyColumns, fillKeyColumns,
								new Object[] {detailRow.getBigDecimal("LOC_ID"),
								detailRow.getString("LOC_NUM")}, null,
								bxiDetailColumns);

					BoxHelper.fillInDetail(boxDetailSet, reversal, detailDataSet,
							"QTY", detailKeyColumns, fillKeyColumns,
							new Object[] {detailRow.getBigDecimal("LOC_ID"),
							detailRow.getString("LOC_NUM")}, null,
							detailDetailColumns);
				} else {
					// For an edited row, the old row's effect is undone with the opposite
					// direction before the new row is applied. Dropping either half would count
					// the box twice or not at all.
					boolean reversal = false;
					if (oldDetailRow.getBigDecimal("BOX").compareTo(
							BigDecimal.ONE) == 0)
						reversal = true;

					if (BoolStr.getBoolean(oldDetailRow
							.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(
								oldDetailRow.getString("BOX_CODE"), reversal,
								bxiDataSet, "BOX",
								bxiKeyColumns,
								fillKeyColumns,
								new Object[] {
										oldDetailRow.getBigDecimal("LOC_ID"),
										oldDetailRow.getString("LOC_NUM")}, null,
								bxiDetailColumns);

					BoxHelper.fillInDetail(oldDetailRow.getString("BOX_CODE"),
							reversal, detailDataSet, "QTY", detailKeyColumns,
							fillKeyColumns, new Object[] {
									oldDetailRow.getBigDecimal("LOC_ID"),
									oldDetailRow.getString("LOC_NUM")}, null,
							detailDetailColumns);

					reversal = true;
					if (detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0)
						reversal = false;

					if (BoolStr
							.getBoolean(detailRow.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(detailRow.getString("BOX_CODE"),
								reversal, bxiDataSet, "BOX", bxiKeyColumns,
								fillKeyColumns, new Object[] {
										detailRow.getBigDecimal("LOC_ID"),
										detailRow.getString("LOC_NUM")}, null,
								bxiDetailColumns);

					BoxHelper.fillInDetail(detailRow.getString("BOX_CODE"), reversal,
							detailDataSet, "QTY", detailKeyColumns, fillKeyColumns,
							new Object[] {detailRow.getBigDecimal("LOC_ID"),
							detailRow.getString("LOC_NUM")}, null, detailDetailColumns);
				}
			} finally {
				filling = false;
			}
		}
	}

	private boolean filling = false;
	
	protected boolean beforeSave() {
		// For the assorted form, plain detail rows are rebuilt from the assorted rows before
		// saving.
		if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
			boolean assorted = true;

			// When the status bit tested here is set, the original row's form decides whether the
			// existing plain rows came from assorted entry.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow oldMasterRow = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, oldMasterRow);

				assorted = oldMasterRow.getString("STK_FORM").equals(
						StockForm.ASSORTED);
			}

			// If the stored form was already assorted, reset drops unsaved changes to the plain
			// rows. If it was something else, the stored plain rows are deleted so the merge
			// replaces them.
			if (assorted)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();

			// Assorted quantities are merged into plain detail rows keyed by class, color, spec,
			// edition and location, and become PROD_ID, PROD_CODE, LOC_ID and QTY.
			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
					new String[] {"QTY"}, new String[] {"BOX"},
					detailDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
							"EDITION", "LOC_ID"}, new String[] {"PROD_ID",
							"PROD_CODE", "LOC_ID"}, new String[] {"QTY"});
		} else if (masterDataSet.getString("STK_FORM").equals(StockForm.BULK)
				&& !BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
			// For bulk notes without locations, every detail row is set to the global location
			// before saving.
			for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet
					.next()) {
				detailDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
				detailDataSet.post();
			}
		}
		return true;
	}

	@Override
	protected void afterNavigate() {
		super.afterNavigate();

		// The info panels are refreshed only when one is visible, so hidden panels cost nothing on
		// navigation.
		if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
			refreshInfoPanels();
	}

	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private RecordSet boxDetailSet = null;
	private Record boxRecord = null;
	private boolean bxiUnitBindingFree = false;
	private boolean bxiUnitBindingVariable = false;
	private boolean freeProductBxiEnabled = true;
	private int currentIndex = -1;
	private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();
}
