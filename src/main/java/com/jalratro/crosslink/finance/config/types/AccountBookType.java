/*
 * Declares one constant, ID_STRING, for the account book type.
 */
package com.jalratro.crosslink.finance.config.types;

public interface AccountBookType { //账簿类型
  public static final String ID_STRING = "AB_TYPE";
}
