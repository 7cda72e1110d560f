/*
 * Adds three-letter document type codes to the base DocType. Because interface constants are
 * inherited, callers reach both sets through this one type.
 */
package com.jalratro.crosslink.threecolor.ci.common.types;

public abstract interface DocType
  extends com.jalratro.crosslink.types.DocType
{
  public static final String AGENT_ORDER = "AOR";
  public static final String AGENT_CREDIT_NOTE = "ACR";
  public static final String ADMEASURE_NOTE = "ADN";
  public static final String AGENT_PROPOSAL_ORDER = "APO";
  public static final String PRESENT_NOTE = "PSN";
  public static final String MONEY_ORDER = "MNO";
  public static final String CUST_MONEY_ORDER = "CMO";
  public static final String PURCHASE_PRICE_NOTE = "PPR";
  public static final String WHOLESALE_PRICE_NOTE = "WPR";
  public static final String RETAIL_PRICE_NOTE = "RPR";
}
