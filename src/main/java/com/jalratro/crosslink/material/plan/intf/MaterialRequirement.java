/*
 * Declares the material requirement service: a read-mode listing by unit and date range, plus
 * commit-mode generation, recalculation and abolition by related document. Every method returns a
 * boolean and passes failure text back through message.
 */
package com.jalratro.crosslink.material.plan.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Results come back through VariantHolder arguments, for example list fills result.
 */
public interface MaterialRequirement {

	//!列出数据
	@TxMode(TxMode.READ)
	public boolean list(Object unitId, Object dateFrom, Object dateTo, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;

	//!生成物料需求
	@TxMode(TxMode.COMMIT)
	public boolean generateMrq(Object unitId, Object remark, VariantHolder<String> message) throws RemoteException;

	//!根据关联单据重算物料需求
	@TxMode(TxMode.COMMIT)
	public boolean recalculateMrqByRelDoc(String relDocType, BigDecimal relDocId, String relDocNum, VariantHolder<String> message)throws RemoteException;

	//!根据关联单据作废物料需求
	@TxMode(TxMode.COMMIT)
	public boolean abolishMrqByRelDoc(String relDocType, BigDecimal relDocId, String relDocNum, VariantHolder<String> message)throws RemoteException;

}
