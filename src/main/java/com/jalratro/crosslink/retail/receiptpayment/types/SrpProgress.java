/*
 * Bill progress codes; the register waiter treats confirmed, checked and posted as cumulative
 * stages after pending.
 */
package com.jalratro.crosslink.retail.receiptpayment.types;

public interface SrpProgress {

    public final static String ID_STRING = "SRP_PROG";
    //    待开单
    public final static String PENDING = "PG";
    //    已开单
    public final static String CONFIRMED = "CN";
    //    已审核
    public final static String CHECKED = "CK";
    //    已过账
    public final static String POSTED = "PS";

}
