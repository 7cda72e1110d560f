package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.CustomerRating;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.util.HashMap;

/**
 * Home interface for CustomerRating.
 * 
 * @see CustomerRating
 */
public interface CustomerRatingHome extends CustomerRating {

  /**
   * Perform a instant rating.
   * @param customer E-Object / E-Key of the customer information.
   * @param params Rate parameters.
   * @param rated Return result, true if Instant rated, otherwise not rated.
   * @param message Return error message, if not successful.
   * @return 'true' for successfully, otherwise fail.
   */
  @TxMode(TxMode.COMMIT)
  boolean instantRate(Object customer, HashMap<String, Object> params,
      VariantHolder<Boolean> rated, VariantHolder<String> message);

} // CustomerRatingHome
