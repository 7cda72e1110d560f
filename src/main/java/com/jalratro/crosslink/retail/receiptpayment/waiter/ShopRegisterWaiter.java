package com.jalratro.crosslink.retail.receiptpayment.waiter;

/** The waiter of ShopRegisterHome (WaiterFactory's name for it): ShopRpRegisterWaiter does that job. */
public class ShopRegisterWaiter extends ShopRpRegisterWaiter {
}
