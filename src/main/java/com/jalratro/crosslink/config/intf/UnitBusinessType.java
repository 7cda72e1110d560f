/*
 * Remote contract for business types tied to a unit. list and flush take a condition object.
 * validate checks one user, doc type and business type. listValidated returns all allowed for a
 * user and doc type.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface UnitBusinessType {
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
   * Returns the allowed rows in records rather than a single yes or no.
   */
  @TxMode(TxMode.READ)
  boolean listValidated(Object user,
                        String docType,
                        VariantHolder<Object> records,
                        VariantHolder<String> exMessage) throws RemoteException;
}
