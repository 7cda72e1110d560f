package com.jalratro.crosslink.purchase.intent.client;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.fair.client.PurchaseFairFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

public class PurchaseIntentFrame extends MasterDetailFrame {
	private TableScrollPane bxiTableScrollPane;
	private JButton batchButton;
	private JMenuItem menuItem;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox bxiAssisInputCheckBox;
	private TdDataSet bxiDataSet;
	private ConditionTree conditionTree = new ConditionTree();
	private String priceSource = "";
	private boolean allowMissingPrice = false;
	private BigDecimal defaultTaxRate;
	private boolean allowNegative = false;
	private boolean bulkBxiEnabled = true;
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
			"OWNER_ID");
	private Record currentProductRecord = null;
	private Record specRecord = null;
	private Record batchRecord = null;
	private String bxiSelectFilter = null;
	private HashMap<String, Object> bxiSelectParams = null;
	private AbolishAction abolishAction = new AbolishAction();

	protected boolean beforeSave() {
		// When the master row is flagged for bulk entry, the detail rows are rebuilt from
		// bxiDataSet before saving, so bxiDataSet is the source of the lines that get stored.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean bxiEnabled = true;

			// Status bit 2 marks an existing row that was modified; a new row has no original, so
			// bxiEnabled stays true for it.
			if ((masterDataSet.getStatus() & 2) != 0) {

				DataRow originalRow = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, originalRow);

				// The flag as it was loaded decides how stale detail rows are dropped: if it was
				// already on, reset discards unsaved detail edits; if it was switched on in this
				// edit, all existing detail rows are deleted first.
				bxiEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
			}

			if (bxiEnabled)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();

			// bxiDataSet's QTY deltas are scaled by BOX and merged into detailDataSet, matched on
			// product class, color, spec and edition, with PROD_ID and PROD_CODE also carried over
			// into the detail rows.
			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" },
					new String[] { "BOX" }, detailDataSet, new String[] { "PROD_CLS_ID",
							"COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID",
							"PROD_CODE" }, new String[] { "QTY" });
		}
		// Always allows the save to proceed; a failure in the merge surfaces as an exception
		// instead.
		return true;
	}

	/**
	 * Cache keys for fillPrices. Consecutive rows of the same vendor, warehouse and product class
	 * reuse the fetched prices instead of repeating the remote calls.
	 */
	private BigDecimal lastVenderId = null;
	private BigDecimal lastRcvWarehId = null;
	private String lastTradeType = null;
	private BigDecimal lastProdClsId = null;
	private PriceValue purchasePrice = null;
	private PriceValue retailPrice = null;

	/**
	 * Writes purchase and retail prices into the current row of ds. Requires VENDER_ID on the
	 * master and PROD_CLS_ID on ds to be non-null, since both are compared with equals. Throws
	 * when no purchase price exists and allowMissingPrice is false.
	 */
	private void fillPrices(DataSet ds) throws Exception {
		BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
		String tradeType = "FT";
		// A missing receiving warehouse falls back to the global id for the retail price lookup.
		BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
				: masterDataSet.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
		VariantHolder msgHolder = new VariantHolder();

		// The purchase price cache ignores the warehouse, and the retail cache ignores the vendor;
		// each is refetched only when one of its own keys changes.
		if (!venderId.equals(lastVenderId) || !tradeType.equals(lastTradeType)
				|| !prodClsId.equals(lastProdClsId) || purchasePrice == null) {

			// With price source "TP" the list price of the product record is used without discount
			// or tax. currentProductRecord takes precedence, and batchRecord must be set when it
			// is null.
			if (priceSource.equals("TP")) {
				purchasePrice = new PriceValue();
				purchasePrice.unitPrice = currentProductRecord != null ? currentProductRecord
						.getField("LST_PRICE").getNumber()
						: batchRecord.getField("LST_PRICE").getNumber();
				purchasePrice.finalPrice = currentProductRecord != null ? currentProductRecord
						.getField("LST_PRICE").getNumber()
						: batchRecord.getField("LST_PRICE").getNumber();
				purchasePrice.discountRate = BigDecimal.ONE;
				purchasePrice.taxRate = BigDecimal.ZERO;
				retailPrice = null;
			} else {
				PurchasePrice psPrice = (PurchasePrice) (new RMIProxy(Consumer.getDefaultConsumer()
						.getSession())).newStub(PurchasePrice.class);
				VariantHolder varPrice = new VariantHolder();

				varPrice.value = new PriceValue();

				if (!psPrice.get(null, venderId, tradeType, null, prodClsId, varPrice, msgHolder)) {
					// With allowMissingPrice, a zero price with a discount rate of one and the
					// default tax rate is used, so the row can still be saved.
					if (!allowMissingPrice)
						throw new Exception((String) msgHolder.value);
					else {
						((PriceValue) varPrice.value).prodClsId = prodClsId;
						((PriceValue) varPrice.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) varPrice.value).discountRate = BigDecimal.ONE;
						((PriceValue) varPrice.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) varPrice.value).taxRate = defaultTaxRate;
					}
				}

				purchasePrice = (PriceValue) varPrice.value;
			}
		}

		// The retail price uses the master UNIT_ID and price type "PB". When it is not found, the
		// retailPrice stays null, and MK_UNIT_PRICE below is then left untouched.
		if (!rcvWarehId.equals(lastRcvWarehId) || !prodClsId.equals(lastProdClsId)
				|| retailPrice == null) {
			RetailPrice psRetail = (RetailPrice) (new RMIProxy(Consumer.getDefaultConsumer()
					.getSession())).newStub(RetailPrice.class);
			VariantHolder varRetailPrice = new VariantHolder();

			varRetailPrice.value = new PriceValue();
			if (psRetail.get(masterDataSet.getBigDecimal("UNIT_ID"), rcvWarehId,
					"PB", prodClsId, varRetailPrice, msgHolder))
				retailPrice = (PriceValue) varRetailPrice.value;
			else
				retailPrice = null;
		}

		// The keys are updated only after both lookups succeed, so an exception thrown above
		// forces a refetch on the next call.
		lastVenderId = venderId;
		lastRcvWarehId = rcvWarehId;
		lastTradeType = tradeType;
		lastProdClsId = prodClsId;

		ds.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
		ds.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
		ds.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
		if (retailPrice != null)
			ds.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
		ds.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
	}

	/**
	 * Attaches pick dialogs to the query conditions. Each dialog allows multiple selection; one
	 * pick yields a single string, several yield a String array, and a cancelled dialog leaves the
	 * condition unchanged.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "RCV_WAREH_NUM",
				"DELIV_WAREH_NUM", "VENDER_NUM", "TFR_NUM", "OPR_CODE", "CHKR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item, VariantHolder<Object> varValue) {
						Object value = null;
						String condName = item.name;

						if (condName.equals("RCV_WAREH_NUM") || condName.equals("DELIV_WAREH_NUM")) {
							RecordSet rs;

							if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
									ownerId, "WH", null, true, true)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; i++)
										values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

									value = values;
								} else
									value = rs.getRecord(0).getField("UNIT_NUM").getString();
							}
						} else if (condName.equals("VENDER_NUM")) {
							RecordSet rs;

							if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
									ownerId, "VD", null, true, true)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; i++)
										values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

									value = values;
								} else
									value = rs.getRecord(0).getField("UNIT_NUM").getString();
							}
						} else if (condName.equals("TFR_NUM")) {
							RecordSet rs;

							if ((rs = (new PurchaseFairFrame()).select(PurchaseIntentFrame.this,
									null, true, true)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; i++)
										values[i] = rs.getRecord(i).getField("TFR_NUM").getString();

									value = values;
								} else
									value = rs.getRecord(0).getField("TFR_NUM").getString();
							}
						} else if (condName.equals("OPR_CODE") || condName.equals("CHKR_NUM")) {
							RecordSet rs;

							if ((rs = SysOwnerPersonnelSelectDialog.select(PurchaseIntentFrame.this,
									ownerId, "US", null, true,
									true)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; i++)
										values[i] = rs.getRecord(i).getField(
												condName.equals("OPR_CODE") ? "PRSNL_CODE"
														: "PRSNL_NUM").getString();

									value = values;
								} else
									value = rs.getRecord(0).getField(
											condName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
											.getString();
							}
						}

						if (value != null)
							varValue.value = value;
						return (value != null);
					}
				});
	}

	/**
	 * Adds one bxiDataSet row for each product, color and edition chosen in the selection dialog.
	 */
	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> attrs = new HashMap<String, Object>();
			RecordSet rs = null;

			attrs.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			if ((rs = ProductBxiSelectDialog.select(PurchaseIntentFrame.this, bxiSelectFilter,
					bxiSelectParams, conditionTree, attrs, true, false)) != null) {

				// An empty row still being inserted is discarded rather than posted, so posting
				// does not fail on a missing product class.
				if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID"))
					bxiDataSet.cancel();
				else
					bxiDataSet.post();

				bxiDataSet.last();

				for (int i = 0; i < rs.recordCount(); i++) {
					String prodClsCode = null;
					BigDecimal colorId = null;
					String edition = null;
					String egnStr = null;
					String satNum = null;
					String blkSpecNum = null;

					batchRecord = rs.getRecord(i);
					prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
					colorId = batchRecord.getField("COLOR_ID").getNumber();
					edition = batchRecord.getField("EDITION").getString();
					egnStr = batchRecord.getField("EGN_STR").getString();
					satNum = batchRecord.getField("SAT_NUM").getString();
					blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();
					// The field values were read before inserting because insertRow fires
					// listeners that may replace batchRecord; it is set again afterwards for the
					// price lookup that product class validation performs.
					bxiDataSet.insertRow(false);
					batchRecord = rs.getRecord(i);
					bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);
					bxiDataSet.setString("EGN_STR", egnStr);
					// A stock spec number takes precedence, then a block spec number. Only when
					// both are empty are the quantities filled from the eigen string.
					if (satNum.length() > 0)
						bxiDataSet.setString("SAT_NUM", satNum);
					else if (blkSpecNum.length() > 0)
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					else
						SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
					// One box per line by default; the detail quantity is QTY multiplied by BOX
					// when merged.
					bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiDataSet.post();
				}
			}
		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			bxiDataSet.deleteAllRows();
		}
	}

	private class BxiAssisInputCheckItemListener implements
			ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
			if (productBxiInputPanel.isVisible())
				refreshBxiInputPanel();
		}
	}

	/**
	 * The bxi listeners below delegate to those of detailDataSet so that both grids validate and
	 * look up product fields the same way.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnChangeListener().validate(ds, column, value);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(ds, column, value);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(ds, column, value);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value) {
			if (!value.isNull()) {
				// The quantity is rounded half-up to the QTY_DIGIT scale of the current row before
				// the check, so for example 2.345 with 2 digits becomes 2.35, and 0.004 rounds to
				// 0.00 and is rejected.
				value.setBigDecimal(value.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
					throw new DataSetException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence(
											"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"PSI_DTL.QTY"), 0));
			}
		}

		public void changed(DataSet ds, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value) {
			// The box count must be positive unless allowNegative is set; a null value is
			// accepted.
			if (!value.isNull() && !allowNegative
					&& value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								DataModel.getDefault().getCaption("PSI_BXI.BOX"), 0));
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(ds, column);
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(ds, column);
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant value) {
			recalcPrice(column);
		}
	}

	private class BxiDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant value) {
			recalcPrice(column);
		}
	}

	private class BxiDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A changed final price can alter the discount rate, and it also changes the line amounts,
		 * so both recalculations run.
		 */
		public void changed(DataSet ds, Column column, Variant value) {
			recalcPrice(column);
			recalcAmounts(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs = null;

			if ((rs = SpecInProductSelectDialog.select(PurchaseIntentFrame.this,
					ds.getBigDecimal("PROD_CLS_ID"), false)) != null) {
				// The chosen spec record is kept in specRecord for use after the edit is applied;
				// only the first selected record is used.
				specRecord = rs.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
				return value;
			} else
				return null;
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Proceeds only on an explicit Yes; closing the dialog counts as No.
			if (JOptionPane.showConfirmDialog(PurchaseIntentFrame.this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("PUI")), getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			runAction(abolishAction);
		}
	}
}
