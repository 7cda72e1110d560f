package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * 零售促销规则计算器
 */
public class RetailPromotionCalculatorWaiter implements
		RetailPromotionCalculatorHome {

	private StorageDataSet promoItems;

	private StorageDataSet policyRows;

	private StorageDataSet groupRow;

	private StorageDataSet customerDataSet;

	private StorageDataSet lineItems;

	private String brandId = null;

	private String brandKeyType = null;

	private boolean prsvDiscDefault = false;

	private boolean cumulativeFlag = false;

	private String customerClass = null;

	private boolean applySglDisc = false;

	private String[] customerKeyFields = null;

	private boolean initialized = false;

	private PatternedCodeTable codeTable = null;

	private RoundUnit roundUnit = null;

	/**
	 * Tries each special-price group built from the promotion list, keeps the group result with
	 * the lowest TTL_SGL_DISC_VAL, and reloads that snapshot into lineItems and policyRows at the
	 * end. Nothing runs when there are no line items, no promotions, or the current line is itself
	 * a PS row.
	 */
	private void calculateDiscounts() {
		promoItems.first();
		if (!lineItems.isEmpty() && promoItems.inBounds()
				&& !lineItems.getString("RT_MODE").equals("PS")) {
			groupRow.empty();
			DataRow row = new DataRow(groupRow, new String[] { "PROD_CODE",
					"EX_PROD_CODE", "PROD_CLS_QTY", "DR_LM", "SPEC_OFR" });
			// 确定可做特价的产品/批次/折扣限制/特价组合
			for (promoItems.first(); promoItems.inBounds(); promoItems.next()) {
				if (BoolStr.getBoolean(promoItems.getString("VALID"))
						&& promoItems.getString("TPP_KIND").equals("S")
						&& matchesCondition(lineItems, promoItems
								.getString("PROD_CODE"), promoItems
								.getString("EX_PROD_CODE"))
						&& (promoItems.getString("SPEC_OFR").length() == 0 || promoItems
								.getString("SPEC_OFR").equals(
										lineItems.getString("SPEC_OFR")))
						&& lineItems
								.getBigDecimal(
										customerClass.equals("CM") ? "VIP_DISC_RATE"
												: "ORG_DISC_RATE")
								.compareTo(
										promoItems.getBigDecimal("DR_LM")) >= 0) {
					BigDecimal qty = promoItems.getBigDecimal("PROD_CLS_QTY");
					String prodCode, exCode;
					// A single-product rule (PROD_CLS_QTY of 1) is grouped by the line's own
					// product class, so different classes matching the same rule form separate
					// groups. A combination rule keeps the rule's own PROD_CODE, which may hold
					// several codes joined by "+".
					if (qty.intValue() == 1) {
						prodCode = lineItems.getString("PROD_CLS_CODE");
						exCode = "";
					} else {
						prodCode = promoItems.getString("PROD_CODE");
						exCode = promoItems.getString("EX_PROD_CODE");
					}
					BigDecimal discLimit;
					// A null DR_LM is stored as zero so the later compareTo calls against groupRow
					// never see a null limit.
					if (promoItems.isNull("DR_LM"))
						discLimit = BigDecimal.ZERO;
					else
						discLimit = promoItems.getBigDecimal("DR_LM");
					String specOffer = promoItems.getString("SPEC_OFR");
					row.setString("PROD_CODE", prodCode);
					row.setString("EX_PROD_CODE", exCode);
					row.setBigDecimal("PROD_CLS_QTY", qty);
					row.setString("SPEC_OFR", specOffer);
					row.setBigDecimal("DR_LM", discLimit);
					// Option 32 on locate is used here as a key match on the five columns, so each
					// distinct product/exclusion/quantity/limit/offer combination appears only
					// once in groupRow.
					if (!groupRow.locate(row, 32)) {
						groupRow.insertRow(false);
						Variant v = new Variant();
						// Copies every column that groupRow shares with the current line, so
						// matchesCondition can later test groupRow as if it were a line. The key
						// columns are then overwritten with the group values.
						for (int i = 0; i < groupRow.getColumnCount(); i++) {
							String columnName = groupRow.getColumn(i)
									.getColumnName();
							if (lineItems.hasColumn(columnName) != null) {
								lineItems.getVariant(columnName, v);
								groupRow.setVariant(columnName, v);
							}
						}
						groupRow.setString("PROD_CODE", prodCode);
						groupRow.setString("EX_PROD_CODE", exCode);
						groupRow.setBigDecimal("PROD_CLS_QTY", qty);
						groupRow.setBigDecimal("DR_LM", discLimit);
						groupRow.setString("SPEC_OFR", specOffer);
						groupRow.post();
					}
				}
			}
			// If no valid special-price rule matches the current line, there is nothing to
			// compare, and lineItems and policyRows stay untouched.
			if (groupRow.isEmpty())
				return;
			int currentListRow = lineItems.getRow();
			// A line with zero quantity allows rules whose PROD_CLS_QTY is greater than one to be
			// picked up in step 0, which otherwise only takes single-product rules.
			boolean bFreeList = lineItems.getBigDecimal("QTY").compareTo(
					BigDecimal.ZERO) == 0, bFirstLoop = true;
			BigDecimal total = BigDecimal.ZERO;
			RecordSet currentLineItems = new RecordSet(), currentPolicies = new RecordSet(), oldItems = new RecordSet(), oldPolicies = new RecordSet();
			// The starting state of lines and policies is snapshotted here. Every group after the
			// first is evaluated from this same starting point, and oldPolicies also loses
			// policies that step 5 deletes.
			DataSetHelper.saveToRecordSet(lineItems, oldItems, true, null);
			DataSetHelper.saveToRecordSet(policyRows, oldPolicies, true, null);
			ArrayList validPolicies = new ArrayList(), invalidPolicies = new ArrayList(), discountedRows = new ArrayList();
			groupRow.first();
			while (groupRow.inBounds()) {
				// 0. 从购物清单中查找本组适用的特价规则
				validPolicies.clear();
				discountedRows.clear();
				// Each policy already applied that matches this group is switched off (VALID =
				// "F"), its PS rows are hidden by negating their GROUP_ID, and the lines it
				// touched get their prices reset. The group is then priced again from scratch.
				for (policyRows.first(); policyRows.inBounds(); policyRows
						.next())
					if (policyRows.getString("TPP_KIND").equals("S")
							&& (bFreeList || policyRows
									.getBigDecimal("PROD_CLS_QTY").compareTo(
											BigDecimal.ONE) <= 0)
							&& ((groupRow.getBigDecimal("PROD_CLS_QTY")
									.intValue() == 1 && matchesCondition(
									groupRow, policyRows.getString("PROD_CODE"),
									policyRows.getString("EX_PROD_CODE"))) || groupRow
									.getBigDecimal("PROD_CLS_QTY").intValue() != 1
									&& groupRow.getString("PROD_CODE").equals(
											policyRows.getString("PROD_CODE"))
									&& groupRow.getString("EX_PROD_CODE")
											.equals(
													policyRows
															.getString("EX_PROD_CODE")))) {
						// 首先忽略其它特价
						for (lineItems.first(); lineItems.inBounds(); lineItems
								.next())
							if (lineItems.getString("RT_MODE").equals("PS")
									&& lineItems.getBigDecimal("GROUP_ID")
											.equals(
													policyRows
															.getBigDecimal("PLCY_ID")))
								lineItems.setBigDecimal("GROUP_ID", lineItems
										.getBigDecimal("GROUP_ID").negate());
						// 恢复规则能应用的各行价格，并记录这些行。
						for (lineItems.first(); lineItems.inBounds(); lineItems
								.next())
							if (matchesCondition(lineItems, policyRows
									.getString("PROD_CODE"), policyRows
									.getString("EX_PROD_CODE"))
									&& lineItems
											.getBigDecimal(
													customerClass
															.equals("CM") ? "VIP_DISC_RATE"
															: "ORG_DISC_RATE")
											.compareTo(
													policyRows
															.getBigDecimal("DR_LM")) >= 0
									&& (policyRows.getString("SPEC_OFR")
											.length() == 0 || policyRows
											.getString("SPEC_OFR")
											.equals(
													lineItems
															.getString("SPEC_OFR")))
									&& !lineItems.getString("RT_MODE").equals(
											"PS")
									&& !discountedRows.contains(lineItems
											.getRow())) {
								// discountedRows stores row positions, not line numbers. Deleting
								// or inserting line rows before steps 0 and 7 would make these
								// positions point at the wrong lines.
								resetLinePrices();
								discountedRows.add(Integer.valueOf(lineItems
										.getRow()));
							}
						policyRows.setString("VALID", "F");
					}
				for (policyRows.first(); policyRows.inBounds(); policyRows
						.next()) {
					// The cursor is moved back to the line being edited, so only policies that do
					// not match that line are kept when they still cover one of the reset rows.
					lineItems.goToRow(currentListRow);
					if (BoolStr.getBoolean(policyRows.getString("VALID"))
							&& policyRows.getString("TPP_KIND").equals("S")
							&& !matchesCondition(lineItems, policyRows
									.getString("PROD_CODE"), policyRows
									.getString("EX_PROD_CODE")))
						for (int j = 0; j < discountedRows.size(); j++) {
							lineItems.goToRow(((Integer) discountedRows.get(j))
									.intValue());
							if (matchesCondition(lineItems, policyRows
									.getString("PROD_CODE"), policyRows
									.getString("EX_PROD_CODE"))) {
								validPolicies.add(policyRows
										.getBigDecimal("PLCY_ID"));
								invalidPolicies.remove(policyRows
										.getBigDecimal("PLCY_ID"));
								break;
							}
						}
				}
				// 1. 汇总本组的数量、金额和最低价
				BigDecimal groupTotalQty = BigDecimal.ZERO, groupTotalVal = BigDecimal.ZERO, groupTotalOrgVal = BigDecimal.ZERO, groupLinkedQty = BigDecimal.ZERO, groupLinkedVal = BigDecimal.ZERO, minimumPrice = new BigDecimal(
						Integer.MAX_VALUE);
				int unitQty = groupRow.getBigDecimal("PROD_CLS_QTY").intValue();
				ArrayList prodCodes = new ArrayList();
				ArrayList qtys = new ArrayList();
				if (unitQty > 1) {
					// A combination code such as "A+B+C" is split into its parts, and qtys counts
					// how many units of each part are available. Blank parts are dropped.
					String[] ss = groupRow.getString("PROD_CODE").split("\\+");
					int ssLen = ss.length;
					for (int si = 0; si < ssLen; si++) {
						String s = ss[si].trim();
						if (s.length() > 0) {
							prodCodes.add(s);
							qtys.add(BigDecimal.ZERO);
						}
					}
				}
				for (lineItems.first(); lineItems.inBounds(); lineItems.next())
					if (!lineItems.getString("RT_MODE").equals("PS")
							&& matchesCondition(lineItems, groupRow
									.getString("PROD_CODE"), groupRow
									.getString("EX_PROD_CODE"))
							&& (groupRow.getString("SPEC_OFR").length() == 0 || groupRow
									.getString("SPEC_OFR").equals(
											lineItems.getString("SPEC_OFR")))
							&& lineItems
									.getBigDecimal(
											customerClass.equals("CM") ? "VIP_DISC_RATE"
													: "ORG_DISC_RATE")
									.compareTo(
											groupRow.getBigDecimal("DR_LM")) >= 0) {
						groupTotalQty = groupTotalQty.add(lineItems
								.getBigDecimal("QTY"));
						groupTotalVal = groupTotalVal.add(lineItems
								.getBigDecimal(customerClass.equals("CM") ? "VIP_VAL"
										: "ORG_VAL"));
						groupTotalOrgVal = groupTotalOrgVal.add(lineItems
								.getBigDecimal("ORG_VAL"));
						// For combinations, only the part of a line not yet used by another
						// combination counts. LINKS is the number of units already linked, so a
						// line with QTY 5 and LINKS 2 adds 3. Its value is scaled by 3/5 = 0.60,
						// rounded to 2 decimals.
						if (unitQty > 1
								&& lineItems.getBigDecimal("LINKS").compareTo(
										lineItems.getBigDecimal("QTY")) < 0) {
							if (lineItems.getBigDecimal("LINKS").compareTo(
									BigDecimal.ZERO) <= 0) {
								groupLinkedQty = groupLinkedQty.add(lineItems
										.getBigDecimal("QTY"));
								groupLinkedVal = groupLinkedVal.add(lineItems
										.getBigDecimal(customerClass
												.equals("CM") ? "VIP_VAL"
												: "ORG_VAL"));
							} else {
								groupLinkedQty = groupLinkedQty.add(lineItems
										.getBigDecimal("QTY")
										.subtract(
												lineItems.getBigDecimal("LINKS")));
								groupLinkedVal = groupLinkedVal
										.add(lineItems
												.getBigDecimal(
														customerClass
																.equals("CM") ? "VIP_VAL"
																: "ORG_VAL")
												.multiply(
														lineItems
																.getBigDecimal("QTY")
																.subtract(
																		lineItems
																				.getBigDecimal("LINKS"))
																.divide(
																		lineItems
																				.getBigDecimal("QTY"),
																		2,
																		RoundingMode.HALF_UP)));
							}
						}
						// Tracks the lowest ORG_FNL_PRICE among the matching lines. It is later
						// written as CUR_BASE_PRC.
						minimumPrice = minimumPrice.compareTo(lineItems.getBigDecimal("ORG_FNL_PRICE")) <= 0 ? minimumPrice
								: lineItems.getBigDecimal("ORG_FNL_PRICE");
						if (unitQty > 1
								&& groupTotalQty.compareTo(BigDecimal.ZERO) > 0
								&& lineItems.getBigDecimal("LINKS").compareTo(
										lineItems.getBigDecimal("QTY")) < 0) {
							BigDecimal links = lineItems.getBigDecimal("QTY")
									.subtract(
											lineItems.getBigDecimal("LINKS"));
							// 均衡分配到各组成产品
							while (links.compareTo(BigDecimal.ZERO) > 0) {
								BigDecimal min = new BigDecimal(
										Integer.MAX_VALUE);
								int group = -1;
								for (int i = 0; i < prodCodes.size(); i++) {
									String prodCode = (String) prodCodes.get(i);
									if (matchesCondition(lineItems, prodCode,
											groupRow.getString("EX_PROD_CODE"))) {
										BigDecimal t = (BigDecimal) qtys
												.get(i);
										if (t.compareTo(min) < 0) {
											min = t;
											group = i;
										}
									}
								}
								if (group < 0)
									break;
								qtys.set(group, ((BigDecimal) qtys.get(group))
										.add(BigDecimal.ONE));
								links = links.subtract(BigDecimal.ONE);
							}
						}
					}
				// After this loop, tempp is the smallest per-component count, which caps how many
				// complete sets can be formed. unitQty becomes the number of components actually
				// present. If a combination has no components, tempp stays at Integer.MAX_VALUE.
				BigDecimal tempp = new BigDecimal(Integer.MAX_VALUE);
				if (unitQty > 1) {
					int count = 0;
					for (int i = 0; i < qtys.size(); i++) {
						if (((BigDecimal) qtys.get(i)).compareTo(BigDecimal.ZERO) > 0)
							count++;
						if (tempp.compareTo((BigDecimal) qtys.get(i)) > 0)
							tempp = (BigDecimal) qtys.get(i);
					}
					unitQty = count;
				}

				// 2. 整单处理
				for (promoItems.last(); promoItems.inBounds(); promoItems.prior())
					if (BoolStr.getBoolean(promoItems.getString("VALID"))
							&& promoItems.getString("TPP_KIND").equals("S")
							&& promoItems.getString("TPP_PROP").equals("R")
							&& promoItems
									.getBigDecimal("PROD_CLS_QTY")
									.compareTo(groupRow.getBigDecimal("PROD_CLS_QTY")) == 0
							&& ((groupRow.getBigDecimal("PROD_CLS_QTY")
									.intValue() == 1 && matchesCondition(
									groupRow,
									promoItems.getString("PROD_CODE"),
									promoItems.getString("EX_PROD_CODE"))) || groupRow
									.getBigDecimal("PROD_CLS_QTY").intValue() != 1
									&& promoItems.getString("PROD_CODE").equals(
											groupRow.getString("PROD_CODE"))
									&& promoItems.getString("EX_PROD_CODE")
											.equals(
													groupRow
															.getString("EX_PROD_CODE")))) {
						// 更新数据源:policyRows
						DataRow row0 = new DataRow(policyRows, new String[] {
								"TPP_TYPE", "TPP_KIND", "TPP_PROP", "PROD_CLS_QTY",
								"PROD_CODE", "EX_PROD_CODE" });
						row0.setString("TPP_TYPE", promoItems
								.getString("TPP_TYPE"));
						row0.setString("TPP_KIND", "S");
						row0.setString("TPP_PROP", "R");
						row0.setBigDecimal("PROD_CLS_QTY", groupRow
								.getBigDecimal("PROD_CLS_QTY"));
						row0.setString("PROD_CODE", groupRow
								.getString("PROD_CODE"));
						row0.setString("EX_PROD_CODE", groupRow
								.getString("EX_PROD_CODE"));
						boolean policyExist = policyRows.locate(row0, 32);
						if (policyExist) {
							policyRows.setString("VALID", "F");
							policyRows.post();
						}
						// A rule needs at least as many distinct components present as its
						// PROD_CLS_QTY. Its quantity threshold PU_QTY or its value threshold
						// PU_VAL must also be positive and reached. A zero threshold never
						// qualifies on that side.
						if (promoItems.getBigDecimal("PROD_CLS_QTY").intValue() <= unitQty
								&& ((promoItems.getBigDecimal("PU_QTY").compareTo(
										BigDecimal.ZERO) > 0 && promoItems.getBigDecimal(
										"PU_QTY").compareTo(groupTotalQty) <= 0) || (promoItems
										.getBigDecimal("PU_VAL").compareTo(
												BigDecimal.ZERO) > 0 && promoItems
										.getBigDecimal("PU_VAL").compareTo(groupTotalVal) <= 0))) {
							if (!policyExist) {
								policyRows.insertRow(false);
							}
							promoItems.copyTo(policyRows);
							policyRows.setString("PROD_CODE", groupRow
									.getString("PROD_CODE"));
							policyRows.setString("EX_PROD_CODE", groupRow
									.getString("EX_PROD_CODE"));
							if (promoItems.getBigDecimal("PROD_CLS_QTY").intValue() == 1)
								policyRows.setString("PROD_CODE_DESC", "");
							if (!policyExist) {
								policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
								policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
								// A new policy takes MAX_PLCY_ID + 1 from the row just copied in,
								// so the ID depends on the MAX_PLCY_ID value the promotion row
								// carries.
								policyRows.setBigDecimal("PLCY_ID", policyRows
										.getBigDecimal("MAX_PLCY_ID").add(
												BigDecimal.ONE));
							}
							policyRows.setBigDecimal("CUR_PU_QTY", groupTotalQty);
							policyRows.setBigDecimal("CUR_PU_VAL", groupTotalVal);
							policyRows.setBigDecimal("CUR_BASE_PRC", minimumPrice);
							policyRows.setBigDecimal("TIMES", BigDecimal.ONE);
							policyRows.setBigDecimal("MAX_PS_QTY", policyRows
									.getBigDecimal("PS_QTY"));
							policyRows.setBigDecimal("MAX_PS_SUM", policyRows
									.getBigDecimal("PS_SUM"));
							BigDecimal psVal = policyRows.getBigDecimal("PS_VAL");
							// For PS_WAY "A" the discount is capped at the value above the
							// threshold. For example, with a group value of 250, PU_VAL of 200 and
							// PS_VAL of 100, CUR_PS_VAL becomes 50.
							if (!policyRows.getString("PS_WAY").equals("A"))
								policyRows.setBigDecimal("CUR_PS_VAL", psVal);
							else if (groupTotalVal.subtract(
									policyRows.getBigDecimal("PU_VAL")).compareTo(
									psVal) >= 0)
								policyRows.setBigDecimal("CUR_PS_VAL", psVal);
							else
								policyRows.setBigDecimal("CUR_PS_VAL", groupTotalVal
										.subtract(policyRows.getBigDecimal("PU_VAL")));

							policyRows.setString("VALID", "T");
							policyRows.post();
							if (!validPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID")))
								validPolicies
										.add(policyRows.getBigDecimal("PLCY_ID"));
							invalidPolicies.remove(policyRows.getBigDecimal("PLCY_ID"));
							break;
						}
						if (policyExist) {
							// 规则已不满足条件，标记为无效
							if (!invalidPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID")))
								invalidPolicies.add(policyRows
										.getBigDecimal("PLCY_ID"));
							validPolicies.remove(policyRows.getBigDecimal("PLCY_ID"));
						}
					}

				// 3. 按数量或金额计算各特价的执行次数
				boolean psApplied = false;
				BigDecimal totalPsSum = BigDecimal.ZERO, totalPsVal = BigDecimal.ZERO;
				boolean policyAccumulated = cumulativeFlag;
				// Combination groups count only linked quantity and value; single-product groups
				// use the plain totals. These running totals are used up as rules from step 3
				// apply.
				BigDecimal ttlQty = groupRow.getBigDecimal("PROD_CLS_QTY")
						.compareTo(BigDecimal.ONE) > 0 ? groupLinkedQty
						: groupTotalQty;
				BigDecimal ttlVal = groupRow.getBigDecimal("PROD_CLS_QTY")
						.compareTo(BigDecimal.ONE) > 0 ? groupLinkedVal
						: groupTotalVal;
				// calculate group policy surplus qty&val
				for (promoItems.last(); (ttlQty.compareTo(BigDecimal.ZERO) > 0 || ttlVal
						.compareTo(BigDecimal.ZERO) > 0)
						&& promoItems.inBounds(); promoItems.prior()) {
					// 对于符合本组条件的特价
					if (BoolStr.getBoolean(promoItems.getString("VALID"))
							&& promoItems.getString("TPP_KIND").equals("S")
							&& promoItems.getString("TPP_PROP").equals("P")
							&& promoItems
									.getBigDecimal("PROD_CLS_QTY")
									.compareTo(groupRow.getBigDecimal("PROD_CLS_QTY")) == 0
							&& ((groupRow.getBigDecimal("PROD_CLS_QTY")
									.intValue() == 1 && matchesCondition(
									groupRow,
									promoItems.getString("PROD_CODE"),
									promoItems.getString("EX_PROD_CODE"))) || groupRow
									.getBigDecimal("PROD_CLS_QTY").intValue() != 1
									&& promoItems.getString("PROD_CODE").equals(
											groupRow.getString("PROD_CODE"))
									&& promoItems.getString("EX_PROD_CODE")
											.equals(
													groupRow
															.getString("EX_PROD_CODE")))) {
						DataRow row0 = new DataRow(policyRows, new String[] {
								"TPP_TYPE", "TPP_KIND", "TPP_PROP", "PROD_CLS_QTY",
								"PROD_CODE", "EX_PROD_CODE" });
						row0.setString("TPP_TYPE", promoItems.getString("TPP_TYPE"));
						row0.setString("TPP_KIND", "S");
						row0.setString("TPP_PROP", "P");
						row0.setBigDecimal("PROD_CLS_QTY", groupRow
								.getBigDecimal("PROD_CLS_QTY"));
						row0.setString("PROD_CODE", groupRow.getString("PROD_CODE"));
						row0.setString("EX_PROD_CODE", groupRow
								.getString("EX_PROD_CODE"));
						// Only single-product groups reuse an existing policy row. Combination
						// groups always insert a new row.
						boolean policyExist = groupRow
								.getBigDecimal("PROD_CLS_QTY").compareTo(
										BigDecimal.ONE) <= 0
								&& policyRows.locate(row0, 32);
						if (promoItems.getBigDecimal("PROD_CLS_QTY").intValue() <= unitQty
								&& ((promoItems.getBigDecimal("PU_QTY").compareTo(
										BigDecimal.ZERO) > 0 && promoItems.getBigDecimal(
										"PU_QTY").compareTo(ttlQty) <= 0) || (promoItems
										.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0 && promoItems
										.getBigDecimal("PU_VAL").compareTo(ttlVal) <= 0))) {
							if (!policyExist) {
								policyRows.insertRow(false);
							}
							promoItems.copyTo(policyRows);
							policyRows.setString("PROD_CODE", groupRow
									.getString("PROD_CODE"));
							policyRows.setString("EX_PROD_CODE", groupRow
									.getString("EX_PROD_CODE"));
							if (promoItems.getBigDecimal("PROD_CLS_QTY").intValue() == 1) {
								policyRows.setString("PROD_CODE_DESC", "");
							}
							if (!policyExist) {
								policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
								policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
								policyRows.setBigDecimal("PLCY_ID", policyRows
										.getBigDecimal("MAX_PLCY_ID").add(BigDecimal.ONE));
							}
							policyRows.setBigDecimal("CUR_PU_QTY", policyRows
									.getBigDecimal("PROD_CLS_QTY").compareTo(
											BigDecimal.ONE) > 0 ? groupLinkedQty
									: groupTotalQty);
							policyRows.setBigDecimal("CUR_PU_VAL", policyRows
									.getBigDecimal("PROD_CLS_QTY").compareTo(
											BigDecimal.ONE) > 0 ? groupLinkedVal
									: groupTotalVal);
							policyRows.setBigDecimal("CUR_BASE_PRC", minimumPrice);
							BigDecimal times = BigDecimal.ZERO;
							String psWay = policyRows.getString("PS_WAY");
							BigDecimal valueLeft = BigDecimal.ZERO;
							if (policyRows.getBigDecimal("PU_QTY").compareTo(
									BigDecimal.ZERO) > 0) {
								// The number of times a rule applies is the quantity divided by
								// PU_QTY, rounded down, and capped at tempp, the number of
								// complete sets. For example, 7 units with a PU_QTY of 3 gives 2
								// times.
								times = ttlQty.divide(policyRows.getBigDecimal("PU_QTY"),
										0, RoundingMode.FLOOR);
								if (times.compareTo(tempp) > 0)
									times = tempp;
								valueLeft = policyRows.getBigDecimal("PS_VAL").multiply(
										times);
							} else if (policyRows.getBigDecimal("PU_VAL").compareTo(
									BigDecimal.ZERO) > 0) {
								if (!psWay.equals("A")) {
									times = ttlVal.divide(policyRows
											.getBigDecimal("PU_VAL"), 0,
											RoundingMode.FLOOR);
									valueLeft = policyRows.getBigDecimal("PS_VAL")
											.multiply(times);
								} else {
									// For PS_WAY "A", each application uses PU_VAL plus PS_VAL. A
									// remainder that still reaches PU_VAL adds one more partial
									// application worth that remainder. For example, with 450
									// against 200+100: times is 1, the remainder 150 is below 200,
									// so times stays 1 and valueLeft is 100.
									times = ttlVal.divide(policyRows
											.getBigDecimal("PU_VAL").add(
													policyRows
															.getBigDecimal("PS_VAL")),
											0, RoundingMode.FLOOR);
									valueLeft = policyRows.getBigDecimal("PS_VAL")
											.multiply(times);
									BigDecimal temp = ttlVal.subtract(policyRows
											.getBigDecimal("PU_VAL").add(
													policyRows
															.getBigDecimal("PS_VAL"))
											.multiply(times)).subtract(
											policyRows.getBigDecimal("PU_VAL"));
									if (temp.compareTo(BigDecimal.ZERO) >= 0) {
										times = times.add(BigDecimal.ONE);
										valueLeft = valueLeft.add(temp);
									}
								}
							}
							policyRows.setBigDecimal("TIMES", times);
							policyRows.setBigDecimal("MAX_PS_QTY", policyRows
									.getBigDecimal("PS_QTY").multiply(times));
							policyRows.setBigDecimal("MAX_PS_SUM", policyRows
									.getBigDecimal("PS_SUM").multiply(times));
							policyRows.setBigDecimal("CUR_PS_VAL", valueLeft);
							policyRows.setString("VALID", "T");
							policyRows.post();
							if (!validPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID")))
								validPolicies.add(policyRows.getBigDecimal("PLCY_ID"));
							invalidPolicies
									.remove(policyRows.getBigDecimal("PLCY_ID"));
							// A quantity rule uses up ttlQty and clears ttlVal, and a value rule
							// does the reverse. So once one kind of rule has applied, later rules
							// of the other kind cannot apply in the same group.
							if (policyRows.getBigDecimal("PU_QTY").compareTo(
									BigDecimal.ZERO) > 0) {
								ttlQty = ttlQty.subtract(policyRows
										.getBigDecimal("PU_QTY").multiply(times));
								ttlVal = BigDecimal.ZERO;
							} else if (policyRows.getBigDecimal("PU_VAL").compareTo(
									BigDecimal.ZERO) > 0) {
								ttlVal = ttlVal.subtract(policyRows
										.getBigDecimal("PU_VAL").multiply(times));
								ttlQty = BigDecimal.ZERO;
							}
							totalPsSum = totalPsSum.add(policyRows.getBigDecimal("BD_PRC")
									.multiply(times));
							totalPsVal = totalPsVal.add(policyRows
									.getBigDecimal("CUR_PS_VAL"));
							// A non-empty PS_CB on the applied rule overrides the cumulative
							// default, and the last rule applied decides.
							if (policyRows.getString("PS_CB").length() > 0)
								policyAccumulated = BoolStr.getBoolean(policyRows
										.getString("PS_CB"));
							psApplied = true;
						}
					}
				}

				// 4. 计算本组整个最大能执行特价数目
				BigDecimal availableQty = (policyRows.getBigDecimal(
						"PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? groupLinkedQty
						: groupTotalQty).subtract(ttlQty);
				BigDecimal availableVal = policyRows.getBigDecimal(
						"PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? groupLinkedVal
						: groupTotalVal;

				// 5. 删除本组无效或未被应用的特价。
				policyRows.first();
				while (policyRows.inBounds()) {
					if (policyRows.getString("VALID").equals("T")
							&& !invalidPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID"))) {
						policyRows.next();
						continue;
					}
					int idx = oldPolicies.locate(0, "PLCY_ID", policyRows
							.getBigDecimal("PLCY_ID"), 0);
					if (idx >= 0)
						oldPolicies.delete(idx);
					policyRows.deleteRow();
				}

				// 6. 应用整单特价的折扣
				for (policyRows.first(); policyRows.inBounds(); policyRows
						.next())
					if (policyRows.getString("TPP_KIND").equals("S")
							&& policyRows.getString("TPP_PROP").equals("R")
							&& validPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID"))) {
						BigDecimal discRate;
						if (!policyRows.isNull("DISC_RATE"))
							discRate = policyRows.getBigDecimal("DISC_RATE");
						else
							discRate = null;
						boolean preserveDisc = prsvDiscDefault;
						if (policyRows.getString("PRSV_DISC").length() > 0)
							preserveDisc = BoolStr.getBoolean(policyRows
									.getString("PRSV_DISC"));
						BigDecimal psVal;
						if (!policyRows.isNull("PS_VAL"))
							psVal = policyRows.getBigDecimal("CUR_PS_VAL");
						else
							psVal = null;
						boolean accumulativePolicy = cumulativeFlag;
						if (policyRows.getString("PS_CB").length() > 0)
							accumulativePolicy = BoolStr.getBoolean(policyRows
									.getString("PS_CB"));
						BigDecimal lineVal = BigDecimal.ZERO;
						// A fixed DISC_RATE takes priority over a value discount. A value discount
						// becomes a rate of (total - PS_VAL) / total, which is 0 if the discount
						// exceeds the total. For example, a total of 400 with a PS_VAL of 100
						// gives 0.75. With a cumulative policy, discounts already given (original
						// value minus current value) are subtracted from PS_VAL first.
						if (discRate != null) {
							psVal = null;
						} else if (psVal != null) {
							if (accumulativePolicy)
								psVal = psVal.subtract(groupTotalOrgVal
										.subtract(groupTotalVal));
							if (psVal.compareTo(BigDecimal.ZERO) > 0) {
								discRate = groupTotalVal.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE
										: ((groupTotalVal.compareTo(psVal) <= 0 ? BigDecimal.ZERO
												: groupTotalVal.subtract(psVal))
												.divide(groupTotalVal, lineItems
														.getColumn("SGL_DISC_RATE")
														.getScale(),
														RoundingMode.HALF_UP));
							} else {
								psVal = null;
								discRate = BigDecimal.ONE;
							}
						}
						long lastInternalRow = -1L;
						for (lineItems.first(); lineItems.inBounds(); lineItems
								.next())
							if (!lineItems.getString("RT_MODE").equals("PS")
									&& matchesCondition(lineItems, policyRows
											.getString("PROD_CODE"), policyRows
											.getString("EX_PROD_CODE"))
									&& (policyRows.getString("SPEC_OFR")
											.length() == 0 || policyRows
											.getString("SPEC_OFR")
											.equals(
													lineItems
															.getString("SPEC_OFR")))
									&& lineItems
											.getBigDecimal(
													customerClass
															.equals("CM") ? "VIP_DISC_RATE"
															: "ORG_DISC_RATE")
											.compareTo(
													policyRows
															.getBigDecimal("DR_LM")) >= 0) {
								if (discRate != null
										&& discRate
												.compareTo(BigDecimal.ONE) != 0) {
									String brandId = lineItems
											.getString(brandKeyType
													.equalsIgnoreCase("SH") ? "SHOP_BRAND_ID"
													: (brandKeyType
															.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID"
															: "BRAND_ID"));
									BigDecimal openingPrice = lineItems
											.getBigDecimal(customerClass
													.equals("CM") ? "VIP_DISC_RATE"
													: "ORG_DISC_RATE");
									BigDecimal realDiscRate;
									// Without preserveDisc, and for a rate that is not from a
									// value discount, the lower of the current rate and the rule
									// rate is used, not their product.
									if (preserveDisc || psVal != null)
										realDiscRate = openingPrice
												.multiply(discRate);
									else {
										if (openingPrice.compareTo(discRate) > 0)
											realDiscRate = discRate;
										else
											realDiscRate = openingPrice;
									}
									// A brand "PM" entry in the code table sets a floor under the
									// rate, never above the line's own opening rate. Entries that
									// cannot be parsed are ignored.
									if (codeTable != null && psVal == null) {
										BigDecimal tempPrice = null;
										String t = codeTable.get(
												new String[] { brandId, "PM" },
												null);
										if (t != null && t.length() > 0)
											try {
												tempPrice = new BigDecimal(t);
											} catch (Exception e) {
											}
										if (tempPrice != null
												&& tempPrice
														.compareTo(realDiscRate) > 0)
											realDiscRate = tempPrice
													.compareTo(openingPrice) > 0 ? openingPrice
													: tempPrice;
									}
									lineItems.setBigDecimal("DISC_RATE",
											realDiscRate);
									lineItems.setBigDecimal("SGL_DISC_RATE",
											realDiscRate);
									if (!customerClass.equals("CM"))
										lineItems.setBigDecimal("VIP_DISC_RATE",
												realDiscRate);
									lineItems.setBigDecimal("WHL_DISC_RATE",
											realDiscRate);
									lineItems.setBigDecimal("FNL_PRICE",
											lineItems.getBigDecimal("UNIT_PRICE")
													.multiply(
															lineItems
																	.getBigDecimal("DISC_RATE")));
									if (lineItems.isNull("LINKS"))
										lineItems.setBigDecimal("LINKS",
												BigDecimal.ZERO);
									calculateLineValues();
									if (psVal != null)
										lineVal = lineVal
												.add(
														lineItems
																.getBigDecimal(customerClass
																		.equals("CM") ? "VIP_VAL"
																		: "ORG_VAL"))
												.subtract(
														lineItems
																.getBigDecimal("VAL"));
									if (lineItems.getBigDecimal("FNL_PRICE")
											.compareTo(BigDecimal.ZERO) != 0)
										lastInternalRow = lineItems
												.getInternalRow();
								} else {
									if (lineItems.isNull("LINKS")) {
										if (applySglDisc
												&& !customerClass.equals("CM")) {
											BigDecimal sglDiscRate = lineItems
													.getBigDecimal("SGL_DISC_RATE");
											lineItems.setBigDecimal("DISC_RATE",
													sglDiscRate);
											lineItems.setBigDecimal(
													"VIP_DISC_RATE", sglDiscRate);
											lineItems.setBigDecimal(
													"WHL_DISC_RATE", sglDiscRate);
											lineItems
													.setBigDecimal(
															"FNL_PRICE",
															lineItems
																	.getBigDecimal("UNIT_PRICE")
																	.multiply(
																			lineItems
																					.getBigDecimal("DISC_RATE")));
											calculateLineValues();
										}
										lineItems.setBigDecimal("LINKS",
												BigDecimal.ZERO);
									}
								}
							}
						// Rounding difference: the last line with a non-zero price absorbs the gap
						// between the discount wanted and the discount actually given, so the
						// group discount matches PS_VAL exactly. A negative result is clamped to
						// zero.
						if (psVal != null && psVal.compareTo(lineVal) != 0
								&& lastInternalRow >= 0L) {
							lineItems.goToInternalRow(lastInternalRow);
							psVal = lineItems.getBigDecimal("VAL").add(lineVal)
									.subtract(psVal);
							if (psVal.compareTo(BigDecimal.ZERO) < 0)
								psVal = BigDecimal.ZERO;
							// FNL_PRICE is recalculated from the adjusted value. A zero quantity
							// keeps the value itself as the price, which avoids dividing by zero.
							lineItems.setBigDecimal("FNL_PRICE",
									lineItems.getBigDecimal("QTY").compareTo(
											BigDecimal.ZERO) == 0 ? psVal
											: psVal.divide(lineItems
													.getBigDecimal("QTY"),
													4, RoundingMode.HALF_UP));
							if (lineItems.getBigDecimal("UNIT_PRICE").compareTo(
									BigDecimal.ZERO) == 0) {
								lineItems.setBigDecimal("UNIT_PRICE",
										lineItems.getBigDecimal("FNL_PRICE"));
								lineItems.setBigDecimal("DISC_RATE",
										BigDecimal.ONE);
							} else
								lineItems
										.setBigDecimal("DISC_RATE", lineItems
												.getBigDecimal("FNL_PRICE")
												.divide(
														lineItems
																.getBigDecimal("UNIT_PRICE"),
														lineItems.getColumn(
																"DISC_RATE")
																.getScale(),
														RoundingMode.HALF_UP));
							lineItems.setBigDecimal("SGL_VAL", psVal);
							lineItems.setBigDecimal("VAL",
									roundUnit != null ? roundUnit.round(psVal)
											: psVal);
							lineItems.post();
						}
					}
				// 7. 其它产品的特价行若折扣更低则恢复原值
				for (policyRows.first(); policyRows.inBounds(); policyRows
						.next())
					if (policyRows.getString("TPP_KIND").equals("S")
							&& policyRows.getString("TPP_PROP").equals("P")
							&& validPolicies.contains(policyRows
									.getBigDecimal("PLCY_ID"))
							&& (!policyRows
									.getString("PROD_CODE")
									.equals(groupRow.getString("PROD_CODE"))
									|| !policyRows.getString("EX_PROD_CODE")
											.equals(
													groupRow
															.getString("EX_PROD_CODE")) || !policyRows
									.getString("SPEC_OFR").equals(
											groupRow.getString("SPEC_OFR")))) {
						for (int j = discountedRows.size() - 1; j >= 0; j--) {
							lineItems.goToRow(((Integer) discountedRows.get(j))
									.intValue());
							if (matchesCondition(lineItems, policyRows
									.getString("PROD_CODE"), policyRows
									.getString("EX_PROD_CODE"))) {
								int idx = oldItems.locate(0, "LINE_NUM",
										lineItems.getBigDecimal("LINE_NUM"), 0);
								if (idx >= 0) {
									Record record = oldItems.getRecord(idx);
									if (lineItems
											.getBigDecimal("SGL_DISC_RATE")
											.compareTo(
													record
															.getField(
																	"SGL_DISC_RATE")
															.getNumber()) > 0) {
										DataSetHelper.loadRowFromRecord(
												lineItems, record, true);
									}
									discountedRows.remove(j);
								}
							}
						}
					}
				// 8. 把按件/按额特价分摊到本组各行
				BigDecimal appliedQty = BigDecimal.ZERO, appliedVal = BigDecimal.ZERO, appliedOrgVal = BigDecimal.ZERO;
				if (psApplied) {
					int temp1 = 1;
					int temp2 = 0;
					// For combinations, temp1 is the number of complete sets per component, capped
					// by tempp. temp2 is the quantity left over. For example, with an availableQty
					// of 7 and a set size of 3, temp1 is 2 and temp2 is 1.
					if (groupRow.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
						temp1 = availableQty.intValue()
								/ groupRow.getBigDecimal("PROD_CLS_QTY")
										.intValue();
						if (temp1 > tempp.intValue())
							temp1 = tempp.intValue();
						temp2 = availableQty.intValue()
								- groupRow.getBigDecimal("PROD_CLS_QTY")
										.intValue()
								* temp1;
						for (int i = 0; i < qtys.size(); i++) {
							qtys.set(i, new BigDecimal(temp1));
						}
					}
					int extra = temp2;
					lineItems.first();
					// The first pass only measures the quantity and value that will be discounted.
					// totalPsSum also gains the full-price value of units left outside the bundle
					// price.
					while (lineItems.inBounds()
							&& ((availableQty.compareTo(BigDecimal.ZERO) <= 0 || appliedQty
									.compareTo(availableQty) < 0) && (availableVal
									.compareTo(BigDecimal.ZERO) <= 0 || appliedVal.compareTo(availableVal) < 0))) {
						if (!lineItems.getString("RT_MODE").equals("PS")
								&& lineItems.getBigDecimal("LINKS")
										.compareTo(lineItems
												.getBigDecimal("QTY")) < 0
								&& matchesCondition(lineItems, groupRow
										.getString("PROD_CODE"), groupRow
										.getString("EX_PROD_CODE"))
								&& (groupRow.getString("SPEC_OFR").length() == 0 || groupRow
										.getString("SPEC_OFR").equals(
												lineItems
														.getString("SPEC_OFR")))
								&& lineItems
										.getBigDecimal(
												customerClass
														.equals("CM") ? "VIP_DISC_RATE"
														: "ORG_DISC_RATE")
										.compareTo(
												groupRow.getBigDecimal("DR_LM")) >= 0) {
							BigDecimal qtyGiven;
							if (groupRow.getBigDecimal("PROD_CLS_QTY")
									.intValue() > 1) {
								qtyGiven = BigDecimal.ZERO;
								// 均衡分配到各组成产品
								for (int i = 0; i < prodCodes.size(); i++) {
									String prodCode = (String) prodCodes
											.get(i);
									if (matchesCondition(lineItems,
											prodCode, groupRow
													.getString("EX_PROD_CODE"))) {
										BigDecimal t = (BigDecimal) qtys
												.get(i);
										if (t
												.compareTo(lineItems
														.getBigDecimal(
																"QTY")
														.subtract(
																lineItems
																		.getBigDecimal("LINKS"))
														.subtract(
																qtyGiven)) > 0) {
											t = lineItems.getBigDecimal(
													"QTY").subtract(
													lineItems
															.getBigDecimal("LINKS"))
													.subtract(qtyGiven);
										}
										if (t.compareTo(BigDecimal.ZERO) > 0) {
											qtys.set(
													i,
													((BigDecimal) qtys
															.get(i))
															.subtract(t));
											qtyGiven = qtyGiven.add(t);
											if (qtyGiven.compareTo(lineItems
													.getBigDecimal("QTY")
													.subtract(
															lineItems.getBigDecimal("LINKS"))) >= 0)
												break;
										}
									}
								}
								int remaining = lineItems
										.getBigDecimal("QTY")
										.subtract(
												lineItems
														.getBigDecimal("LINKS"))
										.subtract(qtyGiven).intValue();
								if (remaining > 0 && extra > 0) {
									int min = Math.min(remaining, extra);
									qtyGiven = qtyGiven
											.add(new BigDecimal(min));
									extra -= min;
								}
							} else {
								qtyGiven = lineItems.getBigDecimal("QTY")
										.subtract(
												lineItems
														.getBigDecimal("LINKS"));
							}
							appliedQty = appliedQty.add(qtyGiven);
							appliedVal = appliedVal.add(lineItems
									.getBigDecimal(customerClass
											.equals("CM") ? "VIP_VAL"
											: "ORG_VAL"));
							appliedOrgVal = appliedOrgVal
									.add(lineItems
											.getBigDecimal("ORG_VAL"));
							if (totalPsSum.compareTo(BigDecimal.ZERO) > 0
									&& qtyGiven.compareTo(lineItems
											.getBigDecimal("QTY")) != 0)
								totalPsSum = totalPsSum.add(lineItems
										.getBigDecimal("FNL_PRICE")
										.multiply(
												lineItems
														.getBigDecimal("QTY")
														.subtract(qtyGiven))
										.setScale(
												lineItems.getColumn("VAL")
														.getScale(),
												BigDecimal.ROUND_HALF_UP));
						}
						if (appliedQty.compareTo(availableQty) > 0
								&& totalPsSum.compareTo(BigDecimal.ZERO) > 0
								&& availableQty.compareTo(BigDecimal.ZERO) > 0)
							totalPsSum = totalPsSum.add(lineItems
									.getBigDecimal("FNL_PRICE").multiply(
											appliedQty.subtract(availableQty)));
						lineItems.next();
					}
					// Component quotas are refilled, because the second pass below uses them up
					// again in the same order.
					if (groupRow.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
						for (int i = 0; i < qtys.size(); i++) {
							qtys.set(i, new BigDecimal(temp1));
						}
					}
					if (appliedQty.compareTo(BigDecimal.ZERO) > 0
							|| appliedVal.compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal lineDiscRate = BigDecimal.ONE;
						if (appliedVal.compareTo(BigDecimal.ZERO) != 0) {
							// For a bundle price (BD_PRC), the line factor is the bundle sum
							// divided by the applied value. Otherwise it comes from the value
							// discount, the same way as in step 6.
							if (totalPsSum.compareTo(BigDecimal.ZERO) > 0)
								lineDiscRate = totalPsSum.divide(appliedVal,
										lineItems.getColumn(
												"SGL_DISC_RATE").getScale(),
										RoundingMode.HALF_UP);
							else if (totalPsVal.compareTo(BigDecimal.ZERO) > 0) {
								if (policyAccumulated)
									totalPsVal = totalPsVal
											.subtract(appliedOrgVal
													.subtract(appliedVal));
								if (totalPsVal.compareTo(BigDecimal.ZERO) <= 0) {
									totalPsVal = BigDecimal.ZERO;
								} else
									lineDiscRate = (appliedVal
											.compareTo(totalPsVal) <= 0 ? BigDecimal.ZERO
											: appliedVal.subtract(totalPsVal))
											.divide(
													appliedVal,
													lineItems
															.getColumn(
																	"SGL_DISC_RATE")
															.getScale(),
													RoundingMode.HALF_UP);
							}
						}
						BigDecimal doneQty = BigDecimal.ZERO;
						BigDecimal doneVal = BigDecimal.ZERO;
						BigDecimal realTotalVal = BigDecimal.ZERO;
						int t = temp2;
						long lastInternalRow = -1L;
						lineItems.first();
						while (lineItems.inBounds()
								&& ((availableQty
										.compareTo(BigDecimal.ZERO) <= 0 || doneQty
										.compareTo(availableQty) < 0) && (availableVal
										.compareTo(BigDecimal.ZERO) <= 0 || doneVal
										.compareTo(availableVal) < 0))) {
							if (!lineItems.getString("RT_MODE").equals(
									"PS")
									&& lineItems.getBigDecimal("LINKS")
											.compareTo(
													lineItems
															.getBigDecimal("QTY")) < 0
									&& matchesCondition(lineItems,
											groupRow.getString("PROD_CODE"),
											groupRow.getString("EX_PROD_CODE"))
									&& (groupRow.getString("SPEC_OFR")
											.length() == 0 || groupRow
											.getString("SPEC_OFR").equals(
													lineItems
															.getString("SPEC_OFR")))
									&& lineItems
											.getBigDecimal(
													customerClass
															.equals("CM") ? "VIP_DISC_RATE"
															: "ORG_DISC_RATE")
											.compareTo(
													groupRow
															.getBigDecimal("DR_LM")) >= 0) {
								BigDecimal qtyGiven;
								if (groupRow.getBigDecimal("PROD_CLS_QTY")
										.intValue() > 1) {
									qtyGiven = BigDecimal.ZERO;
									// 均衡分配到各组成产品
									for (int i = 0; i < prodCodes.size(); i++) {
										String prodCode = (String) prodCodes
												.get(i);
										if (matchesCondition(lineItems,
												prodCode, groupRow
														.getString("EX_PROD_CODE"))) {
											BigDecimal t1 = (BigDecimal) qtys
													.get(i);
											if (t1
													.compareTo(lineItems
															.getBigDecimal(
																	"QTY")
															.subtract(
																	lineItems
																			.getBigDecimal("LINKS"))
															.subtract(
																	qtyGiven)) > 0) {
												t1 = lineItems.getBigDecimal(
														"QTY")
														.subtract(
																lineItems
																		.getBigDecimal("LINKS"))
														.subtract(qtyGiven);
											}
											if (t1.compareTo(BigDecimal.ZERO) > 0) {
												qtys.set(
														i,
														((BigDecimal) qtys
																.get(i))
																.subtract(t1));
												qtyGiven = qtyGiven
														.add(t1);
												if (qtyGiven.compareTo(lineItems
														.getBigDecimal(
																"QTY")
														.subtract(
																lineItems
																		.getBigDecimal("LINKS"))) >= 0)
													break;
											}
										}
									}

									int remaining = lineItems
											.getBigDecimal("QTY")
											.subtract(
													lineItems
															.getBigDecimal("LINKS"))
											.subtract(qtyGiven).intValue();
									if (remaining > 0 && t > 0) {
										int min = Math.min(remaining, t);
										qtyGiven = qtyGiven
												.add(new BigDecimal(min));
										t -= min;
									}
								} else {
									qtyGiven = lineItems.getBigDecimal(
											"QTY").subtract(
											lineItems.getBigDecimal("LINKS"));
								}
								doneQty = doneQty.add(qtyGiven);
								doneVal = doneVal
										.add(lineItems
												.getBigDecimal(customerClass
														.equals("CM") ? "VIP_VAL"
														: "ORG_VAL"));
								// Each qualifying line gets its opening rate multiplied by the
								// group factor. In combinations, LINKS is raised by the units
								// used, so later groups only see what remains.
								if (lineDiscRate.compareTo(BigDecimal.ONE) != 0) {
									BigDecimal newDiscRate = lineItems
											.getBigDecimal(
													customerClass
															.equals("CM") ? "VIP_DISC_RATE"
															: "ORG_DISC_RATE")
											.multiply(lineDiscRate);
									lineItems.setBigDecimal("DISC_RATE",
											newDiscRate);
									lineItems.setBigDecimal("SGL_DISC_RATE",
											newDiscRate);
									if (!customerClass.equals("CM"))
										lineItems
												.setBigDecimal(
														"VIP_DISC_RATE",
														lineItems
																.getBigDecimal("SGL_DISC_RATE"));
									lineItems
											.setBigDecimal("WHL_DISC_RATE",
													lineItems
															.getBigDecimal("SGL_DISC_RATE"));
									lineItems
											.setBigDecimal(
													"FNL_PRICE",
													lineItems
															.getBigDecimal("UNIT_PRICE")
															.multiply(
																	lineItems
																			.getBigDecimal("DISC_RATE")));
									if (lineItems.isNull("LINKS"))
										lineItems.setBigDecimal("LINKS",
												BigDecimal.ZERO);
									calculateLineValues();
								} else if (lineItems.isNull("LINKS")) {
									if (applySglDisc
											&& !customerClass.equals("CM")) {
										BigDecimal sglDiscRate = lineItems
												.getBigDecimal("SGL_DISC_RATE");
										lineItems.setBigDecimal("DISC_RATE",
												sglDiscRate);
										lineItems.setBigDecimal(
												"VIP_DISC_RATE", sglDiscRate);
										lineItems.setBigDecimal(
												"WHL_DISC_RATE", sglDiscRate);
										lineItems
												.setBigDecimal(
														"FNL_PRICE",
														lineItems
																.getBigDecimal("UNIT_PRICE")
																.multiply(
																		lineItems
																				.getBigDecimal("DISC_RATE")));
										calculateLineValues();
									}
									lineItems.setBigDecimal("LINKS",
											BigDecimal.ZERO);
								}
								if (groupRow.getBigDecimal("PROD_CLS_QTY")
										.intValue() > 1)
									lineItems.setBigDecimal("LINKS",
											lineItems.getBigDecimal("LINKS")
													.add(qtyGiven));
								realTotalVal = realTotalVal.add(lineItems
										.getBigDecimal("VAL"));
								if (lineItems.getBigDecimal("FNL_PRICE")
										.compareTo(BigDecimal.ZERO) != 0)
									lastInternalRow = lineItems
											.getInternalRow();
							}
							lineItems.next();
						}

						// 尾差调整到最后一个有价格的行
						if (((totalPsVal.compareTo(BigDecimal.ZERO) > 0 && realTotalVal
								.compareTo(doneVal.subtract(totalPsVal)) != 0) || (totalPsSum
								.compareTo(BigDecimal.ZERO) > 0 && realTotalVal
								.compareTo(totalPsSum) != 0))
								&& lastInternalRow >= 0L) {
							lineItems.goToInternalRow(lastInternalRow);
							BigDecimal realPsVal;
							if (totalPsSum.compareTo(BigDecimal.ZERO) <= 0)
								realPsVal = lineItems.getBigDecimal("VAL")
										.subtract(
												realTotalVal
														.subtract(doneVal
																.subtract(totalPsVal)));
							else
								realPsVal = lineItems.getBigDecimal("VAL")
										.subtract(
												realTotalVal
														.subtract(totalPsSum));
							if (realPsVal.compareTo(BigDecimal.ZERO) < 0)
								realPsVal = BigDecimal.ZERO;
							lineItems
									.setBigDecimal("FNL_PRICE", lineItems
											.getBigDecimal("QTY")
											.compareTo(BigDecimal.ZERO) == 0 ? realPsVal
											: realPsVal.divide(lineItems
													.getBigDecimal("QTY"),
													4,
													RoundingMode.HALF_UP));
							if (lineItems.getBigDecimal("UNIT_PRICE")
									.compareTo(BigDecimal.ZERO) == 0) {
								lineItems.setBigDecimal("UNIT_PRICE",
										lineItems.getBigDecimal("FNL_PRICE"));
								lineItems.setBigDecimal("DISC_RATE",
										BigDecimal.ONE);
							} else
								lineItems
										.setBigDecimal("DISC_RATE", lineItems
												.getBigDecimal("FNL_PRICE")
												.divide(
														lineItems
																.getBigDecimal("UNIT_PRICE"),
														lineItems.getColumn(
																"DISC_RATE")
																.getScale(),
														RoundingMode.HALF_UP));
							lineItems.setBigDecimal("VAL",
									roundUnit != null ? roundUnit
											.round(realPsVal) : realPsVal);
							if (!customerClass.equals("CM")) {
								lineItems.setBigDecimal("VIP_DISC_RATE",
										lineItems.getBigDecimal("DISC_RATE"));
								lineItems.setBigDecimal("VIP_VAL",
										lineItems.getBigDecimal("VAL"));
							}
							lineItems.setBigDecimal("SGL_DISC_RATE",
									lineItems.getBigDecimal("DISC_RATE"));
							lineItems.setBigDecimal("SGL_VAL", realPsVal);
							lineItems.setBigDecimal("WHL_DISC_RATE",
									lineItems.getBigDecimal("DISC_RATE"));
							lineItems.setBigDecimal("WHL_VAL", realPsVal);
							lineItems.post();
						}
					}
				}

				// 计算表头金额
				computeTotals();
				// Keeps the snapshot with the lowest header total. On a tie, the first result is
				// kept, which is only replaced while no result has been stored yet.
				if (total
						.compareTo(customerDataSet
								.getBigDecimal("TTL_SGL_DISC_VAL")) < 0
						|| (total.compareTo(customerDataSet
								.getBigDecimal("TTL_SGL_DISC_VAL")) == 0 && currentPolicies
								.recordCount() == 0)) {
					total = customerDataSet.getBigDecimal("TTL_SGL_DISC_VAL");
					DataSetHelper.saveToRecordSet(lineItems, currentLineItems,
							true, null);
					DataSetHelper.saveToRecordSet(policyRows, currentPolicies,
							true, null);
				}
				groupRow.next();
				// Before the next group, each line and all policies are restored from the starting
				// snapshot, so every group is evaluated on its own.
				if (groupRow.inBounds()) {
					DataRow row0 = new DataRow(lineItems, "LINE_NUM");
					for (int i = 0; i < oldItems.recordCount(); i++) {
						row0.setBigDecimal("LINE_NUM", oldItems.getRecord(i)
								.getField("LINE_NUM").getNumber());
						if (lineItems.locate(row0, 32)) {
							DataSetHelper.loadRowFromRecord(lineItems, oldItems
									.getRecord(i), true);
						}
					}
					policyRows.empty();
					DataSetHelper.loadFromRecordSet(policyRows, oldPolicies);
				}
				// 有失效规则时再计算一遍
				if (bFirstLoop && invalidPolicies.size() > 0
						&& !groupRow.inBounds()) {
					bFirstLoop = false;
					total = BigDecimal.ZERO;
					currentPolicies.clear();
					groupRow.first();
				}
			}
			// A zero best total means no result was stored, and the last group's state is left in
			// place.
			if (total.compareTo(BigDecimal.ZERO) > 0) {
				DataRow row0 = new DataRow(lineItems, "LINE_NUM");
				for (int i = 0; i < currentLineItems.recordCount(); i++) {
					row0.setBigDecimal("LINE_NUM", currentLineItems.getRecord(i)
							.getField("LINE_NUM").getNumber());
					if (lineItems.locate(row0, 32)) {
						DataSetHelper.loadRowFromRecord(lineItems,
								currentLineItems.getRecord(i), true);
					}
				}
				policyRows.empty();
				DataSetHelper.loadFromRecordSet(policyRows, currentPolicies);
			}
		}
	}

}
