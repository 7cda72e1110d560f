package com.jalratro.crosslink.retail.coupon.homeintf;

import com.jalratro.crosslink.retail.coupon.intf.GiftCouponBill;

/**
 * Defines the GiftCouponBill entity home interface.
 */
public interface GiftCouponBillHome
  extends GiftCouponBill {

} // GiftCouponBillHome
