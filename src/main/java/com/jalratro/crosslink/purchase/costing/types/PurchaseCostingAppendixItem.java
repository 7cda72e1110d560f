/*
 * Holds only the ID_STRING constant for the appendix item type.
 */
package com.jalratro.crosslink.purchase.costing.types;

public interface PurchaseCostingAppendixItem {
  final static String ID_STRING = "PCA_ITEM";
}
