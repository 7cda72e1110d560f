package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CashDrawerFactory;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.device.CustomerDisplayFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CounterFrame extends FunctionFrame {
	private SettleAction settleAction = new SettleAction();
	private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();
	private StorageDataSet discountSet;
	private StorageDataSet paymentSet;
	private StorageDataSet bksModeDataSet;
	private StorageDataSet cashierSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet billHeaderSet;
	private StorageDataSet uidDataSet;
	private StorageDataSet detailSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet payModeDataSet;
	private StorageDataSet currencyDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet rlbTppDataSet;
	private StorageDataSet attr1DataSet;
	private StorageDataSet attr2DataSet;
	private StorageDataSet detailAttr1DataSet;
	private StorageDataSet bookingSet;
	private JLabel markDateDiffLabel;
	private JPanel mainPanel;
	private JRadioButton cashRadio;
	private JRadioButton deliveryRadio;
	private JRadioButton bookingRadio;
	private JMenu functionMenu;
	private JCheckBox hintCheckBox;
	private JButton customerButton;
	private JButton cancelButton;
	private JButton clearButton2;
	private JMenuItem anchorMenuItem;
	private JMenuItem cancelMenuItem;
	private JPanel sellerPanel;
	private JPanel counterPanel;
	private JPanel bksModePanel2;
	private JPopupMenu functionMenu2;
	private JPanel bksModePanel;
	private JTextField inputField2;
	private JCheckBox autoPrintCheckBox;
	private JCheckBox applyCheckBox;
	private JCheckBox printCheckBox;
	private JRadioButton returnRadio;
	private JRadioButton returnRadio2;
	private TableScrollPane detailScroll;
	private JButton addButton;
	private JButton printButton;
	private JTextField dateField;
	private JTextField codeField;
	private JTextField nameField;
	private JButton actionButton;
	private JButton deleteButton;
	private JButton closeButton2;
	private JButton closeButton;
	private StorageDataSet promotionDataSet;
	private JLabel accountLabel;
	private JdbTextField accountField;
	private JPanel accountPanel;
	private JComboBox attr1Combo;
	private JComboBox attr2Combo;
	private JComboBox statusCombo;
	private String shopNum;
	private String shopName;
	private Date fiscalLimitDate;
	private Date fiscalDate;
	private Date createDate;
	private String counterMode = "SS";
	private boolean locAdopted = true;
	private boolean sellerEnabled = true;
	private boolean allowEdit = true;
	private boolean counterRequired = true;
	private boolean billLocked = true;
	private boolean allowMissingPrice = false;
	private boolean ready = true;
	private String currentKey;
	private PatternedCodeTable codeTable = null;
	private String currentMode;
	private boolean keypadEnabled = false;
	private String inputDeviceList;
	private ArrayList<AsynchronousInputDevice> inputDevices = new ArrayList<AsynchronousInputDevice>();
	private boolean defaultPrintSwitch = true;
	private boolean defaultGifting = true;
	private boolean allLocked = true;
	private boolean defaultHintSwitch = true;
	private String fiscalCheckMode;
	private BigDecimal[] adjustLimits = null;
	private boolean counterAccess = false;
	private boolean approveAccess = false;
	private boolean autoFocusFlag = true;
	private boolean priceAdjusted = false;
	private Record counterRecord;
	private Record locationRecord;
	private Record sellerRecord;
	private RecordFormat billFormat = new RecordFormat("@");
	private RecordFormat recordFormat = new RecordFormat("@");
	private RecordFormat sellerFormat = new RecordFormat("@");
	private RecordFormat emplFormat = new RecordFormat("@");
	private String[] phrases = null;
	private RecordSet appliedPromotionRecordSet = null;
	private RecordSet cancelSet = null;
	private RecordSet payModeRecords;
	private CashDrawer cashDrawer = null;
	private CustomerDisplay customerDisplay = null;
	private String displayText;
	private String displayLine;
	private ArrayList<String> keyList = new ArrayList<String>();
	private String extendedColumnsKey;
	private String rateCode;
	private ArrayList<String> bksModeList = new ArrayList<String>();
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CounterFrame.class.getPackage().getName() + ".Res");

	/**
	 * Devices come from system parameters. A blank name leaves the drawer or display null, and a
	 * lookup failure is only logged.
	 */
	private void loadCounterData(Object result) {
		try {
			String drawerName = SysParameterHelper
					.getValue("COUNTER_CASH_DRAWER_DEVICE").trim();

			if (drawerName.length() > 0) {
				this.cashDrawer = CashDrawerFactory.getDevice(drawerName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String displayName = SysParameterHelper.getValue(
					"COUNTER_CUSTOMER_DISPLAY_DEVICE").trim();

			if (displayName.length() > 0) {
				this.customerDisplay = CustomerDisplayFactory
						.getDevice(displayName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Device names are separated by ";". An empty entry stops the scan, so names after it are
		// ignored, e.g. "A;;B" opens only A. A device that fails to attach is logged and skipped.
		if (this.inputDeviceList.length() > 0) {
			String[] deviceNames = this.inputDeviceList.split(";");

			for (int i = 0; i < deviceNames.length; ++i) {
				final String deviceName = deviceNames[i].trim();

				if (deviceName.length() == 0) {
					break;
				}

				try {
					AsynchronousInputDevice device = AsynchronousInputDeviceFactory
							.getDevice(deviceName);

					// Input from the device is typed into the input field and confirmed with Enter.
					device.addInputListener(
							new AsynchronousInputDevice.InputListener() {
						// Device callbacks can arrive on any thread, so the field update is queued
						// on the Swing event thread.
						public void input(final String text) {
							SwingUtilities
									.invokeLater(new Runnable() {
								public void run() {
								    inputField2.requestFocusInWindow();
									inputField2.setText(text);
									// Event id 400 is KEY_TYPED, carrying the Enter character to
									// the field's listeners as if typed.
									inputField2
											.dispatchEvent(new KeyEvent(
													inputField2, 400,
													(new Date())
															.getTime(),
													0, 0, '\n'));
								}
							});
						}
					});
					this.inputDevices.add(device);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The result array is indexed by position: 0 colors, 1 cashiers, 2 payments, 3 pay modes,
		// 4 currencies, 5 promotions, 6 phrases, 7 editions, 8 brands, 9 discounts, 10 module
		// menu, 12 to 16 attribute, cancel and booking sets, 17 status codes.
		RecordSet[] sets = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(this.colorDataSet, sets[0]);
		DataSetHelper.loadFromRecordSet(this.cashierSet, sets[1]);
		DataSetHelper.loadFromRecordSet(this.paymentSet, sets[2]);

		// The pay mode set is cloned so that deleting rows does not change sets[3].
		RecordSet payModes = (RecordSet) sets[3].clone();

		// When a pay mode list is configured, only the modes it contains are kept, and a non-empty
		// alias replaces the display name. With no list or an empty list, every mode is kept.
		if (this.payModeRecords != null && this.payModeRecords.recordCount() != 0) {
			// Iterate backwards so that delete(i) does not shift the indices still to be visited.
			for (int i = payModes.recordCount() - 1; i >= 0; --i) {
				int locate = this.payModeRecords.locate(0, "PAY_MODE_ID",
						payModes.getRecord(i).getField("PAY_MODE_ID")
								.getNumber(), 0);

				if (locate < 0) {
					payModes.delete(i);
				} else {
					String alias = this.payModeRecords.getRecord(locate)
							.getField("PAY_MODE_ALIAS").getString();

					if (alias.length() > 0) {
						payModes.getRecord(i)
								.getField("PAY_MODE_NAME").setString(alias);
					}
				}
			}
		}

		DataSetHelper.loadFromRecordSet(this.payModeDataSet, payModes);
		DataSetHelper.loadFromRecordSet(this.currencyDataSet, sets[4]);
		DocProductClassColumnsExtender.extend(this.extendedColumnsKey,
				this.detailDataSet, null, null);

		RecordSet attr1Set = sets[15];
		Vector attr1Values = new Vector();

		for (int i = 0; i < attr1Set.recordCount(); ++i) {
			attr1Values.add(new CodeValue(attr1Set.getRecord(i).getField("CODE")
					.getString(), attr1Set.getRecord(i).getField(
					"DESCRIPTION").getString()));
		}

		this.attr1Combo.setModel(new DefaultComboBoxModel(attr1Values));

		RecordSet attr2Set = sets[16];
		Vector attr2Values = new Vector();

		for (int i = 0; i < attr2Set.recordCount(); ++i) {
			attr2Values.add(new CodeValue(attr2Set.getRecord(i).getField("CODE")
					.getString(), attr2Set.getRecord(i).getField(
					"DESCRIPTION").getString()));
		}

		this.attr2Combo.setModel(new DefaultComboBoxModel(attr2Values));
		this.appliedPromotionRecordSet = sets[5];
		this.promotionDataSet.empty();
		this.loadTppRows(this.promotionDataSet, sets[5]);
		this.promotionDataSet.setSort(new SortDescriptor(new String[] {
				"TPP_KIND", "TPP_PROP", "PU_QTY", "PU_VAL" }));

		RecordSet phraseSet = sets[6];

		if (phraseSet.recordCount() > 0) {
			this.phrases = new String[phraseSet.recordCount()];

			for (int i = 0; i < this.phrases.length; ++i) {
				this.phrases[i] = phraseSet.getRecord(i).getField(
						"PHRASE").getString();
			}
		}

		DataSetHelper.loadFromRecordSet(this.editionDataSet, sets[7]);
		DataSetHelper.loadFromRecordSet(this.brandDataSet, ((RecordSet[]) result)[8]);
		DataSetHelper.loadFromRecordSet(this.discountSet, ((RecordSet[]) result)[9]);
		DataSetHelper.loadFromRecordSet(this.bksModeDataSet, ((RecordSet[]) result)[17]);
		RecordSet bksModeSet = sets[17];
		Vector bksModeValues = new Vector();

		// The status combo follows the order of bksModeList. A code with no matching row shows the
		// code itself as its description.
		for (int i = 0; i < this.bksModeList.size(); ++i) {
			int locate = bksModeSet.locate(0, "CODE", this.bksModeList.get(i),
					32);

			if (locate >= 0) {
				bksModeValues.add(new CodeValue(bksModeSet.getRecord(locate)
						.getField("CODE").getString(), bksModeSet.getRecord(locate)
						.getField("DESCRIPTION").getString()));
			} else {
				bksModeValues.add(new CodeValue(this.bksModeList.get(i),
						this.bksModeList.get(i)));
			}
		}

		this.statusCombo.setModel(new DefaultComboBoxModel(bksModeValues));

		// Without the "RG" status, the cancel item and the component right after it in the popup
		// are both hidden. The code assumes that component exists, so the item must not be the
		// last one.
		if (!this.bksModeList.contains("RG")) {
			this.cancelMenuItem.setVisible(false);
			this.functionMenu2.getComponent(this.functionMenu2
					.getComponentIndex(this.cancelMenuItem) + 1)
					.setVisible(false);
		}

		// The record formats are built from the dataset metadata, so the datasets must already be
		// set up at this point.
		DataSetHelper.saveMetaToRecordFormat(this.detailDataSet,
				this.billFormat);
		DataSetHelper.saveMetaToRecordFormat(this.uidDataSet,
				this.recordFormat);
		DataSetHelper.saveMetaToRecordFormat(this.detailSet,
				this.sellerFormat);
		this.emplFormat.appendField(new RecordFieldFormat("SHOP_SG_DTL.EMPL_ID"));
		this.emplFormat.appendField(new RecordFieldFormat("SHOP_SG_DTL.WEIGHT"));
		this.buildModuleMenu(((RecordSet[]) result)[10]);
		this.nameField.setText(this.shopNum);
		this.codeField.setText(this.shopName);

		// Counter columns are shown only in "ML" mode; other modes also hide the counter panel.
		if (this.counterMode.equals("ML")) {
			this.counterPanel.setVisible(true);
		} else {
			this.counterPanel.setVisible(false);
			this.detailDataSet.getColumn("COUNTER_NUM")
					.setVisible(0);
			this.detailDataSet.getColumn("COUNTER_NAME")
					.setVisible(0);
		}

		if (!this.locAdopted) {
			this.bksModePanel.setVisible(false);
			this.detailDataSet.getColumn("LOC_NUM").setVisible(0);
		} else {
			this.bksModePanel.setVisible(true);
			this.detailDataSet.getColumn("LOC_NUM").setVisible(1);
		}

		if (!this.sellerEnabled) {
			this.sellerPanel.setVisible(false);
			this.detailDataSet.getColumn("SELLER_NUM")
					.setVisible(0);
			this.detailDataSet
					.getColumn("SELLER_NAME").setVisible(0);
		} else {
			this.sellerPanel.setVisible(true);
		}

		// Unchecking is done through doClick so that the checkbox action listeners also run.
		if (!this.defaultPrintSwitch && this.printCheckBox.isSelected()) {
			this.printCheckBox.doClick();
		}

		if (!this.defaultGifting && this.applyCheckBox.isSelected()) {
			this.applyCheckBox.doClick();
		}

		if (!this.allLocked && this.autoPrintCheckBox.isSelected()) {
			this.autoPrintCheckBox.doClick();
		}

		// The hint checkbox is left on while the keypad is enabled, whatever the default.
		if (!this.defaultHintSwitch && !this.keypadEnabled
				&& this.hintCheckBox.isSelected()) {
			this.hintCheckBox.doClick();
		}

		this.bookingRadio.setVisible(this.allowEdit);
		this.deliveryRadio.setVisible(this.allowEdit);
		this.cashRadio.setVisible(this.allowEdit);
		this.bksModePanel2.setVisible(false);
		// Key code 10 is Enter; it is mapped to each button's focused-state "ENTER" binding.
		this.closeButton.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.closeButton2.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.clearButton2.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.cancelButton.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.customerButton.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.deleteButton.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.actionButton.getInputMap(0).put(
				KeyStroke.getKeyStroke(10, 0), "ENTER");
		this.printButton.getInputMap(0).put(KeyStroke.getKeyStroke(10, 0),
				"ENTER");
		this.addButton.getInputMap(0).put(KeyStroke.getKeyStroke(10, 0),
				"ENTER");

		// The account panel, label and field stay visible only when displayText or displayLine
		// equals "P".
		if (!this.displayText.equals("P") && !this.displayLine.equals("P")) {
			this.accountPanel.setVisible(false);
			this.accountLabel.setVisible(false);
			this.accountField.setVisible(false);
		}

		DataSetHelper.loadFromRecordSet(this.attr1DataSet,
				sets[12]);
		DataSetHelper.loadFromRecordSet(this.attr2DataSet,
				sets[13]);
		this.cancelSet = sets[14];
		DataSetHelper.loadFromRecordSet(this.detailAttr1DataSet,
				sets[15]);
		DataSetHelper.loadFromRecordSet(this.bookingSet,
				sets[16]);

		// If the fiscal date differs from the creation date, mode "B" closes the frame; otherwise
		// the user must confirm or the frame closes.
		if (this.fiscalDate.compareTo(this.createDate) != 0) {
			if (this.fiscalCheckMode != null
					&& this.fiscalCheckMode.equalsIgnoreCase("B")) {
				JOptionPane.showMessageDialog(this, resourceBundle
						.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"),
						this.getTitle(), 0);
				this.dispose();

				return;
			}

			SimpleDateFormat format = new SimpleDateFormat(
					com.jalratro.workbench.clientutil.Pattern.DATE);
			String fiscalText = format.format(this.fiscalDate);
			String createText = format.format(this.createDate);
			int option = JOptionPane
					.showConfirmDialog(
							this,
							MessageFormat
									.format(resourceBundle
											.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"),
											new Object[] { fiscalText, createText }),
							this.getTitle(), 0, 3);

			switch (option) {
			case 0:
				// On confirmation, a fiscal check mode that is not boolean true moves the fiscal
				// date to the creation date; when it is true, the differing fiscal date is kept.
				if (!BoolStr.getBoolean(this.fiscalCheckMode)) {
					this.fiscalDate = this.createDate;
				}

				break;

			default:
				this.dispose();

				return;
			}
		}

		if (this.fiscalDate.compareTo(this.createDate) < 0) {
			this.markDateDiffLabel.setVisible(true);
		}

		// This check runs after any replacement above, so the limit applies to the fiscal date
		// actually used. A date before the limit closes the frame.
		if (this.fiscalDate.compareTo(this.fiscalLimitDate) < 0) {
			JOptionPane.showMessageDialog(this, resourceBundle
					.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), this
					.getTitle(), 0);
			this.dispose();

			return;
		}

		this.dateField
				.setText((new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.DATE))
						.format(this.fiscalDate));

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("SHOP_WEATHER_REQUIRED"))) {
			Workbench
					.launchFunction(
							"com.jalratro.crosslink.retail.information.client.ShopWeatherRegisterFrame",
							"", "");
		}

		this.resetOrder();

		// Devices are opened only after every early return has been passed, so a frame closed
		// during the date checks never opens them.
		for (AsynchronousInputDevice device : this.inputDevices) {
			try {
				device.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records must come parent before child. Each menu's name is "nodeId:seqNum" and the stack
	 * holds the chain of open menus. An item whose parent is not on the stack is dropped.
	 */
	private void buildModuleMenu(RecordSet set) {
		if (set != null && set.recordCount() > 0) {
			this.functionMenu.removeAll();
			// The root is named with GLOBAL_ID and sequence 0 so that top-level records whose
			// parent id equals GLOBAL_ID attach to it.
			this.functionMenu.setName(Global.GLOBAL_ID + ":" + "0");
			Stack stack = new Stack();

			stack.push(this.functionMenu);

			for (int i = 0; i < set.recordCount(); ++i) {
				Record record = set.getRecord(i);
				BigDecimal nodeId = record.getField("NODE_ID").getNumber();
				String description = record.getField("DESCRIPTION").getString();
				boolean isPath = BoolStr.getBoolean(record.getField("IS_PATH")
						.getString());
				BigDecimal parentNodeId = record.getField("PARN_NODE_ID").getNumber();
				BigDecimal seqNum = record.getField("SEQ_NUM").getNumber();
				final String module = record.getField("MODULE").getString();
				final String method = record.getField("METHOD").getString();
				final String parmStr = record.getField("PARM_STR").getString();
				JMenuItem item;

				if (isPath) {
					item = new JMenu(description);
				} else {
					item = new JMenuItem(description);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							Workbench.launchFunction(module, method,
									parmStr);
						}
					});
				}

				JMenu menu;

				// Menu names hold "nodeId:seqNum"; unwind to the parent node's menu.
				for (menu = stack.isEmpty() ? null
						: (JMenu) stack.elementAt(stack.size() - 1); menu != null
						&& !menu.getName().split(":")[0]
								.equals(parentNodeId.toString()); menu = stack
						.isEmpty() ? null : (JMenu) stack.elementAt(stack
						.size() - 1)) {
					stack.pop();
				}

				if (menu != null) {
					int index;

					// Insert after the items whose sequence number is not greater.
					for (index = 0; index < menu.getItemCount(); ++index) {
						BigDecimal itemSeqNum = new BigDecimal(menu.getItem(index)
								.getName().split(":")[1]);

						if (itemSeqNum.compareTo(seqNum) > 0) {
							break;
						}
					}

					menu.insert(item, index);
					// The name is set after insertion but before the next record, so later
					// siblings can read the sequence number.
					item.setName(nodeId.toString() + ":" + seqNum);

					if (item instanceof JMenu) {
						// Only submenus are pushed, so a leaf never becomes a parent.
						stack.push(item);
					}
				}
			}
		}
	}

	/**
	 * One holder is shared by all checks. An empty or null rateCode grants autoFocusFlag without a
	 * server check.
	 */
	private void checkAccess() throws Exception {
		VariantHolder holder = new VariantHolder();

		this.counterAccess = SysUserPaHelper.validate(null, "COUNTER",
				Global.UNKNOWN_ID, holder);
		this.approveAccess = SysUserPaHelper.validate(null,
				"RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, holder);
		this.autoFocusFlag = this.rateCode == null
				|| this.rateCode.length() == 0
				|| SysUserPaHelper.validate(null, this.rateCode,
						Global.UNKNOWN_ID, holder);
		this.priceAdjusted = SysUserPaHelper.validate(null,
				"RETAIL_BILL_REVERSE", Global.UNKNOWN_ID, holder);
	}

	/**
	 * The settle condition needs rows, adjustment limits, a current row whose RT_MODE is not "MP",
	 * and a return or booking mode selected. The current row is read, so with no rows the
	 * short-circuit avoids reading it.
	 */
	private void updateSettleAction() {
		boolean enabled = this.detailDataSet.rowCount() > 0
				&& (this.adjustLimits != null)
				&& !this.detailDataSet.getString("RT_MODE").equals("MP")
				&& (this.returnRadio2.isSelected()
						|| this.returnRadio.isSelected() || this.bookingRadio
						.isSelected());

		// Setting the opposite value first makes the final setEnabled a real change, so listeners
		// fire even when the state is unchanged.
		this.detailValueAdjustAction.setEnabled(!enabled);
		this.detailValueAdjustAction.setEnabled(enabled);
	}

	/**
	 * Modification requires "ML" mode, at least one row, an optional counter, and a selected
	 * counter.
	 */
	private boolean canModify() {
		return this.counterMode.equals("ML")
				&& this.detailDataSet.getRowCount() > 0
				&& !this.counterRequired
				&& (this.counterRecord != null);
	}

	/**
	 * Cancellation needs "SS" mode, or "ML" with the counter optional, plus adopted locations, at
	 * least one row, an unlocked bill and a selected location.
	 */
	private boolean canCancel() {
		return ((this.counterMode.equals("SS") || this.counterMode
				.equals("ML") && !this.counterRequired) && this.locAdopted)
				&& this.detailDataSet.getRowCount() > 0
				&& !this.billLocked
				&& (this.locationRecord != null);
	}

	/**
	 * Return is allowed in "SS" mode, or "ML" with the counter optional, when sellers are enabled,
	 * rows exist, ready is false and a seller is selected.
	 */
	private boolean canReturn() {
		return !((!this.counterMode.equals("SS") && (!this.counterMode
				.equals("ML") || this.counterRequired)) || !this.sellerEnabled || this.detailDataSet
				.getRowCount() <= 0)
				&& !this.ready && (this.sellerRecord != null);
	}

}
