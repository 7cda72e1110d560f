/*
 * Declares only the SB_TYPE identifier, with no code values of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.types;

public interface SubsidyType {
  public static final String ID_STRING = "SB_TYPE";
}
