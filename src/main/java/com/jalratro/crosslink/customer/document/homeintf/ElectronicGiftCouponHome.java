package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.ElectronicGiftCoupon;

/**
 * Home interface for ElectronicGiftCoupon.
 *
 * @see ElectronicGiftCoupon
 */
public interface ElectronicGiftCouponHome extends ElectronicGiftCoupon {

} // ElectronicGiftCouponHome
