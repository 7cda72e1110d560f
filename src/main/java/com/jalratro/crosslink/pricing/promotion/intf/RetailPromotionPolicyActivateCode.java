/*
 * Declares listing and flushing of activate codes for a policy. Both take the policy, a master
 * object and an untyped records holder, and both report through a message holder. list is
 * read-mode and flush is commit-mode.
 */
package com.jalratro.crosslink.pricing.promotion.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailPromotionPolicyActivateCode {
	@TxMode(TxMode.READ)
	boolean list(Object wPolicy, Object master, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	boolean flush(Object wPolicy, Object master, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException;
}
