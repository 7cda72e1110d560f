/*
 * Declares a read-only list and a committing flush, both keyed by prmt_num and pgp_nums.
 */
package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 商品推广会参与方投标管理
 */
public interface InternalFairOrderList {

    /**
     * Read transaction; unlike flush it also takes resultType.
     */
    @TxMode(TxMode.READ)
    public boolean list(String prmt_num, Object pgp_nums, Object resultType,
                        Object criteria,
                        VariantHolder<Object> rh,
                        VariantHolder<String> eh) throws
            RemoteException;

    /**
     * Commits; the result returns in rh and errors in eh.
     */
    @TxMode(TxMode.COMMIT)
    public boolean flush(String prmt_num, Object pgp_nums, Object criteria,
                         VariantHolder<Object> rh,
                         VariantHolder<String> eh) throws
            RemoteException;
}
