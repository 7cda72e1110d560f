/*
 * Remote area-service contract extending EntityWaiter. Each method returns a boolean and reports
 * through holders: result rows go into records and text goes into message. The lookups take a
 * language and an area code.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.session.RemoteException;

public interface Area extends EntityWaiter {
  boolean getByCode(String language,
             String area_code,
             VariantHolder<Object> records,
             VariantHolder<String> message) throws RemoteException;
  boolean listChildren(String language,
             String area_code,
             VariantHolder<Object> records,
             VariantHolder<String> message) throws RemoteException;
  boolean listIntimacy(String language,String area_code,VariantHolder<Object> records,VariantHolder<String> message) throws
      RemoteException;
  /**
   * Takes a source and a destination area code; records is a plain Object rather than a holder, so
   * here it is input only.
   */
  boolean fulshIntimacy(String sourceAreaCode,String destAreaCode,Object records,
                        VariantHolder<String> message) throws
      RemoteException;
}
