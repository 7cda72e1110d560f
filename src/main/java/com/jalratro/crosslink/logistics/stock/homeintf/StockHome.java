/*
 * Declares the write side of plain stock on top of the read-only Stock queries: registering and
 * deregistering pending quantities, updating, holding and moving stock, plus the location
 * versions. Every write is tagged TxMode.COMMIT and reports success through its boolean return,
 * with any text put in the message holder. Unlike the Stock queries, none of these writes declares
 * RemoteException.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Plain stock home; it has updateHolden but, unlike the assorted and boxed homes, no pack or
 * packLocation.
 */
public interface StockHome extends Stock {
	/**
	 * Of the pending writes, only this one and registerLocationPending take records and an
	 * ignoreOverLoad flag; the deregister calls leave both out.
	 */
	@TxMode(TxMode.COMMIT)
	boolean registerPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	/**
	 * Keeps the first five parameters of registerPending in the same order, so one set of
	 * arguments can feed both calls.
	 */
	@TxMode(TxMode.COMMIT)
	boolean deregisterPending(BigDecimal pendingCode, String code,
			String pending_batch_id_batch_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	/**
	 * updateLocation takes the same types in the same order, with its trailing boolean named
	 * defaultLocationId.
	 */
	@TxMode(TxMode.COMMIT)
	boolean update(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);

	/**
	 * Same parameter list as update.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateHolden(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);

	/**
	 * Same parameters as registerPending, so the caller picks the location path by choosing this
	 * method, not by any argument.
	 */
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
	 * Takes a RecordSet of location movements in place of records plus a boolean flag.
	 */
	@TxMode(TxMode.COMMIT)
	boolean moveLocation(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet locationMovements, VariantHolder<String> message);

	/**
	 * Unlike moveLocation, this keeps the records-plus-flag layout of update.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateLocation(BigDecimal xID,
			String pending_batch_id_batch_id, BigDecimal xMoney,
			String batchRegister, Date occur_date, RecordSet records,
			boolean defaultLocationId, VariantHolder<String> message);
}
