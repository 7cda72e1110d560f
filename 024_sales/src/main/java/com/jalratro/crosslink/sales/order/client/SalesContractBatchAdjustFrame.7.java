package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbCheckBox;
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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesContractBatchAdjustFrame extends FunctionFrame {
	// Set while adjustments are transferred, so that contract lookups are skipped.
	private boolean adjusting = false;

	// Contract record sets already fetched, keyed by contract number.
	private HashMap<String, RecordSet[]> recordCache = new HashMap<String, RecordSet[]>();

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private StorageDataSet headerDataSet;

	private StorageDataSet sourceDataSet;

	private TdDataSet adjustDetailSet;

	private TdDataSet boxDetailSet;

	private StorageDataSet resultDataSet;

	private TdDataSet productDetailSet;

	private TdDataSet adjustTdSet;

	private class SourceDtlDataSetNewQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet set, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (!newValue.isNull()) {
				// Quantities are rounded half-up to the scale in the row's QTY_DIGIT. For example,
				// 2.345 with QTY_DIGIT 2 becomes 2.35.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						set.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				// Prices are looked up only once, on the first quantity entered for a row. After
				// that the prices already in the row are kept.
				if (set.isNull("UNIT_PRICE")) {
					Record resultRecord = loadProductRecord(set
							.getString("SLC_NUM"), set.getBigDecimal("PROD_ID"),
							set.getBigDecimal("PROD_CLS_ID"), false);
					set.setBigDecimal("UNIT_PRICE", resultRecord.getField(
							"UNIT_PRICE").getNumber());
					set.setBigDecimal("DISC_RATE", resultRecord
							.getField("DISC_RATE").getNumber());
					set.setBigDecimal("FNL_PRICE", resultRecord
							.getField("FNL_PRICE").getNumber());
					set.setBigDecimal("TAX_RATE", resultRecord
							.getField("TAX_RATE").getNumber());
					set.setBigDecimal("MK_UNIT_PRICE", resultRecord.getField(
							"MK_UNIT_PRICE").getNumber());
					// A missing RTNA_RATE counts as 1.
					if (!resultRecord.getField("RTNA_RATE").isNull()) {
						set.setBigDecimal("RTNA_RATE", resultRecord.getField(
								"RTNA_RATE").getNumber());
					} else {
						set.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
					}
				}
			}
		}

		public void changed(DataSet set, Column column, Variant variant) {
			recalcNewVal(column);
		}
	}

	private class SourceDiscardButtonAction extends AbstractAction {
		public SourceDiscardButtonAction() {
			super(DataModel.getDefault().getCaption("DISCLAIM"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/complete.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
						.getCaption("DISCLAIM"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}
			DataSet rowsForDisclaim = sourceTable.getDataSet();
			// Without a bound table, the set follows the same mode order used below: box mode
			// first, then spread mode, then plain rows.
			if (rowsForDisclaim == null) {
				if (bxiEnabledCheckBox.isSelected()) {
					rowsForDisclaim = boxDetailSet;
				} else if (sourceSpreadCheckBox.isSelected()) {
					rowsForDisclaim = adjustDetailSet;
				} else {
					rowsForDisclaim = sourceDataSet;
				}
			}
			// Nothing to discard when the set is closed, or empty with no new row being edited.
			if (!rowsForDisclaim.isOpen()
					|| (rowsForDisclaim.isEmpty() && !rowsForDisclaim
							.isEditingNewRow())) {
				return;
			}
			if (sourceTable.getSelectedRowCount() > 1) {
				int[] selectedRows = sourceTable.getSelectedRows();
				// Row indexes shift or go stale once a row is posted, so the selection is first
				// turned into internal row ids and only then is each row edited.
				long[] selectedRids = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					rowsForDisclaim.goToRow(selectedRows[i]);
					selectedRids[i] = rowsForDisclaim.getInternalRow();
				}
				// Each selected row is posted on its own, so the listeners on the zeroed column
				// run once per row.
				for (long rid : selectedRids) {
					rowsForDisclaim.goToInternalRow(rid);
					if (bxiEnabledCheckBox.isSelected()) {
						rowsForDisclaim.setBigDecimal("NEW_BOX",
								BigDecimal.ZERO);
					} else if (sourceSpreadCheckBox.isSelected()) {
						// In spread mode each size has its own NEW_QTY$ column. Only sizes that
						// already hold a value are zeroed, so empty sizes stay null.
						for (int j = 0; j < rowsForDisclaim.columnCount(); j++) {
							if (rowsForDisclaim.getColumn(j).getColumnName()
									.startsWith("NEW_QTY$")
									&& !rowsForDisclaim.isNull(rowsForDisclaim
											.getColumn(j).getColumnName())) {
								rowsForDisclaim
										.setBigDecimal(rowsForDisclaim
												.getColumn(j).getColumnName(),
												BigDecimal.ZERO);
							}
						}
					} else {
						rowsForDisclaim.setBigDecimal("NEW_QTY",
								BigDecimal.ZERO);
					}
					rowsForDisclaim.post();
				}
			} else {
				if (bxiEnabledCheckBox.isSelected()) {
					rowsForDisclaim.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
				} else if (sourceSpreadCheckBox.isSelected()) {
					for (int i = 0; i < rowsForDisclaim.columnCount(); i++) {
						if (rowsForDisclaim.getColumn(i).getColumnName()
								.startsWith("NEW_QTY$")
								&& !rowsForDisclaim.isNull(rowsForDisclaim
										.getColumn(i).getColumnName())) {
							rowsForDisclaim.setBigDecimal(rowsForDisclaim
									.getColumn(i).getColumnName(),
									BigDecimal.ZERO);
						}
					}
				} else {
					rowsForDisclaim.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
				}
				rowsForDisclaim.post();
			}
		}
	}

	private class ResultDtlDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdSet, ReadWriteRow row) {
			// Without a class code and spec number no product can be keyed, so PROD_CODE is
			// cleared and no lookup is made.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0) {
				tdSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder prodVH = new VariantHolder();
			prodVH.value = new TransientRecordSet();
			VariantHolder exVH = new VariantHolder();
			Object[] keys = { row.getString("PROD_CLS_CODE"),
					row.getString("COLOR_CODE"),
					"#" + row.getString("SPEC_NUM"),
					row.getString("EDITION") };
			try {
				if (ProductHelper.getByNumber(keys, false, null, prodVH, exVH)) {
					productRecord = ((RecordSet) prodVH.value).getRecord(0);
					tdSet.getDataSet().setBigDecimal("PROD_ID",
							productRecord.getField("PROD_ID").getNumber());
					tdSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} else {
					throw new Exception((String) exVH.value);
				}
			} catch (Exception e) {
				// Any lookup failure reaches the table as a DataSetException with the same
				// message.
				throw new DataSetException(e.getMessage());
			} finally {
				// productRecord is cleared in every case, so it holds a value only during this
				// lookup.
				productRecord = null;
			}
		}
	}

	private class SourceApplyButtonAction extends AbstractAction {
		public SourceApplyButtonAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources"
										+ "/buttons/adjust.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
						.getCaption("ADJUST"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Reset in finally so that a failed transfer still leaves contract validation switched
			// on.
			adjusting = true;
			try {
				// A null BXI_ENABLED counts as false, so box mode is used only when the header
				// says so outright.
				if (!headerDataSet.isNull("BXI_ENABLED")
						&& BoolStr.getBoolean(headerDataSet
								.getString("BXI_ENABLED"))) {
					// A pending edit is posted first so the row being typed is part of the
					// transfer.
					if (boxDetailSet.isEditing()) {
						boxDetailSet.post();
					}
					boxDetailSet.first();
					// The row count is read on each pass while the cursor is moved by hand. Each
					// source row's delta goes to the result set, and the source is then emptied.
					for (int i = 0; i < boxDetailSet.getRowCount(); i++) {
						transferDelta(boxDetailSet, adjustTdSet);
						boxDetailSet.next();
					}
					boxDetailSet.empty();
				} else {
					if (sourceDataSet.isEditing()) {
						sourceDataSet.post();
					}
					sourceDataSet.first();
					for (int i = 0; i < sourceDataSet.getRowCount(); i++) {
						transferDelta(sourceDataSet, resultDataSet);
						sourceDataSet.next();
					}
					sourceDataSet.empty();
				}
			} finally {
				adjusting = false;
			}
			// Box totals and counts are refreshed after the adjusting flag is cleared.
			refreshBoxTotals();
			updateCounts();
		}
	}

	private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {
		/**
		 * A colour that cannot be resolved leaves COLOR_CODE unset and does not stop the row from
		 * loading.
		 */
		public void loadRow(int row, ReadWriteRow rwRow) {
			try {
				rwRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}
			SpecHelper.fillInEigenString(rwRow.getString("EGN_STR"), rwRow,
					"QTY", true);
		}
	}

	private class ResultSpreadedCheckAtionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException edse) {
				// When the post fails, the checkbox goes back to its old state so it still matches
				// the bound set.
				resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
				// If exception listeners are registered they report the error and the view is left
				// unchanged. Otherwise the exception is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultDataSet, resultTable,
									edse));
					return;
				}
				throw edse;
			}
			if (resultSpreadedCheckBox.isSelected()) {
				// Spread view wraps the result set in the detail set. Plain view unbinds the
				// wrapper so it no longer tracks the result set.
				productDetailSet.setDataSet(resultDataSet);
				resultTable.setDataSet(productDetailSet);

			} else {
				productDetailSet.setDataSet(null);
				resultTable.setDataSet(resultDataSet);
			}
			// Moves to the current row again so the newly bound view's cursor is in step.
			resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
			updateCounts();
		}
	}

	private class ResultShieldCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The filter panel is shown only while auto-refilter is selected.
			if (autoRefilterCheckBox.isSelected()) {
				resultFilterPanel.setVisible(true);
			} else {
				resultFilterPanel.setVisible(false);
			}
		}
	}

	private Record productRecord = null;

	private Record contractRecord = null;

	private class ResultDtlDataSetSlcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet tmpDataSet, Column column) {
			// The picker lists only the owner's effective contracts whose BASE_PSC_NUM is null.
			// Their BXI_ENABLED flag must match the header, with null taken as 'F'.
			ConditionTree contractCT = new ConditionTree();
			contractCT.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode unitCLN = new ConditionLeafNode("UNIT_ID",
					1, "=");
			unitCLN.setNumber(ownerId);
			contractCT.addChildLast(contractCT.getRoot(), unitCLN);
			ConditionLeafNode isEffectCLN = new ConditionLeafNode("EFFECTIVE",
					22, "=");
			isEffectCLN.setString("T");
			contractCT.addChildLast(contractCT.getRoot(), isEffectCLN);
			ConditionLeafNode basePSCCLN = new ConditionLeafNode("BASE_PSC_NUM",
					22, "ISN");
			contractCT.addChildLast(contractCT.getRoot(), basePSCCLN);
			ConditionLeafNode bxiEnabledCLN = new ConditionLeafNode(
					"BXI_ENABLED", 22, "=");
			if (!headerDataSet.isNull("BXI_ENABLED")
					&& BoolStr.getBoolean(headerDataSet
							.getString("BXI_ENABLED"))) {
				bxiEnabledCLN.setString("T");
			} else {
				bxiEnabledCLN.setString("F");
			}
			contractCT.addChildLast(contractCT.getRoot(), bxiEnabledCLN);
			SalesContractFrame scf = new SalesContractFrame();
			RecordSet rs;
			if ((rs = scf.select(SalesContractBatchAdjustFrame.this, contractCT,
					false)) != null) {
				// The chosen record is kept so the column validator can fill the row without a
				// second lookup.
				contractRecord = rs.getRecord(0);
				Variant var = new Variant(16);
				var.setString(contractRecord.getField("SLC_NUM").getString());
				return var;
			}
			// Returns null when the picker is cancelled.
			return null;
		}
	}

	private class ResultDtlDataSetSlcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			// While deltas are being transferred, rows keep the contract fields they already
			// carry, with no lookups.
			if (adjusting) {
				return;
			}
			String slcNum = variant.getString().trim();
			// A blank number clears the contract number and every field copied from the contract,
			// so no stale vendee or warehouse data remains.
			if (slcNum.length() == 0) {
				set.setAssignedNull("SLC_NUM");
				set.setAssignedNull("SLC_TYPE");
				set.setAssignedNull("PSC_TYPE");
				set.setAssignedNull("IS_CMS");
				set.setAssignedNull("IS_SPOT");
				set.setAssignedNull("VENDEE_ID");
				set.setAssignedNull("VENDEE_NUM");
				set.setAssignedNull("VENDEE_NAME");
				set.setAssignedNull("VDE_WAREH_ID");
				set.setAssignedNull("VDE_WAREH_NUM");
				set.setAssignedNull("VDE_WAREH_NAME");
				set.setAssignedNull("VDR_WAREH_ID");
				set.setAssignedNull("VDR_WAREH_NUM");
				set.setAssignedNull("VDR_WAREH_NAME");
				return;
			}
			// contractRecord may already hold the row chosen in the custom-edit picker. In that
			// case the cache and server are not used, as long as the number matches. The match is
			// against the untrimmed value.
			if (contractRecord == null
					|| !contractRecord.getField("SLC_NUM").getString().equals(
							variant.getString())) {
				RecordSet[] rsary;
				if ((rsary = recordCache.get(slcNum)) != null) {
					contractRecord = rsary[0].getRecord(0);
				} else {
					SalesContract proxy = (SalesContract) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesContract.class);
					VariantHolder resultVH = new VariantHolder();
					VariantHolder exVH = new VariantHolder();
					// Only the first three slots are filled. exVH carries the record sets in, and
					// on failure resultVH carries the error text.
					TransientRecordSet[] TransientRecordSets = new TransientRecordSet[4];
					TransientRecordSets[0] = new TransientRecordSet();
					TransientRecordSets[1] = new TransientRecordSet();
					TransientRecordSets[2] = new TransientRecordSet();
					exVH.value = TransientRecordSets;
					Object[] keys = new Object[] { ownerId, slcNum };
					try {
						// On failure the error text comes back in resultVH, not exVH.
						if (!proxy.get(keys, exVH, resultVH)) {
							throw new Exception((String) resultVH.value);
						}
						contractRecord = ((RecordSet[]) exVH.value)[0]
								.getRecord(0);
						// A contract that is not effective is refused and left out of the cache,
						// so it is looked up again on the next entry.
						if (!contractRecord.getField("EFFECTIVE").getString()
								.equals("T")) {
							contractRecord = null;
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("SLC"),
									variant.toString()));
						}
						// Only effective contracts are cached, keyed by the trimmed number, so a
						// later row with the same number skips the remote call.
						recordCache.put(slcNum, (RecordSet[]) exVH.value);
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column);
					}
				}
			}
			set.setString("SLC_TYPE", contractRecord.getField("SLC_TYPE").getString());
			set.setString("PSC_TYPE", contractRecord.getField("PSC_TYPE").getString());
			set.setString("IS_CMS", contractRecord.getField("IS_CMS").getString());
			set.setString("IS_SPOT", contractRecord.getField("IS_SPOT").getString());
			set.setBigDecimal("VENDEE_ID", contractRecord.getField("VENDEE_ID").getNumber());
			set.setString("VENDEE_NUM", contractRecord.getField("VENDEE_NUM").getString());
			set.setString("VENDEE_NAME", contractRecord.getField("VENDEE_NAME").getString());
			set.setBigDecimal("VDE_WAREH_ID", contractRecord.getField("VDE_WAREH_ID").getNumber());
			set.setString("VDE_WAREH_NUM", contractRecord.getField("VDE_WAREH_NUM").getString());
			set.setString("VDE_WAREH_NAME", contractRecord.getField("VDE_WAREH_NAME").getString());
			set.setBigDecimal("VDR_WAREH_ID", contractRecord.getField("VDR_WAREH_ID").getNumber());
			set.setString("VDR_WAREH_NUM", contractRecord.getField("VDR_WAREH_NUM").getString());
			set.setString("VDR_WAREH_NAME", contractRecord.getField("VDR_WAREH_NAME").getString());
			// Cleared after every fill, so a record picked for one row is never reused for the
			// next typed number.
			contractRecord = null;
		}
	}

	private JLabel statusLabel;

	private JdbTable resultTable;

	private DataSetFilterPanel resultFilterPanel;

	private JPanel contentPanel;

	private JCheckBox autoRefilterCheckBox;

	private JCheckBox resultSpreadedCheckBox;

	private JdbTable sourceTable;

	private JCheckBox sourceSpreadCheckBox;

	private JdbCheckBox bxiEnabledCheckBox;

	private JCheckBox checkBox;

	private JPanel buttonPanel;

	private JLabel infoLabel;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

}
