/*
 * Shows a panel for driving card-terminal devices: one device per pay mode, chosen from a combo
 * box, with one button per terminal operation. The constructor must call buildLayout first because
 * the load steps fill the combo it creates, and loadPayModeDevices must run before
 * loadPayModeCombo because the combo lists only pay modes that have a device. Selecting a pay mode
 * sets currentDevice, and updateActionStates enables each action from that device's can* flags.
 * Each action fills the shared requestParams, calls the device with fresh result and message
 * holders, and shows message.value in an error dialog when the call returns false.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.device.MisPosFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MisPosPortalFrame extends FunctionFrame {
    private JButton          cancelButton;
    private JPanel           spacerPanel;
    private JButton          closeButton;
    private JButton          reprintLastSettleBillButton;
    private JButton          settleAccountsButton;
    private JButton          queryBalanceButton;
    private JButton          reprintLastButton;
    private JButton          refundButton;
    private JButton          reprintAppointedButton;
    private JButton          payButton;
    private JButton          signOutButton;
    private JButton          signInButton;
    private JComboBox        payModeComboBox;
    private JLabel           payModeLabel;
    private JPanel           buttonPanel;
    private JPanel           topPanel;
    /**
     * Pay-mode code to device, filled only by loadPayModeDevices; the combo filter and the
     * selection listener both look devices up here.
     */
    private HashMap<String, MisPos> payModeDevices=new HashMap<String,MisPos>();
    /**
     * One map reused by every device action. Most actions clear and refill it before calling the
     * device, but sign-in and sign-out pass it unchanged, so they receive whatever the last action
     * left (empty before any action has run).
     */
    private HashMap<String, Object> requestParams=new HashMap<String,Object>();
    /**
     * Null when the combo is empty or the selected code has no entry in payModeDevices;
     * updateActionStates then disables every device action.
     */
    private MisPos           currentDevice=null;
    /**
     * Labels for the device actions come from the "Res" bundle in this class's package; sign-in,
     * sign-out and close take their captions from DataModel instead.
     */
    private static ResourceBundle bundle =
        ResourceBundle.getBundle(MisPosPortalFrame.class.getPackage().getName()
                                 + ".Res");
    private SignInAction              signInAction             = new SignInAction();
    private SignOutAction             signOutAction            = new SignOutAction();
    private PayAction                 payAction                = new PayAction();
    CancelAction                      cancelAction                = new CancelAction();
    private RefundAction              refundAction             = new RefundAction();
    private SettleAccountsAction      settleAccountsAction     = new SettleAccountsAction();
    private QueryBalanceAction        queryBalanceAction       = new QueryBalanceAction();
    private ReprintLastAction         reprintLastAction        = new ReprintLastAction();
    private ReprintAppointedAction    reprintAppointedAction   = new ReprintAppointedAction();
    private ReprintLastSettleBillAction reprintLastSettleBillAction = new ReprintLastSettleBillAction();
    private CloseAction               closeAction              = new CloseAction();
    
    /**
     * The 400x480 bounds only set the position; pack() then resizes the frame to the layout's
     * preferred size.
     */
    public MisPosPortalFrame() {
        this.setBounds(0,0,400,480);
        buildLayout();
        pack();
        loadPayModeDevices();
        loadPayModeCombo();

        // With no configured pay mode that also exists in the payment-mode record set, the frame
        // stays open with every device button disabled.
        if (payModeComboBox.getModel().getSize()>0) {

          	payModeComboBox.setSelectedIndex(0);
            // currentDevice is set directly here, so the initial state does not depend on the item
            // listener firing for this selection.
            currentDevice=payModeDevices.get(((CodeValue)payModeComboBox.getSelectedItem()).code.toString());
            updateActionStates();
        } else {
        	currentDevice=null;
        	updateActionStates();
        } 
    }
    /**
     * Parses the MIS_POS_PAY_MODE_FORMULA parameter as "code=device;code=device". For example,
     * "01=A;02=B" gives two entries, 01 mapped to device A and 02 to device B. Keys are not
     * trimmed, so in "01=A; 02=B" the second key is " 02" and will not match code 02. A later
     * duplicate code replaces the earlier one.
     */
    private void loadPayModeDevices(){
    	String cotent=SysParameterHelper.getValue("MIS_POS_PAY_MODE_FORMULA");
    	payModeDevices.clear();
    	// A blank parameter leaves the map empty, so the combo ends up empty and every device
    	// action is disabled.
    	if (cotent.trim().equals("")) {
    		return;
    	}
    	// String.split drops trailing empty strings, so a trailing ";" adds no entry.
    	String[] contents=cotent.split(";");
    	
    	for (int i=0;i<contents.length;i++) {
    		// A segment without "=", such as "03" or an empty segment from ";;", yields a
    		// one-element array. items[1] then throws inside the try, and that segment is skipped.
    		String[] items=contents[i].split("=");
    		try {
				payModeDevices.put(items[0], MisPosFactory.getDevice(items[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}    	
    }
    /**
     * Builds combo items in record-set order, keeping only pay modes whose code has a device. For
     * example, records 01, 02 and 03 with devices for 01 and 03 give the items 01 and 03. Each
     * item is a CodeValue holding the code and its display name.
     */
    private void loadPayModeCombo(){

		RecordSet payModeHelper=PaymentModeHelper.getRecordSet();
		java.util.Vector comboItems=new java.util.Vector();
		String code="";
		for (int i=0;i<payModeHelper.recordCount();i++){
			code=payModeHelper.getRecord(i).getField("PAY_MODE_CODE").getString();
			if (!this.payModeDevices.containsKey(code)) {
				continue;
			}
			comboItems.add(new CodeValue(payModeHelper.getRecord(i).getField("PAY_MODE_CODE").getString(),
					payModeHelper.getRecord(i).getField("PAY_MODE_NAME").getString()));
		}
		// The whole model is replaced, so any earlier items or selection are discarded.
		payModeComboBox.setModel(new javax.swing.DefaultComboBoxModel<Object>(comboItems));
		
    }
    /**
     * The buttons are bound with setAction, so enabling or disabling an action here also enables
     * or disables its button. closeAction is never touched, so Close stays usable.
     */
    private void updateActionStates() {
    	if (this.currentDevice==null) {
    		signInAction.setEnabled(false);
    		signOutAction.setEnabled(false);
    		payAction.setEnabled(false);
    		cancelAction.setEnabled(false);
    		refundAction.setEnabled(false);
    		queryBalanceAction.setEnabled(false);
    		settleAccountsAction.setEnabled(false);
    		reprintLastAction.setEnabled(false);
    		reprintAppointedAction.setEnabled(false);
    		reprintLastSettleBillAction.setEnabled(false);
    		return;
    	}
		
		signInAction.setEnabled(currentDevice.canSignIn());
		signOutAction.setEnabled(currentDevice.canSignOut());
		payAction.setEnabled(currentDevice.canPay());
		cancelAction.setEnabled(currentDevice.canCancel());
		refundAction.setEnabled(currentDevice.canRefund());
		queryBalanceAction.setEnabled(currentDevice.canQueryBalance());
		settleAccountsAction.setEnabled(currentDevice.canSettleAccounts());
		reprintLastAction.setEnabled(currentDevice.canReprintLast());
		reprintAppointedAction.setEnabled(currentDevice.canReprintAppointed());
		// Each action reflects exactly one capability flag of the device selected now, so the
		// flags are read again on every pay-mode change.
		reprintLastSettleBillAction.setEnabled(currentDevice.canReprintLastsettleAccountsBill());
    }
    /**
     * Builds a top row with the pay-mode label and combo, and under it a column of one button per
     * action.
     */
    private void buildLayout() {
        this.setTitle(com.jalratro.econnect.DataModel.getDefault()
                          .getCaption("MIS_POS_PORTAL"));
        this.setClosable(true);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);
        this.topPanel = new JPanel();
        // The content pane's BorderLayout puts this row at the top; buttonPanel, added without a
        // constraint, fills the centre.
        getContentPane().add(topPanel, BorderLayout.NORTH);
        GridBagLayout TopPanelLayout = new GridBagLayout();
        // The 5-pixel outer rows and columns pad the label (column 1) and combo (column 2) in row
        // 1.
        TopPanelLayout.rowHeights    = new int[] { 5, 0, 5 };
        TopPanelLayout.columnWidths  = new int[] { 5, 0, 0, 5 };
        topPanel.setLayout(TopPanelLayout);
        payModeLabel = new JLabel();
        payModeLabel.setText(com.jalratro.econnect.DataModel.getDefault()
                             .getLabel("PAY_MODE"));
        topPanel.add(payModeLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
        payModeComboBox = new JComboBox();
        // A 12-character prototype fixes the combo's preferred width, so long pay-mode names do
        // not change the layout's width.
        payModeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        payModeComboBox.addItemListener(new PayModeComboItemListener());
        topPanel.add(payModeComboBox,
                     new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel       = new JPanel();
        getContentPane().add(buttonPanel);
        GridBagLayout buttonPanelLayout  = new GridBagLayout();
        // There are 22 rows, indices 0 to 21. Buttons sit on even rows 0 to 20, and each odd row
        // gives a 5-pixel gap between them.
        buttonPanelLayout.rowHeights     =
                new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        buttonPanelLayout.columnWidths   = new int[] { 5, 5, 5 };
        buttonPanel.setLayout(buttonPanelLayout);
        signInButton = new JButton();
        signInButton.setAction(signInAction);
        buttonPanel.add(signInButton,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        signOutButton = new JButton();
        signOutButton.setAction(signOutAction);
        buttonPanel.add(signOutButton,
                new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        payButton = new JButton();
        payButton.setAction(payAction);
        buttonPanel.add(payButton,
                new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton,
                new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        refundButton = new JButton();
        refundButton.setAction(refundAction);
        buttonPanel.add(refundButton,
                new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        queryBalanceButton = new JButton();
        queryBalanceButton.setAction(queryBalanceAction);
        buttonPanel.add(queryBalanceButton,
                new GridBagConstraints(1, 10, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.SOUTH,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        settleAccountsButton = new JButton();
        settleAccountsButton.setAction(settleAccountsAction);
        buttonPanel.add(settleAccountsButton,
                new GridBagConstraints(1, 12, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        reprintLastButton = new JButton();
        reprintLastButton.setAction(reprintLastAction);
        buttonPanel.add(reprintLastButton,
                new GridBagConstraints(1, 14, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTH,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        reprintAppointedButton = new JButton();
        reprintAppointedButton.setAction(reprintAppointedAction);
        buttonPanel.add(reprintAppointedButton,
                new GridBagConstraints(1, 16, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        reprintLastSettleBillButton = new JButton();
        reprintLastSettleBillButton.setAction(reprintLastSettleBillAction);
        buttonPanel.add(reprintLastSettleBillButton,
                new GridBagConstraints(1, 18, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        buttonPanel.add(closeButton,
                new GridBagConstraints(1, 20, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        spacerPanel = new JPanel();
        spacerPanel.setLayout(new BorderLayout());
        // Weight y of 1.0 makes this empty last row take all extra height, so the buttons stay
        // packed at the top when the frame grows.
        buttonPanel.add(spacerPanel,
                new GridBagConstraints(1, 21, 1, 1, 0.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    }
    /**
     * Keeps currentDevice and the action states in step with the combo selection.
     */
    private class PayModeComboItemListener implements ItemListener{
		@Override
		public void itemStateChanged(ItemEvent e) {
			String payModeCode=((CodeValue)payModeComboBox.getSelectedItem()).code.toString();
			// A code with no device gives null, which disables every device action.
			currentDevice=payModeDevices.get(payModeCode);
			updateActionStates();
		}   	
    }
    private class SignInAction extends AbstractAction {
        SignInAction() {
            super(com.jalratro.econnect.DataModel.getDefault()
                  .getCaption("SIGN_IN"), null);
            putValue("ShortDescription",
                     com.jalratro.econnect.DataModel.getDefault()
                     .getCaption("SIGN_IN"));
        }

        /**
         * The result holder is filled by the device and not read afterwards; only a false return,
         * which shows the device's message, has a visible effect here.
         */
        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
			VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();

			// requestParams is passed without being cleared or filled, so sign-in sees the keys
			// from the last action that filled it.
			if (!currentDevice.signIn(requestParams , result, message)) { 
				// getTitle resolves to the enclosing frame's title, because AbstractAction has no
				// such method.
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			} 
        }
    }

    private class SignOutAction extends AbstractAction {
        SignOutAction() {
            super(com.jalratro.econnect.DataModel.getDefault()
                  .getCaption("SIGN_OUT"), null);
            putValue("ShortDescription",
                     com.jalratro.econnect.DataModel.getDefault()
                     .getCaption("SIGN_OUT"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
			VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();

			// Like sign-in, this passes requestParams as the last action left it.
			if (!currentDevice.signOut(requestParams , result, message)) { 
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			} 
        }
    }

    private class PayAction extends AbstractAction {
        PayAction() {
            super(bundle.getString("MIS_POS_PAY"), null);
            putValue("ShortDescription", bundle.getString("MIS_POS_PAY"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}      	
        	// The code is cast to String, so CodeValue codes built from PAY_MODE_CODE must be
        	// strings.
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	// IS_PORTAL "T" and OP_ENTER "MIS_POS" go with the code on pay, cancel and refund;
        	// settle, balance and the reprint actions send only the code and IS_PORTAL.
        	requestParams.put("IS_PORTAL", "T");
        	requestParams.put("OP_ENTER", "MIS_POS");

        	String payVal=JOptionPane.showInputDialog(bundle.getString("MSG_MIS_POS_INPUT_PAY_VAL"));
        	// Cancelling the prompt (null) or entering only spaces ends the action before any
        	// device call.
        	if (payVal==null||payVal.trim().equals("")) return;
        	
	        // The untrimmed text is parsed, so "12.50" becomes 12.50. Text that BigDecimal
	        // rejects, such as "12a" or " 12" with a leading space, throws NumberFormatException
	        // here and is not caught.
	        requestParams.put("PAY_VAL",new BigDecimal(payVal));
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();

			if (!currentDevice.pay(requestParams , result, message)) { 
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			// Runs only after a successful pay; its return value is not used. Cancel, refund,
			// settle and the three reprint actions end the same way, but sign-in, sign-out and
			// balance query do not.
			currentDevice.needPrintBill();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(bundle.getString("MIS_POS_CANCEL"), null);
            putValue("ShortDescription", bundle.getString("MIS_POS_CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	// The parameters are set after the holders are created; this order does not affect the
        	// call, since the holders are not passed until the device call.
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
        	requestParams.put("OP_ENTER", "MIS_POS");
        	// The cancel request carries the same keys as pay except PAY_VAL, so no amount is
        	// asked for.
        	if (!currentDevice.cancel(requestParams , result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			currentDevice.needPrintBill();
        }
    }

    private class RefundAction extends AbstractAction {
        RefundAction() {
            super(bundle.getString("MIS_POS_REFUND"), null);
            putValue("ShortDescription", bundle.getString("MIS_POS_REFUND"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}      	
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
        	requestParams.put("OP_ENTER", "MIS_POS");
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();

			// Refund asks for no amount here; the request carries only the code, IS_PORTAL and
			// OP_ENTER.
			if (!currentDevice.refund(requestParams , result, message)) { 
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			currentDevice.needPrintBill();
        }
    }

    private class SettleAccountsAction extends AbstractAction {
        SettleAccountsAction() {
            super(bundle.getString("MIS_POS_SETTLE"), null);
            putValue("ShortDescription", bundle.getString("MIS_POS_SETTLE"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
        	// Settlement sends no OP_ENTER key, unlike pay, cancel and refund.
        	if (!currentDevice.settleAccounts(requestParams, result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			currentDevice.needPrintBill();
        }
    }

    private class QueryBalanceAction extends AbstractAction {
        QueryBalanceAction() {
            super(bundle.getString("MIS_POS_QUERY_BALANCE"), null);
            putValue("ShortDescription", bundle.getString("MIS_POS_QUERY_BALANCE"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
        	// Whatever the device puts in result is not shown, and needPrintBill is not called
        	// after a balance query.
        	if (!currentDevice.queryBalance(requestParams , result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
        }
    }

    private class ReprintLastAction extends AbstractAction {
        ReprintLastAction() {
            super(bundle.getString("MIS_POS_REPRINT_LAST"), null);
            putValue("ShortDescription",
                     bundle.getString("MIS_POS_REPRINT_LAST"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
			// Reprinting the last bill sends only the pay-mode code and IS_PORTAL, then asks for
			// printing on success.
			if (!currentDevice.reprintLast(requestParams , result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			currentDevice.needPrintBill();
        }
    }

    private class ReprintAppointedAction extends AbstractAction {
        ReprintAppointedAction() {
            super(bundle.getString("MIS_POS_REPRINT_APPOINTED"), null);
            putValue("ShortDescription",
                     bundle.getString("MIS_POS_REPRINT_APPOINTED"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;

        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");
			// No bill identifier is gathered here; the request holds only the pay-mode code and
			// IS_PORTAL.
			if (!currentDevice.reprintAppointed(requestParams , result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
			currentDevice.needPrintBill();
        }
    }

    private class ReprintLastSettleBillAction extends AbstractAction {
        ReprintLastSettleBillAction() {
            super(bundle.getString("MIS_POS_REPRINT_LAST_SETTLE_BILL"), null);
            putValue("ShortDescription",
                     bundle.getString("MIS_POS_REPRINT_LAST_SETTLE_BILL"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (currentDevice==null) {
        		return;
        	}
        	VariantHolder result = new VariantHolder();
			result.value=new HashMap();
			VariantHolder message=new VariantHolder();
        	String payModeCode=(String)((CodeValue)payModeComboBox.getSelectedItem()).code;
        	requestParams.clear();
        	requestParams.put("PAY_MODE_CODE", payModeCode);
        	requestParams.put("IS_PORTAL", "T");

			// On success this reaches needPrintBill, like the other reprint actions.
			if (!currentDevice.reprintLastsettleAccountsBill(requestParams , result, message)) {
				JOptionPane.showMessageDialog(MisPosPortalFrame.this, message.value, getTitle(),JOptionPane.ERROR_MESSAGE); 
				return;
			};
        	currentDevice.needPrintBill();
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(com.jalratro.econnect.DataModel.getDefault()
                  .getCaption("CLOSE"), null);
            putValue("ShortDescription",
                     com.jalratro.econnect.DataModel.getDefault()
                     .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Only disposes the frame; the devices in payModeDevices receive no call.
            MisPosPortalFrame.this.dispose();
        }
    }
}
