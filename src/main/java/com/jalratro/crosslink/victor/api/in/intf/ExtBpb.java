/*
 * Remote contract for inbound points data, adding a list query and a batch handler to the readable
 * and waiter entity contracts it extends.
 */
package com.jalratro.crosslink.victor.api.in.intf;

import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 第三方推送积分数据接口 ->Victor
 */
public interface ExtBpb extends EntityReadable, EntityWaiter {

	/**
	 * Marked READ; rows come back through the out holder and any error text through errMsg, with
	 * success as the boolean.
	 */
	@TxMode(TxMode.READ)
	boolean listLower(String where, Object cond, VariantHolder<Object> out, VariantHolder<String> errMsg) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	ResultData handleData(Object inData) throws RemoteException;

}
