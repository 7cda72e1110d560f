package com.jalratro.crosslink.customer.transaction.types;

/**
 * Identifier of the cancel reason code list for grade events.
 */
public interface CustomerGradeCancelReason {

    //--Variable definition begin------------
    String ID_STRING = "CUST_GRD_CNCL_RSN";
    //--Variable definition end--------------
}
