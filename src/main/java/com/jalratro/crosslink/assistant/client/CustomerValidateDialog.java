/*
 * Shows a modal dialog that identifies a customer from a card number or a customer number, checks
 * it against the remote card and customer services, and returns the chosen details as a Record.
 * The static validate methods build the dialog, copy the caller's switches into fields, set which
 * panels are visible, and then block in setVisible until Confirm or Cancel disposes it. When the
 * window opens, the dialog's worker loads unit hierarchies, customer grades and system parameters,
 * and then sets up card readers and the related-customer list. Search runs its lookups as a job on
 * the same worker and writes one row into resultSet. The job's hook copies that row into the
 * display fields, and Confirm turns it into the returned Record. Hot keys, the hint panel and an
 * optional on-screen keypad come from system parameters that are read during construction.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerFrame;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * All state lives in instance fields shared by the inner actions and listeners. Confirm, Reset,
 * Search and New return early unless worker.isIdle() reports that no job is running, so they never
 * overlap the load or a search.
 */
public class CustomerValidateDialog extends JDialog {
	/**
	 * Messages that belong to this package come from the Res bundle beside this class. Captions
	 * and labels come from DataModel instead.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(
			CustomerValidateDialog.class.getPackage().getName() + ".Res");

	/**
	 * Each action is created once and shared by its button, its Enter binding and its hot key, so
	 * enabling or disabling it affects all three.
	 */
	private SearchAction searchAction = new SearchAction();

	private ResetAction resetAction = new ResetAction();

	private NewAction newAction = new NewAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	private CancelAction cancelAction = new CancelAction();

	private HomeAction homeAction = new HomeAction();

	private HintSwitchAction hintSwitchAction = new HintSwitchAction();

	private JPanel cardNumPanel;

	private JButton cardNumButton;

	private JLabel cardNumLabel;

	private JTextField cardNumField;

	private JButton cancelButton;

	private JButton confirmButton;

	private JPanel rightButtonPanel;

	private JPanel inputPanel;

	private JLabel cardPswdLabel;

	private JPasswordField cardPswdField;

	private JLabel custNumLabel;

	private JTextField custNumField;

	/**
	 * Set only by ConfirmAction and cleared by CancelAction. validate returns it once the modal
	 * dialog closes, so it is null unless Confirm ran.
	 */
	private Record result;

	/**
	 * Single-row store for the current lookup. SearchAction writes the customer columns, the
	 * related-type listener writes the REL_ columns, ResetAction nulls the customer columns, and
	 * ConfirmAction copies the row into result.
	 */
	private StorageDataSet resultSet;

	private JButton custNumButton;

	private JPanel custNumPanel;

	private JPanel southPanel;

	private JPanel leftPanel;

	private JLabel unitHierLabel;

	private JComboBox unitHierCombo;

	private JPanel eastPanel;

	private JPanel hintPanel;

	private JLabel hintKeysLabel;

	private JLabel hintDescLabel;

	private JPanel hintFillPanel;

	private KeypadPanel keypadPanel;

	private JCheckBox hintCheckBox;

	private JTextField custNameField;

	private JTextField custGradeField;

	private JTextField discRateField;

	private JTextField pntAvlField;

	private JPanel custPanel;

	/**
	 * Grade codes and names loaded when the window opens. resultSet's CUST_GRD_NAME column takes
	 * its name from here by matching CUST_GRD.
	 */
	private StorageDataSet gradeSet;

	/**
	 * Unit hierarchies in the service scope, used to map a chosen UNIT_HIER_ID to its ROOT_UNIT_ID
	 * owner.
	 */
	private StorageDataSet unitHierSet;

	private JPanel relCustBorderPanel;

	private JPanel buttonFlowPanel;

	private JButton newButton;

	private JPanel relCustPanel;

	private JLabel relCustTypeLabel;

	private JComboBox relCustTypeCombo;

	private JLabel relDiscRateLabel;

	private JTextField relDiscRateField;

	/**
	 * Passed to the service-scope lookup when the window opens. It is null when the four-argument
	 * validate is used.
	 */
	private BigDecimal ownerId;

	/**
	 * When true, either a customer number or a card number may start a search. When false, only a
	 * card number is accepted and validate disables the customer-number inputs.
	 */
	private boolean cardRequired;

	/**
	 * Checked only on the verified card path. validate forces it to false whenever cardRequired is
	 * true.
	 */
	private boolean pswdRequired;

	/**
	 * Chooses remote lookups over local grade mapping, and makes any customer status other than A
	 * an error.
	 */
	private boolean cardVerify;

	/**
	 * Pattern-table text that maps an unverified card number to a grade code.
	 */
	private String cardGradeFormula;

	/**
	 * When set, a verified customer-number search also asks for the customer's cards and fills in
	 * an active card number.
	 */
	private boolean autoFillCardNum = false;

	/**
	 * Pipe-separated related-customer types. When it is empty, validate hides the related-customer
	 * panel.
	 */
	private String relCustFormula;

	/**
	 * When the BRAND_ID option sets it, a brand-specific row overrides grade, discount and points.
	 */
	private String brandId = null;

	private String hotKeySetting;

	/**
	 * Both maps are keyed by the short hot-key names from setUpHotKeys. registerHotKeys joins them
	 * through the content pane's input and action maps.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();

	private HashMap<String, Action> keyActions = new HashMap<String, Action>();

	/**
	 * Stays true only when the caller asked for the keypad and a keypad formula exists. It is also
	 * passed to CardReadDialog.
	 */
	private boolean keypadEnabled = false;

	private String keypadFormula;

	private String cardReaders;

	/**
	 * Card readers opened after the reference data loads. Each one fills the card field and, on a
	 * non-empty read, closes all of them. windowClosed closes them again.
	 */
	private ArrayList<AsynchronousInputDevice> readers = new ArrayList<AsynchronousInputDevice>();

	private String passwordKeyboard;

	/**
	 * Opened only while the editable password field has focus.
	 */
	private AsynchronousInputDevice passwordDevice = null;

	/**
	 * Runs both the reference-data load and each search. The hook set before start receives the
	 * job's result.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * The floating keypad's state, saved on activation and restored on deactivation.
	 */
	private boolean floatingKeypadWas = false;

