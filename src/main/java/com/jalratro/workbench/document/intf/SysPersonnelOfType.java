/*
 * Defines a single lookup that matches a personnel code within one personnel kind of the session
 * owner.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Finds a personnel by PRSNL_CODE among the session owner's personnel of one kind.
 */
public interface SysPersonnelOfType {
    /**
     * personnelType holds exactly one kind code, not a ';'-separated list.
     */
    @TxMode(TxMode.READ)
    boolean get(String personnelCode, String personnelType, VariantHolder<Object> records,
            VariantHolder<String> message);
}
