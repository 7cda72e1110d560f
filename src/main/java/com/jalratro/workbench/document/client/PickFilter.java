/*
 * Turns a privilege id into a unit list through SysUserPaHelper.examine, where null means no limit
 * and an empty array means nothing is allowed.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.math.BigDecimal;

/**
 * The units a privilege limits a choice to.
 */
final class PickFilter {
    private PickFilter() {
    }

    /** null when privId is empty or held for every unit; else the ids it is held for (none when not held). */
    static BigDecimal[] allowedUnits(String privId) {
        if (privId == null || privId.length() == 0) {
            return null;
        }
        VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
        VariantHolder<BigDecimal[]> ids = new VariantHolder<BigDecimal[]>();
        // A failed examine is treated as no access and gives an empty array rather than null, so a
        // refusal never widens the choice.
        if (!SysUserPaHelper.examine(null, privId, unlimited, ids, new VariantHolder<String>())) {
            return new BigDecimal[0];
        }
        return Boolean.TRUE.equals(unlimited.value) ? null : ids.value;
    }
}
