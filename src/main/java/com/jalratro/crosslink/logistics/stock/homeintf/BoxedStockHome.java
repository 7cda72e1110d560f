/*
 * Adds TxMode.COMMIT write operations to the BoxedStock lookups, and each returns a boolean and
 * ends with a VariantHolder<String> message. Most take pending_box_barcode_box_id where
 * AssortedStockHome takes pending_batch_id_batch_id. Besides the register, update, pack and move
 * operations, it declares markPending and unmarkPending, with the same shapes as registerPending
 * and deregisterPending. It also declares linkPending and unlinkPending, which take records as a
 * String rather than a RecordSet.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public interface BoxedStockHome extends BoxedStock {
	@TxMode(TxMode.COMMIT)
	boolean registerPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean deregisterPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean update(BigDecimal xID, String pending_box_barcode_box_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet records, boolean batchRegister1,
			VariantHolder<String> message);

	/**
	 * Unlike AssortedStockHome.pack, this pack has two booleans around records, batchRegister1
	 * before and batchRegister2 after, so its positional arguments do not line up with update.
	 */
	@TxMode(TxMode.COMMIT)
	boolean pack(BigDecimal xID, String pending_box_barcode_box_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			boolean batchRegister1, RecordSet records, boolean batchRegister2,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean registerLocationPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean deregisterLocationPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean moveLocation(BigDecimal xID, String pending_box_barcode_box_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			RecordSet locationMovements, VariantHolder<String> message);

	/**
	 * updateLocation and packLocation name their string parameter pending_batch_id_batch_id rather
	 * than pending_box_barcode_box_id. Java binds arguments by position, so callers pass the same
	 * value either way.
	 */
	@TxMode(TxMode.COMMIT)
	boolean updateLocation(BigDecimal xID,
			String pending_batch_id_batch_id, BigDecimal xMoney,
			String batchRegister, Date occur_date, RecordSet records,
			boolean defaultLocationId, VariantHolder<String> message);

	/**
	 * packLocation follows this interface's pack, with defaultLocationId in place of
	 * batchRegister2.
	 */
	@TxMode(TxMode.COMMIT)
	boolean packLocation(BigDecimal xID, String pending_batch_id_batch_id,
			BigDecimal xMoney, String batchRegister, Date occur_date,
			boolean batchRegister1, RecordSet records,
			boolean defaultLocationId, VariantHolder<String> message);

	/**
	 * markPending has exactly the parameter list of registerPending, including records and
	 * ignoreOverLoad, and unmarkPending has that of deregisterPending.
	 */
	@TxMode(TxMode.COMMIT)
	boolean markPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, RecordSet records, boolean ignoreOverLoad,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean unmarkPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, VariantHolder<String> message);

	/**
	 * linkPending and unlinkPending share one signature, and records here is a String, so a
	 * RecordSet cannot be passed as it can with the other pending writes.
	 */
	@TxMode(TxMode.COMMIT)
	boolean linkPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, String records, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	boolean unlinkPending(BigDecimal pendingCode, String code,
			String pending_box_barcode_box_id, BigDecimal quantity,
			String unitCode2, String records, VariantHolder<String> message);
}
