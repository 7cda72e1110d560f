package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrepayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.customer.config.client.CustomerIifDefinitionHelper;
import com.jalratro.crosslink.customer.document.client.CmaSimpleSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.pricing.promotion.client.RetailPromotionPolicyUtil;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.crosslink.retail.assistant.client.CounterPriceDialog;
import com.jalratro.crosslink.retail.assistant.client.CounterSellerChangeDialog;
import com.jalratro.crosslink.retail.assistant.client.CounterSgInputDialog;
import com.jalratro.crosslink.retail.assistant.client.CounterValueAdjustDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.config.intf.SysFunction;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.device.CashDrawerFactory;
import com.jalratro.workbench.device.CustomerDisplayFactory;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.panelbase.PropertyListDialog;
import com.jalratro.workbench.security.client.SysOtaApplySelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.ElementList;
import com.jalratro.workbench.util.Readme;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.sql.Time;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Retail counter function window.
 */
public class CounterFrame extends FunctionFrame {
    // Widgets the layout code builds and uses; their declarations were missing.
    private StorageDataSet avlTppDataSet;
    private StorageDataSet tppStatusDataSet;
    private StorageDataSet tppProdClsDataSet;
    private StorageDataSet inputDataSet;
    private JPanel toolBarPanel;
    private JToolBar toolBar;
    private JButton settleButton;
    private JButton resetButton;
    private JButton functionButton;
    private JPopupMenu functionPopupMenu;
    private JMenuItem settleMenuItem;
    private JMenuItem prepayMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem discardBillMenuItem;
    private JMenuItem reverseMenuItem;
    private JMenuItem reprintMenuItem;
    private JMenuItem reprintLastMenuItem;
    private JMenuItem custReadMenuItem;
    private JMenuItem detailValueAdjustMenuItem;
    private JMenuItem detailSellerChangeMenuItem;
    private JMenuItem totalValueAdjustMenuItem;
    private JCheckBoxMenuItem vipCheckBoxMenuItem;
    private JPanel toolBarFillerPanel;
    private JPanel overviewPanel;
    private JLabel shopNumLabel;
    private JTextField shopNumField;
    private JLabel shopNameLabel;
    private JTextField shopNameField;
    private JLabel fsclDateLabel;
    private JTextField fsclDateField;
    private JPanel overviewFillerPanel;
    private JButton deleteDetailButton;
    private JButton clearDetailButton;
    private TableScrollPane detailScrollPane;
    private JPanel tppPanel;
    private JScrollPane tppScrollPane;
    private JTextArea tppTextArea;
    private JPanel customerPanel;
    private JLabel customerLabel1;
    private JTextField customerField1;
    private JLabel customerLabel2;
    private JTextField customerField2;
    private JLabel customerLabel3;
    private JTextField customerField3;
    private JPanel customerFillerPanel;
    private JPanel summaryPanel;
    private JLabel ttlQtyLabel;
    private JdbTextField ttlQtyField;
    private JLabel ttlLstValLabel;
    private JdbTextField ttlLstValField;
    private JLabel ttlVipDiscValLabel;
    private JdbTextField ttlVipDiscValField;
    private JLabel ttlSglDiscValLabel;
    private JdbTextField ttlSglDiscValField;
    private JLabel ttlWhlDiscValLabel;
    private JdbTextField ttlWhlDiscValField;
    private JPanel summaryFillerPanel;
    private JPanel paymentPanel;
    private JdbTextField ttlPayValField;
    private JLabel advPayValLabel;
    private JdbTextField advPayValField;
    private JPanel paymentSpacerPanel;
    private JLabel ddtPayValLabel;
    private JdbTextField ddtPayValField;
    private JPanel paymentFillerPanel;
    private JPanel businessPanel;
    private JRadioButton returningRadio;
    private JPanel businessFillerPanel;
    private JCheckBox vipCheckBox;
    private JCheckBox policyCheckBox;
    private JPanel inputSidePanel;
    private JPanel rlbAttrPanel;
    private JLabel rlbAttr1Label;
    private JdbComboBox rlbAttr1ComboBox;
    private JPanel rlbAttrSpacerPanel;
    private JLabel rlbAttr2Label;
    private JdbComboBox rlbAttr2ComboBox;
    private JPanel counterInputPanel;
    private JLabel counterNumLabel;
    private JdbTextField counterNumInputField;
    private JdbButton counterNumButton;
    private JdbTextField counterNameField;
    private JPanel locInputPanel;
    private JLabel locNumLabel;
    private JdbTextField locNumInputField;
    private JdbButton locNumButton;
    private JPanel sellerInputPanel;
    private JLabel sellerNumLabel;
    private JdbTextField sellerNumInputField;
    private JdbButton sellerNumButton;
    private JdbTextField sellerNameField;
    private JPanel rlbDtlAttrPanel;
    private JLabel rlbDtlAttr1Label;
    private JComboBox<Object> rlbDtlAttr1ComboBox;
    private JPanel rlbDtlAttrSpacerPanel;
    private JLabel rlbDtlAttr2Label;
    private JComboBox<Object> rlbDtlAttr2ComboBox;
    private JPanel bksModeInputPanel;
    private JLabel bksModeLabel;
    private JComboBox<Object> bksModeInputComboBox;
    private JPanel prodCodeInputPanel;
    private JLabel prodCodeLabel;
    private JTextField prodCodeInputField;
    private JButton prodCodeInputButton;
    private JPanel inputFillerPanel;
    private JPanel copyrightPanel;
    private JLabel copyrightLabel;

    /**
     * Closes by firing an internal frame event rather than disposing directly, so the close goes
     * through the frame's own event handling.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // The event id is passed as it stands; this action adds no closing logic of its own.
            CounterFrame.this.fireInternalFrameEvent(25550);
        }
    }

    private class CopyrightLabelMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            UIHelper.openWebsite(Readme.PRODUCT_WEBSITE);
        }
    }

    private class CounterLockedCheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // The lock checkbox drives these fields only when the frame is not in modify mode.
            if (!canModify()) {
                counterField.setEditable(!counterCheck.isSelected());
                cardButton.setEnabled(!counterCheck.isSelected());
            }
        }
    }

    private class CounterNumInputFieldFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent event) {
            counterField.selectAll();
        }
    }

    private class CustomerCsLogAction extends AbstractAction {
        CustomerCsLogAction() {
            super(DataModel.getDefault().getCaption("CUSTOMER_CONSUMPTION_LOG"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CUSTOMER_CONSUMPTION_LOG"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Missing IDs are sent as empty values, e.g. "CUST_ID=;OWNER_ID=".
            Workbench.launchFunction("com.jalratro.crosslink.customer.bill.client.CustomerCsLogFrame", "show",
                    "CUST_ID=" + (masterDataSet.isNull("CUST_ID") ? "" : masterDataSet.getBigDecimal("CUST_ID").toPlainString()) + ';' + "OWNER_ID="
                            + (masterDataSet.isNull("CUST_OWNER_ID") ? "" : masterDataSet.getBigDecimal("CUST_OWNER_ID").toPlainString()));
        }
    }

    /**
     * Shows the function popup menu below the action button.
     */
    private class FunctionAction extends AbstractAction {
        FunctionAction() {
            super(DataModel.getDefault().getCaption("FUNCTION"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/functions.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FUNCTION"));
        }

        /**
         * Passing the button's height as the y offset places the popup just below the action
         * button, not over it.
         */
        public void actionPerformed(ActionEvent e) {
            CounterFrame.this.functionMenu2.show(actionButton, 0, actionButton.getHeight());
        }
    }

    private class GiftingSwitchAction extends AbstractAction {
        GiftingSwitchAction() {
            super(DataModel.getDefault().getCaption("PRESENT"), null);
            this
                    .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                            "PRESENT"));
        }

        public void actionPerformed(ActionEvent e) {
            // The checkbox and the menu item mirror each other; a source that is neither, such as a key
            // binding, toggles both.
            if (e.getSource() == giftingCheckBox) {
                giftingCheckBoxMenuItem.setSelected(giftingCheckBox.isSelected());
            } else if (e.getSource() == giftingCheckBoxMenuItem) {
                giftingCheckBox
                        .setSelected(giftingCheckBoxMenuItem.isSelected());
            } else {
                giftingCheckBoxMenuItem
                        .setSelected(!giftingCheckBoxMenuItem.isSelected());
                giftingCheckBox.setSelected(!giftingCheckBox.isSelected());
            }
            runInlets("giftingSwitch");
        }
    }

    private class HelpAction extends AbstractAction {
        HelpAction() {
            super(DataModel.getDefault().getCaption("HELP"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/help.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HELP"));
        }

        public void actionPerformed(ActionEvent e) {
            // Uses the runtime class name, so a subclass of this frame gets its own help topic
            // rather than this one.
            HelpManager.getDefault().showTopic(CounterFrame.this.getClass().getName());
        }
    }

    /**
     * Reprints the bill whose number is held in billNum, reloading it before the print inlets run.
     */
    private class ReprintLastAction extends AbstractAction {
        ReprintLastAction() {
            super(DataModel.getDefault().getCaption("REPRINT_LAST"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, CounterFrame.resourceBundle.getString("ACT_B_REPRINT_LAST"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores the key or click while background work is running, so a reprint cannot start
            // against a half-loaded or changing bill.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            // The bill must be loaded before the inlets run, because they work on whatever bill is
            // current.
            CounterFrame.this.loadBill(CounterFrame.this.billNum);
            CounterFrame.this.runInlets("reprintLast");
        }
    }

    private class ReprintAction
extends AbstractAction {
ReprintAction() {
 super(DataModel.getDefault().getCaption("REPRINT"),null);
 putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REPRINT"));
}

public void actionPerformed(ActionEvent e) {
    if (!wireWorker.isIdle()) {
        return;
    }
    ConditionTree ct = new ConditionTree();
    ct.setRoot(new ConditionJointNode("AND"));
    // Restricts the selection to bills whose EFFECTIVE field equals "T".
    ConditionLeafNode cln = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
    cln.setString("T");
    ct.addChildLast(ct.getRoot(), cln);
    HashMap dlgProperties = new HashMap();
    dlgProperties.put("KEYPAD_ENABLED", Boolean.valueOf(keypadEnabled));
    dlgProperties.put("DFLT_SHOP_ID",shopId);
    dlgProperties.put("SHOP_RANGE","S");
    RecordSet mappedFieldValues = null;
    RecordSet resultSet;
    if ( (resultSet = RetailBillSelectDialog.select(
            CounterFrame.this,
            dlgProperties,
            ct,
            false,true)) !=
            null) {
        // Only the first selected record is used; the dialog returns null when nothing is chosen.
        String rlbNum = resultSet.getRecord(0).getField("RLB_NUM").
                                        getString();
        loadBill(rlbNum);
        runInlets("reprint");
    }
}
}

    private class OpenCashDrawerAction extends AbstractAction {
        OpenCashDrawerAction() {
            super(CounterFrame.resourceBundle.getString("ACT_OPEN_CASH_DRAWER"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, CounterFrame.resourceBundle.getString("ACT_B_OPEN_CASH_DRAWER"));
        }

        /**
         * Does nothing at all when no cash drawer is configured; the user gets no message in that
         * case.
         */
        public void actionPerformed(ActionEvent e) {
            if (CounterFrame.this.cashDrawer != null) {
                // A failed open shows an error dialog (message type 0) and skips the inlets, so
                // "openCashDrawer" inlets run only after a successful open.
                if (!CounterFrame.this.cashDrawer.open()) {
                    JOptionPane.showMessageDialog(CounterFrame.this, CounterFrame.resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"), CounterFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                } else {
                    CounterFrame.this.runInlets("openCashDrawer");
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
                    RecordFieldFormat.STRING, "=");
            leaf1.setString("CK");
            tree.addChildLast(tree.getRoot(), leaf1);

            ConditionLeafNode leaf2 = new ConditionLeafNode("OTA_TYPE",
                    RecordFieldFormat.STRING, "=");
            leaf2.setString("RLB");
            tree.addChildLast(tree.getRoot(), leaf2);

            ConditionLeafNode leaf3 = new ConditionLeafNode("EXPD_TIME",
                    RecordFieldFormat.TIMESTAMP, ">");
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

                    SysOtaApply sysOtaApplyStub = rmiProxy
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

    private class HomeAction extends AbstractAction {
        HomeAction() {
            super(DataModel.getDefault().getCaption("HOME"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
        }

        public void actionPerformed(ActionEvent e) {
            // Same idle guard as the other actions; moving focus during background work could let
            // input reach a field that is about to be reset.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            CounterFrame.this.focusFirstEnabled();
        }
    }

    private class EnterEventKeyAdapter extends KeyAdapter {
        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                Component current = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager().getFocusOwner();

                // Move the focus to the next usable component in the focus order
                int i = focusOrder.indexOf(current) + 1;
                for (; i < focusOrder.size(); i++) {
                    Component next = focusOrder.get(i);
                    // Hidden, disabled and read-only text fields are skipped.
                    if (next.isShowing()
                            && next.isEnabled()
                            && (!(next instanceof JTextField) || ((JTextField) next)
                                    .isEditable())) {
                        next.requestFocusInWindow();
                        break;
                    }
                }

                // When no later component can take focus, focus wraps to inputField2.
                if (i == focusOrder.size()) {
                    inputField2.requestFocusInWindow();
                }
            }
        }
    }

    /**
     * Resets the counter, asking first when a reset confirmation is configured.
     */
    private class ResetAction extends AbstractAction {
        ResetAction() {
            super(DataModel.getDefault().getCaption("RESET"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/reset.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET"));
        }

        public void actionPerformed(ActionEvent e) {
            // Reset is refused while background work runs, so a half-finished operation cannot be
            // cleared under it.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            // When confirmReset is false the order resets with no prompt. Otherwise the dialog is
            // yes/no (option type 0) with a question icon (message type 3), and only a result of
            // 0, the yes answer, goes on to reset.
            if (!CounterFrame.this.confirmReset || JOptionPane.showConfirmDialog(CounterFrame.this, CounterFrame.resourceBundle.getString("MSG_RESET_PROMPT"), CounterFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                // The order is cleared before the "reset" inlets run, so inlets see the empty
                // order.
                CounterFrame.this.resetOrder();

                CounterFrame.this.runInlets("reset");
            }
        }
    }

    // 恢复挂起的零售单
    private class ResumeAction
extends AbstractAction {
ResumeAction() {
 super(DataModel.getDefault().getCaption("RESUME"),null);
 putValue(Action.SMALL_ICON,
                    new ImageIcon (this.getClass().getClassLoader().
                                                 getResource("com/jalratro/workbench/" +
                                                                         "resources/buttons/resume.png")));
 putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RESUME"));
}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A request is already in flight through the wire worker, so the action does nothing instead
            // of loading a bill over the one being worked on.
            if (!wireWorker.isIdle())
            {
                return;
            }

            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode conditionLeafNode1 = new ConditionLeafNode(
                    "DOC_DATE", RecordFieldFormat.DATE, "=");

            // The date is shifted back by timeOffset, so "today" follows the same offset the frame
            // keeps, not the raw local clock.
            conditionLeafNode1.setDate(new Date((new Date()).getTime()
                                                                                    - timeOffset));
            conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode1);

            ConditionLeafNode conditionLeafNode2 = new ConditionLeafNode(
                    "PROGRESS", RecordFieldFormat.STRING, "=");

            conditionLeafNode2.setString("PG");
            conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode2);

            // The operator condition is added only when filterByOperator is false, so with the flag set
            // every operator's suspended bills are listed.
            if (!filterByOperator)
            {
                ConditionLeafNode conditionLeafNode3 = new ConditionLeafNode(
                        "OPR_ID", RecordFieldFormat.NUMBER, "=");

                conditionLeafNode3.setNumber((BigDecimal) Consumer
                        .getDefaultConsumer()
                        .getEnv("USER_ID"));
                conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode3);
            }

            HashMap map = new HashMap();
            map.put("KEYPAD_ENABLED", keypadEnabled);
            map.put("DFLT_SHOP_ID", shopId);
            map.put("SHOP_RANGE", "S");

            RecordSet recordSet = RetailBillSelectDialog.select(CounterFrame.this,
                    map, conditionTree, false, true);

            // A null result means the dialog was closed without a choice; only the first selected record
            // is resumed.
            if (recordSet != null)
            {
                String rlbNum = recordSet.getRecord(0).getField("RLB_NUM")
                                                 .getString();
                RetailBill remoteBill = (new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()))
                    .newStub(RetailBill.class);
                VariantHolder resultSetListHolder = new VariantHolder();
                VariantHolder remarkHolder = new VariantHolder();

                // The bill is fetched as seven record sets, read back by position below: 0 master, 1
                // detail, 2 payment, 3 UID, 4 detail set, 5 attributes, 6 TPP lines.
                resultSetListHolder.value = new RecordSet[]
                    {new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet()};

                Object[] parameters =
                    {shopId, rlbNum};

                try
                {
                    if (!remoteBill.get(parameters, resultSetListHolder, remarkHolder))
                    {
                        throw new Exception((String) remarkHolder.value);
                    }

                    RecordSet billRecordSet = ((RecordSet[]) resultSetListHolder.value)[0];
                    BigDecimal apvrId = billRecordSet.getRecord(0).getField("APVR_ID")
                            .getNumber();
                    Boolean apvReqd = BoolStr.getBoolean(billRecordSet.getRecord(0).getField("APV_REQD").getString());
                    String apvrPswd = null;

                    // Re-approval is asked only when the bill needs approval and OTA_ID is empty. If the
                    // stored approver is the current user, the session password is reused. Otherwise another
                    // user must sign in, and cancelling that dialog stops the resume.
                    if (apvReqd && billRecordSet.getRecord(0).getField("OTA_ID").isNull())
                    {
                        if (apvrId.compareTo((BigDecimal) Consumer.getDefaultConsumer()
                                                                 .getEnv("USER_ID")) == 0)
                        {
                            apvrPswd = (String) Consumer.getDefaultConsumer().getEnv(
                                    "USER_PASSWORD");
                        }
                        else
                        {
                            Record identity = null;

                            if ((identity = SysUserValidateDialog.validate(
                                            CounterFrame.this)) == null)
                            {
                                throw new Exception(
                                        resourceBundle.getString("MSG_RLB_MUST_BE_REAPPROVED_WHEN_RESUMED"));
                            }

                            apvrId = identity.getField("USER_ID").getNumber();
                            apvrPswd = identity.getField("USER_PSWD").getString();
                        }
                    }

                    // Any pending edit on the master set is dropped before the resumed bill is loaded over
                    // it.
                    masterDataSet.cancel();

                    DataSetHelper.loadFromRecordSet(masterDataSet,
                                                                                    billRecordSet);
                    DataSetHelper.loadFromRecordSet(detailDataSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[1]);
                    DataSetHelper.loadFromRecordSet(payDataSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[2]);
                    DataSetHelper.loadFromRecordSet(uidDataSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[3]);
                    DataSetHelper.loadFromRecordSet(detailSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[4]);
                    DataSetHelper.loadFromRecordSet(attributeDataSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[5]);
                    DataSetHelper.loadFromRecordSet(rlbTppDataSet,
                                                                                    ((RecordSet[]) resultSetListHolder.value)[6]);
          
                    // The approver chosen above is written after the load, because the load would overwrite
                    // it.
                    if(apvReqd)
                    {
                        masterDataSet.setBigDecimal("APVR_ID", apvrId);
                        masterDataSet.setString("APVR_PSWD", apvrPswd);
                    }

                    // The detail lines are copied out and the live sets cleared, so reloadLines can rebuild
                    // them in order (with promotions) rather than keep the raw server rows.
                    RecordSet tempdetailSet1 = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailDataSet, tempdetailSet1,
                                                                                true, null);
                    RecordSet tempdetailSet2 = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailSet, tempdetailSet2, true,
                                                                                null);
                    detailDataSet.deleteAllRows();
                    uidDataSet.deleteAllRows();
                    detailSet.deleteAllRows();
                    rlbTppDataSet.deleteAllRows();
                    promotionDataSet2.empty();

                    // 行号为负的付款行移入预付款数据集（行号取正），并累计其金额
                    BigDecimal advPayVal = BigDecimal.ZERO;

                    // Payment rows with a negative LINE_NUM are advance payments. They move to billHeaderSet
                    // with the sign flipped, for example -2 becomes 2, and their PAY_VAL amounts are summed.
                    // deleteRow already moves to the next row, so next() is called only when no row is
                    // removed.
                    payDataSet.first();

                    while (payDataSet.inBounds())
                    {
                        if (payDataSet.getBigDecimal("LINE_NUM").intValue() < 0)
                        {
                            advPayVal = advPayVal.add(payDataSet.getBigDecimal("PAY_VAL"));
                            billHeaderSet.insertRow(false);
                            payDataSet.copyTo(billHeaderSet);
                            billHeaderSet.setBigDecimal("LINE_NUM",
                                                                                    payDataSet.getBigDecimal("LINE_NUM").negate());
                            billHeaderSet.post();
                            payDataSet.deleteRow();
                        }
                        else
                        {
                            payDataSet.next();
                        }
                    }

                    payDataSet.first();

                    // ADV_PAY_VAL is written only when the sum is not zero, so a bill with no advance rows
                    // keeps its loaded value.
                    if (advPayVal.compareTo(BigDecimal.ZERO) != 0)
                    {
                        masterDataSet.setBigDecimal("ADV_PAY_VAL", advPayVal);
                    }

                    // The customer is treated as attached only when both CUST_ID and CUST_OWNER_ID are
                    // present; the menu item and the check box are kept in step either way.
                    if (!masterDataSet.isNull("CUST_ID") && !masterDataSet.isNull("CUST_OWNER_ID"))
                    {
                        loadCustomer();
                        customerMenuItem.setSelected(true);
                        customerCheckBox.setSelected(true);
                    }
                    else
                    {
                        customerMenuItem.setSelected(false);
                        customerCheckBox.setSelected(false);
                    }

                    // The counter mode comes from RLB_KIND and the linked bill numbers: for "S", a
                    // BK_RLB_NUM means delivery of a booking, a SL_RLB_NUM means a return against a sale,
                    // and neither means a plain sale or return.
                    if (masterDataSet.getString("RLB_KIND").equals(
                            "S"))
                    {
                        if (!masterDataSet.isNull("BK_RLB_NUM"))
                        {
                            deliveryRadio.setSelected(true);
                            deliveringRadioMenuItem.setSelected(deliveryRadio.isSelected());
                            billType = "DL";

                            String bkRlbNum = masterDataSet.getString("BK_RLB_NUM");

                            // Only the header of the booking bill is needed, so just the first slot holds a set
                            // to fill.
                            resultSetListHolder.value = new RecordSet[]
                                {new TransientRecordSet(), null, null, null};

                            parameters = new Object[]
                                {shopId, bkRlbNum};

                            if (!remoteBill.get(parameters, resultSetListHolder,
                                                                    remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            BigDecimal ttlPayVal = ((RecordSet[]) resultSetListHolder.
                                                                            value)[0].getRecord(0).getField(
                                    "TTL_PAY_VAL").getNumber();

                            // The advance payment is the booking's effective deposit, worked out from its total
                            // paid value, and it replaces any ADV_PAY_VAL summed above.
                            advancePayVal = getEffectiveDeposit(bkRlbNum, ttlPayVal);
                            masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

                            resultSetListHolder.value = new TransientRecordSet();

                            if (!remoteBill.listDeliverable(parameters,
                                                                                            resultSetListHolder, remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            deliverableItems = (RecordSet) resultSetListHolder.value;
                        }
                        else if (masterDataSet.isNull("SL_RLB_NUM"))
                        {
                            // With no linked bill, a last detail line with a negative QTY marks a free return;
                            // otherwise, including when there are no lines, the bill resumes as a sale.
                            if (tempdetailSet1.recordCount() > 0
                                    && tempdetailSet1.getRecord(tempdetailSet1.recordCount() - 1).
                                    getField("QTY").getNumber().compareTo(BigDecimal.ZERO) < 0)
                            {
                                returnRadio.setSelected(true);
                                returnMenuItem.setSelected(returnRadio.isSelected());
                                billType = "RT";
                            }
                            else
                            {
                                returnRadio2.setSelected(true);
                                sellingMenuItem.setSelected(returnRadio2.isSelected());
                                billType = "SL";
                            }
                        }
                        else
                        {
                            returnRadio.setSelected(true);
                            returnMenuItem.setSelected(returnRadio.isSelected());
                            billType = "RT";

                            resultSetListHolder.value = new RecordSet[]
                                {new TransientRecordSet(), null, null, null};

                            String slRlbNum = masterDataSet.getString("SL_RLB_NUM");

                            // The original sale is looked up in its own shop (SL_SHOP_ID), not the counter's
                            // shop, and the same parameters are used to list returnable items.
                            parameters = new Object[]
                                {
                                masterDataSet.getBigDecimal("SL_SHOP_ID"), slRlbNum};

                            if (!remoteBill.get(parameters, resultSetListHolder,
                                                                    remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            resultSetListHolder.value = new TransientRecordSet();

                            if (!remoteBill.listReturnable(
                                    parameters, resultSetListHolder, remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            deliverableItems = (RecordSet) resultSetListHolder.value;
                        }
                    }
                    else if (masterDataSet.getString("RLB_KIND").equals(
                            "B"))
                    {
                        if (!masterDataSet.isNull("BK_RLB_NUM"))
                        {
                            cashRadio.setSelected(true);
                            sellingModeItem.setSelected(cashRadio.isSelected());
                            billType = "UB";

                            String bkRlbNum = masterDataSet.getString("BK_RLB_NUM");

                            resultSetListHolder.value = new RecordSet[]
                                {new TransientRecordSet(), null, null, null};

                            parameters = new Object[]
                                {shopId, bkRlbNum};

                            if (!remoteBill.get(parameters, resultSetListHolder,
                                                                    remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            BigDecimal ttlPayVal = ((RecordSet[]) resultSetListHolder.
                                                                            value)[0].getRecord(0).getField(
                                    "TTL_PAY_VAL").getNumber();

                            advancePayVal = getEffectiveDeposit(bkRlbNum, ttlPayVal);
                            masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

                            resultSetListHolder.value = new TransientRecordSet();

                            if (!remoteBill.listDeliverable(parameters,
                                                                                            resultSetListHolder, remarkHolder))
                            {
                                throw new Exception((String) remarkHolder.value);
                            }

                            deliverableItems = (RecordSet) resultSetListHolder.value;

                            // The sign flip changes the records in deliverableItems themselves, so anything
                            // reading them later sees negative amounts.
                            for (int i = 0; i < deliverableItems.recordCount(); i++)
                            {
                                deliverableItems.getRecord(i).getField("QTY").setNumber(
                                    deliverableItems.getRecord(i).getField("QTY").getNumber()
                                    .negate());
                                deliverableItems.getRecord(i).getField("VAL").setNumber(
                                    deliverableItems.getRecord(i).getField("VAL").getNumber()
                                    .negate());
                            }
                        }
                        else
                        {
                            bookingRadio.setSelected(true);
                            bookingMenuItem.setSelected(bookingRadio.isSelected());
                            billType = "BK";
                        }
                    }

                    // When the bill is tied to a customer order, the order's delivery and contact fields are
                    // copied into the master record. CUST_NAME and REMARKS go to CUO_-prefixed columns so
                    // the bill's own columns are kept. A field is skipped when either side lacks it.
                    if (!masterDataSet.isNull("CUO_NUM"))
                    {
                        CustomerOrder remoteCustomerOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                newStub(CustomerOrder.class);
                        VariantHolder cuoHolder = new VariantHolder();

                        cuoHolder.value = new TransientRecordSet[]
                                {new TransientRecordSet(), null};

                        if (!remoteCustomerOrder.get(
                                masterDataSet.getString("CUO_NUM"), cuoHolder, remarkHolder))
                        {
                            throw new Exception((String) remarkHolder.value);
                        }

                        currentOrder = ((RecordSet[]) cuoHolder.value)[0].getRecord(0);

                        String[] targetNames = "RCC_ID;CUO_NUM;REQD_DATE;EXPD_DATE;DELIV_WAY;RTN_WAY;FCH_UNIT_ID;FCH_SHOP_ID;FWDR_ID;CUST_PSTD;CUST_PVN;CUST_CTY;CUST_DIST;CUST_ADDR;CUST_COM;CUST_NAME;CUST_TEL_NUM;CUST_MBL_NUM;STL_WAY;CIV_REQD;CIV_TITLE;CIV_CNT;FREE_PSTG;FREIGHT;SLR_MSG;BYR_MSG;REMARKS".split(";");
                        String targetName;

                        for (int i = 0; i < targetNames.length; i++)
                        {
                            targetName = targetNames[i];
                            if (targetName.equals("CUST_NAME")
                                    || targetName.equals("REMARKS"))
                            {
                                targetName = "CUO_" + targetName;
                            }

                            if (masterDataSet.hasColumn(targetName) != null
                                    && currentOrder.getField(targetNames[i]) != null)
                            {
                                Variant v = new Variant();
                                DataSetHelper.loadValueFromField(0, v,
                                    currentOrder.getField(targetNames[i]));
                                masterDataSet.setVariant(targetName, v);
                            }
                        }
                    }

                    // The mode panel is hidden for cash mode, and for booking when "ST" is the only mode in
                    // the list, since there is nothing to pick then.
                    if (bksModePanel.isVisible() 
                            && (cashRadio.isSelected() 
                                    || bookingRadio.isSelected() && bksModeList.contains("ST") && bksModeList.size() == 1))
                    {
                        bksModePanel.setVisible(false);
                    }
          
                    // The lines are rebuilt from the saved copies before totals, inlet hooks and the
                    // customer display run, as each of those reads the reloaded lines.
                    reloadLines(tempdetailSet1, tempdetailSet2, false);
                    recalcTotals();
                    runInlets("resume");
                    refreshCustomerDisplay();

                }
                catch (Exception ex)
                {
                    // Every failure, including a refused re-approval, reaches the caller as an unchecked
                    // exception carrying only the message; the data sets may already be partly replaced by
                    // then.
                    throw new RuntimeException(ex.getMessage());
                }
            }
        }


}

    private class HintSwitchAction extends AbstractAction {
        HintSwitchAction() {
            super(DataModel.getDefault().getCaption("PROMPT"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
        }

        /**
         * Reads the check box after Swing has already toggled it, so the panel's visibility always
         * matches the box's new state.
         */
        public void actionPerformed(ActionEvent e) {

            CounterFrame.this.hintPanel.setVisible(CounterFrame.this.hintCheckBox.isSelected());

            // Inlets run after the visibility change and can rely on the panel already being shown
            // or hidden.
            CounterFrame.this.runInlets("hintSwitch");
        }
    }

    /**
     * Action instances are created in declaration order while the frame is being built. Their
     * constructors read captions, the resource bundle and icon resources, so all of these must be
     * available before the frame can be constructed.
     */
    private CloseAction closeAction = new CloseAction();

    // Actions

    private FunctionAction functionAction = new FunctionAction();

    private HelpAction helpAction = new HelpAction();

    // Function Action
    private SettleAction settleAction = new SettleAction();

    private PrepayAction prepayAction = new PrepayAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private DiscardAction discardAction = new DiscardAction();

    private ReverseAction reverseAction = new ReverseAction();

    private ReprintAction reprintAction = new ReprintAction();

    private ReprintLastAction reprintLastAction = new ReprintLastAction();

    private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();

    private ReadCustomerAction readCustomerAction = new ReadCustomerAction();

    private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();

    private HomeAction homeAction = new HomeAction();

    private DetailPriceAction detailPriceAction = new DetailPriceAction();

    private TotalValueAction totalValueAction = new TotalValueAction();

    private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();

    private DetailSellerChangeAction detailSellerChangeAction = new DetailSellerChangeAction();

    private TotalValueAdjustAction totalValueAdjustAction = new TotalValueAdjustAction();

    private RemarkAction remarkAction = new RemarkAction();

    private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();

    private ResetAction resetAction = new ResetAction();

    private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();

    private ClearDetailAction clearDetailAction = new ClearDetailAction();

    private SellingAction sellingAction = new SellingAction();

    private ReturningAction returningAction = new ReturningAction();

    private BookingAction bookingAction = new BookingAction();

    private DeliveringAction deliveringAction = new DeliveringAction();

    private UnbookingAction unbookingAction = new UnbookingAction();

    private PrintSwitchAction printSwitchAction = new PrintSwitchAction();

    private VipSwitchAction vipSwitchAction = new VipSwitchAction();

    private PolicySwitchAction policySwitchAction = new PolicySwitchAction();

    private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();

    private HintSwitchAction hintSwitchAction = new HintSwitchAction();

    private PromotionPolicyAction promotionPolicyAction = new PromotionPolicyAction();

    private ActivatePolicyAction activatePolicyAction = new ActivatePolicyAction();

    private OtaApplyAction otaApplyAction = new OtaApplyAction();

    private OtaSelectAction otaSelectAction = new OtaSelectAction();

    private CustomerCsLogAction customerCsLogAction = new CustomerCsLogAction();

    private CustomerOrderAction customerOrderAction = new CustomerOrderAction();

    private BusinessStatusAction businessStatusAction = new BusinessStatusAction();

    private StorageDataSet discountSet;

    private StorageDataSet paymentSet;

    private StorageDataSet bksModeDataSet;

    private StorageDataSet cashierSet;

    private StorageDataSet colorDataSet;

    // Data Model
    private StorageDataSet payDataSet;

    private StorageDataSet billHeaderSet;

    private StorageDataSet uidDataSet;

    private StorageDataSet detailSet;

    private StorageDataSet detailDataSet;

    private StorageDataSet masterDataSet;

    private class DetailRemarkAction extends AbstractAction {
    DetailRemarkAction() {
        super(resourceBundle.getString("ACT_DETAIL_REMARK"), null);
        putValue(Action.SHORT_DESCRIPTION, resourceBundle
                .getString("ACT_B_DETAIL_REMARK"));
    }

    public void actionPerformed(ActionEvent e) {
        if (!wireWorker.isIdle()) {
            return;
        }

        Object dummy = null;

        HashMap row = new HashMap();
        row.put("REMARKS", detailDataSet.getString("REMARKS"));
        row.put("RLB_DTL_ATTR_1", detailDataSet.getString("RLB_DTL_ATTR_1"));
        row.put("RLB_DTL_ATTR_2", detailDataSet.getString("RLB_DTL_ATTR_2"));

        HashMap rst = RetailDetailRemarksInputDialog.input(CounterFrame.this,
                null, row);
        if (rst != null) {

            detailDataSet.setString("REMARKS", (String) rst.get("REMARKS"));
            detailDataSet.setString("RLB_DTL_ATTR_1", (String) rst
                    .get("RLB_DTL_ATTR_1"));
            detailDataSet.setString("RLB_DTL_ATTR_2", (String) rst
                    .get("RLB_DTL_ATTR_2"));

            runInlets("detailRemark");
        }
    }
}

    private StorageDataSet payModeDataSet;

    private StorageDataSet currencyDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet brandDataSet;

    private StorageDataSet rlbTppDataSet;

    private StorageDataSet attributeDataSet; // attribute set

    private StorageDataSet attr1DataSet;

    private StorageDataSet attr2DataSet;

    private StorageDataSet detailAttr1DataSet;

    private StorageDataSet bookingSet;

    private JLabel markDateDiffLabel;

    // Components

    private JPanel mainPanel;

    private JPanel statusPanel;

    private JdbTextField customerCodeField;

    //UI
    private JLabel counterLabel;

    private JPanel bkRlbNumPanel;

    private JPanel leftPanel;

    private JPanel refNonePanel;

    private JPanel cardContainer;

    private JRadioButtonMenuItem sellingModeItem;

    private JRadioButtonMenuItem deliveringRadioMenuItem;

    private JRadioButton cashRadio;

    private JRadioButton deliveryRadio;

    private JRadioButtonMenuItem bookingMenuItem;

    private JRadioButton bookingRadio;

    private JCheckBox sellerLockedCheckBox;

    private JMenu functionMenu;

    private JMenuItem editHomeMenuItem;

    private JdbTextField bkRlbNumField;

    private JLabel barcodeLabel;

    private JCheckBox hintCheckBox;

    private JPanel promptFillerPanel;

    private JLabel hintLabel;

    private JMenuItem functionMenuItem;

    private JButton customerButton;

    private JButton cancelButton;

    private JButton clearButton2;

    private JPanel hintPanel;

    private KeypadPanel keypadPanel;

    private JdbTextField quantityField;

    private JLabel quantityLabel;

    private JLabel amountLabel;

    private JCheckBox optionCheckBox1;

    private JCheckBox locLockedCheckBox;

    private JCheckBox counterCheck;

    private JdbTextField priceField;

    private JPanel remarkPanel;

    private ButtonGroup modeGroup = new ButtonGroup();

    private JRadioButtonMenuItem returnMenuItem;

    private JRadioButtonMenuItem sellingMenuItem;

    private JCheckBoxMenuItem giftingCheckBoxMenuItem;

    private JCheckBoxMenuItem policyCheckBoxMenuItem;

    private JCheckBoxMenuItem giftMenuItem;

    private JMenu businessMenu;

    private JMenu statusMenu;

    private JMenu editMenu;

    private JMenuItem clearDetailMenuItem;

    private JMenuItem menuItem;

    private JMenuItem altMenuItem;

    private JLabel rowLabel;

    private JMenuItem resetMenuItem;

    private JMenuItem anchorMenuItem;

    private JMenuItem popupMenuItem;

    private JMenuItem activatePolicyMenuItem;

    private JMenuItem otaApplyMenuItem;

    private JMenuItem discardMenuItem;

    private JMenuItem csLogMenuItem;

    private JMenuItem cancelMenuItem;

    private JMenuItem detailRemarkMenuItem;

    private JMenuItem readCustomerMenuItem;

    private JMenuItem clearCustomerMenuItem;

    private JMenuItem detailPriceMenuItem;

    private JMenuItem totalValueMenuItem;

    private JMenuItem remarkMenuItem;

    private JMenuItem deleteDetailMenuItem;

    private JMenuItem sellingMenuItem2;

    private JMenuItem returningMenuItem;

    private JMenuItem bookingMenuItem2;

    private JMenuItem deliveringMenuItem;

    private JMenuItem unbookingMenuItem;

    private JMenuItem activatePolicyMenuItem2;

    private JMenuItem promotionPolicyMenuItem;

    private JMenuItem customerLogMenuItem;

    private JMenuItem customerOrderMenuItem;

    private JMenuItem businessStatusMenuItem;

    private JPanel buttonRow;

    private JPanel sellerPanel;

    private JPanel counterPanel;

    private JPanel bksModePanel2;

    private JLabel totalLabel;

    private JPopupMenu functionMenu2;

    private JCheckBox giftingCheckBox;

    private ButtonGroup printGroup = new ButtonGroup();
    // The five business mode radio buttons; their group was never declared.
    private ButtonGroup businessGroup = new ButtonGroup();

    private JPanel bksModePanel;

    private JLabel summaryLabel;

    private JPanel formPanel;

    private JPanel lowerPanel;

    private JButton clearButton;

    private JTextField inputField2;

    private void calculateLineValues() {
        String brandId = detailDataSet.getString("BRAND_ID");
        BigDecimal qty = detailDataSet.getBigDecimal("QTY");
        BigDecimal unitPrice = detailDataSet.getBigDecimal("UNIT_PRICE");
        // FNL_PRICE and ORG_FNL_PRICE are per-unit prices; each value is price times QTY, e.g. 12.50 x
        // 3 = 37.50.
        BigDecimal finalVal = detailDataSet.getBigDecimal("FNL_PRICE").multiply(qty);
        BigDecimal lstVal = unitPrice.multiply(qty);
        BigDecimal orgVal = detailDataSet.getBigDecimal("ORG_FNL_PRICE").
                multiply(qty);
        BigDecimal vipVal;
        BigDecimal sglVal;
        BigDecimal whlVal;
        // When a tier rate equals the original rate, the tier value reuses ORG_VAL instead of
        // recomputing from UNIT_PRICE, so the tier stays tied to the fetched final price rather than
        // unit price times rate.
        if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
                getBigDecimal("VIP_DISC_RATE")) == 0) {
            vipVal = orgVal;
        }
        else {
            vipVal = unitPrice.multiply(detailDataSet.getBigDecimal("VIP_DISC_RATE")).
                    multiply(qty);
        }
        if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
                getBigDecimal("SGL_DISC_RATE")) == 0) {
            sglVal = orgVal;
        }
        else {
            sglVal = unitPrice.multiply(detailDataSet.getBigDecimal("SGL_DISC_RATE")).
                    multiply(qty);
        }
        if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
                getBigDecimal("WHL_DISC_RATE")) == 0) {
            whlVal = orgVal;
        }
        else {
            whlVal = unitPrice.multiply(detailDataSet.getBigDecimal("WHL_DISC_RATE")).
                    multiply(qty);
        }
        // Only VAL goes through the configured round unit; the other values get a fixed two-place
        // half-up scale below, so VAL may differ from them in scale and rounding.
        if (roundUnit != null) {
            finalVal = roundUnit.round(finalVal);
        }
        detailDataSet.setBigDecimal("LST_VAL", lstVal.setScale(2, BigDecimal.ROUND_HALF_UP));
        detailDataSet.setBigDecimal("ORG_VAL", orgVal.setScale(2, BigDecimal.ROUND_HALF_UP));
        detailDataSet.setBigDecimal("VIP_VAL", vipVal.setScale(2, BigDecimal.ROUND_HALF_UP));
        detailDataSet.setBigDecimal("SGL_VAL", sglVal.setScale(2, BigDecimal.ROUND_HALF_UP));
        detailDataSet.setBigDecimal("WHL_VAL", whlVal.setScale(2, BigDecimal.ROUND_HALF_UP));
        // VAL is stored as rounded (or unscaled when no round unit is set), not forced to two places.
        detailDataSet.setBigDecimal("VAL", finalVal);

        // MAIN_BRAND_ID is filled only once per line; an empty string is stored when the brand record
        // has no such field, so the lookup is not repeated on later recalculations.
        if (detailDataSet.isNull("MAIN_BRAND_ID") && brandId.length() > 0) {
            String mainBrandId = "";
            Record brandRecord = BrandHelper.getByBrandId(brandId);
            if (brandRecord.getField("MAIN_BRAND_ID") != null) {
                mainBrandId = brandRecord.getField("MAIN_BRAND_ID").getString();
            }
            detailDataSet.setString("MAIN_BRAND_ID", mainBrandId);
        }
        if (detailDataSet.isNull("SHOP_BRAND_ID")) {
            // Defaults to the shop's brand; in ML mode a line's own counter may override it.
            String shopBrandId = shopRecord.getField("BRAND_ID").getString();
            if (counterMode.equals("ML")) {
                BigDecimal counterId = detailDataSet.getBigDecimal("COUNTER_ID");
                Record shopRec = shopRecord;
                // In ML mode each line carries its own COUNTER_ID; when it differs from the shop record,
                // the counter list supplies the record, and an unknown counter keeps the shop record.
                if (shopRec == null ||
                        shopRec.getField("SHOP_ID").getNumber().compareTo(counterId) != 0) {
                    int idx = counterRecordSet.locate(0, "SHOP_ID", counterId, 0);
                    if (idx >= 0){
                        shopRec = counterRecordSet.getRecord(idx);
                    }
                }
                // A counter with an empty BRAND_ID does not override the default shop brand.
                if (shopRec != null && shopRec.getField("BRAND_ID").getString().length() > 0) {
                    shopBrandId = shopRec.getField("BRAND_ID").getString();
                }
            }
            detailDataSet.setString("SHOP_BRAND_ID", shopBrandId);
        }
        // Posts the row, so callers that set fields after this must post again.
        detailDataSet.post();
    }

    /**
     * Asks the server whether the customer is eligible for the marketing activity; both a refusal
     * and a transport failure surface as a RuntimeException carrying the server message, which may
     * be null on transport failure.
     */
    private boolean validateCustomer(BigDecimal custId, BigDecimal mktId,
                                                                     BigDecimal grpId, String code) {
        CustomerMarketingActivity activity = new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(CustomerMarketingActivity.
                class);

        VariantHolder result = new VariantHolder();
        VariantHolder message = new VariantHolder();

        try {
            if (!activity.validateCustomer(custId, mktId, grpId, code, result,
                                                                         message)) {
                throw new Exception( (String) message.value);
            }
            return (Boolean) result.value;
        }
        catch (Exception e) {
            throw new RuntimeException( (String) message.value);
        }
    }

    /**
     * Asks the server for the deposit that applies to this shop and pay mode; depositBase is not
     * passed on. A refusal is thrown with the server message.
     */
    private BigDecimal getEffectiveDeposit(String payMode, BigDecimal depositBase) throws
            Exception {
        RetailBill bill = new RMIProxy(Consumer.
                                                                                                getDefaultConsumer().
                                                                                                getSession()).
                newStub(RetailBill.class);

        VariantHolder result = new VariantHolder();
        VariantHolder message = new VariantHolder();

        if (!bill.calculateEffectiveDeposit(new Object[] {shopId, payMode}, result, message)) {
            throw new Exception( (String) message.value);
        }
        return (BigDecimal) result.value;
    }

    private JLabel remarkLabel;

    private JdbButton searchButton;

    private JdbTextField sellerField;

    private JLabel sellerLabel;

    private JdbButton itemLookupButton;

    private JdbTextField discountTextField;

    private JLabel infoLabel;

    private JLabel discountTextLabel;

    private JdbButton cardButton;

    private JdbTextField counterField;

    private JLabel cardLabel;

    private JdbTextField changeField;

    private JdbTextField discountField;

    private JLabel discountLabel;

    private JdbTextField taxField;

    private JLabel taxLabel;

    private JdbTextField shippingField;

    private JLabel shippingLabel;

    private JdbTextField couponField;

    private JLabel couponLabel;

    private JdbTextField pointField;

    private JLabel pointLabel;

    private JdbTextField tipField;

    private JLabel tipLabel;

    private JTextField inputField;

    private JLabel custGradeLabel;

    private JLabel inputLabel;

    private JTextField custNumField;

    private JLabel custNumLabel;

    private JTextField cardNoField;

    private JLabel cardNoLabel;

    private JCheckBox autoPrintCheckBox;

    private JCheckBox applyCheckBox;

    private JCheckBox printCheckBox;

    private JRadioButton returnRadio;

    private JRadioButton sellingRadio;

    private JRadioButton returnRadio2;

    private JPanel inputPanel;

    private JLabel vendorLabel;

    private JPanel bottomPanel;

    private JPanel scrollHolder;

    private JLabel infoLabel2;

    private JPanel payPanel;

    private JPanel searchPanel;

    private JPanel custPanel;

    private JPanel bizPanel;

    private JdbTable detailTable;

    private TableScrollPane detailScroll;

    private JButton addButton;

    private JButton printButton;

    private JToolBar detailToolBar;

    private JPanel detailPanel;

    private JTextField dateField;

    private JLabel noteLabel;

    private JTextField codeField;

    private JTextField nameField;

    private JLabel nameLabel;

    private JPanel memoPanel;

    private JButton actionButton;

    private JButton deleteButton;

    private JButton closeButton2;

    private JButton closeButton;

    private JPanel gridPanel;

    private JToolBar mainToolBar;

    private JPanel logPanel;

    private JTextArea descriptionArea;

    private JScrollPane logScroll;

    private JPanel bodyPanel;

    private JMenuItem customerMenuItem;

    private JCheckBox customerCheckBox;

    private StorageDataSet counterSet;

    private JdbTextField dateField2;

    private JdbTextField orderNoField;

    private StorageDataSet promotionDataSet;

    private StorageDataSet promotionDataSet2;

    private StorageDataSet groupSet;

    private JLabel accountLabel;

    private JdbTextField accountField;

    private JPanel accountPanel;

    private JPanel attrPanel;

    private JPanel northPanel;

    private JPanel westPanel;

    private JPanel eastPanel;

    private JPanel billAttrPanel;

    private JLabel billAttrLabel1;

    private JdbComboBox billAttrCombo1;

    private JPanel billAttrPanel2;

    private JLabel billAttrLabel2;

    private JdbComboBox billAttrCombo2;

    private JPanel channelRow;

    private JLabel channelLabel;

    private JComboBox attr1Combo;

    private JPanel southArea;

    private JLabel detailAttrLabel2;

    private JComboBox attr2Combo;

    private JLabel levelLabel;

    private JComboBox statusCombo;

    /**
     * Its isIdle check is the guard the actions use to ignore input while a background task is
     * running.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Starts true and marks that the frame has not yet been opened.
     */
    private boolean firstOpen = true;

    private BigDecimal shopId;

    /** 会计期间 */
    private Date fsclDate;

    private String shopNum;

    private String shopName;

    private Date fiscalLimitDate;

    private String billNum;

    /**
     * Prints the bill unless a click listener is installed, which then replaces the print. For
     * booking bills it then looks for the matching effective sale bill and loads it.
     */
    private void printBill() {
        try {
            if (clickListener == null) {
                // Works on a cloned view so rows can be dropped for the printout.
                DataSet set = payDataSet.cloneDataSetView();

                // A negative total marks a refund; payments with the opposite sign to the bill are treated
                // as change.
                Boolean isRefund = masterDataSet.getBigDecimal("TTL_VAL").compareTo(
                        BigDecimal.ZERO) < 0;
                BigDecimal change = BigDecimal.ZERO;
                set.first();
                while (set.inBounds()) {
                    // Deleting a row moves the cursor to the following row, so next() is called only when
                    // nothing was deleted.
                    if (!isRefund && set.getBigDecimal("PAY_VAL").compareTo(BigDecimal.ZERO) < 0 ||
                            isRefund && set.getBigDecimal("PAY_VAL").compareTo(BigDecimal.ZERO) > 0) {
                        // Change is the negated sum of opposite-sign payments, e.g. a payment of -20.00 on a
                        // sale gives change 20.00.
                        change = change.add(set.getBigDecimal("PAY_VAL").negate());
                        set.deleteRow();
                    }
                    else {
                        set.next();
                    }
                }
                masterDataSet.setBigDecimal("CHANGE", change);

                java.util.Map<String,Object> parameters = new HashMap<String,Object> ();

                parameters = Report.buildParametersFromRow(masterDataSet, null); //加入主表
                parameters.put("PAY", Report.buildReportDataSet(payDataSet)); //加入明细表

                // The discount printed is the list-value total minus the bill total, e.g. 300.00 - 255.00
                // = 45.00.
                parameters.put("DISC_VAL", detailDataSet.getBigDecimal("LST_VAL_ADD_UP").subtract(masterDataSet.getBigDecimal("TTL_VAL")));

                String formatFile = SysParameterHelper.getValue(
                        "COUNTER_RETAIL_BILL_FORMAT_FILE");
                // An empty system parameter falls back to the bundled report layout.
                if (formatFile.length() == 0) {
                    formatFile =
                    "com/jalratro/crosslink/retail/counter/client/reports/CustomerRetailBill.jrxml";
                }

                new Report(formatFile,
                                     (HashMap<String, Object>) parameters,
                                     detailDataSet).print(false);
            }
            else {
                clickListener.actionPerformed(null);
            }

            if (masterDataSet.getString("RLB_KIND").equals("B")) {
                // Only one booking mode, ST, with booking selected, counts as all-ST outright; with
                // several modes any line in ST mode is enough.
                boolean allSt = bookingRadio.isSelected() && bksModeList.contains("ST") && bksModeList.size() == 1;
                if (!allSt && bksModeList.size() > 1) {
                    Variant variant = new Variant();
                    for (int idx = 0; idx < detailDataSet.getRowCount(); idx++) {
                        detailDataSet.getVariant("BKS_MODE", idx, variant);
                        if (!variant.isNull() && variant.getString().equals("ST")) {
                            allSt = true;
                            break;
                        }
                    }
                }
                if (allSt) {
                    // Filters for effective sale bills (kind S) booked against this bill number.
                    ConditionTree tree = new ConditionTree();
                    tree.setRoot(new ConditionJointNode("AND"));
                    ConditionLeafNode cln = new ConditionLeafNode("RLB_KIND",
                            RecordFieldFormat.STRING,
                            "=");
                    cln.setString("S");
                    tree.addChildLast(tree.getRoot(), cln);
                    cln = new ConditionLeafNode("BK_RLB_NUM", RecordFieldFormat.STRING, "=");
                    cln.setString(billNum);
                    tree.addChildLast(tree.getRoot(), cln);
                    cln = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
                    cln.setString("T");
                    tree.addChildLast(tree.getRoot(), cln);

                    HashMap map = new HashMap();
                    map.put("filter", tree);
                    VariantHolder result = new VariantHolder();
                    VariantHolder reportBillSet = new VariantHolder();
                    reportBillSet.value = new TransientRecordSet();
                    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class).list(map, reportBillSet, result)) {
                        throw new RemoteException( (String) result.value);
                    }
                    final RecordSet lines = (RecordSet)reportBillSet.value;
                    // Only the first matching sale bill is loaded; loading is deferred to the event thread
                    // so the print finishes first.
                    if (lines.recordCount() >= 1) {
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run() {
                                loadBill(lines.getRecord(0).getField("RLB_NUM").
                                                 getString());
                            }
                        });
                    }
                }
            }
        }
        catch (Throwable t) {
            // Any failure, including a server refusal, is shown as an error dialog rather than thrown.
            JOptionPane.showMessageDialog(this, t.getMessage(), getTitle(),
                                                                        JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Zeroes the line totals of the master before the lines are replayed; recalcTotals sets them
     * again from the lines. The payment figures are kept, since recalcTotals compares the new
     * amount due with the old one.
     */
    private void resetSummary() {
        for (String column : new String[] {"TTL_QTY", "TTL_VAL", "TTL_LST_VAL", "TTL_COM_DISC_VAL",
                "TTL_VIP_DISC_VAL", "TTL_SGL_DISC_VAL", "TTL_WHL_DISC_VAL"}) {
            masterDataSet.setBigDecimal(column, BigDecimal.ZERO);
        }
    }

    /**
     * Starts a new bill with its first line: what earlier lines left in the bill's side sets
     * (promotion links, promotion lines, unique ids and the applied promotions) is dropped, as
     * clearing the lines does.
     */
    private void initNewBill() {
        detailSet.deleteAllRows();
        rlbTppDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        promotionDataSet2.empty();
    }

    /**
     * Rebuilds the detail lines from a stored bill. Unless the line is in MP mode or otaFlag is set,
     * prices are fetched again from the server; reprice is not read.
     */
    private void reloadLines(RecordSet lines, RecordSet sellers,
                                                     boolean reprice) {
        promotionDataSet2.empty();
        refreshDescription();
        resetSummary();

        // UID and document UID handling are turned off while lines are replayed and restored in
        // finally, even when a price lookup throws.
        boolean prevUid = uidAdopted;
        boolean prevDocUid = docUidEnabled;
        uidAdopted = false;
        docUidEnabled = false;
        try {
            RetailPrice priceSvc = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
            VariantHolder code = new VariantHolder();
            VariantHolder message = new VariantHolder();
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

            for (int idx = 0; idx < lines.recordCount(); idx++) {
                Record rec = new Record(billFormat);
                rec.copyFrom(lines.getRecord(idx), null);

                // Every reloaded line is forced into the global group.
                rec.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);

                if (counterPanel.isVisible() && !counterSet.getString("COUNTER_NUM").equals(rec.getField("COUNTER_NUM").getString())) {
                    counterSet.setString("COUNTER_NUM", rec.getField("COUNTER_NUM").getString());
                }

                if (!rec.getField("RT_MODE").getString().equals("MP") && !otaFlag) {
                    try {
                        code.value = new PriceValue();
                        // In ML mode price owner and shop come from the selected counter; a bill with no
                        // customer is priced as PB, otherwise as MB.
                        if (!priceSvc.get(counterMode.equals("ML") ? counterSet.getBigDecimal("OWNER_ID") : ownerId,
                                                            counterMode.equals("ML") ?counterSet.getBigDecimal("COUNTER_ID") : shopId,
                                                            masterDataSet.isNull("CUST_ID") ? "PB" : "MB",
                                                            rec.getField("PROD_CLS_ID").getNumber(),
                                                            code, message)) {
                            throw new Exception((String) message.value);
                        }
                        priceValue = (PriceValue) code.value;
                    }
                    catch (Exception ex) {
                        // A failed price lookup aborts the whole reload; lines applied so far stay.
                        throw new RuntimeException(ex.getMessage());
                    }
                    rec.getField("ORG_UNIT_PRICE").setNumber(priceValue.unitPrice);
                    rec.getField("ORG_DISC_RATE").setNumber(priceValue.discountRate);
                    rec.getField("ORG_FNL_PRICE").setNumber(priceValue.finalPrice);
                    rec.getField("SPEC_OFR").setString(BoolStr.getString(priceValue.specialOffer));

                    rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
                    rec.getField("DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
                    rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_FNL_PRICE").getNumber());
                }

                // Reloaded lines start with every tier rate equal to the current rate, so
                // calculateLineValues takes each tier value from ORG_VAL.
                rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());

                BigDecimal lineNum = rec.getField("LINE_NUM").getNumber();

                RecordSet sell = null;
                // detailSet2 is rebuilt for each line but kept only for the last line, so after the loop
                // it holds the sellers of the last line alone, or null if that line had none.
                detailSet2 = null;
                if (sellers != null && sellers.locate(0, "LINE_NUM", lineNum, 0) >= 0) {
                    sell = new RecordSet(sellerFormat);
                    if (idx == lines.recordCount() - 1) {
                        detailSet2 = new RecordSet(emplFormat);
                    }
                    // Sellers are matched to the line by LINE_NUM; a line with no match gets a null seller
                    // set.
                    for (int j = 0; j < sellers.recordCount(); j++) {
                        if (sellers.getRecord(j).getField("LINE_NUM").getNumber().compareTo(
                                lineNum) == 0) {
                            Record sellRec = sell.append();
                            sellRec.getField("LINE_NUM").setNumber(lineNum);
                            sellRec.getField("SELLER_ID").setNumber(sellers.getRecord(j).
                                    getField("SELLER_ID").getNumber());
                            sellRec.getField("WEIGHT").setNumber(sellers.getRecord(j).
                                                                                                     getField("WEIGHT").
                                                                                                     getNumber());
                            sellRec.post();
                            if (detailSet2 != null) {
                                sellRec = detailSet2.append();
                                sellRec.getField("EMPL_ID").setNumber(sellers.getRecord(j).
                                        getField("SELLER_ID").getNumber());
                                sellRec.getField("WEIGHT").setNumber(sellers.getRecord(j).getField(
                                        "WEIGHT").getNumber());
                                sellRec.post();
                            }
                        }
                    }
                }
                applyRecord(rec, null, sell, false);

                String mode = rec.getField("RT_MODE").getString();
                // MP lines keep their stored prices: the applied row is overwritten with the bill's
                // prices, and those become the original prices too.
                if (mode.equals("MP")) {
                    detailDataSet.setBigDecimal("UNIT_PRICE", rec.getField("UNIT_PRICE").getNumber());
                    detailDataSet.setBigDecimal("DISC_RATE", rec.getField("DISC_RATE").getNumber());
                    detailDataSet.setBigDecimal("FNL_PRICE", rec.getField("FNL_PRICE").getNumber());

                    detailDataSet.setBigDecimal("ORG_UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
                    detailDataSet.setBigDecimal("ORG_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("ORG_FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));

                    detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));

                    detailDataSet.setString("RT_MODE", mode);
                    calculateLineValues();
                    // The stored VAL replaces the computed one, so recalculation or rounding cannot change
                    // an MP line's amount; posted again because calculateLineValues already posted.
                    detailDataSet.setBigDecimal("VAL", rec.getField("VAL").getNumber());
                    detailDataSet.post();
                }
            }
        }
        finally {
            uidAdopted = prevUid;
            docUidEnabled = prevDocUid;
        }
        refreshActionStates();
        // Counter fields are refreshed from the current detail row only when lines were loaded.
        if (!detailDataSet.isEmpty()) {
            if (bksModePanel.isVisible()) {
                counterSet.setString("LOC_NUM", detailDataSet.getString("LOC_NUM"));
            }
            if (sellerPanel.isVisible()) {
                counterSet.setString("SELLER_NUM", detailDataSet.getString("SELLER_NUM"));
            }
            inputField2.requestFocusInWindow();
        }
    }

    /**
     * The BigDecimal fields here start as null, meaning "not yet set", so code that reads them
     * must handle null as well as zero.
     */
    private BigDecimal defaultMinDiscRate = null;

    private BigDecimal changeAmount = null;

    private BigDecimal defaultSellerDiscRate = null;

    private BigDecimal cardAmount = null;

    private BigDecimal adjustBase = null;

    private Date shopFiscalDate;

    private Date orderDate;

    private Date fiscalDate;

    // Variables

    private Date createDate;

    /**
     * Starts in "SS" mode. This initial value must match one of the modes the rest of the frame
     * expects.
     */
    private String counterMode = "SS";

    private boolean uidAdopted = true;//产品唯一识别号启用

    private boolean locAdopted = true;

    private boolean holdFlag = false;

    private boolean depositAccepted = false;

    private boolean sellerEnabled = true;

    private boolean allowEdit = true;

    private String cashierCode;

    private boolean filterByOperator = false;

    private boolean editable = true;

    private boolean allowAnySlNum = true;

    private boolean docUidEnabled = true;

    private boolean otaFlag = false;

    private boolean counterRequired = true;

    private boolean optionEnabled = false;

    private String optionText;

    private boolean dirtyFlag = false;

    private boolean billLocked = true;

    private boolean allowMissingPrice = false;

    private boolean ready = true;

    private String matTableName;

    private boolean giftFlag = false;

    private boolean mergeEnabled = false;

    private String currentKey;

    private RoundUnit amountRound = null;

    private String cardType;

    private RoundUnit roundUnit = null;

    private boolean cashFlag = true;

    private boolean autoLoadFlag = true;

    /**
     * Starts in "U" edit mode.
     */
    private String editMode = "U";

    private String discountFormula;

    private String[] extraKeyFields = null;

    private PatternedCodeTable codeTable = null;

    private String lastCode;

    private String progressiveDiscountFormula;

    private String[] priceExtraKeyFields = null;

    private PatternedCodeTable priceCodeTable = null;

    //渠道类型
    private String channelType;

    private String brandLevel = "";

    //是否需要分配品牌标记
    private boolean brandEnabled = false;

    private PatternedCodeTable discountLimitTable = null;

    private String brandLevel2 = "";

    private String pointEncashFormula;

    private String customerBspDateScopeFormula;

    private String activityCode;

    private PatternedCodeTable codeTable2 = null;

    private String dateColumnName;

    private String optionCode;

    private boolean allowFlag;

    private String barcodeText;

    private String authCode;

    //品牌交易模式
    private String brandMode = "";

    private String lastBrand;

    private String customerGradesExternal;

    private String giftCode;

    /**
     * Keyed by name. With HashMap a second entry under the same name replaces the first, so each
     * name keeps only one key stroke or action.
     */
    private HashMap<String, KeyStroke> keyMap = new HashMap<String, KeyStroke>();

    private HashMap<String, Action> actionMap = new HashMap<String, Action>();

    private String layoutSpec;

    private String extraLayoutSpec;

    private String fontMultiple;

    private String currentMode;

    private void jbInit() throws Exception {
        // Every lookup set used by a pick list below is created here first, because each
        // PickListDescriptor is handed the set object itself. Creating a set after its descriptor, or
        // replacing it later, leaves that pick list bound to a different object from the one the frame
        // fills.
        colorDataSet = new StorageDataSet();
        cashierSet = new StorageDataSet();
        paymentSet = new StorageDataSet();
        discountSet = new StorageDataSet();
        bksModeDataSet = new StorageDataSet();
        payModeDataSet = new StorageDataSet();
        currencyDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        promotionDataSet = avlTppDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        billHeaderSet = new StorageDataSet();
        promotionDataSet2 = tppStatusDataSet = new StorageDataSet();
        groupSet = tppProdClsDataSet = new StorageDataSet();
        masterDataSet = new StorageDataSet();
        detailDataSet = new StorageDataSet();
        payDataSet = new StorageDataSet();
        uidDataSet = new StorageDataSet();
        attr1DataSet = new StorageDataSet();
        attr2DataSet = new StorageDataSet();
        detailAttr1DataSet = new StorageDataSet();
        bookingSet = new StorageDataSet();
        // These columns build avlTppDataSet. Each column takes its type from a data model name, and
        // its column name defaults to the part after the dot, so "TPP.TPP_NUM" becomes "TPP_NUM".
        Column column = new Column();
        column.setModel("TPP.RETAILER_ID");
        Column column1 = new Column();
        column1.setModel("TPP.TPP_NUM");
        Column column2 = new Column();
        column2.setModel("TPP.TPP_NAME");
        Column column3 = new Column();
        column3.setModel("TPP_DTL.TPP_TYPE");
        Column column4 = new Column();
        column4.setModel("TPP_DTL.TPP_KIND");
        Column column5 = new Column();
        column5.setModel("TPP_DTL.TPP_PROP");
        Column column6 = new Column();
        column6.setModel("TPP.BRAND_ID");
        Column column7 = new Column();
        column7.setModel("TPP.CUST_SCP");
        Column column8 = new Column();
        column8.setModel("TPP.CUST_LMT");
        Column column9 = new Column();
        column9.setModel("TPP.CUST_GR_TIMES");
        Column column10 = new Column();
        column10.setModel("TPP_CGD.CUST_GRD");
        Column column11 = new Column();
        column11.setModel("TPP.ACT_FML");
        Column column12 = new Column();
        column12.setModel("TPP.FROM_TIME");
        Column column13 = new Column();
        column13.setModel("TPP.TO_TIME");
        Column column14 = new Column();
        column14.setModel("TPP_DTL.PROD_CLS_QTY");
        Column column15 = new Column();
        column15.setModel("TPP_DTL.PROD_CODE");
        Column column16 = new Column();
        column16.setModel("TPP_DTL.PROD_CODE_DESC");
        Column column17 = new Column();
        column17.setModel("TPP_DTL.PU_QTY");
        Column column18 = new Column();
        column18.setModel("TPP_DTL.PU_VAL");
        Column column19 = new Column();
        column19.setModel("TPP_DTL.PS_INCLD");
        Column column20 = new Column();
        column20.setModel("TPL.SPEC_OFR");
        Column column21 = new Column();
        column21.setModel("TPP_DTL.DR_LM");
        Column column22 = new Column();
        column22.setModel("TPP_DTL.EX_PROD_CODE");
        Column column23 = new Column();
        column23.setModel("TPP_DTL.EX_PROD_CODE_DESC");
        Column column24 = new Column();
        column24.setModel("TPP_DTL.ADT_VAL");
        Column column25 = new Column();
        column25.setModel("TPP_DTL.ADT_DISC_RATE");
        Column column26 = new Column();
        column26.setModel("TPP_DTL.DISC_RATE");
        Column column27 = new Column();
        column27.setModel("TPP_DTL.PRSV_DISC");
        Column column28 = new Column();
        column28.setModel("TPP_DTL.PS_QTY");
        Column column29 = new Column();
        column29.setModel("TPP_DTL.PS_VAL");
        Column column30 = new Column();
        column30.setModel("TPP_DTL.PS_CB");
        Column column31 = new Column();
        column31.setModel("TPP_DTL.PS_WAY");
        Column column32 = new Column();
        column32.setModel("TPP_DTL.PS_CODE");
        Column column33 = new Column();
        column33.setModel("TPP_DTL.PS_CODE_DESC");
        Column column34 = new Column();
        column34.setModel("TPP_DTL.BD_PRC");
        Column column35 = new Column();
        column35.setModel("TPP_DTL.PS_PRC");
        Column column36 = new Column();
        column36.setModel("TPP_DTL.PS_PRC_CTRL");
        Column column37 = new Column();
        column37.setModel("TPP_DTL.VALID");
        // The order of this array is the column order of avlTppDataSet. tppStatusDataSet below copies
        // the set by index, so adding or reordering a column here shifts every later column in
        // tppStatusDataSet too.
        avlTppDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6, column7,
                column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
                column19, column20, column21, column22, column23, column24, column25, column27, column26, column28,
                column29, column30, column31, column32, column33, column34, column35, column36, column37});
        // The set is opened before the row filter listener is added, so the listener applies only from
        // this point on.
        avlTppDataSet.open();
        avlTppDataSet.addRowFilterListener(new AvlTppDataSetRowFilterListener());
        // These columns hold progress for each policy. They exist only in tppStatusDataSet and are not
        // part of avlTppDataSet.
        Column column38 = new Column();
        column38.setModel("TPP_DTL.PLCY_ID");
        Column column39 = new Column();
        column39.setModel("TPP_DTL.CUR_PU_QTY");
        Column column40 = new Column();
        column40.setModel("TPP_DTL.CUR_PU_VAL");
        Column column41 = new Column();
        column41.setModel("TPP_DTL.CUR_BASE_PRC");
        Column column42 = new Column();
        column42.setModel("TPP_DTL.TIMES");
        Column column43 = new Column();
        column43.setModel("TPP_DTL.MAX_PS_QTY");
        Column column44 = new Column();
        column44.setModel("TPP_DTL.CUR_PS_QTY");
        Column column45 = new Column();
        column45.setModel("TPP_DTL.MAX_PS_VAL");
        Column column46 = new Column();
        column46.setModel("TPP_DTL.CUR_PS_VAL");
        Column column47 = new Column();
        // MAX_PLCY_ID is an aggregate over PLCY_ID. It reads the column named "PLCY_ID" in the same
        // set, so column38 must stay in the same array.
        column47.setAgg(new AggDescriptor(null, "PLCY_ID", new MaxAggOperator()));
        column47.setCalcType(2);
        column47.setModel("TPP_DTL.PLCY_ID");
        column47.setColumnName("MAX_PLCY_ID");
        Column[] policyColumns = {column39, column40, column41, column42, column43, column44, column45, column46,
                column38, column47};
        // the available TPP columns, then the policy progress columns, then the detail group id
        Column[] allColumns = new Column[avlTppDataSet.getColumnCount() + policyColumns.length + 1];
        for (int i = 0; i < avlTppDataSet.columnCount(); i++) {
            // The columns are cloned because one Column object cannot belong to two open data sets.
            // Passing the originals here would take them away from avlTppDataSet.
            allColumns[i] = avlTppDataSet.getColumn(i).cloneColumn();
        }
        for (int i = 0; i < policyColumns.length; i++) {
            // Policy columns start right after the copied columns. In the example above, they fill
            // indexes 38 to 47.
            allColumns[avlTppDataSet.getColumnCount() + i] = policyColumns[i];
        }
        // The last slot is filled here, after both loops, so it never overlaps a copied column or a
        // policy column.
        allColumns[allColumns.length - 1] = new Column("RLB_DTL.GROUP_ID");
        tppStatusDataSet.setColumns(allColumns);
        tppStatusDataSet.open();
        // This set reuses five avlTpp columns, found by name and cloned for the same reason as above,
        // and adds product class fields. A column name that does not exist in avlTppDataSet fails
        // here, when the frame is built.
        tppProdClsDataSet.setColumns(new Column[]{avlTppDataSet.getColumn("PROD_CODE").cloneColumn(),
                avlTppDataSet.getColumn("EX_PROD_CODE").cloneColumn(),
                avlTppDataSet.getColumn("PROD_CLS_QTY").cloneColumn(), avlTppDataSet.getColumn("DR_LM").cloneColumn(),
                avlTppDataSet.getColumn("SPEC_OFR").cloneColumn(), new Column("PROD_CLS.PROD_CLS_CODE"),
                new Column("PROD_CLS.PROD_NAME"), new Column("PROD_CLS.PROD_CAT_ID"), new Column("PROD_CLS.BRAND_ID"),
                new Column("BRAND.MAIN_BRAND_ID"), new Column("PROD_CLS.GENDER"), new Column("PROD_CLS.YEAR_VAL"),
                new Column("PROD_CLS.SEASON"), new Column("PROD_CLS.MKT_SORT"), new Column("PROD_CLS.MKT_TYPE")});
        tppProdClsDataSet.open();
        // These columns build masterDataSet, which holds one bill header row. The text fields further
        // down bind to these columns by name.
        Column column48 = new Column();
        column48.setModel("RLB.SHOP_ID");
        Column column49 = new Column();
        column49.setModel("SHOP.SHOP_NUM");
        Column column50 = new Column();
        column50.setModel("SHOP.SHOP_NAME");
        Column column51 = new Column();
        column51.setModel("SYS_UNIT.TEL_NUM");
        Column column52 = new Column();
        column52.setModel("SYS_UNIT.ADDRESS");
        Column column53 = new Column();
        column53.setModel("RLB.RLB_NUM");
        Column column54 = new Column();
        column54.setModel("RLB.DOC_DATE");
        Column column55 = new Column();
        column55.setModel("RLB.FSCL_DATE");
        Column column56 = new Column();
        column56.setModel("RLB.UNIT_ID");
        Column column57 = new Column();
        column57.setModel("SYS_UNIT.UNIT_CODE");
        Column column58 = new Column();
        column58.setModel("SYS_UNIT.UNIT_NAME");
        Column column59 = new Column();
        column59.setModel("RLB.SHOP_TYPE");
        Column column60 = new Column();
        column60.setModel("RLB.COUNTER_ID");
        Column column61 = new Column();
        column61.setModel("RLB.LOC_ADOPTED");
        Column column62 = new Column();
        column62.setModel("RLB.RLB_KIND");
        Column column63 = new Column();
        column63.setModel("RLB.CUST_ID");
        Column column64 = new Column();
        column64.setModel("RLB.CUST_OWNER_ID");
        Column column65 = new Column();
        column65.setModel("CUST.CUST_CODE");
        Column column66 = new Column();
        column66.setModel("CUST.CUST_NUM");
        Column column67 = new Column();
        // Several columns reuse the type of another model column and take a new name, such as
        // CUST.DISC_RATE becoming VIP_DISC_RATE. The model sets the type and setColumnName sets the
        // key that the rest of the frame uses.
        column67.setModel("CUST.CUST_NAME");
        // These columns have no model, so their type and length are set by hand. The precision is the
        // length of the text: 10 for the type, 50 for its description, and 1 for the mode.
        Column column68 = new Column();
        column68.setModel("CUST.CUST_GRD");
        Column column69 = new Column();
        column69.setModel("CUST.DISC_RATE");
        column69.setColumnName("VIP_DISC_RATE");
        Column column70 = new Column();
        column70.setColumnName("REL_CUST_TYPE");
        column70.setDataType(16);
        column70.setPrecision(10);
        Column column71 = new Column();
        column71.setColumnName("REL_CUST_TYPE_DESC");
        column71.setDataType(16);
        column71.setPrecision(50);
        Column column72 = new Column();
        column72.setModel("CUST.DISC_RATE");
        column72.setColumnName("REL_VIP_DISC_RATE");
        Column column73 = new Column();
        column73.setColumnName("REL_VIP_DISC_MODE");
        column73.setDataType(16);
        column73.setPrecision(1);
        Column column74 = new Column();
        column74.setModel("CUST.DISC_RATE");
        column74.setColumnName("EXT_VIP_DISC_RATE");
        Column column75 = new Column();
        column75.setModel("CUST.PNT_AVL");
        Column column76 = new Column();
        column76.setModel("RLB.CARD_NUM");
        Column column77 = new Column();
        column77.setModel("CARD.CARD_PSWD");
        Column column78 = new Column();
        column78.setModel("CARD.DA_ID");
        Column column79 = new Column();
        column79.setModel("RLB.CUST_VALD");
        Column column80 = new Column();
        column80.setModel("RLB.SL_SHOP_ID");
        Column column81 = new Column();
        column81.setModel("RLB.TTL_QTY");
        Column column82 = new Column();
        column82.setModel("RLB.TTL_VAL");
        Column column83 = new Column();
        column83.setModel("RLB.TTL_VAL");
        column83.setColumnName("TTL_ADJ_VAL");
        Column column84 = new Column();
        column84.setModel("RLB.TTL_PAY_VAL");
        Column column85 = new Column();
        column85.setModel("RLB.PNT_PS");
        Column column86 = new Column();
        column86.setModel("RLB.EGC_VAL");
        Column column87 = new Column();
        column87.setModel("RLB.APV_REQD");
        Column column88 = new Column();
        column88.setModel("RLB.APVR_ID");
        Column column89 = new Column();
        column89.setModel("APVR.APVR_NUM");
        Column column90 = new Column();
        column90.setModel("APVR.APVR_NAME");
        Column column91 = new Column();
        column91.setModel("CARD.CARD_PSWD");
        column91.setColumnName("APVR_PSWD");
        Column column92 = new Column();
        column92.setModel("RLB.OTA_ID");
        Column column93 = new Column();
        column93.setModel("RLB.OPR_ID");
        Column column94 = new Column();
        column94.setModel("OPR.OPR_NUM");
        Column column95 = new Column();
        column95.setModel("OPR.OPR_NAME");
        Column column96 = new Column();
        column96.setModel("RLB.OP_TIME");
        Column column97 = new Column();
        column97.setModel("RLB.EXTR_ID");
        Column column98 = new Column();
        column98.setModel("EXTR.EXTR_NUM");
        Column column99 = new Column();
        column99.setModel("EXTR.EXTR_NAME");
        Column column100 = new Column();
        column100.setModel("RLB.EXEC_TIME");
        Column column101 = new Column();
        column101.setModel("RLB.EFFECTIVE");
        Column column102 = new Column();
        column102.setModel("RLB.PROGRESS");
        Column column103 = new Column();
        column103.setModel("RLB.REVERSED");
        Column column104 = new Column();
        column104.setModel("RLB.IS_REV");
        Column column105 = new Column();
        column105.setModel("RLB.ORG_RLB_NUM");
        Column column106 = new Column();
        column106.setModel("RLB.CUO_NUM");
        Column column107 = new Column();
        column107.setModel("RLB.SL_RLB_NUM");
        Column column108 = new Column();
        column108.setModel("RLB.BK_RLB_NUM");
        Column column109 = new Column();
        column109.setModel("RLB.REMARKS");
        Column column110 = new Column();
        column110.setModel("RLB.SYN_SN");
        Column column111 = new Column();
        column111.setVisible(0);
        column111.setModel("RLB.CMA_UNIT_ID");
        Column column112 = new Column();
        column112.setCustomEditable(true);
        column112.setModel("RLB.CMA_NUM");
        Column column113 = new Column();
        column113.setVisible(0);
        column113.setModel("RLB.RLB_ATTR_1");
        Column column114 = new Column();
        // The description column is a pick list over attr1DataSet. It matches CODE to RLB_ATTR_1 and
        // shows DESCRIPTION, so the hidden code column must stay in the same set.
        column114.setPickList(new PickListDescriptor(attr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_ATTR_1"}, "DESCRIPTION", true));
        column114.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
        Column column115 = new Column();
        column115.setVisible(0);
        column115.setModel("RLB.RLB_ATTR_2");
        Column column116 = new Column();
        column116.setPickList(new PickListDescriptor(attr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_ATTR_2"}, "DESCRIPTION", true));
        column116.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
        // All of these total and payment amounts reuse the type of RLB.TTL_VAL, so they share its
        // precision and scale. The summary and payment fields bind to these names.
        Column column117 = new Column();
        column117.setModel("RLB.TTL_VAL");
        column117.setColumnName("TTL_LST_VAL");
        Column column118 = new Column();
        column118.setModel("RLB.TTL_VAL");
        column118.setColumnName("TTL_COM_DISC_VAL");
        Column column119 = new Column();
        column119.setModel("RLB.TTL_VAL");
        column119.setColumnName("TTL_SGL_DISC_VAL");
        Column column120 = new Column();
        column120.setModel("RLB.TTL_VAL");
        column120.setColumnName("TTL_VIP_DISC_VAL");
        Column column121 = new Column();
        column121.setModel("RLB.TTL_VAL");
        column121.setColumnName("TTL_WHL_DISC_VAL");
        Column column122 = new Column();
        column122.setModel("RLB.TTL_VAL");
        column122.setColumnName("ADV_PAY_VAL");
        Column column123 = new Column();
        column123.setModel("RLB.TTL_VAL");
        column123.setColumnName("DDT_PAY_VAL");
        Column column124 = new Column();
        column124.setModel("RLB.TTL_VAL");
        column124.setColumnName("CHANGE");
        Column column125 = new Column();
        column125.setDataType(16);
        column125.setScale(20);
        column125.setColumnName("DATE_TYPE");
        Column column126 = new Column();
        column126.setModel("CUO.RCC_ID");
        Column column127 = new Column();
        column127.setModel("CUO.REQD_DATE");
        Column column128 = new Column();
        column128.setModel("CUO.EXPD_DATE");
        Column column129 = new Column();
        column129.setModel("CUO.ALLOC_INVD");
        Column column130 = new Column();
        column130.setModel("CUO.DELIV_WAY");
        Column column131 = new Column();
        column131.setModel("CUO.RTN_WAY");
        Column column132 = new Column();
        column132.setModel("CUO.FCH_UNIT_ID");
        Column column133 = new Column();
        column133.setModel("CUO.FCH_SHOP_ID");
        Column column134 = new Column();
        column134.setModel("CUO.FWDR_ID");
        Column column135 = new Column();
        column135.setModel("CUO.STL_WAY");
        Column column136 = new Column();
        column136.setModel("CUO.CIV_REQD");
        Column column137 = new Column();
        column137.setModel("CUO.CIV_TITLE");
        Column column138 = new Column();
        column138.setModel("CUO.CIV_CNT");
        Column column139 = new Column();
        column139.setModel("CUO.FREE_PSTG");
        Column column140 = new Column();
        column140.setModel("CUO.FREIGHT");
        Column column141 = new Column();
        column141.setModel("CUO.REMARKS");
        column141.setColumnName("CUO_REMARKS");
        Column column142 = new Column();
        column142.setModel("CUO.SLR_MSG");
        Column column143 = new Column();
        column143.setModel("CUO.BYR_MSG");
        Column column144 = new Column();
        column144.setModel("CUO.CUST_PSTD");
        Column column145 = new Column();
        column145.setModel("CUO.CUST_PVN");
        Column column146 = new Column();
        column146.setModel("CUO.CUST_CTY");
        Column column147 = new Column();
        column147.setModel("CUO.CUST_DIST");
        Column column148 = new Column();
        column148.setModel("CUO.CUST_ADDR");
        Column column149 = new Column();
        column149.setModel("CUO.CUST_COM");
        Column column150 = new Column();
        column150.setModel("CUO.CUST_NAME");
        column150.setColumnName("CUO_CUST_NAME");
        Column column151 = new Column();
        column151.setModel("CUO.CUST_TEL_NUM");
        Column column152 = new Column();
        column152.setModel("CUO.CUST_MBL_NUM");
        masterDataSet.setColumns(new Column[]{column48, column49, column50, column51, column52, column53, column54,
                column55, column56, column57, column58, column59, column60, column61, column62, column63, column64,
                column65, column66, column67, column68, column69, column70, column71, column72, column73, column74,
                column75, column76, column77, column78, column79, column80, column81, column82, column83, column84,
                column85, column86, column87, column88, column89, column90, column91, column92, column93, column94,
                column95, column96, column97, column98, column99, column100, column101, column102, column103, column104,
                column105, column106, column107, column108, column109, column110, column111, column112, column113,
                column114, column115, column116, column117, column118, column119, column120, column121, column122,
                column123, column124, column125, column126, column63, column65, column127, column128, column129,
                column130, column131, column132, column133, column134, column144, column145, column146, column147,
                column148, column149, column150, column151, column152, column135, column136, column137, column138,
                column139, column140, column141, column142, column143});
        masterDataSet.open();
        // These columns build detailDataSet, with one row per bill line. Hidden columns carry ids and
        // codes that the visible description columns and the pick lists depend on.
        Column column153 = new Column();
        column153.setVisible(0);
        column153.setModel("RLB_DTL.PROD_ID");
        Column column154 = new Column();
        column154.setModel("PRODUCT.PROD_CODE");
        Column column155 = new Column();
        column155.setModel("PROD_CLS.PROD_CLS_ID");
        column155.setVisible(0);
        Column column156 = new Column();
        column156.setVisible(0);
        column156.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column157 = new Column();
        column157.setModel("PROD_CLS.PROD_NAME");
        Column column158 = new Column();
        column158.setModel("PROD_CLS.UID_ADOPTED");
        column158.setVisible(0);
        Column column159 = new Column();
        column159.setModel("PROD_CLS.SPEC_GRP_ID");
        column159.setVisible(0);
        Column column160 = new Column();
        column160.setModel("PROD_CLS.QTY_DIGIT");
        column160.setVisible(0);
        Column column161 = new Column();
        column161.setVisible(0);
        column161.setModel("PROD_CLS.BRAND_ID");
        Column column162 = new Column();
        column162.setPickList(new PickListDescriptor(brandDataSet, new String[]{"BRAND_ID"}, new String[]{"BRAND_NAME"},
                new String[]{"BRAND_ID"}, "BRAND_NAME", true));
        column162.setModel("BRAND.BRAND_NAME");
        Column column163 = new Column();
        column163.setVisible(0);
        column163.setModel("PROD_CLS.BRAND_ID");
        column163.setColumnName("MAIN_BRAND_ID");
        Column column164 = new Column();
        column164.setVisible(0);
        column164.setModel("SHOP.BRAND_ID");
        column164.setColumnName("SHOP_BRAND_ID");
        Column column165 = new Column();
        column165.setVisible(0);
        column165.setModel("PROD_CLS.PROD_CAT_ID");
        Column column166 = new Column();
        column166.setVisible(0);
        column166.setModel("PROD_CLS.GENDER");
        Column column167 = new Column();
        column167.setVisible(0);
        column167.setModel("PROD_CLS.YEAR_VAL");
        Column column168 = new Column();
        column168.setVisible(0);
        column168.setModel("PROD_CLS.SEASON");
        Column column169 = new Column();
        column169.setVisible(0);
        column169.setModel("PROD_CLS.MKT_SORT");
        Column column170 = new Column();
        column170.setVisible(0);
        column170.setModel("PROD_CLS.MKT_TYPE");
        Column column171 = new Column();
        column171.setModel("PRODUCT.COLOR_ID");
        column171.setVisible(0);
        Column column172 = new Column();
        column172.setModel("COLOR.COLOR_CODE");
        column172.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        Column column173 = new Column();
        column173.setModel("COLOR.COLOR_NAME");
        column173.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column174 = new Column();
        column174.setModel("PRODUCT.SPEC_ID");
        column174.setVisible(0);
        Column column175 = new Column();
        column175.setModel("SPEC.SPEC_CODE");
        // The spec columns look up their values in cashierSet by SPEC_ID.
        column175.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column175.setVisible(0);
        Column column176 = new Column();
        column176.setModel("SPEC.SPEC_NUM");
        column176.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column176.setVisible(0);
        Column column177 = new Column();
        column177.setModel("SPEC.SPEC_NAME");
        column177.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        Column column178 = new Column();
        column178.setModel("PRODUCT.EDITION");
        column178.setVisible(0);
        Column column179 = new Column();
        column179.setModel("SYS_CODE_DESC.EDITION_DESC");
        column179.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column180 = new Column();
        column180.setModel("RLB_DTL.LINE_NUM");
        column180.setVisible(0);
        Column column181 = new Column();
        column181.setModel("RLB_DTL.ROW_NUM");
        column181.setVisible(0);
        Column column182 = new Column();
        column182.setModel("PROD_CLS.LST_PRICE");
        Column column183 = new Column();
        column183.setModel("RLB_DTL.UNIT_PRICE");
        Column column184 = new Column();
        column184.setModel("RLB_DTL.DISC_RATE");
        Column column185 = new Column();
        column185.setModel("RLB_DTL.FNL_PRICE");
        Column column186 = new Column();
        column186.setModel("TPL.SPEC_OFR");
        column186.setVisible(0);
        Column column187 = new Column();
        column187.setModel("RLB_DTL.QTY");
        // Changes to quantity go to DetailDataSetQtyColumnChangeListener.
        column187.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        Column column188 = new Column();
        column188.setModel("RLB_DTL.VAL");
        Column column189 = new Column();
        column189.setModel("RLB_DTL.RT_MODE");
        column189.setVisible(0);
        Column column190 = new Column();
        column190.setModel("SYS_CODE_DESC.RT_MODE_DESC");
        column190.setPickList(new PickListDescriptor(paymentSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RT_MODE"}, "DESCRIPTION", true));
        Column column191 = new Column();
        column191.setVisible(0);
        column191.setModel("RLB_DTL.TSU_UNIT_ID");
        Column column192 = new Column();
        column192.setVisible(0);
        column192.setModel("RLB_DTL.TSU_ID");
        Column column193 = new Column();
        column193.setModel("TSU.TSU_NUM");
        Column column194 = new Column();
        column194.setModel("TSU.TSU_NAME");
        Column column195 = new Column();
        column195.setVisible(0);
        column195.setModel("RLB_DTL.COUNTER_ID");
        Column column196 = new Column();
        column196.setModel("COUNTER.COUNTER_NUM");
        Column column197 = new Column();
        column197.setModel("COUNTER.COUNTER_NAME");
        Column column198 = new Column();
        column198.setModel("RLB_DTL.LOC_ID");
        column198.setVisible(0);
        Column column199 = new Column();
        column199.setModel("WAREH_LOC.LOC_NUM");
        Column column200 = new Column();
        column200.setModel("RLB_DTL.SELLER_ID");
        column200.setVisible(0);
        Column column201 = new Column();
        column201.setModel("SELLER.SELLER_NUM");
        Column column202 = new Column();
        column202.setModel("SELLER.SELLER_NAME");
        Column column203 = new Column();
        column203.setModel("RLB_DTL.MPR_RSN");
        column203.setVisible(0);
        Column column204 = new Column();
        column204.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
        column204.setPickList(new PickListDescriptor(discountSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"MPR_RSN"}, "DESCRIPTION", true));
        Column column205 = new Column();
        column205.setModel("RLB_DTL.BKS_MODE");
        column205.setVisible(0);
        Column column206 = new Column();
        column206.setModel("SYS_CODE_DESC.BKS_MODE_DESC");
        column206.setPickList(new PickListDescriptor(bksModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"BKS_MODE"}, "DESCRIPTION", true));
        Column column207 = new Column();
        // GROUP_ID and LINKS share one model. LINKS is a second column with the same type under
        // another name.
        column207.setModel("RLB_DTL.GROUP_ID");
        column207.setVisible(0);
        Column column208 = new Column();
        column208.setModel("RLB_DTL.GROUP_ID");
        column208.setColumnName("LINKS");
        column208.setVisible(0);
        Column column209 = new Column();
        column209.setModel("RLB_DTL.REMARKS");
        Column column210 = new Column();
        column210.setVisible(0);
        column210.setModel("RLB_DTL.RLB_DTL_ATTR_1");
        Column column211 = new Column();
        column211.setPickList(new PickListDescriptor(detailAttr1DataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RLB_DTL_ATTR_1"}, "DESCRIPTION", true));
        column211.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");
        Column column212 = new Column();
        column212.setVisible(0);
        column212.setModel("RLB_DTL.RLB_DTL_ATTR_2");
        Column column213 = new Column();
        column213.setPickList(new PickListDescriptor(bookingSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_DTL_ATTR_2"}, "DESCRIPTION", true));
        column213.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");
        Column column214 = new Column();
        column214.setModel("RLB_DTL.ORG_UNIT_PRICE");
        Column column215 = new Column();
        column215.setModel("RLB_DTL.ORG_DISC_RATE");
        Column column216 = new Column();
        column216.setModel("RLB_DTL.ORG_FNL_PRICE");
        // LST_VAL, ORG_VAL, SGL_VAL, VIP_VAL and WHL_VAL are hidden value columns. The *_ADD_UP
        // aggregates below sum them by name, so each one must stay in the set while its aggregate is
        // there.
        Column column217 = new Column();
        column217.setVisible(0);
        column217.setModel("RLB_DTL.VAL");
        column217.setColumnName("LST_VAL");
        Column column218 = new Column();
        column218.setVisible(0);
        column218.setModel("RLB_DTL.VAL");
        column218.setColumnName("ORG_VAL");
        Column column219 = new Column();
        column219.setModel("RLB_DTL.SGL_DISC_RATE");
        Column column220 = new Column();
        column220.setVisible(0);
        column220.setModel("RLB_DTL.VAL");
        column220.setColumnName("SGL_VAL");
        Column column221 = new Column();
        column221.setModel("RLB_DTL.VIP_DISC_RATE");
        Column column222 = new Column();
        column222.setVisible(0);
        column222.setModel("RLB_DTL.VAL");
        column222.setColumnName("VIP_VAL");
        Column column223 = new Column();
        column223.setModel("RLB_DTL.WHL_DISC_RATE");
        Column column224 = new Column();
        column224.setVisible(0);
        column224.setModel("RLB_DTL.VAL");
        column224.setColumnName("WHL_VAL");
        Column column225 = new Column();
        column225.setVisible(0);
        // The MAX_* columns give the highest line, row and group number over the whole set, because
        // the group list is null. Rows that are added can take the next number from them. On an empty
        // set they have no row value to read.
        column225.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column225.setCalcType(2);
        column225.setModel("RLB_DTL.LINE_NUM");
        column225.setColumnName("MAX_LINE_NUM");
        Column column226 = new Column();
        column226.setVisible(0);
        column226.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column226.setCalcType(2);
        column226.setModel("RLB_DTL.ROW_NUM");
        column226.setColumnName("MAX_ROW_NUM");
        Column column227 = new Column();
        column227.setVisible(0);
        column227.setAgg(new AggDescriptor(null, "GROUP_ID", new MaxAggOperator()));
        column227.setCalcType(2);
        column227.setModel("RLB_DTL.GROUP_ID");
        column227.setColumnName("MAX_GROUP_ID");
        Column column228 = new Column();
        column228.setVisible(0);
        // The *_ADD_UP columns are sums over the whole set. For example, lines with QTY 2 and 3 give
        // QTY_ADD_UP 5.
        column228.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column228.setCalcType(2);
        column228.setModel("RLB_DTL.QTY");
        column228.setColumnName("QTY_ADD_UP");
        Column column229 = new Column();
        column229.setVisible(0);
        column229.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column229.setCalcType(2);
        column229.setModel("RLB_DTL.VAL");
        column229.setColumnName("VAL_ADD_UP");
        Column column230 = new Column();
        column230.setVisible(0);
        column230.setAgg(new AggDescriptor(null, "LST_VAL", new SumAggOperator()));
        column230.setCalcType(2);
        column230.setModel("RLB_DTL.VAL");
        column230.setColumnName("LST_VAL_ADD_UP");
        Column column231 = new Column();
        column231.setVisible(0);
        column231.setAgg(new AggDescriptor(null, "ORG_VAL", new SumAggOperator()));
        column231.setCalcType(2);
        column231.setModel("RLB_DTL.VAL");
        column231.setColumnName("ORG_VAL_ADD_UP");
        Column column232 = new Column();
        column232.setVisible(0);
        column232.setAgg(new AggDescriptor(null, "SGL_VAL", new SumAggOperator()));
        column232.setCalcType(2);
        column232.setModel("RLB_DTL.VAL");
        column232.setColumnName("SGL_VAL_ADD_UP");
        Column column233 = new Column();
        column233.setVisible(0);
        column233.setAgg(new AggDescriptor(null, "VIP_VAL", new SumAggOperator()));
        column233.setCalcType(2);
        column233.setModel("RLB_DTL.VAL");
        column233.setColumnName("VIP_VAL_ADD_UP");
        Column column234 = new Column();
        column234.setVisible(0);
        column234.setAgg(new AggDescriptor(null, "WHL_VAL", new SumAggOperator()));
        column234.setCalcType(2);
        column234.setModel("RLB_DTL.VAL");
        column234.setColumnName("WHL_VAL_ADD_UP");
        // This array sets the column order shown in detailTable, which differs from the order the
        // columns were created in above.
        detailDataSet.setColumns(new Column[]{column153, column154, column155, column156, column157, column158,
                column159, column160, column161, column162, column163, column164, column165, column166, column167,
                column168, column169, column170, column171, column172, column173, column174, column175, column176,
                column177, column178, column179, column180, column181, column182, column183, column184, column185,
                column186, column187, column188, column189, column190, column195, column196, column197, column198,
                column199, column200, column201, column202, column191, column192, column193, column194, column203,
                column204, column205, column206, column207, column208, column209, column210, column211, column212,
                column213, column217, column218, column220, column222, column224, column214, column215, column216,
                column221, column219, column223, column225, column226, column227, column228, column229, column230,
                column231, column232, column233, column234});
        detailDataSet.open();
        // The navigation listener is added after open, so it reacts only to moves the user makes after
        // the frame is built.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        // These columns build payDataSet, with one row per payment line. The pay mode columns all look
        // up payModeDataSet by PAY_MODE_ID.
        Column column235 = new Column();
        column235.setModel("RLB_PAY.LINE_NUM");
        column235.setVisible(0);
        Column column236 = new Column();
        column236.setModel("RLB_PAY.PAY_MODE_ID");
        column236.setVisible(0);
        Column column237 = new Column();
        column237.setModel("PAY_MODE.PAY_MODE_CODE");
        column237.setVisible(0);
        column237.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
                new String[]{"PAY_MODE_CODE"}, new String[]{"PAY_MODE_ID"}, "PAY_MODE_CODE", true));
        Column column238 = new Column();
        column238.setModel("PAY_MODE.PAY_MODE_NAME");
        column238.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
                new String[]{"PAY_MODE_NAME"}, new String[]{"PAY_MODE_ID"}, "PAY_MODE_NAME", true));
        column238.setCaption(DataModel.getDefault().getCaption("PAY_MODE"));
        Column column239 = new Column();
        column239.setModel("PAY_MODE.EX_PMTD");
        column239.setVisible(0);
        column239.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
                new String[]{"EX_PMTD"}, new String[]{"PAY_MODE_ID"}, "EX_PMTD", true));
        Column column240 = new Column();
        column240.setModel("PAY_MODE.GIVE_CHG");
        column240.setVisible(0);
        column240.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
                new String[]{"GIVE_CHG"}, new String[]{"PAY_MODE_ID"}, "GIVE_CHG", true));
        Column column241 = new Column();
        column241.setModel("CURR_TYPE.CURR_ID");
        column241.setVisible(0);
        Column column242 = new Column();
        column242.setModel("CURR_TYPE.CURR_NAME");
        column242.setPickList(new PickListDescriptor(currencyDataSet, new String[]{"CURR_ID"},
                new String[]{"CURR_NAME"}, new String[]{"CURR_ID"}, "CURR_NAME", true));
        column242.setCaption(DataModel.getDefault().getCaption("CURR_TYPE"));
        Column column243 = new Column();
        column243.setModel("RLB_PAY.CARD_NUM");
        Column column244 = new Column();
        column244.setVisible(0);
        column244.setModel("CARD.CARD_PSWD");
        Column column245 = new Column();
        column245.setModel("RLB_PAY.ORG_PAY_VAL");
        Column column246 = new Column();
        column246.setModel("RLB_PAY.EXCH_RATE");
        Column column247 = new Column();
        column247.setModel("RLB_PAY.PAY_VAL");
        Column column248 = new Column();
        column248.setModel("RLB_PAY.REF_NUM");
        Column column249 = new Column();
        column249.setModel("RLB_PAY.SWF_NUM");
        Column column250 = new Column();
        column250.setModel("RLB_PAY.CARD_VALD");
        column250.setVisible(0);
        Column column251 = new Column();
        column251.setVisible(0);
        // MAX_LINE_NUM gives the highest payment line number.
        column251.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column251.setCalcType(2);
        column251.setModel("RLB_PAY.LINE_NUM");
        column251.setColumnName("MAX_LINE_NUM");
        payDataSet.setColumns(new Column[]{column235, column236, column237, column238, column239, column240,
                column241, column242, column243, column244, column245, column246, column247, column248, column249,
                column250, column251});
        payDataSet.open();
        // This replaces the empty set created at the top of the method with a copy of the payDataSet
        // columns. It must come after payDataSet.setColumns, or the copy has no columns.
        billHeaderSet = payDataSet.cloneDataSetStructure();
        billHeaderSet.open();
        Column column252 = new Column();
        column252.setModel("RLB_UID.PROD_UID");
        Column column253 = new Column();
        column253.setModel("RLB_UID.PROD_ID");
        column253.setVisible(0);
        Column column254 = new Column();
        column254.setModel("RLB_UID.QTY");
        Column column255 = new Column();
        column255.setModel("RLB_UID.LINE_NUM");
        uidDataSet.setColumns(new Column[]{column252, column253, column254, column255});
        uidDataSet.open();
        // detailSet holds the seller weights for each line, keyed by LINE_NUM.
        detailSet = new StorageDataSet();
        Column column256 = new Column();
        column256.setModel("RLB_SLR.LINE_NUM");
        Column column257 = new Column();
        column257.setModel("RLB_SLR.SELLER_ID");
        Column column258 = new Column();
        column258.setModel("RLB_SLR.WEIGHT");
        detailSet.setColumns(new Column[]{column256, column257, column258});
        detailSet.open();
        // inputDataSet holds one row that backs the counter, location and seller input fields. The
        // number columns check entries through their custom edit and change listeners.
        counterSet = inputDataSet = new StorageDataSet();
        Column column259 = new Column();
        column259.setModel("SHOP.OWNER_ID");
        Column column260 = new Column();
        column260.setModel("RLB_DTL.COUNTER_ID");
        Column column261 = new Column();
        column261.setModel("COUNTER.COUNTER_NUM");
        column261.addColumnCustomEditListener(new InputDataSetCounterNumColumnCustomEditListener());
        column261.addColumnChangeListener(new InputDataSetCounterNumColumnChangeListener());
        Column column262 = new Column();
        column262.setModel("COUNTER.COUNTER_NAME");
        Column column263 = new Column();
        column263.setModel("RLB_DTL.LOC_ID");
        column263.setVisible(0);
        Column column264 = new Column();
        column264.setModel("WAREH_LOC.LOC_NUM");
        column264.addColumnCustomEditListener(new InputDataSetLocNumColumnCustomEditListener());
        column264.addColumnChangeListener(new InputDataSetLocNumColumnChangeListener());
        Column column265 = new Column();
        column265.setModel("RLB_DTL.SELLER_ID");
        Column column266 = new Column();
        column266.setModel("SELLER.SELLER_NUM");
        column266.addColumnCustomEditListener(new InputDataSetSellerNumColumnCustomEditListener());
        column266.addColumnChangeListener(new InputDataSetSellerNumColumnChangeListener());
        Column column267 = new Column();
        column267.setModel("SELLER.SELLER_NAME");
        inputDataSet.setColumns(new Column[]{column259, column260, column261, column262, column263, column264,
                column265, column266, column267});
        inputDataSet.open();
        attributeDataSet = new StorageDataSet();
        Column column268 = new Column();
        column268.setModel("RLB_CII.ATTR_TYPE");
        Column column269 = new Column();
        column269.setModel("RLB_CII.ATTR_VAL");
        attributeDataSet.setColumns(new Column[]{column268, column269});
        attributeDataSet.open();
        rlbTppDataSet = new StorageDataSet();
        Column column270 = new Column();
        column270.setModel("RLB_TPP.LINE_NUM");
        Column column271 = new Column();
        column271.setVisible(0);
        column271.setModel("RLB_TPP.TPP_UNIT_ID");
        Column column272 = new Column();
        column272.setModel("RLB_TPP.TPP_NUM");
        Column column273 = new Column();
        column273.setModel("TPP.TPP_NAME");
        Column column274 = new Column();
        column274.setModel("RLB_TPP.ACT_CODE");
        rlbTppDataSet.setColumns(new Column[]{column270, column271, column272, column273, column274});
        rlbTppDataSet.open();
        setClosable(true);
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setTitle(DataModel.getDefault().getCaption("CASH_DESK"));
        // 0 is DO_NOTHING_ON_CLOSE, so the window does not close on its own. Closing is left to
        // ThisInternalFrameListener and closeAction.
        setDefaultCloseOperation(0);
        addInternalFrameListener(new ThisInternalFrameListener());
        gridPanel = toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new BorderLayout());
        mainToolBar = toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        toolBarPanel.add(toolBar, "Center");
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        toolBar.add(closeButton);
        // The text is cleared after setAction, because setAction copies the action's name onto the
        // button. Clearing it first would be undone, and the buttons would show both icon and text.
        closeButton.setText("");
        toolBar.addSeparator();
        closeButton2 = settleButton = new JButton();
        settleButton.setAction(settleAction);
        toolBar.add(settleButton);
        settleButton.setText("");
        toolBar.addSeparator();
        clearButton2 = new JButton();
        clearButton2.setAction(suspendAction);
        clearButton2.setText("");
        toolBar.add(clearButton2);
        cancelButton = new JButton();
        cancelButton.setAction(resumeAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        toolBar.addSeparator();
        customerButton = new JButton();
        customerButton.setAction(readCustomerAction);
        customerButton.setText("");
        toolBar.add(customerButton);
        deleteButton = resetButton = new JButton();
        resetButton.setAction(resetAction);
        resetButton.setText("");
        toolBar.add(resetButton);
        toolBar.addSeparator();
        actionButton = functionButton = new JButton();
        functionButton.setAction(functionAction);
        toolBar.add(functionButton);
        functionButton.setText("");
        functionMenu2 = functionPopupMenu = new JPopupMenu();
        // The popup is attached to the function button, and the items below share their actions with
        // the toolbar buttons. Because they share one action, enabling or disabling that action
        // changes both places.
        attachPopupMenu(functionButton, functionPopupMenu);
        settleMenuItem = new JMenuItem();
        settleMenuItem.setAction(settleAction);
        functionPopupMenu.add(settleMenuItem);
        prepayMenuItem = new JMenuItem();
        prepayMenuItem.setAction(prepayAction);
        functionPopupMenu.add(prepayMenuItem);
        functionPopupMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setAction(suspendAction);
        functionPopupMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        functionPopupMenu.add(resumeMenuItem);
        discardBillMenuItem = new JMenuItem();
        discardBillMenuItem.setAction(discardAction);
        functionPopupMenu.add(discardBillMenuItem);
        functionPopupMenu.addSeparator();
        reverseMenuItem = new JMenuItem();
        reverseMenuItem.setAction(reverseAction);
        functionPopupMenu.add(reverseMenuItem);
        reprintMenuItem = new JMenuItem();
        reprintMenuItem.setAction(reprintAction);
        functionPopupMenu.add(reprintMenuItem);
        reprintLastMenuItem = new JMenuItem();
        reprintLastMenuItem.setAction(reprintLastAction);
        functionPopupMenu.add(reprintLastMenuItem);
        functionPopupMenu.addSeparator();
        custReadMenuItem = new JMenuItem();
        custReadMenuItem.setAction(readCustomerAction);
        functionPopupMenu.add(custReadMenuItem);
        clearCustomerMenuItem = new JMenuItem();
        clearCustomerMenuItem.setAction(clearCustomerAction);
        functionPopupMenu.add(clearCustomerMenuItem);
        csLogMenuItem = new JMenuItem();
        csLogMenuItem.setAction(customerCsLogAction);
        functionPopupMenu.add(csLogMenuItem);
        functionPopupMenu.addSeparator();
        cancelMenuItem = new JMenuItem();
        cancelMenuItem.setAction(customerOrderAction);
        functionPopupMenu.add(cancelMenuItem);
        functionPopupMenu.addSeparator();
        anchorMenuItem = new JMenuItem();
        anchorMenuItem.setAction(promotionPolicyAction);
        functionPopupMenu.add(anchorMenuItem);
        activatePolicyMenuItem = new JMenuItem();
        activatePolicyMenuItem.setAction(activatePolicyAction);
        functionPopupMenu.add(activatePolicyMenuItem);
        functionPopupMenu.addSeparator();
        otaApplyMenuItem = new JMenuItem();
        otaApplyMenuItem.setAction(otaApplyAction);
        functionPopupMenu.add(otaApplyMenuItem);
        discardMenuItem = new JMenuItem();
        discardMenuItem.setAction(otaSelectAction);
        functionPopupMenu.add(discardMenuItem);
        functionPopupMenu.addSeparator();
        editMenu = new JMenu();
        editMenu.setText(DataModel.getDefault().getCaption("EDIT"));
        functionPopupMenu.add(editMenu);
        editHomeMenuItem = new JMenuItem();
        editHomeMenuItem.setAction(homeAction);
        editMenu.add(editHomeMenuItem);
        detailPriceMenuItem = new JMenuItem();
        detailPriceMenuItem.setAction(detailPriceAction);
        editMenu.add(detailPriceMenuItem);
        detailValueAdjustMenuItem = new JMenuItem();
        detailValueAdjustMenuItem.setAction(detailValueAdjustAction);
        editMenu.add(detailValueAdjustMenuItem);
        detailRemarkMenuItem = new JMenuItem();
        detailRemarkMenuItem.setAction(detailRemarkAction);
        editMenu.add(detailRemarkMenuItem);
        detailSellerChangeMenuItem = new JMenuItem();
        detailSellerChangeMenuItem.setAction(detailSellerChangeAction);
        editMenu.add(detailSellerChangeMenuItem);
        totalValueMenuItem = new JMenuItem();
        totalValueMenuItem.setAction(totalValueAction);
        editMenu.add(totalValueMenuItem);
        totalValueAdjustMenuItem = new JMenuItem();
        totalValueAdjustMenuItem.setAction(totalValueAdjustAction);
        editMenu.add(totalValueAdjustMenuItem);
        readCustomerMenuItem = new JMenuItem();
        readCustomerMenuItem.setAction(remarkAction);
        editMenu.add(readCustomerMenuItem);
        editMenu.addSeparator();
        resetMenuItem = new JMenuItem();
        resetMenuItem.setAction(resetAction);
        editMenu.add(resetMenuItem);
        menuItem = new JMenuItem();
        menuItem.setAction(deleteDetailAction);
        editMenu.add(menuItem);
        clearDetailMenuItem = new JMenuItem();
        clearDetailMenuItem.setAction(clearDetailAction);
        editMenu.add(clearDetailMenuItem);
        functionPopupMenu.addSeparator();
        statusMenu = new JMenu();
        statusMenu.setText(DataModel.getDefault().getCaption("STATUS"));
        functionPopupMenu.add(statusMenu);
        businessMenu = new JMenu();
        businessMenu.setText(DataModel.getDefault().getCaption("BUSINESS"));
        statusMenu.add(businessMenu);
        // All five business modes are in one ButtonGroup, so only one can be selected at a time.
        // Selling is selected by default, which matches sellingRadio in the business panel.
        sellingMenuItem = new JRadioButtonMenuItem();
        modeGroup.add(sellingMenuItem);
        sellingMenuItem.setSelected(true);
        sellingMenuItem.setAction(sellingAction);
        businessMenu.add(sellingMenuItem);
        returnMenuItem = new JRadioButtonMenuItem();
        modeGroup.add(returnMenuItem);
        returnMenuItem.setAction(returningAction);
        businessMenu.add(returnMenuItem);
        bookingMenuItem = new JRadioButtonMenuItem();
        modeGroup.add(bookingMenuItem);
        bookingMenuItem.setAction(bookingAction);
        businessMenu.add(bookingMenuItem);
        deliveringRadioMenuItem = new JRadioButtonMenuItem();
        modeGroup.add(deliveringRadioMenuItem);
        deliveringRadioMenuItem.setAction(deliveringAction);
        businessMenu.add(deliveringRadioMenuItem);
        sellingModeItem = new JRadioButtonMenuItem();
        modeGroup.add(sellingModeItem);
        sellingModeItem.setAction(unbookingAction);
        businessMenu.add(sellingModeItem);
        giftMenuItem = new JCheckBoxMenuItem();
        // The status items start with the same states as the status panel checkboxes: print, policy
        // and gifting are on, and VIP is off.
        giftMenuItem.setState(true);
        giftMenuItem.setAction(printSwitchAction);
        statusMenu.add(giftMenuItem);
        customerMenuItem = vipCheckBoxMenuItem = new JCheckBoxMenuItem();
        vipCheckBoxMenuItem.setAction(vipSwitchAction);
        statusMenu.add(vipCheckBoxMenuItem);
        policyCheckBoxMenuItem = new JCheckBoxMenuItem();
        policyCheckBoxMenuItem.setSelected(true);
        policyCheckBoxMenuItem.setAction(policySwitchAction);
        statusMenu.add(policyCheckBoxMenuItem);
        giftingCheckBoxMenuItem = new JCheckBoxMenuItem();
        giftingCheckBoxMenuItem.setSelected(true);
        giftingCheckBoxMenuItem.setAction(giftingSwitchAction);
        statusMenu.add(giftingCheckBoxMenuItem);
        functionPopupMenu.addSeparator();
        functionMenu = new JMenu();
        functionMenu.setText(DataModel.getDefault().getCaption("TOOL"));
        functionPopupMenu.add(functionMenu);
        toolBarFillerPanel = new JPanel();
        toolBar.add(toolBarFillerPanel);
        hintCheckBox = new JCheckBox();
        toolBar.add(hintCheckBox);
        hintCheckBox.setSelected(true);
        hintCheckBox.setAction(hintSwitchAction);
        memoPanel = overviewPanel = new JPanel();
        overviewPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OVERVIEW"), 0, 0, null, null));
        // In GridBagLayout, an entry of 0 in rowHeights or columnWidths lets that track size to its
        // content. The entries of 5 are 5 pixel gaps between the label and field columns.
        GridBagLayout layout = new GridBagLayout();
        int[] overviewRowHeights = new int[2];
        overviewRowHeights[1] = 5;
        layout.rowHeights = overviewRowHeights;
        int[] overviewColumnWidths = new int[14];
        overviewColumnWidths[0] = 5;
        overviewColumnWidths[3] = 5;
        overviewColumnWidths[6] = 5;
        overviewColumnWidths[9] = 5;
        overviewColumnWidths[11] = 5;
        overviewColumnWidths[13] = 5;
        layout.columnWidths = overviewColumnWidths;
        overviewPanel.setLayout(layout);
        nameLabel = shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        // 17 is WEST and 10 is CENTER. A fill of 2 is HORIZONTAL and 0 is NONE. Labels stay at their
        // own size, and fields with weight 1.0 share the spare width.
        overviewPanel.add(shopNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        nameField = shopNumField = new JTextField();
        shopNumField.setEditable(false);
        shopNumField.setColumns(8);
        overviewPanel.add(shopNumField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        overviewPanel.add(shopNameLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        codeField = shopNameField = new JTextField();
        shopNameField.setEditable(false);
        shopNameField.setColumns(16);
        overviewPanel.add(shopNameField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
        overviewPanel.add(fsclDateLabel,
                new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dateField = fsclDateField = new JTextField();
        fsclDateField.setEditable(false);
        fsclDateField.setColumns(10);
        overviewPanel.add(fsclDateField,
                new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        markDateDiffLabel = new JLabel();
        markDateDiffLabel.setForeground(SystemColor.RED);
        // The date difference mark stays hidden until code elsewhere in the frame shows it.
        markDateDiffLabel.setVisible(false);
        markDateDiffLabel.setText(resources.getString("MARK_DATE_DIFF"));
        overviewPanel.add(markDateDiffLabel,
                new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        overviewFillerPanel = new JPanel();
        overviewFillerPanel.setLayout(new BorderLayout());
        overviewPanel.add(overviewFillerPanel,
                new GridBagConstraints(11, 0, 1, 2, 2.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cardContainer = new JPanel();
        // The card container shows one reference panel at a time. Each card is added under its
        // component name, so switching cards depends on the names set here.
        cardContainer.setLayout(new CardLayout());
        overviewPanel.add(cardContainer,
                new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        refNonePanel = new JPanel();
        refNonePanel.setLayout(new BorderLayout());
        refNonePanel.setName("refNonePanel");
        cardContainer.add(refNonePanel, refNonePanel.getName());
        leftPanel = new JPanel();
        leftPanel.setLayout(new GridBagLayout());
        leftPanel.setName("orgRlbNumPanel");
        cardContainer.add(leftPanel, leftPanel.getName());
        counterLabel = new JLabel();
        counterLabel.setText(DataModel.getDefault().getLabel("RLB.SL_RLB_NUM"));
        leftPanel.add(counterLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        customerCodeField = new JdbTextField();
        customerCodeField.setDataSet(masterDataSet);
        customerCodeField.setEditable(false);
        customerCodeField.setColumns(10);
        customerCodeField.setColumnName("SL_RLB_NUM");
        customerCodeField.addMouseListener(new SlRlbNumFieldMouseListener());
        leftPanel.add(customerCodeField,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bkRlbNumPanel = new JPanel();
        GridBagLayout layout1 = new GridBagLayout();
        bkRlbNumPanel.setLayout(layout1);
        bkRlbNumPanel.setName("bkRlbNumPanel");
        cardContainer.add(bkRlbNumPanel, bkRlbNumPanel.getName());
        barcodeLabel = new JLabel();
        bkRlbNumPanel.add(barcodeLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        barcodeLabel.setText(DataModel.getDefault().getLabel("RLB.BK_RLB_NUM"));
        bkRlbNumField = new JdbTextField();
        bkRlbNumPanel.add(bkRlbNumField,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bkRlbNumField.setEditable(false);
        bkRlbNumField.setColumnName("BK_RLB_NUM");
        bkRlbNumField.addMouseListener(new BkRlbNumFieldMouseListener());
        bkRlbNumField.setDataSet(masterDataSet);
        bkRlbNumField.setColumns(10);
        keypadPanel = new KeypadPanel();
        keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), 0, 0, null, null));
        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), 0, 0, null, null));
        detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("DETAIL")));
        detailPanel.add(detailToolBar, "First");
        printButton = deleteDetailButton = new JButton();
        deleteDetailButton.setAction(deleteDetailAction);
        deleteDetailButton.setText("");
        detailToolBar.add(deleteDetailButton);
        addButton = clearDetailButton = new JButton();
        clearDetailButton.setAction(clearDetailAction);
        clearDetailButton.setText("");
        detailToolBar.add(clearDetailButton);
        detailScrollPane = new TableScrollPane();
        detailPanel.add(detailScrollPane);
        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setEditable(false);
        detailTable.setDataSet(detailDataSet);
        detailScrollPane.setViewportView(detailTable);
        // The preferred size is 40 rows wide and 5 rows high. With a row height of 16, that is 640 by
        // 80 pixels.
        detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 40, detailTable.getRowHeight() * 5));
        hintPanel = new JPanel();
        GridBagLayout layout2 = new GridBagLayout();
        int[] promptColumnWidths = new int[3];
        promptColumnWidths[0] = 5;
        promptColumnWidths[2] = 5;
        layout2.columnWidths = promptColumnWidths;
        hintPanel.setLayout(layout2);
        hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), 0, 0, null, null));
        hintLabel = new JLabel();
        hintPanel.add(hintLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 5));
        promptFillerPanel = new JPanel();
        hintPanel.add(promptFillerPanel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bodyPanel = tppPanel = new JPanel();
        GridBagLayout layout3 = new GridBagLayout();
        int[] tppColumnWidths = new int[3];
        tppColumnWidths[0] = 5;
        tppColumnWidths[2] = 5;
        layout3.columnWidths = tppColumnWidths;
        int[] tppRowHeights = new int[2];
        tppRowHeights[1] = 5;
        layout3.rowHeights = tppRowHeights;
        tppPanel.setLayout(layout3);
        tppPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TPP"), 0, 0, null, null));
        tppScrollPane = new JScrollPane();
        tppScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        tppPanel.add(tppScrollPane, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        descriptionArea = tppTextArea = new JTextArea();
        tppTextArea.setBackground(tppPanel.getBackground());
        tppTextArea.setEditable(false);
        tppTextArea.setRows(3);
        tppScrollPane.setViewportView(tppTextArea);
        custPanel = customerPanel = new JPanel();
        GridBagLayout layout4 = new GridBagLayout();
        int[] customerColumnWidths = new int[4];
        customerColumnWidths[0] = 5;
        customerColumnWidths[3] = 5;
        layout4.columnWidths = customerColumnWidths;
        int[] customerRowHeights = new int[6];
        customerRowHeights[1] = 5;
        customerRowHeights[3] = 5;
        customerRowHeights[5] = 5;
        layout4.rowHeights = customerRowHeights;
        customerPanel.setLayout(layout4);
        customerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CUST"), 0, 0, null, null));
        cardNoLabel = customerLabel1 = new JLabel();
        customerPanel.add(customerLabel1,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cardNoField = customerField1 = new JTextField();
        customerField1.setEditable(false);
        customerField1.setColumns(10);
        customerPanel.add(customerField1,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        custNumLabel = customerLabel2 = new JLabel();
        customerPanel.add(customerLabel2,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        custNumField = customerField2 = new JTextField();
        customerField2.setEditable(false);
        customerPanel.add(customerField2,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        custGradeLabel = customerLabel3 = new JLabel();
        customerPanel.add(customerLabel3,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        inputField = customerField3 = new JTextField();
        customerField3.setEditable(false);
        customerPanel.add(customerField3,
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        customerFillerPanel = new JPanel();
        customerPanel.add(customerFillerPanel,
                new GridBagConstraints(2, 5, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        customerFillerPanel.setLayout(new BorderLayout(0, 0));
        searchPanel = summaryPanel = new JPanel();
        GridBagLayout layout5 = new GridBagLayout();
        int[] summaryColumnWidths = new int[7];
        summaryColumnWidths[0] = 5;
        summaryColumnWidths[3] = 5;
        summaryColumnWidths[6] = 5;
        layout5.columnWidths = summaryColumnWidths;
        int[] summaryRowHeights = new int[6];
        summaryRowHeights[1] = 5;
        summaryRowHeights[3] = 5;
        summaryRowHeights[5] = 5;
        layout5.rowHeights = summaryRowHeights;
        summaryPanel.setLayout(layout5);
        summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUMMARY"), 0, 0, null, null));
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
        summaryPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setHorizontalAlignment(4);
        ttlQtyField.setColumnName("TTL_QTY");
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumns(10);
        summaryPanel.add(ttlQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlLstValLabel = new JLabel();
        ttlLstValLabel.setText(resources.getString("LBL_TTL_LST_VAL"));
        summaryPanel.add(ttlLstValLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlLstValField = new JdbTextField();
        ttlLstValField.setHorizontalAlignment(4);
        ttlLstValField.setColumnName("TTL_LST_VAL");
        ttlLstValField.setDataSet(masterDataSet);
        ttlLstValField.setEditable(false);
        ttlLstValField.setColumns(10);
        summaryPanel.add(ttlLstValField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        quantityLabel = new JLabel();
        quantityLabel.setText(resources.getString("LBL_TTL_COM_DISC_VAL"));
        summaryPanel.add(quantityLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        quantityField = new JdbTextField();
        quantityField.setHorizontalAlignment(4);
        quantityField.setDataSet(masterDataSet);
        quantityField.setEditable(false);
        quantityField.setColumnName("TTL_COM_DISC_VAL");
        summaryPanel.add(quantityField,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlVipDiscValLabel = new JLabel();
        ttlVipDiscValLabel.setText(resources.getString("LBL_TTL_VIP_DISC_VAL"));
        summaryPanel.add(ttlVipDiscValLabel,
                new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlVipDiscValField = new JdbTextField();
        ttlVipDiscValField.setHorizontalAlignment(4);
        ttlVipDiscValField.setColumnName("TTL_VIP_DISC_VAL");
        ttlVipDiscValField.setDataSet(masterDataSet);
        ttlVipDiscValField.setEditable(false);
        summaryPanel.add(ttlVipDiscValField,
                new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlSglDiscValLabel = new JLabel();
        ttlSglDiscValLabel.setText(resources.getString("LBL_TTL_SGL_DISC_VAL"));
        summaryPanel.add(ttlSglDiscValLabel,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlSglDiscValField = new JdbTextField();
        ttlSglDiscValField.setHorizontalAlignment(4);
        ttlSglDiscValField.setColumnName("TTL_SGL_DISC_VAL");
        ttlSglDiscValField.setDataSet(masterDataSet);
        ttlSglDiscValField.setEditable(false);
        summaryPanel.add(ttlSglDiscValField,
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlWhlDiscValLabel = new JLabel();
        ttlWhlDiscValLabel.setText(resources.getString("LBL_TTL_WHL_DISC_VAL"));
        summaryPanel.add(ttlWhlDiscValLabel,
                new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlWhlDiscValField = new JdbTextField();
        ttlWhlDiscValField.setHorizontalAlignment(4);
        ttlWhlDiscValField.setDataSet(masterDataSet);
        ttlWhlDiscValField.setColumnName("TTL_WHL_DISC_VAL");
        ttlWhlDiscValField.setEditable(false);
        summaryPanel.add(ttlWhlDiscValField,
                new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        summaryFillerPanel = new JPanel();
        summaryPanel.add(summaryFillerPanel,
                new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryFillerPanel.setLayout(new BorderLayout(0, 0));
        payPanel = paymentPanel = new JPanel();
        GridBagLayout layout6 = new GridBagLayout();
        int[] paymentRowHeights = new int[4];
        paymentRowHeights[1] = 5;
        paymentRowHeights[3] = 5;
        layout6.rowHeights = paymentRowHeights;
        int[] paymentColumnWidths = new int[7];
        paymentColumnWidths[0] = 5;
        paymentColumnWidths[6] = 5;
        layout6.columnWidths = paymentColumnWidths;
        paymentPanel.setLayout(layout6);
        paymentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PAYMENT"), 0, 0, null, null));
        amountLabel = new JLabel();
        amountLabel.setText(resources.getString("LBL_TTL_PAY_VAL"));
        paymentPanel.add(amountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
        ttlPayValField = new JdbTextField();
        ttlPayValField.setDataSet(masterDataSet);
        ttlPayValField.setColumnName("TTL_PAY_VAL");
        ttlPayValField.setForeground(SystemColor.textHighlight);
        ttlPayValField.setColumns(10);
        ttlPayValField.setHorizontalAlignment(4);
        Font font = ttlPayValField.getFont();
        // Style 1 is bold, at three times the base size. A 12 point font becomes 36 points. The
        // advance and deduct fields below use twice the size.
        ttlPayValField.setFont(new Font(font.getName(), 1, font.getSize() * 3));
        ttlPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
        ttlPayValField.setEditable(false);
        paymentPanel.add(ttlPayValField,
                new GridBagConstraints(2, 0, 4, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        advPayValLabel = new JLabel();
        paymentPanel.add(advPayValLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        advPayValLabel.setText(resources.getString("LBL_ADV_PAY_VAL"));
        advPayValField = new JdbTextField();
        Font font1 = advPayValField.getFont();
        advPayValField.setFont(new Font(font1.getName(), 1, font1.getSize() * 2));
        advPayValField.setHorizontalAlignment(4);
        advPayValField.setForeground(SystemColor.textHighlight);
        advPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
        paymentPanel.add(advPayValField,
                new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        advPayValField.setColumnName("ADV_PAY_VAL");
        advPayValField.setDataSet(masterDataSet);
        advPayValField.setEditable(false);
        accountPanel = paymentSpacerPanel = new JPanel();
        paymentPanel.add(paymentSpacerPanel,
                new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 5, 0));
        paymentSpacerPanel.setLayout(new BorderLayout(0, 0));
        accountLabel = ddtPayValLabel = new JLabel();
        ddtPayValLabel.setText(resources.getString("LBL_DDT_PAY_VAL"));
        paymentPanel.add(ddtPayValLabel,
                new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        accountField = ddtPayValField = new JdbTextField();
        Font font2 = ddtPayValField.getFont();
        ddtPayValField.setFont(new Font(font2.getName(), 1, font2.getSize() * 2));
        ddtPayValField.setHorizontalAlignment(4);
        ddtPayValField.setForeground(SystemColor.textHighlight);
        ddtPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
        paymentPanel.add(ddtPayValField,
                new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ddtPayValField.setColumnName("DDT_PAY_VAL");
        ddtPayValField.setDataSet(masterDataSet);
        ddtPayValField.setEditable(false);
        paymentFillerPanel = new JPanel();
        paymentPanel.add(paymentFillerPanel,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        paymentFillerPanel.setLayout(new BorderLayout(0, 0));
        bizPanel = businessPanel = new JPanel();
        GridBagLayout layout7 = new GridBagLayout();
        int[] businessColumnWidths = new int[7];
        businessColumnWidths[0] = 5;
        businessColumnWidths[6] = 5;
        layout7.columnWidths = businessColumnWidths;
        businessPanel.setLayout(layout7);
        businessPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("BUSINESS"), 0, 0, null, null));
        returnRadio2 = sellingRadio = new JRadioButton();
        sellingRadio.setAction(sellingAction);
        sellingRadio.setSelected(true);
        businessGroup.add(sellingRadio);
        businessPanel.add(sellingRadio,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        returnRadio = returningRadio = new JRadioButton();
        returningRadio.setAction(returningAction);
        businessGroup.add(returningRadio);
        businessPanel.add(returningRadio,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        bookingRadio = new JRadioButton();
        businessGroup.add(bookingRadio);
        bookingRadio.setAction(bookingAction);
        businessPanel.add(bookingRadio,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        deliveryRadio = new JRadioButton();
        businessGroup.add(deliveryRadio);
        deliveryRadio.setAction(deliveringAction);
        businessPanel.add(deliveryRadio,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        cashRadio = new JRadioButton();
        businessGroup.add(cashRadio);
        cashRadio.setAction(unbookingAction);
        businessPanel.add(cashRadio, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        businessFillerPanel = new JPanel();
        businessFillerPanel.setLayout(new BorderLayout());
        businessPanel.add(businessFillerPanel,
                new GridBagConstraints(6, 0, 1, 2, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel = new JPanel();
        GridBagLayout layout8 = new GridBagLayout();
        int[] statusColumnWidths = new int[6];
        statusColumnWidths[0] = 5;
        statusColumnWidths[5] = 5;
        layout8.columnWidths = statusColumnWidths;
        statusPanel.setLayout(layout8);
        statusPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STATUS"), 0, 0, null, null));
        printCheckBox = new JCheckBox();
        statusPanel.add(printCheckBox,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        printCheckBox.setSelected(true);
        printCheckBox.setAction(printSwitchAction);
        customerCheckBox = vipCheckBox = new JCheckBox();
        vipCheckBox.setAction(vipSwitchAction);
        statusPanel.add(vipCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        applyCheckBox = policyCheckBox = new JCheckBox();
        statusPanel.add(policyCheckBox,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        policyCheckBox.setSelected(true);
        policyCheckBox.setAction(policySwitchAction);
        autoPrintCheckBox = giftingCheckBox = new JCheckBox();
        statusPanel.add(giftingCheckBox,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        giftingCheckBox.setSelected(true);
        giftingCheckBox.setAction(giftingSwitchAction);
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        statusPanel.add(mainPanel, new GridBagConstraints(5, 0, 1, 2, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        remarkPanel = new JPanel();
        // The remarks panel is hidden when the program runs but stays visible in the GUI designer.
        if (!Beans.isDesignTime()) {
            remarkPanel.setVisible(false);
        }
        remarkPanel.setName("remarksPanel");
        GridBagLayout layout9 = new GridBagLayout();
        int[] remarksColumnWidths = new int[3];
        remarksColumnWidths[0] = 5;
        remarksColumnWidths[2] = 5;
        layout9.columnWidths = remarksColumnWidths;
        int[] remarksRowHeights = new int[2];
        remarksRowHeights[1] = 5;
        layout9.rowHeights = remarksRowHeights;
        remarkPanel.setLayout(layout9);
        remarkPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RLB.REMARKS"), 0, 0, null, null));
        priceField = new JdbTextField();
        priceField.setBorder(new EmptyBorder(0, 0, 0, 0));
        priceField.setEditable(false);
        priceField.setColumnName("REMARKS");
        priceField.setDataSet(masterDataSet);
        remarkPanel.add(priceField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel = inputSidePanel = new JPanel();
        inputSidePanel.setLayout(new BorderLayout());
        inputPanel = new JPanel();
        GridBagLayout layout10 = new GridBagLayout();
        int[] inputColumnWidths = new int[6];
        inputColumnWidths[5] = 5;
        layout10.columnWidths = inputColumnWidths;
        int[] inputRowHeights = new int[2];
        inputRowHeights[1] = 5;
        layout10.rowHeights = inputRowHeights;
        inputPanel.setLayout(layout10);
        inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
        billAttrPanel = rlbAttrPanel = new JPanel();
        // The attribute panels start hidden and are shown only when code elsewhere makes them visible.
        rlbAttrPanel.setVisible(false);
        GridBagLayout layout11 = new GridBagLayout();
        int[] rlbAttrColumnWidths = new int[7];
        rlbAttrColumnWidths[0] = 5;
        layout11.columnWidths = rlbAttrColumnWidths;
        rlbAttrPanel.setLayout(layout11);
        inputPanel.add(rlbAttrPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        billAttrLabel1 = rlbAttr1Label = new JLabel();
        rlbAttr1Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
        rlbAttrPanel.add(rlbAttr1Label,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        billAttrCombo1 = rlbAttr1ComboBox = new JdbComboBox();
        rlbAttr1ComboBox.setDataSet(masterDataSet);
        rlbAttr1ComboBox.setColumnName("RLB_ATTR_1_DESC");
        rlbAttr1ComboBox.setPrototypeDisplayValue("");
        rlbAttr1ComboBox.setNextFocusOnEnter(false);
        rlbAttr1ComboBox.addKeyListener(new EnterEventKeyAdapter());
        rlbAttrPanel.add(rlbAttr1ComboBox,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        billAttrPanel2 = rlbAttrSpacerPanel = new JPanel();
        rlbAttrSpacerPanel.setPreferredSize(new Dimension(5, 0));
        rlbAttrPanel.add(rlbAttrSpacerPanel,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        rlbAttrSpacerPanel.setLayout(new BorderLayout(0, 0));
        billAttrLabel2 = rlbAttr2Label = new JLabel();
        rlbAttr2Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
        rlbAttrPanel.add(rlbAttr2Label,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        billAttrCombo2 = rlbAttr2ComboBox = new JdbComboBox();
        rlbAttr2ComboBox.setDataSet(masterDataSet);
        rlbAttr2ComboBox.setColumnName("RLB_ATTR_2_DESC");
        rlbAttr2ComboBox.setPrototypeDisplayValue("");
        rlbAttr2ComboBox.setNextFocusOnEnter(false);
        rlbAttr2ComboBox.addKeyListener(new EnterEventKeyAdapter());
        rlbAttrPanel.add(rlbAttr2ComboBox,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        counterPanel = counterInputPanel = new JPanel();
        GridBagLayout layout12 = new GridBagLayout();
        int[] counterColumnWidths = new int[7];
        counterColumnWidths[0] = 5;
        counterColumnWidths[4] = 5;
        layout12.columnWidths = counterColumnWidths;
        counterInputPanel.setLayout(layout12);
        inputPanel.add(counterInputPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        counterNumLabel = new JLabel();
        counterInputPanel.add(counterNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER"));
        counterField = counterNumInputField = new JdbTextField();
        counterNumInputField.addFocusListener(new CounterNumInputFieldFocusListener());
        counterNumInputField.setNextFocusOnEnter(false);
        counterNumInputField.setDataSet(inputDataSet);
        counterNumInputField.setColumnName("COUNTER_NUM");
        counterNumInputField.addKeyListener(new EnterEventKeyAdapter());
        counterInputPanel.add(counterNumInputField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        // The document converts typed text to upper case, so codes are matched in upper case. A limit
        // of -1 means the length is not limited here.
        counterNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        cardButton = counterNumButton = new JdbButton();
        counterNumButton.setDataSet(inputDataSet);
        counterNumButton.setColumnName("COUNTER_NUM");
        counterInputPanel.add(counterNumButton,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
        counterNumButton.setMargin(new Insets(0, 0, 0, 0));
        counterNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        counterNameField = new JdbTextField();
        counterNameField.setEditable(false);
        counterNameField.setDataSet(inputDataSet);
        counterNameField.setColumnName("COUNTER_NAME");
        counterInputPanel.add(counterNameField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        counterCheck = new JCheckBox();
        counterInputPanel.add(counterCheck,
                new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        counterCheck.setText(DataModel.getDefault().getCaption("LOCKED"));
        counterCheck.addItemListener(new CounterLockedCheckItemListener());
        bksModePanel = locInputPanel = new JPanel();
        GridBagLayout layout13 = new GridBagLayout();
        int[] locColumnWidths = new int[5];
        locColumnWidths[0] = 5;
        layout13.columnWidths = locColumnWidths;
        locInputPanel.setLayout(layout13);
        inputPanel.add(locInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        locNumLabel = new JLabel();
        locInputPanel.add(locNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC"));
        discountTextField = locNumInputField = new JdbTextField();
        locNumInputField.addFocusListener(new LocNumInputFieldFocusListener());
        locNumInputField.setNextFocusOnEnter(false);
        locNumInputField.setDataSet(inputDataSet);
        locNumInputField.setColumnName("LOC_NUM");
        locNumInputField.addKeyListener(new EnterEventKeyAdapter());
        locInputPanel.add(locNumInputField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        locNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        itemLookupButton = locNumButton = new JdbButton();
        locNumButton.setDataSet(inputDataSet);
        locNumButton.setColumnName("LOC_NUM");
        locInputPanel.add(locNumButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
        locNumButton.setMargin(new Insets(0, 0, 0, 0));
        locNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        locLockedCheckBox = new JCheckBox();
        locLockedCheckBox.setText(DataModel.getDefault().getCaption("LOCKED"));
        locInputPanel.add(locLockedCheckBox,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        locLockedCheckBox.addItemListener(new LocLockedCheckItemListener());
        sellerPanel = sellerInputPanel = new JPanel();
        GridBagLayout layout14 = new GridBagLayout();
        int[] sellerColumnWidths = new int[7];
        sellerColumnWidths[0] = 5;
        sellerColumnWidths[4] = 5;
        layout14.columnWidths = sellerColumnWidths;
        sellerInputPanel.setLayout(layout14);
        inputPanel.add(sellerInputPanel,
                new GridBagConstraints(3, 0, 1, 1, 1.5, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumLabel = new JLabel();
        sellerInputPanel.add(sellerNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumLabel.setText(DataModel.getDefault().getLabel("SELLER"));
        sellerField = sellerNumInputField = new JdbTextField();
        sellerNumInputField.addFocusListener(new SellerNumInputFieldFocusListener());
        sellerNumInputField.setNextFocusOnEnter(false);
        sellerNumInputField.setDataSet(inputDataSet);
        sellerNumInputField.setColumnName("SELLER_NUM");
        sellerNumInputField.addKeyListener(new EnterEventKeyAdapter());
        sellerInputPanel.add(sellerNumInputField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        searchButton = sellerNumButton = new JdbButton();
        sellerNumButton.setDataSet(inputDataSet);
        sellerNumButton.setColumnName("SELLER_NUM");
        sellerInputPanel.add(sellerNumButton,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumButton.setMargin(new Insets(0, 0, 0, 0));
        sellerNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        sellerNameField = new JdbTextField();
        sellerNameField.setEditable(false);
        sellerNameField.setDataSet(inputDataSet);
        sellerNameField.setColumnName("SELLER_NAME");
        sellerInputPanel.add(sellerNameField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        sellerLockedCheckBox = optionCheckBox1 = new JCheckBox();
        optionCheckBox1.setText(DataModel.getDefault().getCaption("LOCKED"));
        sellerInputPanel.add(optionCheckBox1,
                new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        optionCheckBox1.addItemListener(new SellerLockedCheckItemListener());
        attrPanel = rlbDtlAttrPanel = new JPanel();
        rlbDtlAttrPanel.setVisible(false);
        GridBagLayout layout15 = new GridBagLayout();
        int[] rlbDtlAttrColumnWidths = new int[7];
        rlbDtlAttrColumnWidths[0] = 5;
        layout15.columnWidths = rlbDtlAttrColumnWidths;
        rlbDtlAttrPanel.setLayout(layout15);
        inputPanel.add(rlbDtlAttrPanel,
                new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        channelLabel = rlbDtlAttr1Label = new JLabel();
        rlbDtlAttr1Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_1"));
        rlbDtlAttrPanel.add(rlbDtlAttr1Label,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        attr1Combo = rlbDtlAttr1ComboBox = new JComboBox<>();
        rlbDtlAttr1ComboBox.setPrototypeDisplayValue("");
        rlbDtlAttr1ComboBox.addKeyListener(new EnterEventKeyAdapter());
        rlbDtlAttrPanel.add(rlbDtlAttr1ComboBox,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        channelRow = rlbDtlAttrSpacerPanel = new JPanel();
        rlbDtlAttrSpacerPanel.setPreferredSize(new Dimension(5, 0));
        rlbDtlAttrPanel.add(rlbDtlAttrSpacerPanel,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        rlbDtlAttrSpacerPanel.setLayout(new BorderLayout(0, 0));
        detailAttrLabel2 = rlbDtlAttr2Label = new JLabel();
        rlbDtlAttr2Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_2"));
        rlbDtlAttrPanel.add(rlbDtlAttr2Label,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        attr2Combo = rlbDtlAttr2ComboBox = new JComboBox<>();
        rlbDtlAttr2ComboBox.setPrototypeDisplayValue("");
        rlbDtlAttr2ComboBox.addKeyListener(new EnterEventKeyAdapter());
        rlbDtlAttrPanel.add(rlbDtlAttr2ComboBox,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bksModePanel2 = bksModeInputPanel = new JPanel();
        GridBagLayout layout16 = new GridBagLayout();
        int[] bksModeColumnWidths = new int[3];
        bksModeColumnWidths[2] = 5;
        layout16.columnWidths = bksModeColumnWidths;
        bksModeInputPanel.setLayout(layout16);
        inputPanel.add(bksModeInputPanel,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bksModeLabel = new JLabel();
        bksModeInputPanel.add(bksModeLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        bksModeLabel.setText(DataModel.getDefault().getLabel("SUP"));
        statusCombo = bksModeInputComboBox = new JComboBox<>();
        bksModeInputComboBox.setPrototypeDisplayValue("");
        bksModeInputComboBox.addKeyListener(new EnterEventKeyAdapter());
        bksModeInputComboBox.addActionListener(new BksModeInputActionListner());
        bksModeInputPanel.add(bksModeInputComboBox,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeInputPanel = new JPanel();
        GridBagLayout layout17 = new GridBagLayout();
        int[] prodCodeColumnWidths = new int[4];
        prodCodeColumnWidths[0] = 5;
        layout17.columnWidths = prodCodeColumnWidths;
        prodCodeInputPanel.setLayout(layout17);
        inputPanel.add(prodCodeInputPanel,
                new GridBagConstraints(6, 0, 1, 1, 2.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeLabel = new JLabel();
        prodCodeInputPanel.add(prodCodeLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT"));
        inputField2 = prodCodeInputField = new JTextField();
        prodCodeInputField.addFocusListener(new ProdCodeInputFieldFocusListener());
        prodCodeInputField.addKeyListener(new ProdCodeInputFieldKeyAdapter());
        prodCodeInputPanel.add(prodCodeInputField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        clearButton = prodCodeInputButton = new JButton();
        prodCodeInputButton.addActionListener(new ProdCodeInputButtonActionListener());
        prodCodeInputPanel.add(prodCodeInputButton,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeInputButton.setMargin(new Insets(0, 0, 0, 0));
        prodCodeInputButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        inputFillerPanel = new JPanel();
        inputFillerPanel.setLayout(new BorderLayout(0, 0));
        inputPanel.add(inputFillerPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        scrollHolder = copyrightPanel = new JPanel();
        copyrightPanel.setLayout(new BorderLayout());
        vendorLabel = copyrightLabel = new JLabel();
        copyrightLabel.addMouseListener(new CopyrightLabelMouseListener());
        copyrightLabel.setHorizontalAlignment(0);
        copyrightLabel.setForeground(SystemColor.textHighlight);
        copyrightPanel.add(copyrightLabel, "Center");
        // At design time, a fixed grid places every panel so the designer can show them. When the
        // program runs, buildLayout arranges the panels instead, so this grid has no effect on the
        // running layout.
        if (Beans.isDesignTime()) {
            // fixed grid used by the GUI designer only
            GridBagLayout layout18 = new GridBagLayout();
            getContentPane().setLayout(layout18);
            getContentPane().add(toolBarPanel,
                    new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(overviewPanel,
                    new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(keypadPanel,
                    new GridBagConstraints(4, 1, 1, 7, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(detailPanel,
                    new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(hintPanel,
                    new GridBagConstraints(3, 1, 1, 7, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(tppPanel,
                    new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(customerPanel,
                    new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(summaryPanel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(paymentPanel,
                    new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(businessPanel,
                    new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(statusPanel,
                    new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(remarkPanel,
                    new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(inputSidePanel,
                    new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(inputPanel,
                    new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            getContentPane().add(copyrightPanel,
                    new GridBagConstraints(0, 7, 5, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        } else {
            layoutPanels();
        }
    }

    private static void attachPopupMenu(Component component, JPopupMenu popupMenu) {}

    private boolean manualEdit = true;

    private String hiddenAreas;

    /** 按键板已启用 */
    private boolean keypadEnabled = false;

    private String keypadFormula;

    private String inputDeviceList;

    private boolean returningHistoryReferring = false;

    /**
     * Devices are kept in a list, so the order in which they are added is the order in which they
     * are kept.
     */
    private ArrayList<AsynchronousInputDevice> inputDevices = new ArrayList<AsynchronousInputDevice>();

    private String customerFields;

    private boolean deviceReadyFlag = false;

    private String refundPayModes;

    private String counterCode;

    private String exPayModes;

    private String discountPayModeIds;

    private boolean defaultPrintSwitch = true;

    private ActionListener clickListener = null;

    private boolean billReverseAutoPrint = true;

    private String billReverseExplanation;

    private boolean defaultGifting = true;

    private boolean allLocked = true;

    private BigDecimal[] adjustLimitValues = null;

    private boolean defaultHintSwitch = true;

    private boolean retailBillGeneratedPrompt = false;

    private boolean confirmReset = false;

    private boolean closingFlag = false;

    private String couponNo;

    private boolean defaultPreserve = false;

    private boolean defaultPsCb = false;

    private boolean stockCheckFlag = false;

    private String fiscalCheckMode;

    private String editAction;

    private BigDecimal adjustLimits[] = null;

    private BigDecimal lineValues[] = null;

    private boolean multiSelect = false;

    private String reasonText = "";

    private String billAttributes = "";

    private String detailAttributes = "";

    private boolean cmaRequired = false;

    private boolean attrRequired = false;

    private String codePrefix = "";

    private String errorText = "";

    private boolean counterAccess = false;

    private boolean approveAccess = false;

    private boolean autoFocusFlag = true;

    private boolean priceAdjusted = false;

    private Record currentProduct; // Retrieved product info

    private String currentProdUid;

    private PriceValue priceValue;

    private Record shopRecord;

    /**
     * Loads the customer named by CUST_ID/CUST_OWNER_ID on the master row, copies its grade,
     * points and discount rates into the row, and fills the display fields. If either key is null
     * or the lookup fails, the customer columns are cleared instead.
     */
    private void loadCustomer() {
        Record customerRecord = null;
        Record brandRecord = null;
        if(!this.masterDataSet.isNull("CUST_ID") && !this.masterDataSet.isNull("CUST_OWNER_ID")) {
            Customer customer = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);
            VariantHolder rsh = new VariantHolder();
            // Slot 0 receives the customer record and slot 3 the per-brand records. Slot 3 is only
            // requested when brands are enabled.
            rsh.value = new RecordSet[]{
                            new RecordSet(),
                            null,
                            null,
                            brandEnabled ? new RecordSet() : null
                        };
            VariantHolder veh = new VariantHolder();
            try {
                // Any exception from the remote call is swallowed, so customerRecord stays null
                // and the else branch clears the row as if there were no customer.
                if(customer.get(new Object[]{
                            this.masterDataSet.getBigDecimal("CUST_ID"),
                            this.masterDataSet.getBigDecimal("CUST_OWNER_ID")
                        }, rsh, veh))
                {
                    customerRecord = ((RecordSet[])rsh.value)[0].getRecord(0);
                    if(brandEnabled) {
                        this.brandRecords = ((RecordSet[])rsh.value)[3];
                        if(this.brandRecords.recordCount() > 0) {
                            // Builds "brandId:grade;" pairs, one per brand. With no brand rows a
                            // single "*:grade;" entry is used, taking the grade currently on the
                            // master row.
                            this.brandGradeMap = "";
                            for(int i = 0; i < this.brandRecords.recordCount(); i ++) {
                                this.brandGradeMap += brandRecords.getRecord(i).getField("BRAND_ID").getString() + ":" + 
                                        brandRecords.getRecord(i).getField("CUST_GRD").getString() + ';';
                            }
                        } else {
                            this.brandGradeMap = "*:" + this.masterDataSet.getString("CUST_GRD") + ';';
                        }
                    } else {
                        this.brandRecords = null;
                        this.brandGradeMap = null;
                    }
                }
            } catch(Exception e) {
                    //ignored.  
            }
        }
        JLabel[] labels = new JLabel[]{
                            cardNoLabel,
                            custNumLabel,
                            custGradeLabel,
                            };
		
        JTextField[] textFields = new JTextField[]{
                        cardNoField,
                        custNumField,
                        inputField,
                        };
        if(customerRecord != null) {
            // A card number already typed on the row takes precedence over the one stored on the
            // customer.
            if(this.masterDataSet.getString("CARD_NUM").length() > 0) {
                customerRecord.getField("CARD_NUM").setString(this.masterDataSet.getString("CARD_NUM"));
            }
            this.masterDataSet.setString("CUST_NUM", customerRecord.getField("CUST_NUM").getString());
            this.masterDataSet.setString("CUST_NAME", customerRecord.getField("CUST_NAME").getString());
            this.masterDataSet.setString("CUST_GRD", customerRecord.getField("CUST_GRD").getString());
            this.masterDataSet.setBigDecimal("PNT_AVL", customerRecord.getField("PNT_AVL").getNumber());
            // A null DISC_RATE means no discount, so the rate defaults to 1.
            BigDecimal vipDiscountRate = BigDecimal.ONE;
            if(!customerRecord.getField("DISC_RATE").isNull()) {
                vipDiscountRate = customerRecord.getField("DISC_RATE").getNumber();
            }
            this.masterDataSet.setBigDecimal("VIP_DISC_RATE", vipDiscountRate);
            if(brandEnabled && brandRecords != null) {
                // Only at shop level ("SH") with a known shop do the brand's grade, points and
                // rate replace the customer-wide ones. When the brand has no DISC_RATE, the
                // customer rate stays.
                if(brandLevel2.equalsIgnoreCase("SH") && shopRecord != null) {
                    String brandId = shopRecord.getField("BRAND_ID").getString();
                    int row = brandRecords.locate(0, "BRAND_ID", brandId, 0);
                    if(row >= 0) {
                        brandRecord = brandRecords.getRecord(row);
                        this.masterDataSet.setString("CUST_GRD", brandRecord.getField("CUST_GRD").getString());
                        this.masterDataSet.setBigDecimal("PNT_AVL", brandRecord.getField("PNT_AVL").getNumber());
                        if(!brandRecord.getField("DISC_RATE").isNull()) {
                            this.masterDataSet.setBigDecimal("VIP_DISC_RATE", brandRecord.getField("DISC_RATE").getNumber());
                    }
                }
                }
            }
            // Each customer anniversary is moved to its nearest yearly occurrence relative to the
            // document or fiscal date before the formula tests it. A match marks the sale as
            // BIRTHDAY pricing, otherwise DAILY.
            DateMatcher customerBspDateScope = new DateMatcher(this.customerBspDateScopeFormula);
            Date date = this.dateColumnName.equalsIgnoreCase("DOC_DATE") ? createDate : fiscalDate;
            HashMap dateMap = new HashMap();
            if(!customerRecord.getField("BIRTHDAY").isNull()) {
                dateMap.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(customerRecord.getField("BIRTHDAY").getDate(), date));
            }
            if(!customerRecord.getField("DAY_1").isNull()) {
                dateMap.put("DAY_1", DateMatcher.getNearestAnnualDate(customerRecord.getField("DAY_1").getDate(), date));
            }
            if(!customerRecord.getField("DAY_2").isNull()) {
                dateMap.put("DAY_2", DateMatcher.getNearestAnnualDate(customerRecord.getField("DAY_2").getDate(), date));
            }
            if(customerBspDateScope.match(dateMap, date)) {
                this.masterDataSet.setString("DATE_TYPE", "BIRTHDAY");
            } else {
                this.masterDataSet.setString("DATE_TYPE", "DAILY");
            }
			
            // The grade must appear as "grade;" in the external grade list. A plain substring test
            // can also match a grade that ends another longer grade. EXT_VIP_DISC_RATE is left
            // untouched when the test fails.
            if((customerGradesExternal.length() > 0) && 
                (customerGradesExternal.indexOf(customerRecord.getField("CUST_GRD").getString() + ';') >= 0) && 
                (customerRecord.getField("EXT_DISC_RATE") != null) &&
                !customerRecord.getField("EXT_DISC_RATE").isNull()) {
                this.masterDataSet.setBigDecimal("EXT_VIP_DISC_RATE", customerRecord.getField("EXT_DISC_RATE").getNumber());
            }
            // labels[i] pairs with textFields[i], so both arrays must keep the same order and
            // length.
            for(int i = 0; i < textFields.length; i ++) {
                JTextField field = textFields[i];
                // Field names hold a prefix before the first '.'. The column name is the part
                // after it, or the whole name if there is no '.'.
                String fieldName = field.getName().substring(field.getName().indexOf('.') + 1);
                if(customerRecord.getField(fieldName) != null) {
                    RecordField recordField = customerRecord.getField(fieldName);
                    // A value on the brand record overrides the customer value for the same
                    // column.
                    if(brandRecord != null && brandRecord.getField(fieldName) != null){
                        recordField = brandRecord.getField(fieldName);
                    }
                    if(recordField.isNull()) {
                        field.setText("");
                    } else {
                        String value = "";
                        switch(new RecordFieldFormat(field.getName()).getType()) {
                        case 1:
                            // stripTrailingZeros can leave a negative scale, for example 100
                            // becomes 1E+2. Setting the scale back to 0 makes it print as "100".
                            BigDecimal n = recordField.getNumber().stripTrailingZeros();
                            if(n.scale() < 0) {
                                n = n.setScale(0);
                            }
                            value = n.toString();
                            field.setHorizontalAlignment(JTextField.TRAILING);
                            break;
                        case 11:
                            field.setHorizontalAlignment(JTextField.TRAILING);
                            value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.DATE).format(recordField.getDate());
                            break;
                        case 12:
                            field.setHorizontalAlignment(JTextField.TRAILING);
                            value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.TIME).format(recordField.getTime());
                            break;
                        case 13:
                            field.setHorizontalAlignment(JTextField.TRAILING);
                            value = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.TIMESTAMP).format(recordField.getTimestamp());
                            break;
                        default:
                            field.setHorizontalAlignment(JTextField.LEADING);
                            value = recordField.getAsObject().toString();
                            break;
                        }
                        field.setText(value);
						
                        // The birthday label and field turn red only when BIRTHDAY pricing
                        // applies. Otherwise they copy the colour of the name controls.
                        if(fieldName.equals("BIRTHDAY")) {
                            if(masterDataSet.getString("DATE_TYPE").equals("BIRTHDAY")) {
                                labels[i].setForeground(SystemColor.RED);
                                field.setForeground(SystemColor.RED);
                            } else {
                                labels[i].setForeground(nameLabel.getForeground());
                                field.setForeground(nameField.getForeground());
                            }
                        }
                    } 
                }
            }
        }else{
            this.masterDataSet.setAssignedNull("CUST_NAME");
            this.masterDataSet.setAssignedNull("CUST_NUM");
            this.masterDataSet.setAssignedNull("CUST_GRD");
            this.masterDataSet.setAssignedNull("CARD_PSWD");
            this.masterDataSet.setAssignedNull("PNT_AVL");
            this.masterDataSet.setAssignedNull("VIP_DISC_RATE");
            this.masterDataSet.setAssignedNull("EXT_VIP_DISC_RATE");
            for(JLabel label: labels) {
                label.setForeground(nameLabel.getForeground());
            }
            for(JTextField field: textFields) {
                String fieldName = field.getName().substring(field.getName().indexOf('.') + 1);
                // With no customer, the name field shows the related customer type description
                // when one is set.
                if(fieldName.equals("CUST_NAME") && !this.masterDataSet.isNull("REL_CUST_TYPE")) {
                    field.setText(this.masterDataSet.getString("REL_CUST_TYPE_DESC"));
                } else {
                    field.setText("");
                }
            }
        }
    }

    private RecordSet counterRecordSet;

    private Record counterRecord;

    private Record locationRecord;

    private Record sellerRecord;

    private RecordSet detailSet2;

    private RecordSet lineSet;

    private RecordSet mallSellerRecordSet;

    private RecordSet attrRecords;

    /**
     * A new frame starts with bill type "SL" until a mode change sets another.
     */
    private String billType = "SL";

    private BigDecimal advancePayVal;

    private String locPrefix;

    private String emplNumPrefix;

    private boolean shopPayModeControl = false;

    private boolean priceEditable = false;

    /** 可退明细商品 */
    private RecordSet deliverableItems = null;

    /**
     * Each format is a separate instance, so changing one never affects the others.
     */
    private RecordFormat billFormat = new RecordFormat("@");

    /** 格式的实例 */
    private RecordFormat recordFormat = new RecordFormat("@");

    private RecordFormat sellerFormat = new RecordFormat("@");

    private RecordFormat emplFormat = new RecordFormat("@");

    private String[] phrases = null;

    private long lastTime = 0L;

    private String excludedCodes[] = null;

    private RecordSet brandRecords = null;

    private String brandGradeMap = null;

    private RecordSet appliedPromotionRecordSet = null;

    private RecordSet policyRecordSet = null;

    /**
     * Maps a code to a two-dimensional array. With HashMap a second entry for the same code
     * replaces the first.
     */
    private HashMap<String, Object[][]> activatedCodes = new HashMap<String, Object[][]>();

    private RecordSet cancelSet = null;

    private RecordSet payModeRecords;

    /**
     * Starts at 0, meaning no time adjustment until one is set.
     */
    private long timeOffset = 0L;

    private boolean stateFlag = false;

    private Vector<Component> focusOrder;

    private boolean cardReadMode = true;

    private ArrayList<Component> componentList = new ArrayList<Component>();

    private Pattern barcodePattern;

    private ArrayList<Pattern> patternList = null;

    private ArrayList<String> codeList = null;

    /**
     * Whether retailing without price is allowed.
     */
    private boolean absentPriceAllowed = false;

    // Applies the valid "W" promotion policies to the detail lines.
    private void applyPromotionDiscounts() {
        if (!applyCheckBox.isSelected()) {
            return;
        }

        // multiCons is set when any valid "W" rule has PS_INCLD, meaning lines already marked "PS"
        // still count toward the thresholds.
        boolean multiCons = false;
        groupSet.empty();

        promotionDataSet.first();
        while (promotionDataSet.inBounds()) {
            if (!BoolStr.getBoolean(promotionDataSet.getString("VALID")) ||
                    !promotionDataSet.getString("TPP_KIND").equals("W")) {
                promotionDataSet.next();
                continue;
            }
            // All valid "W" rules are merged into one group row. The group's product codes are joined
            // with ';', DR_LM is the highest of them, and SPEC_OFR stays "T" once any rule sets it.
            if (groupSet.isEmpty()) {
                groupSet.insertRow(false);
                groupSet.setString("PROD_CODE", "");
                groupSet.setString("EX_PROD_CODE", "");
                groupSet.setBigDecimal("PROD_CLS_QTY", (BigDecimal.ZERO));
                groupSet.setBigDecimal("DR_LM", (BigDecimal.ZERO));
                groupSet.setString("SPEC_OFR", "");
            }
            // A code that appears as a substring of the joined list is not added again. A code that is
            // part of another code is skipped as well.
            if (groupSet.getString("PROD_CODE").indexOf(promotionDataSet.getString(
                    "PROD_CODE")) < 0) {
                String s = groupSet.getString("PROD_CODE");
                if (s.length() > 0) {
                    s += ';';
                }
                s += promotionDataSet.getString("PROD_CODE");
                groupSet.setString("PROD_CODE", s);
            }
            if (groupSet.getString("EX_PROD_CODE").indexOf(promotionDataSet.
                    getString("EX_PROD_CODE")) < 0) {
                String s = groupSet.getString("EX_PROD_CODE");
                if (s.length() > 0) {
                    s += ';';
                }
                s += promotionDataSet.getString("EX_PROD_CODE");
                groupSet.setString("EX_PROD_CODE", s);
            }
            if (groupSet.getBigDecimal("DR_LM").compareTo(promotionDataSet.
                                                                                                        getBigDecimal("DR_LM")) <
                    0) {
                groupSet.setBigDecimal("DR_LM", promotionDataSet.getBigDecimal("DR_LM"));
            }
            if (!groupSet.getString("SPEC_OFR").equals("T")) {
                groupSet.setString("SPEC_OFR", promotionDataSet.getString("SPEC_OFR"));
            }
            groupSet.post();
            multiCons = multiCons || BoolStr.getBoolean(promotionDataSet.getString(
                    "PS_INCLD"));

            promotionDataSet.next();
        }

        if (groupSet.isEmpty()) {
            return;
        }

        // Rows already applied earlier are undone first. Their "PS" lines are marked by turning
        // GROUP_ID negative, and the other matching lines go back to their base single or VIP rate.
        promotionDataSet2.first();
        while (promotionDataSet2.inBounds()) {
            if (!promotionDataSet2.getString("TPP_KIND").equals("W")) {
                promotionDataSet2.next();
                continue;
            }
            detailDataSet.first();
            while (detailDataSet.inBounds()) {
                if (detailDataSet.getString("RT_MODE").equals("PS") &&
                        detailDataSet.getBigDecimal("GROUP_ID").compareTo(promotionDataSet2.
                        getBigDecimal("PLCY_ID")) == 0) {
                    detailDataSet.setBigDecimal("GROUP_ID",
                                                                            detailDataSet.getBigDecimal("GROUP_ID").
                                                                            negate());
                }
                detailDataSet.next();
            }

            detailDataSet.first();
            while (detailDataSet.inBounds()) {
                if (!matchesRuleGroups(detailDataSet,
                                                             promotionDataSet2.getString("PROD_CODE"),
                                                             promotionDataSet2.getString("EX_PROD_CODE")) ||
                        !(promotionDataSet2.getString("SPEC_OFR").length() == 0 ||
                            promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.
                                getString("SPEC_OFR"))) ||
                        detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
                        compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0 ||
                        detailDataSet.getString("RT_MODE").equals("PS")) {
                    detailDataSet.next();
                    continue;
                }

                BigDecimal unitPrice0 = detailDataSet.getBigDecimal("UNIT_PRICE");
                BigDecimal discRate0 = detailDataSet.getBigDecimal("DISC_RATE");
                detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                        detailDataSet.getBigDecimal("ORG_UNIT_PRICE"));
                if (channelType.equals("SP")) {
                    detailDataSet.setBigDecimal("DISC_RATE",
                                                                            detailDataSet.getBigDecimal(
                            "VIP_DISC_RATE"));
                    if (detailDataSet.getBigDecimal("VIP_DISC_RATE").compareTo(
                            detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal(
                                "ORG_FNL_PRICE"));
                    }
                    else {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal(
                                "ORG_UNIT_PRICE"). multiply(detailDataSet.getBigDecimal(
                                "VIP_DISC_RATE")));
                    }
                    detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                                                            detailDataSet.getBigDecimal(
                            "VIP_DISC_RATE"));
                }
                else {
                    detailDataSet.setBigDecimal("DISC_RATE",
                                                                            detailDataSet.getBigDecimal(
                            "SGL_DISC_RATE"));
                    if (detailDataSet.getBigDecimal("SGL_DISC_RATE").compareTo(
                            detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal(
                                "ORG_FNL_PRICE"));
                    }
                    else {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal(
                                "ORG_UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                                "SGL_DISC_RATE")));
                    }
                    if (channelType.equals("WP")) {
                        detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                                                                detailDataSet.getBigDecimal(
                                "SGL_DISC_RATE"));
                    }
                    detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                                                            detailDataSet.getBigDecimal(
                            "SGL_DISC_RATE"));
                }

                boolean priceChanged = (unitPrice0.compareTo(detailDataSet.
                                                                                                         getBigDecimal(
                        "UNIT_PRICE")) != 0 ||
                                                                discRate0.compareTo(detailDataSet.
                                                                                                        getBigDecimal("DISC_RATE")) !=
                                                                0);

                BigDecimal oldVal = detailDataSet.getBigDecimal("VAL");

                calculateLineValues();

                // When the reset leaves price and rate unchanged, the earlier value is restored, so
                // recalculation does not bring in rounding drift. The price is then taken from that value
                // to 4 decimals.
                if (!priceChanged) {
                    detailDataSet.setBigDecimal("VAL", oldVal);
                    BigDecimal qty = detailDataSet.getBigDecimal("QTY");
                    if (qty.compareTo(BigDecimal.ZERO) != 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE", oldVal.divide(qty, 4, 4));
                    }
                }

                detailDataSet.next();
            }

            // The row is switched off here. It survives the later cleanup only if a rule fires again and
            // marks it "T".
            promotionDataSet2.setString("VALID", "F");

            promotionDataSet2.next();
        }

        BigDecimal boughtQty = BigDecimal.ZERO;
        BigDecimal boughtVal = BigDecimal.ZERO;
        BigDecimal boughtOrgVal = BigDecimal.ZERO;
        detailDataSet.first();
        while (detailDataSet.inBounds()) {
            if ( (!detailDataSet.getString("RT_MODE").equals("PS") || multiCons) &&
                    matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                                                        groupSet.getString("EX_PROD_CODE")) &&
                    (groupSet.getString("SPEC_OFR").length() == 0 ||
                     groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
                             "SPEC_OFR"))) &&
                    detailDataSet.getBigDecimal(channelType.equals("SP") ?
                                                                            "VIP_DISC_RATE" : "SGL_DISC_RATE").
                    compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
                boughtQty = boughtQty.add(detailDataSet.getBigDecimal("QTY"));
                boughtVal = boughtVal.add(detailDataSet.getBigDecimal(channelType.equals(
                        "SP") ? "VIP_VAL" : "SGL_VAL"));
                boughtOrgVal = boughtOrgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
            }
            detailDataSet.next();
        }

        promotionDataSet.last();
        while (promotionDataSet.inBounds()) {
            if (BoolStr.getBoolean(promotionDataSet.getString("VALID"))
                    && (promotionDataSet.getString("TPP_KIND").equals("W"))
                    && (promotionDataSet.getString("TPP_PROP").equals("R"))) {
                // A rule of this kind fires when its PU_QTY threshold is positive and reached, or its
                // PU_VAL threshold is positive and reached; a zero threshold never fires on its own. The
                // walk goes from the last row backwards and stops at the first rule that fires, so only
                // one "R" rule is applied per call.
                if ( (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0 &&
                            promotionDataSet.getBigDecimal("PU_QTY").compareTo(boughtQty) <= 0) ||
                        (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0 &&
                                promotionDataSet.getBigDecimal("PU_VAL").compareTo(boughtVal) <= 0)) {
                    // The VALID column is left out of the match key. When VALID is not the last column, its
                    // slot in cn stays null.
                    String[] cn = new String[promotionDataSet.columnCount() - 1];
                    for (int c = 0; c < promotionDataSet.columnCount(); ++c) {
                        if (! (promotionDataSet.getColumn(c).getColumnName().equals("VALID"))) {
                            cn[c] = promotionDataSet.getColumn(c).getColumnName();
                        }
                    }
                    DataRow policy = new DataRow(promotionDataSet2, cn);
                    for (int c = 0; c < policy.columnCount(); ++c) {
                        Variant v = new Variant();
                        promotionDataSet.getVariant(policy.getColumn(c).getColumnName(), v);
                        policy.setVariant(promotionDataSet.getColumn(c).getColumnName(), v);
                    }
                    policy.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                    policy.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
                    // Option 32 makes the lookup match on every column of the DataRow. A rule already
                    // carried in promotionDataSet2 is reused, not added a second time.
                    if (! promotionDataSet2.locate(policy, Locate.FIRST)) {
                        promotionDataSet2.insertRow(false);
                        for (int c = 0; c < policy.columnCount(); ++c) {
                            Variant v = new Variant();
                            policy.getVariant(c, v);
                            promotionDataSet2.setVariant(policy.getColumn(c).getColumnName(),
                                                                                     v);
                        }
                        promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                        // A new row is given an id one above MAX_PLCY_ID, so it can be told apart from rows
                        // that came from the server.
                        promotionDataSet2.setBigDecimal("PLCY_ID",
                                                                                        promotionDataSet2.getBigDecimal(
                                "MAX_PLCY_ID").
                                                                                        add(BigDecimal.ONE));
                    }
                    promotionDataSet2.setBigDecimal("CUR_PU_QTY", boughtQty);
                    promotionDataSet2.setBigDecimal("CUR_PU_VAL", boughtVal);
                    promotionDataSet2.setBigDecimal("TIMES",
                                                                                    BigDecimal.ONE);
                    promotionDataSet2.setBigDecimal("MAX_PS_QTY",
                                                                                    promotionDataSet2.getBigDecimal("PS_QTY"));
                    BigDecimal psVal = promotionDataSet2.getBigDecimal("PS_VAL");
                    promotionDataSet2.setBigDecimal("MAX_PS_VAL", psVal);
                    // For way "A" the gift is capped by what was spent above the threshold. With PU_VAL 100,
                    // PS_VAL 30 and boughtVal 120, CUR_PS_VAL becomes 20, not 30.
                    if (promotionDataSet2.getString("PS_WAY").equals("A")) {
                        if (boughtVal.subtract(promotionDataSet2.getBigDecimal("PU_VAL")).
                                compareTo(psVal) >= 0) {
                            promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
                        }
                        else {
                            promotionDataSet2.setBigDecimal("CUR_PS_VAL",
                                                                                            boughtVal.subtract(
                                    promotionDataSet2.getBigDecimal("PU_VAL")));
                        }
                    }
                    else {
                        promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
                    }
                    promotionDataSet2.setString("VALID", "T");
                    promotionDataSet2.post();

                    break;
                }
            }
            promotionDataSet.prior();
        }

        boolean effective = false;
        BigDecimal remQty = BigDecimal.ZERO,
                remVal = BigDecimal.ZERO;
        boolean psCb = defaultPsCb;
        BigDecimal boughtTotalQty = boughtQty, boughtTotalVal = boughtVal;
        // "P" rules are walked from the last row backwards and draw down the bought totals. Later rows
        // therefore take priority, and the loop ends once neither quantity nor value is left.
        for (promotionDataSet.last();
                 (boughtTotalQty.compareTo(BigDecimal.ZERO) > 0 ||
                    boughtTotalVal.compareTo(BigDecimal.ZERO) > 0) &&
                 promotionDataSet.
                 inBounds();
                 promotionDataSet.prior()) {
            if (BoolStr.getBoolean(promotionDataSet.getString("VALID"))
                    && (promotionDataSet.getString("TPP_KIND").equals("W"))
                    && (promotionDataSet.getString("TPP_PROP").equals("P"))) {
                if ( (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0 &&
                            promotionDataSet.getBigDecimal("PU_QTY").compareTo(boughtTotalQty) <=
                            0) ||
                        (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0 &&
                         promotionDataSet.getBigDecimal("PU_VAL").compareTo(boughtTotalVal) <=
                         0)) {
                    String[] cn = new String[promotionDataSet.columnCount() - 1];
                    for (int c = 0; c < promotionDataSet.columnCount(); ++c) {
                        if (! (promotionDataSet.getColumn(c).getColumnName().equals("VALID"))) {
                            cn[c] = promotionDataSet.getColumn(c).getColumnName();
                        }
                    }
                    DataRow policy = new DataRow(promotionDataSet2, cn);
                    for (int c = 0; c < policy.columnCount(); ++c) {
                        Variant v = new Variant();
                        promotionDataSet.getVariant(policy.getColumn(c).getColumnName(), v);
                        policy.setVariant(promotionDataSet.getColumn(c).getColumnName(), v);
                    }
                    policy.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                    policy.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
                    if (! promotionDataSet2.locate(policy, Locate.FIRST)) {
                        promotionDataSet2.insertRow(false);
                        for (int c = 0; c < policy.columnCount(); ++c) {
                            Variant v = new Variant();
                            policy.getVariant(c, v);
                            promotionDataSet2.setVariant(policy.getColumn(c).getColumnName(),
                                                                                     v);
                        }
                        promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                        promotionDataSet2.setBigDecimal("PLCY_ID",
                                                                                        promotionDataSet2.getBigDecimal(
                                "MAX_PLCY_ID").
                                                                                        add(BigDecimal.ONE));
                    }
                    promotionDataSet2.setBigDecimal("CUR_PU_QTY", boughtQty);
                    promotionDataSet2.setBigDecimal("CUR_PU_VAL", boughtVal);

                    BigDecimal times = BigDecimal.ZERO;
                    String psWay = promotionDataSet2.getString("PS_WAY");
                    BigDecimal psVal = BigDecimal.ZERO;
                    if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
                        // For a quantity rule, times is how many whole thresholds were bought. With PU_QTY 3
                        // and 7 pieces, times is 2 and one piece is left over.
                        times = boughtTotalQty.divide(promotionDataSet2.getBigDecimal("PU_QTY"),
                                0,
                                RoundingMode.FLOOR);
                        psVal = promotionDataSet2.getBigDecimal("PS_VAL").
                                multiply(times);
                    }
                    else if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO)
                                     > 0) {
                        if (! psWay.equals("A")) {
                            times = boughtTotalVal.divide(promotionDataSet2.getBigDecimal(
                                    "PU_VAL"),
                                                                                    0,
                                                                                    RoundingMode.FLOOR);
                            psVal = promotionDataSet2.getBigDecimal("PS_VAL").
                                    multiply(times);
                        }
                        else {
                            // For way "A" a full cycle costs PU_VAL plus PS_VAL. With PU_VAL 100, PS_VAL 30 and
                            // 290 bought, times is 2 (260) and 30 is left over.
                            times = boughtTotalVal.divide(promotionDataSet2.getBigDecimal(
                                    "PU_VAL").add(promotionDataSet2.getBigDecimal("PS_VAL")),
                                                                                    0,
                                                                                    RoundingMode.FLOOR);
                            psVal = promotionDataSet2.getBigDecimal(
                                    "PS_VAL").
                                    multiply(times);
                            BigDecimal remVal1 = boughtTotalVal.subtract(promotionDataSet2.
                                    getBigDecimal("PU_VAL").
                                    add(promotionDataSet2.getBigDecimal("PS_VAL")).
                                    multiply(times));
                            // A remainder that still covers PU_VAL counts as one more, partial cycle. Its gift
                            // is only the part above PU_VAL, so in the example above 30 minus 100 stays below
                            // zero and times stays 2.
                            remVal1 = remVal1.subtract(promotionDataSet2.getBigDecimal("PU_VAL"));
                            if (remVal1.compareTo(BigDecimal.ZERO) >= 0) {
                                times = times.add(BigDecimal.ONE);
                                psVal = psVal.add(remVal1);
                            }
                        }
                    }
                    promotionDataSet2.setBigDecimal("TIMES", times);
                    promotionDataSet2.setBigDecimal("MAX_PS_QTY",
                                                                                    promotionDataSet2.getBigDecimal("PS_QTY").
                                                                                    multiply(times));
                    promotionDataSet2.setBigDecimal("MAX_PS_VAL",
                                                                                    promotionDataSet2.getBigDecimal("PS_VAL").
                                                                                    multiply(times));

                    promotionDataSet2.setBigDecimal("CUR_PS_VAL", psVal);
                    promotionDataSet2.setString("VALID", "T");
                    promotionDataSet2.post();
                    // Only the dimension that triggered the rule is consumed, so a lower-priority rule sees
                    // what is left.
                    if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
                        boughtTotalQty = boughtTotalQty.subtract(promotionDataSet2.
                                getBigDecimal("PU_QTY").
                                multiply(times));
                    }
                    else if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(
                            BigDecimal.ZERO) > 0) {
                        boughtTotalVal = boughtTotalVal.subtract(promotionDataSet2.
                                getBigDecimal("PU_VAL").
                                multiply(times));
                    }
                    // remQty adds up BD_PRC per cycle, which later serves as a target total value. remVal
                    // adds up the gift values.
                    remQty = remQty.add(promotionDataSet2.getBigDecimal("BD_PRC").
                                                            multiply(times));
                    remVal = remVal.add(promotionDataSet2.getBigDecimal("CUR_PS_VAL"));

                    if (promotionDataSet2.getString("PS_CB").length() > 0) {
                        psCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
                    }
                    effective = true;
                }
            }
        }

        // dealQty is the quantity used up by the "P" rules and later limits how many lines they
        // change. dealVal is the whole bought value, since value rules do not reduce it here.
        BigDecimal dealQty = boughtQty.subtract(boughtTotalQty), dealVal = boughtVal;

        promotionDataSet2.first();
        while (promotionDataSet2.inBounds()) {
            // Rows not marked valid are dropped. That includes every "W" row switched off at the start
            // of this method and not found again.
            if (! (promotionDataSet2.getString("VALID").equals("T"))) {
                promotionDataSet2.deleteRow();
            }
            else {
                promotionDataSet2.next();
            }
        }

        // Only the first "W" row of property "R" is applied; the break at the end of its branch ends
        // the walk.
        promotionDataSet2.first();
        while (promotionDataSet2.inBounds()) {
            if (! (promotionDataSet2.getString("TPP_KIND").equals("W"))) {
                promotionDataSet2.next();
                continue;
            }

            if (promotionDataSet2.getString("TPP_PROP").equals("R")) {
                BigDecimal pp = null;
                if (! promotionDataSet2.isNull("DISC_RATE")) {
                    pp = promotionDataSet2.getBigDecimal("DISC_RATE");
                }
                boolean preserve = defaultPreserve;
                if (promotionDataSet2.getString("PRSV_DISC").length() > 0) {
                    preserve = BoolStr.getBoolean(promotionDataSet2.getString("PRSV_DISC"));
                }
                BigDecimal giftVal = null;
                boolean giftCb = defaultPsCb;
                if (! promotionDataSet2.isNull("PS_VAL")) {
                    giftVal = promotionDataSet2.getBigDecimal("CUR_PS_VAL");
                    if (promotionDataSet2.getString("PS_CB").length() > 0) {
                        giftCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
                    }
                }

                // An explicit discount rate wins over a gift value.
                if (pp != null) {
                    giftVal = null;
                }
                else if (giftVal != null) {
                    // When PS_CB is set, the discount the lines already carry is counted against the gift.
                    // Example: gift 50, original value 500, current value 480, so the gift left is 30.
                    if (giftCb) {
                        giftVal = giftVal.subtract(boughtOrgVal.subtract(boughtVal));
                    }
                    if (giftVal.compareTo(BigDecimal.ZERO) <= 0) {
                        giftVal = null;
                        // A gift that is used up means a rate of 1, and that leaves the lines as they are.
                        pp = BigDecimal.ONE;
                    }
                    else {
                        // The gift becomes one rate spread over the whole bought value. With boughtVal 480 and
                        // gift 30, the rate is 450/480, about 0.9375, at the scale of WHL_DISC_RATE.
                        pp = boughtVal.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                                boughtVal.subtract(giftVal).divide(boughtVal,
                                detailDataSet.getColumn("WHL_DISC_RATE").getScale(),
                                RoundingMode.HALF_UP);
                    }
                }

                BigDecimal adjustment = BigDecimal.ZERO;
                long currentRow = -1;

                detailDataSet.first();
                while (detailDataSet.inBounds()) {
                    if ( (detailDataSet.getString("RT_MODE").equals("PS") && !multiCons) ||
                            !matchesRuleGroups(detailDataSet,
                                                                 promotionDataSet2.getString("PROD_CODE"),
                                                                 promotionDataSet2.getString("EX_PROD_CODE")) ||
                            !(promotionDataSet2.getString("SPEC_OFR").length() == 0 ||
                                promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.
                                getString("SPEC_OFR"))) ||
                            detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")
                            .compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0) {
                        detailDataSet.next();
                        continue;
                    }

                    if (pp != null && pp.compareTo(BigDecimal.ONE) != 0) {
                        String brandId = detailDataSet.getString(brandMode.equalsIgnoreCase(
                                "SH") ? "SHOP_BRAND_ID" : (brandMode.equalsIgnoreCase("MB") ?
                                "MAIN_BRAND_ID" : "BRAND_ID"));

                        BigDecimal discRate0 = detailDataSet.
                                getBigDecimal(
                                channelType.equals("SP") ?
                                "VIP_DISC_RATE" : "SGL_DISC_RATE");
                        BigDecimal discRate = null;
                        // With preserve on, or when a gift is spread, the rule rate is multiplied onto the
                        // line's own rate. Otherwise the line gets the lower of the two.
                        if (preserve || giftVal != null) {
                            discRate = discRate0.multiply(pp);
                        }
                        else {
                            discRate = discRate0.compareTo(pp) > 0 ? pp : discRate0;
                        }
                        if (discRate.compareTo(discRate0) != 0) {
                            if (codeTable2 != null && giftVal == null) {
                                BigDecimal maxDiscRate = null;
                                // The brand's "PM" code, when present, is a lower bound on the rate and is only
                                // checked for explicit rates. A value that does not parse is ignored.
                                String s = codeTable2.get(new String[] {brandId, "PM"}, null);
                                if (s != null && s.length() > 0) {
                                    try {
                                        maxDiscRate = new BigDecimal(s);
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                                if (maxDiscRate != null && maxDiscRate.compareTo(discRate) > 0) {
                                    // If the bound is above the line's current rate, the line keeps its current rate
                                    // rather than being raised.
                                    discRate = maxDiscRate.compareTo(discRate0) > 0 ? discRate0 :
                                            maxDiscRate;
                                }
                            }

                            detailDataSet.setBigDecimal("DISC_RATE", discRate);
                            detailDataSet.setBigDecimal("WHL_DISC_RATE", discRate);
                            if (channelType.equals("WP")) {
                                detailDataSet.setBigDecimal("VIP_DISC_RATE", discRate);
                            }
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                                    "DISC_RATE")));

                            if (detailDataSet.isNull("LINKS")) {
                                detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                            }

                            calculateLineValues();

                            // adjustment adds up the value taken off so far, so the rounding gap against the
                            // gift can be measured afterwards.
                            if (giftVal != null) {
                                adjustment = adjustment.add(detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_VAL" : "SGL_VAL")).subtract(detailDataSet.
                                        getBigDecimal("VAL"));
                            }
                        }

                        // The last line with a nonzero price is remembered; any rounding gap is put on it.
                        if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
                            currentRow = detailDataSet.getInternalRow();
                        }
                    }
                    else {
                        if (detailDataSet.isNull("LINKS")) {
                            detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                        }
                    }

                    detailDataSet.next();
                }

                // The remembered line absorbs the gap. Its value is lowered by the gift still owed, and
                // its price and rate are worked out again from that value.
                if (giftVal != null && giftVal.compareTo(adjustment) != 0 && currentRow >= 0) {
                    detailDataSet.goToInternalRow(currentRow);

                    BigDecimal val = detailDataSet.getBigDecimal("VAL").add(adjustment).subtract(giftVal);
                    if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                            val.divide(detailDataSet.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));
                        // A line with zero unit price takes the final price as its unit price, so the rate
                        // stays 1 and no division by zero happens.
                        if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE"));
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    BigDecimal.ONE);
                        }
                        else {
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE").
                                                                                    divide(detailDataSet.
                                                                                                 getBigDecimal("UNIT_PRICE"),
                                    detailDataSet.getColumn("DISC_RATE").getScale(),
                                    RoundingMode.HALF_UP));
                        }
                    }

                    detailDataSet.setBigDecimal("WHL_VAL", val);
                    detailDataSet.setBigDecimal("VAL", roundUnit != null ? roundUnit.round(val) : val);
                    detailDataSet.post();
                }

                break;
            }

            promotionDataSet2.next();
        }

        BigDecimal qty = BigDecimal.ZERO, val = BigDecimal.ZERO, orgVal = BigDecimal.ZERO;
        if (effective) {
            detailDataSet.first();
            // Only as many matching lines as the "P" rules used up are changed, counted in order. A
            // limit of zero or less means no limit.
            while (detailDataSet.inBounds() && ( (dealQty.compareTo(BigDecimal.ZERO) <= 0 ||
                                                                                        qty.compareTo(dealQty) < 0) &&
                                                                                    (dealVal.compareTo(BigDecimal.ZERO) <=
                                                                                     0 || val.compareTo(dealVal) < 0))) {
                if ( (!detailDataSet.getString("RT_MODE").equals("PS") || multiCons) &&
                        matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                                                            groupSet.getString("EX_PROD_CODE")) &&
                        (groupSet.getString("SPEC_OFR").length() == 0 ||
                         groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
                                 "SPEC_OFR"))) &&
                        detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
                        compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
                    qty = qty.add(detailDataSet.getBigDecimal("QTY"));
                    val = val.add(detailDataSet.getBigDecimal(channelType.equals("SP") ?
                                                                                                        "VIP_VAL" : "SGL_VAL"));
                    orgVal = orgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
                }
                // When the last counted line goes past dealQty, the value of the extra pieces at their
                // final price is added to the target. They keep their price and are not discounted.
                if (qty.compareTo(dealQty) > 0 && remQty.compareTo(BigDecimal.ZERO) > 0 &&
                        dealQty.compareTo(BigDecimal.ZERO) > 0) {
                    remQty = remQty.add(detailDataSet.getBigDecimal("FNL_PRICE").
                                                            multiply(qty.subtract(dealQty)));
                }
                detailDataSet.next();
            }

            if (qty.compareTo(BigDecimal.ZERO) > 0 ||
                    val.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal ratio = BigDecimal.ONE;
                if (val.compareTo(BigDecimal.ZERO) != 0) {
                    // A BD_PRC target takes priority. The ratio scales the lines so that their value comes
                    // to remQty.
                    if (remQty.compareTo(BigDecimal.ZERO) > 0) {
                        ratio = remQty.divide(val,
                                                                    detailDataSet.getColumn("WHL_DISC_RATE").
                                                                    getScale(),
                                                                    RoundingMode.HALF_UP);
                    }
                    else if (remVal.compareTo(BigDecimal.ZERO) > 0) {
                        // With PS_CB set, discount already given is subtracted from the gift, as for the "R"
                        // rules. A gift that is used up leaves the ratio at 1.
                        if (psCb) {
                            remVal = remVal.subtract(orgVal.subtract(val));
                        }
                        if (remVal.compareTo(BigDecimal.ZERO) <= 0) {
                            remVal = BigDecimal.ZERO;
                        }
                        else {
                            // Example: val 400 and gift 100 give a ratio of 0.75.
                            ratio = val.subtract(remVal).divide(val,
                                                                                            detailDataSet.getColumn(
                                    "WHL_DISC_RATE").
                                    getScale(),
                                    RoundingMode.HALF_UP);
                        }
                    }
                }

                BigDecimal currentQty = BigDecimal.ZERO, currentVal = BigDecimal.ZERO;
                BigDecimal currency = BigDecimal.ZERO;
                long currentRow = -1;

                detailDataSet.first();
                while (detailDataSet.inBounds() && ( (dealQty.compareTo(BigDecimal.ZERO) <= 0 ||
                                                                                            currentQty.compareTo(dealQty) < 0) &&
                                                                                        (dealVal.compareTo(BigDecimal.ZERO) <=
                                                                                         0 || currentVal.compareTo(dealVal) < 0))) {
                    if ( (detailDataSet.getString("RT_MODE").equals("PS") && !multiCons) ||
                            !matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                                                                 groupSet.getString("EX_PROD_CODE")) ||
                            !(groupSet.getString("SPEC_OFR").length() == 0 ||
                                groupSet.getString("SPEC_OFR").equals(detailDataSet.getString(
                                        "SPEC_OFR"))) ||
                            detailDataSet.getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").
                            compareTo(groupSet.getBigDecimal("DR_LM")) < 0) {
                        detailDataSet.next();
                        continue;
                    }

                    currentQty = currentQty.add(detailDataSet.getBigDecimal("QTY"));
                    currentVal = currentVal.add(detailDataSet.getBigDecimal(channelType.equals("SP") ?
                            "VIP_VAL" : "SGL_VAL"));

                    if (ratio.compareTo(BigDecimal.ONE) != 0) {
                        BigDecimal discountRate = detailDataSet.getBigDecimal(channelType.equals("SP") ?
                                "VIP_DISC_RATE" : "SGL_DISC_RATE").
                                multiply(ratio);
                        detailDataSet.setBigDecimal("DISC_RATE", discountRate);
                        detailDataSet.setBigDecimal("WHL_DISC_RATE", discountRate);
                        if (channelType.equals("WP")) {
                            detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                                                                    detailDataSet.getBigDecimal(
                                    "WHL_DISC_RATE"));
                        }

                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal(
                                "UNIT_PRICE").multiply(detailDataSet.getBigDecimal(
                                "DISC_RATE")));

                        calculateLineValues();
                    }

                    if (detailDataSet.isNull("LINKS")) {
                        detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                    }

                    currency = currency.add(detailDataSet.getBigDecimal("VAL"));
                    if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
                        currentRow = detailDataSet.getInternalRow();
                    }
                    detailDataSet.next();
                }

                // After rates are scaled, the total can still miss the target by a rounding gap. The last
                // nonzero-priced line takes up the difference.
                if ( (remVal.compareTo(BigDecimal.ZERO) > 0 &&
                            currency.compareTo(currentVal.subtract(remVal)) != 0) ||
                        (remQty.compareTo(BigDecimal.ZERO) > 0 &&
                         currency.compareTo(remQty) != 0)) {
                    if (currentRow >= 0) {
                        detailDataSet.goToInternalRow(currentRow);

                        // The line's new value is its old value minus how far the running total is above the
                        // target, either val minus remVal or remQty.
                        BigDecimal currentVal2 = (remQty.compareTo(BigDecimal.ZERO) <= 0 ?
                                                                            detailDataSet.getBigDecimal("VAL").
                                                                            subtract(currency.subtract(currentVal.subtract(remVal)))
                                                                            : (detailDataSet.getBigDecimal("VAL").
                                                                                 subtract(
                                currency.subtract(remQty))));
                        // A line with zero quantity gets the whole value as its price, so no division by zero
                        // happens.
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal("QTY").
                                                                                compareTo(BigDecimal.ZERO) == 0 ?
                                                                                currentVal2 :
                                                                                currentVal2.
                                                                                divide(detailDataSet.
                                                                                             getBigDecimal("QTY"),
                                                                                             4, RoundingMode.HALF_UP));
                        if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                                0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE"));
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    BigDecimal.ONE);
                        }
                        else {
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE").
                                                                                    divide(detailDataSet.
                                                                                                 getBigDecimal("UNIT_PRICE"),
                                    detailDataSet.getColumn("DISC_RATE").getScale(),
                                    RoundingMode.HALF_UP));
                        }

                        detailDataSet.setBigDecimal("VAL",
                                        roundUnit != null ? roundUnit.round(currentVal2) : currentVal2);
                        detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                                                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("WHL_VAL", currentVal2);

                        if (channelType.equals("WP")) {
                            detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                                                                    detailDataSet.getBigDecimal(
                                    "DISC_RATE"));
                            detailDataSet.setBigDecimal("VIP_VAL", currentVal2);
                        }

                        detailDataSet.post();
                    }
                }
            }
        }

        // Header totals are added up again only after all line changes are posted.
        recalcTotals();
    }

    private CashDrawer cashDrawer = null;

    private CustomerDisplay customerDisplay = null;

    private String displayText;

    private String displayLine;

    private boolean printerOkFlag = false;

    private boolean keypadWasEnabled = false;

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

    private class InputDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
            // An empty entry is stored as an assigned null and disables location and seller input until
            // a counter is chosen.
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("COUNTER_ID");
                ds.setAssignedNull("COUNTER_NAME");

                locAdopted = false;
                sellerEnabled = false;

                counterRecord = null;
                changeAmount = null;

            } else {
                // The lookup is skipped when the cached counter already has this number, so picking from
                // the dialog (which sets counterRecord) does not search again.
                if (counterRecord == null
                        || !counterRecord.getField("SHOP_NUM").getString().equals(
                                newVal.getString())) {
                    int i = -1;
                    if (counterRecordSet != null) {
                        // The number is tried as typed and then with the location prefix, so users may omit
                        // the prefix.
                        i = counterRecordSet.locate(0, "SHOP_NUM", newVal.getString(),
                                0);
                        if (i < 0) {
                            i = counterRecordSet.locate(0, "SHOP_NUM", locPrefix
                                    + newVal.getString(), 0);
                        }
                    }
                    // With no counter list loaded, every non-empty number is rejected here.
                    if (i < 0) {
                        counterRecord = null;

                        throw new RuntimeException(MessageFormat.format(DataModel
                                .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption("COUNTER"), newVal
                                        .getString()));
                    }

                    counterRecord = counterRecordSet.getRecord(i);
                }
                sellerEnabled = BoolStr.getBoolean(counterRecord.getField("SV_ENABLED")
                        .getString());
                uidAdopted = BoolStr.getBoolean(counterRecord.getField("UID_ADOPTED")
                        .getString());
                locAdopted = BoolStr.getBoolean(counterRecord.getField("LOC_ADOPTED")
                        .getString());
                if (!counterRecord.getField("MIN_RT_DISC_RATE").isNull()) {
                    changeAmount = counterRecord.getField("MIN_RT_DISC_RATE").getNumber();
                } else {
                    changeAmount = null;
                }

                if (mergeEnabled) {
                    // Emptying first keeps rows from a previously chosen counter out of the rebuilt list.
                    promotionDataSet.empty();
          
                    loadTppRows(promotionDataSet, appliedPromotionRecordSet);
          
                    RetailPromotionPolicy proxy = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(RetailPromotionPolicy.class);
                    VariantHolder vars = new VariantHolder();
                    VariantHolder msg = new VariantHolder();
                    vars.value = new TransientRecordSet();
                    if (!proxy.listValidPolicy(counterRecord.getField("SHOP_ID").getNumber(),
                            dateColumnName.equalsIgnoreCase("DOC_DATE") ? createDate : fiscalDate, vars, msg)) {
                        throw new Exception((String) msg.value);
                    }
                    policyRecordSet = (RecordSet) vars.value;
          
                    // Skip policies that are already applied.
                    for (int j = policyRecordSet.recordCount() - 1; j >= 0; j--) {
                        Record record = policyRecordSet.getRecord(j);
            
                        // A policy matches an applied one only when retailer, TPP number and line number are
                        // all equal.
                        if(appliedPromotionRecordSet.locate(0, new String[] {"RETAILER_ID","TPP_NUM","LINE_NUM"}, 
                                new Object[] {record.getField("RETAILER_ID").getNumber(),
                                record.getField("TPP_NUM").getString(),
                                record.getField("LINE_NUM").getNumber()}, 0) >= 0) {
                            policyRecordSet.delete(j);
                        }
                    }
          
                    // Applied promotions are loaded first and the remaining valid policies after, so each
                    // policy appears once; the sort then orders rows by kind, property, quantity and value.
                    loadTppRows(promotionDataSet, policyRecordSet);
                    promotionDataSet.setSort(new SortDescriptor(new String[]{"TPP_KIND","TPP_PROP","PU_QTY","PU_VAL"}));
                }

                ds.setBigDecimal("COUNTER_ID", counterRecord.getField("SHOP_ID")
                        .getNumber());
                ds.setString("COUNTER_NAME", counterRecord.getField("SHOP_NAME")
                        .getString());
                ds.setBigDecimal("OWNER_ID", counterRecord.getField("OWNER_ID")
                        .getNumber());
            }
            // Location and seller depend on the counter, so they are cleared whenever the counter
            // changes or is emptied.
            ds.setAssignedNull("LOC_NUM");
            ds.setAssignedNull("SELLER_NUM");
      
            // Dropping the cached mall seller list forces the seller validation to reload it for the new
            // counter.
            mallSellerRecordSet = null;
      
            BigDecimal value = changeAmount != null ? changeAmount : defaultMinDiscRate;
            // The effective floor is the larger of the counter's rate (or the default minimum) and the
            // default seller rate; a null on either side yields the other. For example 0.80 and 0.85
            // give 0.85.
            adjustBase = value == null 
                    ? defaultSellerDiscRate 
                            : (defaultSellerDiscRate == null ? value 
                                    : (value.compareTo(defaultSellerDiscRate) > 0 ? value : defaultSellerDiscRate));

            refreshActionStates();
        }
    }

    private class InputDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet ds, Column col) {
            ConditionTree filter = new ConditionTree();
            ConditionLeafNode leaf = new ConditionLeafNode("SHOP_STATUS", RecordFieldFormat.STRING, "=");
            leaf.setString("A");
            filter.setRoot(leaf);
      

            HashMap<String, Object> params = new HashMap<String, Object>();
      
            // Returning null leaves the column unchanged when the dialog is cancelled; otherwise the
            // first selected row becomes the cached counter and its number is validated by the change
            // listener.
            params.put("KEYPAD_ENABLED", keypadEnabled);
      
            RecordSet rs = MallCounterSelectDialog.select(
                    CounterFrame.this,
                    params,
                    shopId,
                    filter,
                    false, true);
            if (rs != null) {
                counterRecord = rs.getRecord(0);

                Variant newVal = new Variant(Variant.STRING);
                newVal.setString(counterRecord.getField("SHOP_NUM").getString());
                return newVal;
            }
            return null;
        }
    }

    private class InputDataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column col, Variant newVal)
                throws Exception {
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LOC_ID");

                locationRecord = null;
            } else {
                if (locationRecord == null
                        || !locationRecord.getField("LOC_NUM").getString().equals(
                                newVal.getString())) {
                    Location proxy = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder vars = new VariantHolder();
                    VariantHolder msg = new VariantHolder();

                    vars.value = new TransientRecordSet();
                    try {
                        // In ML mode locations belong to the chosen counter; in other modes to the frame's
                        // shop.
                        if (!proxy.get(counterMode.equals("ML") ? counterRecord.getField(
                                "SHOP_ID").getNumber() : shopId, newVal.getString(), vars, msg)) {
                            throw new Exception((String) msg.value);
                        }
                        locationRecord = ((RecordSet) vars.value).getRecord(0);
                    } catch (Exception e) {
                        // Remote failures are rethrown unchecked with only their message, which the column
                        // shows as a validation error.
                        throw new RuntimeException(e.getMessage());
                    }
                }
                ds.setBigDecimal("LOC_ID", locationRecord.getField("LOC_ID")
                        .getNumber());
            }

        }
    }

    private class InputDataSetLocNumColumnCustomEditListener implements
         ColumnCustomEditListener {
     @Override
     public Variant customEdit(DataSet ds, Column col) {
         String s = counterField.getText().trim();
     
         // In ML mode a counter must be entered before locations can be listed, since the list is
         // scoped to it.
         if (counterMode.equals("ML") 
                 && s.length() == 0) {
            JOptionPane.showMessageDialog(
                    CounterFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("COUNTER")),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            counterField.requestFocusInWindow();
            return null;
        }
     
         // The counter text may not yet have been validated, so it is resolved here with the same
         // as-typed then prefixed lookup used by the counter listener.
         if (counterMode.equals("ML") 
                 && (counterRecord == null
                        || !counterRecord.getField("SHOP_NUM").getString().equals(s))) {
            int i = -1;
            if (counterRecordSet != null) {
                i = counterRecordSet.locate(0, "SHOP_NUM", s, 0);
                if (i < 0) {
                    i = counterRecordSet.locate(0, "SHOP_NUM",
                            locPrefix + s, 0);
                }
            }
            if (i < 0) {
                counterRecord = null;

                throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                        .getCaption("COUNTER"), s));
            }

            counterRecord = counterRecordSet.getRecord(i);
        }
     
         RecordSet rs = LocationSelectDialog.select(CounterFrame.this,
                 counterMode.equals("ML") ? counterRecord.getField("SHOP_ID").getNumber() : shopId,
                 null, false, true);        
         if (rs != null) {
             locationRecord = rs.getRecord(0);
             discountTextField.setText(locationRecord.getField("LOC_NUM").getString());
             Variant var = new Variant(Variant.STRING);
             var.setString(locationRecord.getField("LOC_NUM").getString());
             return var;
         }
         return null;
     }
 }

    private class InputDataSetSellerNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("SELLER_ID");
                ds.setAssignedNull("SELLER_NAME");

                sellerRecord = null;
                detailSet2 = null;
                cardAmount = null;
            } else {
                if (sellerRecord == null
                        || !sellerRecord.getField("EMPL_NUM").getString().equals(
                                newVal.getString())) {
                    sellerRecord = null;
                    detailSet2 = null;

                    ShopSeller proxy = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(ShopSeller.class);
                    VariantHolder vars = new VariantHolder();
                    VariantHolder msg = new VariantHolder();
                    vars.value = new TransientRecordSet();
                    int i = -1;
                    // In ML mode the counter's own sellers are searched first; if none matches or no counter
                    // is set, the shop's sellers are searched next.
                    if (counterMode.equals("ML")) {
                        if (counterRecord != null) {
                            // The mall seller list is fetched once per counter and reused until the counter
                            // changes.
                            if (mallSellerRecordSet == null) {
                                if (!proxy.list(counterRecord.getField("SHOP_ID").getNumber(),
                                        null, vars, msg)) {
                                    throw new Exception((String) msg.value);
                                }

                                mallSellerRecordSet = (RecordSet) vars.value;
                            }

                            // Matching tries the employee number as typed, then with the employee prefix, then
                            // the SMPD code; on a match the entered value is rewritten to the stored form.
                            i = mallSellerRecordSet.locate(0, "EMPL_NUM", newVal.getString(),
                                    0);
                            if (i < 0) {
                                i = mallSellerRecordSet.locate(0, "EMPL_NUM", emplNumPrefix
                                        + newVal.getString(), 0);
                                if (i >= 0) {
                                    newVal.setString(emplNumPrefix + newVal.getString());
                                }
                            }
                            if (i < 0) {
                                i = mallSellerRecordSet.locate(0, "SMPD_CODE", newVal
                                        .getString(), 0);
                                if (i >= 0) {
                                    newVal.setString(mallSellerRecordSet.getRecord(i).getField(
                                            "SMPD_CODE").getString());
                                }
                            }

                            if (i >= 0) {
                                sellerRecord = mallSellerRecordSet.getRecord(i);
                            }
                        }
                    }
                    if (i < 0) {
                        // The shop seller list is fetched once and kept for the life of the frame.
                        if (lineSet == null) {
                            if (!proxy.list(shopId, null, vars, msg)) {
                                throw new Exception((String) msg.value);
                            }

                            lineSet = (RecordSet) vars.value;
                        }
                        i = lineSet.locate(0, "EMPL_NUM", newVal.getString(),
                                0);
                        if (i < 0) {
                            i = lineSet.locate(0, "EMPL_NUM", emplNumPrefix
                                    + newVal.getString(), 0);
                            if (i >= 0) {
                                newVal.setString(emplNumPrefix + newVal.getString());
                            }
                        }
                        if (i < 0) {
                            i = lineSet.locate(0, "SMPD_CODE", newVal.getString(),
                                    0);
                            if (i >= 0) {
                                newVal.setString(lineSet.getRecord(i).getField("SMPD_CODE")
                                        .getString());
                            }
                        }
                        if (i >= 0) {
                            sellerRecord = lineSet.getRecord(i);
                        }
                    }
          
                    if (i < 0) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_UNKNOWN_OBJECT"), 
                                DataModel.getDefault().getCaption("SHOP_EMP"), newVal
                                        .getString()));
                    }          
                }
                // A seller with a group id and a member count of zero needs its members entered in a
                // dialog before it can be used.
                if (!sellerRecord.getField("SG_ID").isNull() && sellerRecord.getField("MBR_CNT").getNumber().compareTo(BigDecimal.ZERO) == 0) {
                    if (detailSet2 == null) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
  
                        params.put("KEYPAD_ENABLED", keypadEnabled);
                        params.put("SHOP_SELLER_RS", lineSet);
            
                        RecordSet rs = new RecordSet();
                        if(CounterSgInputDialog.input(CounterFrame.this, shopId,
                                counterMode.equals("ML") && counterRecord != null 
                                ? counterRecord.getField("SHOP_ID").getNumber() : null, params, rs)) {
                            // Only a confirmed dialog with at least one row is accepted; otherwise the seller
                            // fields are cleared and focus returns to the seller field.
                            if (rs.recordCount() > 0) {
                                detailSet2 = rs;
                            }
                        }
  
                        if (detailSet2 == null) {
                            newVal.setAssignedNull();
                            ds.setAssignedNull("SELLER_ID");
                            ds.setAssignedNull("SELLER_NUM");
                            ds.setAssignedNull("SELLER_NAME");
                            sellerRecord = null;
              
                            sellerField.requestFocusInWindow();
              
                            return;
                        }
            
                        StringBuffer sb = new StringBuffer();
            
                        // The members' names are joined with '|' as the seller's display name, falling back to
                        // the employee number when a name is empty; for example "Ann|102".
                        for (int j = 0; j < detailSet2.recordCount(); j++) {
                            if (sb.length() > 0) {
                                sb.append('|');
                            }
                            String str = detailSet2.getRecord(j).getField("EMPL_NAME").getString();
                            if (str.length() == 0) {
                                str = detailSet2.getRecord(j).getField("EMPL_NUM").getString();
                            }
                            sb.append(str);
                        }
            
                        // This overwrites the name on the cached seller record, so later reuse shows the
                        // joined member names.
                        sellerRecord.getField("EMPL_NAME").setString(sb.toString());
            
                        inputField2.requestFocusInWindow();
                    }
                } else {
                    // Sellers that are not groups carry no member list.
                    detailSet2 = null;
                }
        
                // The seller's own minimum rate overrides the default seller rate in the floor computed
                // below.
                if (!sellerRecord.getField("MIN_RT_DISC_RATE").isNull()) {
                    cardAmount = sellerRecord.getField("MIN_RT_DISC_RATE").getNumber();
                } else {
                    cardAmount = null;
                }

                ds.setBigDecimal("SELLER_ID", sellerRecord.getField("EMPL_ID")
                        .getNumber());
                ds.setString("SELLER_NAME", sellerRecord.getField("EMPL_NAME")
                        .getString());
            }
      
            BigDecimal tmpBigDecimal1 = cardAmount != null ? cardAmount : defaultSellerDiscRate;
            BigDecimal tmpBigDecimal2 = changeAmount != null ? changeAmount : defaultMinDiscRate;
            // The floor is the larger of the counter rate and the seller rate, each falling back to its
            // default when null. For example a seller rate of 0.70 with a counter rate of 0.75 gives
            // 0.75; if both are null the result is null.
            adjustBase = tmpBigDecimal2 == null
                    ? tmpBigDecimal1
                            : (tmpBigDecimal1 == null ? tmpBigDecimal2 : (tmpBigDecimal2.compareTo(tmpBigDecimal1) > 0 ? tmpBigDecimal2
                                    : tmpBigDecimal1));
        }
    }

    /**
     * Returns the first key whose entries pair this policy id with this product code, or null if
     * none does. HashMap order is unspecified, so if several keys match, which one comes back is not
     * fixed.
     */
    private String findGroupKey(BigDecimal policy_id,String prod_code){
        String ret_value = null;
        for (String key : activatedCodes.keySet()){
            if (ret_value != null) break;
            Object[][] objs = activatedCodes.get(key);
            if (objs == null) continue;
            for(int i=0;i<objs.length;i++){
                if (((BigDecimal)objs[i][0]).compareTo(policy_id)==0
                    && ((String)objs[i][1]).equals(prod_code)){
                    ret_value = key;
                    break;
                }
            }
        }
        return ret_value;
    }

    private boolean compareByOperator(String compare, BigDecimal exp1, BigDecimal exp2) {
        // Tolerance of about 0.0001 used by every operator below. It is built from a double, so its
        // value is the binary approximation of .0001, not exactly 0.0001.
        BigDecimal incre = new BigDecimal(.0001);
        // "EQ" is true when the two values differ by less than the tolerance, e.g. 10.00005 vs 10 is
        // equal.
        if (compare.equals("EQ")){
            //等于控制precise
            if (exp1.subtract(exp2).abs().compareTo(incre)<0){
                return true;
            }else{
                return false;
            }
        }else if (compare.equals("NG")){
            //不低于
            if (exp1.subtract(exp2).compareTo(incre)>=0 &&
                    exp1.subtract(exp2).compareTo(new BigDecimal(0))>0 ){
                return false;
            }else{
                return true;
            }
        }else if (compare.equals("LS")){
            //低于控制precise
            if (exp1.subtract(exp2).compareTo(incre.negate())<0){
                return true;
            }else{
                return false;
            }
        }else{
            //不控制
            return false;
        }
    }

    /**
     * Tries each loaded promotion against one bill line and applies the first one that fits. It
     * returns false at once when the check box is not selected. On a match it rewrites the line's
     * prices, marks it "PS", and sets GROUP_ID to the policy id.
     */
    private boolean applyPolicy(Record rec) {
        //检查当前是否需要apply促销
        if (!autoPrintCheckBox.isSelected()) return false;
        boolean ret_value = false;
        // Kind/prop pairs are scanned in this order, so "S" policies win over "W" and "R" over "P"
        // when several fit.
        String props[][] = {{"S","R"},{"S","P"},{"W","R"},{"W","P"}};
        for(int j=0;j<props.length;j++){
            promotionDataSet2.first();
            while(promotionDataSet2.inBounds()){
                if (promotionDataSet2.getString("TPP_KIND").equals(props[j][0])
                        && promotionDataSet2.getString("TPP_PROP").equals(props[j][1])){
                    String main_type = promotionDataSet2.getString("TPP_TYPE");
                    if (main_type.equals("SR3") || main_type.equals("SR5")
                        || main_type.equals("SP3") || main_type.equals("SP8")
                        || main_type.equals("WR3") || main_type.equals("WR5")
                        || main_type.equals("WP3") || main_type.equals("WP5")){
                        ret_value = matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
                    }else if (main_type.equals("SR4")
                            || main_type.equals("SP4")
                            || main_type.equals("WR4")
                            || main_type.equals("WP4")){
                        ret_value = compareByOperator(
                                promotionDataSet2.getString("PS_PRC_CTRL"),
                                rec.getField("ORG_FNL_PRICE").getNumber(),
                                promotionDataSet2.getBigDecimal("PS_PRC"))
                                && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
                    }else if (main_type.equals("SP2")){
                        //按品类折扣
                        ret_value = rec.getField("PROD_CLS_CODE").getString().equals(promotionDataSet2.getString("PROD_CODE"));
                    }else if (main_type.equals("SP6")){
                        ret_value = compareByOperator(
                                promotionDataSet2.getString("PS_PRC_CTRL"),
                                rec.getField("ORG_FNL_PRICE").getNumber(),
                                promotionDataSet2.getBigDecimal("CUR_BASE_PRC"))
                                && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
                    }else if (main_type.equals("SP7")){
                        ret_value = compareByOperator(
                                promotionDataSet2.getString("PS_PRC_CTRL"),
                                rec.getField("ORG_FNL_PRICE").getNumber(),
                                promotionDataSet2.getBigDecimal("CUR_PU_VAL"))
                                && matchesRuleGroups(rec,promotionDataSet2.getString("PS_CODE"),"");
                    }
                    // A policy that matches but has no quantity left resets ret_value to false, so
                    // scanning moves on to later policies.
                    if (ret_value){
                        // 检验是否可继续促销
                        BigDecimal remainnum = promotionDataSet2.getBigDecimal("MAX_PS_QTY").
                                subtract(promotionDataSet2.getBigDecimal("CUR_PS_QTY")).
                                subtract(rec.getField("QTY").getNumber());
                        // Quantity cap, e.g. MAX_PS_QTY 10, CUR_PS_QTY 7, QTY 4 leaves -1 and the
                        // line is rejected. With QTY 3 it is accepted and CUR_PS_QTY becomes 10.
                        if (remainnum.compareTo(BigDecimal.ZERO)<0){
                            ret_value = false;
                        }else{
                            // 更新数量
                            promotionDataSet2.setBigDecimal("CUR_PS_QTY",promotionDataSet2.getBigDecimal("CUR_PS_QTY").
                                    add(rec.getField("QTY").getNumber()));
                            //根据类型赋值
                            if (main_type.equals("SR5")
                                || main_type.equals("SP8")
                                || main_type.equals("WR5")
                                || main_type.equals("WP5")){
                                // Rate-based types keep the original unit price and apply
                                // ADT_DISC_RATE, e.g. 40 x 0.8 = 32.0000.
                                rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
                                rec.getField("DISC_RATE").setNumber(promotionDataSet2.getBigDecimal("ADT_DISC_RATE"));
                                rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber().multiply
                                    (rec.getField("DISC_RATE").getNumber()).setScale(4, RoundingMode.HALF_UP));
                            }else{
                                //其他情况，单品部分改价
                                rec.getField("FNL_PRICE").setNumber(promotionDataSet2.getBigDecimal("ADT_VAL").
                                        divide(promotionDataSet2.getBigDecimal("PS_QTY"),4,RoundingMode.HALF_UP));
                                //防止没有原价
                                if (rec.getField("ORG_UNIT_PRICE").getNumber().compareTo(BigDecimal.ZERO)!=0){
                                    rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
                                    rec.getField("DISC_RATE").setNumber(rec.getField("UNIT_PRICE").getNumber().
                                            compareTo(BigDecimal.ZERO)==0?BigDecimal.ONE:rec.getField("FNL_PRICE").getNumber().
                                            divide(rec.getField("UNIT_PRICE").getNumber(),detailDataSet.getColumn("DISC_RATE").getScale(),RoundingMode.HALF_UP));
                                }else{
                                    rec.getField("UNIT_PRICE").setNumber(rec.getField("FNL_PRICE").getNumber());
                                    rec.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                                }
                            }
                            // Under channel "CM" the VIP rate keeps the original rate. Other
                            // channels take the promotion rate.
                            if (channelType.equals("CM")){
                                rec.getField("VIP_DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
                            }else{
                                rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                            }
                            rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                            rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                            rec.getField("RT_MODE").setString("PS");
                        }
                    }
                }
                if (ret_value){
                    rec.getField("GROUP_ID").setNumber(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    break;
                }//如果取到促销信息则停止比较
                promotionDataSet2.next();
            }
            if (ret_value) break;//如果取到促销信息则停止比较
        }
        //返回boolean，作为是否apply属性的查询条件
        return ret_value;
    }

    /**
     * Breaks up promotion lines that no loaded policy still claims. Each one goes back to normal
     * price, its seller rows are moved out of detailSet, and the line is re-applied through
     * applyRecord. The split flags are switched off for the duration and restored in finally, even
     * when an exception is thrown.
     */
    private void expandPromotionLines(){
        //锁定拆分flag
        boolean rec_uid_adopted = uidAdopted;
        boolean rec_doc_uid_enabled = docUidEnabled;
        uidAdopted = false;
        docUidEnabled = false;
	  
        //先保存当前位置
        int old_row = detailDataSet.getRow();
	  
        try{
	  
            //标注引用自promotionDataSet2
            DataRow tmprow = new DataRow(promotionDataSet2, "PLCY_ID");
            //将所有促销行group指向promotionDataSet2行
            detailDataSet.first();
            while(detailDataSet.inBounds()){
                if (detailDataSet.getString("RT_MODE").equals("PS")){
                    // Promotion lines still waiting to be matched carry a negated policy id. If that
                    // policy is still loaded, the line is pointed at it with the positive id and
                    // survives the next pass.
                    tmprow.setBigDecimal("PLCY_ID", detailDataSet.getBigDecimal("GROUP_ID").negate());
                    if (promotionDataSet2.locate(tmprow, Locate.FIRST)){
                        detailDataSet.setBigDecimal("GROUP_ID", promotionDataSet2.getBigDecimal("PLCY_ID"));
                    }
                }
                detailDataSet.next();
            }
            //列出所有条目
            ArrayList<Record> recordList = new ArrayList<Record>();
            ArrayList<RecordSet> dlvrordrList = new ArrayList<RecordSet>();
            detailDataSet.first();
            while(detailDataSet.inBounds()){
                // Only lines whose GROUP_ID is still negative are expanded.
                if (detailDataSet.getString("RT_MODE").equals("PS") && detailDataSet.getBigDecimal("GROUP_ID").compareTo(BigDecimal.ZERO)<0){
                    Record rec = new Record(billFormat);
                    DataRow datarow = new DataRow(detailDataSet);
                    detailDataSet.getDataRow(datarow);
                    //将detailDataSet中的记录信息保存到record中
                            DataSetHelper.saveRowToRecord(datarow, rec);
                            //取detailSet
                            DataRow findrow = new DataRow(detailSet, new String[]{"LINE_NUM"});
                            findrow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
                            detailSet.first();
                            RecordSet dlvrordr = null;
                            // Each found seller row is copied and then deleted, so the next locate finds the
                            // following one. dlvrordr stays null when the line has no seller rows.
                            while (detailSet.locate(findrow, Locate.FIRST)){
                                if (dlvrordr == null) dlvrordr = new RecordSet(sellerFormat);
                                Record rec2 = dlvrordr.append();
                                rec2.getField("LINE_NUM").setNumber(detailSet.getBigDecimal("LINE_NUM"));
                                rec2.getField("SELLER_ID").setNumber(detailSet.getBigDecimal("SELLER_ID"));
                                rec2.getField("WEIGHT").setNumber(detailSet.getBigDecimal("WEIGHT"));
                                rec2.post();
                                detailSet.deleteRow();
                            }
                            //赋值
                            rec.getField("RT_MODE").setString("NM");
                            rec.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);
                            //改价单品部分
                        rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
                        rec.getField("DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
                        rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_FNL_PRICE").getNumber());
                            //delete和expand行
                            rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                    rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                    rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
                    // The same Record instance is added on each pass, so every list entry refers to
                    // one object.
                    for(BigDecimal idx2 = BigDecimal.ZERO;
                        idx2.compareTo(rec.getField("QTY").getNumber())<0;
                        idx2 = idx2.add(BigDecimal.ONE)){
                                 rec.getField("QTY").setNumber((idx2.compareTo(rec.getField("QTY").getNumber().subtract(BigDecimal.ONE))<=0)
                                     ? BigDecimal.ONE : rec.getField("QTY").getNumber().subtract(idx2));
                                 recordList.add(rec);
                                 dlvrordrList.add(dlvrordr);
                    }
                            // deleteRow moves to the following row, which is why next() is called only in
                            // the else branch.
                            detailDataSet.deleteRow();
                }else{
                    detailDataSet.next();
                }
            }
            //回复到原有行
            if (old_row>=0 && old_row<detailDataSet.getRowCount()) detailDataSet.goToRow(old_row);
            //进行改价处理
            for(int i=0;i<recordList.size();i++){
                // Re-applying happens after the scan, because applyRecord may change detailDataSet.
                applyRecord(recordList.get(i),null,dlvrordrList.get(i),false);
            }
	  
        }finally{  
            //恢复拆分Flag
            uidAdopted = rec_uid_adopted;
            docUidEnabled = rec_doc_uid_enabled;
        }
    }

    /**
     * The panel is hidden when no promotion is loaded. Otherwise it shows one description per
     * policy, each on its own line.
     */
    private void refreshDescription() {
        //只要promotionDataSet2非空则显示之
        if (!promotionDataSet2.isEmpty()){

            bodyPanel.setVisible(true);
            String retval = "";
            // 描述每条Rule
            promotionDataSet2.first();
            while (promotionDataSet2.inBounds()) {
            if (retval.length() > 0) {
                retval += System.getProperty("line.separator");
            }
            retval += RetailPromotionPolicyUtil.describeStatus(promotionDataSet2.getString("TPP_TYPE"),
                    promotionDataSet2,
                    RetailPromotionPolicyUtil.MAX_VALUE_LENGTH);
            promotionDataSet2.next();
            }

            descriptionArea.setText(retval);
        }else{
            bodyPanel.setVisible(false);
        }
    }

    /**
     * Rebuilds the master totals from the running add-up columns, which are read on the first detail
     * row after posting.
     */
    private void recalcTotals() {
        BigDecimal old_pay = masterDataSet.getBigDecimal("TTL_PAY_VAL");
        detailDataSet.post();
        int oldrow = detailDataSet.getRow();
        detailDataSet.first();
	  
        BigDecimal ttl_qty = detailDataSet.getBigDecimal("QTY_ADD_UP");
        BigDecimal ttl_val = detailDataSet.getBigDecimal("VAL_ADD_UP");
        BigDecimal ttl_lst_val = detailDataSet.getBigDecimal("LST_VAL_ADD_UP");
        BigDecimal ttl_com_discval = detailDataSet.getBigDecimal("LST_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("ORG_VAL_ADD_UP"));
        BigDecimal ttl_vip_discval = null;
        BigDecimal ttl_sgl_discval = null;
        BigDecimal ttl_whl_discval = null;
        // The discount chain depends on the channel. For "CM" it runs ORG→VIP→SGL→WHL, for "SP"
        // ORG→SGL, then VIP and WHL, and for "WP" ORG→SGL→WHL→VIP. Other modes carry no member,
        // single or whole discount, and the common discount is list minus net.
        if (returnRadio2.isSelected() || bookingRadio.isSelected()){
            if (channelType.equals("CM")){
                ttl_vip_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
                ttl_sgl_discval = detailDataSet.getBigDecimal("VIP_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
                ttl_whl_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
            }else if (channelType.equals("SP")){
                ttl_vip_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
                ttl_sgl_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
                ttl_whl_discval = detailDataSet.getBigDecimal("VIP_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
            }else if (channelType.equals("WP")){
                ttl_vip_discval = detailDataSet.getBigDecimal("WHL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("VIP_VAL_ADD_UP"));
                ttl_sgl_discval = detailDataSet.getBigDecimal("ORG_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("SGL_VAL_ADD_UP"));
                ttl_whl_discval = detailDataSet.getBigDecimal("SGL_VAL_ADD_UP").subtract(detailDataSet.getBigDecimal("WHL_VAL_ADD_UP"));
            }
            detailDataSet.goToRow(oldrow);
        }else {
            ttl_vip_discval = BigDecimal.ZERO;
            ttl_sgl_discval = BigDecimal.ZERO;
            ttl_whl_discval = BigDecimal.ZERO;
            detailDataSet.goToRow(oldrow);
            ttl_com_discval = ttl_lst_val.subtract(ttl_val);
        }
        ttl_val = ttl_val.setScale(2,BigDecimal.ROUND_HALF_UP);
        ttl_lst_val = ttl_lst_val.setScale(2,BigDecimal.ROUND_HALF_UP);
        ttl_com_discval = ttl_com_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
        ttl_vip_discval = ttl_vip_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
        ttl_sgl_discval = ttl_sgl_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
        ttl_whl_discval = ttl_whl_discval.setScale(2,BigDecimal.ROUND_HALF_UP);
        //差价尾数叠加
        BigDecimal remain_dz = ttl_lst_val.subtract(ttl_com_discval).
        subtract(ttl_vip_discval).subtract(ttl_sgl_discval).
        subtract(ttl_whl_discval).subtract(ttl_val);
        if(remain_dz.compareTo(BigDecimal.ZERO)!=0){
            //尝试加在最后的打折项上
            if (ttl_whl_discval.compareTo(BigDecimal.ZERO)!=0){
                ttl_whl_discval = ttl_whl_discval.add(remain_dz);
            }else if (ttl_sgl_discval.compareTo(BigDecimal.ZERO)!=0){
                ttl_sgl_discval = ttl_sgl_discval.add(remain_dz);
            }else if (ttl_vip_discval.compareTo(BigDecimal.ZERO)!=0){
                ttl_vip_discval = ttl_vip_discval.add(remain_dz);
            }else{
                ttl_com_discval = ttl_com_discval.add(remain_dz);
            }
        }
        masterDataSet.setBigDecimal("TTL_QTY", ttl_qty);
        masterDataSet.setBigDecimal("TTL_VAL", ttl_val);
        masterDataSet.setBigDecimal("TTL_LST_VAL", ttl_lst_val);
        masterDataSet.setBigDecimal("TTL_COM_DISC_VAL", ttl_com_discval);
        masterDataSet.setBigDecimal("TTL_VIP_DISC_VAL", ttl_vip_discval);
        masterDataSet.setBigDecimal("TTL_SGL_DISC_VAL", ttl_sgl_discval);
        masterDataSet.setBigDecimal("TTL_WHL_DISC_VAL", ttl_whl_discval);
        BigDecimal ttl_pay = null;
        //保留不改变预付款
        if (masterDataSet.isNull("ADV_PAY_VAL")){//如果为空赋零
            masterDataSet.setBigDecimal("ADV_PAY_VAL", BigDecimal.ZERO);
        }
        BigDecimal adv_pay = masterDataSet.getBigDecimal("ADV_PAY_VAL");
        //拆分调整预付款对应的明折比例
        BigDecimal ddt_pay = BigDecimal.ZERO;
        // The shown discounts are prorated by the share already paid in advance, e.g. discounts
        // 6.00, advance 50, payable base 90 give 6 x 50 / 90 = 3.33. When the advance covers the
        // whole base, the full discounts are kept.
        if (returnRadio2.isSelected() && adv_pay.compareTo(BigDecimal.ZERO)>0
                && ttl_val.compareTo(BigDecimal.ZERO)>0
                && ttl_lst_val.subtract(ttl_com_discval).compareTo(BigDecimal.ZERO)>0){
            //如果可以添加明折调整，则计算调整值
            if (displayText.equals("P")){
                ddt_pay = ddt_pay.add(ttl_sgl_discval).add(ttl_whl_discval);
            }
            if (displayLine.equals("P")){
                ddt_pay = ddt_pay.add(ttl_vip_discval);
            }
            if (ddt_pay.compareTo(BigDecimal.ZERO)>0 &&
                    adv_pay.compareTo(ttl_lst_val.subtract(ttl_com_discval))<0){
                ddt_pay = ddt_pay.multiply(adv_pay).divide(ttl_lst_val.subtract(ttl_com_discval),2,BigDecimal.ROUND_HALF_UP);
            }
        }
        masterDataSet.setBigDecimal("DDT_PAY_VAL", ddt_pay);
        if (returnRadio2.isSelected() || returnRadio.isSelected() || bookingRadio.isSelected()) {
            BigDecimal new_pay = ttl_val;
            if (amountRound != null) {
                new_pay = amountRound.round(new_pay);
            }
            ttl_pay = new_pay.subtract(adv_pay).add(ddt_pay);
        } else if (deliveryRadio.isSelected()) {
            BigDecimal dlvr_old = BigDecimal.ZERO;
            for(int i=0;i<deliverableItems.recordCount();i++){
                dlvr_old = dlvr_old.add(deliverableItems.getRecord(i).getField("VAL").getNumber());
            }
            BigDecimal new_pay = ttl_val;
            BigDecimal dlvr_diff = dlvr_old.subtract(new_pay);
            if (amountRound != null){
                new_pay = amountRound.round(new_pay);
                dlvr_diff = amountRound.round(dlvr_diff);
            }
            BigDecimal future_adv_pay = advancePayVal.subtract(dlvr_diff);
            if (future_adv_pay.compareTo(BigDecimal.ZERO)<0){
                future_adv_pay = BigDecimal.ZERO;
            }
            ttl_pay = new_pay.subtract(future_adv_pay);
            if (amountRound != null){
                ttl_pay = amountRound.round(ttl_pay);
            }
        } else if (cashRadio.isSelected()) {
            BigDecimal dlvr_old = BigDecimal.ZERO;
            for(int i=0;i<deliverableItems.recordCount();i++){
                dlvr_old = dlvr_old.add(deliverableItems.getRecord(i).getField("VAL").getNumber());
            }
            dlvr_old = dlvr_old.negate();
            BigDecimal new_pay = ttl_val.negate();
            BigDecimal ret_val = dlvr_old.subtract(new_pay);
            if (amountRound != null){
                ret_val = amountRound.round(ret_val);
            }
            // Cash return produces a refund. A positive result is clamped to zero, so this mode
            // never asks the customer to pay.
            ttl_pay = ret_val.subtract(advancePayVal);
            if (amountRound != null){
                ttl_pay = amountRound.round(ttl_pay);
            }
            if (ttl_pay.compareTo(BigDecimal.ZERO)>0){
                ttl_pay = BigDecimal.ZERO;
            }
        }
        masterDataSet.setBigDecimal("TTL_PAY_VAL", ttl_pay);
        // Entered payments are cleared when the amount due shrinks in size or changes sign, because
        // they may no longer fit.
        if ((ttl_pay.abs().compareTo(old_pay.abs())<0 || ttl_pay.signum()*old_pay.signum()<0) && !payDataSet.isEmpty())payDataSet.deleteAllRows();
        if (detailDataSet.getRowCount() == 0)masterDataSet.setBigDecimal("TTL_ADJ_VAL", BigDecimal.ZERO);
    }

    private void buildProductGroups() {
        if (!applyCheckBox.isSelected()) {
            return;
        }
        promotionDataSet.first();
        // Nothing is grouped when the current line is a PS line, when there are no lines, or when
        // there are no promotions.
        if(detailDataSet.isEmpty() || !promotionDataSet.inBounds() || detailDataSet.getString("RT_MODE").equals("PS")) {
            return;
        }

        // group by product, discount rate and spec offer
        groupSet.empty();
        DataRow schRow = new DataRow(groupSet, new String[] {
                                                                 "PROD_CODE", "EX_PROD_CODE", "PROD_CLS_QTY",
                                                                 "DR_LM", "SPEC_OFR"});
        // The first pass builds the distinct product groups. The second part tries each group in turn
        // and keeps the best total.
        for (promotionDataSet.first(); promotionDataSet.inBounds(); promotionDataSet.next()) {
            // skip invalid promotions
            if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
                continue;
            }
            // skip non-product promoitons
            if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
                continue;
            }
            // skip unrelated productes
            if (matchesRuleGroups(detailDataSet, promotionDataSet.getString("PROD_CODE"),
                                                        promotionDataSet.getString("EX_PROD_CODE"))) {
                // skip promotion thats's not for current special offer
                if((promotionDataSet.getString("SPEC_OFR").length() > 0) && !promotionDataSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
                    continue;
                }

                // skip promotion for low discount rate
                if (!promotionDataSet.isNull("DR_LM") &&
                        promotionDataSet.getBigDecimal("DR_LM").
                        compareTo(detailDataSet.getBigDecimal(
                                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE")) >
                        0){
                    continue;
                }

                // group joinable promotions
                BigDecimal prodClsQty = promotionDataSet.getBigDecimal("PROD_CLS_QTY");
                String prodCode;
                String exProdCode;
                // For a single-product promotion the group key is the line's own PROD_CLS_CODE with no
                // exclusion. All such promotions on the same class therefore fall into one group.
                if (prodClsQty.intValue() == 1) {
                    prodCode = detailDataSet.getString("PROD_CLS_CODE");
                    exProdCode ="";
                } else {
                    prodCode = promotionDataSet.getString("PROD_CODE");
                    exProdCode = promotionDataSet.getString("EX_PROD_CODE");
                }
                // A missing DR_LM is stored as zero, so it also matches groups built from promotions that
                // set DR_LM to zero.
                BigDecimal drLm = BigDecimal.ZERO;
                if (!promotionDataSet.isNull("DR_LM")) {
                    drLm = promotionDataSet.getBigDecimal("DR_LM");
                }
                String specOfr = promotionDataSet.getString("SPEC_OFR");
                schRow.setString("PROD_CODE", prodCode);
                schRow.setString("EX_PROD_CODE", exProdCode);
                schRow.setBigDecimal("PROD_CLS_QTY", prodClsQty);
                schRow.setString("SPEC_OFR", specOfr);
                schRow.setBigDecimal("DR_LM", drLm);
                // At most one group row exists per key of product, exclusion, set size, DR_LM and
                // SPEC_OFR. The values copied from the line fill any other groupSet columns.
                if (!groupSet.locate(schRow, Locate.FIRST)) {
                    groupSet.insertRow(false);
                    Variant v = new Variant();
                    for (int i = 0; i < groupSet.getColumnCount(); ++i) {
                        String colName = groupSet.getColumn(i).getColumnName();
                        if (detailDataSet.hasColumn(colName) != null) {
                            detailDataSet.getVariant(colName, v);
                            groupSet.setVariant(colName, v);
                        }
                    }
                    groupSet.setString("PROD_CODE", prodCode);
                    groupSet.setString("EX_PROD_CODE", exProdCode);
                    groupSet.setBigDecimal("PROD_CLS_QTY", prodClsQty);
                    groupSet.setBigDecimal("DR_LM", drLm);
                    groupSet.setString("SPEC_OFR", specOfr);
                    groupSet.post();
                }
            }
        }
        if (groupSet.isEmpty()) {
            return;
        }

        // each product group
        int row00 = detailDataSet.getRow();
        // on a line with zero quantity multi-product promotions are taken over too
        boolean promotionOnGift = detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) ==
                0;
        BigDecimal totalAdjustedVal = BigDecimal.ZERO;
        RecordSet bestGroupDetail = new RecordSet();
        RecordSet bestGroupPromotion = new RecordSet();
        RecordSet detail00 = new RecordSet();
        RecordSet promotion00 = new RecordSet();
        // Snapshots of the lines and of promotionDataSet2 taken before any group is tried. Every group
        // starts from them, so the groups compete on equal terms.
        DataSetHelper.saveToRecordSet(detailDataSet, detail00, true, null);
        DataSetHelper.saveToRecordSet(promotionDataSet2, promotion00, true, null);
        ArrayList spareVaryGrpPlcyId = new ArrayList();
        ArrayList curVaryGrpPlcyId = new ArrayList();
        ArrayList curGrpPrsvPlcyId = new ArrayList();
        int roundMode = 1; // pass number; a second pass runs when promotions were left over
        for (groupSet.first(); groupSet.inBounds();) {
            //find promotions that 'belong to' current group
            curVaryGrpPlcyId.clear();
            curGrpPrsvPlcyId.clear();
            for (promotionDataSet2.first();
                     promotionDataSet2.inBounds();
                     promotionDataSet2.next()) {
                //skip non product promotions
                if (!promotionDataSet2.getString("TPP_KIND").equals("S")) {
                    continue;
                }
                //multi-product promotions are only taken over on a line with zero quantity
                if (promotionOnGift || promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) <= 0) {
                    // A single-product group matches a promotion through the rule groups. A multi-product
                    // group needs the exact same PROD_CODE and EX_PROD_CODE strings.
                    if ((groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
                            matchesRuleGroups(groupSet,
                                                                promotionDataSet2.getString("PROD_CODE"),
                                                                promotionDataSet2.getString("EX_PROD_CODE"))) ||
                            (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
                             groupSet.getString("PROD_CODE").equals(promotionDataSet2.getString("PROD_CODE")) &&
                             groupSet.getString("EX_PROD_CODE").equals(promotionDataSet2.getString("EX_PROD_CODE")))) {
                        //promotion(s) for current group found - mark corresponding records as processed
                        for (detailDataSet.first(); detailDataSet.inBounds();
                                 detailDataSet.next()) {
                            if (detailDataSet.getString("RT_MODE").equals("PS") &&
                                    detailDataSet.getBigDecimal("GROUP_ID").equals(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                                // Negating GROUP_ID marks the PS lines of this policy as handled. A second match
                                // on the same line would negate it again and restore the original sign.
                                detailDataSet.setBigDecimal("GROUP_ID", detailDataSet.getBigDecimal("GROUP_ID").negate());
                            }
                        }
                        //look for lines of current group product
                        for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
                            // skip unrelated productes
                            if (matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PROD_CODE"),
                                                                        promotionDataSet2.getString("EX_PROD_CODE"))
                                    //discount rate match?
                                    &&(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                                            compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0)
                                    &&(promotionDataSet2.getString("SPEC_OFR").length() == 0 || promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
                                    //avoid processed 'PS' records
                                    &&!detailDataSet.getString("RT_MODE").equals("PS")
                                    //check whether dataset record already marked for current promotion
                                    && !curGrpPrsvPlcyId.contains(Integer.valueOf(detailDataSet.getRow()))){
                                resetRowPrices();
                                //save record number for later linking with promotion
                                curGrpPrsvPlcyId.add(Integer.valueOf(detailDataSet.getRow()));
                            }
                        }
                        // Once a promotion has been claimed by the current group it is made invalid. The
                        // filter loop below then skips it.
                        promotionDataSet2.setString("VALID", "F");
                    }
                }
            }
            // each promotion filter promotions
            for (promotionDataSet2.first();
                     promotionDataSet2.inBounds();
                     promotionDataSet2.next()) {
                // The loops above move the detail cursor, so the current line is restored before each
                // promotion is tested against it.
                detailDataSet.goToRow(row00);
                // skip invalid promotions
                if (!BoolStr.getBoolean(promotionDataSet2.getString("VALID"))) {
                    continue;
                }
                // skip non-product promoitons
                if (!promotionDataSet2.getString("TPP_KIND").equals("S")) {
                    continue;
                }
                if (!matchesRuleGroups(detailDataSet,
                                                             promotionDataSet2.getString("PROD_CODE"),
                                                             promotionDataSet2.getString("EX_PROD_CODE"))) {
                    // A promotion that does not cover the current line is still added to the group's list if
                    // it covers any line collected above. The first such line is enough, hence the break.
                    for (int rowCnt=0;rowCnt<curGrpPrsvPlcyId.size(); ++rowCnt){
                        detailDataSet.goToRow(((Integer)curGrpPrsvPlcyId.get(rowCnt)).intValue()); //row number (not id)
                        if (matchesRuleGroups(detailDataSet,promotionDataSet2.getString("PROD_CODE"),promotionDataSet2.getString("EX_PROD_CODE"))) {
                            curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
                            spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
                            break;
                        }
                    }
                }
            }
            BigDecimal vla = BigDecimal.ZERO;
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal vlaAft = BigDecimal.ZERO;
            BigDecimal appliedVal = BigDecimal.ZERO;
            BigDecimal appliedQty = BigDecimal.ZERO;
            // The sentinel Integer.MAX_VALUE stays as the minimum when no line qualifies, and it is then
            // written to CUR_BASE_PRC.
            BigDecimal minUnitPrice = new BigDecimal(Integer.MAX_VALUE);
            int prodClsQty = groupSet.getBigDecimal("PROD_CLS_QTY").intValue();

            //list of positions for objective set goods
            ArrayList grpGoalPos=new ArrayList();
            ArrayList grpGoalPosCnt=new ArrayList();
            if (prodClsQty > 1) {
                // A set promotion lists its positions in PROD_CODE separated by '+'. For example "A+B+C"
                // gives three positions, each starting at count zero. Blank parts are dropped.
                String [] pos=groupSet.getString("PROD_CODE").split("\\+");
                for (int i=0; i < pos.length; i++) {
                    String aPos=pos[i].trim();
                    //skip blanks
                    if (aPos.length()>0) {
                        grpGoalPos.add(aPos);
                        grpGoalPosCnt.add(BigDecimal.ZERO);
                    }
                }
            }
            // integral quantity and value
            for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
                // skip promotion ones or processed ones
                if (detailDataSet.getString("RT_MODE").equals("PS")) {
                    continue;
                }
                if(!matchesRuleGroups(detailDataSet, groupSet.getString("PROD_CODE"),
                                                            groupSet.getString("EX_PROD_CODE"))){
                    continue;
                }

                // skip promotion thats's not for current special offer
                if((groupSet.getString("SPEC_OFR").length() > 0) && !groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
                    continue;
                }

                // skip products below the discount rate limit
                if(detailDataSet.getBigDecimal(
                        channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                        compareTo(groupSet.getBigDecimal("DR_LM")) < 0){
                    continue;
                }
                qty=qty.add(detailDataSet.getBigDecimal("QTY"));
                vla=vla.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
                         "VIP_VAL" : "ORG_VAL"));
                vlaAft=vlaAft.add(detailDataSet.getBigDecimal("ORG_VAL"));

                // check quantity or value for objective set goods
                if (prodClsQty>1 && detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY"))<0) {
                    if (detailDataSet.getBigDecimal("LINKS").compareTo(BigDecimal.ZERO) <= 0) {
                        appliedQty=appliedQty.add(detailDataSet.getBigDecimal("QTY"));
                        appliedVal=appliedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
                                "VIP_VAL" : "ORG_VAL"));
                    } else {
                        appliedQty=appliedQty.add(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")));
                        // The line value is taken in proportion to the unlinked part, with the ratio rounded
                        // to 2 places. For example, QTY 3 and LINKS 1 give 0.67 of the value.
                        appliedVal=appliedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ?
                         "VIP_VAL" : "ORG_VAL").multiply(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).divide(
                                detailDataSet.getBigDecimal("QTY"),2, RoundingMode.HALF_UP)
                             ));
                    }
                }
                minUnitPrice=(minUnitPrice.compareTo(detailDataSet.getBigDecimal("ORG_FNL_PRICE"))<= 0) ? minUnitPrice :
                        detailDataSet.getBigDecimal("ORG_FNL_PRICE");

                //spread the unlinked quantity over the matching positions of the set
                if (prodClsQty>1 && qty.compareTo(BigDecimal.ZERO)>0 &&
                         detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY"))<0
                     ) {
                    BigDecimal remainedQty =detailDataSet.getBigDecimal("QTY").
                            subtract(detailDataSet.getBigDecimal("LINKS"));
                    while (remainedQty.compareTo(BigDecimal.ZERO) > 0) {
                        //find the matching position with the lowest count
                        BigDecimal sm=new BigDecimal(Integer.MAX_VALUE);
                        int idx=-1;
                        for (int gp=0; gp<grpGoalPos.size(); gp++ ) {
                            String pos=(String)grpGoalPos.get(gp);
                            if (matchesRuleGroups(detailDataSet,
                                                     pos,
                                                     groupSet.getString("EX_PROD_CODE"))) {
                                BigDecimal valSm =(BigDecimal) grpGoalPosCnt.get(gp);
                                if (valSm.compareTo(sm)<0 ) {
                                    sm=valSm;
                                    idx=gp;
                                }
                            }
                        }
                        if (idx<0) {
                            //nothing found, abort search
                            break;
                        }
                        grpGoalPosCnt.set(idx,((BigDecimal)grpGoalPosCnt.get(idx)).add(BigDecimal.ONE));
                        remainedQty=remainedQty.subtract(BigDecimal.ONE);
                    }
                }
            }

            // number of complete sets and number of positions present
            BigDecimal times = new BigDecimal(Integer.MAX_VALUE);
            if(prodClsQty > 1){
                int cntLines = 0;
                for(int i=0; i<grpGoalPosCnt.size(); i++){
                    if(((BigDecimal)grpGoalPosCnt.get(i)).compareTo(BigDecimal.ZERO) > 0){
                        ++cntLines;
                    }
                    if(times.compareTo((BigDecimal)grpGoalPosCnt.get(i)) > 0){
                        times = (BigDecimal)grpGoalPosCnt.get(i);
                    }
                }
                prodClsQty = cntLines;
            }
            // 1. deal prmotion
            // 1.1 sequential top priority exclusive promotions
            for (promotionDataSet.last(); promotionDataSet.inBounds(); promotionDataSet.prior()) {
                // skip invalid promotions
                if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
                    continue;
                }
                // skip non-product promotions
                if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
                    continue;
                }
                // only promotions of property R here
                if (!(promotionDataSet.getString("TPP_PROP").equals("R"))) {
                    continue;
                }
                // find exact promotions
                if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").compareTo(groupSet.
                        getBigDecimal("PROD_CLS_QTY")) != 0) {
                    continue;
                }
                if (!(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
                            matchesRuleGroups(groupSet,
                                                                promotionDataSet.getString("PROD_CODE"),
                                                                promotionDataSet.
                                                                getString("EX_PROD_CODE"))) &&
                        !(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
                            promotionDataSet.getString("PROD_CODE").equals(groupSet.
                        getString("PROD_CODE")) &&
                            promotionDataSet.getString("EX_PROD_CODE").equals(groupSet.
                        getString("EX_PROD_CODE")))) {
                    continue;
                }
                DataRow row = new DataRow(promotionDataSet2,
                                                                    new String[] {"TPP_TYPE", "TPP_KIND",
                                                                    "TPP_PROP", "PROD_CLS_QTY",
                                                                    "PROD_CODE", "EX_PROD_CODE"});
                row.setString("TPP_TYPE", promotionDataSet.getString("TPP_TYPE"));
                row.setString("TPP_KIND", "S");
                row.setString("TPP_PROP", "R");
                row.setBigDecimal("PROD_CLS_QTY", groupSet.getBigDecimal("PROD_CLS_QTY"));
                row.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                row.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
                // An existing row for the same key in promotionDataSet2 is invalidated first. It becomes
                // valid again only if the promotion still qualifies below.
                boolean achieved = promotionDataSet2.locate(row, Locate.FIRST);
                if (achieved) {
                    promotionDataSet2.setString("VALID", "F");
                    promotionDataSet2.post();
                }
                // A promotion qualifies when the group has at least as many positions present as the
                // promotion needs, and either the purchase quantity or the purchase value threshold is
                // reached. A threshold of zero or less never qualifies.
                if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() <=
                        prodClsQty &&
                        (
                        (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) >
                         0 &&
                         promotionDataSet.getBigDecimal("PU_QTY").compareTo(qty) <= 0) ||
                        (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) >
                         0 &&
                         promotionDataSet.getBigDecimal("PU_VAL").compareTo(vla) <= 0)
                        )) {
                    if (!achieved) {
                        promotionDataSet2.insertRow(false);
                    }
                    promotionDataSet.copyTo(promotionDataSet2);
                    promotionDataSet2.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                    promotionDataSet2.setString("EX_PROD_CODE",
                                                                            groupSet.getString("EX_PROD_CODE"));
                    if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1) {
                        promotionDataSet2.setString("PROD_CODE_DESC", "");
                    }
                    if (!achieved) {
                        promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                        // A new promotion row gets the id MAX_PLCY_ID + 1.
                        promotionDataSet2.setBigDecimal("PLCY_ID",
                                                                                        promotionDataSet2.getBigDecimal(
                                "MAX_PLCY_ID").add(BigDecimal.ONE));
                    }
                    promotionDataSet2.setBigDecimal("CUR_PU_QTY", qty);
                    promotionDataSet2.setBigDecimal("CUR_PU_VAL", vla);
                    promotionDataSet2.setBigDecimal("CUR_BASE_PRC", minUnitPrice);
                    promotionDataSet2.setBigDecimal("TIMES", BigDecimal.ONE);
                    promotionDataSet2.setBigDecimal("MAX_PS_QTY",promotionDataSet2.getBigDecimal("PS_QTY"));
                    BigDecimal psV =  promotionDataSet2.getBigDecimal("PS_VAL");
                    promotionDataSet2.setBigDecimal("MAX_PS_VAL",psV);
                    // For PS_WAY "A", the gift value is capped by what exceeds the purchase threshold. For
                    // example, vla 180, PU_VAL 100 and PS_VAL 50 give 50, while vla 130 gives 30.
                    if(promotionDataSet2.getString("PS_WAY").equals("A")){
                        if (vla.subtract(promotionDataSet2.getBigDecimal("PU_VAL")).compareTo(psV) >= 0) {
                            promotionDataSet2.setBigDecimal("CUR_PS_VAL", psV);
                        } else {
                            promotionDataSet2.setBigDecimal("CUR_PS_VAL", vla.subtract(promotionDataSet2.getBigDecimal("PU_VAL")));
                        }
                    } else {
                        promotionDataSet2.setBigDecimal("CUR_PS_VAL", psV);
                    }
                    promotionDataSet2.setString("VALID", "T");
                    promotionDataSet2.post();
                    if (!curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                        curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    }
                    spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    break;
                }
                else {
                    // An R promotion that existed but no longer qualifies moves to the spare list. A
                    // non-empty spare list triggers the second pass.
                    if (achieved) {
                        if (!spareVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                            spareVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
                        }
                        curVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    }
                }
            }
            int timesPresent = 0;

            // 1.2 sequential delta promotions
            BigDecimal vla2 = BigDecimal.ZERO; // sum of base prices
            BigDecimal vla0 = BigDecimal.ZERO; // sum of promotion values
            boolean preserveDiscCur = defaultPsCb;
            // Set groups work on the unlinked quantity and value; single-product groups work on the
            // whole amount.
            BigDecimal restQty = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedQty : qty;
            BigDecimal restVal = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedVal : vla;
            // P promotions are stacked from the last row backwards, each one using what the previous
            // ones left, until neither quantity nor value remains.
            for (promotionDataSet.last();
                     (restQty.compareTo(BigDecimal.ZERO) > 0 || restVal.compareTo(BigDecimal.ZERO) > 0) &&
                     promotionDataSet.inBounds();
                     promotionDataSet.prior()) {
                // skip invalid promotions
                if (!BoolStr.getBoolean(promotionDataSet.getString("VALID"))) {
                    continue;
                }
                // skip non-product promoitons
                if (!promotionDataSet.getString("TPP_KIND").equals("S")) {
                    continue;
                }
                // only promotions of property P here
                if (!(promotionDataSet.getString("TPP_PROP").equals("P"))) {
                    continue;
                }
                // find exact promotions
                if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").compareTo(groupSet.
                            getBigDecimal("PROD_CLS_QTY")) != 0) {
                    continue;
                }
                if (!(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1 &&
                            matchesRuleGroups(groupSet,
                                                                promotionDataSet.getString("PROD_CODE"),
                                                                promotionDataSet.getString("EX_PROD_CODE")))
                        &&
                        !(groupSet.getBigDecimal("PROD_CLS_QTY").intValue() != 1 &&
                            promotionDataSet.getString("PROD_CODE").equals(groupSet.getString("PROD_CODE")) &&
                            promotionDataSet.getString("EX_PROD_CODE").equals(groupSet.getString("EX_PROD_CODE")))
                        ){
                    continue;
                }

                DataRow row = new DataRow(promotionDataSet2,
                                                                    new String[] {"TPP_TYPE", "TPP_KIND",
                                                                    "TPP_PROP", "PROD_CLS_QTY", "PROD_CODE",
                                                                    "EX_PROD_CODE"});
                row.setString("TPP_TYPE", promotionDataSet.getString("TPP_TYPE"));
                row.setString("TPP_KIND", "S");
                row.setString("TPP_PROP", "P");
                row.setBigDecimal("PROD_CLS_QTY", groupSet.getBigDecimal("PROD_CLS_QTY"));
                row.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                row.setString("EX_PROD_CODE", groupSet.getString("EX_PROD_CODE"));
                // Only single-product groups reuse an existing row. Set groups always insert a new row.
                boolean achieved = groupSet.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE) <= 0 && promotionDataSet2.locate(row, Locate.FIRST);
                if (achieved) {
                    promotionDataSet2.setString("VALID", "T");
                    promotionDataSet2.post();
                }
                if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() <=
                        prodClsQty &&
                        (
                        (promotionDataSet.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) >
                         0 &&
                         promotionDataSet.getBigDecimal("PU_QTY").compareTo(restQty) <= 0) ||
                        (promotionDataSet.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) >
                         0 &&
                         promotionDataSet.getBigDecimal("PU_VAL").compareTo(restVal) <= 0)
                        )) {
                    if (!achieved) {
                        promotionDataSet2.insertRow(false);
                    }
                    promotionDataSet.copyTo(promotionDataSet2);
                    promotionDataSet2.setString("PROD_CODE", groupSet.getString("PROD_CODE"));
                    promotionDataSet2.setString("EX_PROD_CODE",
                                                                            groupSet.getString("EX_PROD_CODE"));
                    if (promotionDataSet.getBigDecimal("PROD_CLS_QTY").intValue() == 1) {
                        promotionDataSet2.setString("PROD_CODE_DESC", "");
                    }
                    if (!achieved) {
                        promotionDataSet2.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                        promotionDataSet2.setBigDecimal("PLCY_ID",
                                                                                        promotionDataSet2.getBigDecimal(
                                "MAX_PLCY_ID").add(BigDecimal.ONE));
                    }
                    promotionDataSet2.setBigDecimal("CUR_PU_QTY",
                                                                                    promotionDataSet2.getBigDecimal(
                            "PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedQty : qty);
                    promotionDataSet2.setBigDecimal("CUR_PU_VAL",
                                                                                    promotionDataSet2.getBigDecimal(
                            "PROD_CLS_QTY").compareTo(BigDecimal.ONE) > 0 ? appliedVal : vla);
                    promotionDataSet2.setBigDecimal("CUR_BASE_PRC", minUnitPrice);
                    // times & value
                    BigDecimal curTimes = BigDecimal.ZERO;
                    String psWay = promotionDataSet2.getString("PS_WAY");
                    BigDecimal vla1 = BigDecimal.ZERO;
                    if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO)>0) {
                        // The number of times is the whole number of purchase quantities in the rest, capped
                        // by complete sets. For example, restQty 7 and PU_QTY 3 give 2. For single-product
                        // groups times is Integer.MAX_VALUE, so no cap applies.
                        curTimes = restQty.divide(promotionDataSet2.getBigDecimal("PU_QTY"),0,RoundingMode.FLOOR);
                        //no more times than complete sets
                        if (curTimes.compareTo(times)>0) {
                            curTimes=times;
                        }
                        vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
                    } else {
                        if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO)>0) {
                            if(!psWay.equals("A")){
                                curTimes=restVal.divide(promotionDataSet2.getBigDecimal("PU_VAL"),0,RoundingMode.FLOOR);
                                vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
                            }else{
                                // For PS_WAY "A", each time uses the purchase value plus the gift value. A
                                // remainder that still reaches PU_VAL earns one more, partial time. For example,
                                // restVal 280, PU_VAL 100 and PS_VAL 50 give floor(280/150)=1 and leftVal
                                // 280-150-100=30, so the result is 2 times with value 80.
                                curTimes=restVal.divide(promotionDataSet2.getBigDecimal("PU_VAL").add(
                                        promotionDataSet2.getBigDecimal("PS_VAL")),0,RoundingMode.FLOOR);
                                vla1 = promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes);
                                BigDecimal leftVal =
                                        restVal.subtract(
                                            (promotionDataSet2.getBigDecimal("PU_VAL").add(
                                             promotionDataSet2.getBigDecimal("PS_VAL"))
                                            ).multiply(curTimes)
                                        ).subtract(promotionDataSet2.getBigDecimal("PU_VAL"));
                                if(leftVal.compareTo(BigDecimal.ZERO)>=0){
                                    curTimes=curTimes.add(BigDecimal.ONE);
                                    vla1 = vla1.add(leftVal);
                                }
                            }
                        }
                    }
                    promotionDataSet2.setBigDecimal("TIMES",
                                                                                    curTimes);
                    promotionDataSet2.setBigDecimal("MAX_PS_QTY",promotionDataSet2.getBigDecimal("PS_QTY").multiply(curTimes));
                    promotionDataSet2.setBigDecimal("MAX_PS_VAL",promotionDataSet2.getBigDecimal("PS_VAL").multiply(curTimes));

                    promotionDataSet2.setBigDecimal("CUR_PS_VAL", vla1);
                    promotionDataSet2.setString("VALID", "T");
                    promotionDataSet2.post();
                    if (!curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                        curVaryGrpPlcyId.add(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    }
                    spareVaryGrpPlcyId.remove(promotionDataSet2.getBigDecimal("PLCY_ID"));
                    if (promotionDataSet2.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
                        restQty = restQty.subtract(promotionDataSet2.getBigDecimal("PU_QTY"
                                ).multiply(curTimes));
                        // A quantity-based promotion uses up the whole remaining value, and a value-based one
                        // uses up the remaining quantity. A following promotion therefore works only on what
                        // is left of its own kind.
                        restVal = BigDecimal.ZERO;
                    } else {
                        if (promotionDataSet2.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {
                            restVal = restVal.subtract(promotionDataSet2.getBigDecimal("PU_VAL").multiply(curTimes));
                            restQty = BigDecimal.ZERO;
                        }
                    }
                    vla2 =
                            vla2.add(promotionDataSet2.getBigDecimal(
                                    "BD_PRC").multiply(curTimes));
                    vla0 =
                            vla0.add(promotionDataSet2.getBigDecimal("CUR_PS_VAL"));
                    if (promotionDataSet2.getString("PS_CB").length()>0)
                        preserveDiscCur = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
                    timesPresent = 1;
                }
            }
            // quantity and value taken by the delta promotions
            BigDecimal usedQty = (promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE)>0 ? appliedQty : qty).subtract(restQty);
            BigDecimal usedVal = promotionDataSet2.getBigDecimal("PROD_CLS_QTY").compareTo(BigDecimal.ONE)>0 ? appliedVal : vla;
            // update promotions
            for (promotionDataSet2.first(); promotionDataSet2.inBounds();) {
                // Rows that are invalid or still on the spare list are removed from both the working set
                // and the snapshot.
                if(! (promotionDataSet2.getString("VALID").equals("T") && !spareVaryGrpPlcyId.contains(
                                 promotionDataSet2.getBigDecimal("PLCY_ID")))) {
                    int row = promotion00.locate(0, "PLCY_ID",
                                                                             promotionDataSet2.getBigDecimal(
                                                                                     "PLCY_ID"), 0);
                    if (row >= 0) {
                        promotion00.delete(row);
                    }
                    promotionDataSet2.deleteRow();
                }
                else {
                    promotionDataSet2.next();
                }
            }

            //1.3 discount rate and value discount promotions
            for (promotionDataSet2.first(); promotionDataSet2.inBounds();
                     promotionDataSet2.next()) {
                if (promotionDataSet2.getString("TPP_KIND").equals("S") &&
                        promotionDataSet2.getString("TPP_PROP").equals("R") &&
                        curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {

                    BigDecimal dsc =
                            promotionDataSet2.isNull("DISC_RATE") ?
                            null : promotionDataSet2.getBigDecimal("DISC_RATE");
                    boolean preserveDisc;      //preserve discount ?
                    if (promotionDataSet2.getString("PRSV_DISC").length()>0) {
                        preserveDisc = BoolStr.getBoolean(promotionDataSet2.getString(
                                "PRSV_DISC"));
                    } else {
                        preserveDisc  =  defaultPreserve;
                    }
                    BigDecimal val2 = promotionDataSet2.isNull("PS_VAL") ? null : promotionDataSet2.getBigDecimal("CUR_PS_VAL"); //subtract this value
                    boolean valDiscCb;         //value discount considers basket
                    if (promotionDataSet2.getString("PS_CB").length() > 0)
                        valDiscCb = BoolStr.getBoolean(promotionDataSet2.getString("PS_CB"));
                    else
                        valDiscCb = defaultPsCb;
                    BigDecimal vSum=BigDecimal.ZERO;
                    //internal row number of the last line with a price
                    long posRn=-1;
                    if (dsc != null) {
                        // A rate discount and a value discount on the same promotion are mutually exclusive,
                        // and the rate wins.
                        val2=null; //discounts & value discounts are mutually exclusive
                    } else
                        if (val2 != null) {
                            //value discount
                            if (valDiscCb) {
                                 // With PS_CB set, the discount already on the lines (ORG_VAL minus the current
                                 // value) is taken off the value discount.
                                 val2=val2.subtract(vlaAft.subtract(vla));
                            }
                            if (val2.compareTo(BigDecimal.ZERO) > 0) {
                                // A value discount becomes a rate over the group value. For example, vla 200 and
                                // val2 50 give 0.75. Zero value gives rate 1, and a non-positive discount is
                                // dropped.
                                dsc = (vla.compareTo(BigDecimal.ZERO) == 0) ?
                                         BigDecimal.ONE : vla.subtract(val2).divide(vla,
                                                                                                                             detailDataSet.
                                        getColumn("SGL_DISC_RATE").getScale(),
                                        RoundingMode.HALF_UP);
                            } else {
                                val2=null;
                                dsc = BigDecimal.ONE;
                            }
                    }
                    //Apply discount/value discount to detail records
                    for (detailDataSet.first();
                             detailDataSet.inBounds(); detailDataSet.next()) {
                        //skip processed gifts, discount gifts etc.
                        if (detailDataSet.getString("RT_MODE").equals("PS")) {
                            continue;
                        }
                        //skip goods out of policy range of prod codes
                        if (!matchesRuleGroups(detailDataSet,
                                                                     promotionDataSet2.getString("PROD_CODE"),
                                                                        promotionDataSet2.getString("EX_PROD_CODE"))) {
                            continue;
                        }
                        // skip promotion thats's not for current special offer
                        if((promotionDataSet2.getString("SPEC_OFR").length() > 0) && !promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
                            continue;
                        }
                        // skip promotion for prod out of dis rate
                        if(detailDataSet.getBigDecimal(
                                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                                compareTo(promotionDataSet2.getBigDecimal("DR_LM")) < 0){
                            continue;
                        }

                        // A rate of exactly 1 changes nothing, so such lines only get LINKS initialised.
                        if (dsc != null && dsc.compareTo(BigDecimal.ONE) != 0) {
                            String brandId;
                            if(brandMode.equalsIgnoreCase("SH")){
                                brandId=detailDataSet.getString("SHOP_BRAND_ID");
                            }else if (brandMode.equalsIgnoreCase("MB")){
                                brandId=detailDataSet.getString("MAIN_BRAND_ID");
                            }else{
                                brandId=detailDataSet.getString("BRAND_ID");
                            }
                            BigDecimal origDsc =    detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE");
                            BigDecimal curDsc;
                            // When the discount is preserved, the rates multiply, for example 0.9 × 0.8 = 0.72.
                            // Otherwise the lower of the two rates is used.
                            if(preserveDisc || val2!=null) {
                                 curDsc = origDsc.multiply(dsc);
                            } else {
                                 curDsc = (origDsc.compareTo(dsc) > 0) ?
                                         dsc : origDsc;
                            }
                            if (codeTable2 != null && val2==null) {
                                BigDecimal brandsale;
                                // A brand entry under key (brandId, "PM") sets a lower limit on the rate. It never
                                // raises the rate above the line's original rate. Entries that cannot be parsed
                                // are ignored. This applies only to rate discounts, not value discounts.
                                String brandsaleStr = codeTable2.get(new String[] {brandId,"PM"}, null);
                                if (brandsaleStr != null &&brandsaleStr.length() > 0) {
                                    try { brandsale = new BigDecimal(brandsaleStr);} catch(Exception ex){ brandsale = null;}
                                    if ( brandsale != null && brandsale.compareTo(curDsc) > 0) {
                                        curDsc = brandsale.compareTo(origDsc) > 0 ? origDsc : brandsale;
                                    }
                                }
                            }
                            detailDataSet.setBigDecimal("DISC_RATE", curDsc);
                            detailDataSet.setBigDecimal("SGL_DISC_RATE", curDsc);
                            if(!channelType.equals("CM"))
                                detailDataSet.setBigDecimal("VIP_DISC_RATE", curDsc);
                            detailDataSet.setBigDecimal("WHL_DISC_RATE", curDsc);
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    detailDataSet.getBigDecimal("UNIT_PRICE").
                                                                                    multiply(detailDataSet.getBigDecimal("DISC_RATE")));
                            // A null LINKS is set to zero, so later comparisons with QTY can be made on every
                            // line.
                            if (detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                            calculateLineValues();
                            // vSum adds up the value actually taken off, for comparison with the target val2.
                            if(val2!=null)
                                vSum = vSum.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL")).subtract(
                                detailDataSet.getBigDecimal("VAL"));
                            if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO)!=0) {
                                posRn=detailDataSet.getInternalRow();
                            }
                        } else if(detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                    }
                    //put the rounding difference on the last line with a price
                    if (val2 != null && val2.compareTo(vSum)!=0 && posRn>=0) {
                        detailDataSet.goToInternalRow(posRn);
                        BigDecimal vlAfter =  detailDataSet.getBigDecimal("VAL").add(vSum).
                                subtract(val2);
                        detailDataSet.setBigDecimal("FNL_PRICE",
                            detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0 ?
                                     vlAfter :
                                     vlAfter.divide(detailDataSet.getBigDecimal("QTY"),
                                     4, RoundingMode.HALF_UP));
                        if (detailDataSet.
                                getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                                0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE"));
                            detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                        } else {
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    detailDataSet.getBigDecimal("FNL_PRICE").
                                                                                    divide(detailDataSet.
                                    getBigDecimal("UNIT_PRICE"),
                                    detailDataSet.getColumn("DISC_RATE").getScale(),
                                    RoundingMode.HALF_UP));
                        }
                        detailDataSet.setBigDecimal("SGL_VAL", vlAfter);
                        detailDataSet.setBigDecimal("VAL",
                                                                                (roundUnit != null) ?
                                                                                roundUnit.round(vlAfter) :
                                                                                vlAfter);
                        detailDataSet.post();
                    }
                }
            }

            //1.4 lines of other products: restore the saved line where it had the lower discount rate
            for (promotionDataSet2.first(); promotionDataSet2.inBounds();
                     promotionDataSet2.next()) {
                if (promotionDataSet2.getString("TPP_KIND").equals("S") &&
                        promotionDataSet2.getString("TPP_PROP").equals("P") &&
                        curVaryGrpPlcyId.contains(promotionDataSet2.getBigDecimal("PLCY_ID"))) {
                    //skip the promotion of the current group itself
                    if (promotionDataSet2.getString("PROD_CODE").equals(groupSet.getString("PROD_CODE")) &&
                            promotionDataSet2.getString("EX_PROD_CODE").equals(groupSet.getString("EX_PROD_CODE")) &&
                            promotionDataSet2.getString("SPEC_OFR").equals(groupSet.getString("SPEC_OFR")))
                        continue;
                    // The walk runs backwards so that remove(rowCnt) does not shift entries not yet visited.
                    for (int rowCnt=curGrpPrsvPlcyId.size()-1;rowCnt>=0; --rowCnt) {
                        detailDataSet.goToRow( (
                                (Integer) curGrpPrsvPlcyId.get(rowCnt)).intValue()); //row number
                        if (matchesRuleGroups(detailDataSet,promotionDataSet2.getString("PROD_CODE"),promotionDataSet2.getString("EX_PROD_CODE"))) {
                            int rn = detail00.locate(0, "LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"), 0);
                            if (rn>=0) {
                                Record r = detail00.getRecord(rn);
                                // A saved line is reloaded when its single discount rate was lower than the
                                // current one, so the line keeps the better of the two. Either way, the line
                                // leaves the list after its first matching promotion.
                                if(  detailDataSet.getBigDecimal("SGL_DISC_RATE").compareTo(
                                                                    r.getField("SGL_DISC_RATE").getNumber()) >0) {
                                    DataSetHelper.loadRowFromRecord(detailDataSet,  r, true);
                                }
                                curGrpPrsvPlcyId.remove(rowCnt);
                            }
                        }
                    }
                }
            }

            // 2. adjust prices of the group lines for the delta promotions
            BigDecimal linkedQty = BigDecimal.ZERO;
            BigDecimal linkedVal = BigDecimal.ZERO;
            BigDecimal linkedOrgVal = BigDecimal.ZERO;

            if ((timesPresent !=0)) {
                int setCount = 1;
                int extraQty = 0;
                if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
                    // The quantity is split into full sets plus a remainder. For example, usedQty 7 and
                    // PROD_CLS_QTY 3 give setCount 2 (capped by times) and extraQty 1. Each position is then
                    // allowed setCount units.
                    setCount = usedQty.intValue() / groupSet.getBigDecimal("PROD_CLS_QTY").intValue();
                    if (setCount > times.intValue()) {
                        setCount = times.intValue();
                    }
                    extraQty = usedQty.intValue() - groupSet.getBigDecimal("PROD_CLS_QTY").intValue() * setCount;
                    for (int gp1=0; gp1<grpGoalPosCnt.size(); ++gp1)
                        grpGoalPosCnt.set(gp1, new BigDecimal(setCount));
                }
                int extraLeft = extraQty;
                // count the quantity and value the promotions cover
                for (detailDataSet.first();
                         detailDataSet.inBounds() &&
                         (usedQty.compareTo(BigDecimal.ZERO) <= 0 || linkedQty.compareTo(usedQty) < 0) &&
                         (usedVal.compareTo(BigDecimal.ZERO) <= 0 || linkedVal.compareTo(usedVal) < 0);
                         detailDataSet.next()) {
                    if (!detailDataSet.getString("RT_MODE").equals("PS")
                            && detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY")) < 0
                            && matchesRuleGroups(detailDataSet,
                                                                     groupSet.getString("PROD_CODE"),
                                                                     groupSet.getString("EX_PROD_CODE"))
                            && (groupSet.getString("SPEC_OFR").length() == 0
                                    || groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
                            && detailDataSet.getBigDecimal(
                                    channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                                    compareTo(groupSet.getBigDecimal("DR_LM")) >= 0) {
                        BigDecimal limElvl;
                        if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
                            limElvl=BigDecimal.ZERO;
                            for (int gp1 = 0; gp1 < grpGoalPos.size(); gp1++) {
                                String pos = (String) grpGoalPos.get(gp1);
                                if (matchesRuleGroups(detailDataSet,
                                                                            pos,
                                                                            groupSet.getString("EX_PROD_CODE"))) {
                                    BigDecimal grpI = (BigDecimal) grpGoalPosCnt.get(gp1);
                                    // A line cannot give a position more than its still-unlinked quantity. The
                                    // remainder of the line may take units from the extra quantity.
                                    if (grpI.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl))>0) {
                                        grpI=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl);
                                    }
                                    if (grpI.compareTo(BigDecimal.ZERO)>0) {
                                        grpGoalPosCnt.set(gp1, ( (BigDecimal) grpGoalPosCnt.get(gp1)).subtract(grpI));
                                        limElvl=limElvl.add(grpI);
                                        if (limElvl.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")))>=0) {
                                            break;
                                        }
                                    }
                                }
                            }
                            int limRem = detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl).intValue();
                            if (limRem > 0 && extraLeft > 0) {
                                int limRem1=Math.min(limRem, extraLeft);
                                limElvl=limElvl.add(new BigDecimal(limRem1));
                                extraLeft -= limRem1;
                            }
                        } else {
                            limElvl=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS"));
                        }
                        linkedQty = linkedQty.add(limElvl);
                        linkedVal = linkedVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL"));
                        linkedOrgVal = linkedOrgVal.add(detailDataSet.getBigDecimal("ORG_VAL"));
                        // For partly covered lines, the uncovered part at its current price is added to the
                        // target vla2. The resulting rate then leaves that part unchanged.
                        if (vla2.compareTo(BigDecimal.ZERO) > 0 && limElvl.compareTo(detailDataSet.getBigDecimal("QTY")) != 0) {
                            vla2 = vla2.add(detailDataSet.getBigDecimal("FNL_PRICE").multiply(
                                    detailDataSet.getBigDecimal("QTY").subtract(limElvl)).setScale(
                                    detailDataSet.getColumn("VAL").getScale(), RoundingMode.HALF_UP));
                        }
                    }
                    // When the last line overshoots the used quantity, the excess units are added to the
                    // target at that line's price.
                    if (linkedQty.compareTo(usedQty) > 0 && vla2.compareTo(BigDecimal.ZERO) > 0
                            && usedQty.compareTo(BigDecimal.ZERO) > 0) {
                        vla2 = vla2.add(detailDataSet.getBigDecimal("FNL_PRICE").multiply(linkedQty.subtract(usedQty)));
                    }
                }
                if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
                    for (int gp1 = 0; gp1 < grpGoalPosCnt.size(); gp1++) {
                        grpGoalPosCnt.set(gp1, new BigDecimal(setCount));
                    }
                }

                if (linkedQty.compareTo(BigDecimal.ZERO) > 0 ||
                        linkedVal.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal dsc = BigDecimal.ONE;
                    if (linkedVal.compareTo(BigDecimal.ZERO) != 0) {
                        if (vla2.compareTo(BigDecimal.ZERO) > 0) {
                            // With base prices given, the rate is the target value over the linked value. For
                            // example, vla2 150 over linkedVal 200 gives 0.75.
                            dsc = vla2.divide(linkedVal,
                                                                detailDataSet.getColumn("SGL_DISC_RATE").
                                                                getScale(), RoundingMode.HALF_UP);
                        } else if (vla0.compareTo(BigDecimal.ZERO) > 0) {
                            // With PS_CB set, the discount already on the linked lines is taken off the
                            // promotion value. If nothing remains, no rate is applied.
                            if (preserveDiscCur) vla0 = vla0.subtract(linkedOrgVal.subtract(linkedVal));
                            if (vla0.compareTo(BigDecimal.ZERO) <= 0)
                                vla0 = BigDecimal.ZERO;
                            else
                                dsc = linkedVal.subtract(vla0).divide(linkedVal,
                                        detailDataSet.getColumn("SGL_DISC_RATE").
                                        getScale(), RoundingMode.HALF_UP);
                        }
                    }
                    BigDecimal doneQty = BigDecimal.ZERO;
                    BigDecimal doneVal = BigDecimal.ZERO;
                    BigDecimal vlaAfter = BigDecimal.ZERO;
                    int extraLeft2 = extraQty;
                    long posRn = -1;
                    for (detailDataSet.first();
                             detailDataSet.inBounds() &&
                             (usedQty.compareTo(BigDecimal.ZERO) <= 0 || doneQty.compareTo(usedQty) < 0) &&
                             (usedVal.compareTo(BigDecimal.ZERO) <= 0 || doneVal.compareTo(usedVal) < 0);
                             detailDataSet.next()) {
                        if (detailDataSet.getString("RT_MODE").equals("PS")) {
                            //skip processed ones
                            continue;
                        }
                        //it's impossible to do smth with already covered goods
                        if (detailDataSet.getBigDecimal("LINKS").compareTo(detailDataSet.getBigDecimal("QTY")) >=0) {
                            continue;
                        }
                        if (!matchesRuleGroups(detailDataSet,
                                                                     groupSet.getString("PROD_CODE"),
                                                                     groupSet.getString("EX_PROD_CODE"))) {
                            continue;
                        }
                        // skip promotion thats's not for current special offer
                        if((groupSet.getString("SPEC_OFR").length() > 0) && !groupSet.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR"))){
                            continue;
                        }
                        if(detailDataSet.getBigDecimal(
                                channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                                compareTo(
                                groupSet.getBigDecimal("DR_LM")) < 0) {
                            continue;
                        }
                        BigDecimal limElvl;
                        if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
                            limElvl=BigDecimal.ZERO;
                            for (int gp1 = 0; gp1 < grpGoalPos.size(); gp1++) {
                                String pos = (String) grpGoalPos.get(gp1);
                                if (matchesRuleGroups(detailDataSet,
                                                                            pos,
                                                                            groupSet.getString("EX_PROD_CODE"))) {
                                    BigDecimal grpI = (BigDecimal) grpGoalPosCnt.get(gp1);
                                    if (grpI.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl))>0) {
                                        grpI=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl);
                                    }
                                    if (grpI.compareTo(BigDecimal.ZERO)>0) {
                                        grpGoalPosCnt.set(gp1, ( (BigDecimal) grpGoalPosCnt.get(gp1)).subtract(grpI));
                                        limElvl=limElvl.add(grpI);
                                        if (limElvl.compareTo(detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")))>=0) {
                                            break;
                                        }
                                    }
                                }
                            }
                            int limRem = detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS")).subtract(limElvl).intValue();
                            if (limRem > 0 && extraLeft2 > 0) {
                                int limRem1=Math.min(limRem, extraLeft2);
                                limElvl=limElvl.add(new BigDecimal(limRem1));
                                extraLeft2 -= limRem1;
                            }
                        } else {
                            limElvl=detailDataSet.getBigDecimal("QTY").subtract(detailDataSet.getBigDecimal("LINKS"));
                        }
                        doneQty = doneQty.add(limElvl);
                        doneVal = doneVal.add(detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_VAL" : "ORG_VAL") );
                        //set adjusted discount
                        if (dsc.compareTo(
                                BigDecimal.ONE) != 0) {
                            BigDecimal curDsc = detailDataSet.getBigDecimal(
                                    channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE").
                                    multiply(dsc);
                            detailDataSet.setBigDecimal("DISC_RATE", curDsc);
                            detailDataSet.setBigDecimal("SGL_DISC_RATE", curDsc);
                            if(!channelType.equals("CM"))
                                detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
                            detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                    detailDataSet.getBigDecimal("UNIT_PRICE").
                                                    multiply(detailDataSet.getBigDecimal("DISC_RATE")));
                            calculateLineValues();
                        }
                        if (groupSet.getBigDecimal("PROD_CLS_QTY").intValue() > 1) {
                            // Only set groups record the units taken in LINKS. This keeps those units out of
                            // later sets.
                            detailDataSet.setBigDecimal("LINKS",detailDataSet.getBigDecimal("LINKS").add(limElvl));
                        } else {
                            if (detailDataSet.isNull("LINKS")) detailDataSet.setBigDecimal("LINKS", BigDecimal.ZERO);
                        }
                        vlaAfter = vlaAfter.add(detailDataSet.getBigDecimal("VAL"));
                        if (detailDataSet.getBigDecimal("FNL_PRICE").compareTo(BigDecimal.ZERO) != 0) {
                            posRn=detailDataSet.getInternalRow();
                        }
                    }

                    //put the rounding difference on the last line with a price
                    if (((vla0.compareTo(BigDecimal.ZERO) > 0 && vlaAfter.compareTo(doneVal.subtract(vla0)) !=0) ||
                             (vla2.compareTo(BigDecimal.ZERO) > 0 && vlaAfter.compareTo(vla2) != 0)) && posRn >= 0) {

                        detailDataSet.goToInternalRow(posRn);
                        BigDecimal vlAfter;
                        if (vla2.compareTo(BigDecimal.ZERO) <= 0)
                            vlAfter = detailDataSet.getBigDecimal("VAL").subtract(vlaAfter.subtract(doneVal.subtract(vla0)));
                        else
                            vlAfter = detailDataSet.getBigDecimal("VAL").subtract(vlaAfter.subtract(vla2));

                        detailDataSet.setBigDecimal("FNL_PRICE",
                            detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0 ?
                                    vlAfter :
                                    vlAfter.divide(detailDataSet.getBigDecimal("QTY"),
                                                                 4, RoundingMode.HALF_UP));
                        if (detailDataSet.
                                    getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) ==
                                    0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "FNL_PRICE"));
                            detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                        }
                        else {
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    detailDataSet.getBigDecimal("FNL_PRICE").
                                                                                    divide(detailDataSet.
                                    getBigDecimal("UNIT_PRICE"),
                                    detailDataSet.getColumn("DISC_RATE").getScale(),
                                    RoundingMode.HALF_UP));
                        }
                        detailDataSet.setBigDecimal("VAL",
                                                                                (roundUnit != null) ?
                                                                                roundUnit.round(vlAfter) :
                                                                                vlAfter);
                        // Outside CM channels the VIP columns follow the adjusted rate and value.
                        if (!channelType.equals("CM")) {
                            detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                                                                    detailDataSet.getBigDecimal("DISC_RATE"));
                            detailDataSet.setBigDecimal("VIP_VAL",
                                                                                    detailDataSet.getBigDecimal("VAL"));
                        }
                        detailDataSet.setBigDecimal("SGL_DISC_RATE",
                                                                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("SGL_VAL",vlAfter);
                        detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                                                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("WHL_VAL",vlAfter);
                        detailDataSet.post();
                    }
                }
            }

            //  3. recalculate totals
            recalcTotals();

            //  4. save result of each convergent process
            if (totalAdjustedVal.compareTo(masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL")) < 0 ||
                    (totalAdjustedVal.compareTo(masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL")) == 0 &&
                     bestGroupPromotion.recordCount() == 0)) {
                totalAdjustedVal = masterDataSet.getBigDecimal("TTL_SGL_DISC_VAL");
                DataSetHelper.saveToRecordSet(detailDataSet, bestGroupDetail, true, null);
                DataSetHelper.saveToRecordSet(promotionDataSet2, bestGroupPromotion, true, null);
            }
            groupSet.next();
            if(groupSet.inBounds()){
                // restore the original lines and promotions for the next group
                DataRow sch = new DataRow(detailDataSet, "LINE_NUM");
                for(int i=0; i<detail00.recordCount(); i++) {
                    sch.setBigDecimal("LINE_NUM",detail00.getRecord(i).getField("LINE_NUM").getNumber());
                    if(detailDataSet.locate(sch, Locate.FIRST))
                        DataSetHelper.loadRowFromRecord(detailDataSet,  detail00.getRecord(i), true);
                }
                // The promotion list is rebuilt from the snapshot taken before the loop. promotion00 loses
                // the deleted policies in the update step, so those policies do not come back here.
                promotionDataSet2.empty();
                DataSetHelper.loadFromRecordSet(promotionDataSet2, promotion00);
            }

            //  5. Try once again when promotions were left over
            if (roundMode == 1 && spareVaryGrpPlcyId.size()>0 && (!groupSet.inBounds())){
                roundMode++;
                totalAdjustedVal = BigDecimal.ZERO;
                bestGroupPromotion.clear();
                groupSet.first();
            }
        }

        //  6. apply convergent result to real data set
        if (totalAdjustedVal.compareTo(BigDecimal.ZERO) > 0) {
            DataRow r = new DataRow(detailDataSet, "LINE_NUM");
            for(int i=0; i<bestGroupDetail.recordCount(); i++) {
                r.setBigDecimal("LINE_NUM",bestGroupDetail.getRecord(i).getField("LINE_NUM").getNumber());
                if(detailDataSet.locate(r, Locate.FIRST))
                    DataSetHelper.loadRowFromRecord(detailDataSet,  bestGroupDetail.getRecord(i), true);
            }
            promotionDataSet2.empty();
            DataSetHelper.loadFromRecordSet(promotionDataSet2, bestGroupPromotion);
        }
    }

    private void applyVipDiscountRates(boolean flag) {
        if (customerCheckBox.isSelected() && ((!masterDataSet.isNull("CUST_ID")) || (!masterDataSet.isNull("REL_CUST_TYPE")))) {
            if (!detailDataSet.isEmpty()) {
                int originalRow = detailDataSet.getRow();
                if (!flag) {
                    detailDataSet.first();
                }

                String custGrade = masterDataSet.getString("CUST_GRD");
                String dateTypes = masterDataSet.getString("DATE_TYPE");
                String[] dateTypeList = null;

                if (dateTypes.equals("BIRTHDAY")) {
                    dateTypeList = new String[] { "DAILY", "BIRTHDAY" };
                } else {
                    dateTypeList = new String[] { dateTypes };
                }

                while (detailDataSet.inBounds()) {
                    String brandScopeId = null;
                    if (brandLevel.equalsIgnoreCase("SH")) {
                        brandScopeId = detailDataSet.getString("SHOP_BRAND_ID");
                    } else if (brandLevel.equalsIgnoreCase("MB")) {
                        brandScopeId = detailDataSet.getString("MAIN_BRAND_ID");
                    } else {
                        brandScopeId = detailDataSet.getString("BRAND_ID");
                    }

                    if (detailDataSet.getString("RT_MODE").equals("NM")) {
                        // Runs only for normal-mode lines. With stockCheckFlag set, the line must
                        // also still have equal original, single and wholesale rates and no LINKS,
                        // so a line already repriced elsewhere keeps its rates.
                        if (!stockCheckFlag || detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.getBigDecimal("SGL_DISC_RATE")) == 0
                                && detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.getBigDecimal("WHL_DISC_RATE")) == 0
                                && detailDataSet.isNull("LINKS")) {

                            BigDecimal discountRate = null;
                            if (channelType.equals("CM")) {
                                discountRate = detailDataSet.getBigDecimal("ORG_DISC_RATE");
                            } else if (channelType.equals("SP")) {
                                discountRate = detailDataSet.getBigDecimal("SGL_DISC_RATE");
                            } else if (channelType.equals("WP")) {
                                discountRate = detailDataSet.getBigDecimal("WHL_DISC_RATE");
                            }

                            BigDecimal finalDiscountRate = BigDecimal.ONE;
                            BigDecimal bestRate = finalDiscountRate;
                            // carried over between date types when no branch below assigns it
                            BigDecimal vipDiscRate = BigDecimal.ONE;

                            // Each date type is priced separately and the lowest resulting rate
                            // wins. With BIRTHDAY, both DAILY and BIRTHDAY are tried.
                            for (String dateType : dateTypeList) {
                                // && binds tighter than ||, so insert mode always takes this
                                // branch, whatever the external grade list holds. Otherwise the
                                // grade must appear in customerGradesExternal followed by ';'.
                                if ((editMode.equals("I")) || (customerGradesExternal.length() > 0) && (customerGradesExternal.indexOf(masterDataSet.getString("CUST_GRD") + ';') >= 0)) {
                                    if (!masterDataSet.isNull("CUST_ID") && !masterDataSet.isNull("VIP_DISC_RATE")) {
                                        vipDiscRate = masterDataSet.getBigDecimal("VIP_DISC_RATE");
                                    } else {
                                        vipDiscRate = BigDecimal.ONE;
                                    }

                                    if (brandEnabled && (brandRecords != null)) {
                                        int idx = brandRecords.locate(0, "BRAND_ID", brandScopeId, 0);
                                        if ((idx >= 0) && (!brandRecords.getRecord(idx).getField("DISC_RATE").isNull())) {
                                            vipDiscRate = brandRecords.getRecord(idx).getField("DISC_RATE").getNumber();
                                        }
                                    }
                                } else if (editMode.equals("U")) {
                                    if ((!masterDataSet.isNull("CUST_ID")) && (!(codeTable == null))) {
                                        if (brandEnabled) {
                                            int idx = brandRecords.locate(0, "BRAND_ID", brandScopeId, 0);
                                            if (idx >= 0) {
                                                custGrade = brandRecords.getRecord(idx).getField("CUST_GRD").getString();
                                            }
                                        }

                                        int lookupLen = 0;
                                        String[] lookupKey = new String[4 + (extraKeyFields != null ? extraKeyFields.length : 0)];
                                        String[] tmp = new String[] { brandScopeId, custGrade, dateType, detailDataSet.getString("PROD_CAT_ID") };
                                        System.arraycopy(tmp, 0, lookupKey, lookupLen, 4);
                                        lookupLen += 4;

                                        if (extraKeyFields != null) {
                                            Variant v_ = new Variant();
                                            for (int j = 0; j < extraKeyFields.length; j++) {
                                                detailDataSet.getVariant(extraKeyFields[j], v_);
                                                lookupKey[lookupLen + j] = v_.toString();
                                            }
                                        }

                                        // The lookup key is brand scope, grade, date type and
                                        // product category, then the extraKeyFields values in
                                        // order. A result that does not parse as a number leaves
                                        // vipDiscRate as it was.
                                        String str = codeTable.get(lookupKey, new BigDecimal[] { discountRate });
                                        try {
                                            vipDiscRate = new BigDecimal(str);
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        vipDiscRate = BigDecimal.ONE;
                                    }
                                }

                                if (!masterDataSet.isNull("REL_CUST_TYPE") && !masterDataSet.isNull("REL_VIP_DISC_RATE")) {
                                    BigDecimal relationDiscountRate = masterDataSet.getBigDecimal("REL_VIP_DISC_RATE");
                                    // In mode "A" the relation rate stacks, for example 0.9 × 0.95
                                    // = 0.855. Any other mode keeps the lower of the two rates.
                                    if (masterDataSet.getString("REL_VIP_DISC_MODE").equals("A")) {
                                        vipDiscRate = vipDiscRate.multiply(relationDiscountRate);
                                    } else {
                                        if (vipDiscRate.compareTo(relationDiscountRate) > 0) {
                                            vipDiscRate = relationDiscountRate;
                                        }
                                    }
                                }

                                // An external VIP rate replaces everything computed above for this
                                // date type.
                                if (!masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
                                    vipDiscRate = masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
                                }

                                int lookupLen = 0;
                                int extraLen = priceExtraKeyFields != null ? priceExtraKeyFields.length : 0;
                                String[] lookupKey = new String[4 + extraLen];
                                String[] tmp = new String[] { brandScopeId, custGrade, dateType, detailDataSet.getString("PROD_CAT_ID") };
                                System.arraycopy(tmp, 0, lookupKey, lookupLen, 4);
                                lookupLen += 4;
                                if (priceExtraKeyFields != null) {
                                    Variant v_ = new Variant();
                                    for (int j = 0; j < priceExtraKeyFields.length; j++) {
                                        detailDataSet.getVariant(priceExtraKeyFields[j], v_);
                                        lookupKey[lookupLen + j] = v_.toString();
                                    }
                                }

                                // When priceCodeTable gives null or a true flag, the VIP rate
                                // stacks on the channel rate (0.8 × 0.9 = 0.72). Otherwise only
                                // the lower of the two applies.
                                String str = priceCodeTable.get(lookupKey, new BigDecimal[] { discountRate });

                                if (str == null || (BoolStr.getBoolean(str))) {
                                    finalDiscountRate = discountRate.multiply(vipDiscRate);
                                } else {
                                    if (discountRate.compareTo(vipDiscRate) < 0) {
                                        finalDiscountRate = discountRate;
                                    } else {
                                        finalDiscountRate = vipDiscRate;
                                    }
                                }

                                // bestRate starts at 1, so a combined rate above 1 is never kept.
                                if (finalDiscountRate.compareTo(bestRate) < 0) {
                                    bestRate = finalDiscountRate;
                                }
                            }

                            finalDiscountRate = bestRate;
                            // VIP_DISC_RATE records the best rate before the discount limit and
                            // the external rate adjust it.
                            detailDataSet.setBigDecimal("VIP_DISC_RATE", finalDiscountRate);
							
                            if (discountLimitTable != null) {
                                BigDecimal maximumDiscountRate = null;
                                String vipRateStr = discountLimitTable.get(new String[] { brandScopeId, "VIP" }, null);

                                if ((vipRateStr != null) && (vipRateStr.length() > 0)) {
                                    try {
                                        maximumDiscountRate = new BigDecimal(vipRateStr);
                                    } catch (Exception e) {
                                    }
                                }

                                // The limit acts when it is higher than the best rate, meaning the
                                // computed discount goes deeper than allowed. The rate then rises
                                // to the limit, but never above the channel's own rate. For
                                // example, limit 0.7, best 0.6 and channel 0.8 give 0.7.
                                if ((maximumDiscountRate != null) && (maximumDiscountRate.compareTo(finalDiscountRate) > 0)) {
                                    if (maximumDiscountRate.compareTo(discountRate) > 0) {
                                        finalDiscountRate = discountRate;
                                    } else {
                                        finalDiscountRate = maximumDiscountRate;
                                    }
                                }
                            }

                            // The external rate is a floor, so it can still pull the rate below
                            // the limit.
                            if (!masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
                                BigDecimal extRate = masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
                                if (extRate.compareTo(finalDiscountRate) < 0) {
                                    finalDiscountRate = extRate;
                                }
                            }

                            // Only the rates downstream of the channel are overwritten. A WP line
                            // keeps its single and wholesale rates.
                            if (channelType.equals("CM")) {
                                detailDataSet.setBigDecimal("SGL_DISC_RATE", finalDiscountRate);
                                detailDataSet.setBigDecimal("WHL_DISC_RATE", finalDiscountRate);
                            } else if (channelType.equals("SP")) {
                                detailDataSet.setBigDecimal("WHL_DISC_RATE", finalDiscountRate);
                            }

                            // The comparison uses the column's scale, so a difference smaller than
                            // the stored precision does not rewrite the price or the values.
                            if (detailDataSet.getBigDecimal("DISC_RATE").compareTo(finalDiscountRate.setScale(detailDataSet.getColumn("DISC_RATE").getScale(), BigDecimal.ROUND_HALF_UP)) != 0) {
                                detailDataSet.setBigDecimal("DISC_RATE", finalDiscountRate);
                                detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE").multiply(finalDiscountRate));

                                BigDecimal sglVal = detailDataSet.getBigDecimal("SGL_VAL");
                                BigDecimal whlVal = detailDataSet.getBigDecimal("WHL_VAL");

                                // calculateLineValues recomputes all line values. The saved
                                // SGL_VAL and WHL_VAL are written back afterwards for channels
                                // whose upstream values must not change.
                                calculateLineValues();

                                if (channelType.equals("SP")) {
                                    detailDataSet.setBigDecimal("SGL_VAL", sglVal);
                                } else if (channelType.equals("WP")) {
                                    detailDataSet.setBigDecimal("SGL_VAL", sglVal);
                                    detailDataSet.setBigDecimal("WHL_VAL", whlVal);
                                }
                            }
                        }

                    }

                    // With flag set, only the current row is processed. Otherwise every row is
                    // visited and the cursor is restored afterwards.
                    if (!flag) {
                        detailDataSet.next();
                    } else {
                        break;
                    }
                }

                if (!flag) {
                    detailDataSet.goToRow(originalRow);
                }
            }

        }
    }

    /**
     * Prefix match: '_' in the pattern matches any single character, and extra trailing input
     * characters are allowed. For example, "AB123" matches "A_1".
     */
    private boolean matchesWildcard(String input, String pattern) {
        // Starts as a match.
        boolean result = true; // 初始假设匹配成功

        if (input.length() >= pattern.length()) {
            for (int i = 0; i < pattern.length(); i++) {
                char c1 = pattern.charAt(i);
                char c2 = input.charAt(i);

                if (c1 == '_' || c1 == c2) {
                    continue;
                } else {
                    result = false;
                    break;
                }
            }
        } else {
            // Input shorter than the pattern can never match.
            result = false; // 如果数据长度小于模板长度，则必然不匹配
        }

        return result;
    }

    // Rules: groups split by '+', alternatives by ';', conditions by ':', each condition "COLUMN@v1,v2"
    // (default column PROD_CLS_CODE); matches the include rules and not the exclude rules.
    private boolean matchesRuleGroups(Object data, String include, String exclude) {
        boolean includeMatched = true;
        boolean excludeMatched = false;

        // Pass 0 handles include and pass 1 handles exclude. An empty include matches everything.
        // A failed include skips the exclude pass.
        for (int idx = 0; idx < 2; idx++) {
            String ruleGroups = (idx == 0 ? include : exclude).trim();

            if (ruleGroups.length() != 0) {
                boolean anyGroupMatched = false;
                String[] groups = ruleGroups.split("\\+");

                for (String group : groups) {
                    group = group.trim();
                    if (group.length() == 0) {
                        continue;
                    }

                    boolean anyRuleMatched = false;
                    String[] rules = group.split(";");

                    for (String rule : rules) {
                        rule = rule.trim();
                        if (rule.length() == 0) {
                            continue;
                        }

                        boolean anyColumnMatched = true;
                        String[] columns = rule.split(":");

                        for (String column : columns) {
                            column = column.trim();
                            // An empty condition stops the loop while keeping the current result,
                            // so "X@a::Y@b" checks only X.
                            if (column.length() == 0) {
                                break;
                            }

                            String[] columnAndValues = column.split("@");
                            String columnName = "";
                            String values = "";

                            if (columnAndValues.length == 1) {
                                columnName = "PROD_CLS_CODE";
                                values = columnAndValues[0];
                            } else if (columnAndValues.length > 1) {
                                columnName = columnAndValues[0];
                                values = columnAndValues[1];
                            }

                            boolean anyValueMatched = false;
                            String[] valuesList = values.split(",");

                            for (String value : valuesList) {
                                value = value.trim();
                                if (value.length() == 0) {
                                    continue;
                                }

                                // "#" stands for a missing column or an unsupported type. It
                                // matches only patterns such as "#" or "_".
                                String columnValue = "#";

                                if (data instanceof ReadRow) {
                                    Column column_ = ((ReadRow) data).hasColumn(columnName);
                                    if (column_ != null) {
                                        if (column_.getDataType() == Variant.STRING) {
                                            columnValue = ((ReadRow) data).getString(columnName);
                                        } else if (column_.getDataType() == Variant.BIGDECIMAL) {
                                            columnValue = ((ReadRow) data).getBigDecimal(columnName).toPlainString();
                                        }
                                    }
                                } else if (data instanceof Record) {
                                    RecordField field = ((Record) data).getField(columnName);
                                    if (field != null) {
                                        // Record format types 21 and 22 are read as strings and
                                        // type 1 as a number. All others keep "#".
                                        if ((field.getFormat().getType() == 22) || (field.getFormat().getType() == 21)) {
                                            columnValue = field.getString();
                                        } else if ((field.getFormat().getType() == 1)) {
                                            columnValue = field.getNumber().toPlainString();
                                        }
                                    }
                                }

                                boolean matched = matchesWildcard(columnValue, value);

                                if (matched) {
                                    anyValueMatched = true;
                                    break;
                                }
                            }

                            anyColumnMatched = anyColumnMatched && anyValueMatched;
                            if (!anyColumnMatched) {
                                break;
                            }
                        }

                        if (anyColumnMatched) {
                            anyRuleMatched = true;
                            break;
                        }
                    }

                    if (anyRuleMatched) {
                        anyGroupMatched = true;
                        break;
                    }
                }

                if (idx == 0) {
                    includeMatched = anyGroupMatched;
                } else {
                    excludeMatched = anyGroupMatched;
                }

                if (!includeMatched) {
                    break;
                }
            } else if (idx != 0) {
                break;
            }
        }

        return includeMatched && !excludeMatched;
    }

    private void refilterPromotions() {
        promotionDataSet.refilter();
    }

    private boolean validateCustomerPolicy(BigDecimal auction_amt, BigDecimal deposit_amt, BigDecimal ori_order_amt, String auction_code) {
        RetailPromotionPolicy policy = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPromotionPolicy.class);

        VariantHolder valid = new VariantHolder();
        VariantHolder errmsg = new VariantHolder();
        try {
            if (!policy.validateCustomer(auction_amt, deposit_amt, ori_order_amt, auction_code, valid, errmsg)) {
                throw new Exception((String) errmsg.value);
            }
            return ((Boolean) valid.value).booleanValue();
        } catch (Exception e) {
            // Every failure, including a false result from validateCustomer, becomes a
            // RuntimeException carrying the server's message.
            throw new RuntimeException((String) errmsg.value);
        }
    }

    /**
     * Restores the original prices and clears LINKS. Channel CM keeps the VIP rate, while other
     * channels fall back to the original rate. The wholesale rate is then set equal to the single
     * rate.
     */
    private void resetRowPrices() {
        detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet.getBigDecimal("ORG_UNIT_PRICE"));

        if (channelType.equals("CM")) {
            detailDataSet.setBigDecimal("DISC_RATE", detailDataSet.getBigDecimal("VIP_DISC_RATE"));

            if (detailDataSet.getBigDecimal("VIP_DISC_RATE").compareTo(detailDataSet.getBigDecimal("ORG_DISC_RATE")) == 0) {
                detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_FNL_PRICE"));
            } else {
                detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_UNIT_PRICE").multiply(detailDataSet.getBigDecimal("VIP_DISC_RATE")));
            }

            detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("VIP_DISC_RATE"));
        } else {
            detailDataSet.setBigDecimal("DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
            detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet.getBigDecimal("ORG_FNL_PRICE"));
            detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
            detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("ORG_DISC_RATE"));
        }

        detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("SGL_DISC_RATE"));
        detailDataSet.setAssignedNull("LINKS");
        calculateLineValues();
    }

    // Spreads the difference between the target amount and the current pay total over the detail lines.
    private void applyDiscount(BigDecimal totalAmt, String reason, BigDecimal percentLimit) {
        RecordSet backup = new RecordSet();

        // Snapshot of every detail row, taken before any line is touched, so the catch block can
        // restore each one by LINE_NUM.
        DataSetHelper.saveToRecordSet(detailDataSet, backup, true, null);

        BigDecimal remainderVal;
        BigDecimal totalAdjVal;
        BigDecimal discRate;
        BigDecimal origVal;

        try {
            // Amount still to spread, for example 90 target minus 100 paid gives -10. totalAdjVal keeps
            // the whole figure for TTL_ADJ_VAL, and remainderVal shrinks as lines take their share.
            totalAdjVal = remainderVal = totalAmt.subtract(
                masterDataSet.getBigDecimal("TTL_PAY_VAL"));
            BigDecimal totalVal = masterDataSet.getBigDecimal("TTL_VAL");
            // Scale factor for every line's rate. With TTL_VAL 100 and an adjustment of -10, it is 90 /
            // 100 = 0.9, so a rate of 0.8 becomes 0.72.
            double percent = (totalVal.add(totalAdjVal).doubleValue()) /
                totalVal.doubleValue();
            detailDataSet.first();
            while (detailDataSet.inBounds()) {
                discRate = new BigDecimal(detailDataSet.getBigDecimal("DISC_RATE").
                                                                    doubleValue() *
                                                                    percent);
                // A rate below percentLimit is raised to the limit. The part a line then cannot absorb
                // stays in remainderVal for the second pass.
                if (percentLimit != null &&
                        discRate.doubleValue() < percentLimit.doubleValue()) {
                    discRate = new BigDecimal(percentLimit.doubleValue());
                }
                origVal = detailDataSet.getBigDecimal("VAL");
                // Lines whose rate is unchanged, such as those already at the limit, keep their VAL and
                // take nothing from the remainder.
                if (discRate.doubleValue() !=
                        detailDataSet.getBigDecimal("DISC_RATE").doubleValue()) {
                    detailDataSet.setBigDecimal("DISC_RATE", discRate);
                    detailDataSet.setBigDecimal("FNL_PRICE",
                                                                            detailDataSet.getBigDecimal("UNIT_PRICE").
                                                                            multiply(detailDataSet.getBigDecimal(
                                                                                "DISC_RATE")));
                    // calculateLineValues works from FNL_PRICE, so the price must be set first.
                    calculateLineValues();

                    // FNL_PRICE is derived again from the rounded VAL so that price times quantity matches
                    // the line value. A zero quantity is skipped to avoid dividing by zero.
                    if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) !=
                            0) {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                detailDataSet.getBigDecimal("VAL").
                                                                                divide(detailDataSet.getBigDecimal(
                            "QTY"),
                            detailDataSet.getColumn("FNL_PRICE").getScale(),
                            BigDecimal.ROUND_HALF_UP));
                    }
                    // Only the change in this line's value counts against what is left to spread.
                    remainderVal = remainderVal.subtract(detailDataSet.getBigDecimal(
                            "VAL")
                                                                                             .subtract(origVal));
                }

                // Every line is marked as manually priced, including lines whose rate did not change.
                detailDataSet.setString("RT_MODE", "MP");
                if (reason != null) {
                    detailDataSet.setString("MPR_RSN", reason);
                }
                detailDataSet.next();
            }

            // Second pass, run from the last line backwards. It absorbs what rounding and the rate limit
            // left over.
            if (remainderVal.compareTo(BigDecimal.ZERO) != 0) {
                detailDataSet.last();

                while (detailDataSet.inBounds()) {
                    BigDecimal lineVal = detailDataSet.getBigDecimal("VAL");
                    // Zero-value lines are skipped, since no rate can be derived from them.
                    if (lineVal.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal adjVal = BigDecimal.ZERO;
                        boolean percentExceeded = false;

                        // The whole remainder goes to this line only if the line keeps its sign. Otherwise the
                        // line is brought to zero and the rest moves on to earlier lines.
                        if (lineVal.add(remainderVal).signum() == lineVal.signum()) {
                            adjVal = remainderVal;
                        }
                        else {
                            adjVal = lineVal.negate();
                        }

                        //Adjust discount rate
                        discRate = new BigDecimal(
                                lineVal.add(adjVal).doubleValue() /
                                (detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
                                 detailDataSet.getBigDecimal("QTY").doubleValue()));

                        // If the limit is hit, the line is priced at the limit, and adjVal becomes the change
                        // it actually took rather than the change that was wanted.
                        if (percentLimit != null &&
                                discRate.doubleValue() < percentLimit.doubleValue()) {
                            percentExceeded = true;
                            discRate = new BigDecimal(percentLimit.doubleValue());
                            detailDataSet.setBigDecimal("DISC_RATE", discRate);
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "UNIT_PRICE").
                                                                                    multiply(discRate));
                            calculateLineValues();
                            adjVal = detailDataSet.getBigDecimal("VAL").subtract(lineVal);
                        }

                        if (!percentExceeded) {
                            detailDataSet.setBigDecimal("DISC_RATE", discRate);
                            // VAL is set before and again after calculateLineValues, so the exact target value
                            // wins over whatever recalculation gives.
                            detailDataSet.setBigDecimal("VAL", lineVal.add(adjVal));
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    lineVal.add(adjVal).
                                                                                    divide(detailDataSet.getBigDecimal(
                                    "QTY"),
                                    detailDataSet.getColumn("FNL_PRICE").getScale(),
                                    BigDecimal.ROUND_HALF_UP));
                            calculateLineValues();
                            detailDataSet.setBigDecimal("VAL", lineVal.add(adjVal));

                            if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) !=
                                    0) {
                                detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                        lineVal.add(adjVal).
                                                                                        divide(detailDataSet.getBigDecimal(
                                        "QTY"),
                                        detailDataSet.getColumn("FNL_PRICE").getScale(),
                                        BigDecimal.ROUND_HALF_UP));
                            }
                            detailDataSet.post();
                        }

                        // Stop as soon as the whole adjustment has been placed.
                        remainderVal = remainderVal.subtract(adjVal);
                        if (remainderVal.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                    }
                    detailDataSet.prior();
                }

                // Every line was tried and some of the amount is still unplaced, which means the rate
                // limit blocked it. The backup is then restored in the catch block.
                if (remainderVal.compareTo(BigDecimal.ZERO) != 0) {
                    throw new Exception(resourceBundle.getString("MSG_VALUE_AJUSTED_EXCEEDS_LIMIT"));
                }
            }

            // Header totals are only written once all lines have been adjusted successfully.
            masterDataSet.setBigDecimal("TTL_ADJ_VAL", totalAdjVal);
            recalcTotals();
            detailDataSet.first();
            refreshActionStates();
        }
        catch (Exception exception) {
            DataRow dataRow = new DataRow(detailDataSet, "LINE_NUM");
            for (int i = 0; i < backup.recordCount(); i++) {
                dataRow.setBigDecimal("LINE_NUM",backup.getRecord(i).getField("LINE_NUM").getNumber());
                // Rows are matched by LINE_NUM, so a row added after the backup is left as it is.
                if (detailDataSet.locate(dataRow, Locate.FIRST)) {
                    DataSetHelper.loadRowFromRecord(detailDataSet, backup.getRecord(i),
                                                                                    true);
                }
            }
            detailDataSet.first();
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * Sets currentProduct, and through the UID path currentProdUid. It leaves currentProduct null
     * without an error when the UID is already listed in uidDataSet and editAction is "I".
     */
    private void loadProductByUid(String uid) {
        try {
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder msgHolder = new VariantHolder();
            if (!uidAdopted && !docUidEnabled) {
                // errorText is appended to the number before the lookup.
                if (ProductHelper.getByNumber(uid + errorText, false, null,
                                                                            recordSetHolder, msgHolder)) {
                    this.currentProduct = ( (RecordSet) recordSetHolder.value).getRecord(
                            0);
                }
                else {
                    throw new Exception( (String) msgHolder.value);
                }
            }
            else {
                ProductUIDFile productUIDFile =
                        new RMIProxy(Consumer.getDefaultConsumer().
                                                                                    getSession()).newStub(ProductUIDFile.class);
                VariantHolder existUIDHolder = new VariantHolder();
                if (productUIDFile.validate(uid, recordSetHolder, existUIDHolder,
                                                                        msgHolder)) {
                    currentProduct = ( (RecordSet) recordSetHolder.value).getRecord(0);
                    boolean adopted = BoolStr.getBoolean(currentProduct.getField("UID_ADOPTED").getString());
                    // When the entered code is not a real UID but the product needs one, it is rejected for
                    // return, delivery, or booking with status "ST".
                    if (!( (Boolean) existUIDHolder.value).booleanValue() &&
                            (returnRadio2.isSelected() ||
                             deliveryRadio.isSelected() ||
                             (bookingRadio.isSelected() && bksModePanel2.isVisible() &&
                             ( (String) ( (CodeValue) statusCombo.getSelectedItem()).code).
                             equals("ST"))) &&
                            adopted) {
                        throw new Exception(resourceBundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
                    }

                    // For products without UID tracking, no UID is recorded.
                    if (!adopted) {
                        this.currentProdUid = null;
                    }
                    else if (!( (Boolean) existUIDHolder.value).booleanValue()) {
                        // When no UID record exists, the product code stands in as the UID.
                        this.currentProdUid = currentProduct.getField("PROD_CODE").getString();
                    }
                    else {
                        DataRow dataRow = new DataRow(this.uidDataSet, "PROD_UID");
                        dataRow.setString("PROD_UID", uid);
                        // The same UID may appear only once among the lines in uidDataSet.
                        if (!this.uidDataSet.locate(dataRow, Locate.FIRST)) {
                            this.currentProdUid = uid;
                        }
                        else {
                            if (!this.editAction.equals("I")) {
                                throw new Exception(MessageFormat.format(resourceBundle.
                                        getString("MSG_PRODUCT_UID_DUPLICATED"), uid));
                            }
                            else {
                                this.currentProduct = null;
                                return;
                            }
                        }
                    }
                }
                else {
                    throw new Exception( (String) msgHolder.value);
                }
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    private void fetchPrice(BigDecimal prodId, String exceptDistr) {
        try {
            VariantHolder priceHolder = new VariantHolder();
            VariantHolder msgHolder = new VariantHolder();
            priceHolder.value = new PriceValue();
            RetailPrice retailPrice = new RMIProxy(Consumer.
                    getDefaultConsumer().getSession()).newStub(RetailPrice.class);
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID");
            // The price mode depends on whether a customer is on the bill: "PB" without one, "MB" with
            // one.
            String applyMode = masterDataSet.isNull("CUST_ID") ? "PB" : "MB";

            // The excepted distributor is passed by suffixing it to the mode as "@" plus its value.
            if ( (uidAdopted || docUidEnabled) && otaFlag && exceptDistr != null) {
                applyMode += "@" + exceptDistr;
            }
            // In "ML" mode the owner and counter come from the chosen counter row. Otherwise they come
            // from the session owner and shopId.
            if (retailPrice.get(counterMode.equals("ML") ? counterSet.getBigDecimal(
                    "OWNER_ID") : ownerId,
                                                    counterMode.equals("ML") ?
                                                    counterSet.getBigDecimal("COUNTER_ID") : shopId,
                                                    applyMode, prodId, priceHolder, msgHolder)) {
                priceValue = (PriceValue) priceHolder.value;
            }
            else {
                // If the lookup fails and absentPriceAllowed is set, a zero price with rate 1 is used
                // instead of raising an error.
                if (absentPriceAllowed) {
                    priceValue = new PriceValue();
                    priceValue.finalPrice = BigDecimal.ZERO;
                    priceValue.unitPrice = BigDecimal.ZERO;
                    priceValue.discountRate = BigDecimal.ONE;
                    priceValue.specialOffer = false;
                }
                else {
                    throw new Exception( (String) msgHolder.value);
                }
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    private void validateRequired() {
        // Each check focuses the first empty required field and throws, so only one message is shown
        // at a time.
        if (counterMode.equals("ML") &&
                this.counterField.getText().trim().length() == 0) {
            this.counterField.requestFocusInWindow();
            throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("COUNTER")));
        }
        // The location field is required unless the sale is cash. For bookings it is required only
        // when the status "ST" is showing.
        if (this.locAdopted &&
                (!this.bookingRadio.isSelected() ||
                 (this.bookingRadio.isSelected() && this.statusCombo.isShowing() &&
                    this.statusCombo.getSelectedItem() != null &&
                    ( (CodeValue) this.statusCombo.getSelectedItem()).code.equals("ST"))) &&
                (!this.cashRadio.isSelected() &&
                 this.discountTextField.getText().trim().length() == 0)) {
            this.discountTextField.requestFocusInWindow();
            throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("WAREH_LOC")));
        }

        if (this.sellerEnabled &&
                this.sellerField.getText().trim().length() == 0) {
            this.sellerField.requestFocusInWindow();
            throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("SELLER")));
        }
    }

    private void loadBill(final String billId) {
        wireWorker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                RetailBill retailBill = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(RetailBill.class);
                VariantHolder msgHolder = new VariantHolder();
                VariantHolder dataTablesHoler = new VariantHolder();
                // Seven record sets are expected, in a fixed order: master, detail, pay, UID, detail set,
                // attribute and the rlbTpp set. The loads in the hook rely on this order.
                dataTablesHoler.value = new RecordSet[] {new TransientRecordSet(), new
                        TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()};
                if (retailBill.get(new Object[] {shopId, billId}, dataTablesHoler,
                                                     msgHolder)) {
                    // A bill that is not EFFECTIVE yields null, so the hook loads and prints nothing.
                    if (!BoolStr.getBoolean(((RecordSet[]) dataTablesHoler.value)[0].
                                                                    getRecord(0).getField("EFFECTIVE").
                                                                    getString())) {
                        return null;
                    }
                }
                else {
                    throw new Exception( (String) msgHolder.value);
                }
                return dataTablesHoler.value;
            }
        });
        wireWorker.setHook(new WireWorker.Hook() {
            public void hook(Object work) {
                // The hook removes itself so that later work on the shared wireWorker does not reprint a
                // bill.
                wireWorker.setHook(null);
                RecordSet[] dataTables = null;
                if (work != null) {
                    // resetOrder runs before loading so the previous order is cleared. It runs again after
                    // printing so the frame is left empty.
                    resetOrder();
                    masterDataSet.cancel();
                    dataTables = (RecordSet[]) work;
                    DataSetHelper.loadFromRecordSet(masterDataSet, dataTables[0]);
                    DataSetHelper.loadFromRecordSet(detailDataSet, dataTables[1]);
                    DataSetHelper.loadFromRecordSet(payDataSet, dataTables[2]);
                    DataSetHelper.loadFromRecordSet(uidDataSet, dataTables[3]);
                    DataSetHelper.loadFromRecordSet(detailSet, dataTables[4]);
                    DataSetHelper.loadFromRecordSet(attributeDataSet, dataTables[5]);
                    DataSetHelper.loadFromRecordSet(rlbTppDataSet, dataTables[6]);
                    detailDataSet.first();
                    BigDecimal lineVal;
                    // Derived line fields are rebuilt while the stored VAL is kept, so the printout shows
                    // the saved line value.
                    while (detailDataSet.inBounds()) {
                        lineVal = detailDataSet.getBigDecimal("VAL");
                        calculateLineValues();
                        detailDataSet.setBigDecimal("VAL", lineVal);
                        detailDataSet.post();
                        detailDataSet.next();
                    }
                    printBill();
                    resetOrder();
                }
                refreshActionStates();
            }
        });
        wireWorker.start();
    }

    private HashMap<String, String> menuCaptions = new HashMap<String, String>();

    private HashMap<String, Boolean> extraVisible = new HashMap<String, Boolean>();

    /**
     * Inlets are looked up by name, such as the "reset" or "reprintLast" names passed to runInlets
     * by the actions above. A name registered twice keeps only its latest inlet.
     */
    private HashMap<String, CounterInlet> inletMap = new HashMap<String, CounterInlet>();

    private HashMap<String, Action> actionIndex = new HashMap<String, Action>();

    private HashMap<String, CounterInlet[]> inletGroups = new HashMap<String, CounterInlet[]>();

    /**
     * 摆放面板.
     */
    private void layoutPanels() {
        //
        // Positions
        //

        double columnWeights[] = {0};
        int rowCount = 1;
        double rowWeights[] = {0};
        HashMap<JPanel, int[]> panelSpecs = new HashMap();

        if (layoutSpec == null || layoutSpec.length() == 0) {
            layoutSpec =
                    "COLS=0,0,1,0,0;ROWS=0,0,1,0,0,0,0,0;"
                            + "MAIN_TLB=0,0,5,1;TTL=0,1,3,1;KEYPAD=4,1,1,7;HINT=3,1,1,7;DTL=0,2,3,1;"
                            + "TPP_DESC=0,3,3,1;CUST=0,4,1,1;SUM=1,4,1,1;PAY=2,4,1,1;"
                            + "BIZ=0,5,2,1;STS=2,5,1,1;RMK=0,6,3,1;INPUT=0,7,3,1";
        }

        for (String spec : layoutSpec.split(";")) {
            String[] parts = spec.split("=");
            // Malformed entries, such as ones without '=' or with an empty name or value, are skipped
            // and never stop the layout.
            if (parts.length < 2) {
                continue;
            }
            parts[0] = parts[0].trim();
            parts[1] = parts[1].trim();
            if (parts[0].length() == 0 || parts[1].length() == 0) {
                continue;
            }

            String[] values = parts[1].split(",");

            if (parts[0].equalsIgnoreCase("COLS")) {
                // 列占比
                columnWeights = new double[values.length + 1];
                // The leading extra column always has weight 0, so configured weights start at index 1.
                // For example, COLS=0,0,1,0,0 gives {0,0,0,1,0,0}.
                columnWeights[0] = 0;
                for (int j = 1; j < columnWeights.length; j++) {
                    columnWeights[j] = 0;
                    try {
                        columnWeights[j] = Double.parseDouble(values[j - 1]);
                    } catch (Exception e) {
                    }
                }
                continue;
            }

            if (parts[0].equalsIgnoreCase("ROWS")) {
                // 行高占比
                rowCount = values.length;
                // rowWeights gets one more entry than there are configured rows. That extra row holds
                // scrollHolder and is forced to weight 0 below. Reading values[rowCount] for it fails and
                // leaves 0.
                rowWeights = new double[rowCount + 1];
                for (int j = 0; j < rowWeights.length; j++) {
                    rowWeights[j] = 0;
                    try {
                        rowWeights[j] = Double.parseDouble(values[j]);
                    } catch (Exception e) {
                    }
                }
                rowWeights[rowWeights.length - 1] = 0;
                continue;
            }

            // Panel entries need x,y,width,height. Unparseable or non-positive values leave the -1
            // sentinels, and the entry is dropped by the next check.
            if (values.length < 4) {
                continue;
            }

            //
            // 位置信息
            //

            int x = -1;
            int y = -1;
            int width = -1;
            int height = -1;

            try {
                x = Integer.parseInt(values[0]);
                y = Integer.parseInt(values[1]);
                width = Integer.parseInt(values[2]);
                height = Integer.parseInt(values[3]);
            } catch (Exception e) {
            }

            if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                continue;
            }

            // 首列面板（最后一行除外）向右多占一列，其余面板右移一列
            if (x == 0 && y != rowCount - 1) {
                width++;
            } else {
                x++;
            }

            JPanel panel = panelByKey(parts[0]);
            if (panel != null) {
                panelSpecs.put(panel, new int[] {x, y, width, height});
            }
        }

        // 底部面板放在第一列最后一行
        panelSpecs.put(bottomPanel, new int[] {0, rowCount - 1, 1, 1});

        //
        // Font Scales
        //

        HashMap<JPanel, Double> fontScaleTable = new HashMap();
        if (extraLayoutSpec != null && extraLayoutSpec.length() > 0) {
            for (String extraSpec : extraLayoutSpec.split(";")) {
                String[] parts = extraSpec.split("=");
                if (parts.length < 2) {
                    continue;
                }
                parts[0] = parts[0].trim();
                parts[1] = parts[1].trim();
                if (parts[0].length() == 0 || parts[1].length() == 0) {
                    continue;
                }

                JPanel panel = panelByKey(parts[0]);
                if (panel != null) {
                    double fontScale = -1.0;
                    try {
                        fontScale = Double.parseDouble(parts[1]);
                    } catch (Exception e) {
                    }
                    // A missing, unparseable or negative font scale falls back to 1.0, which is the unscaled
                    // size.
                    if (fontScale < 0) {
                        fontScale = 1.0;
                    }
                    fontScaleTable.put(panel, fontScale);
                }
            }
        }

        //
        // Layout
        //

        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        layout.columnWeights = columnWeights;
        layout.rowWeights = rowWeights;

        for (JPanel panel : panelSpecs.keySet()) {
            int[] spec = panelSpecs.get(panel);
            getContentPane()
                    .add(
                            panel,
                            new GridBagConstraints(
                                    spec[0],
                                    spec[1],
                                    spec[2],
                                    spec[3],
                                    0.0,
                                    0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0),
                                    0,
                                    0));
        }

        // scrollHolder sits alone in the extra last row and spans every column, including the leading
        // one.
        getContentPane()
                .add(
                        scrollHolder,
                        new GridBagConstraints(
                                0,
                                rowWeights.length - 1,
                                columnWeights.length,
                                1,
                                0.0,
                                0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0),
                                0,
                                0));

        //
        // Scale fonts
        //

        for (JPanel panel : fontScaleTable.keySet()) {
            double fontScale = fontScaleTable.get(panel);
            scaleFonts(panel, fontScale);
        }
    }

    /**
     * 创建或重建键盘事件绑定.
     */
    private void buildKeyBindings() {
        HashMap keys = new HashMap();
        ArrayList specifiedKeys = new ArrayList();
        int rows = Integer.MAX_VALUE;
        int cols = Integer.MAX_VALUE;

        // An optional "{ROWS=n;COLUMNS=m}" header in front of giftCode sets the hint grid shape. The
        // header is stripped from giftCode, so a later rebuild does not read it again. A non-numeric
        // value throws NumberFormatException from Integer.parseInt.
        if (giftCode != null && giftCode.length() > 0 && giftCode.charAt(0) == '{') {
            int pos = giftCode.indexOf('}');
            if (pos > 0) {
                String header = giftCode.substring(1, pos).trim();
                giftCode = giftCode.substring(pos + 1);
                for (String param : header.split(";")) {
                    String[] pair = param.split("=");
                    if (pair.length > 1) {
                        pair[0] = pair[0].trim();
                        pair[1] = pair[1].trim();
                        if (pair[0].equalsIgnoreCase("ROWS")) {
                            rows = Integer.parseInt(pair[1]);
                        } else if (pair[0].equalsIgnoreCase("COLUMNS")) {
                            cols = Integer.parseInt(pair[1]);
                        }
                    }
                }
            }
        }

        if (cols < 1) {
            cols = 1;
        }
        if (rows < 1) {
            rows = 1;
        }
        // 行数与列数须且只须指定其一，否则按单列排列
        if ((rows == Integer.MAX_VALUE) == (cols == Integer.MAX_VALUE)) {
            cols = 1;
            rows = Integer.MAX_VALUE;
        }

        if (giftCode != null && giftCode.length() > 0) { // 有专门的配置
            String[] specs = giftCode.split(";");
            for (String spec : specs) {
                // Entries with no '=' or with nothing after it are ignored. Only well-formed entries count
                // as specified keys.
                if (spec.length() == 0 || spec.indexOf('=') < 0 || spec.indexOf('=') == spec.length() - 1) {
                    continue;
                }
                int pos = spec.indexOf('=');
                String key = spec.substring(0, pos);
                keys.put(key, spec.substring(pos + 1));
                specifiedKeys.add(key);
            }
        }

        //
        // Fill keys map
        //

        String[] convKeys = {
            "OP", "HL", "ST", "AP", "SP", "RP", "RE", "RC", "HM", "PC", "LA", "SC", "LM", "TV", "TA", "RM",
            "CO", "CL", "DL", "DP", "VP", "OA", "OE", "BS", "^P", "^V", "^M", "^S", "^T", "^CD"
        };
        String[] defKeys = new String[convKeys.length];
        defKeys[0] = "ALT+F1";
        defKeys[1] = "F1";
        defKeys[2] = "F2";
        // A null default means the code has no key unless the configuration gives one.
        defKeys[3] = null;
        defKeys[4] = "F3";
        defKeys[5] = "F4";
        defKeys[6] = "F5";
        defKeys[7] = "F6";
        defKeys[8] = "F7";
        defKeys[9] = "F8";
        defKeys[10] = null;
        defKeys[11] = null;
        defKeys[12] = "F10";
        defKeys[13] = "ALT+F8";
        defKeys[14] = null;
        defKeys[15] = "F9";
        defKeys[16] = null;
        defKeys[17] = "F11";
        defKeys[18] = "F12";
        defKeys[19] = null;
        defKeys[20] = null;
        defKeys[21] = null;
        defKeys[22] = null;
        defKeys[23] = "SHF+F2";
        defKeys[24] = "SHF+F3";
        defKeys[25] = "SHF+F4";
        defKeys[26] = "SHF+F5";
        defKeys[27] = "SHF+F6";
        defKeys[28] = "SHF+F7";
        defKeys[29] = "SHF+F8";

        Action[] convActions = {
            functionAction,
            helpAction,
            settleAction,
            prepayAction,
            suspendAction,
            reprintAction,
            resumeAction,
            readCustomerAction,
            homeAction,
            detailPriceAction,
            detailValueAdjustAction,
            detailSellerChangeAction,
            detailRemarkAction,
            totalValueAction,
            totalValueAdjustAction,
            remarkAction,
            customerOrderAction,
            resetAction,
            deleteDetailAction,
            promotionPolicyAction,
            activatePolicyAction,
            otaApplyAction,
            otaSelectAction,
            businessStatusAction,
            printSwitchAction,
            vipSwitchAction,
            policySwitchAction,
            giftingSwitchAction,
            hintSwitchAction,
            openCashDrawerAction
        };

        if (keyList.size() > 0) { // 添加扩展按键代码
            String[] extKeys = new String[convKeys.length + keyList.size()];
            System.arraycopy(convKeys, 0, extKeys, 0, convKeys.length);
            for (int j = 0; j < keyList.size(); j++) {
                extKeys[convKeys.length + j] = keyList.get(j);
            }
            convKeys = extKeys;

            // Extended codes get no default key stroke, so they are bound only when giftCode names a key
            // for them.
            String[] extDefKeys = new String[defKeys.length + keyList.size()];
            System.arraycopy(defKeys, 0, extDefKeys, 0, defKeys.length);
            defKeys = extDefKeys;

            Action[] extActions = new Action[convActions.length + keyList.size()];
            System.arraycopy(convActions, 0, extActions, 0, convActions.length);
            for (int j = 0; j < keyList.size(); j++) {
                // Extended actions are looked up through actionIndex by the same code held in keyList.
                extActions[convActions.length + j] = actionIndex.get(keyList.get(j));
            }
            convActions = extActions;
        }

        HashMap codes = new HashMap(); // KeyCode => KeyStroke text
        for (int j = 0; j < convKeys.length; j++) {
            String code = convKeys[j];
            String text = (String) keys.get(code);
            KeyStroke ks = KeyStrokeHelper.buildKeyStroke(text);
            // A configured text that does not parse disables the code completely. It does not fall back
            // to the default key. The default is used only when nothing was configured.
            if (ks == null) {
                if (text != null) {
                    continue;
                }
                text = defKeys[j];
                if (text == null) {
                    continue;
                }
                ks = KeyStrokeHelper.buildKeyStroke(text);
            }
            codes.put(code, text);
            keyMap.put(code, ks);
            actionMap.put(code, convActions[j]);
        }

        // If any keys were configured, only those codes appear in the hint, in configuration order.
        // Otherwise every known code appears, in array order.
        String[] usedCodes = null;
        if (specifiedKeys.size() > 0) {
            usedCodes = (String[]) specifiedKeys.toArray(new String[0]);
        } else {
            usedCodes = convKeys;
        }

        // Only ROWS was given, so the column count is derived by a ceiling division over the codes
        // that actually have both a key and an action. For example, 7 such codes with ROWS=2 give 4
        // columns.
        if (cols == Integer.MAX_VALUE) {
            int count = 0;
            for (int j = 0; j < usedCodes.length; j++) {
                String text = (String) codes.get(usedCodes[j]);
                Action cmd = actionMap.get(usedCodes[j]);
                if (text == null || cmd == null) {
                    continue;
                }
                count++;
            }

            cols = count / rows + (count % rows == 0 ? 0 : 1);
        }

        //
        // Build hint label
        //

        StringBuffer hintText = new StringBuffer("<HTML><TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
        int count = 0;
        for (int j = 0; j < usedCodes.length; j++) {
            String text = (String) codes.get(usedCodes[j]);
            Action cmd = actionMap.get(usedCodes[j]);
            if (text == null || cmd == null) {
                continue;
            }
            if (count == 0) {
                hintText.append("<TR>");
            }
            hintText.append("<TD>" + text + DataModel.getDefault().promptSymbol + "</TD>");
            hintText.append("<TD>" + cmd.getValue(Action.SHORT_DESCRIPTION) + "</TD>");
            count++;
            // A row is closed once cols cells are filled. Between cells, a spacer cell keeps the entries
            // apart.
            if (count >= cols) {
                hintText.append("</TR>");
                count = 0;
            } else {
                hintText.append("<TD>&nbsp</TD>");
            }
        }
        // This closes a partly filled last row.
        if (count > 0) {
            hintText.append("</TR>");
        }
        hintText.append("</TABLE></HTML>");
        hintLabel.setText(hintText.toString());

        // Bracketed keys such as "[name]=ALT+X" bind a key directly to a system function, under the
        // code "function@name". They are not listed in the hint.
        for (String specKey : (Set<String>) keys.keySet()) {
            String param = (String) keys.get(specKey);
            specKey = specKey.trim();
            if (!specKey.startsWith("[") || !specKey.endsWith("]")) {
                continue;
            }
            String funcName = specKey.substring(1, specKey.length() - 1);
            if (funcName.length() == 0) {
                continue;
            }

            KeyStroke ks = KeyStrokeHelper.buildKeyStroke(param);
            if (ks == null) {
                continue;
            }

            String code = "function@" + funcName;
            keyMap.put(code, ks);

            actionMap.put(
                    code,
                    new AbstractAction() {
                        private String funcName_ = funcName;
                        private boolean loaded = false;
                        String module = "";
                        String method = "";
                        String parm = "";
                        boolean selfCheck = false;
                        String privId = "";

                        public void actionPerformed(ActionEvent event) {
                            // The function definition is fetched once, on first use. If the call throws, loaded
                            // stays false and the next key press tries again.
                            if (!loaded) {
                                SysFunction sysFunction =
                                        new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                                        .newStub(SysFunction.class);
                                VariantHolder funcRecSetH = new VariantHolder();
                                funcRecSetH.value = new TransientRecordSet();
                                VariantHolder callerInfoH = new VariantHolder();
                                try {
                                    if (sysFunction.get(funcName_, funcRecSetH, callerInfoH)) {
                                        RecordSet recSet = (RecordSet) funcRecSetH.value;
                                        Record funcRec = recSet.getRecord(0);
                                        selfCheck = BoolStr.getBoolean(funcRec.getField("PRIV_SELF_CHK").getString());
                                        privId = funcRec.getField("PRIV_ID").getString();
                                        // The launch parameters are filled only when no self check is required or the
                                        // user passes the privilege check. Otherwise they keep their empty initial
                                        // values.
                                        if (!selfCheck
                                                || SysUserPaHelper.validate(
                                                        new BigDecimal[] {
                                                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"),
                                                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")
                                                        },
                                                        privId,
                                                        Global.UNKNOWN_ID,
                                                        callerInfoH)) {
                                            module = funcRec.getField("MODULE").getString();
                                            method = funcRec.getField("METHOD").getString();
                                            parm = funcRec.getField("PARM_STR").getString();
                                        }
                                    }
                                    // This is set even when the function is not found or the check fails, so a
                                    // negative result is cached as well.
                                    loaded = true;
                                } catch (Exception e) {
                                }
                            }
                            Workbench.launchFunction(module, method, parm);
                        }
                    });
        }
    }

    /** 绑定键盘事件. */
    private void bindKeys() {
        InputMap inputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap2 = ((JComponent) getContentPane()).getActionMap();

        // Every binding is also registered on the detail table for when it is an ancestor of the
        // focused component. This lets the frame keys work while the table or its editors hold the
        // focus.
        InputMap inputMap3 = detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap3 = detailTable.getActionMap();

        // Only codes present in actionMap are bound. keyMap and actionMap are always filled together
        // in buildKeyBindings.
        for (String code : actionMap.keySet()) {
            inputMap.put(keyMap.get(code), code);
            actionMap2.put(code, actionMap.get(code));

            inputMap3.put(keyMap.get(code), code);
            actionMap3.put(code, actionMap.get(code));
        }
    }

    /** 清除键盘绑定. */
    private void clearKeyBindings() {
        ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
    }

    /** 向弹出菜单添加可见的扩展动作菜单项. */
    private void addExtraMenuItems() {
        // Extra items go directly after anchorMenuItem. Incrementing the index keeps them in keyList
        // order.
        int index = functionMenu2.getComponentIndex(anchorMenuItem) + 1;
        for (int j = 0; j < keyList.size(); j++) {
            String keyCode = keyList.get(j);
            // Each code in keyList needs an entry in extraVisible. A missing entry fails when the null
            // Boolean is unboxed.
            if (extraVisible.get(keyCode).booleanValue()) {
                JMenuItem item = new JMenuItem(actionIndex.get(keyCode));
                functionMenu2.insert(item, index++);
            }
        }
    }

    /** 依次执行插座组中的插座，任一失败即停止. */
    private boolean runInlets(String inletGroupName) {
        // An unknown group name counts as success, so callers can run optional groups without checking
        // first.
        CounterInlet[] inlets = inletGroups.get(inletGroupName);
        if (inlets == null) {
            return true;
        }
        boolean success = true;
        for (CounterInlet inlet : inlets)
            { if (!(success = inlet.execute())) {
                break;
            } }
        return success;
    }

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

    private class CustomerOrderAction extends AbstractAction {
        CustomerOrderAction() {
            super(DataModel.getDefault().getCaption("CUO"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CUO"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("SHOP_ID", shopId);
            // The customer key is passed only when CUST_NUM is set.
            if (!masterDataSet.isNull("CUST_NUM")) {
                params.put("CUST", new Object[]
                        { masterDataSet.getBigDecimal("CUST_ID"), masterDataSet.getBigDecimal("CUST_OWNER_ID") });
            }
            Record order = RetailOrderInputDialog.input(CounterFrame.this, params, currentOrder);
            if (order != null) {
                // The fields are copied from the order in this order. CUST_NAME and REMARKS go to
                // CUO_-prefixed columns, and fields with no matching column are skipped.
                String[] a = "RCC_ID;CUO_NUM;REQD_DATE;EXPD_DATE;DELIV_WAY;RTN_WAY;FCH_UNIT_ID;FCH_SHOP_ID;FWDR_ID;CUST_PSTD;CUST_PVN;CUST_CTY;CUST_DIST;CUST_ADDR;CUST_COM;CUST_NAME;CUST_TEL_NUM;CUST_MBL_NUM;STL_WAY;CIV_REQD;CIV_TITLE;CIV_CNT;FREE_PSTG;FREIGHT;SLR_MSG;BYR_MSG;REMARKS"
                        .split(";");
                for (int i = 0; i < a.length; i++) {
                    String fieldName = a[i];
                    if (fieldName.equals("CUST_NAME") || fieldName.equals("REMARKS")) {
                        fieldName = "CUO_" + fieldName;
                    }
                    if (masterDataSet.hasColumn(fieldName) != null) {
                        Variant v1 = new Variant();
                        DataSetHelper.loadValueFromField(0, v1, order.getField(a[i]));
                        masterDataSet.setVariant(fieldName, v1);
                    }
                }
                // "#" marks an order with no number yet, so CUO_NUM is never left null after an
                // order is entered.
                if (masterDataSet.isNull("CUO_NUM")) {
                    masterDataSet.setString("CUO_NUM", "#");
                }
                currentOrder = order;
            }
        }
    }

    public CounterFrame() {
        // In a design tool, system parameters and inlet definitions are not loaded.
        boolean isDesign = Beans.isDesignTime();
        if (!isDesign) {
            layoutSpec = com.jalratro.workbench.config.client.SysParameterHelper.getValue("COUNTER_PANEL_LAYOUT");
            extraLayoutSpec = fontMultiple =com.jalratro.workbench.config.client.SysParameterHelper.getValue("COUNTER_PANEL_FONT_MULTIPLE");
        }

        setBounds(0, 0, 800, 600);
        try {
            jbInit();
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

    private String extendedColumnsKey;

    private String exchangeCode;

    /** 用户权限表代码 */
    private String rateCode;

    private ArrayList<String> bksModeList = new ArrayList<String>();

    private Record currentOrder = null;

    private void refreshActionStates() {
        boolean bRlbNumNull = masterDataSet.isNull("RLB_NUM");
        boolean bCustIdNull = masterDataSet.isNull("CUST_ID")
                && masterDataSet.isNull("CARD_NUM");
        final int nRowCount = detailDataSet.getRowCount();
        final boolean bRowCountGtZero = nRowCount > 0;

        // Each action is switched to the opposite state first and then to the target, so the final
        // call always changes the value and fires a property change, and every bound control resyncs
        // even when the state did not change. The same pairing is repeated for the actions below.
        settleAction.setEnabled(!bRowCountGtZero);
        settleAction.setEnabled(bRowCountGtZero);

        boolean bPrepay = returnRadio2.isSelected();
        if (bPrepay && BoolStr.getBoolean(displayText)) {
            bPrepay = promotionDataSet2 == null
                    || promotionDataSet2.getRowCount() == 0;
        }
        if (bPrepay && BoolStr.getBoolean(displayLine)) {
            bPrepay = detailDataSet.getRowCount() == 0;
        }
        prepayAction.setEnabled(!bPrepay);
        prepayAction.setEnabled(bPrepay);

        boolean bSuspend = nRowCount > 0 && !cashRadio.isSelected();
        suspendAction.setEnabled(!bSuspend);
        suspendAction.setEnabled(bSuspend);

        boolean bResume = bRlbNumNull && nRowCount == 0;
        resumeAction.setEnabled(!bResume);
        resumeAction.setEnabled(bResume);

        boolean bDiscard = !bRlbNumNull && !cashRadio.isSelected();
        discardAction.setEnabled(!bDiscard);
        discardAction.setEnabled(bDiscard);

        boolean bReverse = (returnRadio2.isSelected()
                || returnRadio.isSelected() && !editable || bookingRadio.isSelected())
                && priceAdjusted && bRlbNumNull && bCustIdNull && nRowCount == 0;
        reverseAction.setEnabled(!bReverse);
        reverseAction.setEnabled(bReverse);

        boolean bReprint = (returnRadio2.isSelected()
                || returnRadio.isSelected() && !editable || bookingRadio.isSelected())
                && bRlbNumNull && bCustIdNull && nRowCount == 0;
        reprintAction.setEnabled(!bReprint);
        reprintAction.setEnabled(bReprint);

        reprintLastAction.setEnabled(billNum != null && billNum.length() > 0);

        boolean bReadCustomer = returnRadio2.isSelected()
                || returnRadio.isSelected()
                        && masterDataSet.isNull("SL_RLB_NUM")
                || bookingRadio.isSelected();
        readCustomerAction.setEnabled(!bReadCustomer);
        readCustomerAction.setEnabled(bReadCustomer);

        boolean bClearCustomer = bReadCustomer && !bCustIdNull;
        clearCustomerAction.setEnabled(!bClearCustomer);
        clearCustomerAction.setEnabled(bClearCustomer);

        boolean bCustomerOrder = bookingRadio.isSelected()
                && bksModeList.contains("RG");
        customerOrderAction.setEnabled(!bCustomerOrder);
        customerOrderAction.setEnabled(bCustomerOrder);

        otaSelectAction.setEnabled(masterDataSet.isNull("OTA_ID")
                && !BoolStr.getBoolean(masterDataSet.getString("APV_REQD")));

        boolean bDetailPrice = nRowCount > 0
                && (returnRadio2.isSelected() || returnRadio.isSelected()
                        || bookingRadio.isSelected());
        detailPriceAction.setEnabled(!bDetailPrice);
        detailPriceAction.setEnabled(bDetailPrice);

        if (nRowCount <= 0) {
            detailValueAdjustAction.setEnabled(false);
        }

        boolean bDetailSellerChange = nRowCount > 0
                && (returnRadio2.isSelected() || returnRadio.isSelected()
                        || bookingRadio.isSelected());
        detailSellerChangeAction.setEnabled(!bDetailSellerChange);
        detailSellerChangeAction.setEnabled(bDetailSellerChange);

        boolean bDetailRemark = nRowCount > 0;
        detailRemarkAction.setEnabled(!bDetailRemark);
        detailRemarkAction.setEnabled(bDetailRemark);

        boolean bTotalValue = nRowCount > 0
                && (returnRadio2.isSelected() || returnRadio.isSelected()
                        || bookingRadio.isSelected());
        totalValueAction.setEnabled(!bTotalValue);
        totalValueAction.setEnabled(bTotalValue);

        boolean bTotalValueAdjust = nRowCount > 0
                && lineValues != null
                && masterDataSet.getBigDecimal("TTL_ADJ_VAL").compareTo(
                        BigDecimal.ZERO) == 0
                && (returnRadio2.isSelected()
                        || returnRadio.isSelected() || bookingRadio.isSelected());
        totalValueAdjustAction.setEnabled(!bTotalValueAdjust);
        totalValueAdjustAction.setEnabled(bTotalValueAdjust);

        boolean bDeleteDetail = nRowCount > 0;
        deleteDetailAction.setEnabled(!bDeleteDetail);
        deleteDetailAction.setEnabled(bDeleteDetail);

        boolean bClearDetail = bDeleteDetail
                && (returnRadio2.isSelected() || returnRadio.isSelected()
                        || bookingRadio.isSelected());
        clearDetailAction.setEnabled(!bClearDetail);
        clearDetailAction.setEnabled(bClearDetail);


        boolean bSelling = returnRadio2.isSelected();
        boolean bReturning = returnRadio.isSelected();
        boolean bBooking = bookingRadio.isSelected();
        boolean bDelivering = deliveryRadio.isSelected();
        boolean bUnbooking = cashRadio.isSelected();

        if (returnRadio2.isSelected()) {
            bReturning = nRowCount == 0 || allowAnySlNum && !editable;
            boolean bRowMinus = false;
            if (nRowCount > 0) {
                // The cursor is moved while the lines are scanned, so the current row is saved here and
                // restored afterwards. Without that, the detail view would jump to the last row scanned.
                int nCurRow = detailDataSet.getRow();
                detailDataSet.first();
                for (int i = 0; i < detailDataSet.rowCount(); i++) {
                    // A line with a negative quantity blocks a switch to booking when more than one booking
                    // mode is configured.
                    if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) < 0) {
                        bRowMinus = true;
                        break;
                    }
                    detailDataSet.next();
                }
                detailDataSet.goToRow(nCurRow);
            }
            // With lines already entered, booking is offered only if no line is negative and at most one
            // booking mode exists. For example, with modes "BK" and "ST" and one line, booking stays
            // disabled.
            bBooking = allowEdit
                    && (nRowCount == 0 || !bRowMinus && bksModeList.size() <= 1);
            bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;
            bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;

            billType = "SL";
        } else if (returnRadio.isSelected()) {
            bSelling = nRowCount == 0 && !editable || allowAnySlNum;
            bBooking = allowEdit && nRowCount == 0 && !editable;
            bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull
                    && !editable;
            bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull
                    && !editable;

            billType = "RT";
        } else if (bookingRadio.isSelected()) {
            Variant var = new Variant();
            // All lines count as booking lines when "BK" is the only mode. With several modes, each
            // line's BKS_MODE must be null, empty or "BK". A single line with another mode clears the
            // flag and stops the scan.
            boolean flagAllBooking = bksModeList.contains("BK")
                    && bksModeList.size() == 1;
            // With several modes and no lines, the loop does not run and the flag stays true.
            if (!flagAllBooking && bksModeList.size() > 1) {
                flagAllBooking = true;
                for (int i = 0; i < detailDataSet.getRowCount(); i++) {
                    detailDataSet.getVariant("BKS_MODE", i, var);
                    if (!flagAllBooking || !var.isNull() && var.getString().length() != 0
                            && !var.getString().equals("BK")) {
                        flagAllBooking = false;
                        break;
                    }
                    flagAllBooking = true;
                }
            }
            // Selling from a booking needs an empty bill, or location tracking off and every line in
            // plain booking mode.
            bSelling = nRowCount == 0 || !locAdopted && flagAllBooking;
            bReturning = nRowCount == 0 || allowAnySlNum && !editable;
            bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;
            bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;

            billType = "BK";
        } else if (deliveryRadio.isSelected()) {
            bSelling = false;
            bReturning = false;
            bBooking = false;
            bUnbooking = false;

            billType = "DL";
        } else if (cashRadio.isSelected()) {
            bSelling = false;
            bReturning = false;
            bBooking = false;
            bDelivering = false;

            billType = "UB";
        }

        sellingAction.setEnabled(!bSelling);
        sellingAction.setEnabled(bSelling);
        returningAction.setEnabled(!bReturning);
        returningAction.setEnabled(bReturning);
        bookingAction.setEnabled(!bBooking);
        bookingAction.setEnabled(bBooking);
        deliveringAction.setEnabled(!bDelivering);
        deliveringAction.setEnabled(bDelivering);
        unbookingAction.setEnabled(!bUnbooking);
        unbookingAction.setEnabled(bUnbooking);

        bksModePanel2.setVisible(bookingRadio.isSelected() && bksModeList.size() > 1);

        // An editable return, or any bill that already refers to a sale number, shows the left panel.
        // Delivery and unbooking show the booking-number panel, and all other modes show the empty
        // panel.
        if (returnRadio.isSelected() && editable || !masterDataSet.isNull("SL_RLB_NUM")) {
            ((CardLayout) cardContainer.getLayout())
                    .show(cardContainer, leftPanel.getName());
        } else {
            if (deliveryRadio.isSelected() || cashRadio.isSelected()) {
                ((CardLayout) (cardContainer.getLayout()))
                        .show(cardContainer, bkRlbNumPanel.getName());
            } else {
                ((CardLayout) (cardContainer.getLayout()))
                        .show(cardContainer, refNonePanel.getName());
            }
        }

        // While the modify check holds, the counter field is locked. Otherwise it can be edited unless
        // the visible lock box is ticked, and the card button follows the field's editability. The two
        // blocks below work the same way for location and seller.
        if (canModify()) {
            counterField.setEditable(false);
            cardButton.setEnabled(false);
        } else {
            counterField.setEditable(!counterCheck.isVisible()
                    || !counterCheck.isSelected());
            cardButton.setEnabled(counterField.isEditable());
        }
        if (canCancel()) {
            discountTextField.setEditable(false);
            itemLookupButton.setEnabled(false);
        } else {
            discountTextField.setEditable(!locLockedCheckBox.isVisible()
                    || !locLockedCheckBox.isSelected());
            itemLookupButton.setEnabled(discountTextField.isEditable());
        }
        if (canReturn()) {
            sellerField.setEditable(false);
            searchButton.setEnabled(false);
        } else {
            sellerField.setEditable(!optionCheckBox1.isVisible()
                    || !optionCheckBox1.isSelected());
            searchButton.setEnabled(sellerField.isEditable());
        }
        // The mode panel is hidden for unbooking. For booking, it shows only when "ST" is among the
        // modes.
        bksModePanel
                .setVisible(locAdopted && !cashRadio.isSelected()
                        && (!bookingRadio.isSelected() || bookingRadio.isSelected()
                                && bksModeList.contains("ST")));
        if (bookingRadio.isSelected() || cashRadio.isSelected()) {
            detailDataSet.getColumn("LOC_NUM").setVisible(0);
        } else {
            detailDataSet.getColumn("LOC_NUM").setVisible(locAdopted ? 1 : 0);
        }

        if (!returnRadio2.isSelected() && !bookingRadio.isSelected()
                || masterDataSet.isNull("CUST_ID")) {
            vipSwitchAction.setEnabled(false);
        } else {
            // When displayLine is set and an advance payment is recorded, switching customers is
            // disabled and a ticked customer option is cleared, so the bill cannot keep a customer mode
            // that conflicts with the prepayment.
            boolean pln = BoolStr.getBoolean(displayLine)
                    && masterDataSet.getBigDecimal("ADV_PAY_VAL").compareTo(
                            new BigDecimal(0)) != 0;
            boolean b43 = !pln;
            if (pln && customerCheckBox.isSelected()) {
                customerMenuItem.setSelected(false);
                customerCheckBox.setSelected(false);
            }
            vipSwitchAction.setEnabled(b43);
        }

        if (!returnRadio2.isSelected() && !bookingRadio.isSelected()) {
            policySwitchAction.setEnabled(false);
            giftingSwitchAction.setEnabled(false);
        } else {
            boolean pln = BoolStr.getBoolean(displayText)
                    && masterDataSet.getBigDecimal("ADV_PAY_VAL").compareTo(
                            new BigDecimal(0)) != 0;
            // Policy switching needs an empty detail list and no advance payment under displayText.
            // Gifting follows the apply box, which may have just been cleared.
            boolean b43 = detailDataSet.isEmpty() && !pln;
            if (pln && applyCheckBox.isSelected()) {
                applyCheckBox.setSelected(false);
            }
            if (pln && autoPrintCheckBox.isSelected()) {
                autoPrintCheckBox.setEnabled(false);
            }
            policySwitchAction.setEnabled(b43);
            giftingSwitchAction.setEnabled(applyCheckBox.isSelected());
        }

        // Each plug-in action mirrors the enabled state of its inlet. Every key in keyList must have
        // entries in both maps, or a NullPointerException is thrown here.
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            this.actionIndex.get(key).setEnabled(
                    this.inletMap.get(key).isEnabled());
        }
    }

    private HashMap<String, Object> buildWelcomeParams() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("SHOP_NUM", shopNum);
        map.put("SHOP_NAME", shopName);
        map.put("USER_NUM", Consumer.getDefaultConsumer()
                .getEnv("USER_NUMBER"));
        map.put("USER_NAME", Consumer.getDefaultConsumer()
                .getEnv("USER_NAME"));
        return map;
    }

    private HashMap<String, Object> buildOrderTotals() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("TTL_QTY", masterDataSet.getBigDecimal("TTL_QTY"));
        map.put("TTL_VAL", masterDataSet.getBigDecimal("TTL_VAL"));
        if (!masterDataSet.isNull("CUST_NUM")) {
            map.put("CUST_NUM", masterDataSet.getString("CUST_NUM"));
            map.put("CUST_NAME", masterDataSet.getString("CUST_NAME"));
        }
        return map;
    }

    private HashMap<String, Object> buildOrderLine() {
        // An empty detail list yields null, which the customer display takes as "no current line".
        if (detailDataSet.isEmpty()) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        String[] keyEntry = {
                "PROD_CODE", "PROD_NAME", "COLOR_CODE", "COLOR_NAME", "SPEC_CODE",
                "SPEC_NUM", "SPEC_NAME", "EDITION", "EDITION_DESC", "BRAND_NAME",
                "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "QTY", "VAL"
        };
        for (String column : keyEntry) {
            // Null columns are left out, so the map holds only the fields the line actually has.
            if (detailDataSet.isNull(column)) {
                continue;
            }
            Variant v = new Variant();
            detailDataSet.getVariant(column, v);
            if (!v.isNull()) {
                map.put(column, v.getAsObject());
            }
        }
        return map;
    }

    /**
     * Does nothing when no display is attached. Any failure of the display device is swallowed so it
     * cannot interrupt the sale.
     */
    private void refreshCustomerDisplay() {
        if (customerDisplay == null)
            return;
        try {
            // The summary is redrawn when the device allows it, and always when the bill is empty, so a
            // cleared bill never leaves old totals on the display.
            if (customerDisplay.orderSummaryRefreshable()
                    || detailDataSet.isEmpty()) {
                customerDisplay.displayOrderSummary(buildOrderTotals());
            }
            customerDisplay.displayOrderLine(
                    detailDataSet.isEmpty() ? null : buildOrderLine());
        } catch (Throwable t) {
        }
    }

    /**
     * Starts a new, empty bill. Counter, location and seller are kept only while their lock boxes
     * are ticked, otherwise they are cleared before the data sets are wiped.
     */
    private void resetOrder() {
        if (!counterCheck.isSelected() && !counterSet.isNull("COUNTER_ID")) {
            counterSet.setAssignedNull("COUNTER_ID");
            counterSet.setAssignedNull("COUNTER_NUM");
            counterSet.setAssignedNull("COUNTER_NAME");
        }
        if (!locLockedCheckBox.isSelected() && !counterSet.isNull("LOC_ID")) {
            counterSet.setAssignedNull("LOC_ID");
            counterSet.setAssignedNull("LOC_NUM");
        }
        if (!optionCheckBox1.isSelected() && !counterSet.isNull("SELLER_ID")) {
            counterSet.setAssignedNull("SELLER_ID");
            counterSet.setAssignedNull("SELLER_NUM");
            counterSet.setAssignedNull("SELLER_NAME");
        }

        // Every bill data set is emptied and reset before the new master row is inserted. Otherwise
        // rows from the previous bill would carry over into the next one.
        masterDataSet.empty();
        masterDataSet.reset();
        detailDataSet.empty();
        detailDataSet.reset();
        payDataSet.empty();
        payDataSet.reset();
        billHeaderSet.empty();
        billHeaderSet.reset();
        uidDataSet.empty();
        uidDataSet.reset();
        detailSet.empty();
        detailSet.reset();
        attributeDataSet.empty();
        attributeDataSet.reset();
        rlbTppDataSet.empty();
        rlbTppDataSet.reset();
        currentOrder = null;

        // Master fields are filled from the shop record, which must not be null here.
        masterDataSet.insertRow(false);
        masterDataSet.setString("UNIT_NAME", (String) (Consumer
                .getDefaultConsumer().getEnv("OWNER_NAME")));
        masterDataSet.setBigDecimal("SHOP_ID", shopId);
        masterDataSet.setString("SHOP_NUM", shopNum);
        masterDataSet.setString("SHOP_NAME", shopName);
        masterDataSet.setString("TEL_NUM", shopRecord.getField("TEL_NUM")
                .getString());
        masterDataSet.setString("ADDRESS", shopRecord.getField("ADDRESS")
                .getString());
        activatedCodes.clear();

        // Outside merge mode ("ML" with merging on and no counter lock), the loaded promotions are
        // only marked valid again. In merge mode, the list is rebuilt from the applied promotions and
        // sorted by kind, property, quantity and value.
        if (!counterMode.equals("ML") || !mergeEnabled
                || counterCheck.isSelected()) {
            promotionDataSet.first();
            while (promotionDataSet.inBounds()) {
                promotionDataSet.setString("VALID", "T");
                promotionDataSet.next();
            }
        } else {
            promotionDataSet.empty();
            loadTppRows(promotionDataSet, appliedPromotionRecordSet);
            promotionDataSet.setSort(new SortDescriptor(new String[] {
                    "TPP_KIND", "TPP_PROP", "PU_QTY", "PU_VAL"
            }));
        }
        promotionDataSet2.empty();

        // Each new bill starts in selling mode. The radio and the menu item are only set when not
        // already selected, so no selection change fires without cause.
        if (!returnRadio2.isSelected()) {
            returnRadio2.setSelected(true);
        }
        if (!sellingMenuItem.isSelected()) {
            sellingMenuItem.setSelected(true);
        }
        applyCheckBox.setSelected(defaultGifting);
        autoPrintCheckBox.setSelected(allLocked);

        // The customer is loaded after the mode and the check boxes are reset, so it sees the bill's
        // default state.
        loadCustomer();

        if (billAttrCombo1.isShowing() && billAttrCombo1.getItemCount() > 0) {
            billAttrCombo1.setSelectedIndex(0);
        }
        if (billAttrCombo2.isShowing() && billAttrCombo2.getItemCount() > 0) {
            billAttrCombo2.setSelectedIndex(0);
        }
        if (attr1Combo.isShowing() && attr1Combo.getItemCount() > 0) {
            attr1Combo.setSelectedIndex(0);
        }
        if (attr2Combo.isShowing() && attr2Combo.getItemCount() > 0) {
            // This combo is set to no selection, while the others take their first item.
            attr2Combo.setSelectedIndex(-1);
        }
        if (statusCombo.isShowing() && statusCombo.getItemCount() > 0) {
            statusCombo.setSelectedIndex(0);
        }

        // The action states must be recomputed after the datasets and radios change, because they read
        // row counts and selections.
        refreshActionStates();

        bodyPanel.setVisible(false);

        focusFirstEnabled();

        // The welcome screen is shown last, and any display failure is ignored.
        if (customerDisplay != null) {
            try {
                customerDisplay.welcome(buildWelcomeParams());
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Focus goes to the first showing, enabled component in focusOrder, skipping read-only text
     * fields. If none qualifies, it falls back to inputField2.
     */
    private void focusFirstEnabled() {
        // Focus is pulled to the window first, so the requestFocusInWindow calls below act inside this
        // window.
        this.getTopLevelAncestor().requestFocus();
        boolean bFocused = false;
        for (int i = 0; i < focusOrder.size(); i++) {
            Component other = focusOrder.get(i);
            if (other.isShowing() && other.isEnabled()) {
                if (other instanceof JTextField
                        && !((JTextField) other).isEditable()) {
                    continue;
                }
                bFocused = true;
                other.requestFocusInWindow();
                break;
            }
        }
        if (!bFocused) {
            inputField2.requestFocusInWindow();
        }
    }

    /**
     * Loaded once, when the class is initialised, from the bundle named after this package plus
     * ".Res". If that bundle is missing, ResourceBundle.getBundle throws, and the class fails to
     * load before any frame can be built.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CounterFrame.class.getPackage().getName() + ".Res");
    // The layout code reads the same bundle under this name.
    private static ResourceBundle resources = resourceBundle;

    /**
     * Turns the current bill into an unbooking of a booked bill: the user picks an executed,
     * effective, unreversed booking bill of this shop with no bound booking number, and its
     * deliverable lines are loaded with negated quantities and values.
     */
    private class UnbookingAction extends AbstractAction {
        UnbookingAction() {
            super(DataModel.getDefault().getCaption("UNBOOK"), null);
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "UNBOOK"));
        }

        public void actionPerformed(ActionEvent e) {
            // A click while a wire call is still running is ignored.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Keeps the radio button and the menu item in step whichever one fired the action.
            if (e.getSource() == cashRadio) {
                sellingModeItem.setSelected(cashRadio.isSelected());
            } else {
                if (e.getSource() == sellingModeItem) {
                    cashRadio.setSelected(sellingModeItem.isSelected());
                }
            }

            RecordSet results;

            VariantHolder kindHolder = new VariantHolder();

            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode node;

            node = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
            node.setNumber(shopId);
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            node = new ConditionLeafNode("RLB_KIND", RecordFieldFormat.STRING, "=");
            node.setString("B");
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            node = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING, "=");
            node.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            node = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING, "=");
            node.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            node = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
            node.setString("T");
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
            node.setString("EX");
            conditionTree.addChildLast(conditionTree.getRoot(), node);

            // ISN here selects bills whose BK_RLB_NUM is empty, leaving out bills that already
            // carry a booking reference.
            node = new ConditionLeafNode("BK_RLB_NUM", RecordFieldFormat.STRING, "ISN");
            conditionTree.addChildLast(conditionTree.getRoot(), node);
			
            HashMap<String, Object> selectParameterMap = new HashMap<String, Object>();
            selectParameterMap.put("KEYPAD_ENABLED", keypadEnabled);
            selectParameterMap.put("DFLT_SHOP_ID", shopId);
            selectParameterMap.put("SHOP_RANGE", "S");

            if ((results = RetailBillSelectDialog.select(CounterFrame.this,
                    selectParameterMap, conditionTree, false,true)) != null) {
                String rlbNum = results.getRecord(0).getField("RLB_NUM")
                        .getString();
				
                try {
                    RetailBill bill;

                    // The stub is bound to the default consumer's session, so the bill lookup runs
                    // on the server under the current login.
                    bill = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);

                    VariantHolder ex = new VariantHolder();
                    // The get call fills this array by position: slot 0 holds the header record
                    // set and slot 4 the line record set, and only those two slots are read below.
                    kindHolder.value = new RecordSet[] { new TransientRecordSet(),
                            null, null, null, new TransientRecordSet() };

					
                    Object[] args = new Object[] { shopId,
                            rlbNum };

					
                    if (!bill.get(args,
                                        kindHolder, ex)) {
                        throw new Exception((String) ex.value);
                    }

                    Record headerRecord = ((RecordSet[]) kindHolder.value)[0]
                            .getRecord(0);

                    RecordSet linesRecordSet = ((RecordSet[]) kindHolder.value)[4];

                    // This local shadows the field of the same name, so the frame's own shop is
                    // reached through CounterFrame.this in the check below.
                    BigDecimal shopId = headerRecord.getField("SHOP_ID")
                            .getNumber();
                    String rlbKind = headerRecord.getField("RLB_KIND")
                            .getString();
                    String reversed = headerRecord.getField("REVERSED")
                            .getString();
                    String isRev = headerRecord.getField("IS_REV").getString();
                    String effective = headerRecord.getField("EFFECTIVE")
                            .getString();
                    String progress = headerRecord.getField("PROGRESS")
                            .getString();
                    BigDecimal vipId = headerRecord.getField("CUST_ID")
                            .isNull() ? null : ((RecordSet[]) kindHolder.value)[0]
                            .getRecord(0).getField("CUST_ID").getNumber();
                    BigDecimal vipOwnerId = headerRecord
                            .getField("CUST_OWNER_ID").isNull() ? null
                            : ((RecordSet[]) kindHolder.value)[0].getRecord(0)
                                    .getField("CUST_OWNER_ID").getNumber();
                    String cardNum = headerRecord.getField("CARD_NUM")
                            .isNull() ? null : ((RecordSet[]) kindHolder.value)[0]
                            .getRecord(0).getField("CARD_NUM").getString();
					
                    // The picked bill is re-checked against the same rules as the selection
                    // filter, since it may have changed between the dialog and this fetch; any
                    // mismatch is reported as an unknown bill.
                    if (shopId.compareTo(CounterFrame.this.shopId) != 0
                        || !rlbKind.equals("B")
                        || BoolStr.getBoolean(reversed)
                        || BoolStr.getBoolean(isRev)						
                        || progress.equals("CL")
                        || !BoolStr.getBoolean(effective)) {
                        throw new Exception(MessageFormat
                                .format(DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                        new Object[] {
                                                DataModel.getDefault()
                                                        .getCaption("RLB"),
                                                rlbNum }));
                    }

                    BigDecimal payVal = ((RecordSet[]) kindHolder.value)[0]
                            .getRecord(0).getField("TTL_PAY_VAL").getNumber();

                    // The deposit carried over is derived from the bill number and its total paid
                    // value rather than taken from TTL_PAY_VAL as is.
                    advancePayVal = getEffectiveDeposit(rlbNum, payVal);

                    masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

                    // The holder is reused, so its value must be replaced with a single record set
                    // before listDeliverable fills it.
                    kindHolder.value = new TransientRecordSet();
					
                    if (!bill.listDeliverable(args,
                            kindHolder, ex)) {
                        throw new Exception((String) ex.value);
                    }
					
                    deliverableItems = (RecordSet) kindHolder.value;

                    // Unbooking reverses the booked lines, so quantities and values turn negative
                    for (int lineIndex = 0; lineIndex < deliverableItems
                            .recordCount(); lineIndex++) {
                        deliverableItems.getRecord(lineIndex).getField("QTY")
                                .setNumber(
                                        deliverableItems.getRecord(lineIndex)
                                                .getField("QTY").getNumber()
                                                .negate());
                        deliverableItems.getRecord(lineIndex).getField("VAL")
                                .setNumber(
                                        deliverableItems.getRecord(lineIndex)
                                                .getField("VAL").getNumber()
                                                .negate());
                    }

                    masterDataSet.setString("BK_RLB_NUM", rlbNum);
                    masterDataSet.setString("CARD_NUM", cardNum);
                    masterDataSet.setBigDecimal("CUST_ID", vipId);
                    masterDataSet.setBigDecimal("CUST_OWNER_ID", vipOwnerId);

                    if (vipId != null && vipOwnerId != null) {
                        loadCustomer();
                    }

                    // Existing lines are cleared so the detail set holds only the reversed lines
                    // of the chosen bill.
                    detailDataSet.empty();

                    for (int lineIndex = 0; lineIndex < deliverableItems
                            .recordCount(); lineIndex++) {
                        Record itemRecord = deliverableItems.getRecord(lineIndex);

                        detailDataSet.insertRow(false);

                        DataSetHelper.loadRowFromRecord(detailDataSet,
                                itemRecord, true);
						
                        // All three discount rates take the line's single DISC_RATE so the
                        // recalculation below keeps the booked discount.
                        detailDataSet.setBigDecimal("VIP_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
                        detailDataSet.setBigDecimal("SGL_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
                        detailDataSet.setBigDecimal("WHL_DISC_RATE", itemRecord.getField("DISC_RATE").getNumber());
						
                        calculateLineValues();
						
                        // VAL is written back after the recalculation so the negated booked value
                        // wins over any recomputed one.
                        detailDataSet.setBigDecimal("VAL", itemRecord.getField("VAL").getNumber());

                        // Sub-lines are copied only for lines with a seller, matched to the line
                        // by LINE_NUM.
                        if (!detailDataSet.isNull("SELLER_ID")) {
                            for (int subIndex = 0; subIndex < linesRecordSet.recordCount(); subIndex++) {
                                if (linesRecordSet
                                        .getRecord(subIndex)
                                        .getField("LINE_NUM")
                                        .getNumber()
                                        .compareTo(
                                                itemRecord.getField("LINE_NUM")
                                                        .getNumber()) == 0) {
                                    detailSet.insertRow(false);

                                    DataSetHelper.loadRowFromRecord(detailSet,
                                            linesRecordSet.getRecord(subIndex));

                                    // The sub-line takes the line number of the new detail row so
                                    // the two stay linked.
                                    detailSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
									
                                    detailSet.post();
                                }
                            }
                        }
                    }
					
                    recalcTotals();
                } catch (Exception exc) {
                    // Clearing the number marks the failure for the finally block, which then
                    // restores the previous bill mode before the exception leaves this method.
                    rlbNum = null;                 
                    // Only the message is carried over; the original exception type and stack
                    // trace are dropped.
                    throw new RuntimeException(exc.getMessage());
                } finally {
                    // On failure, switch back to the previous bill mode
                    if (rlbNum == null) {
                        if (billType.equals("SL")) {
                            returnRadio2.doClick();
                        } else if (billType.equals("RT")) {
                            returnRadio.doClick();
                        } else if (billType.equals("BK")) {
                            bookingRadio.doClick();
                        } else if (billType.equals("DL")) {
                            deliveryRadio.doClick();
                        }
                    }
                }
            } else {
                // Cancelling the dialog restores the previous bill mode the same way a failed load
                // does.
                if (billType.equals("SL")) {
                    returnRadio2.doClick();
                } else if (billType.equals("RT")) {
                    returnRadio.doClick();
                } else if (billType.equals("BK")) {
                    bookingRadio.doClick();
                } else if (billType.equals("DL")) {
                    deliveryRadio.doClick();
                }
            }
			
            // Cash mode turns off applying and auto printing.
            if (cashRadio.isSelected()) {				
                applyCheckBox.setSelected(false);
                autoPrintCheckBox.setSelected(false);
            }
			
            // Hooks registered under "unbooking" run on every path that reaches here, whether the
            // load succeeded, failed over to the prior mode or was cancelled.
            runInlets("unbooking");
			
            refreshActionStates();
						
            focusFirstEnabled();
        }
    }	

    /**
     * Toggles VIP promotion, keeping the check box and menu item in step; any other source flips
     * both together.
     */
    private class VipSwitchAction extends AbstractAction {
        VipSwitchAction() {
            super(DataModel.getDefault().getCaption("VIP_PROMOTION"), null);
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    resourceBundle.getString("ACT_B_VIP_PROMOTION"));
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == customerCheckBox) {
                customerMenuItem.setSelected(customerCheckBox.isSelected());
            } else if (e.getSource() == customerMenuItem) {
                customerCheckBox.setSelected(customerMenuItem.isSelected());
            } else {
                customerMenuItem.setSelected(!customerMenuItem.isSelected());
                customerCheckBox.setSelected(!customerCheckBox.isSelected());
            }

            runInlets("vipSwitch");
        }
    }

    private class SlRlbNumFieldMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2
                    && CounterFrame.this.customerCodeField.getText().length() > 0) {
                Object[] key = new Object[] { CounterFrame.this.shopId,
                        CounterFrame.this.customerCodeField.getText() };
                DocHelper.showByKey(CounterFrame.this, "RLB", key);
            }
        }
    }

    @SuppressWarnings("serial")
    private class TotalValueAction extends AbstractAction {
        TotalValueAction() {
            super(CounterFrame.resourceBundle.getString("ACT_TOTAL_VALUE"),
                    null);
            this.putValue(Action.SHORT_DESCRIPTION, CounterFrame.resourceBundle
                    .getString("ACT_B_TOTAL_VALUE"));
        }

        public void actionPerformed(ActionEvent e) {
            if ( !CounterFrame.this.wireWorker.isIdle() ) {
                return;
            }
			
            if ( CounterFrame.this.masterDataSet.getBigDecimal("TTL_PAY_VAL")
                    .compareTo(BigDecimal.ZERO) != 0 ) {
                Record currentUser = null;
                if ( CounterFrame.this.masterDataSet.isNull("APVR_ID")
                        && !CounterFrame.this.approveAccess ) {
                    currentUser = SysUserValidateDialog
                            .validate(CounterFrame.this);
                    if ( currentUser == null ) {
                        return;
                    } else {
                        VariantHolder msg = new VariantHolder();

                        if ( !SysUserPaHelper.validate(
                                new BigDecimal[] {
                                        currentUser.getField("USER_ID")
                                                .getNumber(),
                                        (BigDecimal) Consumer
                                                .getDefaultConsumer().getEnv(
                                                        "OWNER_ID") },
                                "RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, msg) ) {
                            throw new RuntimeException((String) msg.value);
                        }
                    }

                }
                CounterFrame.this.masterDataSet.setString("APV_REQD", "T");

                if ( CounterFrame.this.masterDataSet.isNull("APVR_ID") ) {
                    if ( CounterFrame.this.approveAccess ) {
                        CounterFrame.this.masterDataSet
                                .setBigDecimal("APVR_ID",
                                        (BigDecimal) Consumer
                                                .getDefaultConsumer().getEnv(
                                                        "USER_ID"));
                        CounterFrame.this.masterDataSet.setString("APVR_NUM",
                                (String) Consumer.getDefaultConsumer().getEnv(
                                        "USER_NUMBER"));
                        CounterFrame.this.masterDataSet.setString("APVR_PSWD",
                                (String) Consumer.getDefaultConsumer().getEnv(
                                        "USER_PASSWORD"));
                    } else {
                        CounterFrame.this.masterDataSet.setBigDecimal(
                                "APVR_ID", currentUser.getField("USER_ID")
                                        .getNumber());
                        CounterFrame.this.masterDataSet.setString("APVR_NUM",
                                currentUser.getField("USER_NUM").getString());
                        CounterFrame.this.masterDataSet.setString("APVR_PSWD",
                                currentUser.getField("USER_PSWD").getString());
                    }
                }

                HashMap map = new HashMap();
                map.put("TITLE", CounterFrame.resourceBundle
                        .getString("ACT_TOTAL_VALUE"));
                map.put("KEYPAD_ENABLED", Boolean.valueOf(CounterFrame.this.keypadEnabled));

                HashMap inArgs = new HashMap();
                inArgs.put("VAL", CounterFrame.this.masterDataSet
                        .getBigDecimal("TTL_PAY_VAL"));
                if ( CounterValueAdjustDialog.adjust(CounterFrame.this, map,
                        inArgs) ) {
                    BigDecimal newValue = (BigDecimal) inArgs.get("VAL");
                    String reason = (String) inArgs.get("MPR_RSN");

                    CounterFrame.this.applyDiscount(newValue, reason,
                            CounterFrame.this.adjustBase);
                    CounterFrame.this.refreshCustomerDisplay();

                }

                return;
            } else {
                return;
            }
        }
    };

    @SuppressWarnings("serial")
    private class TotalValueAdjustAction extends AbstractAction {
        TotalValueAdjustAction() {
            super(CounterFrame.resourceBundle
                    .getString("ACT_TOTAL_VALUE_ADJUST"), null);
            this.putValue(Action.SHORT_DESCRIPTION,
                    CounterFrame.resourceBundle
                            .getString("ACT_B_TOTAL_VALUE_ADJUST"));
        }

        public void actionPerformed(ActionEvent e) {
            if ( !CounterFrame.this.wireWorker.isIdle() ) {
                return;
            }

            HashMap map = new HashMap();
            map.put("TITLE", CounterFrame.resourceBundle
                    .getString("ACT_TOTAL_VALUE_ADJUST"));
            if ( CounterFrame.this.lineValues != null ) {
                if ( CounterFrame.this.lineValues[0] != null ) {
                    map.put("MIN_VAL",
                            CounterFrame.this.masterDataSet
                                    .getBigDecimal("TTL_PAY_VAL").add(
                                            CounterFrame.this.lineValues[0]));
                }
                if ( CounterFrame.this.lineValues[1] != null ) {
                    map.put("MAX_VAL",
                            CounterFrame.this.masterDataSet
                                    .getBigDecimal("TTL_PAY_VAL").add(
                                            CounterFrame.this.lineValues[1]));
                }

            }

            HashMap inArgs = new HashMap();
            map.put("KEYPAD_ENABLED", Boolean.valueOf(CounterFrame.this.keypadEnabled));
            inArgs.put("VAL", CounterFrame.this.masterDataSet
                    .getBigDecimal("TTL_PAY_VAL"));
            if ( CounterValueAdjustDialog.adjust(CounterFrame.this, map, inArgs) ) {
                BigDecimal newValue = (BigDecimal) inArgs.get("VAL");
                String reason = (String) inArgs.get("MPR_RSN");

                CounterFrame.this.applyDiscount(newValue, reason,
                        (BigDecimal) null);
                CounterFrame.this.runInlets("totalValueAdjust");
                CounterFrame.this.refreshCustomerDisplay();
            }

            return;
        }
    };

    @SuppressWarnings("serial")
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
            this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                    .getClassLoader().getResource(
                            "com/jalratro/workbench/resources/"
                                    + "buttons/suspend.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("SUSPEND"));
        }

        public void actionPerformed(ActionEvent e) {
            if ( !CounterFrame.this.wireWorker.isIdle() ) {
                return;
            }

            CounterFrame.this.masterDataSet.setBigDecimal("SHOP_ID",
                    CounterFrame.this.shopId);
            CounterFrame.this.masterDataSet.setDate("FSCL_DATE",
                    new java.sql.Date(CounterFrame.this.fiscalDate.getTime()));

            CounterFrame.this.masterDataSet.setBigDecimal("UNIT_ID",
                    (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID"));

            CounterFrame.this.masterDataSet.setString("SHOP_TYPE",
                    CounterFrame.this.counterMode);
            CounterFrame.this.masterDataSet.setString("LOC_ADOPTED",
                    BoolStr.getString(CounterFrame.this.locAdopted));
            CounterFrame.this.masterDataSet.setString("CUST_VALD", "F");
            if ( CounterFrame.this.masterDataSet.getString("APV_REQD")
                    .length() == 0 ) {
                CounterFrame.this.masterDataSet.setString("APV_REQD", "F");
            }

            if ( CounterFrame.this.counterMode.equals("ML")
                    && !CounterFrame.this.counterRequired
                    && !CounterFrame.this.detailDataSet.isEmpty() ) {
                CounterFrame.this.masterDataSet
                        .setBigDecimal("COUNTER_ID",
                                CounterFrame.this.detailDataSet
                                        .getBigDecimal("COUNTER_ID"));
            }
            if ( CounterFrame.this.returnRadio2.isSelected()
                    || CounterFrame.this.returnRadio.isSelected()
                    || CounterFrame.this.deliveryRadio.isSelected() ) {
                CounterFrame.this.masterDataSet.setString("RLB_KIND", "S");
            } else {
                CounterFrame.this.masterDataSet.setString("RLB_KIND", "B");
            }
            if ( !(CounterFrame.this.returnRadio2.isSelected() || CounterFrame.this.returnRadio
                    .isSelected()) ) {
                if ( CounterFrame.this.bookingRadio.isSelected() ) {
                    CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
                    CounterFrame.this.masterDataSet.setAssignedNull("BK_RLB_NUM");
                } else if ( CounterFrame.this.deliveryRadio.isSelected() ) {
                    CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
                } else if ( CounterFrame.this.cashRadio.isSelected() ) {
                    CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
                }
            } else if ( !CounterFrame.this.editable
                    && !CounterFrame.this.deviceReadyFlag ) {
                CounterFrame.this.masterDataSet.setAssignedNull("SL_RLB_NUM");
                CounterFrame.this.masterDataSet.setAssignedNull("BK_RLB_NUM");
            }

            boolean rgFound = false;

            if ( CounterFrame.this.bookingRadio.isSelected() ) {
                Variant v = new Variant();

                for (int i = 0; i < CounterFrame.this.detailDataSet.getRowCount(); i++) {

                    CounterFrame.this.detailDataSet.getVariant("BKS_MODE", i,
                            v);
                    if ( !v.isNull() && v.getString().equals("RG") ) {
                        rgFound = true;
                        break;
                    }
                }
                if ( !rgFound ) {
                    if ( CounterFrame.this.masterDataSet.getString("CUO_NUM")
                            .equals("#") ) {

                        CounterFrame.this.masterDataSet.setAssignedNull("CUO_NUM");
                    }
                }
            }

            CounterFrame.this.masterDataSet.setString("PROGRESS", "PG");

            CounterFrame.this.masterDataSet.post();
            CounterFrame.this.detailDataSet.post();
            CounterFrame.this.payDataSet.post();
            CounterFrame.this.billHeaderSet.post();
            CounterFrame.this.uidDataSet.post();
            CounterFrame.this.detailSet.post();

            CounterFrame.this.billHeaderSet.first();

            // copy each row into payDataSet under the negated line number
            while (CounterFrame.this.billHeaderSet.inBounds()) {
                if ( CounterFrame.this.billHeaderSet.isNull("LINE_NUM") ) {
                    CounterFrame.this.billHeaderSet.setBigDecimal("LINE_NUM",
                            CounterFrame.this.billHeaderSet
                                    .getBigDecimal("MAX_LINE_NUM"));
                }

                CounterFrame.this.payDataSet.insertRow(false);
                CounterFrame.this.billHeaderSet.copyTo(CounterFrame.this.payDataSet);
                CounterFrame.this.payDataSet.setBigDecimal("LINE_NUM",
                        CounterFrame.this.billHeaderSet.getBigDecimal(
                                "LINE_NUM").negate());
                CounterFrame.this.payDataSet.post();
                CounterFrame.this.billHeaderSet.next();
            }

            CounterFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    RetailBill retailBill = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);
                    VariantHolder ret = new VariantHolder();
                    DeltaRecordSet[] requestDataSet = new DeltaRecordSet[] {
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet() };
                    DataSetHelper.saveToDeltaRecordSet(
                            CounterFrame.this.masterDataSet, requestDataSet[0], false, false);
                    DataSetHelper.saveToDeltaRecordSet(
                            CounterFrame.this.detailDataSet, requestDataSet[1], false, false);
                    DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.payDataSet,
                            requestDataSet[2], false, false);
                    DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.uidDataSet,
                            requestDataSet[3], false, false);
                    DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.detailSet,
                            requestDataSet[4], false, false);
                    DataSetHelper.saveToDeltaRecordSet(
                            CounterFrame.this.attributeDataSet, requestDataSet[5], false, false);
                    DataSetHelper.saveToDeltaRecordSet(CounterFrame.this.rlbTppDataSet,
                            requestDataSet[6], false, false);

                    VariantHolder out = new VariantHolder();
                    VariantHolder rlbNum = new VariantHolder();
                    if ( !CounterFrame.this.masterDataSet.isNull("RLB_NUM") ) {
                        if ( requestDataSet[0].recordCount() == 0 ) {
                            requestDataSet[0].setTrace(false);

                            Record r = new Record(requestDataSet[0].getFormat());
                            DataRow row = new DataRow(
                                    CounterFrame.this.masterDataSet);
                            CounterFrame.this.masterDataSet.getDataRow(row);
                            DataSetHelper.saveRowToRecord(row, r);

                            requestDataSet[0].append(
                                    (int) CounterFrame.this.masterDataSet
                                            .getInternalRow(), 2, r, (Record) r
                                            .clone());

                            requestDataSet[0].setTrace(true);
                        }
                        if ( !retailBill
                                .modify(
                                        new Object[] {
                                                CounterFrame.this.shopId,
                                                CounterFrame.this.masterDataSet
                                                        .getString("RLB_NUM") },
                                        requestDataSet, rlbNum, out, ret) ) {
                            throw new Exception((String) ret.value);
                        }
                    } else {
                        if ( !retailBill.add(null, requestDataSet, rlbNum, out,
                                ret) ) {
                            throw new Exception((String) ret.value);
                        }
                    }

                    return out.value;
                }
            });

            CounterFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    CounterFrame.this.wireWorker.setHook(null);

                    CounterFrame.this.runInlets("suspend");
                    CounterFrame.this.resetOrder();
                }
            });

            CounterFrame.this.wireWorker.start();
        }
    };

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent e) {
            CounterFrame.this.hintPanel.setMinimumSize(CounterFrame.this.hintPanel.getSize());
            if ( !CounterFrame.this.firstOpen ) {
                return;
            }

            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] { CounterFrame.this.counterSet }, CounterFrame.this);

            CounterFrame.this.wireWorker.attachDesktop(CounterFrame.this.getTitle(),
                    3, CounterFrame.this.bottomPanel, new Component[] {
                            CounterFrame.this.mainToolBar,
                            CounterFrame.this.inputPanel });

            CounterFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object ret1 = CounterFrame.this.loadCounterSettings();
                    CounterFrame.this.checkAccess();

                    return ret1;
                }
            });

            CounterFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result1) {
                    CounterFrame.this.wireWorker.setHook(null);
                    CounterFrame.this.wireWorker.setCorrector(null);
                    CounterFrame.this.wireWorker.setResumer(null);

                    CounterFrame.this.firstOpen = false;
                    boolean success = true;
                    try {
                        CounterFrame.this.loadCounterData(result1);
                    } catch (Exception e) {
                        success = false;

                        JOptionPane.showMessageDialog(CounterFrame.this,
                                ExceptionFormat.format(e),
                                CounterFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                    if ( !CounterFrame.this.counterAccess || !success ) {
                        CounterFrame.this
                                .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });

            CounterFrame.this.wireWorker
                    .setCorrector(new WireWorker.Corrector() {
                        public void correct(Throwable t) {
                            CounterFrame.this
                                    .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                        }
                    });

            CounterFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    CounterFrame.this
                            .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            CounterFrame.this.wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            if ( CounterFrame.this.detailDataSet.getRowCount() > 0 ) {
                int answer = JOptionPane.showConfirmDialog(CounterFrame.this,
                        CounterFrame.resourceBundle
                                .getString("MSG_EXIT_COUNTER_PROMPT"),
                        CounterFrame.this.getTitle(), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                switch (answer) {
                case JOptionPane.OK_OPTION:
                    CounterFrame.this.wireWorker.interrupt();

                    CounterFrame.this.dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                default:
                    CounterFrame.this.wireWorker.interrupt();

                    CounterFrame.this.dispose();
                }
            } else {
                CounterFrame.this.wireWorker.interrupt();

                CounterFrame.this.dispose();
            }
        }

        public void internalFrameActivated(InternalFrameEvent e) {
            CounterFrame.this.keypadWasEnabled = FloatingKeypad.isEnabled();
            FloatingKeypad.setEnabled(CounterFrame.this.keypadWasEnabled && !CounterFrame.this.keypadPanel.isVisible());
            CounterFrame.this.bindKeys();
        }

        public void internalFrameDeactivated(InternalFrameEvent e) {
            FloatingKeypad.setEnabled(CounterFrame.this.keypadWasEnabled);
            CounterFrame.this.clearKeyBindings();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            for (AsynchronousInputDevice inputDevice : CounterFrame.this.inputDevices) {
                try {
                    inputDevice.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            JToolBar[] toolBars = new JToolBar[] { CounterFrame.this.mainToolBar,
                    CounterFrame.this.detailToolBar };

            for (JToolBar toolBar : toolBars) {
                Container ancestor = toolBar.getTopLevelAncestor();

                if ( ancestor instanceof Window ) {
                    ((Window) ancestor).dispose();
                }
            }

            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] { CounterFrame.this.counterSet });

            CounterFrame.this.clearKeyBindings();
        }
    };

    private class ReturningAction extends AbstractAction {
        ReturningAction() {
            super(DataModel.getDefault().getCaption("RETURN") ,null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("RETURN"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores the click while a background call is still running, so a second bill load or
            // reverse cannot start over an unfinished one.
            if(!wireWorker.isIdle()) return;
            boolean rs = true;
            // When autoFocusFlag is false, switching to return needs a second user to sign in and
            // pass the rights check under rateCode; otherwise the frame goes back to selling.
            if(!autoFocusFlag) {
                VariantHolder edHolder = new VariantHolder();
                Record userRecord = null;
                if((userRecord = SysUserValidateDialog.validate(CounterFrame.this)) != null) {
                    BigDecimal iUserId = userRecord.getField("USER_ID")
                    .getNumber();
                    BigDecimal iOwnerId = userRecord.getField("OWNER_ID")
                    .getNumber();
                    if(!SysUserPaHelper.validate(new BigDecimal[] {iUserId, iOwnerId}, rateCode,Global.UNKNOWN_ID , edHolder))
                        rs = false;
                }else
                    rs = false;

                if(!rs) {
                    // The switch back to selling is queued with invokeLater so it runs after this
                    // handler has unwound through the exception below; clicking now would re-enter
                    // the action handlers in the middle of this event.
                    SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run() {
                                        sellingRadio.doClick();
                                    }
                                }
                            );
                    // The exception carries the rights-check message. It stays null when the
                    // sign-in dialog was cancelled, because edHolder is only filled by
                    // SysUserPaHelper.validate.
                    throw new RuntimeException(
                            (String) edHolder.value);
                }
            }
            // Keeps the toolbar radio button and the menu item in step, whichever of the two fired
            // the event.
            if(e.getSource() == returnRadio) {
                returnMenuItem.setSelected(returnRadio.isSelected());
            } else if(e.getSource() == returnMenuItem) {
                returnRadio.setSelected(returnMenuItem.isSelected());
            }

            // A source sale is only picked while the current bill has no RLB_NUM, which means it
            // has not been saved yet.
            if((editable || deviceReadyFlag)
                    && masterDataSet.isNull("RLB_NUM")) {
                // The picker only lists bills of kind "S" that are effective, not reversed, and
                // not themselves reversals. The same four rules are checked again on the loaded
                // header further down.
                ConditionTree keyTree = new ConditionTree();
                keyTree.setRoot(new ConditionJointNode("AND"));
                ConditionLeafNode keyLeaf = new ConditionLeafNode(
                        "RLB_KIND", RecordFieldFormat.STRING, "=");
                keyLeaf.setString("S");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("REVERSED",
                        RecordFieldFormat.STRING, "=");
                keyLeaf.setString("F");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("IS_REV",
                        RecordFieldFormat.STRING, "=");
                keyLeaf.setString("F");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("EFFECTIVE",
                        RecordFieldFormat.STRING, "=");
                keyLeaf.setString("T");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);


                // When allowAnySlNum is false, the list is narrowed to bills with a null
                // SL_RLB_NUM. A return can then only use a sale that does not itself point back to
                // another sale.
                if(!allowAnySlNum) {
                    keyLeaf = new ConditionLeafNode("SL_RLB_NUM",
                            RecordFieldFormat.STRING, "ISN");
                    keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                }

                HashMap argMap = new HashMap();
                argMap.put("KEYPAD_ENABLED", keypadEnabled);
                argMap.put("DFLT_SHOP_ID", shopId);
                argMap.put("SHOP_RANGE", exchangeCode);

                RecordSet dlgRs = RetailBillSelectDialog.select(
                        CounterFrame.this, argMap, keyTree, false, true);

                if(dlgRs != null) {
                    String tmpRlbNum = dlgRs.getRecord(0)
                            .getField("RLB_NUM").getString();
                    try {
                        VariantHolder edHolder = new VariantHolder();
                        RetailBill promotion = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class);
                        VariantHolder rsHolder = new VariantHolder();
                        // get expects a five-slot array. Only slot 0 (the header) and slot 4 (the
                        // lines) are filled here and read afterwards.
                        RecordSet[] rsa = new RecordSet[5];
                        rsa[0] = new TransientRecordSet();
                        rsa[4] = new TransientRecordSet();
                        rsHolder.value = rsa;
                        Object[] idArray = new Object[] {
                                dlgRs.getRecord(0).getField("SHOP_ID").getNumber(),
                                tmpRlbNum};
                        if(!promotion.get(
                                idArray,
                                rsHolder,edHolder))
                            throw new Exception((String) edHolder.value);
                        else {
                            // The header is taken as record 0 with no count check, so this relies
                            // on get succeeding only when the bill exists.
                            Record hdrRecord = ((RecordSet[]) rsHolder.value)[0]
                            .getRecord(0);
                            RecordSet lineRecordSet = ((RecordSet[]) rsHolder.value)[4];
                            BigDecimal shopBigDecimal = hdrRecord.getField("SHOP_ID")
                            .getNumber();
                            String rlbKindString = hdrRecord.getField(
                                    "RLB_KIND").getString();
                            String reversedString = hdrRecord.getField(
                                    "REVERSED").getString();
                            String isRevString = hdrRecord.getField("IS_REV")
                            .getString();
                            String effectiveString = hdrRecord.getField(
                                    "EFFECTIVE").getString();
                            String relatedBillString = hdrRecord.getField(
                                    "BK_RLB_NUM").getString();
                            BigDecimal custIdBigDecimal = hdrRecord.getField(
                                    "CUST_ID").isNull() ? null : hdrRecord
                                    .getField("CUST_ID").getNumber();
                            BigDecimal custOwnerIdBigDecimal = hdrRecord
                            .getField("CUST_OWNER_ID").isNull() ? null
                                    : hdrRecord.getField("CUST_OWNER_ID")
                                    .getNumber();
                            String cardNumString = hdrRecord.getField("CARD_NUM")
                            .isNull() ? null : hdrRecord.getField("CARD_NUM")
                                    .getString();
                            
                            if(custIdBigDecimal != null) {
                                customerMenuItem.setSelected(true);
                                customerCheckBox.setSelected(true);
                            }
                            else {
                                customerMenuItem.setSelected(false);
                                customerCheckBox.setSelected(false);
                            }
                            
                            // With exchangeCode "S" the only check is that the bill belongs to
                            // this shop. With any other code the shop does not matter, but the
                            // header must meet the same kind, reversed and effective rules as the
                            // picker. A null exchangeCode throws here.
                            if(exchangeCode.equals("S")?
                                    shopBigDecimal.compareTo(shopId) != 0
                            :!(rlbKindString.equals("S")
                                    && !BoolStr.getBoolean(reversedString) 
                                    && !BoolStr.getBoolean(isRevString) 
                                    && BoolStr.getBoolean(effectiveString)))
                                throw new Exception(
                                        MessageFormat.format(
                                                DataModel.getDefault().getSentence(
                                                        "MSG_INVALID_OBJECT"),
                                                        new Object[] {
                                                    DataModel
                                                    .getDefault()
                                                    .getCaption("RLB"),
                                                    tmpRlbNum }));

                            // The holder is reused for the returnable lines, and its value is
                            // replaced so nothing is left over from get.
                            rsHolder.value = new TransientRecordSet();
                            if(!promotion.listReturnable(
                                    idArray,
                                    rsHolder, edHolder))
                                throw new Exception((String) edHolder.value);

                            // The returnable items stay in a field, so the later edits of this
                            // return can be checked against them.
                            deliverableItems = (RecordSet) rsHolder.value;
                            
                            masterDataSet.setBigDecimal("SL_SHOP_ID", shopBigDecimal);
                            masterDataSet.setString("SL_RLB_NUM", tmpRlbNum);
                            // BK_RLB_NUM is copied only when it is non-empty, so an empty value
                            // never overwrites what the master row already holds.
                            if(relatedBillString.length()>0) masterDataSet.setString("BK_RLB_NUM", relatedBillString);
                            masterDataSet.setString("CARD_NUM", cardNumString);
                            masterDataSet.setBigDecimal("CUST_ID", custIdBigDecimal);
                            masterDataSet.setBigDecimal("CUST_OWNER_ID", custOwnerIdBigDecimal);
                            
                            // The customer is loaded only when both id parts are present. A bill
                            // with a CUST_ID but no owner keeps the id but shows no customer
                            // details.
                            if(custIdBigDecimal != null && custOwnerIdBigDecimal != null)
                                loadCustomer();
                            
                            // Both detail sets are cleared first, so lines from any earlier pick
                            // are not mixed into this return.
                            detailDataSet.empty();
                            detailSet.empty();
                            for(int i=0; i < deliverableItems.recordCount(); i++) {
                                Record item = deliverableItems.getRecord(i);
                                detailDataSet.insertRow(false);
                                DataSetHelper.loadRowFromRecord(detailDataSet, item, true);
                                // The source line's single DISC_RATE fills all three discount-rate
                                // columns, so the recalculation repeats the original discount.
                                detailDataSet.setBigDecimal("VIP_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                detailDataSet.setBigDecimal("SGL_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                detailDataSet.setBigDecimal("WHL_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                // VAL is written after calculateLineValues so the stored line
                                // value from the sale wins over the recalculated one. For example,
                                // with a recalculated 99.99 and a stored 100.00, the line keeps
                                // 100.00.
                                calculateLineValues();
                                detailDataSet.setBigDecimal("VAL", item.getField("VAL").getNumber());
                                
                                // Seller split rows are copied only for lines that have a seller.
                                // They are matched to the line by LINE_NUM, and each copied row is
                                // given this line's LINE_NUM again.
                                if(! detailDataSet.isNull("SELLER_ID")) {
                                    for (int j = 0; j < lineRecordSet.recordCount(); j++) {
                                        if(lineRecordSet.getRecord(j).getField("LINE_NUM").getNumber().compareTo(item.getField("LINE_NUM").getNumber())==0) {
                                            detailSet.insertRow(false);
                                            DataSetHelper.loadRowFromRecord(detailSet, lineRecordSet.getRecord(j));
                                            detailSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
                                            detailSet.post();
                                        }
                                    }
                                }
                            }
                            recalcTotals();
                        }
                    } catch(Exception exception) {
                        // A null tmpRlbNum tells the finally block that loading failed. It must be
                        // cleared before the exception is rethrown.
                        tmpRlbNum = null;
                        throw new RuntimeException(exception.getMessage());
                    } finally {
                        // 失败时切回原来的单据类型
                        if(tmpRlbNum == null) {
                            // Puts back the bill type that was active before, by clicking its
                            // button so that button's own action runs. An unknown billType leaves
                            // the return selection as it is.
                            if(billType.equals("SL"))
                                sellingRadio.doClick();
                            else if(billType.equals("DL"))
                                deliveryRadio.doClick();
                            else if(billType.equals("BK"))
                                bookingRadio.doClick();
                            else if(billType.equals("UB"))
                                cashRadio.doClick();
                        }
                    }
                } else if(editable) {
                    if(billType.equals("SL"))
                        sellingRadio.doClick();
                    else if(billType.equals("DL"))
                        deliveryRadio.doClick();
                    else if(billType.equals("BK"))
                        bookingRadio.doClick();
                    else if(billType.equals("UB"))
                        cashRadio.doClick();
                }
            }
            // A return never keeps the gift or auto-print options switched on.
            if(returnRadio.isSelected()) {
                applyCheckBox.setSelected(false);
                autoPrintCheckBox.setSelected(false);
            }
            runInlets("returning");
            refreshActionStates();
            focusFirstEnabled();
        };
    }

    private class ReverseAction extends AbstractAction {
        ReverseAction() {
            super(DataModel.getDefault().getCaption("REVERSE"),null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("REVERSE"));
        }

        public void actionPerformed(ActionEvent e) {
            if(!wireWorker.isIdle()) return;
            BigDecimal rlbShopBigDecimal = null;
            String rlbNumString = null;
            String remarksString = null;
            ConditionTree keyTree = new ConditionTree();
            keyTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode keyLeaf = new ConditionLeafNode("FSCL_DATE",
                    RecordFieldFormat.DATE, "=");
            keyLeaf.setDate(fiscalDate);
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("EFFECTIVE",
                    RecordFieldFormat.STRING, "=");
            keyLeaf.setString("T");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("REVERSED",
                    RecordFieldFormat.STRING, "=");
            keyLeaf.setString("F");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("IS_REV",
                    RecordFieldFormat.STRING, "=");
            keyLeaf.setString("F");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            // With explanation "I" the reversal is picked from a plain bill list for this shop.
            // Any other value opens the reverse dialog, which can also return remarks.
            if(billReverseExplanation.equalsIgnoreCase("I")) {
                HashMap argMap = new HashMap();
                argMap.put("KEYPAD_ENABLED", keypadEnabled);
                argMap.put("DFLT_SHOP_ID", shopId);
                argMap.put("SHOP_RANGE", "S");

                RecordSet rs = RetailBillSelectDialog.select(
                        CounterFrame.this, argMap, keyTree, false, false);
                if(rs != null) {
                    rlbShopBigDecimal = rs.getRecord(0).getField(
                            "SHOP_ID").getNumber();
                    rlbNumString = rs.getRecord(0).getField("RLB_NUM")
                    .getString();
                }
            } else {
                HashMap argMap = new HashMap();
                argMap.put("SHOP_ID", shopId);
                argMap.put("DOC_DATE", createDate);
                argMap.put("FSCL_DATE", fiscalDate);
                argMap.put("BOUND", keyTree);
                argMap.put("KEYPAD_ENABLED", keypadEnabled);

                HashMap rsMap = RetailBillReverseDialog.show(CounterFrame.this,
                        null, argMap);
                if(rsMap != null) {
                    rlbShopBigDecimal = (BigDecimal) rsMap.get("SHOP_ID");
                    rlbNumString = (String) rsMap.get("RLB_NUM");
                    remarksString = (String) rsMap.get("REMARKS");
                }
            }
            // Nothing was picked, so the frame goes back to selling.
            if(rlbShopBigDecimal == null || rlbNumString == null) {
                sellingRadio.doClick();
                return;
            }
            
            // These final copies are what the worker code reads, since it runs after this method
            // has returned.
            final String reasonString = remarksString;
            final BigDecimal relatedShopBigDecimal = rlbShopBigDecimal;
            final String relatedRlbNumString = rlbNumString;

            wireWorker.setWorker(new WireWorker.Worker() {
                // Runs in the background through wireWorker. It fails with the server message, or
                // returns the result key and any alert text.
                public Object work() throws java.lang.Throwable {
                    RetailBill promotion = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);
                    VariantHolder edHolder = new VariantHolder();
                    VariantHolder resultHolder = new VariantHolder();
                    HashMap argMap = new HashMap();

                    // Empty remarks are left out of the arguments.
                    if(reasonString != null && reasonString.length() > 0)
                        argMap.put("REMARKS", reasonString);

                    if(!promotion.reverse(new Object[] { relatedShopBigDecimal,
                           relatedRlbNumString}, argMap, null, resultHolder,
                                    edHolder))
                        throw new Exception((String) edHolder.value);
                    else
                        return new Object[]{resultHolder.value, edHolder.value};
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object variant) {
                    // The hook clears itself first so that later jobs on the shared worker do not
                    // run this code again.
                    wireWorker.setHook(null);
                    Object resultKey = ((Object[]) variant)[0];
                    String alertMsg = (String) ((Object[]) variant)[1];
                    
                    runInlets("reverse");
                    if(retailBillGeneratedPrompt)
                        JOptionPane.showMessageDialog(
                                CounterFrame.this,
                                (alertMsg != null && alertMsg.length() > 0) ? alertMsg
                                        : MessageFormat
                                                .format(
                                                        resourceBundle
                                                                .getString("MSG_RLB_GENERATED_PROMPT"),
                                                        new Object[] { ((Object[]) resultKey)[1] }),
                                getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    
                    // The generated bill is printed only when auto-print after reverse is set and
                    // the print box is ticked.
                    if(billReverseAutoPrint && printCheckBox.isSelected()) {
                        loadBill((String) ((Object[]) resultKey)[1]);
                    }

                    resetOrder();
                }
            });
            wireWorker.start();
        }
    }

    private class SellerLockedCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The seller lock affects the field only while canReturn() is false.
            if(!canReturn()) {
                sellerField
                        .setEditable(!sellerLockedCheckBox.isSelected());
                searchButton.setEnabled(!sellerLockedCheckBox.isSelected());
            }
        }
    }

    private class SellerNumInputFieldFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent e) {
            sellerField.selectAll();
        }
    }

    private class SellingAction extends AbstractAction {
        SellingAction() {
            super(DataModel.getDefault().getCaption("SELL"),null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SELL"));
        }

        public void actionPerformed(ActionEvent e) {
            if(!wireWorker.isIdle()) return;
            if(e.getSource() == sellingRadio)
                sellingMenuItem.setSelected(sellingRadio.isSelected());
            else if(e.getSource() == sellingMenuItem) {
                sellingRadio.setSelected(sellingMenuItem.isSelected());
            }
            // Leaving booking mode clears BKS_MODE on every line, then returns to the first row.
            if(billType.equals("BK")
                    && detailDataSet.rowCount() > 0) {
                detailDataSet.first();
                for (int i = 0; i < detailDataSet.rowCount(); i++) {
                    detailDataSet.setAssignedNull("BKS_MODE");
                    detailDataSet.next();
                }
                detailDataSet.goToRow(0);
            }
            // Selling mode puts the gift and auto-print options back to their configured defaults.
            applyCheckBox.setSelected(defaultGifting);
            autoPrintCheckBox.setSelected(allLocked);
            runInlets("selling");
            refreshActionStates();
        };
    }

    /** 结算 */
    private class SettleAction extends AbstractAction {
        private RecordSet prevSet = null;
        private RecordSet lastSet = null;

        private RecordSet detailSnapshot = null;

        private RecordSet paySnapshot = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            // A second settle is ignored while a save is still in flight.
            if (!wireWorker.isIdle()) {
                return;
            }

            if (detailDataSet.getRowCount() == 0) {
                return;
            }

            boolean purExists = false;
            boolean bookingOnly = true;

            if (bookingRadio.isSelected()) {
                Variant v = new Variant();

                for (int i = 0; i < detailDataSet.getRowCount(); i++) {
                    detailDataSet.getVariant("BKS_MODE", i, v);

                    // bookingOnly holds while every line is blank or "BK". On the first other mode
                    // the loop stops at an "RG" line and sets purExists; other modes keep the scan
                    // going.
                    if (bookingOnly && (v.isNull() || v.getString().length() == 0
                            || v.getString().equals("BK"))) {
                        bookingOnly = true;
                        continue;
                    } else {
                        bookingOnly = false;

                        if (!v.isNull() && v.getString().equals("RG")) {
                            purExists = true;
                        } else {
                            continue;
                        }
                    }

                    break;
                }

                // Lines sold as "RG" under booking need a customer order, so the order dialog is
                // opened. Settling stops if it still leaves CUO_NUM null.
                if (purExists && masterDataSet.isNull("CUO_NUM")) {
                    customerOrderAction.actionPerformed(new ActionEvent(customerOrderAction, 0,
                            (String) customerOrderAction.getValue(Action.ACTION_COMMAND_KEY)));

                    if (masterDataSet.isNull("CUO_NUM")) {
                        return;
                    }
                } else if (!purExists && masterDataSet.getString("CUO_NUM").equals("#")) {
                    masterDataSet.setAssignedNull("CUO_NUM");
                }
            }

            BigDecimal amount = masterDataSet.getBigDecimal("TTL_PAY_VAL");

            BigDecimal advPayVal = masterDataSet.getBigDecimal("ADV_PAY_VAL");

            // On a return with an advance already paid, a negative total is clamped to zero so no
            // refund is paid out here.
            if (returnRadio2.isSelected() && advPayVal.compareTo(BigDecimal.ZERO) > 0
                    && amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }

            BigDecimal transferAmount = amount;
            BigDecimal payAmount1 = amount;
            BigDecimal payAmount2 = amount;

            // cashierCode is read as "rate1-rate2" or as one rate. Example: "0.3-0.5" on 100.00
            // gives payAmount1 30.00 and payAmount2 50.00. A blank code keeps the full amount, and
            // a rate that doesn't parse shows a message and aborts.
            if (bookingRadio.isSelected() && bookingOnly) {
                String[] rates = cashierCode.split("-");

                try {
                    if (rates.length > 1) {
                        payAmount1 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
                        payAmount2 = transferAmount.multiply(new BigDecimal(rates[1])).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else if (rates.length == 1) {
                        if (rates[0].trim().length() == 0) {
                            payAmount2 = transferAmount;
                            payAmount1 = transferAmount;
                        } else {
                            payAmount1 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
                            payAmount2 = transferAmount.multiply(new BigDecimal(rates[0])).setScale(2, BigDecimal.ROUND_HALF_UP);
                        }
                    } else {
                        payAmount2 = transferAmount;
                        payAmount1 = transferAmount;
                    }
                }
                catch (RuntimeException ex) {
                    JOptionPane.showMessageDialog(CounterFrame.this,
                            MessageFormat.format(resourceBundle.getString("MSG_RETAIL_SUBSCRIPTION_FORMULA_IS_VALID"),
                                    cashierCode), getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }

            }

            // The CMA fields are cleared on every settle and then refilled. One match is applied
            // directly, several open a chooser, and cancelling the chooser aborts.
            if (cmaRequired) {
                masterDataSet.setAssignedNull("CMA_UNIT_ID");
                masterDataSet.setAssignedNull("CMA_NUM");

                if (cancelSet != null && !masterDataSet.isNull("CUST_ID")) {
                    RecordSet selectedCmaSet = new RecordSet(cancelSet.getFormat());

                    selectedCmaSet.setTrace(false);

                    Record record;
                    Date date = new Date(new Date().getTime() - timeOffset);
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");

                    for (int i = 0; i < cancelSet.recordCount(); i++) {
                        record = cancelSet.getRecord(i);

                        // Time windows are compared as "HHmmss" strings, so only the time of day
                        // counts. The current time is corrected by timeOffset, and a null bound
                        // leaves that side open.
                        if ((record.getField("FROM_TIME").isNull() || sdf.format(record.getField("FROM_TIME").getTime())
                                .compareTo(sdf.format(date)) <= 0)
                                && (record.getField("TO_TIME").isNull() || sdf.format(record.getField("TO_TIME").getTime())
                                        .compareTo(sdf.format(date)) >= 0)
                                && (record.getField("CUST_LMT").getString().equals("A")
                                        || record.getField("CUST_LMT").getString().equals("G")
                                        && masterDataSet.getString("CUST_GRD").equals(record.getField("CUST_GRD").getString())
                                        || record.getField("CUST_LMT").getString().equals("I")
                                        && validateCustomer(masterDataSet.getBigDecimal("CUST_ID"),
                                                masterDataSet.getBigDecimal("CUST_OWNER_ID"), record.getField("RETAILER_ID").getNumber(),
                                                record.getField("CMA_NUM").getString()))) {
                            selectedCmaSet.append((Record) record.clone());
                        }
                    }

                    if (selectedCmaSet.recordCount() == 1) {
                        masterDataSet.setBigDecimal("CMA_UNIT_ID", selectedCmaSet.getRecord(0).getField("RETAILER_ID").getNumber());
                        masterDataSet.setString("CMA_NUM", selectedCmaSet.getRecord(0).getField("CMA_NUM").getString());
                    } else if (selectedCmaSet.recordCount() > 1) {
                        Object result = CmaSimpleSelectDialog.select(CounterFrame.this, selectedCmaSet);

                        if (result == null) {
                            return;
                        }

                        masterDataSet.setBigDecimal("CMA_UNIT_ID", (BigDecimal) ((Object[]) result)[0]);
                        masterDataSet.setString("CMA_NUM", (String) ((Object[]) result)[1]);
                    }
                }
            }

            // Attributes are asked for only when no customer is attached. Rows the dialog no
            // longer returns are deleted, changed values are updated, and the remaining returned
            // types are inserted as new rows.
            if (attrRequired && attrRecords != null && attrRecords.recordCount() > 0 && masterDataSet.isNull("CUST_ID")) {
                RecordSet attrRecords2 = new RecordSet();

                DataSetHelper.saveToRecordSet(attributeDataSet, attrRecords2, true, null);

                if (!PropertyListDialog.show(CounterFrame.this, DataModel.getDefault().getCaption("RLB_CII"),
                        attrRecords, attrRecords2, true, null)) {
                    return;
                }

                String attrVal;
                int n;

                attributeDataSet.first();

                // next() is called only when the row is kept, because deleteRow already moves onto
                // the following row.
                while (attributeDataSet.inBounds()) {
                    if ((n = attrRecords2.locate(0, "ATTR_TYPE",
                            attributeDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
                        attrVal = attrRecords2.getRecord(n).getField("ATTR_VAL").getString();

                        if (!attributeDataSet.getString("ATTR_VAL").equals(attrVal)) {
                            attributeDataSet.setString("ATTR_VAL", attrVal);
                        }

                        attrRecords2.delete(n);

                        attributeDataSet.next();
                    } else {
                        attributeDataSet.deleteRow();
                    }
                }

                for (int i = 0; i < attrRecords2.recordCount(); i++) {
                    attributeDataSet.insertRow(false);

                    attributeDataSet.setString("ATTR_TYPE", attrRecords2.getRecord(i).getField("ATTR_TYPE").getString());

                    attributeDataSet.setString("ATTR_VAL", attrRecords2.getRecord(i).getField("ATTR_VAL").getString());

                    attributeDataSet.post();
                }
            }

            if (!runInlets("beforeSettle")) {
                return;
            }

            Map context = new HashMap();

            context.put("PNT_ENC_FML", pointEncashFormula);
            context.put("CUST_GRD", masterDataSet.getString("CUST_GRD"));
            context.put("DATE_TYPE", masterDataSet.getString("DATE_TYPE"));

            if (!masterDataSet.isNull("CUST_ID")) {
                context.put("CUST_ID", masterDataSet.getBigDecimal("CUST_ID"));
            }

            if (!masterDataSet.isNull("CUST_OWNER_ID")) {
                context.put("CUST_OWNER_ID", masterDataSet.getBigDecimal("CUST_OWNER_ID"));
            }

            if (!masterDataSet.isNull("CARD_NUM") && masterDataSet.getString("CARD_NUM").length() > 0) {
                context.put("CUST_CARD_NUM", masterDataSet.getString("CARD_NUM"));

                if (masterDataSet.getString("CARD_PSWD").length() > 0) {
                    context.put("CUST_CARD_PSWD", masterDataSet.getString("CARD_PSWD"));
                }
            }

            if (!masterDataSet.isNull("DA_ID")) {
                context.put("CUST_DA_ID", masterDataSet.getBigDecimal("DA_ID"));
            }

            context.put("PNT_ACPT", holdFlag && !masterDataSet.isNull("CUST_ID"));

            context.put("DEP_ACPT", depositAccepted);

            context.put("EGC_ACPT", depositAccepted && transferAmount.compareTo(BigDecimal.ZERO) > 0);

            // A positive amount with promotions excludes the counterCode pay modes, and a negative
            // amount excludes refundPayModes.
            if (transferAmount.compareTo(BigDecimal.ZERO) > 0 && promotionDataSet2.getRowCount() > 0) {
                context.put("EX_PAY_MODES", counterCode);
            } else if (transferAmount.compareTo(BigDecimal.ZERO) < 0) {
                context.put("EX_PAY_MODES", refundPayModes);
            }

            // Line values are summed per brand at the level set by brandLevel2: "SH" shop, "MB"
            // main, otherwise plain brand. They are passed as "a;b" and "a=v;b=v".
            if (brandEnabled) {
                Map brandValues = new HashMap();
                Variant v = new Variant();
                String key;
                BigDecimal currentVal;

                for (int i = 0; i < detailDataSet.getRowCount(); i++) {
                    detailDataSet.getVariant(brandLevel2.equalsIgnoreCase("SH") ? "SHOP_BRAND_ID"
                            : brandLevel2.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID" : "BRAND_ID", i, v);

                    key = v.getString();

                    currentVal = (BigDecimal) brandValues.get(key);

                    detailDataSet.getVariant("VAL", i, v);

                    if (currentVal == null) {
                        currentVal = v.getBigDecimal();
                    } else {
                        currentVal = currentVal.add(v.getBigDecimal());
                    }

                    brandValues.put(key, currentVal);
                }

                String brandList = "";
                String brandValuesString = "";

                for (Iterator it = brandValues.keySet().iterator(); it.hasNext();) {
                    key = (String) it.next();
                    if (brandList.length() > 0) {
                        brandList += ';';
                    }
                    if (brandValuesString.length() > 0) {
                        brandValuesString += ';';
                    }
                    brandList += key;
                    brandValuesString += key + "=" + brandValues.get(key);
                }

                context.put("BRAND_LIST", brandList);
                context.put("BRAND_VALUES", brandValuesString);
            }

            context.put("KEYPAD_ENABLED", keypadEnabled);

            if (!masterDataSet.isNull("SL_RLB_NUM")) {
                context.put("SL_DOC_TYPE", "RLB");
                context.put("SL_DOC_UNIT_ID", masterDataSet.getBigDecimal("SL_SHOP_ID"));
                context.put("SL_DOC_NUM", masterDataSet.getString("SL_RLB_NUM"));
            }

            if (!masterDataSet.isNull("BK_RLB_NUM")) {
                context.put("BK_DOC_TYPE", "RLB");
                context.put("BK_DOC_UNIT_ID", masterDataSet.getBigDecimal("SHOP_ID"));
                context.put("BK_DOC_NUM", masterDataSet.getString("BK_RLB_NUM"));
            }

            context.put("OP_ENTER", "COUNTER");

            context.put("DETAIL_DS", detailDataSet);

            // When the pay dialog is cancelled, nothing has been changed on the master yet except
            // the CMA, attribute and CUO_NUM steps above.
            if (!DocPayDialog.settle(CounterFrame.this, shopId, transferAmount, payAmount2, payAmount1, (HashMap) context, payModeRecords,
                    payDataSet)) {
                refreshCustomerDisplay();
                return;
            }

            if (masterDataSet.getString("APV_REQD").length() == 0) {
                masterDataSet.setString("APV_REQD", "F");
            }

            masterDataSet.setString("PROGRESS", "EX");
            masterDataSet.setBigDecimal("SHOP_ID", shopId);
            masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate.getTime()));

            masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

            // In "ML" mode without a required counter, the master takes its counter from the
            // current detail row.
            if (counterMode.equals("ML") && !counterRequired && !detailDataSet.isEmpty()) {
                masterDataSet.setBigDecimal("COUNTER_ID", detailDataSet.getBigDecimal("COUNTER_ID"));
            }

            masterDataSet.setString("SHOP_TYPE", counterMode);

            masterDataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));

            masterDataSet.setString("CUST_VALD", "F");

            // RLB_KIND is "B" only for cash and booking sales; returns and deliveries are "S".
            if (!returnRadio2.isSelected() && !returnRadio.isSelected() && !deliveryRadio.isSelected()) {
                masterDataSet.setString("RLB_KIND", "B");
            } else {
                masterDataSet.setString("RLB_KIND", "S");
            }

            if (returnRadio2.isSelected() || returnRadio.isSelected()) {
                if (!editable && !deviceReadyFlag) {
                    masterDataSet.setAssignedNull("SL_RLB_NUM");
                    masterDataSet.setAssignedNull("BK_RLB_NUM");
                }
            } else if (bookingRadio.isSelected()) {
                masterDataSet.setAssignedNull("SL_RLB_NUM");
                masterDataSet.setAssignedNull("BK_RLB_NUM");
            } else if (deliveryRadio.isSelected()) {
                masterDataSet.setAssignedNull("SL_RLB_NUM");
            } else if (cashRadio.isSelected()) {
                masterDataSet.setAssignedNull("SL_RLB_NUM");
            }

            final BigDecimal maxLineNum = payDataSet.getBigDecimal("MAX_LINE_NUM");

            BigDecimal ttlPayVal = masterDataSet.getBigDecimal("DDT_PAY_VAL");
            BigDecimal excess = BigDecimal.ZERO;
            BigDecimal currentRate = BigDecimal.ONE;

            // Bill-header pays are scaled only when the deduction and the advance have the same
            // sign. Example: advance 100 and deduction 30 give rate (100-30)/100 = 0.7000, and
            // excess starts at 30.
            if (billHeaderSet.getRowCount() > 0 && ttlPayVal.signum() * advPayVal.signum() > 0) {
                currentRate = advPayVal.subtract(ttlPayVal).divide(advPayVal, 4, BigDecimal.ROUND_HALF_UP);
                excess = ttlPayVal;
            }

            for (billHeaderSet.first(); billHeaderSet.inBounds(); billHeaderSet.next()) {

                payDataSet.insertRow(false);

                billHeaderSet.copyTo(payDataSet);

                if (currentRate.compareTo(BigDecimal.ONE) != 0) {
                    final BigDecimal orgPayVal = payDataSet.getBigDecimal("ORG_PAY_VAL");

                    BigDecimal currentPayVal = payDataSet.getBigDecimal("PAY_VAL");

                    // Each header row's rate is scaled and its value recomputed from ORG_PAY_VAL.
                    // Excess is lowered by how much each value dropped, so what is left is the
                    // rounding gap.
                    BigDecimal nextExchRate = payDataSet.getBigDecimal("EXCH_RATE").multiply(currentRate).setScale(4,
                            BigDecimal.ROUND_HALF_UP);

                    BigDecimal nextPayVal = orgPayVal.multiply(nextExchRate).setScale(2, BigDecimal.ROUND_HALF_UP);

                    payDataSet.setBigDecimal("EXCH_RATE", nextExchRate);

                    payDataSet.setBigDecimal("PAY_VAL", nextPayVal);

                    excess = excess.subtract(currentPayVal.subtract(nextPayVal));
                }

                // LINE_NUM is MAX_LINE_NUM + 1 as read from the inserted row, so it depends on
                // that calculated field updating after each post.
                payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

                payDataSet.post();
            }

            // Any gap left is taken off the pay row on which the cursor stands after the loop. Its
            // rate is rederived unless its original value is zero, which avoids dividing by zero.
            if (excess.compareTo(BigDecimal.ZERO) != 0) {
                payDataSet.setBigDecimal("PAY_VAL", payDataSet.getBigDecimal("PAY_VAL").subtract(excess));

                if (payDataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0) {
                    payDataSet.setBigDecimal("EXCH_RATE",
                            payDataSet.getBigDecimal("PAY_VAL").divide(payDataSet.getBigDecimal("ORG_PAY_VAL"), 4,
                                    BigDecimal.ROUND_HALF_UP));
                }

                payDataSet.post();
            }

            masterDataSet.post();

            detailDataSet.post();

            uidDataSet.post();

            detailSet.post();

            attributeDataSet.post();

            rlbTppDataSet.post();

            // Promotion links are rebuilt from scratch. A row is added for each detail line that a
            // promotion matches, and locate on (LINE_NUM, TPP_UNIT_ID, TPP_NUM) keeps duplicates
            // out.
            rlbTppDataSet.deleteAllRows();

            DataRow dataRow = new DataRow(rlbTppDataSet, new String[] { "LINE_NUM", "TPP_UNIT_ID", "TPP_NUM" });

            for (promotionDataSet2.first(); promotionDataSet2.inBounds(); promotionDataSet2.next()) {
                dataRow.setBigDecimal("TPP_UNIT_ID", promotionDataSet2.getBigDecimal("RETAILER_ID"));
                dataRow.setString("TPP_NUM", promotionDataSet2.getString("TPP_NUM"));

                for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
                    // For non-"PS" lines the product codes, the discount-rate limit for the
                    // promotion kind and the special offer must all match. "PS" lines need only a
                    // current quantity of at least one and a PS_CODE match.
                    if (matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PROD_CODE"),
                            promotionDataSet2.getString("EX_PROD_CODE"))
                            && (promotionDataSet2.getString("TPP_KIND").equals("S")
                                    && detailDataSet.getBigDecimal(channelType.equals("CM") ? "VIP_DISC_RATE" : "ORG_DISC_RATE")
                                            .compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0
                                    || promotionDataSet2.getString("TPP_KIND").equals("W")
                                            && detailDataSet
                                                    .getBigDecimal(channelType.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")
                                                    .compareTo(promotionDataSet2.getBigDecimal("DR_LM")) >= 0)
                            && (promotionDataSet2.getString("SPEC_OFR").length() == 0
                                    || promotionDataSet2.getString("SPEC_OFR").equals(detailDataSet.getString("SPEC_OFR")))
                            && !detailDataSet.getString("RT_MODE").equals("PS")
                            || detailDataSet.getString("RT_MODE").equals("PS")
                                    && promotionDataSet2.getBigDecimal("CUR_PS_QTY").compareTo(BigDecimal.ONE) >= 0
                                    && matchesRuleGroups(detailDataSet, promotionDataSet2.getString("PS_CODE"), "")) {

                        dataRow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));

                        if (!rlbTppDataSet.locate(dataRow, Locate.FIRST)) {
                            rlbTppDataSet.insertRow(false);

                            dataRow.copyTo(rlbTppDataSet);

                            rlbTppDataSet.setString("TPP_NAME", promotionDataSet2.getString("TPP_NAME"));

                            if (promotionDataSet2.getString("ACT_FML").equals("*")) {
                                BigDecimal tppUnitId = promotionDataSet2.getBigDecimal("RETAILER_ID");

                                String tppNum = promotionDataSet2.getString("TPP_NUM");

                                String actCode = findGroupKey(tppUnitId, tppNum);

                                rlbTppDataSet.setString("ACT_CODE", actCode);
                            }

                            rlbTppDataSet.post();
                        }
                    }
                }
            }

            detailSnapshot = null;

            paySnapshot = null;

            BigDecimal originalSettledVal = masterDataSet.getBigDecimal("TTL_VAL");

            BigDecimal cancelledVal = BigDecimal.ZERO;

            // Discount pay modes are matched by looking for "id;" inside discountPayModeIds, so
            // every id in that string needs a trailing ';'. A zero TTL_VAL skips this block, which
            // guards the ratio division below.
            if (originalSettledVal.compareTo(BigDecimal.ZERO) != 0 && discountPayModeIds.length() > 0) {
                for (payDataSet.first(); payDataSet.inBounds(); payDataSet.next()) {
                    if (discountPayModeIds.indexOf(payDataSet.getBigDecimal("PAY_MODE_ID").toString() + ';') >= 0) {
                        if (paySnapshot == null) {
                            paySnapshot = new RecordSet();
                            DataSetHelper.saveToRecordSet(payDataSet, paySnapshot, true, null);
                        }

                        cancelledVal = cancelledVal.add(payDataSet.getBigDecimal("PAY_VAL"));

                        payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet.getBigDecimal("PAY_VAL"));

                        payDataSet.setBigDecimal("EXCH_RATE", BigDecimal.ZERO);

                        payDataSet.setBigDecimal("PAY_VAL", BigDecimal.ZERO);

                        payDataSet.post();
                    }

                }
            }

            // Cancelled discount value is spread over the detail lines pro rata. Example: TTL_VAL
            // 200 with 20 cancelled gives ratio (200-20)/200 = 0.9000, and each final price is
            // multiplied by it.
            if (cancelledVal.compareTo(BigDecimal.ZERO) != 0) {
                detailSnapshot = new RecordSet();

                DataSetHelper.saveToRecordSet(detailDataSet, detailSnapshot, true, null);

                final BigDecimal ratio = originalSettledVal.subtract(cancelledVal).divide(originalSettledVal, 4,
                        BigDecimal.ROUND_HALF_UP);

                BigDecimal totalVal = BigDecimal.ZERO;

                long internalRow = -1;

                for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet.next()) {
                    if (detailDataSet.getBigDecimal("VAL").compareTo(BigDecimal.ZERO) != 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                detailDataSet.getBigDecimal("FNL_PRICE").multiply(ratio).setScale(4, BigDecimal.ROUND_HALF_UP));

                        detailDataSet.setBigDecimal("DISC_RATE",
                                detailDataSet.getBigDecimal("FNL_PRICE").divide(detailDataSet.getBigDecimal("UNIT_PRICE"), 4,
                                        BigDecimal.ROUND_HALF_UP));

                        BigDecimal val = detailDataSet.getBigDecimal("FNL_PRICE").multiply(detailDataSet.getBigDecimal("QTY"));

                        if (roundUnit != null) {
                            val = roundUnit.round(val);
                        }

                        detailDataSet.setBigDecimal("VAL", val);

                        detailDataSet.post();

                        totalVal = totalVal.add(detailDataSet.getBigDecimal("VAL"));

                        internalRow = detailDataSet.getInternalRow();
                    }
                }

                // Rounding from the ratio and from roundUnit can leave the total off from TTL_VAL
                // minus the cancelled value. The gap goes onto the last line with a non-zero
                // value, and its price and discount rate are rederived from that.
                BigDecimal difference = originalSettledVal.subtract(cancelledVal).subtract(totalVal);

                if (difference.compareTo(BigDecimal.ZERO) != 0 && internalRow >= 0) {
                    detailDataSet.goToInternalRow(internalRow);

                    detailDataSet.setBigDecimal("VAL", detailDataSet.getBigDecimal("VAL").add(difference));

                    detailDataSet.setBigDecimal("FNL_PRICE",
                            detailDataSet.getBigDecimal("VAL").divide(detailDataSet.getBigDecimal("QTY"), BigDecimal.ROUND_HALF_UP));

                    detailDataSet.setBigDecimal("DISC_RATE",
                            detailDataSet.getBigDecimal("FNL_PRICE").divide(detailDataSet.getBigDecimal("UNIT_PRICE"),
                                    BigDecimal.ROUND_HALF_UP));

                    detailDataSet.post();
                }
            }

            // The delta order (master, detail, pay, uid, bill, attribute, promotion) is the one
            // add and modify receive. The hook expects results in the same order.
            final DeltaRecordSet[] deltas = new DeltaRecordSet[7];

            for (int i = 0; i < deltas.length; i++) {
                deltas[i] = new DeltaRecordSet();
            }

            DataSetHelper.saveToDeltaRecordSet(masterDataSet, deltas[0], false, false);

            DataSetHelper.saveToDeltaRecordSet(detailDataSet, deltas[1], false, false);

            DataSetHelper.saveToDeltaRecordSet(payDataSet, deltas[2], false, false);

            DataSetHelper.saveToDeltaRecordSet(uidDataSet, deltas[3], false, false);

            DataSetHelper.saveToDeltaRecordSet(detailSet, deltas[4], false, false);

            DataSetHelper.saveToDeltaRecordSet(attributeDataSet, deltas[5], false, false);

            DataSetHelper.saveToDeltaRecordSet(rlbTppDataSet, deltas[6], false, false);

            // A RLB_NUM that is present and not "*" means a saved bill, so it is modified.
            // Otherwise it is added and the new number is read from the key.
            final boolean modifying = !masterDataSet.isNull("RLB_NUM") && !masterDataSet.getString("RLB_NUM").equals("*");

            if (modifying) {
                billNum = masterDataSet.getString("RLB_NUM");
            }

            wireWorker.setWorker(new WireWorker.Worker() {

                @Override
                public Object work() throws Throwable {
                    RetailBill proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);

                    VariantHolder message = new VariantHolder();

                    VariantHolder result = new VariantHolder();

                    VariantHolder key = new VariantHolder();

                    if (modifying) {
                        if (!proxy.modify(new Object[] { shopId, billNum }, deltas, key, result, message)) {
                            throw new Exception((String) message.value);
                        }
                    } else {
                        if (!proxy.add(null, deltas, key, result, message)) {
                            throw new Exception((String) message.value);
                        }

                        billNum = (String) ((Object[]) key.value)[1];
                    }

                    return result.value;

                }

            });

            wireWorker.setHook(new WireWorker.Hook() {

                @Override
                public void hook(Object result) {
                    // Server results are backfilled in the order they were sent, and then the
                    // changes are merged so the sets read as saved.
                    DeltaRecordSet masterDeltas = ((DeltaRecordSet[]) result)[0];
                    DeltaRecordSet detailDeltas = ((DeltaRecordSet[]) result)[1];
                    DeltaRecordSet payDeltas = ((DeltaRecordSet[]) result)[2];
                    DeltaRecordSet uidDeltas = ((DeltaRecordSet[]) result)[3];
                    DeltaRecordSet billDeltas = ((DeltaRecordSet[]) result)[4];
                    DeltaRecordSet attrDeltas = ((DeltaRecordSet[]) result)[5];
                    DeltaRecordSet tppDeltas = ((DeltaRecordSet[]) result)[6];

                    DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, masterDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(detailDataSet, detailDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(payDataSet, payDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(uidDataSet, uidDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(detailSet, billDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(attributeDataSet, attrDeltas);

                    DataSetHelper.backfillFromDeltaRecordSet(rlbTppDataSet, tppDeltas);

                    masterDataSet.setString("RLB_NUM", billNum);

                    masterDataSet.mergeChanges(true);

                    detailDataSet.mergeChanges(true);

                    payDataSet.mergeChanges(true);

                    uidDataSet.mergeChanges(true);

                    detailSet.mergeChanges(true);

                    attributeDataSet.mergeChanges(true);

                    rlbTppDataSet.mergeChanges(true);

                    if (cashDrawer != null) {
                        try {
                            if (!cashDrawer.open()) {
                                throw new Exception(resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"));
                            }
                        } catch (Throwable e) {
                            JOptionPane.showMessageDialog(CounterFrame.this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                    }

                    if (retailBillGeneratedPrompt) {
                        JOptionPane.showMessageDialog(CounterFrame.this,
                                MessageFormat.format(resourceBundle.getString("MSG_RLB_GENERATED_PROMPT"),
                                        masterDataSet.getString("RLB_NUM")),
                                getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    }

                    if (printCheckBox.isSelected()) {
                        printBill();
                    }

                    // Errors thrown by "settle" inlets are swallowed so that resetOrder always
                    // runs after a save succeeds.
                    try {
                        runInlets("settle");
                    } catch (Throwable e) {
                    }

                    resetOrder();
                }

            });

            wireWorker.setCleaner(new WireWorker.Cleaner() {

                @Override
                public void clean() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    wireWorker.setCleaner(null);

                    if (!billHeaderSet.isEmpty()) {
                        // Clean-up runs after every attempt, including a failed one. Pay rows
                        // numbered above the MAX_LINE_NUM captured before posting are the
                        // bill-header rows added here, so removing them lets the retried settle
                        // add them again without duplicates.
                        for (payDataSet.first(); payDataSet.inBounds();) {
                            if (payDataSet.getBigDecimal("LINE_NUM").compareTo(maxLineNum) > 0) {
                                payDataSet.deleteRow();
                                continue;
                            }

                            payDataSet.next();
                        }
                    }

                    // An empty detail set means resetOrder has run in the success hook. Any other
                    // state is an unsaved order: its pre-discount values are restored and settling
                    // starts again on a later event-queue turn.
                    if (!detailDataSet.isEmpty()) {
                        // An empty bill number is set back to "*", the marker that sends the next
                        // settle down the add path and not modify.
                        if (masterDataSet.getString("RLB_NUM").length() == 0) {
                            masterDataSet.setString("RLB_NUM", "*");
                        }

                        // Detail rows are restored by LINE_NUM from the snapshot taken before
                        // discount pay modes were spread over prices, so a retry doesn't scale
                        // prices twice.
                        if (detailSnapshot != null) {
                            DataRow dataRow = new DataRow(detailDataSet, "LINE_NUM");

                            for (int i = 0; i < detailSnapshot.recordCount(); i++) {
                                dataRow.setBigDecimal("LINE_NUM", detailSnapshot.getRecord(i).getField("LINE_NUM").getNumber());

                                if (detailDataSet.locate(dataRow, Locate.FIRST)) {
                                    DataSetHelper.loadRowFromRecord(detailDataSet, detailSnapshot.getRecord(i), true);
                                }
                            }

                            detailDataSet.first();
                        }

                        // Pay rows zeroed for discount pay modes get their value, original value
                        // and rate back from the snapshot in the same way.
                        if (paySnapshot != null) {
                            DataRow dataRow = new DataRow(payDataSet, "LINE_NUM");

                            for (int i = 0; i < paySnapshot.recordCount(); i++) {
                                dataRow.setBigDecimal("LINE_NUM", paySnapshot.getRecord(i).getField("LINE_NUM").getNumber());

                                if (payDataSet.locate(dataRow, Locate.FIRST)) {
                                    DataSetHelper.loadRowFromRecord(payDataSet, paySnapshot.getRecord(i), true);
                                }
                            }

                            payDataSet.first();
                        }

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                settleAction.actionPerformed(new ActionEvent(settleAction, 0,
                                        (String) settleAction.getValue(Action.ACTION_COMMAND_KEY)));
                            }

                        });
                    }
                }

            });

            wireWorker.start();
        }
        
        SettleAction() {
            super(DataModel.getDefault().getCaption("SETTLE"),null);
            putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/crosslink/retail/counter/client/resources/buttons/settle.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SETTLE"));
        }

    }

    private StorageDataSet billHeaderDataSet;

    /**
     * Enter in the product-code field. Empty input settles the bill when settling is allowed; a
     * leading "+", "-" or "=" changes the quantity of the current detail line; anything else is
     * read as a suite barcode or as one or more product codes.
     */
    private class ProdCodeInputFieldKeyAdapter extends KeyAdapter {
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                String str = inputField2.getText().trim();

                if (str.length() == 0 && settleAction.isEnabled()) {
                    settleAction.actionPerformed(new ActionEvent(
                            settleAction,
                            0,
                            (String) settleAction.getValue(Action.ACTION_COMMAND_KEY)));
                    return;
                }

                if (str.length() == 0) {
                    return;
                }

                Record[] billRecords = new Record[0];

                RecordSet[] recordSets2 = new RecordSet[0];

                boolean changePrice = false;

                if (str.startsWith("+") || str.startsWith("-")
                        || str.startsWith("=")) {// Modify quantities
                    // The text after the sign is rounded half-up to the line's QTY_DIGIT scale,
                    // and anything that is not a number ends the handler quietly.
                    BigDecimal qty = BigDecimal.ZERO;

                    try {
                        qty = new BigDecimal(str.substring(1)).setScale(
                                detailDataSet.getBigDecimal("QTY_DIGIT")
                                        .intValue(), BigDecimal.ROUND_HALF_UP);
                    } catch (Exception ex) {
                        return;
                    }

                    changePrice = true;

                    if (str.startsWith("-")) {
                        qty = qty.negate();
                    } else if (str.startsWith("=")) {
                        // "=" sets an absolute quantity, so it becomes the difference from the
                        // current QTY: QTY 3 with "=5" gives a delta of 2.
                        qty = qty.subtract(detailDataSet.getBigDecimal("QTY"));
                    }

                    // Rejects a change that would flip the sign of the current line, e.g. QTY 2
                    // with "-3" gives (2-3)*2 = -2 < 0. Landing exactly on zero passes and later
                    // deletes the line.
                    if (detailDataSet
                            .getBigDecimal("QTY")
                            .add(qty)
                            .multiply(detailDataSet.getBigDecimal("QTY"))
                            .compareTo(BigDecimal.ZERO) < 0) {
                        JOptionPane
                                .showMessageDialog(
                                        CounterFrame.this,
                                        resourceBundle
                                                .getString("MSG_INVALID_PRODUCT_QUANTITY"),
                                        getTitle(), JOptionPane.ERROR_MESSAGE);

                        return;
                    }

                    // Checked only after the sign test above, so that test reads the current row
                    // even when the data set is empty.
                    if (detailDataSet.rowCount() == 0
                            || qty.compareTo(BigDecimal.ZERO) == 0) {
                        return;
                    }

                    // Lines that carry unique item ids keep their quantity and are never changed
                    // through this shortcut.
                    if ((uidAdopted || docUidEnabled)
                            && BoolStr.getBoolean(detailDataSet
                                    .getString("UID_ADOPTED"))) {
                        return; // do not modify quantity for UID mode
                    }

                    // Clamps the delta by bill kind. For cash and return bills without
                    // allowAnySlNum, a result above zero is pulled back to -QTY. For booking and
                    // delivery, and for returnRadio2 without allowAnySlNum, a result below zero is
                    // pulled back the same way. In each case the line ends at zero.
                    if (!returnRadio2.isSelected()) {
                        if (!bookingRadio.isSelected()
                                && !deliveryRadio.isSelected()) {
                            if (returnRadio.isSelected()
                                    || cashRadio.isSelected()) {
                                if (!allowAnySlNum
                                        && detailDataSet.getBigDecimal("QTY")
                                                .add(qty)
                                                .compareTo(BigDecimal.ZERO) > 0) {
                                    qty = detailDataSet.getBigDecimal("QTY")
                                            .negate();
                                }
                            }
                        } else {
                            if (detailDataSet.getBigDecimal("QTY").add(qty)
                                    .compareTo(BigDecimal.ZERO) < 0) {
                                qty = detailDataSet.getBigDecimal("QTY")
                                        .negate();
                            }
                        }
                    } else {
                        if (!allowAnySlNum
                                && detailDataSet.getBigDecimal("QTY").add(qty)
                                        .compareTo(BigDecimal.ZERO) < 0) {
                            qty = detailDataSet.getBigDecimal("QTY").negate();
                        }
                    }

                    // After clamping there may be nothing left to apply, so the input is cleared
                    // and nothing is added.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        inputField2.setText("");

                        inputField2.requestFocusInWindow();

                        return;
                    }

                    DataRow dataRow = new DataRow(detailDataSet);

                    detailDataSet.getDataRow(dataRow);

                    // Except in "MP" mode, the delta is split into unit lines plus one fractional
                    // remainder. For example, -2.5 gives wholeQty -0.5, len 2+1 = 3 and quantities
                    // -1, -1, -0.5. In "MP" mode one record carries the whole delta.
                    if (!dataRow.getString("RT_MODE").equals("MP")) {
                        BigDecimal wholeQty = qty.subtract(new BigDecimal(qty
                                .intValue()));

                        int len = Math.abs(qty.intValue())
                                + (wholeQty.compareTo(BigDecimal.ZERO) == 0 ? 0
                                        : 1);

                        billRecords = new Record[len];

                        recordSets2 = new RecordSet[len];

                        for (int i = 0; i < billRecords.length; i++) {
                            Record tmpRecord = new Record(billFormat);

                            billRecords[i] = tmpRecord;

                            DataSetHelper.saveRowToRecord(dataRow, tmpRecord);

                            // LINE_NUM is cleared so each split record gets a new line number
                            // below, while the other copied fields keep the source row's values.
                            tmpRecord.getField("LINE_NUM").clear();

                            BigDecimal xPrice = tmpRecord.getField(
                                    "ORG_UNIT_PRICE").getNumber();

                            BigDecimal xRate = tmpRecord.getField(
                                    "ORG_DISC_RATE").getNumber();

                            BigDecimal yPrice = tmpRecord.getField(
                                    "ORG_FNL_PRICE").getNumber();

                            // Prices are reset to the row's ORG_* values, and the VIP, single and
                            // whole discount rates all start at the original rate.
                            tmpRecord.getField("UNIT_PRICE")
                                    .setNumber(xPrice);

                            tmpRecord.getField("DISC_RATE").setNumber(xRate);

                            tmpRecord.getField("FNL_PRICE").setNumber(yPrice);

                            tmpRecord.getField("VIP_DISC_RATE").setNumber(xRate);

                            tmpRecord.getField("SGL_DISC_RATE").setNumber(xRate);

                            tmpRecord.getField("WHL_DISC_RATE").setNumber(xRate);

                            // Only a negative delta on a "PS" line keeps "PS". Every other split
                            // line is "NM".
                            if (dataRow.getString("RT_MODE").equals("PS")
                                    && qty.compareTo(BigDecimal.ZERO) < 0) {
                                tmpRecord.getField("RT_MODE").setString("PS");
                            } else {
                                tmpRecord.getField("RT_MODE").setString("NM");
                            }

                            tmpRecord.getField("GROUP_ID").setNumber(
                                    Global.GLOBAL_ID);

                            tmpRecord
                                    .getField("QTY")
                                    .setNumber(
                                            i == (billRecords.length - 1)
                                                    && wholeQty.compareTo(BigDecimal.ZERO) != 0 ? wholeQty
                                                    : (qty.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE
                                                            : BigDecimal.ONE
                                                                    .negate()));
                        }
                    } else {
                        billRecords = new Record[1];

                        Record tmpRecord = new Record(billFormat);

                        billRecords[0] = tmpRecord;

                        DataSetHelper.saveRowToRecord(dataRow, tmpRecord);

                        tmpRecord.getField("QTY").setNumber(qty);

                        recordSets2 = new RecordSet[1];
                    }
                }

                // adjustLimits runs only for new entries, never for quantity changes.
                if (!changePrice) {
                    validateRequired();
                }

                boolean isEntered = false;

                if (!changePrice) {
                    String inputStr = inputField2.getText().trim();

                    // A suite barcode is resolved first. When the pattern matches, the
                    // product-code path below is skipped.
                    if (barcodePattern.matcher(inputStr).matches()) { // Get
                                                                        // suites
                                                                        // first
                        isEntered = true;

                        RetailSuite remote = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(RetailSuite.class);

                        VariantHolder holder = new VariantHolder();

                        holder.value = new RecordSet[] { new RecordSet(),
                                new RecordSet(), new RecordSet() };

                        VariantHolder error = new VariantHolder();

                        BigDecimal ownerId = (BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID");

                        try {
                            if (!remote.get(inputStr, holder, error)) {
                                throw new Exception((String) error.value);
                            }

                            // Record 0 of result set 0 is the suite header. It must have status
                            // "A", and it must belong to the owner or to a unit in the joined
                            // hierarchy; otherwise it is rejected as an invalid object.
                            Record tsuRecord = (((RecordSet[]) holder.value)[0])
                                    .getRecord(0);

                            BigDecimal retailerId = tsuRecord.getField(
                                    "RETAILER_ID").getNumber();

                            String unitHierId = tsuRecord.getField(
                                    "UNIT_HIER_ID").getString();

                            String status = tsuRecord.getField("TSU_STATUS")
                                    .getString();

                            boolean unlimited = BoolStr
                                    .getBoolean(tsuRecord.getField("UNLIMITED")
                                            .getString());

                            if (!status.equals("A")
                                    || (retailerId.compareTo(ownerId) != 0 && SysUnitHierarchyHelper
                                            .getJoinedRecordSet().locate(0,
                                                    "UNIT_HIER_ID", unitHierId,
                                                    0) < 0)) {
                                throw new Exception(
                                        MessageFormat
                                                .format(DataModel.getDefault()
                                                        .getSentence(
                                                                "MSG_INVALID_OBJECT"),
                                                        DataModel
                                                                .getDefault()
                                                                .getCaption(
                                                                        "TSU"),
                                                        inputStr));
                            }

                            // A limited suite must list the current shop in result set 2.
                            if (!unlimited
                                    && ((RecordSet[]) holder.value)[2].locate(
                                            0, "SHOP_ID", shopId, 0) < 0) {
                                throw new Exception(
                                        MessageFormat
                                                .format(DataModel.getDefault()
                                                        .getSentence(
                                                                "MSG_INVALID_OBJECT"),
                                                        DataModel
                                                                .getDefault()
                                                                .getCaption(
                                                                        "TSU"),
                                                        inputStr));
                            }

                            HashMap map = new HashMap<String, Object>();

                            map.put("KEYPAD_ENABLED", keypadEnabled);

                            RecordSet[] values = null;

                            // The second flag lets the dialog take item ids for return, delivery,
                            // or booking with status "ST", and only when ids are in use. A null
                            // result means the dialog was cancelled and nothing is added.
                            if ((values = RetailSuiteInputDialog.input(
                                    CounterFrame.this, (uidAdopted || docUidEnabled ? true
                                            : false), (uidAdopted
                                            || docUidEnabled ? (returnRadio2.isSelected()
                                            || deliveryRadio.isSelected() ? true
                                            : (bookingRadio.isSelected()
                                                    && statusCombo.isShowing()
                                                    && statusCombo
                                                            .getSelectedItem() != null && ((CodeValue) statusCombo
                                                    .getSelectedItem()).code
                                                    .equals("ST"))) : false),
                                    map, (RecordSet[]) holder.value)) == null) {
                                return;
                            }

                            billRecords = new Record[values[0].recordCount()];

                            recordSets2 = new RecordSet[values[0].recordCount()];

                            Record tmpRecord = null;

                            // Every line of one suite shares a new group id, one above the current
                            // MAX_GROUP_ID.
                            BigDecimal groupId = detailDataSet.getBigDecimal(
                                    "MAX_GROUP_ID").add(BigDecimal.ONE);

                            for (int i = 0; i < values[0].recordCount(); i++) {
                                Record record = values[0].getRecord(i);

                                BigDecimal xPrice = record.getField("UNIT_PRICE").getNumber();

                                BigDecimal xRate = record.getField("DISC_RATE")
                                        .getNumber();

                                BigDecimal yPrice = record.getField("FNL_PRICE")
                                        .getNumber();

                                billRecords[i] = new Record(billFormat);

                                billRecords[i].copyFrom(record, null);

                                if (extendedColumnsKey != null
                                        && extendedColumnsKey.length() > 0) {
                                    DocProductClassColumnsExtender.fillInExtendedFieldValues(
                                            extendedColumnsKey,
                                            billRecords[i], record);
                                }

                                // Cash and return bills store sold quantities as negatives, for
                                // both the line and its item ids.
                                if (returnRadio.isSelected()
                                        || cashRadio.isSelected()) {
                                    billRecords[i].getField("QTY").setNumber(
                                            billRecords[i]
                                                    .getField("QTY")
                                                    .getNumber()
                                                    .negate());
                                }

                                billRecords[i].getField("GROUP_ID").setNumber(groupId);

                                billRecords[i].getField("RT_MODE")
                                        .setString("NM");

                                billRecords[i].getField("ORG_UNIT_PRICE")
                                        .setNumber(xPrice);

                                billRecords[i].getField("ORG_DISC_RATE")
                                        .setNumber(xRate);

                                billRecords[i].getField("ORG_FNL_PRICE")
                                        .setNumber(yPrice);

                                billRecords[i].getField("VIP_DISC_RATE")
                                        .setNumber(xRate);

                                billRecords[i].getField("SGL_DISC_RATE")
                                        .setNumber(xRate);

                                billRecords[i].getField("WHL_DISC_RATE")
                                        .setNumber(xRate);

                                billRecords[i].getField("TSU_ID").setNumber(tsuRecord.getField("TSU_ID").getNumber());

                                billRecords[i].getField("TSU_UNIT_ID").setNumber(retailerId);

                                billRecords[i].getField("TSU_NUM").setString(tsuRecord.getField("TSU_NUM").getString());

                                billRecords[i].getField("TSU_NAME").setString(tsuRecord.getField("TSU_NAME").getString());

                                // Each line's item ids are the entries of values[1] that have the
                                // same PROD_ID. When there are none, the slot stays null.
                                if ((uidAdopted || docUidEnabled) && BoolStr.getBoolean(billRecords[i].getField("UID_ADOPTED").getString()) && values[1] != null) {
                                    RecordSet recordSet = new RecordSet(values[1].getFormat());

                                    for (int j = 0; j < values[1].recordCount(); j++) {
                                        if (values[1].getRecord(j).getField("PROD_ID").getNumber().equals(billRecords[i].getField("PROD_ID").getNumber())) {
                                            Record recordR = (Record) values[1].getRecord(j).clone();

                                            if (returnRadio.isSelected() || cashRadio.isSelected()) {
                                                recordR.getField("QTY").setNumber(recordR.getField("QTY").getNumber().negate());
                                            }

                                            recordSet.append(recordR);
                                        }
                                    }

                                    if (recordSet.recordCount() > 0) {
                                        recordSets2[i] = recordSet;
                                    } else {
                                        recordSets2[i] = null;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure, including a rejected suite, is rethrown unchecked with
                            // only its message.
                            throw new RuntimeException(ex.getMessage());
                        }
                    }

                    if (!isEntered) {
                        String inputText = inputField2.getText().trim();

                        // A code ending in "/" clears the input and adds nothing.
                        if ((inputText.charAt(inputText.length() - 1) == '/')) {
                            clearButton.doClick();

                            return;
                        }

                        // Several codes can be entered at once, separated by ";". Blank pieces are
                        // dropped.
                        String[] codes = inputText.split(";");

                        ArrayList<String> codeList = new ArrayList<String>();

                        for (int i = 0; i < codes.length; i++) {
                            if (codes[i].trim().length() > 0) {
                                codeList.add(codes[i].trim());
                            }
                        }

                        billRecords = new Record[codeList.size()];

                        recordSets2 = new RecordSet[codeList.size()];

                        for (int i = 0; i < codeList.size(); i++) {
                            String code = codeList.get(i);

                            String leaseCode = code;

                            boolean isSet = false; // Is it a set of
                                                    // product-price-quantity

                            BigDecimal leasePrice = null;

                            BigDecimal leaseQty = null;

                            BigDecimal valueSpent = null;

                            if (patternList != null) {
                                for (int j = 0; j < patternList.size(); j++) {
                                    if (patternList.get(j)
                                            .matcher(code).matches()) { // A set
                                                                        // of
                                                                        // product-price-quantity
                                        isSet = true;

                                        // The field layout for patternList[j] is codeList[j] on
                                        // the frame, not the local list of the same name. The
                                        // layout is "|"-separated items of the form
                                        // kind@R:from-to&S:scale, where kind is C (code), P
                                        // (price), Q (quantity) or V (value).
                                        String[] fieldDefs = CounterFrame.this.codeList
                                                .get(j).split("\\|");

                                        for (String fieldDef : fieldDefs) {
                                            String[] defs = fieldDef.split("@");

                                            if (defs.length < 2) {// <kind>@R:<from>-<to>&S:<scale>
                                                continue;
                                            }

                                            String attrFormat = defs[1];

                                            String[] attrDefs = attrFormat.split("&");

                                            int offset1 = -1, offset2 = -1, scale = 0;

                                            for (String attrDef : attrDefs) {
                                                String[] defs1 = attrDef.split(":");

                                                if (defs1.length < 2) {
                                                    continue;
                                                }

                                                if (defs1[0]
                                                        .equalsIgnoreCase("R")) {// Offset
                                                                                    // range,
                                                                                    // 1-based
                                                                                    // and
                                                                                    // inclusive
                                                    String[] defs2 = defs1[1]
                                                            .split("-");

                                                    if (defs2.length < 2) {
                                                        continue;
                                                    }

                                                    offset1 = Integer
                                                            .parseInt(defs2[0]);

                                                    offset2 = Integer
                                                            .parseInt(defs2[1]);
                                                } else if (defs1[0]
                                                        .equalsIgnoreCase("S")) {// Scale
                                                                                    // for
                                                                                    // number
                                                                                    // text
                                                    scale = Integer
                                                            .parseInt(defs1[1]);
                                                }
                                            }

                                            if (offset1 < 0 || offset1 >= offset2) {
                                                continue;
                                            }

                                            // R gives 1-based inclusive positions, so R:3-6 takes
                                            // characters 3 to 6, substring(2, 6). S moves the
                                            // decimal point: "01250" with S:2 gives 12.50.
                                            String numStr = code.substring(
                                                    offset1 - 1, offset2);

                                            if (defs[0].equalsIgnoreCase("C")) {
                                                leaseCode = numStr;
                                            } else if (defs[0]
                                                    .equalsIgnoreCase("P")) {
                                                leasePrice = (new BigDecimal(numStr))
                                                        .movePointLeft(scale);
                                            } else if (defs[0]
                                                    .equalsIgnoreCase("Q")) {
                                                leaseQty = (new BigDecimal(numStr))
                                                        .movePointLeft(scale);
                                            } else if (defs[0]
                                                    .equalsIgnoreCase("V")) {
                                                valueSpent = (new BigDecimal(
                                                        numStr))
                                                        .movePointLeft(scale);
                                            }
                                        }

                                        // Only the first matching pattern is used.
                                        break;
                                    }
                                }
                            }

                            loadProductByUid(leaseCode);

                            // If one code cannot be loaded, the whole input is dropped, including
                            // codes already read before it.
                            if (currentProduct == null) {
                                return;
                            }

                            // A price taken from the code is used as is, with rate 1 and no
                            // special offer, and the price lookup is skipped.
                            if (isSet && leasePrice != null) {// A set of
                                                                // product-price-quantity
                                priceValue = new PriceValue();

                                priceValue.finalPrice = priceValue.unitPrice = leasePrice;

                                priceValue.discountRate = BigDecimal.ONE;

                                priceValue.specialOffer = false;
                            } else {
                                fetchPrice(currentProduct.getField("PROD_CLS_ID").getNumber(), currentProdUid);
                            }

                            Record record = new Record(billFormat);

                            record.copyFrom(currentProduct, null);

                            if (extendedColumnsKey != null
                                    && extendedColumnsKey.length() > 0) {
                                DocProductClassColumnsExtender
                                        .fillInExtendedFieldValues(
                                                extendedColumnsKey, record,
                                                currentProduct);
                            }

                            record.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);

                            record.getField("DISC_RATE").setNumber(priceValue.discountRate);

                            record.getField("FNL_PRICE").setNumber(priceValue.finalPrice);

                            record.getField("SPEC_OFR").setString(BoolStr.getString(priceValue.specialOffer));

                            record.getField("RT_MODE").setString("NM");

                            record.getField("ORG_UNIT_PRICE").setNumber(priceValue.unitPrice);

                            record.getField("ORG_DISC_RATE").setNumber(priceValue.discountRate);

                            record.getField("ORG_FNL_PRICE").setNumber(priceValue.finalPrice);

                            record.getField("VIP_DISC_RATE").setNumber(priceValue.discountRate);

                            record.getField("SGL_DISC_RATE").setNumber(priceValue.discountRate);

                            record.getField("WHL_DISC_RATE").setNumber(priceValue.discountRate);

                            record.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);

                            BigDecimal quantity = BigDecimal.ONE; // Default to
                                                                    // 1

                            if (isSet) {// A set of product-price-quantity
                                // When there is a value but no quantity, the quantity is value /
                                // final price. BigDecimal.divide without a scale throws on a
                                // non-terminating result, for example 10 / 3.
                                if (leaseQty == null && valueSpent != null
                                        && priceValue.finalPrice
                                                .compareTo(BigDecimal.ZERO) != 0) {// by
                                                                                    // value
                                    leaseQty = valueSpent
                                            .divide(priceValue.finalPrice);
                                }

                                if (leaseQty != null) {
                                    quantity = leaseQty;
                                }
                            }

                            if (returnRadio.isSelected()
                                    || cashRadio.isSelected()) {
                                quantity = quantity.negate();
                            }

                            record.getField("QTY").setNumber(quantity);

                            billRecords[i] = record;

                            // A single item-id row is added only when ids are in use and the
                            // product was found by a unique id.
                            if ((uidAdopted || docUidEnabled)
                                    && currentProdUid != null) {
                                RecordSet recordSet = new RecordSet(recordFormat);

                                Record recordR = recordSet.append();

                                recordR.getField("PROD_UID").setString(currentProdUid);

                                recordR.getField("PROD_ID").setNumber(currentProduct.getField("PROD_ID").getNumber());

                                recordR.getField("QTY").setNumber(quantity);

                                recordR.post();

                                recordSets2[i] = recordSet;
                            }
                        }
                    }
                }

                // The first line of an empty detail starts a new bill before any numbering.
                if (detailDataSet.isEmpty()) {
                    initNewBill();
                }

                // New lines take MAX_LINE_NUM + 1 and MAX_ROW_NUM + 1. These maxima are read again
                // on each pass, so each applied record moves them forward.
                for (int i = 0; i < billRecords.length; i++) {
                    if (billRecords[i].getField("LINE_NUM").isNull()) {
                        billRecords[i].getField("LINE_NUM")
                                .setNumber(detailDataSet.getBigDecimal("MAX_LINE_NUM")
                                        .add(new BigDecimal(1)));
                    }

                    if (billRecords[i].getField("ROW_NUM").isNull()) {
                        billRecords[i].getField("ROW_NUM")
                                .setNumber(detailDataSet.getBigDecimal("MAX_ROW_NUM")
                                        .add(new BigDecimal(1)));
                    }

                    // In "ML" mode the counter fields come from the counter's shop record.
                    if (counterMode.equals("ML")) {
                        billRecords[i].getField("COUNTER_ID").setNumber(counterRecord.getField("SHOP_ID").getNumber());

                        billRecords[i].getField("COUNTER_NUM").setString(counterRecord.getField("SHOP_NUM").getString());

                        billRecords[i].getField("COUNTER_NAME").setString(counterRecord.getField("SHOP_NAME").getString());
                    }
					
                    if (locAdopted && locationRecord != null) {
                        billRecords[i].getField("LOC_ID").setNumber(locationRecord.getField("LOC_ID").getNumber());

                        billRecords[i].getField("LOC_NUM").setString(locationRecord.getField("LOC_NUM").getString());
                    }

                    RecordSet recordSetR = new RecordSet(sellerFormat);

                    if (sellerEnabled && sellerRecord != null) {
                        billRecords[i].getField("SELLER_ID").setNumber(sellerRecord.getField("EMPL_ID").getNumber());

                        billRecords[i].getField("SELLER_NUM").setString(sellerRecord.getField("EMPL_NUM").getString());

                        billRecords[i].getField("SELLER_NAME").setString(sellerRecord.getField("EMPL_NAME").getString());

                        // When MBR_CNT is 0 and detailSet2 has rows, one weighted seller row per
                        // entry in detailSet2 is added for this line.
                        if (!sellerRecord.getField("MBR_CNT").isNull() 
                                && sellerRecord.getField("MBR_CNT").getNumber().compareTo(BigDecimal.ZERO) == 0
                                && detailSet2 != null && detailSet2.recordCount() > 0) { // One weighted seller line per member
                            Record sellerRecord2 = null;

                            for (int j = 0; j < detailSet2.recordCount(); j++) {
                                sellerRecord2 = recordSetR.append();

                                sellerRecord2.getField("LINE_NUM").setNumber(billRecords[i].getField("LINE_NUM").getNumber());

                                sellerRecord2.getField("SELLER_ID").setNumber(detailSet2.getRecord(j).getField("EMPL_ID").getNumber());

                                sellerRecord2.getField("WEIGHT").setNumber(detailSet2.getRecord(j).getField("WEIGHT").getNumber());

                                sellerRecord2.post();
                            }
                        }
                    }

                    // A line with no seller gets GLOBAL_ID instead of null.
                    if (billRecords[i].getField("SELLER_ID").isNull()) {
                        billRecords[i].getField("SELLER_ID")
                                .setNumber(Global.GLOBAL_ID);
                    }

                    if (attr1Combo.isShowing()
                            && attr1Combo.getSelectedItem() != null) {
                        billRecords[i].getField("RLB_DTL_ATTR_1")
                                .setString((String) ((CodeValue) attr1Combo
                                        .getSelectedItem()).code);
                    }

                    if (attr2Combo.isShowing()
                            && attr2Combo.getSelectedItem() != null) {
                        billRecords[i].getField("RLB_DTL_ATTR_2")
                                .setString((String) ((CodeValue) attr2Combo
                                        .getSelectedItem()).code);
                    }

                    // A visible status choice wins. Otherwise a booking bill is marked "BK".
                    if (statusCombo.isShowing()
                            && statusCombo.getSelectedItem() != null) {
                        billRecords[i].getField("BKS_MODE")
                                .setString((String) ((CodeValue) statusCombo
                                        .getSelectedItem()).code);
                    } else if (bookingRadio.isSelected()) {
                        billRecords[i].getField("BKS_MODE")
                                .setString("BK");
                    }

                    applyRecord(billRecords[i], recordSets2[i], recordSetR,
                            true);
                }

                // Runs after applying. If the current line is now zero, for example after a "=0"
                // or a clamped delta, it is deleted.
                if (detailDataSet.getBigDecimal("QTY").compareTo(
                        BigDecimal.ZERO) == 0) { // Current line's quantity is zero
                    deleteDetailAction.actionPerformed(new ActionEvent(
                            deleteDetailAction, 0,
                            (String) deleteDetailAction
                                    .getValue(Action.ACTION_COMMAND_KEY)));
                }

                refreshActionStates();

                inputField2.setText("");

                currentProduct = null;

                // Focus goes to the first editable helper field that is not locked, in the order
                // counter, discount, seller, attributes, status. Otherwise it returns to the code
                // field.
                if (counterPanel.isVisible() && counterField.isEditable()
                        && !counterCheck.isSelected() && !dirtyFlag) {
                    counterField.requestFocusInWindow();
                } else if (bksModePanel.isVisible()
                        && discountTextField.isEditable()
                        && !locLockedCheckBox.isSelected() && !allowMissingPrice) {
                    discountTextField.requestFocusInWindow();
                } else if (sellerPanel.isVisible() && sellerField.isEditable()
                        && !optionCheckBox1.isSelected() && !giftFlag) {
                    sellerField.requestFocusInWindow();
                } else if (attrPanel.isVisible()) {
                    if (attr1Combo.isVisible()) {
                        attr1Combo.requestFocusInWindow();
                    } else if (attr2Combo.isVisible()) {
                        attr2Combo.requestFocusInWindow();
                    }
                } else if (bksModePanel2.isVisible()) {
                    if (statusCombo.isVisible()) {
                        statusCombo.requestFocusInWindow();
                    }
                } else {
                    inputField2.requestFocusInWindow();
                }
            }
        }

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                // Rows are zero-based; moving is bounded so the cursor never steps before the first or
                // past the last row, e.g. with 3 rows down stops at row 2.
                if (detailDataSet.getRow() > 0) {
                    detailDataSet.prior();
                }
            }
            else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                if (detailDataSet.getRow() < detailDataSet.getRowCount() - 1) {
                    detailDataSet.next();
                }
            }
        }
    }

    private class RemarkAction
        extends AbstractAction {
    RemarkAction() {
        super(resourceBundle.getString("ACT_REMARK"),null);
        putValue(Action.SHORT_DESCRIPTION,
                         resourceBundle.getString("ACT_B_REMARK"));
    }

    public void actionPerformed(ActionEvent e) {
        // Each action ignores input while a remote call is running, so a second request cannot start
        // on a half-updated bill.
        if (!wireWorker.isIdle()) {
            return;
        }

        String remarks = "";
        RecordSet attachments = null;

        HashMap dlgProperties = new HashMap();
        // The dialog gets the current values so cancelling changes nothing; the three fields are
        // written back only when it returns non-null.
        dlgProperties.put("REMARKS",
                                            masterDataSet.getString("REMARKS"));
        dlgProperties.put("RLB_ATTR_1",
                                            masterDataSet.getString("RLB_ATTR_1"));
        dlgProperties.put("RLB_ATTR_2",
                                            masterDataSet.getString("RLB_ATTR_2"));
        remarks = masterDataSet.getString("REMARKS");
        HashMap values;
        if ( (values = RetailRemarksInputDialog.input(CounterFrame.this,
                                                                                                    null,
                                                                                                    dlgProperties)) !=
                null) {
            remarks = (String) values.get("REMARKS");
            masterDataSet.setString("REMARKS", remarks);
            masterDataSet.setString("RLB_ATTR_1",
                                                            (String) values.get("RLB_ATTR_1"));
            masterDataSet.setString("RLB_ATTR_2",
                                                            (String) values.get("RLB_ATTR_2"));
        }

        // Uses the current remarks when the dialog is cancelled, so the panel reflects what is stored
        // either way.
        remarkPanel.setVisible(remarks.length() > 0);

        runInlets("remark");
    }
}

    private class PromotionPolicyAction
extends AbstractAction {
PromotionPolicyAction() {
     super(resourceBundle.getString("ACT_PROMOTION_POLICY"),
                 null
                 );
 putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_PROMOTION_POLICY"));
}

public void actionPerformed(ActionEvent e) {
    if (!wireWorker.isIdle()) {
        return;
    }
    // The flag is raised only while the dialog is open; the refilter on each side lets the filter
    // see the changed flag, and the finally block restores it even if the dialog throws.
    printerOkFlag = true;
    try {
        promotionDataSet.refilter();
        HashMap dlgProps = new HashMap();
        dlgProps.put("KEYPAD_ENABLED",
                                 Boolean.valueOf(keypadEnabled));
        RetailPromotionPolicyDialog.show(
                CounterFrame.this,
                dlgProps,
                promotionDataSet);
    }
    finally {
        printerOkFlag = false;
        promotionDataSet.refilter();
    }
}
}

    private class ReadCustomerAction
extends AbstractAction {
ReadCustomerAction() {
 super(resourceBundle.getString("ACT_READ_CUSTOMER"),null);
 putValue(SMALL_ICON,
         new ImageIcon(this.getClass().getClassLoader().
                                     getResource("com/jalratro/crosslink/retail/counter/" +
                                                             "client/resources/buttons/readCustomer.png")));
 putValue(Action.SHORT_DESCRIPTION,
                    resourceBundle.getString("ACT_B_READ_CUSTOMER"));
}

public void actionPerformed(ActionEvent e) {
    if (!wireWorker.isIdle()) {
        return;
    }
    // Reading a customer is allowed only while holdFlag is set.
    if (!holdFlag) {
        return;
    }
    boolean barcode = false;
    if (cardReadMode) {
        barcode = true;
    }
    // Confirmation is asked only when lines exist, since reading a customer rebuilds them.
    if (detailDataSet.getRowCount() > 0) {
        if (JOptionPane.showConfirmDialog(
                CounterFrame.this,
                resourceBundle.getString("MSG_READ_CUSTOMER_PROMPT"),
                getTitle(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
                ) != JOptionPane.YES_OPTION) {
            return;
        }
    }
    HashMap dlgProps = new HashMap();
    dlgProps.put("KEYPAD_ENABLED",
                             Boolean.valueOf(keypadEnabled));
    dlgProps.put("REL_CUST_ENABLED",
                             Boolean.TRUE);
    if (brandEnabled && (brandLevel2.equalsIgnoreCase("SH"))&&(shopRecord!=null)){
        dlgProps.put("BRAND_ID",shopRecord.getField("BRAND_ID").getString());
    }

    Record cust;
    if ( (cust = CustomerValidateDialog.validate(
            CounterFrame.this,
            shopId,
            autoLoadFlag,
            barcode,cashFlag,
            dlgProps)) != null) {
        // Saved only when lines exist, so both stay null on an empty bill and the restore step below
        // is skipped.
        RecordSet savedDetails = null;
        RecordSet savedLines = null;
        if (detailDataSet.getRowCount() > 0) {
            savedDetails = new RecordSet();
            DataSetHelper.saveToRecordSet(detailDataSet,
                                                                        savedDetails,
                                                                        true, null);
            // The second set is saved alongside the first so both can be reloaded together; clearing one
            // without the other would leave them out of step.
            savedLines = new RecordSet();
            DataSetHelper.saveToRecordSet(detailSet,
                                                                        savedLines,
                                                                        true, null);
            // Rows are cleared only after both copies are taken, so nothing is lost if the customer is
            // accepted.
            detailDataSet.deleteAllRows();
            detailSet.deleteAllRows();
        }
        // Cleared even on an empty bill, because these rows depend on the previous customer.
        rlbTppDataSet.deleteAllRows();
        promotionDataSet2.empty();

        masterDataSet.setString("CARD_NUM",
                                                        cust.getField("CARD_NUM").getString());
        masterDataSet.setString("CARD_PSWD",
                                                        cust.getField("CARD_PSWD").getString());
        if (!cust.getField("CUST_ID").isNull()) {
             masterDataSet.setBigDecimal("CUST_ID",
                                                                     cust.getField("CUST_ID").getNumber());
             masterDataSet.setBigDecimal("CUST_OWNER_ID",
                                                                     cust.getField("CUST_OWNER_ID").getNumber());
        }
        else if (masterDataSet.getString("CARD_NUM").length()>0){
            masterDataSet.setBigDecimal("CUST_ID",
                                                                    Global.GLOBAL_ID);
        }
        if (!cust.getField("DA_ID").isNull()){
            masterDataSet.setBigDecimal("DA_ID",
                                                                    cust.getField("DA_ID").getNumber());
        }
        // The field may be absent from the returned record; then the related-customer columns are left
        // untouched rather than nulled.
        if (cust.getField("REL_CUST_TYPE")!=null){
            if (cust.getField("REL_CUST_TYPE").getString().length()>0){
                masterDataSet.setString("REL_CUST_TYPE",
                                                                cust.getField("REL_CUST_TYPE").getString());
                masterDataSet.setString("REL_CUST_TYPE_DESC",
                                                                cust.getField("REL_CUST_TYPE_DESC").
                                                                getString());

                masterDataSet.setBigDecimal("REL_VIP_DISC_RATE",
                                                                        cust.getField("REL_DISC_RATE").
                                                                        getNumber());
                masterDataSet.setString("REL_VIP_DISC_MODE",
                                                                cust.getField("REL_DISC_MODE").getString());
            }
            else {
                // An empty type clears all four related-customer columns together so no stale discount
                // rate or mode survives from an earlier customer.
                masterDataSet.setAssignedNull("REL_CUST_TYPE");
                masterDataSet.setAssignedNull("REL_CUST_TYPE_DESC");
                masterDataSet.setAssignedNull("REL_VIP_DISC_RATE");
                masterDataSet.setAssignedNull("REL_VIP_DISC_MODE");
            }
        }
        // The customer is loaded before the saved lines are reloaded, so the reloaded lines are priced
        // against the new customer.
        loadCustomer();
        if (!customerCheckBox.isSelected()) {
            customerCheckBox.setSelected(true);
            customerMenuItem.setSelected(true);
        }

        // Restore the lines saved before the customer changed
        if (savedDetails != null) {
            // Saved lines are put back only after the new customer is in place; recalcTotals follows so
            // totals reflect them.
            reloadLines(savedDetails, savedLines, true);
        }

        recalcTotals();
        runInlets("readCustomer");
        refreshActionStates();
        focusFirstEnabled();
        refreshCustomerDisplay();
    }
}
}

    private class DiscardAction extends AbstractAction {
        DiscardAction() {
            super(DataModel.getDefault().getCaption("DISCARD"), null);
            this
                    .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                            "DISCARD"));
        }

        public void actionPerformed(ActionEvent e) {
            // A request is already running; ignoring the action keeps two server calls from overlapping
            // on one worker.
            if (!wireWorker.isIdle()) {
                return;
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    RetailBill bill = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);
                    VariantHolder resultHolder = new VariantHolder();
                    // The bill is identified by shop and the master RLB_NUM; on failure the server message
                    // in resultHolder becomes the exception text.
                    if (!bill.remove(
                            new Object[] { shopId,
                                    masterDataSet.getString("RLB_NUM") }, resultHolder)) {
                        throw new Exception((String) resultHolder.value);
                    }
                    return null;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook is cleared before the UI is reset so that it cannot fire again for a later
                    // job on the same worker.
                    wireWorker.setHook(null);
                    runInlets("discard");
                    resetOrder();
                }
            });
            wireWorker.start();
        }
    }

    private class DetailSellerChangeAction extends AbstractAction {
        DetailSellerChangeAction() {
            super(resourceBundle.getString("ACT_DETAIL_SELLER_CHANGE"), null);
            this
                    .putValue(SHORT_DESCRIPTION, resourceBundle
                            .getString("ACT_DETAIL_SELLER_CHANGE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> mapInParam = new HashMap<String, Object>();
            boolean allOf = false;
            boolean allOfLocked = false;
            // While the frame is not ready, the dialog is forced to whole-bill scope and cannot be
            // switched.
            if (!ready) {
                allOf = true;
                allOfLocked = true;
            } else if (counterMode.equals("ML")) {
                // Lock the scope when the lines belong to different counters
                BigDecimal oldCounterId = null;
                Variant v = new Variant();
                for (int iRow = 0; iRow < detailDataSet.getRowCount(); iRow++) {
                    detailDataSet.getVariant("COUNTER_ID", iRow, v);
                    if (iRow == 0) {
                        oldCounterId = v.getBigDecimal();
                    } else {
                        // Only the first row's counter is kept, so any later row with a different COUNTER_ID
                        // locks the scope; a null COUNTER_ID on the first row makes this comparison throw.
                        if (oldCounterId.compareTo(v.getBigDecimal()) != 0) {
                            allOfLocked = true;
                        }
                    }
                }
            }
            mapInParam.put("ALL_OF", allOf);
            mapInParam.put("ALL_OF_LOCKED", allOfLocked);
            mapInParam.put("KEYPAD_ENABLED", keypadEnabled);
            VariantHolder resultHolder = new VariantHolder();
            VariantHolder resultHolder2 = new VariantHolder();
            VariantHolder scopeParamHolder = new VariantHolder();

            if (CounterSellerChangeDialog.change(CounterFrame.this, shopId,
                    detailDataSet.isNull("COUNTER_ID") ? null
                            : detailDataSet.getBigDecimal("COUNTER_ID"), mapInParam,
                    resultHolder, resultHolder2, scopeParamHolder)) {
                Record sellerRecord = (Record) resultHolder.value;
                RecordSet detailSet2 = (RecordSet) resultHolder2.value;
                // When the dialog returns whole-bill scope, every detail line is rewritten from the first
                // row; otherwise only the current row is changed and the loop breaks after one pass.
                if ((Boolean) scopeParamHolder.value) {
                    detailDataSet.first();
                }

                DataRow locateRow = new DataRow(detailSet, "LINE_NUM");
                while (detailDataSet.inBounds()) {
                    detailDataSet.setBigDecimal("SELLER_ID",
                            sellerRecord.getField("EMPL_ID").getNumber());
                    detailDataSet.setString("SELLER_NUM", sellerRecord.getField(
                            "EMPL_NUM").getString());
                    detailDataSet.setString("SELLER_NAME", sellerRecord.getField(
                            "EMPL_NAME").getString());

                    // Remove first
                    locateRow.setBigDecimal("LINE_NUM", detailDataSet
                            .getBigDecimal("LINE_NUM"));
                    // locate option 32 is passed unchanged; the loop repeats until no row with this LINE_NUM
                    // is left, so duplicate seller-split rows for the line are all removed before the new
                    // ones are inserted.
                    while (detailSet.locate(locateRow, Locate.FIRST)) {
                        detailSet.deleteRow();
                    }

                    // Insert then
                    if (detailSet2 != null) {
                        for (int iRecord = 0; iRecord < detailSet2.recordCount(); iRecord++) {
                            detailSet.insertRow(false);
                            detailSet.setBigDecimal("LINE_NUM", detailDataSet
                                    .getBigDecimal("LINE_NUM"));
                            detailSet.setBigDecimal("SELLER_ID", detailSet2.getRecord(
                                    iRecord).getField("EMPL_ID").getNumber());
                            detailSet.setBigDecimal("WEIGHT", detailSet2.getRecord(iRecord)
                                    .getField("WEIGHT").getNumber());
                            detailSet.post();
                        }
                    }

                    // Single-line scope stops here so that the cursor stays on the edited row.
                    if (!(Boolean) scopeParamHolder.value) {
                        break;
                    }

                    detailDataSet.next();
                }
                // Going back to the row just reached re-sets the cursor after the edits; when the whole
                // scope was walked, the dataset is past its last row at this point.
                detailDataSet.goToRow(detailDataSet.getRow());

                if ((Boolean) scopeParamHolder.value) {
                    // Only a whole-bill change is kept as the default seller and split for later lines.
                    CounterFrame.this.sellerRecord = sellerRecord;
                    CounterFrame.this.detailSet2 = detailSet2;
                    counterSet.setString("SELLER_NUM", sellerRecord.getField("EMPL_NUM")
                            .getString());
                }
                runInlets("detailSellerChange");
            }
        }
    }

    private class DetailValueAdjustAction extends AbstractAction {
        DetailValueAdjustAction() {
            super(resourceBundle.getString("ACT_DETAIL_VALUE_ADJUST"), null);
            this
                    .putValue(SHORT_DESCRIPTION, resourceBundle
                            .getString("ACT_B_DETAIL_VALUE_ADJUST"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> inParam = new HashMap<String, Object>();
            inParam.put("TITLE", resourceBundle.getString("ACT_DETAIL_VALUE_ADJUST"));
            // The limits are offsets from the current line value: with VAL 100, adjustLimits[0] of -20
            // and adjustLimits[1] of 10, the dialog allows 80 to 110. Either bound may be null to leave
            // that side open.
            if (adjustLimits != null) {
                if (adjustLimits[0] != null) {
                    inParam.put("MIN_VAL", detailDataSet.getBigDecimal("VAL").add(
                            adjustLimits[0]));
                }
                if (adjustLimits[1] != null) {
                    inParam.put("MAX_VAL", detailDataSet.getBigDecimal("VAL").add(
                            adjustLimits[1]));
                }
            }
            inParam.put("KEYPAD_ENABLED", keypadEnabled);
            HashMap<String, Object> outParam = new HashMap<String, Object>();
            outParam.put("VAL", detailDataSet.getBigDecimal("VAL"));

            if (CounterValueAdjustDialog.adjust(CounterFrame.this, inParam, outParam)) {
                BigDecimal val = (BigDecimal) outParam.get("VAL");
                if (roundUnit != null) {
                    val = roundUnit.round(val);
                }

                // A zero quantity skips price and rate derivation, since dividing by QTY would fail; VAL
                // is still stored below.
                if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                    // The final price is VAL / QTY at the column scale, half up: VAL 99.99 and QTY 3 gives
                    // 33.33 at scale 2.
                    detailDataSet.setBigDecimal("FNL_PRICE",
                            val.divide(detailDataSet.getBigDecimal("QTY"), detailDataSet
                                    .getColumn("FNL_PRICE").getScale(), BigDecimal.ROUND_HALF_UP));
                    if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
                            BigDecimal.ZERO) != 0) {
                        // The discount rate is FNL_PRICE / UNIT_PRICE: 33.33 over a unit price of 50 gives
                        // 0.6666 at scale 4.
                        detailDataSet.setBigDecimal("DISC_RATE", detailDataSet
                                .getBigDecimal("FNL_PRICE").divide(
                                        detailDataSet.getBigDecimal("UNIT_PRICE"), detailDataSet
                                                .getColumn("DISC_RATE").getScale(),
                                        BigDecimal.ROUND_HALF_UP));
                    } else {
                        // With no unit price there is nothing to discount from, so the final price becomes the
                        // unit price and the rate is 1.
                        detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet
                                .getBigDecimal("FNL_PRICE"));
                        detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                    }
                    // The adjusted values also become the original, VIP, single and whole-bill values, so
                    // later discount passes start from the manual price.
                    detailDataSet.setBigDecimal("ORG_UNIT_PRICE", detailDataSet
                            .getBigDecimal("UNIT_PRICE"));
                    detailDataSet.setBigDecimal("ORG_DISC_RATE", detailDataSet
                            .getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("ORG_FNL_PRICE", detailDataSet
                            .getBigDecimal("FNL_PRICE"));
                    detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet
                            .getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet
                            .getBigDecimal("DISC_RATE"));
                    detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet
                            .getBigDecimal("DISC_RATE"));
                    detailDataSet.setString("RT_MODE", "MP");
                    if (outParam.get("MPR_RSN") != null) {
                        detailDataSet.setString("MPR_RSN", (String) outParam.get("MPR_RSN"));
                    }
                    calculateLineValues();
                }

                // calculateLineValues may have recomputed VAL from the rounded price; writing the entered
                // value back keeps exactly what the user chose.
                detailDataSet.setBigDecimal("VAL", val);
                // Recalc the final price after val had been set
                if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                    // FNL_PRICE is derived again from the stored VAL so that it matches the value finally
                    // kept on the line.
                    detailDataSet.setBigDecimal("FNL_PRICE",
                            val.divide(detailDataSet.getBigDecimal("QTY"), detailDataSet
                                    .getColumn("FNL_PRICE").getScale(), BigDecimal.ROUND_HALF_UP));
                }
                detailDataSet.post();

                recalcTotals();
                // The action stays disabled after one adjustment.
                detailValueAdjustAction.setEnabled(false);
                runInlets("detailValueAdjust");
                refreshCustomerDisplay();
            }
        }
    }

    private class ActivatePolicyAction extends AbstractAction {
        ActivatePolicyAction() {
            super(resourceBundle.getString("ACT_ACTIVATE_POLICY"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_ACTIVATE_POLICY"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("KEYPAD_ENABLED", keypadEnabled);
            String s = RetailPromotionPolicyActivateDialog.activate(CounterFrame.this, params);
            if (s != null && s.length() > 0) {
                // A code that is already activated is neither revalidated nor fetched again. A
                // newly validated code is stored with the policy data from the server, and the
                // list is then refreshed so rows needing it pass the filter.
                if (!activatedCodes.containsKey(s)) {
                    RetailPromotionPolicy retailPromotionPolicy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailPromotionPolicy.class);
                    VariantHolder dataHolder = new VariantHolder();
                    VariantHolder reasonHolder = new VariantHolder();
                    // Both a false result and a remote failure are rethrown unchecked, carrying
                    // only the message. The code is then not stored, and the focus step below is
                    // not reached.
                    try {
                        if (!retailPromotionPolicy.validateActivateCode(s, dataHolder, reasonHolder)) {
                            throw new Exception((String) reasonHolder.value);
                        }
                    } catch (Exception ee) {
                        throw new RuntimeException(ee.getMessage());
                    }
                    activatedCodes.put(s, (Object[][]) dataHolder.value);
                    refilterPromotions();
                }
            }
            focusFirstEnabled();
        }
    }

    private class AvlTppDataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
            // When printerOkFlag is set, every row passes and all later activation, time, scope
            // and grade checks are skipped.
            if (printerOkFlag) {
                rowFilterResponse.add();
                return;
            }
            // Policies that require activation /////////////////////////////////
            String actFml = readRow.getString("ACT_FML");
            // An empty or null ACT_FML means the policy needs no activation. "*" passes only when
            // findGroupKey returns a key for this retailer and TPP_NUM. Any other value must match
            // a code already stored in activatedCodes.
            if (actFml != null && actFml.length() > 0) {
                boolean validFlag = false;
                if (!actFml.equals("*")) {
                    if (activatedCodes.containsKey(actFml)) {
                        validFlag = true;
                    }
                } else {
                    String groupFml = findGroupKey(readRow.getBigDecimal("RETAILER_ID"), readRow.getString("TPP_NUM"));
                    if (groupFml != null) {
                        validFlag = true;
                    }
                }
                if (!validFlag) {
                    rowFilterResponse.ignore();
                    return;
                }
            }

            // "#" stays the grade when brandGradeMap is null or has no entry for this brand. The
            // map is read as "brand:grade;brand:grade", and entries without exactly one colon are
            // skipped. The first match wins, and a blank BRAND_ID is looked up as "*". For
            // example, with "A:G1;*:G2", a row with no brand gets G2.
            String brandGradeId = "#";
            if (brandGradeMap != null) {
                String brandId = readRow.getString("BRAND_ID");
                if (brandId == null || brandId.length() == 0) {
                    brandId = "*";
                }
                for (String s : brandGradeMap.split(";")) {
                    String[] a = s.split(":");
                    if (a.length == 2 && a[0].equals(brandId)) {
                        brandGradeId = a[1];
                        break;
                    }
                }
            }

            // Valid time-span /////////////////////////////////////////////////
            Date now = new Date(new Date().getTime() - timeOffset);
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            // Time-of-day check only: both sides are formatted as HHmmss strings, so a zero-padded
            // lexical compare orders them correctly. A row is dropped when FROM_TIME is still
            // ahead of now or TO_TIME is already past; e.g. FROM 093000 vs now 081500 compares
            // greater, so the row is ignored. A null bound leaves that side open.
            if (!readRow.isNull("FROM_TIME") && sdf.format(readRow.getTime("FROM_TIME")).compareTo(sdf.format(now)) > 0 || !readRow.isNull("TO_TIME")
                    && sdf.format(readRow.getTime("TO_TIME")).compareTo(sdf.format(now)) < 0) {
                rowFilterResponse.ignore();
                return;
            }

            // Valid subject-scope and subject-limit ///////////////////////////
            if (!readRow.getString("CUST_SCP").equals("B")
                    && (!readRow.getString("CUST_SCP").equals("C") || !masterDataSet.isNull("CUST_ID"))
                    && (!readRow.getString("CUST_SCP").equals("V") || masterDataSet.isNull("CUST_ID")
                            || readRow.getString("CUST_LMT").equals("G")
                                    && (brandEnabled && allowFlag ? !brandGradeId.equals(readRow.getString("CUST_GRD"))
                                            : !masterDataSet.getString("CUST_GRD").equals(readRow.getString("CUST_GRD")))
                            || readRow.getString("CUST_LMT").equals("I") && !validateCustomerPolicy(masterDataSet.getBigDecimal("CUST_ID"),
                                    masterDataSet.getBigDecimal("CUST_OWNER_ID"), readRow.getBigDecimal("RETAILER_ID"), readRow.getString("TPP_NUM")))) {
                rowFilterResponse.ignore();
                return;
            }

            // Excluded customer grades ////////////////////////////////////////
            if (barcodeText.length() > 0 && !masterDataSet.isNull("CUST_ID")
                    && (brandEnabled && allowFlag && barcodeText.indexOf(brandGradeId + ';') >= 0 || (!brandEnabled || !allowFlag)
                            && barcodeText.indexOf(masterDataSet.getString("CUST_GRD") + ';') >= 0)) {
                rowFilterResponse.ignore();
                return;
            }

            rowFilterResponse.add();
        }
    }

    private class BkRlbNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            // A double-click with a number present opens the booking document keyed by shop and
            // that number.
            if (evt.getClickCount() >= 2 && bkRlbNumField.getText().length() > 0) {
                Object[] key = new Object[]
                        { shopId, bkRlbNumField.getText() };
                DocHelper.showByKey(CounterFrame.this, "RLB", key);
            }
        }
    }

    private class BksModeInputActionListner implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The mode panel shows only when locations are adopted, cash is not selected, and
            // either booking is off or booking is on with "ST" among the modes. The XOR avoids
            // calling setVisible when nothing changes.
            boolean on = locAdopted && !cashRadio.isSelected() && (!bookingRadio.isSelected() || bookingRadio.isSelected() && bksModeList.contains("ST"));
            if (bksModePanel.isVisible() ^ on) {
                bksModePanel.setVisible(on);
            }
        }
    }

    private class BookingAction extends AbstractAction {
        BookingAction() {
            super(DataModel.getDefault().getCaption("BOOK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BOOK"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The radio and the menu item share this action, so whichever fired is copied to the
            // other to keep both selections the same.
            if (e.getSource() == bookingRadio) {
                bookingMenuItem.setSelected(bookingRadio.isSelected());
            } else if (e.getSource() == bookingMenuItem) {
                bookingRadio.setSelected(bookingMenuItem.isSelected());
            }

            // On a sale with lines, every line loses its location and takes the first configured
            // mode, or null when none is configured. The cursor is walked from the first row and
            // then put back on row 0.
            if (billType.equals("SL") && detailDataSet.rowCount() > 0) {
                String bksModeId = null;
                if (bksModeList.size() > 0) {
                    bksModeId = bksModeList.get(0);
                }
                detailDataSet.first();
                for (int i = 0; i < detailDataSet.rowCount(); i++) {
                    detailDataSet.setAssignedNull("LOC_ID");
                    detailDataSet.setAssignedNull("LOC_NUM");
                    detailDataSet.setString("BKS_MODE", bksModeId);
                    detailDataSet.next();
                }
                detailDataSet.goToRow(0);
            }

            applyCheckBox.setSelected(defaultGifting);
            autoPrintCheckBox.setSelected(allLocked);
            runInlets("booking");
            refreshActionStates();
        }
    }

    private class BusinessStatusAction extends AbstractAction {
        BusinessStatusAction() {
            super(DataModel.getDefault().getCaption("BUSINESS"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BUSINESS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Starts from the selected radio, or index 0 when none is selected. All entries are
            // cast to JRadioButton, so componentList must hold only radios.
            int froIdx = 0;
            for (int i = 0; i < componentList.size(); i++) {
                if (((JRadioButton) componentList.get(i)).isSelected()) {
                    froIdx = i;
                    break;
                }
            }

            // Find the nearest enabled radio.
            for (int i = froIdx + 1;; i++) {
                if (i >= componentList.size()) {
                    i = 0;
                }
                if (((JRadioButton) componentList.get(i)).isEnabled()) {
                    if (froIdx != i) {
                        ((JRadioButton) componentList.get(i)).doClick();
                    }
                    break;
                }
            }
        }
    }

    private class ClearCustomerAction extends AbstractAction {
        ClearCustomerAction() {
            super(resourceBundle.getString("ACT_CLEAR_CUSTOMER"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CLEAR_CUSTOMER"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Confirmation is asked only when lines exist, and an empty sale clears at once.
            if (detailDataSet.getRowCount() <= 0 || JOptionPane.showConfirmDialog(CounterFrame.this, resourceBundle.getString("MSG_CLEAR_CUSTOMER_PROMPT"),
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                RecordSet detailRst = null;
                RecordSet uidRst = null;
                // The lines are saved and cleared before the customer fields are nulled, then
                // reloaded afterwards so prices and promotions are rebuilt without a customer.
                // When there are no lines, nothing is reloaded.
                if (detailDataSet.getRowCount() > 0) {
                    detailRst = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailDataSet, detailRst, true, null);

                    uidRst = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailSet, uidRst, true, null);

                    detailDataSet.deleteAllRows();
                    detailSet.deleteAllRows();
                }
                rlbTppDataSet.deleteAllRows();

                attributeDataSet.deleteAllRows();

                masterDataSet.setAssignedNull("CARD_NUM");
                masterDataSet.setAssignedNull("CUST_ID");
                masterDataSet.setAssignedNull("CUST_OWNER_ID");
                masterDataSet.setAssignedNull("REL_CUST_TYPE");
                masterDataSet.setAssignedNull("REL_CUST_TYPE_DESC");
                masterDataSet.setAssignedNull("REL_VIP_DISC_RATE");
                masterDataSet.setAssignedNull("REL_VIP_DISC_MODE");

                loadCustomer();

                if (detailRst != null) {
                    reloadLines(detailRst, uidRst, true);
                }

                recalcTotals();
                runInlets("clearCustomer");

                refreshActionStates();
                refreshCustomerDisplay();
            }
        }
    }

    private class ClearDetailAction extends AbstractAction {

        ClearDetailAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            putValue(SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            detailDataSet.deleteAllRows();
            detailSet.deleteAllRows();
            rlbTppDataSet.deleteAllRows();
            uidDataSet.deleteAllRows();
            promotionDataSet2.empty();
            recalcTotals();

            runInlets("clearDetail");

            refreshActionStates();
            bodyPanel.setVisible(false);
            refreshCustomerDisplay();
        }
    }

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
                        this.getTitle(), JOptionPane.ERROR_MESSAGE);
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
                            this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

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
        if (this.fiscalDate.compareTo(this.shopFiscalDate) < 0) {
            JOptionPane.showMessageDialog(this, resourceBundle
                    .getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), this
                    .getTitle(), JOptionPane.ERROR_MESSAGE);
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

    private Object loadCounterSettings() throws Exception {
        // Gets server time and the local time offset.
        Date now = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SysInformation.class).now();
        this.timeOffset = new Date().getTime() - now.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        this.createDate = format.parse(format.format(now));

        CashRegister cashRegisterObj = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
        VariantHolder varH = new VariantHolder();
        VariantHolder varH1 = new VariantHolder();

        // Detects machine identity.
        varH.value = new TransientRecordSet();
        if (!cashRegisterObj.get(new Object[] {
                (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
                (BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"),
                BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
                                .getDefaultConsumer().getEnv("USER_ID")
                                : null }, varH, varH1))
            throw new Exception((String) varH1.value);
        else {
            this.shopId = ((RecordSet) varH.value).getRecord(0).getField(
                    "SHOP_ID").getNumber();
            // Loads file attributes field list.
            this.attrRecords = CustomerIifDefinitionHelper.getRecordSet();

            // Loads shop associated data.
            this.shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
            Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(Shop.class);
            varH.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), null, null, null,
                    ( this.shopPayModeControl ? new TransientRecordSet() : null),
                    new TransientRecordSet() };
            if (!shop.get(this.shopId, varH, varH1))
                throw new Exception((String) varH1.value);
            this.shopRecord = ((RecordSet[]) varH.value)[0].getRecord(0);
            this.shopNum = this.shopRecord.getField("SHOP_NUM").getString();
            this.shopName = this.shopRecord.getField("SHOP_NAME").getString();
            this.counterMode = this.shopRecord.getField("SHOP_TYPE").getString();
            if (this.counterMode.equals("ML"))
                this.locPrefix = this.shopNum;

            this.holdFlag = BoolStr.getBoolean(this.shopRecord.getField("VIP_ACPT").getString());
            this.depositAccepted = BoolStr.getBoolean(this.shopRecord.getField("DEP_ACPT").getString());
            this.shopFiscalDate = this.shopRecord.getField("FSCL_DATE").getDate();
            this.fiscalDate = this.shopFiscalDate;

            this.sellerEnabled = BoolStr.getBoolean(this.shopRecord.getField("SV_ENABLED").getString());
            this.uidAdopted = BoolStr.getBoolean(this.shopRecord.getField("UID_ADOPTED").getString());
            this.locAdopted = BoolStr.getBoolean(this.shopRecord.getField("LOC_ADOPTED").getString());
            if (!this.shopRecord.getField("MIN_RT_DISC_RATE").isNull())
                this.defaultMinDiscRate = this.shopRecord.getField("MIN_RT_DISC_RATE").getNumber();
            RecordSet set1 = ((RecordSet[]) varH.value)[1];
            int index = set1.locate( 0, "EMPL_ID", Consumer.getDefaultConsumer() .getEnv("USER_ID"), 0);
            if (index >= 0&& !set1.getRecord(index).getField("MIN_RT_DISC_RATE").isNull())
                this.defaultSellerDiscRate =set1.getRecord(index).getField("MIN_RT_DISC_RATE").getNumber();
            // Defines default adjust base rate.
            this.adjustBase =this.defaultMinDiscRate == null ? this.defaultSellerDiscRate: (this.defaultSellerDiscRate == null ? this.defaultMinDiscRate : (this.defaultMinDiscRate.compareTo(this.defaultSellerDiscRate) > 0
                    ? this.defaultMinDiscRate : this.defaultSellerDiscRate));

            String vipDiscountFormula = this.shopRecord.getField("VIP_DISC_FML").getString().trim();
            if (vipDiscountFormula.length() > 0)
                this.discountFormula = vipDiscountFormula;
            String pointExchangeFormula = this.shopRecord.getField("PNT_ENC_FML").getString().trim();
            if (pointExchangeFormula.length() > 0)
                this.pointEncashFormula = pointExchangeFormula;
            // Gets formulas effective at the fiscal date.
            RecordSet set2 = ((RecordSet[]) varH.value)[6];
            for (int i = 0; i < set2.recordCount(); i++) {
                Record rec = set2.getRecord(i);
                if (this.fiscalDate.compareTo(rec.getField("FROM_DATE").getDate()) < 0
                        || this.fiscalDate.compareTo(rec.getField("TO_DATE").getDate()) > 0)
                    continue;
                vipDiscountFormula = rec.getField("VIP_DISC_FML").getString()
                        .trim();
                if (vipDiscountFormula.length() > 0)
                    this.discountFormula = vipDiscountFormula;
                pointExchangeFormula = rec.getField("PNT_ENC_FML").getString()
                        .trim();
                if (pointExchangeFormula.length() > 0)
                    this.pointEncashFormula = pointExchangeFormula;
                break;
            }
            if (this.shopPayModeControl)
                this.payModeRecords = ((RecordSet[]) varH.value)[5];
            // Creates proper counter type according to shop type.
            if (this.counterMode.equals("CT"))
                throw new Exception(
                        resourceBundle.getString("MSG_COUNTER_IS_NOT_ALOWED"));
            else if (this.counterMode.equals("ML")) {
                ConditionTree condTree = new ConditionTree();
                ConditionLeafNode condLeaf = new ConditionLeafNode(
                        "SHOP_STATUS", RecordFieldFormat.STRING, "=");
                condLeaf.setString("A");
                condTree.setRoot(condLeaf);
                HashMap c = new HashMap();
                c.put("filter", condTree);
                varH.value = new TransientRecordSet();
                if (!shop.listCounter(this.shopId, c, varH,
                        varH1))
                    throw new Exception((String) varH1.value);
                this.counterRecordSet = (RecordSet) varH.value;
            }

            // Gets shop parameters.
            this.allowEdit = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BOOKING_ALLOWED"));
            this.cashierCode = SysParameterHelper.getValue("RETAIL_SUBSCRIPTION_FORMULA");

            this.filterByOperator = BoolStr.getBoolean(SysParameterHelper.getValue("COUNTER_SUSPENDED_DOC_SHARED_BETWEEN_USERS"));
            this.editable = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_RETURNING_HISTORY_CONTROL"));
            this.allowAnySlNum = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_REPLACING_ALLOWED"));
            this.docUidEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] { "RLB" }, null));
            this.otaFlag = BoolStr.getBoolean(SysParameterHelper.getValue("UID_RETAIL_PRICE_ENABLED"));
            String s = SysParameterHelper.getValue(
                    "MULTI_COUNTER_IN_ONE_RLB_ALLOWED");
            this.counterRequired = s.equalsIgnoreCase("T")
                    || s.equalsIgnoreCase("U");
            this.dirtyFlag = s.equalsIgnoreCase("U");
            s = SysParameterHelper
                    .getValue("MULTI_LOCATION_IN_ONE_RLB_ALLOWED");
            this.billLocked = s.equalsIgnoreCase("T")
                    || s.equalsIgnoreCase("U");
            this.allowMissingPrice = s.equalsIgnoreCase("U");
            s = SysParameterHelper.getValue("MULTI_SELLER_IN_ONE_RLB_ALLOWED");
            this.ready = s.equalsIgnoreCase("T") || s.equalsIgnoreCase("U");
            this.giftFlag = s.equalsIgnoreCase("U");
            this.mergeEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("TPP_INDEPENDENT_INTER_COUNTER"));
            this.displayText = SysParameterHelper.getValue("TPP_DISABLED_WHEN_PREPAY").toUpperCase();
            this.displayLine = SysParameterHelper.getValue("VIP_DISCOUNT_DISABLED_WHEN_PREPAY").toUpperCase();
            if (this.counterMode.equals("ML") && this.counterRequired) {
                // Processes in loose mode under multi location counter filing.
                this.billLocked = true;
                this.ready = true;
            }

            this.currentKey = SysParameterHelper.getValue("RLB_ROUND_RULE");
            this.amountRound = new RoundUnit(this.currentKey.length() == 0 ? "2"
                    : this.currentKey);
            this.cardType = SysParameterHelper.getValue("RLB_DETAIL_ROUND_RULE");
            this.roundUnit = new RoundUnit(this.cardType.length() == 0 ? "2"
                    : this.cardType);

            this.cashFlag = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
            this.autoLoadFlag = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
            this.editMode = SysParameterHelper.getValue("VIP_DISCOUNT_MODE");
            // Parses extra key fields for dynamic vip discount acquiring
            // formula.
            if (this.discountFormula == null
                    || this.discountFormula.length() == 0)
                this.discountFormula = SysParameterHelper.getValue("VIP_DISCOUNT_FORMULA");
            int i;
            if (this.discountFormula.startsWith("{")
                    && (i = this.discountFormula.indexOf("}")) > 0) {
                if (i >= 2) {
                    String[] fieldNames = this.discountFormula
                            .substring(1, i).split(
                                    ":");
                    ArrayList al = new ArrayList();
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (this.detailDataSet.hasColumn(fieldNames[j]) != null)
                            al.add(fieldNames[j]);
                    }
                    if (al.size() > 0)
                        this.extraKeyFields = (String[]) al.toArray(new String[0]);
                }
                this.discountFormula = this.discountFormula.substring(i + 1);
            }
            if (this.discountFormula != null && this.discountFormula.length() > 0)
                this.codeTable = new PatternedCodeTable(this.discountFormula);
            this.progressiveDiscountFormula =SysParameterHelper.getValue("VIP_PROGRESSIVE_DISCOUNT");
            // Parses extra key fields for dynamic price code table.
            if (this.progressiveDiscountFormula.startsWith("{")
                    && (i = this.progressiveDiscountFormula.indexOf("}")) > 0) {
                if (i >= 2) {
                    String[] fieldNames = this.progressiveDiscountFormula.substring(1,
                            i).split(":");
                    ArrayList al = new ArrayList();
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (this.detailDataSet.hasColumn(fieldNames[j]) != null)
                            al.add(fieldNames[j]);
                    }
                    if (al.size() > 0)
                        this.priceExtraKeyFields = (String[]) al.toArray(new String[0]);
                }
                this.progressiveDiscountFormula = this.progressiveDiscountFormula.substring(i + 1);
            }
            this.priceCodeTable = new PatternedCodeTable(this.progressiveDiscountFormula);

            this.channelType = SysParameterHelper.getValue("VIP_DISCOUNT_SITE");
            if (!this.channelType.equals("CM")
                    && !this.channelType.equals("SP")
                    && !this.channelType.equals("WP"))
                this.channelType = "WP";
            this.brandLevel = SysParameterHelper
                    .getValue("VIP_DISCOUNT_BRAND_SOURCE");
            if (this.brandLevel.length() == 0
                    && BoolStr.getBoolean(SysParameterHelper
                            .getValue("SHOP_BRAND_VIP_DISCOUNT_BINDING")))
                this.brandLevel = "SH";
            this.brandEnabled = BoolStr.getBoolean(SysParameterHelper
                    .getValue("CUSTOMER_BRAND_CONTROL"));
            this.brandLevel2 = SysParameterHelper
                    .getValue("CUSTOMER_BRAND_SOURCE");
            if (this.brandLevel2.length() == 0
                    && BoolStr.getBoolean(SysParameterHelper
                            .getValue("SHOP_BRAND_CUSTOMER_BINDING")))
                this.brandLevel2 = "SH";
            if (this.pointEncashFormula == null
                    || this.pointEncashFormula.length() == 0)
                this.pointEncashFormula = SysParameterHelper
                        .getValue("POINT_ENCASH_FORMULA");
            this.customerBspDateScopeFormula = SysParameterHelper
                    .getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA");

            this.activityCode = SysParameterHelper
                    .getValue("COUNTER_MINIMAL_DISCOUNT_FORMULA");
            if (this.activityCode.length() > 0)
                this.codeTable2 = new PatternedCodeTable(this.activityCode);
            this.dateColumnName = SysParameterHelper
                    .getValue("TPP_TX_DATE_SOURCE");
            this.allowFlag = BoolStr.getBoolean(SysParameterHelper
                    .getValue("TPP_CUSTOMER_BRAND_GRADE_CONTROL"));
            this.barcodeText = SysParameterHelper
                    .getValue("TPP_UNRELATED_CUSTOMER_GRADES");
            if (this.barcodeText.length() > 0)
                this.barcodeText = this.barcodeText + ';';
            this.brandMode = SysParameterHelper
                    .getValue("TPP_BRAND_SOURCE");
            if (this.brandMode.length() == 0
                    && BoolStr.getBoolean(SysParameterHelper
                            .getValue("SHOP_BRAND_TPP_BINDING")))
                this.brandMode = "SH";
            this.customerGradesExternal = SysParameterHelper
                    .getValue("CUSTOMER_GRADES_EXTERNAL");
            if (this.customerGradesExternal.length() > 0)
                this.customerGradesExternal = this.customerGradesExternal + ';';
            this.billReverseAutoPrint = BoolStr.getBoolean(SysParameterHelper
                    .getValue("RETAIL_BILL_REVERSE_AUTO_PRINT"));
            this.billReverseExplanation = SysParameterHelper
                    .getValue("RETAIL_BILL_REVERSE_EXPLAINATION");
            this.defaultPrintSwitch = BoolStr.getBoolean(SysParameterHelper
                    .getValue("COUNTER_DEFAULT_PRINT_SWITCH"));
            String[] printSwitch = SysParameterHelper.getValue(
                    "COUNTER_RETAIL_BILL_REPORT_ACTION").split(
                            ":");
            if (printSwitch.length == 2)
                this.clickListener = Report.buildReportAction(
                        null,
                        printSwitch[0],
                        new String[] { printSwitch[1] },
                        new Report.Builder() {
                            public void build(String reportSetId,
                                    VariantHolder<HashMap<String, Object>> refParameters,
                                    VariantHolder<Object> refData) {
                                // Moves pay values whose sign is opposite to
                                // the total value into the change.
                                DataSet ds = CounterFrame.this.payDataSet
                                        .cloneDataSetView();
                                Boolean negetive = CounterFrame.this.masterDataSet
                                        .getBigDecimal("TTL_VAL")
                                        .compareTo(BigDecimal.ZERO) < 0;
                                BigDecimal change = BigDecimal.ZERO;
                                ds.first();
                                while (ds.inBounds()) {
                                    if (!negetive
                                            && ds.getBigDecimal("PAY_VAL")
                                            .compareTo(BigDecimal.ZERO) < 0
                                            || negetive
                                            && ds.getBigDecimal("PAY_VAL")
                                            .compareTo(BigDecimal.ZERO) > 0) {
                                        change = change.add(ds
                                                .getBigDecimal("PAY_VAL")
                                                .negate());
                                        ds.deleteRow();
                                    } else {
                                        ds.next();
                                    }
                                }
                                CounterFrame.this.masterDataSet.setBigDecimal(
                                        "CHANGE", change);

                                VariantHolder vh = new VariantHolder();
                                if (!DocPrintHelper.register("RLB",
                                        CounterFrame.this.masterDataSet
                                        .getBigDecimal("SHOP_ID"),
                                        CounterFrame.this.masterDataSet
                                        .getString("RLB_NUM"), vh)) {
                                    throw new RuntimeException((String) vh.value);
                                }

                                // Fill The RecordSet with the Table Structure.
                                RecordFormat recFmt = new RecordFormat("@");
                                DataSetHelper.saveMetaToRecordFormat(
                                        CounterFrame.this.rlbTppDataSet,
                                        recFmt);
                                RecordSet rs = new RecordSet(recFmt);
                                rs.setTrace(false);
                                DataRow dataRow = new DataRow(
                                        CounterFrame.this.rlbTppDataSet);
                                Record record;
                                for (int x = 0; x < CounterFrame.this.rlbTppDataSet
                                        .rowCount(); x++) {
                                    CounterFrame.this.rlbTppDataSet.getDataRow(
                                            x, dataRow);
                                    // Keeps one record per TPP unit and number.
                                    if (rs.locate(0, new String[] { "TPP_UNIT_ID",
                                            "TPP_NUM" }, new Object[] {
                                            dataRow.getBigDecimal("TPP_UNIT_ID"),
                                            dataRow.getString("TPP_NUM") }, 0) < 0) {
                                        record = new Record(recFmt);
                                        DataSetHelper.saveRowToRecord(dataRow,
                                                record);
                                        rs.append(record);
                                    }
                                }
                                refParameters.value = Report.buildParametersFromRow(
                                        CounterFrame.this.masterDataSet, null);
                                refParameters.value.put(
                                        "DISC_VAL",
                                        CounterFrame.this.detailDataSet
                                        .getBigDecimal("LST_VAL_ADD_UP").subtract(
                                                CounterFrame.this.masterDataSet
                                                .getBigDecimal("TTL_VAL")));
                                refParameters.value.put("PAY", Report
                                        .buildReportDataSet(CounterFrame.this.payDataSet));
                                // Append tpp
                                refParameters.value.put("TPP", Report
                                        .buildReportDataSet(rs));
                                refData.value = CounterFrame.this.detailDataSet;

                            }
                        }, null);

            this.defaultGifting = BoolStr
                    .getBoolean(SysParameterHelper
                            .getValue("COUNTER_DEFAULT_PROMOTION_SWITCH"));
            this.allLocked = BoolStr.getBoolean(SysParameterHelper
                    .getValue("COUNTER_DEFAULT_GIFTING_SWITCH"));
            this.defaultHintSwitch = BoolStr.getBoolean(SysParameterHelper
                    .getValue("COUNTER_DEFAULT_HINT_SWITCH"));
            this.retailBillGeneratedPrompt = BoolStr
                    .getBoolean(SysParameterHelper
                            .getValue("COUNTER_RETAIL_BILL_GENERATED_PROMPT"));
            this.confirmReset = BoolStr.getBoolean(SysParameterHelper
                    .getValue("COUNTER_RESET_PROMPT"));
            this.closingFlag = BoolStr.getBoolean(SysParameterHelper
                    .getValue("COUNTER_DELETE_LINE_PROMPT"));
            this.emplNumPrefix = (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_CODE");
            this.couponNo = SysParameterHelper
                    .getValue("RETAIL_SUITE_NUMBER_MATCHING_RULE");
            this.barcodePattern = Pattern.compile(this.couponNo);
            String replaceRule = SysParameterHelper
                    .getValue("ELETRONIC_SCALE_BARCODE_FORMULA");
            if (replaceRule.length() > 0) {
                this.patternList = new ArrayList();
                this.codeList = new ArrayList();
                String[] c = replaceRule.split(";");
                for (int i1 = 0; i1 < c.length; i1++) {
                    String[] f = c[i1].split("=");
                    if (f.length >= 2 && f[1].length() > 0) {
                        this.patternList.add(Pattern.compile(f[0]));
                        this.codeList.add(f[1]);
                    }
                }
                if (this.patternList.size() == 0) {
                    this.patternList = null;
                    this.codeList = null;
                }
            }
            this.defaultPreserve = BoolStr.getBoolean(SysParameterHelper
                    .getValue("TPP_PROGRESSIVE_DISCOUNT"));
            this.defaultPsCb = BoolStr.getBoolean(SysParameterHelper
                    .getValue("TPP_PRESENT_COUNTER_BALANCE"));
            this.stockCheckFlag = BoolStr.getBoolean(SysParameterHelper
                    .getValue("VIP_DISCOUNT_DISABLED_BY_TPP"));
            if (this.stockCheckFlag)
                this.channelType = "WP";
            this.cardReadMode = BoolStr.getBoolean(SysParameterHelper
                    .getValue("VIP_PASSWORD_VALIDATION"));
            this.returningHistoryReferring = BoolStr.getBoolean(SysParameterHelper
                    .getValue("RETAIL_RETURNING_HISTORY_REFERING"));

            this.counterCode = SysParameterHelper
                    .getValue("RETAIL_PROMOTION_EXCLUDED_PAY_MODES");
            this.refundPayModes = SysParameterHelper
                    .getValue("RETAIL_RETURNING_EXCLUDED_PAY_MODES");
            this.exPayModes = SysParameterHelper.getValue("RETAIL_PREPAY_EXCLUDED_PAY_MODES");

            this.discountPayModeIds = SysParameterHelper.getValue("RETAIL_NON_INCOME_PAY_MODES");
            if (this.discountPayModeIds.length() > 0) {
                RecordSet payModes = PaymentModeHelper.getRecordSet();
                StringBuffer buffer = new StringBuffer();
                for (String s3 : discountPayModeIds.split(";")) {
                    int row;
                    if ((row = payModes.locate(0, "PAY_MODE_CODE", s3, 0)) >= 0) {
                        buffer.append(payModes.getRecord(row).getField(
                                "PAY_MODE_ID").getNumber().toString()
                                + ';');
                    }
                }
                discountPayModeIds = buffer.toString();
            }
            this.fiscalCheckMode = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
            this.absentPriceAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_ABSENT_PRICE_ALLOWED"));
            this.editAction = SysParameterHelper.getValue("PRODUCT_UID_DUPLICATED_RESPONSE").toUpperCase();
            String[] range = SysParameterHelper.getValue("COUNTER_DETAIL_VALUE_ADJUST_RANGE").split(",");
            BigDecimal start = null;
            BigDecimal end = null;
            if (range.length >= 2) {
                try {
                    start = new BigDecimal(range[0]);
                } catch (NumberFormatException ignored) {
                }
                try {
                    end = new BigDecimal(range[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            if (start != null || end != null)
                this.adjustLimits = new BigDecimal[] { start, end };
            range = SysParameterHelper.getValue("COUNTER_TOTAL_VALUE_ADJUST_RANGE").split(",");
            start = null;
            end = null;
            if (range.length >= 2) {
                try {
                    start = new BigDecimal(range[0]);
                } catch (
                        NumberFormatException ignored) {
                }
                try {
                    end = new BigDecimal(range[1]);
                } catch (
                        NumberFormatException ignored) {
                }
            }
            if (start != null || end != null)
                this.lineValues = new BigDecimal[] { start, end };

            this.inputDeviceList = SysParameterHelper.getValue("PRODUCT_CODE_READERS");
            RecordSet m = null;
            String menuID = SysParameterHelper.getValue("COUNTER_TOOLS_MENU_ID");
            if (menuID.length() > 0) {
                RecordSet[] menuSets = new RecordSet[] { null, new TransientRecordSet() };
                varH.value = menuSets;
                if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(SysMenu.class).get(menuID, varH, varH1)) {
                    throw new Exception((String) varH1.value);
                }
                m = ((RecordSet[]) varH.value)[1];
                m.setTrace(false);

                for (int j = m.recordCount() - 1; j >= 0; j--) {
                    Record rec = m.getRecord(j);
                    String privId = rec.getField("PRIV_ID").getString();
                    if (!BoolStr.getBoolean(rec.getField("PRIV_SELF_CHK").getString())
                            && privId.length() > 0
                            && !SysUserPaHelper.validate(null, privId,
                            Global.UNKNOWN_ID, varH1)) {
                        m.delete(j);
                    }
                }
                // Removes path nodes left without children until none remain.
                boolean done;
                do {
                    done = true;
                    for (int j = m.recordCount() - 1; j >= 0; j--) {
                        Record rec = m.getRecord(j);
                        if (BoolStr.getBoolean(rec.getField("IS_PATH").getString())
                                && (j >= m.recordCount() - 1
                                || rec.getField("NODE_ID").getNumber().compareTo(
                                        m.getRecord(j + 1).getField("PARN_NODE_ID").getNumber()) != 0)) {
                            m.delete(j);
                            done = false;
                        }
                    }
                } while (!done);
            }


            this.multiSelect = BoolStr.getBoolean(SysParameterHelper.getValue("COUNTER_PRODUCT_MULTI_SELECT"));
            this.reasonText = SysParameterHelper.getValue("COUNTER_STOCK_LIMIT_WHEN_PRODUCT_SELECTING");
            this.attrRequired = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_CUSTOMER_INSTANT_INFO_ENABLED"));

            s = SysParameterHelper.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE").toUpperCase();
            if (s.indexOf("CT=") >= 0)
                this.codePrefix = "\tCT";
            else
                this.codePrefix = "";
            this.cmaRequired = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_MARKETING_ACTIVITY_ENABLED"));

            // Constructs result set array.
            RecordSet[] recordSets = new RecordSet[18];
            // Color pallet reference.
            recordSets[0] = ColorHelper.getRecordSet();
            // Spec pallet reference.
            recordSets[1] = SpecHelper.getRecordSet();
            // Retailing modes reference.
            recordSets[2] = SysCodeHelper.getRecordSet("RT_MODE");
            // Payment modes reference.
            recordSets[3] = PaymentModeHelper.getRecordSet();
            // Currencies reference.
            recordSets[4] = CurrencyHelper.getRecordSet();
            // Valid price policies reference.
            RetailPromotionPolicy policy = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
            .newStub(RetailPromotionPolicy.class);
            VariantHolder varH2 = new VariantHolder();
            varH2.value = new TransientRecordSet();
            if (!policy.listValidPolicy(this.shopId,
                    dateColumnName.equalsIgnoreCase("DOC_DATE") ? this.createDate
                            : this.fiscalDate, varH2, varH1))
                throw new Exception((String) varH1.value);
            recordSets[5] = (RecordSet) varH2.value;
            // Remark phrase reference.
            recordSets[6] = SysPhraseHelper.getRecordSet("RLB_DTL_RMK");
            // Edition reference.
            recordSets[7] = SysCodeHelper.getRecordSet("EDITION");
            // Brand reference.
            recordSets[8] = BrandHelper.getRecordSet();
            // Manual price reason reference.
            recordSets[9] = SysCodeHelper.getRecordSet("MPR_RSN");
            // Menu tree reference.
            recordSets[10] = m;

            recordSets[12] = SysCodeHelper.getRecordSet("RLB_ATTR_1");
            recordSets[13] = SysCodeHelper.getRecordSet("RLB_ATTR_2");

            if (this.cmaRequired) {
                CustomerMarketingActivity customerMarketingActivity = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(CustomerMarketingActivity.class);
                varH2.value = new TransientRecordSet();
                if (!customerMarketingActivity.listValidActivity(
                        this.shopId, this.fiscalDate, varH2, varH1))
                    throw new Exception((String) varH1.value);
                recordSets[14] = (RecordSet) varH2.value;
            }
            recordSets[15] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1");
            recordSets[16] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2");
            // Booking supply modes reference.
            recordSets[17] = SysCodeHelper.getRecordSet("BKS_MODE");

            this.extendedColumnsKey = DocProductClassColumnsExtender.getFormula("RLB");

            this.exchangeCode = SysParameterHelper.getValue("RETAIL_RETURNING_SHOP_RANGE");
            if (this.exchangeCode.length() == 0)
                this.exchangeCode = "S";
            this.rateCode = SysParameterHelper.getValue("RETAIL_RETURNING_PRIVILEGE");

            String modes = SysParameterHelper.getValue("RETAIL_BOOK_SUPPLY_MODES");
            if (modes == null || modes.trim().length() == 0)
                modes = "BK";
            for (String mode : modes.split(";")) {
                this.bksModeList.add(mode);
            }
            return recordSets;
        }
    }

    /**
     * 商品录入（条形码）
     */
    private void applyRecord(Record entry,
            RecordSet uids, RecordSet poList, boolean newLine) {
        // 应用一行记录
        BigDecimal lineNum = null;

        if (!returnRadio2.isSelected() && !bookingRadio.isSelected()) {
            if (returnRadio.isSelected() && !masterDataSet.isNull("SL_RLB_NUM")
                    || deliveryRadio.isSelected() || cashRadio.isSelected()) {
                int index = -1;
                // 按原单明细校验商品及数量上限
                int limitIndex = this.deliverableItems.locate(0, new String[] { "PROD_ID" },
                        new Object[] { entry.getField("PROD_ID").getNumber() }, 0);
                // A product absent from the deliverable items of the source document cannot be
                // entered in these modes.
                if (limitIndex < 0) {
                    throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
                }
                // Prices come from the source document line, not from the scanned entry.
                entry.getField("UNIT_PRICE").setNumber(
                        this.deliverableItems.getRecord(limitIndex).getField("UNIT_PRICE").getNumber());
                entry.getField("DISC_RATE").setNumber(
                        this.deliverableItems.getRecord(limitIndex).getField("DISC_RATE").getNumber());
                entry.getField("FNL_PRICE").setNumber(
                        this.deliverableItems.getRecord(limitIndex).getField("FNL_PRICE").getNumber());
                Record limitEntry = this.deliverableItems.getRecord(limitIndex);
                BigDecimal limitQty = limitEntry.getField("QTY").getNumber();
                BigDecimal qty = entry.getField("QTY").getNumber();
                DataRow row;
                if (counterMode.equals("ML")) {
                    row = new DataRow(this.detailDataSet,
                            new String[] { "COUNTER_ID", "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE", "RT_MODE",
                                    "SELLER_ID", "GROUP_ID" });
                } else {
                    row = new DataRow(this.detailDataSet,
                            new String[] { "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE", "RT_MODE", "SELLER_ID",
                                    "GROUP_ID" });
                }
                if (counterMode.equals("ML")) {
                    row.setBigDecimal("COUNTER_ID", entry.getField("COUNTER_ID")
                            .getNumber());
                }
                row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
                row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("ORG_UNIT_PRICE").getNumber());
                row.setBigDecimal("ORG_DISC_RATE", entry.getField("ORG_DISC_RATE").getNumber());
                row.setString("RT_MODE", entry.getField("RT_MODE").getString());
                row.setBigDecimal("SELLER_ID", entry.getField("SELLER_ID").getNumber());
                row.setBigDecimal("GROUP_ID", entry.getField("GROUP_ID").getNumber());
                this.detailDataSet.first();
                // Mode 32 seeks from the first row and mode 2 continues to the next match, so the
                // loops below step through duplicate lines until one with the wanted sign of QTY
                // is found.
                boolean found = this.detailDataSet.locate(row, Locate.FIRST);
                // Delivery lines carry positive quantities and return or cash lines negative ones,
                // so only a line of the same sign is merged with.
                if (deliveryRadio.isSelected()) {
                    do {
                        if (!found || this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) >= 0) {
                            break;
                        }
                        found = this.detailDataSet.locate(row, Locate.NEXT);
                    } while (!found || this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) < 0);
                } else {
                    while (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
                        found = this.detailDataSet.locate(row, Locate.NEXT);
                        if (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                    }
                }
                // Only lines of the global group are merged; rows of other groups always get a new
                // line.
                if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0 && found) {
                    // 更新数量
                    if ((returnRadio.isSelected() || cashRadio.isSelected())
                            && (this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(BigDecimal.ZERO) > 0
                                    || this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(limitQty) < 0)
                            || deliveryRadio.isSelected()
                            && (this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(BigDecimal.ZERO) < 0
                                    || this.detailDataSet.getBigDecimal("QTY").add(qty).compareTo(limitQty) > 0)) {
                        throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
                    }
                    this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(qty));
                } else {
                    if ((returnRadio.isSelected() || cashRadio.isSelected())
                            && (qty.compareTo(BigDecimal.ZERO) > 0 || qty.compareTo(limitQty) < 0)
                            || deliveryRadio.isSelected()
                            && (qty.compareTo(BigDecimal.ZERO) < 0 || qty.compareTo(limitQty) > 0)) {
                        throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
                    }
                    this.detailDataSet.last();
                    this.detailDataSet.insertRow(false);
                    // 读入商品信息
                    DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);
                    this.detailDataSet.setString("RT_MODE", "NM");
                    // Returns keep the source line and row numbers only when any sales number is
                    // not allowed; delivery and cash always keep them.
                    if (deliveryRadio.isSelected() || cashRadio.isSelected()
                            || returnRadio.isSelected() && !allowAnySlNum) {
                        this.detailDataSet.setBigDecimal("LINE_NUM", limitEntry.getField("LINE_NUM").getNumber());
                        this.detailDataSet.setBigDecimal("ROW_NUM", limitEntry.getField("ROW_NUM").getNumber());
                    }

                    // 读入促销关联单
                    if (poList != null && poList.recordCount() > 0) {
                        for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
                            this.detailSet.last();
                            this.detailSet.insertRow(false);
                            DataSetHelper.loadRowFromRecord(this.detailSet, poList
                                    .getRecord(iIdx), true);
                            this.detailSet.post();
                        }
                    }
                }
                this.calculateLineValues();
                // 按原单金额折算本行金额
                this.detailDataSet.setBigDecimal("VAL",
                        this.detailDataSet.getBigDecimal("QTY")
                                .multiply(this.deliverableItems.getRecord(limitIndex).getField("VAL").getNumber())
                                .divide(this.deliverableItems.getRecord(limitIndex).getField("QTY").getNumber(), 2, 4));
                lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
            } else if (returnRadio.isSelected() && masterDataSet.isNull("SL_RLB_NUM")) {
                DataRow row = new DataRow(this.detailDataSet,
                        new String[] { "PROD_ID", "ORG_UNIT_PRICE", "ORG_DISC_RATE" });
                row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
                row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("UNIT_PRICE").getNumber());
                row.setBigDecimal("ORG_DISC_RATE", entry.getField("DISC_RATE").getNumber());
                this.detailDataSet.first();
                boolean found = this.detailDataSet.locate(row, Locate.FIRST);
                while (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
                    found = this.detailDataSet.locate(row, Locate.NEXT);
                    if (found && this.detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                }
                if (found) {
                    if (this.detailDataSet.getBigDecimal("QTY").add(entry.getField("QTY").getNumber())
                            .compareTo(BigDecimal.ZERO) > 0) {
                        throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
                    }
                    this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(
                            entry.getField("QTY").getNumber()));
                } else {
                    if (entry.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0) {
                        throw new RuntimeException(resourceBundle.getString("MSG_PRODUCT_EXCEEDS_LIMIT"));
                    }
                    this.detailDataSet.last();
                    this.detailDataSet.insertRow(false);
                    // 读入商品信息
                    DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);
                    this.detailDataSet.setString("RT_MODE", "NM");

                    // 读入促销关联单
                    if (poList != null && poList.recordCount() > 0) {
                        for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
                            this.detailSet.last();
                            this.detailSet.insertRow(false);
                            DataSetHelper.loadRowFromRecord(this.detailSet, poList
                                    .getRecord(iIdx), true);
                            this.detailSet.post();
                        }
                    }
                }
                this.calculateLineValues();
                lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
                if (this.detailDataSet.getString("RT_MODE").equals("NM")) {
                    this.applyVipDiscountRates(true);
                }
            }
        } else {
            // The promotion policy is tried only for global-group rows that are either already
            // marked PS or sold with positive quantity; a failed policy turns PS back into NM.
            if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0
                    && (entry.getField("RT_MODE").getString().equals("PS") || entry.getField(
                    "QTY").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
                if (this.applyPolicy(entry)) {
                    entry.getField("RT_MODE").setString("PS");
                    this.refreshDescription();
                } else {
                    if (entry.getField("RT_MODE").getString().equals("PS")) {
                        entry.getField("RT_MODE").setString("NM");
                    }
                }
            }

            // 合并同一商品、价格及策略的行
            boolean found = false;
            if (newLine) {
                // Lines merge only on an identical product, original price, original discount,
                // mode, seller and group, plus counter in ML mode and booking mode when booking.
                String key = "PROD_ID"
                        + ";ORG_UNIT_PRICE"
                        + ";ORG_DISC_RATE"
                        + ";RT_MODE" + ";SELLER_ID"
                        + ";GROUP_ID";
                if (counterMode.equals("ML")) {
                    key = key + ";COUNTER_ID";
                }
                if (bookingRadio.isSelected()) {
                    key = key + ";BKS_MODE";
                }
                DataRow row = new DataRow(this.detailDataSet, key.split(";"));
                if (counterMode.equals("ML")) {
                    row.setBigDecimal("COUNTER_ID", entry.getField("COUNTER_ID")
                            .getNumber());
                }
                row.setBigDecimal("PROD_ID", entry.getField("PROD_ID").getNumber());
                row.setBigDecimal("ORG_UNIT_PRICE", entry.getField("ORG_UNIT_PRICE").getNumber());
                row.setBigDecimal("ORG_DISC_RATE", entry.getField("ORG_DISC_RATE").getNumber());
                row.setString("RT_MODE", entry.getField("RT_MODE").getString());
                row.setBigDecimal("SELLER_ID", entry.getField("SELLER_ID").getNumber());
                row.setBigDecimal("GROUP_ID", entry.getField("GROUP_ID").getNumber());
                if (bookingRadio.isSelected()) {
                    row.setString("BKS_MODE", entry.getField("BKS_MODE").getString());
                }
                this.detailDataSet.first();
                found = this.detailDataSet.locate(row, Locate.FIRST);
                // Return lines (negative QTY) and lines linked to promotions (LINKS above zero)
                // are never merged into.
                while (found
                        && (this.detailDataSet.getBigDecimal("QTY")
                                .compareTo(BigDecimal.ZERO) < 0 || !detailDataSet.isNull("LINKS") && detailDataSet
                                .getBigDecimal("LINKS")
                                .compareTo(BigDecimal.ZERO) > 0)) {
                    found = this.detailDataSet.locate(row, Locate.NEXT);
                }
            }

            if (entry.getField("GROUP_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0 && found) {
                // 更新数量
                this.detailDataSet.setBigDecimal("QTY", this.detailDataSet.getBigDecimal("QTY").add(
                        entry.getField("QTY").getNumber()));
            } else {
                this.detailDataSet.last();
                this.detailDataSet.insertRow(false);
                // 读入商品信息
                DataSetHelper.loadRowFromRecord(this.detailDataSet, entry, true);

                // 读入促销关联单
                if (poList != null && poList.recordCount() > 0) {
                    for (int iIdx = 0; iIdx < poList.recordCount(); iIdx++) {
                        this.detailSet.last();
                        this.detailSet.insertRow(false);
                        DataSetHelper.loadRowFromRecord(this.detailSet, poList
                                .getRecord(iIdx), true);
                        this.detailSet.post();
                    }
                }
            }
            this.calculateLineValues();
            lineNum = this.detailDataSet.getBigDecimal("LINE_NUM");
            if (!this.detailDataSet.getString("RT_MODE").equals("PS")) {
                // Without a source receipt, pricing is recomputed from scratch; the channel type
                // sets the order in which discount, special prices and promotions are applied, and
                // any other channel type only resets pricing.
                if (masterDataSet.isNull("SL_RLB_NUM")) {
                    // 按渠道类型决定各项价格处理的顺序
                    this.resetRowPrices();
                    if (channelType.equals("CM")) {
                        this.applyVipDiscountRates(true);
                        this.buildProductGroups();
                        this.applyPromotionDiscounts();
                    } else if (channelType.equals("SP")) {
                        this.buildProductGroups();
                        this.applyVipDiscountRates(false);
                        this.applyPromotionDiscounts();
                    } else if (channelType.equals("WP")) {
                        this.buildProductGroups();
                        this.applyPromotionDiscounts();
                        this.applyVipDiscountRates(false);
                    }
                    this.expandPromotionLines();
                    this.refreshDescription();
                } else {
                    this.applyVipDiscountRates(true);
                }
            }
        }
		

        // Each unique ID adds its QTY to an existing row; when the total reaches zero, as when an
        // ID is scanned and then returned, the row is removed.
        if ((uidAdopted || docUidEnabled) && uids != null) {
            // 读入商品唯一识别号信息
            DataRow row = new DataRow(this.uidDataSet, "PROD_UID");
            for (int i = 0; i < uids.recordCount(); i++) {
                Record entry1 = uids.getRecord(i);
                row.setString("PROD_UID", entry1.getField("PROD_UID").getString());
                if (this.uidDataSet.locate(row, Locate.FIRST)) {
                    this.uidDataSet.setBigDecimal("QTY", this.uidDataSet.getBigDecimal("QTY").add(
                            entry1.getField("QTY").getNumber()));
                    if (this.uidDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                        this.uidDataSet.deleteRow();
                    } else {
                        this.uidDataSet.post();
                    }
                } else {
                    this.uidDataSet.insertRow(false);
                    this.uidDataSet.setString("PROD_UID", entry1.getField("PROD_UID").getString());
                    this.uidDataSet.setBigDecimal("PROD_ID", entry1.getField("PROD_ID")
                            .getNumber());
                    this.uidDataSet.setBigDecimal("QTY", entry1.getField("QTY").getNumber());
                    // When no line was produced, the UID is tied to the first detail line with the
                    // same product, otherwise to the unknown ID.
                    if (lineNum == null) {
                        DataRow row1 = new DataRow(this.detailDataSet, "PROD_ID");
                        row1.setBigDecimal("PROD_ID", entry1.getField("PROD_ID")
                                .getNumber());
                        if (this.detailDataSet.locate(row1, Locate.FIRST)) {
                            lineNum = detailDataSet.getBigDecimal("LINE_NUM");
                        }
                    }
                    this.uidDataSet.setBigDecimal("LINE_NUM",
                            lineNum != null ? lineNum : Global.UNKNOWN_ID);
                    this.uidDataSet.post();
                }
            }
        }
        // 刷新合计信息
        this.recalcTotals();
        //刷新消费者抬头信息
        this.refreshCustomerDisplay();
    }

    private void loadTppRows(StorageDataSet tppLimitSet, RecordSet tpps) {
        for (int i = 0; i < tpps.recordCount(); i++) {
            // 读入一行记录
            Record tpp = tpps.getRecord(i);
            tppLimitSet.insertRow(false);
            tppLimitSet.setBigDecimal("RETAILER_ID", tpp.getField("RETAILER_ID")
                    .getNumber());
            tppLimitSet.setString("TPP_NUM", tpp.getField("TPP_NUM").getString());
            tppLimitSet.setString("TPP_NAME", tpp.getField("TPP_NAME").getString());
            String type = tpp.getField("TPP_TYPE").getString();
            tppLimitSet.setString("TPP_TYPE", type);
            // TPP_TYPE must be at least two characters: the first is the kind and the second the
            // property, or substring throws.
            tppLimitSet.setString("TPP_KIND", type.substring(0, 1));
            tppLimitSet.setString("TPP_PROP", type.substring(1, 2));
            String oldBrand=null;
            if (!tpp.getField("BRAND_ID").isNull()){
                oldBrand=tpp.getField("BRAND_ID").getString();
                tppLimitSet.setString("BRAND_ID", oldBrand);
            }			
            tppLimitSet.setString("CUST_SCP", tpp.getField("CUST_SCP").getString());
            tppLimitSet.setString("CUST_LMT", tpp.getField("CUST_LMT").getString());
            tppLimitSet.setString("CUST_GRD",tpp.getField("CUST_GRD").getString());
            if (!tpp.getField("CUST_GR_TIMES").isNull())
                tppLimitSet.setBigDecimal("CUST_GR_TIMES", tpp.getField(
                    "CUST_GR_TIMES").getNumber());
            tppLimitSet.setString("ACT_FML", tpp.getField("ACT_FML").getString());
            if (!tpp.getField("FROM_TIME").isNull())
                tppLimitSet.setTime("FROM_TIME",
                    new Time(tpp.getField("FROM_TIME").getTime().getTime()));
            if (!tpp.getField("TO_TIME").isNull())
                tppLimitSet.setTime("TO_TIME",
                    new Time(tpp.getField("TO_TIME").getTime().getTime()));
            // TPP_PARM holds "|"-separated name=value pairs, e.g. "MIN_QTY=2|PROD_CODE=A1" sets
            // MIN_QTY and PROD_CODE on this row; pairs with an empty name or value are skipped.
            String[] parameters = tpp.getField("TPP_PARM").getString().split(
                    "\\|");
            for (int k = 0; k < parameters.length; k++) {
                String[] pair = parameters[k].split("=");
                if (pair.length > 1 && pair[0].length() > 0
                        && pair[1].length() > 0) {
                    String colName = pair[0];
                    String value = pair[1];
                    // Only columns of data type 16 (string) or 10 (BigDecimal) take a value; other
                    // types are ignored, and a name with no matching column fails in getColumn.
                    int colType = tppLimitSet.getColumn(colName).getDataType();
                    if (colType == 16)
                        tppLimitSet.setString(colName, value);
                    else if (colType == 10)
                        tppLimitSet.setBigDecimal(colName, new BigDecimal(value));
                }
            }
			
            // 为商品代码追加品牌条件（启用品牌分配且级别为SH时除外）
            if (oldBrand != null && oldBrand.length() > 0) {

                // The brand condition is added unless brand assignment is enabled and the second
                // brand level is SH.
                if (!brandEnabled
                        || !brandLevel2.equalsIgnoreCase("SH")) {
					
                    String oldCode = tppLimitSet.getString("PROD_CODE");
					
                    // 获得新的组促销的POS代码记录
                    StringBuffer newCode = new StringBuffer();
                    // PROD_CODE groups are split on "+" and items within a group on ";"; each item
                    // gets a brand condition, e.g. brand 7 turns "A;B+C" into
                    // "A:BRAND_ID@7;B:BRAND_ID@7+C:BRAND_ID@7".
                    String[] array0 = oldCode.split("\\+");
					
                    for (int i0 = 0; i0 < array0.length; i0++) {
                        if (i0 > 0) {
                            newCode.append('+');
                        }
                        String[] array1 = array0[i0].split(";");
                        for (int i1 = 0; i1 < array1.length; i1++) {
                            if (i1 > 0) {
                                newCode.append(';');
                            }
                            // An empty item gets the bare brand condition with no ":" before it,
                            // so the item matches on brand alone.
                            if (array1[i1].length() > 0) {
                                newCode.append(array1[i1]);
                                newCode.append(':');
                            }
                            // Brand mode MB matches on the main brand column; every other mode
                            // matches on BRAND_ID.
                            newCode
                                    .append((brandMode.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID@"
                                            : "BRAND_ID@"))
                                    .append(oldBrand);
                        }
                    }
                    tppLimitSet.setString("PROD_CODE", newCode.toString());
                }
            }
            // Every row loaded here starts valid; the row is posted only after PROD_CODE has been
            // rewritten.
            tppLimitSet.setString("VALID", "T");
            tppLimitSet.post();
        }
    }

    private class DeleteDetailAction extends AbstractAction {
  DeleteDetailAction() {
   super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
   putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
   putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_DELETE_LINE"));
  }
  public void actionPerformed(ActionEvent e) {
    RecordSet uidRecordSet = null;
   boolean delete = true;
   if (!wireWorker.isIdle())
    return;

   if (closingFlag) {
    if (JOptionPane.showConfirmDialog(CounterFrame.this,
     resourceBundle.getString("MSG_DELETE_DETAIL_PROMPT"),
     getTitle(),
     JOptionPane.YES_NO_OPTION,
     JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) delete = false;
   }
   if (delete) {
    BigDecimal groupId = detailDataSet.getBigDecimal("GROUP_ID");
    ArrayList internalRows = new ArrayList();
    internalRows.add(new Long(detailDataSet.getInternalRow()));
    // A non-global group id means the line belongs to a promotion group, so every line of that
    // group, plus lines whose group matches the located promotion's PLCY_ID, is deleted together
    // instead of only the current line.
    if (groupId.compareTo(Global.GLOBAL_ID) != 0) {
     // A cloned view is walked so the cursor of detailDataSet stays on the selected row while the
     // group is scanned.
     DataSetView orderDetailView = detailDataSet.cloneDataSetView();
     // The current row is dropped and re-added by the scan, since it carries the same group id.
     internalRows.clear();
     for (int row = 0; row < orderDetailView.rowCount(); row++) {
      orderDetailView.goToRow(row);
      if (groupId.compareTo(orderDetailView.getBigDecimal("GROUP_ID")) == 0)
       internalRows.add(new Long(orderDetailView.getInternalRow()));
     }
     DataRow row_ = new DataRow(promotionDataSet2, "GROUP_ID");
     row_.setBigDecimal("GROUP_ID", groupId);
     if (promotionDataSet2.locate(row_, Locate.FIRST)) {
      for (int row = 0; row < orderDetailView.rowCount(); row++) {
       orderDetailView.goToRow(row);
       if (promotionDataSet2.getBigDecimal("PLCY_ID").compareTo(orderDetailView.getBigDecimal("GROUP_ID")) == 0) {
        long currentRow = orderDetailView.getInternalRow();
        // Guards against adding a row twice when it matched both the group id and the promotion's
        // PLCY_ID.
        if (!internalRows.contains(currentRow))
         internalRows.add(currentRow);
       }
      }
      // The promotion row is removed once its lines are collected, so it is not applied again to
      // the remaining lines.
      promotionDataSet2.deleteRow();
     }
    }
       // Collects the unique-item records to release, before any detail row is deleted, because
       // the match below needs each row's LINE_NUM and QTY.
       if (uidAdopted || docUidEnabled) {
        uidRecordSet = new RecordSet(recordFormat);
        RecordSet selectedRecords = new RecordSet(recordFormat);
        for (int i = 0; i < internalRows.size(); i++) {
         detailDataSet.goToInternalRow(((Long) internalRows.get(i)).longValue());
         BigDecimal p_dtlQty = detailDataSet.getBigDecimal("QTY");
         if (BoolStr.getBoolean(detailDataSet.getString("UID_ADOPTED"))) {
          BigDecimal uidDetailQty = BigDecimal.ZERO;
	
          selectedRecords.clear();
          uidDataSet.first();
          DataRow row = new DataRow(uidDataSet);
          while (uidDataSet.inBounds()) {
           // Only unique-item rows on the same line with the same sign of quantity count, so sale
           // and return entries on one line are kept apart.
           if (uidDataSet.getBigDecimal("LINE_NUM").compareTo(
             detailDataSet.getBigDecimal("LINE_NUM")) == 0
             && p_dtlQty.signum() == uidDataSet.getBigDecimal("QTY")
               .signum()) {
                Record record = selectedRecords.append();
                uidDataSet.getDataRow(row);
                DataSetHelper.saveRowToRecord(row, record);
                record.post();
                uidDetailQty = uidDetailQty.add(uidDataSet.getBigDecimal("QTY"));
           }
           uidDataSet.next();
          }
          // When the unique-item quantities add up exactly to the line quantity, all of them are
          // released without asking; otherwise the user picks which ones in the dialog.
          if (uidDetailQty.compareTo(p_dtlQty) == 0) {
       try {
        RecordSetHelper.loadFromRecordSet(uidRecordSet, selectedRecords);
               } catch (InterruptedException ex) {
               }
          }else {
            HashMap initData = new HashMap();
            initData.put("KEYPAD_ENABLED", keypadEnabled);
            RecordSet ret = RetailUIDDeleteDialog.delete(CounterFrame.this,initData,
                                                    selectedRecords, detailDataSet.getBigDecimal("QTY").intValue(), 
                                                    detailDataSet.getBigDecimal("QTY").intValue());
           // Cancelling the dialog aborts the whole delete; nothing has been removed yet at this
           // point.
           if (ret == null) return;
           try {
                RecordSetHelper.appendFromRecordSet(uidRecordSet,ret);
                } catch (InterruptedException ex) {
                ex.printStackTrace(); 
                }
          }
         } 
        } 
       }
	   
    // Line numbers are kept so the linked rows in detailSet can be removed after the detail rows
    // are gone.
    ArrayList lineNumList = new ArrayList();
    for (int i = 0; i < internalRows.size(); i++) {
     detailDataSet.goToInternalRow(((Long)internalRows.get(i)).longValue());
     lineNumList.add(detailDataSet.getBigDecimal("LINE_NUM"));
     // Return-against-sale and booking modes need promotion bookkeeping; other modes just drop the
     // row.
     if (returnRadio2.isSelected()||bookingRadio.isSelected()) {
      // A PS-mode line gives its quantity back to the promotion's CUR_PS_QTY before it is deleted.
      if(detailDataSet.getString("RT_MODE").equals("PS")){
       DataRow row = new DataRow(promotionDataSet2, "PLCY_ID");
       row.setBigDecimal("PLCY_ID", detailDataSet.getBigDecimal("GROUP_ID"));
       if (promotionDataSet2.locate(row, Locate.FIRST)) {
        promotionDataSet2.setBigDecimal("CUR_PS_QTY", promotionDataSet2.getBigDecimal("CUR_PS_QTY").subtract(detailDataSet.getBigDecimal("QTY")));
       }
       detailDataSet.deleteRow();
      } else {
        // Without a source sale bill the line is first zeroed and discounts recomputed, then
        // removed and recomputed again, so promotions that depended on it are recalculated against
        // the remaining lines.
        if (masterDataSet.isNull("SL_RLB_NUM")) {
            detailDataSet.setBigDecimal("QTY", BigDecimal.ZERO);
        detailDataSet.setBigDecimal("VAL", BigDecimal.ZERO);
        detailDataSet.post();
        // Channel order matters: SP applies VIP rates before promotions, WP applies them after.
        if (channelType.equals("CM")) {
         buildProductGroups();
         applyPromotionDiscounts();
        }else if (channelType.equals("SP")) {
         buildProductGroups();
         applyVipDiscountRates(false);
         applyPromotionDiscounts();
        }else if (channelType.equals("WP")) {
         buildProductGroups();
         applyPromotionDiscounts();
         applyVipDiscountRates(false);
        }
        // The recalculation moves the cursor, so the row is found again by its internal row id
        // before deletion.
        detailDataSet.goToInternalRow(((Long)internalRows.get(i)).longValue());
        detailDataSet.deleteRow();
                    // Repricing runs only while lines remain; on an empty set there is nothing to
                    // reprice.
                    if(!detailDataSet.isEmpty()){
            resetRowPrices();
            if (channelType.equals("CM")) {
             buildProductGroups();
             applyPromotionDiscounts();
            } else if (channelType.equals("SP")) {
             buildProductGroups();
             applyVipDiscountRates(false);
             applyPromotionDiscounts();
            }else if (channelType.equals("WP")) {
             buildProductGroups();
             applyPromotionDiscounts();
                     applyVipDiscountRates(false);   
                  }
            expandPromotionLines();
        }
        }else {
            detailDataSet.deleteRow();
        }
      }
      refreshDescription();
     }else if (returnRadio.isSelected()||deliveryRadio.isSelected()||cashRadio.isSelected()) {
      detailDataSet.deleteRow();
     }
    } 
    for (Iterator iter = lineNumList.iterator(); iter.hasNext();) {
     BigDecimal p_lineNum = (BigDecimal)iter.next();
     DataRow row = new DataRow(detailSet, new String[] {"LINE_NUM"});
     row.setBigDecimal("LINE_NUM", p_lineNum);
     detailSet.first();
     // Loops because a line number can have several rows in detailSet; first() resets the search
     // start.
     while (detailSet.locate(row, Locate.FIRST)) {
      detailSet.deleteRow();
     }
    }	
    if(uidRecordSet!=null){
        DataRow row = new DataRow(uidDataSet, "PROD_UID");
      for (int i = 0; i < uidRecordSet.recordCount(); i++) {
       row.setString("PROD_UID", uidRecordSet.getRecord(i)
       .getField("PROD_UID").getString());
       // A released unique item is removed when its whole quantity goes, otherwise only the
       // released part is subtracted, e.g. 3 held minus 1 released leaves 2.
       if (uidDataSet.locate(row, Locate.FIRST)) {
        if(uidDataSet.getBigDecimal("QTY").compareTo(uidRecordSet.getRecord(i)
             .getField("QTY").getNumber())==0){
          uidDataSet.deleteRow();
        }else{
         uidDataSet.setBigDecimal("QTY",uidDataSet.getBigDecimal("QTY").subtract(uidRecordSet.getRecord(i)
             .getField("QTY").getNumber()));
         uidDataSet.post();
        }
       }
      }
    }
    recalcTotals();
    runInlets("deleteDetail");
    refreshActionStates();
    refreshCustomerDisplay();             
   }
  }
 }

 private class DeliveringAction extends AbstractAction {

  DeliveringAction() {
   super(DataModel.getDefault().getCaption("BOOK_DELIVER"), null);
   putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BOOK_DELIVER"));
  }

  /**
   * Loads a booking bill chosen by the user and fills the detail with its deliverable lines.
   */
  public void actionPerformed(ActionEvent e) {
   if (!wireWorker.isIdle())
    return;

   // Keeps the radio button and the menu item in step whichever one fired.
   if (e.getSource() == deliveryRadio) {
    deliveringRadioMenuItem.setSelected(deliveryRadio.isSelected());
   }
   else
    if (e.getSource() == deliveringRadioMenuItem) {
     deliveryRadio.setSelected(deliveringRadioMenuItem.isSelected());
    }

   RecordSet bookDtls = null;
   // The do-while(false) lets a cancelled selection leave early with break and still reach the
   // trailing refresh steps.
   do {
    VariantHolder v = new VariantHolder();

    // Selects executed, unreversed, effective booking bills of this shop that are not yet linked
    // to another booking.
    ConditionTree juncTree = new ConditionTree();
    juncTree.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode juncNode = new ConditionLeafNode("SHOP_ID",
      RecordFieldFormat.NUMBER, "=");
    juncNode.setNumber(shopId);
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("RLB_KIND", RecordFieldFormat.STRING, "=");
    juncNode.setString("B");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
    juncNode.setString("EX");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("REVERSED", RecordFieldFormat.STRING, "=");
    juncNode.setString("F");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("IS_REV", RecordFieldFormat.STRING, "=");
    juncNode.setString("F");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
    juncNode.setString("T");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("BK_RLB_NUM", RecordFieldFormat.STRING, "ISN");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    HashMap initData = new HashMap();
    initData.put("KEYPAD_ENABLED", keypadEnabled);
    initData.put("DFLT_SHOP_ID", shopId);
    initData.put("SHOP_RANGE", "S");

    RecordSet ret = RetailBillSelectDialog.select(CounterFrame.this, initData,
                                                  juncTree, false, true);
    // On cancel the frame returns to the radio of the current bill type, so delivery mode is not
    // left selected without a bill.
    if (ret == null) {
      if (billType.equals("SL")) {
        returnRadio2.doClick();
      } else if (billType.equals("RT")) {
        returnRadio.doClick();
      } else if (billType.equals("BK")) {
        bookingRadio.doClick();
      } else if (billType.equals("UB")) {
        cashRadio.doClick();
      }
      break;
    }
    String billNumStr = ret.getRecord(0).getField("RLB_NUM").
        getString();
    try {
      RetailBill local = new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(
          RetailBill.class);
      VariantHolder h = new VariantHolder();
      RecordSet	billWholeRs = new TransientRecordSet();
      RecordSet	billDetailRs = new TransientRecordSet();
      // The service fills slot 0 with the bill header and slot 4 with its detail lines; the other
      // slots are not requested.
      h.value = new RecordSet[] { billWholeRs, null, null, null, billDetailRs };
      Object[] objs = new Object[] {
        shopId, billNumStr};
      if (!local.get(objs, h, v)) {
                throw new Exception( (String) v.value);
              }
      Record masterDataRecord = ( (RecordSet[]) h.value)[0].getRecord(0);
      bookDtls = ( (RecordSet[]) h.value)[4];
      BigDecimal	shopId_ = masterDataRecord.getField("SHOP_ID").getNumber();
      String rlbKind = masterDataRecord.getField("RLB_KIND").
          getString();
      String reversed = masterDataRecord.getField("REVERSED").
          getString();
      String isRev = masterDataRecord.getField("IS_REV").getString();
      String effective = masterDataRecord.getField("EFFECTIVE").
          getString();
      BigDecimal custId = masterDataRecord.getField("CUST_ID").isNull() ? null :
          ( (RecordSet[]) h.value)[0].getRecord(0).getField("CUST_ID").getNumber();
      BigDecimal custOwnerId = masterDataRecord.getField("CUST_OWNER_ID").isNull()
          ? null : ( (RecordSet[]) h.value)[0].getRecord(0).getField(
          "CUST_OWNER_ID").getNumber();
      String cardNum = masterDataRecord.getField("CARD_NUM").isNull() ? null :
          ( (RecordSet[]) h.value)[0].getRecord(0).getField("CARD_NUM").getString();
      // The bill is rechecked against the selection rules, and anything outside them is reported
      // as an unknown bill.
      if (shopId_.compareTo(shopId) != 0
        || !rlbKind.equals("B")
          || BoolStr.getBoolean(reversed) ||
          BoolStr.getBoolean(isRev) || !BoolStr.getBoolean(effective)) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("RLB"),
                          billNumStr}));
      }
      BigDecimal ttlPayVal = masterDataRecord.getField("TTL_PAY_VAL").
          getNumber();
      advancePayVal = getEffectiveDeposit(billNumStr,ttlPayVal);

      h.value = new TransientRecordSet();
      if (!local.listDeliverable(
          objs, h, v)) {
                throw new Exception( (String) v.value);
              }
      deliverableItems = ( (RecordSet) h.value);

      masterDataSet.setString("CARD_NUM", cardNum);
      masterDataSet.setBigDecimal("CUST_ID", custId);
      masterDataSet.setBigDecimal("CUST_OWNER_ID", custOwnerId);
      if (custId != null && custOwnerId != null) {
        loadCustomer();
      }
      masterDataSet.setString("BK_RLB_NUM", billNumStr);
      masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);
      // Existing lines are discarded; the delivery replaces the whole detail.
      detailDataSet.empty();
      for (int i = 0; i < deliverableItems.recordCount(); i++) {
        Record deliverableItemMasterRec = deliverableItems.getRecord(i);
        detailDataSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(detailDataSet, deliverableItemMasterRec,
                                        true);
        detailDataSet.setBigDecimal(
            "VIP_DISC_RATE",
            deliverableItemMasterRec.getField("DISC_RATE").getNumber());
            detailDataSet.setBigDecimal("SGL_DISC_RATE",
                                        deliverableItemMasterRec.getField(
                                    "DISC_RATE").getNumber());
                detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                    deliverableItemMasterRec.getField("DISC_RATE").
                                    getNumber());
        // Line values are computed from the rates, then VAL is overwritten with the booked value
        // so the delivery keeps the amount agreed at booking.
        calculateLineValues();
        detailDataSet.setBigDecimal("VAL", deliverableItemMasterRec.getField("VAL").
                                    getNumber());
        // Seller rows of the booking are copied only for lines that have a seller, and are
        // re-keyed to the new line number.
        if (!detailDataSet.isNull("SELLER_ID")) {
            for(int j=0;j<bookDtls.recordCount();j++) {
                Record listRecord = bookDtls.getRecord(j);
                if(listRecord.getField("LINE_NUM").getNumber().compareTo(deliverableItemMasterRec.getField("LINE_NUM").getNumber())==0){
                    detailSet.insertRow(false);
                    DataSetHelper.loadRowFromRecord(detailSet,listRecord);
                            detailSet.setBigDecimal("LINE_NUM",detailDataSet.getBigDecimal("LINE_NUM"));
                    detailSet.post();
                }
            }
        }
      }
      recalcTotals();
    }
    catch (Exception ex) {
        // Clearing billNumStr marks failure so the finally block restores the radio of the current
        // bill type.
        billNumStr = null;
      throw new RuntimeException(ex.getMessage());
    }finally { 	
      if (billNumStr == null){
        if (billType.equals("SL")) {
         returnRadio2.doClick();
        } else if (billType.equals("RT")) {
            returnRadio.doClick();
           } else if (billType.equals("BK")) {
            bookingRadio.doClick();
           } else if (billType.equals("UB")) {
            cashRadio.doClick();
           }
      }
    }
   }
   while (false);
   // Delivery turns off the apply and auto-print options.
   if(deliveryRadio.isSelected()){
    applyCheckBox.setSelected(false);
    autoPrintCheckBox.setSelected(false);
   }
   runInlets("delivering");
   refreshActionStates();
   focusFirstEnabled();
 }
 }

    private class DetailDataSetNavigationListener implements
        NavigationListener {
    public void navigated(NavigationEvent e) {
        updateSettleAction();
    }
}

    private class DetailDataSetQtyColumnChangeListener extends
        ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
        recalcTotals();
    }
}

    private class DetailPriceAction extends AbstractAction {
    DetailPriceAction() {
        super(resourceBundle.getString("ACT_DETAIL_PRICE"), null);
        putValue(Action.SHORT_DESCRIPTION, resourceBundle
                .getString("ACT_B_DETAIL_PRICE"));
    }

    public void actionPerformed(ActionEvent e) {
        if (!wireWorker.isIdle()) {
            return;
        }

        Record APVR = null;

        if (masterDataSet.isNull("APVR_ID") && !approveAccess) {
            APVR = SysUserValidateDialog.validate(CounterFrame.this);
            if (APVR == null) {
                return;
            }

            VariantHolder funcRight = new VariantHolder();
            if (!SysUserPaHelper
                    .validate(
                            new BigDecimal[] { APVR.getField("USER_ID")
                                    .getNumber(),
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID") },
                            "RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, funcRight)) {
                throw new RuntimeException((String) funcRight.value);
            }
        }

        masterDataSet.setString("APV_REQD", "T");

        if (masterDataSet.isNull("APVR_ID")) {
            if (approveAccess) {
                masterDataSet.setBigDecimal("APVR_ID", (BigDecimal) Consumer
                        .getDefaultConsumer().getEnv("USER_ID"));
                masterDataSet.setString("APVR_NUM", (String) Consumer
                        .getDefaultConsumer().getEnv("USER_NUMBER"));
                masterDataSet.setString("APVR_PSWD", (String) Consumer
                        .getDefaultConsumer().getEnv("USER_PASSWORD"));
            } else {
                masterDataSet.setBigDecimal("APVR_ID", APVR.getField("USER_ID")
                        .getNumber());
                masterDataSet.setString("APVR_NUM", APVR.getField("USER_NUM")
                        .getString());
                masterDataSet.setString("APVR_PSWD", APVR
                        .getField("USER_PSWD").getString());
            }
        }

        HashMap row = new HashMap();

        row.put("UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
        row
                .put("DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
        row.put("FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
        row.put("QTY", detailDataSet.getBigDecimal("QTY"));
        row.put("VAL", detailDataSet.getBigDecimal("VAL"));

        Variant v1 = new Variant();
        Variant v2 = new Variant();

        int i = 0;
        BigDecimal maxVal = BigDecimal.ZERO;
        BigDecimal rowMaxVal = BigDecimal.ZERO;
        for (i = 0; i < detailDataSet.getRowCount(); i++) {
            detailDataSet.getVariant("UNIT_PRICE", i, v1);
            if (v1.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                detailDataSet.getVariant("FNL_PRICE", i, v1);
            }
            detailDataSet.getVariant("QTY", i, v2);
            rowMaxVal = v1.getBigDecimal().multiply(v2.getBigDecimal());
            if (i == 0) {
                maxVal = rowMaxVal;
            } else if (maxVal.compareTo(rowMaxVal) > 0) {
                maxVal = rowMaxVal;
            }
        }

        row.put("MAX_VAL", maxVal);

        if (!detailDataSet.isNull("MPR_RSN")) {
            row.put("MPR_RSN", detailDataSet.getString("MPR_RSN"));
        }

        row.put("KEYPAD_ENABLED", keypadEnabled);

        VariantHolder success = new VariantHolder();

        if (CounterPriceDialog
                .price(CounterFrame.this, null, row, adjustBase, success)) {
            if (((Boolean) success.value).booleanValue()) {
                detailDataSet.first();
                while (detailDataSet.inBounds()) {
                    boolean priceChanged = true;
                    boolean allocReqd = false;
                    if (row.get("UNIT_PRICE") != null) {
                        detailDataSet.setBigDecimal("UNIT_PRICE",
                                (BigDecimal) row.get("UNIT_PRICE"));
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                ((BigDecimal) row.get("UNIT_PRICE"))
                                        .multiply(detailDataSet
                                                .getBigDecimal("DISC_RATE")));
                    } else if (row.get("DISC_RATE") != null) {
                        detailDataSet.setBigDecimal("DISC_RATE",
                                (BigDecimal) row.get("DISC_RATE"));
                        detailDataSet.setBigDecimal("FNL_PRICE", detailDataSet
                                .getBigDecimal("UNIT_PRICE").multiply(
                                        (BigDecimal) row.get("DISC_RATE")));
                    } else if (row.get("FNL_PRICE") != null) {
                        BigDecimal fnlPrice = (BigDecimal) row.get("FNL_PRICE");
                        if (detailDataSet.getBigDecimal("UNIT_PRICE")
                                .compareTo(BigDecimal.ZERO) == 0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", fnlPrice);
                            detailDataSet.setBigDecimal("DISC_RATE",
                                    BigDecimal.ONE);
                        } else {
                            detailDataSet.setBigDecimal("DISC_RATE", fnlPrice
                                    .divide(detailDataSet
                                            .getBigDecimal("UNIT_PRICE"),
                                            detailDataSet.getColumn("DISC_RATE")
                                                    .getScale(),
                                            BigDecimal.ROUND_HALF_UP));
                        }
                        detailDataSet.setBigDecimal("FNL_PRICE",
                                (BigDecimal) row.get("FNL_PRICE"));
                    } else if (row.get("DISC_VAL") != null
                            || row.get("VAL") != null) {
                        if (row.get("DISC_VAL") != null) {
                            BigDecimal discVal = (BigDecimal) row
                                    .get("DISC_VAL");
                            row.put("VAL", detailDataSet.getBigDecimal("VAL")
                                    .subtract(discVal));
                        }
                        BigDecimal val = (BigDecimal) row.get("VAL");

                        if (detailDataSet.getBigDecimal("QTY").compareTo(
                                BigDecimal.ZERO) == 0
                                || detailDataSet.getBigDecimal("QTY")
                                        .compareTo(BigDecimal.ZERO) > 0
                                && val.compareTo(BigDecimal.ZERO) < 0
                                || detailDataSet.getBigDecimal("QTY")
                                        .compareTo(BigDecimal.ZERO) < 0
                                && val.compareTo(BigDecimal.ZERO) > 0) {
                            detailDataSet.next();
                            continue;
                        }

                        if (roundUnit != null) {
                            val = roundUnit.round(val);
                            row.put("VAL", val);
                        }
                        detailDataSet.setBigDecimal("FNL_PRICE", val
                                .divide(detailDataSet.getBigDecimal("QTY"),
                                        detailDataSet.getColumn("FNL_PRICE")
                                                .getScale(),
                                        BigDecimal.ROUND_HALF_UP));
                        if (detailDataSet.getBigDecimal("UNIT_PRICE")
                                .compareTo(BigDecimal.ZERO) == 0) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                    detailDataSet.getBigDecimal("FNL_PRICE"));
                            detailDataSet.setBigDecimal("DISC_RATE",
                                    BigDecimal.ONE);
                        } else {
                            detailDataSet.setBigDecimal("DISC_RATE",
                                    detailDataSet.getBigDecimal("FNL_PRICE")
                                            .divide(
                                                    detailDataSet
                                                            .getBigDecimal("UNIT_PRICE"),
                                                    detailDataSet.getColumn(
                                                            "DISC_RATE")
                                                            .getScale(),
                                                    BigDecimal.ROUND_HALF_UP));
                        }

                        allocReqd = true;
                    } else {
                        priceChanged = false;
                    }

                    if (priceChanged) {
                        if (detailDataSet.getBigDecimal("DISC_RATE")
                                .compareTo(BigDecimal.ONE) > 0) {
                            throw new RuntimeException(
                                    MessageFormat
                                            .format(
                                                    DataModel
                                                            .getDefault()
                                                            .getSentence(
                                                                    "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                                    DataModel
                                                            .getDefault()
                                                            .getCaption(
                                                                    "RLB_DTL.DISC_RATE"),
                                                    BigDecimal.ONE));
                        }

                        detailDataSet.setBigDecimal("ORG_UNIT_PRICE",
                                detailDataSet.getBigDecimal("UNIT_PRICE"));
                        detailDataSet.setBigDecimal("ORG_DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("ORG_FNL_PRICE",
                                detailDataSet.getBigDecimal("FNL_PRICE"));

                        detailDataSet.setBigDecimal("VIP_DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("SGL_DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));
                        detailDataSet.setBigDecimal("WHL_DISC_RATE",
                                detailDataSet.getBigDecimal("DISC_RATE"));

                        calculateLineValues();

                        if (allocReqd && priceChanged && row.get("VAL") != null) {
                            BigDecimal val = (BigDecimal) row.get("VAL");
                            if (detailDataSet.getBigDecimal("QTY").compareTo(
                                    BigDecimal.ZERO) != 0) {
                                detailDataSet.setBigDecimal("FNL_PRICE", val
                                        .divide(detailDataSet
                                                .getBigDecimal("QTY"),
                                                detailDataSet.getColumn(
                                                        "FNL_PRICE").getScale(),
                                                BigDecimal.ROUND_HALF_UP));
                            }
                            detailDataSet.setBigDecimal("VAL", val);
                        }
                    }

                    detailDataSet.setString("RT_MODE", "MP");

                    if (row.get("MPR_RSN") != null) {
                        detailDataSet.setString("MPR_RSN", (String) row
                                .get("MPR_RSN"));
                    }

                    detailDataSet.post();
                    detailDataSet.next();
                }
            } else {
                detailDataSet.setBigDecimal("UNIT_PRICE", (BigDecimal) row
                        .get("UNIT_PRICE"));
                detailDataSet.setBigDecimal("DISC_RATE", (BigDecimal) row
                        .get("DISC_RATE"));
                detailDataSet
                        .setBigDecimal("FNL_PRICE", (BigDecimal) row
                                .get("FNL_PRICE"));

                detailDataSet.setBigDecimal("ORG_UNIT_PRICE", (BigDecimal) row
                        .get("UNIT_PRICE"));
                detailDataSet.setBigDecimal("ORG_DISC_RATE", (BigDecimal) row
                        .get("DISC_RATE"));
                detailDataSet.setBigDecimal("ORG_FNL_PRICE", (BigDecimal) row
                        .get("FNL_PRICE"));

                detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet
                        .getBigDecimal("DISC_RATE"));
                detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet
                        .getBigDecimal("DISC_RATE"));
                detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet
                        .getBigDecimal("DISC_RATE"));

                detailDataSet.setString("RT_MODE", "MP");

                if (row.get("MPR_RSN") != null) {
                    detailDataSet.setString("MPR_RSN", (String) row
                            .get("MPR_RSN"));
                }

                calculateLineValues();

                BigDecimal val = (BigDecimal) row.get("VAL");

                if (val != null) {
                    if (roundUnit != null) {
                        val = roundUnit.round(val);
                    }
                    detailDataSet.setBigDecimal("VAL", val);

                    if (detailDataSet.getBigDecimal("QTY").compareTo(
                            BigDecimal.ZERO) != 0) {
                        detailDataSet.setBigDecimal("FNL_PRICE", val
                                .divide(detailDataSet.getBigDecimal("QTY"),
                                        detailDataSet.getColumn("FNL_PRICE")
                                                .getScale(),
                                        BigDecimal.ROUND_HALF_UP));
                    }

                    detailDataSet.post();
                }
            }

            recalcTotals();

            runInlets("detailPrice");

            refreshCustomerDisplay();
        }
    }
}
}
