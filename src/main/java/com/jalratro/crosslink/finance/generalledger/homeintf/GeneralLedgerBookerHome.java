/*
 * Declares one commit-mode booking call taking a voucher key, a date, two record sets and a
 * message holder, returning a boolean outcome.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public interface GeneralLedgerBookerHome {
	@TxMode(value = TxMode.COMMIT)
	boolean update(
			BigDecimal voucherKey,
			Date btDate,
			RecordSet derecs,
			RecordSet crrecs,
			VariantHolder<String> retMsg) ;
}
