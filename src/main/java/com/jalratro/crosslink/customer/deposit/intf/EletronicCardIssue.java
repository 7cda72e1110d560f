/*
 * Declares the card issuing steps, each keyed by a numeric txDate: read-mode validate and
 * listCandidate, then committing issue and reclaim, plus resend.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 
 * E卡发卡
 *
 */
public interface EletronicCardIssue {
	
	/**
	 * Besides the boolean, this hands back errorEuis and a message for the given customer.
	 */
	@TxMode(TxMode.READ)
	boolean validate(BigDecimal txDate, String customerNo, VariantHolder<Object> errorEuis, VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.READ)
	boolean listCandidate(BigDecimal txDate, Object plants, 
			VariantHolder<Object> list, VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean issue(BigDecimal txDate, HashMap<String, Object> params, Object billNo, VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean reclaim(BigDecimal txDate, HashMap<String, Object> params, Object billNo, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * resend shares issue's parameters but is marked READ, not COMMIT.
	 */
	@TxMode(TxMode.READ)
	boolean resend(BigDecimal txDate, HashMap<String, Object> params, Object billNo, VariantHolder<String> message) throws RemoteException;
}
