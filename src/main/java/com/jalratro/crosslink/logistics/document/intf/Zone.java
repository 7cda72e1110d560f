package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Remote contract for zones, with the same method set as CollectionArea.
 */
public interface Zone {
	  @TxMode(0)
	  boolean getStructure(VariantHolder<Object> var, VariantHolder<String> msg) throws RemoteException;

	  @TxMode(0)
	  boolean get(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> var,
	              VariantHolder<String> msg) throws RemoteException;

	  @TxMode(0)
	  boolean list(BigDecimal pageSize, Object vas, VariantHolder<Object> var,
	               VariantHolder<String> msg) throws RemoteException;

	  /**
	   * Adds under topKey; both var and para return data to the caller.
	   */
	  @TxMode(1)
	  boolean add(BigDecimal lastUpdateTime, Object topKey, Object vas,
	              VariantHolder<Object> var, VariantHolder<Object> para,
	              VariantHolder<String> msg) throws RemoteException;

	  @TxMode(1)
	  boolean modify(BigDecimal lastUpdateTime, Object topKey, Object vas,
	                 VariantHolder<Object> var, VariantHolder<Object> para,
	                 VariantHolder<String> msg) throws RemoteException;

	  /**
	   * Removal in write mode reports only success and msg.
	   */
	  @TxMode(1)
	  boolean remove(BigDecimal lastUpdateTime, Object vas,
	                 VariantHolder<String> msg) throws RemoteException;
	}
