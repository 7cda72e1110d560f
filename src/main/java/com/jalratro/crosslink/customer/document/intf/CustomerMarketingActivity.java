/*
 * Declares remote marketing-activity operations: check and uncheck take an activity object and run
 * in COMMIT mode, while the two queries keyed by unit id run in READ mode. Each returns true on
 * success and puts failure text in the message holder.
 */
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Customer Marketing Activity.
 */
public interface CustomerMarketingActivity extends EntityWaiter {
	@TxMode(TxMode.COMMIT)
	boolean check(Object marketingActivityEObject, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object marketingActivityEObject,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The activities for the unit on the given date come back through out.
	 */
	@TxMode(TxMode.READ)
	boolean listValidActivity(BigDecimal unitId, Date date,
			VariantHolder<Object> out, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean validateCustomer(BigDecimal unitId, BigDecimal customerId,
			BigDecimal activityId, String data, VariantHolder<Boolean> out,
			VariantHolder<String> message) throws RemoteException;
}
