/*
 * Modal Swing dialog in which the user ticks receiving modes, delivery modes and pay modes for the
 * shop profit report. The static config method finds a window ancestor to own the dialog, fills
 * three check lists from the given data sets with preselected codes, then shows the dialog and
 * blocks until it closes. A mouse press flips a flag on a CheckListItem, and the renderer draws
 * that flag as a check box. The confirm action reads the flags back into a three-element result,
 * while cancel leaves the result null.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.logistics.types.DeliveryMode;
import com.jalratro.crosslink.logistics.types.ReceivingMode;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class ShopProfitConfigDialog extends JDialog {
	
	public ShopProfitConfigDialog() {
		initialize();
	}
	
	public ShopProfitConfigDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public ShopProfitConfigDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Returns null when the dialog is cancelled or closed. Otherwise index 0 and 1 hold
	 * List<String> of the checked receiving and delivery codes, and index 2 holds a
	 * semicolon-joined String of pay mode codes. Passing null for a data set hides its panel, so
	 * that result entry comes back empty. A non-null but empty data set leaves its list visible
	 * with no items.
	 */
	public static Object[] config(Component component, DataSet receivingModes, DataSet deliverModes, DataSet payModes, String oldSelectPayModes) {
		Component parent = component.getParent();
		// Walks up the component tree to the first JFrame or JDialog so the modal dialog has an
		// owner; if none is found, the no-owner constructor is used below.
		while (parent != null && !(parent instanceof JFrame) && ! (parent instanceof JDialog)) {
			parent = parent.getParent();
		}
		
		ShopProfitConfigDialog dialog = null;
		
		if (parent != null) {
			if (parent instanceof JFrame) {
				dialog = new ShopProfitConfigDialog((JFrame)parent);
			}
			else if (parent instanceof JDialog) {
				dialog = new ShopProfitConfigDialog((JDialog)parent);
			}
		}
		
		if (dialog == null) {
			dialog = new ShopProfitConfigDialog();
		}
		
		dialog.setLocationRelativeTo(component);
		// Cleared here so that any way of closing other than confirm makes config return null.
		dialog.resultValues = null;

		if (receivingModes == null) {
			dialog.receivingModePanel.setVisible(false);
		}
		else if (!receivingModes.isEmpty()) {
			DefaultListModel model = new DefaultListModel();
			
			dialog.receivingModeList.setModel(model);

			String dbSelectReceivingModes = SysParameterHelper.getValue("PROFIT_RELATED_RECEIVING_MODES");
			String[] selectReceivingModes = ReceivingMode.PROFIT_MODES;

			// The stored parameter replaces the built-in defaults only when it is non-empty; for
			// example "A;B" becomes {"A", "B"}.
			if (dbSelectReceivingModes.length() > 0) selectReceivingModes = dbSelectReceivingModes.split(";");
			
			// first() followed by do/while visits every row, but the body reads the current row
			// before any next() call, so this relies on the isEmpty guard above.
			receivingModes.first();
			
			do {
				CheckListItem item = new CheckListItem(
						receivingModes.getString("CODE"),
						receivingModes.getString("DESCRIPTION")
				);
				
				model.addElement(item);
				
				// An item starts checked only when its code is exactly equal to one of the chosen
				// codes.
				for (int i = 0; i < selectReceivingModes.length; i ++) {
					if (receivingModes.getString("CODE").equals(selectReceivingModes[i])) {
						item.setSelected(true);
						break;
					}
				}
			}
			while (receivingModes.next());
		}

		if (deliverModes == null) {
			dialog.deliveryModePanel.setVisible(false);
		}
		else if (!deliverModes.isEmpty()) {
			DefaultListModel model = new DefaultListModel();
			
			dialog.deliveryModeList.setModel(model);

			String dbSelectDeliveryModes = SysParameterHelper.getValue("PROFIT_RELATED_DELIVERY_MODES");
			String[] selectDeliveryModes = DeliveryMode.PROFIT_MODES;

			// Same override rule as for receiving modes, read from the delivery parameter instead.
			if (dbSelectDeliveryModes.length() > 0) selectDeliveryModes = dbSelectDeliveryModes.split(";");

			deliverModes.first();
			
			do {
				CheckListItem item = new CheckListItem(
						deliverModes.getString("CODE"),
						deliverModes.getString("DESCRIPTION")
				);
				model.addElement(item);
				
				for (int i = 0; i < selectDeliveryModes.length; i ++) {
					if (deliverModes.getString("CODE").equals(selectDeliveryModes[i])) {
						item.setSelected(true);
						break;
					}
				}
			}
			while (deliverModes.next());
		}
		
		if (payModes == null) {
			dialog.payModePanel.setVisible(false);
		}
		else if (!payModes.isEmpty()) {
			// Pay mode preselection comes from the caller's previous choice string rather than
			// from a system parameter.
			ElementList selectPayModes = new ElementList(oldSelectPayModes);
			DefaultListModel model = new DefaultListModel();
			
			dialog.payModeList.setModel(model);
			
			payModes.first();
			
			do {
				CheckListItem item = new CheckListItem(
						payModes.getString("PAY_MODE_CODE"),
						payModes.getString("PAY_MODE_NAME")
				);
				
				model.addElement(item);
				
				if (selectPayModes.exist(payModes.getString("PAY_MODE_CODE"))) {
					item.setSelected(true);
				}
			}
			while (payModes.next());
		}
		
		// The dialog is modal, so this call blocks until an action disposes it; resultValues is
		// therefore read only after the user has finished.
		dialog.setVisible(true);
		
		return dialog.resultValues;
	}
	
	private void initialize() {
		// pack() below replaces this size with the preferred size computed in buildLayout.
		this.setBounds(0, 0, 600, 400);
		
		try {
			buildLayout();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sizes the window from the preferred size that buildLayout sets on contentPanel.
		this.pack();
		
		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
		
		// Each list gets its own renderer and mouse listener. The checked state lives in
		// CheckListItem, not in the JList selection model, and the confirm action reads it from
		// there.
		receivingModeList.setCellRenderer(new CheckListItemRenderer());
		receivingModeList.addMouseListener(new CheckListMouseListener());

		deliveryModeList.setCellRenderer(new CheckListItemRenderer());
		deliveryModeList.addMouseListener(new CheckListMouseListener());

		payModeList.setCellRenderer(new CheckListItemRenderer());
		payModeList.addMouseListener(new CheckListMouseListener());
	}
	
	private void buildLayout() throws Exception {
		this.setModal(true);
		
		this.setTitle(MessageFormat.format(
			DataModel.getDefault().getCaption("CONFIGURER_OF"),
				DataModel.getDefault().getCaption("SHOP_PROFIT_REPORT")
		));
		
		contentPanel = new JPanel();
		
		GridBagLayout gridLayout = new GridBagLayout();
			
		contentPanel.setLayout(gridLayout);
		
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		receivingModePanel = new JPanel();
		receivingModePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"),
					DataModel.getDefault().getCaption("WAREH_RMODE.RCV_MODE")
			), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null
		));
		receivingModePanel.setLayout(new BorderLayout());
		
		// Grid columns 0, 1 and 2 each have weight 1, so the three panels split the width evenly
		// and fill their cells.
		contentPanel.add(receivingModePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
		));
		
		receivingModeScroll = new JScrollPane();
		receivingModePanel.add(receivingModeScroll);

		receivingModeList = new JList();
		receivingModeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		receivingModeScroll.setViewportView(receivingModeList);
		
		// The preferred size scales with the list font and is shared by all three columns; a
		// 12-point font gives 480 by 360 pixels.
		contentPanel.setPreferredSize(new Dimension(40 * receivingModeList.getFont().getSize(), 30 * receivingModeList.getFont().getSize()));
		
		deliveryModePanel = new JPanel();
		deliveryModePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"),
					DataModel.getDefault().getCaption("WAREH_DMODE.DELIV_MODE")
			), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null
		));
		deliveryModePanel.setLayout(new BorderLayout());
		
		contentPanel.add(deliveryModePanel, new GridBagConstraints(1, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
		));
		
		deliveryModeScroll = new JScrollPane();
		deliveryModePanel.add(deliveryModeScroll);

		deliveryModeList = new JList();
		deliveryModeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		deliveryModeScroll.setViewportView(deliveryModeList);

		payModePanel = new JPanel();
		payModePanel.setBorder(new TitledBorder(null, MessageFormat.format(
			DataModel.getDefault().getCaption("LIST_OF"),
				DataModel.getDefault().getCaption("SHOP_PAY_MODE")
		), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		payModePanel.setLayout(new BorderLayout());
		
		contentPanel.add(payModePanel, new GridBagConstraints(2, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
		));
		
		payModeScroll = new JScrollPane();
		payModePanel.add(payModeScroll);

		payModeList = new JList();
		payModeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		payModeScroll.setViewportView(payModeList);
		
		buttonPanel = new JPanel();
		
		FlowLayout flowLayout = new FlowLayout();
		
		flowLayout.setAlignment(FlowLayout.RIGHT);
		
		buttonPanel.setLayout(flowLayout);
		
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		confirmButton = new JButton();
		
		// confirmAction and cancelAction are field initializers, which run before the constructor
		// body calls initialize, so both are already set at this point.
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

		/**
		 * Only visible panels contribute to the result. A hidden panel yields an empty list or an
		 * empty string.
		 */
		public void actionPerformed(ActionEvent e) {
			List<String> selectedReceivingModes = new ArrayList<String>();
			
			if (receivingModePanel.isVisible()) {
				ListModel model = receivingModeList.getModel();
				
				for (int i = 0; i < model.getSize(); i ++) {
					if (((CheckListItem)model.getElementAt(i)).isSelected()) {
						selectedReceivingModes.add(((CheckListItem)model.getElementAt(i)).getId());
					}
				}
			}
			
			List<String> selectedDeliveryModes = new ArrayList<String>();
			
			if (deliveryModePanel.isVisible()) {
				ListModel model = deliveryModeList.getModel();
				
				for (int i = 0; i < model.getSize(); i ++) {
					if (((CheckListItem)model.getElementAt(i)).isSelected()) {
						selectedDeliveryModes.add(((CheckListItem)model.getElementAt(i)).getId());
					}
				}
			}
			
			String selectedPayModes = "";
			
			if (payModePanel.isVisible()) {
				ListModel model = payModeList.getModel();
				
				for (int i = 0; i < model.getSize(); i ++) {
					if (((CheckListItem)model.getElementAt(i)).isSelected()) {
						// A separator goes before every code except the first, so codes X and Y
						// give "X;Y".
						if (selectedPayModes.length() > 0) selectedPayModes += ";";
						
						selectedPayModes += ((CheckListItem)model.getElementAt(i)).getId();
					}
				}
			}
			
			// The entry order (receiving, delivery, pay) is the order config's callers receive.
			resultValues = new Object[3];
			
			resultValues[0] = selectedReceivingModes;
			resultValues[1] = selectedDeliveryModes;
			resultValues[2] = selectedPayModes;
			
			dispose();
		}
	}
	
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Leaves resultValues null, which config returns as a cancellation.
			dispose();
		}
	}
	
	private JList			receivingModeList, deliveryModeList, payModeList;
	private JScrollPane		receivingModeScroll, deliveryModeScroll, payModeScroll;
	private JPanel			receivingModePanel, deliveryModePanel, payModePanel;
	private JButton			cancelButton;
	private JButton			confirmButton;
	private JPanel			buttonPanel;
	private JPanel			contentPanel;
	
	private ConfirmAction	confirmAction = new ConfirmAction();
	private CancelAction	cancelAction = new CancelAction();
	
	private Object[]		resultValues;
	
	/**
	 * Row model for all three lists: id is the code returned on confirm, name is the label shown,
	 * and selected is the check state, which starts false.
	 */
	public static class CheckListItem {
		
		public CheckListItem(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		private boolean selected = false;
		private String id;
		private String name;
	}
	
	class CheckListMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			JList list = (JList)e.getSource();
			
			// locationToIndex returns the nearest cell, so a press in the empty space below the
			// last row still toggles the last item.
			int index = list.locationToIndex(e.getPoint());
			
			// no cell under the click (empty list)
			if (index < 0) return;
			
			CheckListItem item = (CheckListItem) list.getModel().getElementAt(index);
			
			// Toggles the item on mouse press and repaints only that cell so the renderer redraws
			// its box.
			item.setSelected(! item.isSelected());
			
			Rectangle rect = list.getCellBounds(index, index);
			
			list.repaint(rect);
		};
	}
	
	private class CheckListItemRenderer extends JCheckBox implements ListCellRenderer {
		public CheckListItemRenderer() {
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			CheckListItem item = (CheckListItem)value;

			// The check mark comes from the item's flag; the isSelected argument from the list is
			// ignored, so list selection is not highlighted.
			setSelected(item.isSelected());

			setText(item.getName());

			setEnabled(true);
			
			return this;
		}
	}
}
