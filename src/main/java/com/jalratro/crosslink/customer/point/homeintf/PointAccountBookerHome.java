package com.jalratro.crosslink.customer.point.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 积分字段记帐当前客户积分
 */
public interface PointAccountBookerHome {

    /**
     * 更新积分金额
     *
     * @param ownerId       ownerId
     * @param unitHierId    组织树ID
     * @param customerId    CustomerId
     * @param pointType     积分类型
     * @param bookDate      记帐日期
     * @param refType       借贷类型
     * @param refNo         单号
     * @param points        积分金额
     * @param remark        摘要
     * @param balanceBefore 积分余额
     * @param balanceAfter  本次记帐后积分余额
     * @param currency      币别
     * @param info          返回的错误信息
     * @return true if succeeded
     */
    @TxMode(TxMode.COMMIT)
    public boolean updateBalance(BigDecimal ownerId,
                                 BigDecimal unitHierId,
                                 BigDecimal customerId,
                                 String pointType,
                                 Date bookDate,
                                 String refType,
                                 String refNo,
                                 BigDecimal points,
                                 String remark,
                                 BigDecimal balanceBefore,
                                 BigDecimal balanceAfter,
                                 String currency,
                                 VariantHolder<String> info);

    /**
     * 更新积分金额
     *
     * @param ownerId       ownerId
     * @param unitHierId    组织树ID
     * @param customerId    CustomerId
     * @param pointType     积分类型
     * @param points        积分金额
     * @param bookDate      记帐日期
     * @param refType       借贷类型
     * @param refNo         单号
     * @param amount        金额
     * @param remark        摘要
     * @param balanceBefore 积分余额
     * @param balanceAfter  本次记帐后积分余额
     * @param currency      原币别
     * @param info          返回的错误信息
     * @return true if succeeded
     */
    @TxMode(TxMode.COMMIT)
    public boolean updateBalance(BigDecimal ownerId,
                                 BigDecimal unitHierId,
                                 BigDecimal customerId,
                                 String pointType,
                                 BigDecimal points,
                                 Date bookDate,
                                 String refType,
                                 String refNo,
                                 BigDecimal amount,
                                 String remark,
                                 BigDecimal balanceBefore,
                                 BigDecimal balanceAfter,
                                 String currency,
                                 VariantHolder<String> info);

    /**
     * 更新品牌积分余额
     *
     * @param currency      原币别
     * @param info          返回的错误信息
     * @return true if succeeded
     */
    @TxMode(TxMode.COMMIT)
    public boolean updateBrandsBalance(BigDecimal ownerId,
                                       BigDecimal unitHierId,
                                       BigDecimal customerId,
                                       BigDecimal points,
                                       Date bookDate,
                                       String refType,
                                       String refNo,
                                       BigDecimal amount,
                                       String remark,
                                       String[] brandIds,
                                       BigDecimal[] pointCurrs,
                                       BigDecimal[] balanceAfters,
                                       String currency,
                                       VariantHolder<String> info);

    /**
     * 更新品牌积分余额
     *
     * @param currency      原币别
     * @param info          返回的错误信息
     * @return true if succeeded
     */
    @TxMode(TxMode.COMMIT)
    public boolean updateBrandsBalance(BigDecimal ownerId,
                                       BigDecimal unitHierId,
                                       BigDecimal customerId,
                                       Date bookDate,
                                       String refType,
                                       String refNo,
                                       BigDecimal points,
                                       String remark,
                                       String[] brandIds,
                                       BigDecimal[] pointCurrs,
                                       BigDecimal[] balanceAfters,
                                       String currency,
                                       VariantHolder<String> info);
}
