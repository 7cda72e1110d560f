/*
 * Fetches the authorization list through an RMI stub of SysOtaApply, filters it on the client by
 * applicant and kind, and lets the user pick rows in a PickDialog.
 */
package com.jalratro.workbench.security.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.PickDialog;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Chooses among the one-time authorizations of the logged-in owner (rows of SysOtaApply.list) that
 * bound allows; ownOnly keeps those the logged-in user applied for. Null when cancelled.
 */
public final class SysOtaApplySelectDialog {
    private SysOtaApplySelectDialog() {
    }

    public static RecordSet select(Component parent, String otaType, ConditionTree bound, boolean multiple,
            boolean ownOnly) {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        if (bound != null) {
            condition.put("bound", bound);
        }
        // The holder starts with an empty record set for list to fill; the result is read back
        // from the holder afterwards.
        VariantHolder<Object> records = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        // A failed list call becomes a RuntimeException carrying the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOtaApply.class)
                .list(condition, records, message)) {
            throw new RuntimeException(message.value);
        }
        RecordSet rows = (RecordSet) records.value;
        rows.setTrace(false);
        BigDecimal user = (BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID");
        // Walks backwards, so deleting a row does not shift the rows not yet checked.
        for (int i = rows.recordCount() - 1; i >= 0; i--) {
            // ownOnly drops rows whose APPL_ID differs from USER_ID, but is ignored when no
            // USER_ID is known. A non-null otaType drops rows of other kinds, while null keeps all
            // kinds.
            if ((ownOnly && user != null && user.compareTo(rows.getRecord(i).getField("APPL_ID").getNumber()) != 0)
                    || (otaType != null && !otaType.equals(rows.getRecord(i).getField("OTA_TYPE").getString()))) {
                rows.delete(i);
            }
        }
        // Shows id, kind, approver, expiry and remarks; multiple allows several rows to be picked.
        return PickDialog.pick(parent, DataModel.getDefault().getCaption("SYS_OTA"), rows,
            new String[] {"OTA_ID", "OTA_TYPE", "APVR_NAME", "EXPD_TIME", "REMARKS"}, multiple);
    }
}
