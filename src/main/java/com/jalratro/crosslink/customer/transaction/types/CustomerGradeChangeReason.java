/*
 * Holds the identifier for the grade change reason code type and the three reason codes stored
 * with grade change events.
 */
package com.jalratro.crosslink.customer.transaction.types;

public interface CustomerGradeChangeReason {

    //--Variable definition begin------------
    String ID_STRING = "CUST_GRD_CHG_RSN";
    
    String UPGRADE_FOR_SINGLE_CONSUMPTION = "USC";
    String UPGRADE_FOR_ACCUMULATED_POINTS = "UAP";
    String DEGRADE_FOR_DEFICIENT_CONSUMPTION = "DDC";
    //--Variable definition end--------------
}
