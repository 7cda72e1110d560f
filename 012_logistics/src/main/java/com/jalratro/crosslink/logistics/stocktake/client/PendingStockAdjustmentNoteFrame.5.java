package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import javax.swing.JPanel;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
  private TdDataSet bxiDataSet;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private boolean suppressValidation = false;
  private boolean abolished = false;
  private boolean bindFreeOwner = false;
  private boolean autoCheck = true;
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private JPanel boxedPanel;
  private JdbTable bxiTable;
  private JPanel assortedPanel;
  private ProductInputPanel productInputPanel;
  private LocationInputPanel locationInputPanel;
  private PssInfoPanel pssInfoPanel;
  private StorageDataSet boxDataSet;
  private StorageDataSet auxDataSet;
  private LocationInputPanel bxiLocationPanel;
  private LocationInputPanel boxLocationPanel;
  private Record currentRecord = null;
  private Record locationRecord = null;

  protected void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow,
	  ReadRow readRow) throws Exception {
	boolean locAdopted = BoolStr.getBoolean(masterDataSet
		.getString("LOC_ADOPTED"));

	if (dataSet == detailDataSet) {
	  if (readWriteRow.getString("PROD_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != detailPanel) {
		  detailPane.setSelectedComponent(detailPanel);
		}
		throw new ColumnRequiredException(
			readWriteRow.getColumn("PROD_CODE"), detailTable);
	  } else if (locAdopted) {
		if (readWriteRow.getString("LOC_NUM").length() == 0) {
		  locationRecord = locationInputPanel.getLocationData();
		  if (locationRecord == null) {
			if (detailPane.getSelectedComponent() != detailPanel) {
			  detailPane.setSelectedComponent(detailPanel);
			}
			throw new ColumnRequiredException(readWriteRow
				.getColumn("LOC_NUM"), detailTable);
		  }
		  readWriteRow.setString("LOC_NUM", locationRecord.getField(
			  "LOC_NUM").getString());
		}
	  } else if ((readWriteRow.isNull("LOC_ID") || readWriteRow
		  .getBigDecimal("LOC_ID").compareTo(Global.GLOBAL_ID) != 0)
		  && !masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
	  }

	  if (readWriteRow.isNull("QTY")) {
		if (detailPane.getSelectedComponent() != detailPanel) {
		  detailPane.setSelectedComponent(detailPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("QTY"),
			detailTable);
	  }

	  // New rows always get MAX_LINE_NUM + 1, so a line number copied into an inserted row is
	  // replaced; for example, a maximum of 7 gives 8.
	  if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
	  }

	  if (readWriteRow.isNull("ROW_NUM")) {
		readWriteRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal(
			"MAX_ROW_NUM").add(BigDecimal.ONE));
	  }
	} else if (dataSet == bxiDataSet) {
	  if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
		  detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow
			.getColumn("PROD_CLS_CODE"), bxiTable);
	  } else if (readWriteRow.isNull("COLOR_ID")) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
		  detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow
			.getColumn("COLOR_CODE"), bxiTable);
	  } else if (locAdopted) {
		// Unlike the detail and box branches, the panel's location always overwrites LOC_NUM here,
		// even when the row already has one.
		locationRecord = bxiLocationPanel.getLocationData();
		if (locationRecord != null) {
		  readWriteRow.setString("LOC_NUM", locationRecord.getField(
			  "LOC_NUM").getString());
		} else {
		  if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
		  }
		  if (readWriteRow.getString("LOC_NUM").length() == 0) {
			throw new ColumnRequiredException(
				readWriteRow.getColumn("LOC_NUM"), detailTable);
		  }
		}
	  } else {
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
	  }

	  if (readWriteRow.isNull("BOX")) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
		  detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("BOX"),
			bxiTable);
	  }

	  if (!autoCheck && readWriteRow.isNull("SAT_ID")) {
		throw new ColumnRequiredException(readWriteRow.getColumn("SAT_NUM"),
			bxiTable);
	  }

	  // Rows with no SAT_ID get their eigen string from the per-spec QTY columns; rows with a
	  // SAT_ID reuse the stored EGN_STR with its owner part stripped, so it can be bound again
	  // below.
	  String eigenStr = (readWriteRow.isNull("SAT_ID") ? SpecHelper
		  .calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY")
		  : SpecHelper
			  .stripEigenStringOwner(readWriteRow.getString("EGN_STR")));
	  if (eigenStr.length() == 0) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
		  detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
			bxiTable);
	  }

	  // UNIT_QTY takes the summed quantity across all spec columns and is used by the free bxi
	  // check below.
	  readWriteRow
		  .setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));

	  // EGN_STR is only rewritten when there is no BLK_SPEC_ID. A BXI_UNIT_ID owner takes
	  // priority, then the current ownerId when bindFreeOwner (free rows) or abolished (SAT rows)
	  // is set.
	  if (readWriteRow.isNull("BLK_SPEC_ID")) {
		if (readWriteRow.isNull("BXI_UNIT_CODE")) {
		  if (readWriteRow.isNull("SAT_ID")) {
			SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));
			if (bindFreeOwner) {
			  eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
			}
		  } else {
			if (abolished) {
			  eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
			}
		  }
		} else {
		  eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, readWriteRow
			  .getBigDecimal("BXI_UNIT_ID"));
		}

		readWriteRow.setString("EGN_STR", eigenStr);
	  }

	  if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
	  }
	} else if (dataSet == boxDataSet) {
	  if (readWriteRow.getString("BOX_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != boxedPanel) {
		  detailPane.setSelectedComponent(boxedPanel);
		}
		throw new ColumnRequiredException(
			readWriteRow.getColumn("BOX_CODE"), bxiTable);
	  } else if (locAdopted) {
		if (readWriteRow.getString("LOC_NUM").length() == 0) {
		  locationRecord = boxLocationPanel.getLocationData();
		  if (locationRecord == null) {
			if (detailPane.getSelectedComponent() != boxedPanel) {
			  detailPane.setSelectedComponent(boxedPanel);
			}
			throw new ColumnRequiredException(readWriteRow
				.getColumn("LOC_NUM"), detailTable);
		  }
		  readWriteRow.setString("LOC_NUM", locationRecord.getField(
			  "LOC_NUM").getString());
		}
	  } else {
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
	  }

	  // A box row counts as exactly one box, added (1) or removed (-1); any other value, or null,
	  // is forced to 1.
	  if (readWriteRow.isNull("BOX")
		  || (readWriteRow.getBigDecimal("BOX")
			  .compareTo(BigDecimal.ONE) != 0 && readWriteRow.getBigDecimal(
			  "BOX").compareTo(BigDecimal.ONE.negate()) != 0)) {
		readWriteRow.setBigDecimal("BOX", BigDecimal.ONE);
	  }

	  if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
	  }

	  // This guards the detail and bxi rows that BoxHelper writes while a box row is being posted;
	  // the finally block clears it again even if filling fails.
	  suppressValidation = true;
	  try {
		String[] locKeys = {"LOC_ID", "LOC_NUM"};
		String[] bxiKeys = {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
		String[] bxiLocKeys = null;
		String[] detailKeys = {"PROD_ID", "LOC_ID"};
		String[] detailLocKeys = null;

		// A null readRow marks a newly inserted box row, so its contents are only added; an edited
		// row is first taken out using its old values and then added back with the new ones.
		if (readRow == null) {
		  boolean separateBox = true;
		  // BOX equal to 1 means the box is added whole, so separateBox is false; -1 leaves it
		  // true.
		  if (readWriteRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = false;
		  }

		  if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
			BoxHelper
				.fillInBxi(boxRecord, separateBox, bxiDataSet, "BOX",
					bxiKeys, locKeys, new Object[] {
						readWriteRow.getBigDecimal("LOC_ID"),
						readWriteRow.getString("LOC_NUM")},
					null, bxiLocKeys);
		  }

		  BoxHelper.fillInDetail(boxRecordSet, separateBox, detailDataSet,
			  "QTY", detailKeys, locKeys, new Object[] {
				  readWriteRow.getBigDecimal("LOC_ID"),
				  readWriteRow.getString("LOC_NUM")}, null, detailLocKeys);

		} else {
		  // for modification, first take the original data back out of the
		  // original box, then add the new data into the target box

		  boolean separateBox = false;
		  // The flag is inverted on purpose: taking back an original added box (BOX 1) is filled
		  // as a separate box, which reverses the earlier fill.
		  if (readRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = true;
		  }

		  if (BoolStr
			  .getBoolean(readRow.getString("BXI_ENABLED")) == true) {
			BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
				separateBox, bxiDataSet, "BOX", bxiKeys, locKeys,
				new Object[] {readRow.getBigDecimal("LOC_ID"),
					readRow.getString("LOC_NUM")}, null, bxiLocKeys);
		  }

		  BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
			  separateBox, detailDataSet, "QTY", detailKeys, locKeys,
			  new Object[] {readRow.getBigDecimal("LOC_ID"),
				  readRow.getString("LOC_NUM")}, null, detailLocKeys);

		  // The flag is recomputed from the new row with the same rule as for an insert.
		  separateBox = true;
		  if (readWriteRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = false;
		  }

		  if (BoolStr
			  .getBoolean(readWriteRow.getString("BXI_ENABLED")) == true) {
			BoxHelper
				.fillInBxi(readWriteRow.getString("BOX_CODE"), separateBox,
					bxiDataSet, "BOX", bxiKeys, locKeys,
					new Object[] {readWriteRow.getBigDecimal("LOC_ID"),
						readWriteRow.getString("LOC_NUM")},
					null, bxiLocKeys);
		  }

		  BoxHelper.fillInDetail(readWriteRow.getString("BOX_CODE"),
			  separateBox, detailDataSet, "QTY", detailKeys, locKeys,
			  new Object[] {readWriteRow.getBigDecimal("LOC_ID"),
				  readWriteRow.getString("LOC_NUM")}, null, detailLocKeys);
		}
	  } finally {
		suppressValidation = false;
	  }
	}
  }

  protected boolean beforeSave() {
	// Assorted notes keep their details in bxiDataSet, and the detail rows are rebuilt from its
	// changes before saving.
	if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
	  boolean keepRows = true;
	  // Status bit 2 marks a modified master row; the original STK_FORM shows whether the stock
	  // form was changed to assorted during the edit.
	  if ((masterDataSet.getStatus() & 2) != 0) {
		DataRow originalRow = new DataRow(masterDataSet);
		masterDataSet.getOriginalRow(masterDataSet, originalRow);
		keepRows = originalRow.getString("STK_FORM").equals(
			StockForm.ASSORTED);
	  }

	  // If the note was already assorted, reset discards pending detail edits; otherwise every old
	  // detail row is deleted before the merge.
	  if (keepRows) {
		detailDataSet.reset();
	  } else {
		detailDataSet.deleteAllRows();
	  }

	  // BOX multiplies QTY for each bxi change, and the result is merged into the detail rows
	  // keyed by product and LOC_ID.
	  DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] {"QTY"},
		  new String[] {"BOX"}, detailDataSet, new String[] {"PROD_CLS_ID",
			  "COLOR_ID", "SPEC_ID", "EDITION", "LOC_ID"}, new String[] {
			  "PROD_ID", "PROD_CODE", "LOC_ID"}, new String[] {"QTY"});
	} else if (masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
	  // Bulk notes without location adoption have every detail row posted with the global LOC_ID.
	  if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
		detailDataSet.first();
		while (detailDataSet.inBounds()) {
		  detailDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		  detailDataSet.post();
		  detailDataSet.next();
		}
	  } else {
		return true;
	  }
	}

	return true;
  }

  @Override
  protected void afterNavigate() {
	super.afterNavigate();
	// The info panels are refreshed only when at least one of them is visible.
	if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
	  refreshInfoPanels();
	}
  }
}
