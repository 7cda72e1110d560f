/*
 * Declares the low-level booking calls behind deposit transactions: balance updates and
 * generating, consuming and recovering Egc amounts, each in several overloads. Compared with
 * DepositAccountBookerHome, every call adds a leading aTransaction map and a trailing
 * aPostControlMessage holder, and throws RemoteException. Each is marked COMMIT and reports
 * success as a boolean, with detail in aMessage.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * 底层交易
 *
 */
public interface DepositTxGateway {
	
	/**
	 * The fullest updateBalance overload is the only one that takes aAmountScaleTo and returns the
	 * resulting amount through aAfterAmount.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateBalance(
			HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aFrozenAmount,
			BigDecimal aDeltaAmount, 
			Date aBookingDate,
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate,
			String aSourceType,
			BigDecimal aCreditFee,
			BigDecimal aDebitFee,
			BigDecimal aAmountScaleTo,
			String aRemark,
			VariantHolder<BigDecimal> aAfterAmount,
			VariantHolder<String> aMessage,
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * This matches the overload above minus aAmountScaleTo and aAfterAmount, so the caller gets no
	 * resulting balance back.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateBalance(
			HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aFrozenAmount,
			BigDecimal aDeltaAmount, 
			Date aBookingDate,
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate,
			String aSourceType,
			BigDecimal aCreditFee,
			BigDecimal aDebitFee,
			String aRemark,
			VariantHolder<String> aMessage,
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * This one omits aFrozenAmount as well; the arguments after aAmount keep the same order as in
	 * the overloads above.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateBalance(
			HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aDeltaAmount, 
			Date aBookingDate, 
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate, 
			String aSourceType, 
			BigDecimal aCreditFee, 
			BigDecimal aDebitFee, 
			String aRemark,
			VariantHolder<String> aMessage, 
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * The two Egc-specific inputs are aEgcAmount and the aEgcTransaction map; the other arguments
	 * follow the updateBalance pattern.
	 */
	@TxMode(TxMode.COMMIT)
	boolean generateEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aFrozenAmount,
			BigDecimal aEgcAmount,
			Date aBookingDate,
			HashMap<String, Object> aEgcTransaction,
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate,
			String aSourceType,
			BigDecimal aAgioRate,
			String aRemark,
			VariantHolder<BigDecimal> aAfterAmount,
			VariantHolder<String> aMessage,
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean generateEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aEgcAmount,
			Date aBookingDate,
			HashMap<String, Object> aEgcTransaction,
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate,
			String aSourceType,
			BigDecimal aAgioRate,
			String aRemark,
			VariantHolder<BigDecimal> aAfterAmount,
			VariantHolder<String> aMessage,
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * This is the only generateEgc overload without an aEgcTransaction map.
	 */
	@TxMode(TxMode.COMMIT)
	boolean generateEgc(
			HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aEgcAmount,
			Date aBookingDate,
			String aDepositAccountNo,
			String aCurrencyCode,
			BigDecimal aExchRate,
			String aSourceType,
			BigDecimal aAgioRate,
			String aRemark,
			VariantHolder<BigDecimal> aAfterAmount,
			VariantHolder<String> aMessage,
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * Both consumeEgc overloads take aSelectedAmount and aMaxErp, but in opposite order: here the
	 * array comes first, and this overload alone also takes aFrozenAmount. Swapping the two at a
	 * call site would not compile, since one is an array and the other a single BigDecimal, but
	 * keep the orders straight when changing either signature.
	 */
	@TxMode(TxMode.COMMIT)
	boolean consumeEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aFrozenAmount,
			BigDecimal[] aSelectedAmount,
			BigDecimal aMaxErp, 
			Date aBookingDate, 
			String aRefEgcNoCond,
			String aCurrencyCode, 
			BigDecimal aExchRate,
			String aSourceType, 
			BigDecimal aAgioRate, 
			String aRemark,
			VariantHolder<RecordSet> aAlteredLart,
			VariantHolder<String> aMessage, 
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * Here aMaxErp precedes aSelectedAmount; the results again come back as a RecordSet in
	 * aAlteredLart.
	 */
	@TxMode(TxMode.COMMIT)
	boolean consumeEgc(HashMap<String, Object> aTransaction, BigDecimal aAmount,
			BigDecimal aMaxErp,
			BigDecimal[] aSelectedAmount, Date aBookingDate,
			String aRefEgcNoCond,
			String aCurrencyCode, BigDecimal aExchRate,
			String aSourceType, BigDecimal aAgioRate, String aRemark,
			VariantHolder<RecordSet> aAlteredLart,
			VariantHolder<String> aMessage, VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * The recoverEgc overloads take a single aERP value rather than an array, return a RecordSet
	 * through aAlteredMasterData and pick the Egc by aRefEgcNo; this one alone takes
	 * aFrozenAmount.
	 */
	@TxMode(TxMode.COMMIT)
	boolean recoverEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aERP, 
			BigDecimal aFrozenAmount,
			Date aBookingDate, 
			String aRefEgcNo,
			String aCurrencyCode, 
			BigDecimal aExchRate,
			String aSourceType, 
			BigDecimal aAgioRate, 
			String aRemark,
			VariantHolder<RecordSet> aAlteredMasterData,
			VariantHolder<String> aMessage, 
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	boolean recoverEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aERP, 
			Date aBookingDate, 
			String aRefEgcNo,
			String aCurrencyCode, 
			BigDecimal aExchRate,
			String aSourceType, 
			BigDecimal aAgioRate, 
			String aRemark,
			VariantHolder<RecordSet> aAlteredMasterData,
			VariantHolder<String> aMessage, 
			VariantHolder<String> aPostControlMessage) throws RemoteException;
	
	/**
	 * Unlike the other two, this overload names a deposit account instead of an Egc number and
	 * takes no agio rate or remark.
	 */
	@TxMode(TxMode.COMMIT)
	boolean recoverEgc(HashMap<String, Object> aTransaction,
			BigDecimal aAmount,
			BigDecimal aERP, 
			Date aBookingDate, 
			String aDepositAccountNo,
			String aCurrencyCode, 
			BigDecimal aExchRate,
			String aSourceType, 
			VariantHolder<RecordSet> aAlteredMasterData,
			VariantHolder<String> aMessage, 
			VariantHolder<String> aPostControlMessage) throws RemoteException;
}
