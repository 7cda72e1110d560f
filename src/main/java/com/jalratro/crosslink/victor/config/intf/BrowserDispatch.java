/*
 * Declares the remote call that hands back login parameters, marked with the READ transaction
 * mode.
 */
package com.jalratro.crosslink.victor.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * The shown implementation fills data and returns true, or throws RemoteException on failure.
 */
public interface BrowserDispatch {

	/**
	 * 获取EXT传过来的交流密钥
	 * 
	 * 参数：<br>
	 * 输入参数：
	 * <ul>
	 * <li><b>option</b></li>
	 * </ul>
	 */
	@TxMode(TxMode.READ)
	boolean getToken(HashMap<String, String> option, VariantHolder<HashMap<String, String>> data, VariantHolder<String> errMsg)
			throws RemoteException;
	
}
