package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class RetailPromotionCalculatorWaiter
		implements RetailPromotionCalculatorHome {
	// DataSets
	private StorageDataSet promoItems = null;
	private StorageDataSet policyRows = null;
	private StorageDataSet groupRow = null;
	private StorageDataSet customerDataSet = null;
	private StorageDataSet lineItems = null;

	private String channelCode = null;
	private String brandId = null;
	private String customerClass = null;
	private String defaultCode = null;

	private boolean initialized = false;
	private PatternedCodeTable codeTable = null;
	private RecordFormat recordFormat = new RecordFormat("@");

	/**
	 * Tries each policy against one cart line and, on the first match, rewrites the line's prices
	 * and discount rates in place. It returns true only when a policy was applied.
	 */
	private boolean applyPromotion(Record record) {
		boolean isFit = false;

		// TPP_KIND and TPP_PROP pairs, tried in this order
		final String mode[][] = {
				{ "S", "R" },
				{ "S", "P" },
				{ "W", "R" },
				{ "W", "P" } };

		// The kind/property pairs are an outer loop, so every "S"/"R" policy is tried before any
		// "S"/"P" one, whatever the dataset order.
		for (int i = 0; i < mode.length; i++) {
			// isFit is not reset per row. A policy type outside the lists below keeps the previous
			// row's result, which is false unless a break already left the loop.
			for (policyRows.first(); policyRows.inBounds(); policyRows.next()) {
				if (!policyRows.getString("TPP_KIND").equals(mode[i][0])
						|| !policyRows.getString("TPP_PROP").equals(mode[i][1]))
					continue;

				String type = policyRows.getString("TPP_TYPE");
				if (type.equals("SR3") || type.equals("SR5")
						|| type.equals("SP3") || type.equals("SP8")
						|| type.equals("WR3") || type.equals("WR5")
						|| type.equals("WP3") || type.equals("WP5")) {
					isFit = matchesCondition(record,
							policyRows.getString("PS_CODE"), "");
				} else if (type.equals("SR4") || type.equals("SP4")
						|| type.equals("WR4") || type.equals("WP4")) {
					isFit = compareByOperator(
							policyRows.getString("PS_PRC_CTRL"),
							record.getField("ORG_FNL_PRICE").getNumber(),
							policyRows.getBigDecimal("PS_PRC"))
							&& matchesCondition(record,
									policyRows.getString("PS_CODE"), "");
				} else if (type.equals("SP2")) {
					isFit = record.getField("PROD_CLS_CODE").getString()
							.equals(policyRows.getString("PROD_CODE"));
				} else if (type.equals("SP6")) {
					isFit = compareByOperator(
							policyRows.getString("PS_PRC_CTRL"),
							record.getField("ORG_FNL_PRICE").getNumber(),
							policyRows.getBigDecimal("CUR_BASE_PRC"))
							&& matchesCondition(record,
									policyRows.getString("PS_CODE"), "");
				} else if (type.equals("SP7")) {
					isFit = compareByOperator(
							policyRows.getString("PS_PRC_CTRL"),
							record.getField("ORG_FNL_PRICE").getNumber(),
							policyRows.getBigDecimal("CUR_PU_VAL"))
							&& matchesCondition(record,
									policyRows.getString("PS_CODE"), "");
				}

				// A fitting policy is still rejected when it has no quantity or sum limit (both at
				// or below zero), when this line's QTY would push CUR_PS_QTY past MAX_PS_QTY, or
				// when the sum quota is used up. Rejected rows fall through to the next policy.
				if (isFit) {
					if ((policyRows.getBigDecimal("MAX_PS_QTY").compareTo(
							BigDecimal.ZERO) <= 0 && policyRows.getBigDecimal(
							"MAX_PS_SUM").compareTo(BigDecimal.ZERO) <= 0)
							|| (policyRows.getBigDecimal("MAX_PS_QTY")
									.compareTo(BigDecimal.ZERO) > 0 && policyRows
									.getBigDecimal("MAX_PS_QTY")
									.subtract(
											policyRows
													.getBigDecimal("CUR_PS_QTY"))
									.subtract(
											record.getField("QTY").getNumber())
									.compareTo(BigDecimal.ZERO) < 0)
							|| (policyRows.getBigDecimal("MAX_PS_SUM")
									.compareTo(BigDecimal.ZERO) > 0 && policyRows
									.getBigDecimal("MAX_PS_SUM")
									.subtract(
											policyRows
													.getBigDecimal("CUR_PS_SUM"))
									.compareTo(BigDecimal.ZERO) <= 0)) {
						isFit = false;
						continue;
					}

					// CUR_PS_QTY grows on every applied line, including sum-limited policies, so
					// the quantity check above sees all earlier lines.
					policyRows.setBigDecimal(
							"CUR_PS_QTY",
							policyRows.getBigDecimal("CUR_PS_QTY").add(
									record.getField("QTY").getNumber()));

					if (type.equals("SR5") || type.equals("SP8")
							|| type.equals("WR5") || type.equals("WP5")) {
						/* SR5, SP8, WR5, WP5 */
						record.getField("UNIT_PRICE").setNumber(
								record.getField("ORG_UNIT_PRICE").getNumber());

						record.getField("DISC_RATE").setNumber(
								policyRows.getBigDecimal("ADT_DISC_RATE"));
						record.getField("FNL_PRICE").setNumber(
								record.getField("ORG_UNIT_PRICE").getNumber()
										.multiply(
												record.getField("DISC_RATE")
														.getNumber())
										.setScale(4, RoundingMode.HALF_UP));
					} else {
						// A quantity-limited policy sets a fixed per-unit price of ADT_VAL /
						// PS_QTY, e.g. 100 / 2 = 50.0000.
						if (policyRows.getBigDecimal("MAX_PS_QTY").compareTo(
								BigDecimal.ZERO) > 0) {
							record.getField("FNL_PRICE")
									.setNumber(
											policyRows
													.getBigDecimal("ADT_VAL")
													.divide(
															policyRows
																	.getBigDecimal("PS_QTY"),
															4,
															RoundingMode.HALF_UP));
						} else {
							// With a sum limit, only the part of the line within the remaining
							// quota is discounted, and the rest stays at the original price. E.g.
							// price 50, QTY 3 gives amount 150. A quota of 200 with 100 used
							// leaves 100 to discount, and ADT_VAL 80 over PS_SUM 100 turns that
							// into 80. Adding back 50 gives 130, so FNL_PRICE = 130 / 3 = 43.3333.
							BigDecimal unitPrice = record.getField(
									"ORG_FNL_PRICE").getNumber();
							BigDecimal amount = unitPrice.multiply(
									record.getField("QTY").getNumber()).setScale(2,
									RoundingMode.HALF_UP);
							BigDecimal applAmount = policyRows.getBigDecimal(
									"MAX_PS_SUM").subtract(
									policyRows.getBigDecimal("CUR_PS_SUM"));

							if (amount.compareTo(applAmount) <= 0) {
								applAmount = amount;
							}

							BigDecimal newAmount = applAmount.multiply(
									policyRows.getBigDecimal("ADT_VAL"))
									.divide(policyRows.getBigDecimal("PS_SUM"),
											2, RoundingMode.HALF_UP);

							if (applAmount.compareTo(amount) < 0) {
								newAmount = newAmount.add(amount
										.subtract(applAmount));
							}

							// QTY must be nonzero here or the division throws.
							record.getField("FNL_PRICE").setNumber(
									newAmount.divide(
											record.getField("QTY").getNumber(),
											4, RoundingMode.HALF_UP));

							policyRows.setBigDecimal("CUR_PS_SUM", policyRows
									.getBigDecimal("CUR_PS_SUM").add(
											applAmount));
						}
						// A zero list price cannot yield a ratio, so the final price becomes the
						// unit price and the rate is 1.
						if (record.getField("ORG_UNIT_PRICE").getNumber()
								.compareTo(BigDecimal.ZERO) != 0) {
							record.getField("UNIT_PRICE").setNumber(
									record.getField("ORG_UNIT_PRICE")
											.getNumber());

							// The rate is rounded to the DISC_RATE column's own scale so it stores
							// without further rounding.
							record.getField("DISC_RATE")
									.setNumber(
											(record.getField("UNIT_PRICE")
													.getNumber()
													.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE
													: record
															.getField(
																	"FNL_PRICE")
															.getNumber()
															.divide(
																	record.getField(
																			"UNIT_PRICE")
																			.getNumber(),
																	lineItems
																			.getColumn(
																					"DISC_RATE")
																			.getScale(),
																	RoundingMode.HALF_UP));
						} else {
							record.getField("UNIT_PRICE").setNumber(
									record.getField("FNL_PRICE").getNumber());
							record.getField("DISC_RATE").setNumber(
									BigDecimal.ONE);
						}
					}

					// For "CM" the VIP rate keeps the line's original rate; every other class
					// takes the promotional rate.
					if (customerClass.equals("CM")) {
						record.getField("VIP_DISC_RATE").setNumber(
								record.getField("ORG_DISC_RATE").getNumber());
					} else {
						record.getField("VIP_DISC_RATE").setNumber(
								record.getField("DISC_RATE").getNumber());
					}
					record.getField("SGL_DISC_RATE").setNumber(
							record.getField("DISC_RATE").getNumber());
					record.getField("WHL_DISC_RATE").setNumber(
							record.getField("DISC_RATE").getNumber());

					record.getField("RT_MODE").setString("PS");

					break;
				}
			}

			// policyRows is still on the matched row because the inner loop broke there, so
			// PLCY_ID belongs to the applied policy.
			if (isFit) {
				record.getField("GROUP_ID").setNumber(
						policyRows.getBigDecimal("PLCY_ID"));
				break;
			}
		}

		return isFit;
	}

	/**
	 * Adds a line to lineItems, merging it into an equal existing line when the user added it, and
	 * then reprices the cart. On return the cursor is on the affected line.
	 */
	private void addCartRecord(Record record, boolean isAddedByUser) {

		// A promotion is only attempted for lines in the global group that are already "PS" or
		// have a positive quantity. Returns and grouped lines keep their mode.
		if (record.getField("GROUP_ID").getNumber()
				.compareTo(Global.GLOBAL_ID) == 0
				&& (record.getField("RT_MODE").getString().equals("PS") || record
						.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
			if (applyPromotion(record)) {
				record.getField("RT_MODE").setString("PS");
			} else if (record.getField("RT_MODE").getString().equals("PS")) {
				record.getField("RT_MODE").setString("NM");
			}
		}

		boolean fMerge = false;

		if (isAddedByUser) {
			// Lines merge only when all these columns agree. COUNTER_ID joins the key only for
			// channel "ML", and BKS_MODE only when set.
			String column = "PROD_ID;ORG_UNIT_PRICE;ORG_DISC_RATE;RT_MODE;SELLER_ID;GROUP_ID";

			if (channelCode.equals("ML")) {
				column += ";COUNTER_ID";
			}

			if (!record.getField("BKS_MODE").isNull()) {
				column += ";BKS_MODE";
			}

			DataRow key = new DataRow(lineItems, column.split(";"));

			if (channelCode.equals("ML")) {
				key.setBigDecimal("COUNTER_ID", record
						.getField("COUNTER_ID").getNumber());
			}

			key.setBigDecimal("PROD_ID", record.getField("PROD_ID")
					.getNumber());
			key.setBigDecimal("ORG_UNIT_PRICE", record
					.getField("ORG_UNIT_PRICE").getNumber());
			key.setBigDecimal("ORG_DISC_RATE", record
					.getField("ORG_DISC_RATE").getNumber());
			key.setString("RT_MODE", record.getField("RT_MODE").getString());
			if (!record.getField("BKS_MODE").isNull()) {
				key.setString("BKS_MODE", record.getField("BKS_MODE")
						.getString());
			}
			key.setBigDecimal("SELLER_ID", record.getField("SELLER_ID")
					.getNumber());
			key.setBigDecimal("GROUP_ID", record.getField("GROUP_ID")
					.getNumber());

			lineItems.first();
			// Locate the first match (32), then the next ones (2), skipping lines
			// with a negative quantity or with links
			for (fMerge = lineItems.locate(key, 32); fMerge
					&& (lineItems.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) < 0 || lineItems
							.getBigDecimal("LINKS").compareTo(BigDecimal.ZERO) > 0); fMerge = lineItems
					.locate(key, 2)) {
			}
		}

		// QTY is merged only for global-group lines. Any other line always becomes a new row at
		// the end.
		if (record.getField("GROUP_ID").getNumber()
				.compareTo(Global.GLOBAL_ID) == 0
				&& fMerge) {
			lineItems.setBigDecimal("QTY", lineItems.getBigDecimal("QTY").add(
					record.getField("QTY").getNumber()));
		} else {
			lineItems.last();
			lineItems.insertRow(false);
			DataSetHelper.loadRowFromRecord(lineItems, record, true);
		}

		calculateLineValues();

		// Non-promotion lines trigger a full reprice. The order of discount steps differs by
		// customer class and decides which discount is applied on top of which.
		if (!lineItems.getString("RT_MODE").equals("PS")) {
			resetLinePrices();

			if (customerClass.equals("CM")) {
				applyDiscountRates(true);
				calculateDiscounts();
				calculateRetailPromotion();
			} else if (customerClass.equals("SP")) {
				calculateDiscounts();
				applyDiscountRates(false);
				calculateRetailPromotion();
			} else if (customerClass.equals("WP")) {
				calculateDiscounts();
				calculateRetailPromotion();
				applyDiscountRates(false);
			}

			// Runs last so that lines whose promotion no longer resolves are split and re-added as
			// normal lines.
			expandPromotionRows();
		} else {
			// A promoted line only forces a recalculation when a "W" policy with PS_INCLD "T"
			// exists.
			DataRow key = new DataRow(promoItems, new String[] { "TPP_KIND",
					"PS_INCLD" });
			key.setString("TPP_KIND", "W");
			key.setString("PS_INCLD", "T");
			if (promoItems.locate(key, 32)) {
				BigDecimal groupId = lineItems.getBigDecimal("GROUP_ID");
				// The row position and GROUP_ID are saved so the current line is restored after
				// the recalculation.
				long internalRow = lineItems.getInternalRow();

				calculateRetailPromotion();

				if (customerClass.equals("WP")) {
					applyDiscountRates(false);
				}

				lineItems.goToInternalRow(internalRow);
				lineItems.setBigDecimal("GROUP_ID", groupId);
			}
		}
	}

	/**
	 * Prefix match where '_' matches any one character. E.g. "AB_" matches "ABC1" but not "AB". An
	 * empty mask matches anything.
	 */
	private boolean matchesMask(String str, String patten) {
		if (str.length() >= patten.length()) {
			for (int i = 0; i < patten.length(); i++) {
				if (patten.charAt(i) != '_'
						&& patten.charAt(i) != str.charAt(i))
					return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Lines whose negative GROUP_ID equals minus a PLCY_ID are bound to that policy. Those still
	 * negative afterwards are reverted to normal pricing and re-added one unit at a time.
	 */
	private void expandPromotionRows() {
		DataRow locRow = new DataRow(this.policyRows, "PLCY_ID");

		for (lineItems.first(); lineItems.inBounds(); lineItems.next()) {
			if (lineItems.getString("RT_MODE").equals("PS")) {
				locRow.setBigDecimal("PLCY_ID", lineItems.getBigDecimal(
						"GROUP_ID").negate());
				if (policyRows.locate(locRow, 32)) {
					lineItems.setBigDecimal("GROUP_ID",
							policyRows.getBigDecimal("PLCY_ID"));
				}
			}
		}

		ArrayList<Record> records = new ArrayList<Record>();

		// There is no next() after deleteRow, since the delete already moves the cursor to the
		// following row.
		for (lineItems.first(); lineItems.inBounds();) {
			if (lineItems.getString("RT_MODE").equals("PS")
					&& lineItems.getBigDecimal("GROUP_ID").compareTo(
							BigDecimal.ZERO) < 0) {
				Record record = new Record(this.recordFormat);
				DataRow row = new DataRow(lineItems);
				lineItems.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, record);

				record.getField("RT_MODE").setString("NM");
				record.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);

				record.getField("UNIT_PRICE").setNumber(
						record.getField("ORG_UNIT_PRICE").getNumber());
				record.getField("DISC_RATE").setNumber(
						record.getField("ORG_DISC_RATE").getNumber());
				record.getField("FNL_PRICE").setNumber(
						record.getField("ORG_FNL_PRICE").getNumber());

				record.getField("VIP_DISC_RATE").setNumber(
						record.getField("DISC_RATE").getNumber());
				record.getField("SGL_DISC_RATE").setNumber(
						record.getField("DISC_RATE").getNumber());
				record.getField("WHL_DISC_RATE").setNumber(
						record.getField("DISC_RATE").getNumber());

				// Expand By Quantity
				for (BigDecimal i = BigDecimal.ZERO; i.compareTo(record
						.getField("QTY").getNumber()) < 0; i = i
						.add(BigDecimal.ONE)) {
					record.getField("QTY")
							.setNumber(
									(i.compareTo(record.getField("QTY")
											.getNumber().subtract(BigDecimal.ONE)) <= 0) ? BigDecimal.ONE
											: record.getField("QTY")
													.getNumber()
													.subtract(i));
					records.add(record);
				}

				lineItems.deleteRow();
			} else {
				lineItems.next();
			}
		}

		// Re-adding happens after the scan so the loop does not see rows it inserts. Passing false
		// prevents merging, keeping each unit a separate line.
		for (int i = 0; i < records.size(); i++) {
			addCartRecord(records.get(i), false);
		}
	}

	/**
	 * Pattern grammar: '+' and ';' separate alternatives, ':' joins conditions that must all hold,
	 * "COLUMN@masks" names the column (default PROD_CLS_CODE), and ',' separates alternative
	 * masks. The line matches when the first pattern holds (an empty one counts as true) and the
	 * second does not.
	 */
	private boolean matchesCondition(Object object, String strBCep,
			String strECep) {
		// First pass: include patterns; second pass: exclude patterns
		boolean middleResult = true;
		boolean innerResult = false;
		for (int k = 0; k < 2; k++) {
			String pattern = (k == 0 ? strBCep : strECep).trim();

			if (pattern.length() == 0) {
				if (k == 0)
					continue;
				else
					break;
			}

			boolean patternResult = false;

			for (String subPattern : pattern.split("\\+")) {
				subPattern = subPattern.trim();

				if (subPattern.length() == 0)
					continue;

				boolean partGotResult = false;
				for (String str : subPattern.split(";")) {
					str = str.trim();

					if (str.startsWith("*"))
						str = str.substring(1);

					if (str.startsWith("("))
						str = str.substring(1);

					if (str.endsWith(")"))
						str = str.substring(0, str.length() - 1);

					if (str.length() == 0)
						continue;

					boolean spGotResult = true;
					String[] eps = str.split(":");
					for (String ep : eps) {
						ep = ep.trim();
						// An empty condition ends the ':' chain, keeping the result reached so
						// far.
						if (ep.length() == 0) {
							break;
						}

						String[] names = ep.split("@");
						String pc = "";
						String rn = "";

						if (names.length == 1) {
							pc = "PROD_CLS_CODE";
							rn = names[0];
						} else if (names.length > 1) {
							pc = names[0];
							rn = names[1];
						}

						boolean itemResult = false;

						for (String mask : rn.split(",")) {
							mask = mask.trim();

							if (mask.length() == 0)
								continue;

							// "#" stands in when the column is missing or of another type, so only
							// masks accepting it can match.
							String value = "#";

							if (object instanceof ReadRow) {
								Column col = ((ReadRow) object)
										.hasColumn(pc);
								if (col != null) {
									// 16: string column, 10: decimal column
									if (col.getDataType() == 16) {
										value = ((ReadRow) object)
												.getString(pc);
									} else if (col.getDataType() == 10) {
										value = ((ReadRow) object)
												.getBigDecimal(pc)
												.toPlainString();
									}
								}
							} else if (object instanceof Record) {
								RecordField field = ((Record) object)
										.getField(pc);
								if (field != null) {
									// 22 and 21: text fields, 1: number field
									if (field.getFormat().getType() == 22
											|| field.getFormat().getType() == 21) {
										value = field.getString();
									} else if (field.getFormat().getType() == 1) {
										value = field.getNumber()
												.toPlainString();
									}
								}
							}

							if (matchesMask(value, mask)) {
								itemResult = true;
								break;
							}
						}

						spGotResult = spGotResult && itemResult;

						if (!spGotResult) {
							break;
						}
					}

					if (spGotResult) {
						partGotResult = true;
						break;
					}
				}

				if (partGotResult) {
					patternResult = true;
					break;
				}
			}

			if (k == 0) {
				middleResult = patternResult;
			} else {
				innerResult = patternResult;
			}
			if (!middleResult) {
				break;
			}
		}

		return middleResult && !innerResult;
	}

	/**
	 * Writes cart totals from the first row's running sums into customerDataSet. customerClass
	 * must be "CM", "SP" or "WP", or the discount values stay null.
	 */
	private void computeTotals() {
		// The pending edit is posted so the running sums include it. The cursor row is restored
		// before returning.
		lineItems.post();
		int row = lineItems.getRow();

		lineItems.first();
		BigDecimal qTtlQty = lineItems.getBigDecimal("QTY_ADD_UP");

		BigDecimal qTtlVal = lineItems.getBigDecimal("VAL_ADD_UP");
		BigDecimal qTtlLstPrc = lineItems.getBigDecimal("LST_VAL_ADD_UP");

		BigDecimal com = lineItems.getBigDecimal("LST_VAL_ADD_UP").subtract(
				lineItems.getBigDecimal("ORG_VAL_ADD_UP"));

		BigDecimal vip = null;
		BigDecimal sgl = null;
		BigDecimal whl = null;

		if (customerClass.equals("CM")) {
			// Org - VIP
			vip = lineItems.getBigDecimal("ORG_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("VIP_VAL_ADD_UP"));
			// VIP - SGL
			sgl = lineItems.getBigDecimal("VIP_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("SGL_VAL_ADD_UP"));
			// SGL - WHL
			whl = lineItems.getBigDecimal("SGL_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("WHL_VAL_ADD_UP"));
		} else if (customerClass.equals("SP")) {
			// SGL - VIP
			vip = lineItems.getBigDecimal("SGL_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("VIP_VAL_ADD_UP"));
			// Org - SGL
			sgl = lineItems.getBigDecimal("ORG_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("SGL_VAL_ADD_UP"));
			// VIP - WHL
			whl = lineItems.getBigDecimal("VIP_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("WHL_VAL_ADD_UP"));
		} else if (customerClass.equals("WP")) {
			// WHL - VIP
			vip = lineItems.getBigDecimal("WHL_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("VIP_VAL_ADD_UP"));
			// Org - SGL
			sgl = lineItems.getBigDecimal("ORG_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("SGL_VAL_ADD_UP"));
			// SGL - WHL
			whl = lineItems.getBigDecimal("SGL_VAL_ADD_UP").subtract(
					lineItems.getBigDecimal("WHL_VAL_ADD_UP"));
		}

		lineItems.goToRow(row);

		// Round the totals to two decimals
		BigDecimal n_ttl_val = qTtlVal.setScale(2, RoundingMode.HALF_UP);
		BigDecimal n_ttl_lst_val = qTtlLstPrc.setScale(2,
				RoundingMode.HALF_UP);

		BigDecimal n_ttl_com_disc_val = com.setScale(2,
				RoundingMode.HALF_UP);
		BigDecimal n_ttl_vip_disc_val = vip.setScale(2,
				RoundingMode.HALF_UP);
		BigDecimal n_ttl_sgl_disc_val = sgl.setScale(2,
				RoundingMode.HALF_UP);
		BigDecimal n_ttl_whl_disc_val = whl.setScale(2,
				RoundingMode.HALF_UP);

		// Rounding each figure separately can leave a cent gap. E.g. list 100.00 minus discounts
		// 10.00 and 5.00 against a value 85.01 leaves -0.01.
		BigDecimal newSum = n_ttl_lst_val.subtract(n_ttl_com_disc_val)
				.subtract(n_ttl_vip_disc_val).subtract(n_ttl_sgl_disc_val)
				.subtract(n_ttl_whl_disc_val).subtract(n_ttl_val);

		// The residue goes to the last nonzero discount, in the order WHL, SGL, VIP, then COM, so
		// the parts add up to TTL_VAL exactly.
		if (newSum.compareTo(BigDecimal.ZERO) != 0) {
			if (n_ttl_whl_disc_val.compareTo(BigDecimal.ZERO) != 0) {
				n_ttl_whl_disc_val = n_ttl_whl_disc_val.add(newSum);
			} else if (n_ttl_sgl_disc_val.compareTo(BigDecimal.ZERO) != 0) {
				n_ttl_sgl_disc_val = n_ttl_sgl_disc_val.add(newSum);
			} else if (n_ttl_vip_disc_val.compareTo(BigDecimal.ZERO) != 0) {
				n_ttl_vip_disc_val = n_ttl_vip_disc_val.add(newSum);
			} else {
				n_ttl_com_disc_val = n_ttl_com_disc_val.add(newSum);
			}
		}

		this.customerDataSet.setBigDecimal("TTL_QTY", qTtlQty);
		this.customerDataSet.setBigDecimal("TTL_VAL", n_ttl_val);

		this.customerDataSet.setBigDecimal("TTL_LST_VAL", n_ttl_lst_val);

		this.customerDataSet.setBigDecimal("TTL_COM_DISC_VAL",
				n_ttl_com_disc_val);
		this.customerDataSet.setBigDecimal("TTL_VIP_DISC_VAL",
				n_ttl_vip_disc_val);
		this.customerDataSet.setBigDecimal("TTL_SGL_DISC_VAL",
				n_ttl_sgl_disc_val);
		this.customerDataSet.setBigDecimal("TTL_WHL_DISC_VAL",
				n_ttl_whl_disc_val);
	}
}
