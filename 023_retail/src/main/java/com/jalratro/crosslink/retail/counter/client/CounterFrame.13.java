package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.customer.config.client.CustomerIifDefinitionHelper;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public class CounterFrame extends FunctionFrame {

	private StorageDataSet payDataSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private StorageDataSet rlbTppDataSet;

	private BigDecimal shopId;

	private String shopNum;

	private String shopName;

	private BigDecimal defaultMinDiscRate = null;

	private BigDecimal defaultSellerDiscRate = null;

	private BigDecimal adjustBase = null;

	private Date shopFiscalDate;

	private Date fiscalDate;

	private Date createDate;

	private String counterMode = "SS";

	private boolean uidAdopted = true;

	private boolean locAdopted = true;

	private boolean holdFlag = false;

	private boolean depositAccepted = false;

	private boolean sellerEnabled = true;

	private boolean allowEdit = true;

	private String cashierCode;

	private boolean filterByOperator = false;

	private boolean editable = true;

	private boolean allowAnySlNum = true;

	private boolean docUidEnabled = true;

	private boolean otaFlag = false;

	private boolean counterRequired = true;

	private boolean dirtyFlag = false;

	private boolean billLocked = true;

	private boolean allowMissingPrice = false;

	private boolean ready = true;

	private boolean giftFlag = false;

	private boolean mergeEnabled = false;

	private String currentKey;

	private RoundUnit amountRound = null;

	private String cardType;

	private RoundUnit roundUnit = null;

	private boolean cashFlag = true;

	private boolean autoLoadFlag = true;

	private String editMode = "U";

	private String counterState;

	private String[] extraKeyFields = null;

	private PatternedCodeTable codeTable = null;

	private String ticketNo;

	private String[] cardTypes = null;

	private PatternedCodeTable priceCodeTable = null;

	private String channelType;

	private String brandLevel = "";

	private boolean brandEnabled = false;

	private String brandLevel2 = "";

	private String pointEncashFormula;

	private String customerBspDateScopeFormula;

	private String activityCode;

	private PatternedCodeTable codeTable2 = null;

	private String dateColumnName;

	private boolean allowFlag;

	private String barcodeText;

	private String brandMode = "";

	private String customerGradesExternal;

	private String inputDeviceList;

	private boolean returningHistoryReferring = false;

	private String refundPayModes;

	private String counterCode;

	private String exPayModes;

	private String discountPayModeIds;

	private boolean defaultPrintSwitch = true;

	private ActionListener clickListener = null;

	private boolean billReverseAutoPrint = true;

	private String billReverseExplanation;

	private boolean defaultGifting = true;

	private boolean allLocked = true;

	private boolean defaultHintSwitch = true;

	private boolean retailBillGeneratedPrompt = false;

	private boolean confirmReset = false;

	private boolean closingFlag = false;

	private String couponNo;

	private boolean defaultPreserve = false;

	private boolean defaultPsCb = false;

	private boolean stockCheckFlag = false;

	private String fiscalCheckMode;

	private String editAction;

	private BigDecimal[] adjustLimits = null;

	private BigDecimal[] lineValues = null;

	private boolean multiSelect = false;

	private String reasonText = "";

	private boolean cmaRequired = false;

	private boolean attrRequired = false;

	private String codePrefix = "";

	private Record shopRecord;

	private RecordSet counterRecordSet;

	private RecordSet attrRecords;

	private String locPrefix;

	private String emplNumPrefix;

	private boolean shopPayModeControl = false;

	private RecordSet payModeRecords;

	/**
	 * Difference between the local time and the server time, in milliseconds.
	 */
	private long timeOffset = 0L;

	private boolean cardReadMode = true;

	private Pattern barcodePattern;

	private ArrayList<Pattern> patternList = null;

	private ArrayList<String> codeList = null;

	/**
	 * Whether retailing without price is allowed.
	 */
	private boolean absentPriceAllowed = false;

	private String displayText;

	private String displayLine;

	private ArrayList<String> keyList = new ArrayList<>();

	private String extendedColumnsKey;

	private String exchangeCode;

	private String rateCode;

	private ArrayList<String> bksModeList = new ArrayList<>();

	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle(CounterFrame.class.getPackage()
					.getName()
					+ ".Res");

	private Object loadCounterSettings() throws Exception {
		// Gets server time and the local time offset.
		Date now = ((SysInformation) new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SysInformation.class)).now();
		this.timeOffset = new Date().getTime() - now.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		this.createDate = format.parse(format.format(now));

		CashRegister cashRegisterObj = (CashRegister) new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
		VariantHolder varH = new VariantHolder();
		VariantHolder varH1 = new VariantHolder();

		// Detects machine identity.
		varH.value = new TransientRecordSet();
		if (!cashRegisterObj.get(new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID"),
				BoolStr
				.getBoolean(SysParameterHelper
						.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
								.getDefaultConsumer().getEnv("USER_ID")
								: null }, varH, varH1))
			throw new Exception((String) varH1.value);
		else {
			this.shopId = ((RecordSet) varH.value).getRecord(0).getField(
					"SHOP_ID").getNumber();
			// Loads file attributes field list.
			this.attrRecords = CustomerIifDefinitionHelper.getRecordSet();

			// Loads shop associated data.
			this.shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
			Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(Shop.class);
			varH.value = new RecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), null, null, null,
					( this.shopPayModeControl ? new TransientRecordSet() : null),
					new TransientRecordSet() };
			if (!shop.get(this.shopId, varH, varH1))
				throw new Exception((String) varH1.value);
			this.shopRecord = ((RecordSet[]) varH.value)[0].getRecord(0);
			this.shopNum = this.shopRecord.getField("SHOP_NUM").getString();
			this.shopName = this.shopRecord.getField("SHOP_NAME").getString();
			this.counterMode = this.shopRecord.getField("SHOP_TYPE").getString();
			if (this.counterMode.equals("ML"))
				this.locPrefix = this.shopNum;

			this.holdFlag = BoolStr.getBoolean(this.shopRecord.getField("VIP_ACPT").getString());
			this.depositAccepted = BoolStr.getBoolean(this.shopRecord.getField("DEP_ACPT").getString());
			this.shopFiscalDate = this.shopRecord.getField("FSCL_DATE").getDate();
			this.fiscalDate = this.shopFiscalDate;

			this.sellerEnabled = BoolStr.getBoolean(this.shopRecord.getField("SV_ENABLED").getString());
			this.uidAdopted = BoolStr.getBoolean(this.shopRecord.getField("UID_ADOPTED").getString());
			this.locAdopted = BoolStr.getBoolean(this.shopRecord.getField("LOC_ADOPTED").getString());
			if (!this.shopRecord.getField("MIN_RT_DISC_RATE").isNull())
				this.defaultMinDiscRate = this.shopRecord.getField("MIN_RT_DISC_RATE").getNumber();
			RecordSet set1 = ((RecordSet[]) varH.value)[1];
			int index = set1.locate( 0, "EMPL_ID", Consumer.getDefaultConsumer() .getEnv("USER_ID"), 0);
			if (index >= 0&& !set1.getRecord(index).getField("MIN_RT_DISC_RATE").isNull())
				this.defaultSellerDiscRate =set1.getRecord(index).getField("MIN_RT_DISC_RATE").getNumber();
			// Defines default adjust base rate.
			this.adjustBase =this.defaultMinDiscRate == null ? this.defaultSellerDiscRate: (this.defaultSellerDiscRate == null ? this.defaultMinDiscRate : (this.defaultMinDiscRate.compareTo(this.defaultSellerDiscRate) > 0
					? this.defaultMinDiscRate : this.defaultSellerDiscRate));

			String vipDiscountFormula = this.shopRecord.getField("VIP_DISC_FML").getString().trim();
			if (vipDiscountFormula.length() > 0)
				this.counterState = vipDiscountFormula;
			String pointExchangeFormula = this.shopRecord.getField("PNT_ENC_FML").getString().trim();
			if (pointExchangeFormula.length() > 0)
				this.pointEncashFormula = pointExchangeFormula;
			// Gets formulas effective at the fiscal date.
			RecordSet set2 = ((RecordSet[]) varH.value)[6];
			for (int i = 0; i < set2.recordCount(); i++) {
				Record rec = set2.getRecord(i);
				if (this.fiscalDate.compareTo(rec.getField("FROM_DATE").getDate()) < 0
						|| this.fiscalDate.compareTo(rec.getField("TO_DATE").getDate()) > 0)
					continue;
				vipDiscountFormula = rec.getField("VIP_DISC_FML").getString()
						.trim();
				if (vipDiscountFormula.length() > 0)
					this.counterState = vipDiscountFormula;
				pointExchangeFormula = rec.getField("PNT_ENC_FML").getString()
						.trim();
				if (pointExchangeFormula.length() > 0)
					this.pointEncashFormula = pointExchangeFormula;
				break;
			}
			if (this.shopPayModeControl)
				this.payModeRecords = ((RecordSet[]) varH.value)[5];
			// Creates proper counter type according to shop type.
			if (this.counterMode.equals("CT"))
				throw new Exception(
						resourceBundle.getString("MSG_COUNTER_IS_NOT_ALOWED"));
			else if (this.counterMode.equals("ML")) {
				ConditionTree condTree = new ConditionTree();
				ConditionLeafNode condLeaf = new ConditionLeafNode(
						"SHOP_STATUS", 22, "=");
				condLeaf.setString("A");
				condTree.setRoot(condLeaf);
				HashMap c = new HashMap();
				c.put("filter", condTree);
				varH.value = new TransientRecordSet();
				if (!shop.listCounter(this.shopId, c, varH,
						varH1))
					throw new Exception((String) varH1.value);
				this.counterRecordSet = (RecordSet) varH.value;
			}

			// Gets shop parameters.
			this.allowEdit = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BOOKING_ALLOWED"));
			this.cashierCode = SysParameterHelper.getValue("RETAIL_SUBSCRIPTION_FORMULA");

			this.filterByOperator = BoolStr.getBoolean(SysParameterHelper.getValue("COUNTER_SUSPENDED_DOC_SHARED_BETWEEN_USERS"));
			this.editable = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_RETURNING_HISTORY_CONTROL"));
			this.allowAnySlNum = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_REPLACING_ALLOWED"));
			this.docUidEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] { "RLB" }, null));
			this.otaFlag = BoolStr.getBoolean(SysParameterHelper.getValue("UID_RETAIL_PRICE_ENABLED"));
			String s = SysParameterHelper.getValue(
					"MULTI_COUNTER_IN_ONE_RLB_ALLOWED");
			this.counterRequired = s.equalsIgnoreCase("T")
					|| s.equalsIgnoreCase("U");
			this.dirtyFlag = s.equalsIgnoreCase("U");
			s = SysParameterHelper
					.getValue("MULTI_LOCATION_IN_ONE_RLB_ALLOWED");
			this.billLocked = s.equalsIgnoreCase("T")
					|| s.equalsIgnoreCase("U");
			this.allowMissingPrice = s.equalsIgnoreCase("U");
			s = SysParameterHelper.getValue("MULTI_SELLER_IN_ONE_RLB_ALLOWED");
			this.ready = s.equalsIgnoreCase("T") || s.equalsIgnoreCase("U");
			this.giftFlag = s.equalsIgnoreCase("U");
			this.mergeEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("TPP_INDEPENDENT_INTER_COUNTER"));
			this.displayText = SysParameterHelper.getValue("TPP_DISABLED_WHEN_PREPAY").toUpperCase();
			this.displayLine = SysParameterHelper.getValue("VIP_DISCOUNT_DISABLED_WHEN_PREPAY").toUpperCase();
			if (this.counterMode.equals("ML") && this.counterRequired) {
				// Processes in loose mode under multi location counter filing.
				this.billLocked = true;
				this.ready = true;
			}

			this.currentKey = SysParameterHelper.getValue("RLB_ROUND_RULE");
			this.amountRound = new RoundUnit(this.currentKey.length() == 0 ? "2"
					: this.currentKey);
			this.cardType = SysParameterHelper.getValue("RLB_DETAIL_ROUND_RULE");
			this.roundUnit = new RoundUnit(this.cardType.length() == 0 ? "2"
					: this.cardType);

			this.cashFlag = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
			this.autoLoadFlag = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
			this.editMode = SysParameterHelper.getValue("VIP_DISCOUNT_MODE");
			// Parses extra key fields for dynamic vip discount acquiring
			// formula.
			if (this.counterState == null
					|| this.counterState.length() == 0)
				this.counterState = SysParameterHelper.getValue("VIP_DISCOUNT_FORMULA");
			int i;
			if (this.counterState.startsWith("{")
					&& (i = this.counterState.indexOf("}")) > 0) {
				if (i >= 2) {
					String[] s1 = this.counterState
							.substring(1, i).split(
									":");
					ArrayList al = new ArrayList();
					for (int j = 0; j < s1.length; j++) {
						if (this.detailDataSet.hasColumn(s1[j]) != null)
							al.add(s1[j]);
					}
					if (al.size() > 0)
						this.extraKeyFields = (String[]) al.toArray(new String[0]);
				}
				this.counterState = this.counterState.substring(i + 1);
			}
			if (this.counterState != null && this.counterState.length() > 0)
				this.codeTable = new PatternedCodeTable(this.counterState);
			this.ticketNo =SysParameterHelper.getValue("VIP_PROGRESSIVE_DISCOUNT");
			// Parses extra key fields for dynamic price code table.
			if (this.ticketNo.startsWith("{")
					&& (i = this.ticketNo.indexOf("}")) > 0) {
				if (i >= 2) {
					String[] s1 = this.ticketNo.substring(1,
							i).split(":");
					ArrayList al = new ArrayList();
					for (int j = 0; j < s1.length; j++) {
						if (this.detailDataSet.hasColumn(s1[j]) != null)
							al.add(s1[j]);
					}
					if (al.size() > 0)
						this.cardTypes = (String[]) al.toArray(new String[0]);
				}
				this.ticketNo = this.ticketNo.substring(i + 1);
			}
			this.priceCodeTable = new PatternedCodeTable(this.ticketNo);

			this.channelType = SysParameterHelper.getValue("VIP_DISCOUNT_SITE");
			if (!this.channelType.equals("CM")
					&& !this.channelType.equals("SP")
					&& !this.channelType.equals("WP"))
				this.channelType = "WP";
			this.brandLevel = SysParameterHelper
					.getValue("VIP_DISCOUNT_BRAND_SOURCE");
			if (this.brandLevel.length() == 0
					&& BoolStr.getBoolean(SysParameterHelper
							.getValue("SHOP_BRAND_VIP_DISCOUNT_BINDING")))
				this.brandLevel = "SH";
			this.brandEnabled = BoolStr.getBoolean(SysParameterHelper
					.getValue("CUSTOMER_BRAND_CONTROL"));
			this.brandLevel2 = SysParameterHelper
					.getValue("CUSTOMER_BRAND_SOURCE");
			if (this.brandLevel2.length() == 0
					&& BoolStr.getBoolean(SysParameterHelper
							.getValue("SHOP_BRAND_CUSTOMER_BINDING")))
				this.brandLevel2 = "SH";
			if (this.pointEncashFormula == null
					|| this.pointEncashFormula.length() == 0)
				this.pointEncashFormula = SysParameterHelper
						.getValue("POINT_ENCASH_FORMULA");
			this.customerBspDateScopeFormula = SysParameterHelper
					.getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA");

			this.activityCode = SysParameterHelper
					.getValue("COUNTER_MINIMAL_DISCOUNT_FORMULA");
			if (this.activityCode.length() > 0)
				this.codeTable2 = new PatternedCodeTable(this.activityCode);
			this.dateColumnName = SysParameterHelper
					.getValue("TPP_TX_DATE_SOURCE");
			this.allowFlag = BoolStr.getBoolean(SysParameterHelper
					.getValue("TPP_CUSTOMER_BRAND_GRADE_CONTROL"));
			this.barcodeText = SysParameterHelper
					.getValue("TPP_UNRELATED_CUSTOMER_GRADES");
			if (this.barcodeText.length() > 0)
				this.barcodeText = this.barcodeText + ';';
			this.brandMode = SysParameterHelper
					.getValue("TPP_BRAND_SOURCE");
			if (this.brandMode.length() == 0
					&& BoolStr.getBoolean(SysParameterHelper
							.getValue("SHOP_BRAND_TPP_BINDING")))
				this.brandMode = "SH";
			this.customerGradesExternal = SysParameterHelper
					.getValue("CUSTOMER_GRADES_EXTERNAL");
			if (this.customerGradesExternal.length() > 0)
				this.customerGradesExternal = this.customerGradesExternal + ';';
			this.billReverseAutoPrint = BoolStr.getBoolean(SysParameterHelper
					.getValue("RETAIL_BILL_REVERSE_AUTO_PRINT"));
			this.billReverseExplanation = SysParameterHelper
					.getValue("RETAIL_BILL_REVERSE_EXPLAINATION");
			this.defaultPrintSwitch = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_DEFAULT_PRINT_SWITCH"));
			String[] printSwitch = SysParameterHelper.getValue(
					"COUNTER_RETAIL_BILL_REPORT_ACTION").split(
							":");
			if (printSwitch.length == 2)
				this.clickListener = Report.buildReportAction(
						null,
						printSwitch[0],
						new String[] { printSwitch[1] },
						new Report.Builder() {
							public void build(String reportSetId,
									VariantHolder<HashMap<String, Object>> refParameters,
									VariantHolder<Object> refData) {
								// Moves pay values whose sign is opposite to
								// the total value into the change.
								DataSet ds = CounterFrame.this.payDataSet
										.cloneDataSetView();
								Boolean negetive = CounterFrame.this.masterDataSet
										.getBigDecimal("TTL_VAL")
										.compareTo(BigDecimal.ZERO) < 0;
								BigDecimal change = BigDecimal.ZERO;
								ds.first();
								while (ds.inBounds()) {
									if (!negetive
											&& ds.getBigDecimal("PAY_VAL")
											.compareTo(BigDecimal.ZERO) < 0
											|| negetive
											&& ds.getBigDecimal("PAY_VAL")
											.compareTo(BigDecimal.ZERO) > 0) {
										change = change.add(ds
												.getBigDecimal("PAY_VAL")
												.negate());
										ds.deleteRow();
									} else {
										ds.next();
									}
								}
								CounterFrame.this.masterDataSet.setBigDecimal(
										"CHANGE", change);

								VariantHolder vh = new VariantHolder();
								if (!DocPrintHelper.register("RLB",
										CounterFrame.this.masterDataSet
										.getBigDecimal("SHOP_ID"),
										CounterFrame.this.masterDataSet
										.getString("RLB_NUM"), vh)) {
									throw new RuntimeException((String) vh.value);
								}

								// Fill The RecordSet with the Table Structure.
								RecordFormat recFmt = new RecordFormat("@");
								DataSetHelper.saveMetaToRecordFormat(
										CounterFrame.this.rlbTppDataSet,
										recFmt);
								RecordSet rs = new RecordSet(recFmt);
								rs.setTrace(false);
								DataRow dataRow = new DataRow(
										CounterFrame.this.rlbTppDataSet);
								Record record;
								for (int x = 0; x < CounterFrame.this.rlbTppDataSet
										.rowCount(); x++) {
									CounterFrame.this.rlbTppDataSet.getDataRow(
											x, dataRow);
									// Keeps one record per TPP unit and number.
									if (rs.locate(0, new String[] { "TPP_UNIT_ID",
											"TPP_NUM" }, new Object[] {
											dataRow.getBigDecimal("TPP_UNIT_ID"),
											dataRow.getString("TPP_NUM") }, 0) < 0) {
										record = new Record(recFmt);
										DataSetHelper.saveRowToRecord(dataRow,
												record);
										rs.append(record);
									}
								}
								refParameters.value = Report.buildParametersFromRow(
										CounterFrame.this.masterDataSet, null);
								refParameters.value.put(
										"DISC_VAL",
										CounterFrame.this.detailDataSet
										.getBigDecimal("LST_VAL_ADD_UP").subtract(
												CounterFrame.this.masterDataSet
												.getBigDecimal("TTL_VAL")));
								refParameters.value.put("PAY", Report
										.buildReportDataSet(CounterFrame.this.payDataSet));
								// Append tpp
								refParameters.value.put("TPP", Report
										.buildReportDataSet(rs));
								refData.value = CounterFrame.this.detailDataSet;

							}
						}, null);

			this.defaultGifting = BoolStr
					.getBoolean(SysParameterHelper
							.getValue("COUNTER_DEFAULT_PROMOTION_SWITCH"));
			this.allLocked = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_DEFAULT_GIFTING_SWITCH"));
			this.defaultHintSwitch = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_DEFAULT_HINT_SWITCH"));
			this.retailBillGeneratedPrompt = BoolStr
					.getBoolean(SysParameterHelper
							.getValue("COUNTER_RETAIL_BILL_GENERATED_PROMPT"));
			this.confirmReset = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_RESET_PROMPT"));
			this.closingFlag = BoolStr.getBoolean(SysParameterHelper
					.getValue("COUNTER_DELETE_LINE_PROMPT"));
			this.emplNumPrefix = (String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_CODE");
			this.couponNo = SysParameterHelper
					.getValue("RETAIL_SUITE_NUMBER_MATCHING_RULE");
			this.barcodePattern = Pattern.compile(this.couponNo);
			String replaceRule = SysParameterHelper
					.getValue("ELETRONIC_SCALE_BARCODE_FORMULA");
			if (replaceRule.length() > 0) {
				this.patternList = new ArrayList();
				this.codeList = new ArrayList();
				String[] c = replaceRule.split(";");
				for (int i1 = 0; i1 < c.length; i1++) {
					String[] f = c[i1].split("=");
					if (f.length >= 2 && f[1].length() > 0) {
						this.patternList.add(Pattern.compile(f[0]));
						this.codeList.add(f[1]);
					}
				}
				if (this.patternList.size() == 0) {
					this.patternList = null;
					this.codeList = null;
				}
			}
			this.defaultPreserve = BoolStr.getBoolean(SysParameterHelper
					.getValue("TPP_PROGRESSIVE_DISCOUNT"));
			this.defaultPsCb = BoolStr.getBoolean(SysParameterHelper
					.getValue("TPP_PRESENT_COUNTER_BALANCE"));
			this.stockCheckFlag = BoolStr.getBoolean(SysParameterHelper
					.getValue("VIP_DISCOUNT_DISABLED_BY_TPP"));
			if (this.stockCheckFlag)
				this.channelType = "WP";
			this.cardReadMode = BoolStr.getBoolean(SysParameterHelper
					.getValue("VIP_PASSWORD_VALIDATION"));
			this.returningHistoryReferring = BoolStr.getBoolean(SysParameterHelper
					.getValue("RETAIL_RETURNING_HISTORY_REFERING"));

			this.counterCode = SysParameterHelper
					.getValue("RETAIL_PROMOTION_EXCLUDED_PAY_MODES");
			this.refundPayModes = SysParameterHelper
					.getValue("RETAIL_RETURNING_EXCLUDED_PAY_MODES");
			this.exPayModes = SysParameterHelper.getValue("RETAIL_PREPAY_EXCLUDED_PAY_MODES");

			this.discountPayModeIds = SysParameterHelper.getValue("RETAIL_NON_INCOME_PAY_MODES");
			if (this.discountPayModeIds.length() > 0) {
				RecordSet payModes = PaymentModeHelper.getRecordSet();
				StringBuffer buffer = new StringBuffer();
				for (String s3 : discountPayModeIds.split(";")) {
					int row;
					if ((row = payModes.locate(0, "PAY_MODE_CODE", s3, 0)) >= 0) {
						buffer.append(payModes.getRecord(row).getField(
								"PAY_MODE_ID").getNumber().toString()
								+ ';');
					}
				}
				discountPayModeIds = buffer.toString();
			}
			this.fiscalCheckMode = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
			this.absentPriceAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_ABSENT_PRICE_ALLOWED"));
			this.editAction = SysParameterHelper.getValue("PRODUCT_UID_DUPLICATED_RESPONSE").toUpperCase();
			String[] range = SysParameterHelper.getValue("COUNTER_DETAIL_VALUE_ADJUST_RANGE").split(",");
			BigDecimal start = null;
			BigDecimal end = null;
			if (range.length >= 2) {
				try {
					start = new BigDecimal(range[0]);
				} catch (NumberFormatException ignored) {
				}
				try {
					end = new BigDecimal(range[1]);
				} catch (NumberFormatException ignored) {
				}
			}
			if (start != null || end != null)
				this.adjustLimits = new BigDecimal[] { start, end };
			range = SysParameterHelper.getValue("COUNTER_TOTAL_VALUE_ADJUST_RANGE").split(",");
			start = null;
			end = null;
			if (range.length >= 2) {
				try {
					start = new BigDecimal(range[0]);
				} catch (
						NumberFormatException ignored) {
				}
				try {
					end = new BigDecimal(range[1]);
				} catch (
						NumberFormatException ignored) {
				}
			}
			if (start != null || end != null)
				this.lineValues = new BigDecimal[] { start, end };

			this.inputDeviceList = SysParameterHelper.getValue("PRODUCT_CODE_READERS");
			RecordSet m = null;
			String menuID = SysParameterHelper.getValue("COUNTER_TOOLS_MENU_ID");
			if (menuID.length() > 0) {
				RecordSet[] menuSets = new RecordSet[] { null, new TransientRecordSet() };
				varH.value = menuSets;
				if (!((SysMenu) new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(SysMenu.class)).get(menuID, varH, varH1)) {
					throw new Exception((String) varH1.value);
				}
				m = ((RecordSet[]) varH.value)[1];
				m.setTrace(false);

				for (int j = m.recordCount() - 1; j >= 0; j--) {
					Record rec = m.getRecord(j);
					String privId = rec.getField("PRIV_ID").getString();
					if (!BoolStr.getBoolean(rec.getField("PRIV_SELF_CHK").getString())
							&& privId.length() > 0
							&& !SysUserPaHelper.validate(null, privId,
							Global.UNKNOWN_ID, varH1)) {
						m.delete(j);
					}
				}
				// Removes path nodes left without children until none remain.
				boolean done;
				do {
					done = true;
					for (int j = m.recordCount() - 1; j >= 0; j--) {
						Record rec = m.getRecord(j);
						if (BoolStr.getBoolean(rec.getField("IS_PATH").getString())
								&& (j >= m.recordCount() - 1
								|| rec.getField("NODE_ID").getNumber().compareTo(
										m.getRecord(j + 1).getField("PARN_NODE_ID").getNumber()) != 0)) {
							m.delete(j);
							done = false;
						}
					}
				} while (!done);
			}


			this.multiSelect = BoolStr.getBoolean(SysParameterHelper.getValue("COUNTER_PRODUCT_MULTI_SELECT"));
			this.reasonText = SysParameterHelper.getValue("COUNTER_STOCK_LIMIT_WHEN_PRODUCT_SELECTING");
			this.attrRequired = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_CUSTOMER_INSTANT_INFO_ENABLED"));

			s = SysParameterHelper.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE").toUpperCase();
			if (s.indexOf("CT=") >= 0)
				this.codePrefix = "\tCT";
			else
				this.codePrefix = "";
			this.cmaRequired = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_MARKETING_ACTIVITY_ENABLED"));

			// Constructs result set array.
			RecordSet[] recordSets = new RecordSet[18];
			// Color pallet reference.
			recordSets[0] = ColorHelper.getRecordSet();
			// Spec pallet reference.
			recordSets[1] = SpecHelper.getRecordSet();
			// Retailing modes reference.
			recordSets[2] = SysCodeHelper.getRecordSet("RT_MODE");
			// Payment modes reference.
			recordSets[3] = PaymentModeHelper.getRecordSet();
			// Currencies reference.
			recordSets[4] = CurrencyHelper.getRecordSet();
			// Valid price policies reference.
			RetailPromotionPolicy policy = (RetailPromotionPolicy) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
			.newStub(RetailPromotionPolicy.class);
			VariantHolder varH2 = new VariantHolder();
			varH2.value = new TransientRecordSet();
			if (!policy.listValidPolicy(this.shopId,
					dateColumnName.equalsIgnoreCase("DOC_DATE") ? this.createDate
							: this.fiscalDate, varH2, varH1))
				throw new Exception((String) varH1.value);
			recordSets[5] = (RecordSet) varH2.value;
			// Remark phrase reference.
			recordSets[6] = SysPhraseHelper.getRecordSet("RLB_DTL_RMK");
			// Edition reference.
			recordSets[7] = SysCodeHelper.getRecordSet("EDITION");
			// Brand reference.
			recordSets[8] = BrandHelper.getRecordSet();
			// Manual price reason reference.
			recordSets[9] = SysCodeHelper.getRecordSet("MPR_RSN");
			// Menu tree reference.
			recordSets[10] = m;

			recordSets[12] = SysCodeHelper.getRecordSet("RLB_ATTR_1");
			recordSets[13] = SysCodeHelper.getRecordSet("RLB_ATTR_2");

			if (this.cmaRequired) {
				CustomerMarketingActivity customerMarketingActivity = (CustomerMarketingActivity) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(CustomerMarketingActivity.class);
				varH2.value = new TransientRecordSet();
				if (!customerMarketingActivity.listValidActivity(
						this.shopId, this.fiscalDate, varH2, varH1))
					throw new Exception((String) varH1.value);
				recordSets[14] = (RecordSet) varH2.value;
			}
			recordSets[15] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1");
			recordSets[16] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2");
			// Booking supply modes reference.
			recordSets[17] = SysCodeHelper.getRecordSet("BKS_MODE");

			this.extendedColumnsKey = DocProductClassColumnsExtender.getFormula("RLB");

			this.exchangeCode = SysParameterHelper.getValue("RETAIL_RETURNING_SHOP_RANGE");
			if (this.exchangeCode.length() == 0)
				this.exchangeCode = "S";
			this.rateCode = SysParameterHelper.getValue("RETAIL_RETURNING_PRIVILEGE");

			String modes = SysParameterHelper.getValue("RETAIL_BOOK_SUPPLY_MODES");
			if (modes == null || modes.trim().length() == 0)
				modes = "BK";
			for (String mode : modes.split(";")) {
				this.bksModeList.add(mode);
			}
			return recordSets;
		}
	}

}
