package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链库存系统</p>
 *
 * <p>Description: 物流数据权限</p>
 *
 */
public class TransportDataPrivilegeField {
    
    /**
     * 仓库字段
     */
   public final static String WAREHOUSE              = "WAREHOUSE";
    /**
     * 会计单位字段
     */
   public final static String CPD_UNIT               = "CPD_UNIT";
     
    /**
     * 会计单位AND仓库
     */
   public final static String CPD_UNIT_AND_WAREHOUSE = "CPD_UNIT AND WAREHOUSE";
    /**
     * 会计单位OR仓库
     */
   public final static String CPD_UNIT_OR_WAREHOUSE  = "CPD_UNIT OR WAREHOUSE";
}
