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
import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.assistant.client.CounterPriceDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.AreaInputDialog;
import com.jalratro.workbench.client.FieldInputDialog;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.device.CashDrawerFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.ElementList;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The state lives in fields shared by the many inner listener and action classes below. Most of
 * them write masterDataSet or detailDataSet directly and then call refreshActions, so the toolbar
 * actions and the line count follow the data. Work that calls the server in the background goes
 * through the single wireWorker; actions that start such work first return when it is not idle.
 */
public class CustomerSubscribeFrame
    extends FunctionFrame
{
    /**
     * Toolbar close command. It goes through doDefaultCloseAction, so the closing handler in
     * ThisInternalFrameListener still decides whether to ask and whether to dispose.
     */
    private class CloseAction
        extends AbstractAction
    {
        CloseAction()
        {
            super(DataModel.getDefault().getCaption("CLOSE"));
            // Beans.isDesignTime() is false at run time, so the icon is attached only then; in a
            // GUI designer the action keeps just its caption.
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
            // With DO_NOTHING_ON_CLOSE set in buildUi, this only fires the closing event; the
            // frame stays open unless the listener disposes it.
            CustomerSubscribeFrame.this.doDefaultCloseAction();
        }
    }

    /**
     * A double-click on the customer number field opens the personnel record of the order's
     * customer. Nothing happens without a master row or while CUST_ID is null, so an empty order
     * never reaches showByKey.
     */
    private class CustNumMouseListener
            extends MouseAdapter {
        public void mouseClicked(MouseEvent ev) {
            if (ev.getClickCount() >= 2) {
                if (masterDataSet.getRowCount() > 0 &&
                        !masterDataSet.isNull("CUST_ID")) {
                    // The key is the pair CUST_ID and CUST_OWNER_ID, the same pair that
                    // loadCustomer sends to the Customer service; both come from the card, the
                    // customer dialog or a loaded order.
                    SysPersonnelHelper.showByKey(CustomerSubscribeFrame.this, "CU",
                                                                             new Object[] {
                                                                             masterDataSet.getBigDecimal("CUST_ID"),
                                                                             masterDataSet.getBigDecimal(
                                                                             "CUST_OWNER_ID")});
                }
            }
        }
    }

    /**
     * Called on every tab switch. It moves focus to the product code field, but only when the
     * detail tab is the one selected (see focusProductInput), and does nothing at all while
     * fillingFromCard is set.
     */
    private class DataPaneChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent ev) {
            if (fillingFromCard) {
                return;
            }

            focusProductInput();
        }
    }

    /**
     * Hot-key action that brings the basic tab forward and puts focus on the retail circle combo,
     * the first field that validateRow insists on.
     */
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
            if (tabbedPane.getSelectedComponent() != basicPanel)
            {
                tabbedPane.setSelectedComponent(basicPanel);
            }
            // Focus is requested even when the basic tab was already showing, so the key always
            // lands the user on the circle combo.
            rccComboBox.requestFocusInWindow();
        }
    }

    /**
     * Custom editor for CUST_ADDR, reached through custAddrButton because the column is custom
     * editable. It edits all five address columns at once in the shared AddressEditor dialog and
     * writes every one of them back to the row.
     */
    private class MasterDataSetAddressColumnCustAddrEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // Each pair links a master column to the key the address editor uses, with ':' inside
            // a pair and ';' between pairs. getAddress and setAddress both read this same string,
            // so another address column needs just one more pair here.
            String link = "CUST_PSTD:POSTCODE;CUST_PVN:PROVINCE;CUST_CTY:CITY"
                    + ";CUST_DIST:DISTRICT;CUST_ADDR:ADDRESS";

            HashMap<String, String> map;

            // A null map means the dialog was cancelled; returning null from customEdit then
            // leaves the edited column as it was.
            if ((map = AddressEditor.defaultEditor.edit(
                    CustomerSubscribeFrame.this, "CUO.CUST_ADDR", AddressEditor
                            .getAddress(dataSet, link))) != null) {
                // All five columns are written here, before the framework stores the returned
                // value for the edited column.
                AddressEditor.setAddress(dataSet, link, map);

                Variant value = new Variant();

                // setAddress has already stored every address column, so the returned value
                // repeats what the row now holds for the edited column; the framework's own write
                // then stores that same text.
                value.setString(dataSet.getString(column.getColumnName()));

                return value;
            }

            return null;
        }
    }

    /**
     * 卡号码列改变监听器
     *
     */
    private class MasterDataSetCardNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Checks a new card number against the Card service. When the card is usable and its
         * CARD_STATUS is "A", it copies the card holder's CUST_ID, owner id, number and name into
         * the master row. An empty string becomes an assigned null. Every failure is rethrown as a
         * DataAwareException that names custNumField, so the value is refused.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Returns at once while fillingFromCard is set, as during clearData, when many columns
            // are written in bulk.
            if (fillingFromCard) {
                return;
            }

            // An empty number clears the card instead of looking it up; the customer columns are
            // left as they were.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
            } else {
                // A fresh remote stub is built on each validation from the default consumer's
                // session.
                Card card = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Card.class);

                VariantHolder rs = new VariantHolder();

                // rs starts as an empty TransientRecordSet; record 0 of the set it holds
                // afterwards is read as the card.
                rs.value = new TransientRecordSet();

                String cardNum = newValue.getString();

                VariantHolder errMsg = new VariantHolder();

                try {
                    // checkUsable reports failure by returning false, with the reason in errMsg;
                    // that text becomes the exception message, which the catch below wraps.
                    if (!card.checkUsable(cardNum, rs, errMsg)) {
                        throw new Exception((String) errMsg.value);
                    }

                    // cardRecord is a field only for the length of this call; the finally below
                    // always clears it again.
                    cardRecord = ((RecordSet) rs.value).getRecord(0);

                    /** 卡检测，仅能对状态为启用的卡操作 */
                    if (!cardRecord.getField("CARD_STATUS").getString()
                            .equals("A")) {
                        // A card in any other status is refused: the record is dropped and the
                        // value nulled before the exception, which the outer catch wraps like any
                        // other failure.
                        cardRecord = null;

                        newValue.setNull(Variant.ASSIGNED_NULL);

                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_OBJECT_IS_NOT_VALID"), DataModel
                                .getDefault().getCaption("CARD"), cardNum));
                    }

                    // The flag is raised while the customer columns are copied, so listeners that
                    // check fillingFromCard, such as the master edit listener, stay quiet. The
                    // finally lowers it again even if one of the writes throws.
                    fillingFromCard = true;

                    try {
                        // CUST_ID and CUST_OWNER_ID are the pair that loadCustomer and the
                        // double-click on the customer number both use.
                        dataSet.setBigDecimal("CUST_ID",
                                cardRecord.getField("CUST_ID").getNumber());
                        dataSet.setBigDecimal("CUST_OWNER_ID", cardRecord
                                .getField("OWNER_ID").getNumber());
                        dataSet.setString("CUST_NUM", cardRecord.getField(
                                "CUST_NUM").getString());
                        dataSet.setString("CUST_NAME", cardRecord.getField(
                                "CUST_NAME").getString());
                    } finally {
                        fillingFromCard = false;
                    }

                } catch (Exception e) {
                    // Service errors and the status check both come out as INVALID_VALUE, tied to
                    // this column and to custNumField as the component to show.
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            e.getMessage(), column, custNumField);
                } finally {
                    // Whether or not the check passed, no card record is kept past one validation.
                    cardRecord = null;
                }
            }
        }
    }

    /**
     * 免费配送改变监听器
     *
     */
    private class MasterDataSetColumnFreePstgChangeListener extends
            ColumnChangeAdapter {
        /**
         * Runs after FREE_PSTG has changed. When the new code is "T", FREIGHT is cleared; the
         * freight field is then editable only when the code is not "T" and the master data set
         * allows updates. validateRow applies the same rule when the row is posted.
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            boolean value = !newValue.isNull() && newValue.getString().equals("T");

            if (value) {
                // Clearing here matches validateRow, which drops FREIGHT on post whenever
                // FREE_PSTG is "T" and demands a freight amount otherwise.
                dataSet.setAssignedNull("FREIGHT");
            }

            // masterDataSet.isEnableUpdate() is also checked, so a data set that can't be updated
            // keeps the field read-only even when freight is charged.
            freightField.setEditable(masterDataSet.isEnableUpdate() && !value);
        }
    }

    /**
     * Resolves a typed counter number through the Shop service and fills COUNTER_ID, COUNTER_NAME
     * and OWNER_ID, also setting brandId and sellerRequired from the counter. A counter picked in
     * MallCounterSelectDialog is left in counterRecord, so the number the picker returns is
     * accepted without a second server call.
     */
    private class MasterDataSetCounterNumColumnChangeListener extends
    ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
            throws Exception {

        // An empty number clears the counter columns and the cached record. brandId is reset, so
        // brand lookups fall back to defaultBrandId.
        if (newValue.getString().length() == 0) {
            newValue.setNull(Variant.ASSIGNED_NULL);

            dataSet.setAssignedNull("COUNTER_ID");
            dataSet.setAssignedNull("COUNTER_NAME");

            brandId = null;
            counterRecord = null;
        } else {
            // The cached record is reused only when its SHOP_NUM equals the new value; any other
            // number is fetched from the server.
            if (counterRecord == null
                    || !counterRecord.getField("SHOP_NUM").getString().equals(
                            newValue.getString())) {
                Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Shop.class);

                VariantHolder rs = new VariantHolder();

                // Shop.get fills an array of record sets. Only slot 0 is prepared and read here;
                // the other slots go in as null.
                rs.value = new RecordSet[] { new TransientRecordSet(), null,
                        null, null };

                VariantHolder errMsg = new VariantHolder();

                // The lookup key is the counter number together with unitId, the owner id that
                // loadSubscribeSettings takes from the OWNER_ID environment value.
                Object[] params = new Object[] { newValue.getString(), unitId }; 

                try {
                    // A false return carries the reason in errMsg, which is rethrown and wrapped
                    // below.
                    if (!shop.get(params, rs, errMsg)) {
                        throw new Exception((String) errMsg.value);
                    }

                    counterRecord = ((RecordSet[]) rs.value)[0].getRecord(0);

                } catch (Exception e) {
                    // Lookup failures are reported against this column, with no component given
                    // for focus.
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            e.getMessage(), column);
                }
            }

            // A counter whose PARN_SHOP_ID differs from this desk's shopId is not accepted. The
            // user gets a message instead of an exception, and the counter id, number and name are
            // reset in the row.
            if (counterRecord.getField("PARN_SHOP_ID").getNumber().compareTo(
                    shopId) != 0) {
                JOptionPane
                        .showMessageDialog(
                                CustomerSubscribeFrame.this,
                                resourceBundle
                                        .getString("MSG_COUNTER_IS_NOT_BELONG_TO_SHOP"),
                                CustomerSubscribeFrame.this.getTitle(),
                                JOptionPane.INFORMATION_MESSAGE);

                dataSet.setBigDecimal("COUNTER_ID", null);
                dataSet.setString("COUNTER_NUM", "");
                dataSet.setString("COUNTER_NAME", "");

                // A rejected counter leaves no brand behind, so brand lookups use defaultBrandId.
                brandId = null;
            } else {
                // OWNER_ID and COUNTER_ID set here are what refreshPrice and applyUnitPrices use
                // for price lookups when custType is "ML".
                dataSet.setBigDecimal("COUNTER_ID", counterRecord.getField(
                        "SHOP_ID").getNumber());
                dataSet.setString("COUNTER_NAME", counterRecord.getField(
                        "SHOP_NAME").getString());
                dataSet.setBigDecimal("OWNER_ID", counterRecord.getField(
                        "OWNER_ID").getNumber());

                // brandId replaces defaultBrandId in applyDiscountRates, loadCustomer and the
                // brand list that ExecuteAction builds.
                brandId = counterRecord.getField("BRAND_ID").getString();
            }

            // This runs after both branches above, so the counter's SV_ENABLED replaces the
            // shop-level sellerRequired even when the counter was refused.
            sellerRequired = BoolStr.getBoolean(counterRecord
                    .getField("SV_ENABLED").getString());
        }
    }
}

    /**
     * Opens the counter picker for counters of this shop whose SHOP_STATUS is "A". The chosen
     * record is cached in counterRecord and its SHOP_NUM is returned, so the change listener above
     * finds the record already loaded and skips the server call.
     */
    private class MasterDataSetCounterNumColumnCustomEditListener implements
    ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
        // The tree has a single leaf as its root, so the status filter is the only condition
        // passed to the picker.
        ConditionTree conditionTree = new ConditionTree();

        ConditionLeafNode node = new ConditionLeafNode("SHOP_STATUS", RecordFieldFormat.STRING, "=");
        node.setString("A");
        conditionTree.setRoot(node);

        HashMap<String, Object> sysVars = new HashMap<String, Object>();
		
        // The desk's keypad flag is passed to the dialog through the variable map, in the same way
        // the other dialogs here receive KEYPAD_ENABLED.
        sysVars.put("KEYPAD_ENABLED", keypadEnabled);
		
        RecordSet recordSet;
		
        // The picker is limited to shopId. A null result means the user cancelled, and returning
        // null leaves the column unchanged.
        if ((recordSet = MallCounterSelectDialog
                .select(CustomerSubscribeFrame.this, sysVars, shopId,
                        conditionTree, false, true)) != null) {
            counterRecord = recordSet.getRecord(0);

            Variant value = new Variant(Variant.STRING);

            value.setString(counterRecord.getField("SHOP_NUM").getString());

            return value;
        }

        return null;
    }
}

    /**
     * 客户手机号码改变监听器
     *
     */
    private class MasterDataSetCustMblNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Validates CUST_MBL_NUM against the regular expression held in pendingText, which
         * loadSubscribeSettings reads from MOBILE_PHONE_NUMBER_MATCHING_RULE. Empty input, an
         * empty rule or a set fillingFromCard skips the check. A mismatch throws a
         * DataSetException, and the framework then refuses the value.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (fillingFromCard || newValue.getString().length() == 0
                    || pendingText.length() == 0) {
                return;
            }

            // matches() requires the whole number to fit, not just a part of it: with a rule of
            // 1\d{10}, an eleven-digit number starting with 1 passes, but the same number followed
            // by a space fails. The pattern is compiled again on each validation.
            if (!java.util.regex.Pattern.compile(pendingText)
                    .matcher(newValue.getString()).matches()) {
                throw new DataSetException(DataModel.getDefault().getSentence(
                        "MSG_INVALID_MOBILE_NUMBER"));
            }
        }
    }

    /**
     * 客户电话号码改改变监听器
     *
     */
    private class MasterDataSetCustTelNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Same check as the mobile number, for CUST_TEL_NUM against phonePattern, which comes from
         * TELEPHONE_NUMBER_MATCHING_RULE. Blank input, a blank rule or fillingFromCard skips it,
         * and only a whole-string match is accepted.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (fillingFromCard || newValue.getString().length() == 0
                    || phonePattern.length() == 0) {
                return;
            }

            if (!java.util.regex.Pattern.compile(phonePattern)
                    .matcher(newValue.getString()).matches()) {
                throw new DataSetException(DataModel.getDefault().getSentence(
                        "MSG_INVALID_PHONE_NUMBER"));
            }
        }
    }

    /**
     * 配送方式改变监听器
     *
     */
    private class MasterDataSetDelivWayColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Runs after DELIV_WAY changes. For the code "S", free postage is forced to "T" and the
         * pickup shop field and its picker are enabled. Any other code clears FCH_SHOP_NUM and
         * disables them. The FREE_PSTG combo stays enabled only for codes other than "S".
         */
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            boolean value = !newValue.isNull() && newValue.getString().equals("S");

            if (value) {
                // Writing FREE_PSTG runs MasterDataSetColumnFreePstgChangeListener, which clears
                // FREIGHT and makes the freight field read-only.
                dataSet.setString("FREE_PSTG", "T");
            } else {
                // The null check avoids a write when FCH_SHOP_NUM is already empty.
                if (!dataSet.isNull("FCH_SHOP_NUM")) {
                    dataSet.setAssignedNull("FCH_SHOP_NUM");
                }
            }

            // The pickup label takes the same colour as the other highlighted labels only while
            // "S" is chosen, and returns to the default colour otherwise.
            custLabel.setForeground(value ? SystemColor.activeCaption : null);
            custNumField2.setEditable(value);
            fchShopNumButton.setEnabled(value);
            enableCombo.setEnabled(!value);
        }
    }

    /**
     * Runs validateRow before a master row is added or updated, and refreshes the actions when
     * editing starts. All three callbacks return at once while fillingFromCard is set, so
     * clearData and fillMaster can rebuild the row without being checked half-way.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
            if (fillingFromCard) {
                return;
            }

            // Throwing from adding refuses the new row, so a failed validateRow keeps the insert
            // pending.
            validateRow(dataSet, row);
        }

        @Override
        public void modifying(DataSet dataSet) {
            if (fillingFromCard) {
                return;
            }

            // A change to the master row can change which actions are allowed, for example
            // clear-customer, which depends on CUST_ID.
            CustomerSubscribeFrame.this.refreshActions();
        }

        @Override
        public void updating(DataSet dataSet, ReadWriteRow newRow,
                ReadRow oldRow) throws Exception {
            if (fillingFromCard) {
                return;
            }

            // Every update of the master row goes through the same checks as an add, including the
            // mandatory highlightFields.
            validateRow(dataSet, newRow);
        }
    }

    /**
     * 提货门店编号监听器
     *
     */

    private class MasterDataSetFchShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Resolves a pickup shop number. It first requires a retail circle, then looks up the unit
         * of type "SM;SS" under the order's UNIT_ID, and finally checks that the unit appears
         * among the shops of the selected retail circle. Only then are FCH_UNIT_ID, FCH_SHOP_ID
         * and FCH_SHOP_NAME filled.
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Without RCC_ID there is no circle to check against, so focus moves to the combo and
            // a required-column error is raised before any lookup.
            if (dataSet.getString("RCC_ID").length() == 0) {
                rccComboBox.requestFocusInWindow();

                throw new ColumnRequiredException(
                        dataSet.getColumn("RCC_ID"), rccComboBox);
            }

            // An empty number clears the pickup unit, id and name together, so no partial pickup
            // data stays in the row.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("FCH_UNIT_ID");
                dataSet.setAssignedNull("FCH_SHOP_ID");
                dataSet.setAssignedNull("FCH_SHOP_NAME");
            } else {
                try {
                    VariantHolder errMsg = new VariantHolder();

                    // unitRecord may already hold the unit picked in the custom edit dialog; the
                    // server is asked only when it is missing or its UNIT_NUM differs from the new
                    // value.
                    if (unitRecord == null
                            || !unitRecord.getField("UNIT_NUM").getString()
                                    .equals(newValue.getString())) {
                        VariantHolder rs = new VariantHolder();

                        rs.value = new TransientRecordSet();

                        if (!SysUnitHelper.get(dataSet
                                .getBigDecimal("UNIT_ID"),
                                newValue.toString(), "SM;SS", true,
                                CustomerSubscribeFrame.this, rs, errMsg)) {
                            throw new Exception((String) errMsg.value);
                        }

                        unitRecord = ((RecordSet) rs.value).getRecord(0);

                        // The value is replaced by the server's UNIT_NUM, so the stored number
                        // takes the server's form of the code rather than the typed one.
                        newValue.setString(unitRecord.getField("UNIT_NUM")
                                .getString());
                    }

                    // The retail circle is fetched again on every validation; slot 1 of its result
                    // lists the shops that belong to the circle.
                    RetailCircle retailCircle = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet[] { null,
                            new TransientRecordSet(), null };

                    // RCC_ID is read as a string from the row and passed directly as the circle's
                    // key.
                    if (!retailCircle.get(dataSet.getString("RCC_ID"), rs,
                            errMsg)) {
                        throw new Exception((String) errMsg.value);
                    }

                    RecordSet r = ((RecordSet[]) rs.value)[1];

                    // The shop number is searched in slot 1, passing 32 as the locate option, the
                    // same value used when retail circles are filtered in loadSubscribeSettings.
                    int index = r.locate(0, "SHOP_NUM", newValue.getString(),
                            32);

                    if (index >= 0) {
                        // FCH_UNIT_ID takes the OWNER_ID of the matching circle shop, while
                        // FCH_SHOP_ID and FCH_SHOP_NAME come from the unit record below.
                        dataSet.setBigDecimal("FCH_UNIT_ID", r.getRecord(index)
                                .getField("OWNER_ID").getNumber());
                    } else {
                        // 提货门店不属于该零售圈
                        unitRecord = null;

                        // Before the exception is thrown, the cached unit is dropped and the value
                        // is set back to the column's current number.
                        newValue.setString(dataSet.getString("FCH_SHOP_NUM"));

                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"), DataModel
                                .getDefault().getCaption("FCH_SHOP.FCH_SHOP_NUM"),
                                newValue.getString()));
                    }

                    // These writes happen only after the circle check has passed, so a shop
                    // outside the circle never reaches the row.
                    dataSet.setBigDecimal("FCH_SHOP_ID", unitRecord.getField(
                            "UNIT_ID").getNumber());
                    dataSet.setString("FCH_SHOP_NAME", unitRecord.getField(
                            "UNIT_NAME").getString());
                } catch (Exception e) {
                    // Any failure, from the unit lookup, the circle lookup or the membership test,
                    // is tied to this column, with shopNumField given as the component.
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            e.getMessage(), column, shopNumField);
                }

                // Cleared after a successful fill, so the next number entered is looked up on the
                // server again.
                unitRecord = null;
            }
        }
    }

    /**
     * Requires a retail circle just like the validation, then opens the unit picker for units of
     * type "SM;SS" under the order's UNIT_ID. The context name passed in depends on whether a new
     * row is being edited. The picked unit is cached in unitRecord for the change listener.
     */
    private class MasterDataSetFchShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.getString("RCC_ID").length() == 0) {
                rccComboBox.requestFocusInWindow();

                throw new ColumnRequiredException(
                        dataSet.getColumn("RCC_ID"), rccComboBox);
            }

            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    CustomerSubscribeFrame.this, dataSet
                            .getBigDecimal("UNIT_ID"), "SM;SS", null, false,
                    true, dataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD"
                            : "CUSTOMER_ORDER_MODIFY")) != null) {
                // The change listener sees this cached record with a matching UNIT_NUM and skips
                // its own unit lookup, although it still checks membership in the circle.
                unitRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(unitRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Hot-key toggle for the print option. printCheckBox has no action of its own, so the bound
     * key reaches this action, which flips the box whenever the event comes from anything else.
     */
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
            // When the checkbox itself is the source, Swing has already changed its state, so
            // flipping it again would undo the click.
            if (event.getSource() != printCheckBox)
                printCheckBox.setSelected(!printCheckBox.isSelected());
            focusProductInput();
        }
    }

    /**
     * Opens the product picker. A trailing '/' in the code field turns the text before it into an
     * INPUT_CODE query, and the last argument then asks the dialog to use it. The codes of all
     * picked rows are written back through ElementList's text form and focus returns to the field,
     * ready for Enter.
     */
    private class ProdCodeInputButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            HashMap queryParam = null;
            String startText = prodCodeField.getText();
            // For example, the text "AB12/" sends INPUT_CODE "AB12"; text without a trailing slash
            // opens the picker with no query.
            if (startText.length() > 0
                    && startText.charAt(startText.length() - 1) == '/') {
                queryParam = new HashMap();
                queryParam.put("INPUT_CODE", startText.substring(0,
                        startText.length() - 1));
            }
            RecordSet recordSet;
            if ((recordSet = ProductSelectDialog.select(CustomerSubscribeFrame.this,
                    null, queryParam, true,
                    queryParam != null)) != null) {
                ElementList elementList = new ElementList();
                for (int i = 0; i < recordSet.recordCount(); i++)
                    elementList.add(recordSet.getRecord(i).getField(
                            "PROD_CODE").getString());
                // The field is filled but nothing is added yet; the lines are created only when
                // the user presses Enter in the field.
                prodCodeField.setText(elementList.toString());
                prodCodeField.requestFocusInWindow();
            }
        }
    }

    /**
     * Selecting all on focus lets the next scan or keystroke replace the previous code instead of
     * appending to it.
     */
    private class ProdCodeInputFieldFocusListener extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            prodCodeField.selectAll();
        }
    }

    /**
     * Handles Enter in the product code field, the main way lines are entered. Empty input runs
     * executeAction when it is enabled. "+n", "-n" and "=n" change the current line's quantity. A
     * trailing '/' opens the product picker. Any other text is split on ';', and each code is
     * looked up and either added or counted up. Afterwards the current seller is stamped on the
     * line, the line is posted and focus moves on.
     */
    private class ProdCodeInputFieldKeyAdapter extends KeyAdapter {
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                // A pending master edit is posted first, which runs validateRow; if that fails it
                // throws, and the rest of the Enter handling does not run.
                if ((masterDataSet.isEditing()) || (masterDataSet.isEditingNewRow()))
                    masterDataSet.post();
                String inputText = prodCodeField.getText().trim();
                // An empty Enter doubles as the submit key, but only when refreshActions has
                // enabled executeAction, meaning there are lines to submit.
                if ((inputText.length() == 0) && (executeAction.isEnabled())) {
                    executeAction.actionPerformed(new ActionEvent(
                            executeAction, 0,
                            (String) executeAction
                                    .getValue(Action.ACTION_COMMAND_KEY)));
                    return;
                } else if (inputText.length() == 0) {
                    return;
                } else if ((inputText.startsWith("+")) || (inputText.startsWith("-"))
                        || (inputText.startsWith("="))) {
                    // "+n", "-n" and "=n" change the quantity of the current detail line
                    BigDecimal value = BigDecimal.ZERO;
                    // The sign after the prefix is ignored, so "-2" and "--2" both subtract 2.
                    // Text that is not a number, such as "+x", ends the handler quietly.
                    try {
                        value = new BigDecimal(inputText.substring(1));
                        if (value.compareTo(BigDecimal.ZERO) < 0)
                            value = value.negate();
                    } catch (Exception exception) {
                        return;
                    }
                    // With no lines, or an amount of zero, there is nothing to change.
                    if ((detailDataSet.rowCount() == 0)
                            || (value.compareTo(BigDecimal.ZERO) == 0))
                        return;
                    BigDecimal qty;
                    // With the current QTY at 3: "+2" gives 5, "-1" gives 2, "=7" gives 7, and
                    // "-3" gives 0, which deletes the line.
                    if (inputText.startsWith("=")) {
                        qty = value;
                    } else if (inputText.startsWith("-")) {
                        qty = detailDataSet.getBigDecimal("QTY").subtract(
                                value);
                    } else {
                        qty = detailDataSet.getBigDecimal("QTY").add(value);
                    }

                    // A quantity of exactly zero removes the current line rather than keeping an
                    // empty one.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        detailDataSet.deleteRow();
                        return;
                    } else if ((!allowNegativeQty)
                            && (qty.compareTo(BigDecimal.ZERO) < 0)) {
                        // A negative result is refused unless allowNegativeQty, read for "CUO"
                        // from DOC_NEGATIVE_QUANTITY_ALLOWED, is true. With it true, "-5" on a
                        // quantity of 3 stores -2.
                        throw new DataSetException(MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                        new Object[] {
                                                DataModel.getDefault()
                                                        .getCaption(
                                                                "CUO_DTL.QTY"),
                                                new Integer(0) }));
                    } else {
                        // calcLineValue recomputes VAL from the new quantity and posts the line.
                        detailDataSet.setBigDecimal("QTY", qty);
                        calcLineValue();
                    }
                }else if(prodCodeField.getText().charAt(prodCodeField.getText().length() - 1) == '/') {
                        // The slash check uses the untrimmed field text; the picker button's
                        // listener reads the same text to build its query.
                        prodCodeInputButton.doClick();
                        return;
                }else {
                    // A required seller must be chosen before any product is added. The exception
                    // moves focus to the seller field and leaves the typed codes in place.
                    if (sellerRequired
                            && (sellerDataSet.isNull("SELLER_ID"))) {
                        sellerNumField.requestFocusInWindow();
                        throw new RuntimeException(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_FIELD_IS_REQUIRED"),
                                        DataModel.getDefault().getCaption(
                                                "SELLER")));
                    }

                    // This one-column row is the search key used to find an existing line with the
                    // same PROD_ID.
                    DataRow row = new DataRow(detailDataSet,
                            new String[] { "PROD_ID" });
                    // For example, "A1;B2;A1" adds A1 with QTY 1, then B2 with QTY 1, then finds
                    // A1 again and raises it to 2. Blank pieces such as the one between ";;" are
                    // skipped.
                    String[] inputCodes = inputText.split(";");
                    for (int i = 0; i < inputCodes.length; i++) {
                        if (inputCodes[i].trim().length() > 0) {
                            String inputCode = inputCodes[i].trim();
                            // prodRecord is reset first. lookupProduct throws on an unknown code,
                            // so a bad code stops the remaining codes in the list, while lines
                            // already added stay.
                            prodRecord = null;
                            lookupProduct(inputCode);
                            if (prodRecord != null) {
                                row
                                        .setBigDecimal("PROD_ID", prodRecord
                                                .getField("PROD_ID")
                                                .getNumber());
                                // locate searches from the first row for a line with this PROD_ID;
                                // a match only gets its quantity raised by one and keeps its
                                // current price.
                                detailDataSet.first();
                                if (detailDataSet.locate(row,
                                        Locate.FIRST)) {
                                    detailDataSet.setBigDecimal(
                                            "QTY", detailDataSet
                                                    .getBigDecimal(
                                                            "QTY")
                                                    .add(
                                                            BigDecimal.ONE));
                                } else {
                                    try {
                                        // Only new lines call refreshPrice. It skips the server
                                        // when PROD_CLS_ID equals lastPriceKey, so consecutive
                                        // products of one class share one price lookup.
                                        refreshPrice(prodRecord
                                                .getField(
                                                        "PROD_CLS_ID")
                                                .getNumber());
                                    } catch (Exception exception) {
                                        throw new DataSetException(
                                                exception
                                                        .getMessage());
                                    }
                                    // The new line goes after the last row. loadRowFromRecord
                                    // copies the product's columns, then the fetched price fields
                                    // and a quantity of one are set.
                                    detailDataSet.last();
                                    detailDataSet.insertRow(false);
                                    DataSetHelper
                                            .loadRowFromRecord(
                                                    detailDataSet,
                                                    prodRecord,
                                                    true);
                                    detailDataSet.setBigDecimal(
                                            "UNIT_PRICE",
                                            priceValue.unitPrice);
                                    detailDataSet.setBigDecimal(
                                            "DISC_RATE",
                                            priceValue.discountRate);
                                    // ORG_DISC_RATE keeps the price's own discount rate;
                                    // applyDiscountRates uses it as the base that VIP rates are
                                    // combined with.
                                    detailDataSet
                                            .setBigDecimal(
                                                    "ORG_DISC_RATE",
                                                    priceValue.discountRate);
                                    detailDataSet.setBigDecimal(
                                            "FNL_PRICE",
                                            priceValue.finalPrice);
                                    detailDataSet.setBigDecimal("QTY",
                                            BigDecimal.ONE);
                                    // Recomputes the VIP discount for this new line only; it does
                                    // nothing while no customer is loaded.
                                    applyDiscountRates(true);
                                }
                                // Runs for found and new lines alike, so VAL always follows the
                                // latest quantity and final price.
                                calcLineValue();
                            }
                        }
                    }
                }
                // After every branch, including quantity changes, the seller in sellerDataSet is
                // copied to the current line if that line has none yet, so a line keeps the first
                // seller it received.
                if ((!sellerDataSet.isNull("SELLER_ID"))
                        && (detailDataSet.isNull("SELLER_ID"))) {
                    detailDataSet
                            .setBigDecimal("SELLER_ID", sellerDataSet
                                    .getBigDecimal("SELLER_ID"));
                    detailDataSet.setString("SELLER_NUM", sellerDataSet
                            .getString("SELLER_NUM"));
                    detailDataSet.setString("SELLER_NAME", sellerDataSet
                            .getString("SELLER_NAME"));
                }
                // Posting runs the detail edit listener, so prepareRow checks the line and fills
                // its numbering before refreshActions updates the count.
                detailDataSet.post();
                refreshActions();
                // Navigates again to the current row whenever any lines exist.
                if (detailDataSet.getRowCount() > 0)
                    detailDataSet.goToRow(detailDataSet.getRow());
                // The field is cleared only after success; any exception above leaves the typed
                // text for correction.
                prodCodeField.setText("");
                // With the seller unlocked, focus returns to the seller field for the next entry;
                // when locked, typing continues in the product field.
                if (!lockedCheckBox.isSelected()) {
                    sellerNumField.requestFocusInWindow();
                } else
                    prodCodeField.requestFocusInWindow();
            }
        }
    }

    /**
     * Reads a card through CardReadDialog, passing the current CARD_NUM in when there is one. On
     * success the number and password go into the master row, and writing CARD_NUM runs
     * MasterDataSetCardNumColumnChangeListener, which fills in the customer.
     */
    private class ReadCardAction extends AbstractAction {
        public ReadCardAction() {
            super(//Read Card
                    resourceBundle.getString("ACT_READ_CARD"), null);
            //Read a card from card reader
            this.putValue(SHORT_DESCRIPTION,resourceBundle.getString("ACT_B_READ_CARD"));
        }

        public void actionPerformed(ActionEvent e) {
            Record record = null;
            HashMap param = new HashMap();
            if ( !masterDataSet.isNull("CARD_NUM") )
                param.put( "CARD_NUM", masterDataSet.getString("CARD_NUM") );
            // The keypad flag is passed to the dialog as a Boolean, like the other dialogs in this
            // desk.
            param.put("KEYPAD_ENABLED", new Boolean(keypadEnabled));
            if ((record = CardReadDialog.read(CustomerSubscribeFrame.this, param, true, true, true, false)) != null) {
                // The number and password are also kept in the cardNum and cardPswd fields; the
                // master row holds the copies that are actually saved.
                cardNum = record.getField("CARD_NUM").getString();
                cardPswd = record.getField("CARD_PSWD").getString();
                masterDataSet.setString("CARD_NUM", cardNum);
                masterDataSet.setString("CARD_PSWD", cardPswd);
            }
            // Focus goes back to product entry whether or not a card was read.
            focusProductInput();
        }
    }

    /**
     * Identifies a customer through CustomerValidateDialog and reloads everything that depends on
     * one: the customer columns, the unit prices of all lines, and their VIP discounts.
     */
    private class ReadCustomerAction extends AbstractAction {
        ReadCustomerAction() {
            super(resourceBundle.getString("ACT_READ_CUSTOMER"), null);
            putValue(SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/readCustomer.png")));
            putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CUST"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignored while a background job runs, or when the shop's VIP_ACPT setting left
            // customerReadEnabled false.
            if (!wireWorker.isIdle())
                return;
            if (!customerReadEnabled)
                return;
            // editable, set from VIP_PASSWORD_VALIDATION, is passed to the dialog as its bypass
            // flag without change.
            boolean bypassPasswordFlag = false;
            if (editable)
                bypassPasswordFlag = true;
            // Existing lines will be repriced, so the user confirms first; any answer other than
            // Yes cancels.
            if (detailDataSet.getRowCount() > 0)
                if (JOptionPane.showConfirmDialog(
                        CustomerSubscribeFrame.this,
                        //read customer prompt
                        resourceBundle.getString( "MSG_READ_CUSTOMER_PROMPT"),
                        CustomerSubscribeFrame.this.getTitle(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            Record outputRecord;
            HashMap param = new HashMap();
            param.put("KEYPAD_ENABLED", new Boolean(keypadEnabled));
            // The brand filter is added only when brand checking is on, brandMode is "SH" and a
            // brandRecord is present.
            if (brandCheckEnabled && brandMode.equalsIgnoreCase("SH")
                && brandRecord != null)
                param.put("BRAND_ID", brandRecord.getField("BRAND_ID").getString());

            // allowExisting and allowNew come from the VIP_NON_CARD_VALIDATION and
            // VIP_ONLINE_VALIDATION parameters; a null result means no customer was chosen.
            if ((outputRecord = CustomerValidateDialog.validate(
                    CustomerSubscribeFrame.this, shopId, allowExisting,
                    bypassPasswordFlag, allowNew, param)) != null) {
                masterDataSet.setString("CARD_NUM", outputRecord.getField(
                        "CARD_NUM").getString());
                masterDataSet.setString("CARD_PSWD", outputRecord.getField(
                        "CARD_PSWD").getString());
                masterDataSet.setBigDecimal("CUST_ID", outputRecord.getField(
                        "CUST_ID").getNumber());
                masterDataSet.setBigDecimal("CUST_OWNER_ID", outputRecord.getField(
                        "CUST_OWNER_ID").getNumber());
                // DA_ID is written only when the dialog returned one, so an earlier value stays
                // otherwise.
                if (!outputRecord.getField("DA_ID").isNull())
                    masterDataSet.setBigDecimal("DA_ID", outputRecord
                            .getField("DA_ID").getNumber());
                // The order matters. loadCustomer fills CUST_GRD, DATE_TYPE and the VIP rates that
                // applyDiscountRates reads. applyUnitPrices, now pricing with the "MB" type,
                // resets DISC_RATE and ORG_DISC_RATE to list values. Only after both does
                // applyDiscountRates apply the discounts to every line.
                loadCustomer();
                applyUnitPrices();
                applyDiscountRates(false);
                refreshActions();
            }
            focusProductInput();
        }
    }

    /**
     * <code>ReprintLastAction</code>重印上一单据动作。
     */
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

        /**
         * Reloads and prints the order whose number the last successful submission stored in
         * lastDocNumber; refreshActions keeps this action disabled until such a number exists.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (!wireWorker.isIdle())
                return;
            // loadOrder clears the desk before and after printing, so an order in progress is
            // discarded.
            loadOrder(lastDocNumber);
        }
    }

    /**
     * <code>ResetAction</code>重设数据动作。
     */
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

        /**
         * Only acts when the worker is idle and the user confirms; clearData then discards the
         * master row, the lines and the payments, and starts a fresh master row.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (!wireWorker.isIdle())
                return;
            if (JOptionPane.showConfirmDialog(CustomerSubscribeFrame.this,
                resources.getString("MSG_RESET_PROMPT"),
                CustomerSubscribeFrame.this.getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) !=
                JOptionPane.YES_OPTION)
                return;
            clearData();
        }
    }

    /**
     * <code>SellerLockedCheckItemListener</code>销货人锁定复选框状态改变监听器。
     */
    private class SellerLockedCheckItemListener implements ItemListener {

        /* (non-Javadoc)
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Locking makes the seller field and its picker read-only, so the same seller stays in
            // sellerDataSet and is stamped on every new line.
            sellerNumField.setEditable(!CustomerSubscribeFrame.this.lockedCheckBox
                    .isSelected());
            sellerNumButton.setEnabled(!CustomerSubscribeFrame.this.lockedCheckBox
                    .isSelected());
        }
    }

    /**
     * <code>SellerNumInputFieldFocusListener</code>
     * 销货人编号输入框键盘输入焦点获得事件监听器。
     */
    private class SellerNumInputFieldFocusListener extends FocusAdapter {

        /* (non-Javadoc)
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        @Override
        public void focusGained(FocusEvent e) {
            // Selecting all on focus lets the next typed seller number replace the previous one.
            sellerNumField.selectAll();
        }
    }

    /**
     * <code>ThisInternalFrameListener</code>自身框体监听器。
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {

        /* (non-Javadoc)
         * @see javax.swing.event.InternalFrameAdapter#internalFrameActivated(javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameActivated(InternalFrameEvent e) {
            // On activation, the global floating keypad state is remembered and then turned off
            // while the built-in keypadPanel is visible, and the hot keys are bound to this
            // frame's input maps. Deactivation undoes both steps.
            keypadWasEnabled = FloatingKeypad.isEnabled();
            FloatingKeypad.setEnabled(keypadWasEnabled && !keypadPanel.isVisible());
            // The bindings are added again on each activation because clearInputMaps removes them
            // whenever the frame is deactivated or closed.
            bindKeyActions();
        }

        /* (non-Javadoc)
         * @see javax.swing.event.InternalFrameAdapter#internalFrameClosed(javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // 关闭浮动工具栏所在的窗口
            for (JToolBar toolBar : new JToolBar[0]) {
                Container topLevelAncestor = toolBar.getTopLevelAncestor();
                if (topLevelAncestor instanceof Window) {
                    ((Window) topLevelAncestor).dispose();
                }
            }

            // Hot-key bindings are removed when the frame closes, just as on deactivation.
            clearInputMaps();
        }

        /* (non-Javadoc)
         * @see javax.swing.event.InternalFrameAdapter#internalFrameClosing(javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Closing with lines present asks first. The result 2 keeps the frame open; any other
            // result interrupts the worker and disposes the frame.
            if (detailDataSet.getRowCount() > 0) {
                int option = JOptionPane.showConfirmDialog(
                    CustomerSubscribeFrame.this, resources
                        .getString("MSG_EXIT_CUSTOMER_SUBSCRIBE_PROMPT"), getTitle(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                switch (option) {
                case 0:
                    wireWorker.interrupt();
                    dispose();
                    break;
                case 2:
                    break;
                default:
                    wireWorker.interrupt();
                    dispose();
                }
            } else {
                // Without lines the frame closes at once. In every path that closes it, wireWorker
                // is interrupted before dispose.
                wireWorker.interrupt();
                dispose();
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.event.InternalFrameAdapter#internalFrameDeactivated(javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameDeactivated(InternalFrameEvent e) {
            // Restores the floating keypad state saved on activation and drops this frame's
            // bindings, so its hot keys stop acting while another frame is active.
            FloatingKeypad.setEnabled(keypadWasEnabled);
            clearInputMaps();
        }

        /* (non-Javadoc)
         * @see javax.swing.event.InternalFrameAdapter#internalFrameOpened(javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Only the first open does the setup; the hook below clears initialLoad once the
            // settings have arrived.
            if (!initialLoad) {
                return;
            }
            // Keeps the lines sorted by PROD_CODE, through an index named UIDX$.
            detailDataSet.setSort(new SortDescriptor("UIDX$", new String[] {
                "PROD_CODE"}, new boolean[1], Locale.getDefault().toString(),
                3));

            // The worker is attached to the desktop with bottomPanel and is given the toolbar and
            // bottomPanel2 as components, here and for every later job.
            wireWorker
                    .attachDesktop(getTitle(), 3, bottomPanel,
                            new Component[] {
                                toolBar, bottomPanel2});

            // Collects every data-aware component bound to masterDataSet into awareComponentMap.
            // validateRow later searches this map for the field to focus, and loadSubscribeData
            // marks the address fields in it as disabled.
            HashMap masterDataSets = new HashMap();
            masterDataSets.put(masterDataSet, awareComponentMap);
            DataSetHelper.listDataAwareComponents(getContentPane(), masterDataSets);

            // loadSubscribeSettings runs off the event thread; its return value is the array that
            // the hook hands to loadSubscribeData.
            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    return loadSubscribeSettings();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object results) {
                    // The hook, corrector and resumer are all cleared at once, so later jobs that
                    // set only a worker and a hook do not inherit these close-the-frame handlers.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    initialLoad = false;

                    // Data is loaded before refreshActions, so the action states reflect the first
                    // master row that fillMaster creates.
                    loadSubscribeData(results);
                    refreshActions();
                    // Without CUSTOMER_SUBSCRIBE permission the frame closes right after loading,
                    // through the same closing event the close button uses.
                    if (!canSubscribe)
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable exception) {
                    // A failed settings load closes the frame. There are no lines yet, so the
                    // closing listener disposes it without asking.
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    // The resumer closes the frame as well, so the desk never stays open without
                    // its settings.
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Starting the worker is the last step, after the worker, hook, corrector and resumer
            // are all in place.
            wireWorker.start();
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
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE"));
        }

        /**
         * Ignored while a background job runs.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (!wireWorker.isIdle())
                return;
            // Deletes the table's current line. QTY_SUM and VAL_SUM follow through their
            // aggregates, and refreshActions updates the line count and the enabled states.
            detailDataSet.deleteRow();
            refreshActions();
            focusProductInput();
        }
    }

    /**
     * Opens CounterPriceDialog on the current line's prices, limited by minDiscountRate. The
     * result is written back either to the current line only or, when the dialog's holder returns
     * true, to every line. Only enabled when CUSTOMER_ORDER_APPROVE was granted and lines exist.
     */
    private class DetailPriceAction extends AbstractAction {
        DetailPriceAction() {
            super(resourceBundle.getString("ACT_DETAIL_PRICE"), null);

            putValue(Action.SHORT_DESCRIPTION,
                             resourceBundle.getString("ACT_B_DETAIL_PRICE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The map carries the current values in, and the dialog's edits are read back from the
            // same map; the branches below test which keys are non-null.
            HashMap tempMap = new HashMap();
            tempMap.put("UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
            tempMap.put("DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
            tempMap.put("FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
            tempMap.put("QTY", detailDataSet.getBigDecimal("QTY"));
            tempMap.put("VAL", detailDataSet.getBigDecimal("VAL"));
            tempMap.put("KEYPAD_ENABLED", keypadEnabled);

            VariantHolder holder = new VariantHolder();

            if (CounterPriceDialog.price(CustomerSubscribeFrame.this,
                                                                     new String[] {"MPR_RSN"},
                                                                     tempMap, minDiscountRate, holder)) {
                // For all lines, only the first non-null of UNIT_PRICE, DISC_RATE, FNL_PRICE, and
                // then DISC_VAL or VAL, is applied, in that order, and each line is posted as the
                // loop moves on.
                if ( ( (Boolean) holder.value).booleanValue()) {
                    detailDataSet.first();

                    while (detailDataSet.inBounds()) {
                        boolean bValChanged = false; // 售价金额是否被改变
                        boolean needRatio = true; // 是否需要重新计算
                        // A new unit price keeps each line's own DISC_RATE: a unit price of 200
                        // with a rate of 0.9 gives FNL_PRICE 180.
                        if (tempMap.get("UNIT_PRICE") != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                    (BigDecimal) tempMap.get("UNIT_PRICE"));
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    ( (BigDecimal) tempMap.get("UNIT_PRICE")).
                                                                                    multiply(detailDataSet.
                                    getBigDecimal("DISC_RATE")));
                        }
                        else if (tempMap.get("DISC_RATE") != null) {
                            // A new rate keeps each line's own unit price: a unit price of 150
                            // with a rate of 0.8 gives FNL_PRICE 120.
                            detailDataSet.setBigDecimal("DISC_RATE",
                                                                                    (BigDecimal) tempMap.get("DISC_RATE"));
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                    detailDataSet.getBigDecimal(
                                    "UNIT_PRICE").
                                                                                    multiply( (BigDecimal) tempMap.get(
                                    "DISC_RATE")));
                        } else if (tempMap.get("FNL_PRICE") != null) {
                            // A fixed final price works the rate out backwards: 80 over a unit
                            // price of 100 gives DISC_RATE 0.80 at the column's scale. With a unit
                            // price of 0, the final price becomes the unit price at rate 1.
                            BigDecimal ft = (BigDecimal) tempMap.get("FNL_PRICE");
                            if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
                                    BigDecimal.ZERO) == 0) {
                                detailDataSet.setBigDecimal("UNIT_PRICE", ft);
                                detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                            }
                            else {
                                detailDataSet.setBigDecimal("DISC_RATE",
                                                                                        ft.divide(detailDataSet.
                                        getBigDecimal("UNIT_PRICE"),
                                        detailDataSet.getColumn("DISC_RATE").getScale(),
                                        BigDecimal.
                                        ROUND_HALF_UP));
                            }
                            detailDataSet.setBigDecimal("FNL_PRICE", ft);
                        } else if (tempMap.get("DISC_VAL") != null ||
                                             tempMap.get("VAL") != null) {
                            // A discount amount becomes a target value for each line: VAL 300 less
                            // DISC_VAL 50 gives 250. The map's VAL is recomputed from each line's
                            // own VAL before that line is processed.
                            if (tempMap.get("DISC_VAL") != null) {
                                BigDecimal discVal = (BigDecimal) tempMap.get("DISC_VAL");
                                tempMap.put("VAL",
                                                        detailDataSet.getBigDecimal("VAL").
                                                        subtract(discVal));
                            }
                            BigDecimal val = (BigDecimal) tempMap.get("VAL");
                            // Lines with zero quantity, or whose target value has the opposite
                            // sign to their quantity, such as QTY 2 with a target of -10, are left
                            // as they are and not posted.
                            if (detailDataSet.getBigDecimal("QTY").equals(BigDecimal.ZERO) ||
                                    (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.
                                    ZERO) > 0 && val.compareTo(BigDecimal.ZERO) < 0) ||
                                    (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.
                                    ZERO) < 0 && val.compareTo(BigDecimal.ZERO) > 0)) {
                                detailDataSet.next();
                                continue;
                            }
                            // The target value is rounded first, so the final price is derived
                            // from the value that will be stored.
                            if (roundUnit != null) {
                                val = roundUnit.round(val);
                                tempMap.put("VAL", val);
                            }
                            // FNL_PRICE is VAL divided by QTY at the column's scale: 250 over 2
                            // gives 125, and the rate then follows as FNL_PRICE over UNIT_PRICE.
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                    val.divide(detailDataSet.getBigDecimal("QTY"),
                                                         detailDataSet.getColumn("FNL_PRICE").getScale(),
                                                         BigDecimal.ROUND_HALF_UP));
                            if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
                                    BigDecimal.ZERO) == 0) {
                                // With no unit price, the unit price is filled from FNL_PRICE at rate 1.
                                detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                                        detailDataSet.getBigDecimal("FNL_PRICE"));
                                // A unit price of zero can't be divided by, so the unit price is
                                // set to FNL_PRICE at rate 1.
                                detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                            }
                            else {
                                detailDataSet.setBigDecimal("DISC_RATE",
                                        detailDataSet.getBigDecimal("FNL_PRICE").
                                        divide(detailDataSet.getBigDecimal("UNIT_PRICE"),
                                                     detailDataSet.getColumn("DISC_RATE").getScale(),
                                                     BigDecimal.ROUND_HALF_UP));
                            }
                            // Marks that the exact target VAL must be put back after calcLineValue
                            // below.
                            bValChanged = true;
                        }
                        else {
                            // None of the keys came back, so the line is only posted.
                            needRatio = false;
                        }

                        if (needRatio) {
                            // calcLineValue recomputes VAL from the possibly rounded FNL_PRICE.
                            // For value-based edits the exact target is then restored: 100 over
                            // QTY 3 gives FNL_PRICE 33.33 at a two-place scale, which recomputes
                            // to 99.99 before VAL is set back to 100.
                            calcLineValue();

                            if (bValChanged && needRatio &&
                                    tempMap.get("VAL") != null) {
                                BigDecimal val = (BigDecimal) tempMap.get("VAL");
                                if (roundUnit != null) {
                                    val = roundUnit.round(val);
                                }
                                // With a zero quantity, FNL_PRICE keeps the value calcLineValue
                                // left; only VAL is overwritten.
                                if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                                    detailDataSet.setBigDecimal("FNL_PRICE",
                                                                                            val.divide(detailDataSet.
                                            getBigDecimal("QTY"),
                                            detailDataSet.getColumn("FNL_PRICE").getScale(),
                                            BigDecimal.
                                            ROUND_HALF_UP));
                                }
                                detailDataSet.setBigDecimal("VAL", val);
                            }
                        }
                        detailDataSet.post();
                        detailDataSet.next();
                    }
                }
                else {
                    // Single-line branch: UNIT_PRICE, DISC_RATE and FNL_PRICE are copied from the
                    // map exactly as returned, then VAL is recomputed from them.
                    detailDataSet.setBigDecimal("UNIT_PRICE",
                                                                            (BigDecimal) tempMap.get("UNIT_PRICE"));
                    detailDataSet.setBigDecimal("DISC_RATE",
                                                                            (BigDecimal) tempMap.get("DISC_RATE"));
                    detailDataSet.setBigDecimal("FNL_PRICE",
                                                                            (BigDecimal) tempMap.get("FNL_PRICE"));
                    calcLineValue();

                    // A returned VAL replaces the computed one. When it is not exactly QTY times
                    // FNL_PRICE, the final price is derived again as VAL over QTY: VAL 100 with
                    // QTY 3 gives FNL_PRICE 33.33 at scale 2.
                    BigDecimal val = (BigDecimal) tempMap.get("VAL");
                    if (val != null) {
                        if (roundUnit != null) {
                            val = roundUnit.round(val);
                        }
                        detailDataSet.setBigDecimal("VAL", val);
                        if (val.compareTo(detailDataSet.getBigDecimal("QTY").multiply(
                                (BigDecimal) tempMap.get("FNL_PRICE"))) != 0) {
                            if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO
                                    ) != 0) {
                                detailDataSet.setBigDecimal("FNL_PRICE",
                                        val.divide(detailDataSet.getBigDecimal("QTY"),
                                                             detailDataSet.getColumn("FNL_PRICE").getScale(),
                                                             BigDecimal.ROUND_HALF_UP));
                            }
                        }
                    }
                    // Posting runs prepareRow, which copies the new prices into the INIT_ columns.
                    detailDataSet.post();
                }
            }
        }
    }

    private class DetailRemarkAction extends AbstractAction {
        public DetailRemarkAction() {
            super(resourceBundle.getString("ACT_DETAIL_REMARK"));

            putValue(Action.SHORT_DESCRIPTION,
                             resourceBundle.getString("ACT_B_DETAIL_REMARK"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Edits the current line's REMARKS, limited to the column's precision; a null result
            // means the dialog was cancelled and the remark stays as it was.
            String ret = FieldInputDialog.input(CustomerSubscribeFrame.this,
                                                                                    "CUO_DTL.REMARKS",
                                                                                    detailDataSet.getString("REMARKS"),
                                                                                    CharacterCase.normal,
                                                                                    detailDataSet.getColumn("REMARKS").
                                                                                    getPrecision(), null);
            if (ret != null) {
                detailDataSet.setString("REMARKS", ret);
            }
        }
    }

    /**
     * Enter in the seller field jumps to the product code field; buildUi turns off that field's
     * own next-focus-on-Enter, so this listener decides where focus goes.
     */
    private class EnterEventKeyAdapter extends KeyAdapter {

        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                prodCodeField.requestFocusInWindow();
            }
        }
    }

    /**
     * Submits the order. It optionally runs the settlement dialog, completes the master row, posts
     * both data sets, and sends them with the payment lines to CustomerOrder.add in the
     * background. On success it shows a done message, prints when printCheckBox is checked, and
     * clears the desk for the next order.
     */
    private class ExecuteAction extends AbstractAction {
        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                                 new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/run.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                             DataModel.getDefault().getCaption("RUN"));
        }

        public void actionPerformed(ActionEvent e) {
            // The settlement step runs only with payCheckBox checked; without it, the order is
            // sent with no payment lines.
            if (payCheckBox.isSelected()) {
                HashMap map = new HashMap();
                // The map passes settlement context to DocPayDialog: point formula, grade, date
                // type, card, account, which options to accept, brands, keypad, and the lines
                // themselves.
                map.put("PNT_ENC_FML", pointEncashFormula);
                map.put("CUST_GRD", masterDataSet.getString("CUST_GRD"));
                map.put("DATE_TYPE", masterDataSet.getString("DATE_TYPE"));

                if (!masterDataSet.isNull("CARD_NUM") &&
                        (masterDataSet.getString("CARD_NUM").length() > 0)) {
                    map.put("CUST_CARD_NUM", masterDataSet.getString("CARD_NUM"));
                }

                if (!masterDataSet.isNull("DA_ID")) {
                    map.put("CUST_DA_ID", masterDataSet.getBigDecimal("DA_ID"));
                }

                // Points are offered only when the shop accepts VIP customers and a customer is
                // loaded.
                map.put("PNT_ACPT",
                                (customerReadEnabled && !masterDataSet.isNull("CUST_ID")));

                // DEP_ACPT and EGC_ACPT both take depositAccepted from the shop's DEP_ACPT
                // setting.
                map.put("DEP_ACPT", depositAccepted);
                map.put("EGC_ACPT", depositAccepted);

                String brandIdList = null;

                // Builds the list of distinct brands on the order, only when
                // CUSTOMER_BRAND_CONTROL is on.
                if (brandCheckEnabled) {
                    ArrayList brandIdArray = new ArrayList();
                    Variant vt = new Variant();

                    for (int i = 0; i < detailDataSet.getRowCount(); i++) {
                        detailDataSet.getVariant("BRAND_ID", i, vt);
                        String dtlBrandId = vt.getString();

                        // brandMode "SH" makes every line count as the counter's brandId or,
                        // without one, the shop's default brand. "MB" maps a line's non-empty
                        // brand to its MAIN_BRAND_ID. Any other mode keeps each line's own
                        // BRAND_ID.
                        if (brandMode.equalsIgnoreCase("SH")) {
                            dtlBrandId = (brandId != null) ? brandId : defaultBrandId;
                        }
                        else if (brandMode.equalsIgnoreCase("MB") &&
                                         (dtlBrandId.length() > 0)) {
                            dtlBrandId = BrandHelper.getByBrandId(dtlBrandId).
                                    getField("MAIN_BRAND_ID").getString();
                        }

                        // Each brand is listed once, in the order it first appears.
                        if (brandIdArray.indexOf(dtlBrandId) < 0) {
                            brandIdArray.add(dtlBrandId);
                        }
                    }

                    // Joined with ';' in first-seen order: brands B1 then B2 give "B1;B2", and a
                    // single brand gives just "B1". With no lines, BRAND_LIST is null.
                    for (int i = 0; i < brandIdArray.size(); i++) {
                        brandIdList = ( (i == 0) ? "" : (brandIdList + ';')) +
                                (String) brandIdArray.get(i);
                    }

                    map.put("BRAND_LIST", brandIdList);
                }

                map.put("KEYPAD_ENABLED", keypadEnabled);
                map.put("DETAIL_DS", detailDataSet);

                // The payable total is the lines' VAL_SUM plus FREIGHT when set: 500 with a
                // freight of 20 gives 520. The same amount is passed in all three amount
                // arguments.
                BigDecimal payableTotal = detailDataSet.getBigDecimal("VAL_SUM");
                if (!masterDataSet.isNull("FREIGHT")) {
                    payableTotal = payableTotal.add(masterDataSet.getBigDecimal("FREIGHT"));
                }

                // Cancelling settlement stops the submission before anything is posted.
                // extraDataSet is handed to the dialog and later saved as the payment delta.
                if (!DocPayDialog.settle(CustomerSubscribeFrame.this, shopId,
                                                                 payableTotal,
                                                                 payableTotal,
                                                                 payableTotal, map, payModeRecords, extraDataSet)) {
                    return;
                }
            }

            // A master row without SHOP_NUM gets the shop columns and the fiscal date again from
            // fillMaster.
            if (masterDataSet.isNull("SHOP_NUM")) {
                fillMaster();
            }

            // For custType "ML", the counter's id is stored as SHOP_ID just before saving.
            if (custType.equals("ML")) {
                masterDataSet.setBigDecimal("SHOP_ID",
                                                                        masterDataSet.getBigDecimal("COUNTER_ID"));
            }

            // The order is saved with PROGRESS "SB".
            masterDataSet.setString("PROGRESS", "SB");

            // Posting runs the edit listeners, so prepareRow and validateRow can still reject the
            // order here, before any server call is made.
            detailDataSet.post();
            masterDataSet.post();

            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                        CustomerOrder service = new RMIProxy(Consumer.
                                getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
                        com.jalratro.econnect.dataformat.VariantHolder outDocNum =
                                new VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder outDocId =
                                new VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder errMsg =
                                new VariantHolder();
                        // The slot order is master, detail, payments; the payments slot is filled
                        // only with payCheckBox checked and is null otherwise.
                        DeltaRecordSet[] inDss = new DeltaRecordSet[] {
                                                                         new DeltaRecordSet(),
                                                                         new DeltaRecordSet(),
                                                                         payCheckBox.isSelected() ? new DeltaRecordSet() : null};
                        if (payCheckBox.isSelected()) {
                                DataSetHelper.saveToDeltaRecordSet(extraDataSet, inDss[2], false, false);
                        }
                        DataSetHelper.
                                saveToDeltaRecordSet(masterDataSet, inDss[0], false, false);
                        DataSetHelper.
                                saveToDeltaRecordSet(detailDataSet, inDss[1], false, false);
                        // A false return carries the server's reason in errMsg; throwing inside
                        // the worker keeps the hook from running, so the desk is not cleared.
                        if (!service.add(null, inDss, outDocNum, outDocId, errMsg)) {
                            throw new Exception((String) errMsg.value);
                        }

                        // Storing the number here is what later enables reprintLastAction through
                        // refreshActions.
                        lastDocNumber = (String) outDocNum.value;
                        return outDocId.value;
                    }
                });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object response) {
                    JOptionPane.showMessageDialog(CustomerSubscribeFrame.this,
                                                                                DataModel.getDefault().getSentence(
                            "MSG_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);

                    // For printing, the saved master row gets the returned document number before
                    // printing.
                    if (printCheckBox.isSelected()) {
                        // Any pending master edit is cancelled, then the first row receives the
                        // returned number so that the printed order shows it.
                        masterDataSet.cancel();
                        masterDataSet.first();
                        masterDataSet.setString("CUO_NUM", lastDocNumber);
                        masterDataSet.post();

                        printCustomerOrder();
                    }

                    // The desk always starts over after a successful submission, whether or not it
                    // printed.
                    clearData();

                    // Returns to the basic tab, where the next order begins.
                    if (tabbedPane.getSelectedComponent() != basicPanel) {
                        tabbedPane.setSelectedComponent(basicPanel);
                    }
                }
            });

            wireWorker.start();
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
            // Removes every line; the master row and the payment lines stay as they are.
            detailDataSet.deleteAllRows();
            refreshActions();
            focusProductInput();
        }
    }

    /**
     * Refreshes the action states on detail data changes, except for events whose id is 1, 2, 3 or
     * 5.
     */
    private class DetailDataSetDataChangeListener
            extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent ev) {
            if (ev.getID() == 1 ||
                    ev.getID() == 2 ||
                    ev.getID() == 3 ||
                    ev.getID() == 5) {
                return;
            }
            refreshActions();
        }
    }

    /**
     * Runs prepareRow before a line is added or updated, which checks required columns and fills
     * line numbers and the INIT_ copies; refreshes the actions when editing starts. All three
     * callbacks return at once while fillingFromCard is set.
     */
    private class DetailDataSetEditListener
            extends EditAdapter {
        public void adding(DataSet ds, ReadWriteRow row) throws Exception {
            if (fillingFromCard) {
                return ;
            }

            // Throwing from adding refuses the line, so a line missing a price or quantity never
            // reaches the table.
            prepareRow(ds, row);
        }

        public void modifying(DataSet ds) {
            if (fillingFromCard) {
                return ;
            }

            // 刷新界面更新 操作按钮 和 整单汇总信息
            refreshActions();
        }

        public void updating(DataSet ds, ReadWriteRow newRow,
                                                 ReadRow oldRow) throws Exception {

            if (fillingFromCard) {
                return ;
            }
            // Updates get the same checks and numbering as adds, and the INIT_ columns are
            // refreshed again.
            prepareRow(ds, newRow);
        }
    }

    /**
     * Resolves a seller number through ShopSeller for the master row's SHOP_ID. When the plain
     * number is not found, it retries with ownerCode, the OWNER_CODE environment value, in front:
     * with an owner code of "AB", "12" is retried as "AB12". The match fills SELLER_ID and
     * SELLER_NAME.
     */
    private class DetailDataSetSellerNumColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant newVal) throws
                Exception {

            if (fillingFromCard) {
                return ;
            }

            String num = newVal.getString();

            // An empty number clears the seller id and name.
            if (num.length() == 0) {
                dataSet.setAssignedNull("SELLER_ID");
                dataSet.setAssignedNull("SELLER_NAME");
            }
            else {
                // This uses the master row's SHOP_ID, not the desk's shopId field.
                BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

                // A record picked in the seller dialog is reused when its EMPL_NUM matches; any
                // other number goes to the server.
                if (sellerRecord == null ||
                        !sellerRecord.getField("EMPL_NUM").getString().equals(num)) {
                    com.jalratro.econnect.dataformat.VariantHolder msg = new
                            com.jalratro.econnect.dataformat.VariantHolder();
                    com.jalratro.econnect.dataformat.VariantHolder flag = new
                            com.jalratro.econnect.dataformat.VariantHolder();
                    // msg receives the seller record set and flag receives the error text.
                    msg.value = new TransientRecordSet();

                    ShopSeller shopClerk = new RMIProxy(Consumer.
                            getDefaultConsumer().getSession()).newStub(ShopSeller.class);

                    boolean rs = shopClerk.get(shopId, newVal.getString(), msg, flag);
                    if (!rs) {
                        rs = shopClerk.get(shopId, ownerCode
                                                             + newVal.getString(), msg, flag);
                    }
                    // Only the error from the second, prefixed attempt is reported.
                    if (!rs) {
                        throw new Exception( (String) flag.value);
                    }

                    sellerRecord = ( (RecordSet) msg.value).getRecord(0);
                }

                dataSet.setBigDecimal("SELLER_ID",
                                                            sellerRecord.getField("EMPL_ID").getNumber());
                dataSet.setString("SELLER_NAME",
                                                    sellerRecord.getField("EMPL_NAME").getString());
                // The cached record is cleared, so the next number is looked up again.
                sellerRecord = null;
            }
        }
    }

    private class DetailDataSetSellerNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Opens the employee picker for the master row's SHOP_ID. With no shop, it clears the
         * seller, shows a required-field message for the shop number and returns null.
         */
        public Variant customEdit(DataSet dataSet, Column col) {
            BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
            // A zero SHOP_ID counts as missing, just like null.
            if (shopId == null || shopId.intValue() == 0) {
                dataSet.setAssignedNull("SELLER_ID");
                dataSet.setAssignedNull("SELLER_NAME");
                JOptionPane.showMessageDialog(CustomerSubscribeFrame.this,
                                                                            MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_FIELD_IS_REQUIRED"),
                                                         DataModel.getDefault().getCaption("SHOP.SHOP_NUM")),
                                                                            getTitle(), JOptionPane.ERROR_MESSAGE);
                shopNumField.requestFocusInWindow();
                return null;
            }

            RecordSet result;
            if ( (result = ShopEmployeeSelectDialog.select(CustomerSubscribeFrame.
                    this,
                    null, shopId, null, false, true)) != null) {
                // Cached so that the change listener accepts the returned EMPL_NUM without another
                // lookup.
                sellerRecord = result.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(sellerRecord.getField("EMPL_NUM").getString());
                return var;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Actions are created during field initialisation, before the constructor calls buildUi, so
     * buttons and hot keys can be given them there.
     */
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
    /** 备注面板。 */
    private JPanel remarkPanel;
    private JdbTextField remarksField;
    private JPanel buttonPanel;
    /** 底部面板。 */
    private JPanel bottomPanel;
    private JButton readCustomerButton;
    private JButton clearCustomerButton;
    private JButton resetButton;
    private JButton executeButton;
    private JButton reprintButton;

    private JButton reprintLastButton;
    private JButton payButton;
    private JPanel toolBarSpacerPanel;
    private JCheckBox printCheckBox;
    private JCheckBox payCheckBox;
    private JButton closeButton;
    /** 工具栏。 */
    private JToolBar toolBar;
    /** 底部面板2。 */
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
    /** 客户标签。 */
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
    /** 客户显示标签。 */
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
    /** 动作按钮。 */
    private JButton actionButton;
    private TableScrollPane detailTableScrollPane;

    private JPanel totalPanel;
    private JPanel buttonPanel2;
    private JdbTable detailTable;
    private JTabbedPane tabbedPane;

    private JdbLabel ttlValSumLabel;
    private JdbLabel infoLabel;
    private JLabel ttlValLabel;
    private JdbLabel qtySumLabel;
    private JLabel ttlQtyLabel;
    private JPanel inputPanel;
    private JPanel productInputPanel;
    private JButton prodCodeInputButton;

    private JPanel prodChoosePanel;
    /** 商品编号输入框。 */
    private JTextField prodCodeField;
    /** 销货人编号按钮。 */
    private JdbButton sellerNumButton;
    /** 销货人编号输入框。 */
    private JdbTextField sellerNumField;
    private JLabel sellerLabel;
    private JPanel sellerPanel;
    private JdbTextField sellerNameField;
    /** 锁定复选框。 */
    private JCheckBox lockedCheckBox;
    /** 明细数据集。 */
    private StorageDataSet detailDataSet;

    /**
     * Payment lines from the settlement dialog, saved as the third delta set on submit and loaded
     * from slot 3 when an order is reprinted.
     */
    private StorageDataSet extraDataSet;
    /**
     * Filled from slot 2, the SpecHelper record set, and used by the three SPEC_ pick lists on
     * detail columns.
     */
    private StorageDataSet cardSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet brandDataSet;
    /**
     * The single order row; fillMaster creates it and validateRow checks it on every add and
     * update.
     */
    private StorageDataSet masterDataSet;
    /**
     * Filled with the CUO_RTN_WAY codes and used by the RTN_WAY_DESC pick list.
     */
    private StorageDataSet civSet;
    private StorageDataSet delivWayDataSet;

    private StorageDataSet rtnWayDataSet;
    private StorageDataSet stlWayDataSet;
    private StorageDataSet rccDataSet;
    /**
     * Filled with the BOOLEAN codes and shared by the pick lists of CUST_VALD, ALLOC_INVD,
     * CIV_REQD and FREE_PSTG.
     */
    private StorageDataSet codeDataSet;
    /**
     * Filled with the EX_SYS_ID codes plus one added row whose CODE is empty.
     */
    private StorageDataSet codeSet;
    private StorageDataSet payModeDataSet;
    /**
     * Holds the seller chosen in the input panel; its SELLER_ columns are copied onto each line
     * that has no seller yet.
     */
    private StorageDataSet sellerDataSet;
    /** 按键面板。 */
    private KeypadPanel keypadPanel;
    /**
     * Owner id from the OWNER_ID environment value; written to UNIT_ID and used as the owner for
     * prices unless custType is "ML".
     */
    private BigDecimal unitId; // 主体
    /** 店号。 */
    private BigDecimal shopId;
    private String shopNum;
    private String shopName;
    /**
     * The shop's SHOP_TYPE. The value "ML" switches on the counter fields, counter-based pricing,
     * and storing COUNTER_ID as SHOP_ID.
     */
    private String custType;
    /**
     * The shop's BRAND_ID, used wherever brandId is null.
     */
    private String defaultBrandId = null;
    /**
     * 本地品牌标识
     */
    private String brandId = null;
    private boolean brandCheckEnabled = false;
    /**
     * From VIP_DISCOUNT_BRAND_SOURCE, or "SH" when that is empty and
     * SHOP_BRAND_VIP_DISCOUNT_BINDING is on; decides each line's brand in applyDiscountRates.
     */
    private String channelCode = "";

    private Record customerRecord;
    /**
     * From CUSTOMER_BRAND_SOURCE, or "SH" through the binding parameter; decides the brand list in
     * ExecuteAction and the brand filter when reading a customer.
     */
    private String brandMode = "";

    private Record shopRecord;

    private ActionListener reportAction = null;
    /** 初始加载。 */
    private boolean initialLoad = true;
    private Record fwdrRecord = null;
    private Record unitRecord = null;
    /**
     * 卡数据
     */
    private Record cardRecord = null;
    private Record sellerRecord = null;
    /** 线程工作者。 */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private Record prodRecord = null;

    private Record brandRecord;
    private Record counterRecord = null;

    private String lastText = "";
    private Record custRecord;
    private ActionListener actionListener = null;
    /** 最后单据号码。 */
    private String lastDocNumber = null;
    /**
     * The shop's FSCL_DATE; the order date may not be earlier than this.
     */
    private Date fiscalDate;
    /**
     * The date written to FSCL_DATE; it starts as fiscalDate and may become currentFiscalDate in
     * loadSubscribeData.
     */
    private Date fiscalDate2;
    /**
     * Today's date by the server's clock, with the time of day removed.
     */
    private Date currentFiscalDate;
    private String counterFiscalDateAllowed;
    /** 查询键。 */
    private String lookupKey = "";
    private String cardNum;
    private String cardPswd;
    /**
     * The shop's VIP_ACPT flag; reading a customer and offering points both require it.
     */
    private boolean customerReadEnabled = false;
    private boolean depositAccepted = false;
    private String pointEncashFormula;
    private String bspDateScopeFormula;
    /** 客户编号。 */
    private String customerNum;
    /**
     * From VIP_PASSWORD_VALIDATION; passed to CustomerValidateDialog as its bypass flag.
     */
    private boolean editable = true;
    private boolean allowNew = true;
    private boolean allowExisting = true;
    /**
     * From VIP_DISCOUNT_MODE; applyDiscountRates reads "U" and "I" specially.
     */
    private String priceMode = "U";
    private String vipDiscountFormula;
    /**
     * Extra detail columns named in the "{...}" prefix of the VIP formula, appended to the
     * priceTable key.
     */
    private String[] priceKeyFields = null;
    /**
     * Built from vipDiscountFormula; null when there is no formula, in which case the "U" mode
     * rate is 1.
     */
    private PatternedCodeTable priceTable = null;
    private String progressiveDiscountFormula;
    /**
     * Extra detail columns named in the prefix of the progressive formula, appended to the
     * discountTable key.
     */
    private String[] discountKeyFields = null;
    private PatternedCodeTable discountTable = null;
    /** 原始服务数据。 */
    private RecordSet recordSet = null;

    /**
     * Grades from CUSTOMER_GRADES_EXTERNAL. A trailing ';' is added when the text is non-empty, so
     * indexOf(grade + ';') matches whole codes only: "G1;G2;" contains "G1;" but not "G;".
     */
    private String extGradeCodes;
    /**
     * The shop's allowed payment modes, present only under shop pay-mode control; they filter the
     * modes shown and are passed to the settlement dialog.
     */
    private RecordSet payModeRecords;

    private boolean shopPayModeControl = false;
    private boolean roundingEnabled = false;
    /**
     * Receives the detail data set's column metadata in loadSubscribeData.
     */
    private RecordFormat metaFormat = new RecordFormat("@");
    private String shortcutConfig;
    /**
     * Maps a hot-key code to its key stroke; actionMap maps the same code to its action, and
     * bindKeyActions joins the two through that code.
     */
    private HashMap<String, KeyStroke> keyStrokeMap = new HashMap();
    private HashMap<String, Action> actionMap = new HashMap();
    private String pendingKey;

    /**
     * Static bundle from the package's Res file, shared by captions and messages; the separate
     * resources field loads the same bundle.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CustomerSubscribeFrame.class.getPackage().getName() + ".Res");

    /**
     * Shows or hides the hint panel. A click on hintCheckBox has already changed its state, so the
     * box is flipped here only when the action comes from elsewhere, such as a hot key.
     */
    private class HintSwitchAction extends AbstractAction {
        public HintSwitchAction() {
            super(DataModel.getDefault().getCaption("PROMPT"), null);
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("PROMPT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() != hintCheckBox) {
                hintCheckBox.setSelected(!hintCheckBox.isSelected());
            }

            // updateHintLayout then shows or hides the titled prompt area to match the panel.
            hintPanel.setVisible(hintCheckBox.isSelected());

            updateHintLayout();
        }
    }

    /**
     * Opens the help topic named after this frame's class, only while no background job runs.
     */
    private class HelpAction extends AbstractAction {
        HelpAction() {
            super(DataModel.getDefault().getCaption("HELP"), null);

            this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                    .getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons"
                                    + "/help.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("HELP"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HelpManager.getDefault().showTopic(
                    CustomerSubscribeFrame.this.getClass().getName());
        }
    }

    /**
     * Fetches an order by number in the background and prints it using the desk's own data sets.
     * They are cleared, filled from slots 0, 1 and 3 of the result, printed, and cleared again, so
     * any order in progress is discarded.
     */
    private void loadOrder(final String orderNo) {
        wireWorker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                CustomerOrder customerOrder = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
                com.jalratro.econnect.dataformat.VariantHolder msg = new
                        com.jalratro.econnect.dataformat.VariantHolder();
                com.jalratro.econnect.dataformat.VariantHolder recordSetArray =
                        new com.jalratro.econnect.dataformat.VariantHolder();
                // Four slots are requested; slot 2 is received but never loaded.
                recordSetArray.value = new RecordSet[] {new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()};

                // A false return carries the reason in msg; throwing inside the worker keeps the
                // hook from running.
                if (!customerOrder.get(orderNo, recordSetArray, msg)) {
                    throw new Exception( (String) msg.value);
                }
                return recordSetArray.value;
            }
        });

        wireWorker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself so it cannot run again for a later job.
                wireWorker.setHook(null);

                if (result != null) {
                    clearData();

                    // clearData has just inserted a new master row; cancelling it first means the
                    // loaded order's master row is not mixed with it.
                    masterDataSet.cancel();
                    DataSetHelper.loadFromRecordSet(masterDataSet,
                                                                                    ( (RecordSet[]) result)[0]);
                    DataSetHelper.loadFromRecordSet(detailDataSet,
                                                                                    ( (RecordSet[]) result)[1]);
                    DataSetHelper.loadFromRecordSet(extraDataSet,
                                                                                    ( (RecordSet[]) result)[3]);

                    // Printing reads the master row and lines loaded just above.
                    printCustomerOrder();

                    clearData();
                }

                // Runs even when the result is null, and also picks up a lastDocNumber set by
                // ExecuteAction.
                refreshActions();
            }
        });

        wireWorker.start();
    }

    /**
     * Empties all three order data sets and builds the master row again through fillMaster.
     * fillingFromCard is set for the whole step, so the edit listeners and flag-checking column
     * listeners don't validate the half-built row. The finally lowers the flag even if a step
     * throws.
     */
    private void clearData() {
        try {
            fillingFromCard = true;

            masterDataSet.empty();
            masterDataSet.reset();
            detailDataSet.empty();
            detailDataSet.reset();
            // Payment lines are emptied too, so a new order never inherits the last settlement.
            extraDataSet.empty();

            fillMaster();

            // The emptied line set disables execute, delete and clear until new lines are entered.
            refreshActions();
        }
        finally {
            fillingFromCard = false;
        }
    }

    /**
     * Makes sure a master row exists and writes the desk's unit, shop and fiscal date into it,
     * then resets the pickup and freight controls to their state for a non-"S" delivery.
     */
    private void fillMaster() {
        // 行数为0时，插入一行数据
        if (masterDataSet.rowCount() == 0) {
            // Insert only when the set is empty, so a second call rewrites the same row instead of
            // adding another.
            masterDataSet.insertRow(false);
        }

        masterDataSet.setBigDecimal("UNIT_ID", unitId);
        masterDataSet.setBigDecimal("SHOP_ID", shopId);
        masterDataSet.setString("SHOP_NUM", shopNum);
        masterDataSet.setString("SHOP_NAME", shopName);
        // FSCL_DATE comes from fiscalDate2, the date settled in loadSubscribeData, converted to a
        // java.sql.Date.
        masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate2.getTime()));

        // The first retail circle is preselected whenever any exist.
        if (rccDataSet.rowCount() > 0) {
            rccComboBox.setSelectedIndex(0);
        }

        custLabel.setForeground(null);
        custNumField2.setEditable(false);
        fchShopNumButton.setEnabled(false);
        enableCombo.setEnabled(true);
        // Freight starts read-only; MasterDataSetColumnFreePstgChangeListener enables it when
        // FREE_PSTG is set to anything other than "T".
        freightField.setEditable(false);
    }

    /**
     * Recomputes the enabled states from the row counts. Execute needs a master row and at least
     * one line. Line delete, clear and remark need lines. Price editing also needs
     * CUSTOMER_ORDER_APPROVE. Reprint-last needs a submitted number, and clear-customer needs
     * CUST_ID.
     */
    private void refreshActions() {
        boolean working = (masterDataSet.getRowCount() > 0) &&
                (detailDataSet.getRowCount() > 0);
        executeAction.setEnabled(working);
        if (detailDataSet.getRowCount() > 0) {
            detailDeleteAction.setEnabled(detailDataSet.getRowCount() > 0 ||
                                                                        detailDataSet.isEditingNewRow());
            detailClearAction.setEnabled(detailDeleteAction.isEnabled());
            detailRemarkAction.setEnabled(true);
        }
        else {
            detailDeleteAction.setEnabled(false);
            detailClearAction.setEnabled(false);
            detailRemarkAction.setEnabled(false);
        }

        // Once set, lastDocNumber is never cleared in this code, so reprint-last stays available
        // after the first submission.
        reprintLastAction.setEnabled(lastDocNumber != null);
        detailPriceAction.setEnabled(canApprove &&
                                                                 (detailDataSet.getRowCount() > 0 ||
                                                                    detailDataSet.isEditingNewRow()));
        clearCustomerAction.setEnabled(!masterDataSet.isNull("CUST_ID"));
        // The count shows 0 when the line set is closed, as it may be during buildUi.
        if (detailDataSet.isOpen()) {
            countLabel.setText(Integer.toString(detailDataSet.getRowCount()));
        }
        else {
            countLabel.setText("0");
        }
    }

    /**
     * Checks a detail line before it is stored and fills its numbering and INIT_ snapshot. A
     * missing PROD_CODE, UNIT_PRICE, DISC_RATE or QTY switches to the detail tab and raises a
     * required-column error that points at the table.
     */
    private void prepareRow(ReadWriteRow row,
                                                    ReadRow oldRow) throws Exception {
        if (row.getString("PROD_CODE").length() == 0) {
            if (tabbedPane.getSelectedComponent() != detailPanel2) {
                tabbedPane.setSelectedComponent(detailPanel2);
            }
            throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                                                                detailTable);
        }

        if (row.isNull("UNIT_PRICE")) {
            if (tabbedPane.getSelectedComponent() != detailPanel2) {
                tabbedPane.setSelectedComponent(detailPanel2);
            }
            throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                                                                detailTable);
        }

        if (row.isNull("DISC_RATE")) {
            if (tabbedPane.getSelectedComponent() != detailPanel2) {
                tabbedPane.setSelectedComponent(detailPanel2);
            }
            throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                                                                detailTable);
        }

        if (row.isNull("QTY")) {
            if (tabbedPane.getSelectedComponent() != detailPanel2) {
                tabbedPane.setSelectedComponent(detailPanel2);
            }
            throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
        }

        if (row.isNull("LINE_NUM")) {
            row.setBigDecimal("LINE_NUM",
                                                (detailDataSet.getBigDecimal("MAX_LINE_NUM") == null ? BigDecimal.ZERO
                    : detailDataSet.getBigDecimal("MAX_LINE_NUM")).add(new
                    BigDecimal(1)));
        }
        // ROW_NUM follows the same rule through its own maximum, MAX_ROW_NUM.
        if (row.isNull("ROW_NUM")) {
            row.setBigDecimal("ROW_NUM",
                                                (detailDataSet.getBigDecimal("MAX_ROW_NUM") == null ? BigDecimal.ZERO
                    : detailDataSet.getBigDecimal("MAX_ROW_NUM")).add(BigDecimal.ONE));
        }

        // The INIT_ columns are overwritten on every add and update, so they always equal the
        // line's latest prices, quantity and value.
        row.setBigDecimal("INIT_UNIT_PRICE", row.getBigDecimal("UNIT_PRICE"));
        row.setBigDecimal("INIT_DISC_RATE", row.getBigDecimal("DISC_RATE"));
        row.setBigDecimal("INIT_FNL_PRICE", row.getBigDecimal("FNL_PRICE"));
        row.setBigDecimal("INIT_QTY", row.getBigDecimal("QTY"));
        row.setBigDecimal("INIT_VAL", row.getBigDecimal("VAL"));
    }

    /**
     * Checks the master row before it is stored. It requires a counter number when custType is
     * "ML" and a retail circle; it defaults ALLOC_INVD, CIV_REQD and FREE_PSTG; it requires
     * freight unless postage is free; it defaults the pickup shop for delivery "S"; and it
     * requires every column listed in highlightFields. Each failure switches to the tab holding
     * the field.
     */
    private void validateRow(ReadWriteRow row,
                                                     ReadRow oldRow) throws Exception {
        if (custType.equals("ML") && row.isNull("COUNTER_NUM")) {
            if (tabbedPane.getSelectedComponent() != basicPanel) {
                tabbedPane.setSelectedComponent(basicPanel);
            }
            throw new ColumnRequiredException(row.getColumn("COUNTER_NUM"));
        }
        if (row.getString("RCC_ID").length() == 0) {
            if (tabbedPane.getSelectedComponent() != basicPanel) {
                tabbedPane.setSelectedComponent(basicPanel);
            }
            throw new ColumnRequiredException(row.getColumn("RCC_ID"), rccComboBox);
        }

        // A blank ALLOC_INVD, or a null CIV_REQD or FREE_PSTG, defaults to "T".
        if (row.getString("ALLOC_INVD").length() == 0) {
            row.setString("ALLOC_INVD", "T");
        }
        if (row.isNull("CIV_REQD")) {
            row.setString("CIV_REQD", "T");
        }
        if (row.isNull("FREE_PSTG")) {
            row.setString("FREE_PSTG", "T");
        }

        // Free postage drops any freight; otherwise a freight amount is required and focus is sent
        // to freightField.
        if (row.getString("FREE_PSTG").equals("T")) {
            row.setAssignedNull("FREIGHT");
        }
        else if (row.isNull("FREIGHT")) {
            if (tabbedPane.getSelectedComponent() != basicPanel) {
                tabbedPane.setSelectedComponent(basicPanel);
            }
            throw new ColumnRequiredException(row.getColumn("FREIGHT"), freightField);
        }

        // Delivery "S" without a pickup shop defaults to the order's own SHOP_NUM.
        if (!row.isNull("DELIV_WAY") && row.getString("DELIV_WAY").equals("S") &&
                row.isNull("FCH_SHOP_NUM")) {
            row.setString("FCH_SHOP_NUM", row.getString("SHOP_NUM"));
        }

        // highlightFields, from CUO_MANDATORY_FIELDS, is a ';' list of master columns that must be
        // neither null nor a blank string. Empty entries and names without a column are skipped:
        // "CUST_NAME;;CUST_MBL_NUM" checks two columns.
        if (highlightFields != null && highlightFields.length() > 0) {
            for (String name : highlightFields.split(";")) {
                if (name.length() != 0 && masterDataSet.hasColumn(name) != null) {
                    if (masterDataSet.isNull(name) ||
                            (masterDataSet.getColumn(name).getDataType() == com.borland
                             .dx.dataset.Variant.STRING &&
                             masterDataSet.getString(name).trim().equals(""))) {
                        Component focusComponent = null;
                        // Looks for a component bound to the column among those collected on first
                        // open, so the error can focus it.
                        for (DataSetAware component : awareComponentMap.keySet()) {
                            if (component instanceof ColumnAware) {
                                if ( ( (ColumnAware) component).getColumnName() != null &&
                                        ( (ColumnAware) component).getColumnName().equals(name)) {
                                    if (component instanceof Component) {
                                        focusComponent = (Component) component;
                                        break;
                                    }
                                }
                            }
                        }

                        if (focusComponent != null) {
                            // Selects the tab that contains the component, so the user sees the
                            // field the error points at.
                            for (Component c : tabbedPane.getComponents()) {
                                if (c instanceof Container &&
                                        ( (Container) c).isAncestorOf(focusComponent)) {
                                    tabbedPane.setSelectedComponent(c);
                                    break;
                                }
                            }
                        }

                        // focusComponent is null when no bound component shows the column; the
                        // error is raised either way.
                        throw new ColumnRequiredException(row.getColumn(name),
                                focusComponent);
                    }
                }
            }
        }
    }

    /**
     * Looks up one product by its code with lookupKey appended. On success prodRecord holds record
     * 0. On failure the service's message is rethrown as a RuntimeException and prodRecord keeps
     * what it held; the Enter handler sets it to null before each call.
     */
    private void lookupProduct(String key) {
        try {
            com.jalratro.econnect.dataformat.VariantHolder msg = new
                    com.jalratro.econnect.dataformat.VariantHolder();
            msg.value = new TransientRecordSet();
            com.jalratro.econnect.dataformat.VariantHolder flag = new
                    com.jalratro.econnect.dataformat.VariantHolder();

            // lookupKey is empty unless PRODUCT_NUMBER_SEARCHING_SEQUENCE contains "CT=", in which
            // case a fixed suffix goes with every code.
            if (!ProductHelper.getByNumber(key + lookupKey,
                                                                         false, null, msg, flag)) {
                throw new Exception( (String) flag.value);
            }

            prodRecord = ( (RecordSet) msg.value).getRecord(0);
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Removes the customer from the order, asking first when lines exist, then clears the customer
     * columns through loadCustomer and reprices all lines with the non-customer price type.
     */
    private class ClearCustomerAction
            extends AbstractAction {
        ClearCustomerAction() {
            super(resourceBundle.getString("ACT_CLEAR_CUSTOMER"), null);

            putValue(SMALL_ICON,
                             new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/clear.png")));
            putValue(SHORT_DESCRIPTION, resourceBundle.getString(
                    "ACT_B_CLEAR_CUSTOMER"));
        }

        public void actionPerformed(ActionEvent ev) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The confirmation only appears when there are lines to reprice; an empty order is
            // cleared without asking.
            if (detailDataSet.getRowCount() > 0 &&
                    JOptionPane.showConfirmDialog(CustomerSubscribeFrame.this,
                                                                                resourceBundle.getString(
                    "MSG_CLEAR_CUSTOMER_PROMPT"), getTitle(),
                                                                                JOptionPane.YES_NO_OPTION,
                                                                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            masterDataSet.setAssignedNull("CARD_NUM");
            masterDataSet.setAssignedNull("CUST_ID");
            masterDataSet.setAssignedNull("CUST_OWNER_ID");

            // With CUST_ID now null, loadCustomer takes its else branch and sets every customer
            // column to null.
            loadCustomer();
            // applyUnitPrices resets DISC_RATE and ORG_DISC_RATE to list values;
            // applyDiscountRates is not called here, and it would do nothing without a customer
            // anyway.
            applyUnitPrices();

            refreshActions();
        }
    }

    /**
     * Takes the array returned by loadSubscribeSettings and fills the pick lists by slot. It then
     * completes the first master row and adapts the UI to the shop: counter fields, seller panel,
     * fiscal date checks, address locking, highlighted labels and saved checkbox states. When the
     * fiscal date is refused it disposes the frame and returns early.
     */
    @SuppressWarnings("unchecked")
    private void loadSubscribeData(Object data) {
        RecordSet[] dataSets = (RecordSet[]) data;
        // Slots: 0 retail circles, 1 colours, 2 specs, 3 BOOLEAN codes, 4 brands, 5 return ways, 6
        // delivery ways, 7 settlement ways, 8 EX_SYS_ID codes, 9 payment modes.
        DataSetHelper.loadFromRecordSet(rccDataSet, dataSets[0]);
        DataSetHelper.loadFromRecordSet(colorDataSet, dataSets[1]);
        DataSetHelper.loadFromRecordSet(cardSet, dataSets[2]);
        DataSetHelper.loadFromRecordSet(codeDataSet, dataSets[3]);
        DataSetHelper.loadFromRecordSet(brandDataSet, dataSets[4]);
        DataSetHelper.loadFromRecordSet(civSet, dataSets[5]);
        DataSetHelper.loadFromRecordSet(delivWayDataSet, dataSets[6]);
        DataSetHelper.loadFromRecordSet(stlWayDataSet, dataSets[7]);
        DataSetHelper.loadFromRecordSet(codeSet, dataSets[8]);
        // Adds a row whose CODE is empty to the EX_SYS_ID pick-list source.
        codeSet.insertRow(false);
        codeSet.setString("CODE", "");
        codeSet.post();
        // With shop pay-mode control on, modes not in the shop's list are removed, and the rest
        // take the shop's PAY_MODE_ALIAS when it is not blank. The loop walks backwards, so
        // deleting a row never shifts rows still to be visited.
        RecordSet payModes = (RecordSet) dataSets[9].clone();
        if (payModeRecords != null && payModeRecords.recordCount() != 0) {
            for (int row = payModes.recordCount() - 1; row >= 0; row--) {
                int local = payModeRecords.locate(0, "PAY_MODE_ID", payModes.getRecord(row).getField("PAY_MODE_ID").getNumber(), 0);
                if (local < 0) {
                    payModes.delete(row);// 删除不要显示的结算方式。
                } else {// 在这里修改本地化支付方式名称。
                    String alias = payModeRecords.getRecord(local).getField("PAY_MODE_ALIAS").getString();
                    if (alias.length() > 0) {
                        payModes.getRecord(row).getField("PAY_MODE_NAME").setString(alias);
                    }
                }
            }
        }
        DataSetHelper.loadFromRecordSet(payModeDataSet, payModes);

        // The detail set's metadata is saved into metaFormat after the pick lists are loaded.
        DataSetHelper.saveMetaToRecordFormat(detailDataSet, metaFormat);
        // The master row gets the shop and date set earlier by loadSubscribeSettings.
        this.fillMaster();
        shopNumField.setText(shopNum);
        shopNameField.setText(shopName);

        // Counter fields are shown only when custType is "ML"; validateRow asks for COUNTER_NUM
        // under the same condition.
        if (!custType.equals("ML")) {
            counterNameLabel.setVisible(false);
            counterNameField.setVisible(false);
            counterNumPanel.setVisible(false);
            counterNumLabel.setVisible(false);
        }

        // Without a required seller the seller panel and the line's seller columns are hidden;
        // sellerRequired may still change later when a counter is chosen.
        if (!sellerRequired) {
            sellerPanel.setVisible(false);
            detailDataSet.getColumn("SELLER_NUM").setVisible(0);
            detailDataSet.getColumn("SELLER_NAME").setVisible(0);
        } else {
            sellerPanel.setVisible(true);
        }

        // 自适应调整用户录入编号时的大小写和精度问题。
        custNumField.setDocument(new DBPlainDocument(masterDataSet.getColumn("CUST_NUM").getCharacterCase(), masterDataSet.getColumn("CUST_NUM").getPrecision()));
        // The customer and counter fields take the character case and precision of their columns.
        counterNumField.setDocument(new DBPlainDocument(masterDataSet.getColumn("COUNTER_NUM").getCharacterCase(), masterDataSet.getColumn("COUNTER_NUM").getPrecision()));

        // 签约日期与锁定的日期不一样的情况。
        if (!fiscalDate2.equals(currentFiscalDate)) {
            // The shop's fiscal date differs from today. When
            // COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED is "B" in any case, an error is shown and the
            // frame closes; otherwise the user is asked to accept both dates, and anything but Yes
            // closes it.
            if (counterFiscalDateAllowed != null && counterFiscalDateAllowed.equalsIgnoreCase("B")) {
                JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
                this.dispose();
                return;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);
                String date2 = sdf.format(fiscalDate2);
                String currentDate = sdf.format(currentFiscalDate);
                switch (JOptionPane.showConfirmDialog(this, MessageFormat.format(resourceBundle.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"), date2, currentDate), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    confirmLabel.setVisible(true);// 显示签约日期提示标签。
                    // Unless COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED reads as true, the order date
                    // moves to today. When it does read as true, the shop's date is kept and
                    // confirmLabel marks the difference.
                    if (!BoolStr.getBoolean(counterFiscalDateAllowed)) {
                        fiscalDate2 = currentFiscalDate;
                    }
                    break;
                default:
                    this.dispose();
                    return;
                }
            }
        }

        // The order date may never be earlier than the shop's fiscal date; since fiscalDate2 is
        // either that date or today, this fails only when today was taken and is the earlier of
        // the two.
        if (fiscalDate2.compareTo(fiscalDate) < 0) {
            JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return;
        }

        // With ADDRESS_MANUAL_EDITING_DISABLED true for "CUO", the five address fields are
        // disabled and marked false in awareComponentMap.
        if (addressEditingDisabled) {// 控制不允许用户修改地址信息。
            for (DataSetAware aware : new DataSetAware[] { custPstdField, custPvnField, custCtyField, custDistField, custAddrField }) {
                awareComponentMap.put(aware, false);
                DataSetHelper.enableDataAwareComponent(aware, false);
            }
        }
        // Labels of the columns listed in highlightFields are coloured: "CUST_NAME;CUST_MBL_NUM"
        // colours the name and mobile labels. Names without a label here are skipped, although
        // validateRow still requires them.
        if (highlightFields != null && highlightFields.length() > 0) {// 根据设置的高亮显示代码高亮显示客户基础资料相关代码
            Object[][] staticLabelArray = { { "CUST_ID", custIdLabel }, { "CARD_NUM", cardNumLabel }, { "EXPD_DATE", expdDateLabel }, { "REQD_DATE", reqdDateLabel }, { "DELIV_WAY", delivWayLabel }, { "RTN_WAY", rtnWayLabel }, { "FCH_SHOP_ID", custLabel }, { "FWDR_ID", fwdrLabel }, { "CIV_CNT", civCntLabel }, { "STL_WAY", stlWayLabel }, { "CIV_TITLE", civTitleLabel }, { "CUST_PSTD", custPstdLabel }, { "CUST_PVN", custPvnLabel }, { "CUST_ADDR", custAddrLabel }, { "CUST_COM", custComLabel }, { "CUST_CTY", custCtyLabel }, { "CUST_DIST", custDistLabel }, { "CUST_NAME", custNameLabel }, { "CUST_TEL_NUM", custTelLabel }, { "CUST_MBL_NUM", custMblLabel } };
            HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
            for (int k = 0; k < staticLabelArray.length; k++) {
                // 生成静态标签映射（名字到标签）
                labelMap.put(staticLabelArray[k][0].toString(), (JLabel) staticLabelArray[k][1]);
            }

            String[] labels = highlightFields.split(";");
            for (String label : labels) {
                if (label.length() == 0) {
                    continue;
                }
                if (labelMap.containsKey(label)) {
                    labelMap.get(label).setForeground(SystemColor.activeCaption);
                }
            }
        }
        // FSCL_DATE is written again because fiscalDate2 may have changed since fillMaster ran
        // above.
        masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate2.getTime()));

        if (rccDataSet.rowCount() > 0) {
            rccComboBox.setSelectedIndex(0);
        }
        // UI_CUSTOMER_SUBSCRIBE_DESK holds ';' entries such as "PRN=x" for the PAY, PRN and HINT
        // boxes. An entry with an empty value is skipped. doClick is used only when the box
        // differs from BoolStr's reading of the value, so the box's action runs just as on a real
        // click.
        if (checkboxSettings != null && checkboxSettings.trim().length() > 0) {// 恢复保存的复选框（付款、打印、提示）状态
            for (String s : checkboxSettings.split(";")) {
                String[] sa = s.split("=", -1);
                if (sa[1].trim().length() == 0) {
                    continue;
                }
                if (sa[0].equals("PAY")) {
                    if ((BoolStr.getBoolean(sa[1]) && !payCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && payCheckBox.isSelected())) {
                        payCheckBox.doClick();
                    }
                } else if (sa[0].equals("PRN")) {
                    if ((BoolStr.getBoolean(sa[1]) && !printCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && printCheckBox.isSelected())) {
                        printCheckBox.doClick();
                    }
                } else if (sa[0].equals("HINT")) {
                    if ((BoolStr.getBoolean(sa[1]) && !hintCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && hintCheckBox.isSelected())) {
                        hintCheckBox.doClick();
                    }
                }
            }
        }
    }

    /**
     * Creates every data set with its columns and listeners, then the whole Swing layout. It is
     * called once from the constructor, before any settings are known, so fields that depend on
     * the shop are adjusted later in loadSubscribeData.
     */
    private void buildUi() throws Exception {

        // Pick list and lookup data sets
        civSet = new StorageDataSet();
        // Pick-list sources start empty and are filled from the settings array by slot in
        // loadSubscribeData.
        delivWayDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        stlWayDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        cardSet = new StorageDataSet();
        codeDataSet = new StorageDataSet();
        codeSet = new StorageDataSet();
        payModeDataSet = new StorageDataSet();
        sellerDataSet = new StorageDataSet();

        masterDataSet = new StorageDataSet();

        // Each column is configured by setModel with a "TABLE.COLUMN" name; the listeners attached
        // here carry out the lookups described on their classes.
        masterDataSet.setColumns(new Column[]{new Column() {
            {
                setModel("CUO.CUO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.DOC_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.FSCL_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.UNIT_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_UNIT.UNIT_CODE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_UNIT.UNIT_NAME");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO.SHOP_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SHOP.SHOP_NUM");
            }
        }, new Column() {
            {
                setModel("SHOP.SHOP_NAME");
            }
        }, new Column() {
            {
                setModel("SHOP.OWNER_ID");
            }
        }, new Column() {
            {
                setModel("RLB.COUNTER_ID");
            }
        }, new Column() {
            {
                setModel("COUNTER.COUNTER_NUM");
                // Counter entry: the custom edit listener opens the picker, and the change
                // listener resolves and checks the number.
                addColumnCustomEditListener(new MasterDataSetCounterNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetCounterNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("COUNTER.COUNTER_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.RCC_ID");
                addColumnCustomEditListener(new MasterDataSetRccIdColumnCustomEditListener());
                setVisible(0);
            }
        }, new Column() {
            {
                // Choosing an RCC_NAME writes the matching RCC_ID from rccDataSet into this row,
                // which is why validateRow tests RCC_ID rather than the name.
                setPickList(new PickListDescriptor(rccDataSet, new String[]{"RCC_ID"},
                        new String[]{"RCC_NAME"},
                        new String[]{"RCC_ID"},
                        "RCC_NAME", true));
                setModel("RCC.RCC_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.EX_SYS_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setPickList(new PickListDescriptor(codeSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"EX_SYS_ID"},
                        "DESCRIPTION", true));
                setModel("SYS_CODE_DESC.EX_SYS_DESC");
            }
        }, new Column() {
            {
                setModel("CUO.EX_CUO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.EX_CUST_CODE");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUST.CUST_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CUO.CUST_OWNER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUST.CUST_GRD");
            }
        }, new Column() {
            {
                // Two columns share the CUST.DISC_RATE model under different names: VIP_DISC_RATE
                // holds the customer's own rate and EXT_VIP_DISC_RATE the rate for external
                // grades, both written by loadCustomer.
                setModel("CUST.DISC_RATE");
                setColumnName("VIP_DISC_RATE");
            }
        }, new Column() {
            {
                setModel("CUST.DISC_RATE");
                setColumnName("EXT_VIP_DISC_RATE");
            }
        }, new Column() {
            {
                setModel("CUST.PNT_AVL");
            }
        }, new Column() {
            {
                // The card number can't be typed; it is written by ReadCardAction, the customer
                // dialog or a loaded order, and each write goes through the card listener.
                setModel("CUO.CARD_NUM");
                setEditable(false);
                addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CARD.CARD_PSWD");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_VALD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.CUST_VALD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"CUST_VALD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CARD.DA_ID");
            }
        }, new Column() {
            {
                setModel("CUO.OPR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("OPR.OPR_NUM");
            }
        }, new Column() {
            {
                setModel("OPR.OPR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.OP_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.SMTR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SMTR.SMTR_NUM");
            }
        }, new Column() {
            {
                setModel("SMTR.SMTR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.SMT_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.CLSR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CLSR.CLSR_NUM");
            }
        }, new Column() {
            {
                setModel("CLSR.CLSR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CLS_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.REQD_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.EXPD_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.ALLOC_INVD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.ALLOC_INVD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"ALLOC_INVD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.DELIV_WAY");
                // The delivery listener runs after each change and toggles the pickup controls and
                // free postage.
                addColumnChangeListener(new MasterDataSetDelivWayColumnChangeListener());
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
                setPickList(new PickListDescriptor(delivWayDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"DELIV_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.RTN_WAY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.RTN_WAY_DESC");
                // The RTN_WAY pick list reads civSet, which loadSubscribeData fills with the
                // CUO_RTN_WAY codes.
                setPickList(new PickListDescriptor(civSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"RTN_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FCH_UNIT_ID");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FCH_SHOP_ID");
            }
        }, new Column() {
            {
                // Pickup shop entry: the dialog picks a unit, and the change listener checks that
                // it belongs to the retail circle.
                addColumnCustomEditListener(new MasterDataSetFchShopNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetFchShopNumColumnChangeListener());
                setModel("FCH_SHOP.FCH_SHOP_NUM");
            }
        }, new Column() {
            {
                setModel("FCH_SHOP.FCH_SHOP_NAME");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FWDR_ID");
            }
        }, new Column() {
            {
                // Forwarder entry, with the same picker-then-validate pair as the pickup shop.
                addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
                setModel("FORWARDER.FWDR_NUM");
            }
        }, new Column() {
            {
                setModel("FORWARDER.FWDR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_PSTD");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_PVN");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_CTY");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_DIST");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_ADDR");
                addColumnCustomEditListener(new MasterDataSetAddressColumnCustAddrEditListener());
                // Custom editable, so custAddrButton opens the address editor for all the address
                // columns together.
                setCustomEditable(true);
            }
        }, new Column() {
            {
                setModel("CUO.CUST_COM");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_TEL_NUM");
                // The phone listeners check numbers only against patterns read from parameters.
                addColumnChangeListener(new MasterDataSetCustTelNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("CUO.CUST_MBL_NUM");
                addColumnChangeListener(new MasterDataSetCustMblNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("CUO.STL_WAY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.STL_WAY_DESC");
                setPickList(new PickListDescriptor(stlWayDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"STL_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.CIV_REQD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.CIV_REQD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"CIV_REQD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.CIV_TITLE");
            }
        }, new Column() {
            {
                setModel("CUO.CIV_CNT");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_INIT_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_INIT_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_DELIV_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_DELIV_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RTN_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RTN_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RPL_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RPL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.FREE_PSTG");
                // FREE_PSTG's listener clears freight and sets the freight field's editability.
                addColumnChangeListener(new MasterDataSetColumnFreePstgChangeListener());
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
                setCustomEditable(true);
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"FREE_PSTG"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.FREIGHT");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.EFFECTIVE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO.PROGRESS");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.SUSPENDED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.CANCELLED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.CLOSED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.AUTO_ADM");
            }
        }, new Column() {
            {
                setModel("CUO.ADM_TIMES");
            }
        }, new Column() {
            {
                setModel("CUO.LAST_ADM_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.CPO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.REMARKS");
            }
        }, new Column() {
            {
                setModel("CUO.SLR_MSG");
            }
        }, new Column() {
            {
                setModel("CUO.BYR_MSG");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_QTY");
                setColumnName("TTL_QTY_SUM");
                // Sums the master set's TTL_QTY column through SumAggOperator; TTL_VAL_SUM and
                // TTL_PAY_VAL_SUM below do the same for their columns.
                setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO.TTL_VAL");
                setColumnName("TTL_VAL_SUM");
                setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO.TTL_PAY_VAL");
                setColumnName("TTL_PAY_VAL_SUM");
                setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                // DATE_TYPE has no model; loadCustomer writes "BIRTHDAY" or "DAILY" here, and
                // applyDiscountRates and the settlement map read it.
                setDataType(16);
                setScale(20);
                setColumnName("DATE_TYPE");
            }
        }});
        masterDataSet.open();
        // The edit listener is added after open, so opening the set does not call validateRow.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        detailDataSet = new StorageDataSet();
        // The detail listeners are added before the columns are defined and the set is opened.
        detailDataSet.addEditListener(new DetailDataSetEditListener());
        detailDataSet.addDataChangeListener(new DetailDataSetDataChangeListener());

        detailDataSet.setColumns(new Column[]{new Column() {
            {
                setModel("CUO_DTL.PROD_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PRODUCT.PROD_CODE");
            }
        }, new Column() {
            {
                setModel("PROD_CLS.PROD_CLS_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.PROD_NAME");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.SPEC_GRP_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.QTY_DIGIT");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.BRAND_ID");
            }
        }, new Column() {
            {
                setPickList(new PickListDescriptor(brandDataSet,
                        new String[]{"BRAND_ID"},
                        new String[]{"BRAND_NAME"},
                        new String[]{"BRAND_ID"},
                        "BRAND_NAME", true));
                setModel("BRAND.BRAND_NAME");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.PROD_CAT_ID");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.GENDER");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.YEAR_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.SEASON");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.MKT_SORT");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.MKT_TYPE");
            }
        }, new Column() {
            {
                setModel("PRODUCT.COLOR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("COLOR.COLOR_CODE");
                setCustomEditable(true);
                setPickList(new PickListDescriptor(colorDataSet,
                        new String[]{"COLOR_ID"},
                        new String[]{"COLOR_CODE"},
                        new String[]{"COLOR_ID"},
                        "COLOR_CODE", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("COLOR.COLOR_NAME");
                setEditable(false);
                setPickList(new PickListDescriptor(colorDataSet,
                        new String[]{"COLOR_ID"},
                        new String[]{"COLOR_NAME"},
                        new String[]{"COLOR_ID"},
                        "COLOR_NAME", true));
            }
        }, new Column() {
            {
                setModel("PRODUCT.SPEC_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_CODE");
                // The three SPEC_ pick lists read their rows from cardSet, which holds the
                // SpecHelper record set.
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_CODE"},
                        new String[]{"SPEC_ID"},
                        "SPEC_CODE", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_NUM");
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_NUM"},
                        new String[]{"SPEC_ID"},
                        "SPEC_NUM", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_NAME");
                setEditable(false);
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_NAME"},
                        new String[]{"SPEC_ID"},
                        "SPEC_NAME", true));
            }
        }, new Column() {
            {
                setModel("PRODUCT.EDITION");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.LINE_NUM");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.ROW_NUM");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.UNIT_PRICE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.DISC_RATE");
            }
        }, new Column() {
            {
                // applyDiscountRates stores here the best VIP rate it found for the line.
                setModel("RLB_DTL.VIP_DISC_RATE");
            }
        }, new Column() {
            {
                // ORG_DISC_RATE keeps the list discount rate as the base for VIP discounts; it is
                // reset by applyUnitPrices and set when a line is added.
                setModel("CUO_DTL.DISC_RATE");
                setColumnName("ORG_DISC_RATE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.FNL_PRICE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.QTY");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.DELIV_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.DELIV_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RTN_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RTN_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RPL_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RPL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.SELLER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NAME");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.EX_PROD_CODE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.REMARKS");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.QTY");
                setColumnName("QTY_SUM");
                // QTY_SUM and VAL_SUM feed the total labels, and VAL_SUM is the base of the
                // payable total in ExecuteAction.
                setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.VAL");
                setColumnName("VAL_SUM");
                setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setVisible(0);
                // MAX_LINE_NUM and MAX_ROW_NUM below give prepareRow the highest numbers in use.
                setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
                setCalcType(2);
                setModel("CUO_DTL.LINE_NUM");
                setColumnName("MAX_LINE_NUM");
            }
        }, new Column() {
            {
                setVisible(0);
                setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
                setCalcType(2);
                setModel("CUO_DTL.ROW_NUM");
                setColumnName("MAX_ROW_NUM");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_UNIT_PRICE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_DISC_RATE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_FNL_PRICE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_QTY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_VAL");
                setVisible(0);
            }
        }});
        detailDataSet.open();

        // Seller entry
        sellerDataSet.setColumns(new com.borland.dx.dataset.Column[]{new Column() {
            {
                // The seller set uses the same models as the line's seller columns, so its values
                // copy straight across.
                setModel("CUO_DTL.SELLER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NUM");
                setCustomEditable(true);
                // The picker and the lookup for sellers work on sellerDataSet, not on the lines.
                addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
                addColumnChangeListener(new DetailDataSetSellerNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NAME");
                setEditable(false);
            }
        }});
        sellerDataSet.open();

        // Payments
        extraDataSet = new StorageDataSet();
        // The payment line columns, saved as the third delta set when payCheckBox is checked.
        extraDataSet.setColumns(new com.borland.dx.dataset.Column[]{new Column() {
            {
                setModel("CPO_PAY.LINE_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_MODE_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PAY_MODE.PAY_MODE_CODE");
                setVisible(0);
                setPickList(new PickListDescriptor(payModeDataSet,
                        new String[]{"PAY_MODE_ID"},
                        new String[]{"PAY_MODE_CODE"},
                        new String[]{"PAY_MODE_ID"},
                        "PAY_MODE_CODE", true));
            }
        }, new Column() {
            {
                setModel("PAY_MODE.PAY_MODE_NAME");
                setPickList(new PickListDescriptor(payModeDataSet,
                        new String[]{"PAY_MODE_ID"},
                        new String[]{"PAY_MODE_NAME"},
                        new String[]{"PAY_MODE_ID"},
                        "PAY_MODE_NAME", true));
                setCaption(DataModel.getDefault().getCaption("PAY_MODE"));
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CURR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CARD_NUM");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CARD.CARD_PSWD");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.ORG_PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.EXCH_RATE");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.REF_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.SWF_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CARD_VALD");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                // MAX_LINE_NUM and PAY_VAL_SUM aggregate the payment lines in the same way as the
                // line aggregates.
                setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
                setCalcType(2);
                setDataType(10);
                setModel("CPO_PAY.LINE_NUM");
                setColumnName("MAX_LINE_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_VAL");
                setVisible(0);
                setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
                setCalcType(2);
                setColumnName("PAY_VAL_SUM");
            }
        }});
        extraDataSet.open();

        this.getContentPane().setLayout(new BorderLayout());
        // Closing is left to ThisInternalFrameListener, which asks when lines exist and disposes
        // the frame itself.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.setTitle(resourceBundle.getString("CUSTOMER_SUBSCRIBE"));
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Buttons show only the action icon; setAction copies the action's name into the text, so
        // the text is cleared afterwards.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        readCustomerButton = new JButton();
        readCustomerButton.setAction(readCustomerAction);
        readCustomerButton.setText("");
        toolBar.add(readCustomerButton);
        clearCustomerButton = new JButton();
        clearCustomerButton.setAction(clearCustomerAction);
        clearCustomerButton.setText("");
        toolBar.add(clearCustomerButton);
        resetButton = new JButton();
        resetButton.setAction(resetAction);
        resetButton.setText("");
        toolBar.add(resetButton);
        toolBar.addSeparator();
        executeButton = new JButton();
        executeButton.setAction(executeAction);
        executeButton.setText("");
        toolBar.add(executeButton);
        toolBar.addSeparator();
        reprintButton = new JButton();
        reprintButton.setAction(reprintAction);
        reprintButton.setText("");
        toolBar.add(reprintButton);
        reprintLastButton = new JButton();
        reprintLastButton.setAction(reprintLastAction);
        reprintLastButton.setText("");
        toolBar.add(reprintLastButton);
        toolBarSpacerPanel = new JPanel();
        toolBar.add(toolBarSpacerPanel);
        payCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PAYMENT"));
        // The payment box's action only returns focus to product entry; ExecuteAction reads the
        // box's state.
        payCheckBox.setAction(paySwitchAction);
        toolBar.add(payCheckBox);
        printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
        // The print box has no action; PrintSwitchAction reaches it through the hot key, and
        // ExecuteAction reads its state.
        toolBar.add(printCheckBox);
        hintCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PROMPT"));
        hintCheckBox.setAction(hintSwitchAction);
        toolBar.add(hintCheckBox);

        bottomPanel2 = new JPanel();
        this.getContentPane().add(bottomPanel2, BorderLayout.CENTER);
        GridBagLayout gbl_bottomPanel2 = new GridBagLayout();
        bottomPanel2.setLayout(gbl_bottomPanel2);
        detailPanel = new JPanel();
        GridBagLayout gbl_detailPanel = new GridBagLayout();
        detailPanel.setLayout(gbl_detailPanel);
        detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SHOP")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        bottomPanel2.add(detailPanel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        detailPanel.add(shopNumLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        shopNumField = new JTextField();
        shopNumField.setColumns(10);
        // Display only; loadSubscribeData fills it with shopNum and shopName.
        shopNumField.setEditable(false);
        detailPanel.add(shopNumField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        detailPanel.add(shopNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        shopNameField = new JdbTextField();
        shopNameField.setEditable(false);
        detailPanel.add(shopNameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        counterNumLabel = new JLabel();
        // The counter number label is coloured, like the other labels of fields that validateRow
        // requires.
        counterNumLabel.setForeground(SystemColor.activeCaption);
        counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
        detailPanel.add(counterNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        counterNumPanel = new JPanel();
        counterNumPanel.setLayout(new BorderLayout());
        detailPanel.add(counterNumPanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        counterNumField = new JdbTextField();
        counterNumField.setColumns(10);
        counterNumField.setDataSet(masterDataSet);
        counterNumField.setColumnName("COUNTER_NUM");
        counterNumPanel.add(counterNumField);
        counterNumButton = new JdbButton();
        counterNumButton.setDataSet(masterDataSet);
        counterNumButton.setColumnName("COUNTER_NUM");
        counterNumButton.setMargin(new Insets(0, 0, 0, 0));
        counterNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        counterNumPanel.add(counterNumButton, BorderLayout.EAST);
        counterNameLabel = new JLabel();
        counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));
        detailPanel.add(counterNameLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        counterNameField = new JdbTextField();
        counterNameField.setDataSet(masterDataSet);
        counterNameField.setColumnName("COUNTER_NAME");
        counterNameField.setEditable(false);
        detailPanel.add(counterNameField, new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("CUO.FSCL_DATE"));
        detailPanel.add(fsclDateLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        fsclDateField = new JdbTextField();
        fsclDateField.setColumns(10);
        fsclDateField.setDataSet(masterDataSet);
        fsclDateField.setColumnName("FSCL_DATE");
        fsclDateField.setEditable(false);
        detailPanel.add(fsclDateField, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        confirmLabel = new JLabel();
        confirmLabel.setForeground(Color.RED);
        // Hidden until the user accepts a fiscal date that differs from today.
        confirmLabel.setVisible(false);
        confirmLabel.setText(resourceBundle.getString("MARK_DATE_DIFF"));
        detailPanel.add(confirmLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        basicPanel = new JPanel();
        GridBagLayout gbl_basicPanel = new GridBagLayout();
        gbl_basicPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gbl_basicPanel.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicPanel.setLayout(gbl_basicPanel);
        tabbedPane = new JTabbedPane();
        // Each tab switch runs DataPaneChangeListener, which focuses product entry on the detail
        // tab.
        tabbedPane.addChangeListener(new DataPaneChangeListener());
        bottomPanel2.add(tabbedPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("BASIC")), null, basicPanel, null);
        rccLabel = new JdbLabel();
        rccLabel.setForeground(SystemColor.activeCaption);
        rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
        basicPanel.add(rccLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        rccComboBox = new JdbComboBox();
        rccComboBox.setPrototypeDisplayValue("");
        rccComboBox.setDataSet(masterDataSet);
        rccComboBox.setColumnName("RCC_NAME");
        basicPanel.add(rccComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        reqdDateLabel = new JLabel();
        reqdDateLabel.setText(DataModel.getDefault().getLabel("CUO.REQD_DATE"));
        basicPanel.add(reqdDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        reqdDatePicker = new JdbDatePicker();
        reqdDatePicker.setDataSet(masterDataSet);
        reqdDatePicker.setColumnName("REQD_DATE");
        basicPanel.add(reqdDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        expdDateLabel = new JLabel();
        expdDateLabel.setText(DataModel.getDefault().getLabel("CUO.EXPD_DATE"));
        basicPanel.add(expdDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        datePicker = new JdbDatePicker();
        datePicker.setDataSet(masterDataSet);
        datePicker.setColumnName("EXPD_DATE");
        basicPanel.add(datePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        allocInvdLabel = new JdbLabel();
        allocInvdLabel.setForeground(SystemColor.activeCaption);
        allocInvdLabel.setText(DataModel.getDefault().getLabel("CUO.ALLOC_INVD"));
        basicPanel.add(allocInvdLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        allocInvdComboBox = new JdbComboBox();
        allocInvdComboBox.setPrototypeDisplayValue("");
        allocInvdComboBox.setDataSet(masterDataSet);
        allocInvdComboBox.setColumnName("ALLOC_INVD_DESC");
        basicPanel.add(allocInvdComboBox, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivWayLabel = new JdbLabel();
        delivWayLabel.setText(DataModel.getDefault().getLabel("CUO.DELIV_WAY"));
        basicPanel.add(delivWayLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWayComboBox = new JdbComboBox();
        delivWayComboBox.setPrototypeDisplayValue("");
        delivWayComboBox.setDataSet(masterDataSet);
        delivWayComboBox.setColumnName("DELIV_WAY_DESC");
        basicPanel.add(delivWayComboBox, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rtnWayLabel = new JdbLabel();
        rtnWayLabel.setText(DataModel.getDefault().getLabel("CUO.RTN_WAY"));
        basicPanel.add(rtnWayLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rtnWayComboBox = new JdbComboBox();
        rtnWayComboBox.setPrototypeDisplayValue("");
        rtnWayComboBox.setDataSet(masterDataSet);
        rtnWayComboBox.setColumnName("RTN_WAY_DESC");
        basicPanel.add(rtnWayComboBox, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        stlWayLabel = new JdbLabel();
        stlWayLabel.setText(DataModel.getDefault().getLabel("CUO.STL_WAY"));
        basicPanel.add(stlWayLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stlWayComboBox = new JdbComboBox();
        stlWayComboBox.setPrototypeDisplayValue("");
        stlWayComboBox.setDataSet(masterDataSet);
        stlWayComboBox.setColumnName("STL_WAY_DESC");
        basicPanel.add(stlWayComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custLabel = new JLabel();
        custLabel.setText(DataModel.getDefault().getLabel("FCH_SHOP.FCH_SHOP_NUM"));
        basicPanel.add(custLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fchShopNumPanel = new JPanel();
        fchShopNumPanel.setLayout(new BorderLayout());
        basicPanel.add(fchShopNumPanel, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custNumField2 = new JdbTextField();
        custNumField2.setColumns(15);
        custNumField2.setDataSet(masterDataSet);
        // Bound to FCH_SHOP_NUM and editable only while the delivery code is "S".
        custNumField2.setColumnName("FCH_SHOP_NUM");
        fchShopNumPanel.add(custNumField2);
        fchShopNumButton = new JdbButton();
        fchShopNumButton.setMargin(new Insets(0, 0, 0, 0));
        fchShopNumButton.setColumnName("FCH_SHOP_NUM");
        fchShopNumButton.setDataSet(masterDataSet);
        fchShopNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fchShopNumPanel.add(fchShopNumButton, BorderLayout.EAST);
        fchShopNameLabel = new JLabel();
        fchShopNameLabel.setText(DataModel.getDefault().getLabel("FCH_SHOP.FCH_SHOP_NAME"));
        basicPanel.add(fchShopNameLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fchShopNameField = new JdbTextField();
        fchShopNameField.setColumns(15);
        fchShopNameField.setEditable(false);
        fchShopNameField.setDataSet(masterDataSet);
        fchShopNameField.setColumnName("FCH_SHOP_NAME");
        basicPanel.add(fchShopNameField, new GridBagConstraints(11, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civReqdLabel = new JdbLabel();
        civReqdLabel.setForeground(SystemColor.activeCaption);
        civReqdLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_REQD"));
        basicPanel.add(civReqdLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civReqdComboBox = new JdbComboBox();
        civReqdComboBox.setPrototypeDisplayValue("");
        civReqdComboBox.setDataSet(masterDataSet);
        civReqdComboBox.setColumnName("CIV_REQD_DESC");
        basicPanel.add(civReqdComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel = new JLabel();
        basicPanel.add(civTitleLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_TITLE"));
        civTitleField = new JdbTextField();
        civTitleField.setDataSet(masterDataSet);
        civTitleField.setColumnName("CIV_TITLE");
        basicPanel.add(civTitleField, new GridBagConstraints(8, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel = new JLabel();
        basicPanel.add(civCntLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_CNT"));
        civCntField = new JdbTextField();
        civCntField.setDataSet(masterDataSet);
        civCntField.setColumnName("CIV_CNT");
        basicPanel.add(civCntField, new GridBagConstraints(2, 6, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrLabel = new JLabel();
        fwdrLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
        basicPanel.add(fwdrLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumPanel = new JPanel();
        fwdrNumPanel.setLayout(new BorderLayout());
        basicPanel.add(fwdrNumPanel, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumField = new JdbTextField();
        fwdrNumField.setColumns(15);
        fwdrNumField.setDataSet(masterDataSet);
        fwdrNumField.setColumnName("FWDR_NUM");
        fwdrNumPanel.add(fwdrNumField);
        fwdrNumButton = new JdbButton();
        fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
        fwdrNumButton.setColumnName("FWDR_NUM");
        fwdrNumButton.setDataSet(masterDataSet);
        fwdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        basicPanel.add(fwdrNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameField = new JdbTextField();
        fwdrNameField.setColumns(15);
        fwdrNameField.setEditable(false);
        fwdrNameField.setDataSet(masterDataSet);
        fwdrNameField.setColumnName("FWDR_NAME");
        basicPanel.add(fwdrNameField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        freePstgLabel = new JdbLabel();
        freePstgLabel.setForeground(SystemColor.activeCaption);
        freePstgLabel.setText(DataModel.getDefault().getLabel("CUO.FREE_PSTG"));
        basicPanel.add(freePstgLabel, new GridBagConstraints(7, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        enableCombo = new JdbComboBox();
        enableCombo.setPrototypeDisplayValue("");
        enableCombo.setDataSet(masterDataSet);
        enableCombo.setColumnName("FREE_PSTG_DESC");
        basicPanel.add(enableCombo, new GridBagConstraints(8, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        freightLabel = new JLabel();
        freightLabel.setText(DataModel.getDefault().getLabel("CUO.FREIGHT"));
        basicPanel.add(freightLabel, new GridBagConstraints(10, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        freightField = new JdbTextField();
        freightField.setDataSet(masterDataSet);
        freightField.setColumnName("FREIGHT");
        basicPanel.add(freightField, new GridBagConstraints(11, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custIdLabel = new JdbLabel();
        custIdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        basicPanel.add(custIdLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custNumField = new JdbTextField();
        // A double-click here opens the customer's personnel record.
        custNumField.addMouseListener(new CustNumMouseListener());
        custNumField.setColumnName("CUST_NUM");
        custNumField.setDataSet(masterDataSet);
        basicPanel.add(custNumField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custNameLabel = new JdbLabel();
        custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        basicPanel.add(custNameLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custNameField = new JdbTextField();
        custNameField.setDataSet(masterDataSet);
        custNameField.setColumnName("CUST_NAME");
        basicPanel.add(custNameField, new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel = new JLabel();
        basicPanel.add(cardNumLabel, new GridBagConstraints(7, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel.setText(DataModel.getDefault().getLabel("CUO.CARD_NUM"));
        cardNumField = new JdbTextField();
        cardNumField.setDataSet(masterDataSet);
        cardNumField.setColumnName("CARD_NUM");
        basicPanel.add(cardNumField, new GridBagConstraints(8, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pntAvlLabel = new JLabel();
        basicPanel.add(pntAvlLabel, new GridBagConstraints(10, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pntAvlLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));
        pntAvlField = new JdbTextField();
        pntAvlField.setEditable(false);
        pntAvlField.setDataSet(masterDataSet);
        pntAvlField.setColumnName("PNT_AVL");
        basicPanel.add(pntAvlField, new GridBagConstraints(11, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custPstdLabel = new JdbLabel();
        custPstdLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PSTD"));
        basicPanel.add(custPstdLabel, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custPstdField = new JdbTextField();
        custPstdField.setDataSet(masterDataSet);
        custPstdField.setColumnName("CUST_PSTD");
        basicPanel.add(custPstdField, new GridBagConstraints(2, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custPvnLabel = new JdbLabel();
        custPvnLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PVN"));
        basicPanel.add(custPvnLabel, new GridBagConstraints(4, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custPvnField = new JdbTextField();
        custPvnField.setDataSet(masterDataSet);
        custPvnField.setColumnName("CUST_PVN");
        basicPanel.add(custPvnField, new GridBagConstraints(5, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custCtyLabel = new JdbLabel();
        custCtyLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_CTY"));
        basicPanel.add(custCtyLabel, new GridBagConstraints(7, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custCtyField = new JdbTextField();
        custCtyField.setDataSet(masterDataSet);
        custCtyField.setColumnName("CUST_CTY");
        basicPanel.add(custCtyField, new GridBagConstraints(8, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custDistLabel = new JdbLabel();
        custDistLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_DIST"));
        basicPanel.add(custDistLabel, new GridBagConstraints(10, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custDistField = new JdbTextField();
        custDistField.setDataSet(masterDataSet);
        custDistField.setColumnName("CUST_DIST");
        basicPanel.add(custDistField, new GridBagConstraints(11, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custAddrLabel = new JdbLabel();
        custAddrLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_ADDR"));
        basicPanel.add(custAddrLabel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custAddrPanel = new JPanel();
        custAddrPanel.setLayout(new BorderLayout());
        basicPanel.add(custAddrPanel, new GridBagConstraints(2, 14, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custAddrField = new JdbTextField();
        custAddrField.setDataSet(masterDataSet);
        custAddrField.setColumnName("CUST_ADDR");
        custAddrPanel.add(custAddrField);
        custAddrButton = new JdbButton();
        custAddrButton.setDataSet(masterDataSet);
        custAddrButton.setColumnName("CUST_ADDR");
        custAddrButton.setMargin(new Insets(0, 0, 0, 0));
        custAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        custAddrPanel.add(custAddrButton, BorderLayout.EAST);
        custComLabel = new JdbLabel();
        custComLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_COM"));
        basicPanel.add(custComLabel, new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custComField = new JdbTextField();
        custComField.setDataSet(masterDataSet);
        custComField.setColumnName("CUST_COM");
        basicPanel.add(custComField, new GridBagConstraints(2, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custTelLabel = new JdbLabel();
        custTelLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_TEL_NUM"));
        basicPanel.add(custTelLabel, new GridBagConstraints(4, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custTelNumField = new JdbTextField();
        custTelNumField.setDataSet(masterDataSet);
        custTelNumField.setColumnName("CUST_TEL_NUM");
        basicPanel.add(custTelNumField, new GridBagConstraints(5, 16, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custMblLabel = new JdbLabel();
        custMblLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_MBL_NUM"));
        basicPanel.add(custMblLabel, new GridBagConstraints(7, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custMblNumField = new JdbTextField();
        custMblNumField.setDataSet(masterDataSet);
        custMblNumField.setColumnName("CUST_MBL_NUM");
        basicPanel.add(custMblNumField, new GridBagConstraints(8, 16, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fillerPanel = new JPanel();
        basicPanel.add(fillerPanel, new GridBagConstraints(1, 17, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        detailPanel2 = new JPanel();
        detailPanel2.setLayout(new BorderLayout());
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("DETAIL")), null, detailPanel2, null);
        remarkPanel = new JPanel();
        remarkPanel.setName("remarksPanel");
        GridBagLayout gbl_remarkPanel = new GridBagLayout();
        gbl_remarkPanel.columnWidths = new int[]{5, 0, 5};
        gbl_remarkPanel.rowHeights = new int[]{0, 5};
        remarkPanel.setLayout(gbl_remarkPanel);
        remarkPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CUO.REMARKS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        bottomPanel2.add(remarkPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        remarksField = new JdbTextField();
        remarksField.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Read-only; RemarkAction edits REMARKS through a dialog.
        remarksField.setEditable(false);
        remarksField.setColumnName("REMARKS");
        remarksField.setDataSet(masterDataSet);
        remarkPanel.add(remarksField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));
        detailPanel2.add(detailToolBar, BorderLayout.NORTH);
        detailDeleteButton = new JButton();
        detailDeleteButton.setAction(detailDeleteAction);
        detailDeleteButton.setText("");
        detailToolBar.add(detailDeleteButton);
        actionButton = new JButton();
        actionButton.setAction(detailClearAction);
        actionButton.setText("");
        detailToolBar.add(actionButton);
        detailTableScrollPane = new TableScrollPane();
        detailPanel2.add(detailTableScrollPane);
        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailDataSet);
        detailTableScrollPane.setViewportView(detailTable);
        // The table is read-only; lines change only through the code field and the line actions.
        detailTable.setEditable(false);
        // The preferred size is counted in row heights, 32 wide by 14 high.
        detailTableScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 14));

        // The remarks panel is only shown in the designer
        if (!Beans.isDesignTime()) {
            // Outside the designer the remarks panel starts hidden, and RemarkAction shows it once
            // the remarks are non-empty.
            remarkPanel.setVisible(false);
        }
        detailBottomPanel = new JPanel();
        detailBottomPanel.setLayout(new BorderLayout());
        detailPanel2.add(detailBottomPanel, BorderLayout.SOUTH);
        lineCountPanel = new JPanel();
        GridBagLayout gbl_lineCountPanel = new GridBagLayout();
        gbl_lineCountPanel.rowHeights = new int[]{0};
        gbl_lineCountPanel.columnWidths = new int[]{0, 0};
        lineCountPanel.setLayout(gbl_lineCountPanel);
        detailBottomPanel.add(lineCountPanel, BorderLayout.EAST);
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        lineCountPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        countLabel = new JLabel();
        countLabel.setText("0");
        lineCountPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        totalPanel = new JPanel();
        GridBagLayout gbl_totalPanel = new GridBagLayout();
        gbl_totalPanel.rowHeights = new int[]{5, 0, 5};
        gbl_totalPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        totalPanel.setLayout(gbl_totalPanel);
        detailBottomPanel.add(totalPanel, BorderLayout.WEST);
        ttlQtyLabel = new JLabel();
        totalPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
        qtySumLabel = new JdbLabel();
        qtySumLabel.setDataSet(detailDataSet);
        qtySumLabel.setColumnName("QTY_SUM");
        totalPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel = new JLabel();
        totalPanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
        ttlValSumLabel = new JdbLabel();
        ttlValSumLabel.setDataSet(detailDataSet);
        ttlValSumLabel.setColumnName("VAL_SUM");
        totalPanel.add(ttlValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        inputPanel = new JPanel();
        GridBagLayout gbl_inputPanel = new GridBagLayout();
        gbl_inputPanel.columnWidths = new int[]{0, 0, 0, 0};
        inputPanel.setLayout(gbl_inputPanel);
        inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        detailBottomPanel.add(inputPanel, BorderLayout.SOUTH);
        sellerPanel = new JPanel();
        GridBagLayout gbl_sellerPanel = new GridBagLayout();
        gbl_sellerPanel.columnWidths = new int[]{5, 0, 0, 0, 5, 0, 0};
        sellerPanel.setLayout(gbl_sellerPanel);
        inputPanel.add(sellerPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sellerLabel = new JLabel();
        sellerPanel.add(sellerLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        sellerLabel.setText(DataModel.getDefault().getLabel("SELLER"));
        sellerNumField = new JdbTextField();
        sellerNumField.addFocusListener(new SellerNumInputFieldFocusListener());
        // Enter is left to EnterEventKeyAdapter, which sends focus to the product field.
        sellerNumField.setNextFocusOnEnter(false);
        sellerNumField.setDataSet(sellerDataSet);
        sellerNumField.setColumnName("SELLER_NUM");
        sellerNumField.addKeyListener(new EnterEventKeyAdapter());
        sellerPanel.add(sellerNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Seller numbers are typed in upper case.
        sellerNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        sellerNumButton = new JdbButton();
        sellerNumButton.setDataSet(sellerDataSet);
        sellerNumButton.setColumnName("SELLER_NUM");
        sellerPanel.add(sellerNumButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumButton.setMargin(new Insets(0, 0, 0, 0));
        sellerNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        sellerNameField = new JdbTextField();
        sellerNameField.setEditable(false);
        sellerNameField.setDataSet(sellerDataSet);
        sellerNameField.setColumnName("SELLER_NAME");
        sellerPanel.add(sellerNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lockedCheckBox = new JCheckBox();
        lockedCheckBox.setText(DataModel.getDefault().getCaption("LOCKED"));
        sellerPanel.add(lockedCheckBox, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lockedCheckBox.addItemListener(new SellerLockedCheckItemListener());
        productInputPanel = new JPanel();
        GridBagLayout gbl_productPanel = new GridBagLayout();
        gbl_productPanel.columnWidths = new int[]{5, 0, 0, 0, 5};
        productInputPanel.setLayout(gbl_productPanel);
        inputPanel.add(productInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        productLabel = new JLabel();
        productInputPanel.add(productLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        productLabel.setText(DataModel.getDefault().getLabel("PRODUCT"));
        prodCodeField = new JTextField();
        prodCodeField.addFocusListener(new ProdCodeInputFieldFocusListener());
        prodCodeField.addKeyListener(new ProdCodeInputFieldKeyAdapter());
        productInputPanel.add(prodCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeField.setColumns(15);
        // Product codes are typed in upper case.
        prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        prodCodeInputButton = new JButton();
        prodCodeInputButton.addActionListener(new ProdCodeInputButtonActionListener());
        productInputPanel.add(prodCodeInputButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeInputButton.setMargin(new Insets(0, 0, 0, 0));
        prodCodeInputButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel2.add(bottomPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel = new JPanel();
        this.getContentPane().add(buttonPanel, BorderLayout.EAST);
        buttonPanel.setLayout(new BorderLayout(0, 0));
        promptFillerPanel = new JPanel();
        // Hidden until updateHintLayout finds the hint panel visible.
        promptFillerPanel.setVisible(false);
        buttonPanel.add(promptFillerPanel, BorderLayout.WEST);
        GridBagLayout gbl_promptFillerPanel = new GridBagLayout();
        gbl_promptFillerPanel.columnWidths = new int[]{5, 0, 0, 5};
        gbl_promptFillerPanel.rowHeights = new int[]{0, 5};
        promptFillerPanel.setLayout(gbl_promptFillerPanel);
        promptFillerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        hotKeyLabel = new JLabel();
        hotKeyLabel.setText(resourceBundle.getString("LBL_HOT_KEY"));
        promptFillerPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        actionHintLabel = new JLabel();
        actionHintLabel.setText(resourceBundle.getString("LBL_HOT_KEY_DESC"));
        promptFillerPanel.add(actionHintLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        hintPanel = new JPanel();
        promptFillerPanel.add(hintPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The keypad is built from keypadFormula in the constructor, or hidden when the keypad is
        // not enabled.
        keypadPanel = new KeypadPanel();
        keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonPanel.add(keypadPanel, BorderLayout.CENTER);
    }
    /**
     * 移动更正键盘启用
     */
    private boolean keypadEnabled = false;
    /**
     * Layout text for keypadPanel; the keypad stays off unless this is non-empty.
     */
    private String keypadFormula;
    /** 标志是否允许订货。 */
    private boolean canSubscribe = false;
    /**
     * CUSTOMER_ORDER_APPROVE permission, required for line price editing.
     */
    private boolean canApprove = false;
    /** 浮动键盘原先的启用状态。 */
    private boolean keypadWasEnabled = false;
    /**
     * Set only when COUNTER_CASH_DRAWER_DEVICE names a device.
     */
    private CashDrawer cashDrawer = null;
    /**
     * The larger of the shop and user minimum discount rates, passed to CounterPriceDialog; null
     * when neither is set.
     */
    private BigDecimal minDiscountRate = null;
    /**
     * From DOC_NEGATIVE_QUANTITY_ALLOWED for "CUO"; allows "-n" entries to drive a quantity below
     * zero.
     */
    private boolean allowNegativeQty = false;
    /**
     * Rounds line values; built from CUO_DETAIL_ROUND_RULE, or "2" when that is empty.
     */
    private RoundUnit roundUnit = null;
    private String detailRoundRule;
    /**
     * The last fetched price, shared by refreshPrice, the Enter handler and applyUnitPrices.
     */
    private PriceValue priceValue;

    /**
     * The PROD_CLS_ID whose price is in priceValue; refreshPrice skips the server when the key is
     * the same.
     */
    private BigDecimal lastPriceKey = null;
    private String checkboxSettings = "";

    /**
     * From CUO_MANDATORY_FIELDS: a ';' list of master columns that validateRow requires and
     * loadSubscribeData highlights.
     */
    private String highlightFields;
    /**
     * While true, the edit listeners and most column listeners return at once; clearData and the
     * card listener set it around bulk writes.
     */
    private boolean fillingFromCard = false;
    private BigDecimal unitPrice = null;
    private String pendingCardNum;
    /**
     * 电话号理格式
     */
    private String phonePattern = "";
    /** 输入缓存。 */
    private String pendingText = "";

    // Recomputes the VIP discount of the current detail row, or of all rows when currentRowOnly is false.
    private void applyDiscountRates(boolean currentRowOnly) {
        // Needs a customer and at least one line. The current edit is posted first and the row
        // position saved, because processing all rows moves the cursor.
        if (!this.masterDataSet.isNull("CUST_ID") && this.detailDataSet.rowCount() != 0) {
            this.detailDataSet.post();
            int savedRow = this.detailDataSet.getRow();
            if (!currentRowOnly) {
                this.detailDataSet.first();
            }

            String custGrade = this.masterDataSet.getString("CUST_GRD");
            String dateType = this.masterDataSet.getString("DATE_TYPE");
            String[] dateTypes;
            // A customer in a "BIRTHDAY" period is priced under both "DAILY" and "BIRTHDAY" and
            // gets the lower of the two results; any other date type is tried alone.
            if (dateType.equals("BIRTHDAY")) {
                dateTypes = new String[]{"DAILY", "BIRTHDAY"};
            } else {
                dateTypes = new String[]{dateType};
            }

            while(this.detailDataSet.inBounds()) {
                String rowBrandId = this.detailDataSet.getString("BRAND_ID");
                // The row's brand follows channelCode: "SH" uses brandId or defaultBrandId, "MB"
                // maps a non-empty brand to its MAIN_BRAND_ID, and other values keep the line's
                // brand.
                if (this.channelCode.equalsIgnoreCase("SH")) {
                    rowBrandId = this.brandId != null ? this.brandId : this.defaultBrandId;
                } else if (this.channelCode.equalsIgnoreCase("MB") && rowBrandId.length() > 0) {
                    rowBrandId = BrandHelper.getByBrandId(rowBrandId).getField("MAIN_BRAND_ID").getString();
                }

                // bestRate starts at 1, so a candidate wins only when it is below 1, and the
                // lowest candidate across the date types is kept.
                BigDecimal vipRate = BigDecimal.ONE;
                BigDecimal bestRate = vipRate;
                BigDecimal orgRate = this.detailDataSet.getBigDecimal("ORG_DISC_RATE");
                String[] types = dateTypes;
                int typeCount = dateTypes.length;

                for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                    String type = types[typeIndex];
                    // Unless priceMode is "I" or the customer's grade appears in extGradeCodes,
                    // the rate comes from priceTable in mode "U". Otherwise it comes from
                    // VIP_DISC_RATE, replaced by the per-brand DISC_RATE from recordSet when brand
                    // checks are on.
                    if (!this.priceMode.equals("I") && (this.extGradeCodes.length() <= 0 || this.extGradeCodes.indexOf(this.masterDataSet.getString("CUST_GRD") + ';') < 0)) {
                        if (this.priceMode.equals("U")) {
                            if (this.priceTable == null) {
                                vipRate = BigDecimal.ONE;
                            } else {
                                if (this.brandCheckEnabled) {
                                    // With brand checks on, the table is looked up with the
                                    // customer's grade for this row's brand when recordSet has
                                    // one.
                                    int located = this.recordSet.locate(0, "BRAND_ID", rowBrandId, 0);
                                    if (located >= 0) {
                                        custGrade = this.recordSet.getRecord(located).getField("CUST_GRD").getString();
                                    }
                                }

                                // The key is brand, grade, date type and PROD_CAT_ID, followed by
                                // the values of any priceKeyFields columns; with priceKeyFields
                                // [SEASON] the key has five parts.
                                String[] priceKeys = new String[4 + (this.priceKeyFields != null ? this.priceKeyFields.length : 0)];
                                System.arraycopy(new String[]{rowBrandId, custGrade, type, this.detailDataSet.getString("PROD_CAT_ID")}, 0, priceKeys, 0, 4);
                                if (this.priceKeyFields != null) {
                                    Variant value = new Variant();

                                    for(int keyIndex = 0; keyIndex < this.priceKeyFields.length; ++keyIndex) {
                                        this.detailDataSet.getVariant(this.priceKeyFields[keyIndex], value);
                                        priceKeys[4 + keyIndex] = value.toString();
                                    }
                                }

                                // The table returns text. Text that is not a number leaves vipRate
                                // at its earlier value.
                                String rateText = this.priceTable.get(priceKeys, new BigDecimal[]{orgRate});

                                try {
                                    vipRate = new BigDecimal(rateText);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } else {
                        if (this.masterDataSet.isNull("VIP_DISC_RATE")) {
                            vipRate = BigDecimal.ONE;
                        } else {
                            vipRate = this.masterDataSet.getBigDecimal("VIP_DISC_RATE");
                        }

                        if (this.brandCheckEnabled) {
                            int located = this.recordSet.locate(0, "BRAND_ID", rowBrandId, 0);
                            if (located >= 0 && !this.recordSet.getRecord(located).getField("DISC_RATE").isNull()) {
                                vipRate = this.recordSet.getRecord(located).getField("DISC_RATE").getNumber();
                            }
                        }
                    }

                    // An external-grade rate, when present, replaces the rate found above.
                    if (!this.masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
                        vipRate = this.masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
                    }

                    // The discount table uses the same key layout, with discountKeyFields as the
                    // extra columns.
                    String[] discountKeys = new String[4 + (this.discountKeyFields != null ? this.discountKeyFields.length : 0)];
                    System.arraycopy(new String[]{rowBrandId, custGrade, type, this.detailDataSet.getString("PROD_CAT_ID")}, 0, discountKeys, 0, 4);
                    if (this.discountKeyFields != null) {
                        Variant value = new Variant();

                        for(int keyIndex = 0; keyIndex < this.discountKeyFields.length; ++keyIndex) {
                            this.detailDataSet.getVariant(this.discountKeyFields[keyIndex], value);
                            discountKeys[4 + keyIndex] = value.toString();
                        }
                    }

                    // Whether the VIP rate is applied on top of the original rate, or only the lower of both is taken
                    String stackText = this.discountTable.get(discountKeys, new BigDecimal[]{orgRate});
                    boolean stacked;
                    // No entry, or a value that BoolStr reads as true, means the rates are
                    // stacked.
                    if (stackText != null && !BoolStr.getBoolean(stackText)) {
                        stacked = false;
                    } else {
                        stacked = true;
                    }

                    BigDecimal candidateRate;
                    // With orgRate 0.9 and vipRate 0.8, stacking gives 0.72; without stacking the
                    // lower of the two, 0.8, is taken.
                    if (stacked) {
                        candidateRate = orgRate.multiply(vipRate);
                    } else {
                        candidateRate = orgRate.compareTo(vipRate) < 0 ? orgRate : vipRate;
                    }

                    if (candidateRate.compareTo(bestRate) < 0) {
                        bestRate = candidateRate;
                    }
                }

                // VIP_DISC_RATE records the best rate found before the external rate is compared
                // once more below.
                this.detailDataSet.setBigDecimal("VIP_DISC_RATE", bestRate);
                if (!this.masterDataSet.isNull("EXT_VIP_DISC_RATE")) {
                    BigDecimal extRate = this.masterDataSet.getBigDecimal("EXT_VIP_DISC_RATE");
                    if (extRate.compareTo(bestRate) < 0) {
                        bestRate = extRate;
                    }
                }

                // DISC_RATE is rewritten only when it differs from bestRate rounded to the
                // column's scale, so lines already at that rate are left alone. FNL_PRICE becomes
                // UNIT_PRICE times the rate, 200 × 0.72 = 144, and calcLineValue updates VAL.
                if (this.detailDataSet.getBigDecimal("DISC_RATE").compareTo(bestRate.setScale(this.detailDataSet.getColumn("DISC_RATE").getScale(), 4)) != 0) {
                    this.detailDataSet.setBigDecimal("DISC_RATE", bestRate);
                    this.detailDataSet.setBigDecimal("FNL_PRICE", this.detailDataSet.getBigDecimal("UNIT_PRICE").multiply(bestRate));
                    this.calcLineValue();
                }

                // For a new line only the current row is processed, and the cursor stays on it.
                if (currentRowOnly) {
                    break;
                }

                this.detailDataSet.next();
            }

            if (!currentRowOnly) {
                // Returns to the row that was current before the loop started.
                this.detailDataSet.goToRow(savedRow);
            }

        }
    }

    // Reads "CODE=KEY;..." overrides from the shortcut configuration, falling back to the default keys.
    private void buildShortcutHints() {
        HashMap configured = new HashMap();
        String code;
        String[] defaultKeys;
        // Parses the HOT_KEYS parameter into code-to-key pairs.
        if (this.shortcutConfig != null) {
            int entryCount;
            String[] entries;
            for(int entryIndex = 0, entryCount2 = (entries = this.shortcutConfig.split(";")).length; entryIndex < entryCount2; ++entryIndex) {
                code = entries[entryIndex];
                // Entries without '=' or ending in '=' are ignored, so "ST=F12;HL=" configures
                // only ST, and HL keeps its default.
                if (code.length() != 0 && code.indexOf('=') >= 0 && code.indexOf('=') != code.length() - 1) {
                    int separator = code.indexOf('=');
                    configured.put(code.substring(0, separator), code.substring(separator + 1));
                }
            }
        }

        // codes, defaultKeys and actions are parallel arrays matched by index.
        String[] codes = new String[]{"HL", "ST", "RC", "RP", "RC", "HM", "PC", "RM", "LM", "CL", "DL", "^P", "^T", "^CD"};
        defaultKeys = new String[]{"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "SHF+F3", "SHF+F7", "SHF+F8"};
        Action[] actions = new Action[]{this.helpAction, this.executeAction, this.readCardAction, this.reprintAction, this.readCustomerAction, this.homeAction, this.detailPriceAction, this.remarkAction, this.detailRemarkAction, this.resetAction, this.detailDeleteAction, this.printSwitchAction, this.hintSwitchAction, this.openCashDrawerAction};
        StringBuffer keyText = new StringBuffer("<HTML>");
        StringBuffer hintText = new StringBuffer("<HTML>");

        for(int index = 0; index < codes.length; ++index) {
            code = codes[index];
            String keyName = (String)configured.get(code);
            // A configured key that KeyStrokeHelper can't build drops that code entirely; an
            // unconfigured code falls back to its default, so "DL" becomes F11.
            KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(keyName);
            if (stroke == null) {
                if (keyName != null) {
                    continue;
                }

                keyName = defaultKeys[index];
                if (keyName == null) {
                    continue;
                }

                stroke = KeyStrokeHelper.buildKeyStroke(keyName);
            }

            // Only codes that got a stroke are recorded and listed, so the hint labels show
            // exactly the keys that bindKeyActions will bind.
            this.keyStrokeMap.put(code, stroke);
            // Both labels are HTML with one <BR> per entry, so each key lines up with its
            // description.
            keyText.append(keyName + DataModel.getDefault().promptSymbol + "<BR>");
            hintText.append(actions[index].getValue("ShortDescription") + "<BR>");
            this.actionMap.put(code, actions[index]);
        }

        keyText.append("</HTML>");
        hintText.append("</HTML>");
        this.hotKeyLabel.setText(keyText.toString());
        this.actionHintLabel.setText(hintText.toString());
        // Clears the table's own focused-state input map.
        this.detailTable.getInputMap().clear();
    }

    /**
     * Removes the bindings that bindKeyActions added, plus the focused-state maps of the content
     * pane and the table. The action map entries stay in place and are bound again on the next
     * activation.
     */
    private void clearInputMaps() {
        ((JComponent)this.getContentPane()).getInputMap().clear();
        this.detailTable.getInputMap().clear();
        ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
        this.detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
    }

    /**
     * Fetches the customer for CUST_ID and CUST_OWNER_ID and copies name, grade, address, phones,
     * points and discount rates into the master row, also deciding DATE_TYPE from the customer's
     * special dates. Without both ids, or when the lookup fails or throws, every customer column
     * is set to null instead.
     */
    private void loadCustomer() {
        Record record = null;
        if (!this.masterDataSet.isNull("CUST_ID") && !this.masterDataSet.isNull("CUST_OWNER_ID")) {
            Customer customer = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
            VariantHolder resultHolder = new VariantHolder();
            // Slot 0 receives the customer; slot 3 receives per-brand rows only when brand checks
            // are on.
            RecordSet[] sets = new RecordSet[4];
            sets[0] = new RecordSet();
            sets[3] = this.brandCheckEnabled ? new RecordSet() : null;
            resultHolder.value = sets;
            VariantHolder messageHolder = new VariantHolder();

            try {
                // A false return or any exception leaves record null, which leads to the clearing
                // branch below.
                if (customer.get(new Object[]{this.masterDataSet.getBigDecimal("CUST_ID"), this.masterDataSet.getBigDecimal("CUST_OWNER_ID")}, resultHolder, messageHolder)) {
                    record = ((RecordSet[])resultHolder.value)[0].getRecord(0);
                    if (this.brandCheckEnabled) {
                        // recordSet keeps the per-brand grades and rates that applyDiscountRates
                        // reads.
                        this.recordSet = ((RecordSet[])resultHolder.value)[3];
                    } else {
                        this.recordSet = null;
                    }
                }
            } catch (Exception ex) {
            }
        }

        if (record != null) {
            this.masterDataSet.setString("CUST_NUM", record.getField("CUST_NUM").getString());
            this.masterDataSet.setString("CUST_NAME", record.getField("CUST_NAME").getString());
            this.masterDataSet.setString("CUST_GRD", record.getField("CUST_GRD").getString());
            this.masterDataSet.setString("CUST_PSTD", record.getField("POSTCODE").getString());
            this.masterDataSet.setString("CUST_PVN", record.getField("PROVINCE").getString());
            this.masterDataSet.setString("CUST_CTY", record.getField("CITY").getString());
            this.masterDataSet.setString("CUST_DIST", record.getField("DISTRICT").getString());
            this.masterDataSet.setString("CUST_ADDR", record.getField("ADDRESS").getString());
            this.masterDataSet.setString("CUST_COM", record.getField("COMPANY").getString());
            this.masterDataSet.setString("CUST_TEL_NUM", record.getField("OFFICE_NUM").getString());
            this.masterDataSet.setString("CUST_MBL_NUM", record.getField("MOBILE_NUM").getString());
            // With brand checks on and customerRecord set, CUST_GRD is replaced by the grade for
            // brandId, or for defaultBrandId when brandId is null.
            if (this.brandCheckEnabled && this.customerRecord != null) {
                int located = this.recordSet.locate(0, "BRAND_ID", this.brandId != null ? this.brandId : this.defaultBrandId, 0);
                if (located >= 0) {
                    this.masterDataSet.setString("CUST_GRD", this.recordSet.getRecord(located).getField("CUST_GRD").getString());
                }
            }

            this.masterDataSet.setBigDecimal("PNT_AVL", record.getField("PNT_AVL").getNumber());
            // A customer without a DISC_RATE gets a rate of 1.
            BigDecimal discRate = BigDecimal.ONE;
            if (!record.getField("DISC_RATE").isNull()) {
                discRate = record.getField("DISC_RATE").getNumber();
            }

            this.masterDataSet.setBigDecimal("VIP_DISC_RATE", discRate);
            // bspDateScopeFormula from CUSTOMER_BSP_DATE_SCOPE_FORMULA decides whether the special
            // dates make the reference date a "BIRTHDAY" period.
            DateMatcher matcher = new DateMatcher(this.bspDateScopeFormula);
            // refDate is today when customerNum, read from TPP_TX_DATE_SOURCE, is "DOC_DATE" in
            // any case, and otherwise the order's fiscal date.
            Date refDate = this.customerNum.equalsIgnoreCase("DOC_DATE") ? this.currentFiscalDate : this.fiscalDate2;
            HashMap specialDates = new HashMap();
            // Each special date present is passed through DateMatcher.getNearestAnnualDate against
            // refDate and stored under its own key.
            if (!record.getField("BIRTHDAY").isNull()) {
                specialDates.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(record.getField("BIRTHDAY").getDate(), refDate));
            }

            if (!record.getField("DAY_1").isNull()) {
                specialDates.put("DAY_1", DateMatcher.getNearestAnnualDate(record.getField("DAY_1").getDate(), refDate));
            }

            if (!record.getField("DAY_2").isNull()) {
                specialDates.put("DAY_2", DateMatcher.getNearestAnnualDate(record.getField("DAY_2").getDate(), refDate));
            }

            if (matcher.match(specialDates, refDate)) {
                this.masterDataSet.setString("DATE_TYPE", "BIRTHDAY");
            } else {
                this.masterDataSet.setString("DATE_TYPE", "DAILY");
            }

            // EXT_VIP_DISC_RATE is set only for grades listed in extGradeCodes whose record has a
            // non-null EXT_DISC_RATE.
            if (this.extGradeCodes.length() > 0 && this.extGradeCodes.indexOf(record.getField("CUST_GRD").getString() + ';') >= 0 && record.getField("EXT_DISC_RATE") != null && !record.getField("EXT_DISC_RATE").isNull()) {
                this.masterDataSet.setBigDecimal("EXT_VIP_DISC_RATE", record.getField("EXT_DISC_RATE").getNumber());
            }
        } else {
            this.masterDataSet.setAssignedNull("CUST_NUM");
            this.masterDataSet.setAssignedNull("CUST_GRD");
            this.masterDataSet.setAssignedNull("CARD_PSWD");
            this.masterDataSet.setAssignedNull("PNT_AVL");
            this.masterDataSet.setAssignedNull("VIP_DISC_RATE");
            this.masterDataSet.setAssignedNull("EXT_VIP_DISC_RATE");
            this.masterDataSet.setAssignedNull("CUST_PSTD");
            this.masterDataSet.setAssignedNull("CUST_NAME");
            this.masterDataSet.setAssignedNull("CUST_PVN");
            this.masterDataSet.setAssignedNull("CUST_CTY");
            this.masterDataSet.setAssignedNull("CUST_DIST");
            this.masterDataSet.setAssignedNull("CUST_ADDR");
            this.masterDataSet.setAssignedNull("CUST_COM");
            this.masterDataSet.setAssignedNull("CUST_TEL_NUM");
            this.masterDataSet.setAssignedNull("CUST_MBL_NUM");
        }

    }

    // Fetches the retail price only when the key differs from the last one fetched.
    private void refreshPrice(BigDecimal priceKey) throws Exception {
        // Owner and shop are the counter's OWNER_ID and COUNTER_ID when custType is "ML", and the
        // desk's unit and shop otherwise. The price type is "PB" without a customer and "MB" with
        // one.
        if (!priceKey.equals(this.lastPriceKey)) {
            BigDecimal ownerId = this.custType.equals("ML") ? this.masterDataSet.getBigDecimal("OWNER_ID") : this.unitId;
            BigDecimal counterId = this.custType.equals("ML") ? this.masterDataSet.getBigDecimal("COUNTER_ID") : this.shopId;
            String priceType = this.masterDataSet.isNull("CUST_ID") ? "PB" : "MB";
            VariantHolder priceHolder = new VariantHolder();
            priceHolder.value = new PriceValue();
            // priceValue is given a fresh object before the call.
            this.priceValue = new PriceValue();
            VariantHolder messageHolder = new VariantHolder();
            RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
            RetailPrice retailPrice = proxy.newStub(RetailPrice.class);
            // A false return carries the reason in messageHolder; the exception leaves
            // lastPriceKey unchanged, so the next call tries again.
            if (!retailPrice.get(ownerId, counterId, priceType, priceKey, priceHolder, messageHolder)) {
                throw new Exception((String)messageHolder.value);
            }

            this.priceValue = (PriceValue)priceHolder.value;
        }

        // Reached only after a successful fetch or a cache hit.
        this.lastPriceKey = priceKey;
    }
    /**
     * From ADDRESS_MANUAL_EDITING_DISABLED for "CUO"; locks the address fields in
     * loadSubscribeData.
     */
    private boolean addressEditingDisabled = false;
    /**
     * The OWNER_CODE environment value, tried as a prefix when a seller number is not found.
     */
    private String ownerCode;
    /**
     * Starts as the shop's SV_ENABLED and is replaced by the counter's value when a counter number
     * is validated.
     */
    private boolean sellerRequired = true;

    private class MasterDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Resolves a forwarder number as a unit of type "FW" under the session's OWNER_ID and
         * fills FWDR_ID and FWDR_NAME. A record picked in the dialog is reused when its UNIT_NUM
         * matches. An empty number clears both columns.
         */
        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            if (fillingFromCard) {
                return;
            }
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("FWDR_ID");
                dataSet.setAssignedNull("FWDR_NAME");
            } else {
                if (fwdrRecord == null || !fwdrRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder outBusinessUnitRec = new VariantHolder();
                    outBusinessUnitRec.value = new TransientRecordSet();
                    VariantHolder outErrStatStr = new VariantHolder();
                    try {
                        if (SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer()
                                .getEnv(
                                        "OWNER_ID"),
                                newValue.toString(), "FW", true,
                                CustomerSubscribeFrame.this, outBusinessUnitRec,
                                outErrStatStr)) {
                            fwdrRecord = ((RecordSet) outBusinessUnitRec.value)
                                    .getRecord(0);
                            // The value is replaced by the server's UNIT_NUM, as for the pickup
                            // shop.
                            newValue.setString(fwdrRecord.getField(
                                    "UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) outErrStatStr.value);
                        }
                    } catch (Exception e) {
                        // Failures are tied to this column, with fwdrNumField as the component.
                        throw new DataAwareException(
                                DataAwareException.INVALID_VALUE,
                                e.getMessage(), column, fwdrNumField);
                    }
                }
                dataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("FWDR_NAME", fwdrRecord.getField(
                        "UNIT_NAME").getString());
                // Cleared after use, so the next number is looked up again.
                fwdrRecord = null;
            }
        }
    }

    private class MasterDataSetFwdrNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the unit picker for type "FW" under the session's OWNER_ID, naming the add or
         * modify context; the pick is cached in fwdrRecord for the change listener.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet outputRecordSet;
            if ((outputRecordSet = SysOwnerUnitSelectDialog
                    .select(CustomerSubscribeFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv(
                                    "OWNER_ID"), "FW",
                            null, false, true, dataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD" : "CUSTOMER_ORDER_MODIFY")) != null) {
                fwdrRecord = outputRecordSet.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(fwdrRecord.getField("UNIT_NUM").getString());
                return variant;
            }
            return null;
        }
    }

    private class MasterDataSetRccIdColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Picks a retail circle in RetailCircleFrame and returns its RCC_ID; a null result means
         * nothing was chosen.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet outputRecordSet;
            if ((outputRecordSet = new RetailCircleFrame().select(CustomerSubscribeFrame.this, null, false))
                     != null) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString(outputRecordSet.getRecord(0).getField(
                        "RCC_ID").getString());
                return variant;
            }
            return null;
        }
    }

    private class OpenCashDrawerAction extends AbstractAction {
        OpenCashDrawerAction() {
            super(resourceBundle.getString("ACT_OPEN_CASH_DRAWER"), null);
            //open cash drawer
            this.putValue(SHORT_DESCRIPTION,resourceBundle.getString("ACT_B_OPEN_CASH_DRAWER"));//open cash drawer
        }

        /**
         * Does nothing when no device is configured; a device that fails to open shows an error
         * message.
         */
        public void actionPerformed(ActionEvent arg0) {
            if ((CustomerSubscribeFrame.this.cashDrawer != null) && !cashDrawer.open()) {
                JOptionPane.showMessageDialog(CustomerSubscribeFrame.this, 
                        //open cash drawer failed
                        resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
                        CustomerSubscribeFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private class PaySwitchAction extends AbstractAction {
        PaySwitchAction() {
            super(DataModel.getDefault().getCaption("PAYMENT"), null);
            this.putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("PAYMENT"));
        }

        /**
         * payCheckBox itself holds the payment choice; this action only returns focus to product
         * entry.
         */
        public void actionPerformed(ActionEvent e) {
            CustomerSubscribeFrame.this.focusProductInput();
        }
    }

    /**
     * Runs in the background worker and gathers what the desk needs: today's date from the server,
     * the shop bound to this machine's cash register, system parameters, the shop record with its
     * formulas, and the pick-list record sets. These are returned as a ten-slot array. It also
     * sets many fields directly, and the worker runs the hook, and so loadSubscribeData, only
     * after it finishes.
     */
    private Object loadSubscribeSettings() throws Exception {
        unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        // fiscal date
        {
            SysInformation druck = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                    .newStub(SysInformation.class);
            Date now = druck.now();

            SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);

            // Formatting and parsing with the date pattern drops the time of day, so a time of
            // 14:35 becomes midnight of the same day and the dates compare by day.
            now = sdf.parse(sdf.format(now));
            currentFiscalDate = now;
        }
		
        VariantHolder result = new VariantHolder();
        VariantHolder message = new VariantHolder();
        {
            CashRegister cashReg = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                    .newStub(CashRegister.class);
            result.value = new TransientRecordSet();

            // The register is found by MACHINE_ID and unitId, plus USER_ID only when
            // CASHIER_SHOP_EMPLOYEE_BINDING is on. With no register the load throws, and the
            // corrector closes the frame.
            if (cashReg.get(new Object[] { (String) Consumer.getDefaultConsumer()
                            .getEnv("MACHINE_ID"), unitId,
                            BoolStr.getBoolean(SysParameterHelper
                                    .getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
                                    .getDefaultConsumer().getEnv("USER_ID") : null },
                    result, message)) {
                shopId = ((RecordSet) result.value).getRecord(0).getField(
                        "SHOP_ID").getNumber();
            } else {
                throw new Exception((String) message.value);
            }
        }
        // CUSTOMER_BRAND_CONTROL
        brandCheckEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
		
        // An empty VIP_DISCOUNT_BRAND_SOURCE becomes "SH" when SHOP_BRAND_VIP_DISCOUNT_BINDING is
        // on, and stays empty otherwise.
        channelCode = SysParameterHelper.getValue("VIP_DISCOUNT_BRAND_SOURCE");
		
        if(channelCode.length() == 0) {
            if(BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_VIP_DISCOUNT_BINDING"))) {
                channelCode = "SH";
            }
        }
		
        // CUSTOMER_BRAND_SOURCE falls back to "SH" through its own binding parameter in the same
        // way.
        brandMode = SysParameterHelper.getValue("CUSTOMER_BRAND_SOURCE");
		
        if(brandMode.length() == 0) {
            if(BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_CUSTOMER_BINDING"))) {
                brandMode = "SH";
            }
        }
		
        // the switch of the payment mode control
        shopPayModeControl = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
	
        // shop
        {
            Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Shop.class);
            // Slots 0, 1, 5 and 6 are requested: the shop record, rows keyed by EMPL_ID, the pay
            // modes only under pay-mode control, and date-ranged formula overrides.
            RecordSet[] shopRateDummy = new RecordSet[7];
            shopRateDummy[0] = new TransientRecordSet();
            shopRateDummy[1] = new TransientRecordSet();
            shopRateDummy[5] = shopPayModeControl ? new TransientRecordSet() : null;
            shopRateDummy[6] = new TransientRecordSet();
            Object dummy = shopRateDummy;
            result.value = dummy;

            if (shop.get(new Object[] { shopId, unitId }, result,
                    message)) {
                dummy = result.value;
                shopRecord = ((RecordSet[]) dummy)[0].getRecord(0);
                shopNum = shopRecord.getField("SHOP_NUM").getString();
                shopName = shopRecord.getField("SHOP_NAME").getString();
                fiscalDate = shopRecord.getField("FSCL_DATE").getDate();
                // The order date starts as the shop's fiscal date; loadSubscribeData may later
                // move it to today.
                fiscalDate2 = fiscalDate;
                customerReadEnabled = BoolStr.getBoolean(shopRecord.getField("VIP_ACPT").getString());
                depositAccepted = BoolStr.getBoolean(shopRecord.getField("DEP_ACPT").getString());
                custType = shopRecord.getField("SHOP_TYPE").getString();
                defaultBrandId = shopRecord.getField("BRAND_ID").getString();
				
                if (shopPayModeControl) {
                    payModeRecords = ((RecordSet[]) dummy)[5];
                }
				
                // The shop's seller rule; a validated counter can replace it.
                sellerRequired = BoolStr.getBoolean(shopRecord.getField("SV_ENABLED").getString());
				
                // MIN_DISC_RATE
                BigDecimal rate1 = null, rate2 = null;
				
                if (!shopRecord.getField("MIN_RT_DISC_RATE").isNull()) {
                    rate1 =	shopRecord.getField("MIN_RT_DISC_RATE").getNumber();
                }
                int idx;
                RecordSet recordSet = ((RecordSet[]) dummy)[1];
                // The user's own row among those keyed by EMPL_ID supplies the second minimum
                // rate.
                idx = recordSet.locate(0, "EMPL_ID", Consumer
                        .getDefaultConsumer().getEnv("USER_ID"), 0);
				
                if(idx >= 0) {
                    if (!recordSet.getRecord(idx).getField("MIN_RT_DISC_RATE").isNull()) {
                        rate2 =	recordSet.getRecord(idx).getField("MIN_RT_DISC_RATE").getNumber();
                    }
                }
				
                // The larger minimum wins: with a shop minimum of 0.8 and a user minimum of 0.7
                // the limit is 0.8. If one is missing the other is used, and with both missing it
                // stays null.
                minDiscountRate = (rate1 == null ? rate2 : (rate2 == null ? rate1 : (rate1.compareTo(rate2) > 0 ? rate1 : rate2)));
                // The shop's VIP and point formulas apply only when not blank, and a date range
                // below may replace them.
                String formula = shopRecord.getField("VIP_DISC_FML").getString().trim();

                if (formula.length() > 0) {
                    vipDiscountFormula = formula;
                }
				
                // POINT_ENCASH_FORMULA
                formula = shopRecord.getField("PNT_ENC_FML").getString().trim();
				
                if (formula.length() > 0) {
                    pointEncashFormula = formula;
                }
				
                // override by date
                recordSet = ((RecordSet[]) dummy)[6];
				
                // The first range containing fiscalDate2 wins, with both ends inclusive; its
                // non-blank formulas replace the shop's.
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    Record r = recordSet.getRecord(i);
					
                    if (fiscalDate2.compareTo(r.getField("FROM_DATE").getDate()) >= 0 && fiscalDate2.compareTo(r.getField("TO_DATE").getDate()) <= 0) {
                        // VIP_DISC_FML
                        formula = r.getField("VIP_DISC_FML").getString().trim();
						
                        if (formula.length() > 0) {
                            vipDiscountFormula = formula;
                        }
						
                        // POINT_ENCASH_FORMULA
                        formula = r.getField("PNT_ENC_FML").getString().trim();
						
                        if (formula.length() > 0) {
                            pointEncashFormula = formula;
                        }
						
                        break;
                    }
                }
				
                // From here on, dummy becomes the array for loadSubscribeData, filled slot by slot
                // as listed there.
                dummy = new RecordSet[10];
                //颜色
                ((RecordSet[]) dummy)[1] = ColorHelper.getRecordSet();
                //外形
                ((RecordSet[]) dummy)[2] = SpecHelper.getRecordSet();
                ((RecordSet[]) dummy)[3] = SysCodeHelper.getRecordSet("BOOLEAN");
                //品牌
                ((RecordSet[]) dummy)[4] = BrandHelper.getRecordSet();
                ((RecordSet[]) dummy)[5] = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
                //送货方式
                ((RecordSet[]) dummy)[6] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
                //结算方式
                ((RecordSet[]) dummy)[7] = SysCodeHelper.getRecordSet("CUO_STL_WAY");					
                ((RecordSet[]) dummy)[8] = SysCodeHelper.getRecordSet("EX_SYS_ID");
                ((RecordSet[]) dummy)[9] = PaymentModeHelper.getRecordSet();

                // retail circles, limited to those of the shop
                RecordSet rcc1RS = (RecordSet) RetailCircleHelper.getJoinedRecordSet().clone();
                {
                    // The retail circles are reduced to those listed for this shop; the loop walks
                    // backwards so that deleting keeps the remaining indexes valid.
                    RetailCircle retailCircle = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()).newStub(
                            RetailCircle.class);
                    VariantHolder dataHolder = new VariantHolder();
                    dataHolder.value = new TransientRecordSet();
                    if(retailCircle.listByShop(shopId, dataHolder, message)) {
                        recordSet = (RecordSet)dataHolder.value;
						
                        for(int i = rcc1RS.recordCount() - 1; i >= 0; i--) {
                            if(recordSet.locate(0, "RCC_ID", rcc1RS.getRecord(i).getField("RCC_ID").getString(), 32) < 0) {
                                rcc1RS.delete(i);
                            }
                        }
                    } else {
                        throw new Exception((String) message.value);
                    }
                }
				
                ((RecordSet[]) dummy)[0] = rcc1RS;
                // These three flags become the bypass, new and existing arguments of
                // CustomerValidateDialog.
                editable = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_PASSWORD_VALIDATION"));
				
                allowNew = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_ONLINE_VALIDATION"));
				
                allowExisting = BoolStr.getBoolean(SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));
				
                priceMode = SysParameterHelper.getValue("VIP_DISCOUNT_MODE");
				
                // The system-wide formula is used only when neither the shop nor a date range set
                // one.
                if (vipDiscountFormula == null || vipDiscountFormula.length() == 0) {
                    vipDiscountFormula = SysParameterHelper.getValue("VIP_DISCOUNT_FORMULA");					
                }
				
                int pos;
				
                // A leading "{a:b}" block lists extra key columns and is stripped:
                // "{SEASON:GENDER}rest" gives priceKeyFields [SEASON, GENDER] when both are detail
                // columns, and leaves the formula "rest". "{}" has pos 1, so it is stripped
                // without adding keys.
                if (vipDiscountFormula.startsWith("{") && (pos = vipDiscountFormula.indexOf("}")) > 0) {
                    if (pos >= 2) {
                        String[] tokens = vipDiscountFormula.substring(1, pos).split(":");
                        ArrayList keys = new ArrayList();
						
                        for (int i = 0; i < tokens.length; i++) {
                            if (detailDataSet.hasColumn(tokens[i]) != null) {
                                keys.add(tokens[i]);
                            }
                        }
						
                        if (keys.size() > 0) {
                            priceKeyFields = (String[]) keys.toArray(new String[] {});
                        }
                    }
					
                    vipDiscountFormula = vipDiscountFormula.substring(pos + 1);
                }
				
                // priceTable is built only from a non-empty formula; applyDiscountRates treats a
                // null table as a rate of 1.
                if (vipDiscountFormula != null && vipDiscountFormula.length() > 0) {
                    priceTable = new PatternedCodeTable(vipDiscountFormula);
                }
				
                if (pointEncashFormula == null || pointEncashFormula.length() == 0) {
                    pointEncashFormula = SysParameterHelper.getValue("POINT_ENCASH_FORMULA");
                }
				
                bspDateScopeFormula = SysParameterHelper.getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA");
				
                extGradeCodes = SysParameterHelper.getValue("CUSTOMER_GRADES_EXTERNAL");
				
                // The trailing ';' lets indexOf(grade + ';') match only whole grade codes.
                if (extGradeCodes.length() > 0) {
                    extGradeCodes += ";";
                }
				
                progressiveDiscountFormula = SysParameterHelper.getValue("VIP_PROGRESSIVE_DISCOUNT");
				
                // The progressive formula's key prefix is parsed the same way into
                // discountKeyFields.
                if (progressiveDiscountFormula.startsWith("{") && (pos = progressiveDiscountFormula.indexOf("}")) > 0) {
                    if (pos >= 2) {
                        String[] tokens = progressiveDiscountFormula.substring(1, pos).split(":");
                        ArrayList keys = new ArrayList();
						
                        for (int i = 0; i < tokens.length; i++) {
                            if (detailDataSet.hasColumn(tokens[i]) != null) {
                                keys.add(tokens[i]);
                            }
                        }
						
                        if (keys.size() > 0) {
                            discountKeyFields = (String[]) keys.toArray(new String[] {});
                        }
                    }
					
                    progressiveDiscountFormula = progressiveDiscountFormula.substring(pos + 1);
                }
				
                // discountTable is built even from an empty formula, since applyDiscountRates
                // always looks it up.
                discountTable = new PatternedCodeTable(progressiveDiscountFormula);
				
                counterFiscalDateAllowed = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
				
                customerNum = SysParameterHelper.getValue("TPP_TX_DATE_SOURCE");
				
                checkboxSettings = SysParameterHelper.getValue("UI_CUSTOMER_SUBSCRIBE_DESK");
				
                allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "CUO" }, null));

                detailRoundRule = SysParameterHelper.getValue("CUO_DETAIL_ROUND_RULE");
				
                // An empty CUO_DETAIL_ROUND_RULE falls back to the rule "2".
                roundUnit = new RoundUnit(detailRoundRule == null || detailRoundRule.length() == 0 ? "2" : detailRoundRule);
				
                // The report action parameter must split into exactly two parts around ':';
                // anything else leaves reportAction null, and printing then uses the bundled
                // report.
                String invoiceAction = SysParameterHelper.getValue("CUSTOMER_SUBSCRIBE_DESK_CUSTOMER_ORDER_REPORT_ACTION");
                String[] actionArgs = invoiceAction.split(":");
				
                if (actionArgs.length == 2) {
                    reportAction = Report.buildReportAction(null, actionArgs[0], new String[] { actionArgs[1] }, new Report.Builder() {
                        public void build(String reportName, VariantHolder<HashMap<String, Object>> parameters,
                                VariantHolder<Object> dataRecord) {
                            VariantHolder message = new VariantHolder();
							
                            // The print is registered first; a refusal throws, and the report gets
                            // no parameters or data.
                            if (DocPrintHelper.register("CUO", Global.GLOBAL_ID, masterDataSet.getString("CUO_NUM"), message)) {
                                parameters.value = Report.buildParametersFromRow(masterDataSet, null);
                                dataRecord.value = detailDataSet;
                            } else {
                                throw new RuntimeException((String) message.value);
                            }
                        }
                    }, null);
                }
				
                // lookupKey goes onto every product code in lookupProduct.
                if (SysParameterHelper.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE").toUpperCase().indexOf("CT=") >= 0) {
                    lookupKey = "\tCT";
                } else {
                    lookupKey = "";
                }
				
                String deviceString = SysParameterHelper.getValue("COUNTER_CASH_DRAWER_DEVICE").trim();
				
                if (deviceString.length() > 0) {
                    // The device is created once here; OpenCashDrawerAction uses it.
                    cashDrawer = CashDrawerFactory.getDevice(deviceString);
                }
				
                highlightFields = SysParameterHelper.getValue("CUO_MANDATORY_FIELDS");
				
                ownerCode = (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE");
				
                // Both permissions are checked once at load: subscribe decides whether the frame
                // stays open, and approve enables line price editing.
                canSubscribe = SysUserPaHelper.validate(
                        null, "CUSTOMER_SUBSCRIBE", Global.UNKNOWN_ID, message);
                canApprove = SysUserPaHelper.validate(
                        null, "CUSTOMER_ORDER_APPROVE", Global.UNKNOWN_ID, message);
				
                phonePattern = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");

                pendingText = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

                addressEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { "CUO" }, null));
				
                // The returned array reaches the hook's results and then loadSubscribeData.
                return dummy;
            } else {
                throw new Exception((String) message.value);
            }
        }
    }

    /**
     * Prints the current master row and lines, through the configured report action when there is
     * one and the bundled CustomerOrder.jrxml otherwise. Errors in the bundled path are only
     * printed to standard error and don't stop the caller.
     */
    private void printCustomerOrder() {
        if (reportAction != null) {
            reportAction.actionPerformed(null);
        } else {
            try {
                HashMap params = new HashMap();

                params = Report.buildParametersFromRow(masterDataSet, null);

                Report reportPrint = new Report(
                        "com/jalratro/crosslink/retail/order/client/reports/CustomerOrder.jrxml",
                        params, detailDataSet);
                reportPrint.print(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Binds each hot key to its code in the content pane's window-wide map and in the table's
     * ancestor map, and each code to its action; buildShortcutHints must have filled both maps
     * first.
     */
    private void bindKeyActions() {
        InputMap imap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        InputMap imap2 = detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        for (String key : keyStrokeMap.keySet()) {
            imap.put(keyStrokeMap.get(key), key);
            imap2.put(keyStrokeMap.get(key), key);
        }
	    
        // Only the content pane's action map receives the actions.
        ActionMap amap = ((JComponent) getContentPane()).getActionMap();
	    
        for (String key : actionMap.keySet()) {
            amap.put(key, actionMap.get(key));
        }	    
    }

    /**
     * Reloads list prices for every line, with the owner, shop and price type that refreshPrice
     * would use. It resets DISC_RATE and ORG_DISC_RATE to the list rate and recomputes VAL. Any
     * failure becomes a RuntimeException, and lines before the failing one keep their new prices.
     */
    private void applyUnitPrices() {
        BigDecimal ownerId = custType.equals("ML") ? masterDataSet.getBigDecimal("OWNER_ID") : unitId;
        BigDecimal shopId = custType.equals("ML") ? masterDataSet.getBigDecimal("COUNTER_ID") : this.shopId;
        String priceType = masterDataSet.isNull("CUST_ID") ? "PB" : "MB";
        VariantHolder buffer = new VariantHolder();
        buffer.value = new PriceValue();
        VariantHolder message = new VariantHolder();
        RetailPrice price = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
        lastPriceKey = null;
		
        try {
            detailDataSet.first();
			
            while (detailDataSet.inBounds()) {
                // Prices are fetched only when PROD_CLS_ID changes from the previous row, so runs
                // of the same class reuse one server call. lastPriceKey is cleared before the loop,
                // so the first row always fetches with the current owner and price type.
                if (!detailDataSet.getBigDecimal("PROD_CLS_ID").equals(lastPriceKey)) {
                    if (price.get(ownerId, shopId, priceType, detailDataSet.getBigDecimal("PROD_CLS_ID"), buffer, message)) {
                        priceValue = (PriceValue) buffer.value;
                    } else {
                        throw new Exception((String) message.value);
                    }
                }
				
                // Recorded after every row, so the next row with the same class reuses priceValue.
                lastPriceKey = detailDataSet.getBigDecimal("PROD_CLS_ID");
				
                detailDataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
                detailDataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
                detailDataSet.setBigDecimal("ORG_DISC_RATE", priceValue.discountRate);
                detailDataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
                calcLineValue();
                detailDataSet.next();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
		
        // The action states and the count are refreshed once, after all lines are repriced.
        refreshActions();
		
        // Focus goes to the code field only when there are lines.
        if (!detailDataSet.isEmpty()) {
            prodCodeField.requestFocusInWindow();
        }
    }
    /**
     * Maps each component bound to masterDataSet to its enabled flag; filled on first open, and
     * read by validateRow and loadSubscribeData.
     */
    private HashMap<DataSetAware, Boolean> awareComponentMap = new HashMap();
    /** 资源包。 */
    private static ResourceBundle resources = ResourceBundle.getBundle(
            CustomerSubscribeFrame.class.getPackage().getName()
        + ".Res");

    /** 标题标签。 */
    private JLabel captionLabel;



    private void calcLineValue()
    {
        // VAL = FNL_PRICE × QTY, rounded by roundUnit when set, then posted: 33.33 × 3 = 99.99
        // before rounding. Posting runs the detail edit listener, so prepareRow checks the line
        // each time.
        BigDecimal qty = detailDataSet.getBigDecimal("QTY");
        BigDecimal val = detailDataSet.getBigDecimal("FNL_PRICE").multiply(qty);
        if (roundUnit != null)
            val = roundUnit.round(val);
        detailDataSet.setBigDecimal("VAL", val);
        detailDataSet.post();
    }


    /**
     * The titled prompt panel holding the hot key hints is shown only while the hint switch shows
     * its hint area; the east side of the frame is laid out again.
     */
    private void updateHintLayout()
    {
        // The east-side panel is laid out again so the hint area appears or disappears at once.
        promptFillerPanel.setVisible(hintPanel.isVisible());
        buttonPanel.revalidate();
    }

    private void focusProductInput()
    {
        // Focus moves only when the detail tab is showing, so actions used from the basic tab
        // don't jump tabs.
        if (tabbedPane.getSelectedComponent() == detailPanel2)
            prodCodeField.requestFocusInWindow();
    }

    /**
     * Construct the frame
     */
    public CustomerSubscribeFrame()
    {
        // Builds the UI and then, outside a designer, reads the hot keys, hidden areas and keypad
        // settings; the order data itself waits for internalFrameOpened.
        setBounds(0, 0, 800, 600);
        try
        {
            buildUi();
        }
        catch(Exception e)
        {
            // A buildUi failure is printed to standard error and construction goes on.
            e.printStackTrace();
        }

        if (!Beans.isDesignTime())
        {
            shortcutConfig = SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_HOT_KEYS");
            // The hints must be built before binding, because they fill keyStrokeMap and
            // actionMap.
            buildShortcutHints();
            bindKeyActions();
            pendingKey = SysParameterHelper.getValue(
                    "CUSTOMER_SUBSCRIBE_DESK_HIDDEN_AREA");
            // CUSTOMER_SUBSCRIBE_DESK_HIDDEN_AREA lists areas to hide, matched in any case:
            // "MAIN_TBL;DTL_TLB" hides both toolbars.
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
            // The keypad replaces the hint area only when it is enabled and has a formula;
            // otherwise keypadEnabled is forced false, so dialogs get false too.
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
                keypadEnabled = false;
                keypadPanel.setVisible(false);
            }
        }

        pack();

        // Execute starts disabled until refreshActions sees lines.
        executeAction.setEnabled(false);

        // The customer number label acts as a hyperlink.
        UIHelper.enableHyperlink(custIdLabel, true);
    }

    /**
     * <code>RemarkAction</code>备注动作。
     */
    private class RemarkAction extends AbstractAction {

        /**
         * 构造方法。
         */
        public RemarkAction() {
            // Edits the order's REMARKS in a multi-line dialog while no background job runs.
            super(resources.getString("ACT_REMARK"));

            this.putValue(SHORT_DESCRIPTION, resources.getString("ACT_B_REMARK"));
        }

        /**
         * 动作执行。
         *
         * @param e
         *          the e
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // A cancelled dialog returns null, and the panel keeps its visibility; saved remarks
            // show the read-only panel when non-empty and hide it when empty.
            String remarks = "";
            if ((remarks = AreaInputDialog.input(CustomerSubscribeFrame.this,
                    "CUO.REMARKS", masterDataSet.getString("REMARKS"), masterDataSet
                            .getColumn("REMARKS").getPrecision())) != null) {
                masterDataSet.setString("REMARKS", remarks);
            }

            // 取消输入时保持备注面板原状
            if (remarks != null) {
                remarkPanel.setVisible(remarks.length() > 0);
            }
        }
    }

    /**
     * <code>ReprintAction</code>重印单据动作。
     */
    private class ReprintAction extends AbstractAction {

        /**
         * 构造方法。
         */
        ReprintAction() {
            // Reprints any effective order of this shop from today, chosen by its number.
            super(DataModel.getDefault().getCaption("REPRINT"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/reprint.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REPRINT"));
        }

        /**
         * 动作执行。
         *
         * @param evt
         *          the evt
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Asks for a document number among orders of this shop, dated today by the server's
            // clock and with EFFECTIVE "T", then reloads and prints the order through loadOrder.
            if (!wireWorker.isIdle()) {
                return;
            }

            ConditionTree tree = new ConditionTree();
            // The conditions are joined under an AND node, so all three must match.
            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode cln1 = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER,
                    "=");
            cln1.setNumber(shopId);
            tree.addChildLast(tree.getRoot(), cln1);

            SysInformation si = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()).newStub(SysInformation.class);

            ConditionLeafNode cln3 = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE,
                    "=");
            try {
                // The date comes from the server's clock, like the fiscal date; a remote failure
                // becomes a RuntimeException.
                cln3.setDate(si.now());
            } catch (RemoteException e) {
                throw new RuntimeException(e.getMessage());
            }

            tree.addChildLast(tree.getRoot(), cln3);

            ConditionLeafNode cln4 = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING,
                    "=");
            cln4.setString("T");
            tree.addChildLast(tree.getRoot(), cln4);

            String docNumber = "";
            // Only a non-empty number is loaded, and loadOrder clears the desk around printing.
            if ((docNumber = DocNumberInputDialog.input(CustomerSubscribeFrame.this, "CUO", "CUO_NUM", tree)).length() > 0) {
                loadOrder(docNumber);
            }
        }
    }



}
