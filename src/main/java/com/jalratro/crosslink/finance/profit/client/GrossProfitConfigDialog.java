/*
 * Shows a modal dialog with two check lists, receiving modes and delivery modes, and returns the
 * codes the user checks. The static config method finds an owner window and fills each list from
 * its DataSet. Rows are preselected from a system parameter or a built-in default, then config
 * blocks in setVisible until the dialog closes. Each row is a CheckListItem whose own flag, not
 * the JList selection, holds the tick; CheckListItemRenderer draws that flag and
 * CheckListMouseListener flips it. ConfirmAction gathers the checked codes into the result field
 * that config returns, while cancelling or closing leaves it null.
 */
package com.jalratro.crosslink.finance.profit.client;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.logistics.types.DeliveryMode;
import com.jalratro.crosslink.logistics.types.ReceivingMode;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;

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

//毛利配置弹出框
public class GrossProfitConfigDialog extends JDialog {


    /**
     * Closes the dialog without touching result, so config returns the null it set before showing.
     */
    private class CancelAction extends AbstractAction {

        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    /**
     * One list row: the code returned on confirm, the text shown, and a tick flag kept apart from
     * the JList selection model so clicks toggle rows independently.
     */
    private static class CheckListItem {

        /**
         * Starts unticked; config sets it when the row's code is in the preselected list.
         */
        private boolean selected = false;  //处理选中状态的逻辑
        private String id;
        private String name;

        //輔助初始化
        public CheckListItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        //选中状态设置
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean newValue) {
            selected = newValue;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Draws every cell with this one reused check box, taking tick and text from the
     * CheckListItem; the list's own isSelected and focus arguments are ignored, so selection
     * highlighting never shows.
     */
    private class CheckListItemRenderer extends JCheckBox
            implements ListCellRenderer {

        public CheckListItemRenderer() {
        }

        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            CheckListItem item = (CheckListItem) value;
            setSelected(item.isSelected());
            setText(item.getName());
            setEnabled(true);
            return this;
        }
    }

