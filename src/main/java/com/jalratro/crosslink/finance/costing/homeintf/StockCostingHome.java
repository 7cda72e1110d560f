/*
 * Extends the costing window contract with three committing calls that apply costing to one
 * document, identified by unit, costing account, document type and number; each returns a boolean
 * and fills the message holder.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCosting;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * 成本计算Home Interface<br>
 */

public abstract interface StockCostingHome extends StockCosting {

	/**
	 * Also takes a checkMode flag and hands back a Boolean through checkResult besides the
	 * message.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean instantCalculate(BigDecimal unitId,
			BigDecimal costingAccountId, String docType, String docNum,
			RecordSet stockItems, boolean checkMode,
			VariantHolder<Boolean> checkResult, VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean adjust(BigDecimal unitId, BigDecimal costingAccountId,
			String docType, String docNum, RecordSet bookInfos,
			VariantHolder<String> message);

	@TxMode(TxMode.COMMIT)
	public boolean amortize(BigDecimal unitId, BigDecimal costingAccountId,
			String docType, String docNum, String InOutType,
			RecordSet bookInfos, VariantHolder<String> message);

}
