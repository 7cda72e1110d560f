/*
 * Contract with one method that turns any parameter object into a string and may throw.
 */
package com.jalratro.crosslink.product.document.waiter;

public interface ProductClassEr {
  public String parse(Object param) throws Exception;
}
