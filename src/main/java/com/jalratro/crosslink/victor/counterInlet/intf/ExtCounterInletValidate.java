package com.jalratro.crosslink.victor.counterInlet.intf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Server checks the counter inlets run on a bill before the counter settles it.
 */
public interface ExtCounterInletValidate {
	/**
	 * Checks a bill that takes a booked bill back (unbooking) against the booking as it now stands.
	 *
	 * @param recordSets {master, detail} of the counter's bill: the master's SHOP_ID and BK_RLB_NUM
	 *                   name the booking, the detail lines carry PROD_ID and the (negative) QTY
	 * @param message    why the bill cannot be settled
	 * @return true when the booking may still be taken back as the bill says
	 */
	@TxMode(TxMode.READ)
	boolean checkUnbooking(RecordSet[] recordSets, VariantHolder<String> message) throws RemoteException;
}
