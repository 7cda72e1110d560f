/*
 * Shows period-by-period sub-ledger history as a read-only list, in the same layout as the current
 * sub-ledger view but with fiscal year and period columns added. buildForm declares columns drawn
 * from the history rows joined with account item and account numbers and names. It also builds a
 * footer of six uneditable fields tracking the current row's initial, movement and final debit and
 * credit amounts. prepareData reads the account-book type from the server into abType, which
 * prepared and the account picker then use. listEntity queries the remote SubLedgerHistory service
 * and turns a failed call into a RemoteException.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.generalledger.intf.SubLedgerHistory;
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

public class SubLedgerHistoryFrame extends SingleDataSetFrame {
    /**
     * Footer panel with the six balance fields for the selected history row; it sits at the north
     * of footerPanel.
     */
    private JPanel balancePanel;
    private JLabel initDbBalLabel;
    private JdbTextField initDbBalField;
    private JLabel dbValLabel;
    private JdbTextField dbValField;
    private JLabel finalDbBalLabel;
    private JdbTextField finalDbBalField;
    private JLabel initCrBalLabel;
    private JdbTextField initCrBalField;
    private JLabel crValLabel;
    private JdbTextField crValField;
    private JLabel finalCrBalLabel;
    private JdbTextField finalCrBalField;
    /**
     * Book type fetched by prepareData. It is null until that call succeeds and is read by
     * prepared and by the account chooser in the condition picker.
     */
    private String abType;

    /**
     * A buildForm failure is printed and swallowed, and pack runs anyway, leaving a partly built
     * frame rather than failing construction.
     */
    public SubLedgerHistoryFrame() {
        try {
            this.buildForm();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Builds a view-only form. The column set is declared first because the footer fields bind to
     * its columns by name further down.
     */
    private void buildForm() throws Exception {
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SUB_LEDG_H.UNIT_ID");
        // Fiscal year and period come right after the unit column. These two columns are what
        // separate one history row from the next for the same account and item.
        Column fiscalYearColumn = new Column();
        fiscalYearColumn.setModel("SUB_LEDG_H.FSCL_YEAR");
        Column fiscalPeriodColumn = new Column();
        fiscalPeriodColumn.setModel("SUB_LEDG_H.FSCL_PERD");
        Column acItemIdColumn = new Column();
        acItemIdColumn.setVisible(0);
        acItemIdColumn.setModel("SUB_LEDG_H.AC_ITEM_ID");
        Column acItemNumColumn = new Column();
        acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");
        Column acItemNameColumn = new Column();
        acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");
        Column acIdColumn = new Column();
        acIdColumn.setVisible(0);
        acIdColumn.setModel("SUB_LEDG_H.AC_ID");
        Column acNumColumn = new Column();
        acNumColumn.setModel("ACCOUNT.AC_NUM");
        Column acNameColumn = new Column();
        acNameColumn.setModel("ACCOUNT.AC_NAME");
        Column initDbBalColumn = new Column();
        initDbBalColumn.setModel("SUB_LEDG_H.INIT_DB_BAL");
        Column initCrBalColumn = new Column();
        initCrBalColumn.setModel("SUB_LEDG_H.INIT_CR_BAL");
        Column dbValColumn = new Column();
        dbValColumn.setModel("SUB_LEDG_H.DB_VAL");
        Column crValColumn = new Column();
        crValColumn.setModel("SUB_LEDG_H.CR_VAL");
        Column finalDbBalColumn = new Column();
        finalDbBalColumn.setModel("SUB_LEDG_H.FNL_DB_BAL");
        Column finalCrBalColumn = new Column();
        finalCrBalColumn.setModel("SUB_LEDG_H.FNL_CR_BAL");
        // Fifteen columns in display order. The footer fields below refer to the six SUB_LEDG_H
        // amount columns by name.
        this.dataSet.setColumns(new Column[]{unitIdColumn, fiscalYearColumn, fiscalPeriodColumn, acItemIdColumn, acItemNumColumn, acItemNameColumn, acIdColumn, acNumColumn, acNameColumn, initDbBalColumn, initCrBalColumn, dbValColumn, crValColumn, finalDbBalColumn, finalCrBalColumn});
        this.setTitle(DataModel.getDefault().getCaption("SUB_LEDG_H"));
        // Scaled by row height; for example, a row height of 18 gives a preferred size of 720 by
        // 288 pixels, room for about 16 rows.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40, this.listTable.getRowHeight() * 16));
        this.balancePanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        // Rows 1 and 3 are 5-pixel gaps, which puts the debit line in row 0 and the credit line in
        // row 2.
        layout.rowHeights = new int[]{0, 5, 0, 5};
        // Gutters of 5 pixels at columns 0, 3, 6 and 9 frame three label and field pairs at
        // columns 1-2, 4-5 and 7-8.
        layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.balancePanel.setLayout(layout);
        this.balancePanel.setBorder(new TitledBorder(null, "", 0, 0, null, null));
        this.footerPanel.add(this.balancePanel, "North");
        this.initDbBalLabel = new JLabel();
        this.initDbBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.INIT_DB_BAL"));
        // Anchor 17 (WEST) with fill 0 (NONE) keeps each label at its natural width, aligned left
        // in its cell.
        this.balancePanel.add(this.initDbBalLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.initDbBalField = new JdbTextField();
        this.initDbBalField.setEditable(false);
        this.initDbBalField.setColumns(10);
        this.initDbBalField.setDataSet(this.dataSet);
        // The field tracks the dataset's current row through this column name, which must match
        // the INIT_DB_BAL column declared above.
        this.initDbBalField.setColumnName("INIT_DB_BAL");
        // Fields get weight 1.0 and fill 2 (HORIZONTAL), so extra width goes to the values, not
        // the labels.
        this.balancePanel.add(this.initDbBalField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.dbValLabel = new JLabel();
        this.dbValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.DB_VAL"));
        this.balancePanel.add(this.dbValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.dbValField = new JdbTextField();
        this.dbValField.setEditable(false);
        this.dbValField.setColumns(10);
        this.dbValField.setDataSet(this.dataSet);
        this.dbValField.setColumnName("DB_VAL");
        this.balancePanel.add(this.dbValField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.finalDbBalLabel = new JLabel();
        this.finalDbBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.FNL_DB_BAL"));
        this.balancePanel.add(this.finalDbBalLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.finalDbBalField = new JdbTextField();
        this.finalDbBalField.setEditable(false);
        this.finalDbBalField.setColumns(10);
        this.finalDbBalField.setDataSet(this.dataSet);
        this.finalDbBalField.setColumnName("FNL_DB_BAL");
        this.balancePanel.add(this.finalDbBalField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.initCrBalLabel = new JLabel();
        this.initCrBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.INIT_CR_BAL"));
        // The credit row mirrors the debit row's columns, so each initial, movement and final
        // credit amount sits under its debit partner.
        this.balancePanel.add(this.initCrBalLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.initCrBalField = new JdbTextField();
        this.initCrBalField.setEditable(false);
        this.initCrBalField.setColumns(10);
        this.initCrBalField.setDataSet(this.dataSet);
        this.initCrBalField.setColumnName("INIT_CR_BAL");
        this.balancePanel.add(this.initCrBalField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.crValLabel = new JLabel();
        this.crValLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.CR_VAL"));
        this.balancePanel.add(this.crValLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.crValField = new JdbTextField();
        this.crValField.setEditable(false);
        this.crValField.setColumns(10);
        this.crValField.setDataSet(this.dataSet);
        this.crValField.setColumnName("CR_VAL");
        this.balancePanel.add(this.crValField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.finalCrBalLabel = new JLabel();
        this.finalCrBalLabel.setText(DataModel.getDefault().getLabel("SUB_LEDG_H.FNL_CR_BAL"));
        this.balancePanel.add(this.finalCrBalLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.finalCrBalField = new JdbTextField();
        this.finalCrBalField.setEditable(false);
        this.finalCrBalField.setColumns(10);
        this.finalCrBalField.setDataSet(this.dataSet);
        this.finalCrBalField.setColumnName("FNL_CR_BAL");
        this.balancePanel.add(this.finalCrBalField, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        // Editing buttons are hidden because this view never creates, saves or deletes history
        // rows.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // hide the separator that follows the cancel button
        this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
    }

    /**
     * Records SubLedgerHistory as the entity class, then calls the account-book refresh with a
     * three-slot RecordSet array primed with one empty TransientRecordSet. A false result throws
     * with the returned error text; otherwise AB_TYPE from record 0 of set 0 is kept in abType.
     */
    protected Object prepareData() throws Exception {
        // Assigned before the remote call, so the entity class is set even if the refresh fails.
        this.entityClass = SubLedgerHistory.class;
        AccountBookReadme readme = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(AccountBookReadme.class);
        VariantHolder resultHolder = new VariantHolder();
        RecordSet[] sets = new RecordSet[3];
        sets[0] = new TransientRecordSet();
        resultHolder.value = sets;
        VariantHolder errorHolder = new VariantHolder();
        if (!readme.refresh(resultHolder, errorHolder)) {
            throw new Exception((String)errorHolder.value);
        } else {
            this.abType = ((RecordSet[])resultHolder.value)[0].getRecord(0).getField("AB_TYPE").getString();
            return null;
        }
    }

    /**
     * Hands abType to the filter panel as variable AB_TYPE; this relies on prepareData having
     * stored it first.
     */
    protected void prepared(Object data) {
        this.dataSetFilterPanel.getVariables().put("AB_TYPE", this.abType);
    }

    /**
     * Binds one picker to the AC_NUM and AC_ITEM_NUM condition items, which opens the account or
     * item selection frame and turns the chosen rows into a condition value.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{"AC_NUM", "AC_ITEM_NUM"}, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object value = null;
                RecordSet selected;
                if (item.name.equals("AC_NUM")) {
                    // Accounts shown are limited to the current book type; the account-item
                    // chooser below is opened with null instead.
                    if ((selected = (new AccountFrame()).select(SubLedgerHistoryFrame.this, SubLedgerHistoryFrame.this.abType, true, true)) != null) {
                        // Several picked rows produce a String[] of numbers, for example two
                        // chosen accounts give a two-element array; a single row gives a plain
                        // String.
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
                    // Both the name check and a non-null selection must hold; otherwise value
                    // stays null.
                    if (item.name.equals("AC_ITEM_NUM") && (selected = (new AccountItemFrame()).select(SubLedgerHistoryFrame.this, null, true, true)) != null) {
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

                // A cancelled chooser or an unbound item name leaves the holder as it was.
                if (value != null) {
                    holder.value = value;
                }

                // True only when a value was stored, telling the caller whether the condition
                // changed.
                return value != null;
            }
        });
    }

    /**
     * Viewing depends on the SUB_LEDGER_HISTORY privilege alone. Every write permission is set to
     * false, and the holder passed to validate is never read.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "SUB_LEDGER_HISTORY", Global.UNKNOWN_ID, holder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * Sends the filter condition to the remote SubLedgerHistory list call and returns the record
     * set left in the result holder.
     */
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder resultHolder = new VariantHolder();
        // The holder starts with an empty TransientRecordSet, which the remote list call fills.
        resultHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SubLedgerHistory.class).list(condition, resultHolder, errorHolder)) {
            // A failed call is reported as a RemoteException with the server's message, so no
            // partial result is returned.
            throw new RemoteException((String)errorHolder.value);
        } else {
            return resultHolder.value;
        }
    }
}
