package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

public class RetailPromotionCalculatorWaiter implements RetailPromotionCalculatorHome {
	private StorageDataSet promoItems;
	private StorageDataSet groupRow;
	private StorageDataSet lineItems;
	private RecordSet counterRecords = null;
	private RecordSet existingPromotions = null;
	private RecordSet cachedRecords = null;
	private RecordSet brandRecords = null;
	private BigDecimal shopId = null;
	private String channelCode = null;
	private String brandId = null;
	private Date docDate = null;
	private Date fiscalDate = null;
	private String brandKeyType = null;
	private boolean adjustDrLimit = false;
	private String dateField = null;
	private String customerClass = null;
	private boolean initialized = false;
	private String channel = null;
	private RoundUnit roundUnit = null;

	private void calculateLineValues() {
		String brandId = lineItems.getString("BRAND_ID");

		BigDecimal qty = lineItems.getBigDecimal("QTY");
		BigDecimal unitPrice = lineItems.getBigDecimal("UNIT_PRICE");
		// VAL uses the final price and is the only value given to roundUnit; the other values are
		// rounded half-up to two places.
		BigDecimal value = lineItems.getBigDecimal("FNL_PRICE").multiply(qty);
		BigDecimal value4 = unitPrice.multiply(qty);
		BigDecimal value2 = lineItems.getBigDecimal("ORG_FNL_PRICE").multiply(
				qty);
		// When the VIP rate equals the original rate the original final value is reused, so the
		// stored final price is kept instead of unit price times rate. The SGL and WHL values
		// below follow the same rule.
		BigDecimal value3 = lineItems
				.getBigDecimal("ORG_DISC_RATE")
				.compareTo(lineItems.getBigDecimal("VIP_DISC_RATE")) == 0 ? value2
				: unitPrice.multiply(lineItems.getBigDecimal("VIP_DISC_RATE"))
						.multiply(qty);
		BigDecimal value6 = lineItems
				.getBigDecimal("ORG_DISC_RATE")
				.compareTo(lineItems.getBigDecimal("SGL_DISC_RATE")) == 0 ? value2
				: unitPrice.multiply(lineItems.getBigDecimal("SGL_DISC_RATE"))
						.multiply(qty);
		BigDecimal value5 = lineItems
				.getBigDecimal("ORG_DISC_RATE")
				.compareTo(lineItems.getBigDecimal("WHL_DISC_RATE")) == 0 ? value2
				: unitPrice.multiply(lineItems.getBigDecimal("WHL_DISC_RATE"))
						.multiply(qty);

		if (roundUnit != null) {
			value = roundUnit.round(value);
		}

		lineItems.setBigDecimal("LST_VAL", value4.setScale(2,
				BigDecimal.ROUND_HALF_UP));
		lineItems.setBigDecimal("ORG_VAL", value2.setScale(2,
				BigDecimal.ROUND_HALF_UP));
		lineItems.setBigDecimal("VIP_VAL", value3.setScale(2,
				BigDecimal.ROUND_HALF_UP));
		lineItems.setBigDecimal("SGL_VAL", value6.setScale(2,
				BigDecimal.ROUND_HALF_UP));
		lineItems.setBigDecimal("WHL_VAL", value5.setScale(2,
				BigDecimal.ROUND_HALF_UP));
		lineItems.setBigDecimal("VAL", value);

		// MAIN_BRAND_ID is filled only once; if the brand is not in brandRecords it becomes an
		// empty string, so the next call does not look it up again.
		if (lineItems.isNull("MAIN_BRAND_ID") && brandId.length() > 0) {
			String brandId2 = "";
			int r = brandRecords.locate(0, "BRAND_ID", brandId, 0);

			if (r >= 0) {
				brandId2 = brandRecords.getRecord(r).getField("MAIN_BRAND_ID")
						.getString();
			}

			lineItems.setString("MAIN_BRAND_ID", brandId2);
		}

		if (lineItems.isNull("SHOP_BRAND_ID")) {
			String brandId2 = this.brandId;

			// In a mall, a line sold at another counter takes that counter's brand
			if (channelCode.equals("ML")) {
				BigDecimal counterId = lineItems.getBigDecimal("COUNTER_ID");

				// A line on the shop's own counter keeps the shop brand.
				if (shopId.compareTo(counterId) != 0) {
					int r = counterRecords.locate(0, "SHOP_ID", counterId, 0);

					if (r >= 0) {
						brandId2 = counterRecords.getRecord(r).getField(
								"BRAND_ID").getString();
					}
				}
			}

			// SHOP_BRAND_ID stays null when no brand is found, so the lookup is repeated on the
			// next call.
			if (brandId2 != null && brandId2.length() > 0) {
				lineItems.setString("SHOP_BRAND_ID", brandId2);
			}
		}

		lineItems.post();
	}

