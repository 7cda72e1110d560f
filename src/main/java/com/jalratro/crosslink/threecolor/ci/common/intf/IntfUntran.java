/*
 * Remote contract for document sync tasks: entity reading and flushing, plus sent, which releases
 * one task in a committing transaction, and listDoc, which lists tasks using an extra options map.
 */
package com.jalratro.crosslink.threecolor.ci.common.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface IntfUntran
  extends EntityReadable, EntityFlushable
{
  @TxMode(TxMode.COMMIT)
  public abstract boolean sent(Object key, VariantHolder<String> errMsg)
    throws RemoteException;

  public abstract boolean listDoc(Object options, Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg)
    throws RemoteException;
}
