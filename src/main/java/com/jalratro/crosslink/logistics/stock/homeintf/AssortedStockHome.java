/*
 * Adds write operations to the read-only AssortedStock queries. Each one is annotated
 * TxMode.COMMIT, where all the inherited queries are READ. Every method returns a boolean and ends
 * with a VariantHolder<String> message, a holder the implementation can fill for the caller.
 * registerPending, deregisterPending, update and pack each have a Location counterpart with the
 * same parameter types in the same order. moveLocation stands alone and has no plain counterpart.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public interface AssortedStockHome extends AssortedStock {
	/**
	 * registerPending takes a RecordSet and an ignoreOverLoad flag that deregisterPending lacks,
	 * so the two calls do not mirror each other argument for argument.
	 */
	@TxMode(TxMode.COMMIT)
	boolean registerPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean deregisterPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	/**
	 * update and pack share one parameter list in the same order, with the boolean batchRegister1
	 * placed after records.
	 */
	@TxMode(TxMode.COMMIT)
	boolean update(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean pack(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean registerLocationPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean deregisterLocationPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	/**
	 * moveLocation is the only write here with no boolean flag, and its rows arrive in the
	 * RecordSet locationMovements.
	 */
	@TxMode(TxMode.COMMIT)
	boolean moveLocation(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet locationMovements, VariantHolder<String> message);

	/**
	 * updateLocation has the same types and order as update, with the trailing boolean named
	 * defaultLocationId instead of batchRegister1.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateLocation(BigDecimal xID,
			String pending_batch_id_batch_id, BigDecimal xMoney,
			String batchRegister, Date occur_date, RecordSet records,
			boolean defaultLocationId, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean packLocation(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);
}
