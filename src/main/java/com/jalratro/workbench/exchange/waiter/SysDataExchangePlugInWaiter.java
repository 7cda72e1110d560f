package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.waiterutil.PlugIns;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * The data exchange plug-in. This base maps by the offline units of the subsystems (SYS_OFFLINE_UNIT):
 * a unit goes to the subsystems it is an offline unit of, a domain and its users to the subsystems
 * of the domain's units. A module's subclass named by the system parameter
 * PLUG_IN.SysDataExchangePlugInWaiter takes over; the waiter the server creates hands each call to it.
 */
public class SysDataExchangePlugInWaiter implements SysDataExchangePlugInHome {
    /** The module's plug-in when this is the server's base instance and one is set, else null. */
    private SysDataExchangePlugInHome plugIn() throws Exception {
        if (getClass() != SysDataExchangePlugInWaiter.class) {
            return null;
        }
        SysDataExchangePlugInWaiter plugIn = PlugIns.get(SysDataExchangePlugInWaiter.class);
        return plugIn.getClass() == SysDataExchangePlugInWaiter.class ? null : plugIn;
    }

    private static String[] subsystems(String sql, Object... nameValues) throws Exception {
        RecordSet rows = Sql.load(null, sql, nameValues);
        String[] result = new String[rows.recordCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.getRecord(i).getField("SUBSYS_ID").getString();
        }
        return result;
    }

    public String[] getDomainMap(BigDecimal domainId) throws Exception {
        SysDataExchangePlugInHome plugIn = plugIn();
        return plugIn != null ? plugIn.getDomainMap(domainId) : subsystems("SELECT DISTINCT A.SUBSYS_ID FROM"
            + " SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID) WHERE B.OWNER_ID = :OWNER_ID",
            "OWNER_ID", domainId);
    }

    public String[] getUserMap(BigDecimal userId, BigDecimal ownerId) throws Exception {
        SysDataExchangePlugInHome plugIn = plugIn();
        return plugIn != null ? plugIn.getUserMap(userId, ownerId) : getDomainMap(ownerId);
    }

    public String[] getUnitMap(BigDecimal unitId) throws Exception {
        SysDataExchangePlugInHome plugIn = plugIn();
        return plugIn != null ? plugIn.getUnitMap(unitId) : subsystems("SELECT DISTINCT SUBSYS_ID FROM SYS_OFFLINE_UNIT"
            + " WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId);
    }
}
