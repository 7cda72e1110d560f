/*
 * Declares barcode-keyed lookups on boxed stock, each returning a boolean, throwing
 * RemoteException and filling VariantHolder arguments. The list and pending queries are marked
 * TxMode.READ, while get and getLocation carry no TxMode annotation.
 */
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface BoxedStock {
	boolean get(BigDecimal barcode, String itemCode,
			VariantHolder<Object> barcodeDetail, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * list and listLocation return their string result through a holder named barcodeHeader rather
	 * than message, and take summary as an untyped Object.
	 */
	@TxMode(TxMode.READ)
	boolean list(int xBarcode, Object summary,
			VariantHolder<Object> barcodeDetail,
			VariantHolder<String> barcodeHeader) throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listPending(BigDecimal xID, String xBarcode,
			VariantHolder<Object> pendingStock, VariantHolder<String> message)
			throws RemoteException;

	boolean getLocation(BigDecimal xID, String xBarcode,
			VariantHolder<Object> barcodeDetail, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	boolean listLocation(int xBarcode, Object summary,
			VariantHolder<Object> barcodeDetail,
			VariantHolder<String> barcodeHeader) throws RemoteException;

	/**
	 * listLocationPending takes the same parameters as listPending plus xLocationId before the
	 * result holders.
	 */
	@TxMode(TxMode.READ)
	boolean listLocationPending(BigDecimal xID, String xBarcode,
			BigDecimal xLocationId, VariantHolder<Object> pendingStock,
			VariantHolder<String> message) throws RemoteException;
}