	private void resetLinePrices() {
		lineItems.setBigDecimal("UNIT_PRICE", lineItems
				.getBigDecimal("ORG_UNIT_PRICE"));

		// For a CM customer the VIP rate applies and also becomes the single rate; otherwise every
		// rate returns to the original rate.
		if (customerClass.equals("CM")) {
			lineItems.setBigDecimal("DISC_RATE", lineItems
					.getBigDecimal("VIP_DISC_RATE"));

			if (lineItems.getBigDecimal("VIP_DISC_RATE").compareTo(
					lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
				lineItems.setBigDecimal("FNL_PRICE", lineItems
						.getBigDecimal("ORG_FNL_PRICE"));
			} else {
				// For example, 200 at a VIP rate of 0.8 gives a final price of 160.
				lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal(
						"ORG_UNIT_PRICE").multiply(
						lineItems.getBigDecimal("VIP_DISC_RATE")));
			}

			lineItems.setBigDecimal("SGL_DISC_RATE", lineItems
					.getBigDecimal("VIP_DISC_RATE"));
		} else {
			lineItems.setBigDecimal("DISC_RATE", lineItems
					.getBigDecimal("ORG_DISC_RATE"));
			lineItems.setBigDecimal("FNL_PRICE", lineItems
					.getBigDecimal("ORG_FNL_PRICE"));

			lineItems.setBigDecimal("SGL_DISC_RATE", lineItems
					.getBigDecimal("ORG_DISC_RATE"));
			lineItems.setBigDecimal("VIP_DISC_RATE", lineItems
					.getBigDecimal("ORG_DISC_RATE"));
		}

		lineItems.setBigDecimal("WHL_DISC_RATE", lineItems
				.getBigDecimal("SGL_DISC_RATE"));
		// LINKS is cleared and the values are recalculated, which also posts the row.
		lineItems.setAssignedNull("LINKS");
		calculateLineValues();
	}

	private void loadValidPolicies(BigDecimal retailerId) throws Exception {
		// Existing promotions are loaded first, and only policies not already among them follow.
		promoItems.empty();
		fillPromotionRows(promoItems, existingPromotions);

		RetailPromotionPolicyHome home = (RetailPromotionPolicyHome) WaiterFactory
				.getWaiter(RetailPromotionPolicyHome.class);
		VariantHolder vPolicys = new VariantHolder();
		vPolicys.value = new RecordSet();
		VariantHolder vReason = new VariantHolder();

		// DOC_DATE, in any case, selects the document date; any other value uses the fiscal date.
		if (!home.listValidPolicy(retailerId, dateField
				.equalsIgnoreCase("DOC_DATE") ? docDate : fiscalDate, vPolicys,
				vReason)) {
			throw new Exception((String) vReason.value);
		}

		cachedRecords = (RecordSet) vPolicys.value;

		Record row;

		// Skip policies that are already among the existing promotions
		for (int i = cachedRecords.recordCount() - 1; i >= 0; i--) {
			row = cachedRecords.getRecord(i);

			int r = existingPromotions.locate(0,
					new String[] { "RETAILER_ID", "TPP_NUM", "LINE_NUM" },
					new Object[] { row.getField("RETAILER_ID").getNumber(),
							row.getField("TPP_NUM").getString(),
							row.getField("LINE_NUM").getNumber() },
					0);

			if (r >= 0) {
				cachedRecords.delete(i);
			}
		}

		fillPromotionRows(promoItems, cachedRecords);
	}

