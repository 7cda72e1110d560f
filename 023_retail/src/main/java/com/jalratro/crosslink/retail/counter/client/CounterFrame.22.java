package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
	private SettleAction settleAction = new SettleAction();

	private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();

	private StorageDataSet detailDataSet;

	private JRadioButton cashRadio;

	private JRadioButton deliveryRadio;

	private JRadioButton bookingRadio;

	private JCheckBox optionCheckBox1;

	private JCheckBox locLockedCheckBox;

	private JCheckBox counterCheck;

	private JMenuItem menuItem;

	private JPanel sellerPanel;

	private JPanel counterPanel;

	private JPanel bksModePanel2;

	private JPanel bksModePanel;

	private JButton clearButton;

	private JTextField inputField2;

	private JdbTextField sellerField;

	private JLabel infoLabel;

	private JdbTextField discountTextField;

	private JdbTextField counterField;

	private JRadioButton returnRadio;

	private JRadioButton returnRadio2;

	private JButton actionButton;

	private JPanel attrPanel;

	private JComboBox attr1Combo;

	private JComboBox attr2Combo;

	private JComboBox statusCombo;

	private BigDecimal shopId;

	private String counterMode = "SS";

	private boolean uidAdopted = true;

	private boolean locAdopted = true;

	private boolean sellerEnabled = true;

	private boolean allowAnySlNum = true;

	private boolean docUidEnabled = true;

	private boolean dirtyFlag = false;

	private boolean allowMissingPrice = false;

	private boolean giftFlag = false;

	private String currentKey;

	private PatternedCodeTable codeTable = null;

	private String lastCode;

	private boolean keypadEnabled = false;

	private boolean allLocked = true;

	private BigDecimal[] adjustLimitValues = null;

	private Record currentProduct; // Retrieved product info

	private String currentProdUid;

	private PriceValue priceValue;

	private Record counterRecord;

	private Record locationRecord;

	private Record sellerRecord;

	private RecordSet detailSet2;

	private RecordFormat billFormat = new RecordFormat("@");

	private RecordFormat recordFormat = new RecordFormat("@");

	private RecordFormat sellerFormat = new RecordFormat("@");

	private Pattern barcodePattern;

	private ArrayList<Pattern> patternList = null;

	private ArrayList<String> codeList = null;

	private ArrayList<String> keyList = new ArrayList<String>();

	private String extendedColumnsKey;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(new StringBuilder(CounterFrame.class.getPackage()
					.getName()).append(".Res").toString());

	/**
	 * Enter in the product-code field. Empty input settles the bill when settling is allowed; a
	 * leading "+", "-" or "=" changes the quantity of the current detail line; anything else is
	 * read as a suite barcode or as one or more product codes.
	 */
	private class ProdCodeInputFieldKeyAdapter extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				String str = inputField2.getText().trim();

				if (str.length() == 0 && settleAction.isEnabled()) {
					settleAction.actionPerformed(new ActionEvent(
							settleAction,
							0,
							(String) settleAction.getValue(Action.ACTION_COMMAND_KEY)));
					return;
				}

				if (str.length() == 0) {
					return;
				}

				Record[] billRecords = new Record[0];

				RecordSet[] recordSets2 = new RecordSet[0];

				boolean changePrice = false;

				if (str.startsWith("+") || str.startsWith("-")
						|| str.startsWith("=")) {// Modify quantities
					// The text after the sign is rounded half-up to the line's QTY_DIGIT scale,
					// and anything that is not a number ends the handler quietly.
					BigDecimal qty = BigDecimal.ZERO;

					try {
						qty = new BigDecimal(str.substring(1)).setScale(
								detailDataSet.getBigDecimal("QTY_DIGIT")
										.intValue(), BigDecimal.ROUND_HALF_UP);
					} catch (Exception ex) {
						return;
					}

					changePrice = true;

					if (str.startsWith("-")) {
						qty = qty.negate();
					} else if (str.startsWith("=")) {
						// "=" sets an absolute quantity, so it becomes the difference from the
						// current QTY: QTY 3 with "=5" gives a delta of 2.
						qty = qty.subtract(detailDataSet.getBigDecimal("QTY"));
					}

					// Rejects a change that would flip the sign of the current line, e.g. QTY 2
					// with "-3" gives (2-3)*2 = -2 < 0. Landing exactly on zero passes and later
					// deletes the line.
					if (detailDataSet
							.getBigDecimal("QTY")
							.add(qty)
							.multiply(detailDataSet.getBigDecimal("QTY"))
							.compareTo(BigDecimal.ZERO) < 0) {
						JOptionPane
								.showMessageDialog(
										CounterFrame.this,
										resourceBundle
												.getString("MSG_INVALID_PRODUCT_QUANTITY"),
										getTitle(), 0);

						return;
					}

					// Checked only after the sign test above, so that test reads the current row
					// even when the data set is empty.
					if (detailDataSet.rowCount() == 0
							|| qty.compareTo(BigDecimal.ZERO) == 0) {
						return;
					}

					// Lines that carry unique item ids keep their quantity and are never changed
					// through this shortcut.
					if ((uidAdopted || docUidEnabled)
							&& BoolStr.getBoolean(detailDataSet
									.getString("UID_ADOPTED"))) {
						return; // do not modify quantity for UID mode
					}

					// Clamps the delta by bill kind. For cash and return bills without
					// allowAnySlNum, a result above zero is pulled back to -QTY. For booking and
					// delivery, and for returnRadio2 without allowAnySlNum, a result below zero is
					// pulled back the same way. In each case the line ends at zero.
					if (!returnRadio2.isSelected()) {
						if (!bookingRadio.isSelected()
								&& !deliveryRadio.isSelected()) {
							if (returnRadio.isSelected()
									|| cashRadio.isSelected()) {
								if (!allowAnySlNum
										&& detailDataSet.getBigDecimal("QTY")
												.add(qty)
												.compareTo(BigDecimal.ZERO) > 0) {
									qty = detailDataSet.getBigDecimal("QTY")
											.negate();
								}
							}
						} else {
							if (detailDataSet.getBigDecimal("QTY").add(qty)
									.compareTo(BigDecimal.ZERO) < 0) {
								qty = detailDataSet.getBigDecimal("QTY")
										.negate();
							}
						}
					} else {
						if (!allowAnySlNum
								&& detailDataSet.getBigDecimal("QTY").add(qty)
										.compareTo(BigDecimal.ZERO) < 0) {
							qty = detailDataSet.getBigDecimal("QTY").negate();
						}
					}

					// After clamping there may be nothing left to apply, so the input is cleared
					// and nothing is added.
					if (qty.compareTo(BigDecimal.ZERO) == 0) {
						inputField2.setText("");

						inputField2.requestFocusInWindow();

						return;
					}

					DataRow dataRow = new DataRow(detailDataSet);

					detailDataSet.getDataRow(dataRow);

					// Except in "MP" mode, the delta is split into unit lines plus one fractional
					// remainder. For example, -2.5 gives wholeQty -0.5, len 2+1 = 3 and quantities
					// -1, -1, -0.5. In "MP" mode one record carries the whole delta.
					if (!dataRow.getString("RT_MODE").equals("MP")) {
						BigDecimal wholeQty = qty.subtract(new BigDecimal(qty
								.intValue()));

						int len = Math.abs(qty.intValue())
								+ (wholeQty.compareTo(BigDecimal.ZERO) == 0 ? 0
										: 1);

						billRecords = new Record[len];

						recordSets2 = new RecordSet[len];

						for (int i = 0; i < billRecords.length; i++) {
							Record tmpRecord = new Record(billFormat);

							billRecords[i] = tmpRecord;

							DataSetHelper.saveRowToRecord(dataRow, tmpRecord);

							// LINE_NUM is cleared so each split record gets a new line number
							// below, while the other copied fields keep the source row's values.
							tmpRecord.getField("LINE_NUM").clear();

							BigDecimal xPrice = tmpRecord.getField(
									"ORG_UNIT_PRICE").getNumber();

							BigDecimal xRate = tmpRecord.getField(
									"ORG_DISC_RATE").getNumber();

							BigDecimal yPrice = tmpRecord.getField(
									"ORG_FNL_PRICE").getNumber();

							// Prices are reset to the row's ORG_* values, and the VIP, single and
							// whole discount rates all start at the original rate.
							tmpRecord.getField("UNIT_PRICE")
									.setNumber(xPrice);

							tmpRecord.getField("DISC_RATE").setNumber(xRate);

							tmpRecord.getField("FNL_PRICE").setNumber(yPrice);

							tmpRecord.getField("VIP_DISC_RATE").setNumber(xRate);

							tmpRecord.getField("SGL_DISC_RATE").setNumber(xRate);

							tmpRecord.getField("WHL_DISC_RATE").setNumber(xRate);

							// Only a negative delta on a "PS" line keeps "PS". Every other split
							// line is "NM".
							if (dataRow.getString("RT_MODE").equals("PS")
									&& qty.compareTo(BigDecimal.ZERO) < 0) {
								tmpRecord.getField("RT_MODE").setString("PS");
							} else {
								tmpRecord.getField("RT_MODE").setString("NM");
							}

							tmpRecord.getField("GROUP_ID").setNumber(
									Global.GLOBAL_ID);

							tmpRecord
									.getField("QTY")
									.setNumber(
											i == (billRecords.length - 1)
													&& wholeQty.compareTo(BigDecimal.ZERO) != 0 ? wholeQty
													: (qty.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE
															: BigDecimal.ONE
																	.negate()));
						}
					} else {
						billRecords = new Record[1];

						Record tmpRecord = new Record(billFormat);

						billRecords[0] = tmpRecord;

						DataSetHelper.saveRowToRecord(dataRow, tmpRecord);

						tmpRecord.getField("QTY").setNumber(qty);

						recordSets2 = new RecordSet[1];
					}
				}

				// adjustLimits runs only for new entries, never for quantity changes.
				if (!changePrice) {
					adjustLimits();
				}

				boolean isEntered = false;

				if (!changePrice) {
					String inputStr = inputField2.getText().trim();

					// A suite barcode is resolved first. When the pattern matches, the
					// product-code path below is skipped.
					if (barcodePattern.matcher(inputStr).matches()) { // Get
																		// suites
																		// first
						isEntered = true;

						RetailSuite remote = (RetailSuite) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(RetailSuite.class);

						VariantHolder holder = new VariantHolder();

						holder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), new RecordSet() };

						VariantHolder error = new VariantHolder();

						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						try {
							if (!remote.get(inputStr, holder, error)) {
								throw new Exception((String) error.value);
							}

							// Record 0 of result set 0 is the suite header. It must have status
							// "A", and it must belong to the owner or to a unit in the joined
							// hierarchy; otherwise it is rejected as an invalid object.
							Record tsuRecord = (((RecordSet[]) holder.value)[0])
									.getRecord(0);

							BigDecimal retailerId = tsuRecord.getField(
									"RETAILER_ID").getNumber();

							String unitHierId = tsuRecord.getField(
									"UNIT_HIER_ID").getString();

							String status = tsuRecord.getField("TSU_STATUS")
									.getString();

							boolean unlimited = BoolStr
									.getBoolean(tsuRecord.getField("UNLIMITED")
											.getString());

							if (!status.equals("A")
									|| (retailerId.compareTo(ownerId) != 0 && SysUnitHierarchyHelper
											.getJoinedRecordSet().locate(0,
													"UNIT_HIER_ID", unitHierId,
													0) < 0)) {
								throw new Exception(
										MessageFormat
												.format(DataModel.getDefault()
														.getSentence(
																"MSG_INVALID_OBJECT"),
														DataModel
																.getDefault()
																.getCaption(
																		"TSU"),
														inputStr));
							}

							// A limited suite must list the current shop in result set 2.
							if (!unlimited
									&& ((RecordSet[]) holder.value)[2].locate(
											0, "SHOP_ID", shopId, 0) < 0) {
								throw new Exception(
										MessageFormat
												.format(DataModel.getDefault()
														.getSentence(
																"MSG_INVALID_OBJECT"),
														DataModel
																.getDefault()
																.getCaption(
																		"TSU"),
														inputStr));
							}

							HashMap map = new HashMap<String, Object>();

							map.put("KEYPAD_ENABLED", keypadEnabled);

							RecordSet[] values = null;

							// The second flag lets the dialog take item ids for return, delivery,
							// or booking with status "ST", and only when ids are in use. A null
							// result means the dialog was cancelled and nothing is added.
							if ((values = RetailSuiteInputDialog.input(
									CounterFrame.this, (uidAdopted || docUidEnabled ? true
											: false), (uidAdopted
											|| docUidEnabled ? (returnRadio2.isSelected()
											|| deliveryRadio.isSelected() ? true
											: (bookingRadio.isSelected()
													&& statusCombo.isShowing()
													&& statusCombo
															.getSelectedItem() != null && ((CodeValue) statusCombo
													.getSelectedItem()).code
													.equals("ST"))) : false),
									map, (RecordSet[]) holder.value)) == null) {
								return;
							}

							billRecords = new Record[values[0].recordCount()];

							recordSets2 = new RecordSet[values[0].recordCount()];

							Record tmpRecord = null;

							// Every line of one suite shares a new group id, one above the current
							// MAX_GROUP_ID.
							BigDecimal groupId = detailDataSet.getBigDecimal(
									"MAX_GROUP_ID").add(BigDecimal.ONE);

							for (int i = 0; i < values[0].recordCount(); i++) {
								Record record = values[0].getRecord(i);

								BigDecimal xPrice = record.getField("UNIT_PRICE").getNumber();

								BigDecimal xRate = record.getField("DISC_RATE")
										.getNumber();

								BigDecimal yPrice = record.getField("FNL_PRICE")
										.getNumber();

								billRecords[i] = new Record(billFormat);

								billRecords[i].copyFrom(record, null);

								if (extendedColumnsKey != null
										&& extendedColumnsKey.length() > 0) {
									DocProductClassColumnsExtender.fillInExtendedFieldValues(
											extendedColumnsKey,
											billRecords[i], record);
								}

								// Cash and return bills store sold quantities as negatives, for
								// both the line and its item ids.
								if (returnRadio.isSelected()
										|| cashRadio.isSelected()) {
									billRecords[i].getField("QTY").setNumber(
											billRecords[i]
													.getField("QTY")
													.getNumber()
													.negate());
								}

								billRecords[i].getField("GROUP_ID").setNumber(groupId);

								billRecords[i].getField("RT_MODE")
										.setString("NM");

								billRecords[i].getField("ORG_UNIT_PRICE")
										.setNumber(xPrice);

								billRecords[i].getField("ORG_DISC_RATE")
										.setNumber(xRate);

								billRecords[i].getField("ORG_FNL_PRICE")
										.setNumber(yPrice);

								billRecords[i].getField("VIP_DISC_RATE")
										.setNumber(xRate);

								billRecords[i].getField("SGL_DISC_RATE")
										.setNumber(xRate);

								billRecords[i].getField("WHL_DISC_RATE")
										.setNumber(xRate);

								billRecords[i].getField("TSU_ID").setNumber(tsuRecord.getField("TSU_ID").getNumber());

								billRecords[i].getField("TSU_UNIT_ID").setNumber(retailerId);

								billRecords[i].getField("TSU_NUM").setString(tsuRecord.getField("TSU_NUM").getString());

								billRecords[i].getField("TSU_NAME").setString(tsuRecord.getField("TSU_NAME").getString());

								// Each line's item ids are the entries of values[1] that have the
								// same PROD_ID. When there are none, the slot stays null.
								if ((uidAdopted || docUidEnabled) && BoolStr.getBoolean(billRecords[i].getField("UID_ADOPTED").getString()) && values[1] != null) {
									RecordSet recordSet = new RecordSet(values[1].getFormat());

									for (int j = 0; j < values[1].recordCount(); j++) {
										if (values[1].getRecord(j).getField("PROD_ID").getNumber().equals(billRecords[i].getField("PROD_ID").getNumber())) {
											Record recordR = (Record) values[1].getRecord(j).clone();

											if (returnRadio.isSelected() || cashRadio.isSelected()) {
												recordR.getField("QTY").setNumber(recordR.getField("QTY").getNumber().negate());
											}

											recordSet.append(recordR);
										}
									}

									if (recordSet.recordCount() > 0) {
										recordSets2[i] = recordSet;
									} else {
										recordSets2[i] = null;
									}
								}
							}
						} catch (Exception ex) {
							// Any failure, including a rejected suite, is rethrown unchecked with
							// only its message.
							throw new RuntimeException(ex.getMessage());
						}
					}

					if (!isEntered) {
						String str2 = inputField2.getText().trim();

						// A code ending in "/" clears the input and adds nothing.
						if ((str2.charAt(str2.length() - 1) == '/')) {
							clearButton.doClick();

							return;
						}

						// Several codes can be entered at once, separated by ";". Blank pieces are
						// dropped.
						String[] codes = str2.split(";");

						ArrayList<String> codeList = new ArrayList<String>();

						for (int i = 0; i < codes.length; i++) {
							if (codes[i].trim().length() > 0) {
								codeList.add(codes[i].trim());
							}
						}

						billRecords = new Record[codeList.size()];

						recordSets2 = new RecordSet[codeList.size()];

						for (int i = 0; i < codeList.size(); i++) {
							String code = (String) codeList.get(i);

							String leaseCode = code;

							boolean isSet = false; // Is it a set of
													// product-price-quantity

							BigDecimal leasePrice = null;

							BigDecimal leaseQty = null;

							BigDecimal valueSpent = null;

							if (patternList != null) {
								for (int j = 0; j < patternList.size(); j++) {
									if (((Pattern) patternList.get(j))
											.matcher(code).matches()) { // A set
																		// of
																		// product-price-quantity
										isSet = true;

										// The field layout for patternList[j] is codeList[j] on
										// the frame, not the local list of the same name. The
										// layout is "|"-separated items of the form
										// kind@R:from-to&S:scale, where kind is C (code), P
										// (price), Q (quantity) or V (value).
										String[] fieldDefs = ((String) CounterFrame.this.codeList
												.get(j)).split("\\|");

										for (String fieldDef : fieldDefs) {
											String[] defs = fieldDef.split("@");

											if (defs.length < 2) {// <kind>@R:<from>-<to>&S:<scale>
												continue;
											}

											String attrFormat = defs[1];

											String[] attrDefs = attrFormat.split("&");

											int offset1 = -1, offset2 = -1, scale = 0;

											for (String attrDef : attrDefs) {
												String[] defs1 = attrDef.split(":");

												if (defs1.length < 2) {
													continue;
												}

												if (defs1[0]
														.equalsIgnoreCase("R")) {// Offset
																					// range,
																					// 1-based
																					// and
																					// inclusive
													String[] defs2 = defs1[1]
															.split("-");

													if (defs2.length < 2) {
														continue;
													}

													offset1 = Integer
															.parseInt(defs2[0]);

													offset2 = Integer
															.parseInt(defs2[1]);
												} else if (defs1[0]
														.equalsIgnoreCase("S")) {// Scale
																					// for
																					// number
																					// text
													scale = Integer
															.parseInt(defs1[1]);
												}
											}

											if (offset1 < 0 || offset1 >= offset2) {
												continue;
											}

											// R gives 1-based inclusive positions, so R:3-6 takes
											// characters 3 to 6, substring(2, 6). S moves the
											// decimal point: "01250" with S:2 gives 12.50.
											String numStr = code.substring(
													offset1 - 1, offset2);

											if (defs[0].equalsIgnoreCase("C")) {
												leaseCode = numStr;
											} else if (defs[0]
													.equalsIgnoreCase("P")) {
												leasePrice = (new BigDecimal(numStr))
														.movePointLeft(scale);
											} else if (defs[0]
													.equalsIgnoreCase("Q")) {
												leaseQty = (new BigDecimal(numStr))
														.movePointLeft(scale);
											} else if (defs[0]
													.equalsIgnoreCase("V")) {
												valueSpent = (new BigDecimal(
														numStr))
														.movePointLeft(scale);
											}
										}

										// Only the first matching pattern is used.
										break;
									}
								}
							}

							loadProductByUid(leaseCode);

							// If one code cannot be loaded, the whole input is dropped, including
							// codes already read before it.
							if (currentProduct == null) {
								return;
							}

							// A price taken from the code is used as is, with rate 1 and no
							// special offer, and the price lookup is skipped.
							if (isSet && leasePrice != null) {// A set of
																// product-price-quantity
								priceValue = new PriceValue();

								priceValue.finalPrice = priceValue.unitPrice = leasePrice;

								priceValue.discountRate = BigDecimal.ONE;

								priceValue.specialOffer = false;
							} else {
								fetchPrice(currentProduct.getField("PROD_CLS_ID").getNumber(), currentProdUid);
							}

							Record record = new Record(billFormat);

							record.copyFrom(currentProduct, null);

							if (extendedColumnsKey != null
									&& extendedColumnsKey.length() > 0) {
								DocProductClassColumnsExtender
										.fillInExtendedFieldValues(
												extendedColumnsKey, record,
												currentProduct);
							}

							record.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);

							record.getField("DISC_RATE").setNumber(priceValue.discountRate);

							record.getField("FNL_PRICE").setNumber(priceValue.finalPrice);

							record.getField("SPEC_OFR").setString(BoolStr.getString(priceValue.specialOffer));

							record.getField("RT_MODE").setString("NM");

							record.getField("ORG_UNIT_PRICE").setNumber(priceValue.unitPrice);

							record.getField("ORG_DISC_RATE").setNumber(priceValue.discountRate);

							record.getField("ORG_FNL_PRICE").setNumber(priceValue.finalPrice);

							record.getField("VIP_DISC_RATE").setNumber(priceValue.discountRate);

							record.getField("SGL_DISC_RATE").setNumber(priceValue.discountRate);

							record.getField("WHL_DISC_RATE").setNumber(priceValue.discountRate);

							record.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);

							BigDecimal quantity = BigDecimal.ONE; // Default to
																	// 1

							if (isSet) {// A set of product-price-quantity
								// When there is a value but no quantity, the quantity is value /
								// final price. BigDecimal.divide without a scale throws on a
								// non-terminating result, for example 10 / 3.
								if (leaseQty == null && valueSpent != null
										&& priceValue.finalPrice
												.compareTo(BigDecimal.ZERO) != 0) {// by
																					// value
									leaseQty = valueSpent
											.divide(priceValue.finalPrice);
								}

								if (leaseQty != null) {
									quantity = leaseQty;
								}
							}

							if (returnRadio.isSelected()
									|| cashRadio.isSelected()) {
								quantity = quantity.negate();
							}

							record.getField("QTY").setNumber(quantity);

							billRecords[i] = record;

							// A single item-id row is added only when ids are in use and the
							// product was found by a unique id.
							if ((uidAdopted || docUidEnabled)
									&& currentProdUid != null) {
								RecordSet recordSet = new RecordSet(recordFormat);

								Record recordR = recordSet.append();

								recordR.getField("PROD_UID").setString(currentProdUid);

								recordR.getField("PROD_ID").setNumber(currentProduct.getField("PROD_ID").getNumber());

								recordR.getField("QTY").setNumber(quantity);

								recordR.post();

								recordSets2[i] = recordSet;
							}
						}
					}
				}

				// The first line of an empty detail starts a new bill before any numbering.
				if (detailDataSet.isEmpty()) {
					initNewBill();
				}

				// New lines take MAX_LINE_NUM + 1 and MAX_ROW_NUM + 1. These maxima are read again
				// on each pass, so each applied record moves them forward.
				for (int i = 0; i < billRecords.length; i++) {
					if (billRecords[i].getField("LINE_NUM").isNull()) {
						billRecords[i].getField("LINE_NUM")
								.setNumber(detailDataSet.getBigDecimal("MAX_LINE_NUM")
										.add(new BigDecimal(1)));
					}

					if (billRecords[i].getField("ROW_NUM").isNull()) {
						billRecords[i].getField("ROW_NUM")
								.setNumber(detailDataSet.getBigDecimal("MAX_ROW_NUM")
										.add(new BigDecimal(1)));
					}

					// In "ML" mode the counter fields come from the counter's shop record.
					if (counterMode.equals("ML")) {
						billRecords[i].getField("COUNTER_ID").setNumber(counterRecord.getField("SHOP_ID").getNumber());

						billRecords[i].getField("COUNTER_NUM").setString(counterRecord.getField("SHOP_NUM").getString());

						billRecords[i].getField("COUNTER_NAME").setString(counterRecord.getField("SHOP_NAME").getString());
					}
					
					if (locAdopted && locationRecord != null) {
						billRecords[i].getField("LOC_ID").setNumber(locationRecord.getField("LOC_ID").getNumber());

						billRecords[i].getField("LOC_NUM").setString(locationRecord.getField("LOC_NUM").getString());
					}

					RecordSet recordSetR = new RecordSet(sellerFormat);

					if (sellerEnabled && sellerRecord != null) {
						billRecords[i].getField("SELLER_ID").setNumber(sellerRecord.getField("EMPL_ID").getNumber());

						billRecords[i].getField("SELLER_NUM").setString(sellerRecord.getField("EMPL_NUM").getString());

						billRecords[i].getField("SELLER_NAME").setString(sellerRecord.getField("EMPL_NAME").getString());

						// When MBR_CNT is 0 and detailSet2 has rows, one weighted seller row per
						// entry in detailSet2 is added for this line.
						if (!sellerRecord.getField("MBR_CNT").isNull() 
								&& sellerRecord.getField("MBR_CNT").getNumber().compareTo(BigDecimal.ZERO) == 0
								&& detailSet2 != null && detailSet2.recordCount() > 0) { // One weighted seller line per member
							Record sellerRecord2 = null;

							for (int j = 0; j < detailSet2.recordCount(); j++) {
								sellerRecord2 = recordSetR.append();

								sellerRecord2.getField("LINE_NUM").setNumber(billRecords[i].getField("LINE_NUM").getNumber());

								sellerRecord2.getField("SELLER_ID").setNumber(detailSet2.getRecord(j).getField("EMPL_ID").getNumber());

								sellerRecord2.getField("WEIGHT").setNumber(detailSet2.getRecord(j).getField("WEIGHT").getNumber());

								sellerRecord2.post();
							}
						}
					}

					// A line with no seller gets GLOBAL_ID instead of null.
					if (billRecords[i].getField("SELLER_ID").isNull()) {
						billRecords[i].getField("SELLER_ID")
								.setNumber(Global.GLOBAL_ID);
					}

					if (attr1Combo.isShowing()
							&& attr1Combo.getSelectedItem() != null) {
						billRecords[i].getField("RLB_DTL_ATTR_1")
								.setString((String) ((CodeValue) attr1Combo
										.getSelectedItem()).code);
					}

					if (attr2Combo.isShowing()
							&& attr2Combo.getSelectedItem() != null) {
						billRecords[i].getField("RLB_DTL_ATTR_2")
								.setString((String) ((CodeValue) attr2Combo
										.getSelectedItem()).code);
					}

					// A visible status choice wins. Otherwise a booking bill is marked "BK".
					if (statusCombo.isShowing()
							&& statusCombo.getSelectedItem() != null) {
						billRecords[i].getField("BKS_MODE")
								.setString((String) ((CodeValue) statusCombo
										.getSelectedItem()).code);
					} else if (bookingRadio.isSelected()) {
						billRecords[i].getField("BKS_MODE")
								.setString("BK");
					}

					applyRecord(billRecords[i], recordSets2[i], recordSetR,
							true);
				}

				// Runs after applying. If the current line is now zero, for example after a "=0"
				// or a clamped delta, it is deleted.
				if (detailDataSet.getBigDecimal("QTY").compareTo(
						BigDecimal.ZERO) == 0) { // Current line's quantity is zero
					deleteDetailAction.actionPerformed(new ActionEvent(
							deleteDetailAction, 0,
							(String) deleteDetailAction
									.getValue(Action.ACTION_COMMAND_KEY)));
				}

				refreshActionStates();

				inputField2.setText("");

				currentProduct = null;

				// Focus goes to the first editable helper field that is not locked, in the order
				// counter, discount, seller, attributes, status. Otherwise it returns to the code
				// field.
				if (counterPanel.isVisible() && counterField.isEditable()
						&& !counterCheck.isSelected() && !dirtyFlag) {
					counterField.requestFocusInWindow();
				} else if (bksModePanel.isVisible()
						&& discountTextField.isEditable()
						&& !locLockedCheckBox.isSelected() && !allowMissingPrice) {
					discountTextField.requestFocusInWindow();
				} else if (sellerPanel.isVisible() && sellerField.isEditable()
						&& !optionCheckBox1.isSelected() && !giftFlag) {
					sellerField.requestFocusInWindow();
				} else if (attrPanel.isVisible()) {
					if (attr1Combo.isVisible()) {
						attr1Combo.requestFocusInWindow();
					} else if (attr2Combo.isVisible()) {
						attr2Combo.requestFocusInWindow();
					}
				} else if (bksModePanel2.isVisible()) {
					if (statusCombo.isVisible()) {
						statusCombo.requestFocusInWindow();
					}
				} else {
					inputField2.requestFocusInWindow();
				}
			}
		}
	}
}
