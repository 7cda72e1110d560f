/*
 * Settlement method codes for PS_STL_MTHD: DP, PA and PP, one per constant.
 */
package com.jalratro.crosslink.partner.types;

public interface PsSettleMethod {
    String ID_STRING = "PS_STL_MTHD";

    String DELIVER_AGAINST_PAYMENT = "DP";

    String PAYMENT_AGAINST_ARRIVAL = "PA";

    String PAYMENT_AGAINST_PERIOD = "PP";
}
