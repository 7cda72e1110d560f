/*
 * CustomerLimit holds an identifier string plus single-letter codes named ALL, GRADE and
 * INDIVIDUAL.
 */
package com.jalratro.crosslink.customer.config.types;

public interface CustomerLimit {

  static final String ID_STRING = "CUST_LMT";
  static final String ALL = "A";
  static final String GRADE = "G";
  static final String INDIVIDUAL = "I";
}
