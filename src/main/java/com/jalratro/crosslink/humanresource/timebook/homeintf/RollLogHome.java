/*
 * Declares the home-side roll log contract: the readable roll log entity plus a committed register
 * call that takes an employee, a roll time and a message holder.
 */
package com.jalratro.crosslink.humanresource.timebook.homeintf;

import com.jalratro.crosslink.humanresource.timebook.intf.RollLog;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface RollLogHome extends RollLog {
	@TxMode(TxMode.COMMIT)
	public abstract boolean register(BigDecimal emplId, Date rollTime, VariantHolder<String> message);
}
