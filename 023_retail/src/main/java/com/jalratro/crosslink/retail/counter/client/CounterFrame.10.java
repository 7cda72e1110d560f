package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.Readme;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class CounterFrame extends FunctionFrame {

	private CounterFrame.HintSwitchAction hintSwitchAction = new CounterFrame.HintSwitchAction();

	private StorageDataSet payDataSet;

	private StorageDataSet uidDataSet;

	private StorageDataSet detailSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet masterDataSet;

	private StorageDataSet rlbTppDataSet;

	private StorageDataSet attributeDataSet;

	private JPanel mainPanel;

	private JPanel statusPanel;

	private JRadioButton cashRadio;

	private JRadioButton deliveryRadio;

	private JRadioButton bookingRadio;

	private JCheckBox hintCheckBox;

	private JButton customerButton;

	private JButton cancelButton;

	private JButton clearButton2;

	private JPanel hintPanel;

	private KeypadPanel keypadPanel;

	private JCheckBox optionCheckBox1;

	private JCheckBox locLockedCheckBox;

	private JCheckBox counterCheck;

	private JPanel remarkPanel;

	private JMenuItem menuItem;

	private JMenuItem customerOrderMenuItem;

	private JButton clearButton;

	private JTextField inputField2;

	private JdbButton searchButton;

	private JdbTextField sellerField;

	private JdbButton itemLookupButton;

	private JdbTextField discountTextField;

	private JLabel infoLabel;

	private JdbButton cardButton;

	private JdbTextField counterField;

	private JLabel discountLabel;

	private JTextField inputField;

	private JLabel custGradeLabel;

	private JTextField custNumField;

	private JLabel custNumLabel;

	private JTextField cardNoField;

	private JLabel cardNoLabel;

	private JRadioButton returnRadio;

	private JRadioButton returnRadio2;

	private JPanel inputPanel;

	private JLabel vendorLabel;

	private JPanel payPanel;

	private JPanel searchPanel;

	private JPanel custPanel;

	private JPanel bizPanel;

	private JButton addButton;

	private JButton printButton;

	private JToolBar detailToolBar;

	private JPanel detailPanel;

	private JPanel memoPanel;

	private JButton actionButton;

	private JButton deleteButton;

	private JButton closeButton2;

	private JButton closeButton;

	private JPanel gridPanel;

	private JToolBar mainToolBar;

	private JPanel bodyPanel;

	private StorageDataSet promotionDataSet2;

	private JPanel billAttrPanel;

	private JLabel billAttrLabel1;

	private JdbComboBox billAttrCombo1;

	private JPanel billAttrPanel2;

	private JLabel billAttrLabel2;

	private JdbComboBox billAttrCombo2;

	private JPanel attrPanel;

	private JLabel channelLabel;

	private JComboBox attr1Combo;

	private JPanel channelRow;

	private JLabel detailAttrLabel2;

	private JComboBox attr2Combo;

	private JComboBox statusCombo;

	private boolean allowMissingPrice = false;

	private boolean ready = true;

	private String currentKey;

	private String editMode = "U";

	private PatternedCodeTable codeTable = null;

	private String giftCode;

	private String layoutSpec;

	private String fontMultiple;

	private String hiddenAreas;

	private boolean keypadEnabled = false;

	private String keypadFormula;

	private String customerFields;

	private boolean allLocked = true;

	private String billAttributes = "";

	private String detailAttributes = "";

	private Vector<Component> focusOrder;

	private ArrayList<Component> componentList = new ArrayList<Component>();

	private ArrayList<String> keyList = new ArrayList<String>();

	private HashMap<String,String> menuCaptions = new HashMap<String,String>();

	private HashMap<String,Boolean> extraVisible = new HashMap<String,Boolean>();

	private HashMap<String,CounterInlet> inletMap = new HashMap<String,CounterInlet>();

	private HashMap<String,Action> actionIndex = new HashMap<String,Action>();

	private HashMap<String,CounterInlet[]> inletGroups = new HashMap<String,CounterInlet[]>();

	private class CustomerFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// A double click opens the customer only when the master row has both CUST_ID and
			// CUST_OWNER_ID.
			if	(event.getClickCount() >= 2) {
				if	(masterDataSet.getRowCount() > 0
					&&	!masterDataSet.isNull("CUST_ID")
					&&	!masterDataSet.isNull("CUST_OWNER_ID"))
					SysPersonnelHelper.showByKey(
						CounterFrame.this,
						"CU",
						new Object[] {
						masterDataSet.getBigDecimal("CUST_ID"),
						masterDataSet.getBigDecimal("CUST_OWNER_ID")
					});
			}
		}
	}

	public CounterFrame() {
		// In a design tool, system parameters and inlet definitions are not loaded.
		boolean isDesign = Beans.isDesignTime();
		if (!isDesign) {
			layoutSpec = com.jalratro.workbench.config.client.SysParameterHelper.getValue("COUNTER_PANEL_LAYOUT");
			fontMultiple = com.jalratro.workbench.config.client.SysParameterHelper.getValue("COUNTER_PANEL_FONT_MULTIPLE");
		}

		setBounds(0, 0, 800, 600);
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isDesign) {
			vendorLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			vendorLabel.setText(
				Readme.PRODUCT_MANUFACTURER + "--" + Readme.PRODUCT_WEBSITE);
			// Load the counter inlet definitions, preferring the locale-specific resource
			try {
				String localeSpec =
					Locale.getDefault().toString();
				// The package name with a trailing dot becomes a resource path, for example a.b.c
				// becomes a/b/c/.
				String resPath =
					(CounterFrame.class.getPackage().getName() + ".").replace(
					'.',
					'/');
				String baseName = resPath + "CounterInlet";
				String defaultRes = baseName + ".def";
				String localeRes = baseName + "_" + localeSpec + ".def";
				// The locale-specific file such as CounterInlet_en_US.def is tried first, and the
				// plain CounterInlet.def is used only when that resource is not found.
				InputStream inStream =
					Report.class.getClassLoader().
					getResourceAsStream(localeRes);
				if (null == inStream) {
					inStream =
						Report.class.getClassLoader().
						getResourceAsStream(defaultRes);
				}
				HashMap<String,Object> sharedParams = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				for (String line; (line = reader.readLine()) != null;) {
					// Empty lines and lines starting with ';' are skipped as comments.
					if (0 == line.length() || line.startsWith(";"))
						continue;

					// Each line holds "key=value" pairs separated by ';'
					HashMap<String,String> pairs = new HashMap<String,String>();
					for (String pair: line.split(";")) {
						pair = pair.trim();
						if (pair.length() == 0)
							continue;

						int pos = pair.indexOf('=');
						// A pair is kept only when '=' is at position 1 or later, so text with no
						// key or no '=' is dropped; a later duplicate key overwrites an earlier
						// one.
						if (pos > 0) {
							pairs.put(
								pair.substring(0, pos).trim(),
								pair.substring(pos + 1).trim());
						}
					}

					String id;
					// Lines with no id or no class are skipped and register nothing.
					if ((id = pairs.get("id")) == null
						|| id.length() == 0)
						continue;

					String tmp;
					// The caption falls back to the id when it is missing or empty.
					String label =
						StringUtilities.utf8ToUnicode(
						(tmp = pairs.get("caption")) != null
						&& tmp.length() != 0 ? tmp:id);

					boolean menuable =
						BoolStr.getBoolean((tmp = pairs.get("menuable")));

					String triggeredSites =
						(tmp = pairs.get("triggeredSites")) != null ? tmp:null;

					String className;
					if ((className = pairs.get("class")) == null
						|| className.length() == 0)
						continue;

					// The class named by the "class" key is created reflectively and must
					// implement CounterInlet with a public no-argument constructor; any failure
					// here ends the reading of all later lines.
					final CounterInlet inlet = (CounterInlet) Class.forName(className).newInstance();
					// One parameter map is built when the first inlet is created and then shared
					// by every inlet, so all of them see the same data sets and the same
					// recalculation callbacks.
					if (null == sharedParams) {
						sharedParams = new HashMap<String,Object>();
						sharedParams.put("masterDataSet", masterDataSet);
						sharedParams.put("detailDataSet", detailDataSet);
						sharedParams.put("payDataSet", payDataSet);
						sharedParams.put("uidDataSet", uidDataSet);
						sharedParams.put("slrDataSet", detailSet);
						sharedParams.put("custIifDataSet", attributeDataSet);
						sharedParams.put("rlbTppDataSet", rlbTppDataSet);
						sharedParams.put("tppDataSet", promotionDataSet2);
						// Inlets get the line and total recalculations as Runnables, so they can
						// trigger them without holding a reference to this frame's private
						// methods.
						sharedParams.put(
							"calculateLine",
							new Runnable() {
							public void run() {
								calculateLineValues();
							}

						});
						sharedParams.put(
							"calculateTotal",
							new Runnable() {
							public void run() {
								recalcTotals();
							}

						});
					}

					inlet.bind(this, sharedParams);

					Action action = new AbstractAction() {
						public void actionPerformed(ActionEvent evt) {
							// Action states are refreshed only when the inlet reports success from
							// execute().
							if (inlet.execute()) {
								refreshActionStates();
							}
						}
					};
					action.putValue(Action.NAME, label);
					action.putValue(Action.SHORT_DESCRIPTION, label);
					keyList.add(id);
					menuCaptions.put(id, label);
					extraVisible.put(id, menuable);
					inletMap.put(id, inlet);
					actionIndex.put(id, action);
					// triggeredSites is a '|' separated list; each site collects its inlets in
					// load order, so a site named on several lines runs them in the order those
					// lines appear.
					if (triggeredSites != null && triggeredSites.length() > 0) {
						for (String site :
							triggeredSites.split("\\|")) {
							CounterInlet[] oldInlets =
								inletGroups.get(site);
							CounterInlet[] newInlets;
							if (oldInlets == null) {
								newInlets = new CounterInlet[1];
							} else {
								// The array grows by one slot per inlet, and the new inlet always
								// goes in the last slot, for example two existing inlets give a
								// length of three with the new one at index 2.
								newInlets =
									new CounterInlet[oldInlets.length + 1];
								System.arraycopy(
									oldInlets,
									0,
									newInlets,
									0,
									oldInlets.length);
							}
							newInlets[newInlets.length - 1] = inlet;
							inletGroups.put(site, newInlets);
						}
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			giftCode = SysParameterHelper.getValue("COUNTER_HOT_KEYS");
			buildKeyBindings();
			bindKeys();
			addExtraMenuItems();
			hiddenAreas =
				com.jalratro.workbench.config.client.SysParameterHelper.getValue(
				"COUNTER_HIDDEN_AREA");
			for (String area : hiddenAreas.split(";")) {
				if (area.equalsIgnoreCase("MAIN_TBL"))
					mainToolBar.setVisible(false);
				else if (area.equalsIgnoreCase("DTL_TLB"))
					detailToolBar.setVisible(false);
				else if (area.equalsIgnoreCase("BIZ_PNL"))
					bizPanel.setVisible(false);
				else if (area.equalsIgnoreCase("STS_PNL"))
					statusPanel.setVisible(false);
			}

			keypadEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("COUNTER_KEYPAD_ENABLED"));
			keypadFormula = SysParameterHelper.getValue("COUNTER_KEYPAD_FORMULA");
			// The keypad is used only when it is enabled and has a non-empty formula; in that case
			// the hint area is hidden and its action disabled, otherwise the keypad flag is forced
			// off.
			if (keypadEnabled && keypadFormula.length() > 0) {
				hintSwitchAction.setEnabled(false);
				hintCheckBox.setSelected(false);
				hintCheckBox.setVisible(false);
				hintPanel.setVisible(false);
				keypadPanel.build(keypadFormula);
			} else {
				keypadEnabled = false;
				keypadPanel.setVisible(false);
			}
			customerFields = SysParameterHelper.getValue("COUNTER_CUSTOMER_FIELDS");
			// An empty setting falls back to card number, customer name and available points.
			if (customerFields.length() == 0) {
				customerFields = "CARD_NUM;CUST_NAME;PNT_AVL";
			}
			String[] fields = customerFields.split(";");
			JLabel[] labels = {cardNoLabel, custNumLabel, custGradeLabel};
			JTextField[] values = {cardNoField, custNumField, inputField};
			int i = 0;
			// At most three fields are shown, since there are only three label and value slots;
			// names found in neither CUST nor SYS_PRSNL, other than CARD_NUM, are skipped without
			// using a slot.
			for (String f : fields) {
				f = f.trim();
				if (f.length() == 0)
					continue;

				String tableName = null;
				// CUST is checked before SYS_PRSNL, so a field present in both is labelled from
				// CUST.
				if (DataModel.getDefault().getFormatTable().getRecord( "CUST").getField(f) != null) {
					tableName = "CUST";
				} else if (DataModel.getDefault().getFormatTable().getRecord( "SYS_PRSNL").getField(f) != null) {
					tableName = "SYS_PRSNL";
				} else if (f.equals("CARD_NUM")) {
					tableName = "CARD";
				} else {
					continue;
				}

				labels[i].setText(
					DataModel.getDefault().getLabel(
					tableName + "." + f));
				// The value field's name records its source as table.field, for example
				// CUST.CUST_NAME.
				values[i].setName(tableName + "." + f);

				// Only customer number and name get a hyperlink label and the double-click that
				// opens the customer.
				if (f.equals("CUST_NUM") || f.equals("CUST_NAME")) {
					UIHelper.enableHyperlink(labels[i], true);
					values[i].addMouseListener(
						new CounterFrame.CustomerFieldMouseListener());
				}
				++i;
				if (i >= labels.length)
					break;
			}

			billAttributes = SysParameterHelper.getValue("RETAIL_BILL_ATTRIBUTES");
			boolean found1 = false, found2 = false;
			if (billAttributes.length() > 0) {
				for (String a :
					billAttributes.split(";")) {
					String tmp = a;
					// An entry may be a bare name or name=flag; with a flag, the name counts only
					// when the flag is A or C, in either case.
					String[] ka = tmp.split("=");
					if (ka.length > 1) {
						if (ka[1].equalsIgnoreCase("A")
							|| ka[1].equalsIgnoreCase("C"))
							tmp = ka[0];
						else
							tmp = "";
					}
					if (tmp.equals("RLB_ATTR_1"))
						found1 = true;
					else if (tmp.equals("RLB_ATTR_2"))
						found2 = true;
				}
				if (!found1 && !found2)
					billAttrPanel.setVisible(false);
				else {
					billAttrPanel.setVisible(true);
				}
				billAttrLabel1.setVisible(found1);
				billAttrCombo1.setVisible(found1);
				// The second attribute row is shown only when both attributes are configured.
				billAttrPanel2.setVisible(found1 && found2);

				billAttrLabel2.setVisible(found2);
				billAttrCombo2.setVisible(found2);
			} else
				billAttrPanel.setVisible(false);

			detailAttributes =
				com.jalratro.workbench.config.client.SysParameterHelper.getValue(
				"RETAIL_BILL_DETAIL_ATTRIBUTES");
			found1 = false;
			found2 = false;
			if (detailAttributes.length() > 0) {
				for (String a :
					detailAttributes.split(";")) {
					String tmp = a;
					String[] ka = tmp.split("=");
					if (ka.length > 1) {
						if (ka[1].equalsIgnoreCase("A")
							|| ka[1].equalsIgnoreCase("C"))
							tmp = ka[0];
						else
							tmp = "";
					}
					if (tmp.equals("RLB_DTL_ATTR_1"))
						found1 = true;
					else if (tmp.equals("RLB_DTL_ATTR_2"))
						found2 = true;
				}
				if (!found1 && !found2)
					attrPanel.setVisible(false);
				else {
					attrPanel.setVisible(true);
					channelLabel.setVisible(found1);
					attr1Combo.setVisible(found1);
					channelRow.setVisible(found1 && found2);

					detailAttrLabel2.setVisible(found2);
					attr2Combo.setVisible(found2);
				}
			} else
				attrPanel.setVisible(false);
			// These column flags run even when no detail attributes are configured, which hides
			// both description columns.
			detailDataSet.getColumn("RLB_DTL_ATTR_1_DESC").setVisible(found1 ? 1 : 0);
			detailDataSet.getColumn("RLB_DTL_ATTR_2_DESC").setVisible(found2 ? 1 : 0);
		}

		// Packing happens after panels are hidden, so the layout reflects the final visibility.
		pack();

		focusOrder = new Vector<Component>();
		focusOrder.add(billAttrCombo1);
		focusOrder.add(billAttrCombo2);
		focusOrder.add(counterField);
		focusOrder.add(discountTextField);
		focusOrder.add(sellerField);
		focusOrder.add(attr1Combo);
		focusOrder.add(attr2Combo);
		focusOrder.add(statusCombo);
		componentList.add(returnRadio2);
		componentList.add(returnRadio);
		componentList.add(bookingRadio);
		componentList.add(deliveryRadio);
		componentList.add(cashRadio);
		// This order sets the keyboard traversal sequence across the whole frame.
		Vector<Component> order = new Vector<Component>(20);
		order.add(closeButton);
		order.add(closeButton2);
		order.add(clearButton2);
		order.add(cancelButton);
		order.add(customerButton);
		order.add(deleteButton);
		order.add(actionButton);
		order.add(printButton);
		order.add(addButton);
		order.add(billAttrCombo1);
		order.add(billAttrCombo2);
		order.add(counterField);
		order.add(cardButton);
		order.add(counterCheck);
		order.add(discountTextField);
		order.add(itemLookupButton);
		order.add(locLockedCheckBox);
		order.add(sellerField);
		order.add(searchButton);
		order.add(optionCheckBox1);
		order.add(attr1Combo);
		order.add(attr2Combo);
		order.add(statusCombo);
		order.add(inputField2);
		order.add(clearButton);
		setFocusTraversalPolicy(new CounterFrame.MyOwnFocusTraversalPolicy(order));
	}

	private JPanel panelByKey(String key) {
		if (key.equalsIgnoreCase("MAIN_TLB"))
			return gridPanel;
		else if (key.equalsIgnoreCase("TTL"))
			return memoPanel;
		else if (key.equalsIgnoreCase("KEYPAD"))
			return keypadPanel;
		else if (key.equalsIgnoreCase("DTL"))
			return detailPanel;
		else if (key.equalsIgnoreCase("HINT"))
			return hintPanel;
		else if (key.equalsIgnoreCase("TPP_DESC"))
			return bodyPanel;
		else if (key.equalsIgnoreCase("CUST"))
			return custPanel;
		else if (key.equalsIgnoreCase("SUM"))
			return searchPanel;
		else if (key.equalsIgnoreCase("PAY"))
			return payPanel;
		else if (key.equalsIgnoreCase("BIZ"))
			return bizPanel;
		else if (key.equalsIgnoreCase("STS"))
			return statusPanel;
		else if (key.equalsIgnoreCase("RMK"))
			return remarkPanel;
		else if (key.equalsIgnoreCase("INPUT"))
			return inputPanel;

		// Unknown keys give null, and keys are matched regardless of case.
		return null;
	}

	private void scaleFonts(Component c, double multiple) {
		// A multiple of exactly 1.0 leaves fonts unchanged and skips the walk.
		if (multiple == 1.0D)
			return;
		Font f = c.getFont();
		if (f != null)
			c.setFont(
				f.deriveFont(Math.round(f.getSize() * multiple)));
		// Child components are scaled recursively, so a multiple applied to a panel reaches every
		// nested component.
		if (c instanceof Container) {
			for (Component comp :
				((Container) c).getComponents()) {
				scaleFonts(comp, multiple);
			}
		}
	}
}
