package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class CustomerSubscribeFrame
    extends FunctionFrame
{
    private class CloseAction
        extends AbstractAction
    {
        CloseAction()
        {
            super(DataModel.getDefault().getCaption("CLOSE"));
            // The icon is loaded from the class path only at run time, so the action can be
            // created in a visual designer without that resource.
            if (!Beans.isDesignTime())
            {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                    getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Delegates to the frame's standard close handling rather than disposing the frame
            // directly.
            CustomerSubscribeFrame.this.doDefaultCloseAction();
        }
    }

    private class HomeAction
        extends AbstractAction
    {
        HomeAction()
        {
            super(DataModel.getDefault().getCaption("HOME"));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("HOME"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Switches tabs only when needed, then always puts focus on the first input of the
            // basic page.
            if (tabbedPane.getSelectedComponent() != basicPanel)
            {
                tabbedPane.setSelectedComponent(basicPanel);
            }
            rccComboBox.requestFocusInWindow();
        }
    }

    private class PrintSwitchAction
        extends AbstractAction
    {
        PrintSwitchAction()
        {
            super(DataModel.getDefault().getCaption("PRINT"));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("PRINT"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // A click on the checkbox has already flipped its state before the action runs, so it
            // is toggled here only when the action comes from elsewhere, such as a hotkey.
            // Toggling it again would undo the click.
            if (event.getSource() != printCheckBox)
                printCheckBox.setSelected(!printCheckBox.isSelected());
            focusProductInput();
        }
    }

    private class ReprintLastAction
        extends AbstractAction
    {
        ReprintLastAction()
        {
            super(DataModel.getDefault().getCaption("REPRINT_LAST"));
            if (!Beans.isDesignTime())
            {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                    getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/reprintLast.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("REPRINT_LAST"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Ignored while a server call is running, so two loads cannot overlap. If no document
            // has been saved yet, the last document number is still null.
            if (!wireWorker.isIdle())
                return;
            loadOrder(lastDocNumber);
        }
    }

    private class ResetAction
        extends AbstractAction
    {
        ResetAction()
        {
            super(DataModel.getDefault().getCaption("RESET"));
            putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                getClassLoader().getResource(
                "com/jalratro/crosslink/retail/counter/client/resources/buttons/reset.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("RESET"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Ignored while a server call is running, so the data is not cleared under a request
            // that is in progress.
            if (!wireWorker.isIdle())
                return;
            // Anything but an explicit Yes, including closing the dialog, keeps the current data.
            if (JOptionPane.showConfirmDialog(CustomerSubscribeFrame.this,
                resources.getString("MSG_RESET_PROMPT"),
                CustomerSubscribeFrame.this.getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) !=
                JOptionPane.YES_OPTION)
                return;
            clearData();
        }
    }

    private class DetailDeleteAction
        extends AbstractAction
    {
        DetailDeleteAction()
        {
            super(DataModel.getDefault().getCaption("DELETE_LINE"));
            if (!Beans.isDesignTime())
            {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                    getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            // The tooltip uses the general DELETE caption, while the button text uses DELETE_LINE.
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Deletes only the current row of the detail table. The actions are then refreshed,
            // because the number of rows decides which actions stay enabled.
            if (!wireWorker.isIdle())
                return;
            detailDataSet.deleteRow();
            refreshActions();
            focusProductInput();
        }
    }

    private class DetailClearAction
        extends AbstractAction
    {
        DetailClearAction()
        {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"));
            if (!Beans.isDesignTime())
            {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                    getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event)
        {
            // Removes every detail line with no confirmation, then refreshes the actions for the
            // now empty table.
            detailDataSet.deleteAllRows();
            refreshActions();
            focusProductInput();
        }
    }

    private DetailPriceAction detailPriceAction = new DetailPriceAction();
    private CloseAction closeAction = new CloseAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private ReprintAction reprintAction = new ReprintAction();
    private ReprintLastAction reprintLastAction = new ReprintLastAction();
    private HomeAction homeAction = new HomeAction();
    private ResetAction resetAction = new ResetAction();
    private ReadCardAction readCardAction = new ReadCardAction();
    private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
    private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
    private DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
    private DetailClearAction detailClearAction = new DetailClearAction();
    private HelpAction helpAction = new HelpAction();
    private RemarkAction remarkAction = new RemarkAction();
    private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
    private CustomerSubscribeFrame.PrintSwitchAction printSwitchAction = new
        CustomerSubscribeFrame.PrintSwitchAction();
    private CustomerSubscribeFrame.HintSwitchAction hintSwitchAction = new
        CustomerSubscribeFrame.HintSwitchAction();
    private CustomerSubscribeFrame.PaySwitchAction paySwitchAction = new
        CustomerSubscribeFrame.PaySwitchAction();
    private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();
    private JPanel detailPanel;
    private JLabel shopNumLabel;
    private JTextField shopNumField;
    private JLabel shopNameLabel;
    private JTextField shopNameField;
    private JLabel counterNumLabel;
    private JdbTextField counterNumField;
    private JdbButton counterNumButton;
    private JLabel counterNameLabel;
    private JdbTextField counterNameField;
    private JPanel counterNumPanel;
    private JLabel confirmLabel;
    private JdbTextField fsclDateField;
    private JLabel fsclDateLabel;
    private JLabel productLabel;
    private JCheckBox hintCheckBox;
    private JPanel hintPanel;
    private JLabel hotKeyLabel;
    private JLabel actionHintLabel;
    private JPanel promptFillerPanel;
    private JPanel remarkPanel;
    private JdbTextField remarksField;
    private JPanel buttonPanel;
    private JPanel bottomPanel;
    private JButton readCustomerButton;
    private JButton clearCustomerButton;
    private JButton resetButton;
    private JButton executeButton;
    private JButton reprintButton;
    private JButton payButton;
    private JPanel toolBarSpacerPanel;
    private JCheckBox printCheckBox;
    private JCheckBox payCheckBox;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel bottomPanel2;
    private JPanel basicPanel;
    private JdbLabel rccLabel;
    private JdbComboBox rccComboBox;
    private JdbDatePicker reqdDatePicker;
    private JLabel reqdDateLabel;
    private JdbDatePicker datePicker;
    private JLabel expdDateLabel;
    private JdbComboBox allocInvdComboBox;
    private JLabel allocInvdLabel;
    private JdbComboBox delivWayComboBox;
    private JLabel delivWayLabel;
    private JLabel rtnWayLabel;
    private JdbComboBox rtnWayComboBox;
    private JdbComboBox enableCombo;
    private JLabel freePstgLabel;
    private JdbTextField fchShopNameField;
    private JLabel fchShopNameLabel;
    private JdbButton fchShopNumButton;
    private JdbTextField custNumField2;
    private JPanel fchShopNumPanel;
    private JLabel custLabel;
    private JdbTextField fwdrNameField;
    private JLabel fwdrNameLabel;
    private JdbButton fwdrNumButton;
    private JdbTextField fwdrNumField;
    private JPanel fwdrNumPanel;
    private JLabel fwdrLabel;
    private JLabel civTitleLabel;
    private JdbTextField civTitleField;
    private JLabel civCntLabel;
    private JdbTextField civCntField;
    private JdbLabel civReqdLabel;
    private JdbComboBox civReqdComboBox;
    private JLabel freightLabel;
    private JdbTextField freightField;
    private JLabel stlWayLabel;
    private JdbComboBox stlWayComboBox;
    private JdbLabel custIdLabel;
    private JdbTextField custNumField;
    private JdbLabel custNameLabel;
    private JdbTextField custNameField;
    private JdbTextField cardNumField;
    private JLabel cardNumLabel;
    private JLabel pntAvlLabel;
    private JdbTextField pntAvlField;
    private JdbTextField custAddrField;
    private JdbLabel custAddrLabel;
    private JPanel custAddrPanel;
    private JdbButton custAddrButton;
    private JdbTextField custPstdField;
    private JdbLabel custPstdLabel;
    private JdbLabel custPvnLabel;
    private JdbTextField custPvnField;
    private JdbLabel custCtyLabel;
    private JdbTextField custCtyField;
    private JdbLabel custDistLabel;
    private JdbTextField custDistField;
    private JdbTextField custTelNumField;
    private JdbLabel custTelLabel;
    private JdbTextField custMblNumField;
    private JdbLabel custMblLabel;
    private JdbTextField custComField;
    private JdbLabel custComLabel;

    private JPanel fillerPanel;
    private JPanel detailPanel2;
    private JPanel detailBottomPanel;
    private JPanel lineCountPanel;
    private JLabel countLabel;
    private JLabel lineCountLabel;
    private JToolBar detailToolBar;
    private JButton detailDeleteButton;
    private JButton actionButton;
    private TableScrollPane detailTableScrollPane;
    private JPanel buttonPanel2;
    private JdbTable detailTable;
    private JTabbedPane tabbedPane;
    private JdbLabel infoLabel;
    private JLabel ttlValLabel;
    private JdbLabel qtySumLabel;
    private JLabel ttlQtyLabel;
    private JPanel inputPanel;
    private JPanel productInputPanel;
    private JButton prodCodeInputButton;
    private JTextField prodCodeField;
    private JdbButton sellerNumButton;
    private JdbTextField sellerNumField;
    private JLabel sellerLabel;
    private JPanel sellerPanel;
    private JdbTextField sellerNameField;
    private JCheckBox lockedCheckBox;
    private StorageDataSet detailDataSet;

    private StorageDataSet extraDataSet;
    private StorageDataSet cardSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet brandDataSet;
    private StorageDataSet masterDataSet;
    private StorageDataSet civSet;
    private StorageDataSet delivWayDataSet;
    private StorageDataSet stlWayDataSet;
    private StorageDataSet rccDataSet;
    private StorageDataSet codeDataSet;
    private StorageDataSet codeSet;
    private StorageDataSet payModeDataSet;
    private StorageDataSet sellerDataSet;
    private KeypadPanel keypadPanel;
    private BigDecimal unitId;
    private BigDecimal shopId;
    private String shopNum;
    private String shopName;
    private String custType;
    private String defaultBrandId = null;
    private String brandId = null;
    private boolean brandCheckEnabled = false;
    private String channelCode = "";
    private String brandMode = "";
    private boolean initialLoad = true;
    private Record fwdrRecord = null;
    private Record unitRecord = null;
    private Record cardRecord = null;
    private Record sellerRecord = null;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private Record prodRecord = null;
    private Record counterRecord = null;
    private Record custRecord;
    private ActionListener actionListener = null;
    private String lastDocNumber = null;
    private Date fiscalDate;
    private Date fiscalDate2;
    private Date currentFiscalDate;
    private String counterFiscalDateAllowed;
    private String lookupKey = "";
    private String cardNum;
    private String cardPswd;
    private boolean customerReadEnabled = false;
    private boolean depositAccepted = false;
    private String pointEncashFormula;
    private String bspDateScopeFormula;
    private String customerNum;
    private boolean editable = true;
    private boolean allowNew = true;
    private boolean allowExisting = true;
    private String priceMode = "U";
    private String vipDiscountFormula;
    private String[] priceKeyFields = null;
    private PatternedCodeTable priceTable = null;
    private String progressiveDiscountFormula;
    private String[] discountKeyFields = null;
    private PatternedCodeTable discountTable = null;
    private RecordSet recordSet = null;

    private String extGradeCodes;
    private RecordSet payModeRecords;
    private boolean roundingEnabled = false;
    private RecordFormat metaFormat = new RecordFormat("@");
    private String shortcutConfig;
    /**
     * Maps action names to their configured keystrokes. It is filled from the hotkey parameter
     * when the shortcut hints are built.
     */
    private HashMap<String, KeyStroke> keyStrokeMap = new HashMap();
    private HashMap<String, Action> actionMap = new HashMap();
    private String pendingKey;
    private boolean keypadEnabled = false;
    private String keypadFormula;
    private boolean canSubscribe = false;
    private boolean canApprove = false;
    private boolean keypadWasEnabled = false;
    private CashDrawer cashDrawer = null;
    private BigDecimal minDiscountRate = null;
    private boolean allowNegativeQty = false;
    private RoundUnit roundUnit = null;
    private String detailRoundRule;
    private PriceValue priceValue;
    private String checkboxSettings = "";
    private boolean fillingFromCard = false;
    private BigDecimal unitPrice = null;
    private String pendingCardNum;
    private String phonePattern = "";
    private String pendingText = "";
    private boolean addressEditingDisabled = false;
    private String ownerCode;
    private boolean sellerRequired = true;
    private HashMap<DataSetAware, Boolean> awareComponentMap = new HashMap();
    private static ResourceBundle resources =
        ResourceBundle.getBundle(CustomerSubscribeFrame.class.getPackage().getName() +
                                 ".Res");



    /**
     * Computes the current detail row's value as final price times quantity and commits the row.
     * For example, FNL_PRICE 12.50 and QTY 3 give VAL 37.50 before rounding. Both fields must be
     * non-null, or the multiply fails.
     */
    private void calcLineValue()
    {
        BigDecimal qty = detailDataSet.getBigDecimal("QTY");
        BigDecimal val = detailDataSet.getBigDecimal("FNL_PRICE").multiply(qty);
        // Rounding applies only when a round unit is configured; otherwise the exact product is
        // stored.
        if (roundUnit != null)
            val = roundUnit.round(val);
        detailDataSet.setBigDecimal("VAL", val);
        // Posts the edit so the row is committed and totals bound to the data set see the new
        // value.
        detailDataSet.post();
    }


    /**
     * Moves focus to the product code field only while the detail tab is showing, so focus never
     * goes to a component on a hidden tab.
     */
    private void focusProductInput()
    {
        if (tabbedPane.getSelectedComponent() == detailPanel2)
            prodCodeField.requestFocusInWindow();
    }

    /**
     * Construct the frame
     */
    public CustomerSubscribeFrame()
    {
        // Sets the origin and a starting size; pack() further down replaces the size with the
        // layout's preferred size, so only the position is sure to survive.
        setBounds(0, 0, 800, 600);
        try
        {
            // A failure while building the UI is only printed, and construction goes on, so fields
            // that buildUi() never set may still be null below.
            buildUi();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if (!Beans.isDesignTime())
        {
            // Parameters are read only at run time, so the frame can still be built in a visual
            // designer where no system parameters can be reached.
            shortcutConfig = SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_HOT_KEYS");
            buildShortcutHints();
            bindKeyActions();
            pendingKey = SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_HIDDEN_AREA");
            // The hidden-area parameter is a list of codes split on ";". Codes are matched
            // ignoring case, and any code other than MAIN_TBL or DTL_TLB is ignored, so an empty
            // entry hides nothing.
            String[] ha = pendingKey.split(";");
            for (String v: ha)
            {
                if (v.equalsIgnoreCase("MAIN_TBL"))
                    toolBar.setVisible(false);
                else
                if (v.equalsIgnoreCase("DTL_TLB"))
                    detailToolBar.setVisible(false);
            }

            keypadEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_KEYPAD_ENABLED"));
            keypadFormula = SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_KEYPAD_FORMULA");
            // The keypad turns on only when it is enabled and a layout formula is also given. It
            // then takes the place of the hint area, so the hint switch is disabled, unchecked and
            // hidden, which keeps the hotkey hints from reappearing.
            if (keypadEnabled && keypadFormula.length() > 0)
            {
                hintSwitchAction.setEnabled(false);
                hintCheckBox.setSelected(false);
                hintCheckBox.setVisible(false);
                hintPanel.setVisible(false);
                keypadPanel.build(keypadFormula);
            }
            else
            {
                // With no formula, the flag is forced back to false so later code can rely on
                // keypadEnabled alone to mean that a keypad was built.
                keypadEnabled = false;
                keypadPanel.setVisible(false);
            }
        }

        // Runs after the toolbars and the keypad or hint area have been shown or hidden, so the
        // preferred size reflects only the parts that stay visible.
        pack();

        // Execute starts disabled, so a document cannot be submitted before a customer or any
        // lines have been entered.
        executeAction.setEnabled(false);

        UIHelper.enableHyperlink(custIdLabel, true);
    }



}
