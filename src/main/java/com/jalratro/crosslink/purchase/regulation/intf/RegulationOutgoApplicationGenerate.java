/*
 * Has the same three signatures as RegulationIncomeApplicationGenerate: read-mode listRoq and
 * listRiq fill result and message holders. A commit-mode generate takes a template plus a filter
 * and reports only through its boolean and message.
 */
package com.jalratro.crosslink.purchase.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RegulationOutgoApplicationGenerate {
	/*
	 * ROQ单据来源状态列表(包括未生成过与部分生成过)列表
	 */
	@TxMode(TxMode.READ)
	public boolean listRoq(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/*
	 * RIQ单据来源状态列表(包括未生成过与部分生成过)列表
	 */
	@TxMode(TxMode.READ)
	public boolean listRiq(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/*
	 * 生成
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(Object template,Object filter, VariantHolder<String> message)
			throws RemoteException;
}
