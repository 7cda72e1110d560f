/*
 * Defines a single lookup that matches a unit code within one unit kind of the session owner.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Finds a unit by UNIT_CODE among the session owner's units of one kind.
 */
public interface SysUnitOfType {
    /**
     * unitType holds exactly one kind code, and records receives the matching rows.
     */
    @TxMode(TxMode.READ)
    boolean get(String unitCode, String unitType, VariantHolder<Object> records, VariantHolder<String> message);
}
