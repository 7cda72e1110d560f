/*
 * Home interface adding a TxMode.COMMIT update of one product UID by quantity and transaction
 * type, returning a boolean and filling an error holder.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDStock;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ProductUIDStockHome extends ProductUIDStock {

  @TxMode(TxMode.COMMIT)
  public boolean update(String aProdUID, BigDecimal aQty, String aTxnType,
                        boolean aFlipped, VariantHolder<String> aErrorHolder);
}
