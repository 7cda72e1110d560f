/*
 * Maintains shop cash balance rows, one per shop and currency pair, fetched from the remote
 * ShopCash service and edited in a single list table. prepareData asks for the unit hierarchies
 * and the currencies. prepared fills the hierarchy combo and the currency pick list from them, and
 * listEntity later reads that combo to choose between a plain list and a list below the chosen
 * hierarchy. The shop-number and account-number cells can be filled from a selection dialog or by
 * typing. Each custom editor stores the picked record in selectedUnit or selectedAccount, and the
 * matching validate listener reuses that record to skip a second server lookup. A toolbar checkbox
 * shows or hides a footer with the summed balance.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.document.intf.ShopCash;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

public class ShopCashFrame extends SingleDataSetFrame {
    /**
     * Filled in prepared from the second record set that prepareData returns; the CURR_NAME pick
     * list reads its rows, so it is empty until then.
     */
    private StorageDataSet currencyDataSet;

    private JCheckBox summaryCheckBox;

    private JLabel balanceLabel;

    private JdbTextField balanceField;

    private JdbComboBox unitHierCombo;

    private JLabel unitHierLabel;

    /**
     * Last shop unit chosen in the dialog or resolved by a lookup. The shop-number validate
     * listener reuses it when the new number equals its UNIT_NUM. It is never cleared, so retyping
     * the same number also skips the server call.
     */
    private Record selectedUnit;

    /**
     * Cash account picked in the account dialog, read once by the account-number validate listener
     * and then set back to null, so a typed number always triggers a fresh lookup.
     */
    private Record selectedAccount;

    /**
     * Read once when the frame is built and used by the account listeners. Other handlers read
     * OWNER_ID from the consumer environment again on each call.
     */
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

    public ShopCashFrame() {
        super();
        try {
            // If building the UI fails, the stack trace is printed and the frame is still packed
            // and returned.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    private void jbInit() throws Exception {
        currencyDataSet = new StorageDataSet();

        Column column = new Column();
        // Shop id key column, kept in the row but hidden; it is written from the resolved unit's
        // UNIT_ID.
        column.setModel("SC.SHOP_ID");
        column.setVisible(0);

        Column column1 = new Column();
        column1.setModel("SHOP.SHOP_NUM");
        column1.setHeaderForeground(SystemColor.activeCaption);
        // Custom editable, so a cell button opens the shop dialog. The change listener added below
        // then resolves the typed or picked number into SHOP_ID and SHOP_NAME.
        column1.setCustomEditable(true);

        column1
                .addColumnCustomEditListener(new DataSetShopNumColumnCustomEditListener());

        column1.addColumnChangeListener(new DataSetShopNumColumnChangeListener());

        Column column2 = new Column();
        column2.setModel("SHOP.SHOP_NAME");
        column2.setEditable(false);

        Column column3 = new Column();
        column3.setModel("SC.CURR_ID");
        column3.setVisible(0);

        Column column4 = new Column();
        column4.setModel("CURR_TYPE.CURR_NAME");
        column4.setHeaderForeground(SystemColor.activeCaption);
        // Picking a currency name copies that currency's CURR_ID from currencyDataSet into the
        // row's CURR_ID column.
        column4.setPickList(new PickListDescriptor(currencyDataSet,
                new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
                new String[] { "CURR_ID" }, "CURR_NAME", true));

        Column column5 = new Column();
        column5.setModel("SC.BALANCE");
        column5.setEditable(false);

        // Hidden aggregate column summing the balances for the footer
        Column column6 = new Column();
        column6.setModel("SC.BALANCE");
        column6.setVisible(0);
        column6.setAgg(new AggDescriptor(null, "BALANCE",
                new SumAggOperator()));
        column6.setCalcType(2);
        // balanceField binds to the name TTL_BALANCE, so renaming this column means changing that
        // binding too.
        column6.setColumnName("TTL_BALANCE");

        Column column7 = new Column();
        column7.setVisible(0);
        column7.setModel("SC.UNIT_ID");

        Column column8 = new Column();
        column8.setVisible(0);
        // Hidden account id, written together with HA_NUM and UNIT_ID by the account-number change
        // listener.
        column8.setModel("SC.HA_ID");

        Column column9 = new Column();
        column9
                .addColumnCustomEditListener(new DataSetHaNumColumnCustomEditListener());
        column9.addColumnChangeListener(new DataSetHaNumColumnChangeListener());
        column9.setModel("HA.HA_NUM");
        // Typing into this cell or picking from the cash account dialog both end in
        // DataSetHaNumColumnChangeListener.validate.
        column9.setCustomEditable(true);

        dataSet
                .setColumns(new Column[] { column, column1, column2, column3,
                        column4, column5, column6, column7, column8, column9 });
        this.setTitle(DataModel.getDefault().getCaption("SC"));

        // Sizes the table area from the row height, 20 rows wide by 15 tall; with a 16-pixel row
        // that gives 320 by 240.
        this.listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight() * 20, listTable.getRowHeight() * 15));

        this.mainToolBar.addSeparator();
        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_HIER"));
        mainToolBar.add(unitHierLabel);

        unitHierCombo = new JdbComboBox();
        // A twelve-character prototype fixes the combo's width, so long hierarchy names do not
        // resize the toolbar.
        unitHierCombo.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 12));
        unitHierCombo.setColumnName("UNIT_HIER_NAME");
        unitHierCombo.addItemListener(new UnitHierComboItemListener());
        mainToolBar.add(unitHierCombo);

        summaryCheckBox = new JCheckBox();
        // The listener flips the footer's visibility instead of reading the checkbox state. The
        // box starts unselected and the footer starts hidden, so the two stay in step.
        summaryCheckBox.addActionListener(new SummaryCheckActionListener());

        summaryCheckBox.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("INFO_OF"),
                DataModel.getDefault().getCaption(
                        "SUMMARY")));
        summaryCheckBox.setSelected(false);
        mainToolBar.add(summaryCheckBox);

        this.listFooterPanel.setVisible(false);

        GridBagLayout gridBagLayout3 = new GridBagLayout();
        gridBagLayout3.rowHeights = new int[] { 0, 5 };
        // Column 0 is a five-pixel left gap and column 3 is a 450-pixel spacer; the label and the
        // total field sit in columns 1 and 2.
        gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 450 };

        listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "INFO_OF"), 
                DataModel.getDefault().getCaption(
                        "SUMMARY")),
                        TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));

        listFooterPanel.setLayout(gridBagLayout3);

        balanceLabel = new JLabel();

        balanceLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
                "SC.BALANCE")));
        // Anchor 17 is GridBagConstraints.WEST, so the label hugs the left of its cell.
        listFooterPanel.add(balanceLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        balanceField = new JdbTextField();
        balanceField.setEditable(false);
        balanceField.setColumns(6);
        balanceField.setDataSet(dataSet);
        balanceField.setColumnName("TTL_BALANCE");
        // Weight 1.0 with fill 2, which is HORIZONTAL, lets the total field take any extra width
        // in its row.
        listFooterPanel.add(balanceField, new GridBagConstraints(2, 0, 1, 1,
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        // Each flag comes from a named privilege checked with no unit context; all four calls
        // share one error holder.
        canView = SysUserPaHelper.validate(null,
                "SHOP_CASH_VIEW",
                Global.UNKNOWN_ID, errorHolder);
        canInsert = SysUserPaHelper.validate(null,
                "SHOP_CASH_ADD",
                Global.UNKNOWN_ID, errorHolder);
        canModify = SysUserPaHelper.validate(null,
                "SHOP_CASH_MODIFY",
                Global.UNKNOWN_ID, errorHolder);
        canDelete = SysUserPaHelper.validate(null,
                "SHOP_CASH_DELETE",
                Global.UNKNOWN_ID, errorHolder);
    }

    protected boolean canDeleteRow() {
        // compareTo ignores scale, so a balance of 0.00 counts as zero and the row may be deleted,
        // while 5.00 blocks deletion.
        if (dataSet.getBigDecimal("BALANCE").compareTo(BigDecimal.ZERO) == 0) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean canModifyRow() {
        // Shop and currency are editable only on rows with status 4
        if (dataSet.getStatus() != 0
                && (dataSet.getStatus() == 4)) {

            // Shop and currency make up the row key, so they are opened for editing only on status
            // 4 rows and locked on all other rows.
            dataSet.getColumn("SHOP_NUM").setEditable(true);
            dataSet.getColumn("CURR_NAME").setEditable(true);
        }

        else {
            dataSet.getColumn("SHOP_NUM").setEditable(false);
            dataSet.getColumn("CURR_NAME").setEditable(false);
        }
        // The result is always true; the method only toggles column editability and never blocks a
        // row edit.
        return true;
    }

    protected Object prepareData() throws Exception {
        entityClass = ShopCash.class;
        // A row is identified by its shop and currency pair, matching the two key columns hidden
        // in the table.
        this.keyColumns = new String[] { "SHOP_ID", "CURR_ID" };

        // Index 0 (hierarchies) fills the combo and index 1 (currencies) fills the pick list, both
        // in prepared, so the order here must match.
        return new RecordSet[] { SysUnitHierarchyHelper.getJoinedRecordSet(),
                CurrencyHelper.getRecordSet() };
    }

    @Override
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();

        // An empty record set is placed in the holder for the remote call to fill; it is what the
        // method returns.
        resultHolder.value = new TransientRecordSet();

        ShopCash shopcash = (new RMIProxy(Consumer.getDefaultConsumer()
                .getSession())).newStub(ShopCash.class);
        // The blank first combo entry has a null code. Keeping it selected lists every shop cash
        // row, while a real hierarchy id lists only rows below that node.
        String unitHierId = (String) ((CodeValue) unitHierCombo
                .getSelectedItem()).code;

        if (unitHierId == null) {
            if (!shopcash.list(condition, resultHolder, errorHolder)) {
                // A false return from the service is turned into a RemoteException that carries
                // the server's message.
                throw new RemoteException((String) errorHolder.value);
            }
        } else {
            if (!shopcash.listLower(unitHierId, condition, resultHolder,
                    errorHolder)) {
                throw new RemoteException((String) errorHolder.value);
            }
        }

        return resultHolder.value;
    }

    protected void prepared(Object data) {
        RecordSet[] recordsets = (RecordSet[]) data;

        Vector v = new Vector();

        // The leading entry with a null code stands for no hierarchy; listEntity and the
        // shop-number handlers test for that null.
        v.add(new CodeValue(null, ""));

        for (int i = 0; i < recordsets[0].recordCount(); ++i) {
            v.add(new CodeValue(recordsets[0].getRecord(i).getField(
                    "UNIT_HIER_ID").getString(), recordsets[0].getRecord(i)
                    .getField("UNIT_HIER_NAME").getString()));
        }

        unitHierCombo.setModel(new DefaultComboBoxModel(v));

        // Selecting index 0 starts the frame in the no-hierarchy mode.
        unitHierCombo.setSelectedIndex(0);

        DataSetHelper.loadFromRecordSet(currencyDataSet, recordsets[1]);
    }

    protected void validateData(ReadWriteRow row, ReadRow otherRow)
            throws Exception {
        // Shop number and currency name are the two required cells. An empty string, as with a new
        // row never filled, raises ColumnRequiredException pointing at that column in the table.
        if (row.getString("SHOP_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
                    listTable);
        }

        if (row.getString("CURR_NAME").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("CURR_NAME"),
                    listTable);
        }

    }

    protected void prepareConditions() {
        // Adds a picker to the SHOP_NUM filter condition that lets the user choose shop units from
        // the owner unit dialog.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "SHOP_NUM" }, new ConditionValuePickable() {
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> value) {
                        final String ITEM_NAME = "SHOP_NUM";
                        RecordSet rs = null;
                        Object object = null;
                        String itemName = item.name;
                        java.math.BigDecimal ownerId = (java.math.BigDecimal) Consumer
                                .getDefaultConsumer().getEnv(
                                        "OWNER_ID");

                        if (itemName.equals(ITEM_NAME)
                                && (rs = SysOwnerUnitSelectDialog.select(
                                        ShopCashFrame.this, ownerId,
                                        "SH", null, true, true)) != null) {
                            // With several units picked, the condition value becomes a String
                            // array of their numbers; with one it is a single String. For example,
                            // picking S01 and S02 gives {"S01","S02"}.
                            if (rs.recordCount() > 1) {
                                object = new String[rs.recordCount()];
                                for (int i = 0; i < rs.recordCount(); i++) {
                                    ((String[]) object)[i] = rs.getRecord(i)
                                            .getField("UNIT_NUM").getString();
                                }
                            }

                            else {
                                object = rs.getRecord(0).getField("UNIT_NUM")
                                        .getString();
                            }
                        }
                        // On a cancelled dialog object stays null, so the condition keeps its
                        // previous value and the picker reports false.
                        if (object != null) {
                            value.value = object;
                        }

                        if (object != null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }

    private class DataSetHaNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column column, Variant newValue) {
            // Clearing the account number nulls the account id, number and unit columns together,
            // so no stale account stays on the row.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("HA_ID");
                ds.setAssignedNull("HA_NUM");
                ds.setAssignedNull("UNIT_ID");
            }

            else {
                // The server lookup is skipped only when the dialog just picked an account whose
                // HA_NUM equals the new value.
                if (selectedAccount == null
                        || !selectedAccount.getField("HA_NUM").getString()
                                .equals(newValue.getString())) {
                    CashAccount cashAccount = (new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()))
                            .newStub(CashAccount.class);

                    VariantHolder resultHolder = new VariantHolder();

                    resultHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    // The account is looked up by owner and account number; the first returned
                    // record is used.
                    Object[] config = new Object[] { ownerId,
                            newValue.getString() };

                    try {
                        if (!cashAccount
                                .get(config, resultHolder, errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        selectedAccount = ((RecordSet) resultHolder.value)
                                .getRecord(0);
                    }

                    catch (Exception ex) {
                        // Any lookup failure becomes a DataAwareException on this column, which
                        // rejects the entered value.
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                ex.getMessage(), column);
                    }
                }

                ds.setBigDecimal("HA_ID", selectedAccount.getField("HA_ID")
                        .getNumber());
                ds.setString("HA_NUM", selectedAccount.getField("HA_NUM")
                        .getString());
                // The row's UNIT_ID is set to the current owner whenever an account is attached.
                ds.setBigDecimal("UNIT_ID", ownerId);

                // Clearing the picked account here means the next edit looks up the account again
                // unless the dialog is used once more.
                selectedAccount = null;
            }
        }
    }

    private class DataSetHaNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet rs;

            // The picked record is kept in selectedAccount so validate can use it without a second
            // call. A cancelled dialog returns null and leaves the cell unchanged.
            if ((rs = CashAccountSelectDialog.select(ShopCashFrame.this,
                    ownerId, null, false, true)) != null) {
                selectedAccount = rs.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(selectedAccount.getField("HA_NUM").getString());

                return v;
            }

            else {
                return null;
            }

        }
    }

    private class DataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet ds, Column column, Variant newValue)
                throws Exception {
            // A blank or whitespace-only number clears SHOP_ID and SHOP_NAME and returns early, so
            // the writes at the end of this method run only for a real number.
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("SHOP_ID");
                ds.setAssignedNull("SHOP_NAME");
                return;
            }

            else {
                String unitHierId = (String) ((CodeValue) unitHierCombo
                        .getSelectedItem()).code;

                java.math.BigDecimal ownerId = (java.math.BigDecimal) Consumer
                        .getDefaultConsumer().getEnv(
                                "OWNER_ID");

                VariantHolder resultHolder = new VariantHolder();

                VariantHolder errorHolder = new VariantHolder();

                // The comparison uses the value without trimming. After the dialog returns "S01",
                // validate sees "S01" and skips the lookup, while a typed " S01" goes to the
                // server.
                if (selectedUnit == null || !selectedUnit.getField("UNIT_NUM").getString()
                        .equals(newValue.getString())) {

                    // Without a hierarchy, the number is resolved among the owner's units of types
                    // SM and SS. With one, it must be a node of type SM or SS inside the chosen
                    // hierarchy.
                    if (unitHierId == null) {
                        resultHolder.value = new TransientRecordSet();

                        try {
                            if (!SysUnitHelper.get(ownerId, newValue
                                    .toString(), "SM;SS", true,
                                    ShopCashFrame.this, resultHolder,
                                    errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }

                            selectedUnit = ((RecordSet) resultHolder.value)
                                    .getRecord(0);
                            // Only this branch rewrites the cell with the number the lookup
                            // returned; the hierarchy branch keeps the value as typed.
                            newValue.setString(selectedUnit.getField("UNIT_NUM").getString());

                        }

                        catch (Exception e) {
                            // Lookup failures are reported as an invalid value on this column of
                            // the list table, rejecting the edit.
                            throw new DataAwareException(
                                    DataAwareException.INVALID_VALUE, e.getMessage(),
                                    column, listTable);
                        }
                    }

                    else {
                        SysUnitHierarchy SysUnitHierarchy = (new RMIProxy(
                                Consumer.getDefaultConsumer().getSession()))
                                .newStub(SysUnitHierarchy.class);
                        resultHolder.value = new TransientRecordSet();

                        try {
                            if (!SysUnitHierarchy.getNode(unitHierId, ownerId,
                                    newValue.getString(), new String[] {
                                            "SM", "SS" },
                                    resultHolder, errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }

                            selectedUnit = ((RecordSet) resultHolder.value)
                                    .getRecord(0);

                        }

                        catch (Exception e) {
                            throw new DataAwareException(
                                    DataAwareException.INVALID_VALUE, e.getMessage(),
                                    column, listTable);
                        }
                    }

                }

                Shop shopDoc = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(Shop.class);
                // Only index 0 of this array is read after the call, for the shop's SHOP_TYPE.
                RecordSet[] rsets = new RecordSet[] { new TransientRecordSet(),
                        null, null, null };

                resultHolder.value = rsets;

                String checkShopType = null;
                if (shopDoc.get(selectedUnit.getField("UNIT_ID").getNumber(),
                        resultHolder, errorHolder)) {
                    checkShopType = ((RecordSet[]) resultHolder.value)[0]
                            .getRecord(0).getField("SHOP_TYPE").getString();
                    // Only shops of type SS or ML are accepted; any other type throws
                    // MSG_DOC_IS_NOT_VALID, naming the shop caption and the entered number. The
                    // check runs only when the get call reports success.
                    if (!checkShopType.equals("SS")
                            && !checkShopType.equals("ML")) {
                        throw new Exception(
                        MessageFormat
                        .format(
                        DataModel
                        .getDefault()
                        .getSentence(
                        "MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("SHOP"), newValue.toString()));
                    }
                }
                

            }

            // The shop id and name are written only for a non-blank number, from the unit
            // resolved above.
            ds.setBigDecimal("SHOP_ID", selectedUnit.getField("UNIT_ID")
                    .getNumber());
            // The name column is not editable by the user; it is filled only from the resolved
            // unit record.
            ds.setString("SHOP_NAME", selectedUnit.getField("UNIT_NAME")
                    .getString());
        }
    }

    private class DataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            java.math.BigDecimal ownerId = (java.math.BigDecimal) Consumer
                    .getDefaultConsumer().getEnv(
                            "OWNER_ID");
            RecordSet rs = null;

            String unitHierId = (String) ((CodeValue) unitHierCombo
                    .getSelectedItem()).code;

            // The dialog follows the combo mode: owner units of types SM and SS, or a hierarchy
            // tree that shows VE, SM and SS but lets only SM and SS be chosen. Both dialogs pass
            // the SHOP_CASH_VIEW privilege.
            if (unitHierId == null) {
                if ((rs = SysOwnerUnitSelectDialog.select(ShopCashFrame.this,
                        ownerId, "SM;SS",
                        null, false, true, "SHOP_CASH_VIEW")) != null) {
                    // Storing the pick lets validate recognise the returned number and skip its
                    // server lookup.
                    selectedUnit = rs.getRecord(0);
                    Variant v = new Variant(Variant.STRING);
                    v.setString(selectedUnit.getField("UNIT_NUM").getString());
                    return v;
                }

                else {
                    return null;
                }
            }

            else {
                if ((rs = SysHierarchyUnitSelectDialog.select(
                        ShopCashFrame.this,
                        ownerId,
                        unitHierId,
                        new String[] { "VE",
                                "SM", "SS" },
                        new String[] { "SM", "SS" }, false, "SHOP_CASH_VIEW")) != null) {
                    Variant v = new Variant(Variant.STRING);
                    if (rs.recordCount() > 0) {
                        selectedUnit = rs.getRecord(0);
                        v.setString(selectedUnit.getField("UNIT_NUM")
                                .getString());
                    }

                    else {
						// An empty selection returns an empty string. The change listener treats
						// it as blank and clears the shop id and name.
						v.setString("");
					}

                    return v;
                }

                else {
                    return null;
                }
            }

        }
    }

    private class SummaryCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The footer holds the summed balance. Toggling only its visibility leaves the
            // aggregate column working while it is hidden.
            listFooterPanel.setVisible(!listFooterPanel.isVisible());
        }
    }

    private class UnitHierComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            String unitHierId = (String) ((CodeValue) unitHierCombo
                    .getSelectedItem()).code;
            // With no hierarchy, the filter panel uses the NORMAL schema limited to unit types SM
            // and SS. With a hierarchy, it uses LOWER, scoped to that hierarchy id, with the same
            // visible and selectable types as the shop dialog.
            if (unitHierId == null) {
                dataSetFilterPanel.getVariables().put("PRIV_SHOP_CASH",
                        "SHOP_CASH_VIEW");
                dataSetFilterPanel.getVariables().put("UNIT_TYPE",
                        "SM;SS");
                dataSetFilterPanel
                        .setSchema("NORMAL");
            } else {
                dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
                        unitHierId);
                dataSetFilterPanel.getVariables().put("PRIV_SHOP_CASH",
                        "SHOP_CASH_VIEW");
                dataSetFilterPanel
                        .getVariables()
                        .put(
                                "VISIBLE_UNIT_TYPE",
                                new String[] { "VE", "SM",
                                        "SS" });
                dataSetFilterPanel.getVariables().put(
                        "SELECTABLE_UNIT_TYPE",
                        new String[] { "SM",
                                "SS" });
                // The PATH_TO_ROOT variable is set to "T" only in hierarchy mode.
                dataSetFilterPanel.getVariables().put("PATH_TO_ROOT", "T");
                dataSetFilterPanel.setSchema("LOWER");
            }
        }
    }
}
