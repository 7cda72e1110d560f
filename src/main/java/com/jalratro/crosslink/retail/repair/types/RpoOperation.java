/*
 * Operation codes recorded against repair orders and their related documents, each a two-letter
 * string.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修相关单据操作</p>
 */
public interface RpoOperation {
    public static final String ID_STRING = "RPO_OP";

    /**
     * Several codes here equal RpoProgress values for the matching stage; for example, REGISTER is
     * RG and RpoProgress.REGISTERED is also RG.
     */
    public static final String REGISTER = "RG"; //登记
    public static final String ADMIT = "AM"; //收商品
    public static final String SUGGEST = "SG"; //提出建议
    public static final String JUDGE = "JD"; //判定
    public static final String AGREE = "AG"; //赔付同意
    public static final String REPAIR = "RP"; //修理
    public static final String RECHECK = "RH"; //复核
    public static final String RECLAIM = "RC"; //摊赔
    public static final String REISSUE = "RI"; //补发
    public static final String REPLACE = "RL"; //更换
    public static final String SETTLE = "ST"; //结算
    public static final String RETURN = "RT"; //返回
    /**
     * TI and TO also appear in RtiOperation and RtoOperation, as do AM, RT and PS, with the same
     * letters for the same-named operation.
     */
    public static final String TRANSFER_IN = "TI"; //自修
    public static final String TRANSFER_OUT = "TO"; //发外修
    public static final String DATA_MAINTAIN = "DM"; //数据维护
    public static final String POST = "PS"; //累计
}
