package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Subsystems (SYS_SUBSYS: SUBSYS_ID, SUBSYS_NAME, SUBSYS_TYPE, DATA_DAYS): offline installations that run
 * some units (SYS_OFFLINE_UNIT: SUBSYS_ID, UNIT_ID) on their own and exchange data with this one.
 */
public interface SysSubSystem {
    /** Whether the unit may be worked on here; false (with a message) when a subsystem runs it offline. */
    @TxMode(TxMode.READ)
    boolean isOnlineEnabled(BigDecimal unitId, VariantHolder<String> message);
}
