/*
 * Holds the one-letter codes for an allocation direction under the ADM_DIR key: supply, demand and
 * product.
 */
package com.jalratro.crosslink.logistics.admeasure.types;

/**
 * 调拨方向。
 */
public interface AdmDir {
    final String ID_STRING = "ADM_DIR";

    /**
     * 供应。
     */
    final String SUPPLY = "S";
    /**
     * 需求。
     */
    final String DEMAND = "D";
    /**
     * 产品。
     */
    final String PRODUCT = "P";
}
