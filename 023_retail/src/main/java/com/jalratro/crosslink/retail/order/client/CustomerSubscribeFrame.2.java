package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class CustomerSubscribeFrame extends FunctionFrame {

	private CustomerSubscribeFrame.DetailPriceAction detailPriceAction = new CustomerSubscribeFrame.DetailPriceAction();
	private CustomerSubscribeFrame.ExecuteAction executeAction = new CustomerSubscribeFrame.ExecuteAction();
	private CustomerSubscribeFrame.ReprintAction reprintAction = new CustomerSubscribeFrame.ReprintAction();
	private CustomerSubscribeFrame.HomeAction homeAction = new CustomerSubscribeFrame.HomeAction();
	private CustomerSubscribeFrame.ResetAction resetAction = new CustomerSubscribeFrame.ResetAction();
	private CustomerSubscribeFrame.ReadCardAction readCardAction = new CustomerSubscribeFrame.ReadCardAction();
	private CustomerSubscribeFrame.ReadCustomerAction readCustomerAction = new CustomerSubscribeFrame.ReadCustomerAction();
	private CustomerSubscribeFrame.DetailDeleteAction detailDeleteAction = new CustomerSubscribeFrame.DetailDeleteAction();
	private CustomerSubscribeFrame.HelpAction helpAction = new CustomerSubscribeFrame.HelpAction();
	private CustomerSubscribeFrame.RemarkAction remarkAction = new CustomerSubscribeFrame.RemarkAction();
	private CustomerSubscribeFrame.DetailRemarkAction detailRemarkAction = new CustomerSubscribeFrame.DetailRemarkAction();
	private CustomerSubscribeFrame.PrintSwitchAction printSwitchAction = new CustomerSubscribeFrame.PrintSwitchAction();
	private CustomerSubscribeFrame.HintSwitchAction hintSwitchAction = new CustomerSubscribeFrame.HintSwitchAction();
	private CustomerSubscribeFrame.OpenCashDrawerAction openCashDrawerAction = new CustomerSubscribeFrame.OpenCashDrawerAction();
	private JLabel hotKeyLabel;
	private JLabel actionHintLabel;
	private JdbTextField custNumField;
	private JButton actionButton;
	private JPanel buttonPanel2;
	private JdbTable detailTable;
	private JdbLabel infoLabel;
	private JTextField prodCodeField;
	private StorageDataSet detailDataSet;
	private StorageDataSet masterDataSet;
	private BigDecimal unitId;
	private BigDecimal shopId;
	private String custType;
	private String defaultBrandId = null;
	private String brandId = null;
	private boolean brandCheckEnabled = false;
	private String channelCode = "";
	private Record customerRecord;
	private Date fiscalDate2;
	private Date currentFiscalDate;
	private String bspDateScopeFormula;
	private String customerNum;
	private String priceMode = "U";
	private String[] priceKeyFields = null;
	private PatternedCodeTable priceTable = null;
	private String[] discountKeyFields = null;
	private PatternedCodeTable discountTable = null;
	private RecordSet recordSet = null;
	private String extGradeCodes;
	private String shortcutConfig;
	private HashMap<String, KeyStroke> keyStrokeMap = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> actionMap = new HashMap<String, Action>();
	private PriceValue priceValue;
	private BigDecimal lastPriceKey = null;
	private String pendingText = "";

	// Recomputes the VIP discount of the current detail row, or of all rows when currentRowOnly is false.
	private void applyDiscountRates(boolean currentRowOnly) {
		if (!this.masterDataSet.isNull("CUST_ID") && this.detailDataSet.rowCount() != 0) {
			// Pending edits are posted first so the row read below and the rows reached by
			// navigation reflect them; the cursor row is restored afterwards when all rows are
			// walked.
			this.detailDataSet.post();
			int savedRow = this.detailDataSet.getRow();
			if (!currentRowOnly) {
				this.detailDataSet.first();
			}

			String custGrade = this.masterDataSet.getString("CUST_GRD");
			String dateType = this.masterDataSet.getString("DATE_TYPE");
			String[] dateTypes;
			// A birthday date also gets the daily rules, so the customer receives whichever of the
			// two date types yields the lower rate.
			if (dateType.equals("BIRTHDAY")) {
				dateTypes = new String[]{"DAILY", "BIRTHDAY"};
			} else {
				dateTypes = new String[]{dateType};
			}

			while(this.detailDataSet.inBounds()) {
				String rowBrandId = this.detailDataSet.getString("BRAND_ID");
				// In the SH channel every row is priced under the frame's brand instead of its
				// own; in MB the row brand is mapped to its main brand, and an empty brand is kept
				// as is.
				if (this.channelCode.equalsIgnoreCase("SH")) {
					rowBrandId = this.brandId != null ? this.brandId : this.defaultBrandId;
				} else if (this.channelCode.equalsIgnoreCase("MB") && rowBrandId.length() > 0) {
					rowBrandId = BrandHelper.getByBrandId(rowBrandId).getField("MAIN_BRAND_ID").getString();
				}

				BigDecimal vipRate = BigDecimal.ONE;
				BigDecimal bestRate = vipRate;
				BigDecimal orgRate = this.detailDataSet.getBigDecimal("ORG_DISC_RATE");
				String[] types = dateTypes;
				int typeCount = dateTypes.length;

				for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
					String type = types[typeIndex];
					// Grades listed in extGradeCodes are matched as "GRADE;" substrings, so each
					// entry in that list must end with a semicolon.
					if (!this.priceMode.equals("I") && (this.extGradeCodes.length() <= 0 || this.extGradeCodes.indexOf(this.masterDataSet.getString("CUST_GRD") + ';') < 0)) {
						if (this.priceMode.equals("U")) {
							if (this.priceTable == null) {
								vipRate = BigDecimal.ONE;
							} else {
								if (this.brandCheckEnabled) {
									// With brand checking, the per-brand grade replaces custGrade
									// for this and all later rows, since custGrade is not reset
									// per row.
									int located = this.recordSet.locate(0, "BRAND_ID", rowBrandId, 0);
									if (located >= 0) {
										custGrade = this.recordSet.getRecord(located).getField("CUST_GRD").getString();
									}
								}

								// The first four keys are brand, grade, date type and product
								// category, followed by one key per configured extra field in
								// order.
								String[] priceKeys = new String[4 + (this.priceKeyFields != null ? this.priceKeyFields.length : 0)];
								System.arraycopy(new String[]{rowBrandId, custGrade, type, this.detailDataSet.getString("PROD_CAT_ID")}, 0, priceKeys, 0, 4);
								if (this.priceKeyFields != null) {
									Variant value = new Variant();

									for(int keyIndex = 0; keyIndex < this.priceKeyFields.length; ++keyIndex) {
										this.detailDataSet.getVariant(this.priceKeyFields[keyIndex], value);
										priceKeys[4 + keyIndex] = value.toString();
									}
								}

								String rateText = this.priceTable.get(priceKeys, new BigDecimal[]{orgRate});

								// When the price table answer is not a number, vipRate keeps its
								// earlier value, which is 1 or the rate found for the previous
								// date type.
								try {
									vipRate = new BigDecimal(rateText);
								} catch (Exception ex) {
								}
							}
						}
					} else {
						if (this.masterDataSet.isNull("VIP_DISC_RATE")) {
							vipRate = BigDecimal.ONE;
						} else {
							vipRate = this.masterDataSet.getBigDecimal("VIP_DISC_RATE");
						}

						if (this.brandCheckEnabled) {
							int located = this.recordSet.locate(0, "BRAND_ID", rowBrandId, 0);
							if (located >= 0 && !this.recordSet.getRecord(located).getField("DISC_RATE").isNull()) {
								vipRate = this.recordSet.getRecord(located).getField("DISC_RATE").getNumber();
							}
						}
					}

					// A non-null external VIP rate overrides whatever the price mode produced,
					// before stacking is evaluated.
					if (!this.masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
						vipRate = this.masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
					}

					String[] discountKeys = new String[4 + (this.discountKeyFields != null ? this.discountKeyFields.length : 0)];
					System.arraycopy(new String[]{rowBrandId, custGrade, type, this.detailDataSet.getString("PROD_CAT_ID")}, 0, discountKeys, 0, 4);
					if (this.discountKeyFields != null) {
						Variant value = new Variant();

						for(int keyIndex = 0; keyIndex < this.discountKeyFields.length; ++keyIndex) {
							this.detailDataSet.getVariant(this.discountKeyFields[keyIndex], value);
							discountKeys[4 + keyIndex] = value.toString();
						}
					}

					// Whether the VIP rate is applied on top of the original rate, or only the lower of both is taken
					String stackText = this.discountTable.get(discountKeys, new BigDecimal[]{orgRate});
					boolean stacked;
					// A missing discount-table entry (null) counts as stacking, so the VIP rate
					// multiplies the original rate unless the table explicitly answers false.
					if (stackText != null && !BoolStr.getBoolean(stackText)) {
						stacked = false;
					} else {
						stacked = true;
					}

					BigDecimal candidateRate;
					if (stacked) {
						// Stacked example: original 0.9 times VIP 0.8 gives 0.72; unstacked, the
						// lower of both gives 0.8.
						candidateRate = orgRate.multiply(vipRate);
					} else {
						candidateRate = orgRate.compareTo(vipRate) < 0 ? orgRate : vipRate;
					}

					// bestRate starts at 1, so a candidate above 1 is never taken and a row keeps
					// at most no discount; across date types the lowest candidate wins.
					if (candidateRate.compareTo(bestRate) < 0) {
						bestRate = candidateRate;
					}
				}

				this.detailDataSet.setBigDecimal("VIP_DISC_RATE", bestRate);
				// The external rate is applied again after VIP_DISC_RATE is stored, so the row's
				// DISC_RATE may be lower than its recorded VIP rate.
				if (!this.masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
					BigDecimal extRate = this.masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
					if (extRate.compareTo(bestRate) < 0) {
						bestRate = extRate;
					}
				}

				// DISC_RATE is rewritten only when the best rate, rounded half up (mode 4) to the
				// column's scale, differs from the stored value; otherwise FNL_PRICE and the
				// amounts are left untouched.
				if (this.detailDataSet.getBigDecimal("DISC_RATE").compareTo(bestRate.setScale(this.detailDataSet.getColumn("DISC_RATE").getScale(), 4)) != 0) {
					this.detailDataSet.setBigDecimal("DISC_RATE", bestRate);
					this.detailDataSet.setBigDecimal("FNL_PRICE", this.detailDataSet.getBigDecimal("UNIT_PRICE").multiply(bestRate));
					this.updateDetailAmounts();
				}

				// In single-row mode only the cursor row is updated and the cursor never moves.
				if (currentRowOnly) {
					break;
				}

				this.detailDataSet.next();
			}

			if (!currentRowOnly) {
				this.detailDataSet.goToRow(savedRow);
			}

		}
	}

	// Reads "CODE=KEY;..." overrides from the shortcut configuration, falling back to the default keys.
	private void buildShortcutHints() {
		HashMap configured = new HashMap();
		String code;
		String[] defaultKeys;
		if (this.shortcutConfig != null) {
			int entryCount;
			String[] entries;
			// Entries without "=", or with "=" as the last character, are ignored; a later entry
			// with the same code overrides an earlier one.
			for(int entryIndex = 0, entryCount2 = (entries = this.shortcutConfig.split(";")).length; entryIndex < entryCount2; ++entryIndex) {
				code = entries[entryIndex];
				if (code.length() != 0 && code.indexOf('=') >= 0 && code.indexOf('=') != code.length() - 1) {
					int separator = code.indexOf('=');
					configured.put(code.substring(0, separator), code.substring(separator + 1));
				}
			}
		}

		// Codes, defaultKeys and actions are matched by index, so all three arrays must keep the
		// same length and order. "RC" occurs twice, so the later mapping replaces the earlier one
		// in both maps.
		String[] codes = new String[]{"HL", "ST", "RC", "RP", "RC", "HM", "PC", "RM", "LM", "CL", "DL", "^P", "^T", "^CD"};
		defaultKeys = new String[]{"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "SHF+F3", "SHF+F7", "SHF+F8"};
		Action[] actions = new Action[]{this.helpAction, this.executeAction, this.readCardAction, this.reprintAction, this.readCustomerAction, this.homeAction, this.detailPriceAction, this.remarkAction, this.detailRemarkAction, this.resetAction, this.detailDeleteAction, this.printSwitchAction, this.hintSwitchAction, this.openCashDrawerAction};
		StringBuffer keyText = new StringBuffer("<HTML>");
		StringBuffer hintText = new StringBuffer("<HTML>");

		for(int index = 0; index < codes.length; ++index) {
			code = codes[index];
			String keyName = (String)configured.get(code);
			KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(keyName);
			// A configured key that cannot be parsed disables that action rather than falling back
			// to its default key.
			if (stroke == null) {
				if (keyName != null) {
					continue;
				}

				keyName = defaultKeys[index];
				if (keyName == null) {
					continue;
				}

				stroke = KeyStrokeHelper.buildKeyStroke(keyName);
			}

			this.keyStrokeMap.put(code, stroke);
			keyText.append(keyName + DataModel.getDefault().promptSymbol + "<BR>");
			hintText.append(actions[index].getValue("ShortDescription") + "<BR>");
			this.actionMap.put(code, actions[index]);
		}

		keyText.append("</HTML>");
		hintText.append("</HTML>");
		this.hotKeyLabel.setText(keyText.toString());
		this.actionHintLabel.setText(hintText.toString());
		// The table's own bindings are cleared so they cannot take precedence over the frame
		// shortcuts.
		this.detailTable.getInputMap().clear();
	}

	private void clearInputMaps() {
		((JComponent)this.getContentPane()).getInputMap().clear();
		this.detailTable.getInputMap().clear();
	}

	private void loadCustomer() {
		Record record = null;
		if (!this.masterDataSet.isNull("CUST_ID") && !this.masterDataSet.isNull("CUST_OWNER_ID")) {
			Customer customer = (Customer)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
			VariantHolder resultHolder = new VariantHolder();
			// Only slot 0 and, with brand checking, slot 3 are requested; the service fills the
			// slots it is given.
			RecordSet[] sets = new RecordSet[4];
			sets[0] = new RecordSet();
			sets[3] = this.brandCheckEnabled ? new RecordSet() : null;
			resultHolder.value = sets;
			VariantHolder messageHolder = new VariantHolder();

			try {
				if (customer.get(new Object[]{this.masterDataSet.getBigDecimal("CUST_ID"), this.masterDataSet.getBigDecimal("CUST_OWNER_ID")}, resultHolder, messageHolder)) {
					record = ((RecordSet[])resultHolder.value)[0].getRecord(0);
					if (this.brandCheckEnabled) {
						this.recordSet = ((RecordSet[])resultHolder.value)[3];
					} else {
						this.recordSet = null;
					}
				}
			} catch (Exception ex) {
			}
		}

		if (record != null) {
			this.masterDataSet.setString("CUST_NUM", record.getField("CUST_NUM").getString());
			this.masterDataSet.setString("CUST_NAME", record.getField("CUST_NAME").getString());
			this.masterDataSet.setString("CUST_GRD", record.getField("CUST_GRD").getString());
			this.masterDataSet.setString("CUST_PSTD", record.getField("POSTCODE").getString());
			this.masterDataSet.setString("CUST_PVN", record.getField("PROVINCE").getString());
			this.masterDataSet.setString("CUST_CTY", record.getField("CITY").getString());
			this.masterDataSet.setString("CUST_DIST", record.getField("DISTRICT").getString());
			this.masterDataSet.setString("CUST_ADDR", record.getField("ADDRESS").getString());
			this.masterDataSet.setString("CUST_COM", record.getField("COMPANY").getString());
			this.masterDataSet.setString("CUST_TEL_NUM", record.getField("OFFICE_NUM").getString());
			this.masterDataSet.setString("CUST_MBL_NUM", record.getField("MOBILE_NUM").getString());
			// The per-brand grade lookup uses the frame brand, or the default brand when none is
			// set, and replaces the grade copied above.
			if (this.brandCheckEnabled && this.customerRecord != null) {
				int located = this.recordSet.locate(0, "BRAND_ID", this.brandId != null ? this.brandId : this.defaultBrandId, 0);
				if (located >= 0) {
					this.masterDataSet.setString("CUST_GRD", this.recordSet.getRecord(located).getField("CUST_GRD").getString());
				}
			}

			this.masterDataSet.setBigDecimal("PNT_AVL", record.getField("PNT_AVL").getNumber());
			BigDecimal discRate = BigDecimal.ONE;
			if (!record.getField("DISC_RATE").isNull()) {
				discRate = record.getField("DISC_RATE").getNumber();
			}

			this.masterDataSet.setBigDecimal("VIP_DISC_RATE", discRate);
			DateMatcher matcher = new DateMatcher(this.bspDateScopeFormula);
			// Special dates are matched against the current fiscal date when this setting is
			// "DOC_DATE", and against fiscalDate2 otherwise.
			Date refDate = this.customerNum.equalsIgnoreCase("DOC_DATE") ? this.currentFiscalDate : this.fiscalDate2;
			HashMap specialDates = new HashMap();
			if (!record.getField("BIRTHDAY").isNull()) {
				// Each anniversary is moved to its occurrence nearest the reference date, so dates
				// near a year boundary still match.
				specialDates.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(record.getField("BIRTHDAY").getDate(), refDate));
			}

			if (!record.getField("DAY_1").isNull()) {
				specialDates.put("DAY_1", DateMatcher.getNearestAnnualDate(record.getField("DAY_1").getDate(), refDate));
			}

			if (!record.getField("DAY_2").isNull()) {
				specialDates.put("DAY_2", DateMatcher.getNearestAnnualDate(record.getField("DAY_2").getDate(), refDate));
			}

			// Any matching special date, not only the birthday, sets DATE_TYPE to "BIRTHDAY".
			if (matcher.match(specialDates, refDate)) {
				this.masterDataSet.setString("DATE_TYPE", "BIRTHDAY");
			} else {
				this.masterDataSet.setString("DATE_TYPE", "DAILY");
			}

			// The external rate is set only for grades listed in extGradeCodes; otherwise
			// EXT_VIP_DISC_RATE keeps its previous value.
			if (this.extGradeCodes.length() > 0 && this.extGradeCodes.indexOf(record.getField("CUST_GRD").getString() + ';') >= 0 && record.getField("EXT_DISC_RATE") != null && !record.getField("EXT_DISC_RATE").isNull()) {
				this.masterDataSet.setBigDecimal("EXT_VIP_DISC_RATE", record.getField("EXT_DISC_RATE").getNumber());
			}
		} else {
			this.masterDataSet.setAssignedNull("CUST_NUM");
			this.masterDataSet.setAssignedNull("CUST_GRD");
			this.masterDataSet.setAssignedNull("CARD_PSWD");
			this.masterDataSet.setAssignedNull("PNT_AVL");
			this.masterDataSet.setAssignedNull("VIP_DISC_RATE");
			this.masterDataSet.setAssignedNull("EXT_VIP_DISC_RATE");
			this.masterDataSet.setAssignedNull("CUST_PSTD");
			this.masterDataSet.setAssignedNull("CUST_NAME");
			this.masterDataSet.setAssignedNull("CUST_PVN");
			this.masterDataSet.setAssignedNull("CUST_CTY");
			this.masterDataSet.setAssignedNull("CUST_DIST");
			this.masterDataSet.setAssignedNull("CUST_ADDR");
			this.masterDataSet.setAssignedNull("CUST_COM");
			this.masterDataSet.setAssignedNull("CUST_TEL_NUM");
			this.masterDataSet.setAssignedNull("CUST_MBL_NUM");
		}

	}

	// Fetches the retail price only when the key differs from the last one fetched.
	private void refreshPrice(BigDecimal priceKey) throws Exception {
		// The cache is keyed only on priceKey; a change of customer, owner or counter with the
		// same key reuses the previous price.
		if (!priceKey.equals(this.lastPriceKey)) {
			BigDecimal ownerId = this.custType.equals("ML") ? this.masterDataSet.getBigDecimal("OWNER_ID") : this.unitId;
			BigDecimal counterId = this.custType.equals("ML") ? this.masterDataSet.getBigDecimal("COUNTER_ID") : this.shopId;
			// Customers without an id are priced with type "PB", known customers with type "MB".
			String priceType = this.masterDataSet.isNull("CUST_ID") ? "PB" : "MB";
			VariantHolder priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();
			// priceValue is reset before the call, so after a failure it holds an empty PriceValue
			// rather than the price of the previous key.
			this.priceValue = new PriceValue();
			VariantHolder messageHolder = new VariantHolder();
			RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
			RetailPrice retailPrice = (RetailPrice)proxy.newStub(RetailPrice.class);
			if (!retailPrice.get(ownerId, counterId, priceType, priceKey, priceHolder, messageHolder)) {
				throw new Exception((String)messageHolder.value);
			}

			this.priceValue = (PriceValue)priceHolder.value;
		}

		// The key is recorded only after a successful lookup, because a failure throws before this
		// line and the next call with that key retries.
		this.lastPriceKey = priceKey;
	}


}
