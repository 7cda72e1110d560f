package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * An owner's units of given kinds ("WH", "SS;SM", null = any) with their number under the owner:
 * rows UNIT_ID, OWNER_ID, UNIT_NUM, DELETED, UNIT_CODE, UNIT_NAME, INPUT_CODE, UNIT_STATUS, CTRL_UNIT_ID.
 * A kind may be computed by a registered extension (SYS_UNIT_EXT_TYPE) instead of SYS_UNIT_CLSF.
 */
public interface SysOwnerUnit {
    /** unit: the UNIT_ID, or as a String the UNIT_NUM. */
    @TxMode(TxMode.READ)
    boolean get(BigDecimal ownerId, Object unit, String unitTypes, VariantHolder<Object> records,
            VariantHolder<String> message);

    /**
     * condition: a tree, or a HashMap with "bound"/"filter" trees and optionally "erName" + "erCriteria"
     * (a registered SysUnitEr narrowing the units), "privilege" (only units the user holds it for) and
     * "validOnly" (Boolean: leave out deleted links).
     */
    @TxMode(TxMode.READ)
    boolean list(BigDecimal ownerId, String unitTypes, Object condition, VariantHolder<Object> records,
            VariantHolder<String> message);
}
