/*
 * Lets a counter operator set a manual price on the current sales-detail line, or on every line,
 * of a retail document. execute reads the master and detail datasets from the shared data map,
 * loads the shop over RMI (and, for shop type "ML", its active counters), and refuses a line whose
 * final price is already non-zero. It then opens the pricing dialog with the current line's
 * values; the dialog writes the entry back into the same map. execute applies that entry, marks
 * rows with RT_MODE "MP", and runs the private calculateLine before the calculateLine and
 * calculateTotal callbacks from the data map. calculateLine relies on shopRecord, shopType and
 * counterRs being set earlier in execute.
 */
package com.jalratro.crosslink.victor.counterInlet;

import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.counter.client.CounterInlet;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.victor.client.VictorCounterPriceDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * 明细手工定价
 * 
 */
public class VictorCounterPriceInlet extends CounterInlet {
	/**
	 * Shop row fetched in execute; calculateLine reads its BRAND_ID and SHOP_ID, so it must be set
	 * before calculateLine runs.
	 */
	private Record shopRecord;
	/**
	 * Replaced by the fetched SHOP_TYPE; "ML" turns on counter loading and the per-counter brand
	 * lookup.
	 */
	private String shopType = "SS";
	/**
	 * Active counters of an "ML" shop; stays null for other shop types, where calculateLine does
	 * not read it.
	 */
	private RecordSet counterRs;
	private boolean keypadEnabled = false;
	/**
	 * Built from RLB_DETAIL_ROUND_RULE and applied to line values.
	 */
	private RoundUnit detailRoundUnit;
	private String detailRoundRule;

