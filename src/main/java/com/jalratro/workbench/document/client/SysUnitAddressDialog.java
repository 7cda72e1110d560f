/*
 * Opens the shared AddressDialog on a unit's addresses, either to edit them or to pick one; both
 * uses share the Store built by store(unitId). setAddress then copies a picked address's values
 * into a DataSet row through a column mapping.
 */
package com.jalratro.workbench.document.client;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.intf.SysUnit;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The addresses of a unit (SYS_UNIT_ADDR): edit them, or choose one for a document.
 */
public final class SysUnitAddressDialog {
    private SysUnitAddressDialog() {
    }

    /**
     * The Store reads and saves through SysUnit, using the unitId it was built for.
     */
    static AddressDialog.Store store(BigDecimal unitId) {
        return new AddressDialog.Store() {
            public boolean load(VariantHolder<Object> records, VariantHolder<String> message) {
                return Remote.stub(SysUnit.class).getAddresses(unitId, records, message);
            }

            public boolean save(DeltaRecordSet changes, VariantHolder<String> message) {
                return Remote.stub(SysUnit.class).saveAddresses(unitId, changes, message);
            }
        };
    }

    /** Edits the unit's addresses (saved at once); returns the default address's values, or null. */
    public static HashMap edit(Component parent, BigDecimal unitId, boolean editable, boolean manual) {
        // Editing is off when unitId is null, because the Store would send a null id.
        return AddressDialog.show(parent, DataModel.getDefault().getCaption("SYS_UNIT_ADDR"), true,
            editable && unitId != null, manual, store(unitId));
    }

    /** Chooses one of the unit's addresses for the document field model ("PSO.DELIV_ADDR"); null when cancelled. */
    public static HashMap select(Component parent, String model, BigDecimal unitId) {
        // All three flags are false, unlike in edit, and the caption comes from the field model
        // rather than from SYS_UNIT_ADDR.
        return AddressDialog.show(parent, DataModel.getDefault().getCaption(model), false, false, false, store(unitId));
    }

    /** Writes address values into the columns of mapping ("DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;..."). */
    public static void setAddress(DataSet dataSet, String mapping, HashMap address) {
        // Example: "DELIV_ADDR:ADDRESS;X" sets DELIV_ADDR from the address key ADDRESS and skips
        // "X", which lacks a colon. Pairs naming a column the DataSet lacks are skipped too, and a
        // missing value is written as an empty string.
        for (String pair : mapping.split(";")) {
            String[] names = pair.split(":");
            if (names.length == 2 && dataSet.hasColumn(names[0]) != null) {
                Object value = address.get(names[1]);
                dataSet.setString(names[0], value == null ? "" : value.toString());
            }
        }
    }
}
