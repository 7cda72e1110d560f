/*
 * Declares ID_STRING and four string codes, for department, employee, partner and product class.
 */
package com.jalratro.crosslink.finance.config.types;

public interface AccountType { //科目分部类型
  public static final String ID_STRING = "AC_TYPE";

  public static final String DEPARTMENT = "DEPT";

  public static final String EMPLOYEE = "EMPL";

  public static final String PARTNER = "PTNR";

  public static final String PRODUCT_CLASS = "PDCS";
}
