package com.jalratro.crosslink.purchase.fair.intf;

/**
 * The remote interface behind PurchaseFairAssessHome. No screen or waiter of the purchase part
 * assesses a fair yet, so it declares no operation of its own.
 */
public interface PurchaseFairAssess {
}
