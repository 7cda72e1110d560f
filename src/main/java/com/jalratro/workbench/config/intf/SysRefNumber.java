package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Reference numbers: per series (REF_NUM_ID) and unit, the last number handed out (SYS_REF_NUM_DTL).
 * Series named *_NUM or *_CODE give document numbers (Strings of at least 8 digits, zero-padded);
 * the others give ids and serial numbers (BigDecimal).
 */
public interface SysRefNumber {
    /** The next count numbers of the series for unitId (null: Global.GLOBAL_ID): one value, or an array when count > 1. */
    @TxMode(TxMode.COMMIT)
    Object fetch(String refNumId, BigDecimal unitId, int count) throws Exception;

    /** The last number handed out (0 when none). */
    @TxMode(TxMode.READ)
    Object inquire(String refNumId, BigDecimal unitId) throws Exception;
}
