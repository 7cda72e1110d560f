/*
 * Prices the lines of one retail bill using customer VIP rates and retail promotion policies.
 * calculateBill loads the shop, counters, system parameters, brands, valid policies and customer
 * into fields and into the five data sets built by initDataSets, then splits each order line into
 * unit records for addCartRecord. addCartRecord merges or inserts each record into lineItems and
 * runs applyDiscountRates, calculateDiscounts (policy kind S) and calculateRetailPromotion (kind
 * W) in an order set by customerClass; expandPromotionRows then re-feeds gift lines whose policy
 * lapsed. Every method shares the instance fields and data-set cursors, so initDataSets and the
 * settings in calculateBill must come first.
 */
package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome;
import com.jalratro.crosslink.product.config.homeintf.BrandHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import java.math.RoundingMode;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TooManyListenersException;

// Retail promotion calculator. It sets up the shop, brand, customer and promotion data for a
// bill, reads the calculation settings, and then loads the bill lines into the working data sets.
public class RetailPromotionCalculatorWaiter implements
		RetailPromotionCalculatorHome {
	private StorageDataSet policyRows;

	/**
	 * Candidate promotions filled by fillPromotionRows and filtered by
	 * AvlTppDataSetRowFilterListener, so cursor moves only see rows the customer, time and
	 * activation rules admit. Sorted by TPP_KIND, TPP_PROP, PU_QTY, PU_VAL, so loops that start at
	 * last() and move back meet larger thresholds first within one kind and property.
	 */
	private StorageDataSet promoItems;

	/**
	 * Scratch groups: calculateRetailPromotion keeps one merged row for all valid kind-W
	 * promotions, while calculateDiscounts keeps one row per distinct product code, exclusion,
	 * class quantity, DR_LM and SPEC_OFR combination, with product attributes copied from the line
	 * so matchesCondition can test the group row itself.
	 */
	private StorageDataSet groupRow;

	/**
	 * Holds a single row, inserted in initDataSets, with the bill dates, the customer's id, grade,
	 * date type and discount rates, and the bill totals written by computeTotals.
	 */
	private StorageDataSet customerDataSet;

	/**
	 * The priced bill lines. Besides product attributes and prices, each line carries VIP/SGL/WHL
	 * rate and value pairs, LINKS (null until a promotion touches the line, then zero or the units
	 * consumed by a bundle) and *_ADD_UP aggregate columns that computeTotals reads.
	 */
	private StorageDataSet lineItems;

	/**
	 * Active counters of a mall shop (channel code ML); calculateLineValues looks up a line's
	 * COUNTER_ID here to take that counter's brand.
	 */
	private RecordSet counterRecords = null;

	/**
	 * The customer's per-brand grade and discount records; set only when CUSTOMER_BRAND_CONTROL is
	 * on and a customer is given, else null.
	 */
	private RecordSet brandRecords2 = null;

	/**
	 * Policies valid for the shop on the transaction date, trimmed to TPP_LIST when one is passed.
	 */
	private RecordSet existingPromotions = null;

	/**
	 * Counter-level policies loaded by loadValidPolicies, without those already in
	 * existingPromotions.
	 */
	private RecordSet cachedRecords = null;

	/**
	 * Every brand, used only to fill a line's MAIN_BRAND_ID.
	 */
	private RecordSet brandRecords = null;

	/**
	 * Semicolon-terminated BRAND:GRADE pairs built from brandRecords2, or a single "*:grade;"
	 * entry when the customer has no brand records; null when brand control is off. The row filter
	 * reads it to find the grade a policy's brand should test.
	 */
	private String brandGradeSpec = null;

	/**
	 * Shop whose bill is priced; in a mall it is compared with each line's COUNTER_ID.
	 */
	private BigDecimal shopId = null;

	/**
	 * The shop's SHOP_TYPE; "ML" turns on counter lookups, per-counter policies and the COUNTER_ID
	 * merge key.
	 */
	private String channelCode = null;

	/**
	 * The shop's own brand, the default SHOP_BRAND_ID of every line.
	 */
	private String brandId = null;

	/**
	 * Bill dates; dateField chooses which of the two selects policies and anchors the customer's
	 * anniversary check.
	 */
	private Date docDate = null;

	private Date fiscalDate = null;

	/**
	 * Time of the run; the row filter compares only its time of day with each policy's FROM_TIME
	 * and TO_TIME.
	 */
	private Date currentTime;

	/**
	 * When true in a mall, the promotion list is reloaded each time the counter changes from one
	 * order line to the next.
	 */
	private boolean independentInterCounter = false;

	/**
	 * TPP_BRAND_SOURCE, or "SH" when blank and shop binding is on; picks SHOP_BRAND_ID (SH),
	 * MAIN_BRAND_ID (MB) or BRAND_ID as a line's brand for promotion rate floors, and the brand
	 * key fillPromotionRows adds to product codes.
	 */
	private String brandKeyType = null;

	/**
	 * Fallback for a blank PRSV_DISC on a kind-W rate policy: true multiplies the policy rate into
	 * the line rate, false takes the lower of the two.
	 */
	private boolean preserveDiscDefault = false;

	/**
	 * The same fallback for kind-S rate policies in calculateDiscounts.
	 */
	private boolean prsvDiscDefault = false;

	/**
	 * TPP_CUSTOMER_BRAND_GRADE_CONTROL; with initialized also true, the row filter tests the brand
	 * grade from brandGradeSpec instead of the customer's grade.
	 */
	private boolean brandGradeMode;

	/**
	 * When true, fillPromotionRows adds 0.0001 to every positive DR_LM.
	 */
	private boolean adjustDrLimit = false;

	private boolean progressiveDiscountEnabled = false;

	/**
	 * TPP_PRESENT_COUNTER_BALANCE, the fallback for a blank PS_CB: when true, a gift value is
	 * first reduced by the discount lines already have (original value minus current value).
	 */
	private boolean cumulativeFlag = false;

	/**
	 * TPP_UNRELATED_CUSTOMER_GRADES with a ';' appended; the row filter drops every policy for a
	 * customer whose grade plus ';' occurs in it.
	 */
	private String excludedGrades = null;

	/**
	 * TPP_TX_DATE_SOURCE; "DOC_DATE" in any case picks docDate, anything else fiscalDate.
	 */
	private String dateField = null;

	/**
	 * VIP_DISCOUNT_MODE: "I" takes the customer's own rate, "U" looks the rate up in
	 * customerRateTable; other values leave the VIP rate at 1 unless a related or external rate
	 * sets one.
	 */
	private String calcMode = null;

	/**
	 * VIP_DISCOUNT_SITE, one of CM, SP or WP (WP when unknown or when applySglDisc is on). It
	 * picks which rate and value columns serve as a line's basis and the order in which
	 * addCartRecord runs the three pricing passes.
	 */
	private String customerClass = null;

	/**
	 * VIP_DISCOUNT_BRAND_SOURCE (or SH by shop binding); selects the line brand column used by
	 * applyDiscountRates, as brandKeyType does for promotions.
	 */
	private String brandLevel = null;

	/**
	 * VIP_DISCOUNT_DISABLED_BY_TPP: when true, applyDiscountRates leaves promotion-touched lines
	 * alone, customerClass is forced to WP and untouched lines get their whole or single rate
	 * copied into the VIP and applied rates.
	 */
	private boolean applySglDisc = false;

	private String[] valueList = null;

	private String valueText = null;

	/**
	 * Built from the VIP formula after its optional {fields} prefix; maps brand, grade, date type,
	 * category and customerKeyFields to a rate string in mode U.
	 */
	private PatternedCodeTable customerRateTable = null;

	/**
	 * Line columns named in the VIP formula's prefix, appended in order to the rate lookup key;
	 * only names lineItems has are kept.
	 */
	private String[] customerKeyFields = null;

	/**
	 * The same kind of extra key fields for progressiveDiscountTable, from the
	 * VIP_PROGRESSIVE_DISCOUNT prefix.
	 */
	private String[] progressiveDiscountFields = null;

	/**
	 * Maps the same key layout as the rate table to a boolean string: null or true multiplies base
	 * and VIP rates, false takes the lower.
	 */
	private PatternedCodeTable progressiveDiscountTable = null;

	/**
	 * CUSTOMER_GRADES_EXTERNAL with ';' appended; a customer whose grade is listed uses its own
	 * VIP rate in any mode and may carry EXT_VIP_DISC_RATE.
	 */
	private String defaultCode = null;

	/**
	 * CUSTOMER_BRAND_CONTROL: enables per-brand customer grades and rates (brandRecords2,
	 * brandGradeSpec).
	 */
	private boolean initialized = false;

	/**
	 * CUSTOMER_BRAND_SOURCE (or SH by shop binding); "SH" makes the shop brand's grade the
	 * customer's grade and stops fillPromotionRows from binding product codes to a policy brand
	 * when brand control is on.
	 */
	private String channel = null;

	/**
	 * Formula handed to DateMatcher to decide whether the bill date falls in the customer's
	 * birthday or anniversary scope.
	 */
	private String customerDateScopeFormula = null;

	/**
	 * Validation results per activation code; each row holds a retailer id (BigDecimal) at [0] and
	 * a policy number (String) at [1], as findCacheKey reads them.
	 */
	private HashMap<String, Object[][]> activateCodeResults = new HashMap<String, Object[][]>();

	/**
	 * COUNTER_MINIMAL_DISCOUNT_FORMULA; looked up with {brand, "VIP"} or {brand, "PM"} it yields
	 * the lowest rate a VIP or promotion discount may bring a line to.
	 */
	private PatternedCodeTable codeTable = null;

	// 根据客户等级，设置商品行项的折扣率
	private void applyDiscountRates(boolean singleRowMode) {
		// Saves the cursor; with singleRowMode false every line from the first is processed and
		// the cursor is restored at the end, while true processes only the current line.
		int row;
    
		row = lineItems.getRow();
		if (!singleRowMode)
			lineItems.first();
    
		// Read once for all lines; mode U may overwrite it from brandRecords2.
		String customerGrade = customerDataSet.getString("CUST_GRD");
		final String dateType = customerDataSet.getString("DATE_TYPE");
		String[] loopDateTypes;
		// A birthday customer is priced under both DAILY and BIRTHDAY keys and keeps the lower
		// resulting rate, so the birthday rate can only improve on the daily one.
		if (dateType.equals("BIRTHDAY"))
			loopDateTypes = new String[] { "DAILY", "BIRTHDAY" };
		else
			loopDateTypes = new String[] { dateType };
    
		for ( ; lineItems.inBounds(); lineItems.next()) {
			// The brand column follows brandLevel: SH uses the shop brand, MB the main brand,
			// anything else the product brand.
			String brandId = lineItems.getString(brandLevel.equalsIgnoreCase("SH") ?
					"SHOP_BRAND_ID" : brandLevel.equalsIgnoreCase("MB") ?
							"MAIN_BRAND_ID" : "BRAND_ID");
			// Only normal (NM) lines are priced. With applySglDisc, a line whose single or whole
			// rate already differs from ORG_DISC_RATE, or whose LINKS is set, counts as
			// promotion-priced and is skipped too.
			if (!lineItems.getString("RT_MODE").equals("NM") ||
					applySglDisc && (lineItems.getBigDecimal("ORG_DISC_RATE").
							compareTo(lineItems.getBigDecimal("SGL_DISC_RATE")) != 0 ||
							lineItems.getBigDecimal("ORG_DISC_RATE").
							compareTo(lineItems.getBigDecimal("WHL_DISC_RATE")) != 0 ||
							!lineItems.isNull("LINKS"))) {
				if (singleRowMode)
					break;
				continue;
			}
      
			// baseRate is the rate the VIP discount builds on: the original rate for CM, the
			// special single rate for SP, the whole-bill rate for WP.
			BigDecimal baseRate = null;
			// 初始设为特惠折扣
			if (customerClass.equals("CM"))
				baseRate = lineItems.getBigDecimal("ORG_DISC_RATE");
			else if (customerClass.equals("SP"))
				baseRate = lineItems.getBigDecimal("SGL_DISC_RATE");
			else if (customerClass.equals("WP"))
				baseRate = lineItems.getBigDecimal("WHL_DISC_RATE");
      
			// Both start at 1 and the minimum over date types is kept, so a computed rate above 1
			// never raises the line.
			BigDecimal discountRate = BigDecimal.ONE;
			BigDecimal minDiscountRate = BigDecimal.ONE;
			for (String dateType1 : loopDateTypes) {
				// Own-rate path: mode I, or a customer grade found in the external grade list.
				if (calcMode.equals("I") ||
						defaultCode.length() > 0 &&
						defaultCode.indexOf(customerGrade + ";") >= 0) {
					// 使用客户VIP折扣率
					if (!customerDataSet.isNull("CUST_ID") &&
							!customerDataSet.isNull("VIP_DISC_RATE"))
						discountRate = customerDataSet.getBigDecimal("VIP_DISC_RATE");
					else
						discountRate = BigDecimal.ONE;
          
					// 品牌等级配置（如果存在）最高优先级
					if (initialized && brandRecords2 != null) {
						int idx = brandRecords2.locate(0, "BRAND_ID", brandId, 0);
						if (idx >= 0 && !brandRecords2.getRecord(idx).
								getField("DISC_RATE").isNull())
							discountRate = brandRecords2.getRecord(idx).
									getField("DISC_RATE").getNumber();
					}
				} else if (calcMode.equals("U")) {
					// 使用代码表
					if (!customerDataSet.isNull("CUST_ID") && customerRateTable != null) {
						// In mode U with brand control, the customer's grade for this brand
						// replaces the bill grade in the lookup key.
						if (initialized) {
							// 品牌等级配置（如果存在）最高优先级
							int idx = brandRecords2.locate(0, "BRAND_ID", brandId, 0);
							if (idx >= 0)
								customerGrade = brandRecords2.getRecord(idx).
										getField("CUST_GRD").getString();
						}
            
						// Key layout: brand, grade, date type, category, then one string per
						// customerKeyFields column, e.g. {B1, G2, DAILY, C3, SPRING}.
						String[] keyValue = new String[4 + (customerKeyFields != null ?
								customerKeyFields.length : 0)];
						System.arraycopy(new String[] { brandId, customerGrade, dateType1,
								lineItems.getString("PROD_CAT_ID") },
								0, keyValue, 0, 4);
						if (customerKeyFields != null) {
							// 将扩展参数序列化为Key的一部分
							Variant v = new Variant();
							for (int i = 0; i < customerKeyFields.length; ++i) {
								lineItems.getVariant(customerKeyFields[i], v);
								keyValue[4 + i] = v.toString();
							}
						}
						// baseRate is passed along to the lookup; a null or unparseable result
						// throws in the BigDecimal constructor and leaves discountRate at its
						// prior value.
						String discRateStr = customerRateTable.get(keyValue, new BigDecimal[] { baseRate });
						try {
							discountRate = new BigDecimal(discRateStr);
						} catch (Exception ex) {
							// 忽略
						}
					} else 
						discountRate = BigDecimal.ONE;
				}
        
				// A related customer's rate: mode A multiplies it in (0.9 × 0.95 = 0.855), other
				// modes keep the lower of the two.
				if (!customerDataSet.isNull("REL_CUST_TYPE") &&
						!customerDataSet.isNull("REL_VIP_DISC_RATE")) {
					BigDecimal relVipDiscRate = customerDataSet.getBigDecimal("REL_VIP_DISC_RATE");
					if (customerDataSet.getString("REL_VIP_DISC_MODE").equals("A"))
						discountRate = discountRate.multiply(relVipDiscRate);
					else if (discountRate.compareTo(relVipDiscRate) > 0)
						discountRate = relVipDiscRate;
				}
        
				// An external rate replaces everything computed so far for this date type.
				if (!customerDataSet.isNull("EXT_VIP_DISC_RATE"))
					discountRate = customerDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
        
				// The progressive-flag key has the same layout, with progressiveDiscountFields as
				// the extra columns.
				String[] keyValue = new String[4 +
						(progressiveDiscountFields != null ?
								progressiveDiscountFields.length : 0)];
				System.arraycopy(new String[] { brandId, customerGrade, dateType1,
						lineItems.getString("PROD_CAT_ID") }, 0, keyValue, 0, 4);
				if (progressiveDiscountFields != null) {
					// 将扩展字段序列化为Key的一部分
					Variant v = new Variant();
					for (int i = 0; i < progressiveDiscountFields.length; ++i) {
						lineItems.getVariant(progressiveDiscountFields[i], v);
						keyValue[4 + i] = v.toString();
					}
				}

				BigDecimal curRate;
				// 判断累进计算标志
				String progressiveFlag = progressiveDiscountTable.get(
						keyValue, new BigDecimal[] { baseRate });
				// Example: base 0.9 and VIP 0.95 give 0.855 when progressive, 0.9 when not.
				if (progressiveFlag == null || BoolStr.getBoolean(progressiveFlag)) {
					// 累进计算
					curRate = baseRate.multiply(discountRate);
				} else {
					// 非累进计算
					curRate = baseRate.compareTo(discountRate) < 0 ? baseRate :
						discountRate;
				}
				if (curRate.compareTo(minDiscountRate) < 0)
					minDiscountRate = curRate;
			}
			discountRate = minDiscountRate;
      
			// VIP_DISC_RATE records the rate before the counter floor and external cap below are
			// applied.
			lineItems.setBigDecimal("VIP_DISC_RATE", discountRate);
      
			// 上限代码表存在，求两种折扣率中最优
			if (codeTable != null) {
				BigDecimal codeRate = null;
				String code = codeTable.get(new String[] {
						brandId,
						"VIP"
					}, null);
        
				if (code != null && code.length() > 0) {
					try {
						codeRate = new BigDecimal(code);
					} catch (Exception e) {
						// do nothing, codeRate is unavailable
					}
				}
        
				discountRate = codeRate != null &&
						codeRate.compareTo(discountRate) > 0 ? (codeRate.compareTo(baseRate) > 0 ?
							baseRate: codeRate) : discountRate;
			}
      
			// An external rate lower than the result wins again after the floor.
			if (!customerDataSet.isNull("EXT_VIP_DISC_RATE"))  {
				BigDecimal codeRate = customerDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
				discountRate = codeRate.compareTo(discountRate) < 0 ? codeRate:
					discountRate;
			}
      
			// The result flows down the rate chain: CM sets both single and whole rates, SP only
			// the whole rate, WP neither.
			if (customerClass.equals("CM")) {
				lineItems.setBigDecimal("SGL_DISC_RATE", discountRate);
				lineItems.setBigDecimal("WHL_DISC_RATE", discountRate);
			} else if (customerClass.equals("SP")) {
				lineItems.setBigDecimal("WHL_DISC_RATE", discountRate);
			}
      
			// Prices are rebuilt only when DISC_RATE, compared at its column scale, differs from
			// the new rate; otherwise FNL_PRICE and the values stay as they were.
			if (lineItems.getBigDecimal("DISC_RATE").compareTo(discountRate.
					setScale(lineItems.getColumn("DISC_RATE").getScale(), BigDecimal.ROUND_HALF_UP)) != 0) {
				// 重新计算
				lineItems.setBigDecimal("DISC_RATE", discountRate);
				lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("UNIT_PRICE").
						multiply(discountRate));
  
				// calculateLineValues rewrites SGL_VAL and WHL_VAL from the rates, so the values
				// that precede the VIP step for this class are saved and put back afterwards.
				BigDecimal sglVal = lineItems.getBigDecimal("SGL_VAL");
				BigDecimal whlVal = lineItems.getBigDecimal("WHL_VAL");
        
				calculateLineValues();
        
				if (customerClass.equals("SP"))
					lineItems.setBigDecimal("SGL_VAL", sglVal);
				else if (customerClass.equals("WP")) {
					lineItems.setBigDecimal("SGL_VAL", sglVal);
					lineItems.setBigDecimal("WHL_VAL", whlVal);
				}
			}
      
			if (singleRowMode)
				break;
		}
		if (!singleRowMode)
			lineItems.goToRow(row);
	}

	/**
	 * Row filter of promoItems: a promotion passes only if its activation code, time window,
	 * customer scope and grade rules all accept the current customer. It reads customerDataSet,
	 * brandGradeSpec and currentTime, so promoItems must be refiltered after those change.
	 */
	private class AvlTppDataSetRowFilterListener 
			implements RowFilterListener 
	{
    
		@Override
		public void filterRow(ReadRow row,
				RowFilterResponse response) {
			// A non-empty ACT_FML needs activation: a specific code must be among the validated
			// codes, while "*" needs any validated code whose results list this row's retailer and
			// policy number.
			String actCode = row.getString("ACT_FML");
			if (actCode != null && actCode.length() > 0) {
				boolean matched = false;
				if (!actCode.equals("*")) {
					if (activateCodeResults.containsKey(actCode))
						matched = true;
				} else {
					String foundKey = findCacheKey(row.getBigDecimal("RETAILER_ID"),
							row.getString("TPP_NUM"));
					if (foundKey != null)
						matched = true;
				}
				if (!matched) {
					response.ignore();
					return;
				}
			}
      
			// "#" is the grade used when brandGradeSpec has no entry for this brand.
			String targetCustGrade = "#";
			if (brandGradeSpec != null) {
				String brandId = row.getString("BRAND_ID");
				if (brandId == null || brandId.length() == 0)
					brandId = "*";
				// Example: with "B1:G2;*:G1;", a row of brand B1 tests G2 and a row with no brand
				// looks up "*" and tests G1; a brand with no entry keeps "#".
				for (String parts : brandGradeSpec.split(";")) {
					String[] parts1 = parts.split(":");
					if (parts1.length == 2 && parts1[0].equals(brandId)) {
						targetCustGrade = parts1[1];
						break;
					}
				}
			}
        
			// Only the time of day counts, as HHmmss strings: a FROM_TIME of 09:00 formats to
			// 090000, which is after 083000, so the row is dropped at 08:30.
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			if (!row.isNull("FROM_TIME") && sdf.format(row.getTime("FROM_TIME")).
					compareTo(sdf.format(currentTime)) > 0 ||
					!row.isNull("TO_TIME") && sdf.format(row.getTime("TO_TIME")).
					compareTo(sdf.format(currentTime)) < 0 ||
					!row.getString("CUST_SCP").equals("B") &&
					(!row.getString("CUST_SCP").equals("C") ||
							!customerDataSet.isNull("CUST_ID")) &&
					(!row.getString("CUST_SCP").equals("V") ||
							customerDataSet.isNull("CUST_ID") ||
							row.getString("CUST_LMT").equals("G") &&
							(!initialized || !brandGradeMode ||
									!targetCustGrade.equals(row.getString("CUST_GRD"))) &&
							(initialized && brandGradeMode ||
									!customerDataSet.getString("CUST_GRD").
									equals(row.getString("CUST_GRD"))) ||
							row.getString("CUST_LMT").equals("I") &&
							!checkCustomer(customerDataSet.getBigDecimal("CUST_ID"),
									customerDataSet.getBigDecimal("CUST_OWNER_ID"),
									row.getBigDecimal("RETAILER_ID"),
									row.getString("TPP_NUM")))) {
				response.ignore();
			} else if (excludedGrades.length() > 0 &&
					!customerDataSet.isNull("CUST_ID") &&
					(initialized && brandGradeMode && excludedGrades.indexOf(
							targetCustGrade + ";") >= 0 ||
							(!initialized || !brandGradeMode) &&
							excludedGrades.indexOf(customerDataSet.getString("CUST_GRD") + ";") >= 0)) {
				// Excluded grades apply only to bills with a customer, testing the brand grade or
				// the customer's grade by the same switch as the G limit.
				response.ignore();
			} else {
				response.add();
			}
		}
    
	}

	/**
	 * Rounding rule for VAL, built by calculateBill from RLB_DETAIL_ROUND_RULE ("2" when blank)
	 * before any line is priced.
	 */
	private RoundUnit roundUnit = null;

	/**
	 * 零售价促销计算
	 */
	private void calculateRetailPromotion() {

		// Set when any valid kind-W promotion has PS_INCLD true; then gift (PS) lines count toward
		// thresholds and share the discount.
		boolean hasPsItem = false;
		// Every valid kind-W promotion is merged into one group row: codes are joined with ';',
		// DR_LM takes the largest value, SPEC_OFR stays T once any promotion gives T, and
		// BF_SPEC_OFR stays F once any gives F.
		groupRow.empty();
		promoItems.first();

		while (promoItems.inBounds()) {

			if (!BoolStr.getBoolean(promoItems.getString("VALID"))
					|| !promoItems.getString("TPP_KIND").equals("W")) {

				promoItems.next();
				continue;
			}

			if (groupRow.isEmpty()) {

				groupRow.insertRow(false);
				groupRow.setString("PROD_CODE", "");
				groupRow.setString("EX_PROD_CODE", "");
				groupRow.setString("BF_CODE", "");
				groupRow.setString("EX_BF_CODE", "");
				groupRow.setBigDecimal("PROD_CLS_QTY", BigDecimal.ZERO);
				groupRow.setBigDecimal("DR_LM", BigDecimal.ZERO);
				groupRow.setString("SPEC_OFR", "");
				groupRow.setString("BF_SPEC_OFR", "");
			}

			for (String colName : new String[] { "PROD_CODE", "EX_PROD_CODE",
					"BF_CODE", "EX_BF_CODE" }) {

				// A code already contained as a substring is not added again; with "A1;B2" a
				// promotion code "A1" adds nothing, and an empty code is never added since
				// indexOf("") is 0.
				if (groupRow.getString(colName).indexOf(
						promoItems.getString(colName)) < 0) {

					String str = groupRow.getString(colName);

					if (str.length() > 0)
						str += ';';

					str += promoItems.getString(colName);
					groupRow.setString(colName, str);
				}
			}

			if (groupRow.getBigDecimal("DR_LM").compareTo(
					promoItems.getBigDecimal("DR_LM")) < 0)
				groupRow.setBigDecimal("DR_LM",
						promoItems.getBigDecimal("DR_LM"));

			if (!groupRow.getString("SPEC_OFR").equals("T"))
				groupRow.setString("SPEC_OFR",
						promoItems.getString("SPEC_OFR"));

			if (!groupRow.getString("BF_SPEC_OFR").equals("F"))
				groupRow.setString("BF_SPEC_OFR",
						promoItems.getString("BF_SPEC_OFR"));

			groupRow.post();

			if (!hasPsItem)
				hasPsItem = BoolStr.getBoolean(promoItems.getString("PS_INCLD"));

			promoItems.next();
		}

		if (groupRow.isEmpty())
			return;

		// Without BF codes, the lines re-priced are exactly those that qualify.
		if (groupRow.getString("BF_CODE").length() == 0)
			groupRow.setString("BF_CODE", groupRow.getString("PROD_CODE"));

		if (groupRow.getString("EX_BF_CODE").length() == 0)
			groupRow.setString("EX_BF_CODE", groupRow
					.getString("EX_PROD_CODE"));

		// A group special-offer flag also governs which lines are re-priced.
		if (groupRow.getString("SPEC_OFR").length() > 0)
			groupRow.setString("BF_SPEC_OFR", groupRow.getString("SPEC_OFR"));

		// Undoes earlier kind-W results before recomputing: gift lines tied to each such policy
		// get a negative GROUP_ID, eligible lines go back to their pre-promotion price, and the
		// policy row is marked F so the clean-up below deletes it unless it is applied again.
		policyRows.first();

		while (policyRows.inBounds()) {

			if (!policyRows.getString("TPP_KIND").equals("W")) {

				policyRows.next();
				continue;
			}

			//如果里面有包含满赠模式的优惠政策，在需要判断是否被表达赠品引入，如果是，则要将GROUP_ID修改为负值。
			lineItems.first();
			while (lineItems.inBounds()) {
				if (lineItems.getString("RT_MODE").equals("PS") && lineItems.getBigDecimal("GROUP_ID").compareTo(policyRows.getBigDecimal("PLCY_ID")) == 0) {
					lineItems.setBigDecimal("GROUP_ID", lineItems.getBigDecimal("GROUP_ID").negate());
				}
				lineItems.next();
			}

			//折扣优惠
			lineItems.first();

			while (lineItems.inBounds()) {

				// Eligible lines: in the BF codes, matching the BF special flag, with a basis rate
				// at or above DR_LM, and not gifts. The basis is the VIP rate for SP and the
				// single rate otherwise.
				if (matchesCondition(lineItems, groupRow.getString("BF_CODE"),
						groupRow.getString("EX_BF_CODE"))
						&& (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
						&& lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0
						&& !lineItems.getString("RT_MODE").equals("PS")) {
					BigDecimal _unitPrice = lineItems.getBigDecimal("UNIT_PRICE");
					BigDecimal _discRate = lineItems.getBigDecimal("DISC_RATE");
					lineItems
							.setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("ORG_UNIT_PRICE"));

					if (customerClass.equals("SP")) {
						lineItems
								.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("VIP_DISC_RATE"));
						if (lineItems.getBigDecimal("VIP_DISC_RATE")
								.compareTo(lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
							lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_FNL_PRICE"));
						} else {
							lineItems.setBigDecimal("FNL_PRICE", lineItems
								.getBigDecimal("ORG_UNIT_PRICE").multiply(
									lineItems.getBigDecimal(
											"VIP_DISC_RATE")));
						}

						lineItems.setBigDecimal("WHL_DISC_RATE", lineItems.getBigDecimal("VIP_DISC_RATE"));
					} else {
						lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
						if (lineItems.getBigDecimal("SGL_DISC_RATE").compareTo(lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
							lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_FNL_PRICE"));
						} else {
							lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_UNIT_PRICE").multiply(lineItems.getBigDecimal("SGL_DISC_RATE")));
						}
						if (customerClass.equals("WP")){
							lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
						}
						lineItems.setBigDecimal("WHL_DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
					}

					// If neither unit price nor rate changed, the value as it stood (possibly
					// tail-adjusted earlier) is kept and FNL_PRICE derived from it: VAL 99.99 over
					// QTY 3 gives 33.3300.
					boolean bChangeDiscRate = (_unitPrice.compareTo(lineItems.getBigDecimal("UNIT_PRICE")) == 0
											  && (_discRate.compareTo(lineItems.getBigDecimal("DISC_RATE")) == 0))?
											  false:true;
					BigDecimal saveVal = lineItems.getBigDecimal("VAL");

					calculateLineValues();

					if (!bChangeDiscRate) {

						lineItems.setBigDecimal("VAL", saveVal);
						BigDecimal qty = lineItems.getBigDecimal("QTY");
						if (qty.compareTo(BigDecimal.ZERO) != 0){
							lineItems.setBigDecimal("FNL_PRICE", saveVal.divide(qty, 4, RoundingMode.HALF_UP));
						}
					}
				}

				lineItems.next();
			}

			policyRows.setString("VALID", "F");
			policyRows.next();
		}

		// When the re-priced set differs from the qualifying set in codes or special flag, the
		// value to discount (preserveVal_FIT) is summed over the BF lines; otherwise it equals the
		// qualifying value.
		boolean changeDiscFlag = !groupRow.getString("BF_CODE").equals(groupRow.getString("PROD_CODE"))
							 || !groupRow.getString("EX_BF_CODE").equals(groupRow.getString("EX_PROD_CODE"))
							 || !groupRow.getString("BF_SPEC_OFR").equals(groupRow.getString("SPEC_OFR"));
		BigDecimal totalFitQty = BigDecimal.ZERO;
		BigDecimal applyVal_FIT = BigDecimal.ZERO;
		BigDecimal applyOrg_FIT = BigDecimal.ZERO;
		BigDecimal preserveVal_FIT = BigDecimal.ZERO;
		boolean allBF5 = true;
		// 解析组内商品编码集合
		String prodCode = groupRow.getString("PROD_CODE");
		List<String> prodCodeList = new ArrayList<String>();

		int pos = 0;
		int p1, p2;

		while ((p1 = prodCode.indexOf('*', pos)) >= 0) {
			p1++;

			while (p1 < prodCode.length() && prodCode.charAt(p1) == ' ')
				p1++;

			if (prodCode.charAt(p1) == '(') {
				p1++;
				p2 = prodCode.indexOf(')', p1);

				if (p2 < 0)
					break;
			} else {
				p2 = prodCode.indexOf(';', p1);

				if (p2 < 0)
					p2 = prodCode.length();
			}

			String fitProd = prodCode.substring(p1, p2).trim();

			if (fitProd.length() > 0) {
				prodCodeList.add(fitProd);
			}

			pos = p2 + 1;
		}

		// Each required item must be matched by at least one eligible line, which removes it from
		// the list; thresholds are measured only if all are found, or none were required.
		if (prodCodeList.size() > 0) {
			lineItems.first();

			while (lineItems.inBounds()) {
				for (int i = prodCodeList.size() - 1; i >= 0; i--) {
					if (lineItems.getString("RT_MODE").equals("PS")
							&& !hasPsItem) {
						break;
					}

					if (matchesCondition(lineItems, prodCodeList.get(i),
							groupRow.getString("EX_PROD_CODE"))
							&& (groupRow.getString("SPEC_OFR").length() == 0 || groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
							&& lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

						prodCodeList.remove(i);
					}
				}

				if (prodCodeList.size() == 0)
					break;

				lineItems.next();
			}

			allBF5 = prodCodeList.size() == 0;
		}

		if (allBF5) { // 统计符合条件的商品数量与金额

			lineItems.first();

			// Sums quantity, basis value (VIP_VAL for SP, SGL_VAL otherwise) and original value
			// over qualifying lines; lines failing the gift, special-flag or DR_LM test count
			// toward neither sum.
			while (lineItems.inBounds()) {

				if (lineItems.getString("RT_MODE").equals("PS")
						&& !hasPsItem
						|| groupRow.getString("SPEC_OFR").length() > 0
						&& !groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR"))
						|| lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) < 0) {

					lineItems.next();
					continue;
				}

				if (matchesCondition(lineItems, groupRow.getString("PROD_CODE"), groupRow.getString("EX_PROD_CODE"))) {

					totalFitQty = totalFitQty.add(lineItems.getBigDecimal("QTY"));
					applyVal_FIT = applyVal_FIT.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
					applyOrg_FIT = applyOrg_FIT.add(lineItems.getBigDecimal("ORG_VAL"));
				}

				if (changeDiscFlag
					&& matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
					&& (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))) {

					preserveVal_FIT = preserveVal_FIT.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
				}

				lineItems.next();
			}

			if (!changeDiscFlag)
				preserveVal_FIT = applyVal_FIT;
		}

		// TPP_PROP 为 R 的政策：只取第一条满足条件的
		promoItems.last();

		// Scanning backward meets larger thresholds first, so the largest threshold met by
		// quantity or value is the one applied.
		while (promoItems.inBounds()) {
			if (BoolStr.getBoolean(promoItems.getString("VALID"))
				&& promoItems.getString("TPP_KIND").equals("W")
				&& promoItems.getString("TPP_PROP").equals("R")
				&& (promoItems.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0
					&& promoItems.getBigDecimal("PU_QTY").compareTo(totalFitQty) <= 0
					|| promoItems.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0
					&& promoItems.getBigDecimal("PU_VAL").compareTo(applyVal_FIT) <= 0)) {

				// Copies every column except VALID into a key row on policyRows, then sets the
				// merged group's codes, so a row left by an earlier run of the same policy is
				// found and reused.
				String[] cols = new String[promoItems.columnCount() - 1];

				for (int i = 0; i < promoItems.columnCount(); i++) {

					if (!promoItems.getColumn(i).getColumnName().equals("VALID")) {

						cols[i] = promoItems.getColumn(i).getColumnName();
					}
				}

				DataRow dr = new DataRow(policyRows, cols);

				for (int i = 0; i < dr.columnCount(); i++) {

					Variant v = new Variant();
					promoItems.getVariant(dr.getColumn(i).getColumnName(), v);
					dr.setVariant(promoItems.getColumn(i).getColumnName(), v);
				}

				dr.setString("PROD_CODE", groupRow.getString("PROD_CODE"));
				dr.setString("EX_PROD_CODE", groupRow.getString("EX_PROD_CODE"));
				dr.setString("BF_CODE", groupRow.getString("BF_CODE"));
				dr.setString("EX_BF_CODE", groupRow.getString("EX_BF_CODE"));
				// If found, the cursor rests on the existing row and only its counters are
				// refreshed; otherwise a new row gets the values, zero gift counters and the next
				// PLCY_ID.
				if (!policyRows.locate(dr, 32)) {
					policyRows.insertRow(false);

					for (int i = 0; i < dr.columnCount(); i++) {
						Variant v = new Variant();
						dr.getVariant(i, v);
						policyRows.setVariant(dr.getColumn(i).getColumnName(), v);
					}

					policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
					policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
					policyRows.setBigDecimal("PLCY_ID", policyRows.getBigDecimal("MAX_PLCY_ID").add(BigDecimal.ONE));
				}

				policyRows.setBigDecimal("CUR_PU_QTY", totalFitQty);
				policyRows.setBigDecimal("CUR_PU_VAL", applyVal_FIT);
				policyRows.setBigDecimal("TIMES", BigDecimal.ONE);
				policyRows.setBigDecimal("MAX_PS_QTY", policyRows.getBigDecimal("PS_QTY"));
				policyRows.setBigDecimal("MAX_PS_SUM", policyRows.getBigDecimal("PS_SUM"));
				BigDecimal psVal = policyRows.getBigDecimal("PS_VAL");

				// Gift value: for PS_WAY A it is capped at the value above PU_VAL. With PU_VAL 500
				// and PS_VAL 100, a value of 560 gives 60 and 650 gives 100; other ways give
				// PS_VAL as is.
				if (!policyRows.getString("PS_WAY").equals("A")) {

					policyRows.setBigDecimal("CUR_PS_VAL", psVal);
				} else if (applyVal_FIT.subtract(policyRows.getBigDecimal("PU_VAL")).compareTo(psVal) >= 0) {

					policyRows.setBigDecimal("CUR_PS_VAL", psVal);
				} else {

					policyRows.setBigDecimal("CUR_PS_VAL", applyVal_FIT.subtract(policyRows.getBigDecimal("PU_VAL")));
				}

				policyRows.setString("VALID", "T");
				policyRows.post();
				// Only one R policy is applied per run.
				break;
			}

			promoItems.prior();
		}

		// TPP_PROP 为 P 的政策：按满足次数重复计算
		boolean cumulativeApplied = false;
		// Gift-balance rule for P policies: the last applied policy with a non-empty PS_CB
		// decides, else cumulativeFlag.
		boolean cbFlag = cumulativeFlag;
		// Remaining quantity and value shrink as each policy consumes its thresholds, so after the
		// largest one applies as often as it can, smaller ones may use the rest.
		BigDecimal valueLeft = applyVal_FIT;
		BigDecimal qtyLeft = totalFitQty;
		BigDecimal priceSum = BigDecimal.ZERO; // 累计折扣价
		BigDecimal psValSum = BigDecimal.ZERO; // 累计赠送额

		promoItems.last();

		while ((qtyLeft.compareTo(BigDecimal.ZERO) > 0 || valueLeft.compareTo(BigDecimal.ZERO) > 0) && promoItems.inBounds()) {

			if (BoolStr.getBoolean(promoItems.getString("VALID"))
				&& promoItems.getString("TPP_KIND").equals("W")
				&& promoItems.getString("TPP_PROP").equals("P")
				&& (promoItems.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0
					&& promoItems.getBigDecimal("PU_QTY").compareTo(qtyLeft) <= 0
					|| promoItems.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0
					&& promoItems.getBigDecimal("PU_VAL").compareTo(valueLeft) <= 0)) {

				String[] cols = new String[promoItems.columnCount() - 1];

				for (int i = 0; i < promoItems.columnCount(); i++) {
					if (!promoItems.getColumn(i).getColumnName().equals("VALID")) {
						cols[i] = promoItems.getColumn(i).getColumnName();
					}
				}

				DataRow dr = new DataRow(policyRows, cols);

				for (int i = 0; i < dr.columnCount(); i++) {
					Variant v = new Variant();
					promoItems.getVariant(dr.getColumn(i).getColumnName(), v);
					dr.setVariant(promoItems
							.getColumn(i).getColumnName(), v);
				}

				dr.setString("PROD_CODE", groupRow.getString("PROD_CODE"));
				dr.setString("EX_PROD_CODE", groupRow.getString("EX_PROD_CODE"));
				dr.setString("BF_CODE", groupRow.getString("BF_CODE"));
				dr.setString("EX_BF_CODE", groupRow.getString("EX_BF_CODE"));

				if (!policyRows.locate(dr, 32)) {
					policyRows.insertRow(false);

					for (int i = 0; i < dr.columnCount(); i++) {
						Variant v = new Variant();
						dr.getVariant(i, v);
						policyRows.setVariant(dr
								.getColumn(i).getColumnName(), v);
					}

					policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
					policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
					policyRows.setBigDecimal("PLCY_ID", policyRows.getBigDecimal("MAX_PLCY_ID").add(BigDecimal.ONE));
				}

				policyRows.setBigDecimal("CUR_PU_QTY", totalFitQty);
				policyRows.setBigDecimal("CUR_PU_VAL", applyVal_FIT);
				BigDecimal times = BigDecimal.ZERO;
				String psWay = policyRows.getString("PS_WAY");
				BigDecimal psVal = BigDecimal.ZERO;

				if (policyRows.getBigDecimal("PU_QTY").compareTo(
						BigDecimal.ZERO) > 0) {

					// times is the whole number of thresholds met: quantity 7 against PU_QTY 3
					// gives 2, leaving 1 for smaller policies.
					times = qtyLeft.divide(policyRows.getBigDecimal("PU_QTY"), 0,
							RoundingMode.FLOOR);
					psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
				} else if (policyRows.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {

					if (!psWay.equals("A")) {

						times = valueLeft.divide(policyRows.getBigDecimal("PU_VAL"), 0, RoundingMode.FLOOR);
						psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
					} else {

						// For PS_WAY A each repetition costs PU_VAL plus PS_VAL; a remainder still
						// above PU_VAL earns one more partial gift. With 1150 left, PU_VAL 500 and
						// PS_VAL 100: times 1, gift 100, balance 1150 − 600 − 500 = 50, so times 2
						// and gift 150.
						times = valueLeft.divide(policyRows.getBigDecimal("PU_VAL").add(policyRows.getBigDecimal("PS_VAL")), 0, RoundingMode.FLOOR);
						psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
						BigDecimal balance = valueLeft.subtract(policyRows.getBigDecimal("PU_VAL").add(policyRows.getBigDecimal("PS_VAL")).multiply(times)).subtract(policyRows.getBigDecimal("PU_VAL"));

						if (balance.compareTo(BigDecimal.ZERO) >= 0) {

							times = times.add(BigDecimal.ONE);
							psVal = psVal.add(balance);
						}
					}
				}

				policyRows.setBigDecimal("TIMES", times);
				policyRows.setBigDecimal("MAX_PS_QTY", policyRows.getBigDecimal("PS_QTY").multiply(times));
				policyRows.setBigDecimal("MAX_PS_SUM", policyRows.getBigDecimal("PS_SUM").multiply(times));
				policyRows.setBigDecimal("CUR_PS_VAL", psVal);
				policyRows.setString("VALID", "T");
				policyRows.post();

				// Only the measure the policy is defined by, quantity or value, is consumed.
				if (policyRows.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
					qtyLeft = qtyLeft.subtract(policyRows.getBigDecimal("PU_QTY").multiply(times));
				} else if (policyRows.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {
					valueLeft = valueLeft.subtract(policyRows.getBigDecimal("PU_VAL").multiply(times));
				}

				// priceSum totals the bundle price (BD_PRC) per repetition; psValSum totals gift
				// values.
				priceSum = priceSum.add(policyRows.getBigDecimal("BD_PRC").multiply(times));
				psValSum = psValSum.add(policyRows.getBigDecimal("CUR_PS_VAL"));

				if (policyRows.getString("PS_CB").length() > 0) {
					cbFlag = BoolStr.getBoolean(policyRows.getString("PS_CB"));
				}

				cumulativeApplied = true;
			}

			promoItems.prior();
		}

		// chargeQty_PS is the quantity consumed by P policies; chargeVal_PS is the whole
		// qualifying value.
		BigDecimal chargeQty_PS = totalFitQty.subtract(qtyLeft);
		BigDecimal chargeVal_PS = applyVal_FIT;
		policyRows.first();

		// Policies marked F and not applied again are removed; deleteRow moves to the next row, so
		// next() runs only when a row is kept.
		while (policyRows.inBounds()) {

			if (!policyRows.getString("VALID").equals("T")) {

				policyRows.deleteRow();
			} else {

				policyRows.next();
			}
		}

		// 按第一条 TPP_PROP 为 R 的政策调整折扣
		policyRows.first();

		while (policyRows.inBounds()) {

			if (policyRows.getString("TPP_KIND").equals("W")
				&& policyRows.getString("TPP_PROP").equals("R")) {

				// A policy's DISC_RATE takes precedence; without one a gift value is turned into a
				// rate over the preserved value.
				BigDecimal discountRate = null;
				boolean preserveDiscRate = preserveDiscDefault;
				BigDecimal chargeVal = null;
				boolean keepPsCb = cumulativeFlag;

				if (!policyRows.isNull("DISC_RATE")) {

					discountRate = policyRows.getBigDecimal("DISC_RATE");
				}

				if (policyRows.getString("PRSV_DISC").length() > 0) {

					preserveDiscRate = BoolStr.getBoolean(policyRows.getString("PRSV_DISC"));
				}

				if (!policyRows.isNull("PS_VAL")) {

					chargeVal = policyRows.getBigDecimal("CUR_PS_VAL");
				}

				if (policyRows.getString("PS_CB").length() > 0) {

					keepPsCb = BoolStr.getBoolean(policyRows.getString("PS_CB"));
				}

				if (discountRate != null) {

					chargeVal = null;
				} else {
					if (chargeVal != null) {

						if (keepPsCb) {

							// With the balance rule on, the discount already given counts against
							// the gift: gift 200, original 1100 and current 1000 leave 100.
							chargeVal = chargeVal.subtract(applyOrg_FIT.subtract(applyVal_FIT));
						}

						// Example: preserved value 1000 and gift 200 give rate (1000 − 200) / 1000
						// = 0.8; a gift at or above the preserved value gives 0; a gift reduced to
						// zero or below means no change at rate 1.
						if (chargeVal.compareTo(BigDecimal.ZERO) > 0) {

							if (preserveVal_FIT.compareTo(chargeVal) <= 0) {

								discountRate = BigDecimal.ZERO;
							} else {

								discountRate = preserveVal_FIT.subtract(chargeVal).divide(preserveVal_FIT, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
							}
						} else {

							chargeVal = null;
							discountRate = BigDecimal.ONE;
						}
					}
				}

				BigDecimal orgDiffVal_PS = BigDecimal.ZERO;
				long modifiedRow = -1;

				lineItems.first();

				while (lineItems.inBounds()) {

					if (lineItems.getString("RT_MODE").equals("PS") && !hasPsItem
						|| !matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
						|| groupRow.getString("BF_SPEC_OFR").length() > 0 && !groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR"))
						|| lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) < 0) {

						lineItems.next();
						continue;
					}

					// A rate of 1 or none leaves prices alone; with preserve or a gift, the policy
					// rate multiplies the line rate, otherwise the lower of the two is kept.
					if (discountRate != null
						&& discountRate.compareTo(BigDecimal.ONE) != 0) {

						BigDecimal disc = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE");
						String brandId = lineItems.getString(brandKeyType.equalsIgnoreCase("SH") ? "SHOP_BRAND_ID" : brandKeyType.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID" : "BRAND_ID");

						if (preserveDiscRate || chargeVal != null) {

							disc = disc.multiply(discountRate);
						} else {

							if (disc.compareTo(discountRate) > 0) {

								disc = discountRate;
							}
						}

						if (disc.compareTo(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")) != 0) {

							// The counter floor applies only to rate policies: a PM code rate
							// above the result raises it, but never past the line's current basis
							// rate.
							if (codeTable != null && chargeVal == null) {

								BigDecimal pmRate = null;
								String rateStr = codeTable.get(new String[] { brandId, "PM" }, null);

								if (rateStr != null && rateStr.length() > 0) {

									try {

										pmRate = new BigDecimal(rateStr);
									} catch (Exception e) {
									}
								}

								if (pmRate != null && pmRate.compareTo(disc) > 0) {

									if (pmRate.compareTo(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")) > 0) {

										disc = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE");
									} else {

										disc = pmRate;
									}
								}
							}

							lineItems.setBigDecimal(
									"DISC_RATE", disc);
							lineItems.setBigDecimal(
									"WHL_DISC_RATE",
									disc);

							if (customerClass.equals("WP")) {
								lineItems
										.setBigDecimal(
												"VIP_DISC_RATE",
												disc);
							}

							lineItems
									.setBigDecimal(
											"FNL_PRICE",
											lineItems.getBigDecimal(
													"UNIT_PRICE")
													.multiply(
															lineItems.getBigDecimal(
																	"DISC_RATE")));
							// LINKS zero marks the line as touched by a promotion, which
							// applyDiscountRates honours under applySglDisc.
							if (lineItems.isNull("LINKS")) {
								lineItems.setBigDecimal("LINKS",
										BigDecimal.ZERO);
							}
							calculateLineValues();

							if (chargeVal != null) {

								// orgDiffVal_PS accumulates the discount actually given, so the
								// total can be matched to the gift value afterwards.
								orgDiffVal_PS = orgDiffVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL")).subtract(lineItems.getBigDecimal("VAL"));
							}
						}

						// The last line with a non-zero final price is the one that absorbs any
						// difference.
						if (lineItems.getBigDecimal("FNL_PRICE")
								.compareTo(BigDecimal.ZERO) != 0) {

							modifiedRow = lineItems.getInternalRow();
						}
					} else {

						// Untouched lines of a WP bill with applySglDisc take the whole rate as
						// VIP and applied rate, then are marked touched.
						if (lineItems.isNull("LINKS")) {
							if (applySglDisc && customerClass.equalsIgnoreCase("WP")){
								lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
								lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
								lineItems.setBigDecimal("FNL_PRICE",
														lineItems.getBigDecimal("UNIT_PRICE")
																 .multiply(lineItems.getBigDecimal("DISC_RATE")));
								calculateLineValues();
							}
							lineItems.setBigDecimal("LINKS", BigDecimal.ZERO);
						}
					}

					lineItems.next();
				}

				// Both exits break, so at most the first kind-W R policy row is applied. No
				// adjustment is needed for rate policies, when the given discount already equals
				// the gift, or when no line has a price.
				if (chargeVal == null
					|| chargeVal.compareTo(orgDiffVal_PS) == 0
					|| modifiedRow < 0) {

					break;
				}

				// 将赠送额的差额调整到最后一行非零价格的明细上
				lineItems.goToInternalRow(modifiedRow);
				// Moves the difference onto that line: VAL 50, given 198.50 and gift 200 give
				// 48.50; a negative result becomes zero.
				BigDecimal newVal = lineItems.getBigDecimal("VAL").add(orgDiffVal_PS).subtract(chargeVal);

				if (newVal.compareTo(BigDecimal.ZERO) < 0) {

					newVal = BigDecimal.ZERO;
				}

				if (lineItems.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {

					lineItems.setBigDecimal("FNL_PRICE", newVal.divide(lineItems.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));

					// A zero unit price takes the new final price at rate 1; otherwise the rate is
					// final over unit price at the column scale.
					if (lineItems.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {

						lineItems.setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("FNL_PRICE"));
						lineItems.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					} else {

						lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("FNL_PRICE").divide(lineItems.getBigDecimal("UNIT_PRICE"), lineItems.getColumn("DISC_RATE").getScale(), RoundingMode.HALF_UP));
					}
				}

				lineItems.setBigDecimal("WHL_VAL", newVal);
				// WHL_VAL keeps the exact value while VAL is rounded by the rounding rule.
				lineItems.setBigDecimal("VAL", roundUnit != null? roundUnit.round(newVal) : newVal);
				lineItems.post();
				break;
			}

			policyRows.next();
		}

		BigDecimal applyQty_PS = BigDecimal.ZERO;
		BigDecimal applyOrg_PS = BigDecimal.ZERO;
		BigDecimal applyVal_PS = BigDecimal.ZERO;
		BigDecimal preserveVal_PS = BigDecimal.ZERO;

		if (cumulativeApplied) { // 按 TPP_PROP 为 P 的政策重新分摊折扣
			// First pass sums qualifying quantity and values line by line until the quantity
			// consumed by P policies is reached; a non-positive charge disables that bound.
			lineItems.first();
			while (lineItems.inBounds()
						   && ((chargeQty_PS.compareTo(BigDecimal.ZERO) <= 0
								   || applyQty_PS.compareTo(chargeQty_PS) < 0)
								   && (chargeVal_PS.compareTo(BigDecimal.ZERO) <= 0
								   || applyVal_PS.compareTo(chargeVal_PS) < 0))) {
				if ((!lineItems.getString("RT_MODE").equals("PS")
					 || hasPsItem)
					&& (groupRow.getString("SPEC_OFR").length() == 0
						|| groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
					&& lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

					if (matchesCondition(lineItems, groupRow.getString("PROD_CODE"), groupRow.getString("EX_PROD_CODE"))) {

						applyQty_PS = applyQty_PS.add(lineItems.getBigDecimal("QTY"));
						applyVal_PS = applyVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
						applyOrg_PS = applyOrg_PS.add(lineItems.getBigDecimal("ORG_VAL"));
					}

					if (changeDiscFlag
						&& matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
						&& (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))) {

						preserveVal_PS = preserveVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
					}
				}

				if (!changeDiscFlag) {

					preserveVal_PS = applyVal_PS;
				}

				// When the lines overshoot the consumed quantity, the extra units are added to
				// priceSum at the current line's final price, so those units keep their price
				// under the bundle scale.
				if (applyQty_PS.compareTo(chargeQty_PS) > 0
					&& priceSum.compareTo(BigDecimal.ZERO) > 0
					&& chargeQty_PS.compareTo(BigDecimal.ZERO) > 0) {

					priceSum = priceSum.add(lineItems.getBigDecimal("FNL_PRICE").multiply(applyQty_PS.subtract(chargeQty_PS)));
				}

				lineItems.next();
			}

			if (applyQty_PS.compareTo(BigDecimal.ZERO) > 0 || applyVal_PS.compareTo(BigDecimal.ZERO) > 0) {

				BigDecimal discountScale = BigDecimal.ONE;

				// A bundle price gives scale = priceSum / value, e.g. 300 / 400 = 0.75. Otherwise
				// gifts give (preserved − gift) / preserved after the balance rule, zero when the
				// gift covers the value; a gift used up by existing discount leaves the scale at
				// 1.
				if (applyVal_PS.compareTo(BigDecimal.ZERO) != 0) {

					if (priceSum.compareTo(BigDecimal.ZERO) > 0) {

						discountScale = priceSum.divide(applyVal_PS, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
					} else if (psValSum.compareTo(BigDecimal.ZERO) > 0) {

						if (cbFlag) {

							psValSum = psValSum.subtract(applyOrg_PS.subtract(applyVal_PS));
						}

						if (psValSum.compareTo(BigDecimal.ZERO) <= 0) {

							psValSum = BigDecimal.ZERO;
						} else {

							discountScale = preserveVal_PS.compareTo(psValSum) <= 0? BigDecimal.ZERO : preserveVal_PS.subtract(psValSum).divide(preserveVal_PS, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
						}
					}
				}
				BigDecimal qtySum = BigDecimal.ZERO;
				BigDecimal valueSum = BigDecimal.ZERO;
				BigDecimal priceStrictSum = BigDecimal.ZERO;
				long modifiedRow = -1;

				lineItems.first();

				// Second pass multiplies each eligible line's basis rate by the scale over the
				// same quantity range, recomputes the line and sums the resulting values.
				while (lineItems.inBounds()
							   && ((chargeQty_PS.compareTo(BigDecimal.ZERO) <= 0 || qtySum.compareTo(chargeQty_PS) < 0)
									   && (chargeVal_PS.compareTo(BigDecimal.ZERO) <= 0 || valueSum.compareTo(chargeVal_PS) < 0))) {

					if ((!lineItems.getString("RT_MODE").equals("PS") || hasPsItem)
						&& matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
						&& (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
						&& lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

						qtySum = qtySum.add(lineItems.getBigDecimal("QTY"));
						valueSum = valueSum.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));

						if (discountScale.compareTo(BigDecimal.ONE) != 0) {

							BigDecimal newDiscount = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").multiply(discountScale);
							lineItems.setBigDecimal(
									"DISC_RATE", newDiscount);
							lineItems.setBigDecimal(
									"WHL_DISC_RATE",
									newDiscount);

							if (customerClass.equals("WP")) {
								lineItems
										.setBigDecimal(
												"VIP_DISC_RATE",
												lineItems
														.getBigDecimal(
																"WHL_DISC_RATE"));
							}

							lineItems
									.setBigDecimal(
											"FNL_PRICE",
											lineItems.getBigDecimal(
													"UNIT_PRICE")
													.multiply(
															lineItems.getBigDecimal(
																	"DISC_RATE")));
							calculateLineValues();

						}

						if (lineItems.isNull("LINKS")) {
							if (applySglDisc && customerClass.equalsIgnoreCase("WP")){
								lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
								lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
								lineItems.setBigDecimal("FNL_PRICE",
														lineItems.getBigDecimal("UNIT_PRICE")
																 .multiply(lineItems.getBigDecimal("DISC_RATE")));
								calculateLineValues();
							}
							lineItems.setBigDecimal("LINKS", BigDecimal.ZERO);
						}

						priceStrictSum = priceStrictSum.add(lineItems.getBigDecimal("VAL"));

						if (lineItems.getBigDecimal("FNL_PRICE").compareTo(
								BigDecimal.ZERO) != 0) {

							modifiedRow = lineItems.getInternalRow();
						}
					}

					lineItems.next();
				}

				// If the rounded values miss the target (value minus gifts, or the bundle price),
				// the last priced line takes the difference, clamped at zero, and its rates are
				// recomputed from the new final price.
				if ((psValSum.compareTo(BigDecimal.ZERO) > 0
					 && priceStrictSum.compareTo(valueSum.subtract(psValSum)) != 0
					 || priceSum.compareTo(BigDecimal.ZERO) > 0
					 && priceStrictSum.compareTo(priceSum) != 0)
					&& modifiedRow >= 0) {

					lineItems.goToInternalRow(modifiedRow);
					BigDecimal newVal = null;

					if (priceSum.compareTo(BigDecimal.ZERO) <= 0) {

						newVal = lineItems.getBigDecimal("VAL").subtract(priceStrictSum.subtract(valueSum.subtract(psValSum)));
					} else {

						newVal = lineItems.getBigDecimal("VAL").subtract(priceStrictSum.subtract(priceSum));
					}

					if (newVal.compareTo(BigDecimal.ZERO) < 0) {

						newVal = BigDecimal.ZERO;
					}

					lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0? newVal : newVal.divide(lineItems.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));

					if (lineItems.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {

						lineItems.setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("FNL_PRICE"));
						lineItems.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					} else {
						lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("FNL_PRICE").divide(lineItems.getBigDecimal("UNIT_PRICE"), lineItems.getColumn("DISC_RATE").getScale(), RoundingMode.HALF_UP));
					}

					lineItems.setBigDecimal("VAL", roundUnit != null? roundUnit
						.round(newVal) : newVal);
					lineItems.setBigDecimal("WHL_DISC_RATE",
											lineItems.getBigDecimal("DISC_RATE"));
					lineItems.setBigDecimal("WHL_VAL", newVal);

					if (customerClass.equals("WP")) {
						lineItems.setBigDecimal("VIP_DISC_RATE",
												lineItems.getBigDecimal("DISC_RATE"));
						lineItems.setBigDecimal("VIP_VAL", newVal);
					}

					lineItems.post();
				}
			}
		}

		// Refreshes the bill totals in customerDataSet after all kind-W changes.
		computeTotals();
	}

	/**
	 * Applies kind-S policies that concern the current line. It builds groups, then for each group
	 * restores lines, reapplies rate (R) and repeat (P) policies, spreads discounts, totals the
	 * bill and keeps the arrangement with the largest TTL_SGL_DISC_VAL; each group starts from a
	 * snapshot of lines and policies. A second round runs once if the first left invalidated
	 * policies. Gift lines and an empty bill are skipped.
	 */
	private void calculateDiscounts() {
		promoItems.first();
		// lineItems' cursor is on the line addCartRecord just added or merged; promoItems.first()
		// also tells whether any promotion passed the filter.
		if (!lineItems.isEmpty() && promoItems.inBounds()
				&& !lineItems.getString("RT_MODE").equals("PS")) {
			groupRow.empty();
			DataRow row = new DataRow(groupRow, new String[] { "PROD_CODE",
					"EX_PROD_CODE", "PROD_CLS_QTY", "DR_LM", "SPEC_OFR" });
			// 确定可做特价的产品/批次/折扣限制/特价组合
			for (promoItems.first(); promoItems.inBounds(); promoItems.next()) {
				// A promotion qualifies for this line by kind S, codes, special flag and a basis
				// rate (VIP for CM, original otherwise) at or above DR_LM.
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
					// A single-class promotion groups by the line's own class code with no
					// exclusions; a multi-class one groups by its own codes.
					if (qty.intValue() == 1) {
						prodCode = lineItems.getString("PROD_CLS_CODE");
						exCode = "";
					} else {
						prodCode = promoItems.getString("PROD_CODE");
						exCode = promoItems.getString("EX_PROD_CODE");
					}
					BigDecimal discLimit;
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
					// New groups copy every column the line shares, so the product attributes on
					// the group row can later be tested by matchesCondition.
					if (!groupRow.locate(row, 32)) {
						groupRow.insertRow(false);
						Variant v = new Variant();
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
			if (groupRow.isEmpty())
				return;
			int currentListRow = lineItems.getRow();
			// On a zero-quantity line every kind-S policy of the group is reset, otherwise only
			// single-class ones.
			boolean bFreeList = lineItems.getBigDecimal("QTY").compareTo(
					BigDecimal.ZERO) == 0, bFirstLoop = true;
			// total is the best TTL_SGL_DISC_VAL found; currentLineItems and currentPolicies hold
			// that state, while oldItems and oldPolicies snapshot the starting state each group
			// returns to.
			BigDecimal total = BigDecimal.ZERO;
			RecordSet currentLineItems = new RecordSet(), currentPolicies = new RecordSet(), oldItems = new RecordSet(), oldPolicies = new RecordSet();
			DataSetHelper.saveToRecordSet(lineItems, oldItems, true, null);
			DataSetHelper.saveToRecordSet(policyRows, oldPolicies, true, null);
			// validPolicies and invalidPolicies hold PLCY_ID values; discountedRows holds row
			// indexes of lines already restored in this group.
			ArrayList validPolicies = new ArrayList(), invalidPolicies = new ArrayList(), discountedRows = new ArrayList();
			groupRow.first();
			while (groupRow.inBounds()) {
				// 0. 从购物清单中查找本组适用的特价规则
				validPolicies.clear();
				discountedRows.clear();
				// Every policy covering this group is undone: its gift lines get a negative
				// GROUP_ID, its eligible non-gift lines are restored once each, and it is marked
				// F.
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
								resetLinePrices();
								discountedRows.add(Integer.valueOf(lineItems
										.getRow()));
							}
						policyRows.setString("VALID", "F");
					}
				// A still-valid policy that does not cover the current line but covers a restored
				// line stays in force for this group.
				for (policyRows.first(); policyRows.inBounds(); policyRows
						.next()) {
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
				// A multi-class group's PROD_CODE lists components joined by '+'; qtys counts
				// unconsumed units per component.
				if (unitQty > 1) {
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
						// Unconsumed quantity is QTY minus LINKS (all of QTY when LINKS ≤ 0), its
						// value pro rata: VAL 300, QTY 3 and LINKS 1 add 2 units and 300 × 0.67 =
						// 201.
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
								// Each unit goes to the matching component with the lowest count,
								// ties to the first; two units matching A and B from [0, 0] give
								// [1, 1]. A unit matching no component stops the loop.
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
				// tempp ends as the smallest component count, the number of complete bundles, and
				// unitQty as the number of components present: counts [2, 1, 0] give tempp 0 and
				// unitQty 2.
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
							// Same PS_WAY A cap as for kind-W policies.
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
				// Multi-class groups measure only unconsumed quantity and value.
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
						// Only single-class policies reuse a stored row; multi-class ones always
						// insert a new row.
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
								// Quantity repetitions are capped at the number of complete
								// bundles.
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
							// Applying a quantity policy zeroes the remaining value and vice
							// versa, so only one measure is consumed per group.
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
					// Removed policies are also dropped from oldPolicies, so restoring the
					// snapshot before the next group does not bring them back.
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
						// A rate policy ignores the gift value; a gift becomes rate (total − gift)
						// / total at SGL scale, e.g. 500 and 100 give 0.8, with a zero total
						// giving 1.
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
									// openingPrice holds the line's basis rate, not a price.
									BigDecimal openingPrice = lineItems
											.getBigDecimal(customerClass
													.equals("CM") ? "VIP_DISC_RATE"
													: "ORG_DISC_RATE");
									BigDecimal realDiscRate;
									if (preserveDisc || psVal != null)
										realDiscRate = openingPrice
												.multiply(discRate);
									else {
										if (openingPrice.compareTo(discRate) > 0)
											realDiscRate = discRate;
										else
											realDiscRate = openingPrice;
									}
									// PM floor as in calculateRetailPromotion, capped at the basis
									// rate.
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
						// The gap between gift and given discount goes to the last priced line, as
						// in the kind-W pass.
						if (psVal != null && psVal.compareTo(lineVal) != 0
								&& lastInternalRow >= 0L) {
							lineItems.goToInternalRow(lastInternalRow);
							psVal = lineItems.getBigDecimal("VAL").add(lineVal)
									.subtract(psVal);
							if (psVal.compareTo(BigDecimal.ZERO) < 0)
								psVal = BigDecimal.ZERO;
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
						// Walks restored rows backward so removing an index keeps the rest valid;
						// a row covered by another valid P policy goes back to its snapshot when
						// its single rate rose, and is no longer counted as restored.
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
					// For bundles, temp1 units per component are available and temp2 units are
					// spare: available quantity 7, class count 3 and 2 complete bundles give 2 and
					// 1.
					int temp1 = 1;
					int temp2 = 0;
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
					// First pass only measures: it sums quantity given, values and original values
					// of eligible lines, consuming qtys; qtys are reset afterwards for the second
					// pass.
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
								// Spare units go to the first lines that still have room.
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
							// Units of a line not covered by the bundle are priced at their
							// current final price and added to the bundle total, rounded to the
							// VAL scale.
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
					if (groupRow.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
						for (int i = 0; i < qtys.size(); i++) {
							qtys.set(i, new BigDecimal(temp1));
						}
					}
					if (appliedQty.compareTo(BigDecimal.ZERO) > 0
							|| appliedVal.compareTo(BigDecimal.ZERO) > 0) {
						// lineDiscRate is the bundle total over the value, or (value − gift) /
						// value for gifts after the balance rule, at SGL scale.
						BigDecimal lineDiscRate = BigDecimal.ONE;
						if (appliedVal.compareTo(BigDecimal.ZERO) != 0) {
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
						// Second pass applies the rate over the same quantity range; for bundles
						// LINKS grows by the units given, so later groups see them as consumed.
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
				// Keeps this group's state if it yields a larger single-discount total than the
				// best so far, or an equal one when nothing is kept yet.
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
				// Before the next group, every line and the policy set go back to the snapshot,
				// lines matched by LINE_NUM.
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
					// The second round runs once, from the first group, with the best reset.
					bFirstLoop = false;
					total = BigDecimal.ZERO;
					currentPolicies.clear();
					groupRow.first();
				}
			}
			// Only a positive best total is loaded back; otherwise the data sets stay as the last
			// group left them.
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

	/**
	 * Recomputes the current line's values from its prices, rates and quantity, fills
	 * MAIN_BRAND_ID and SHOP_BRAND_ID when missing, and posts. Example: unit 100, QTY 2,
	 * ORG_FNL_PRICE 90 with ORG rate 0.9 and VIP rate 0.8 give LST_VAL 200.00, ORG_VAL 180.00 and
	 * VIP_VAL 160.00.
	 */
	private void calculateLineValues() {
		String brandId = lineItems.getString("BRAND_ID");

		BigDecimal qty = lineItems.getBigDecimal("QTY");
		BigDecimal unitPrice = lineItems.getBigDecimal("UNIT_PRICE");
		BigDecimal value = lineItems.getBigDecimal("FNL_PRICE").multiply(qty);
		BigDecimal value4 = unitPrice.multiply(qty);
		BigDecimal value2 = lineItems.getBigDecimal("ORG_FNL_PRICE").multiply(
				qty);
		// A rate equal to ORG_DISC_RATE reuses the original value, so the line keeps exactly
		// ORG_FNL_PRICE × QTY rather than UNIT_PRICE × rate × QTY.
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

		// Only VAL follows the rounding rule; the other values are set to two decimals.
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

		// MAIN_BRAND_ID comes from the brand list, or an empty string when the brand is not
		// listed, so the lookup runs once per line.
		if (lineItems.isNull("MAIN_BRAND_ID") && brandId.length() > 0) {
			String brandId2 = "";
			int r = brandRecords.locate(0, "BRAND_ID", brandId, 0);

			if (r >= 0) {
				brandId2 = brandRecords.getRecord(r).getField("MAIN_BRAND_ID")
						.getString();
			}

			lineItems.setString("MAIN_BRAND_ID", brandId2);
		}

		// Defaults to the shop's brand; left null when the chosen brand is empty.
		if (lineItems.isNull("SHOP_BRAND_ID")) {
			String brandId2 = this.brandId;

			// In a mall, a line sold at another counter takes that counter's brand
			if (channelCode.equals("ML")) {
				BigDecimal counterId = lineItems.getBigDecimal("COUNTER_ID");

				if (shopId.compareTo(counterId) != 0) {
					int r = counterRecords.locate(0, "SHOP_ID", counterId, 0);

					if (r >= 0) {
						brandId2 = counterRecords.getRecord(r).getField(
								"BRAND_ID").getString();
					}
				}
			}

			if (brandId2 != null && brandId2.length() > 0) {
				lineItems.setString("SHOP_BRAND_ID", brandId2);
			}
		}

		lineItems.post();
	}

	/**
	 * Returns the current line to its pre-promotion prices: CM lines keep the VIP rate as applied
	 * and single rate, others fall back to ORG_DISC_RATE for all rates. LINKS becomes null,
	 * clearing the promotion mark and bundle consumption, then values are recomputed.
	 */
	private void resetLinePrices() {
		lineItems.setBigDecimal("UNIT_PRICE", lineItems
				.getBigDecimal("ORG_UNIT_PRICE"));

		if (customerClass.equals("CM")) {
			lineItems.setBigDecimal("DISC_RATE", lineItems
					.getBigDecimal("VIP_DISC_RATE"));

			if (lineItems.getBigDecimal("VIP_DISC_RATE").compareTo(
					lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
				lineItems.setBigDecimal("FNL_PRICE", lineItems
						.getBigDecimal("ORG_FNL_PRICE"));
			} else {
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
		lineItems.setAssignedNull("LINKS");
		calculateLineValues();
	}

	/**
	 * Rebuilds promoItems for a counter: the shop's policies first, then the counter's policies
	 * for the transaction date without any already present by retailer, policy number and line
	 * number. Failure throws with the service's reason.
	 */
	private void loadValidPolicies(BigDecimal retailerId) throws Exception {
		promoItems.empty();
		fillPromotionRows(promoItems, existingPromotions);

		RetailPromotionPolicyHome home = WaiterFactory
				.getWaiter(RetailPromotionPolicyHome.class);
		VariantHolder vPolicys = new VariantHolder();
		vPolicys.value = new RecordSet();
		VariantHolder vReason = new VariantHolder();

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

	/**
	 * Appends one promoItems row per policy record and resorts the set. TPP_TYPE supplies kind and
	 * property by its first and second characters, e.g. "WP3" gives W and P.
	 */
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

			// Example: "PU_QTY=3|DR_LM=0.8" sets those decimal columns to 3 and 0.8; a pair with
			// an empty side is skipped, and columns of other types are left unset.
			for (int j = 0; j < parms.length; j++) {
				String[] parm = parms[j].split("=");

				if ((parm.length <= 1) || (parm[0].length() <= 0)
						|| (parm[1].length() <= 0)) {
					continue;
				}

				String fieldName = parm[0];
				String aval = parm[1];
				int type2 = sds.getColumn(fieldName).getDataType();

				if (type2 == 16) {
					sds.setString(fieldName, aval);
				} else if (type2 == 10) {
					sds.setBigDecimal(fieldName, new BigDecimal(aval));
				}
			}

			if (adjustDrLimit
					&& sds.getBigDecimal("DR_LM").compareTo(BigDecimal.ZERO) > 0) {
				sds.setBigDecimal("DR_LM", sds.getBigDecimal("DR_LM").add(
						new BigDecimal(0.0001)));
			}

			// Restrict every product code of a brand-bound policy to that brand
			if ((brandId != null) && (brandId.length() > 0)
					&& (!initialized || !channel.equalsIgnoreCase("SH"))) {
				// Example with brand B1 and BRAND_ID keys: "A;B+C" becomes
				// "A:BRAND_ID@B1;B:BRAND_ID@B1+C:BRAND_ID@B1", so matchesCondition requires both
				// code and brand; an empty code becomes the brand condition alone. Skipped when
				// brand control is on and the customer brand source is SH.
				String prodCode = sds.getString("PROD_CODE");
				StringBuffer buf = new StringBuffer();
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

			// Each new row starts valid; the kind-W pass marks rows F and back to T as it applies
			// them.
			sds.setString("VALID", "T");
			sds.post();
		}

		// Resorted after each fill, which is what lets backward scans meet larger thresholds
		// first.
		sds.setSort(new SortDescriptor(new String[] { "TPP_KIND", "TPP_PROP",
				"PU_QTY", "PU_VAL" }));
	}
	
	/**
	 * Record layout of lineItems, filled by initDataSets; unit records built in calculateBill and
	 * expandPromotionRows use it.
	 */
	private RecordFormat recordFormat = new RecordFormat("@");

	private StorageDataSet masterDataSet;

	/**
	 * Tries to turn the record into a gift line of an applied policy. Policy rows are tried by
	 * kind and property in the order below; within each, the first row whose type test passes and
	 * whose quota still allows the record wins, its gift counter grows, the record's prices are
	 * set and GROUP_ID takes the policy's PLCY_ID. Returns false when no row takes it.
	 */
	private boolean applyPromotion(Record record) {
		boolean isFit = false;

		// TPP_KIND and TPP_PROP pairs, tried in this order
		final String mode[][] = {
				{ "S", "R" },
				{ "S", "P" },
				{ "W", "R" },
				{ "W", "P" } };

		for (int i = 0; i < mode.length; i++) {
			for (policyRows.first(); policyRows.inBounds(); policyRows.next()) {
				if (!policyRows.getString("TPP_KIND").equals(mode[i][0])
						|| !policyRows.getString("TPP_PROP").equals(mode[i][1]))
					continue;

				String type = policyRows.getString("TPP_TYPE");
				// These types need the record to match PS_CODE; the types ending in 4 also compare
				// ORG_FNL_PRICE with PS_PRC; SP2 compares the class code with PROD_CODE; SP6 and
				// SP7 compare the price with CUR_BASE_PRC or CUR_PU_VAL. Other types never fit.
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

				if (isFit) {
					// Rejected when there is no quota at all, when the quantity quota would be
					// exceeded, or when the sum quota is used up: MAX_PS_QTY 2 with 2 given
					// rejects one more unit. A rejected row lets the scan go on.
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

					policyRows.setBigDecimal(
							"CUR_PS_QTY",
							policyRows.getBigDecimal("CUR_PS_QTY").add(
									record.getField("QTY").getNumber()));

					// These types price the gift at ADT_DISC_RATE of the original unit price, to
					// four decimals.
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
						// Quantity quota: each unit costs ADT_VAL / PS_QTY, e.g. 10 / 2 = 5.0000.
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
							// Sum quota: the part of the amount within the remaining sum is
							// charged at ADT_VAL / PS_SUM, the rest at full price. Amount 80, 50
							// remaining, ADT_VAL 10, PS_SUM 100: 5 + 30 = 35, so FNL_PRICE is 35 /
							// QTY and CUR_PS_SUM grows by 50.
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

							record.getField("FNL_PRICE").setNumber(
									newAmount.divide(
											record.getField("QTY").getNumber(),
											4, RoundingMode.HALF_UP));

							policyRows.setBigDecimal("CUR_PS_SUM", policyRows
									.getBigDecimal("CUR_PS_SUM").add(
											applAmount));
						}
						// With an original unit price the rate is final over unit price; otherwise
						// the final price becomes the unit price at rate 1.
						if (record.getField("ORG_UNIT_PRICE").getNumber()
								.compareTo(BigDecimal.ZERO) != 0) {
							record.getField("UNIT_PRICE").setNumber(
									record.getField("ORG_UNIT_PRICE")
											.getNumber());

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

					// A CM gift keeps ORG_DISC_RATE as VIP rate; other classes take the gift rate.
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

			// The policyRows cursor is still on the matched row, so GROUP_ID gets that policy's
			// id.
			if (isFit) {
				record.getField("GROUP_ID").setNumber(
						policyRows.getBigDecimal("PLCY_ID"));
				break;
			}
		}

		return isFit;
	}

	/**
	 * Adds one unit record to lineItems and reprices the bill. A record not yet tied to a policy
	 * is first offered to applyPromotion; user-added records may merge into an equal line, others
	 * are inserted.
	 */
	private void addCartRecord(Record record, boolean isAddedByUser) {

		// Only unlinked records (GROUP_ID equal to Global.GLOBAL_ID) are tested, and only gifts or
		// positive quantities; a former gift that fits no policy reverts to NM.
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

		// Merge key: product, original price and rate, mode, seller and group, plus counter in a
		// mall and BKS_MODE when set.
		if (isAddedByUser) {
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

		// Merging adds the quantity to the found line; otherwise the record becomes a new last
		// line.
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

		// Order by class: CM applies VIP rates to this line before the special and whole-bill
		// passes; SP runs specials, then VIP rates on all lines, then whole-bill; WP runs both
		// promotion passes before VIP rates. expandPromotionRows then re-feeds lapsed gifts.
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

			expandPromotionRows();
		} else {
			// A gift line matters only when a kind-W promotion includes gifts; the whole-bill pass
			// may negate GROUP_ID of gift lines, so this line's id and cursor are restored after
			// it.
			DataRow key = new DataRow(promoItems, new String[] { "TPP_KIND",
					"PS_INCLD" });
			key.setString("TPP_KIND", "W");
			key.setString("PS_INCLD", "T");
			if (promoItems.locate(key, 32)) {
				BigDecimal groupId = lineItems.getBigDecimal("GROUP_ID");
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
	 * Prefix match where '_' matches any one character: "AB12" matches "A_1", while "A" fails "AB"
	 * because it is shorter.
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
	 * Reconciles gift lines with policyRows after repricing. A gift whose negated GROUP_ID names a
	 * surviving policy gets that id back; every gift still negative is reset to original prices as
	 * a normal, unlinked record, split into units, deleted, and passed again to addCartRecord,
	 * which can make it a gift of another policy.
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
				BigDecimal totalQty = record.getField("QTY").getNumber();
				// QTY 2.5 gives units 1, 1 and 0.5.
				for (BigDecimal i = BigDecimal.ZERO; i.compareTo(totalQty) < 0; i = i
						.add(BigDecimal.ONE)) {
					Record unitRecord = new Record(this.recordFormat);
					unitRecord.copyFrom(record, null);
					unitRecord.getField("QTY")
							.setNumber(
									(i.compareTo(totalQty.subtract(BigDecimal.ONE)) <= 0) ? BigDecimal.ONE
											: totalQty.subtract(i));
					records.add(unitRecord);
				}

				// deleteRow moves to the next row, so the cursor advances only in the else branch.
				lineItems.deleteRow();
			} else {
				lineItems.next();
			}
		}

		// Re-adding runs after the scan so insertions do not disturb it; addCartRecord reprices
		// and may call this method again.
		for (int i = 0; i < records.size(); i++) {
			addCartRecord(records.get(i), false);
		}
	}

	/**
	 * Tests a ReadRow or Record against include and exclude patterns; true when the include
	 * pattern matches (or is blank) and the exclude pattern does not. '+' parts and ';'
	 * alternatives match if any does, ':' conditions must all hold, each FIELD@masks
	 * (PROD_CLS_CODE when no '@') with ',' masks where any may hold. Example: "A1_:BRAND_ID@B1"
	 * matches class code A12X with brand B1.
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

					// Required-item markup from kind-W codes ('*', parentheses) is stripped so
					// those codes match normally.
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
						// An empty condition ends the list; later conditions are not checked.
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

							// A missing column leaves "#", which only a one-character mask of '#'
							// or '_' can match.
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
			// A failed include makes the exclude pass unnecessary.
			if (!middleResult) {
				break;
			}
		}

		return middleResult && !innerResult;
	}

	/**
	 * Writes bill totals into customerDataSet from lineItems' aggregate columns. Discounts form a
	 * chain that depends on customerClass, each step the drop between two value totals, starting
	 * with list minus original.
	 */
	private void computeTotals() {
		// Posts first so pending edits are included in the aggregates.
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

		// Rounding gap: list minus all discounts minus value should be zero; a leftover goes to
		// the first non-zero of whole, single and VIP, else the common discount. List 300.00,
		// common 10.00, VIP 20.00 and value 269.99 leave 0.01, so VIP becomes 20.01.
		BigDecimal newSum = n_ttl_lst_val.subtract(n_ttl_com_disc_val)
				.subtract(n_ttl_vip_disc_val).subtract(n_ttl_sgl_disc_val)
				.subtract(n_ttl_whl_disc_val).subtract(n_ttl_val);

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

	/**
	 * Builds the five data sets. Columns are modelled on table columns named TABLE.COLUMN; renamed
	 * copies reuse a model's type under a new name. policyRows takes clones of the promotion
	 * columns, since the originals go to promoItems.
	 */
	private void initDataSets() {
		Column retailerIdCol = new Column("TPP.RETAILER_ID");
		Column tppNumCol = new Column("TPP.TPP_NUM");
		Column tppNameCol = new Column("TPP.TPP_NAME");
		Column tppTypeCol = new Column("TPP_DTL.TPP_TYPE");
		Column tppKindCol = new Column("TPP_DTL.TPP_KIND");
		Column tppPropCol = new Column("TPP_DTL.TPP_PROP");
		Column brandIdCol = new Column("TPP.BRAND_ID");
		Column custScpCol = new Column("TPP.CUST_SCP");
		Column custLmtCol = new Column("TPP.CUST_LMT");
		Column custGrTimesCol = new Column("TPP.CUST_GR_TIMES");
		Column custGrdCol = new Column("TPP_CGD.CUST_GRD");
		Column actFmlCol = new Column("TPP.ACT_FML");
		Column fromTimeCol = new Column("TPP.FROM_TIME");
		Column toTimeCol = new Column("TPP.TO_TIME");
		Column prodClsQtyCol = new Column("TPP_DTL.PROD_CLS_QTY");
		Column prodCodeCol = new Column("TPP_DTL.PROD_CODE");
		Column prodCodeDescCol = new Column("TPP_DTL.PROD_CODE_DESC");
		Column bfCodeCol = new Column("TPP_DTL.BF_CODE");
		Column exBfCodeCol = new Column("TPP_DTL.EX_BF_CODE");
		Column puQtyCol = new Column("TPP_DTL.PU_QTY");
		Column puValCol = new Column("TPP_DTL.PU_VAL");
		Column psIncldCol = new Column("TPP_DTL.PS_INCLD");
		Column specOfrCol = new Column("TPP_DTL.SPEC_OFR");
		Column bfSpecOfrCol = new Column("TPP_DTL.BF_SPEC_OFR");
		Column drLmCol = new Column("TPP_DTL.DR_LM");
		Column exProdCodeCol = new Column("TPP_DTL.EX_PROD_CODE");
		Column exProdCodeDescCol = new Column("TPP_DTL.EX_PROD_CODE_DESC");
		Column adtValCol = new Column("TPP_DTL.ADT_VAL");
		Column adtDiscRateCol = new Column("TPP_DTL.ADT_DISC_RATE");
		Column discRateCol = new Column("TPP_DTL.DISC_RATE");
		Column prsvDiscCol = new Column("TPP_DTL.PRSV_DISC");
		Column psQtyCol = new Column("TPP_DTL.PS_QTY");
		Column psSumCol = new Column("TPP_DTL.PS_SUM");
		Column psValCol = new Column("TPP_DTL.PS_VAL");
		Column psCbCol = new Column("TPP_DTL.PS_CB");
		Column psWayCol = new Column("TPP_DTL.PS_WAY");
		Column psCodeCol = new Column("TPP_DTL.PS_CODE");
		Column psCodeDescCol = new Column("TPP_DTL.PS_CODE_DESC");
		Column bdPrcCol = new Column("TPP_DTL.BD_PRC");
		Column psPrcCol = new Column("TPP_DTL.PS_PRC");
		Column psPrcCtrlCol = new Column("TPP_DTL.PS_PRC_CTRL");
		Column validCol = new Column("TPP_DTL.VALID");
		
		// MAX_PLCY_ID aggregates the highest PLCY_ID; new policy rows take it plus one.
		Column MaxAgg = new Column();
		MaxAgg.setAgg(new AggDescriptor(null, "PLCY_ID", new MaxAggOperator()));
		MaxAgg.setCalcType(2);
		MaxAgg.setModel("TPP_DTL.PLCY_ID");
		MaxAgg.setColumnName("MAX_PLCY_ID");
		Column[] promoColumns = new Column[] { retailerIdCol, tppNumCol, tppNameCol, tppTypeCol, tppKindCol, tppPropCol, brandIdCol, custScpCol, custLmtCol, custGrTimesCol, custGrdCol, actFmlCol, fromTimeCol, toTimeCol, prodClsQtyCol, prodCodeCol, prodCodeDescCol, bfCodeCol, exBfCodeCol, puQtyCol, puValCol, psIncldCol, specOfrCol, bfSpecOfrCol, drLmCol, exProdCodeCol, exProdCodeDescCol, adtValCol, adtDiscRateCol, discRateCol, prsvDiscCol, psQtyCol, psSumCol, psValCol, psCbCol, psWayCol, psCodeCol, psCodeDescCol, bdPrcCol, psPrcCol, psPrcCtrlCol, validCol};

		Column plcyIdCol = new Column("TPP_DTL.PLCY_ID");
		Column curPuQtyCol = new Column("TPP_DTL.CUR_PU_QTY");
		Column curPuValCol = new Column("TPP_DTL.CUR_PU_VAL");
		Column curBasePrcCol = new Column("TPP_DTL.CUR_BASE_PRC");
		Column timesCol = new Column("TPP_DTL.TIMES");
		Column maxPsQtyCol = new Column("TPP_DTL.MAX_PS_QTY");
		Column curPsQtyCol = new Column("TPP_DTL.CUR_PS_QTY");
		Column maxPsSumCol = new Column("TPP_DTL.MAX_PS_SUM");
		Column curPsSumCol = new Column("TPP_DTL.CUR_PS_SUM");
		Column curPsValCol = new Column("TPP_DTL.CUR_PS_VAL");
		Column[] policyColumns = new Column[] { plcyIdCol, curPuQtyCol, curPuValCol, curBasePrcCol, timesCol, maxPsQtyCol, curPsQtyCol, maxPsSumCol, curPsSumCol, curPsValCol, MaxAgg };
		
		Column[] allColumns = new Column[promoColumns.length + policyColumns.length + 1];
		for (int idx = 0; idx < promoColumns.length; idx++) {
			allColumns[idx] = promoColumns[idx].cloneColumn();
		}
		for (int idx = 0; idx < policyColumns.length; idx++) {
			allColumns[promoColumns.length + idx] = policyColumns[idx];
		}
		
		// Lets a policy row carry a GROUP_ID column like the lines.
		Column clo = new Column("RLB_DTL.GROUP_ID");
		allColumns[allColumns.length - 1] = clo;
		
		Column grpProdCodeCol = new Column("TPP_DTL.PROD_CODE");
		Column grpExProdCodeCol = new Column("TPP_DTL.EX_PROD_CODE");
		Column grpBfCodeCol = new Column("TPP_DTL.BF_CODE");
		Column grpExBfCodeCol = new Column("TPP_DTL.EX_BF_CODE");
		Column grpProdClsQtyCol = new Column("TPP_DTL.PROD_CLS_QTY");
		Column grpDrLmCol = new Column("TPP_DTL.DR_LM");
		Column grpSpecOfrCol = new Column("TPP_DTL.SPEC_OFR");
		Column grpBfSpecOfrCol = new Column("TPP_DTL.BF_SPEC_OFR");
		Column grpProdClsCodeCol = new Column("PROD_CLS.PROD_CLS_CODE");
		Column grpProdNameCol = new Column("PROD_CLS.PROD_NAME");
		Column grpProdCatIdCol = new Column("PROD_CLS.PROD_CAT_ID");
		Column grpBrandIdCol = new Column("PROD_CLS.BRAND_ID");
		Column grpMainBrandIdCol = new Column("BRAND.MAIN_BRAND_ID");
		Column grpGenderCol = new Column("PROD_CLS.GENDER");
		Column grpYearValCol = new Column("PROD_CLS.YEAR_VAL");
		Column grpSeasonCol = new Column("PROD_CLS.SEASON");
		Column grpMktSortCol = new Column("PROD_CLS.MKT_SORT");
		Column grpMktTypeCol = new Column("PROD_CLS.MKT_TYPE");
		Column[] groupPromoColumns = new Column[] { grpProdCodeCol, grpExProdCodeCol, grpBfCodeCol, grpExBfCodeCol, grpProdClsQtyCol, grpDrLmCol, grpSpecOfrCol, grpBfSpecOfrCol, grpProdClsCodeCol, grpProdNameCol, grpProdCatIdCol, grpBrandIdCol, grpMainBrandIdCol, grpGenderCol, grpYearValCol, grpSeasonCol, grpMktSortCol, grpMktTypeCol };

		Column vipDiscRateCol = new Column("CUST.DISC_RATE");
		vipDiscRateCol.setColumnName("VIP_DISC_RATE");
		Column relCustTypeCol = new Column();
		relCustTypeCol.setColumnName("REL_CUST_TYPE");
		relCustTypeCol.setDataType(16);
		relCustTypeCol.setPrecision(10);
		Column dateTypeCol = new Column();
		dateTypeCol.setDataType(16);
		dateTypeCol.setScale(20);
		dateTypeCol.setColumnName("DATE_TYPE");

		Column relVipDiscRateCol = new Column("CUST.DISC_RATE");
		relVipDiscRateCol.setColumnName("REL_VIP_DISC_RATE");
		Column relVipDiscModeCol = new Column();
		relVipDiscModeCol.setColumnName("REL_VIP_DISC_MODE");
		relVipDiscModeCol.setDataType(16);
		relVipDiscModeCol.setPrecision(1);
		Column extVipDiscRateCol = new Column("CUST.DISC_RATE");
		extVipDiscRateCol.setColumnName("EXT_VIP_DISC_RATE");
		
		// Bill totals are all modelled on RLB.TTL_VAL and renamed.
		Column ttlQtyCol = new Column("RLB.TTL_QTY");
		Column ttlValCol = new Column("RLB.TTL_VAL");
		Column ttlLstValCol = new Column("RLB.TTL_VAL");
		ttlLstValCol.setColumnName("TTL_LST_VAL");
		Column ttlComDiscValCol = new Column("RLB.TTL_VAL");
		ttlComDiscValCol.setColumnName("TTL_COM_DISC_VAL");
		Column ttlSglDiscValCol = new Column("RLB.TTL_VAL");
		ttlSglDiscValCol.setColumnName("TTL_SGL_DISC_VAL");
		Column ttlVipDiscValCol = new Column("RLB.TTL_VAL");
		ttlVipDiscValCol.setColumnName("TTL_VIP_DISC_VAL");
		Column ttlWhlDiscValCol = new Column("RLB.TTL_VAL");
		ttlWhlDiscValCol.setColumnName("TTL_WHL_DISC_VAL");

		Column[] customerColumns = new Column[] { new Column("RLB.DOC_DATE"), new Column("RLB.FSCL_DATE"), new Column("RLB.CUST_ID"), new Column("RLB.CUST_OWNER_ID"), new Column("CUST.CUST_GRD"), dateTypeCol, vipDiscRateCol, relCustTypeCol, relVipDiscRateCol, relVipDiscModeCol, extVipDiscRateCol, ttlQtyCol, ttlValCol, ttlLstValCol, ttlComDiscValCol, ttlSglDiscValCol, ttlVipDiscValCol , ttlWhlDiscValCol};

		Column mainBrandIdCol = new Column("PROD_CLS.BRAND_ID");
		mainBrandIdCol.setColumnName("MAIN_BRAND_ID");
		Column shopBrandIdCol = new Column("SHOP.BRAND_ID");
		shopBrandIdCol.setColumnName("SHOP_BRAND_ID");

		// LINKS uses GROUP_ID's model, giving a numeric column that is null on untouched lines.
		Column linksCol = new Column("RLB_DTL.GROUP_ID");
		linksCol.setColumnName("LINKS");
		Column lstValCol = new Column("RLB_DTL.VAL");
		lstValCol.setColumnName("LST_VAL");
		Column orgValCol = new Column("RLB_DTL.VAL");
		orgValCol.setColumnName("ORG_VAL");
		Column sglDiscRateCol = new Column("RLB_DTL.SGL_DISC_RATE");
		Column sglValCol = new Column("RLB_DTL.VAL");
		sglValCol.setColumnName("SGL_VAL");
		Column vipDiscRateDtlCol = new Column("RLB_DTL.VIP_DISC_RATE");
		Column vipValCol = new Column("RLB_DTL.VAL");
		vipValCol.setColumnName("VIP_VAL");
		Column whlDiscRateCol = new Column("RLB_DTL.WHL_DISC_RATE");
		Column whlValCol = new Column("RLB_DTL.VAL");
		whlValCol.setColumnName("WHL_VAL");
		
		// Sum aggregates read by computeTotals.
		Column qtyAddUpCol = new Column("RLB_DTL.QTY"); // 数量合计
		qtyAddUpCol.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtyAddUpCol.setCalcType(2);
		qtyAddUpCol.setColumnName("QTY_ADD_UP");
		Column valAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		valAddUpCol.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		valAddUpCol.setCalcType(2);
		valAddUpCol.setColumnName("VAL_ADD_UP");
		Column lstValAddUpCol = new Column("RLB_DTL.VAL");// 金额合计
		lstValAddUpCol.setAgg(new AggDescriptor(null, "LST_VAL", new SumAggOperator()));
		lstValAddUpCol.setCalcType(2);
		lstValAddUpCol.setColumnName("LST_VAL_ADD_UP");
		Column orgValAddUpCol = new Column("RLB_DTL.VAL");// 金额合计
		orgValAddUpCol.setAgg(new AggDescriptor(null, "ORG_VAL", new SumAggOperator()));
		orgValAddUpCol.setCalcType(2);
		orgValAddUpCol.setColumnName("ORG_VAL_ADD_UP");
		Column vipValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		vipValAddUpCol.setAgg(new AggDescriptor(null, "VIP_VAL", new SumAggOperator()));
		vipValAddUpCol.setCalcType(2);
		vipValAddUpCol.setColumnName("VIP_VAL_ADD_UP");
		Column sglValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		sglValAddUpCol.setVisible(0);
		sglValAddUpCol.setAgg(new AggDescriptor(null, "SGL_VAL", new SumAggOperator()));
		sglValAddUpCol.setCalcType(2);
		sglValAddUpCol.setColumnName("SGL_VAL_ADD_UP");
		Column whlValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		whlValAddUpCol.setAgg(new AggDescriptor(null, "WHL_VAL", new SumAggOperator()));
		whlValAddUpCol.setCalcType(2);
		whlValAddUpCol.setColumnName("WHL_VAL_ADD_UP");
		
		Column[] lineItemColumns = new Column[] { new Column("RLB_DTL.PROD_ID"), new Column("PRODUCT.PROD_CODE"), new Column("PROD_CLS.PROD_CLS_ID"), new Column("PROD_CLS.PROD_CLS_CODE"), new Column("PROD_CLS.PROD_NAME"), new Column("PROD_CLS.SPEC_GRP_ID"), new Column("PROD_CLS.BRAND_ID"), mainBrandIdCol, shopBrandIdCol, new Column("PROD_CLS.PROD_CAT_ID"), new Column("PROD_CLS.GENDER"), new Column("PROD_CLS.YEAR_VAL"), new Column("PROD_CLS.SEASON"), new Column("PROD_CLS.MKT_SORT"), new Column("PROD_CLS.MKT_TYPE"), new Column("PRODUCT.COLOR_ID"), new Column("PRODUCT.SPEC_ID"), new Column("PRODUCT.EDITION"), new Column("RLB_DTL.LINE_NUM"), new Column("RLB_DTL.ROW_NUM"), new Column("PROD_CLS.LST_PRICE"), new Column("RLB_DTL.UNIT_PRICE"), new Column("RLB_DTL.DISC_RATE"), new Column("RLB_DTL.FNL_PRICE"), new Column("TPL.SPEC_OFR"), new Column("RLB_DTL.QTY"), new Column("RLB_DTL.VAL"), new Column("RLB_DTL.RT_MODE"), new Column("RLB_DTL.TSU_UNIT_ID"), new Column("RLB_DTL.TSU_ID"), new Column("TSU.TSU_NUM"), new Column("TSU.TSU_NAME"), new Column("TSU.TSU_NAME"), new Column("COUNTER.COUNTER_NUM"), new Column("COUNTER.COUNTER_NAME"), new Column("RLB_DTL.LOC_ID"), new Column("WAREH_LOC.LOC_NUM"), new Column("RLB_DTL.SELLER_ID"), new Column("SELLER.SELLER_NUM"), new Column("SELLER.SELLER_NAME"), new Column("RLB_DTL.MPR_RSN"), new Column("RLB_DTL.BKS_MODE"), new Column("RLB_DTL.GROUP_ID"), new Column("RLB_DTL.REMARKS"), new Column("RLB_DTL.RLB_DTL_ATTR_1"), new Column("RLB_DTL.RLB_DTL_ATTR_2"), new Column("RLB_DTL.ORG_UNIT_PRICE"), new Column("RLB_DTL.ORG_DISC_RATE"), new Column("RLB_DTL.ORG_FNL_PRICE"), linksCol, lstValCol, orgValCol, vipDiscRateDtlCol, vipValCol, sglDiscRateCol, sglValCol, whlDiscRateCol, whlValCol, qtyAddUpCol, valAddUpCol, lstValAddUpCol, orgValAddUpCol, vipValAddUpCol, sglValAddUpCol, whlValAddUpCol };
		
		promoItems = new StorageDataSet();
		promoItems.setColumns(promoColumns);
		try {
			// Every row of promoItems passes through this filter.
			promoItems.addRowFilterListener(new AvlTppDataSetRowFilterListener());
		} catch (TooManyListenersException e) {
		}
		promoItems.open();
		
		policyRows = new StorageDataSet();
		policyRows.setColumns(allColumns);
		policyRows.open();
		
		groupRow = new StorageDataSet();
		groupRow.setColumns(groupPromoColumns);
		groupRow.open();
		
		customerDataSet = new StorageDataSet();
		customerDataSet.setColumns(customerColumns);
		customerDataSet.open();
		// The one customer row all later customerDataSet writes go to.
		customerDataSet.insertRow(false);
		
		lineItems = new StorageDataSet();
		lineItems.setColumns(lineItemColumns);
		lineItems.open();
		
		// recordFormat mirrors lineItems so records convert to and from lines.
		DataSetHelper.saveMetaToRecordFormat(lineItems, recordFormat);
	}

	// 根据分摊Id和政策Id查找缓存Map<String, Object[][]>中的key
	private String findCacheKey(BigDecimal tppItemsId, String policyId) {
		String key = null;
		// Returns the first code, in HashMap iteration order, whose results include the retailer
		// id and policy number; null when none does.
		for (String str : activateCodeResults.keySet()) {
			if (key != null) {
				break;
			}
			Object[][] cacheResults = activateCodeResults.get(str);
			if (cacheResults == null)
				continue;
			for (int idx = 0; idx < cacheResults.length; idx++) {
				if (((BigDecimal) cacheResults[idx][0]).compareTo(tppItemsId) == 0
						&& ((String) cacheResults[idx][1]).equals(policyId)) {
					key = str;
					break;
				}
			}
		}
		return key;
	}

	/**
	 * Asks the policy service whether the customer may use the promotion, passing its four
	 * arguments in order. Any failure, including a false call result, is rethrown unchecked with
	 * its message, which calculateBill turns into its error.
	 */
	private boolean checkCustomer(BigDecimal retailerId, BigDecimal promItemsId,
			BigDecimal promId, String fscl_date) {
		try {
			RetailPromotionPolicyHome retailPromotionPolicyHome = WaiterFactory
					.getWaiter(RetailPromotionPolicyHome.class);
			VariantHolder holdRetStatus = new VariantHolder();
			VariantHolder holdRetMsg = new VariantHolder();

			if (!retailPromotionPolicyHome.validateCustomer(retailerId, promItemsId, promId,
					fscl_date, holdRetStatus, holdRetMsg)) {
				throw new Exception((String) holdRetMsg.value);
			}
			return (Boolean) holdRetStatus.value;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Compares bd1 with bd2 within a tolerance of 0.0001: EQ when they differ by less, NG when bd1
	 * is not larger by that much, LS when bd1 is smaller by more; other operators give false. E.g.
	 * 10.00005 EQ 10 is true, 10.5 NG 10 is false.
	 */
	private boolean compareByOperator(String operator, BigDecimal bd1, BigDecimal bd2) {
		BigDecimal bdScale = new BigDecimal(0.0001);
		if (operator.equals("EQ")) {
			if (bd1.subtract(bd2).abs().compareTo(bdScale) < 0)
				return true;
			else
				return false;
		} else if (operator.equals("NG")) {
			if (bd1.subtract(bd2).compareTo(bdScale) >= 0 && bd1.subtract(bd2).compareTo(BigDecimal.ZERO) > 0)
				return false;
			else
				return true;
		} else if (operator.equals("LS")) {
			if (bd1.subtract(bd2).compareTo(bdScale.negate()) < 0)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Prices a bill: params carry SHOP_ID, DOC_DATE, FSCL_DATE and optional TPP_LIST, ACT_CODES,
	 * CUST_ID and CUST_OWNER_ID; orderLineItems holds the lines. On success the priced lines and
	 * promotions go to the two output holders and true is returned; any exception puts its message
	 * in errorMessage and returns false.
	 */
	public boolean calculateBill(HashMap<String, Object> params,
			RecordSet orderLineItems,
			VariantHolder<RecordSet> orderLineItemsOutput,
			VariantHolder<RecordSet> activatePromotions,
			VariantHolder<String> errorMessage) {
		try {
			this.shopId = (BigDecimal) params.get("SHOP_ID");
			this.docDate = (Date) params.get("DOC_DATE");
			this.fiscalDate = (Date) params.get("FSCL_DATE");

			// Data sets must exist before the customer row is written below.
			this.initDataSets();

			ShopHome shopHome = WaiterFactory
					.getWaiter(ShopHome.class);
			VariantHolder recordResults = new VariantHolder();
			// Only the slots given a RecordSet are asked for: slot 0 holds the shop and slot 6 its
			// dated VIP formulas.
			recordResults.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), null, null, null, null, new RecordSet() };
			if (!shopHome.get(this.shopId, recordResults, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			RecordSet[] resultSets = (RecordSet[]) recordResults.value;
			Record shopRecord = resultSets[0].getRecord(0);
			this.channelCode = shopRecord.getField("SHOP_TYPE").getString();
			this.brandId = shopRecord.getField("BRAND_ID").getString();
			if ((this.fiscalDate == null)
					&& (!shopRecord.getField("FSCL_DATE").isNull()))
				this.fiscalDate = shopRecord.getField("FSCL_DATE").getDate(); // Shop's fiscal date
			BigDecimal ownerId = shopRecord.getField("OWNER_ID")
					.getNumber();
			String vipFormula = shopRecord.getField("VIP_DISC_FML").getString()
					.trim();
			// A dated VIP discount formula of the shop overrides its default one
			RecordSet vipRecords = resultSets[6];
			// The period is looked up by fiscal date, then document date, then today.
			Date vipDate = this.fiscalDate != null ? this.fiscalDate
					: this.docDate != null ? this.docDate
							: DateUtilities.getDateSection(WaiterFactory
									.getWaiter(SysInformationHome.class).now());
			// The first period containing the date ends the search; its formula replaces the
			// shop's only if non-empty.
			for (int v = 0; v < vipRecords.recordCount(); v++) {
				Record vipRecord = vipRecords.getRecord(v);
				if ((vipDate.compareTo(vipRecord.getField("FROM_DATE")
						.getDate()) < 0)
						|| (vipDate.compareTo(vipRecord
								.getField("TO_DATE").getDate()) > 0))
					continue;
				String vipFMT = vipRecord.getField("VIP_DISC_FML").getString()
						.trim();
				if (vipFMT.length() > 0)
					vipFormula = vipFMT;
				break;
			}

			// Mall shops load their counters with SHOP_STATUS A for brand lookups.
			if (this.channelCode.equals("ML")) {
				ConditionTree tree = new ConditionTree();
				ConditionLeafNode node = new ConditionLeafNode(
						"SHOP_STATUS", RecordFieldFormat.STRING, "=");
				node.setString("A");
				tree.setRoot(node);

				HashMap extraParameters = new HashMap();
				extraParameters.put("filter", tree);

				recordResults.value = new RecordSet();
				if (!shopHome.listCounter(this.shopId, extraParameters, recordResults,
						errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				this.counterRecords = (RecordSet) recordResults.value;

			}

			this.currentTime = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// Missing dates default to today and then to the document date.
			if (this.docDate == null)
				this.docDate = DateUtilities.getDateSection(this.currentTime);
			if (this.fiscalDate == null)
				this.fiscalDate = this.docDate;
			this.customerDataSet.setDate("DOC_DATE", new java.sql.Date(
					this.docDate.getTime()));
			this.customerDataSet.setDate("FSCL_DATE", new java.sql.Date(
					this.fiscalDate.getTime()));
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap extraParams = new HashMap();
			extraParams.put("OWNER_ID", ownerId);
			HashMap parameterValues = sysParameterHome
					.getKeysMapByEnv(new String[] {
							"TPP_INDEPENDENT_INTER_COUNTER",
							"RLB_DETAIL_ROUND_RULE", "VIP_DISCOUNT_MODE",
							"VIP_DISCOUNT_FORMULA", "VIP_PROGRESSIVE_DISCOUNT",
							"VIP_DISCOUNT_SITE", "VIP_DISCOUNT_BRAND_SOURCE",
							"SHOP_BRAND_VIP_DISCOUNT_BINDING",
							"CUSTOMER_BRAND_CONTROL",
							"CUSTOMER_BRAND_SOURCE",
							"SHOP_BRAND_CUSTOMER_BINDING",
							"CUSTOMER_BSP_DATE_SCOPE_FORMULA",
							"COUNTER_MINIMAL_DISCOUNT_FORMULA",
							"TPP_TX_DATE_SOURCE",
							"TPP_CUSTOMER_BRAND_GRADE_CONTROL",
							"TPP_UNRELATED_CUSTOMER_GRADES",
							"TPP_BRAND_SOURCE", "SHOP_BRAND_TPP_BINDING",
							"CUSTOMER_GRADES_EXTERNAL",
							"TPP_PROGRESSIVE_DISCOUNT",
							"TPP_PRESENT_COUNTER_BALANCE",
							"VIP_DISCOUNT_DISABLED_BY_TPP" }, extraParams);
			this.independentInterCounter = BoolStr
					.getBoolean((String) parameterValues
							.get("TPP_INDEPENDENT_INTER_COUNTER"));
			String roundValue = (String) parameterValues
					.get("RLB_DETAIL_ROUND_RULE");
			// A blank rule means "2".
			this.roundUnit = new RoundUnit(
					roundValue.length() == 0 ? "2" : roundValue);

			this.calcMode = (String) parameterValues.get("VIP_DISCOUNT_MODE");
			// A blank shop formula falls back to the system VIP formula.
			if ((vipFormula == null) || (vipFormula.length() == 0))
				vipFormula = (String) parameterValues
						.get("VIP_DISCOUNT_FORMULA");
			// A formula may start with "{FIELD:FIELD...}" naming the line fields it keys on
			int p = 0;
			if (vipFormula.startsWith("{")
					&& ((p = vipFormula.indexOf("}")) > 0)) {
				// p >= 2 needs text between the braces. With "{SEASON:GENDER}rest" the rate key
				// gains the line's SEASON and GENDER values, names lineItems lacks are dropped,
				// and "rest" becomes the table formula.
				if ((p) >= 2) {
					String[] fieldNames = vipFormula.substring(1, p).split(":");
					ArrayList fieldList = new ArrayList();
					for (int f = 0; f < fieldNames.length; ++f) {
						if (this.lineItems.hasColumn(fieldNames[f]) != null) {
							fieldList.add(fieldNames[f]);
						}
					}
					if (fieldList.size() > 0) {
						this.customerKeyFields = (String[]) fieldList
								.toArray(new String[0]);
					}
				}
				vipFormula = vipFormula.substring(p + 1);
			}

			if (vipFormula != null && vipFormula.length() > 0) {
				this.customerRateTable = new PatternedCodeTable(
						vipFormula);
			}

			String PDFormula = (String) parameterValues
					.get("VIP_PROGRESSIVE_DISCOUNT");
			// The progressive formula takes the same prefix; its table is built even when the
			// formula is empty.
			if (PDFormula.startsWith("{")
					&& ((p = PDFormula.indexOf("}")) > 0)) {
				if ((p) >= 2) {
					String[] fieldNames = PDFormula.substring(1, p).split(":");
					ArrayList fieldList = new ArrayList();
					for (int f = 0; f < fieldNames.length; ++f) {
						if (this.lineItems.hasColumn(fieldNames[f]) != null) {
							fieldList.add(fieldNames[f]);
						}
					}
					if (fieldList.size() > 0) {
						this.progressiveDiscountFields = (String[]) fieldList
								.toArray(new String[0]);
					}
				}
				PDFormula = PDFormula.substring(p + 1);
			}
			
			this.progressiveDiscountTable = new PatternedCodeTable(PDFormula);

			this.customerClass = (String) parameterValues
					.get("VIP_DISCOUNT_SITE");
			// Unknown sites fall back to WP.
			if (!(this.customerClass.equals("CM")
					|| this.customerClass.equals("SP") || this.customerClass
					.equals("WP")))
				this.customerClass = "WP";
			this.brandLevel = (String) parameterValues
					.get("VIP_DISCOUNT_BRAND_SOURCE");
			if ((this.brandLevel.length() == 0)
					&& (BoolStr
							.getBoolean((String) parameterValues
									.get("SHOP_BRAND_VIP_DISCOUNT_BINDING"))))
				this.brandLevel = "SH";
			this.initialized = BoolStr.getBoolean((String) parameterValues
					.get("CUSTOMER_BRAND_CONTROL"));
			this.channel = (String) parameterValues
					.get("CUSTOMER_BRAND_SOURCE");
			if ((this.channel.length() == 0)
					&& (BoolStr
							.getBoolean((String) parameterValues
									.get("SHOP_BRAND_CUSTOMER_BINDING"))))
				this.channel = "SH";
			this.customerDateScopeFormula = (String) parameterValues
					.get("CUSTOMER_BSP_DATE_SCOPE_FORMULA");
			String codeTableString = (String) parameterValues
					.get("COUNTER_MINIMAL_DISCOUNT_FORMULA");
			if (codeTableString.length() > 0)
				this.codeTable = new PatternedCodeTable(codeTableString);
			this.dateField = (String) parameterValues
					.get("TPP_TX_DATE_SOURCE");
			this.brandGradeMode = BoolStr
					.getBoolean((String) parameterValues
							.get("TPP_CUSTOMER_BRAND_GRADE_CONTROL"));
			this.excludedGrades = (String) parameterValues
					.get("TPP_UNRELATED_CUSTOMER_GRADES");
			// A ';' is appended so the last entry also ends with ';', as lookups of grade + ';'
			// expect.
			if (this.excludedGrades.length() > 0)
				this.excludedGrades = this.excludedGrades + ';';
			this.brandKeyType = (String) parameterValues
					.get("TPP_BRAND_SOURCE");
			if ((this.brandKeyType.length() == 0)
					&& (BoolStr.getBoolean((String) parameterValues.get("SHOP_BRAND_TPP_BINDING"))))
				this.brandKeyType = "SH";
			this.defaultCode = (String) parameterValues
					.get("CUSTOMER_GRADES_EXTERNAL");
			if (this.defaultCode.length() > 0) {
				this.defaultCode = this.defaultCode + ';';
			}
			this.adjustDrLimit = BoolStr.getBoolean((String) parameterValues
					.get("TPP_DR_LM_EXCLUDED"));
			this.progressiveDiscountEnabled = BoolStr
					.getBoolean((String) parameterValues
							.get("TPP_PROGRESSIVE_DISCOUNT"));
			this.cumulativeFlag = BoolStr
					.getBoolean((String) parameterValues
							.get("TPP_PRESENT_COUNTER_BALANCE"));
			this.applySglDisc = BoolStr.getBoolean((String) parameterValues
					.get("VIP_DISCOUNT_DISABLED_BY_TPP"));
			// Disabling VIP by promotion forces the WP order of passes.
			if (this.applySglDisc) {
				this.customerClass = "WP";
			}

			BrandHome brandHome = WaiterFactory
					.getWaiter(BrandHome.class);
			recordResults.value = new RecordSet();
			if (!brandHome.list(null, recordResults, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			this.brandRecords = (RecordSet) recordResults.value;
			
			RetailPromotionPolicyHome promotionHome = WaiterFactory
					.getWaiter(RetailPromotionPolicyHome.class);
			VariantHolder promotionResults = new VariantHolder();
			promotionResults.value = new RecordSet();
			if (!promotionHome.listValidPolicy(this.shopId, this.dateField
					.equalsIgnoreCase("DOC_DATE") ? this.docDate
					: this.fiscalDate, promotionResults, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			this.existingPromotions = (RecordSet) promotionResults.value;
			// Keep only the policies named in the requested list, if one is given
			Object[][] activatePromotionData = (Object[][]) params
					.get("TPP_LIST");
			// TPP_LIST entries are [retailer id, policy number]; policies not listed are dropped,
			// and a null or empty list keeps all.
			if ((activatePromotionData != null)
					&& (activatePromotionData.length > 0)) {
				int t = this.existingPromotions.recordCount() - 1;
				while (t >= 0) {
					BigDecimal retailerId = this.existingPromotions
							.getRecord(t).getField("RETAILER_ID")
							.getNumber();
					String promotionCode = this.existingPromotions
							.getRecord(t).getField("TPP_NUM").getString();
					boolean found = false;
					for (int a = 0; a < activatePromotionData.length; ++a) {
						if ((retailerId
								.compareTo((BigDecimal) activatePromotionData[a][0]) != 0)
								|| (!promotionCode
										.equals((String) activatePromotionData[a][1])))
							continue;
						found = true;
						break;
					}
					if (!found) {
						this.existingPromotions.delete(t);
					}
					t--;
				}
			}
			// Each activation code is validated; one failure aborts the bill.
			String[] activateCodes = (String[]) params.get("ACT_CODES");
			if (activateCodes != null) {
				for (String currentCode : activateCodes) {
					VariantHolder validationResult = new VariantHolder();
					if (!promotionHome.validateActivateCode(currentCode,
							validationResult, errorMessage)) {
						throw new Exception(errorMessage.value);
					}
					this.activateCodeResults.put(currentCode,
							(Object[][]) validationResult.value);
				}
			}

			// Promotions are filled before the customer is known; the refilter below re-applies
			// the rules.
			this
					.fillPromotionRows(this.promoItems,
							this.existingPromotions);
			if ((params.get("CUST_OWNER_ID") != null)
					&& (params.get("CUST_ID") != null)) {
				this.customerDataSet.setBigDecimal("CUST_OWNER_ID",
						(BigDecimal) params.get("CUST_OWNER_ID"));
				this.customerDataSet.setBigDecimal("CUST_ID",
						(BigDecimal) params.get("CUST_ID"));
				CustomerHome customerHome = WaiterFactory
						.getWaiter(CustomerHome.class);
				// Slot 0 receives the customer, slot 3 the brand grades when brand control is on.
				resultSets = new RecordSet[] { new RecordSet(), null, null,
						this.initialized ? new RecordSet() : null };
				recordResults.value = resultSets;
				if (!customerHome.get(new Object[] {
						this.customerDataSet.getBigDecimal("CUST_ID"),
						this.customerDataSet.getBigDecimal("CUST_OWNER_ID") },
						recordResults, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				Record customerRecord = ((RecordSet[]) recordResults.value)[0]
						.getRecord(0);
				if (this.initialized) {
					this.brandRecords2 = ((RecordSet[]) recordResults.value)[3];
					if (this.brandRecords2.recordCount() > 0) {
						// Builds BRAND:GRADE pairs, e.g. "B1:G2;B2:G1;".
						this.brandGradeSpec = "";
						for (int b = 0; b < this.brandRecords2.recordCount(); ++b) {
							this.brandGradeSpec = this.brandGradeSpec
									+ this.brandRecords2.getRecord(b)
											.getField("BRAND_ID").getString()
									+ ':'
									+ this.brandRecords2.getRecord(b)
											.getField("CUST_GRD").getString()
									+ ';';
						}
					} else {
						this.brandGradeSpec = "*:"
								+ this.customerDataSet.getString("CUST_GRD")
								+ ';';
					}
				} else {
					this.brandRecords2 = null;
					this.brandGradeSpec = null;
				}
				this.customerDataSet.setString("CUST_GRD", customerRecord
						.getField("CUST_GRD").getString());
				this.customerDataSet.setBigDecimal("VIP_DISC_RATE",
						customerRecord.getField("DISC_RATE").isNull() ? BigDecimal.ONE
								: customerRecord.getField("DISC_RATE")
										.getNumber());
				// With the SH customer brand source, the shop brand's grade and rate (when given)
				// replace the customer's own.
				if (this.initialized && this.brandRecords2 != null
						&& this.channel.equalsIgnoreCase("SH")
						&& (shopRecord != null)) {
					int r = this.brandRecords2.locate(0, "BRAND_ID",
							this.brandId, 0);
					if (r >= 0) {
						Record record = this.brandRecords2.getRecord(r);
						this.customerDataSet.setString("CUST_GRD", record
								.getField("CUST_GRD").getString());
						if (!record.getField("DISC_RATE").isNull())
							this.customerDataSet.setBigDecimal("VIP_DISC_RATE",
									record.getField("DISC_RATE").getNumber());
					}
				}
				// Birthday and the two anniversary dates are moved to the nearest annual date
				// around the reference date before the scope formula is matched.
				DateMatcher matcher = new DateMatcher(
						this.customerDateScopeFormula);
				Date refDate = this.dateField
						.equalsIgnoreCase("DOC_DATE") ? this.docDate
						: this.fiscalDate;
				HashMap dateMap = new HashMap();
				if (!customerRecord.getField("BIRTHDAY").isNull()) {
					dateMap.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(
							customerRecord.getField("BIRTHDAY").getDate(),
							refDate));
				}
				if (!customerRecord.getField("DAY_1").isNull()) {
					dateMap.put("DAY_1", DateMatcher.getNearestAnnualDate(
							customerRecord.getField("DAY_1").getDate(),
							refDate));
				}
				if (!customerRecord.getField("DAY_2").isNull()) {
					dateMap.put("DAY_2", DateMatcher.getNearestAnnualDate(
							customerRecord.getField("DAY_2").getDate(),
							refDate));
				}
				if (matcher.match(dateMap, refDate))
					this.customerDataSet.setString("DATE_TYPE", "BIRTHDAY");
				else
					this.customerDataSet.setString("DATE_TYPE", "DAILY");
				// Externally graded customers also carry their external rate, which caps the VIP
				// rate.
				if ((this.defaultCode.length() > 0)
						&& (this.defaultCode.indexOf(customerRecord.getField(
								"CUST_GRD").getString()
								+ ';') >= 0)) {
					if ((customerRecord.getField("EXT_DISC_RATE") != null)
							&& (!customerRecord.getField("EXT_DISC_RATE")
									.isNull()))
						this.customerDataSet.setBigDecimal(
								"EXT_VIP_DISC_RATE", customerRecord.getField(
										"EXT_DISC_RATE").getNumber());
				}
			}
			// The promotion rows are refiltered after the customer fields are set.
			this.promoItems.refilter();

			// One prepared query fetches product attributes per line; they overwrite the record's
			// fields, and a product not found leaves them as sent.
			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT A.PROD_CODE, B.PROD_CLS_CODE, B.SPEC_GRP_ID, B.BRAND_ID, B.PROD_CAT_ID, B.GENDER, B.YEAR_VAL, B.SEASON, B.MKT_SORT, B.MKT_TYPE FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_ID = :PROD_ID");
			HashMap prodMap = new HashMap();

			// The highest incoming LINE_NUM seeds numbers for split units.
			BigDecimal maxLineNum = BigDecimal.ZERO;
			for (int i = 0; i < orderLineItems.recordCount(); ++i) {
				BigDecimal ln = orderLineItems.getRecord(i)
						.getField("LINE_NUM").getNumber();
				if (ln.compareTo(maxLineNum) > 0)
					maxLineNum = ln;
			}

			// counterId starts at zero so the first mall line's counter triggers a reload when
			// counters are independent.
			BigDecimal counterId = BigDecimal.ZERO;
			for (int i = 0; i < orderLineItems.recordCount(); ++i) {
				Record record = orderLineItems.getRecord(i);
				if (this.channelCode.equals("ML")) {
					if (counterId.compareTo(record.getField("COUNTER_ID")
							.getNumber()) != 0) {
						if (this.independentInterCounter) {
							counterId = record.getField("COUNTER_ID")
									.getNumber();
							this.loadValidPolicies(counterId);
							this.promoItems.refilter();
						}
					}
				}
				ns.setBigDecimal("PROD_ID", record.getField("PROD_ID")
						.getNumber());
				ResultSet rs = ns.executeQuery();
				if (rs.next()) {
					prodMap.put("PROD_CODE", rs.getString("PROD_CODE"));
					prodMap.put("PROD_CLS_CODE", rs.getString("PROD_CLS_CODE"));
					prodMap.put("SPEC_GRP_ID", rs.getString("SPEC_GRP_ID"));
					prodMap.put("BRAND_ID", rs.getString("BRAND_ID"));
					prodMap.put("PROD_CAT_ID", rs.getString("PROD_CAT_ID"));
					prodMap.put("GENDER", rs.getString("GENDER"));
					prodMap.put("YEAR_VAL", rs.getBigDecimal("YEAR_VAL"));
					prodMap.put("SEASON", rs.getString("SEASON"));
					prodMap.put("MKT_SORT", rs.getString("MKT_SORT"));
					prodMap.put("MKT_TYPE", rs.getString("MKT_TYPE"));
				} else {
					prodMap.clear();
				}
				rs.close();
				// Split the line into unit records; a fractional rest goes into the last one
				BigDecimal lineQty = record.getField("QTY").getNumber();
				// Units carry 1 or −1 by the line's sign and the fraction goes into the last: 2.5
				// gives 1, 1, 0.5; −2 gives −1, −1.
				BigDecimal maxQty = lineQty.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
				BigDecimal cycleQty = lineQty.subtract(new BigDecimal(lineQty
						.intValue()));
				int loopCount = Math.abs(lineQty.intValue())
						+ (cycleQty.compareTo(BigDecimal.ZERO) == 0 ? 0 : 1);
				for (int c = 0; c < loopCount; ++c) {
					Record r = new Record(this.recordFormat);	
					r.copyFrom(record, null);
					for (String name : (Set<String>) prodMap.keySet()) {
						r.getField(name).setAsObject(prodMap.get(name));
					}
					// A missing special-offer flag is F.
					if (r.getField("SPEC_OFR").isNull())
						r.getField("SPEC_OFR").setString("F");
					r.getField("QTY").setNumber(
							(cycleQty.compareTo(BigDecimal.ZERO) == 0)
									|| (c < (loopCount - 1)) ? maxQty
									: cycleQty);
					// Each unit starts unlinked with all three rates equal to DISC_RATE.
					r.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);
					r.getField("VIP_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					r.getField("SGL_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					r.getField("WHL_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					// The first unit keeps the line's LINE_NUM; later ones get new numbers.
					if (c > 0) {
						maxLineNum = maxLineNum.add(BigDecimal.ONE);
						r.getField("LINE_NUM").setNumber(maxLineNum);
					}
					// User-added units merge back into one line when the merge key matches.
					this.addCartRecord(r, true);
				}
			}
			ns.close();

			// Both data sets are copied to transient record sets for the caller.
			TransientRecordSet output1 = new TransientRecordSet();
			DataSetHelper.saveToRecordSet(this.lineItems, output1, true, null);

			TransientRecordSet output2 = new TransientRecordSet();
			DataSetHelper.saveToRecordSet(this.promoItems, output2, true, null);

			orderLineItemsOutput.value = output1;
			activatePromotions.value = output2;
			return true;
		} catch (Exception e) {
			// Any failure, including unchecked ones from the row filter, becomes the error
			// message.
			errorMessage.value = e.getMessage();
		}
		return false;
	}

}