	/**
	 * Maps a related-customer type code to an array holding its description, discount rate and
	 * mode, in that order.
	 */
	private HashMap<String, Object[]> relCustInfo = new HashMap<String, Object[]>();

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}

		public void actionPerformed(ActionEvent e) {
			// Ignored while a job runs, so Confirm cannot read resultSet while a search may still
			// be writing it.
			if (!worker.isIdle())
				return;

			// Confirm accepts only when a search has posted a CUST_ID (or, without verification, a
			// card or customer number), or when a related-customer type with a non-null code is
			// chosen. Otherwise it runs a search first, so Enter on Confirm acts as Search the
			// first time.
			if (!(!resultSet.isEmpty() && (!resultSet.isNull("CUST_ID")
					|| !cardVerify && (!resultSet.isNull("CARD_NUM") || !resultSet.isNull("CUST_NUM")))
					|| relCustPanel.isVisible()
					&& ((CodeValue) relCustTypeCombo.getSelectedItem()).code != null)) {
				searchAction.actionPerformed(null);
			} else {
				// The format is filled from resultSet's column metadata, so the returned Record
				// carries every column, including CUST_GRD_NAME and the REL_ columns.
				RecordFormat rf = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(resultSet, rf);
				DataRow row = new DataRow(resultSet);
				result = new Record(rf);
				// getDataRow copies the current row's values into row before saveRowToRecord reads
				// them.
				resultSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, result);
				// Disposing ends the modal setVisible call in validate, which then returns result.
				dispose();
			}
		}
	}

	/**
	 * Clears the inputs and the customer columns. It leaves the unit hierarchy, the related-type
	 * choice and its REL_ columns as they are.
	 */
	private class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESET"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle())
				return;

			for (JTextField f : new JTextField[] { custNumField, cardNumField,
					cardPswdField, custNameField, custGradeField, pntAvlField,
					discRateField }) {
				f.setText("");
			}
			for (String col : new String[] { "CARD_NUM", "CUST_NUM", "CARD_PSWD",
					"CUST_ID", "CUST_OWNER_ID", "CUST_NAME", "CUST_GRD",
					"DISC_RATE", "PNT_AVL", "DA_ID" }) {
				resultSet.setAssignedNull(col);
			}
			// Posting commits the nulls, so the next Confirm finds no CUST_ID and runs a search
			// instead of returning, unless a related type is chosen.
			resultSet.post();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		/**
		 * Not guarded by the worker, so Cancel closes the dialog even during a search. result is
		 * set to null first, so validate returns null.
		 */
		public void actionPerformed(ActionEvent e) {
			result = null;
			dispose();
		}
	}

	private class SearchAction extends AbstractAction {
		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SEARCH"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle())
				return;

			// The inputs are checked first. With cardRequired, the card number or the customer
			// number must be non-blank; without it, the card number itself must be. For example,
			// with cardRequired false, a blank card and customer number C1 fail, and focus returns
			// to the card field.
			String cardNum = cardNumField.getText().trim();
			String custNum = custNumField.getText().trim();
			if (cardRequired && cardNum.length() == 0
					&& custNum.length() == 0 || !cardRequired
					&& cardNum.length() == 0) {
				JOptionPane.showMessageDialog(CustomerValidateDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("CARD.CARD_NUM")),
						getTitle(), 0);
				cardNumField.requestFocusInWindow();
				return;
			}

			// Every lookup uses the ROOT_UNIT_ID of the selected unit hierarchy as its owner. An
			// empty selection, or one not found in unitHierSet, falls back to the session's
			// OWNER_ID environment value.
			String u = null;
			if (unitHierCombo.getSelectedItem() != null) {
				u = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
			}
			BigDecimal owner;
			if (u != null && u.length() > 0) {
				DataRow row = new DataRow(unitHierSet, "UNIT_HIER_ID");
				row.setString("UNIT_HIER_ID", u);
				if (unitHierSet.locate(row, Locate.FIRST)) {
					owner = unitHierSet.getBigDecimal("ROOT_UNIT_ID");
				} else {
					owner = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID");
				}
			} else {
				owner = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");
			}
			// Copied to a final local so the anonymous job can read it.
			final BigDecimal owner0 = owner;

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The job re-reads and re-trims the fields instead of reusing the values
					// checked above.
					String cardNum = cardNumField.getText().trim();
					String custNum = custNumField.getText().trim();
					String cardPswd = null;
					BigDecimal custId = null;
					BigDecimal custOwnerId = null;
					BigDecimal daId = null;
					String custName = "";
					String custGrd = "";
					BigDecimal discRate = null;
					BigDecimal pntAvl = null;
					// Every branch below sets custStatus. The other defaults remain the result
					// wherever a branch learns nothing, so custName stays empty on the unverified
					// paths.
					String custStatus = "D";

					// Customer-number path, taken only when customers may be found without a card
					// and the card field is blank.
					if (cardRequired && cardNum.length() == 0) {
						if (cardVerify) {
							try {
								Customer customer = new RMIProxy(
										Consumer.getDefaultConsumer().getSession())
										.newStub(Customer.class);
								// The customer is looked up by the typed number together with
								// owner0.
								Object[] cond = { custNum, owner0 };
								VariantHolder messageHolder = new VariantHolder();
								VariantHolder resultHolder = new VariantHolder();
								// Array slots request data. Slot 0 gets the customer, slot 2 gets
								// the card list only when auto-fill applies, and slot 3 gets brand
								// rows only when a brand is set. Slot 1 stays null.
								RecordSet[] rs = new RecordSet[4];
								rs[0] = new RecordSet();
								rs[2] = autoFillCardNum && cardNum.length() == 0 ? new RecordSet()
										: null;
								rs[3] = brandId != null ? new RecordSet() : null;
								resultHolder.value = rs;
								// A false return is raised as an exception that carries the
								// server's message.
								if (!customer.get(cond, resultHolder, messageHolder)) {
									throw new Exception((String) messageHolder.value);
								}
								// The first active card in the list wins. The M-type test only
								// ends the loop early, because once cardNum is non-empty no later
								// record can match. For example, the records (inactive, active N,
								// active M) give the N card.
								if (autoFillCardNum) {
									RecordSet rsetCard = ((RecordSet[]) resultHolder.value)[2];
									for (int i = 0; i < rsetCard.recordCount(); i++) {
										if (rsetCard.getRecord(i).getField(
												"CARD_STATUS").getString()
												.equals("A")
												&& cardNum.length() == 0) {
											cardNum = rsetCard.getRecord(i)
													.getField("CARD_NUM")
													.getString();
											if (rsetCard.getRecord(i).getField(
													"CARD_TYPE").getString().equals(
													"M"))
												break;
										}
									}
								}
								// Only the first customer record is read.
								Record customerRecord = ((RecordSet[]) resultHolder.value)[0]
										.getRecord(0);
								custNum = customerRecord.getField("CUST_NUM")
										.getString();
								custName = customerRecord.getField("CUST_NAME")
										.getString();
								custId = customerRecord.getField("CUST_ID")
										.getNumber();
								custOwnerId = customerRecord.getField("OWNER_ID")
										.getNumber();
								custGrd = customerRecord.getField("CUST_GRD")
										.getString();
								if (!customerRecord.getField("DISC_RATE").isNull()) {
									discRate = customerRecord.getField("DISC_RATE")
											.getNumber();
								}
								pntAvl = customerRecord.getField("PNT_AVL")
										.getNumber();
								custStatus = customerRecord.getField("CUST_STATUS")
										.getString();

								// The brand row is found by BRAND_ID. It replaces grade and
								// points, and replaces the discount only when the brand row has
								// one. With no matching row, the customer's own values stay.
								if (brandId != null) {
									RecordSet rsetBrand = ((RecordSet[]) resultHolder.value)[3];
									int rowIndex = rsetBrand.locate(0, "BRAND_ID",
											brandId, 0);
									if (rowIndex >= 0) {
										Record record = rsetBrand
												.getRecord(rowIndex);
										custGrd = record.getField("CUST_GRD")
												.getString();
										if (!record.getField("DISC_RATE").isNull()) {
											discRate = record.getField("DISC_RATE")
													.getNumber();
										}
										pntAvl = record.getField("PNT_AVL")
												.getNumber();
									}
								}
							} catch (RemoteException ex) {
								throw new RuntimeException(ex.getMessage());
							}
						} else {
							// Without verification, the typed customer number is accepted as it
							// is, with status A and no other data.
							custStatus = "A";
						}
					} else if (cardVerify) {
						try {
							Card card = new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(Card.class);
							VariantHolder messageHolder = new VariantHolder();
							VariantHolder resultHolder = new VariantHolder();

							if (!card.getKeyFromIdString(cardNum,
									resultHolder, messageHolder)) {
								throw new Exception(
										(String) messageHolder.value);
							}
							cardNum = (String) resultHolder.value;

							// checkUsable fills the TransientRecordSet with the card row. A false
							// result raises its message.
							resultHolder.value = new TransientRecordSet();
							if (!card.checkUsable(cardNum, resultHolder,
									messageHolder)) {
								throw new Exception(
										(String) messageHolder.value);
							}
							Record cardRecord = ((RecordSet) resultHolder.value)
									.getRecord(0);
							// The card must belong to owner0 and have a CUST_ID above zero.
							// BigDecimal.equals also compares scale, so 5 and 5.0 count as
							// different owners here.
							if (!cardRecord.getField("OWNER_ID").getNumber()
									.equals(owner0)
									|| cardRecord.getField("CUST_ID")
											.getNumber().compareTo(
													BigDecimal.ZERO) <= 0) {
								throw new Exception(MessageFormat.format(
										resources
												.getString("MSG_CARD_EXCEEDS_SERVICE_RANGE"),
										cardNum));
							}
							custId = cardRecord.getField("CUST_ID")
									.getNumber();
							custOwnerId = cardRecord.getField("OWNER_ID")
									.getNumber();

							// The password is read only when it is required. Otherwise CARD_PSWD
							// is stored as null.
							if (pswdRequired) {
								cardPswd = String.valueOf(
										cardPswdField.getPassword()).trim();
								if (!card.validatePassword(cardNum,
										cardPswd, messageHolder)) {
									throw new Exception(
											(String) messageHolder.value);
								}
							}

							// DA_ID is copied only when the card row has one, otherwise it stays
							// null.
							if (!cardRecord.getField("DA_ID").isNull()) {
								daId = cardRecord.getField("DA_ID")
										.getNumber();
							}
							Customer customer = new RMIProxy(
									Consumer.getDefaultConsumer()
											.getSession())
									.newStub(Customer.class);
							// The second lookup uses the card's CUST_ID rather than a typed
							// number, and the card list in slot 2 is not requested.
							Object[] cond = { custId, owner0 };
							RecordSet[] rs = new RecordSet[4];
							rs[0] = new RecordSet();
							rs[3] = brandId != null ? new RecordSet() : null;
							resultHolder.value = rs;
							if (!customer.get(cond, resultHolder,
									messageHolder)) {
								throw new Exception(
										(String) messageHolder.value);
							}
							Record customerRecord = ((RecordSet[]) resultHolder.value)[0]
									.getRecord(0);
							custNum = customerRecord.getField("CUST_NUM")
									.getString();
							custName = customerRecord.getField("CUST_NAME")
									.getString();
							custGrd = customerRecord.getField("CUST_GRD")
									.getString();
							if (!customerRecord.getField("DISC_RATE")
									.isNull()) {
								discRate = customerRecord.getField(
										"DISC_RATE").getNumber();
							}
							pntAvl = customerRecord.getField("PNT_AVL")
									.getNumber();
							custStatus = customerRecord.getField(
									"CUST_STATUS").getString();
							if (brandId != null) {
								RecordSet rsetBrand = ((RecordSet[]) resultHolder.value)[3];
								int rowIndex = rsetBrand.locate(0,
										"BRAND_ID", brandId, 0);
								if (rowIndex >= 0) {
									Record record = rsetBrand
											.getRecord(rowIndex);
									custGrd = record
											.getField("CUST_GRD")
											.getString();
									if (!record.getField("DISC_RATE")
											.isNull()) {
										discRate = record.getField(
												"DISC_RATE").getNumber();
									}
									pntAvl = record.getField("PNT_AVL")
											.getNumber();
								}
							}
						} catch (RemoteException ex) {
							throw new RuntimeException(ex.getMessage());
						}
					} else {
						// Unverified card: the grade comes from the pattern table keyed by the
						// card number. No match gives an empty grade, and the status is set to A.
						custGrd = new PatternedCodeTable(cardGradeFormula)
								.get(new String[] { cardNum }, null);
						if (custGrd == null) {
							custGrd = "";
						}
						custStatus = "A";
					}

					// Status is enforced only with verification. Any value other than A fails, and
					// the message names the customer number.
					if (cardVerify) {
						if (!custStatus.equals("A")) {
							throw new RuntimeException(
									MessageFormat
											.format(resources
													.getString("MSG_INVALID_CUSTOMER_STATUS"),
													custNum));
						}
					}

					// Every customer column is overwritten, nulls included, so values from an
					// earlier search never linger. The post commits the row for the hook and for
					// Confirm.
					resultSet.setString("CARD_NUM", cardNum);
					resultSet.setString("CUST_NUM", custNum);
					resultSet.setString("CARD_PSWD", cardPswd);
					resultSet.setBigDecimal("CUST_ID", custId);
					resultSet.setBigDecimal("CUST_OWNER_ID", custOwnerId);
					resultSet.setString("CUST_NAME", custName);
					resultSet.setString("CUST_GRD", custGrd);
					resultSet.setBigDecimal("DISC_RATE", discRate);
					resultSet.setBigDecimal("PNT_AVL", pntAvl);
					resultSet.setBigDecimal("DA_ID", daId);
					resultSet.post();

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook removes itself as soon as it runs, so it serves this search only.
					worker.setHook(null);
					custNumField.setText(resultSet.getString("CUST_NUM"));
					cardNumField.setText(resultSet.getString("CARD_NUM"));
					custNameField.setText(resultSet.getString("CUST_NAME"));
					// Shows the grade name found through the CUST_GRD_NAME pick-list column, not
					// the raw grade code.
					custGradeField.setText(resultSet
							.getString("CUST_GRD_NAME"));
					// PNT_AVL and DISC_RATE stay null on the unverified-card path and for a
					// customer without values of its own; they show as empty.
					pntAvlField.setText(resultSet.isNull("PNT_AVL") ? ""
							: resultSet.getBigDecimal("PNT_AVL").toString());
					discRateField.setText(resultSet.isNull("DISC_RATE") ? ""
							: resultSet.getBigDecimal("DISC_RATE").toString());
					// Focus moves to Confirm, so pressing Enter again accepts the result.
					confirmButton.requestFocusInWindow();
				}
			});

			worker.start();
		}
	}

	private class HintSwitchAction extends AbstractAction {
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PROMPT"));
		}

		public void actionPerformed(ActionEvent e) {
			// pack resizes the dialog to match the hint panel's new visibility.
			hintPanel.setVisible(hintCheckBox.isSelected());
			pack();
		}
	}

	private class NewAction extends AbstractAction {
		NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle())
				return;

			// The created customer's number is only placed in the field. The user still has to
			// search.
			Record record = new CustomerFrame().create(CustomerValidateDialog.this);
			if (record != null) {
				custNumField.setText(record.getField("CUST_NUM")
						.getString());
			}
		}
	}

	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
		}

		public void actionPerformed(ActionEvent e) {
			// Bound by default to F7 through the hot-key table.
			cardNumField.requestFocusInWindow();
		}
	}

	private class UnitHierComboKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			// Enter in the hierarchy combo moves on to the customer number.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				custNumField.requestFocusInWindow();
			}
		}
	}

	private class CardNumFieldEnterEventKeyAdapter extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// The empty test does not trim. A truly empty field opens the card-read dialog,
				// while a field of spaces goes to Search, which rejects it after trimming.
				if (cardNumField.getText().length() == 0) {
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("KEYPAD_ENABLED", keypadEnabled);
					// The card-read dialog receives the keypad switch, and whatever card number it
					// returns is only placed in the field.
					Record record = CardReadDialog.read(
							CustomerValidateDialog.this, options, false, false,
							false, false);
					if (record != null) {
						cardNumField.setText(record.getField("CARD_NUM")
								.getString());
					}
				} else {
					searchAction.actionPerformed(null);
				}
			}
		}
	}

	private class CardPswdFieldEnterEventKeyAdapter extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// When a password is required, Enter on an empty field keeps focus there instead
				// of searching.
				if (cardPswdField.getPassword().length == 0 && pswdRequired) {
					cardPswdField.requestFocusInWindow();
				} else {
					searchAction.actionPerformed(null);
				}
			}
		}
	}

	private class CardNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			// The card picker is limited by conditions joined with AND.
			ConditionTree tree = new ConditionTree();
			ConditionJointNode joint = new ConditionJointNode("AND");
			tree.setRoot(joint);
			String u = null;
			if (unitHierCombo.getSelectedItem() != null) {
				u = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
			}
			ConditionLeafNode leaf;
			if (u == null || u.length() == 0) {
				// With no hierarchy selected, UNIT_HIER_ID uses the ISN test. With a selection, it
				// must equal the chosen id.
				leaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
			} else {
				leaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
				leaf.setString(u);
			}
			tree.addChildFirst(joint, leaf);
			// CUST_ID must pass the INN test and differ from Global.GLOBAL_ID, and both the card
			// status and the customer status must be A.
			leaf = new ConditionLeafNode("CUST_ID", 1, "INN");
			tree.addChildFirst(joint, leaf);
			leaf = new ConditionLeafNode("CUST_ID", 1, "!=");
			leaf.setNumber(Global.GLOBAL_ID);
			tree.addChildFirst(joint, leaf);

			leaf = new ConditionLeafNode("CARD_STATUS", 22, "=");
			leaf.setString("A");
			tree.addChildFirst(joint, leaf);
			leaf = new ConditionLeafNode("CUST_STATUS", 22, "=");
			leaf.setString("A");
			tree.addChildFirst(joint, leaf);

			RecordSet selected = CardSelectDialog.select(
					CustomerValidateDialog.this, tree, false, false);
			// Only the first selected row is used, and it only fills the card field without
			// searching.
			if (selected != null) {
				cardNumField.setText(selected.getRecord(0).getField("CARD_NUM")
						.getString());
			}
		}
	}

	private class CustNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The owner is resolved the same way as in SearchAction, so the picker and the search
			// use the same owner.
			String u = null;
			if (unitHierCombo.getSelectedItem() != null) {
				u = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
			}
			BigDecimal owner;
			if (u != null && u.length() > 0) {
				DataRow row = new DataRow(unitHierSet, "UNIT_HIER_ID");
				row.setString("UNIT_HIER_ID", u);
				if (unitHierSet.locate(row, Locate.FIRST)) {
					owner = unitHierSet.getBigDecimal("ROOT_UNIT_ID");
				} else {
					owner = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID");
				}
			} else {
				owner = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");
			}

			ConditionTree tree = new ConditionTree();
			tree.clear();
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node = new ConditionLeafNode("OWNER_ID",
					1, "=");
			node.setNumber(owner);
			tree.addChildLast(tree.getRoot(), node);

			RecordSet selected = CustomerSelectDialog.select(CustomerValidateDialog.this,
					tree, false, false);
			if (selected != null) {
				// Only the first selected customer's number is used. Nothing is searched until the
				// user asks.
				custNumField.setText(selected.getRecord(0)
						.getField("CUST_NUM").getString());
			}
		}
	}

	private class CustNumFieldKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter searches when either number is present. Otherwise focus stays in the
				// customer field.
				if (custNumField.getText().trim().length() > 0) {
					searchAction.actionPerformed(null);
				} else if (cardNumField.getText().trim().length() > 0) {
					searchAction.actionPerformed(null);
				} else {
					custNumField.requestFocusInWindow();
				}
			}
		}
	}

	private class RelCustTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Deselection events are skipped, so each change is handled once, for the newly
			// selected item.
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;

			String code = (String) ((CodeValue) e.getItem()).code;
			Object[] info = relCustInfo.get(code);
			// The blank first item has a null code, which has no entry in relCustInfo, so choosing
			// it nulls all four REL_ columns.
			if (info == null) {
				relDiscRateField.setText("");

				resultSet.setAssignedNull("REL_CUST_TYPE");
				resultSet.setAssignedNull("REL_CUST_TYPE_DESC");
				resultSet.setAssignedNull("REL_DISC_RATE");
				resultSet.setAssignedNull("REL_DISC_MODE");
			} else {
				// info holds the description, the discount rate and the mode, in the order written
				// by applyReferenceData.
				relDiscRateField.setText(info[1].toString());

				resultSet.setString("REL_CUST_TYPE", code);
				resultSet.setString("REL_CUST_TYPE_DESC", (String) info[0]);
				resultSet.setBigDecimal("REL_DISC_RATE", (BigDecimal) info[1]);
				resultSet.setString("REL_DISC_MODE", (String) info[2]);
			}
		}
	}

	private class WindowListener extends WindowAdapter {
		public void windowOpened(WindowEvent e) {
			// The load starts only on open, after validate has set ownerId and the related panel's
			// visibility, both of which the load and apply steps read.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadReferenceData();
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					applyReferenceData(result);
				}
			});

			worker.start();
		}

		@Override
		public void windowActivated(WindowEvent e) {
			// The floating keypad is turned off while the built-in keypad shows. Hot keys are
			// registered again each time the dialog regains activation.
			floatingKeypadWas = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadWas
					&& !keypadPanel.isVisible());
			registerHotKeys();
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			// Restores the saved floating-keypad state and removes the hot keys while another
			// window is active.
			FloatingKeypad.setEnabled(floatingKeypadWas);
			clearHotKeys();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			clearHotKeys();
			// Every reader is closed. An IOException is only printed, so the remaining readers
			// still get closed.
			for (AsynchronousInputDevice r : readers) {
				try {
					r.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private class CardPswdFieldFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			// The password device listens only while the field is focused and editable, so it
			// stays closed when no password is required.
			if (passwordDevice != null && cardPswdField.isEditable()) {
				try {
					passwordDevice.open();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (passwordDevice != null && cardPswdField.isEditable()) {
				try {
					passwordDevice.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void setUpDialog() {
		// Order matters here: buildLayout creates the hint labels and the keypad panel that
		// setUpHotKeys and keypadPanel.build write to.
		buildLayout();
		hotKeySetting = SysParameterHelper
				.getValue("CUSTOMER_VALIDATE_HOT_KEYS");
		setUpHotKeys();
		registerHotKeys();

		keypadFormula = SysParameterHelper
				.getValue("CUSTOMER_VALIDATE_KEYPAD_FORMULA");
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);

		// Read at construction because validate checks its length before the window opens.
		relCustFormula = SysParameterHelper.getValue("RELATED_CUSTOMER_FORMULA");

		pack();

		// The documents force typed customer and card numbers to upper case. They are set after
		// pack.
		custNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());
		worker.attachDesktop(getTitle(), 3, leftPanel,
				new Component[] { confirmButton });
		// Enter on a focused button runs that button's own action.
		newButton.registerKeyboardAction(newAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
	}

	/**
	 * Every constructor builds the whole dialog; only the owner window differs.
	 */
	public CustomerValidateDialog() {
		setUpDialog();
	}

	public CustomerValidateDialog(Dialog owner) {
		super(owner);
		setUpDialog();
	}

	public CustomerValidateDialog(Frame owner) {
		super(owner);
		setUpDialog();
	}

	private void buildLayout() {
		// gradeSet and unitHierSet start empty and are filled by applyReferenceData. The pick-list
		// column below refers to gradeSet.
		gradeSet = new StorageDataSet();
		unitHierSet = new StorageDataSet();
		addWindowListener(new WindowListener());
		resultSet = new StorageDataSet();

		Column c1 = new Column();
		c1.setModel("RLB.CARD_NUM");
		Column c2 = new Column();
		c2.setModel("RLB.CUST_ID");
		Column c3 = new Column();
		c3.setModel("RLB.CUST_OWNER_ID");
		Column c4 = new Column();
		c4.setModel("CUST.CUST_NUM");
		Column c5 = new Column();
		c5.setModel("CUST.CUST_NAME");
		Column c6 = new Column();
		c6.setModel("CARD.CARD_PSWD");
		Column c7 = new Column();
		c7.setModel("CUST.CUST_GRD");
		Column c8 = new Column();
		// CUST_GRD_NAME is a pick-list lookup: for the row's CUST_GRD it takes the matching
		// CUST_GRD_NAME from gradeSet.
		c8.setPickList(new PickListDescriptor(gradeSet,
				new String[] { "CUST_GRD" }, new String[] { "CUST_GRD_NAME" },
				new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
		c8.setModel("CUST_GRD.CUST_GRD_NAME");
		Column c9 = new Column();
		c9.setModel("CUST.DISC_RATE");
		Column c10 = new Column();
		c10.setModel("CUST.PNT_AVL");
		Column c11 = new Column();
		c11.setModel("CARD.DA_ID");

		// The REL_ columns are defined here directly. REL_DISC_RATE reuses the discount model
		// under its own name.
		Column c12 = new Column();
		c12.setColumnName("REL_CUST_TYPE");
		c12.setDataType(Variant.STRING);
		c12.setPrecision(10);
		Column c13 = new Column();
		c13.setColumnName("REL_CUST_TYPE_DESC");
		c13.setDataType(Variant.STRING);
		c13.setPrecision(50);
		Column c14 = new Column();
		c14.setModel("CUST.DISC_RATE");
		c14.setColumnName("REL_DISC_RATE");
		Column c15 = new Column();
		c15.setColumnName("REL_DISC_MODE");
		c15.setDataType(Variant.STRING);
		c15.setPrecision(1);

		resultSet.setColumns(new Column[] { c1, c2, c3, c4, c5, c6, c7, c8, c9,
				c10, c11, c12, c13, c14, c15 });
		resultSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"VALIDATOR_OF"), DataModel.getDefault().getCaption("CUST")));
		// Modal, so setVisible in validate blocks until the dialog is disposed.
		setModal(true);

		inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout inputLayout = new GridBagLayout();
		// The 5-pixel outer columns and in-between rows act as spacers. Content sits in columns 1
		// and 2 and in rows 0, 2, 4, 6, 8 and 9.
		inputLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		inputLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 0, 5 };
		inputPanel.setLayout(inputLayout);
		getContentPane().add(inputPanel, BorderLayout.CENTER);

		unitHierLabel = new JLabel();
		inputPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

		unitHierCombo = new JComboBox();
		unitHierCombo.addKeyListener(new UnitHierComboKeyListener());
		inputPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		custNumLabel = new JLabel();
		inputPanel.add(custNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));

		cardNumLabel = new JLabel();
		inputPanel.add(cardNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));

		cardNumPanel = new JPanel();
		cardNumPanel.setLayout(new BorderLayout());
		inputPanel.add(cardNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		cardNumField = new JTextField();
		cardNumField.addKeyListener(new CardNumFieldEnterEventKeyAdapter());
		cardNumField.setColumns(10);
		cardNumPanel.add(cardNumField, BorderLayout.CENTER);

		cardNumButton = new JButton();
		cardNumButton.addActionListener(new CardNumButtonActionListener());
		cardNumButton.setMargin(new Insets(0, 0, 0, 0));
		cardNumButton.setIcon(new ImageIcon(CustomerValidateDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		cardNumPanel.add(cardNumButton, BorderLayout.EAST);

		cardPswdLabel = new JLabel();
		inputPanel.add(cardPswdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cardPswdLabel.setText(DataModel.getDefault()
				.getLabel("CARD.CARD_PSWD"));

		cardPswdField = new JPasswordField();
		cardPswdField.addFocusListener(new CardPswdFieldFocusListener());
		cardPswdField.addKeyListener(new CardPswdFieldEnterEventKeyAdapter());
		inputPanel.add(cardPswdField, new GridBagConstraints(2, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		cardPswdField.setEchoChar('*');
		cardPswdField.setColumns(10);

		custNumPanel = new JPanel();
		custNumPanel.setLayout(new BorderLayout());
		// Its weightx of 1.0 makes column 2 take the extra width.
		inputPanel.add(custNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		custNumField = new JTextField();
		custNumField.addKeyListener(new CustNumFieldKeyListener());
		custNumField.setColumns(20);
		custNumPanel.add(custNumField);

		custNumButton = new JButton();
		custNumButton.setMargin(new Insets(0, 0, 0, 0));
		custNumButton.addActionListener(new CustNumButtonActionListener());
		custNumButton.setIcon(new ImageIcon(CustomerValidateDialog.class
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		custNumPanel.add(custNumButton, BorderLayout.LINE_END);

		custPanel = new JPanel();
		custPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CUST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout custLayout = new GridBagLayout();
		custLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		custLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		custPanel.setLayout(custLayout);
		// The read-only customer details span both content columns in row 8.
		inputPanel.add(custPanel, new GridBagConstraints(1, 8, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						0, 0, 0, 0), 0, 0));

		JLabel labelCustName = new JLabel();
		custPanel.add(labelCustName, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		labelCustName.setText(DataModel.getDefault()
				.getLabel("CUST.CUST_NAME"));

		custNameField = new JTextField();
		custNameField.setColumns(10);
		custPanel.add(custNameField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custNameField.setEditable(false);

		JLabel labelCustGrade = new JLabel();
		custPanel.add(labelCustGrade, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		labelCustGrade.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_GRD"));

		custGradeField = new JTextField();
		custGradeField.setColumns(10);
		custPanel.add(custGradeField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custGradeField.setEditable(false);

		JLabel labelPntAvl = new JLabel();
		custPanel.add(labelPntAvl, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		labelPntAvl.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));

		pntAvlField = new JTextField();
		pntAvlField.setHorizontalAlignment(SwingConstants.RIGHT);
		custPanel.add(pntAvlField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		pntAvlField.setEditable(false);

		JLabel labelDiscRate = new JLabel();
		custPanel.add(labelDiscRate, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		labelDiscRate.setText(DataModel.getDefault().getLabel(
				"CUST.DISC_RATE"));

		discRateField = new JTextField();
		discRateField.setHorizontalAlignment(SwingConstants.RIGHT);
		custPanel.add(discRateField, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		discRateField.setEditable(false);

		relCustBorderPanel = new JPanel();
		custPanel.add(relCustBorderPanel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));
		relCustBorderPanel.setLayout(new BorderLayout(0, 0));

		relCustPanel = new JPanel();
		relCustPanel.setBorder(new TitledBorder(null, 
				MessageFormat.format(DataModel.getDefault().getCaption(
				"RELATED_OBJECT"), DataModel.getDefault().getCaption("CUST")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		// Row 9 holds the related-customer panel, which validate shows only when both the formula
		// and the option allow it.
		inputPanel.add(relCustPanel, new GridBagConstraints(1, 9, 2, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 0, 0, 0), 0, 0));
		GridBagLayout relCustLayout = new GridBagLayout();
		relCustLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		relCustLayout.rowHeights = new int[] { 5, 0, 5 };
		relCustPanel.setLayout(relCustLayout);

		relCustTypeLabel = new JLabel();
		relCustTypeLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_TYPE"));
		relCustPanel.add(relCustTypeLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		relCustTypeCombo = new JComboBox();
		relCustTypeCombo.addItemListener(new RelCustTypeComboItemListener());
		// An empty prototype keeps long descriptions from setting the combo's width.
		relCustTypeCombo.setPrototypeDisplayValue("");
		relCustPanel.add(relCustTypeCombo, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		relDiscRateLabel = new JLabel();
		relDiscRateLabel.setText(DataModel.getDefault().getLabel(
				"CUST.DISC_RATE"));
		relCustPanel.add(relDiscRateLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		relDiscRateField = new JTextField();
		relDiscRateField.setHorizontalAlignment(SwingConstants.RIGHT);
		relDiscRateField.setEditable(false);
		relCustPanel.add(relDiscRateField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		buttonFlowPanel = new JPanel();
		((FlowLayout) buttonFlowPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		southPanel.add(buttonFlowPanel, BorderLayout.CENTER);
		newButton = new JButton();
		newButton.setAction(newAction);
		buttonFlowPanel.add(newButton);

		leftPanel = new JPanel();
		southPanel.add(leftPanel, BorderLayout.WEST);
		leftPanel.setLayout(new BorderLayout());

		rightButtonPanel = new JPanel();
		FlowLayout buttonLayout = new FlowLayout();
		buttonLayout.setAlignment(FlowLayout.RIGHT);
		rightButtonPanel.setLayout(buttonLayout);
		// Hidden in keypad mode, together with the Confirm and Cancel buttons.
		southPanel.add(rightButtonPanel, BorderLayout.EAST);

		hintCheckBox = new JCheckBox();
		rightButtonPanel.add(hintCheckBox);
		hintCheckBox.setSelected(true);
		hintCheckBox.setAction(hintSwitchAction);
		rightButtonPanel.add(hintCheckBox);

		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		rightButtonPanel.add(confirmButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		rightButtonPanel.add(cancelButton);

		eastPanel = new JPanel();
		getContentPane().add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BorderLayout(0, 0));

		// Lists the hot keys next to their action descriptions. HintSwitchAction toggles it.
		hintPanel = new JPanel();
		eastPanel.add(hintPanel, BorderLayout.WEST);
		GridBagLayout hintLayout = new GridBagLayout();
		hintLayout.rowHeights = new int[] { 0, 5 };
		hintLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		hintPanel.setLayout(hintLayout);
		hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		hintKeysLabel = new JLabel();
		hintPanel.add(hintKeysLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		hintDescLabel = new JLabel();
		hintPanel.add(hintDescLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		hintFillPanel = new JPanel();
		hintPanel.add(hintFillPanel, new GridBagConstraints(1, 1, 2, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Hidden unless validate turns on keypad mode.
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(keypadPanel, BorderLayout.CENTER);
	}

	private void setUpHotKeys() {
		// Settings are semicolon-separated KEY=VALUE pairs. Empty entries, entries without '=' and
		// entries ending in '=' are skipped, and a repeated key keeps its last value.
		HashMap<String, String> settings = new HashMap<String, String>();
		if (hotKeySetting != null) {
			for (String setting : hotKeySetting.split(";")) {
				if (setting.length() == 0)
					continue;
				if (setting.indexOf('=') < 0)
					continue;
				if (setting.indexOf('=') == setting.length() - 1)
					continue;

				int i = setting.indexOf('=');
				settings.put(setting.substring(0, i), setting.substring(i + 1));
			}
		}

		// The three arrays line up by position. A null default means the action gets no key unless
		// one is configured.
		String[] keys = new String[] { "HM", "CL", "NW", "CF", "ES", "^T" };
		String[] defaults = { "F7", null, null, "F9", "ESC", null };
		Action[] actions = { homeAction, resetAction, newAction, confirmAction,
				cancelAction, hintSwitchAction };

		StringBuffer key2 = new StringBuffer("<HTML>");
		StringBuffer desc = new StringBuffer("<HTML>");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String s = settings.get(key);

			// A configured value that builds no keystroke drops that action's key altogether. Only
			// an unconfigured key falls back to its default. For example, CL=F5;CF=xyz gives HM
			// F7, CL F5 and ES ESC, and no key for CF.
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(s);
			if (ks == null) {
				if (s != null) {
					continue;
				}
				s = defaults[i];
				if (s == null)
					continue;
				ks = KeyStrokeHelper.buildKeyStroke(s);
			}

			keyStrokes.put(key, ks);
			// Both labels grow one BR-separated row per bound key, so the keys and their
			// descriptions line up side by side.
			key2.append(s + DataModel.getDefault().promptSymbol + "<BR>");
			desc.append(actions[i].getValue(AbstractAction.SHORT_DESCRIPTION) + "<BR>");
			keyActions.put(key, actions[i]);
		}
		key2.append("</HTML>");
		desc.append("</HTML>");

		hintKeysLabel.setText(key2.toString());
		hintDescLabel.setText(desc.toString());
	}

	private void registerHotKeys() {
		// Bound in the content pane's WHEN_IN_FOCUSED_WINDOW map, so the keys work whichever child
		// has focus. Each stroke maps to its short name, which the action map resolves.
		InputMap m = ((JComponent) getContentPane()).getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		for (String key : keyStrokes.keySet()) {
			m.put(keyStrokes.get(key), key);
		}
		ActionMap am = ((JComponent) getContentPane()).getActionMap();
		for (String key : keyActions.keySet()) {
			am.put(key, keyActions.get(key));
		}
	}

	private Object loadReferenceData() throws Exception {
		VariantHolder resultHolder = new VariantHolder();
		// Runs as the worker job. It enables New according to the CUSTOMER_ADD permission and
		// reads the parameters that later steps use.
		newAction.setEnabled(SysUserPaHelper.validate(null,
				"CUSTOMER_ADD", Global.UNKNOWN_ID, resultHolder));
		// Slot 0 holds the service-scope unit hierarchies and slot 1 holds the grades, which is
		// the layout applyReferenceData expects.
		RecordSet[] result = new RecordSet[2];
		result[0] = CustomerServiceScopeHelper.getRecordSet(null, ownerId,
				CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
		cardGradeFormula = SysParameterHelper
				.getValue("CARD_NUMBER_TO_CUSTOMER_GRADE_FORMULA");
		autoFillCardNum = BoolStr.getBoolean(SysParameterHelper
				.getValue("CUSTOMER_CARD_NUMBER_AUTO_FILL_IN"));
		cardReaders = SysParameterHelper.getValue("CARD_READERS");
		passwordKeyboard = SysParameterHelper.getValue("PASSWORD_KEYBOARD");
		result[1] = CustomerGradeHelper.getRecordSet();
		return result;
	}

	private void applyReferenceData(Object result) {
		RecordSet[] value = (RecordSet[]) result;
		DataSetHelper.loadFromRecordSet(unitHierSet, value[0]);
		DataSetHelper.loadFromRecordSet(gradeSet, value[1]);

		Vector<CodeValue> list = new Vector<CodeValue>();
		int defaultSelected = -1;
		for (int i = 0; i < value[0].recordCount(); i++) {
			list.add(new CodeValue(value[0].getRecord(i)
					.getField("UNIT_HIER_ID").getString(), value[0]
					.getRecord(i).getField("UNIT_HIER_NAME").getString()));
			// The first hierarchy with a non-empty id is preselected. If every id is empty, the
			// combo stays on the model's first item.
			if (defaultSelected < 0
					&& value[0].getRecord(i).getField("UNIT_HIER_ID")
							.getString().length() > 0) {
				defaultSelected = i;
			}
		}
		unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(list));
		if (defaultSelected >= 0) {
			unitHierCombo.setSelectedIndex(defaultSelected);
		}

		// Items are separated by '|' and their fields by ';'. Items with fewer than four fields
		// are skipped, and a description wrapped in '$' is replaced by that caption. For example,
		// A;Alpha;0.95;X|B;$CAP$;bad;Y adds Alpha and the CAP caption after the blank entry.
		if (relCustFormula.length() > 0 && relCustPanel.isVisible()) {
			Vector<CodeValue> list2 = new Vector<CodeValue>();
			list2.add(new CodeValue(null, ""));
			for (String item : relCustFormula.split("\\|")) {
				String[] values = item.split(";");
				if (values.length < 4)
					continue;
				String code = values[0];
				String description = values[1];
				if (description.startsWith("$")
						&& description.endsWith("$")) {
					description = DataModel.getDefault().getCaption(
							description.substring(1,
									description.length() - 1));
				}
				// A rate that does not parse becomes 1, as for B in the example.
				BigDecimal discountRate = BigDecimal.ONE;
				try {
					discountRate = new BigDecimal(values[2]);
				} catch (Exception ex) {
				}
				String relevancyMode = values[3];
				list2.addElement(new CodeValue(code, description));
				// The model is rebuilt after every entry, so the last rebuild holds the whole
				// list.
				relCustTypeCombo
						.setModel(new DefaultComboBoxModel<CodeValue>(list2));
				// A repeated code appears twice in the combo, but only its last details are kept.
				relCustInfo.put(code, new Object[] { description,
						discountRate, relevancyMode });
			}
			// Index 0 is the blank entry, so no related type is chosen at the start.
			relCustTypeCombo.setSelectedIndex(0);
		}

		if (cardReaders.length() > 0) {
			// Reader names are separated by ';' and trimmed. An empty name ends the scan, so
			// readers listed after it are not created.
			for (String r : cardReaders.split(";")) {
				r = r.trim();
				if (r.length() == 0)
					break;
				try {
					AsynchronousInputDevice reader = AsynchronousInputDeviceFactory
							.getDevice(r);
					// Any reader's input goes into the card field. A non-empty read closes every
					// reader.
					reader.addInputListener(new AsynchronousInputDevice.InputListener() {
						public void input(String text) {
							cardNumField.requestFocusInWindow();
							cardNumField.setText(text);
							if (cardNumField.getText().length() > 0) {
								for (AsynchronousInputDevice device : readers) {
									try {
										device.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
					readers.add(reader);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (passwordKeyboard.length() > 0) {
			try {
				// Set up here but opened only by the password field's focus listener.
				passwordDevice = AsynchronousInputDeviceFactory
						.getDevice(passwordKeyboard.trim());
				passwordDevice
						.addInputListener(new AsynchronousInputDevice.InputListener() {
							public void input(String text) {
								cardPswdField.requestFocusInWindow();
								cardPswdField.setText(text);
							}
						});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Readers open only after all of them are set up and the lists are filled.
		for (AsynchronousInputDevice reader : readers) {
			try {
				reader.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		cardNumField.requestFocusInWindow();
	}

	private void clearHotKeys() {
		((JComponent) getContentPane()).getInputMap().clear();
	}

	/**
	 * The dialog is parented to the nearest Dialog or Frame at or above owner. With none found, it
	 * is created without an owner.
	 */
	public static Record validate(Component owner, BigDecimal ownerId,
			boolean cardRequired, boolean pswdRequired, boolean cardVerify,
			HashMap<String, Object> options) {
		CustomerValidateDialog dialog0;
		if (owner instanceof Dialog) {
			dialog0 = new CustomerValidateDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog0 = new CustomerValidateDialog((Frame) owner);
		} else {
			Container c = owner.getParent();
			while (c != null && !(c instanceof Dialog) && !(c instanceof Frame)) {
				c = c.getParent();
			}
			if (c != null) {
				if (c instanceof Dialog) {
					dialog0 = new CustomerValidateDialog((Dialog) c);
				} else {
					dialog0 = new CustomerValidateDialog((Frame) c);
				}
			} else {
				dialog0 = new CustomerValidateDialog();
			}
		}

		// A password is never asked for when a customer number may be used instead of a card.
		if (cardRequired) {
			pswdRequired = false;
		}

		CustomerValidateDialog dialog = dialog0;
		dialog.ownerId = ownerId;
		dialog.cardRequired = cardRequired;
		dialog.pswdRequired = pswdRequired;
		dialog.cardVerify = cardVerify;
		// Without cardRequired only a card number can be searched, so the hierarchy choice and the
		// customer-number inputs are locked.
		if (!cardRequired) {
			dialog.unitHierCombo.setEnabled(false);
			dialog.custNumField.setEditable(false);
			dialog.custNumButton.setEnabled(false);
		}
		dialog.cardPswdField.setEditable(pswdRequired);
		// KEYPAD_ENABLED defaults to false. BRAND_ID is taken only when the key is present.
		if (options != null) {
			Boolean kp = (Boolean) options.get("KEYPAD_ENABLED");
			dialog.keypadEnabled = kp != null ? kp.booleanValue() : false;
			if (options.containsKey("BRAND_ID")) {
				dialog.brandId = (String) options.get("BRAND_ID");
			}
		}
		boolean relCustEnabled = false;
		if (options != null && options.containsKey("REL_CUST_ENABLED")) {
			relCustEnabled = (Boolean) options.get("REL_CUST_ENABLED");
		}
		// The related panel needs both a non-empty formula and REL_CUST_ENABLED set to true in the
		// options.
		dialog.relCustPanel.setVisible(dialog.relCustFormula.length() > 0
				&& relCustEnabled);
		// Keypad mode replaces the button and hint panels with the keypad. Otherwise keypadEnabled
		// is reset, so an option given without a formula has no effect.
		if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
			dialog.rightButtonPanel.setVisible(false);
			dialog.hintPanel.setVisible(false);
			dialog.hintSwitchAction.setEnabled(false);
			dialog.keypadPanel.setVisible(true);
		} else {
			dialog.keypadEnabled = false;
			dialog.rightButtonPanel.setVisible(true);
			dialog.hintSwitchAction.setEnabled(true);
			dialog.hintPanel.setVisible(dialog.hintCheckBox.isSelected());
			dialog.keypadPanel.setVisible(false);
		}
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// Blocks until the dialog is disposed, because the dialog is modal.
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * Same as the full validate, with no options.
	 */
	public static Record validate(Component owner, BigDecimal ownerId,
			boolean cardRequired, boolean pswdRequired, boolean cardVerify) {
		return validate(owner, ownerId, cardRequired, pswdRequired, cardVerify,
				null);
	}

	/**
	 * Same as the full validate, with a null owner id and no options.
	 */
	public static Record validate(Component owner, boolean cardRequired,
			boolean pswdRequired, boolean cardVerify) {
		return validate(owner, null, cardRequired, pswdRequired, cardVerify,
				null);
	}
}
