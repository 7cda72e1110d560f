/*
 * Collects scanned product codes into a list of lines for one suite record and checks them against
 * that suite's component classes before handing the lines back to the caller. The static input
 * method builds a modal dialog, gives it the header and component record sets, and blocks in
 * setVisible until the dialog is disposed; only a completed confirm leaves output sets for it to
 * return. When the window opens, code, color and spec lookups are fetched and the header and
 * components are loaded, and each Enter in the product code field then validates one code and adds
 * or increments a line in resultSet and, in UID mode, a row in uidSet. Confirm runs an
 * all-or-nothing check chosen by the header's TSU_TYPE, rewrites line prices, and copies resultSet
 * and uidSet into the output record sets. Hot keys come from a system parameter with per-action
 * defaults, and are bound on each activation and removed on deactivation.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class RetailSuiteInputDialog extends JDialog {

	// Internal Constants
	private static ResourceBundle bundle = ResourceBundle.getBundle(RetailSuiteInputDialog.class.getPackage().getName() + ".Res");

	// Actions
	private HomeAction homeAction = new HomeAction();
	/**
	 * One instance of each action is shared by its button and its hot key, so setEnabled on it in
	 * updateButtonStates greys out both at once.
	 */
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	private DeleteLineAction deleteLineAction = new DeleteLineAction();
	private ClearLinesAction clearLinesAction = new ClearLinesAction();

	// Components
	private JLabel prodCodeLabel;
	private JTextField prodCodeField;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel buttonPanel;
	private JPanel headerPanel;
	/**
	 * Suite component rows loaded from inputSets[1]; locate calls move its cursor, and later reads
	 * of its price columns take whichever row is current.
	 */
	private StorageDataSet prodClsSet;
	/**
	 * One line per distinct PROD_ID scanned, with QTY counting the scans; this is what confirm
	 * prices and returns as the detail output.
	 */
	private StorageDataSet resultSet;
	/**
	 * Single header row loaded from inputSets[0]; confirm reads TSU_TYPE, TTL_QTY and TTL_VAL from
	 * it.
	 */
	private StorageDataSet tsuSet;
	/**
	 * One row per scanned PROD_UID code, linked to its resultSet line by PROD_ID; only filled in
	 * UID mode.
	 */
	private StorageDataSet uidSet;
	private JPanel detailPanel;
	private TableScrollPane detailScrollPane;
	private JdbTable detailTable;
	private JPanel inputPanel;
	/**
	 * Lookup sets filled by applyLookupData; the pick-list columns built in buildComponents read
	 * their description text from them.
	 */
	private StorageDataSet tsuTypeSet;
	private StorageDataSet tsuStatusSet;
	private StorageDataSet unlimitedSet;
	private StorageDataSet specSet;
	private StorageDataSet colorSet;
	private JLabel tsuNumLabel;
	private JdbTextField tsuNumField;
	private JLabel tsuNameLabel;
	private JdbTextField tsuNameField;
	private JLabel tsuTypeLabel;
	private JdbTextField tsuTypeField;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel ttlValLabel;
	private JdbTextField ttlValField;
	private JPanel resultPanel;
	private JToolBar toolBar;
	private JButton deleteLineButton;
	private AbstractButton clearLinesButton;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private JPanel promptPanel;
	private JPanel hintPanel;
	private JLabel descriptionLabel;
	private JLabel hotKeyLabel;
	private JCheckBox hintCheckBox;
	private KeypadPanel keypadPanel;
	private JButton prodCodeButton;

	// Working Variables
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Index 0 is the header and index 1 the component classes with PROD_CLS_ID and QTY; input sets
	 * this before the window opens because applyLookupData and confirm both read it.
	 */
	private RecordSet[] inputSets;
	/**
	 * Product record returned by the most recent successful validation.
	 */
	private Record currentProduct;
	/**
	 * When true, codes are validated through ProductUIDFile and UID-adopting products also get
	 * rows in uidSet.
	 */
	private boolean uidMode = false;
	/**
	 * With UID mode on, makes a valid code refused when its duplicate flag is false and its
	 * product has UID_ADOPTED set.
	 */
	private boolean uidRequired = false;
	/**
	 * Both stay null until confirm finishes; input treats a null detail set as a cancel.
	 */
	private RecordSet outputDetailSets = null;
	private RecordSet outputUidSets = null;
	/**
	 * Upper-cased PRODUCT_UID_DUPLICATED_RESPONSE value, read from the parameter on the first
	 * duplicate scan and reused afterwards.
	 */
	private String duplicateResponse = null;
	/**
	 * Raw RETAIL_SUITE_INPUT_HOT_KEYS parameter value parsed by setupHotKeys.
	 */
	private String hotKeySpec;
	/**
	 * Both maps are keyed by the two-character action command, for example "CF" for confirm;
	 * registerHotKeys joins keystroke and action through that key.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
	/**
	 * Set by input from the KEYPAD_ENABLED property, and forced back to false when no keypad
	 * formula is configured.
	 */
	private boolean keypadEnabled = false;
	/**
	 * Layout string handed to keypadPanel.build; an empty value keeps the keypad layout from being
	 * used.
	 */
	private String keypadFormula;
	/**
	 * Global FloatingKeypad state as found on the first activation, restored when the dialog
	 * closes.
	 */
	private boolean floatingKeypadWasEnabled = false;
	/**
	 * Guards floatingKeypadWasEnabled so it is captured once, on the first activation only.
	 */
	private boolean floatingKeypadStateSaved = false;

	/**
	 * Ownerless form, also used by input when the parent has no Dialog or Frame ancestor.
	 */
	public RetailSuiteInputDialog() {
		
		initDialog();
		
	}
	
	/**
	 * Frame-owned form; all constructors end in initDialog.
	 */
	public RetailSuiteInputDialog(Frame owner) {
		
		super(owner);
		
		initDialog();
		
	}
	
	public RetailSuiteInputDialog(Dialog owner) {
		
		super(owner);
		
		initDialog();
		
	}
	
	// Initialized
	private void initDialog() {
		
		// buildComponents must run first, since every later step uses the labels, tables, panels
		// and buttons it creates; an exception is only printed and setup continues.
		try {
			
			buildComponents();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}

		// A null parameter value leaves every action on its default key, as setupHotKeys skips
		// parsing.
		hotKeySpec = SysParameterHelper.getValue("RETAIL_SUITE_INPUT_HOT_KEYS");
		
		// setupHotKeys fills keyStrokes and hotKeyActions and the prompt labels; registerHotKeys
		// then needs those maps, so the order matters.
		setupHotKeys();
	    
	    registerHotKeys();
	    
	    keypadFormula = SysParameterHelper.getValue("RETAIL_SUITE_INPUT_KEYPAD_FORMULA");

	    keypadPanel.build(keypadFormula);
	    
	    // Hidden until input decides which layout to use.
	    keypadPanel.setVisible(false);
	    
		pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
		
		// The listener loads the lookups on open, manages the floating keypad and hot keys on
		// activation, and treats closing as a cancel.
		this.addWindowListener(new WindowListener());
		
		// Tab order is limited to these five components in this order; MyOwnFocusTraversalPolicy
		// skips the disabled ones.
		Vector<Component> fcVector = new Vector<Component>(5);
	    
	    fcVector.add(prodCodeField);
	    
	    fcVector.add(confirmButton);
	    
	    fcVector.add(cancelButton);
	    
	    fcVector.add(deleteLineButton);
	    
	    fcVector.add(clearLinesButton);
	    
	    MyOwnFocusTraversalPolicy fcPolicy = new MyOwnFocusTraversalPolicy (fcVector);

	    // Condition 0 is WHEN_FOCUSED, so Enter fires a button's action only while that button
	    // holds focus; Enter in the product code field is handled by ProdCodeFieldKeyAdapter
	    // instead.
	    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);
	    
	    deleteLineButton.registerKeyboardAction(deleteLineAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);
	    
	    clearLinesButton.registerKeyboardAction(clearLinesAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);
	    
	    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);
	    
	    // Installed on the dialog, the policy also decides the default and first component, both
	    // prodCodeField.
	    this.setFocusTraversalPolicy(fcPolicy);
	    
	    prodCodeField.requestFocusInWindow();
	    
	}
	
	// CancelAction
	private class CancelAction extends AbstractAction {

		// Constructor
		CancelAction() {
			
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {
			
			// Disposing without filling outputDetailSets makes input return null.
			dispose();
			
		}

	};

	// ClearLinesAction
	private class ClearLinesAction extends AbstractAction {

		// Constructor
		ClearLinesAction() {
			
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			
			if (!Beans.isDesignTime()) {
				
				putValue(SMALL_ICON, new ImageIcon(RetailSuiteInputDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
				
			}
			
			this.putValue(SHORT_DESCRIPTION, RetailSuiteInputDialog.bundle.getString("ACT_B_CLEAR_LINES"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {
			
			// Both sets are emptied together so no uidSet row is left without its resultSet line.
			resultSet.deleteAllRows();
			
			uidSet.deleteAllRows();
			
			// With no lines left, delete, clear and confirm become disabled.
			updateButtonStates();
			
		}

	};

	// ConfirmAction
	private class ConfirmAction extends AbstractAction {

		// Constructor
		ConfirmAction() {
			
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {

			// The type selects which check runs; any type other than FC or OC goes straight to
			// saving the output with prices as scanned.
			String sTSUType = tsuSet.getString("TSU_TYPE");
			
			RecordSet input_Cls_Set = inputSets[1]; //主档：可组合货品表
			
			// resultSet is copied into a record set so that RecordSetHelper can group it.
			RecordSet resultDetailSets = new RecordSet(); //从表（保存界面结果）
			
			DataSetHelper.saveToRecordSet(resultSet, resultDetailSets, true, null);

			// 按货品分类ID分组汇总结果（不同货品可能有相同分类）
			RecordSet result_Cls_Set = RecordSetHelper.aggregateRecordSet(resultDetailSets, new String[] { "PROD_CLS_ID" }, new String[] { "QTY" });
			
			// In the FC case each component class of inputSets[1] is looked up in the grouped
			// totals; a missing class, a zero required quantity, a first class whose total is not
			// exactly its required QTY, or a later class whose floor(total / required) differs
			// from the first class's ratio fails the whole confirm.
			if( sTSUType.equals("FC") ){
				
				int iRatio = 0; //整套货品作为一个整体，保存结果数量 / 输入货品数量 依次计算得到此值，用于判断输入值是否能匹配（整数倍）套装中保存结果中的所有可组合货品；
				boolean iMatch = true;
				BigDecimal bdInputQTY = null;
				
				for( int i = 0; i < input_Cls_Set.recordCount(); i++ ){
					
					BigDecimal prodCodeID = input_Cls_Set.getRecord(i).getField("PROD_CLS_ID").getNumber();
					
					// 判断结果保存数据集中此货品是否存在，若无则此明细行为空，则匹配失败；
					int iResult_Cls_Set_locate = result_Cls_Set.locate(0, new String[] { "PROD_CLS_ID" },
							new Object[] { prodCodeID }, 0);
					// A required class with no scanned product fails at once.
					if( iResult_Cls_Set_locate < 0 ){
						iMatch = false;
					}
					else{
						
						bdInputQTY = input_Cls_Set.getRecord(i).getField("QTY").getNumber();
						
						BigDecimal bdCurrentProdQTY = result_Cls_Set.getRecord(iResult_Cls_Set_locate).getField("QTY").getNumber();

						//判断保存结果是否能匹配（第一次时计算比率；后续时，判断比率是否一致）
						if( bdInputQTY.compareTo(BigDecimal.ZERO) == 0 ){
							// A zero required quantity is refused here, which also keeps the
							// divisions below from dividing by zero.
							iMatch = false;
						}
						//第一次时，处理比率
						else if( i == 0 ){
							
							// Example: class 10 requires 2 and 2 were scanned, so iRatio = floor(2
							// / 2) = 1; if class 11 requires 3 and 6 were scanned, floor(6 / 3) =
							// 2 differs from 1 and the check fails on that class.
							iRatio = bdCurrentProdQTY.divide(bdInputQTY, 0, BigDecimal.ROUND_FLOOR).intValue();

							//第一次，结果数量须等于输入数量
							if( bdCurrentProdQTY.compareTo(bdInputQTY) != 0 ){
								iMatch = false;
							}
						}	
						else{
							//比较比率
							if( iRatio != bdCurrentProdQTY.divide(bdInputQTY, 0, BigDecimal.ROUND_FLOOR).intValue() ){
								iMatch = false;
							}
						}
					}
					
					// The first failing class stops the check; nothing in resultSet has been
					// changed yet, so the user can keep scanning and confirm again.
					if( !iMatch ){
						
						JOptionPane.showMessageDialog(RetailSuiteInputDialog.this, RetailSuiteInputDialog.bundle.getString("MSG_RESULT_MUST_MATCH_RETAIL_SUITE"), getTitle(), JOptionPane.ERROR_MESSAGE);
							
						prodCodeField.requestFocus();
							
						return;
					}
				}
				
				// Once the check passes, each line copies UNIT_PRICE, FNL_PRICE and DISC_RATE from
				// its class row; a line whose class is not found keeps the prices it got when
				// scanned.
				DataRow dataRow = new DataRow(prodClsSet, new String[] {
						"PROD_CLS_ID" });
				
				// Starts at the first row and advances once per row, so every line is visited
				// exactly once.
				resultSet.first();
				
				for (int i = 0; i < resultSet.rowCount(); i++) {
					
					dataRow.setBigDecimal("PROD_CLS_ID", resultSet.getBigDecimal("PROD_CLS_ID"));
					
					if (prodClsSet.locate(dataRow, Locate.FIRST)) {
						
						resultSet.setBigDecimal("UNIT_PRICE", prodClsSet.getBigDecimal("UNIT_PRICE"));
						
						resultSet.setBigDecimal("FNL_PRICE", prodClsSet.getBigDecimal("FNL_PRICE"));
						
						resultSet.setBigDecimal("DISC_RATE", prodClsSet.getBigDecimal("DISC_RATE"));
						
					}
					
					resultSet.next();
					
				}
				
			}
			else if( sTSUType.equals("OC") ){
				
				// In the OC case only the grand total of scanned quantity is checked, and the
				// suite's TTL_VAL is then spread evenly over that quantity.
				BigDecimal bdInputTTLQTY = tsuSet.getBigDecimal("TTL_QTY");
				BigDecimal bdInputTTLVAL = tsuSet.getBigDecimal("TTL_VAL");
				BigDecimal bdResultTTLQTY = BigDecimal.ZERO;

				for( int i = 0; i < result_Cls_Set.recordCount(); i++ ){
					
					bdResultTTLQTY = bdResultTTLQTY.add(result_Cls_Set.getRecord(i).getField("QTY").getNumber());
					
				}
				
				// Since the next check makes the scanned total equal TTL_QTY, refusing zero here
				// also keeps the average-price division from dividing by zero.
				if( bdInputTTLQTY.compareTo(BigDecimal.ZERO) == 0 ){
					
					JOptionPane.showMessageDialog(RetailSuiteInputDialog.this, RetailSuiteInputDialog.bundle.getString("MSG_RESULT_MUST_MATCH_RETAIL_SUITE"), getTitle(), JOptionPane.ERROR_MESSAGE);
					
					prodCodeField.requestFocus();
					
					return;
				}
				
				// Example: TTL_QTY 3 accepts scans of 1 + 2 or 3 units across any component
				// classes, but refuses totals of 2 or 4.
				if( bdResultTTLQTY.compareTo(bdInputTTLQTY) != 0 ){
					
					JOptionPane.showMessageDialog(RetailSuiteInputDialog.this, RetailSuiteInputDialog.bundle.getString("MSG_RESULT_MUST_MATCH_RETAIL_SUITE"), getTitle(), JOptionPane.ERROR_MESSAGE);
					
					prodCodeField.requestFocus();
					
					return;
				}
				
				DataRow dataRow = new DataRow(prodClsSet, new String[] {
						"PROD_CLS_ID" });
				
				BigDecimal ttlVal = tsuSet.getBigDecimal("TTL_VAL");
				
				BigDecimal deatilTtlVal = BigDecimal.ZERO;
				
				// Average price to four places, rounded half up; for example TTL_VAL 100 over 3
				// units gives 33.3333.
				BigDecimal currentUnitPrice = bdInputTTLVAL.divide(bdResultTTLQTY, 4, BigDecimal.ROUND_HALF_UP);
				
				resultSet.first();
				
				while (resultSet.inBounds()) {
					
					dataRow.setBigDecimal("PROD_CLS_ID", resultSet.getBigDecimal("PROD_CLS_ID"));
					
					if (prodClsSet.locate(dataRow, Locate.FIRST)) {
						
						resultSet.setBigDecimal("UNIT_PRICE", prodClsSet.getBigDecimal("UNIT_PRICE"));
						
						resultSet.setBigDecimal("FNL_PRICE", prodClsSet.getBigDecimal("FNL_PRICE"));
						
						resultSet.setBigDecimal("DISC_RATE", prodClsSet.getBigDecimal("DISC_RATE"));
						
					}
					
					// A line keeps its class price only if it already equals the average;
					// otherwise it is priced at the average with DISC_RATE 1, so in the example
					// three single-unit lines all become 33.3333.
					if( resultSet.getBigDecimal("FNL_PRICE").compareTo(currentUnitPrice) != 0 ){
						
						resultSet.setBigDecimal("UNIT_PRICE", currentUnitPrice);
						
						resultSet.setBigDecimal("FNL_PRICE", currentUnitPrice);
						
						resultSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
						
					}
					
					// Posting commits the line's edits before the cursor moves on.
					resultSet.post();
					
					// Line values are rounded to two places before they are added up, so the
					// running total can drift from TTL_VAL; in the example it reaches 33.33 × 3 =
					// 99.99.
					deatilTtlVal = deatilTtlVal.add(resultSet.getBigDecimal("FNL_PRICE").multiply(resultSet.getBigDecimal("QTY")).setScale(2, BigDecimal.ROUND_HALF_UP));
					
					resultSet.next();
					
				}
				
				// The drift is absorbed by the last line, whose FNL_PRICE becomes (FNL_PRICE × QTY
				// + TTL_VAL − total) / QTY: (33.3333 + 100 − 99.99) / 1 = 33.3433, which rounds to
				// 33.34 and brings the line values back to 100.00; the row-count test keeps last()
				// off an empty set.
				if ((ttlVal.compareTo(deatilTtlVal) != 0) && (resultSet.getRowCount() > 0)) {
					
					resultSet.last();
					
					BigDecimal unitPrice = (resultSet.getBigDecimal("FNL_PRICE").multiply(resultSet.getBigDecimal("QTY")).add(ttlVal).subtract(deatilTtlVal)).divide(resultSet.getBigDecimal("QTY"), 4, BigDecimal.ROUND_HALF_UP);
					
					resultSet.setBigDecimal("FNL_PRICE", unitPrice);
					
					// A line with a real discount against a nonzero list price gets its DISC_RATE
					// recomputed from the new final price; otherwise, as for lines forced to the
					// average with rate 1, UNIT_PRICE moves with FNL_PRICE.
					if ((resultSet.getBigDecimal("DISC_RATE").compareTo(BigDecimal.ONE) != 0)
							&& (resultSet.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) != 0)) {
						
						resultSet.setBigDecimal("DISC_RATE", unitPrice.divide(resultSet.getBigDecimal("UNIT_PRICE"), 4, BigDecimal.ROUND_HALF_UP));
						
					} else {
						
						resultSet.setBigDecimal("UNIT_PRICE", unitPrice);
						
					}
					
				}
				
				
			}
				
			// Reached only when the chosen check passed or the type was neither FC nor OC; a
			// non-null outputDetailSets is what tells input the dialog was confirmed.
			outputDetailSets = new RecordSet();
			
			DataSetHelper.saveToRecordSet(resultSet, outputDetailSets, true, null);
			
			outputUidSets = new RecordSet();
			
			DataSetHelper.saveToRecordSet(uidSet, outputUidSets, true, null);
			
			dispose();
			
		}

	};
	
	// DeleteLineAction
	private class DeleteLineAction extends AbstractAction {

		// Constructor
		DeleteLineAction() {
			
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			
			if (!Beans.isDesignTime()) {
				
				putValue(SMALL_ICON, new ImageIcon(RetailSuiteInputDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				
			}
			
			this.putValue(SHORT_DESCRIPTION, RetailSuiteInputDialog.bundle.getString("ACT_B_DELETE_LINE"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {
			
	      // For a UID-adopting line in UID mode, every uidSet row with the same PROD_ID is deleted
	      // first, locating again until none is found, so no scanned code outlives its line.
	      if(uidMode && BoolStr.getBoolean(resultSet.getString("UID_ADOPTED"))) {
	    	  DataRow uidLocator = new DataRow(uidSet, "PROD_ID");
	    	  uidLocator.setBigDecimal("PROD_ID", resultSet.getBigDecimal("PROD_ID"));
	    	  while(uidSet.locate(uidLocator, Locate.FIRST)) uidSet.deleteRow();
	      }
	      // Removes the current resultSet row, which is the line selected in resultTable.
	      resultSet.deleteRow();
	      updateButtonStates();
			
		}

	};	
	
	// HintSwitchAction
	private class HintSwitchAction extends AbstractAction {

		// Constructor
		HintSwitchAction() {
			
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {
			
			// Shows or hides the hot key list to match the checkbox, then packs so the dialog
			// resizes around the change.
			promptPanel.setVisible(hintCheckBox.isSelected());
			
			pack();
			
		}

	};

	// HomeAction
	private class HomeAction extends AbstractAction {

		// Constructor
		HomeAction() {
			
			super(DataModel.getDefault().getCaption("HOME"), null);
			
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
			
		}

		// Implements AbstractAction
		public void actionPerformed(ActionEvent e) {
			
			prodCodeField.requestFocusInWindow();
			
			// Selecting the text lets the next scan or keystroke replace whatever is in the field.
			prodCodeField.selectAll();
			
		}

	};

	// MyOwnFocusTraversalPolicy
	private class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {

		/**
		 * Private copy of the caller's list, fixing the tab order for the dialog's lifetime.
		 */
		Vector<Component> components;

		// Constructor
		public MyOwnFocusTraversalPolicy (Vector<Component> comps) {
			
			components = new Vector<Component>(comps.size());
			
			components.addAll(comps);
			
		}

		// Implements FocusTraversalPolicy
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {

			// Takes the next entry in list order, wrapping from the last to prodCodeField; a
			// non-editable text field or disabled button is skipped by asking again from it.
			// Example: with no lines, delete and clear are disabled, so Tab from cancel passes
			// both and lands on prodCodeField.
			Component returnComp = components.get((components.indexOf(aComponent) + 1) % components.size());
			
			if (returnComp instanceof JTextField) {
				
				if (!((JTextField) returnComp).isEditable()) {
					
					returnComp = getComponentAfter(focusCycleRoot, returnComp);
					
				}
				
			} else if (returnComp instanceof JButton) {
				
				if (!((JButton) returnComp).isEnabled()) {
					
					returnComp = getComponentAfter(focusCycleRoot, returnComp);
					
				}
				
			} else if (returnComp instanceof JdbTextField) {
				
				if (!((JdbTextField) returnComp).isEditable()) {
					
					returnComp = getComponentAfter(focusCycleRoot, returnComp);
					
				}
				
			}
			
			return returnComp;
			
		}

		// Implements FocusTraversalPolicy
		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {

			// Mirror of getComponentAfter: one step back, wrapping from the first entry to the
			// last; a component not in the list gives index -2 and also lands on the last.
			int idx = components.indexOf(aComponent) - 1;
			
			if (idx < 0) {
				
				idx = components.size() - 1;
				
			}
			
			Component returnComp = components.get(idx);
			
			if (returnComp instanceof JTextField) {
				
				if (!((JTextField) returnComp).isEditable()) {
					
					returnComp = getComponentBefore(focusCycleRoot, returnComp);
					
				}
				
			} else if (returnComp instanceof JButton) {
				
				if (!((JButton) returnComp).isEnabled()) {
					
					returnComp = getComponentBefore(focusCycleRoot, returnComp);
					
				}
				
			} else if (returnComp instanceof JdbTextField) {
				
				if (!((JdbTextField) returnComp).isEditable()) {
					
					returnComp = getComponentBefore(focusCycleRoot, returnComp);
					
				}
				
			}
			
			return returnComp;
			
		}

		// Implements FocusTraversalPolicy
		public Component getDefaultComponent(Container focusCycleRoot) {

			// prodCodeField, so the dialog opens ready for a scan.
			return components.get(0);

		}

		// Implements FocusTraversalPolicy
		public Component getLastComponent(Container focusCycleRoot) {

			return components.lastElement();

		}

		// Implements FocusTraversalPolicy
		public Component getFirstComponent(Container focusCycleRoot) {

			return components.get(0);

		}

	};

	// ProdCodeFieldKeyAdapter
	private class ProdCodeFieldKeyAdapter extends KeyAdapter {

		// Implements KeyAdapter
		public void keyTyped(final KeyEvent event) {

			// Reacts only to the Enter character; any other key just edits the field.
			if (event.getKeyChar() == KeyEvent.VK_ENTER) {

				String prodCode = prodCodeField.getText().trim();

				// A blank code, after trimming, is refused without any lookup.
				if (prodCode.length() == 0) {

					JOptionPane.showMessageDialog(RetailSuiteInputDialog.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("PRODUCT")), getTitle(),
							JOptionPane.ERROR_MESSAGE);

					prodCodeField.requestFocus();
					
					return;

				}

			    try {

			    	// Output holders: the validating call is expected to fill in the product
			    	// record set, a duplicate flag and a failure message.
			    	VariantHolder vh_product = new VariantHolder();
			    	vh_product.value = new TransientRecordSet();

				    VariantHolder vh_duplicate = new VariantHolder();
				    // Starts as false so the Boolean casts below read false if the call leaves it
				    // unset.
				    vh_duplicate.value = false;

			    	VariantHolder vh_message = new VariantHolder();

			        boolean bValidate = true;
			        // Outside UID mode the code is looked up as an ordinary product number; in UID
			        // mode it goes to ProductUIDFile through an RMI stub on the current session.
			        if(!uidMode) bValidate = ProductHelper.getByNumber(prodCode, false, null, vh_product, vh_message);
			        else {
				        ProductUIDFile file = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductUIDFile.class);
				        bValidate = file.validate(prodCode, vh_product, vh_duplicate, vh_message);
				        // With uidRequired set, a valid code whose duplicate flag is false and
				        // whose product has UID_ADOPTED true is refused with
				        // MSG_PRODUCT_UID_IS_REQUIRED.
				        if(bValidate && uidRequired && !(Boolean) vh_duplicate.value && BoolStr.getBoolean(((RecordSet) vh_product.value).getRecord(0).getField("UID_ADOPTED").getString())) {
				        	throw new Exception(bundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
				        }
			        }
				    // A failed validation is turned into an exception so that the single catch
				    // below reports it.
				    if (!bValidate) {

						throw new Exception((String) vh_message.value);

					}
			        
			        // Only the first returned row is used.
			        currentProduct = ((RecordSet) vh_product.value).getRecord(0);
			        
			    	BigDecimal prodClsId = currentProduct.getField("PROD_CLS_ID").getNumber();
			    	
			    	BigDecimal prodID = currentProduct.getField("PROD_ID").getNumber();
			    	
			    	DataRow pcIdLocator = new DataRow(prodClsSet, new String[] {"PROD_CLS_ID" });
			    
			    	pcIdLocator.setBigDecimal("PROD_CLS_ID",prodClsId);

			    	// The locate leaves prodClsSet on the matching class row, and the new-line
			    	// branch below copies its prices from that row, so nothing between here and
			    	// there may move prodClsSet's cursor.
			    	prodClsSet.first();
			    	
			    	// Products whose class is not one of the suite's components are refused.
			    	if(!prodClsSet.locate(pcIdLocator, Locate.FIRST)){
			    		
						throw new Exception(bundle.getString("MSG_PRODUCT_MUST_BELONG_TO_RETUIL_SUITE"));
			    		
			    	}
			    	
			      //明细表中增加或累加数量
			      if(uidMode && BoolStr.getBoolean(currentProduct.getField("UID_ADOPTED").getString())) {
			        // A UID-adopting product in UID mode is tracked per scanned code in uidSet
			        // before its resultSet line is touched, so a refused duplicate leaves both
			        // sets unchanged.
			        DataRow uidLocator = new DataRow(uidSet, "PROD_UID");
			        uidLocator.setString("PROD_UID", prodCode);
			        if(uidSet.locate(uidLocator, Locate.FIRST)) {
			          if((Boolean) vh_duplicate.value) {
			            if(duplicateResponse == null) duplicateResponse = SysParameterHelper.getValue("PRODUCT_UID_DUPLICATED_RESPONSE").toUpperCase();
			            if(duplicateResponse.equals("I")) {
			              prodCodeField.setText("");
			              return;
			            } else throw new Exception(MessageFormat.format(bundle.getString("MSG_PRODUCT_UID_DUPLICATED"), prodCode));
			          } else {
			            // Code already in uidSet but not flagged duplicate: its count goes up by
			            // one.
			            uidSet.setBigDecimal("QTY", uidSet.getBigDecimal("QTY").add(BigDecimal.ONE));
			            uidSet.post();
			          }
			        } else {
			          // First scan of this code: a new uidSet row with QTY 1, linked to its
			          // product by PROD_ID.
			          uidSet.insertRow(false);
			          uidSet.setString("PROD_UID", prodCode);
			          uidSet.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
			          uidSet.setBigDecimal("QTY", BigDecimal.ONE);
			          uidSet.post();
			        }
			      }
			      
			     // resultSet is keyed by PROD_ID, so repeated scans of one product add to one
			     // line, whether by product code or by different unique codes; scanning the same
			     // product three times leaves one line with QTY 3.
			     DataRow idLocator = new DataRow(resultSet, new String[] {"PROD_ID"});
			     
			     idLocator.setBigDecimal("PROD_ID", prodID);
			     
			     resultSet.first();
			     
			     if(resultSet.locate(idLocator, Locate.FIRST)) { //重复货品时数量加
			    	 resultSet.setBigDecimal("QTY", resultSet.getBigDecimal("QTY").add(BigDecimal.ONE));
			     } else { //若非重复货品，则新增一条记录
			    	 // New lines go at the end, take their columns from the product record, and
			    	 // get QTY 1 and the prices of the prodClsSet row found above.
			    	 resultSet.last();
			    	 resultSet.insertRow(false);
			    	 DataSetHelper.loadRowFromRecord(resultSet, currentProduct, true);
			    	 resultSet.setBigDecimal("QTY", BigDecimal.ONE);

			    	 resultSet.setBigDecimal("UNIT_PRICE", prodClsSet.getBigDecimal("UNIT_PRICE"));
			 		 resultSet.setBigDecimal("FNL_PRICE", prodClsSet.getBigDecimal("FNL_PRICE"));
			 		 resultSet.setBigDecimal("DISC_RATE", prodClsSet.getBigDecimal("DISC_RATE"));
			       
			     }

			      
			    }catch (Exception e) {
			      	// Any failure, including those thrown by the remote call, shows its message
			      	// and keeps the typed code for correction; button states are left as they
			      	// were.
			      	JOptionPane.showMessageDialog(RetailSuiteInputDialog.this,e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			      	prodCodeField.requestFocus();
			      	return;
			      }
			    // Success clears the field for the next scan and refreshes delete, clear and
			    // confirm.
			    prodCodeField.setText("");
			    prodCodeField.requestFocus();
			    updateButtonStates();
				
			}
			
		}

	}

	// ProdCodeInputButtonActionListener
	private class ProdCodeInputButtonActionListener implements ActionListener {

		// Implements ActionListener
		public void actionPerformed(ActionEvent e) {

			RecordSet input = null;

			// The chosen product's PROD_CODE is only placed in the field; it is added when the
			// user presses Enter there, and a null result from the chooser changes nothing.
			if ((input = ProductSelectDialog.select(RetailSuiteInputDialog.this, null, false, false)) != null) {

				prodCodeField.requestFocus();

				prodCodeField.setText(input.getRecord(0).getField("PROD_CODE").getString());

			}

		}

	}

	// WindowListener
	private class WindowListener extends WindowAdapter {

		// Implements WindowListener
		public void windowClosing(WindowEvent e) {
			
			// Closing the window acts like cancel: the output sets stay null.
			dispose();
			
		}

		// Implements WindowListener
		public void windowOpened(WindowEvent e) {

			// Lookups are loaded once the window is open: the worker runs fetchLookupData and the
			// hook hands its array to applyLookupData.
			wireWorker.setWorker(new WireWorker.Worker() {
				
				public Object work() throws Throwable {
					
					return fetchLookupData();
					
				}
				
			});
			
			wireWorker.setHook(new WireWorker.Hook() {
				
				public void hook(Object result) {
					
					applyLookupData(result);
				    
				}
				
			});
			
			wireWorker.start();

		}

		// Implements WindowListener
		public void windowActivated(WindowEvent e) {

			// The global state is saved only on the first activation, so later activations, after
			// this dialog may have switched the keypad off, don't overwrite it.
			if (!floatingKeypadStateSaved) {

				floatingKeypadWasEnabled = FloatingKeypad.isEnabled();

				floatingKeypadStateSaved = true;

			}

			// The floating keypad is kept off while the built-in keypad panel is shown.
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled && !keypadPanel.isVisible());

			// Hot keys are bound again on each activation because deactivation removes them.
			registerHotKeys();

		}

		// Implements WindowListener
		public void windowClosed(WindowEvent e) {

			// Puts the floating keypad back the way it was before the dialog first activated.
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled);

			unregisterHotKeys();

		}

		// Implements WindowListener
		public void windowDeactivated(WindowEvent e) {

			unregisterHotKeys();

		}

	}

	// Set Buttons State
	private void updateButtonStates() {
		
		// Delete needs at least one line and either UID mode or UID_ADOPTED false on prodClsSet's
		// current row, which is not necessarily the class of the selected line; clear and confirm
		// need only one line.
		deleteLineAction.setEnabled(resultSet.rowCount() > 0 && (uidMode || !BoolStr.getBoolean(prodClsSet.getString("UID_ADOPTED"))));
		
		clearLinesAction.setEnabled(resultSet.rowCount() > 0);
		
		confirmAction.setEnabled(resultSet.rowCount() > 0);
		
	}

	// Working Methods 
	private void setupHotKeys() {
		
		// hotKeySpec holds command=key pairs separated by semicolons; empty segments, segments
		// without '=' and segments ending in '=' are dropped, and a later pair for the same
		// command overwrites an earlier one. Example: "CF=F10;DL=;HM" maps only CF to F10.
		HashMap<String, String> keyMap = new HashMap<String, String>();
		if (hotKeySpec != null) {
			
			for (String segment : hotKeySpec.split(";")) {
				
				if (segment.length() == 0 || segment.indexOf('=') < 0 || segment.indexOf('=') == segment.length() - 1) {
					
					continue;
					
				}

				int k = segment.indexOf('=');

				keyMap.put(segment.substring(0, k), segment.substring(k + 1));
				
			}
			
		}



		// The three arrays are parallel by index: command, default key and action; ^T, the hint
		// switch, has no default and gets a key only from the parameter.
		String[] actionCommands = { 
				"HM", "CF", "ES","CL", "DL", "^T" };
		String[] defaultNormalKeys = { "F7", "F9", "ESC","F11", "F12", null };
		Action[] actions = { homeAction, confirmAction, cancelAction, clearLinesAction, deleteLineAction, hintSwitchAction };

		StringBuffer bufDesc = new StringBuffer();
		StringBuffer bufKeys = new StringBuffer();

		bufKeys.append("<HTML>");
		bufDesc.append("<HTML>");

		for (int i = 0; i < actionCommands.length; ++i) {
			
			// A configured key that KeyStrokeHelper cannot build drops the action from the hot
			// keys entirely rather than falling back to its default; only an unconfigured command
			// uses the default.
			String keyStrokeSpec = keyMap.get(actionCommands[i]);
			
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(keyStrokeSpec);
			if (ks == null) {
				if (keyStrokeSpec != null) {
					
					continue;
					
				}
				
				keyStrokeSpec = defaultNormalKeys[i];
				
				if (keyStrokeSpec == null) {
					
					continue;
					
				}

				ks = KeyStrokeHelper.buildKeyStroke(keyStrokeSpec);
				
			}

			// Key and description lines are appended in step, so the two HTML labels line up row
			// by row in the prompt panel.
			bufKeys.append(keyStrokeSpec + DataModel.getDefault().promptSymbol + "<BR>");
			bufDesc.append(actions[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");
			keyStrokes.put(actionCommands[i], ks);
			hotKeyActions.put(actionCommands[i], actions[i]);
			
		}


		bufKeys.append("</HTML>");
		bufDesc.append("</HTML>");

		descriptionLabel.setText(bufDesc.toString());
		hotKeyLabel.setText(bufKeys.toString());
		
	}
	
	// Working Methods 
	private void registerHotKeys() {
		
	    // Each command is bound in the content pane's WHEN_IN_FOCUSED_WINDOW map and in both
	    // tables' WHEN_ANCESTOR_OF_FOCUSED_COMPONENT maps; Swing consults the focused table's
	    // ancestor maps before the window map, so a key the table binds itself would otherwise be
	    // taken by the table.
	    InputMap fcInputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	    InputMap rsInputMap = resultTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	    ActionMap rsActionMap = resultTable.getActionMap();
	    InputMap dsInputMap = detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	    ActionMap dsActionMap = detailTable.getActionMap();

	    for (String actionCommand : keyStrokes.keySet()) {
	    	
		      fcInputMap.put(keyStrokes.get(actionCommand), actionCommand);
		      rsInputMap.put(keyStrokes.get(actionCommand), actionCommand);
		      dsInputMap.put(keyStrokes.get(actionCommand), actionCommand);
		      
	    }

	    // The action maps get the same command names as the input maps, which is how a keystroke
	    // reaches its action in each of the three places.
	    ActionMap fcActionMap = ((JComponent) getContentPane()).getActionMap();

	    for (String actionCommand : hotKeyActions.keySet()) {
	    	
	      fcActionMap.put(actionCommand, hotKeyActions.get(actionCommand));
	      rsActionMap.put(actionCommand, hotKeyActions.get(actionCommand));
	      dsActionMap.put(actionCommand, hotKeyActions.get(actionCommand));
	      
	    }

	}

	// Working Methods 
	private void unregisterHotKeys() {
		
		((JComponent) getContentPane()).getInputMap().clear();
		
	}
	
	// Working Methods
	public static RecordSet[] input(Component parent, boolean uidMode, boolean uidRequired, HashMap<String, Object> property, RecordSet[] inputSets) {
		
		RetailSuiteInputDialog dialog = null;
		
		Container nParent = null;
		
		RetailSuiteInputDialog oTmp = new RetailSuiteInputDialog();
		
		// The owner is the parent itself when it is a Dialog or Frame, otherwise its nearest
		// Dialog or Frame ancestor, otherwise none.
		if( parent instanceof Dialog ){
			
			dialog = new RetailSuiteInputDialog((Dialog)parent);
		}
		else if( !(parent instanceof Frame) ){
			
			nParent = parent.getParent();
			
			while( nParent != null &&
					!(nParent instanceof Dialog) &&
					!(nParent instanceof Frame) ){
				
				nParent = nParent.getParent();
				
			}
			
			if( nParent != null ){
				
				if( nParent instanceof Dialog ){
					
					dialog = new RetailSuiteInputDialog((Dialog)nParent);
				}
				else{
					
					dialog = new RetailSuiteInputDialog((Frame)nParent);
				}
				
			}
			else{
				
				dialog = new RetailSuiteInputDialog();
			}
		}
		else{
			
			dialog = new RetailSuiteInputDialog((Frame)parent);
		}

		// These must be set before setVisible: the window-open hook reads inputSets, and scanning
		// and deleting read the two flags.
		dialog.uidMode = uidMode;

		dialog.uidRequired = uidRequired;
		
		dialog.inputSets = inputSets;

		// KEYPAD_ENABLED is an optional Boolean in property; a missing map, key or value means
		// off.
		boolean keypadEnabled = false;
	    if(property != null) {
	      Boolean temporary = (Boolean) property.get("KEYPAD_ENABLED");
	      keypadEnabled = temporary != null ? (boolean) temporary : false;
	    }
	    
	    dialog.keypadEnabled = keypadEnabled;
	    
	    // The keypad layout replaces the button row and hot key prompt only when it was asked for
	    // and a formula is configured; otherwise keypadEnabled is reset and the prompt follows the
	    // checkbox again.
	    if (keypadEnabled && dialog.keypadFormula.length() > 0) {
	    	
	      dialog.buttonPanel.setVisible(false);
	      dialog.promptPanel.setVisible(false);
	      dialog.hintSwitchAction.setEnabled(false);
	      dialog.keypadPanel.setVisible(true);
	      
	    } else {
	    	
	      dialog.keypadEnabled = false;
	      dialog.buttonPanel.setVisible(true);
	      dialog.hintSwitchAction.setEnabled(true);
	      dialog.promptPanel.setVisible(dialog.hintCheckBox.isSelected());
	      dialog.keypadPanel.setVisible(false);
	      
	    }
	    
	    // Packed after the visibility changes so the size fits whichever layout was chosen.
	    dialog.pack();
	    
	    dialog.setLocationRelativeTo(parent);
	    
	    // Modal, so this returns only after confirm, cancel or closing has disposed the dialog.
	    dialog.setVisible(true);
	    
	    // Returns the detail and UID sets, in that order, after a confirm, and null otherwise.
	    if(dialog.outputDetailSets != null) return new RecordSet[] { dialog.outputDetailSets,dialog.outputUidSets};
	    else return null;
	    
	}
	
	// Working Methods
	private Object fetchLookupData() throws Exception {
		
		// The order is fixed: applyLookupData reads index 0 as TSU_TYPE codes, 1 as BOOLEAN, 2 as
		// TSU_STATUS, 3 as colors and 4 as specs.
		return new RecordSet[] { 
				
				SysCodeHelper.getRecordSet("TSU_TYPE"),
				
				SysCodeHelper.getRecordSet("BOOLEAN"),
				
				SysCodeHelper.getRecordSet("TSU_STATUS"),
				
				ColorHelper.getRecordSet(),
				
				SpecHelper.getRecordSet() };
				
	}
	
	// Working Methods
	private void applyLookupData(Object result) {
		
		// Casts the worker's result back to the array built by fetchLookupData, so the indexes
		// here must match its order.
		DataSetHelper.loadFromRecordSet(tsuTypeSet,	((RecordSet[])result)[0]);
		
		DataSetHelper.loadFromRecordSet(unlimitedSet,((RecordSet[])result)[1]);
		
		DataSetHelper.loadFromRecordSet(tsuStatusSet, ((RecordSet[])result)[2]);

		DataSetHelper.loadFromRecordSet(colorSet,((RecordSet[])result)[3]);
		
		DataSetHelper.loadFromRecordSet(specSet,((RecordSet[])result)[4]);

		// The caller's header and components load here, after the window opens, so both panels
		// stay empty until this hook runs.
		DataSetHelper.loadFromRecordSet(tsuSet,inputSets[0]);
		
		DataSetHelper.loadFromRecordSet(prodClsSet,inputSets[1]);
		
		// resultSet is still empty at this point, so delete, clear and confirm start disabled.
		updateButtonStates();

	}
	
	// Component Initialized
	private void buildComponents() throws Exception {
		
	    // Lookup sets are created first because pick-list columns below take them as their
	    // sources.
	    tsuTypeSet = new StorageDataSet();
	    
	    unlimitedSet = new StorageDataSet();
	    
	    tsuStatusSet = new StorageDataSet();
	    
	    colorSet = new StorageDataSet();

	    specSet = new StorageDataSet();

	    tsuSet = new StorageDataSet();
	    Column colRetailerId = new Column();
	    // setVisible(0) keeps a column out of bound table views while its value stays in the data
	    // set.
	    colRetailerId.setVisible(0);
	    colRetailerId.setModel("TSU.RETAILER_ID");
	    
	    Column colTSUId = new Column();
	    colTSUId.setVisible(0);
	    colTSUId.setModel("TSU.TSU_ID");
	    
	    Column colTSUNum = new Column();
	    colTSUNum.setModel("TSU.TSU_NUM");
	    
	    Column colTSUName = new Column();
	    colTSUName.setModel("TSU.TSU_NAME");
	    
	    Column colTSUType = new Column();
	    colTSUType.setVisible(0);
	    colTSUType.setModel("TSU.TSU_TYPE");
	    
	    Column colTSUTypeDesc = new Column();
	    // Fills TSU_TYPE_DESC with the DESCRIPTION of the tsuTypeSet row whose CODE equals
	    // TSU_TYPE; the header field shows this description rather than the code.
	    colTSUTypeDesc.setPickList(new PickListDescriptor(tsuTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION" }, new String[] {"TSU_TYPE" }, "DESCRIPTION", true));
	    colTSUTypeDesc.setModel("SYS_CODE_DESC.TSU_TYPE_DESC");

	    Column colUnlimited = new Column();
	    colUnlimited.setVisible(0);
	    colUnlimited.setModel("TSU.UNLIMITED");
	    
	    Column colUnlimitedDesc = new Column();
	    colUnlimitedDesc.setPickList(new PickListDescriptor(unlimitedSet, new String[] {"CODE"}, new String[] {"DESCRIPTION" }, new String[] {"UNLIMITED" }, "DESCRIPTION", true));
	    colUnlimitedDesc.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
	    
	    Column colTTLQty = new Column();
	    colTTLQty.setModel("TSU.TTL_QTY");
	    
	    Column colTTLVal = new Column();
	    colTTLVal.setModel("TSU.TTL_VAL");
	    
	    Column colTSUStatus = new Column();
	    colTSUStatus.setVisible(0);
	    colTSUStatus.setModel("TSU.TSU_STATUS");
	    
	    Column colTSUStatusDesc = new Column();
	    colTSUStatusDesc.setPickList(new PickListDescriptor(tsuStatusSet, new String[] {"CODE"}, new String[] {"DESCRIPTION" }, new String[] {"TSU_STATUS" }, "DESCRIPTION", true));
	    colTSUStatusDesc.setModel("SYS_CODE_DESC.TSU_STATUS_DESC");
	    
	    Column colOprID = new Column();
	    colOprID.setVisible(0);
	    colOprID.setModel("TSU.OPR_ID");
	    
	    Column colOprNum = new Column();
	    colOprNum.setVisible(0);
	    colOprNum.setModel("OPR.OPR_NUM");
	    
	    Column colOprName = new Column();
	    colOprName.setModel("OPR.OPR_NAME");
	    
	    Column colUpdTime = new Column();
	    colUpdTime.setEditable(false);
	    colUpdTime.setModel("TSU.UPD_TIME");

	    tsuSet.setColumns(new Column[] {
	        colRetailerId,
	        colTSUId,
	        colTSUNum,
	        colTSUName,
	        colTSUType,
	        colTSUTypeDesc,
	        colUnlimited,
	        colUnlimitedDesc,
	        colTTLQty,
	        colTTLVal,
	        colTSUStatus,
	        colTSUStatusDesc,
	        colOprID,
	        colOprNum,
	        colOprName,
	        colUpdTime });
	    
	    tsuSet.open();

	    // PROD_CLS_ID, the price columns and QTY are what scanning and confirm read from here, and
	    // UID_ADOPTED is what updateButtonStates reads.
	    prodClsSet = new StorageDataSet();
	    Column colProdClsID = new Column();
	    colProdClsID.setVisible(0);
	    colProdClsID.setModel("TSU_DTL.PROD_CLS_ID");
	    
	    Column colProdClsCode = new Column();
	    colProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
	    
	    Column colProdClsName = new Column();
	    colProdClsName.setModel("PROD_CLS.PROD_NAME");

	    Column colUIDAdopted = new Column();
		colUIDAdopted.setModel("PROD_CLS.UID_ADOPTED");
		colUIDAdopted.setVisible(0);

		Column colUnitPrice = new Column();
		colUnitPrice.setModel("TSU_DTL.UNIT_PRICE");
		
	    Column colDiscRate = new Column();
	    colDiscRate.setModel("TSU_DTL.DISC_RATE");
	    
	    Column colFnlPrice = new Column();
	    colFnlPrice.setModel("TSU_DTL.FNL_PRICE");
	    
	    Column colQty = new Column();
	    colQty.setModel("TSU_DTL.QTY");
	    
	    Column colVal = new Column();
	    colVal.setModel("TSU_DTL.VAL");

	    prodClsSet.setColumns(new Column[] {
	        colProdClsID,
	        colProdClsCode,
	        colProdClsName,
	        colUIDAdopted,
	        colUnitPrice,
	        colDiscRate,
	        colFnlPrice,
	        colQty,
	        colVal });
	    
	    prodClsSet.open();
	    
	    // PROD_UID is the scanned code and PROD_ID the link back to a resultSet line.
	    uidSet = new StorageDataSet();
	    Column colProdUID = new Column();
	    colProdUID.setModel("RLB_UID.PROD_UID");
	    
	    Column colProdId = new Column();
	    colProdId.setModel("RLB_UID.PROD_ID");
	    colProdId.setVisible(0);
	    
	    Column colQtyUID = new Column();
	    colQtyUID.setModel("RLB_UID.QTY");
	    
	    uidSet.setColumns(new Column[] {
	        colProdUID,
	        colProdId,
	        colQtyUID
	    });
	    
	    uidSet.open();
	    
	    // Only product code, class code, name, color name, spec name and QTY stay visible; the
	    // price and value columns are filled but hidden.
	    resultSet = new StorageDataSet();
	    Column colProdID = new Column();
	    colProdID.setModel("PRODUCT.PROD_ID");
	    colProdID.setVisible(0);

	    Column colProdCode = new Column();
	    colProdCode.setModel("PRODUCT.PROD_CODE");
	    
	    Column colProdClsID2 = new Column();
	    colProdClsID2.setModel("PROD_CLS.PROD_CLS_ID");
	    colProdClsID2.setVisible(0);
	    
	    Column colProdClsCode2 = new Column();
	    colProdClsCode2.setModel("PROD_CLS.PROD_CLS_CODE");
	    
	    Column colProdName2 = new Column();
	    colProdName2.setModel("PROD_CLS.PROD_NAME");
	    
	    Column colUIDAdopted2 = new Column();
	    colUIDAdopted2.setModel("PROD_CLS.UID_ADOPTED");
	    colUIDAdopted2.setVisible(0);
	    
	    Column colSpecGrpID = new Column();
	    colSpecGrpID.setModel("PROD_CLS.SPEC_GRP_ID");
	    colSpecGrpID.setVisible(0);

	    Column colBrandID = new Column();
	    colBrandID.setModel("BRAND.BRAND_ID");
	    colBrandID.setVisible(0);
	    
	    Column colQtyDigit = new Column();
	    colQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
	    colQtyDigit.setVisible(0);

	    Column colColorID = new Column();
	    colColorID.setModel("PRODUCT.COLOR_ID");
	    colColorID.setVisible(0);
	    
	    Column colColorCode = new Column();
	    colColorCode.setModel("COLOR.COLOR_CODE");
	    // Color and spec names are looked up in colorSet and specSet by the line's COLOR_ID and
	    // SPEC_ID.
	    colColorCode.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
	    colColorCode.setVisible(0);
	    
	    Column colColorName = new Column();
	    colColorName.setModel("COLOR.COLOR_NAME");
	    colColorName.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
	    
	    Column colSpecID = new Column();
	    colSpecID.setModel("PRODUCT.SPEC_ID");
	    colSpecID.setVisible(0);
	    
	    Column colSpecCode = new Column();
	    colSpecCode.setModel("SPEC.SPEC_CODE");
	    colSpecCode.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
	    colSpecCode.setVisible(0);
	    
	    Column colSpecNum = new Column();
	    colSpecNum.setModel("SPEC.SPEC_NUM");
	    colSpecNum.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
	    colSpecNum.setVisible(0);
	    
	    Column colSpecName = new Column();
	    colSpecName.setModel("SPEC.SPEC_NAME");
	    colSpecName.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
	    
	    Column colUnitPrice2 = new Column();
	    colUnitPrice2.setModel("ARQ_DTL.UNIT_PRICE");
	    colUnitPrice2.setVisible(0);
	    
	    Column colDiscRate2 = new Column();
	    colDiscRate2.setModel("ARQ_DTL.DISC_RATE");
	    colDiscRate2.setVisible(0);
	    
	    Column colFnlPrice2 = new Column();
	    colFnlPrice2.setModel("ARQ_DTL.FNL_PRICE");
	    colFnlPrice2.setVisible(0);
	    
	    Column colQty2 = new Column();
	    colQty2.setModel("ARQ_DTL.QTY");
	    
	    Column colVal2 = new Column();
	    colVal2.setModel("ARQ_DTL.VAL");
	    colVal2.setVisible(0);

	    resultSet.setColumns(new Column[] {
	        colProdID,	
	        colProdCode,
	        colProdClsID2,	
	        colProdClsCode2,
	        colProdName2,
	        colUIDAdopted2,
	        colSpecGrpID,
	        colBrandID,
	        colQtyDigit,
	        colColorID,
	        colColorCode,
	        colColorName,
	        colSpecID,
	        colSpecCode,
	        colSpecNum,
	        colSpecName,
	        colUnitPrice2,
	        colDiscRate2,
	        colFnlPrice2,
	        colQty2,
	        colVal2 });
	    
	    resultSet.open();
	    
	    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TSU")));
	    
	    // Being modal is what makes setVisible in input block until the dialog is disposed.
	    setModal(true);
	    
	    
	    GridBagLayout gridBagLayout1 = new GridBagLayout();
	    
	    // Content grid: column 0 holds header, components, lines and input in rows 0 to 3, column
	    // 1 the prompt and column 2 the keypad, each spanning four rows, and row 4 the buttons
	    // across all three.
	    getContentPane().setLayout(gridBagLayout1);
	    
	    headerPanel = new JPanel();
	    headerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TSU"),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	    
	    headerPanel.setLayout(new BorderLayout());
	    
	    getContentPane().add(headerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    
	    GridBagLayout gridBagLayout2 = new GridBagLayout();
	    
	    // The 5-pixel columns and rows act as spacers between the label and field pairs.
	    gridBagLayout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
	    gridBagLayout2.rowHeights = new int[]{0, 5, 0, 5};
	    headerPanel.setLayout(gridBagLayout2);
	    
	    tsuNumLabel = new JLabel();
	    headerPanel.add(tsuNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    tsuNumLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_NUM"));
	    
	    tsuNumField = new JdbTextField();
	    
	    // Header fields are read-only views of tsuSet's single row.
	    tsuNumField.setEditable(false);
	    headerPanel.add(tsuNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    tsuNumField.setDataSet(tsuSet);
	    tsuNumField.setColumns(15);
	    tsuNumField.setColumnName("TSU_NUM");
	    
	    tsuNameLabel = new JLabel();
	    headerPanel.add(tsuNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    tsuNameLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_NAME"));
	    
	    tsuNameField = new JdbTextField();
	    tsuNameField.setEditable(false);
	    headerPanel.add(tsuNameField, new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    tsuNameField.setDataSet(tsuSet);
	    tsuNameField.setColumnName("TSU_NAME");
	    
	    tsuTypeLabel = new JLabel();
	    headerPanel.add(tsuTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    tsuTypeLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_TYPE"));
	    
	    tsuTypeField = new JdbTextField();
	    tsuTypeField.setEditable(false);
	    headerPanel.add(tsuTypeField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    tsuTypeField.setDataSet(tsuSet);
	    tsuTypeField.setColumnName("TSU_TYPE_DESC");

		ttlQtyLabel = new JLabel();
	    headerPanel.add(ttlQtyLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    ttlQtyLabel.setText(DataModel.getDefault().getLabel("TSU.TTL_QTY"));
	    
	    ttlQtyField = new JdbTextField();
	    ttlQtyField.setColumns(15);
	    ttlQtyField.setEditable(false);
	    headerPanel.add(ttlQtyField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    ttlQtyField.setDataSet(tsuSet);
	    ttlQtyField.setColumnName("TTL_QTY");
	    
	    ttlValLabel = new JLabel();
	    headerPanel.add(ttlValLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    ttlValLabel.setText(DataModel.getDefault().getLabel("TSU.TTL_VAL"));
	    
	    ttlValField = new JdbTextField();
	    ttlValField.setColumns(15);
	    ttlValField.setEditable(false);
	    headerPanel.add(ttlValField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    ttlValField.setDataSet(tsuSet);
	    ttlValField.setColumnName("TTL_VAL");
	    
	    keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		// Shares the right-hand side with the prompt panel; input shows at most one of the two.
		getContentPane().add(
				keypadPanel,
				new GridBagConstraints(2, 0, 1, 4, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));


	    
	    detailPanel = new JPanel();
	    
	    getContentPane().add(detailPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    
	    detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"), DataModel.getDefault().getCaption("TSU")),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	    
	    detailPanel.setLayout(new BorderLayout());
	    
	    detailScrollPane = new TableScrollPane();
	    
	    detailPanel.add(detailScrollPane, BorderLayout.CENTER);
	    
	    detailTable = new JdbTable();
	    detailTable.setName("tsuDetailTable");
	    
	    detailTable.setEditable(false);
	    // Read-only list of the suite's required component classes.
	    detailTable.setDataSet(prodClsSet);
	    detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 5));
	    detailScrollPane.setViewportView(detailTable);
	    
	    resultPanel = new JPanel();
	    
	    getContentPane().add(resultPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    
	    resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("RESULT_OF"), DataModel.getDefault().getCaption("INPUT")),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	    
	    resultPanel.setLayout(new BorderLayout());
	    
	    
	    
	    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));
	    resultPanel.add(toolBar, BorderLayout.NORTH);
	    {
	      // Toolbar buttons clear their text after setAction, so they show only the action icon
	      // with its SHORT_DESCRIPTION as tooltip.
	      deleteLineButton = new JButton();
	      deleteLineButton.setAction(deleteLineAction);
	      deleteLineButton.setText("");
	      toolBar.add(deleteLineButton);
	    }
	    {
	      clearLinesButton = new JButton();
	      clearLinesButton.setAction(clearLinesAction);
	      clearLinesButton.setText("");
	      toolBar.add(clearLinesButton);
	    }
	    
	    resultScrollPane = new TableScrollPane();
	    resultPanel.add(resultScrollPane);
	      
	    resultTable = new JdbTable();
	    
	    resultTable.setName("resultTable");
	    
	    resultTable.setEditable(false);
	    // Read-only list of scanned lines; deleting acts on its current row.
	    resultTable.setDataSet(resultSet);
	    resultScrollPane.setViewportView(resultTable);
	    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 20, resultTable.getRowHeight() * 5));
	    
	    inputPanel = new JPanel();
	    
	    getContentPane().add(inputPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    
	    GridBagLayout gridBagLayout3 = new GridBagLayout();
	    
	    gridBagLayout3.columnWidths = new int[]{5, 5, 5, 5, 5};
	    gridBagLayout3.rowHeights = new int[]{0, 5};
	    inputPanel.setLayout(gridBagLayout3);
	    
	    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	    prodCodeLabel = new JLabel();
	    inputPanel.add(prodCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
	    prodCodeField = new JTextField();
	    prodCodeField.addKeyListener(new ProdCodeFieldKeyAdapter());
	    inputPanel.add(prodCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    prodCodeField.setColumns(15);
	    // The document upper-cases typed characters, so codes reach validation in upper case.
	    prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase,-1));
	    prodCodeButton = new JButton();
	    // Opens the product chooser as an alternative to typing a code.
	    prodCodeButton.addActionListener(new ProdCodeInputButtonActionListener());
	    inputPanel.add(prodCodeButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
		        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
	    prodCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
	        "com/jalratro/workbench/resources/buttons/find.png")));
	    promptPanel = new JPanel();
	    GridBagLayout gridBagLayout5 = new GridBagLayout();
	    gridBagLayout5.columnWidths = new int[] { 5, 5, 5, 5 };
	    promptPanel.setLayout(gridBagLayout5);
	    promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
	    // Holds the hot key and description labels that setupHotKeys fills.
	    getContentPane().add(promptPanel, new GridBagConstraints(1, 0, 1, 4, 0.0, 1.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    hotKeyLabel = new JLabel();
	    promptPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    descriptionLabel = new JLabel();
	    promptPanel.add(descriptionLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
	        ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    hintPanel = new JPanel();

	    promptPanel.add(hintPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    
	    
	    buttonPanel = new JPanel();
	    FlowLayout flowLayout1 = new FlowLayout();
	    flowLayout1.setAlignment(FlowLayout.RIGHT);
	    buttonPanel.setLayout(flowLayout1);
	    
	    getContentPane().add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0
	        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    hintCheckBox = new JCheckBox();
	    // Starts checked, so the prompt panel shows unless the keypad layout hides it.
	    hintCheckBox.setSelected(true);
	    hintCheckBox.setAction(hintSwitchAction);

	    buttonPanel.add(hintCheckBox);
	    confirmButton = new JButton();
	    confirmButton.setAction(confirmAction);
	    
	    buttonPanel.add(confirmButton);
	    cancelButton = new JButton();
	    cancelButton.setAction(cancelAction);

	    buttonPanel.add(cancelButton);
		
	}
	
}
