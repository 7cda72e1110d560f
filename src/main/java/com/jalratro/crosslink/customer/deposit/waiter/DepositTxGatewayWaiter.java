/*
 * Exposes the deposit booker's operations to outside callers that arrive without a session. Every
 * public method captures its arguments in a Booking lambda and hands it to run. run authenticates
 * the caller map, calls the matching DepositAccountBookerHome overload with the same message
 * holder, and fills in the offline reference number. Because all methods share run's catch,
 * failures come back as false with the message rather than as exceptions.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositTxGatewayHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * The deposit account booker for other systems (the deposit mirror of PointTxGatewayWaiter): each
 * call binds the caller given by its first argument (domain, user, password), books through
 * DepositAccountBookerHome's overload of the same arguments as an offline transaction, and gives
 * the offline reference number in the holder before the message (the last holder).
 */
public class DepositTxGatewayWaiter implements DepositTxGatewayHome {
	/** One booking through the deposit account booker. */
	private interface Booking {
		/**
		 * Returns the booker's result, where false means message holds the reason; an exception
		 * thrown here is also turned into false by run.
		 */
		boolean book(DepositAccountBookerHome booker, VariantHolder<String> message) throws Exception;
	}

	/**
	 * The only updateBalance form that takes a take-home value; the booker fills takeHomeRate, and
	 * run fills refNum.
	 */
	public boolean updateBalance(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal fsclUnitId,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal depVal,
			BigDecimal takeHomeVal, BigDecimal payVal, String remarks, VariantHolder<BigDecimal> takeHomeRate,
			VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.updateBalance(unitId, daId, fsclUnitId, date, cardNum, docType,
			docUnitId, docNum, depVal, takeHomeVal, payVal, remarks, takeHomeRate, m));
	}

	/**
	 * The same booking without the take-home value or the rate holder.
	 */
	public boolean updateBalance(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal fsclUnitId,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal depVal,
			BigDecimal payVal, String remarks, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.updateBalance(unitId, daId, fsclUnitId, date, cardNum, docType,
			docUnitId, docNum, depVal, payVal, remarks, m));
	}

	/**
	 * Leaves out fsclUnitId as well as the take-home arguments.
	 */
	public boolean updateBalance(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, Date date,
			String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal depVal, BigDecimal payVal,
			String remarks, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.updateBalance(unitId, daId, date, cardNum, docType, docUnitId,
			docNum, depVal, payVal, remarks, m));
	}

	/**
	 * The three generateEgc forms differ only in whether they pass fsclUnitId and the elements
	 * map; egcNum is filled by the booker.
	 */
	public boolean generateEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal fsclUnitId,
			Date date, HashMap<String, Object> elements, String cardNum, String docType, BigDecimal docUnitId,
			String docNum, BigDecimal parVal, String remarks, VariantHolder<BigDecimal> egcNum,
			VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.generateEgc(unitId, daId, fsclUnitId, date, elements, cardNum,
			docType, docUnitId, docNum, parVal, remarks, egcNum, m));
	}

	public boolean generateEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, Date date,
			HashMap<String, Object> elements, String cardNum, String docType, BigDecimal docUnitId, String docNum,
			BigDecimal parVal, String remarks, VariantHolder<BigDecimal> egcNum, VariantHolder<String> refNum,
			VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.generateEgc(unitId, daId, date, elements, cardNum, docType,
			docUnitId, docNum, parVal, remarks, egcNum, m));
	}

	public boolean generateEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, Date date,
			String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal parVal, String remarks,
			VariantHolder<BigDecimal> egcNum, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.generateEgc(unitId, daId, date, cardNum, docType, docUnitId,
			docNum, parVal, remarks, egcNum, m));
	}

	/**
	 * sns names the EGCs to consume, and egcs receives what the booker gives back.
	 */
	public boolean consumeEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal[] sns,
			BigDecimal fsclUnitId, Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum,
			BigDecimal payVal, String remarks, VariantHolder<RecordSet> egcs, VariantHolder<String> refNum,
			VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.consumeEgc(unitId, daId, sns, fsclUnitId, date, cardNum, docType,
			docUnitId, docNum, payVal, remarks, egcs, m));
	}

	public boolean consumeEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal[] sns,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal payVal,
			String remarks, VariantHolder<RecordSet> egcs, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.consumeEgc(unitId, daId, sns, date, cardNum, docType, docUnitId,
			docNum, payVal, remarks, egcs, m));
	}

	/**
	 * These recoverEgc forms refer back to an earlier document by psDocUnitId and psDocNum; the
	 * last form passes neither.
	 */
	public boolean recoverEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, BigDecimal fsclUnitId,
			Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal psDocUnitId,
			String psDocNum, VariantHolder<RecordSet> egcs, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.recoverEgc(unitId, daId, fsclUnitId, date, cardNum, docType,
			docUnitId, docNum, psDocUnitId, psDocNum, egcs, m));
	}

	public boolean recoverEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, Date date,
			String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal psDocUnitId, String psDocNum,
			VariantHolder<RecordSet> egcs, VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.recoverEgc(unitId, daId, date, cardNum, docType, docUnitId,
			docNum, psDocUnitId, psDocNum, egcs, m));
	}

	public boolean recoverEgc(HashMap<String, Object> user, BigDecimal unitId, BigDecimal daId, Date date,
			String cardNum, String docType, BigDecimal docUnitId, String docNum, VariantHolder<RecordSet> egcs,
			VariantHolder<String> refNum, VariantHolder<String> message) {
		return run(user, refNum, message, (b, m) -> b.recoverEgc(unitId, daId, date, cardNum, docType, docUnitId,
			docNum, egcs, m));
	}

	/**
	 * Binds the user, books with OFFLINE_TRANSACTION set (always removed again) and gives the
	 * booker's offline reference number; any failure rolls back and returns false.
	 */
	private static boolean run(HashMap<String, Object> user, VariantHolder<String> refNum,
			VariantHolder<String> message, Booking booking) {
		try {
			// The caller is bound before the flag is set, so a failed bind books nothing and is
			// reported through the same message holder.
			if (!WaiterFactory.getWaiter(RegistryHome.class).bindUser(user, new VariantHolder<Object>(),
					message)) {
				throw new IllogicException(message.value);
			}
			// The flag is set for the booking only; finally removes it even when book returns
			// false or throws, so it never outlasts this call.
			WaiterFactory.registerEnv("OFFLINE_TRANSACTION", true);
			try {
				if (!booking.book(WaiterFactory.getWaiter(DepositAccountBookerHome.class),
						message)) {
					throw new IllogicException(message.value);
				}
			} finally {
				WaiterFactory.deregisterEnv("OFFLINE_TRANSACTION");
			}
			// The reference number is read after the flag is removed; a null refNum holder skips
			// the read.
			if (refNum != null) {
				refNum.value = (String) WaiterFactory.getEnv("OFFLINE_REFERENCE_NUMBER");
			}
			return true;
		} catch (Exception e) {
			// Every failure, including a refused bind, is formatted into message and followed by
			// TxUnit.setRollback.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
