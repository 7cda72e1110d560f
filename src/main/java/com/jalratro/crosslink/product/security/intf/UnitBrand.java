/*
 * Remote contract for an owner's brand and brand-group grants: methods marked READ list or check
 * grants, and methods marked COMMIT save delta changes. Every method returns a success flag and
 * passes records, flags and error text back through VariantHolder arguments.
 */
package com.jalratro.crosslink.product.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface UnitBrand {

  @TxMode(TxMode.READ)
  boolean listBrands(Object ownerId, VariantHolder<Object> records, VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean flushBrands(Object ownerId, Object changes, VariantHolder<Object> records, VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.READ)
  public boolean listBrandGroups(Object ownerId, VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean flushBrandGroups(Object ownerId, Object changes, VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException;

  /**
   * Checks a single brand id against the owner's grants; when it returns false, the reason is in
   * message.
   */
  @TxMode(TxMode.READ)
  boolean validate(Object ownerId, String brandId, VariantHolder<String> message) throws RemoteException;

  /**
   * Answers through controlEnabled and brandIds which brands the owner may use.
   */
  @TxMode(TxMode.READ)
  boolean listValidated(Object ownerId, VariantHolder<Boolean> controlEnabled, VariantHolder<Object> brandIds, VariantHolder<String> message) throws RemoteException;
}