	/**
	 * Returns false when there are no detail rows, when the line's price may not be changed, or
	 * when an exception is shown in an error dialog; otherwise returns true, including when the
	 * pricing dialog is cancelled.
	 */
	@Override
	public boolean execute() {
		try {
			StorageDataSet masterDataSet = (StorageDataSet) this.data
					.get("masterDataSet");
			StorageDataSet detailDataSet = (StorageDataSet) this.data
					.get("detailDataSet");
			if (detailDataSet.rowCount() == 0)
				return false;
			// Seeds the dialog with the current row's pricing fields; the dialog reports the
			// entered values through this same map.
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
			values.put("DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
			values.put("FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
			values.put("QTY", detailDataSet.getBigDecimal("QTY"));
			values.put("VAL", detailDataSet.getBigDecimal("VAL"));
			Variant[] v = { new Variant(), new Variant() };
			BigDecimal maxVal = BigDecimal.ZERO;
			BigDecimal crtVal = BigDecimal.ZERO;
			// Finds the smallest price × quantity over all rows, using FNL_PRICE when UNIT_PRICE
			// is zero. For example, rows 10×2 and (unit 0, final 5)×3 give 20 and 15, so MAX_VAL
			// becomes 15.
			for (int i = 0; i < detailDataSet.getRowCount(); i++) {
				detailDataSet.getVariant("UNIT_PRICE", i, v[0]);
				if(v[0].getBigDecimal().compareTo(BigDecimal.ZERO) == 0){ //若单价=0，用优惠后单价
					detailDataSet.getVariant("FNL_PRICE", i, v[0]);
				}
				detailDataSet.getVariant("QTY", i, v[1]);
				crtVal = v[0].getBigDecimal().multiply(
						v[1].getBigDecimal());

				if (i == 0) {
					maxVal = crtVal;
				} else if (maxVal.compareTo(crtVal) > 0) {
					maxVal = crtVal;
				}
			}
			values.put("MAX_VAL", maxVal);
			if (!detailDataSet.isNull("MPR_RSN")) {
				values.put("MPR_RSN", detailDataSet.getString("MPR_RSN"));
			}
			
			values.put("MAX_VAL", maxVal);
			if (!detailDataSet.isNull("MPR_RSN")) {
				values.put("MPR_RSN", detailDataSet.getString("MPR_RSN"));
			}

			BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
			VariantHolder<Object> backfillData = new VariantHolder<Object>();
			VariantHolder<String> errMsg = new VariantHolder<String>();

			Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Shop.class);

			// The shop call fills slots 0, 1 and 6 of this array; the first record of slot 0 is
			// the shop itself.
			backfillData.value = new RecordSet[7];
			((RecordSet[]) backfillData.value)[0] = new TransientRecordSet();
			((RecordSet[]) backfillData.value)[1] = new TransientRecordSet();
			((RecordSet[]) backfillData.value)[6] = new TransientRecordSet();

			if (!shop.get(shopId, backfillData, errMsg)) {
				throw new Exception(errMsg.value);
			}

			this.shopRecord = ((RecordSet[]) backfillData.value)[0]
					.getRecord(0);
			this.shopType = this.shopRecord.getField("SHOP_TYPE").getString();

			// For "ML" shops, lists counters whose SHOP_STATUS is "A", so calculateLine can take
			// the brand of the line's counter.
			if (this.shopType.equals("ML")) {
				ConditionTree filterTree = new ConditionTree();
				ConditionLeafNode node = new ConditionLeafNode("SHOP_STATUS",
						22, "=");
				node.setString("A");
				filterTree.setRoot(node);
				HashMap<String, Object> filter = new HashMap<String, Object>();
				filter.put("filter", filterTree);

				// Reuses the holder; here listCounter fills a single record set instead of an
				// array.
				backfillData.value = new TransientRecordSet();

				if (!shop.listCounter(shopId, filter, backfillData, errMsg)) {
					throw new Exception(errMsg.value);
				}

				this.counterRs = (RecordSet) backfillData.value;
			}
			// Only a line whose FNL_PRICE is null or zero may be priced by hand. This check runs
			// after the shop lookup, so those remote calls happen even when the line is rejected.
			BigDecimal finalPrice = detailDataSet.getBigDecimal("FNL_PRICE");
			if(finalPrice != null && finalPrice.compareTo(BigDecimal.ZERO) != 0 ){
				JOptionPane.showMessageDialog(this.frame, "当前明细行价格不允许修改，价格为空或者等于0的才允许手工定价！", "明细手工定价", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			this.detailRoundRule = SysParameterHelper
					.getValue("RLB_DETAIL_ROUND_RULE");
			// An empty rule string falls back to "2".
			this.detailRoundUnit = new RoundUnit(
					this.detailRoundRule.length() == 0 ? "2"
							: this.detailRoundRule);

			this.keypadEnabled = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_KEYPAD_ENABLED"));
			values.put("KEYPAD_ENABLED",
					Boolean.valueOf(this.keypadEnabled));
			VariantHolder<Boolean> allOf = new VariantHolder<Boolean>();

			// 暂不设置最低折扣
			BigDecimal minDiscRate = null;
			// Returns true when the user confirms; allOf then says whether the entry goes to every
			// row or only to the current one.
			if (VictorCounterPriceDialog
					.price(this.frame, null, values, minDiscRate, allOf)) {
				Runnable calculateLine = (Runnable) this.data
						.get("calculateLine");

				// For all rows, one input is applied in this priority: UNIT_PRICE, then DISC_RATE,
				// then FNL_PRICE, then DISC_VAL or VAL. The other pricing fields are derived from
				// it for each row.
				if (allOf.value.booleanValue()) {
					detailDataSet.first();
					while (detailDataSet.inBounds()) {
						boolean changed = true;
						boolean fixedVal = false;

						if (values.get("UNIT_PRICE") != null) {
							detailDataSet
									.setBigDecimal(
											"UNIT_PRICE",
											(BigDecimal) values.get("UNIT_PRICE"));
							// Final price = new unit price × the row's own discount rate, e.g. 50
							// × 0.8 = 40.
							detailDataSet
									.setBigDecimal(
											"FNL_PRICE",
											((BigDecimal) values
													.get("UNIT_PRICE"))
													.multiply(detailDataSet
															.getBigDecimal("DISC_RATE")));
						} else if (values.get("DISC_RATE") != null) {
							detailDataSet.setBigDecimal("DISC_RATE",
									(BigDecimal) values.get("DISC_RATE"));
							detailDataSet
									.setBigDecimal(
											"FNL_PRICE",
											detailDataSet
													.getBigDecimal("UNIT_PRICE")
													.multiply(
															(BigDecimal) values
																	.get("DISC_RATE")));
						} else if (values.get("FNL_PRICE") != null) {
							BigDecimal fnlPrice = (BigDecimal) values
									.get("FNL_PRICE");

							// With no list price, the entered final price becomes the unit price
							// at rate 1. Otherwise rate = final / unit, rounded half-up to the
							// DISC_RATE column scale, e.g. 40 / 50 = 0.80.
							if (detailDataSet.getBigDecimal("UNIT_PRICE")
									.compareTo(BigDecimal.ZERO) == 0) {
								detailDataSet.setBigDecimal("UNIT_PRICE",
										fnlPrice);
								detailDataSet.setBigDecimal("DISC_RATE",
										BigDecimal.ONE);
							} else {
								detailDataSet
										.setBigDecimal(
												"DISC_RATE",
												fnlPrice
														.divide(detailDataSet
																.getBigDecimal("UNIT_PRICE"),
																detailDataSet
																		.getColumn(
																				"DISC_RATE")
																		.getScale(),
																BigDecimal.ROUND_HALF_UP));
							}

							detailDataSet.setBigDecimal("FNL_PRICE",
									(BigDecimal) values.get("FNL_PRICE"));
						} else if ((values.get("DISC_VAL") != null)
								|| (values.get("VAL") != null)) {
							// A discount amount becomes a target value by subtracting it from this
							// row's VAL, e.g. 100 − 15 = 85. DISC_VAL stays in the map, so each
							// row recomputes VAL from its own value.
							if (values.get("DISC_VAL") != null) {
								BigDecimal discVal = (BigDecimal) values
										.get("DISC_VAL");

								values.put(
										"VAL",
										detailDataSet.getBigDecimal("VAL")
												.subtract(discVal));
							}

							BigDecimal val = (BigDecimal) values.get("VAL");

							// Rows with zero quantity, or whose target value has the opposite sign
							// to the quantity, are skipped without changes or posting.
							if ((detailDataSet.getBigDecimal("QTY")
									.compareTo(BigDecimal.ZERO) == 0) // 数量为零，跳过不计算
									|| ((detailDataSet.getBigDecimal("QTY")
											.compareTo(BigDecimal.ZERO) > 0) && // 正数数量，负数金额不合理
									(val.compareTo(BigDecimal.ZERO) < 0))
									|| ((detailDataSet.getBigDecimal("QTY")
											.compareTo(BigDecimal.ZERO) < 0) && // 负数数量，正数金额不合理
									(val.compareTo(BigDecimal.ZERO) > 0))) {
								detailDataSet.next();

								continue;
							}

							// The rounded value is stored back, so the step after recalculation
							// writes the same figure.
							if (this.detailRoundUnit != null) {
								val = this.detailRoundUnit.round(val);

								values.put("VAL", val);
							}

							// Final price = value / quantity at FNL_PRICE scale, e.g. 85 / 2 =
							// 42.50 at scale 2. The discount rate then follows from it, as in the
							// FNL_PRICE case.
							detailDataSet.setBigDecimal(
									"FNL_PRICE",
									val.divide(
											detailDataSet.getBigDecimal("QTY"),
											detailDataSet.getColumn("FNL_PRICE")
													.getScale(),
											BigDecimal.ROUND_HALF_UP));

							if (detailDataSet.getBigDecimal("UNIT_PRICE")
									.compareTo(BigDecimal.ZERO) == 0) {
								detailDataSet.setBigDecimal("UNIT_PRICE",
										detailDataSet.getBigDecimal("FNL_PRICE"));
								detailDataSet.setBigDecimal("DISC_RATE",
										BigDecimal.ONE);
							} else {
								detailDataSet
										.setBigDecimal(
												"DISC_RATE",
												detailDataSet
														.getBigDecimal("FNL_PRICE")
														.divide(detailDataSet
																.getBigDecimal("UNIT_PRICE"),
																detailDataSet
																		.getColumn(
																				"DISC_RATE")
																		.getScale(),
																BigDecimal.ROUND_HALF_UP));
							}

							// Marks that VAL must be restored after calculateLine, which
							// recomputes VAL from the rounded price.
							fixedVal = true;
						} else {
							changed = false;
						}

						// A derived discount rate above 1 aborts with a localized message; rows
						// already posted keep their new prices.
						if (changed) {
							if (detailDataSet.getBigDecimal("DISC_RATE")
									.compareTo(BigDecimal.ONE) > 0) {
								throw new RuntimeException(
										MessageFormat
												.format(
														DataModel
																.getDefault()
																.getSentence(
																		"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
														DataModel
																.getDefault()
																.getCaption(
																		"RLB_DTL.DISC_RATE"),
														BigDecimal.ONE));
							}
							// Copies the new price into the ORG_ columns and the per-level rate
							// columns. calculateLine then sees level rates equal to ORG_DISC_RATE
							// and uses ORG_FNL_PRICE × QTY for the VIP, SGL and WHL values.
							detailDataSet.setBigDecimal("ORG_UNIT_PRICE",
									detailDataSet.getBigDecimal("UNIT_PRICE"));
							detailDataSet.setBigDecimal("ORG_DISC_RATE",
									detailDataSet.getBigDecimal("DISC_RATE"));
							detailDataSet.setBigDecimal("ORG_FNL_PRICE",
									detailDataSet.getBigDecimal("FNL_PRICE"));
							detailDataSet.setBigDecimal("VIP_DISC_RATE",
									detailDataSet.getBigDecimal("DISC_RATE"));
							detailDataSet.setBigDecimal("SGL_DISC_RATE",
									detailDataSet.getBigDecimal("DISC_RATE"));
							detailDataSet.setBigDecimal("WHL_DISC_RATE",
									detailDataSet.getBigDecimal("DISC_RATE"));

							calculateLine(detailDataSet);

							// Rewrites FNL_PRICE and VAL from the target value so the line total
							// matches it exactly. For example, 100 / 3 gives a price of 33.33, but
							// VAL stays 100.
							if (fixedVal &&
									(changed) && (values.get("VAL") != null)) {
								BigDecimal val = (BigDecimal) values
										.get("VAL");

								if (detailDataSet.getBigDecimal("QTY")
										.compareTo(BigDecimal.ZERO) != 0) {
									detailDataSet.setBigDecimal(
											"FNL_PRICE",
											val.divide(detailDataSet
													.getBigDecimal("QTY"),
													detailDataSet
															.getColumn(
																	"FNL_PRICE")
															.getScale(),
													BigDecimal.ROUND_HALF_UP));
								}

								detailDataSet.setBigDecimal("VAL", val);
							}

						}
						// Every row gets this mark, even when no input changed it.
						detailDataSet.setString("RT_MODE", "MP");

						if (values.get("MPR_RSN") != null) {
							detailDataSet.setString("MPR_RSN",
									(String) values.get("MPR_RSN"));
						}
						// The shared recalculation callback runs after the local one and before
						// each row is posted.
						calculateLine.run();

						detailDataSet.post();
						detailDataSet.next();
					}
				} else { // !allOf.value.booleanValue()
					detailDataSet.setBigDecimal("UNIT_PRICE",
							(BigDecimal) values.get("UNIT_PRICE"));
					detailDataSet.setBigDecimal("DISC_RATE",
							(BigDecimal) values.get("DISC_RATE"));
					detailDataSet.setBigDecimal("FNL_PRICE",
							(BigDecimal) values.get("FNL_PRICE"));
					detailDataSet.setBigDecimal("ORG_UNIT_PRICE",
							(BigDecimal) values.get("UNIT_PRICE"));
					detailDataSet.setBigDecimal("ORG_DISC_RATE",
							(BigDecimal) values.get("DISC_RATE"));
					detailDataSet.setBigDecimal("ORG_FNL_PRICE",
							(BigDecimal) values.get("FNL_PRICE"));
					detailDataSet.setBigDecimal("VIP_DISC_RATE",
							detailDataSet.getBigDecimal("DISC_RATE"));
					detailDataSet.setBigDecimal("SGL_DISC_RATE",
							detailDataSet.getBigDecimal("DISC_RATE"));
					detailDataSet.setBigDecimal("WHL_DISC_RATE",
							detailDataSet.getBigDecimal("DISC_RATE"));

					detailDataSet.setString("RT_MODE", "MP");

					if (values.get("MPR_RSN") != null) {
						detailDataSet.setString("MPR_RSN",
								(String) values.get("MPR_RSN"));
					}

					calculateLine(detailDataSet);

					calculateLine.run();

					// When a value was entered, it is rounded and written. FNL_PRICE is then
					// recomputed from it, except at zero quantity, before the line is recalculated
					// again.
					BigDecimal val = (BigDecimal) values.get("VAL");

					if (val != null) {
						if (this.detailRoundUnit != null) {
							val = this.detailRoundUnit.round(val);
						}

						detailDataSet.setBigDecimal("VAL", val);

						if (detailDataSet.getBigDecimal("QTY").compareTo(
								BigDecimal.ZERO) != 0) {
							detailDataSet.setBigDecimal(
									"FNL_PRICE",
									val.divide(
											detailDataSet.getBigDecimal("QTY"),
											detailDataSet.getColumn("FNL_PRICE")
													.getScale(),
											BigDecimal.ROUND_HALF_UP));
						}

						calculateLine.run();

						detailDataSet.post();
					}
				}

				// Totals are recomputed once, after all row changes.
				Runnable calculateTotal = (Runnable) this.data
						.get("calculateTotal");

				calculateTotal.run();
			}

			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this.frame, e.getMessage(),
					"Contoso会员券", JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}

	/**
	 * Recomputes the row's derived amounts from QTY and its prices, fills SHOP_BRAND_ID when it is
	 * empty, then posts the row. A level value (VIP, SGL, WHL) is ORG_FNL_PRICE × QTY when its
	 * rate equals ORG_DISC_RATE under BigDecimal.equals, which also compares scale, so 0.8 and
	 * 0.80 count as different. Otherwise it is UNIT_PRICE × rate × QTY.
	 */
	private void calculateLine(StorageDataSet detailDataSet) {
		BigDecimal qty = detailDataSet.getBigDecimal("QTY");
		BigDecimal unitPrice = detailDataSet.getBigDecimal("UNIT_PRICE");
		BigDecimal fnlPrice = detailDataSet.getBigDecimal("FNL_PRICE");
		BigDecimal val = fnlPrice.multiply(qty);
		BigDecimal lstVal = unitPrice.multiply(qty);
		BigDecimal orgVal = detailDataSet.getBigDecimal("ORG_FNL_PRICE")
				.multiply(qty);
		BigDecimal vipVal = detailDataSet.getBigDecimal("ORG_DISC_RATE")
				.equals(detailDataSet.getBigDecimal("VIP_DISC_RATE")) ? orgVal
				: unitPrice.multiply(detailDataSet.getBigDecimal("VIP_DISC_RATE"))
						.multiply(qty);
		BigDecimal sglVal = detailDataSet.getBigDecimal("ORG_DISC_RATE")
				.equals(detailDataSet.getBigDecimal("SGL_DISC_RATE")) ? orgVal
				: unitPrice.multiply(detailDataSet.getBigDecimal("SGL_DISC_RATE"))
						.multiply(qty);
		BigDecimal whlVal = detailDataSet.getBigDecimal("ORG_DISC_RATE")
				.equals(detailDataSet.getBigDecimal("WHL_DISC_RATE")) ? orgVal
				: unitPrice.multiply(detailDataSet.getBigDecimal("WHL_DISC_RATE"))
						.multiply(qty);

		// Only VAL uses the configured rounding; the other values are rounded half-up to 2
		// decimals.
		if (this.detailRoundUnit != null) {
			val = this.detailRoundUnit.round(val);
		}

		detailDataSet.setBigDecimal("LST_VAL",
				lstVal.setScale(2, BigDecimal.ROUND_HALF_UP));
		detailDataSet.setBigDecimal("ORG_VAL",
				orgVal.setScale(2, BigDecimal.ROUND_HALF_UP));
		detailDataSet.setBigDecimal("VIP_VAL",
				vipVal.setScale(2, BigDecimal.ROUND_HALF_UP));
		detailDataSet.setBigDecimal("SGL_VAL",
				sglVal.setScale(2, BigDecimal.ROUND_HALF_UP));
		detailDataSet.setBigDecimal("WHL_VAL",
				whlVal.setScale(2, BigDecimal.ROUND_HALF_UP));
		detailDataSet.setBigDecimal("VAL", val);

		if (detailDataSet.isNull("SHOP_BRAND_ID")) {
			String shopBrandId = this.shopRecord.getField("BRAND_ID")
					.getString();

			// For "ML" shops, the brand comes from the counter matching the line's COUNTER_ID when
			// that counter has a non-empty BRAND_ID; otherwise the shop's brand is kept.
			if (this.shopType.equals("ML")) {
				BigDecimal counterId = detailDataSet.getBigDecimal("COUNTER_ID");
				Record rc = this.shopRecord;

				// rc starts as the shop. When its SHOP_ID differs from COUNTER_ID, the counter
				// list is searched, and rc stays the shop if no counter matches.
				if ((rc == null)
						|| (rc.getField("SHOP_ID").getNumber()
								.compareTo(counterId) != 0)) {
					int index = this.counterRs.locate(0, "SHOP_ID", counterId, 0);

					if (index >= 0) {
						rc = this.counterRs.getRecord(index);
					}
				}

				if ((rc != null)
						&& (rc.getField("BRAND_ID").getString().length() > 0)) {
					shopBrandId = rc.getField("BRAND_ID").getString();
				}
			}

			detailDataSet.setString("SHOP_BRAND_ID", shopBrandId);
		}

		detailDataSet.post();
	}
}
