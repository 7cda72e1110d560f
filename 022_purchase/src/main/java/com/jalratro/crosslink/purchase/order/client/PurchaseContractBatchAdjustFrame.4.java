package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded only at run time, so a visual designer can build the action
			// without the resource.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Closing goes through the frame's closing event, so any closing listeners run just as
			// when the window is closed directly.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class BxiEnabledCheckBoxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The BXI labels and the normal quantity and owner labels are shown as mutually
			// exclusive groups that follow the checkbox.
			boolean isBxiEnabled = bxiCheckBox.isSelected();
			bxiPriceLabel.setVisible(isBxiEnabled);
			bxiPriceCaption.setVisible(isBxiEnabled);
			batchNoLabel.setVisible(isBxiEnabled);
			batchNoCaption.setVisible(isBxiEnabled);
			newQtyLabel.setVisible(isBxiEnabled);
			editionLabel2.setVisible(isBxiEnabled);

			qtyLabel.setVisible(!isBxiEnabled);
			qtyCaption.setVisible(!isBxiEnabled);
			boxLabel.setVisible(!isBxiEnabled);
			resultTitleLabel.setVisible(!isBxiEnabled);

			bxiQtyLabel.setVisible(isBxiEnabled);
			bxiQtyCaption.setVisible(isBxiEnabled);
			bxiAmountLabel.setVisible(isBxiEnabled);
			bxiTitleLabel.setVisible(isBxiEnabled);
			bxiVendorLabel.setVisible(isBxiEnabled);
			mfgLabel.setVisible(isBxiEnabled);

			ownerLabel.setVisible(!isBxiEnabled);
			ownerCaption.setVisible(!isBxiEnabled);
			resultQtyValue.setVisible(!isBxiEnabled);
			clsLabel.setVisible(!isBxiEnabled);

			// Switching BXI mode unchecks the automatic options and the second sub option in both
			// directions. It then empties the source and result sets, so rows from one layout
			// never appear in the other.
			if (isBxiEnabled) {
				if (bxiSubCheckBox2.isSelected()) {
					bxiSubCheckBox2.setSelected(false);
				}
				if (autoBoxCheckBox.isSelected()) {
					autoBoxCheckBox.setSelected(false);
				}
				if (autoCheckBox.isSelected()) {
					autoCheckBox.setSelected(false);
				}
				// suppressEvents is raised while the data sets are cleared and swapped, so
				// listeners that check it ignore the intermediate changes. The finally block
				// clears it even if a step throws.
				suppressEvents = true;
				try {
					sourceDataSet.deleteAllRows();
					adjustTdDataSet.deleteAllRows();
					// Detaching the data set first forces the table to rebind to adjustTdDataSet
					// and rebuild its columns. Setting the same set again might otherwise not
					// refresh the table.
					sourceTable.setDataSet(null);
					sourceTable.setDataSet(adjustTdDataSet);
					resultDataSet.deleteAllRows();
					bxiResultTdDataSet.deleteAllRows();
					resultTable.setDataSet(null);
					resultTable.setDataSet(bxiResultTdDataSet);
				} finally {
					suppressEvents = false;
				}
			} else {
				if (bxiSubCheckBox2.isSelected()) {
					bxiSubCheckBox2.setSelected(false);
				}
				if (autoBoxCheckBox.isSelected()) {
					autoBoxCheckBox.setSelected(false);
				}
				if (autoCheckBox.isSelected()) {
					autoCheckBox.setSelected(false);
				}
				suppressEvents = true;
				try {
					sourceDataSet.deleteAllRows();
					adjustTdDataSet.deleteAllRows();
					sourceTable.setDataSet(sourceDataSet);
					resultDataSet.deleteAllRows();
					bxiResultTdDataSet.deleteAllRows();
					resultTable.setDataSet(resultDataSet);
				} finally {
					suppressEvents = false;
				}
			}
			// Button states are refreshed after the table swap, once the tables show the now empty
			// sets.
			refreshButtonStates();
		}
	}

	private JdbLabel batchNoLabel;
	private JLabel batchNoCaption;
	private JLabel resultTitleLabel;
	private JdbLabel boxLabel;
	private JLabel qtyCaption;
	private JdbLabel qtyLabel;
	private JLabel editionLabel2;
	private JdbLabel newQtyLabel;
	private JdbLabel bxiPriceLabel;
	private JLabel bxiPriceCaption;
	private JdbTable resultTable;
	private JPanel buttonPanel2;
	private JdbLabel bxiQtyLabel;
	private JLabel bxiQtyCaption;
	private JdbLabel bxiAmountLabel;
	private JLabel bxiTitleLabel;
	private JLabel clsLabel;
	private JdbLabel resultQtyValue;
	private JLabel ownerCaption;
	private JdbLabel ownerLabel;
	private JLabel mfgLabel;
	private JdbLabel bxiVendorLabel;
	private JCheckBox autoBoxCheckBox;
	private boolean suppressEvents = false;
	private JdbTable sourceTable;
	private JCheckBox bxiSubCheckBox2;
	private JCheckBox bxiCheckBox;
	private JCheckBox autoCheckBox;
	private JPanel buttonPanel;
	private JLabel descLabel;
	private StorageDataSet sourceDataSet;
	private TdDataSet adjustTdDataSet;
	private StorageDataSet resultDataSet;
	private TdDataSet bxiResultTdDataSet;
	private String billType = null;
	private boolean allowMissingPrice = false;
	private BigDecimal defaultTaxRate;
	/**
	 * These fields remember the keys of the last priced line in loadProductRecord. They let
	 * unchanged keys reuse cachedPrice, cachedRate and currentPrice.
	 */
	private BigDecimal lastBox = null;
	private BigDecimal lastQty = null;
	private BigDecimal lastVal = null;
	private String lastPscType = null;
	private String lastProdCode = null;
	private BigDecimal lastPrice = null;
	private PriceValue cachedPrice = null;
	private BigDecimal cachedRate = null;
	private PriceValue currentPrice = null;

	/**
	 * Holds the sets returned for each bill id, so repeated lookups on one contract reuse a single
	 * server call.
	 */
	private HashMap<String, RecordSet[]> contractCache = new HashMap<>();
	/**
	 * The owner id comes from the consumer environment once, when the frame is created, and is
	 * sent with every contract request.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	// Finds the contract's product line (by class or by product); builds a
	// priced blank line when the contract has none.
	private Record loadProductRecord(String billId, BigDecimal prodId,
			boolean isClass) throws Exception {
		RecordSet pdRecord, rtnRecord, pcRecord;
		// Contracts are cached per billId for the life of the frame. Later calls for the same bill
		// use the cached sets and do not reload from the server.
		RecordSet[] resultSets = (RecordSet[]) contractCache.get(billId);
		Record resultRecord = null;
		if (resultSets != null) {
			pdRecord = resultSets[1];
			for (int i = 0; i < pdRecord.recordCount(); i++) {
				BigDecimal tempId, sId;
				if (isClass) {
					tempId = pdRecord.getRecord(i).getField("PROD_CLS_ID")
							.getNumber();
				} else {
					tempId = pdRecord.getRecord(i).getField("PROD_ID")
							.getNumber();
				}
				sId = prodId;
				// compareTo ignores scale, so ids such as 7 and 7.00 still match. The clone keeps
				// edits away from the cached contract rows.
				if (tempId.compareTo(sId) == 0) {
					resultRecord = (Record) pdRecord.getRecord(i).clone();
					break;
				}
			}
		} else {
			try {
				PurchaseContract purchaseContract = (PurchaseContract) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(PurchaseContract.class);
				VariantHolder getResultSetsH = new VariantHolder();
				VariantHolder getExceptionH = new VariantHolder();
				// The server fills this array of six slots. Slot 0 is the contract header, slot 1
				// holds the product lines and slot 2 holds the colour lines.
				getResultSetsH.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						null, null, };
				if (purchaseContract.get(new Object[] { ownerId, billId },
						getResultSetsH, getExceptionH)) {
					resultSets = (RecordSet[]) getResultSetsH.value;
					// The server's sets are cached only after a successful get, so a failed load
					// is retried on the next call.
					contractCache.put(billId, resultSets);
					pdRecord = resultSets[1];
					for (int i = 0; i < pdRecord.recordCount(); i++) {
						BigDecimal tempId, sId;
						if (isClass) {
							tempId = pdRecord.getRecord(i)
									.getField("PROD_CLS_ID").getNumber();
						} else {
							tempId = pdRecord.getRecord(i)
									.getField("PROD_ID").getNumber();
						}
						sId = prodId;
						if (tempId.compareTo(sId) == 0) {
							resultRecord = (Record) pdRecord.getRecord(i)
									.clone();
							break;
						}
					}
				} else {
					throw new Exception((String) getExceptionH.value);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		// No matching line exists, so a blank line is built. Row 0 of set 0 is taken as the
		// contract header, and the field layout is copied from row 0 of the line set. The contract
		// must therefore already hold at least one line.
		if (resultRecord == null) {
			resultSets = (RecordSet[]) contractCache.get(billId);
			pdRecord = resultSets[0];
			Record pdBillRecord = pdRecord.getRecord(0);
			rtnRecord = resultSets[1];
			RecordFormat pdForamt = (RecordFormat) rtnRecord.getRecord(0)
					.getFormat().clone();
			resultRecord = new Record(pdForamt);
			BigDecimal vendId = pdBillRecord.getField("VENDER_ID")
					.getNumber();
			// The product code is CM when IS_CMS is true. Otherwise it is SP when IS_SPOT is true,
			// and FT in every other case. IS_CMS takes precedence when both flags are set.
			String prodCode = BoolStr.getBoolean(pdBillRecord.getField(
					"IS_CMS").getString()) ? "CM" : BoolStr
					.getBoolean(pdBillRecord.getField("IS_SPOT").getString()) ? "SP"
					: "FT";
			String pscType = pdBillRecord.getField("PSC_TYPE").getString();
			VariantHolder getRateAndTaxRateH = new VariantHolder();
			PurchasePrice purchasePrice;
			VariantHolder getPriceH = new VariantHolder();
			VariantHolder getRateH = new VariantHolder();
			PsRtRate psRtRate;
			if (isClass) {
				ProductClass productClass = (ProductClass) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ProductClass.class);
				VariantHolder getProductClassH = new VariantHolder();

				getProductClassH.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						null, null, };
				if (productClass.get(prodId, getProductClassH,
						getRateAndTaxRateH)) {
					resultSets = (RecordSet[]) getProductClassH.value;
					pcRecord = resultSets[0];
					Record ProdClassRecord = pcRecord.getRecord(0);
					// From here on, prodId holds the product class id. The price, rate and retail
					// lookups below are therefore made per class, even when a single product was
					// requested.
					prodId = ProdClassRecord.getField("PROD_CLS_ID")
							.getNumber();
					resultRecord.copyFrom(ProdClassRecord, null);
				} else {
					throw new Exception((String) getRateAndTaxRateH.value);
				}
			} else {
				Product product = (Product) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Product.class);
				VariantHolder getProductH = new VariantHolder();

				getProductH.value = new TransientRecordSet();
				if (product.get(prodId, getProductH, getRateAndTaxRateH)) {
					pcRecord = (RecordSet) getProductH.value;

					// A product is priced by its class, so the id is switched to the product's
					// PROD_CLS_ID.
					prodId = pcRecord.getRecord(0)
							.getField("PROD_CLS_ID").getNumber();
					resultRecord.copyFrom(pcRecord.getRecord(0),
							null);
				} else {
					throw new Exception((String) getRateAndTaxRateH.value);
				}
			}
			// The price is fetched again only when the vendor, product code, PSC type or id
			// differs from the previous call, or when no price is cached yet. Here lastBox holds
			// the vendor id and lastPrice holds the product class id. BigDecimal.equals also
			// compares scale, so 5 and 5.0 count as different and trigger a new fetch.
			if (!vendId.equals(lastBox) || !prodCode.equals(lastProdCode)
					|| !pscType.equals(lastPscType)
					|| !prodId.equals(lastPrice) || cachedPrice == null) {
				purchasePrice = (PurchasePrice) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(PurchasePrice.class);
				getPriceH.value = new PriceValue();
				if (!purchasePrice.get(null, vendId, prodCode, pscType, prodId,
						getPriceH, getRateAndTaxRateH)) {
					// A missing purchase price is an error unless allowMissingPrice is set. In
					// that case the line gets a zero unit and final price, a discount rate of 1
					// and the default tax rate.
					if (!allowMissingPrice) {
						throw new Exception((String) getRateAndTaxRateH.value);
					}
					((PriceValue) getPriceH.value).prodClsId = prodId;
					((PriceValue) getPriceH.value).unitPrice = BigDecimal.ZERO;
					((PriceValue) getPriceH.value).discountRate = BigDecimal.ONE;
					((PriceValue) getPriceH.value).finalPrice = BigDecimal.ZERO;
					((PriceValue) getPriceH.value).taxRate = defaultTaxRate;
				}
				cachedPrice = (PriceValue) getPriceH.value;
			}
			// The return rate depends on the vendor, PSC type and id, but not on the product code.
			// A change in prodCode alone therefore keeps the cached rate.
			if (!vendId.equals(lastBox) || !pscType.equals(lastPscType)
					|| !prodId.equals(lastPrice)) {
				psRtRate = (PsRtRate) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(PsRtRate.class);
				getRateH.value = null;
				if (psRtRate.getByVendee(null, vendId, pscType, prodId, getRateH,
						getRateAndTaxRateH)) {
					cachedRate = (BigDecimal) getRateH.value;
				} else {
					throw new Exception((String) getRateAndTaxRateH.value);
				}
			}
			BigDecimal saleOrgId, vWareId;
			// For bill type "R" the vendor is the selling side and its warehouse is used.
			// Otherwise the contract unit and the vendee warehouse are used. A null warehouse
			// falls back to GLOBAL_ID. billType must be set before this method runs.
			if (billType.equals("R")) {
				saleOrgId = vendId;
				vWareId = pdBillRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID
						: pdBillRecord.getField("VDR_WAREH_ID").getNumber();
			} else {
				saleOrgId = pdBillRecord.getField("UNIT_ID")
						.getNumber();
				vWareId = pdBillRecord.getField("VDE_WAREH_ID")
						.isNull() ? Global.GLOBAL_ID : pdBillRecord.getField(
						"VDE_WAREH_ID").getNumber();
			}
			// The retail price is keyed by lastQty (the sale organisation), lastVal (the
			// warehouse) and the id. If the lookup fails, currentPrice becomes null and
			// MK_UNIT_PRICE is left unset.
			if (!saleOrgId.equals(lastQty) || !vWareId.equals(lastVal)
					|| !prodId.equals(lastPrice)) {
				RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
				VariantHolder getRetailPriceH = new VariantHolder();
				if (retailPrice.get(saleOrgId, vWareId, "PB", prodId, getRetailPriceH,
						getRateAndTaxRateH)) {
					currentPrice = (PriceValue) getRetailPriceH.value;
				} else {
					currentPrice = null;
				}
			}
			// The last* keys are updated only after every lookup above has succeeded. If any
			// lookup throws, the previous keys and cached values stay in place for the next call.
			lastBox = vendId;
			lastPscType = pscType;
			lastProdCode = prodCode;
			lastPrice = prodId;
			lastQty = saleOrgId;
			lastVal = vWareId;
			// A null return rate from the server is stored as 1.
			if ((cachedRate == null)) {
				resultRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
			} else {
				resultRecord.getField("RTNA_RATE").setNumber(cachedRate);
			}
			resultRecord.getField("UNIT_PRICE").setNumber(
					cachedPrice.unitPrice);
			resultRecord.getField("DISC_RATE").setNumber(
					cachedPrice.discountRate);
			resultRecord.getField("FNL_PRICE").setNumber(
					cachedPrice.finalPrice);
			resultRecord.getField("TAX_RATE").setNumber(cachedPrice.taxRate);
			if (currentPrice != null) {
				resultRecord.getField("MK_UNIT_PRICE").setNumber(
						currentPrice.finalPrice);
			}

			// A newly built line starts with zero quantity and zero value.
			resultRecord.getField("QTY").setNumber(
					BigDecimal.ZERO);
			resultRecord.getField(
					"VAL").setNumber(
					BigDecimal.ZERO);
		}
		return resultRecord;
	}

	// Finds the contract's line for a product class, colour and edition;
	// builds a priced blank line when the contract has none.
	private Record loadColorRecord(String billId, BigDecimal prodClsId,
			BigDecimal colorId, String edition) throws Exception {
		RecordSet pdRecord, rtnRecord, pcRecord;
		RecordSet[] resultSets;
		// A null colour is matched as UNKNOWN_ID, so contract lines without a colour are found.
		if (colorId == null) {
			colorId = Global.UNKNOWN_ID;
		}
		resultSets = (RecordSet[]) contractCache.get(billId);
		Record resultRecord = null;
		if (resultSets != null) {
			pcRecord = resultSets[2];
			for (int i = 0; i < pcRecord.recordCount(); i++) {
				BigDecimal tempId = pcRecord.getRecord(i)
						.getField("PROD_CLS_ID")
						.getNumber();
				BigDecimal tempColorId = pcRecord.getRecord(i)
						.getField("COLOR_ID")
						.getNumber();
				String tempEdition = pcRecord.getRecord(i)
						.getField("EDITION")
						.getString();
				BigDecimal sId = prodClsId;
				// A line matches only when class, colour and edition are all equal. The edition is
				// compared with equals, so a null edition on a stored line would fail here.
				if ((tempId.compareTo(sId) == 0)
						&& (tempColorId.compareTo(colorId) == 0)
						&& tempEdition.equals(edition)) {
					resultRecord = (Record) pcRecord.getRecord(i).clone();
					break;
				}
			}
		} else {
			try {
				PurchaseContract purchaseContract = (PurchaseContract) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(PurchaseContract.class);
				VariantHolder getResultSetsH = new VariantHolder();
				VariantHolder getExceptionH = new VariantHolder();
				getResultSetsH.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						null, null, };
				if (purchaseContract.get(new Object[] { ownerId, billId },
						getResultSetsH, getExceptionH)) {
					resultSets = (RecordSet[]) getResultSetsH.value;
					contractCache.put(billId, resultSets);
					pcRecord = resultSets[2];
					for (int i = 0; i < pcRecord.recordCount(); i++) {
						BigDecimal tempId = pcRecord
								.getRecord(i)
								.getField("PROD_CLS_ID")
								.getNumber();
						BigDecimal tempColorId = pcRecord
								.getRecord(i)
								.getField("COLOR_ID")
								.getNumber();
						String tempEdition = pcRecord.getRecord(i).getField(
								"EDITION")
								.getString();
						BigDecimal sId = prodClsId;
						if ((tempId.compareTo(sId) == 0)
								&& (tempColorId.compareTo(colorId) == 0)
								&& tempEdition.equals(edition)) {
							resultRecord = (Record) pcRecord.getRecord(i)
									.clone();
							break;
						}
					}
				} else {
					throw new Exception((String) getExceptionH.value);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		if (resultRecord == null) {
			resultSets = (RecordSet[]) contractCache.get(billId);
			pdRecord = resultSets[0];
			Record pdBillRecord = pdRecord.getRecord(0);
			rtnRecord = resultSets[2];
			RecordFormat pdForamt = (RecordFormat) rtnRecord.getRecord(0)
					.getFormat().clone();
			resultRecord = new Record(pdForamt);
			BigDecimal vendId = pdBillRecord.getField("VENDER_ID")
					.getNumber();
			String prodCode = BoolStr.getBoolean(pdBillRecord.getField(
					"IS_CMS").getString()) ? "CM" : BoolStr
					.getBoolean(pdBillRecord.getField("IS_SPOT").getString()) ? "SP"
					: "FT";
			String pscType = pdBillRecord.getField("PSC_TYPE").getString();
			VariantHolder getRateAndTaxRateH = new VariantHolder();
			ProductClass productClass = (ProductClass) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(ProductClass.class);
			VariantHolder getProductClassH = new VariantHolder();
			// Colour lines are always looked up by class. Unlike loadProductRecord, this method
			// fetches the price, rate and retail price on every call, without the last* cache.
			getProductClassH.value = new TransientRecordSet[] {
					new TransientRecordSet(), null, };
			if (productClass.get(prodClsId, getProductClassH,
					getRateAndTaxRateH)) {
				resultSets = (RecordSet[]) getProductClassH.value;
				pcRecord = resultSets[0];
				Record ProdClassRecord = pcRecord.getRecord(0);
				resultRecord.copyFrom(ProdClassRecord, null);
			} else {
				throw new Exception((String) getRateAndTaxRateH.value);
			}
			PurchasePrice purchasePrice = (PurchasePrice) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(PurchasePrice.class);
			VariantHolder getPriceH = new VariantHolder();
			getPriceH.value = new PriceValue();
			if (!purchasePrice.get(null, vendId, prodCode, pscType, prodClsId,
					getPriceH, getRateAndTaxRateH)) {
				if (!allowMissingPrice) {
					throw new Exception((String) getRateAndTaxRateH.value);
				}
				((PriceValue) getPriceH.value).prodClsId = prodClsId;
				((PriceValue) getPriceH.value).unitPrice = BigDecimal.ZERO;
				((PriceValue) getPriceH.value).discountRate = BigDecimal.ONE;
				((PriceValue) getPriceH.value).finalPrice = BigDecimal.ZERO;
				((PriceValue) getPriceH.value).taxRate = defaultTaxRate;
			}
			PsRtRate psRtRate = (PsRtRate) new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(PsRtRate.class);
			VariantHolder getRateHTemp = new VariantHolder();
			if (!psRtRate.getByVendee(null, vendId, pscType, prodClsId,
					getRateHTemp, getRateAndTaxRateH)) {
				throw new Exception((String) getRateAndTaxRateH.value);
			}
			BigDecimal saleOrgId, vWareId;
			if (billType.equals("R")) {
				saleOrgId = vendId;
				vWareId = pdBillRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID
						: pdBillRecord.getField("VDR_WAREH_ID").getNumber();
			} else {
				saleOrgId = pdBillRecord.getField("UNIT_ID")
						.getNumber();
				vWareId = pdBillRecord.getField("VDE_WAREH_ID")
						.isNull() ? Global.GLOBAL_ID : pdBillRecord.getField(
						"VDE_WAREH_ID").getNumber();
			}
			VariantHolder getPriceTemp = new VariantHolder();
			RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
			// The boolean result is not checked. When no retail price is returned, getPriceTemp
			// stays null and MK_UNIT_PRICE is left unset.
			retailPrice.get(saleOrgId, vWareId, "PB",
					prodClsId, getPriceTemp, getRateAndTaxRateH);
			// A null return rate is stored as 1, the same rule loadProductRecord applies.
			if ((getRateHTemp.value == null)) {
				resultRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
			} else {
				resultRecord.getField("RTNA_RATE").setNumber(
						(BigDecimal) getRateHTemp.value);
			}
			resultRecord.getField("UNIT_PRICE").setNumber(
					((PriceValue) getPriceH.value).unitPrice);
			resultRecord.getField("DISC_RATE").setNumber(
					((PriceValue) getPriceH.value).discountRate);
			resultRecord.getField("FNL_PRICE").setNumber(
					((PriceValue) getPriceH.value).finalPrice);
			resultRecord.getField("TAX_RATE").setNumber(
					((PriceValue) getPriceH.value).taxRate);
			if (getPriceTemp.value != null) {
				resultRecord.getField("MK_UNIT_PRICE").setNumber(
						((PriceValue) getPriceTemp.value).finalPrice);
			}
			// A newly built colour line starts with zero boxes.
			resultRecord.getField("BOX").setNumber(
					BigDecimal.ZERO);
		}
		return resultRecord;
	}
}
