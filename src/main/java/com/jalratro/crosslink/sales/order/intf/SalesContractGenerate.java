package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 销售合同
 *
 */

public interface SalesContractGenerate {

    /**
     * 基于采购合同生成供应商销售合同
     *
     * @param vendorCode 供应商代码
     * @param variantMap Map
     *              变量信息Map{
     *              PcsCode:采购合同代码,
     *              PcsPcd:采购合同明细,
     *              ExchRate:汇率
     *              }
     * @param outList List<Map>{ BrowseRow行对象 }
     * @param outException 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.READ)
    boolean listSupply(Object vendorCode, Object variantMap,
		          VariantHolder<Object> outList,
		          VariantHolder<String> outException) throws RemoteException ;

    /**
     * 基于采购合同生成销售合同
     *
     * @param inObject    Object { 对象集合 }
     * @param wherePart 过滤条件
     * @param outException 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean generate(Object inObject,Object wherePart,
                     VariantHolder<String> outException) throws RemoteException ;
}
