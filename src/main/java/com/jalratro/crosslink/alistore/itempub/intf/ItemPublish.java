/*
 * Declares one operation that takes data and a parameter and hands back a result through retData
 * and text through msg, marked with TxMode.READ.
 */
package com.jalratro.crosslink.alistore.itempub.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ItemPublish {
	/**
	 * 商品上架
	 */
	@TxMode(TxMode.READ)
	public boolean itemPublish(Object data, Object param,
			VariantHolder<Object> retData, VariantHolder<String> msg)
			throws RemoteException;
}
