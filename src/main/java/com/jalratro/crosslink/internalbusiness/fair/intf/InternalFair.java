package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 商品推广会接口
 */
public interface InternalFair extends EntityMonoReadable, EntityListable {

    /**
     * 关闭商品推广会参与方
     *
     * @param tfr_num 商品推广会编号
     * @param pgp_num 商品推广会参与方编号
     * @param closing_rmks 关闭事由
     * @param eh 错误持有者
     * @return 关闭结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean closeParticipant(Object tfr_num, BigDecimal pgp_num,
                                    String closing_rmks,
                                    VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 恢复被关闭的商品推广会参与方
     *
     * @param tfr_num 商品推广会编号
     * @param pgp_num 商品推广会参与方编号
     * @param reopening_rmks 恢复事由
     * @param eh 错误持有者
     * @return 打开结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean reopenParticipant(Object tfr_num, BigDecimal pgp_num,
                                     String reopening_rmks,
                                     VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出商品推广会参与方
     *
     * @param tfr_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listParticipant(Object tfr_num, Object criterias,
                                   VariantHolder<Object> rh,
                                   VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出商品推广会细节
     *
     * @param tfr_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listDetail(Object tfr_num, Object criterias,
                              VariantHolder<Object> rh,
                              VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出商品推广会交货日期
     *
     * @param tfr_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listDeliveryDate(Object tfr_num, Object criterias,
                                    VariantHolder<Object> rh,
                                    VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出波次
     *
     * @param tfr_num 商品推广会编号
     * @param criteria 查询条件
     * @param record_set_holder 返回值持有者
     * @param error_holder 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listWave(Object tfr_num, Object criteria,
                            VariantHolder<Object> record_set_holder,
                            VariantHolder<String> error_holder) throws
            RemoteException;

    /**
     * 列出商品推广会规格百分比
     *
     * @param tfr_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listSpecPercentage(Object tfr_num, Object criterias,
                                      VariantHolder<Object> rh,
                                      VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出参与方百分比
     *
     * @param tfr_num 商品推广会编号
     * @param pgp_num 商品推广会参与方编号
     * @param biz_date 业务日期
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listParticipantSpecPercentage(Object tfr_num,
            BigDecimal pgp_num,
            String biz_date,
            Object criterias,
            VariantHolder<Object> rh, VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 刷新（重计算）商品推广会参与方百分比
     *
     * @param tfr_num 商品推广会编号
     * @param pgp_num 商品推广会参与方编号
     * @param biz_date 业务日期
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 刷新结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean flushParticipantSpecPercentage(Object tfr_num,
                                                  BigDecimal pgp_num,
                                                  String biz_date,
                                                  Object criterias,
                                                  VariantHolder<Object> rh,
                                                  VariantHolder<String> eh) throws
            RemoteException;
}
