/*
 * Declares a time book entity that can be read and flushed. It adds a register call for an
 * employee, marked with the COMMIT transaction mode, which reports through a message holder.
 */
package com.jalratro.crosslink.humanresource.timebook.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public abstract interface TimeBook extends EntityReadable, EntityFlushable {
	@TxMode(TxMode.COMMIT)
	public abstract boolean register(BigDecimal emplId, VariantHolder<String> message) throws RemoteException;
}
