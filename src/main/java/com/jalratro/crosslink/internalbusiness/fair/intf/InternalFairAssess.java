/*
 * Declares one read-only remote call that returns its result through a holder and reports errors
 * in eh.
 */
package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 商品推广会评估
 */
public interface InternalFairAssess {

    /**
     * pgp_num selects one participant; options is passed through next to the criteria.
     */
    @TxMode(TxMode.READ)
    public boolean assess(String tfr_num, BigDecimal pgp_num, Object criterias, Object options, VariantHolder<Object> rh, VariantHolder<String> eh) throws
            RemoteException;
}
