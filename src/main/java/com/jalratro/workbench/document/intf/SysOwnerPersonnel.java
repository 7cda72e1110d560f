package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * An owner's personnel of given kinds ("EM", "US", null = any) with their number under the owner:
 * rows PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED, PRSNL_CODE, FULL_NAME, INPUT_CODE, PRSNL_STATUS, MOBILE_NUM.
 */
public interface SysOwnerPersonnel {
    /** personnel: the PRSNL_ID, or as a String the PRSNL_NUM. */
    @TxMode(TxMode.READ)
    boolean get(BigDecimal ownerId, Object personnel, String personnelTypes, VariantHolder<Object> records,
            VariantHolder<String> message);

    /** condition: a tree or a HashMap with "bound"/"filter" trees and "validOnly" (Boolean). */
    @TxMode(TxMode.READ)
    boolean list(BigDecimal ownerId, String personnelTypes, Object condition, VariantHolder<Object> records,
            VariantHolder<String> message);
}
