package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;

public class CounterFrame extends FunctionFrame {
	private StorageDataSet detailSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private JRadioButtonMenuItem sellingModeItem;

	private JRadioButton cashRadio, deliveryRadio, bookingRadio;

	private JLabel infoLabel;

	private JCheckBox autoPrintCheckBox;

	private JCheckBox applyCheckBox;

	private JRadioButton returnRadio;

	private JRadioButton returnRadio2;

	private JButton actionButton;

	private JMenuItem customerMenuItem;

	private JCheckBox customerCheckBox;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private BigDecimal shopId;

	private boolean editable = true;

	private boolean ready = true;

	private String currentKey;

	private PatternedCodeTable codeTable = null;

	private String currentMode;

	private boolean keypadEnabled = false;

	private String billType = "SL";

	private BigDecimal advancePayVal;

	private RecordSet deliverableItems = null;

	private RecordFormat recordFormat = new RecordFormat("@");

	private ArrayList<String> keyList = new ArrayList<String>();

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CounterFrame.class.getPackage().getName() + ".Res");

	/**
	 * Turns the current bill into an unbooking of a booked bill: the user picks an executed,
	 * effective, unreversed booking bill of this shop with no bound booking number, and its
	 * deliverable lines are loaded with negated quantities and values.
	 */
	private class UnbookingAction extends AbstractAction {
		UnbookingAction() {
			super(DataModel.getDefault().getCaption("UNBOOK"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"UNBOOK"));
		}

		public void actionPerformed(ActionEvent e) {
			// A click while a wire call is still running is ignored.
			if (!wireWorker.isIdle()) {
				return;
			}

			// Keeps the radio button and the menu item in step whichever one fired the action.
			if (e.getSource() == cashRadio) {
				sellingModeItem.setSelected(cashRadio.isSelected());
			} else {
				if (e.getSource() == sellingModeItem) {
					cashRadio.setSelected(sellingModeItem.isSelected());
				}
			}

			RecordSet results;

			VariantHolder kindHolder = new VariantHolder();

			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode node;

			node = new ConditionLeafNode("SHOP_ID", 1, "=");
			node.setNumber(shopId);
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			node = new ConditionLeafNode("RLB_KIND", 22, "=");
			node.setString("B");
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			node = new ConditionLeafNode("REVERSED", 22, "=");
			node.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			node = new ConditionLeafNode("IS_REV", 22, "=");
			node.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			node = new ConditionLeafNode("EFFECTIVE", 22, "=");
			node.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			node = new ConditionLeafNode("PROGRESS", 22, "=");
			node.setString("EX");
			conditionTree.addChildLast(conditionTree.getRoot(), node);

			// ISN here selects bills whose BK_RLB_NUM is empty, leaving out bills that already
			// carry a booking reference.
			node = new ConditionLeafNode("BK_RLB_NUM", 22, "ISN");
			conditionTree.addChildLast(conditionTree.getRoot(), node);
			
			HashMap<String, Object> selectParameterMap = new HashMap<String, Object>();
			selectParameterMap.put("KEYPAD_ENABLED", keypadEnabled);
			selectParameterMap.put("DFLT_SHOP_ID", shopId);
			selectParameterMap.put("SHOP_RANGE", "S");

			if ((results = RetailBillSelectDialog.select(CounterFrame.this,
					selectParameterMap, conditionTree, false,true)) != null) {
				String rlbNum = results.getRecord(0).getField("RLB_NUM")
						.getString();
				
				try {
					RetailBill bill;

					// The stub is bound to the default consumer's session, so the bill lookup runs
					// on the server under the current login.
					bill = (RetailBill) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(RetailBill.class);

					VariantHolder ex = new VariantHolder();
					// The get call fills this array by position: slot 0 holds the header record
					// set and slot 4 the line record set, and only those two slots are read below.
					kindHolder.value = new RecordSet[] { new TransientRecordSet(),
							null, null, null, new TransientRecordSet() };

					
					Object[] args = new Object[] { shopId,
							rlbNum };

					
					if (!bill.get(args,
										kindHolder, ex)) {
						throw new Exception((String) ex.value);
					}

					Record headerRecord = ((RecordSet[]) kindHolder.value)[0]
							.getRecord(0);

					RecordSet linesRecordSet = ((RecordSet[]) kindHolder.value)[4];

					// This local shadows the field of the same name, so the frame's own shop is
					// reached through CounterFrame.this in the check below.
					BigDecimal shopId = headerRecord.getField("SHOP_ID")
							.getNumber();
					String rlbKind = headerRecord.getField("RLB_KIND")
							.getString();
					String reversed = headerRecord.getField("REVERSED")
							.getString();
					String isRev = headerRecord.getField("IS_REV").getString();
					String effective = headerRecord.getField("EFFECTIVE")
							.getString();
					String progress = headerRecord.getField("PROGRESS")
							.getString();
					BigDecimal vipId = headerRecord.getField("CUST_ID")
							.isNull() ? null : ((RecordSet[]) kindHolder.value)[0]
							.getRecord(0).getField("CUST_ID").getNumber();
					BigDecimal vipOwnerId = headerRecord
							.getField("CUST_OWNER_ID").isNull() ? null
							: ((RecordSet[]) kindHolder.value)[0].getRecord(0)
									.getField("CUST_OWNER_ID").getNumber();
					String cardNum = headerRecord.getField("CARD_NUM")
							.isNull() ? null : ((RecordSet[]) kindHolder.value)[0]
							.getRecord(0).getField("CARD_NUM").getString();
					
					// The picked bill is re-checked against the same rules as the selection
					// filter, since it may have changed between the dialog and this fetch; any
					// mismatch is reported as an unknown bill.
					if (shopId.compareTo(CounterFrame.this.shopId) != 0
						|| !rlbKind.equals("B")
						|| BoolStr.getBoolean(reversed)
						|| BoolStr.getBoolean(isRev)						
						|| progress.equals("CL")
						|| !BoolStr.getBoolean(effective)) {
						throw new Exception(MessageFormat
								.format(DataModel.getDefault().getSentence(
										"MSG_UNKNOWN_OBJECT"),
										new Object[] {
												DataModel.getDefault()
														.getCaption("RLB"),
												rlbNum }));
					}

					BigDecimal payVal = ((RecordSet[]) kindHolder.value)[0]
							.getRecord(0).getField("TTL_PAY_VAL").getNumber();

					// The deposit carried over is derived from the bill number and its total paid
					// value rather than taken from TTL_PAY_VAL as is.
					advancePayVal = getEffectiveDeposit(rlbNum, payVal);

					masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

					// The holder is reused, so its value must be replaced with a single record set
					// before listDeliverable fills it.
					kindHolder.value = new TransientRecordSet();
					
					if (!bill.listDeliverable(args,
							kindHolder, ex)) {
						throw new Exception((String) ex.value);
					}
					
					deliverableItems = (RecordSet) kindHolder.value;

					// Unbooking reverses the booked lines, so quantities and values turn negative
					for (int lineIndex = 0; lineIndex < deliverableItems
							.recordCount(); lineIndex++) {
						deliverableItems.getRecord(lineIndex).getField("QTY")
								.setNumber(
										deliverableItems.getRecord(lineIndex)
												.getField("QTY").getNumber()
												.negate());
						deliverableItems.getRecord(lineIndex).getField("VAL")
								.setNumber(
										deliverableItems.getRecord(lineIndex)
												.getField("VAL").getNumber()
												.negate());
					}

					masterDataSet.setString("BK_RLB_NUM", rlbNum);
					masterDataSet.setString("CARD_NUM", cardNum);
					masterDataSet.setBigDecimal("CUST_ID", vipId);
					masterDataSet.setBigDecimal("CUST_OWNER_ID", vipOwnerId);

					if (vipId != null && vipOwnerId != null) {
						loadCustomer();
					}

					// Existing lines are cleared so the detail set holds only the reversed lines
					// of the chosen bill.
					detailDataSet.empty();

					for (int lineIndex = 0; lineIndex < deliverableItems
							.recordCount(); lineIndex++) {
						Record itemRecord = deliverableItems.getRecord(lineIndex);

						detailDataSet.insertRow(false);

						DataSetHelper.loadRowFromRecord(detailDataSet,
								itemRecord, true);
						
						// All three discount rates take the line's single DISC_RATE so the
						// recalculation below keeps the booked discount.
						detailDataSet.setBigDecimal("VIP_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
						detailDataSet.setBigDecimal("SGL_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
						detailDataSet.setBigDecimal("WHL_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
						
						calculateLineValues();
						
						// VAL is written back after the recalculation so the negated booked value
						// wins over any recomputed one.
						detailDataSet.setBigDecimal("VAL", itemRecord.getField("VAL").getNumber());

						// Sub-lines are copied only for lines with a seller, matched to the line
						// by LINE_NUM.
						if (!detailDataSet.isNull("SELLER_ID")) {
							for (int subIndex = 0; subIndex < linesRecordSet.recordCount(); subIndex++) {
								if (linesRecordSet
										.getRecord(subIndex)
										.getField("LINE_NUM")
										.getNumber()
										.compareTo(
												itemRecord.getField("LINE_NUM")
														.getNumber()) == 0) {
									detailSet.insertRow(false);

									DataSetHelper.loadRowFromRecord(detailSet,
											linesRecordSet.getRecord(subIndex));

									// The sub-line takes the line number of the new detail row so
									// the two stay linked.
									detailSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
									
									detailSet.post();
								}
							}
						}
					}
					
					recalcTotals();
				} catch (Exception exc) {
					// Clearing the number marks the failure for the finally block, which then
					// restores the previous bill mode before the exception leaves this method.
					rlbNum = null;                 
					// Only the message is carried over; the original exception type and stack
					// trace are dropped.
					throw new RuntimeException(exc.getMessage());
				} finally {
					// On failure, switch back to the previous bill mode
					if (rlbNum == null) {
						if (billType.equals("SL")) {
							returnRadio2.doClick();
						} else if (billType.equals("RT")) {
							returnRadio.doClick();
						} else if (billType.equals("BK")) {
							bookingRadio.doClick();
						} else if (billType.equals("DL")) {
							deliveryRadio.doClick();
						}
					}
				}
			} else {
				// Cancelling the dialog restores the previous bill mode the same way a failed load
				// does.
				if (billType.equals("SL")) {
					returnRadio2.doClick();
				} else if (billType.equals("RT")) {
					returnRadio.doClick();
				} else if (billType.equals("BK")) {
					bookingRadio.doClick();
				} else if (billType.equals("DL")) {
					deliveryRadio.doClick();
				}
			}
			
			// Cash mode turns off applying and auto printing.
			if (cashRadio.isSelected()) {				
				applyCheckBox.setSelected(false);
				autoPrintCheckBox.setSelected(false);
			}
			
			// Hooks registered under "unbooking" run on every path that reaches here, whether the
			// load succeeded, failed over to the prior mode or was cancelled.
			runInlets("unbooking");
			
			refreshActionStates();
						
			focusFirstEnabled();
		}
	}	
	
	/**
	 * Toggles VIP promotion, keeping the check box and menu item in step; any other source flips
	 * both together.
	 */
	private class VipSwitchAction extends AbstractAction {
		VipSwitchAction() {
			super(DataModel.getDefault().getCaption("VIP_PROMOTION"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION,
					resourceBundle.getString("ACT_B_VIP_PROMOTION"));
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == customerCheckBox) {
				customerMenuItem.setSelected(customerCheckBox.isSelected());
			} else if (e.getSource() == customerMenuItem) {
				customerCheckBox.setSelected(customerMenuItem.isSelected());
			} else {
				customerMenuItem.setSelected(!customerMenuItem.isSelected());
				customerCheckBox.setSelected(!customerCheckBox.isSelected());
			}

			runInlets("vipSwitch");
		}
	}
	
}
