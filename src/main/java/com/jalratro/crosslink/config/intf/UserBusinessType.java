/*
 * Remote contract for business types tied to a user, with the same signatures as the unit
 * contract. list and flush take a condition object, and validate checks a single triple.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface UserBusinessType {
  @TxMode(TxMode.READ)
  boolean list(Object cond,
               VariantHolder<Object> records,
               VariantHolder<String> exMessage) throws RemoteException;

  /**
   * The only COMMIT method here; it writes records and reports the effect through effected.
   */
  @TxMode(TxMode.COMMIT)
  boolean flush(Object cond,
                Object records,
                VariantHolder<Object> effected,
                VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.READ)
  boolean validate(Object user, String docType, String bizType,                   VariantHolder<String>
                   exMessage) throws RemoteException;

  /**
   * BusinessTypeHelper calls this and matches its rows by DOC_TYPE and BIZ_TYPE.
   */
  @TxMode(TxMode.READ)
  boolean listValidated(Object user,
                        String docType,
                        VariantHolder<Object> records,
                        VariantHolder<String> exMessage) throws RemoteException;
}
