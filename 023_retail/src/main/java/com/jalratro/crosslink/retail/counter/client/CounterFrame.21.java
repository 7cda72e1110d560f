package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrepayDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysOtaApplySelectDialog;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame
    {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
        CounterFrame.class.getPackage().getName() + ".Res" );

    private StorageDataSet masterDataSet;

    private StorageDataSet billHeaderSet;

    private JTextField inputField2;

    private JButton actionButton;

    private JTextField inputField;

    private JCheckBoxMenuItem giftMenuItem;

    private JdbTextField counterField;

    private JdbButton itemLookupButton;

    private JCheckBoxMenuItem policyCheckBoxMenuItem;

    private JMenuItem menuItem;

    private JMenuItem anchorMenuItem;

    private JRadioButton returnRadio2;

    private JCheckBox autoPrintCheckBox;

    private JCheckBox applyCheckBox;

    private JCheckBox printCheckBox;

    private JCheckBox locLockedCheckBox;

    private JdbTextField discountTextField;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private BigDecimal shopId;

    private String counterMode = "SS";
    private boolean editable = true;
    private boolean ready = true;
    private String currentKey;
    private PatternedCodeTable codeTable = null;
    private String currentMode;
    private boolean keypadEnabled = false;

    private String exPayModes;

    private boolean multiSelect = false;

    private String reasonText = "";

    private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();

    private RecordSet counterRecordSet;

    private Record counterRecord;

    private Record sellerRecord;

    private String locPrefix;

    private RecordSet payModeRecords;

    private long timeOffset = 0;

    private CashDrawer cashDrawer = null;

    private ArrayList<String> keyList = new ArrayList<String>();

    /**
     * Custom editor for the seller number column. It opens the shop employee picker and returns
     * the chosen EMPL_NUM, or null when the user cancels or the counter check fails.
     */
    private class InputDataSetSellerNumColumnCustomEditListener implements
            ColumnCustomEditListener
        {
        public Variant customEdit(DataSet dataSet, Column column)
            {
            String locNum = counterField.getText().trim();
            // In "ML" mode a counter must be entered first, because the employee list is taken
            // from that counter's SHOP_ID; other modes use shopId.
            if (counterMode.equals("ML") && locNum.length() == 0)
                {
                JOptionPane.showMessageDialog(CounterFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), new Object[]
                            { DataModel.getDefault().getCaption("COUNTER") }),
                        CounterFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                counterField.requestFocusInWindow();

                return null;
                }

            // In "ML" mode the counter record is looked up again only when the typed number
            // differs from the cached record's SHOP_NUM, so repeated edits for the same counter
            // skip the search.
            if (counterMode.equals("ML") && (counterRecord == null ||
                    !counterRecord.getField("SHOP_NUM").getString().
                        equals(locNum)))
                {
                int i = -1;

                if (counterRecordSet != null)
                    {
                    i = counterRecordSet.locate(0, "SHOP_NUM", locNum, 0);

                    // retry with the counter number prefix prepended
                    if (i < 0)
                        {
                        // If the counter number is not found as typed, the search is retried with
                        // locPrefix prepended, so a short number can match a stored full number.
                        i = counterRecordSet.locate(0, "SHOP_NUM", locPrefix + locNum, 0);
                        }
                    }

                if (i < 0)
                    {
                    // Clears the cached counter so a later edit cannot keep a record that no
                    // longer matches the field.
                    counterRecord = null;

                    // Throwing makes the column edit fail and show the message, rather than
                    // handing back a null value.
                    throw new RuntimeException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                            new Object[]
                                {
                                DataModel.getDefault().getCaption("COUNTER"),
                                locNum
                                }));
                    }

                counterRecord = counterRecordSet.getRecord(i);
                }

            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("KEYPAD_ENABLED", Boolean.valueOf(keypadEnabled));

            RecordSet selection;
            if ((selection = ShopEmployeeSelectDialog.select(CounterFrame.this,
                    args, counterMode.equals("ML") ? counterRecord
                        .getField("SHOP_ID").getNumber() : shopId, null,
                    false, true)) != null)
                {
                // Only the first selected employee is kept; it is also cached in sellerRecord for
                // later use.
                sellerRecord = selection.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(sellerRecord.getField("EMPL_NUM").getString());

                return result;
                }
            else
                {
                return null;
                }
            }
        }

    private class LocNumInputFieldFocusListener extends FocusAdapter
        {
        public void focusGained(FocusEvent e)
            {
            discountTextField.selectAll();
            }
        }

    private class PrepayAction extends AbstractAction
        {
        PrepayAction()
            {
            super(DataModel.getDefault().getCaption("PREPAY"), null);
            putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/crosslink/retail/counter/client/resources/buttons/money.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PREPAY"));
            }

        public void actionPerformed(ActionEvent e)
            {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("EX_PAY_MODES", exPayModes);
            parameters.put("KEYPAD_ENABLED", Boolean.valueOf(keypadEnabled));

            // When prepay is cancelled or fails, the customer display is still refreshed, but
            // ADV_PAY_VAL and the totals are left unchanged.
            if (!DocPrepayDialog.prepay(CounterFrame.this, shopId, null, null,
                    parameters, payModeRecords, billHeaderSet))
                {
                refreshCustomerDisplay();

                return;
                }

            // The dialog returns the paid amount through the parameters map. A missing value is
            // stored as zero so the totals never see null.
            BigDecimal prepayValue = (BigDecimal)parameters.get("ADV_PAY_VAL");

            if (prepayValue == null)
                {
                prepayValue = BigDecimal.ZERO;
                }

            // The advance payment must be set before recalcTotals so the totals include it; the
            // inlets and action states then see the updated bill.
            masterDataSet.setBigDecimal("ADV_PAY_VAL", prepayValue);

            recalcTotals();

            runInlets("prepay");

            refreshActionStates();
            focusFirstEnabled();
            refreshCustomerDisplay();
            }
        }

    private class ProdCodeInputButtonActionListener implements ActionListener
        {
        public void actionPerformed(ActionEvent e)
            {
            HashMap<String, Object> parameters = null;
            String inputCode = inputField2.getText();

            // a trailing '/' hands the typed code over to the selection dialog
            if (inputCode.length() > 0 && inputCode
                    .charAt(inputCode.length() - 1) == '/')
                {
                parameters = new HashMap<String, Object>();
                parameters.put("INPUT_CODE", inputCode.substring(0, inputCode
                        .length() - 1));
                }

            String stkQuery = null;
            HashMap<String, Object> args = null;

            // An empty reasonText means a plain product search with no stock query. "ALL", in any
            // letter case, uses STOCK_EX without a stock condition; any other text is passed on as
            // STK_COND to STOCK.
            if (reasonText.length() > 0)
                {
                stkQuery = reasonText.equalsIgnoreCase("ALL") ? "STOCK_EX" : "STOCK";
                args = new HashMap<String, Object>();

                if (counterMode.equals("ML"))
                    {
                    // In "ML" mode the stock location is the selected counter's shop. If no
                    // counter is chosen yet, null is passed.
                    args.put("WAREH_ID", counterRecord == null ? null : counterRecord
                                .getField("SHOP_ID").getNumber());
                    }
                else
                    {
                    args.put("WAREH_ID", shopId);
                    }

                if (stkQuery.equals("STOCK"))
                    {
                    args.put("STK_COND", reasonText);
                    }
                }

            RecordSet selection;
            if ((selection = ProductSelectDialog.select(CounterFrame.this,
                    stkQuery, args, null, parameters, multiSelect,
                    (parameters != null ? true : false))) != null)
                {
                if (multiSelect)
                    {
                    ElementList list = new ElementList();

                    for (int i = 0; i < selection.recordCount(); i++)
                        {
                        list.add(selection.getRecord(i).getField("PROD_CODE")
                                .getString());
                        }

                    // With multi-select, all chosen codes are written into the field as one
                    // ElementList string.
                    inputField2.setText(list.toString());
                    }
                else
                    {
                    inputField2.setText(selection.getRecord(0)
                                .getField("PROD_CODE").getString());
                    }

                inputField2.requestFocusInWindow();
                }
            }
        }

    private class ProdCodeInputFieldFocusListener extends FocusAdapter
        {
        public void focusGained(FocusEvent e)
            {
            inputField2.selectAll();
            }
        }

    private class PrintSwitchAction extends AbstractAction
        {
        PrintSwitchAction()
            {
            super(DataModel.getDefault().getCaption("PRINT"), null);
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PRINT"));
            }

        /**
         * Keeps the check box and the menu item in step. A call from any other source, such as a
         * shortcut, flips both, and the menu item is set from the check box's old state.
         */
        public void actionPerformed(ActionEvent e)
            {
            if (e.getSource() == printCheckBox)
                {
                giftMenuItem.setSelected(printCheckBox.isSelected());
                }
            else if (e.getSource() == giftMenuItem)
                {
                printCheckBox.setSelected(giftMenuItem.isSelected());
                }
            else
                {
                giftMenuItem.setSelected(!printCheckBox.isSelected());
                printCheckBox.setSelected(!printCheckBox.isSelected());
                }

            runInlets("printSwitch");
            }
        }

    private class PolicySwitchAction extends AbstractAction
        {
        PolicySwitchAction()
            {
            super(DataModel.getDefault().getCaption("POLICY_PROMOTION"), null);
            putValue(Action.SHORT_DESCRIPTION, resourceBundle
                    .getString("ACT_B_POLICY_PROMOTION"));
            }

        public void actionPerformed(ActionEvent e)
            {
            if (e.getSource() == applyCheckBox)
                {
                policyCheckBoxMenuItem.setSelected(applyCheckBox.isSelected());
                }
            else if (e.getSource() == policyCheckBoxMenuItem)
                {
                applyCheckBox.setSelected(policyCheckBoxMenuItem.isSelected());
                }
            else
                {
                // Here both are flipped separately, so if they were out of step they stay out of
                // step.
                policyCheckBoxMenuItem.setSelected(!policyCheckBoxMenuItem
                        .isSelected());
                applyCheckBox.setSelected(!applyCheckBox.isSelected());
                }

            // Turning the policy off also clears the auto-print box. doClick is used so that box's
            // own action runs.
            if (!applyCheckBox.isSelected() && autoPrintCheckBox.isSelected())
                {
                autoPrintCheckBox.doClick();
                }

            // Gifting is available only when the policy is applied and returnRadio2 is selected.
            giftingSwitchAction.setEnabled(applyCheckBox.isSelected() &&
                    returnRadio2.isSelected());

            runInlets("policySwitch");
            }
        }

    private class LocLockedCheckItemListener implements ItemListener
        {
        public void itemStateChanged(ItemEvent e)
            {
            // The lock changes editing only when canCancel() is false; otherwise the field and
            // lookup button keep their state.
            if (!canCancel())
                {
                discountTextField.setEditable(!locLockedCheckBox.isSelected());
                itemLookupButton.setEnabled(!locLockedCheckBox.isSelected());
                }
            }
        }

    private class OpenCashDrawerAction extends AbstractAction
        {
        OpenCashDrawerAction()
            {
            super(resourceBundle.getString("ACT_OPEN_CASH_DRAWER"), null);
            putValue(Action.SHORT_DESCRIPTION, resourceBundle
                    .getString("ACT_B_OPEN_CASH_DRAWER"));
            }

        public void actionPerformed(ActionEvent ae)
            {
            // With no cash drawer configured the action does nothing. The inlets run only after
            // the drawer reports that it opened.
            if (cashDrawer != null)
                {
                if (!cashDrawer.open())
                    {
                    JOptionPane.showMessageDialog(CounterFrame.this,
                            resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
                            CounterFrame.this.getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    }
                else
                    {
                    runInlets("openCashDrawer");
                    }
                }
            }
        }

    private class OtaSelectAction extends AbstractAction
        {
        OtaSelectAction()
            {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "SELECT_OBJECT"), new Object[]
                        { DataModel.getDefault().getCaption("SYS_OTA") }), null);
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("AUTHORIZE"));
            }

        public void actionPerformed(ActionEvent e)
            {
            // Ignored while a background wire task is running, so an authorization cannot start
            // during one.
            if (!wireWorker.isIdle())
                {
                return;
                }

            ConditionTree tree = null;

            tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leaf1 = new ConditionLeafNode("OTA_STATUS",
                    22, "=");
            leaf1.setString("CK");
            tree.addChildLast(tree.getRoot(), leaf1);

            ConditionLeafNode leaf2 = new ConditionLeafNode("OTA_TYPE",
                    22, "=");
            leaf2.setString("RLB");
            tree.addChildLast(tree.getRoot(), leaf2);

            ConditionLeafNode leaf3 = new ConditionLeafNode("EXPD_TIME",
                    13, ">");
            // Corrects the local clock by timeOffset, so only applications that have not expired
            // by the adjusted time are listed.
            leaf3.setTimestamp(new Date(new Date().getTime() - timeOffset));
            tree.addChildLast(tree.getRoot(), leaf3);

            RecordSet selection;
            if ((selection = SysOtaApplySelectDialog.select(CounterFrame.this,
                    null, tree, false, true)) != null)
                {
                Record otaApply = selection.getRecord(0);

                try
                    {
                    RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession());

                    SysOtaApply sysOtaApplyStub = (SysOtaApply)rmiProxy
                            .newStub(SysOtaApply.class);

                    VariantHolder result = new VariantHolder();
                    // The chosen application is checked on the server for RETAIL_BILL_APPROVE
                    // before its approver is copied. A failed check shows the server's message and
                    // leaves the bill unchanged.
                    if (!sysOtaApplyStub.validate(otaApply.getField("OTA_ID")
                            .getNumber(), "RETAIL_BILL_APPROVE", Global.UNKNOWN_ID,
                            result))
                        {
                        throw new Exception((String)result.value);
                        }
                    }
                catch (Exception ex)
                    {
                    JOptionPane.showMessageDialog(CounterFrame.this, ex
                            .getMessage(), CounterFrame.this.getTitle(),
                            JOptionPane.ERROR_MESSAGE);

                    return;
                    }

                // These fields are written only after a successful check, so a rejected
                // application never marks the bill as approved.
                masterDataSet.setBigDecimal("OTA_ID", selection.getRecord(0)
                        .getField("OTA_ID").getNumber());
                masterDataSet.setBigDecimal("APVR_ID", selection.getRecord(0)
                        .getField("APVR_ID").getNumber());
                masterDataSet.setString("APVR_NUM", selection.getRecord(0)
                        .getField("APVR_NUM").getString());
                masterDataSet.setString("APVR_NAME", selection.getRecord(0)
                        .getField("APVR_NAME").getString());
                }

            focusFirstEnabled();
            }
        }

    private class OtaApplyAction extends AbstractAction
        {
        OtaApplyAction()
            {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "APPLY_FOR_OBJECT"), new Object[]
                        { DataModel.getDefault().getCaption("SYS_OTA") }), null);
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("APPLY_FOR"));
            }

        public void actionPerformed(ActionEvent e)
            {
            if (!wireWorker.isIdle())
                {
                return;
                }

            // Opens the authorization frame in "apply" mode for type "RLB", the same type the
            // selection filters on.
            Workbench.launchFunction("com.jalratro.workbench.security.client.SysOtaFrame",
                "apply", "RLB");
            }
        }

    /**
     * Tab order over a fixed list of components. Text fields are skipped unless editable, and
     * buttons and check boxes unless enabled, and in each case also when their parent is hidden.
     */
    private class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy
        {
        Vector<Component> components;

        public MyOwnFocusTraversalPolicy(Vector<Component> newComponents)
            {
            // Copies the given order, so later changes to the caller's vector do not change
            // traversal.
            components = new Vector<Component>(newComponents.size());
            components.addAll(newComponents);
            }

        public Component getComponentAfter(Container aContainer, Component aComponent)
            {
            // Wraps past the end back to index 0; a component not in the list gives indexOf -1, so
            // traversal starts at the first entry.
            int _idx = (components.indexOf(aComponent) + 1) % components.size();
            Component _com = components.get(_idx);

            if (_com instanceof JTextField)
                {
                if (((JTextField)_com).isEditable() &&
                        ((JTextField)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    // Recurses past a non-editable text field or a field whose parent is hidden.
                    // If every text field, button and check box in the list is unusable, this
                    // never stops and overflows the stack.
                    return getComponentAfter(aContainer, _com);
                    }
                }
            else if (_com instanceof JButton)
                {
                if (((JButton)_com).isEnabled() &&
                        ((JButton)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    return getComponentAfter(aContainer, _com);
                    }
                }
            else if (_com instanceof JCheckBox)
                {
                if (((JCheckBox)_com).isEnabled() &&
                        ((JCheckBox)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    return getComponentAfter(aContainer, _com);
                    }
                }
            else
                {
                // Components of any other type are returned without checking whether they are
                // enabled or visible.
                return _com;
                }
            }

        public Component getComponentBefore(Container aContainer, Component aComponent)
            {
            // A component not in the list gives -2 here, so components.get throws instead of
            // wrapping; only an indexOf of 0 wraps to the last entry.
            int _idx = components.indexOf(aComponent) - 1;

            if (_idx < 0)
                {
                _idx = components.size() - 1;
                }

            Component _com = components.get(_idx);

            if (_com instanceof JTextField)
                {
                if (((JTextField)_com).isEditable() &&
                        ((JTextField)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    // Skips backwards the same way as getComponentAfter, with the same endless
                    // recursion when no listed component is usable.
                    return getComponentBefore(aContainer, _com);
                    }
                }
            else if (_com instanceof JButton)
                {
                if (((JButton)_com).isEnabled() &&
                        ((JButton)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    return getComponentBefore(aContainer, _com);
                    }
                }
            else if (_com instanceof JCheckBox)
                {
                if (((JCheckBox)_com).isEnabled() &&
                        ((JCheckBox)_com).getParent().isVisible())
                    {
                    return _com;
                    }
                else
                    {
                    return getComponentBefore(aContainer, _com);
                    }
                }
            else
                {
                return _com;
                }
            }

        public Component getDefaultComponent(Container aContainer)
            {
            return components.get(0);
            }

        public Component getLastComponent(Container aContainer)
            {
            return components.lastElement();
            }

        public Component getFirstComponent(Container aContainer)
            {
            return components.get(0);
            }
        }
    }
