/*
 * Home interface adding a register call for one product UID and a quantity, marked TxMode.THROW
 * and declared to throw.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ProductUIDFileHome extends ProductUIDFile {

  @TxMode(TxMode.THROW)
  public void register(String aProdUID, BigDecimal aQty) throws Exception;
}
