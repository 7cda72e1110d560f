/*
 * Declares a single read-mode query that lists card issue log entries for a numeric txDate and a
 * condition into a holder.
 */
package com.jalratro.crosslink.customer.deposit.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 
 * E卡日志记录
 *
 */
public interface EletronicCardIssueLog {

	@TxMode(TxMode.READ)
	boolean list(BigDecimal txDate, Object condition, VariantHolder<Object> list, VariantHolder<String> message) throws RemoteException;
}
