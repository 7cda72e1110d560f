/*
 * Adds no members; it only inherits the coupon payment operations.
 */
package com.jalratro.crosslink.victor.mis.homeintf;

import com.jalratro.crosslink.victor.mis.intf.CpCouponPay;

public abstract interface CpCouponPayHome
  extends CpCouponPay
{}
