package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {
	private JCheckBox detailAssisInfoCheck;
	private JCheckBox detailAssisInputCheck;
	private JCheckBox freezeAssisInfoCheck;
	private TableScrollPane bxiScrollPane;
	private JdbTable bxiTable;
	private PssInfoPanel pssInfoPanel;
	private ProductInputPanel productInputPanel;
	private JPanel bxiPanel;
	private StorageDataSet bxiDataSet;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiTdDataSet;
	private Record prodRecord;
	private Record prodClsRecord;
	private Record productColorRecord;
	private Record editionRecord = null;
	private Record blkSpecProductRecord = null;
	private ConfirmAction confirmAction = new ConfirmAction();
	private CheckAction checkAction = new CheckAction();
	private CloseAction closeAction = new CloseAction();

	// The following bxi listeners forward to the listeners of the matching detail column.
	private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant) throws DataSetException, Exception {
			SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(set, column, variant);
		}
	}

	private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			return SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
					.customEdit(set, column);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant) throws Exception {
			SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(set, column, variant);
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			return SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(set, column);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant) throws Exception {
			SpecialDeliveryOrderFrame.this.detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(set, column, variant);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * A quantity, tax rate or unit price change recalculates the amount for the changed
		 * column.
		 */
		public void changed(DataSet set, Column column, Variant variant) {
			SpecialDeliveryOrderFrame.this.calculateAmount(column);
		}

		public void validate(DataSet set, Column column, Variant variant) {
			// A null quantity is kept as null. For example, 2.345 with QTY_DIGIT 2 becomes 2.35.
			if (!variant.isNull()) {
				// round the quantity to the product's quantity digits (half up)
				variant.setBigDecimal(variant.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), 4));
			}
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant variant) {
			SpecialDeliveryOrderFrame.this.calculateAmount(column);
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant variant) {
			SpecialDeliveryOrderFrame.this.calculateAmount(column);
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			// With several rows selected, each is deleted by its internal row. A single selection
			// deletes only the current row.
			if (SpecialDeliveryOrderFrame.this.bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = SpecialDeliveryOrderFrame.this.bxiTable.getSelectedRows();
				// collect internal rows first, since deleting shifts the visible row indexes
				long[] internalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					SpecialDeliveryOrderFrame.this.bxiTdDataSet.goToRow(selectedRows[i]);
					internalRows[i] = SpecialDeliveryOrderFrame.this.bxiTdDataSet.getInternalRow();
				}
				for (long internalRow : internalRows) {
					SpecialDeliveryOrderFrame.this.bxiTdDataSet.goToInternalRow(internalRow);
					SpecialDeliveryOrderFrame.this.bxiTdDataSet.deleteRow();
				}
				return;
			}
			SpecialDeliveryOrderFrame.this.bxiTdDataSet.deleteRow();
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				SpecialDeliveryOrderFrame.this.bxiTdDataSet.insertRow(false);
				return;
			} catch (DataSetException e) {
				// If exception listeners are registered, the insert failure is shown against
				// bxiTable instead of being thrown. Otherwise it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(SpecialDeliveryOrderFrame.this.bxiTdDataSet,
									SpecialDeliveryOrderFrame.this.bxiTable, e));
					return;
				}
				throw e;
			}
		}
	}

	/**
	 * Keeps three ways of filling the QTY$ size columns consistent: an assortment number
	 * (SAT_NUM), a single block spec (BLK_SPEC_NUM), or hand-entered quantities. SAT_ID is
	 * non-null only while the quantities still match the chosen source. It holds Global.UNKNOWN_ID
	 * when they came from a block spec.
	 */
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// Clear SAT_ID first, so an empty or failing lookup leaves the row with no
				// assortment.
				set.setAssignedNull("SAT_ID");
				if (variant.getString().length() == 0) {
					return;
				}
				// An assortment replaces any block spec, so the shown block spec number is
				// dropped.
				if (!set.isNull("BLK_SPEC_ID")) {
					set.setAssignedNull("BLK_SPEC_NUM");
				}
				// Assortment numbers are looked up within the row's spec group, so SPEC_GRP_ID
				// must already be set.
				Record bySatNumber = SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), variant.getString());
				SpecHelper.fillInEigenString(bySatNumber.getField("EGN_STR").getString(), set, "QTY", true);
				set.setBigDecimal("SAT_ID", bySatNumber.getField("SAT_ID").getNumber());
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (!variant.isNull() && variant.getString().length() > 0) {
					// blkSpecProductRecord may already hold a record. If so it is used instead of
					// querying. It is cleared right after use, so it only ever serves one
					// validation.
					if (SpecialDeliveryOrderFrame.this.blkSpecProductRecord == null) {
						VariantHolder holder = new VariantHolder();
						holder.value = new TransientRecordSet();
						VariantHolder errorHolder = new VariantHolder();
						Object[] keys = new Object[4];
						keys[0] = set.getString("PROD_CLS_CODE");
						keys[1] = set.getString("COLOR_CODE");
						// The spec part of the key is the entered number prefixed with "#". Class,
						// color and edition come from the row.
						keys[2] = "#" + variant.getString();
						keys[3] = set.getString("EDITION");
						try {
							if (!ProductHelper.getByNumber(keys, false, null, holder, errorHolder)) {
								throw new Exception((String) errorHolder.value);
							}
							SpecialDeliveryOrderFrame.this.blkSpecProductRecord = ((RecordSet) holder.value)
									.getRecord(0);
						} catch (Exception e) {
							// Lookup failures surface as DataSetException, so the edit is rejected
							// with the server's message.
							throw new DataSetException(e.getMessage());
						}
					}
					BigDecimal specId = SpecialDeliveryOrderFrame.this.blkSpecProductRecord.getField("SPEC_ID")
							.getNumber();
					SpecialDeliveryOrderFrame.this.blkSpecProductRecord = null;
					set.setAssignedNull("SAT_NUM");
					set.setAssignedNull("BLK_SPEC_ID");
					// A block spec fills one spec with quantity 1. For spec id 57 the eigen string
					// is "57=1", which sets that spec's QTY$ column to 1.
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
					// The UNKNOWN_ID marker tells the load listener to rebuild BLK_SPEC_ID and
					// BLK_SPEC_NUM from EGN_STR.
					set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					set.setString("EGN_STR", eigenString);
					set.setBigDecimal("BLK_SPEC_ID", specId);
				} else {
					set.setAssignedNull("BLK_SPEC_ID");
					// Clearing the block spec clears SAT_ID only when it held the block-spec
					// marker. A real assortment id is kept.
					if (set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						set.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$") && !set.isNull("SAT_ID") && (variant.getBigDecimal()
					.compareTo(set.getBigDecimal(column.getColumnName())) != 0
					|| variant.isNull() != set.isNull(column.getColumnName()))) {
				set.setAssignedNull("SAT_ID");
				set.setAssignedNull("SAT_NUM");
				if (!set.isNull("BLK_SPEC_ID")) {
					set.setAssignedNull("BLK_SPEC_NUM");
				}
			}
		}
	}

	/**
	 * Rebuilds the display-only columns of each loaded bxi row from stored ids and the eigen
	 * string.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int status, ReadWriteRow row) {
			try {
				row.setString("COLOR_CODE",
						ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
				// the color code is left empty when it cannot be looked up
			}
			String string = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(string, row, "QTY", true);
			// For block-spec rows EGN_STR begins with the spec id. "57=1" gives BLK_SPEC_ID 57,
			// and its SPEC_NUM is then looked up.
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal decimal = new BigDecimal(string.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", decimal);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(decimal).getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
			// bxiDataSet is reset with its events off, so listeners and bound controls get no
			// event for it. Re-enabling happens in finally, so an exception cannot leave events
			// off.
			SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(false);
			try {
				SpecialDeliveryOrderFrame.this.bxiDataSet.reset();
			} finally {
				SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent event) {
			SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(false);
			try {
				SpecialDeliveryOrderFrame.this.bxiDataSet.reset();
			} finally {
				SpecialDeliveryOrderFrame.this.bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet set, ReadWriteRow row) {
			SpecialDeliveryOrderFrame.this.detailTdDataSet.getKeysValidateListener().validate(set, row);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// All status actions go through performStatusAction, which is passed the action itself
			// so it can tell them apart.
			SpecialDeliveryOrderFrame.this.performStatusAction(SpecialDeliveryOrderFrame.this.checkAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			SpecialDeliveryOrderFrame.this.performStatusAction(SpecialDeliveryOrderFrame.this.closeAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			SpecialDeliveryOrderFrame.this.performStatusAction(SpecialDeliveryOrderFrame.this.confirmAction);
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			SpecialDeliveryOrderFrame.this.pssInfoPanel
					.setVisible(SpecialDeliveryOrderFrame.this.detailAssisInfoCheck.isSelected());
			// Layout and refresh run only when the panel becomes visible. Hiding it needs no
			// refresh.
			if (SpecialDeliveryOrderFrame.this.pssInfoPanel.isVisible()) {
				SpecialDeliveryOrderFrame.this.layoutAssisPanels();
				SpecialDeliveryOrderFrame.this.refreshPssInfo();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			SpecialDeliveryOrderFrame.this.productInputPanel
					.setVisible(SpecialDeliveryOrderFrame.this.detailAssisInputCheck.isSelected());
			if (SpecialDeliveryOrderFrame.this.productInputPanel.isVisible()) {
				SpecialDeliveryOrderFrame.this.layoutAssisPanels();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			RecordSet selected;
			if (set.isNull("PROD_CLS_ID")) {
				selected = ProductColorSelectDialog.select(SpecialDeliveryOrderFrame.this, null, false, false);
			} else {
				selected = ColorInProductSelectDialog.select(SpecialDeliveryOrderFrame.this,
						set.getBigDecimal("PROD_CLS_ID"), false);
			}
			// The chosen record is kept in productColorRecord so the COLOR_ID validation can reuse
			// it instead of looking it up again. Cancelling returns null and leaves the value
			// unchanged.
			if (selected != null) {
				SpecialDeliveryOrderFrame.this.productColorRecord = selected.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(SpecialDeliveryOrderFrame.this.productColorRecord.getField("COLOR_CODE").getString());
				return variant;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant) throws RemoteException {
			// Runs only for a non-null color when neither a product nor a product class record is
			// pending.
			if (SpecialDeliveryOrderFrame.this.prodRecord == null && SpecialDeliveryOrderFrame.this.prodClsRecord == null
					&& !variant.isNull()) {
				// With no record from the picker, a typed color is looked up by product class. The
				// class must be entered first, or COLOR_ID is rejected as requiring PROD_CLS_CODE.
				if (SpecialDeliveryOrderFrame.this.productColorRecord == null) {
					if (set.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
					}
					VariantHolder holder = new VariantHolder();
					VariantHolder errorHolder = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] { set.getBigDecimal("PROD_CLS_ID"), variant.getBigDecimal() },
							holder, errorHolder)) {
						throw new RuntimeException((String) errorHolder.value);
					}
					SpecialDeliveryOrderFrame.this.productColorRecord = ((RecordSet) holder.value).getRecord(0);
				}
				try {
					// A color picked without a class fills in the class-level columns from the
					// chosen product color. An existing class is not overwritten.
					if (set.isNull("PROD_CLS_ID")) {
						set.setBigDecimal("PROD_CLS_ID",
								SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_CLS_ID").getNumber());
						set.setString("PROD_CLS_CODE",
								SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_CLS_CODE").getString());
						set.setString("PROD_NAME",
								SpecialDeliveryOrderFrame.this.productColorRecord.getField("PROD_NAME").getString());
						set.setString("SPEC_GRP_ID",
								SpecialDeliveryOrderFrame.this.productColorRecord.getField("SPEC_GRP_ID").getString());
						set.setBigDecimal("QTY_DIGIT",
								SpecialDeliveryOrderFrame.this.productColorRecord.getField("QTY_DIGIT").getNumber());
					}
					// a product with a single edition forces that edition on the row
					String edition = !BoolStr.getBoolean(SpecialDeliveryOrderFrame.this.productColorRecord
							.getField("MULTI_EDITION").getString())
							&& !SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION").isNull()
							&& !SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION").getString()
									.equals(set.getString("EDITION"))
											? SpecialDeliveryOrderFrame.this.productColorRecord.getField("EDITION")
													.getString()
											: null;
					if (edition != null) {
						set.setString("EDITION", edition);
					}
				} finally {
					// productColorRecord is always cleared, so it applies to one validation only.
					// This holds even if setting a column throws.
					SpecialDeliveryOrderFrame.this.productColorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant variant) {
			SpecialDeliveryOrderFrame.this.calculatePrice(column);
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			// An edition can only be picked once a product class is set. Otherwise the edit does
			// nothing.
			if (set.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet selected = EditionInProductSelectDialog.select(SpecialDeliveryOrderFrame.this,
					set.getBigDecimal("PROD_CLS_ID"), false);
			if (selected != null) {
				SpecialDeliveryOrderFrame.this.editionRecord = selected.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(SpecialDeliveryOrderFrame.this.editionRecord.getField("EDITION").getString());
				return variant;
			}
			return null;
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant variant) {
			// Price is recalculated before amount, so the amount uses the updated price.
			SpecialDeliveryOrderFrame.this.calculatePrice(column);
			SpecialDeliveryOrderFrame.this.calculateAmount(column);
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent event) {
			// Freezing keeps the info panel on its current product while the detail cursor moves.
			if (!SpecialDeliveryOrderFrame.this.freezeAssisInfoCheck.isSelected()) {
				SpecialDeliveryOrderFrame.this.refreshPssInfo();
			}
		}
	}
}
