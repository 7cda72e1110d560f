package com.jalratro.crosslink.internalbusiness.order.client;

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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

public class InternalOrderFrame extends MasterDetailFrame {

	private JMenuItem menuItem;

	private JdbTable bxiTable;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox assistInputCheckBox;

	private JCheckBox assistInfoCheckBox;

	private JCheckBox bxiAssisCheckBox;

	private StorageDataSet bxiDataSet3;

	private TdDataSet detailTdDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet codeDataSet;

	private String ibcKey = null;

	/**
	 * 发送方式，RECEIVER-由仓库二收货<br>
	 * DELIVER-由仓库一发货<br>
	 * DELIVER AND RECEIVER-由仓库一二共同完成<br>
	 * DELIVER OR RECEIVER-由仓库一或仓库二完成
	 */
	private String deliveryMode;

	/**
	 * 是否支持负箱的返货，默认为不支持
	 */
	private boolean allowNegativeBox = false;

	private boolean bulkBxiDefault = true;

	private ConfirmAction confirmAction = new ConfirmAction();

	private CheckAction checkAction = new CheckAction();

	private AbolishAction abolishAction = new AbolishAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	/********** ============= PRIVATE MEMBER CLASS =========== **********/

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent evt) {
			bxiDataSet.deleteAllRows();
		}
	}

	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "batchDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent evt) {
			HashMap<Object, Object> parameters = new HashMap<Object, Object>();
			parameters.put("BULK_BXI_ENABLED", bulkBxiDefault);
			RecordSet bxiRs;
			if ((bxiRs = ProductBxiSelectDialog.select(InternalOrderFrame.this,
					null, parameters, true, false)) != null) {
				// A pending new row with no product class is thrown away rather than posted, so an
				// empty line is not stored ahead of the picked lines.
				if (bxiDataSet.isEditingNewRow()
						&& bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				} else {
					bxiDataSet.post();
				}
				bxiDataSet.last();
				for (int i = 0; i < bxiRs.recordCount(); i++) {
					bxiRecord = bxiRs.getRecord(i);

					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID")
							.getNumber();
					String edition = bxiRecord.getField("EDITION").getString();
					String egnStr = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
							.getString();

					bxiDataSet.insertRow(false);
					bxiRecord = bxiRs.getRecord(i);
					bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);
					bxiDataSet.setString("EGN_STR", egnStr);
					// Each picked line is filled from its assortment number if it has one, then
					// from its single spec number if it has one. Only when it has neither are the
					// per-size quantities written straight from the eigen string.
					if (satNum.length() > 0) {
						bxiDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length() > 0) {
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY",
								true);
					}
					// Every inserted line starts with one box.
					bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiDataSet.post();
				}

			}
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productBxiInputPanel.setVisible(bxiAssisCheckBox.isSelected());
			if (productBxiInputPanel.isVisible()) {
				initUnitScope();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assistInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				initUnitScope();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				initUnitScope();
				sendScopeEvent();
			}
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// With no exception listeners registered, the insert failure is rethrown to the
				// caller. Otherwise it is sent to the listeners together with the bxi table as its
				// source.
				if (DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				}
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent evt) {
			if (bxiTable.getSelectedRowCount() > 1) {
				// Row positions shift as rows are deleted, so every selected row is first mapped
				// to its stable internal row id and the deletes happen only after that.
				int[] selectedRows = bxiTable.getSelectedRows();
				long[] rows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					bxiDataSet.goToRow(selectedRows[i]);
					rows[i] = bxiDataSet.getInternalRow();
				}
				for (long row : rows) {
					bxiDataSet.goToInternalRow(row);
					bxiDataSet.deleteRow();
				}
			} else {
				bxiDataSet.deleteRow();
			}
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rs = SpecInProductSelectDialog.select(
					InternalOrderFrame.this, ds.getBigDecimal("PROD_CLS_ID"),
					false);
			if (rs != null) {
				// Only the first selected record is used. It is cached so that the change listener
				// on BLK_SPEC_NUM can skip a lookup by number.
				currentSpecRecord = rs.getRecord(0);
				Variant result = new Variant(16);
				result.setString(rs.getRecord(0).getField("SPEC_NUM")
						.getString());
				return result;
			}
			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			// The bxi columns reuse the editors and validators of the matching detail columns, so
			// both grids keep the same lookup rules.
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(ds, col);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(ds, col);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}

		public void validate(DataSet ds, Column col, Variant newVal) {
			if (!newVal.isNull()) {
				// Quantities are rounded half-up to the number of decimals held in the row's
				// QTY_DIGIT. For example, with QTY_DIGIT 0, 2.5 becomes 3.
				newVal.setBigDecimal(newVal.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}
	}

	private boolean validateWarehouse(String effectiveObjType,
			VariantHolder<String> error) {
		// deliveryMode decides which warehouse the user must have rights on. DELIVER checks the
		// delivering warehouse, RECEIVER checks the receiving one, and DELIVER AND RECEIVER needs
		// both. Any other mode falls through to the either-warehouse check below. A null
		// deliveryMode throws here.
		if (deliveryMode.equals("DELIVER")) {
			return SysUserPaHelper.validate(null, effectiveObjType,
					masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
					error);
		} else if (deliveryMode.equals("RECEIVER")) {
			return SysUserPaHelper.validate(null, effectiveObjType,
					masterDataSet.getBigDecimal("RCV_WAREH_ID"),
					error);
		} else if (deliveryMode.equals("DELIVER AND RECEIVER")) {
			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"), error))) {
				return false;
			}

			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("RCV_WAREH_ID"), error))) {
				return false;
			}

			return true;
		}
		// Either warehouse is enough
		if (!(SysUserPaHelper.validate(null, effectiveObjType,
				masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
				error))) {
			// The receiving warehouse is checked only after the delivering one fails. The error
			// holder then keeps the message from this last check.
			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("RCV_WAREH_ID"), error))) {
				return false;
			}
		}

		return true;
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent event) {
			// Events are held off for the same reason as during row loading, and are always turned
			// back on.
			bxiDataSet3.enableDataSetEvents(false);
			try {
				bxiDataSet3.reset();
			} finally {
				bxiDataSet3.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		/**
		 * A colour id with no matching colour leaves COLOR_CODE unset rather than failing the row
		 * load.
		 */
		public void loadRow(int rowNum, ReadWriteRow row) {
			try {
				row.setString("COLOR_CODE",
						ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
								.getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			String eigenString = row.getString("EGN_STR");

			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
					true);
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) // 如果是由单一样品号组成的
			// Spec，则SAT_ID为UNKNOWN_ID
			{
				// The SAT_ID of UNKNOWN_ID marks a box made of a single spec, whose eigen string
				// has the form "specId=qty", so the part before '=' is that spec id. For "1023=1"
				// the spec id is 1023.
				BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);

				row.setBigDecimal("BLK_SPEC_ID", specId);
				row
						.setString(
								"BLK_SPEC_NUM",
								SpecHelper.getBySpecId(specId).getField(
										"SPEC_NUM").getString());
			}

			// The companion dataset is reset with its events off, so a reset during row loading
			// does not fire listeners on a half-loaded set. The finally block turns events back on
			// even if the reset throws.
			bxiDataSet3.enableDataSetEvents(false);
			try {
				bxiDataSet3.reset();
			} finally {
				bxiDataSet3.enableDataSetEvents(true);
			}
		}
	}

	private Record bxiRecord = null;

	private Record currentSpecRecord = null;

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOrderAction(confirmAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOrderAction(checkAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			// The order is abolished only after the user answers yes.
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this,
					MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							new Object[] { DataModel.getDefault().getCaption(
									"IBO") }), getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runOrderAction(abolishAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault()
					.getCaption("FINISH_ACTION"), new Object[] { DataModel
					.getDefault().getCaption("RECEIVE") }), null);
		}

		public void actionPerformed(ActionEvent evt) {
			runOrderAction(completeReceiveAction);
		}
	}

	private PriceValue priceValue = null;

	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		// The cached key is dropped on every navigation, so it never carries over to another
		// order.
		ibcKey = null;
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet ds, ReadWriteRow row) {
			detailTdDataSet.getKeysValidateListener().validate(ds, row);
		}
	}

	private class BxiTdDataSetColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void changed(DataSet ds, Column col, Variant v) {
			if (col.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared first, so an empty number leaves the row with no
				// size-assortment id.
				ds.setAssignedNull("SAT_ID");
				if (v.getString().length() == 0) {
					return;
				}
				// Choosing an assortment replaces any single-spec choice, so the spec number is
				// cleared when a spec id is present.
				if (!ds.isNull("BLK_SPEC_ID")) {
					ds.setAssignedNull("BLK_SPEC_NUM");
				}
				Record r = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
						v.getString());
				String eigenString = r.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
				ds.setBigDecimal("SAT_ID", r.getField("SAT_ID").getNumber());
				ds.setString("EGN_STR", eigenString);
			} else if (col.getColumnName().equals("BLK_SPEC_NUM")) {
				if (v.isNull() || v.getString().length() <= 0) {
					// 规格号被清空时，擦除BLK_SPEC_ID；若SAT_ID为UNKNOWN_ID，一并擦除
					ds.setAssignedNull("BLK_SPEC_ID");
					// SAT_ID is cleared along with the spec only when it holds the single-spec
					// marker UNKNOWN_ID. A real assortment id is left in place.
					if (ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						ds.setAssignedNull("SAT_ID");
					}
					return;
				}
				// When the spec was picked through the spec dialog, its record is already cached
				// in currentSpecRecord. Otherwise the spec is looked up from the product class,
				// colour, "#"-prefixed spec number and edition. A failed lookup is raised as a
				// DataSetException carrying the lookup's error text.
				if (currentSpecRecord == null) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					try {
						if (!ProductHelper.getByNumber(
								new Object[] { ds.getString("PROD_CLS_CODE"),
										ds.getString("COLOR_CODE"),
										"#" + v.getString(),
										ds.getString("EDITION") }, false, null,
								recordSet, error)) {
							throw new Exception((String) error.value);
						}

						currentSpecRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
					} catch (Exception ex) {
						throw new com.borland.dx.dataset.DataSetException(ex
								.getMessage());
					}
				}
				BigDecimal specId = currentSpecRecord.getField("SPEC_ID")
						.getNumber();

				// The cached record is cleared at once, so a later typed spec number does not
				// reuse the record from an earlier dialog pick.
				currentSpecRecord = null;
				// SAT_NUM and BLK_SPEC_ID are nulled before the new values are written. A SAT_NUM
				// and a single spec must not both describe the same row.
				ds.setAssignedNull("SAT_NUM");
				ds.setAssignedNull("BLK_SPEC_ID");

				// A single-spec box holds one piece of that spec, so for spec id 1023 the eigen
				// string is "1023=1". UNKNOWN_ID is then stored as SAT_ID to mark this form for
				// the loader.
				String eigenString = specId + "=1";

				SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
				ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
				ds.setString("EGN_STR", eigenString);
				ds.setBigDecimal("BLK_SPEC_ID", specId);
			} else if (col.getColumnName().startsWith("QTY$")) {
				// Editing any per-size quantity, whether its value or its null state changes,
				// makes the row no longer match its assortment or single spec. Those links are
				// dropped, while the quantities are kept.
				if ((!ds.isNull("SAT_ID"))
						&& ((v.getBigDecimal().compareTo(ds
								.getBigDecimal(col.getColumnName())) != 0) || (v
								.isNull() != ds.isNull(col.getColumnName()))))
					// 单件数量发生改变，擦除SAT_ID
				{
					ds.setAssignedNull("SAT_ID");
					ds.setAssignedNull("SAT_NUM");
					if (!ds.isNull("BLK_SPEC_ID")) {
						ds.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (col.getColumnName().equals("BOX")) {
				// Negative box counts are rejected unless allowNegativeBox is set. A null box
				// value passes.
				if ((!v.isNull())
						&& (!allowNegativeBox)
						&& (v.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] {
									DataModel.getDefault().getCaption(
											"IBO_BXI.BOX"),
									Integer.valueOf(0) }));
				}
			}
		}
	}

}
