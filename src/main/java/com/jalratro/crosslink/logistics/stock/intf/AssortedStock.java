/*
 * Declares read queries over assorted stock. Each is annotated TxMode.READ, returns a boolean,
 * throws RemoteException and passes results back through VariantHolder arguments. Every query
 * comes as an overload pair: one version takes an extra boolean (itemCode, summary or
 * defaultLocationId) and the other omits it, keeping the remaining parameters in the same order.
 * listLocationPending follows listPending but replaces batchCode with xLocationId and adds a
 * BigDecimal price.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface AssortedStock {
	/**
	 * batchCode is typed Object here, so the compiler checks nothing about the value a caller
	 * passes.
	 */
	@TxMode(TxMode.READ)
	boolean list(int xStockID, Object batchCode, boolean itemCode,
			VariantHolder<Object> summary, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean list(int xStockID, Object batchCode,
			VariantHolder<Object> summary, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * listPending returns rows through rst and any text through message, and the boolean summary
	 * sits just before them.
	 */
	@TxMode(TxMode.READ)
	boolean listPending(BigDecimal xPendingId, BigDecimal isImportFlag,
			BigDecimal batchCode, String itemCode, String stockCode,
			boolean summary, VariantHolder<Object> rst,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listPending(BigDecimal xPendingId, BigDecimal isImportFlag,
			BigDecimal batchCode, String itemCode, String stockCode,
			VariantHolder<Object> rst, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int xId, Object xStockId,
			boolean defaultLocationId, VariantHolder<Object> summary,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int xId, Object xStockId,
			VariantHolder<Object> summary, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * price is the only parameter the location pending query adds beyond swapping batchCode for
	 * xLocationId.
	 */
	@TxMode(TxMode.READ)
	boolean listLocationPending(BigDecimal xPendingId, BigDecimal isImportFlag,
			BigDecimal xLocationId, String itemCode, String stockCode,
			BigDecimal price, boolean summary, VariantHolder<Object> rst,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocationPending(BigDecimal xPendingId, BigDecimal isImportFlag,
			BigDecimal xLocationId, String itemCode, String stockCode,
			BigDecimal price, VariantHolder<Object> rst,
			VariantHolder<String> message) throws RemoteException;
}
