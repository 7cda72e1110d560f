/*
 * Shows a read-only list of accounts with their GEN_DB_BAL, GEN_CR_BAL, SUB_DB_BAL and SUB_CR_BAL
 * balances, fetched through the listGsDifference call on a remote LedgerCheck stub. prepareData
 * loads the AC_TYPE code table, and prepared puts it into a local dataset so the type column can
 * show descriptions. Insert, modify and delete rights are always false, and the matching buttons
 * are hidden. The account-number filter can be filled from an account selection dialog.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.initialization.intf.LedgerCheck;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;

public class LedgerCheckFrame
        extends SingleDataSetFrame {
    /**
     * Source rows for the AC_TYPE description pick list; it stays empty until prepared loads the
     * AC_TYPE code record set.
     */
    private StorageDataSet acTypeDataSet;

    public LedgerCheckFrame() {
        try {
            // If initComponents fails, the stack trace is printed and pack still runs, so a partly
            // built frame can appear.
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    private void initComponents() throws Exception {
        acTypeDataSet = new StorageDataSet();

        Column acId = new Column();
        acId.setVisible(0);
        acId.setModel("ACCOUNT.AC_ID");
        Column acNum = new Column();
        acNum.setModel("ACCOUNT.AC_NUM");
        Column acName = new Column();
        acName.setModel("ACCOUNT.AC_NAME");
        Column acType = new Column();
        acType.setVisible(0);
        acType.setModel("AC_USG.AC_TYPE");
        Column acTypeDesc = new Column();
        // Matches the row's AC_TYPE against CODE in acTypeDataSet and shows that entry's
        // DESCRIPTION.
        acTypeDesc.setPickList(new PickListDescriptor(acTypeDataSet,
                new String[] {
                        "CODE"
        },
                new String[] {
                        "DESCRIPTION"
        }, new String[] {
                "AC_TYPE"
        },
                "DESCRIPTION", true));
        acTypeDesc.setModel("SYS_CODE_DESC.AC_TYPE_DESC");
        Column genDbBal = new Column();
        genDbBal.setModel("GSC.GEN_DB_BAL");
        Column genCrBal = new Column();
        genCrBal.setModel("GSC.GEN_CR_BAL");
        Column subDbBal = new Column();
        subDbBal.setModel("GSC.SUB_DB_BAL");
        Column subCrBal = new Column();
        subCrBal.setModel("GSC.SUB_CR_BAL");

        // AC_ID and AC_TYPE are hidden but must stay in the dataset, because the pick list above
        // reads AC_TYPE.
        dataSet.setColumns(new Column[] {
                acId,
                acNum,
                acName,
                acType,
                acTypeDesc,
                genDbBal,
                genCrBal,
                subDbBal,
                subCrBal
        });

        this.setTitle(DataModel.getDefault().getCaption("LEDGER_CHECK"));
        // The size scales with row height, 30 rows wide and 15 rows tall; a row height of 20 gives
        // 600 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 15));

        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // Hides whatever component follows cancelButton in the toolbar, so this depends on the
        // toolbar's component order.
        mainToolBar.getComponentAtIndex(
                mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
                        false);
    }

    protected Object prepareData() throws Exception {
        this.entityClass = LedgerCheck.class;
        RecordSet[] ret = new RecordSet[] {
                SysCodeHelper.getRecordSet("AC_TYPE")
        };
        return ret;
    }

    protected void prepared(Object data) {
        RecordSet[] rs = (RecordSet[])data;
        // rs[0] is the AC_TYPE record set placed first by prepareData; the two methods must keep
        // the same array layout.
        DataSetHelper.loadFromRecordSet(acTypeDataSet, rs[0]);
        // The four balance columns cannot be used as filter conditions, and omitSortItems shares
        // the same array, so they cannot be sorted either.
        omitConditionItems = new String[] {
                "GEN_DB_BAL",
                "GEN_CR_BAL",
                "SUB_DB_BAL",
                "SUB_CR_BAL"
        };
        omitSortItems = omitConditionItems;
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();
        // Only viewing depends on the LEDGER_CHECK privilege; the reason text filled by validate
        // is not used here.
        canView = SysUserPaHelper.validate(null, "LEDGER_CHECK",
                Global.UNKNOWN_ID, reason);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    protected Object listEntity(Object conditions) throws Exception {
        VariantHolder recordSet = new VariantHolder();
        VariantHolder reason = new VariantHolder();

        // The holder starts with an empty TransientRecordSet, which the stub call fills or
        // replaces.
        recordSet.value = new TransientRecordSet();

        // A new stub is created on the default consumer's session for every listing.
        LedgerCheck stub = (new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).
                newStub(LedgerCheck.class));
        if (stub.listGsDifference(conditions, recordSet, reason)) {
            return recordSet.value;
        } else {
            // When listGsDifference returns false, its reason text becomes the message of a
            // RemoteException.
            throw new RemoteException((String)reason.value);
        }
    }

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "AC_NUM"
        }, new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem conditionItem,
                                VariantHolder<Object> conditionValue) {
                Object value = null;
                RecordSet recordSet = null;
                if (conditionItem.name.equals("AC_NUM")) {
                    // A null result leaves value null, so the method returns false and leaves the
                    // condition unchanged.
                    recordSet = (new AccountFrame()).select(LedgerCheckFrame.this,
                            null, false, false);

                    if (recordSet != null) {
                        // Several selected accounts give a String array of AC_NUM values; for
                        // example, 3 records give an array of length 3. A single account gives a
                        // plain String.
                        if (recordSet.recordCount() > 1) {
                            value = new String[recordSet.
                                    recordCount()];
                            for (int i = 0; i < recordSet.
                                    recordCount(); i++) {
                                ((String[])value)[i] = recordSet.getRecord(i).
                                        getField("AC_NUM").getString();
                            }
                        } else {
                            value = recordSet.getRecord(0).getField("AC_NUM").
                                    getString();
                        }
                    }
                }
                // The existing condition value is only overwritten when a selection produced
                // something.
                if (value != null) {
                    conditionValue.value = value;
                }
                return value != null;
            }
        });
    }
}
