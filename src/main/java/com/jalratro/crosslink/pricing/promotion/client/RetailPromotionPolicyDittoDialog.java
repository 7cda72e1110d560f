/*
 * Asks the user, in a modal dialog, which parts of a retail promotion policy to copy: details,
 * shops, customer levels and customers. The static show method finds an owner window for the
 * dialog and hands it the caller's option map. It then blocks until the dialog is closed and
 * returns whether the user confirmed. Only ConfirmAction writes the four check-box states into
 * that map, under the keys TPP_DTL, TPP_SHOP, TPP_CGD and TPP_CUST. Cancelling or closing the
 * window leaves the map untouched and returns false.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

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
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class RetailPromotionPolicyDittoDialog extends JDialog {
	private static ResourceBundle bundle = ResourceBundle.getBundle(
            RetailPromotionPolicyDittoDialog.class.getPackage().getName() + ".Res");
	
	private ConfirmAction confirmAction = new ConfirmAction();

	private CancelAction cancelAction = new CancelAction();

	private JButton cancelButton;

	private JButton confirmButton;
	private JCheckBox customerCheckBox;

	private JCheckBox detailCheckBox;
	
	private JCheckBox shopCheckBox;
	
	private JCheckBox customerLevelCheckBox;
	
	private JPanel spacerPanel;

	private JPanel optionsPanel;

	private JPanel buttonPanel;

	/**
	 * Stays false unless ConfirmAction runs, so closing the window from its title bar also counts
	 * as a cancel.
	 */
	private boolean confirmed = false;

	/**
	 * Replaced in show by the caller's map, so ConfirmAction's results reach the caller; the map
	 * created here is used only if the dialog is shown some other way.
	 */
	private HashMap<String, Boolean> options = new HashMap<String, Boolean>();
	
	public static boolean show(Component parentWindow, HashMap<String, Boolean> options){
		RetailPromotionPolicyDittoDialog instance;
		// The owner is the component itself when it is a Dialog or Frame; otherwise it is the
		// nearest enclosing Dialog or Frame, and with neither the dialog has no owner.
		if(parentWindow instanceof Dialog){
			instance = new RetailPromotionPolicyDittoDialog((Dialog) parentWindow);
		}else if(parentWindow instanceof Frame){
			instance = new RetailPromotionPolicyDittoDialog((Frame) parentWindow);
		}else {
			Container parent = parentWindow.getParent();
			while(parent != null){
				if((parent instanceof Dialog) || (parent instanceof Frame)){
					break;
				}
				parent = parent.getParent();
			}
			if(parent != null){
				if(parent instanceof Dialog){
					instance = new RetailPromotionPolicyDittoDialog((Dialog) parent);
				}else {
					instance = new RetailPromotionPolicyDittoDialog((Frame) parent);
				}
			}else {
				instance = new RetailPromotionPolicyDittoDialog();
			}
		}
		
		instance.setLocationRelativeTo(parentWindow);
		
		// The map must be set before setVisible, because the dialog is modal and setVisible does
		// not return until it is disposed.
		instance.options = options;
		instance.setVisible(true);
		// Read after the modal dialog has closed, so it reflects the button the user chose.
		return instance.confirmed;
	}

	public RetailPromotionPolicyDittoDialog() {
		super();
		this.initialize();
	}

	public RetailPromotionPolicyDittoDialog(Dialog parent) {
		super(parent);
		this.initialize();
	}

	public RetailPromotionPolicyDittoDialog(Frame owner) {
		super(owner);
		this.initialize();
	}

	private void initialize() {
		setBounds(0, 0, 350, 200);
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// pack replaces the size from setBounds with the preferred size of the built layout.
		pack();
		
		// Registers a help key named after the dialog's class on its root pane.
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
	}

	private void buildLayout() throws Exception {
		this.setModal(true);
		this.setTitle(DataModel.getDefault().getCaption("DITTO"));
		
		optionsPanel = new JPanel();
		getContentPane().add(optionsPanel);
		
		GridBagLayout panelLayout = new GridBagLayout();
		// Even columns are 5-pixel gaps, which puts the four check boxes in columns 1, 3, 5 and 7.
		panelLayout.columnWidths = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
		panelLayout.rowHeights = new int[]{5, 0, 5};
		optionsPanel.setLayout(panelLayout);
		
		TitledBorder border = new TitledBorder(null, null, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null);
		border.setTitle(DataModel.getDefault().getCaption("OPTION"));
		
		optionsPanel.setBorder(border);
		
		detailCheckBox = new JCheckBox();
		detailCheckBox.setText(DataModel.getDefault().getCaption("DETAIL"));
		optionsPanel.add(detailCheckBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		shopCheckBox = new JCheckBox();
		shopCheckBox.setText(bundle.getString("TPP_SHOP"));
		optionsPanel.add(shopCheckBox, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		customerLevelCheckBox = new JCheckBox();
		customerLevelCheckBox.setText(DataModel.getDefault().getCaption("CUSTOMER")
				.concat(DataModel.getDefault().getCaption("LEVEL")));
		optionsPanel.add(customerLevelCheckBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		customerCheckBox = new JCheckBox();
		customerCheckBox.setText(DataModel.getDefault().getCaption("CUSTOMER"));
		optionsPanel.add(customerCheckBox, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		// The spacer has a vertical weight of 1.0, so it takes any extra height and keeps the
		// check boxes at the top.
		optionsPanel.add(spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);

		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Each key gets an explicit true or false, so after a confirm the caller finds all
			// four entries whether or not the box was ticked.
			options.put("TPP_DTL", detailCheckBox.isSelected());
			options.put("TPP_SHOP", shopCheckBox.isSelected());
			options.put("TPP_CGD", customerLevelCheckBox.isSelected());
			options.put("TPP_CUST", customerCheckBox.isSelected());
			confirmed = true;
			// Disposing the dialog ends the modal wait in show, which then returns confirmed as
			// true.
			dispose();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Only disposes the dialog; the option map keeps whatever the caller put in it.
			confirmed = false;
			dispose();
		}
	}
}
