/*
 * Holds two single-letter codes for the automatic and manual modes.
 */
package com.jalratro.crosslink.finance.document.types;

public interface BalanceOutMode {

  static final String ID_STRING = "BLO_MODE";

  static final String AUTOMATICALLY = "A";

  static final String MANUALLY = "M";
}
