package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PurchaseContractGenerateFrame extends FunctionFrame {
	/**
	 * Selects which data set and key columns buildLocateRow uses.
	 */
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

	/**
	 * Returns false only when default venders are on and the source row has no vender number; a
	 * vender number already listed is never added twice.
	 */
	private boolean addVender(StorageDataSet set) {
		if (defaultVenderCheck.isSelected()) {
			if (set.isNull("VENDER_NUM")) {
				return false;
			}
			if (venderDataSet.isEmpty()) {
				venderDataSet.insertRow(false);
				venderDataSet.setBigDecimal("VENDER_ID",set.getBigDecimal("VENDER_ID"));
				venderDataSet.setString("VENDER_NUM",set.getString("VENDER_NUM"));
				venderDataSet.setString("VENDER_NAME",set.getString("VENDER_NAME"));
			} else {
				DataRow searchRow = new DataRow(venderDataSet,new String[]{"VENDER_NUM"});
				searchRow.setString("VENDER_NUM",set.getString("VENDER_NUM"));
				if (!venderDataSet.locate(searchRow,32)) {
					// The new vender is inserted after the last row, so venders keep the order in
					// which they were first added.
					if (!venderDataSet.atLast()) {
						venderDataSet.last();
					}
					venderDataSet.insertRow(false);
					venderDataSet.setBigDecimal("VENDER_ID",set.getBigDecimal("VENDER_ID"));
					venderDataSet.setString("VENDER_NUM",set.getString("VENDER_NUM"));
					venderDataSet.setString("VENDER_NAME",set.getString("VENDER_NAME"));
				}
			}
			venderDataSet.post();
		}
		// If rows exist but no row is current, the first vender is selected so later reads of the
		// vender set have a row to work with.
		if (venderDataSet.rowCount() > 0 && venderDataSet.getRow() == -1) {
			venderDataSet.goToRow(0);
		}
		return true;
	}

	private void updateBoxTotals() {
		BigDecimal qtyTotal1 = BigDecimal.ZERO;
		BigDecimal boxTotal1 = BigDecimal.ZERO;
		RecordSet rs1 = new RecordSet();
		DataSetHelper.saveToRecordSet(allocTdDataSet,rs1,true,null);
		BigDecimal bqty;
		BigDecimal qty;
		for (int i = 0;i < rs1.recordCount(); ++i) {
			bqty = rs1.getRecord(i).getField("UNIT_QTY").getNumber();
			qty = rs1.getRecord(i).getField("BOX").getNumber();
			// Each line adds units per box times boxes, both cut to int first; for example
			// UNIT_QTY 12 and BOX 5 add 60 to the quantity total.
			qtyTotal1 = qtyTotal1.add(new BigDecimal(bqty.intValue() * qty.intValue()));
			boxTotal1 = boxTotal1.add(qty);
		}
		boxQtyTotalValue.setText(qtyTotal1 + "");
		boxTotalLabel2.setText(boxTotal1 + "");
	}

	private void updateQtyTotal() {
		BigDecimal qtyTotal = BigDecimal.ZERO;
		RecordSet rs = new RecordSet();
		DataSetHelper.saveToRecordSet(allocationSet,rs,true,null);
		for (int i = 0;i < rs.recordCount(); ++i) {
			qtyTotal = qtyTotal.add(rs.getRecord(i).getField("QTY").getNumber());
		}
		// Only the integer part of the summed quantity is shown.
		qtyTotalLabel.setText(qtyTotal.intValue() + "");
	}

	private void checkPermissions() throws Exception {
		VariantHolder result = new VariantHolder();
		// Both permissions write into the same holder, so after this call it holds only the result
		// of the second check.
		canGenerate = SysUserPaHelper.validate(null,"PURCHASE_CONTRACT_GENERATE",Global.UNKNOWN_ID,result);
		bxiEnabled = SysUserPaHelper.validate(null,"PURCHASE_CONTRACT_CHECK",Global.UNKNOWN_ID,result);
	}

	private void refreshAllocation() {
		StorageDataSet demandSet = bxiMode ? demandBxiSet : demandDetailSet;
		if (demandSet.isEditingNewRow()) {
			return;
		}
		StorageDataSet destinationSet = bxiMode ? allocateBoxDataSet : destinationDataSet;
		final StorageDataSet targetSet = bxiMode ? allocateBoxDataSet : autoAllocateCheckBox.isSelected() ? destinationTdDataSet : destinationDataSet;
		final long row = demandSet.getInternalRow();
		// While the target set is still being edited, the rebuild is deferred: the pending edit is
		// posted, or the tree-detail set emptied, on the event thread, and the autoAllocate flag
		// keeps this branch from being taken twice in a row.
		if (targetSet.isEditing() && !autoAllocate) {
			// Finish the pending edit later and remember which demand row was selected
			autoAllocate = true;
			// The demand row index is taken from the set that matches the current mode, so the
			// selection can be found again once the deferred work has run.
			selectedRow = (bxiMode ? demandBxiSet : autoAllocateCheckBox.isSelected() ? demandTdDataSet : demandSet).getRow();
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (targetSet == destinationTdDataSet) {
								targetSet.empty();
							} else {
								targetSet.post();
							}
						}
					});
		} else {
			// The destination is always cleared first, so when allocation is skipped or there is
			// no demand it is left empty rather than stale.
			destinationSet.empty();
			if (skipAllocate || demandSet.rowCount() == 0) {
				return;
			}
			try {
				allocating2 = true;
				destinationSet.setEnableInsert(true);
				StorageDataSet allocDS = bxiMode ? allocTdDataSet : allocationSet;
				String qtyCol = bxiMode ? "BOX" : "QTY";
				refilterTable(true);
				DataRow locateRow = null;
				if (bxiMode) {
					locateRow = buildLocateRow(DataSetType.RST_BXI_ALLOC);
				} else {
					locateRow = buildLocateRow(DataSetType.RST_DTL_ALLOC);
					if (autoAllocateCheckBox.isSelected()) {
						destinationTdDataSet.setEnableInsert(true);
					}
				}
				Variant tmpVarintProdClsId = new Variant();
				Variant tmpColorId = new Variant();
				Variant tmpEdtion = new Variant();
				Variant tmpDmdDocType = new Variant();
				Variant tmpDmdDocNum = new Variant();
				Variant[] tmpVarinats = new Variant[]{
					tmpVarintProdClsId,
					tmpColorId,
					tmpEdtion,
					tmpDmdDocType,
					tmpDmdDocNum
				};
				String edition = demandSet.getString("EDITION");
				BigDecimal prodClsId = demandSet.getBigDecimal("PROD_CLS_ID");
				BigDecimal colorId = demandSet.getBigDecimal("COLOR_ID");
				String dmdDocType = demandSet.getString("DMD_DOC_TYPE");
				String dmdDocNum = demandSet.getString("DMD_DOC_NUM");
				for (venderDataSet.first();venderDataSet.inBounds();
						venderDataSet.next()) {
					if (bxiMode || !autoAllocateCheckBox.isSelected()) {
						destinationSet.insertRow(false);
						demandSet.copyTo(destinationSet);
						destinationSet.setBigDecimal("VENDER_ID",venderDataSet.getBigDecimal("VENDER_ID"));
						destinationSet.setString("VENDER_NUM",venderDataSet.getString("VENDER_NUM"));
						destinationSet.setString("VENDER_NAME",venderDataSet.getString("VENDER_NAME"));
						locateRow.setBigDecimal("VENDER_ID",destinationSet.getBigDecimal("VENDER_ID"));
						locateRow.setString("DMD_DOC_TYPE",destinationSet.getString("DMD_DOC_TYPE"));
						locateRow.setString("DMD_DOC_NUM",destinationSet.getString("DMD_DOC_NUM"));
						if (bxiMode) {
							locateRow.setBigDecimal("PROD_CLS_ID",destinationSet.getBigDecimal("PROD_CLS_ID"));
							locateRow.setBigDecimal("COLOR_ID",destinationSet.getBigDecimal("COLOR_ID"));
							locateRow.setString("EDITION",destinationSet.getString("EDITION"));
							locateRow.setString("EGN_STR",destinationSet.getString("EGN_STR"));
						} else {
							locateRow.setBigDecimal("PROD_ID",destinationSet.getBigDecimal("PROD_ID"));
						}
						// A vender that already has an allocation gets its saved quantity copied
						// in; otherwise the row keeps whatever quantity it took from the demand
						// row.
						if (allocDS.locate(locateRow,32)) {
							destinationSet.setBigDecimal(qtyCol,allocDS.getBigDecimal(qtyCol));
						}
						destinationSet.post();
					} else {
						// Tree-detail allocation copies every demand row that shares the current
						// row's class, color, edition and demand document, once for each vender,
						// instead of copying only the current row.
						for (int j = 0;j < demandSet.getRowCount(); ++j) {
							demandSet.getVariant("PROD_CLS_ID",j,tmpVarinats[0]);
							demandSet.getVariant("COLOR_ID",j,tmpVarinats[1]);
							demandSet.getVariant("EDITION",j,tmpVarinats[2]);
							demandSet.getVariant("DMD_DOC_TYPE",j,tmpVarinats[3]);
							demandSet.getVariant("DMD_DOC_NUM",j,tmpVarinats[4]);
							// Rows that differ from the current demand row in any of the five key
							// fields are skipped; the key values are read into reused Variants, so
							// no row change is needed until a match is found.
							if (tmpVarinats[0].getBigDecimal().compareTo(prodClsId) != 0 || tmpVarinats[1].getBigDecimal().compareTo(colorId) != 0 || !tmpVarinats[2].getString().equals(edition) || !tmpVarinats[3].getString().equals(dmdDocType) || !tmpVarinats[4].getString().equals(dmdDocNum)) {
								continue;
							}
							destinationSet.insertRow(false);
							demandSet.goToRow(j);
							demandSet.copyTo(destinationSet);
							destinationSet.setBigDecimal("VENDER_ID",venderDataSet.getBigDecimal("VENDER_ID"));
							destinationSet.setString("VENDER_NUM",venderDataSet.getString("VENDER_NUM"));
							destinationSet.setString("VENDER_NAME",venderDataSet.getString("VENDER_NAME"));
							locateRow.setBigDecimal("VENDER_ID",destinationSet.getBigDecimal("VENDER_ID"));
							locateRow.setString("DMD_DOC_TYPE",destinationSet.getString("DMD_DOC_TYPE"));
							locateRow.setString("DMD_DOC_NUM",destinationSet.getString("DMD_DOC_NUM"));
							locateRow.setBigDecimal("PROD_ID",destinationSet.getBigDecimal("PROD_ID"));
							if (allocDS.locate(locateRow,32)) {
								destinationSet.setBigDecimal(qtyCol,allocDS.getBigDecimal(qtyCol));
							}
							destinationSet.post();
						}
					}
				}
				// Filling the destination moves the demand cursor through goToRow, so the demand
				// row that was current on entry is restored afterwards.
				if (row != demandSet.getInternalRow()) {
					demandSet.goToInternalRow(row);
				}
			} finally {
				if (bxiMode) {
					allocateBoxDataSet.setEnableInsert(false);
				} else {
					destinationSet.setEnableInsert(false);
				}
				allocating2 = false;
				refilterTable(false);
			}
			updateControlStates();
		}
	}

	private void removeVender(BigDecimal venderId) {
		StorageDataSet tmpD = bxiMode ? allocateBoxDataSet : destinationDataSet;
		DataRow row = new DataRow(tmpD,"VENDER_ID");
		row.setBigDecimal("VENDER_ID",venderId);
		// The cursor stays on the row that locate found, so after each delete the search goes on
		// from there until no row with this vender remains.
		for (tmpD.first();tmpD.locate(row,32);) {
			tmpD.deleteRow();
		}
		// Saved allocations for the vender are removed as well as the displayed rows, so they
		// cannot be copied back on the next refresh.
		tmpD = bxiMode ? allocTdDataSet : allocationSet;
		row = new DataRow(tmpD,"VENDER_ID");
		row.setBigDecimal("VENDER_ID",venderId);
		for (tmpD.first();tmpD.locate(row,32);) {
			tmpD.deleteRow();
		}
	}

	private void copyMatchingColumns(StorageDataSet src,StorageDataSet dst) {
		String[] columns = getColumnNames(src);
		for (int i = 0,j = columns.length;i < j; ++i) {
			// Demand quantity columns are not copied by name: QTY is filled from UAL_QTY and BOX
			// from UAL_BOX.
			if (columns[i].equals("DMD_QTY")) {
				dst.setBigDecimal("QTY",src.getBigDecimal("UAL_QTY"));
			} else if (columns[i].equals("DMD_BOX")) {
				dst.setBigDecimal("BOX",src.getBigDecimal("UAL_BOX"));
			} else if (dst.hasColumn(columns[i]) != null) {
				// Only the two data type codes below are copied; columns of any other type are
				// left unset.
				switch (dst.getColumn(columns[i]).getDataType()) {
				case 10:
					dst.setBigDecimal(columns[i],src.getBigDecimal(columns[i]));
					break;

				case 16:
					dst.setString(columns[i],src.getString(columns[i]));
					break;
				}
			}
		}
	}

	/**
	 * When locateRow already matches a row in dst, only the quantity column is updated; otherwise
	 * a new row is built from the shared columns.
	 */
	private void saveRow(StorageDataSet dst,String qtyColumnName,DataSet src,DataRow locateRow,String[] srcColumns) {
		// A pending edit is posted before locate, because locate moves the cursor.
		dst.post();
		if (!dst.locate(locateRow,32)) {
			dst.insertRow(false);
			for (int k = 0,l = srcColumns.length;k < l; ++k) {
				// Display-only spec, color, edition and SAT name columns, and columns missing from
				// either set, are not copied.
				if (srcColumns[k].equals("SPEC_NUM") || srcColumns[k].equals("SPEC_CODE") || srcColumns[k].equals("SPEC_NAME") || srcColumns[k].equals("COLOR_NAME") || srcColumns[k].equals("COLOR_CODE") || srcColumns[k].equals("COLOR_NUM") || srcColumns[k].equals("EDITION_DESC") || srcColumns[k].equals("SAT_NAME") || src.hasColumn(srcColumns[k]) == null || dst.hasColumn(srcColumns[k]) == null) {
					continue;
				}
				switch (dst.getColumn(srcColumns[k]).getDataType()) {
				case 10:
					dst.setBigDecimal(srcColumns[k],src.getBigDecimal(srcColumns[k]));
					break;

				case 16:
					dst.setString(srcColumns[k],src.getString(srcColumns[k]));
					break;
				}
			}
			if (bxiMode) {
				// In box mode the new row's eigen string is also used to fill the quantity column
				// of allocTdDataSet.
				SpecHelper.fillInEigenString(src.getString("EGN_STR"),allocTdDataSet,"QTY",true);
			}
		} else {
			dst.setBigDecimal(qtyColumnName,src.getBigDecimal(qtyColumnName));
		}
		dst.post();
	}

	/**
	 * Refiltering runs when something changed or the allocate filter box is ticked; dirty is set
	 * to the value passed in.
	 */
	private void refilterTable(boolean hasChange) {
		if (hasChange || allocateCheckBox.isSelected()) {
			dirty = hasChange;
			resultTable.getDataSet().refilter();
		}
	}

	private String[] getColumnNames(StorageDataSet table) {
		Column[] columns = table.getColumns();
		String[] names = new String[columns.length];
		for (int i = 0,j = names.length;i < j; ++i) {
			names[i] = columns[i].getColumnName();
		}
		return names;
	}

	/**
	 * Each key lists the columns that identify one row of that set; destination and allocation
	 * keys add VENDER_ID to the demand key. An unknown type returns null.
	 */
	private DataRow buildLocateRow(DataSetType dataSetType) {
		DataRow result = null;
		switch (dataSetType) {
		case DMD_DTL:
			result = new DataRow(demandDetailSet,new String[]{
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_ID"});
			break;

		case DMD_TD_DTL:
			result = new DataRow(demandTdDataSet,new String[]{
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_CLS_ID",
						"COLOR_ID",
						"EDITION"});
			break;

		case DMD_BXI:
			result = new DataRow(demandBxiSet,new String[]{
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_CLS_ID",
						"COLOR_ID",
						"EDITION",
						"EGN_STR"});
			break;

		case DST_DTL:
			result = new DataRow(destinationDataSet,new String[]{
						"VENDER_ID",
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_ID"});
			break;

		case DST_TD_DTL:
			result = new DataRow(destinationTdDataSet,new String[]{
						"VENDER_ID",
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_CLS_ID",
						"COLOR_ID",
						"EDITION"});
			break;

		case DST_BXI:
			result = new DataRow(allocateBoxDataSet,new String[]{
						"VENDER_ID",
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_CLS_ID",
						"COLOR_ID",
						"EDITION",
						"EGN_STR"});
			break;

		case RST_DTL_ALLOC:
			result = new DataRow(allocationSet,new String[]{
						"VENDER_ID",
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_ID"});
			break;

		case RST_BXI_ALLOC:
			result = new DataRow(allocTdDataSet,new String[]{
						"VENDER_ID",
						"DMD_DOC_TYPE",
						"DMD_DOC_NUM",
						"PROD_CLS_ID",
						"COLOR_ID",
						"EDITION",
						"EGN_STR"});
			break;

		default:
			break;
		}
		return result;
	}

	private boolean canGenerate = true;
	private boolean bxiEnabled = true;
	private StorageDataSet demandDetailSet;
	private StorageDataSet venderDataSet;
	private StorageDataSet destinationDataSet;
	private StorageDataSet allocationSet;
	private TdDataSet demandTdDataSet;
	private TdDataSet destinationTdDataSet;
	private TdDataSet demandBxiSet;
	private TdDataSet allocateBoxDataSet;
	private TdDataSet allocTdDataSet;
	private JLabel statusLabel;
	private JButton actionButton;
	private JCheckBox defaultVenderCheck;
	private JCheckBox autoAllocateCheckBox;
	private JCheckBox allocateCheckBox;
	private JCheckBox allocationFilterCheckBox;
	private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();
	private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();
	private boolean allocating2 = false;
	private boolean dirty = false;
	private boolean autoAllocate = false;
	private int selectedRow = -1;
	private boolean skipAllocate = false;
	private JdbTable resultTable;
	private JdbLabel qtyTotalLabel;
	private JdbLabel boxTotalLabel2;
	private JdbLabel boxQtyTotalValue;
	private boolean bxiMode = false;
	private JdbComboBox pucTypeCombo;

}
