package com.jalratro.workbench.reportservice.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Hands a print job to the report station of another machine: the job (what the keys name, the report
 * options such as objectType and reportIndex) waits in SYS_RPT_TASK for that machine.
 */
public interface SysReportDispatcher {
    /** taskId.value = the job's id (Integer), or 0 when machineId is no known machine. */
    @TxMode(TxMode.COMMIT)
    boolean dispatch(String machineId, String dataType, Object options, Object keys, boolean urgent,
            VariantHolder<Object> taskId, VariantHolder<String> message);
}
