package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Customer rating.
 */
public interface CustomerRating {

  /**
   * Perform a rating.
   * 
   * @param params Rating parameters.
   * @param message Return error message, if not successful.
   * @return 'true' for successfully, otherwise fail.
   */
	@TxMode(TxMode.COMMIT)
  boolean rate(Object params, VariantHolder<String> message)
      throws RemoteException;

} // CustomerRating
