package com.jalratro.crosslink.finance.carry.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Period carry operations; each runs under TxMode(1) and reports failure text through message.
 */
public interface AccountBookCarry {

  /**
   * 结转下一期间。
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean carryFoward(VariantHolder<String> message)throws
      RemoteException;

  /**
   * 反结转上一期间。
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean carryBackward(VariantHolder<String> message)throws
      RemoteException;
  /**
   * 结转下一期间。
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean unitCarryForward(Object unitId,VariantHolder<String> message)throws
      RemoteException;

  /**
   * 反结转上一期间。
   * @param message VariantHolder
   * @return boolean
   */
  @TxMode(TxMode.COMMIT)
  public boolean unitCarryBackward(Object unitId,VariantHolder<String> message)throws
      RemoteException;
}
