/*
 * Declares the committed operations on a supply quota entity on top of the readable and flushable
 * base contract: freezing and releasing quantity with a reason and a source note key and type,
 * accumulating, and consuming. Each method returns a boolean success flag and reports text through
 * the message holder. Every method except the two defreeze ones also fills an output record set,
 * and every method is marked with the COMMIT transaction mode.
 */
package com.jalratro.crosslink.sales.supplyquota.homeintf;

import com.jalratro.crosslink.sales.supplyquota.intf.SupplyQuota;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SupplyQuotaHome extends SupplyQuota {
	@TxMode(TxMode.COMMIT)
	public boolean freeze(BigDecimal key, BigDecimal quantity, String reason,
			BigDecimal sourceNoteKey, String sourceNoteType,
			RecordSet outputRecords, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean defreeze(BigDecimal key, BigDecimal quantity, String reason,
			BigDecimal sourceNoteKey, String sourceNoteType,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean accumulate(BigDecimal key, BigDecimal quantity,
			RecordSet outputRecords, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean consume(BigDecimal key, BigDecimal quantity,
			RecordSet outputRecords, VariantHolder<String> message);

	/**
	 * The vendee variants take the same parameter lists as freeze, defreeze and consume above,
	 * with the key still a BigDecimal.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean freezeByVendee(BigDecimal key, BigDecimal quantity,
			String reason, BigDecimal sourceNoteKey, String sourceNoteType,
			RecordSet outputRecords, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean defreezeByVendee(BigDecimal key, BigDecimal quantity,
			String reason, BigDecimal sourceNoteKey, String sourceNoteType,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean consumeByVendee(BigDecimal key, BigDecimal quantity,
			RecordSet outputRecords, VariantHolder<String> message);
}
