/*
 * Declares a single read-mode bill calculation for promotions.
 */
package com.jalratro.crosslink.pricing.promotion.intf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface RetailPromotionCalculator {
	/**
	 * The bill comes in as a RecordSet and defaults as a String-keyed map. Results come back
	 * through three VariantHolder outputs (line records, promotion records and a message), and the
	 * boolean is the outcome flag.
	 */
	@TxMode(TxMode.READ)
	boolean calculateBill(HashMap<String, Object> defaults, RecordSet bill,
			VariantHolder<RecordSet> billLineRecords, VariantHolder<RecordSet> promotionRecords, VariantHolder<String> message)
			throws RemoteException;
}
