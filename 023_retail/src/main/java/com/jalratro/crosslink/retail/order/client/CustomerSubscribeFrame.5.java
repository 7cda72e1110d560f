package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CashDrawerFactory;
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
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class CustomerSubscribeFrame extends FunctionFrame {
	
	private JLabel counterNameLabel;

	private JPanel buttonPanel;

	private JButton actionButton;
	
	private JdbTable detailTable;

	private JTextField prodCodeField;

	private StorageDataSet detailDataSet;
	
	private StorageDataSet masterDataSet;

	private KeypadPanel keypadPanel;
	
	private BigDecimal unitId;
	
	private BigDecimal shopId;
	
	private String shopNum;
	
	private String shopName;
	
	private String custType;
	
	private String defaultBrandId = null;
	
	private boolean brandCheckEnabled = false;
	
	private String channelCode = "";
	
	private String brandMode = "";
	
	private Record shopRecord;
	
	private ActionListener reportAction = null;
	
	private Date fiscalDate;

	private Date fiscalDate2;

	private Date currentFiscalDate;

	private String counterFiscalDateAllowed;

	private String lookupKey = "";
	
	private boolean customerReadEnabled = false;
	
	private boolean depositAccepted = false;
	
	private String pointEncashFormula;
	
	private String bspDateScopeFormula;
	
	private String customerNum;
	
	private boolean editable = true;
	
	private boolean allowNew = true;
	
	private boolean allowExisting = true;
	
	private String priceMode = "U";
	
	private String vipDiscountFormula;
	
	private String[] priceKeyFields = null;
	
	private PatternedCodeTable priceTable = null;
	
	private String progressiveDiscountFormula;
	
	private String[] discountKeyFields = null;
	
	private PatternedCodeTable discountTable = null;
	
	private RecordSet recordSet = null;
	
	private String extGradeCodes;
	
	private RecordSet payModeRecords;
	
	private boolean shopPayModeControl = false;
	
	private HashMap<String, KeyStroke> keyStrokeMap = new HashMap<String, KeyStroke>();

	private HashMap<String, Action> actionMap = new HashMap<String, Action>();

	private boolean keypadEnabled = false;

	private boolean canSubscribe = false;

	private boolean canApprove = false;
	
	private CashDrawer cashDrawer = null;
	
	private BigDecimal minDiscountRate = null;
	
	private boolean allowNegativeQty = false;
	
	private RoundUnit roundUnit = null;
	
	private String detailRoundRule;
	
	private PriceValue priceValue;
	
	private String checkboxSettings = "";
	
	private BigDecimal lastPriceKey = null;
	
	private String highlightFields;
	
	private String phonePattern = "";
	
	private String pendingText = "";
	
	private boolean addressEditingDisabled = false;
	
	private String ownerCode;

	private boolean sellerRequired = true;
	
	/**
	 * Loads shop, pricing and permission settings for this desk and returns the lookup record sets
	 * the screen binds to. Indices 0 to 9 are retail circles, colors, specs, BOOLEAN, brands,
	 * return way, delivery way, settlement way, external system and payment modes. Throws with the
	 * server message when the cash register, shop or retail circle lookup fails.
	 */
	private Object loadSubscribeSettings() throws Exception {
		unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		// fiscal date
		{
			SysInformation druck = (SysInformation) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(SysInformation.class);
			Date now = druck.now();

			SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);

			// Formatting and parsing back with the date-only pattern drops the time of day, so the
			// value compares equal to stored fiscal dates.
			now = sdf.parse(sdf.format(now));
			currentFiscalDate = now;
		}
		
		VariantHolder result = new VariantHolder();
		VariantHolder message = new VariantHolder();
		{
			CashRegister cashReg = (CashRegister) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(CashRegister.class);
			result.value = new TransientRecordSet();

			// When CASHIER_SHOP_EMPLOYEE_BINDING is on, the current user is passed so the register
			// lookup is limited to that employee; otherwise null is sent.
			if (cashReg.get(new Object[] { (String) Consumer.getDefaultConsumer()
							.getEnv("MACHINE_ID"), unitId,
							BoolStr.getBoolean(SysParameterHelper
									.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
									.getDefaultConsumer().getEnv("USER_ID") : null },
					result, message)) {
				// Only the first returned register row is used for the shop.
				shopId = ((RecordSet) result.value).getRecord(0).getField(
						"SHOP_ID").getNumber();
			} else {
				throw new Exception((String) message.value);
			}
		}
		// CUSTOMER_BRAND_CONTROL
		brandCheckEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
		
		channelCode = SysParameterHelper.getValue("VIP_DISCOUNT_BRAND_SOURCE");
		
		// An empty VIP_DISCOUNT_BRAND_SOURCE falls back to "SH" only when
		// SHOP_BRAND_VIP_DISCOUNT_BINDING is on; otherwise it stays empty.
		if(channelCode.length() == 0) {
			if(BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_VIP_DISCOUNT_BINDING"))) {
				channelCode = "SH";
			}
		}
		
		brandMode = SysParameterHelper.getValue("CUSTOMER_BRAND_SOURCE");
		
		// Same fallback rule as the discount brand source, driven by SHOP_BRAND_CUSTOMER_BINDING.
		if(brandMode.length() == 0) {
			if(BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_CUSTOMER_BINDING"))) {
				brandMode = "SH";
			}
		}
		
		// the switch of the payment mode control
		shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
	
		// shop
		{
			Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Shop.class);
			// The shop stub fills this array in place: slot 0 is the shop row, 1 is employee
			// rates, 5 is pay modes and 6 is date overrides. Slots 2 to 4 stay null, and slot 5 is
			// null unless pay mode control is on, so those parts are not asked for.
			RecordSet[] shopRateDummy = new RecordSet[7];
			shopRateDummy[0] = new TransientRecordSet();
			shopRateDummy[1] = new TransientRecordSet();
			shopRateDummy[5] = shopPayModeControl ? new TransientRecordSet() : null;
			shopRateDummy[6] = new TransientRecordSet();
			Object dummy = shopRateDummy;
			result.value = dummy;

			if (shop.get(new Object[] { shopId, unitId }, result,
					message)) {
				dummy = result.value;
				shopRecord = ((RecordSet[]) dummy)[0].getRecord(0);
				shopNum = shopRecord.getField("SHOP_NUM").getString();
				shopName = shopRecord.getField("SHOP_NAME").getString();
				fiscalDate = shopRecord.getField("FSCL_DATE").getDate();
				fiscalDate2 = fiscalDate;
				customerReadEnabled = BoolStr.getBoolean(shopRecord.getField("VIP_ACPT").getString());
				depositAccepted = BoolStr.getBoolean(shopRecord.getField("DEP_ACPT").getString());
				custType = shopRecord.getField("SHOP_TYPE").getString();
				defaultBrandId = shopRecord.getField("BRAND_ID").getString();
				
				if (shopPayModeControl) {
					payModeRecords = ((RecordSet[]) dummy)[5];
				}
				
				sellerRequired = BoolStr.getBoolean(shopRecord.getField("SV_ENABLED").getString());
				
				// MIN_DISC_RATE
				BigDecimal rate1 = null, rate2 = null;
				
				if (!shopRecord.getField("MIN_RT_DISC_RATE").isNull()) {
					rate1 =	shopRecord.getField("MIN_RT_DISC_RATE").getNumber();
				}
				int idx;
				RecordSet recordSet = ((RecordSet[]) dummy)[1];
				idx = recordSet.locate(0, "EMPL_ID", Consumer
						.getDefaultConsumer().getEnv("USER_ID"), 0);
				
				if(idx >= 0) {
					if (!recordSet.getRecord(idx).getField("MIN_RT_DISC_RATE").isNull()) {
						rate2 =	recordSet.getRecord(idx).getField("MIN_RT_DISC_RATE").getNumber();
					}
				}
				
				// The stricter, larger of the shop and employee minimum rates wins; if only one is
				// set, that one is used. For example, shop 0.80 and employee 0.70 give 0.80.
				minDiscountRate = (rate1 == null ? rate2 : (rate2 == null ? rate1 : (rate1.compareTo(rate2) > 0 ? rate1 : rate2)));
				String formula = shopRecord.getField("VIP_DISC_FML").getString().trim();

				if (formula.length() > 0) {
					vipDiscountFormula = formula;
				}
				
				// POINT_ENCASH_FORMULA
				formula = shopRecord.getField("PNT_ENC_FML").getString().trim();
				
				if (formula.length() > 0) {
					pointEncashFormula = formula;
				}
				
				// override by date
				recordSet = ((RecordSet[]) dummy)[6];
				
				// Only the first override whose FROM_DATE..TO_DATE range holds the fiscal date
				// applies, with both ends inclusive. Blank formulas in it keep the shop values.
				for (int i = 0; i < recordSet.recordCount(); i++) {
					Record r = recordSet.getRecord(i);
					
					if (fiscalDate2.compareTo(r.getField("FROM_DATE").getDate()) >= 0 && fiscalDate2.compareTo(r.getField("TO_DATE").getDate()) <= 0) {
						// VIP_DISC_FML
						formula = r.getField("VIP_DISC_FML").getString().trim();
						
						if (formula.length() > 0) {
							vipDiscountFormula = formula;
						}
						
						// POINT_ENCASH_FORMULA
						formula = r.getField("PNT_ENC_FML").getString().trim();
						
						if (formula.length() > 0) {
							pointEncashFormula = formula;
						}
						
						break;
					}
				}
				
				// A new array replaces the shop result here, so the shop record sets above are no
				// longer reachable through dummy.
				dummy = new RecordSet[10];
				//颜色
				((RecordSet[]) dummy)[1] = ColorHelper.getRecordSet();
				//外形
				((RecordSet[]) dummy)[2] = SpecHelper.getRecordSet();
				((RecordSet[]) dummy)[3] = SysCodeHelper.getRecordSet("BOOLEAN");
				//品牌
				((RecordSet[]) dummy)[4] = BrandHelper.getRecordSet();
				((RecordSet[]) dummy)[5] = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
				//送货方式
				((RecordSet[]) dummy)[6] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
				//结算方式
				((RecordSet[]) dummy)[7] = SysCodeHelper.getRecordSet("CUO_STL_WAY");					
				((RecordSet[]) dummy)[8] = SysCodeHelper.getRecordSet("EX_SYS_ID");
				((RecordSet[]) dummy)[9] = PaymentModeHelper.getRecordSet();

				// retail circles, limited to those of the shop
				RecordSet rcc1RS = (RecordSet) RetailCircleHelper.getJoinedRecordSet().clone();
				{
					RetailCircle retailCircle = (RetailCircle) new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(
							RetailCircle.class);
					VariantHolder dataHolder = new VariantHolder();
					dataHolder.value = new TransientRecordSet();
					if(retailCircle.listByShop(shopId, dataHolder, message)) {
						recordSet = (RecordSet)dataHolder.value;
						
						// The loop walks backward so deleting a row does not shift the rows still
						// to be checked. The set is cloned first so the shared cached set is not
						// trimmed.
						for(int i = rcc1RS.recordCount() - 1; i >= 0; i--) {
							if(recordSet.locate(0, "RCC_ID", rcc1RS.getRecord(i).getField("RCC_ID").getString(), 32) < 0) {
								rcc1RS.delete(i);
							}
						}
					} else {
						throw new Exception((String) message.value);
					}
				}
				
				((RecordSet[]) dummy)[0] = rcc1RS;
				editable = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_PASSWORD_VALIDATION"));
				
				allowNew = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
				
				allowExisting = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
				
				priceMode = SysParameterHelper.getValue("VIP_DISCOUNT_MODE");
				
				// A shop or date-level formula takes precedence; the system parameter is only the
				// fallback.
				if (vipDiscountFormula == null || vipDiscountFormula.length() == 0) {
					vipDiscountFormula = SysParameterHelper.getValue("VIP_DISCOUNT_FORMULA");					
				}
				
				int pos;
				
				// A leading "{A:B}" prefix lists key fields for the price table, and only names
				// that are columns of the detail set are kept. The prefix is then stripped. For
				// example, "{BRAND_ID:X}rest" gives keys [BRAND_ID] when X is not a column, and
				// formula "rest". With "{}", pos is 1, so no keys are set, but the braces are
				// still removed.
				if (vipDiscountFormula.startsWith("{") && (pos = vipDiscountFormula.indexOf("}")) > 0) {
					if (pos >= 2) {
						String[] tokens = vipDiscountFormula.substring(1, pos).split(":");
						ArrayList keys = new ArrayList();
						
						for (int i = 0; i < tokens.length; i++) {
							// This reads detailDataSet, so the detail columns must already be
							// defined before this method runs.
							if (detailDataSet.hasColumn(tokens[i]) != null) {
								keys.add(tokens[i]);
							}
						}
						
						if (keys.size() > 0) {
							priceKeyFields = (String[]) keys.toArray(new String[] {});
						}
					}
					
					vipDiscountFormula = vipDiscountFormula.substring(pos + 1);
				}
				
				if (vipDiscountFormula != null && vipDiscountFormula.length() > 0) {
					priceTable = new PatternedCodeTable(vipDiscountFormula);
				}
				
				if (pointEncashFormula == null || pointEncashFormula.length() == 0) {
					pointEncashFormula = SysParameterHelper.getValue("POINT_ENCASH_FORMULA");
				}
				
				bspDateScopeFormula = SysParameterHelper.getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA");
				
				extGradeCodes = SysParameterHelper.getValue("CUSTOMER_GRADES_EXTERNAL");
				
				// The trailing ";" lets callers test membership by searching for "CODE;".
				if (extGradeCodes.length() > 0) {
					extGradeCodes += ";";
				}
				
				progressiveDiscountFormula = SysParameterHelper.getValue("VIP_PROGRESSIVE_DISCOUNT");
				
				if (progressiveDiscountFormula.startsWith("{") && (pos = progressiveDiscountFormula.indexOf("}")) > 0) {
					if (pos >= 2) {
						String[] tokens = progressiveDiscountFormula.substring(1, pos).split(":");
						ArrayList keys = new ArrayList();
						
						for (int i = 0; i < tokens.length; i++) {
							if (detailDataSet.hasColumn(tokens[i]) != null) {
								keys.add(tokens[i]);
							}
						}
						
						if (keys.size() > 0) {
							discountKeyFields = (String[]) keys.toArray(new String[] {});
						}
					}
					
					progressiveDiscountFormula = progressiveDiscountFormula.substring(pos + 1);
				}
				
				// Unlike priceTable, this table is built even when the formula is empty.
				discountTable = new PatternedCodeTable(progressiveDiscountFormula);
				
				counterFiscalDateAllowed = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
				
				customerNum = SysParameterHelper.getValue("TPP_TX_DATE_SOURCE");
				
				checkboxSettings = SysParameterHelper.getValue("UI_CUSTOMER_SUBSCRIBE_DESK");
				
				// The "CUO" entry of the pattern table decides whether negative quantities are
				// allowed for this document type.
				allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "CUO" }, null));

				detailRoundRule = SysParameterHelper.getValue("CUO_DETAIL_ROUND_RULE");
				
				// An empty round rule defaults to "2".
				roundUnit = new RoundUnit(detailRoundRule == null || detailRoundRule.length() == 0 ? "2" : detailRoundRule);
				
				String invoiceAction = SysParameterHelper.getValue("CUSTOMER_SUBSCRIBE_DESK_CUSTOMER_ORDER_REPORT_ACTION");
				String[] actionArgs = invoiceAction.split(":");
				
				// The parameter must be exactly "action:argument"; any other shape leaves
				// reportAction null, and printing then falls back to the bundled report.
				if (actionArgs.length == 2) {
					reportAction = Report.buildReportAction(null, actionArgs[0], new String[] { actionArgs[1] }, new Report.Builder() {
						public void build(String reportName, VariantHolder<HashMap<String, Object>> parameters,
								VariantHolder<Object> dataRecord) {
							VariantHolder message = new VariantHolder();
							
							// The print is registered against the current order number before
							// building parameters. A failed registration aborts the print with the
							// server message.
							if (DocPrintHelper.register("CUO", Global.GLOBAL_ID, masterDataSet.getString("CUO_NUM"), message)) {
								parameters.value = Report.buildParametersFromRow(masterDataSet, null);
								dataRecord.value = detailDataSet;
							} else {
								throw new RuntimeException((String) message.value);
							}
						}
					}, null);
				}
				
				if (SysParameterHelper.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE").toUpperCase().indexOf("CT=") >= 0) {
					// A leading tab marks the CT lookup key when the search sequence contains
					// "CT=", compared case-insensitively.
					lookupKey = "\tCT";
				} else {
					lookupKey = "";
				}
				
				String deviceString = SysParameterHelper.getValue("COUNTER_CASH_DRAWER_DEVICE").trim();
				
				if (deviceString.length() > 0) {
					cashDrawer = CashDrawerFactory.getDevice(deviceString);
				}
				
				highlightFields = SysParameterHelper.getValue("CUO_MANDATORY_FIELDS");
				
				ownerCode = (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE");
				
				// Both checks reuse the message holder, so a failure text from the first may be
				// overwritten by the second.
				canSubscribe = SysUserPaHelper.validate(
						null, "CUSTOMER_SUBSCRIBE", Global.UNKNOWN_ID, message);
				canApprove = SysUserPaHelper.validate(
						null, "CUSTOMER_ORDER_APPROVE", Global.UNKNOWN_ID, message);
				
				phonePattern = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");

				pendingText = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

				addressEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { "CUO" }, null));
				
				return dummy;
			} else {
				throw new Exception((String) message.value);
			}
		}
	}
	
	/**
	 * Prints the current order through the configured report action if there is one, otherwise
	 * through the bundled report of the master row and details. Errors in the fallback path are
	 * only printed to the stack trace.
	 */
	private void printCustomerOrder() {
		if (reportAction != null) {
			reportAction.actionPerformed(null);
		} else {
			try {
				HashMap params = new HashMap();

				params = Report.buildParametersFromRow(masterDataSet, null);

				Report reportPrint = new Report(
						"com/jalratro/crosslink/retail/order/client/reports/CustomerOrder.jrxml",
						params, detailDataSet);
				reportPrint.print(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each key stroke is bound both window-wide and on the table, so the table's own bindings do
	 * not swallow these keys while it has focus. Both input maps resolve through the content
	 * pane's action map.
	 */
	private void bindKeyActions() {
	    InputMap imap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	    InputMap imap2 = detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	    for (String key : keyStrokeMap.keySet()) {
	    	imap.put(keyStrokeMap.get(key), key);
	    	imap2.put(keyStrokeMap.get(key), key);
	    }
	    
	    ActionMap amap = ((JComponent) getContentPane()).getActionMap();
	    
	    for (String key : actionMap.keySet()) {
	    	amap.put(key, actionMap.get(key));
	    }	    
	}
	
	/**
	 * Reprices every detail row. For "ML" shops the owner and counter come from the master row,
	 * and the price type is PB without a customer and MB with one.
	 */
	private void applyUnitPrices() {
		BigDecimal ownerId = custType.equals("ML") ? masterDataSet.getBigDecimal("OWNER_ID") : unitId;
		BigDecimal shopId = custType.equals("ML") ? masterDataSet.getBigDecimal("COUNTER_ID") : this.shopId;
		String priceType = masterDataSet.isNull("CUST_ID") ? "PB" : "MB";
		VariantHolder buffer = new VariantHolder();
		buffer.value = new PriceValue();
		VariantHolder message = new VariantHolder();
		RetailPrice price = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
		
		try {
			detailDataSet.first();
			
			while (detailDataSet.inBounds()) {
				// Prices are fetched only when PROD_CLS_ID changes from the previous row, so runs
				// of the same class reuse one server call. lastPriceKey persists across calls, so
				// the first row can reuse the price cached from an earlier run even if the owner
				// or price type changed.
				if (!detailDataSet.getBigDecimal("PROD_CLS_ID").equals(lastPriceKey)) {
					if (price.get(ownerId, shopId, priceType, detailDataSet.getBigDecimal("PROD_CLS_ID"), buffer, message)) {
						priceValue = (PriceValue) buffer.value;
					} else {
						throw new Exception((String) message.value);
					}
				}
				
				lastPriceKey = detailDataSet.getBigDecimal("PROD_CLS_ID");
				
				detailDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
				detailDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
				// ORG_DISC_RATE keeps the fetched rate so later edits to DISC_RATE can be compared
				// against it.
				detailDataSet.setBigDecimal("ORG_DISC_RATE", priceValue.discountRate);
				detailDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
				detailDataSet.next();
			}
		} catch (Exception ex) {
			// Any failure, including a price lookup refusal, is rethrown unchecked with only its
			// message. Rows already visited keep their new prices.
			throw new RuntimeException(ex.getMessage());
		}
		
		refreshActions();
		
		if (!detailDataSet.isEmpty()) {
			prodCodeField.requestFocusInWindow();
		}
	}
}
