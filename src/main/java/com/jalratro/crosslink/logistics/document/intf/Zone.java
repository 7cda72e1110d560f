/*
 * Declares read-mode calls for the record structure, one record and a page of records, and
 * commit-mode calls to add, modify and remove. Every call returns a boolean and reports text
 * through msg, with data coming back through var and para.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface Zone {
	  @TxMode(TxMode.READ)
	  boolean getStructure(VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

	  @TxMode(TxMode.READ)
	  boolean get(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
	              VariantHolder<String> msg) throws RemoteException;

	  @TxMode(TxMode.READ)
	  boolean list(BigDecimal pageSize, Object vas, VariantHolder<Object> var,
	               VariantHolder<String> msg) throws RemoteException;

	  /**
	   * add and modify share one signature, each taking topKey and vas and returning data through
	   * both var and para.
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean add(BigDecimal lastUpdateTime, Object topKey, Object vas,
	              VariantHolder<Object> var, VariantHolder<Object> para,
	              VariantHolder<String> msg) throws RemoteException;

	  @TxMode(TxMode.COMMIT)
	  boolean modify(BigDecimal lastUpdateTime, Object topKey, Object vas,
	                 VariantHolder<Object> var, VariantHolder<Object> para,
	                 VariantHolder<String> msg) throws RemoteException;

	  /**
	   * remove has only msg as an output, so the boolean and message are its whole result.
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean remove(BigDecimal lastUpdateTime, Object vas,
	                 VariantHolder<String> msg) throws RemoteException;
	}
