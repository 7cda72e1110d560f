/*
 * Declares the remote operations on a promotion policy, on top of EntityWaiter. Each returns a
 * boolean and writes text into a VariantHolder message, so callers read the outcome from both. The
 * four state-changing operations carry TxMode.COMMIT and the two queries carry TxMode.READ, while
 * validateActivateCode has no TxMode annotation.
 */
package com.jalratro.crosslink.pricing.promotion.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

public interface RetailPromotionPolicy extends EntityWaiter {
	/**
	 * confirm, redo, check and uncheck share one shape: an untyped policy object in, a message
	 * out, and no other result.
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object wPolicy, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean redo(Object wPolicy, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean check(Object wPolicy, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object wPolicy, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Filters by one customer reference and one date, and returns the matches through an untyped
	 * records holder.
	 */
	@TxMode(TxMode.READ)
	boolean listValidPolicy(BigDecimal customerRef, Date date,
			VariantHolder<Object> records, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Puts the validation answer in the Boolean holder, separate from the method's own boolean
	 * return, so callers must check both.
	 */
	@TxMode(TxMode.READ)
	boolean validateCustomer(BigDecimal policyRef, BigDecimal customerRef,
			BigDecimal customerBranchRef, String memberChannel, VariantHolder<Boolean> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Returns a two-dimensional symbol table through its holder in addition to the message.
	 */
	boolean validateActivateCode(String activateCode,
			VariantHolder<Object[][]> wSymbolTable, VariantHolder<String> message)
			throws RemoteException;
}
