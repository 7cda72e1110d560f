package com.jalratro.crosslink.customer.point.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 积分过期清除器
 *
 */
public interface PointPurge {
	/**
	 * 积分过期清除
	 * 
	 * @param criteria 条件
	 * @param message 消息
	 * @return 是否成功
	 * @throws RemoteException 远程异常
	 */
	@TxMode(TxMode.COMMIT)
	public boolean purge(Object criteria, VariantHolder<String> message)
			throws RemoteException;

}
