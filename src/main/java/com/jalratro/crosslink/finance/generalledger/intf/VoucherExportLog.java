/*
 * Adds a read-mode lower-level listing call to single-record reading and listing.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface VoucherExportLog extends EntityMonoReadable, EntityListable {
	/**
	 * Takes a level name and a condition object, returning rows through data and any message
	 * through retMsg.
	 */
	@TxMode(value = TxMode.READ)
	boolean listLower(String lowerLevel, Object inheritColumnsCondition, VariantHolder<Object> data,
			VariantHolder<String> retMsg) throws RemoteException;
}
