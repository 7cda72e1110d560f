/*
 * Declares list, flush and split calls keyed by sf_id and an expText string, plus two string
 * constants.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SalesFairExpection {
	
	/**
	 * Interface constants like these are compile-time constants that get inlined into callers, so
	 * changing a value means recompiling every user.
	 */
	public static final String PS_EXPECTION = "PS";
	
	public static final String IB_EXPECTION = "IB";

	@TxMode(TxMode.READ)
	public boolean list(String sf_id, String expText, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flush(String sf_id, String expText, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * split has no rowPacket holder, unlike list and flush, so only the boolean and the message
	 * come back.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean split(String sf_id, String expText, Object fetchRule,
			VariantHolder<String> message) throws RemoteException;
}
