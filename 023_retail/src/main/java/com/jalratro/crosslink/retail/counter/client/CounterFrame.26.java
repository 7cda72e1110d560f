package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.customer.document.client.CmaSimpleSelectDialog;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.PropertyListDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CounterFrame extends FunctionFrame {

	private SettleAction settleAction = new SettleAction();

	private CustomerOrderAction customerOrderAction = new CustomerOrderAction();

	private StorageDataSet payDataSet;

	private StorageDataSet billHeaderSet;

	private StorageDataSet uidDataSet;

	private StorageDataSet detailSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private StorageDataSet rlbTppDataSet;

	private StorageDataSet attributeDataSet;

	private JRadioButton cashRadio;

	private JRadioButton deliveryRadio;

	private JRadioButton bookingRadio;

	private JMenuItem menuItem;

	private JMenuItem altMenuItem;

	private JTextField inputField;

	private JCheckBox printCheckBox;

	private JRadioButton returnRadio;

	private JRadioButton returnRadio2;

	private StorageDataSet promotionDataSet2;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private BigDecimal shopId;

	private String billNum;

	private Date fiscalDate;

	private String counterMode = "SS";

	private boolean locAdopted = true;

	private boolean holdFlag = false;

	private boolean depositAccepted = false;

	private String cashierCode;

	private boolean editable = true;

	private boolean counterRequired = true;

	private boolean optionEnabled = false;

	private String optionText;

	private RoundUnit roundUnit = null;

	private PatternedCodeTable codeTable = null;

	private String channelType;

	private boolean brandEnabled = false;

	private String brandLevel2 = "";

	private String pointEncashFormula;

	private String optionCode;

	private boolean keypadEnabled = false;

	private boolean deviceReadyFlag = false;

	private String refundPayModes;

	private String counterCode;

	private String discountPayModeIds;

	private boolean retailBillGeneratedPrompt = false;

	private boolean cmaRequired = false;

	private boolean attrRequired = false;

	private RecordSet attrRecords;

	private RecordSet cancelSet = null;

	private RecordSet payModeRecords;

	private long timeOffset = 0L;

	private boolean stateFlag = false;

	private CashDrawer cashDrawer = null;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CounterFrame.class.getPackage().getName() + ".Res");

	private class SettleAction extends AbstractAction {

		private RecordSet detailSnapshot = null;

		private RecordSet paySnapshot = null;

		@Override
		public void actionPerformed(ActionEvent e) {
			// A second settle is ignored while a save is still in flight.
			if (!wireWorker.isIdle()) {
				return;
			}

			if (detailDataSet.getRowCount() == 0) {
				return;
			}

			boolean purExists = false;
			boolean bookingOnly = true;

			if (bookingRadio.isSelected()) {
				Variant v = new Variant();

				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					detailDataSet.getVariant("BKS_MODE", i, v);

					// bookingOnly holds while every line is blank or "BK". On the first other mode
					// the loop stops at an "RG" line and sets purExists; other modes keep the scan
					// going.
					if (bookingOnly && (v.isNull() || v.getString().length() == 0
							|| v.getString().equals("BK"))) {
						bookingOnly = true;
						continue;
					} else {
						bookingOnly = false;

						if (!v.isNull() && v.getString().equals("RG")) {
							purExists = true;
						} else {
							continue;
						}
					}

					break;
				}

				// Lines sold as "RG" under booking need a customer order, so the order dialog is
				// opened. Settling stops if it still leaves CUO_NUM null.
				if (purExists && masterDataSet.isNull("CUO_NUM")) {
					customerOrderAction.actionPerformed(new ActionEvent(customerOrderAction, 0,
							(String) customerOrderAction.getValue(Action.ACTION_COMMAND_KEY)));

					if (masterDataSet.isNull("CUO_NUM")) {
						return;
					}
				} else if (!purExists && masterDataSet.getString("CUO_NUM").equals("#")) {
					masterDataSet.setAssignedNull("CUO_NUM");
				}
			}

			BigDecimal amount = masterDataSet.getBigDecimal("TTL_PAY_VAL");

			BigDecimal advPayVal = masterDataSet.getBigDecimal("ADV_PAY_VAL");

			// On a return with an advance already paid, a negative total is clamped to zero so no
			// refund is paid out here.
			if (returnRadio2.isSelected() && advPayVal.compareTo(BigDecimal.ZERO) > 0
					&& amount.compareTo(BigDecimal.ZERO) < 0) {
				amount = BigDecimal.ZERO;
			}

			BigDecimal transferAmount = amount;
			BigDecimal payAmount1 = amount;
			BigDecimal payAmount2 = amount;

			// cashierCode is read as "rate1-rate2" or as one rate. Example: "0.3-0.5" on 100.00
			// gives payAmount1 30.00 and payAmount2 50.00. A blank code keeps the full amount, and
			// a rate that doesn't parse shows a message and aborts.
			if (bookingRadio.isSelected() && bookingOnly) {
				String[] rates = cashierCode.split("-");

				try {
					if (rates.length > 1) {
						payAmount1 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
						payAmount2 = transferAmount.multiply(new BigDecimal(rates[1])).setScale(2, BigDecimal.ROUND_HALF_UP);
					} else if (rates.length == 1) {
						if (rates[0].trim().length() == 0) {
							payAmount2 = transferAmount;
							payAmount1 = transferAmount;
						} else {
							payAmount1 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
							payAmount2 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
						}
					} else {
						payAmount2 = transferAmount;
						payAmount1 = transferAmount;
					}
				}
				catch (RuntimeException ex) {
					JOptionPane.showMessageDialog(CounterFrame.this,
							MessageFormat.format(resourceBundle.getString("MSG_RETAIL_SUBSCRIPTION_FORMULA_IS_VALID"),
									cashierCode), getTitle(), 0);
					return;
				}

			}

			// The CMA fields are cleared on every settle and then refilled. One match is applied
			// directly, several open a chooser, and cancelling the chooser aborts.
			if (cmaRequired) {
				masterDataSet.setAssignedNull("CMA_UNIT_ID");
				masterDataSet.setAssignedNull("CMA_NUM");

				if (cancelSet != null && !masterDataSet.isNull("CUST_ID")) {
					RecordSet selectedCmaSet = new RecordSet(cancelSet.getFormat());

					selectedCmaSet.setTrace(false);

					Record record;
					Date date = new Date(new Date().getTime() - timeOffset);
					SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");

					for (int i = 0; i < cancelSet.recordCount(); i++) {
						record = cancelSet.getRecord(i);

						// Time windows are compared as "HHmmss" strings, so only the time of day
						// counts. The current time is corrected by timeOffset, and a null bound
						// leaves that side open.
						if ((record.getField("FROM_TIME").isNull() || sdf.format(record.getField("FROM_TIME").getTime())
								.compareTo(sdf.format(date)) <= 0)
								&& (record.getField("TO_TIME").isNull() || sdf.format(record.getField("TO_TIME").getTime())
										.compareTo(sdf.format(date)) >= 0)
								&& (record.getField("CUST_LMT").getString().equals("A")
										|| record.getField("CUST_LMT").getString().equals("G")
										&& masterDataSet.getString("CUST_GRD").equals(record.getField("CUST_GRD").getString())
										|| record.getField("CUST_LMT").getString().equals("I")
										&& validateCustomer(masterDataSet.getBigDecimal("CUST_ID"),
												masterDataSet.getBigDecimal("CUST_OWNER_ID"), record.getField("RETAILER_ID").getNumber(),
												record.getField("CMA_NUM").getString()))) {
							selectedCmaSet.append((Record) record.clone());
						}
					}

					if (selectedCmaSet.recordCount() == 1) {
						masterDataSet.setBigDecimal("CMA_UNIT_ID", selectedCmaSet.getRecord(0).getField("RETAILER_ID").getNumber());
						masterDataSet.setString("CMA_NUM", selectedCmaSet.getRecord(0).getField("CMA_NUM").getString());
					} else if (selectedCmaSet.recordCount() > 1) {
						Object result = CmaSimpleSelectDialog.select(CounterFrame.this, selectedCmaSet);

						if (result == null) {
							return;
						}

						masterDataSet.setBigDecimal("CMA_UNIT_ID", (BigDecimal) ((Object[]) result)[0]);
						masterDataSet.setString("CMA_NUM", (String) ((Object[]) result)[1]);
					}
				}
			}

			// Attributes are asked for only when no customer is attached. Rows the dialog no
			// longer returns are deleted, changed values are updated, and the remaining returned
			// types are inserted as new rows.
			if (attrRequired && attrRecords != null && attrRecords.recordCount() > 0 && masterDataSet.isNull("CUST_ID")) {
				RecordSet attrRecords2 = new RecordSet();

				DataSetHelper.saveToRecordSet(attributeDataSet, attrRecords2, true, null);

				if (!PropertyListDialog.show(CounterFrame.this, DataModel.getDefault().getCaption("RLB_CII"),
						attrRecords, attrRecords2, true, null)) {
					return;
				}

				String attrVal;
				int n;

				attributeDataSet.first();

				// next() is called only when the row is kept, because deleteRow already moves onto
				// the following row.
				while (attributeDataSet.inBounds()) {
					if ((n = attrRecords2.locate(0, "ATTR_TYPE",
							attributeDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
						attrVal = attrRecords2.getRecord(n).getField("ATTR_VAL").getString();

						if (!attributeDataSet.getString("ATTR_VAL").equals(attrVal)) {
							attributeDataSet.setString("ATTR_VAL", attrVal);
						}

						attrRecords2.delete(n);

						attributeDataSet.next();
					} else {
						attributeDataSet.deleteRow();
					}
				}

				for (int i = 0; i < attrRecords2.recordCount(); i++) {
					attributeDataSet.insertRow(false);

					attributeDataSet.setString("ATTR_TYPE", attrRecords2.getRecord(i).getField("ATTR_TYPE").getString());

					attributeDataSet.setString("ATTR_VAL", attrRecords2.getRecord(i).getField("ATTR_VAL").getString());

					attributeDataSet.post();
				}
			}

			if (!runInlets("beforeSettle")) {
				return;
			}

			Map context = new HashMap();

			context.put("PNT_ENC_FML", pointEncashFormula);
			context.put("CUST_GRD", masterDataSet.getString("CUST_GRD"));
			context.put("DATE_TYPE", masterDataSet.getString("DATE_TYPE"));

			if (!masterDataSet.isNull("CUST_ID")) {
				context.put("CUST_ID", masterDataSet.getBigDecimal("CUST_ID"));
			}

			if (!masterDataSet.isNull("CUST_OWNER_ID")) {
				context.put("CUST_OWNER_ID", masterDataSet.getBigDecimal("CUST_OWNER_ID"));
			}

			if (!masterDataSet.isNull("CARD_NUM") && masterDataSet.getString("CARD_NUM").length() > 0) {
				context.put("CUST_CARD_NUM", masterDataSet.getString("CARD_NUM"));

				if (masterDataSet.getString("CARD_PSWD").length() > 0) {
					context.put("CUST_CARD_PSWD", masterDataSet.getString("CARD_PSWD"));
				}
			}

			if (!masterDataSet.isNull("DA_ID")) {
				context.put("CUST_DA_ID", masterDataSet.getBigDecimal("DA_ID"));
			}

			context.put("PNT_ACPT", holdFlag && !masterDataSet.isNull("CUST_ID"));

			context.put("DEP_ACPT", depositAccepted);

			context.put("EGC_ACPT", depositAccepted && transferAmount.compareTo(BigDecimal.ZERO) > 0);

			// A positive amount with promotions excludes the counterCode pay modes, and a negative
			// amount excludes refundPayModes.
			if (transferAmount.compareTo(BigDecimal.ZERO) > 0 && promotionDataSet2.getRowCount() > 0) {
				context.put("EX_PAY_MODES", counterCode);
			} else if (transferAmount.compareTo(BigDecimal.ZERO) < 0) {
				context.put("EX_PAY_MODES", refundPayModes);
			}

			// Line values are summed per brand at the level set by brandLevel2: "SH" shop, "MB"
			// main, otherwise plain brand. They are passed as "a;b" and "a=v;b=v".
			if (brandEnabled) {
				Map brandValues = new HashMap();
				Variant v = new Variant();
				String key;
				BigDecimal currentVal;

				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					detailDataSet.getVariant(brandLevel2.equalsIgnoreCase("SH") ? "SHOP_BRAND_ID"
							: brandLevel2.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID" : "BRAND_ID", i, v);

					key = v.getString();

					currentVal = (BigDecimal) brandValues.get(key);

					detailDataSet.getVariant("VAL", i, v);

					if (currentVal == null) {
						currentVal = v.getBigDecimal();
					} else {
						currentVal = currentVal.add(v.getBigDecimal());
					}

					brandValues.put(key, currentVal);
				}

				String brandList = "";
				String brandValuesString = "";

				for (Iterator it = brandValues.keySet().iterator(); it.hasNext();) {
					key = (String) it.next();
					if (brandList.length() > 0) {
						brandList += ';';
					}
					if (brandValuesString.length() > 0) {
						brandValuesString += ';';
					}
					brandList += key;
					brandValuesString += key + "=" + brandValues.get(key);
				}

				context.put("BRAND_LIST", brandList);
				context.put("BRAND_VALUES", brandValuesString);
			}

			context.put("KEYPAD_ENABLED", keypadEnabled);

			if (!masterDataSet.isNull("SL_RLB_NUM")) {
				context.put("SL_DOC_TYPE", "RLB");
				context.put("SL_DOC_UNIT_ID", masterDataSet.getBigDecimal("SL_SHOP_ID"));
				context.put("SL_DOC_NUM", masterDataSet.getString("SL_RLB_NUM"));
			}

			if (!masterDataSet.isNull("BK_RLB_NUM")) {
				context.put("BK_DOC_TYPE", "RLB");
				context.put("BK_DOC_UNIT_ID", masterDataSet.getBigDecimal("SHOP_ID"));
				context.put("BK_DOC_NUM", masterDataSet.getString("BK_RLB_NUM"));
			}

			context.put("OP_ENTER", "COUNTER");

			context.put("DETAIL_DS", detailDataSet);

			// When the pay dialog is cancelled, nothing has been changed on the master yet except
			// the CMA, attribute and CUO_NUM steps above.
			if (!DocPayDialog.settle(CounterFrame.this, shopId, transferAmount, payAmount2, payAmount1, context, payModeRecords,
					payDataSet)) {
				refreshCustomerDisplay();
				return;
			}

			if (masterDataSet.getString("APV_REQD").length() == 0) {
				masterDataSet.setString("APV_REQD", "F");
			}

			masterDataSet.setString("PROGRESS", "EX");
			masterDataSet.setBigDecimal("SHOP_ID", shopId);
			masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate.getTime()));

			masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

			// In "ML" mode without a required counter, the master takes its counter from the
			// current detail row.
			if (counterMode.equals("ML") && !counterRequired && !detailDataSet.isEmpty()) {
				masterDataSet.setBigDecimal("COUNTER_ID", detailDataSet.getBigDecimal("COUNTER_ID"));
			}

			masterDataSet.setString("SHOP_TYPE", counterMode);

			masterDataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));

			masterDataSet.setString("CUST_VALD", "F");

			// RLB_KIND is "B" only for cash and booking sales; returns and deliveries are "S".
			if (!returnRadio2.isSelected() && !returnRadio.isSelected() && !deliveryRadio.isSelected()) {
				masterDataSet.setString("RLB_KIND", "B");
			} else {
				masterDataSet.setString("RLB_KIND", "S");
			}

			if (returnRadio2.isSelected() || returnRadio.isSelected()) {
				if (!editable && !deviceReadyFlag) {
					masterDataSet.setAssignedNull("SL_RLB_NUM");
					masterDataSet.setAssignedNull("BK_RLB_NUM");
				}
			} else if (bookingRadio.isSelected()) {
				masterDataSet.setAssignedNull("SL_RLB_NUM");
				masterDataSet.setAssignedNull("BK_RLB_NUM");
			} else if (deliveryRadio.isSelected()) {
				masterDataSet.setAssignedNull("SL_RLB_NUM");
			} else if (cashRadio.isSelected()) {
				masterDataSet.setAssignedNull("SL_RLB_NUM");
			}

			final BigDecimal maxLineNum = payDataSet.getBigDecimal("MAX_LINE_NUM");

			BigDecimal ttlPayVal = masterDataSet.getBigDecimal("DDT_PAY_VAL");
			BigDecimal excess = BigDecimal.ZERO;
			BigDecimal currentRate = BigDecimal.ONE;

			// Bill-header pays are scaled only when the deduction and the advance have the same
			// sign. Example: advance 100 and deduction 30 give rate (100-30)/100 = 0.7000, and
			// excess starts at 30.
			if (billHeaderSet.getRowCount() > 0 && ttlPayVal.signum() * advPayVal.signum() > 0) {
				currentRate = advPayVal.subtract(ttlPayVal).divide(advPayVal, 4, BigDecimal.ROUND_HALF_UP);
				excess = ttlPayVal;
			}

			for (billHeaderSet.first(); billHeaderSet.inBounds(); billHeaderSet.next()) {

				payDataSet.insertRow(false);

				billHeaderSet.copyTo(payDataSet);

				if (currentRate.compareTo(BigDecimal.ONE) != 0) {
					final BigDecimal orgPayVal = payDataSet.getBigDecimal("ORG_PAY_VAL");

					BigDecimal currentPayVal = payDataSet.getBigDecimal("PAY_VAL");

					// Each header row's rate is scaled and its value recomputed from ORG_PAY_VAL.
					// Excess is lowered by how much each value dropped, so what is left is the
					// rounding gap.
					BigDecimal nextExchRate = payDataSet.getBigDecimal("EXCH_RATE").multiply(currentRate).setScale(4,
							BigDecimal.ROUND_HALF_UP);

					BigDecimal nextPayVal = orgPayVal.multiply(nextExchRate).setScale(2, BigDecimal.ROUND_HALF_UP);

					payDataSet.setBigDecimal("EXCH_RATE", nextExchRate);

					payDataSet.setBigDecimal("PAY_VAL", nextPayVal);

					excess = excess.subtract(currentPayVal.subtract(nextPayVal));
				}

				// LINE_NUM is MAX_LINE_NUM + 1 as read from the inserted row, so it depends on
				// that calculated field updating after each post.
				payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

				payDataSet.post();
			}

			// Any gap left is taken off the pay row on which the cursor stands after the loop. Its
			// rate is rederived unless its original value is zero, which avoids dividing by zero.
			if (excess.compareTo(BigDecimal.ZERO) != 0) {
				payDataSet.setBigDecimal("PAY_VAL", payDataSet.getBigDecimal("PAY_VAL").subtract(excess));

				if (payDataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0) {
					payDataSet.setBigDecimal("EXCH_RATE",
							payDataSet.getBigDecimal("PAY_VAL").divide(payDataSet.getBigDecimal("ORG_PAY_VAL"), 4,
									BigDecimal.ROUND_HALF_UP));
				}

				payDataSet.post();
			}

			masterDataSet.post();

			detailDataSet.post();

			uidDataSet.post();

			detailSet.post();

			attributeDataSet.post();

			rlbTppDataSet.post();

			// Promotion links are rebuilt from scratch. A row is added for each detail line that a
			// promotion matches, and locate on (LINE_NUM, TPP_UNIT_ID, TPP_NUM) keeps duplicates
			// out.
			rlbTppDataSet.deleteAllRows();

			DataRow dataRow = new DataRow(rlbTppDataSet, new String[] { "LINE_NUM", "TPP_UNIT_ID", "TPP_NUM" });

			for (promotionDataSet2.first(); promotionDataSet2.inBounds(); promotionDataSet2.next()) {
				dataRow.setBigDecimal("TPP_UNIT_ID", promotionDataSet2.getBigDecimal("RETAILER_ID"));
				dataRow.setString("TPP_NUM", promotionDataSet2.getString("TPP_NUM"));

				for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
					// For non-"PS" lines the product codes, the discount-rate limit for the
					// promotion kind and the special offer must all match. "PS" lines need only a
					// current quantity of at least one and a PS_CODE match.
					if (matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PROD_CODE"),
							promotionDataSet2.getString("EX_PROD_CODE"))
							&& (promotionDataSet2.getString("TPP_KIND").equals("S")
									&& detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE")
											.compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0
									|| promotionDataSet2.getString("TPP_KIND").equals("W")
											&& detailDataSet
													.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")
													.compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0)
							&& (promotionDataSet2.getString("SPEC_OFR").length() == 0
									|| promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
							&& !detailDataSet.getString("RT_MODE").equals("PS")
							|| detailDataSet.getString("RT_MODE").equals("PS")
									&& promotionDataSet2.getBigDecimal("CUR_PS_QTY").compareTo(BigDecimal.ONE) >= 0
									&& matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PS_CODE"), "")) {

						dataRow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));

						if (!rlbTppDataSet.locate(dataRow, 32)) {
							rlbTppDataSet.insertRow(false);

							dataRow.copyTo(rlbTppDataSet);

							rlbTppDataSet.setString("TPP_NAME", promotionDataSet2.getString("TPP_NAME"));

							if (promotionDataSet2.getString("ACT_FML").equals("*")) {
								BigDecimal tppUnitId = promotionDataSet2.getBigDecimal("RETAILER_ID");

								String tppNum = promotionDataSet2.getString("TPP_NUM");

								String actCode = findGroupKey(tppUnitId, tppNum);

								rlbTppDataSet.setString("ACT_CODE", actCode);
							}

							rlbTppDataSet.post();
						}
					}
				}
			}

			detailSnapshot = null;

			paySnapshot = null;

			BigDecimal originalSettledVal = masterDataSet.getBigDecimal("TTL_VAL");

			BigDecimal cancelledVal = BigDecimal.ZERO;

			// Discount pay modes are matched by looking for "id;" inside discountPayModeIds, so
			// every id in that string needs a trailing ';'. A zero TTL_VAL skips this block, which
			// guards the ratio division below.
			if (originalSettledVal.compareTo(BigDecimal.ZERO) != 0 && discountPayModeIds.length() > 0) {
				for (payDataSet.first(); payDataSet.inBounds(); payDataSet.next()) {
					if (discountPayModeIds.indexOf(payDataSet.getBigDecimal("PAY_MODE_ID").toString() + ';') >= 0) {
						if (paySnapshot == null) {
							paySnapshot = new RecordSet();
							DataSetHelper.saveToRecordSet(payDataSet, paySnapshot, true, null);
						}

						cancelledVal = cancelledVal.add(payDataSet.getBigDecimal("PAY_VAL"));

						payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet.getBigDecimal("PAY_VAL"));

						payDataSet.setBigDecimal("EXCH_RATE", BigDecimal.ZERO);

						payDataSet.setBigDecimal("PAY_VAL", BigDecimal.ZERO);

						payDataSet.post();
					}

				}
			}

			// Cancelled discount value is spread over the detail lines pro rata. Example: TTL_VAL
			// 200 with 20 cancelled gives ratio (200-20)/200 = 0.9000, and each final price is
			// multiplied by it.
			if (cancelledVal.compareTo(BigDecimal.ZERO) != 0) {
				detailSnapshot = new RecordSet();

				DataSetHelper.saveToRecordSet(detailDataSet, detailSnapshot, true, null);

				final BigDecimal ratio = originalSettledVal.subtract(cancelledVal).divide(originalSettledVal, 4,
						BigDecimal.ROUND_HALF_UP);

				BigDecimal totalVal = BigDecimal.ZERO;

				long internalRow = -1;

				for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
					if (detailDataSet.getBigDecimal("VAL").compareTo(BigDecimal.ZERO) != 0) {
						detailDataSet.setBigDecimal("FNL_PRICE",
								detailDataSet.getBigDecimal("FNL_PRICE").multiply(ratio).setScale(4, BigDecimal.ROUND_HALF_UP));

						detailDataSet.setBigDecimal("DISC_RATE",
								detailDataSet.getBigDecimal("FNL_PRICE").divide(detailDataSet.getBigDecimal("UNIT_PRICE"), 4,
										BigDecimal.ROUND_HALF_UP));

						BigDecimal val = detailDataSet.getBigDecimal("FNL_PRICE").multiply(detailDataSet.getBigDecimal("QTY"));

						if (roundUnit != null) {
							val = roundUnit.round(val);
						}

						detailDataSet.setBigDecimal("VAL", val);

						detailDataSet.post();

						totalVal = totalVal.add(detailDataSet.getBigDecimal("VAL"));

						internalRow = detailDataSet.getInternalRow();
					}
				}

				// Rounding from the ratio and from roundUnit can leave the total off from TTL_VAL
				// minus the cancelled value. The gap goes onto the last line with a non-zero
				// value, and its price and discount rate are rederived from that.
				BigDecimal difference = originalSettledVal.subtract(cancelledVal).subtract(totalVal);

				if (difference.compareTo(BigDecimal.ZERO) != 0 && internalRow >= 0) {
					detailDataSet.goToInternalRow(internalRow);

					detailDataSet.setBigDecimal("VAL", detailDataSet.getBigDecimal("VAL").add(difference));

					detailDataSet.setBigDecimal("FNL_PRICE",
							detailDataSet.getBigDecimal("VAL").divide(detailDataSet.getBigDecimal("QTY"), BigDecimal.ROUND_HALF_UP));

					detailDataSet.setBigDecimal("DISC_RATE",
							detailDataSet.getBigDecimal("FNL_PRICE").divide(detailDataSet.getBigDecimal("UNIT_PRICE"),
									BigDecimal.ROUND_HALF_UP));

					detailDataSet.post();
				}
			}

			// The delta order (master, detail, pay, uid, bill, attribute, promotion) is the one
			// add and modify receive. The hook expects results in the same order.
			final DeltaRecordSet[] deltas = new DeltaRecordSet[7];

			for (int i = 0; i < deltas.length; i++) {
				deltas[i] = new DeltaRecordSet();
			}

			DataSetHelper.saveToDeltaRecordSet(masterDataSet, deltas[0], false, false);

			DataSetHelper.saveToDeltaRecordSet(detailDataSet, deltas[1], false, false);

			DataSetHelper.saveToDeltaRecordSet(payDataSet, deltas[2], false, false);

			DataSetHelper.saveToDeltaRecordSet(uidDataSet, deltas[3], false, false);

			DataSetHelper.saveToDeltaRecordSet(detailSet, deltas[4], false, false);

			DataSetHelper.saveToDeltaRecordSet(attributeDataSet, deltas[5], false, false);

			DataSetHelper.saveToDeltaRecordSet(rlbTppDataSet, deltas[6], false, false);

			// A RLB_NUM that is present and not "*" means a saved bill, so it is modified.
			// Otherwise it is added and the new number is read from the key.
			final boolean modifying = !masterDataSet.isNull("RLB_NUM") && !masterDataSet.getString("RLB_NUM").equals("*");

			if (modifying) {
				billNum = masterDataSet.getString("RLB_NUM");
			}

			wireWorker.setWorker(new WireWorker.Worker() {

				@Override
				public Object work() throws Throwable {
					RetailBill proxy = (RetailBill) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(RetailBill.class);

					VariantHolder message = new VariantHolder();

					VariantHolder result = new VariantHolder();

					VariantHolder key = new VariantHolder();

					if (modifying) {
						if (!proxy.modify(new Object[] { shopId, billNum }, deltas, key, result, message)) {
							throw new Exception((String) message.value);
						}
					} else {
						if (!proxy.add(null, deltas, key, result, message)) {
							throw new Exception((String) message.value);
						}

						billNum = (String) ((Object[]) key.value)[1];
					}

					return result.value;

				}

			});

			wireWorker.setHook(new WireWorker.Hook() {

				@Override
				public void hook(Object result) {
					// Server results are backfilled in the order they were sent, and then the
					// changes are merged so the sets read as saved.
					DeltaRecordSet masterDeltas = ((DeltaRecordSet[]) result)[0];
					DeltaRecordSet detailDeltas = ((DeltaRecordSet[]) result)[1];
					DeltaRecordSet payDeltas = ((DeltaRecordSet[]) result)[2];
					DeltaRecordSet uidDeltas = ((DeltaRecordSet[]) result)[3];
					DeltaRecordSet billDeltas = ((DeltaRecordSet[]) result)[4];
					DeltaRecordSet attrDeltas = ((DeltaRecordSet[]) result)[5];
					DeltaRecordSet tppDeltas = ((DeltaRecordSet[]) result)[6];

					DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, masterDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(detailDataSet, detailDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(payDataSet, payDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(uidDataSet, uidDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(detailSet, billDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(attributeDataSet, attrDeltas);

					DataSetHelper.backfillFromDeltaRecordSet(rlbTppDataSet, tppDeltas);

					masterDataSet.setString("RLB_NUM", billNum);

					masterDataSet.mergeChanges(true);

					detailDataSet.mergeChanges(true);

					payDataSet.mergeChanges(true);

					uidDataSet.mergeChanges(true);

					detailSet.mergeChanges(true);

					attributeDataSet.mergeChanges(true);

					rlbTppDataSet.mergeChanges(true);

					if (cashDrawer != null) {
						try {
							if (!cashDrawer.open()) {
								throw new Exception(resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"));
							}
						} catch (Throwable e) {
							JOptionPane.showMessageDialog(CounterFrame.this, e.getMessage(), getTitle(), 0);
						}
					}

					if (retailBillGeneratedPrompt) {
						JOptionPane.showMessageDialog(CounterFrame.this,
								MessageFormat.format(resourceBundle.getString("MSG_RLB_GENERATED_PROMPT"),
										masterDataSet.getString("RLB_NUM")),
								getTitle(), 1);
					}

					if (printCheckBox.isSelected()) {
						printBill();
					}

					// Errors thrown by "settle" inlets are swallowed so that resetOrder always
					// runs after a save succeeds.
					try {
						runInlets("settle");
					} catch (Throwable e) {
					}

					resetOrder();
				}

			});

			wireWorker.setCleaner(new WireWorker.Cleaner() {

				@Override
				public void clean() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					wireWorker.setCleaner(null);

					if (!billHeaderSet.isEmpty()) {
						// Clean-up runs after every attempt, including a failed one. Pay rows
						// numbered above the MAX_LINE_NUM captured before posting are the
						// bill-header rows added here, so removing them lets the retried settle
						// add them again without duplicates.
						for (payDataSet.first(); payDataSet.inBounds();) {
							if (payDataSet.getBigDecimal("LINE_NUM").compareTo(maxLineNum) > 0) {
								payDataSet.deleteRow();
								continue;
							}

							payDataSet.next();
						}
					}

					// An empty detail set means resetOrder has run in the success hook. Any other
					// state is an unsaved order: its pre-discount values are restored and settling
					// starts again on a later event-queue turn.
					if (!detailDataSet.isEmpty()) {
						// An empty bill number is set back to "*", the marker that sends the next
						// settle down the add path and not modify.
						if (masterDataSet.getString("RLB_NUM").length() == 0) {
							masterDataSet.setString("RLB_NUM", "*");
						}

						// Detail rows are restored by LINE_NUM from the snapshot taken before
						// discount pay modes were spread over prices, so a retry doesn't scale
						// prices twice.
						if (detailSnapshot != null) {
							DataRow dataRow = new DataRow(detailDataSet, "LINE_NUM");

							for (int i = 0; i < detailSnapshot.recordCount(); i++) {
								dataRow.setBigDecimal("LINE_NUM", detailSnapshot.getRecord(i).getField("LINE_NUM").getNumber());

								if (detailDataSet.locate(dataRow, 32)) {
									DataSetHelper.loadRowFromRecord(detailDataSet, detailSnapshot.getRecord(i), true);
								}
							}

							detailDataSet.first();
						}

						// Pay rows zeroed for discount pay modes get their value, original value
						// and rate back from the snapshot in the same way.
						if (paySnapshot != null) {
							DataRow dataRow = new DataRow(payDataSet, "LINE_NUM");

							for (int i = 0; i < paySnapshot.recordCount(); i++) {
								dataRow.setBigDecimal("LINE_NUM", paySnapshot.getRecord(i).getField("LINE_NUM").getNumber());

								if (payDataSet.locate(dataRow, 32)) {
									DataSetHelper.loadRowFromRecord(payDataSet, paySnapshot.getRecord(i), true);
								}
							}

							payDataSet.first();
						}

						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								settleAction.actionPerformed(new ActionEvent(settleAction, 0,
										(String) settleAction.getValue(Action.ACTION_COMMAND_KEY)));
							}

						});
					}
				}

			});

			wireWorker.start();
		}
	}
}
