/*
 * Extends EigenString with a read-mode accessor for a ResolveListener, declared to throw any
 * Exception rather than only RemoteException.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.econnect.db.ResolveListener;
import com.jalratro.econnect.plant.TxMode;

public interface EigenStringHome extends EigenString {

  @TxMode(TxMode.READ)
  public ResolveListener getResolveListener() throws Exception;
}
