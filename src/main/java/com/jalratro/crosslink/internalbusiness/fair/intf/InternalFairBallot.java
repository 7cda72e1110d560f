package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 商品推广会评估投票交易接口
 */
public interface InternalFairBallot extends EntityMonoReadable, EntityListable {

    /**
     * 投票
     *
     * @param param_map 投票参数
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 投票结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean vote(Object param_map, VariantHolder<Object> rh,
                        VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 撤消投票
     *
     * @param param_map 投票参数
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 撤消结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean unvote(Object param_map, VariantHolder<Object> rh,
                          VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 列出商品推广会投票明细
     *
     * @param prmt_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 查询结果
     */
    @TxMode(TxMode.READ)
    public boolean listDetail(Object prmt_num, Object criterias,
                              VariantHolder<Object> rh,
                              VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 刷新（重新生成）商品推广会投票明细
     *
     * @param prmt_num 商品推广会编号
     * @param criterias 查询条件
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 刷新结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean flushDetail(Object prmt_num, Object criterias,
                               VariantHolder<Object> rh,
                               VariantHolder<String> eh) throws
            RemoteException;
}
