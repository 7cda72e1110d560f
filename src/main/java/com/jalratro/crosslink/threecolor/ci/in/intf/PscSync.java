/*
 * Declares synchronize, under TxMode THROW and allowed to throw any Exception, and syncList, under
 * TxMode READ. PscSyncTask calls only syncList.
 */
package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PscSync {
	
	@TxMode(TxMode.THROW)
	boolean synchronize(Object srcKey,
	                    VariantHolder<String> errMsg) throws Exception;
	
	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg)
            throws RemoteException;
	
}
