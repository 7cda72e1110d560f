package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class CounterFrame extends FunctionFrame {

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private JMenuItem menuItem;

	private JLabel rowLabel;

	private JLabel infoLabel;

	private JCheckBox customerCheckBox;

	private StorageDataSet promotionDataSet;

	private String currentKey;

	private String editMode = "U";
	
	private String[] extraKeyFields = null;

	private PatternedCodeTable codeTable = null;

	private String[] cardTypes = null;
	
	private PatternedCodeTable priceCodeTable = null;

	private String channelType;

	private String brandLevel = "";

	private boolean brandEnabled = false;

	private PatternedCodeTable discountLimitTable = null;

	private String customerGradesExternal;

	private String accountLabel;

	private boolean stockCheckFlag = false;

	private RecordSet brandRecords = null;

	private ArrayList<String> keyList = new ArrayList<>();

	private void applyVipDiscountRates(boolean flag) {
		if (customerCheckBox.isSelected() && ((!masterDataSet.isNull("CUST_ID")) || (!masterDataSet.isNull("REL_CUST_TYPE")))) {
			if (!detailDataSet.isEmpty()) {
				int originalRow = detailDataSet.getRow();
				if (!flag) {
					detailDataSet.first();
				}

				String custGrade = masterDataSet.getString("CUST_GRD");
				String dateTypes = masterDataSet.getString("DATE_TYPE");
				String[] dateTypeList = null;

				if (dateTypes.equals("BIRTHDAY")) {
					dateTypeList = new String[] { "DAILY", "BIRTHDAY" };
				} else {
					dateTypeList = new String[] { dateTypes };
				}

				while (detailDataSet.inBounds()) {
					String brandScopeId = null;
					if (brandLevel.equalsIgnoreCase("SH")) {
						brandScopeId = detailDataSet.getString("SHOP_BRAND_ID");
					} else if (brandLevel.equalsIgnoreCase("MB")) {
						brandScopeId = detailDataSet.getString("MAIN_BRAND_ID");
					} else {
						brandScopeId = detailDataSet.getString("BRAND_ID");
					}

					if (detailDataSet.getString("RT_MODE").equals("NM")) {
						// Runs only for normal-mode lines. With stockCheckFlag set, the line must
						// also still have equal original, single and wholesale rates and no LINKS,
						// so a line already repriced elsewhere keeps its rates.
						if (!stockCheckFlag || detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.getBigDecimal("SGL_DISC_RATE")) == 0
								&& detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.getBigDecimal("WHL_DISC_RATE")) == 0
								&& detailDataSet.isNull("LINKS")) {

							BigDecimal discountRate = null;
							if (channelType.equals("CM")) {
								discountRate = detailDataSet.getBigDecimal("ORG_DISC_RATE");
							} else if (channelType.equals("SP")) {
								discountRate = detailDataSet.getBigDecimal("SGL_DISC_RATE");
							} else if (channelType.equals("WP")) {
								discountRate = detailDataSet.getBigDecimal("WHL_DISC_RATE");
							}

							BigDecimal finalDiscountRate = BigDecimal.ONE;
							BigDecimal bestRate = finalDiscountRate;
							// carried over between date types when no branch below assigns it
							BigDecimal vipDiscRate = BigDecimal.ONE;

							// Each date type is priced separately and the lowest resulting rate
							// wins. With BIRTHDAY, both DAILY and BIRTHDAY are tried.
							for (String dateType : dateTypeList) {
								// && binds tighter than ||, so insert mode always takes this
								// branch, whatever the external grade list holds. Otherwise the
								// grade must appear in customerGradesExternal followed by ';'.
								if ((editMode.equals("I")) || (customerGradesExternal.length() > 0) && (customerGradesExternal.indexOf(masterDataSet.getString("CUST_GRD") + ';') >= 0)) {
									if (!masterDataSet.isNull("CUST_ID") && !masterDataSet.isNull("VIP_DISC_RATE")) {
										vipDiscRate = masterDataSet.getBigDecimal("VIP_DISC_RATE");
									} else {
										vipDiscRate = BigDecimal.ONE;
									}

									if (brandEnabled && (brandRecords != null)) {
										int idx = brandRecords.locate(0, "BRAND_ID", brandScopeId, 0);
										if ((idx >= 0) && (!brandRecords.getRecord(idx).getField("DISC_RATE").isNull())) {
											vipDiscRate = brandRecords.getRecord(idx).getField("DISC_RATE").getNumber();
										}
									}
								} else if (editMode.equals("U")) {
									if ((!masterDataSet.isNull("CUST_ID")) && (!(codeTable == null))) {
										if (brandEnabled) {
											int idx = brandRecords.locate(0, "BRAND_ID", brandScopeId, 0);
											if (idx >= 0) {
												custGrade = brandRecords.getRecord(idx).getField("CUST_GRD").getString();
											}
										}

										int lookupLen = 0;
										String[] lookupKey = new String[4 + (extraKeyFields != null ? extraKeyFields.length : 0)];
										String[] tmp = new String[] { brandScopeId, custGrade, dateType, detailDataSet.getString("PROD_CAT_ID") };
										System.arraycopy(tmp, 0, lookupKey, lookupLen, 4);
										lookupLen += 4;

										if (extraKeyFields != null) {
											Variant v_ = new Variant();
											for (int j = 0; j < extraKeyFields.length; j++) {
												detailDataSet.getVariant(extraKeyFields[j], v_);
												lookupKey[lookupLen + j] = v_.toString();
											}
										}

										// The lookup key is brand scope, grade, date type and
										// product category, then the extraKeyFields values in
										// order. A result that does not parse as a number leaves
										// vipDiscRate as it was.
										String str = codeTable.get(lookupKey, new BigDecimal[] { discountRate });
										try {
											vipDiscRate = new BigDecimal(str);
										} catch (Exception ignored) {
										}
									} else {
										vipDiscRate = BigDecimal.ONE;
									}
								}

								if (!masterDataSet.isNull("REL_CUST_TYPE") && !masterDataSet.isNull("REL_VIP_DISC_RATE")) {
									BigDecimal relationDiscountRate = masterDataSet.getBigDecimal("REL_VIP_DISC_RATE");
									// In mode "A" the relation rate stacks, for example 0.9 × 0.95
									// = 0.855. Any other mode keeps the lower of the two rates.
									if (masterDataSet.getString("REL_VIP_DISC_MODE").equals("A")) {
										vipDiscRate = vipDiscRate.multiply(relationDiscountRate);
									} else {
										if (vipDiscRate.compareTo(relationDiscountRate) > 0) {
											vipDiscRate = relationDiscountRate;
										}
									}
								}

								// An external VIP rate replaces everything computed above for this
								// date type.
								if (!masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
									vipDiscRate = masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
								}

								int lookupLen = 0;
								int extraLen = cardTypes != null ? cardTypes.length : 0;
								String[] lookupKey = new String[4 + extraLen];
								String[] tmp = new String[] { brandScopeId, custGrade, dateType, detailDataSet.getString("PROD_CAT_ID") };
								System.arraycopy(tmp, 0, lookupKey, lookupLen, 4);
								lookupLen += 4;
								if (cardTypes != null) {
									Variant v_ = new Variant();
									for (int j = 0; j < cardTypes.length; j++) {
										detailDataSet.getVariant(cardTypes[j], v_);
										lookupKey[lookupLen + j] = v_.toString();
									}
								}

								// When priceCodeTable gives null or a true flag, the VIP rate
								// stacks on the channel rate (0.8 × 0.9 = 0.72). Otherwise only
								// the lower of the two applies.
								String str = priceCodeTable.get(lookupKey, new BigDecimal[] { discountRate });

								if (str == null || (BoolStr.getBoolean(str))) {
									finalDiscountRate = discountRate.multiply(vipDiscRate);
								} else {
									if (discountRate.compareTo(vipDiscRate) < 0) {
										finalDiscountRate = discountRate;
									} else {
										finalDiscountRate = vipDiscRate;
									}
								}

								// bestRate starts at 1, so a combined rate above 1 is never kept.
								if (finalDiscountRate.compareTo(bestRate) < 0) {
									bestRate = finalDiscountRate;
								}
							}

							finalDiscountRate = bestRate;
                            // VIP_DISC_RATE records the best rate before the discount limit and
                            // the external rate adjust it.
                            detailDataSet.setBigDecimal("VIP_DISC_RATE", finalDiscountRate);
							
							if (discountLimitTable != null) {
								BigDecimal maximumDiscountRate = null;
								String vipRateStr = discountLimitTable.get(new String[] { brandScopeId, "VIP" }, null);

								if ((vipRateStr != null) && (vipRateStr.length() > 0)) {
									try {
										maximumDiscountRate = new BigDecimal(vipRateStr);
									} catch (Exception e) {
									}
								}

								// The limit acts when it is higher than the best rate, meaning the
								// computed discount goes deeper than allowed. The rate then rises
								// to the limit, but never above the channel's own rate. For
								// example, limit 0.7, best 0.6 and channel 0.8 give 0.7.
								if ((maximumDiscountRate != null) && (maximumDiscountRate.compareTo(finalDiscountRate) > 0)) {
									if (maximumDiscountRate.compareTo(discountRate) > 0) {
										finalDiscountRate = discountRate;
									} else {
										finalDiscountRate = maximumDiscountRate;
									}
								}
							}

							// The external rate is a floor, so it can still pull the rate below
							// the limit.
							if (!masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
								BigDecimal extRate = masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
								if (extRate.compareTo(finalDiscountRate) < 0) {
									finalDiscountRate = extRate;
								}
							}

							// Only the rates downstream of the channel are overwritten. A WP line
							// keeps its single and wholesale rates.
							if (channelType.equals("CM")) {
								detailDataSet.setBigDecimal("SGL_DISC_RATE", finalDiscountRate);
								detailDataSet.setBigDecimal("WHL_DISC_RATE", finalDiscountRate);
							} else if (channelType.equals("SP")) {
								detailDataSet.setBigDecimal("WHL_DISC_RATE", finalDiscountRate);
							}

							// The comparison uses the column's scale, so a difference smaller than
							// the stored precision does not rewrite the price or the values.
							if (detailDataSet.getBigDecimal("DISC_RATE").compareTo(finalDiscountRate.setScale(detailDataSet.getColumn("DISC_RATE").getScale(), BigDecimal.ROUND_HALF_UP)) != 0) {
								detailDataSet.setBigDecimal("DISC_RATE", finalDiscountRate);
								detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE").multiply(finalDiscountRate));

								BigDecimal sglVal = detailDataSet.getBigDecimal("SGL_VAL");
								BigDecimal whlVal = detailDataSet.getBigDecimal("WHL_VAL");

								// calculateLineValues recomputes all line values. The saved
								// SGL_VAL and WHL_VAL are written back afterwards for channels
								// whose upstream values must not change.
								calculateLineValues();

								if (channelType.equals("SP")) {
									detailDataSet.setBigDecimal("SGL_VAL", sglVal);
								} else if (channelType.equals("WP")) {
									detailDataSet.setBigDecimal("SGL_VAL", sglVal);
									detailDataSet.setBigDecimal("WHL_VAL", whlVal);
								}
							}
						}

					}

					// With flag set, only the current row is processed. Otherwise every row is
					// visited and the cursor is restored afterwards.
					if (!flag) {
						detailDataSet.next();
					} else {
						break;
					}
				}

				if (!flag) {
					detailDataSet.goToRow(originalRow);
				}
			}

		}
	}

	/**
	 * Prefix match: '_' in the pattern matches any single character, and extra trailing input
	 * characters are allowed. For example, "AB123" matches "A_1".
	 */
	private boolean matchesWildcard(String input, String pattern) {
		// Starts as a match.
		boolean result = true; // 初始假设匹配成功

		if (input.length() >= pattern.length()) {
			for (int i = 0; i < pattern.length(); i++) {
				char c1 = pattern.charAt(i);
				char c2 = input.charAt(i);

				if (c1 == '_' || c1 == c2) {
					continue;
				} else {
					result = false;
					break;
				}
			}
		} else {
			// Input shorter than the pattern can never match.
			result = false; // 如果数据长度小于模板长度，则必然不匹配
		}

		return result;
	}

	// Rules: groups split by '+', alternatives by ';', conditions by ':', each condition "COLUMN@v1,v2"
	// (default column PROD_CLS_CODE); matches the include rules and not the exclude rules.
	private boolean matchesRuleGroups(Object data, String include, String exclude) {
		boolean includeMatched = true;
		boolean excludeMatched = false;

		// Pass 0 handles include and pass 1 handles exclude. An empty include matches everything.
		// A failed include skips the exclude pass.
		for (int idx = 0; idx < 2; idx++) {
			String ruleGroups = (idx == 0 ? include : exclude).trim();

			if (ruleGroups.length() != 0) {
				boolean anyGroupMatched = false;
				String[] groups = ruleGroups.split("\\+");

				for (String group : groups) {
					group = group.trim();
					if (group.length() == 0) {
						continue;
					}

					boolean anyRuleMatched = false;
					String[] rules = group.split(";");

					for (String rule : rules) {
						rule = rule.trim();
						if (rule.length() == 0) {
							continue;
						}

						boolean anyColumnMatched = true;
						String[] columns = rule.split(":");

						for (String column : columns) {
							column = column.trim();
							// An empty condition stops the loop while keeping the current result,
							// so "X@a::Y@b" checks only X.
							if (column.length() == 0) {
								break;
							}

							String[] columnAndValues = column.split("@");
							String columnName = "";
							String values = "";

							if (columnAndValues.length == 1) {
								columnName = "PROD_CLS_CODE";
								values = columnAndValues[0];
							} else if (columnAndValues.length > 1) {
								columnName = columnAndValues[0];
								values = columnAndValues[1];
							}

							boolean anyValueMatched = false;
							String[] valuesList = values.split(",");

							for (String value : valuesList) {
								value = value.trim();
								if (value.length() == 0) {
									continue;
								}

								// "#" stands for a missing column or an unsupported type. It
								// matches only patterns such as "#" or "_".
								String columnValue = "#";

								if (data instanceof ReadRow) {
									Column column_ = ((ReadRow) data).hasColumn(columnName);
									if (column_ != null) {
										if (column_.getDataType() == Variant.STRING) {
											columnValue = ((ReadRow) data).getString(columnName);
										} else if (column_.getDataType() == Variant.BIGDECIMAL) {
											columnValue = ((ReadRow) data).getBigDecimal(columnName).toPlainString();
										}
									}
								} else if (data instanceof Record) {
									RecordField field = ((Record) data).getField(columnName);
									if (field != null) {
										// Record format types 21 and 22 are read as strings and
										// type 1 as a number. All others keep "#".
										if ((field.getFormat().getType() == 22) || (field.getFormat().getType() == 21)) {
											columnValue = field.getString();
										} else if ((field.getFormat().getType() == 1)) {
											columnValue = field.getNumber().toPlainString();
										}
									}
								}

								boolean matched = matchesWildcard(columnValue, value);

								if (matched) {
									anyValueMatched = true;
									break;
								}
							}

							anyColumnMatched = anyColumnMatched && anyValueMatched;
							if (!anyColumnMatched) {
								break;
							}
						}

						if (anyColumnMatched) {
							anyRuleMatched = true;
							break;
						}
					}

					if (anyRuleMatched) {
						anyGroupMatched = true;
						break;
					}
				}

				if (idx == 0) {
					includeMatched = anyGroupMatched;
				} else {
					excludeMatched = anyGroupMatched;
				}

				if (!includeMatched) {
					break;
				}
			} else if (idx != 0) {
				break;
			}
		}

		return includeMatched && !excludeMatched;
	}

	private void refilterPromotions() {
		promotionDataSet.refilter();
	}

	private boolean validateCustomerPolicy(BigDecimal auction_amt, BigDecimal deposit_amt, BigDecimal ori_order_amt, String auction_code) {
		RetailPromotionPolicy policy = (RetailPromotionPolicy) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPromotionPolicy.class);

		VariantHolder valid = new VariantHolder();
		VariantHolder errmsg = new VariantHolder();
		try {
			if (!policy.validateCustomer(auction_amt, deposit_amt, ori_order_amt, auction_code, valid, errmsg)) {
				throw new Exception((String) errmsg.value);
			}
			return ((Boolean) valid.value).booleanValue();
		} catch (Exception e) {
			// Every failure, including a false result from validateCustomer, becomes a
			// RuntimeException carrying the server's message.
			throw new RuntimeException((String) errmsg.value);
		}
	}

	/**
	 * Restores the original prices and clears LINKS. Channel CM keeps the VIP rate, while other
	 * channels fall back to the original rate. The wholesale rate is then set equal to the single
	 * rate.
	 */
	private void resetRowPrices() {
		detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet.getBigDecimal("ORG_UNIT_PRICE"));

		if (channelType.equals("CM")) {
			detailDataSet.setBigDecimal("DISC_RATE", detailDataSet.getBigDecimal("VIP_DISC_RATE"));

			if (detailDataSet.getBigDecimal("VIP_DISC_RATE").compareTo(detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
				detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_FNL_PRICE"));
			} else {
				detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_UNIT_PRICE").multiply(detailDataSet.getBigDecimal("VIP_DISC_RATE")));
			}

			detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("VIP_DISC_RATE"));
		} else {
			detailDataSet.setBigDecimal("DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
			detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_FNL_PRICE"));
			detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
			detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
		}

		detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
		detailDataSet.setAssignedNull("LINKS");
		calculateLineValues();
	}

}
