/*
 * Lists monitored warehouses, each with its partner and partner warehouse number, in one grid,
 * with partner and warehouse conditions picked from a dialog. prepareData only sets
 * MonitoredWarehouse as the entity class and returns null, so there is no lookup data to load. New
 * rows cannot be added: the new button is hidden and insert permission is always false, while
 * view, modify and delete each depend on their own privilege. prepareConditions attaches one
 * picker to the PTNR_NUM and WAREH_NUM conditions that turns the dialog's selection into one or
 * several unit numbers.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.logistics.document.intf.MonitoredWarehouse;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

public
class MonitoredWarehouseFrame extends SingleDataSetFrame {

    public
    MonitoredWarehouseFrame() {
        // A failure while building the interface is printed and then ignored, so the frame still
        // packs with whatever columns were set.
        try {
            this.buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    private void
    buildUi() throws Exception {
        // Hidden id and code columns travel with each row beside the visible numbers and names.
        Column warehId = new Column();

        warehId.setModel("WAREH_MTR.WAREH_ID");
        warehId.setVisible(0);

        Column warehCode = new Column();

        warehCode.setModel("WAREH.WAREH_CODE");
        warehCode.setVisible(0);

        Column warehNum = new Column();

        warehNum.setModel("WAREH.WAREH_NUM");

        Column warehName = new Column();

        warehName.setModel("WAREH.WAREH_NAME");
        warehName.setEditable(false);

        Column ptnrId = new Column();

        ptnrId.setModel("PARTNER.PTNR_ID");
        ptnrId.setVisible(0);

        Column ptnrCode = new Column();

        ptnrCode.setModel("PARTNER.PTNR_CODE");
        ptnrCode.setVisible(0);

        Column ptnrNum = new Column();

        ptnrNum.setModel("PARTNER.PTNR_NUM");
        ptnrNum.setEditable(false);

        Column ptnrName = new Column();

        ptnrName.setModel("PARTNER.PTNR_NAME");
        ptnrName.setEditable(false);

        Column ptnrWarehNum = new Column();

        ptnrWarehNum.setModel("PTNR_WAREH.PTNR_WAREH_NUM");
        ptnrName.setEditable(false);

        this.dataSet.setColumns(new Column[] {
                        warehId, warehCode, warehNum, warehName, ptnrId,
                        ptnrCode, ptnrNum, ptnrName, ptnrWarehNum
        });
        this.setTitle(DataModel.getDefault().getCaption("MTRD_WAREH"));

        // Asks for a viewport 30 row heights wide and 15 high, for example 600 by 300 at 20
        // pixels.
        this.listTable.setPreferredScrollableViewportSize(new Dimension(this.listTable.getRowHeight() * 30, this.listTable.getRowHeight() * 15));
        this.newButton.setVisible(false);
    }

    @Override
    protected Object
    prepareData() {
        this.entityClass = MonitoredWarehouse.class;

        return null;
    }

    @Override
    protected void
    checkPrivileges() throws Exception {
        VariantHolder argValue = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "MONITORED_WAREHOUSE_VIEW", Global.UNKNOWN_ID, argValue);
        // Insert is always denied, matching the hidden new button.
        this.canInsert = false;
        this.canModify = SysUserPaHelper.validate(null, "MONITORED_WAREHOUSE_MODIFY", Global.UNKNOWN_ID, argValue);
        this.canDelete = SysUserPaHelper.validate(null, "MONITORED_WAREHOUSE_DELETE", Global.UNKNOWN_ID, argValue);
    }

    @Override
    protected void
    prepareConditions() {
        // One picker serves both condition names and is bound only to PTNR_NUM and WAREH_NUM.
        ConditionItemsHelper.bindPicker(this.conditionItems,
                                         new String[] {
                                         "PTNR_NUM", "WAREH_NUM"
                                         }, new ConditionValuePickable() {
            public boolean
            pick(ConditionItem condItem, VariantHolder<Object> pValue) {
                Object pVal= null;
                RecordSet rs;

                if (condItem.name.equals("PTNR_NUM") ||
                    condItem.name.equals("WAREH_NUM")) {
                    // The dialog is opened for the OWNER_ID from the consumer environment, with
                    // the code PT for partner conditions and WH for warehouse conditions.
                    rs =
                                   SysOwnerUnitSelectDialog.
                                   select(MonitoredWarehouseFrame.
                                          this,
                                          (BigDecimal) Consumer.getDefaultConsumer().
                                          getEnv("OWNER_ID"),
                                          condItem.name.equals("PTNR_NUM") ?
                                          "PT" :
                                          "WH",
                                          null, true, true);
                    // A null result leaves pVal null, so the picker reports that nothing was
                    // chosen.
                    if (rs != null) {
                        // Several selected rows become a String array of their UNIT_NUM values, so
                        // three rows give a three-element array; a single row gives a plain String
                        // instead.
                        if (rs.recordCount() > 1) {
                            pVal = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++)
                                ((String[]) pVal)[i] =
                                                rs.getRecord(i).getField(
                                                                        "UNIT_NUM")
                                        .
                                        getString();
                        } else
                            pVal =
                                            rs.getRecord(0).getField("UNIT_NUM")
                                            .
                                            getString();
                    }
                }

                // pValue is written only when a value was picked, and the return value tells the
                // caller whether it was.
                if (pVal != null)
                    pValue.value = pVal;
                return
                            pVal != null;
            }
        });
    }
}
