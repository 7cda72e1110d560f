/*
 * Opens the shared AddressDialog on one personnel's addresses. An anonymous Store reads and writes
 * them through SysPersonnel, keyed by personnelId.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.intf.SysPersonnel;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The addresses of a personnel (SYS_PRSNL_ADDR).
 */
public final class SysPersonnelAddressDialog {
    private SysPersonnelAddressDialog() {
    }

    /** Edits the personnel's addresses (saved at once); returns the default address's values, or null. */
    public static HashMap edit(Component parent, BigDecimal personnelId, boolean editable,
            boolean manual) {
        // The third argument is true here; SysUnitAddressDialog.select passes false. Editing is
        // turned off whenever personnelId is null, because load and save would both send a null
        // id.
        return AddressDialog.show(parent, DataModel.getDefault().getCaption("SYS_PRSNL_ADDR"), true,
            editable && personnelId != null, manual, new AddressDialog.Store() {
                // Both Store methods return the remote call's boolean unchanged and pass message
                // through.
                public boolean load(VariantHolder<Object> records, VariantHolder<String> message) {
                    return Remote.stub(SysPersonnel.class).getAddresses(personnelId, records, message);
                }

                public boolean save(DeltaRecordSet changes, VariantHolder<String> message) {
                    return Remote.stub(SysPersonnel.class).saveAddresses(personnelId, changes, message);
                }
            });
    }
}
