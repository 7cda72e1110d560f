package com.jalratro.crosslink.retail.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

/**
 * 门店账户交易明细
 */
public abstract interface ShopCashTransaction extends EntityListable {
    //@xml.accessor [columns]
    //  .UNIT_ID.unitId : 门店帐号
    //  .SC_TX_ID.scTxId : 流水单号
    //  .FSCL_DATE.fsclDate : 会计日期
    //  .TX_TIME.txTime : 交易时间
    //  .SHOP_ID.shopId : 门店
    //  .SHOP_NUM.shopNum : 门店系统编号
    //  .SHOP_NAME.shopName : 门店
    //  .CURR_ID.currId : 货币
    //  .CURR_CODE.currCode : 货币系统编号
    //  .CURR_NAME.currName : 货币
    //  .DOC_TYPE.docType : 单据类型
    //  .DOC_UNIT_ID.docUnitId : 单据帐号
    //  .DOC_NUM.docNum : 单据号
    //  .RCV_VAL.rcvVal : 借方金额
    //  .PAY_VAL.payVal : 贷方金额
    //  .BALANCE.balance : 余额
    //  .REMARKS.remarks : 说明
    //[/columns]
}
