package com.jalratro.crosslink.manufacture.tally.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * This is the interface for <code>TallyReport</code> entity.
 * 
 */
public interface TallyReport {
	/**
	 * Return the 'TallyReport' Query.
	 * 
	 * @param criteria
	 *            Report options selecting the grouping columns.
	 * @param condition
	 *            The condition to be filtered.
	 * @param result
	 *            <code>RecordSet</code>.
	 * @param errMsgHolder
	 *            Error message.
	 * @return Operation result.
	 * @throws RemoteException
	 *             Error occurs while executing operation.
	 */
	@TxMode(TxMode.READ)
	public boolean report(Object criteria, Object condition,
			VariantHolder<Object> result, VariantHolder<String> errMsgHolder)
			throws RemoteException;

}