    /**
     * Toggles the item under the pointer on each press, letting users tick several rows without
     * modifier keys.
     */
    private class CheckListMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            JList list = (JList) e.getSource();
            int index = list.locationToIndex(e.getPoint());
            // locationToIndex gives -1 when the list has no rows, so there is nothing to toggle.
            if (index < 0) {
                return;
            }
            CheckListItem item =
                    (CheckListItem) list.getModel().getElementAt(index);
            item.setSelected(!item.isSelected());
            // The tick lives in the item, so the list model fires no change event; repainting just
            // that cell's bounds redraws the flipped box.
            list.repaint(list.getCellBounds(index, index));
        }
    }

    /**
     * Builds result as two lists of codes, receiving first and delivery second, each in list
     * order.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ArrayList receivingModeIds = new ArrayList();
            // A hidden panel means config got null data for that side, so that side contributes an
            // empty list.
            if (receivingModePanel.isVisible()) {
                ListModel receivingModeModel = receivingModeList.getModel();
                for (int i = 0; i < receivingModeModel.getSize(); i++) {
                    if (((CheckListItem) receivingModeModel.getElementAt(i)).isSelected()) {
                        receivingModeIds.add(
                                ((CheckListItem) receivingModeModel.getElementAt(i)).getId());
                    }
                }
            }

            ArrayList deliveryModeIds = new ArrayList();
            if (deliveryModePanel.isVisible()) {
                ListModel deliveryModeModel = deliveryModeList.getModel();
                for (int i = 0; i < deliveryModeModel.getSize(); i++) {
                    if (((CheckListItem) deliveryModeModel.getElementAt(i)).isSelected()) {
                        deliveryModeIds.add(
                                ((CheckListItem) deliveryModeModel.getElementAt(i)).getId());
                    }
                }
            }
            // Result is set only here, which is how config tells a confirm from a cancel; ticking
            // two receiving rows and no delivery rows gives {[r1, r2], []}.
            result = new Object[2];
            result[0] = receivingModeIds;
            result[1] = deliveryModeIds;

            // Disposing hides the modal dialog, which lets the setVisible call in config return.
            dispose();
        }
    }

    private javax.swing.JList deliveryModeList;
    private javax.swing.JList receivingModeList;
    private javax.swing.JScrollPane deliveryModeScrollPane;
    private javax.swing.JScrollPane receivingModeScrollPane;
    private javax.swing.JPanel deliveryModePanel;
    private javax.swing.JPanel receivingModePanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton confirmButton;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel contentPanel;
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();

    /**
     * Null until confirmed; config reads it after the modal dialog closes.
     */
    private Object[] result;

    /**
     * Returns null on cancel or close, otherwise a two-element array of ArrayLists of ticked
     * codes. A null DataSet hides that side's panel; an empty DataSet keeps the panel but leaves
     * its list empty.
     */
    public static Object[] config(Component invoker,
                                  DataSet receivingModeData,
                                  DataSet deliveryModeData) {
//获取invoker的框，从下往上，依次进行new or cast
        Component ancestor = invoker.getParent();
        // Walks up from the invoker's parent to the nearest JFrame or JDialog to give the modal
        // dialog an owner; if none is found, an ownerless dialog is built instead.
        while (ancestor != null && !(ancestor instanceof JFrame)
                && !(ancestor instanceof JDialog)) {
            ancestor = ancestor.getParent();
        }
        GrossProfitConfigDialog dialog = null;
        if (ancestor != null) {
            if (ancestor instanceof JFrame) {
                dialog = new GrossProfitConfigDialog((JFrame) ancestor);
            } else if (ancestor instanceof JDialog) {
                dialog = new GrossProfitConfigDialog((JDialog) ancestor);
            }
        }
        if (dialog == null) {
            dialog = new GrossProfitConfigDialog();
        }

        // Centres the dialog over the invoker rather than over its owner.
        dialog.setLocationRelativeTo(invoker);
        // Cleared before showing so that any close other than confirm yields null.
        dialog.result = null;

        //Load receivingMode
        if (receivingModeData == null) {
            dialog.receivingModePanel.setVisible(false);
        } else if (!receivingModeData.isEmpty()) {
            DefaultListModel receivingModeListModel = new DefaultListModel();
            dialog.receivingModeList.setModel(receivingModeListModel);

            // A non-empty parameter overrides the built-in profit modes; for example "A;B" splits
            // into [A, B], so rows coded A or B start ticked and all others unticked.
            String receivingModes = SysParameterHelper.getValue(
                    "PROFIT_RELATED_RECEIVING_MODES");
            String[] receivingModeArr = ReceivingMode.PROFIT_MODES;
            if (receivingModes.length() > 0) {
                receivingModeArr = receivingModes.split(";");
            }

            // first() followed by a do-while reads each row once; the isEmpty check above keeps
            // this loop from building an item out of an empty set.
            receivingModeData.first();
            do {
                CheckListItem item = new CheckListItem(
                        receivingModeData.getString("CODE"),
                        receivingModeData.getString("DESCRIPTION"));
                receivingModeListModel.addElement(item);

                // Stops at the first matching code, since one match is enough to tick the item.
                for (int i = 0; i < receivingModeArr.length; i++) {
                    if (receivingModeData.getString("CODE")
                            .equals(receivingModeArr[i])) {
                        item.setSelected(true);
                        break;
                    }
                }
            } while (receivingModeData.next());

        }

        //Load deliveryMode
        if (deliveryModeData == null) {
            dialog.deliveryModePanel.setVisible(false);
        } else if (!deliveryModeData.isEmpty()) {
            DefaultListModel deliveryModeListModel = new DefaultListModel();
            dialog.deliveryModeList.setModel(deliveryModeListModel);

            // Same override rule as for receiving modes, using the delivery parameter and
            // DeliveryMode.PROFIT_MODES as the fallback.
            String deliveryModes = SysParameterHelper.getValue(
                    "PROFIT_RELATED_DELIVERY_MODES");
            String[] deliveryModeArr = DeliveryMode.PROFIT_MODES;
            if (deliveryModes.length() > 0) {
                deliveryModeArr = deliveryModes.split(";");
            }

            deliveryModeData.first();
            do {
                CheckListItem item = new CheckListItem(
                        deliveryModeData.getString("CODE"),
                        deliveryModeData.getString("DESCRIPTION"));
                deliveryModeListModel.addElement(item);

                // Scans every configured code; a match only ever sets the flag to true, so the
                // outcome is the same as stopping at the first hit.
                for (int i = 0; i < deliveryModeArr.length; i++) {
                    if (deliveryModeData.getString("CODE")
                            .equals(deliveryModeArr[i])) {
                        item.setSelected(true);
                    }
                }
            } while (deliveryModeData.next());
        }
        // Blocks here, since the dialog is modal, until confirm or cancel disposes it.
        dialog.setVisible(true);
        return dialog.result;
    }

    public GrossProfitConfigDialog() {
        initialize();
    }

    public GrossProfitConfigDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    public GrossProfitConfigDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Shared by all three constructors: builds the components, then sizes the dialog and wires up
     * both lists.
     */
    private void initialize() {
        // pack below replaces this size with the preferred one, which comes from the content
        // panel's font-based size.
        setBounds(0, 0, 600, 400);
        try {
            // An exception here is printed rather than thrown, so construction carries on.
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();

// Register help key

        HelpManager.getDefault().registerHelpKey(getRootPane(),
                this.getClass().getName());

        // Must follow initComponents, which creates both lists; each list gets its own renderer
        // and listener instance.
        receivingModeList.setCellRenderer(new CheckListItemRenderer());
        receivingModeList.addMouseListener(new CheckListMouseListener());
        deliveryModeList.setCellRenderer(new CheckListItemRenderer());
        deliveryModeList.addMouseListener(new CheckListMouseListener());
    }

    //Content面板的设置
    private void initComponents() throws Exception {
        // Modal, so the setVisible call in config waits for the user.
        setModal(true);
        setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("CONFIGURER_OF"),
                DataModel.getDefault().getCaption("GRS_PF")));

        contentPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        contentPanel.setLayout(gridBagLayout);
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        receivingModePanel = new JPanel();
        receivingModePanel.setBorder(new TitledBorder(null,
                MessageFormat.format(
                DataModel.getDefault().getCaption("LIST_OF"),
                DataModel.getDefault().getCaption(
                "WAREH_RMODE.RCV_MODE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        receivingModePanel.setLayout(new BorderLayout());
        // Receiving panel goes in grid column 0 and delivery in column 1; equal weights of 1.0
        // split the width evenly and let both grow with the dialog.
        contentPanel.add(receivingModePanel, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        receivingModeScrollPane = new JScrollPane();
        receivingModePanel.add(receivingModeScrollPane);
        receivingModeList = new JList();
        // Multiple selection is enabled, but the returned codes come from the CheckListItem flags,
        // not from this selection.
        receivingModeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        receivingModeScrollPane.setViewportView(receivingModeList);
        // Sized from the list font: a 12-point font gives 480 by 360 pixels, which pack then
        // applies to the dialog.
        contentPanel.setPreferredSize(new Dimension(receivingModeList.getFont().getSize() * 40,
                receivingModeList.getFont().getSize() * 30));

        deliveryModePanel = new JPanel();
        deliveryModePanel.setBorder(new TitledBorder(null,
                MessageFormat.format(
                DataModel.getDefault().getCaption("LIST_OF"),
                DataModel.getDefault().getCaption(
                "WAREH_DMODE.DELIV_MODE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        deliveryModePanel.setLayout(new BorderLayout());
        contentPanel.add(deliveryModePanel, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        deliveryModeScrollPane = new JScrollPane();
        deliveryModePanel.add(deliveryModeScrollPane);
        deliveryModeList = new JList();
        deliveryModeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        deliveryModeScrollPane.setViewportView(deliveryModeList);

        buttonPanel = new JPanel();
        FlowLayout flowLayout2 = new FlowLayout();
        flowLayout2.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(flowLayout2);
        // Buttons sit right-aligned along the bottom, below the two lists.
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        confirmButton = new JButton();
        // The actions supply both the button captions and their behaviour.
        confirmButton.setAction(confirmAction);
        buttonPanel.add(confirmButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton);

    }

}
