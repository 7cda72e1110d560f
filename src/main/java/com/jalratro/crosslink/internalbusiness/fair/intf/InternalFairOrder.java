package com.jalratro.crosslink.internalbusiness.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 商品推广会投标交易接口
 */
public interface InternalFairOrder {

    /**
     * 构建订货意向
     *
     * @param tfr_num 商品推广会编号
     * @param parameter_map 构建参数
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 构建结果
     */
    @TxMode(TxMode.READ)
    public boolean buildIntent(String tfr_num, HashMap<String, Object> parameter_map,
            VariantHolder<Object> rh,
            VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 从投标结果取数据
     *
     * @param tfr_num 商品推广会编号
     * @param order_num 订单号
     * @param criteria 参数
     * @param order_record_set_holder 订单数据
     * @param detail_record_set_holder 明细数据
     * @param eh 错误持有者
     * @return 取数结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean fetch(String tfr_num, String order_num, String criteria,
                         VariantHolder<Object> order_record_set_holder,
                         VariantHolder<Object> detail_record_set_holder,
                         VariantHolder<String> eh) throws
            RemoteException;

    /**
     * 将订单、订单明细保存
     *
     * @param tfr_num 商品推广会编号
     * @param order_num 订单号
     * @param data 订单、订单明细数据
     * @param rh 返回值持有者
     * @param eh 错误持有者
     * @return 保存结果
     */
    @TxMode(TxMode.COMMIT)
    public boolean store(String tfr_num, String order_num, Object data,
                         VariantHolder<HashMap<String, Object>> rh,
                         VariantHolder<String> eh) throws
            RemoteException;

}
