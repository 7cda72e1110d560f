/*
 * Shows sub-ledger balances as a read-only list. buildForm declares the dataset columns, which are
 * sub-ledger rows joined with account item and account numbers and names, and a footer of six
 * uneditable fields bound to the current row's initial, movement and final debit and credit
 * amounts. Before listing, prepareData asks the remote account-book service for the book type and
 * keeps it in abType. prepared passes that type to the filter panel, and the condition picker
 * passes it to the account chooser. listEntity fetches rows from the remote SubLedger service for
 * a filter condition and raises the service's error text on failure.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.SubLedger;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SubLedgerFrame extends SingleDataSetFrame {
    /**
     * Footer panel holding the six balance fields; it sits at the north edge of footerPanel, just
     * under the list.
     */
    private JPanel balancePanel;
    private JdbTextField finalCrBalField;
    private JLabel finalCrBalLabel;
    private JdbTextField crValField;
    private JLabel crValLabel;
    private JdbTextField initCrBalField;
    private JLabel initCrBalLabel;
    private JdbTextField finalDbBalField;
    private JLabel finalDbBalLabel;
    private JdbTextField dbValField;
    private JLabel dbValLabel;
    private JLabel initDbBalLabel;
    private JdbTextField initDbBalField;
    /**
     * Account-book type read from the server by prepareData; it stays null until that call
     * succeeds, and both prepared and the account picker read it.
     */
    private String abType;

    /**
     * If buildForm throws, the exception is only printed and pack still runs, so the frame opens
     * with whatever parts were built before the failure.
     */
    public SubLedgerFrame() {
        try {
            this.buildForm();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Sets up the dataset columns, sizes the list, builds the balance footer and hides the editing
     * buttons. Nothing here can be edited, which matches checkPrivileges denying insert, modify
     * and delete.
     */
    private void buildForm() throws Exception {
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SUB_LEDG.UNIT_ID");
        Column acItemIdColumn = new Column();
        acItemIdColumn.setVisible(0);
        acItemIdColumn.setModel("SUB_LEDG.AC_ITEM_ID");
        Column acItemNumColumn = new Column();
        acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");
        Column acItemNameColumn = new Column();
        acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");
        Column acIdColumn = new Column();
        acIdColumn.setVisible(0);
        acIdColumn.setModel("SUB_LEDG.AC_ID");
        Column acNumColumn = new Column();
        acNumColumn.setModel("ACCOUNT.AC_NUM");
        Column acNameColumn = new Column();
        acNameColumn.setModel("ACCOUNT.AC_NAME");
        Column initDbBalColumn = new Column();
        initDbBalColumn.setModel("SUB_LEDG.INIT_DB_BAL");
        Column initCrBalColumn = new Column();
        initCrBalColumn.setModel("SUB_LEDG.INIT_CR_BAL");
        Column dbValColumn = new Column();
        dbValColumn.setModel("SUB_LEDG.DB_VAL");
        Column crValColumn = new Column();
        crValColumn.setModel("SUB_LEDG.CR_VAL");
        Column finalDbBalColumn = new Column();
        finalDbBalColumn.setModel("SUB_LEDG.FNL_DB_BAL");
        Column finalCrBalColumn = new Column();
        finalCrBalColumn.setModel("SUB_LEDG.FNL_CR_BAL");
        // The column order in this array is the order the dataset takes. The six SUB_LEDG amount
        // columns are the ones the footer fields bind to by name below.
        this.dataSet.setColumns(new Column[]{unitIdColumn, acItemIdColumn, acItemNumColumn, acItemNameColumn, acIdColumn, acNumColumn, acNameColumn, initDbBalColumn, initCrBalColumn, dbValColumn, crValColumn, finalDbBalColumn, finalCrBalColumn});
        this.setTitle(DataModel.getDefault().getCaption("SUB_LEDG"));
        // The size is given in row heights so it scales with the table font; a row height of 20
        // gives a preferred size of 800 by 320 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40, this.listTable.getRowHeight() * 16));
        this.balancePanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        // Rows 1 and 3 are 5-pixel spacers, so the debit fields sit in row 0 and the credit fields
        // in row 2 with a gap under each.
        layout.rowHeights = new int[]{0, 5, 0, 5};
        // Columns 0, 3, 6 and 9 are 5-pixel gutters. The three label and field pairs fill columns
        // 1-2, 4-5 and 7-8, one pair per amount.
        layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.balancePanel.setLayout(layout);
        this.balancePanel.setBorder(new TitledBorder(null, null, 0, 0, null, null));
        this.footerPanel.add(this.balancePanel, "North");
        this.initDbBalLabel = new JLabel();
        this.initDbBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.INIT_DB_BAL"));
        // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so each label keeps its natural
        // width and sits to the left of its cell.
        this.balancePanel.add(this.initDbBalLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.initDbBalField = new JdbTextField();
        this.initDbBalField.setEditable(false);
        this.initDbBalField.setColumns(10);
        this.initDbBalField.setDataSet(this.dataSet);
        // Binds by column name, so this string must match the name the dataset gives the
        // INIT_DB_BAL column declared above; a mismatch leaves the field unbound.
        this.initDbBalField.setColumnName("INIT_DB_BAL");
        // Weight 1.0 with fill 2 (HORIZONTAL) and anchor 10 (CENTER) lets the fields share the
        // spare width while the labels stay fixed.
        this.balancePanel.add(this.initDbBalField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.dbValLabel = new JLabel();
        this.dbValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.DB_VAL"));
        this.balancePanel.add(this.dbValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.dbValField = new JdbTextField();
        this.dbValField.setEditable(false);
        this.dbValField.setColumns(10);
        this.dbValField.setDataSet(this.dataSet);
        this.dbValField.setColumnName("DB_VAL");
        this.balancePanel.add(this.dbValField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.finalDbBalLabel = new JLabel();
        this.finalDbBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.FNL_DB_BAL"));
        this.balancePanel.add(this.finalDbBalLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.finalDbBalField = new JdbTextField();
        this.finalDbBalField.setEditable(false);
        this.finalDbBalField.setColumns(10);
        this.finalDbBalField.setDataSet(this.dataSet);
        this.finalDbBalField.setColumnName("FNL_DB_BAL");
        this.balancePanel.add(this.finalDbBalField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.initCrBalLabel = new JLabel();
        this.initCrBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.INIT_CR_BAL"));
        // Row 2 repeats row 0's column layout for the credit side, so each credit amount lines up
        // under its debit counterpart.
        this.balancePanel.add(this.initCrBalLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.initCrBalField = new JdbTextField();
        this.initCrBalField.setEditable(false);
        this.initCrBalField.setColumns(10);
        this.initCrBalField.setDataSet(this.dataSet);
        this.initCrBalField.setColumnName("INIT_CR_BAL");
        this.balancePanel.add(this.initCrBalField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.crValLabel = new JLabel();
        this.crValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.CR_VAL"));
        this.balancePanel.add(this.crValLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.crValField = new JdbTextField();
        this.crValField.setEditable(false);
        this.crValField.setColumns(10);
        this.crValField.setDataSet(this.dataSet);
        this.crValField.setColumnName("CR_VAL");
        this.balancePanel.add(this.crValField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.finalCrBalLabel = new JLabel();
        this.finalCrBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG.FNL_CR_BAL"));
        this.balancePanel.add(this.finalCrBalLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.finalCrBalField = new JdbTextField();
        this.finalCrBalField.setEditable(false);
        this.finalCrBalField.setColumns(10);
        this.finalCrBalField.setDataSet(this.dataSet);
        this.finalCrBalField.setColumnName("FNL_CR_BAL");
        this.balancePanel.add(this.finalCrBalField, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        // The four editing buttons are hidden rather than disabled, so the toolbar shows only the
        // viewing actions.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // hide the separator that follows the cancel button
        this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
    }

    /**
     * Fetches the account-book type over RMI. The result slot is pre-filled with a three-slot
     * RecordSet array whose first slot is an empty TransientRecordSet for the service to fill. A
     * false return becomes an Exception carrying the service's error text, so abType is set only
     * on success.
     */
    protected Object prepareData() throws Exception {
        // entityClass is set here, before the remote call, so it is set even when the refresh call
        // later fails.
        this.entityClass = SubLedger.class;
        AccountBookReadme readme = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(AccountBookReadme.class);
        VariantHolder resultHolder = new VariantHolder();
        RecordSet[] sets = new RecordSet[3];
        sets[0] = new TransientRecordSet();
        resultHolder.value = sets;
        VariantHolder errorHolder = new VariantHolder();
        if (!readme.refresh(resultHolder, errorHolder)) {
            throw new Exception((String)errorHolder.value);
        } else {
            // Only the first record of the first set is read, and its AB_TYPE field is the sole
            // value kept from the refresh.
            this.abType = ((RecordSet[])resultHolder.value)[0].getRecord(0).getField("AB_TYPE").getString();
            return null;
        }
    }

    /**
     * Publishes abType as the filter variable AB_TYPE. It depends on prepareData having already
     * stored the value; otherwise null is put.
     */
    protected void prepared(Object data) {
        this.dataSetFilterPanel.getVariables().put("AB_TYPE", this.abType);
    }

    /**
     * Attaches one picker to both the AC_NUM and AC_ITEM_NUM condition items, so the user can
     * choose values from a selection frame instead of typing them.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{"AC_NUM", "AC_ITEM_NUM"}, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object value = null;
                RecordSet selected;
                if (item.name.equals("AC_NUM")) {
                    // The account chooser is limited to the current abType. The item chooser below
                    // gets null for that argument.
                    if ((selected = (new AccountFrame()).select(SubLedgerFrame.this, SubLedgerFrame.this.abType, true, true)) != null) {
                        // When several rows are picked, the value becomes a String[] of their
                        // numbers; for example, three chosen accounts give a three-element array,
                        // while one gives a plain String.
                        if (selected.recordCount() > 1) {
                            value = new String[selected.recordCount()];

                            for(int i = 0; i < selected.recordCount(); ++i) {
                                ((String[])value)[i] = selected.getRecord(i).getField("AC_NUM").getString();
                            }
                        } else {
                            value = selected.getRecord(0).getField("AC_NUM").getString();
                        }
                    }
                } else {
                    Object itemNums;
                    if (item.name.equals("AC_ITEM_NUM") && (selected = (new AccountItemFrame()).select(SubLedgerFrame.this, null, true, true)) != null) {
                        if (selected.recordCount() > 1) {
                            itemNums = new String[selected.recordCount()];

                            for(int i = 0; i < selected.recordCount(); ++i) {
                                ((String[])itemNums)[i] = selected.getRecord(i).getField("AC_ITEM_NUM").getString();
                            }

                            value = itemNums;
                        } else {
                            value = selected.getRecord(0).getField("AC_ITEM_NUM").getString();
                        }
                    }
                }

                // On a cancelled selection, or an item name other than the two bound ones, value
                // stays null and the holder is left untouched.
                if (value != null) {
                    holder.value = value;
                }

                // Returning false reports that no value was picked, so the condition keeps
                // whatever it held before.
                return value != null;
            }
        });
    }

    /**
     * Only viewing is checked against the SUB_LEDGER privilege. Insert, modify and delete are
     * always false, and the message holder filled by validate is not read.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "SUB_LEDGER", Global.UNKNOWN_ID, holder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * Runs the remote SubLedger list query for the filter condition and returns the record set the
     * service leaves in the holder.
     */
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder resultHolder = new VariantHolder();
        // Pre-fills the holder with an empty TransientRecordSet for the remote list call to
        // populate.
        resultHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SubLedger.class).list(condition, resultHolder, errorHolder)) {
            // A false return becomes a RemoteException with the server's error string, so callers
            // never receive a partial result.
            throw new RemoteException((String)errorHolder.value);
        } else {
            return resultHolder.value;
        }
    }
}
