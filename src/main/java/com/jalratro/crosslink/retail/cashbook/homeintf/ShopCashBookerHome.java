package com.jalratro.crosslink.retail.cashbook.homeintf;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountExtendedBooker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 门店现金账接口
 */
public interface ShopCashBookerHome extends CashAccountExtendedBooker {

    /**
     * 在门店的现金账户记帐
     *
     * @param unitId       单位标识
     * @param shopId       门店标识
     * @param fsclDate     财务日期
     * @param docType      单据类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return 成功返回true, 失败返回false
     */
    @TxMode(TxMode.COMMIT)
    boolean updateBalance(BigDecimal unitId, BigDecimal shopId,
                          Date fsclDate, String docType, BigDecimal docUnitId,
                          String docNum, BigDecimal currId,
                          BigDecimal rcvVal, BigDecimal payVal, String accountRemarks,
                          String remarks, VariantHolder<String> errorHolder);

    /**
     * 在门店的现金账户记帐
     *
     * @param unitId       单位标识
     * @param shopId       门店标识
     * @param fsclDate     财务日期
     * @param docType      单据类型
     * @param docUnitId    单据单位标识
     * @param docNum       单据号码
     * @param currId       币别标识
     * @param rcvVal       收入金额
     * @param payVal       支出金额
     * @param remarks      本笔记帐的备注
     * @param errorHolder  出错信息输出参数
     * @return 成功返回true, 失败返回false
     */
    @TxMode(TxMode.COMMIT)
    boolean updateBalance(BigDecimal unitId, BigDecimal shopId,
                          Date fsclDate, String docType, BigDecimal docUnitId,
                          String docNum, BigDecimal currId,
                          BigDecimal rcvVal, BigDecimal payVal,
                          String remarks, VariantHolder<String> errorHolder);

}
