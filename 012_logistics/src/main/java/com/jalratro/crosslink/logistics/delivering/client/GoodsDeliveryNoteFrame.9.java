package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.JCheckBox;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {

    private JCheckBox detailSpreadCheckBox;

    private JCheckBox detailAssistInfoCheckBox;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private TdDataSet detailSpreadDataSet;

    private String scopeMode = "";
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");
    private BigDecimal lastUnitId = Global.UNKNOWN_ID;

    // Sends the current product (or product class/color/edition when spread) to the info panel.
    private void notifyPssInfo() {
        if (detailAssistInfoCheckBox.isSelected()) {
            HashMap map = new HashMap();
            // In spread mode the key fields come from the spread data set, not from the detail
            // row.
            if (detailSpreadCheckBox.isSelected()) {
                map.put(
                        "PROD_CLS_ID",
                        detailSpreadDataSet.getBigDecimal("PROD_CLS_ID"));
                map.put("COLOR_ID", detailSpreadDataSet.getBigDecimal("COLOR_ID"));
                map.put("EDITION", detailSpreadDataSet.getString("EDITION"));
            } else {
                map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(map);
        }
    }

    // Rebuilds the unit scope of the info and input panels when the receiving unit or scope mode changes.
    private void updateUnitScopes() {
        BigDecimal toCompanyId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("RCV_UNIT_ID")) {
            toCompanyId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
        }
        boolean flag = false;
        // An empty scope means first use, so the owner company is added once and a rebuild is
        // forced.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            flag = true;
        } else if (toCompanyId.compareTo(lastUnitId) != 0
                || !scopeMode.equals("C")) {
            flag = true;
        }
        if (flag) {
            // Clears both sides' old warehouses and the previous receiving company before adding
            // the new ones, so a switched receiver does not linger in the scope.
            pssInfoPanel.removeWarehouses(ownerId);
            pssInfoPanel.removeWarehouses(lastUnitId);
            pssInfoPanel.removeCompany(lastUnitId);
            // In mode "W" the chosen warehouse is added even when WAREH_ID is null; in mode "D" a
            // null warehouse falls back to all of the owner's warehouses.
            if (scopeMode.equals("W")
                    || (scopeMode.equals("D") && !masterDataSet
                            .isNull("WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[] { masterDataSet
                        .getBigDecimal("WAREH_ID") });
            } else {
                pssInfoPanel.addWarehouses(ownerId);
            }
            if (toCompanyId.compareTo(Global.UNKNOWN_ID) != 0) {
                pssInfoPanel.addCompany(toCompanyId);
            }
            if (scopeMode.equals("W")
                    || (scopeMode.equals("D") && !masterDataSet
                            .isNull("RCV_WAREH_ID"))) {
                pssInfoPanel
                        .addWarehouses(new BigDecimal[] { masterDataSet
                                .getBigDecimal("RCV_WAREH_ID") });
            } else if (toCompanyId.compareTo(Global.UNKNOWN_ID) != 0) {
                pssInfoPanel.addWarehouses(toCompanyId);
            }
            pssInfoPanel.refreshUnitScope();
            // The input panels share the info panel's scope and must be refreshed after it is
            // rebuilt.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
            // A unit is only set when a master row exists or is being added and it has a
            // warehouse.
            if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                    && !masterDataSet.isNull("WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet
                        .getBigDecimal("WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("WAREH_ID"));
                productBxiInputPanel
                        .setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            }
        }
        // Records the receiving unit even when nothing was rebuilt, so the next call compares
        // against this one; with no receiving unit it stores UNKNOWN_ID.
        lastUnitId = toCompanyId;
    }
}
