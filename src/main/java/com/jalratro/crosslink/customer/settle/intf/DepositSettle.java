/*
 * Remote contract for settling a customer's deposit amounts. getStatus reads the current state,
 * and settle and unsettle process offline transactions for one amount and confirm date. post and
 * unpost book or undo a pending entry that is split into offering and security amounts over an
 * array of clear dates. Each call returns a boolean and takes an errorMsg holder for failure text,
 * and the calls that change data run in COMMIT or THROW mode.
 */
package com.jalratro.crosslink.customer.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <code>DepositSettle</code>的远程接口。
 *
 */
public interface DepositSettle {

    /**
     * A READ-mode query keyed by customer and amount. The state is written into the status holder,
     * which is typed as Object so its shape is left to the implementation, and any failure text
     * goes into errorMsg.
     */
    @TxMode(TxMode.READ)
    public boolean getStatus(
            String customerId,
            BigDecimal offerFee,
            com.jalratro.econnect.dataformat.VariantHolder<Object> status,
            com.jalratro.econnect.dataformat.VariantHolder<java.lang.String> errorMsg)
            throws com.jalratro.econnect.session.RemoteException;

    /**
     * 送收付结算线下交易处理
     * @param customerId  结算账户id
     * @param offerFee    所接受的总金额
     * @param confirmDate 确认日期
     * @param errorMsg    返回错误信息
     */
    @TxMode(TxMode.THROW)
    public boolean settle(String customerId, BigDecimal offerFee,
                          Date confirmDate, VariantHolder<String> errorMsg)
            throws RemoteException;

    /**
     * 送收付结算撤销线下交易处理
     * @param customerId  结算客户id
     * @param offerFee    所接受的总金额
     * @param confirmDate 确认日期
     * @param reverse     是否撤销已结算记录
     * @param errorMsg    返回错误信息
     */
    @TxMode(TxMode.COMMIT)
    public boolean unsettle(String customerId, BigDecimal offerFee, Date confirmDate,
                            boolean reverse, VariantHolder<String> errorMsg)
            throws RemoteException;


    /**
     * 送收付结算挂账登账
     */
    @TxMode(TxMode.COMMIT)
    public boolean post(String customerId, BigDecimal offeringFee, BigDecimal securityOfferingFee, Date[] clearDate, VariantHolder<String> errorMsg)
            throws RemoteException;


    /**
     * 送收付结算挂账撤销登账
     */
    @TxMode(TxMode.COMMIT)
    public boolean unpost(String customerId, BigDecimal offeringFee, BigDecimal securityOfferingFee, Date[] clearDate, VariantHolder<String> errorMsg)
            throws RemoteException;
}
