package com.jalratro.workbench.exchange.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Download control of the offline subsystems (SYS_DCT: SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY,
 * UPD_TYPE 'O' overwrite / 'D' delete, GEN_TIME): each row tells a subsystem to fetch again the objects of
 * a type whose keys lie in [FROM_KEY, TO_KEY] ("*" = open end).
 */
public interface SysDownloadControl {
    /** The rows waiting for subsystemId, oldest first. */
    @TxMode(TxMode.READ)
    boolean list(String subsystemId, VariantHolder<Object> records, VariantHolder<String> message);
}
