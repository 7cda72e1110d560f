/*
 * Declares read queries over stock, all annotated TxMode.READ and throwing RemoteException, each
 * returning a boolean with results in VariantHolder arguments. list and listLocation share one
 * signature, and listLocationPending adds xLocationId to listPending's parameters. stockLimitCheck
 * takes BigDecimal quantities in a HashMap and hands back limits and values as BigDecimal arrays.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface Stock {
	@TxMode(TxMode.READ)
	boolean list(int itemCode, Object stockCode, Object summary,
			VariantHolder<Object> stockSummary,
			VariantHolder<String> stockString) throws RemoteException;

	/**
	 * itemCode is a BigDecimal here but an int in list and listLocation.
	 */
	@TxMode(TxMode.READ)
	boolean listPending(BigDecimal itemCode, BigDecimal xPendingId,
			VariantHolder<Object> pendingSummary,
			VariantHolder<String> pendingString) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int itemCode, Object stockCode, Object summary,
			VariantHolder<Object> stockSummary,
			VariantHolder<String> stockString) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocationPending(BigDecimal itemCode, BigDecimal xPendingID,
			BigDecimal xLocationId, VariantHolder<Object> pendingSummary,
			VariantHolder<String> pendingString) throws RemoteException;

	/**
	 * stockLimitCheck returns the limits array, the values array and the message through three
	 * separate holders, which the caller reads after the boolean result.
	 */
	@TxMode(TxMode.READ)
	boolean stockLimitCheck(BigDecimal id,
			HashMap<BigDecimal, BigDecimal> quantities, String code,
			VariantHolder<BigDecimal[]> limits, VariantHolder<BigDecimal[]> values,
			VariantHolder<String> message) throws RemoteException;

}
