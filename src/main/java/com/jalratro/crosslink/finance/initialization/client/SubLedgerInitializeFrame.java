/*
 * Edits a grid of debit and credit balances, one row per pairing of an account item and an
 * account, and saves them through the SubLedgerInitialize entity. Users type or pick an item
 * number and an account number, and the column listeners turn each number into its hidden id and
 * its displayed name by remote lookup. prepareData must run before any account lookup, because it
 * loads the account book type that lookup sends. The two cached record fields carry a picked
 * record from a custom edit listener to the matching change listener. The import action fills rows
 * in bulk while the loading flag makes those listeners skip all checks.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.document.intf.AccountItem;
import com.jalratro.crosslink.finance.generalledger.client.SubLedgerFrame;
import com.jalratro.crosslink.finance.initialization.intf.SubLedgerInitialize;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class SubLedgerInitializeFrame extends SingleDataSetFrame {
    /**
     * Resolves the account item number the user enters into AC_ITEM_ID and AC_ITEM_NAME.
     */
    private class DataSetAcItemNumColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // While the import action is filling rows it sets id and name itself, so neither
            // lookup nor clearing must run here.
            if (loading) {
                return;
            }

            String iacItemNum = variant.getString().trim();

            // A blank entry clears the number with its id and name, so validateData later rejects
            // the row as missing its item.
            if (iacItemNum.length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("AC_ITEM_ID");
                dataSet.setAssignedNull("AC_ITEM_NAME");
            } else {
                // A record left by the picker is reused when its number equals the trimmed entry.
                // For example, picking 1001 and then validating 1001 makes no remote call, while
                // typing 1002 over it forces a fetch.
                if (accountItemRecord == null
                        || !accountItemRecord.getField("AC_ITEM_NUM")
                                .getString().equals(iacItemNum)) {
                    AccountItem accountItem = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(AccountItem.class);
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    // The lookup key is the session's OWNER_ID plus the trimmed number.
                    BigDecimal oikOwnerId = (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID");
                    Object[] key = new Object[] {
                            oikOwnerId,
                            iacItemNum
                    };
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        // A failed lookup's message is rethrown as a DataAwareException with code
                        // 1004 bound to this column, so the edit is rejected rather than left with
                        // stale id and name.
                        if (!accountItem.get(key, recordSetHolder, messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }
                        // Only the first returned record is used.
                        accountItemRecord = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, null);
                    }
                }

                dataSet.setBigDecimal("AC_ITEM_ID", accountItemRecord
                        .getField("AC_ITEM_ID").getNumber());
                dataSet.setString("AC_ITEM_NAME", accountItemRecord
                        .getField("AC_ITEM_NAME").getString());

                // Cleared after each use so a later entry never matches a record from an earlier
                // pick or lookup.
                accountItemRecord = null;
            }
        }

        protected DataSetAcItemNumColumnChangeListener() {
        }
    }

    private class DataSetAcItemNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the account item picker and returns the chosen number as a string. It also caches
         * the chosen record, so the change listener that then validates that number finds a match
         * and skips the remote lookup. Returns null when nothing was chosen.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;

            if ((recordSet = new AccountItemFrame().select(
                    SubLedgerInitializeFrame.this, null, false)) != null) {
                accountItemRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);
                variant.setString(accountItemRecord.getField("AC_ITEM_NUM")
                        .getString());

                return variant;
            }

            return null;
        }

        protected DataSetAcItemNumColumnCustomEditListener() {
        }
    }

    private class DataSetAcNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Same flow as the item listener but for AC_NUM. The lookup also passes the account book
         * type, and a non-detail account is refused.
         */
        public void validate(DataSet dataSet, Column column, Variant variant) {
            if (loading) {
                return;
            }

            String acNum = variant.getString().trim();

            if (acNum.length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("AC_ID");
                dataSet.setAssignedNull("AC_NAME");
            } else {
                if (accountRecord == null
                        || !accountRecord.getField("AC_NUM").getString()
                                .equals(acNum)) {
                    Account account = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(Account.class);
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    String enteredAcNum = variant.getString();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        // Sends accountBookType, which stays null until prepareData has run,
                        // together with the number as entered.
                        if (!account.get(accountBookType, enteredAcNum,
                                recordSetHolder, messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }
                        accountRecord = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);

                        // Only a fetched record passes through this detail check. A non-detail
                        // account shows a message, clears the number, id and name, drops the cache
                        // and returns without throwing.
                        if (!BoolStr.getBoolean(accountRecord
                                .getField("IS_DTL").getString())) {
                            JOptionPane
                                    .showMessageDialog(
                                            SubLedgerInitializeFrame.this,
                                            resources
                                                    .getString("MSG_ACCOUNT_MUST_BE_DTL"),
                                            SubLedgerInitializeFrame.this
                                                    .getTitle(),
                                            JOptionPane.ERROR_MESSAGE);

                            dataSet.setAssignedNull("AC_NUM");
                            dataSet.setAssignedNull("AC_ID");
                            dataSet.setAssignedNull("AC_NAME");

                            accountRecord = null;

                            return;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, null);
                    }
                }

                dataSet.setBigDecimal("AC_ID", accountRecord
                        .getField("AC_ID").getNumber());
                dataSet.setString("AC_NAME", accountRecord
                        .getField("AC_NAME").getString());

                accountRecord = null;
            }
        }

        protected DataSetAcNumColumnChangeListener() {
        }
    }

    private class DataSetAcNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the account picker, caches the chosen record for the change listener and returns
         * its AC_NUM, or null when nothing was chosen.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;

            if ((recordSet = new AccountFrame().select(
                    SubLedgerInitializeFrame.this, null, true, false)) != null) {
                accountRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);
                variant.setString(accountRecord.getField("AC_NUM").getString());

                return variant;
            }

            return null;
        }

        protected DataSetAcNumColumnCustomEditListener() {
        }
    }

    private JButton importButton;

    /**
     * Built at field initialisation, before the constructor calls initComponents, so the button
     * can take it.
     */
    private SubLedgerInitializeFrame.ImportAction importAction = new ImportAction();

    /**
     * Handoff slots: set by a custom edit listener, read and then cleared by the matching change
     * listener.
     */
    private Record accountRecord = null;
    private Record accountItemRecord = null;

    /**
     * AB_TYPE of the account book, loaded in prepareData and used by every account lookup.
     */
    private String accountBookType;

    /**
     * Loaded from the Res bundle in this class's own package. MSG_ACCOUNT_MUST_BE_DTL is the only
     * key read here.
     */
    private static ResourceBundle resources = ResourceBundle
            .getBundle(SubLedgerInitializeFrame.class.getPackage().getName()
                    + ".Res");

    /**
     * Errors from initComponents are printed and swallowed, and pack still runs on whatever was
     * built.
     */
    public SubLedgerInitializeFrame() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();
    }

    private void initComponents() throws Exception {
        // The id columns are hidden and mapped to SUB_LEDG_I. The number and name columns come
        // from AC_ITEM and ACCOUNT, and the name columns are read-only because the listeners
        // derive them.
        Column iacItemIdColumn = new Column();
        iacItemIdColumn.setVisible(0);
        iacItemIdColumn.setModel("SUB_LEDG_I.AC_ITEM_ID");

        Column acItemNumColumn = new Column();
        acItemNumColumn.setCustomEditable(true);
        acItemNumColumn
                .addColumnCustomEditListener(new SubLedgerInitializeFrame.DataSetAcItemNumColumnCustomEditListener());
        acItemNumColumn
                .addColumnChangeListener(new SubLedgerInitializeFrame.DataSetAcItemNumColumnChangeListener());
        acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");

        Column acItemNameColumn = new Column();
        acItemNameColumn.setEditable(false);
        acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");

        Column acIdColumn = new Column();
        acIdColumn.setVisible(0);
        acIdColumn.setModel("SUB_LEDG_I.AC_ID");

        Column acNumColumn = new Column();
        acNumColumn.setCustomEditable(true);
        acNumColumn
                .addColumnCustomEditListener(new SubLedgerInitializeFrame.DataSetAcNumColumnCustomEditListener());
        acNumColumn
                .addColumnChangeListener(new SubLedgerInitializeFrame.DataSetAcNumColumnChangeListener());
        acNumColumn.setModel("ACCOUNT.AC_NUM");

        Column acNameColumn = new Column();
        acNameColumn.setEditable(false);
        acNameColumn.setModel("ACCOUNT.AC_NAME");

        Column dbBalColumn = new Column();
        dbBalColumn.setModel("SUB_LEDG_I.DB_BAL");

        Column crBalColumn = new Column();
        crBalColumn.setModel("SUB_LEDG_I.CR_BAL");

        // The order of this array sets the order of the grid's columns.
        dataSet.setColumns(new Column[] {
                iacItemIdColumn,
                acItemNumColumn,
                acItemNameColumn,
                acIdColumn,
                acNumColumn,
                acNameColumn,
                dbBalColumn,
                crBalColumn,
        });

        setTitle(DataModel.getDefault().getCaption("SUB_LEDG_I"));

        // Sized in row heights, 30 wide and 15 tall: a row height of 20 gives 600 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

        mainToolBar.addSeparator();

        importButton = new JButton();
        importButton.setAction(importAction);
        // Clears the caption the action supplied so the button shows only the icon.
        importButton.setText(""); //$NON-NLS-1$
        mainToolBar.add(importButton);
    }

    /**
     * Sets the entity class, the key columns (the two ids) and the unique columns (the two
     * numbers). It then fetches the account book record through a remote refresh and throws its
     * message if the refresh fails. Returns null, and prepared does nothing with it.
     */
    protected Object prepareData() throws Exception {
        entityClass = SubLedgerInitialize.class;
        keyColumns = new String[] {
                "AC_ITEM_ID",
                "AC_ID" }; //$NON-NLS-1$ //$NON-NLS-2$
        uniqueColumns = new String[] {
                "AC_ITEM_NUM",
                "AC_NUM" }; //$NON-NLS-1$ //$NON-NLS-2$

        AccountBookReadme accountBookReadme = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(AccountBookReadme.class);
        VariantHolder recordSetHolder0 = new VariantHolder();
        // Three slots are passed, but only slot 0 is preset and read back.
        RecordSet[] recordSets = new RecordSet[3];
        recordSets[0] = new TransientRecordSet();
        recordSetHolder0.value = recordSets;
        VariantHolder stringHolder = new VariantHolder();

        if (!accountBookReadme.refresh(recordSetHolder0, stringHolder)) {
            throw new Exception((String) stringHolder.value);
        }

        // Takes AB_TYPE from the first record of the first set.
        accountBookType = ((RecordSet[]) recordSetHolder0.value)[0].getRecord(
                0).getField("AB_TYPE").getString(); //$NON-NLS-1$

        return null;
    }

    protected void prepared(Object argument) {
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder messageHolder = new VariantHolder();

        // One privilege check on SUB_LEDGER_INITIALIZE grants or refuses view, insert, modify and
        // delete together.
        canView = SysUserPaHelper.validate(null, "SUB_LEDGER_INITIALIZE", //$NON-NLS-1$
                Global.UNKNOWN_ID, messageHolder);
        canInsert = canView;
        canModify = canView;
        canDelete = canView;
    }

    /**
     * Requires both ids and reports each gap against the visible number column the user edits, not
     * the hidden id. Missing balances are filled with zero, so a row with only a debit gets CR_BAL
     * 0.
     */
    protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow)
            throws Exception {
        if (readWriteRow.isNull("AC_ITEM_ID")) { //$NON-NLS-1$
            throw new ColumnRequiredException(
                    readWriteRow.getColumn("AC_ITEM_NUM"), listTable); //$NON-NLS-1$
        }

        if (readWriteRow.isNull("AC_ID")) { //$NON-NLS-1$
            throw new ColumnRequiredException(
                    readWriteRow.getColumn("AC_NUM"), listTable); //$NON-NLS-1$
        }

        if (readWriteRow.isNull("DB_BAL")) { //$NON-NLS-1$
            readWriteRow.setBigDecimal("DB_BAL", BigDecimal.ZERO); //$NON-NLS-1$
        }

        if (readWriteRow.isNull("CR_BAL")) { //$NON-NLS-1$
            readWriteRow.setBigDecimal("CR_BAL", BigDecimal.ZERO); //$NON-NLS-1$
        }
    }

    /**
     * Adds rows copied from a selection in the sub-ledger frame, with each row's final balances as
     * its entered balances.
     */
    private class ImportAction extends AbstractAction {
        ImportAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null); //$NON-NLS-1$

            putValue(
                    Action.SMALL_ICON,
                    new ImageIcon(
                            getClass()
                                    .getClassLoader()
                                    .getResource(
                                            "com/jalratro/workbench/resources/buttons/import.png"))); //$NON-NLS-1$

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("IMPORT")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            RecordSet recordSet = null;

            // Returns early when the selection is cancelled, leaving the loading flag and modified
            // state untouched.
            if ((recordSet = new SubLedgerFrame().select(
                    SubLedgerInitializeFrame.this, null, true, true)) == null) {
                return;
            }

            // Makes both number validators return at once, so the copied ids, numbers and names
            // are stored as they are, with no lookups and no detail-account check.
            loading = true;

            try {
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    // Each record becomes a new row that is filled and posted before the next
                    // starts, so rows posted before an exception remain.
                    dataSet.insertRow(false);

                    dataSet.setBigDecimal(
                            "AC_ITEM_ID", recordSet.getRecord(i).getField("AC_ITEM_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setString(
                            "AC_ITEM_NUM", recordSet.getRecord(i).getField("AC_ITEM_NUM").getString()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setString(
                            "AC_ITEM_NAME", recordSet.getRecord(i).getField("AC_ITEM_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setBigDecimal("AC_ID", recordSet.getRecord(i).getField("AC_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setString(
                            "AC_NUM", recordSet.getRecord(i).getField("AC_NUM").getString()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setString(
                            "AC_NAME", recordSet.getRecord(i).getField("AC_NAME").getString()); //$NON-NLS-1$ //$NON-NLS-2$
                    // FNL_DB_BAL and FNL_CR_BAL of the selected record become this row's DB_BAL
                    // and CR_BAL.
                    dataSet.setBigDecimal(
                            "DB_BAL", recordSet.getRecord(i).getField("FNL_DB_BAL").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                    dataSet.setBigDecimal(
                            "CR_BAL", recordSet.getRecord(i).getField("FNL_CR_BAL").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$

                    dataSet.post();
                }
            } finally {
                // The loading flag is reset even when a row fails, so later manual edits are
                // validated again. The frame is marked modified whenever the selection had
                // records, even if an exception ended the loop.
                loading = false;

                if (recordSet.recordCount() > 0) {
                    setModified(true);
                }
            }
        }
    }
}
