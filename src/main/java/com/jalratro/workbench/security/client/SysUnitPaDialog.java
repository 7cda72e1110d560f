/*
 * Lets a user pick the units that a user's privilege is limited to, then stores the choice on the
 * server. The owner's units come from SysOwnerUnit.list. They are shown through PickDialog with
 * UNIT_NUM and UNIT_NAME, and the chosen UNIT_IDs go to SysUserPa.setUnits in one call. A server
 * refusal at either step becomes an exception carrying the server's text.
 */
package com.jalratro.workbench.security.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.security.intf.SysUserPa;

import java.awt.Component;
import java.math.BigDecimal;

/**
 * Sets the units of the owner a user's privilege is limited to: the user chooses them among the
 * owner's units (of the kinds, null = any) and they replace the earlier ones.
 */
public final class SysUnitPaDialog {
    private SysUnitPaDialog() {
    }

    /** user: Object[]{USER_ID, OWNER_ID}. Returns whether the units were saved (false when cancelled). */
    public static boolean edit(Component parent, Object user, String privId, String unitTypes) throws Exception {
        // One proxy serves both server calls of this method.
        RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        VariantHolder<Object> records = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        // The units offered belong to the owner in user[1]. A false result throws before any
        // dialog is shown.
        if (!proxy.newStub(SysOwnerUnit.class).list((BigDecimal) ((Object[]) user)[1], unitTypes, null, records, message)) {
            throw new Exception(message.value);
        }
        // The caption of privId is the dialog's title.
        RecordSet chosen = PickDialog.pick(parent, DataModel.getDefault().getCaption(privId), (RecordSet) records.value,
            new String[] {"UNIT_NUM", "UNIT_NAME"}, true);
        // Only null means cancel, and then nothing is sent. An empty pick is not null, so it
        // reaches setUnits with no ids and withdraws the privilege.
        if (chosen == null) {
            return false;
        }
        // UNIT_ID is read from every chosen record, so the listed records must carry it even
        // though only UNIT_NUM and UNIT_NAME are shown.
        BigDecimal[] unitIds = new BigDecimal[chosen.recordCount()];
        for (int i = 0; i < unitIds.length; i++) {
            unitIds[i] = chosen.getRecord(i).getField("UNIT_ID").getNumber();
        }
        // The new set replaces the old one whole on the server. A refusal, for example a caller
        // without SYS_USER_PA_MODIFY, throws.
        if (!proxy.newStub(SysUserPa.class).setUnits(user, privId, unitIds, message)) {
            throw new Exception(message.value);
        }
        return true;
    }
}
