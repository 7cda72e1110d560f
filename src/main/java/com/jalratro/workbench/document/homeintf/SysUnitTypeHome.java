/*
 * Adds calls that give a unit one kind under an owner or take that kind away.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitType;

import java.math.BigDecimal;

public interface SysUnitTypeHome extends SysUnitType {
    /** Adds the kind (nothing when the unit has it already). */
    void add(BigDecimal unitId, BigDecimal ownerId, String unitType) throws Exception;

    /**
     * Takes unitType away from the unit under ownerId, and throws on failure.
     */
    void remove(BigDecimal unitId, BigDecimal ownerId, String unitType) throws Exception;
}
