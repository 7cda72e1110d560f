package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomerSubscribeFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CustomerSubscribeFrame.class.getPackage().getName()+".Res");
	
	private ExecuteAction executeAction = new ExecuteAction();

	private JPanel buttonPanel;

	private JButton prodCodeInputButton;

	private JPanel prodChoosePanel;

	private JTextField prodCodeField;

	private JCheckBox printCheckBox;

	private JdbDatePicker datePicker;

	private JdbTextField fwdrNumField;

	private JdbTextField custNumField;

	private JButton actionButton;

	
	private JdbTextField sellerNumField;

	private JCheckBox lockedCheckBox;

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private StorageDataSet sellerDataSet;
	
	private BigDecimal shopId;

	private boolean brandCheckEnabled = false;

	private String brandMode = "";

	private Record fwdrRecord = null;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private Record prodRecord = null;
	
	private Record brandRecord;

	private String lookupKey = "";

	
	private String cardNum;

	private String cardPswd;

	private boolean customerReadEnabled = false;

	private String customerNum;

	
	private boolean editable = true;

	private boolean allowNew = true;

	private boolean allowExisting = true;

	private RecordSet recordSet = null;

	private boolean keypadEnabled = false;

	private CashDrawer cashDrawer = null;

	private boolean allowNegativeQty = false;
	
	private PriceValue priceValue;
	
	private boolean fillingFromCard = false;

	private String pendingText = "";

	private boolean sellerRequired = true;
	
	private class MasterDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) {
			// While card data is being filled in, forwarder validation is skipped entirely.
			if (fillingFromCard) {
				return;
			}
			// Empty input clears the forwarder number to null along with FWDR_ID and FWDR_NAME, so
			// a blank entry leaves no stale forwarder behind.
			if (paramVariant.getString().length() == 0) {
				paramVariant.setNull(1);
				paramDataSet.setAssignedNull("FWDR_ID");
				paramDataSet.setAssignedNull("FWDR_NAME");
			} else {
				// The lookup is skipped when fwdrRecord already holds the unit for this number, as
				// after a pick from the selection dialog in customEdit; any other number is
				// fetched again.
				if (fwdrRecord == null || !fwdrRecord.getField("UNIT_NUM").getString().equals(paramVariant.getString())) {
					VariantHolder outBusinessUnitRec = new VariantHolder();
					outBusinessUnitRec.value = new TransientRecordSet();
					VariantHolder outErrStatStr = new VariantHolder();
					try {
						if (SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer()
								.getEnv(
										"OWNER_ID"),
								paramVariant.toString(), "FW", true,
								CustomerSubscribeFrame.this, outBusinessUnitRec,
								outErrStatStr)) {
							fwdrRecord = ((RecordSet) outBusinessUnitRec.value)
									.getRecord(0);
							// The entered text is replaced by UNIT_NUM from the lookup, so the
							// column stores the number as the record spells it.
							paramVariant.setString(fwdrRecord.getField(
									"UNIT_NUM").getString());
						} else {
							// When the lookup fails, its error text becomes the exception message,
							// which is then rethrown as a DataAwareException tied to the forwarder
							// field.
							throw new Exception((String) outErrStatStr.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), paramColumn, fwdrNumField);
					}
				}
				paramDataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField(
						"UNIT_ID").getNumber());
				paramDataSet.setString("FWDR_NAME", fwdrRecord.getField(
						"UNIT_NAME").getString());
				// Clearing the cached record makes the next validation look up again, unless
				// customEdit has filled it in between.
				fwdrRecord = null;
			}
		}
	}
	
	private class MasterDataSetFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			RecordSet outputRecordSet;
			// The selection context depends on whether the row is new, so adding and modifying
			// orders can be handled differently by the dialog.
			if ((outputRecordSet = SysOwnerUnitSelectDialog
					.select(CustomerSubscribeFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv(
									"OWNER_ID"), "FW",
							null, false, true, paramDataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD" : "CUSTOMER_ORDER_MODIFY")) != null) {
				// The chosen record is kept so that the validate listener finds a matching
				// UNIT_NUM and does not repeat the lookup.
				fwdrRecord = outputRecordSet.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(fwdrRecord.getField("UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class MasterDataSetRccIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			RecordSet outputRecordSet;
			if ((outputRecordSet = new RetailCircleFrame().select(CustomerSubscribeFrame.this, null, false))
					 != null) {
				Variant variant = new Variant(16);
				variant.setString(outputRecordSet.getRecord(0).getField(
						"RCC_ID").getString());
				return variant;
			}
			return null;
		}
	}

	private class OpenCashDrawerAction extends AbstractAction {
		OpenCashDrawerAction() {
			super(resourceBundle.getString("ACT_OPEN_CASH_DRAWER"), null);
			//open cash drawer
			this.putValue(SHORT_DESCRIPTION,resourceBundle.getString("ACT_B_OPEN_CASH_DRAWER"));//open cash drawer
		}

		public void actionPerformed(ActionEvent arg0) {
			if ((CustomerSubscribeFrame.this.cashDrawer != null) && !cashDrawer.open()) {
				JOptionPane.showMessageDialog(CustomerSubscribeFrame.this, 
						//open cash drawer failed
						resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
						CustomerSubscribeFrame.this.getTitle(),
						0);
			}
		}
	}

	private class PaySwitchAction extends AbstractAction {
		PaySwitchAction() {
			super(DataModel.getDefault().getCaption("PAYMENT"), null);
			this.putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("PAYMENT"));
		}

		public void actionPerformed(ActionEvent e) {
			CustomerSubscribeFrame.this.restoreFocus();
		}
	}

	private class PrintSwitchAction extends AbstractAction {
		PrintSwitchAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			this.putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("PRINT") );
		}

		public void actionPerformed(ActionEvent e) {
			// A click on the check box has already toggled it; only the keyboard action or the
			// button needs to flip it here.
			if (e.getSource() != printCheckBox) {
				printCheckBox.setSelected(!printCheckBox.isSelected());
			}
			CustomerSubscribeFrame.this.restoreFocus();
		}
	}

	private class ProdCodeInputButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			HashMap queryParam = null;
			String startText = prodCodeField.getText();
			// A trailing '/' opens the product dialog as a search, using the text before the slash
			// as INPUT_CODE; without it the dialog opens with no query.
			if (startText.length() > 0
					&& startText.charAt(startText.length() - 1) == '/') {
				queryParam = new HashMap();
				queryParam.put("INPUT_CODE", startText.substring(0,
						startText.length() - 1));
			}
			RecordSet recordSet;
			if ((recordSet = ProductSelectDialog.select(CustomerSubscribeFrame.this,
					null, queryParam, true,
					queryParam != null)) != null) {
				ElementList elementList = new ElementList();
				for (int i = 0; i < recordSet.recordCount(); i++)
					elementList.add(recordSet.getRecord(i).getField(
							"PROD_CODE").getString());
				// Several selected products are joined into one text, which the Enter handler
				// later splits on ';'.
				prodCodeField.setText(elementList.toString());
				prodCodeField.requestFocusInWindow();
			}
		}
	}

	private class ProdCodeInputFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			prodCodeField.selectAll();
		}
	}

	private class ProdCodeInputFieldKeyAdapter extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				// The pending master edit is posted first so that header changes are stored before
				// detail lines are touched.
				if ((masterDataSet.isEditing()) || (masterDataSet.isEditingNewRow()))
					masterDataSet.post();
				String str2 = prodCodeField.getText().trim();
				// Enter on an empty field runs the execute action when it is enabled, and
				// otherwise does nothing.
				if ((str2.length() == 0) && (executeAction.isEnabled())) {
					executeAction.actionPerformed(new ActionEvent(
							executeAction, 0,
							(String) executeAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					return;
				} else if (str2.length() == 0) {
					return;
				} else if ((str2.startsWith("+")) || (str2.startsWith("-"))
						|| (str2.startsWith("="))) {
					// "+n", "-n" and "=n" change the quantity of the current detail line
					BigDecimal value = BigDecimal.ZERO;
					try {
						value = new BigDecimal(str2.substring(1));
						// The sign is dropped, so "+-2" acts like "+2"; the leading character
						// alone decides the direction.
						if (value.compareTo(BigDecimal.ZERO) < 0)
							value = value.negate();
					} catch (Exception exception) {
						return;
					}
					// A zero amount, or an empty detail list, leaves everything unchanged.
					if ((detailDataSet.rowCount() == 0)
							|| (value.compareTo(BigDecimal.ZERO) == 0))
						return;
					BigDecimal qty;
					// For a line with QTY 3, "=5" gives 5, "-2" gives 1 and "+2" gives 5; the
					// result is always based on the current row.
					if (str2.startsWith("=")) {
						qty = value;
					} else if (str2.startsWith("-")) {
						qty = detailDataSet.getBigDecimal("QTY").subtract(
								value);
					} else {
						qty = detailDataSet.getBigDecimal("QTY").add(value);
					}

					// A quantity that reaches exactly zero deletes the line instead of storing a
					// zero.
					if (qty.compareTo(BigDecimal.ZERO) == 0) {
						detailDataSet.deleteRow();
						return;
					} else if ((!allowNegativeQty)
							&& (qty.compareTo(BigDecimal.ZERO) < 0)) {
						throw new DataSetException(MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
										new Object[] {
												DataModel.getDefault()
														.getCaption(
																"CUO_DTL.QTY"),
												new Integer(0) }));
					} else {
						detailDataSet.setBigDecimal("QTY", qty);
						updateTotals();
					}
				}else if(prodCodeField.getText().charAt(prodCodeField.getText().length() - 1) == '/') {
						prodCodeInputButton.doClick();
						return;
				}else {
					// No product may be added until a seller has been chosen; focus moves to the
					// seller field before the error is raised.
					if (sellerRequired
							&& (sellerDataSet.isNull("SELLER_ID"))) {
						sellerNumField.requestFocusInWindow();
						throw new RuntimeException(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"SELLER")));
					}

					DataRow row = new DataRow(detailDataSet,
							new String[] { "PROD_ID" });
					// Each code separated by ';' is handled in turn; blank pieces are skipped, and
					// codes that find no product are ignored.
					String[] inputCodes = str2.split(";");
					for (int i = 0; i < inputCodes.length; i++) {
						if (inputCodes[i].trim().length() > 0) {
							String inputCode = inputCodes[i].trim();
							// prodRecord is reset so that a failed lookup cannot reuse the product
							// of the previous code.
							prodRecord = null;
							lookupProduct(inputCode);
							if (prodRecord != null) {
								row
										.setBigDecimal("PROD_ID", prodRecord
												.getField("PROD_ID")
												.getNumber());
								// If the product is already on a line, that line's quantity grows
								// by one rather than a duplicate line being added.
								detailDataSet.first();
								if (detailDataSet.locate(row,
										32)) {
									detailDataSet.setBigDecimal(
											"QTY", detailDataSet
													.getBigDecimal(
															"QTY")
													.add(
															BigDecimal.ONE));
								} else {
									// The price is fetched by product class before the row is
									// inserted, so a pricing failure adds no empty line.
									try {
										refreshPrice(prodRecord
												.getField(
														"PROD_CLS_ID")
												.getNumber());
									} catch (Exception exception) {
										throw new DataSetException(
												exception
														.getMessage());
									}
									detailDataSet.last();
									detailDataSet.insertRow(false);
									DataSetHelper
											.loadRowFromRecord(
													detailDataSet,
													prodRecord,
													true);
									detailDataSet.setBigDecimal(
											"UNIT_PRICE",
											priceValue.unitPrice);
									detailDataSet.setBigDecimal(
											"DISC_RATE",
											priceValue.discountRate);
									// ORG_DISC_RATE keeps the starting discount rate, so the
									// original value is still there if DISC_RATE is changed later.
									detailDataSet
											.setBigDecimal(
													"ORG_DISC_RATE",
													priceValue.discountRate);
									detailDataSet.setBigDecimal(
											"FNL_PRICE",
											priceValue.finalPrice);
									detailDataSet.setBigDecimal("QTY",
											BigDecimal.ONE);
									applyDiscountRates(true);
								}
								updateTotals();
							}
						}
					}
				}
				// The current line takes the chosen seller only when it has none yet, so a seller
				// set by hand is kept.
				if ((!sellerDataSet.isNull("SELLER_ID"))
						&& (detailDataSet.isNull("SELLER_ID"))) {
					detailDataSet
							.setBigDecimal("SELLER_ID", sellerDataSet
									.getBigDecimal("SELLER_ID"));
					detailDataSet.setString("SELLER_NUM", sellerDataSet
							.getString("SELLER_NUM"));
					detailDataSet.setString("SELLER_NAME", sellerDataSet
							.getString("SELLER_NAME"));
				}
				detailDataSet.post();
				refreshActions();
				if (detailDataSet.getRowCount() > 0)
					detailDataSet.goToRow(detailDataSet.getRow());
				prodCodeField.setText("");
				// Unless the seller is locked, focus goes back to the seller field so that each
				// scan can have a new seller.
				if (!lockedCheckBox.isSelected()) {
					sellerNumField.requestFocusInWindow();
				} else
					prodCodeField.requestFocusInWindow();
			}
		}
	}

	private class ReadCardAction extends AbstractAction {
		public ReadCardAction() {
			super(//Read Card
					resourceBundle.getString("ACT_READ_CARD"), null);
			//Read a card from card reader
			this.putValue(SHORT_DESCRIPTION,resourceBundle.getString("ACT_B_READ_CARD"));
		}

		public void actionPerformed(ActionEvent e) {
			Record record = null;
			HashMap param = new HashMap();
			// A card number already on the order is passed in so the dialog can start from it.
			if ( !masterDataSet.isNull("CARD_NUM") )
				param.put( "CARD_NUM", masterDataSet.getString("CARD_NUM") );
			param.put("KEYPAD_ENABLED", new Boolean(keypadEnabled));
			if ((record = CardReadDialog.read(CustomerSubscribeFrame.this, param, true, true, true, false)) != null) {
				cardNum = record.getField("CARD_NUM").getString();
				cardPswd = record.getField("CARD_PSWD").getString();
				masterDataSet.setString("CARD_NUM", cardNum);
				masterDataSet.setString("CARD_PSWD", cardPswd);
			}
			restoreFocus();
		}
	}

	private class ReadCustomerAction extends AbstractAction {
		ReadCustomerAction() {
			super(resourceBundle.getString("ACT_READ_CUSTOMER"), null);
			putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/readCustomer.png")));
			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CUST"));
		}

		public void actionPerformed(ActionEvent e) {
			// Reading is ignored while a background call is running, or when customer reading is
			// turned off.
			if (!wireWorker.isIdle())
				return;
			if (!customerReadEnabled)
				return;
			boolean bypassPasswordFlag = false;
			// Editable frames let the customer dialog skip the password check.
			if (editable)
				bypassPasswordFlag = true;
			// Existing detail lines need a confirmation first, because loading a customer reprices
			// them.
			if (detailDataSet.getRowCount() > 0)
				if (JOptionPane.showConfirmDialog(
						CustomerSubscribeFrame.this,
						//read customer prompt
						resourceBundle.getString( "MSG_READ_CUSTOMER_PROMPT"),
						CustomerSubscribeFrame.this.getTitle(),
						0,
						3) != 0)
					return;
			Record outputRecord;
			HashMap param = new HashMap();
			param.put("KEYPAD_ENABLED", new Boolean(keypadEnabled));
			// The brand is only passed on when brand checking runs in "SH" mode and a brand record
			// exists.
			if (brandCheckEnabled && brandMode.equalsIgnoreCase("SH")
				&& brandRecord != null)
				param.put("BRAND_ID", brandRecord.getField("BRAND_ID").getString());

			if ((outputRecord = CustomerValidateDialog.validate(
					CustomerSubscribeFrame.this, shopId, allowExisting,
					bypassPasswordFlag, allowNew, param)) != null) {
				masterDataSet.setString("CARD_NUM", outputRecord.getField(
						"CARD_NUM").getString());
				masterDataSet.setString("CARD_PSWD", outputRecord.getField(
						"CARD_PSWD").getString());
				masterDataSet.setBigDecimal("CUST_ID", outputRecord.getField(
						"CUST_ID").getNumber());
				masterDataSet.setBigDecimal("CUST_OWNER_ID", outputRecord.getField(
						"CUST_OWNER_ID").getNumber());
				// DA_ID is only overwritten when the customer carries one, so an existing value
				// stays otherwise.
				if (!outputRecord.getField("DA_ID").isNull())
					masterDataSet.setBigDecimal("DA_ID", outputRecord
							.getField("DA_ID").getNumber());
				// Customer data is loaded before prices are applied, since unit prices and
				// discount rates may depend on the customer.
				loadCustomer();
				applyUnitPrices();
				applyDiscountRates(false);
				refreshActions();
			}
			restoreFocus();
		}
	}
}
