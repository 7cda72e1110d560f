package com.jalratro.crosslink.threecolor.ci.in.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface GrnSync {

	/**
	 * TxMode values here mirror GdnSync, so changing one should be weighed against the other.
	 */
	@TxMode(1)
	boolean execute(Object key,
					VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean abolish(Object srcKey,
					Object key,
					VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * The task calls this per record with the key built from DOC_UNIT_ID, DOC_NUM, DOC_ACTION and
	 * DATA_ID.
	 */
	@TxMode(2)
	boolean synchronize(Object srcKey,
						VariantHolder<Object> key,
						VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean generate(Object keys, Object partialGrn,
					 VariantHolder<Object> outKey,
					 VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(0)
	boolean syncList(VariantHolder<Object> list, VariantHolder<String> errMsg)
					throws RemoteException;
}
