/*
 * Sets up a list-style maintenance frame for ad records, showing ad fields together with the
 * operator's number and name. The constructor lays out the columns first and then calls pack. The
 * base frame then calls the hooks defined here: prepareData registers the entity class and key
 * column, and checkPrivileges sets the four access flags. validateData rejects a row with no
 * AD_ID. prepareConditions lets the user fill the OPR_NUM query condition by picking personnel
 * from a selection dialog.
 */
package com.jalratro.crosslink.retail.ad.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.retail.ad.intf.Ad;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class AdFrame extends SingleDataSetFrame {
    public AdFrame() {
        try {
            // If column setup throws, the exception is only printed, so the frame is still built
            // and packed, possibly with no columns.
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        } // try-catch
        pack();
    }

    private void initColumns() {
        Column adIdColumn = new Column();
        // Each column is bound to a data-model field named TABLE.FIELD. Only the AD_ID key column
        // gets the activeCaption header colour, which sets it apart from the other columns.
        adIdColumn.setModel("AD.AD_ID");
        adIdColumn.setHeaderForeground(SystemColor.activeCaption);

        Column adNameColumn = new Column();
        adNameColumn.setModel("AD.AD_NAME");

        Column adUrlColumn = new Column();
        adUrlColumn.setModel("AD.AD_URL");

        Column secondsColumn = new Column();
        secondsColumn.setModel("AD.SECONDS");

        Column oprIdColumn = new Column();
        oprIdColumn.setModel("AD.OPR_ID");
        // OPR_ID is kept in the row but hidden; the operator is shown through the OPR_NUM and
        // OPR_NAME columns below.
        oprIdColumn.setVisible(0);

        Column oprNumColumn = new Column();
        // The OPR columns come from the OPR model rather than AD and are read-only, so their
        // values are only displayed and not edited here.
        oprNumColumn.setModel("OPR.OPR_NUM");
        oprNumColumn.setEditable(false);

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        oprNameColumn.setEditable(false);

        // UPD_TIME is read-only, so users cannot enter it.
        Column updTimeColumn = new Column();
        updTimeColumn.setModel("AD.UPD_TIME");
        updTimeColumn.setEditable(false);

        Column remarksColumn = new Column();
        remarksColumn.setModel("AD.REMARKS");

        // The order of this array is the order in which columns are set on the data set.
        dataSet.setColumns(new Column[] { adIdColumn, adNameColumn,
                                   adUrlColumn, secondsColumn, oprIdColumn,
                                   oprNumColumn, oprNameColumn, updTimeColumn,
                                   remarksColumn });

        setTitle(DataModel.getDefault().getCaption("AD")); //$NON-NLS-1$

        // The list size scales with the table row height: a 20-pixel row gives a preferred size of
        // 600 by 360.
        listTablePane
                .setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                                                listTable.getRowHeight() * 18));
    } // initColumns()

    /**
     * This registers the entity class and key column with the base frame. It returns null, so
     * prepared receives null and has nothing to apply.
     */
    protected Object prepareData() throws Exception {
        entityClass = Ad.class;
        keyColumns = new String[] { "AD_ID" }; //$NON-NLS-1$

        return null;
    }

    protected void prepared(Object data) {
        // Do nothing
    }

    /**
     * Each flag is checked against its own privilege code, with null and Global.UNKNOWN_ID as the
     * other arguments. One effName holder is reused for all four calls, so after the method it
     * holds whatever the last call left in it.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder effName = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "AD_VIEW", //$NON-NLS-1$
                                           Global.UNKNOWN_ID, effName);
        canInsert = SysUserPaHelper.validate(null, "AD_ADD", //$NON-NLS-1$
                                             Global.UNKNOWN_ID, effName);
        canModify = SysUserPaHelper.validate(null, "AD_MODIFY", //$NON-NLS-1$
                                             Global.UNKNOWN_ID, effName);
        canDelete = SysUserPaHelper.validate(null, "AD_DELETE", //$NON-NLS-1$
                                             Global.UNKNOWN_ID, effName);
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // A row whose AD_ID is an empty string is refused. The exception names the column and the
        // list table.
        if (row.getString("AD_ID").length() == 0) { //$NON-NLS-1$
            throw new ColumnRequiredException(row.getColumn("AD_ID"), //$NON-NLS-1$
                                              listTable);
        } // if
    }

    protected void prepareConditions() {
        // The picker is bound only to the OPR_NUM condition item.
        ConditionItemsHelper.bindPicker(
                conditionItems, new String[] { "OPR_NUM" }, //$NON-NLS-1$
                new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem,
                                VariantHolder<Object> conditionValueHolder) {
                Object selectedValue = null;
                String conditionItemName = conditionItem.name;
                RecordSet oprRs;
                // The owner id comes from the default consumer's environment and is cast to
                // BigDecimal before it is passed to the dialog.
                BigDecimal ownerId = (BigDecimal) Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID");  //$NON-NLS-1$

                // Short-circuit evaluation means the dialog opens only for OPR_NUM. If the dialog
                // returns null, selectedValue stays null and the condition is left unchanged.
                if (conditionItemName.equals("OPR_NUM") //$NON-NLS-1$
                    && (oprRs = SysOwnerPersonnelSelectDialog
                                .select(AdFrame.this, ownerId, "US", //$NON-NLS-1$
                                        null, true, true)) != null) {
                    // Choosing several people produces a String array of their PRSNL_NUM values;
                    // for example, 3 records give a 3-element array. Choosing one person produces
                    // a plain String.
                    if (oprRs.recordCount() > 1) {
                        selectedValue = new String[oprRs.recordCount()];

                        for (int i = 0; i < oprRs.recordCount(); ++i) {
                            ((String[]) selectedValue)[i] = oprRs
                                    .getRecord(i).getField("PRSNL_NUM") //$NON-NLS-1$
                                    .getString();
                        } // for
                    } else {
                        selectedValue = oprRs.getRecord(0)
                                .getField("PRSNL_NUM").getString(); //$NON-NLS-1$
                    }
                }

                // The holder is written only when something was picked. The boolean result tells
                // the caller whether a value was chosen.
                if (selectedValue != null) {
                    conditionValueHolder.value = selectedValue;
                }

                return selectedValue != null;
            }
        });
    } // prepareConditions()
} // AdFrame
