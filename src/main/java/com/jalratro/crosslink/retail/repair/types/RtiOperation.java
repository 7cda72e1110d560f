/*
 * Transfer-in operation codes. AM and TI reuse RpoOperation's codes for admit and transfer in.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修转入单操作</p>
 */
public interface RtiOperation {
    public static final String ID_STRING = "RTI_OP";
    
    public static final String ADMIT = "AM"; //收商品
    public static final String TRANSFER_IN = "TI"; //自修
}
