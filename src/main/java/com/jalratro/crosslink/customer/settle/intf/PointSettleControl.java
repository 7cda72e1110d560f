/*
 * Remote contract for point settle control records, pairing a READ-mode named query with a
 * COMMIT-mode write.
 */
package com.jalratro.crosslink.customer.settle.intf;

import com.jalratro.econnect.plant.TxMode;

/**
 * <code>PointSettleControl</code>的远程接口。
 *
 */
public interface PointSettleControl {
    /**
     * Runs the query named by queryName with a caller-supplied filter, puts what it finds into the
     * result holder and puts failure text in errorMsg.
     */
    @TxMode(TxMode.READ)
    public boolean list(
            String queryName,
            Object filter,
            com.jalratro.econnect.dataformat.VariantHolder<Object> result,
            com.jalratro.econnect.dataformat.VariantHolder<java.lang.String> errorMsg)
            throws com.jalratro.econnect.session.RemoteException;

    /**
     * Writes data as directed by serialize in COMMIT mode and returns any output through result.
     */
    @TxMode(TxMode.COMMIT)
    public boolean flush(
            String serialize,
            Object data,
            com.jalratro.econnect.dataformat.VariantHolder<Object> result,
            com.jalratro.econnect.dataformat.VariantHolder<java.lang.String> errorMsg)
            throws com.jalratro.econnect.session.RemoteException;
}
