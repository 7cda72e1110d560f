package com.jalratro.crosslink.types;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 单据双向逆向操作接口
 *
 */
public interface DocBidirectional {

	/**
	 * 根据提供的内部单据号,获取对应的对向单据号信息
	 *
	 * @param innerId		提供的内部单据号
	 * @param outputP		输出对向系统单据信息
	 * @param errMessageP	对象为null 表示成功; 否则表示逻辑错误
	 * @return				true 成功 ; false 失败
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	boolean listCandidate(Object innerId, VariantHolder<Object> outputP, VariantHolder<String> errMessageP) throws RemoteException;

	/**
	 * 数据执行标志确认
	 *
	 * @param confirmParam	数据执行标志确认
	 * @param outputP		输出结果
	 * @param errMessageP	对象为null 表示成功; 否则表示逻辑错误
	 * @return				true 成功 ; false 失败
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirmCandidate(Object confirmParam, VariantHolder<Object> outputP, VariantHolder<String> errMessageP)
			throws RemoteException;

	/**
	 * 获取外系统对于本系统的系统类型；
	 *
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	String getPeerType() throws RemoteException;
	/**
	 * 根据内部键获取对向系统的键
	 */
	@TxMode(TxMode.READ)
	Object getPeerKey(Object innerKey) throws RemoteException;
	
	/**
	 * 根据内部单据号获取对应的键
	 */
	@TxMode(TxMode.READ)
	Object getKeyByInnerId(Object innerKey) throws RemoteException;
}
