package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Batch adjustment of local-currency sales prices on sales contracts. listSource is marked
 * TxMode(0) and only returns candidate rows filtered by the variantMap codes. execute is marked
 * TxMode(1) and applies the chosen rows. Both report failure through a false return with the
 * message in outException.
 */
public interface SalesContractBatchAdjust {

    /**
     * 本位币售价批量调整
     *
     * @param lcCurrency  本位币币别
     * @param variantMap Map
     *              变量信息Map{
     *              VendeeCode:客户编码,
     *              AreaCode:区域编码,
     *              AgentCode:业务员编码,
     *              DeptCode:部门编码,
     *              ItemCode:货品代码
     *              }
     * @param outList List<Map>{ 对象List }
     * @param outException 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.READ)
    boolean listSource(Object lcCurrency, Object variantMap,
                       VariantHolder<Object> outList,
                       VariantHolder<String> outException) throws RemoteException ;

    /**
     * 本位币售价批量调整
     *
     * @param inObject    Object { 对象集合 }
     * @param wherePart 过滤条件
     * @param outException 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean execute(Object inObject,Object wherePart,
                    VariantHolder<String> outException) throws RemoteException ;
}
