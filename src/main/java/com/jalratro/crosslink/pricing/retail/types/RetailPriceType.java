package com.jalratro.crosslink.pricing.retail.types;

/**
 * Codes stored in the TP_TYPE column.
 */
public interface RetailPriceType {
    String ID_STRING = "TP_TYPE"; // Price Type / 定价类型
    String PUBLIC = "PB"; // Public / 公共
    String MEMBER = "MB"; // Member / 成员
}
