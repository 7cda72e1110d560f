package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.Gift;

/**
 * Home interface for Gift.
 *
 * @see Gift
 */
public interface GiftHome extends Gift {

} // GiftHome
