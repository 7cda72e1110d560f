/*
 * Extends the accumulate service with two more remote operations, calculate and register, each
 * reporting success as a boolean and any error text through the message holder.
 */
package com.jalratro.crosslink.finance.interest.homeintf;

import com.jalratro.crosslink.finance.interest.intf.InterestAccumulate;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

public interface InterestAccumulateHome extends InterestAccumulate {
    /**
     * Results come back through the result holder rather than the return value, which only signals
     * success.
     */
    @TxMode(TxMode.COMMIT)
    boolean calculate(Object params, VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean register(BigDecimal unitId, BigDecimal crBizAcctId,
                     Date bizDate, String accountType, BigDecimal incrementAmount,
                     String maintOrg, BigDecimal accountAmount, BigDecimal availableAmount,
                     VariantHolder<String> message);
}
