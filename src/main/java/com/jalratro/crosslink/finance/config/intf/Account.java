/*
 * Remote contract for account data. getStructure, get by id and global fiscal period, and list by
 * input all run as READ transactions, while flush writes records in a COMMIT transaction. Each
 * call returns a boolean and hands back its results through VariantHolder outputs, with reason
 * holding the message text.
 */
package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 *
 * Account interface
 *
 */
public interface Account {

	@TxMode(TxMode.READ)
	public boolean getStructure(VariantHolder<Object> recordSet, VariantHolder<String> reason) throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean get(String id, Object globalFiscalPeriodId, VariantHolder<Object> recordSet, VariantHolder<String> reason) throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean list(String input, Object globalFiscalPeriodId, VariantHolder<Object> recordSet, VariantHolder<String> reason)
		throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flush(String SqlType, Object records, VariantHolder<Object> count, VariantHolder<String> reason)
		throws RemoteException;

}
