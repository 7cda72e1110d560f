/*
 * Declares seven SLO sync operations, each returning a boolean and taking an errMsg holder.
 * Execute, abolish, generate and addByGdn carry TxMode.THROW; synchronize and generateByGdn carry
 * TxMode.COMMIT; syncList carries TxMode.READ.
 */
package com.jalratro.crosslink.threecolor.ci.out.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface SloSync {

	@TxMode(TxMode.THROW)
	boolean execute(Object data, VariantHolder<String> errMsg)
			throws RemoteException;
	
	@TxMode(TxMode.THROW)
	boolean abolish(Object doc, Object data, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean synchronize(Object doc, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(TxMode.THROW)
	boolean generate(Object doc, Object data, VariantHolder<Object> dataSet, VariantHolder<String> errMsg) throws RemoteException;
	
	/**
	 * GenerateByGdn and addByGdn both take the document, a String-keyed HashMap and a data holder,
	 * but differ in transaction mode, COMMIT versus THROW.
	 */
	@TxMode(TxMode.COMMIT)
	boolean generateByGdn(Object doc, HashMap<String, Object> ca, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
	
	@TxMode(TxMode.THROW)
	boolean addByGdn(Object doc, HashMap<String, Object> ca, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
	
	@TxMode(TxMode.READ)
	boolean syncList(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

}
