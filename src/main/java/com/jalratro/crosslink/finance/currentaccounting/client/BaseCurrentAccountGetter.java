/*
 * Fetches current-account bill data for a report from a condition map. BILL_OF_SELF chooses
 * between the CurrentAccountBill and PartnerCurrentAccountBill remote services, and a present
 * MTR_AB_CODE chooses the monitored call over the plain one. Each call fills the holder with three
 * record sets, and a false result is turned into a RemoteException with the server message.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.jalratro.crosslink.clientutil.ReportDataGettable;
import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountBill;
import com.jalratro.crosslink.finance.currentaccounting.intf.PartnerCurrentAccountBill;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

public class BaseCurrentAccountGetter implements ReportDataGettable {
    public Object getData(Object condition) throws Exception {
        // condition must be a HashMap; CA_TYPE, BILL_OF_SELF and CA_UNIT_ID are required, since
        // toString() on a missing key throws a NullPointerException.
        HashMap cond = (HashMap)condition;
        BigDecimal monitorId = null;
        // MTR_AB_CODE is optional and is parsed through its text, so 42 becomes BigDecimal 42;
        // text that is not a number throws NumberFormatException.
        if (cond.get("MTR_AB_CODE") != null)
            monitorId = new BigDecimal(cond.get("MTR_AB_CODE").toString());
        String caType = cond.get("CA_TYPE").toString();
        boolean billOfSelf = BoolStr.getBoolean(cond.get("BILL_OF_SELF").toString());
        BigDecimal caUnitId = new BigDecimal(cond.get("CA_UNIT_ID").toString());
        // FROM_DATE and TO_DATE are passed through unchanged, null included.
        HashMap period = new HashMap();
        period.put("FROM_DATE", cond.get("FROM_DATE"));
        period.put("TO_DATE", cond.get("TO_DATE"));

        VariantHolder ret = new VariantHolder();
        VariantHolder errMsg = new VariantHolder();
        // Three empty record sets are preset so the service has slots to fill; the method returns
        // whatever ret holds after the call.
        RecordSet[] result = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
        ret.value = result;

        if (billOfSelf) {
            CurrentAccountBill currentAccountBill = new RMIProxy(Consumer.
                    getDefaultConsumer().getSession()).newStub(CurrentAccountBill.class);
            if (monitorId == null) {
                if (!currentAccountBill.bill(caUnitId, caType, period, ret, errMsg))
                    throw new RemoteException((String) errMsg.value);
            } else {
                if (!currentAccountBill.billMonitored(monitorId, caUnitId,
                                                      caType, period, ret, errMsg))
                    throw new RemoteException((String) errMsg.value);
            }
        } else {
            PartnerCurrentAccountBill currentAccountBill = new RMIProxy(Consumer.
                    getDefaultConsumer().getSession()).newStub(PartnerCurrentAccountBill.class);
            if (monitorId == null) {
                if (!currentAccountBill.bill(caUnitId, caType, period, ret, errMsg))
                    throw new RemoteException((String) errMsg.value);
            } else {
                if (!currentAccountBill.billMonitored(monitorId, caUnitId,
                                                      caType, period, ret, errMsg))
                    throw new RemoteException((String) errMsg.value);
            }
        }

        return ret.value;
    }
}
