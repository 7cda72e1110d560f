/*
 * Declares a single remote syncList call, marked TxMode READ. GdnRegSyncTask treats a false result
 * as failure and reads errMsg for the reason.
 */
package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface GdnRegSync {

	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg)
					throws RemoteException;
}