	private void fillPromotionRows(StorageDataSet sds, RecordSet recordSet) {
		for (int i = 0; i < recordSet.recordCount(); i++) {
			Record row = recordSet.getRecord(i);

			sds.insertRow(false);
			sds.setBigDecimal("RETAILER_ID", row.getField("RETAILER_ID")
					.getNumber());
			sds.setString("TPP_NUM", row.getField("TPP_NUM").getString());
			sds.setString("TPP_NAME", row.getField("TPP_NAME").getString());

			String type;

			sds.setString("TPP_TYPE", type = row.getField("TPP_TYPE")
					.getString());
			// TPP_TYPE must have at least two characters: the first becomes TPP_KIND and the
			// second TPP_PROP.
			sds.setString("TPP_KIND", type.substring(0, 1));
			sds.setString("TPP_PROP", type.substring(1, 2));

			String brandId = null;

			if (!row.getField("BRAND_ID").isNull()) {
				brandId = row.getField("BRAND_ID").getString();
				sds.setString("BRAND_ID", brandId);
			}

			sds.setString("CUST_SCP", row.getField("CUST_SCP").getString());
			sds.setString("CUST_LMT", row.getField("CUST_LMT").getString());
			sds.setString("CUST_GRD", row.getField("CUST_GRD").getString());

			if (!row.getField("CUST_GR_TIMES").isNull()) {
				sds.setBigDecimal("CUST_GR_TIMES", row.getField(
						"CUST_GR_TIMES").getNumber());
			}

			sds.setString("ACT_FML", row.getField("ACT_FML").getString());

			if (!row.getField("FROM_TIME").isNull()) {
				sds.setTime("FROM_TIME", new Time(row.getField("FROM_TIME")
						.getTime().getTime()));
			}

			if (!row.getField("TO_TIME").isNull()) {
				sds.setTime("TO_TIME", new Time(row.getField("TO_TIME")
						.getTime().getTime()));
			}

			// TPP_PARM holds "column=value" pairs separated by '|'
			String[] parms = row.getField("TPP_PARM").getString()
					.split("\\|");

			for (int j = 0; j < parms.length; j++) {
				String[] parm = parms[j].split("=");

				// Pairs without '=', or with an empty name or value, are skipped, so "A=|B" leaves
				// A unset.
				if ((parm.length <= 1) || (parm[0].length() <= 0)
						|| (parm[1].length() <= 0)) {
					continue;
				}

				String fieldName = parm[0];
				String aval = parm[1];
				// Only text (16) and BigDecimal (10) columns take a value; any other column type
				// ignores its pair, and a name with no matching column fails here.
				int type2 = sds.getColumn(fieldName).getDataType();

				if (type2 == 16) {
					sds.setString(fieldName, aval);
				} else if (type2 == 10) {
					sds.setBigDecimal(fieldName, new BigDecimal(aval));
				}
			}

			// When enabled, a positive DR_LM is raised by a tiny fraction, so 100 becomes just
			// above 100.0001; zero or negative limits stay as they are.
			if (adjustDrLimit
					&& sds.getBigDecimal("DR_LM").compareTo(BigDecimal.ZERO) > 0) {
				sds.setBigDecimal("DR_LM", sds.getBigDecimal("DR_LM").add(
						new BigDecimal(0.0001)));
			}

			// Restrict every product code of a brand-bound policy to that brand
			if ((brandId != null) && (brandId.length() > 0)
					&& (!initialized || !channel.equalsIgnoreCase("SH"))) {
				String prodCode = sds.getString("PROD_CODE");
				StringBuffer buf = new StringBuffer();
				// PROD_CODE is split on '+' into groups and each group on ';' into alternatives,
				// and the separators are written back in the same places.
				String[] eProdCodes = prodCode.split("\\+");

				for (int j = 0; j < eProdCodes.length; j++) {
					if (j > 0) {
						buf.append('+');
					}

					String[] synProdCodes = eProdCodes[j].split(";");

					for (int k = 0; k < synProdCodes.length; k++) {
						if (k > 0) {
							buf.append(';');
						}

						// A non-empty code gets ':' and the brand condition, so "A;B" becomes
						// "A:BRAND_ID@x;B:BRAND_ID@x"; an empty code gets only "BRAND_ID@x".
						if (synProdCodes[k].length() > 0) {
							buf.append(synProdCodes[k]);
							buf.append(':');
						}

						buf
								.append((brandKeyType
										.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID@"
										: "BRAND_ID@")
										+ brandId);
					}
				}

				sds.setString("PROD_CODE", buf.toString());
			}

			sds.setString("VALID", "T");
			sds.post();
		}

		// The sort is set after all rows are posted, so rows come out by kind, property, PU_QTY
		// and PU_VAL.
		sds.setSort(new SortDescriptor(new String[] { "TPP_KIND", "TPP_PROP",
				"PU_QTY", "PU_VAL" }));
	}
}
