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

// Retail promotion calculator. It sets up the shop, brand, customer and promotion data for a
// bill, reads the calculation settings, and then loads the bill lines into the working data sets.
public class RetailPromotionCalculatorWaiter implements
		RetailPromotionCalculatorHome {
	private StorageDataSet policyRows;

	private StorageDataSet promoItems;

	private StorageDataSet groupRow;

	private StorageDataSet customerDataSet;

	private StorageDataSet lineItems;

	private RecordSet counterRecords = null;

	private RecordSet brandRecords2 = null;

	private RecordSet existingPromotions = null;

	private RecordSet cachedRecords = null;

	private RecordSet brandRecords = null;

	private String brandGradeSpec = null;

	private BigDecimal shopId = null;

	private String channelCode = null;

	private String brandId = null;

	private Date docDate = null;

	private Date fiscalDate = null;

	private Date currentTime;

	private boolean independentInterCounter = false;

	private String brandKeyType = null;

	private boolean brandGradeMode;

	private boolean adjustDrLimit = false;

	private boolean progressiveDiscountEnabled = false;

	private boolean cumulativeFlag = false;

	private String excludedGrades = null;

	private String dateField = null;

	private String calcMode = null;

	private String customerClass = null;

	private String brandLevel = null;

	private boolean applySglDisc = false;

	private PatternedCodeTable customerRateTable = null;

	private String[] customerKeyFields = null;

	private String[] progressiveDiscountFields = null;

	private PatternedCodeTable progressiveDiscountTable = null;

	private String defaultCode = null;

	private boolean initialized = false;

	private String channel = null;

	private String customerDateScopeFormula = null;

	private HashMap<String, Object[][]> activateCodeResults = new HashMap<String, Object[][]>();

	private PatternedCodeTable codeTable = null;

	private RoundUnit roundUnit = null;
	
	private RecordFormat recordFormat = new RecordFormat("@");
	
	public boolean calculateBill(HashMap<String, Object> params,
			RecordSet orderLineItems,
			VariantHolder<RecordSet> orderLineItemsOutput,
			VariantHolder<RecordSet> activatePromotions,
			VariantHolder<String> errorMessage) {
		try {
			this.shopId = (BigDecimal) params.get("SHOP_ID");
			this.docDate = (Date) params.get("DOC_DATE");
			this.fiscalDate = (Date) params.get("FSCL_DATE");

			this.initDataSets();

			ShopHome shopHome = (ShopHome) WaiterFactory
					.getWaiter(ShopHome.class);
			VariantHolder recordResults = new VariantHolder();
			recordResults.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), null, null, null, null, new RecordSet() };
			if (!shopHome.get(this.shopId, recordResults, errorMessage)) {
				throw new Exception((String) errorMessage.value);
			}
			RecordSet[] resultSets = (RecordSet[]) recordResults.value;
			Record shopRecord = resultSets[0].getRecord(0);
			this.channelCode = shopRecord.getField("SHOP_TYPE").getString();
			this.brandId = shopRecord.getField("BRAND_ID").getString();
			// A fiscal date passed in params takes precedence over the shop's date.
			if ((this.fiscalDate == null)
					&& (!shopRecord.getField("FSCL_DATE").isNull()))
				this.fiscalDate = shopRecord.getField("FSCL_DATE").getDate(); // Shop's fiscal date
			BigDecimal ownerId = shopRecord.getField("OWNER_ID")
					.getNumber();
			String vipFormula = shopRecord.getField("VIP_DISC_FML").getString()
					.trim();
			// A dated VIP discount formula of the shop overrides its default one
			RecordSet vipRecords = resultSets[6];
			for (int v = 0; v < vipRecords.recordCount(); v++) {
				Record vipRecord = vipRecords.getRecord(v);
				if ((this.fiscalDate.compareTo(vipRecord.getField("FROM_DATE")
						.getDate()) < 0)
						|| (this.fiscalDate.compareTo(vipRecord
								.getField("TO_DATE").getDate()) > 0))
					continue;
				String vipFMT = vipRecord.getField("VIP_DISC_FML").getString()
						.trim();
				if (vipFMT.length() > 0)
					vipFormula = vipFMT;
				break;
			}

			// For "ML" shops only the counters with SHOP_STATUS "A" are loaded.
			if (this.channelCode.equals("ML")) {
				ConditionTree tree = new ConditionTree();
				ConditionLeafNode node = new ConditionLeafNode(
						"SHOP_STATUS", 22, "=");
				node.setString("A");
				tree.setRoot(node);

				HashMap extraParameters = new HashMap();
				extraParameters.put("filter", tree);

				recordResults.value = new RecordSet();
				if (!shopHome.listCounter(this.shopId, extraParameters, recordResults,
						errorMessage)) {
					throw new Exception((String) errorMessage.value);
				}
				this.counterRecords = (RecordSet) recordResults.value;

			}

			this.currentTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			// When no dates are given, the document date is today's date part of the system time,
			// and the fiscal date falls back to the document date.
			if (this.docDate == null)
				this.docDate = DateUtilities.getDateSection(this.currentTime);
			if (this.fiscalDate == null)
				this.fiscalDate = this.docDate;
			this.customerDataSet.setDate("DOC_DATE", new java.sql.Date(
					this.docDate.getTime()));
			this.customerDataSet.setDate("FSCL_DATE", new java.sql.Date(
					this.fiscalDate.getTime()));
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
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
			// An empty round rule defaults to "2".
			this.roundUnit = new RoundUnit(
					roundValue.length() == 0 ? "2" : roundValue);

			this.calcMode = (String) parameterValues.get("VIP_DISCOUNT_MODE");
			if ((vipFormula == null) || (vipFormula.length() == 0))
				vipFormula = (String) parameterValues
						.get("VIP_DISCOUNT_FORMULA");
			// A formula may start with "{FIELD:FIELD...}" naming the line fields it keys on
			int p = 0;
			if (vipFormula.startsWith("{")
					&& ((p = vipFormula.indexOf("}")) > 0)) {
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
			// This uses the same "{FIELD:FIELD}" prefix rule as the VIP formula, but it sets
			// progressiveDiscountFields. The table is built even when the remaining formula is
			// empty.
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
			// Any value other than CM, SP or WP is treated as WP.
			if (!(this.customerClass.equals("CM")
					|| this.customerClass.equals("SP") || this.customerClass
					.equals("WP")))
				this.customerClass = "WP";
			this.brandLevel = (String) parameterValues
					.get("VIP_DISCOUNT_BRAND_SOURCE");
			// An empty brand source becomes "SH" when the shop-brand binding flag is set. The same
			// rule applies to the customer brand source and the TPP brand source below.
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
			// A trailing ';' is added so that a grade can be tested by indexOf(grade + ';')
			// against the "A;B;" list form.
			if (this.excludedGrades.length() > 0)
				this.excludedGrades = this.excludedGrades + ';';
			this.brandKeyType = (String) parameterValues
					.get("TPP_BRAND_SOURCE");
			if ((this.brandKeyType.length() == 0)
					&& (BoolStr.getBoolean((String) parameterValues.get("SHOP_BRAND_TPP_BINDING"))))
				this.brandKeyType = "SH";
			this.defaultCode = (String) parameterValues
					.get("CUSTOMER_GRADES_EXTERNAL");
			// The trailing ';' lets line 491 match a whole grade followed by its separator. For
			// example, "G1;G2;" is searched for "G2;".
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
			// When this setting is on, it also forces the VIP discount site to WP, overriding the
			// value read above.
			if (this.applySglDisc) {
				this.customerClass = "WP";
			}

			BrandHome brandHome = (BrandHome) WaiterFactory
					.getWaiter(BrandHome.class);
			recordResults.value = new RecordSet();
			if (!brandHome.list(null, recordResults, errorMessage)) {
				throw new Exception((String) errorMessage.value);
			}
			this.brandRecords = (RecordSet) recordResults.value;
			
			RetailPromotionPolicyHome promotionHome = (RetailPromotionPolicyHome) WaiterFactory
					.getWaiter(RetailPromotionPolicyHome.class);
			VariantHolder promotionResults = new VariantHolder();
			promotionResults.value = new RecordSet();
			// Policies are listed for the date chosen by TPP_TX_DATE_SOURCE: the document date for
			// "DOC_DATE", otherwise the fiscal date.
			if (!promotionHome.listValidPolicy(this.shopId, this.dateField
					.equalsIgnoreCase("DOC_DATE") ? this.docDate
					: this.fiscalDate, promotionResults, errorMessage)) {
				throw new Exception((String) errorMessage.value);
			}
			this.existingPromotions = (RecordSet) promotionResults.value;
			// Keep only the policies named in the requested list, if one is given
			Object[][] activatePromotionData = (Object[][]) params
					.get("TPP_LIST");
			if ((activatePromotionData != null)
					&& (activatePromotionData.length > 0)) {
				// Scan backwards so that delete(t) does not shift the index of any record still to
				// be checked. A policy survives only if both RETAILER_ID and TPP_NUM match an
				// entry of TPP_LIST. A null or empty list keeps every valid policy.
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
			String[] activateCodes = (String[]) params.get("ACT_CODES");
			if (activateCodes != null) {
				for (String currentCode : activateCodes) {
					VariantHolder validationResult = new VariantHolder();
					if (!promotionHome.validateActivateCode(currentCode,
							validationResult, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					// Each activation code is validated up front. The first code that fails aborts
					// the whole calculation with its message.
					this.activateCodeResults.put(currentCode,
							(Object[][]) validationResult.value);
				}
			}

			this
					.fillPromotionRows(this.policyRows,
							this.existingPromotions);
			if ((params.get("CUST_OWNER_ID") != null)
					&& (params.get("CUST_ID") != null)) {
				this.customerDataSet.setBigDecimal("CUST_OWNER_ID",
						(BigDecimal) params.get("CUST_OWNER_ID"));
				this.customerDataSet.setBigDecimal("CUST_ID",
						(BigDecimal) params.get("CUST_ID"));
				CustomerHome customerHome = (CustomerHome) WaiterFactory
						.getWaiter(CustomerHome.class);
				// Slot 3 asks for the customer's brand rows only when customer brand control is
				// on. Otherwise it stays null and brandRecords2 is cleared below.
				resultSets = new RecordSet[] { new RecordSet(), null, null,
						this.initialized ? new RecordSet() : null };
				recordResults.value = resultSets;
				if (!customerHome.get(new Object[] {
						this.customerDataSet.getBigDecimal("CUST_ID"),
						this.customerDataSet.getBigDecimal("CUST_OWNER_ID") },
						recordResults, errorMessage)) {
					throw new Exception((String) errorMessage.value);
				}
				Record customerRecord = ((RecordSet[]) recordResults.value)[0]
						.getRecord(0);
				if (this.initialized) {
					this.brandRecords2 = ((RecordSet[]) recordResults.value)[3];
					if (this.brandRecords2.recordCount() > 0) {
						// The spec has the form "BRAND:GRADE;" for each customer brand row, for
						// example "B1:G1;B2:G3;". When the customer has no brand rows, one
						// wildcard entry "*:grade;" is used instead.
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
				// A customer with no DISC_RATE gets a rate of 1.
				this.customerDataSet.setBigDecimal("VIP_DISC_RATE",
						customerRecord.getField("DISC_RATE").isNull() ? BigDecimal.ONE
								: customerRecord.getField("DISC_RATE")
										.getNumber());
				// With shop-sourced customer brand control, the customer's grade and rate for the
				// shop's own brand replace the general ones. The rate is replaced only when that
				// row has a DISC_RATE.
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
				DateMatcher matcher = new DateMatcher(
						this.customerDateScopeFormula);
				// Anniversary dates are moved to the occurrence nearest the reference date. The
				// reference date is chosen by TPP_TX_DATE_SOURCE: the document date for
				// "DOC_DATE", otherwise the fiscal date. A match marks the customer's DATE_TYPE as
				// BIRTHDAY, otherwise DAILY.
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
				if ((this.defaultCode.length() > 0)
						&& (this.defaultCode.indexOf(customerRecord.getField(
								"CUST_GRD").getString()
								+ ';') >= 0)) {
					// The external rate is taken only for grades listed in
					// CUSTOMER_GRADES_EXTERNAL, and only when the customer record has a non-null
					// EXT_DISC_RATE.
					if ((customerRecord.getField("EXT_DISC_RATE") != null)
							&& (!customerRecord.getField("EXT_DISC_RATE")
									.isNull()))
						this.customerDataSet.setBigDecimal(
								"EXT_VIP_DISC_RATE", customerRecord.getField(
										"EXT_DISC_RATE").getNumber());
				}
			}
			// The policy rows are refiltered after the customer fields are set.
			this.policyRows.refilter();

			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT A.PROD_CODE, B.PROD_CLS_CODE, B.SPEC_GRP_ID, B.BRAND_ID, B.PROD_CAT_ID, B.GENDER, B.YEAR_VAL, B.SEASON, B.MKT_SORT, B.MKT_TYPE FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_ID = :PROD_ID");
			HashMap prodMap = new HashMap();

			// The highest input LINE_NUM is found before any splitting, because the numbers for
			// split records must start above every line in the bill, not only the lines already
			// processed.
			BigDecimal maxLineNum = BigDecimal.ZERO;
			for (int i = 0; i < orderLineItems.recordCount(); ++i) {
				BigDecimal ln = orderLineItems.getRecord(i)
						.getField("LINE_NUM").getNumber();
				if (ln.compareTo(maxLineNum) > 0)
					maxLineNum = ln;
			}

			BigDecimal counterId = BigDecimal.ZERO;
			for (int i = 0; i < orderLineItems.recordCount(); ++i) {
				Record record = orderLineItems.getRecord(i);
				// For "ML" shops with independent counters, the valid policies are reloaded each
				// time COUNTER_ID changes from the previous line. Lines from the same counter
				// should be adjacent to avoid repeated reloads.
				if (this.channelCode.equals("ML")) {
					if (counterId.compareTo(record.getField("COUNTER_ID")
							.getNumber()) != 0) {
						if (this.independentInterCounter) {
							counterId = record.getField("COUNTER_ID")
									.getNumber();
							this.loadValidPolicies(counterId);
							this.policyRows.refilter();
						}
					}
				}
				ns.setBigDecimal("PROD_ID", record.getField("PROD_ID")
						.getNumber());
				ResultSet rs = ns.executeQuery();
				// When the product is not found, prodMap is cleared, so no product fields from the
				// previous line carry over.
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
				BigDecimal maxQty = BigDecimal.ONE;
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
					// A null SPEC_OFR defaults to "F".
					if (r.getField("SPEC_OFR").isNull())
						r.getField("SPEC_OFR").setString("F");
					r.getField("QTY").setNumber(
							(cycleQty.compareTo(BigDecimal.ZERO) == 0)
									|| (c < (loopCount - 1)) ? maxQty
									: cycleQty);
					// Every unit record starts in the global group, and all three discount rates
					// start from the line's DISC_RATE.
					r.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);
					r.getField("VIP_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					r.getField("SGL_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					r.getField("WHL_DISC_RATE").setNumber(
							r.getField("DISC_RATE").getNumber());
					// The first unit record keeps the original LINE_NUM. Each later one takes the
					// next number past the highest LINE_NUM on the bill, so split records never
					// clash with any input line. For example, with a maximum of 7, splitting a QTY
					// 3 line adds lines 8 and 9.
					if (c > 0) {
						maxLineNum = maxLineNum.add(BigDecimal.ONE);
						r.getField("LINE_NUM").setNumber(maxLineNum);
					}
					this.addCartRecord(r, true);
				}
			}
			ns.close();

			TransientRecordSet output1 = new TransientRecordSet();
			DataSetHelper.saveToRecordSet(this.lineItems, output1, true, null);

			TransientRecordSet output2 = new TransientRecordSet();
			DataSetHelper.saveToRecordSet(this.promoItems, output2, true, null);

			orderLineItemsOutput.value = output1;
			activatePromotions.value = output2;
			return true;
		} catch (Exception e) {
			errorMessage.value = e.getMessage();
		}
		return false;
	}

}
