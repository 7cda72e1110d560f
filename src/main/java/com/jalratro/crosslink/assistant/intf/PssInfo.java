/*
 * Contract of four READ-marked listing calls that take an opaque input, return records through
 * recordsHolder and put text in messageHolder on failure. listItemTx and listBxiItemTx also take
 * an itemType string, and list and listBxi are their counterparts without it.
 */
package com.jalratro.crosslink.assistant.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PssInfo {

	@TxMode(TxMode.READ)
	public boolean list(Object input, VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listBxi(Object input, VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listItemTx(String itemType, Object input,
			VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listBxiItemTx(String itemType, Object input,
			VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException;
}
