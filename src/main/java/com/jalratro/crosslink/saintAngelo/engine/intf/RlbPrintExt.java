package com.jalratro.crosslink.saintAngelo.engine.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Extra data for the retail bill printout (see tuner.RlbTuner); both lookups are read-only and
 * fill data.value, a RecordSet, with one record.
 */
public interface RlbPrintExt {
    /**
     * key is {SHOP_ID, RLB_NUM}; the record holds EXPD_VAL, the value the bill expects to be paid.
     */
    @TxMode(TxMode.READ)
    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    /**
     * key is {CUST_ID, OWNER_ID}; the record holds CUST_NAME, PNT_AVL and PNT_ADD_UP of the customer.
     */
    @TxMode(TxMode.READ)
    boolean getCustomerInfo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
