/*
 * Shows a modal pricing dialog in which the unit price, discount rate, final price, value or
 * discount value of a line can be edited while the other figures are recomputed. The static price
 * method builds the dialog, copies the starting figures out of the caller's map and shows the
 * dialog. After the dialog closes, it reports back through that same map and the allOf holder, and
 * returns whether new figures were accepted. When the window opens, a worker loads the reason
 * codes and settings, and prepared then clicks reset to copy the starting figures into a one-row
 * dataset. Edits pass through the column listeners into priceFieldChanged, which derives the
 * dependent columns, and ConfirmAction validates the row and writes it back. In the all-of mode
 * only one driving figure is kept.
 */
package com.jalratro.crosslink.victor.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class VictorCounterPriceDialog extends JDialog {
	/**
	 * Puts focus in the first editable price input: the unit price when it may be edited,
	 * otherwise the discount rate. selectAll lets the next keystroke replace the whole value.
	 */
	private class HomeAction extends AbstractAction {

		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("HOME"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// This check and the same check in the other actions ignore input while the worker is
			// still loading the reason codes and settings.
			if (!worker.isIdle()) {
				return;
			}
			if (unitPriceField.isEditable()) {
				unitPriceField.requestFocusInWindow();
				unitPriceField.selectAll();
			} else {
				discRateField.requestFocusInWindow();
				discRateField.selectAll();
			}
		}

	}

	private HomeAction homeAction = new HomeAction();

	/**
	 * Brings the row back to the figures the caller passed in and leaves the all-of mode. prepared
	 * also clicks this action once the data has loaded.
	 */
	private class ResetAction extends AbstractAction {

		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("RESET"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			// The checkbox is cleared first so that priceFieldChanged takes its recomputing
			// branches, not the all-of branches that null the other columns.
			allOfCheck.setSelected(false);
			// Each assignment passes through the column listeners, so the derived columns are
			// recomputed between these writes. The order of the writes therefore decides which
			// stored value a column ends with.
			dataSet.setBigDecimal("UNIT_PRICE", unitPrice);
			dataSet.setBigDecimal("DISC_RATE", discRate);
			dataSet.setBigDecimal("FNL_PRICE", fnlPrice);
			dataSet.setBigDecimal("QTY", qty);
			dataSet.setBigDecimal("VAL", val);
			dataSet.setBigDecimal("DISC_VAL", discVal);
			if (unitPriceField.isEditable()) {
				unitPriceField.requestFocusInWindow();
				unitPriceField.selectAll();
			} else {
				discRateField.requestFocusInWindow();
				discRateField.selectAll();
			}
		}

	}

	private ResetAction resetAction = new ResetAction();

	/**
	 * Shows or hides the hot key hint panel to match the hint checkbox's current selection. pack
	 * resizes the dialog to fit.
	 */
	private class HintSwitchAction extends AbstractAction {

		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("PROMPT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			hintPanel.setVisible(hintCheck.isSelected());
			pack();
		}

	}

	private HintSwitchAction hintSwitchAction = new HintSwitchAction();

	/**
	 * Validates the edited row and, when there is something to accept, writes it into the caller's
	 * values map and closes the dialog with result true.
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CONFIRM"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			// post commits any pending edit in a bound field, so the checks below see the latest
			// typed value.
			dataSet.post();
			// In the all-of mode the dataset is emptied. A blank row is inserted so the isNull
			// checks below have a row to read.
			if (dataSet.isEmpty()) {
				dataSet.insertRow(false);
			}
			if (mandatoryManualPricingReason && dataSet.isNull("MPR_RSN")) {
				JOptionPane.showMessageDialog(VictorCounterPriceDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"RLB_DTL.MPR_RSN")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				mprRsnCombo.requestFocusInWindow();
				return;
			}

			// A discount rate is a multiplier of the unit price, so it may not exceed one. For
			// example, 1.05 is rejected and focus returns to the rate field.
			if (!dataSet.isNull("DISC_RATE")
					&& dataSet.getBigDecimal("DISC_RATE").compareTo(BigDecimal.ONE) > 0) {
				JOptionPane.showMessageDialog(VictorCounterPriceDialog.this,
						MessageFormat
								.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
										DataModel.getDefault().getCaption(
												"RLB_DTL.DISC_RATE"),
										BigDecimal.ONE), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				discRateField.requestFocusInWindow();
				return;
			}

			// minDiscRate is the lowest multiplier the caller allows. With a minimum of 0.70, a
			// rate of 0.65 is rejected. A null minimum or a null rate skips this check.
			if (minDiscRate != null && !dataSet.isNull("DISC_RATE")
					&& minDiscRate.compareTo(dataSet
							.getBigDecimal("DISC_RATE")) > 0) {
				JOptionPane.showMessageDialog(VictorCounterPriceDialog.this,
						res.getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				discRateField.requestFocusInWindow();
				return;
			}

			// In the normal mode the dialog only closes when a price or the reason differs from
			// the starting figures. When nothing differs, result stays false and the dialog stays
			// open.
			result = false;
			if (!allOfCheck.isSelected()) {
				if (dataSet.getBigDecimal("UNIT_PRICE").compareTo(unitPrice) != 0
						|| dataSet.getBigDecimal("DISC_RATE").compareTo(discRate) != 0
						|| dataSet.getBigDecimal("FNL_PRICE").compareTo(fnlPrice) != 0
						|| mprRsn == null && !dataSet.isNull("MPR_RSN")
						|| mprRsn != null && dataSet.isNull("MPR_RSN")
						|| mprRsn != null && !dataSet.getString("MPR_RSN").equals(mprRsn)) {
					// The caller's map is cleared and refilled in place; the caller reads the new
					// figures from this same map after price returns.
					values.clear();
					values.put("UNIT_PRICE",
							dataSet.getBigDecimal("UNIT_PRICE"));
					values.put("DISC_RATE", dataSet.getBigDecimal("DISC_RATE"));
					values.put("FNL_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
					// VAL is returned only when the last edit was to the value or to the discount
					// value (fixedValue), so the caller can tell that the total was typed rather
					// than derived.
					if (fixedValue && !dataSet.isNull("VAL")) {
						values.put("VAL", dataSet.getBigDecimal("VAL"));
					}
					if (!dataSet.isNull("DISC_VAL")) {
						values.put("DISC_VAL",
								dataSet.getBigDecimal("DISC_VAL"));
					}
					if (!dataSet.isNull("MPR_RSN")) {
						values.put("MPR_RSN", dataSet.getString("MPR_RSN"));
					}
					result = true;
				}
			} else {
				// In the all-of mode a typed value may not exceed MAX_VAL, which the caller may
				// supply. For example, with a maximum of 500, a value of 600 is refused.
				if (maxVal != null
						&& !dataSet.isEmpty()
						&& !dataSet.isNull("VAL")
						&& dataSet.getBigDecimal("VAL").compareTo(maxVal) > 0) {
					JOptionPane
							.showMessageDialog(
									VictorCounterPriceDialog.this,
									MessageFormat
											.format(DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
													DataModel.getDefault()
															.getCaption(
																	"RLB_DTL.VAL"),
													maxVal), getTitle(),
									JOptionPane.ERROR_MESSAGE);
					valField.requestFocusInWindow();
					return;
				}
				// Exactly one figure is returned, chosen in the order unit price, rate, final
				// price, value, discount value. A row with none of them set returns nothing and
				// leaves the dialog open.
				if (!dataSet.isEmpty()
						&& (!dataSet.isNull("UNIT_PRICE")
								|| !dataSet.isNull("DISC_RATE")
								|| !dataSet.isNull("FNL_PRICE")
								|| !dataSet.isNull("VAL") || !dataSet
									.isNull("DISC_VAL"))) {
					values.clear();
					if (!dataSet.isNull("UNIT_PRICE")) {
						values.put("UNIT_PRICE",
								dataSet.getBigDecimal("UNIT_PRICE"));
					} else if (!dataSet.isNull("DISC_RATE")) {
						values.put("DISC_RATE",
								dataSet.getBigDecimal("DISC_RATE"));
					} else if (!dataSet.isNull("FNL_PRICE")) {
						values.put("FNL_PRICE",
								dataSet.getBigDecimal("FNL_PRICE"));
					} else if (!dataSet.isNull("VAL")) {
						values.put("VAL", dataSet.getBigDecimal("VAL"));
					} else if (!dataSet.isNull("DISC_VAL")) {
						values.put("DISC_VAL",
								dataSet.getBigDecimal("DISC_VAL"));
					}
					if (!dataSet.isNull("MPR_RSN")) {
						values.put("MPR_RSN", dataSet.getString("MPR_RSN"));
					}
					result = true;
				}
			}
			if (result) {
				VictorCounterPriceDialog.this.dispose();
			}
		}

	}

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Closes with result false whether or not the worker is busy, and leaves the values map as it
	 * was.
	 */
	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			result = false;
			VictorCounterPriceDialog.this.dispose();
		}

	}

	private CancelAction cancelAction = new CancelAction();

	/**
	 * Toggles the all-of mode, in which only one figure is entered and returned for the caller to
	 * apply.
	 */
	private class AllOfSwitchAction extends AbstractAction {

		AllOfSwitchAction() {
			super(DataModel.getDefault().getCaption("ALL"), null);
			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("ALL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A click on the checkbox has already toggled it. A hot key has not, so in that case
			// the checkbox is flipped here.
			if (e.getSource() != allOfCheck) {
				allOfCheck.setSelected(!allOfCheck.isSelected());
			}
			if (allOfCheck.isSelected()) {
				// Emptying the dataset removes the row, so every figure starts blank and the user
				// types only the one to apply.
				dataSet.empty();
				if (unitPriceField.isEditable()) {
					unitPriceField.requestFocusInWindow();
				} else {
					discRateField.requestFocusInWindow();
				}
			} else {
				// Leaving the mode goes through the reset button so the starting figures are
				// restored with the same steps as the reset action.
				resetButton.doClick();
			}
		}

	}

	private AllOfSwitchAction allOfSwitchAction = new AllOfSwitchAction();
	private JdbTextField valField;
	private JLabel valLabel;
	private JdbTextField qtyField;
	private JLabel qtyLabel;
	private JLabel unitPriceLabel;
	private JdbTextField unitPriceField;
	private JButton cancelButton;
	private JButton confirmButton;
	private JCheckBox allOfCheck;
	private JPanel mainPanel;
	private JdbTextField discRateField;
	private JLabel fnlPriceLabel;
	private JdbTextField fnlPriceField;
	private com.borland.dx.dataset.StorageDataSet dataSet;
	private com.borland.dx.dataset.StorageDataSet mprRsnDataSet;
	private JPanel bottomPanel;
	private JPanel mainPaddingPanel;
	private JLabel discRateLabel;
	private JPanel bottomPaddingPanel;
	private JButton resetButton;
	private JLabel mprRsnLabel;
	private JPanel hintPanel;
	private JPanel hintPaddingPanel;
	private JLabel hotKeyDescLabel;
	private JLabel hotKeyLabel;
	private JdbComboBox mprRsnCombo;
	private JCheckBox hintCheck;
	private JPanel rightPanel;
	private KeypadPanel keypadPanel;
	private JLabel discValLabel;
	private JdbTextField discValField;

	/**
	 * Returned by price. It is true only after ConfirmAction has accepted and written the figures.
	 */
	private boolean result = false;
	/**
	 * Starts true so that the column listeners ignore the writes made while the dialog is being
	 * built. price clears it just before showing the dialog, and priceFieldChanged sets it again
	 * while it recomputes.
	 */
	private boolean isLoading = true;
	private boolean retailFixedUnitPrice;
	/**
	 * These fields hold the starting figures taken from the caller's map. Reset restores them, and
	 * confirm compares the edited row against them.
	 */
	private java.math.BigDecimal unitPrice = null;
	private java.math.BigDecimal discRate = null;
	private java.math.BigDecimal fnlPrice = null;
	private java.math.BigDecimal qty = null;
	private java.math.BigDecimal val = null;
	private java.math.BigDecimal discVal = null;
	private java.math.BigDecimal maxVal = null;
	private String mprRsn = null;
	/**
	 * Holds the name of the column whose edit is being processed. Nested column changes caused by
	 * the recomputation see it set and return at once.
	 */
	private String priceFieldChanging = null;
	/**
	 * This is the caller's own map. It supplies the inputs and receives the results.
	 */
	private java.util.HashMap<String, Object> values = null;
	private java.math.BigDecimal minDiscRate = null;
	private VisibleWireWorker worker = new VisibleWireWorker();
	private boolean mandatoryManualPricingReason = false;
	/**
	 * Set when the value or the discount value was the last edited figure. Confirm then includes
	 * VAL in the results.
	 */
	private boolean fixedValue = false;

	/**
	 * Raw hot key setting in the form code=keystroke, with entries separated by semicolons, as
	 * parsed in buildHotKey.
	 */
	private String hotKeys;
	private java.util.HashMap<String, KeyStroke> keyStrokeMap = new java.util.HashMap<String, KeyStroke>();
	private java.util.HashMap<String, Action> keyActionMap = new java.util.HashMap<String, Action>();

	private boolean keypadEnabled = false;
	private String keypadFormula;

	private boolean floatingKeypadEnabled = false;

	/**
	 * Names of columns whose label and input prepared hides.
	 */
	private String[] shieldedFields;

	/**
	 * Messages that come from this package's Res bundle rather than from DataModel.
	 */
	private static ResourceBundle res = ResourceBundle
			.getBundle(VictorCounterPriceDialog.class.getPackage().getName()
					+ ".Res");

	/**
	 * Shared by all constructors. The components must exist before buildHotKey writes the hint
	 * labels, and the keypad is built from its setting but stays hidden until price decides
	 * whether to show it.
	 */
	private void createDialog() {
		// A failure while building the components is only printed, so construction always goes on.
		try {
			this.initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.hotKeys = SysParameterHelper
				.getValue("COUNTER_PRICE_HOT_KEYS");
		this.buildHotKey();
		this.registerHotKey();
		this.keypadFormula = SysParameterHelper.getValue("COUNTER_PRICE_KEYPAD_FORMULA");
		this.keypadPanel.build(this.keypadFormula); 
		this.keypadPanel.setVisible(false);
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		this.addWindowListener(new WindowListener());
		// These bindings are WHEN_FOCUSED, so Enter runs the action of whichever of the three
		// buttons has focus.
		this.confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		this.resetButton.registerKeyboardAction(resetAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		this.cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);

	}

	public VictorCounterPriceDialog() {
		super();
		this.createDialog();
		return;
	}

	public VictorCounterPriceDialog(java.awt.Dialog owner) {
		super(owner);
		this.createDialog();
		return;

	}

	public VictorCounterPriceDialog(java.awt.Frame owner) {
		super(owner);
		this.createDialog();
		return;
	}

	/**
	 * Builds the one-row editing dataset and the components bound to it. The price columns get
	 * listeners that round each entered value and then recompute the dependent columns.
	 */
	private void initialize() throws Exception {
		this.mprRsnDataSet = new StorageDataSet();
		this.dataSet = new StorageDataSet();
		Column dataSetUnitPrice = new Column();
		dataSetUnitPrice.setModel("RLB_DTL.UNIT_PRICE");
		dataSetUnitPrice
				.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
		Column dataSetDiscRate = new Column();
		dataSetDiscRate.setModel("RLB_DTL.DISC_RATE");
		dataSetDiscRate
				.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
		Column dataSetFnlPrice = new Column();
		dataSetFnlPrice.setModel("RLB_DTL.FNL_PRICE");
		dataSetFnlPrice
				.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
		Column dataSetQty = new Column();
		dataSetQty.setModel("RLB_DTL.QTY");
		Column dataSetVal = new Column();
		dataSetVal.addColumnChangeListener(new DataSetValColumnChangeListener());
		dataSetVal.setModel("RLB_DTL.VAL");
		Column dataSetDiscVal = new Column();
		dataSetDiscVal
				.addColumnChangeListener(new DataSetDiscValColumnChangeListener());
		dataSetDiscVal.setModel("RLB_DTL.DISC_VAL");
		// MPR_RSN holds the reason code. MPR_RSN_DESC is what the combo shows: its pick list looks
		// up mprRsnDataSet, displays DESCRIPTION and copies the chosen CODE into MPR_RSN.
		Column dataSetMprRsn = new Column();
		dataSetMprRsn.setModel("RLB_DTL.MPR_RSN");
		Column dataSetMprRsnDesc = new Column();
		dataSetMprRsnDesc.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
		dataSetMprRsnDesc.setPickList(new PickListDescriptor(this.mprRsnDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MPR_RSN" }, "DESCRIPTION", true));
		this.dataSet.setColumns(new Column[] { dataSetUnitPrice, dataSetDiscRate,
				dataSetFnlPrice, dataSetQty, dataSetVal, dataSetDiscVal,
				dataSetMprRsn, dataSetMprRsnDesc });
		this.dataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("PRICING"));
		this.setModal(true);

		this.mainPanel = new JPanel();
		GridBagLayout mainPanelLayout = new GridBagLayout();
		// The outer columns are 5-pixel margins and column 2, holding the inputs, takes all the
		// extra width. Inputs sit on even rows with empty rows between them.
		mainPanelLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0 };
		mainPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		mainPanelLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 5, 0, 0, 0, 0 };
		this.mainPanel.setLayout(mainPanelLayout);
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
		this.mainPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("INPUT"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		this.unitPriceLabel = new JLabel();
		this.unitPriceLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.UNIT_PRICE"));
		this.mainPanel.add(this.unitPriceLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.unitPriceField = new JdbTextField();
		this.unitPriceField
				.addFocusListener(new UnitPriceFieldFocusListener());
		this.unitPriceField.setColumns(30);
		this.unitPriceField.setDataSet(this.dataSet);
		this.unitPriceField.setColumnName("UNIT_PRICE");
		this.mainPanel.add(this.unitPriceField, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.discRateLabel = new JLabel();
		this.discRateLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.DISC_RATE"));
		this.mainPanel.add(this.discRateLabel, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.discRateField = new JdbTextField();
		this.discRateField
				.addFocusListener(new DiscRateFieldFocusListener());
		this.discRateField.setDataSet(this.dataSet);
		this.discRateField.setColumnName("DISC_RATE");
		this.mainPanel.add(this.discRateField, new GridBagConstraints(2, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.fnlPriceLabel = new JLabel();
		this.fnlPriceLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.FNL_PRICE"));
		this.mainPanel.add(this.fnlPriceLabel, new GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.fnlPriceField = new JdbTextField();
		this.fnlPriceField
				.addFocusListener(new FnlPriceFieldFocusListener());
		this.fnlPriceField.setDataSet(this.dataSet);
		this.fnlPriceField.setColumnName("FNL_PRICE");
		this.mainPanel.add(this.fnlPriceField, new GridBagConstraints(2, 4, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.qtyLabel = new JLabel();
		this.qtyLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.QTY"));
		this.mainPanel.add(this.qtyLabel, new GridBagConstraints(1, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.qtyField = new JdbTextField();
		this.qtyField.setDataSet(this.dataSet);
		// Quantity is shown only; the calculations read it and never change it.
		this.qtyField.setEditable(false);
		this.qtyField.setColumnName("QTY");
		this.mainPanel.add(this.qtyField, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.valLabel = new JLabel();
		this.valLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.VAL"));
		this.mainPanel.add(this.valLabel, new GridBagConstraints(1, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.valField = new JdbTextField();
		this.valField.addFocusListener(new ValFieldFocusListener());
		this.valField.setDataSet(this.dataSet);
		this.valField.setColumnName("VAL");
		this.mainPanel.add(this.valField, new GridBagConstraints(2, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.discValLabel = new JLabel();
		this.discValLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.DISC_VAL"));
		this.mainPanel.add(this.discValLabel, new GridBagConstraints(1, 10, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.discValField = new JdbTextField();
		this.discValField
				.addFocusListener(new DiscValFieldFocusListener());
		this.discValField.setDataSet(this.dataSet);
		this.discValField.setColumnName("DISC_VAL");
		this.mainPanel.add(this.discValField, new GridBagConstraints(2, 10, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.mprRsnLabel = new JLabel();
		this.mprRsnLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.MPR_RSN"));
		this.mainPanel.add(this.mprRsnLabel, new GridBagConstraints(1, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.mprRsnCombo = new JdbComboBox();
		this.mprRsnCombo.setDataSet(this.dataSet);
		this.mprRsnCombo.setColumnName("MPR_RSN_DESC");
		this.mainPanel.add(this.mprRsnCombo, new GridBagConstraints(2, 12, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.allOfCheck = new JCheckBox();
		this.allOfCheck.addKeyListener(new AllOfCheckKeyListener());
		this.allOfCheck.setSelected(false);
		this.allOfCheck
				.setAction(allOfSwitchAction);
		this.mainPanel.add(this.allOfCheck, new GridBagConstraints(2, 14, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.mainPaddingPanel = new JPanel();
		this.mainPaddingPanel.setLayout(new BorderLayout());
		// This padding cell has the only vertical weight, so extra height collects below the
		// inputs.
		this.mainPanel.add(this.mainPaddingPanel, new GridBagConstraints(1, 15, 1,
				1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.bottomPanel = new JPanel();
		GridBagLayout bottomPanelLayout = new GridBagLayout();
		bottomPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		bottomPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.bottomPanel.setLayout(bottomPanelLayout);
		this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
		this.bottomPaddingPanel = new JPanel();
		// The padding cell takes the spare width, pushing reset to the left and the hint checkbox,
		// confirm and cancel to the right.
		this.bottomPanel.add(this.bottomPaddingPanel, new GridBagConstraints(2,
				1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.hintCheck = new JCheckBox();
		this.hintCheck.setSelected(true);
		this.hintCheck
				.setAction(hintSwitchAction);
		this.bottomPanel.add(this.hintCheck, new GridBagConstraints(3, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.confirmButton = new JButton();
		this.bottomPanel.add(this.confirmButton, new GridBagConstraints(5, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.confirmButton.setAction(confirmAction);
		this.cancelButton = new JButton();
		this.bottomPanel.add(this.cancelButton, new GridBagConstraints(7, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.cancelButton.setAction(cancelAction);
		this.resetButton = new JButton();
		this.bottomPanel.add(this.resetButton, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.resetButton.setAction(resetAction);

		this.rightPanel = new JPanel();
		this.getContentPane().add(this.rightPanel, BorderLayout.EAST);
		this.rightPanel.setLayout(new BorderLayout(0, 0));
		this.hintPanel = new JPanel();
		this.rightPanel.add(this.hintPanel, BorderLayout.WEST);
		GridBagLayout hintGridBagLayout = new GridBagLayout();
		hintGridBagLayout.columnWidths = new int[] { 5, 5, 5, 5 };
		this.hintPanel.setLayout(hintGridBagLayout);
		this.hintPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("PROMPT"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.hotKeyLabel = new JLabel();
		this.hintPanel.add(this.hotKeyLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.hotKeyDescLabel = new JLabel();
		this.hintPanel.add(this.hotKeyDescLabel, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.hintPaddingPanel = new JPanel();
		this.hintPanel.add(this.hintPaddingPanel, new GridBagConstraints(1, 1,
				2, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The keypad shares the right side with the hint panel. price shows it only when the
		// caller enables the keypad and a keypad layout is configured.
		this.keypadPanel = new KeypadPanel();
		this.keypadPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("KEYPAD"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.rightPanel.add(this.keypadPanel, BorderLayout.CENTER);

	}

	/**
	 * Turns the hot key setting into keystrokes for the six actions, with a default for each
	 * action that has one, and fills the two hint labels. For example, "CF=F5;ES=" rebinds confirm
	 * to F5, and the entry "ES=" is skipped because nothing follows '=', so cancel keeps ESC.
	 */
	private void buildHotKey() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (this.hotKeys != null) {
			for (String s : hotKeys.split(";")) {
				// Entries that are empty, have no '=' or end in '=' are ignored. Only the first
				// '=' splits the code from the keystroke.
				if (s.length() == 0 || s.indexOf('=') < 0
						|| s.indexOf('=') == s.length() - 1) {
					continue;
				}
				int pos = s.indexOf('=');
				map.put(s.substring(0, pos), s.substring(pos + 1));
			}
		}

		// The three arrays run in parallel by index. ^T, the hint switch, has no default, so it is
		// bound only when the setting names a key.
		String[] keys = { "HM", "CF", "ES", "CL", "^T", "AL" };
		String[] defaultKeys = { "F7", "F9", "ESC", "F11", null, "F12" };
		Action[] actions = { this.homeAction, this.confirmAction,
				this.cancelAction, this.resetAction,
				this.hintSwitchAction, this.allOfSwitchAction };

		StringBuffer hotKeyStr = new StringBuffer();
		StringBuffer hotDescStr = new StringBuffer();
		hotKeyStr.append("<HTML>");
		hotDescStr.append("<HTML>");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String formula = map.get(key);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(formula);
			if (keyStroke == null) {
				// A configured keystroke that cannot be built drops the action's hot key entirely
				// rather than falling back to the default.
				if (formula != null) {
					continue;
				}
				formula = defaultKeys[i];
				if (formula == null) {
					continue;
				}
				keyStroke = KeyStrokeHelper.buildKeyStroke(formula);
			}
			// The keystroke and its description go into two separate HTML labels, one line per
			// bound key, so the rows of the two columns line up.
			hotKeyStr.append(formula
					+ DataModel.getDefault().promptSymbol + "<BR>");
			hotDescStr.append(actions[i].getValue(Action.SHORT_DESCRIPTION)
					+ "<BR>");
			this.keyStrokeMap.put(key, keyStroke);
			this.keyActionMap.put(key, actions[i]);
		}
		hotKeyStr.append("</HTML>");
		hotDescStr.append("</HTML>");
		this.hotKeyDescLabel.setText(hotDescStr.toString());
		this.hotKeyLabel.setText(hotKeyStr.toString());
	}

	/**
	 * Binds each stored keystroke to its short code in the content pane's WHEN_IN_FOCUSED_WINDOW
	 * map, and that code to its action. A key then works wherever the focus is in the dialog.
	 */
	private void registerHotKey() {
		InputMap inputMap = ((JComponent) this.getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		for (String key : this.keyStrokeMap.keySet()) {
			inputMap.put(this.keyStrokeMap.get(key), key);
		}
		ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
		for (String key : this.keyActionMap.keySet()) {
			actionMap.put(key, this.keyActionMap.get(key));
		}
	}

	/**
	 * Called when the window is deactivated or closed. registerHotKey adds the bindings again on
	 * every activation.
	 */
	private void deregisterHotKey() {
		((JComponent) this.getContentPane()).getInputMap().clear();
	}

	private class WindowListener extends WindowAdapter {

		public void windowActivated(WindowEvent e) {
			// The floating keypad's state is saved on activation and turned off while the built-in
			// keypad is visible. Deactivation restores the saved state.
			floatingKeypadEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadEnabled && !keypadPanel.isVisible());
			registerHotKey();
		}

		public void windowDeactivated(WindowEvent e) {
			FloatingKeypad.setEnabled(floatingKeypadEnabled);
			deregisterHotKey();
		}

		public void windowClosed(WindowEvent e) {
			deregisterHotKey();
		}

		public void windowOpened(WindowEvent e) {
			// Loading starts only once the window is open. prepareData's result is handed to
			// prepared through the hook, and the actions ignore input until the worker is idle.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return prepareData();
				}
			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object value) {
					prepared(value);
				}
			});
			worker.start();
		}
	}

	/**
	 * Reads the two settings into fields and fetches the reason codes. It returns them in an array
	 * because the worker passes back a single object.
	 */
	private Object prepareData() throws Exception {
        this.mandatoryManualPricingReason = BoolStr.getBoolean(SysParameterHelper.getValue("RLB_MANDATORY_MANUAL_PRICING_REASON"));
		RecordSet mprRsnRs = SysCodeHelper.getRecordSet("MPR_RSN");
		this.retailFixedUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_FIXED_UNIT_PRICE").trim());
		return new RecordSet[]{ mprRsnRs };
	}

	/**
	 * Fills the reason pick list and applies the settings and the hidden fields, then triggers a
	 * reset to load the starting figures.
	 */
	private void prepared(Object value) {
		RecordSet mprRsnRs = ((RecordSet[]) value)[0];
		DataSetHelper.loadFromRecordSet(this.mprRsnDataSet, mprRsnRs);
		// When a reason is optional, a row with a null CODE is added so the combo offers a blank
		// choice.
		if (!this.mandatoryManualPricingReason) {
			this.mprRsnDataSet.insertRow(true);
			this.mprRsnDataSet.setAssignedNull("CODE");
			this.mprRsnDataSet.post();
		}
		this.unitPriceField.setEditable(!this.retailFixedUnitPrice);
		// Each shielded name hides its label and input. Names not listed here are ignored.
		if (this.shieldedFields != null) {
			for (int i = 0; i < this.shieldedFields.length; i++) {
				if (this.shieldedFields[i].equals("UNIT_PRICE")) {
					this.unitPriceLabel.setVisible(false);
					this.unitPriceField.setVisible(false);
				} else if (this.shieldedFields[i].equals("DISC_RATE")) {
					this.discRateLabel.setVisible(false);
					this.discRateField.setVisible(false);
				} else if (this.shieldedFields[i].equals("FNL_PRICE")) {
					this.fnlPriceLabel.setVisible(false);
					this.fnlPriceField.setVisible(false);
				} else if (this.shieldedFields[i].equals("QTY")) {
					this.qtyLabel.setVisible(false);
					this.qtyField.setVisible(false);
				} else if (this.shieldedFields[i].equals("VAL")) {
					this.valLabel.setVisible(false);
					this.valField.setVisible(false);
				} else if (this.shieldedFields[i].equals("MPR_RSN")) {
					this.mprRsnLabel.setVisible(false);
					this.mprRsnCombo.setVisible(false);
				}
			}
		}
		// Disabling the action also disables the checkbox bound to it, so the checkbox is enabled
		// again directly afterwards.
		this.allOfSwitchAction.setEnabled(false);
		this.allOfCheck.setEnabled(true);
		// The reset click is queued so it runs after the current event finishes and after the
		// layout changes above.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				resetButton.doClick();
			}
		});
	}

	/**
	 * Sends each committed unit price change to priceFieldChanged. validate first rounds the value
	 * half-up to the column's scale; with scale 2, 9.875 becomes 9.88.
	 */
	private class DataSetUnitPriceColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			priceFieldChanged(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						column.getScale(), java.math.BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DataSetDiscRateColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			priceFieldChanged(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						column.getScale(), java.math.BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	/**
	 * Before commit, a negative final price is reported and replaced by zero. Any other value is
	 * rounded half-up to the column's scale.
	 */
	private class DataSetFnlPriceColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			priceFieldChanged(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					JOptionPane
							.showMessageDialog(
									VictorCounterPriceDialog.this,
									MessageFormat
											.format(DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
													DataModel.getDefault()
															.getCaption(
																	"RLB_DTL.FNL_PRICE"),
													BigDecimal.ZERO.toString()),
									getTitle(), JOptionPane.ERROR_MESSAGE);
					value.setBigDecimal(BigDecimal.ZERO);
				} else {
					value.setBigDecimal(value.getBigDecimal().setScale(
							column.getScale(), java.math.BigDecimal.ROUND_HALF_UP));
				}
			}
		}
	}

	/**
	 * Enter typed on the all-of checkbox moves focus to confirm. A second Enter there runs confirm
	 * through its WHEN_FOCUSED binding.
	 */
	private class AllOfCheckKeyListener extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == KeyEvent.VK_ENTER) {
				confirmButton.requestFocusInWindow();
			}
		}
	}

	/**
	 * Selecting the whole text on focus lets a typed value replace the old one. The other field
	 * focus listeners do the same.
	 */
	private class UnitPriceFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			unitPriceField.selectAll();
		}
	}

	private class DiscRateFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			discRateField.selectAll();
		}
	}

	private class FnlPriceFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			fnlPriceField.selectAll();
		}
	}

	/**
	 * Same rounding as the other price columns. The change is sent to priceFieldChanged with the
	 * VAL column.
	 */
	private class DataSetValColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						column.getScale(), java.math.BigDecimal.ROUND_HALF_UP));
			}
		}

		public void changed(DataSet dataSet, Column column, Variant value) {
			priceFieldChanged(column);
		}
	}

	private class DataSetDiscValColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						column.getScale(), java.math.BigDecimal.ROUND_HALF_UP));
			}
		}

		public void changed(DataSet dataSet, Column column, Variant value) {
			priceFieldChanged(column);
		}
	}

	private class ValFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			valField.selectAll();
		}
	}

	private class DiscValFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			discValField.selectAll();
		}
	}

	/**
	 * Recomputes the row after one column changes. Because it writes other columns, it guards
	 * against re-entry: while isLoading or priceFieldChanging is set, the nested change events
	 * return at once, although validate still rounds each write.
	 */
	private void priceFieldChanged(Column column) {
		if (isLoading || priceFieldChanging != null) {
			return;
		}
		// The edited column's name selects the branch, and keeping it set marks the recomputation
		// as running.
		priceFieldChanging = column.getColumnName();
		isLoading = true;
		try {
			// Cleared on every edit; only the VAL branch sets it again at its end.
			fixedValue = false;
			DataSet dataSet = column.getDataSet();
			if (priceFieldChanging.equals("UNIT_PRICE")) {
				// In the all-of mode the entered figure replaces the others, which are nulled so
				// that confirm returns only this one. A negative price is raised to zero.
				if (allOfCheck.isSelected()) {
					if (!dataSet.isNull("UNIT_PRICE")) {
						dataSet.setAssignedNull("DISC_RATE");
						dataSet.setAssignedNull("FNL_PRICE");
						dataSet.setAssignedNull("VAL");
					}
					if (!dataSet.isNull("UNIT_PRICE")
							&& dataSet.getBigDecimal("UNIT_PRICE").compareTo(
									BigDecimal.ZERO) < 0) {
						dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
					}
				} else {
					// A blank or negative unit price becomes zero. Then final = unit × rate and
					// value = final × qty; for example, 10 × 0.9 gives 9, and with qty 3, value is
					// 27.
					if (dataSet.isNull("UNIT_PRICE")
							|| dataSet.getBigDecimal("UNIT_PRICE").compareTo(
									BigDecimal.ZERO) < 0) {
						dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
					}
					dataSet.setBigDecimal(
							"FNL_PRICE",
							dataSet.getBigDecimal("UNIT_PRICE").multiply(
									dataSet.getBigDecimal("DISC_RATE")));
					dataSet.setBigDecimal(
							"VAL",
							dataSet.getBigDecimal("FNL_PRICE").multiply(
									dataSet.getBigDecimal("QTY")));
				}
			} else if (priceFieldChanging.equals("DISC_RATE")) {
				if (allOfCheck.isSelected()) {
					if (!dataSet.isNull("DISC_RATE")) {
						dataSet.setAssignedNull("UNIT_PRICE");
						dataSet.setAssignedNull("FNL_PRICE");
						dataSet.setAssignedNull("VAL");
					}
					// A rate outside 0 to 1 is replaced by 1, which means no discount.
					if (!dataSet.isNull("DISC_RATE")
							&& (dataSet.getBigDecimal("DISC_RATE").compareTo(
									BigDecimal.ZERO) < 0 || dataSet.getBigDecimal(
									"DISC_RATE").compareTo(BigDecimal.ONE) > 0)) {
						dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					}
				} else {
					if (dataSet.isNull("DISC_RATE")
							|| dataSet.getBigDecimal("DISC_RATE").compareTo(
									BigDecimal.ZERO) < 0 || dataSet.getBigDecimal(
									"DISC_RATE").compareTo(BigDecimal.ONE) > 0) {
						dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
					}
					dataSet.setBigDecimal(
							"FNL_PRICE",
							dataSet.getBigDecimal("UNIT_PRICE").multiply(
									dataSet.getBigDecimal("DISC_RATE")));
					dataSet.setBigDecimal(
							"VAL",
							dataSet.getBigDecimal("FNL_PRICE").multiply(
									dataSet.getBigDecimal("QTY")));
				}
			} else if (priceFieldChanging.equals("FNL_PRICE")) {
				if (allOfCheck.isSelected()) {
					if (!dataSet.isNull("FNL_PRICE")) {
						dataSet.setAssignedNull("UNIT_PRICE");
						dataSet.setAssignedNull("DISC_RATE");
						dataSet.setAssignedNull("VAL");
					}
					if (!dataSet.isNull("FNL_PRICE")
							&& dataSet.getBigDecimal("FNL_PRICE").compareTo(
									BigDecimal.ZERO) < 0) {
						dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
					}
				} else {
					if (dataSet.isNull("FNL_PRICE")
							|| dataSet.getBigDecimal("FNL_PRICE").compareTo(
									BigDecimal.ZERO) < 0) {
						dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
					}
					// With a zero unit price no rate can be derived. Under a fixed unit price the
					// final price is forced back to zero; otherwise the unit price takes the final
					// price and the rate becomes 1.
					if (dataSet.getBigDecimal("UNIT_PRICE").compareTo(
							BigDecimal.ZERO) == 0) {
						if (this.retailFixedUnitPrice) {
							dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
						} else {
							dataSet.setBigDecimal("UNIT_PRICE",
									dataSet.getBigDecimal("FNL_PRICE"));
							dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
						}
					} else {
						// rate = final ÷ unit at the rate column's scale, rounded half-up. For
						// example, 8 ÷ 10 gives 0.8, and the value becomes 8 × qty.
						dataSet.setBigDecimal(
								"DISC_RATE",
								dataSet.getBigDecimal("FNL_PRICE").divide(
										dataSet.getBigDecimal("UNIT_PRICE"),
										dataSet.getColumn("DISC_RATE")
												.getScale(),
										java.math.BigDecimal.ROUND_HALF_UP));
					}
					dataSet.setBigDecimal(
							"VAL",
							dataSet.getBigDecimal("FNL_PRICE").multiply(
									dataSet.getBigDecimal("QTY")));
				}
			} else if (priceFieldChanging.equals("VAL")) {
				if (allOfCheck.isSelected()) {
					if (!dataSet.isNull("VAL")) {
						dataSet.setAssignedNull("UNIT_PRICE");
						dataSet.setAssignedNull("DISC_RATE");
						dataSet.setAssignedNull("FNL_PRICE");
					}
					// In the all-of mode a value whose sign is opposite to the starting quantity
					// is cleared.
					if (!dataSet.isNull("VAL")
							&& qty.signum() * dataSet.getBigDecimal("VAL").signum() < 0) {
						dataSet.setAssignedNull("VAL");
					}
				} else {
					// A blank value, a zero quantity or a value whose sign is opposite to the
					// quantity is reset to zero, so the divisions below use a usable value.
					if (dataSet.isNull("VAL")
							|| dataSet.getBigDecimal("QTY").compareTo(
									BigDecimal.ZERO) == 0
							|| dataSet.getBigDecimal("QTY").compareTo(
									BigDecimal.ZERO) > 0
							&& dataSet.getBigDecimal("VAL").compareTo(
									BigDecimal.ZERO) < 0
							|| dataSet.getBigDecimal("QTY").compareTo(
									BigDecimal.ZERO) < 0
							&& dataSet.getBigDecimal("VAL").compareTo(
									BigDecimal.ZERO) > 0) {
						dataSet.setBigDecimal("VAL", BigDecimal.ZERO);
					}
					if (dataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
						// final = value ÷ qty at the final price scale; for example, 30 ÷ 4 gives
						// 7.5. With a unit price of 10, the rate becomes 0.75. A zero quantity
						// leaves the prices unchanged.
						dataSet.setBigDecimal(
								"FNL_PRICE",
								dataSet.getBigDecimal("VAL").divide(
										dataSet.getBigDecimal("QTY"),
										dataSet.getColumn("FNL_PRICE")
												.getScale(),
										java.math.BigDecimal.ROUND_HALF_UP));
						if (dataSet.getBigDecimal("UNIT_PRICE").compareTo(
								BigDecimal.ZERO) == 0) {
							dataSet.setBigDecimal("UNIT_PRICE",
									dataSet.getBigDecimal("FNL_PRICE"));
							dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
						} else {
							dataSet.setBigDecimal(
									"DISC_RATE",
									dataSet.getBigDecimal("FNL_PRICE").divide(
											dataSet.getBigDecimal("UNIT_PRICE"),
											dataSet.getColumn("DISC_RATE")
													.getScale(),
											java.math.BigDecimal.ROUND_HALF_UP));
						}
					}
				}
				fixedValue = true;
			} else if (priceFieldChanging.equals("DISC_VAL")) {
				if (allOfCheck.isSelected()) {
					if (!dataSet.isNull("DISC_VAL")) {
						dataSet.setAssignedNull("UNIT_PRICE");
						dataSet.setAssignedNull("DISC_RATE");
						dataSet.setAssignedNull("FNL_PRICE");
						dataSet.setAssignedNull("VAL");
					}
					// In the all-of mode only a positive discount value is kept.
					if (!dataSet.isNull("DISC_VAL")
							&& dataSet.getBigDecimal("DISC_VAL").compareTo(
									BigDecimal.ZERO) <= 0) {
						dataSet.setAssignedNull("DISC_VAL");
					}
				} else {
					// Let the VAL change recompute the prices
					boolean isLoadingSaved = isLoading;
					// Both guards are cleared for a moment so that setting VAL runs the VAL branch
					// recursively. For example, with a value of 30 and a discount value of 2, VAL
					// becomes 28 and the prices are derived from 28. The guards are then restored.
					String priceFieldChangingSaved = priceFieldChanging;
					try {
						isLoading = false;
						priceFieldChanging = null;
						dataSet.setBigDecimal(
								"VAL",
								dataSet.getBigDecimal("VAL").subtract(
										dataSet.getBigDecimal("DISC_VAL")));
					} finally {
						isLoading = isLoadingSaved;
						priceFieldChanging = priceFieldChangingSaved;
					}
				}
			}
		} finally {
			// Both guards are cleared even if a calculation throws, so later edits are still
			// processed.
			isLoading = false;
			priceFieldChanging = null;
		}
	}

	/**
	 * Entry point. It shows the dialog modally and blocks until it closes, then returns whether
	 * figures were accepted. Results are written into values, and allOf receives whether the
	 * all-of mode was on.
	 */
	public static boolean price(Component parent, String[] shieldedFields,
			java.util.HashMap<String, Object> values,
			java.math.BigDecimal minDiscRate, VariantHolder<Boolean> allOf) {
		VictorCounterPriceDialog dialog;

		if (parent instanceof java.awt.Dialog) {
			dialog = new VictorCounterPriceDialog((java.awt.Dialog) parent);
		} else if (parent instanceof java.awt.Frame) {
			dialog = new VictorCounterPriceDialog((java.awt.Frame) parent);
		} else {
			// For any other component, the dialog walks up the parents to the nearest Dialog or
			// Frame to use as owner, and has no owner when there is none.
			Container window = parent.getParent();
			for (; window != null && !(window instanceof Dialog)
					&& !(window instanceof Frame); window = window.getParent()) {
			}

			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new VictorCounterPriceDialog((Dialog) window);
				} else {
					dialog = new VictorCounterPriceDialog((Frame) window);
				}
			} else {
				dialog = new VictorCounterPriceDialog();
			}
		}
		dialog.values = values;
		// The starting figures are read from the caller's map. MAX_VAL is copied only when
		// present, so the field stays null otherwise.
		dialog.unitPrice = (BigDecimal) values.get("UNIT_PRICE");
		dialog.discRate = (BigDecimal) values.get("DISC_RATE");
		dialog.fnlPrice = (BigDecimal) values.get("FNL_PRICE");
		dialog.qty = (BigDecimal) values.get("QTY");
		dialog.val = (BigDecimal) values.get("VAL");
		dialog.discVal = (BigDecimal) values.get("DISC_VAL");
		if (values.get("MAX_VAL") != null) {
			dialog.maxVal = (BigDecimal) values.get("MAX_VAL");
		}
		dialog.mprRsn = (String) values.get("MPR_RSN");
		dialog.minDiscRate = minDiscRate;
		// Cleared only now, after construction, so that from here on user edits trigger
		// recomputation.
		dialog.isLoading = false;
		dialog.shieldedFields = shieldedFields;

        Boolean keypadEnabledValue = (Boolean) values.get("KEYPAD_ENABLED");
		dialog.keypadEnabled = (keypadEnabledValue != null ? keypadEnabledValue.booleanValue() : false);
		// Keypad mode hides the buttons and hints, which leaves the hot keys and the keypad as the
		// means to confirm or cancel.
		if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
			dialog.bottomPanel.setVisible(false);
			dialog.hintPanel.setVisible(false);
			dialog.hintSwitchAction
					.setEnabled(false);
			UIHelper.enableComponentHotKeys(dialog.mprRsnCombo);
			dialog.keypadPanel.setVisible(true);
		} else {
			dialog.keypadEnabled = false;
			dialog.bottomPanel.setVisible(true);
			dialog.hintSwitchAction
					.setEnabled(true);
			dialog.hintPanel.setVisible(dialog.hintCheck.isSelected());
			dialog.keypadPanel.setVisible(false);
		}
		
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// The dialog is modal, so this call returns only after it is disposed. The lines below
		// then read its final state.
		dialog.setVisible(true);
		allOf.value = dialog.allOfCheck.isSelected();
		return dialog.result;
	}

}
