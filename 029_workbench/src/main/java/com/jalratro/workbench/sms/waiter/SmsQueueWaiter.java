package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class SmsQueueWaiter implements SmsQueueHome {
    public boolean post(HashMap entity, VariantHolder<Object> smsId, VariantHolder<String> message) {
        try {
            Object id = WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("SMS_ID", Global.GLOBAL_ID, 1);
            Object unitId = entity.get("UNIT_ID") != null ? entity.get("UNIT_ID") : Sql.ownerId();
            Sql.update("INSERT INTO SYS_SMS (SMS_ID, UNIT_ID, SNDR_ID, TO_NUM, CONTENT, SENT, CREATE_TIME)"
                + " VALUES (:SMS_ID, :UNIT_ID, :SNDR_ID, :TO_NUM, :CONTENT, 'F', :CREATE_TIME)", "SMS_ID", id,
                "UNIT_ID", unitId, "SNDR_ID", (BigDecimal) entity.get("SNDR_ID"), "TO_NUM", entity.get("TO_NUM"),
                "CONTENT", entity.get("CONTENT"), "CREATE_TIME", new Date());
            if (smsId != null) {
                smsId.value = id;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
