/*
 * Declares the remote contract for receiving customer records: one batch entry that returns a
 * ResultMsg, plus add and modify calls that report back through holder out-parameters.
 */
package com.jalratro.crosslink.victor.api.in.intf;

import com.jalratro.crosslink.victor.interfacemonitor.types.ResultMsg;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 客户主数据 ->Victor
 */
public interface CustomerXI {
	
	@TxMode(TxMode.COMMIT)
	ResultMsg handleData(Object inData) throws RemoteException;
	
	/**
	 * Success is the boolean return; the result object, extra data and error text come back by
	 * filling the out, rtnExtra and errMsg holders.
	 */
	@TxMode(TxMode.THROW)
	boolean modify(Object in, Object extra, VariantHolder<Object> out, VariantHolder<Object> rtnExtra, VariantHolder<String> errMsg) throws RemoteException;
	
	@TxMode(TxMode.THROW)
	boolean add(Object in, Object extra, VariantHolder<Object> out, VariantHolder<Object> rtnExtra, VariantHolder<String> errMsg) throws RemoteException;
	
}
