/*
 * Extends EntityWaiter with eight COMMIT-mode operations. Six act on a single pk and pair up by
 * name: confirm and redo, execute and reverseExecute, suspend and resume. The remaining two,
 * listByGdn and sumUpByGdn, take a GDN id and code instead of a pk. Every method fills an Object
 * result holder and a String holder, returns a boolean and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: CheckingReport
 * </p>
 */
public interface CheckingReport extends
		com.jalratro.econnect.plant.EntityWaiter {
	/**
	 * confirm and redo share this signature of pk, result holder and message holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * execute and reverseExecute have matching signatures, and CheckingReportHome adds GDN-keyed
	 * versions of both.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean execute(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reverseExecute(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * suspend and resume follow the same pk, result and message pattern as the other pk-keyed
	 * pairs.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean resume(
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * listByGdn takes the gdnId and gdnCode pair and hands its output back through the result
	 * holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean listByGdn(
			java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * sumUpByGdn has exactly the same parameters as listByGdn.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean sumUpByGdn(
			java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
